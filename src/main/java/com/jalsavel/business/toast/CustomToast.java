package com.jalsavel.business.toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * One toast for the whole app: a new message replaces the one still showing instead of queueing
 * behind it. May be called from any thread.
 */
public class CustomToast {
	private static Toast toast;

	public static void showToast(Context context, final String msg) {
		// The application context keeps the static toast from holding on to a closed Activity.
		final Context appContext = context.getApplicationContext();
		Runnable show = new Runnable() {
			@Override
			public void run() {
				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(appContext, msg, Toast.LENGTH_SHORT);
				toast.show();
			}
		};
		// A toast must be created on a Looper thread; from any other thread it is posted to the
		// main one.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}
}
