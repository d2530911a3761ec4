/*
 * Drives the meeting-record app through Robolectric as a user would: it logs in from the menu,
 * creates records with a label and a gallery image, and taps the sync item, against servers
 * started for each test. It then checks the database, shared preferences, list, counters and
 * toasts. Several tests call wipe(), which clears the databases, two preference files and external
 * storage and starts a fresh process, so records can only come back from the server. Reflection
 * swaps HttpRequest's static mHttp for a Proxy that counts or fakes answers for chosen URLs.
 * Reflection also builds DataController's scheduled runnable, so auto-sync can be run at once.
 */
package com.nd.meetingrecord.lib.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.meetingrecord.AppTestRunner;
import com.nd.meetingrecord.AppTestSupport;
import com.nd.meetingrecord.lib.activity.AddNewMeetingRecordActivity;
import com.nd.meetingrecord.lib.activity.LabelListActivity;
import com.nd.meetingrecord.lib.activity.MeetingRecordViewActivity;
import com.nd.meetingrecord.lib.activity.SyncSettingsActivity;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.communication.meetingCom;
import com.nd.meetingrecord.lib.config.ConfigController;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.CatalogShare;
import com.nd.meetingrecord.lib.entity.ItemInfo;
import com.nd.meetingrecord.lib.entity.NoteInfo;
import com.nd.meetingrecord.lib.entity.NoteTag;
import com.nd.meetingrecord.lib.entity.NoteXTaskId;
import com.nd.meetingrecord.main.MenuFragmentActivity;
import com.nd.meetingrecord.main.R;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.login.view.NdLogin;
import com.nd.rj.common.util.http.HttpRequest;
import com.nd.rj.common.util.http.IHttpRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import stubs.server.StandInServers;

/**
 * Sync by hand from the menu, automatic sync, and the download of an attachment when it is
 * opened, against the meeting stand-in: what one device uploads, another downloads.
 */
@RunWith(AppTestRunner.class)
public class SyncJobsTest {
	/**
	 * The account that setUp registers and that login(main) signs in with.
	 */
	static final String USER = "li@mail.example", PASSWORD = "secret-1";
	private Context app;
	private StandInServers servers;

	@Before
	public void setUp() throws Exception {
		// Each test starts from AppTestSupport.freshProcess(), so DataController and MainPro state
		// from an earlier test is not carried over.
		AppTestSupport.freshProcess();
		app = RuntimeEnvironment.getApplication();
		// AsyncTasks run their background work inline on the calling thread, so after a click only
		// their posted results are left on the main looper, and idle() delivers those.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Marks external storage as mounted, so attachment files can be written under the
		// directory that wipe() later empties.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		servers = new StandInServers();
		servers.start();
		// Registers the default account, which must exist before login() submits it.
		servers.signIn.addAccount(USER, PASSWORD, false, "小李", false);
	}

	@After
	public void tearDown() {
		// Cancels the auto-sync schedule before the servers go down, so no scheduled run reaches a
		// stopped server.
		DataController.getInstance().stopAutoSync();
		servers.stop();
	}

	// ---- two records with a label and an image go up, and come back on a wiped device

	@Test
	public void recordsLabelAndImageComeBackAfterTheDataIsWiped() throws Exception {
		ActivityController<MenuFragmentActivity> c = startApp(app);
		MenuFragmentActivity main = c.get();
		login(main);
		// 50000 bytes spans three upload chunks of 20480 bytes: 0-20479, 20480-40959 and
		// 40960-49999, as anUploadCutOffResumesAtTheChunkItStoppedAt checks.
		byte[] image = bytes(50000);
		newRecord(c, "预算评审", "财务", image);
		newRecord(c, "季度总结", "财务", bytes(300));
		assertEquals("3", text(main, R.id.tvSyncCount)); // two records and the new label

		// sync() already asserts the success toast; these lines check that the pending counter is
		// hidden and that the last-sync label and time are shown.
		sync(main);
		assertEquals(View.GONE, main.findViewById(R.id.tvSyncCount).getVisibility());
		assertEquals(app.getString(R.string.last_sync), text(main, R.id.tvSyncTimeView));
		assertEquals(View.VISIBLE, main.findViewById(R.id.tvSyncTime).getVisibility());

		// Nothing remains locally after this, so the titles, label and tag links below can only
		// come from the server.
		wipe(app);
		c = startApp(app);
		login(c.get());
		// titles() sorts, so the comparison does not depend on how the list groups the records.
		assertEquals(Arrays.asList("季度总结", "预算评审"), titles(c.get()));
		String tagId = tag("财务").tag_id;
		List<NoteInfo> tagged = new ArrayList<NoteInfo>();
		MainPro.getInstance().GetNoteListByTag(DataController.getInstance().getUid(), tagId, tagged);
		assertEquals(2, tagged.size());

		// The image file was deleted by wipe(), so its bytes can only appear through the download
		// started by the tap.
		tapDownloadsImage(open(c, "预算评审").get(), image);
	}

	@Test
	public void anEditIsUploadedAtTheNextSync() throws Exception {
		ActivityController<MenuFragmentActivity> c = startApp(app);
		login(c.get());
		newRecord(c, "周例会", "周会", null);
		sync(c.get());

		ActivityController<MeetingRecordViewActivity> v = open(c, "周例会");
		v.get().findViewById(R.id.btnEdit).performClick();
		((EditText) v.get().findViewById(R.id.etNewMeetingRecord)).setText("周例会纪要");
		v.get().findViewById(R.id.btnSave).performClick();
		v.get().findViewById(R.id.btnTopBack).performClick();
		// The main screen was paused by open(); resuming it lets it show the pending counter again
		// before it is read.
		c.resume();
		// Only the edited record is pending: its label already went up at the first sync.
		assertEquals("1", text(c.get(), R.id.tvSyncCount));
		sync(c.get());

		wipe(app);
		MenuFragmentActivity main = startApp(app).get();
		login(main);
		assertEquals(Arrays.asList("周例会纪要"), titles(main));
	}

	// ---- automatic sync keeps its interval (across a restart) and its Wi-Fi-only setting

	@Test
	public void autoSyncKeepsTheIntervalAndTheWifiOnlySetting() throws Exception {
		ActivityController<MenuFragmentActivity> c = startApp(app);
		login(c.get());
		SyncSettingsActivity settings = Robolectric.buildActivity(SyncSettingsActivity.class).setup().get();
		settings.findViewById(R.id.auto_sync).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the third entry of the interval list; the check below expects a delay of 3600
		// seconds, give or take 60.
		choice.getListView().setItemChecked(2, true);
		choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// a restart: the session is gone until the next sync logs in again with the saved ticket
		DataController.getInstance().stopAutoSync();
		AppTestSupport.freshProcess();
		c = startApp(app);
		// No login here: this sync must sign in again from the saved ticket and, in doing so,
		// restart the schedule that is read below.
		sync(c.get());
		// mScheduleHandle is read by reflection because the schedule is only reachable through
		// that private field.
		ScheduledFuture<?> schedule = ReflectionHelpers.getField(DataController.getInstance(), "mScheduleHandle");
		assertEquals(3600, schedule.getDelay(TimeUnit.SECONDS), 60);

		newRecord(c, "周例会", "周会", null);
		onMobile();
		// On a mobile network with Wi-Fi-only still on, the run uploads nothing, so both the new
		// record and its new label stay pending.
		autoSyncTask().run();
		assertEquals(2, MainPro.getInstance().getUnSynInfoCount());
		settings = Robolectric.buildActivity(SyncSettingsActivity.class).setup().get();
		// Toggles the Wi-Fi-only switch off; the next run, still on mobile, uploads both changes
		// and the menu hides its counter.
		settings.findViewById(R.id.only_wifi).findViewById(R.id.switcher).performClick();
		autoSyncTask().run();
		idle();
		assertEquals(0, MainPro.getInstance().getUnSynInfoCount());
		assertEquals(View.GONE, c.get().findViewById(R.id.tvSyncCount).getVisibility());
	}

	// ---- a record shared to another user: he syncs, opens it and taps its image, which then comes down

	@Test
	public void theImageOfARecordSharedToMeComesWhenITapIt() throws Exception {
		// Only the uid is kept; it becomes the shared_to of the share built below.
		long wang = servers.signIn.addAccount("wang@mail.example", "secret-2", false, "小王", false).uid;
		ActivityController<MenuFragmentActivity> c = startApp(app);
		login(c.get());
		byte[] image = bytes(3000);
		newRecord(c, "白板", "周会", image);
		NoteInfo note = new NoteInfo();
		// The note id comes from the record's attachment row, and GetNoteInfo then fills in the
		// title, times and modify time that the share copies.
		note.note_id = attachment(open(c, "白板").get()).note_id;
		MainPro.getInstance().GetNoteInfo(app, note);
		CatalogShare share = new CatalogShare();
		share.note_id = note.note_id;
		share.shared_to = wang;
		share.share_to_name = "小王";
		share.share_by_name = "小李";
		share.note_title = note.note_title;
		share.begin_time = note.begin_time;
		share.end_time = note.end_time;
		share.note_modify_time = note.modify_time;
		// Stores the share locally; the sync that follows uploads it together with the record and
		// its image.
		MainPro.getInstance().addCatalogShare(app, share, new StringBuilder());
		sync(c.get());

		wipe(app);
		c = startApp(app);
		// Signs in as the receiving account on the wiped device, so the record arrives only
		// through the share.
		login(c.get(), "wang@mail.example", "secret-2");
		tapDownloadsImage(open(c, "白板").get(), image);
	}

	// ---- rules and error paths

	@Test
	public void anUploadCutOffResumesAtTheChunkItStoppedAt() throws Exception {
		final List<String> chunks = new ArrayList<String>();
		final boolean[] dropped = { false };
		// The real request object, kept so every call the proxy does not cut off is forwarded
		// unchanged.
		final IHttpRequest http = HttpRequest.getInstance(app);
		// the connection drops the first time a file's second chunk (bytes 20480-) is sent
		ReflectionHelpers.setStaticField(HttpRequest.class, "mHttp", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IHttpRequest.class }, (proxy, m, args) -> {
					// Only three-argument calls whose second argument is a byte array are taken as
					// chunk uploads and recorded.
					if (args != null && args.length == 3 && args[1] instanceof byte[]) {
						String url = (String) args[0];
						chunks.add(url);
						if (url.contains("&rs=20480&") && !dropped[0]) {
							dropped[0] = true;
							// Returning the socket-error string id as the status simulates a
							// dropped connection for this single chunk; dropped[0] ensures it
							// happens only once.
							return com.nd.rj.common.R.string.nd_socket_error;
						}
					}
					return m.invoke(http, args);
				}));
		ActivityController<MenuFragmentActivity> c = startApp(app);
		login(c.get());
		byte[] image = bytes(50000);
		newRecord(c, "白板", "周会", image);
		// Taps the item directly instead of calling sync(), because that helper would assert a
		// success toast that this failed run does not show.
		c.get().findViewById(R.id.flSync).performClick();
		idle();
		ItemInfo attach = attachment(open(c, "白板").get());
		// The stored 1 agrees with the resend below, which starts at byte 20480, that is 1 ×
		// 20480: one chunk was accepted before the drop.
		assertEquals(1, app.getSharedPreferences("UPLOAD_PREF", Context.MODE_PRIVATE).getInt(attach.item_id, -1));

		chunks.clear();
		// Only the chunks sent during this second sync are kept; calls for other files are
		// filtered out by item_id below.
		sync(c.get());
		List<String> sent = new ArrayList<String>();
		for (String url : chunks) {
			if (url.contains(attach.item_id)) {
				sent.add(url.substring(url.indexOf("&rs=")));
			}
		}
		// The first chunk is not sent again; with 50000 bytes the two remaining ranges are
		// 20480-40959 and 40960-49999.
		assertEquals(Arrays.asList("&rs=20480&re=40959", "&rs=40960&re=49999"), sent);
		// Once the file is fully sent its key is removed, so getInt falls back to -1.
		assertEquals(-1, app.getSharedPreferences("UPLOAD_PREF", Context.MODE_PRIVATE).getInt(attach.item_id, -1));

		// With the local copy deleted, the downloaded bytes must equal the original image, which
		// proves the three uploaded chunks were joined correctly.
		new File(attach.file_path).delete();
		tapDownloadsImage(open(c, "白板").get(), image);
	}

	@Test
	public void anExpiredSessionLogsInAgainWithTheTicketAndTheSyncGoesOn() throws Exception {
		ActivityController<MenuFragmentActivity> c = startApp(app);
		login(c.get());
		newRecord(c, "周例会", "周会", null);
		UserInfo user = DataController.getInstance().getUserInfo();
		String old = user.getSessionId();
		// the session ends on the server (a logout elsewhere)
		new URL("http://uap.example/logout/" + user.getUapUid() + "?sid=" + old).openStream().close();
		// uidOf answers 0 for a session the sign-in server no longer knows.
		assertEquals(0, servers.signIn.uidOf(old));

		sync(c.get());
		assertEquals(0, MainPro.getInstance().getUnSynInfoCount());
		// The sync succeeded on a new session that belongs to the same user.
		assertEquals(user.getUapUid(), servers.signIn.uidOf(DataController.getInstance().getUserInfo().getSessionId()));
	}

	/** A file whose details the server refuses is not taken as sent; it goes at the next sync. */
	@Test
	public void aFileWhoseDetailsTheServerRefusesWaitsForTheNextSync() throws Exception {
		final int[] asked = { 0 };
		// The first 100 calls to the item-upload path get HTTP 200 with a code 500 body, so the
		// request goes through but the server refuses it.
		answer(app, "sync/item/upitem?", 1, 100, 200, "{\"code\":500,\"msg\":\"refused\"}", asked);
		ActivityController<MenuFragmentActivity> c = startApp(app);
		login(c.get());
		newRecord(c, "白板", "周会", bytes(3000));
		c.get().findViewById(R.id.flSync).performClick();
		idle();
		// sync_state 1 keeps the attachment pending after the refused upload.
		assertEquals(1, attachment(open(c, "白板").get()).sync_state);

		// Moves the counter past last, so the next call is number 101 and reaches the real server.
		asked[0] = 100;
		sync(c.get());
		assertEquals(0, attachment(open(c, "白板").get()).sync_state);
	}

	/** An item download the server refuses ends that sync's download; the items come at the next sync. */
	@Test
	public void anItemDownloadTheServerRefusesIsAskedAgainAtTheNextSync() throws Exception {
		ActivityController<MenuFragmentActivity> c = startApp(app);
		login(c.get());
		newRecord(c, "白板", "周会", bytes(300));
		sync(c.get());
		wipe(app);
		final int[] asked = { 0 };
		// Calls 1 to 100 of the item-download path are answered with 500, and this happens during
		// the login sync of the wiped device.
		answer(app, "sync/item/downitem?", 1, 100, 500, "{\"code\":500,\"msg\":\"refused\"}", asked);
		c = startApp(app);
		login(c.get());
		// Exactly one call was made: the first refusal ends that sync's download without retrying.
		assertEquals(1, asked[0]);

		asked[0] = 100;
		sync(c.get());
		// attachment() asserts that exactly one item row now exists for the record.
		attachment(open(c, "白板").get());
	}

	/** Task links deleted before this device saw them come as a page that is not stored; the sync still moves past it. */
	@Test
	public void taskLinksDeletedBeforeThisDeviceSawThemDoNotHoldTheSyncUp() throws Exception {
		final int[] asked = { 0 };
		// Calls 101 onward get an empty page; asked counts every call, so the check below requires
		// a single download call and no repeated requests for the same page.
		answer(app, "sync/notextask/downnotextask?", 101, Integer.MAX_VALUE, 200, "{\"code\":200,\"items\":[]}", asked);
		ActivityController<MenuFragmentActivity> c = startApp(app);
		login(c.get());
		NoteXTaskId link = new NoteXTaskId();
		link.user_id = DataController.getInstance().getUid();
		link.task_id = "1b7e6a52-0c3d-4c55-9d7e-2f6f0c1a9e01";
		link.note_id = "5d0c2a7e-8f61-4b1a-a3c2-7e9b6d4f1c20";
		link.server_time = "2026-12-01 10:00:00";
		link.delete_state = Const.DELETE_STATE.DELETE;
		// Upload returns 0 for a link that is already marked deleted, so the server holds a
		// deleted link this device never had.
		assertEquals(0, meetingCom.getInstance(app).upLoadNoteXTaskId(link, new StringBuilder()));
		sync(c.get());
		assertEquals(1, asked[0]);
	}

	/** Counts the calls whose address holds path; those numbered first to last get status and body instead of the server's answer. */
	static void answer(Context app, final String path, final int first, final int last, final int status, final String body,
			final int[] count) {
		// Captured before mHttp is replaced, so forwarded calls reach the real object and not the
		// proxy itself.
		final IHttpRequest http = HttpRequest.getInstance(app);
		ReflectionHelpers.setStaticField(HttpRequest.class, "mHttp", Proxy.newProxyInstance(SyncJobsTest.class.getClassLoader(),
				new Class<?>[] { IHttpRequest.class }, (proxy, m, args) -> {
					// count is incremented on every matching call, including calls outside the
					// range; only calls numbered first to last, inclusive, are answered here.
					if (args != null && args.length == 3 && ((String) args[0]).contains(path) && ++count[0] >= first
							&& count[0] <= last) {
						((StringBuilder) args[2]).append(body);
						return status;
					}
					return m.invoke(http, args);
				}));
	}

	/** Leaving the main screen while its sync runs: the sync ends without the screen and is recorded. */
	@Test
	public void leavingTheMainScreenWhileASyncRunsEndsQuietly() throws Exception {
		ActivityController<MenuFragmentActivity> c = startApp(app);
		login(c.get());
		newRecord(c, "周例会", "周会", null);
		c.get().findViewById(R.id.flSync).performClick();
		// The screen is destroyed before idle(), so the sync's posted results arrive after it is
		// gone.
		c.pause().stop().destroy();
		idle();
		assertEquals(0, MainPro.getInstance().getUnSynInfoCount());
		// A non-empty last-sync time shows that the run was recorded even without the screen.
		assertFalse(MainPro.getInstance().getLastSynTime(DataController.getInstance().getUid()).isEmpty());
	}

	@Test
	public void withTheNetworkOffTheMenuSaysSoAndTheChangesWait() throws Exception {
		ActivityController<MenuFragmentActivity> c = startApp(app);
		login(c.get());
		newRecord(c, "周例会", "周会", null);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the sync stops at the connectivity check.
		shadowOf(cm).setActiveNetworkInfo(null);

		c.get().findViewById(R.id.flSync).performClick();
		idle();
		assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
		// Still 2 pending: the record and its new label.
		assertEquals("2", text(c.get(), R.id.tvSyncCount));

		// network up, server down: the menu says the connection failed
		AppTestSupport.onWifi();
		servers.stop();
		c.get().findViewById(R.id.flSync).performClick();
		idle();
		// Restarted before the assertions, so the stop in tearDown is matched.
		servers.start();
		assertEquals(app.getString(com.nd.rj.common.R.string.nd_socket_error), ShadowToast.getTextOfLatestToast());
		assertEquals("2", text(c.get(), R.id.tvSyncCount));
	}

	@Test
	public void aGuestIsAskedToLogInBeforeTheSync() throws Exception {
		MenuFragmentActivity main = startApp(app).get();
		// No login has taken place, so the sync item asks the user to log in first.
		main.findViewById(R.id.flSync).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.login_tip), shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(NdLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- helpers: the app as a person uses it

	/** The launcher activity, then the main screen its splash hands on to. */
	static ActivityController<MenuFragmentActivity> startApp(Context app) throws Exception {
		return AppTestSupport.startApp(app);
	}

	/** The menu's user name opens the login screen: account, password, log in. An account change makes the menu sync at once. */
	static void login(MenuFragmentActivity main) {
		login(main, USER, PASSWORD);
	}

	static void login(MenuFragmentActivity main, String account, String password) {
		main.findViewById(R.id.tvUser).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(NdLogin.class.getName(), i.getComponent().getClassName());
		NdLogin screen = Robolectric.buildActivity(NdLogin.class, i).setup().get();
		((EditText) screen.findViewById(com.nd.rj.common.R.id.etAccount)).setText(account);
		((EditText) screen.findViewById(com.nd.rj.common.R.id.etPassword)).setText(password);
		((CheckBox) screen.findViewById(com.nd.rj.common.R.id.cbSavePassword)).setChecked(true);
		screen.findViewById(com.nd.rj.common.R.id.login).performClick();
		idle();
		// Both must hold: the login screen has closed and DataController reports a logged-in user.
		assertTrue(screen.isFinishing());
		assertTrue(DataController.getInstance().isLogin());
	}

	/** The menu's sync item, the sync run to its end. */
	static void sync(MenuFragmentActivity main) {
		main.findViewById(R.id.flSync).performClick();
		idle();
		// A failed sync shows a different toast, so this assertion fails here and not at a later,
		// less clear check.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_success), ShadowToast.getTextOfLatestToast());
	}

	/** The list's new button: title, a label made (or chosen) in the label list, an image from the gallery (if any). */
	static void newRecord(ActivityController<MenuFragmentActivity> c, String title, String label, byte[] image) throws Exception {
		MenuFragmentActivity main = c.get();
		main.findViewById(R.id.btnAdd).performClick();
		// Pauses the main screen as starting another activity would; the matching resume comes at
		// the end.
		c.pause();
		AddNewMeetingRecordActivity add = Robolectric.buildActivity(AddNewMeetingRecordActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		((EditText) add.findViewById(R.id.etNewMeetingRecord)).setText(title);

		add.findViewById(R.id.btnLabel).performClick();
		ShadowActivity.IntentForResult req = shadowOf(add).getNextStartedActivityForResult();
		LabelListActivity labels = Robolectric.buildActivity(LabelListActivity.class, req.intent).setup().get();
		// An existing label is selected by clicking its row; otherwise a new one is typed in and
		// added.
		if (find(labels, label) == null) {
			((EditText) labels.findViewById(R.id.etLabelTitle)).setText(label);
			labels.findViewById(R.id.btnAddLabel).performClick();
		} else {
			find(labels, label).performClick();
		}
		// The label list's confirm button sets its result, which is then handed back to the add
		// screen by hand.
		labels.findViewById(R.id.btnTopRight).performClick();
		shadowOf(add).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(labels).getResultIntent());

		if (image != null) {
			add.findViewById(R.id.tvAttach).performClick();
			// idle() lets the attachment-type dialog show before it is read.
			idle();
			Dialog types = ShadowDialog.getLatestDialog();
			types.findViewById(R.id.tvPhoto).performClick();
			req = shadowOf(add).getNextStartedActivityForResult();
			// A temporary file holds the image bytes, and its file Uri is returned as the
			// gallery's pick.
			File picked = File.createTempFile("picked", ".jpg");
			Files.write(picked.toPath(), image);
			shadowOf(add).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		}

		add.findViewById(R.id.btnSave).performClick();
		// Saving finishes the add screen; resuming main afterwards updates its list and counter.
		assertTrue(add.isFinishing());
		c.resume();
	}

	private static View find(LabelListActivity a, String name) {
		ListView lv = (ListView) a.findViewById(R.id.lvLabelList);
		// The list carries header views, so rows are looked up in the wrapped adapter, where index
		// i is item i.
		ListAdapter ad = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			if (name.equals(((NoteTag) ad.getItem(i)).tag_name)) {
				// Builds a new row view for the label, since clicking that row is how a label is
				// chosen.
				return ad.getView(i, null, lv);
			}
		}
		return null;
	}

	/** The record's row in the list opens its view screen (the main screen pauses). */
	static ActivityController<MeetingRecordViewActivity> open(ActivityController<MenuFragmentActivity> c, String title)
			throws Exception {
		MenuFragmentActivity main = c.get();
		// The list is refilled off the main thread, so settle() runs before the adapter is read.
		settle();
		ExpandableListAdapter a = ((ExpandableListView) main.findViewById(R.id.elvMeetingRecord)).getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int i = 0; i < a.getChildrenCount(g); i++) {
				if (((NoteInfo) a.getChild(g, i)).getNoteTitle().equals(title)) {
					// The third argument tells the adapter whether the row is the last child of
					// its group.
					a.getChildView(g, i, i == a.getChildrenCount(g) - 1, null, null).performClick();
					c.pause();
					return Robolectric.buildActivity(MeetingRecordViewActivity.class,
							shadowOf(main).getNextStartedActivity()).setup();
				}
			}
		}
		// A missing title fails the test, so a typo cannot pass silently.
		throw new AssertionError("no record " + title);
	}

	/** The list is refilled on a worker thread that posts its result: let it arrive. */
	static void settle() throws Exception {
		// 20 rounds of 25 ms give the worker about half a second, with the main looper drained
		// after each round.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(25);
			idle();
		}
	}

	static View galleryItem(Activity a, int i) {
		// The gallery's first child is a container that holds one view per attachment.
		return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.galleryAttach)).getChildAt(0)).getChildAt(i);
	}

	/** The record's image is not on the device; a tap on it in the strip downloads it. */
	static void tapDownloadsImage(MeetingRecordViewActivity view, byte[] image) throws Exception {
		ItemInfo attach = attachment(view);
		// The file must be absent before the tap, otherwise the byte check would pass without any
		// download.
		assertFalse(new File(attach.file_path).exists());
		galleryItem(view, 0).performClick();
		idle();
		assertArrayEquals(image, Files.readAllBytes(new File(attach.file_path).toPath()));
	}

	/** The record's attachment (item type 2) and where its file is kept on the device. */
	static ItemInfo attachment(MeetingRecordViewActivity view) {
		List<ItemInfo> items = new ArrayList<ItemInfo>();
		// Item type 2 marks attachments; the note id comes from the view screen's intent.
		MainPro.getInstance().GetItemInfoList(view.getIntent().getStringExtra("note_id"), 2, items);
		// Each record in these tests has exactly one attachment.
		assertEquals(1, items.size());
		StringBuilder path = new StringBuilder();
		// file_path is filled in here from the path the app itself derives, so tests read and
		// delete the same file the app uses.
		PubFunction.getItemDocPath(view, items.get(0), path);
		items.get(0).file_path = path.toString();
		return items.get(0);
	}

	static List<String> titles(MenuFragmentActivity main) throws Exception {
		settle();
		ExpandableListAdapter a = ((ExpandableListView) main.findViewById(R.id.elvMeetingRecord)).getExpandableListAdapter();
		List<String> out = new ArrayList<String>();
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				out.add(((NoteInfo) a.getChild(g, c)).getNoteTitle());
			}
		}
		Collections.sort(out);
		return out;
	}

	static NoteTag tag(String name) {
		List<NoteTag> list = new ArrayList<NoteTag>();
		// The empty string is passed as the second argument of the lookup.
		MainPro.getInstance().getNoteTagList(DataController.getInstance().getUid(), "", list);
		for (NoteTag t : list) {
			if (name.equals(t.tag_name)) {
				return t;
			}
		}
		throw new AssertionError("no label " + name);
	}

	/** The app's data cleared, its files on the card gone too (as on a new device); then a new process. */
	static void wipe(Context app) throws Exception {
		// The database is closed and auto-sync stopped before the files are deleted.
		MainPro.getInstance().CloseDB();
		DataController.getInstance().stopAutoSync();
		AppTestSupport.freshProcess();
		for (String db : app.databaseList()) {
			app.deleteDatabase(db);
		}
		// UPLOAD_PREF holds the resume points of chunked uploads; both files must go for the
		// device to look new.
		for (String prefs : new String[] { "UPLOAD_PREF", "NotePrefsFile" }) {
			app.deleteSharedPreferences(prefs);
		}
		for (File f : Environment.getExternalStorageDirectory().listFiles()) {
			delete(f);
		}
	}

	private static void delete(File f) {
		// Children are deleted first because a directory is only removed once it is empty.
		File[] files = f.listFiles();
		if (files != null) {
			for (File c : files) {
				delete(c);
			}
		}
		f.delete();
	}

	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		// Seeding with n makes each size give the same bytes on every run.
		new Random(n).nextBytes(b);
		return b;
	}

	/** On a mobile network, Wi-Fi off. */
	static void onMobile() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// The shadow NetworkInfo does not fill mTypeName, so it is set by reflection to "MOBILE".
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		shadowOf(cm).setActiveNetworkInfo(mobile);
		// Wi-Fi is reported separately as disconnected, so a Wi-Fi check finds the device on
		// mobile only.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
	}

	/** The task DataController.startAutoSync schedules, to run it as its period (an hour at least) would. */
	static Runnable autoSyncTask() throws Exception {
		// Tries the anonymous inner classes DataController$1 to $9 and takes the first one that is
		// a Runnable.
		for (int n = 1; n < 10; n++) {
			Class<?> k = Class.forName(DataController.class.getName() + "$" + n);
			if (Runnable.class.isAssignableFrom(k)) {
				Constructor<?> ctor = k.getDeclaredConstructors()[0];
				Object[] args = new Object[ctor.getParameterCount()];
				for (int i = 0; i < args.length; i++) {
					Class<?> t = ctor.getParameterTypes()[i];
					// Each constructor parameter is filled by its type: DataController or Context
					// get the singleton or the application, and any other parameter gets
					// ConfigController.
					args[i] = t == DataController.class ? DataController.getInstance()
							: t == Context.class ? RuntimeEnvironment.getApplication() : ConfigController.getInstance();
				}
				// The constructor is not public, so access must be granted before newInstance.
				ctor.setAccessible(true);
				return (Runnable) ctor.newInstance(args);
			}
		}
		throw new AssertionError("no auto-sync task");
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void idle() {
		// Runs every task queued on the main looper, including AsyncTask results and dialogs.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
