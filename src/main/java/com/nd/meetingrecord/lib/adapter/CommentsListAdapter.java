/*
 * Binds a list of CommentInfo to comments_list_item rows, showing the creator name, the date and
 * time from create_time, and the text. setData keeps the caller's list by reference, so removeItem
 * changes that list too. removeItem does not notify, so the caller must call notifyDataSetChanged.
 */
package com.nd.meetingrecord.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.common.DateTimeFun;
import com.nd.meetingrecord.lib.entity.CommentInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论列表: 评论人、时间、内容.
 */
public class CommentsListAdapter extends BaseAdapter {
	private Context mContext;
	private List<CommentInfo> mData = new ArrayList<CommentInfo>();

	public CommentsListAdapter(Context context) {
		mContext = context;
	}

	public void setData(List<CommentInfo> list) {
		mData = list;
	}

	public void removeItem(int position) {
		mData.remove(position);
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
		// The id is the position, so ids shift after a removal.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, and every field is set on each bind so no old text stays.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.comments_list_item, parent, false);
		}
		CommentInfo comment = mData.get(position);
		((TextView) convertView.findViewById(R.id.tvCommentsName)).setText(comment.creator_name);
		((TextView) convertView.findViewById(R.id.tvCommentsTime)).setText(
				DateTimeFun.getDate(comment.create_time) + " " + DateTimeFun.getTime(comment.create_time));
		((TextView) convertView.findViewById(R.id.tvCommentsDetail)).setText(comment.comment);
		return convertView;
	}
}
