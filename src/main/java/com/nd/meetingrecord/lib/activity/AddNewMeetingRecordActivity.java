/*
 * Builds a meeting record on an edit screen and saves it as a note. iniMeetingView reads mExtInfo,
 * so setNoteData must have filled it first. People are kept in one of two forms inside the same
 * MeetingExtInfo lists: hand-typed ones (CONST_FROM_HAND) appear as comma text in EditTexts, and
 * contact-picked ones appear as removable views in an AcceptorUI. save gathers the screen through
 * getMeetingInfo, writes the body to a main txt item, adds the note with its attachments, then
 * links tags and syncs shares. onActivityResult feeds picker results into attachments, tags and
 * share users.
 */
package com.nd.meetingrecord.lib.activity;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.business.Login;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.DateTimeFun;
import com.nd.meetingrecord.lib.common.FileFun;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.common.RequestCode;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.CatalogShare;
import com.nd.meetingrecord.lib.entity.ItemInfo;
import com.nd.meetingrecord.lib.entity.MeetingExtInfo;
import com.nd.meetingrecord.lib.entity.MeetingPerson;
import com.nd.meetingrecord.lib.entity.NoteXTag;
import com.nd.meetingrecord.lib.view.AcceptorUI;
import com.nd.meetingrecord.lib.view.CustomTimeView;
import com.nd.rj.common.oap.NdOapManagePlatform;
import com.nd.rj.common.oap.NdOapMisCallbackListener;
import com.nd.rj.common.oap.entity.UseUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * 新建会议纪要.
 * 标题、正文、会议时间、地点、项目、目的、主持人、记录人、参会人和缺席人（存入note的ext_info），
 * 附件、标签和共享。extra "fast_action" 为 fast_camera / fast_record 时一进入就拍照/录音，
 * 快速拍照被取消时直接退出。
 */
public class AddNewMeetingRecordActivity extends BaseEditActivity implements CustomTimeView.OnCustomTimeChangedListener {
	/**
	 * Holds the place, project, purpose, host, recorder, people lists and summary. getMeetingInfo
	 * serializes it into the note's ext_info as JSON.
	 */
	protected MeetingExtInfo mExtInfo;
	protected Calendar mStartTime;
	protected Calendar mEndTime;
	/**
	 * Holds the tag ids returned by the label screen under request 1010. The result replaces the
	 * whole list, and the ids become NoteXTag links only after the note has been added.
	 */
	protected ArrayList<String> mTagIds = new ArrayList<String>();
	/**
	 * Records which time row opened mTimeView, so onCustomTimeChanged knows whether the chosen
	 * time is the start or the end.
	 */
	private boolean mPickStartTime;
	/**
	 * writeContent sets this when the body file cannot be written. save clears it before the write
	 * and stops if it is set afterwards.
	 */
	protected boolean mContentWriteFailed;
	private CustomTimeView mTimeView;
	private TextView tvStartTime, tvEndTime;
	private EditText etPlace, etProject, etPurpose, etMaster, etWriter, etAttend, etAbsent;
	private AcceptorUI attendView, absentView;

	@Override
	protected void init() {
		// A subclass may choose a state before calling this method; add is only the fallback.
		if (mEditState == null) {
			setState(EditState.esAdd);
		}
		// The layout must be in place before iniMeetingView, whose findViewById calls look inside
		// it.
		setContentView(R.layout.add_new_meeting_record);
		super.init();
		iniMeetingView();

		String fastAction = getIntent().getStringExtra("fast_action");
		// Any fast_action value, even an unknown one, marks the screen as fast. A camera result
		// that is not RESULT_OK then closes it, and the first OK result clears the flag.
		isFastAction = fastAction != null;
		// 旋转后重建时不再重复启动
		if (!restoreFlag) {
			if ("fast_camera".equals(fastAction)) {
				findViewById(R.id.btnCamera).performClick();
			} else if ("fast_record".equals(fastAction)) {
				btnRecord.performClick();
			}
		}
	}

	@Override
	protected void setNoteData() {
		mExtInfo = new MeetingExtInfo();
		mStartTime = Calendar.getInstance();
		// The end time is a separate clone, one hour later. For example, a start of 23:30 gives an
		// end of 00:30 on the next day, because add rolls the date over.
		mEndTime = (Calendar) mStartTime.clone();
		mEndTime.add(Calendar.HOUR_OF_DAY, 1);
	}

	protected void iniMeetingView() {
		int[] ids = {R.id.btnTopBack, R.id.btnSave, R.id.tvAttach, R.id.btnLabel, R.id.llMeetingStartTime,
				R.id.llMeetingEndTime, R.id.addAttendPersonel, R.id.addAbsentPersonel};
		for (int id : ids) {
			// All these ids share clickListener, which branches on the view id.
			findViewById(id).setOnClickListener(clickListener);
		}
		mTimeView = (CustomTimeView) findViewById(R.id.select_time);
		tvStartTime = (TextView) findViewById(R.id.meetingStartTime);
		tvEndTime = (TextView) findViewById(R.id.meetingEndTime);
		etPlace = (EditText) findViewById(R.id.etMeetingPlace);
		etPlace.setText(mExtInfo.meeting_location);
		etProject = (EditText) findViewById(R.id.meetingToProject);
		etProject.setText(mExtInfo.projectname);
		etPurpose = (EditText) findViewById(R.id.meetingPurpose);
		etPurpose.setText(mExtInfo.purpose);
		etMaster = (EditText) findViewById(R.id.meetingMaster);
		etMaster.setText(mExtInfo.priside);
		etWriter = (EditText) findViewById(R.id.meetingWriter);
		etWriter.setText(mExtInfo.recorder);
		// 手动输入的人员（type 0）放在输入框里，从联系人选的显示在AcceptorUI里
		etAttend = (EditText) findViewById(R.id.un_auto_AttendPersonel);
		// Only hand-typed names go into the box, joined with commas, for example "Li,Wang". Picked
		// people are shown in the AcceptorUI views below.
		etAttend.setText(getHandPersons(mExtInfo.attendance));
		etAbsent = (EditText) findViewById(R.id.un_auto_AbsentPersonel);
		etAbsent.setText(getHandPersons(mExtInfo.absent));
		attendView = (AcceptorUI) findViewById(R.id.attendView);
		absentView = (AcceptorUI) findViewById(R.id.absentView);
		showPersons(attendView, mExtInfo.attendance);
		showPersons(absentView, mExtInfo.absent);
		showTime();
		showShareCount();
		showAttach();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btnTopBack) {
				finish();
			} else if (id == R.id.btnSave) {
				save();
			} else if (id == R.id.tvAttach) {
				toAddAttach();
			} else if (id == R.id.btnLabel) {
				toLabelList();
			} else if (id == R.id.llMeetingStartTime || id == R.id.llMeetingEndTime) {
				// The picker gets a clone, so mStartTime and mEndTime stay unchanged until
				// onCustomTimeChanged assigns the Calendar the picker returns.
				mPickStartTime = id == R.id.llMeetingStartTime;
				mTimeView.setParams((Calendar) (mPickStartTime ? mStartTime : mEndTime).clone(), AddNewMeetingRecordActivity.this);
				mTimeView.setVisibility(View.VISIBLE);
				mTimeView.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.up));
			} else if (id == R.id.addAttendPersonel) {
				toAddAccept(attendView, mExtInfo.attendance);
			} else if (id == R.id.addAbsentPersonel) {
				toAddAccept(absentView, mExtInfo.absent);
			}
		}
	};

	@Override
	public void onCustomTimeChanged(Calendar calendar) {
		// The field is replaced by the picker's Calendar, then both labels are redrawn.
		if (mPickStartTime) {
			mStartTime = calendar;
		} else {
			mEndTime = calendar;
		}
		showTime();
	}

	private void showTime() {
		tvStartTime.setText(DateTimeFun.calendar2Text(mStartTime));
		tvEndTime.setText(DateTimeFun.calendar2Text(mEndTime));
	}

	protected void showAttach() {
		galleryAttach.setVisibility(mAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
	}

	protected void showShareCount() {
		// Before the note exists, the count is the pending shareUserList. Once note_id is set, it
		// is the count getCatalogShareList returns for that note. A count of zero shows an empty
		// label.
		int count = shareUserList.size();
		if (mNoteInfo.note_id != null) {
			count = MainPro.getInstance().getCatalogShareList(DataController.getInstance().getUid(), "",
					mNoteInfo.note_id, new ArrayList<CatalogShare>());
		}
		tvShareCount.setText(count == 0 ? "" : String.valueOf(count));
	}

	protected void toLabelList() {
		Intent intent = new Intent(ctx, LabelListActivity.class);
		intent.putExtra("label_list_state", Const.LABEL_STATE.ADD);
		intent.putExtra("tag_ids", mTagIds);
		// onActivityResult reads tag_ids back under this same request code, 1010.
		startActivityForResult(intent, 1010);
	}

	//从联系人中选择参会人/缺席人
	private void toAddAccept(final AcceptorUI ui, final List<MeetingPerson> list) {
		// Nothing happens unless checkLogin passes. Only picked (non-hand) people are sent as the
		// preselection. list is the same object held in mExtInfo, so onFinished edits the record
		// directly.
		if (Login.getInstance().checkLogin(ctx, null)) {
			ArrayList<UseUser> users = new ArrayList<UseUser>();
			for (MeetingPerson mp : list) {
				if (mp.type != Const.CONST_FROM_HAND) {
					users.add(toUseUser(mp));
				}
			}
			NdOapManagePlatform.getInstance().startAddAccept(ctx, DataController.getInstance().getUserInfo(), users,
					new NdOapMisCallbackListener.IAddAcceptListener() {

						@Override
						public void onFinished(ArrayList<UseUser> selectList) {
							// Earlier picked people are dropped before the selection is added, so
							// picking again does not duplicate them. Hand-typed entries stay.
							for (Iterator<MeetingPerson> it = list.iterator(); it.hasNext();) {
								if (it.next().type != Const.CONST_FROM_HAND) {
									it.remove();
								}
							}
							for (UseUser u : selectList) {
								list.add(toPerson(u));
							}
							showPersons(ui, list);
						}
					});
		}
	}

	//点击人员即从列表中去掉
	private void showPersons(final AcceptorUI ui, final List<MeetingPerson> list) {
		ArrayList<View> views = new ArrayList<View>();
		for (final MeetingPerson mp : list) {
			// Hand-typed people are skipped here; they appear only in the EditText.
			if (mp.type != Const.CONST_FROM_HAND) {
				View v = LayoutInflater.from(this).inflate(R.layout.acceptor_item, null);
				((TextView) v.findViewById(R.id.accept_name)).setText(mp.name);
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// List.remove(Object) drops the first entry equal to mp, then the whole
						// AcceptorUI is rebuilt from the list.
						list.remove(mp);
						showPersons(ui, list);
					}
				});
				views.add(v);
			}
		}
		ui.setAcceptor(views, Const.SCREEN_WIDTH, Const.SCREEN_HEIGHT);
	}

	private String getHandPersons(List<MeetingPerson> list) {
		StringBuilder sb = new StringBuilder();
		for (MeetingPerson mp : list) {
			if (mp.type == Const.CONST_FROM_HAND) {
				// A comma is added only before the second and later names.
				sb.append(sb.length() == 0 ? "" : ",").append(mp.name);
			}
		}
		return sb.toString();
	}

	//输入框中以逗号分隔的姓名替换列表中的手动输入人员
	private void setHandPersons(List<MeetingPerson> list, EditText et) {
		// Every hand entry is removed first, so the box text becomes the full set of hand names.
		// The text is split on ASCII or full-width commas, and blank pieces are skipped. For
		// example, " Li, ，Wang" gives "Li" and "Wang".
		for (Iterator<MeetingPerson> it = list.iterator(); it.hasNext();) {
			if (it.next().type == Const.CONST_FROM_HAND) {
				it.remove();
			}
		}
		for (String name : et.getText().toString().split("[,，]")) {
			if (name.trim().length() > 0) {
				list.add(new MeetingPerson("", name.trim(), "", "", "", Const.CONST_FROM_HAND, "", "", ""));
			}
		}
	}

	protected UseUser toUseUser(MeetingPerson mp) {
		UseUser u = new UseUser();
		u.uapid = mp.uapid;
		u.name = mp.name;
		u.contactinfo = mp.contact;
		u.oapid = mp.oapid;
		u.unitid = mp.unitid;
		u.id = mp.id;
		u.reportor_name = mp.reportor_name;
		u.reportor_oapid = mp.reportor_oapid;
		return u;
	}

	//有组织的为组织成员，否则为简单成员
	private MeetingPerson toPerson(UseUser u) {
		// A unitid that is empty or "0" makes the person CONST_FROM_SIM; any other unitid makes it
		// CONST_FROM_UNIT.
		return new MeetingPerson(u.uapid, u.name, u.contactinfo, u.oapid, u.unitid,
				TextUtils.isEmpty(u.unitid) || "0".equals(u.unitid) ? Const.CONST_FROM_SIM : Const.CONST_FROM_UNIT,
				u.id, u.reportor_oapid, u.reportor_name);
	}

	/**
	 * 界面内容写回mNoteInfo。标题为空时取正文第一行，正文也为空时用"会议纪要".
	 */
	protected void getMeetingInfo() {
		String title = etTitle.getText().toString().trim();
		if (title.length() == 0) {
			// When the title is empty, the first line of the body is used. For example, a body of
			// "Agenda\nItem 1" gives "Agenda". An empty body splits to a single "", which falls
			// through to the default below.
			title = etContent.getText().toString().trim().split("\n")[0];
		}
		mNoteInfo.setNoteTitle(title.length() == 0 ? getString(R.string.meeting_record) : title);
		mNoteInfo.begin_time = DateTimeFun.calendar2Text(mStartTime);
		mNoteInfo.end_time = DateTimeFun.calendar2Text(mEndTime);
		mExtInfo.summary = etContent.getText().toString();
		mExtInfo.meeting_location = etPlace.getText().toString();
		mExtInfo.projectname = etProject.getText().toString();
		mExtInfo.purpose = etPurpose.getText().toString();
		mExtInfo.priside = etMaster.getText().toString();
		mExtInfo.recorder = etWriter.getText().toString();
		// Hand names are merged back before getJson, so names typed in the boxes reach ext_info.
		setHandPersons(mExtInfo.attendance, etAttend);
		setHandPersons(mExtInfo.absent, etAbsent);
		mNoteInfo.ext_info = mExtInfo.getJson().toString();
	}

	//正文存为主item的文件
	protected void writeContent(ItemInfo item) {
		StringBuilder sbPath = new StringBuilder();
		PubFunction.getItemDocPath(ctx, item, sbPath);
		try {
			// The body is stored as the HTML from etContent.
			FileFun.writeFileData(sbPath.toString(), etContent.getHtml());
		} catch (IOException e) {
			e.printStackTrace();
			mContentWriteFailed = true;
		}
		// Path and size are set even after a failed write, so callers must check
		// mContentWriteFailed before using the item.
		item.file_path = sbPath.toString();
		item.item_size = FileFun.GetFileSize(new File(item.file_path));
	}

	protected void save() {
		// getMeetingInfo runs first so that note_title is final before it is copied to item_title.
		getMeetingInfo();
		ItemInfo item = new ItemInfo();
		item.item_id = PubFunction.GetGUID();
		item.item_ext = "txt";
		item.item_type = Const.ITEM_TYPE.NI_MAIN;
		item.item_title = mNoteInfo.note_title;
		mContentWriteFailed = false;
		writeContent(item);
		if (mContentWriteFailed) {
			PubFunction.ShowToast(ctx, R.string.save_error);
			return;
		}
		// The body item comes first and the attachments follow. MeetingRecordViewActivity reads
		// items.get(0) as the body.
		mNoteInfo.items = new ArrayList<ItemInfo>();
		mNoteInfo.items.add(item);
		mNoteInfo.items.addAll(mAdapter.getData());
		// A return of 0 counts as success. Tag links and shares are written only then, and both
		// use mNoteInfo.note_id.
		if (DataController.getInstance().addTextNote(mNoteInfo) == 0) {
			for (String tagId : mTagIds) {
				NoteXTag ntx = new NoteXTag();
				ntx.tag_id = tagId;
				ntx.note_id = mNoteInfo.note_id;
				ntx.catalog_id = mNoteInfo.catalog_id;
				MainPro.getInstance().addNoteXTag(ntx, new StringBuilder());
			}
			saveShares();
			PubFunction.ShowToast(ctx, R.string.save_success);
			finish();
		} else {
			PubFunction.ShowToast(ctx, R.string.save_error);
		}
	}

	/**
	 * 按选中的人员增删本纪要的共享；勾选了"分享给参会人"时参会人（非手动输入的）也一并共享.
	 */
	protected void saveShares() {
		// A copy is used so that removing matched users below leaves shareUserList intact.
		ArrayList<UseUser> users = new ArrayList<UseUser>(shareUserList);
		if (Const.isShareToAttendPerson) {
			ArrayList<UseUser> attend = new ArrayList<UseUser>();
			for (MeetingPerson mp : mExtInfo.attendance) {
				if (mp.type != Const.CONST_FROM_HAND) {
					attend.add(toUseUser(mp));
				}
			}
			// Non-hand attendees are handed to PubFunction.addDiffPerson together with users.
			PubFunction.addDiffPerson(attend, users);
		}
		List<CatalogShare> list = new ArrayList<CatalogShare>();
		MainPro.getInstance().getCatalogShareList(DataController.getInstance().getUid(), "", mNoteInfo.note_id, list);
		// Each stored share is matched to a wanted user by uapid and name. Matched users leave
		// users so they are not added twice, unmatched shares are deleted, and whatever remains in
		// users is added. For example, stored {A,B} and wanted {B,C} delete A, keep B and add C.
		for (CatalogShare share : list) {
			UseUser found = null;
			for (UseUser u : users) {
				if (share.shared_to == getUapid(u) && TextUtils.equals(share.share_to_name, u.name)) {
					found = u;
				}
			}
			if (found == null) {
				MainPro.getInstance().deleteCatalogShare(share, new StringBuilder());
			} else {
				users.remove(found);
			}
		}
		for (UseUser u : users) {
			CatalogShare share = new CatalogShare();
			share.note_id = mNoteInfo.note_id;
			share.catalog_id = mNoteInfo.catalog_id;
			share.shared_to = getUapid(u);
			share.share_to_name = u.name;
			share.contact = u.contactinfo;
			share.share_by_name = DataController.getInstance().getUserInfo().getUserName();
			share.note_title = mNoteInfo.note_title;
			share.begin_time = mNoteInfo.begin_time;
			share.end_time = mNoteInfo.end_time;
			share.note_modify_time = mNoteInfo.modify_time;
			share.oap_ext = toPerson(u).getShareOapExtJson().toString();
			MainPro.getInstance().addCatalogShare(ctx, share, new StringBuilder());
		}
	}

	private long getUapid(UseUser u) {
		// An empty uapid maps to 0.
		return TextUtils.isEmpty(u.uapid) ? 0 : Long.parseLong(u.uapid);
	}

	/**
	 * 拍照(1004)、录音(1005)的文件已在文档目录，直接改名为附件；相册图片(1002)和选中的文件(1006)复制一份.
	 */
	@Override
	protected void addAttach(Uri uri, int type) {
		File src = new File(uri.getPath());
		if (type == RequestCode.SELECT_CAMERA) {
			// Camera photos are scaled and rotated in place before they are moved.
			PubFunction.scaleAndRotateImage(Const.IMAGE_QUALITY.MID_QUALITY, 0, src);
		}
		ItemInfo item = new ItemInfo();
		item.item_id = PubFunction.GetGUID();
		// Gallery picks are given the extension jpg; all other sources keep the extension of their
		// file.
		item.item_ext = type == RequestCode.SELECT_IMAGE ? "jpg" : FileFun.getFileExt(src);
		item.item_type = Const.ITEM_TYPE.NI_ATTACH;
		// 编辑态删除附件时MainPro.deleteItem要用到note_id
		item.note_id = mNoteInfo.note_id;
		StringBuilder sbPath = new StringBuilder();
		PubFunction.getItemDocPath(ctx, item, sbPath);
		File dest = new File(sbPath.toString());
		if (type == RequestCode.SELECT_CAMERA || type == RequestCode.SELECT_RECORD) {
			src.renameTo(dest);
		} else {
			try {
				InputStream is = getContentResolver().openInputStream(uri);
				FileFun.bytesSaveToFile(FileFun.InputStreamToByte(is), dest);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Gallery picks are titled with the generated destination name; other sources keep their
		// original file name.
		item.item_title = type == RequestCode.SELECT_IMAGE ? dest.getName() : src.getName();
		item.file_path = dest.getPath();
		item.item_size = FileFun.GetFileSize(dest);
		mAdapter.addItem(item);
		mAdapter.notifyDataSetChanged();
		// The gallery becomes visible once the first attachment arrives.
		showAttach();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Non-OK results are ignored, except that a cancelled camera on a fast screen closes the
		// screen.
		if (resultCode != RESULT_OK) {
			if (requestCode == RequestCode.SELECT_CAMERA && isFastAction) {
				finish();
			}
			return;
		}
		// After the first OK result the screen no longer counts as fast, so a later cancelled
		// camera leaves it open.
		isFastAction = false;
		if (requestCode == RequestCode.SELECT_IMAGE) {
			addAttach(data.getData(), RequestCode.SELECT_IMAGE);
		} else if (requestCode == RequestCode.SELECT_CAMERA) {
			// The camera result is read from mImageUri rather than from data.
			addAttach(mImageUri, RequestCode.SELECT_CAMERA);
		} else if (requestCode == RequestCode.SELECT_EXPLORER) {
			// The file explorer returns "count" and the paths under the keys "0", "1" and so on.
			int count = data.getIntExtra("count", 0);
			for (int i = 0; i < count; i++) {
				addAttach(Uri.fromFile(new File(data.getStringExtra(String.valueOf(i)))), RequestCode.SELECT_EXPLORER);
			}
		} else if (requestCode == 1011) {
			// 图片浏览中删除的附件
			ArrayList<ItemInfo> list = (ArrayList<ItemInfo>) data.getSerializableExtra("attach_list");
			for (ItemInfo del : list) {
				ArrayList<ItemInfo> items = mAdapter.getData();
				// The loop walks backwards so that removeItem does not shift indexes it has not
				// visited yet.
				for (int i = items.size() - 1; i >= 0; i--) {
					if (items.get(i).item_id.equals(del.item_id)) {
						mAdapter.removeItem(i, true);
					}
				}
			}
			showAttach();
		} else if (requestCode == 1010) {
			mTagIds = data.getStringArrayListExtra("tag_ids");
		} else if (requestCode == 1012) {
			shareUserList = (ArrayList<UseUser>) data.getSerializableExtra(ShareOapUseChooseShow.SHARE_SELECTED_USER);
			// 新建的纪要在保存时再写共享
			if (mNoteInfo.note_id != null) {
				saveShares();
			}
			showShareCount();
		}
	}
}
