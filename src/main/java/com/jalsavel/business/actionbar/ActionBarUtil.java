/*
 * Static helpers that switch a support ActionBar to one of several custom layouts, one per screen.
 * Every method pairs setCustomView with setDisplayOptions(DISPLAY_SHOW_CUSTOM), and callers then
 * look up views such as backBtn and the title text in the layout just installed.
 */
package com.jalsavel.business.actionbar;

import android.support.v7.app.ActionBar;

import com.jalsavel.business.R;

public class ActionBarUtil {

	// 切换ActionBar
	/**
	 * 切换到资产属性界面的ActionBar
	 */
	public static void initProperytActionBar(ActionBar actionBar) {
		actionBar.setCustomView(R.layout.actionbar_property);
		// Passing one flag replaces all other display options, so title and home display are
		// switched off and only the custom view shows; without this flag the view set above would
		// not appear.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}
	
	/**
	 * 切换到任务界面的ActionBar
	 */
	public static void initTaskActionBar(ActionBar actionBar) {
		actionBar.setCustomView(R.layout.actionbar_task);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}
	
	/**
	 * 切换到扫码界面的ActionBar
	 */
	public static void initCaptureActionBar(ActionBar actionBar) {
		actionBar.setCustomView(R.layout.actionbar_capture);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}
	
	/**
	 * 切换到绑定资产界面的ActionBar
	 */
	public static void initBindActionBar(ActionBar actionBar) {
		actionBar.setCustomView(R.layout.actionbar_bind);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}
	
	/**
	 * 切换到修改密码界面的ActionBar
	 */
	public static void initPwdModiActionBar(ActionBar actionBar) {
		actionBar.setCustomView(R.layout.actionbar_pwd_modify);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}
	/**
	 * 切换到通用界面的ActionBar
	 */
	public static void initNormalActionbar(ActionBar actionBar) {
		// This layout carries titleTv and btnRight, which AmmeterAddSuccActivity fills in after
		// the call.
		actionBar.setCustomView(R.layout.actionbar_normal);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}
	/**
	 * 切换到定时任务界面的ActionBar
	 */
	public static void initTimingListActionbar(ActionBar actionBar) {
		actionBar.setCustomView(R.layout.actionbar_ammeter_timing);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}
	/**
	 * 切换到电表用电界面的ActionBar
	 */
	public static void initAmmeterUsedActionbar(ActionBar actionBar) {
		actionBar.setCustomView(R.layout.actionbar_ammeter_used);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}
	
}
