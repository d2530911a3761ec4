/*
 * Drives user login through NdLoginplatform and, after a successful login, reloads the local data
 * for that user. doLogin and doLoginForLastUser store the context and handler in the singleton's
 * fields, which the two listener callbacks read later. loginListener runs MainPro's login and then
 * initDatas. callbackListener then clears notifications and posts refresh and sync messages to the
 * stored handler. checkLogin is the gate callers use: it shows a confirm dialog, retries the last
 * user, or reports a network error.
 */
package com.nd.meetingrecord.lib.business;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.config.ConfigController;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.service.PushMonitorService;
import com.nd.rj.common.login.NdLoginplatform;
import com.nd.rj.common.login.NdMiscCallbackListener;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.util.ComfunHelp;

public class Login {

	private Context mContext;
	private Handler mHandler;
	/**
	 * old_user_id is captured by doLogin and new_user_id by onLoginProcess; onFinishLoginProcess
	 * compares them to detect an account switch, and doLoginForLastUser leaves old_user_id
	 * unchanged.
	 */
	private long old_user_id = 0;
	private long new_user_id = 0;

	// --------------------------------------------公有
	// 方法------------------------------------
	public static Login getInstance() {
		// Created on the first call; every later call returns the same object, whose fields hold
		// the context and handler of the most recent login call.
		if (mInstance == null)
			mInstance = new Login();
		return mInstance;
	}

	// -----------------------------------------------------------------------------

	// --------------------------------------------内部自用实习
	// ------------------------------
	private static Login mInstance;

	// -----------------------------------------------------------------------------

	public void doLogin(Context ctx, Handler handler) {
		mContext = ctx;
		mHandler = handler;
		// Recorded before the platform login starts so the finish callback can tell whether a
		// different account signed in.
		old_user_id = DataController.getInstance().getUid();
		NdLoginplatform.getInstance(1).loginForSwitchUser(mContext, callbackListener,
				loginListener);
	}

	public void doLoginForLastUser(Context ctx, Handler handler) {
		mContext = ctx;
		mHandler = handler;
		NdLoginplatform.getInstance(1).loginForLastUser(mContext, callbackListener,
				loginListener);
	}

	/**
	 * The database is closed and reopened first because config and the note list are then read
	 * from it; the push monitor starts last because it checks the login state.
	 */
	public void initDatas(Context ctx) {
		MainPro.getInstance().CloseDB();
		MainPro.getInstance().OpenDB(ctx);
		ConfigController.getInstance().initFromDB();
		DataController dataCtrl = DataController.getInstance();
		dataCtrl.initNoteListByDB(); // 初始标题，本机笔记
		dataCtrl.startAutoSync(ctx);
		initPushMonitor(ctx);
	}

	private NdMiscCallbackListener.ILoginProcessListener loginListener = new NdMiscCallbackListener.ILoginProcessListener() {

		@Override
		public boolean onLoginProcess(UserInfo info) {
			DataController dataCtrl = DataController.getInstance();
			UserInfo orgUserInfo = dataCtrl.getUserInfo();
			// The new user info is installed before MainPro.doLogin runs, and the previous one is
			// restored if that call returns nonzero, so a failed login leaves the earlier user in
			// place and returns false to the platform.
			dataCtrl.setUserInfo(info);
			new_user_id = info.getUapUid();
			
			StringBuilder sRet = new StringBuilder();
			int lRet = MainPro.getInstance().doLogin(mContext, sRet);
			if (lRet == 0) {
				// 初始化数据
				initDatas(mContext);
				return true;
			} else {
				dataCtrl.setUserInfo(orgUserInfo);
				return false;
			}
		}

		@Override
		public void onDeleteUser(UserInfo info) {

		}
	};

	private void loginConfirm(final Context ctx, final Handler handler) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
		dlg.setTitle(R.string.login_title);
		dlg.setMessage(R.string.login_tip);
		dlg.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				getInstance().doLogin(ctx, handler);
			}
		});
		dlg.setNegativeButton(R.string.cancel, null);
		dlg.show();
	}

	public void initPushMonitor(Context ctx) {
		DataController dataCtrl = DataController.getInstance();
		// No push monitor service is started for a user who is not logged in.
		if (!dataCtrl.isLogin()) {
			return;
		}
		Intent intent = new Intent(ctx, PushMonitorService.class);
		ctx.startService(intent);
	}

	/**
	 * Returns true only when the network is up, user info exists and the user is logged in;
	 * otherwise it starts a dialog or relogin, or shows a toast, and returns false.
	 */
	public boolean checkLogin(Context ctx, Handler handler) {
		boolean f = true;
		if (ComfunHelp.isNetworkAvailable(ctx)) {// 网络联通
			DataController dataCtrl = DataController.getInstance();
			if (dataCtrl.getUserInfo() == null) {// 在线模式，登录用户非登录
				loginConfirm(ctx, handler);
				f = false;
			} else if (!dataCtrl.isLogin()) {// 在线模式，登录用户已登出->重新登录
				getInstance().doLoginForLastUser(ctx, handler);
				f = false;
			}
		} else {// 无网络
			PubFunction.ShowToast(ctx, R.string.connection_error);
			f = false;
		}
		return f;
	}

	private NdMiscCallbackListener.IProcessListener callbackListener = new NdMiscCallbackListener.IProcessListener() {
		@Override
		public void onFinishLoginProcess(UserInfo userInfo) {
			// A null userInfo sends no messages.
			if (userInfo != null) {
				NotificationManager notifyManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				notifyManager.cancelAll();
				if (mHandler != null){
					DataController.getInstance().clearCashe();
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putBoolean("intoSelectPerson", true);
					msg.setData(bundle);
					msg.what = Const.HANDLE_MSG_STATE.LOGIN_REFRESH;
					mHandler.sendMessage(msg);
				}
				
				// Example: old_user_id 0 before the first login and new_user_id 5 after it, so
				// TO_SYN follows LOGIN_REFRESH; the same uid twice sends only the refresh.
				if (new_user_id != old_user_id && mHandler != null){//判断是否有账号切换
					Message msg = new Message();
					msg.what = Const.HANDLE_MSG_STATE.TO_SYN;
					mHandler.sendMessage(msg);
				}
			}
		}

		@Override
		public void onBeforeFinishLoginProcess(UserInfo userInfo) {// 登陆请求还未发送
		}
	};

}
