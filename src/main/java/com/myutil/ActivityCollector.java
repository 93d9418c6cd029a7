/*
 * Keeps a static list of activities that callers add and remove; finishAll finishes each one not
 * already finishing, then empties the list.
 */
package com.myutil;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** 记录打开中的 BaseActivity，finishAll 一次关闭全部（换用户登录时用） */
public class ActivityCollector {
	private static List<Activity> activities = new ArrayList<Activity>();

	public static void addActivity(Activity activity) {
		activities.add(activity);
	}

	public static void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public static void finishAll() {
		// Iterates over a copy so that a removeActivity call made during the loop cannot break the
		// iteration.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}
}
