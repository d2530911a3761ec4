/*
 * Reads and writes rows of the tb_group_info table through a single shared instance that holds the
 * CfgDBHelper database. InsertGroup and UpdateGroup bind every field of an OapGroupInfo to
 * positional placeholders, while the lookup and delete methods splice numeric ids straight into
 * the SQL text. Each query closes its cursor through CfgDBHelper.closeCursor, inside finally
 * blocks for GetMaxVersion and GetProjectInfo.
 */
package com.nd.rj.common.oap.atomoperation;

import android.database.Cursor;

import com.nd.rj.common.oap.dbreposit.CfgDBHelper;
import com.nd.rj.common.oap.entity.OapGroupInfo;
import com.nd.rj.common.util.db.IDataBaseRef;

public class OperProject {
	
	private static final String TAG ="OPERPROJECT";
    private static OperProject mAtom = null;
    private IDataBaseRef mDBHelper = CfgDBHelper.getInstance();

    /**
     * Created on the first call and returned from then on; nothing here resets it.
     */
    public static OperProject getInstance() {
        if (mAtom == null)
            mAtom = new OperProject();
        return mAtom;
    }

	/**
	 * The fourteen column names and the fourteen values in the Object array are matched by
	 * position, so adding or moving a column needs the same change in both lists plus one more
	 * placeholder. Returns whatever execSql reports.
	 */
	public int InsertGroup(OapGroupInfo group){
		StringBuffer sb= new StringBuffer();
		sb.append("INSERT INTO tb_group_info( ");
		sb.append("userid ,");
		sb.append("unitid ,");
		sb.append("unitname ,");
		sb.append("gid ,");
		sb.append("gname ,");
		sb.append("category ,");
		sb.append("level , ");
		sb.append("isservice,");
		sb.append("membernum,");
		sb.append("creatorid,");
		sb.append("updatetime,");
		sb.append("updatetime2,");
		sb.append("videotype,");
		sb.append("project)");
		sb.append(" VALUES( ");
		sb.append("?,");
		sb.append("?,");
		sb.append("?,");
		sb.append("?,");
		sb.append("?,");
		sb.append("?,");
		sb.append("?,");
		sb.append("?,");
		sb.append("?,");
		sb.append("?,");
		sb.append("?,");
		sb.append("?,");
		sb.append("?,?)");
		
        int ireturn = mDBHelper.execSql(sb.toString(),new Object[] { group.userid,group.unitid,group.unitname,group.gid,group.gname,
				group.category,group.level,group.isservice,group.membernum,group.creatorid,group.updatetime,group.updatetime2,group.videotype,group.project});
		return ireturn;
	}
	
	/**
	 * Same column list and binding as InsertGroup; REPLACE INTO replaces a row only when the new
	 * one collides with a unique or primary key of the table, and otherwise it adds a row.
	 */
	public int UpdateGroup(OapGroupInfo group){
		StringBuffer sb = new StringBuffer();
		sb.append("REPLACE INTO tb_group_info( ");
		sb.append("userid ,");
		sb.append("unitid ,");
		sb.append("unitname ,");
		sb.append("gid ,");
		sb.append("gname ,");
		sb.append("category ,");
		sb.append("level , ");
		sb.append("isservice,");
		sb.append("membernum,");
		sb.append("creatorid,");
		sb.append("updatetime,");
		sb.append("updatetime2,");
		sb.append("videotype,");
		sb.append("project)");
		sb.append(" VALUES( ");
		sb.append("?,");
		sb.append("?,");
		sb.append("?,");
		sb.append("?,");
		sb.append("?,");
		sb.append("?,");
		sb.append("?,");
		sb.append("?,");
		sb.append("?,");
		sb.append("?,");
		sb.append("?,");
		sb.append("?,");
		sb.append("?,?)");
		
        int ireturn = mDBHelper.execSql(sb.toString(),new Object[] { group.userid,group.unitid,group.unitname,group.gid,group.gname,
				group.category,group.level,group.isservice,group.membernum,group.creatorid,group.updatetime,group.updatetime2,group.videotype,group.project}); 

		return ireturn;
	}

    /**
     * Newest updatetime among the rows of one user and unit, so rows holding 5 and 9 give 9. maxid
     * stays 0 when the cursor is null or has no rows.
     */
    public long GetMaxVersion(long userid,long unitid) {
    	long maxid = 0;
        // Both ids are longs formatted with %d, so they enter the SQL as bare numbers without
        // quotes.
        String s1 = String.format("select max(updatetime) as maxid from tb_group_info where userid=%d and unitid=%d",userid,unitid);       
        Cursor cur = mDBHelper.querySql(s1);
        try {
			if (cur != null){
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					maxid = cur.getLong(0);
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
        return  maxid;
    }	

    /**
     * Removes every group of the user in all units at once.
     */
    public int ClearProject(long user_id){
    	StringBuilder sb= new StringBuilder();
    	sb.append("delete from tb_group_info where userid=").append(user_id);
		int ireturn = mDBHelper.execSql(sb.toString());
		return ireturn;
    }	
    
    /**
     * True when at least one row matches all three ids; the count is read before the cursor is
     * closed.
     */
    public boolean isProjectExist(long userid,long unitid,long gid){
        StringBuilder sqlcmd = new StringBuilder();
        sqlcmd.append("select gid from tb_group_info ");
        sqlcmd.append(" where userid = "+userid);
        sqlcmd.append(" and unitid = "+unitid);
        sqlcmd.append(" and gid = "+gid);
        Cursor cur = CfgDBHelper.getInstance().querySql(sqlcmd.toString());
        boolean z = cur.getCount() > 0;
        CfgDBHelper.closeCursor(cur);
        return z;
    }
    
    /**
     * Copies the first matching row into the caller's object. unitid is not in the filter, so a
     * gid stored under two units of the same user yields whichever row the cursor lists first.
     * When nothing matches, project is left as it was, and the result is 0 in every case.
     */
    public int GetProjectInfo(OapGroupInfo project,long userid,long gid) {
        int ireturn = 0;

        StringBuilder sqlcmd = new StringBuilder();
        sqlcmd.append("select * from tb_group_info ");
        sqlcmd.append(" where userid = "+userid);
        sqlcmd.append(" and gid = "+gid);

        Cursor cur = mDBHelper.querySql(sqlcmd.toString());
        try {
			if (cur != null){
				if (cur.getCount() > 0) {
					cur.moveToFirst();
		            project.LoadFormCursor(cur);
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
        return ireturn;
    }

}
