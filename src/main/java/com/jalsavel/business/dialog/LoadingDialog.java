/*
 * The dialog cannot be cancelled while loading. Once showResult runs, the user may dismiss it, and
 * otherwise it closes itself after RESULT_SHOW_MS (1000 ms).
 */
package com.jalsavel.business.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalsavel.business.R;

/**
 * 加载中对话框：转圈加提示文字。dimissSuc / dimissFail 停止转圈、显示结果，片刻后自行关闭。
 */
public class LoadingDialog extends Dialog {
	/** 结果文字停留的时间 */
	private static final int RESULT_SHOW_MS = 1000;
	private ProgressBar loadingBar;
	private TextView loadingTv;

	public LoadingDialog(Context context, String msg) {
		super(context);
		// Must come before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading_dialog);
		setCancelable(false);
		loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
		loadingTv = (TextView) findViewById(R.id.loadingTv);
		loadingTv.setText(msg);
	}

	/** 更换进行中的提示文字 */
	public void showNewMsg(String msg) {
		loadingTv.setText(msg);
	}

	public void dimissSuc(String msg) {
		showResult(msg, R.color.succtv);
	}

	public void dimissFail(String msg) {
		showResult(msg, R.color.failtv);
	}

	private void showResult(String msg, int colorId) {
		loadingBar.setVisibility(View.GONE);
		loadingTv.setText(msg);
		loadingTv.setTextColor(getContext().getResources().getColor(colorId));
		setCancelable(true);
		// Handler() binds to the calling thread's Looper, so showResult must be called on a thread
		// that has one, such as the main thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Skips dismissing if the user already closed it after it became cancellable.
				if (isShowing()) {
					dismiss();
				}
			}
		}, RESULT_SHOW_MS);
	}
}
