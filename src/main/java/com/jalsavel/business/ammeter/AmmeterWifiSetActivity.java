/*
 * Runs the screen that sends a home Wi-Fi name and password to an ammeter over the ammeter's own
 * access point. A click on the config button checks the fields, arms a 40 s timeout and calls
 * setAmmeterWifi, which joins the access point on a worker thread and posts MSG_WAIT_WIFI_SET 10 s
 * later. The handler then opens a socket and sends the credentials command; if the reply passes,
 * it sends the take-effect command. If that reply also passes, it saves the credentials, switches
 * the phone back to the saved network and shows success. Each timeout or socket error counts in
 * connCount, and the third one ends the attempt with the failure view.
 */
package com.jalsavel.business.ammeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalsavel.lockprotocol.BitConverter;

import com.android.volley.RequestQueue;
import com.myutil.MyUtil;
import com.myutil.ammeter.Protocol;
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.bind.CaptureActivity;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.gateway.MyGwConfig;
import com.jalsavel.business.gateway.WifiAdapter;
import com.jalsavel.business.toast.CustomToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * 配置wifi页面
 */
public class AmmeterWifiSetActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private final String TAG = "AmmeterWifiSetActivity";

    EditText wifiAccountEdit, wifiPwdEdit;
    WifiAdmin mWifiAdmin;

    ImageView configBtn;
    TextView configTv;
    ImageView circleImg;
    ListView wifiListView;
    List<ScanResult> wifiList;
    EditText serialEdit;
    MyGwConfig myGwConfig;
    String ammeterSerialId;
    int tempTimes;
    /**
     * Counts both 40 s timeouts and socket exceptions. The first two counts retry, so there are at
     * most three attempts, about 120 s when every attempt times out.
     */
    int connCount = 0; //连接次数统计 超过2次 则配置失败
    SharedPreferences spUser;
    RequestQueue mQueue;
    /**
     * Set true when the config button starts an attempt, and false in the success and failure
     * views. It is read only at the third count, so the failure view is not shown for an attempt
     * that already ended.
     */
    private boolean isOperating = false; //是否在操作中
    private final int WIFI_SET_OUT_TIME=40000;  // 配置超时时间 40秒

    private final int MSG_WIFI_SET_TIME_OUT = 1;
    private final int MSG_WAIT_WIFI_SET = 2;
    /**
     * Gap between asking WifiAdmin to join the ammeter's access point and opening the socket,
     * leaving the phone time to switch networks.
     */
    private final int WIFI_SET_WAIT_TIME = 10000; // 切换wifi等待时间 10秒


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ammeter_wifi_set);
        initView();
    }

    /**
     * Also creates mWifiAdmin, so this must run before initView calls OpenWifi.
     */
    private void initActionBarView() {
        ActionBarUtil.initBindActionBar(getSupportActionBar());
        RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.backBtn);
        TextView bar_title = (TextView) findViewById(R.id.propertyNumber);
        bar_title.setText("设置WIFI");
        backBtn.setOnClickListener(this);

        mWifiAdmin = new WifiAdmin(this);

    }


    private void initView() {
        initActionBarView();

        if (mWifiAdmin.OpenWifi()) {
            mWifiAdmin.startScan();
        }

        spUser = getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        circleImg = (ImageView) findViewById(R.id.circleImg);
        configTv = (TextView) findViewById(R.id.configTv);

        // The caller must put this extra in the intent, because replace is called on it directly.
        ammeterSerialId = getIntent().getStringExtra("ammeterSerialId");
        ammeterSerialId = ammeterSerialId.replace(" ", "");   //去掉字符串中所有空格
        serialEdit = (EditText) findViewById(R.id.serialEdit);
        serialEdit.setText(ammeterSerialId);
        wifiAccountEdit = (EditText) findViewById(R.id.wifiAccountEdit);
        wifiPwdEdit = (EditText) findViewById(R.id.wifiPwdEdit);

        myGwConfig = new MyGwConfig(AmmeterWifiSetActivity.this);
        Map<String, String> wifi = myGwConfig.getWifi();
        // Only a first fill, because both branches below set the account field again.
        wifiAccountEdit.setText(wifi.get("wifiName"));

        wifiAccountEdit.setOnClickListener(this);

        // Any focus change on the serial field hides the scanned-network list so it does not cover
        // the field.
        serialEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                wifiListView.setVisibility(View.GONE);
            }
        });
        wifiListView = (ListView) findViewById(R.id.wifiListView);
        wifiListView.setOnItemClickListener(this);

        configBtn = (ImageView) findViewById(R.id.configBtn);
        configBtn.setOnClickListener(this);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // When the current SSID contains the saved access-point prefix, the phone is on an
        // ammeter, so the saved home credentials are used. Otherwise the current SSID is used with
        // its surrounding double quotes removed, and its password is looked up in MyGwConfig.
        if (wifiInfo.getSSID().contains(spUser.getString("apName",""))) {  //如果是,自动添写响应的wifi信息
            Map<String, String> savedWifi = myGwConfig.getWifi();
            wifiAccountEdit.setText(savedWifi.get("wifiName"));
            wifiPwdEdit.setText(savedWifi.get("wifiPwd"));

            Log.d(TAG,"包涵AMMETER_FlAG");
        } else {
            wifiAccountEdit.setText(wifiInfo.getSSID().replace("\"", ""));
            wifiPwdEdit.setText(myGwConfig.getWifiPwd(wifiInfo.getSSID().replace("\"", "")));

            Log.d(TAG,"不含 AMMETER_FlAG:" + wifiInfo.getSSID());
        }

        wifiAccountEdit.requestFocus();
    }


    @Override
    public void onClick(View v) {
        // Handles three view ids: back closes the screen, the account field opens the network
        // list, and configBtn starts configuration.
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.wifiAccountEdit:
                // The list is built only while it is hidden, so a second tap while it shows does
                // nothing. The keyboard is hidden first so the list is not covered.
                if (wifiListView.getVisibility() == View.GONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(wifiAccountEdit.getWindowToken(), 0);
                    if (mWifiAdmin.OpenWifi()) {
                        wifiList = mWifiAdmin.getWifiList();
                        WifiAdapter wifiListAdapter = new WifiAdapter(AmmeterWifiSetActivity.this, wifiList);
                        wifiListView.setAdapter(wifiListAdapter);
                        wifiListView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.configBtn:   ///配置电表wifi按钮
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // The checks run in order and stop at the first failure with a toast, before the
                // animation, timer or any state changes.
                if (!wifiManager.isWifiEnabled()) {
                    CustomToast.showToast(AmmeterWifiSetActivity.this, "请打开手机wifi");
                    return;
                }
                if (wifiPwdEdit.getText().toString().isEmpty()) {
                    CustomToast.showToast(AmmeterWifiSetActivity.this, "wifi密码不能为空");
                    return;
                }
                if (wifiAccountEdit.getText().toString().isEmpty()) {
                    CustomToast.showToast(AmmeterWifiSetActivity.this, "wifi帐号不能为空");
                    return;
                }
                if (serialEdit.getText().toString().isEmpty()) {
                    CustomToast.showToast(AmmeterWifiSetActivity.this, "电表序列号不能为空");
                    return;
                }
                if (!mWifiAdmin.OpenWifi()) {
                    CustomToast.showToast(AmmeterWifiSetActivity.this, "无法打开手机wifi");
                    return;
                }

                tempTimes = 0;
                MyUtil.startAnima(circleImg, AmmeterWifiSetActivity.this);
                // Removing the listener stops repeated taps from starting parallel attempts.
                // initFailView and initSuccView attach it again after their delays.
                configBtn.setOnClickListener(null);

                // This timer covers one whole attempt, from joining the ammeter's access point
                // through both commands, and is armed again for each retry; it is only removed on a
                // socket exception, by the failure view or in onDestroy, so after a success it can
                // still fire and start another attempt.
                handler.sendEmptyMessageDelayed(MSG_WIFI_SET_TIME_OUT,WIFI_SET_OUT_TIME);  //延时以后发送MSG_WIFI_SET_TIME_OUT信息（40秒之后）
                isOperating = true;
                connCount = 0;
                // The commands address the serial shown in the field, the one whose access point is joined.
                ammeterSerialId = serialEdit.getText().toString();
                setAmmeterWifi();   ///设置电表WiFi
                break;
            default:
                break;
        }

    }


    Handler handler = new Handler() {
        // This Handler is created with the activity on the main thread, so its messages are
        // handled there. Socket work is passed to an executor.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Example: the first timeout makes connCount 1, so the timer is armed again and
                // the ammeter is joined again. The second makes it 2 and retries once more. The
                // third makes it 3, which is over 2, so the failure view is shown if isOperating
                // is still true.
                case MSG_WIFI_SET_TIME_OUT:  //超时或连接出错 超过2次则提示失败 否则重试
                    connCount++;
                    Log.d(TAG, "connCount : " + connCount);
                    if (connCount > 2) {
                        if (isOperating) {
                            initFailView("配置失败，请重试");
                        }
                    } else {
                        handler.sendEmptyMessageDelayed(MSG_WIFI_SET_TIME_OUT,WIFI_SET_OUT_TIME);
                        setAmmeterWifi();  ///设置电表WiFi
                    }
                    break;
                case MSG_WAIT_WIFI_SET:
                    Log.d(TAG,"开始连接");

                    // Network input and output cannot run on the main thread, so each wait message
                    // starts a new single-thread executor.
                    Executors.newSingleThreadExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // The host comes from the ammeterIp preference, falling back to
                                // the default shown.
                                Socket socket = new Socket(spUser.getString("ammeterIp", "192.168.4.1"), 31201);
                                // A meter that sends nothing ends the read, as the empty reads in readMsg do.
                                socket.setSoTimeout(3000);
                                // The command uses the serial captured at click time and the
                                // current text of the two Wi-Fi fields.
                                String setMsg = Protocol.SetWifiNamePassword(ammeterSerialId, wifiAccountEdit.getText().toString()
                                        , wifiPwdEdit.getText().toString());
                                sendMsg(setMsg, socket);

                                String rtnMsg = readMsg(socket);
                                // If this check fails, nothing happens here, and the running 40 s
                                // timer decides the next attempt.
                                if (Protocol.CheckReturnCmd(rtnMsg)) {  //如读取消息成功
                                    String setCmd = Protocol.SetTakesEffectImmediately(ammeterSerialId);   //立即生效命令
                                    sendMsg(setCmd, socket);   //发送设置字符串
                                    rtnMsg = readMsg(socket);
                                    if (Protocol.CheckCmdFormat(rtnMsg)) {   ///命令验证  返回正确则成功
                                        //设置wifi修改成功
                                        Log.d(TAG,"立即生效命令成功");
                                        // The credentials are saved before setNormalWifi, which
                                        // reads them back through getWifi to pick the network to
                                        // rejoin.
                                        myGwConfig.saveWifi(wifiAccountEdit.getText().toString(), wifiPwdEdit.getText().toString());
                                        Log.d(TAG,"saveWifi():"+wifiAccountEdit.getText().toString());
                                        setNormalWifi();  ///恢复手机原来的wifi
                                        initSuccView();
                                    } else {
                                        Log.d(TAG,"设置失败");
                                        initFailView("配置失败，请重试");
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.removeMessages(MSG_WIFI_SET_TIME_OUT);
                                Log.d(TAG,"重试一次");
                                handler.sendEmptyMessage(MSG_WIFI_SET_TIME_OUT);
                            }

                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The protocol string is converted to bytes by Protocol.strToHexBytes and written only while
     * the socket reports connected. A write error is only printed, so the caller still goes on to
     * readMsg.
     */
    private void sendMsg(String strSend, Socket socket) {
        try {
            OutputStream ops = socket.getOutputStream();
            if (socket.isConnected()) {
                byte[] bytes = Protocol.strToHexBytes(strSend);

                ops.write(bytes);
                ops.flush();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the received bytes as a hex string joined with no separator, or an empty string if
     * nothing arrives or reading fails. The Protocol check methods then judge that string.
     */
    private String readMsg(Socket socket) {
        String rtnMsg = "";


        try {

          InputStream is = socket.getInputStream();
            // A single read fills at most 104 bytes, and anything longer from the ammeter is not
            // read by this call.
            byte[] buffer= new byte[104];
            int nRead = is.read(buffer);
            int count = 0;
            // The loop covers reads that return 0 or -1. With count starting at 0, there are six
            // sleeps of 500 ms, about 3 s, before count reaches 6, passes 5 and returns empty. A
            // read that times out throws instead and lands in the IOException catch.
            while(nRead<=0){
                if(count>5){
                    Log.d(TAG,"超时返回空值");
                    return "";
                }
                count++;
                Thread.sleep(500);
                nRead = is.read(buffer);
            }
            Log.d(TAG,BitConverter.toHexString(Arrays.copyOf(buffer, nRead),""));
            return BitConverter.toHexString(Arrays.copyOf(buffer, nRead),"");
        } catch (IOException e) {

            e.printStackTrace();
        } catch (InterruptedException e) {

            e.printStackTrace();
        }

        return rtnMsg;
    }

    /**
     * 断开当前wifi
     */
    public void disconnectWifi() {
        // Disconnects only when Wi-Fi is enabled, and leaves saved networks unchanged.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            wifiManager.disconnect();
            Log.d(TAG, "断开当前wifi");
        }
    }

    /**
     * 设置电表Wifi
     */
    private void setAmmeterWifi() {
        Log.d(TAG,"尝试设置");
        try{
            Executors.newSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The target SSID is the apName preference, or the default shown, followed
                        // by the serial field text. A saved configuration for it is reused.
                        // Otherwise a WPA connection is made with the apPwd preference.
                        WifiConfiguration mWifiConfiguration= mWifiAdmin.IsExsits(spUser.getString("apName", "YTLAPS0001")+serialEdit.getText().toString());
                        if(mWifiConfiguration==null){
                            mWifiAdmin.Connect(spUser.getString("apName", "YTLAPS0001")+serialEdit.getText().toString(), spUser.getString("apPwd","YTLAPS0001"), WifiAdmin.WifiCipherType.WIFICIPHER_WPA);
                        }else{
                            Log.d(TAG,"not null:"+mWifiConfiguration.SSID);
                            mWifiAdmin.Connect(mWifiConfiguration);
                        }

                        // The socket step is posted only after a connect request returns normally.
                        // If it throws, the failure view ends the attempt instead.
                        handler.sendEmptyMessageDelayed(MSG_WAIT_WIFI_SET, WIFI_SET_WAIT_TIME);
                    } catch (Exception e) {

                        e.printStackTrace();
                        initFailView("配置失败，请重试");
                    }
                }
            }) ;
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 设置为正常的wifi帐号密码
     */
    private void setNormalWifi() {
        // Called on the socket worker thread after a success. It rejoins the network from
        // MyGwConfig, reusing a saved configuration when one exists. A failure here shows the
        // failure view, which ends the operation and cancels the pending timeout.
        try {
            WifiConfiguration mWifiConfiguration= mWifiAdmin.IsExsits(myGwConfig.getWifi().get("wifiName"));
            if(mWifiConfiguration==null){
                mWifiAdmin.Connect(myGwConfig.getWifi().get("wifiName"), myGwConfig.getWifi().get("wifiPwd"), WifiAdmin.WifiCipherType.WIFICIPHER_WPA);
            }else{
                mWifiAdmin.Connect(mWifiConfiguration);
            }
        } catch (Exception e) {
            e.printStackTrace();
            initFailView("配置失败，请重试");
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ScanResult SSIDs have no surrounding quotes, so the name goes straight into the field
        // and into the password lookup.
        wifiAccountEdit.setText(wifiList.get(position).SSID);
        wifiPwdEdit.setText(myGwConfig.getWifiPwd(wifiList.get(position).SSID));
        wifiListView.setVisibility(View.GONE);
    }

    /**
     * Called from worker threads, so all view changes run through runOnUiThread. It cancels the
     * pending timeout, so the attempt gets no further retries, and it attaches the button listener
     * again after 3 s.
     */
    private void initFailView(final String errMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isOperating = false;
                handler.removeMessages(MSG_WIFI_SET_TIME_OUT);
                MyUtil.stopAnima(circleImg);

                CustomToast.showToast(AmmeterWifiSetActivity.this, errMsg);
                configBtn.setBackgroundResource(R.drawable.btn_shezhishibai_nor);
                configTv.setText(R.string.wifi_set_fail);
                configTv.setTextColor(getResources().getColor(R.color.failtv));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        configBtn.setOnClickListener(AmmeterWifiSetActivity.this);
                        configBtn.setBackgroundResource(R.drawable.gw_peizhi_selector);
                        configTv.setText(R.string.wifi_set_nor);
                        configTv.setTextColor(getResources().getColor(R.color.nortv));
                    }
                }, 3000);
            }
        });
    }

    /**
     * Unlike the failure view, this leaves the timeout message in place. After 1 s it finishes
     * this screen and any still-open capture, add, add-success and search screens through their
     * static instance fields.
     */
    private void initSuccView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isOperating = false;
                MyUtil.stopAnima(circleImg);
                configBtn.setBackgroundResource(R.drawable.btn_shezhichenggong_nor);
                configTv.setText(R.string.wifi_set_succ);
                configTv.setTextColor(getResources().getColor(R.color.succtv));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        configBtn.setOnClickListener(AmmeterWifiSetActivity.this);
                        configBtn.setBackgroundResource(R.drawable.gw_peizhi_selector);
                        configTv.setText(R.string.wifi_set_nor);
                        configTv.setTextColor(getResources().getColor(R.color.nortv));

                        finish();
                        // 关闭之前的相关界面
                        if (CaptureActivity.instance != null) {
                            CaptureActivity.instance.finish();
                        }
                        if (AmmeterAddActivity.instance != null) {
                            AmmeterAddActivity.instance.finish();
                        }
                        if (AmmeterAddSuccActivity.instance != null) {
                            AmmeterAddSuccActivity.instance.finish();
                        }
                        if (AmmeterSearchActivity.instance != null) {
                            AmmeterSearchActivity.instance.finish();
                        }

                    }
                }, 1000);

            }
        });
    }

    protected void onDestroy() {

        super.onDestroy();

        // Removing the pending timeout keeps the timer from starting another attempt after the
        // screen is gone.
        handler.removeMessages(MSG_WIFI_SET_TIME_OUT);


    }
}
