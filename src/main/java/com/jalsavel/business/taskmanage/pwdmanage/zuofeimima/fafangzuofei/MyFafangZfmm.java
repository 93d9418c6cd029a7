/*
 * Runs the form that issues a void-password task for one existing task, reading taskId, endTime
 * and status from the hosting Activity's intent. The constructor binds views, shows the current
 * time as the start and the passed endTime as the end, and shows the issue-method radio group only
 * for status 1 or 2. Clicking the issue button checks the assignee and the network, then
 * sendDelPwdTask posts getZuofeiParam's fields to the stored server URL through a lazily created
 * Volley queue. A 200 status finishes the Activity with RESULT_REFRESH; 410 blanks the saved token
 * and opens LoginActivity.
 */
package com.jalsavel.business.taskmanage.pwdmanage.zuofeimima.fafangzuofei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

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
import com.jalsavel.business.view.peopleselect.MyPeopleSelect;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFafangZfmm implements View.OnClickListener {
	/**
	 * Result code passed to setResult after a successful send, seen by the Activity that started
	 * this screen with request code 0.
	 */
	final private int RESULT_REFRESH = 111;
	Context context;
	SharedPreferences spUser;
	String jalsavelUrl;
	/**
	 * Created on the first send and reused after that; FafangZuofeiActivity.onDestroy stops it
	 * only when it is non-null.
	 */
	RequestQueue mQueue;
	EditText zhipaiEt;//指派人员
	TextView tipsTv;

	ImageButton btnFafangZuofei;//发放
	
	MyPeopleSelect peopleSelect;//人员选择弹框
	TextView peopleIdTv;//人员id
	TextView validStart;//生效时间
	TextView validEnd;//失效时间
	RadioGroup rgPeo;
	RadioButton neibuPeoRadio;
	RadioButton gateWayRadio;

	public MyFafangZfmm(Context context) {
		this.context = context;
		spUser = context
				.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
		// Falls back to MyEntity.jalsavelUrl when no server URL is saved in the user preferences.
		jalsavelUrl = spUser.getString("jalsavelUrl", MyEntity.jalsavelUrl);

		zhipaiEt = (EditText) ((Activity) context)
				.findViewById(R.id.zhipaiEt);
		zhipaiEt.setOnClickListener(this);

		btnFafangZuofei = (ImageButton) ((Activity) context)
				.findViewById(R.id.btnFafangZuofei);
		btnFafangZuofei.setOnClickListener(this);

		peopleSelect = new MyPeopleSelect(context);
		peopleSelect.initUserData();

		peopleIdTv = (TextView) ((Activity) context).findViewById(R.id.peopleIdTv);
		validStart = (TextView) ((Activity) context).findViewById(R.id.validStart);
		validEnd = (TextView) ((Activity) context).findViewById(R.id.validEnd);

		// The start time is display only, formatted as yyyy-MM-dd HH:mm:ss; getZuofeiParam sends
		// no time fields.
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String start = sdf.format(calendar.getTime());
		validStart.setText("生效时间 :  " + start);
		// A missing endTime extra shows as null after the label.
		String end = ((Activity) context).getIntent().getStringExtra("endTime");
		validEnd.setText("失效时间 :  " + end);

		initRadioView();
	}

	//发放方式选择
	private void initRadioView() {
		tipsTv = (TextView) ((Activity) context).findViewById(R.id.tipsTv);
		rgPeo = (RadioGroup) ((Activity) context).findViewById(R.id.rgPeo);
		neibuPeoRadio = (RadioButton) ((Activity) context).findViewById(R.id.neibuPeoRadio);
		gateWayRadio = (RadioButton) ((Activity) context).findViewById(R.id.gateWayRadio);

		//监听事件
		rgPeo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Internal-staff mode shows the assignee field and any other choice hides it,
				// matching onClick, which skips the assignee check when the gateway radio is
				// checked.
				if (checkedId == neibuPeoRadio.getId()) {
					zhipaiEt.setVisibility(View.VISIBLE);
					tipsTv.setText("指派人员执行作废任务后，密码才会失效");
				} else {
					zhipaiEt.setVisibility(View.GONE);
					tipsTv.setText("可在发放记录中查看密码状态");
				}
			}
		});
		
		//根据状态显示是否可选内部人员发放
		Log.d("status", ((Activity) context).getIntent().getStringExtra("status"));
		// The intent must carry a status extra, or equals throws; the radio group is visible only
		// for the values 1 and 2.
		if (((Activity) context).getIntent().getStringExtra("status").equals("1")
				|| ((Activity) context).getIntent().getStringExtra("status").equals("2")) {
			rgPeo.setVisibility(View.VISIBLE);
		} else {
			rgPeo.setVisibility(View.GONE);
		}
	}

	public void sendDelPwdTask() {
		if (mQueue == null) {
			mQueue = Volley.newRequestQueue(context);
		}

		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String s) {
				try {
					Log.d("response", s);
					JSONObject object = new JSONObject(s);
					// status is a field of the JSON body, not the HTTP status; a body without it
					// throws JSONException and ends in the catch below.
					int status = object.getInt("status");
					if (status == 200) {
						CustomToast.showToast(context, "发放成功");
						((Activity) context).setResult(RESULT_REFRESH);
						((Activity) context).finish();

					} else {
						CustomToast.showToast(context, object.getString("message"));
						if (status == 410) {
							// The saved token is blanked before LoginActivity opens with
							// isTokenOverdue set, so later requests send an empty token.
							SharedPreferences.Editor editor = spUser.edit();
							editor.putString("token", "");
							editor.commit();

							Intent intent = new Intent();
							intent.putExtra("isTokenOverdue", true);
							intent.setClass(context, LoginActivity.class);
							context.startActivity(intent);
							((Activity) context).overridePendingTransition(
									R.anim.enter, R.anim.exit);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					CustomToast.showToast(context, "服务器返回数据格式错误");
				}
			}

		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A timeout gets its own message; every other Volley error shows the generic
				// send-failed toast.
				if (error instanceof TimeoutError) {
					CustomToast.showToast(context, "请求超时");
				} else {
					CustomToast.showToast(context, "发放失败");
				}
			}
		};
		StringRequest stringRequest = new StringRequest(Request.Method.POST, jalsavelUrl,
				listener, errorListener) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley encodes the returned map as the form body of the POST.
				return getZuofeiParam();
			}
		};

		// 设置超时时间，不重试
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
				0,
				1.0f));
		mQueue.add(stringRequest);

	}

	private Map<String, String> getZuofeiParam() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "YDelPwdTask");
		map.put("userId", spUser.getString("userId", ""));
		map.put("token", spUser.getString("token", ""));
		map.put("isNowOpen", "0");
		map.put("taskId", ((Activity) context).getIntent().getStringExtra("taskId"));

		// Exactly one of isGwWay or assignUserId is added: gateway mode sends isGwWay as 1,
		// otherwise the text of peopleIdTv becomes assignUserId.
		if (gateWayRadio.isChecked()) {//网关方式作废
			map.put("isGwWay", "1");
		}else{//指派人员作废
			map.put("assignUserId", peopleIdTv.getText().toString());
		}
		
		// The log copy drops token so the printed map shows every other field, while the returned
		// map keeps it.
		Map<String, String> logMap = new HashMap<String, String>(map);
		logMap.remove("token");
		Log.d("delPwdTask", logMap.toString());
		return map;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.zhipaiEt:
			// The selector receives zhipaiEt and peopleIdTv, the two views the assignee check and
			// getZuofeiParam later read.
			peopleSelect.showUserSelView(zhipaiEt, peopleIdTv);
			break;

		case R.id.btnFafangZuofei:
			if (!gateWayRadio.isChecked()) {
				// An assignee field still showing its prompt text means no one was picked; gateway
				// mode skips this check.
				if (zhipaiEt.getText().toString().equals("请选择指派人员")) {
					CustomToast.showToast(context, "请选择指派人员");
					return;
				}
			}

			// A send with no network is refused here, before any request queue is created.
			if (!MyUtil.isNetworkAvailable(context)) {
				CustomToast.showToast(context, "请求失败，请检查网络是否正常");
				return;
			}

			sendDelPwdTask();
			break;

		default:
			break;
		}
	}

}
