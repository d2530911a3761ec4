/*
 * Runs account login, registration and session helpers against two remote services, uapCom and
 * OapCom, and keeps accounts in a local USERINFO table through OperUserInfo. Public methods choose
 * the uap path for logintype 0 and the oap path for 1; any other value returns -1 without a
 * network call. Each path has the communication singleton fill a StringBuilder with the reply,
 * copies JSON fields into the UserInfo, then stores it with OperUserInfo.SetUserInfo, whose result
 * becomes the return value. In the private login methods the caller's errmsg doubles as that reply
 * buffer, so it holds the raw reply after success and the error text after failure. Parse failures
 * return the string resource id nd_json_error as the code.
 */
package com.nd.rj.common.login;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.nd.rj.common.R;
import com.nd.rj.common.login.atomoperation.OperUserInfo;
import com.nd.rj.common.login.communication.OapCom;
import com.nd.rj.common.login.communication.uapCom;
import com.nd.rj.common.login.dbreposit.CfgDBHelper;
import com.nd.rj.common.login.entity.ClientInfo;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.util.EncryptTool;
import com.nd.rj.common.util.db.IDataBaseRef;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPro {
	private static final String tag = "debug";

	/**
	 * One instance per process; it keeps the Context from the first getInstance call and ignores
	 * the ones passed later.
	 */
	private static LoginPro mLoginPro = null;

	/**
	 * Opened in the constructor with the application context, and read directly by getUserList.
	 */
	private IDataBaseRef mDBHelper = CfgDBHelper.getInstance();


	private Context ctx;

	private LoginPro(Context ctx) {
		mDBHelper.open(ctx.getApplicationContext(), null);
		this.ctx = ctx;
	}

	/**
	 * 获取当前类的实例
	 * 
	 * @return 当前类的实例
	 */
	public static LoginPro getInstance(Context ctx) {
		if (mLoginPro == null) {
			mLoginPro = new LoginPro(ctx);
		}
		return mLoginPro;
	}

	/**
	 * 用户票据登录
	 * 
	 * @param logintype
	 *            0走uap登录，1走oap登录
	 * @param user
	 *            要登录的用户资料
	 * @param clientInfo
	 *            客户端的资料，由uc和5位编码拼成，如U_123_APP_001_ANDROID_2874F2ED-AB88-4020-9D62-B0C029579320
	 * @return 0本反智和服务器通讯成功；负数HTTP出错；大于0表示服务器出错
	 */
	public int userLoginByTicket(int logintype, UserInfo user,
			ClientInfo clientInfo, StringBuilder errmsg) {
		 // Stays -1 when logintype is neither 0 nor 1.
		 int iret = -1;
		if (0 == logintype) {// 走uap登录
			Log.d(tag, "userLoginByTicket:UAP");
			iret = loginUapByTicket(user, errmsg);
		} else if (1 == logintype) {
			Log.d(tag, "userLoginByTicket:OAP");
			// Here the oap unit id and uid come from the user object itself; the overload below
			// takes them as arguments.
			iret = loginOapByTicket(user, user.getOapUnitId(),
					user.getOapUid(), clientInfo, errmsg);
		}
		return iret;
	}

	/**
	 * 注册后的登录（应用个别、精品）
	 * @param logintype
	 * @param user
	 * @param clientInfo
	 * @param errmsg
	 * @return
	 */
	public int userLoginByTicket(int logintype, UserInfo user, int unitid, long uid, ClientInfo clientInfo, StringBuilder errmsg) {
		 int iret = -1;
		if (0 == logintype) {// 走uap登录
			Log.d(tag, "userLoginByTicket:UAP");
			// The uap path uses only the user's ticket and blowfish; unitid, uid and clientInfo
			// are ignored.
			iret = loginUapByTicket(user, errmsg);
		} else if (1 == logintype) {
			Log.d(tag, "userLoginByTicket:OAP");
			iret = loginOapByTicket(user, unitid, uid, clientInfo, errmsg);
		}
		return iret;
	}
	/**
	 * 用户票据登录
	 * 
	 * @param user
	 *            要登录的用户资料
	 * @return 0本反智和服务器通讯成功；负数HTTP出错；大于0表示服务器出错
	 */
	public int userLoginByTicket(int logintype, UserInfo user,
			StringBuilder errmsg) {
		// Delegates with a null clientInfo, the same value doAfterRegist passes.
		return userLoginByTicket(logintype, user, null, errmsg);
	}
	/**
	 * 注册后的登录（应用个别、精品）
	 * 
	 * @param user
	 *            要登录的用户资料
	 * @return 0本反智和服务器通讯成功；负数HTTP出错；大于0表示服务器出错
	 */
	public int userLoginByTicket(int logintype, UserInfo user, int unitid, long uid,
			StringBuilder errmsg) {
		return userLoginByTicket(logintype, user, unitid, uid, null, errmsg);
	}
	/**
	 * 用户cookie登录
	 * 
	 * @param cookie
	 *            uap分配的cookie串，总是uap的
	 * @param user
	 *            用户对象
	 * @param clientInfo
	 *            客户端的资料，由uc和5位编码拼成，如U_123_APP_001_ANDROID_2874F2ED-AB88-4020-9D62-B0C029579320
	 * @return 0本反智和服务器通讯成功；负数HTTP出错；大于0表示服务器出错
	 */
	public int userLoginByCookie(int logintype, String cookie, UserInfo user,
			ClientInfo clientInfo, StringBuilder errmsg) {
		int iret = -1;

		if (0 == logintype) {
			Log.d(tag, "userLoginByCookie:UAP");
			// errmsg is handed over as the reply buffer and is cleared inside loginUapByCookie.
			iret = loginUapByCookie(cookie, user, errmsg);
		} else if (1 == logintype) {
			Log.d(tag, "userLoginByCookie:OAP");
			iret = loginOapByCookie(cookie, user, clientInfo, errmsg);
		}

		return iret;
	}

	/**
	 * 获取用户的昵称
	 * 
	 * @param uid
	 *            用户ID
	 * @param sid
	 *            会话ID
	 * @return 获取成功返回用户昵称，失败返回null
	 */
	private String getUserNickName(long uid, String sid) {
		String nickName = null;
		int iret = -1;
		StringBuilder receive = new StringBuilder();
		// A non-zero result, or a reply without "nickname", leaves the result null, and callers
		// then keep the nickname already on the user.
		iret = uapCom.getInstance(ctx).getUserInfo(uid, sid, receive);
		if (iret == 0) {
			try {
				JSONObject jsonobj = new JSONObject(receive.toString());
				nickName = jsonobj.getString("nickname");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return nickName;
	}

	
	/**
	 * 用户注册
	 * 
	 * @param logintype
	 *            系统标识，uap和oap
	 * @param user
	 *            用户信息
	 * @param errmsg
	 *            错误的消息
	 * @return 0成功，其它情况全是失败
	 */
	public int userRegist(int logintype, UserInfo user, StringBuilder errmsg) {
		int iret = -1;
		// Cleared first so that after the call errmsg holds only text from this request.
		errmsg.delete(0, errmsg.length());
		StringBuilder receive = new StringBuilder();

		iret = uapCom.getInstance(ctx).userRegister(user.getUserName(),
				user.getUserPass(), user.getUserNickName(), user.getBlowfish(),
				receive);
		if (iret == 0) {
			try {
				JSONObject jsonobj = new JSONObject(receive.toString());
				user.setSessionId(jsonobj.getString("sid"));
				user.setUapUid(jsonobj.getLong("uid"));
				// The name the server returns replaces the one the user typed.
				user.setUserName(jsonobj.getString("username"));
				// 增加ticket
				user.setTicket(jsonobj.getString("ticket"));
				// The reply supplies the sid, uid and ticket that the oap ticket login in
				// doAfterRegist needs.
				iret = doAfterRegist(logintype, user, errmsg, false);
			} catch (JSONException e) {
				e.printStackTrace();
				iret = R.string.nd_json_error;
			}
		} else {
			// On a failed request the raw reply becomes the error text.
			errmsg.append(receive);
		}

		return iret;
	}

	/**
	 * 用户注册成功后的操作（获取OAP ticket）
	 * 
	 * @param logintype
	 *            系统标识，uap和oap
	 * @param user
	 *            用户信息
	 * @param errmsg
	 *            错误的消息
	 * @param isPhone
	 *            是否手机注册
	 * @return 0成功，其它情况全是失败
	 */
	private int doAfterRegist(int logintype, UserInfo user,
			StringBuilder errmsg, boolean isPhone) {
		int iret = 0;
		// Set before branching so the account is flagged for saving on whichever path stores it.
		user.setIsSaveAccount(true);
		if (1 == logintype) {
			// 注册成功后可以用ticket获取，切换用uap
			if (!isPhone) {// 如果是邮箱注册，还是保留原来的进组织
				errmsg.delete(0, errmsg.length());
				iret = loginOapByTicket(user, user.getOapUnitId(),
						user.getOapUid(), null, errmsg);
			}
		} else {
			// Any logintype other than 1 stores the user directly without an oap login.
			iret = OperUserInfo.getInstance().SetUserInfo(user);
		}

		return iret;
	}

	public int sendCode(String phoneNum, String sms_type, StringBuilder errmsg) {
		int iret = -1;
		errmsg.delete(0, errmsg.length());

		StringBuilder receive = new StringBuilder();
		iret = uapCom.getInstance(ctx).sendCode(phoneNum, sms_type, receive);
		// The reply is appended whether or not the request succeeded, so callers must check the
		// return code before treating errmsg as an error.
		errmsg.append(receive);
		return iret;
	}

	public int regPhone(int logintype, UserInfo userInfo, String code,
			StringBuilder errmsg) {
		int iret = -1;
		errmsg.delete(0, errmsg.length());
		StringBuilder receive = new StringBuilder();
		iret = uapCom.getInstance(ctx).regPhone(userInfo.getUserName(),
				userInfo.getUserPass(), userInfo.getUserNickName(), code,
				userInfo.getBlowfish(), receive);
		// A result of 1 counts as success and is remapped to 0; the reply's "msg" field is itself
		// a JSON string whose "binderr" text is passed back in errmsg. A parse failure here is
		// only printed and leaves the code at 0.
		if (iret == 1) {
			iret = 0;
			try {
				JSONObject jsonobj = new JSONObject(receive.toString());
				if (jsonobj != null) {
					String strBinderr = jsonobj.getString("msg");
					jsonobj = new JSONObject(strBinderr);
					strBinderr = jsonobj.getString("binderr");
					if (strBinderr != null) {
						errmsg.append(strBinderr);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (iret == 204) {// 204 验证码错误
			errmsg.append(ctx.getString(R.string.nd_code_wrong));
		} else {
			errmsg.append(receive);
		}
		// The reply is parsed a second time with optString and optLong, so missing fields become
		// an empty string or 0 instead of throwing.
		if (iret == 0) {
			try {
				JSONObject jsonobj = new JSONObject(receive.toString());
				userInfo.setSessionId(jsonobj.optString("sid"));
				userInfo.setUapUid(jsonobj.optLong("uid"));
				// 增加ticket
				userInfo.setTicket(jsonobj.optString("ticket"));
				// 手机注册加密
				userInfo.setUserPass(NdLoginComFun.RSAEncrypt(userInfo.getUserPass(),
						"ECBC644F598318E42CA7ED92497BFB8019D4C166B62A60D0E83E73321FC6CE8596421F981545CAF93EE8231CA4D544BEBF0A6AEA3F9305A6ED675C96A4CA87A9",
						"10001"));
				// The hash is taken over the password as replaced just above, that is, the
				// RSA-encrypted text encoded as GB2312, then lowercased.
				userInfo.setUserPassMixedMd5(EncryptTool.getMD5str(userInfo.getUserPass(), "GB2312").toLowerCase());
				// isPhone is true, so for logintype 1 this returns 0 without an oap login or a
				// save.
				iret = doAfterRegist(logintype, userInfo, errmsg, true);
			} catch (JSONException e) {
				e.printStackTrace();
				iret = R.string.nd_json_error;
			}
		}
		return iret;
	}

	/**
	 * 获取帐号列表
	 * 
	 * @return
	 */
	public ArrayList<UserInfo> getUserList() {
		ArrayList<UserInfo> userList = new ArrayList<UserInfo>();
		Cursor cur = null;
		// Newest login first, by LAST_LOGIN_DT.
		cur = mDBHelper.querySql("select * from USERINFO order by LAST_LOGIN_DT desc");
		try {
			// No rows gives an empty list, never null; the finally block closes the cursor even if
			// LoadFormCursor throws.
			if (cur != null && cur.getCount() > 0) {
				while (cur.moveToNext()) {
					UserInfo user = new UserInfo();
					user.LoadFormCursor(cur);
					userList.add(user);
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
		return userList;
	}

	/**
	 * 获取上次视图登录的帐号
	 * 
	 * @return
	 */
	public UserInfo getLastUserInfo() {
		return OperUserInfo.getInstance().GetLastUserInfo();
	}

	/**
	 * 更新最后登陆用户的信息
	 * 
	 * @param unitid
	 *            组织ID
	 * @param oap_uid
	 *            oapuid
	 */
	public void updateLastUserInfo(long unitid, long oap_uid) {
		OperUserInfo.getInstance().UpdateLastUserInfo(unitid, oap_uid);
	}

/**
	 * 登出
	 */
	public void logOut(long uid, String sid) {
		// The logout result is not checked or returned.
		uapCom.getInstance(ctx).logOut(uid, sid);
	}

	/**
	 * 删除用户（包括图像信息）
	 * 
	 * @param uid
	 */
	public void deleteUser(long uid) {
		OperUserInfo.getInstance().DeleteUserInfo(uid);
	}

	/*
	 * 获取wlsessionid
	 */
	public int getWlSid(long uid, int siteid, String sid, StringBuilder wlSid,
			StringBuilder errmsg) {
		int iRet = -1;
		errmsg.delete(0, errmsg.length());
		// Both output buffers are emptied, so on success wlSid holds only the "SessionId" from the
		// nested "charge" object.
		wlSid.delete(0, wlSid.length());
		StringBuilder receive = new StringBuilder();
		Log.d(tag, "uid=" + uid + ",siteid=" + siteid);
		iRet = uapCom.getInstance(ctx).getWlSid(uid, siteid, sid, receive);
		if (iRet == 0) {
			try {
				JSONObject jsonobj = new JSONObject(receive.toString());
				JSONObject objCha = jsonobj.getJSONObject("charge");
				String strWlSid = objCha.getString("SessionId");
				wlSid.append(strWlSid);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(tag, receive.toString());
				// The unparsed reply is logged before returning the parse error code.
				iRet = R.string.nd_json_error;
			}
		} else {
			errmsg.append(receive);
		}
		return iRet;
	}

	// //////////////////////以下方法是原始方法封装/////////////////////////
	/**
	 * 写入用户资料
	 * 
	 * @param userinfo
	 *            用户信息
	 * @return 成功的时候是0，其它全是错
	 */
	public int setUserInfo(UserInfo userinfo) {
		return OperUserInfo.getInstance().SetUserInfo(userinfo);
	}

	/**
	 * 根据用户名获取用户资料
	 * 
	 * @param userName
	 *            用户名
	 * @return 用户资料
	 */
	public UserInfo getUserByUserName(String userName) {
		return OperUserInfo.getInstance().GetUserByUserName(userName);
	}

	/**
	 * 删除所有用户数据
	 * 
	 * @return
	 */
	public int deleteAllUsers() {
		return OperUserInfo.getInstance().deleteAllUsers();
	}

	/**
	 * 清除用户密码
	 * 
	 * @param uap_uid
	 * @return
	 */
	public int clearPassWord(long uap_uid) {
		return OperUserInfo.getInstance().clearUserPassWord(uap_uid);
	}

	// //////////////////用户相关////////////////////////////

	/**
	 * 设置oap服务器的地址
	 * 
	 * @param oapUrl
	 *            oap服务器的url
	 */
	public void setOapUrl(Context ctx, String oapUrl) {
		// Uses the Context passed here, not the one the singleton stored.
		OapCom.getInstance(ctx).setOapUrl(oapUrl);
	}

	/**
	 * 检查用户sessionID
	 * 
	 * @param sessionid
	 *            会话ID
	 * @return 会话对应的uid，失败返回0
	 */

	public long checkSessionId(Context ctx, String sessionid) {
		long uid = 0;
		StringBuilder receive = new StringBuilder();
		int iRet = uapCom.getInstance(ctx).checkSession(sessionid, receive);
		// Returns 0 on a failed request, an empty reply or any parse error, so 0 is the only
		// failure signal.
		if (iRet == 0&&receive.length() > 0) {
			try {
				JSONObject jsonobj = new JSONObject(receive.toString());
				uid = jsonobj.getLong("uid");
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return uid;
	}

	/**
	 * 设置用户扩展信息
	 * @param uapUid
	 * @param ext
	 * @return
	 */
	public int setExtInfo(long uapUid, String ext) {
		return OperUserInfo.getInstance().setExtInfo(uapUid, ext);
	}

	/**
	 * 根据cookie登录uap
	 * 
	 * @param cookie
	 *            传进来的cookie
	 * @param user
	 *            传空进去
	 * @return
	 */
	private int loginUapByCookie(String cookie, UserInfo user,
			StringBuilder receive) {
		int iret = -1;
		receive.delete(0, receive.length());
		// A fresh random blowfish is made for each cookie login and stored on the user only once
		// the reply parses.
		String blowfish = UUID.randomUUID().toString();
		iret = uapCom.getInstance(ctx).getTicketByCookie(cookie, blowfish,
				user, receive);
		if (iret == 0) {
			// A success code with an empty reply returns 0 without changing or saving the user.
			if (receive.length() > 0) {
				try {
					JSONObject obj = new JSONObject(receive.toString());
					long uid = obj.getLong("uid");
					String sid = obj.getString("sid");
					String ticket = obj.getString("ticket");
					
					user.setUapUid(uid);
					user.setSessionId(sid);
					user.setBlowfish(blowfish);
					user.setTicket(ticket);
					// Uses the uid and sid just set, so the nickname lookup runs in the new
					// session.
					String nickName = getUserNickName(user.getUapUid(),
							user.getSessionId());
					if (!TextUtils.isEmpty(nickName)) {
						user.setUserNickName(nickName);
					}
					iret = OperUserInfo.getInstance().SetUserInfo(user);
				} catch (JSONException e) {
					iret = R.string.nd_json_error;
					e.printStackTrace();
				}
			}
		}
		return iret;
	}

	/**
	 * 票据登录uap
	 * 
	 * @param user
	 *            用户信息
	 * @param receive
	 *            错误描述
	 */
	private int loginUapByTicket(UserInfo user, StringBuilder receive) {
		int iret = -1;
		receive.delete(0, receive.length());
		String ticket = user.getTicket();
		String blowfish = user.getBlowfish();
		// Both ticket and blowfish are required; otherwise nd_login_ticket_403 is returned without
		// contacting the server.
		if (!TextUtils.isEmpty(blowfish) && !TextUtils.isEmpty(ticket)) {
			iret = uapCom.getInstance(ctx).userLoginTicket(ticket, blowfish,
					receive);
			if (iret == 0) {
				// As in the cookie path, an empty reply returns 0 with nothing written.
				if (receive.length() > 0) {// 只有结果才会写入数据库
					try {
						JSONObject obj = new JSONObject(receive.toString());
						long uid = obj.getLong("uid");
						String sid = obj.getString("sid");
						user.setUapUid(uid);
						user.setSessionId(sid);
						// The store result replaces the server code, so a storage failure shows up
						// as a non-zero return.
						iret = OperUserInfo.getInstance().SetUserInfo(user);
						Log.d(tag, "userLoginTicket:uid=" + uid);
					} catch (JSONException e) {
						iret = R.string.nd_json_error;
						e.printStackTrace();
					}
				}
			}
		} else {
			iret = R.string.nd_login_ticket_403;
		}
		return iret;
	}

	/**
	 * 票据登录oap
	 * 
	 * @param user
	 *            用户信息
	 * @param unitid
	 *            组织单位guid
	 * @param uid
	 *            oapUid
	 * @param clientInfo
	 *            客户端信息
	 * @param receive
	 *            错误描述
	 */
	private int loginOapByTicket(UserInfo user, int unitid, long uid,
			ClientInfo clientInfo, StringBuilder receive) {
		int iret = -1;
		receive.delete(0, receive.length());
		String ticket = user.getTicket();
		String blowfish = user.getBlowfish();
		if (user == null || TextUtils.isEmpty(blowfish)
				|| TextUtils.isEmpty(ticket)) {
			// No request is made without both a ticket and a blowfish.
			iret = R.string.nd_uap_login_error;
		} else {
			iret = OapCom.getInstance(ctx).userLoginTicket(ticket, blowfish,
					unitid, uid, clientInfo, receive);
			if (iret == 0) {
				try {
					JSONObject obj = new JSONObject(receive.toString());
					// One reply carries the uap session and uid as well as the oap uid and unit
					// id, so the user holds both identities after this.
					user.setSessionId(obj.getString("uap_sid"));
					user.setUapUid(obj.getLong("uap_uid"));
					// 这个把oap的uid也放在user对象
					user.setOapUid(obj.getLong("uid"));
					user.setOapUnitId(obj.getInt("unitid"));
					iret = OperUserInfo.getInstance().SetUserInfo(user);
				} catch (JSONException e) {
					e.printStackTrace();
					iret = R.string.nd_json_error;
				}
			}
		}
		return iret;
	}

	/**
	 * 根据cookie登录oap
	 * 
	 * @param cookie
	 *            传进来的cookie
	 * @param user
	 *            传空进去
	 * @return
	 */
	private int loginOapByCookie(String cookie, UserInfo user,
			ClientInfo clientInfo, StringBuilder receive) {
		int iret = -1;
		String blowfish = UUID.randomUUID().toString();
		// The unit id and oap uid must already be set on the user passed in.
		iret = OapCom.getInstance(ctx).userLoginCookie(cookie, blowfish,
				user.getOapUnitId(), user.getOapUid(), clientInfo, receive);
		if (iret == 0) {
			try {
				JSONObject obj = new JSONObject(receive.toString());
				user.setSessionId(obj.getString("uap_sid"));
				user.setUapUid(obj.getLong("uap_uid"));
				user.setOapUid(obj.getLong("uid"));
				user.setOapUnitId(obj.getInt("unitid"));
				// optInt gives 0 when "isphone" is missing.
				user.setIs_phone(obj.optInt("isphone"));
				// 获取昵称
				String nickName = getUserNickName(user.getUapUid(),
						user.getSessionId());
				if (!TextUtils.isEmpty(nickName)) {
					user.setUserNickName(nickName);
				}
				// A missing "ticket" throws after the earlier fields were already written to the
				// user, so the caller gets nd_json_error with the user partly updated and not
				// stored.
				user.setTicket(obj.getString("ticket"));
				user.setBlowfish(blowfish);
				// The admin flag is only overwritten when the reply includes it.
				if (obj.has("isorgadmin")) {
					user.setIsOrgAdmin(obj.getInt("isorgadmin"));
				}
				iret = OperUserInfo.getInstance().SetUserInfo(user);
			} catch (JSONException e) {
				e.printStackTrace();
				iret = R.string.nd_json_error;
			}
		}
		return iret;
	}
}
