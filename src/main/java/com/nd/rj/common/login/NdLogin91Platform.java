/*
 * Runs the interactive account-name and password login against the 91 account service, with the
 * actual network steps on background tasks. One shared instance is built by getInstance, and its
 * constructor starts the assistant's init on a separate thread unless init has already succeeded
 * or is running. doLogin checks the network and the input, stores the user and checkcode on the
 * instance, derives the password forms from a typed password, and starts progressLogin91. That
 * task may try a ticket login first, then waits for any running init, logs in through the
 * assistant, and trades the returned cookie for a LoginPro login. It re-runs init when the
 * assistant asks for it.
 */
package com.nd.rj.common.login;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.nd.rj.common.R;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.util.ComfunHelp;
import com.nd.rj.common.util.EncryptTool;
import com.nd.rj.common.util.ProgressTask;

public class NdLogin91Platform {

	/**
	 * Written by doLogin on the caller's thread and read afterwards by progressLogin91 on its
	 * background thread.
	 */
	private UserInfo mUser;
	/**
	 * Name from the previous doLogin; null until the first one, so the first login is never
	 * treated as an account change.
	 */
	private String mUserName;
	private String mCheckcode;

	private static NdLogin91Platform mInstance;
	private Context mContext;
	/**
	 * True only when the caller asked for ticket-first login and no password was typed.
	 */
	private boolean mbTicketFirst = false;
	private NdLogin91Assistant mLogin91Assistant;
	private LoginPro mLoginPro;
	/**
	 * Login type passed to every LoginPro call; only getInstance(context, type) changes it, and
	 * the value persists across later getInstance(context) calls.
	 */
	private int mType = 0;

	/**
	 * 是否换账号了，如果是换账号直接去Init
	 */
	private boolean mbIsAccountChanged = false;

	public NdLogin91Platform(Context context) {
		mLogin91Assistant = new NdLogin91Assistant(context);
		mLoginPro = LoginPro.getInstance(context);
		mContext = context.getApplicationContext();
		// Init is started only when it has neither succeeded nor is already running;
		// progressLogin91 later polls isInitializing to wait for it.
		if (!mLogin91Assistant.isInitSuccessful()
				&& !mLogin91Assistant.isInitializing()) {
			doInit();
		}
	}

	/**
	 * Returns the shared instance; the context only matters on the first call, which builds it.
	 */
	public static NdLogin91Platform getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new NdLogin91Platform(context);
		}
		return mInstance;
	}

	public static NdLogin91Platform getInstance(Context context, int type) {
		if (mInstance == null) {
			mInstance = new NdLogin91Platform(context);
		}
		mInstance.mType = type;
		return mInstance;
	}

	/**
	 * The init result is not kept here; the login task reads the outcome later through
	 * isInitSuccessful, isInitializing and getErrorCode.
	 */
	private void doInit() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				mLogin91Assistant.doInit();
			}
		}).start();
	}

	/**
	 * 开始登陆
	 * 
	 * @param context
	 * @param user
	 * @param password
	 * @param checkcode
	 * @param ticketFirst
	 *            未手动输入密码时，优先使用ticket登陆
	 * @return
	 */
	public int doLogin(Context context, UserInfo user, String password,
			String checkcode, boolean ticketFirst) {
		// A return of 0 only means the login task was started; the real outcome arrives through
		// the task's success and fail handlers and the NdMiscCallbackListener callbacks.
		int result = 0;
		// User对象非空、用户名与密码（或免密码登陆），网络连接正常，则进行登陆.否则提前返回
		if (!ComfunHelp.isNetworkAvailable(mContext)) {
			result = R.string.nd_network;
		} else {
			mUser = user;
			mCheckcode = checkcode;
			// Needs a user name plus either a typed password or a stored mixed MD5. For example,
			// an empty password with a stored mixed MD5 passes this check and logs in with the
			// stored value.
			if (user == null || TextUtils.isEmpty(user.getUserName())
					|| (TextUtils.isEmpty(password) && TextUtils.isEmpty(user
							.getUserPassMixedMd5()))) {
				result = R.string.nd_empty_account;
			} else {
				this.mbIsAccountChanged = false;
				// Counts as a change only when a previous name exists and differs. For example,
				// "a" then "b" sets the flag, and the task then re-inits instead of reusing the
				// finished init.
				if (this.mUserName != null
						&& !this.mUserName.equals(user.getUserName())) {
					this.mbIsAccountChanged = true;
				}
				this.mUserName = user.getUserName();

				boolean passwrodManualInput = !TextUtils.isEmpty(password);
				// A typed password produces three forms: an RSA encryption with the fixed modulus
				// and exponent strings, a plain MD5, and a lowercase MD5 of its GB2312 bytes;
				// doFromLogin sends the last one.
				if (passwrodManualInput) {
					mUser.setUserPass(NdLoginComFun
							.RSAEncrypt(
									password,
									"ECBC644F598318E42CA7ED92497BFB8019D4C166B62A60D0E83E73321FC6CE8596421F981545CAF93EE8231CA4D544BEBF0A6AEA3F9305A6ED675C96A4CA87A9",
									"10001"));
					mUser.setUserPassMd5(NdLoginComFun.Md5Digest(password));
					mUser.setUserPassMixedMd5(EncryptTool.getMD5str(password,
							"GB2312").toLowerCase());
				}
				mbTicketFirst = ticketFirst && !passwrodManualInput ? true : false;
				new progressLogin91(context, R.string.nd_login_logining).execute();
			}
		}
		return result;
	}

	/**
	 * 刷新验证码
	 * 
	 * @param context
	 * @return
	 */
	public int doRefreshCheckcode(Context context) {
		int result = 0;
		if (!ComfunHelp.isNetworkAvailable(mContext)) {
			result = R.string.nd_network;
		} else {
			new ProgressGetCheckcode(context, R.string.nd_resending).execute();
		}
		return result;
	}

	private class ProgressGetCheckcode extends ProgressTask {

		public ProgressGetCheckcode(Context context, int resid) {
			super(context, resid);
		}

		@Override
		protected void doSuccess() {
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// If the assistant reports that it needs init after fetching, init is run and the
			// fetch is retried once; a nonzero init code is returned without retrying.
			int code = mLogin91Assistant.doGetCheckcode();
			if (mLogin91Assistant.isNeedInit()) {
				Log.d("debug", "login code=" + code);
				code = mLogin91Assistant.doInit();
				if (code != 0)
					return code;
				code = mLogin91Assistant.doGetCheckcode();
			}
			return code;
		}

		@Override
		protected void doFail(int result) {
			// Shows the assistant's message whatever the result code is.
			String errmsg = mLogin91Assistant.getErrmsg();
			NdLoginComFun.ShowToast(mContext, errmsg);
		}
	}

	private class progressLogin91 extends ProgressTask {

		long start;

		public progressLogin91(Context context, int resid) {
			super(context, resid);
		}

		@Override
		protected void doSuccess() {
			NdMiscCallbackListener.onBeforeFinishLoginProcess(mUser);
			((Activity) mContext).finish();
			NdMiscCallbackListener.onFinishLoginProcess(mUser);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			start = System.currentTimeMillis();
			int code = 0;
			// The ticket result is returned at once when it is 0, or when init is still running,
			// so that case does not wait for init. Otherwise the flow falls through to the
			// assistant path.
			if (mbTicketFirst) {
				code = LoginPro.getInstance(mContext).userLoginByTicket(mType, mUser, null, mErrorMsg);
				if (code == 0 || mLogin91Assistant.isInitializing()) {
					Log.d("debug", "login by ticket used:"
							+ (System.currentTimeMillis() - start));
					return checkCode(code);
				}
			}

			// Polls once a second until init ends; isWaiting records whether there was a running
			// init to wait for.
			boolean isWaiting = mLogin91Assistant.isInitializing();
			while (mLogin91Assistant.isInitializing()) {
				isWaiting = true;
				try {
					Thread.sleep(1000);
					Log.d("debug", "mLogin91Assistant.isInitializing");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// 如果正在初始化，但如果等待的初始化为失败，则返回之前的失败消息
			if (!isWaiting || mLogin91Assistant.isInitSuccessful()) {
				if (mLogin91Assistant.isInitSuccessful()
						&& !mbIsAccountChanged) {
					code = doFromLogin();
					if (mLogin91Assistant.isNeedInit()) {
						Log.d("debug", "login code=" + code);
						code = doFromInit();
						return checkCode(code);
					} else {
						return checkCode(code);
					}

				} else {
					code = doFromInit();
					return checkCode(code);
				}
			} else {
				code = mLogin91Assistant.getErrorCode();
				return code;
			}
		}

		/**
		 * Only a 0 code runs the onLoginProcess listener; if that returns false, success becomes
		 * nd_login_process_error. Nonzero codes pass through unchanged.
		 */
		private int checkCode(int code) {
			if (code == 0) {
					boolean b = NdMiscCallbackListener.onLoginProcess(mUser);
					if (!b) {
						Log.d("debug",
								"login fail,time used:"
										+ (System.currentTimeMillis() - start)
										+ ",code=" + code);
						return R.string.nd_login_process_error;
					}
			}
			Log.d("debug",
					"login success,time used:"
							+ (System.currentTimeMillis() - start) + ",code="
							+ code);
			return code;
		}

		@Override
		protected void doFail(int result) {
			String errmsg = mLogin91Assistant.getErrmsg();
			// The assistant's message is preferred; without one, the result is shown as a string
			// resource id.
			if (TextUtils.isEmpty(errmsg)) {
				NdLoginComFun.ShowToast(mContext, result);
			} else {
				NdLoginComFun.ShowToast(mContext, errmsg);
			}
		}

		/**
		 * An init failure code is returned as is; login runs only after init returns 0.
		 */
		private int doFromInit() {
			int code = mLogin91Assistant.doInit();
			if (code == 0) {
				code = doFromLogin();
			}
			return code;
		}

		private int doFromLogin() {
			int code = mLogin91Assistant.doLogin(mUser.getUserName(),
					mUser.getUserPassMixedMd5(), mCheckcode);
			// A successful assistant login must yield a cookie. An empty one gives
			// nd_login_cookie_400; otherwise LoginPro's cookie login code becomes the result.
			if (code == 0) {
				String cookie = mLogin91Assistant.getCookie();
				if (TextUtils.isEmpty(cookie)) {
					code = R.string.nd_login_cookie_400;
				} else {
					StringBuilder receive = new StringBuilder();
					code = mLoginPro.userLoginByCookie(mType, cookie, mUser, null, receive);
				}
			}
			return code;
		}
	}
}
