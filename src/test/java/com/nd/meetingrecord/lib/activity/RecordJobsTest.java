/*
 * Drives the meeting-record screens end to end under Robolectric by launching activities, clicking
 * their views, feeding each started intent back as a result, and then checking both the widgets
 * and what DataController and MainPro have stored. setUp prepares each test in a fixed order: a
 * fresh process, mounted external storage, an emptied media file list registered under
 * MediaStore.AUTHORITY, and an open database. The private helpers fall into three groups: user
 * actions (open, answer, type, pickTime, attachPhoto, attachFile, takePhoto, speak), readers of
 * the list and the stored data (listed, row, titles, record, attachments, body), and device setup
 * (onDevice, jpeg). MediaProviderStandIn keeps a static file list that the tests fill through
 * MediaStore.scanFile, and the index each file gets there becomes the id in the content URI that
 * getType and openFile later resolve.
 */
package com.nd.meetingrecord.lib.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.meetingrecord.AppTestSupport;
import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.atomoperation.OperCatalogShare;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.common.AudioUtil;
import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.FileFun;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.CatalogShare;
import com.nd.meetingrecord.lib.entity.ItemInfo;
import com.nd.meetingrecord.lib.entity.MeetingExtInfo;
import com.nd.meetingrecord.lib.entity.MeetingPerson;
import com.nd.meetingrecord.lib.entity.NoteInfo;
import com.nd.meetingrecord.lib.entity.NoteXTag;
import com.nd.meetingrecord.main.MenuFragmentActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.nd.meetingrecord.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Create a meeting record with its details and labels, quick photo and quick voice,
 * attach files through the pickers, view/delete attachments, view, edit, detail and delete a
 * record. Each job starts on the record list, where the user starts, and clicks through views.
 * The device has its storage mounted and a media provider (a stand-in below).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordJobsTest {
	/**
	 * Application context, taken fresh in setUp after the process reset.
	 */
	private Context app;
	/**
	 * Set only by startApp, so listed, row and create may only run in tests that called startApp
	 * first; tests that use addScreen or viewScreen leave it unset.
	 */
	private ActivityController<MenuFragmentActivity> list;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		app = RuntimeEnvironment.getApplication();
		// Mounted storage lets the attach and camera paths go ahead; attachIsRefusedWithoutStorage
		// switches it to removed to get the refusal toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The list is static and would otherwise keep files from an earlier test, shifting the
		// index-based URIs that call hands out.
		MediaProviderStandIn.files.clear();
		Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaStore.AUTHORITY);
		MainPro.getInstance().OpenDB(app);
	}

	// ---- the list's add button, the details, a label, save: the record is in the list

	@Test
	public void addButtonSavesRecordWithDetailsAndLabel() throws Exception {
		startApp();
		// The click only records a started intent; open builds the add screen from that intent and
		// asserts that it targets the expected class.
		list.get().findViewById(R.id.btnAdd).performClick();
		AddNewMeetingRecordActivity add = open(list.get(), AddNewMeetingRecordActivity.class);
		type(add, R.id.etNewMeetingRecord, "项目周会");
		type(add, R.id.etEditContent, "进度正常\n下周上线");
		type(add, R.id.etMeetingPlace, "三楼会议室");
		type(add, R.id.meetingToProject, "会议纪要");
		type(add, R.id.meetingPurpose, "同步进度");
		type(add, R.id.meetingMaster, "王五");
		type(add, R.id.meetingWriter, "赵六");
		type(add, R.id.un_auto_AttendPersonel, "张三，李四");
		type(add, R.id.un_auto_AbsentPersonel, "钱七");
		// pickTime converts calendar values into wheel indexes, so month 3 lands on wheel item 2
		// and minute 0 on item 0.
		pickTime(add, R.id.llMeetingStartTime, 2026, 3, 2, 9, 0);
		pickTime(add, R.id.llMeetingEndTime, 2026, 3, 2, 10, 30);
		assertEquals("2026-03-02 09:00", text(add, R.id.meetingStartTime));

		add.findViewById(R.id.btnLabel).performClick();
		LabelListActivity labels = open(add, LabelListActivity.class);
		type(labels, R.id.etLabelTitle, "周会");
		labels.findViewById(R.id.btnAddLabel).performClick();
		labels.findViewById(R.id.btnTopRight).performClick();
		// The label screen has finished; its result is handed back to the add screen so that the
		// label is linked when the record is saved.
		answer(add, labels);

		add.findViewById(R.id.btnSave).performClick();
		// A successful save finishes the add screen; the failure test checks the opposite.
		assertTrue(add.isFinishing());
		assertEquals(Arrays.asList("项目周会"), listed());
		NoteInfo n = record("项目周会");
		// Only the first 16 characters, date and hours and minutes, are compared, because the
		// wheels set nothing finer.
		assertEquals("2026-03-02 09:00", n.begin_time.substring(0, 16));
		assertEquals("2026-03-02 10:30", n.end_time.substring(0, 16));
		MeetingExtInfo ext = new MeetingExtInfo(new JSONObject(n.ext_info));
		// The five detail fields are joined with "|" so that a single assertion checks all of them
		// in order.
		assertEquals("三楼会议室|会议纪要|同步进度|王五|赵六", ext.meeting_location + "|" + ext.projectname + "|"
				+ ext.purpose + "|" + ext.priside + "|" + ext.recorder);
		// The attendee field was typed with a full-width comma and is stored as two separate
		// people.
		assertEquals(Arrays.asList("张三", "李四"), names(ext.attendance));
		assertEquals(Arrays.asList("钱七"), names(ext.absent));
		// The body is not on NoteInfo itself; body reads it from the file of the NI_MAIN item.
		assertTrue(body(n).contains("下周上线"));
		List<NoteXTag> tagged = new ArrayList<NoteXTag>();
		MainPro.getInstance().getNoteXTagList(DataController.getInstance().getUid(), n.note_id, tagged);
		assertEquals(1, tagged.size());
	}

	// ---- quick photo and quick voice from the list

	@Test
	public void quickPhotoSavesTheScaledPhotoAsAttachment() throws Exception {
		startApp();
		list.get().findViewById(R.id.btnCamera).performClick();
		AddNewMeetingRecordActivity add = open(list.get(), AddNewMeetingRecordActivity.class);
		// The camera button starts ACTION_IMAGE_CAPTURE at once; takePhoto writes a 2560 by 1920
		// JPEG to its output URI and answers OK.
		takePhoto(add, 2560, 1920);
		assertEquals(1, strip(add).getChildCount());
		add.findViewById(R.id.btnSave).performClick();

		// No title was typed, so the record takes the default name from R.string.meeting_record.
		assertEquals(Arrays.asList(app.getString(R.string.meeting_record)), listed());
		ItemInfo photo = attachments(record(app.getString(R.string.meeting_record)).note_id).get(0);
		assertEquals("jpg", photo.item_ext);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path(photo), o);
		// Only the bounds are decoded; a shot 2560 wide is stored 1280 wide, so the saved photo
		// has been scaled down.
		assertEquals(1280, o.outWidth);
	}

	@Test
	public void quickVoiceRecordsUntilTappedAgain() throws Exception {
		startApp();
		list.get().findViewById(R.id.btnMediaRecord).performClick();
		AddNewMeetingRecordActivity add = open(list.get(), AddNewMeetingRecordActivity.class);
		// The quick-voice button opens the add screen already recording, which the visible timer
		// shows.
		assertEquals(View.VISIBLE, add.findViewById(R.id.tvMediaRecordTime).getVisibility());
		// Writes the bytes into the running recorder's output file, the way a microphone would
		// fill it.
		byte[] sound = speak("#!AMR\n voice");
		// Stopping under one second is refused (see recordingUnderASecondGoesOn), so the test
		// waits just past a second before the second tap.
		Thread.sleep(1100);
		add.findViewById(R.id.btnMediaRecord).performClick();
		assertEquals(View.GONE, add.findViewById(R.id.tvMediaRecordTime).getVisibility());
		assertEquals(1, strip(add).getChildCount());
		type(add, R.id.etNewMeetingRecord, "口述");
		add.findViewById(R.id.btnSave).performClick();

		assertEquals(Arrays.asList("口述"), listed());
		ItemInfo voice = attachments(record("口述").note_id).get(0);
		assertEquals("amr", voice.item_ext);
		// The stored attachment is byte-identical to what was written into the recorder's file.
		assertArrayEquals(sound, Files.readAllBytes(new File(path(voice)).toPath()));
	}

	// ---- attach an image (gallery), an audio file (media list) and any file (browser)

	@Test
	public void attachImageAudioAndFileThroughThePickers() throws Exception {
		byte[] photo = jpeg(64, 48);
		// scanFile goes through MediaProviderStandIn.call, which returns index 0 here, so photoUri
		// ends in /0.
		Uri photoUri = MediaStore.scanFile(app.getContentResolver(), onDevice("DCIM/site.jpg", photo));
		MediaStore.scanFile(app.getContentResolver(), onDevice("Music/interview.mp3", "ID3 song".getBytes()));
		// The mp4 is indexed too, but it has a video type, so the audio list must leave it out.
		MediaStore.scanFile(app.getContentResolver(), onDevice("Movies/clip.mp4", "mp4".getBytes()));
		// The pdf is only written, not scanned, so only the file browser can reach it.
		onDevice("Documents/plan.pdf", "%PDF plan".getBytes());
		startApp();
		list.get().findViewById(R.id.btnAdd).performClick();
		AddNewMeetingRecordActivity add = open(list.get(), AddNewMeetingRecordActivity.class);
		type(add, R.id.etNewMeetingRecord, "客户回访");

		attachPhoto(add, photoUri);
		add.findViewById(R.id.tvAttach).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tvAudio).performClick();
		MediaAttachActivity media = open(add, MediaAttachActivity.class);
		// Of the three scanned files only the mp3 has an audio/ type, so the media list shows
		// exactly one row.
		assertEquals(1, rows(media).getCount());
		row(media, "interview.mp3").performClick();
		media.findViewById(R.id.btnTopRight).performClick();
		answer(add, media);
		attachFile(add, "Documents/plan.pdf");
		assertEquals(3, strip(add).getChildCount());
		add.findViewById(R.id.btnSave).performClick();

		List<ItemInfo> items = attachments(record("客户回访").note_id);
		assertEquals(3, items.size());
		// Attachments come back in the order they were added: gallery photo, media pick, then file
		// browser.
		assertEquals("jpg|mp3|pdf", items.get(0).item_ext + "|" + items.get(1).item_ext + "|" + items.get(2).item_ext);
		// The gallery photo is copied unchanged; its 64 by 48 size is small enough to avoid the
		// scaling the camera path shows.
		assertArrayEquals(photo, Files.readAllBytes(new File(path(items.get(0))).toPath()));
		assertEquals("ID3 song", new String(Files.readAllBytes(new File(path(items.get(1))).toPath())));
		assertEquals("plan.pdf", items.get(2).item_title);
	}

	// ---- a tap opens the image viewer or another app; a long press offers view and delete

	@Test
	public void tapAndLongPressAttachmentsInTheStrip() throws Exception {
		Uri photoUri = MediaStore.scanFile(app.getContentResolver(), onDevice("DCIM/site.jpg", jpeg(64, 48)));
		onDevice("Documents/plan.pdf", "%PDF plan".getBytes());
		startApp();
		list.get().findViewById(R.id.btnAdd).performClick();
		AddNewMeetingRecordActivity add = open(list.get(), AddNewMeetingRecordActivity.class);
		attachPhoto(add, photoUri);
		attachFile(add, "Documents/plan.pdf");

		// The first thumbnail is the photo, so a tap opens the in-app image viewer.
		strip(add).getChildAt(0).performClick();
		AttachImageViewActivity viewer = open(add, AttachImageViewActivity.class);
		// The counter reads position over total among image attachments only, so the pdf is not
		// counted.
		assertEquals("1/1", text(viewer, R.id.tvCount));
		viewer.findViewById(R.id.ibtnDelete).performClick();
		confirm();
		assertTrue(viewer.isFinishing());
		// The viewer finished after the delete; its result tells the add screen to drop the photo
		// from the strip.
		answer(add, viewer);
		assertEquals(1, strip(add).getChildCount());

		strip(add).getChildAt(0).performClick();
		Intent other = shadowOf(add).getNextStartedActivity();
		// A non-image attachment is handed to another app as ACTION_VIEW with its MIME type.
		assertEquals(Intent.ACTION_VIEW + " application/pdf", other.getAction() + " " + other.getType());
		strip(add).getChildAt(0).performLongClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals("plan.pdf", text(dlg, R.id.tvAttchTitle));
		dlg.findViewById(R.id.tvDelete).performClick();
		assertEquals(0, strip(add).getChildCount());
		// With no thumbnails left, the whole attachment strip is hidden.
		assertEquals(View.GONE, add.findViewById(R.id.galleryAttach).getVisibility());
	}

	// ---- a row opens the record: shown, details, comments, labels, edited and saved

	@Test
	public void rowOpensRecordToViewDetailEditAndSave() throws Exception {
		onDevice("Documents/plan.pdf", "%PDF plan".getBytes());
		onDevice("Music/interview.mp3", "ID3 song".getBytes());
		startApp();
		// create types the body "正文", which the view screen shows below, and attaches both files
		// through the file browser.
		create("项目周会", "三楼会议室", "张三,李四", "Documents/plan.pdf", "Music/interview.mp3");
		String id = record("项目周会").note_id;

		row("项目周会").performClick();
		MeetingRecordViewActivity view = open(list.get(), MeetingRecordViewActivity.class);
		assertEquals("项目周会", text(view, R.id.tvTitle));
		// The trim removes surrounding whitespace the view adds around the body text.
		assertEquals("正文", text(view, R.id.etEditContent).trim());
		assertEquals(2, strip(view).getChildCount());

		view.findViewById(R.id.btnDetail).performClick();
		MeetingRecordDetailActivity detail = open(view, MeetingRecordDetailActivity.class);
		assertEquals("三楼会议室", text(detail, R.id.meetingPlace));
		assertEquals("张三,李四", text(detail, R.id.meetingAttendPersonel));
		// The project field was left empty, so its row is hidden in the details.
		assertEquals(View.GONE, detail.findViewById(R.id.llMeetingToProject).getVisibility());
		view.findViewById(R.id.btnComments).performClick();
		// Comments and labels only record started intents here; the test checks that each carries
		// this record's note_id.
		assertEquals(id, started(view, CommentsListActivity.class).getStringExtra("note_id"));
		view.findViewById(R.id.btnLabel).performClick();
		Intent labels = started(view, LabelListActivity.class);
		// The label screen is opened in EDIT state, unlike the add flow, which picks labels for an
		// unsaved record.
		assertEquals(Const.LABEL_STATE.EDIT, labels.getIntExtra("label_list_state", -1));
		assertEquals(id, labels.getStringExtra("note_id"));

		// Editing happens in the same activity: btnEdit switches the view screen into its edit
		// layout with the fields filled in.
		view.findViewById(R.id.btnEdit).performClick();
		assertEquals("项目周会", text(view, R.id.etNewMeetingRecord));
		assertEquals("张三,李四", text(view, R.id.un_auto_AttendPersonel));
		type(view, R.id.etNewMeetingRecord, "项目周会（修订）");
		// Child 1 is the mp3, since files were attached pdf first; deleting it leaves only the
		// pdf.
		strip(view).getChildAt(1).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tvDelete).performClick();
		view.findViewById(R.id.btnSave).performClick();
		// After saving, the screen is back in view mode showing the new title.
		assertEquals("项目周会（修订）", text(view, R.id.tvTitle));
		assertEquals(1, strip(view).getChildCount());

		assertEquals(Arrays.asList("项目周会（修订）"), listed());
		// The attachments are read by the original id, which shows that the edit updated the same
		// record rather than creating another.
		List<ItemInfo> items = attachments(id);
		assertEquals(1, items.size());
		assertEquals("pdf", items.get(0).item_ext);
	}

	@Test
	public void deleteFromTheRecordRemovesItFromTheList() throws Exception {
		startApp();
		// Empty place and attendees, and no files, make two plain records.
		create("项目周会", "", "");
		create("临时会议", "", "");
		String id = record("临时会议").note_id;

		row("临时会议").performClick();
		MeetingRecordViewActivity view = open(list.get(), MeetingRecordViewActivity.class);
		view.findViewById(R.id.btnDel).performClick();
		confirm();
		assertTrue(view.isFinishing());
		assertEquals(Arrays.asList("项目周会"), listed());
		// The deleted record is gone from storage, not only from the list.
		assertNull(DataController.getInstance().getOneNoteInfo(id));
	}

	// ---- rules and error paths

	/** No title: the first line of the body; no body either: the default name. */
	@Test
	public void emptyTitleIsTakenFromBodyElseDefaultName() throws Exception {
		// addScreen opens the add screen directly, without the list; the checks go to stored data
		// through titles instead.
		AddNewMeetingRecordActivity add = addScreen(null);
		type(add, R.id.etEditContent, "讨论预算\n细节");
		add.findViewById(R.id.btnSave).performClick();
		// A second record saved with neither a title nor a body gets the default name.
		addScreen(null).findViewById(R.id.btnSave).performClick();
		List<String> titles = titles();
		Collections.sort(titles);
		// Sorting makes the check independent of the order of the stored map.
		assertEquals(Arrays.asList(app.getString(R.string.meeting_record), "讨论预算"), titles);
	}

	/** A body file that cannot be written says 保存失败 and stores neither a new record nor an edit. */
	@Test
	public void aBodyThatCannotBeWrittenIsNotSaved() throws Exception {
		AddNewMeetingRecordActivity add = addScreen(null);
		type(add, R.id.etNewMeetingRecord, "周会");
		add.findViewById(R.id.btnSave).performClick();
		String id = record("周会").note_id;
		List<ItemInfo> items = new ArrayList<ItemInfo>();
		MainPro.getInstance().GetItemInfoList(id, -1, items);
		// The parent folder of the first record's body file, which the next body write also uses,
		// as the save_error toasts below show.
		File folder = new File(path(items.get(0))).getParentFile();
		for (File f : folder.listFiles()) f.delete();
		// Replacing the folder with a plain file of the same name makes every later body write
		// into it fail.
		assertTrue(folder.delete() && folder.createNewFile());

		add = addScreen(null);
		type(add, R.id.etNewMeetingRecord, "月会");
		add.findViewById(R.id.btnSave).performClick();
		assertEquals(app.getString(R.string.save_error), ShadowToast.getTextOfLatestToast());
		// On failure the add screen stays open so the user keeps the input.
		assertFalse(add.isFinishing());
		MeetingRecordViewActivity view = viewScreen(id);
		view.findViewById(R.id.btnEdit).performClick();
		type(view, R.id.etNewMeetingRecord, "周会（修订）");
		view.findViewById(R.id.btnSave).performClick();
		assertEquals(app.getString(R.string.save_error), ShadowToast.getTextOfLatestToast());
		// Neither the new record nor the edited title was stored; only the original title is left.
		assertEquals(Arrays.asList("周会"), titles());
	}

	/** A cancelled quick photo closes the new record; a cancelled photo taken from the screen does not. */
	@Test
	public void cancelledCameraClosesOnlyAQuickPhoto() {
		// fast_camera starts the camera as soon as the screen opens, so the next started intent is
		// the capture request.
		AddNewMeetingRecordActivity quick = addScreen("fast_camera");
		Intent camera = shadowOf(quick).getNextStartedActivity();
		shadowOf(quick).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertTrue(quick.isFinishing());

		AddNewMeetingRecordActivity add = addScreen(null);
		add.findViewById(R.id.btnCamera).performClick();
		camera = shadowOf(add).getNextStartedActivity();
		// The in-screen camera button issues the same capture action, but a cancel there leaves
		// the screen open.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(add).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertFalse(add.isFinishing());
		// Neither cancelled photo produced a record.
		assertTrue(titles().isEmpty());
	}

	@Test
	public void recordingUnderASecondGoesOn() {
		// fast_record starts recording on open, so the tap right afterwards comes well under a
		// second.
		AddNewMeetingRecordActivity add = addScreen("fast_record");
		add.findViewById(R.id.btnMediaRecord).performClick();
		assertEquals("录音时间太短了", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, add.findViewById(R.id.tvMediaRecordTime).getVisibility());
		assertEquals(0, strip(add).getChildCount());
		// The refused stop keeps the recorder running and adds no attachment.
		assertTrue(AudioUtil.getInstance(app).isRecording());
	}

	@Test
	public void attachIsRefusedWithoutStorage() {
		AddNewMeetingRecordActivity add = addScreen(null);
		// Storage is removed after the screen opens, so the check happens when attach is tapped,
		// not at start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		add.findViewById(R.id.tvAttach).performClick();
		assertEquals(app.getString(R.string.sdcard_not_ready), ShadowToast.getTextOfLatestToast());
		// The refusal comes before the attach chooser dialog is created.
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** In the view state an attachment can be looked at, not deleted. */
	@Test
	public void viewStateOffersNoDelete() throws Exception {
		Uri photoUri = MediaStore.scanFile(app.getContentResolver(), onDevice("DCIM/site.jpg", jpeg(64, 48)));
		AddNewMeetingRecordActivity add = addScreen(null);
		type(add, R.id.etNewMeetingRecord, "现场");
		attachPhoto(add, photoUri);
		add.findViewById(R.id.btnSave).performClick();
		MeetingRecordViewActivity view = viewScreen(record("现场").note_id);

		strip(view).getChildAt(0).performLongClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		// In view state the long-press dialog keeps "view" but hides "delete".
		assertEquals(View.GONE, dlg.findViewById(R.id.tvDelete).getVisibility());
		dlg.findViewById(R.id.tvView).performClick();
		AttachImageViewActivity viewer = open(view, AttachImageViewActivity.class);
		// The viewer opened from view state hides its delete button.
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.ibtnDelete).getVisibility());
	}

	/** The viewer pages within its images; in the edit state a deletion reaches the stored record at once. */
	@Test
	public void imageViewerPagesWithinBoundsAndDeletesStoredItemWhenEditing() throws Exception {
		// Two scanned images with indexes 0 and 1; b is portrait so the two differ in shape.
		Uri a = MediaStore.scanFile(app.getContentResolver(), onDevice("DCIM/a.jpg", jpeg(64, 48)));
		Uri b = MediaStore.scanFile(app.getContentResolver(), onDevice("DCIM/b.jpg", jpeg(48, 64)));
		AddNewMeetingRecordActivity add = addScreen(null);
		type(add, R.id.etNewMeetingRecord, "两张图");
		attachPhoto(add, a);
		attachPhoto(add, b);
		add.findViewById(R.id.btnSave).performClick();
		String id = record("两张图").note_id;
		MeetingRecordViewActivity view = viewScreen(id);
		view.findViewById(R.id.btnEdit).performClick();

		// Tapping the second thumbnail opens the viewer at 2 of 2.
		strip(view).getChildAt(1).performClick();
		AttachImageViewActivity viewer = open(view, AttachImageViewActivity.class);
		assertEquals("2/2", text(viewer, R.id.tvCount));
		// Right on the last page has no effect: the counter stays at 2/2.
		viewer.findViewById(R.id.ibtnRight).performClick();
		assertEquals("2/2", text(viewer, R.id.tvCount));
		viewer.findViewById(R.id.ibtnLeft).performClick();
		// Two lefts from page 2 go to page 1; the second one is clamped at the first page.
		viewer.findViewById(R.id.ibtnLeft).performClick();
		assertEquals("1/2", text(viewer, R.id.tvCount));
		viewer.findViewById(R.id.ibtnDelete).performClick();
		confirm();
		// In edit state the viewer's delete removes the stored attachment at once, before any
		// save.
		assertEquals(1, attachments(id).size());
		viewer.findViewById(R.id.btnTopBack).performClick();
		// The back button finishes the viewer; its result brings the view screen's strip down to
		// one thumbnail.
		answer(view, viewer);
		assertEquals(1, strip(view).getChildCount());
	}

	/** Folders open and are not ticked; going back stops at the storage root. */
	@Test
	public void fileBrowserOpensFoldersAndStopsAtStorageRoot() throws Exception {
		onDevice("Documents/plan.pdf", "%PDF".getBytes());
		onDevice("Documents/old/notes.txt", "n".getBytes());
		// The browser starts at the folder given as the intent data, here the storage root.
		Intent i = new Intent(app, ExplorerActivity.class).setData(Uri.fromFile(Environment.getExternalStorageDirectory()));
		ExplorerActivity ex = Robolectric.buildActivity(ExplorerActivity.class, i).setup().get();
		// A folder row shows its entry count: Documents holds plan.pdf and the folder old, so it
		// reads "Documents(2)".
		assertEquals("Documents(2)", text(row(ex, "Documents"), R.id.title));
		row(ex, "Documents").performClick();
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Documents").getPath(), text(ex, R.id.tvPath));
		// Folder rows have an invisible checkbox, so folders are opened, not ticked.
		assertEquals(View.INVISIBLE, row(ex, "old").findViewById(R.id.checkBox).getVisibility());
		ex.findViewById(R.id.btnPathBack).performClick();
		// The first back goes from Documents to the root; the second leaves the path at the root.
		ex.findViewById(R.id.btnPathBack).performClick();
		assertEquals(Environment.getExternalStorageDirectory().getPath(), text(ex, R.id.tvPath));
		row(ex, "Documents").performClick();
		row(ex, "plan.pdf").performClick();
		ex.findViewById(R.id.btnTopRight).performClick();
		Intent result = shadowOf(ex).getResultIntent();
		// The result lists the picked paths under keys "0", "1", and so on, with their number in
		// "count".
		assertEquals(1, result.getIntExtra("count", 0));
		assertTrue(result.getStringExtra("0").endsWith("Documents/plan.pdf"));
	}

	/** Details hide empty rows and list typed-in people first, then organisation members, then simple members. */
	@Test
	public void detailHidesEmptyRowsAndOrdersPeople() throws Exception {
		AddNewMeetingRecordActivity add = addScreen(null);
		type(add, R.id.etNewMeetingRecord, "评审");
		type(add, R.id.un_auto_AttendPersonel, "张三");
		add.findViewById(R.id.btnSave).performClick();
		NoteInfo n = record("评审");
		MainPro.getInstance().GetNoteInfo(app, n);
		MeetingExtInfo ext = new MeetingExtInfo(new JSONObject(n.ext_info));
		// add(0) twice puts the organisation member first and the simple member second, ahead of
		// the typed person, yet the detail must still list the typed person first.
		ext.attendance.add(0, new MeetingPerson("11", "简单", "", "", "", Const.CONST_FROM_SIM, "", "", ""));
		ext.attendance.add(0, new MeetingPerson("12", "组织", "", "o", "u", Const.CONST_FROM_UNIT, "", "", ""));
		n.ext_info = ext.getJson().toString();
		// Writes the changed ext_info back so that the detail screen reads the added people.
		DataController.getInstance().modifyTextNote(n.begin_time, n.modify_time, n);
		// A share row for uid 12 makes "组织" appear as the record's shared-to name.
		share(n.note_id, 12, "组织");

		MeetingRecordDetailActivity d = Robolectric.buildActivity(MeetingRecordDetailActivity.class,
				new Intent(app, MeetingRecordDetailActivity.class).putExtra("note_id", n.note_id)).setup().get();
		// Typed people, then organisation members, then simple members, joined with an ASCII
		// comma.
		assertEquals("张三,组织,简单", text(d, R.id.meetingAttendPersonel));
		assertEquals("组织", text(d, R.id.sharedTo));
		for (int id : new int[] {R.id.llMeetingPlace, R.id.llMeetingToProject, R.id.llMeetingPurpose,
				R.id.llMeetingMaster, R.id.llMeetingWriter, R.id.llMeetingAbsentPersonel}) {
			assertEquals(View.GONE, d.findViewById(id).getVisibility());
		}
	}

	/** A record shared to me is not shared on, is saved as my own copy, and is deleted with its share. */
	@Test
	public void recordSharedToMeIsCopiedOnSaveAndDeletedWithItsShare() throws Exception {
		AddNewMeetingRecordActivity add = addScreen(null);
		type(add, R.id.etNewMeetingRecord, "共享来的");
		add.findViewById(R.id.btnSave).performClick();
		String id = record("共享来的").note_id;
		// A share to the current uid makes the record count as shared from others.
		share(id, DataController.getInstance().getUid(), "我");

		MeetingRecordViewActivity view = viewScreen(id);
		view.findViewById(R.id.btnShare).performClick();
		// Sharing a record that was shared to me is refused until it is saved as my own copy.
		assertEquals(app.getString(R.string.please_save_record_from_shared), ShadowToast.getTextOfLatestToast());
		view.findViewById(R.id.btnEdit).performClick();
		type(view, R.id.etNewMeetingRecord, "我的副本");
		view.findViewById(R.id.btnSave).performClick();
		List<String> titles = titles();
		Collections.sort(titles);
		// Saving an edit of a shared record keeps the original and adds a copy with the new title.
		assertEquals(Arrays.asList("共享来的", "我的副本"), titles);

		view = viewScreen(id);
		view.findViewById(R.id.btnDel).performClick();
		confirm();
		assertEquals(Arrays.asList("我的副本"), titles());
		// The delete also removed the share row, so the record no longer counts as shared from
		// others.
		assertFalse(MainPro.getInstance().isShareFromOthers(id));
	}

	// ---- the app, its screens and what the user does in them

	/** The launcher activity, then the list its splash hands on to (as StartJobsTest.startApp). */
	private void startApp() throws Exception {
		// AppTestSupport goes through the launcher and splash and returns the controller of the
		// list screen.
		list = AppTestSupport.startApp(app);
	}

	/** The screen that the last start from "from" opens, set up. */
	private <T extends Activity> T open(Activity from, Class<T> cls) {
		// The built activity gets the very intent that was started, with all of its extras.
		return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
	}

	private Intent started(Activity from, Class<?> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails here with the class name if the click started a different screen or nothing at
		// all.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The result of a finished screen, handed back to the screen that started it. */
	private void answer(Activity to, Activity from) {
		// A screen that has not finished has no final result, so handing one back would test
		// nothing.
		assertTrue(from.isFinishing());
		// receiveResult looks up the pending request by intent; from.getIntent() is the intent
		// that open took from the starter, so it matches.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	private AddNewMeetingRecordActivity addScreen(String fastAction) {
		Intent i = new Intent(app, AddNewMeetingRecordActivity.class);
		// Without an extra the screen opens as a plain new record; "fast_camera" and "fast_record"
		// start the camera or the recorder at once.
		if (fastAction != null) i.putExtra("fast_action", fastAction);
		return Robolectric.buildActivity(AddNewMeetingRecordActivity.class, i).setup().get();
	}

	private MeetingRecordViewActivity viewScreen(String noteId) {
		// Opens a stored record directly by note_id, without going through the list.
		Intent i = new Intent(app, MeetingRecordViewActivity.class).putExtra("note_id", noteId);
		return Robolectric.buildActivity(MeetingRecordViewActivity.class, i).setup().get();
	}

	/** A record made through the add button, with attachments picked in the file browser. */
	private void create(String title, String place, String attend, String... files) {
		// Starts from the list, so it needs startApp; it finishes by saving, which closes the add
		// screen.
		list.get().findViewById(R.id.btnAdd).performClick();
		AddNewMeetingRecordActivity add = open(list.get(), AddNewMeetingRecordActivity.class);
		type(add, R.id.etNewMeetingRecord, title);
		type(add, R.id.etEditContent, "正文");
		type(add, R.id.etMeetingPlace, place);
		type(add, R.id.un_auto_AttendPersonel, attend);
		for (String f : files) {
			attachFile(add, f);
		}
		add.findViewById(R.id.btnSave).performClick();
	}

	/**
	 * setText is enough because the screens read the fields when saving.
	 */
	private void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private void pickTime(Activity a, int field, int year, int month, int day, int hour, int minute) {
		a.findViewById(field).performClick();
		View wheels = a.findViewById(R.id.select_time);
		int[] ids = {R.id.year, R.id.month, R.id.day, R.id.hour, R.id.minute};
		// Wheels are zero-based and minutes move in 5-minute steps: month 3 is item 2, day 2 is
		// item 1, and minute 30 is item 6; the year wheel counts from 1900.
		int[] items = {year - 1900, month - 1, day - 1, hour, minute / 5};
		for (int i = 0; i < ids.length; i++) {
			((kankan.wheel.widget.WheelView) wheels.findViewById(ids[i])).setCurrentItem(items[i]);
		}
		// The ok button writes the picked time into the field that opened the wheels.
		wheels.findViewById(R.id.ok).performClick();
	}

	/** The attach button, "image", and the gallery answering with the picked photo. */
	private void attachPhoto(Activity edit, Uri photo) {
		edit.findViewById(R.id.tvAttach).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tvPhoto).performClick();
		Intent gallery = shadowOf(edit).getNextStartedActivity();
		// The gallery request must ask for any image through ACTION_GET_CONTENT.
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", gallery.getAction() + " " + gallery.getType());
		// The gallery answers with the content URI of the picked photo as the result data.
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
	}

	/** The attach button, "other file", then the file browser from the storage root down to the file. */
	private void attachFile(Activity edit, String path) {
		edit.findViewById(R.id.tvAttach).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tvOtherAttach).performClick();
		ExplorerActivity ex = open(edit, ExplorerActivity.class);
		// Each path segment is a click: the folders open in turn and the last segment ticks the
		// file.
		for (String name : path.split("/")) {
			row(ex, name).performClick();
		}
		// The top-right button returns the ticked files; answer passes them to the edit screen.
		ex.findViewById(R.id.btnTopRight).performClick();
		answer(edit, ex);
	}

	/** What the camera app does: the photo goes where EXTRA_OUTPUT says, and the answer is OK. */
	private void takePhoto(Activity edit, int w, int h) throws Exception {
		Intent camera = shadowOf(edit).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The app chooses where the photo goes; the test writes there through the content
		// resolver, as a camera app would.
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream os = app.getContentResolver().openOutputStream(out)) {
			os.write(jpeg(w, h));
		}
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** What the microphone does while the recorder runs: sound lands in the recorder's output file. */
	private byte[] speak(String sound) throws Exception {
		// The recorder is a private field of the AudioUtil singleton, read by reflection to learn
		// its output path.
		Field f = AudioUtil.class.getDeclaredField("mRecorder");
		f.setAccessible(true);
		MediaRecorder recorder = (MediaRecorder) f.get(AudioUtil.getInstance(app));
		// Overwrites whatever the shadow recorder left there, so that the saved attachment's bytes
		// are known.
		Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), sound.getBytes());
		return sound.getBytes();
	}

	/** The list once the user is back on it and its filter thread has posted. */
	private List<String> listed() throws Exception {
		// Pausing and resuming makes the list reload; it filters on a background thread and posts
		// the result to the main looper.
		list.pause().resume();
		// Twenty rounds of a 25 ms sleep and a looper idle give the thread up to about half a
		// second to post before the adapter is read.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(25);
			idle();
		}
		ExpandableListAdapter a = ((ExpandableListView) list.get().findViewById(R.id.elvMeetingRecord)).getExpandableListAdapter();
		List<String> out = new ArrayList<String>();
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				out.add(((NoteInfo) a.getChild(g, c)).getNoteTitle());
			}
		}
		// Sorted so that the checks do not depend on the list's grouping or order.
		Collections.sort(out);
		return out;
	}

	private View row(String title) throws Exception {
		// Refreshes the list first so that records saved since the last look are present.
		listed();
		ExpandableListView elv = (ExpandableListView) list.get().findViewById(R.id.elvMeetingRecord);
		ExpandableListAdapter a = elv.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				if (((NoteInfo) a.getChild(g, c)).getNoteTitle().equals(title)) {
					// Builds a fresh row view for the matching child; its click opens that record.
					return a.getChildView(g, c, false, null, elv);
				}
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** A row of the file browser or media list, by file name. */
	private View row(Activity a, String name) {
		ListView lv = (ListView) a.findViewById(R.id.lvExplorerList);
		ListAdapter rows = rows(a);
		for (int i = 0; i < rows.getCount(); i++) {
			// Rows are maps, and the file name sits under the "title" key, in both the file
			// browser and the media list.
			if (name.equals(((Map<?, ?>) rows.getItem(i)).get("title"))) {
				return rows.getView(i, null, lv);
			}
		}
		throw new AssertionError("no row " + name);
	}

	private ListAdapter rows(Activity a) {
		return ((ListView) a.findViewById(R.id.lvExplorerList)).getAdapter();
	}

	/** The attachment thumbnails in the strip. */
	private ViewGroup strip(Activity a) {
		// galleryAttach wraps a single container whose children are the thumbnails, in attachment
		// order.
		return (ViewGroup) ((ViewGroup) a.findViewById(R.id.galleryAttach)).getChildAt(0);
	}

	private String text(Activity a, int id) {
		// An id of 0 makes text read the found view itself instead of searching inside it.
		return text(a.findViewById(id), 0);
	}

	private String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private String text(View v, int id) {
		return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
	}

	/** The positive button of the confirmation dialog. */
	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the positive button posted before the test checks the result.
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- what is stored

	private List<String> titles() {
		List<String> out = new ArrayList<String>();
		// Reads the titles straight from DataController's grouped map, without the list screen, so
		// tests without startApp can use it.
		for (List<NoteInfo> l : DataController.getInstance().getLinkedHashMap().values()) {
			for (NoteInfo n : l) out.add(n.getNoteTitle());
		}
		return out;
	}

	private NoteInfo record(String title) {
		for (List<NoteInfo> l : DataController.getInstance().getLinkedHashMap().values()) {
			for (NoteInfo n : l) {
				// The map entry is re-read by note_id to get the full stored record with its
				// ext_info and times.
				if (n.getNoteTitle().equals(title)) return DataController.getInstance().getOneNoteInfo(n.note_id);
			}
		}
		throw new AssertionError("no record " + title);
	}

	private List<ItemInfo> attachments(String noteId) {
		List<ItemInfo> all = new ArrayList<ItemInfo>();
		MainPro.getInstance().GetItemInfoList(noteId, -1, all);
		List<ItemInfo> out = new ArrayList<ItemInfo>();
		for (ItemInfo i : all) {
			// The NI_MAIN item holds the body; every other item is an attachment.
			if (i.item_type != Const.ITEM_TYPE.NI_MAIN) out.add(i);
		}
		return out;
	}

	private String path(ItemInfo item) {
		StringBuilder sb = new StringBuilder();
		// The file path is resolved by PubFunction into the builder.
		PubFunction.getItemDocPath(app, item, sb);
		return sb.toString();
	}

	private String body(NoteInfo n) throws Exception {
		List<ItemInfo> all = new ArrayList<ItemInfo>();
		MainPro.getInstance().GetItemInfoList(n.note_id, -1, all);
		for (ItemInfo i : all) {
			// Returns the text of the first NI_MAIN item; a record without one fails the test.
			if (i.item_type == Const.ITEM_TYPE.NI_MAIN) return FileFun.readStrFromFile(path(i));
		}
		throw new AssertionError("no body");
	}

	private List<String> names(List<MeetingPerson> people) {
		List<String> out = new ArrayList<String>();
		for (MeetingPerson p : people) out.add(p.name);
		return out;
	}

	/** A share row as sync stores it: the record shared to the user with uid sharedTo. */
	private void share(String noteId, long sharedTo, String name) {
		CatalogShare cs = new CatalogShare();
		cs.note_id = noteId;
		cs.shared_to = sharedTo;
		// The sharing user is the current uid; sharedTo chooses whether the record is shared to
		// the user or by the user.
		cs.user_id = DataController.getInstance().getUid();
		cs.share_to_name = name;
		cs.share_by_name = "他";
		cs.oap_ext = "{}";
		// The insert must return 0 for the share row to count as stored.
		assertEquals(0, OperCatalogShare.getInstance().InsertCatalogShare(cs));
	}

	// ---- the device: files on its storage, photos

	private File onDevice(String path, byte[] data) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		// Creates missing folders, such as DCIM or Documents/old, before writing.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	private static byte[] jpeg(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A solid colour and quality 90 give a valid JPEG whose width and height can be read back
		// exactly.
		b.eraseColor(Color.rgb(30, 110, 190));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * Stand-in for the device's media provider ("media"): it indexes the files it is asked to
	 * scan (MediaStore.scanFile, as the camera intent's output and the media scanner use it),
	 * lists the audio or video ones among them and opens them.
	 */
	public static class MediaProviderStandIn extends ContentProvider {
		/**
		 * Static so that the test code and the provider instance Robolectric creates share one
		 * list; a file's position is its URI id.
		 */
		static final List<File> files = new ArrayList<File>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The method name is ignored and arg is taken as the file path; the file is appended
			// even if it is already listed, so a rescan gets a new index.
			files.add(new File(arg));
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + (files.size() - 1)));
			return b;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE});
			String kind = uri.getPathSegments().get(1) + "/";
			for (File f : files) {
				// Each row carries the file path and the file name, which the media list shows as
				// the row title.
				if (mime(f).startsWith(kind)) c.addRow(new Object[] {f.getPath(), f.getName()});
			}
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens the indexed file in the requested mode, so reads and writes go straight to the
			// file on storage.
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public String getType(Uri uri) {
			return mime(file(uri));
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Nothing can be inserted, deleted or updated; insert returns null and the others
			// report 0 rows.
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

		private static File file(Uri uri) {
			// A last segment that is not a number, or an index past the list, throws instead of
			// returning null.
			return files.get(Integer.parseInt(uri.getLastPathSegment()));
		}

		private static String mime(File f) {
			String t = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileFun.getFileExt(f));
			// An unknown extension gives an empty type, which starts with no "audio/" or "video/"
			// prefix, so query never lists such a file.
			return t == null ? "" : t;
		}
	}
}
