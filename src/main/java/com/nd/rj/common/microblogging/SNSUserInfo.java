/*
 * Holds one SNS user's URL, nickname and avatar URL, filled through setters or from the JSON reply
 * that queryBind passes to setJsonString.
 */
package com.nd.rj.common.microblogging;

import com.nd.rj.common.microblogging.help.StrFun;

import org.json.JSONException;
import org.json.JSONObject;

public class SNSUserInfo
{
	private String mStrUrl; //用户URL
	private String mStrNick; //用户昵称
	private String mStrHeadUrl; //用户头像URL
	
	public String getUserUrl() {
		return mStrUrl;
	}
	public String getUserNick() {
		return mStrNick;
	}
	public String getUserHeadUrl() {
		return mStrHeadUrl;
	}
	public void setUserUrl(String strUrl) {
		mStrUrl = strUrl;
	}
	public void setUserNick(String strNick) {
		mStrNick = strNick;
	}
	public void setUserHeadUrl(String strHeadUrl) {
		mStrHeadUrl = strHeadUrl;
	}
	
	/**
	 * Reads url, nick and head in that order. getString throws on a missing key, so fields read
	 * before it take new values and the rest keep their old ones. When getJSONObject yields null,
	 * nothing changes.
	 */
	void setJsonString(String strJson)
	{
		JSONObject jsObj = StrFun.getJSONObject(strJson);
		if (jsObj != null)
		{
			try {
				mStrUrl = jsObj.getString("url");
				mStrNick = jsObj.getString("nick");
				mStrHeadUrl = jsObj.getString("head");
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}
}
