package com.nd.rj.common.oap.communication;

import android.content.Context;

import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.oap.NdOapManagePlatform;
import com.nd.rj.common.oap.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodoCom
{
	private static TodoCom mCom;
	private TodoHttpRequest mHttpRequest;

	/** Http通信地址:外网 */
	public static final String EXTRANET_URL = "http://todo.example/interface/";

	private static final String GETCONTACT_URL = "contact/get";

	private static final String DELETECONTACT_URL = "contact/delete";

	private String mSID;

	public static TodoCom getInstance(Context context)
	{
		if (mCom == null)
		{
			mCom = new TodoCom(context);
		}
		return mCom;
	}

	/**
	 * The session id is captured when the instance is built and read again before each request,
	 * so the shared instance follows changes to the user's session.
	 */
	public TodoCom(Context context)
	{
		mSID = NdOapManagePlatform.getInstance().getUser().getSessionId();

		mHttpRequest = TodoHttpRequest.getInstance(context);
		mHttpRequest.setSessionId(mSID);
	}
	private static String _GetHttpUrl()
	{
		return EXTRANET_URL;
	}

	/**
	 * Keeps the shared helper's header in step with whoever is signed in at the time of the call.
	 */
	private void refreshSessionId()
	{
		mSID = NdOapManagePlatform.getInstance().getUser().getSessionId();
		mHttpRequest.setSessionId(mSID);
	}

	public int GetContact(UserInfo user, String version,  StringBuilder recive)
	{
		refreshSessionId();
		int ireturn = 0;
		JSONObject json = new JSONObject();
		try {
			json.put("uid", user.getUapUid());
			json.put("version", version);
		
			StringBuilder url = new StringBuilder(_GetHttpUrl());
			url.append(GETCONTACT_URL);
			
			ireturn = mHttpRequest.doPost(url.toString(), json, recive);
			// The reply text in recive is left as the server sent it on failure, with no "msg"
			// extraction as ProjectCom does.
			if (ireturn == 200)
			{
				ireturn = 0;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// A resource id rather than a doPost result, so a nonzero return can be either kind of
			// value.
			ireturn = R.string.nd_json_error;
		}
		return ireturn;
	}

	public int DeleteContact(String id, UserInfo user, StringBuilder recive)
	{
		refreshSessionId();
		int ireturn = 0;
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		// The single id is wrapped in a one-element array for the "id" field.
		array.put(id);
		try {
			json.put("uid", user.getUapUid());

			json.put("id", array);

			StringBuffer url = new StringBuffer(_GetHttpUrl());
			url.append(DELETECONTACT_URL);

			ireturn = mHttpRequest.doPost(url.toString(), json, recive);
			if (ireturn == 200)
			{
				ireturn = 0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ireturn = R.string.nd_json_error;
		}
		return ireturn;
	}

}
