/*
 * Assigns a bind task on the server for the item carried in the hosting Activity's intent, and
 * opens the send-record screen for that item. The constructor reads the saved server address, the
 * two date fields from the Activity's layout and the "bindObject" JSON extra. sendBindTask then
 * POSTs the form fields built by getUserParam and acts on the JSON status in the reply. The
 * context must be an Activity that has already set a layout containing validStart and validEnd,
 * because the casts to Activity and the view lookups assume it.
 */
package com.jalsavel.business.taskmanage.sendbind;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.taskmanage.sendbind.record.BindRecordActivity;
import com.jalsavel.business.toast.CustomToast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class MyBindSend {

	Context context;
	RequestQueue mQueue;
	SharedPreferences spUser;
	String jalsavelUrl;

	EditText startDateEt,endDateEt;

	JSONObject bindObject;
	public MyBindSend(Context context) {
		super();
		this.context = context;
		spUser = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
		// The saved server address wins; MyEntity.jalsavelUrl is used only when no "jalsavelUrl"
		// preference has been stored.
		jalsavelUrl = spUser.getString("jalsavelUrl", MyEntity.jalsavelUrl);
		// 日期EditText初始化
		startDateEt = (EditText)((Activity) this.context).findViewById(R.id.validStart);
		endDateEt = (EditText)((Activity) this.context).findViewById(R.id.validEnd);

		try {
			// A malformed extra only prints the stack trace and leaves bindObject null;
			// getUserParam and stepToRecord both read "number" from it later.
			bindObject = new JSONObject(((Activity) context).getIntent().getStringExtra("bindObject"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 发放任务
	 * @param peopleId 被指派人员的id
	 */
	public void sendBindTask(final String peopleId) {
		// The queue is created on the first send and reused by later sends from the same instance.
		if(mQueue==null){
			mQueue = Volley.newRequestQueue(context);
		}
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					Log.d("发放结果",response);
					JSONObject jsonObject = new JSONObject(response);
					int status = jsonObject.getInt("status");

					// Any status other than 200 shows the server's message. A 410 also blanks the
					// stored token and opens LoginActivity with isTokenOverdue set; the current
					// screen stays open.
					if(status!=200){
						CustomToast.showToast(context, jsonObject.getString("message") );

						// 登录已过期，清除token并跳转到登录界面
						if(status==410){

							SharedPreferences.Editor editor = spUser.edit();
							editor.putString("token", "");
							editor.commit();

							Intent toLoginIntent = new Intent();
							toLoginIntent.putExtra("isTokenOverdue", true);
							toLoginIntent.setClass(context, LoginActivity.class);
							context.startActivity(toLoginIntent);
							((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
						}
					}else {
						// 发放成功后关闭当前界面
						CustomToast.showToast(context, "发放成功" );
						((Activity) context).finish();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}



		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				CustomToast.showToast(context, "发放失败");
			}
		};

		// Volley posts the map from getParams as form fields, so the dates and the person id are
		// read when the request body is built, not earlier.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, jalsavelUrl, listener, errorListener){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {

				return getUserParam(peopleId);
			}

		};

		// 10 000 ms timeout and 0 retries: a send that times out is not repeated, and the error
		// listener shows the failure toast.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mQueue.add(stringRequest);
	}

	/**
	 * 生成用户相关参数
	 * @param peopleId 被指派人员的id
	 * @return
	 */
	private Map<String, String> getUserParam(String peopleId) {
		Map<String, String> map = new HashMap<String, String>();
		// "number" is left out of the map when bindObject has no such key, and the request is
		// still sent without it.
		map.put("op", "YBindMacTask");
		try {
			map.put("number",bindObject.getString("number"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		map.put("userId", spUser.getString("userId", ""));
		map.put("token", spUser.getString("token", ""));

		map.put("startDate", startDateEt.getText().toString());
		map.put("endDate", endDateEt.getText().toString());
		// 此userId是被指派人员的id
		map.put("assignUserId", peopleId);
		map.put("isNowOpen", "0");
		// 日志中不输出token
		Map<String, String> logMap = new HashMap<String, String>(map);
		logMap.remove("token");
		Log.d("fafangMap", logMap.toString());
		Log.d("xxx",logMap.toString());

		return map;
	}

	/**
	 * 跳转到发放记录
	 */
	protected void stepToRecord() {
		Intent intent = new Intent();
		// 箱码或简约SN码
		try {
			// BindRecordActivity's MyBindRecord reads this "number" extra back from its own intent
			// to query the records.
			intent.putExtra("number", bindObject.getString("number"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		intent.setClass(context, BindRecordActivity.class);
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
	}
}
