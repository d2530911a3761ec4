/*
 * Stores note tags as rows in the SQLite table tb_tag_tree by building SQL text and handing it to
 * the shared database helper, which uses execSql for writes and querySql for reads. Insert and
 * update fill in a missing id, catalog and timestamps, and write the filled values back into the
 * NoteTag the caller passed in. Reads copy each row into a NoteTag through LoadFormCursor and
 * close every cursor in a finally block. Deleting by catalog only sets delete_state and marks the
 * row for sync, while DeleteTagTree removes the row. GetTagTreeCnt and the list queries see only
 * rows whose delete_state is normal.
 */
package com.nd.meetingrecord.lib.atomoperation;

import android.database.Cursor;
import android.text.TextUtils;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.DateTimeFun;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.common.StrFun;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.dbreposit.MeetingSqliteHelper;
import com.nd.meetingrecord.lib.entity.NoteTag;
import com.nd.rj.common.util.db.IDataBaseRef;

import java.util.ArrayList;
import java.util.List;

public class OperNoteTag {
	/**
	 * Most statements use this field, but GetMaxOrder and getMaxVer write the table name
	 * literally, so changing the field does not reach those two methods.
	 */
	public String        tableName = "tb_tag_tree";
	
    /**
     * Created lazily by getInstance(). The constructor is public, so other instances can still be
     * made, and each one gets its own reference from MeetingSqliteHelper.getInstance().
     */
    private static OperNoteTag mAtom = null;
    public static OperNoteTag getInstance() {
    	if (mAtom == null) {
    		mAtom = new OperNoteTag();
        }
        return mAtom;
    }
    private IDataBaseRef mDBHelper = MeetingSqliteHelper.getInstance();
    
	public OperNoteTag() {
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote so a value stays inside its quoted SQL literal, so it's
		// becomes it''s. A null stays null, and StringBuilder.append(null) then writes the text
		// null between the quotes.
		return value == null ? null : value.replace("'", "''");
	}

	public int InsertNoteTag(NoteTag tagtree) {

		// This resource id is the result only if an exception is thrown before execSql runs.
		// Otherwise the result is whatever execSql returns.
		int ireturn = R.string.insert_tag_tree;
		try {
			// An empty id gets a new GUID, and it is stored on tagtree so the caller can read the
			// generated id afterwards.
			if(StrFun.StringIsNullOrEmpty(tagtree.tag_id)){
				tagtree.tag_id = PubFunction.GetGUID();
			}

			StringBuilder sb = new StringBuilder();	
			sb.append("insert into " + tableName + "(");
			sb.append("tag_id       ,");
			sb.append("tag_order    ,");
			sb.append("tag_name     ,");
			sb.append("color        ,");
			sb.append("catalog_id   ,");
			sb.append("user_id     ,");
			sb.append("curr_ver      ,");
			sb.append("create_ver    ,");
			sb.append("create_time   ,");
			sb.append("modify_time   ,");
			sb.append("delete_state  ,");
			sb.append("sync_state    ,");
			sb.append("edit_state    ,");
			sb.append("conflict_state,");
			sb.append("need_upload   ");
			sb.append(")");
			sb.append("values(");
			sb.append("'").append(escapeSql(tagtree.tag_id.toLowerCase())).append("',");
			// Numeric columns are appended without quotes, and string columns are wrapped in
			// quotes after escaping.
			sb.append("").append(tagtree.tag_order).append(",");
			sb.append(" '").append(escapeSql(tagtree.tag_name)).append("' ,");
			sb.append(" '").append(escapeSql(tagtree.color)).append("' ,");
			// 如果catalog_id是空，则使用默认的catalog_id
			String catalog_id = tagtree.catalog_id;
			// An empty catalog falls back to DataController's default_catalog_id, which is used as
			// is. A catalog that was given is lowercased first.
			if (TextUtils.isEmpty(catalog_id)) {
				catalog_id = DataController.getInstance().default_catalog_id;
			} else {
				catalog_id = tagtree.catalog_id.toLowerCase();
			}
			sb.append(" '").append(escapeSql(catalog_id)).append("' ,");
			sb.append(" ").append(tagtree.user_id).append(" ,");
			sb.append(" ").append(tagtree.curr_ver).append(" ,");
			sb.append(" ").append(tagtree.create_ver).append(" ,");
			// A missing create_time or modify_time is set to the current time in YYYYMMDDhhmmss
			// format and written back into tagtree.
			if(StrFun.StringIsNullOrEmpty(tagtree.create_time)){
				tagtree.create_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			}
			sb.append("'").append(escapeSql(tagtree.create_time)).append("',");
			if(StrFun.StringIsNullOrEmpty(tagtree.modify_time)){
				tagtree.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			}
			sb.append("'").append(escapeSql(tagtree.modify_time)).append("',");
			sb.append(" ").append(tagtree.delete_state).append(" ,");
			sb.append(" ").append(tagtree.sync_state).append(" ,");
			sb.append(" ").append(tagtree.edit_state).append(" ,");
			sb.append(" ").append(tagtree.conflict_state).append(" ,");
			sb.append(" ").append(tagtree.need_upload);
			sb.append(")");
			
			ireturn = mDBHelper.execSql(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ireturn;
	}

	public int UpdateNoteTag(NoteTag tagtree) {

		int ireturn = R.string.update_tag_tree;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("update " + tableName + " set ");
			sb.append("tag_order    = ").append(tagtree.tag_order).append(" ,");
			sb.append("tag_name     = '").append(escapeSql(tagtree.tag_name)).append("' ,");
			sb.append("color = '").append(escapeSql(tagtree.color)).append("' ,");
			// 如果catalog_id是空，则使用默认的catalog_id
			String catalog_id = tagtree.catalog_id;
			if (TextUtils.isEmpty(catalog_id)) {
				catalog_id = DataController.getInstance().default_catalog_id;
			} else {
				catalog_id = tagtree.catalog_id.toLowerCase();
			}
			sb.append("catalog_id = '").append(escapeSql(catalog_id)).append("' ,");
			
			sb.append("user_id      = ").append(tagtree.user_id).append(" ,");
			sb.append("curr_ver       = ").append(tagtree.curr_ver).append(" ,");
			sb.append("create_ver     = ").append(tagtree.create_ver).append(" ,");
			// create_time is left out of the SET list when it is empty, so an update without it
			// keeps the stored creation time.
			if(!StrFun.StringIsNullOrEmpty(tagtree.create_time)){
				sb.append("create_time   ='").append(escapeSql(tagtree.create_time)).append("',");
			}
			// modify_time is always written, and an empty value becomes the current time.
			if(StrFun.StringIsNullOrEmpty(tagtree.modify_time)){
				tagtree.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			}
			sb.append("modify_time   ='").append(escapeSql(tagtree.modify_time)).append("',");
			sb.append("delete_state   = ").append(tagtree.delete_state).append(" ,");
			sb.append("sync_state     = ").append(tagtree.sync_state).append(" ,");
			sb.append("edit_state     = ").append(tagtree.edit_state).append(" ,");
			sb.append("conflict_state = ").append(tagtree.conflict_state).append(" ,");
			sb.append("need_upload    = ").append(tagtree.need_upload).append(" ");
			// The row is matched by the lowercased tag_id. A null tag_id throws here, the catch
			// block takes it, and the method returns the resource id.
			sb.append(" where tag_id='").append(escapeSql(tagtree.tag_id.toLowerCase())).append("' ");
			ireturn = mDBHelper.execSql(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * Returns null when the cursor is null or no row matches. Only the first matching row is
	 * loaded.
	 */
	public NoteTag GetTagTree(String tag_id) {
		NoteTag note = null;

		String sqlcmd = String.format("select * from " + tableName + " where tag_id='%s' ", escapeSql(tag_id.toLowerCase()));
		Cursor cur = mDBHelper.querySql(sqlcmd);

		if (cur != null) {
			try {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					note = new NoteTag();
					note.LoadFormCursor(cur);
				}
			} finally {
				PubFunction.CloseCursor(cur);
			}
		}
		

		return note;
	}

	/**
	 * Sets curr_ver, resets edit_state, and sets create_ver only while it is still 0. For example,
	 * a call with 5 on a new row gives curr_ver 5 and create_ver 5, and a later call with 7 gives
	 * curr_ver 7 while create_ver stays 5.
	 */
	public int UpdateCurrVer(long user_id, String tag_id, int iCurrVer) {
		
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("update " + tableName + " set curr_ver = ").append(iCurrVer);
		sqlcmd.append(", edit_state = ").append(Const.EDIT_STATE.NORMAL);
		sqlcmd.append(", create_ver=case when create_ver = 0 then ").append(iCurrVer).append(" else create_ver end ");
		sqlcmd.append(" where tag_id = '").append(escapeSql(tag_id.toLowerCase())).append("'");
		sqlcmd.append(" and user_id = ").append(user_id);

		return mDBHelper.execSql(sqlcmd.toString());
	}

	/**
	 * Clears sync_state for one tag, matched by both tag_id and user.
	 */
	public int UpdateSynState(long user_id, String tag_id) {
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("update " + tableName + " set sync_state = 0");
		sqlcmd.append(" where tag_id = '").append(escapeSql(tag_id.toLowerCase())).append("'");
		sqlcmd.append(" and user_id = ").append(user_id);
		
		return mDBHelper.execSql(sqlcmd.toString());
	}
	
	/**
	 * DeleteTagTreeByCatalogID:( 删除catalog_id对应的标签树 ). 
	 */
	public int DeleteTagTreeByCatalogID(String catalog_id, long user_id) {
		StringBuilder sqlcmd = new StringBuilder();
		// 不真正删除，只是更新删除标志
		sqlcmd.append("update " + tableName + " set delete_state = ").append(Const.DELETE_STATE.DELETE);
		sqlcmd.append(", sync_state =1");
		sqlcmd.append(" where catalog_id = '").append(escapeSql(catalog_id.toLowerCase())).append("'");
		sqlcmd.append(" and user_id = " + user_id);
		// 已经删除的标签树不再更新
		sqlcmd.append(" and delete_state != ").append(Const.DELETE_STATE.DELETE);

		return mDBHelper.execSql(sqlcmd.toString());
	}

	/**
	 * Unlike DeleteTagTreeByCatalogID, this removes the row itself.
	 */
	public int DeleteTagTree(long user_id, String tag_id) {
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("delete from " + tableName + " where tag_id='").append(escapeSql(tag_id.toLowerCase())).append("'");
		sqlcmd.append(" and user_id = " + user_id);

		return mDBHelper.execSql(sqlcmd.toString());
	}

	/*******************************************************************************************************************
	 * 以下方法用于标签树统计
	 ******************************************************************************************************************/
	/**
	 * 
	 * GetTagTreeCnt:( 取目录下的标签总数 ).
	 ***********************************************************************/
	public int GetTagTreeCnt(long user_id, String catalog_id) {
		// Stays 0 when the cursor is null or empty. Otherwise it takes the single count column.
		int iCnt = 0;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select count(*) as cnt from " + tableName + " where user_id=").append(user_id);
		sqlcmd.append(" and catalog_id='").append(escapeSql(catalog_id.toLowerCase())).append("'");
		sqlcmd.append(" and delete_state = ").append(Const.DELETE_STATE.NORMAL);

		Cursor cur = mDBHelper.querySql(sqlcmd.toString());

		if (cur != null) {
			try {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					iCnt = cur.getInt(0);
				}
			} finally {
				PubFunction.CloseCursor(cur);
			}

		}
		return iCnt;
	}

	public int GetTodayTagTreeCnt(long user_id, String catalog_id) {
		int iCnt = 0;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select count(*) as cnt from " + tableName + " where user_id=").append(user_id);
		sqlcmd.append(" and catalog_id='").append(escapeSql(catalog_id.toLowerCase())).append("'");

		// Compares only the date part of modify_time with today's local date. This query has no
		// delete_state condition, and rows whose modify_time SQLite cannot parse give NULL from
		// strftime and are not counted.
		sqlcmd.append(" and strftime('%Y-%m-%d', modify_time)=strftime('%Y-%m-%d','now','localtime') ");

		Cursor cur = mDBHelper.querySql(sqlcmd.toString());

		if (cur != null) {
			try {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					iCnt = cur.getInt(0);
				}
			} finally {
				PubFunction.CloseCursor(cur);
			}
		}
		

		return iCnt;
	}

	/*******************************************************************************************************************
	 * 以上方法用于标签树统计
	 ******************************************************************************************************************/

	public boolean IsExists(String tag_id) {
		// Matches on tag_id alone, with no user or delete_state condition, so a soft-deleted row
		// still counts as existing.
		boolean bExists = false;

		String s = "select tag_id from " + tableName + " where tag_id='" + escapeSql(tag_id.toLowerCase()) + "'";
		Cursor cur = mDBHelper.querySql("" + s);

		if (cur != null) {
			try {
				if (cur.getCount() > 0) {
					bExists = true;
				}
			} finally {
				PubFunction.CloseCursor(cur);
			}
		} 
		return bExists;
	}

	public boolean IsExistsByTagName(long user_id, String tag_name) {
		boolean bExists = false;

		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select tag_id from " + tableName + " where tag_name='" + escapeSql(tag_name) + "'");
		// A user_id of -1 or lower drops the user condition and searches the names of all users.
		if (user_id > -1) {
			sqlcmd.append(" and user_id = " + user_id);
		}

		Cursor cur = mDBHelper.querySql(sqlcmd.toString());

		if (cur != null) {
			try {
				if (cur.getCount() > 0) {
					bExists = true;
				}
			} finally {
				PubFunction.CloseCursor(cur);
			}
		} 
		return bExists;
	}
	
	/*******************************************************************************************************************
	 * 根据标签树名称取tag_id，不存在时返回空串
	 */
	public String getTagIdByTagName(long user_id, String tag_name) {
		
		String tag_id = "";
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select tag_id from " + tableName + " where tag_name='" + escapeSql(tag_name) + "'");
		if (user_id > -1) {
			sqlcmd.append(" and user_id = " + user_id);
		}

		Cursor cur = mDBHelper.querySql(sqlcmd.toString());
		if (cur != null) {
			try {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					// Walks every match and keeps the last one, so when several rows share the
					// name, the tag_id of the row read last is returned. The result is an empty
					// string when nothing matches.
					while (!cur.isAfterLast()) {
						tag_id = cur.getString(0);
						cur.moveToNext();
					}
				}
			} finally {
				PubFunction.CloseCursor(cur);
			}
		}
		return tag_id;
	}	
	
	public int GetTagTreeListCount(long user_id, String catalog_id) {
		// Passing a null list makes the helper count the rows without handing back any objects.
		return GetTagTreeListCount(user_id, catalog_id, "", "", null);
	}

	/********************************************************************************************************************
	 * 加载文件夹下的标签树。
	 * */
	public int GetTagTreeList(long user_id, String catalog_id, List<NoteTag> list) {
		return GetTagTreeListCount(user_id, catalog_id, "", "", list);
	}

	public int GetSingleNoteTagList(long user_id, String note_id, List<NoteTag> list) {
		// The catalog is left empty, so only the note_id, user and delete_state conditions apply.
		return GetTagTreeListCount(user_id, "", note_id, "", list);
	}

	/********************************************************************************************************************
	 * GetTagTreeListCount:( 取catalog_id下的标签树，若list=null，则取标签树的数量 ).
	 **********************************************************************************************************************/
	private int GetTagTreeListCount(long user_id, String catalog_id, String note_id, String keyWord, List<NoteTag> list) {
		// Each optional filter ends with "and", and the user_id condition closes the chain. For
		// catalog "ABC", user 3 and no keyword, this gives where catalog_id='abc' and user_id = 3
		// and delete_state=NORMAL order by modify_time DESC. The list is appended to without being
		// cleared, and a null list is swapped for a throwaway one so that only the count matters.
		int count = 0;
		if (list == null) {
			list = new ArrayList<NoteTag>();
		}
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select * from " + tableName + " where ");
		if (!TextUtils.isEmpty(catalog_id)) {
			sqlcmd.append(" catalog_id='").append(escapeSql(catalog_id.toLowerCase())).append("' and ");
		}
		if (!TextUtils.isEmpty(note_id)) {
			sqlcmd.append(" note_id='").append(escapeSql(note_id.toLowerCase())).append("' and ");
		}
		// 按标签树名称模糊匹配
		if (!TextUtils.isEmpty(keyWord)) {
			// The keyword sits between % wildcards, so it matches anywhere in tag_name. Any % or _
			// typed in the keyword also acts as a wildcard.
			sqlcmd.append(" tag_name like '%").append(escapeSql(keyWord)).append("%' and ");
		}
		sqlcmd.append(" user_id = ").append(user_id);
		sqlcmd.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
		sqlcmd.append(" order by modify_time DESC ");

		Cursor cur = mDBHelper.querySql(sqlcmd.toString());

		if (cur != null) {
			try {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					while (!cur.isAfterLast()) {
						// The count equals the number of rows added by this call, not the final
						// size of the list.
						count++;
						NoteTag share = new NoteTag();
						share.LoadFormCursor(cur);

						list.add(share);
						cur.moveToNext();
					}
				}
			} finally {
				PubFunction.CloseCursor(cur);
			}
		}
		return count;
	}

	public int GetMaxOrder(long user_id) {
		int ireturn = 0;
		StringBuilder sb = new StringBuilder();
		// This maximum has no delete_state condition, so soft-deleted tags still raise it.
		sb.append("select max(tag_order) from tb_tag_tree where user_id=").append(user_id);

		Cursor cur = mDBHelper.querySql(sb.toString());

		if (cur != null) {
			try {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					// Returns one past the largest tag_order so a new tag sorts after the existing
					// ones. For example, a maximum of 4 gives 5.
					ireturn = cur.getInt(0) + 1;
				}
			} finally {
				PubFunction.CloseCursor(cur);
			}
		}
		return ireturn;

	}

	public int getMaxVer(long user_id) {
		int ireturn = 0;
		StringBuilder sb = new StringBuilder();
		sb.append("select max(curr_ver) from tb_tag_tree where user_id=").append(user_id);

		Cursor cur = mDBHelper.querySql(sb.toString());

		if (cur != null) {
			try {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					// Returns the largest curr_ver stored for the user, counting deleted rows too.
					ireturn = cur.getInt(0);
				}
			} finally {
				PubFunction.CloseCursor(cur);
			}
		}
		return ireturn;

	}

	/**
	 * 
	 * UpdateEditState:
	 * 记录更改状态更新为已保存状态
	 */
	public int UpdateEditState(String tag_id) {

		StringBuilder sqlcmd = new StringBuilder();
		// Only edit_state changes here, matched by tag_id with no user condition.
		sqlcmd.append("update " + tableName + " set edit_state = ").append(Const.EDIT_STATE.NORMAL);
		sqlcmd.append(" where tag_id = '").append(escapeSql(tag_id.toLowerCase())).append("'");
		return mDBHelper.execSql(sqlcmd.toString());
	}
	
	/**
	 * Moves only the non-deleted rows that belong to oldUserid. The tag_id is used as passed,
	 * without lowercasing.
	 */
	public int UpdateUserID(long oldUserid, long newUserid, String tag_id){
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("update " + tableName + " set user_id=").append(newUserid);
		sqlcmd.append(" where user_id=").append(oldUserid);
		sqlcmd.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
		sqlcmd.append(" and tag_id='").append(escapeSql(tag_id)).append("'");
		return mDBHelper.execSql(sqlcmd.toString());
	}
}
