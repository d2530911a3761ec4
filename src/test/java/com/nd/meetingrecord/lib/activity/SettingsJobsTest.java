/*
 * Drives the settings screens through Robolectric the way a user would, by clicking rows, dialog
 * items, switches and wheel pickers and by feeding results back from the system ringtone picker.
 * It then checks both the labels on screen and the values ConfigController holds after a simulated
 * restart. open() clicks a row, checks which activity the click asked for, and builds that
 * activity from the captured Intent. restart() stops the auto-sync timer, resets the process state
 * and reruns Login.initDatas, so later assertions see only what was written to the database. setUp
 * resets state before each test, and tearDown stops the timer and closes MainPro's database.
 */
package com.nd.meetingrecord.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.meetingrecord.AppTestSupport;
import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.business.Login;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.config.ConfigController;
import com.nd.meetingrecord.lib.config.ConfigController.AUTO_SYNC_INTERVAL;
import com.nd.meetingrecord.lib.config.ConfigController.REMIND_MODE;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.rj.common.login.entity.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.nd.meetingrecord.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kankan.wheel.widget.WheelView;

/**
 * The settings screens, as a guest (no login) whose meeting_0.db is opened by
 * the activities' own start-up (BaseActivity.initSaved -> Login.initDatas). A "restart" drops the
 * app's singletons and runs Login.initDatas again, so ConfigController is read back from
 * tb_setting_config.
 */
@RunWith(AppTestRunner.class)
public class SettingsJobsTest {
	/**
	 * Application context, used for string resources, display metrics and Login.initDatas.
	 */
	private Context app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The reset lets the assertions on defaults (a six-hour interval, font size 18, a 23:00
		// start) hold whatever test ran before.
		AppTestSupport.freshProcess();
		// The device can play every sound it is given (the default ringtone and any picked one).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	@After
	public void tearDown() {
		// The timer is stopped before the database is closed, because a logged-in test leaves it
		// scheduled.
		DataController.getInstance().stopAutoSync();
		MainPro.getInstance().CloseDB();
	}

	// ---- sync interval, Wi-Fi only, automatic download of attachments

	@Test
	public void syncSettingsAreKeptAfterRestart() throws Exception {
		SyncSettingsActivity sync = open(settings(), R.id.sync, SyncSettingsActivity.class);
		View interval = sync.findViewById(R.id.auto_sync);
		assertEquals("每6小时", current(interval));

		AlertDialog dlg = intervalDialog(interval);
		// The dialog list is offset by one from the enum values, so the checked row is the current
		// value minus one. The tests pick row 0 for no automatic sync, row 1 for every 30 minutes
		// and row 2 for hourly.
		assertEquals(AUTO_SYNC_INTERVAL.EVERY_SIX_HOURS.getValue() - 1, dlg.getListView().getCheckedItemPosition());
		choose(dlg, 1);
		assertEquals("每30分钟", current(interval));

		ImageView wifi = switcher(sync, R.id.only_wifi), download = switcher(sync, R.id.auto_download);
		// An ImageView's drawable carries no resource id, so the shadow's createdFromResId shows
		// which image the switch displays; Wi-Fi only starts on.
		assertEquals(R.drawable.on, shadowOf(wifi.getDrawable()).getCreatedFromResId());
		wifi.performClick();
		download.performClick();
		assertEquals(R.drawable.off, shadowOf(wifi.getDrawable()).getCreatedFromResId());
		// One click flips each switch: Wi-Fi only goes from on to off, and automatic download goes
		// from off to on.
		assertEquals(R.drawable.on, shadowOf(download.getDrawable()).getCreatedFromResId());

		ConfigController config = restart();
		assertEquals(AUTO_SYNC_INTERVAL.EVERY_30_MINUTES, config.getAutoSyncInterval());
		assertFalse(config.getAutoSyncOnlyWifiFlag());
		assertTrue(config.getAutoDownloadWhenNotifiedFlag());
		// Reopening the screen after the restart shows that the label and the switch are drawn
		// from the stored values, not from the earlier activity.
		sync = open(settings(), R.id.sync, SyncSettingsActivity.class);
		assertEquals("每30分钟", current(sync.findViewById(R.id.auto_sync)));
		assertEquals(R.drawable.off, shadowOf(switcher(sync, R.id.only_wifi).getDrawable()).getCreatedFromResId());
	}

	// ---- remind mode, ringtone from the system picker, do-not-disturb start and end

	@Test
	public void remindModeAndPickedRingtoneAreKeptAfterRestart() throws Exception {
		PushSettingsActivity push = open(settings(), R.id.push, PushSettingsActivity.class);
		View ringtoneRow = push.findViewById(R.id.remind_ringtone);
		assertTrue(ringtoneRow.isClickable());

		push.findViewById(R.id.vibrate).performClick();
		// Choosing vibrate only disables the ringtone row and blanks its label. The chosen mode's
		// own button stops being clickable, while the other modes stay clickable.
		assertFalse(ringtoneRow.isClickable());
		assertEquals("", current(ringtoneRow));
		assertFalse(push.findViewById(R.id.vibrate).isClickable());
		assertTrue(push.findViewById(R.id.ringtone).isClickable());

		push.findViewById(R.id.ringtone_vibrate).performClick();
		assertTrue(ringtoneRow.isClickable());
		ringtoneRow.performClick();
		// Tapping the row asks the system ringtone picker for a result, with SELECT_RINGTONE as
		// the request code.
		ShadowActivity.IntentForResult req = shadowOf(push).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, req.intent.getAction());
		assertEquals(PushSettingsActivity.SELECT_RINGTONE, req.requestCode);
		Uri picked = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(push).receiveResult(req.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
		// The displayed title comes from the shadowed media lookup, so the test only rules out the
		// silent label and an empty one.
		assertFalse("静音".equals(current(ringtoneRow)) || current(ringtoneRow).isEmpty());

		ConfigController config = restart();
		assertEquals(REMIND_MODE.RINGTONE_AND_VIBRATE, config.getRemindSettings().getRemindMode());
		assertEquals(picked, config.getRemindSettings().getRingtoneUri());
		push = open(settings(), R.id.push, PushSettingsActivity.class);
		// The restored mode shows up as the one button that cannot be clicked.
		assertFalse(push.findViewById(R.id.ringtone_vibrate).isClickable());
	}

	@Test
	public void doNotDisturbWindowIsKeptAfterRestartAndAnEndBeforeItsStartIsNextDay() throws Exception {
		PushSettingsActivity push = open(settings(), R.id.push, PushSettingsActivity.class);
		DoNotDisturbSettingsActivity dnd = open(push, R.id.push_time_settings, DoNotDisturbSettingsActivity.class);
		View start = dnd.findViewById(R.id.start_time), end = dnd.findViewById(R.id.end_time);
		// Switching do-not-disturb on fills in the default window; the end is marked as the next
		// day because 8:00 comes before 23:00.
		dnd.findViewById(R.id.cb).performClick();
		assertEquals("23:00", current(start));
		assertEquals("次日 8:00", current(end));

		pickTime(dnd, start, 7, 30);
		assertEquals("7:30", current(start));
		// With the start moved to 7:30, the 8:00 end falls later on the same day and loses its
		// next-day prefix.
		assertEquals("8:00", current(end));
		pickTime(dnd, end, 6, 15);
		// 6:15 is earlier than the 7:30 start, so the next-day prefix comes back.
		assertEquals("次日 6:15", current(end));

		ConfigController.DisturbSettings s = restart().getDisturbSettings();
		assertTrue(s.getDisturbFlag());
		// Only plain h:mm strings are stored; the next-day prefix is worked out when the times are
		// shown.
		assertEquals("7:30", s.getDoNotDisturbStartTime());
		assertEquals("6:15", s.getDoNotDisturbEndTime());
		push = open(settings(), R.id.push, PushSettingsActivity.class);
		assertEquals("7:30 ~ 次日6:15", current(push.findViewById(R.id.push_time_settings)));
	}

	// ---- font size dialog; the editor of a new record uses the size

	@Test
	public void chosenFontSizeIsKeptAfterRestartAndShownInTheEditor() throws Exception {
		View typeface = settings().findViewById(R.id.typeface);
		assertEquals("18", current(typeface));
		typeface.performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		// The current size's item is disabled, which is how the dialog marks the selection.
		assertFalse(fontItem(dlg, R.id.font_size_18).isClickable());
		assertEquals(app.getString(R.string.size24), ((TextView) dlg.findViewById(R.id.font_size_24)
				.findViewById(R.id.font_size_tip)).getText().toString());
		fontItem(dlg, R.id.font_size_24).performClick();
		assertFalse(dlg.isShowing());
		assertEquals("24", current(typeface));

		assertEquals(24, restart().getFontSize());
		typeface = settings().findViewById(R.id.typeface);
		assertEquals("24", current(typeface));
		typeface.performClick();
		dlg = ShadowDialog.getLatestDialog();
		assertFalse(fontItem(dlg, R.id.font_size_24).isClickable());
		assertTrue(fontItem(dlg, R.id.font_size_18).isClickable());

		// A record editor opened after the restart must use the stored size.
		AddNewMeetingRecordActivity add = Robolectric.buildActivity(AddNewMeetingRecordActivity.class).setup().get();
		TextView editor = (TextView) add.findViewById(R.id.etMeetingMinutes).findViewById(R.id.etEditContent);
		// The editor reports its text size in pixels, so 24 sp is converted with the same display
		// metrics. At a density scale of 1.0 that is 24 px; at 2.0 it is 48 px.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, app.getResources().getDisplayMetrics()),
				editor.getTextSize(), 0.01f);
	}

	// ---- About opens the web page and an e-mail chooser

	@Test
	public void aboutOpensWebsiteAndMailChooser() {
		AboutActivity about = open(settings(), R.id.about, AboutActivity.class);
		about.findViewById(R.id.website).performClick();
		Intent web = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse(app.getString(R.string.website)), web.getData());

		about.findViewById(R.id.mail_address).performClick();
		// The mail row wraps a message/rfc822 send intent in a chooser, with the app's address as
		// the first recipient.
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals(app.getString(R.string.mail_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	// ---- rules and error paths

	/** For a logged-in user the new interval restarts the timer with its period; "不自动同步" stops it. */
	@Test
	public void intervalChoiceRestartsAutoSyncOfLoggedInUser() throws Exception {
		// A user with a uid and a session id counts as logged in, so initDatas schedules automatic
		// sync.
		UserInfo user = new UserInfo();
		user.setUapUid(4711);
		user.setSessionId("s1");
		DataController.getInstance().setUserInfo(user);
		Login.getInstance().initDatas(app);
		// The first run is about six hours away; the 5 s tolerance covers the time the test itself
		// takes.
		assertEquals(6 * 3600, secondsToNextAutoSync(), 5);

		SyncSettingsActivity sync = Robolectric.setupActivity(SyncSettingsActivity.class);
		View interval = sync.findViewById(R.id.auto_sync);
		choose(intervalDialog(interval), 2);
		// Choosing row 2 reschedules the timer with a one-hour period.
		assertEquals(3600, secondsToNextAutoSync(), 5);
		choose(intervalDialog(interval), 0);
		// Choosing row 0 stops automatic sync and clears the schedule handle.
		assertNull(autoSyncHandle());
	}

	@Test
	public void cancelledIntervalDialogKeepsTheInterval() throws Exception {
		SyncSettingsActivity sync = open(settings(), R.id.sync, SyncSettingsActivity.class);
		View interval = sync.findViewById(R.id.auto_sync);
		AlertDialog dlg = intervalDialog(interval);
		// Row 0 is selected, but Cancel is then pressed, so nothing may change.
		dlg.getListView().performItemClick(null, 0, 0);
		dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("每6小时", current(interval));
		assertEquals(AUTO_SYNC_INTERVAL.EVERY_SIX_HOURS, restart().getAutoSyncInterval());
	}

	/** A silent pick comes back without a URI: it is stored as "" and read back as none (静音). */
	@Test
	public void silentRingtoneIsStoredAsNone() throws Exception {
		PushSettingsActivity push = open(settings(), R.id.push, PushSettingsActivity.class);
		push.findViewById(R.id.remind_ringtone).performClick();
		ShadowActivity.IntentForResult req = shadowOf(push).getNextStartedActivityForResult();
		// The result Intent carries no picked-URI extra, which is how a silent choice comes back.
		shadowOf(push).receiveResult(req.intent, Activity.RESULT_OK, new Intent());
		assertEquals("静音", current(push.findViewById(R.id.remind_ringtone)));
		assertNull(restart().getRemindSettings().getRingtoneUri());
	}

	@Test
	public void cancelledRingtonePickerKeepsTheRingtone() throws Exception {
		PushSettingsActivity push = open(settings(), R.id.push, PushSettingsActivity.class);
		// Read before the picker opens, so the comparison is against the stored value, which may
		// be null.
		Uri before = ConfigController.getInstance().getRemindSettings().getRingtoneUri();
		push.findViewById(R.id.remind_ringtone).performClick();
		ShadowActivity.IntentForResult req = shadowOf(push).getNextStartedActivityForResult();
		shadowOf(push).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
		assertEquals(before, restart().getRemindSettings().getRingtoneUri());
	}

	/** While do-not-disturb is off both times are blank and a tap only asks to switch it on. */
	@Test
	public void timesCannotBePickedWhileDoNotDisturbIsOff() {
		DoNotDisturbSettingsActivity dnd = Robolectric.setupActivity(DoNotDisturbSettingsActivity.class);
		View start = dnd.findViewById(R.id.start_time);
		assertEquals("", current(start));
		start.performClick();
		assertEquals("请先启用免打扰设置", ShadowToast.getTextOfLatestToast());
		// The tap only shows the toast; the time picker panel stays hidden.
		assertEquals(View.GONE, dnd.findViewById(R.id.select_time).getVisibility());
	}

	/** Back on the push screen after switching do-not-disturb off: the window is no longer shown. */
	@Test
	public void pushScreenDropsTheWindowOnceDoNotDisturbIsOff() {
		// The controller is kept so the push screen can be paused and resumed, which is when it
		// relabels the window from the settings the other screen changed.
		ActivityController<PushSettingsActivity> ctrl = Robolectric.buildActivity(PushSettingsActivity.class).setup();
		DoNotDisturbSettingsActivity dnd = open(ctrl.get(), R.id.push_time_settings, DoNotDisturbSettingsActivity.class);
		View window = ctrl.get().findViewById(R.id.push_time_settings);
		dnd.findViewById(R.id.cb).performClick();
		ctrl.pause().resume();
		assertEquals("23:00 ~ 次日8:00", current(window));
		dnd.findViewById(R.id.cb).performClick();
		ctrl.pause().resume();
		assertEquals("", current(window));
	}

	/** Back closes an open picker without saving, and leaves the screen only after that. */
	@Test
	public void backClosesTheTimePickerFirstAndSavesNothing() throws Exception {
		DoNotDisturbSettingsActivity dnd = Robolectric.setupActivity(DoNotDisturbSettingsActivity.class);
		dnd.findViewById(R.id.cb).performClick();
		dnd.findViewById(R.id.start_time).performClick();
		((WheelView) dnd.findViewById(R.id.hour)).setCurrentItem(5);
		// The wheel was moved to 5 but not confirmed; the first back closes the picker instead of
		// the screen.
		dnd.onBackPressed();
		assertFalse(dnd.isFinishing());
		// Advances the main looper clock by one second, so work that the closing picker posted
		// with a delay has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, dnd.findViewById(R.id.select_time).getVisibility());
		dnd.onBackPressed();
		assertTrue(dnd.isFinishing());
		// The start is still the default 23:00, so the unconfirmed wheel value was discarded.
		assertEquals("23:00", restart().getDisturbSettings().getDoNotDisturbStartTime());
	}

	// ---- helpers

	private SettingsActivity settings() {
		// Each call builds a new settings screen, taken through create, start and resume.
		return Robolectric.setupActivity(SettingsActivity.class);
	}

	/** Clicks a row and starts the screen it asks for, as the system would. */
	private <T extends Activity> T open(Activity from, int rowId, Class<T> cls) {
		from.findViewById(rowId).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		// Failing here names the wrong target screen, instead of failing later at a cast or a
		// missing view.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// The captured Intent is passed on, so any extras the row set reach the new screen.
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** The process is gone; the app's start reads the settings back from tb_setting_config. */
	private ConfigController restart() throws Exception {
		// Stopped first, so no timer from the old state keeps running after the singletons are
		// dropped.
		DataController.getInstance().stopAutoSync();
		AppTestSupport.freshProcess();
		Login.getInstance().initDatas(app);
		return ConfigController.getInstance();
	}

	private static String current(View row) {
		// Every settings row on these screens keeps its value label in a current_settings
		// TextView.
		return ((TextView) row.findViewById(R.id.current_settings)).getText().toString();
	}

	private static ImageView switcher(Activity a, int rowId) {
		return (ImageView) a.findViewById(rowId).findViewById(R.id.switcher);
	}

	private static TextView fontItem(Dialog dlg, int itemId) {
		// The font item's label; whether it can be clicked marks the selected size.
		return (TextView) dlg.findViewById(itemId).findViewById(R.id.font_size);
	}

	private static AlertDialog intervalDialog(View row) {
		row.performClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void choose(AlertDialog dlg, int position) {
		// The row must be selected before OK is pressed. OK applies the checked row, and idling
		// lets the change reach the label and the timer.
		dlg.getListView().performItemClick(null, position, position);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void pickTime(DoNotDisturbSettingsActivity dnd, View row, int hour, int minute) {
		row.performClick();
		assertEquals(View.VISIBLE, dnd.findViewById(R.id.select_time).getVisibility());
		((WheelView) dnd.findViewById(R.id.hour)).setCurrentItem(hour);
		((WheelView) dnd.findViewById(R.id.minute)).setCurrentItem(minute);
		// The wheel index is used as the value itself (items 7 and 30 show as 7:30), and only OK
		// saves it.
		dnd.findViewById(R.id.ok).performClick();
	}

	private static ScheduledFuture<?> autoSyncHandle() throws Exception {
		// Reads the private field by reflection; null means no timer is scheduled.
		Field f = DataController.class.getDeclaredField("mScheduleHandle");
		f.setAccessible(true);
		return (ScheduledFuture<?>) f.get(DataController.getInstance());
	}

	private static long secondsToNextAutoSync() throws Exception {
		// Returns the remaining delay of the scheduled run in whole seconds; this throws if no
		// timer exists.
		return autoSyncHandle().getDelay(TimeUnit.SECONDS);
	}

	private static void idle() {
		// Runs the tasks queued on the main looper up to the current clock time, without advancing
		// the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
