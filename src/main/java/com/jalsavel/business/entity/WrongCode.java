package com.jalsavel.business.entity;

import java.util.HashMap;

/**
 * Lock result codes (decimal text of the byte the lock answers) to the message shown to the user.
 * A code not in the table gives "未知错误(code)".
 */
public class WrongCode extends HashMap<String, String> {

	public WrongCode() {
		put("1", "命令格式错误");
		put("2", "命令校验失败");
		put("3", "命令不在有效期内");
		put("4", "命令不属于该锁");
		put("5", "锁内存储已满");
		put("6", "密码已存在");
		put("7", "请先长按锁具重置按钮");
		put("8", "开锁次数已用完");
		put("9", "锁电量过低");
		put("10", "锁时间异常");
		put("11", "会话已失效，请重试");
		put("12", "密码不存在");
		put("13", "密钥校验失败，请重试");
	}

	@Override
	public String get(Object code) {
		String msg = super.get(code);
		return msg != null ? msg : "未知错误(" + code + ")";
	}
}
