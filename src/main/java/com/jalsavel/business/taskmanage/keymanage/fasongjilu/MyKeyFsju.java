/*
 * Loads the send records for a key from the server and shows them in the activity's
 * pull-to-refresh list. The constructor binds the list and registers the refresh handler.
 * queryKeyRecord then posts a form request built from the saved user preferences and the
 * activity's intent. Its listener turns the JSON taskList into string maps for a fresh
 * FasongjiluAdapter or handles failure. The Volley queue is created on first use and reused, and
 * each response callback ends the list's refresh state.
 */
package com.jalsavel.business.taskmanage.keymanage.fasongjilu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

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

public class MyKeyFsju {
    Context context;
    SharedPreferences spUser;
    MyListView recordListView;
    String jalsavelUrl;
    RequestQueue mQueue;

    /**
     * The context must be an Activity whose layout has the fasongjiluList view and whose intent
     * carries the number extra read on every request; nothing is fetched until queryKeyRecord is
     * called.
     */
    public MyKeyFsju(Context context) {
        this.context = context;
        spUser = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        recordListView = ((Activity)context).findViewById(R.id.fasongjiluList);
        jalsavelUrl = MyUtil.getJalsavelUrl(context);
        setLVListener();
    }

    public void queryKeyRecord() {
        // Created once and kept, so repeated refreshes share one queue instead of each starting
        // new worker threads.
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(context);
        }


        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // the body carries key passwords, so only its size is logged
                    Log.d("记录", "length: " + response.length());
                    JSONObject resObj = new JSONObject(response);
                    int status = resObj.getInt("status");
                    // Any status other than 200 stops the refresh first; 410 sends the user back
                    // to login, and every other code only shows the failure toast.
                    if (status != 200) {
                        recordListView.onRefreshComplete();
                        if (status == 410) {
                            // Clearing the saved token before opening the login screen means later
                            // requests carry an empty token until the user logs in again.
                            SharedPreferences.Editor editor = spUser.edit();
                            editor.putString("token", "");
                            editor.commit();
                            context.startActivity(new Intent(context, LoginActivity.class));
                            ((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
                        } else {
                            CustomToast.showToast(context, "记录获取失败");
                        }
                    } else {
                        JSONObject dataObj = resObj.getJSONObject("data");
                        JSONArray jsonArray = dataObj.getJSONArray("taskList");
                        List<Map<String, String>> recordList = getRecordList(jsonArray);
                        // Each successful response builds a new adapter over the full list,
                        // replacing the previous rows rather than merging with them.
                        FasongjiluAdapter adapter = new FasongjiluAdapter(context, recordList);
                        recordListView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        recordListView.onRefreshComplete();
                    }
                } catch (JSONException e) {
                    recordListView.onRefreshComplete();
                    e.printStackTrace();
                    CustomToast.showToast(context, "记录获取失败");
                }
            }
        };


        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                recordListView.onRefreshComplete();
                CustomToast.showToast(context, "记录获取失败");
            }
        };


        // Volley calls getParams when it builds the request body, so the form fields reflect the
        // preferences at send time, not when the request object was made.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, jalsavelUrl, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return getRecordParam();
            }
        };
        // 10 second timeout, zero retries and a backoff multiplier of 1, so each query makes a
        // single attempt before the error listener runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
        mQueue.add(stringRequest);

    }

    private Map<String, String> getRecordParam() {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("op", "YGetSendRecord");
        paramMap.put("userId", spUser.getString("userId", ""));
        paramMap.put("token", spUser.getString("token", ""));
        paramMap.put("opType", "OPEN");
        paramMap.put("number", ((Activity) context).getIntent().getStringExtra("number"));
        // A copy without the token is logged, while the full map is what gets sent.
        Map<String, String> logMap = new HashMap<>(paramMap);
        logMap.remove("token");
        Log.d("fafangMap", logMap.toString());
        return paramMap;
    }

    /**
     * 下拉刷新
     */
    private void setLVListener() {
        recordListView.setonRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // queryKeyRecord only enqueues the request, so this background task returns at
                // once; Volley runs the network call on its own threads and delivers the listeners
                // on the main thread.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            queryKeyRecord();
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
     * Walks the array from its last element to its first, so entries a, b, c become rows c, b, a.
     * Every field read with get is required. A missing one throws, ends the loop, keeps the rows
     * already added and shows the failure toast, so the list may be partial. A JSON null becomes
     * the string "null".
     */
    private List<Map<String, String>> getRecordList(JSONArray jsonArray) {
        List<Map<String, String>> recordList = new ArrayList<>();
        try {
            for (int i = jsonArray.length() - 1; i >= 0; i--) {
                Map<String, String> map = new HashMap<>();
                JSONObject jsonObj = jsonArray.getJSONObject(i);

                map.put("taskId", jsonObj.get("taskId").toString());
                map.put("userId", jsonObj.get("userId").toString());
                map.put("userName", jsonObj.get("userName").toString());
                map.put("opType", jsonObj.get("opType").toString());
                map.put("sheetId", jsonObj.get("sheetId").toString());
                map.put("gainCode", jsonObj.get("gainCode").toString());
                // A missing or non-numeric isRead reads as -1, shown as "未知状态".
                map.put("isRead", ReadEnums.getStatus(jsonObj.optInt("isRead", -1)));
                // The raw status code is replaced by its display label, so the adapter never sees
                // the server value.
                map.put("status", StatusEnums.getStatus(jsonObj.get("status").toString()));
                map.put("usedman", jsonObj.get("usedman").toString());
                map.put("createName", jsonObj.get("createName").toString());
                map.put("usenum", jsonObj.get("usenum").toString());
                map.put("createTime", jsonObj.get("createTime").toString());
                map.put("taskStartTime", jsonObj.get("taskStartTime").toString());
                map.put("taskEndTime", jsonObj.get("taskEndTime").toString());
                map.put("startTime", jsonObj.get("startTime").toString());
                map.put("endTime", jsonObj.get("endTime").toString());
                map.put("phone", jsonObj.get("phone").toString());
                map.put("password", jsonObj.get("password").toString());
                map.put("activateCode", jsonObj.get("activateCode").toString());


                recordList.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            CustomToast.showToast(context, "记录获取失败");
        }

        return recordList;
    }

    //任务状态
    public enum StatusEnums {
        INIT("新建", "init"), EFFECT("完成", "effect"), CANCELING("作废中", "canceling"), INVALID("作废", "invalid"), PAST("已过期", "past"), DELETE("删除", "delete");

        private String name;
        private String type;

        StatusEnums(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        /**
         * Compares case-sensitively against each type in declaration order and returns the
         * unknown-state label when nothing matches, so the result is never empty.
         */
        private static String getStatus(String type) {
            for (StatusEnums item : values()) {
                if (item.getType().equals(type)) {
                    return item.getName();
                }
            }
            return "未知状态";
        }

    }

    //任务读取状态
    public enum ReadEnums {
        NOTREAD("未提取", 0), HASREAD("已提取", 1);

        private String name;
        private int index;

        ReadEnums(String name, int index) {
            this.name = name;
            this.index = index;
        }

        public String getName() {
            return name;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Any index other than 0 or 1, including the -1 used for a missing flag, yields the
         * unknown-state label.
         */
        private static String getStatus(int index) {
            for (ReadEnums item : values()) {
                if (item.getIndex() == index) {
                    return item.getName();
                }
            }
            return "未知状态";
        }
    }
}
