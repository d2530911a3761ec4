/*
 * Lists frequent contacts with a checkbox each and keeps a caller-supplied selection list in step
 * with the ticks. Tapping a row or its checkbox goes through onCheck, which adds the contact to or
 * removes it from mSelectList and updates its isCheck flag. Long-pressing a row asks for
 * confirmation and then runs DeleteAsync, which deletes the contact on the server and drops it
 * from the list. Contacts match by oapid when it is neither "0" nor empty, and otherwise by name
 * plus contact info.
 */
package com.nd.rj.common.oap.view.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.business.TodoPro;
import com.nd.rj.common.oap.entity.UseUser;
import com.nd.rj.common.util.ProgressTask;

import java.util.ArrayList;

public class UseUserAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<UseUser> mList;
	/**
	 * Shared with the caller and changed in place; setSelectList must run before any row is
	 * ticked, because the add branch does not test it for null.
	 */
	private ArrayList<UseUser> mSelectList;
	private AlertDialog dia;
	public UseUserAdapter(Context context, ArrayList<UseUser> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater factory = LayoutInflater.from(mContext);
			convertView = factory.inflate(R.layout.nd_oap_use_item, null);
		}
		TextView tvContactvName = (TextView) convertView
				.findViewById(R.id.tvContactName);
		tvContactvName.setText(mList.get(position).name);
		TextView tvContactMethod = (TextView) convertView
				.findViewById(R.id.tvContactMethod);
		tvContactMethod.setText(mList.get(position).contactinfo);
		String orgname = mList.get(position).orgname;
		// The organization name takes the place of the contact info unless it is empty or the
		// literal text "null"; orgname must not be null, since equals is called on it first.
		if (!orgname.equals("null") && !TextUtils.isEmpty(orgname)) {
			tvContactMethod.setText(mList.get(position).orgname);
		}
		// Long text is cut to 13 characters plus "..", so a 20-character value is shown as 15
		// characters.
		if (tvContactMethod.getText().toString().length() > 13) {
			tvContactMethod.setText(tvContactMethod.getText().toString()
					.substring(0, 13)
					+ "..");
		}
		CheckBox cb = (CheckBox) convertView.findViewById(R.id.cbContact);
		if (mList.get(position).isCheck) {
			cb.setChecked(true);
		} else {
			cb.setChecked(false);
		}
		// The row tag is the bare index, for example "3", and the checkbox gets "a3", so onCheck
		// can tell where a click came from.
		convertView.setTag(position + "");
		convertView.setOnClickListener(onCheck);
		cb.setOnClickListener(onCheck);

		// the "a" prefix marks clicks coming from the checkbox itself
		cb.setTag("a" + position);
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				String position_str = (String) v.getTag();
				// Stripping the prefix turns "a3" back into index 3.
				if (position_str.startsWith("a")) {
					position_str = position_str.substring(1,
							position_str.length());
				}
				int position = Integer.valueOf(position_str);
				final UseUser use = mList.get(position);
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
						mContext);
				builder.setTitle("删除常用联系人");
				builder.setMessage("确定删除" + use.name + "?");
				builder.setPositiveButton("删除",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The contact is looked up again by index when the delete button
								// is pressed.
								new DeleteAsync(mContext, mList
										.get(position),
										R.string.oap_deleting).execute();
								dia.dismiss();
							}
						}).setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dia.dismiss();
							}
						});
				// The dialog is kept in a field so both button handlers can dismiss it.
				dia = builder.create();
				dia.setView(null, 0, 0, 0, 0);
				dia.show();
				return true;
			}
		});
		return convertView;
	}

	private View.OnClickListener onCheck = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String position_str = (String) v.getTag();
			CheckBox cb = (CheckBox) v.findViewById(R.id.cbContact);
			// For a row click the checkbox is untouched, so the negated state is the one wanted; a
			// checkbox click has already toggled the box, so the negation is flipped back below.
			boolean isChecked = ((CheckBox) v.findViewById(R.id.cbContact))
					.isChecked() ? false : true;
			if (position_str.startsWith("a")) {
				isChecked = isChecked ? false : true;
				position_str = position_str
						.substring(1, position_str.length());
			}

			int position = Integer.valueOf(position_str);

			if (isChecked) {
				mSelectList.add(mList.get(position));
				mList.get(position).isCheck = true;
				cb.setChecked(true);
			} else {
				UseUser use = mList.get(position);
				if (mSelectList != null) {
					// The index advances only when nothing was removed, so every matching entry is
					// deleted, duplicates included.
					for (int i = 0; i < mSelectList.size();) {
						int flag = -1;
						// Matches by oapid when it is neither "0" nor empty, and otherwise by
						// equal name and contact info.
						if ((!mSelectList.get(i).oapid.equals("0"))
								&& (!mSelectList.get(i).oapid.equals(""))
								&& (mSelectList.get(i).oapid.equals(use.oapid))) {
							flag = i;
						} else if (mSelectList.get(i).name.equals(use.name)
								&& mSelectList.get(i).contactinfo
										.equals(use.contactinfo)) {
							flag = i;
						}
						if (flag != -1) {
							mSelectList.remove(flag);
						} else {
							i++;
						}
					}
				}

				use.isCheck = false;
				cb.setChecked(false);
			}
			// Redraws every row so ticks follow the updated isCheck flags.
			UseUserAdapter.this.notifyDataSetChanged();
		}
	};

	public void setSelectList(ArrayList<UseUser> selectList) {
		mSelectList = selectList;

		// Recomputes each contact's isCheck from the given selection, clearing it first so
		// contacts no longer selected become unticked.
		int size = mList.size();
		for (int i = 0; i < size; i++) {
			mList.get(i).isCheck = false;
			for (UseUser use : selectList) {
				// Because && binds tighter than ||, this reads as (valid equal oapid) or (equal
				// name and equal contact info).
				if ((!use.oapid.equals("0")) && (!TextUtils.isEmpty(use.oapid))
						&& mList.get(i).oapid.equals(use.oapid)
						|| mList.get(i).name.equals(use.name)
						&& mList.get(i).contactinfo
								.equals(use.contactinfo)) {
					mList.get(i).isCheck = true;
					break;
				}
			}
		}

	}

	public void setList(ArrayList<UseUser> list) {
		mList = list;
	}
	
	private class DeleteAsync extends ProgressTask{
		private UseUser use;
		public DeleteAsync(Context context,UseUser use,int resId) {
			super(context, resId);
			this.use = use;
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			// Deletes by the contact's server id; the returned code is the task's result.
			return TodoPro.getInstance(mContext).deleteContactToServer(use.id);
		}

		@Override
		protected void doSuccess() {
			// The item is removed and the list redrawn only after the server delete succeeds.
			mList.remove(use);
			notifyDataSetChanged();
		}
		
	}
}
