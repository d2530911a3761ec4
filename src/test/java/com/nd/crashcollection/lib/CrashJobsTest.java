/*
 * Drives crash collection end to end in Robolectric. Each test throws uncaught exceptions on the
 * main looper and hands them to the current default uncaught-exception handler. It then simulates
 * app starts in fresh processes and counts the reports the local test crash server receives. start
 * sets the network type and clears the default handler before onCreate, then runs only the
 * UploadCrashInfoService intents that onCreate started. A report is expected once per distinct
 * crash and one per start off Wi-Fi. With no network or the server down, the report is kept for a
 * later start.
 */
package com.nd.crashcollection.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.nd.meetingrecord.AppTestSupport;
import com.nd.meetingrecord.main.MeetingRecordApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.nd.meetingrecord.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stubs.server.StandInServers;

/**
 * A crash is recorded and uploaded. A start is MeetingRecordApp.onCreate in a new process
 * (CrashHandler.init, which starts UploadCrashInfoService; the started service then runs). A crash
 * is an exception thrown on the main thread, where the screens run, that no code catches: Android
 * hands it to the default handler.
 */
@RunWith(AppTestRunner.class)
public class CrashJobsTest {
	/**
	 * Not a ConnectivityManager type; start treats it as a device with no active network.
	 */
	private static final int NO_NETWORK = -1;

	private MeetingRecordApp app;
	private StandInServers servers;

	@Before
	public void setUp() throws Exception {
		// Resets app singletons before the servers come up, and the first start on Wi-Fi sets a
		// handler for the test's crashes.
		AppTestSupport.freshProcess();
		app = (MeetingRecordApp) RuntimeEnvironment.getApplication();
		servers = new StandInServers();
		servers.start();
		start(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void tearDown() {
		servers.stop();
	}

	@Test
	public void aCrashReachesTheServiceOnceAfterARestart() throws Exception {
		crashOnMainThread("记录列表 out of sync");
		// Nothing is uploaded in the crashing process itself; the report goes out on the next
		// start.
		assertEquals(0, servers.crash.reports().size());

		start(ConnectivityManager.TYPE_WIFI);
		List<JSONObject> reports = servers.crash.reports();
		assertEquals(1, reports.size());
		assertEquals(6005, reports.get(0).getInt("app_code"));
		assertEquals(IllegalStateException.class.getName(), reports.get(0).getString("crash_type"));
		assertTrue(reports.get(0).getString("crash_info").contains("记录列表 out of sync"));

		// A third start must not send again the report already delivered.
		start(ConnectivityManager.TYPE_WIFI);
		assertEquals(1, servers.crash.reports().size());
	}

	@Test
	public void theSameCrashIsKeptOnceAndOffWifiOneReportGoesAStart() throws Exception {
		for (String message : new String[] { "a", "a", "b", "c" })
			crashOnMainThread(message);

		// Four crashes with one repeat leave three distinct reports: the mobile start sends one,
		// and the Wi-Fi start sends the other two.
		start(ConnectivityManager.TYPE_MOBILE);
		assertEquals(1, servers.crash.reports().size());
		start(ConnectivityManager.TYPE_WIFI);
		List<JSONObject> reports = servers.crash.reports();
		assertEquals(3, reports.size());
		// Reports arrive in crash order, so the two after the first are b and then c.
		assertTrue(reports.get(1).getString("crash_info").contains(": b") && reports.get(2).getString("crash_info").contains(": c"));
	}

	@Test
	public void withNoNetworkOrTheServiceDownTheCrashWaitsForALaterStart() throws Exception {
		crashOnMainThread("oops");

		// No active network, so this start sends nothing.
		start(NO_NETWORK);
		// With the server stopped, the Wi-Fi start cannot deliver either, and the new servers
		// count from zero.
		servers.stop();
		start(ConnectivityManager.TYPE_WIFI);
		servers = new StandInServers();
		servers.start();
		assertEquals(0, servers.crash.reports().size());

		// The crash was kept through both failed starts and now arrives exactly once.
		start(ConnectivityManager.TYPE_WIFI);
		assertEquals(1, servers.crash.reports().size());
	}

	/** An exception no code catches on the main thread; a moment passes (each crash has its own time). */
	private void crashOnMainThread(String message) {
		// Posting to the main looper mirrors a crash on the screens' thread; idle rethrows it here
		// because nothing catches it.
		new Handler(Looper.getMainLooper()).post(() -> {
			throw new IllegalStateException(message);
		});
		try {
			shadowOf(Looper.getMainLooper()).idle();
			// Reached only if the posted task did not throw.
			fail();
		} catch (IllegalStateException e) {
			// Passes the exception to the default handler set now, as Android does for an uncaught
			// exception, which is what records the crash.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
		}
		SystemClock.sleep(1);
	}

	/** The app starts in a new process on the given network, and the services it starts run. */
	private void start(int networkType) throws Exception {
		AppTestSupport.freshProcess();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi needs no setup here because freshProcess already sets an active Wi-Fi network.
		if (networkType != ConnectivityManager.TYPE_WIFI) {
			NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
			// Gives the mobile network a type name, as the host's default network has none.
			ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
			// Wi-Fi is marked disconnected so a lookup by type no longer reports it connected.
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
			shadowOf(cm).setActiveNetworkInfo(networkType == NO_NETWORK ? null : mobile);
		}
		// The previous start's handler is dropped, so onCreate starts from none, as a new process
		// would.
		Thread.setDefaultUncaughtExceptionHandler(null);
		// Cleared so the loop below sees only services this onCreate started.
		shadowOf(app).clearStartedServices();
		app.onCreate();
		// Runs each UploadCrashInfoService intent in line, to completion; other started services
		// are skipped.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getComponent().getClassName().equals(UploadCrashInfoService.class.getName()))
				Robolectric.buildIntentService(UploadCrashInfoService.class, i).create().handleIntent();
		}
	}
}
