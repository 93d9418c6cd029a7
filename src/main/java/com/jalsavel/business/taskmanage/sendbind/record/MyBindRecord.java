/*
 * Loads the bind-task send records for the number in the hosting Activity's intent and shows them
 * in a pull-to-refresh list. queryBindRecord checks the network and POSTs the fields from
 * getRecordParam. On success it turns data.taskList into maps with getRecordList and installs a
 * fresh BindRecordAdapter. Each outcome handled here calls onRefreshComplete, so the refresh
 * indicator is dismissed. Refreshes call queryBindRecord from an AsyncTask background thread,
 * while the first load runs on the main thread.
 */
package com.jalsavel.business.taskmanage.sendbind.record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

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
import com.jalsavel.business.view.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBindRecord {

	Context context;
	RequestQueue mQueue;
	SharedPreferences spUser;
	String jalsavelUrl;

	MyListView recordListView;
	
	public MyBindRecord(Context context) {
		super();
		this.context = context;
		spUser = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
		recordListView = (MyListView)((Activity)context).findViewById(R.id.recordListView);
		// Unlike MyBindSend, the server address here comes from MyUtil.getJalsavelUrl.
		jalsavelUrl = MyUtil.getJalsavelUrl(context);
	}

	public void setLVListener() {
		recordListView.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {

				// 开启一个线程
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						try {
							queryBindRecord();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}

				}.execute();

			}
		});
	}

	/**
	 * 查询发放记录
	 */
	public void queryBindRecord() {

		// This can run on the AsyncTask thread, so the toast and onRefreshComplete are posted with
		// runOnUiThread.
		if (!MyUtil.isNetworkAvailable(context)) {
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CustomToast.showToast(context, "不能访问网络了，请确保网络通畅");
					recordListView.onRefreshComplete();
				}
			});
			return;
		}

		// The queue is created on the first query and reused by later refreshes.
		if(mQueue==null){
			mQueue = Volley.newRequestQueue(context);
		}
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					Log.d("记录",response);
					JSONObject jsonObject = new JSONObject(response);
					int status = jsonObject.getInt("status");

					// Error responses, including 410, also end the refresh.
					if(status!=200){
						recordListView.onRefreshComplete();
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
						
						// The records are expected at data.taskList; a missing key throws
						// JSONException, which the catch below turns into a completed refresh with
						// the old list kept.
						JSONObject dataObject = jsonObject.getJSONObject("data");
						JSONArray recordArray = dataObject.getJSONArray("taskList");
						List<Map<String, String>> list = getRecordList(recordArray);
						
						// Each successful load replaces the adapter, because BindRecordAdapter
						// keeps the list it was built with.
						BindRecordAdapter bindRecordAdapter = new BindRecordAdapter(context, list);
						recordListView.setAdapter(bindRecordAdapter);
						bindRecordAdapter.notifyDataSetChanged();
						// 刷新完成
						recordListView.onRefreshComplete();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// 刷新完成
					recordListView.onRefreshComplete();
				}
			}



		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// 刷新完成
				recordListView.onRefreshComplete();
			}
		};

		StringRequest stringRequest = new StringRequest(Request.Method.POST, jalsavelUrl, listener, errorListener){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return getRecordParam();
			}

		};

		//设置超時時間
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// With 0 retries, a timed-out query goes straight to the error listener, which only ends
		// the refresh.
		mQueue.add(stringRequest);
	}

	/**
	 * 生成发送记录参数
	 * @return
	 */
	private Map<String, String> getRecordParam() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "YGetSendRecord");
		map.put("userId", spUser.getString("userId", ""));
		map.put("token", spUser.getString("token", ""));
		map.put("opType", "BIND");
		//箱码或简约SN码
		map.put("number", ((Activity)context).getIntent().getStringExtra("number"));
		// 日志中不输出token
		Map<String, String> logMap = new HashMap<String, String>(map);
		// A copy is logged so the token is kept out of the log while still being sent.
		logMap.remove("token");
		Log.d("fafangMap", logMap.toString());

		return map;
	}

	/**
	 * 把json数组中的记录转换成List
	 * @param recordArray json数组
	 * @return
	 */
	private List<Map<String, String>> getRecordList(JSONArray recordArray) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			// The loop walks backwards, so the list is in reverse server order: records at indexes
			// 0, 1 and 2 become [2, 1, 0].
			for (int i = recordArray.length()-1; i >= 0; i--) {
				Map<String, String> map = new HashMap<String, String>();
				JSONObject object = recordArray.getJSONObject(i);
				// A missing key throws, and the catch outside the loop keeps only the records
				// already converted. If index 1 of 3 lacks "usenum", the list holds just record 2.
				// A JSON null becomes the string "null".
				map.put("taskId", object.get("taskId").toString());
				map.put("userId", object.get("userId").toString());
				map.put("userName", object.get("userName").toString());
				map.put("opType", object.get("opType").toString());
				map.put("sheetId", object.get("sheetId").toString());
				map.put("gainCode", object.get("gainCode").toString());
				map.put("createName", object.get("createName").toString());
				map.put("isRead", object.get("isRead").toString());
				map.put("status", object.get("status").toString());
				map.put("usedman", object.get("usedman").toString());
				map.put("usenum", object.get("usenum").toString());
				map.put("createTime", object.get("createTime").toString());
				map.put("taskStartTime", object.get("taskStartTime").toString());
				map.put("taskEndTime", object.get("taskEndTime").toString());
				list.add(map);
				Log.d("vvvvv", map.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
