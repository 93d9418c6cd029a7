package com.jalsavel.business.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The phone's device id: a UUID made from ANDROID_ID (random when the phone has none or has the
 * id many old phones share), kept in SharedPreferences so it stays the same across starts.
 */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";
	/** 部分旧机型共用的 ANDROID_ID，不能区分设备 */
	private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

	private final UUID uuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		// A stored id always wins, so a random UUID made once is kept until the app data is
		// cleared.
		if (id != null) {
			uuid = UUID.fromString(id);
			return;
		}
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (androidId != null && !androidId.equals("") && !androidId.equals(SHARED_ANDROID_ID)) {
			// Name-based UUID: the same ANDROID_ID always gives the same UUID.
			uuid = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
		} else {
			uuid = UUID.randomUUID();
		}
		// commit writes synchronously, so the id is stored before the constructor returns.
		prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
	}

	/** UUID 的 16 个字节（高位在前） */
	public byte[] getDeviceUuidByte() {
		return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits()).array();
	}
}
