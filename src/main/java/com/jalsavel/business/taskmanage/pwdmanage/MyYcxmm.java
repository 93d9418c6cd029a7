/*
 * Asks the server for a one-time password and passes it on by SMS. The constructor labels the
 * validity window as the current day from 00:00:00 to 23:59:59. A click that passes
 * `MyUtil.phoneCheck` disables the send button and posts the request built by `getSendParam`. On a
 * 200 reply the password is taken from data.pwd and texted to the entered phone number. Each
 * callback path turns the button back on.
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
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.myutil.MyUtil;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 设备维护密码：一次性密码
 */
class MyYcxmm implements View.OnClickListener{

	/**
	 * Must be an Activity, because every view lookup and the Intent reads cast it.
	 */
	Context context;
	SharedPreferences spUser;
	RequestQueue mQueue;

	EditText phoneYcxmm;
	EditText userNameYcxmm;
	ImageButton fasongYicixingmima;
	TextView validStartYcxmm;
	TextView validEndYcxmm;
	String jalsavelUrl;

	public MyYcxmm(Context context) {
		this.context = context;
		spUser = context.getSharedPreferences(MyEntity.UserFile, 0);
		// Read once, so a URL saved later doesn't affect an existing instance.
		jalsavelUrl = spUser.getString("jalsavelUrl", MyEntity.jalsavelUrl);
		
		phoneYcxmm = (EditText) ((Activity) context)
				.findViewById(R.id.phoneYcxmm);
		userNameYcxmm = (EditText) ((Activity) context)
				.findViewById(R.id.userNameYcxmm);

		validStartYcxmm = (TextView) ((Activity) context).findViewById(R.id.validStartYcxmm);
		validEndYcxmm = (TextView) ((Activity) context).findViewById(R.id.validEndYcxmm);
		// Both labels use the same current date, and they are set only here.
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		validStartYcxmm.setText("生效时间 :  " + dateFormat.format(calendar.getTime()) + " 00:00:00");
		validEndYcxmm.setText("失效时间 :  " + dateFormat.format(calendar.getTime()) + " 23:59:59");
		
		fasongYicixingmima = (ImageButton) ((Activity) context)
				.findViewById(R.id.fasongYicixingmima);
		fasongYicixingmima.setOnClickListener(this);

	}

	public void sendYcxmm() {
		if (mQueue == null) {
			// Created on the first send and reused afterwards.
			mQueue = Volley.newRequestQueue(context);
		}
		// 请求成功回调
		Response.Listener<String> sucListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject json;
					json = new JSONObject(response);

					int status = json.getInt("status");
					// 3.判断返回结果
					if (status == 200) {
						// A missing "data" or "pwd" throws `JSONException` and ends in the catch,
						// so no SMS is sent.
						JSONObject jsonData = json.getJSONObject("data");
						String pwd = jsonData.getString("pwd");
						// The phone number is read from the field when the reply arrives, so it is
						// whatever the field holds at that moment.
						MyUtil.sendSMS(
								context,
								"您的一次性密码为" + pwd + "，密码于今晚24时失效。",
								phoneYcxmm.getText().toString().trim());
						// Cleared only after the SMS call, because that call reads the phone
						// field.
						phoneYcxmm.setText("");
						userNameYcxmm.setText("");
					} else {
						CustomToast.showToast(context, json.getString("message"));
						// 410 means the token has expired: the token is blanked and committed
						// before the login screen opens with isTokenOverdue.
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
					// Re-enables sending after any parsed reply; a JSONException skips this and
					// the catch does the same.
					fasongYicixingmima
							.setBackgroundResource(R.drawable.fasong_selector);
					fasongYicixingmima.setOnClickListener(MyYcxmm.this);
				} catch (JSONException e) {
					// Also covers a reply without "status" or "message".
					e.printStackTrace();
					CustomToast.showToast(context, "任务生成失败");
					fasongYicixingmima.setBackgroundResource(R.drawable.fasong_selector);
					fasongYicixingmima.setOnClickListener(MyYcxmm.this);
				}
			}
		};
		Response.ErrorListener errListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Timeouts and other errors all show the same message here.
				CustomToast.showToast(context, "任务生成失败");
				fasongYicixingmima
						.setBackgroundResource(R.drawable.fasong_selector);
				fasongYicixingmima.setOnClickListener(MyYcxmm.this);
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

		// 10000 ms timeout and no retries, so Volley never sends the request a second time.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mQueue.add(stringRequest);
	}

	private Map<String, String> getSendParam() {
		// --1.添加参数
		Map<String, String> map = new HashMap<String, String>();
		try {
			map.put("op", "YGetOncePwd");
			map.put("number", ((Activity) context).getIntent().getStringExtra(
					"number"));
			map.put("userId", spUser.getString("userId", ""));
			map.put("token", spUser.getString("token", ""));

			// The server gets only these fields; no dates are sent, and the day window in the
			// labels is for display only.
			map.put("outerUserName", userNameYcxmm.getText().toString().trim());
			map.put("phone", phoneYcxmm.getText().toString().trim());

			// 只记录参数名，不记录 token
			Log.d("fafangMap", map.keySet().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return map;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fasongYicixingmima:
			// If the trimmed number is rejected, nothing is sent and the button stays active.
			if (!MyUtil.phoneCheck(context, phoneYcxmm.getText().toString().trim())) {
				return;
			}
			// Disabled until a callback restores it, which blocks duplicate requests.
			fasongYicixingmima
					.setBackgroundResource(R.drawable.btn_fasong_pre);
			fasongYicixingmima.setOnClickListener(null);
			sendYcxmm();
		}
	}

}
