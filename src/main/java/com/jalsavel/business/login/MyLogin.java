/*
 * Handles the login form: the constructor fills the fields and the server address from saved user
 * preferences, localCheck validates input, and login posts the credentials with Volley. On a
 * status 200 reply the user data is saved to the same preferences, then the next screen depends on
 * whether the activity was opened for an expired token and whether the user id changed; any other
 * status shows the server's message in warnTv. The context must be an Activity, since it is cast
 * to one for its intent, transitions and finish.
 */
package com.jalsavel.business.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.jalsavel.lockprotocol.BriefDate;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.myutil.ActivityCollector;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.property.jalsavel.PropertyJalsavelActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*登录*/
class MyLogin {
	Context context;
	EditText usernameEdit, passwordEdit, companyEdit;
	String jalsavelUrl;
	TextView warnTv;
	private SharedPreferences spUser;
	/**
	 * User id saved before this login, compared after success to tell whether a different user
	 * signed in during a token re-login.
	 */
	String userIdOld;
	public MyLogin(Context context,  EditText usernameEdit, EditText passwordEdit,
			EditText companyEdit,TextView warnTv) {
		super();
		spUser = context.getSharedPreferences(MyEntity.UserFile, Activity.MODE_PRIVATE);
		this.context=context;
		this.usernameEdit = usernameEdit;
		this.passwordEdit = passwordEdit;
		this.companyEdit = companyEdit;
		companyEdit.setText(spUser.getString("code","deshiman"));
		this.warnTv=warnTv;
		
        usernameEdit.setText(spUser.getString("UserName", ""));
        passwordEdit.setText(spUser.getString("Password", ""));
        companyEdit.setText(spUser.getString("Company", ""));
		// The server URL can be overridden in preferences; otherwise the default from MyEntity is
		// used.
		jalsavelUrl = spUser.getString("jalsavelUrl", MyEntity.jalsavelUrl);
		Log.d("登录", jalsavelUrl);
		
		userIdOld=spUser.getString("userId", "");
	}
	
	/*本地检查*/
	protected boolean localCheck(){
		// Old warnings are cleared first, and the username is checked before the password so the
		// first empty field gets focus.
		warnTv.setText("");
		if (usernameEdit.getText().toString().equals("")) {
			warnTv.setText("用户名不能为空");
			warnTv.setVisibility(View.VISIBLE);
			usernameEdit.requestFocus();
			return false;
		}
		if (passwordEdit.getText().toString().equals("")) {
			warnTv.setText("密码不能为空");
			warnTv.setVisibility(View.VISIBLE);
			passwordEdit.requestFocus();
			return false;
		}
		return true;
	}
	/*登录*/
	protected void login(){
		// A fresh queue per login attempt; both listeners stop it after the single reply or error.
		final RequestQueue mQueue = Volley.newRequestQueue(context);
		Response.Listener<String> responseListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				mQueue.stop();

				try {
					JSONObject jsonObject = new JSONObject(response);
					Log.d("loginResponse", "status " + jsonObject.optInt("status"));
					if (jsonObject.getInt("status") == 200) {
						saveLoginInfo(jsonObject);
						// Without the isTokenOverdue extra this is a normal login and always opens
						// the property screen; on a token re-login a new screen opens, after every
						// collected activity is finished, only if the user id changed. In both
						// cases the login activity then finishes.
						if (!((Activity) context).getIntent().hasExtra("isTokenOverdue")) {
							context.startActivity(new Intent(context,PropertyJalsavelActivity.class));
							((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
						}else//在token过期时重登录
						{
							if (!userIdOld.equals(spUser.getString("userId", ""))) {//当登录用户改变时
								ActivityCollector.finishAll();
								context.startActivity(new Intent(context,PropertyJalsavelActivity.class));
								((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
							}
						}
						if (context!=null) {
							((Activity) context).finish();
						}
					} else {
						warnTv.setVisibility(View.VISIBLE);
						warnTv.setText(jsonObject.getString("message"));
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mQueue.stop();
				error.printStackTrace();
				warnTv.setVisibility(View.VISIBLE);
				warnTv.setText("请求服务器发生异常");
			}
		};
		StringRequest request = new StringRequest(Request.Method.POST, jalsavelUrl,
				responseListener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				/* 封装的post内容 */
				return getLoginParam();
			}
		};
		// 30 second timeout with zero retries, so Volley never resends the login POST.
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
		mQueue.add(request);
	}
	/**
	 * Username and company are trimmed while the password is sent exactly as typed; op is fixed to
	 * YLogin.
	 */
	private Map<String, String> getLoginParam() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "YLogin");
		map.put("username", usernameEdit.getText().toString().trim());
		map.put("passwd", passwordEdit.getText().toString());
		map.put("code", companyEdit.getText().toString().trim());
		Log.e("登录", jalsavelUrl + " op=" + map.get("op") + " username=" + map.get("username") + " code=" + map.get("code"));
		return map;
	}
	/*保存登录信息*/
	private void saveLoginInfo(JSONObject jsonObject) {
		SharedPreferences.Editor editor = spUser.edit();
		editor.putString("UserName", usernameEdit.getText().toString().trim());
		editor.remove("Password"); // the password is not kept on the phone
		editor.putString("Company", companyEdit.getText().toString().trim());
		try {
			// If data or any of its keys is missing, the later keys, hadLogin included, are
			// skipped, but the trimmed name, company and loginDate are still committed.
			JSONObject subJson = jsonObject.getJSONObject("data");
			editor.putString("userId", subJson.getString("userId"));
			editor.putString("realName", subJson.getString("realName"));
			editor.putString("code", subJson.getString("code"));
			editor.putString("token", subJson.getString("token"));
			editor.putString("isShowPms", String.valueOf(subJson.getInt("isShowPms")));
			editor.putString("privilegeList", subJson.getString("privilegeList"));
			editor.putString("hadLogin", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		editor.putString("loginDate", BriefDate.fromNature(Calendar.getInstance().getTime()).toString());
		// commit writes synchronously, so the userId comparison in the reply handler already sees
		// the new value.
		editor.commit();
	}
}
