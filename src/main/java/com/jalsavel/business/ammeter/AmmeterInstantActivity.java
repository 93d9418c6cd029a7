/*
 * Shows a meter's live readings, fetched once on create by posting a YEmeterInfo request for the
 * Intent's emCode. initView reads the user prefs and the server URL and binds six TextViews. It
 * then either warns that the device is offline, or shows a loading dialog and sends the request.
 * The response listener fills the views with unit suffixes appended. A 410 status clears the
 * stored token and opens the login screen, and onDestroy stops the lazily created Volley queue.
 */
package com.jalsavel.business.ammeter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
import com.jalsavel.business.dialog.LoadingDialog;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AmmeterInstantActivity extends BaseActivity implements View.OnClickListener{
	
	RequestQueue mQueue;
	SharedPreferences spUser;
	
	
    TextView powerRemaind,totalPowerUsed,powerStatus,dianyaTv,dianliuTv,ssglTv;
    EditText nameEdit;
    
    LoadingDialog loadingDialog;
    String jalsavelUrl;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ammeter_instant);
		initView();
	}
	
	private void initActionBarView() {			
		ActionBarUtil.initBindActionBar(getSupportActionBar());

		RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		TextView customMenuTitle = (TextView) findViewById(R.id.propertyNumber);
		customMenuTitle.setText("瞬时数据");
		backBtn.setOnClickListener(this);
	}
		
	private void initView(){
		spUser = getSharedPreferences(MyEntity.UserFile, MODE_PRIVATE);
		jalsavelUrl=MyUtil.getJalsavelUrl(this);
		initActionBarView();
		totalPowerUsed=(TextView) findViewById(R.id.totalPowerUsed);
		powerRemaind=(TextView) findViewById(R.id.powerRemaind);
		powerStatus=(TextView) findViewById(R.id.powerStatus);
		dianyaTv=(TextView) findViewById(R.id.dianyaTv);
		dianliuTv=(TextView) findViewById(R.id.dianliuTv);
		ssglTv=(TextView) findViewById(R.id.ssglTv);
		
		// When offline only a toast appears; the readings keep their layout defaults and no
		// loading dialog is created.
		if (!MyUtil.isNetworkAvailable(this)) {
			CustomToast.showToast(this, "网络异常，请确保网络通畅");
		}else{
			loadingDialog= new LoadingDialog(this,"正在读取");
			loadingDialog.show();
			getAmmeterInfo();
		}
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			// Hides the soft keyboard before finishing; the hide call needs the focused view's
			// window token, so it runs only when a view has focus.
			InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			if(im.isActive()&&this.getCurrentFocus()!=null){
				im.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
			}
			finish();
			break;
		default:
			break;
		}

	}
	
	// 登录过期后需要的方法
	public void tokenOverduWork() {
		// Clears the stored token so later requests send "", then opens login with isTokenOverdue
		// set, without finishing this activity.
		SharedPreferences.Editor editor = spUser.edit();
		editor.putString("token", "");
		editor.commit();
		Intent intent = new Intent();
		intent.putExtra("isTokenOverdue", true);
		intent.setClass(AmmeterInstantActivity.this, LoginActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter, R.anim.exit);
	}
	
	/**
	 * Same body as the info screen: op, emCode from the Intent, and userId and token from prefs
	 * defaulting to "".
	 */
	public Map<String, String> getAmmeterInfoParam() {
		Map<String, String> map = new HashMap<String, String>();
		
		map.put("op", "YEmeterInfo");
		map.put("emCode", getIntent().getStringExtra("emCode"));
		map.put("userId", spUser.getString("userId", ""));
		map.put("token", spUser.getString("token", ""));

		return map;
	}
	
	public void getAmmeterInfo() {
		try {
			// The queue is created on first use and kept in a field so that onDestroy can stop it.
			if (mQueue == null) {
				mQueue = Volley.newRequestQueue(this);
			}
			Response.Listener<String> listener = new Response.Listener<String>() {

				@Override
				public void onResponse(String strResult) {
					try {
						Log.d("response", strResult);
						JSONObject jsonObjResult = new JSONObject(strResult);
						int status = jsonObjResult.getInt("status");
						if (status == 200) {// 成功
							loadingDialog.dimissSuc("读取成功");
							JSONObject dataObject=jsonObjResult.getJSONObject("data");
							// Values are read with get().toString(), so numeric and string JSON
							// values both render; a totalKwh of 12.5 is shown as "12.5" followed
							// by the unit suffix.
							totalPowerUsed.setText(dataObject.get("totalKwh").toString()+"度");
							powerRemaind.setText(dataObject.get("enableKwh").toString()+"度");
							// A relay value of "1" selects the first status text; any other value,
							// including 0, selects the second.
							if (dataObject.get("relay").toString().equals("1")) {
					            powerStatus.setText("断电");
					        } else {
					        	powerStatus.setText("通电");
					        }
							// Voltage, current and power are shown raw with the suffixes V, A and
							// w.
							dianyaTv.setText(dataObject.get("voltage").toString()+"V");
							dianliuTv.setText(dataObject.get("current").toString()+"A");
							ssglTv.setText(dataObject.get("power").toString()+"w");
							
						} else {
							// On a non-200 status, the server's message is shown in the dialog,
							// the readings stay unchanged, and 410 additionally sends the user to
							// login.
							loadingDialog.dimissFail(jsonObjResult.getString("message"));
							if (status == 410) { // 令牌过期
								tokenOverduWork();
							}
						}

					} catch (JSONException e) {
						// Thrown for a malformed body or a missing key; views set before the
						// failing key keep their new values.
						e.printStackTrace();
						loadingDialog.dimissFail("读取失败");
						
					}
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					loadingDialog.dimissFail("读取失败");
				}
			};

			StringRequest stringRequest = new StringRequest(
					Request.Method.POST, jalsavelUrl, listener,
					errorListener) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					return getAmmeterInfoParam();
				}
			};

			// 30-second timeout, 0 retries and a backoff multiplier of 1.0, so each read is
			// attempted once.
			RetryPolicy mPolicy = new DefaultRetryPolicy(30 * 1000, 0, 1.0f);
			stringRequest.setRetryPolicy(mPolicy);
			mQueue.add(stringRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a YUpdateEmName body from emCode, the trimmed text of nameEdit, and the stored userId
	 * and token.
	 */
	public Map<String, String> modifyAmmeterNameParam() {
		Map<String, String> map = new HashMap<String, String>();
		
		map.put("op", "YUpdateEmName");
		map.put("emCode", getIntent().getStringExtra("emCode"));
		map.put("emName", nameEdit.getText().toString().trim());
		map.put("userId", spUser.getString("userId", ""));
		map.put("token", spUser.getString("token", ""));

		return map;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mQueue is null if the activity started offline; otherwise stopping it halts its
		// dispatchers.
		if (mQueue != null) {
			mQueue.stop();
		}
	}
}
