package com.jalsavel.business.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the phone's camera held up to a QR code: brings up the screen's camera preview
 * surface (Robolectric creates none by itself), draws a QR code of the given text with zxing and
 * feeds it to the camera the screen has open, as one NV21 preview frame of the camera's preview
 * size, through Robolectric's ShadowCamera.
 */
public final class QrCamera {

	private QrCamera() {
	}

	/** Holds a QR code of text before the camera of activity (e.g. CaptureActivity). */
	public static void show(Activity activity, String text) throws Exception {
		Camera camera = openedCamera(activity);
		if (camera == null) {
			SurfaceView surfaceView = findSurfaceView(activity.getWindow().getDecorView());
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
			}
			camera = openedCamera(activity);
		}
		if (camera == null) {
			throw new IllegalStateException("the screen has no camera open");
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
	}

	/** An NV21 frame: the code, black on white, in the middle of the luminance plane; grey chroma. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		int side = Math.min(width, height) * 3 / 4;
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		byte[] frame = new byte[width * height * 3 / 2];
		int left = (width - code.getWidth()) / 2;
		int top = (height - code.getHeight()) / 2;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				boolean dark = x >= left && x < left + code.getWidth() && y >= top
						&& y < top + code.getHeight() && code.get(x - left, y - top);
				frame[y * width + x] = (byte) (dark ? 0 : 255);
			}
		}
		for (int i = width * height; i < frame.length; i++) {
			frame[i] = (byte) 128;
		}
		return frame;
	}

	private static Camera openedCamera(Activity activity) throws IllegalAccessException {
		for (Field field : activity.getClass().getDeclaredFields()) {
			if (field.getType() == Camera.class) {
				field.setAccessible(true);
				return (Camera) field.get(activity);
			}
		}
		return null;
	}

	private static SurfaceView findSurfaceView(View view) {
		if (view instanceof SurfaceView) {
			return (SurfaceView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				SurfaceView found = findSurfaceView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
