/*
 * Holds shared login constants (registration request codes, help and clause URLs, a public-key
 * modulus and exponent in hex, intent-extra keys and login type values) and caches the current
 * UserInfo in one static field. The getUserInfo overloads fill that cache from storage on first
 * use, and setUserInfo replaces it and writes non-null users through OperUserInfo, so later reads
 * return the set user without another query.
 */
package com.nd.rj.common.login.DataDef;

import android.content.Context;

import com.nd.rj.common.login.NdLoginplatform;
import com.nd.rj.common.login.atomoperation.OperUserInfo;
import com.nd.rj.common.login.entity.UserInfo;

public class NdLoginConst {
    public final static String MOBILE_TYPE = "4"; //手机注册类型
    public final static int REGIST_MOBILE_SEND_CODE = 102;
    public final static int REGIST_MOBILE = 101;
    public final static int REGIST  = 100; //注册码

    public final static String URL_FORGET_MAIL = "https://reguap.example/uaplogin/forget/email?appid=YOUR_APP_ID&style=teens&returnurl=http://reguap.example/uaplogin/ucenter";
    public final static String URL_FORGET_PHONE  = "https://reguap.example/uaplogin/forget/phone?appid=YOUR_APP_ID&style=teens&returnurl=http://reguap.example/uaplogin/ucenter";
    public final static String  CLAUSE= "https://reg.example/WebStaticPage/xieyi.html";

    /**
     * Public-key modulus as a hex string, used together with PUBEXP.
     */
    public final static String MODULUS = "ECBC644F598318E42CA7ED92497BFB8019D4C166B62A60D0E83E73321FC6CE8596421F981545CAF93EE8231CA4D544BEBF0A6AEA3F9305A6ED675C96A4CA87A9"; // 公用配置
    public final static String PUBEXP = "10001"; // 公用配置
    
	public final static String USERNAME = "USERNAME"; //账号(用户名或手机号)
	public final static String PASSWORD = "PASSWORD"; //密码
	public final static String USER = "USER"; //User信息
    public final static String FROM = "FROM";
    public final static String LOCAL_SWITCH_USER = "LOCAL_SWITCH_USER";
    public final static String CAN_SWITCH_USER = "CAN_SWITCH_USER";

    public static final int LOGIN_TYPE_UAP = 0;
    public static final int LOGIN_TYPE_OAP = 1;
    public static final String LOGIN_TYPE = "LOGIN_TYPE";
    
    /**
     * Process-wide cache of the current user. It is null until loaded or set, and once filled
     * neither getUserInfo overload queries storage again until setUserInfo(null) clears it.
     */
    private static UserInfo curUser = null;
    
	public static UserInfo getUserInfo(int apid) {
		if(curUser == null)
			curUser = OperUserInfo.getInstance().GetLastUserInfo();
		return curUser;
	}
	
	/**
	 * Uses the same cache as the one-argument overload but fills it through NdLoginplatform for
	 * apid. Whichever overload runs first decides the cached value.
	 */
	public static UserInfo getUserInfo(int apid, Context context) {
		if(curUser == null)
			curUser = NdLoginplatform.getInstance(apid).getLastUserInfo(context);
		return curUser;
	}
	
	/**
	 * Passing null clears the cache without touching storage, so the next getUserInfo call reloads
	 * the last user. A non-null user is saved through SetUserInfo, and its result code is ignored
	 * here.
	 */
	public static void setUserInfo(UserInfo user) {
		curUser = user;
		if(curUser != null)
			OperUserInfo.getInstance().SetUserInfo(curUser);
	}
}
