/*
 * Wraps the OAP web service's passport, organization, unit, department, user, class and group
 * endpoints in one shared instance that sends each request as a GET or POST through a single
 * OapHttpRequest. Most request methods append a path constant and a query string to a base URL,
 * may hand a session id to the request object, and let the request write the response body into
 * the caller's StringBuilder. Results follow one rule: HTTP 200 becomes 0, and any other status is
 * returned as is after _getResponseErrMsg swaps the body for the server's "msg" text when there is
 * one. Most calls use the OAP base that setOapUrl can change; addMember and addOrg use fixed OA
 * bases and put the session id in the query string instead.
 */
package com.nd.rj.common.oap.communication;

import android.content.Context;
import android.text.TextUtils;

import com.nd.rj.common.login.AutoLoginHttpRequest;
import com.nd.rj.common.login.communication.OapHttpRequest;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.oap.NdOapManagePlatform;
import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.entity.ContactInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class OapCom {

	/**
	 * Lazily created single instance shared by all callers; see getInstance.
	 */
	private static OapCom mCom;

	/**
	 * Static and mutable, so setOapUrl changes the base for every later request built by
	 * _getHttpUrl. Paths are appended with no separator, so any replacement base needs its
	 * trailing slash.
	 */
	private static String OAP_URL = "http://oap.service.example/";
	/**
	 * Fixed base used only by addOrg; setOapUrl does not affect it.
	 */
	private final String OA_URL = "http://oa.service.example/";
	/**
	 * Fixed base used only by addMember.
	 */
	private final String OA_URL2 = "http://desk.oa.service.example/";
	/**
	 * One request object serves every call made through this instance, so session and OAP id
	 * settings pass through it.
	 */
	private OapHttpRequest mHttpRequest;

	/**
	 * Relative endpoint paths; each request method appends one of these to a base URL. Some pairs
	 * hold the same path, such as USER_URL and ALLUSER_URL, so both GetAllUsers overloads hit one
	 * endpoint.
	 */
	private static final String CHECK_SID = "passport/check";
	private static final String GET_CUR_USER = "passport/currentuser";
	private final String LOGIN_URL = "passport/login";
	private static final String USERBIND_URL = "org/userbind";
	private static final String USERBINDCANCEL_URL = "org/userbindcancel";

	private final String DEPT_URL = "unit/depts";
	private final String USERDETAIL_URL = "user/info";
	private static final String UNIT_URL = "user/unitlist";
	private static final String ADD_ORG = "epajax/apply_for_unit";
	private final String BINDUSER_URL = "user/list";
	private static final String ADD_MEMBER_URL = "staffajax2/staff_add_forjson";
	private static final String GET_APP_AUTH_URL = "app/isperm";
	private static final String UNITUPDATE_URL = "user/unitlistupdate";
	private static final String DEPTUPDATE_URL = "unit/deptlistupdate";
	private static final String USERUPDATE_URL = "user/userlistupdate";
	private static final String USER_URL = "unit/deptusers";
	private static final String UNITDETAIL_URL = "unit/info";
	private static final String DEPTDETAIL_URL = "unit/deptinfo";
	private static final String GETGRADE_URL = "unit/classgrades";
	private static final String GETCLASS_URL = "unit/classes";
	private static final String ALLMATES_URL = "unit/classmembers";
	private static final String ALLTEACHER_URL = "class/classcourse";
	private static final String ALLGUARDIAN_URL = "unit/guardian";
	private static final String ALLUSER_URL = "unit/deptusers";
	private static final String GETIMAGE_URL = "face/url";
	private static final String GET_UNIT_INFO = "unit/info";
	private static final String GET_FACE_URL = "face";
	private static final String GET_UNIT_LOGO = "unit/logo";
	private static final String GET_GROUP_LIST = "group/list";
	private static final String GET_GROUP_MEMBERS = "group/members";
	private static final String CHANGEUSER_URL = "passport/changeuser";

	private OapCom(Context ctx) {
		// The request object comes from AutoLoginHttpRequest rather than being built here, so its
		// login handling belongs to that class.
		mHttpRequest = AutoLoginHttpRequest.getInstance_2(ctx);
	}

	public static OapCom getInstance(Context ctx) {
		// Only the Context from the first call builds the instance; later calls return it and
		// ignore their ctx.
		if (mCom == null) {
			mCom = new OapCom(ctx);
		}
		return mCom;
	}

	private String _getHttpUrl() {
		return OAP_URL;
	}
	
	/**
	 * Rewrites the static base, so it affects URLs built from then on, including those of
	 * instances already handed out.
	 */
	public void setOapUrl(String url) {
		OAP_URL = url;
	}

	/**
	 * Posts the account and password as JSON to passport/login. Returns 0 on HTTP 200, another
	 * status code as is, or the nd_json_error string resource id if building the JSON fails.
	 */
	public int userLogin(String username, String password, long unitid, long uid, StringBuilder recive) {
		int nd_oap_login_error = R.string.nd_oap_login_error;
		JSONObject json = new JSONObject();
		int ireturn = 0;
		try {
			json.put("password", password);
			json.put("account", username);
			// unitid and uid are sent only for a positive unitid; with unitid 0 the body holds
			// just account, password and rsa.
			if (unitid > 0) {
				json.put("unitid", unitid);
				json.put("uid", uid);
			}
			// The rsa flag is sent on every login, whether or not a unit is given.
			json.put("rsa", "1");
			String HttpUrl = _getHttpUrl();
			HttpUrl += LOGIN_URL;
			ireturn = mHttpRequest.doPost(HttpUrl, json, recive);
			// On failure the buffer keeps the raw body unless it is JSON with a "msg" field, which
			// then replaces it.
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}
		} catch (JSONException e) {
			return R.string.nd_json_error;
		}
		return ireturn;
	}

	/**
	 * Posts the session id as "uap_sid" to passport/check; 0 means the server answered 200.
	 */
	public int checkSession(String sid, StringBuilder recive) {
		int nd_oap_login_error = R.string.nd_oap_login_error;
		JSONObject json = new JSONObject();
		int ireturn = 0;
		try {
			json.put("uap_sid", sid);
			String HttpUrl = _getHttpUrl();
			HttpUrl += CHECK_SID;
			ireturn = mHttpRequest.doPost(HttpUrl, json, recive);
			if (ireturn == 200) {
				ireturn = 0;
			} else {
				_getResponseErrMsg(recive);
			}
		} catch (JSONException e) {
			return R.string.nd_json_error;
		}
		return ireturn;
	}

	/**
	 * Reads one user's detail by uid with the given session; the body lands in recive.
	 */
	public int getUserDetail(long oap_uid, String sid, StringBuilder recive) {
		int ireturn = 0;
		try {
			StringBuilder url = new StringBuilder();
			url.append(_getHttpUrl()).append(USERDETAIL_URL);
			url.append("?uid=").append(oap_uid);
			// The session goes to the request object before the GET, so the call carries this sid.
			mHttpRequest.setSessionId(sid);
			ireturn = mHttpRequest.doGet(url.toString(), recive);
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * Updates the shared UserInfo and the request object's OAP id locally; no HTTP request is made
	 * and 0 is always returned. unitid is cast to int, so values above Integer.MAX_VALUE wrap.
	 */
	public int changeUser(long unitid, long oap_uid, String sid, StringBuilder recive) {
		int ireturn = 0;
		UserInfo user = NdOapManagePlatform.getInstance().getUser();
		user.setOapUid(oap_uid);
		user.setOapUnitId((int) unitid);
		mHttpRequest.setOapId(String.valueOf(oap_uid));
		return ireturn;
	}

	/**
	 * Sets no session here, so it runs with whatever state the shared request object already
	 * holds.
	 */
	public int getCurrentUser(StringBuilder recive) {
		StringBuilder HttpUrl = new StringBuilder();
		HttpUrl.append(_getHttpUrl()).append(GET_CUR_USER);
		int ireturn = mHttpRequest.doGet(HttpUrl.toString(), recive);
		if (ireturn != 200) {
			_getResponseErrMsg(recive);
		} else {
			ireturn = 0;
		}
		return ireturn;
	}

	/**
	 * Lists bound users under the given session.
	 */
	public int getBindUser(String sid, StringBuilder recive) {
		int ireturn = 0;
		try {
			String HttpUrl = _getHttpUrl();
			HttpUrl += BINDUSER_URL;
			// The fixed query asks for unitid 0 with rcode 1; GetBindUser sends the same path with
			// no query.
			HttpUrl += "?unitid=0&rcode=1";
			mHttpRequest.setSessionId(sid);
			ireturn = mHttpRequest.doGet(HttpUrl, recive);
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * Posts an authcode to org/userbind; this overload sets the session first, while
	 * userBind(authcode, recive) does not.
	 */
	public int userBind(String authcode, String sid, StringBuilder recive) {
		int ireturn = 0;
		JSONObject json = new JSONObject();
		try {
			json.put("authcode", authcode);
			StringBuilder HttpUrl = new StringBuilder();
			HttpUrl.append(_getHttpUrl()).append(USERBIND_URL);
			mHttpRequest.setSessionId(sid);
			ireturn = mHttpRequest.doPost(HttpUrl.toString(), json, recive);
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * Posts unitid and uid to org/userbindcancel to undo a binding under the given session.
	 */
	public int userBindCancel(long unitid, long oap_uid, String sid, StringBuilder recive) {
		int ireturn = 0;
		JSONObject json = new JSONObject();
		try {
			json.put("unitid", unitid);
			json.put("uid", oap_uid);
			StringBuilder HttpUrl = new StringBuilder();
			HttpUrl.append(_getHttpUrl()).append(USERBINDCANCEL_URL);
			mHttpRequest.setSessionId(sid);
			ireturn = mHttpRequest.doPost(HttpUrl.toString(), json, recive);
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * Turns an error body into a readable message in place. Example: a body of
	 * {"code":1,"msg":"denied"} leaves recive holding just "denied"; a non-JSON body, or JSON with
	 * no "msg", stays untouched.
	 */
	private void _getResponseErrMsg(StringBuilder recive) {
		if (recive.length() > 0) {

			// A body equal to that exception text is left as is and not parsed.
			if (recive != null && !recive.toString().equals("java.lang.NullPointerException")) {
				try {
					JSONObject json = new JSONObject(recive.toString());
					if (json.has("msg")) {
						// The buffer is cleared only once "msg" is known to exist, so a failed
						// getString or parse keeps the original body.
						recive.delete(0, recive.length());
						recive.append(json.getString("msg"));
					}
				} catch (Exception e) {

				}
			}
		}

	}

	/**
	 * Adds a staff member by posting a JSON body to the OA2 endpoint; the contact's name becomes
	 * username and contactMethod becomes uap_account.
	 */
	public int addMember(ContactInfo c, long oap_id, String sid, StringBuilder recive) {
		int ireturn = 0;
		try {
			StringBuilder url = new StringBuilder();
			url.append(OA_URL2).append(ADD_MEMBER_URL);
			// This endpoint takes the session in the query string instead of through setSessionId;
			// refferApp and dataType are fixed values.
			url.append("?sid=").append(sid).append("&refferApp=123").append("&dataType=json");
			JSONObject json = new JSONObject();
			json.put("username", c.name);// 姓名
			json.put("autouap", true);// 自动发送通行账号
			json.put("uap_account", c.contactMethod);
			json.put("uid", oap_id);
			ireturn = mHttpRequest.doPost(url.toString(), json, recive);
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ireturn;
	}
	
	/**
	 * Posts a unit-creation request with the new organization's name to the OA endpoint, session
	 * in the query.
	 */
	public int addOrg(String orgName, String admin_name, String sid, StringBuilder recive) {
		int ireturn = 0;
		try {
			StringBuilder url = new StringBuilder();
			url.append(OA_URL).append(ADD_ORG);
			url.append("?sid=").append(sid).append("&dataType=json");
			JSONObject json = new JSONObject();
			json.put("unit_name", orgName);// 机构名称
			// admin_name is left out of the body when null or empty, as TextUtils.isEmpty treats
			// both alike.
			if (!TextUtils.isEmpty(admin_name)) {
				json.put("admin_name", admin_name);// 指定管理员
			}
			ireturn = mHttpRequest.doPost(url.toString(), json, recive);
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ireturn;
	}
	
	/**
	 * 
	 * @param code application`code 
	 */
	public int getAppAuth(String code, int appid, String sid, StringBuilder recive) {
		// Asks app/isperm whether the session may use the app with this code and appid.
		StringBuilder url = new StringBuilder();
		url.append(_getHttpUrl()).append(GET_APP_AUTH_URL);
		url.append("?code=").append(code).append("&appid=").append(appid);
		mHttpRequest.setSessionId(sid);
		int ireturn = mHttpRequest.doGet(url.toString(), recive);
		if (ireturn != 200) {
			_getResponseErrMsg(recive);
		} else {
			ireturn = 0;
		}
		return ireturn;
	}
	

	/**
	 * Requests face URLs for the given uid string sent as "uids"; values are appended to the query
	 * as passed.
	 */
	public int getImage(String uid, StringBuilder recive) {
		int ireturn = 0;
		try {

			String HttpUrl = _getHttpUrl();
			HttpUrl += GETIMAGE_URL;
			HttpUrl += "?uids=" + uid;
			ireturn = mHttpRequest.doGet(HttpUrl, recive);
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}
	
	/**
	 * Fetches one unit's info under the given session; GetUnitDetail hits the same path without
	 * setting a session.
	 */
	public int getUnitInfo(long unitid, String sid, StringBuilder recive){
		StringBuilder url = new StringBuilder();
		url.append(_getHttpUrl()).append(GET_UNIT_INFO);
		url.append("?unitid=").append(unitid);
		mHttpRequest.setSessionId(sid);
		int ireturn = mHttpRequest.doGet(url.toString(), recive);
		if (ireturn != 200) {
			_getResponseErrMsg(recive);
		} else {
			ireturn = 0;
		}
		return ireturn;
	}
	
	/**
	 * 获得机构头像路径
	 */
	public String getUnitImageURL(long unitid) {
		// Only builds a string, no request. Example: unitid 42 gives the base plus
		// unit/logo?unitid=42&size=f100.
		StringBuilder url = new StringBuilder();
		url.append(_getHttpUrl()).append(GET_UNIT_LOGO);
		url.append("?unitid=").append(unitid);
		url.append("&size=f100");
		return url.toString();
	}
	
	/**
	 * 获得用户头像路径
	 */
	public String GetUserImageURL(long uid) {
		// Same pattern as getUnitImageURL against the face path; uid 7 gives the base plus
		// face?uid=7&size=f100.
		StringBuilder url = new StringBuilder();
		url.append(_getHttpUrl()).append(GET_FACE_URL);
		url.append("?uid=").append(uid);
		url.append("&size=f100");
		return url.toString();
	}

	/**
	 * Lists the user's units with issub=1 and no explicit session.
	 */
	public int GetUnit(StringBuilder recive) {
		String HttpUrl = _getHttpUrl();
		HttpUrl += UNIT_URL;
		HttpUrl += "?issub=1";
		int ireturn = mHttpRequest.doGet(HttpUrl, recive);
		if (ireturn != 200) {
			_getResponseErrMsg(recive);
		} else {
			ireturn = 0;
		}
		return ireturn;
	}
	
	/**
	 * 获取所有用户
	 * @param start 起始位置
	 * @param size 返回数量
	 */
	public int GetAllUsers(long unitid, String deptid, int start, int size, long updatetime, StringBuilder recive) {
		// Joins optional filters, using "?" for the first one and "&" after. Example: unitid 5,
		// empty deptid, start 0, size 20, updatetime 0 give ?unitid=5&pos=0&size=20.
		int ireturn = 0;
		String url = "";
		try {
			if (unitid > 0) {
				url += "?unitid=" + unitid;
			}
			if (deptid != null && !deptid.equals("")) {
				// With unitid 0 the deptid becomes the first parameter, so "?deptid=..." starts
				// the query.
				url += (url.length() > 0 ? "&" : "?") + "deptid=" + deptid;
			}
			// pos and size are always sent; at this point the query has a "?" already, so the size
			// needs only "&".
			url += (url.length() > 0 ? "&" : "?") + "pos=" + start;
			url += "&size=" + size;
			// updatetime is added only when positive, so 0 asks for no time filter.
			if (updatetime > 0) {
				url += "&updatetime=" + updatetime;
			}
			String HttpUrl = _getHttpUrl();
			HttpUrl += USER_URL;
			HttpUrl += url;
			ireturn = mHttpRequest.doGet(HttpUrl, recive);
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}
	
	/**
	 * Same query building as GetAllUsers but with issub in place of paging. Example: unitid 0,
	 * null deptid, issub 1, updatetime 0 give ?issub=1.
	 */
	public int GetDepts(long unitid, String deptid, String sid, int issub, long updatetime, StringBuilder receive) {
		int ireturn = 0;
		String url = "";
		try {
			if (unitid > 0) {
				url += "?unitid=" + unitid;
			}
			if (deptid != null && !deptid.equals("")) {
				url += (url.length() > 0 ? "&" : "?") + "deptid=" + deptid;
			}
			url += (url.length() > 0 ? "&" : "?") + "issub=" + issub;
			if (updatetime > 0) {
				url += "&updatetime=" + updatetime;
			}
			String HttpUrl = _getHttpUrl();
			HttpUrl += DEPT_URL;
			HttpUrl += url;
			mHttpRequest.setSessionId(sid);
			ireturn = mHttpRequest.doGet(HttpUrl, receive);
			if (ireturn != 200) {
				_getResponseErrMsg(receive);
			} else {
				ireturn = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * @param sid
	 *            会话ID
	 * @param oap_id
	 *            oap帐号uid
	 */
	public int GetProjectLists(int start, String sid, long oap_id, StringBuilder recive) {
		// Lists groups flagged as projects from the given start offset, under the session.
		StringBuilder url = new StringBuilder();
		url.append(_getHttpUrl()).append(GET_GROUP_LIST);// group/list
		url.append("?isproject=1");
		url.append("&start=").append(start);
		mHttpRequest.setSessionId(sid);
		int ireturn = mHttpRequest.doGet(url.toString(), recive);
		if (ireturn != 200) {
			_getResponseErrMsg(recive);
		} else {
			ireturn = 0;
		}
		return ireturn;
	}

	/**
	 * 获取项目组成员
	 */
	public int GetProjectMembers(String sid, long groupid, int start, int size, StringBuilder recive) {
		// Pages through one group's members by gid, start and size.
		StringBuilder url = new StringBuilder();
		url.append(_getHttpUrl()).append(GET_GROUP_MEMBERS);
		url.append("?gid=" + groupid + "&start=" + start + "&size=" + size);
		mHttpRequest.setSessionId(sid);
		int ireturn = mHttpRequest.doGet(url.toString(), recive);
		if (ireturn != 200) {
			_getResponseErrMsg(recive);
		} else {
			ireturn = 0;
		}
		return ireturn;
	}

	/**
	 * Sends the same GET as GetUnit(recive); the nd_json_error resource id is returned if the JSON
	 * step throws.
	 */
	public int GetUnit(StringBuilder recive, String uid) {
		int ireturn;
		JSONObject object = new JSONObject();
		try {
			object.put("uid", uid);
			String HttpUrl = _getHttpUrl();
			HttpUrl += UNIT_URL;
			HttpUrl += "?issub=1";
			ireturn = mHttpRequest.doGet(HttpUrl, recive);
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}
		} catch (JSONException e) {
			return R.string.nd_json_error;
		}
		return ireturn;
	}

	/**
	 * Posts only the session id as "uap_sid" to the login path, unlike userLogin, which sends
	 * credentials.
	 */
	public int UserLogin(String sid, StringBuilder recive) {
		int nd_login_process_error = R.string.nd_login_process_error;
		JSONObject json = new JSONObject();
		int ireturn;
		try {
			json.put("uap_sid", sid);
			String HttpUrl = _getHttpUrl();
			HttpUrl += LOGIN_URL;
			ireturn = mHttpRequest.doPost(HttpUrl, json, recive);
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}
		} catch (JSONException e) {
			return R.string.nd_json_error;
		}
		return ireturn;
	}

	/**
	 * Like the three-argument userBind but without setting a session first.
	 */
	public int userBind(String authcode, StringBuilder recive) {
		int ireturn = 0;
		JSONObject json = new JSONObject();
		try {
			json.put("authcode", authcode);
			StringBuilder HttpUrl = new StringBuilder();
			HttpUrl.append(_getHttpUrl()).append(USERBIND_URL);
			ireturn = mHttpRequest.doPost(HttpUrl.toString(), json, recive);
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * String-id form of GetDepts: unitid is skipped when null or empty instead of when not
	 * positive, and no session or updatetime is sent.
	 */
	public int GetDepts(StringBuilder recive, String unitid, String deptid, int issub) {
		int ireturn = 0;
		String url = "";
		try {
			if (unitid != null && !unitid.equals("")) {
				url += "?unitid=" + unitid;
			}
			if (deptid != null && !deptid.equals("")) {
				url += (url.length() > 0 ? "&" : "?") + "deptid=" + deptid;
			}
			url += (url.length() > 0 ? "&" : "?") + "issub=" + issub;
			String HttpUrl = _getHttpUrl();
			HttpUrl += DEPT_URL;
			HttpUrl += url;
			ireturn = mHttpRequest.doGet(HttpUrl, recive);
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * idlist is sent as the single unitid value, unchanged.
	 */
	public int GetUnitDetail(StringBuilder recive, String idlist) {
		int ireturn = 0;
		String url = "";
		try {
			url += "?unitid=" + idlist;
			String HttpUrl = _getHttpUrl();
			HttpUrl += UNITDETAIL_URL;
			HttpUrl += url;
			ireturn = mHttpRequest.doGet(HttpUrl, recive);
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * Requests units changed since updatetime, starting at start.
	 */
	public int UpdateUnit(StringBuilder recive, long updatetime, int start, int size) {
		int ireturn = 0;
		String url = "";
		try {

			url += "?updatetime=" + updatetime;
			url += "&start=" + start;
			// The page size in the query is the literal 50.
			url += "&size=" + 50;
			String HttpUrl = _getHttpUrl();
			HttpUrl += UNITUPDATE_URL;
			HttpUrl += url;
			ireturn = mHttpRequest.doGet(HttpUrl, recive);
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * Same paging as UpdateUnit, scoped by unitid, against the department update path.
	 */
	public int UpdateDept(StringBuilder recive, long updatetime, int start, int size, String unitid) {
		int ireturn = 0;
		String url = "";
		try {
			url += "?updatetime=" + updatetime;
			url += "&start=" + start;
			url += "&size=" + 50;
			url += "&unitid=" + unitid;
			String HttpUrl = _getHttpUrl();
			HttpUrl += DEPTUPDATE_URL;
			HttpUrl += url;
			ireturn = mHttpRequest.doGet(HttpUrl, recive);
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * Same paging as UpdateUnit, scoped by deptid, against the user update path.
	 */
	public int UpdateUser(StringBuilder recive, long updatetime, int start, int size, String deptid) {
		int ireturn = 0;
		String url = "";
		try {
			url += "?updatetime=" + updatetime;
			url += "&start=" + start;
			url += "&size=" + 50;
			url += "&deptid=" + deptid;
			String HttpUrl = _getHttpUrl();
			HttpUrl += USERUPDATE_URL;
			HttpUrl += url;
			ireturn = mHttpRequest.doGet(HttpUrl, recive);
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * String-id form of GetAllUsers with the same "?"/"&" joining; it sends no updatetime and a
	 * literal size of 50.
	 */
	public int GetAllUsers(StringBuilder recive, String unitid, String deptid, int start, int size) {
		int ireturn = 0;
		String url = "";
		try {
			if (unitid != null && !unitid.equals("")) {
				url += "?unitid=" + unitid;
			}
			if (deptid != null && !deptid.equals("")) {
				url += (url.length() > 0 ? "&" : "?") + "deptid=" + deptid;
			}

			url += (url.length() > 0 ? "&" : "?") + "pos=" + start;
			url += "&size=" + 50;
			String HttpUrl = _getHttpUrl();
			HttpUrl += ALLUSER_URL;
			HttpUrl += url;
			ireturn = mHttpRequest.doGet(HttpUrl, recive);
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * Fetches one department's detail by deptid, with no session set here.
	 */
	public int GetDeptDetail(StringBuilder receive, String id) {
		int ireturn = 0;
		String url = "";
		try {
			url += "?deptid=" + id;
			String HttpUrl = _getHttpUrl();
			HttpUrl += DEPTDETAIL_URL;
			HttpUrl += url;
			ireturn = mHttpRequest.doGet(HttpUrl, receive);
			if (ireturn != 200) {
				_getResponseErrMsg(receive);
			} else {
				ireturn = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * String-id form of getUserDetail with no session set here.
	 */
	public int GetUserDetail(StringBuilder receive, String id) {
		int ireturn = 0;
		String url = "";
		try {
			url += "?uid=" + id;
			String HttpUrl = _getHttpUrl();
			HttpUrl += USERDETAIL_URL;
			HttpUrl += url;
			ireturn = mHttpRequest.doGet(HttpUrl, receive);
			if (ireturn != 200) {
				_getResponseErrMsg(receive);
			} else {
				ireturn = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * Same path as getBindUser but with no query and no session.
	 */
	public int GetBindUser(StringBuilder recive) {
		int ireturn = 0;
		try {
			String HttpUrl = _getHttpUrl();
			HttpUrl += BINDUSER_URL;
			ireturn = mHttpRequest.doGet(HttpUrl, recive);
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * Same request as getImage(uid, recive), with the arguments swapped.
	 */
	public int getImage(StringBuilder receive, String uid) {
		int ireturn = 0;
		try {

			String HttpUrl = _getHttpUrl();
			HttpUrl += GETIMAGE_URL;
			HttpUrl += "?uids=" + uid;
			ireturn = mHttpRequest.doGet(HttpUrl, receive);
			if (ireturn != 200) {
				_getResponseErrMsg(receive);
			} else {
				ireturn = 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * Lists classes for the unit id(s) in idlist; the page size is the literal 100.
	 */
	public int GetClass(StringBuilder recive, String idlist) {
		int ireturn = 0;
		String url = "";
		try {
			url += "?unitid=" + idlist;
			url += "&size=" + 100;
			String HttpUrl = _getHttpUrl();
			HttpUrl += GETCLASS_URL;
			HttpUrl += url;
			ireturn = mHttpRequest.doGet(HttpUrl, recive);
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * Lists grades for the unit id(s) in idlist, with no paging.
	 */
	public int GetGrade(StringBuilder recive, String idlist) {
		int ireturn = 0;
		String url = "";
		try {
			url += "?unitid=" + idlist;
			String HttpUrl = _getHttpUrl();
			HttpUrl += GETGRADE_URL;
			HttpUrl += url;
			ireturn = mHttpRequest.doGet(HttpUrl, recive);
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * Pages through a class's members from start; the page size is the literal 50.
	 */
	public int GetAllMates(StringBuilder recive, String classid, int start, int size) {
		int ireturn = 0;
		String url = "";
		try {

			url += "?classid=" + classid;
			url += "&start=" + start;
			url += "&size=" + 50;

			String HttpUrl = _getHttpUrl();
			HttpUrl += ALLMATES_URL;
			HttpUrl += url;
			ireturn = mHttpRequest.doGet(HttpUrl, recive);
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * Fetches the teacher and course list for one class.
	 */
	public int GetTeachers(StringBuilder recive, String classid) {
		int ireturn = 0;
		String url = "";
		try {
			url += "?classid=" + classid;
			String HttpUrl = _getHttpUrl();
			HttpUrl += ALLTEACHER_URL;
			HttpUrl += url;
			ireturn = mHttpRequest.doGet(HttpUrl, recive);
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * Fetches the guardians linked to one class.
	 */
	public int GetGuardians(StringBuilder recive, String classid) {
		int ireturn = 0;
		String url = "";
		try {
			url += "?classid=" + classid;
			String HttpUrl = _getHttpUrl();
			HttpUrl += ALLGUARDIAN_URL;
			HttpUrl += url;
			ireturn = mHttpRequest.doGet(HttpUrl, recive);
			if (ireturn != 200) {
				_getResponseErrMsg(recive);
			} else {
				ireturn = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

}
