/*
 * Tests the push path for records shared to the logged-in user. login() signs in through the
 * passport and the cookie login and returns the push-service start the app requested; listen()
 * hands that start to a PushMonitorService and waits until a new thread blocks in nextDelivery.
 * shareFromA() then posts, over HTTP with the other account's session, what that account's sync
 * would upload, and shown() polls NotificationManager for the resulting notification. The tests
 * cover the notification and the record it opens, how remind mode and do-not-disturb hours (under
 * a shifted default time zone) decide sound and vibration, starts on connectivity broadcasts, and
 * an account switch.
 */
package com.nd.meetingrecord.lib.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.nd.meetingrecord.AppTestRunner;
import com.nd.meetingrecord.AppTestSupport;
import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.activity.MeetingRecordViewActivity;
import com.nd.meetingrecord.lib.business.Login;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.config.ConfigController;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.CatalogShare;
import com.nd.meetingrecord.lib.entity.ItemInfo;
import com.nd.meetingrecord.lib.entity.MeetingBaseClass;
import com.nd.meetingrecord.lib.entity.NoteInfo;
import com.nd.meetingrecord.lib.view.NoteEditor;
import com.nd.rj.common.login.LoginPro;
import com.nd.rj.common.login.NdLogin91Assistant;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.util.EncryptTool;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import stubs.server.SignIn;
import stubs.server.StandInServers;

/**
 * A record shared to me arrives over AMQP (RabbitMQ on this machine, push-broker.example)
 * and shows a notification that opens it. User A's phone is played by its sync's uploads to the
 * meeting stand-in, which publishes the share to the broker; B's phone is the app under test.
 */
@RunWith(AppTestRunner.class)
public class PushJobsTest {
	private Context app;
	private StandInServers servers;
	private SignIn.Account a;
	private String sidA;
	/**
	 * Captured when the test instance is created and restored in tearDown, because clockAt
	 * replaces the JVM-wide default.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		app = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		servers = new StandInServers();
		servers.start();
		// The sharing account; its session id is appended as sid to every post.
		a = servers.signIn.addAccount("zhangsan@mail.example", "a-secret", false, "张三", false);
		sidA = servers.signIn.newSession(a.uid);
	}

	@After
	public void tearDown() {
		// 监听线程收到下一条消息时见已无登录用户即退出，碰不到后面测试的数据
		DataController.getInstance().setUserInfo(null);
		TimeZone.setDefault(zone);
		servers.stop();
	}

	/**
	 * The user logs in on this phone: the login screen's 91 passport and OAP cookie login keep the
	 * account, then the app logs in as that last user (Login.checkLogin does so). Returns the
	 * service start the login asked for.
	 */
	private Intent login(String name) throws Exception {
		// Each call registers a new account under the given name, with password secret.
		servers.signIn.addAccount(name, "secret", false, name, false);
		NdLogin91Assistant passport = new NdLogin91Assistant(app);
		assertEquals(0, passport.doInit());
		// The passport login takes the password as the lowercase MD5 of its GB2312 bytes.
		assertEquals(0, passport.doLogin(name, EncryptTool.getMD5str("secret", "GB2312").toLowerCase()));
		UserInfo user = new UserInfo();
		user.setUserName(name);
		user.setIsSaveAccount(true);
		// Saves the account, so doLoginForLastUser below finds it as the last user.
		assertEquals(0, LoginPro.getInstance(app).userLoginByCookie(1, passport.getCookie(), user, null, new StringBuilder()));
		// A throwaway activity serves as the context for the login; idling then lets its posted
		// steps finish.
		Login.getInstance().doLoginForLastUser(Robolectric.buildActivity(Activity.class).setup().get(), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(servers.signIn.account(name).uid, DataController.getInstance().getUid());
		Intent start = pushStart();
		assertNotNull(start);
		return start;
	}

	/** The next start of the push service the app asked for (the crash uploader starts too), or null. */
	private Intent pushStart() {
		Intent start;
		do {
			// Started services are consumed in order. Those for other components are skipped and
			// lost, and null means none is left.
			start = shadowOf((Application) app).getNextStartedService();
		} while (start != null && !start.getComponent().getClassName().equals(PushMonitorService.class.getName()));
		return start;
	}

	/**
	 * Hands the start to the service as Android does; returns the new listener thread once it waits
	 * in QueueingConsumer.nextDelivery (its queue is bound: a share published now reaches it).
	 */
	private static Thread listen(PushMonitorService service, Intent start) throws Exception {
		// Threads that existed before the start are ignored, so only the service's new listener
		// can match.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		service.onStartCommand(start, 0, 1);
		// Up to 200 checks, 50 ms apart, which is about 10 s.
		for (int i = 0; i < 200; i++) {
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				// Any stack frame named nextDelivery counts: the listener is then blocked waiting
				// on its queue.
				if (!before.contains(t.getKey()) && Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().equals("nextDelivery"))) {
					return t.getKey();
				}
			}
			Thread.sleep(50);
		}
		fail("the push listener never reached the broker");
		return null;
	}

	/** A's phone syncs a new record, its text and its share to the user: what A's sync uploads. Returns the note id. */
	private String shareFromA(long to, String title) throws Exception {
		NoteInfo note = new NoteInfo();
		note.note_id = PubFunction.GetGUID();
		note.user_id = a.uid;
		note.setNoteTitle(title);
		note.begin_time = "2026-12-03 14:00:00";
		note.end_time = "2026-12-03 15:00:00";
		ItemInfo text = new ItemInfo();
		text.item_id = PubFunction.GetGUID();
		// The text item becomes the note's first item and is tagged as the main item, with a txt
		// extension.
		note.firstItem = text.item_id;
		text.note_id = note.note_id;
		text.user_id = text.creator_id = a.uid;
		text.item_type = Const.ITEM_TYPE.NI_MAIN;
		text.item_ext = "txt";
		text.item_title = title;
		// item_size counts UTF-8 bytes, not characters. A four-character CJK title plus the
		// three-character prefix is 7 characters and 21 bytes.
		byte[] body = ("议题：" + title).getBytes(UTF_8);
		text.item_size = body.length;
		CatalogShare share = new CatalogShare();
		share.note_id = note.note_id;
		share.user_id = a.uid;
		share.shared_to = to;
		share.share_by_name = "张三";
		share.share_to_name = "李四";
		share.note_title = title;
		share.begin_time = note.begin_time;
		share.end_time = note.end_time;
		share.note_modify_time = note.begin_time;
		share.oap_ext = "";
		post("sync/note/upnote", json(note));
		post("sync/item/upitem", json(text));
		// The file goes up as one range from byte 0 to length - 1, for example rs=0&re=20 for a
		// 21-byte body.
		post("web/item/upitemfile?fid=" + text.item_id + ".txt&rs=0&re=" + (body.length - 1), body);
		// The share is posted last, after the note, the item and the file it points to are on the
		// server.
		post("sync/share/upshare", json(share));
		return note.note_id;
	}

	private static JSONObject json(MeetingBaseClass row) throws Exception {
		JSONObject json = new JSONObject();
		row.loadToJson(json);
		return json;
	}

	private void post(String path, Object body) throws Exception {
		// The sid joins with & when the path already has a query string and with ? otherwise, so
		// the file upload gets &sid= and the other three get ?sid=.
		URL url = new URL("http://api.minutes.example/" + path + (path.contains("?") ? "&" : "?") + "sid=" + sidA);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setDoOutput(true);
		// Byte arrays are sent as they are; anything else is sent as its toString in UTF-8.
		c.getOutputStream().write(body instanceof byte[] ? (byte[]) body : body.toString().getBytes(UTF_8));
		// Reading the response code completes the request; any code but 200 fails the test.
		assertEquals(200, c.getResponseCode());
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The notification for this record title, waited for (at most 10 s). */
	private Notification shown(String title) throws Exception {
		// Polls up to 200 times, 50 ms apart; the content text must equal the title exactly.
		for (int i = 0; i < 200; i++) {
			for (Notification n : shadowOf(notifications()).getAllNotifications()) {
				if (title.equals(shadowOf(n).getContentText().toString())) {
					return n;
				}
			}
			Thread.sleep(50);
		}
		fail("no notification for " + title);
		return null;
	}

	@Test
	public void aRecordSharedToMeShowsANotificationThatOpensIt() throws Exception {
		Intent start = login("lisi@mail.example");
		listen(Robolectric.setupService(PushMonitorService.class), start);

		String noteId = shareFromA(DataController.getInstance().getUid(), "季度预算评审");

		Notification n = shown("季度预算评审");
		assertEquals("新的会议纪要分享通知", shadowOf(n).getContentTitle().toString());
		// With no unconfirmed message left on the broker, the listener acknowledged the share.
		assertEquals("the message was confirmed", 0, servers.meeting.unconfirmed().size());
		assertTrue(MainPro.getInstance().isShareFromOthers(noteId));
		// The last saved Intent is the one that opens the record; taking it from the end still
		// works if the pending intent carries earlier ones.
		Intent[] open = shadowOf(n.contentIntent).getSavedIntents();
		Activity record = Robolectric.buildActivity(MeetingRecordViewActivity.class, open[open.length - 1]).setup().get();
		assertEquals("季度预算评审", ((TextView) record.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("议题：季度预算评审", ((NoteEditor) record.findViewById(R.id.etMeetingMinutes)).getText().toString());
	}

	/** Sets the phone's time zone so that its clock shows hh:mm now (the service reads the local time). */
	private static void clockAt(int hour, int minute) {
		// Minutes since midnight UTC, at this moment.
		long utc = System.currentTimeMillis() / 60000 % 1440;
		// Offset in minutes, kept within -720 to 719. Example: at 20:00 UTC, utc is 1200 and the
		// target 2:30 is 150. Then 150 - 1200 + 720 = -330, floorMod gives 1110, and minus 720
		// leaves 390, so UTC+6:30, and 20:00 + 6:30 is 2:30.
		long offset = Math.floorMod(hour * 60 + minute - utc + 720, 1440) - 720;
		TimeZone.setDefault(new SimpleTimeZone((int) offset * 60000, "PushJobsTest"));
	}

	@Test
	public void remindModeAndDoNotDisturbHoursDecideSoundAndVibration() throws Exception {
		Intent start = login("lisi@mail.example");
		listen(Robolectric.setupService(PushMonitorService.class), start);
		long me = DataController.getInstance().getUid();
		ConfigController config = ConfigController.getInstance();
		ConfigController.RemindSettings remind = config.getRemindSettings();
		remind.setRemindMode(ConfigController.REMIND_MODE.RINGTONE_AND_VIBRATE);
		// Storing the changed object makes the mode apply to the next message.
		config.setRemindSettings(remind);

		shareFromA(me, "铃声加振动");
		Notification n = shown("铃声加振动");
		assertEquals(remind.getRingtoneUri(), n.sound);
		// Ringtone and vibrate: the sound is the configured ringtone URI, and the pattern is 100
		// ms then 800 ms.
		assertTrue(Arrays.equals(new long[] { 100, 800 }, n.vibrate));

		remind.setRemindMode(ConfigController.REMIND_MODE.VIBRATE);
		config.setRemindSettings(remind);
		shareFromA(me, "只振动");
		n = shown("只振动");
		assertNull(n.sound);
		assertNotNull(n.vibrate);

		// 免打扰 23:00 ~ 次日 8:00（默认时段），开始那一分钟起
		remind.setRemindMode(ConfigController.REMIND_MODE.RINGTONE_AND_VIBRATE);
		config.setRemindSettings(remind);
		ConfigController.DisturbSettings disturb = config.getDisturbSettings();
		assertEquals("23:00", disturb.getDoNotDisturbStartTime());
		assertEquals("8:00", disturb.getDoNotDisturbEndTime());
		// Turns on the default window; both cases then fall inside it, one after midnight and one
		// at its first minute.
		disturb.setDisturbFlag(true);
		config.setDisturbSettings(disturb);
		String[][] cases = { { "2", "30", "凌晨两点半" }, { "23", "0", "夜里十一点整" } };
		for (String[] c : cases) {
			clockAt(Integer.parseInt(c[0]), Integer.parseInt(c[1]));
			shareFromA(me, c[2]);
			n = shown(c[2]);
			// The notification is still posted, only without sound or vibration.
			assertNull(c[2], n.sound);
			assertNull(c[2], n.vibrate);
		}
		// 12:30 lies outside 23:00 to 8:00, so sound and vibration both come back.
		clockAt(12, 30);
		shareFromA(me, "中午");
		n = shown("中午");
		assertNotNull(n.sound);
		assertNotNull(n.vibrate);
	}

	@Test
	public void networkComingBackStartsOneListenerForTheLoggedInUser() throws Exception {
		Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		app.sendBroadcast(connectivity);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("no user, no listener", pushStart());

		login("lisi@mail.example");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network counts as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(connectivity);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("offline, no listener", pushStart());

		AppTestSupport.onWifi();
		app.sendBroadcast(connectivity);
		// Two broadcasts in a row, so more than one service start may be requested.
		app.sendBroadcast(connectivity);
		shadowOf(Looper.getMainLooper()).idle();
		PushMonitorService service = Robolectric.setupService(PushMonitorService.class);
		listen(service, pushStart());
		// The next start is given to the same service instance, with start id 2.
		service.onStartCommand(pushStart(), 0, 2);
		Thread.sleep(1000);// 第二个监听若有，此时已连上

		shareFromA(DataController.getInstance().getUid(), "周例会");
		shown("周例会");
		Thread.sleep(500);
		// A single notification shows that the second start made no second listener.
		assertEquals("one listener, one notification", 1, shadowOf(notifications()).size());
	}

	@Test
	public void afterSwitchingAccountTheOldUsersSharesAreNoLongerTaken() throws Exception {
		PushMonitorService service = Robolectric.setupService(PushMonitorService.class);
		// One service instance receives both users' starts.
		Thread lisi = listen(service, login("lisi@mail.example"));
		// Captured before the switch, because getUid then returns the second user's id.
		long lisiUid = DataController.getInstance().getUid();
		listen(service, login("wangwu@mail.example"));

		String toLisi = shareFromA(lisiUid, "给李四的纪要");
		// Waits up to 10 s for the first user's listener to end once the share addressed to that
		// user is published.
		lisi.join(10000);
		assertFalse("李四的监听已退出", lisi.isAlive());
		shareFromA(DataController.getInstance().getUid(), "给王五的纪要");
		shown("给王五的纪要");
		assertEquals(1, shadowOf(notifications()).size());
		// The share to the first user was not stored, and its message stays unconfirmed on the
		// broker.
		assertFalse(MainPro.getInstance().isShareFromOthers(toLisi));
		assertEquals("李四的消息没有确认", 1, servers.meeting.unconfirmed().size());
	}
}
