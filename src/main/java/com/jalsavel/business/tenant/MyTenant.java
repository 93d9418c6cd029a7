/*
 * Keeps the locally stored tenant task list in step with the server and redraws the
 * pull-to-refresh list. getValidTask posts the ids of the stored tasks, read by getTaskIdList
 * through getValidParam, to the URL saved in the user preferences. On a 200 reply, updateBleTask
 * rewrites the stored list so only the ids the server returned remain, then showTaskView rebuilds
 * the adapter and ends the refresh; a 410 reply blanks the saved token and opens the login screen
 * instead. The two preference files and the lazily built request queue are state shared by these
 * methods.
 */
package com.jalsavel.business.tenant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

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

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MyTenant {
    Context context;
    SharedPreferences spUser;
    SharedPreferences spTenantTask;
    RequestQueue mQueue;
    String jalsavelUrl;
    MyListView tenantListView;
    Activity activity;
    /**
     * The context must be an Activity whose content view already holds tenantListView, because it
     * is cast and searched here; the URL is read once, so a URL stored later is not seen by this
     * instance.
     */
    public MyTenant(Context context){
        this.context=context;
        activity=(Activity)context;
        spUser=context.getSharedPreferences(MyEntity.UserFile,Context.MODE_PRIVATE);
        tenantListView=(MyListView)((Activity) context).findViewById(R.id.tenantListView);
        spTenantTask=context.getSharedPreferences(MyEntity.TenantTaskFile,Context.MODE_PRIVATE);
        jalsavelUrl=spUser.getString("jalsavelUrl","");
    }
    /*
        设置lv下拉刷新监听
     */
    public void setLVListener(){

        // A pull-down only enqueues a Volley request from the background thread; the reply comes
        // later through the listeners in getValidTask, which Volley delivers on the main thread by
        // default, where showTaskView touches the list.
        tenantListView.setonRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new AsyncTask<Void,Void,Void>() {
                    //子线程中操作
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            //查询已经提取的任务
                            getValidTask();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        return null;
                    }

                }.execute();
            }
        });
    }

    public void getValidTask(){
        if (mQueue==null){
            // Built on first use and reused by every later refresh.
            mQueue=Volley.newRequestQueue(context);
        }
        Response.Listener listener=new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try{
                    Log.d("发放结果",s);
                    JSONObject paramsJson=new JSONObject(s);
                    // The status compared here is the "status" field of the JSON body, not the
                    // HTTP code of the response.
                    int statusCode=paramsJson.getInt("status");
                    if (statusCode==HttpStatus.SC_OK){
                        List<String> validTaskIds=new ArrayList<String>();
                        JSONArray paramsJsonArray=paramsJson.getJSONArray("data");
                        if (paramsJsonArray.length()>0){
                            for (int i=0;i<paramsJsonArray.length();i++){
                                // Each element is turned into a string, so a numeric id 12 becomes
                                // "12" and can match the string taskId compared in updateBleTask.
                                validTaskIds.add(paramsJsonArray.get(i).toString());
                            }
                        }

                        // Storage is pruned before the redraw; an empty "data" array from the
                        // server removes every stored task.
                        updateBleTask(validTaskIds);
                        showTaskView();
                    }else if(statusCode == HttpStatus.SC_GONE) {

                        // This branch neither redraws the list nor calls onRefreshComplete.
                        SharedPreferences.Editor editor = spUser.edit();
                        //清空Token
                        editor.putString("token", "");
                        editor.commit();
                        //返回登录界面
                        Intent intent = new Intent();
                        intent.putExtra("isTokenOverdue", true);
                        intent.setClass(activity, LoginActivity.class);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.enter, R.anim.exit);

                        CustomToast.showToast(activity, paramsJson.getString("message"));
                    }else {
                        // Any other status leaves storage untouched and only redraws.
                        showTaskView();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    // A malformed body or a missing "status" or "data" field ends here, with
                    // storage unchanged.
                    showTaskView();
                }
            }
        };

        Response.ErrorListener errorListener=new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a network error or timeout the existing data is redrawn so the refresh
                // indicator is closed.
                showTaskView();
            }
        };

        StringRequest stringRequest=new StringRequest(Request.Method.POST, jalsavelUrl,listener,errorListener){
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                // Volley calls this when it builds the body at send time, so the ids reflect
                // storage at that moment rather than when the request was created.
                return getValidParam();
            }
        };
        // 10000 ms timeout, 0 retries and backoff 1.0: the POST is attempted once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,0, 1.0f));
        mQueue.add(stringRequest);
    }

    private Map<String,String > getValidParam(){
        Map<String,String> fafangMap=new HashMap<String,String>();
        try {
            fafangMap.put("op", "YGetValidTaskList");
            // Ids are comma-joined, so ["a1","b2"] is sent as "a1,b2" and an empty stored list as
            // an empty string.
            fafangMap.put("taskIdList", TextUtils.join(",", getTaskIdList()));
            Log.d("fafangMap",fafangMap.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
        return fafangMap;
    }


    public List<String> getTaskIdList(){
        List<String> taskIdList=new ArrayList<String>();
        // The "" default makes the JSONArray parse throw, which is caught, so no stored data
        // yields an empty list; a task without "taskId" stops the loop, keeping the ids read
        // before it.
        String tenantListStr=spTenantTask.getString("data","");
        try {
            JSONArray tenantTaskArr = new JSONArray(tenantListStr);
            for (int i = 0; i < tenantTaskArr.length(); i++) {
                taskIdList.add(tenantTaskArr.getJSONObject(i).getString("taskId"));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return taskIdList;
    }

    public void updateBleTask(List<String> taskIdList){
        JSONArray jsonArray=new JSONArray();
        //只保留仍然有效的任务
        String bleListStr=spTenantTask.getString("data","[]");
        try {
            JSONArray bleTaskArr = new JSONArray(bleListStr);
            for (int i = 0; i < bleTaskArr.length(); i++) {
                JSONObject task=bleTaskArr.getJSONObject(i);
                // Matching is by string equality against the ids the server returned.
                if (taskIdList.contains(task.getString("taskId"))){
                    jsonArray.put(task);
                }
            }

            SharedPreferences.Editor editor = spTenantTask.edit();
            // clear removes every key in the tenant task file, and only "data" is written back; if
            // parsing failed above, the file is left as it was.
            editor.clear();
            editor.putString("data",jsonArray.toString());
            editor.commit();
        }catch (JSONException e){
            e.printStackTrace();

        }
    }






    public void showTaskView(){
        // A new adapter is built on each call instead of refreshing the old one, and
        // onRefreshComplete then resets the pull-to-refresh header.
        TenantAdapter tenantAdapter=new TenantAdapter(context);
        tenantListView.setAdapter(tenantAdapter);
        tenantAdapter.notifyDataSetChanged();
        tenantListView.onRefreshComplete();

    }
}
