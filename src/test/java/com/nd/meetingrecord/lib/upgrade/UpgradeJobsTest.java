/*
 * Drives the version check end to end under Robolectric. Each test publishes a version on the
 * upgrade server run by StandInServers, then starts a check in one of three ways: the Settings
 * button, MenuFragmentActivity's startup, or GetNewVersionProgress called directly. It then pumps
 * the main looper until a dialog, toast or started activity appears. setUp resets the process,
 * sets the app id and marks external storage mounted before the servers start. tearDown stops
 * servers, auto sync and the database, so each test begins from the same empty state.
 */
package com.nd.meetingrecord.lib.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.nd.meetingrecord.AppTestRunner;
import com.nd.meetingrecord.AppTestSupport;
import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.activity.SettingsActivity;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.main.MenuFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServers;

/**
 * The upgrade check, from Settings and at the start, against the upgrade stand-in, which
 * offers the version it was given for the app id 6005 (the app itself is 1.0).
 */
@RunWith(AppTestRunner.class)
public class UpgradeJobsTest {
	private StandInServers servers;
	/**
	 * Download body of 20000 bytes. setUp fills it with each index cast to a byte, so the values
	 * wrap at 256: index 300 holds 44. A transfer that drops, reorders or truncates bytes then
	 * fails the array comparison in the first test.
	 */
	private final byte[] apk = new byte[20000];

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		// Every publish call below uses this same id, so a check only finds a version when the
		// value set here matches it.
		DataController.getInstance().setUpgrade_appid(6005);// as MeetingRecordApp sets it
		// Makes Environment.getExternalStorageState report mounted for the whole test, including
		// the download in the first test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < apk.length; i++)
			apk[i] = (byte) i;
		servers = new StandInServers();
		servers.start();
	}

	@After
	public void tearDown() {
		// Servers stop first. Auto sync and the database are shut down next, so nothing from this
		// test is still open when the next test's freshProcess runs.
		servers.stop();
		DataController.getInstance().stopAutoSync();
		MainPro.getInstance().CloseDB();
	}

	@Test
	public void aNewerVersionIsOfferedFromSettingsAndDownloaded() throws Exception {
		// Version 1.1 is newer than the app's 1.0, so the check must answer with an offer rather
		// than a toast.
		servers.upgrade.publish(6005, "1.1", "2024-05-01", "修正若干问题", apk);
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		settings.findViewById(R.id.version_detect).performClick();
		AlertDialog offer = awaitOffer();
		// The expected message combines the publish date, version and notes passed to publish, in
		// that order, followed by the download question.
		assertTrue(shadowOf(offer).getMessage().toString().contains("2024-05-01发布的最新版本1.1\n更新内容：\n修正若干问题\n立即下载并更新?"));

		// The positive button starts the download. The install intent appears only after the app's
		// own thread finishes, hence the wait below.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		// The lambda stores the intent in an array because it cannot assign a local variable.
		// getNextStartedActivity removes the intent it returns, so the one call that sees it must
		// keep it.
		await(() -> (install[0] = shadowOf(settings).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The install intent points at the saved file. Reading it back proves all 20000 bytes
		// arrived unchanged.
		assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = shadowOf(nm).getNotification(10008);
		assertEquals("会议纪要 下载完成", done.tickerText.toString());
	}

	@Test
	public void theSameVersionFromSettingsSaysUpToDate() throws Exception {
		// The published version equals the app's own 1.0, so the expected answer is the up-to-date
		// toast.
		servers.upgrade.publish(6005, "1.0", "2024-01-01", "首个版本", apk);
		Robolectric.setupActivity(SettingsActivity.class).findViewById(R.id.version_detect).performClick();
		await(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		// The latest dialog is still the progress dialog of the Settings check, which shows that
		// no offer dialog was created after it.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	@Test
	public void aNewerVersionIsOfferedAtTheStart() throws Exception {
		servers.upgrade.publish(6005, "1.1", "2024-05-01", "修正若干问题", apk);
		// setup() takes the activity through create, start and resume, so the start-up check runs
		// without any click.
		Robolectric.buildActivity(MenuFragmentActivity.class).setup();
		assertTrue(shadowOf(awaitOffer()).getMessage().toString().contains("最新版本1.1"));
	}

	/** The check at the start says nothing when there is nothing new, and offers a version only once. */
	@Test
	public void theCheckAtTheStartIsSilentAndOffersAVersionOnce() throws Exception {
		// The screen only serves as the activity that GetNewVersionProgress works with. No button
		// on it is clicked.
		SettingsActivity screen = Robolectric.setupActivity(SettingsActivity.class);
		checkInBackground(screen);
		// Nothing has been published yet, so the check must leave neither a dialog nor a toast
		// behind.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(ShadowToast.getTextOfLatestToast());

		servers.upgrade.publish(6005, "1.1", "2024-05-01", "修正若干问题", apk);
		checkInBackground(screen);
		// The second check, now with 1.1 published, produces the offer; dismissing it answers it.
		awaitOffer().dismiss();
		// Clearing the recorded dialogs means a null below can only come from the third check
		// creating none.
		ShadowAlertDialog.reset();
		checkInBackground(screen);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** A check as the start runs it (no progress shown), up to the moment its answer is handled. */
	private static void checkInBackground(SettingsActivity screen) throws Exception {
		GetNewVersionProgress check = new GetNewVersionProgress(true, screen, R.string.check_version);
		check.Execute();
		// Joining the check's thread waits until the server answer has arrived. The idle then runs
		// whatever the thread posted to the main looper, so the answer is fully handled on return.
		check.thread.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog awaitOffer() throws Exception {
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本", shadowOf(offer).getTitle().toString());
		return offer;
	}

	/** Runs the main looper until the condition holds; the app's threads talk to the stand-ins meanwhile. */
	private static void await(BooleanSupplier done) throws Exception {
		boolean ok = false;
		// Tests the condition before each pause. A condition already true returns at once;
		// otherwise it sleeps 25 ms and idles the looper, at most 400 times (about 10 s).
		for (int i = 0; i < 400 && !(ok = done.getAsBoolean()); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the 400 rounds ran out with the condition still false.
		assertTrue(ok);
	}
}
