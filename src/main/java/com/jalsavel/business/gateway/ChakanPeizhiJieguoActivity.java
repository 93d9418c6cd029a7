/*
 * Shows the locks attached to the gateway whose name is saved under "deviceName". onCreate reads
 * the server URL and that name from the user preferences, then starts the first query.
 * queryLockList posts a Volley request whose form fields come from getLockParam. The response
 * listener either fills the pull-to-refresh list through refreshLockList or shows the server's
 * message, and on status 410 it also sends the user to login. Each success, error and exception
 * path ends with onRefreshComplete, so the list's refresh state is cleared whatever happens.
 * Pulling the list runs the same query again.
 */
package com.jalsavel.business.gateway;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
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

public class ChakanPeizhiJieguoActivity extends BaseActivity implements View.OnClickListener {

    RelativeLayout backBtn;
    /**
     * Created on the first query and reused by later refreshes; stopped in onDestroy.
     */
    RequestQueue mQueue;
    SharedPreferences spUser;
    MyListView lockListView;
    /**
     * Read once in onCreate, falling back to MyEntity.jalsavelUrl when no URL is saved, so a URL
     * saved later is not seen until the screen is recreated.
     */
    String jalsavelUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chakan_peizhi_jieguo);
        spUser = getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        jalsavelUrl = spUser.getString("jalsavelUrl", MyEntity.jalsavelUrl);
        ButterKnife.bind(this);
        ActionBarUtil.initTaskActionBar(getSupportActionBar());
        ((TextView) findViewById(R.id.titleTv)).setText("网关(" + spUser.getString("deviceName", "") + ")");
        lockListView = (MyListView) findViewById(R.id.listView);
        backBtn = (RelativeLayout) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        setLVListener();
        queryLockList();//门锁列表
    }

    private void setLVListener() {
        lockListView.setonRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // queryLockList only builds and enqueues the request, so this task finishes at
                // once; the result still arrives through the Volley listeners.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            queryLockList();//门锁列表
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
     * Clears the saved token with a synchronous commit before opening the login screen, and flags
     * the intent with isTokenOverdue set to true. This activity is not finished and stays beneath
     * the login screen.
     */
    public void tokenOverduWork() {
        SharedPreferences.Editor et = spUser.edit();
        et.putString("token", "");
        et.commit();
        Intent intent = new Intent();
        intent.putExtra("isTokenOverdue", true);
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
        this.overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    public void queryLockList() {
        try {
            if (mQueue == null) {
                mQueue = Volley.newRequestQueue(this);
            }
            Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response);
                        // Status 200 is the only success. Any other status shows the server's
                        // message, and 410 also starts the expired-token flow. A missing "status"
                        // or "message" field throws JSONException, which is caught below and still
                        // clears the refresh state.
                        int status = json.getInt("status");
                        if (status != 200) {
                            CustomToast.showToast(ChakanPeizhiJieguoActivity.this, json.getString("message"));
                            if (status == 410) {
                                tokenOverduWork();
                            }
                            lockListView.onRefreshComplete();
                        } else {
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
                    Log.e("YQueryGwLockList", error.getMessage(), error);
                }
            };
            // Volley calls getParams when it builds the request body, so the preference values are
            // read at send time, not when queryLockList runs.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, jalsavelUrl, responseListener, errorListener) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return getLockParam();
                }
            };
            // Uses a 10 s timeout and zero retries; the 1.0 multiplier only matters when retrying.
            // A slow server therefore produces one error callback after about 10 s.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));
            mQueue.add(stringRequest);
        } catch (Exception e) {
            lockListView.onRefreshComplete();
            e.printStackTrace();
        }
    }

    /**
     * Builds the form fields for the YQueryGwLockList operation. gwMac is the saved device name
     * sent exactly as stored, and missing preferences become empty strings. The token is sent but
     * is removed from the logged copy.
     */
    public Map<String, String> getLockParam() {
        Map<String, String> map = new HashMap<String, String>();
        Log.d("jalsavelUrl", jalsavelUrl);
        map.put("op", "YQueryGwLockList");
        map.put("gwMac", spUser.getString("deviceName", ""));
        map.put("userId", spUser.getString("userId", ""));
        map.put("token", spUser.getString("token", ""));
        // keep the token out of the log
        Map<String, String> logMap = new HashMap<String, String>(map);
        logMap.remove("token");
        Log.d("mapppp", logMap.toString());
        return map;
    }

    /**
     * Rebuilds every row from data.lockList and replaces the adapter on each refresh. For each
     * lock, mac becomes the name line and propertyNumber the address line. Status 1 with rssi -60
     * gives "在线(-60db)"; any other status gives the padded offline label. A missing key or a
     * non-object entry aborts the whole refresh before setAdapter, so the previous rows stay on
     * screen.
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
                Log.d("状态", obj.toString());
                mMap.put("lockName", obj.getString("mac"));
                mMap.put("lockAddress", obj.getString("propertyNumber"));
                // rssi is read with get().toString(), so it renders whether the server sends a
                // number or a string.
                mMap.put("lockStatus", (obj.getInt("status") == 1) ? ("在线" + "(" + obj.get("rssi").toString() + "db)") : "离线       ");
                lockList.add(mMap);
            }
            LockAdapter adapter = new LockAdapter(ChakanPeizhiJieguoActivity.this, lockList);
            lockLV.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            lockLV.onRefreshComplete();
        } catch (Exception e) {
            lockLV.onRefreshComplete();
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so that requests still waiting are not processed after the
        // screen is gone.
        if (mQueue != null) mQueue.stop();
    }
}
