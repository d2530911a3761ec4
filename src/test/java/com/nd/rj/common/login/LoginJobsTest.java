/*
 * Drives the login and registration screens end to end against the sign-in server run by
 * StandInServers. Accounts are created on that server, screens are opened by clicking through from
 * MenuFragmentActivity, and results are checked in DataController, LoginPro, the database files
 * and the menu's text views. Tab activities, started screens and web pages are built from the
 * intents the screens start. Private popups and the passport helper are reached by reflection.
 * setUp gives every test a fresh process and running servers; tearDown closes sync, the database
 * and the servers.
 */
package com.nd.rj.common.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.webkit.WebView;

import com.nd.meetingrecord.AppTestRunner;
import com.nd.meetingrecord.AppTestSupport;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.main.MenuFragmentActivity;
import com.nd.rj.common.R;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.login.view.NdCommonRegist;
import com.nd.rj.common.login.view.NdLogin;
import com.nd.rj.common.login.view.NdOpenUrl;
import com.nd.rj.common.login.view.NdRegist;
import com.nd.rj.common.login.view.NdRegistMobile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubs.server.SignIn;
import stubs.server.StandInServers;

/**
 * Logging in and registering as a new user meets them: the menu's user name opens the login
 * screen, which signs in through the 91 passport (binary packets), the OAP cookie login and UAP,
 * then the meeting server; registering by e-mail or phone; switching between saved accounts; the silent login of a
 * restarted app; the forgotten-password and agreement pages. All against the sign-in stand-ins.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = LoginJobsTest.ShadowLayoutTabActivity.class)
public class LoginJobsTest {
	/**
	 * PASSWORD has eight characters. The registration test swaps in a five-character value to get
	 * the illegal-password toast.
	 */
	private static final String MAIL = "lin.wei@mail.example", PHONE = "13912345678", PASSWORD = "secret77";
	private Context app;
	private StandInServers servers;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		app = RuntimeEnvironment.getApplication();
		// AsyncTask work runs inline on the calling thread, so it completes within the click.
		// Anything it posts to the main looper still needs idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		servers = new StandInServers();
		servers.start();
	}

	@After
	public void tearDown() {
		// Same shutdown order as restart below: sync, then database, then the servers.
		DataController.getInstance().stopAutoSync();
		MainPro.getInstance().CloseDB();
		servers.stop();
	}

	// ---- log in, switch account, silent login

	@Test
	public void logInFromTheMenuAfterAWrongPasswordAndTheGuestRecordBecomesTheUsers() throws Exception {
		SignIn.Account lin = servers.signIn.addAccount(MAIL, PASSWORD, false, "林伟", false);
		MenuFragmentActivity main = startApp();
		AppTestSupport.addRecord("项目评审会", "2026-12-03 14:00:00");
		// A record added as guest lives in meeting_0.db.
		assertTrue(app.getDatabasePath("meeting_0.db").exists());

		NdLogin login = openLogin(main);
		// After the wrong password the toast is shown, the screen stays open and no user is set.
		logIn(login, MAIL, "wrong77", true);
		assertEquals("用户不存在或者密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertNull(DataController.getInstance().getUserInfo());

		logIn(login, MAIL, PASSWORD, true);
		assertTrue(login.isFinishing());
		assertEquals(lin.uid, DataController.getInstance().getUid());
		assertTrue(DataController.getInstance().isLogin());
		assertEquals(MAIL, text(main, com.nd.meetingrecord.main.R.id.tvUser));
		assertEquals("林伟", LoginPro.getInstance(app).getUserByUserName(MAIL).getUserNickName());
		// After login the user's database exists and the guest one is gone. The count of 1 shows
		// the guest record now belongs to the user.
		assertTrue(app.getDatabasePath("meeting_" + lin.uid + ".db").exists());
		assertFalse(app.getDatabasePath("meeting_0.db").exists());
		assertEquals(1, MainPro.getInstance().GetNoteListCount(""));
		assertEquals("1", text(main, com.nd.meetingrecord.main.R.id.tvMRCount));
	}

	@Test
	public void switchToTheOtherSavedAccountAndBackReloadsTheData() throws Exception {
		SignIn.Account lin = servers.signIn.addAccount(MAIL, PASSWORD, false, "林伟", false);
		SignIn.Account wang = servers.signIn.addAccount(PHONE, PASSWORD, false, "王芳", true);
		MenuFragmentActivity main = startApp();
		logIn(openLogin(main), MAIL, PASSWORD, true);
		AppTestSupport.addRecord("预算讨论", "2026-12-03 14:00:00");
		// Logging in as the second account switches to its own database, which has no records, so
		// the count reads 0.
		logIn(openLogin(main), PHONE, PASSWORD, true);
		assertEquals(wang.uid, DataController.getInstance().getUid());
		assertEquals("0", text(main, com.nd.meetingrecord.main.R.id.tvMRCount));

		// The last account comes filled in with its saved password; the other is in the drop-down.
		NdLogin login = openLogin(main);
		assertEquals(PHONE, ((EditText) login.findViewById(R.id.etAccount)).getText().toString());
		// The password field holds a fixed mask of seven characters, not the eight of the real
		// password.
		assertEquals("*******", ((EditText) login.findViewById(R.id.etPassword)).getText().toString());
		chooseSaved(login, MAIL);
		login.findViewById(R.id.login).performClick();
		idle();
		assertTrue(login.isFinishing());
		assertEquals(lin.uid, DataController.getInstance().getUid());
		assertEquals(MAIL, text(main, com.nd.meetingrecord.main.R.id.tvUser));
		// Switching back reloads the first account's database, where the record added earlier
		// still counts 1.
		assertEquals("1", text(main, com.nd.meetingrecord.main.R.id.tvMRCount));

		login = openLogin(main);
		chooseSaved(login, PHONE);
		login.findViewById(R.id.login).performClick();
		idle();
		assertEquals(wang.uid, DataController.getInstance().getUid());
		assertEquals(PHONE, text(main, com.nd.meetingrecord.main.R.id.tvUser));
		assertEquals("0", text(main, com.nd.meetingrecord.main.R.id.tvMRCount));
	}

	@Test
	public void aRestartedAppLogsInAgainSilentlyAndARefusedTicketOpensTheLoginScreen() throws Exception {
		SignIn.Account lin = servers.signIn.addAccount(MAIL, PASSWORD, false, "林伟", false);
		logIn(openLogin(startApp()), MAIL, PASSWORD, true);

		// The app closes without logging out, so the account and its ticket stay saved.
		restart();
		MenuFragmentActivity main = startApp();
		assertEquals(MAIL, text(main, com.nd.meetingrecord.main.R.id.tvUser));
		// After the restart the saved name is shown, but the user is not logged in until a sync
		// asks for it.
		assertFalse(DataController.getInstance().isLogin());
		main.findViewById(com.nd.meetingrecord.main.R.id.flSync).performClick();
		idle();
		assertTrue(DataController.getInstance().isLogin());
		assertEquals(lin.uid, DataController.getInstance().getUid());
		// No activity was started, so the silent login needed no login screen.
		assertNull(shadowOf(main).getNextStartedActivity());

		// The sign-in service forgot its tickets: the login screen opens with the account.
		servers.stop();
		// A new StandInServers keeps nothing from the old one, so the saved ticket is refused.
		servers = new StandInServers();
		servers.start();
		restart();
		main = startApp();
		main.findViewById(com.nd.meetingrecord.main.R.id.flSync).performClick();
		idle();
		assertEquals(app.getString(R.string.nd_login_ticket_404), ShadowToast.getTextOfLatestToast());
		assertFalse(DataController.getInstance().isLogin());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(NdLogin.class.getName(), next.getComponent().getClassName());
		// The login screen receives the saved account as a UserInfo extra under "USER".
		assertEquals(MAIL, ((UserInfo) next.getSerializableExtra("USER")).getUserName());
	}

	@Test
	public void loginScreenRefusesEmptyFieldsDeletesASavedAccountAndBackChangesNothing() throws Exception {
		servers.signIn.addAccount(MAIL, PASSWORD, false, "林伟", false);
		MenuFragmentActivity main = startApp();
		logIn(openLogin(main), MAIL, PASSWORD, true);

		NdLogin login = openLogin(main);
		((EditText) login.findViewById(R.id.etPassword)).setText("");
		login.findViewById(R.id.login).performClick();
		assertEquals(app.getString(R.string.nd_empty_account), ShadowToast.getTextOfLatestToast());

		login.findViewById(R.id.btn_drop_down).performClick();
		View row = savedRow(login, MAIL);
		// The row's delete button asks for confirmation. The positive button removes the only
		// saved account and clears the account field.
		row.findViewById(R.id.btnDel).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, LoginPro.getInstance(app).getUserList().size());
		assertEquals("", ((EditText) login.findViewById(R.id.etAccount)).getText().toString());

		long uid = DataController.getInstance().getUid();
		// Back finishes the login screen and leaves the logged-in user unchanged.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(login.isFinishing());
		assertEquals(uid, DataController.getInstance().getUid());
	}

	// ---- register, forgotten password

	@Test
	public void registerAnEmailAccountAndBeLoggedIn() throws Exception {
		MenuFragmentActivity main = startApp();
		AppTestSupport.addRecord("项目评审会", "2026-12-03 14:00:00");
		// Tag "2" is the e-mail registration tab.
		NdRegist mail = tab(openRegister(openLogin(main)), "2", NdRegist.class);
		fill(mail, R.id.etAccount, MAIL);
		fill(mail, R.id.etPassword, PASSWORD);
		fill(mail, R.id.etNickname, "林伟");
		mail.findViewById(R.id.registStart).performClick();
		idle();

		// showedToast looks at every toast shown, so it still passes if a later toast followed the
		// success message.
		assertTrue(ShadowToast.showedToast(app.getString(R.string.nd_regist_success)));
		SignIn.Account lin = servers.signIn.account(MAIL);
		assertNotNull(lin);
		assertEquals("林伟", lin.nickname);
		assertEquals(lin.uid, DataController.getInstance().getUid());
		assertTrue(DataController.getInstance().isLogin());
		assertEquals(MAIL, text(main, com.nd.meetingrecord.main.R.id.tvUser));
		// The guest record made before registering now counts for the new user.
		assertEquals(1, MainPro.getInstance().GetNoteListCount(""));
		assertTrue(LoginPro.getInstance(app).getUserByUserName(MAIL).getIsSaveAccount());
	}

	@Test
	public void registerAPhoneAccountWithTheSmsCodeThenLogIn() throws Exception {
		MenuFragmentActivity main = startApp();
		NdRegistMobile mobile = tab(openRegister(openLogin(main)), "1", NdRegistMobile.class);
		fill(mobile, R.id.etMobile, PHONE);
		// Asking for a code switches the form from its first step to its second.
		mobile.findViewById(R.id.getCode).performClick();
		idle();
		assertEquals(View.VISIBLE, mobile.findViewById(R.id.rLayout2).getVisibility());
		assertEquals(View.GONE, mobile.findViewById(R.id.rLayout1).getVisibility());

		// The code typed into the field with id etAccount on step two must be the one the server
		// sent to this number.
		fill(mobile, R.id.etAccount, servers.signIn.smsCode(PHONE));
		fill(mobile, R.id.etPassword, PASSWORD);
		fill(mobile, R.id.etNickname, "王芳");
		mobile.findViewById(R.id.registFinish).performClick();
		idle();
		SignIn.Account wang = servers.signIn.account(PHONE);
		assertTrue(wang.phone);
		// After a successful registration the server no longer holds a code for the number.
		assertNull(servers.signIn.smsCode(PHONE));

		// Back on the login screen with the new phone account filled in.
		Intent next = shadowOf(mobile).getNextStartedActivity();
		NdLogin login = Robolectric.buildActivity(NdLogin.class, next).setup().get();
		assertEquals(PHONE, ((EditText) login.findViewById(R.id.etAccount)).getText().toString());
		logIn(login, PHONE, PASSWORD, true);
		assertTrue(login.isFinishing());
		assertEquals(wang.uid, DataController.getInstance().getUid());
		assertEquals(PHONE, text(main, com.nd.meetingrecord.main.R.id.tvUser));
	}

	@Test
	public void registrationRefusesBadInputATakenAddressAndAWrongSmsCode() throws Exception {
		servers.signIn.addAccount(MAIL, PASSWORD, false, "林伟", false);
		NdCommonRegist reg = openRegister(openLogin(startApp()));
		NdRegist mail = tab(reg, "2", NdRegist.class);
		fill(mail, R.id.etNickname, "林伟");
		fill(mail, R.id.etPassword, PASSWORD);
		fill(mail, R.id.etAccount, "lin.wei");
		// Each check is refused on the screen with its toast: account name, then short password,
		// then unchecked agreement. Only the taken address reaches the server.
		assertToastOnClick(mail, R.id.registStart, R.string.nd_ui_illegal_name);
		fill(mail, R.id.etAccount, "new@mail.example");
		fill(mail, R.id.etPassword, "short");
		assertToastOnClick(mail, R.id.registStart, R.string.nd_ui_illegal_password);
		fill(mail, R.id.etPassword, PASSWORD);
		((CheckBox) mail.findViewById(R.id.agree)).setChecked(false);
		assertToastOnClick(mail, R.id.registStart, R.string.nd_91_clause_error);
		((CheckBox) mail.findViewById(R.id.agree)).setChecked(true);
		fill(mail, R.id.etAccount, MAIL);
		mail.findViewById(R.id.registStart).performClick();
		idle();
		assertEquals("帐号已存在", ShadowToast.getTextOfLatestToast());
		// A refused registration leaves no user logged in.
		assertNull(DataController.getInstance().getUserInfo());

		NdRegistMobile mobile = tab(reg, "1", NdRegistMobile.class);
		fill(mobile, R.id.etMobile, "12345");
		assertToastOnClick(mobile, R.id.getCode, R.string.nd_no_phoneNum_error2);
		fill(mobile, R.id.etMobile, PHONE);
		mobile.findViewById(R.id.getCode).performClick();
		idle();
		// Picks a code that cannot be the real one: "111111" if the server sent "000000",
		// otherwise "000000".
		fill(mobile, R.id.etAccount, "000000".equals(servers.signIn.smsCode(PHONE)) ? "111111" : "000000");
		fill(mobile, R.id.etPassword, PASSWORD);
		fill(mobile, R.id.etNickname, "王芳");
		assertToastOnClick(mobile, R.id.registFinish, R.string.nd_code_wrong);
		// The wrong code created no account on the server.
		assertNull(servers.signIn.account(PHONE));
	}

	@Test
	public void aRegisteredPhoneGoesToTheLoginScreenWithTheAccountFixed() throws Exception {
		servers.signIn.addAccount(PHONE, PASSWORD, false, "王芳", true);
		NdRegistMobile mobile = tab(openRegister(openLogin(startApp())), "1", NdRegistMobile.class);
		fill(mobile, R.id.etMobile, PHONE);
		mobile.findViewById(R.id.getCode).performClick();
		idle();
		assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());
		NdLogin login = Robolectric.buildActivity(NdLogin.class, shadowOf(mobile).getNextStartedActivity()).setup().get();
		// For a phone already registered, the login screen shows the account as fixed text and
		// hides the account entry and the register button.
		assertEquals(String.format(app.getString(R.string.nd_account2), PHONE), text(login, R.id.textView11));
		assertEquals(View.GONE, login.findViewById(R.id.linearLayout1).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.regist).getVisibility());
	}

	@Test
	public void forgottenPasswordAndAgreementOpenTheirPages() throws Exception {
		NdLogin login = openLogin(startApp());
		login.findViewById(R.id.tvForgetPassword).performClick();
		String forget = page(login);
		// Only the start of the forgotten-password address is fixed. webPage then fetches the page
		// to check its content.
		assertTrue(forget.startsWith("https://login.example/uaplogin/forget/email?"));
		assertTrue(AppTestSupport.webPage(forget).contains("找回密码"));

		NdRegist mail = tab(openRegister(login), "2", NdRegist.class);
		mail.findViewById(R.id.tv91Clause).performClick();
		String agreement = page(mail);
		assertEquals("https://register.example/WebStaticPage/xieyi.html", agreement);
		assertTrue(AppTestSupport.webPage(agreement).contains("用户协议"));
	}

	// ---- helpers

	/** The launcher activity, then the main screen its splash hands on to. */
	private MenuFragmentActivity startApp() throws Exception {
		return AppTestSupport.startApp(app).get();
	}

	private static void restart() throws Exception {
		// Sync stops before the database closes, and both happen before the process is reset.
		DataController.getInstance().stopAutoSync();
		MainPro.getInstance().CloseDB();
		AppTestSupport.freshProcess();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The menu's user name opens the login screen. */
	private static NdLogin openLogin(MenuFragmentActivity main) {
		main.findViewById(com.nd.meetingrecord.main.R.id.tvUser).performClick();
		// getNextStartedActivity removes the intent, so each call of this helper sees only the
		// latest click's screen.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(NdLogin.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(NdLogin.class, next).setup().get();
	}

	private static NdCommonRegist openRegister(NdLogin login) {
		login.findViewById(R.id.regist).performClick();
		// The register button finishes the login screen as it starts registration.
		assertTrue(login.isFinishing());
		return Robolectric.buildActivity(NdCommonRegist.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	/** The activity of a tab ("1" phone, "2" e-mail), started from the tab's intent as its TabHost would. */
	private static <T extends Activity> T tab(NdCommonRegist reg, String tag, Class<T> c) {
		// The tab's spec is found by tag, and its content intent names the tab's activity class,
		// which is checked before building it.
		Intent intent = shadowOf(shadowOf(reg.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		assertEquals(c.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/**
	 * Robolectric's TabActivity hands out a detached TabHost of its own and starts no tab
	 * activities; here getTabHost is the TabHost of the layout, as on a device, and a test starts
	 * the activity of a tab from the tab's intent.
	 */
	@Implements(TabActivity.class)
	public static class ShadowLayoutTabActivity extends ShadowTabActivity {
		@RealObject
		private TabActivity real;

		@Implementation
		@Override
		protected TabHost getTabHost() {
			// real is the TabActivity being shadowed. The TabHost inflated from its layout is
			// returned, so tab specs added by the activity are the ones found.
			return (TabHost) real.findViewById(android.R.id.tabhost);
		}
	}

	/**
	 * Types the account and password as a person does, by which time the passport talk that the
	 * login screen opened has been set up, then logs in.
	 */
	private static void logIn(NdLogin login, String account, String password, boolean save) throws Exception {
		fill(login, R.id.etAccount, account);
		fill(login, R.id.etPassword, password);
		((CheckBox) login.findViewById(R.id.cbSavePassword)).setChecked(save);
		// Waits for the passport helper only after both fields are filled, just before the click.
		waitForPassportTalk();
		login.findViewById(R.id.login).performClick();
		idle();
	}

	private static void waitForPassportTalk() throws Exception {
		Field f = NdLogin91Platform.class.getDeclaredField("mLogin91Assistant");
		f.setAccessible(true);
		Field i = NdLogin91Platform.class.getDeclaredField("mInstance");
		i.setAccessible(true);
		// mInstance must already be set: Field.get on an instance field with a null object throws
		// NullPointerException.
		NdLogin91Assistant assistant = (NdLogin91Assistant) f.get(i.get(null));
		// Returns after at most 100 polls of 50 ms (5 s), whether the helper is ready or not.
		for (int n = 0; n < 100 && !assistant.isInitSuccessful(); n++)
			Thread.sleep(50);
	}

	/** Opens the drop-down of saved accounts and picks one. */
	private static void chooseSaved(NdLogin login, String account) throws Exception {
		login.findViewById(R.id.btn_drop_down).performClick();
		savedRow(login, account).performClick();
		assertEquals(account, ((EditText) login.findViewById(R.id.etAccount)).getText().toString());
	}

	private static View savedRow(NdLogin login, String account) throws Exception {
		Field f = NdLogin.class.getDeclaredField("mUserPopup");
		f.setAccessible(true);
		// mUserPopup is private; its content view holds the list of saved accounts.
		ListView list = (ListView) ((android.widget.PopupWindow) f.get(login)).getContentView().findViewById(R.id.lvUserList);
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			// Each row is built fresh from the adapter with no view to reuse. The row whose tvMail
			// text equals the account is returned.
			View row = list.getAdapter().getView(p, null, list);
			if (account.equals(((TextView) row.findViewById(R.id.tvMail)).getText().toString()))
				return row;
		}
		// Fails the test when no saved account matches.
		throw new AssertionError(account + " is not in the drop-down");
	}

	private static String page(Activity from) {
		// Builds the web screen from the intent the previous screen started, and returns the last
		// address its WebView loaded.
		NdOpenUrl web = Robolectric.buildActivity(NdOpenUrl.class, shadowOf(from).getNextStartedActivity()).setup().get();
		return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	/**
	 * Not static because it needs app to resolve the expected toast text.
	 */
	private void assertToastOnClick(Activity a, int button, int message) {
		a.findViewById(button).performClick();
		idle();
		assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
	}

	private static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
