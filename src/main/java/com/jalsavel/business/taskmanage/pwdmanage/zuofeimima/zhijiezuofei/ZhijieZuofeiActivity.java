/*
 * Hosts the direct password-voiding screen: it sets the layout, sets up the action bar with a back
 * button and title, hides the right-hand button, and leaves the voiding work to MyZhijieZuofei.
 */
package com.jalsavel.business.taskmanage.pwdmanage.zuofeimima.zhijiezuofei;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;

public class ZhijieZuofeiActivity extends BaseActivity implements View.OnClickListener {
	MyZhijieZuofei myZhijieZuofei;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhijie_zuofei);

		initView();
	}

	private void initView() {
		// 初始化ActionBar
		ActionBarUtil.initNormalActionbar(getSupportActionBar());
		((RelativeLayout) findViewById(R.id.backBtn)).setOnClickListener(this);
		((TextView) findViewById(R.id.titleTv)).setText("直接作废密码");
		((TextView) findViewById(R.id.btnRight)).setVisibility(View.GONE);

		// This runs after setContentView, which MyZhijieZuofei needs because its constructor looks
		// up the voiding button and views in this layout.
		myZhijieZuofei = new MyZhijieZuofei(ZhijieZuofeiActivity.this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		default:
			break;
		}
	}
}
