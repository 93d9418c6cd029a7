/*
 * Adds each screen built on it to ActivityCollector after the framework's onCreate and removes it
 * after onDestroy, so registration follows the screen's lifetime.
 */
package com.jalsavel.business;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.myutil.ActivityCollector;

/** 所有带 ActionBar 的界面的基类，登记到 ActivityCollector 以便统一关闭 */
public class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityCollector.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.removeActivity(this);
	}
}
