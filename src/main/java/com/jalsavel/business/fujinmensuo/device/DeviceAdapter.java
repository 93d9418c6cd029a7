/*
 * Shows nearby devices as list rows, one map per row, giving each a name, the raw signal value and
 * a strength icon. Rows are reused: a DeviceHolder is kept in each row view's tag, so the child
 * views are looked up only once per inflated row.
 */
package com.jalsavel.business.fujinmensuo.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsavel.business.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceAdapter extends BaseAdapter {


	private LayoutInflater mInflater;
	public List<Map<String, Object>> mList; // 附近设备的数据集合

	Context context;

	/**
	 * A null list is replaced by an empty one, so the adapter can be built before any data exists.
	 */
	public DeviceAdapter(Context context, List<Map<String, Object>> list) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		if (null != list) {
			// Only the reference is kept, so later edits the caller makes to this list show up
			// once notifyDataSetChanged is called.
			this.mList = list;
		} else {
			mList = new ArrayList<Map<String, Object>>();
		}

	}

	public List<Map<String, Object>> getDeviceList() {
		return mList;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the row position, so it changes when items are added or removed ahead
		// of a row.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		DeviceHolder holder;
		// Inflation and view lookup happen only when no recycled row is offered; a recycled row
		// brings its holder back through its tag.
		if (convertView == null) {
			holder = new DeviceHolder();
			convertView = mInflater.inflate(R.layout.list_item_device, null);

			holder.deviceName = (TextView) convertView
					.findViewById(R.id.deviceName);
			holder.deviceRssi = (TextView) convertView
					.findViewById(R.id.deviceRssi);
			holder.deviceStrength = (ImageView) convertView
					.findViewById(R.id.deviceStrength);

			convertView.setTag(holder);
		} else {
			holder = (DeviceHolder) convertView.getTag();
		}

		holder.deviceName.setText(mList.get(position).get("deviceName")
				.toString());
		
		// The cast unboxes the value, so the map must hold an Integer under "deviceRssi"; a
		// missing key throws NullPointerException here.
		int deviceRssi = (Integer) mList.get(position).get("deviceRssi");
		
		// Signal values are negative, so the bands below compare magnitudes.
		int deviceRssiAbs = Math.abs(deviceRssi);
		
		// Bands: above 80 is weak, 51 to 80 is medium, 50 or below is strong; for example -60
		// shows wifi_2 and "(中)".
		if (deviceRssiAbs > 80) {
			holder.deviceStrength.setImageDrawable(context
					.getResources().getDrawable(R.drawable.wifi_3));
			holder.deviceRssi.setText(deviceRssi+" (弱)");
		} else if (deviceRssiAbs > 50) {
			holder.deviceStrength.setImageDrawable(context
					.getResources().getDrawable(R.drawable.wifi_2));
			holder.deviceRssi.setText(deviceRssi+" (中)");
		} else {
			holder.deviceStrength.setImageDrawable(context
					.getResources().getDrawable(R.drawable.wifi_1));
			holder.deviceRssi.setText(deviceRssi+" (强)");
		}

		return convertView;
	}

}
