package com.jalsavel.business.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jalsavel.business.AppTestBase;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.property.jalsavel.PropertyJalsavelActivity;
import com.jalsavel.business.stubs.Host;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SplashActivityTest extends AppTestBase {
	private Activity startApp() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return Host.startNext(splash);
	}

	@Test
	public void startWithoutTokenShowsSignInAndSavesDeviceId() {
		assertTrue(startApp() instanceof LoginActivity);
		String deviceId = RuntimeEnvironment.getApplication().getSharedPreferences(MyEntity.UserFile, 0).getString("deviceId", "");
		assertEquals(32, deviceId.length());
		assertEquals("http://pms.example/index.php?", MyEntity.jalsavelUrl);
	}

	@Test
	public void startWithTokenShowsMainScreen() {
		signIn("admin", "admin123");
		assertTrue(startApp() instanceof PropertyJalsavelActivity);
	}
}
