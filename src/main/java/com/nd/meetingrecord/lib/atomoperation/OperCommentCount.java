/*
 * Keeps one stored comment total per note in tb_comment_count. getCountByNoteId reads that total
 * and Insert writes it with an insert-or-replace statement. Both lower-case the note id and double
 * its single quotes before placing it in a quoted literal, so reads and writes agree on the key.
 * The instance is shared through a lazily created singleton holding the database helper.
 */
package com.nd.meetingrecord.lib.atomoperation;

import android.database.Cursor;

import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.dbreposit.MeetingSqliteHelper;
import com.nd.rj.common.util.db.IDataBaseRef;

public class OperCommentCount {
	private static OperCommentCount mAtom=null;
	
	public String tableName = "tb_comment_count";
	private IDataBaseRef  mDBHelper;

	/**
	 *单例模式，获得实例对象
	 * @return
	 */
	public static OperCommentCount getInstance(){

		if(mAtom==null){
			mAtom = new OperCommentCount();
		}
		
		return mAtom;
	}
	
	public OperCommentCount(){
		mDBHelper = MeetingSqliteHelper.getInstance();
	}

	/**
	 * 转义SQL字符串中的单引号，null原样返回
	 */
	private static String sqlEscape(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public int getCountByNoteId(String note_id) {
		
		int total=0;

		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select totals from "+tableName +" where note_id=");
		// A null note_id throws NullPointerException here, before any query runs.
		sqlcmd.append("'").append(sqlEscape(note_id.toLowerCase())).append("'");

		Cursor cur=mDBHelper.querySql(sqlcmd.toString());

		try {
			if (cur != null){
				// When the cursor is null or has no rows, 0 is returned. Only the first row's
				// totals value is read.
				if (cur.getCount() > 0){

					cur.moveToFirst();
					total = PubFunction.getCursorIntByName(cur, "totals");

				}
			}
			
		} finally {
			// Runs in finally, so the cursor is closed even if reading the column throws.
			PubFunction.CloseCursor(cur);
		}
		
		return total;
	}

	public int Insert(String note_id, int total) {
		StringBuilder sqlcmd = new StringBuilder();
		
		sqlcmd.append("insert or replace into "+ tableName + "(note_id,  totals)");
		sqlcmd.append(" values('");
		sqlcmd.append(sqlEscape(note_id.toLowerCase())).append("',");
		// The total is appended as a bare integer, so it needs no quoting or escaping.
		sqlcmd.append(total);
		sqlcmd.append(")");
		
		return mDBHelper.execSql(sqlcmd.toString());
	}

}
