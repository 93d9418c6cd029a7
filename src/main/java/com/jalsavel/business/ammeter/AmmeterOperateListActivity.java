/*
 * Shows a meter's operation log as a pull-to-refresh list. The meter code comes from the launching
 * intent's "emCode" extra, and the user id and token come from the user preferences file. On first
 * show and on each pull, getAmmeterOperateLog posts one Volley request. Its listener flattens the
 * returned groups into rows for AmmeterOperateAdapter. Every path through the load ends the list's
 * refreshing state, and a 410 status clears the token and opens the login screen.
 */
package com.jalsavel.business.ammeter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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
import com.jalsavel.business.view.MyListView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmmeterOperateListActivity extends BaseActivity implements View.OnClickListener {
    MyListView operateListView;
    /**
     * Volley queue created lazily on the first load, then reused by every later refresh.
     */
    RequestQueue mQueue;
    /**
     * Server endpoint read once in initView; every log request posts to it.
     */
    String jalsavelUrl;
    SharedPreferences spUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operate_list);
        initView();
    }

    private void initActionBarView() {
        ActionBarUtil.initBindActionBar(this.getSupportActionBar());
        RelativeLayout titleBack = (RelativeLayout) findViewById(R.id.backBtn);
        TextView tv_operate = (TextView) findViewById(R.id.propertyNumber);
        tv_operate.setText("操作记录");
        titleBack.setOnClickListener(this);
    }

    private void initView() {
        initActionBarView();
        spUser = getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        // The endpoint stored in preferences wins; MyEntity.jalsavelUrl is used only when none is
        // stored.
        jalsavelUrl = spUser.getString("jalsavelUrl", MyEntity.jalsavelUrl);
        operateListView = (MyListView) findViewById(R.id.operateListView);
        RelativeLayout titleBack = (RelativeLayout) findViewById(R.id.backBtn);
        titleBack.setOnClickListener(this);
        setLVListener();
        // The list goes into its refreshing state before the first load, so the onRefreshComplete
        // calls in the load's callbacks have a state to end.
        operateListView.beginToRefresh(this);
        getAmmeterOperateLog();
    }

    private void setLVListener() {
        operateListView.setonRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull runs the load off the main thread, which is why the offline branch of
                // getAmmeterOperateLog has to post its UI work back with runOnUiThread.
                new AsyncTask<Void, Void, Void>() {
                    protected Void doInBackground(Void... params) {
                        try {
                            getAmmeterOperateLog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.execute();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                this.finish();
                break;
        }
    }

    /**
     * Blanks the stored token, saving it with a synchronous commit, then opens LoginActivity with
     * "isTokenOverdue" set to true.
     */
    public void tokenOverduWork() {
        SharedPreferences.Editor editor = spUser.edit();
        editor.putString("token", "");
        editor.commit();
        Intent i = new Intent();
        i.putExtra("isTokenOverdue",true);
        i.setClass(AmmeterOperateListActivity.this, LoginActivity.class);
        startActivity(i);
        AmmeterOperateListActivity.this.overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    /**
     * Built each time Volley asks for the POST body, so it uses the token stored at that moment;
     * offset 0 and limit 5000 request the whole log in one page.
     */
    public Map<String, String> getAmmeterOperateLogParam() {
        Map<String, String> mapParams = new HashMap<String, String>();
        mapParams.put("op", "YEmeterOpLog");
        mapParams.put("emCode", getIntent().getStringExtra("emCode"));
        mapParams.put("userId", spUser.getString("userId", ""));
        mapParams.put("token", spUser.getString("token", ""));
        mapParams.put("offset", "0");
        mapParams.put("limit", "5000");
        return mapParams;
    }

    public void getAmmeterOperateLog() {
        try {
            // Offline, no request is queued; the toast and the end of the refresh are posted to
            // the UI thread, since this may run on the AsyncTask thread.
            if (!MyUtil.isNetworkAvailable(AmmeterOperateListActivity.this)) {
                runOnUiThread((new Runnable() {
                    public void run() {
                        CustomToast.showToast(AmmeterOperateListActivity.this, "网络异常，请确保网络通畅");
                        operateListView.onRefreshComplete();
                    }
                }));
                return;
            }

            if (mQueue == null)
                mQueue = Volley.newRequestQueue(AmmeterOperateListActivity.this);

            Response.Listener<String> listener = new Response.Listener<String>() {
                public void onResponse(String responseStr) {
                    try {
                        Log.d("operateList`", responseStr);
                        // Refreshing ends before parsing, so a status error or a parse failure
                        // still leaves the list usable.
                        operateListView.onRefreshComplete();
                        JSONObject response = new JSONObject(responseStr);
                        int status = response.getInt("status");

                        // Any status other than 200 shows the server's message; only 410 also logs
                        // the user out, after that toast.
                        if(status!=HttpURLConnection.HTTP_OK){
                            CustomToast.showToast(AmmeterOperateListActivity.this, response.getString("message"));
                            if(status==HttpURLConnection.HTTP_GONE){
                                tokenOverduWork();
                            }
                            return;
                        }

                        List<Map<String, String>> listData = new ArrayList<Map<String, String>>();
                        // "data" is an array of groups, and each group is an array of objects. For
                        // two groups of 3 and 1 objects, the rows are 3 "normal", one "other", 1
                        // "normal" and one "other": 6 rows in all.
                        JSONArray groups = response.getJSONArray("data");

                        for(int i=0;i<groups.length();i++){
                            JSONArray group = groups.getJSONArray(i);
                            for(int j=0;j<group.length();j++){
                                Map<String, String> row = new HashMap<String, String>();
                                row.put("operateType", "normal");
                                JSONObject operate = group.getJSONObject(j);
                                // Every key writes the same two entries, so each row keeps the key
                                // and value the iterator returns last.
                                Iterator keys = operate.keys();
                                while(keys.hasNext()) {
                                    String key = keys.next() + "";
                                    row.put("operateKey", key);
                                    row.put("operateValue", group.getJSONObject(j).getString(key));
                                }
                                listData.add(row);
                            }
                            // An "other" row with no key or value closes each group, so an empty
                            // group still adds one row.
                            Map<String, String> row = new HashMap<String, String>();
                            row.put("operateType", "other");
                            listData.add(row);
                        }
                        // A new adapter is built on each load, so a refresh replaces the list
                        // instead of appending to it.
                        AmmeterOperateAdapter ao = new AmmeterOperateAdapter(AmmeterOperateListActivity.this, listData);
                        operateListView.setAmmeterOperateAdapter(ao);
                        ao.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        operateListView.onRefreshComplete();
                        CustomToast.showToast(AmmeterOperateListActivity.this, "解析服务器数据出错");
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    Log.e("AmmeterOperate", error.getMessage(), error);
                    operateListView.onRefreshComplete();
                    CustomToast.showToast(AmmeterOperateListActivity.this, "接口访问出错");
                }
            };

            StringRequest sRequest = new StringRequest(Request.Method.POST, jalsavelUrl, listener, errorListener) {
                protected Map<String, String> getParams() throws AuthFailureError {
                    return getAmmeterOperateLogParam();
                }
            };
            // 30-second timeout with zero retries, so a slow server reaches the error listener
            // after a single attempt.
            sRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
            mQueue.add(sRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
