/*
 * Builds SQL text by hand for the note table and runs it through the shared database helper,
 * reading results back through Cursor objects. Callers reach it through a lazily created single
 * instance, and each method that touches the database builds one statement. Id strings are
 * lowercased before they are stored or matched, and string values are passed through
 * StrFun.QuotedString before being wrapped in single quotes. Insert and update map the columns of
 * a NoteInfo entity and write any generated id or timestamp back onto that entity. Queries return
 * a fixed default when no row matches and close their cursor in a finally block.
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
import com.nd.meetingrecord.lib.entity.NoteInfo;
import com.nd.rj.common.util.db.IDataBaseRef;

/**
 * 文档信息操作类
 */
public class OperNoteInfo {
	/**
	 * Shared instance, built on the first call to getInstance and returned by every later call.
	 */
	private static OperNoteInfo mAtom = null;
	/**
	 * Most statements take the table name from this field, but GetNoteListCount writes
	 * tb_note_info literally, so changing this value does not reach that query.
	 */
	public String tableName = "tb_note_info";
	/**
	 * Resolved once, when the single instance is built; every read and write in this class goes
	 * through this helper.
	 */
	private IDataBaseRef mDBHelper = MeetingSqliteHelper.getInstance();

	public static OperNoteInfo getInstance() {
		if(mAtom == null) {
			mAtom = new OperNoteInfo();
		}
		return mAtom;
	}

	/**
	 * 新增note信息
	 *
	 * @param note
	 *            文档信息实体
	 * @return 新增成功/失败
	 */
	public int InsertNoteInfo(NoteInfo note) {
		// Starts as the insert-error string resource id and is returned unchanged if anything
		// throws before execSql; otherwise execSql's result is returned.
		int ireturn = R.string.insert_noteinfo_error;

		try {
			// A missing id is replaced with a new GUID and stored back on the entity, so the
			// caller can read the generated id after the call.
			if (StrFun.StringIsNullOrEmpty(note.note_id)) {
				note.note_id = PubFunction.GetGUID();
			}

			StringBuilder sb = new StringBuilder();
			// The column list and the values list below must stay in the same order and count (29
			// of each); adding a column means adding its value at the matching position.
			sb.append("insert into " + tableName + "(");
			sb.append("note_id       ,");
			sb.append("catalog_id    ,");
			sb.append("note_title    ,");
			sb.append("note_type     ,");
			sb.append("note_size     ,");
			sb.append("edit_location ,");
			sb.append("note_src      ,");
			sb.append("firstItem    ,");
			sb.append("encrypt_flag  ,");
			sb.append("user_id       ,");
			sb.append("curr_ver      ,");
			sb.append("create_ver    ,");
			sb.append("create_time   ,");
			sb.append("modify_time   ,");
			sb.append("delete_state  ,");
			sb.append("sync_state    ,");
			sb.append("edit_state    ,");
			sb.append("conflict_state,");
			sb.append("need_upload   ,");
			sb.append("from_id,");
			sb.append("star_level,");
			sb.append("finish_date,");
			sb.append("finish_state,");
			sb.append("begin_time,");
			sb.append("end_time,");
			sb.append("ext_info,");
			sb.append("todo_schedule_id,");
			sb.append("file_path     ,");
			sb.append("file_ext      ");
			sb.append(")");
			sb.append("values(");
			// Ids are stored lowercase because every lookup in this class lowercases its argument
			// before comparing.
			sb.append("'").append(StrFun.QuotedString(note.note_id.toLowerCase())).append("',");
			String catalog_id = note.catalog_id;
			// An empty catalog falls back to DataController's default catalog id, which is used as
			// it is; a supplied id is lowercased instead.
			if(TextUtils.isEmpty(catalog_id)){
				catalog_id = DataController.getInstance().default_catalog_id;
			}else{
				catalog_id = note.catalog_id.toLowerCase();
			}
			sb.append(" '").append(StrFun.QuotedString(catalog_id)).append("' ,");
			sb.append("'").append(StrFun.QuotedString(note.getNoteTitle())).append("',");
			// Numeric fields are appended without quotes, so they go into the statement as number
			// literals.
			sb.append(" ").append(note.note_type).append(" ,");
			sb.append(" ").append(note.note_size).append(" ,");
			sb.append("'").append(StrFun.QuotedString(note.edit_location)).append("',");
			sb.append("'").append(StrFun.QuotedString(note.note_src)).append("',");
			// firstItem is stored lowercased here and again in UpdateNoteInfo, so GetNoteFirstItem
			// always returns the lowercased text.
			sb.append("'").append(StrFun.QuotedString(note.firstItem.toLowerCase())).append("',");
			sb.append(" ").append(note.encrypt_flag).append(" ,");
			sb.append(" ").append(note.user_id).append(" ,");
			sb.append(" ").append(note.curr_ver).append(" ,");
			sb.append(" ").append(note.create_ver).append(" ,");
			// A missing create_time is set to the current time in the shared date-time format and
			// written back onto the entity before it is used.
			if (StrFun.StringIsNullOrEmpty(note.create_time)) {
				note.create_time = DateTimeFun
						.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			}

			sb.append("'").append(StrFun.QuotedString(note.create_time)).append("',");
			// modify_time gets the same default; a value the caller supplied is kept as it is.
			if (StrFun.StringIsNullOrEmpty(note.modify_time)) {
				note.modify_time = DateTimeFun
						.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			}
			sb.append("'").append(StrFun.QuotedString(note.modify_time)).append("',");
			sb.append(" ").append(note.delete_state).append(" ,");
			sb.append(" ").append(note.sync_state).append(" ,");
			sb.append(" ").append(note.edit_state).append(" ,");
			sb.append(" ").append(note.conflict_state).append(" ,");
			sb.append(" ").append(note.need_upload).append(" ,");
			sb.append(" ").append(note.from_id).append(" ,");
			sb.append(" ").append(note.star_level).append(" ,");
			sb.append("'").append(StrFun.QuotedString(note.finish_date)).append("',");
			sb.append("").append(note.finish_state).append(", ");// finish_state
			sb.append("'").append(StrFun.QuotedString(note.begin_time)).append("',");
			sb.append("'").append(StrFun.QuotedString(note.end_time)).append("',");
			sb.append("'").append(StrFun.QuotedString(note.ext_info)).append("',");
			String todo_schedule_id = note.todo_schedule_id;
			if(!TextUtils.isEmpty(todo_schedule_id)){
				todo_schedule_id = note.todo_schedule_id.toLowerCase();
			}
			sb.append("'").append(StrFun.QuotedString(todo_schedule_id)).append("',");
			sb.append("'").append(StrFun.QuotedString(note.file_path)).append("',");
			sb.append("'").append(StrFun.QuotedString(note.file_ext)).append("'");
			sb.append(")");
			// On success the return value is whatever execSql reports instead of the error
			// resource id.
			ireturn = mDBHelper.execSql(sb.toString());
		} catch (Exception e) {
			// The exception is only printed, so the caller just sees the error resource id.
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * 更新note信息
	 *
	 * @param note
	 *            文档实体
	 * @return 是否更新成功
	 */
	public int UpdateNoteInfo(NoteInfo note) {
		// Same contract as InsertNoteInfo: the error resource id on an exception, otherwise
		// execSql's result.
		int ireturn = R.string.update_noteinfo_error;

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("update " + tableName + " set ");
			// Every mapped column is rewritten except note_id, catalog_id and user_id; catalog
			// moves go through UpdateCatalogID instead.
			sb.append("note_title    ='").append(StrFun.QuotedString(note.getNoteTitle())).append("',");
			sb.append("note_type     = ").append(note.note_type).append(" ,");
			sb.append("note_size     = ").append(note.note_size).append(" ,");
			sb.append("edit_location ='")
					.append(StrFun.QuotedString(note.edit_location))
					.append("',");
			sb.append("note_src      ='").append(StrFun.QuotedString(note.note_src)).append("',");
			sb.append("firstItem    ='").append(StrFun.QuotedString(note.firstItem.toLowerCase())).append("',");
			sb.append("encrypt_flag  = ").append(note.encrypt_flag).append(" ,");
			sb.append("curr_ver      = ").append(note.curr_ver).append(" ,");
			sb.append("create_ver    = ").append(note.create_ver).append(" ,");
			// create_time is written only when it is non-empty, so an empty value keeps the stored
			// creation time instead of blanking it.
			if (!StrFun.StringIsNullOrEmpty(note.create_time)) {
				sb.append("create_time   ='").append(StrFun.QuotedString(note.create_time)).append("',");
			}

			// An empty modify_time becomes the current time and is also written back onto the
			// entity.
			if (StrFun.StringIsNullOrEmpty(note.modify_time)) {
				note.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			}

			sb.append("modify_time   ='").append(StrFun.QuotedString(note.modify_time)).append("',");
			sb.append("delete_state  = ").append(note.delete_state).append(" ,");
			sb.append("sync_state    = ").append(note.sync_state).append(" ,");
			sb.append("edit_state    = ").append(note.edit_state).append(" ,");
			sb.append("conflict_state= ").append(note.conflict_state).append(" ,");
			sb.append("need_upload   = ").append(note.need_upload).append(" ,");
			sb.append("from_id = ").append(note.from_id).append(" ,");
			sb.append(" star_level=").append(note.star_level).append(" ,");
			sb.append("finish_date='").append(StrFun.QuotedString(note.finish_date)).append("',");
			sb.append("finish_state=").append(note.finish_state).append(",");
			sb.append("begin_time='").append(StrFun.QuotedString(note.begin_time)).append("',");
			sb.append("end_time='").append(StrFun.QuotedString(note.end_time)).append("',");
			sb.append("ext_info='").append(StrFun.QuotedString(note.ext_info)).append("',");

			String todo_schedule_id = note.todo_schedule_id;
			if(!TextUtils.isEmpty(todo_schedule_id)){
				todo_schedule_id = note.todo_schedule_id.toLowerCase();
			}
			sb.append("todo_schedule_id='").append(StrFun.QuotedString(todo_schedule_id)).append("',");
			sb.append("file_path     ='").append(StrFun.QuotedString(note.file_path)).append("',");
			sb.append("file_ext      ='").append(StrFun.QuotedString(note.file_ext)).append("'");
			// The row must match both the lowercased note_id and user_id; if no row matches,
			// nothing is changed.
			sb.append(" where note_id='").append(StrFun.QuotedString(note.note_id.toLowerCase())).append("' ");
			sb.append(" and user_id=").append(note.user_id);
			ireturn = mDBHelper.execSql(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ireturn;
	}

	/**
	 * 根据note_id获取文档信息实体
	 *
	 * @param note_id
	 *            文档id
	 * @param note
	 *            文档实体
	 * @return 0
	 */
	public int GetNoteInfo(String note_id, NoteInfo note) {
		// Matches on note_id alone, without a user filter, and always returns 0; if no row is
		// found the passed entity is left exactly as it was.
		String sqlcmd = String.format("select * from "
				+ tableName + " where note_id='%s' ", StrFun.QuotedString(note_id.toLowerCase()));
		Cursor cur = mDBHelper.querySql(sqlcmd);
		try {
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				// Only the first row is loaded into the entity.
				note.LoadFormCursor(cur);
			}
		} finally {
			// Closing in finally releases the cursor even when LoadFormCursor throws.
			PubFunction.CloseCursor(cur);
		}

		return 0;
	}

	/**
	 * Same lookup as the overload above, but it creates the entity itself and returns null when no
	 * row matches.
	 */
	public NoteInfo GetNoteInfo(String note_id) {
		NoteInfo note = null;
		String sqlcmd = String.format("select * from "
				+ tableName + " where note_id='%s' ", StrFun.QuotedString(note_id.toLowerCase()));
		Cursor cur = mDBHelper.querySql(sqlcmd);
		try {
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				note = new NoteInfo();
				note.LoadFormCursor(cur);
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}

		return note;
	}

	/**
	 * 移动文档
	 *
	 * @param oldID
	 *            原目录id
	 * @param newID
	 *            新目录id
	 * @return 移动成功/失败
	 */
	public int UpdateCatalogID(String oldID, String newID) {
		// Moves every row from the old catalog to the new one, with no user or delete_state
		// filter; both ids are lowercased so they match stored values.
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("update " + tableName + " set catalog_id='")
				.append(StrFun.QuotedString(newID.toLowerCase())).append("' where catalog_id='")
				.append(StrFun.QuotedString(oldID.toLowerCase())).append("'");
		return mDBHelper.execSql(sqlcmd.toString());
	}

	/**
	 * 更新用户id
	 *
	 * @param oldUserid
	 *            原用户id
	 * @param newUserid
	 *            新用户id
	 * @return 更新成功/失败
	 */
	public int UpdateUserID(long oldUserid, long newUserid) {
		// Hands all non-deleted rows of the old user to the new one, setting from_id to the new
		// user as well; rows already marked deleted keep the old ids.
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("update " + tableName + " set user_id=").append(newUserid);
		sqlcmd.append(" , from_id=").append(newUserid);

		sqlcmd.append(" where user_id=").append(oldUserid);
		sqlcmd.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
		return mDBHelper.execSql(sqlcmd.toString());
	}

	/**
	 * 更新当前版本
	 *
	 * @param user_id
	 *            用户id
	 * @param note_id
	 *            文档id
	 * @param iCurrVer
	 *            当前版本号
	 * @return 更新成功/失败
	 */
	public int UpdateCurrVer(long user_id, String note_id, int iCurrVer) {
		// Sets the version, resets edit_state to NORMAL, and sets create_ver only while it is
		// still 0. Example: create_ver 0 and iCurrVer 7 give curr_ver 7 and create_ver 7; a later
		// call with 9 gives curr_ver 9 and leaves create_ver at 7.
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("update " + tableName + " set curr_ver = ")
				.append(iCurrVer);
		sqlcmd.append(", edit_state = ").append(Const.EDIT_STATE.NORMAL);
		// 当创建版本为0的时候需要设置创建版本号
		sqlcmd.append(", create_ver=case when create_ver = 0 then ")
				.append(iCurrVer).append(" else create_ver end ");

		sqlcmd.append(" where note_id = '")
				.append(StrFun.QuotedString(note_id.toLowerCase())).append("'");
		sqlcmd.append(" and user_id = ").append(user_id);
		return mDBHelper.execSql(sqlcmd.toString());
	}

	/**
	 * 更新同步状态
	 *
	 * @param user_id
	 *            用户id
	 * @param note_id
	 *            文档id
	 * @return 更新成功/失败
	 */
	public int UpdateSynState(long user_id, String note_id) {
		StringBuilder sqlcmd = new StringBuilder();
		// sync_state is set to the literal 0 for the one note owned by user_id.
		sqlcmd.append("update " + tableName + " set sync_state = 0  ");

		sqlcmd.append(" where note_id = '")
				.append(StrFun.QuotedString(note_id.toLowerCase())).append("'");
		sqlcmd.append(" and user_id = ").append(user_id);
		return mDBHelper.execSql(sqlcmd.toString());
	}

	/**
	 * 更新编辑状态
	 *
	 * @param note_id
	 *            文档id
	 * @return 更新成功/失败
	 */
	public int UpdateEditState(String note_id) {
		// Resets edit_state by note_id alone, so it affects every user's row with that id.
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("update " + tableName + " set edit_state = ")
				.append(Const.EDIT_STATE.NORMAL);
		sqlcmd.append(" where note_id = '")
				.append(StrFun.QuotedString(note_id.toLowerCase())).append("'");
		return mDBHelper.execSql(sqlcmd.toString());
	}

	/**
	 * 通过目录id删除文档
	 *
	 * @param catalog_id
	 *            目录ID
	 * @return 删除成功/失败
	 */
	public int DeleteNoteByCatalogID(String catalog_id) {
		// A soft delete: rows are flagged deleted and given sync_state 1 instead of being removed.
		// Rows already flagged are skipped, so their sync_state is not touched again.
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("update " + tableName + " set delete_state = ")
				.append(Const.DELETE_STATE.DELETE);
		sqlcmd.append(", sync_state =1 ");
		sqlcmd.append(" where catalog_id = '")
				.append(StrFun.QuotedString(catalog_id.toLowerCase())).append("'");
		sqlcmd.append(" and delete_state != ").append(Const.DELETE_STATE.DELETE);
		return mDBHelper.execSql(sqlcmd.toString());
	}

	/**
	 * 获取文档最大版本号
	 *
	 * @param user_id
	 *            用户id
	 * @param catalog_id
	 *            目录id
	 * @return 最大版本号
	 */
	public int GetNoteMaxVer(long user_id, String catalog_id) {
		// Takes max(curr_ver) over all of the user's rows, deleted ones included; an empty
		// catalog_id drops the catalog filter and covers all catalogs.
		int iVer = 0;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select max(curr_ver) as maxVer from " + tableName + " where user_id=").append(user_id);
		if(!TextUtils.isEmpty(catalog_id)){ // 为空时查所有目录下的所有note
			sqlcmd.append(" and catalog_id = '").append(StrFun.QuotedString(catalog_id.toLowerCase())).append("'");
		}
		Cursor cur = mDBHelper.querySql(sqlcmd.toString());
		try {
			// An aggregate query returns one row even when no note matches, so this branch reads
			// the value from that row.
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				iVer = cur.getInt(0);
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}

		return iVer;
	}

	/**
	 * 根据文档id删除
	 *
	 * @param note_id
	 *            文档id
	 * @return 删除成功/失败
	 */
	public int DeleteNote(String note_id) {
		// Removes the row outright, matching on note_id only, unlike the soft delete in
		// DeleteNoteByCatalogID.
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("delete from " + tableName + " where note_id='")
				.append(StrFun.QuotedString(note_id.toLowerCase())).append("'");
		return mDBHelper.execSql(sqlcmd.toString());
	}

	/**
	 * 根据用户id和目录id获取该目录下文档数量
	 *
	 * @param user_id
	 *            用户id
	 * @param catalog_id
	 *            目录id
	 * @return 文档数量
	 */
	public int GetNoteCnt(long user_id, String catalog_id) {
		// Counts only rows in the NORMAL delete state, so notes soft-deleted through
		// DeleteNoteByCatalogID are left out.
		int iCnt = 0;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select count(*) as cnt from " + tableName + " where user_id=").append(user_id);
		sqlcmd.append(" and catalog_id='")
				.append(StrFun.QuotedString(catalog_id.toLowerCase())).append("'");
		sqlcmd.append(" and delete_state = ").append(Const.DELETE_STATE.NORMAL);
		Cursor cur = mDBHelper.querySql(sqlcmd.toString());
		try {
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				iCnt = cur.getInt(0);
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}
		return iCnt;
	}


	/**
	 * 根据用户id和目录id获取该目录下今天修改的文档数量
	 *
	 * @param user_id
	 *            用户id
	 * @param catalog_id
	 *            目录id
	 * @return 文档数量
	 */
	public int GetTodayNoteCnt(long user_id, String catalog_id) {
		int iCnt = 0;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select count(*) as cnt from " + tableName + " where user_id=").append(user_id);
		sqlcmd.append(" and catalog_id='")
				.append(StrFun.QuotedString(catalog_id.toLowerCase())).append("'");
		// SQLite's strftime reduces both modify_time and the local current time to a
		// year-month-day string, so any time of day today matches; a stored value SQLite cannot
		// read as a date yields NULL and is not counted.
		sqlcmd.append(" and strftime('%Y-%m-%d', modify_time)=strftime('%Y-%m-%d','now','localtime') ");
		sqlcmd.append(" and delete_state = ").append(Const.DELETE_STATE.NORMAL);
		Cursor cur = mDBHelper.querySql(sqlcmd.toString());
		try {
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				iCnt = cur.getInt(0);
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}
		return iCnt;
	}

	/**
	 * 判断文档id是否存在
	 *
	 * @param user_id
	 *            用户id
	 * @param note_id
	 *            文档id
	 * @return 是否存在
	 */
	public boolean IsExists(long user_id, String note_id) {
		// Only the presence of a row is checked; the returned note_id itself is never read.
		boolean bExists = false;
		String sqlcmd = String.format("select note_id from "
				+ tableName + " where note_id='%s' and user_id = %d ",
				StrFun.QuotedString(note_id.toLowerCase()), user_id);
		Cursor cur = mDBHelper.querySql(sqlcmd);
		try {
			if (cur != null && cur.getCount() > 0) {
				bExists = true;
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}

		return bExists;
	}
	
	/**
	 * 获取文档总数
	 * @param user_id
	 * @param catalog_id
	 * @return
	 */
	public  int GetNoteListCount(long user_id, String catalog_id){
		// An empty keyword adds no title filter.
		return GetNoteListCount(user_id, catalog_id, "");
		
	}

	/**
	 * 获取文档总数 这里应该取我自己和共享来的文档
	 * @param user_id
	 * @param catalog_id
	 * @return
	 */
	public  int GetNoteListCount(long user_id, String catalog_id, String keyWord){
		int count = 0;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select count(note_id) as total from ");
		// The count is taken over a UNION of the current user's own note ids and note ids shared
		// to them, so an id appearing in both halves is counted once. Example: own notes a and b
		// plus shared b and c give 3.
		sqlcmd.append(" ( ").append(" select note_id from tb_note_info where ");
		if(!TextUtils.isEmpty(catalog_id)){
			sqlcmd.append("catalog_id='").append(StrFun.QuotedString(catalog_id.toLowerCase())).append("' and ");
		}

		// Both halves filter on DataController's current uid.
		sqlcmd.append(" user_id = ").append(DataController.getInstance().getUid());
		sqlcmd.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
		if(!TextUtils.isEmpty(keyWord)){
			// A substring match on the title; it applies only to the user's own notes, since the
			// shared half has no catalog or keyword filter.
			sqlcmd.append(" and note_title like '%").append(StrFun.QuotedString(keyWord)).append("%'");
		}
		//加载别人共享过来的东西
		sqlcmd.append(" union ").append(" select note_id from tb_catalog_share where shared_to = ");
		sqlcmd.append(DataController.getInstance().getUid());
		sqlcmd.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
		sqlcmd.append(") ");
		Cursor cur = mDBHelper.querySql(sqlcmd.toString());
		try {
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				count = cur.getInt(0);
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}
		return count;
	}
	
	/***
	 * 根据IDgetnote类型
	 * @param note_id
	 * @return
	 */
	public int GetNoteType(String note_id){
		// Returns 0 when the note is not found.
		int ireturn = 0;
		String sqlcmd = String.format("select note_type from "
				+ tableName + " where note_id='%s' ", StrFun.QuotedString(note_id.toLowerCase()));
		Cursor cur = mDBHelper.querySql(sqlcmd);
		try {
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				ireturn = cur.getInt(0);
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}

		return ireturn;
	}
	
	/***
	 * 获取文档第一条item 用于首页显示时使用
	 * @param note_id
	 * @return
	 */
	public String GetNoteFirstItem(String note_id){
		// Returns an empty string when the note is not found.
		String firstItem ="";
		String sqlcmd = String.format("select firstItem from "
				+ tableName + " where note_id='%s' ", StrFun.QuotedString(note_id.toLowerCase()));
		Cursor cur = mDBHelper.querySql(sqlcmd);
		try {
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				firstItem = cur.getString(0);
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}
		return firstItem;
	}

	/**
	 * 根据文档id获取当前版本号
	 *
	 * @param note_id
	 *            文档id
	 * @return 当前版本号
	 *
	 */
	public int GetCurrVer(String note_id) {
		// Starts at -1 so a missing note can be told apart from a real version 0.
		int iVer = -1;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select curr_ver from " + tableName + " where note_id='");
		sqlcmd.append(StrFun.QuotedString(note_id.toLowerCase())).append("'");
		Cursor cur = mDBHelper.querySql(sqlcmd.toString());
		try {
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				iVer = cur.getInt(0);
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}

		return iVer;
	}
	
	/**
	 * @param note_id
	 * @return 返回文档由谁创建
	 */
	public long GetCreator_id(String note_id) {
		// Returns -1 when no row has this note_id.
		long creator_id = -1;
		StringBuilder sqlcmd = new StringBuilder();
		// from_id为创建者,user_id为当前用户
		sqlcmd.append("select from_id from " + tableName + " where note_id='");
		sqlcmd.append(StrFun.QuotedString(note_id.toLowerCase())).append("'");
		Cursor cur = mDBHelper.querySql(sqlcmd.toString());
		try {
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				creator_id = cur.getLong(0);
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}

		return creator_id;
	}

	/**
	 * 根据用户id获取文档最大版本号
	 *
	 * @param user_id
	 *            用户id
	 * @return 当前版本号
	 */
	public int getMaxVer(long user_id) {
		// Like GetNoteMaxVer with no catalog filter, but the default is -1, and it is kept only if
		// the helper returns no cursor or an empty one.
		int iVer = -1;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select max(curr_ver) from " + tableName + " where user_id=");
		sqlcmd.append(user_id).append("");

		Cursor cur = mDBHelper.querySql(sqlcmd.toString());
		try {
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				iVer = cur.getInt(0);
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}

		return iVer;
	}
}
