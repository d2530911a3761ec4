package com.nd.rj.common.oap.communication;

import android.content.Context;
import android.text.TextUtils;

import com.nd.rj.common.login.communication.OapHttpRequest;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;

public class TodoHttpRequest extends OapHttpRequest
{
	private String mSessionId;
	private static TodoHttpRequest mHttp;

	public static OapHttpRequest getInstance_2(Context context)
	{
		return getInstance(context);
	}
	public static TodoHttpRequest getInstance(Context context)
	{
		if (mHttp == null)
		{
			mHttp = new TodoHttpRequest(context);
		}

		return mHttp;
	}

	private TodoHttpRequest(Context context)
	{
		super(context);
		TAG = "OAPTodoHttpRequest";
	}

	/**
	 * Unlike TeamHttpRequest, this adds no ProtocolVersion header and spells the session header
	 * "SId".
	 */
	@Override
	public void setHttpHeader(HttpRequestBase  httpRequest)
	{
		super.setHttpHeader(httpRequest);
		if (!TextUtils.isEmpty(mSessionId))
		{
			httpRequest.addHeader(new BasicHeader("SId", mSessionId));
		}
	}

	@Override
	public void setSessionId(String sessionId)
	{
		mSessionId = sessionId;
	}
}
