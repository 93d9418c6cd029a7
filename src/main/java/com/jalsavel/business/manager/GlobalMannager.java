/*
 * Turns any serializable object into a URL-encoded text string and back, and reads or writes
 * single strings in a SharedPreferences file that the caller passes in. serialize writes the
 * object with Java serialization, maps each byte to one character with ISO-8859-1, then
 * URL-encodes the result. deSerialization undoes these steps in reverse order, so only strings
 * made by serialize can be read back. getInstance lazily creates one shared instance, but the
 * constructor is public, so callers can also make their own.
 */
package com.jalsavel.business.manager;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class GlobalMannager {

	/**
	 * Shared instance set by getInstance; it is public, so any caller can replace it.
	 */
	public static GlobalMannager globalMannager;

	public static GlobalMannager getInstance() {
		if (globalMannager == null) {
			synchronized (GlobalMannager.class) {
				// Checked again inside the lock so that a thread which waited on the lock does not
				// create a second instance.
				if (globalMannager == null) {
					globalMannager = new GlobalMannager();
				}
			}
		}
		return globalMannager;
	}

	public GlobalMannager() {
	}

	/**
	 * 序列化
	 *
	 * @param object
	 * @throws IOException
	 */
	public String serialize(Object object) throws IOException {
		long startTime = System.currentTimeMillis();
		// 创建一个内存缓冲区
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 创建一个对象输出流，它可以包装一个其它类型的目标输出流  
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		// 写入对象  
		oos.writeObject(object);
		// ISO-8859-1 maps each byte value 0–255 to exactly one char, so getBytes("ISO-8859-1") in
		// deSerialization gets the same bytes back; for example, byte 0xAC becomes char U+00AC.
		String str = baos.toString("ISO-8859-1");
		// Percent-encoding makes the binary-derived chars printable; U+00AC is written as UTF-8
		// and comes out as "%C2%AC".
		str = URLEncoder.encode(str, "UTF-8");
		oos.close();
		baos.close();
		Log.e("serial", "serialize str =" + str);
		Log.e("serial", "序列化耗时为:" + (System.currentTimeMillis() - startTime));
		return str;
	}

	/**
	 * 反序列化
	 *
	 * @param str
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public Object deSerialization(String str) throws IOException,
			ClassNotFoundException {
		long startTime = System.currentTimeMillis();
		Object object = null;
		// A null input, such as the result of load for a missing key, returns null without reading
		// anything.
		if (str != null) {
			String decodedStr = URLDecoder.decode(str, "UTF-8");
			// 创建一个内存缓冲区
			ByteArrayInputStream bais = new ByteArrayInputStream(
					decodedStr.getBytes("ISO-8859-1"));
			// 创建一个对象输入流，它可以包装一个其它类型的源输入流
			ObjectInputStream ois = new ObjectInputStream(bais);
			// 读取对象
			object = ois.readObject();
			ois.close();
			bais.close();
			Log.d("serial",
					"反序列化耗时为:" + (System.currentTimeMillis() - startTime));
		}
		return object;
	}

	/**
	 * 数据存储
	 *
	 * @param configFile
	 * @param value
	 * @param name
	 */
	public void save(SharedPreferences configFile, String value, String name) {
		SharedPreferences.Editor editor = configFile.edit();// 获取编辑器
		editor.putString(name, value);
		// commit writes synchronously, and its boolean result is ignored.
		editor.commit();// 提交修改
	}

	/**
	 * 数据获取
	 *
	 * @param configFile
	 * @param key
	 */
	public String load(SharedPreferences configFile, String key) {
		// Returns null when the key is absent.
		return configFile.getString(key, null);
	}

}
