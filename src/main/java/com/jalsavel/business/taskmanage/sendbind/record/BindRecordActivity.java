/*
 * Lists the bind-task send records for the number passed in the intent. initView hides the unused
 * right button and builds MyBindRecord. It loads the records once at once, then registers
 * pull-to-refresh so later loads come from the list gesture. Only the back button is handled in
 * onClick.
 */
package com.jalsavel.business.taskmanage.sendbind.record;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;

public class BindRecordActivity extends BaseActivity implements View.OnClickListener {

	
	RelativeLayout backBtn;
	
	MyBindRecord myBindRecord;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_record);
		initView();
	}
	
	private void initView() {
		//和actionbar相关的初始化
		ActionBarUtil.initNormalActionbar(getSupportActionBar());
		backBtn = (RelativeLayout)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		TextView titleTv = ((TextView)findViewById(R.id.titleTv));
		titleTv.setText("发放记录");
		TextView btnRight = (TextView)findViewById(R.id.btnRight);
		btnRight.setVisibility(View.GONE);
		
		// This must follow setContentView, since the constructor finds recordListView in this
		// layout.
		myBindRecord = new MyBindRecord(this);
		myBindRecord.queryBindRecord();
		
		//下拉刷新监听器
		myBindRecord.setLVListener();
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
