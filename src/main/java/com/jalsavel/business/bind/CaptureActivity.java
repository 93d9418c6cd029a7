package com.jalsavel.business.bind;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.ammeter.AmmeterAddActivity;
import com.jalsavel.business.toast.CustomToast;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描二维码: the camera's preview frames are decoded with zxing and the first QR code read is
 * handed on. Started with "ammeterAddFlag" (and "luId"), the code is a meter's serial: it goes to
 * AmmeterAddActivity as "ammeterSerialId" with the extras this screen was given, and this screen
 * stays below it until the meter screens finish it through instance. Otherwise the code is a
 * lock's MAC (AA:BB:CC:DD:EE:FF): it goes to BindActivity as "macAddress" with "bindObject" and
 * that object's propertyNumber as "properytNumber", and this screen closes.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, View.OnClickListener {

	/**
	 * Set on create so the meter screens can finish this screen, which stays open beneath them.
	 */
	public static CaptureActivity instance = null;

	private final QRCodeReader reader = new QRCodeReader();
	private SurfaceHolder holder;
	/**
	 * True only between surfaceCreated and surfaceDestroyed; the preview needs the surface to
	 * exist.
	 */
	private boolean hasSurface;
	private Camera camera;
	private Camera.Size previewSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		instance = this;
		ActionBarUtil.initCaptureActionBar(getSupportActionBar());
		findViewById(R.id.backBtn).setOnClickListener(this);
		holder = ((SurfaceView) findViewById(R.id.previewView)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 返回本页时预览界面还在，直接重新打开相机
		if (hasSurface) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		// Released on every pause; onResume or surfaceCreated opens it again.
		closeCamera();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backBtn) {
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		closeCamera();
	}

	private void openCamera() {
		// Both surfaceCreated and onResume call this, and the null check keeps it to one open
		// camera.
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			// This rotates only the displayed preview for portrait; frame bytes keep the sensor's
			// orientation.
			camera.setDisplayOrientation(90);
			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			// Frames are decoded at this size; the focus change above leaves it unchanged.
			previewSize = parameters.getPreviewSize();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			// 没有相机或没有相机权限
			e.printStackTrace();
			closeCamera();
			CustomToast.showToast(this, "无法打开相机，请检查相机权限");
		}
	}

	private void closeCamera() {
		if (camera == null) {
			return;
		}
		// The callback is removed first so that no frame arrives after release.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	/** Each preview frame is NV21; its luminance plane is searched for a QR code. */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		String text;
		try {
			// The whole frame is searched, not a crop. NV21 starts with width*height luminance
			// bytes, e.g. 307200 bytes for 640x480.
			text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
					previewSize.width, previewSize.height, 0, 0, previewSize.width, previewSize.height,
					false)))).getText().trim();
		} catch (ReaderException e) {
			return; // 这一帧里没有二维码
		} finally {
			// Runs after every attempt, found or not, so the next frame starts from a clean
			// reader.
			reader.reset();
		}
		// Closing first stops later frames, so one scan hands on only one code.
		closeCamera();
		handleDecode(text);
	}

	private void handleDecode(String text) {
		// A copy of this screen's intent, so every extra it was started with is passed on.
		Intent intent = new Intent(getIntent());
		boolean isAmmeter = getIntent().getBooleanExtra("ammeterAddFlag", false);
		if (isAmmeter) {
			intent.putExtra("ammeterSerialId", text);
			intent.setClass(this, AmmeterAddActivity.class);
		} else {
			intent.putExtra("macAddress", text);
			try {
				// If bindObject is not valid JSON, BindActivity still gets macAddress but no
				// properytNumber.
				JSONObject bindObject = new JSONObject(getIntent().getStringExtra("bindObject"));
				intent.putExtra("properytNumber", bindObject.getString("propertyNumber"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			intent.setClass(this, BindActivity.class);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.enter, R.anim.exit);
		// The meter flow leaves this screen open; AmmeterAddActivity closes it through instance.
		if (!isAmmeter) {
			finish();
		}
	}
}
