/*
 * Runs the direct password-voiding flow for one task. A button tap posts a YDelPwdTask request.
 * The lock command in the reply is sent to a Bluetooth lock from a worker thread, and a zero
 * result from the lock is reported back with a YTaskSuc request. Worker threads and Volley
 * callbacks only set fields and post result codes to MyHandler. MyHandler either shows a failure
 * state and re-enables the button after three seconds, or starts reading lock logs and closes the
 * activity.
 */
package com.jalsavel.business.taskmanage.pwdmanage.zuofeimima.zhijiezuofei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jalsavel.lockprotocol.BitConverter;
import cn.jalsavel.lockprotocol.BleLockConnector;
import cn.jalsavel.lockprotocol.BriefDate;
import cn.jalsavel.lockprotocol.LockCommSyncPwd;
import cn.jalsavel.lockprotocol.LockCommSyncPwdResponse;
import cn.jalsavel.lockprotocol.LockException;
import cn.jalsavel.lockprotocol.LockTimeoutException;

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
import com.jalsavel.business.logs.ZkLogGet;
import com.jalsavel.business.toast.CustomToast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes an Activity as its Context and casts it to Activity for the intent extras and views, so it
 * can only be built from an Activity.
 */
public class MyZhijieZuofei implements View.OnClickListener {
	Context context;
	SharedPreferences spUser;
	String taskId;
	ImageView zuofeiAnima;
	ImageButton btnZhijieZuofei;
	TextView zuofeiTv;
	BleLockConnector lockConnector;
	RequestQueue mQueue;
	String macAddress; // 蓝牙锁的mac地址
	/**
	 * Log index from the logidx extra, parsed as a long after success and passed to ZkLogGet as
	 * the point to read lock logs from.
	 */
	String logIdxServer;
	// 用于记录执行结果
	private final int SET_FAIL = 1;
	private final int SET_SUCC = 0;
	/**
	 * SHUJUHUICHUAN moves the report-back request from the lock worker thread onto the handler's
	 * thread.
	 */
	private final int SHUJUHUICHUAN = 2;
	MyHandler myHandler; // 处理执行结果
	/**
	 * Each failing path writes this just before sending SET_FAIL, and the handler shows it as a
	 * toast.
	 */
	String errMsg = "";
	/**
	 * The data object of the YDelPwdTask reply: delPwdCmd feeds the lock, and taskId, number,
	 * sheetId and opType feed the report-back.
	 */
	JSONObject dataHuiChuan;
	String jalsavelUrl;
	ZkLogGet zkLogGet;
	String execLockCmdRet; // 执行锁上指令的返回值(回传时用)

	public MyZhijieZuofei(Context context) {
		this.context = context;
		spUser = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
		jalsavelUrl = spUser.getString("jalsavelUrl", MyEntity.jalsavelUrl);
		taskId = ((Activity) context).getIntent().getStringExtra("taskId");
		zuofeiAnima = (ImageView) ((Activity) context).findViewById(R.id.zuofeiAnima);

		btnZhijieZuofei = (ImageButton) ((Activity) context).findViewById(R.id.btnZuofei);
		zuofeiTv = (TextView) ((Activity) context).findViewById(R.id.zuofeiTv);
		btnZhijieZuofei.setOnClickListener(this);
		macAddress = ((Activity) context).getIntent().getStringExtra("mac");

		logIdxServer = ((Activity) context).getIntent().getStringExtra("logidx");
		zkLogGet = new ZkLogGet(macAddress, context, null);
		// Built here, on the thread running the Activity's onCreate, so its messages are handled
		// on that thread's Looper and may update the views.
		myHandler = new MyHandler();
	}

	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SET_FAIL:
				MyUtil.stopAnima(zuofeiAnima);
				CustomToast.showToast(context, errMsg);
				
				btnZhijieZuofei.setBackgroundResource(R.drawable.btn_zuofeimimashibai);
				zuofeiTv.setText("作废失败");
				zuofeiTv.setTextColor(context.getResources().getColor(R.color.failtv));
				// The failure look stays for 3000 ms, and only then is the listener re-attached
				// and the button and text reset, so taps are ignored during the pause.
				myHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						btnZhijieZuofei.setOnClickListener(MyZhijieZuofei.this);
						btnZhijieZuofei.setBackgroundResource(R.drawable.zuofeimima_btn_selector);
						zuofeiTv.setText("作废密码");
						zuofeiTv.setTextColor(context.getResources().getColor(R.color.nortv));
					}
				}, 3000);
				break;
			case SET_SUCC:
				CustomToast.showToast(context, "作废成功");
				btnZhijieZuofei.setOnClickListener(MyZhijieZuofei.this);
				btnZhijieZuofei.setBackgroundResource(R.drawable.btn_zuofeimimachenggong);
				zuofeiTv.setText("作废成功");
				zuofeiTv.setTextColor(context.getResources().getColor(R.color.succtv));
				MyUtil.stopAnima(zuofeiAnima);
				// Log reading runs on its own single-thread executor, so the activity can finish
				// without waiting for it.
				Executors.newSingleThreadExecutor().execute(new Runnable() {
					public void run() {
						long logIdxServ=Long.parseLong(logIdxServer);
						// 获取锁上日志
						zkLogGet.getLockLogs(logIdxServ, null);
					}
				});
				((Activity) context).setResult(111);
				((Activity) context).finish();
				break;
			case SHUJUHUICHUAN:
				huichuanSyncPwd();
				break;
			default:
				break;
			}
		}
	}

	// 创建删除密码任务
	public void delPwdTask() {
		if (MyUtil.isNetworkAvailable(context)) {
			if (mQueue == null) {
				mQueue = Volley.newRequestQueue(context);
			}
			// 请求成功的监听器
			Response.Listener<String> listener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						Log.d("response", response);
						JSONObject responseObjs = new JSONObject(response);
						int status = responseObjs.getInt("status");

						// Any status other than 200 stops the animation, shows the server message
						// and re-enables the button at once, without the SET_FAIL styling.
						if (status != 200) {
							MyUtil.stopAnima(zuofeiAnima);
							CustomToast.showToast(context, responseObjs.getString("message"));
							btnZhijieZuofei.setOnClickListener(MyZhijieZuofei.this);

							// Status 410 is handled as an expired token: the saved token is
							// blanked, and the login screen opens with isTokenOverdue set.
							if (status == 410) {
								SharedPreferences.Editor editor = spUser.edit();
								editor.putString("token", "");
								editor.commit();

								Intent intentLogin = new Intent();
								intentLogin.putExtra("isTokenOverdue", true);
								intentLogin.setClass(context, LoginActivity.class);
								context.startActivity(intentLogin);
								((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
							}
						} else { // 请求成功
							dataHuiChuan = responseObjs.getJSONObject("data"); // 回传时所用
							// 若正在读取锁上日志，先停止读取并等待就绪，再执行任务
							Executors.newSingleThreadExecutor().execute(new Runnable() {
								public void run() {
									// Clearing MyEntity.isReading asks the log reader to stop; the
									// loop then checks isReady every 200 ms and sends the lock
									// command only once it is set.
									if (MyEntity.isReading) {
										MyEntity.isReading = false;
										while (!MyEntity.isReady) {
											try {
												Thread.sleep(200);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
										syncPwdToLock();
									} else {
										syncPwdToLock();
									}
								}
							});

						}
					} catch (JSONException e) {
						e.printStackTrace();
						// An unparsable reply or missing status or data field goes through the
						// full SET_FAIL path.
						errMsg = "服务器返回数据格式错误";
						myHandler.sendEmptyMessage(SET_FAIL);
					}
				}
			};
			// 请求失败的监听器
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					errMsg = "创建作废任务失败";
					myHandler.sendEmptyMessage(SET_FAIL);
				}
			};
			// 创建一个请求
			StringRequest mStringRequest = new StringRequest(Request.Method.POST, jalsavelUrl, listener, errorListener) {
				// 设置表单提交时的内容
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					return getZuofeiParam();
				}
			};
			// 10 s timeout, zero retries and backoff multiplier 1.0, so a slow server gives one
			// failure instead of the POST being sent again.
			mStringRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));

			mQueue.add(mStringRequest);
		} else {
			// With no network, the animation stops and the button is attached again, so the user
			// can retry.
			CustomToast.showToast(context, "不能访问网络了，请确保网络通畅");
			MyUtil.stopAnima(zuofeiAnima);
			btnZhijieZuofei.setOnClickListener(this);
		}
	}

	// 删除密码任务的参数
	private Map<String, String> getZuofeiParam() {
		// Missing preferences become empty strings; isNowOpen is fixed at 1, and assignUserId
		// repeats userId.
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "YDelPwdTask");
		map.put("userId", spUser.getString("userId", ""));
		map.put("token", spUser.getString("token", ""));
		map.put("isNowOpen", "1");
		map.put("taskId", ((Activity) context).getIntent().getStringExtra("taskId"));
		map.put("assignUserId", spUser.getString("userId", ""));

		// 日志中不输出token
		Map<String, String> logMap = new HashMap<String, String>(map);
		logMap.remove("token");
		Log.d("直接作废", logMap.toString());
		return map;
	}

	// 发送作废指令到锁上
	private void syncPwdToLock() {
		byte[] cmd;
		LockCommSyncPwdResponse syncPwdRet;
		try {
			// The first 48 characters of delPwdCmd are dropped, and only the rest is
			// Base64-decoded into the command bytes.
			cmd = MyUtil.decodeBase64(dataHuiChuan.getString("delPwdCmd").substring(48));
			LockCommSyncPwd lockCommSyncPwd = new LockCommSyncPwd(cmd);
			// lockConnector is created in onClick before the server request, and send returns the
			// lock's reply here on the worker thread.
			syncPwdRet = (LockCommSyncPwdResponse) lockConnector.send(lockCommSyncPwd);
			byte code = syncPwdRet.getResultCode();
			// The reply's cipher bytes are kept as a hex string with no separator, for the
			// execLockCmdRet field of opInfo.
			execLockCmdRet = BitConverter.toHexString(syncPwdRet.getCmdCipher(), "");

			// Result code 0 is success; any other value is turned into a message by
			// MyUtil.getWrongCode.
			if (code == 0) {
				myHandler.sendEmptyMessage(SHUJUHUICHUAN);
			} else {
				// 返回码异常
				errMsg = MyUtil.getWrongCode(code);
				myHandler.sendEmptyMessage(SET_FAIL);
			}
		} catch (JSONException e) {
			// 传回的数据异常
			errMsg = "服务器返回数据异常";
			myHandler.sendEmptyMessage(SET_FAIL);
			e.printStackTrace();
		} catch (LockTimeoutException ex) {
			ex.printStackTrace();
			errMsg = "蓝牙连接超时";
			myHandler.sendEmptyMessage(SET_FAIL);
		} catch (LockException exception) {
			exception.printStackTrace();
			errMsg = "蓝牙通讯超时";
			myHandler.sendEmptyMessage(SET_FAIL);
		} catch (Exception e) {
			// This catch turns any other error, such as a delPwdCmd shorter than 48 characters,
			// into the generic message.
			e.printStackTrace();
			errMsg = "数据异常";
			myHandler.sendEmptyMessage(SET_FAIL);
			e.printStackTrace();
		}
	}

	// 数据回传YTaskSuc
	public void huichuanSyncPwd() {
		if (mQueue == null)
			mQueue = Volley.newRequestQueue(context);
		// 请求成功的监听器
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					Log.d("回传结果", response);
					JSONObject responseObjs = new JSONObject(response);
					int status = responseObjs.getInt("status");

					// Unlike the first request, a non-200 status here goes through SET_FAIL, so
					// the failure styling and 3 s re-enable apply; status 410 also opens the login
					// screen.
					if (status != 200) {
						errMsg = responseObjs.getString("message");
						myHandler.sendEmptyMessage(SET_FAIL);

						if (status == 410) {
							SharedPreferences.Editor editor = spUser.edit();
							editor.putString("token", "");
							editor.commit();

							Intent intentLogin = new Intent();
							intentLogin.putExtra("isTokenOverdue", true);
							intentLogin.setClass(context, LoginActivity.class);
							context.startActivity(intentLogin);
							((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
						}
					} else { // 请求成功
						myHandler.sendEmptyMessage(SET_SUCC);
					}
				} catch (JSONException e) {
					errMsg = "服务器返回数据格式错误";
					myHandler.sendEmptyMessage(SET_FAIL);
					e.printStackTrace();
				}
			}
		};
		// 请求失败的监听器
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				errMsg = "服务器返回数据异常";
				myHandler.sendEmptyMessage(SET_FAIL);
			}
		};
		// 创建一个请求
		StringRequest mStringRequest = new StringRequest(Request.Method.POST, jalsavelUrl, listener, errorListener) {
			// 设置表单提交时的内容
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return getHuiChuanParam();
			}
		};
		mStringRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));

		mQueue.add(mStringRequest);
	}

	// 回传指令的参数
	private Map<String, String> getHuiChuanParam() {
		Map<String, String> map = new HashMap<String, String>();
		try {
			map.put("op", "YTaskSuc");
			map.put("userId", spUser.getString("userId", ""));
			map.put("token", spUser.getString("token", ""));
			map.put("code", spUser.getString("code", ""));
			// get(...).toString() accepts these values whether the server sent them as numbers or
			// as strings.
			map.put("taskId", dataHuiChuan.get("taskId").toString());
			map.put("number", dataHuiChuan.get("number").toString());
			map.put("sheetId", dataHuiChuan.get("sheetId").toString());
			map.put("opType", dataHuiChuan.getString("opType"));
			map.put("opInfo", getOpInfo());

			// 日志中不输出token
			Map<String, String> logMap = new HashMap<String, String>(map);
			logMap.remove("token");
			Log.d("YTaskSuc", logMap.toString());
		} catch (JSONException e) {
			// A missing field stops the map from filling at that point, and the partly filled map
			// is still returned.
			e.printStackTrace();
		}
		return map;
	}

	// 获得回传指令操作过程的信息
	private String getOpInfo() {
		// Builds a one-element JSON array as a string: opTime from BriefDate for the current time,
		// a fixed ret of 200 and message, and the hex lock reply.
		JSONArray resultArray = new JSONArray();
		try {
			BriefDate operateTime = BriefDate.fromNature(Calendar.getInstance().getTime());

			JSONObject infoObjs = new JSONObject();
			infoObjs.put("opTime", operateTime.toString());
			infoObjs.put("ret", "200");
			infoObjs.put("message", "直接作废成功");
			infoObjs.put("execLockCmdRet", execLockCmdRet);

			resultArray.put(infoObjs);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultArray.toString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnZuofei:
			// Each tap creates a new connector for the stored MAC address. The listener is removed
			// so that further taps do nothing until a result path re-attaches it.
			MyUtil.startAnima(zuofeiAnima, context);
			lockConnector = BleLockConnector.create(context, macAddress);
			btnZhijieZuofei.setOnClickListener(null);
			delPwdTask(); // 执行删除密码任务
			break;
		}
	}

}
