/*
 * Shows the user's note tags and lets the user create new ones with a chosen color. The
 * "label_list_state" extra sets the mode: list-only, edit, or add. In edit mode, confirm
 * reconciles the tag links of one note in storage. In add mode, confirm returns the checked tag
 * ids to the caller. init fixes the mode and builds the adapter and views once, and onResume
 * reloads tags and reapplies preselected ones each time the screen returns. mColor is written by
 * the color controls and read by addNoteTag, and mNoteId is written in setData and read by
 * saveNoteXTag.
 */
package com.nd.meetingrecord.lib.activity;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.adapter.LabelAdapter;
import com.nd.meetingrecord.lib.atomoperation.OperNoteXTag;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.NoteInfo;
import com.nd.meetingrecord.lib.entity.NoteTag;
import com.nd.meetingrecord.lib.entity.NoteXTag;

import java.util.ArrayList;
import java.util.List;

public class LabelListActivity extends BaseActivity {
	// 编辑框最大输入长度
	private int EDIT_MAX_LENGTH = 10;
	private LabelAdapter mAdapter;
	private ListView listView;
	private EditText mEtLabelTitle;
	/**
	 * Color string from PubFunction.getLabelColor; stays null until a radio button is checked or
	 * the reset button is pressed.
	 */
	private String mColor;
	private RadioGroup mRgColor;
	private HorizontalScrollView svColor;
	/**
	 * One of the Const.LABEL_STATE values, 0 when the extra is absent; drives the title bar and
	 * the confirm button's branch.
	 */
	private int mState;
	/**
	 * Only assigned in EDIT mode, inside setData.
	 */
	private String mNoteId;

	@Override
	protected void init() {
		setContentView(R.layout.label_list);
		// Read before the adapter is built so the adapter can be told the mode.
		mState = getIntent().getIntExtra("label_list_state", 0);

		mAdapter = new LabelAdapter(this);
		mAdapter.setState(mState);
		iniTopView();
		iniView();
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so tags created or changed elsewhere show up, and preselections
		// come back from storage or the intent.
		setData();
		super.onResume();
	}

	private void iniTopView() {
		TextView tvTopTitleName = (TextView) findViewById(R.id.tvTopTitleName);
		// Only the non-list modes show the confirm button; its handler then branches on mState.
		if (mState == Const.LABEL_STATE.LIST) {
			tvTopTitleName.setText(R.string.label_catalog);
		} else {
			ImageButton btnFinish = (ImageButton) findViewById(R.id.btnTopRight);
			btnFinish.setVisibility(View.VISIBLE);
			btnFinish.setImageResource(R.drawable.btn_sure);
			btnFinish.setOnClickListener(clickListener);
			tvTopTitleName.setText(R.string.label);
		}

		findViewById(R.id.btnTopBack).setOnClickListener(clickListener);
	}

	private void iniView() {
		listView = (ListView) findViewById(R.id.lvLabelList);
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout labelExplain = (LinearLayout) inflater.inflate(R.layout.label_explain, null);
		// Guard keeps the explanation footer to a single copy.
		if (listView.getFooterViewsCount() == 0) {
			listView.addFooterView(labelExplain);
		}
		listView.setAdapter(mAdapter);

		mRgColor = (RadioGroup) findViewById(R.id.rgColor);
		mRgColor.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Picking a color switches the reset button to its unselected drawable; the reset
				// button's own click sets label_ra_02, so the two form a pair.
				findViewById(R.id.btnLabelColor).setBackgroundResource(R.drawable.label_ra_01);
				mColor = PubFunction.getLabelColor(checkedId);
			}
		});

		findViewById(R.id.btnLabelColor).setOnClickListener(clickListener);

		mEtLabelTitle = (EditText) findViewById(R.id.etLabelTitle);
		setTextChangedListener();

		findViewById(R.id.btnAddLabel).setOnClickListener(clickListener);
		svColor = (HorizontalScrollView) findViewById(R.id.svColor);
	}

	private void setData() {
		List<NoteTag> list = new ArrayList<NoteTag>();
		MainPro.getInstance().getNoteTagList(DataController.getInstance().getUid(), "", list);
		mAdapter.setData(list);
		mAdapter.initCheckeStateList();
		
		// EDIT pre-checks tags already linked to the note in storage; ADD pre-checks the ids the
		// caller passed in "tag_ids".
		if (mState == Const.LABEL_STATE.EDIT) {
			mNoteId = getIntent().getStringExtra("note_id");
			List<NoteXTag> xtagList = new ArrayList<NoteXTag>();
			MainPro.getInstance().getNoteXTagList(DataController.getInstance().getUid(), mNoteId, xtagList);
			mAdapter.setSelectedXTag(xtagList);
		} else if(mState == Const.LABEL_STATE.ADD) {
			ArrayList<String> xtagIdList = new ArrayList<String>();
			xtagIdList = getIntent().getStringArrayListExtra("tag_ids");
			mAdapter.setSelectedTagId(xtagIdList);
		}

		mAdapter.notifyDataSetChanged();
	}

	private void addNoteTag() {
		String tagName = mEtLabelTitle.getText().toString();
		if (TextUtils.isEmpty(tagName)) {
			PubFunction.ShowToast(this, R.string.please_enter_lable_name);
		} else {
			NoteTag noteTag = new NoteTag();
			int id = mRgColor.getCheckedRadioButtonId();
			// -1 means no radio button is checked, so the default color is used even if mColor
			// holds an older value.
			if (id == -1) {
				mColor = PubFunction.getLabelColor(-1);
			}
			noteTag.color = mColor;
			noteTag.tag_name = tagName;
			noteTag.tag_order = 0;
			noteTag.catalog_id = DataController.getInstance().default_catalog_id;
			StringBuilder receive = new StringBuilder();
			// A result of 0 is success; any other value is reported as a duplicate tag name.
			int result = MainPro.getInstance().addNoteTag(noteTag, receive);

			if (result == 0) {
				PubFunction.ShowToast(this, R.string.save_label_success);

				mEtLabelTitle.setText("");
				
				// Reload so the new tag appears, then hand its id to the adapter so the check
				// states are rebuilt around it.
				List<NoteTag> list = new ArrayList<NoteTag>();
				MainPro.getInstance().getNoteTagList(DataController.getInstance().getUid(), "", list);
				mAdapter.setData(list);
				mAdapter.refreshCheckeStateList(noteTag.tag_id);
				mAdapter.notifyDataSetChanged();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEtLabelTitle.getWindowToken(), 0);
			} else{
				PubFunction.ShowToast(this, R.string.same_label_exist);
			}
			// Scrolls to the top whether the save succeeded or not.
			listView.scrollTo(0, 0);
		}
	}

	private void finishWithResult(ArrayList<String> tagIds) {
		Intent intent = new Intent();
		// Uses the same "tag_ids" key that ADD mode reads on entry, so the caller can pass the
		// result back in.
		intent.putExtra("tag_ids", tagIds);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Reconciles stored links with the checked ids. Example: stored A,B and checked B,C deletes A,
	 * keeps B, and adds C. A null list skips straight to finish.
	 */
	private void saveNoteXTag(ArrayList<String> tagIds) {
		if (tagIds != null) {
			NoteInfo mNoteInfo = DataController.getInstance().getOneNoteInfo(mNoteId);
			long user_id = DataController.getInstance().getUid();
			List<NoteXTag> listfromdb = new ArrayList<NoteXTag>();
			List<NoteXTag> exist = new ArrayList<NoteXTag>();
			int result = MainPro.getInstance().getNoteXTagList(user_id, mNoteId, listfromdb);
			//真正删除已经取消关联的标签
			if (result > 0){
				for (NoteXTag nxt : listfromdb) {
					for(String tagId : tagIds) {
						if (nxt.tag_id.equals(tagId)) {
							exist.add(nxt);
						}
					}
				}
				for (NoteXTag nxt : listfromdb) {
					// exist holds the same instances taken from listfromdb, so this match works on
					// identity.
					if( !exist.contains(nxt)) {
						MainPro.getInstance().deleteNoteXTag(nxt, new StringBuilder());
					}
				}
			}
			for (String tagId : tagIds) {
				boolean isExist = OperNoteXTag.getInstance().IsExists(user_id, tagId, mNoteId);
				if (isExist) {
					NoteXTag n = OperNoteXTag.getInstance().GetNoteXTag(tagId, mNoteId);
					// Only soft-deleted links are revived, with sync_state 1; links already in
					// normal state are left untouched.
					if (n.delete_state == Const.DELETE_STATE.DELETE) {
						n.delete_state = Const.DELETE_STATE.NORMAL;
						n.sync_state = 1;
						OperNoteXTag.getInstance().UpdateNoteXTag(n);
					}
				} else {
					NoteXTag ntx = new NoteXTag();
					ntx.tag_id = tagId;
					ntx.user_id = user_id;
					ntx.note_id = mNoteId;
					// New links take the note's catalog; mNoteInfo is used only here.
					ntx.catalog_id = mNoteInfo.catalog_id;
					MainPro.getInstance().addNoteXTag(ntx, new StringBuilder());
				}
			}
		}
		finish();
	}
	
	/**
	 * One listener for the top bar and form buttons, dispatched by view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int viewID = v.getId();
			if (viewID == R.id.btnTopBack) {
				finish();
			} else if (viewID == R.id.btnLabelColor) {
				// Reset to the default color; the radio group's checked button is not cleared.
				mColor = PubFunction.getLabelColor(-1);
				v.setBackgroundResource(R.drawable.label_ra_02);
			} else if (viewID == R.id.btnAddLabel) {
				addNoteTag();
			} else if (viewID == R.id.btnTopRight) {
				// LIST mode has no branch here because its confirm button stays hidden.
				if (mState == Const.LABEL_STATE.EDIT) {
					saveNoteXTag(mAdapter.getSelectedTagIdList());
				} else if (mState == Const.LABEL_STATE.ADD) {
					finishWithResult(mAdapter.getSelectedTagIdList());
				}
			}
		}
	};

	private void setTextChangedListener() {
		mEtLabelTitle.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Truncates overlong input. Example: 11 chars with the cursor at 11 becomes 10 chars
			// with the cursor clamped to 10. The re-entrant call from setText sees length 10 and
			// does nothing.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Editable editable = mEtLabelTitle.getText();
				int len = editable.length();

				if (len > EDIT_MAX_LENGTH) {
					int selEndIndex = Selection.getSelectionEnd(editable);
					String str = editable.toString();
					// 截取新字符串
					String newStr = str.substring(0, EDIT_MAX_LENGTH);
					mEtLabelTitle.setText(newStr);
					editable = mEtLabelTitle.getText();

					// 新字符串的长度
					int newLen = editable.length();
					// 旧光标位置超过字符串长度
					if (selEndIndex > newLen) {
						selEndIndex = editable.length();
					}
					// 设置新光标所在的位置
					Selection.setSelection(editable, selEndIndex);
					PubFunction.ShowToast(ctx, R.string.edit_content_limit);
				}
			}
		});
	}
}
