/*
 * Finds a nearby meter's Wi-Fi access point and passes its serial id to AmmeterWifiSetActivity. A
 * tap on the search button, when Wi-Fi is on, starts a spinner, registers a one-shot scan-results
 * receiver and starts a scan. When results arrive, getAmmeterName gets the access-point name
 * prefix from the server, or from preferences when offline. It then takes the serial id from the
 * first scanned SSID that starts with that prefix. initSuccView and initFailView stop the spinner
 * and re-attach the button listener after a delay. The success path then opens the setup screen,
 * and a 410 status logs the user out.
 */
package com.jalsavel.business.ammeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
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
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmmeterSearchActivity extends BaseActivity implements View.OnClickListener {

    ImageView searchBtn, circleImg;
    WifiAdmin mWifiAdmin;
    TextView ammeterSearchTv;
    RequestQueue mQueue;
    /**
     * Written by getAmmeterName and read later by initSuccView's delayed runnable, which puts it
     * in the "ammeterSerialId" extra.
     */
    String ammeterSerialId;
    /**
     * Set to the newest instance in initView.
     */
    public static AmmeterSearchActivity instance;
    SharedPreferences spUser;

    /**
     * Reacts only to scan-result broadcasts; other actions are ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context c, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Unregistering before the lookup makes each tap run getAmmeterName once; the next
                // tap registers the receiver again.
                AmmeterSearchActivity.this.unregisterReceiver(mReceiver);
                getAmmeterName();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ammeter_search);
        initView();
    }

    private void initView() {
        instance = this;
        mWifiAdmin = new WifiAdmin(this);
        initActionBarView();
        ammeterSearchTv = (TextView)findViewById(R.id.ammeterSearchTv);
        spUser = getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
    }

    /**
     * Must run before startScan, so the results broadcast of that scan is not missed.
     */
    private void registerBroadcast() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        AmmeterSearchActivity.this.registerReceiver(mReceiver, mFilter);
        Log.d("SSID---注册","注册广播");
    }

    /**
     * Same logout as the log screen: the token is blanked with a synchronous commit and
     * LoginActivity opens with "isTokenOverdue" set to true.
     */
    public void tokenOverduWork() {
        SharedPreferences.Editor editor = spUser.edit();
        editor.putString("token", "");
        editor.commit();
        Intent i = new Intent();
        i.putExtra("isTokenOverdue",true);
        i.setClass(AmmeterSearchActivity.this, LoginActivity.class);
        startActivity(i);
        AmmeterSearchActivity.this.overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    /**
     * Runs on the thread the receiver is called on. Each outcome ends in initSuccView or
     * initFailView, including unexpected exceptions through the outer catch.
     */
    public void getAmmeterName() {
        try {
            if (!MyUtil.isNetworkAvailable(AmmeterSearchActivity.this)) {
                // Offline, the prefix saved by an earlier successful request is used; with none
                // saved the search ends in the fail view.
                if(!spUser.contains("apName")){
                    initFailView("网络异常，请确保网络通畅");
                }else{
                    // Uses the results of the scan that triggered the broadcast; a null list is
                    // treated as no meter found.
                    List<ScanResult> list = mWifiAdmin.getWifiList();
                    if(list == null){
                        Log.d("AmmeterSearchActivity", "list == null");
                        initFailView("请给电表上电后长按蓝色按钮，待液晶屏显示AP-on后重新设置");
                        return;
                    }

                    Log.d("AmmeterSearchActivity", "list.size():" + list.size());
                    for(ScanResult scanResult : list) {
                        String apName = spUser.getString("apName", "");
                        Log.d("AmmeterSearchActivity", "apName:" + apName
                                +", scanResult.SSID:" + scanResult.SSID);
                        // The first SSID with the prefix wins. The serial id is what follows a
                        // fixed head of 8 characters when the prefix contains "YTL", otherwise 6;
                        // a 14-character SSID gives its last 6 or last 8 characters.
                        if (scanResult.SSID.startsWith(apName)) {
                            if (apName.contains("YTL")) {
                                ammeterSerialId = scanResult.SSID.substring(8, scanResult.SSID.length());
                            } else {
                                ammeterSerialId = scanResult.SSID.substring(6, scanResult.SSID.length());
                            }
                            initSuccView();
                            return;
                        }
                    }
                    initFailView("请给电表上电后长按蓝色按钮，待液晶屏显示AP-on后重新设置");
                }
                return;
            }

            if (mQueue == null)
                mQueue = Volley.newRequestQueue(AmmeterSearchActivity.this);

            Response.Listener<String> listener = new Response.Listener<String>() {
                public void onResponse(String responseStr) {
                    try {
                        JSONObject response = new JSONObject(responseStr);
                        int status = response.getInt("status");

                        // A non-200 status shows the server's message in the fail view; 410 also
                        // clears the token and opens login.
                        if(status!=HttpURLConnection.HTTP_OK){
                            initFailView(response.getString("message"));
                            if(status==HttpURLConnection.HTTP_GONE){
                                tokenOverduWork();
                            }
                            return;
                        }
                        JSONArray dataArray = response.getJSONArray("data");
                        // Only the first element is read; an empty "data" array throws
                        // JSONException, which leads to the fail view.
                        String apName = dataArray.getJSONObject(0).getString("apName");
                        String apPwd = dataArray.getJSONObject(0).getString("apPwd");
                        // Saving apName and apPwd here is what lets a later offline search use the
                        // prefix.
                        SharedPreferences.Editor editor = spUser.edit();
                        editor.putString("apName", apName);
                        editor.putString("apPwd", apPwd);
                        editor.commit();

                        List<ScanResult> list = mWifiAdmin.getWifiList();
                        if(list == null){
                            initFailView("请给电表上电后长按蓝色按钮，待液晶屏显示AP-on后重新设置");
                            return;
                        }

                        Log.d("AmmeterSearchActivity", list.size() + "----");
                        for(ScanResult scanResult : list) {
                            Log.d("AmmeterSearchActivity", scanResult.SSID);
                            if (scanResult.SSID.startsWith(apName)) {
                                if (apName.contains("YTL")) {
                                    ammeterSerialId = scanResult.SSID.substring(8, scanResult.SSID.length());
                                } else {
                                    ammeterSerialId = scanResult.SSID.substring(6, scanResult.SSID.length());
                                }
                                initSuccView();
                                return;
                            }
                        }
                        Log.d("AmmeterSearchActivity", "apName:" + apName);
                        initFailView("请给电表上电后长按蓝色按钮，待液晶屏显示AP-on后重新设置");
                    } catch (JSONException | IndexOutOfBoundsException e) {
                        // As offline, an SSID shorter than the fixed head ends in the fail view.
                        e.printStackTrace();
                        initFailView("请给电表上电后长按蓝色按钮，待液晶屏显示AP-on后重新设置");
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    Log.e("GetEmeterApName", error.getMessage(), error);
                    initFailView("请给电表上电后长按蓝色按钮，待液晶屏显示AP-on后重新设置");
                }
            };

            // This request always goes to MyEntity.jalsavelUrl, unlike the log screen, which
            // prefers the "jalsavelUrl" stored in preferences.
            StringRequest sRequest = new StringRequest(Request.Method.POST, MyEntity.jalsavelUrl, listener, errorListener) {
                protected Map<String, String> getParams() throws AuthFailureError {
                    return getAmmeterNameParam();
                }
            };
            // 30-second timeout with zero retries; a failure shows the generic fail view.
            sRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
            mQueue.add(sRequest);
        } catch (Exception e) {
            e.printStackTrace();
            initFailView("请给电表上电后长按蓝色按钮，待液晶屏显示AP-on后重新设置");
        }
    }

    /**
     * POST body for the name lookup: the operation code plus the stored user id and token.
     */
    public Map<String, String> getAmmeterNameParam() {
        Map<String, String> mapParams = new HashMap<String, String>();
        mapParams.put("op", "GetEmeterApName");
        mapParams.put("userId", spUser.getString("userId", ""));
        mapParams.put("token", spUser.getString("token", ""));
        return mapParams;
    }

    private void initActionBarView() {
        ActionBarUtil.initBindActionBar(this.getSupportActionBar());
        RelativeLayout titleBack = (RelativeLayout) findViewById(R.id.backBtn);
        TextView titleTv = (TextView) findViewById(R.id.propertyNumber);
        titleTv.setText("搜索电表");
        titleBack.setOnClickListener(this);

        searchBtn = (ImageView) findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(this);

        circleImg = (ImageView) findViewById(R.id.circleImg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                this.finish();
                break;
            case R.id.searchBtn:
                // With Wi-Fi off, no scan is started and the button keeps its listener.
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (!wifiManager.isWifiEnabled()) {
                    CustomToast.showToast(this, "请打开手机wifi");
                    return;
                }

                MyUtil.startAnima(circleImg, this);
                // Receiver registration and the scan start run together off the main thread, with
                // registration first.
                ExecutorService pool = Executors.newSingleThreadExecutor();
                pool.execute(new Runnable() {
                    public void run() {
                        registerBroadcast();
                        mWifiAdmin.startScan();
                    }
                });
                // Detached so repeated taps cannot start overlapping searches; only the delayed
                // runnables in initFailView and initSuccView attach it again.
                searchBtn.setOnClickListener(null);
                break;
        }
    }

    /**
     * Created on the main thread during construction, so its postDelayed runnables run on the main
     * thread; no messages are handled.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Posted to the UI thread because it is called from the receiver, Volley listeners and the
     * catch blocks. The failure look is shown, then reset after 3000 ms, when taps work again.
     */
    private void initFailView(final String errMsg) {
        runOnUiThread((new Runnable() {
            public void run() {
                MyUtil.stopAnima(circleImg);
                CustomToast.showToast(AmmeterSearchActivity.this, errMsg);
                searchBtn.setBackgroundResource(R.drawable.btn_sousuoshibai_nor);
                ammeterSearchTv.setTextColor(getResources().getColor(R.color.failtv));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchBtn.setOnClickListener(AmmeterSearchActivity.this);
                        searchBtn.setBackgroundResource(R.drawable.search_gw_selector);
                        ammeterSearchTv.setTextColor(getResources().getColor(R.color.nortv));
                    }
                }, 3000);
            }
        }));
    }

    /**
     * Shows the success look, and 1000 ms later resets the button and opens AmmeterWifiSetActivity
     * with the serial id found.
     */
    private void initSuccView() {
        runOnUiThread((new Runnable() {
            public void run() {
                MyUtil.stopAnima(circleImg);
                searchBtn.setBackgroundResource(R.drawable.btn_sousuochenggong_nor);
                ammeterSearchTv.setTextColor(getResources().getColor(R.color.succtv));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchBtn.setOnClickListener(AmmeterSearchActivity.this);
                        searchBtn.setBackgroundResource(R.drawable.search_gw_selector);
                        ammeterSearchTv.setTextColor(getResources().getColor(R.color.nortv));
                        Intent i = new Intent();
                        i.putExtra("ammeterSerialId",ammeterSerialId);
                        i.setClass(AmmeterSearchActivity.this, AmmeterWifiSetActivity.class);
                        startActivity(i);
                        AmmeterSearchActivity.this.overridePendingTransition(R.anim.enter, R.anim.exit);
                    }
                }, 1000);
            }
        }));
    }
}
