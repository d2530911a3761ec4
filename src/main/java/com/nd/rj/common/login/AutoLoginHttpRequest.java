/*
 * Acts as a shared oap HTTP client. On a 401 reply to a GET or POST, it logs the current user in
 * again synchronously, stores the new session ID, fires the auto-login callback and sends the same
 * request once more. A second 401 is returned as it is, so it never loops.
 */
package com.nd.rj.common.login;

import android.content.Context;

import com.nd.rj.common.login.communication.OapHttpRequest;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.oap.NdOapManagePlatform;
import com.nd.rj.common.oap.NdOapMisCallbackListener;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * oap请求，会话过期（401）时用当前用户的ticket重新登录，再重发一次
 */
public class AutoLoginHttpRequest extends OapHttpRequest
{
	private static AutoLoginHttpRequest mHttp;

	public static OapHttpRequest getInstance_2(Context context)
	{
		if (mHttp == null)
		{
			mHttp = new AutoLoginHttpRequest(context);
		}
		return mHttp;
	}

	private AutoLoginHttpRequest(Context context)
	{
		super(context);
	}

	@Override
	public int doGet(String url, StringBuilder receive)
	{
		int ireturn = super.doGet(url, receive);
		if (ireturn == HttpStatus.SC_UNAUTHORIZED && relogin())
		{
			ireturn = super.doGet(url, receive);
		}
		return ireturn;
	}

	@Override
	public int doPost(String url, JSONObject json, StringBuilder receive)
	{
		int ireturn = super.doPost(url, json, receive);
		if (ireturn == HttpStatus.SC_UNAUTHORIZED && relogin())
		{
			ireturn = super.doPost(url, json, receive);
		}
		return ireturn;
	}

	/**
	 * 与服务器断开，自动重连（同NdOapWeb.ReloginTask）
	 */
	private boolean relogin()
	{
		UserInfo user = NdOapManagePlatform.getInstance().getUser();
		// Any nonzero result from loginSync counts as failure, and the caller then gets the
		// original 401.
		if (NdLoginplatform.getInstance(1).loginSync(mContext, user, new StringBuilder()) != 0)
		{
			return false;
		}
		// The session ID is read from the user object after loginSync returns and becomes the Sid
		// header of the retry.
		setSessionId(user.getSessionId());
		NdOapMisCallbackListener.OnAutoLogin(user);
		return true;
	}
}
