package com.nd.meetingrecord;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nd.crashcollection.lib.CrashHandler;
import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.config.ConfigController;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.ItemInfo;
import com.nd.meetingrecord.lib.entity.NoteInfo;
import com.nd.meetingrecord.main.MainActivity;
import com.nd.meetingrecord.main.MenuFragmentActivity;
import com.nd.rj.common.util.db.IDataBaseRef;
import com.nd.rj.common.util.http.IHttpRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric keeps one class loader for every test of a run, so the app's singletons (database
 * helpers, Oper* classes, platforms) would outlive the Application they were made for. Each test
 * starts from a fresh process state: open databases are closed and those statics are dropped.
 */
public final class AppTestSupport {
	/**
	 * Filled on first use and kept for the whole run. The class loader is shared, so the list
	 * stays valid from one test to the next.
	 */
	private static List<Class<?>> sClasses;

	private AppTestSupport() {
	}

	/**
	 * Goes over every static, non-final field whose type is an app class (com.nd.), Context or
	 * IHttpRequest. Database refs are closed before they are dropped, so no handle outlives its
	 * test.
	 */
	public static void freshProcess() throws Exception {
		for (Class<?> c : appClasses()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				Class<?> t = f.getType();
				// Final statics are skipped, since Field.set throws on a static final field even
				// after setAccessible.
				if (!Modifier.isStatic(m) || Modifier.isFinal(m) || !(t.getName().startsWith("com.nd.")
						|| t == Context.class || t == IHttpRequest.class)) {
					continue;
				}
				f.setAccessible(true);
				Object old = f.get(null);
				if (old instanceof IDataBaseRef) {
					((IDataBaseRef) old).close();
				}
				// Only a class's own-type field that already holds an instance of an eager class
				// is refilled. Anything else becomes null, including an eager field that was null.
				f.set(null, t == c && old != null && isEager(c) ? newInstance(c) : null);
			}
		}
		// Reset last, after the statics, so every test starts on Wi-Fi.
		onWifi();
	}

	/** The launcher activity of the manifest, then the main screen its splash hands on to, set up. */
	public static ActivityController<MenuFragmentActivity> startApp(Context app) throws Exception {
		// screens started before (and not opened by a test) are no longer pending
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// The launcher intent is read from the manifest, so a change of launcher activity shows up
		// here.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Intent next = null;
		// Waits up to 60 × 50 ms = 3 s. It keeps the first intent the splash starts and stops only
		// once the splash is also finishing.
		for (int i = 0; i < 60 && (next == null || !splash.isFinishing()); i++) {
			Thread.sleep(50);
			if (next == null)
				next = shadowOf(splash).getNextStartedActivity();
		}
		assertNotNull("the splash hands on to the main screen", next);
		assertEquals(MenuFragmentActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		ActivityController<MenuFragmentActivity> main = Robolectric.buildActivity(MenuFragmentActivity.class, next).setup();
		// Runs what the main screen posted during setup before the caller looks at it.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** A record as the new-record screen saves it: one main text item, through DataController. */
	public static NoteInfo addRecord(String title, String beginTime) {
		NoteInfo note = new NoteInfo();
		note.setNoteTitle(title);
		note.begin_time = beginTime;
		note.end_time = beginTime;
		ItemInfo item = new ItemInfo();
		item.item_id = PubFunction.GetGUID();
		item.item_ext = "txt";
		item.item_type = Const.ITEM_TYPE.NI_MAIN;
		item.item_title = title;
		note.items = new ArrayList<ItemInfo>();
		note.items.add(item);
		// addTextNote gives 0 on success; any other value fails the test here.
		assertEquals(0, DataController.getInstance().addTextNote(note));
		return note;
	}

	/** A device on Wi-Fi, as the host's default network has no type name. */
	public static void onWifi() {
		Context ctx = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// mTypeName has no public setter, so it is set by reflection.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	/** The page a browser screen loads, fetched as the WebView would (Robolectric's loads nothing): an HTML page. */
	public static String webPage(String url) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		assertEquals(url, 200, c.getResponseCode());
		assertTrue(c.getContentType().startsWith("text/html"));
		// The body is decoded as UTF-8 whatever charset the header names.
		return new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
	}

	/** Their getInstance() hands out a field set at class load, so a new one is made here. */
	private static boolean isEager(Class<?> c) {
		return c == DataController.class || c == ConfigController.class || c == CrashHandler.class;
	}

	private static Object newInstance(Class<?> c) throws Exception {
		Constructor<?> k = c.getDeclaredConstructor();
		k.setAccessible(true);
		return k.newInstance();
	}

	private static synchronized List<Class<?>> appClasses() throws Exception {
		if (sClasses == null) {
			String app = "com/nd/meetingrecord/main/MainActivity.class";
			// MainActivity.class lies five levels below the class-path root
			// (com/nd/meetingrecord/main/), hence five getParent() calls. Paths.get needs the
			// classes in a directory, not a jar.
			Path root = Paths.get(AppTestSupport.class.getClassLoader().getResource(app).toURI()).getParent()
					.getParent().getParent().getParent().getParent();
			try (Stream<Path> s = Files.walk(root.resolve("com/nd"))) {
				List<String> names = s.map(p -> root.relativize(p).toString()).filter(n -> n.endsWith(".class"))
						.map(n -> n.substring(0, n.length() - 6).replace(File.separatorChar, '.'))
						.collect(Collectors.toList());
				sClasses = new java.util.ArrayList<Class<?>>();
				for (String n : names) {
					// Loaded with initialize=false, so listing runs no static initializer. Reading
					// a field later does.
					sClasses.add(Class.forName(n, false, AppTestSupport.class.getClassLoader()));
				}
			}
		}
		return sClasses;
	}
}
