/*
 * Static holder for three optional listeners that the login flow calls across screens. Each setter
 * replaces the previous listener. Each dispatch method does nothing when its listener is unset,
 * except onLoginProcess, which then reports success. Because the fields are static, one
 * registration serves every screen until it is replaced or set to null.
 */
package com.nd.rj.common.login;

import android.graphics.drawable.Drawable;

import com.nd.rj.common.login.entity.UserInfo;

/**
 * 回调类 此类是跨界面调用的（登录流程）
 */
public class NdMiscCallbackListener {
	/**
	 * Serves both onFinishLoginProcess and onBeforeFinishLoginProcess.
	 */
	private static IProcessListener mOnProcessListener = null;
	/**
	 * Serves both onLoginProcess and onDeleteUser.
	 */
	private static ILoginProcessListener mOnLoginProcessListener = null;
	private static IGetCheckcodeListener mOnGetCheckcodeListener = null;

	public interface IProcessListener {
		/** 登录流程结束，user为null表示取消 */
		public void onFinishLoginProcess(UserInfo user);

		/** 登录成功、界面关闭之前 */
		public void onBeforeFinishLoginProcess(UserInfo user);
	}

	public interface ILoginProcessListener {
		/** 登录成功后由应用处理，返回false则登录失败 */
		public boolean onLoginProcess(UserInfo user);

		/** 删除保存的帐号 */
		public void onDeleteUser(UserInfo user);
	}

	public interface IGetCheckcodeListener {
		public void onGetCheckcodeFinish(Drawable checkcode);
	}

	/**
	 * Passing null turns the matching dispatch calls into no-ops.
	 */
	public static void setProcessListener(IProcessListener listener) {
		mOnProcessListener = listener;
	}

	public static void setLoginProcessListener(ILoginProcessListener listener) {
		mOnLoginProcessListener = listener;
	}

	public static void setOnGetCheckcodeListener(IGetCheckcodeListener listener) {
		mOnGetCheckcodeListener = listener;
	}

	public static void onFinishLoginProcess(UserInfo user) {
		if (mOnProcessListener != null)
			mOnProcessListener.onFinishLoginProcess(user);
	}

	public static void onBeforeFinishLoginProcess(UserInfo user) {
		if (mOnProcessListener != null)
			mOnProcessListener.onBeforeFinishLoginProcess(user);
	}

	/**
	 * 没有设置监听时视为成功
	 */
	public static boolean onLoginProcess(UserInfo user) {
		if (mOnLoginProcessListener != null)
			return mOnLoginProcessListener.onLoginProcess(user);
		return true;
	}

	public static void onDeleteUser(UserInfo user) {
		if (mOnLoginProcessListener != null)
			mOnLoginProcessListener.onDeleteUser(user);
	}

	public static void onGetCheckcodeFinish(Drawable checkcode) {
		if (mOnGetCheckcodeListener != null)
			mOnGetCheckcodeListener.onGetCheckcodeFinish(checkcode);
	}
}
