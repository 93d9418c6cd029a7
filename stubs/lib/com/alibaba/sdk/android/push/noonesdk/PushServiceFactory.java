/*
 * Stand-in for the Alibaba Cloud push SDK's PushServiceFactory (the push service cannot be had
 * here): a local push service that accepts the registration and the account binding and never
 * pushes anything.
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

public class PushServiceFactory {
	private static CloudPushService service;

	public static void init(Context context) {
		if (service != null) {
			return;
		}
		service = new CloudPushService() {
			@Override
			public void register(Context context, CommonCallback callback) {
				// Answers at once, unlike the SDK's asynchronous reply.
				callback.onSuccess("registered");
			}

			@Override
			public void bindAccount(String account, CommonCallback callback) {
				callback.onSuccess(account);
			}
		};
	}

	public static CloudPushService getCloudPushService() {
		return service;
	}
}
