/*
 * Shows the organisations passed in its arguments and lets the user open one, add one, or open a
 * web page for joining. The show_title argument decides which title stub is inflated. With a
 * title, the back button finishes the activity; without one, a switcher button asks the callback
 * listener to toggle fragments. When adding an organisation returns OK, the list is downloaded
 * again and the adapter is rebuilt. Leaving through back reports the last tapped organisation, and
 * destroying the fragment clears a FileCache.
 */
package com.nd.rj.common.oap.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.oap.NdOapManagePlatform;
import com.nd.rj.common.oap.NdOapManagePro;
import com.nd.rj.common.oap.NdOapMisCallbackListener;
import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.entity.BindUser;
import com.nd.rj.common.oap.util.smartimage.FileCache;
import com.nd.rj.common.util.ProgressTask;

import java.util.ArrayList;

public class NdOapManage extends BaseOAPFragment implements View.OnClickListener {

	/**
	 * The fragment's arguments, expected to carry character_list and show_title.
	 */
	private Bundle mPostedData;
	private ArrayList<BindUser> mList;
	private CharacterAdapter mAdapter;
	private ListView lvOrg;

	/**
	 * 临时用户
	 */
	private UserInfo mUser = null;

	/**
	 * 当前选择的组织
	 */
	private BindUser mCharacter;

	private View mView;

	private View.OnClickListener onAddOrg = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), NdOapAddOrg.class);
			startActivityForResult(intent, 1002);
		}
	};

	private View.OnClickListener onEnterOrg = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), NdOapWeb.class);
			intent.putExtra("url", "http://oa.example/m_join");
			// The tapped button's own text becomes the web page title.
			intent.putExtra("title", ((Button) v).getText());
			startActivity(intent);
		}

	};

	private AdapterView.OnItemClickListener onOrgItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Remembers the tapped organisation so doBack can report it when the user leaves.
			mCharacter = mAdapter.getItem(position);

			Intent intent = new Intent(getActivity(), NdOapUnitInfo.class);
			intent.putExtra("character", mCharacter);
			startActivityForResult(intent, 1003);
		};
	};

	private void initView() {
		mPostedData = getArguments();
		if (mPostedData != null) {
			mUser = NdOapManagePlatform.getInstance().getUser();

			// A missing show_title counts as false, which picks the fragment-style title.
			boolean isShowTitle = mPostedData.getBoolean("show_title", false);
			mList = (ArrayList<BindUser>) mPostedData.getSerializable("character_list");

			if (isShowTitle) {
				// A ViewStub can be inflated only once. That holds here because initView runs once
				// for each freshly inflated layout.
				ViewStub mViewStub = (ViewStub) mView.findViewById(R.id.activity_title);
				mViewStub.inflate();
				((TextView) mView.findViewById(R.id.tvTitle)).setText(R.string.oap_manage);
				mView.findViewById(R.id.tvBack).setOnClickListener(this);
			} else {
				ViewStub mViewStub = (ViewStub) mView.findViewById(R.id.fragment_title);
				mViewStub.inflate();
				((TextView) mView.findViewById(R.id.tvTitle)).setText(R.string.oap_manage);
				mView.findViewById(R.id.tvSwitcher).setOnClickListener(this);
			}
		}

		lvOrg = (ListView) mView.findViewById(R.id.org_list);

		mView.findViewById(R.id.btnAddOrg).setOnClickListener(onAddOrg);
		mView.findViewById(R.id.btnEnterOrg).setOnClickListener(onEnterOrg);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tvBack) {
			doBack();
		} else if (id == R.id.tvSwitcher) {
			NdOapMisCallbackListener.onFragmentToggle();
		}
	}

	private void doBack() {
		// The callback fires only once setData has created the adapter. mCharacter is null if no
		// organisation was tapped.
		if (mAdapter != null) {
			NdOapMisCallbackListener.onFinishManageProcess(mCharacter);
		}
		getActivity().finish();
	}

	private void setData() {
		mAdapter = new CharacterAdapter(getActivity());
		mAdapter.setData(mList);
		lvOrg.setAdapter(mAdapter);
		lvOrg.setOnItemClickListener(onOrgItemClick);
	}

	/**
	 * Back is always consumed and closes the activity, while every other key returns false so the
	 * host handles it.
	 */
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			flag = true;
			doBack();
		}
		return flag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.nd_oap_manage, null);
		// initView must run before setData, which needs lvOrg and mList.
		initView();
		setData();
		return mView;
	}

	private class ProgressDownList extends ProgressTask {

		public ProgressDownList(Context context, int resId) {
			super(context, resId);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// A fresh list is filled by the download, and doSuccess then builds a new adapter
			// around it.
			mList = new ArrayList<BindUser>();
			return NdOapManagePro.getIntance(getActivity()).DownBindUserList(mUser.getSessionId(), mList);
		}

		@Override
		protected void doSuccess() {
			setData();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1002:
			if (resultCode == Activity.RESULT_OK) {
				ProgressDownList pd = new ProgressDownList(getActivity(), R.string.oap_list_downloading);
				pd.execute();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A new FileCache for the activity is created and cleared on every destroy.
		FileCache fileCache = new FileCache(getActivity());
		fileCache.clear();
	};

}
