package com.jalsavel.business.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the Android host's part under Robolectric: runs the main looper (and its clock)
 * while a request or a device answer is under way, launches the app, starts the activities it asks
 * for, brings them back to the front and closes them, and takes screenshots.
 */
public final class Host {
	/** The activities started since the app was launched, to bring them back to the front. */
	private static final Map<Activity, ActivityController<? extends Activity>> started = new HashMap<>();

	private Host() {
	}

	/** Idles the main looper until the condition holds; fails after 30 s. */
	public static void waitFor(BooleanSupplier done) {
		waitFor(0, done);
	}

	/** Idles the main looper, its clock going on by step ms each round of 20 ms, until the condition holds; fails after 30 s. */
	public static void waitFor(long step, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			idleFor(step);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets ms of the main looper's time pass, running what falls due. */
	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Launches the app's first screen, as tapping its icon does (the activities of an earlier launch are forgotten). */
	public static <T extends Activity> T launch(Class<T> type) {
		started.clear();
		return Robolectric.buildActivity(type).setup().get();
	}

	/** Builds the next activity that {@code from} started, as the host would; null when none. */
	public static Activity startNext(Activity from) {
		Intent intent;
		while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
			// Android resolves such an implicit intent to a matching screen; this stub skips it.
			if (intent.getComponent() == null) continue; // a system screen, such as the Bluetooth request
			try {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
				started.put(controller.get(), controller);
				return controller.get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return null;
	}

	/** Waits (time going on) until {@code from} starts an activity, and builds it; it must be of the given type. */
	public static <T extends Activity> T startNext(Activity from, Class<T> type) {
		Activity[] next = new Activity[1];
		waitFor(100, () -> (next[0] = startNext(from)) != null);
		if (!type.isInstance(next[0])) throw new AssertionError("expected " + type.getSimpleName() + ", got " + next[0]);
		return type.cast(next[0]);
	}

	/** Brings a started activity back to the front, as when the screen it opened is closed: pauses and resumes it. */
	public static void resume(Activity activity) {
		// Android stops a fully covered activity and restarts it on return; this stub only pauses
		// and resumes.
		started.get(activity).pause().resume();
	}

	/** Closes a started activity that has finished, as the host does: pauses, stops and destroys it. */
	public static void close(Activity activity) {
		started.get(activity).pause().stop().destroy();
	}

	/** Draws the activity's window into a PNG file (needs the native graphics mode). */
	public static void screenshot(Activity activity, File png) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
