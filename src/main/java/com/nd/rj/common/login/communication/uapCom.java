/*
 * Wraps the UAP account web service. Each public method builds a URL from the environment-selected
 * base address plus an endpoint path and appends the UAP app id as a query parameter. It then
 * sends a JSON body by POST, or no body by GET, through the shared IHttpRequest and maps the HTTP
 * status to an int result. A success status becomes 0, selected statuses become string resource
 * ids, and any other status is returned as-is after _getResponseErrMsg swaps the body for the
 * server's msg field when present. Responses land in the caller's StringBuilder, so callers read
 * the body or message there after checking the code. The instance is a singleton bound to the
 * first Context passed in.
 */
package com.nd.rj.common.login.communication;

import android.content.Context;

import com.nd.rj.common.R;
import com.nd.rj.common.login.GlobalSetting;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.util.http.HttpRequest;
import com.nd.rj.common.util.http.IHttpRequest;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class uapCom {
	/**
	 * Single shared instance. Once it exists, getInstance ignores its Context argument.
	 */
	private static uapCom mCom = null;
	private IHttpRequest mHttpRequest = null;
	private Context mContext = null;
    /**
     * App id sent inside JSON bodies, separate from mUapAppid, which goes into the URL query.
     */
    private String mAppid = "";
    private String mUapAppid = "";
    /* === URL === */
    private static final String BASE_URL_IN = "http://192.168.94.19/uaps/";
    private static final String BASE_URL_OUT = "https://uap.example/";
    private final String USER_URL = "user";
    private final String SEND_CODE = "ndsoap/alias_sendcode";
    private final String REG_PHONE = "ndsoap/alias_regphone";
    private final String CHARGE_URL = "login/charge?sid=%s";
    private final String GET_USER_URL = "user/%d?sid=%s";//获得用户信息的URL
	private final String CHECKSESSION_URL = "checksession?sid=%s"; //检查sessionid是否有效的URL
	private final String GET_TICKET_BY_COOKIE_URL = "login/cookie";
	private final String TICKET_URL = "login/ticket";
	private static final String LOGIN_URL = "login"; //用户登录的URL

	/**
	 * Both app ids are read once here, so later changes in GlobalSetting do not reach this
	 * instance.
	 */
	private uapCom(Context context)
	{
		mHttpRequest = HttpRequest.getInstance(context);
		mContext = context;
		mAppid = GlobalSetting.getInstance(context).getAppid();
		mUapAppid = GlobalSetting.getInstance(context).getUapAppid();
	}
	public static uapCom getInstance(Context context)
	{
		if(mCom == null)
			mCom = new uapCom(context);
		return mCom;
	}

    /**
     * Read on every request, so a change of network environment applies to the next call. The
     * value 2 selects BASE_URL_IN; 0 and every other value select BASE_URL_OUT.
     */
    private String getBaseHttpUrl() {
    	String strURL;
        int evn = GlobalSetting.getInstance(mContext).getNetworkEnv();
        
        if(evn == 2)  {
        	strURL = BASE_URL_IN;
        } else if(evn == 0) {
        	strURL = BASE_URL_OUT;
        } else {
        	strURL = BASE_URL_OUT;
        }
        return strURL;
    }
    
    /**
     * Joins appid with '&&' when the URL already contains '?' past position 0, otherwise starts
     * the query with '?'. For example, checksession?sid=abc becomes checksession?sid=abc&&appid=X,
     * and login becomes login?appid=X.
     */
    private String appendUapAppid(String strURL) {
    	if(strURL.indexOf("?") > 0)
    		strURL += "&&appid=" + mUapAppid;
    	else
    		strURL += "?appid=" + mUapAppid;
    	return strURL;
    }

	/*
	 * 功能：用户登录(uap)
	 * 参数：
	 * 		username：用户名
	 * 		password：密码
	 * 		receive：返回的结果
	 * 返回: 0表示验证成功，否则为错误信息的资源id或HTTP状态码
	 */
	public int userLogin(String username, String password, StringBuilder receive)
	{
		int iReturn = R.string.nd_uap_login_error;
		
		JSONObject send = new JSONObject();
		try {
			send.put("appid", mAppid);
			send.put("password", password);
			send.put("username", username);
			// The rsa flag is sent as "1" here and in userRegister, but as "0" in sendCode and
			// regPhone.
			send.put("rsa", "1");
			String m_strURL = getBaseHttpUrl() + LOGIN_URL;
			m_strURL = appendUapAppid(m_strURL);
			iReturn = mHttpRequest.doPost(m_strURL,send,receive);
			// Statuses 400, 404 and 403 map to fixed message resources and the body is cleared so
			// it is not read as a message. Other non-200 statuses come back raw, with the server
			// msg extracted.
			if(iReturn != HttpStatus.SC_OK)
			{
				//获取错误信息
				switch(iReturn) {
				case HttpStatus.SC_BAD_REQUEST:
					receive.delete(0, receive.length());
					iReturn = R.string.nd_login_limit;
					break;
				case HttpStatus.SC_NOT_FOUND:
					receive.delete(0, receive.length());
					iReturn = R.string.nd_login_account_not_exists;
					break;
				case HttpStatus.SC_FORBIDDEN:
					receive.delete(0, receive.length());
					iReturn = R.string.nd_login_psw_error;
					break;
				default:
					_getResponseErrMsg(receive);
					break;
				}
			}
			else
				iReturn = 0;
		} catch (JSONException e) {
			e.printStackTrace();
			iReturn = R.string.nd_json_error;
		}
        return iReturn;
	}	

	/*
	 * 功能：用户注册(uap)
	 * 参数：
	 * 		username：用户名
	 * 		password：密码
	 * 		nickname：昵称
	 * 		blowfish：blowfish
	 * 		receive：返回的结果
	 * 返回: 0表示注册成功，否则为错误信息的资源id或HTTP状态码
	 */
	public int userRegister(String username, String password, String nickname,String blowfish, StringBuilder receive) {
		int iReturn = R.string.nd_user_register_error;
		
		JSONObject send = new JSONObject();
		try {
			send.put("appid", mAppid);
			send.put("username", username);
			send.put("password", password);
			send.put("nickname", nickname);
			send.put("blowfish", blowfish);
			send.put("rsa", "1");
			String m_strURL = getBaseHttpUrl() + USER_URL;
			m_strURL = appendUapAppid(m_strURL);
			iReturn = mHttpRequest.doPost(m_strURL, send, receive);
			// Registration succeeds only on 201 Created. A 200 is handled as an error and returned
			// as 200.
			if(iReturn != HttpStatus.SC_CREATED)
				_getResponseErrMsg(receive);
			else
				iReturn = 0;
		} catch (JSONException e) {
			e.printStackTrace();
			iReturn = R.string.nd_json_error;
		}
		return iReturn;
	}
	
	/*
	 * 功能：发送验证码(uap)
	 * 参数：
	 * 		phone:手机号
	 * 		type：验证码类型
	 * 		receive：返回的结果
	 * 返回: 0表示发送成功，否则为错误信息的资源id或HTTP状态码
	 */
	public int sendCode(String phone, String type, StringBuilder receive) {
		int iReturn = R.string.nd_send_code_error;
		
		JSONObject send = new JSONObject();
		try {
			send.put("appid", mAppid);
			// The uid is always sent empty for this request.
			send.put("uid", "");
			send.put("phone", phone);
			send.put("type", type);
			send.put("rsa", "0");
			String m_strURL = getBaseHttpUrl() + SEND_CODE;
			m_strURL = appendUapAppid(m_strURL);
			iReturn = mHttpRequest.doPost(m_strURL, send, receive);
			if(iReturn != HttpStatus.SC_OK)
				_getResponseErrMsg(receive);
			else
				iReturn = 0;
		} catch (JSONException e) {
			e.printStackTrace();
			iReturn = R.string.nd_json_error;
		}
        return iReturn;
	}
	
	/*
	 * 功能：手机注册(uap)
	 * 参数：
	 * 		phone:手机号
	 * 		password：密码
	 * 		nickname：昵称
	 * 		verifycode：验证码
	 * 		blowfish：blowfish
	 * 		receive：返回的结果
	 * 返回: 0表示注册成功，1表示帐号已存在，否则为错误信息的资源id或HTTP状态码
	 */
	public int regPhone(String phone,String password,String nickname,String verifycode,String blowfish,  StringBuilder receive) {
		int iReturn = R.string.nd_reg_phone_error;
		
		JSONObject send = new JSONObject();
		try {
			send.put("appid", mAppid);
			send.put("phone", phone);
			send.put("password", password);
			send.put("nickname", nickname);
			send.put("verifycode", verifycode);
			send.put("blowfish", blowfish);
			send.put("rsa", "0");
			String m_strURL = getBaseHttpUrl() + REG_PHONE;
			m_strURL = appendUapAppid(m_strURL);
			iReturn = mHttpRequest.doPost(m_strURL, send, receive);
			// A 409 Conflict is not an error here. It becomes 1, so callers can tell an existing
			// account from success (0).
			if(iReturn != HttpStatus.SC_CREATED && iReturn != HttpStatus.SC_CONFLICT)
			{
				//获得错误信息
				_getResponseErrMsg(receive);
			}
			else
			{
				if(iReturn == HttpStatus.SC_CONFLICT)
					iReturn = 1;
				else
					iReturn = 0;
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
			iReturn = R.string.nd_json_error;
		}
		return iReturn;
	}
	
    /**
     * The status and response body are discarded. Because the sid is already in the query,
     * appendUapAppid joins appid with '&&'.
     */
    public void logOut(long uid, String sessionId) {
    	String m_strURL = String.format("%s/logout/%d?sid=%s", getBaseHttpUrl(), uid, sessionId);
    	m_strURL = appendUapAppid(m_strURL);
    	mHttpRequest.doPost(m_strURL, "", new StringBuilder());
    }
    
    /*
	 * 功能：获得wlsid(uap)
	 * 参数：
	 * 		uid:用户uid
	 * 		siteid：平台id
	 * 		sid：终端sid
	 * 		receive：返回的结果
	 * 返回: 0表示成功，否则为错误信息的资源id或HTTP状态码
	 */
    public int getWlSid(long uid, int siteid, String sid, StringBuilder receive) {
    	int iReturn = R.string.nd_get_wlsid_error;
        JSONObject send = new JSONObject();
        try {
            send.put("uid", Long.toString(uid));
            send.put("siteid",Integer.toString(siteid));
			// CHARGE_URL already carries ?sid=, so appid is joined with '&&'.
			String m_strURL = getBaseHttpUrl() + String.format(CHARGE_URL, sid);
			m_strURL = appendUapAppid(m_strURL);
            iReturn = mHttpRequest.doPost(m_strURL, send, receive);
            if(iReturn != HttpStatus.SC_OK) {
				//获得错误信息
				_getResponseErrMsg(receive);
            }
            else
                iReturn = 0;
        } catch (JSONException e) {
			e.printStackTrace();
			iReturn = R.string.nd_json_error;
        }
        return iReturn;
    }

    /*
	 * 功能：获得用户信息(uap)
	 * 参数：
	 * 		uid:用户uid
	 * 		sid：终端sid
	 * 		receive：返回的结果
	 * 返回: 0表示成功（含404），否则为HTTP状态码
	 */
	public int getUserInfo(long uid, String sid, StringBuilder receive) {
		int iReturn = R.string.nd_get_user_profile_error;

        // The uid goes into the path via %d and the sid into the query.
        String m_strURL = getBaseHttpUrl() + String.format(GET_USER_URL, uid, sid);
		m_strURL = appendUapAppid(m_strURL);
		iReturn = mHttpRequest.doGet(m_strURL, receive);

		// A 404 also returns 0, and its body is left in receive as the server sent it, so 0 alone
		// does not mean the user was found.
		if (iReturn != HttpStatus.SC_OK && iReturn != HttpStatus.SC_NOT_FOUND)
			_getResponseErrMsg(receive);
		else
			iReturn = 0;
		
		return iReturn;
	}
	
	/*
	 * 功能：检查SessionId是否过期(uap)
	 * 参数：
	 * 		sid：sid
	 * 		receive：返回的结果
	 * 返回: 0表示session有效，否则为HTTP状态码
	 */
	public int checkSession(String sid, StringBuilder receive) {
		String m_strURL = getBaseHttpUrl() + String.format(CHECKSESSION_URL, sid);
		m_strURL = appendUapAppid(m_strURL);
		int iReturn = mHttpRequest.doGet(m_strURL, receive);
		
		// Any status other than 200 is returned unchanged; 0 means the session check passed.
		if (iReturn != HttpStatus.SC_OK)
			_getResponseErrMsg(receive);
		else
			iReturn = 0;
		
		return iReturn;
	}
	
	/**
	 * Replaces receive with the msg field only when the body parses as a JSON object that has msg.
	 * Empty, non-JSON or msg-less bodies stay as they were, and parse errors are only printed.
	 */
	private void _getResponseErrMsg(StringBuilder receive) {
		if(receive.length() > 0) {
			try {
	            JSONObject json = new JSONObject(receive.toString());
	            if(json.has("msg")) {
	            	//错误信息
	            	receive.delete(0, receive.length());
	            	receive.append(json.getString("msg"));
	            }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/*
	 * 功能：根据cookie获得ticket(uap)
	 * 参数：
	 * 		cookie：cookie
	 * 		blowfish：blowfish
	 * 		user：未使用
	 * 		receive：返回的结果
	 * 返回:成功为0，出错时为错误信息的资源id或HTTP状态码
	 */
	public int getTicketByCookie(String cookie,String blowfish,UserInfo user, StringBuilder receive) {
		// The method starts at nd_json_error, so a JSON build failure still returns that code even
		// though its catch only prints.
		int iReturn = R.string.nd_json_error;
		String m_strURL = getBaseHttpUrl() + GET_TICKET_BY_COOKIE_URL;
		m_strURL = appendUapAppid(m_strURL);
		JSONObject object  = new JSONObject();
		try {
			object.put("appid", mAppid);
			object.put("blowfish", blowfish);
			object.put("cookie", cookie);

			iReturn = mHttpRequest.doPost(m_strURL, object, receive);

			if(iReturn  != HttpStatus.SC_OK){
				// Statuses 400, 403, 404 and 503 each map to their own cookie message resource
				// with the body cleared. Other failures return the status with the server msg.
				switch(iReturn) {
				case HttpStatus.SC_BAD_REQUEST:
					receive.delete(0, receive.length());
					iReturn = R.string.nd_login_cookie_400;
					break;
				case HttpStatus.SC_FORBIDDEN:
					receive.delete(0, receive.length());
					iReturn = R.string.nd_login_cookie_403;
					break;
				case HttpStatus.SC_NOT_FOUND:
					receive.delete(0, receive.length());
					iReturn = R.string.nd_login_cookie_404;
					break;
				case HttpStatus.SC_SERVICE_UNAVAILABLE:
					receive.delete(0, receive.length());
					iReturn = R.string.nd_login_cookie_503;
					break;
				default:
					_getResponseErrMsg(receive);
					break;
				}
			}else{
				iReturn = 0;
			}
			
		}catch(JSONException e){
				e.printStackTrace();
			}
		return iReturn;
	}
	/*
	 * 功能：根据ticket登陆(uap)
	 * 参数：
	 * 		ticket：ticket
	 * 		blowfish：blowfish
	 * 		receive：返回的结果
	 * 返回:成功为0，出错时为错误信息的资源id或HTTP状态码
	 */
	public int userLoginTicket(String ticket,String blowfish, StringBuilder receive) {
		// As in getTicketByCookie, this default is what a JSON build failure returns, because the
		// catch does not reassign it.
		int iReturn = R.string.nd_json_error;
		String m_strURL = getBaseHttpUrl() + TICKET_URL;
		m_strURL = appendUapAppid(m_strURL);
		JSONObject object  = new JSONObject();
		
		try {
			object.put("appid", mAppid);
			object.put("blowfish", blowfish);
			object.put("ticket", ticket);
			iReturn = mHttpRequest.doPost(m_strURL, object, receive);
			if(iReturn != HttpStatus.SC_OK){
				// A 400 maps to a general login-process message, while 403 and 404 map to
				// ticket-specific ones. Unlike getTicketByCookie, 503 falls to the default branch.
				switch(iReturn) {
				case HttpStatus.SC_BAD_REQUEST:
					receive.delete(0, receive.length());
					iReturn = R.string.nd_login_process_error;
					break;
				case HttpStatus.SC_FORBIDDEN:
					receive.delete(0, receive.length());
					iReturn = R.string.nd_login_ticket_403;
					break;
				case HttpStatus.SC_NOT_FOUND:
					receive.delete(0, receive.length());
					iReturn = R.string.nd_login_ticket_404;
					break;
				default:
					_getResponseErrMsg(receive);
					break;
				}
			}else{
				iReturn = 0;
			}
		}catch(JSONException e){
				e.printStackTrace();
			}
		return iReturn;
	}
	
}
