/*
 * Keeps cookies both in a ConcurrentHashMap and in a SharedPreferences file under the key
 * "name@domain". Each value is the cookie, Java-serialized and Base64-encoded. The constructor
 * loads every stored entry, skips any that fail to decode, and then drops expired ones. addCookie,
 * clearExpired and clear each change the map and the file together and commit before returning.
 * getCookies hands out a snapshot list.
 */
package com.myutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An httpclient CookieStore kept in SharedPreferences, so a session cookie (the captcha's) lives
 * as long as the app's data. Each cookie is stored serialized under its name and domain.
 */
public class PreferencesCookieStore implements CookieStore {
	private static final String COOKIE_PREFS = "CookiePrefsFile";
	private final SharedPreferences cookiePrefs;
	private final Map<String, Cookie> cookies = new ConcurrentHashMap<String, Cookie>();

	public PreferencesCookieStore(Context context) {
		cookiePrefs = context.getSharedPreferences(COOKIE_PREFS, 0);
		for (Map.Entry<String, ?> entry : cookiePrefs.getAll().entrySet()) {
			// Entries that do not decode to a Cookie are left out of the map but remain in the
			// file.
			Cookie cookie = decode(entry.getValue().toString());
			if (cookie != null) {
				cookies.put(entry.getKey(), cookie);
			}
		}
		clearExpired(new Date());
	}

	@Override
	public void addCookie(Cookie cookie) {
		// Path is not part of the key, so a cookie with the same name and domain replaces the
		// earlier one whatever its path.
		String key = cookie.getName() + "@" + cookie.getDomain();
		SharedPreferences.Editor editor = cookiePrefs.edit();
		// Adding an already expired cookie deletes any stored cookie with the same key instead of
		// saving it.
		if (cookie.isExpired(new Date())) {
			cookies.remove(key);
			editor.remove(key);
		} else {
			cookies.put(key, cookie);
			editor.putString(key, encode(cookie));
		}
		// commit writes synchronously, so the file is updated before this returns.
		editor.commit();
	}

	@Override
	public List<Cookie> getCookies() {
		// A copy, so changes to the store do not affect the list already returned.
		return new ArrayList<Cookie>(cookies.values());
	}

	@Override
	public boolean clearExpired(Date date) {
		boolean cleared = false;
		SharedPreferences.Editor editor = cookiePrefs.edit();
		// The ConcurrentHashMap iterator supports remove, so expired entries are dropped while
		// iterating.
		for (Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Cookie> entry = it.next();
			if (entry.getValue().isExpired(date)) {
				it.remove();
				editor.remove(entry.getKey());
				cleared = true;
			}
		}
		editor.commit();
		return cleared;
	}

	@Override
	public void clear() {
		cookies.clear();
		cookiePrefs.edit().clear().commit();
	}

	/** httpclient's cookie classes are Serializable */
	private static String encode(Cookie cookie) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(cookie);
			out.close();
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static Cookie decode(String text) {
		try {
			// Decodes with NO_WRAP, matching encode.
			ObjectInputStream in = new ObjectInputStream(
					new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
			return (Cookie) in.readObject();
		} catch (Exception e) {
			// Any failure, such as bad Base64, an unknown class or a failed cast, gives null,
			// which the constructor skips.
			return null;
		}
	}
}
