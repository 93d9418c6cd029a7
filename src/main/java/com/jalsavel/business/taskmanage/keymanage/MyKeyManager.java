/*
 * Drives the send-key form on the key management screen. The constructor reads the server address
 * from the user preferences and binds the form views from the hosting Activity's layout. It also
 * wires a radio group that switches between an internal assignee and an external person with a
 * phone number. A click on the send button validates the use count and the recipient, then
 * disables the button and calls sendBleTask. sendBleTask POSTs the parameters that getSendParam
 * builds. On the reply it handles an expired login, either texts the gain code or shows a toast,
 * and clears the form. The success, error and parse-failure paths all re-enable the button.
 */
package com.jalsavel.business.taskmanage.keymanage;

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
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.DatePickerView;
import com.jalsavel.business.view.peopleselect.MyPeopleSelect;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发钥匙
 *
 */
class MyKeyManager implements View.OnClickListener {

    /**
     * Must be an Activity, because the constructor and the reply handlers cast it to one.
     */
    Context context;

    // 是否是内部（内部人员或外部人员）
    int isInner = 1;
    // 发送钥匙服务器的地址
    String jalsavelUrl;

    EditText phoneEt, usePeopleWaibuEt, zhipaiEt, useNumber;
    // 可用次数
    int openNum = 0;
    /**
     * Written by getSendParam and read by the success listener, so it reflects the recipient type
     * of the last request whose parameters were built.
     */
    boolean needSendSms = false;
    DatePickerView keyyxqDpv;
    ImageButton btnFsKey;
    RadioGroup radioGroup;
    RadioButton neibuPeo, waibuPeo;

    RelativeLayout neibuRel, waibuRel;
    SharedPreferences spUser;
    // 选择人员
    MyPeopleSelect peopleSelect;
    /**
     * Holds the id of the user picked in peopleSelect, which is sent as assignUserId.
     */
    TextView peopleIdTv;

    public MyKeyManager(Context context) {
        this.context = context;
        spUser = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        // Falls back to MyEntity.jalsavelUrl when no address is stored.
        jalsavelUrl = spUser.getString("jalsavelUrl", MyEntity.jalsavelUrl);
        Activity act = (Activity) context;
        keyyxqDpv = (DatePickerView) act.findViewById(R.id.keyyxqDpv);
        keyyxqDpv.setType(DatePickerView.TYPE_DEFAULT);
        keyyxqDpv.showKeyView();
        useNumber = (EditText) act.findViewById(R.id.useNumber);
        zhipaiEt = (EditText) act.findViewById(R.id.zhipaiEt);
        zhipaiEt.setOnClickListener(this);
        neibuRel = (RelativeLayout) act.findViewById(R.id.neibuRel);
        waibuRel = (RelativeLayout) act.findViewById(R.id.waibuRel);
        radioGroup = (RadioGroup) act.findViewById(R.id.radioGroup);
        // neibuPeo is assigned further down in this constructor; the listener reads it only when
        // the checked button changes.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == neibuPeo.getId()) {
                    isInner = 1;
                    neibuRel.setVisibility(View.VISIBLE);
                    waibuRel.setVisibility(View.GONE);
                } else {
                    isInner = 0;
                    neibuRel.setVisibility(View.GONE);
                    waibuRel.setVisibility(View.VISIBLE);
                }

            }
        });
        neibuPeo = (RadioButton) act.findViewById(R.id.neibuPeople);
        waibuPeo = (RadioButton) act.findViewById(R.id.waibuPeople);
        phoneEt = (EditText) act.findViewById(R.id.phoneEt);
        usePeopleWaibuEt = (EditText) act.findViewById(R.id.usePeopleWaibuEt);
        btnFsKey = (ImageButton) act.findViewById(R.id.btnFsKey);
        btnFsKey.setOnClickListener(this);

        peopleSelect = new MyPeopleSelect(context);
        peopleSelect.initUserData();
        peopleIdTv = (TextView) act.findViewById(R.id.peopleIdTv);
    }

    /**
     * Created on the first send and reused for later sends.
     */
    RequestQueue mQueue;

    /**
     * Posts the send request to jalsavelUrl. The queue is created on the first call and reused
     * after that.
     */
    public void sendBleTask() {
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(context);
        }
        Response.Listener<String> succesListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Only the reply length is logged, not the body, because the body carries the
                    // gain code.
                    Log.d("发放结果", "length: " + response.length()); // the reply carries the gain code
                    JSONObject js = new JSONObject(response);
                    int status = js.getInt("status");
                    if (status != 200) {
                        // "status": 410,//认证过期,请重新登录
                        CustomToast.showToast(context,
                                js.getString("message"));
                        // Status 410 clears the stored token and opens LoginActivity with
                        // isTokenOverdue set; the server message is shown before that.
                        if (status == 410) {
                            SharedPreferences.Editor editer = spUser.edit();
                            editer.putString("token", "");
                            editer.commit();
                            Intent intent = new Intent();
                            intent.putExtra("isTokenOverdue", true);
                            intent.setClass(context, LoginActivity.class);
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                    } else {
                        if (needSendSms) {
                            // For external recipients the gain code is taken from data.gainCode
                            // and texted to the trimmed phone number, and no success toast is
                            // shown.
                            String gainCode = js.getJSONObject("data").getString("gainCode");
                            String message = "您的钥匙提取码为" + gainCode + "，请下载\"示例应用\"后输入提取码进行提取。\"下载地址:http://download.example/app\"";
                            MyUtil.sendSMS(context, message, phoneEt.getText().toString().trim());
                        } else

                            CustomToast.showToast(context, "发送成功");
                        // Resets the assignee field to the placeholder text that onClick checks to
                        // detect that no one has been picked.
                        zhipaiEt.setText("请选择指派人员");
                        usePeopleWaibuEt.setText("");
                        phoneEt.setText("");
                        useNumber.setText("");
                    }
                    // Re-enables the send button that onClick disabled. The error listener and
                    // an unreadable reply do the same.
                    btnFsKey.setBackgroundResource(R.drawable.fasong_selector);
                    btnFsKey.setOnClickListener(MyKeyManager.this);
                } catch (JSONException e) {
                    e.printStackTrace();
                    CustomToast.showToast(context, "任务生成失败");
                    btnFsKey.setBackgroundResource(R.drawable.fasong_selector);
                    btnFsKey.setOnClickListener(MyKeyManager.this);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CustomToast.showToast(context, "任务生成失败");
                btnFsKey.setBackgroundResource(R.drawable.fasong_selector);
                btnFsKey.setOnClickListener(MyKeyManager.this);
            }
        };
        StringRequest myReq = new StringRequest(Request.Method.POST, jalsavelUrl,
                succesListener, errorListener) {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                return getSendParam();
            }


        };
        // Sets a 10 second timeout, zero retries and a backoff multiplier of 1, so each click
        // makes a single attempt.
        myReq.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1));
        mQueue.add(myReq);
    }

    /**
     * Builds the POST body when Volley asks for the request parameters. number comes from the
     * launching intent's extra, and userId and token come from the user preferences. Internal
     * sends add assignUserId; external sends add outerUserName and phone and set needSendSms to
     * true. If anything throws, the keys added so far are still returned.
     */
    private Map<String, String> getSendParam() {
        Map<String, String> map = new HashMap<String, String>();
        try {
            String number = ((Activity) context).getIntent().getStringExtra("number");
            map.put("op", "YGetBleKey");
            map.put("number", number);
            map.put("userId", spUser.getString("userId", ""));
            map.put("token", spUser.getString("token", ""));
            map.put("startDate", keyyxqDpv.getStartTime());
            map.put("endDate", keyyxqDpv.getEndTime());
            // 是否是内部用户 0：否 1：是
            map.put("isInner", String.valueOf(isInner));
            if (isInner == 1) {// 内部
                map.put("assignUserId", peopleIdTv.getText().toString());
                // isNowOpen is "0" in both branches.
                map.put("isNowOpen", "0");
                needSendSms = false;
            } else {
                map.put("outerUserName", usePeopleWaibuEt
                        .getText().toString().trim());
                map.put("phone", phoneEt.getText().toString());
                map.put("isNowOpen", "0");
                needSendSms = true;
            }
            map.put("openNum", String.valueOf(openNum));
            // 日志中不输出token
            Map<String, String> logMap = new HashMap<String, String>(map);
            logMap.remove("token");
            Log.d("fafangMap", logMap.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnFsKey:
                // A blank field means a count of 0. Text that is not a number, such as "abc",
                // shows the range toast and stops the send.
                if (!useNumber.getText().toString().equals("")) {
                    try {
                        openNum = Integer.parseInt(useNumber.getText().toString());
                    } catch (NumberFormatException e) {
                        CustomToast.showToast(context, "次数不在可用范围内");
                        return;
                    }
                } else {
                    openNum = 0;
                }
                // For example, "150" parses to 150, fails this check and is not sent, while "100"
                // passes.
                if (openNum < 0 || openNum > 100) {
                    CustomToast.showToast(context, "次数不在可用范围内");
                    return;
                }

                // 判断手机码的合法
                if (isInner == 0) {
                    if (!MyUtil.phoneCheck(context,
                            phoneEt.getText().toString().trim())) {
                        return;
                    }
                } else {
                    if (zhipaiEt.getText().toString()
                            .equals("请选择指派人员")) {
                        CustomToast.showToast(context, "请选择指派人员");
                        return;
                    }
                }
                // Removing the listener blocks repeated clicks while the request runs. Both reply
                // listeners restore the drawable and the listener.
                btnFsKey.setBackgroundResource(R.drawable.btn_fasong_pre);
                btnFsKey.setOnClickListener(null);
                sendBleTask();
                break;
            case R.id.zhipaiEt:
                // The picker writes the chosen name into zhipaiEt and the id into peopleIdTv.
                peopleSelect.showUserSelView(zhipaiEt, peopleIdTv);
                break;
            default:
                break;
        }

    }
}
