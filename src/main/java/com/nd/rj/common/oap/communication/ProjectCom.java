/*
 * Sends project-creation and add-member requests as JSON POSTs through the shared TeamHttpRequest,
 * giving it the current user's session id just before each post. A doPost result of 200 becomes 0.
 * Any other result is returned as is, and the caller's buffer then gets the "msg" field of a JSON
 * error body in place of the raw reply.
 */
package com.nd.rj.common.oap.communication;

import android.content.Context;

import com.nd.rj.common.oap.NdOapManagePlatform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectCom
{
	private static ProjectCom mCom;
	private TeamHttpRequest mHttpRequest;
	
	private static String BASE_URL = "http://team.example/";
	private static final String URL_ADD_PROJECT 		= "interface/project/create";
	private static final String URL_ADD_PROJECT_MEMBER 	= "interface/project/addmember/";

	public static ProjectCom getInstance(Context context)
	{
		if (mCom == null)
		{
			mCom = new ProjectCom(context);
		}
		return mCom;
	}
	
	private ProjectCom(Context context)
	{
		mHttpRequest = TeamHttpRequest.getInstance(context);
	}
	
	/**
	 * If a JSON put throws, the trace is printed and 0 is returned with no request sent.
	 */
	public int addProject(long unitid, long uid, String proName, String descript, StringBuilder receive)
	{
		int ireturn = 0;
		try {
			StringBuilder url = new StringBuilder();
			url.append(BASE_URL).append(URL_ADD_PROJECT);
			JSONObject json = new JSONObject();
			json.put("unitid", unitid);
			json.put("uid", uid);
			json.put("name", proName);
			json.put("descript", descript);
			// Read at call time because the request helper is shared and keeps only the last id
			// set.
			mHttpRequest.setSessionId(NdOapManagePlatform.getInstance().getUser().getSessionId());
			ireturn = mHttpRequest.doPost(url.toString(), json, receive);
			if (ireturn != 200){
				_getResponseErrMsg(receive);
			}else{
				ireturn = 0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ireturn;
	}
	
	public int addProjectMember(long unitid, long uid, long projectid, long[] userid, StringBuilder receive)
	{
		int ireturn = 0;
		try {
			StringBuilder url = new StringBuilder();
			url.append(BASE_URL).append(URL_ADD_PROJECT_MEMBER);
			JSONObject json = new JSONObject();
			json.put("unitid", unitid);
			json.put("uid", uid);
			json.put("projectid", projectid);
			JSONArray ja = new JSONArray();
			// An empty userid array still sends an empty "users" list.
			for(int i = 0; i < userid.length; i++){
				ja.put(userid[i]);
			}
			json.put("users", ja);
			mHttpRequest.setSessionId(NdOapManagePlatform.getInstance().getUser().getSessionId());
			ireturn = mHttpRequest.doPost(url.toString(), json, receive);
			if (ireturn != 200){
				_getResponseErrMsg(receive);
			}else{
				ireturn = 0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ireturn;
	}
	
	private void _getResponseErrMsg(StringBuilder recive){
		if(recive.length()>0&&recive!=null&&!recive.toString().equals("java.lang.NullPointerException")){
			try
			{
				// A body that fails to parse, or has no "msg", leaves the buffer's text unchanged.
				JSONObject json = new JSONObject(recive.toString());
				if (json.has("msg"))
				{
					recive.delete(0, recive.length());
					recive.append(json.getString("msg"));
				}
			} catch (Exception e)
			{
			}
		}
	}
}
