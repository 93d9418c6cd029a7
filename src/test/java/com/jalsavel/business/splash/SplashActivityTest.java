/*
 * Checks where the app goes on start. With no token it goes to LoginActivity and stores a
 * 32-character deviceId and the default jalsavelUrl in the MyEntity.UserFile preferences. After
 * signIn it goes to PropertyJalsavelActivity.
 */
package com.jalsavel.business.splash;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.jalsavel.business.AppTestBase;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.property.jalsavel.PropertyJalsavelActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SplashActivityTest extends AppTestBase {
	@Test
	public void startWithoutTokenShowsSignInAndSavesDeviceId() {
		startApp(LoginActivity.class);
		// Mode 0 is MODE_PRIVATE. The preferences are read through the application, so the test
		// sees what the splash wrote from its own context.
		SharedPreferences user = RuntimeEnvironment.getApplication().getSharedPreferences(MyEntity.UserFile, 0);
		assertEquals(32, user.getString("deviceId", "").length());
		assertEquals("https://pms.example/index.php?", user.getString("jalsavelUrl", ""));
	}

	@Test
	public void startWithTokenShowsMainScreen() {
		// Signing in before the start is what gives this test a token.
		signIn("admin", "admin123");
		startApp(PropertyJalsavelActivity.class);
	}
}
