package com.nd.rj.common.microblogging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.meetingrecord.AppTestSupport;
import com.nd.rj.common.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.nd.meetingrecord.AppTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.SnsShareService.Post;
import stubs.server.StandInServers;

/**
 * Job B (microblog share): SNSShare is the library's entry point, called here from a screen of an
 * app (host) registered with the share stand-in. The settings (SNSSet) bind an account on the bind
 * page that SNSAuthorized opens, where a person signs in; a bound account gets texts and images
 * through SNSEditWeiBo; the settings unbind it again.
 */
@RunWith(AppTestRunner.class)
public class SnsShareJobsTest {
	private static final int APP_ID = 203;
	private static final String APP_CODE = "meeting-sns-code";
	/**
	 * Row 0 of the settings list. Its bind page is titled for Sina Weibo.
	 */
	private static final int SINA = 0;

	private StandInServers servers;
	private Activity host;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		servers = new StandInServers();
		servers.start();
		// Only this id and code pair is known to the server. Any other code cannot open the bind
		// page.
		servers.sns.addApp(APP_ID, APP_CODE);
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		servers.stop();
	}

	@Test
	public void bindShareATextAndAnImageThenUnbind() throws Exception {
		SNSSet set = settings(APP_CODE);
		assertEquals("未关联", status(set, SINA));
		bind(set, SINA, "zhang_san");
		assertEquals("@zhang_san", status(set, SINA));

		SNSEditWeiBo edit = editor("周一10:00开项目会", null);
		assertEquals("还可输入123字", ((TextView) edit.findViewById(R.id.textViewHit)).getText().toString());
		send(edit);
		Bitmap photo = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		send(editor("会议白板", photo));
		// 133 characters are over the limit: the editor stays open and nothing is sent, leaving
		// two posts.
		edit = editor("长".repeat(133), null);
		edit.findViewById(R.id.btnSend).performClick();
		assertEquals("内容超出字数限制", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		List<Post> posts = servers.sns.posts();
		assertEquals(2, posts.size());
		assertEquals("zhang_san", posts.get(0).account());
		// The "from" map's value is appended in full-width brackets.
		assertEquals("周一10:00开项目会（来自会议纪要）", posts.get(0).text());
		assertNull(posts.get(0).image());
		assertNotNull(posts.get(1).image());
		// The image arrives as a decodable picture of the same 4 × 3 size.
		Bitmap got = BitmapFactory.decodeByteArray(posts.get(1).image(), 0, posts.get(1).image().length);
		assertEquals(4, got.getWidth());
		assertEquals(3, got.getHeight());

		unbind(set, SINA);
		assertEquals("未关联", status(set, SINA));
		assertTrue(servers.sns.bindings().isEmpty());
		// With no account bound, sharing opens the settings instead of the editor.
		SNSShare.getInstance().SendTextAndImage(host, from(), APP_ID, APP_CODE, "再分享", null, null);
		assertEquals(SNSSet.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anAppWithAWrongCodeCannotOpenTheBindPage() throws Exception {
		SNSSet set = settings("guessed-code");
		SNSAuthorized auth = authorize(set, SINA);
		assertEquals("关联新浪微博失败", ((TextView) auth.findViewById(R.id.tipTitleId)).getText().toString());
		// A refused code loads no page at all.
		assertNull(shadowOf((WebView) auth.findViewById(R.id.wv)).getLastLoadedUrl());
		assertTrue(servers.sns.bindings().isEmpty());
	}

	@Test
	public void anEndedSessionIsRenewedToUnbind() throws Exception {
		SNSSet set = settings(APP_CODE);
		bind(set, SINA, "li_si");
		// Unbinding still works after the server ends all sessions, because the session is
		// renewed.
		servers.sns.endSessions();
		unbind(set, SINA);
		assertEquals("未关联", status(set, SINA));
		assertTrue(servers.sns.bindings().isEmpty());
	}

	/** The host opens the share settings, once the supported microblogs have been fetched. */
	private SNSSet settings(String appCode) throws Exception {
		SNSShare.getInstance().ShowSnsSet(host, APP_ID, appCode, null, null, null, null);
		// The settings start only once the two supported microblogs have been fetched.
		await(() -> ConfigFile.getInstance(host).GetSNSSupport().size() == 2);
		return Robolectric.buildActivity(SNSSet.class, shadowOf(host).getNextStartedActivity()).setup().get();
	}

	/** A row of the settings opens the bind screen, which asks the service whether it is bound. */
	private SNSAuthorized authorize(SNSSet set, int row) {
		ListView list = set.findViewById(R.id.setlistInfoId);
		shadowOf(list).performItemClick(row);
		SNSAuthorized auth = Robolectric.buildActivity(SNSAuthorized.class, shadowOf(set).getNextStartedActivityForResult().intent)
				.setup().get();
		finishLoading(auth.findViewById(R.id.wv));
		return auth;
	}

	/** Binds on the bind page: a person signs in there, the page goes on, and the settings get the result. */
	private void bind(SNSSet set, int row, String account) throws Exception {
		SNSAuthorized auth = authorize(set, row);
		WebView page = auth.findViewById(R.id.wv);
		assertEquals(View.VISIBLE, page.getVisibility());
		// The page is fetched and submitted over HTTP outside the web view. The web view is then
		// given the address the form led to.
		page.loadUrl(signIn(shadowOf(page).getLastLoadedUrl(), account));
		finishLoading(page);
		assertTrue(auth.isFinishing());
		// Robolectric passes no results between built activities, so the bind screen's result is
		// handed to the settings here.
		shadowOf(set).receiveResult(auth.getIntent(), shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
	}

	/** Edit mode, then the row's unbind button. */
	private void unbind(SNSSet set, int row) {
		set.findViewById(R.id.cancelId).performClick();
		View button = row(set, row).findViewById(R.id.ItemImageOptId);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		idle();
	}

	/** The host shares a text (and a picture) with what it says it comes from; the editor opens. */
	private SNSEditWeiBo editor(String text, Bitmap bmp) {
		SNSShare.getInstance().SendTextAndImage(host, from(), APP_ID, APP_CODE, text, bmp, null);
		Intent next = shadowOf(host).getNextStartedActivity();
		assertEquals(SNSEditWeiBo.class.getName(), next.getComponent().getClassName());
		SNSEditWeiBo edit = Robolectric.buildActivity(SNSEditWeiBo.class, next).setup().get();
		assertEquals(text, ((EditText) edit.findViewById(R.id.edtBlog)).getText().toString());
		return edit;
	}

	private static HashMap<Integer, String> from() {
		HashMap<Integer, String> from = new HashMap<>();
		from.put(1, "会议纪要");
		return from;
	}

	private static void send(SNSEditWeiBo edit) throws Exception {
		// Clears earlier toasts, so the await below waits for this send's own message.
		ShadowToast.reset();
		edit.findViewById(R.id.btnSend).performClick();
		assertTrue(edit.isFinishing());
		await(() -> "发送完成!".equals(ShadowToast.getTextOfLatestToast()));
	}

	private static View row(SNSSet set, int row) {
		ListView list = set.findViewById(R.id.setlistInfoId);
		// Lays the rows out so getChildAt finds them.
		shadowOf(list).populateItems();
		return list.getChildAt(row);
	}

	private static String status(SNSSet set, int row) {
		return ((TextView) row(set, row).findViewById(R.id.list_item_near_text)).getText().toString();
	}

	/** A person on the bind page: fills in the account and submits the form; returns where the page goes. */
	private static String signIn(String pageUrl, String account) throws Exception {
		HttpURLConnection get = (HttpURLConnection) new URL(pageUrl).openConnection();
		String html = new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		Matcher form = Pattern.compile("action=\"([^\"]+)\"").matcher(html);
		assertTrue(html, form.find());
		StringBuilder fields = new StringBuilder("account=" + URLEncoder.encode(account, "UTF-8"));
		for (Matcher m = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(html); m.find();)
			fields.append('&').append(m.group(1)).append('=').append(URLEncoder.encode(m.group(2), "UTF-8"));
		// The form action is resolved against the page's address. getURL gives the address after
		// any redirect.
		HttpURLConnection post = (HttpURLConnection) new URL(new URL(pageUrl), form.group(1)).openConnection();
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(fields.toString().getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, post.getResponseCode());
		return post.getURL().toString();
	}

	/** The page the web view was given has loaded (the web view tells its client). */
	private static void finishLoading(WebView page) {
		idle();
		// The library is only told the page has loaded, by progress reaching 100, if a URL was
		// given to the web view.
		if (shadowOf(page).getLastLoadedUrl() != null)
			shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits (at most 10 s) for work of the library's own threads, running what they post. */
	private static void await(BooleanSupplier done) throws Exception {
		// 400 × 25 ms = 10 s.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
