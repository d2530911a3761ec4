/*
 * Exercises sharing a meeting record to organisation members and the entry points of
 * NdOapManagePlatform, in Robolectric, against servers started for each test: the member tree,
 * recent contacts, adding members, choosing contacts, organisation screens and fragments, and
 * projects. Screens are chained by hand: next() takes the intent an activity last started, copies
 * it through a Parcel and builds the target, and returnTo() hands the child's result back to the
 * parent. Most tests sign in through signInAs, which creates a session and opens the user's
 * database without a login screen; only the share test logs in through NdLogin. Phone serves fixed
 * contact rows for the import screens, waitUntil polls for work the screens run on their own
 * threads, and idle() drains the main looper.
 */
package com.nd.rj.common.oap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.meetingrecord.AppTestRunner;
import com.nd.meetingrecord.AppTestSupport;
import com.nd.meetingrecord.lib.activity.AddNewMeetingRecordActivity;
import com.nd.meetingrecord.lib.activity.MeetingRecordViewActivity;
import com.nd.meetingrecord.lib.activity.ShareOapUseChooseShow;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.CatalogShare;
import com.nd.meetingrecord.main.MenuFragmentActivity;
import com.nd.rj.common.login.NdLogin91Assistant;
import com.nd.rj.common.login.NdLogin91Platform;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.login.view.NdLogin;
import com.nd.rj.common.oap.entity.ContactInfo;
import com.nd.rj.common.oap.entity.OapGroupInfo;
import com.nd.rj.common.oap.entity.OapUser;
import com.nd.rj.common.oap.entity.ProjectInfo;
import com.nd.rj.common.oap.entity.project.MemberInfo;
import com.nd.rj.common.oap.entity.UseUser;
import com.nd.rj.common.oap.view.NdOapAddMember;
import com.nd.rj.common.oap.view.NdOapAddMemberSuccess;
import com.nd.rj.common.oap.view.NdOapAddOrg;
import com.nd.rj.common.oap.view.NdOapAddSimpleMember;
import com.nd.rj.common.oap.view.NdOapImportContact;
import com.nd.rj.common.oap.view.NdOapManageActivity;
import com.nd.rj.common.oap.view.NdOapManageEmpty;
import com.nd.rj.common.oap.view.NdOapUnitInfo;
import com.nd.rj.common.oap.view.NdOapWeb;
import com.nd.rj.common.oap.view.OapAddNewAcc;
import com.nd.rj.common.oap.view.OapTreeShow;
import com.nd.rj.common.oap.view.OapUseChooseShow;
import com.nd.rj.common.oap.view.project.NdOapAddProjectActivity;
import com.nd.rj.common.oap.view.project.NdOapSelectProjectActivity;
import com.nd.rj.common.oap.view.tree.Node;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.Service;
import stubs.server.SignIn;
import stubs.server.StandInServers;

/**
 * Sharing a record to organisation members, and the entry points of NdOapManagePlatform,
 * against the OAP, todo and team stand-ins (organisation data stubs/server/org.json: 示例科技 with
 * 张伟 as admin, 王芳, 李娜, 刘洋, 陈静; 星河设计 with 张伟 and 赵敏).
 */
@RunWith(AppTestRunner.class)
public class OapJobsTest {
	private Context app;
	private StandInServers servers;
	/**
	 * A plain FragmentActivity that launches the platform's screens and hosts its fragments.
	 */
	private Activity host;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		app = RuntimeEnvironment.getApplication();
		servers = new StandInServers();
		servers.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Each row is contact id, mime type suffix and data1: two contacts, one with a phone
		// number and one with an email address.
		Phone.rows = new String[][] { { "1", "name", "王小明" }, { "1", "phone_v2", "138 0000 1111" },
				{ "2", "name", "李雷" }, { "2", "email_v2", "lilei@mail.example" } };
		// Registered under the contacts authority, so the import screens' queries reach
		// Phone.query.
		Robolectric.setupContentProvider(Phone.class, "com.android.contacts");
	}

	@After
	public void tearDown() {
		DataController.getInstance().stopAutoSync();
		servers.stop();
		// signInAs opens the database, so it is closed here for the next test's fresh process.
		MainPro.getInstance().CloseDB();
	}

	// ---- job: a record's share button -> recent contacts -> two from the tree, one from the phone

	@Test
	public void shareRecordWithTwoFromTreeAndOneFromPhone() throws Exception {
		ActivityController<MenuFragmentActivity> main = startApp();
		logIn(main.get(), "zhangwei@org.example", "zhangwei1");
		click(main.get().findViewById(com.nd.meetingrecord.lib.R.id.btnAdd));
		AddNewMeetingRecordActivity add = next(main.get(), AddNewMeetingRecordActivity.class);
		((EditText) add.findViewById(com.nd.meetingrecord.lib.R.id.etNewMeetingRecord)).setText("季度总结会");
		click(add.findViewById(com.nd.meetingrecord.lib.R.id.btnSave));
		// Pausing and resuming the main screen reloads its list, which then includes the saved
		// record.
		main.pause().resume();
		ExpandableListView records = (ExpandableListView) main.get().findViewById(com.nd.meetingrecord.lib.R.id.elvMeetingRecord);
		// The list fills on another thread, so this polls until the single group appears.
		waitUntil(() -> records.getExpandableListAdapter().getGroupCount() == 1);
		click(records.getExpandableListAdapter().getChildView(0, 0, false, null, records));
		MeetingRecordViewActivity record = next(main.get(), MeetingRecordViewActivity.class);
		String noteId = record.getIntent().getStringExtra("note_id");
		click(record.findViewById(com.nd.meetingrecord.lib.R.id.btnShare));

		ShareOapUseChooseShow share = next(record, ShareOapUseChooseShow.class);
		ListView recent = (ListView) share.findViewById(R.id.contactList);
		// The recent contacts come from the server asynchronously; two are expected.
		waitUntil(() -> recent.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("王芳", "李总"), useNames(recent.getAdapter()));

		click(share.findViewById(R.id.add_acc));
		OapAddNewAcc acc = next(share, OapAddNewAcc.class);
		click(acc.findViewById(R.id.tvlin));
		ListView orgs = (ListView) acc.findViewById(R.id.bind_use_list);
		assertEquals(3, orgs.getAdapter().getCount()); // 两个组织和“新建组织”
		// Clicking the first organisation's radio button opens its member tree.
		click(orgs.getAdapter().getView(0, null, orgs).findViewById(R.id.item_radio_btn));

		OapTreeShow tree = next(acc, OapTreeShow.class);
		ListFragment struct = tree(tree);
		assertEquals(Arrays.asList("示例科技有限公司", "研发部", "市场部", "未分组"), texts(struct));
		clickNode(struct, "研发部");
		// Opening a department loads its members asynchronously, so this waits until a member node
		// appears.
		waitUntil(() -> texts(struct).contains("王芳"));
		clickNode(struct, "王芳");
		clickNode(struct, "未分组");
		clickNode(struct, "陈静");

		EditText search = (EditText) tree.findViewById(R.id.etSearchCondition);
		// A search with no match still shows the empty search list; clearing the text hides it
		// again.
		search.setText("孙七");
		ListView found = (ListView) tree.findViewById(R.id.search_list);
		assertEquals(View.VISIBLE, found.getVisibility());
		assertEquals(0, found.getAdapter().getCount());
		search.setText("");
		assertEquals(View.GONE, found.getVisibility());
		// The title counts the picks: two members from the tree.
		assertEquals("选择成员(2)", ((TextView) tree.findViewById(R.id.tvTitle)).getText().toString());
		click(tree.findViewById(R.id.tvFinish));
		returnTo(acc, tree);
		assertTrue(acc.isFinishing());

		click(share.findViewById(R.id.add_acc));
		acc = next(share, OapAddNewAcc.class);
		click(acc.findViewById(R.id.tv2));
		NdOapImportContact phone = next(acc, NdOapImportContact.class);
		((EditText) phone.findViewById(R.id.etSearchCondition)).setText("wxm");
		idle();
		ListView contacts = (ListView) phone.findViewById(R.id.contactList);
		assertEquals(1, contacts.getAdapter().getCount());
		click(contacts.getAdapter().getView(0, null, contacts));
		click(phone.findViewById(R.id.tvDo));
		returnTo(acc, phone);

		// Confirming the share stores one CatalogShare per pick for the note.
		click(share.findViewById(com.nd.meetingrecord.lib.R.id.btnTopRight));
		returnTo(record, share);
		Map<String, CatalogShare> shares = new HashMap<String, CatalogShare>();
		List<CatalogShare> list = new ArrayList<CatalogShare>();
		MainPro.getInstance().getCatalogShareList(DataController.getInstance().getUid(), "", noteId, list);
		for (CatalogShare s : list) {
			shares.put(s.share_to_name, s);
			// Each new share is pending upload: sync_state 1.
			assertEquals(1, s.sync_state);
		}
		assertEquals(3, shares.size());
		assertEquals(servers.signIn.account("wangfang@org.example").uid, shares.get("王芳").shared_to);
		assertEquals(servers.signIn.account("chenjing@org.example").uid, shares.get("陈静").shared_to);
		// The phone contact's number "138 0000 1111" is stored without spaces as "13800001111".
		assertEquals("13800001111", shares.get("王小明").contact);

		// 下次同步时上传
		assertEquals(0, MainPro.getInstance()._UpLoadCatalogShare(app, null, new StringBuilder()));
		// After the upload returns 0, no share is left pending for the user.
		assertTrue(MainPro.getInstance().getUnSynCatalogShare(DataController.getInstance().getUid()).isEmpty());
	}

	// ---- job: startOapTree picks members of the user's unit (found by pinyin search)

	@Test
	public void oapTreePicksMemberFoundBySearch() throws Exception {
		UserInfo me = signInAs("zhangwei@org.example");
		final ArrayList<OapUser> picked = new ArrayList<OapUser>();
		NdOapManagePlatform.getInstance().startOapTree(host, me, null, false, new NdOapMisCallbackListener.ISelectMemberListener() {
			@Override
			public void onFinished(ArrayList<OapUser> selectList) {
				picked.addAll(selectList);
			}
		});
		OapTreeShow tree = next(host, OapTreeShow.class);
		// tree() waits until the tree list has nodes before the search runs.
		tree(tree);
		((EditText) tree.findViewById(R.id.etSearchCondition)).setText("liuy");
		ListView found = (ListView) tree.findViewById(R.id.search_list);
		assertEquals(1, found.getAdapter().getCount());
		// The row's own check box makes the pick; clicking the row itself is not used.
		click(found.getAdapter().getView(0, null, found).findViewById(R.id.searchCheck));
		click(tree.findViewById(R.id.tvFinish));
		assertEquals(1, picked.size());
		assertEquals("刘洋", picked.get(0).username);
		// The pick carries the member's name and uid as the server returned them.
		assertEquals("504", picked.get(0).uid);
	}

	/** Members come a page of 20 at a time; one in two departments does not make the next page skip anyone. */
	@Test
	public void oapTreeFindsAMemberOnTheSecondPage() throws Exception {
		// Puts one existing member in two departments, the case the paging must not miscount.
		servers.org.user(502).put("depts", new JSONArray().put(11).put(12));
		// Adds 16 members to the unit; the last one gets a distinct name, so finding it proves the
		// later page was loaded.
		for (int i = 0; i < 16; i++)
			servers.org.addUser(1001, "m" + i + "@org.example", 9000 + i, i < 15 ? "成员" + i : "末位", "member");
		UserInfo me = signInAs("zhangwei@org.example");
		NdOapManagePlatform.getInstance().startOapTree(host, me, null, false, list -> {});
		OapTreeShow tree = next(host, OapTreeShow.class);
		tree(tree);
		((EditText) tree.findViewById(R.id.etSearchCondition)).setText("末位");
		assertEquals(1, ((ListView) tree.findViewById(R.id.search_list)).getAdapter().getCount());
	}

	/** The tree's unit sync stores the departments first; the members are still all asked for, not only those changed since. */
	@Test
	@SuppressWarnings("unchecked")
	public void oapTreeAsksForEveryMemberAfterStoringTheDepartments() throws Exception {
		final List<String> since = new ArrayList<String>();
		((Map<String, List<Service>>) ReflectionHelpers.getField(servers, "hosts")).get("oap.service.example").add(0, call -> {
			if (call.path.equals("unit/deptusers"))
				since.add(String.valueOf(call.query.get("updatetime")));
			return false;
		});
		UserInfo me = signInAs("zhangwei@org.example");
		NdOapManagePlatform.getInstance().startOapTree(host, me, null, false, list -> {});
		tree(next(host, OapTreeShow.class));
		// String.valueOf(null) gives "null", so the first member request carried no updatetime
		// even after the departments were stored.
		assertEquals("null", since.get(0));
	}

	// ---- job: startAddAccept offers the recent contacts of the todo server

	@Test
	public void addAcceptPicksRecentContact() throws Exception {
		UserInfo me = signInAs("zhangwei@org.example");
		final ArrayList<UseUser> picked = new ArrayList<UseUser>();
		NdOapManagePlatform.getInstance().startAddAccept(host, me, new ArrayList<UseUser>(), new NdOapMisCallbackListener.IAddAcceptListener() {
			@Override
			public void onFinished(ArrayList<UseUser> selectList) {
				picked.addAll(selectList);
			}
		});
		OapUseChooseShow choose = next(host, OapUseChooseShow.class);
		ListView list = (ListView) choose.findViewById(R.id.contactList);
		// The recent contacts load asynchronously; two are expected for this user.
		waitUntil(() -> list.getAdapter().getCount() == 2);
		// Row 0's contact-method field shows the organisation's name instead of a phone number or
		// email.
		assertEquals("示例科技有限公司", ((TextView) row(list, 0).findViewById(R.id.tvContactMethod)).getText().toString());
		click(row(list, 1));
		click(choose.findViewById(R.id.tvDo));
		assertEquals(1, picked.size());
		assertEquals("李总", picked.get(0).name);
		assertEquals("13900000000", picked.get(0).contactinfo);
	}

	/** After another user signs in, the recent contacts are asked for with that user's session. */
	@Test
	public void addAcceptAfterASwitchOffersTheNewUsersContacts() throws Exception {
		UserInfo wang = signInAs("wangfang@org.example");
		NdOapManagePlatform.getInstance().startAddAccept(host, wang, new ArrayList<UseUser>(), list -> {});
		OapUseChooseShow none = next(host, OapUseChooseShow.class);
		// This user has no recent contacts, and the chooser finishes on its own, which is awaited
		// here.
		waitUntil(none::isFinishing);
		UserInfo me = signInAs("zhangwei@org.example");
		NdOapManagePlatform.getInstance().startAddAccept(host, me, new ArrayList<UseUser>(), list -> {});
		ListView list = (ListView) next(host, OapUseChooseShow.class).findViewById(R.id.contactList);
		// The second user's two contacts arrive, so the earlier user's session was not reused.
		waitUntil(() -> list.getAdapter().getCount() == 2);
	}

	// ---- job: startAddMember -> phone contacts -> add another by hand -> submitted -> success page -> web

	@Test
	public void addMemberByHandThenOpensMemberPage() throws Exception {
		UserInfo me = signInAs("zhangwei@org.example");
		// The empty list passes no members already chosen; null is passed as the last argument.
		NdOapManagePlatform.getInstance().startAddMember(host, 11, me, new ArrayList<ContactInfo>(), null);
		NdOapImportContact contacts = next(host, NdOapImportContact.class);
		// Both rows come from Phone.
		assertEquals(2, ((ListView) contacts.findViewById(R.id.contactList)).getAdapter().getCount());
		click(contacts.findViewById(R.id.btnAddOther));

		NdOapAddMember add = next(contacts, NdOapAddMember.class);
		((EditText) add.findViewById(R.id.etName)).setText("周八");
		((EditText) add.findViewById(R.id.etContact)).setText("13700002222");
		click(add.findViewById(R.id.tvDo));
		// The add screen's result goes back to the contacts screen, which submits the member and
		// then opens the success page.
		returnTo(contacts, add);

		assertEquals(app.getString(R.string.oap_submit_success), ShadowToast.getTextOfLatestToast());
		// The new account is registered under the contact number typed in.
		JSONObject member = member(servers.signIn.account("13700002222").uid, 1001);
		assertEquals("周八", member.getString("username"));
		assertEquals("member", member.getString("role"));

		NdOapAddMemberSuccess done = next(contacts, NdOapAddMemberSuccess.class);
		click(done.findViewById(R.id.button1));
		NdOapWeb web = next(done, NdOapWeb.class);
		String page = shadowOf((WebView) web.findViewById(R.id.oapWebView)).getLastLoadedUrl();
		assertEquals("http://portal.example/m_ag2/m_department?sid=" + me.getSessionId() + "&uid=501", page);
		// The loaded page includes the sid and uid query parameters, and its content is fetched to
		// confirm it is the member-management page.
		assertTrue(AppTestSupport.webPage(page).contains("成员管理"));
	}

	@Test
	public void addMemberFormRefusesWrongContact() throws Exception {
		signInAs("zhangwei@org.example");
		NdOapAddMember add = Robolectric.buildActivity(NdOapAddMember.class).setup().get();
		((EditText) add.findViewById(R.id.etName)).setText("周八");
		((EditText) add.findViewById(R.id.etContact)).setText("12345");
		click(add.findViewById(R.id.tvDo));
		assertEquals("请输入正确的E-MAIL或电话号码！", ShadowToast.getTextOfLatestToast());
		assertTrue(!add.isFinishing());
	}

	// ---- job: startAddSimpleMember (picking for the caller) and startChooseContact (pinyin filter)

	@Test
	public void simpleMemberAndChooseContactHandBackPicks() throws Exception {
		signInAs("zhangwei@org.example");
		final ArrayList<ContactInfo> picked = new ArrayList<ContactInfo>();
		NdOapMisCallbackListener.IAddMemberFinishedListener listener = new NdOapMisCallbackListener.IAddMemberFinishedListener() {
			@Override
			public void onAddFinishedProcess(ArrayList<ContactInfo> list) {
				picked.addAll(list);
			}
		};
		NdOapManagePlatform.getInstance().startAddSimpleMember(host, 11, new ArrayList<ContactInfo>(), listener);
		NdOapAddSimpleMember simple = next(host, NdOapAddSimpleMember.class);
		((EditText) simple.findViewById(R.id.etName)).setText("吴九");
		((EditText) simple.findViewById(R.id.etContact)).setText("wujiu@mail.example");
		// The simple form hands its pick straight to the listener; nothing is submitted to a
		// server.
		click(simple.findViewById(R.id.tvDo));
		assertEquals(1, picked.size());
		assertEquals("wujiu@mail.example", picked.get(0).contactMethod);

		picked.clear();
		NdOapManagePlatform.getInstance().startChooseContact(host, false, listener);
		NdOapImportContact choose = next(host, NdOapImportContact.class);
		// With false passed to startChooseContact, the add-other button is hidden.
		assertEquals(View.GONE, choose.findViewById(R.id.btnAddOther).getVisibility());
		((EditText) choose.findViewById(R.id.etSearchCondition)).setText("lilei");
		idle();
		ListView list = (ListView) choose.findViewById(R.id.contactList);
		assertEquals(1, list.getAdapter().getCount());
		click(list.getAdapter().getView(0, null, list));
		click(choose.findViewById(R.id.tvDo));
		assertEquals(1, picked.size());
		assertEquals("李雷", picked.get(0).name);
		assertEquals("lilei@mail.example", picked.get(0).contactMethod);
	}

	// ---- job: startOapManage for a new user: no organisation -> create one -> its details

	@Test
	public void newUserCreatesOrganisationAndSeesIt() throws Exception {
		// A new account with no organisation, so signInAs leaves its OAP fields unset.
		servers.signIn.addAccount("xinren@mail.example", "xinren1", false, "新人", false);
		UserInfo me = signInAs("xinren@mail.example");
		NdOapManagePlatform.getInstance().startOapManage(host, 11, me, true, null);
		NdOapManageActivity manage = next(host, NdOapManageActivity.class);
		idle();
		// With no organisation, the management screen shows the empty fragment.
		assertTrue(manage.getSupportFragmentManager().findFragmentById(R.id.fragment_main) instanceof NdOapManageEmpty);
		assertFullTitle(manage.findViewById(R.id.tvBack));
		click(manage.findViewById(R.id.btnAddOrg));

		NdOapAddOrg add = next(manage, NdOapAddOrg.class);
		// The admin name is pre-filled with the user's nickname.
		assertEquals("新人", ((EditText) add.findViewById(R.id.etAdminName)).getText().toString());
		((EditText) add.findViewById(R.id.etOrgName)).setText("新星工作室");
		click(add.findViewById(R.id.tvDo));
		assertTrue(add.isFinishing());
		// Creating the organisation made the user its admin and updated the OAP uid and unit id in
		// the passed UserInfo.
		JSONObject admin = member(me.getUapUid(), me.getOapUnitId());
		assertEquals("admin", admin.getString("role"));
		assertEquals(admin.getLong("uid"), me.getOapUid());

		returnTo(manage, add);
		idle();
		ListView orgs = (ListView) manage.findViewById(R.id.org_list);
		assertEquals(1, orgs.getAdapter().getCount());
		assertFullTitle(orgs.getRootView().findViewById(R.id.tvBack));
		assertEquals("新星工作室", ((TextView) row(orgs, 0).findViewById(R.id.item_tv_unitname)).getText().toString());
		// performItemClick runs the list's item listener, which opens the unit's detail screen.
		orgs.performItemClick(row(orgs, 0), 0, 0);
		NdOapUnitInfo info = next(manage, NdOapUnitInfo.class);
		assertEquals("新星工作室", ((TextView) info.findViewById(R.id.tvUnitName)).getText().toString());
		click(info.findViewById(R.id.btnAddMember));
		// The add-member button opens the contact import screen for an admin.
		assertEquals(NdOapImportContact.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- rule: app/isperm answers from the user's role; a member without the right is refused

	@Test
	public void memberWithoutTheRightIsRefusedAddingMembers() throws Exception {
		UserInfo me = signInAs("wangfang@org.example");
		NdOapManagePlatform.getInstance().startOapManage(host, 11, me, true, null);
		NdOapManageActivity manage = next(host, NdOapManageActivity.class);
		idle();
		ListView orgs = (ListView) manage.findViewById(R.id.org_list);
		orgs.performItemClick(row(orgs, 0), 0, 0);
		NdOapUnitInfo info = next(manage, NdOapUnitInfo.class);
		click(info.findViewById(R.id.btnAddMember));
		// The permission check fails for this member, so a toast is shown and no screen starts.
		assertEquals(app.getString(R.string.oap_no_auth), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(info).getNextStartedActivity());

		// 绕过界面直接提交，服务器同样拒绝
		ContactInfo c = new ContactInfo();
		c.name = "周八";
		c.contactMethod = "13700002222";
		StringBuilder err = new StringBuilder();
		// The same request is refused by the server with 403 and its message, and no account is
		// created.
		assertEquals(403, NdOapManagePro.getIntance(app).AddMember(new ArrayList<ContactInfo>(Arrays.asList(c)),
				me.getSessionId(), 502, err));
		assertEquals("您没有添加成员的权限", err.toString());
		assertNull(servers.signIn.account("13700002222"));
	}

	@Test
	public void sessionNotIssuedIsRefused() throws Exception {
		StringBuilder receive = new StringBuilder();
		// An empty UserInfo is set first, so only the made-up session id reaches getAppAuth.
		NdOapManagePlatform.getInstance().setUserInfo(new UserInfo());
		// A session id the sign-in server never issued gets 401 and the server's message.
		assertEquals(401, com.nd.rj.common.oap.communication.OapCom.getInstance(app).getAppAuth("Z010", 11, "made-up", receive));
		assertEquals("会话无效，请重新登录", receive.toString());
	}

	// ---- job: getOapManageFragment shows the organisations inside the caller's screen

	@Test
	public void manageFragmentListsOrganisations() throws Exception {
		UserInfo me = signInAs("zhangwei@org.example");
		final boolean[] toggled = { false };
		Fragment f = NdOapManagePlatform.getInstance().getOapManageFragment(host, 11, me, true, null,
				new NdOapMisCallbackListener.IFragmentToggleListener() {
					@Override
					public void onToggle() {
						toggled[0] = true;
					}
				});
		((FragmentActivity) host).getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		idle();
		ListView orgs = (ListView) host.findViewById(R.id.org_list);
		assertEquals(2, orgs.getAdapter().getCount());
		assertEquals("星河设计工作室", ((TextView) row(orgs, 1).findViewById(R.id.item_tv_unitname)).getText().toString());
		// The switcher sits in a full-height title bar, and its click reaches the toggle listener.
		assertFullTitle(host.findViewById(R.id.tvSwitcher));
		click(host.findViewById(R.id.tvSwitcher));
		assertTrue(toggled[0]);
	}

	/** In the caller's screen, a new user's first organisation takes the place of the empty view. */
	@Test
	public void manageFragmentShowsTheFirstOrganisationInPlaceOfTheEmptyView() throws Exception {
		servers.signIn.addAccount("xinren@mail.example", "xinren1", false, "新人", false);
		UserInfo me = signInAs("xinren@mail.example");
		Fragment f = NdOapManagePlatform.getInstance().getOapManageFragment(host, 11, me, true, null, null);
		((FragmentActivity) host).getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		idle();
		click(host.findViewById(R.id.btnAddOrg));
		NdOapAddOrg add = next(host, NdOapAddOrg.class);
		((EditText) add.findViewById(R.id.etOrgName)).setText("新星工作室");
		click(add.findViewById(R.id.tvDo));
		returnTo(host, add);
		// fragment_main holds a single child, so the empty view was replaced rather than covered.
		assertEquals(1, ((ViewGroup) host.findViewById(R.id.fragment_main)).getChildCount());
		assertEquals(1, ((ListView) host.findViewById(R.id.org_list)).getAdapter().getCount());
	}

	/** The caller's screen left while the organisations load: stopped, they are there on return; closed, nothing is done. */
	@Test
	public void manageFragmentLeftWhileLoading() throws Exception {
		UserInfo me = signInAs("zhangwei@org.example");
		ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentManager fm = screen.get().getSupportFragmentManager();
		fm.beginTransaction().add(android.R.id.content,
				NdOapManagePlatform.getInstance().getOapManageFragment(screen.get(), 11, me, true, null, null)).commit();
		fm.executePendingTransactions();
		// State is saved and the screen stopped before idle(), so the load's result arrives while
		// the fragment is stopped.
		screen.pause().saveInstanceState(new Bundle()).stop();
		idle();
		screen.start().resume();
		idle();
		// The list is filled after the screen returns to the foreground.
		assertEquals(2, ((ListView) screen.get().findViewById(R.id.org_list)).getAdapter().getCount());

		Fragment closed = NdOapManagePlatform.getInstance().getOapManageFragment(screen.get(), 11, me, true, null, null);
		fm.beginTransaction().add(android.R.id.content, closed).commit();
		fm.executePendingTransactions();
		// The second fragment is removed before its load is drained; the test passes if the idle()
		// that follows throws nothing.
		fm.beginTransaction().remove(closed).commit();
		fm.executePendingTransactions();
		idle();
	}

	// ---- job: startAddProject creates a project on the team server; startSelectProject then offers it

	@Test
	public void addProjectThenSelectIt() throws Exception {
		UserInfo me = signInAs("zhangwei@org.example");
		final List<Object> done = new ArrayList<Object>();
		NdOapManagePlatform.getInstance().startAddProject(host, 11, null, me, 1001, new NdOapMisCallbackListener.IAddProjectFinishedListener() {
			@Override
			public void onFinished(ProjectInfo project) {
				done.add(project);
			}
		});
		NdOapAddProjectActivity add = next(host, NdOapAddProjectActivity.class);
		idle();
		assertFullTitle(add.findViewById(R.id.tvBack));
		((EditText) add.findViewById(R.id.etProName)).setText("移动端开发");
		click(add.findViewById(R.id.tvDo));
		// The listener is called once with the created project.
		assertEquals(1, done.size());
		ProjectInfo p = (ProjectInfo) done.get(0);
		assertEquals(1001, p.unitid);
		// The project is stored as a group on the org server under its oapid.
		assertEquals("移动端开发", servers.org.group(p.oapid).getString("gname"));
		ArrayList<MemberInfo> members = new ArrayList<MemberInfo>();
		// The creator's OAP uid in the unit, used to ask for the project's members.
		long creator = member(me.getUapUid(), 1001).getLong("uid");
		assertEquals(0, NdOapManagePlatform.getInstance().GetProjectMembers(app, me.getSessionId(), creator, 1001, p.oapid,
				members, new StringBuilder()));
		assertEquals(1, members.size());
		assertEquals(creator, members.get(0).uid);
		// The creator is the only member, with the creator grade.
		assertEquals(MemberInfo.GRADE_CREATOR, members.get(0).grade);

		NdOapManagePlatform.getInstance().startSelectProject(host, 11, me, true, new NdOapMisCallbackListener.ISelectProjectListener() {
			@Override
			public void onFinishSelectProcess(OapGroupInfo project) {
				done.add(project);
			}
		});
		NdOapSelectProjectActivity select = next(host, NdOapSelectProjectActivity.class);
		ExpandableListView projects = (ExpandableListView) select.findViewById(R.id.lvProject);
		assertFullTitle(select.findViewById(R.id.tvBack));
		List<String> names = new ArrayList<String>();
		for (int c = 0; c < projects.getExpandableListAdapter().getChildrenCount(0); c++)
			names.add(((OapGroupInfo) projects.getExpandableListAdapter().getChild(0, c)).gname);
		// The list holds both the existing project and the new one; the message prints the names
		// if not.
		assertTrue(names.toString(), names.containsAll(Arrays.asList("官网改版", "移动端开发")));
		int c = names.indexOf("移动端开发");
		// Flat position 0 is the first group's header, so the child at index c sits at flat
		// position 1 + c.
		projects.performItemClick(null, 1 + c, 0);
		assertEquals("移动端开发", ((OapGroupInfo) done.get(1)).gname);
		// Choosing a project calls the listener and closes the screen.
		assertTrue(select.isFinishing());
	}

	// ---- helpers

	/** As after login: a session of the sign-in stand-in, the OAP entry the login holds (his first unit). */
	private UserInfo signInAs(String account) throws Exception {
		SignIn.Account a = servers.signIn.account(account);
		UserInfo u = new UserInfo();
		u.setUapUid(a.uid);
		u.setUserName(a.username);
		u.setUserNickName(a.nickname);
		// A session is issued directly by the sign-in server, without the login screen.
		u.setSessionId(servers.signIn.newSession(a.uid));
		List<JSONObject> units = servers.org.memberships(a.uid);
		// A new account has no memberships, which leaves the OAP uid and unit id unset; otherwise
		// the first unit is used.
		if (!units.isEmpty()) {
			u.setOapUid(units.get(0).getLong("uid"));
			u.setOapUnitId(units.get(0).getInt("unitid"));
		}
		DataController.getInstance().setUserInfo(u);
		// The database is reopened for the newly set user before the note list is loaded from it.
		MainPro.getInstance().CloseDB();
		assertEquals(0, MainPro.getInstance().OpenDB(app));
		DataController.getInstance().initNoteListByDB();
		return u;
	}

	/** The launcher activity, then the main screen its splash hands on to (as LoginJobsTest.startApp). */
	private ActivityController<MenuFragmentActivity> startApp() throws Exception {
		return AppTestSupport.startApp(app);
	}

	/**
	 * As LoginJobsTest.logIn: the menu's user name opens the login screen, the account and password
	 * are typed, and once the passport talk that the screen opened is set up, the user logs in.
	 */
	private void logIn(MenuFragmentActivity main, String account, String password) throws Exception {
		click(main.findViewById(com.nd.meetingrecord.main.R.id.tvUser));
		NdLogin login = next(main, NdLogin.class);
		((EditText) login.findViewById(R.id.etAccount)).setText(account);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		// The login assistant is reached through the NdLogin91Platform singleton's private fields.
		Field f = NdLogin91Platform.class.getDeclaredField("mLogin91Assistant");
		f.setAccessible(true);
		Field i = NdLogin91Platform.class.getDeclaredField("mInstance");
		i.setAccessible(true);
		NdLogin91Assistant assistant = (NdLogin91Assistant) f.get(i.get(null));
		// Waits up to 100 × 50 ms, about 5 seconds, for the assistant to finish its setup before
		// the login is clicked.
		for (int n = 0; n < 100 && !assistant.isInitSuccessful(); n++)
			Thread.sleep(50);
		click(login.findViewById(R.id.login));
		assertTrue(login.isFinishing());
	}

	/** The title bar the view is in keeps the 48dp of its layout (a ViewStub's own height would override it). */
	private static void assertFullTitle(View inTitle) {
		// For example, at density 1.5 the parent must be Math.round(48 × 1.5) = 72 pixels high.
		assertEquals(Math.round(48 * inTitle.getResources().getDisplayMetrics().density), ((View) inTitle.getParent()).getHeight());
	}

	private JSONObject member(long uapUid, long unitid) throws Exception {
		JSONObject m = servers.org.member(uapUid, unitid);
		assertNotNull(m);
		return m;
	}

	private <T extends Activity> T next(Activity from, Class<T> c) {
		// Drains the looper first, so a start still queued there is recorded before the intent is
		// read.
		idle();
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), i);
		assertEquals(c.getName(), i.getComponent().getClassName());
		// Building from a parcelled copy gives the new screen the extras Android would deliver,
		// not the sender's objects.
		T a = Robolectric.buildActivity(c, parcelled(i)).setup().get();
		idle();
		return a;
	}

	private void returnTo(Activity parent, Activity child) {
		Intent result = shadowOf(child).getResultIntent();
		// The child's own intent is passed as the request it answers, along with its result code
		// and a parcelled copy of the result.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), result == null ? null : parcelled(result));
		idle();
	}

	/** As Android hands an intent to another activity: a copy of its extras, not the sender's objects. */
	private static Intent parcelled(Intent i) {
		Parcel p = Parcel.obtain();
		try {
			i.writeToParcel(p, 0);
			p.setDataPosition(0);
			// Reading starts at position 0, after the rewind above, so the copy reads what was
			// just written.
			return Intent.CREATOR.createFromParcel(p);
		} finally {
			// The parcel is returned to the pool even if the copy fails.
			p.recycle();
		}
	}

	private static void click(View v) {
		v.performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** For work the screens hand to threads of their own (loaders, load threads). */
	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 × 10 ms, about 5 seconds, draining the main looper before each sleep.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		idle();
		// A final check after the last drain, so a result posted in the last round still counts.
		assertTrue("timed out", done.getAsBoolean());
	}

	private static ListFragment tree(OapTreeShow tree) throws InterruptedException {
		// The tree is the list fragment in code_list; its adapter is set only once the load
		// finishes.
		final ListFragment f = (ListFragment) tree.getSupportFragmentManager().findFragmentById(R.id.code_list);
		waitUntil(() -> f.getListAdapter() != null && f.getListAdapter().getCount() > 0);
		return f;
	}

	private static List<String> texts(ListFragment f) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < f.getListAdapter().getCount(); i++)
			l.add(((Node) f.getListAdapter().getItem(i)).getText());
		return l;
	}

	private static void clickNode(ListFragment f, String text) {
		int i = texts(f).indexOf(text);
		assertTrue(text, i >= 0);
		ListView lv = f.getListView();
		// Builds a new row view and clicks it at index i, as a tap on that node would.
		lv.performItemClick(f.getListAdapter().getView(i, null, lv), i, i);
		idle();
	}

	private static List<String> useNames(Adapter a) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++)
			l.add(((UseUser) a.getItem(i)).name);
		return l;
	}

	private static View row(AdapterView<?> list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	/** The device's contacts (RawContactsEntity rows: contact id, mime type end, data1). */
	public static class Phone extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself; setUp fills it before
		 * registering.
		 */
		static String[][] rows;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// query ignores the URI, projection and selection, so every query returns all rows.
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "mimetype", "data1" });
			for (String[] r : rows)
				c.addRow(new Object[] { Integer.valueOf(r[0]), "vnd.android.cursor.item/" + r[1], r[2] });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
