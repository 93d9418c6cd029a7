/*
 * Sends a lock-to-property bind request and drives BindActivity's bind button, spinning circle and
 * result text while it runs. The caller starts the spin with startAnima, which also detaches the
 * button's click listener, then calls sendBindTask or bindPropertyLock. Both build a form map and
 * hand it to bind, which posts it through a Volley queue created on first use. Every outcome ends
 * in showSucc or showFail, and both stop the spin. Only showFail reattaches the listener, after
 * three seconds. A 410 status also clears the stored token and opens the login screen.
 */
package com.jalsavel.business.bind;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ImageView;

import cn.jalsavel.lockprotocol.BriefDate;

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
import com.jalsavel.business.manager.SaveData;
import com.jalsavel.business.toast.CustomToast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BindActivity's helper: binds the lock whose MAC is in the MAC field to the gate or room of
 * bindObject ("number"), and shows the result under the bind button. bindType "0" binds at once
 * (YBindMacTask with isNowOpen 1); bindType "1" carries out the assigned BIND task item and
 * reports it (YTaskSuc, opType BIND), after which the item counts as done.
 */
class MyBind {
	private final String TAG = "MyBind";
	BindActivity activity;
	SharedPreferences spUser;
	RequestQueue mQueue;
	String jalsavelUrl;

	public MyBind(BindActivity activity) {
		this.activity = activity;
		// The user file holds the userId, deviceId, token and code, which are read fresh each time
		// a request is built.
		spUser = activity.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
		// The server address is read once here, so this instance keeps using it for every request.
		jalsavelUrl = MyUtil.getJalsavelUrl(activity);
	}

	/** 转动绑定按钮的圆圈；绑定结束前按钮不可再点 */
	public void startAnima(ImageView bindCircle) {
		MyUtil.startAnima(bindCircle, activity);
		// Removing the listener is what blocks a second bind while one is in flight. showFail puts
		// the activity back as listener, but showSucc never does because the screen closes.
		activity.bindBtn.setOnClickListener(null);
	}

	/** 立即绑定（bindType 0） */
	public void sendBindTask() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "YBindMacTask");
		try {
			// If bindObject has no number, the exception is only logged and the request is sent
			// without a number field.
			map.put("number", activity.bindObject.getString("number"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		map.put("mac", getMac());
		map.put("userId", spUser.getString("userId", ""));
		map.put("deviceId", spUser.getString("deviceId", ""));
		map.put("token", spUser.getString("token", ""));
		// 立即绑定，不生成待执行的任务
		map.put("isNowOpen", "1");
		bind(map, null);
	}

	/** 执行指派给自己的绑定任务（bindType 1）并回传结果 */
	public void bindPropertyLock() {
		Map<String, String> map = new HashMap<String, String>();
		// taskId stays null when bindObject has no taskId, and then bind saves no task status even
		// on success.
		String taskId = null;
		try {
			JSONObject task = activity.bindObject;
			taskId = task.getString("taskId");
			map.put("op", "YTaskSuc");
			map.put("userId", spUser.getString("userId", ""));
			map.put("token", spUser.getString("token", ""));
			map.put("code", spUser.getString("code", ""));
			map.put("taskId", taskId);
			map.put("number", task.getString("propertyNumber"));
			// sheetId is optional and is only sent when the task carries one.
			if (task.has("sheetId")) {
				map.put("sheetId", task.getString("sheetId"));
			}
			map.put("opType", "BIND");
			map.put("mac", getMac());
			map.put("opInfo", getOpInfo());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		bind(map, taskId);
	}

	/** 服务器格式的 MAC */
	private String getMac() {
		// Uses whatever text the MAC field holds when this is called, converted by
		// MyUtil.changeToMacServer.
		return MyUtil.changeToMacServer(activity.macSearchEt.getText().toString());
	}

	private String getOpInfo() throws JSONException {
		JSONObject bindInfo = new JSONObject();
		bindInfo.put("opTime", BriefDate.fromNature(Calendar.getInstance().getTime()).toString());
		bindInfo.put("ret", "200");
		bindInfo.put("message", "绑定成功");
		// The server gets a one-element JSON array as text, for example
		// [{"opTime":…,"ret":"200","message":"绑定成功"}].
		return new JSONArray().put(bindInfo).toString();
	}

	/**
	 * Posts the bind. On success a task's id (taskId not null) is marked done, so its item shows
	 * as completed.
	 */
	private void bind(final Map<String, String> params, final String taskId) {
		// When offline, no request is queued; the failure is shown at once and the button comes
		// back after the usual delay.
		if (!MyUtil.isNetworkAvailable(activity)) {
			showFail("网络异常，请确保网络通畅");
			return;
		}
		// The queue is created on the first call and reused for later attempts from the same
		// screen.
		if (mQueue == null) {
			mQueue = Volley.newRequestQueue(activity);
		}
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d(TAG, response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					// A reply without a numeric status throws here and falls through to the
					// "服务器返回数据异常" message.
					int status = jsonObject.getInt("status");
					if (status != 200) {
						showFail(jsonObject.getString("message"));
						// For 410 the server's message is shown first, then the login screen opens
						// over this one.
						if (status == 410) {
							tokenOverduWork();
						}
						return;
					}
					// sendBindTask passes null, so an immediate bind records no task status.
					if (taskId != null) {
						SaveData.saveTaskStatus(activity, taskId, "已完成");
					}
					showSucc();
				} catch (JSONException e) {
					e.printStackTrace();
					showFail("服务器返回数据异常");
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, error.getMessage(), error);
				showFail("接口访问出错");
			}
		};
		StringRequest stringRequest = new StringRequest(Request.Method.POST, jalsavelUrl, listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// The prepared map is sent as the POST form body.
				return params;
			}
		};
		// 超时10秒，不重试，绑定请求不会发两次
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
		mQueue.add(stringRequest);
	}

	/** 绑定成功：显示结果，3秒后关闭本页回到任务页 */
	private void showSucc() {
		MyUtil.stopAnima(activity.bindCircle);
		CustomToast.showToast(activity, "绑定成功");
		activity.bindTv.setText(R.string.bind_succ);
		activity.bindTv.setTextColor(activity.getResources().getColor(R.color.succtv));
		// The success text stays for 3000 ms, then the screen closes.
		activity.bindTv.postDelayed(new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		}, 3000);
	}

	/** 绑定失败：显示原因，3秒后按钮恢复可点 */
	private void showFail(String errMsg) {
		MyUtil.stopAnima(activity.bindCircle);
		CustomToast.showToast(activity, errMsg);
		activity.bindTv.setText(R.string.bind_fail);
		activity.bindTv.setTextColor(activity.getResources().getColor(R.color.failtv));
		activity.bindTv.postDelayed(new Runnable() {
			@Override
			public void run() {
				activity.bindTv.setText(R.string.bind_nor);
				activity.bindTv.setTextColor(activity.getResources().getColor(R.color.nortv));
				// Setting the activity back as listener is what lets the bind button be pressed
				// again.
				activity.bindBtn.setOnClickListener(activity);
			}
		}, 3000);
	}

	/**
	 * Clears the stored token and opens LoginActivity with isTokenOverdue set. This screen is left
	 * open underneath.
	 */
	private void tokenOverduWork() {
		SharedPreferences.Editor editor = spUser.edit();
		editor.putString("token", "");
		// commit writes synchronously, so the token is already empty when the login screen starts.
		editor.commit();
		Intent intent = new Intent();
		intent.putExtra("isTokenOverdue", true);
		intent.setClass(activity, LoginActivity.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.enter, R.anim.exit);
	}
}
