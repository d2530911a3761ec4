/*
 * Drop-down under an anchor view that lists the accounts LoginPro has saved. Tapping a row closes
 * it and passes that account to IUserOper. Tapping a row's delete button closes it and asks for
 * confirmation, then deletes the account, tells the login listener and passes null. Rows and
 * delete buttons share one click handler that tells them apart by view ID and finds the account by
 * the position in the tag.
 */
package com.nd.rj.common.login.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nd.rj.common.R;
import com.nd.rj.common.login.LoginPro;
import com.nd.rj.common.login.NdMiscCallbackListener;
import com.nd.rj.common.login.entity.UserInfo;

import java.util.ArrayList;

/**
 * 帐号下拉框：列出本机保存的帐号，点选一个或删除一个
 */
public class NdUserPopup extends PopupWindow {

	public interface IUserOper {
		/** 选中帐号；删除帐号后传null */
		public void onSelectUser(UserInfo user);
	}

	private View mAnchor;
	private Context mContext;
	private IUserOper mUserOper;
	private ArrayList<UserInfo> mList = new ArrayList<UserInfo>();
	private UserAdapter mAdapter = new UserAdapter();

	/**
	 * The last argument, true, makes the popup focusable.
	 */
	public NdUserPopup(View anchor, IUserOper userOper) {
		super(LayoutInflater.from(anchor.getContext()).inflate(R.layout.nd_user_popup, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mAnchor = anchor;
		mContext = anchor.getContext();
		mUserOper = userOper;
		// 有背景才能点外面关闭
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
		((ListView) getContentView().findViewById(R.id.lvUserList)).setAdapter(mAdapter);
	}

	/**
	 * 在锚点下方按锚点宽度显示，每次都重新读取帐号列表
	 * @param yoff 向下的偏移
	 */
	public void show(int yoff) {
		// The list is replaced rather than edited in place, so the adapter is notified before the
		// popup is shown.
		mList = LoginPro.getInstance(mContext).getUserList();
		mAdapter.notifyDataSetChanged();
		// Uses the anchor's current width, so the list lines up with the view it drops from.
		setWidth(mAnchor.getWidth());
		showAsDropDown(mAnchor, 0, yoff);
	}

	private void deleteUser(final UserInfo user) {
		new AlertDialog.Builder(mContext)
				.setMessage(R.string.nd_confirm_del)
				.setPositiveButton(R.string.nd_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginPro.getInstance(mContext).deleteUser(user.getUapUid());
						NdMiscCallbackListener.onDeleteUser(user);
						// null tells the owner that no account is selected after the deletion.
						mUserOper.onSelectUser(null);
					}
				})
				.setNegativeButton(R.string.nd_cancel, null)
				.show();
	}

	private View.OnClickListener onItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the position set in getView and indexes the list loaded by the last show.
			UserInfo user = mList.get((Integer) v.getTag());
			// The popup closes first in both branches, so during a delete only the confirmation
			// dialog is left showing.
			dismiss();
			if (v.getId() == R.id.btnDel) {
				deleteUser(user);
			} else {
				mUserOper.onSelectUser(user);
			}
		}
	};

	private class UserAdapter extends BaseAdapter {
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
			// A recycled row is reused, but its tags and listeners are set again, since it may now
			// stand for another position.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.nd_user_item, null);
			}
			UserInfo user = mList.get(position);
			((TextView) convertView.findViewById(R.id.tvUsername)).setText(user.getUserNickName());
			((TextView) convertView.findViewById(R.id.tvMail)).setText(user.getUserName());
			View btnDel = convertView.findViewById(R.id.btnDel);
			btnDel.setTag(position);
			btnDel.setOnClickListener(onItemClick);
			convertView.setTag(position);
			convertView.setOnClickListener(onItemClick);
			return convertView;
		}
	}
}
