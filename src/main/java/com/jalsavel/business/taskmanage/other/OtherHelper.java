/*
 * Runs three lock operations from one screen: time sync, log upload and unbinding, each shown only
 * if the saved privilegeList grants it. Time sync posts a YSetTime request to the server, sends
 * the returned command to the lock over Bluetooth on a worker thread, updates the button on the UI
 * thread and reports the outcome back with YTaskSuc. Log upload is handed to ZkLogGet, and
 * unbinding posts YUnBindMac once the confirm dialog is accepted. The visibility of the two
 * spinner images marks which button operation is running, so the buttons never start a sync and a
 * log read together.
 */
package com.jalsavel.business.taskmanage.other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalsavel.lockprotocol.BitConverter;
import cn.jalsavel.lockprotocol.BleLockConnector;
import cn.jalsavel.lockprotocol.BriefDate;
import cn.jalsavel.lockprotocol.LockCommSyncTime;
import cn.jalsavel.lockprotocol.LockCommSyncTimeResponse;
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
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.logs.ZkLogGet;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.DelCallback;
import com.jalsavel.business.view.DelView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 其他操作（授时、日志上传、解绑）的Helper
 *
 */
class OtherHelper implements View.OnClickListener{

    Context context;
    Activity activity;
    ImageView circleTimeImg;
    BleLockConnector lockConnector; // 蓝牙操作类
    RequestQueue mQueue;
    ImageButton logUploadBtn,shoushiImg;
    TextView taskResultTv,shoushiTv;
    RelativeLayout btnUnbind,logUploadView;
    /**
     * Holds the data object of the last successful YSetTime reply and stays null until one
     * arrives; the result report reads taskId, number, sheetId and opType from it.
     */
    JSONObject taskTimeData = null;
    /**
     * errMsg is the message sent with the next result report, and each sync outcome overwrites it.
     * execLockCmdRet is set only after a successful sync, so later failure reports carry the last
     * stored value, or an empty string if no sync has succeeded.
     */
    String jalsavelUrl,macAddress,logIdxServer,errMsg ="请求出错", execLockCmdRet = "";
    ImageView circleLogImg;
    SharedPreferences spUser;
    Intent intent;
    ZkLogGet zkLogGet;
    DelView zuofeiDialog;

    /**
     * The context must be an Activity whose layout is already set, because the constructor casts
     * it and finds every view there.
     */
    public OtherHelper(final Context context) {
        this.context = context;
        this.activity = (Activity) context;
        intent = activity.getIntent();
        macAddress = intent.getStringExtra("mac");
        lockConnector = BleLockConnector.create(context,macAddress);
        spUser = context.getSharedPreferences(MyEntity.UserFile,Context.MODE_PRIVATE);
        // A server URL saved in preferences takes precedence over the MyEntity default. All three
        // request types go to this one URL and are told apart by the op field.
        jalsavelUrl = spUser.getString("jalsavelUrl", MyEntity.jalsavelUrl);

        // 授时
        shoushiImg = (ImageButton)activity.findViewById(R.id.shoushiImg);
        shoushiImg.setOnClickListener(this);
        shoushiTv = (TextView)activity.findViewById(R.id.shoushiTv);
        circleTimeImg = (ImageView) activity.findViewById(R.id.circleTimeImg);

        // 日志上传
        logUploadView = (RelativeLayout) activity.findViewById(R.id.btnLogUpload);
        circleLogImg = (ImageView) logUploadView.findViewById(R.id.taskAnima);
        logUploadBtn = (ImageButton) logUploadView.findViewById(R.id.taskImg);
        taskResultTv = (TextView) logUploadView.findViewById(R.id.taskResultTv);
        logUploadBtn.setOnClickListener(this); // 点击事件
        // 解绑
        btnUnbind = (RelativeLayout)activity.findViewById(R.id.btnUnbind);
        btnUnbind.setOnClickListener(this);
        zuofeiDialog = (DelView) activity.findViewById(R.id.zuofeiDialog);
        zuofeiDialog.setDelTxt("确定");
        zuofeiDialog.setDelTitle("确认要解绑该门锁吗？");
        // Accepting this dialog is the only path to unBindLock; tapping btnUnbind only shows the
        // dialog.
        zuofeiDialog.setDelCallback(new DelCallback() {
            @Override
            public void doConfirm() {
                unBindLock();
            }
        });

        macAddress = activity.getIntent().getStringExtra("mac");
        logIdxServer = activity.getIntent().getStringExtra("logidx");
        zkLogGet = new ZkLogGet(macAddress,context, logUploadView);

        initAuthorityView();
    }

    /**
     * Hides each operation whose privilege code is absent from the saved privilegeList. The check
     * is a substring match, so an empty or missing list hides all three. The shared divider is
     * hidden when either log upload or time sync is hidden.
     */
    private void initAuthorityView() {
        String privilegeList = spUser.getString("privilegeList","");
        if(!privilegeList.contains("slog")){
            RelativeLayout btnLogUpload = (RelativeLayout) ((Activity)context).findViewById(R.id.btnLogUpload);
            btnLogUpload.setVisibility(View.GONE);
            ((Activity)context).findViewById(R.id.divider).setVisibility(View.GONE);
        }
        if(!privilegeList.contains("stime")){
            RelativeLayout btnShoushi = (RelativeLayout) ((Activity)context).findViewById(R.id.btnShoushi);
            btnShoushi.setVisibility(View.GONE);
            ((Activity)context).findViewById(R.id.divider).setVisibility(View.GONE);
        }
        if(!privilegeList.contains("unbind")){
            RelativeLayout btnUnbind = (RelativeLayout) ((Activity)context).findViewById(R.id.btnUnbind);
            btnUnbind.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.taskImg:
                // Each Bluetooth action must pass MyUtil.bleCheck first; if it fails, the tap is
                // dropped.
                if(!MyUtil.bleCheck(activity)){
                    return;
                }
                if(circleTimeImg.getVisibility()==View.VISIBLE){  // 正在授时
                    CustomToast.showToast(context,"请等待授时完成");
                    return;
                }
                // A read starts only when the log spinner is hidden and the result label contains
                // neither 成功 nor 失败. Taps during a read, or while a result is still on the label,
                // are ignored.
                if(circleLogImg.getVisibility()==View.GONE
                        && !taskResultTv.getText().toString().contains("成功")
                        && !taskResultTv.getText().toString().contains("失败")){
                    MyUtil.startAnima(circleLogImg, context);
                    // The read runs on a new single-thread executor because waiting on the shared
                    // flags blocks. If MyEntity.isReading is set, it is cleared first and the read
                    // waits for isReady. The logidx extra must be a decimal number, otherwise
                    // Long.parseLong throws.
                    Executors.newSingleThreadExecutor().execute(new Runnable(){
                        @Override
                        public void run() {
                            if(MyEntity.isReading){
                                MyEntity.isReading = false;
                                // This loop has no time limit: it polls every 200 ms until
                                // MyEntity.isReady becomes true.
                                while(!MyEntity.isReady){
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                zkLogGet.setTaskView(logUploadView);
                                zkLogGet.getLockLogs(Long.parseLong(logIdxServer), null);
                            }else{
                                zkLogGet.setTaskView(logUploadView);
                                zkLogGet.getLockLogs(Long.parseLong(logIdxServer), null);
                            }
                        }
                    });

                }
                break;
            case R.id.shoushiImg:
                if(!MyUtil.bleCheck(activity)){
                    return;
                }
                // These are the same guards as the log button's: a running log read blocks a sync,
                // and a sync starts only when its spinner is hidden and its label shows no earlier
                // result.
                if(circleLogImg.getVisibility()==View.VISIBLE){  // 正在日志读取
                    CustomToast.showToast(context,"请等待日志读取完成");
                    return;
                }
                if(circleTimeImg.getVisibility()==View.GONE
                        && !shoushiTv.getText().toString().contains("成功")
                        && !shoushiTv.getText().toString().contains("失败")){
                    MyUtil.startAnima(circleTimeImg, context);
                    getSyncTimeKey();
                }
                break;
            case R.id.btnUnbind:
                zuofeiDialog.show();
                break;
        }
    }

    /**
     * First step of time sync. Volley delivers the reply on the main thread, and the reply either
     * marks the button as failed or hands setTimeCmd to syncTimeToLock on a worker thread.
     */
    public void getSyncTimeKey(){

        // 判断网络是否可用
        if(!MyUtil.isNetworkAvailable(context)){
            CustomToast.showToast(context, "不能访问网络了，请确保网络通畅");
            return;
        }
        // The queue is created on first use and is shared by the sync-key and unbind requests.
        if(mQueue==null){
            mQueue = Volley.newRequestQueue(context);
        }
        Response.Listener<String> listener = new Response.Listener<String>(){
            @Override
            public void onResponse(final String response) {
                try {
                    Log.d("response",response);
                    JSONObject result = new JSONObject(response);
                    final int status = result.getInt("status");
                    // Any status other than 200 counts as a failure: the spinner stops, the
                    // server's message is shown, and the button shows failure for 3 seconds before
                    // going back to normal.
                    if(status!=200){
                        MyUtil.stopAnima(circleTimeImg);
                        CustomToast.showToast(context, result.getString("message"));
                        // 410 means the token is no longer accepted: the saved token is cleared
                        // and the login screen opens with isTokenOverdue set. The failure display
                        // below still runs for this screen.
                        if(status == 410){  //  token过期/没有登陆了
                            SharedPreferences.Editor editor = spUser.edit();
                            editor.putString("token", "");
                            editor.commit();

                            // 跳转到登录界面
                            Intent it = new Intent();
                            it.putExtra("isTokenOverdue", true);
                            it.setClass(context, LoginActivity.class);
                            context.startActivity(it);
                            ((Activity)context).overridePendingTransition(R.anim.enter,R.anim.exit);
                        }
                        shoushiImg.setBackgroundResource(R.drawable.btn_shoushishibai);
                        shoushiTv.setText(R.string.time_set_fail);
                        shoushiTv.setTextColor(activity.getResources().getColor(R.color.failtv));
                        handler.postDelayed(new Runnable(){
                            @Override
                            public void run() {
                                shoushiImg.setBackgroundResource(R.drawable.shoushi_btn_selector);
                                shoushiTv.setText(R.string.time_set_nor);
                                shoushiTv.setTextColor(activity.getResources().getColor(R.color.nortv));
                            }
                        }, 3000);
                    }else{
                        // The data object is kept for the later result report. getString throws if
                        // setTimeCmd is missing, which ends in the catch below.
                        taskTimeData = result.getJSONObject("data");
                        final String setTimeCmd = taskTimeData.getString("setTimeCmd");
                        // The lock exchange blocks, so it runs on a worker thread, after the same
                        // isReading/isReady hand-off the log button uses.
                        Executors.newSingleThreadExecutor().execute(new Runnable(){
                            @Override
                            public void run() {
                                if(MyEntity.isReading){
                                    MyEntity.isReading = false;
                                    while(!MyEntity.isReady){
                                        try {
                                            Thread.sleep(200);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    syncTimeToLock(setTimeCmd);
                                }else{
                                    syncTimeToLock(setTimeCmd);
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing field stops the spinner and shows a generic
                    // message, but leaves the button label unchanged.
                    e.printStackTrace();
                    CustomToast.showToast(context, "获取授时命令失败");
                    MyUtil.stopAnima(circleTimeImg);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CustomToast.showToast(context, "获取授时命令失败");
                MyUtil.stopAnima(circleTimeImg);
            }
        };
        // Volley calls getParams when it builds the request body, so the form fields are produced
        // at send time rather than at this point.
        StringRequest request = new StringRequest(Request.Method.POST, jalsavelUrl,
                listener, errorListener) {
            @Override
            protected Map<String,String> getParams() throws com.android.volley.AuthFailureError {
                return getSyncTimeParam();
            }
        };
        // A 10-second timeout with no retries, so a slow server gives one failure callback instead
        // of a repeated POST; the unbind request and the report use the same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                1.0f));
        mQueue.add(request);
    }

    /**
     * Builds the YSetTime form fields: the lock number from the number extra, the current time as
     * a BriefDate string, and the saved userId and token, which are empty strings if absent.
     */
    private Map<String, String> getSyncTimeParam() {
        Map<String, String> map = new HashMap<>();
        try {
            BriefDate controlTime = BriefDate.fromNature(Calendar.getInstance().getTime());
            map.put("op","YSetTime");
            map.put("number",intent.getStringExtra("number"));//该锁编号
            map.put("controlTime",controlTime.toString());
            map.put("userId",spUser.getString("userId", ""));
            map.put("token",spUser.getString("token", ""));
            Log.d("fafangMap",map.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Runs on a worker thread: send waits for the lock's reply, and every view change is posted
     * back with runOnUiThread.
     */
    private void syncTimeToLock(String setTimeCmd){
        try {
            // 跳过前48个字符，余下部分为授时命令
            byte[] command = MyUtil.decodeBase64(setTimeCmd.substring(48));
            Date nowDate = Calendar.getInstance().getTime();
            final BriefDate controlTime = BriefDate.fromNature(nowDate);
            Log.d("fafangMap", controlTime.toString());
            // The lock receives the phone's current time taken here, not the controlTime sent with
            // the earlier server request.
            LockCommSyncTime lockCommSyncTime = new LockCommSyncTime(controlTime,command);
            // A fresh connector for macAddress is created for this send. The cast assumes the lock
            // answers a sync with a LockCommSyncTimeResponse.
            LockCommSyncTimeResponse response = (LockCommSyncTimeResponse) BleLockConnector.create(context, macAddress).send(lockCommSyncTime);
            final byte resultCode = response.getResultCode();
            // Result code 0 is success. Any other code becomes a message through
            // MyUtil.getWrongCode, is stored in errMsg and is reported as 400.
            if(resultCode == 0){
                final LockCommSyncTimeResponse finalResponse = response;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyUtil.stopAnima(circleTimeImg);
                        errMsg = "成功";
                        CustomToast.showToast(context, "锁内时间："+ finalResponse.getLockBriefTime().toString());
                        shoushiImg.setBackgroundResource(R.drawable.btn_shoushichenggong);
                        shoushiTv.setText(R.string.time_set_succ);
                        shoushiTv.setTextColor(activity.getResources().getColor(R.color.succtv));
                        handler.postDelayed(new Runnable(){
                            @Override
                            public void run() {
                                shoushiImg.setBackgroundResource(R.drawable.shoushi_btn_selector);
                                shoushiTv.setText(R.string.time_set_nor);
                                shoushiTv.setTextColor(activity.getResources().getColor(R.color.nortv));
                            }
                        }, 3000);

                        // 执行结果回传服务器
                        execLockCmdRet = BitConverter.toHexString(finalResponse.getCmdCipher(), "");
                        executeResultHuichuan("200");
                    }
                });
                // After a successful sync, this same worker thread reads the lock's logs with a
                // null task view, unlike the button-started read, which passes logUploadView.
                zkLogGet.setTaskView(null);
                zkLogGet.getLockLogs(Long.parseLong(logIdxServer), null);
            }else{
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyUtil.stopAnima(circleTimeImg);
                        errMsg = MyUtil.getWrongCode(resultCode);
                        CustomToast.showToast(context, MyUtil.getWrongCode(resultCode));
                        shoushiImg.setBackgroundResource(R.drawable.btn_shoushishibai);
                        shoushiTv.setText(R.string.time_set_fail);
                        shoushiTv.setTextColor(activity.getResources().getColor(R.color.failtv));
                        handler.postDelayed(new Runnable(){
                            @Override
                            public void run() {
                                shoushiImg.setBackgroundResource(R.drawable.shoushi_btn_selector);
                                shoushiTv.setText(R.string.time_set_nor);
                                shoushiTv.setTextColor(activity.getResources().getColor(R.color.nortv));
                            }
                        }, 3000);

                        // 执行结果回传服务器
                        executeResultHuichuan("400");
                    }
                });
            }
        } catch (LockTimeoutException e) {
            // A connection timeout and any other lock error follow the same failure path as a
            // nonzero result code, each with its own message, and are reported as 400.
            e.printStackTrace();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyUtil.stopAnima(circleTimeImg);
                    CustomToast.showToast(activity, "蓝牙连接超时");
                    errMsg = "蓝牙连接超时";
                    shoushiImg.setBackgroundResource(R.drawable.btn_shoushishibai);
                    shoushiTv.setText(R.string.time_set_fail);
                    shoushiTv.setTextColor(activity.getResources().getColor(R.color.failtv));
                    handler.postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            shoushiImg.setBackgroundResource(R.drawable.shoushi_btn_selector);
                            shoushiTv.setText(R.string.time_set_nor);
                            shoushiTv.setTextColor(activity.getResources().getColor(R.color.nortv));
                        }
                    }, 3000);

                    // 执行结果回传服务器
                    executeResultHuichuan("400");
                }
            });
        } catch (LockException e) {
            e.printStackTrace();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyUtil.stopAnima(circleTimeImg);
                    CustomToast.showToast(activity, "蓝牙通讯超时");
                    errMsg = "蓝牙通讯超时";
                    shoushiImg.setBackgroundResource(R.drawable.btn_shoushishibai);
                    shoushiTv.setText(R.string.time_set_fail);
                    shoushiTv.setTextColor(activity.getResources().getColor(R.color.failtv));
                    handler.postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            shoushiImg.setBackgroundResource(R.drawable.shoushi_btn_selector);
                            shoushiTv.setText(R.string.time_set_nor);
                            shoushiTv.setTextColor(activity.getResources().getColor(R.color.nortv));
                        }
                    }, 3000);

                    // 执行结果回传服务器
                    executeResultHuichuan("400");
                }
            });
        }
    }

    /**
     * Created on the thread that builds the helper (the UI thread here), so the postDelayed label
     * resets run there. It handles no messages of its own.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * 解绑锁
     */
    public void unBindLock(){
        // 判断网络是否可用
        if(!MyUtil.isNetworkAvailable(context)){
            CustomToast.showToast(context, "不能访问网络了，请确保网络通畅");
            return;
        }
        if(mQueue==null){
            mQueue = Volley.newRequestQueue(context);
        }
        Response.Listener<String> listener = new Response.Listener<String>(){
            @Override
            public void onResponse(final String response) {
                try {
                    Log.d("response",response);
                    JSONObject result = new JSONObject(response);
                    final int status = result.getInt("status");
                    if(status!=200){
                        CustomToast.showToast(context, result.getString("message"));
                        if(status == 410){  //  token过期/没有登陆了
                            SharedPreferences.Editor editor = spUser.edit();
                            editor.putString("token", "");
                            editor.commit();

                            // 跳转到登录界面
                            Intent it = new Intent();
                            it.putExtra("isTokenOverdue", true);
                            it.setClass(context, LoginActivity.class);
                            context.startActivity(it);
                            ((Activity)context).overridePendingTransition(R.anim.enter,R.anim.exit);
                        }
                    }else{
                        CustomToast.showToast(context, "解绑成功");
                        ((Activity)context).setResult(100);
                        ((Activity)context).finish();
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged, and no message is shown to the user.
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CustomToast.showToast(context, "任务生成失败");
            }
        };
        StringRequest request = new StringRequest(Request.Method.POST, jalsavelUrl,
                listener, errorListener) {
            @Override
            protected Map<String,String> getParams() throws com.android.volley.AuthFailureError {
                return getUnbindParam();
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                1.0f));
        mQueue.add(request);
    }

    /**
     * Uses the same identity fields as the sync request, without controlTime; missing preferences
     * become empty strings.
     */
    private Map<String, String> getUnbindParam() {
        Map<String, String> map = new HashMap<>();
        try {
            map.put("op","YUnBindMac");
            map.put("number",intent.getStringExtra("number"));//该锁编号
            map.put("userId",spUser.getString("userId", ""));
            map.put("token",spUser.getString("token", ""));
            Log.d("fafangMap",map.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * 将操作结果回传服务器
     */
    private void executeResultHuichuan(final String result){
        // A new request queue is made for every report instead of reusing mQueue; it stops once
        // the report is answered.
        final RequestQueue reportQueue = Volley.newRequestQueue(context);
        // result is "200" for success or "400" for failure. errMsg is read only when Volley builds
        // the body, which is why each caller sets errMsg before calling here. The reply is only
        // logged; a failed report is neither retried nor shown.
        Response.Listener<String> listener = new Response.Listener<String>(){
            @Override
            public void onResponse(final String response) {
                reportQueue.stop();
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    int status = jsonObject.getInt("status");
                    if(status == 200){
                        Log.d("MyTaskClickListener", "操作结果已回传至服务器");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                reportQueue.stop();
            }
        };
        StringRequest request = new StringRequest(Request.Method.POST, jalsavelUrl,
                listener, errorListener) {
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                return getHuiChuanParam(result,errMsg);
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                1.0f));
        reportQueue.add(request);
    }

    // HashMap保存operation info
    private Map<String, String> getHuiChuanParam(String result,String errMsg) {
        // taskTimeData must contain taskId, number, sheetId and opType. If one is missing, the
        // exception is caught and the map is sent with only the fields put before it; the saved
        // code preference is sent as well.
        Map<String, String> map = new HashMap<>();
        try {
            map.put("op","YTaskSuc");
            map.put("userId",spUser.getString("userId", ""));
            map.put("token",spUser.getString("token", ""));
            map.put("code",spUser.getString("code", ""));
            map.put("taskId", taskTimeData.get("taskId").toString());
            map.put("number",taskTimeData.get("number").toString());
            map.put("sheetId",taskTimeData.get("sheetId").toString());
            map.put("opType",taskTimeData.get("opType").toString());
            map.put("opInfo",getOpInfo(result,errMsg));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Wraps one outcome as a one-element JSON array string. For example, a Bluetooth timeout gives
     * an object with the current opTime, ret "400", message 蓝牙连接超时 and the last stored
     * execLockCmdRet. If building the object throws, the array is returned without it.
     */
    private String getOpInfo(String result,String errMsg) {
        JSONArray jsonArray = new JSONArray();
        try {
            BriefDate opTime = BriefDate.fromNature(Calendar.getInstance().getTime());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("opTime",opTime.toString());
            jsonObject.put("ret",result);
            jsonObject.put("message",errMsg);
            jsonObject.put("execLockCmdRet",execLockCmdRet);
            jsonArray.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }
}
