/*
 * Reads and writes rows of the share table through the shared database helper, building each SQL
 * statement as a string and passing it to execSql or querySql. Rows are keyed by lower-cased
 * note_id together with user_id, shared_to and, in some methods, contact and share_to_name. Text
 * values go through quote and are wrapped in single quotes by the caller. Write methods return the
 * helper's result, while the read methods fill CatalogShare objects from the first or every
 * matching row and close the cursor in a finally block. getInstance lazily creates one shared
 * instance, though the public constructor still allows others.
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
import com.nd.meetingrecord.lib.entity.CatalogShare;
import com.nd.rj.common.util.db.IDataBaseRef;

import java.util.ArrayList;
import java.util.List;

// 原子操作: 操作分享表
public class OperCatalogShare {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static OperCatalogShare mAtom;
	/**
	 * Fetched once when the instance is built; every statement in this class runs through this
	 * helper.
	 */
	private IDataBaseRef mDBHelper = MeetingSqliteHelper.getInstance();
	/**
	 * Public and not final, and concatenated into every statement, so changing it redirects all
	 * queries of this instance to another table.
	 */
	public String tableName = "tb_catalog_share";

	public static OperCatalogShare getInstance() {
		if (mAtom == null) {
			mAtom = new OperCatalogShare();
		}
		return mAtom;
	}

	public OperCatalogShare() {
	}

	/**
	 * Keeps null as null and otherwise escapes the text with StrFun.QuotedString; the surrounding
	 * single quotes are added by each caller.
	 */
	private static String quote(String value) {
		return value == null ? null : StrFun.QuotedString(value);
	}

	// 插入分享信息
	public int InsertCatalogShare(CatalogShare share)
	{
		// Returned only if building or running the statement throws; on success it is replaced by
		// execSql's result.
		int ireturn = R.string.insert_catalogshare_error;

		try {
			StringBuilder sb = new StringBuilder();

			// The column list below and the values list after it must keep the same order and
			// count, 25 entries each, or values land in the wrong columns.
			sb.append("insert into " + tableName + "(");

			sb.append("note_id       ,");
			sb.append("shared_to    ,");
			sb.append("share_type    ,");
			sb.append("sns_new_shared     ,");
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
			sb.append("has_read,");
			sb.append("share_by_name,");
			sb.append("share_to_name,");
			sb.append("begin_time,");
			sb.append("end_time,");
			sb.append("note_title,");
			sb.append("note_modify_time,");
			sb.append("catalog_id     ,");
			sb.append("finish_state     , ");
			sb.append("contact     ,");
			sb.append("oap_ext      ");
			sb.append(")");

			sb.append("values(");
			// note_id is lower-cased here and in every lookup, so ids differing only in case match
			// the same rows; a null note_id throws, and the error resource id is returned.
			sb.append("'").append(quote(share.note_id.toLowerCase())).append("',");
			// Numeric fields are appended unquoted as their Java text.
			sb.append("").append(share.shared_to).append(",");
			sb.append(" ").append(share.share_type).append(" ,");
			sb.append(" ").append(share.sns_new_shared).append(" ,");
			sb.append(" ").append(share.user_id).append(" ,");
			sb.append(" ").append(share.curr_ver).append(" ,");

			sb.append(" ").append(share.create_ver).append(" ,");
			// An empty create_time is stamped with the current time in YYYYMMDDhhmmss format and
			// written back into share, so the caller sees the stored value.
			if (StrFun.StringIsNullOrEmpty(share.create_time)) {
				share.create_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			}
			sb.append("'").append(quote(share.create_time)).append("',");
			if (StrFun.StringIsNullOrEmpty(share.modify_time)) {
				share.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			}
			sb.append("'").append(quote(share.modify_time)).append("',");
			sb.append(" ").append(share.delete_state).append(" ,");

			sb.append(" ").append(share.sync_state).append(" ,");
			sb.append(" ").append(share.edit_state).append(" ,");
			sb.append(" ").append(share.conflict_state).append(" ,");
			sb.append(" ").append(share.need_upload).append(" ,");
			sb.append(" ").append(share.has_read).append(" ,");
			sb.append("'").append(StrFun.QuotedString(share.share_by_name)).append("',");
			sb.append("'").append(StrFun.QuotedString(share.share_to_name)).append("',");
			sb.append("'").append(quote(share.begin_time)).append("',");
			sb.append("'").append(quote(share.end_time)).append("',");
			sb.append("'").append(StrFun.QuotedString(share.note_title)).append("',");
			sb.append("'").append(quote(share.note_modify_time)).append("',");

			// An empty catalog_id falls back to DataController's default_catalog_id, used as is; a
			// given one is lower-cased, so "ABC" is stored as "abc".
			String catalog_id = share.catalog_id;
			if (TextUtils.isEmpty(catalog_id)) {
				catalog_id = DataController.getInstance().default_catalog_id;
			} else {
				catalog_id = share.catalog_id.toLowerCase();
			}
			sb.append(" '").append(quote(catalog_id)).append("' ,");
			sb.append("").append(share.finish_state).append(", ");
			// A null or empty contact is stored as "", which is the value IsExists and
			// UpdateCatalogShare's where clause compare against.
			String contact = share.contact;
			if (TextUtils.isEmpty(contact)) {
				contact = "";
			}
			sb.append("'").append(quote(contact)).append("',");
			sb.append("'").append(quote(share.oap_ext)).append("'");

			sb.append(")");

			// execSql's return value becomes the method result.
			ireturn = mDBHelper.execSql(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ireturn;
	}

	// 更新分享信息
	public int UpdateCatalogShare(CatalogShare share)
	{
		// Same convention as the insert: this resource id is returned only when an exception is
		// caught.
		int ireturn = R.string.update_catalogshare_error;
		try {
			StringBuilder sb = new StringBuilder();

			sb.append("update " + tableName + " set ");
			sb.append("share_type     = ").append(share.share_type).append(" ,");
			sb.append("sns_new_shared      = ").append(share.sns_new_shared).append(" ,");
			sb.append("curr_ver       = ").append(share.curr_ver).append(" ,");
			sb.append("create_ver     = ").append(share.create_ver).append(" ,");
			// create_time is only overwritten when the caller supplies one, while modify_time is
			// always written, stamped with the current time when empty.
			if (!StrFun.StringIsNullOrEmpty(share.create_time)) {
				sb.append("create_time   ='").append(quote(share.create_time)).append("',");
			}
			if (StrFun.StringIsNullOrEmpty(share.modify_time)) {
				share.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			}
			sb.append("modify_time   ='").append(quote(share.modify_time)).append("',");
			sb.append("delete_state   = ").append(share.delete_state).append(" ,");
			sb.append("sync_state     = ").append(share.sync_state).append(" ,");
			sb.append("edit_state     = ").append(share.edit_state).append(" ,");
			sb.append("conflict_state = ").append(share.conflict_state).append(" ,");
			sb.append("need_upload    = ").append(share.need_upload).append(" ,");
			sb.append("has_read = ").append(share.has_read).append(" ,");
			sb.append("share_by_name = '").append(quote(share.share_by_name)).append("' ,");
			sb.append("share_to_name = '").append(quote(share.share_to_name)).append("' ,");
			sb.append("begin_time = '").append(quote(share.begin_time)).append("' ,");
			sb.append("end_time = '").append(quote(share.end_time)).append("' ,");
			sb.append("note_title = '").append(StrFun.QuotedString(share.note_title)).append("' ,");
			// Unlike the insert, an empty note_modify_time is stamped with the current time here.
			if (StrFun.StringIsNullOrEmpty(share.note_modify_time)) {
				share.note_modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			}
			sb.append("note_modify_time = '").append(quote(share.note_modify_time)).append("' ,");

			// Same catalog rule as the insert: default catalog when empty, lower-cased otherwise.
			String catalog_id = share.catalog_id;
			if (TextUtils.isEmpty(catalog_id)) {
				catalog_id = DataController.getInstance().default_catalog_id;
			} else {
				catalog_id = share.catalog_id.toLowerCase();
			}
			sb.append("catalog_id    = '").append(quote(catalog_id)).append("' ,");

			sb.append("finish_state     = ").append(share.finish_state).append(" ,");
			// Normalised to "" before use, so it matches rows inserted with a null or empty
			// contact.
			String contact = share.contact;
			if (TextUtils.isEmpty(contact)) {
				contact = "";
			}
			sb.append("contact          = '").append(quote(contact)).append("' ,");
			// shared_to and user_id are set to the same values used in the where clause below, so
			// they never change through this method.
			sb.append("shared_to          = ").append(share.shared_to).append(" ,");
			sb.append("user_id          = ").append(share.user_id).append(" ,");
			sb.append("oap_ext          = '").append(quote(share.oap_ext)).append("' ");

			// The row is matched on note_id, shared_to, user_id and contact; contact is compared
			// even when empty, as "".
			sb.append(" where note_id='").append(quote(share.note_id.toLowerCase())).append("' ");
			sb.append(" and shared_to = ").append(share.shared_to);
			sb.append(" and user_id   = ").append(share.user_id);
			sb.append(" and contact   = '").append(quote(contact)).append("' ");

			ireturn = mDBHelper.execSql(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ireturn;
	}
	// 获取分享信息
	public int GetCatalogShare(String note_id, CatalogShare note)
	{
		// Loads only the first row for the note, whatever its user or recipient, into the caller's
		// object; note is left untouched when nothing matches, and 0 is returned either way.
		String sqlcmd = String.format("select * from " + tableName + " where note_id='%s' ",
				quote(note_id.toLowerCase()));
		Cursor cur = mDBHelper.querySql(sqlcmd);
		try {
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				note.LoadFormCursor(cur);
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}

		return 0;
	}

	/**
	 * Returns a new CatalogShare from the first matching row, or null when none; empty contact or
	 * share_to_name adds no filter, so those rows match any value.
	 */
	public CatalogShare getCatalogShareInfo(String note_id, long shared_to, String contact, long user_id, String share_to_name) {

		CatalogShare note = null;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select * from " + tableName + " where note_id='");
		sqlcmd.append(quote(note_id.toLowerCase()) + "'");
		sqlcmd.append(" and shared_to = " + shared_to);
		sqlcmd.append(" and user_id = " + user_id);
		if (!TextUtils.isEmpty(contact)) {
			sqlcmd.append(" and contact   = '").append(quote(contact)).append("' ");
		}
		if (!TextUtils.isEmpty(share_to_name)) {
			sqlcmd.append(" and share_to_name = '" + quote(share_to_name) + "'");
		}

		Cursor cur = mDBHelper.querySql(sqlcmd.toString());
		try {
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				note = new CatalogShare();
				note.LoadFormCursor(cur);
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}

		return note;
	}

	public CatalogShare getCatalogShareInfoByNameAndContact(String note_id, String contact, String name, long user_id) {
		CatalogShare note = null;
		// share_to_name is always part of the filter here, while contact is added only when
		// non-empty.
		String sqlcmd = String.format("select * from " + tableName + " where note_id='%s' and share_to_name = '%s'  and user_id = %d",
				quote(note_id.toLowerCase()), quote(name), user_id);
		StringBuilder sb = new StringBuilder();
		sb.append(sqlcmd);
		if (!TextUtils.isEmpty(contact)) {
			sb.append(" and contact   = '").append(quote(contact)).append("' ");
		}
		Cursor cur = mDBHelper.querySql(sb.toString());
		try {
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				note = new CatalogShare();
				note.LoadFormCursor(cur);
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}

		return note;
	}
	public int UpdateCatalogShareID(String oldID,String newID)
	{
		StringBuilder sqlcmd = new StringBuilder();
		// Moves every share row from the old catalog to the new one, whatever its user; both ids
		// are lower-cased to match how catalog_id is stored.
		sqlcmd.append("update " + tableName + " set catalog_id='").append(quote(newID.toLowerCase())).append("' where catalog_id='").append(quote(oldID.toLowerCase())).append("'");

		return mDBHelper.execSql(sqlcmd.toString());
	}

	// 更新用户信息
	public int UpdateUserID(long oldUserid, long newUserid)
	{
		StringBuilder sqlcmd = new StringBuilder();
		// Only rows in the normal delete state are moved to the new user id; deleted rows keep the
		// old one.
		sqlcmd.append("update " + tableName + " set user_id=");
		sqlcmd.append(newUserid);
		sqlcmd.append(" where user_id=").append(oldUserid);
		sqlcmd.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);

		return mDBHelper.execSql(sqlcmd.toString());
	}

	public int UpdateCurrVer(long user_id, long shared_to, String note_id, String contact, int iCurrVer) {

		StringBuilder sqlcmd = new StringBuilder();
		// Sets curr_ver and resets edit_state to normal for the note's rows of this user,
		// optionally narrowed by contact.
		sqlcmd.append("update " + tableName + " set curr_ver = ");
		sqlcmd.append(iCurrVer);
		sqlcmd.append(", edit_state = ").append(Const.EDIT_STATE.NORMAL);
		// create_ver is filled only if still 0: with iCurrVer 7, a row at create_ver 0 gets 7,
		// while a row at 3 keeps 3.
		sqlcmd.append(", create_ver=case when create_ver = 0 then ").append(iCurrVer).append(" else create_ver end ");
		sqlcmd.append(" where note_id = '").append(quote(note_id.toLowerCase())).append("'").append(" and user_id = ").append(user_id);
		if (!TextUtils.isEmpty(contact)) {
			sqlcmd.append(" and contact   = '").append(quote(contact)).append("' ");
		}
		return mDBHelper.execSql(sqlcmd.toString());
	}

	public int UpdateSynState(long user_id, long shared_to,String contact, String note_id) {
		StringBuilder sqlcmd = new StringBuilder();
		// Sets sync_state to 0 for the rows matched by note, user, recipient and, when given,
		// contact.
		sqlcmd.append("update " + tableName + " set sync_state = 0");
		sqlcmd.append(" where note_id = '").append(quote(note_id.toLowerCase())).append("'").append(" and user_id = ").append(user_id);
		sqlcmd.append(" and shared_to = ").append(shared_to);
		if (!TextUtils.isEmpty(contact)) {
			sqlcmd.append(" and contact   = '").append(quote(contact)).append("' ");
		}
		return mDBHelper.execSql(sqlcmd.toString());
	}

	public int updateDeleteState(long user_id, long shared_to,String contact, String note_id) {
		StringBuilder sqlcmd = new StringBuilder();
		// Marks rows deleted by setting delete_state to 1 without removing them, unlike
		// DeleteCatalogShare.
		sqlcmd.append("update " + tableName + " set delete_state = 1");
		sqlcmd.append(" where note_id = '").append(quote(note_id.toLowerCase())).append("'").append(" and user_id = ").append(user_id)
		.append(" and shared_to = ").append(shared_to);
		if (!TextUtils.isEmpty(contact)) {
			sqlcmd.append(" and contact   = '").append(quote(contact)).append("' ");
		}
		return mDBHelper.execSql(sqlcmd.toString());
	}

	public int updateCatalogShareFromNote(String note_id, int iCurrVer) {

		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("update " + tableName + " set curr_ver = ");
		sqlcmd.append(iCurrVer);

		// Matches on note_id alone, so every user's and recipient's row for the note gets the new
		// version.
		sqlcmd.append(" where note_id = '").append(quote(note_id.toLowerCase())).append("'");

		return mDBHelper.execSql(sqlcmd.toString());
	}

	public int GetCatalogShareMaxVer(long user_id,String catalog_id)
	{
		int iVer = 0;
		StringBuilder sqlcmd = new StringBuilder();
		// Takes the highest curr_ver over the user's rows, deleted ones included, narrowed to one
		// catalog only when catalog_id is non-empty; 0 is returned when the cursor is null or
		// empty.
		sqlcmd.append("select max(curr_ver) as maxVer from " + tableName + " where user_id=").append(user_id);
		if (!TextUtils.isEmpty(catalog_id)) {
			sqlcmd.append(" and catalog_id = '").append(quote(catalog_id.toLowerCase())).append("'");
		}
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

	public int DeleteCatalogShare(long user_id,long shared_to, String note_id, String contact,String share_to_name)
	{
		StringBuilder sqlcmd = new StringBuilder();
		// Removes the rows outright; contact and share_to_name narrow the match only when
		// non-empty.
		sqlcmd.append("delete from " + tableName + " where note_id='").append(quote(note_id.toLowerCase())).append("'")
			.append(" and user_id=").append(user_id).append(" and shared_to = ").append(shared_to);
		if (!TextUtils.isEmpty(contact)) {
			sqlcmd.append(" and contact   = '").append(quote(contact)).append("' ");
		}
		if (!TextUtils.isEmpty(share_to_name)) {
			sqlcmd.append(" and share_to_name = '" + quote(share_to_name) + "'");
		}

		int ireturn = mDBHelper.execSql(sqlcmd.toString());
		//删除分享快照
		if (ireturn == 0 && user_id != DataController.getInstance().getUid()) {
			ireturn = OperNoteInfo.getInstance().DeleteNote(note_id);
		}
		return ireturn;
	}

	public int DeleteCatalogShare(long user_id, String note_id) {
		StringBuilder sqlcmd = new StringBuilder();
		// Removes every share row of the note for this user, across all recipients and contacts,
		// without touching the note.
		sqlcmd.append("delete from " + tableName + " where note_id='").append(quote(note_id.toLowerCase())).append("'")
				.append(" and user_id=").append(user_id);

		return mDBHelper.execSql(sqlcmd.toString());
	}

	// 获取某一目录下的笔记总数  目录名称string，笔记数量integer
	public int GetCatalogShareCnt(long user_id,String catalog_id)
	{
		int iCnt = 0;
		StringBuilder sqlcmd = new StringBuilder();
		// Counts the user's non-deleted rows in the catalog; catalog_id is required here, since it
		// is lower-cased without a null check.
		sqlcmd.append("select count(*) as cnt from " + tableName + " where user_id=").append(user_id);
		sqlcmd.append(" and catalog_id='").append(quote(catalog_id.toLowerCase())).append("'");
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

	// 今天新增的笔记总数
	public int GetTodayCatalogShareCnt(long user_id,String catalog_id)
	{
		int iCnt = 0;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select count(*) as cnt from " + tableName + " where user_id=").append(user_id);
		sqlcmd.append(" and catalog_id='").append(quote(catalog_id.toLowerCase())).append("'");
		// Keeps rows whose modify_time, read by SQLite's strftime, falls on today's local date.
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

	// 分享记录是否存在
	public boolean IsExists(String note_id, long shared_to, long user_id,String contact,String shared_to_name)
	{
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select note_id from " +tableName + " where note_id='"+quote(note_id.toLowerCase())+"'");
		// contact is always compared here, unlike the other lookups, which skip an empty contact.
		// A null contact is compared as "", the way the insert stores it.
		sqlcmd.append(" and contact   = '").append(quote(TextUtils.isEmpty(contact) ? "" : contact)).append("' ");
		// user_id and shared_to are always compared; share_to_name only when non-empty.
		sqlcmd.append(" and user_id = " + user_id);
		sqlcmd.append(" and shared_to = " + shared_to);
		if (!TextUtils.isEmpty(shared_to_name)) {
			sqlcmd.append(" and share_to_name = '" + quote(shared_to_name) + "'");
		}
		Cursor cur = mDBHelper.querySql(sqlcmd.toString());

		boolean bExists = false;
		try {
			// Any returned row means the share exists; deleted rows count too.
			if (cur != null && cur.getCount() > 0) {
				bExists = true;
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}

		return bExists;
	}

	public boolean IsShareFromOther(String note_id, long shared_to) {
		// True when any row for the note names shared_to as recipient, regardless of user or
		// delete state.
		String sqlcmd = String.format("select note_id from " + tableName + " where note_id='%s' and  shared_to = %d",
				quote(note_id.toLowerCase()), shared_to);
		Cursor cur = mDBHelper.querySql(sqlcmd);
		boolean bExists = false;
		try {
			if (cur != null && cur.getCount() > 0) {
				bExists = true;
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}

		return bExists;
	}

	public boolean IsShare(String note_id, long user_id) {
		// True when the user is either sender or recipient of any row for the note, deleted rows
		// included.
		String sqlcmd = String.format("select note_id from " + tableName + " where note_id='%s' and ( shared_to = %d or user_id = %d)",
				quote(note_id.toLowerCase()), user_id, user_id);
		Cursor cur = mDBHelper.querySql(sqlcmd);
		boolean bExists = false;
		try {
			if (cur != null && cur.getCount() > 0) {
				bExists = true;
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}

		return bExists;
	}

	public int GetCatalogShareList(long user_id,String catalog_id,String note_id,List<CatalogShare> list)
	{
		// Same as the keyword overload with an empty keyword: rows are appended to list and their
		// count returned.
		return GetCatalogShareListCount(user_id, catalog_id, note_id, "", list);
	}

	public int GetCatalogShareListCount(long user_id, String catalog_id, String note_id) {
		// Uses a throwaway list, so only the row count reaches the caller.
		List<CatalogShare> list = new ArrayList<CatalogShare>();
		return GetCatalogShareListCount(user_id, catalog_id, note_id, "", list);
	}
	// 得到目录下的分享笔记列表
	public int GetCatalogShareListCount(long user_id,String catalog_id,String note_id,String keyWord,List<CatalogShare> list)
	{
		// Counts the rows appended by this call; list is not cleared, so earlier entries stay.
		int count = 0;
		StringBuilder sqlcmd = new StringBuilder();
		// Each optional filter ends with " and " so the mandatory user_id clause closes the chain:
		// catalog "A" with no note and no keyword gives "catalog_id='a' and user_id = 5 and
		// delete_state=...".
		sqlcmd.append("select * from " + tableName + " where ");
		if (!TextUtils.isEmpty(catalog_id)) {
			sqlcmd.append(" catalog_id='").append(quote(catalog_id.toLowerCase())).append("' and ");
		}
		if (!TextUtils.isEmpty(note_id)) {
			sqlcmd.append(" note_id='").append(quote(note_id.toLowerCase())).append("' and ");
		}
		if (!TextUtils.isEmpty(keyWord)) {
			// The keyword is matched anywhere inside note_title through LIKE, so % or _ in it also
			// act as wildcards.
			sqlcmd.append(" note_title like '%").append(quote(keyWord)).append("%' and ");
		}
		sqlcmd.append(" user_id = ").append(user_id);
		sqlcmd.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
		Cursor cur = mDBHelper.querySql(sqlcmd.toString());
		try {
			if (cur != null && cur.getCount() > 0) {
				// Walks every row in query order, building one CatalogShare per row.
				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
					count++;
					CatalogShare share = new CatalogShare();
					share.LoadFormCursor(cur);
					list.add(share);
				}
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}

		return count;
	}

	public int GetCatalogShareType(String note_id) {
		int ireturn = 0;
		// Returns share_type of the first row for the note, or 0 when there is none.
		String sqlcmd = String.format("select share_type from " + tableName + " where note_id='%s' ",
				quote(note_id.toLowerCase()));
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

	public int getMaxVer(long user_id) {
		// Stays -1 only when the cursor is null or empty; otherwise it is the highest curr_ver
		// over rows the user sent or received, deleted ones included.
		int iVer = -1;
		String sqlcmd = "select max(curr_ver) from " +tableName;
		sqlcmd +=" where user_id="+user_id;
		sqlcmd += " or shared_to = " + user_id;

		Cursor cur = mDBHelper.querySql(sqlcmd);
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

	public int GetCatalogShareListByShareTO(long shared_to, List<CatalogShare> list) {
		int count = 0;
		StringBuilder sqlcmd = new StringBuilder();
		// Lists the non-deleted rows received by shared_to, appending to list and returning how
		// many were added.
		sqlcmd.append("select * from " + tableName + " where ");
		sqlcmd.append(" shared_to = ").append(shared_to);
		sqlcmd.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
		Cursor cur = mDBHelper.querySql(sqlcmd.toString());
		try {
			if (cur != null && cur.getCount() > 0) {
				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
					count++;
					CatalogShare share = new CatalogShare();
					share.LoadFormCursor(cur);
					list.add(share);
				}
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}

		return count;
	}
}
