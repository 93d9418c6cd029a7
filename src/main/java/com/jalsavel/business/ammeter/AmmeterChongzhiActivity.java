/*
 * Lets the user recharge an electricity meter whose code arrives in the "emCode" intent extra. On
 * start it posts a "YEmeterInfo" request, stores the remaining kWh in remainPower and shows it.
 * Text watchers on the amount and price fields then compute the kWh to buy and preview the total.
 * Tapping the recharge button validates the fields, detaches the button, starts an animation and
 * posts "YEMeterRecharge"; the response restores the button after three seconds and closes the
 * screen on success. Both requests share one lazily built Volley queue and take userId and token
 * from the user preferences file, and status 410 blanks the token and opens the login screen.
 */
package com.jalsavel.business.ammeter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.myutil.MyUtil;
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.dialog.LoadingDialog;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AmmeterChongzhiActivity extends BaseActivity implements OnClickListener{
	/**
	 * Server endpoint for both POST requests, read once in initView before either request is
	 * built.
	 */
	String jalsavelUrl;
	/**
	 * User preferences that supply userId and token to both requests; tokenOverduWork also blanks
	 * the token here.
	 */
	SharedPreferences spUser;
	TextView rechargeAfterTv,rechargeBeforTv;
	/**
	 * Created on the first request and reused by the later one, so both calls go through one
	 * Volley queue.
	 */
	RequestQueue mQueue;
	
	EditText jineEdit,yddjEdit,czdlEdit;
	LoadingDialog loadingDialog;
	/**
	 * Remaining kWh from the info request, truncated to int. It stays 0 until that request
	 * succeeds, so any preview before then adds the computed kWh to 0.
	 */
	int remainPower = 0;

	ImageView chongzhiBtn,circleImg;
	TextView chongzhiTv;
	
	/**
	 * Used only for postDelayed when restoring the button; handleMessage adds nothing to the
	 * default behaviour.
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
		setContentView(R.layout.activity_ammeter_chongzhi);
		initView();	
	}


	private void initActionBarView() {
		ActionBarUtil.initBindActionBar(getSupportActionBar());
		RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		TextView title = (TextView) findViewById(R.id.propertyNumber);
		chongzhiBtn = (ImageView) findViewById(R.id.chongzhiBtn);
		circleImg = (ImageView) findViewById(R.id.circleImg);
		chongzhiTv = (TextView) findViewById(R.id.chongzhiTv);
		
		title.setText("充值 ");
		backBtn.setOnClickListener(this);	
		chongzhiBtn.setOnClickListener(this);
	}
	
	private void initView() {//找到各个控件 设置监听
		// Must run first, because it looks up chongzhiBtn, circleImg and chongzhiTv, which the
		// click and result handlers use later.
		initActionBarView();
		jalsavelUrl = MyUtil.getJalsavelUrl(this);
		rechargeBeforTv = (TextView) findViewById(R.id.rechargeBeforTv);
		rechargeAfterTv = (TextView) findViewById(R.id.rechargeAfterTv);
		jineEdit = (EditText) findViewById(R.id.jineEdit);
		yddjEdit = (EditText) findViewById(R.id.yddjEdit);
		czdlEdit = (EditText) findViewById(R.id.czdlEdit);
		spUser = this.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);//拿到user文件
		// Both watchers run the same calculation, so editing either the amount or the price
		// refreshes the kWh field and the preview.
		jineEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			
			}
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// The price is parsed before anything else, so an empty or non-numeric price
					// throws NumberFormatException, which is caught below and leaves the kWh field
					// unchanged; prices under 0.02 are skipped the same way.
					if (Float.parseFloat(yddjEdit.getText().toString())<0.02) {
						return;
					}
					if (!jineEdit.getText().toString().isEmpty()&&!yddjEdit.getText().toString().isEmpty()) {
						//当金额 用电单价都不为空时 计算充值电量
						int czkwh = MyUtil.divide(jineEdit.getText().toString(), yddjEdit.getText().toString(), 0, 3);
						czdlEdit.setText(String.valueOf(czkwh));
						// Example: with remainPower 120 and a computed 50 kWh, the kWh field shows
						// 50 and the preview shows 170.
						rechargeAfterTv.setText("充值后电量："+(remainPower+czkwh)+"度");
					}					
				} 
					catch (Exception e) {
						e.printStackTrace();
					}
			}
		});	
		yddjEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			
			}
			@Override
			public void afterTextChanged(Editable s) {
				try {
					String yddj = yddjEdit.getText().toString();
					// Same guard and calculation as the amount watcher, except that the price text
					// is read once into yddj.
					if (Float.parseFloat(yddj)<0.02) {
						return;
					}
					if (!jineEdit.getText().toString().isEmpty()&&!yddj.isEmpty()) {
						//当金额 用电单价都不为空时 计算充值电量
						int czkwh = MyUtil.divide(jineEdit.getText().toString(), yddjEdit.getText().toString(), 0, 3);
						czdlEdit.setText(String.valueOf(czkwh));
						rechargeAfterTv.setText("充值后电量："+(remainPower+czkwh)+"度");
					}					
				} 
					catch (Exception e) {
						e.printStackTrace();
					}
			}
		});	
		// With no network the info request is never sent, so loadingDialog stays null and
		// remainPower stays 0.
		if (!MyUtil.isNetworkAvailable(this)) {
			CustomToast.showToast(this, "网络异常，请确保网络通畅");
			return;
		}
		loadingDialog = new LoadingDialog(this, "读取剩余电量");
		loadingDialog.show();
		getAmmeterInfo();
	}
	/**
	 * Validates before submitting: price and amount must be non-empty and the price must be
	 * between 0.2 and 2. The kWh must be an integer between 0 and 2000; an empty or non-integer
	 * kWh field is refused with a toast.
	 */
	private boolean paramCheck() {
		String yddj = yddjEdit.getText().toString();
		// Checks run in this order and stop at the first failure, so only one toast appears; the
		// price range is tested only after both fields are non-empty.
		if (yddjEdit.getText().toString().equals("")) {
			CustomToast.showToast(this, "请填写用电单价");
			return false;
		}else if (jineEdit.getText().toString().equals("")) {
			CustomToast.showToast(this, "请填写用充值金额");
			return false;
		}else if (Float.parseFloat(yddj)>2) {
			CustomToast.showToast(this, "用电单价最大值为2元/度");
			return false;
		}
		else if (Float.parseFloat(yddj)<0.2) {
			CustomToast.showToast(this, "用电单价最小值为0.2元/度");
			return false;
		}else {
			String czdl = czdlEdit.getText().toString();
			try {
				// Both bounds are inclusive: 0 and 2000 pass, while -1 and 2001 are refused.
				if (Integer.parseInt(czdl)<0) {
					CustomToast.showToast(this, "充值电量不能小于0");
					return false;
				}else if (Integer.parseInt(czdl)>2000) {
					CustomToast.showToast(this, "充值电量不能大于2000");
					return false;
				}
			} catch (NumberFormatException e) {
				CustomToast.showToast(this, "充值电量须为整数");
				return false;
			}
		}
		return true;
	}

	@Override
	public void onClick(View v) {	//按钮的点击事件
		switch (v.getId()) {
		case R.id.backBtn:	//动作栏返回按钮
			//将软键盘隐藏
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden only when input is active and a view has focus, because the
			// window token comes from the focused view.
			if(imm.isActive() && getCurrentFocus() != null){
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			finish();
			break;
		case R.id.chongzhiBtn:
			boolean paramOk = paramCheck();
			if (paramOk) {
				if (!MyUtil.isNetworkAvailable(this)) {
					CustomToast.showToast(this, "网络异常，请确保网络通畅");
					return;
				}
				// Detaching the listener blocks repeat submissions while the request runs;
				// initFailView or initSuccView reattaches it three seconds after the response.
				chongzhiBtn.setOnClickListener(null);
				MyUtil.startAnima(circleImg,this);
				ammeterRecharge();
			}
			break;
		default:
			break;
		}
	}

	public void tokenOverduWork() {//令牌超时，把令牌存到本地文件的移除
		// commit writes synchronously, so the blank token is stored before LoginActivity starts;
		// this activity itself is not finished here.
		Editor editor = spUser.edit();
		editor.putString("token", "");//把本地文件的令牌设置为空
		editor.commit();
		Intent intent = new Intent();
		intent.putExtra("isTokenOverdue", true);//把是否token过期存到intent
		intent.setClass(this, LoginActivity.class);//令牌失效的话，跳转到登录界面
		startActivity(intent);
		overridePendingTransition(R.anim.enter, R.anim.exit);//指定切换动画
	
	}

	/**
	 * Volley calls this from getParams when it builds the POST body, so the values are read at
	 * send time.
	 */
	public Map<String, String> getAmmeterInfoParam() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "YEmeterInfo");
		map.put("emCode", this.getIntent().getStringExtra("emCode"));
		map.put("userId", spUser.getString("userId",""));
		map.put("token", spUser.getString("token",""));
		// 日志中不输出令牌
		Map<String, String> logMap = new HashMap<String, String>(map);
		logMap.remove("token");
		Log.d("mapppp",logMap.toString());
		return map;
	}
	public void getAmmeterInfo() {
		try{
			// Lazily creates the queue that ammeterRecharge also reuses.
			if (mQueue == null) {
				mQueue = Volley.newRequestQueue(AmmeterChongzhiActivity.this);
			}
			com.android.volley.Response.Listener<String> rightListener;
			rightListener = new com.android.volley.Response.Listener<String>() {
						@Override
						public void onResponse(String successResponse) {
							try {
								Log.d("response", successResponse);
								JSONObject response = new JSONObject(successResponse);
								// Status 200 carries data.enableKwh. Any other status shows the
								// server message, and 410 also forces a new login.
								int status = response.getInt("status");
								if (status == 200) {
									loadingDialog.dimissSuc("读取成功");
									JSONObject data = response.getJSONObject("data");
									// enableKwh is parsed as a float and cast to int, which drops
									// the fraction: "35.8" becomes 35.
									remainPower = (int) Float.parseFloat(data.get("enableKwh").toString());
									rechargeBeforTv.setText("剩余电量："+remainPower+"度");
									// The preview starts equal to the remaining kWh until a
									// watcher adds a computed amount.
									rechargeAfterTv.setText("充值后电量："+remainPower+"度");
								}else {
									loadingDialog.dimissFail(response.getString("message"));
									if (status == 410) {// 令牌过期
										tokenOverduWork();
									}
								}
							}catch (JSONException e) {
								e.printStackTrace();
								// Malformed JSON, or a missing status, data or enableKwh field,
								// ends up here.
								loadingDialog.dimissFail("服务器数据异常");
							}
							}
						};
					Response.ErrorListener errorListener;
					errorListener = new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							loadingDialog.dimissFail("读取失败");
						}
					};
					StringRequest stringRequest;
					stringRequest = new StringRequest(Request.Method.POST,jalsavelUrl, rightListener, errorListener) {
						@Override
						protected Map<String, String> getParams()throws AuthFailureError {
							return getAmmeterInfoParam();
						}
					};
					// Timeout of 30000 ms, no retries and a backoff multiplier of 1.0, so a slow
					// request fails once and is not resent.
					stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 
							0,
							1.0f));
					mQueue.add(stringRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends the field texts as typed; this runs only after paramCheck has passed in onClick.
	 */
	public Map<String, String> getAmmeterRechargeParam() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "YEMeterRecharge");
		map.put("emCode", this.getIntent().getStringExtra("emCode"));
		map.put("userId", spUser.getString("userId",""));
		map.put("token", spUser.getString("token",""));
		map.put("price", yddjEdit.getText().toString());
		map.put("money", jineEdit.getText().toString());
		map.put("kwhnum", czdlEdit.getText().toString());
		// 日志中不输出令牌
		Map<String, String> logMap = new HashMap<String, String>(map);
		logMap.remove("token");
		Log.d("mapppp",logMap.toString());
		return map;
	}
	public void ammeterRecharge() {
		try{
			if (mQueue == null) {
				mQueue = Volley.newRequestQueue(AmmeterChongzhiActivity.this);
			}
			com.android.volley.Response.Listener<String> rightListener;
			rightListener = new com.android.volley.Response.Listener<String>() {
						@Override
						public void onResponse(String successResponse) {
							try {
								Log.d("recharge", successResponse);
								JSONObject response = new JSONObject(successResponse);
								int status = response.getInt("status");
								if (status == 200) {
									initSuccView();
								}else {
									// A 410 sends the user to login and also shows the failure
									// state on this screen.
									if (status == 410) {// 令牌过期
										tokenOverduWork();
									}
									initFailView(response.getString("message"));
								}
							}catch (JSONException e) {
								e.printStackTrace();
								initFailView("解析服务器数据出错");
							}
							}
						};
					Response.ErrorListener errorListener;
					errorListener = new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Network errors and timeouts land here and reset the button through
							// initFailView.
							Log.e("YQueryGwLockList", error.getMessage(), error);
							initFailView("接口访问出错");
						}
					};
					StringRequest stringRequest;
					stringRequest = new StringRequest(Request.Method.POST,jalsavelUrl, rightListener, errorListener) {
						@Override
						protected Map<String, String> getParams()throws AuthFailureError {
							return getAmmeterRechargeParam();
						}
					};
					// With no retries, a recharge that times out is reported as failed rather than
					// posted a second time.
					stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 
							0,
							1.0f));
					mQueue.add(stringRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Stops the spinner, shows errMsg and the failure style, then after 3000 ms restores the
	 * normal style and reattaches the click listener that onClick removed.
	 */
	private void initFailView(final String errMsg) {
		// runOnUiThread keeps these view updates on the main thread, whatever thread calls this
		// method.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MyUtil.stopAnima(circleImg);
				CustomToast.showToast(AmmeterChongzhiActivity.this, errMsg);
				chongzhiBtn.setBackgroundResource(R.drawable.btn_jiazhishibai);
				chongzhiTv.setText(R.string.ammeter_chongzhi_fail);
				chongzhiTv.setTextColor(getResources().getColor(R.color.failtv));
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						chongzhiBtn.setOnClickListener(AmmeterChongzhiActivity.this);
						chongzhiBtn.setBackgroundResource(R.drawable.ammeter_jiazhi_selector);
						chongzhiTv.setText(R.string.ammeter_chongzhi_nor);
						chongzhiTv.setTextColor(getResources().getColor(R.color.nortv));
					}
				},3000);
			}
		});
	}

	/**
	 * Works like initFailView but shows the success style, and finishes the activity when the 3000
	 * ms delay ends.
	 */
	private void initSuccView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MyUtil.stopAnima(circleImg);
				chongzhiBtn.setBackgroundResource(R.drawable.btn_jiazhichenggong);
				chongzhiTv.setText(R.string.ammeter_chongzhi_succ);
				chongzhiTv.setTextColor(getResources().getColor(R.color.succtv));
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						chongzhiBtn.setOnClickListener(AmmeterChongzhiActivity.this);
						chongzhiBtn.setBackgroundResource(R.drawable.ammeter_jiazhi_selector);
						chongzhiTv.setText(R.string.ammeter_chongzhi_nor);
						chongzhiTv.setTextColor(getResources().getColor(R.color.nortv));
						finish();
					}
				},3000);
			}
		});
	}
	
}
