/*
 * Screen for binding an electricity meter: the user picks a meter type, enters a name and serial
 * number, and posts a YBindEmeter request to the service URL. In parallel it turns on Wi-Fi and
 * scans; each scan-results broadcast triggers a GetEmeterApName request, whose reply gives the
 * hotspot name prefix used to pick meter serials out of nearby SSIDs into a tappable list. Tapping
 * an entry fills the serial field. A successful bind opens AmmeterAddSuccActivity, which can
 * finish this screen through the static instance. Both requests share one lazily created Volley
 * queue and the userId and token from user preferences.
 */
package com.jalsavel.business.ammeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import com.jalsavel.business.gateway.MyGwConfig;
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

public class AmmeterAddActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	WifiAdmin mWifiAdmin;
	Spinner spinner;
	EditText ammeterNameEdit, ammeterSerialEdit;
	MyListView ammeterListView;
	LoadingDialog loadingDialog;
	/**
	 * Created on first use by either request method and then shared, so both requests run through
	 * one queue.
	 */
	RequestQueue mQueue;

	MyGwConfig myGwConfig;
	String ammeterName,luId;
	SharedPreferences spProperty, spUser;
	String jalsavelUrl;
	/**
	 * Null until the first server reply is processed; rebuilt on each reply and read by
	 * onItemClick.
	 */
	List<String> ammeterList;

	/**
	 * Static handle that AmmeterAddSuccActivity uses to finish this screen when the user skips
	 * ahead; set in initView.
	 */
	public static AmmeterAddActivity instance = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ammeter_add);
		initView(); // 初始化布局
	}

	// 初始化自定义的ActionBar
	private void initActionBarView() {

		ActionBarUtil.initBindActionBar(getSupportActionBar());
		RelativeLayout backBtn = (RelativeLayout) this
				.findViewById(R.id.backBtn);
		TextView titleTv = (TextView) this.findViewById(R.id.propertyNumber);
        titleTv.setText(R.string.ammeter_add_title);
		// 设置监听
		backBtn.setOnClickListener(this);
	}

	private void initView() {

		instance = this;	
		spUser = getSharedPreferences(MyEntity.UserFile, 0);
		spProperty= getSharedPreferences(MyEntity.PropertyFile, 0);
		//获取服务网址
		jalsavelUrl = spUser.getString("jalsavelUrl", MyEntity.jalsavelUrl);
		initActionBarView();
		
		myGwConfig = new MyGwConfig(AmmeterAddActivity.this);
		mWifiAdmin = new WifiAdmin(AmmeterAddActivity.this);
	
		findViewById(R.id.btnAmmeterAdd).setOnClickListener(this);

		ammeterNameEdit = (EditText)findViewById(R.id.ammeterNameEdit);
		ammeterSerialEdit = (EditText) findViewById(R.id.ammeterSerialEdit);
		// Prefills the serial from the launching intent; a missing extra leaves the field empty.
		ammeterSerialEdit.setText(getIntent().getStringExtra("ammeterSerialId"));
		ammeterListView = (MyListView) findViewById(R.id.ammeterListView);
		ammeterListView.setOnItemClickListener(this);
		//获取特定属性集合id
		luId = getIntent().getStringExtra("luId");

		
		spinner = (Spinner) findViewById(R.id.field_item_spinner_content);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(AmmeterAddActivity.this, R.layout.simple_spinner_item);
		String[] ammeterTypeArr = getResources().getStringArray(R.array.ammeterTypeArr);
		for (int i=0; i<ammeterTypeArr.length; i++) {
			adapter.add(ammeterTypeArr[i]);
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
				String key = adapter.getItem(index);
				// The placeholder entry clears the name field; any real type prefills it as the
				// default meter name, which the user can still edit.
				if(key.equals("请选择电表类型")) {
					ammeterNameEdit.setText("");
				} else {
					ammeterNameEdit.setText(adapter.getItem(index));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		setLVListener();
		//开启wifi
		if (mWifiAdmin.OpenWifi()) {
			//开始扫描热点
			mWifiAdmin.startScan();
		} else {
			CustomToast.showToast(AmmeterAddActivity.this, "请打开WiFi");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:{
			finish();
		}break;


		case R.id.btnAmmeterAdd:
			// Checks run in order and stop at the first failure, so only one toast shows; the
			// placeholder text must match the array entry exactly.
			if(spinner.getSelectedItem().toString().equals("请选择电表类型")) {
				CustomToast.showToast(AmmeterAddActivity.this, "请选择电表类型");
			} else if (ammeterNameEdit.getText().toString().equals("")) {
				CustomToast.showToast(AmmeterAddActivity.this, "请输入电表名称");
			} else if (ammeterSerialEdit.getText().toString().equals("")) {
				CustomToast.showToast(AmmeterAddActivity.this, "请输入电表序列号");
			} else if (!MyUtil.isNetworkAvailable(AmmeterAddActivity.this)) {
				CustomToast.showToast(AmmeterAddActivity.this, "网络异常，请确保网络通畅");
			} else {
				// A new dialog per click; onClick creates it just before bindAmmeter, which is why
				// the bind callbacks dismiss it without a null check.
				loadingDialog = new LoadingDialog(AmmeterAddActivity.this, "正在添加");
				loadingDialog.show();
				bindAmmeter();
			}
			break;
		default:
			break;
		}
	}

	// token过期，重新登录
	public void tokenOverduWork() {
		// Blanks the stored token, so later requests send an empty token, then opens LoginActivity
		// with isTokenOverdue set; this screen is not finished here.
		SharedPreferences.Editor editor = spUser.edit();
    	editor.putString("token", "");
		editor.commit();
		Intent intent = new Intent();
		intent.putExtra("isTokenOverdue", true);
		intent.setClass(AmmeterAddActivity.this, LoginActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter, R.anim.exit);
	}
	
	//绑定电表
	public void bindAmmeter() {
		try {
			if (mQueue ==null) {
				mQueue = Volley.newRequestQueue(this);
			}
			Response.Listener<String> listener = new Response.Listener<String>() {
				@Override
				public void onResponse(String json) {
					try {
						JSONObject jsonObject = new JSONObject(json);
						int status = jsonObject.getInt("status");
						// Any non-200 status shows the server message and closes the dialog; 410
						// additionally clears the token and opens the login screen.
						if (status != 200) {
							String message = jsonObject.getString("message");
							CustomToast.showToast(AmmeterAddActivity.this, message);
							if (status == 410) {
								tokenOverduWork();
							}
							loadingDialog.dismiss();
							return;
						}
						loadingDialog.dimissSuc("添加成功");
						// Reuses the intent that started this screen, so its extras travel on to
						// the success screen with luId and ammeterSerialId overwritten.
						Intent intent = getIntent();
						intent.putExtra("luId", luId);
						intent.putExtra("ammeterSerialId", ammeterSerialEdit.getText().toString());
						intent.putExtra("ammeterName", ammeterSerialEdit.getText().toString());
						intent.setClass(AmmeterAddActivity.this, AmmeterAddSuccActivity.class);
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}			

				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("YQueryGwLockList", error.getMessage(), error);
					loadingDialog.dimissFail("接口请求失败");
				}
			};
			StringRequest stringRequest = new StringRequest(Request.Method.POST,
					jalsavelUrl, listener, errorListener) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					return getAmmeterAddParam();
				}
			};
			// 30-second timeout, zero retries and a backoff multiplier of 1, so the bind is
			// attempted once and fails after 30 s without a reply.
			stringRequest.setRetryPolicy(new DefaultRetryPolicy(30*1000, 0, 1.0f));
			mQueue.add(stringRequest); // 启动这个请求	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Map<String, String> getAmmeterAddParam() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "YBindEmeter");
		map.put("luId", luId);
		map.put("userId", spUser.getString("userId", ""));
		map.put("token", spUser.getString("token", ""));
		// Removes every space, so a serial typed as "AB 12 34" is sent as "AB1234".
		map.put("emCode", ammeterSerialEdit.getText().toString().replace(" ", ""));
		map.put("emName", MyUtil.trimInnerSpaceStr(ammeterNameEdit.getText().toString()));
		// Only the exact text 总表 maps to summeter; every other selection is sent as submeter.
		if(spinner.getSelectedItem().toString().equals("总表")){
			map.put("emType", "summeter");
		} else {
			map.put("emType", "submeter");
		}
		// 日志中不输出token
		Map<String, String> logMap = new HashMap<String, String>(map);
		logMap.remove("token");
		Log.d("mapppp", logMap.toString());
		return map;
	}
	
	//获取apName
	public void getAmmeterName() {
		try {
			// Checked before queuing because this runs on every scan broadcast, not only after a
			// user action.
			if(!MyUtil.isNetworkAvailable(AmmeterAddActivity.this)) {
				CustomToast.showToast(AmmeterAddActivity.this, "网络异常，请确保网络通畅");
				return;
			}
			
			if (mQueue ==null) {
				mQueue = Volley.newRequestQueue(this);
			}
			Response.Listener<String> listener = new Response.Listener<String>() {
				@Override
				public void onResponse(String json) {
					try {
						JSONObject jsonObject = new JSONObject(json);
						int status = jsonObject.getInt("status");
						if (status != 200) {
							String message = jsonObject.getString("message");
							CustomToast.showToast(AmmeterAddActivity.this, message);
							if (status == 410) {
								tokenOverduWork();
							}
							// The null check is needed because this can run before the user has
							// ever pressed add, when no dialog exists yet.
							if (loadingDialog != null) {
								loadingDialog.dismiss();
							}
							return;
						}
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						// Only the first element of data is used; an empty array throws
						// JSONException, which is caught below, so no list is built.
						String apName = jsonArray.getJSONObject(0).getString("apName");
						String apPwd = jsonArray.getJSONObject(0).getString("apPwd");
						
						// Saved in user preferences under apName and apPwd, overwriting earlier
						// values on each reply.
						SharedPreferences.Editor editor = spUser.edit();	
						editor.putString("apName", apName);
						editor.putString("apPwd", apPwd);
						Log.d("AmmeterAddActivity", "apName:" + apName);
						editor.commit();
						
						initAmmeterList(apName, apPwd);
					} catch (JSONException e) {
						e.printStackTrace();
					}			
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("GetEmeterApName", error.getMessage(), error);
					if (loadingDialog != null) {
						loadingDialog.dimissFail("接口请求失败");
					}
				}
			};
			StringRequest stringRequest = new StringRequest(Request.Method.POST,
					jalsavelUrl, listener, errorListener) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					return getAmmeterNameParam();
				}
			};
			stringRequest.setRetryPolicy(new DefaultRetryPolicy(30*1000, 0, 1.0f));
			mQueue.add(stringRequest); // 启动这个请求	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Map<String, String> getAmmeterNameParam() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "GetEmeterApName");
		map.put("userId", spUser.getString("userId", ""));
		map.put("token", spUser.getString("token", ""));
		return map;
	}
	
	// 从扫描到的热点中筛选出电表的序列号
	private void initAmmeterList(String apName, String apPwd) {
		ammeterList = new ArrayList<String>();
		List<ScanResult> wifiList = mWifiAdmin.getWifiList();
		// Keeps SSIDs that begin with apName and strips a fixed-length prefix from each: 8
		// characters when apName contains YTL, otherwise 6. For example, a 14-character SSID
		// yields its last 6 characters in the first case and its last 8 in the second.
		for(int i=0; i<wifiList.size(); i++) {
			ScanResult sr = wifiList.get(i);
			if(sr.SSID.startsWith(apName)) {
				if(apName.contains("YTL")) {
					ammeterList.add(sr.SSID.substring(8, sr.SSID.length()));
				} else {
					ammeterList.add(sr.SSID.substring(6, sr.SSID.length()));
				}
				
			}
		}
		// A fresh adapter wraps the new list each time, then the list view is told its refresh is
		// complete; with no matches the list is hidden.
		if(ammeterList.size() > 0) {
			AmmeterAdapter adapter = new AmmeterAdapter(AmmeterAddActivity.this, ammeterList);
			ammeterListView.setAmmeterAdapter(adapter);
			adapter.notifyDataSetChanged();
			ammeterListView.onRefreshComplete();
		} else {
			ammeterListView.setVisibility(View.GONE);
		}

	}
	
	private void setLVListener() {
		ammeterListView.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull-to-refresh only requests a new scan off the main thread; the list is
				// rebuilt later, when the scan-results broadcast calls getAmmeterName again.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							//开启wifi
							if (mWifiAdmin.OpenWifi()) {
								//开始扫描热点
								mWifiAdmin.startScan();
							} else {
								CustomToast.showToast(AmmeterAddActivity.this, "请打开WiFi");
							} 
						} catch (Exception e) {
							e.printStackTrace();
						}	
						return null;
					}
				}.execute();
			}
		});
	}
	
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each scan-results broadcast, including ones from scans started elsewhere on the
			// device, triggers a server call and a list rebuild.
			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				getAmmeterName();
			}else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				// A missing extra defaults to 0, which equals WIFI_STATE_DISABLING, so it falls
				// into a branch that does nothing.
				switch(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,0)){
				case WifiManager.WIFI_STATE_ENABLING:
					break;
				// Starts a scan when Wi-Fi reports enabled, so turning Wi-Fi on while this screen
				// is open also fills the list.
				case WifiManager.WIFI_STATE_ENABLED:
					//开始扫描热点
					mWifiAdmin.startScan();
					break;
				case WifiManager.WIFI_STATE_DISABLING:
					break;
				case WifiManager.WIFI_STATE_DISABLED:
					Log.d("TAG", "Wifi已关闭");
					break;
				case WifiManager.WIFI_STATE_UNKNOWN:
					break;
				}
			}

		}

	};

	private void registerBroadcast() {
		// 监听得到的热点列表  
		IntentFilter intentFilter = new IntentFilter();  
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);  
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(mReceiver, intentFilter);
		Log.d("SSID---注册", "注册广播");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d("position", position + "----");
		// Treats list positions as one ahead of ammeterList indices, so tapping position 1 fills
		// the serial with ammeterList.get(0).
		ammeterSerialEdit.setText(ammeterList.get(position-1));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onStop, so scan and Wi-Fi broadcasts are handled
		// only while the screen is between those calls.
		registerBroadcast();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mReceiver);
	}
	
}
