/*
 * Stand-in for the Pgyer SDK's PgyUpdateManager (the Pgyer update service cannot be had here):
 * the update check always answers that no update is available.
 */
package com.pgyersdk.update;

import android.app.Activity;

public class PgyUpdateManager {

	/** Check with the SDK's own prompt: with no update there is nothing to show. */
	public static void register(Activity activity) {
		register(activity, null);
	}

	public static void register(Activity activity, UpdateManagerListener listener) {
		if (listener != null) {
			// Answers at once; the SDK asks its server.
			listener.onNoUpdateAvailable();
		}
	}
}
