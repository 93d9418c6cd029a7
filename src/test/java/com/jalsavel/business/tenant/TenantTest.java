/*
 * Drives the tenant flow from LoginActivity against pms and LockStandIn: extracting a task with a
 * gain code and captcha, the list TenantTaskActivity draws, opening the lock with a key whose
 * window has passed, and deleting. Each test starts on the sign-in screen. Assertions read both
 * the screen and the JSON array the app keeps under "data" in MyEntity.TenantTaskFile, so they
 * check what was stored, not only what is shown.
 */
package com.jalsavel.business.tenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import com.jalsavel.business.AppTestBase;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.stubs.Host;
import com.jalsavel.business.stubs.LockCipher;
import com.jalsavel.business.stubs.LockStandIn;
import com.jalsavel.business.tenant.extract.ExtractTaskActivity;

import java.util.Date;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The tenant's jobs from the sign-in screen: extract a task, the task list, open the door, delete. */
public class TenantTest extends AppTestBase {
	/**
	 * TASK is the task id that GAIN_CODE extracts, and ROOM_LOCK is the MAC its key is built for
	 * in listWithExpiredKey.
	 */
	private static final String GAIN_CODE = "86427531", TASK = "3008", ROOM_LOCK = "D4:36:39:00:00:02";
	private LoginActivity login;
	private SharedPreferences stored;

	@Before
	public void startApp() {
		login = startApp(LoginActivity.class);
		// The file is opened through the login screen, but it is the same app-wide preferences
		// file that the later activities write.
		stored = login.getSharedPreferences(MyEntity.TenantTaskFile, 0);
	}

	/** The extract screen from a button ("I am a tenant", the list's add): gain code, captcha (drawn or wrong), extract. */
	private ExtractTaskActivity submitExtract(Activity from, int button, boolean rightCaptcha) {
		from.findViewById(button).performClick();
		ExtractTaskActivity extract = Host.startNext(from, ExtractTaskActivity.class);
		ImageButton yzm = (ImageButton) extract.findViewById(R.id.btnYzm);
		Drawable loading = yzm.getDrawable();
		// Waits for the captcha image to change from the one shown at start, so pms.captcha() is
		// read only after the server has issued a captcha.
		Host.waitFor(50, () -> yzm.getDrawable() != loading);
		type(extract, R.id.extracNum, GAIN_CODE);
		// A wrong answer is whichever of "0000" and "1111" differs from the server's captcha. For
		// example, if the captcha is "0000", then "1111" is typed, so the answer is wrong in every
		// case.
		type(extract, R.id.yzmNum, rightCaptcha ? pms.captcha() : "0000".equals(pms.captcha()) ? "1111" : "0000");
		extract.findViewById(R.id.btnTiqu).performClick();
		return extract;
	}

	/** Extracts the task and opens the list, drawn once the server has checked the stored tasks. */
	private TenantTaskActivity extractTask(Activity from, int button) {
		ExtractTaskActivity extract = submitExtract(from, button, true);
		TenantTaskActivity list = Host.startNext(extract, TenantTaskActivity.class);
		// The list counts as drawn once an open button is in it.
		Host.waitFor(() -> list.findViewById(R.id.btnOpenImg) != null);
		return list;
	}

	@Test
	public void extractTaskByCodeAndCaptcha() throws Exception {
		TenantTaskActivity list = extractTask(login, R.id.iamTenant);
		// Exactly one task is stored, and it is the one the code extracted.
		JSONArray tasks = new JSONArray(stored.getString("data", ""));
		assertEquals(1, tasks.length());
		assertEquals(TASK, tasks.getJSONObject(0).getString("taskId"));
		assertEquals("1号楼", text(list, R.id.propertyNumber));
		assertEquals("101", text(list, R.id.numberName));
	}

	@Test
	public void extractingAgainStoresTaskOnce() throws Exception {
		TenantTaskActivity list = extractTask(login, R.id.iamTenant);
		// btnAdd leads back to the extract screen, so the same code is extracted a second time;
		// the stored array must still hold one entry.
		extractTask(list, R.id.btnAdd);
		assertEquals(1, new JSONArray(stored.getString("data", "")).length());
	}

	@Test
	public void wrongCaptchaShowsServerMessage() {
		ExtractTaskActivity extract = submitExtract(login, R.id.iamTenant, false);
		waitForToast("验证码错误");
		// On a rejected captcha, the extract screen stays open and nothing is stored.
		assertFalse(extract.isFinishing());
		assertEquals("", stored.getString("data", ""));
	}

	/** "I am a tenant" again with tasks stored: the list, drawn once the server has checked them. */
	private TenantTaskActivity reopenList() {
		login.findViewById(R.id.iamTenant).performClick();
		TenantTaskActivity list = Host.startNext(login, TenantTaskActivity.class);
		// Waits for either an open button or a started activity, because with no task left the
		// list moves on to ExtractTaskActivity instead of drawing rows.
		Host.waitFor(50, () -> list.findViewById(R.id.btnOpenImg) != null || shadowOf(list).peekNextStartedActivity() != null);
		return list;
	}

	@Test
	public void listDropsTaskServerNoLongerHolds() throws Exception {
		extractTask(login, R.id.iamTenant);
		// Marking the task deleted on the server makes the check on reopening drop it: the stored
		// array becomes "[]" and the list starts the extract screen.
		pms.task(TASK).put("status", "delete");
		TenantTaskActivity list = reopenList();
		assertEquals("[]", stored.getString("data", ""));
		Host.startNext(list, ExtractTaskActivity.class);
	}

	/** A day after extracting (3 uses): the stored key is over, for the phone as for the lock; the list reopened. */
	private TenantTaskActivity listWithExpiredKey() throws Exception {
		// Three uses on the server before extracting, so one open leaves 2.
		pms.task(TASK).put("usenum", 3);
		extractTask(login, R.id.iamTenant);
		long now = System.currentTimeMillis();
		JSONArray tasks = new JSONArray(stored.getString("data", ""));
		// The key's window runs from 48 hours ago (172800000 ms) to 24 hours ago (86400000 ms),
		// and keyEndTime lies in 2000. This makes both the phone's check and the lock treat the
		// key as expired, so an open first needs a refreshed key.
		tasks.getJSONObject(0).put("keyEndTime", "2000-01-01 00:00:00")
				.put("key", LockCipher.command("OPEN", ROOM_LOCK, new Date(now - 172800000L), new Date(now - 86400000L), "3"));
		// commit writes at once, so reopenList reads the edited array.
		stored.edit().putString("data", tasks.toString()).commit();
		return reopenList();
	}

	@Test
	public void tenantOpensLockWithExpiredKeyRefreshed() throws Exception {
		LockStandIn lock = LockStandIn.install(ROOM_LOCK, "ZK:1202");
		// This power level is what the last assertion expects to show lowPowerRoomRel.
		lock.powerLevel = 440;
		TenantTaskActivity list = listWithExpiredKey();
		list.findViewById(R.id.btnOpenImg).performClick();
		Host.waitFor(50, () -> !text(list, R.id.btnOpenTv).equals(list.getString(R.string.open_nor)));
		// The latest toast is the assertion's message, so a failure shows what the app reported.
		assertEquals(ShadowToast.getTextOfLatestToast(), list.getString(R.string.open_succ), text(list, R.id.btnOpenTv));
		assertEquals(1, lock.log.size());
		// Three uses minus the one spent by the open gives 2, shown on screen and stored.
		assertEquals("剩余次数 ：2次", text(list, R.id.usenumTv));
		assertEquals(2, new JSONArray(stored.getString("data", "")).getJSONObject(0).getInt("usenum"));
		assertEquals(View.VISIBLE, list.findViewById(R.id.lowPowerRoomRel).getVisibility());
	}

	@Test
	public void failedKeyRefreshStopsTheSpinner() throws Exception {
		TenantTaskActivity list = listWithExpiredKey();
		View spinner = list.findViewById(R.id.circleImg);
		// With YGetTaskByCode unanswered the key refresh fails with a toast. The second attempt
		// gets a status 500 answer whose message is toasted. In both cases the spinner must end
		// GONE.
		pms.silence("YGetTaskByCode", true);
		list.findViewById(R.id.btnOpenImg).performClick();
		waitForToast("获取钥匙失败");
		assertEquals(View.GONE, spinner.getVisibility());
		pms.silence("YGetTaskByCode", false);
		pms.answerNext("YGetTaskByCode", "{\"status\":500,\"message\":\"任务已失效\"}");
		list.findViewById(R.id.btnOpenImg).performClick();
		waitForToast("任务已失效");
		assertEquals(View.GONE, spinner.getVisibility());
	}

	@Test
	public void lockSilentAfterOpeningStillShowsItOpened() throws Exception {
		LockStandIn lock = LockStandIn.install(ROOM_LOCK, "ZK:1202");
		TenantTaskActivity list = listWithExpiredKey();
		list.findViewById(R.id.btnOpenImg).performClick();
		// Waits for the open to reach the lock before silencing it, so only the read after the
		// open goes unanswered.
		Host.waitFor(() -> lock.log.size() == 1);
		lock.setAnswering(false); // the battery read that follows gets no answer
		Host.waitFor(50, () -> !text(list, R.id.btnOpenTv).equals(list.getString(R.string.open_nor)));
		assertEquals(list.getString(R.string.open_succ), text(list, R.id.btnOpenTv));
	}

	@Test
	public void deleteRemovesTask() throws Exception {
		TenantTaskActivity list = extractTask(login, R.id.iamTenant);
		// btnDel asks first; delBtn confirms. Once the list is empty it moves on to the extract
		// screen.
		list.findViewById(R.id.btnDel).performClick();
		list.findViewById(R.id.delBtn).performClick();
		assertEquals("[]", stored.getString("data", ""));
		Host.startNext(list, ExtractTaskActivity.class);
	}
}
