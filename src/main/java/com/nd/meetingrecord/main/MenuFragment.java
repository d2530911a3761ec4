/*
 * Side menu that shows the user name, note count, unsynced count and last sync time. Tapping the
 * user starts a login, settings opens SettingsActivity, and the sync button runs DataSyncRefresh
 * unless a sync is already flagged in DataController. Login reports back through the handler, and
 * DataController reports finished syncs through onSyncDone. That listener is registered in
 * onCreateView and cleared in onDestroyView. After each sync the note list is reloaded, the host
 * is asked to refresh, a new sync time is stored and the counters are redrawn.
 */
package com.nd.meetingrecord.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.meetingrecord.lib.activity.SettingsActivity;
import com.nd.meetingrecord.lib.atomoperation.OperSettingConfig;
import com.nd.meetingrecord.lib.business.Login;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.DateTimeFun;
import com.nd.meetingrecord.lib.common.DownLoadNotesProgress;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.common.StrFun;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.fragment.MeetingRecordListFragment;
import com.nd.rj.common.login.NdLoginplatform;
import com.nd.rj.common.login.entity.UserInfo;

public class MenuFragment extends Fragment implements View.OnClickListener, DataController.OnSyncDoneListener {
	private View mContent;
	private ImageView ivSync;
	private TextView tvUser;
	private TextView tvMRCount;
	private TextView tvSyncCount;
	private TextView tvSyncTime;
	private TextView tvSyncTimeView;
	private Animation anim;
	// 打开当前点击的ListFragment
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only rlMeetingRecord yields a non-null fragment, which triggers switchFragment. The
			// instance itself is not handed on; the host's switchContent decides what to show.
			Fragment newContent = null;
			int id = v.getId();
			if (id == R.id.rlMeetingRecord){
				newContent = new MeetingRecordListFragment();
			}
			
			if (newContent != null)
				switchFragment();
		}
	};
	final DataController instance = DataController.getInstance();

	/**
	 * Login posts here. LOGIN_REFRESH redraws the name, reloads notes and recounts. TO_SYN starts
	 * a sync task directly, bypassing the isSyning check in sync().
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			switch (message.what) {
			case Const.HANDLE_MSG_STATE.LOGIN_REFRESH:
				if (instance.getUserInfo() != null)
					tvUser.setText(instance.getUserInfo().getUserName());
				initNoteListAndRefreshAdaper();
				doCheckUnSynCount();
				break;
			case Const.HANDLE_MSG_STATE.TO_SYN:
				DataSyncRefresh sdr = new DataSyncRefresh();
				sdr.execute();
				if (instance.getUserInfo() != null)
					tvUser.setText(instance.getUserInfo().getUserName());
				doCheckUnSynCount();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs before inflation so that, when DataController asks for a reload, user data and the
		// database are in place before any counts are read.
		initSaved(savedInstanceState);
		mContent = inflater.inflate(R.layout.main_menu, null);
		mContent.findViewById(R.id.rlMeetingRecord).setOnClickListener(clickListener);
		tvUser = (TextView)mContent.findViewById(R.id.tvUser);
		tvUser.setOnClickListener(this);
		mContent.findViewById(R.id.tvSetting).setOnClickListener(this);
		ivSync = (ImageView)mContent.findViewById(R.id.btnSync);
		mContent.findViewById(R.id.flSync).setOnClickListener(syncListener);
		tvMRCount = (TextView)mContent.findViewById(R.id.tvMRCount);
		tvSyncCount = (TextView)mContent.findViewById(R.id.tvSyncCount);
		tvSyncTimeView = (TextView)mContent.findViewById(R.id.tvSyncTimeView);
		tvSyncTime = (TextView)mContent.findViewById(R.id.tvSyncTime);
				
		// DataController calls back here when a sync finishes; onDestroyView clears the listener
		// so no callback reaches destroyed views.
		DataController.getInstance().setSyncDoneListener(this);
		return mContent;
	}
	
	private void initSaved(Bundle savedInstanceState) {
		Context ctx = getActivity();
		DataController instance = DataController.getInstance();
		// Reload follows the same order as MainActivity start-up: read the last user, swap the
		// database by closing then reopening it, then reinitialise login data.
		if (instance.isNeedReload()) {
			// 重新取用户ID相关数据
			UserInfo userInfo = NdLoginplatform.getInstance(1).getLastUserInfo(ctx);
			instance.setUserInfo(userInfo);
			MainPro.getInstance().CloseDB();
			MainPro.getInstance().OpenDB(ctx);
			Login.getInstance().initDatas(ctx);
		}
	}
	
	@Override
	public void onDestroyView() {
		DataController.getInstance().setSyncDoneListener(null);
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// 笔记数
		tvMRCount.setText(new StringBuilder().append(MainPro.getInstance().GetNoteListCount("")).toString());
		// 未同步数
		doCheckUnSynCount();
		// 最后同步时间
		String syncTime = MainPro.getInstance().getLastSynTime(DataController.getInstance().getUid());
		// A null or empty time hides the time field and shows the "no sync" label instead.
		if(StrFun.StringIsNullOrEmpty(syncTime)){
			tvSyncTime.setVisibility(View.GONE);
			tvSyncTimeView.setText(R.string.no_sync);
		}
		else {
			tvSyncTime.setVisibility(View.VISIBLE);
			tvSyncTime.setText(syncTime);
		}
		// user
		if (DataController.getInstance().getUserInfo() != null)
			tvUser.setText(DataController.getInstance().getUserInfo().getUserName());
	}

	private void switchFragment() {
		// Only a MenuFragmentActivity host can switch content, and a detached fragment has none.
		if (getActivity() == null || !(getActivity() instanceof MenuFragmentActivity))
			return;

		MenuFragmentActivity activity = (MenuFragmentActivity)getActivity();
		activity.switchContent();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tvUser) {
			onClickLogin();
		}else if (id == R.id.tvSetting) {
			onClickSettings();
		}
	}


	private void onClickLogin() {
        Login.getInstance().doLogin(getActivity(), handler);
	}

	private void onClickSettings() {
		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		startActivity(intent);
	}

	private View.OnClickListener syncListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sync(true);
		}
	};

	private void sync(boolean showTipWhenSyncing) {
		boolean isLogin;
		Context ctx = getActivity();
		// checkLogin receives the handler, so a login it starts can post back. When it returns
		// false, nothing further happens here.
		isLogin = Login.getInstance().checkLogin(ctx, handler);
		if (isLogin) {
			// While a sync is flagged, a second tap only shows the toast; the sync button always
			// passes true.
			if (DataController.getInstance().isSyning()) {
				if (showTipWhenSyncing)
					PubFunction.ShowToast(ctx, R.string.begin_sync);
				return;
			}

			DataSyncRefresh sdr = new DataSyncRefresh();
			sdr.execute();
		}
	}

	@Override
	public void onSyncDone() {
		setUIAfterSync();
	}
	
	private void setUIAfterSync() {
		// Reloads notes and notifies the host on the calling thread; only the view updates below
		// are posted to the UI thread.
		initNoteListAndRefreshAdaper();
		// The sync time is stored before the UI update; the UI work is posted to the main thread
		// because onSyncDone may arrive from another thread. The UI update is skipped when the
		// fragment is no longer attached.
		final String syncTime = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
		OperSettingConfig.getInstance().updateSynTime(DataController.getInstance().getUid(), syncTime);

		Activity activity = getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tvSyncTimeView.setText(R.string.last_sync);
				tvSyncTime.setVisibility(View.VISIBLE);
				tvSyncTime.setText(syncTime);
				doCheckUnSynCount();
			}
		});
	}
	
	/**
	 * Zero unsynced items hide the badge, while 3 shows "3". The note count is refreshed as well,
	 * so one call updates both counters.
	 */
	private void doCheckUnSynCount() {
		// 未同步数
		int unSyncCount = MainPro.getInstance().getUnSynInfoCount();
		if (unSyncCount == 0)
			tvSyncCount.setVisibility(View.GONE);
		else {
			tvSyncCount.setVisibility(View.VISIBLE);
			tvSyncCount.setText(new StringBuilder().append(unSyncCount).toString());
		}
		// 笔记数
		tvMRCount.setText(new StringBuilder().append(MainPro.getInstance().GetNoteListCount("")).toString());
	}
	
	/**
	 * When the fragment is detached, the activity is null and only the database reload into
	 * DataController happens.
	 */
	private void initNoteListAndRefreshAdaper() {
		DataController.getInstance().initNoteListByDB();
		MenuFragmentActivity activity = (MenuFragmentActivity) getActivity();
		if (activity != null) {
			activity.refresh();
		}
	}
	
	/**
	 * onPreExecute toasts and starts the spin. doInBackground raises the syncing flag and runs the
	 * download sync, which fills errorMsg. onPostExecute clears the flag, updates the UI and stops
	 * the spin. A result of 0 means success.
	 */
	private class DataSyncRefresh extends AsyncTask<Void, Void, Integer> {
		private StringBuilder errorMsg;

		@Override
		protected void onPostExecute(Integer result) {
			// A non-zero result shows the collected error text, but only while a host activity
			// exists.
			if (result != 0) {
				if (getActivity() != null)
					PubFunction.ShowToast(getActivity(), errorMsg.toString());
			} else
				PubFunction.ShowToast(getActivity(), R.string.sync_success);
			DataController.getInstance().setSyning(false);
			// The sync time is stored after every run, including failed ones.
			setUIAfterSync();
			// Clearing the animation attached by startAnimation stops the spin.
			ivSync.setAnimation(null);
			ivSync.setEnabled(true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			PubFunction.ShowToast(getActivity(), R.string.begin_sync);
			// The animation is built once per fragment and reused. At 500 ms a cycle with 3600
			// repeats it can spin for about 30 minutes; onPostExecute normally stops it sooner.
			if (anim == null) {
				anim = AnimationUtils.loadAnimation(getActivity(), R.anim.sync_progress);
				anim.setDuration(500);
				anim.setRepeatCount(3600);
			}
			ivSync.startAnimation(anim);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			errorMsg = new StringBuilder();
			// This is the flag that sync() checks, and onPostExecute lowers it again.
			DataController.getInstance().setSyning(true);
			return DownLoadNotesProgress.doSyn(getActivity().getApplicationContext(), errorMsg);
		}
	}
}
