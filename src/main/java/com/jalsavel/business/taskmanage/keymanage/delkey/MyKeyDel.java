/*
 * Loads the current key records from the server and deletes one on request, using form POSTs to
 * one URL on a single lazily created Volley queue. queryKeyRecord runs on each pull-to-refresh of
 * the list and after each successful delete. getRecordList filters the returned taskList and
 * converts it to string maps, and a fresh DelKeyAdapter is set on the list with them. Both
 * requests handle responses the same way: status 200 is success, any other status shows the server
 * message, and 410 also clears the stored token and opens the login screen.
 */
package com.jalsavel.business.taskmanage.keymanage.delkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import cn.jalsavel.lockprotocol.BriefDate;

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
import com.jalsavel.business.taskmanage.pwdmanage.zuofeimima.MyPwdZuofei;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.MyListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyKeyDel {
    Context context;
    SharedPreferences spUser;
    RequestQueue mQueue;
    /**
     * The list the records are shown in; found in the hosting Activity, so the context must be an
     * Activity.
     */
    MyListView zuofeiListView;
    String jalsavelUrl;

    /**
     * Reads the user preferences and the server URL once, then registers the refresh listener, so
     * the list reloads on pull-to-refresh from construction onward.
     */
    public MyKeyDel(Context context) {
        this.context = context;
        spUser = context.getSharedPreferences(MyEntity.UserFile, Activity.MODE_PRIVATE);
        zuofeiListView = (MyListView) ((Activity) context).findViewById(R.id.zuofeiListView);
        jalsavelUrl = MyUtil.getJalsavelUrl(context);
        setLVListener();
    }

    private void setLVListener() {
        zuofeiListView.setonRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // queryKeyRecord only enqueues a request, so the background task returns almost at
                // once. Volley delivers the listener callbacks on the main thread, where the list
                // is updated.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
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

    public void queryKeyRecord() {
        // Created on first use and shared with delKeyTask, so both requests go through the same
        // queue.
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(context);
        }
        final Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d("作废记录", "length: " + response.length()); // the records carry codes and passwords
                    JSONObject reObj = new JSONObject(response);
                    int status = reObj.getInt("status");
                    if (status == 200) {
                        JSONObject data = reObj.getJSONObject("data");
                        JSONArray taskList = data.getJSONArray("taskList");
                        List<Map<String, String>> recordList = getRecordList(taskList);
                        // Each load builds a new adapter rather than updating the old one. The new
                        // adapter creates its own MyKeyDel, whose constructor sets the refresh
                        // listener again.
                        DelKeyAdapter adapter = new DelKeyAdapter(context, recordList);
                        zuofeiListView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        zuofeiListView.onRefreshComplete();
                    } else {
                        // onRefreshComplete is called on every path (success, server error, bad
                        // JSON and network failure) so the refresh indicator always stops.
                        zuofeiListView.onRefreshComplete();
                        CustomToast.showToast(context, reObj.getString("message"));
                        // A 410 clears the token with commit, which writes it synchronously before
                        // the login screen starts. isTokenOverdue is passed to LoginActivity as an
                        // extra.
                        if (status == 410) {
                            SharedPreferences.Editor editUser = spUser.edit();
                            editUser.putString("token", "");
                            editUser.commit();
                            Intent intent = new Intent();
                            intent.putExtra("isTokenOverdue", true);
                            intent.setClass(context, LoginActivity.class);
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                    }
                } catch (JSONException e) {
                    zuofeiListView.onRefreshComplete();
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                zuofeiListView.onRefreshComplete();
                CustomToast.showToast(context, "记录获取失败");
            }
        };
        // A 10-second timeout with zero retries means one attempt only, and a timeout goes
        // straight to errorListener.
        StringRequest sRequest = (StringRequest) new StringRequest(Request.Method.POST, jalsavelUrl,
                successListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // getParams runs when Volley builds the request body, so userId and token are read
                // from preferences at send time.
                return getRecordParam();
            }
        }.setRetryPolicy(
                new DefaultRetryPolicy(10000, 0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(sRequest);
    }

    private Map<String, String> getRecordParam() {
        Map<String, String> fafangMap = new HashMap<>();
        fafangMap.put("op", "YGetSendRecord");
        fafangMap.put("userId", spUser.getString("userId", ""));
        fafangMap.put("token", spUser.getString("token", ""));
        fafangMap.put("opType", "OPEN");
        // Taken from the extra of the Intent that started the hosting Activity; getStringExtra
        // gives null if that extra is absent.
        fafangMap.put("number", ((Activity) context).getIntent().getStringExtra("number"));
        // 日志中不输出 token
        Map<String, String> logMap = new HashMap<>(fafangMap);
        logMap.remove("token");
        Log.d("fafangMap",logMap.toString());
        return fafangMap;
    }

    /**
     * Walks the array from last to first, so the result is in reverse server order. It keeps only
     * records whose status is not past, invalid or delete and whose endTime is after now.
     */
    private List<Map<String, String>> getRecordList(JSONArray recordArr) {
        JSONObject jssonObj;
        List<Map<String, String>> recordlist = new ArrayList<Map<String, String>>();
        Calendar cal = Calendar.getInstance();//使用日历类
        Date date = cal.getTime();
        BriefDate bd = BriefDate.fromNature(date);
        String now = bd.toString();
        try {
            for (int i = recordArr.length() - 1; i >= 0; i--) {
                jssonObj = recordArr.getJSONObject(i);
                if (!jssonObj.get("status").toString().equals("past")
                        && !jssonObj.get("status").toString().equals("invalid")
                        && !jssonObj.get("status").toString().equals("delete")) {
                    //非 已失效 和 作废 的展示
                    String endTime = jssonObj.get("endTime").toString();
                    Log.d("timeee",endTime+"--"+now + ":"+(endTime.compareTo(now) > 0));
                    // String.compareTo is lexicographic, so it orders times correctly only when
                    // endTime and now share the same fixed-width layout. A record whose endTime
                    // equals now is dropped.
                    if (endTime.compareTo(now) > 0){
                        Map<String, String> recordMap = new HashMap<String, String>();
                        // JSONObject.get throws when a key is missing. The catch below then ends
                        // the loop, but the records added before that point are still returned.
                        recordMap.put("taskId", jssonObj.get("taskId").toString());
                        recordMap.put("userId", jssonObj.get("userId").toString());
                        recordMap.put("createName", jssonObj.get("createName").toString());
                        recordMap.put("userName", jssonObj.get("userName").toString());
                        recordMap.put("opType", jssonObj.get("opType").toString());
                        recordMap.put("sheetId", jssonObj.get("sheetId").toString());
                        recordMap.put("gainCode", jssonObj.get("gainCode").toString());

                        // A missing or non-numeric isRead reads as -1, shown as "未知状态".
                        recordMap.put("isRead", ReadEnums.getStatus(jssonObj.optInt("isRead", -1)));
                        // The status is stored as a display name; for example, "effect" becomes 完成
                        // and an unknown type becomes 未知状态.
                        recordMap.put("status", StatusEnums.getStatus(jssonObj.get("status").toString()));
                        recordMap.put("usedman", jssonObj.get("usedman").toString());
                        recordMap.put("usenum", jssonObj.get("usenum").toString());   // 次数
                        recordMap.put("createTime", jssonObj.get("createTime").toString());
                        recordMap.put("taskStartTime", jssonObj.get("taskStartTime").toString());
                        recordMap.put("taskEndTime", jssonObj.get("taskEndTime").toString());
                        recordMap.put("startTime", jssonObj.get("startTime").toString());
                        recordMap.put("endTime", jssonObj.get("endTime").toString());
                        recordMap.put("phone", jssonObj.get("phone").toString());
                        recordMap.put("password", jssonObj.get("password").toString());
                        recordMap.put("activateCode", jssonObj.get("activateCode").toString());
                        recordlist.add(recordMap);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return recordlist;
    }

    /**
     * Sends a YDelBleKey request for one taskId. On status 200 it shows 删除成功 and calls
     * queryKeyRecord so the list is reloaded without the deleted record; on any failure the list
     * is left as it is.
     */
    public void delKeyTask(final String taskIdSel) {
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(context);
        }
        final Response.Listener<String> successListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject reObj = new JSONObject(response);
                    int status = reObj.getInt("status");
                    if (status == 200) {
                        CustomToast.showToast(context, "删除成功");
                        queryKeyRecord();
                    } else {
                        CustomToast.showToast(context, reObj.getString("message"));
                        if (status == 410) {
                            SharedPreferences.Editor editUser = spUser.edit();
                            editUser.putString("token", "");
                            editUser.commit();
                            Intent intent = new Intent();
                            intent.putExtra("isTokenOverdue", true);
                            intent.setClass(context, LoginActivity.class);
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CustomToast.showToast(context, "记录获取失败");
            }
        };
        // Same policy as the query: one 10-second attempt with no retries.
        StringRequest sRequest = (StringRequest) new StringRequest(Request.Method.POST, jalsavelUrl,
                successListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return getZuofeiParam(taskIdSel);
            }
        }.setRetryPolicy(
                new DefaultRetryPolicy(10000, 0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(sRequest);
    }

    private Map<String, String> getZuofeiParam(String taskId) {
        Map<String, String> fafangMap = new HashMap<>();
        // getParams calls this at send time, so taskId is the value captured when delKeyTask was
        // called.
        fafangMap.put("op", "YDelBleKey");
        fafangMap.put("userId", spUser.getString("userId", ""));
        fafangMap.put("token", spUser.getString("token", ""));
        fafangMap.put("taskId", taskId);
        // 日志中不输出 token
        Map<String, String> logMap = new HashMap<>(fafangMap);
        logMap.remove("token");
        Log.d("delPwdTask",logMap.toString());
        return fafangMap;
    }

    /**
     * Maps the read flag (0 未提取, 1 已提取) to a label. getStatus looks the index up among
     * MyPwdZuofei.ReadEnums values and returns 未知状态 when none matches.
     */
    public enum ReadEnums {
        NOTREAD("未提取", 0),
        HASREAD("已提取", 1);
        private String name;
        private int index;
        private ReadEnums(String name, int index){
            this.name = name;
            this.index = index;
        }
        public String getName() {
            return name;
        }
        public int getIndex() {
            return index;
        }
        private static String getStatus(int index) {
            for (MyPwdZuofei.ReadEnums i : MyPwdZuofei.ReadEnums.values()) {
                if (i.getIndex() == index) {
                    return i.getName();
                }
            }
            return "未知状态";
        }
    }

    /**
     * Maps a server status type to its display name. getStatus scans the values in order and
     * returns 未知状态 when no type matches; for example, "canceling" gives 作废中.
     */
    public enum StatusEnums {
        INIT("新建", "init"),
        EFFECT("完成", "effect"),
        CANCELING("作废中", "canceling"),
        INVALID("作废", "invalid"),
        PAST("已过期", "past"),
        DELETE("删除", "delete");

        private String name ;
        private String type ;

        private StatusEnums(String name, String type){
            this.name = name ;
            this.type = type ;
        }

        public String getName() {
            return name;
        }
        public String getType() {
            return type;
        }
        private static String getStatus(String type) {
            for (StatusEnums i : StatusEnums.values()) {
                if (i.getType().equals(type)) {
                    return i.getName();
                }
            }
            return "未知状态";
        }
    }
}
