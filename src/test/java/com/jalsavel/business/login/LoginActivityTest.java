/*
 * Exercises the sign-in screen. Empty fields are rejected locally, and a wrong password keeps the
 * screen open with the server's message. A successful sign-in saves the session to the UserFile
 * preferences without the password, registers user 101 with the server and opens the main screen.
 */
package com.jalsavel.business.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.jalsavel.business.AppTestBase;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.property.jalsavel.PropertyJalsavelActivity;
import com.jalsavel.business.stubs.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends AppTestBase {
	@Test
	public void signInChecksEmptyFields() {
		// The username is checked before the password, so each message appears only when its own
		// field is empty.
		assertEquals("用户名不能为空", text(submitLogin("", "admin123"), R.id.warnTv));
		assertEquals("密码不能为空", text(submitLogin("admin", ""), R.id.warnTv));
	}

	@Test
	public void signInWithWrongPasswordShowsServerMessage() {
		LoginActivity login = submitLogin("admin", "wrong");
		assertFalse(login.isFinishing());
		assertEquals("用户名或密码错误", text(login, R.id.warnTv));
	}

	@Test
	public void signInSavesSessionAndOpensMainScreen() {
		LoginActivity login = submitLogin("admin", "admin123");
		assertTrue(login.isFinishing());
		SharedPreferences user = RuntimeEnvironment.getApplication().getSharedPreferences(MyEntity.UserFile, 0);
		assertEquals("101", user.getString("userId", ""));
		assertEquals("王经理", user.getString("realName", ""));
		// The password must never be kept in the preferences.
		assertFalse(user.contains("Password"));
		assertTrue(pms.signedIn("101"));
		// Confirms that sign-in launched the main screen.
		Host.startNext(login, PropertyJalsavelActivity.class);
	}
}
