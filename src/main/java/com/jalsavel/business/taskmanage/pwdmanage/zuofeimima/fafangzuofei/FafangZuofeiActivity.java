/*
 * Hosts the screen for issuing a void-password task: it sets the layout, configures the action bar
 * and back button, and hands the rest of the form to MyFafangZfmm. The layout must be set before
 * MyFafangZfmm is built, since that helper finds its views by id in this Activity.
 */
package com.jalsavel.business.taskmanage.pwdmanage.zuofeimima.fafangzuofei;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;

public class FafangZuofeiActivity extends BaseActivity implements View.OnClickListener{
	RelativeLayout backBtn;
	MyFafangZfmm myFafangZfmm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_fafang_zuofeimima);
		initView();
	}

	private void initView() {
		ActionBarUtil.initNormalActionbar(getSupportActionBar());
		backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		
		TextView titleTv = (TextView) findViewById(R.id.titleTv);
		titleTv.setText("发放作废密码任务");
		
		TextView btnRight = (TextView) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.GONE);

		// Built last, after setContentView, because its constructor looks up the form's views and
		// reads this Activity's intent extras.
		myFafangZfmm = new MyFafangZfmm(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
				finish();
		break;
		}
	}

	@Override
	protected void onDestroy() {
		// mQueue stays null until the first send, hence the null check.
		super.onDestroy();
		// The sends' request queue stops with the screen.
		if (myFafangZfmm.mQueue != null) myFafangZfmm.mQueue.stop();
	}
}
