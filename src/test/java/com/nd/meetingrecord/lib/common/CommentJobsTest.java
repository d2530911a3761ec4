/*
 * Tests comments on a record: adding them while logged in, refusing a guest and blank text,
 * cutting long text, letting only the writer delete, and getting the remaining comment back from
 * the server after the device is wiped. The app-level steps (start, login, new record, open, sync,
 * wipe, idle) are SyncJobsTest's static helpers. The comment screen itself is driven here through
 * its EditText, add button, list rows and delete popup. setUp resets the process, makes AsyncTasks
 * run on the calling thread, and starts StandInServers with one account; tearDown stops the
 * auto-sync timer and the servers.
 */
package com.nd.meetingrecord.lib.common;

import static com.nd.meetingrecord.lib.common.SyncJobsTest.idle;
import static com.nd.meetingrecord.lib.common.SyncJobsTest.login;
import static com.nd.meetingrecord.lib.common.SyncJobsTest.newRecord;
import static com.nd.meetingrecord.lib.common.SyncJobsTest.open;
import static com.nd.meetingrecord.lib.common.SyncJobsTest.startApp;
import static com.nd.meetingrecord.lib.common.SyncJobsTest.sync;
import static com.nd.meetingrecord.lib.common.SyncJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.nd.meetingrecord.AppTestRunner;
import com.nd.meetingrecord.AppTestSupport;
import com.nd.meetingrecord.lib.activity.CommentsListActivity;
import com.nd.meetingrecord.lib.activity.MeetingRecordViewActivity;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.CommentInfo;
import com.nd.meetingrecord.main.MenuFragmentActivity;
import com.nd.meetingrecord.main.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.server.StandInServers;

/**
 * A record's comments (CommentsListActivity, opened from the record's view): added when
 * logged in, deleted by their writer, uploaded at the sync and fetched from the server.
 */
@RunWith(AppTestRunner.class)
public class CommentJobsTest {
	private Context app;
	private StandInServers servers;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		app = RuntimeEnvironment.getApplication();
		// AsyncTasks run inline on the thread that starts them, so their results are in place when
		// a click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		servers = new StandInServers();
		servers.start();
		// Registered under SyncJobsTest's USER and PASSWORD constants.
		servers.signIn.addAccount(SyncJobsTest.USER, SyncJobsTest.PASSWORD, false, "小李", false);
	}

	@After
	public void tearDown() {
		DataController.getInstance().stopAutoSync();
		servers.stop();
	}

	@Test
	public void twoCommentsOneDeletedTheOtherReachesAWipedDevice() throws Exception {
		ActivityController<MenuFragmentActivity> c = startApp(app);
		login(c.get());
		newRecord(c, "周例会", "周会", null);
		sync(c.get());

		ActivityController<MeetingRecordViewActivity> v = open(c, "周例会");
		CommentsListActivity list = comments(v.get());
		comment(list, "同意按期上线");
		comment(list, "预算需再核");
		// shown() sorts its result, so this compares the set of texts, not their order on screen;
		// the expected list must itself be in sorted order.
		assertEquals(Arrays.asList("同意按期上线", "预算需再核"), shown(list));
		list.findViewById(R.id.btnTopBack).performClick();
		// Pausing and resuming the view screen makes it reread the comment count.
		v.pause().resume();
		assertEquals("2", text(v.get(), R.id.tvCommentsCount));
		sync(c.get());

		list = comments(v.get());
		delete(list, "预算需再核");
		assertEquals(Arrays.asList("同意按期上线"), shown(list));
		sync(c.get());

		// With local data wiped, the count and the list on the reopened record can only come from
		// what the server returns.
		SyncJobsTest.wipe(app);
		c = startApp(app);
		login(c.get());
		v = open(c, "周例会");
		assertEquals("1", text(v.get(), R.id.tvCommentsCount));
		assertEquals(Arrays.asList("同意按期上线"), shown(comments(v.get())));
	}

	// ---- rules

	@Test
	public void aGuestIsAskedToLogInBeforeCommenting() throws Exception {
		ActivityController<MenuFragmentActivity> c = startApp(app);
		newRecord(c, "周例会", "周会", null);
		CommentsListActivity list = comments(open(c, "周例会").get());
		comment(list, "同意");
		// A guest gets the login prompt, and the comment is not added.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.login_tip), shadowOf(ask).getMessage());
		assertTrue(shown(list).isEmpty());
	}

	@Test
	public void emptyTextIsRefusedAndLongTextIsCut() throws Exception {
		ActivityController<MenuFragmentActivity> c = startApp(app);
		login(c.get());
		newRecord(c, "周例会", "周会", null);
		CommentsListActivity list = comments(open(c, "周例会").get());
		// Text made only of spaces is treated as empty.
		comment(list, "   ");
		assertEquals(app.getString(R.string.comment_add_tips), ShadowToast.getTextOfLatestToast());
		assertTrue(shown(list).isEmpty());

		EditText et = (EditText) list.findViewById(R.id.etComment);
		// 141 copies of one character: the field keeps 140 of them and shows the length-limit
		// toast.
		et.setText(new String(new char[141]).replace('\0', '好'));
		assertEquals(140, et.getText().length());
		assertEquals(app.getString(R.string.edit_content_limit), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlyTheWriterOfACommentMayDeleteIt() throws Exception {
		ActivityController<MenuFragmentActivity> c = startApp(app);
		login(c.get());
		newRecord(c, "周例会", "周会", null);
		ActivityController<MeetingRecordViewActivity> v = open(c, "周例会");
		CommentInfo other = new CommentInfo();
		// The comment is attached to the open record through the note id in the view's Intent,
		// with a creator id that is not the logged-in user's.
		other.note_id = v.get().getIntent().getStringExtra("note_id");
		other.creator_id = 4242;
		other.creator_name = "老王";
		other.comment = "我有不同意见";
		// Written straight to the local database; a return of 0 is success.
		assertEquals(0, MainPro.getInstance().addComment(other, new StringBuilder()));

		CommentsListActivity list = comments(v.get());
		// Comparing the latest popup before and after the tap shows that tapping another writer's
		// comment opened no new popup.
		PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		click(list, "我有不同意见");
		assertSame(before, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	// ---- helpers

	/** The view screen's comments button opens the record's comments. */
	static CommentsListActivity comments(MeetingRecordViewActivity view) {
		view.findViewById(R.id.btnComments).performClick();
		CommentsListActivity list = Robolectric.buildActivity(CommentsListActivity.class,
				shadowOf(view).getNextStartedActivity()).setup().get();
		// Lets the list finish loading before the caller reads it.
		idle();
		return list;
	}

	static void comment(CommentsListActivity list, String text) {
		((EditText) list.findViewById(R.id.etComment)).setText(text);
		// Taps add after the text is set, then idles so the outcome (new row, toast or dialog) is
		// in place.
		list.findViewById(R.id.btnAddComment).performClick();
		idle();
	}

	/** A tap on the comment's row, then the popup's delete. */
	static void delete(CommentsListActivity list, String text) {
		click(list, text);
		// The popup that the row tap just opened holds the delete action.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.tvDelete).performClick();
		idle();
	}

	static void click(CommentsListActivity list, String text) {
		ListView lv = (ListView) list.findViewById(R.id.lvCommentsList);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (((CommentInfo) lv.getAdapter().getItem(i)).comment.equals(text)) {
				// A row view is built through the adapter and handed to the click, because the
				// list may not have laid out its own children. The first comment with equal text
				// is used.
				View row = lv.getAdapter().getView(i, null, lv);
				lv.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no comment " + text);
	}

	static List<String> shown(CommentsListActivity list) {
		ListView lv = (ListView) list.findViewById(R.id.lvCommentsList);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			out.add(((CommentInfo) lv.getAdapter().getItem(i)).comment);
		}
		// Sorted so callers can compare contents regardless of list order.
		Collections.sort(out);
		return out;
	}
}
