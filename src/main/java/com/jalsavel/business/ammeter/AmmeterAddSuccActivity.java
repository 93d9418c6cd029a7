/*
 * Confirmation screen shown after a meter is bound. Its right button skips ahead: it forwards the
 * incoming intent, with its luId and ammeterSerialId extras, to TaskJalsavelActivity and finishes
 * the scan screen, the add screen and itself through their static instance handles. The Wi-Fi
 * setup entry forwards the same intent to AmmeterWifiSetActivity instead.
 */
package com.jalsavel.business.ammeter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.bind.CaptureActivity;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.task.jalsavel.TaskJalsavelActivity;

public class AmmeterAddSuccActivity extends BaseActivity implements View.OnClickListener{
	SharedPreferences spUser;
	public static AmmeterAddSuccActivity instance = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ammeter_add_succ);
		initActionBarView(); // 初始化布局
	}

	// 初始化自定义的ActionBar
	private void initActionBarView() {
		// Static handle so this screen can also be finished from elsewhere; it is set every time
		// the screen is created and cleared when that screen is destroyed.
		instance = this;
		spUser = getSharedPreferences(MyEntity.UserFile, 0);
		ActionBarUtil.initNormalActionbar(getSupportActionBar());
		RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		TextView titleTv = (TextView) findViewById(R.id.titleTv);
		titleTv.setText("添加成功");
		TextView nextBtn = (TextView)this.findViewById(R.id.btnRight);
		nextBtn.setText("跳过");		
		// 设置监听
		nextBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		
		findViewById(R.id.wifiAmmeterSet).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.backBtn:{
			finish();
		}break;
		case R.id.btnRight:{
			// The received intent is redirected rather than rebuilt, so every extra from the add
			// screen reaches the task screen.
			Intent intent = getIntent();
			intent.setClass(AmmeterAddSuccActivity.this, TaskJalsavelActivity.class);
			startActivity(intent);
			// Each handle is checked for null because those screens may already be gone or may
			// never have been opened.
			if(CaptureActivity.instance != null) {
				CaptureActivity.instance.finish();
			}
			if(AmmeterAddActivity.instance != null) {
				AmmeterAddActivity.instance.finish();
			}
			if(instance != null) {
				instance.finish();
			}
		}break;
		case R.id.wifiAmmeterSet:
            Intent intent = getIntent();
            // Logs the serial carried in from the add screen before forwarding.
            Log.d("wenqi..", intent.getStringExtra("ammeterSerialId"));
            intent.setClass(AmmeterAddSuccActivity.this, AmmeterWifiSetActivity.class);
            startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The identity check stops an older instance, destroyed late, from clearing the handle of
		// a newer one.
		if (instance == this) {
			instance = null;
		}
	}
}
