/*
 * Exercises the label screens for a guest user on a real meeting database. It covers
 * LabelListActivity in its LIST, EDIT and ADD states, the picker reached from
 * AddNewMeetingRecordActivity, and NoteByLabelListActivity with its month groups and search. Tests
 * seed tags, records and links straight through MainPro, drive screens by clicking their built
 * views, then read tags and links back from the database to check the outcome. The helpers build a
 * screen from an intent carrying label_list_state, note_id and tag_ids. They also find a label row
 * by name and flatten the expandable list into sorted titles.
 */
package com.nd.meetingrecord.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.nd.meetingrecord.AppTestSupport;
import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.atomoperation.OperNoteXTag;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.DateTimeFun;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.NoteInfo;
import com.nd.meetingrecord.lib.entity.NoteTag;
import com.nd.meetingrecord.lib.entity.NoteXTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.nd.meetingrecord.AppTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Labels. A guest user (no login) with the meeting DB opened by MainPro, as at start-up.
 */
@RunWith(AppTestRunner.class)
public class LabelJobsTest {
	private Context app;
	/**
	 * The guest's user id, read once the database is open and passed to every tag and record
	 * query.
	 */
	private long uid;

	@Before
	public void setUp() throws Exception {
		// Drops singletons and open databases left by earlier tests before the user and database
		// are set.
		AppTestSupport.freshProcess();
		app = RuntimeEnvironment.getApplication();
		// A null user gives the guest case this class tests.
		DataController.getInstance().setUserInfo(null);
		// Closed first so OpenDB opens the meeting database afresh under this test's state.
		MainPro.getInstance().CloseDB();
		// 0 means success, as with the other database calls.
		assertEquals(0, MainPro.getInstance().OpenDB(app));
		// Loads the record list from the just-opened database before any screen reads it.
		DataController.getInstance().initNoteListByDB();
		uid = DataController.getInstance().getUid();
		// NoteByLabelListActivity loads on an AsyncTask: run it in line, its result on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		MainPro.getInstance().CloseDB();
	}

	// ---- job: the list's label button -> LIST: add a label with a colour, see all labels, open one

	@Test
	public void listStateAddsColouredLabelAndOpensItsRecords() {
		// Counted first, so the checks below hold whatever labels already exist.
		int before = tags().size();
		LabelListActivity a = labels(Const.LABEL_STATE.LIST, null, null);
		assertEquals(app.getString(R.string.label_catalog), text(a, R.id.tvTopTitleName));
		// LIST state shows no confirm button at the top right.
		assertNotEquals(View.VISIBLE, a.findViewById(R.id.btnTopRight).getVisibility());

		((RadioButton) a.findViewById(R.id.rb3)).setChecked(true);
		// The third colour button was checked above, so the saved tag must carry COLOR3.
		addLabel(a, "周会");
		assertEquals(app.getString(R.string.save_label_success), ShadowToast.getTextOfLatestToast());
		// The name box is cleared after a successful save.
		assertEquals("", ((EditText) a.findViewById(R.id.etLabelTitle)).getText().toString());
		// Looked up by name in the database, not on the screen.
		NoteTag tag = tag("周会");
		assertEquals(Const.CATALOG_COLOR.COLOR3, tag.color);
		assertEquals(before + 1, tags().size());
		// The adapter grows by one at once, so the list refreshes without reopening the screen.
		assertEquals(before + 1, labelAdapter(a).getCount());

		// In LIST state a row click opens that label's records, passing its id and name.
		row(a, "周会").performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(NoteByLabelListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(tag.tag_id, next.getStringExtra("tag_id"));
		assertEquals("周会", next.getStringExtra("tag_name"));
	}

	// ---- job: from a record, EDIT tags it and untags it (tb_note_x_tag)

	@Test
	public void editStateTagsThenUntagsRecord() {
		NoteInfo note = addRecord("预算评审");
		String a = addTag("预算"), b = addTag("审阅");

		LabelListActivity edit = labels(Const.LABEL_STATE.EDIT, note.note_id, null);
		assertEquals(app.getString(R.string.label), text(edit, R.id.tvTopTitleName));
		// In EDIT state a click toggles a row's check; nothing is written until the top-right
		// button.
		row(edit, "预算").performClick();
		row(edit, "审阅").performClick();
		// Confirming writes both links and closes the screen.
		edit.findViewById(R.id.btnTopRight).performClick();
		assertTrue(edit.isFinishing());
		// Compared as sets, since link order is not part of the rule.
		assertEquals(set(a, b), new HashSet<String>(linkedTags(note.note_id)));

		// Reopening shows the saved links as checked icons.
		edit = labels(Const.LABEL_STATE.EDIT, note.note_id, null);
		assertEquals(R.drawable.label_selected, rightIcon(row(edit, "预算")));
		assertEquals(R.drawable.label_selected, rightIcon(row(edit, "审阅")));
		// Unchecking one label and confirming removes only its link.
		row(edit, "预算").performClick();
		edit.findViewById(R.id.btnTopRight).performClick();
		assertEquals(Arrays.asList(b), linkedTags(note.note_id));
		// This link row is gone, unlike the uploaded link in the last test, which is kept and
		// marked deleted.
		assertNull(OperNoteXTag.getInstance().GetNoteXTag(a, note.note_id));
	}

	// ---- job: a new record gets a label chosen while it is created (ADD hands tag_ids back)

	@Test
	public void newRecordGetsLabelChosenInAddState() {
		String a = addTag("客户");
		AddNewMeetingRecordActivity add = Robolectric.buildActivity(AddNewMeetingRecordActivity.class).setup().get();
		((EditText) add.findViewById(R.id.etNewMeetingRecord)).setText("客户拜访");
		add.findViewById(R.id.btnLabel).performClick();
		// The label button opens the picker for a result rather than with a plain start.
		ShadowActivity.IntentForResult req = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(LabelListActivity.class.getName(), req.intent.getComponent().getClassName());

		LabelListActivity pick = Robolectric.buildActivity(LabelListActivity.class, req.intent).setup().get();
		// The picker shows its confirm button, unlike LIST state.
		assertEquals(View.VISIBLE, pick.findViewById(R.id.btnTopRight).getVisibility());
		row(pick, "客户").performClick();
		pick.findViewById(R.id.btnTopRight).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		Intent result = shadowOf(pick).getResultIntent();
		// Only the chosen tag's id comes back.
		assertEquals(Arrays.asList(a), result.getStringArrayListExtra("tag_ids"));

		// Feeds the picker's result to the new-record screen, as the framework does on return.
		shadowOf(add).receiveResult(req.intent, Activity.RESULT_OK, result);
		add.findViewById(R.id.btnSave).performClick();
		List<NoteInfo> tagged = new ArrayList<NoteInfo>();
		// Saving with the returned id links the new record to the tag.
		MainPro.getInstance().GetNoteListByTag(uid, a, tagged);
		assertEquals(1, tagged.size());
		assertEquals("客户拜访", tagged.get(0).getNoteTitle());
	}

	// ---- job: a label's records, searched there, a record opened

	@Test
	public void noteByLabelListsTaggedRecordsAndSearchFiltersThem() {
		String tagId = addTag("项目会");
		// Three records, but only two are linked, so the third must not show.
		NoteInfo n1 = addRecord("立项会议"), n2 = addRecord("验收会议");
		addRecord("午餐");
		link(tagId, n1);
		link(tagId, n2);

		Intent i = new Intent(app, NoteByLabelListActivity.class).putExtra("tag_id", tagId).putExtra("tag_name", "项目会");
		NoteByLabelListActivity a = Robolectric.buildActivity(NoteByLabelListActivity.class, i).setup().get();
		// Runs the list result posted to the main looper; the AsyncTask work already ran in line.
		idle();
		assertEquals("项目会", text(a, R.id.tvTopTitleName));
		// titles sorts, so which month group holds each record does not matter here.
		assertEquals(Arrays.asList("立项会议", "验收会议"), titles(a));

		// The top-right button opens the search bar, which shows no records until a key is typed.
		a.findViewById(R.id.btnTopRight).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.rlTopSearch).getVisibility());
		assertTrue(titles(a).isEmpty());
		((EditText) a.findViewById(R.id.etSearchKey)).setText("验收");
		// Typing narrows the list to the matching title once the looper runs.
		idle();
		assertEquals(Arrays.asList("验收会议"), titles(a));

		ExpandableListAdapter ad = ((ExpandableListView) a.findViewById(R.id.elvMeetingRecord)).getExpandableListAdapter();
		// The one search result sits at group 0, child 0; clicking its view opens that record by
		// note_id.
		ad.getChildView(0, 0, true, null, null).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MeetingRecordViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(n2.note_id, next.getStringExtra("note_id"));

		// Closing search hides the bar and brings both records back.
		a.findViewById(R.id.btnTopSearch).performClick();
		idle();
		assertEquals(View.GONE, a.findViewById(R.id.rlTopSearch).getVisibility());
		assertEquals(2, titles(a).size());

		// Back while searching closes the search rather than the screen, and the full list
		// returns.
		a.findViewById(R.id.btnTopRight).performClick();
		a.onBackPressed();
		idle();
		assertEquals(View.GONE, a.findViewById(R.id.rlTopSearch).getVisibility());
		assertEquals(2, titles(a).size());
	}

	// ---- rules and error paths

	@Test
	public void noteByLabelShowsEachMonthOnceNewestFirst() {
		String tagId = addTag("客户沟通");
		// Four records across three months, out of order, with two in the same month.
		for (String day : new String[] { "2026-12-03", "2026-10-15", "2026-12-09", "2026-11-20" }) {
			// Each record's title is its day, and it begins at ten that morning.
			link(tagId, AppTestSupport.addRecord(day, day + " 10:00:00"));
		}
		Intent i = new Intent(app, NoteByLabelListActivity.class).putExtra("tag_id", tagId).putExtra("tag_name", "客户沟通");
		NoteByLabelListActivity a = Robolectric.buildActivity(NoteByLabelListActivity.class, i).setup().get();
		idle();
		ExpandableListAdapter ad = ((ExpandableListView) a.findViewById(R.id.elvMeetingRecord)).getExpandableListAdapter();
		List<String> headers = new ArrayList<String>();
		for (int g = 0; g < ad.getGroupCount(); g++) {
			headers.add(((TextView) ad.getGroupView(g, true, null, null).findViewById(R.id.tvGroupTitle)).getText().toString());
		}
		// One header per month, newest first, and the shared month appears once.
		assertEquals(Arrays.asList("2026年12月", "2026年11月", "2026年10月"), headers);
	}

	@Test
	public void emptyNameIsRefused() {
		int before = tags().size();
		LabelListActivity a = labels(Const.LABEL_STATE.LIST, null, null);
		// An empty name is refused with a prompt, and no tag is written.
		addLabel(a, "");
		assertEquals(app.getString(R.string.please_enter_lable_name), ShadowToast.getTextOfLatestToast());
		assertEquals(before, tags().size());
	}

	@Test
	public void sameNameTwiceIsRefused() {
		LabelListActivity a = labels(Const.LABEL_STATE.LIST, null, null);
		addLabel(a, "周报");
		// The second add of the same name is refused, so exactly one tag of that name exists.
		addLabel(a, "周报");
		assertEquals(app.getString(R.string.same_label_exist), ShadowToast.getTextOfLatestToast());
		int n = 0;
		for (NoteTag t : tags()) {
			if (t.tag_name.equals("周报")) n++;
		}
		assertEquals(1, n);
	}

	@Test
	public void defaultColourButtonGivesLabelAPaletteColour() {
		LabelListActivity a = labels(Const.LABEL_STATE.LIST, null, null);
		// With no colour picked, the colour button switches to the label_ra_02 background.
		a.findViewById(R.id.btnLabelColor).performClick();
		assertEquals(R.drawable.label_ra_02, shadowOf(a.findViewById(R.id.btnLabelColor).getBackground()).getCreatedFromResId());
		addLabel(a, "随手记");
		// The saved colour must map to a nonzero colour resource.
		assertNotEquals(0, PubFunction.getColorResId(tag("随手记").color));
	}

	@Test
	public void nameIsCutAtTenCharacters() {
		LabelListActivity a = labels(Const.LABEL_STATE.LIST, null, null);
		EditText et = (EditText) a.findViewById(R.id.etLabelTitle);
		// Twelve characters are typed; the field keeps the first ten and warns with a toast.
		et.setText("一二三四五六七八九十十一");
		assertEquals("一二三四五六七八九十", et.getText().toString());
		assertEquals(app.getString(R.string.edit_content_limit), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newLabelInAddStateIsCheckedAndKeepsEarlierChoice() {
		String a = addTag("甲");
		// The picker opens with one tag already chosen, as handed back from an earlier pick.
		ArrayList<String> given = new ArrayList<String>(Arrays.asList(a));
		LabelListActivity pick = labels(Const.LABEL_STATE.ADD, null, given);
		// A label added in ADD state is checked at once, so confirming returns it together with
		// the earlier one.
		addLabel(pick, "乙");
		pick.findViewById(R.id.btnTopRight).performClick();
		ArrayList<String> ids = shadowOf(pick).getResultIntent().getStringArrayListExtra("tag_ids");
		assertEquals(set(a, tag("乙").tag_id), new HashSet<String>(ids));
		// Exactly two ids, so neither is listed twice.
		assertEquals(2, ids.size());
	}

	@Test
	public void backInEditStateWritesNoLink() {
		NoteInfo note = addRecord("例会");
		addTag("例");
		LabelListActivity edit = labels(Const.LABEL_STATE.EDIT, note.note_id, null);
		row(edit, "例").performClick();
		// Back instead of confirm, so the toggled link is never saved.
		edit.findViewById(R.id.btnTopBack).performClick();
		assertTrue(edit.isFinishing());
		assertTrue(linkedTags(note.note_id).isEmpty());
	}

	@Test
	public void untagOfUploadedLinkMarksItDeletedAndRetagRestoresIt() {
		NoteInfo note = addRecord("复盘");
		String a = addTag("复盘");
		link(a, note);
		NoteXTag x = OperNoteXTag.getInstance().GetNoteXTag(a, note.note_id);
		// Sets the link up as already uploaded: nonzero curr_ver and sync_state 0.
		x.curr_ver = 3;
		x.sync_state = 0;
		OperNoteXTag.getInstance().UpdateNoteXTag(x);

		LabelListActivity edit = labels(Const.LABEL_STATE.EDIT, note.note_id, null);
		row(edit, "复盘").performClick();
		edit.findViewById(R.id.btnTopRight).performClick();
		// Untagging keeps the row marked DELETE, and linkedTags no longer lists it.
		assertEquals(Const.DELETE_STATE.DELETE, OperNoteXTag.getInstance().GetNoteXTag(a, note.note_id).delete_state);
		assertTrue(linkedTags(note.note_id).isEmpty());

		edit = labels(Const.LABEL_STATE.EDIT, note.note_id, null);
		row(edit, "复盘").performClick();
		edit.findViewById(R.id.btnTopRight).performClick();
		// Retagging revives that same row: NORMAL again, with sync_state 1.
		x = OperNoteXTag.getInstance().GetNoteXTag(a, note.note_id);
		assertEquals(Const.DELETE_STATE.NORMAL, x.delete_state);
		assertEquals(1, x.sync_state);
		assertEquals(Arrays.asList(a), linkedTags(note.note_id));
	}

	// ---- helpers

	private LabelListActivity labels(int state, String noteId, ArrayList<String> tagIds) {
		// label_list_state picks the screen's mode; note_id and tag_ids are added only when given.
		Intent i = new Intent(app, LabelListActivity.class).putExtra("label_list_state", state);
		if (noteId != null) i.putExtra("note_id", noteId);
		if (tagIds != null) i.putExtra("tag_ids", tagIds);
		return Robolectric.buildActivity(LabelListActivity.class, i).setup().get();
	}

	private void addLabel(LabelListActivity a, String name) {
		((EditText) a.findViewById(R.id.etLabelTitle)).setText(name);
		a.findViewById(R.id.btnAddLabel).performClick();
	}

	private ListAdapter labelAdapter(LabelListActivity a) {
		// The ListView wraps its adapter with a header, so the label adapter is taken from inside
		// it.
		return ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.lvLabelList)).getAdapter()).getWrappedAdapter();
	}

	private View row(LabelListActivity a, String name) {
		ListAdapter ad = labelAdapter(a);
		for (int i = 0; i < ad.getCount(); i++) {
			if (((NoteTag) ad.getItem(i)).tag_name.equals(name)) {
				// Builds a new row view for that position, so a click goes through the handlers
				// the adapter sets on it.
				return ad.getView(i, null, (ListView) a.findViewById(R.id.lvLabelList));
			}
		}
		// Fails the test when no row has that name.
		throw new AssertionError("no row " + name);
	}

	private int rightIcon(View row) {
		// The drawable resource the row's right icon came from, which tells checked rows apart.
		return shadowOf(((ImageView) row.findViewById(R.id.ivRight)).getDrawable()).getCreatedFromResId();
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private List<NoteTag> tags() {
		List<NoteTag> list = new ArrayList<NoteTag>();
		// Reads the user's tags from the database on every call, not from any screen.
		MainPro.getInstance().getNoteTagList(uid, "", list);
		return list;
	}

	private NoteTag tag(String name) {
		for (NoteTag t : tags()) {
			if (t.tag_name.equals(name)) return t;
		}
		throw new AssertionError("no tag " + name);
	}

	private String addTag(String name) {
		NoteTag t = new NoteTag();
		t.tag_name = name;
		t.color = Const.CATALOG_COLOR.COLOR1;
		assertEquals(0, MainPro.getInstance().addNoteTag(t, new StringBuilder()));
		// The add fills tag_id on t, and that id is returned.
		return t.tag_id;
	}

	// a record as the new-record screen saves it, meeting now
	private NoteInfo addRecord(String title) {
		// Begins now, so the record falls in the current month.
		return AppTestSupport.addRecord(title, DateTimeFun.calendar2Text(Calendar.getInstance()));
	}

	private void link(String tagId, NoteInfo note) {
		NoteXTag x = new NoteXTag();
		x.tag_id = tagId;
		x.note_id = note.note_id;
		// The link also carries the record's catalog id.
		x.catalog_id = note.catalog_id;
		assertEquals(0, MainPro.getInstance().addNoteXTag(x, new StringBuilder()));
	}

	private List<String> linkedTags(String noteId) {
		List<NoteXTag> list = new ArrayList<NoteXTag>();
		// Lists only links still in force; a link marked DELETE is left out, as the uploaded-link
		// test checks.
		MainPro.getInstance().getNoteXTagList(uid, noteId, list);
		List<String> ids = new ArrayList<String>();
		for (NoteXTag x : list) ids.add(x.tag_id);
		return ids;
	}

	private HashSet<String> set(String... ids) {
		return new HashSet<String>(Arrays.asList(ids));
	}

	private List<String> titles(NoteByLabelListActivity a) {
		ExpandableListAdapter ad = ((ExpandableListView) a.findViewById(R.id.elvMeetingRecord)).getExpandableListAdapter();
		List<String> out = new ArrayList<String>();
		for (int g = 0; g < ad.getGroupCount(); g++) {
			for (int c = 0; c < ad.getChildrenCount(g); c++) {
				out.add(((NoteInfo) ad.getChild(g, c)).getNoteTitle());
			}
		}
		// Sorted, so callers compare titles regardless of grouping.
		java.util.Collections.sort(out);
		return out;
	}

	private void idle() {
		// Runs everything posted to the main looper, including AsyncTask results.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
