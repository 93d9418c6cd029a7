package com.jalsavel.business.entity;

import java.util.HashMap;

/**
 * Lock result codes (decimal text of the byte the lock answers) to the message shown to the user.
 * A code not in the table gives "未知错误(code)".
 */
public class WrongCode extends HashMap<String, String> {

	public WrongCode() {
		put("1", "命令不属于该锁");
		put("2", "命令不在有效期内");
		put("3", "开锁次数已用完");
		put("4", "钥匙已被删除");
		put("5", "密钥交换方式不符");
		put("7", "请先长按锁具重置按钮");
		put("11", "会话已失效，请重试");
	}

	@Override
	public String get(Object code) {
		// Keys are strings: get(3) with an Integer finds nothing and yields "未知错误(3)".
		String msg = super.get(code);
		return msg != null ? msg : "未知错误(" + code + ")";
	}
}
