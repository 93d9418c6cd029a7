/*
 * Lists the password tasks on one lock that can still be voided, and voids a chosen one. The
 * constructor needs an Activity context; it finds zuofeiList and hooks a pull-to-refresh listener
 * that runs queryPwdRecord in a background task. That method posts YGetSendRecord for SPWD and
 * ACTC tasks. getRecordList then drops expired, voided, failed-add and already-ended records, and
 * the rest are bound to a ZuofeimimaAdapter. delPwdTask posts YDelPwdTask for one task and, on
 * success, reloads the list through queryPwdRecord. Both requests share one lazily created Volley
 * queue, and a 410 status from either clears the stored token and opens the login screen.
 */
package com.jalsavel.business.taskmanage.pwdmanage.zuofeimima;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import cn.jalsavel.lockprotocol.BriefDate;

import com.android.volley.AuthFailureError;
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
import com.jalsavel.business.taskmanage.pwdmanage.fasongjilu.MyPwdRecord;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.MyListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPwdZuofei {
	
	/**********作废密码相关字段 **************/
	Context context;
	SharedPreferences spUser;         // 用户信息（用户名，密码，token）	
	String jalsavelUrl;                // 服务端URL
	RequestQueue mQueue;              // volley的执行队列
	MyListView zuofeiListView;        // 作废页的列表
	
	private final int ZUOFEI_SUCC=0;
	private final int ZUOFEI_FAIL=1;
	
	public MyPwdZuofei(Context context) {
		super();
		this.context = context;
		
		spUser = context.getSharedPreferences(MyEntity.UserFile,
				Context.MODE_PRIVATE);
		
		// The cast requires an Activity context whose layout contains zuofeiList; a missing view
		// makes setLVListener fail.
		zuofeiListView = (MyListView) ((Activity) context).findViewById(R.id.zuofeiList);
		
		jalsavelUrl=MyUtil.getJalsavelUrl(context);

		setLVListener();
	}

	/**
	 * 设置下拉/上拉监听
	 */
	private void setLVListener() {

		zuofeiListView.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new AsyncTask<Void, Void, Void>() {					
					@Override
					protected Void doInBackground(Void... params) {
						try {
							// This only queues the request; Volley delivers its listeners on the
							// main thread.
							queryPwdRecord();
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
	 * 查询密码任务
	 */
	public void queryPwdRecord() {
		// Shared with delPwdTask, so whichever of the two runs first creates the queue.
		if (mQueue == null) {
			mQueue = Volley.newRequestQueue(context);
		}
		Response.Listener<String> success = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					Log.d("作废记录", "length: " + response.length()); // the records carry passwords
					JSONObject job = new JSONObject(response);
					int status = job.getInt("status");
					// Here each branch ends the refresh itself: this error branch, the success
					// branch after binding, and the parse-failure catch.
					if (status!=200) {
						zuofeiListView.onRefreshComplete();
						CustomToast.showToast(context, job.getString("message"));
						
						// token过期
						if(status==410){
							SharedPreferences.Editor editor = spUser.edit();
							editor.putString("token", "");
							editor.commit();
							
							// startActivity LoginActivity
							Intent intent = new Intent();
							intent.putExtra("isTokenOverdue", true);
							intent.setClass(context, LoginActivity.class);
							context.startActivity(intent);
							
							((Activity) context).overridePendingTransition(
									R.anim.enter, R.anim.exit);
						}
						

					} else {// 请求发送成功
						JSONArray taskList = job.getJSONObject("data").getJSONArray(
								"taskList");
						List<Map<String, String>> data = getRecordList(taskList);
						ZuofeimimaAdapter fsAdapter = new ZuofeimimaAdapter(
								context, data);
						zuofeiListView.setAdapter(fsAdapter);
						fsAdapter.notifyDataSetChanged();
						// Ended after the new adapter is set, so the spinner stops once the
						// filtered list is on screen.
						zuofeiListView.onRefreshComplete();
					}
				} catch (JSONException e) {
					// A malformed reply only stops the refresh; no message is shown.
					zuofeiListView.onRefreshComplete();
					e.printStackTrace();
				}
			}
		};
		
		Response.ErrorListener failure=new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {	
				// Any network error, whether a timeout or not, shows the same failure message.
				zuofeiListView.onRefreshComplete();
				CustomToast.showToast(context, "记录获取失败");				
			}
		};
		
		StringRequest stringRequest=new StringRequest(Request.Method.POST,
				jalsavelUrl, success, failure){

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return getRecordParam();
			}		
		};
		// No retry policy is set, so Volley's default timeout and retry count apply.
		mQueue.add(stringRequest);
	}
	
	// 查询发送记录参数
	private Map<String, String> getRecordParam() {
		String userId = spUser.getString("userId", "");
		String token = spUser.getString("token", "");
		Map<String, String> p=new HashMap<>();
		p.put("op", "YGetSendRecord"); // 操作类型 YGetSendRecord
		p.put("userId", userId); // 操作员ID
		p.put("token", token); // TOKEN
		// Only SPWD and ACTC tasks are requested, so other task types never reach this list.
		p.put("opType", "SPWD,ACTC"); // 任务类型
		
		String number = ((Activity) context).getIntent().getStringExtra(
				"number");
		p.put("number", number); // 门锁号		
		// 日志中不输出token
		Map<String, String> logMap = new HashMap<>(p);
		logMap.remove("token");
		Log.d("fafangMap", logMap.toString());
		return p;
	}
	
	// 解析获得的历史记录JSON
	private List<Map<String, String>> getRecordList(JSONArray json) {
		List<Map<String, String>> data = new ArrayList<>();
		try {
			// Taken once per parse, so every record is compared against the same instant.
			String currentTime=BriefDate.fromNature(Calendar.getInstance().getTime()).toString();
			// Reverse walk: the server's last record is listed first.
			for (int i = json.length() - 1; i >= 0; i--) {
				JSONObject obj = json.getJSONObject(i); // 获得一条记录
				// Skips records whose status is past or invalid, which StatusEnums names 已过期 and
				// 作废.
				if (obj.get("status").toString().equals("past")
						|| obj.get("status").toString().equals("invalid")) {
					continue;
				}
				if (obj.get("gwState").toString().equals("success")) {
					obj.get("opType").equals("DPWD");
				}
				//执行失败的添加密码不加入列表
				if (obj.get("gwState").toString().equals("exception")&&obj.get("opType").equals("SPWD")) {
					continue;
				}			
				// endTime and currentTime are compared as strings, so this follows time order only
				// when both use the same fixed-width layout. A record whose endTime equals
				// currentTime (compareTo returns 0) is also dropped.
				if(obj.get("endTime").toString().compareTo(currentTime)<=0){
					continue;
				}
				Map<String, String> itemMap = new HashMap<>();				
				// A missing key makes get throw. The catch wraps the whole loop, so parsing stops
				// and the records kept so far are returned.
				itemMap.put("taskId", obj.get("taskId").toString());
				itemMap.put("userId", obj.get("userId").toString());
				itemMap.put("createName", obj.get("createName").toString());
				itemMap.put("userName", obj.get("userName").toString());
				itemMap.put("opType", obj.get("opType").toString());
				itemMap.put("sheetId", obj.get("sheetId").toString());
				itemMap.put("gainCode", obj.get("gainCode").toString());
				itemMap.put("isRead",
						ReadEnums.getStatus(obj.optInt("isRead", -1)));
				itemMap.put("status", obj.get("status").toString());
				itemMap.put("usedman", obj.get("usedman").toString());
				itemMap.put("usenum", obj.get("usenum").toString());
				itemMap.put("createTime", obj.get("createTime").toString());
				itemMap.put("taskStartTime", obj.get("taskStartTime").toString());
				itemMap.put("taskEndTime", obj.get("taskEndTime").toString());
				itemMap.put("startTime", obj.get("startTime").toString());
				itemMap.put("endTime", obj.get("endTime").toString());
				itemMap.put("phone", obj.get("phone").toString());
				itemMap.put("password", obj.get("password").toString());
				itemMap.put("activateCode", obj.get("activateCode").toString());
				itemMap.put("gwState", obj.get("gwState").toString());
				itemMap.put("errCode", obj.get("errCode").toString());
				itemMap.put("errMsg", obj.get("errMsg").toString());
				//显示状态转换为中文名称
				itemMap.put("displayStatus", StatusEnums.getStatus(obj.get("displayStatus")
						.toString()));
				data.add(itemMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * 作废密码
	 */
	public void delPwdTask(final String assignUserId,final String taskIdSel) {
		if(mQueue==null){
			mQueue=Volley.newRequestQueue(context);
		}
		Response.Listener<String> success = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject job = new JSONObject(response);
					Log.d("response", job.toString());
					int status = job.getInt("status");
					if (status!=200) {
						CustomToast.showToast(context, job.getString("message"));
						if(status==410){
							// token过期，清空token
							SharedPreferences.Editor editor=spUser.edit();
							editor.putString("token", "");
							editor.commit();
							Intent intent=new Intent();
							intent.putExtra("isTokenOverdue", true);
							intent.setClass(context, LoginActivity.class);
							context.startActivity(intent);
							
							((Activity) context).overridePendingTransition(
									R.anim.enter, R.anim.exit);
						}
					}else{
						// On success a fresh query is queued on the same queue, so the list is
						// rebuilt from the server's state after the void.
						CustomToast.showToast(context, "作废成功");
						//重新加载作废列表
						queryPwdRecord();
					}					
				} catch (JSONException e) {
					// A malformed reply is only logged; the user sees no message.
					e.printStackTrace();
				}
			}
		};
		
		Response.ErrorListener failure=new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {					
				// Shown for any network error; the list is not reloaded.
				CustomToast.showToast(context, "作废失败");				
			}
		};			
		
		StringRequest stringRequest=new StringRequest(Request.Method.POST,
				jalsavelUrl, success, failure){

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley calls getParams when it writes the POST body, so the user id and token
				// are read from preferences at send time, not when delPwdTask is called.
				return getZuofeiParam(assignUserId,taskIdSel);
			}		
		};
		mQueue.add(stringRequest);
	}
	
	/**
	 * 作废密码参数
	 */
	private Map<String, String> getZuofeiParam(String assignUserId,String taskId) {
		Map<String, String> p = new HashMap<>();
		String userId = spUser.getString("userId", "");
		String token = spUser.getString("token", "");

		p.put("op", "YDelPwdTask");// 操作类型 YDelPwdTask
		p.put("userId", userId); // 操作员ID	
		p.put("token", token); // TOKEN
		p.put("taskId", taskId); // 任务ID
		p.put("isNowOpen", "0");
		// When null, the server receives no assignUserId field at all.
		if (assignUserId != null) {
			p.put("assignUserId", assignUserId);
		}
		// 日志中不输出token
		Map<String, String> logMap = new HashMap<>(p);
		logMap.remove("token");
		Log.d("delPwdTask", logMap.toString());
		return p;
	}
	
	/**
	 * 提取状态枚举类型
	 */
	public enum ReadEnums {
		NOTREAD("未提取", 0), HASREAD("已提取", 1);
		private String name;

		private int index;

		private ReadEnums(String name, int index) {
			this.name = name;
			this.index = index;
		}

		public String getName() {
			return name;
		}

		public int getIndex() {
			return index;
		}

		private static String getStatus(int i) {
			for (ReadEnums c : ReadEnums.values()) {
				if (c.getIndex() == i) {
					return c.getName();
				}
			}
			return "未知状态";
		}

	}
	
	/**
	 * 状态枚举类型
	 */
	public enum StatusEnums {
		GW_NEW("新建", "new"),

		GW_DOING("进行中", "doing"),

		GW_SUCCESS("成功执行", "success"),

		GW_EXCEPTION("执行失败", "exception"),

		GW_CANCEL("已取消", "cancel"),

		INIT("新建", "init"),

		/**
		 * 有效
		 */
		EFFECT("完成", "effect"),
		/**
		 * 作废中
		 */
		CANCELING("作废中", "canceling"),

		/**
		 * 作废
		 */
		INVALID("作废", "invalid"),

		PAST("已过期", "past"),

		DELETE("删除", "delete");

		private String name;

		private String type;

		private StatusEnums(String name, String type) {
			this.name = name;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		private static String getStatus(String type) {
			// Scans MyPwdRecord.StatusEnums rather than this enum. Both declare the same
			// type-to-name pairs, so the result matches: "effect" yields 完成 and an unknown code
			// yields 未知状态.
			for (MyPwdRecord.StatusEnums c : MyPwdRecord.StatusEnums.values()) {
				if (c.getType().equals(type)) {
					return c.getName();
				}
			}
			return "未知状态";
		}
	}
	
	
}
