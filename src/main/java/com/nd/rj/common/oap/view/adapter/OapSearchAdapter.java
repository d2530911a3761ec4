/*
 * Lists users by name, each with an optional checkbox whose changes go to the listener passed to
 * the constructor. The checkbox is hidden when hasCheckbox is false, or when the row is the
 * current user and canChooseSelf is false. Otherwise the box is tagged with its OapUser and starts
 * checked only when the user's type is -1.
 */
package com.nd.rj.common.oap.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.entity.OapUser;

import java.util.ArrayList;

public class OapSearchAdapter extends BaseAdapter {
	ArrayList<OapUser> myData = null;
	ArrayList<OapUser> users = null;
	Context mActivity = null;
	CompoundButton.OnCheckedChangeListener onchecked = null;
	LayoutInflater inflater = null;
	public boolean hasCheckbox;
	public boolean canChooseSelf = false;
	public long self_uap_uid = 0L;
	int choosed = 0;
	ArrayList<String> idList;
	private TextView tTitle;
	public OapSearchAdapter(Activity myActivity,
			ArrayList<OapUser> data, ArrayList<OapUser> selected,
			CompoundButton.OnCheckedChangeListener checked) {
		mActivity = myActivity;

		myData = data;

		users = selected;

		onchecked = checked;

	}

	public int getCount() {
		// A null data list is reported as empty rather than throwing.
		return myData != null ? myData.size() : 0;
	}

	public Object getItem(int position) {
		return myData.get(position);
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		OapUser pro = myData.get(position);
		ViewHolder viewHolder = null;
		// A recycled view is reused only when its tag is a ViewHolder; any other view is replaced
		// by a fresh inflation.
		if (convertView != null && convertView.getTag() instanceof ViewHolder) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			inflater = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.nd_oap_singlesearchlayout,
					null);
			viewHolder = new ViewHolder();
			viewHolder.nameText = (TextView) convertView
					.findViewById(R.id.proName);
			viewHolder.box = (CheckBox) convertView
					.findViewById(R.id.searchCheck);
		}
		viewHolder.position = position;
		if (!hasCheckbox) {
			viewHolder.box.setVisibility(View.GONE);
		} else if (!canChooseSelf && pro.uap_uid.equals(String.valueOf(self_uap_uid))) {
			viewHolder.box.setVisibility(View.GONE);
		} else {
			// The tag lets the shared listener tell which OapUser was toggled.
			viewHolder.box.setTag(pro);
			if (pro.type == -1) {
				viewHolder.box.setChecked(true);
			} else {
				viewHolder.box.setChecked(false);
			}
			viewHolder.box.setOnCheckedChangeListener(onchecked);
		}
		viewHolder.nameText.setText(pro.username);
		viewHolder.nameText.setTextColor(mActivity.getResources().getColor(R.color.dark_blue));
		return convertView;
	}

	class ViewHolder {
		TextView nameText;
		CheckBox box;
		int position;
	}

}
