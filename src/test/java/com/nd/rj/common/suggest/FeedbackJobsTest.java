/*
 * Tests the feedback feature. Questions typed into UISubmitOpinionAty go to a local feedback
 * server and are listed on the screen with their answer state. Answers set later on the server
 * show up in the list and are counted once as new by NdSuggestplatform.getNewSuggestCount.
 * AsyncTasks run inline, so in the helpers a click or setup followed by one main-looper idle
 * finishes a send or a list load. The tests cover blank input, a signed-in user's uid, and a
 * server that is down.
 */
package com.nd.rj.common.suggest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.meetingrecord.AppTestRunner;
import com.nd.meetingrecord.AppTestSupport;
import com.nd.meetingrecord.lib.activity.SettingsActivity;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.rj.common.R;
import com.nd.rj.common.suggest.view.UISubmitOpinionAty;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServers;

/**
 * Feedback, from Settings (NdSuggestplatform.showSuggestSubmit -> UISubmitOpinionAty)
 * against the feedback stand-in, where a person answers the questions it keeps.
 */
@RunWith(AppTestRunner.class)
public class FeedbackJobsTest {
	private StandInServers servers;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		DataController.getInstance().setUpgrade_appid(6005);// as MeetingRecordApp sets it
		// Runs AsyncTasks on the calling thread, so a submit completes within performClick.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		servers = new StandInServers();
		servers.start();
	}

	@After
	public void tearDown() {
		servers.stop();
		DataController.getInstance().stopAutoSync();
		MainPro.getInstance().CloseDB();
	}

	@Test
	public void aQuestionIsSentAndItsAnswerShowsAndCountsAsNew() throws Exception {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		settings.findViewById(com.nd.meetingrecord.lib.R.id.feedback).performClick();
		Intent feedback = shadowOf(settings).getNextStartedActivity();
		UISubmitOpinionAty screen = open(feedback);
		// Whitespace-only input is rejected with a toast, and nothing reaches the server.
		send(screen, "  ");
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		assertTrue(servers.feedback.questions().isEmpty());

		send(screen, "附件打不开");
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		JSONObject asked = servers.feedback.questions().get(0);
		assertEquals("附件打不开", asked.getString("question"));
		assertEquals("6005", asked.getString("prodid"));
		assertEquals("会议纪要", asked.getString("prodname"));
		// The row text has some prefix before two spaces and the question.
		assertTrue(row(screen, 0, R.id.suggestText).endsWith("  附件打不开"));
		assertTrue(row(screen, 0, R.id.respondText).startsWith("回复：等待回复"));

		servers.feedback.answer(asked.getString("questno"), "新版本已修正");
		NdSuggestplatform platform = NdSuggestplatform.getInstance();
		// The first call reports the one new answer and the second reports 0, so counting marks
		// answers as seen.
		assertEquals(1, platform.getNewSuggestCount(settings, 0, "6005"));
		assertEquals(0, platform.getNewSuggestCount(settings, 0, "6005"));
		// Reopening the same intent reloads the list with the server's answer.
		assertTrue(row(open(feedback), 0, R.id.respondText).startsWith("回复：新版本已修正"));
	}

	/** A signed-in user's question carries his uid to the service, and his list holds only his own. */
	@Test
	public void aUsersQuestionCarriesHisUidAndOnlyHisListShowsIt() throws Exception {
		Activity host = Robolectric.setupActivity(Activity.class);
		NdSuggestplatform.getInstance().showSuggestSubmit(host, 42, "6005", "会议纪要");
		Intent his = shadowOf(host).getNextStartedActivity();
		send(open(his), "能否导出");
		// A non-zero uid is sent as a prefix in parentheses, for example (42)能否导出.
		assertEquals("(42)能否导出", servers.feedback.questions().get(0).getString("question"));

		NdSuggestplatform.getInstance().showSuggestSubmit(host, 0, "6005", "会议纪要");
		UISubmitOpinionAty guest = open(shadowOf(host).getNextStartedActivity());
		// A guest (uid 0) sees none of user 42's questions.
		assertEquals(0, ((ListView) guest.findViewById(R.id.SuggestList)).getAdapter().getCount());
		assertTrue(row(open(his), 0, R.id.suggestText).endsWith("  能否导出"));
	}

	@Test
	public void aQuestionTheServiceDidNotGetIsNotKept() throws Exception {
		// The servers are stopped before the screen opens, so the submit fails. They are started
		// again at the end, before tearDown stops them.
		servers.stop();
		// Built by hand with the extras the screen reads: a long user id of 0, the product id and
		// the product name.
		Intent intent = new Intent().putExtra("USER_ID", 0L).putExtra("PROD_ID", "6005").putExtra("PROD_NAME", "会议纪要");
		UISubmitOpinionAty screen = open(intent);
		send(screen, "附件打不开");
		assertEquals("提交失败", ShadowToast.getTextOfLatestToast());
		// A failed submit leaves the text in the box so it can be sent again.
		assertEquals("附件打不开", ((EditText) screen.findViewById(R.id.edtBlogId)).getText().toString());
		// The failed question was not stored, so a fresh screen lists nothing.
		assertEquals(0, ((ListView) open(intent).findViewById(R.id.SuggestList)).getAdapter().getCount());
		servers.start();
	}

	/** The screen as it shows once its list is loaded. */
	private static UISubmitOpinionAty open(Intent intent) {
		UISubmitOpinionAty screen = Robolectric.buildActivity(UISubmitOpinionAty.class, intent).setup().get();
		// Runs the list load the screen posted during setup.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private static void send(UISubmitOpinionAty screen, String question) {
		((EditText) screen.findViewById(R.id.edtBlogId)).setText(question);
		screen.findViewById(R.id.btnSend).performClick();
		// Runs the posted result of the submit: the toast, the list refresh or the kept text.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String row(UISubmitOpinionAty screen, int position, int textId) {
		ListView list = screen.findViewById(R.id.SuggestList);
		// Builds a fresh row view to read one of its text fields.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
	}
}
