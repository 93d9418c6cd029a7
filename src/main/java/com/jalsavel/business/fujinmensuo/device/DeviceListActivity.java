/*
 * Lists nearby Bluetooth LE locks. Each scan posts a clear message, scans for 10 seconds and then
 * stops and ends the refresh indicator. The scan callback keeps only devices whose names contain
 * "ZK:" and have not been seen before, and hands each one to the handler as a map. The handler
 * appends it to the list that the adapter and the item click listener share. Pull-to-refresh runs
 * the same scan again.
 */
package com.jalsavel.business.fujinmensuo.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.myutil.MyUtil;
import com.pgyersdk.javabean.AppBean;
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.view.MyListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceListActivity extends BaseActivity implements
		View.OnClickListener {
	private final String TAG = DeviceListActivity.class.getSimpleName();

	RelativeLayout backBtn;

	/**
	 * Message codes that the handler switches on.
	 */
	private final int NotifyDataSetChanged = 0;
	private final int DataCleared = 1;

	private MyListView deviceListView;

	private DeviceAdapter deviceAdapter;

	/**
	 * The adapter and the click listener hold this same instance, so it must be changed in place
	 * and never reassigned. It is changed only inside the handler.
	 */
	private ArrayList<Map<String, Object>> blDeviceArrayList = new ArrayList<Map<String, Object>>();
	/**
	 * The scan callback checks and adds names here, while the handler clears it, so the list is
	 * wrapped for synchronized access.
	 */
	private List<String> deviceNames = Collections.synchronizedList(new ArrayList<String>());
	
	private BluetoothAdapter blAdp;

	public static AppBean appBean;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devece_list);
		initDeviceView();
	}


	private void initDeviceView() {
		ButterKnife.bind(this);
		ActionBarUtil.initNormalActionbar(getSupportActionBar());
		backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		((TextView) findViewById(R.id.titleTv)).setText("附近门锁");
		((TextView) findViewById(R.id.btnRight)).setVisibility(View.GONE);

		deviceListView = (MyListView) findViewById(R.id.listView);

		// The adapter gets the same list instance, not a copy.
		deviceAdapter = new DeviceAdapter(this, blDeviceArrayList);
		deviceListView.setAdapter(deviceAdapter);
		deviceAdapter.notifyDataSetChanged();
		deviceListView.setOnItemClickListener(new DeviceItemClickListener(blDeviceArrayList, this));
		
		blAdp = BluetoothAdapter.getDefaultAdapter();
		MyUtil.bleCheck(this);
		
		setLVListener();
		
		// The first scan starts as soon as the screen is built.
		doScan();
	}

	private void setLVListener() {
		try {
			deviceListView
					.setonRefreshListener(new MyListView.OnRefreshListener() {
						@Override
						public void onRefresh() {
							// doScan runs on a background thread here; its list changes still go
							// through the handler.
							new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									try {
										doScan();
									} catch (Exception e) {
										e.printStackTrace();
									}
									return null;
								}

							}.execute();
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backBtn) {
			this.finish();
		}
	}
	
	//去除列表中的重复项，并保持原有顺序
	public void removeDuplicateWithOrder() {
		// HashMap equality compares contents, so only maps with the same name, signal and address
		// count as duplicates; the first one is kept and order is preserved.
		Set set = new HashSet();
	    List newList = new ArrayList();
	    for (Iterator iter = blDeviceArrayList.iterator(); iter.hasNext();) {
	         Object element = iter.next();
	         if (set.add(element)){
	        	 newList.add(element);
	         }
	    }
	    blDeviceArrayList.clear();
	    blDeviceArrayList.addAll(newList);
	}

	/**
	 * 扫描
	 */
	private void doScan() {
		try {
			// The clear message is queued before any result message from this scan, so old rows
			// are dropped first.
			handler.sendEmptyMessage(DataCleared);
			blAdp.startLeScan(leScanCallback);
			// Each call schedules its own stop 10000 ms later, which also ends the pull-to-refresh
			// indicator.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					blAdp.stopLeScan(leScanCallback);
					deviceListView.onRefreshComplete();
				}
			}, 10000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private BluetoothAdapter.LeScanCallback leScanCallback = new MyLeScanCallback();

	private class MyLeScanCallback implements BluetoothAdapter.LeScanCallback {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {

			try {
				String deviceName = device.getName();
				
				// Devices that report no name are skipped.
				if(deviceName == null) return;
				if(!deviceName.contains("ZK:")) return;
				
				
				// Repeats are detected by name, not address, so the signal value shown is the one
				// from the first sighting of each name.
				if (!deviceNames.contains(deviceName)) {
					deviceNames.add(deviceName);
					// The map goes with the message, so each device found is added once.
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("deviceName", deviceName);
					map.put("deviceRssi", rssi);
					map.put("deviceMac", device.getAddress());
					// The list is changed only when this message is handled, not on the callback's
					// thread.
					handler.obtainMessage(NotifyDataSetChanged, map).sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 数据更新了
			case NotifyDataSetChanged:
				// Add, remove duplicates, then notify, so the adapter never draws a half-updated
				// list.
				blDeviceArrayList.add((Map<String, Object>) msg.obj);
				removeDuplicateWithOrder();
				deviceAdapter.notifyDataSetChanged();
				break;
			case DataCleared:
				// Both collections are cleared together so the next scan can add the same names
				// again.
				blDeviceArrayList.clear();
				deviceNames.clear();
				deviceAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	
}
