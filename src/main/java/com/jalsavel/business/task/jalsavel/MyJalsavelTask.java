/*
 * Loads the property info for the current screen from the server and refreshes its list view. The
 * constructor takes an Activity context and captures its intent, the user preferences, the server
 * URL and the listView widget, so it must be built after setContentView. getLodgeunitInfo posts
 * the parameters from getLodgeunitInfoParam. A 200 reply is cached and the list rebound, a 410
 * clears the token and opens login, and every outcome ends the pull-to-refresh. getTaskStatus
 * separately classifies a task JSON by its time window.
 */
package com.jalsavel.business.task.jalsavel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jalsavel.lockprotocol.BriefDate;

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
import com.jalsavel.business.property.jalsavel.MyPropertyJalsavel;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.MyListView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class MyJalsavelTask{
	RequestQueue mQueue;
	Context context;
	Intent intent;
	MyPropertyJalsavel myProperty;
	MyListView myListView;
	SharedPreferences spUser;
	String jalsavelUrl;
	
	public MyJalsavelTask(Context context){
		this.context = context;
		// These casts require the context to be an Activity; any other context throws
		// ClassCastException.
		intent = ((Activity)context).getIntent();
		myProperty = new MyPropertyJalsavel(context);
		spUser = context.getSharedPreferences(MyEntity.UserFile, 0);
		jalsavelUrl = spUser.getString("jalsavelUrl", MyEntity.jalsavelUrl);
		myListView = (MyListView) ((Activity)context).findViewById(R.id.listView);
	}
	
	public TaskJalsavelStatus getTaskStatus(JSONObject task) throws JSONException{
		// Times are compared with String.compareTo, so the result follows the character order of
		// these strings.
		String nowTime = BriefDate.fromNature(Calendar.getInstance().getTime()).toString(); // 即时时间
		if (task.getString("opType").equals("BIND")) { // 绑定锁类操作不限制执行时间
			return TaskJalsavelStatus.ZHNEG_CHNAG;
		}else{	// 开锁类操作需要限制执行时间
			String startBriefTime = task.getString("startTime"); // 计划开始时间
			String endBriefTime = task.getString("endTime"); // 计划结束时间
			// 比较即时时间与计划时间，为判断任务是否过期做准备
			if (startBriefTime.compareTo(nowTime)>0) {
				return TaskJalsavelStatus.WEI_KAI_SHI;
			}else if(nowTime.compareTo(endBriefTime)>0) {
				return TaskJalsavelStatus.YI_GUO_QI;
			}else {
				return TaskJalsavelStatus.ZHNEG_CHNAG;
			}
		}
	}
	
	private void refreshProperty(String propertyInfo) throws JSONException{
		String userId = spUser.getString("userId", "");	// userId
		// The cache file is named after the userId, so each user keeps separate property data.
		SharedPreferences spPropertyInfo = context.getSharedPreferences(userId, 0);
		SharedPreferences.Editor editor = spPropertyInfo.edit();
		// The whole response JSON is stored under the propertyId extra before the new adapter is
		// built and bound.
		editor.putString(intent.getStringExtra("propertyId"), propertyInfo);
		editor.commit();
		
		TaskJalsavelAdapter adapter = new TaskJalsavelAdapter(context);
		myListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	/*
	 * 根据网络状况获取房产信息
	 */
	public void getLodgeunitInfo(){
		// Offline case: the toast and the end of the refresh are posted to the UI thread, because
		// this method is also called from a background AsyncTask.
		if (!MyUtil.isNetworkAvailable(context)) {
			((Activity)context).runOnUiThread(new Runnable() {
				public void run() {
					CustomToast.showToast(context, "请求失败，请检查网络是否正常");
					myListView.onRefreshComplete();
				}
			});
			return;
		}
		if (mQueue==null) {
			mQueue = Volley.newRequestQueue(context);
		}
		
		Response.Listener<String> onSuccess = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					Log.d("ppppp", response);
					JSONObject responseJson = new JSONObject(response);
					int status = responseJson.getInt("status");
					if (status == 200) {
						refreshProperty(response);
						myListView.onRefreshComplete();
					}else{
						myListView.onRefreshComplete();
						// A 410 is handled as an expired token: the token is cleared and login
						// opened, and the server's message is still shown afterwards.
						if (status == 410) {
							tokenOverduWork((Activity)context);
						}
						CustomToast.showToast(context, responseJson.getString("message"));
					}
				} catch (JSONException e) {
					// A parse failure also ends the refresh, so the list does not stay in the
					// loading state.
					myListView.onRefreshComplete();
					CustomToast.showToast(context, "服务器返回数据解析出错");
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener onError = new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				myListView.onRefreshComplete();
				// TimeoutError is told apart from other Volley errors only to choose the message.
				if (error instanceof TimeoutError) {
					CustomToast.showToast(context, "请求超时");
				}else{
					CustomToast.showToast(context, "请求出错");
				}
			}
		};
		
		StringRequest sr = new StringRequest(Request.Method.POST, jalsavelUrl,onSuccess,onError){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return getLodgeunitInfoParam();
			}
		};
		// 5-second timeout with no retries.
		sr.setRetryPolicy(new DefaultRetryPolicy(5000,0,  1.0f));
		mQueue.add(sr);
	}
	
	public Map<String, String> getLodgeunitInfoParam(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("op", "YGetLodgeunitInfo");
		params.put("userId", spUser.getString("userId", ""));
		params.put("deviceId", spUser.getString("deviceId", ""));
		params.put("code", spUser.getString("code", ""));
		params.put("token", spUser.getString("token", ""));
		// Null when the starting intent has no propertyId extra.
		params.put("lodgeunitId", intent.getStringExtra("propertyId"));
		return params;
	}
	
	/**
	 * Same credential fields as getLodgeunitInfoParam, without op or lodgeunitId.
	 */
	public Map<String, String> getUserInfo(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", spUser.getString("userId", ""));
		params.put("deviceId", spUser.getString("deviceId", ""));
		params.put("code", spUser.getString("code", ""));
		params.put("token", spUser.getString("token", ""));
		return params;
	}
	
	/*
	 * 令牌过期
	 */
	public void tokenOverduWork(Activity activity){
		SharedPreferences.Editor editor = spUser.edit();
		// An empty token is what SplashActivity reads as logged out, so the next launch also goes
		// to login.
		editor.putString("token", "");
		editor.commit();
		Intent intent = new Intent(); 
		intent.putExtra("isTokenOverdue", true);
		intent.setClass(activity, LoginActivity.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.enter, R.anim.exit);
	}
}
