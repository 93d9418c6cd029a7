/*
 * Drives one task row in a list. A click turns the row's JSON task into a Bluetooth lock command
 * or a multi-step reset, shows a spinner, then paints the outcome and reports it to the server.
 * Plain operations go from executeLockComm through BleLockConnector.post and BleResultCallback to
 * updateTaskItem on the UI thread, then to a per-type success or failure painter and finally
 * shuJuHuiChuan. A reset instead chains getLockStatus, getSsKeyFromServer, doSsKeyExchange,
 * effectShareKey and doEmptyPwdCmd, passing sheet ids, keys and lock replies through fields and
 * the handler's two message codes. The static MyEntity flags CanClickFlag, isReading, isReady and
 * SkExType are shared with other code, while errMsg and execLockCmdRet carry the last error and
 * lock reply into the server report.
 */
package com.jalsavel.business.task.jalsavel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jalsavel.lockprotocol.BitConverter;
import cn.jalsavel.lockprotocol.BleLockConnector;
import cn.jalsavel.lockprotocol.BriefDate;
import cn.jalsavel.lockprotocol.LockCommExchangeKeyResponse;
import cn.jalsavel.lockprotocol.LockCommExchangeSecurityKey;
import cn.jalsavel.lockprotocol.LockCommGetStatus;
import cn.jalsavel.lockprotocol.LockCommGetStatusResponse;
import cn.jalsavel.lockprotocol.LockCommOpen;
import cn.jalsavel.lockprotocol.LockCommOpenResponse;
import cn.jalsavel.lockprotocol.LockCommResponse;
import cn.jalsavel.lockprotocol.LockCommSyncPINs;
import cn.jalsavel.lockprotocol.LockCommSyncPINsResponse;
import cn.jalsavel.lockprotocol.LockCommSyncPwd;
import cn.jalsavel.lockprotocol.LockCommSyncPwdResponse;
import cn.jalsavel.lockprotocol.LockCommSyncTime;
import cn.jalsavel.lockprotocol.LockCommSyncTimeResponse;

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
import com.jalsavel.business.bind.CaptureActivity;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.entity.WrongCode;
import com.jalsavel.business.logs.ZkLogGet;
import com.jalsavel.business.manager.SaveData;
import com.jalsavel.business.toast.CustomToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one task row, holding that row's views and task JSON, so fields such as
 * errMsg and the sheet ids belong to that single row.
 */
public class MyJalsavelTaskClickListener implements View.OnClickListener {

    private final String TAG = "MyTaskClickListener";
    /**
     * Task record from the server; the keys read are mac, taskId, logidx, opType, cmd,
     * propertyNumber and sheetId, and opType selects every branch below.
     */
    JSONObject jsonObject;
    Context context;
    /**
     * Preference files opened in private mode; remainSp holds remaining open counts keyed by
     * taskId, and taskSp gets the same key once that count reaches zero.
     */
    SharedPreferences taskSp , userSp, timeSp, remainSp, powerSp;
    MyJalsavelTask myTask;
    Intent intent;
    /**
     * Stays empty when the task JSON lacks mac, because the constructor's read throws before
     * assigning it.
     */
    String macAddress = "";
    String taskId;
    /**
     * Starting log index handed to ZkLogGet.getLockLogs, both for manual log sync and for the log
     * pull after a successful report.
     */
    long logIdxServer;
    View taskView;
    ImageView taskStatusImg, taskAnima;
    ImageButton taskImg;
    TextView taskTitle, taskResultTv;
    /**
     * Recreated on each accepted click for macAddress; the result handlers also use it to
     * disconnect on certain result codes.
     */
    BleLockConnector lockConnector;
    WrongCode wrongCode;
    MyJalsavelTaskClickListener instance;
    String jalsavelUrl;
    ZkLogGet zkLogGet;
    /**
     * Last error text; failure paths write it and showMsg and the report built in getHuiChuanParam
     * read it later.
     */
    String errMsg = "";

    /**
     * Hex of the lock's reply cipher for the current run; cleared in onClick, set only when a
     * result code is zero, and sent as execLockCmdRet inside opInfo.
     */
    private String execLockCmdRet = "";
    /**
     * Sheet id from the clear-password response; it is the sheetId reported for RSET tasks.
     */
    private String sheetIdEmptyPwd;
    /**
     * Sheet id from the shared-key response, sent back by getEffectParam to confirm that key.
     */
    private String sheetIdSsKey;
    /**
     * Hex of the lock's answer to the key exchange, sent to the server as retInfo.
     */
    private String retInfoSsKey;
    /**
     * Decoded key command from the server, passed to the lock by doSsKeyExchange.
     */
    private byte[] sharedKey;

    /**
     * Message codes for handler: once the lock accepts the key, EFFECT_SHARE_KEY runs
     * effectShareKey; once the server confirms it, EMPTY_PWD runs doEmptyPwdCmd.
     */
    private static final int EFFECT_SHARE_KEY = 0x0001;
    private static final int EMPTY_PWD = 0x0002;
    private byte[] emptyPwdCmd;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * listener; the reset steps and every 3-second delayed repaint run there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case EFFECT_SHARE_KEY:
                    effectShareKey();      //请求服务器端密钥生效接口
                    break;
                case EMPTY_PWD:
                    doEmptyPwdCmd();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Caches the task JSON, preference files and the row's child views. The row view must contain
     * taskAnima, taskImg, taskTitle, taskStatus and taskResultTv, and context must be an Activity,
     * since it is cast here for getIntent and later for runOnUiThread.
     */
    public MyJalsavelTaskClickListener(JSONObject jsonObject, Context context, View taskView){
        this.jsonObject = jsonObject;
        this.context = context;
        intent = ((Activity)context).getIntent();
        taskSp = context.getSharedPreferences(MyEntity.TaskFile, 0);
        userSp = context.getSharedPreferences(MyEntity.UserFile, 0);
        remainSp = context.getSharedPreferences(MyEntity.RemainOpenCount, 0);
        timeSp = context.getSharedPreferences(MyEntity.TimeFile, 0);
        powerSp = context.getSharedPreferences(MyEntity.PowerFile, 0);
        myTask = new MyJalsavelTask(context);

        // The three reads run in order, so a missing mac also skips taskId and logidx; the
        // exception is only printed and construction continues.
        try {
            macAddress = jsonObject.getString("mac");
            taskId = jsonObject.getString("taskId");
            logIdxServer = jsonObject.getLong("logidx");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.taskView = taskView;
        taskAnima = (ImageView) taskView.findViewById(R.id.taskAnima);
        taskImg = (ImageButton) taskView.findViewById(R.id.taskImg);
        taskTitle = (TextView) taskView.findViewById(R.id.taskTitle);
        taskStatusImg = (ImageView) taskView.findViewById(R.id.taskStatus);
        taskResultTv = (TextView) taskView.findViewById(R.id.taskResultTv);
        wrongCode = new WrongCode();
        instance = this;
        // Server URL saved for this user, falling back to MyEntity.jalsavelUrl; every POST in this
        // class goes to it.
        jalsavelUrl = userSp.getString("jalsavelUrl", MyEntity.jalsavelUrl);
        // Built after macAddress is read so the log reader targets the same lock.
        zkLogGet = new ZkLogGet(macAddress, context, null);

    }

    /**
     * Runs on the worker thread started by onClick and chooses the flow from opType: reset, manual
     * log sync, or a single lock command. Any exception, including a JSON or decoding error in
     * executeLockComm, is printed and ends here.
     */
    private void clickView() {
        try {
            // The server key is requested only after getLockStatus has set MyEntity.SkExType,
            // because getSsKeyParam sends that value; on false the failure row is already painted.
            if (jsonObject.getString("opType").equals("RSET")) {   //若为重置流程
                if(getLockStatus())                               //重置步骤一：获取锁具状态及密钥类型
                    getSsKeyFromServer();
            } else if(jsonObject.getString("opType").equals("SLOG")) {        //若为手动同步流程，则获取日志
                // Only log sync gives the log reader this row's view and taskId; the later log
                // pull from shuJuHuiChuan passes a null taskId.
                zkLogGet.setTaskView(taskView);
                zkLogGet.getLockLogs(logIdxServer, taskId);
            } else {
                zkLogGet.setTaskView(null);
                executeLockComm(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if(!MyUtil.bleCheck(context)) return;
        try {

            // CanClickFlag is static, so startAnima in any row blocks clicks on every row until a
            // stopAnima sets it back.
            if(MyEntity.CanClickFlag == false) return;
            // Cleared so a report from this run never carries the lock reply of an earlier run.
            execLockCmdRet = "";
            if (taskAnima.getVisibility() == View.GONE) {            //判断任务菊花是否处于加载状态，只有不处于加载状态才能进行点击操作
                // A fresh connector is made per click before the opType branch, even for BIND.
                lockConnector = BleLockConnector.create(context, macAddress);
                if (jsonObject.getString("opType").equals("BIND")) {
                    stepToBind(jsonObject);
                } else {
                    // The check uses contains, so any result text holding either marker word
                    // blocks the click regardless of the rest of the text.
                    if (!taskResultTv.getText().toString().contains("成功") && !taskResultTv.getText().toString().contains("失败")) {
                        if (taskStatusImg.getVisibility() == View.VISIBLE) {          //任务已完成状态不能点击
                            return;
                        }
                        // The spinner starts on the UI thread, then work moves to a background
                        // executor because clickView can reach lockConnector.send, which returns
                        // the lock's reply directly and so waits for it.
                        startAnima();
                        Executors.newSingleThreadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                // If another reader has isReading set, it is cleared and this
                                // thread polls isReady every 200 ms until it becomes true before
                                // running the task; with isReading false the task starts at once.
                                if (MyEntity.isReading) {
                                    MyEntity.isReading = false;
                                    while (true) {
                                        if(MyEntity.isReady) break;
                                        try {
                                            Thread.sleep(200);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    clickView();
                                } else {
                                    clickView();
                                }
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens CaptureActivity with the whole task JSON as the bindObject string extra and applies
     * the enter and exit animations; no spinner starts and no lock command is sent here.
     */
    private void stepToBind(JSONObject jsonObject) throws JSONException {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("bindObject", jsonObject.toString());
        Log.d("bindObject", jsonObject.toString());
        intent.putExtras(bundle);
        intent.setClass(context, CaptureActivity.class);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    /**
     * Builds one lock command from the task's cmd string and posts it; the outcome arrives later
     * through BleResultCallback. The opType checks are separate ifs but compare against distinct
     * strings, so at most one command is posted. deviceId is the hex string stored under deviceId
     * in userSp, turned into bytes.
     */
    private void executeLockComm(JSONObject jsonObject) throws JSONException {
        byte[] deviceId = BitConverter.fromHexString(userSp.getString("deviceId", ""));
        String cmdStr = jsonObject.getString("cmd");
        lockConnector.CompatibleBleScanTimes = -2;

        /**
         * 去掉指令字符串的前48个字符后再进行Base64解码
         */
        byte[] cmdCipher = MyUtil.decodeBase64(cmdStr.substring(48));
        // Installed before posting, so the result of the command below reaches updateTaskItem.
        lockConnector.setResultCallback(new BleResultCallback());

        String opType = jsonObject.getString("opType");
        // Only OPEN sends the phone's deviceId along with the cipher.
        if(opType.equals("OPEN")) {
            LockCommOpen open = new LockCommOpen(deviceId, cmdCipher);
            lockConnector.post(open);
        }
        if(opType.equals("TIME")) {
            // TIME sends the phone's current clock time, converted to BriefDate, together with the
            // cipher.
            BriefDate timeNow = BriefDate.fromNature(Calendar.getInstance().getTime());
            LockCommSyncTime syncTime = new LockCommSyncTime(timeNow, cmdCipher);
            lockConnector.post(syncTime);
        }
        // The three password operations share one command class; they differ only in the
        // server-built cipher and in the painter updateTaskItem picks for them.
        if(opType.equals("DPWD") || opType.equals("EPWD") || opType.equals("SPWD")) {
            LockCommSyncPwd syncPwd = new LockCommSyncPwd(cmdCipher);
            lockConnector.post(syncPwd);
        }
        if(opType.equals("DKEY")) {
            LockCommSyncPINs syncPINs = new LockCommSyncPINs(cmdCipher);
            lockConnector.post(syncPINs);
        }
    }

    /**
     * Shows the spinner and blocks clicks on all rows through CanClickFlag; stopAnima undoes both.
     */
    private void startAnima() {
        MyEntity.CanClickFlag = false;
        taskAnima.setVisibility(View.VISIBLE);
        Animation circle_anim = AnimationUtils.loadAnimation(context, R.anim.tip);
        LinearInterpolator interpolator = new LinearInterpolator();  //设置匀速旋转
        circle_anim.setInterpolator(interpolator);
        if (circle_anim != null) {
            taskAnima.startAnimation(circle_anim);  //开始动画
        }
    }

    /**
     * Re-enables clicks on every row and hides this row's spinner, whose GONE state is the idle
     * test in onClick.
     */
    private void stopAnima() {
        MyEntity.CanClickFlag = true;
        taskAnima.setVisibility(View.GONE);
        taskAnima.clearAnimation();
    }

    private void showMsg(String info){
        CustomToast.showToast(context, info);
    }

    /**
     * Receives the outcome of commands posted by executeLockComm; in both branches all view work
     * is pushed through runOnUiThread.
     */
    class BleResultCallback implements BleLockConnector.IResultCallback {
        @Override
        public void onConnectionState(String address, BleLockConnector.ConnectionStateEnum state, Exception e) {
            new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            Log.e("BleResultCallback", state + "----");
        }

        @Override
        public void onExecutionResult(String address, Exception e, LockCommResponse result) {
            if(e != null) {
                // Uses a fixed retry message when the exception has no message; otherwise appends
                // the same retry suffix to the exception's own message.
                errMsg = "接收指令发生异常，请稍后重试。";
                if(e.getMessage() != null)  errMsg = e.getMessage() + "，请稍后重试。";
                e.printStackTrace();

                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This path stops the spinner itself, then paints the failure look for the
                        // task's opType with errMsg already set.
                        stopAnima();
                        showMsg(errMsg);
                        showFailTaskItem();
                    }
                });
            }
            if(result != null) {
                try {
                    updateTaskItem(result);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Moves result handling to the UI thread; the spinner stops before the painter runs, and any
     * exception inside, such as a response of an unexpected class, is printed.
     */
    private void updateTaskItem(final LockCommResponse result) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    stopAnima();
                    String opType = jsonObject.getString("opType");
                    updateTaskItem(opType, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Routes by opType to a painter that casts the response to that type's class; an opType
     * matching none of the seven paints nothing.
     */
    private void updateTaskItem(String opType, LockCommResponse result) {
        if(opType.equals("OPEN")) {             //开锁
            updateOpenTaskItem(result);
        } else if(opType.equals("TIME")) {  //置时
            updateTimeTaskItem(result);
        } else if(opType.equals("DPWD")) {  //删除密码
            updateDPWDTaskItem(result);
        } else if(opType.equals("SPWD")) {  //同步密码
            updateSPWDTaskItem(result);
        } else if(opType.equals("EPWD")) {  //清空密码
            updateEPWDTaskItem(result);
        } else if(opType.equals("DKEY")) {  //删除钥匙
            updateDKEYTaskItem(result);
        } else if(opType.equals("RSET")) {   //重置操作
            updateResetTaskItem(result);
        }
    }

                                                                  //以下操作针对同步密码任务////////////////////////////////////////////////////////////////
    /**
     * 分析执行同步密码任务结果
     */
    private void updateSPWDTaskItem(LockCommResponse result) {
        LockCommSyncPwdResponse syncPwdResponse = (LockCommSyncPwdResponse)result;
        if(syncPwdResponse.getResultCode() == 0) {
            execLockCmdRet = BitConverter.toHexString(syncPwdResponse.getCmdCipher(), "");
            updateSPWDSuccItem();
        } else {
            errMsg = wrongCode.get(String.valueOf(syncPwdResponse.getResultCode()));
            if(syncPwdResponse.getResultCode() == 0x0D || syncPwdResponse.getResultCode() == 0x0B)
                lockConnector.disconnect();
            updateSPWDFailItem();
        }
    }

    /**
     * 更新同步密码任务成功结果状态
     */
    private void updateSPWDSuccItem() {
        updateTaskSuccItem(R.drawable.btn_tongbumimachenggong_dis, R.string.sync_pwd_succ, R.color.succtv,
                R.drawable.icon_yiwancheng, R.drawable.btn_tongbumima_dis, R.string.sync_pwd_nor, R.color.distv);
    }

    /**
     * 更新同步密码任务失败结果状态
     */
    private void updateSPWDFailItem() {
        updateTaskFailItem(R.drawable.btn_tongbumimashibai, R.string.sync_pwd_fail, R.color.failtv,
                R.drawable.tongbumima_btn_selector, R.string.sync_pwd_nor, R.color.nortv);
    }
                                                                  //以下操作针对开锁任务////////////////////////////////////////////////////////////////
    /**
     * 分析执行开锁任务结果
     */
    private void updateOpenTaskItem(LockCommResponse result) {
        try {
            LockCommOpenResponse opResponse = (LockCommOpenResponse) result;
            if(opResponse.getResultCode()== 0) {
                updateOpenTaskSuccItem();
                // Runs after the success painter, so its delayed completeOpenTaskItem is queued
                // behind resetOpenTaskItem's runnable with the same 3000 ms delay and runs last,
                // leaving the disabled look.
                updateRemainOpenCount(result);
            } else {
                errMsg = wrongCode.get(String.valueOf(opResponse.getResultCode()));
                if(opResponse.getResultCode() == 0x0D || opResponse.getResultCode() == 0x0B)
                    lockConnector.disconnect();
                showMsg(errMsg);
                updateOpenTaskFailItem();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新开锁任务成功结果状态
     */
    private void updateOpenTaskSuccItem() {
        // Reports success before touching the views; unlike updateTaskSuccItem, no task status is
        // saved here.
        shuJuHuiChuan("200");
        taskImg.setBackgroundResource(R.drawable.btn_kaisuochenggong);
        taskResultTv.setText(R.string.open_succ);
        taskResultTv.setTextColor(context.getResources().getColor(R.color.succtv));
        resetOpenTaskItem();
    }

    /**
     * 更新开锁任务失败结果状态
     */
    private void updateOpenTaskFailItem() {
        shuJuHuiChuan("400");     //数据回传至服务器
        taskImg.setBackgroundResource(R.drawable.btn_kaisuoshibai);
        taskResultTv.setText(R.string.open_fail);
        taskResultTv.setTextColor(context.getResources().getColor(R.color.failtv));
        resetOpenTaskItem();
    }

    /**
     * 开锁任务重复使用，恢复初始状态
     */
    private void resetOpenTaskItem() {
        // The 3000 ms delay keeps the result visible; taskStatusImg is not touched, so the row
        // stays clickable afterwards.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                taskImg.setBackgroundResource(R.drawable.kaisuo_btn_selector);
                taskResultTv.setText(R.string.open_nor);
                taskResultTv.setTextColor(context.getResources().getColor(R.color.nortv));
            }
        }, 3000);
    }

    /**
     * 更新开锁任务完成状态
     */
    private void completeOpenTaskItem() {
        // Shows the done icon and disabled open button after the same 3-second delay; the visible
        // status image then makes onClick ignore the row.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                taskStatusImg.setVisibility(View.VISIBLE);

                taskStatusImg.setBackgroundResource(R.drawable.icon_yiwancheng);
                taskImg.setBackgroundResource(R.drawable.btn_kaisuo_dis);
                taskResultTv.setText(R.string.open_nor);
                taskResultTv.setTextColor(context.getResources().getColor(R.color.distv));
            }
         }, 3000);
    }

    /**
     * 更新开锁任务剩余次数
     */
    private void updateRemainOpenCount(LockCommResponse result) {
        // Rows whose title is the unlimited label keep no count. For a limited task, a reply of 3
        // shows 3 in the title and stores "3" in remainSp under taskId; a reply of 0 also stores
        // "0" in taskSp and schedules completeOpenTaskItem.
        if(!taskTitle.getText().toString().equals("不限次数")){            //更新剩余开锁次数为“有限开锁次数”操作表
            SharedPreferences.Editor remainSpEd = remainSp.edit();
            SharedPreferences.Editor taskSpEd = taskSp.edit();
            byte remainOpenNum = ((LockCommOpenResponse)result).getRemainOpenNum();
            taskTitle.setText("剩余次数 : " + remainOpenNum + "次");
            remainSpEd.putString(taskId, remainOpenNum + "");
            if(remainOpenNum == 0) {
                taskSpEd.putString(taskId,remainOpenNum+"");
            }
            // commit writes synchronously, so both files hold the new count before the row is
            // marked done.
            taskSpEd.commit();
            remainSpEd.commit();
            if(remainOpenNum == 0) completeOpenTaskItem();
        }
    }

                                                                   //以下操作针对置时任务////////////////////////////////////////////////////////////////
    /**
     * 分析执行置时任务结果
     */
    private void updateTimeTaskItem (LockCommResponse result) {
        LockCommSyncTimeResponse syncTimeResponse = (LockCommSyncTimeResponse)result;
        if(syncTimeResponse.getResultCode() == 0) {
            execLockCmdRet = BitConverter.toHexString(syncTimeResponse.getCmdCipher(), "");
            updateTimeSuccItem(result);
        } else {
            errMsg = wrongCode.get(String.valueOf(syncTimeResponse.getResultCode()));
            if(syncTimeResponse.getResultCode() == 0x0D || syncTimeResponse.getResultCode() == 0x0B)
                lockConnector.disconnect();
            updateTimeFailItem();
        }
    }

    /**
     * 更新置时任务成功结果状态
     */
    private void updateTimeSuccItem(LockCommResponse result) {
        // Formats the time taken from the lock's response, not the phone time that was sent, as
        // yyyy-MM-dd HH:mm:ss, and makes the title visible to show it.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
        taskTitle.setVisibility(View.VISIBLE);
        taskTitle.setText("锁内时间 : " + simpleDateFormat.format(((LockCommSyncTimeResponse)result).getLockTime()));
        updateTaskSuccItem(R.drawable.btn_shoushichenggong, R.string.time_set_succ, R.color.succtv,
                R.drawable.icon_yiwancheng, R.drawable.btn_shoushi_dis, R.string.time_set_nor, R.color.distv);
    }

    /**
     * 更新置时任务失败结果状态
     */
    private void updateTimeFailItem() {
        updateTaskFailItem(R.drawable.btn_shoushishibai, R.string.time_set_fail, R.color.failtv,
                R.drawable.shoushi_btn_selector, R.string.time_set_nor, R.color.nortv);
    }

                                                              //以下操作针对删除密码任务////////////////////////////////////////////////////////////////
    /**
     * 分析执行删除密码任务结果
     */
    private void updateDPWDTaskItem(LockCommResponse result) {
        LockCommSyncPwdResponse syncPwdResponse = (LockCommSyncPwdResponse)result;
        if(syncPwdResponse.getResultCode() == 0) {
            execLockCmdRet = BitConverter.toHexString(syncPwdResponse.getCmdCipher(), "");
            updateDPWDSuccItem();
        } else {
            errMsg = wrongCode.get(String.valueOf(syncPwdResponse.getResultCode()));
            if(syncPwdResponse.getResultCode() == 0x0D || syncPwdResponse.getResultCode() == 0x0B)
                lockConnector.disconnect();
            updateDPWDFailItem();
        }
    }

    /**
     * 更新删除密码任务成功结果状态
     */
    private void updateDPWDSuccItem() {
        updateTaskSuccItem(R.drawable.btn_zuofeimimachenggong, R.string.del_key_succ, R.color.succtv,
                R.drawable.icon_yiwancheng, R.drawable.btn_zuofeimima_dis, R.string.del_pwd_nor, R.color.distv);
    }

    /**
     * 更新删除密码任务失败结果状态
     */
    private void updateDPWDFailItem() {
        updateTaskFailItem(R.drawable.btn_zuofeimimashibai, R.string.del_pwd_fail, R.color.failtv,
                R.drawable.zuofeimima_btn_selector, R.string.del_pwd_nor, R.color.nortv);
    }

    //以下操作针对清空密码任务////////////////////////////////////////////////////////////////
    /**
     * 分析执行清空密码任务结果
     */
    private void updateEPWDTaskItem(LockCommResponse result) {
        LockCommSyncPwdResponse syncPwdResponse = (LockCommSyncPwdResponse)result;
        if(syncPwdResponse.getResultCode() == 0) {
            execLockCmdRet = BitConverter.toHexString(syncPwdResponse.getCmdCipher(), "");
            updateEPWDSuccItem();
        } else {
            errMsg = wrongCode.get(String.valueOf(syncPwdResponse.getResultCode()));
            if(syncPwdResponse.getResultCode() == 0x0D || syncPwdResponse.getResultCode() == 0x0B)
                lockConnector.disconnect();
            updateEPWDFailItem();
        }
    }

    /**
     * 更新清空密码任务成功结果状态
     */
    private void updateEPWDSuccItem() {
        updateTaskSuccItem(R.drawable.btn_qingkongmimachenggong, R.string.empty_pwd_succ, R.color.succtv,
                R.drawable.icon_yiwancheng, R.drawable.btn_qingkongmima_dis, R.string.empty_pwd_nor, R.color.distv);
    }

    /**
     * 更新清空密码任务失败结果状态
     */
    private void updateEPWDFailItem() {
        updateTaskFailItem(R.drawable.btn_qingkongmimashibai, R.string.empty_pwd_fail, R.color.failtv,
                R.drawable.qingkongmima_btn_selector, R.string.empty_pwd_nor, R.color.nortv);
    }

    //以下操作针对删除钥匙任务////////////////////////////////////////////////////////////////
    /**
     * 分析执行删除钥匙任务结果
     */
    private void updateDKEYTaskItem(LockCommResponse result) {
        LockCommSyncPINsResponse syncPINsResponse = (LockCommSyncPINsResponse)result;
        if(syncPINsResponse.getResultCode() == 0) {
            execLockCmdRet = BitConverter.toHexString(syncPINsResponse.getCmdCipher(), "");
            updateDKEYSuccItem();
        } else {
            errMsg = wrongCode.get(String.valueOf(syncPINsResponse.getResultCode()));
            if(syncPINsResponse.getResultCode() == 0x0D || syncPINsResponse.getResultCode() == 0x0B)
                lockConnector.disconnect();
            updateDKEYFailItem();
        }
    }

    /**
     * 更新删除钥匙任务成功结果状态
     */
    private void updateDKEYSuccItem() {
        updateTaskSuccItem(R.drawable.btn_zuofeiyaoshichenggong, R.string.del_key_succ, R.color.succtv,
                R.drawable.icon_yiwancheng, R.drawable.btn_zuofeiyaoshi_dis, R.string.del_key_nor, R.color.distv);
    }

    /**
     * 更新删除钥匙任务失败结果状态
     */
    private void updateDKEYFailItem() {
        updateTaskFailItem(R.drawable.btn_zuofeiyaoshishibai, R.string.del_key_fail, R.color.failtv,
                R.drawable.dkey_btn_selector, R.string.del_key_nor, R.color.nortv);
    }


    //以下操作针对重置任务////////////////////////////////////////////////////////////////
    /**
     * 分析执行重置任务结果
     */
    private void updateResetTaskItem(LockCommResponse result) {
        LockCommSyncPwdResponse syncPwdResponse = (LockCommSyncPwdResponse)result;
        if(syncPwdResponse.getResultCode() == 0) {
            execLockCmdRet = BitConverter.toHexString(syncPwdResponse.getCmdCipher(), "");
            updateResetSuccItem();
        } else {
            errMsg = wrongCode.get(String.valueOf(syncPwdResponse.getResultCode()));
            if(syncPwdResponse.getResultCode() == 0x0D || syncPwdResponse.getResultCode() == 0x0B)
                lockConnector.disconnect();
            updateResetFailItem();
        }
    }

    /**
     * 更新重置任务成功结果状态
     */
    private void updateResetSuccItem() {
        updateTaskSuccItem(R.drawable.btn_chongzhichenggong, R.string.reset_succ, R.color.succtv,
                R.drawable.icon_yiwancheng, R.drawable.btn_chongzhi_dis, R.string.reset_nor, R.color.distv);
    }

    /**
     * 更新重置任务失败结果状态
     */
    private void updateResetFailItem() {
        updateTaskFailItem(R.drawable.btn_chongzhishibai, R.string.reset_fail, R.color.failtv,
                R.drawable.reset_btn_selector, R.string.reset_nor, R.color.nortv);
    }

    /**
     * 更新所有任务成功结果state
     */
    private void updateTaskSuccItem(final int taskImgRes, final int taskResultTextRes, final int tvColorRes, final int taskStatusResource,
                                    final int taskImgDelay, final int taskResultTextDelay, final int tvColorDelay) {
        taskImg.setBackgroundResource(taskImgRes);
        taskResultTv.setText(taskResultTextRes);
        taskResultTv.setTextColor(context.getResources().getColor(tvColorRes));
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
        // Stored under taskId right away, not inside the delayed runnable.
        SaveData.saveTaskStatus(context, taskId, "已完成");
        shuJuHuiChuan("200");     //数据回传至服务器
    }


    /**
     * 更新所有任务失败结果state
     */
    private void updateTaskFailItem(final int taskImgRes, final int taskResultTextRes, final int tvColorRes,
                                    final int taskImgDelay, final int taskResultTextDelay, final int tvColorDelay) {
        // Callers set errMsg before reaching this point; otherwise the previous error text would
        // be shown.
        showMsg(errMsg);
        taskImg.setBackgroundResource(taskImgRes);
        taskResultTv.setText(taskResultTextRes);
        taskResultTv.setTextColor(context.getResources().getColor(tvColorRes));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                taskImg.setBackgroundResource(taskImgDelay);
                taskResultTv.setText(taskResultTextDelay);
                taskResultTv.setTextColor(context.getResources().getColor(tvColorDelay));
            }
        }, 3000);
        shuJuHuiChuan("400");     //数据回传至服务器
    }

    /**
     * Used when the connector reports an exception; picks the failure painter by opType, with
     * errMsg already set by the caller.
     */
    private void showFailTaskItem(){                     //显示任务失败样式
        try {
            String opType = jsonObject.getString("opType");
            if(opType.equals("SPWD")) {                                   //同步密码
                updateSPWDFailItem();
            } else if(opType.equals("OPEN")) {                            //开锁
                updateOpenTaskFailItem();
            } else if(opType.equals("TIME")) {                            //置时
                updateTimeFailItem();
            } else if(opType.equals("DPWD")) {                            //删除密码
                updateDPWDFailItem();
            } else if(opType.equals("EPWD")) {                            //清空密码
                updateEPWDFailItem();
            } else if(opType.equals("DKEY")) {                            //删除钥匙
                updateDKEYFailItem();
            } else if(opType.equals("RSET")) {                            //重置
                updateResetFailItem();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /********************************* 以下为重置操作服务器请求代码 *********************************/

    /**
     * 获取请求服务端密钥的参数
     */
    private Map<String ,String> getSsKeyParam() {
        Map<String, String> args = new HashMap<String, String>();
        args.put("op", "YGetShareKey");
        Log.d("jalsavelUrl", jalsavelUrl);
        args.put("mac", MyUtil.changeToMacServer(macAddress));
        Map<String,String> info = myTask.getUserInfo();
        args.put("userId", info.get("userId"));
        args.put("deviceId", info.get("deviceId"));
        args.put("token", info.get("token"));

        args.put("skType", MyEntity.SkExType + "");    //请求服务器时加入密钥类型参数
        Log.d("SkExType", args.get("skType"));
        args.put("taskId", taskId);
        Log.e(TAG, args.toString());
        return args;
    }

    /**
     * 请求服务器获取重置操作的服务端密钥
     */
    public void getSsKeyFromServer() {
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("TAG", response);
                try {
                    JSONObject jo = new JSONObject(response);
                    if(jo.getInt("status") != 200) {
                        errMsg = jo.getString("message");
                        updateResetFailItem();
                        return;
                    }
                    JSONObject data = jo.getJSONObject("data");
                    sheetIdSsKey = data.getString("sheetId");
                    // A value ["X"] becomes X; a string without the brackets passes through
                    // unchanged.
                    String sharedKeyStr = data.getString("sharedKey").replace("[\"", "").replace("\"]", "");
                    sharedKey = MyUtil.decodeBase64(sharedKeyStr.substring(48));   //去掉前48个字符
                    Log.d(TAG, BitConverter.toHexString(sharedKey));
                    Executors.newSingleThreadExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            doSsKeyExchange();         //请求服务器端密钥成功后，将服务器端返回的密钥命令发送给设备
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } ;
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.getMessage(), error);
                errMsg = "接口请求失败，重置失败";
                updateResetFailItem();
            }
        };
        StringRequest stringRequest = new StringRequest(Request.Method.POST, jalsavelUrl, listener, errorListener){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return getSsKeyParam();
            }
        };
        // 10-second timeout, zero retries and backoff multiplier 1, so each server call in this
        // class is attempted exactly once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * 获取锁具状态及密钥交换方式
     */
    private boolean getLockStatus() {
        try{
            LockCommGetStatus getStatus = new LockCommGetStatus();
            LockCommGetStatusResponse getStatusResp = (LockCommGetStatusResponse)lockConnector.send(getStatus);
            if(getStatusResp.getExchangeType() == LockCommGetStatusResponse.KeyExType.ECDH)
                MyEntity.SkExType = 2;  //锁的密钥交换方式为ECDH
            else
                MyEntity.SkExType = 1;  //锁的密钥交换方式不是ECDH
        } catch (Exception e){
            e.printStackTrace();
            errMsg = "密钥交换方式获取失败";
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateResetFailItem();
                }
            });
            return false;
        }
        return true;
    }

    /**
     * 将服务器端密钥指令发送给锁具
     */
    private void doSsKeyExchange() {
        try {
            LockCommExchangeSecurityKey exk = new LockCommExchangeSecurityKey((byte)MyEntity.SkExType, sharedKey);
            Log.d("MyTaskClick", exk.toString());
            LockCommExchangeKeyResponse exKeyResp = (LockCommExchangeKeyResponse)lockConnector.send(exk);
            if(exKeyResp.getStatusCode() == 7) {  //需先在锁具端长按重置按钮
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopAnima();
                        showMsg("请长按重置按钮后，才能进行重置");
                    }
                });
                return;
            } else if(exKeyResp.getStatusCode() != 0) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopAnima();
                        errMsg = wrongCode.get(String.valueOf(exKeyResp.getStatusCode()));
                        if(exKeyResp.getStatusCode() == 0x0D || exKeyResp.getStatusCode() == 0x0B)
                            lockConnector.disconnect();
                        showMsg(errMsg);
                    }
                });
                return;
            }
            // The lock's answer is kept as hex for retInfo in getEffectParam.
            retInfoSsKey = BitConverter.toHexString(exKeyResp.getLockCmd(), "");
        } catch (Exception e) {
            e.printStackTrace();
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopAnima();
                    showMsg("通讯超时");
                }
            });
            return;
        }
        // Only a key the lock took is confirmed with the server; the exception path and the two
        // status-code branches return early and skip it.
        handler.sendEmptyMessage(EFFECT_SHARE_KEY);      //调用服务器接口，密钥生效
    }

    /**
     * 请求服务器密钥生效参数
     */
    public Map<String,String> getEffectParam() {
        Map<String, String> info = myTask.getUserInfo();
        Map<String,String> params = new HashMap<String, String>();
        params.put("op", "YShareKeyEffect");
        params.put("token", info.get("token"));
        params.put("userId", info.get("userId"));
        params.put("sheetId", sheetIdSsKey + "");
        params.put("retInfo", retInfoSsKey);
        return params;
    }

    /**
     * 请求密钥生效
     */
    public void effectShareKey() {
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("TAG", response);
                try {
                    final JSONObject jo = new JSONObject(response);
                    if(jo.getInt("status") != 200) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopAnima();
                                try {
                                    CustomToast.showToast(context,jo.getString("message"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        return;
                    }
                    handler.sendEmptyMessage(EMPTY_PWD);
                } catch (JSONException e) {
                    stopAnima();
                    showMsg("服务器返回的密钥生效JSON格式异常");
                    e.printStackTrace();
                }
            }
        } ;
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
                stopAnima();
                CustomToast.showToast(context,"接口请求失败");
            }
        };
        StringRequest stringRequest = new StringRequest(Request.Method.POST, jalsavelUrl, listener, errorListener){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return getEffectParam();
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * 请求清空密码指令参数
     */
    public Map<String, String> getEmptyPwdParam() {
        Map<String, String> args = new HashMap<String, String>();
        args.put("op", "YClearPwd");
        args.put("mac", MyUtil.changeToMacServer(macAddress));
        Map<String,String> info = myTask.getUserInfo();
        args.put("userId", info.get("userId"));
        args.put("deviceId", info.get("deviceId"));
        args.put("token", info.get("token"));
        args.put("taskId", taskId);
        return args;
    }

    /**
     * 请求清空密码指令
     */
    public void doEmptyPwdCmd() {
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    final JSONObject jo = new JSONObject(response);
                    if(jo.getInt("status") != 200) {
                        stopAnima();
                        CustomToast.showToast(context,jo.getString("message"));
                        return;
                    }
                    Executors.newSingleThreadExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject data = jo.getJSONObject("data");
                                // Stored first because getHuiChuanParam reads it when the reset
                                // result is reported.
                                sheetIdEmptyPwd = data.getString("sheetId");
                                String clearPwdStr = data.getString("clearPwdCmd").replace("[\"", "").replace("\"]", "");
                                emptyPwdCmd = MyUtil.decodeBase64(clearPwdStr.substring(48));   //去掉前48个字符
                                LockCommSyncPwd syncPwd = new LockCommSyncPwd(emptyPwdCmd);
                                final LockCommSyncPwdResponse syncPwdResp = (LockCommSyncPwdResponse) lockConnector.send(syncPwd);
                                ((Activity)context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Result code 0 keeps the reply cipher and marks the reset
                                        // done; other codes map through WrongCode, and 0x0D or
                                        // 0x0B also disconnect.
                                        if(syncPwdResp.getResultCode() == 0) {
                                            execLockCmdRet = BitConverter.toHexString(syncPwdResp.getCmdCipher(), "");
                                            updateResetSuccItem();
                                        } else {
                                            errMsg = wrongCode.get(String.valueOf(syncPwdResp.getResultCode()));
                                            if(syncPwdResp.getResultCode() == 0x0D || syncPwdResp.getResultCode() == 0x0B)
                                                lockConnector.disconnect();
                                            updateResetFailItem();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                ((Activity)context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopAnima();
                                    }
                                });
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } ;
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
                stopAnima();
                showMsg("服务器请求超时");
            }
        };
        StringRequest stringRequest = new StringRequest(Request.Method.POST, jalsavelUrl, listener, errorListener){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return getEmptyPwdParam();
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        requestQueue.add(stringRequest);
    }

    /********************************* 以下为所有操作服务器回传数据请求代码 *********************************/
    /**
     * 生成操作结果信息
     */
    private String getOpInfo(String ret, String message) {
        JSONArray opInfoArray = new JSONArray();
        try {
            BriefDate operTime = BriefDate.fromNature(Calendar.getInstance().getTime());
            JSONObject opInfo = new JSONObject();
            opInfo.put("opTime", operTime.toString());
            opInfo.put("ret", ret);
            opInfo.put("message", message);
            opInfo.put("execLockCmdRet", execLockCmdRet);
            opInfoArray.put(opInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return opInfoArray.toString();
    }

    /**
     * 生成服务器回传参数信息
     */
    private Map<String, String> getHuiChuanParam(String ret, String message) {
        Map<String,String> huiChuanInfo = new HashMap<String, String>();
        try {
            huiChuanInfo.put("op", "YTaskSuc");
            Map<String, String> userInfo = myTask.getUserInfo();
            huiChuanInfo.put("userId", userInfo.get("userId"));
            huiChuanInfo.put("token", userInfo.get("token"));
            huiChuanInfo.put("code", userInfo.get("code"));
            huiChuanInfo.put("taskId", taskId);
            huiChuanInfo.put("number", jsonObject.getString("propertyNumber"));
            if(!jsonObject.getString("opType").equals("OPEN") ) {
                if(jsonObject.getString("opType").equals("RSET")) {   //处理重置任务
                    huiChuanInfo.put("sheetId", sheetIdEmptyPwd);
                } else {
                    huiChuanInfo.put("sheetId", jsonObject.getString("sheetId"));
                }
            }
            huiChuanInfo.put("opType", jsonObject.getString("opType"));
            huiChuanInfo.put("opInfo", getOpInfo(ret, message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return huiChuanInfo;
    }

    /**
     * 回传数据给服务器
     * @param result   操作结果返回值：200、成功；400：失败
     */
    public void shuJuHuiChuan(final String result) {
        try {
            if(!jsonObject.getString("opType").equals("SLOG")) {  //手动同步日志不回传服务器
                executeResultHuichuan(result);
                if(result.equals("200")) {
                    Executors.newSingleThreadExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            zkLogGet.getLockLogs(logIdxServer, null);
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求服务器接口，回传执行结果
     */
    private void executeResultHuichuan(final String result) {
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                stopAnima();
                try {
                    JSONObject jo = new JSONObject(response);
                    if (jo.getInt("status") != 200) {
                        if (result.equals("200"))
                            SaveData.saveHuiChuanShuju(getHuiChuanParam(result, errMsg), context);

                    } else {
                        Log.d(TAG, "操作结果已回传至服务器");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                stopAnima();
                try {
                    if (result.equals("200"))
                        SaveData.saveHuiChuanShuju(getHuiChuanParam(result, errMsg), context);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        StringRequest stringRequest = new StringRequest(Request.Method.POST, jalsavelUrl, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams while building the request body, so errMsg and
                // execLockCmdRet are read at that moment, not when the request was queued.
                return getHuiChuanParam(result, errMsg);
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        requestQueue.add(stringRequest);
    }

}
