/*
 * Downloads the bound organisation list when the activity is created and on every reloadData call,
 * then places NdOapManage or NdOapManageEmpty in the container with show_title set to true. Key
 * events go to that child first and otherwise fall through to the default activity handling. A
 * failed download whose result is 404 also shows the empty fragment, while other failures leave
 * the container unchanged.
 */
package com.nd.rj.common.oap.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Window;
import android.view.animation.AlphaAnimation;

import com.nd.rj.common.oap.NdOapManagePlatform;
import com.nd.rj.common.oap.NdOapManagePro;
import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.entity.BindUser;
import com.nd.rj.common.oap.util.OperableAsyncTask;

import java.util.ArrayList;

public class NdOapManageActivity extends BaseOAPActivity {

	Fragment mFragment;
	ArrayList<BindUser> mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nd_oap_main);

		new ProgressDownList(this).execute();
	}

	@Override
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
		// Keys the child does not consume, including back before any child exists, get the default
		// activity behaviour.
		return super.onKeyDown(keyCode, event);
	};

	public void reloadData() {
		new ProgressDownList(this).execute();
	}

	private class ProgressDownList extends OperableAsyncTask {

		public ProgressDownList(Context context) {
			super(context);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			mList = new ArrayList<BindUser>();
			return NdOapManagePro.getIntance(NdOapManageActivity.this).DownBindUserList(
			    NdOapManagePlatform.getInstance().getUser().getSessionId(), mList);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only redraws the progress view and does not change its visibility.
			if (findViewById(R.id.pd) != null)
				findViewById(R.id.pd).invalidate();
		}

		@Override
		protected void doSuccess() {
			// getExtras() is null when the intent was started with no extras, so an empty bundle
			// is used then.
			Bundle bundle = getIntent().getExtras();
			if (bundle == null)
				bundle = new Bundle();
			// True makes NdOapManage show a back button that finishes this activity.
			bundle.putBoolean("show_title", true);
			bundle.putSerializable("character_list", mList);

			if (mList != null && mList.size() > 0) {
				mFragment = new NdOapManage();
				mFragment.setArguments(bundle);
				getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main, mFragment).commit();
			} else {
				// Gets null instead of a fragment reference, and no target fragment is set.
				mFragment = new NdOapManageEmpty(null);
				mFragment.setArguments(bundle);
				getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main, mFragment).commit();
			}
			if (!isFinishing() && findViewById(R.id.pd) != null) {
				AlphaAnimation anim = new AlphaAnimation(1f, 0f);
				anim.setDuration(500);
				anim.setFillAfter(true);
				findViewById(R.id.pd).startAnimation(anim);
			}
		}

		@Override
		protected void doFail(int result) {
			super.doFail(result);
			// Only result 404 shows the empty screen. That bundle carries only show_title and no
			// character_list.
			if (result == 404) {
				Bundle bundle = getIntent().getExtras();
				if (bundle == null)
					bundle = new Bundle();
				bundle.putBoolean("show_title", true);
				mFragment = new NdOapManageEmpty(null);
				mFragment.setArguments(bundle);
				getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main, mFragment).commit();
			}
		};

	}
}
