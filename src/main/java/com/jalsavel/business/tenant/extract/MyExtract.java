/*
 * Drives the extract-task screen: it binds the buttons and input fields, loads an image from the
 * server into btnYzm, and posts the entered codes to fetch a task. Both requests go through one
 * Volley queue built on an HTTP client whose cookie store is a PreferencesCookieStore, so cookies
 * set by the image reply are sent with the later POST. On a 200 reply the returned task is
 * appended to the stored tenant task list unless its taskId is already there, then
 * TenantTaskActivity opens and this screen closes; a 410 reply clears the token and opens login.
 * The constructor's view lookups need the activity's layout to be set first.
 */
package com.jalsavel.business.tenant.extract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.myutil.PreferencesCookieStore;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.tenant.TenantTaskActivity;
import com.jalsavel.business.toast.CustomToast;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
提取任务界面
 */
class MyExtract implements View.OnClickListener {
    SharedPreferences spUser;
    Context context;
    /**
     * Package-visible so ExtractTaskActivity can stop it; built by whichever of queryYzmUrl or
     * extracTask runs first, then shared.
     */
    RequestQueue mQueue;
    EditText yzmNum;
    EditText extracNum;
    String jalsavelUrl;
    ImageButton btnToLogin;
    ImageButton btnYzm;
    ImageButton backBtn;
    SharedPreferences spTenantTask;
    public MyExtract(Context context){
        spUser=context.getSharedPreferences(MyEntity.UserFile,Context.MODE_PRIVATE);
        spTenantTask=context.getSharedPreferences(MyEntity.TenantTaskFile,Context.MODE_PRIVATE);
        this.context=context;
        // Falls back to the field itself, which is still null here, so an unset URL leaves
        // jalsavelUrl null.
        jalsavelUrl=spUser.getString("jalsavelUrl",jalsavelUrl);
        yzmNum=(EditText)((Activity)context).findViewById(R.id.yzmNum);
        extracNum=(EditText)((Activity)context).findViewById(R.id.extracNum);

        backBtn=(ImageButton)((Activity)context).findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        String dataStr=spTenantTask.getString("data","");
        // The back button shows only when tasks are stored; a missing key ("") or an empty array
        // "[]" hides it.
        if(dataStr.equals("")||dataStr.equals("[]")){
            backBtn.setVisibility(View.GONE);
        }else {
            backBtn.setVisibility(View.VISIBLE);
        }
        btnToLogin=(ImageButton)((Activity)context).findViewById(R.id.btnToLogin);
        btnToLogin.setOnClickListener(this);

        btnYzm=(ImageButton)((Activity)context).findViewById(R.id.btnYzm);
        btnYzm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnToLogin:
                // The login screen opens and this one finishes, so it is not left on the back
                // stack.
                context.startActivity(new Intent(context,LoginActivity.class));
                ((Activity)context).overridePendingTransition(R.anim.enter, R.anim.exit);
                ((Activity)context).finish();
                break;
            case R.id.btnYzm:
                // Tapping the image requests a fresh one.
                queryYzmUrl();
                break;
            case R.id.backBtn:
                ((Activity)context).finish();
                break;
            default:
                break;
        }
    }

    public void queryYzmUrl(){
        if (mQueue==null){
            // The cookie store is set on the client before the queue is built, so every request in
            // this queue reads and saves cookies through it.
            DefaultHttpClient httpClient=new DefaultHttpClient();
            PreferencesCookieStore cookieStore=new PreferencesCookieStore(context);
            httpClient.setCookieStore(cookieStore);
            HttpClientStack httpClientStack=new HttpClientStack(httpClient);
            mQueue=Volley.newRequestQueue(context,httpClientStack);
        }
        // This cache stores nothing and always misses, so each call downloads the image again
        // instead of reusing a copy in memory.
        ImageLoader.ImageCache imageCache=new ImageLoader.ImageCache() {

            @Override
            public void putBitmap(String key, Bitmap bitmap) {

            }

            @Override
            public Bitmap getBitmap(String key) {
                return null;
            }
        };

        ImageLoader imageLoader = new ImageLoader(mQueue, imageCache);
        // btnYzm shows btn_jiazaizhong while loading and btn_jiazaishibai if the load fails.
        ImageLoader.ImageListener listener=ImageLoader.getImageListener(btnYzm, R.drawable.btn_jiazaizhong, R.drawable.btn_jiazaishibai);
        // getDimension gives pixels as a float, and the cast truncates, so 68.5 becomes 68.
        int width=(int)context.getResources().getDimension(R.dimen.x68);
        int height=(int)context.getResources().getDimension(R.dimen.y40);
        // The URL is built by plain appending, so the stored jalsavelUrl must already end in a form
        // that accepts "op=..." after it. The arguments are the button's width then height.
        imageLoader.get(jalsavelUrl+"op=YGetImg",listener,width,height);
    }

    public void extracTask(){
        // The extract code is checked first, then the second field; the first empty one shows a
        // toast and nothing is sent. Whitespace-only input passes this check.
        if (extracNum.getText().toString().equals("")){
            CustomToast.showToast(context,"请输入提取码");
            return;
        }
        if (yzmNum.getText().toString().equals("")){
            CustomToast.showToast(context,"请输入验证码");
            return;
        }
        // The same setup as in queryYzmUrl, so both methods share one cookie-backed queue
        // whichever runs first.
        if (mQueue==null){
            DefaultHttpClient httpClient=new DefaultHttpClient();
            PreferencesCookieStore cookieStore=new PreferencesCookieStore(context);
            httpClient.setCookieStore(cookieStore);
            HttpClientStack httpClientStack=new HttpClientStack(httpClient);
            mQueue=Volley.newRequestQueue(context,httpClientStack);
        }
        Response.Listener listener=new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try{
                    Log.d("提取结果",s);
                    JSONObject paramsJson=new JSONObject(s);
                    // The status is the "status" field of the JSON body, not the HTTP code.
                    int statusCode=paramsJson.getInt("status");
                    switch (statusCode){
                        case HttpStatus.SC_OK:
                            // "data" must be an object; if it is missing or not an object, the
                            // outer catch shows the failure toast.
                            JSONObject jo=paramsJson.getJSONObject("data");
                            String tenantListStr=spTenantTask.getString("data","[]");
                            JSONArray tenantTaskArr;

                            boolean hasTask=false;
                            // If the stored list is missing or malformed, the catch leaves hasTask
                            // false, so the task is then saved.
                            try {
                                tenantTaskArr=new JSONArray(tenantListStr);
                                // The loop does not stop at a match; hasTask can only turn true.
                                for (int i = 0; i < tenantTaskArr.length(); i++) {
                                    if (tenantTaskArr.getJSONObject(i).getString("taskId").equals(jo.getString("taskId"))){
                                        hasTask=true;
                                    }
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            //如果商户任务中已经存有此任务，就不用再缓存了
                            if(!hasTask){
                                saveTenantTask(jo);
                            }
                            CustomToast.showToast(context,paramsJson.getString("message"));
                            // The list screen opens and this one finishes, so going back does not
                            // return here.
                            context.startActivity(new Intent(context,TenantTaskActivity.class));
                            ((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
                            ((Activity) context).finish();
                            break;
                        case HttpStatus.SC_UNAUTHORIZED:
                            // Only a toast is shown; the fields keep their text so the user can
                            // try again.
                            CustomToast.showToast(context,paramsJson.getString("message"));
                            break;
                        case HttpStatus.SC_GONE:
                            // Unlike a success, this branch opens login without finishing this
                            // screen.
                            CustomToast.showToast(context,paramsJson.getString("message"));

                            SharedPreferences.Editor editor = spUser.edit();
                            //清空Token
                            editor.putString("token", "");
                            editor.commit();
                            //返回登录界面
                            Intent intent = new Intent();
                            intent.putExtra("isTokenOverdue", true);
                            intent.setClass(context, LoginActivity.class);
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
                            break;
                        default:
                            CustomToast.showToast(context,paramsJson.getString("message"));
                            break;
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                    // A malformed reply or a missing "status" or "message" field ends here.
                    CustomToast.showToast(context,"任务提取失败");
                }
            }
        };

        Response.ErrorListener errorListener=new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network error or timeout.
                CustomToast.showToast(context,"任务提取失败");
            }
        };

        StringRequest stringRequest=new StringRequest(Request.Method.POST, jalsavelUrl,listener,errorListener){
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                // The fields are read when Volley builds the body, not when the request is
                // created.
                return getTaskParam();
            }
        };
        // One 10000 ms attempt with no retries, so the extract code is never sent twice.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,0, 1.0f));
        mQueue.add(stringRequest);
    }

    private Map<String,String > getTaskParam(){
        Map<String,String> fafangMap=new HashMap<String,String>();
        try {
            fafangMap.put("op", "YGetTaskByCode");
            fafangMap.put("gainCode", extracNum.getText().toString());
            // Empty string if no deviceId was ever stored.
            fafangMap.put("deviceId",spUser.getString("deviceId",""));
            fafangMap.put("verification",yzmNum.getText().toString() );
            Log.d("fafangMap",fafangMap.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
        return fafangMap;
    }

    /*
    保存提取到的任务
     */
    private void saveTenantTask(JSONObject jo){
        // The array stays empty when the stored string is absent or fails to parse, so bad stored
        // data is replaced by a one-item array; stored [{"taskId":"a"}] plus a task "b" becomes
        // two items.
        JSONArray jsonArray=new JSONArray();
        String saveData=spTenantTask.getString("data","");
        Log.d("jsonArray-saveData",saveData);
        if(!saveData.equals("")){
            try {
                jsonArray=new JSONArray(saveData);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        jsonArray.put(jo);
        SharedPreferences.Editor spe=spTenantTask.edit();
        Log.d("jsonArray有值",jsonArray.toString());
        spe.putString("data",jsonArray.toString());
        // Only the "data" key is written; other keys in the file are kept.
        spe.commit();
    }
}
