/*
 * Runs the software-recommend feature end to end under Robolectric. setUp starts local servers and
 * seeds two apps, each with a generated PNG icon and file bytes. Each test opens either the app's
 * SoftwareRecommend screen (from Settings) or the library's RecommendSoftDemo (through
 * NdSoftRecommendPlatform.showRecommend) and waits for the list adapter to fill. It then opens a
 * detail screen or taps a row's download button, and checks the installer intent, the saved file
 * and the notification. The helpers started, await and title are shared by all tests, and tearDown
 * stops the servers and the data layer's sync and database.
 */
package com.nd.rj.common.recommend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.meetingrecord.AppTestRunner;
import com.nd.meetingrecord.AppTestSupport;
import com.nd.meetingrecord.lib.activity.SettingsActivity;
import com.nd.meetingrecord.lib.activity.SoftwareRecommend;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.rj.common.R;
import com.nd.rj.common.recommend.view.NdSoftDetailView;
import com.nd.rj.common.recommend.view.RecommendSoftDemo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.server.StandInServers;

/**
 * Software recommend on the app's screen (Settings -> SoftwareRecommend) and on the
 * library's (NdSoftRecommendPlatform.showRecommend -> RecommendSoftDemo), against the recommend
 * stand-in, which lists the apps it was given with their icons and files.
 */
@RunWith(AppTestRunner.class)
public class RecommendJobsTest {
	/**
	 * Created and started in setUp and stopped in tearDown, so each test gets a fresh set of
	 * servers.
	 */
	private StandInServers servers;
	/**
	 * Two different payloads, so a download saved under the wrong app fails the byte-for-byte
	 * comparison in assertDownloaded.
	 */
	private final byte[] agenda = "日程助手安装包".getBytes(StandardCharsets.UTF_8), ledger = "记账本安装包".getBytes(StandardCharsets.UTF_8);

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		// The library-screen tests pass this same id to showRecommend as the string "6005".
		DataController.getInstance().setUpgrade_appid(6005);// as MeetingRecordApp sets it
		// the soft folder is resolved once a process, on this test's storage
		ReflectionHelpers.setStaticField(NdRecommendComFun.class, "SavePath", "");
		// Marked mounted so the recommend code sees usable external storage when it resolves its
		// soft folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		servers = new StandInServers();
		servers.start();
		// The tests rely on the soft ids following the order of adding (日程助手 is 1, 记账本 is 2) and
		// on rows being sorted by descending nSoftSort (2 before 1).
		addApp("日程助手", "效率工具", 2, agenda);
		addApp("记账本", "效率工具", 1, ledger);
	}

	@After
	public void tearDown() {
		servers.stop();
		// SettingsActivity touches the data layer, so its auto sync is stopped and the database
		// closed to leave nothing running for the next test.
		DataController.getInstance().stopAutoSync();
		MainPro.getInstance().CloseDB();
	}

	@Test
	public void twoAppsAreListedAndOneIsOpenedAndDownloadedOnTheAppsScreen() throws Exception {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		settings.findViewById(com.nd.meetingrecord.lib.R.id.software_recommend).performClick();
		SoftwareRecommend screen = started(settings, SoftwareRecommend.class);
		ListView list = screen.findViewById(R.id.lv91SoftList);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("日程助手", title(list, 0));
		assertEquals("记账本", title(list, 1));

		// Position 1 is 记账本, whose nSoftSort of 1 places it second.
		list.performItemClick(null, 1, 1);
		com.nd.meetingrecord.lib.activity.NdSoftDetailView detail = started(screen, com.nd.meetingrecord.lib.activity.NdSoftDetailView.class);
		assertEquals("记账本", ((TextView) detail.findViewById(R.id.titleId)).getText().toString());
		// The sLicense value 免费 is shown wrapped in parentheses.
		assertEquals("(免费)", ((TextView) detail.findViewById(R.id.license)).getText().toString());
		assertShowsItsIcon(detail);
		detail.findViewById(R.id.softDownload).performClick();
		// 记账本 was added second, so its soft id, file name and notification id are all 2.
		assertDownloaded(detail, 2, "记账本", ledger);
	}

	@Test
	public void theLibraryScreenListsTheAppsAndDownloadsFromADetailAndFromARow() throws Exception {
		Activity host = Robolectric.setupActivity(Activity.class);
		// The folder and the two subfolder names are passed as given. The list loads
		// asynchronously, hence the await below.
		NdSoftRecommendPlatform.getInstance().showRecommend(host, "6005", ".91meetingrecord/document", "download", "icon");
		RecommendSoftDemo screen = started(host, RecommendSoftDemo.class);
		ListView list = screen.findViewById(R.id.lv91SoftList);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

		list.performItemClick(null, 0, 0);
		NdSoftDetailView detail = started(screen, NdSoftDetailView.class);
		// tvTitle shows the app's sTypeName, not its name.
		assertEquals("效率工具", ((TextView) detail.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("日程助手", ((TextView) detail.findViewById(R.id.titleId)).getText().toString());
		assertShowsItsIcon(detail);
		detail.findViewById(R.id.softDownload).performClick();
		assertDownloaded(detail, 1, "日程助手", agenda);

		// A row's own download button starts the download straight from the list screen, so the
		// installer intent is looked for on that screen.
		list.getAdapter().getView(1, null, list).findViewById(R.id.SoftDownloadId).performClick();
		assertDownloaded(screen, 2, "记账本", ledger);
	}

	/**
	 * A later visit sends the list version it keeps and adds the apps new since then; the app's
	 * screen leaves out the type "软件推荐", which the library's shows on its own tab.
	 */
	@Test
	public void aLaterVisitAddsTheNewAppsAndOnlyTheLibraryShowsTheRecommendType() throws Exception {
		Activity host = Robolectric.setupActivity(Activity.class);
		ListView list = appsScreen(host).findViewById(R.id.lv91SoftList);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

		// 会议助手 gets the type 软件推荐, which the app's screen filters out. 笔记本 gets sort 0, so it
		// should land last.
		addApp("会议助手", "软件推荐", 3, agenda);
		addApp("笔记本", "效率工具", 0, ledger);
		ListView again = appsScreen(host).findViewById(R.id.lv91SoftList);
		// Three rows means the two first apps plus 笔记本, with 会议助手 left out by type.
		await(() -> again.getAdapter().getCount() == 3);
		assertEquals("笔记本", title(again, 2));

		NdSoftRecommendPlatform.getInstance().showRecommend(host, "6005", ".91meetingrecord/document", "download", "icon");
		// The library's recommend tab holds only the 软件推荐 app added above.
		ListView recommended = started(host, RecommendSoftDemo.class).findViewById(R.id.recommendSoftList);
		assertEquals(1, recommended.getAdapter().getCount());
		assertEquals("会议助手", title(recommended, 0));
	}

	private SoftwareRecommend appsScreen(Activity host) {
		return Robolectric.buildActivity(SoftwareRecommend.class, new Intent(host, SoftwareRecommend.class)).setup().get();
	}

	private void addApp(String name, String type, int sort, byte[] file) throws Exception {
		BufferedImage icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		// Each icon is 16×16 and colored at one pixel by the name's hash, so different apps get
		// different PNG bytes.
		icon.setRGB(0, 0, name.hashCode());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(icon, "png", png);
		servers.recommend.addApp(new JSONObject().put("sSoftName", name).put("sTypeName", type).put("nSoftSort", sort)
				.put("sScompany", "示例软件公司").put("sDsescribe", name + "的介绍").put("sLicense", "免费").put("fRating", 4), png.toByteArray(), file);
	}

	private static void assertShowsItsIcon(Activity detail) {
		ImageView image = detail.findViewById(R.id.image);
		// Passes only if the image was not created from the default smile resource, meaning the
		// downloaded icon was set.
		assertNotEquals(R.drawable.nd_recommend_smile, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	/** The file is downloaded with a notification, then offered to the installer. */
	private static void assertDownloaded(Activity from, int softId, String name, byte[] file) throws Exception {
		// A one-element array lets the lambda store the intent it found.
		Intent[] install = new Intent[1];
		// Waits until the download finishes and the screen starts the installer.
		await(() -> (install[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		// The name is built as soft_<id>_<name>.apk, for example soft_2_记账本.apk.
		assertEquals("soft_" + softId + "_" + name + ".apk", apk.getName());
		assertArrayEquals(file, Files.readAllBytes(apk.toPath()));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the soft id, with ticker text such as "记账本 下载完成".
		assertEquals(name + " 下载完成", shadowOf(nm).getNotification(softId).tickerText.toString());
	}

	private static String title(ListView list, int position) {
		// Passing a null convertView makes the adapter build a fresh row for the position.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.titleId)).getText().toString();
	}

	private static <T extends Activity> T started(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails if the screen started a different activity than expected, before trying to build
		// it.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	private static void await(BooleanSupplier done) throws Exception {
		boolean ok = false;
		// Polls up to 400 times every 25 ms (about 10 s). Between checks it idles the main looper,
		// so results that background work posts can run.
		for (int i = 0; i < 400 && !(ok = done.getAsBoolean()); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ok);
	}
}
