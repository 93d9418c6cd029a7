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
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Stand-in for the Android host's part under Robolectric: runs the main looper while a request or
 * a device answer is under way, starts the activities the app asks for, and takes screenshots.
 */
public final class Host {
	private Host() {
	}

	/** Idles the main looper until the condition holds; fails after 15 s. */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Builds the next activity that {@code from} started, as the host would; null when none. */
	public static Activity startNext(Activity from) {
		Intent intent;
		while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
			if (intent.getComponent() == null) continue; // a system screen, such as the Bluetooth request
			try {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				return Robolectric.buildActivity(type, intent).setup().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return null;
	}

	/** The next started activity, which must be of the given type. */
	public static <T extends Activity> T startNext(Activity from, Class<T> type) {
		Activity next = startNext(from);
		if (!type.isInstance(next)) throw new AssertionError("expected " + type.getSimpleName() + ", got " + next);
		return type.cast(next);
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
