/*
 * Turns the lock row maps built by the gateway screens into lock_list_item rows, reading the keys
 * lockName, lockAddress and lockStatus. A missing key leaves that text view empty.
 */
package com.jalsavel.business.gateway;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsavel.business.R;

import java.util.List;
import java.util.Map;

public class LockAdapter extends BaseAdapter{
	
	Context context;
	LayoutInflater inflater;
	List<Map<String, String>> list;
	public LockAdapter(Context context,List<Map<String, String>> list){
		this.context=context;
		inflater=LayoutInflater.from(context);
		this.list=list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the row map, so callers get no row data from it.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LockHolder holder;
		// A recycled row already carries its LockHolder as its tag, so the three findViewById
		// lookups run only when a row is first inflated.
		if(convertView==null){
			holder=new LockHolder();
			convertView=inflater.inflate(R.layout.lock_list_item, null);
			holder.lockName=(TextView) convertView.findViewById(R.id.lockName);
			holder.lockAddress=(TextView) convertView.findViewById(R.id.lockAddress);
			holder.lockStatus=(TextView) convertView.findViewById(R.id.lockStatus);
			convertView.setTag(holder);
		}else{
			holder=(LockHolder) convertView.getTag();
		}
		Log.d("mList",list.get(position).toString());
		holder.lockName.setText(list.get(position).get("lockName"));
		holder.lockAddress.setText(list.get(position).get("lockAddress"));
		holder.lockStatus.setText(list.get(position).get("lockStatus"));
		return convertView;
	}

}
