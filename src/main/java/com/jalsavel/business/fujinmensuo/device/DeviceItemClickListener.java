package com.jalsavel.business.fujinmensuo.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.jalsavel.business.R;
import com.jalsavel.business.fujinmensuo.lockinfo.LockInfoActivity;

import java.util.List;
import java.util.Map;

class DeviceItemClickListener implements AdapterView.OnItemClickListener {

	List<Map<String, Object>> deviceList;
	Context context;

	public DeviceItemClickListener(List<Map<String, Object>> deviceList, Context context) {
		this.deviceList = deviceList;
		this.context = context;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is shifted by one because the list view counts a header row at position 0;
		// a tap on the header itself opens nothing.
		if (position < 1) return;
		String deviceMac = deviceList.get(position - 1).get("deviceMac").toString();
		
		Log.d("deviceMac", deviceMac);
		Intent intent = new Intent();
		intent.putExtra("deviceMac", deviceMac);
		// Passes the chosen device's MAC to LockInfoActivity under the "deviceMac" key.
		intent.setClass(context, LockInfoActivity.class);
		context.startActivity(intent);
		((Activity)context).overridePendingTransition(R.anim.enter, R.anim.exit);
	}
}
