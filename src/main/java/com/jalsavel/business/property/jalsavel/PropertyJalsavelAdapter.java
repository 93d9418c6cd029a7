/*
 * Keeps the caller's list by reference, so later changes show only after the adapter is notified.
 * Rows reuse views through a Holder kept in each row's tag, so findViewById runs once per inflated
 * row.
 */
package com.jalsavel.business.property.jalsavel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsavel.business.R;

import java.util.List;
import java.util.Map;

/**
 * 物业列表的 Adapter：每行显示楼号 (propertyNumber) 和地址 (propertyAddress)。
 */
public class PropertyJalsavelAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Map<String, Object>> mList; // 物业数据集合

	public PropertyJalsavelAdapter(Context context, List<Map<String, Object>> list) {
		mInflater = LayoutInflater.from(context);
		this.mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, since the maps carry no id of their own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			// Passing false lets the ListView attach the row itself while the parent's layout
			// params still apply.
			convertView = mInflater.inflate(R.layout.property_jalsavel_item, parent, false);
			holder = new Holder();
			holder.propertyNumber = (TextView) convertView.findViewById(R.id.propertyNumber);
			holder.propertyAddress = (TextView) convertView.findViewById(R.id.propertyAddress);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Map<String, Object> property = mList.get(position);
		// Each map must hold non-null propertyNumber and propertyAddress values, or toString
		// throws for that row.
		holder.propertyNumber.setText(property.get("propertyNumber").toString());
		holder.propertyAddress.setText(property.get("propertyAddress").toString());
		return convertView;
	}

	private static class Holder {
		TextView propertyNumber; // 楼号
		TextView propertyAddress; // 地址
	}
}
