/*
 * Starts the app from its launcher and checks the record list and the settings behind it. It
 * covers month grouping and order, the record count, the guest menu, pinyin search, and that the
 * chosen sort and display mode survive a restart. Records are written through AppTestSupport and
 * DataController. A new process is simulated with AppTestSupport.freshProcess, after which shown
 * reads the list back from the ExpandableListView adapter. NATIVE graphics mode lets screenshot
 * render the decor view into a real PNG file.
 */
package com.nd.meetingrecord.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nd.meetingrecord.AppTestSupport;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.config.ConfigController;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.NoteInfo;
import com.nd.meetingrecord.lib.fragment.MeetingRecordListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.nd.meetingrecord.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * The app starts as Android starts it (the Application, then the launcher
 * activity of the manifest), shows the splash, then the record list with the menu behind it.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobsTest {
	private Context app;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		app = RuntimeEnvironment.getApplication();
	}

	/** The launcher activity, then the screen its splash hands on to, set up. */
	static MenuFragmentActivity startApp(Context app) throws Exception {
		// get() hands back the MenuFragmentActivity the splash moved on to, already set up.
		return AppTestSupport.startApp(app).get();
	}

	private static MeetingRecordListFragment list(MenuFragmentActivity main) {
		// The record list is the fragment placed in content_frame. The cast fails if another
		// fragment is showing there.
		return (MeetingRecordListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Titles shown by the list, group by group, after the filter thread has posted its result. */
	private static String shown(MenuFragmentActivity main) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Always waits all 40 rounds of 25 ms (about 1 s), idling the looper each time. There is
		// no signal for the filter thread's result, and an expected empty list would otherwise
		// match before the result is posted.
		for (int tries = 0; tries < 40; tries++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ExpandableListAdapter a = ((ExpandableListView) main.findViewById(R.id.elvMeetingRecord)).getExpandableListAdapter();
		// Writes each group in brackets, with its children's titles joined by commas. Two groups
		// holding A, B and then C give "[A,B][C]", and no groups give an empty string.
		for (int g = 0; g < a.getGroupCount(); g++) {
			sb.append('[');
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				sb.append(c == 0 ? "" : ",").append(((NoteInfo) a.getChild(g, c)).getNoteTitle());
			}
			sb.append(']');
		}
		return sb.toString();
	}

	@Test
	public void firstStartShowsAnEmptyListAndTheGuestMenu() throws Exception {
		MenuFragmentActivity main = startApp(app);
		// No records exist on a first start, so there are no groups at all.
		assertEquals("", shown(main));
		assertEquals("0", ((TextView) main.findViewById(R.id.tvMRCount)).getText().toString());
		assertEquals(app.getString(R.string.no_sync), ((TextView) main.findViewById(R.id.tvSyncTimeView)).getText().toString());

		// The top-left button opens the sliding menu. Choosing the meeting record entry then
		// closes it and puts the list fragment's view back as content_frame's first child.
		main.findViewById(R.id.btnTopBack).performClick();
		assertTrue(main.getSlidingMenu().isBehindShowing());
		main.findViewById(R.id.rlMeetingRecord).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!main.getSlidingMenu().isBehindShowing());
		assertEquals(list(main).getView(), ((ViewGroup) main.findViewById(R.id.content_frame)).getChildAt(0));
	}

	@Test
	public void recordsAreGroupedByMonthSortedAndViewedAsChosenAfterARestart() throws Exception {
		// The app runs and finishes once before any record exists. The records added next reach a
		// list only through the restart that follows.
		startApp(app).finish();
		AppTestSupport.addRecord("项目评审会", "2026-11-20 09:00:00");
		AppTestSupport.addRecord("Weekly sync", "2026-12-01 10:00:00");
		AppTestSupport.addRecord("预算讨论", "2026-12-03 14:00:00");

		// A new process makes the list load from the database rather than from anything held in
		// memory.
		AppTestSupport.freshProcess();
		MenuFragmentActivity main = startApp(app);
		// Newest month comes first, and within a month the newest begin time comes first. December
		// holds 12-03 before 12-01, and November follows.
		assertEquals("[预算讨论,Weekly sync][项目评审会]", shown(main));
		assertEquals("3", ((TextView) main.findViewById(R.id.tvMRCount)).getText().toString());
		screenshot(main, "start.png");

		// a month the list has not shown yet takes its place at once, when added and when edited into
		AppTestSupport.addRecord("年度总结", "2027-01-08 09:00:00");
		// addRecord returns the stored NoteInfo, which is then edited in place below.
		NoteInfo moved = AppTestSupport.addRecord("季度复盘", "2026-12-08 09:00:00");
		// The begin time from before the edit is saved, because modifyTextNote receives it
		// separately from the changed record. A result of 0 is expected on success.
		String oldBegin = moved.begin_time;
		moved.begin_time = "2027-02-02 09:00:00";
		assertEquals(0, DataController.getInstance().modifyTextNote(oldBegin, moved.modify_time, moved));
		list(main).refreshAdaper();
		// Moving the 12-08 record to 2027-02 creates a new first group. The new 2027-01-08 record
		// forms its own group, and December is left with its two original records.
		assertEquals("[季度复盘][年度总结][预算讨论,Weekly sync][项目评审会]", shown(main));
		// a month whose only record is edited into another month is shown no more
		oldBegin = moved.begin_time;
		moved.begin_time = "2027-01-20 09:00:00";
		assertEquals(0, DataController.getInstance().modifyTextNote(oldBegin, moved.modify_time, moved));
		list(main).refreshAdaper();
		// Moving the only February record to 2027-01-20 removes the February group. January now
		// lists 01-20 before 01-08.
		assertEquals("[季度复盘,年度总结][预算讨论,Weekly sync][项目评审会]", shown(main));

		main.findViewById(R.id.llTopTitleName).performClick();
		// pw is private, so the sort popup is reached by reflection on the list fragment.
		Field pw = MeetingRecordListFragment.class.getDeclaredField("pw");
		pw.setAccessible(true);
		View popup = ((PopupWindow) pw.get(list(main))).getContentView();
		// The first click picks sort by update time and the second picks the list display mode;
		// the assertions after the restart check both choices.
		popup.findViewById(R.id.sortUpdateTimeLayout).performClick();
		popup.findViewById(R.id.tvSortListView).performClick();

		AppTestSupport.freshProcess();
		// Opens the database directly without starting any screen, then loads the configuration
		// from it, to show both choices were stored rather than held in memory.
		MainPro.getInstance().OpenDB(app);
		ConfigController.getInstance().initFromDB();
		assertEquals(ConfigController.SORT_MODE.SORT_BY_UPDATE_TIME, ConfigController.getInstance().getSortMode());
		assertEquals(ConfigController.DISPLAY_MODE.LIST, ConfigController.getInstance().getDisplayMode());
	}

	@Test
	public void searchMatchesTitlesByPinyinAndBackLeavesSearchFirst() throws Exception {
		MainPro.getInstance().OpenDB(app);
		AppTestSupport.addRecord("项目评审会", "2026-11-20 09:00:00");
		AppTestSupport.addRecord("预算讨论", "2026-12-03 14:00:00");
		MenuFragmentActivity main = startApp(app);

		main.findViewById(R.id.btnTopRight).performClick();
		EditText key = (EditText) main.findViewById(R.id.etSearchKey);
		key.setText("yusuan");
		assertEquals("[预算讨论]", shown(main));
		key.setText("xmps");
		assertEquals("[项目评审会]", shown(main));
		key.setText("nothing");
		assertEquals("", shown(main));

		assertTrue(main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, main.findViewById(R.id.rlTopSearch).getVisibility());
		assertEquals("[预算讨论][项目评审会]", shown(main));
	}

	static void screenshot(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File out = new File("target/screenshots/" + name);
		// Creates the screenshots folder under the working directory if it is missing.
		out.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
	}
}
