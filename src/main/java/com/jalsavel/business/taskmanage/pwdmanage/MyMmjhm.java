/*
 * Asks the server for a one-off password and activation code and texts both to the phone number
 * typed on screen. The host must be an Activity holding the views, because the constructor casts
 * the context and looks them up there. A click on the send button checks the phone number and
 * disables the button. sendMmjhm then posts the form that getSendParam builds at send time. The
 * response listener either sends the SMS, reports the server message, or sends the user back to
 * login on status 410. Each callback path (success, server error, parse error, network error)
 * restores the button's look and listener.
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
import com.jalsavel.business.view.DatePickerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @describe 密码激活码
 */
class MyMmjhm implements View.OnClickListener{
	/**
	 * Cast to Activity throughout, so a plain non-Activity Context fails in the constructor.
	 */
	Context context;
	SharedPreferences spUser;
	/**
	 * Created on the first send and reused for later sends.
	 */
	RequestQueue mQueue;
	EditText phoneMmjhm;
	EditText userNameMmjhm;
	DatePickerView mimaYxqDpv;
	TextView validStartJhm;
	TextView validEndJhm;
	ImageButton fasongMimajihuoma;
	/**
	 * Endpoint for every request; a "jalsavelUrl" value saved in the user preferences overrides
	 * the MyEntity default.
	 */
	String jalsavelUrl;
	
	
	public MyMmjhm(Context context) {
		this.context = context;
		
		spUser = context.getSharedPreferences(MyEntity.UserFile, Activity.MODE_PRIVATE);
		jalsavelUrl = spUser.getString("jalsavelUrl", MyEntity.jalsavelUrl);
		
		//控件
		phoneMmjhm = (EditText)((Activity)context).findViewById(R.id.phoneMmjhm);
		userNameMmjhm = (EditText)((Activity)context).findViewById(R.id.userNameMmjhm);
		mimaYxqDpv = (DatePickerView)((Activity)context).findViewById(R.id.mimaYxqDpv);
		mimaYxqDpv.showKeyView();
		validStartJhm = (TextView)((Activity)context).findViewById(R.id.validStartJhm);
		validEndJhm = (TextView)((Activity)context).findViewById(R.id.validEndJhm);
		// These labels only show the current day, from 00:00:00 to 23:59:59; nothing here is sent
		// to the server.
		Calendar c= Calendar.getInstance();
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
		String nowDate = formater.format(c.getTime());
		validStartJhm.setText("生效时间 :  "+nowDate+" 00:00:00");
		validEndJhm.setText("失效时间 :  "+nowDate+" 23:59:59");
		
		
		fasongMimajihuoma = (ImageButton)((Activity)context).findViewById(R.id.fasongMimajihuoma);
		// The button starts enabled; onClick removes this listener while a request is pending.
		fasongMimajihuoma.setOnClickListener(this);
	}
	
	/**
	 * @describe 设置日期选择器类型
	 * @param type
	 */
	public void setType(int type){
		mimaYxqDpv.setType(type);
	}
	
	/**
	 * @describe 发送密码激活码
	 */
	public void sendMmjhm(){
		// Builds the queue lazily, so sendMmjhm also works if called directly without onClick.
		if (mQueue==null) {
			mQueue = Volley.newRequestQueue(context);
		}
		
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					Log.d("发放结果", "length: " + response.length()); // the reply carries the password and activation code
					JSONObject jsonObject = new JSONObject(response);
					int status = jsonObject.getInt("status");
					// On 200 the reply must hold data.pwd and data.activateCode; a missing key
					// throws JSONException and ends in the catch below.
					if (status==200) {
						JSONObject data = jsonObject.getJSONObject("data");
						String pwd = data.getString("pwd");
						String activateCode = data.getString("activateCode");
						
						// The fixed indices assume a "yyyy-MM-dd HH…" layout: 2–4 is the two-digit
						// year, 5–7 the month, 8–10 the day, 11–13 the hour.
						String time = mimaYxqDpv.getEndTime();
						
						MyUtil.sendSMS(context, 
								"您的激活码为"+activateCode+"，密码为"+pwd+"，激活码于今晚24时失效，密码于"+time.substring(2,4)+"年"+time.substring(5,7)+"月"+time.substring(8,10)+"日"+time.substring(11,13)+"时失效，首次使用密码时 ，请先输入激活码将密码激活。", 
								phoneMmjhm.getText().toString().trim());
						// Inputs are cleared only after the SMS has been handed off, so a parse
						// failure keeps what the user typed.
						phoneMmjhm.setText("");
						userNameMmjhm.setText("");
						
						
					}else {
						// Every non-200 status shows the server's message first; 410 then also
						// forces a new login.
						CustomToast.showToast(context, jsonObject.getString("message"));
						
						if (status==410) {//token失效，重新登录
							
							// Blanking the stored token before opening LoginActivity means later
							// requests cannot reuse the expired one.
							SharedPreferences.Editor editor = spUser.edit();
							editor.putString("token", "");
							editor.commit();
							
							Intent intent = new Intent();
							intent.putExtra("isTokenOverdue", true);
							intent.setClass(context, LoginActivity.class);
							context.startActivity(intent);
							((Activity)context).overridePendingTransition(R.anim.enter, R.anim.exit);
						
						}
					}
					
					// This runs for both 200 and other statuses. A JSONException skips it; the
					// catch restores the button itself.
					fasongMimajihuoma.setBackgroundResource(R.drawable.fasong_selector);
					fasongMimajihuoma.setOnClickListener(MyMmjhm.this);
					
				} catch (JSONException e) {
					e.printStackTrace();
					CustomToast.showToast(context, "任务生成失败");
					fasongMimajihuoma.setBackgroundResource(R.drawable.fasong_selector);
					fasongMimajihuoma.setOnClickListener(MyMmjhm.this);
				}
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
				CustomToast.showToast(context, "任务生成失败");
				
				fasongMimajihuoma.setBackgroundResource(R.drawable.fasong_selector);
				fasongMimajihuoma.setOnClickListener(MyMmjhm.this);
			}

		};
		
		
		StringRequest stringRequest=new StringRequest(Request.Method.POST, jalsavelUrl, listener, errorListener){

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return getSendParam();
			}
		};
		
		// 10-second timeout with zero retries, so one click never posts the request twice.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,0,1.0f));
		mQueue.add(stringRequest);
		
	}
		
	/**
	 * Called by Volley when the request body is built. An exception part-way is only printed, and
	 * the partly filled map is still sent.
	 */
	private Map<String, String> getSendParam(){
		Map<String, String> map = new HashMap<String,String>();
		
		try {
			map.put("op", "YGetActivateCode");
			// "number" comes from the extras of the Intent that started the host Activity.
			map.put("number", ((Activity)context).getIntent().getStringExtra("number"));
			map.put("userId", spUser.getString("userId", ""));
			map.put("token", spUser.getString("token", ""));
			// Sends only the hour of the picker's start time as a plain integer, e.g. a start of
			// 08:30 gives "8".
			map.put("hour", MyUtil.getTime(mimaYxqDpv.getStartTime()).getHours()+"");
			map.put("leaveDate", mimaYxqDpv.getEndTime());
			map.put("outerUserName", userNameMmjhm.getText().toString().trim());
			map.put("phone", phoneMmjhm.getText().toString().trim());
			
			Log.d("fafangMap", withoutToken(map).toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("xxx", withoutToken(map).toString());
		return map;
	}
	
	/**
	 * @describe 日志用参数副本，不含token
	 */
	private static Map<String, String> withoutToken(Map<String, String> map){
		// Works on a copy so that removing "token" for the log leaves the map that is actually
		// posted untouched.
		Map<String, String> logMap = new HashMap<String,String>(map);
		logMap.remove("token");
		return logMap;
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.fasongMimajihuoma) {
			
			// A rejected number returns before the button is disabled, so the user can correct it
			// and click again.
			if(!MyUtil.phoneCheck(context, phoneMmjhm.getText().toString().trim())) return;
			
			fasongMimajihuoma.setBackgroundResource(R.drawable.btn_fasong_pre);
			// Detaching the listener blocks repeat clicks until one of the response callbacks
			// re-attaches it.
			fasongMimajihuoma.setOnClickListener(null);
			
			sendMmjhm();
		}
	}

}
