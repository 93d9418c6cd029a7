/*
 * Lets the user pick one company member from a bottom sheet and writes the name and id into two
 * views. getCompanyUserList posts the stored userId and token to the server URL. On success it
 * fills menus and saves the raw list under the current userId; on a network failure it reloads
 * menus from that saved list. showUserSelView needs menus filled first. With entries it opens the
 * list, records the tapped row in userName and peopleId, and writes them out on confirm. With none
 * it shows a toast and starts another fetch, so a later tap can succeed.
 */
package com.jalsavel.business.view.peopleselect;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.tandong.bottomview.view.BottomView;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.toast.CustomToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPeopleSelect{
    RequestQueue mQueue;
    private BottomView bottomView;
    private ListView lv_menu_list;
    private ArrayList<Map<String, String>> menus;
    NameAdapter adapter;
    String jalsavelUrl;
    /**
     * Cleared at the start of each fetch and set only when the server returns an empty list;
     * showUserSelView shows it, or a generic failure text when it is empty.
     */
    String errMsg="";
    /**
     * userName and peopleId hold the last tapped row across sheets. Confirming without tapping a
     * row writes these, so on first use that is this placeholder text and "0".
     */
    String userName = "请选择指派人员";
    String peopleId="0";
    Context context;
    SharedPreferences spUser;
    SharedPreferences spPeople;
    public MyPeopleSelect(Context context){
        this.context = context;
        spUser = context.getSharedPreferences(MyEntity.UserFile,0);
        spPeople = context.getSharedPreferences(MyEntity.PeopleFile,0);
        // A URL saved in the user preferences takes precedence over the MyEntity default.
        jalsavelUrl = spUser.getString("jalsavelUrl",MyEntity.jalsavelUrl);
        menus= new ArrayList<Map<String, String>>();
    }
    public void initUserData(){
        getCompanyUserList();
    }
    /**
     * Builds a new sheet on each call; the adapter wraps menus itself, so it lists whatever the
     * last fetch left there.
     */
    public void showUserSelView(final TextView tv,final TextView peopleIdTv){
        if(menus.size()>0){
            bottomView = new BottomView(context, R.style.BottomViewTheme_Defalut, R.layout.bottom_view);
            bottomView.setAnimation(R.style.BottomToTopAnim);
            bottomView.showBottomView(false);
            lv_menu_list = (ListView) bottomView.getView().findViewById(R.id.lv_list);
            adapter = new NameAdapter(context, menus);
            lv_menu_list.setAdapter(adapter);
            lv_menu_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter remembers the row and redraws so only that row is highlighted;
                    // the selection reaches the target views only on confirm.
                    adapter.setSelectItem(position);
                    adapter.notifyDataSetInvalidated();
                    Log.d("item",adapter.getItem(position).toString());
                    userName = adapter.getItem(position).get("nickName").toString();
                    peopleId =  adapter.getItem(position).get("userId").toString();
                }
            });
            LinearLayout cancelBtn = (LinearLayout)bottomView.getView().findViewById(R.id.cancelBtn);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomView.dismissBottomView();
                }
            });
            LinearLayout confirmBtn = (LinearLayout)bottomView.getView().findViewById(R.id.confirmBtn);
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tv.setText(userName);
                    peopleIdTv.setText(peopleId);
                    bottomView.dismissBottomView();
                }
            });
        }
        else{
            if(errMsg.equals("")){
                CustomToast.showToast(context,"人员获取失败");
            } else{
                CustomToast.showToast(context, errMsg);
            }
            getCompanyUserList();
        }
    }
    /**
     * Same flow as the TextView overload but fills an EditText; since EditText is a TextView,
     * passing one selects this overload as the more specific.
     */
    public void showUserSelView(final EditText et,final TextView peopleIdTv){
        if(menus.size()>0){
            bottomView = new BottomView(context, R.style.BottomViewTheme_Defalut, R.layout.bottom_view);
            bottomView.setAnimation(R.style.BottomToTopAnim);
            bottomView.showBottomView(false);
            lv_menu_list = (ListView) bottomView.getView().findViewById(R.id.lv_list);
            adapter = new NameAdapter(context, menus);
            lv_menu_list.setAdapter(adapter);
            lv_menu_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    adapter.setSelectItem(position);
                    adapter.notifyDataSetInvalidated();
                    userName = adapter.getItem(position).get("nickName").toString();
                    peopleId =  adapter.getItem(position).get("userId").toString();
                }
            });
            LinearLayout cancelBtn = (LinearLayout)bottomView.getView().findViewById(R.id.cancelBtn);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomView.dismissBottomView();
                }
            });
            LinearLayout confirmBtn = (LinearLayout)bottomView.getView().findViewById(R.id.confirmBtn);
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    et.setText(userName);
                    peopleIdTv.setText(peopleId);
                    bottomView.dismissBottomView();
                }
            });
        }
        else{
            if(errMsg.equals("")){
                CustomToast.showToast(context,"人员获取失败");
            } else{
                CustomToast.showToast(context, errMsg);
            }
            getCompanyUserList();
        }
    }
    /**
     * The request is asynchronous; each answer replaces the entries in menus.
     */
    public void getCompanyUserList(){
        // Resetting here keeps an errMsg from an earlier fetch from being shown after a newer one
        // starts.
        errMsg = "";
        // The queue is created once and reused by later fetches.
        if(mQueue==null){
            mQueue = Volley.newRequestQueue(context);
        }
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d("获取公司成员response",response);
                    JSONObject rsp = new JSONObject(response);
                    int status = rsp.getInt("status");
                    // Both 200 and 410 are handled as success; any other status shows the server's
                    // message and leaves menus as it was.
                    if (status == 200 || status == 410) {
                        JSONObject data = rsp.getJSONObject("data");
                        JSONArray userList = data.getJSONArray("userList");
                        // An empty list leaves the old entries in menus and only sets errMsg.
                        if(userList.length()==0){
                            errMsg = "无可指派人员";
                        }
                        else{
                            // Clearing in place keeps this list the same object that any
                            // NameAdapter built from menus holds.
                            menus.clear();
                            for (int i = 0; i < userList.length(); i++) {
                                Map<String, String> item = new HashMap<String, String>();
                                item.put("nickName", userList.getJSONObject(i).getString("nickName"));
                                item.put("userId", userList.getJSONObject(i).getString("userId"));
                                menus.add(item);
                            }
                            //保存人员列表
                            savePeopleList(userList);
                        }
                    } else {
                        CustomToast.showToast(context, rsp.getString("message"));
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged; if it fails inside the loop, menus
                    // holds just the rows read before the failure.
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                //请求失败时读取已保存的人员列表
                String savedList = spPeople.getString(spUser.getString("userId",""),"");
                if(!savedList.equals("")){
                    try {
                        JSONArray userList = new JSONArray(savedList);
                        menus.clear();
                        for (int i = 0; i < userList.length(); i++) {
                            Map<String, String> item = new HashMap<String, String>();
                            item.put("nickName", userList.getJSONObject(i).getString("nickName"));
                            item.put("userId", userList.getJSONObject(i).getString("userId"));
                            menus.add(item);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


            }
        };
        // Volley sends the map returned by getParams as form fields of the POST body.
        StringRequest postRequest = new StringRequest(Request.Method.POST, jalsavelUrl,
                responseListener, responseErrorListener) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return getUserParam();
            }

        };
        //超时10秒，不重试
        postRequest.setRetryPolicy(new DefaultRetryPolicy(10*1000,0,1));
        mQueue.add(postRequest);
    }
    /**
     * Missing preferences are sent as empty strings rather than left out.
     */
    private Map<String, String> getUserParam() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("op", "YGetCompanyUserList");
        map.put("userId", spUser.getString("userId",""));
        map.put("token",spUser.getString("token",""));
        return map;
    }
    private void savePeopleList(JSONArray userList){
        String uid = spUser.getString("userId","");
        SharedPreferences.Editor editor = spPeople.edit();
        // clear drops every other user's saved list, so the file holds at most one entry; commit
        // writes it synchronously.
        editor.clear();
        editor.putString(uid,userList.toString());
        editor.commit();
    }
}
