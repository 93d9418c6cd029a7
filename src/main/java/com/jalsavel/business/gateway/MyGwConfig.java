/*
 * Supports the gateway setup screens with form checks, remembered Wi-Fi credentials and a gateway
 * lock query. Each check method shows a toast and returns false on bad input. Credentials go to
 * the WifiFile preferences: "wifiName" holds the latest network name, and each password is stored
 * under its own network name. queryLockList posts to jalsavelUrl. Its parameters also save the
 * gateway name for the other gateway screens, and its response fills lockListView with a
 * LockAdapter or clears the token on status 410.
 */
package com.jalsavel.business.gateway;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jalsavel.lockprotocol.GateWayConnector;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gateway setup helper: checks the form, keeps Wi-Fi credentials and queries the gateway's locks.
 * Only the five-argument constructor sets spUser and jalsavelUrl.
 */
public class MyGwConfig {
    Context context;
    String macAdress;
    GateWayConnector gateWayConnector;
    ImageView circleImg;
    MyListView lockListView;
    RequestQueue mQueue;
    SharedPreferences spUser;
    String jalsavelUrl;

    /**
     * With this constructor spUser, jalsavelUrl and lockListView stay null, so only the Wi-Fi check
     * and storage methods can be used.
     */
    public MyGwConfig(Context context) {
        this.context = context;
    }

    public MyGwConfig(Context context, String macAddress, ImageView circleImg, MyListView lockListView, GateWayConnector gateWayConnector) {
        this.context = context;
        macAdress = macAddress;
        spUser = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        // The fallback is the field itself, still null at this point, so without a saved
        // "jalsavelUrl" the URL is null.
        jalsavelUrl = spUser.getString("jalsavelUrl", jalsavelUrl);
        this.circleImg = circleImg;
        this.lockListView = lockListView;
        this.gateWayConnector = gateWayConnector;
    }

    public boolean wifiAccountCheck(EditText accountEt) {
        // Only an empty field is rejected; whitespace-only input passes.
        if (accountEt.getText().toString().equals("")) {
            CustomToast.showToast(context, "请填写WIFI账号");
            return false;
        }
        return true;
    }

    /**
     * Rejects an empty field first, then anything shorter than 8 characters: "abc1234" fails and
     * "abc12345" passes.
     */
    public boolean wifiPwdCheck(EditText pwdEt) {
        if (pwdEt.getText().toString().equals("")) {
            CustomToast.showToast(context, "请填写WIFI密码");
            return false;
        } else if (pwdEt.getText().toString().length() < 8) {
            CustomToast.showToast(context, "WIFI密码不得小于8位");
            return false;
        }
        return true;
    }

    /**
     * 保存wifi的名称和密码
     */
    public void saveWifi(String wifiName, String pwd) {
        SharedPreferences sp = context.getSharedPreferences(MyEntity.WifiFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("wifiName", wifiName);
        // The password is keyed by the network name itself, so several networks each keep their
        // own password while "wifiName" tracks only the most recent one.
        spe.putString(wifiName, pwd);
        spe.commit();
    }

    public String getWifiPwd(String wifiName) {
        SharedPreferences sp = context.getSharedPreferences(MyEntity.WifiFile, Context.MODE_PRIVATE);
        return sp.getString(wifiName, "");
    }

    /**
     * 读取使用过的wifi名以及密码
     */
    public Map<String, String> getWifi() {
        Map<String, String> map = new HashMap<>();
        try {
            SharedPreferences sp = context.getSharedPreferences(MyEntity.WifiFile, Context.MODE_PRIVATE);
            String wifiName = sp.getString("wifiName", "");
            String pwd = sp.getString(wifiName, "");
            map.put("wifiName", wifiName);
            map.put("wifiPwd", pwd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Reverses the colon-separated byte order and lowercases it. For example, "A1:B2:C3:D4:E5:F6"
     * becomes "f6e5d4c3b2a1".
     */
    private String changeToMacServer(String macAddress) {
        String[] macSplit = macAddress.split(":");
        String mac = "";
        for (int i = macSplit.length - 1; i >= 0; i--) {
            mac += macSplit[i].toLowerCase();
        }
        return mac;
    }

    public void queryLockList(final String deviceName) {

        // With no gateway name no request is sent; only the refresh state is cleared.
        if (deviceName.equals("")) {
            lockListView.onRefreshComplete();
            return;
        }
        try {
            if (mQueue == null) {
                mQueue = Volley.newRequestQueue(context);
            }
            Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response);
                        int status = json.getInt("status");
                        if (status != 200) {
                            // The token is cleared and the login screen is opened before the
                            // server message is shown.
                            if (status == 410) {
                                tokenOverduWork();
                            }
                            CustomToast.showToast(context, json.getString("message"));
                            lockListView.onRefreshComplete();
                        } else {
                            // A success toast appears before the rows are rebuilt, even if
                            // refreshLockList then fails to parse the data.
                            Toast.makeText(context, "刷新成功", Toast.LENGTH_SHORT).show();
                            refreshLockList(response, lockListView);
                        }
                    } catch (JSONException e) {
                        lockListView.onRefreshComplete();
                        e.printStackTrace();
                    }
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    lockListView.onRefreshComplete();
                    Log.d("volleyerror", String.valueOf(error.getMessage()));
                    CustomToast.showToast(context, "接口请求失败");
                }
            };
            StringRequest stringRequest = new StringRequest(Request.Method.POST, jalsavelUrl, responseListener, errorListener) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // getParams runs when Volley builds the request, so the gateway name is saved
                    // at send time.
                    return getLockParam(deviceName);
                }
            };
            // Uses a 10 s timeout with no retries, so one failed attempt goes straight to the
            // error listener.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));
            mQueue.add(stringRequest);
        } catch (Exception e) {
            lockListView.onRefreshComplete();
            e.printStackTrace();
        }
    }

    /**
     * Each call saves the raw gateway name under "deviceName", which ChakanPeizhiJieguoActivity
     * and SearchGwActivity read later. It then sends the reversed form as gwMac. The token is left
     * out of the logged copy.
     */
    public Map<String, String> getLockParam(String deviceName) {
        SharedPreferences.Editor et = spUser.edit();
        et.putString("deviceName", deviceName);
        et.commit();//缓存网关mac
        Map<String, String> map = new HashMap<String, String>();
        map.put("op", "YQueryGwLockList");
        map.put("gwMac", changeToMacServer(deviceName));
        map.put("userId", spUser.getString("userId", ""));
        map.put("token", spUser.getString("token", ""));
        // keep the token out of the log
        Map<String, String> logMap = new HashMap<String, String>(map);
        logMap.remove("token");
        Log.d("map...", logMap.toString());
        return map;
    }

    /**
     * context must be an Activity, because the transition call casts it; the token is cleared
     * before login opens.
     */
    public void tokenOverduWork() {
        SharedPreferences.Editor et = spUser.edit();
        et.putString("token", "");
        et.commit();
        Intent intent = new Intent();
        intent.putExtra("isTokenOverdue", true);
        intent.setClass(context, LoginActivity.class);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    /**
     * Has the same row mapping as the results screen, but installs the adapter through
     * setLockAdapter. Any parse failure leaves the earlier rows and only clears the refresh state.
     */
    private void refreshLockList(String response, MyListView lockLV) throws JSONException {
        try {
            JSONObject json = new JSONObject(response);
            List<Map<String, String>> lockList = new ArrayList<Map<String, String>>();
            JSONObject dataObj = json.getJSONObject("data");
            Log.d("dataList", dataObj.toString());
            JSONArray jArray = dataObj.getJSONArray("lockList");
            for (int i = 0; i < jArray.length(); i++) {
                Map<String, String> mMap = new HashMap<String, String>();
                JSONObject obj = jArray.getJSONObject(i);
                mMap.put("lockName", obj.getString("mac"));
                mMap.put("lockAddress", obj.getString("propertyNumber"));
                mMap.put("lockStatus", (obj.getInt("status") == 1) ? ("在线" + "(" + obj.get("rssi").toString() + "db)") : "离线       ");
                lockList.add(mMap);
            }
            LockAdapter adapter = new LockAdapter(context, lockList);
            lockLV.setLockAdapter(adapter);
            adapter.notifyDataSetChanged();
            lockLV.onRefreshComplete();
        } catch (Exception e) {
            lockLV.onRefreshComplete();
            e.printStackTrace();
        }
    }
}
