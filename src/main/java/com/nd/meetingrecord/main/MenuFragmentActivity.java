package com.nd.meetingrecord.main;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.nd.meetingrecord.lib.business.Login;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.fragment.MeetingRecordListFragment;
import com.nd.meetingrecord.lib.upgrade.DownloadModule;
import com.nd.meetingrecord.lib.upgrade.GetNewVersionProgress;
import com.nd.rj.common.login.NdLoginplatform;
import com.nd.rj.common.login.entity.UserInfo;

/**
 * Activity hosting the meeting record list as the main content and MenuFragment as the sliding
 * menu behind it.
 */
public class MenuFragmentActivity extends FragmentBaseActivity {
	private Fragment mContent;
	private volatile Looper mUpdateLooper;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 判断是否需要重新刷新用户数据
		initSaved(savedInstanceState);

		// set the Above View
		if (savedInstanceState != null)
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		// With no saved fragment (first launch, or none stored under "mContent"), a fresh list
		// fragment is used.
		if (mContent == null) {
			mContent = new MeetingRecordListFragment();
		}

		// set the Behind View
		setBehindContentView(R.layout.menu_frame);
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new MenuFragment()).commit();

		setContentView(R.layout.content_frame);
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();
		checkUpdate();
		DataController.getInstance().startAutoSync(getApplicationContext());
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// This cast assumes mContent is always a MeetingRecordListFragment; any other content
			// fragment would throw ClassCastException on Back.
			MeetingRecordListFragment fragment = (MeetingRecordListFragment) mContent;
			boolean isSearchmode = fragment.getSearchState();
			// 如果搜索显示中，退出搜索模式
			if (isSearchmode) {
				boolean isKeyboardVisible = fragment.isSoftKeyboardVisible();
				// While the soft keyboard is up, Back is consumed without leaving search mode, so
				// the first press only closes the keyboard.
				if (!isKeyboardVisible) {
					// 退出搜索模式，刷新界面
					fragment.setSearchState(0);
					fragment.refreshAdaper();
				}
				// Returning true stops the default Back handling, so the activity does not finish
				// while search is active.
				return true;
			}
			// 如果弹出菜单显示中，隐藏弹出菜单
			if (fragment.isPopupWindowShow) {
				fragment.hidePopWindow();
				return true;
			}

		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Attaches mContent when it is not shown yet and slides the menu away to show the content.
	 */
	public void switchContent() {
		if (!mContent.isAdded())
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();
		getSlidingMenu().showAbove();
	}

	/**
	 * 刷新listview的adaper
	 */
	public void refresh() {
		((MeetingRecordListFragment) mContent).refreshAdaper();
	}

	private void checkUpdate() {
		// The update check runs on its own thread; Looper.prepare and Looper.loop give that thread
		// a message queue, and loop() blocks so the thread stays alive until the activity is destroyed,
		// or longer while a download it started still reports to it.
		new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				mUpdateLooper = Looper.myLooper();
				GetNewVersionProgress upgrade = new GetNewVersionProgress(true, MenuFragmentActivity.this,
						R.string.check_version);
				upgrade.Execute();
				Looper.loop();
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		// Auto sync started in onCreate is stopped here, before the superclass teardown.
		DataController.getInstance().stopAutoSync();
		if (mUpdateLooper != null && DownloadModule.getDownTaskCount() == 0) {
			mUpdateLooper.quit();
		}
		super.onDestroy();
	}

	private void initSaved(Bundle savedInstanceState) {
		DataController dataController = DataController.getInstance();
		// When a reload is needed, the last user is restored, the database is closed and reopened
		// for that user, and login data is reloaded, in that order, before any fragment reads
		// them.
		if (dataController.isNeedReload()) {
			UserInfo userInfo = NdLoginplatform.getInstance(1).getLastUserInfo(this);
			dataController.setUserInfo(userInfo);
			MainPro.getInstance().CloseDB();
			MainPro.getInstance().OpenDB(this);
			Login.getInstance().initDatas(this);
		}
	}

}
