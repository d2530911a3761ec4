/*
 * Process-wide HTTP helper for the team service that adds to the base class headers. It adds a
 * "Sid" header with the last session id set, when that id is non-empty, and a fixed
 * "ProtocolVersion" header.
 */
package com.nd.rj.common.oap.communication;

import android.content.Context;
import android.text.TextUtils;

import com.nd.rj.common.login.communication.OapHttpRequest;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;

public class TeamHttpRequest extends OapHttpRequest
{
	private String mSessionId;
	private static TeamHttpRequest mHttp;

	public static OapHttpRequest getInstance_2(Context context)
	{
		return getInstance(context);
	}
	public static TeamHttpRequest getInstance(Context context)
	{
		if (mHttp == null)
		{
			mHttp = new TeamHttpRequest(context);
		}

		return mHttp;
	}

	private TeamHttpRequest(Context context)
	{
		super(context);
		TAG = "OapHttpRequest";
	}

	/**
	 * Runs the base headers first, then adds these; an empty or null id leaves out only the Sid
	 * header.
	 */
	@Override
	public void setHttpHeader(HttpRequestBase  httpRequest)
	{
		super.setHttpHeader(httpRequest);
		if (!TextUtils.isEmpty(mSessionId))
		{
			httpRequest.addHeader(new BasicHeader("Sid", mSessionId));
		}
		httpRequest.addHeader(new BasicHeader("ProtocolVersion", "001"));
	}

	@Override
	public void setSessionId(String sessionId)
	{
		mSessionId = sessionId;
	}
}
