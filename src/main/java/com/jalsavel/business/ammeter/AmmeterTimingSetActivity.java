/*
 * Lets the user pick a future time at which a meter's power is cut, and posts it to the server as
 * a timed outage task. Tapping the time field opens a date picker that allows times from one
 * minute ahead to eight years ahead. Tapping save checks the field and the network, disables the
 * save button, starts a spinner and sends one Volley POST. Status 200 shows success and closes the
 * screen after three seconds. Status 410 clears the stored token and opens login. Any other
 * status, or an error, shows failure and re-enables the button after three seconds.
 */
package com.jalsavel.business.ammeter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.myutil.MyUtil;
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.widget.CustomDatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//定时断电设置
public class AmmeterTimingSetActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Acts as the save button; its click listener is removed while a request is in flight and is
	 * put back only by the failure view.
	 */
	ImageView btnSaveImg ; //小圆圈
	TextView saveTv; //保存
	EditText timeDpv ;   //断电时间picker
	ImageView circleImg ; //转圈
	
	//网络
	RequestQueue mQueue ; 
	/**
	 * Read once in initView; every request posts here, and the "op" parameter selects the server
	 * operation.
	 */
	String jalsavelUrl;
	SharedPreferences spUser; //保存的信息
	
	//时间选择
	CustomDatePicker customDatePicker ;
	/**
	 * Used only for postDelayed resets; handleMessage adds no behaviour of its own.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timing_set);
        initView();
    }
	
	private void initActionBarView(){
		ActionBarUtil.initBindActionBar(getSupportActionBar());
		RelativeLayout backRel = (RelativeLayout) findViewById(R.id.backBtn);
		backRel.setOnClickListener(this);
		TextView propertyNumber = (TextView) findViewById(R.id.propertyNumber);
		propertyNumber.setText("定时断电");
		
		btnSaveImg = (ImageView) findViewById(R.id.btnSaveImg);
		circleImg = (ImageView) findViewById(R.id.circleImg);
		saveTv = (TextView) findViewById(R.id.saveTv);
		timeDpv = (EditText) findViewById(R.id.timeDpv);
		btnSaveImg.setOnClickListener(this);
		timeDpv.setOnClickListener(this);
	}
	
	/**
	 * Preferences and URL are loaded before the views, and the picker is built last because its
	 * callback writes into timeDpv.
	 */
	private void initView(){
		spUser = getSharedPreferences(MyEntity.UserFile, MODE_PRIVATE);
		jalsavelUrl = MyUtil.getJalsavelUrl(this);
		initActionBarView();
		initDatePicker();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.btnSaveImg:		
			// The field is filled only by the picker callback, so empty text means no time has
			// been chosen yet.
			if(TextUtils.isEmpty(timeDpv.getText().toString())){
				CustomToast.showToast(AmmeterTimingSetActivity.this, "请设置断电时间");
					return ;
			}
			
			if(!MyUtil.isNetworkAvailable(AmmeterTimingSetActivity.this)){
				CustomToast.showToast(AmmeterTimingSetActivity.this, "网络异常，请确保网络通畅");
				return ;
			}
			// Detaching the listener before sending keeps a second tap from queueing a duplicate
			// request.
			btnSaveImg.setOnClickListener(null);
			MyUtil.startAnima(circleImg, AmmeterTimingSetActivity.this);
			ammeterTimingTaskEdit();		
			break;
		case R.id.timeDpv:
			// The picker opens at the current time, in the same pattern as the range strings given
			// in initDatePicker.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
			customDatePicker.show(sdf.format(new Date()));
			break;
		}
	}
	
	/**
	 * Blanks the stored token so later requests send an empty token, then opens login with the
	 * isTokenOverdue flag; this screen itself is not finished here.
	 */
	public void tokenOverduWork(){
		SharedPreferences.Editor spUserEdit = spUser.edit();
		spUserEdit.putString("token", "");
		spUserEdit.commit();
		Intent intent=new Intent();
		intent.putExtra("isTokenOverdue", true);
		intent.setClass(AmmeterTimingSetActivity.this, LoginActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter, R.anim.exit);
	}
	
	public Map<String, String> getAmmeterTimingTaskParam(){
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "YEmeOutageTaskEdit");
		// A taskId is sent only when the launching Intent carries one; otherwise the key is absent
		// from the map.
		if(getIntent().hasExtra("taskId")){
			map.put("taskId", getIntent().getStringExtra("taskId"));
		}
		map.put("time", timeDpv.getText().toString());
		map.put("emCode", getIntent().getStringExtra("emCode"));
		map.put("userId", spUser.getString("userId", ""));
		map.put("token", spUser.getString("token", ""));
		return map;
	}
	
	public void ammeterTimingTaskEdit(){
		try {
			// The queue is created on the first save and reused after that; onDestroy stops it.
			if(mQueue == null){
				mQueue = Volley.newRequestQueue(AmmeterTimingSetActivity.this);
			}
			
			  Response.Listener<String>  listener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						Log.d("response", response);
						JSONObject jsonObject = new JSONObject(response);
						int status = jsonObject.getInt("status");
						// For example, status 410 toasts the server message and then goes to
						// login, while 500 toasts the message and shows the failure view.
						if(status!=200){
							CustomToast.showToast(AmmeterTimingSetActivity.this, jsonObject.getString("message"));	
							if(status==410){                                    //token过期的处理
								tokenOverduWork();
							}else {
								showFailView();
							}
							return ;
						}
						showSuccView();
						
					} catch (JSONException e) {
						// A non-JSON body or a missing status key also ends on the failure view,
						// so the button is re-enabled.
						e.printStackTrace();
						showFailView();
					}
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					showFailView();
				}
			};
			// Volley calls getParams when it builds the body, so the field and preference values
			// are read then, not when the request object is created.
			StringRequest stringRequest = new StringRequest(Request.Method.POST, jalsavelUrl, listener,
					errorListener) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					return getAmmeterTimingTaskParam();
				}
			};
			int socketTimeout = 30000;// 30秒
			// Zero retries with a 30000 ms timeout means one attempt; a timeout reaches
			// errorListener after about 30 seconds.
			RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
			stringRequest.setRetryPolicy(policy);
			mQueue.add(stringRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initDatePicker() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
		// 设置时间可选范围,时间格式"yyyy-MM-dd HH:mm"
		Calendar upTime = Calendar.getInstance();
		upTime.add(Calendar.YEAR, 8);
		Calendar lowTime = Calendar.getInstance();
		// The lower bound is one minute past the moment the picker is built, so that earliest
		// choice is already in the future.
		lowTime.add(Calendar.MINUTE, 1);
		customDatePicker = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
			@Override
			public void handle(String time) {   // 回调接口，获得选中的时间
				timeDpv.setText(time);
			}
		}, sdf.format(lowTime.getTime()), sdf.format(upTime.getTime()));
		// 显示特定时间
		customDatePicker.showSpecificTime(true);
		// 不允许循环滚动
		customDatePicker.setIsLoop(false);
	}
	
	/**
	 * The button stays disabled on success because the screen closes itself 3000 ms later.
	 */
	private void showSuccView(){
		MyUtil.stopAnima(circleImg);
		btnSaveImg.setBackgroundResource(R.drawable.btn_confirm_succ);
		saveTv.setText(R.string.save_succ);
		saveTv.setTextColor(getResources().getColor(R.color.succtv));
		handler.postDelayed(new Runnable() {  
            @Override  
            public void run() {  
            	AmmeterTimingSetActivity.this.finish();
            }  
        }, 3000);   
	}
	
	private void showFailView(){
		MyUtil.stopAnima(circleImg);
		btnSaveImg.setBackgroundResource(R.drawable.btn_confirm_fail);
		saveTv.setText(R.string.save_fail);
		saveTv.setTextColor(getResources().getColor(R.color.failtv));
		
		handler.postDelayed(new Runnable() {  
            @Override  
            public void run() {  
                // After 3000 ms the listener, background and label return to their normal state so
                // the user can save again.
                btnSaveImg.setOnClickListener(AmmeterTimingSetActivity.this);  
                btnSaveImg.setBackgroundResource(R.drawable.ammeter_timing_set_selector);
        		saveTv.setText(R.string.save_nor);
        		saveTv.setTextColor(getResources().getColor(R.color.nortv));
            }  
        }, 3000);  
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The queue is null if save was never tapped.
		if (mQueue != null) {
			mQueue.stop();
		}
	}
}
