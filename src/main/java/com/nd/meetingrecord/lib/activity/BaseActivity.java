/*
 * Common base for the app's screens. On create it reloads the user, database and login data when
 * DataController requests it, restores flags from a saved bundle, and records the screen size in
 * Const. It then calls the subclass's init, followed by setSavedData when a bundle exists. It also
 * starts and ends a Flurry session in onStart and onStop, saves the user and flags on state save,
 * sets tempJumpToBackground whenever it launches another activity, and sets
 * DataController.pinConfirm to true on every finish.
 */
package com.nd.meetingrecord.lib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.nd.meetingrecord.lib.business.Login;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.rj.common.login.NdLoginplatform;
import com.nd.rj.common.login.entity.UserInfo;

/**
 * 所有activity的基类
 * 初始化基本设置
 * 
 */
public abstract class BaseActivity extends Activity {
	
	protected Context ctx;
	protected boolean bAllowExitApplication = false;

	/**
	 * True when the activity was recreated from a saved bundle.
	 */
	protected boolean restoreFlag = false;
	/**
	 * Set to true before this screen starts another activity; it is saved and restored with the
	 * instance state.
	 */
	protected boolean tempJumpToBackground = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// 是否需要初始化数据
		initSaved(savedInstanceState);
		ctx = this;
		// 获取屏幕size
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		Const.SCREEN_WIDTH = metrics.widthPixels;
		Const.SCREEN_HEIGHT = metrics.heightPixels;


		// 初始化
		init();
		
		if(savedInstanceState != null) {
			setSavedData(savedInstanceState);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		//Flurry
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	/**
	 * 需要时重新加载user数据和db，并恢复保存的状态
	 * @param savedInstanceState
	 */
	protected void initSaved(Bundle savedInstanceState) {
		DataController instance = DataController.getInstance();
		if (instance.isNeedReload()) {
			// 需要重新加载user数据和db

			// user设置
			UserInfo userInfo = NdLoginplatform.getInstance(1).getLastUserInfo(this);
			instance.setUserInfo(userInfo);
			
			// 重新打开
			MainPro.getInstance().CloseDB();
			MainPro.getInstance().OpenDB(this);
			
			// 初始化Login
			Login.getInstance().initDatas(this);
		}
		
		if (savedInstanceState != null) {
			restoreFlag = true;
			// The bundled user is used only when neither the reload nor an earlier step has set
			// one.
			if (instance.getUserInfo() == null) {
				instance.setUserInfo((UserInfo) savedInstanceState.getSerializable("user"));
			}

			// 输入密码用
			DataController.pinConfirm = savedInstanceState.getBoolean("pinConfirm");
			tempJumpToBackground = savedInstanceState.getBoolean("tempJumpToBackground");
		}
	}
	
	protected void setSavedData(Bundle savedInstanceState) {
		
	}
	
	protected abstract void init();

	protected void SetAllowExitApplication(boolean bAllow) {
		this.bAllowExitApplication = bAllow;
	}

	public void doAfterSynchrony() {
	}
	
	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish for every subclass, including finishes started by
		// AttachImageViewActivity.
		DataController.pinConfirm = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// user数据
		if (DataController.getInstance().getUserInfo() != null) {
			outState.putSerializable("user", DataController.getInstance().getUserInfo());
		}
		
		// 输入密码用
		outState.putBoolean("pinConfirm", DataController.pinConfirm);
		
		outState.putBoolean("tempJumpToBackground", tempJumpToBackground);
		
	}

 
	@Override
	public void startActivity(Intent intent) {
		// The flag is set before launching so it is already true when this activity is paused or
		// its state is saved.
		tempJumpToBackground = true;
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		tempJumpToBackground = true;
		super.startActivityForResult(intent, requestCode);
	}

}
