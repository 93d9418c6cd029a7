package com.jalsavel.business;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.property.jalsavel.PropertyJalsavelActivity;
import com.jalsavel.business.splash.SplashActivity;
import com.jalsavel.business.stubs.Host;
import com.jalsavel.business.stubs.HostRunner;
import com.jalsavel.business.stubs.PmsServer;
import com.jalsavel.business.task.jalsavel.TaskJalsavelActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared by the screen tests: the PMS stand-in for each test, Bluetooth on, the way from the app's
 * start to its screens, and reading and working the views on them.
 */
@RunWith(HostRunner.class)
public abstract class AppTestBase {
	protected PmsServer pms;
	private NetworkInfo network;

	@Before
	public void startStandIns() {
		pms = PmsServer.start();
		// Bluetooth is on at the start of every test.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void stopStandIns() {
		PmsServer.stop();
	}

	/** Starts the app from its splash screen (which keeps the phone's id and the server's address); returns the screen it goes on to, of this type. */
	protected static <T extends Activity> T startApp(Class<T> type) {
		return Host.startNext(Host.launch(SplashActivity.class), type);
	}

	/** Starts the app, fills in and submits its sign-in screen; returns it once the server has answered. */
	protected static LoginActivity submitLogin(String user, String password) {
		return submitLogin(startApp(LoginActivity.class), user, password);
	}

	/** Fills in and submits the sign-in screen; returns it once the server has answered. */
	protected static LoginActivity submitLogin(LoginActivity login, String user, String password) {
		type(login, R.id.usernameEdit, user);
		type(login, R.id.passwordEdit, password);
		type(login, R.id.companyEdit, "acmecorp");
		login.findViewById(R.id.loginBtn).performClick();
		// Either ending counts: the screen finishing after acceptance, or warnTv showing after
		// refusal.
		Host.waitFor(() -> login.isFinishing() || login.findViewById(R.id.warnTv).getVisibility() == View.VISIBLE);
		return login;
	}

	/** Signs a staff user in from the app's start; returns the main screen the sign-in opens. */
	protected static PropertyJalsavelActivity signIn(String user, String password) {
		LoginActivity login = submitLogin(user, password);
		// Acceptance is judged only by the sign-in screen finishing.
		if (!login.isFinishing()) throw new AssertionError("sign-in refused");
		return Host.startNext(login, PropertyJalsavelActivity.class);
	}

	/** Taps the property's row on the main screen; returns the task screen it opens, once that has loaded the property. */
	protected static TaskJalsavelActivity openProperty(PropertyJalsavelActivity main, String property) {
		ListView list = main.findViewById(R.id.listView);
		// The rows arrive from the server, so this waits for the property before tapping.
		Host.waitFor(() -> position(list, property) >= 0);
		// position counts header rows, as performItemClick expects.
		list.performItemClick(null, position(list, property), 0);
		TaskJalsavelActivity task = Host.startNext(main, TaskJalsavelActivity.class);
		// the screen's own refresh from the server rebuilds the list; its rows are there once it is done
		Host.waitFor(() -> task.findViewById(R.id.propertyAddress) != null && task.findViewById(R.id.tipsProgress) != null
				&& task.findViewById(R.id.tipsProgress).getVisibility() == View.GONE);
		return task;
	}

	/** Types the text into the screen's field. */
	protected static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** The text that the screen's text view shows. */
	protected static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** The text that the text view with this id under parent shows. */
	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The texts that the screen shows, top to bottom. */
	protected static List<String> texts(Activity screen) {
		return texts(screen.getWindow().getDecorView());
	}

	/** The texts that the view's visible text views show, top to bottom. */
	private static List<String> texts(View view) {
		return views(view).stream().filter(v -> v instanceof TextView).map(v -> ((TextView) v).getText().toString()).collect(Collectors.toList());
	}

	/** The view and the views in it that are visible within it, top to bottom. */
	private static List<View> views(View view) {
		List<View> out = new ArrayList<>();
		// GONE and INVISIBLE views are left out together with everything under them.
		if (view.getVisibility() != View.VISIBLE) return out;
		out.add(view);
		// Depth-first order: a parent before its children, and children in index order.
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(views(((ViewGroup) view).getChildAt(i)));
		return out;
	}

	/**
	 * The visible view with this id on the screen nearest to the text near (in the smallest part of
	 * the screen that shows both; the first, when near is null); null when none is visible.
	 */
	protected static View shownView(Activity screen, int id, String near) {
		// If near isn't shown anywhere, no view can be near it.
		if (near != null && !texts(screen).contains(near)) return null;
		View nearest = null;
		int nearestDistance = Integer.MAX_VALUE;
		for (View view : views(screen.getWindow().getDecorView())) {
			if (view.getId() != id) continue;
			int distance = 0;
			// Counts parents climbed until one shows near. The loop always ends, at the decor view
			// at the latest, since the check above found near there. With near null, every
			// distance is 0.
			for (View part = view; near != null && !texts(part).contains(near); part = (View) part.getParent()) distance++;
			// Strictly less, so on a tie the first view in views() order wins.
			if (distance < nearestDistance) {
				nearest = view;
				nearestDistance = distance;
			}
		}
		return nearest;
	}

	/** Taps the visible view with this id nearest to the text near (see shownView), once the screen shows it. */
	protected static void tap(Activity screen, int id, String near) {
		Host.waitFor(() -> shownView(screen, id, near) != null);
		// Looked up again because the screen may have changed while waiting.
		shownView(screen, id, near).performClick();
	}

	/** Position in the list of the first row (header and footer views left out) that its adapter draws showing the text; -1 when none. */
	protected static int position(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		// getAdapter returns the wrapping adapter when headers or footers exist, so positions here
		// include headers.
		for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++)
			if (texts(adapter.getView(i, null, list)).contains(text)) return i;
		return -1;
	}

	/** Pulls the list down and lets go, as a finger does. */
	protected static void pullToRefresh(ListView list) {
		long t = SystemClock.uptimeMillis();
		// x stays at 10, and y goes from 5 to 600 within 100 ms.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 600, 0));
	}

	/** Picks the staff member by name in the people list the field opens, tapping it again until the screen holds the list. */
	protected static void pickStaff(Activity screen, int field, String name) {
		// Kept so a dialog that was already showing isn't taken for the new list.
		Dialog before = ShadowDialog.getLatestDialog();
		Host.waitFor(() -> {
			Dialog shown = ShadowDialog.getLatestDialog();
			if (shown != before && shown.findViewById(R.id.lv_list) != null) return true;
			// Each round without the new list taps the field again.
			screen.findViewById(field).performClick();
			return false;
		});
		Dialog sheet = ShadowDialog.getLatestDialog();
		ListView list = sheet.findViewById(R.id.lv_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every row whose text contains name is tapped, not only the first.
			if (list.getAdapter().getItem(i).toString().contains(name)) list.performItemClick(null, i, i);
		}
		sheet.findViewById(R.id.confirmBtn).performClick();
	}

	/** Takes the phone's network away, as this context sees it (false), or gives back the one it had (true). */
	protected void online(Context context, boolean on) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is saved only when taking it away; online(true) without an earlier
		// online(false) sets no network.
		if (!on) network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(on ? network : null);
	}

	protected static void waitForToast(String text) {
		// Only the latest toast counts; earlier ones with the text don't end the wait.
		Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
