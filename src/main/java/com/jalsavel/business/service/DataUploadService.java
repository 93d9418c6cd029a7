/*
 * Re-sends two local backlogs to the server as Volley POSTs whenever the service is started:
 * stored result records first, then stored log records. Each backlog is read into memory and its
 * preferences file is cleared before any request is queued. After that, the store holds only what
 * the response callbacks put back: an entry is saved again when the server's JSON status is not
 * 200 or the request fails. Both uploads share one lazily created request queue and the server URL
 * read in onStartCommand.
 */
package com.jalsavel.business.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.manager.LoadData;
import com.jalsavel.business.manager.SaveData;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataUploadService extends Service{
	/**
	 * Created on the first upload and then reused by both upload methods for the life of the
	 * service.
	 */
	RequestQueue mQueue;
	List<Map<String, String>> resultDataList;
	/**
	 * Read from the user preferences on each start, falling back to the MyEntity default; every
	 * request in this class posts to it.
	 */
	String jalsavelUrl;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service; returning null means clients cannot bind to it.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences spUser = this.getSharedPreferences(MyEntity.UserFile, MODE_PRIVATE);
		jalsavelUrl = spUser.getString("jalsavelUrl", MyEntity.jalsavelUrl);
		// Results are queued before logs; both calls only enqueue requests, so onStartCommand
		// returns before any response arrives.
		resultHuichuan();
		logsHuiChuan();
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void resultHuichuan(){
		resultDataList = LoadData.loadHuiChuanShuju(this);
		// Clearing first means a record survives only if its callback saves it back; e.g. with
		// three stored records where one reply has status 500, the file ends up holding just that
		// one.
		getSharedPreferences(MyEntity.HuiChuanFile, MODE_PRIVATE).edit().clear().commit(); // 未回传成功的重新保存
		Log.d("resultDataList-result", resultDataList.toString());
		for (int i = 0; i < resultDataList.size(); i++) {
			executeResultHuichuan(resultDataList.get(i)); // 逐条回传结果数据
		}
	}
	
	private void logsHuiChuan(){
		List<Map<String, String>> logsList = LoadData.loadLocalLogs(this);	// 取本地日志
		Log.d("huichuan-logs", logsList.size() + " logs");
		SharedPreferences.Editor edLogData = this.getSharedPreferences(MyEntity.LogFile, MODE_PRIVATE).edit();
		// Emptied before any log request is queued, so afterwards only logs re-saved by the
		// callbacks remain.
		edLogData.clear();
		edLogData.commit();
		
		// Logs the result store, which resultHuichuan cleared just before this.
		Log.d("huichuan-clear", LoadData.loadHuiChuanShuju(this).toString());
		
		for (int i = 0; i < logsList.size(); i++) {
			uploadLocalLog(logsList.get(i));
		}
	}

	/**
	 * Posts one result record with the map itself as the form parameters, so its keys are the
	 * parameter names the server receives; a non-200 status or any Volley error puts the record
	 * back into the result store for the next start.
	 */
	private void executeResultHuichuan(final Map<String, String> map){
		if(mQueue==null){
			mQueue = Volley.newRequestQueue(this); 
		}
		Response.Listener<String> onSuccess = new Response.Listener<String>() {
			public void onResponse(String response) {
				try {
					JSONObject jsonReturn = new JSONObject(response);
					// The re-save happens before message is read, so a reply without a message
					// field still keeps the record even though the JSONException below is thrown.
					if (jsonReturn.getInt("status") != 200) SaveData.saveHuiChuanShuju(map, DataUploadService.this);
					String result = jsonReturn.getString("message");
					Log.d("huichuan-result", "结果回传(" + result + ")" + "--" + map.get("uploadFlag"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener onError = new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				Log.e("huichuan", "连接服务器超时(VolleyError)");
				try {
					// Any network, timeout or HTTP error keeps the record for the next run.
					SaveData.saveHuiChuanShuju(map, DataUploadService.this);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		StringRequest sr = new StringRequest(Request.Method.POST, jalsavelUrl, onSuccess,onError) {
			protected Map<String, String> getParams() throws AuthFailureError {
				return map;
			}
		};
		// One 10-second attempt with zero retries and backoff multiplier 1, so a slow server leads
		// straight to onError and a re-save.
		sr.setRetryPolicy(new DefaultRetryPolicy(10000,0,  1.0f));
		mQueue.add(sr);
	}
	
	// -------------------------------------------日志回传-----------------------------------------------------
	/*
	 * 本地日志回传，失败时重新保存到本地
	 */
	public void uploadLocalLog(final Map<String, String> logData) {
		if (mQueue == null) {
			mQueue = Volley.newRequestQueue(this);
		}
		Response.Listener<String> onSuccess = new Response.Listener<String>() {
			public void onResponse(String response) {
				try {
					JSONObject jsonReturn = new JSONObject(response);
					int status = jsonReturn.getInt("status");
					// A non-200 status re-saves the log; the size logged before and after shows
					// whether the save added an entry.
					if (status != 200) {
						// 保存到本地
						Log.d("huichuan-logs-a", LoadData.loadLocalLogs(DataUploadService.this).size() + " logs");
						SaveData.saveLogsToLocal(logData, DataUploadService.this);
						Log.d("huichuan-logs-b", LoadData.loadLocalLogs(DataUploadService.this).size() + " logs");
					} else {
						Log.d("DataUploadServece", "LocalLog已回传至服务器");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener onError = new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				Log.e("huichuan-logs", "连接服务器超时(VolleyError)");
				try {
					Log.d("huichuan-logs-c", LoadData.loadLocalLogs(DataUploadService.this).size() + " logs");
					// A failed request keeps the log locally so the next start of the service
					// sends it again.
					SaveData.saveLogsToLocal(logData,DataUploadService.this);
					Log.d("huichuan-logs-d", LoadData.loadLocalLogs(DataUploadService.this).size() + " logs");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		StringRequest sr = new StringRequest(Request.Method.POST, jalsavelUrl,onSuccess, onError) {
			protected Map<String, String> getParams() throws AuthFailureError {
				return logData;
			}
		};

		// Same policy as result uploads: one 10-second attempt, no retries.
		sr.setRetryPolicy(new DefaultRetryPolicy(10000,0, 1.0f));
		mQueue.add(sr);
	}

}
