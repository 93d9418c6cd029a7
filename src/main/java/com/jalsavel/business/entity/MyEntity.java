package com.jalsavel.business.entity;

/**
 * App-wide constants and flags: the SharedPreferences file names, the server addresses that
 * SplashActivity picks by app label, and the state shared by the lock screens.
 */
public class MyEntity {
	// SharedPreferences 文件名
	public static final String UserFile = "user";
	/**
	 * Each name is its own SharedPreferences file; renaming one loses what was saved under the old
	 * name.
	 */
	public static final String PropertyFile = "property";
	public static final String TaskFile = "task";
	public static final String TenantTaskFile = "tenantTask";
	public static final String LogFile = "log";
	public static final String LogIdx = "logIdx";
	public static final String WifiFile = "wifi";
	public static final String TimeFile = "time";
	public static final String StrengthFile = "strength";
	public static final String PowerFile = "power";
	public static final String HuiChuanFile = "huiChuan";
	public static final String PeopleFile = "people";
	public static final String BleKeyFile = "bleKey";
	public static final String RemainOpenCount = "remainOpenCount";

	// 服务器地址，SplashActivity 按应用名改写
	public static String jalsavelUrl = "https://pms.example/index.php?";
	/**
	 * Same default as jalsavelUrl, but a separate field so the two can point to different servers.
	 */
	public static String mPmsUrl = "https://pms.example/index.php?";

	/** 同步锁时间时的附加参数 */
	public static final byte[] byteZero = new byte[0];
	/** 锁的密钥交换方式：1 普通，2 ECDH */
	public static int SkExType = 1;

	/** 任务条目可否点击（执行锁操作时置 false） */
	public static volatile boolean CanClickFlag = true;
	/** 正在读取锁日志；置 false 请求读取方停止 */
	public static volatile boolean isReading = false;
	/** 日志读取方已停止，可与锁通信 */
	public static volatile boolean isReady = true;
}
