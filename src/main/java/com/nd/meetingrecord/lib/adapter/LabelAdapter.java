/*
 * Binds tags to rows with a color icon, a name, and the user's note count for that tag, which is
 * queried through MainPro on each bind. The checked set is filled by setSelectedXTag from a note's
 * links or by setSelectedTagId from passed ids, and initCheckeStateList empties it.
 * getSelectedTagIdList reads the set back, filtered by the current tags. setState decides how rows
 * look and what a tap does.
 */
package com.nd.meetingrecord.lib.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.activity.NoteByLabelListActivity;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.NoteTag;
import com.nd.meetingrecord.lib.entity.NoteXTag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 标签列表. In state LIST a row opens the notes of that tag; in EDIT and ADD a row toggles its
 * check mark. Check marks are kept by tag id, so they survive a reload that reorders the tags.
 */
public class LabelAdapter extends BaseAdapter {
	private Context mContext;
	private int mState;
	private List<NoteTag> mData = new ArrayList<NoteTag>();
	// 已勾选的标签ID
	private HashSet<String> mCheckedTagIds = new HashSet<String>();

	public LabelAdapter(Context context) {
		mContext = context;
	}

	public void setState(int state) {
		mState = state;
	}

	public void setData(List<NoteTag> list) {
		mData = list;
	}

	public void initCheckeStateList() {
		// Call this before filling the set again, because the setters only add.
		mCheckedTagIds.clear();
	}

	public void setSelectedXTag(List<NoteXTag> list) {
		for (NoteXTag xtag : list) {
			mCheckedTagIds.add(xtag.tag_id);
		}
	}

	// list is null when the caller sent no "tag_ids".
	public void setSelectedTagId(ArrayList<String> list) {
		if (list != null) {
			mCheckedTagIds.addAll(list);
		}
	}

	// 新增的标签默认勾选
	public void refreshCheckeStateList(String tagId) {
		mCheckedTagIds.add(tagId);
	}

	// Only ids of tags in the current list are returned, in list order.
	public ArrayList<String> getSelectedTagIdList() {
		ArrayList<String> list = new ArrayList<String>();
		for (NoteTag tag : mData) {
			// Checked ids whose tag is not in mData are left out. For example, checked {a,x} with
			// tags [b,a] gives [a].
			if (mCheckedTagIds.contains(tag.tag_id)) {
				list.add(tag.tag_id);
			}
		}
		return list;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.label_list_item, parent, false);
		}
		final NoteTag tag = mData.get(position);
		((ImageView) convertView.findViewById(R.id.ivLabelColor)).setImageResource(PubFunction.getColorResId(tag.color));
		((TextView) convertView.findViewById(R.id.tvLabelTitle)).setText(tag.tag_name);
		((TextView) convertView.findViewById(R.id.tvMRCount)).setText(
				String.valueOf(MainPro.getInstance().GetNoteCountByTag(DataController.getInstance().getUid(), tag.tag_id)));
		ImageView ivRight = (ImageView) convertView.findViewById(R.id.ivRight);
		if (mState == Const.LABEL_STATE.LIST) {
			ivRight.setImageResource(R.drawable.label_right_1);
		} else {
			ivRight.setImageResource(mCheckedTagIds.contains(tag.tag_id) ? R.drawable.label_selected : R.drawable.label_select);
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mState == Const.LABEL_STATE.LIST) {
					Intent intent = new Intent(mContext, NoteByLabelListActivity.class);
					intent.putExtra("tag_id", tag.tag_id);
					intent.putExtra("tag_name", tag.tag_name);
					mContext.startActivity(intent);
				} else {
					// remove returns false when the tag was not checked, and it is then added, so
					// one call toggles it.
					if (!mCheckedTagIds.remove(tag.tag_id)) {
						mCheckedTagIds.add(tag.tag_id);
					}
					// The list is redrawn so that the check icon updates.
					notifyDataSetChanged();
				}
			}
		});
		return convertView;
	}
}
