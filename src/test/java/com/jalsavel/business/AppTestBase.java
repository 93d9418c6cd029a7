package com.jalsavel.business;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.EditText;

import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.stubs.Host;
import com.jalsavel.business.stubs.PmsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Shared by the screen tests: the PMS stand-in for each test, Bluetooth on, and signing in through the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected PmsServer pms;

	@Before
	public void startStandIns() {
		pms = PmsServer.start();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void stopStandIns() {
		PmsServer.stop();
	}

	/** Fills in and submits the sign-in screen; returns it once the server has answered. */
	protected static LoginActivity submitLogin(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.usernameEdit)).setText(user);
		((EditText) login.findViewById(R.id.passwordEdit)).setText(password);
		((EditText) login.findViewById(R.id.companyEdit)).setText("acmecorp");
		login.findViewById(R.id.loginBtn).performClick();
		Host.waitFor(() -> login.isFinishing() || login.findViewById(R.id.warnTv).getVisibility() == android.view.View.VISIBLE);
		return login;
	}

	/** Signs a staff user in through the sign-in screen, as the app saves the session. */
	protected static void signIn(String user, String password) {
		Activity login = submitLogin(user, password);
		if (!login.isFinishing()) throw new AssertionError("sign-in refused");
	}
}
