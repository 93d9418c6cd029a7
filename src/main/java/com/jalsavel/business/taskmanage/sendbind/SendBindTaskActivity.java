/*
 * Screen for handing out a bind task. The user picks a person through MyPeopleSelect, which writes
 * the chosen name into btnSelPeople and the id into peopleIdTv, and sets the validity dates in the
 * date picker. Tapping send passes that id to MyBindSend. onClick also handles the back button,
 * the record button and opening the person picker, all dispatched by view id.
 */
package com.jalsavel.business.taskmanage.sendbind;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.DatePickerView;
import com.jalsavel.business.view.peopleselect.MyPeopleSelect;

public class SendBindTaskActivity extends BaseActivity implements View.OnClickListener {

	ImageButton btnFafang;//发放按钮

	RelativeLayout backBtn;

	TextView btnSelPeople,//选择人员
			peopleIdTv;

	DatePickerView datePickerView;

	MyBindSend myBindSend;

	MyPeopleSelect peopleSelect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_bind_task);
		initView();
	}

	private void initView() {

		datePickerView = (DatePickerView) findViewById(R.id.yxqDpv);
		datePickerView.showRenwuView();
		// This must come after setContentView, because the MyBindSend constructor looks up the
		// validStart and validEnd fields in this layout.
		myBindSend = new MyBindSend(this);
		// 和actionbar相关的初始化
		ActionBarUtil.initNormalActionbar(getSupportActionBar());
		backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		
		TextView titleTv = ((TextView)findViewById(R.id.titleTv));
		titleTv.setText("发放绑定任务");

		btnFafang = (ImageButton) findViewById(R.id.btnFafang);
		btnFafang.setOnClickListener(this);

		TextView btnRight = (TextView) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);

		btnSelPeople = (TextView)findViewById(R.id.btnSelPeople);
		btnSelPeople.setOnClickListener(this);
		peopleIdTv = (TextView) findViewById(R.id.peopleIdTv);
		peopleSelect = new MyPeopleSelect(this);
		peopleSelect.initUserData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.btnFafang:// 发放按钮
			// No person counts as chosen while the label still equals this exact prompt text, so
			// the text here must match the label's initial text.
			if (btnSelPeople.getText().toString().equals("请选择指派人员")) {
				CustomToast.showToast(this, "请选择指派人员");
				return;
			}

			// peopleIdTv is filled by peopleSelect when a person is picked (see showUserSelView
			// below).
			myBindSend.sendBindTask(peopleIdTv.getText().toString());
			break;
		case R.id.btnRight:// 跳转到发放记录
			myBindSend.stepToRecord();
			break;
		case R.id.btnSelPeople://选人员
			peopleSelect.showUserSelView(btnSelPeople,peopleIdTv);
			break;

		default:
			break;
		}
	}

}
