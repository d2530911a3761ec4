/*
 * Data object for one account, with getters and setters wrapping public fields. Text fields
 * default to empty strings and numbers and flags to 0 or false, so a new object has no null text.
 */
package com.nd.rj.common.login.entity;

import com.nd.rj.common.oap.entity.NDBaseClass;

import java.io.Serializable;

/**
 * 登录用户资料。公共字段名与USERINFO表的列名一致，由NDBaseClass.LoadFormCursor按名加载；
 * 会话ID不入库。
 */
public class UserInfo extends NDBaseClass implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Key of the USERINFO row. NdUserPopup deletes a saved account by this value.
	 */
	public long UAP_UID;
	public String USER_NAME = "";
	public String USER_NICK_NAME = "";
	public String USER_PASS = "";
	public String USER_PASS_MD5 = "";
	public String USER_PASS_MIXED_MD5 = "";
	public String BLOWFISH = "";
	public String TICKET = "";
	/**
	 * Integer flags matching the INTEGER DEFAULT 0 columns.
	 */
	public int ISADMIN;
	public int OAP_UNIT_ID;
	public long OAP_UID;
	/**
	 * Booleans here, while the table keeps them as text columns defaulting to 'false'.
	 */
	public boolean ISSAVEACCOUNT;
	public boolean ISAUTOLOGIN;
	public String VAR_EXT = "";
	public int ISPHONE;

	/**
	 * Starts empty on a new object. AutoLoginHttpRequest reads it after a relogin to set the Sid
	 * header.
	 */
	private String mSessionId = "";

	public String getSessionId() {
		return mSessionId;
	}

	public void setSessionId(String sessionId) {
		mSessionId = sessionId;
	}

	public long getUapUid() {
		return UAP_UID;
	}

	public void setUapUid(long uapUid) {
		UAP_UID = uapUid;
	}

	public String getUserName() {
		return USER_NAME;
	}

	public void setUserName(String userName) {
		USER_NAME = userName;
	}

	public String getUserNickName() {
		return USER_NICK_NAME;
	}

	public void setUserNickName(String userNickName) {
		USER_NICK_NAME = userNickName;
	}

	public String getUserPass() {
		return USER_PASS;
	}

	public void setUserPass(String userPass) {
		USER_PASS = userPass;
	}

	public String getUserPassMd5() {
		return USER_PASS_MD5;
	}

	public void setUserPassMd5(String userPassMd5) {
		USER_PASS_MD5 = userPassMd5;
	}

	public String getUserPassMixedMd5() {
		return USER_PASS_MIXED_MD5;
	}

	public void setUserPassMixedMd5(String userPassMixedMd5) {
		USER_PASS_MIXED_MD5 = userPassMixedMd5;
	}

	public String getBlowfish() {
		return BLOWFISH;
	}

	public void setBlowfish(String blowfish) {
		BLOWFISH = blowfish;
	}

	public String getTicket() {
		return TICKET;
	}

	public void setTicket(String ticket) {
		TICKET = ticket;
	}

	public int getIsAdmin() {
		return ISADMIN;
	}

	/**
	 * Writes ISADMIN, the same field getIsAdmin reads.
	 */
	public void setIsOrgAdmin(int isOrgAdmin) {
		ISADMIN = isOrgAdmin;
	}

	public int getOapUnitId() {
		return OAP_UNIT_ID;
	}

	public void setOapUnitId(int oapUnitId) {
		OAP_UNIT_ID = oapUnitId;
	}

	public long getOapUid() {
		return OAP_UID;
	}

	public void setOapUid(long oapUid) {
		OAP_UID = oapUid;
	}

	public boolean getIsSaveAccount() {
		return ISSAVEACCOUNT;
	}

	public void setIsSaveAccount(boolean isSaveAccount) {
		ISSAVEACCOUNT = isSaveAccount;
	}

	/**
	 * There is no matching setter, so ISAUTOLOGIN is set through the public field.
	 */
	public boolean getIsAutoLogin() {
		return ISAUTOLOGIN;
	}

	public String getmVar_ext() {
		return VAR_EXT;
	}

	public int getIs_phone() {
		return ISPHONE;
	}

	public void setIs_phone(int is_phone) {
		ISPHONE = is_phone;
	}
}
