/*
 * Shows a saved meeting record and edits it in place. init picks the layout from mEditState: view
 * state uses its own layout and listeners, and edit state runs the parent's init with the edit
 * layout. setNoteData loads the note, the body file, the attachments, the ext info and the times.
 * save writes into the existing body item, inserts new attachments, updates the note according to
 * note_type, and switches back to view by calling init again.
 */
package com.nd.meetingrecord.lib.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.atomoperation.OperItemInfo;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.DateTimeFun;
import com.nd.meetingrecord.lib.common.FileFun;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.common.StrFun;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.ItemInfo;
import com.nd.meetingrecord.lib.entity.MeetingExtInfo;
import com.nd.meetingrecord.lib.entity.MeetingPerson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看会议纪要（extra "note_id"）：正文、附件、会议详情、评论、标签、共享、删除；
 * 编辑时换成新建界面的布局，保存后回到查看态。别人共享来的纪要保存时先复制为自己的。
 */
public class MeetingRecordViewActivity extends AddNewMeetingRecordActivity {
	private String mNoteId;

	@Override
	protected void init() {
		// mNoteId is null only on the first call. Later calls from btnEdit or save keep the state
		// they set.
		if (mNoteId == null) {
			mNoteId = getIntent().getStringExtra("note_id");
			setState(EditState.esView);
		}
		if (mEditState == EditState.esView) {
			tag = Const.IN_THE_VIEW.VIEW_SEE;
			setContentView(R.layout.meeting_record_view);
			iniView();
			setData();
			iniRecordView();
		} else {
			tag = Const.IN_THE_VIEW.VIEW_EDIT;
			super.init();
			((TextView) findViewById(R.id.tvTopTitleName)).setText(R.string.meeting_record);
		}
	}

	@Override
	protected void setNoteData() {
		mNoteInfo = DataController.getInstance().getOneNoteInfo(mNoteId);
		MainPro.getInstance().GetNoteInfo(ctx, mNoteInfo);
		StringBuilder sbPath = new StringBuilder();
		// items.get(0) is the body item, matching the order save in the parent class uses.
		PubFunction.getItemDocPath(ctx, mNoteInfo.items.get(0), sbPath);
		etContent.setText(FileFun.readStrFromFile(sbPath.toString()));
		etContent.setState(mEditState);
		if (mEditState == EditState.esEdit) {
			etTitle.setText(mNoteInfo.note_title);
		}
		// 附件不论文件是否已下载都列出，未下载的点击时下载
		List<ItemInfo> list = new ArrayList<ItemInfo>();
		MainPro.getInstance().GetItemInfoList(mNoteId, -1, list);
		for (ItemInfo item : list) {
			if (!item.item_id.equals(mNoteInfo.firstItem)) {
				PubFunction.getItemDocPath(ctx, item, sbPath);
				item.file_path = sbPath.toString();
				mAdapter.addItem(item);
			}
		}
		try {
			// Missing or malformed JSON gives an empty MeetingExtInfo. Null people lists are
			// replaced with empty ones, so the parent's loops over them work.
			mExtInfo = new MeetingExtInfo(new JSONObject(mNoteInfo.ext_info));
		} catch (JSONException e) {
			mExtInfo = new MeetingExtInfo();
		}
		if (mExtInfo.attendance == null) {
			mExtInfo.attendance = new ArrayList<MeetingPerson>();
		}
		if (mExtInfo.absent == null) {
			mExtInfo.absent = new ArrayList<MeetingPerson>();
		}
		mStartTime = DateTimeFun.getCalendar(mNoteInfo.begin_time);
		mEndTime = DateTimeFun.getCalendar(mNoteInfo.end_time);
	}

	private void iniRecordView() {
		((TextView) findViewById(R.id.tvTitle)).setText(mNoteInfo.note_title);
		((TextView) findViewById(R.id.tvMeetingTime)).setText(DateTimeFun.getMeetingTime(mNoteInfo.begin_time, mNoteInfo.end_time));
		int[] ids = {R.id.btnTopBack, R.id.btnEdit, R.id.btnDetail, R.id.btnComments, R.id.btnLabel, R.id.btnDel};
		for (int id : ids) {
			findViewById(id).setOnClickListener(viewListener);
		}
		showCommentsCount();
		showShareCount();
		showAttach();
	}

	private void showCommentsCount() {
		((TextView) findViewById(R.id.tvCommentsCount)).setText(String.valueOf(MainPro.getInstance().getCommentListCount(mNoteId)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The count is refreshed on return, so comments added on CommentsListActivity show up.
		if (mEditState == EditState.esView) {
			showCommentsCount();
		}
	}

	private View.OnClickListener viewListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btnTopBack) {
				finish();
			} else if (id == R.id.btnEdit) {
				// Switching to edit rebuilds the whole screen through init.
				setState(EditState.esEdit);
				init();
			} else if (id == R.id.btnDetail) {
				startActivity(new Intent(ctx, MeetingRecordDetailActivity.class).putExtra("note_id", mNoteId));
			} else if (id == R.id.btnComments) {
				startActivity(new Intent(ctx, CommentsListActivity.class).putExtra("note_id", mNoteId));
			} else if (id == R.id.btnLabel) {
				toLabelList();
			} else if (id == R.id.btnDel) {
				deleteRecord();
			}
		}
	};

	@Override
	protected void toLabelList() {
		Intent intent = new Intent(ctx, LabelListActivity.class);
		intent.putExtra("label_list_state", Const.LABEL_STATE.EDIT);
		intent.putExtra("note_id", mNoteId);
		startActivity(intent);
	}

	private void deleteRecord() {
		new AlertDialog.Builder(ctx).setTitle(R.string.delete_record).setMessage(R.string.confirm_del)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 别人共享来的只删本地的和共享关系
						if (MainPro.getInstance().isShareFromOthers(mNoteId)) {
							MainPro.getInstance().DeleteNoteByShare(mNoteInfo);
							DataController.getInstance().initNoteListByDB();
						} else {
							DataController.getInstance().deleteNoteInfo(mNoteInfo);
						}
						finish();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	@Override
	protected void save() {
		// A note shared by someone else is copied first. mNoteId and mNoteInfo then point to the
		// copy, so the edits land there.
		if (MainPro.getInstance().isShareFromOthers(mNoteId)) {
			mNoteId = MainPro.getInstance().copyNoteFromShare(ctx, mNoteInfo);
			mNoteInfo = DataController.getInstance().getOneNoteInfo(mNoteId);
		}
		// The old begin and modify times are captured before getMeetingInfo overwrites begin_time,
		// and they are passed to the modify call.
		String oldBeginTime = mNoteInfo.begin_time;
		String oldModifyTime = mNoteInfo.modify_time;
		ItemInfo item = mNoteInfo.items.get(0);
		mContentWriteFailed = false;
		writeContent(item);
		if (mContentWriteFailed) {
			PubFunction.ShowToast(ctx, R.string.save_error);
			return;
		}
		getMeetingInfo();
		item.edit_state = Const.EDIT_STATE.EDITED;
		// 编辑时新加的附件（还没有create_time）
		long uid = DataController.getInstance().getUid();
		for (ItemInfo attach : mAdapter.getData()) {
			// Attachments without a create_time were added during this edit. They get the note and
			// user ids and are inserted.
			if (StrFun.StringIsNullOrEmpty(attach.create_time)) {
				attach.note_id = mNoteId;
				attach.user_id = uid;
				attach.creator_id = uid;
				attach.sync_state = 1;
				OperItemInfo.getInstance().InsertItemInfo(attach);
			}
		}
		// note_type 12 uses modifyTextNote; any other type uses modifyHtmlNote.
		int ireturn = mNoteInfo.note_type == 12
				? DataController.getInstance().modifyTextNote(oldBeginTime, oldModifyTime, mNoteInfo)
				: DataController.getInstance().modifyHtmlNote(oldBeginTime, oldModifyTime, mNoteInfo);
		PubFunction.ShowToast(ctx, ireturn == 0 ? R.string.save_success : R.string.save_error);
		// The screen returns to view state whatever the result was.
		setState(EditState.esView);
		init();
	}
}
