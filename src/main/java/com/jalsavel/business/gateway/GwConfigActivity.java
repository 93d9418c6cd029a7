/*
 * Drives a page that sends Wi-Fi credentials to a gateway over Bluetooth LE and then follows the
 * gateway's progress. Pressing the config button either uses an already open GateWayConnector or
 * first scans for a device named ZKBGW1. setGwWifi then works on a worker thread: it reads the
 * gateway's name, sends the SSID and password, and asks for a reboot. Results reach the UI as
 * MyHandler messages, and errMsg carries the text to show. After the reboot, the page reads
 * advertisements from the gateway's address until they report a server connection, or until the
 * 40-second timeout shows the last recorded failure.
 */
package com.jalsavel.business.gateway;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.jalsavel.lockprotocol.BLEAdGwData;
import cn.jalsavel.lockprotocol.GateWayConnector;
import cn.jalsavel.lockprotocol.LockCommGetGwDeviceName;
import cn.jalsavel.lockprotocol.LockCommGetGwDeviceNameResponse;
import cn.jalsavel.lockprotocol.LockCommGetGwNetStateResponse;
import cn.jalsavel.lockprotocol.LockCommReBootGateWayResponse;
import cn.jalsavel.lockprotocol.LockCommReBootGateway;
import cn.jalsavel.lockprotocol.LockCommSetProfileForWifi;
import cn.jalsavel.lockprotocol.LockCommSetProfileForWifiResponse;
import cn.jalsavel.lockprotocol.LockException;
import cn.jalsavel.lockprotocol.LockTimeoutException;

import com.myutil.MyUtil;
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.entity.WrongCode;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.MyListView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * 配置网关页面
 *
 */
public class GwConfigActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    @BindView(R.id.wifiPzBtn)
    ImageView wifiPzBtn;//wifi配置
    @BindView(R.id.pzCsBtn)
    ImageView pzCsBtn;//配置测试
    @BindView(R.id.wifiPzRel)
    RelativeLayout wifiPzRel;
    @BindView(R.id.pzCsRel)
    RelativeLayout pzCsRel;
    @BindView(R.id.gwConfig)
    RelativeLayout gwConfig;
    @BindView(R.id.accountEt)
    EditText accountEt;//账号
    @BindView(R.id.pwdEt)
    EditText pwdEt;//密码
    @BindView(R.id.configBtn)
    ImageView configBtn;//提交按钮
    @BindView(R.id.circleImg)
    ImageView circleImg;//配置时转动的背景

    /**
     * Message codes for MyHandler; the worker thread and the scan callbacks post them, so every
     * view change runs on the handler's thread.
     */
    private final int GW_SET_FAIL=0;
    private final int GW_SET_SUCC=1;

    private final int SHOW_SUCC_VIEW=16;
    private final int GET_GW_NET_STATE=18;
    private final int GW_CONFIG_TIME_OUT=19;
    private final int GW_REBOOTING =20;
    /**
     * Budget for one attempt, in milliseconds (40 s); it is posted as GW_CONFIG_TIME_OUT when an
     * attempt starts and removed by both showSuccView and showFailView.
     */
    private final int CONFIG_OUT_TIME=40*1000;

    /**
     * Each delivery adds one to processNum and posts itself again after a second, so the label
     * climbs by about one percent per second until showSuccView or showFailView removes it.
     */
    private final int MSG_PROCESS_NUM_CHANGE=22;

    /**
     * Created in initView on the UI thread, so messages posted from the executor and the LE scan
     * callbacks are handled there.
     */
    MyHandler handler;
    MyGwConfig myGwConfig;

    private WifiManager wifiManager;
    /**
     * Last Wi-Fi scan results; onItemClick indexes into them by adapter position, so this must be
     * the same list that was given to WifiAdapter.
     */
    List<ScanResult> list;
    /**
     * Also serves as a guard: while it is non-null, both dialog methods return at once, so at most
     * one result dialog appears until configBtn resets it.
     */
    AlertDialog.Builder normalDialog;

    MyListView lockListView;
    ListView listView;
    TextView titleTv;
    RelativeLayout processNumRel;
    TextView processNumTv,processTextTv;
    WrongCode wrongCode;
    /**
     * macAddress starts as the intent extra; searchGw clears it, the first ZKBGW1 found sets it,
     * and GwConfigLeScanCallback matches advertisements against it. deviceName comes from
     * preferences until setGwWifi replaces it with the name the gateway reports.
     */
    String macAddress,deviceName;
    /**
     * Set only when a scan starts, which is why other code checks it for null before stopping
     * scans.
     */
    BluetoothAdapter bluetoothAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gw_config);
        ButterKnife.bind(this);
        initView();
    }

    /**
     * Must run after setContentView, because every lookup here depends on that layout. It prefills
     * the form and creates the connector that later attempts use.
     */
    private void initView(){
        SharedPreferences sp = getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        deviceName=sp.getString("deviceName","");
        processNumTv=(TextView)findViewById(R.id.processNum);
        processTextTv=(TextView)findViewById(R.id.processText);
        processNumRel=(RelativeLayout)findViewById(R.id.processNumRel);

        wrongCode=new WrongCode();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        ButterKnife.bind(this);
        ActionBarUtil.initTaskActionBar(getSupportActionBar());
        titleTv=(TextView)findViewById(R.id.titleTv);

        macAddress=this.getIntent().getStringExtra("macAddress");

        titleTv.setText("网关");
        RelativeLayout rl=(RelativeLayout)findViewById(R.id.backBtn);
        rl.setOnClickListener(this);
        wifiPzBtn.setOnClickListener(this);
        pzCsBtn.setOnClickListener(this);
        gwConfig.setOnClickListener(this);
        accountEt.setOnClickListener(this);
        configBtn.setOnClickListener(this);

        handler=new MyHandler();
        lockListView=(MyListView)findViewById(R.id.listView);
        setLVListener();

        wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        listView = (ListView) findViewById(R.id.wifiList);
        listView.setOnItemClickListener(this);

        // A null or empty scan result only shows a toast; setup goes on, so the form is still
        // filled from saved values.
        list = wifiManager.getScanResults();
        if(list==null || list.size()==0){
            Toast.makeText(this, "请打开WiFi！", Toast.LENGTH_LONG).show();
        }
        // This connector is shared by setGwWifi, the success handler and onDestroy.
        gateWayConnector= GateWayConnector.create(this,macAddress);
        myGwConfig=new MyGwConfig(this,macAddress,circleImg,lockListView,gateWayConnector);
        // Prefills the form from the values MyGwConfig returns under the keys wifiName and
        // wifiPwd.
        Map<String,String> map=myGwConfig.getWifi();
        accountEt.setText(map.get("wifiName"));
        pwdEt.setText(map.get("wifiPwd"));
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                this.finish();
                break;

            // The two tab buttons swap their backgrounds and the visibility of wifiPzRel and
            // pzCsRel, so only one panel is visible at a time.
            case R.id.wifiPzBtn:
                wifiPzBtn.setBackgroundResource(R.drawable.btn_wifipeizhi_pre);
                pzCsBtn.setBackgroundResource(R.drawable.ceshi_peizhi_selector);
                pzCsRel.setVisibility(View.GONE);
                wifiPzRel.setVisibility(View.VISIBLE);
                break;

            // Each switch to this panel also runs queryLockList with the current deviceName; the
            // success dialog's 查看 button relies on this by performing this click.
            case R.id.pzCsBtn:
                myGwConfig.queryLockList(deviceName);
                wifiPzBtn.setBackgroundResource(R.drawable.wifi_peizhi_selector);
                pzCsBtn.setBackgroundResource(R.drawable.btn_peizhicishi_pre);
                pzCsRel.setVisibility(View.VISIBLE);
                wifiPzRel.setVisibility(View.GONE);
                break;

            // Tapping the page background closes the Wi-Fi list.
            case R.id.gwConfig:
                listView.setVisibility(View.GONE);
                break;

            // Acts only while the list is hidden. It hides the keyboard, rescans and shows the
            // fresh results, so a tap while the list is open does nothing.
            case R.id.accountEt:
                if(listView.getVisibility() == View.GONE){
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(accountEt.getWindowToken(), 0);
                    list = wifiManager.getScanResults();
                    if(list==null || list.size()==0){
                        Toast.makeText(this, "请打开WiFi！", Toast.LENGTH_LONG).show();
                        break;
                    }
                    listView.setAdapter(new WifiAdapter(this, list));
                    listView.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.configBtn:
                // Reset per-attempt state: the progress counter, the dialog guard (so a result
                // dialog can show again), the last attempt's message and the ROM flag, which
                // setGwWifi only ever clears.
                processNum=0;
                normalDialog =null;
                errMsg="";
                isNewGwRom=true;
                // Each check returns before any animation, timeout or listener change, so a
                // rejected attempt leaves the page as it was.
                if(!MyUtil.bleCheck(this))return;
                if(!myGwConfig.wifiAccountCheck(accountEt))return;
                if(!myGwConfig.wifiPwdCheck(pwdEt))return;
                MyUtil.startAnima(circleImg,this);
                // Removing the listener blocks a second attempt while one runs; showFailView
                // restores it three seconds after a failure.
                configBtn.setOnClickListener(null);
                // Posted before any Bluetooth work, so a stalled scan or send still ends in
                // showFailView.
                handler.sendEmptyMessageDelayed(GW_CONFIG_TIME_OUT,CONFIG_OUT_TIME);
                processNumRel.setVisibility(View.VISIBLE);
                configBtn.setVisibility(View.GONE);
                processNumTv.setText("0%");
                handler.sendEmptyMessageDelayed(MSG_PROCESS_NUM_CHANGE,1000);
                processTextTv.setText("正在设置wifi");

                // With an open connection the scan is skipped; otherwise searchGw must find the
                // gateway before setGwWifi runs.
                if(gateWayConnector.isConnected()){
                    Log.d("ZkBleLockConnector-广播","已连接上");
                    setGwWifi();
                }else{
                    Log.d("ZkBleLockConnector-广播","断开状态");
                    searchGw();
                }
                break;
        }
    }

    /**
     * Takes the SSID from the tapped scan result and the password MyGwConfig has stored for that
     * SSID.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        accountEt.setText(list.get(position).SSID);
        pwdEt.setText(myGwConfig.getWifiPwd(list.get(position).SSID));
        listView.setVisibility(View.GONE);
    }

    /**
     * Clears macAddress so the check 15000 ms later can tell whether MyLeScanCallback found a
     * gateway. If it is still empty, the scan stops and GW_SET_FAIL shows the hint text. If one is
     * found, the callback stops the scan and calls setGwWifi itself.
     */
    private void searchGw(){
        macAddress="";
        bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        bluetoothAdapter.startLeScan(leScanCallback);
        handler.postDelayed(new Runnable() {
            public void run() {
                bluetoothAdapter.stopLeScan(leScanCallback);
                if(macAddress.equals("")){
                    errMsg="请检查网关是否处于可被配置状态";
                    handler.sendEmptyMessage(GW_SET_FAIL);
                }
            }
        },15000);
    }

    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GW_SET_SUCC:
                    Log.d("协议","GW_SET_SUCC");
                    // Raises the progress to at least 40 percent: after 12 ticks, 12 becomes 40;
                    // after 55 ticks it stays 55.
                    if(processNum<40)processNum=40;
                    processNumTv.setText(processNum+"%");
                    processTextTv.setText("正在重启网关");
                    // The gateway has just been told to reboot, so the link is closed and its
                    // state is read from advertisements from here on.
                    gateWayConnector.disconnect();
                    // Gateways that reported a ROM version text get a network-state scan after the
                    // wait. Those without one (isNewGwRom false) are shown as successful after 3 s
                    // without any check.
                    if(isNewGwRom){
                        //等待网关重启：Android 5.0以下30秒后查询网关状态，否则3秒后
                        if(Build.VERSION.SDK_INT<21){
                            handler.sendEmptyMessageDelayed(GET_GW_NET_STATE,30000);
                        }else{
                            handler.sendEmptyMessageDelayed(GET_GW_NET_STATE,3000);
                        }
                    }else{
                        handler.sendEmptyMessageDelayed(SHOW_SUCC_VIEW,3000);
                    }
                    break;
                case GW_SET_FAIL:
                    showFailView(errMsg);
                    break;
                // The scan started here is stopped by showSuccView or showFailView.
                case GET_GW_NET_STATE:
                    processTextTv.setText("正在查询网关连接状态");
                    if(bluetoothAdapter==null)bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
                    bluetoothAdapter.startLeScan(gwConfigLeScanCallback);
                    break;
                // errMsg now holds whatever the last step recorded, such as 联网失败 from an
                // advertisement; an empty text becomes a generic toast in showFailView.
                case GW_CONFIG_TIME_OUT:
                    showFailView(errMsg);
                    break;
                case SHOW_SUCC_VIEW:
                    showSuccView();
                    break;
                case MSG_PROCESS_NUM_CHANGE:
                    processNum++;
                    processNumTv.setText(processNum+"%");
                    handler.sendEmptyMessageDelayed(MSG_PROCESS_NUM_CHANGE,1000);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose; 查看 switches to the lock panel
     * through performClick.
     */
    private void showServerConnSuccDialog(String title, String msg) {
        if(normalDialog!=null)return;
        normalDialog=new AlertDialog.Builder(this);
        normalDialog.setCancelable(false);
        normalDialog.setTitle(title);
        normalDialog.setMessage(msg);
        normalDialog.setPositiveButton("查看",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pzCsBtn.performClick();
                    }
                });
        normalDialog.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        normalDialog.show();
    }

    /**
     * Single-button variant used for the two network failure texts.
     */
    private void showWifiConnFailDialog(String title, String msg) {
        if(normalDialog!=null)return;
        normalDialog=new AlertDialog.Builder(this);
        normalDialog.setCancelable(false);
        normalDialog.setTitle(title);
        normalDialog.setMessage(msg);
        normalDialog.setPositiveButton("知道了",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        normalDialog.show();
    }

    /**
     * Stops the counter, the scan and the pending timeout, so a later GW_CONFIG_TIME_OUT cannot
     * show a failure over the success. The credentials are saved only on this path.
     */
    private void showSuccView(){
        processNumTv.setText("100%");
        processTextTv.setText("");
        handler.removeMessages(MSG_PROCESS_NUM_CHANGE);
        if(bluetoothAdapter!=null)bluetoothAdapter.stopLeScan(gwConfigLeScanCallback);//停止搜索网关
        handler.removeMessages(GW_CONFIG_TIME_OUT);
        // deviceName here is the name the gateway reported in setGwWifi.
        titleTv.setText("网关("+deviceName+")");
        MyUtil.stopAnima(circleImg);
        myGwConfig.saveWifi(accountEt.getText().toString(),pwdEt.getText().toString());
        showServerConnSuccDialog("配置成功", "请查看网关上报的门锁");
    }

    /**
     * Shows the failure image on the button at once; the listener and the normal background return
     * after 3 s.
     */
    private void showFailView(String msg) {
        configBtn.setVisibility(View.VISIBLE);
        processNumRel.setVisibility(View.GONE);
        processTextTv.setText("");
        handler.removeMessages(MSG_PROCESS_NUM_CHANGE);
        if(bluetoothAdapter!=null)bluetoothAdapter.stopLeScan(gwConfigLeScanCallback);//停止搜索网关
        handler.removeMessages(GW_CONFIG_TIME_OUT);
        MyUtil.stopAnima(circleImg);
        configBtn.setBackgroundResource(R.drawable.btn_shezhishibai_nor);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                configBtn.setOnClickListener(GwConfigActivity.this);
                configBtn.setBackgroundResource(R.drawable.gw_peizhi_selector);
            }
        },3000);
        // The two exact texts set by GwConfigLeScanCallback get a dialog with a reason. Any other
        // text is shown as a toast, and an empty one falls back to 配置失败.
        if(errMsg.equals("配置失败"))showWifiConnFailDialog(errMsg, "网关无法连接到服务器");
        else if(errMsg.equals("联网失败"))showWifiConnFailDialog(errMsg, "请检查wifi账号或密码是否正确");
        else CustomToast.showToast(this,msg.equals("")?"配置失败":msg);
    }

    /**
     * Pull-to-refresh reruns queryLockList in an AsyncTask; exceptions are printed and swallowed,
     * so a failed refresh leaves the page running.
     */
    private void setLVListener() {
        lockListView.setonRefreshListener(new MyListView.OnRefreshListener() {
            public void onRefresh() {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            myGwConfig.queryLockList(deviceName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.execute();

            }
        });
    }

    /**
     * Created in initView; all three commands in setGwWifi go through it.
     */
    GateWayConnector gateWayConnector;
    /**
     * 发送设置网关指令
     */
    public void setGwWifi(){
        // send blocks until the gateway answers, so the steps run on a new single-thread executor.
        // Each step goes on only when the result code is 0. Every failure sets errMsg before
        // posting GW_SET_FAIL, so the handler reads the new text.
        Executors.newSingleThreadExecutor()
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LockCommGetGwDeviceName getGwDeviceName=new LockCommGetGwDeviceName();
                            LockCommGetGwDeviceNameResponse devicesResponse=(LockCommGetGwDeviceNameResponse)gateWayConnector.send(getGwDeviceName);
                            // An empty ROM version text marks an older gateway; isNewGwRom false
                            // makes GW_SET_SUCC skip the network-state scan.
                            if(devicesResponse.getRomVerText().equals("")){
                            	isNewGwRom=false;
                            	Log.d("广播","旧版本网关");
                            }
                            // The reported name is converted by changeToMacServer and upper-cased;
                            // the title and queryLockList use it afterwards.
                            deviceName= MyUtil.changeToMacServer(devicesResponse.getDeviceNameText()).toUpperCase();
                            LockCommSetProfileForWifi setWifi=new LockCommSetProfileForWifi(accountEt.getText().toString(),pwdEt.getText().toString(),(byte)0);
                            LockCommSetProfileForWifiResponse wifiResponse=(LockCommSetProfileForWifiResponse)gateWayConnector.send(setWifi);

                            if(wifiResponse.getResultCode()==0){
                                LockCommReBootGateway rebootGw=new LockCommReBootGateway();
                                LockCommReBootGateWayResponse rebootReponse=(LockCommReBootGateWayResponse)gateWayConnector.send(rebootGw);
                                if(rebootReponse.getResultCode()==0){
                                    handler.sendEmptyMessage(GW_SET_SUCC);
                                }else{
                                    // Non-zero result codes are turned into text through
                                    // wrongCode, keyed by the code as a decimal string, for
                                    // example 3 becomes "3".
                                    errMsg=wrongCode.get(String.valueOf(rebootReponse.getResultCode()));
                                    handler.sendEmptyMessage(GW_SET_FAIL);
                                }
                            }else{
                                errMsg=wrongCode.get(String.valueOf(wifiResponse.getResultCode()));
                                handler.sendEmptyMessage(GW_SET_FAIL);
                            }
                        } catch (LockTimeoutException e) {
                            e.printStackTrace();
                            errMsg="连接超时，请重试.";
                            handler.sendEmptyMessage(GW_SET_FAIL);
                        }catch (LockException e) {
                            e.printStackTrace();
                            errMsg="蓝牙通讯异常，请重试.";
                            handler.sendEmptyMessage(GW_SET_FAIL);
                        }catch (Exception e) {
                            e.printStackTrace();
                            errMsg="设置失败，请重试.";
                            handler.sendEmptyMessage(GW_SET_FAIL);
                        }
                    }
                });

    }

    /**
     * Matches only the advertised name ZKBGW1 and skips unnamed devices. A match stops the scan,
     * records the device's address and starts setGwWifi.
     */
    private class MyLeScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if(device.getName()!=null){
                if(device.getName().equals("ZKBGW1")){
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    macAddress=device.getAddress();
                    setGwWifi();
                }
            }
        }
    }
    private BluetoothAdapter.LeScanCallback leScanCallback = new MyLeScanCallback();

    /**
     * Ignores every device except the recorded gateway address and parses its advertisement with
     * BLEAdGwData. Failure states only record errMsg while the scan keeps running, so a later
     * success still wins. SERVER_CONNECT_SUCC posts SHOW_SUCC_VIEW.
     */
    private class GwConfigLeScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if(device.getAddress().equals(macAddress)){
                BLEAdGwData advData = BLEAdGwData.parse(device.getAddress(), scanRecord);
                if(advData.getNetState()==LockCommGetGwNetStateResponse.WifiStatusEnum.WIFI_CONNECT_FAIL||advData.getNetState()==LockCommGetGwNetStateResponse.WifiStatusEnum.WIFI_NOT_SET){
                    Log.d("广播","联网失败");
                    errMsg="联网失败";
                }else if(advData.getNetState()==LockCommGetGwNetStateResponse.WifiStatusEnum.SERVER_CONNECT_FAIL){
                    Log.d("广播","配置失败");
                    errMsg="配置失败";
                }else if(advData.getNetState()==LockCommGetGwNetStateResponse.WifiStatusEnum.SERVER_CONNECT_SUCC){
                    errMsg="配置成功";
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    handler.sendEmptyMessage(SHOW_SUCC_VIEW);
                }
            }
        }
    }
    private BluetoothAdapter.LeScanCallback gwConfigLeScanCallback=new GwConfigLeScanCallback();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects even if the connection was never opened or was already dropped after the
        // reboot; scans and pending messages of an attempt stop with the page.
        gateWayConnector.disconnect();
        if(bluetoothAdapter!=null){
            bluetoothAdapter.stopLeScan(leScanCallback);
            bluetoothAdapter.stopLeScan(gwConfigLeScanCallback);
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Read by GW_SET_SUCC to choose between scanning for the network state and showing success
     * after a fixed 3 s.
     */
    boolean isNewGwRom=true;
    /**
     * Percentage shown in processNumTv: reset to 0 for each attempt, raised by one per tick and
     * set to at least 40 on GW_SET_SUCC.
     */
    private int processNum=0;
    /**
     * Written by the worker thread and the scan callbacks before they post a message, then read by
     * showFailView to choose between a dialog and a toast.
     */
    String errMsg="";
}
