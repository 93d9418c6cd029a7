/*
 * Finds a gateway over Bluetooth LE and passes its address to GwConfigActivity. A search-button
 * click, also triggered when the screen opens, checks Bluetooth, clears the last address, disables
 * the button, starts the animation and scans. The first device named "ZKBGW1" stops the scan and
 * opens the config screen. If no match is seen within 15 s, the handler shows a failure and the
 * button returns 3 s later or on onResume. The text view opens ChakanPeizhiJieguoActivity once a
 * gateway name has been saved.
 */
package com.jalsavel.business.gateway;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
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

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.jalsavel.lockprotocol.LockException;
import cn.jalsavel.lockprotocol.LockTimeoutException;

import com.myutil.MyUtil;
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.toast.CustomToast;

public class SearchGwActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = "SearchGwActivity";
    /**
     * Message codes that the scan timer and scan callback send to MyHandler, which then shows the
     * failure.
     */
    private final int SEARH_FAIL = 1;
    private final int CONNECT_FAIL = 2;
    BluetoothAdapter bluetoothAdapter;
    @BindView(R.id.searchBtn)
    ImageView searchBtn;
    @BindView(R.id.circleImg)
    ImageView circleImg;
    /**
     * Created in initView on the main thread, so its messages and posted runnables run there and
     * may touch views.
     */
    MyHandler handler;
    TextView displayTv;
    SharedPreferences spUser;
    /**
     * Holds the matched gateway's address; empty means the current scan has no match yet.
     */
    String macAddress = "";
    public static SearchGwActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gw_search);
        ButterKnife.bind(this);
        initView();
        instance = this;
    }

    private void initView() {
        displayTv = (TextView) findViewById(R.id.displayTv);
        displayTv.setOnClickListener(this);
        spUser = getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        ButterKnife.bind(this);
        ActionBarUtil.initTaskActionBar(getSupportActionBar());
        ((TextView) findViewById(R.id.titleTv)).setText(R.string.search_gw);
        ((RelativeLayout) findViewById(R.id.backBtn)).setOnClickListener(this);
        searchBtn.setOnClickListener(this);
        handler = new MyHandler();
        // Starts a scan as soon as the screen opens, through the same path as a user tap.
        searchBtn.performClick();
    }

    /**
     * 查找设备
     */
    private void searchGw() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // An earlier scan's timer is cancelled, so every scan gets its own full 15 s.
        handler.removeCallbacksAndMessages(null);
        bluetoothAdapter.startLeScan(leScanCallback);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The scan is stopped after 15 s even when a match already stopped it; a failure
                // is reported only if no address was set.
                bluetoothAdapter.stopLeScan(leScanCallback);
                if (macAddress.equals("")) {
                    handler.sendEmptyMessage(SEARH_FAIL);
                }
            }
        }, 15 * 1000);
    }

    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SEARH_FAIL:
                    showFailView("请检查是否满足设置条件");
                    break;
                case CONNECT_FAIL:
                    showFailView("连接失败");
                    break;
            }
        }
    }

    private void showFailView(String tip) {
        CustomToast.showToast(SearchGwActivity.this, tip);
        // The button stays without a listener, as it was left when the scan began, until the
        // delayed runnable restores it 3 s later.
        MyUtil.stopAnima(circleImg);
        searchBtn.setBackgroundResource(R.drawable.btn_sousuoshibai_nor);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchBtn.setOnClickListener(SearchGwActivity.this);
                searchBtn.setBackgroundResource(R.drawable.search_gw_selector);
            }
        }, 3 * 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the button on return, for example from GwConfigActivity after a match,
        // because the match path never restores the listener.
        searchBtn.setBackgroundResource(R.drawable.search_gw_selector);
        searchBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.searchBtn:
                // If the Bluetooth check fails, no scan starts and the button keeps its listener.
                if (!MyUtil.bleCheck(this)) {
                    MyUtil.stopAnima(circleImg);
                    return;
                }
                // Cleared so the callback accepts a new match and the 15 s timer can tell whether
                // this scan found one.
                macAddress = "";
                // Removing the listener blocks a second scan while this one runs.
                searchBtn.setOnClickListener(null);
                MyUtil.startAnima(circleImg, this);
                searchGw();
                break;
            case R.id.backBtn:
                finish();
                break;
            case R.id.displayTv:
                // The name is saved by MyGwConfig.getLockParam. Without it the results page has no
                // gateway to query, so only a toast is shown.
                String deviceNm = spUser.getString("deviceName", "");
                if (deviceNm.equals("")) {
                    CustomToast.showToast(this, "请先配置网关");
                    return;
                }
                startActivity(new Intent(this, ChakanPeizhiJieguoActivity.class));
                this.overridePendingTransition(R.anim.enter, R.anim.exit);
                break;
        }
    }

    private BluetoothAdapter.LeScanCallback leScanCallback = new MyLeScanCallback();

    //蓝牙扫描回调
    private class MyLeScanCallback implements BluetoothAdapter.LeScanCallback {

        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // Devices that advertise no name are ignored.
            if (bluetoothDevice.getName() == null) {
            } else {
                try {
                    // A match stops the scan at once; callbacks already queued find the address
                    // set and open nothing more.
                    if (bluetoothDevice.getName().equals("ZKBGW1") && macAddress.equals("")) {
                        Log.d(TAG, bluetoothDevice.getAddress() + "-??-" + bluetoothDevice.getName());
                        macAddress = bluetoothDevice.getAddress();
                        bluetoothAdapter.stopLeScan(leScanCallback);
                        Intent intent = new Intent();
                        intent.putExtra("macAddress", macAddress);
                        intent.setClass(SearchGwActivity.this, GwConfigActivity.class);
                        startActivity(intent);
                        SearchGwActivity.this.overridePendingTransition(R.anim.enter, R.anim.exit);
                    }
                } catch (LockTimeoutException e) {
                    // Every exception on the match path sends CONNECT_FAIL, and the handler shows
                    // it on the main thread.
                    e.printStackTrace();
                    handler.sendEmptyMessage(CONNECT_FAIL);
                } catch (LockException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(CONNECT_FAIL);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(CONNECT_FAIL);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the animation whenever the screen is hidden, including when the config screen
        // opens after a match.
        MyUtil.stopAnima(circleImg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bluetoothAdapter stays null until the first scan. Clearing the handler drops any pending
        // scan timer or button restore, so neither runs after destroy.
        if (bluetoothAdapter != null) bluetoothAdapter.stopLeScan(leScanCallback);
        handler.removeCallbacksAndMessages(null);
    }
}
