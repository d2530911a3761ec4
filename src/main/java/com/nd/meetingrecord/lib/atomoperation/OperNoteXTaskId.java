/*
 * Maps rows of tb_note_x_taskid to and from NoteXTaskId objects. Each row links a task id to a
 * note id for one user and carries version, time and sync-state columns. Each method builds a
 * complete SQL string by concatenation, quoting text through quote and appending numbers as they
 * are, then hands it to the database helper taken in the constructor. Task and note ids are
 * lower-cased on every write and every lookup, so matching ignores their case as long as rows are
 * written here. Insert and Update fall back to a string resource id when anything inside them
 * throws.
 */
package com.nd.meetingrecord.lib.atomoperation;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.DateTimeFun;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.common.StrFun;
import com.nd.meetingrecord.lib.dbreposit.MeetingSqliteHelper;
import com.nd.meetingrecord.lib.entity.NoteXTaskId;
import com.nd.rj.common.util.db.IDataBaseRef;

import java.util.ArrayList;

public class OperNoteXTaskId {
    /**
     * Public and not final, so a caller that reassigns it redirects every later statement built by
     * this instance.
     */
    public  String  tableName = "tb_note_x_taskid";  //表名  
    private IDataBaseRef mDBHelper = null;   //操作引用
/*------------------------------------------------*/     
    private static OperNoteXTaskId mAtom;  //实例对象
    /**
     * Creates the shared instance lazily on the first call and returns the same one afterwards;
     * the constructor is public, so code calling new gets a separate instance.
     */
    public static OperNoteXTaskId getInstance(){
        if (mAtom == null){
            mAtom = new OperNoteXTaskId();
        }
        return mAtom;
    }
/*-------------------------Construction Function------------------------------------------------*/    
    public OperNoteXTaskId(){
        mDBHelper = MeetingSqliteHelper.getInstance();
    }

    /**
     * Turns any value into a single-quoted SQL string literal with embedded quotes doubled; a null
     * value becomes the text 'null' rather than SQL NULL.
     */
    private static String quote(Object value){
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
/*------------------------------------------------*/    
    public int InsertNoteXTaskId(NoteXTaskId share){
        // The insert_note_x_taskid resource id is what the caller gets back if building or running
        // the statement throws, for example a NullPointerException from a null task_id or note_id.
        int ireturn = R.string.insert_note_x_taskid;
        try {
            StringBuilder sb = new StringBuilder();
            
            // The column list and the values list must stay in the same order; adding a column
            // means adding it in both places.
            sb.append("insert into " + tableName + "(");
            sb.append("task_id       ,");
            sb.append("note_id     ,");
            sb.append("user_id     ,");
            sb.append("curr_ver      ,");
            sb.append("create_ver    ,");
            sb.append("create_time   ,");
            sb.append("modify_time   ,");
            sb.append("delete_state  ,");
            sb.append("sync_state    ,");
            sb.append("edit_state    ,");
            sb.append("conflict_state,");
            sb.append("need_upload   ,");
            sb.append("server_time   ,");
            sb.append("server_type   ");
            sb.append(")");
            sb.append("values(");
            sb.append(quote(share.task_id.toLowerCase())).append(",");
            sb.append(" ").append(quote(share.note_id.toLowerCase())).append(" ,");
            // Numeric fields are appended unquoted, so their Java text form goes straight into the
            // SQL.
            sb.append(" ").append(share.user_id).append(" ,");
            sb.append(" ").append(share.curr_ver).append(" ,");
            sb.append(" ").append(share.create_ver).append(" ,");
            // A null or empty create_time is replaced with the current time and also written back
            // into the passed object, so the caller sees the value that was stored.
            if (StrFun.StringIsNullOrEmpty(share.create_time)){
                share.create_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
            }
            sb.append(quote(share.create_time)).append(",");
            
            // Same defaulting as create_time, so modify_time is always filled on insert.
            if (StrFun.StringIsNullOrEmpty(share.modify_time)){
                share.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
            }
            sb.append(quote(share.modify_time)).append(",");
            
            sb.append(" ").append(share.delete_state).append(" ,");
            sb.append(" ").append(share.sync_state).append(" ,");
            sb.append(" ").append(share.edit_state).append(" ,");
            sb.append(" ").append(share.conflict_state).append(" ,");
            sb.append(" ").append(share.need_upload).append(" ,");
            sb.append(" ").append(quote(share.server_time)).append(" ,");
            sb.append(" ").append(quote(share.server_type)).append(" ");
            
            sb.append(")");
            ireturn = mDBHelper.execSql(sb.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
        return ireturn;
    }
/*------------------------------------------------*/    
    public int UpdateNoteXTaskId(NoteXTaskId share){
        // As in insert, the update_note_x_taskid resource id is returned only when an exception
        // escapes the try.
        int ireturn = R.string.update_note_x_taskid;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("update " + tableName + " set ");
            
            sb.append("server_time     = ").append(quote(share.server_time)).append(" ,");
            sb.append("server_type     = ").append(quote(share.server_type)).append(" ,");
            
            sb.append("curr_ver       = ").append(share.curr_ver).append(" ,");
            sb.append("create_ver     = ").append(share.create_ver).append(" ,");
            // An empty create_time leaves the stored creation time untouched, whereas modify_time
            // below is always written, defaulting to now.
            if (!StrFun.StringIsNullOrEmpty(share.create_time)){
                sb.append("create_time   =").append(quote(share.create_time)).append(",");
            }
            
            if (StrFun.StringIsNullOrEmpty(share.modify_time)){
                share.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
            }
            sb.append("modify_time   =").append(quote(share.modify_time)).append(",");
            
            sb.append("delete_state   = ").append(share.delete_state).append(" ,");
            sb.append("sync_state     = ").append(share.sync_state).append(" ,");
            sb.append("edit_state     = ").append(share.edit_state).append(" ,");
            sb.append("conflict_state = ").append(share.conflict_state).append(" ,");
            sb.append("need_upload    = ").append(share.need_upload).append(" ");

            // The row is identified by task_id, user_id and note_id together; if none match,
            // nothing changes.
            sb.append(" where task_id=").append(quote(share.task_id.toLowerCase())).append(" ");
            sb.append(" and user_id = ").append(share.user_id).append(" ");
            sb.append(" and note_id  = ").append(quote(share.note_id.toLowerCase())).append(" ");
            ireturn = mDBHelper.execSql(sb.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
        return ireturn;
    }
/*------------------------------------------------*/    
    /**
     * 取得
     * @param task_id
     * @param note_id
     * @return
     */
	public NoteXTaskId GetNoteXTaskId(String task_id, String note_id){
		// Looks up by task and note only, with no user or delete_state filter, so it can return a
		// row of any user or one marked deleted; only the first row is loaded, and null means no
		// match.
		NoteXTaskId note = null;
        String sqlcmd = String.format("select * from " + tableName + " where task_id=%s and note_id = %s",
        		quote(task_id.toLowerCase()), quote(note_id.toLowerCase()));
        Cursor cur = mDBHelper.querySql(sqlcmd);
        if (cur != null){
        	try {
	            if (cur.getCount() > 0){
	                cur.moveToFirst();
	                note = new NoteXTaskId();
	                note.LoadFormCursor(cur);
	            }
        	}finally {
                // Closing in finally releases the cursor even if LoadFormCursor throws.
                PubFunction.CloseCursor(cur);            		
        	}
        }
        return note;
	}
/*-----------------------------------------------*/
    /**
     * 更新版本号
     * @param user_id
     * @param task_id
     * @param note_id
     * @param iCurrVer
     * @return
     */
	public int UpdateCurrVer(long user_id, String task_id,
			String note_id, int iCurrVer){
		StringBuilder sqlcmd = new StringBuilder(); 
        // Sets the current version, returns edit_state to NORMAL, and fills create_ver only the
        // first time: with create_ver 0 and iCurrVer 12 both become 12; a later call with 15 sets
        // curr_ver to 15 and leaves create_ver at 12.
        sqlcmd.append("update " + tableName + " set curr_ver = ").append(iCurrVer);
        sqlcmd.append(", edit_state = ").append(Const.EDIT_STATE.NORMAL);
        sqlcmd.append(", create_ver=case when create_ver = 0 then ").append(iCurrVer).append(" else create_ver end ");
        sqlcmd.append(" where task_id = ").append(quote(task_id.toLowerCase()));
        sqlcmd.append(" and note_id = ").append(quote(note_id.toLowerCase()));
        sqlcmd.append(" and user_id = " + user_id);
        return mDBHelper.execSql(sqlcmd.toString());
	}
/*-----------------------------------------------*/
    /**
     * 更新sync_state为0
     * @param user_id
     * @param task_id
     * @param note_id
     * @return
     */
	public int UpdateSynState(long user_id, String task_id,
			String note_id){
		StringBuilder sqlcmd = new StringBuilder(); 
        // Clears the sync flag to 0 for one row; versions, edit_state and every other column stay
        // as they are.
        sqlcmd.append("update " + tableName + " set sync_state = 0");
        sqlcmd.append(" where task_id = ").append(quote(task_id.toLowerCase()));
        sqlcmd.append(" and note_id = ").append(quote(note_id.toLowerCase()));
        sqlcmd.append(" and user_id = " + user_id);
        return mDBHelper.execSql(sqlcmd.toString());
	}
	
/*-----------------------------------------------*/
	public int DeleteNoteXTaskId(long user_id, String task_id, String note_id){
		StringBuilder sqlcmd = new StringBuilder(); 
        // Removes the row outright rather than setting delete_state, so the list and count queries
        // and IsExists no longer see it at all.
        sqlcmd.append("delete from " + tableName + " where task_id=").append(quote(task_id.toLowerCase()))
        .append(" and note_id = ").append(quote(note_id.toLowerCase()));
        sqlcmd.append(" and user_id = " + user_id);
        return mDBHelper.execSql(sqlcmd.toString());
	}
	
/*-----------------------------------------------*/
	/**
	 * 判断是否存在
	 * @param user_id
	 * @param task_id
	 * @param note_id
	 * @return
	 */
	public boolean IsExists(long user_id, String task_id, String note_id){
		boolean bExists = false;
		
        // Only task_id is selected because only the row count matters; rows with any delete_state
        // count as existing.
        String sqlcmd = String.format("select task_id from " +  tableName 
        		+ " where user_id=%d and task_id=%s and note_id = %s", 
        		user_id, quote(task_id.toLowerCase()), quote(note_id.toLowerCase()));
        Cursor cur = mDBHelper.querySql(sqlcmd);
        if (cur != null){
        	try {
	            if (cur.getCount() > 0){
	                bExists = true;
	            }
        	}finally{
                PubFunction.CloseCursor(cur);            		
        	}
        }
        return bExists;
	}   
/*-----------------------------------------------*/   
    /**
     * 取得记录个数
     * @param task_id
     * @return
     */
	public int GetNoteXTaskIdCount(long user_id, String task_id){
		// Passes a null list, so rows go into a throwaway list and only the number of non-deleted
		// rows is used.
		return GetNoteXTaskIdListCount(user_id, task_id, null);
	}
	
	/**
	 * 取得List
	 * @param task_id
	 * @param list
	 * @return
	 */
	public int GetNoteXTaskIdListCount(long user_id, String task_id, ArrayList<NoteXTaskId> list){
		int count = 0;
		// With no list from the caller a local one absorbs the loaded rows; a supplied list is
		// appended to, not cleared, so its earlier contents stay ahead of the new rows.
		if (list == null){
			list = new ArrayList<NoteXTaskId>(); 
		}

        StringBuilder sqlcmd = new StringBuilder(); 
        sqlcmd.append("select * from " + tableName + " where ");
        // A null or empty task_id drops the task filter: with task_id "ABC" and user 7 the clause
        // is task_id='abc' and user_id = 7 and delete_state=NORMAL; without it, every non-deleted
        // row of user 7 matches.
        if (!TextUtils.isEmpty(task_id)){
        	sqlcmd.append(" task_id=").append(quote(task_id.toLowerCase())).append(" and ");
        }
        sqlcmd.append(" user_id = ").append(user_id);
        sqlcmd.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
        Cursor cur = mDBHelper.querySql(sqlcmd.toString());
        if (cur != null){
        	try {
	            if (cur.getCount() > 0){
	                cur.moveToFirst();
	                while(!cur.isAfterLast()){
	                	// The count is the number of rows added in this call, not the list's size
	                	// afterwards.
	                	count++;
	                	NoteXTaskId share = new NoteXTaskId();
	                	share.LoadFormCursor(cur);
	                	list.add(share);
	                	cur.moveToNext();
	                }
	            }
        	}finally {
                PubFunction.CloseCursor(cur); 			
        	}
        }
        return count;
	}
	


    /**
     * 取得版本号的最大值
     * @param user_id 用户id
     * @return
     */
    public int getMaxVer(long user_id){
        int ireturn = 0;
        StringBuilder sb = new StringBuilder();
        // An aggregate query returns one row even when no row matches, so the result then comes
        // from reading a NULL through getInt rather than from the 0 default.
        sb.append("select max(curr_ver) from " + tableName);
        // The user filter is added only for positive ids; an id of zero or less gets the
        // maximum across all users.
        if (user_id > 0){
            sb.append("  where user_id = " + user_id);
        }
        Cursor cur = mDBHelper.querySql(sb.toString());
        try {
            if (cur != null && cur.getCount() > 0){
                cur.moveToFirst();
                ireturn = cur.getInt(0);
            }
        }finally {
        	PubFunction.CloseCursor(cur);
        }
        return ireturn;
    }
}
