/*
 * Keeps in tb_version_info the highest version number recorded for each combination of user, table
 * name and type. GetMaxVersion reads that number and defaults to 0. Both insert methods write it
 * with SQLite's insert or replace, and UpdateUserID moves rows of server type from one user id to
 * another. Statements are built as SQL text and run through the helper taken in the constructor.
 */
package com.nd.meetingrecord.lib.atomoperation;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.dbreposit.MeetingSqliteHelper;
import com.nd.meetingrecord.lib.entity.VersionInfo;
import com.nd.rj.common.util.db.IDataBaseRef;

/** 
 * 类描述：取得最大 版本信息
 */
public class OperVersionInfo {
    public  String  tableName = "tb_version_info";  //表名  
    private IDataBaseRef mDBHelper = null;   //操作引用
/*------------------------------------------------*/     
    private static OperVersionInfo mAtom;  //实例对象
    public static OperVersionInfo getInstance(){
        if (mAtom == null){
            mAtom = new OperVersionInfo();
        }
        return mAtom;
    }
/*-------------------------Construction Function------------------------------------------------*/    
    public OperVersionInfo(){
        mDBHelper = MeetingSqliteHelper.getInstance();
    }

    /**
     * Turns any value into a single-quoted SQL string literal with embedded quotes doubled; a null
     * table name becomes the text 'null'.
     */
    private static String quote(Object value){
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
/*------------------------------------------------*/    
	/**
	 * 取得最大下载版本
	 * @param user_id
	 * @param table_name
	 * @param type
	 * @return
	 */
	public int GetMaxVersion(long user_id, String table_name, int type){
		int iVersion = 0;
		
		StringBuilder sqlcmd = new StringBuilder();
		// The row is selected by table_name, user_id and type together; 0 is returned when the
		// cursor is null or empty.
		sqlcmd.append("select max_ver from " + tableName + " where table_name=");
		sqlcmd.append(quote(table_name)).append(" and user_id=").append(user_id);
		sqlcmd.append("  and type = ").append(type);
		
		Cursor cur = mDBHelper.querySql(sqlcmd.toString());
		if (cur != null){
			try {
				if(cur.getCount() > 0){
					cur.moveToFirst();
					// Reads max_ver by column name, so the lookup does not depend on column
					// position.
					iVersion = PubFunction.getCursorIntByName(cur, "max_ver");
				}
			} finally {		
				PubFunction.CloseCursor(cur);
			}		
		}
		return iVersion;
	}

	/**
	 * 插入一调最大版本信息
	 * @param user_id
	 * @param vInfo
	 * @return
	 */
	public int InsertVersionInfo(long user_id, VersionInfo vInfo){
		StringBuilder sqlcmd = new StringBuilder();
		
		// insert or replace overwrites an existing row only when the new one collides with a
		// primary key or unique constraint of the table; otherwise another row is added, and
		// GetMaxVersion then reads whichever matching row comes first.
		sqlcmd.append("insert or replace into " + tableName + "(user_id,  table_name, max_ver, type)");
		sqlcmd.append("values(");
		sqlcmd.append(user_id).append(",");
		sqlcmd.append(quote(vInfo.table_name)).append(",");
		sqlcmd.append(vInfo.max_ver).append(",");
		sqlcmd.append(vInfo.type);
		sqlcmd.append(")");
		
		return mDBHelper.execSql(sqlcmd.toString()); 
	}
	
	/**
	 * 插入或覆盖一条最大版本信息
	 * @param user_id
	 * @param table_name
	 * @param max_ver
	 * @param type
	 * @return
	 */
	public int insertOrUpdateVersionInfo(long user_id, String table_name, int max_ver,int type){
		StringBuilder sqlcmd = new StringBuilder();
		
		// Builds the same statement as InsertVersionInfo from separate arguments instead of a
		// VersionInfo.
		sqlcmd.append("insert or replace into " + tableName + "(user_id,  table_name, max_ver, type)");
		sqlcmd.append("values(");
		sqlcmd.append(user_id).append(",");
		sqlcmd.append(quote(table_name)).append(",");
		sqlcmd.append(max_ver).append(",");
		sqlcmd.append(type);
		sqlcmd.append(")");
		
		return mDBHelper.execSql(sqlcmd.toString()); 
	}
	
	/**
	 * 更新userid
	 * @param oldUserid
	 * @param newUserid
	 */
	public int UpdateUserID(long oldUserid, long newUserid){
		StringBuilder sqlcmd = new StringBuilder();
		// Only rows of type FROM_SERVER are moved to newUserid; rows of other types keep
		// oldUserid.
		sqlcmd.append("update " + tableName + " set user_id=").append(newUserid);
		sqlcmd.append(" where user_id=").append(oldUserid);
		sqlcmd.append(" and type =").append(Const.VERSION_TYPE.FROM_SERVER);
		return mDBHelper.execSql(sqlcmd.toString()); 
	}
}
