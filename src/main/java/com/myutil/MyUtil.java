/*
 * Static helpers with no shared state: checks for network, Bluetooth, phone numbers and MAC
 * addresses, plus the saved server address and a loading spinner. They also format, parse and
 * subtract "yyyy-MM-dd HH:mm" times, open an SMS, convert MACs, pick a log index, strip whitespace
 * and divide with BigDecimal. Each time method builds its own SimpleDateFormat, so no formatter is
 * shared between calls.
 */
package com.myutil;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.entity.WrongCode;
import com.jalsavel.business.manager.LoadData;
import com.jalsavel.business.toast.CustomToast;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** 通用工具方法 */
public class MyUtil {
	/** 界面上时间的格式，DatePickerView 也按此格式读回 */
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm";

	/** 是否有可用网络 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a ConnectivityManager, or with no active network, the result is false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 当前保存的服务器地址 */
	public static String getJalsavelUrl(Context context) {
		SharedPreferences spUser = context.getSharedPreferences(MyEntity.UserFile, 0);
		// Falls back to MyEntity.jalsavelUrl when no address has been saved.
		return spUser.getString("jalsavelUrl", MyEntity.jalsavelUrl);
	}

	/** 显示并转动圆形加载图 */
	public static void startAnima(ImageView circleImg, Context context) {
		circleImg.setVisibility(View.VISIBLE);
		Animation circleAnim = AnimationUtils.loadAnimation(context, R.anim.tip);
		circleAnim.setInterpolator(new LinearInterpolator()); // 匀速旋转
		circleImg.startAnimation(circleAnim);
	}

	/** 停止并隐藏圆形加载图；调用方以 GONE 判断是否在进行中 */
	public static void stopAnima(ImageView circleImg) {
		circleImg.clearAnimation();
		circleImg.setVisibility(View.GONE);
	}

	/** Date 转为 "yyyy-MM-dd HH:mm" */
	public static String getTime(Date date) {
		return new SimpleDateFormat(TIME_FORMAT).format(date);
	}

	/** "yyyy-MM-dd HH:mm" 转为 Date；格式不符时为 null */
	public static Date getTime(String time) {
		try {
			return new SimpleDateFormat(TIME_FORMAT).parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 两个时间（年月日时分开头，如 "yyyy-MM-dd HH:mm:ss"）之差，如 "2天3小时5分钟"；
	 * 不足一分钟、已过或无法解析时为 ""。
	 */
	public static String getTimeDiff(String fromTime, String toTime) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
			// parse(String) reads only the leading "yyyy-MM-dd HH:mm" and ignores trailing ":ss".
			// The difference is truncated to whole minutes.
			long minutes = (sdf.parse(toTime).getTime() - sdf.parse(fromTime).getTime()) / 60000;
			if (minutes <= 0) {
				return "";
			}
			StringBuilder diff = new StringBuilder();
			// Example: 3065 minutes gives 3065/1440 = 2 days, a remainder of 185 = 3 hours 5
			// minutes, so "2天3小时5分钟". Exactly 1440 gives just "1天".
			if (minutes >= 24 * 60) {
				diff.append(minutes / (24 * 60)).append("天");
			}
			if (minutes % (24 * 60) >= 60) {
				diff.append(minutes % (24 * 60) / 60).append("小时");
			}
			if (minutes % 60 > 0) {
				diff.append(minutes % 60).append("分钟");
			}
			return diff.toString();
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
	}

	/** 去掉服务器指令前缀后的 Base64 内容解码为字节 */
	public static byte[] decodeBase64(String str) {
		return Base64.decode(str, Base64.DEFAULT);
	}

	/** 打开短信界面，填好号码和内容，由用户发送 */
	public static void sendSMS(Context context, String message, String phone) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
		intent.putExtra("sms_body", message);
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// If no app can handle the intent, startActivity throws. The error is caught and the user
		// is told with a toast.
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			CustomToast.showToast(context, "无法打开短信");
		}
	}

	/** 蓝牙已开启返回 true；未开启时提示并请求开启 */
	public static boolean bleCheck(Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			CustomToast.showToast(context, "该设备不支持蓝牙");
			return false;
		}
		if (adapter.isEnabled()) {
			return true;
		}
		CustomToast.showToast(context, "请先打开蓝牙");
		// startActivityForResult needs an Activity. The user's answer comes back to that
		// activity's onActivityResult with request code 999.
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(
					new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 999);
		}
		return false;
	}

	/** 手机号是否为 1 开头的 11 位数字；不是则提示 */
	public static boolean phoneCheck(Context context, String phone) {
		// An empty number gets its own message before the format check.
		if (phone.equals("")) {
			CustomToast.showToast(context, "请输入手机号码");
			return false;
		}
		// matches must cover the whole string: a 1 followed by exactly ten digits.
		if (!phone.matches("1\\d{10}")) {
			CustomToast.showToast(context, "手机号码格式不正确");
			return false;
		}
		return true;
	}

	/** 锁返回码对应的提示 */
	public static String getWrongCode(int code) {
		return new WrongCode().get(String.valueOf(code));
	}

	/** 蓝牙 MAC（AA:BB:CC:DD:EE:FF）转为服务器格式：字节倒序、小写、无冒号 */
	public static String changeToMacServer(String macAddress) {
		// Example: "AA:BB:CC:DD:EE:FF" splits into six parts, read last to first, giving
		// "ffeeddccbbaa".
		String[] macSplit = macAddress.split(":");
		StringBuilder mac = new StringBuilder();
		for (int i = macSplit.length - 1; i >= 0; i--) {
			mac.append(macSplit[i].toLowerCase());
		}
		return mac.toString();
	}

	/** 是否为 AA:BB:CC:DD:EE:FF 形式的 MAC 地址 */
	public static boolean checkMacAddress(String mac) {
		return mac.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");
	}

	/**
	 * 读日志的起始索引：服务器记录的索引与本机为该锁保存的索引（已读并存于本机、待上传）
	 * 中较新的一个，已读过的日志不再重读。
	 */
	public static long getLogIdx(long logIdxServer, String mac, Context context) {
		// Starts from whichever index is larger, the server's or the one saved on the phone.
		return Math.max(logIdxServer, LoadData.loadLogIdx(context, mac));
	}

	/** 去掉字符串中所有空白 */
	public static String trimInnerSpaceStr(String str) {
		return str.replaceAll("\\s+", "");
	}

	/** dividend / divisor，保留 scale 位小数，按 roundingMode（BigDecimal.ROUND_*）取舍后取整 */
	public static int divide(String dividend, String divisor, int scale, int roundingMode) {
		// Example: "7" / "2" at scale 0 with ROUND_HALF_UP gives 4. At scale 1 it gives 3.5, and
		// intValue drops the fraction, giving 3.
		return new BigDecimal(dividend).divide(new BigDecimal(divisor), scale, roundingMode)
				.intValue();
	}
}
