/*
 * Wires the main screen's views to MyPropertyJalsavel, which does the list queries, drawer setup,
 * version check, Bluetooth prompt and logout. onCreate builds the helper first and stops if that
 * finished the screen. Otherwise views are bound, the version check runs, and the Bluetooth prompt
 * appears only when an adapter exists and is off. Every onResume shows the refresh header and
 * queries the list again. A pull-down runs the same query through the listener, and the task
 * checkbox switches between filtered and full views of the same list and search box.
 */
package com.jalsavel.business.property.jalsavel;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.ammeter.AmmeterSearchActivity;
import com.jalsavel.business.fujinmensuo.device.DeviceListActivity;
import com.jalsavel.business.gateway.SearchGwActivity;
import com.jalsavel.business.property.MyEditText;
import com.jalsavel.business.view.MyListView;
import com.pgyersdk.javabean.AppBean;

/**
 * 主界面：物业列表（下拉刷新、只看有任务、搜索，点击进入任务界面）和侧滑菜单（姓名、版本、
 * 附近门锁、网关搜索、电表搜索、注销）。具体工作都由 MyPropertyJalsavel 完成。
 */
public class PropertyJalsavelActivity extends BaseActivity implements View.OnClickListener {
	/** 有新版本时由 MyPropertyJalsavel.versionUpdate 填入 */
	public static AppBean appBean;

	private MyPropertyJalsavel myProperty;
	private DrawerLayout drawerLayout;
	private MyListView listView;
	private MyEditText searchView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.property_jalsavel);
		ActionBarUtil.initProperytActionBar(getSupportActionBar());
		// 未登录时它会关闭本界面并打开登录界面
		myProperty = new MyPropertyJalsavel(this);
		// Without this guard, view setup and the version check would run on a screen that is
		// already closing.
		if (isFinishing()) {
			return;
		}
		initView();
		myProperty.versionUpdate();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A null adapter means the phone has no Bluetooth, so no prompt is shown.
		if (adapter != null && !adapter.isEnabled()) {
			myProperty.checkBleEnable(this);
		}
	}

	private void initView() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		ImageView woImg = (ImageView) findViewById(R.id.woImg);
		woImg.setOnClickListener(this);
		myProperty.drawerLayoutListenerInit(drawerLayout, woImg);
		myProperty.setDrawerlayoutListener(drawerLayout, this);

		((TextView) findViewById(R.id.realNameTv)).setText(myProperty.getRealName());
		((TextView) findViewById(R.id.versionTv)).setText(myProperty.getVersion());
		findViewById(R.id.btnNearbyLock).setOnClickListener(this);
		findViewById(R.id.btnSearchGw).setOnClickListener(this);
		findViewById(R.id.btnSearchAmmeter).setOnClickListener(this);
		findViewById(R.id.btnLogout).setOnClickListener(this);

		listView = (MyListView) findViewById(R.id.listView);
		searchView = (MyEditText) findViewById(R.id.searchEt);
		// 下拉刷新：重新向服务器请求物业列表
		listView.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				myProperty.queryPropertyList(PropertyJalsavelActivity.this, listView, searchView);
			}
		});
		// 只显示有任务的物业
		((CheckBox) findViewById(R.id.checkbox)).setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							myProperty.showPropertyHasTask(listView, searchView);
						} else {
							myProperty.showAllProperty(listView, searchView);
						}
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume still runs after onCreate returned early, when initView was skipped and
		// listView is null.
		if (isFinishing()) {
			return;
		}
		// 每次回到主界面都刷新物业列表（任务可能已执行）
		listView.beginToRefresh(this);
		myProperty.queryPropertyList(this, listView, searchView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.woImg:
			drawerLayout.openDrawer(GravityCompat.START);
			break;
		case R.id.btnNearbyLock:
			openScreen(DeviceListActivity.class);
			break;
		case R.id.btnSearchGw:
			openScreen(SearchGwActivity.class);
			break;
		case R.id.btnSearchAmmeter:
			openScreen(AmmeterSearchActivity.class);
			break;
		case R.id.btnLogout:
			myProperty.logout(this);
			break;
		default:
			break;
		}
	}

	private void openScreen(Class<?> screen) {
		// The drawer is closed first so it is shut when the user comes back to this screen.
		drawerLayout.closeDrawers();
		startActivity(new Intent(this, screen));
		overridePendingTransition(R.anim.enter, R.anim.exit);
	}
}
