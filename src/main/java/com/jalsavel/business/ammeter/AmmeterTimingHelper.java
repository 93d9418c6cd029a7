/*
 * Talks to the server for one activity's timing tasks: it posts a paged list request and a cancel
 * request through a Volley queue it creates on first use. It shows the results in the activity's
 * XListView through an AmmeterTimingAdapter. Both requests send an op name, the emCode from the
 * activity's intent, and the stored userId and token. Both expect JSON with a status field, where
 * 200 means success and 410 clears the token and opens the login screen. The task list is shared
 * between the adapter and the paging logic, and a successful cancel reloads it from the first
 * page.
 */
package com.jalsavel.business.ammeter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.CheckBox;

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
import com.jalsavel.business.dialog.LoadingDialog;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmmeterTimingHelper {
	private String TAG = "AmmeterTimingHelper";
	XListView timingListView;
	private Context context;
	private Activity activity;
	RequestQueue mQueue;
	AmmeterTimingAdapter ammeterTimingAdapter;
	String jalsavelUrl;
	private SharedPreferences spUser;
	CheckBox checkbox;
	/**
	 * 任务列表
	 */
	List<Map<String, String>> ameterTaskList;
	
	/**
	 * Needs an Activity whose layout is already set, since it casts the context and finds the list
	 * view and check box by id; without a stored hadLogin flag it finishes the activity and opens
	 * login, but construction still completes.
	 */
	public AmmeterTimingHelper(Context context){
		this.spUser = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
		this.context=context;
		activity = (Activity)context;
		timingListView = (XListView)activity.findViewById(R.id.timingListView);
		// A server address saved in preferences is used in place of the built-in default.
		jalsavelUrl = spUser.getString("jalsavelUrl", MyEntity.jalsavelUrl);
		checkbox = (CheckBox)activity.findViewById(R.id.checkbox);
		if(!spUser.contains("hadLogin")){
			Log.d("判断hadLogin", "没有");
			activity.finish();
			context.startActivity(new Intent(context, LoginActivity.class));
		}
		ameterTaskList = new ArrayList<Map<String, String>>();
	}
	
	/**
	 * 获取取消任务参数
	 */
	public Map<String, String> getCancelParam(String taskId) {
		// A missing userId or token is sent as an empty string, and the emCode extra is read from
		// the hosting activity's intent on each call.
		Map<String, String> params = new HashMap<String, String>();
		params.put("op", "YEmeOutageTaskCancel");
		params.put("emCode", activity.getIntent().getStringExtra("emCode"));
		params.put("userId", spUser.getString("userId", ""));
		params.put("token", spUser.getString("token", ""));
		params.put("taskId", taskId); //任务ID
		return params;
	}
	
	/**
	* 取消断电任务
	*/
	public void cancelOutageTask(final String taskId){
		try {
			// With no network the request is never sent; the toast and the reset of the refresh
			// indicator are posted to the UI thread.
			if (!MyUtil.isNetworkAvailable(context)) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CustomToast.showToast(activity, "网络异常，请确保网络通畅");
						timingListView.onRefreshComplete();
					}
				});
				return;
			}
			final LoadingDialog loadingDialog = new LoadingDialog(activity,
					"操作中");
			loadingDialog.show();
			// The queue is created on the first request and then reused by later requests from
			// this helper.
			if (mQueue == null) {
				mQueue = Volley.newRequestQueue(context);
			}
			Response.Listener<String> stringListener = new Response.Listener<String>() {
				@Override
				public void onResponse(String s) {
					try {
						Log.d(TAG, s);
						timingListView.onRefreshComplete();
						JSONObject resJsonObject = new JSONObject(s);
						int status = resJsonObject.getInt("status");
						switch (status) {
						case 200:
							// After a successful cancel the list is reloaded from offset 0, so the
							// row shows its new status and loses its active buttons.
							loadingDialog.dimissSuc("操作成功");
							getAmmeterTimingList(true);
							break;
						// A 410 clears the token and opens login, then runs on into the default
						// case, so the dialog also closes as a failure with the server's message.
						case 410:
							tokenOverduWork();
						default:
							loadingDialog.dimissFail(resJsonObject.getString("message"));
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						timingListView.onRefreshComplete();
						loadingDialog.dimissFail("解析服务器数据出错");
					}
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					Log.e(TAG, volleyError.getMessage(), volleyError);
					loadingDialog.dimissFail("接口访问出错");
					timingListView.onRefreshComplete();
				}
			};
			// Volley calls getParams when it builds the request body, so the parameters are read
			// when the request is sent.
			StringRequest postRequest = new StringRequest(Request.Method.POST,
					jalsavelUrl, stringListener, errorListener) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					return getCancelParam(taskId);
				}
			};
			// 超时30秒，不重试
			postRequest.setRetryPolicy(new DefaultRetryPolicy(
					30 * 1000, 0, 1.0f));
			// This request has no tag, so a list refresh's cancelAll(this) does not cancel it.
			mQueue.add(postRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 清空token并跳转登录页
	 */
	public void tokenOverduWork(){
		// commit writes synchronously, so the empty token is stored before the login screen
		// starts; this activity is not finished here.
		SharedPreferences.Editor editor = spUser.edit();
		editor.putString("token", "");
		editor.commit();
		Intent intent = new Intent();
		intent.putExtra("isTokenOverdue", true);
		intent.setClass(context, LoginActivity.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.enter,R.anim.exit);
	}
	
	/**
	 * 获取定时断电列表接口参数
	 */
	public Map<String, String> getAmmeterTimingParam(boolean isRefresh) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("op", "YEmeterTaskList");
		params.put("emCode", activity.getIntent().getStringExtra("emCode"));
		params.put("userId", spUser.getString("userId", ""));
		params.put("token", spUser.getString("token", ""));
		// With 20 rows already loaded, a load-more asks for offset 20 and limit 20; a refresh
		// always starts at offset 0.
		if (isRefresh) {
			params.put("offset", "0");
		} else {
			params.put("offset", ameterTaskList.size() + "");
		}
		params.put("limit", "20");
		// 日志中不输出token
		Map<String, String> logParams = new HashMap<String, String>(params);
		logParams.remove("token");
		Log.d(TAG, "AmmeterTimingParam:" + logParams.toString());
		return params;
	}
	
	/**
	 * 请求定时断电列表
	 */
	public void getAmmeterTimingList(final boolean isRefresh){
		try {
			if (!MyUtil.isNetworkAvailable(context)) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CustomToast.showToast(context, "网络异常，请确保网络通畅");
						timingListView.onRefreshComplete();
					}
				});
				return;
			}
			// A refresh empties the shared list and binds a new adapter, so the append below
			// starts from an empty page; a list request still pending is cancelled, so its late
			// reply cannot append to the emptied list.
			if (isRefresh) {
				if (mQueue != null) {
					mQueue.cancelAll(this);
				}
				ameterTaskList.clear();
				ammeterTimingAdapter = new AmmeterTimingAdapter(context,ameterTaskList);
	            timingListView.setAdapter(ammeterTimingAdapter);
			}
			if (mQueue == null) { 
				mQueue = Volley.newRequestQueue(context);
			}
			Response.Listener<String> stringListener = new Response.Listener<String>() {
				@Override
				public void onResponse(String s) {
					try {
						Log.d(TAG, s);
						// The pull or load indicator is stopped before parsing, so it stops for
						// every reply that arrives, valid or not.
						timingListView.onRefreshComplete();
						JSONObject resJsonObject = new JSONObject(s);
						int status = resJsonObject.getInt("status");
						switch (status) {
						case 200:
							// A reply missing data, list or total throws JSONException, which the
							// catch below turns into a parse-error toast.
							JSONArray jsonArray = resJsonObject.getJSONObject("data").getJSONArray("list");
							int total = resJsonObject.getJSONObject("data").getInt("total");
							// Shows "all loaded" when the page is empty or completes the total,
							// e.g. total 25, 20 rows loaded and 5 returned.
							if (ameterTaskList.size() + jsonArray.length() == total || jsonArray.length() == 0) {
								CustomToast.showToast(context, "已全部加载");
							}
							// Each server row becomes a map with the keys the adapter reads: id as
							// taskNum, a fixed type text, taskstime, and the status code turned
							// into display text.
							for(int i = 0;i < jsonArray.length();i++){
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("taskNum", jsonObject.getString("id"));
								map.put("taskType", "定时断电");
								map.put("taskTime", jsonObject.getString("taskstime"));
								map.put("taskStatus", TaskStatusEnums.getStatus(jsonObject.getString("status")));
								ameterTaskList.add(map);
							}
							Log.d(TAG, ameterTaskList.size()+"------");
							// The adapter bound at the last refresh holds this same list object,
							// so notifying it is enough to show the appended rows.
							ammeterTimingAdapter.notifyDataSetChanged();
							break;
						// On 410 the server's message is shown first, then the token is cleared
						// and login opens.
						case 410:
							CustomToast.showToast(context, resJsonObject.getString("message"));
							tokenOverduWork();
							return;
						default:
							CustomToast.showToast(context, resJsonObject.getString("message"));
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						timingListView.onRefreshComplete();
						CustomToast.showToast(context, "解析服务器数据出错");
					}
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					Log.e("AmmeterOperate", volleyError.getMessage(), volleyError);
					timingListView.onRefreshComplete();
					CustomToast.showToast(context, "接口访问出错");
				}
			};
			StringRequest postRequest = new StringRequest(Request.Method.POST,
					jalsavelUrl, stringListener, errorListener) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					return getAmmeterTimingParam(isRefresh);
				}
			};
			// 超时30秒，不重试
			postRequest.setRetryPolicy(new DefaultRetryPolicy(
					30 * 1000, 0, 1.0f));
			// The tag lets cancelAll(this) in a later refresh drop this list request while it is
			// still pending.
			postRequest.setTag(this);
			mQueue.add(postRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each constant pairs the text shown in rows (name) with the status code the server sends
	 * (value); the INIT text is what the adapter compares against to enable modify and cancel.
	 */
	public enum TaskStatusEnums{
		INIT("待执行","init"), SUCCESS("执行成功","success"), FAIL("执行失败","fail"), CANCEL("取消","cancel");
		private String name;
		private String value;
		TaskStatusEnums(String name, String value) {
			this.name = name;
			this.value = value;
		}
		public String getName() {
			return name;
		}
		public String getValue() {
			return value;
		}
		/**
		 * Searches the four constants in order; a code that is unmatched or null yields 未知状态, and
		 * the code "cancel", for example, yields 取消.
		 */
		private static String getStatus(String value){
			String name = "未知状态";
			for(TaskStatusEnums taskStatusEnums: TaskStatusEnums.values()){
				if(taskStatusEnums.getValue().equals(value)){
					name = taskStatusEnums.getName();
					break;
				}
			}
			return name;
		}
	}
}
