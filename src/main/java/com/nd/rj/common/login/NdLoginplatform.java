/*
 * Public entry point that apps use for account login, stored users and related account calls. Most
 * methods forward to the shared LoginPro instance. The asynchronous login methods first store the
 * caller's listeners in NdMiscCallbackListener's static slots. They then either run ProgressLogin,
 * a ticket login for a saved account, or open the NdLogin activity with the user and flags in a
 * Bundle. The synchronous methods return 0 on success or an error code and do not involve the
 * listeners.
 */
package com.nd.rj.common.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.nd.rj.common.R;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.login.view.NdLogin;
import com.nd.rj.common.util.ProgressTask;

import java.util.ArrayList;

public class NdLoginplatform {


	/**
	 * Single shared instance, so the type given on the first getInstance call sticks.
	 */
	private static NdLoginplatform mLogin = null;
	/**
	 * Read when starting ticket logins and sent to NdLogin as LOGIN_TYPE.
	 */
	public int mType = 0;
	private NdLoginplatform(int type) {
		mType = type;
	}

	/*****************************************************************************************************
	 * 功能：获取NdLoginplatform的实例()
	 * 
	 * @return NdLoginplatform的实例
	 *****************************************************************************************************/
	public static NdLoginplatform getInstance(int type) {
		// Later type arguments are ignored. For example, getInstance(1) then getInstance(2) leaves
		// mType at 1.
		if (mLogin == null)
			mLogin = new NdLoginplatform(type);
		return mLogin;
	}

	/*****************************************************************************************************
	 * 功能：获取所有User列表
	 * <p>
	 * 应用场景：SDK登陆、获取当前Login的应用信息
	 * </p>
	 * 
	 * @param ctx
	 *            上次登陆的Ticket，密码等存储在本地，ctx用来判断程序是否在主进程
	 *****************************************************************************************************/
	public ArrayList<UserInfo> getUserList(Context ctx) {
		return LoginPro.getInstance(ctx).getUserList();
	}

	/*****************************************************************************************************
	 * 功能：获取本地最后登陆的用户信息
	 * <p>
	 * 应用场景：开发者想获取用户UID、账户类型等时使用
	 * </p>
	 * 
	 * @param ctx
	 *            上次登陆的Ticket，密码等存储在本地，ctx用来判断程序是否在主进程
	 * @return UserInfo对象 Attention:登录失败（如Ticket失效）时返回null
	 *****************************************************************************************************/
	public UserInfo getLastUserInfo(Context ctx) {
		UserInfo user = LoginPro.getInstance(ctx).getLastUserInfo();
		// An empty or null ticket is reported as null, so callers can treat null as needing an
		// interactive login.
		if (TextUtils.isEmpty(user.getTicket()))
			user = null;
		return user;
	}

	/*****************************************************************************************************
	 * 功能：获取本地最后登陆的用户信息（忽略Ticket）
	 * <p>
	 * 应用场景：开发者想获取用户UID、账户类型等时使用
	 * </p>
	 * 
	 * @param ctx
	 *            上次登陆的Ticket，密码等存储在本地，ctx用来判断程序是否在主进程
	 * @return UserInfo对象 Attention:UapUid无效时返回null
	 *****************************************************************************************************/
	public UserInfo getLastUserInfoIngoreTicket(Context ctx) {
		UserInfo user = LoginPro.getInstance(ctx).getLastUserInfo();
		// Only the UapUid is checked here. A UapUid of 0 or below gives null, even if a ticket is
		// stored.
		if (user.getUapUid() <= 0)
			user = null;
		return user;
	}

	/*****************************************************************************************************
	 * 功能：应用登出（Ticket无效化）
	 * <p>
	 * 应用场景：当前应用登出账号时调用
	 * </p>
	 * 
	 * @param ctx
	 * @param uapUid
	 *            要登出的用户UapUid
	 * @param ticket
	 *            要登出的用户Ticket
	 *****************************************************************************************************/
	public void logOut(final Context ctx, final long uapUid, final String ticket) {
		LoginPro.getInstance(ctx).logOut(uapUid, ticket);
	}

	/*****************************************************************************************************
	 * 功能：应用登陆
	 * <p>
	 * 应用场景：应用从网站切换帐号时调用
	 * </p>
	 * 
	 * @param ctx
	 * @param listener
	 *            回调函数接口，监听登陆成功、失败、答题取消
	 *****************************************************************************************************/
	public void loginForLastUser(Context ctx, NdMiscCallbackListener.IProcessListener listener) {
		loginForLastUser(ctx, listener, null);
	}
	
	public void loginForLastUser(Context ctx, NdMiscCallbackListener.IProcessListener listener, NdMiscCallbackListener.ILoginProcessListener listener2) {
		// The listeners go into static slots, replacing any set by an earlier login call. Passing
		// null for listener2 hands null to the login-process slot.
		NdMiscCallbackListener.setProcessListener(listener);
		NdMiscCallbackListener.setLoginProcessListener(listener2);
		UserInfo user = LoginPro.getInstance(ctx).getLastUserInfo();
		userLogin(ctx, user, true);
	}

	private void userLogin(Context ctx, UserInfo user, boolean bcanSwitchUser) {
		// A background ticket login is tried only for a positive UapUid on a saved account; for
		// example, UapUid 0 goes straight to the login screen.
		if (user.getUapUid() > 0 && user.getIsSaveAccount()) {
			new ProgressLogin(ctx, user, R.string.nd_login_logining,
					bcanSwitchUser).execute();
		} else {
			startLoginAcitvity(ctx, user, bcanSwitchUser, false);
		}
	}

	/*****************************************************************************************************
	 * 功能：应用登陆
	 * 
	 * @param ctx
	 * @param user
	 *            根据UserInfo登陆
	 * @param listener
	 *            回调函数接口，监听登陆成功、失败、答题取消
	 *****************************************************************************************************/
	public void loginForUser(Context ctx, UserInfo user, NdMiscCallbackListener.IProcessListener listener) {
		loginForUser(ctx, user, listener, null);
	}
	
	public void loginForUser(Context ctx, UserInfo user, NdMiscCallbackListener.IProcessListener listener, NdMiscCallbackListener.ILoginProcessListener listener2) {
		NdMiscCallbackListener.setProcessListener(listener);
		NdMiscCallbackListener.setLoginProcessListener(listener2);
		// Unlike loginForLastUser, this passes false, so NdLogin receives CAN_SWITCH_USER false.
		userLogin(ctx, user, false);
	}

	/*****************************************************************************************************
	 * 功能：应用登陆
	 * 
	 * @param ctx
	 *            上次登陆的Ticket，密码等存储在本地，ctx用来判断程序是否在主进程
	 * @param listener
	 *            回调函数接口，监听登陆成功、失败、答题取消
	 *****************************************************************************************************/
	public void loginForSwitchUser(Context ctx, NdMiscCallbackListener.IProcessListener listener) {
		loginForSwitchUser(ctx, listener, null);
	}
	
	public void loginForSwitchUser(Context ctx, NdMiscCallbackListener.IProcessListener listener, NdMiscCallbackListener.ILoginProcessListener listener2) {
		NdMiscCallbackListener.setProcessListener(listener);
		NdMiscCallbackListener.setLoginProcessListener(listener2);
		UserInfo user = LoginPro.getInstance(ctx).getLastUserInfo();
		// Always opens the login screen without trying the stored ticket first.
		startLoginAcitvity(ctx, user, true, false);
	}

	/*****************************************************************************************************
	 * 功能：本地切换用户
	 * <p>
	 * 应用场景：遇到本地账户切换。比如切换另一个已保存的用户等
	 * </p>
	 * 
	 * @param ctx
	 * @param listener
	 *            回调函数接口，监听登陆成功、失败、答题取消
	 *****************************************************************************************************/
	public void localSwitchUser(Context ctx,
			NdMiscCallbackListener.IProcessListener listener) {
		// Only the process listener is replaced; the login-process listener keeps whatever was set
		// earlier. NdLogin gets LOCAL_SWITCH_USER true.
		NdMiscCallbackListener.setProcessListener(listener);
		UserInfo user = LoginPro.getInstance(ctx).getLastUserInfo();
		startLoginAcitvity(ctx, user, true, true);
	}

	/*****************************************************************************************************
	 * 功能：同步登陆
	 * <p>
	 * 应用场景：应用登陆时，Ticket失效将返回错误码。比如，用户在手机福娃和网页同时登陆。另外，出现同时两次以上的应用启动将被系统终止
	 * </p>
	 * 
	 * @param user
	 *            传入的UserInfo必须是真实UserInfo，可以从UserList中获取。
	 * @param errmsg
	 *            返回登陆失败后的错误信息，如果不需要接受错误信息，传null
	 * @return 成功则返回值为0，不成功时，返回相应的错误码,可用if(ret==0)检测是否登陆成功
	 *****************************************************************************************************/
	public int loginSync(Context ctx, UserInfo user,
			final StringBuilder errmsg) {
		// Runs on the caller's thread. Unlike ProgressLogin, it does not call onLoginProcess, so a
		// 0 here has not passed that listener.
		int ret = LoginPro.getInstance(ctx).userLoginByTicket(mType, user, errmsg);
		return ret;
	}

	/*****************************************************************************************************
	 * 功能：同步登陆
	 * <p>
	 * 应用场景：应用登陆时，Ticket失效将返回错误码。比如，用户在手机福娃和网页同时登陆。另外，出现同时两次以上的应用启动将被系统终止
	 * </p>
	 * 
	 * @param errmsg
	 *            返回登陆失败后的错误信息，如果不需要接受错误信息，传null
	 * @return 成功则返回值为0，不成功时，返回相应的错误码,可用if(ret==0)检测是否登陆成功
	 *****************************************************************************************************/
	public int loginSyncForLastUser(Context ctx, StringBuilder errmsg) {
		UserInfo user = LoginPro.getInstance(ctx).getLastUserInfo();
		// Same as loginSync, but with the user stored as the last login.
		int ret = LoginPro.getInstance(ctx).userLoginByTicket(mType, user, errmsg);
		return ret;
	}

	/*****************************************************************************************************
	 * 功能：删除保存的帐号
	 * 
	 * @param uap_uid
	 *            uap_uid
	 *****************************************************************************************************/
	public void deleteUser(final Context ctx, final long uap_uid) {
		LoginPro.getInstance(ctx).deleteUser(uap_uid);
	}

	/*****************************************************************************************************
	 * 功能：删除所有用户
	 *****************************************************************************************************/
	public void deleteAllUsers(final Context ctx) {
		 LoginPro.getInstance(ctx).deleteAllUsers();
	}

	public void clearPassWord(final Context ctx, final long uapUid) {
		LoginPro.getInstance(ctx).clearPassWord(uapUid);
	}

	/*****************************************************************************************************
	 * 功能：获取网络游戏Sid
	 * <p>
	 * 应用场景：需要接入网络游戏的SOC平台时调用。用于获取SOC的Sid
	 * </p>
	 * 
	 * @param uapUid
	 *            用户uapUid
	 * @param appId
	 *            由SOC平台分配
	 * @param loginName
	 *            uapUid对应的用户登陆名
	 * @param outSid
	 *            如果成功则返回的Sid放在outSid中，可用if(ret==0)检测是否登陆成功
	 * @param errmsg
	 *            返回的失败原因
	 * @return 返回0为成功，返回其他为错误码
	 *****************************************************************************************************/
	public int getWlSid(final Context ctx, long uapUid, int appId,
			String loginName, StringBuilder outSid, StringBuilder errmsg) {
		return LoginPro.getInstance(ctx)
				.getWlSid(uapUid, appId, loginName, outSid, errmsg);
	}

	public void setOapUrl(final Context ctx, String url) {
		LoginPro.getInstance(ctx).setOapUrl(ctx, url);
	}

	public UserInfo loginBySessionId(final Context ctx, String username,
			String sid) {
		UserInfo userInfo = null;
		try {
			LoginPro loginPro = LoginPro.getInstance(ctx);
			userInfo = loginPro.getUserByUserName(username);
			// Only a positive uid from the session check stores the user. If no saved user has
			// this name, a new one is built from the uid and name. When the check gives 0 or less,
			// the saved user, or null, is returned without the sid. Any exception gives null.
			long uid = loginPro.checkSessionId(ctx, sid);
			if (uid > 0) {
				if (userInfo == null) {
					userInfo = new UserInfo();
					userInfo.setUapUid(uid);
					userInfo.setUserName(username);
				}
				userInfo.setSessionId(sid);
				loginPro.setUserInfo(userInfo);
			}
		} catch (Exception e) {
			return null;
		}
		return userInfo;
	}

	public int SetExtInfo(final Context ctx, long uap_uid, String var_ext) {
		return LoginPro.getInstance(ctx).setExtInfo(uap_uid, var_ext);
	}

	/**
	 * Ticket login for one user on a background task, falling back to the NdLogin screen when it
	 * fails.
	 */
	private class ProgressLogin extends ProgressTask {

		private UserInfo mUser;
		private boolean mCanSwitch;

		private Context mCtx;

		public ProgressLogin(Context ctx, UserInfo user, int resid,
				boolean bcanSwitchUser) {
			super(ctx, resid);
			this.mCtx = ctx;
			this.mUser = user;
			this.mCanSwitch = bcanSwitchUser;
		}

		@Override
		protected void doSuccess() {
			// On success only the finish callback runs; no activity is finished here, unlike the
			// 91 platform task.
			NdMiscCallbackListener.onFinishLoginProcess(mUser);
		}

		@Override
		protected void doFail(int result) {
			// After the base failure handling, the same user is sent to the login screen with the
			// original switch flag, and local switching is always off.
			super.doFail(result);
			startLoginAcitvity(mCtx, mUser, mCanSwitch, false);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ireturn = LoginPro.getInstance(mCtx).userLoginByTicket(mType, mUser, mErrorMsg);
			if (ireturn == 0) {
				// A false return from the login-process listener turns a successful ticket login
				// into nd_login_process_error.
				boolean b = NdMiscCallbackListener.onLoginProcess(mUser);
				if (!b){
					ireturn = R.string.nd_login_process_error;
				}
			}
			return ireturn;
		}
	}

	private void startLoginAcitvity(Context ctx, UserInfo user,
			boolean bcanSwitchUser, boolean bLocalSwitchUser) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("USER", user);
		bundle.putBoolean("CAN_SWITCH_USER", bcanSwitchUser);
		bundle.putBoolean("LOCAL_SWITCH_USER", bLocalSwitchUser);
		bundle.putInt("LOGIN_TYPE", mType);
		// The cast requires ctx to be an Activity, otherwise ClassCastException is thrown. The
		// bundle keys are the ones NdLogin reads.
		Intent intent = new Intent((Activity) ctx, NdLogin.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(bundle);
		ctx.startActivity(intent);
	}

	public int setUserInfo(final Context ctx, UserInfo userInfo) {
		return LoginPro.getInstance(ctx).setUserInfo(userInfo);
	}
}
