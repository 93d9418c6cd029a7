/*
 * Runs a ten-second Bluetooth LE scan each time the service is started and records the latest
 * signal strength of every device seen. The scan callback writes the RSSI into the strength
 * preferences file keyed by device address, overwriting any earlier reading. A Handler created on
 * the starting thread stops the scan after the delay.
 */
package com.jalsavel.business.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.jalsavel.business.entity.MyEntity;

public class ScanService extends Service{
	private BluetoothAdapter blAdp;
	SharedPreferences spStrength;
	
	/**
	 * Kept as a field because the same callback instance must be passed to stopLeScan.
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = new ScanService.MyLeScanCallback(); // 接收到扫描结果回调
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		doBackgroundScan();
		return super.onStartCommand(intent, flags, startId);
	}
	
	/*
	 * 后台搜索，10秒后停止，信号强度按设备地址保存
	 */
	private void doBackgroundScan() {
		spStrength = getSharedPreferences(MyEntity.StrengthFile, MODE_PRIVATE);
		blAdp = BluetoothAdapter.getDefaultAdapter();
		blAdp.startLeScan(leScanCallback);
		Log.d("SplashActivity", "开始搜索...xx...");
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				blAdp.stopLeScan(leScanCallback);
				Log.d("SplashActivity", "已停止搜索.....");
			}
		}, 10000);
	}
	
	private class MyLeScanCallback implements BluetoothAdapter.LeScanCallback{
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			SharedPreferences.Editor strengthData = spStrength.edit();
			// Later readings overwrite earlier ones, e.g. a device reporting -70 and then -65 ends
			// with -65 stored.
			strengthData.putInt(device.getAddress(), rssi);
			strengthData.commit();
		}
	}
}
