/*
 * Logs a user in to the oap service by posting a uap ticket or cookie as JSON, with optional unit,
 * user and client details. Both login calls use the one plain OapHttpRequest held by a lazily
 * created singleton. Each turns the HTTP status into 0 on success or a string resource ID for
 * known failures. Any other status is returned unchanged, with the reply cut down to the server's
 * msg text when it has one.
 */
package com.nd.rj.common.login.communication;

import android.content.Context;

import com.nd.rj.common.R;
import com.nd.rj.common.login.entity.ClientInfo;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * oap登录（ticket、cookie），返回oap和uap两方的身份
 */
public class OapCom {

	private static OapCom mCom;

	/**
	 * Because this is static, setOapUrl changes the base address for every later request,
	 * including those from instances created later.
	 */
	private static String OAP_URL = "http://oap.service.example/";
	private OapHttpRequest mHttpRequest;

	private static final String LOGIN_TICKET_URL = "passport/loginticket";
	private static final String LOGIN_COOKIE_URL = "passport/logincookie";

	private OapCom(Context ctx) {
		// 不用AutoLoginHttpRequest：重新登录本身走这里
		mHttpRequest = new OapHttpRequest(ctx);
	}

	/**
	 * The Context from the first call is kept, and later calls ignore theirs.
	 */
	public static OapCom getInstance(Context ctx) {
		if (mCom == null) {
			mCom = new OapCom(ctx);
		}
		return mCom;
	}

	public void setOapUrl(String url) {
		OAP_URL = url;
	}

	/**
	 * 用uap的ticket登录oap
	 * @return 0成功（recive里是uap_sid、uap_uid、uid、unitid），否则为错误信息的资源id或HTTP状态码
	 */
	public int userLoginTicket(String ticket, String blowfish, int unitid, long uid, ClientInfo clientInfo, StringBuilder recive) {
		// Starts as the JSON error resource, so a JSONException while the body is built returns it
		// without sending anything.
		int ireturn = R.string.nd_json_error;
		try {
			JSONObject json = new JSONObject();
			json.put("ticket", ticket);
			json.put("blowfish", blowfish);
			putUnit(json, unitid, uid, clientInfo);
			ireturn = mHttpRequest.doPost(OAP_URL + LOGIN_TICKET_URL, json, recive);
			// Known statuses empty the reply buffer so callers see only the resource ID. For
			// example, 403 returns nd_login_ticket_403 with an empty buffer.
			if (ireturn != HttpStatus.SC_OK) {
				switch (ireturn) {
				case HttpStatus.SC_BAD_REQUEST:
					recive.delete(0, recive.length());
					ireturn = R.string.nd_login_process_error;
					break;
				case HttpStatus.SC_FORBIDDEN:
					recive.delete(0, recive.length());
					ireturn = R.string.nd_login_ticket_403;
					break;
				case HttpStatus.SC_NOT_FOUND:
					recive.delete(0, recive.length());
					ireturn = R.string.nd_login_ticket_404;
					break;
				default:
					// Other statuses, such as 500, are returned as they are and keep the body.
					_getResponseErrMsg(recive);
					break;
				}
			} else {
				// Success becomes 0 rather than 200, so callers test for zero.
				ireturn = 0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * 用uap的cookie登录oap
	 * @return 0成功（recive里另有ticket、isphone、isorgadmin），否则为错误信息的资源id或HTTP状态码
	 */
	public int userLoginCookie(String cookie, String blowfish, int unitid, long uid, ClientInfo clientInfo, StringBuilder recive) {
		int ireturn = R.string.nd_json_error;
		try {
			JSONObject json = new JSONObject();
			json.put("cookie", cookie);
			json.put("blowfish", blowfish);
			putUnit(json, unitid, uid, clientInfo);
			ireturn = mHttpRequest.doPost(OAP_URL + LOGIN_COOKIE_URL, json, recive);
			if (ireturn != HttpStatus.SC_OK) {
				// Covers more statuses than the ticket login, including the nonstandard 430, and
				// gives 400 its own message.
				switch (ireturn) {
				case HttpStatus.SC_BAD_REQUEST:
					recive.delete(0, recive.length());
					ireturn = R.string.nd_login_cookie_400;
					break;
				case HttpStatus.SC_FORBIDDEN:
					recive.delete(0, recive.length());
					ireturn = R.string.nd_login_cookie_403;
					break;
				case HttpStatus.SC_NOT_FOUND:
					recive.delete(0, recive.length());
					ireturn = R.string.nd_login_cookie_404;
					break;
				case HttpStatus.SC_METHOD_NOT_ALLOWED:
					recive.delete(0, recive.length());
					ireturn = R.string.nd_login_cookie_405_OAP;
					break;
				case 430:
					recive.delete(0, recive.length());
					ireturn = R.string.nd_login_cookie_430;
					break;
				case HttpStatus.SC_SERVICE_UNAVAILABLE:
					recive.delete(0, recive.length());
					ireturn = R.string.nd_login_cookie_503;
					break;
				default:
					_getResponseErrMsg(recive);
					break;
				}
			} else {
				ireturn = 0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * 指定要进入的组织和oap用户（unitid>0时），及客户端资料
	 */
	private void putUnit(JSONObject json, int unitid, long uid, ClientInfo clientInfo) throws JSONException {
		// A unitid of 0 or less leaves out both unitid and uid.
		if (unitid > 0) {
			json.put("unitid", unitid);
			json.put("uid", uid);
		}
		if (clientInfo != null) {
			json.put("clientinfo", clientInfo.toString());
		}
	}

	/**
	 * The buffer is replaced only when the body parses as JSON that has msg. An empty body,
	 * non-JSON text or a missing msg leaves it untouched, and parse errors are ignored.
	 */
	private void _getResponseErrMsg(StringBuilder recive) {
		if (recive.length() > 0) {
			try {
				JSONObject json = new JSONObject(recive.toString());
				if (json.has("msg")) {
					recive.delete(0, recive.length());
					recive.append(json.getString("msg"));
				}
			} catch (Exception e) {
			}
		}
	}
}
