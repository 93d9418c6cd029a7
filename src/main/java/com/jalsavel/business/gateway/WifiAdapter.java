/*
 * Supplies the rows of a list view from a list of Wi-Fi scan results, showing each network's SSID
 * and an icon picked from its signal level. Rows are recycled: a new row is inflated only when no
 * convertView is given, and its child views are cached in a WifiHolder stored as the view's tag.
 */
package com.jalsavel.business.gateway;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsavel.business.R;

import java.util.List;

/**
 * @category wifi列表适配器 */

public class WifiAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflater;
	/**
	 * Held by reference, so getCount and getView read whatever the list holds at that moment.
	 */
	List<ScanResult> list;
	public WifiAdapter(Context context,List<ScanResult> list) {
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
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WifiHolder holder;
		// Inflating and the findViewById lookups run only for a fresh row; a recycled row reuses
		// the holder saved in its tag.
		if (convertView==null) {
			holder=new WifiHolder();
			convertView= inflater.inflate(R.layout.wifi_list_item, null);
			holder.wifiName= (TextView) convertView.findViewById(R.id.wifiName);
			holder.wifiStrength=(ImageView) convertView.findViewById(R.id.wifiStrength);
			convertView.setTag(holder);
		}else{
			holder=(WifiHolder) convertView.getTag();
		}
		
		holder.wifiName.setText(list.get(position).SSID);
		// Scan levels are negative dBm, so the absolute value grows as the signal weakens: -85
		// gives 85 and wifi_3, -60 gives wifi_2, -40 gives wifi_1.
		int signal=Math.abs(list.get(position).level);
		//根据接收到wifi强度进行加载图标
		if (signal>80) {
			holder.wifiStrength.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_3));
		}else if (signal>50) {
			holder.wifiStrength.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_2));
		}else
			holder.wifiStrength.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_1));
		
		return convertView;
	}
}
