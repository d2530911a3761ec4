/*
 * Adds the stored session ID and oap user ID as headers on every request this client builds.
 */
package com.nd.rj.common.login.communication;

import android.content.Context;
import android.text.TextUtils;

import com.nd.rj.common.util.http.HttpRequest;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;

/**
 * oap服务的请求：会话ID和当前oap用户ID放在请求头（Sid、OapId）里
 */
public class OapHttpRequest extends HttpRequest
{
	private String mSessionId;
	private String mOapId;

	protected OapHttpRequest(Context context)
	{
		super(context);
		TAG = "OapHttpRequest";
	}

	@Override
	protected void setHttpHeader(HttpRequestBase httpRequest)
	{
		super.setHttpHeader(httpRequest);
		// Null or empty values are left out rather than sent blank. A value set later applies to
		// the requests that follow.
		if (!TextUtils.isEmpty(mSessionId))
		{
			httpRequest.addHeader(new BasicHeader("Sid", mSessionId));
		}
		if (!TextUtils.isEmpty(mOapId))
		{
			httpRequest.addHeader(new BasicHeader("OapId", mOapId));
		}
	}

	public void setSessionId(String sessionId)
	{
		mSessionId = sessionId;
	}

	public void setOapId(String oapId)
	{
		mOapId = oapId;
	}
}
