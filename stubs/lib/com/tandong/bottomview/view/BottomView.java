/*
 * Stand-in for the BottomView library (com.tandong.bottomview, served by no registry): a bottom
 * sheet, i.e. a Dialog in the given theme pinned to the bottom of the screen, showing the given
 * layout.
 */
package com.tandong.bottomview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class BottomView {
	private final Dialog dialog;
	private final View view;

	public BottomView(Context context, int theme, int layout) {
		dialog = new Dialog(context, theme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		view = LayoutInflater.from(context).inflate(layout, null);
		dialog.setContentView(view);
	}

	/** The window animation style used when the sheet shows and hides. */
	public void setAnimation(int animationStyle) {
		dialog.getWindow().setWindowAnimations(animationStyle);
	}

	public void showBottomView(boolean canceledOnTouchOutside) {
		dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.show();
	}

	public View getView() {
		return view;
	}

	public void dismissBottomView() {
		dialog.dismiss();
	}
}
