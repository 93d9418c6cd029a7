/*
 * Reads status and log records from a Bluetooth lock, stores them as a pending upload, then posts
 * every pending upload to the server and shows the result on an optional task view. getLockLogs
 * sends version, power, time-sync and password-info commands one after another, then pages through
 * the logs with showLogcallback. When paging ends, saveLogsData stores one upload entry and the
 * resume index, and uploadLogsToServer posts each stored entry with Volley. The global
 * MyEntity.isReading and isReady flags, lockLogs, curIdx, resultLogList and errMsg are shared
 * across these steps, and UI changes go through the handler or the Volley listeners.
 */
package com.jalsavel.business.logs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.manager.LoadData;
import com.jalsavel.business.manager.SaveData;
import com.jalsavel.business.toast.CustomToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZkLogGet {
    /**
     * Upper bound on records gathered in one read. It is passed to the lock as the wanted count,
     * and the callback also stops once lockLogs holds exactly this many.
     */
    private final short LOG_WANT_COUNT = 2000;
    /**
     * Message codes understood by handler, so code running off the UI thread can ask for a failure
     * display or for the animation to stop.
     */
    private final int UPDATE_LOG_FAIL_ITEM = 11;
    private final int STOP_ANIMA = 12;
    Context context;
    View taskView;
    RequestQueue mQueue;
    BleLockConnector lockConnector;
    /**
     * Each record as a double-quoted hex string. The list's toString becomes the "logs" upload
     * parameter, for example ["0A1B", "2C3D"].
     */
    List<String> lockLogs;
    long curIdx;
    SharedPreferences spUser;
    //存本地上传日志内容
    SharedPreferences spLog;
    String taskId;
    //服务器地址
    String jalsavelUrl;
    //蓝牙地址
    String macAddress;
    //电量
    private int quantity = 100;
    //固件版本
    private String romversion = "";
    //读日志时间
    private String readTime = "";
    //锁时间
    private String lockTime = "";
    //密码数量
    private int pwdNum = 0;
    /**
     * Snapshot of the locally stored entries, loaded when an upload starts. The request callbacks
     * look up their entry by index in this list.
     */
    List<Map<String, String>> resultLogList;
    ImageView taskAnima;
    ImageButton taskImg;
    ImageView taskStatusImg;
    TextView taskResultTv;
    /**
     * Shown in toasts on failure. It is reset to empty at the start of every read and overwritten
     * by each error path.
     */
    String errMsg = "请求出错";

    /**
     * The view may be null, for reads with no screen. taskView then stays null and every UI step
     * below is skipped. The server URL comes from user preferences, with MyEntity.jalsavelUrl as
     * the fallback.
     */
    public ZkLogGet(String macAddress, Context context, View view) {
        this.macAddress = macAddress;
        this.context = context;
        lockConnector = BleLockConnector.create(context, macAddress);
        lockLogs = new ArrayList<>();
        //初始化表
        spUser = context.getSharedPreferences(MyEntity.UserFile, context.MODE_PRIVATE);
        spLog = context.getSharedPreferences(MyEntity.LogFile, context.MODE_PRIVATE);
        if (view != null) {
            taskView = view;
            taskAnima = view.findViewById(R.id.taskAnima);
            taskImg = view.findViewById(R.id.taskImg);
            taskStatusImg = view.findViewById(R.id.taskStatus);
            taskResultTv = view.findViewById(R.id.taskResultTv);
        }
        jalsavelUrl = spUser.getString("jalsavelUrl", MyEntity.jalsavelUrl);
    }


    /**
     * Passing null sets taskView to null and turns off UI updates. The widget fields keep their
     * earlier values.
     */
    public void setTaskView(View view) {
        taskView = view;
        if (view != null) {
            taskView = view;
            taskAnima = view.findViewById(R.id.taskAnima);
            taskImg = view.findViewById(R.id.taskImg);
            taskStatusImg = view.findViewById(R.id.taskStatus);
            taskResultTv = view.findViewById(R.id.taskResultTv);
        }
    }

    /**
     * An entry is saved even when no records were read, so the status fields still reach the
     * server. The resume index moves only when records arrived: if the last record had index 57,
     * 58 is stored for this MAC address.
     */
    private void saveLogsData() {
        try {
            SaveData.saveLogsToLocal(getUploadParas(taskId), context);
            if (!lockLogs.isEmpty()) SaveData.saveLogIdxToLocal(context, curIdx + 1, macAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The upload is skipped with no message when the network is down (a screen's animation stops).
     * The logs stay in local storage.
     */
    private void uploadLogsToServer() {
        // 检查网络是否可用
        if (!MyUtil.isNetworkAvailable(context)) {
            if (taskView != null) {
                handler.sendEmptyMessage(STOP_ANIMA);
            }
            return;
        }
        // Every log entry saved locally is sent, each as its own POST request. The store is
        // emptied first; an entry whose upload fails is saved back.
        resultLogList = LoadData.loadLocalLogs(context);
        // Entries are already held in resultLogList, so wiping storage here loses nothing; a
        // failed or rejected upload writes its entry back through saveLogBack.
        clearLogData();
        //将每条日志上传服务器
        for (int i = 0; i < resultLogList.size(); i++) {
            uploadLogItemToServer(i);
            Log.d("logMsg", resultLogList.get(i).get("mac"));
        }
    }

    /**
     * Uses commit rather than apply, so storage is empty before any request's saveLogBack can
     * write an entry back.
     */
    private void clearLogData() {
        SharedPreferences.Editor editor = spLog.edit();
        editor.clear();
        editor.commit();
        Log.d("logMsg", "clear log");
    }

    /**
     * 获取日志
     *
     * @param logIdx 起始日志索引
     */
    public void getLockLogs(long logIdx, String bno) {
        // Each send returns its response directly, so the commands run in order on the calling
        // thread. Any exception stops the sequence and goes to initDataAfterLockError.
        lockLogs.clear();
        //用户手点的日志没有bno ,taskId为null
        if (bno != null) {
            this.taskId = bno;
        }
        // isReading stays true until the log callback finishes or an error path clears it; isReady
        // is false for the whole read.
        MyEntity.isReading = true;
        MyEntity.isReady = false;
        errMsg = "";
        try {
            LockCommGetVer lockCommGetVer = new LockCommGetVer();
            LockCommGetVerResponse resVer = (LockCommGetVerResponse) lockConnector.send(lockCommGetVer);
            //锁电量信息
            LockCommGetPower lockGetPower = new LockCommGetPower();
            LockCommGetPowerResponse responseGetPower = (LockCommGetPowerResponse) lockConnector.send(lockGetPower);
            //同步手机时间至锁
            final BriefDate curTime = BriefDate.fromNature(Calendar.getInstance().getTime());
            LockCommSyncTime lockCommSyncTime = new LockCommSyncTime(curTime, MyEntity.byteZero);
            LockCommSyncTimeResponse responseSyncTime = (LockCommSyncTimeResponse) lockConnector.send(lockCommSyncTime);
            Log.e("time,resultCode", responseSyncTime.getResultCode() + "");
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // 锁已存的全部密码
            LockCommGetPwdInfo lockCommGetPwdInfo = new LockCommGetPwdInfo();
            LockCommGetPwdInfoResponse responseGetPwdInfo = (LockCommGetPwdInfoResponse) lockConnector.send(lockCommGetPwdInfo);
            // The status fields are set only after all four commands succeed. If one fails, they
            // keep the values from the previous read, and the error path saves those values.
            pwdNum = responseGetPwdInfo.getCurrentAlreadyPwdCount();
            //获取电量
            quantity = responseGetPower.getPower();
            //获取固件版本
            romversion = resVer.getRomVerText();
            // lockTime is the lock's own clock as returned by the sync command, while readTime is
            // the phone time that was sent to it.
            lockTime = dateFormat.format(responseSyncTime.getLockTime());
            readTime = curTime.toString();
            // The start index comes from MyUtil.getLogIdx, given the argument, the MAC address and
            // the context. The callback then gets one batch at a time until it returns true.
            LockCommGetLogList.getLogFromOldest(lockConnector, MyUtil.getLogIdx(logIdx, macAddress, context), LOG_WANT_COUNT, showLogcallback);
        } catch (LockTimeoutException e) {
            e.printStackTrace();
            errMsg = e.getMessage();
            initDataAfterLockError();
        } catch (LockException e) {
            e.printStackTrace();
            errMsg = e.getMessage();
            initDataAfterLockError();
        } catch (Exception e) {
            e.printStackTrace();
            errMsg = "蓝牙通讯异常";
            initDataAfterLockError();
        }
    }

    /**
     * This runs on any failure while talking to the lock. It drops the connection and marks the
     * lock ready again. It still saves whatever was collected and, when logs were read, the index
     * after the last one, so the next read can continue from there.
     */
    private void initDataAfterLockError() {
        MyEntity.isReading = false;
        //若是界面出来取日志的
        if (taskView != null) {
            // 结束动画
            handler.sendEmptyMessage(STOP_ANIMA);
            handler.sendEmptyMessage(UPDATE_LOG_FAIL_ITEM);
        }
        lockConnector.disconnect();
        MyEntity.isReady = true; //出错也设为准备就绪
        Log.d("hhhhhhh", "initDataAfterLockError");
        saveLogsData();
    }

    //上传日志
    public void uploadLogItemToServer(final int index) {
        // Offline: the entry goes straight back to storage and no request is made.
        if (!MyUtil.isNetworkAvailable(context)) {
            CustomToast.showToast(context, "不能访问网络了，请确保网络通畅");
            saveLogBack(index, null);
            return;
        }
        // Created on first use and then reused for every later upload by this object.
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(context);
        }
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                saveLogBack(index, response);
                try {
                    // 只处理最后一条数据
                    if (index == resultLogList.size() - 1) {
                        Log.d("uploadLogToServer", response);
                        JSONObject jsonObject = new JSONObject(response);
                        // A reply with no "status" field throws here and takes the JSONException
                        // branch, which only stops the animation.
                        int status = jsonObject.getInt("status");
                        if (taskView != null) {
                            if (status == 200) {
                                // A task upload ends on the disabled button image and colour. A
                                // manual upload, with no taskId, ends on the selectable button so
                                // it can be pressed again.
                                if (taskId != null) {
                                    updateLogSuccItem();
                                } else {
                                    updateLogSuccItemOther();
                                }
                            } else {
                                errMsg = jsonObject.getString("message");
                                updateLogFailItem();
                            }
                            stopAnima();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errMsg = "服务器返回数据无法正常解析";
                    if (taskView != null) {
                        stopAnima();
                    }
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                saveLogBack(index, null);
                if (taskView != null) {
                    stopAnima();
                }
                if (error instanceof TimeoutError) {
                    errMsg = "请求超时";
                }
                if (taskView != null) {
                    errMsg = "请求出错";
                    updateLogFailItem();
                }
            }
        };
        StringRequest stringRequest = new StringRequest(Request.Method.POST, jalsavelUrl, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Log.d("日志", resultLogList.get(index).get("mac"));
                return resultLogList.get(index);
            }
        };
        // 10-second timeout, zero retries and a backoff multiplier of 1: a slow request fails once
        // and its entry is saved back rather than resent.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10000,
                0, 1);
        //设置重试策略
        stringRequest.setRetryPolicy(retryPolicy);
        mQueue.add(stringRequest);
    }

    /** Saves an entry back to local storage unless the server's answer says it was taken. */
    private void saveLogBack(int index, String response) {
        try {
            // optInt gives 0 when "status" is missing, and a body that is not JSON lands in the
            // catch. Both cases fall through and keep the entry.
            if (response != null && new JSONObject(response).optInt("status") == 200) {
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            SaveData.saveLogsToLocal(resultLogList.get(index), context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 给上传接口添加参数
     */
    private Map<String, String> getUploadParas(String taskId) {
        // Missing credentials are sent as empty strings. Any exception while building the map is
        // logged, and the fields added so far are still returned.
        Map<String, String> paras = new HashMap<>();
        try {
            paras.put("op", "YUpLogs");
            paras.put("userId", spUser.getString("userId", ""));
            paras.put("code", spUser.getString("code", ""));
            paras.put("token", spUser.getString("token", ""));
            if (taskId != null) {
                paras.put("taskId", taskId);
            }
            paras.put("mac", MyUtil.changeToMacServer(macAddress));
            paras.put("logs", lockLogs.toString());
            //电量
            paras.put("quantity", String.valueOf(quantity));
            //固件版本
            paras.put("romversion", romversion);
            //锁时间
            paras.put("lockTime", lockTime);
            //日志读取时间
            paras.put("readTime", readTime);
            //密码数量
            paras.put("pwdNum", String.valueOf(pwdNum));
            Log.d("hhhhhh", paras.get("mac") + " " + paras.get("logs"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paras;
    }

    /**
     * 更新服务器日志成功状态
     */
    private void updateLogSuccItem() {
        // Differs from updateLogSuccItemOther only in the resting button image and text colour
        // shown after the delay.
        updateTaskSuccItem(R.drawable.btn_shangchuanrizhichenggong
                , R.string.log_upload_succ
                , R.color.succtv
                , R.drawable.icon_yiwancheng
                , R.drawable.btn_shangchuanrizhi_dis
                , R.string.log_upload_nor
                , R.color.distv);
    }

    private void updateLogSuccItemOther() {
        updateTaskSuccItem(R.drawable.btn_shangchuanrizhichenggong
                , R.string.log_upload_succ
                , R.color.succtv
                , R.drawable.icon_yiwancheng
                , R.drawable.shangchuanrizhi_btn_selector
                , R.string.log_upload_nor
                , R.color.nortv);
    }

    private void updateLogFailItem() {
        CustomToast.showToast(context, errMsg);
        updateTaskFailItem(R.drawable.btn_shangchuanrizhishibai
                , R.string.log_upload_fail
                , R.color.failtv
                , R.drawable.shangchuanrizhi_btn_selector
                , R.string.log_upload_nor
                , R.color.nortv);
    }

    /**
     * Shows the result state at once, then after 3000 ms shows the status icon and switches to the
     * resting button and text. A task upload is also marked complete in local storage.
     */
    private void updateTaskSuccItem(final int successImg, final int successResult, final int successColor, final int taskStatusResource, final int taskImgDelay, final int taskResultTextDelay, final int tvColorDelay) {
        taskImg.setBackgroundResource(successImg);
        taskResultTv.setText(successResult);
        taskResultTv.setTextColor(context.getResources().getColor(successColor));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                taskStatusImg.setVisibility(View.VISIBLE);
                taskStatusImg.setBackgroundResource(taskStatusResource);
                taskImg.setBackgroundResource(taskImgDelay);
                taskResultTv.setText(taskResultTextDelay);
                taskResultTv.setTextColor(context.getResources().getColor(tvColorDelay));
            }
        }, 3000);
        if (taskId != null) {
            SaveData.saveTaskStatus(context, taskId, "已完成");
        }
    }

    /**
     * Same two-stage display as updateTaskSuccItem, but with no status icon and no saved task
     * status.
     */
    private void updateTaskFailItem(final int failImg, final int failResult, final int failColor, final int taskImgDelay, final int taskResultTextDelay, final int tvColorDelay) {
        taskImg.setBackgroundResource(failImg);
        taskResultTv.setText(failResult);
        taskResultTv.setTextColor(context.getResources().getColor(failColor));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                taskImg.setBackgroundResource(taskImgDelay);
                taskResultTv.setText(taskResultTextDelay);
                taskResultTv.setTextColor(context.getResources().getColor(tvColorDelay));
            }
        }, 3000);
    }

    /**
     * Re-enables clicks through the global MyEntity.CanClickFlag, which other screens can also
     * read.
     */
    private void stopAnima() {
        //结束动画
        MyEntity.CanClickFlag = true;
        taskAnima.setVisibility(View.GONE);
        taskAnima.clearAnimation();
    }

    //设置回调
    private LockCommGetLogList.IResultCallback showLogcallback = new LockCommGetLogList.IResultCallback() {
        @Override
        public boolean getLogs(LockCommGetLogResponse responseLogList) {
            //打印本次日志索引范围
            String indexs = "#### 日志索引[" + responseLogList.getLogIndexMin() + "-" + responseLogList.getLogIndexMax() + "]";
            Log.d("logMsg", indexs + "还剩" + responseLogList.hasMoreLog() + "条");
            List<LockCommGetLogResponse.LogRecord> logRecords = responseLogList.getLogRecord();
            for (LockCommGetLogResponse.LogRecord record : logRecords) {
                // curIdx ends up as the index of the last record received. saveLogsData stores the
                // index after it per MAC address, and that stored value is the resume point passed
                // through MyUtil.getLogIdx on the next read.
                curIdx = record.getIdx();
                //日志信息
                String logValue = BitConverter.toHexString(record.getLogBytes());
                // Wraps the hex text in double quotes and strips every comma, so the list's
                // toString reads as a JSON-style array.
                lockLogs.add(('"' + logValue + '"').replace(",", ""));
            }
            // Reading ends when the lock reports no more records, or when exactly LOG_WANT_COUNT
            // records have been gathered.
            if (responseLogList.hasMoreLog() == 0 || lockLogs.size() == LOG_WANT_COUNT) {
                MyEntity.isReading = false;
            }
            /**读取完毕后，写入sp并上传至服务器*/
            if (!MyEntity.isReading) {
                MyEntity.isReady = true; //取到日志也设为准备就绪
                saveLogsData();
                uploadLogsToServer();
            }
            return MyEntity.isReading ? false : true;
        }
    };


    /**
     * 新建一个消息处理
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_LOG_FAIL_ITEM:
                    updateLogFailItem();
                    break;
                case STOP_ANIMA:
                    stopAnima();
                    break;
                default:
                    break;
            }
        }
    };
}
