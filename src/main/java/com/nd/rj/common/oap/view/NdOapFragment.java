/*
 * Downloads the signed-in user's bound organisation list in the background and, when it arrives,
 * fills this fragment's container with either the organisation list fragment or the empty-state
 * fragment. The download runs each time the view is created and on every reloadData call.
 * onPreExecute shows the progress view and doSuccess fades it out. The chosen child is kept in
 * mFragment so onKeyDown can pass key events to it. The list and the title flag reach the child
 * through this fragment's own arguments bundle.
 */
package com.nd.rj.common.oap.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.nd.rj.common.oap.NdOapManagePlatform;
import com.nd.rj.common.oap.NdOapManagePro;
import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.entity.BindUser;
import com.nd.rj.common.oap.util.OperableAsyncTask;

import java.util.ArrayList;

public class NdOapFragment extends BaseOAPFragment {

	/**
	 * Child fragment now in the container. It stays null until the first successful download, and
	 * until then onKeyDown forwards nothing.
	 */
	Fragment mFragment;
	private View mView;
	/**
	 * A fresh list is created at the start of each download and filled in place by
	 * DownBindUserList.
	 */
	ArrayList<BindUser> mList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.nd_oap_main, null);

		new ProgressDownList(getActivity()).execute();

		return mView;
	}

	/**
	 * This is not a framework override, so the host must call it. It returns true only when the
	 * child consumed the key, which lets the caller fall back to its own handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mFragment instanceof NdOapManage) {
			if (((NdOapManage) mFragment).onKeyDown(keyCode, event)) {
				return true;
			}
		} else if (mFragment instanceof NdOapManageEmpty) {
			if (((NdOapManageEmpty) mFragment).onKeyDown(keyCode, event)) {
				return true;
			}
		}
		return false;
	}

	public void reloadData() {
		new ProgressDownList(getActivity()).execute();
	}

	private class ProgressDownList extends OperableAsyncTask {

		public ProgressDownList(Context context) {
			super(context);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			mList = new ArrayList<BindUser>();
			// The integer returned by DownBindUserList becomes the task result, while the list
			// argument is filled in place.
			return NdOapManagePro.getIntance(getActivity()).DownBindUserList(
			    NdOapManagePlatform.getInstance().getUser().getSessionId(), mList);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mView != null && mView.findViewById(R.id.pd) != null)
				mView.findViewById(R.id.pd).setVisibility(View.VISIBLE);
		}

		@Override
		protected void doSuccess() {
			// The screen may have been left while the list was downloading.
			if (!isAdded())
				return;
			// The fragment must have been given an arguments bundle, or the put calls below would
			// throw. The same bundle object is handed to the child, so the keys written here also
			// land in this fragment's arguments.
			Bundle bundle = getArguments();

			bundle.putSerializable("character_list", mList);
			// With false, NdOapManage inflates the fragment-style title that has the switcher
			// button instead of a back button.
			bundle.putBoolean("show_title", false);
			if (mList != null && mList.size() > 0) {
				mFragment = new NdOapManage();
				mFragment.setArguments(bundle);
				// replace rather than add, so a reload swaps out the previous child fragment; the
				// commit still shows it when the screen was stopped during the download.
				getFragmentManager().beginTransaction().replace(R.id.fragment_main, mFragment).commitAllowingStateLoss();
			} else {
				// A null or empty list picks the empty-state fragment, which gets this fragment
				// both through its constructor and as its target fragment.
				mFragment = new NdOapManageEmpty(NdOapFragment.this);
				mFragment.setArguments(bundle);
				mFragment.setTargetFragment(NdOapFragment.this, 0);
				getFragmentManager().beginTransaction().replace(R.id.fragment_main, mFragment).commitAllowingStateLoss();
			}

			// Fades the progress view from opaque to transparent over 500 ms. fillAfter keeps it
			// transparent afterwards even though its visibility stays VISIBLE.
			if (!getActivity().isFinishing() && mView != null && mView.findViewById(R.id.pd) != null) {
				AlphaAnimation anim = new AlphaAnimation(1f, 0f);
				anim.setDuration(500);
				anim.setFillAfter(true);
				mView.findViewById(R.id.pd).startAnimation(anim);
			}
		}

	}
}
