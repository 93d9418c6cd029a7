/*
 * Queries a meter's electricity use between a chosen start time and end time and shows the total.
 * Two pickers, both limited to the span from three months before the screen opened up to that
 * moment, fill the start and end fields. The query button checks both fields and the network,
 * disables itself, starts a spinner and posts one Volley request. On status 200 the count from the
 * data object is shown. After success or failure the button resets three seconds later, so further
 * ranges can be queried. Status 410 clears the token and opens login. The action-bar row opens the
 * instant-reading screen for the same meter code.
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
import android.view.inputmethod.InputMethodManager;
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

/**
 * 用电量查询页面，选择开始、结束时间后查询用电量
 */
public class AmmeterUsedActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Its click listener is null while a query is in flight and is restored by both the success
	 * and the failure view.
	 */
	ImageView btnQuery; //小圆圈
	EditText endTime ;   //结束时间picker
	EditText startTime ;   //开始时间picker
	ImageView circleImg ; //转圈
	TextView totalPowerUsed; //用电量
	TextView queryTv; //查询
	/**
	 * One shared format for picker bounds and initial positions, so every time string here uses
	 * "yyyy-MM-dd HH:mm".
	 */
	SimpleDateFormat sdf ;
	
	//网络
	RequestQueue mQueue ; 
	String jalsavelUrl;
	SharedPreferences spUser; //保存的信息

    //时间选择
    private CustomDatePicker startTimePicker,endTimePicker;
	
	/**
	 * Used only for the delayed button resets.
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
        setContentView(R.layout.activity_ammeter_used);
        initView();
    }
	
	private void initActionBarView(){
		ActionBarUtil.initAmmeterUsedActionbar(getSupportActionBar());
		RelativeLayout backRel = (RelativeLayout) findViewById(R.id.shunshiRel);
		backRel.setOnClickListener(this);
		RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
	}
	
	/**
	 * sdf must be set before initDatePicker formats the bounds with it, and the EditTexts must be
	 * found before the picker callbacks write into them.
	 */
	private void initView(){
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
		spUser = getSharedPreferences(MyEntity.UserFile, MODE_PRIVATE);
		jalsavelUrl = MyUtil.getJalsavelUrl(this);
		queryTv = (TextView) findViewById(R.id.queryTv);
		btnQuery = (ImageView) findViewById(R.id.btnQuery);
		btnQuery.setOnClickListener(this);
		totalPowerUsed = (TextView) findViewById(R.id.totalPowerUsed);
		circleImg = (ImageView) findViewById(R.id.circleImg);
		startTime = (EditText) findViewById(R.id.startTime);
		endTime = (EditText) findViewById(R.id.endTime);
		startTime.setOnClickListener(this);
		endTime.setOnClickListener(this);
		
		initActionBarView();
        initDatePicker();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// getCurrentFocus can be null when no view holds focus, so the keyboard is hidden only
			// when a focused view supplies a window token.
			if(imm.isActive()&&getCurrentFocus()!=null){
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			AmmeterUsedActivity.this.finish();
			break;
		case R.id.shunshiRel:
			Intent intent = new Intent();
			// Passes on the same emCode extra this screen was started with.
			intent.putExtra("emCode", getIntent().getStringExtra("emCode"));
			intent.setClass(AmmeterUsedActivity.this, AmmeterInstantActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.enter, R.anim.exit);
			break;
		case R.id.startTime:
			Calendar currentTime = Calendar.getInstance();
			// The start picker opens three months back from now, the earliest time both pickers
			// allow.
			currentTime.add(Calendar.MONTH, -3);
			startTimePicker.show(sdf.format(currentTime.getTime()));	
			break;
		case R.id.endTime:
			// The end picker opens at now, the latest time both pickers allow.
			endTimePicker.show(sdf.format(new Date()));	
			break;
		case R.id.btnQuery:
			// Both fields are filled only by picker callbacks, so empty text means that time has
			// not been chosen.
			if(TextUtils.isEmpty(startTime.getText().toString())){
				CustomToast.showToast(AmmeterUsedActivity.this, "请选择开始时间");
				return ;
			}
			if(TextUtils.isEmpty(endTime.getText().toString())){
				CustomToast.showToast(AmmeterUsedActivity.this, "请选择结束时间");
				return ;
			}
			if(!MyUtil.isNetworkAvailable(AmmeterUsedActivity.this)){
				CustomToast.showToast(AmmeterUsedActivity.this, "网络异常，请确保网络通畅");
				return ;
			}
			MyUtil.startAnima(circleImg, AmmeterUsedActivity.this);
			// Removing the listener stops repeated taps from queueing duplicate queries until a
			// view reset puts it back.
			btnQuery.setOnClickListener(null);
			ammeterUsedQuery();
			break;
		}
	}
	
	public void tokenOverduWork(){
		SharedPreferences.Editor spUserEdit = spUser.edit();
		spUserEdit.putString("token", "");
		spUserEdit.commit();
		Intent intent=new Intent();
		intent.putExtra("isTokenOverdue", true);
		intent.setClass(AmmeterUsedActivity.this, LoginActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter, R.anim.exit);
	}
	
	/**
	 * Unlike a save screen, success keeps the page open; the total stays visible and the button
	 * resets after 3000 ms for another query.
	 */
	private void showSuccView(){
		MyUtil.stopAnima(circleImg);
		btnQuery.setBackgroundResource(R.drawable.btn_sousuochenggong_nor);
        queryTv.setText(R.string.query_succ);
		queryTv.setTextColor(getResources().getColor(R.color.succtv));
		handler.postDelayed(new Runnable() {  
            @Override  
            public void run() {  
            	btnQuery.setOnClickListener(AmmeterUsedActivity.this);
        		btnQuery.setBackgroundResource(R.drawable.search_gw_selector);
        		queryTv.setText(R.string.query_nor);
        		queryTv.setTextColor(getResources().getColor(R.color.nortv));
            }  
        }, 3000);   
	}
	
	/**
	 * The failure view leaves the last shown total unchanged and resets the button after 3000 ms,
	 * the same as success.
	 */
	private void showFailView(){
		MyUtil.stopAnima(circleImg);
		btnQuery.setBackgroundResource(R.drawable.btn_sousuoshibai_nor);
        queryTv.setText(R.string.query_fail);
		queryTv.setTextColor(getResources().getColor(R.color.failtv));
         handler.postDelayed(new Runnable() {  
            @Override  
            public void run() {
            	btnQuery.setOnClickListener(AmmeterUsedActivity.this);
        		btnQuery.setBackgroundResource(R.drawable.search_gw_selector);
        		queryTv.setText(R.string.query_nor);
        		queryTv.setTextColor(getResources().getColor(R.color.nortv));
            }  
        }, 3000);   
       
	}
	
	/**
	 * Times are sent exactly as the pickers returned them; the token is an empty string after
	 * tokenOverduWork has cleared it.
	 */
	public Map<String, String> getQueryParam(){
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "YEmeterQuery");
		map.put("startTime", startTime.getText().toString());
		map.put("endTime", endTime.getText().toString());
		map.put("emCode", getIntent().getStringExtra("emCode"));
		map.put("userId", spUser.getString("userId", ""));
		map.put("token", spUser.getString("token", ""));
		return map;
	}
	
	public void ammeterUsedQuery(){
		try {
			if(mQueue == null){
				mQueue = Volley.newRequestQueue(AmmeterUsedActivity.this);
			}
			
			  Response.Listener<String>  listener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						Log.d("response", response);
						JSONObject jsonObject = new JSONObject(response);
						int status = jsonObject.getInt("status");
						if(status!=200){
							CustomToast.showToast(AmmeterUsedActivity.this, jsonObject.getString("message"));
							// On 410 neither result view runs, so the spinner and the disabled
							// button are left as they are while login opens.
							if(status==410){                                    //token过期的处理
								tokenOverduWork();
							}else {
								showFailView();
							}
							return ;
						}
						// A missing data or count key throws
						// JSONException and the query shows as failed.
						JSONObject data = jsonObject.getJSONObject("data");
						// get().toString() accepts either a JSON number or a string, so a count of
						// 12.5 is shown as "12.5".
						totalPowerUsed.setText(data.get("count").toString());
						showSuccView();
					} catch (JSONException e) {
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
			StringRequest stringRequest = new StringRequest(Request.Method.POST, jalsavelUrl, listener,
					errorListener) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					return getQueryParam();
				}
			};
			int socketTimeout = 30000;// 30秒
			// A single attempt with a 30-second timeout: zero retries, so a timeout goes straight
			// to errorListener.
			RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
			stringRequest.setRetryPolicy(policy);
			mQueue.add(stringRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * 时间选择器赋值
     */
    private void initDatePicker() {

        // The range is fixed when the screen is created, from that moment back three months.
        String endTime=sdf.format(new Date());//现在的时间

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -3);
        String startTime=sdf.format(calendar.getTime());

        // Both pickers get the same bounds, so the end picker can also choose any time inside that
        // three-month span.
        startTimePicker = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) { // 回调接口，获得选中的时间
                AmmeterUsedActivity.this.startTime.setText(time);
            }
        }, startTime,endTime); // 时间格式：yyyy-MM-dd HH:mm
        startTimePicker.showSpecificTime(true); // 显示时和分
        startTimePicker.setIsLoop(false); // 不允许循环滚动
        startTimePicker.setLimitRangeNeed(true);

        endTimePicker = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) { // 回调接口，获得选中的时间
                AmmeterUsedActivity.this.endTime.setText(time);
            }
        }, startTime,endTime); // 时间格式：yyyy-MM-dd HH:mm
        endTimePicker.showSpecificTime(true); // 显示时和分
        endTimePicker.setIsLoop(false); // 不允许循环滚动
        endTimePicker.setLimitRangeNeed(true);

    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The queue is null if no query was ever sent.
		if (mQueue != null) {
			mQueue.stop();
		}
	}
}
