/*
 * Stores and reads note comments in tb_comment_info by building SQL text and passing it to a
 * shared database helper held by a lazily created singleton. InsertCommentInfo fills in a
 * generated id and current timestamps when they are missing. UpdateCommentInfo rewrites the row's
 * columns by comment id, and the smaller update methods each change only version, sync, edit,
 * deletion or owner columns. Read methods load rows into CommentInfo through LoadFormCursor, count
 * rows, or take the highest curr_ver. Ids are lower-cased and single quotes doubled before they go
 * into quoted literals, so an id in any letter case addresses the same row.
 */
package com.nd.meetingrecord.lib.atomoperation;

import android.database.Cursor;
import android.text.TextUtils;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.DateTimeFun;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.common.StrFun;
import com.nd.meetingrecord.lib.dbreposit.MeetingSqliteHelper;
import com.nd.meetingrecord.lib.entity.CommentInfo;
import com.nd.rj.common.util.db.IDataBaseRef;

import java.util.ArrayList;
import java.util.List;

public class OperCommentInfo {
	private static OperCommentInfo mAtom=null;
	
	public String tableName = "tb_comment_info";
	private IDataBaseRef  mDBHelper;

	/**
	 *单例模式，获得实例对象
	 * @return
	 */
	public static OperCommentInfo getInstance(){

		if(mAtom==null){
			mAtom = new OperCommentInfo();
		}
		
		return mAtom;
	}
	
	public OperCommentInfo(){
		mDBHelper = MeetingSqliteHelper.getInstance();
	}

	/**
	 * 转义SQL字符串中的单引号，null原样返回
	 */
	private static String sqlEscape(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 *插入评论信息
	 * @param comment
	 * @return
	 */
	public int InsertCommentInfo(CommentInfo comment) {
		// Starts as a string resource id and is returned unchanged if building or executing the
		// statement throws; otherwise execSql's result is returned.
		int ireturn=R.string.insert_comment_error;
		try {
			
			// The generated GUID is written back into the caller's object, so after the call the
			// caller holds the id that was stored.
			if(StrFun.StringIsNullOrEmpty(comment.comment_id))
				comment.comment_id=PubFunction.GetGUID();

			StringBuilder sb=new StringBuilder();
			sb.append("insert into "+ tableName +"(");
			sb.append("note_id       ,");
			sb.append("comment_id    ,");
			sb.append("creator_id    ,");
			sb.append("creator_name     ,");
			sb.append("comment_size,");
			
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

			sb.append("comment      ");
			
			sb.append(")");
			sb.append("values(");
			// A null note_id throws here; the catch below swallows it and the error resource id is
			// returned.
			sb.append("'").append(sqlEscape(comment.note_id.toLowerCase())).append("',");
			sb.append("'").append(sqlEscape(comment.comment_id.toLowerCase())).append("',");
			// Numeric fields are appended unquoted. For a null string such as creator_name,
			// sqlEscape returns null and StringBuilder appends the text null inside the quotes.
			sb.append(" ").append(comment.creator_id).append(" ,");
			sb.append(" '").append(sqlEscape(comment.creator_name)).append("' ,");
			sb.append(" ").append(comment.comment_size).append(" ,");
			sb.append(" ").append(comment.user_id).append(" ,");
			sb.append(" ").append(comment.curr_ver).append(" ,");
			sb.append(" ").append(comment.create_ver).append(" ,");
			// A missing create_time is stamped with the current time in the YYYYMMDDhhmmss format
			// and also written back to the object; modify_time is handled the same way below.
			if(StrFun.StringIsNullOrEmpty(comment.create_time))
				comment.create_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			sb.append("'").append(sqlEscape(comment.create_time)).append("',");
			if(StrFun.StringIsNullOrEmpty(comment.modify_time))
				comment.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			sb.append("'").append(sqlEscape(comment.modify_time)).append("',");
			sb.append(" ").append(comment.delete_state).append(" ,");
			sb.append(" ").append(comment.sync_state).append(" ,");
			sb.append(" ").append(comment.edit_state).append(" ,");
			sb.append(" ").append(comment.conflict_state).append(" ,");
			sb.append(" ").append(comment.need_upload).append(" ,");

			sb.append("'").append(sqlEscape(comment.comment)).append("'");
			
			sb.append(")");
			
			ireturn = mDBHelper.execSql(sb.toString());
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ireturn;
	}
	/**
	 *修改评论信息
	 * @param share
	 * @return
	 */
	public int UpdateCommentInfo(CommentInfo share){
		// As with insert, this error resource id is returned only if an exception is caught.
		int ireturn=R.string.update_comment_error;
		try {
			StringBuilder sb=new StringBuilder();
			sb.append("update "+tableName +" set ");
			sb.append("creator_id    = ").append(share.creator_id).append(" ,");
			sb.append("creator_name     = '").append(sqlEscape(share.creator_name)).append("' ,");
			sb.append("comment_size  = ").append(share.comment_size).append(" ,");
			
			sb.append("user_id      = ").append(share.user_id).append(" ,");
			sb.append("curr_ver       = ").append(share.curr_ver).append(" ,");
			sb.append("create_ver     = ").append(share.create_ver).append(" ,");
			// create_time is only overwritten when one is supplied, so an empty value keeps the
			// stored time. modify_time is instead stamped with the current time when it is empty.
			if(!StrFun.StringIsNullOrEmpty(share.create_time))
				sb.append("create_time   ='").append(sqlEscape(share.create_time)).append("',");
			if(StrFun.StringIsNullOrEmpty(share.modify_time))
				share.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			sb.append("modify_time   ='").append(sqlEscape(share.modify_time)).append("',");
			sb.append("delete_state   = ").append(share.delete_state).append(" ,");
			sb.append("sync_state     = ").append(share.sync_state).append(" ,");
			sb.append("edit_state     = ").append(share.edit_state).append(" ,");
			sb.append("conflict_state = ").append(share.conflict_state).append(" ,");
			sb.append("need_upload    = ").append(share.need_upload).append(" ,");
			sb.append("comment = '").append(sqlEscape(share.comment)).append("' ");
			// The row is matched by the lower-cased comment_id; a null id throws and ends up in
			// the catch.
			sb.append(" where comment_id='").append(sqlEscape(share.comment_id.toLowerCase())).append("' ");
			
			ireturn = mDBHelper.execSql(sb.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ireturn;
	}
	/**
	 *根据评论id获取评论
	 * @param comment_id
	 * @return 
	 */
	public CommentInfo GetCommentInfo(String comment_id) {
		CommentInfo note = null;

		// Only the first matching row is loaded. null is returned when nothing matches, and
		// deleted rows are returned too.
		String sqlcmd=String.format("select * from "+ tableName +" where comment_id='%s' ", sqlEscape(comment_id.toLowerCase()));
		Cursor cur = mDBHelper.querySql(sqlcmd);
		
		try {
			if ((cur != null) && (cur.getCount() > 0)) {
				cur.moveToFirst();
				note = new CommentInfo();
				note.LoadFormCursor(cur);
			}
			
		} finally {
			PubFunction.CloseCursor(cur);
		}
		return note;
	}

	/**
	 *更新评论当前版本，创建版本为0时同时设为该版本
	 * @param comment_id 	-  评论的ID
	 * @param iCurrVer 		-  操作得到的最大版本值，即需要更新的值
	 */
	public int UpdateCurrVer(String comment_id, int iCurrVer){
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("update "+ tableName +" set curr_ver = ").append(iCurrVer);
		sqlcmd.append(", edit_state = ").append(Const.EDIT_STATE.NORMAL);
		// The CASE keeps an existing create_ver. For example, with create_ver 0 and iCurrVer 12
		// both become 12, while a create_ver of 5 stays 5. edit_state is reset to NORMAL in the
		// same statement.
		sqlcmd.append(", create_ver=case when create_ver = 0 then ").append(iCurrVer).append(" else create_ver end ");
		sqlcmd.append(" where comment_id = '").append(sqlEscape(comment_id.toLowerCase())).append("'");
		
		return mDBHelper.execSql(sqlcmd.toString());
	}


	/**
	 *更新评论是否要同步到服务器的状态
	 * @param comment_id 评论的ID
	 */
	public int UpdateSynState(String comment_id){

		StringBuilder sqlcmd = new StringBuilder();

		// Sets sync_state to 0, whereas the soft delete in DeleteCommentInfoByCatalogID sets it to
		// 1.
		sqlcmd.append("update "+ tableName +" set sync_state = 0");
		sqlcmd.append(" where comment_id = '").append(sqlEscape(comment_id.toLowerCase())).append("'");

		return mDBHelper.execSql(sqlcmd.toString());

	}
	
	/**
	 *更新评论edit状态
	 * @param comment_id 评论的ID
	 * @return
	 */
	public int UpdateEditState(String comment_id){
		
		StringBuilder sqlcmd = new StringBuilder();

		sqlcmd.append("update "+ tableName +" set edit_state = ").append(Const.EDIT_STATE.NORMAL);
		sqlcmd.append(" where comment_id = '").append(sqlEscape(comment_id.toLowerCase())).append("'");

		return mDBHelper.execSql(sqlcmd.toString());

	}
	

	/**
	 *更新userid，单机用户不能用
	 * @param oldUserid 
	 * @param newUserid 
	 * @param newName
	 */
	public int UpdateUserID(long oldUserid, long newUserid, String newName){
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("update "+ tableName +" set user_id=").append(newUserid);
		sqlcmd.append(", creator_id = ").append(newUserid);
		sqlcmd.append(", creator_name = '").append(sqlEscape(newName)).append("'");
		// Rows are matched by the old user_id. creator_id is also replaced with the new id, and
		// only rows whose delete_state is NORMAL change, so deleted comments keep the old owner.
		sqlcmd.append(" where user_id=").append(oldUserid);
		sqlcmd.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
		
		return mDBHelper.execSql(sqlcmd.toString());
	}
	
	/**
	 *把该笔记下本人的评论改为删除状态
	 * @param note_id
	 * @param user_id
	 * @return
	 */
	public int DeleteCommentInfoByCatalogID(String note_id, long user_id) {
		
		StringBuilder sqlcmd = new StringBuilder();
		
		// This soft delete matches on creator_id rather than user_id and skips rows already marked
		// deleted, so a repeat call changes nothing.
		sqlcmd.append("update "+ tableName +" set delete_state = ").append(Const.DELETE_STATE.DELETE);
		sqlcmd.append(", sync_state = 1");
		sqlcmd.append(" where note_id = '").append(sqlEscape(note_id.toLowerCase())).append("'");
		sqlcmd.append(" and creator_id = "+user_id);
		sqlcmd.append(" and delete_state != ").append(Const.DELETE_STATE.DELETE);
		
		return mDBHelper.execSql(sqlcmd.toString());
	}

	/**
	 * 物理删除评论
	 * @param comment_id
	 * @return
     */
	public int DeleteCommentInfo(String comment_id){

		StringBuilder sqlcmd = new StringBuilder();

		// Removes the row outright; no sync_state is set, unlike DeleteCommentInfoByCatalogID.
		sqlcmd.append("delete from "+ tableName +" where comment_id='").append(sqlEscape(comment_id.toLowerCase())).append("'");

		return mDBHelper.execSql(sqlcmd.toString());
	}
	
	/**
	 *查询评论个数
	 * @param note_id
	 * @return
	 */
	public int GetCommentInfoCnt(String note_id) {
		int iCnt = 0;
		StringBuilder sqlcmd = new StringBuilder();
		
		sqlcmd.append("select count(*) as cnt from "+tableName +" where ");
		sqlcmd.append("  note_id='").append(sqlEscape(note_id.toLowerCase())).append("'");
		sqlcmd.append(" and delete_state = ").append(Const.DELETE_STATE.NORMAL);
		
		Cursor cur = mDBHelper.querySql(sqlcmd.toString());

		try {
			if (cur != null){
				if(cur.getCount() > 0){
					cur.moveToFirst();
					// count(*) always yields one row, so column 0 holds the count of non-deleted
					// comments for the note.
					iCnt = cur.getInt(0);
				}
				
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}
		
		return iCnt;
	}
	
	public int GetTodayCommentInfoCnt(long user_id, String note_id) {
		int iCnt = 0;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select count(*) as cnt from "+tableName +" where creator_id="+ user_id);
		sqlcmd.append(" and note_id='").append(sqlEscape(note_id.toLowerCase())).append("'");
		// Compares the date part of modify_time with today's local date. If SQLite cannot parse
		// modify_time, strftime yields NULL and the row is not counted. There is no delete_state
		// filter, so comments soft-deleted today still count.
		sqlcmd.append(" and strftime('%Y-%m-%d', modify_time)=strftime('%Y-%m-%d','now','localtime') ");
		
		
		Cursor cur = mDBHelper.querySql(sqlcmd.toString());
		
		try {
			if (cur != null){
				if(cur.getCount() > 0){
					cur.moveToFirst();
					iCnt = cur.getInt(0);
				}
				
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}
		
		return iCnt;
	}

	/**
	 *查询评论是否存在
	 * @param comment_id
	 * @return
	 */
	public boolean IsExists(String comment_id) {
		boolean bExists = false;
		String sqlcmd = String.format("select comment_id from "+tableName +" where comment_id='%s' ",sqlEscape(comment_id.toLowerCase()));
		Cursor cur = mDBHelper.querySql(sqlcmd);

		try {
			// Existence ignores delete_state, so a soft-deleted comment still counts as existing.
			if ((cur != null) && (cur.getCount() > 0)) {
				bExists = true;
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}
		return bExists;
	}

	/**
	 *查询该笔记的评论数
	 * @param note_id 笔记的id
	 * @return 该笔记的评论数
	 */
	public int GetCommentInfoListCount(String note_id){
		// Passes a null list, so the worker method collects into a throwaway list and only the
		// count is used.
		return  GetCommentInfoListCount(note_id, "", null);
	}

	/**
	 *取得某个笔记的评论列表
	 * @param note_id
	 * @param list
	 * @return
	 */
	public int GetCommentInfoList(String note_id, List<CommentInfo> list) {
		return  GetCommentInfoListCount( note_id,"",list);
	}


	/**
	 * 得到笔记的评论列表，并返回数量
	 * @param note_id
	 * @param keyWord
	 * @param list
     * @return
     */
	public int GetCommentInfoListCount(String note_id, String keyWord, List<CommentInfo> list) {
		int count=0;

		// When no list is given, rows go into a local list that is discarded on return.
		if(list == null)
			list = new ArrayList<CommentInfo>();

		StringBuilder sqlcmd = new StringBuilder();

		sqlcmd.append("select * from "+ tableName + " where ");

		// Each optional filter ends with "and", so the delete_state condition always closes the
		// WHERE clause. An empty note_id searches every note.
		if (!TextUtils.isEmpty(note_id)) {

			sqlcmd.append(" note_id='").append(sqlEscape(note_id.toLowerCase())).append("' and ");
		}

		if (!TextUtils.isEmpty(keyWord)) {
			// Only quotes are escaped, so any percent sign or underscore in keyWord still acts as
			// a LIKE wildcard.
			sqlcmd.append(" comment like '%").append(sqlEscape(keyWord)).append("%' and ");

		}
		sqlcmd.append(" delete_state=").append(Const.DELETE_STATE.NORMAL);
		// Newest modify_time comes first. Rows are appended after anything already in the list,
		// while count covers only the rows from this query.
		sqlcmd.append(" order by modify_time DESC ");

		Cursor cur = mDBHelper.querySql(sqlcmd.toString());

		try {
			if ((cur != null) && (cur.getCount() > 0)) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					count ++;

					CommentInfo share = new CommentInfo();
					share.LoadFormCursor(cur);

					list.add(share);

					cur.moveToNext();
				}
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}

		return count;
	}

	public int getMaxVer(String note_id) {
		int ireturn=0;
		StringBuilder sb=new StringBuilder();
		sb.append("select max(curr_ver) from "+tableName);
		// An empty note_id, or the fixed id compared here, drops the WHERE clause, so the maximum
		// is taken across all comments.
		if(!TextUtils.isEmpty(note_id) && !"00000000-0000-0000-0000-000000000000".equals(note_id))
			sb.append(" where  note_id = '"+sqlEscape(note_id.toLowerCase())+"'");

		Cursor cur = mDBHelper.querySql(sb.toString());
		try{
			if(cur != null){
				if(cur.getCount() > 0){
					cur.moveToFirst();
					// max() over no matching rows still returns one row, holding NULL. The result
					// of this call is the value read from that row.
					ireturn = cur.getInt(0);
				}
			}
		}finally{
			PubFunction.CloseCursor(cur);
		}
		return ireturn;
	}



}
