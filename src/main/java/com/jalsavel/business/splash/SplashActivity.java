/*
 * Shows the splash layout, then prepares shared user settings before routing the user on. On
 * create it picks the server URLs by comparing the installed app label with two string resources,
 * stores them and a hex device id in the user preferences, and starts the background scan service.
 * After 1.5 seconds it opens the login screen when no token is stored, otherwise the property
 * screen, and finishes itself so that back does not return here.
 */
package com.jalsavel.business.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import cn.jalsavel.lockprotocol.BitConverter;

import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.DeviceUuidFactory;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.property.jalsavel.PropertyJalsavelActivity;
import com.jalsavel.business.service.ScanService;

/*
 * （1）开启Service：后台扫描
 * （2）开启Activity：实现跳转，根据登陆Token是否为空执行跳转
 */
public class SplashActivity extends Activity{
	// 启动页显示时间 
    private final int SPLASH_DISPLAY_LENGHT = 1500;//1.5s

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash); 
		
		// Runs first so the URL chosen here is already in the user preferences when later screens
		// and services read jalsavelUrl.
		changeJalsavelUrl();
		saveDeviceId();
		startService(new Intent(SplashActivity.this, ScanService.class));
		
		/**
		* 新建一个Runnable对象用于延时执行
		*/
		new Handler().postDelayed(new Runnable(){
		@Override
		public void run(){
			Intent mainIntent = new Intent();
			// An empty string marks the logged-out state: getToken returns it when the key is
			// absent, and MyJalsavelTask.tokenOverduWork writes it when the token expires.
			if (getToken().equals("")) {
				mainIntent.setClass(SplashActivity.this, LoginActivity.class);
			}else{
				mainIntent.setClass(SplashActivity.this, PropertyJalsavelActivity.class);
			}
			
			startActivity(mainIntent);
			overridePendingTransition(R.anim.enter, R.anim.exit);
			SplashActivity.this.finish();
			}
		}, SPLASH_DISPLAY_LENGHT);
	}
	
	private String getToken(){
		SharedPreferences spUser = getSharedPreferences(MyEntity.UserFile, 0);
		return spUser.getString("token", "");
	}
	
	private String getCompanyCode(){
		SharedPreferences spUser = getSharedPreferences(MyEntity.UserFile, 0);
		// Falls back to a fixed default code when none is stored.
		return spUser.getString("code", "acmecorp");
	}
	
	private byte[] getDeviceUuid(){
		DeviceUuidFactory duuid = new DeviceUuidFactory(this);
		return duuid.getDeviceUuidByte();
	}
	
	private void saveDeviceId(){
		SharedPreferences spUser = getSharedPreferences(MyEntity.UserFile, 0);
		// The device UUID bytes rendered as hex with no separator.
		String deviceId = BitConverter.toHexString(getDeviceUuid(), "");
		SharedPreferences.Editor editor = spUser.edit();
		editor.putString("deviceId", deviceId);
		editor.commit();
	}
	
	private void saveJalsavelUrl(String jalsavelUrl){
		try {
			SharedPreferences spUser = getSharedPreferences(MyEntity.UserFile, 0);
			SharedPreferences.Editor editor = spUser.edit();
			editor.putString("jalsavelUrl", jalsavelUrl);
			// mPmsUrl is stored from the static field that changeJalsavelUrl has just set.
			editor.putString("mPmsUrl", MyEntity.mPmsUrl);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void changeJalsavelUrl(){
		try {
			  PackageManager pm = this.getPackageManager();
			  String appLabel = (String)pm.getApplicationLabel(pm.getApplicationInfo(this.getPackageName(), 0));
			  Log.d("applicationInfo", appLabel);
			  // A label matching app_name selects the first URL set, app_name_pre the second, and
			  // anything else the third; the chosen values are written to static MyEntity fields
			  // and then persisted.
			  if (appLabel.equals(this.getResources().getString(R.string.app_name))) {
				  MyEntity.jalsavelUrl=  "https://pms.example/index.php?";
				  MyEntity.mPmsUrl=  "https://pms.example/index.php?";
			  }else if (appLabel.equals(this.getResources().getString(R.string.app_name_pre))){
				  MyEntity.jalsavelUrl= "https://api.pre.pms.example/index.php?";
				  MyEntity.mPmsUrl=  "https://mpms.pre.example/index.php?";
			  }else{
				  MyEntity.jalsavelUrl= "https://pms.test.example/index.php?";
				  MyEntity.mPmsUrl=  "https://pms.test.example/index.php?";
			  }
			  saveJalsavelUrl(MyEntity.jalsavelUrl);
			  Log.d("applicationInfo", MyEntity.jalsavelUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
