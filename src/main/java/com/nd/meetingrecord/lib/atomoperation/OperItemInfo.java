/*
 * Reads and writes rows of the tb_item_info table, which holds the items belonging to a note,
 * through one shared instance. Each method builds an SQL string by hand and passes it to the
 * shared MeetingSqliteHelper: execSql for writes and querySql for reads. Rows are addressed by the
 * pair item_id and note_id, and both are lowercased before being embedded in inserts and lookups
 * alike, so callers may pass either letter case. InsertItemInfo and UpdateItemInfo catch
 * exceptions and fall back to a string resource id, while the other writers return execSql's
 * result and let exceptions propagate. Readers close every cursor through PubFunction.CloseCursor,
 * on the error path before rethrowing.
 */
package com.nd.meetingrecord.lib.atomoperation;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.DateTimeFun;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.common.StrFun;
import com.nd.meetingrecord.lib.dbreposit.MeetingSqliteHelper;
import com.nd.meetingrecord.lib.entity.ItemInfo;
import com.nd.rj.common.util.db.IDataBaseRef;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 笔记子表操作
 * 
 */
public class OperItemInfo {
    /**
     * Created on the first getInstance call and reused afterwards, so all callers share one table
     * name and one database helper.
     */
    private static OperItemInfo mAtom = null;

    /**
     * Every statement below concatenates this public field, so changing it redirects all queries
     * of the instance.
     */
    public String tableName = "tb_item_info";
    /**
     * Captured once when the singleton is constructed, so later calls reuse this helper.
     */
    private IDataBaseRef mDBHelper = MeetingSqliteHelper.getInstance();

    public static OperItemInfo getInstance() {
        if (mAtom == null)
            mAtom = new OperItemInfo();
        return mAtom;
    }

    /**
     * 向ItemInfo表中插入一条数据
     * 
     * @param item
     */
    public int InsertItemInfo(ItemInfo item) {
        // Stays the insert-error resource id unless the statement is built and executed without
        // throwing.
        int ireturn = R.string.insert_iteminfo_error;
        try {
            // Generates a GUID when the id is empty and writes it back into the caller's item, so
            // the caller can read the new id after the call.
            if (StrFun.StringIsNullOrEmpty(item.item_id))
                item.item_id = PubFunction.GetGUID();
            // The 18 column names here must stay in the same order as the 18 values appended after
            // "values(", since the statement pairs them by position.
            StringBuilder sb = new StringBuilder();
            sb.append("insert into " + tableName + "(");
            sb.append("user_id       ,");
            sb.append("item_id       ,");
            sb.append("creator_id    ,");
            sb.append("item_type     ,");
            sb.append("item_ext      ,");
            sb.append("item_size     ,");
            sb.append("encrypt_flag  ,");
            sb.append("curr_ver      ,");
            sb.append("create_ver    ,");
            sb.append("create_time   ,");
            sb.append("modify_time   ,");
            sb.append("delete_state  ,");
            sb.append("edit_state    ,");
            sb.append("conflict_state,");
            sb.append("sync_state    ,");
            sb.append("need_upload   ,");
            sb.append("note_id   ,");
            sb.append("item_title )");
            sb.append(" values(");
            // Numeric fields are appended bare, while text fields pass through StrFun.QuotedString
            // and are wrapped in single quotes.
            sb.append(" ").append(item.user_id).append(" ,");
            sb.append("'").append(StrFun.QuotedString(item.item_id.toLowerCase())).append("',");
            sb.append(" ").append(item.creator_id).append(" ,");
            sb.append(" ").append(item.item_type).append(" ,");
            sb.append("'").append(StrFun.QuotedString(item.item_ext)).append("',");
            sb.append(" ").append(item.item_size).append(" ,");
            sb.append(" ").append(item.encrypt_flag).append(" ,");
            sb.append(" ").append(item.curr_ver).append(" ,");
            sb.append(" ").append(item.create_ver).append(" ,");
            // An empty create_time is filled with the current time in YYYYMMDDhhmmss form and
            // stored back into the item, so the caller's object matches the inserted row.
            if (StrFun.StringIsNullOrEmpty(item.create_time)) {
                item.create_time = DateTimeFun
                        .getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
            }
            sb.append("'").append(StrFun.QuotedString(item.create_time)).append("',");
            // modify_time gets the same default, so a brand-new item starts with equal create and
            // modify times.
            if (StrFun.StringIsNullOrEmpty(item.modify_time)) {
                item.modify_time = DateTimeFun
                        .getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
            }
            sb.append("'").append(StrFun.QuotedString(item.modify_time)).append("',");
            sb.append(" ").append(item.delete_state).append(" ,");
            sb.append(" ").append(item.edit_state).append(" ,");
            sb.append(" ").append(item.conflict_state).append(" ,");
            sb.append(" ").append(item.sync_state).append(" ,");
            sb.append(" ").append(item.need_upload).append(" ,");
            // A null note_id throws here; the catch below absorbs it and the method returns the
            // error resource id.
            sb.append(" '").append(StrFun.QuotedString(item.note_id.toLowerCase())).append("' ,");
            sb.append("'").append(StrFun.QuotedString(item.item_title))
                    .append("' )");
            // The helper's return value replaces the default only when execution completes.
            ireturn = mDBHelper.execSql(sb.toString());
        }
        catch (Exception e) {
            // Failures are only printed; the caller learns of them solely through the returned
            // resource id.
            e.printStackTrace();
        }
        return ireturn;
    }

    /**
     * 更新，按ItemID和NoteID
     * 
     * @param item
     */
    public int UpdateItemInfo(ItemInfo item) {
        // Returned unchanged when building or executing the update throws.
        int ireturn = R.string.update_iteminfo_error;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("update " + tableName + " set ");
            sb.append("item_type     = ").append(item.item_type).append(" ,");
            sb.append("item_ext      ='").append(StrFun.QuotedString(item.item_ext)).append("',");
            sb.append("item_size     = ").append(item.item_size).append(" ,");
            sb.append("encrypt_flag  = ").append(item.encrypt_flag).append(" ,");
            sb.append("creator_id      = ").append(item.creator_id).append(" ,");
            sb.append("user_id    = ").append(item.user_id).append(" ,");
            sb.append("curr_ver      = ").append(item.curr_ver).append(" ,");
            sb.append("create_ver    = ").append(item.create_ver).append(" ,");
            // create_time is written only when non-empty, so an empty value keeps the stored
            // creation time.
            if (!StrFun.StringIsNullOrEmpty(item.create_time)) {
                sb.append("create_time   ='").append(StrFun.QuotedString(item.create_time))
                        .append("',");
            }
            // Unlike the insert, modify_time is not defaulted; the caller must set it before
            // updating.
            sb.append("modify_time   ='").append(StrFun.QuotedString(item.modify_time)).append("',");
            sb.append("delete_state  = ").append(item.delete_state).append(" ,");
            sb.append("edit_state    = ").append(item.edit_state).append(" ,");
            sb.append("conflict_state= ").append(item.conflict_state)
                    .append(" ,");
            sb.append("sync_state    = ").append(item.sync_state).append(" ,");
            // need_upload ends with a comma because item_title is the last assignment and carries
            // no trailing comma.
            sb.append("need_upload   = ").append(item.need_upload).append(" , ");
            sb.append("item_title    = '")
                    .append(StrFun.QuotedString(item.item_title)).append("' ");
            // Both keys are required; the update touches only the row of this item inside this
            // note.
            sb.append(" where item_id='").append(StrFun.QuotedString(item.item_id.toLowerCase()))
                    .append("' AND note_id= '")
                    .append(StrFun.QuotedString(item.note_id.toLowerCase())).append("' ");
            ireturn = mDBHelper.execSql(sb.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ireturn;
    }

    /**
     * 更新userID atom
     * 
     * @param oldUserid
     * @param newUserid
     */
    public int UpdateUserID(long oldUserid, long newUserid) {
        // Moves rows from one user to another, setting both user_id and creator_id to the new id,
        // but only for rows whose delete_state is NORMAL. Rows in other delete states keep the old
        // id.
        StringBuilder sqlcmd = new StringBuilder();
        sqlcmd.append("update " + tableName + " set user_id=").append(newUserid);
        sqlcmd.append(", creator_id = ").append(newUserid);
        sqlcmd.append(" where user_id=").append(oldUserid);
        sqlcmd.append(" and delete_state=")
                .append(Const.DELETE_STATE.NORMAL);
        return mDBHelper.execSql(sqlcmd.toString());
    }

    /**
     * 更新curr_ver值
     * 
     * @param item_id
     * @param note_id
     * @param iCurrVer
     */
    public int UpdateCurrVer(String item_id, String note_id, int iCurrVer) {
        // Stores a new curr_ver and resets edit_state to NORMAL in the same statement.
        StringBuilder sqlcmd = new StringBuilder();
        sqlcmd.append("update " + tableName + " set curr_ver = ")
                .append(iCurrVer);
        sqlcmd.append(", edit_state = ").append(Const.EDIT_STATE.NORMAL);
        // create_ver is filled only once. With create_ver 0 and iCurrVer 7, both become 7. If
        // create_ver is already 3, it stays 3 while curr_ver becomes 7.
        sqlcmd.append(
                ", create_ver=case when create_ver = 0 then ").append(iCurrVer)
                .append(" else create_ver end ");
        sqlcmd.append(" where item_id = '").append(StrFun.QuotedString(item_id.toLowerCase()))
                .append("' AND note_id = '")
                .append(StrFun.QuotedString(note_id.toLowerCase())).append("' ");
        return mDBHelper.execSql(sqlcmd.toString());

    }

    /**
     * 更新sync_state值
     * 
     * @param item_id
     * @param note_id
     */
    public int UpdateSynState(String item_id, String note_id) {
        StringBuilder sqlcmd = new StringBuilder();
        // Sets sync_state to 0 for one item; updateItem2DeleteByNoteId is where it is set to 1.
        sqlcmd.append("update " + tableName + " set  sync_state = 0 ");
        sqlcmd.append(" where item_id = '").append(StrFun.QuotedString(item_id.toLowerCase()))
                .append("' AND note_id = '")
                .append(StrFun.QuotedString(note_id.toLowerCase())).append("' ");
        return mDBHelper.execSql(sqlcmd.toString());

    }

    /**
     * 删除
     * 
     * @param item_id
     * @param note_id
     */
    public int DeleteItem(String item_id, String note_id) {
        StringBuilder sqlcmd = new StringBuilder();
        // Removes the row physically instead of marking delete_state.
        sqlcmd.append("delete from " + tableName + " where item_id='")
                .append(StrFun.QuotedString(item_id.toLowerCase())).append("' AND note_id = '")
                .append(StrFun.QuotedString(note_id.toLowerCase())).append("' ");
        return mDBHelper.execSql(sqlcmd.toString());
    }
    
    /**
     * 删除
     * 
     * @param note_id
     */
    public int DeleteItemByNoteId(String note_id) {
        StringBuilder sqlcmd = new StringBuilder();
        // Removes every item of the note, whatever its user or delete_state.
        sqlcmd.append("delete from " + tableName + " where note_id='")
                .append(StrFun.QuotedString(note_id.toLowerCase())).append("'");
        return mDBHelper.execSql(sqlcmd.toString());
    }

    /**
     * 根据noteid 更新items属性
     * 
     * @param note_id
     */
    public int updateItem2DeleteByNoteId(String note_id) {
        StringBuilder sqlcmd = new StringBuilder();
        // Marks all items of the note with delete_state 1 and sync_state 1 but keeps the rows.
        sqlcmd.append("update " + tableName
                + " set delete_state = 1,sync_state=1 where note_id='")
                .append(StrFun.QuotedString(note_id.toLowerCase())).append("'");
        return mDBHelper.execSql(sqlcmd.toString());
    }

    /**
     * 存在table中数据
     * 
     * @param item_id
     * @param note_id
     * @param user_id
     */
    public boolean IsExists(String item_id, String note_id, long user_id) {
        boolean bExists = false;

        StringBuilder sqlcmd = new StringBuilder();
        // Only the row count is used; the selected columns are never read.
        sqlcmd.append("select item_id, item_ext from " + tableName
                + " ");
        sqlcmd.append(" where item_id='").append(StrFun.QuotedString(item_id.toLowerCase()))
                .append("'");
        sqlcmd.append(" and note_id='").append(StrFun.QuotedString(note_id.toLowerCase()))
                .append("'");
        sqlcmd.append(" and user_id=").append(user_id);

        Cursor cur = mDBHelper.querySql(sqlcmd.toString());
        // A null cursor leaves the result false.
        if (cur != null) {
            try {
                if (cur.getCount() > 0) {
                    bExists = true;
                }
            }
            catch (Throwable e) {
                PubFunction.CloseCursor(cur);
                throw e;
            }
        }
        PubFunction.CloseCursor(cur);
        return bExists;
    }

    private boolean _fileExists(Context ctx, String item_id, String item_ext) {
        boolean bExists = false;

        StringBuilder sbPath = new StringBuilder();
        // A non-zero return from getNoteDocumentPath makes the method return false without
        // touching the file system.
        int ireturn = PubFunction.getNoteDocumentPath(ctx, sbPath);
        if (ireturn == 0) {
            // The file name is the lowercased id plus the extension, appended directly to the
            // returned path; item "ABC" with ext "jpg" gives <path>abc.jpg.
            sbPath.append(item_id.toLowerCase()).append(".").append(item_ext);
            File file = new File(sbPath.toString());
            bExists = file.exists();
        }
        return bExists;
    }

    /**
     * 文件是否存在
     * 
     * @param ctx
     * @param item
     */
    public boolean fileExists(Context ctx, ItemInfo item) {
        return _fileExists(ctx, item.item_id, item.item_ext);
    }


    /**
     * 根据用户id,获取最大的curr_ver
     * 
     * @param user_id
     */
    public int getMaxVer(long user_id) {
        // max() is an aggregate, so SQLite returns one row even when the user has no items; -1
        // therefore mostly signals that querySql returned null.
        int iVer = -1;

        StringBuilder sqlcmd = new StringBuilder();
        sqlcmd.append("select max(curr_ver) from " + tableName
                +" where user_id=");
        sqlcmd.append(user_id).append("");

        Cursor cur = mDBHelper.querySql(sqlcmd.toString());
        if (cur != null) {
            try {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    iVer = cur.getInt(0);
                }
            }
            catch (Throwable e) {
                PubFunction.CloseCursor(cur);
                throw e;
            }
        }
        PubFunction.CloseCursor(cur);
        return iVer;

    }

    /**
     * 获取ItemInfo表符合条件的数据条数
     */
    public int GetItemInfoListCount(long user_id, String note_id, int itemtype) {
        // A null list makes the worker load rows into a discarded list, so only the count reaches
        // the caller. No keyword filter is applied.
        return GetItemInfoListCount(user_id, note_id, itemtype, "", null);
    }

    /**
     * 获取ItemInfo表某个条件的数据的条数
     *
     * @param note_id
     * @param itemtype
     * @param list
     * @return 读出的条数
     */
    public int GetItemInfoList(String note_id, int itemtype,
            List<ItemInfo> list) {
        // A user_id of -1 drops the user filter, so items of every user for the note are appended
        // to the caller's list.
        return GetItemInfoListCount(-1, note_id, itemtype, "", list);
    }

    /**
     * 获取ItemInfo表某个条件（包括关键字）的数据
     *
     * @param user_id
     *            -1时表示不区分用户
     * @param note_id
     * @param itemtype
     *            -1时表示不区分类型
     * @param keyWord
     *            关键字
     * @param list
     * @return 读出的条数
     */

    public int GetItemInfoListCount(long user_id, String note_id, int itemtype,
            String keyWord, List<ItemInfo> list) {
        int count = 0;
        // A null list is replaced by a local one so loading and counting always proceed.
        if (list == null)
            list = new ArrayList<ItemInfo>();
        StringBuilder sqlcmd = new StringBuilder();
        sqlcmd.append("select * from " + tableName + " where ");
        // Only rows with a NORMAL delete_state are returned. Each optional filter that follows is
        // joined with " and ".
        sqlcmd.append("  delete_state=").append(Const.DELETE_STATE.NORMAL);
        if (!TextUtils.isEmpty(note_id))
            sqlcmd.append(" and ").append(" note_id='")
                    .append(StrFun.QuotedString(note_id.toLowerCase())).append("' ");
        // Matches titles containing the keyword anywhere, for example "plan" in "Q3 planning".
        if (!TextUtils.isEmpty(keyWord))
            sqlcmd.append(" and ").append(" item_title like '%")
                    .append(StrFun.QuotedString(keyWord)).append("%' ");
        // -1 acts as the "any user" value, and the same holds for itemtype below.
        if (user_id != -1)
            sqlcmd.append(" and ").append(" user_id = ").append(user_id);
        if (itemtype != -1)
            sqlcmd.append(" and  item_type= ").append(itemtype);

        Cursor cur = mDBHelper.querySql(sqlcmd.toString());
        if (cur != null) {
            try {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    // The list is not cleared first, so rows are appended after any existing
                    // entries and count equals only the number added here.
                    while (!cur.isAfterLast()) {
                        count++;
                        ItemInfo share = new ItemInfo();
                        // Fills the new item from the cursor's current row before the cursor
                        // advances.
                        share.LoadFormCursor(cur);
                        list.add(share);
                        cur.moveToNext();
                    }
                }
            }
            catch (Throwable e) {
                PubFunction.CloseCursor(cur);
                throw e;
            }
        }
        PubFunction.CloseCursor(cur);
        return count;
    }
}
