/*
 * Sends feedback requests to the server as JSON posts. Each public method builds its own JSON body
 * and hands it to post(), which adds the method name to the base url and turns 200 into 0. The
 * single instance keeps the shared HttpRequest taken from the first Context it is given.
 */
package com.nd.rj.common.suggest.communication;

import android.content.Context;

import com.nd.rj.common.R;
import com.nd.rj.common.util.http.HttpRequest;
import com.nd.rj.common.util.http.IHttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 意见反馈服务器通信
 */
public class suggestCom {
	/**
	 * post() appends a method name to this base, such as "addquestion" or "getanswer".
	 */
	private static String url = "http://feedback.example/apps/index.php/xs/";
	private static suggestCom _instance = null;
	private IHttpRequest mHttpRequest = null;  // http请求载体

	private suggestCom(Context context) {
		mHttpRequest = HttpRequest.getInstance(context);
	}

	public static suggestCom getInstance(Context context) {
		if (_instance == null) {
			// Later calls reuse this instance and ignore their context.
			_instance = new suggestCom(context);
		}
		return _instance;
	}

	/**
	 * 提交新反馈，返回0表示成功
	 */
	public int addNewSuggest(String prodid, String prodname, String localid, String questno,
			String question, String appver, StringBuilder receive) {
		// Starts as an error string resource id, so an exception before or during the post returns
		// that id instead of a status.
		int ireturn = R.string.HTTP_COMMUNICATION_ERROR;
		try {
			JSONObject json = new JSONObject();
			json.put("prodid", prodid);
			json.put("prodname", prodname);
			json.put("localid", localid);
			json.put("questno", questno);
			json.put("question", question);
			json.put("appver", appver);
			// receive is passed straight to doPost.
			ireturn = post("addquestion", json, receive);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * 取问题的回复，回复列表 vecanswer 放在 receive 中，返回0表示成功
	 */
	public int getAnswer(String localid, String prodid, JSONArray questnos, StringBuilder receive) {
		int ireturn = R.string.HTTP_COMMUNICATION_ERROR;
		try {
			JSONObject json = new JSONObject();
			json.put("localid", localid);
			json.put("prodid", prodid);
			// The question numbers are sent as a nested JSON array under "questnos".
			json.put("questnos", questnos);
			ireturn = post("getanswer", json, receive);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	// HTTP 200 转为 0，其它返回值原样返回
	private int post(String method, JSONObject json, StringBuilder receive) {
		int ireturn = mHttpRequest.doPost(url + method, json, receive);
		// Any other value is returned unchanged. For example, 404 stays 404, and callers treat
		// only 0 as success.
		if (ireturn == 200) {
			ireturn = 0;
		}
		return ireturn;
	}
}
