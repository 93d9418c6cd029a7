/*
 * Covers the main property list: filtering by checkbox and search text, pull-to-refresh, and the
 * sign-out paths. shown() reads property numbers straight from the list adapter, skipping the
 * header at position 0. mainScreen waits for either rows or a toast, so a failed load ends the
 * wait instead of hanging.
 */
package com.jalsavel.business.property.jalsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListAdapter;

import com.jalsavel.business.AppTestBase;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.stubs.Host;
import com.jalsavel.business.task.jalsavel.TaskJalsavelActivity;
import com.jalsavel.business.view.MyListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PropertyJalsavelActivityTest extends AppTestBase {
	private PropertyJalsavelActivity mainScreen(String user, String password) {
		PropertyJalsavelActivity main = signIn(user, password);
		// A toast also ends the wait, so a failed load returns an empty list rather than polling
		// until the timeout.
		Host.waitFor(() -> !shown(main).isEmpty() || ShadowToast.getLatestToast() != null);
		return main;
	}

	/** The property numbers the list shows, below its header row. */
	private static List<String> shown(PropertyJalsavelActivity main) {
		ListAdapter adapter = ((MyListView) main.findViewById(R.id.listView)).getAdapter();
		List<String> numbers = new ArrayList<>();
		// Starting at 1 skips the header row. A null adapter, meaning nothing has loaded yet,
		// yields an empty list.
		for (int i = 1; adapter != null && i < adapter.getCount(); i++)
			numbers.add(((Map<?, ?>) adapter.getItem(i)).get("propertyNumber").toString());
		return numbers;
	}

	@Test
	public void propertyListFilterSearchAndOpen() throws Exception {
		pms.task("3011").put("status", "effect"); // lisi is left with a task in 1号楼 only
		pms.unit("2003").put("tasks", JSONObject.NULL); // 2号楼's room 201 comes with no task list
		PropertyJalsavelActivity main = mainScreen("lisi", "123456");
		// Both buildings are listed even though room 201 has a null task list.
		assertEquals(List.of("1号楼", "2号楼"), shown(main));
		assertEquals("李四", text(main, R.id.realNameTv));

		((CheckBox) main.findViewById(R.id.checkbox)).setChecked(true);
		// With task 3011 done, the checked box leaves only the property that still has a task for
		// this user.
		assertEquals(List.of("1号楼"), shown(main));
		((CheckBox) main.findViewById(R.id.checkbox)).setChecked(false);
		// The search matches the address as well as the property number.
		type(main, R.id.searchEt, "和平路2号");
		assertEquals(List.of("2号楼"), shown(main));

		// Opening "2号楼" passes its id, 1002, to the task screen.
		assertEquals("1002", openProperty(main, "2号楼").getIntent().getStringExtra("propertyId"));
	}

	@Test
	public void pullReloadsListWithoutOpeningRow() throws Exception {
		PropertyJalsavelActivity main = mainScreen("zhangsan", "123456");
		pms.unit("1001").put("propertyAddress", "示例市和平路9号");
		pullToRefresh(main.findViewById(R.id.listView));
		Host.waitFor(() -> texts(main).contains("示例市和平路9号"));
		Host.idleFor(1000);
		// No screen opened, so the pull itself was not taken as a row tap.
		assertNull(Host.startNext(main));

		MyListView list = main.findViewById(R.id.listView); // a tap where the pull began opens that row
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, form a plain tap near the top of the
		// list.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 5, 0));
		Host.idleFor(1000);
		// The tapped top row is property 1001.
		assertEquals("1001", Host.startNext(main, TaskJalsavelActivity.class).getIntent().getStringExtra("propertyId"));
	}

	@Test
	public void expiredTokenSendsToSignIn() {
		signIn("admin", "admin123");
		// The stored token becomes stale, so the next start must be refused.
		pms.expireTokens();
		PropertyJalsavelActivity main = startApp(PropertyJalsavelActivity.class); // the next start, the session kept
		LoginActivity login = Host.startNext(main, LoginActivity.class);
		assertTrue(login.getIntent().getBooleanExtra("isTokenOverdue", false));
		// The default "x" is returned only when the key is missing, so "" shows the token was kept
		// as a key but emptied.
		assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences(MyEntity.UserFile, 0).getString("token", "x"));
	}

	@Test
	public void logoutTellsServerAndClearsToken() {
		PropertyJalsavelActivity main = mainScreen("admin", "admin123");
		main.findViewById(R.id.btnLogout).performClick();
		// Waits until the server has dropped user 101's session.
		Host.waitFor(() -> !pms.signedIn("101"));
		// As above, "" rather than "x" means the token key remains but holds an empty value.
		assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences(MyEntity.UserFile, 0).getString("token", "x"));
		assertTrue(main.isFinishing());
		Host.startNext(main, LoginActivity.class);
	}
}
