/*
 * Feeds a list view one row per string, inflating ammeter_item and showing the string in its
 * ammeterName text. The list is kept by reference, not copied, so the caller's changes show after
 * notifyDataSetChanged, and a null list is replaced with an empty one.
 */
package com.jalsavel.business.ammeter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsavel.business.R;

import java.util.ArrayList;
import java.util.List;

public class AmmeterAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	public List<String> mList;
	
	public AmmeterAdapter(Context context, List<String> list) {
		mInflater = LayoutInflater.from(context); // 得到一个LayoutInflater用来导入layout
		if(list != null) {
			mList = list;
		} else {
			mList = new ArrayList<String>();
		}
	}
	// 获得电表列表
	public List<String> getAmmeterList() {
		return mList;
	}
	/**
	 * 得到item的总数
	 */
	@Override
	public int getCount() {
		if(mList == null) {
			return 0;
		}
		return mList.size();
	}

	/**
	 * 得到item代表的对象
	 */
	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	/**
	 * 得到item的id
	 */
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow position rather than content.
		return position;
	}

	/**
	 * 每个item显示的view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view;
		AmmeterHolder holder;
		// 如果缓存convertView为空，则需要创建View
		if (convertView == null) {
			// The holder caches the text view on the new row's tag, so recycled rows, read back in
			// the else branch, skip findViewById.
			holder = new AmmeterHolder();
			// 根据自定义的item布局加载布局
			view = mInflater.inflate(R.layout.ammeter_item, null);
			holder.ammeterName = (TextView) view.findViewById(R.id.ammeterName);

			// 将holder绑定到view
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (AmmeterHolder) view.getTag();
		}

		holder.ammeterName.setText(mList.get(position));

		return view;
	}

}
