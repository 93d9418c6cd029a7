/*
 * Loads this app's user preferences once the process starts and logs the stored user id. A helper
 * sets up the cloud push channel: it initialises the push SDK, registers the device, then binds
 * the push account to the userId read from those preferences, so it depends on onCreate having set
 * spUser first.
 */
package com.jalsavel.business.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.jalsavel.business.entity.MyEntity;

public class MyApplication extends Application {
    SharedPreferences spUser;
    private static final String TAG = "Init";
    @Override
    public void onCreate() {
        super.onCreate();
        // Mode 0 keeps the file private to this app.
        spUser=getSharedPreferences(MyEntity.UserFile,0);
        // When no id has been saved, the empty default is logged.
        Log.d(TAG,"userId:"+spUser.getString("userId",""));
    }
    private void initCloudChannel(Context applicationContext) {
        PushServiceFactory.init(applicationContext);
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        // Registration finishes asynchronously and only reports back through this callback, which
        // just logs the outcome.
        pushService.register(applicationContext, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
               Log.d(TAG,"init cloudchannel success");
            }
            @Override
            public void onFailed(String errorCode, String errorMessage) {
               Log.d(TAG,"init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });
        // bindAccount is issued right after register, without waiting for its callback, and uses
        // the stored userId or the empty default.
        pushService.bindAccount(spUser.getString("userId",""),new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG,"推送成功");
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.d(TAG,"推送失败");
            }
        });
    }
}
