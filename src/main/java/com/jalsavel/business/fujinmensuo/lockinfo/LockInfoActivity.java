/*
 * Reads a Bluetooth lock's status, pulls its stored logs and uploads them with that status to the
 * server. onCreate starts displayLockInfo on a worker thread, which sends version, power,
 * password-info and time-sync commands and posts each result to the screen. The handler then
 * chains three steps on the main thread: fetch the starting log index from the server, read logs
 * from the lock on a worker thread, and POST the collected logs. The reading thread and the main
 * thread share lockLogs, stopLogRead and the status fields that the upload sends. Leaving the
 * screen stops any read in progress and uploads whatever is still held.
 */
package com.jalsavel.business.fujinmensuo.lockinfo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalsavel.lockprotocol.BitConverter;
import cn.jalsavel.lockprotocol.BleLockConnector;
import cn.jalsavel.lockprotocol.BriefDate;
import cn.jalsavel.lockprotocol.LockCommGetLogList;
import cn.jalsavel.lockprotocol.LockCommGetLogResponse;
import cn.jalsavel.lockprotocol.LockCommGetPower;
import cn.jalsavel.lockprotocol.LockCommGetPowerResponse;
import cn.jalsavel.lockprotocol.LockCommGetPwdInfo;
import cn.jalsavel.lockprotocol.LockCommGetPwdInfoResponse;
import cn.jalsavel.lockprotocol.LockCommGetVer;
import cn.jalsavel.lockprotocol.LockCommGetVerResponse;
import cn.jalsavel.lockprotocol.LockCommSyncTime;
import cn.jalsavel.lockprotocol.LockCommSyncTimeResponse;
import cn.jalsavel.lockprotocol.LockException;
import cn.jalsavel.lockprotocol.LockTimeoutException;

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
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.dialog.LoadingDialog;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields written on a Bluetooth worker thread (status values, lockLogs, curIdx) are read on the
 * main thread by the upload request and the handler.
 */
public class LockInfoActivity extends BaseActivity implements View.OnClickListener {
    TextView versionTv;
    TextView powerTv;
    TextView pwdCountTv;
    TextView lockTimeTv;
    TextView timeDiffTv;
    TextView lockMac;
    ImageView imgPower;

    RelativeLayout backBtn;
    LoadingDialog loadingDialog;

    RequestQueue mQueue;
    String macAddress;
    List<String> lockLogs;

    /**
     * readTime and lockTime stay empty until getLockLogs fills them, so an upload sent before that
     * point carries empty strings for both.
     */
    private String readTime = "";
    private String lockTime = "";

    /**
     * Starts at 100 and is replaced by the lock's power percentage in getLockLogs; it is sent as
     * the "quantity" upload field.
     */
    private int quantity = 100;
    private int pwdNum = 0;
    private String romversion = "";
    /**
     * Log index returned by the server's lock query; "0" is used only if reading starts before
     * that query fills it.
     */
    String logIdxServer = "0";
    /**
     * Denominator of the read progress message; it is worked out once, by the first showReadView
     * call that sets it above zero.
     */
    private int totalLogCount = 0;
    /**
     * Upper limit on logs gathered per read; the callback compares lockLogs.size() against it and
     * asks the lock for this many.
     */
    private final short LOG_WANT_COUNT = (short) 2000;

    SharedPreferences spUser;
    String jalsavelUrl;
    /**
     * Index of the most recent log record handled by the callback.
     */
    long curIdx;
    /**
     * Created lazily by displayLockInfo and reused by getLockLogs, which calls send on it directly
     * and so depends on displayLockInfo having created it first.
     */
    BleLockConnector lockConnector;
    /**
     * Set in onDestroy and returned by the log callback, where true tells the reader to stop.
     */
    private boolean stopLogRead=false;

    /**
     * Message codes for the handler, in the order the steps run: server index, then lock read,
     * then upload.
     */
    private final int GET_LOGIDX = 0;
    private final int READ_LOGS = 1;
    private final int UPLOAD_LOGS = 2;

    /**
     * Created with no Looper argument on the thread that builds the activity, so handleMessage
     * runs on the main thread. Worker threads use it to hand each stage back to that thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_LOGIDX:
                    getLogIdxByMac();
                    break;

                case READ_LOGS:
                    // The log read blocks on Bluetooth round trips, so it runs on a fresh
                    // single-thread executor rather than on the handler's thread.
                    Executors.newSingleThreadExecutor().execute(
                            new Runnable() {
                                @Override
                                public void run() {
                                    getLockLogs(logIdxServer);
                                }
                            }
                    );

                    break;
                case UPLOAD_LOGS:
                    loadingDialog.showNewMsg("开始上传日志");
                    uploadLogToServer();
                    break;
            }
        }

        ;

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lockinfo);
        initView();
    }

    private void initView() {
        spUser = getSharedPreferences(MyEntity.UserFile,
                MODE_PRIVATE);
        jalsavelUrl = spUser.getString("jalsavelUrl",
                MyEntity.jalsavelUrl);

        // Synchronized because the Bluetooth thread adds records while the main thread builds the
        // upload string or clears the list.
        lockLogs = Collections.synchronizedList(new ArrayList<String>());

        ActionBarUtil.initNormalActionbar(getSupportActionBar());
        backBtn = (RelativeLayout) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);

        TextView titleTv = (TextView) findViewById(R.id.titleTv);
        titleTv.setText("锁内信息");

        TextView btnRight = (TextView) findViewById(R.id.btnRight);
        btnRight.setVisibility(View.GONE);

        versionTv = (TextView) findViewById(R.id.versionTv);
        powerTv = (TextView) findViewById(R.id.powerTv);
        imgPower = (ImageView) findViewById(R.id.imgPower);
        pwdCountTv = (TextView) findViewById(R.id.pwdCountTv);
        lockTimeTv = (TextView) findViewById(R.id.lockTimeTv);
        timeDiffTv = (TextView) findViewById(R.id.timeDiffTv);
        lockMac = (TextView) findViewById(R.id.lockMac);

        // The lock address comes from the launching intent; every command and both server requests
        // use it.
        macAddress = getIntent().getStringExtra("deviceMac");
        lockMac.setText("锁MAC: " + macAddress);
        loadingDialog = new LoadingDialog(this, "正在读取锁信息");
        loadingDialog.show();
        // displayLockInfo sends blocking Bluetooth commands, so the first reading happens off the
        // main thread while the loading dialog shows.
        Executors.newSingleThreadExecutor().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        displayLockInfo();
                    }
                }
        );
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
        }
    }

    /**
     * Sends four commands in a fixed order and posts each reply to the UI as soon as it arrives,
     * so the fields appear one by one. Any failure stops the sequence at that command, replaces
     * the dialog with a failure message, and never starts the log stage.
     */
    private void displayLockInfo() {
        try {
            LockCommGetVer cmdRom = new LockCommGetVer();
            // Only the first call creates the connector; later calls reuse the same connection to
            // this address.
            if (lockConnector == null)
                lockConnector = BleLockConnector.create(this, macAddress);
            // send blocks this worker thread until the lock answers, and its generic response is
            // cast to the type that matches the command sent.
            final LockCommGetVerResponse getVerResp = (LockCommGetVerResponse) lockConnector.send(cmdRom);
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            versionTv.setText("固件版本 : " + getVerResp.getRomVerText());
                            versionTv.setVisibility(View.VISIBLE);

                        }
                    }
            );

            LockCommGetPower cmdGetPower = new LockCommGetPower();

            final LockCommGetPowerResponse getPowerRes = (LockCommGetPowerResponse) lockConnector.send(cmdGetPower);
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {

                            // The checks run in sequence and the last one that matches wins. For
                            // example, power 30 passes ">= 10" and then "> 20", so it ends on the
                            // 50 icon; 10 gives the 20 icon; 5 gives the low icon.
                            if (getPowerRes.getPower() < 10) {
                                imgPower.setBackgroundResource(R.drawable.icon_dianliangdi);
                            }
                            if (getPowerRes.getPower() >= 10) {
                                imgPower.setBackgroundResource(R.drawable.icon_dianliang20);
                            }
                            if (getPowerRes.getPower() > 20) {
                                imgPower.setBackgroundResource(R.drawable.icon_dianliang50);
                            }
                            if (getPowerRes.getPower() > 50) {
                                imgPower.setBackgroundResource(R.drawable.icon_dianliang100);
                            }

                            powerTv.setText("电量 : " + getPowerRes.getPower() + "%");
                            powerTv.setVisibility(View.VISIBLE);
                        }

                    }
            );

            LockCommGetPwdInfo cmdGetPwdInfo = new LockCommGetPwdInfo();

            final LockCommGetPwdInfoResponse getPwdInfoResp = (LockCommGetPwdInfoResponse) lockConnector.send(cmdGetPwdInfo);
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            pwdCountTv.setText("密码数量 : " + getPwdInfoResp.getCurrentAlreadyPwdCount());
                            pwdCountTv.setVisibility(View.VISIBLE);
                        }
                    }
            );

            LockCommSyncTime cmd_synctime = new LockCommSyncTime();
            // This time sync is built with no arguments, unlike the one in getLockLogs; its reply
            // supplies the lock time and its difference from the phone in seconds.
            final LockCommSyncTimeResponse res = (LockCommSyncTimeResponse) lockConnector.send(cmd_synctime);
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            lockTimeTv.setText("锁内时间 : " + res.getLockBriefTime().toString());

                            lockTimeTv.setVisibility(View.VISIBLE);

                            timeDiffTv.setText("手机锁时间差 : " + res.getDifferenceToLocal() + " (秒)");
                            timeDiffTv.setVisibility(View.VISIBLE);

                        }
                    }
            );
            // Reached only when all four commands succeed; it moves the next step, the server
            // index query, onto the main thread.
            handler.sendEmptyMessage(GET_LOGIDX);
        } catch (LockTimeoutException e) {
            e.printStackTrace();
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dimissFail("蓝牙连接超时");
                        }
                    }
            );
        } catch (Exception e) {
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dimissFail("蓝牙通讯异常");
                        }
                    }
            );
        }

    }

    /**
     * Runs on the main thread from the handler. It POSTs a nearby-lock query for this address and,
     * on success, stores the server log index and triggers the lock read. Status 410 clears the
     * saved token and opens the login screen with isTokenOverdue set.
     */
    public void getLogIdxByMac() {
        if (!MyUtil.isNetworkAvailable(this)) {
            loadingDialog.dimissFail("网络未连接");
            return;
        }

        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(this);
        }

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d("response", response);
                    JSONObject jsonResponse = new JSONObject(response);
                    String message = jsonResponse.getString("message");
                    int status = jsonResponse.getInt("status");

                    // Any non-200 status shows the server message and closes the dialog; the read
                    // step is not started.
                    if (status != 200) {
                        CustomToast.showToast(LockInfoActivity.this, message);
                        loadingDialog.dismiss();
                        if (status == 410) {
                            SharedPreferences.Editor editor = spUser.edit();
                            editor.putString("token", "");
                            editor.commit();
                            Intent intent = new Intent();
                            intent.putExtra("isTokenOverdue", true);
                            intent.setClass(LockInfoActivity.this,
                                    LoginActivity.class);
                            startActivity(intent);
                            LockInfoActivity.this
                                    .overridePendingTransition(R.anim.enter,
                                            R.anim.exit);
                        }
                    } else {
                        JSONObject data = jsonResponse
                                .getJSONObject("data");
                        JSONArray lockList = data
                                .getJSONArray("lockList");
                        // The request sends one address, so only the first list entry is examined;
                        // an empty list throws JSONException, which the catch below turns into a
                        // toast.
                        JSONObject lockData = (JSONObject) lockList.get(0);

                        // Goes through toString before parseInt, so errCode is accepted as either
                        // a JSON number or a numeric string.
                        int errCode = Integer.parseInt(lockData.get("errCode").toString());

                        if (errCode == 0) {    //若成功读取
                            logIdxServer = lockData.getString("logidx");
                            handler.sendEmptyMessage(READ_LOGS);
                        } else {
                            loadingDialog.dimissFail(lockData.getString("errMsg"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    CustomToast.showToast(LockInfoActivity.this, "服务器返回数据格式错误");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof TimeoutError) {
                    CustomToast.showToast(LockInfoActivity.this, "请求超时");
                } else {
                    CustomToast.showToast(LockInfoActivity.this, "请求logidx失败");
                }
            }
        };

        // Volley calls getParams when it sends the request, so the form body is built from the
        // current macAddress at that time.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, jalsavelUrl,
                listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return getLogIdParam();
            }
        };

        // 15 s timeout and zero retries: a slow server produces one TimeoutError toast rather than
        // a repeated POST.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1.0f));

        mQueue.add(stringRequest);
    }

    private Map<String, String> getLogIdParam() {
        Map<String, String> paras = new HashMap<String, String>();
        paras.put("op", "YQueryNearLock");
        // The address is wrapped as a one-element JSON array string, e.g. ["<server-form mac>"].
        paras.put("mac", "[\"" + MyUtil.changeToMacServer(macAddress) + "\"]");
        Log.d("getLogIdParam", paras.toString());
        return paras;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag stops any log read still running. Whatever has been gathered and not yet
        // uploaded is then uploaded, even when nothing was read.
        stopLogRead=true;
        uploadLogToServer();
    }

    /**
     * Updates the progress text for each batch. The total is set from the first non-empty batch: 5
     * plus hasMoreLog, or the batch size when fewer than 5 records came back. For example, 5
     * records with hasMoreLog 12 give a total of 17, and 3 records give 3.
     */
    private void showReadView(final LockCommGetLogResponse logs) {
        if (totalLogCount == 0) {
            if (logs != null && logs.logCount() != 0) {
                totalLogCount = 5 + logs.hasMoreLog();
            }

            if (logs.logCount() < 5) {
                totalLogCount = logs.logCount();
            }
        }

        logs.getLogIndexMin();
        logs.getLogIndexMax();

        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Shows hasMoreLog over the stored total, e.g. "(12/17)" after the
                            // first batch in the example above.
                            loadingDialog.showNewMsg("正在读取日志(" + logs.hasMoreLog() + "/" + totalLogCount + ")");
                        } catch (Exception e) {
                            loadingDialog.dimissFail("读取异常");
                        }

                    }
                }
        );
    }

    /**
     * Called on the reading thread for each batch from the lock. It records the batch and reports
     * whether reading should stop.
     */
    private LockCommGetLogList.IResultCallback showLogcallback = new LockCommGetLogList.IResultCallback() {
        @Override
        public boolean getLogs(LockCommGetLogResponse logs) {
            showReadView(logs);
            for (LockCommGetLogResponse.LogRecord log : logs.getLogRecord()) {
                curIdx = log.getIdx();
                // Each record becomes its hex text in double quotes with any commas removed, so
                // the list's toString later reads like a JSON string array.
                lockLogs.add(("\"" + BitConverter.toHexString(log.getLogBytes()) + "\"").replace(",", ""));
            }

            // The short limit is widened to int for the comparison. Upload starts when the lock
            // reports nothing left or exactly 2000 records are held, and both branches return the
            // same stop flag.
            if (logs.hasMoreLog() == 0 || lockLogs.size() == LOG_WANT_COUNT) {
                //读取完成，开始上传日志
                handler.sendEmptyMessage(UPLOAD_LOGS);
                return stopLogRead;
            }
            return stopLogRead;  //返回true时停止读取日志
        }
    };


    /**
     * Runs on a worker thread. It re-reads version and power, sets the lock clock to the phone
     * time, reads the password count, keeps these values for the upload, then reads logs from the
     * oldest entry at the index MyUtil.getLogIdx derives. Every failure shows "日志读取失败" and still
     * uploads whatever was gathered.
     */
    public void getLockLogs(String logIdx) {
        try {
            LockCommGetVer cmdRom = new LockCommGetVer();
            LockCommGetVerResponse getVerResp = (LockCommGetVerResponse) lockConnector.send(cmdRom);

            LockCommGetPower cmdGetPower = new LockCommGetPower();

            final LockCommGetPowerResponse getPowerRes = (LockCommGetPowerResponse) lockConnector.send(cmdGetPower);
            //读取日志前先同步并读取锁内时间、密码数量
            Calendar calendar = Calendar.getInstance();
            Date phoneDate = calendar.getTime();
            // The phone's current time becomes the value written to the lock and is also kept as
            // readTime for the upload.
            BriefDate mobBriefDate = BriefDate.fromNature(phoneDate);
            LockCommSyncTime cmd_synctime = new LockCommSyncTime(mobBriefDate, MyEntity.byteZero);
            LockCommSyncTimeResponse res = (LockCommSyncTimeResponse) lockConnector.send(cmd_synctime);
            Log.e("time,resultCode", res.getResultCode() + "");

            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");

            LockCommGetPwdInfo cmdGetPwdInfo = new LockCommGetPwdInfo();

            final LockCommGetPwdInfoResponse getPwdInfoResp = (LockCommGetPwdInfoResponse) lockConnector.send(cmdGetPwdInfo);
            pwdNum = getPwdInfoResp.getCurrentAlreadyPwdCount();

            quantity = getPowerRes.getPower();
            romversion = getVerResp.getRomVerText();
            // The lock time from the sync reply is formatted as yyyy-MM-dd HH:mm:ss for the
            // "lockTime" field.
            lockTime = sdf.format(res.getLockTime());
            readTime = mobBriefDate.toString();

            // Long.parseLong throws on a non-numeric server index; the general catch below handles
            // that like a read failure.
            LockCommGetLogList.getLogFromOldest(lockConnector, MyUtil.getLogIdx(Long.parseLong(logIdx), macAddress, this), LOG_WANT_COUNT, showLogcallback);

        } catch (LockTimeoutException e) {
            e.printStackTrace();
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog != null)
                                loadingDialog.dimissFail("日志读取失败");
                            uploadLogToServer();
                        }
                    }
            );

        } catch (LockException e) {
            e.printStackTrace();
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog != null)
                                loadingDialog.dimissFail("日志读取失败");
                            uploadLogToServer();
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null)
                        loadingDialog.dimissFail("日志读取失败");
                    uploadLogToServer();
                }
            });

        }

    }

    /**
     * Builds a fresh Volley queue on each call, separate from the mQueue field, and POSTs the
     * current logs and lock status. A 200 reply empties lockLogs and shows success; other statuses
     * show the server message. Network errors only toast and leave the dialog and the logs as they
     * are.
     */
    public void uploadLogToServer() {
        RequestQueue mQueue = Volley.newRequestQueue(this);

        Response.Listener<String> upLogListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject uploadRes = null;
                try {
                    uploadRes = new JSONObject(response);
                    Log.d("uploadLogToServer", uploadRes.toString());
                    int result = uploadRes.getInt("status");
                    if (result == 200) {
                        lockLogs.clear(); // 已上传的日志离开界面时不再重传
                        if (loadingDialog != null)
                            loadingDialog.dimissSuc("日志上传成功");
                    } else {
                        if (loadingDialog != null)
                            loadingDialog.dimissFail(uploadRes.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (loadingDialog != null)
                        loadingDialog.dimissFail("服务器返回数据无法正常解析");
                }
            }
        };
        Response.ErrorListener upLogErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof TimeoutError) {
                    CustomToast.showToast(LockInfoActivity.this, "请求服务器超时");
                } else {
                    CustomToast.showToast(LockInfoActivity.this, "请求服务器出错");
                }
            }
        };

        StringRequest upLogRequest = new StringRequest(Request.Method.POST,
                jalsavelUrl, upLogListener, upLogErrorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return getUploadParas();
            }
        };

        // 10 s timeout with zero retries, so one upload attempt is made for each call.
        upLogRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));

        mQueue.add(upLogRequest);
    }

    /**
     * Fields missing from the saved user preferences are sent as empty strings. The map is
     * returned even if an exception stops it partway, so it may hold only the keys added before
     * that point.
     */
    private Map<String, String> getUploadParas() {
        Map<String, String> paras = new HashMap<String, String>();
        try {
            paras.put("op", "YUpLogs");
            paras.put("userId", spUser.getString("userId", ""));
            paras.put("code", spUser.getString("code", ""));
            paras.put("token", spUser.getString("token", ""));
            paras.put("mac", MyUtil.changeToMacServer(macAddress));
            // The synchronized list's toString joins the entries with ", " inside brackets. For
            // example, two records give ["0A1B", "2C3D"], and an empty list gives [].
            paras.put("logs", lockLogs.toString());
            paras.put("quantity", String.valueOf(quantity));
            paras.put("romversion", romversion);
            paras.put("lockTime", lockTime);
            paras.put("readTime", readTime);
            paras.put("pwdNum", String.valueOf(pwdNum));
            // token不写入日志
            Map<String, String> logParas = new HashMap<String, String>(paras);
            logParas.remove("token");
            Log.d("logMsg", logParas.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return paras;
    }

}
