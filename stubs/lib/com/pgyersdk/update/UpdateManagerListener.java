/*
 * Stand-in for the Pgyer SDK's UpdateManagerListener (the Pgyer update service cannot be had
 * here): what the update check reports.
 */
package com.pgyersdk.update;

import com.pgyersdk.javabean.AppBean;

public abstract class UpdateManagerListener {

	public abstract void onUpdateAvailable(String result);

	public abstract void onNoUpdateAvailable();

	/** The new version's details from the service's answer. */
	public static AppBean getAppBeanFromString(String result) {
		// Ignores result; the SDK parses it.
		return new AppBean();
	}
}
