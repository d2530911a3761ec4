/*
 * Keeps a list of users in tb_use_user and looks them up through one shared instance that holds
 * the CfgDBHelper database. Text values are passed through escapeSql and written into the SQL as
 * quoted literals, because execSql and querySql are called here with plain SQL text and no bound
 * arguments. The two select methods append rows to a list the caller supplies, newest version
 * first, and always return 0.
 */
package com.nd.rj.common.oap.atomoperation;

import android.database.Cursor;

import com.nd.rj.common.oap.dbreposit.CfgDBHelper;
import com.nd.rj.common.oap.entity.UseUser;
import com.nd.rj.common.util.db.IDataBaseRef;

import java.util.ArrayList;

public class OperUseUser {

    private static OperUseUser mAtom = null;
    private IDataBaseRef mDBHelper = CfgDBHelper.getInstance();

    public static OperUseUser getInstance() {
        if (mAtom == null)
            mAtom = new OperUseUser();
        return mAtom;
    }

    // Doubles single quotes so the value stays inside an SQL string literal
    private static String escapeSql(Object value) {
        // Doubling turns O'Brien into O''Brien. String.valueOf turns a null into the four letters
        // null, which is then stored or searched as text.
        return String.valueOf(value).replace("'", "''");
    }
  
    /**
     * Matches key as a substring of contactinfo, name, spell1 or spell2. Only quotes are escaped,
     * so a % or _ in key still acts as a LIKE wildcard. Rows are added after whatever userList
     * already holds.
     */
    public int selectUseUserSearch(ArrayList<UseUser> userList,long uap_id,String key ) {
		int ireturn = 0;
		String safeKey = escapeSql(key);
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from tb_use_user ");
        // 1=1 lets every later condition start with and; uid is compared against the id written as
        // a quoted string.
        String condition =  " where    1=1 "+ 
              "and uid='"+uap_id+"' "+
              "   and ( contactinfo  like '%"+safeKey+"%' "+
              "or name like '%"+safeKey+"%'  "+
              "or spell1 like '%"+safeKey+"%'  "+
              "or spell2 like '%"+safeKey+"%' ) "+
              		"order by version desc";
        sb.append(condition);

        Cursor cur = mDBHelper.querySql(sb.toString());
        try {
			if (cur != null){
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					while (!cur.isAfterLast()) {
				    	UseUser user = new UseUser();
				    	user.LoadFormCursor(cur);
				    	userList.add(user);
				        cur.moveToNext();
				    }
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
		return ireturn;
	}
    
    /**
     * Same as the search without the key filter, returning every row for the id.
     */
    public int selectUseUser(ArrayList<UseUser> userList,long uap_id ) {
		int ireturn = 0;
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from tb_use_user ");
        String condition =  " where    1=1 "+ 
              "and uid='"+uap_id+"' "+
              " order by version desc ";
        sb.append(condition);

        Cursor cur = mDBHelper.querySql(sb.toString());
        try {
			if (cur != null){
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					while (!cur.isAfterLast()) {
				    	UseUser user = new UseUser();
				    	user.LoadFormCursor(cur);
				    	userList.add(user);
				        cur.moveToNext();
				    }
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
		return ireturn;
	}

	/**
	 * Empties the table for every uid, not just one user.
	 */
	public int DelUseUser() {
		StringBuffer sb = new StringBuffer();
		sb.append("DELETE FROM tb_use_user  ");
		int ireturn = mDBHelper.execSql(sb.toString());
		return ireturn;
	}

	/**
	 * INSERT OR REPLACE swaps in the new row when its key collides with an existing one. Every
	 * value but weight goes in quoted and escaped; weight is appended bare and ends the list, so
	 * it carries no comma.
	 */
	public int InsertUseUser(UseUser user) {
		String v1 = " '" + escapeSql(user.id) + "',";
		String v2 = " '" + escapeSql(user.oapid) + "',";
		String v3 = " '" + escapeSql(user.uapid) + "',";
		String v4 = " '" + escapeSql(user.uid) + "',";
		String v5 = " '" + escapeSql(user.name) + "',";
		String v6 = "'" + escapeSql(user.contactinfo) + "',";
		String v7 = " '" + escapeSql(user.spell1) + "',";
		String v8 = "'" + escapeSql(user.spell2) + "',";
		String v9 = " '" + escapeSql(user.reportor_oapid) + "',";
		String v10 = "'" + escapeSql(user.reportor_name) + "',";
		String v11 = "'" + escapeSql(user.version) + "',";
		String v12 = "'" + escapeSql(user.orgname) + "',";
		String v13 = "" + user.weight;
		String sql = "INSERT OR REPLACE INTO tb_use_user( id,oapid , uapid , uid , name ," 
		+ "contactinfo ,  spell1, spell2, reportor_oapid, reportor_name, version, orgname,weight ) VALUES( "
		+ v1 + v2 + v3 + v4 + v5 + v6 + v7 + v8 + v9 + v10 + v11 + v12 + v13 + " ) ";
		int ireturn = mDBHelper.execSql(sql);
		return ireturn;
	}
	
}
