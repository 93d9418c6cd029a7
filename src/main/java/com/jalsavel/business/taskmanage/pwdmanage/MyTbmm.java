/*
 * Runs the password sync form on the hosting Activity, which `context` must be because every view
 * lookup casts it. The constructor binds the views, wires the people selector and the radio group,
 * and shows the radio group only when the Intent extra "status" is "1" or "2". A tap on the send
 * button is checked in `onClick`, which then disables the button and calls `sendTbmm`. `sendTbmm`
 * posts the fields gathered by `getSendParam` through Volley. Every success, parse-failure and
 * error path in the callbacks turns the button back on.
 */
package com.jalsavel.business.taskmanage.pwdmanage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.myutil.MyUtil;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.DatePickerView;
import com.jalsavel.business.view.peopleselect.MyPeopleSelect;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 设备维护密码：同步密码
 */
class MyTbmm implements View.OnClickListener{

	Context context;
	/**
	 * Supplies the server URL once at construction, and the userId and token on each send; a 410
	 * reply blanks the token here.
	 */
	SharedPreferences spUser;
	/**
	 * Created on the first send and reused for later sends.
	 */
	RequestQueue mQueue;

	EditText zhipaiEt;
	EditText pwdSetEt;
	EditText usePeopleEt;
	DatePickerView renwuyxqDpv;
	DatePickerView mimaYxqDpv;
	ImageButton fasongTongbumima;
	MyPeopleSelect peopleSelect;
	TextView peopleIdTv;
	String jalsavelUrl;

	RadioGroup rgPeo;
	RadioButton neibuPeoRadio;
	RadioButton gateWayRadio;// false-内部 true-网关

	public MyTbmm(Context context) {
		this.context = context;
		spUser = context.getSharedPreferences(MyEntity.UserFile, 0);
		jalsavelUrl = spUser.getString("jalsavelUrl", MyEntity.jalsavelUrl);

		zhipaiEt = (EditText) ((Activity) context).findViewById(R.id.zhipaiEt);
		zhipaiEt.setOnClickListener(this);
		usePeopleEt = (EditText) ((Activity) context)
				.findViewById(R.id.usePeopleEt);
		pwdSetEt = (EditText) ((Activity) context).findViewById(R.id.pwdSetEt);

		renwuyxqDpv = (DatePickerView) ((Activity) context)
				.findViewById(R.id.renwuyxqDpv);
		renwuyxqDpv.showRenwuView();
		mimaYxqDpv = (DatePickerView) ((Activity) context)
				.findViewById(R.id.mimayxqDpv2);
		mimaYxqDpv.showKeyView();

		fasongTongbumima = (ImageButton) ((Activity) context)
				.findViewById(R.id.fasongTongbumima);
		fasongTongbumima.setOnClickListener(this);

		peopleSelect = new MyPeopleSelect(context);
		peopleSelect.initUserData();

		peopleIdTv = (TextView) ((Activity) context)
				.findViewById(R.id.peopleIdTv);

		initRadioView();
	}

	private void initRadioView() {
		rgPeo = (RadioGroup) ((Activity) context).findViewById(R.id.rgPeo);
		neibuPeoRadio = (RadioButton) ((Activity) context)
				.findViewById(R.id.neibuPeoRadio);
		gateWayRadio = (RadioButton) ((Activity) context)
				.findViewById(R.id.gateWayRadio);
		// Only the internal radio shows the assignee field. In gateway mode `onClick` skips the
		// assignee check and `getSendParam` sends isGwWay instead of assignUserId.
		rgPeo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == neibuPeoRadio.getId()) {
					zhipaiEt.setVisibility(View.VISIBLE);
				} else {
					zhipaiEt.setVisibility(View.GONE);
				}
			}
		});
		
		if (((Activity)context).getIntent()
				.getStringExtra("status").equals("1")
				||((Activity)context).getIntent()
				.getStringExtra("status").equals("2")) {
			rgPeo.setVisibility(View.VISIBLE);
		} else {
			rgPeo.setVisibility(View.GONE);
		}
	}

	/**
	 * Passes the same type to both date pickers, so the task period and the password period always
	 * share one type.
	 */
	public void setType(int type) {
		mimaYxqDpv.setType(type);
		renwuyxqDpv.setType(type);
	}

	public void sendTbmm() {
		if (mQueue == null) {
			mQueue = Volley.newRequestQueue(context);
		}
		// 请求成功回调
		Response.Listener<String> sucListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject json;
					Log.d("发放结果", "length: " + response.length()); // the reply carries the password
					json = new JSONObject(response);

					int status = json.getInt("status");
					// 3.判断返回结果
					if (status == 200) {
						CustomToast.showToast(context, "发送成功");
						zhipaiEt.setText("");
						usePeopleEt.setText("");
						pwdSetEt.setText("");
					} else {
						CustomToast.showToast(context, json.getString("message"));
						// On 410 a blank token is committed before LoginActivity is opened with
						// isTokenOverdue set, so the expired token is not sent again.
						if (status == 410) {
							// token失效，要求重新登录
							SharedPreferences.Editor aEditor = spUser.edit();
							aEditor.putString("token", "");
							aEditor.commit();
							Intent intent = new Intent();
							intent.putExtra("isTokenOverdue", true);
							intent.setClass(context, LoginActivity.class);
							context.startActivity(intent);
							((Activity) context).overridePendingTransition(
									R.anim.enter, R.anim.exit);
						}
					}
					// Reverses the pressed background and null listener that `onClick` set before
					// sending.
					fasongTongbumima
							.setBackgroundResource(R.drawable.fasong_selector);
					fasongTongbumima.setOnClickListener(MyTbmm.this);
				} catch (JSONException e) {
					e.printStackTrace();
					CustomToast.showToast(context, "任务生成失败");
					fasongTongbumima.setBackgroundResource(R.drawable.fasong_selector);
					fasongTongbumima.setOnClickListener(MyTbmm.this);
				}
			}
		};
		Response.ErrorListener errListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Timeouts get their own message; the limit is the 15000 ms set below.
				if (error instanceof TimeoutError) {
					CustomToast.showToast(context, "请求超时");
				} else {
					CustomToast.showToast(context, "任务生成失败");
				}
				fasongTongbumima.setBackgroundResource(R.drawable.fasong_selector);
				fasongTongbumima.setOnClickListener(MyTbmm.this);
			}
		};
		// 2.post请求
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				jalsavelUrl, sucListener, errListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return getSendParam();// 返回添加的参数值
			}
		};

		// 15000 ms timeout with 0 retries, so Volley never resends a sync; the backoff multiplier
		// has no effect without retries.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mQueue.add(stringRequest);
	}

	private Map<String, String> getSendParam() {
		// --1.添加参数
		Map<String, String> map = new HashMap<String, String>();
		try {
			map.put("op", "YSyncPwd");
			map.put("number", ((Activity) context).getIntent().getStringExtra(
					"number"));
			// Missing preferences fall back to empty strings, so the keys are always present.
			map.put("userId", spUser.getString("userId", ""));
			map.put("token", spUser.getString("token", ""));
			map.put("taskStartDate", renwuyxqDpv.getStartTime());
			map.put("taskEndDate", renwuyxqDpv.getEndTime());
			map.put("startDate", mimaYxqDpv.getStartTime());
			map.put("endDate", mimaYxqDpv.getEndTime());

			map.put("outerUserName", usePeopleEt.getText().toString().trim());
			// Gateway mode and assignee mode are exclusive: exactly one of isGwWay or assignUserId
			// is added.
			if (gateWayRadio.isChecked()) {
				map.put("isGwWay", "1");
			} else {
				map.put("assignUserId", peopleIdTv.getText().toString());
			}

			// An empty password field leaves the key out; `onClick` already makes sure that any
			// non-empty value is exactly 6 characters.
			if (!pwdSetEt.getText().toString().isEmpty()) {
				map.put("password", pwdSetEt.getText().toString());
			}
			// 只记录参数名，不记录 token 和密码
			Log.d("fafangMap", map.keySet().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return map;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.zhipaiEt:
			// Hands both views to the selector; `getSendParam` later reads the assignee id from
			// `peopleIdTv`.
			peopleSelect.showUserSelView(zhipaiEt, peopleIdTv);
			break;
		case R.id.fasongTongbumima:
			// The checks run in order: assignee (skipped in gateway mode), user, network, password
			// length. The first one that fails shows a toast and returns while the button is still
			// active. Example: "12345" has length 5 and is rejected, while an empty password
			// passes.
			if (!gateWayRadio.isChecked() && zhipaiEt.getText().toString().equals("")) {
				CustomToast.showToast(context, "请选择指派人员");
				return;
			}
			if (usePeopleEt.getText().toString().equals("")) {
				CustomToast.showToast(context, "请填写使用人员");
				return;
			}
			if(!MyUtil.isNetworkAvailable(context)){
				CustomToast.showToast(context, "请求失败，请检查网络是否正常");
				return;
			}
			if (!pwdSetEt.getText().toString().isEmpty() && pwdSetEt.getText().toString().length() != 6) {
				CustomToast.showToast(context, "设置的密码必须为6位");
				return;
			}
			// Disables the button before sending so that repeat taps can't queue duplicate
			// requests.
			fasongTongbumima.setBackgroundResource(R.drawable.btn_fasong_pre);
			fasongTongbumima.setOnClickListener(null);
			sendTbmm();
			break;
		}
	}

}
