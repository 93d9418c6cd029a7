/*
 * Stand-in for the Alibaba Cloud push SDK's CloudPushService (the push service cannot be had
 * here): registering the device and binding an account.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
	void register(Context context, CommonCallback callback);

	void bindAccount(String account, CommonCallback callback);
}
