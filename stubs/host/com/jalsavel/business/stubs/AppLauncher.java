package com.jalsavel.business.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.jalsavel.business.R;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.splash.SplashActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stand-in for the phone that starts the app (README: "Start"): starts the PMS, lock, gateway and
 * meter stand-ins, launches SplashActivity, starts each activity the app asks for, signs in when
 * -Dapp.user and -Dapp.password are given, then prints the screen reached and saves its
 * screenshot to target/screen.png.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		PmsServer pms = PmsServer.start();
		try {
			int n = 1;
			for (String mac : pms.locks.keySet()) LockStandIn.install(mac, "ZK:" + (1200 + n++));
			WifiAccessPoints wifi = new WifiAccessPoints().add("home", "12345678");
			for (org.json.JSONObject gw : pms.gateways) GatewayStandIn.install(gw.getString("mac"), gw.getString("mac"), "GW V1.0", wifi);
			MeterStandIn meter = new MeterStandIn(pms, "12345680", wifi); // a meter in AP mode, reached through the "ammeterIp" setting
			RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit().putString("ammeterIp", "127.0.0.1").commit();

			Activity screen = Host.launch(SplashActivity.class);
			Host.idleFor(2000);
			screen = follow(screen);
			String user = System.getProperty("app.user");
			if (screen instanceof LoginActivity && user != null) {
				((EditText) screen.findViewById(R.id.usernameEdit)).setText(user);
				((EditText) screen.findViewById(R.id.passwordEdit)).setText(System.getProperty("app.password", ""));
				((EditText) screen.findViewById(R.id.companyEdit)).setText(System.getProperty("app.company", "acmecorp"));
				screen.findViewById(R.id.loginBtn).performClick();
				final Activity login = screen;
				Host.waitFor(() -> login.isFinishing() || shadowOf(login).peekNextStartedActivity() != null);
				screen = follow(screen);
			}
			System.out.println("Screen reached: " + screen.getClass().getName());
			Host.screenshot(screen, new File("target/screen.png"));
			System.out.println("Screenshot: target/screen.png");
			meter.stop();
		} finally {
			PmsServer.stop();
		}
	}

	private static Activity follow(Activity screen) {
		for (Activity next; (next = Host.startNext(screen)) != null; ) screen = next;
		return screen;
	}
}
