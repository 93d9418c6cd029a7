/*
 * Sets a password on a Bluetooth lock in three stages that pass data through shared fields and a
 * main-thread Handler. A click checks the phone number and Bluetooth, opens a connector to the
 * lock MAC from the launching Intent, shows a loading dialog and disables the button. setSzmm then
 * asks the server for a sync command. A background thread sends that command to the lock, and on
 * result 0 it posts SHUJUHUICHUAN. That message makes huichuanSyncPwd report success to the
 * server, and a 200 reply there posts SET_SUCC: the password is texted, the button restored and
 * lock logs fetched. Every failure path stores errMsg and posts SET_FAIL, which closes the dialog
 * with that text and re-enables the button.
 */
package com.jalsavel.business.taskmanage.pwdmanage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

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
import com.jalsavel.business.dialog.LoadingDialog;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.logs.ZkLogGet;
import com.jalsavel.business.view.DatePickerView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @describe 设置密码
 */
class MySzmm implements View.OnClickListener{
	Context context;
	SharedPreferences spUser;
	RequestQueue mQueue;
	EditText phoneSzmm;
	EditText userNameSzmm;
	DatePickerView szmmDpv;
	ImageButton btnShezhimima;
	String jalsavelUrl;
	/**
	 * The three codes are message "what" values dispatched by MyHandler.
	 */
	private final int SET_FAIL = 1;
	private final int SET_SUCC = 0;
	private final int SHUJUHUICHUAN = 2;
	
	LoadingDialog loadingDialog;
	String macAddress;
	/**
	 * Replaced on each click in onClick; syncPwdToLock sends through it on the background thread.
	 */
	BleLockConnector lockConnector;
	ZkLogGet zkLogGet;
	String logIdxServer;  //锁端日志值
	/**
	 * The "data" object of the YSyncPwd reply; read later by syncPwdToLock and getHuiChuanParam.
	 */
	JSONObject dataHuiChuan;
	/**
	 * Hex of the lock reply's cipher, filled in by syncPwdToLock and reported in opInfo.
	 */
	String execLockCmdRet;
	String pwd;  //密码
	/**
	 * Written before every SET_FAIL post so the handler can show it; onClick resets it.
	 */
	String errMsg = "";
	
	public MySzmm(Context context) {
		this.context = context;
		
		spUser = context.getSharedPreferences(MyEntity.UserFile, Activity.MODE_PRIVATE);
		jalsavelUrl = spUser.getString("jalsavelUrl", MyEntity.jalsavelUrl);
		
		//控件
		phoneSzmm = (EditText)((Activity)context).findViewById(R.id.phoneSzmm);
		userNameSzmm = (EditText)((Activity)context).findViewById(R.id.userNameSzmm);
		szmmDpv = (DatePickerView)((Activity)context).findViewById(R.id.szmmDpv);
		szmmDpv.showKeyView();
		
		btnShezhimima = (ImageButton)((Activity)context).findViewById(R.id.btnShezhimima);
		btnShezhimima.setOnClickListener(this);
		
		//同步密码到锁
		macAddress = ((Activity)context).getIntent().getStringExtra("mac");
		// Log index from the launching Intent; after success it is parsed as a long to fetch newer
		// lock logs.
		logIdxServer = ((Activity)context).getIntent().getStringExtra("logidx");
		zkLogGet = new ZkLogGet(macAddress, context, null);
		
		// Handler() binds to the Looper of the thread running the constructor, which is where all
		// dialog and view updates below run.
		myHandler = new MyHandler();
	}
	
	/**
	 * @describe 设置日期选择器类型
	 * @param type
	 */
	public void setType(int type){
		szmmDpv.setType(type);
	}
	/**
	 * @describe 设置密码
	 */
	public void setSzmm(){
		if (mQueue==null) {
			mQueue = Volley.newRequestQueue(context);
		}
		
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					Log.d("发放结果", "length: " + response.length()); // the reply carries the password
					JSONObject jsonObject = new JSONObject(response);
					int status = jsonObject.getInt("status");
					if (status==200) {
						
						//同步密码到锁
						dataHuiChuan = jsonObject.getJSONObject("data");

						// The lock exchange runs on its own thread because lockConnector.send
						// waits for the lock's reply.
						Executors.newSingleThreadExecutor().execute(new Runnable() {
							
							@Override
							public void run() {
								// If another lock read is in progress, the shared static flag is
								// cleared and this thread polls every 200 ms until
								// MyEntity.isReady is true before sending.
								if (MyEntity.isReading) {
									MyEntity.isReading = false;
									while(!MyEntity.isReady){
										try {
											Thread.sleep(200);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									syncPwdToLock();
									
								}else {
									syncPwdToLock();
								}
							}
						});
						
					}else {
						// errMsg is set before the post so the handler reads the server message.
						errMsg = jsonObject.getString("message");
						myHandler.sendEmptyMessage(SET_FAIL);
						
						if (status==410) {//token失效，重新登录
							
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
					
				} catch (JSONException e) {
					errMsg = "服务器返回数据异常";
					myHandler.sendEmptyMessage(SET_FAIL);
					e.printStackTrace();
				}
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
				errMsg = "任务生成失败";
				myHandler.sendEmptyMessage(SET_FAIL);
			}

		};
		
		
		StringRequest stringRequest=new StringRequest(Request.Method.POST, jalsavelUrl, listener, errorListener){

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return getSetParam();
			}
		};
		
		// 10-second timeout and no retries, so the sync request is posted once per click.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,0,1.0f));
		mQueue.add(stringRequest);
		
	}
		
	
	private Map<String, String> getSetParam(){
		Map<String, String> map = new HashMap<String,String>();
		
		try {
			map.put("op", "YSyncPwd");
			map.put("number", ((Activity)context).getIntent().getStringExtra("number"));
			map.put("userId", spUser.getString("userId", ""));
			map.put("token", spUser.getString("token", ""));
			Calendar calendar = Calendar.getInstance();
			// The task window runs from now to one minute later, both formatted by MyUtil.getTime.
			map.put("taskStartDate", MyUtil.getTime(calendar.getTime()));
			calendar.add(Calendar.MINUTE, 1);
			map.put("taskEndDate", MyUtil.getTime(calendar.getTime()));
			
			// The password validity itself comes from the picker, separate from the short task
			// window above.
			map.put("startDate", szmmDpv.getStartTime());
			map.put("endDate", szmmDpv.getEndTime());
			// The assignee is the logged-in user.
			map.put("assignUserId", spUser.getString("userId", ""));
			map.put("outerUserName", userNameSzmm.getText().toString().trim());
			map.put("phone", phoneSzmm.getText().toString().trim());
			
			//日志中不记录token
			Map<String, String> logMap = new HashMap<String,String>(map);
			logMap.remove("token");
			Log.d("fafangMap", logMap.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return map;
	}
	
	
	
	/**
	 * @describe 同步密码到锁端
	 */
	private void syncPwdToLock(){
		try {
			
			//--------------------------------(不可忽略)
			String syncPwdCmdStr = dataHuiChuan.getString("syncPwdCmd").substring(48);
			byte[] syncPwdCmdBytes = MyUtil.decodeBase64(syncPwdCmdStr);
			LockCommSyncPwd lockCommSyncPwd = new LockCommSyncPwd(syncPwdCmdBytes);
			LockCommSyncPwdResponse cmdResponse = (LockCommSyncPwdResponse)lockConnector.send(lockCommSyncPwd);
			Log.d("密码同步结果",cmdResponse.getResultCode()+"---");

            byte ret = cmdResponse.getResultCode();
            // The cipher is recorded before the result is checked, so it is available for the
            // success report.
            execLockCmdRet = BitConverter.toHexString(cmdResponse.getCmdCipher(), "");
            if (ret == 0) {	
				myHandler.sendEmptyMessage(SHUJUHUICHUAN);
				pwd = dataHuiChuan.getString("pwd");
				
			} else {
				// A non-zero result code is turned into user text by MyUtil.getWrongCode.
				errMsg = MyUtil.getWrongCode(ret);
				myHandler.sendEmptyMessage(SET_FAIL);
                //--------------------------------------
            }
			
		}catch (JSONException e){
			errMsg ="服务器返回数据异常";
			myHandler.sendEmptyMessage(SET_FAIL);
			e.printStackTrace();
				
		}catch (LockTimeoutException e) {
			// A timeout gets its own message, separate from other lock communication errors.
			e.printStackTrace();
			errMsg = "蓝牙连接超时";
			myHandler.sendEmptyMessage(SET_FAIL);
			
		} catch (LockException e) {
			e.printStackTrace();
			errMsg = "蓝牙通讯异常";
			myHandler.sendEmptyMessage(SET_FAIL);
            return;
		}
	}
	/**
	 * @更新服务器上锁端同步密码成功数据
	 */
	public void huichuanSyncPwd() {
		// Runs from the handler after a successful lock sync; reuses the queue made by setSzmm.
		if (mQueue==null) {
			mQueue = Volley.newRequestQueue(context);
		}
		
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					Log.d("发放结果", response);
					JSONObject jsonObject = new JSONObject(response);
					int status = jsonObject.getInt("status");
					// The only place SET_SUCC is posted, so success needs both the lock result 0
					// and this server 200.
					if (status==200) {
						myHandler.sendEmptyMessage(SET_SUCC);	
					}else {
						errMsg = jsonObject.getString("message");
						myHandler.sendEmptyMessage(SET_FAIL);

						if (status==410) {//token失效，重新登录
							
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
					
				} catch (JSONException e) {
					errMsg = "服务器返回数据异常";
					myHandler.sendEmptyMessage(SET_FAIL);
					e.printStackTrace();
				}
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
				// A network failure on the report is shown with the same text as a malformed
				// reply.
				errMsg = "服务器返回数据异常";
				myHandler.sendEmptyMessage(SET_FAIL);
			}

		};
		
		
		StringRequest stringRequest=new StringRequest(Request.Method.POST, jalsavelUrl, listener, errorListener){

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return getHuiChuanParam();
			}
		};
		
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,0,1.0f));
		mQueue.add(stringRequest);
		
	}
		
	/**
	 * @更新服务器上锁端同步密码成功数据参数
	 */
	private Map<String, String> getHuiChuanParam(){
		// Reports the finished task. taskId, number and sheetId are read with get().toString(), so
		// numeric or string JSON values are both accepted; a missing key stops filling the map,
		// and what was filled is still sent.
		Map<String, String> map = new HashMap<String,String>();
		
		try {
			map.put("op", "YTaskSuc");
			map.put("userId", spUser.getString("userId", ""));
			map.put("token", spUser.getString("token", ""));
			map.put("code", spUser.getString("code", ""));
			map.put("taskId", dataHuiChuan.get("taskId").toString());
			map.put("number", dataHuiChuan.get("number").toString());
			map.put("sheetId", dataHuiChuan.get("sheetId").toString());
			map.put("opType", dataHuiChuan.getString("opType"));
			
			
			// opInfo is a JSON array string with one entry describing this run.
			map.put("opInfo", getOpInfo());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}
	
	private String getOpInfo(){
		JSONArray data = new JSONArray();
		try {
			
			// The operation time is the device clock at report time, rendered by BriefDate.
			BriefDate currentTime = BriefDate.fromNature(Calendar.getInstance().getTime());
			
			JSONObject logData = new JSONObject();
			logData.put("opTime", currentTime.toString());
			logData.put("ret", "200");
			logData.put("message", "密码设置成功");
			logData.put("execLockCmdRet", execLockCmdRet);
			data.put(logData);
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data.toString();
	}
	
	/**
	 * @describe 任务执行结果提示
	 */
	MyHandler myHandler;
	class MyHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages come from the network callbacks and the sync thread; each case runs on the
			// handler's thread.
			switch (msg.what) {
			case SET_SUCC:
				loadingDialog.dimissSuc("设置成功");
				
				// Indices assume "yyyy-MM-dd HH:mm…": 2–4 year, 5–7 month, 8–10 day, 11–16
				// "HH:mm", so the SMS shows the expiry to the minute.
				String time = szmmDpv.getEndTime();
				
				MyUtil.sendSMS(context, 
						"您的密码为"+pwd+"，密码于"+time.substring(2,4)+"年"+time.substring(5,7)+"月"+time.substring(8,10)+"日"+time.substring(11,16)+"失效。", 
						phoneSzmm.getText().toString().trim());
				phoneSzmm.setText("");
				userNameSzmm.setText("");
				
				btnShezhimima.setBackgroundResource(R.drawable.pwd_shezhi_selector);
				btnShezhimima.setOnClickListener(MySzmm.this);
				
				
				// Lock logs are fetched off the handler thread, starting from the index that came
				// from the Intent.
				Executors.newSingleThreadExecutor().execute(new Runnable() {
					
					@Override
					public void run() {
						zkLogGet.getLockLogs(Long.parseLong(logIdxServer),null);
					}
				});
				break;
			case SET_FAIL:
				// The dialog shows whichever errMsg the failing stage stored.
				loadingDialog.dimissFail(errMsg);
				btnShezhimima.setBackgroundResource(R.drawable.pwd_shezhi_selector);
				btnShezhimima.setOnClickListener(MySzmm.this);
				break;
			case SHUJUHUICHUAN:
				// Starts the server report from the handler thread once the lock has accepted the
				// password.
				huichuanSyncPwd();
				break;
			default:
				break;
			}
			
		}
	}


	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.btnShezhimima){
			
			if(!MyUtil.phoneCheck(context, phoneSzmm.getText().toString().trim())) return;
			// Stops here when the check fails, before the connector or dialog is created.
			if(!MyUtil.bleCheck(context)) return;
			
			// Clears any message left from an earlier attempt.
			errMsg = "";
			
			// A fresh connector is created for every attempt, using the MAC address from the
			// launching Intent.
			lockConnector = BleLockConnector.create(context, macAddress);
			
			loadingDialog = new LoadingDialog(context,"正在设置");
			loadingDialog.show();
			
			btnShezhimima.setBackgroundResource(R.drawable.btn_pwd_shezhi_pre);
			// The listener stays detached until SET_SUCC or SET_FAIL re-attaches it, so one
			// attempt runs at a time.
			btnShezhimima.setOnClickListener(null);
			
			setSzmm();
		}
	}
}
