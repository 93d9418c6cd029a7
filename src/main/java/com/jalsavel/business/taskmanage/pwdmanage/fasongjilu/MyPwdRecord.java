/*
 * Loads the send records of one lock and shows them in a pull-to-refresh list. The constructor
 * needs an Activity as its context. It reads the user preferences, finds the list view and hooks a
 * refresh listener. Each pull runs queryPwdRecord, which posts a YGetSendRecord request built by
 * getRecordParam to the server URL. getRecordList turns the reply into one string map per record,
 * and these are bound to a new FasongjiluAdapter. A 410 status clears the stored token and opens
 * the login screen, and two enums map read flags and status codes to display names.
 */
package com.jalsavel.business.taskmanage.pwdmanage.fasongjilu;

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
import com.android.volley.TimeoutError;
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

public class MyPwdRecord {
	/************ 发送记录相关字段 **************/
	Context context;
	SharedPreferences spUser; // 用户信息（用户名，密码，token）
	String jalsavelUrl; // 服务端URL
	RequestQueue mQueue; // volley的执行队列
	MyListView recordListView; // 记录页的列表

	public MyPwdRecord(Context context) {
		super();
		this.context = context;

		spUser = context.getSharedPreferences(MyEntity.UserFile,
				Context.MODE_PRIVATE);

		// The cast needs an Activity context. If its layout lacks fasongjiluList, the view is null
		// and setLVListener fails with a NullPointerException.
		recordListView = (MyListView) ((Activity) context)
				.findViewById(R.id.fasongjiluList);

		jalsavelUrl = MyUtil.getJalsavelUrl(context);

		setLVListener();
	}

	/**
	 * 设置下拉/上拉监听
	 */
	private void setLVListener() {

		recordListView.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The query only queues a Volley request, so the background task ends at once.
				// Volley delivers the listeners on the main thread, where they update the list.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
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
		// Created on the first query and reused by every later refresh.
		if (mQueue == null) {
			mQueue = Volley.newRequestQueue(context);
		}
		Response.Listener<String> success = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					Log.d("记录", "length: " + response.length()); // the records carry passwords
					JSONObject job = new JSONObject(response);
					int status = job.getInt("status");
					// Refresh is ended before the status is checked, so both branches stop the
					// spinner. If getInt throws first, the JSONException path ends it instead.
					recordListView.onRefreshComplete();
					if (status != 200) {
						CustomToast.showToast(context,
								job.getString("message"));

						// token过期
						if (status == 410) {
							// Clearing the token means the stale value is not sent again on the
							// next refresh. LoginActivity is opened with isTokenOverdue set.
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
						// A new adapter replaces the old one on every successful refresh, so the
						// list shows only the latest server reply.
						List<Map<String, String>> data = getRecordList(taskList);
						FasongjiluAdapter fsAdapter = new FasongjiluAdapter(
								context, data);
						recordListView.setAdapter(fsAdapter);
						fsAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					recordListView.onRefreshComplete();
					CustomToast.showToast(context, "服务器返回数据格式错误");
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener failure = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				recordListView.onRefreshComplete();
				// Only timeouts get a message; other network errors just stop the refresh.
				if (error instanceof TimeoutError) {
					CustomToast.showToast(context, "请求超时");
				}
			}
		};

		StringRequest stringRequest = new StringRequest(Request.Method.POST, jalsavelUrl,
				success, failure) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return getRecordParam();
			}
		};
		// 15000 ms timeout, 0 retries, backoff multiplier 1: a slow reply fails after a single
		// 15-second attempt instead of being resent.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, 1));
		mQueue.add(stringRequest);
	}

	// 查询发送记录参数
	private Map<String, String> getRecordParam() {
		String userId = spUser.getString("userId", "");
		String token = spUser.getString("token", "");
		Map<String, String> p = new HashMap<>();
		p.put("op", "YGetSendRecord"); // 操作类型 YGetSendRecord
		p.put("userId", userId); // 操作员ID
		p.put("token", token); // TOKEN
		// Asks for all four task types, while the void screen asks only for SPWD,ACTC.
		p.put("opType", "SPWD,ACTC,OPWD,DPWD"); // 任务类型

		// The lock number comes from the Intent that started the host Activity. If that extra is
		// absent, null is put into the map.
		String number = ((Activity) context).getIntent().getStringExtra(
				"number");
		p.put("number", number); // 门锁号
		// 日志中不输出token
		Map<String, String> logMap = new HashMap<>(p);
		logMap.remove("token");
		Log.d("fafangMap", logMap.toString());
		return p;
	}

	// 解析获得的发送记录JSON
	private List<Map<String, String>> getRecordList(JSONArray json) {
		List<Map<String, String>> data = new ArrayList<>();
		try {
			// Walks from last to first, so the server's records [a,b,c] come out as [c,b,a].
			for (int i = json.length() - 1; i >= 0; i--) {
				Map<String, String> itemMap = new HashMap<>();
				JSONObject obj = json.getJSONObject(i); // 获得一条记录
				Log.d("record", obj.optString("taskId")); // its id only: the record carries its password
				// get throws JSONException for a missing key. Because the catch wraps the whole
				// loop, the first incomplete record ends parsing and the records already added are
				// returned.
				itemMap.put("taskId", obj.get("taskId").toString());
				itemMap.put("userId", obj.get("userId").toString());
				itemMap.put("createName", obj.get("createName").toString());
				itemMap.put("userName", obj.get("userName").toString());
				itemMap.put("opType", obj.get("opType").toString());
				itemMap.put("sheetId", obj.get("sheetId").toString());
				itemMap.put("gainCode", obj.get("gainCode").toString());
				// A missing or non-numeric isRead reads as -1, shown as "未知状态".
				itemMap.put(
						"isRead",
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
				// displayStatus is stored as the raw code here, and its readable name is taken
				// from displayStatusName.
				itemMap.put("displayStatus", obj.get("displayStatus")
						.toString());
				itemMap.put("displayStatusName", obj.get("displayStatusName")
						.toString());

				data.add(itemMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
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

		/**
		 * Linear scan over the two constants; any other value, for example 2, falls through to
		 * 未知状态.
		 */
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

		/**
		 * The constant's type is on the left of equals, so a null argument falls through to 未知状态
		 * instead of throwing; for example, "canceling" yields 作废中. MyPwdZuofei reads these values
		 * through its own StatusEnums.getStatus.
		 */
		private static String getStatus(String type) {
			for (StatusEnums c : StatusEnums.values()) {
				if (c.getType().equals(type)) {
					return c.getName();
				}
			}
			return "未知状态";
		}
	}
}
