package com.jalsavel.business.splash;

import static org.junit.Assert.assertEquals;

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
		String deviceId = RuntimeEnvironment.getApplication().getSharedPreferences(MyEntity.UserFile, 0).getString("deviceId", "");
		assertEquals(32, deviceId.length());
		assertEquals("http://pms.example/index.php?", MyEntity.jalsavelUrl);
	}

	@Test
	public void startWithTokenShowsMainScreen() {
		signIn("admin", "admin123");
		startApp(PropertyJalsavelActivity.class);
	}
}
