/*
 * Reads and writes rows of the USERINFO table through the shared CfgDBHelper, building each SQL
 * statement as a string and returning the helper's result code. SetUserInfo writes a whole user
 * row and stamps LAST_LOGIN_DT one higher than the current maximum. GetLastUserInfo and
 * UpdateLastUserInfo rely on that stamp to find the most recent user by ordering on the column.
 * Names, password and extension text pass through CfgDBHelper.quotedString before being put in
 * quotes, while numeric ids are appended directly. Callers share one lazily created instance
 * through getInstance.
 */
package com.nd.rj.common.login.atomoperation;

import android.database.Cursor;
import android.util.Log;

import com.nd.rj.common.R;
import com.nd.rj.common.login.dbreposit.CfgDBHelper;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.util.db.IDataBaseRef;

public class OperUserInfo
{
    /**
     * Every statement in this class runs through this one helper instance.
     */
    private IDataBaseRef mDBHelper = CfgDBHelper.getInstance();
    private static OperUserInfo mAtom = null;

    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static OperUserInfo getInstance() {
        if (mAtom == null) {
            mAtom = new OperUserInfo();
        }
        return mAtom;
    }

    public int SetUserInfo(UserInfo userinfo) {
        // This default error resource id is replaced by execSql's return, so callers see whatever
        // code the helper reports.
        int iReturn = R.string.nd_set_user_info_error;

        String password = userinfo.getUserPass();
        StringBuilder strSql = new StringBuilder();
        // INSERT OR REPLACE overwrites any existing row that conflicts on a unique key instead of
        // failing, so saving a known user updates its row.
        strSql.append("INSERT OR REPLACE INTO USERINFO([UAP_UID],[USER_NAME],[USER_NICK_NAME],[USER_PASS],");
        strSql.append("[USER_PASS_MD5],[USER_PASS_MIXED_MD5],[BLOWFISH],[TICKET],[ISADMIN],[OAP_UNIT_ID],[OAP_UID],[ISSAVEACCOUNT],[ISAUTOLOGIN],[LAST_LOGIN_DT],[VAR_EXT],[ISPHONE])");
        strSql.append(" VALUES(");
        strSql.append("").append(userinfo.getUapUid()).append(",");
        strSql.append("'").append(CfgDBHelper.quotedString(userinfo.getUserName())).append("',");
        strSql.append("'").append(CfgDBHelper.quotedString(userinfo.getUserNickName())).append("',");
        strSql.append("'").append(CfgDBHelper.quotedString(password)).append("',");
        strSql.append("'").append(userinfo.getUserPassMd5()).append("',");
        strSql.append("'").append(userinfo.getUserPassMixedMd5()).append("',");
        strSql.append("'").append(userinfo.getBlowfish()).append("',");
        strSql.append("'").append(userinfo.getTicket()).append("',");
        strSql.append("'").append(userinfo.getIsAdmin()).append("',");
        strSql.append("").append(userinfo.getOapUnitId()).append(",");  // OAP信息
        strSql.append("").append(userinfo.getOapUid()).append(",");  // OAP信息
        // Booleans are stored as the text 'true' or 'false' via %b, the same form
        // clearUserPassWord and clearUserSaveCount write.
        strSql.append("'").append(String.format("%b", userinfo.getIsSaveAccount())).append("',");
        strSql.append("'").append(String.format("%b", userinfo.getIsAutoLogin())).append("',");
        // Yields one more than the largest stored LAST_LOGIN_DT, so the row just written sorts
        // first under ORDER BY LAST_LOGIN_DT DESC. On an empty table max is null and ifnull gives
        // 0, so the value is julianday(0)+1 = 1. If the current max is 5, the new row gets 6.
        strSql.append("(select julianday(ifnull(max(LAST_LOGIN_DT), 0)) + 1 from userinfo),");
        strSql.append("'").append(CfgDBHelper.quotedString(userinfo.getmVar_ext())).append("',");
        strSql.append("").append(userinfo.getIs_phone()).append(")");
        iReturn = mDBHelper.execSql(strSql.toString());
		return iReturn;
    }
		//设置附加信息
    public int setExtInfo(long uap_uid,String var_ext){
    	int iReturn = R.string.nd_set_user_info_error;
    	String strSql =" update USERINFO set VAR_EXT = '" + CfgDBHelper.quotedString(var_ext) + "'" +
    	 " where uap_uid = " + uap_uid;
		iReturn = mDBHelper.execSql("" + strSql);
    	return iReturn;
    }

    /**
     * With unitid > 0 the query filters by USER_ID; with 0 or a negative value it takes the row
     * with the highest LAST_LOGIN_DT. It never returns null: when no row is found, the freshly
     * constructed UserInfo comes back unfilled.
     */
    public UserInfo GetUserInfo(long unitid) {
        UserInfo user = new UserInfo();
        Cursor cur = null;
        StringBuilder strSql = new StringBuilder();
        strSql.append("SELECT * FROM USERINFO");
        if(unitid > 0)
        	strSql.append(String.format(" WHERE USER_ID=%d ", unitid));
        else
        	strSql.append(" order by LAST_LOGIN_DT desc limit 1;");
        try {
            cur = mDBHelper.querySql(strSql.toString());
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    user.LoadFormCursor(cur);
                }
            }
        } finally {
            // The cursor is closed even if the query or the load throws.
            CfgDBHelper.closeCursor(cur);
        }
        
        return user;
    }

    public UserInfo GetLastUserInfo() {
        return GetUserInfo(0); // 传0取最后登录的用户
    }
    
	/**
	 * Loads the most recently stamped user the same way as GetUserInfo(0), then rewrites that
	 * row's OAP unit id and OAP uid.
	 */
	public void UpdateLastUserInfo(long unitid, long oap_uid) {
		UserInfo user = new UserInfo();
		Cursor cur = null;
		StringBuilder strSql = new StringBuilder();
		strSql.append("SELECT * FROM USERINFO");
		strSql.append(" order by LAST_LOGIN_DT desc limit 1;");
		try {
			cur = mDBHelper.querySql(strSql.toString());
			if (cur != null) {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					user.LoadFormCursor(cur);
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}

		// Skips the write when both ids already match the stored values.
		if (user.getOapUid() == oap_uid && user.getOapUnitId() == unitid)
			return;
		String strSql2 = " update USERINFO set OAP_UNIT_ID=" + unitid
					+ ", OAP_UID=" + oap_uid
					+ " where uap_uid = " + user.getUapUid();
		int iRet = mDBHelper.execSql(strSql2);
		// A non-zero execSql result counts as failure here and is only logged, because the method
		// returns nothing.
		if(iRet != 0)
		{
			Log.e("NdCommonLibs", "UpdateLastUserInfo error");
		}
	}

    /**
     * Unlike GetUserInfo, this returns null when no row has the user name. If several rows match,
     * only the first is loaded.
     */
    public UserInfo GetUserByUserName(String userName) {
        Cursor cur = null;
        UserInfo user = null;

        String strSql = " WHERE USER_NAME='" + CfgDBHelper.quotedString(userName) + "' ";
        try {
            cur = mDBHelper.querySql("SELECT * FROM USERINFO" + strSql);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    user = new UserInfo();
                    cur.moveToFirst();
                    user.LoadFormCursor(cur);
                }
            }
        } finally {
            CfgDBHelper.closeCursor(cur);
        }
        return user;
    }

    public int DeleteUserInfo(long uapUid) {
        StringBuilder strSql = new StringBuilder();
        strSql.append("delete from USERINFO where UAP_UID=").append(uapUid);
        return mDBHelper.execSql(strSql.toString());
    }

    /**
     * Removes every stored user row.
     */
    public int deleteAllUsers() {
        StringBuilder strSql = new StringBuilder();
        strSql.append("delete from USERINFO");
        return mDBHelper.execSql(strSql.toString());
    }

    /**
     * Marks the account as not saved and blanks the stored password, leaving the rest of the row
     * unchanged.
     */
    public int clearUserPassWord(long uapUid) {
        StringBuilder strSql = new StringBuilder();
        strSql.append("update USERINFO set ISSAVEACCOUNT = '").append(String.format("%b", false)).append("', ");
        strSql.append(" USER_PASS = '' where UAP_UID=").append(uapUid);
        return mDBHelper.execSql(strSql.toString());
    }

    /**
     * Resets only the saved-account flag and keeps the stored password.
     */
    public int clearUserSaveCount(long uapUid) {
        StringBuilder strSql = new StringBuilder();
        strSql.append("update USERINFO set ISSAVEACCOUNT = '").append(String.format("%b", false)).append("' where UAP_UID=").append(uapUid);
        return mDBHelper.execSql(strSql.toString());
    }
}
