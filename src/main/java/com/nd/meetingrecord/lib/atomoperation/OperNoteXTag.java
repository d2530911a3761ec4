/*
 * Keeps the rows that link tags to notes in one SQLite table. It inserts, updates, soft-deletes
 * and hard-deletes them, and answers lookups, counts and lists over them. Every statement is built
 * as a SQL string: tag, note and catalog ids are lowercased, single quotes are doubled by
 * escapeSql, and the result goes to the shared helper's execSql or querySql. Soft deletes set
 * delete_state and set sync_state to 1, and UpdateSynState sets it back to 0. Some reads keep only
 * rows whose delete_state is NORMAL, while others see deleted rows too. Each query hands its
 * Cursor to PubFunction.CloseCursor on both the normal and the throwing path.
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
import com.nd.meetingrecord.lib.entity.NoteXTag;
import com.nd.rj.common.util.db.IDataBaseRef;

import java.util.ArrayList;
import java.util.List;

public class OperNoteXTag {

	private IDataBaseRef mDBHelper;

	/**
	 * Shared instance returned by getInstance. The constructor is public as well, and every
	 * instance fetches its helper from MeetingSqliteHelper.getInstance().
	 */
	private static OperNoteXTag mAtom = null;
	/**
	 * Used by most statements here, but GetNoteListByTag and GetNoteCountByTag name tb_note_x_tag
	 * directly, so a different value here does not reach those two queries.
	 */
	public String tableName = "tb_note_x_tag";

	/**
	 * Creates the instance on the first call without any locking, and returns that same object on
	 * later calls.
	 */
	public static OperNoteXTag getInstance() {
		if (mAtom == null)
			mAtom = new OperNoteXTag();
		return mAtom;
	}

	public OperNoteXTag() {
		mDBHelper = MeetingSqliteHelper.getInstance();
	}

	/**
	 * Doubles each single quote so the value can sit inside a '...' literal: it's becomes it''s. A
	 * null passes through as null, which StringBuilder appends as the text null.
	 */
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public int InsertNoteXTag(NoteXTag notextag) {
		// Starts as the string resource id, which the caller gets back if building or running the
		// statement throws, for example a null tag_id or note_id failing at toLowerCase. Otherwise
		// the result of execSql replaces it.
		int ireturn = R.string.insert_note_x_tag;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("insert into " + tableName + "(");
			sb.append("tag_id       ,");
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
			sb.append("catalog_id   ");
			sb.append(")");
			sb.append("values(");
			// Ids are stored lowercased, matching the lowercasing every lookup here applies, so
			// ids passed in mixed case still find their rows.
			sb.append("'").append(escapeSql(notextag.tag_id.toLowerCase())).append("',");
			sb.append(" '").append(escapeSql(notextag.note_id.toLowerCase())).append("' ,");
			sb.append(" ").append(notextag.user_id).append(" ,");
			sb.append(" ").append(notextag.curr_ver).append(" ,");
			sb.append(" ").append(notextag.create_ver).append(" ,");
			// A missing create_time or modify_time is filled with the current time and written
			// back into the passed object, so the caller sees the stamp that was stored.
			if (StrFun.StringIsNullOrEmpty(notextag.create_time)) {
				notextag.create_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			}
			sb.append("'").append(escapeSql(notextag.create_time)).append("',");

			if (StrFun.StringIsNullOrEmpty(notextag.modify_time)) {
				notextag.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			}
			sb.append("'").append(escapeSql(notextag.modify_time)).append("',");

			sb.append(" ").append(notextag.delete_state).append(" ,");
			sb.append(" ").append(notextag.sync_state).append(" ,");
			sb.append(" ").append(notextag.edit_state).append(" ,");
			sb.append(" ").append(notextag.conflict_state).append(" ,");
			sb.append(" ").append(notextag.need_upload).append(" ,");
			// An empty catalog id falls back to the default from DataController, which is stored
			// as it is without lowercasing. A given catalog id is lowercased like the other ids.
			String catalog_id  = notextag.catalog_id;
			if(TextUtils.isEmpty(catalog_id)){
				catalog_id = DataController.getInstance().default_catalog_id;
			}else{
				catalog_id = notextag.catalog_id.toLowerCase();
			}
			sb.append(" '").append(escapeSql(catalog_id)).append("' ");
			sb.append(")");
			ireturn = mDBHelper.execSql(sb.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	public int UpdateNoteXTag(NoteXTag notextag) {
		// As in InsertNoteXTag, the resource id is returned only when an exception is caught.
		int ireturn = R.string.update_note_x_tag;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("update " + tableName + " set ");
			sb.append("curr_ver       = ").append(notextag.curr_ver)
					.append(" ,");
			sb.append("create_ver     = ").append(notextag.create_ver)
					.append(" ,");
			// An empty create_time leaves the stored column unchanged. An empty modify_time, by
			// contrast, is stamped with the current time and written back to the object.
			if (!StrFun.StringIsNullOrEmpty(notextag.create_time)) {
				sb.append("create_time   ='").append(escapeSql(notextag.create_time))
						.append("',");
			}
			if (StrFun.StringIsNullOrEmpty(notextag.modify_time)) {
				notextag.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			}
			sb.append("modify_time   ='").append(escapeSql(notextag.modify_time))
					.append("',");

			sb.append("delete_state   = ").append(notextag.delete_state)
					.append(" ,");
			sb.append("sync_state     = ").append(notextag.sync_state)
					.append(" ,");
			sb.append("edit_state     = ").append(notextag.edit_state)
					.append(" ,");
			sb.append("conflict_state = ").append(notextag.conflict_state)
					.append(" ,");
			sb.append("need_upload    = ").append(notextag.need_upload)
					.append(" ,");
			String catalog_id  = notextag.catalog_id;
			if(TextUtils.isEmpty(catalog_id)){
				catalog_id = DataController.getInstance().default_catalog_id;
			}else{
				catalog_id = notextag.catalog_id.toLowerCase();
			}
			sb.append("catalog_id    = '").append(escapeSql(catalog_id)).append("' ");
			// Matches on tag, note and user together. The row's current delete_state does not
			// limit the match, so a soft-deleted link is updated too, and its delete_state is
			// overwritten from the object.
			sb.append(" where tag_id='").append(escapeSql(notextag.tag_id.toLowerCase())).append("' ");
			sb.append(" and note_id     = '").append(escapeSql(notextag.note_id.toLowerCase())).append("' ");
			sb.append(" and user_id      = ").append(notextag.user_id);
			ireturn = mDBHelper.execSql(sb.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	public NoteXTag GetNoteXTag(String tag_id, String note_id) {
		NoteXTag note = null;
		// Looks up by tag and note only, regardless of user or delete_state. It loads the first
		// matching row and returns null when nothing matches.
		String sqlcmd = String.format("select * from " + tableName + " where tag_id='%s' and note_id = '%s'",
				escapeSql(tag_id.toLowerCase()), escapeSql(note_id.toLowerCase()));

		Cursor cur = mDBHelper.querySql(sqlcmd);

		if (cur != null) {
			try {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					note = new NoteXTag();
					note.LoadFormCursor(cur);
				}
			} catch (Throwable e) {
				// Closes before rethrowing, because the rethrow skips the close after the block.
				PubFunction.CloseCursor(cur);
				throw e;
			}
		}
		PubFunction.CloseCursor(cur);

		return note;
	}

	// 根据 UserID更新当前版本号
	public int UpdateCurrVer(long user_id, String tag_id, String note_id,
			int iCurrVer) {

		// Also resets edit_state to NORMAL. The create_ver case fills a creation version that was
		// never set: with create_ver 0 and iCurrVer 15 the row gets create_ver 15, while a row
		// with create_ver 7 keeps 7.
		StringBuilder sqlcmd = new StringBuilder();

		sqlcmd.append("update " + tableName + " set curr_ver = ")
				.append(iCurrVer);
		sqlcmd.append(", edit_state = ").append(Const.EDIT_STATE.NORMAL);

		// 创建版本为0时，以当前版本作为创建版本
		sqlcmd.append(", create_ver=case when create_ver = 0 then ")
				.append(iCurrVer).append(" else create_ver end ");

		sqlcmd.append(" where tag_id = '").append(escapeSql(tag_id.toLowerCase())).append("'");
		sqlcmd.append(" and note_id = '").append(escapeSql(note_id.toLowerCase())).append("'");
		sqlcmd.append(" and user_id = ").append(user_id);

		return mDBHelper.execSql(sqlcmd.toString());

	}

	// 根据 tag_id 与 note_id 重置同步状态
	public int UpdateSynState(long user_id, String tag_id, String note_id) {

		StringBuilder sqlcmd = new StringBuilder();

		// Touches only sync_state. The soft-delete methods below set it to 1 instead.
		sqlcmd.append("update " + tableName + " set sync_state = 0");
		sqlcmd.append(" where tag_id = '").append(escapeSql(tag_id.toLowerCase())).append("'");
		sqlcmd.append(" and note_id = '").append(escapeSql(note_id.toLowerCase())).append("'");
		sqlcmd.append(" and user_id = ").append(user_id);

		return mDBHelper.execSql(sqlcmd.toString());

	}

	// 删除NoteID 对应的Tag
	public int DeleteNoteXTagByNoteID(String note_id, long user_id) {
		// Soft delete: marks every link of the note for this user as deleted and sets sync_state
		// to 1, leaving the rows in place.
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("update " + tableName + " set delete_state = ")
				.append(Const.DELETE_STATE.DELETE);
		sqlcmd.append(",sync_state = 1");
		sqlcmd.append(" where note_id = '").append(escapeSql(note_id.toLowerCase())).append("'");
		sqlcmd.append(" and user_id = " + user_id);
		// Rows already deleted are excluded, so a repeated call does not touch them again or
		// change their sync_state.
		sqlcmd.append(" and delete_state != ").append(Const.DELETE_STATE.DELETE);

		return mDBHelper.execSql(sqlcmd.toString());
	}

	// 删除TagID 对应的Tag
	public int DeleteNoteXTagByTagID(String tag_id, long user_id) {

		// Same soft delete as DeleteNoteXTagByNoteID, keyed by tag instead of note.
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("update " + tableName + " set delete_state = ")
				.append(Const.DELETE_STATE.DELETE);
		sqlcmd.append(", sync_state = 1 ");
		sqlcmd.append(" where tag_id = '").append(escapeSql(tag_id.toLowerCase())).append("'");
		sqlcmd.append(" and user_id = " + user_id);
		sqlcmd.append(" and delete_state != ").append(Const.DELETE_STATE.DELETE);

		return mDBHelper.execSql(sqlcmd.toString());
	}

	// 物理删除Tag
	public int DeleteNoteXTag(String tag_id, String note_id) {
		// Removes the row outright, for every user, matching on tag and note alone. The
		// soft-delete methods above keep rows and flag them instead.
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("delete from " + tableName + " where tag_id='").append(escapeSql(tag_id.toLowerCase())).append("'").append(
				" and note_id = '").append(escapeSql(note_id.toLowerCase())).append("'");

		return mDBHelper.execSql(sqlcmd.toString());
	}

	// 获取笔记对应的标签数量.
	public int GetNoteXTagCnt(long user_id, String note_id) {
		int ireturn = 0;

		StringBuilder sqlcmd = new StringBuilder();

		sqlcmd.append("select count(*) as cnt from " + tableName + " where user_id=")
				.append(user_id);
		sqlcmd.append(" and note_id='").append(escapeSql(note_id.toLowerCase())).append("'");
		// Counts only links still marked NORMAL, so soft-deleted links are excluded.
		sqlcmd.append(" and delete_state = ").append(Const.DELETE_STATE.NORMAL);

		Cursor cur = mDBHelper.querySql(sqlcmd.toString());
		if (cur != null) {
			try {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					ireturn = cur.getInt(0);
				}
			} catch (Throwable e) {
				PubFunction.CloseCursor(cur);
				throw e;
			}
		}
		PubFunction.CloseCursor(cur);
		return ireturn;
	}

	// 获取当日修改的笔记对应的标签数量.
	public int GetTodayNoteXTagCnt(long user_id, String note_id) {
		int ireturn = 0;

		StringBuilder sqlcmd = new StringBuilder();

		sqlcmd.append("select count(*) as cnt from " + tableName + " where user_id=")
				.append(user_id);
		sqlcmd.append(" and note_id='").append(escapeSql(note_id.toLowerCase())).append("'");
		// Unlike GetNoteXTagCnt, no delete_state filter applies, so links deleted today are
		// counted too. Dates are compared in local time. A modify_time that strftime cannot parse
		// gives NULL, and that row is not counted.
		sqlcmd.append(
				" and strftime('%Y-%m-%d', modify_time)=strftime('%Y-%m-%d','now','localtime') ");

		Cursor cur = mDBHelper.querySql(sqlcmd.toString());
		if (cur != null) {
			try {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					ireturn = cur.getInt(0);
				}
			} catch (Throwable e) {
				PubFunction.CloseCursor(cur);
				throw e;
			}
		}
		PubFunction.CloseCursor(cur);
		return ireturn;
	}

	public boolean IsExists(long user_id, String tag_id, String note_id) {
		boolean bExists = false;
		// Matches regardless of delete_state, so a soft-deleted link still reports true. Only the
		// presence of a row is checked; its column is never read.
		String sqlcmd = String.format("select tag_id from " + tableName + " where user_id = %d and tag_id='%s' and note_id = '%s'",
				user_id, escapeSql(tag_id.toLowerCase()) ,escapeSql(note_id.toLowerCase()));

		Cursor cur = mDBHelper.querySql(sqlcmd);

		if (cur != null) {
			try {
				if (cur.getCount() > 0) {
					bExists = true;
				}
			} catch (Throwable e) {
				PubFunction.CloseCursor(cur);
				throw e;
			}
		}
		PubFunction.CloseCursor(cur);
		return bExists;

	}

	/**
	 * Each of the three wrappers sets one filter and passes empty strings for the other two, which
	 * GetNoteXTagListCount then skips.
	 */
	public int GetNoteXTagListByCatalogId(
			long user_id,
			String catalog_id,
            List<NoteXTag> list
	){
		return GetNoteXTagListCount(user_id, "", "", catalog_id,list);
	}

	public int GetNoteXTagList(
			long user_id,
			String note_id,
			List<NoteXTag> list
	){
		return GetNoteXTagListCount(user_id, note_id, "", "" ,list);
	}

	public int GetNoteXTagListByTagId(
			long user_id,
			String tag_id,
			List<NoteXTag> list
	) {
		return GetNoteXTagListCount(user_id, "", tag_id, "", list);
	}

	// 按笔记、标签、目录条件获取标签关联列表
	public int GetNoteXTagListCount(
			long user_id,
			String note_id,
			String tag_id,
			String catalog_id,
			List<NoteXTag> list
	) {
		// Each non-empty filter adds one condition after the NORMAL delete_state check. For
		// example, user 5 with note ABC gives note_id='abc' and user_id = 5. A user_id of -1 drops
		// the user filter, so links of all users are read.
		int count = 0;

		// With a null list, rows go into a local list that is dropped on return, so only the count
		// reaches the caller.
		if(list == null){
			list = new ArrayList<NoteXTag>();
		}

		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select * from " + tableName + " where ");
		sqlcmd.append(" delete_state=").append(Const.DELETE_STATE.NORMAL);
		if(!TextUtils.isEmpty(note_id)){
			sqlcmd.append(" and  note_id='").append(escapeSql(note_id.toLowerCase())).append("'");
		}
		if(!TextUtils.isEmpty(tag_id)) {
			sqlcmd.append(" and  tag_id='").append(escapeSql(tag_id.toLowerCase())).append("'");
		}
		if(!TextUtils.isEmpty(catalog_id)){
			sqlcmd.append(" and  catalog_id='").append(escapeSql(catalog_id.toLowerCase())).append("'");
		}
		if (user_id != -1) {
			sqlcmd.append(" and user_id = ").append(user_id);
		}

		Cursor cur = mDBHelper.querySql(sqlcmd.toString());
		if (cur != null) {
			try {
				if (cur.getCount() > 0) {
					NoteXTag share;
					cur.moveToFirst();
					while (!cur.isAfterLast()) {
						// The count covers only rows added by this call. Entries already in the
						// list are kept and not counted.
						count++;
						share = new NoteXTag();
						share.LoadFormCursor(cur);
						list.add(share);
						cur.moveToNext();
					}
				}
			} catch (Throwable e) {
				PubFunction.CloseCursor(cur);
				throw e;
			}


		}
		PubFunction.CloseCursor(cur);
		return count;
	}

	//根据标签获取笔记.
    public int GetNoteListByTag(
			long user_id,
			String tag_id,
            List<NoteInfo> list
	) {
		int iCount = 0;
		// As in GetNoteXTagListCount, a null list means the loaded notes are discarded and only
		// the count is returned.
		if(list == null){
			list = new ArrayList<NoteInfo>();
		}

		StringBuilder sqlcmd = new StringBuilder();
		// Returns notes rather than links: a note is kept when a non-deleted link from it to the
		// tag exists for the same user. The unqualified delete_state refers to tb_note_info, the
		// only table in the outer query, so deleted notes are left out as well.
		sqlcmd.append("select i.* from tb_note_info i where ");
		sqlcmd.append(" i.user_id = ").append(user_id);
		sqlcmd.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
		sqlcmd.append(" and i.note_id in ( ");
		sqlcmd.append(" select x.note_id from tb_note_x_tag x where ");
		sqlcmd.append(" x.user_id = ").append(user_id);
		sqlcmd.append(" and x.tag_id='").append(escapeSql(tag_id.toLowerCase())).append("' ");
		sqlcmd.append(" and x.delete_state=").append(Const.DELETE_STATE.NORMAL);
		sqlcmd.append(" )");
		// Sorts by the year and month of the meeting, newest first, the months the list groups by;
		// the order of notes within the same month is not defined.
		sqlcmd.append(" order by strftime(\"%Y-%m\",")
				.append("begin_time")
				.append(") DESC ");

		Cursor cur = mDBHelper.querySql(sqlcmd.toString());
		if (cur != null) {
			try {
				if (cur.getCount() > 0) {
					NoteInfo share;
					cur.moveToFirst();
					while (!cur.isAfterLast()) {
						iCount++;
						share = new NoteInfo();
						share.LoadFormCursor(cur);
						list.add(share);
						cur.moveToNext();
					}
				}
			} catch (Throwable e) {
				PubFunction.CloseCursor(cur);
				throw e;
			}

		}
		PubFunction.CloseCursor(cur);
		return iCount;
	}

	//根据标签,统计笔记的数目
	public int GetNoteCountByTag(
			long user_id,
			String tag_id
	) {
		int iCount = 0;


		StringBuilder sqlcmd = new StringBuilder();
		// Counts the same notes that GetNoteListByTag lists, reading the single row the aggregate
		// returns.
		sqlcmd.append("select count(*) from tb_note_info i where ");
		sqlcmd.append(" i.user_id = ").append(user_id);
		sqlcmd.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
		sqlcmd.append(" and i.note_id in ( ");
		sqlcmd.append(" select x.note_id from tb_note_x_tag x where ");
		sqlcmd.append(" x.user_id = ").append(user_id);
		sqlcmd.append(" and x.tag_id='").append(escapeSql(tag_id.toLowerCase())).append("' ");
		sqlcmd.append(" and x.delete_state=").append(Const.DELETE_STATE.NORMAL);
		sqlcmd.append(" )");
		sqlcmd.append(" order by strftime(\"%Y-%m\",")
				.append("modify_time")
				.append(") DESC ");

		Cursor cur = mDBHelper.querySql(sqlcmd.toString());
		if (cur != null) {
			try {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					iCount = cur.getInt(0) ;
				}
			} catch (Throwable e) {
				PubFunction.CloseCursor(cur);
				throw e;
			}

		}
		PubFunction.CloseCursor(cur);
		return iCount;
	}

	// 取得对应表的所有当前版本最大版本.
	public int getMaxVer(long user_id) {
		int ireturn = 0;
		StringBuilder sb = new StringBuilder();
		// The maximum covers deleted rows too, since no delete_state filter applies. An aggregate
		// always yields one row, so getInt is reached even for a user with no rows, where max is
		// NULL.
		sb.append("select max(curr_ver) from " + tableName + " where user_id=")
				.append(user_id);

		Cursor cur = mDBHelper.querySql(sb.toString());
		if (cur != null) {
			try {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					ireturn = cur.getInt(0);
				}
			} catch (Throwable e) {
				PubFunction.CloseCursor(cur);
				throw e;
			}
		}
		PubFunction.CloseCursor(cur);
		return ireturn;
	}

	// 修改 用户ID
	public int UpdateUserID(long oldUserid, long newUserid) {
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("update " + tableName + " set user_id=").append(newUserid);
		sqlcmd.append(" where user_id=").append(oldUserid);
		// Only NORMAL rows move to the new user. Soft-deleted links keep the old user id.
		sqlcmd.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
		return mDBHelper.execSql(sqlcmd.toString());

	}
}
