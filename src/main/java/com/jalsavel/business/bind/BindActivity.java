/*
 * Screen for binding a lock or gateway by MAC address. The JSON bind info and a MAC prefill come
 * from the intent, and a Bluetooth LE scan starts on open through a simulated tap on the search
 * button. Scan hits whose device name contains "ZK:" arrive on a Bluetooth thread and are posted
 * to a main-thread handler. The handler skips addresses already shown and appends each new address
 * with a signal label; tapping an entry copies its MAC into the input. The bind button checks the
 * MAC format, starts the animation, and chooses a MyBind task from bindType.
 */
package com.jalsavel.business.bind;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.myutil.MyUtil;
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.property.jalsavel.MyPropertyJalsavel;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BindActivity extends BaseActivity implements View.OnClickListener{
    /**
     * These view fields are filled by the generated ViewBinder during ButterKnife.bind.
     */
    ImageButton macSearchBtn;
    EditText macSearchEt;
    TextView errTv;
    ListView bleDeviceListview;
    ImageButton bindBtn;
    ImageView bindCircle;
    TextView bindTv;
    JSONObject bindObject;    //锁或网关的信息
    private MyBind myBind;
    private BluetoothAdapter blAdp;
    /**
     * Backing list of blDeviceAdp, with entries like "address, padding, signal label". It is
     * changed only in the handler, on the main thread.
     */
    private ArrayList<String> blDeviceArrayList=new ArrayList<>();
    /**
     * Absolute RSSI from the most recent scan message.
     */
    int RSSI;
    private ArrayAdapter<String> blDeviceAdp;          //蓝牙设备list适配器.
    /**
     * Values for msg.what in the handler.
     */
    private final int NotifyDataSetChanged=0;
    private final int DataCleared=1;
    /**
     * Address carried by the most recent scan message.
     */
    private String deviceAddress="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_lock);
        // Must run after setContentView, so the views exist, and before initView uses the fields.
        ButterKnife.bind(this);
        initView();
    }

    private void initView(){
       initActionBarView();   //初始化actionbar.
        try {
            // If the JSON is malformed, the exception is only printed and bindObject stays null.
            bindObject=new JSONObject(getIntent().getStringExtra("bindObject"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
       blAdp=BluetoothAdapter.getDefaultAdapter();
       myBind=new MyBind(this);
       bindBtn.setOnClickListener(this);
       macSearchBtn.setOnClickListener(this);
       macSearchEt.setText(getIntent().getStringExtra("macAddress"));
       // Called last because it triggers a scan through performClick, which needs blAdp and the
       // search listener already set.
       initListView();
    }
    private void initListView() {
        try {
            //新建一個適配器, 綁定list.
            blDeviceAdp = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, blDeviceArrayList);//适配器
            // Same view as the bleDeviceListview field.
            ListView listView=(ListView)findViewById(R.id.bleDeviceListview);
            listView.setAdapter(blDeviceAdp);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    String s = (String) adapterView.getItemAtPosition(position);
                    // A MAC in colon form is 17 characters. From the entry "AA:BB:CC:DD:EE:FF
                    // -60db(中)" this yields "AA:BB:CC:DD:EE:FF".
                    String macAddress = s.substring(0, 17);
                    macSearchEt.setText(macAddress);
                }
            });
            // Runs the search branch of onClick, which checks that Bluetooth is on before
            // scanning.
            macSearchBtn.performClick();  //开始查找地址.
        }catch (Exception ex){ex.printStackTrace();}
    }
    private void doScan() {
        try {
            // This clear message is queued ahead of the scan results, so the handler empties the
            // list before any new device is added.
            handler.sendEmptyMessage(DataCleared); //清空.
            blAdp.startLeScan(leScanCallback);
            // 10秒钟后，停止扫描.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    blAdp.stopLeScan(leScanCallback);
                }
            }, 10000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //扫描回调函数.
    private BluetoothAdapter.LeScanCallback leScanCallback = new MyLeScanCallback();
    /**
     * Created while the activity is constructed, so it handles messages on the main thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case NotifyDataSetChanged:    //发现设备, 更新List数据.
                    // The address and RSSI come with the message, and the list is only read and
                    // changed here on the main thread, so an address already listed is skipped.
                    deviceAddress=(String)msg.obj;
                    RSSI=msg.arg1;
                    for (int i = 0; i < blDeviceArrayList.size(); i++) {
                        if (blDeviceArrayList.get(i).contains(deviceAddress)) {
                            return;
                        }
                    }
                    String RSSIDes="";
                    // Labels follow the absolute RSSI: 90 gives "-90db(弱)", 60 gives "-60db(中)",
                    // and 40 or less gives "(强)".
                    if(RSSI>80){
                        RSSIDes= "-"+RSSI+"db"+"(弱)";
                    }else if(RSSI>50){
                        RSSIDes="-"+RSSI+"db"+"(中)";
                    }else {
                        RSSIDes="-"+RSSI+"db"+"(强)";
                    }
                    // The address comes first, so the click handler's 17-character substring
                    // recovers it.
                    blDeviceArrayList.add(deviceAddress + "               " + RSSIDes);
                    blDeviceAdp.notifyDataSetChanged();
                    break;
                case DataCleared:
                    blDeviceArrayList.clear();    //清空.
                    blDeviceAdp.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };
    private  void initActionBarView(){
        ActionBarUtil.initBindActionBar(getSupportActionBar());
        RelativeLayout backBtn=(RelativeLayout)findViewById(R.id.backBtn);
        TextView propertyNumber=(TextView)findViewById(R.id.propertyNumber);
        propertyNumber.setText(getIntent().getStringExtra("properytNumber"));
        backBtn.setOnClickListener(BindActivity.this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backBtn:
                BindActivity.this.finish();
                break;
            case R.id.bindBtn:   //绑定.
                // An invalid MAC shows the error and returns before the animation starts.
                if(!MyUtil.checkMacAddress(macSearchEt.getText().toString())){
                    errTv.setVisibility(View.VISIBLE);
                    errTv.setText(R.string.mac_error);
                    return;
                }
                errTv.setVisibility(View.GONE);
                myBind.startAnima(bindCircle);
                try{
                // bindType is compared as a string. "0" sends the bind task, "1" binds the
                // property lock, and any other value starts neither.
                if(bindObject.getString("bindType").equals(String.valueOf(0))){
                    myBind.sendBindTask();
                }else if(bindObject.getString("bindType").equals(String.valueOf(1))){
                    myBind.bindPropertyLock();
                }
                }catch (JSONException ex){ex.printStackTrace();}
                break;
            case R.id.macSearchBtn:    //搜索.
                try{
                //判断手机蓝牙是否打开.
                BluetoothAdapter adp=BluetoothAdapter.getDefaultAdapter();
                // If Bluetooth is off, this hands off to checkBleEnable and starts no scan on this
                // press.
                if(!adp.isEnabled()){
                    MyPropertyJalsavel myPropertyJalsavel=new MyPropertyJalsavel(this);
                    myPropertyJalsavel.checkBleEnable(this);
                    return;
                }
                doScan();
                }catch (Exception ex){ex.printStackTrace();}
                break;
            default:
                break;
        }
    }
    /**
     * Runs on a Bluetooth thread and hands each listed device's address and RSSI to the handler
     * with its message.
     */
    private class MyLeScanCallback implements  BluetoothAdapter.LeScanCallback {
        @SuppressWarnings("deprecation")
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord){
            try{
                String deviceName=device.getName();
                // Devices with a null name, or a name without "ZK:", are dropped.
                if(!(deviceName!=null&&deviceName.contains("ZK:"))){
                    return;
                }
                // The absolute RSSI goes into arg1 and the address into obj; for example, rssi -72
                // arrives as 72.
                handler.obtainMessage(NotifyDataSetChanged, Math.abs(rssi), 0, device.getAddress()).sendToTarget();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
