/*
 * Shows one meter's name and type, loaded from the server using the emCode passed in the launching
 * Intent, and lets the user rename the meter or switch it between two types. On create, the
 * activity reads the user prefs and the server URL. It then either fills the views from Intent
 * extras when offline, or posts a YEmeterInfo request. Renames go through editDialog and type
 * changes go through the ammeTypeContent panel; both call modifyAmmeterInfo, which posts
 * YUpdateEmInfo with a body chosen by TYPE_MODIFY or NAME_MODIFY. Both request paths share one
 * lazily built Volley queue, which onDestroy stops, and a status of 410 clears the stored token
 * and opens the login screen.
 */
package com.jalsavel.business.ammeter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class AmmeterInfoActivity extends BaseActivity implements View.OnClickListener{
	
	RequestQueue mQueue;
	SharedPreferences spUser;
	
	/**
	 * Selectors for modifyAmmeterInfo: the value is passed through to modifyAmmeterInfoParam to
	 * pick the field sent, and to the success handler to decide whether the name label is
	 * refreshed.
	 */
	private final int TYPE_MODIFY=0,NAME_MODIFY=1;
	/**
	 * Type value sent on a type change; btnTotal or btnPart sets it just before calling
	 * modifyAmmeterInfo(TYPE_MODIFY), and Volley reads it when it builds the request body. It
	 * starts as "summeter" and is not updated from the loaded data.
	 */
	String emtype="summeter";
	
	RelativeLayout ammeterNameRel;
    TextView ammeterNameTv,ammterType;
    ImageView btnCancel,btnConfirm;
    RelativeLayout greyBg, ammeTypeContent,editDialog;
    EditText nameEdit;
    
    /**
     * Replaced each time a request starts, and the listeners dismiss whichever dialog is current
     * when they run; it stays null on an offline start until a modify request is made.
     */
    LoadingDialog loadingDialog;
    ImageView nameClearImg;
    /**
     * Every request posts to this single URL; the op parameter in the body selects the server
     * action.
     */
    String jalsavelUrl;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ammeter_info);
		initView();
	}
	
	private void initActionBarView() {			
		ActionBarUtil.initBindActionBar(getSupportActionBar());

		RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		TextView customMenuTitle = (TextView) findViewById(R.id.propertyNumber);
		customMenuTitle.setText("电表信息");
		backBtn.setOnClickListener(this);
	}
		
	private void initView(){
		// initNameEt and initTypeChangeView run before spUser and jalsavelUrl are set; this is fine
		// only because they attach listeners and send no request.
		initNameEt();
		initTypeChangeView();
		spUser = getSharedPreferences(MyEntity.UserFile, MODE_PRIVATE);
		jalsavelUrl=MyUtil.getJalsavelUrl(this);
		initActionBarView();
		ammeterNameTv=(TextView) findViewById(R.id.ammeterNameTv);
		ammterType=(TextView) findViewById(R.id.ammterType);
		
		greyBg=(RelativeLayout) findViewById(R.id.greyBg);
		ammeTypeContent=(RelativeLayout) findViewById(R.id.ammeTypeContent);
		RelativeLayout typeChangeRel=(RelativeLayout) findViewById(R.id.typeChangeRel);
		typeChangeRel.setOnClickListener(this);
		editDialog=(RelativeLayout) findViewById(R.id.editDialog);
		btnCancel=(ImageView) findViewById(R.id.btnCancel);
		btnConfirm=(ImageView) findViewById(R.id.btnConfirm);
		btnCancel.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
		ammeterNameRel=(RelativeLayout) findViewById(R.id.ammeterNameRel);
		ammeterNameRel.setOnClickListener(this);
		
		// Offline path: the name and type come from the "emname" and "emtype" Intent extras
		// instead of the server; "summeter" shows one label and any other value shows the other.
		if (!MyUtil.isNetworkAvailable(this)) {
			CustomToast.showToast(this, "网络异常，请确保网络通畅");
			ammeterNameTv.setText(getIntent().getStringExtra("emname"));
        	if(getIntent().getStringExtra("emtype").equals("summeter")){
    			ammterType.setText("总表");
    		}else{
    			ammterType.setText("分表");
    		}
			
		}else{
			// The dialog is shown before the request is sent so that the response or error
			// listener can dismiss it with a success or failure message.
			loadingDialog= new LoadingDialog(this,"正在读取");
			loadingDialog.show();
			getAmmeterInfo();
		}
	}
	
	
	protected void initNameEt() {
        nameClearImg = (ImageView) findViewById(R.id.clearImg);
        nameClearImg.setOnClickListener(this);
        nameEdit = (EditText) findViewById(R.id.nameEdit);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the clear icon in step with the field: it is shown while there is text and
                // hidden when the field is empty, for example after clearImg sets the text to "".
                if (nameEdit.getText().length() > 0) {
                	nameClearImg.setVisibility(View.VISIBLE);
                } else {
                	nameClearImg.setVisibility(View.GONE);
                }
            }
        });
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the type picker over a grey background; the picker's three buttons are wired in
		// initTypeChangeView.
		case R.id.typeChangeRel:		
			greyBg.setVisibility(View.VISIBLE);
			ammeTypeContent.setVisibility(View.VISIBLE);
			break;
		case R.id.backBtn:
			// Hides the soft keyboard before finishing so it does not stay on screen; the hide
			// call needs the focused view's window token, so it runs only when a view has focus.
			InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			if(im.isActive()&&this.getCurrentFocus()!=null){
				im.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
			}
			finish();
			break;
		case R.id.btnCancel:
			editDialog.setVisibility(View.GONE);
			break;
		case R.id.btnConfirm:
			// A name that is blank or all whitespace is rejected with a toast, and the dialog
			// stays open so the user can correct it.
			if(nameEdit.getText().toString().trim().isEmpty()){
		    	CustomToast.showToast(this, "请输入门锁名称");
		    	return;
		    }
			// The dialog closes before the network check, so an offline confirm still closes it;
			// the typed text stays in nameEdit.
			editDialog.setVisibility(View.GONE);
			if (!MyUtil.isNetworkAvailable(this)) {
	            CustomToast.showToast(this, "网络异常，请确保网络通畅");
	        } else {
	        	modifyAmmeterInfo(NAME_MODIFY);
	        }
			break;
		case R.id.clearImg:
            nameEdit.setText("");
            break;
        case R.id.ammeterNameRel:
        	// Prefills the editor with the name currently shown, so confirming without changes
        	// resends the same name.
        	nameEdit.setText(ammeterNameTv.getText().toString());
        	editDialog.setVisibility(View.VISIBLE);
        	break;
		default:
			break;
		}

	}
	
	// 登录过期后需要的方法
	public void tokenOverduWork() {
		// Clears the stored token so that later requests built from prefs send an empty token,
		// then opens the login screen with isTokenOverdue set; this activity itself is not
		// finished here.
		SharedPreferences.Editor editor = spUser.edit();
		editor.putString("token", "");
		editor.commit();
		Intent intent = new Intent();
		intent.putExtra("isTokenOverdue", true);
		intent.setClass(AmmeterInfoActivity.this, LoginActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter, R.anim.exit);
	}
	
	/**
	 * Called by Volley at send time: emCode comes from the Intent, and userId and token come from
	 * prefs with "" as the default.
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
			// The queue is created on first use and reused by both getAmmeterInfo and
			// modifyAmmeterInfo, so onDestroy has a single queue to stop.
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
						// On success, data.emName fills both the label and the edit field, and
						// data.emType picks the type label by the same rule as the offline path.
						if (status == 200) {// 成功
							loadingDialog.dimissSuc("读取成功");
							JSONObject dataObject=jsonObjResult.getJSONObject("data");
							ammeterNameTv.setText(dataObject.getString("emName"));
							nameEdit.setText(dataObject.getString("emName"));
							if(dataObject.getString("emType").equals("summeter")){
								ammterType.setText("总表");
								
							}else{
								ammterType.setText("分表");
							}
						} else {
							// On a non-200 status, the server's message is shown and the views
							// fall back to the Intent extras; a 410 status additionally sends the
							// user to login.
							loadingDialog.dimissFail(jsonObjResult.getString("message"));
							ammeterNameTv.setText(getIntent().getStringExtra("emname"));
				        	if(getIntent().getStringExtra("emtype").equals("summeter")){
				    			ammterType.setText("总表");
				    		}else{
				    			ammterType.setText("分表");
				    		}
							if (status == 410) { // 令牌过期
								tokenOverduWork();
							}
						}

					} catch (JSONException e) {
						// Thrown for a malformed body or a missing key; the dialog still closes
						// with a failure message, and the views keep whatever was set before the
						// exception.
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
					// Volley calls this when it builds the body, so the map reflects the prefs and
					// Intent at send time.
					return getAmmeterInfoParam();
				}
			};

			// 30-second timeout, 0 retries and a backoff multiplier of 1.0: a slow or failed
			// request is reported once and never re-sent.
			RetryPolicy mPolicy = new DefaultRetryPolicy(30 * 1000, 0, 1.0f);
			stringRequest.setRetryPolicy(mPolicy);
			mQueue.add(stringRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * TYPE_MODIFY sends the current emtype field; any other value sends the trimmed name, so an
	 * entry of "  Room 3 " is sent as "Room 3".
	 */
	public Map<String, String> modifyAmmeterInfoParam(int modifyType) {
		Map<String, String> map = new HashMap<String, String>();
		
		map.put("op", "YUpdateEmInfo");
		map.put("emCode", getIntent().getStringExtra("emCode"));
		if(modifyType==TYPE_MODIFY){
			map.put("emtype",emtype);
		}else{
			map.put("emName", nameEdit.getText().toString().trim());
		}
		map.put("userId", spUser.getString("userId", ""));
		map.put("token", spUser.getString("token", ""));

		return map;
	}
	
	public void modifyAmmeterInfo(final int modifyType) {
		// A fresh dialog is shown for every modify, ahead of the try block, so it is visible even
		// while the queue is being created.
		loadingDialog= new LoadingDialog(this,"正在修改");
		loadingDialog.show();
		try {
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
							loadingDialog.dimissSuc("修改成功");
							// Only a rename updates the label here; a type change has already set
							// its label before the request and leaves it unchanged on failure.
							if(modifyType==NAME_MODIFY){
								ammeterNameTv.setText(nameEdit.getText().toString().trim());
							}
							
						} else {
							loadingDialog.dimissFail(jsonObjResult.getString("message"));
							if (status == 410) { // 令牌过期
								tokenOverduWork();
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
						loadingDialog.dimissFail("修改失败");
						
					}
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					loadingDialog.dimissFail("修改失败");
				}
			};

			StringRequest stringRequest = new StringRequest(
					Request.Method.POST, jalsavelUrl, listener,
					errorListener) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					// modifyType is captured as final so that getParams and the response listener
					// act on the same kind of change.
					return modifyAmmeterInfoParam(modifyType);
				}
			};

			RetryPolicy mPolicy = new DefaultRetryPolicy(30 * 1000, 0, 1.0f);
			stringRequest.setRetryPolicy(mPolicy);
			mQueue.add(stringRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Wires the picker's cancel, total and part buttons; each one hides greyBg and the panel
	 * before doing anything else.
	 */
	private void initTypeChangeView(){
		LinearLayout btnTypeChangeCancel=(LinearLayout) findViewById(R.id.btnTypeChangeCancel);
		btnTypeChangeCancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
		 		findViewById(R.id.ammeTypeContent).setVisibility(View.GONE);
			}
		});
		LinearLayout btnTotal=(LinearLayout) findViewById(R.id.btnTotal);
		btnTotal.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
		 		findViewById(R.id.ammeTypeContent).setVisibility(View.GONE);
		 		if (!MyUtil.isNetworkAvailable(AmmeterInfoActivity.this)) {
		            CustomToast.showToast(AmmeterInfoActivity.this, "网络异常，请确保网络通畅");
		        } else {
		        	// emtype and the label are set before the request because getParams reads
		        	// emtype when Volley sends the request.
		        	emtype="summeter";
		        	ammterType.setText("总表");
		        	modifyAmmeterInfo(TYPE_MODIFY);
		        }
			}
		});
		LinearLayout btnPart=(LinearLayout) findViewById(R.id.btnPart);
		btnPart.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
		 		findViewById(R.id.ammeTypeContent).setVisibility(View.GONE);
		 		if (!MyUtil.isNetworkAvailable(AmmeterInfoActivity.this)) {
		            CustomToast.showToast(AmmeterInfoActivity.this, "网络异常，请确保网络通畅");
		        } else {
		        	emtype="submeter";
		        	ammterType.setText("分表");
		        	modifyAmmeterInfo(TYPE_MODIFY);
		        }
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mQueue is null when no request was ever made, for example after an offline start with no
		// edits; stop() halts the queue's dispatchers.
		if (mQueue != null) {
			mQueue.stop();
		}
	}
}
