/*
 * Keeps the local SQLite copy of meeting notes, items, tag trees, note–tag links, note shares,
 * comments and note–task links in step with the server through meetingCom, and converts note
 * bodies between stored HTML, plain text and an editable HTML form. The download loops read two
 * per-table versions from OperVersionInfo, FROM_LOCAL and FROM_SERVER. They fetch pages of 20 rows
 * between them, apply each row as an insert, update or removal, and write the page's highest
 * curr_ver back as FROM_LOCAL until the two meet or a page brings nothing. Local edits set
 * sync_state to 1; the upload methods select those rows, send them one at a time and, when the
 * response code is 200, store the returned curr_ver and clear the pending state. Most delete
 * methods mark rows with curr_ver above 0 as deleted and queue them, and remove rows that were
 * never uploaded at once. OpenDB has to succeed before any query here can run, and the current
 * user id always comes from the DataController singleton.
 */
package com.nd.meetingrecord.lib.business;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.atomoperation.OperCatalogShare;
import com.nd.meetingrecord.lib.atomoperation.OperCommentCount;
import com.nd.meetingrecord.lib.atomoperation.OperCommentInfo;
import com.nd.meetingrecord.lib.atomoperation.OperItemInfo;
import com.nd.meetingrecord.lib.atomoperation.OperNoteInfo;
import com.nd.meetingrecord.lib.atomoperation.OperNoteTag;
import com.nd.meetingrecord.lib.atomoperation.OperNoteXTag;
import com.nd.meetingrecord.lib.atomoperation.OperNoteXTaskId;
import com.nd.meetingrecord.lib.atomoperation.OperSettingConfig;
import com.nd.meetingrecord.lib.atomoperation.OperVersionInfo;
import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.DateTimeFun;
import com.nd.meetingrecord.lib.common.FileFun;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.common.StrFun;
import com.nd.meetingrecord.lib.communication.meetingCom;
import com.nd.meetingrecord.lib.config.ConfigController;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.dbreposit.MeetingSqliteHelper;
import com.nd.meetingrecord.lib.entity.CatalogShare;
import com.nd.meetingrecord.lib.entity.CommentCount;
import com.nd.meetingrecord.lib.entity.CommentInfo;
import com.nd.meetingrecord.lib.entity.ItemInfo;
import com.nd.meetingrecord.lib.entity.MeetingPerson;
import com.nd.meetingrecord.lib.entity.NoteInfo;
import com.nd.meetingrecord.lib.entity.NoteTag;
import com.nd.meetingrecord.lib.entity.NoteXTag;
import com.nd.meetingrecord.lib.entity.NoteXTaskId;
import com.nd.meetingrecord.lib.entity.PageInfo;
import com.nd.meetingrecord.lib.entity.VersionInfo;
import com.nd.rj.common.login.entity.UserInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主业务逻辑层
 */
public class MainPro {

	/**
	 * The only field of the class. Every caller shares one object; all other state lives in the
	 * database helper, DataController and the Oper* singletons.
	 */
	private static MainPro mInstance;
	
	/**
	 * 获取业务层对象的实例
	 * @return 业务层对象的实例
	 */
	public static MainPro getInstance()
	{
		// The instance is created on the first call and reused after that.
		if(null == mInstance)
			mInstance = new MainPro();
		
		return mInstance;
	}
	
	
	/**---------------------------------------------------------------------------**/
	/**								以下提供给登录调用									**/
	/**---------------------------------------------------------------------------**/
	/**
	 * 打开数据库连接，没有笔记本时导入默认笔记本
	 * @return 0成功
	 */
	public int OpenDB(Context acontext)
	{
		int ireturn = MeetingSqliteHelper.getInstance().open(acontext, "");
		// Default tags are seeded only after a successful open, because getNoteTagCount queries
		// through the same helper.
		if (ireturn == 0)
		{
			// getNoteTagCount counts every tb_tag_tree row of the user, including rows marked
			// deleted, so seeding happens only for a user with no tag rows at all.
			if (getNoteTagCount(DataController.getInstance().getUid())<=0)
			{
				this.setDefaultNoteTag(acontext, DataController.getInstance().getUid());
			}
		}
		return ireturn;
	}
	
	/**
	 * 关闭数据库连接
	 */
	public void CloseDB()
	{
		MeetingSqliteHelper.getInstance().close();
	}
	
	/**
	 * 登陆通行证，成功后将体验版数据迁移到正式版
	 * @param mContext 上下文
	 * @param receive 服务器返回的消息
	 * @return 0成功
	 */
	public int doLogin(Context mContext,StringBuilder receive)
	{
		// login writes the server reply into receive, and the result code decides whether the
		// local data is carried over.
		int ireturn = meetingCom.getInstance(mContext).login(receive);
		if (ireturn==0)
		{
			// The database rename comes first; the migration then moves rows stored under user id
			// 0 to the logged-in user's uid.
			MeetingSqliteHelper.renameDatabase(mContext);
			this._doExperienceToFormal(mContext,DataController.getInstance().getUserInfo(),receive);
		}		
		return ireturn;
	}
	
	/**
	 * 获取最后一次同步的时间,如果为null则为''
	 * @param user_id
	 * @return
	 */
	public String getLastSynTime(long user_id)
	{
		// A stored value equal to the text "null" is returned as an empty string, so callers can
		// test for emptiness instead.
		String last_time = OperSettingConfig.getInstance().getLastSynTime(user_id);
		if (last_time.equals("null"))
			last_time = "";
		return last_time;
	}
	
	/**
	 * 同步服务器上的版本号
	 * 如果onlyCatalogShare为true,只保存笔记共享表的版本号
	 * @param mContext
	 * @param receive
	 * @param onlyCatalogShare
	 * @return
	 */
	public int synVersionInfo(Context mContext,StringBuilder receive,boolean onlyCatalogShare)
	{
		List<VersionInfo> vInfoList = new ArrayList<VersionInfo>();
		// downVersion fills vInfoList with one VersionInfo per table. A failed call or an empty
		// list stores nothing and returns the download code unchanged.
		int ireturn = meetingCom.getInstance(mContext).downVersion(vInfoList,receive);
		if (ireturn==0&&vInfoList.size()>0)
		{
			for (int i=0;i<vInfoList.size();i++)
			{
				VersionInfo vInfo = vInfoList.get(i);
				if (onlyCatalogShare)
				{
					// With onlyCatalogShare set, only the row whose table_name matches the share
					// table is kept, so the versions of the other tables stay as they were.
					if (vInfo.table_name.equals(OperCatalogShare.getInstance().tableName))
					{
						OperVersionInfo.getInstance().InsertVersionInfo(DataController.getInstance().getUid(),vInfo);
					}
				}
				else
				{
					OperVersionInfo.getInstance().InsertVersionInfo(DataController.getInstance().getUid(),vInfo);
				}				
			}
		}
		return ireturn;
	}
	
	public int downNoteTag(Context mContext,StringBuilder receive)
	{
		// Loops over pages of tag-tree changes. Each pass asks for versions from the local mark up
		// to the server mark, then re-reads the local mark that the private overload has just
		// raised. Example: local 5 and server 48 give passes starting at 5, then at the highest
		// curr_ver of that page, until local reaches 48. An empty page ends the loop.
		long user_id = DataController.getInstance().getUid();
		int maxFromLocal = OperVersionInfo.getInstance().GetMaxVersion(user_id,OperNoteTag.getInstance().tableName,Const.VERSION_TYPE.FROM_LOCAL);
		int maxFromSerVer = OperVersionInfo.getInstance().GetMaxVersion(user_id,OperNoteTag.getInstance().tableName,Const.VERSION_TYPE.FROM_SERVER);
		
		System.currentTimeMillis();
		int ireturn = 0;
		while (maxFromLocal<maxFromSerVer)
		{
			ireturn = downNoteTag(mContext,user_id,maxFromLocal,maxFromSerVer,receive);
			if (ireturn>0)
			{
				maxFromLocal = OperVersionInfo.getInstance().GetMaxVersion(user_id,OperNoteTag.getInstance().tableName,Const.VERSION_TYPE.FROM_LOCAL);
			}
			else
			{
				break;
			}
		}
		// Returns the size of the last page. It is 0 when the versions already matched or when the
		// last page was empty.
		return ireturn;
	}
	
	/**
	 * 下载笔记本
	 * @param fromVer
	 * @param toVer
	 * @return 本次下载的数量
	 */
	private int downNoteTag(Context mContext,long user_id,int fromVer,int toVer,StringBuilder receive)
	{
		ArrayList<NoteTag> tagList = new ArrayList<NoteTag>();
		tagList.clear();
		// Asks for one page between fromVer and toVer with a page size of 20. The result code is
		// not checked; a failed call simply leaves tagList empty.
		meetingCom.getInstance(mContext).downNoteTag(tagList,fromVer,toVer,20,receive);
		
		int size = tagList.size();
		if (size>0)
		{
			List<Integer> verList = new ArrayList<Integer>();
			
			for (int i=0;i<size;i++)
			{
				NoteTag tag = tagList.get(i);
				// Applies each server row. A known tag marked deleted loses its whole tree, a
				// known tag is otherwise updated, an unknown deleted tag is skipped, and an
				// unknown live tag is inserted.
				if (OperNoteTag.getInstance().IsExists(tag.tag_id))
				{
					if (tag.delete_state==Const.DELETE_STATE.DELETE)
					{
						//for down-up-down
						OperNoteTag.getInstance().DeleteTagTree(tag.user_id, tag.tag_id);
					}
					else
					{
						OperNoteTag.getInstance().UpdateNoteTag(tag);
					}
				}
				else
				{
					if (tag.delete_state==Const.DELETE_STATE.DELETE)
					{
						
					}
					else
					{
						OperNoteTag.getInstance().InsertNoteTag(tag);
					}
				}
				
				// Every row's curr_ver is collected, skipped deletions included, so the recorded
				// FROM_LOCAL mark moves past rows that were never stored.
				verList.add(tag.curr_ver);
			}
			
			if (!verList.isEmpty())
			{
				// The page maximum becomes FROM_LOCAL for the tag table. Example: rows with
				// versions 12, 17 and 15 record 17, and the next page starts from 17.
				int max_curr_ver = Collections.max(verList);
				OperVersionInfo.getInstance().insertOrUpdateVersionInfo(DataController.getInstance().getUid(),
						OperNoteTag.getInstance().tableName,max_curr_ver,Const.VERSION_TYPE.FROM_LOCAL);
			}
		}
		
		
		return size;
	}
	
	/**
	 * 增加笔记本标签
	 * @param tag
	 * @return
	 */
	public int addNoteTag(NoteTag tag,StringBuilder receive)
	{
		// Error results in this class are string resource ids, and 0 is success. A name already
		// used by the same user returns tip_same_tag without inserting anything.
		int tip_same_tag = R.string.tip_same_tag;
		// sync_state 1 queues the new tag for _UpLoadNoteTag, which selects rows with sync_state =
		// 1.
		tag.sync_state = 1;
		tag.user_id = DataController.getInstance().getUid();
		if (OperNoteTag.getInstance().IsExistsByTagName(tag.user_id, tag.tag_name))
			return tip_same_tag;
		return OperNoteTag.getInstance().InsertNoteTag(tag);
	}
	
	/**
	 * 修改笔记本标签
	 * @param tag
	 * @return
	 */
	public int modifyNoteTag(NoteTag tag,StringBuilder receive)
	{
		// The default result is tip_same_tag. Only when no tag with tag_name exists for
		// tag.user_id is the row stamped, marked edited and queued, and the update's result
		// returned instead.
		int ireturn = R.string.tip_same_tag;
		if (!OperNoteTag.getInstance().IsExistsByTagName(tag.user_id,tag.tag_name))
		{
			tag.edit_state = Const.EDIT_STATE.EDITED;
			tag.sync_state = 1;
			tag.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			ireturn = OperNoteTag.getInstance().UpdateNoteTag(tag);
		}
		return ireturn;
	}
	
	public int deleteNoteTag(NoteTag tag, StringBuilder receive) {
		int delete_tag_tree = R.string.delete_tag_tree;
		int ireturn = 0;
		// A curr_ver above 0 means the server already has the tag. It is marked deleted and
		// queued; _UpLoadNoteTag then deletes the tree locally once the server answers 200. A tag
		// never uploaded is removed locally at once.
		if (tag.curr_ver > 0) {
			tag.delete_state = Const.DELETE_STATE.DELETE;
			tag.sync_state = 1;
			tag.modify_time = DateTimeFun
					.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			ireturn = OperNoteTag.getInstance().UpdateNoteTag(tag);
		} else {
			ireturn = OperNoteTag.getInstance().DeleteTagTree(tag.user_id,
					tag.tag_id);
		}

		return ireturn;
	}
	
	/**
	 * 获取此笔记本所有的tag_id
	 * @param user_id
	 * @param catalog_id
	 * @return
	 */
	public int GetNoteXTagListByCatalogId(long user_id,String catalog_id,List<NoteXTag> list)
    {
		// Delegates to OperNoteXTag and returns its result; list is filled with the links of the
		// given catalog.
		return OperNoteXTag.getInstance().GetNoteXTagListByCatalogId(user_id, catalog_id, list);
    }
	
	public int GetSingleNoteTagList(long user_id,String note_id,List<NoteTag> list)
    {
		// Delegates to OperNoteTag to fill list with the tags linked to one note.
		return OperNoteTag.getInstance().GetSingleNoteTagList(user_id, note_id, list);
    }
	
	/**
	 * 根据catalog_id获取笔记本
	 * @param user_id
	 * @param catalog_id
	 * @param tagList
	 * @return
	 */
	public int getNoteTagList(long user_id,String catalog_id,List<NoteTag> tagList)
	{
		// Passing an empty catalog_id is how changDefaultTag asks for all tags of a user.
		return OperNoteTag.getInstance().GetTagTreeList(user_id,catalog_id,tagList);
	}
	
	/**
	 * 获取笔记本数量
	 * @param user_id
	 * @return
	 */
	private int getNoteTagCount(long user_id)
	{
		int icount = 0;
		StringBuilder sqlcmd = new StringBuilder();
		// Counts all tag rows of the user with no delete_state filter. A null or empty cursor
		// leaves the count at 0.
		sqlcmd.append("select count(*) from tb_tag_tree where user_id=").
		append(user_id);
		
		Cursor cur = MeetingSqliteHelper.getInstance().querySql(sqlcmd.toString());
		try{
			if (null!=cur)
			{
				if (cur.getCount()>0)
				{
					cur.moveToFirst();
					icount = cur.getInt(0);
				}
			}
		}finally{
			// The cursor is closed in finally, so the query result is released even if reading it
			// throws.
			PubFunction.CloseCursor(cur);
		}
		
		return icount;
	}
	
	/**
	 * 设置默认笔记本
	 * @param mContext
	 * @param user_id
	 * @return
	 */
	private int setDefaultNoteTag(Context mContext,long user_id)
	{
		// Inserts seven default tags in a fixed order, each with its own color and a fixed tag id
		// taken from Const.MOBILE_FLAG. The first non-zero result stops the sequence and is
		// returned, so tags already inserted stay while later ones are not created.
		int ireturn = this._SetTag(mContext, user_id, R.string.default_tag, Const.CATALOG_COLOR.COLOR1,Const.MOBILE_FLAG.MOBILE_UNKOWN);
		if(ireturn != 0)
		{
			return ireturn;
		}
		
		ireturn = this._SetTag(mContext, user_id, R.string.tag_lihui, Const.CATALOG_COLOR.COLOR2,Const.MOBILE_FLAG.MOBILE_LIHUI);
		if(ireturn != 0)
		{
			return ireturn;
		}
		
		ireturn = this._SetTag(mContext, user_id, R.string.tag_project, Const.CATALOG_COLOR.COLOR3,Const.MOBILE_FLAG.MOBILE_PROJECT);
		if(ireturn != 0)
		{
			return ireturn;
		}
		
		ireturn = this._SetTag(mContext, user_id, R.string.tag_peixun, Const.CATALOG_COLOR.COLOR4,Const.MOBILE_FLAG.MOBILE_PEIXUN);
		if(ireturn != 0)
		{
			return ireturn;
		}
		
		ireturn = this._SetTag(mContext, user_id, R.string.tag_yantaohui, Const.CATALOG_COLOR.COLOR5,Const.MOBILE_FLAG.MOBILE_YANTAOHUI);
		if(ireturn != 0)
		{
			return ireturn;
		}
		
		ireturn = this._SetTag(mContext, user_id, R.string.tag_gongzuohuibao, Const.CATALOG_COLOR.COLOR6,Const.MOBILE_FLAG.MOBILE_GONGZUO);
		if(ireturn != 0)
		{
			return ireturn;
		}
		
		ireturn = this._SetTag(mContext, user_id, R.string.tag_pingshen, Const.CATALOG_COLOR.COLOR7,Const.MOBILE_FLAG.MOBILE_PINGSHEN);
		return ireturn;
	}
	
	//导入默认笔记本
	private int _SetTag(Context mContext,long user_id,int inameres,String icolorres,int tag_id)
	{
		int ireturn = 0;
		String tagName = PubFunction.getResourcesString(mContext, inameres);
		// The existence test uses only the tag id, so calling this again for an id that is already
		// stored returns 0 without inserting a duplicate.
		if (!OperNoteTag.getInstance().IsExists(String.valueOf(tag_id)))
		{
			NoteTag cat = new NoteTag();
			cat.tag_id = String.valueOf(tag_id);
			cat.user_id = user_id;
			cat.tag_name = tagName;
			// Each default tag gets its order from GetMaxOrder, so the seven appear in the order
			// setDefaultNoteTag calls them.
			cat.tag_order = OperNoteTag.getInstance().GetMaxOrder(user_id);
			cat.color = icolorres;
			cat.create_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			cat.modify_time = cat.create_time;
			// sync_state 0 keeps seeded default tags out of the upload queue that _UpLoadNoteTag
			// reads.
			cat.sync_state = 0;
			ireturn = OperNoteTag.getInstance().InsertNoteTag(cat);
		}
		
		return ireturn;
	}
	
	public boolean IsDefaultTag(String tag_id)
	{
		boolean bDel = false;
		// Compares against ten fixed ids. A null tag_id throws NullPointerException at
		// tag_id.equals.
		String[] defaultTagId = {"100000","100001","100002","100003","100004","100005","100006","100007","100008","100009"};
		for (String id:defaultTagId)
		{
			if (tag_id.equals(id))
			{
				bDel = true;
				break;
			}
		}
		return bDel;
	}
	
	/**---------------------------------------------------------------------------**/
	/**								以下提供给note调用									**/
	/**---------------------------------------------------------------------------**/
	/**
	 * 增加文本笔记
	 * @param note
	 * @return
	 */
	public int AddTextNote(NoteInfo note)
	{
		// note_type 12 with the txt extension is the text form; copyNoteFromShare tests for 12 to
		// choose between addTextNote and addHtmlNote.
		note.note_type = 12;
		note.file_ext = "txt";
		note.sync_state = 1;
		return _AddNote(note);
	}

	/**
	 * 增加HTML笔记
	 * @param note
	 */
	public int AddHtmlNote(NoteInfo note)
	{
		// note_type 3 with the html extension is the HTML form, the same values ConvertTxtToHtml
		// writes.
		note.note_type = 3;
		note.file_ext = "html";
		note.sync_state = 1;
		return _AddNote(note);
	}
	
	/**
	 * 增加笔记，外层不要调用此方法
	 * @param note
	 */
	private int _AddNote(NoteInfo note)
	{
		int ireturn = 0;
		// Items and the note row are written inside one transaction, and the final result code is
		// handed to endTransaction in finally.
		MeetingSqliteHelper.getInstance().beginTransaction();
		try {
			int ilen = 0;
			long user_id = DataController.getInstance().getUid();
			// An empty catalog takes DataController's default_catalog_id, and an empty note_id
			// gets a new GUID, so callers may leave both unset.
			if (StrFun.StringIsNullOrEmpty(note.catalog_id))
				note.catalog_id = DataController.getInstance().default_catalog_id;
			
			if (StrFun.StringIsNullOrEmpty(note.note_id))
				note.note_id = PubFunction.GetGUID();
			note.user_id = user_id;
			note.edit_location = "android";
			// items must hold at least one entry. An empty list throws here, which is caught below
			// and becomes add_note_error.
			note.firstItem = note.items.get(0).item_id;
			note.create_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			note.modify_time = note.create_time;
			note.from_id = user_id;
			// finish_date is stamped with the same current time as create_time, and finish_state
			// is set to 1.
			note.finish_date = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			note.finish_state = 1;
			note.note_size = 0;
			ilen = note.items.size();
			// Each item inherits the note's id, owner and timestamps and is queued with sync_state
			// 1. note_size is the sum of item sizes; items of 100 and 250 give 350.
			for (int i=0;i<ilen;i++)
			{
				ItemInfo item = note.items.get(i);
				item.user_id = user_id;
				item.create_time = note.create_time;
				item.modify_time = note.create_time;
				item.creator_id = item.user_id;
				item.note_id = note.note_id;
				item.edit_state = Const.EDIT_STATE.NORMAL;
				item.sync_state = 1;
				note.note_size += item.item_size;

				ireturn = OperItemInfo.getInstance().InsertItemInfo(item);
				if (ireturn != 0){
					// A failed item insert returns at once. finally still runs and passes that
					// failure code to endTransaction, and the note row is never written.
					return ireturn;
				}
			}
			ireturn = OperNoteInfo.getInstance().InsertNoteInfo(note);
			
		} catch (Exception e){
			e.printStackTrace();
			// Any exception, including an empty items list, is reported as add_note_error.
			ireturn = R.string.add_note_error;
		} finally {
			MeetingSqliteHelper.getInstance().endTransaction(ireturn);
		}
		return ireturn;
	}
	
	/**
	 * 获取此标签下所有笔记
	 * @param user_id
	 * @param tag_id
	 * @return
	 */
	public int GetNoteListByTag(long user_id,String tag_id,List<NoteInfo> list)
	{
		return OperNoteXTag.getInstance().GetNoteListByTag(user_id, tag_id, list);
	}
	
	/**
	 * 获取此标签下所有笔记的数量
	 * @param user_id
	 * @param tag_id
	 * @return
	 */
	public int GetNoteCountByTag(long user_id,String tag_id)
	{
		return OperNoteXTag.getInstance().GetNoteCountByTag(user_id, tag_id);
	}
	
	/**
	 * 获取笔记列表
	 * @param datalist
	 * @param catalog_id
	 * @param pi
	 * @return
	 */
	public int GetNoteList(List<NoteInfo> datalist,String catalog_id,PageInfo pi)
	{
		// Same query with no keyword filter.
		return GetNoteList(datalist,catalog_id,"",pi);
	}
		
	/**
	 * 获取笔记列表，包含别人共享给我的笔记
	 * @param datalist
	 * @param catalog_id
	 * @param keyWord
	 * @param pi
	 * @return
	 */
	public int GetNoteList(List<NoteInfo> datalist,String catalog_id,String keyWord,PageInfo pi)
	{
		int ireturn = 0;
		datalist.clear();;
		
		StringBuilder sqlcmd = new StringBuilder();
		
		// The inner union picks the user's own live notes, optionally narrowed by catalog and
		// title keyword, plus every note with a live share to the user. The outer select has no
		// owner filter, so shared notes stored under the sharer's id are returned too.
		sqlcmd.append("select * from tb_note_info where ");
		sqlcmd.append(" note_id in( ");
		
		sqlcmd.append(" select note_id from tb_note_info where ");
		if (!TextUtils.isEmpty(catalog_id))
			sqlcmd.append("catalog_id='").append(escapeSqlText(catalog_id)).append("' and ");
		
		sqlcmd.append(" user_id = ").append(DataController.getInstance().getUid());
		sqlcmd.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
		if(!TextUtils.isEmpty(keyWord))
		{
			// Single quotes in the keyword are doubled so the literal stays closed. % and _ are
			// not escaped and still act as LIKE wildcards.
			sqlcmd.append(" and note_title like '%").append(keyWord.replace("'", "''")).append("%'");
		}
		
		sqlcmd.append(" union " );
		sqlcmd.append(" select note_id from tb_catalog_share where shared_to = ").append(DataController.getInstance().getUid());
		sqlcmd.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
		
		sqlcmd.append(") ");
		
		// pi.order and pi.sort_by are appended as they are after the closing parenthesis, so
		// together they must form the tail of a valid statement.
		sqlcmd.append(pi.order).append(" ");
		sqlcmd.append(pi.sort_by).append(" ");
		// A limit of -1 turns paging off and returns every matching note.
		if (pi.limit != -1) {
			sqlcmd.append(" limit ").append(pi.limit).append(" offset ")
					.append(pi.offset);
		}

		Cursor cur = MeetingSqliteHelper.getInstance().querySql(sqlcmd.toString());
				try{
					if (null!=cur)
					{
						if (cur.getCount()>0)
						{
							cur.moveToFirst();
							while (!cur.isAfterLast())
							{
								NoteInfo obj = new NoteInfo();
								obj.LoadFormCursor(cur);
								
								List<ItemInfo> list = new ArrayList<ItemInfo>();
								// Each note's items are loaded with item type -1; the
								// cursor-loaded items are replaced only when that list is
								// non-empty.
								GetItemInfoList(obj.note_id,-1,list);
								//只有存在item时才替换笔记的item列表
								if (list.size()>0)
									obj.items = list;
								datalist.add(obj);
								cur.moveToNext();
							}
						}
					}
				}catch(Exception e){
					// Any exception yields get_notelist_error, and datalist keeps the notes added
					// before the failure.
					ireturn = R.string.get_notelist_error;
				}finally{
					PubFunction.CloseCursor(cur);
				}
		return ireturn;
	}
	
	/**
	 * 获取笔记时间列表，有序
	 * @param datalist
	 * @param type 1取开始时间，其他取修改时间
	 * @param catalog_id
	 * @param keyWord
	 * @param pi
	 * @return
	 */
	public int GetNoteTimeList(List<String> datalist,int type,String catalog_id,String keyWord,PageInfo pi)
	{
		int ireturn = 0;
		datalist.clear();;
		
		StringBuilder sqlcmd = new StringBuilder();
		
		// type 1 selects begin_time; any other value selects modify_time. Both use the same filter
		// as GetNoteList.
		if (type == 1)
			sqlcmd.append("select begin_time from tb_note_info where ");
		else
			sqlcmd.append("select modify_time from tb_note_info where ");
		sqlcmd.append(" note_id in( ");
		
		sqlcmd.append(" select note_id from tb_note_info where ");
		if (!TextUtils.isEmpty(catalog_id))
			sqlcmd.append("catalog_id='").append(escapeSqlText(catalog_id)).append("' and ");
		
		sqlcmd.append(" user_id = ").append(DataController.getInstance().getUid());
		sqlcmd.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
		if(!TextUtils.isEmpty(keyWord))
		{
			sqlcmd.append(" and note_title like '%").append(keyWord.replace("'", "''")).append("%'");
		}
		
		sqlcmd.append(" union " );
		sqlcmd.append(" select note_id from tb_catalog_share where shared_to = ").append(DataController.getInstance().getUid());
		sqlcmd.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
		
		sqlcmd.append(") ");
		
		sqlcmd.append(pi.order).append(" ");
		sqlcmd.append(pi.sort_by).append(" ");
		// LIMIT is always appended here. With a limit of -1, SQLite treats the negative value as
		// no upper bound.
		sqlcmd.append(" limit ").append(pi.limit).append(" offset ").append(pi.offset);
		
		Cursor cur = MeetingSqliteHelper.getInstance().querySql(sqlcmd.toString());
				try{
					if (null!=cur)
					{
						if (cur.getCount()>0)
						{
							cur.moveToFirst();
							while (!cur.isAfterLast())
							{
								// Only the first column is read, so datalist gets one time string
								// per note in the order given by pi.
								datalist.add(cur.getString(0));
								cur.moveToNext();
							}
						}
					}
				}catch(Exception e){
					ireturn = R.string.get_timelist_error;
				}finally{
					PubFunction.CloseCursor(cur);
				}
		return ireturn;
	}
	
	/**
	 * 获取笔记的数量
	 * @param catalog_id
	 * @return
	 */
	public int GetNoteListCount(String catalog_id)
	{
		// Counts with no keyword filter.
		return GetNoteListCount(catalog_id,null);
	}
	
	/**
	 * 获取笔记的数量
	 * @param catalog_id
	 * @return
	 */
	public int GetNoteListCount(String catalog_id,String keyWord)
	{
		// Counting is delegated to OperNoteInfo for the current user.
		return OperNoteInfo.getInstance().GetNoteListCount(DataController.getInstance().getUid(), catalog_id, keyWord);
	}
	
	/**
	 * 获取笔记的基本信息及item列表，第一个item放在列表首位
	 * @param note
	 * @return
	 */
	public int GetNoteInfo(Context ctx,NoteInfo note)
	{
		// The OperNoteInfo result is kept unless reading the items throws, in which case
		// get_noteinfo_error replaces it.
		int ireturn = OperNoteInfo.getInstance().GetNoteInfo(note.note_id, note);
		
		if (note.items==null)
		{
			note.items = new ArrayList<ItemInfo>();
		}
		else
		{
			note.items.clear();
		}
		
		StringBuilder sqlcmd = new StringBuilder();
		
		sqlcmd.append("select * from tb_item_info ");
		// Only items not marked deleted are read, in cursor order.
		sqlcmd.append("where note_id='").append(escapeSqlText(note.note_id)).append("' ");
		sqlcmd.append(" and delete_state = ").append(Const.DELETE_STATE.NORMAL);
		
		Cursor cur = MeetingSqliteHelper.getInstance().querySql(sqlcmd.toString());
		try{
			if (null!=cur)
			{
				if (cur.getCount()>0)
				{
					cur.moveToFirst();
					ItemInfo firstItem = new ItemInfo();
					while (!cur.isAfterLast())
					{
						ItemInfo obj = new ItemInfo();
						obj.LoadFormCursor(cur);
						
						// edit_state is reset to NORMAL in memory, so the editor starts from a
						// clean state.
						obj.edit_state = Const.EDIT_STATE.NORMAL;
						
						// Items whose file is missing are left out of note.items entirely.
						if (OperItemInfo.getInstance().fileExists(ctx, obj)){
							// The item whose id equals note.firstItem is passed to
							// firstItem.itemCloneTo instead of being appended. firstItem is then
							// placed at index 0, which ConvertToHTML and _ModifyNote treat as the
							// body.
							if(obj.item_id.equals(note.firstItem)){
								firstItem.itemCloneTo(obj);
							} else {
								note.items.add(obj);
							}
						}
						cur.moveToNext();
					}
					// When at least one row exists, a blank ItemInfo still goes to index 0 if no
					// row matched firstItem or its file was missing. An empty cursor leaves items
					// empty.
					note.items.add(0, firstItem);
				}
			}
		}catch(Exception e){
			ireturn = R.string.get_noteinfo_error;
		}finally{
			PubFunction.CloseCursor(cur);
		}
		
		return ireturn;
	}

	/**
	 * 获取各内容列表数量
	 * @param itemtype -1表示全部
	 * @return
	 */
	public int GetItemInfoListCount(long user_id,String note_id,int itemtype)
	{
		// -1 as itemtype counts every type.
		return OperItemInfo.getInstance().GetItemInfoListCount(user_id, note_id,itemtype);
	}
	
	/**
	 * 获取笔记的item列表
	 * @param note_id
	 * @return
	 */
	public int GetItemInfoList(String note_id,int itemtype,List<ItemInfo> list)
	{
		// Delegates to OperItemInfo and returns its result.
		return OperItemInfo.getInstance().GetItemInfoList(note_id,itemtype, list);
	}

	/**
	 * 修改文本笔记
	 * @param note
	 * @return
	 */
	public int ModifyTextNote(NoteInfo note)
	{
		// Marks the note as text and queues it before the shared update path.
		note.note_type = 12;
		note.file_ext = "txt";
		note.sync_state = 1;
		return _ModifyNote(note);
	}
	
	/**
	 * 修改HTML笔记
	 * @param note
	 * @return
	 */
	public int ModifyHtmlNote(NoteInfo note)
	{
		// note_type is left as it is; only ConvertTxtToHtml changes a note's type to 3.
		note.sync_state = 1;
		note.file_ext = "html";
		return _ModifyNote(note);
	}
	
	private ItemInfo _getItem(List<ItemInfo> items,String item_id)
	{
		// Linear search by item_id. Returns null when no item matches.
		ItemInfo it = null;
		int isize = items.size();
		for (int i = 0;i<isize;i++)
		{
			ItemInfo item = items.get(i);
			if (item.item_id.equals(item_id))
			{
				it = item;
				break;
			}
		}
		return it;
	}
	
	/**
	 * 修改笔记对象中的标题、文本
	 * @param note
	 * @return
	 */
	private int _ModifyNote(NoteInfo note)
	{
		int ireturn = 0;
		long user_id = DataController.getInstance().getUid();
		
		MeetingSqliteHelper.getInstance().beginTransaction();
		try {
			// items[0] is taken as the first item, so an empty list throws and is reported as
			// modify_note_error.
			note.firstItem = note.items.get(0).item_id;
			note.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			note.note_size = 0;
			
			ItemInfo item = note.items.get(0);
			// Only the first item is written, and only when the editor marked it EDITED; the other
			// items are not touched here.
			if (item.edit_state==Const.EDIT_STATE.EDITED){
				item.modify_time = note.modify_time;
				item.user_id = user_id;
				item.sync_state = 1;
				ireturn = OperItemInfo.getInstance().UpdateItemInfo(item);
			}
			
			// This result replaces the item update's result, so the code given to endTransaction
			// is the note update's.
			ireturn = OperNoteInfo.getInstance().UpdateNoteInfo(note);
			
		} catch (Exception e){
			e.printStackTrace();
			ireturn = R.string.modify_note_error;
			
		} finally {
			MeetingSqliteHelper.getInstance().endTransaction(ireturn);
		}
		
		return ireturn;
	}

	
	/**
	 * 删除item，已在服务器上的置为delete，否则直接删除
	 * @param item
	 * @return
	 */
	public int deleteItem(ItemInfo item)
	{
		int ireturn = 0;
		// An item never uploaded (curr_ver 0 or below) is deleted outright. Otherwise it is marked
		// deleted and queued, and _UpLoadItems removes it locally after the server accepts it.
		if(item.curr_ver <= 0)
		{
			ireturn = OperItemInfo.getInstance().DeleteItem(item.item_id,item.note_id);
		}
		else
		{
			item.delete_state = Const.DELETE_STATE.DELETE;
			item.sync_state = 1;
			item.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			ireturn = OperItemInfo.getInstance().UpdateItemInfo(item);
		}
		
		return ireturn;
	}
	
	
	/**
	 * 删除该笔记，如果已经是服务器上的则置为delete，否则直接删除
	 * @param note
	 */
	private int _DeleteNote(NoteInfo note)
	{
		long user_id = DataController.getInstance().getUid();
		
		// Notes never uploaded are removed with their items. The items are deleted only when the
		// note delete returns 0.
		if (note.curr_ver<=0)
		{
			//先删除笔记，再删除item
			if (OperNoteInfo.getInstance().DeleteNote(note.note_id)==0)
			{
				OperItemInfo.getInstance().DeleteItemByNoteId(note.note_id);
			}
		}
		else
		{
			// Uploaded notes are marked deleted and queued, and their items are marked deleted as
			// well, so both reach the server on the next upload.
			note.delete_state = Const.DELETE_STATE.DELETE;
			note.sync_state = 1;
			note.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			if (OperNoteInfo.getInstance().UpdateNoteInfo(note)==0)
			{
				OperItemInfo.getInstance().updateItem2DeleteByNoteId(note.note_id);
			}
		}
		
		//删除共享
		List<CatalogShare> list = new ArrayList<CatalogShare>();
		// Shares, note–tag links and comments of the note are removed next, each through its own
		// delete method, which again picks marking or removal by curr_ver. The loops run only when
		// the list call returns a count above 0.
		int ireturn = getCatalogShareList(user_id, "", note.note_id, list);
		StringBuilder receive = new StringBuilder();
		if (ireturn>0)
		{
			for (CatalogShare share:list)
			{
				ireturn = deleteCatalogShare(share,receive);
			}
		}
		
		//删除tagx
		List<NoteXTag> xlist = new ArrayList<NoteXTag>();
		ireturn = getNoteXTagList(user_id, note.note_id, xlist);
		if (ireturn>0)
		{
			for (NoteXTag x:xlist)
			{
				ireturn = deleteNoteXTag(x,receive);
			}
		}
		
		//删除评论
		List<CommentInfo> clist = new ArrayList<CommentInfo>();
		ireturn = getCommentList(note.note_id, clist);
		if (ireturn>0)
		{
			for (CommentInfo c:clist)
			{
				ireturn = deleteComment(c,receive);
			}
		}
		
		// The value returned comes from the comment step alone: the last deleteComment result when
		// comments were found, otherwise what getCommentList returned. The note and item results
		// are not returned.
		return ireturn;
	}
	
	/**
	 * 被删除了共享之后，将该笔记删除
	 * @param note
	 * @return
	 */
	public int DeleteNoteByShare(NoteInfo note)
	{
		long user_id = DataController.getInstance().getUid();
		// The delete fields are set on the object, but the row is then removed outright whatever
		// its curr_ver, together with its items.
		note.delete_state = Const.DELETE_STATE.DELETE;
		note.sync_state = 1;
		note.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
		if (OperNoteInfo.getInstance().DeleteNote(note.note_id)==0)
		{
			OperItemInfo.getInstance().DeleteItemByNoteId(note.note_id);
		}
		
		//删除共享
		CatalogShare share = OperCatalogShare.getInstance().getCatalogShareInfo(note.note_id, user_id, "", note.user_id, "");
		return deleteCatalogShare(share,new StringBuilder());
	}
	
	/**
	 * 删除该笔记，如果已经是服务器上的则置为delete，否则直接删除
	 * @param note
	 */
	public int DeleteNote(NoteInfo note)
	{
		return this._DeleteNote(note);
	}
	
	/**
	 * 批量删除笔记
	 * @param notes
	 * @return
	 */
	public int DeleteNoteList(HashSet<NoteInfo> notes)
	{
		int ireturn = 0;
		// Stops at the first non-zero result. HashSet iteration order is unspecified, so which
		// notes were already deleted at that point cannot be predicted.
		Iterator<NoteInfo> it = notes.iterator();
		while (it.hasNext())
		{
			NoteInfo note = it.next();
			ireturn = this._DeleteNote(note);
			if (ireturn!=0)
				break;
		}
		return ireturn;
	}
	
	/**
	 * 由体验版变为正式版，将体验版(用户id为0)的笔记、item、版本信息和文件迁移到正式用户下
	 * @param user
	 * @param receive
	 * @return
	 */
	private int _doExperienceToFormal(Context ctx,UserInfo user,StringBuilder receive)
	{
		int ireturn = 0;
		
		try {
			long old_user_id = 0;
			DataController.getInstance().getClass();
			old_user_id = 0;//体验版默认为0
			
				// Moves rows of user id 0 to the new uid in a chain: version info, then notes,
				// then items, then files. Each step runs only if the previous one returned 0. Tags
				// are moved separately by changDefaultTag.
				ireturn = OperVersionInfo.getInstance().UpdateUserID(old_user_id,user.getUapUid());
				if (ireturn==0)
				{
					ireturn = OperNoteInfo.getInstance().UpdateUserID(old_user_id, user.getUapUid());
					if(ireturn==0)
					{
						ireturn = OperItemInfo.getInstance().UpdateUserID(old_user_id, user.getUapUid());
						if(ireturn==0)
						{
							ireturn = this._CopyFileToUserDir(ctx, String.valueOf(user.getUapUid()));
						}
					}
				}
			
		} catch (Exception e) {
			// Any exception, including one thrown while copying files, is returned as
			// get_all_catalog_error.
			ireturn = R.string.get_all_catalog_error;
		}
		
		return ireturn;
	}
	
	/**
	 * 登录后，将体验版的笔记本迁移到当前用户下
	 */
	public void changDefaultTag()
	{
		long old_user_id = 0;
		DataController.getInstance().getClass();
		old_user_id = 0;//体验版默认为0
		long new_user_id = DataController.getInstance().getUid();
		
		List<NoteTag> old_tagList = new ArrayList<NoteTag>();  
		// Reads every tag of user 0, because an empty catalog id asks for all of them.
		this.getNoteTagList(old_user_id, "", old_tagList);
		
		int size = old_tagList.size();
		if (size>0)
		{
			for (NoteTag n:old_tagList)
			{
				// A tag with the same name under the new user decides between moving the old tag
				// and merging into the existing one.
				String new_tag_id = OperNoteTag.getInstance().getTagIdByTagName(new_user_id,n.tag_name);
				if (TextUtils.isEmpty(new_tag_id))
				{
					//当前用户下没有同名笔记本
					boolean isDefaultTag = IsDefaultTag(n.tag_id);
					// With no name match, a default tag of user 0 is dropped, since OpenDB seeds
					// defaults for each user. Any other tag is moved to the new user along with
					// its note links.
					if (isDefaultTag)
					{
						OperNoteTag.getInstance().DeleteTagTree(n.user_id, n.tag_id);
					}
					else
					{					
						OperNoteTag.getInstance().UpdateUserID(old_user_id, new_user_id, n.tag_id);
						List<NoteXTag> list = new ArrayList<NoteXTag>();
						OperNoteXTag.getInstance().GetNoteXTagListByTagId(old_user_id, n.tag_id, list);
						if (!list.isEmpty())
						{
							for (NoteXTag nxt:list)
							{
								nxt.user_id = new_user_id;
								OperNoteXTag.getInstance().UpdateNoteXTag(nxt);
							}
						}
					}
				}
				else
				{
					// With a name match, the old tag is dropped and its links are recreated
					// against the existing tag. Example: user 0's tag A and the user's tag B share
					// a name, so link (A, n1) is replaced by (B, n1) under the new uid.
					OperNoteTag.getInstance().DeleteTagTree(old_user_id, n.tag_id);
					List<NoteXTag> list = new ArrayList<NoteXTag>();
					OperNoteXTag.getInstance().GetNoteXTagListByTagId(old_user_id, n.tag_id, list);
					
					if (!list.isEmpty())
					{
						for (NoteXTag nxt:list)
						{
							//删除原tag_id的关联，改为关联同名笔记本
							OperNoteXTag.getInstance().DeleteNoteXTag(nxt.tag_id, nxt.note_id);
							nxt.user_id = new_user_id;
							nxt.tag_id = new_tag_id;
							OperNoteXTag.getInstance().InsertNoteXTag(nxt);
						}
					}
				}
			}
		}
	}
	
	/*
	 * 由体验版变为正式版，将用户0目录下的文件移动到新用户目录
	 */
	private int _CopyFileToUserDir(Context ctx,String uid)
	{
		StringBuilder sbPath = new StringBuilder();
		// Reads the document folder of user "0". If it does not exist, listFiles returns null, the
		// length access throws, and the caller turns that into its error code.
		int ireturn = PubFunction.getNoteDocumentPath( ctx, "0", sbPath);
		if (ireturn!=0) return ireturn;
		
		File f = new File(sbPath.toString());
		File[] fileList = f.listFiles();
		int ilen = fileList.length;
		// An empty folder returns 0 with nothing copied.
		if (ilen>0)
		{
			sbPath.delete(0, sbPath.length());			
			ireturn = PubFunction.getNoteDocumentPath( ctx, uid, sbPath);
			if (ireturn!=0) return ireturn;
			
			for (int i=0;i<ilen;i++)
			{
				File srcFile = fileList[i];
				// The destination is the new user's path with the file name appended directly.
				File destFile = new File(sbPath.toString()+srcFile.getName());
				
				// The source is deleted only after a successful copy, so files that fail to copy
				// stay under user 0.
				if (FileFun.CopyFile(fileList[i], destFile))
				{
					FileFun.DeleteFile(srcFile);
				}
			}
		}
		return ireturn;
	}
	
	/**
	 * 根据用户id和catalog_id获取笔记本的条数
	 * @return
	 */
	private int _GetUserTagCntByCatalogID(long user_id,String catalog_id)
	{
		int icount = 0;
		StringBuilder sqlcmd = new StringBuilder();
		// Same count as getNoteTagCount, narrowed to one catalog, with the catalog id quoted and
		// escaped.
		sqlcmd.append("select count(*) from tb_tag_tree where user_id=").
		append(user_id);
		sqlcmd.append(" and catalog_id = '"+escapeSqlText(catalog_id)+"'");
		
		Cursor cur = MeetingSqliteHelper.getInstance().querySql(sqlcmd.toString());
		try{
			if (null!=cur)
			{
				if (cur.getCount()>0)
				{
					cur.moveToFirst();
					icount = cur.getInt(0);
				}
			}
		}finally{
			PubFunction.CloseCursor(cur);
		}
		
		return icount;
	}
	
	
	private void _SetSyncProgress(Context mContext,Handler messageHandler,int iMax,int iProgress,int ires)
	{
		// Does nothing without a handler. Otherwise it sends a message whose arg1 is the
		// percentage of iProgress over iMax; 2 of 4 gives 50. ires above 0 also attaches a
		// resource string as obj.
		if(messageHandler!=null)
        {       	
			Message m = new Message();
			if (ires>0)
				m.obj = PubFunction.getResourcesString(mContext, ires);
			
        	m.what = 258;
        	// iMax of 0 makes the float division infinite or NaN, which the cast turns into
        	// Integer.MAX_VALUE or 0.
        	m.arg1 = (int)( ( 1.0f*iProgress/iMax )*100 );//用arg1表示第一进度条
			messageHandler.sendMessage(m);
        }
	}
	
	private void _SetSyncSecondProgress(Context mContext,Handler messageHandler,int iMax,int iProgress,int ires)
	{
		// Same message as _SetSyncProgress, with the percentage in arg2; 3 of 4 items gives 75.
		if(messageHandler!=null)
        {       	
			Message m = new Message();
			if (ires>0)
				m.obj = PubFunction.getResourcesString(mContext, ires);
			
        	m.what = 258;
        	m.arg2 = (int)( ( 1.0f*iProgress/iMax )*100 );//用arg2表示第二进度条
			messageHandler.sendMessage(m);
        }
	}
	
	/**---------------------------------------------------------------------------**/
	/**								以下提供给同步调用									**/
	/**---------------------------------------------------------------------------**/
	
	/**
	 * 下载笔记总方法
	 * @param mContext 上下文
	 * @param catalog_id 基础笔记本id
	 * @param messageHandler 同步信息提示，可为null
	 * @param receive 服务器返回消息
	 * @return 最后一次下载的笔记数量
	 */
	public int DownLoadNoteList(Context mContext,String catalog_id,Handler messageHandler,StringBuilder receive)
	{
		// Same paging loop as downNoteTag, applied to the note table and narrowed by catalog_id.
		// Returns the size of the last page, or 0 when the versions already matched.
		long user_id = DataController.getInstance().getUid();
		int maxFromLocal = OperVersionInfo.getInstance().GetMaxVersion(user_id,OperNoteInfo.getInstance().tableName,Const.VERSION_TYPE.FROM_LOCAL);
		int maxFromSerVer = OperVersionInfo.getInstance().GetMaxVersion(user_id,OperNoteInfo.getInstance().tableName,Const.VERSION_TYPE.FROM_SERVER);
		
		int ireturn = 0;
		while (maxFromLocal<maxFromSerVer)
		{
			ireturn = downNoteList(mContext,user_id,catalog_id,maxFromLocal,maxFromSerVer,receive);
			if (ireturn>0)
			{
				maxFromLocal = OperVersionInfo.getInstance().GetMaxVersion(user_id,OperNoteInfo.getInstance().tableName,Const.VERSION_TYPE.FROM_LOCAL);
			}
			else
			{
				break;
			}
		}
		
		return ireturn;
	}
	
	/**
	 * 下载笔记
	 * @param fromVer
	 * @param toVer
	 * @return 本次下载的数量
	 */
	private int downNoteList(Context mContext,long user_id,String catalog_id,int fromVer,int toVer,StringBuilder receive)
	{
		List<NoteInfo> noteList = new ArrayList<NoteInfo>();
		noteList.clear();
		// One page of up to 20 notes between fromVer and toVer. The call's result code is not
		// checked.
		meetingCom.getInstance(mContext).downNote(noteList,catalog_id,fromVer,toVer,20,receive);
		
		int size = noteList.size();
		if (size>0)
		{
			List<Integer> verList = new ArrayList<Integer>();
			for (int i=0;i<size;i++)
			{
				NoteInfo note = noteList.get(i);
				// A known note marked deleted loses only its note row here; its items are left
				// alone. An unknown deleted note is skipped.
				if (OperNoteInfo.getInstance().IsExists(note.user_id,note.note_id))
				{
					if (note.delete_state==Const.DELETE_STATE.DELETE)
					{
						//for down-up-down
						OperNoteInfo.getInstance().DeleteNote(note.note_id);
					}
					else
					{
						OperNoteInfo.getInstance().UpdateNoteInfo(note);
					}
				}
				else
				{
					if (note.delete_state==Const.DELETE_STATE.DELETE)
					{
						
					}
					else
					{
						OperNoteInfo.getInstance().InsertNoteInfo(note);
					}
				}
				
				// Every row's version counts toward the recorded FROM_LOCAL mark, skipped rows
				// included.
				verList.add(note.curr_ver);
			}
			
			if (!verList.isEmpty())
			{
				int max_curr_ver = Collections.max(verList);
				OperVersionInfo.getInstance().insertOrUpdateVersionInfo(DataController.getInstance().getUid(),
						OperNoteInfo.getInstance().tableName,max_curr_ver,Const.VERSION_TYPE.FROM_LOCAL);
			}
		}
		
		return size;
	}
	
	/**
	 * 批量下载笔记
	 * @param mContext 上下文
	 * @param noteIdList 笔记ID
	 * @param receive 服务器消息
	 * @return 0成功，列表为空时返回-1
	 */
	public int batchDownNote(Context mContext,List<String> noteIdList,StringBuilder receive)
	{
		// A null or empty id list returns -1 without any request.
		if (null!=noteIdList&&noteIdList.size()>0)
		{
			int ireturn = 0;
			JSONArray array = new JSONArray();
			for (String note_id:noteIdList)
			{
				array.put(note_id);
			}
			ireturn =  meetingCom.getInstance(mContext).batchDownNote(array, receive);
			if (ireturn==0)
			{
				List<NoteInfo> list = new ArrayList<NoteInfo>();
				try {
					// A reply that does not parse, or has no "items" array, is only logged,
					// leaving list empty; the download code, 0 here, is then returned.
					JSONObject json = new JSONObject(receive.toString());
					if (null!=json)
					{
						JSONArray temp = new JSONArray();
						temp = json.getJSONArray("items");
						if(temp!=null){
							for (int i = 0; i < temp.length(); i++) {
								JSONObject item = temp.getJSONObject(i);
								NoteInfo note = new NoteInfo();
								
								note.loadFromJson(item);
								// Downloaded notes are stored as synced and unedited, so they do
								// not come back through _getEditedNotes.
								note.sync_state = 0;
								note.edit_state = Const.EDIT_STATE.NORMAL;
								list.add(note);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (!list.isEmpty())
				{
					for (NoteInfo note:list)
					{
						if (OperNoteInfo.getInstance().IsExists(note.user_id,note.note_id))
						{
							if (note.delete_state==Const.DELETE_STATE.DELETE)
							{
								//for down-up-down
								OperNoteInfo.getInstance().DeleteNote(note.note_id);
							}
							else
							{
								OperNoteInfo.getInstance().UpdateNoteInfo(note);
							}
						}
						else
						{
							if (note.delete_state==Const.DELETE_STATE.DELETE)
							{
								
							}
							else
							{
								OperNoteInfo.getInstance().InsertNoteInfo(note);
							}
						}
						
						//先下item
						this.downLoadItemInfoList(mContext, note.user_id, note.note_id, -1, -1,null, receive,true);
						// The note is reloaded from the database so its item list is rebuilt with
						// the first item at index 0 before resort runs. The last GetNoteInfo
						// result is what gets returned.
						ireturn = this.GetNoteInfo(mContext, note);
						//排序
						DataController.getInstance().resort(note);
					}
					return ireturn;
				}
				else
				{
					return ireturn;
				}
			}
			else
			{
				return ireturn;
			}
		}
		return -1;
		
	}
	
	/**
	 * 上传笔记信息总方法
	 * @param mContext 上下文
	 * @param messageHandler 同步信息，可为null
	 * @param receive 服务器返回消息
	 * @return 0成功
	 */
	public int _UpLoadNotes(Context mContext,Handler messageHandler,StringBuilder receive)
	{
		long user_id = DataController.getInstance().getUid();
		// receive is emptied so replies from an earlier step do not leak into this one.
		receive.delete(0, receive.length());
		//先传附件，后同步信息
		_SetSyncProgress(mContext,messageHandler,4,1,R.string.uploading_items);
		
		// Item files go first, reported as progress step 1 of 4 (25 percent). Only when that pass
		// returns 0 are pending items read again and sent once more without progress messages.
		List<ItemInfo> items = _getEditedItems(user_id,"");
		int ireturn = this._UpLoadItems(mContext, items, messageHandler, receive);
		//成功后重新获取未同步的item再上传一次
		if (ireturn==0)
		{
			items = _getEditedItems(user_id,"");
			ireturn = this._UpLoadItems(mContext, items, null, receive);
		}
		
		// Notes are sent at step 2 of 4 (50 percent). A failing note does not stop the loop; the
		// result of the last note is returned, or the item result when no note is pending.
		List<NoteInfo> noteList = _getEditedNotes(user_id);
		_SetSyncProgress(mContext,messageHandler,4,2,R.string.uploading_notes);
		if (noteList!=null&&noteList.size()>0)
		{
			for (int i =0;i<noteList.size();i++)
			{
				NoteInfo note = noteList.get(i);
				ireturn = this._uploadSingleNoteInfo(mContext, user_id, note, receive);
			}
		}
		
		return ireturn;
	}
	
	//upload Single note info
	public int _uploadSingleNoteInfo(Context mContext,long user_id,NoteInfo note,StringBuilder receive)
	{
		int ireturn = meetingCom.getInstance(mContext).upLoadNote(note, receive);
		try {
			if (ireturn==0)
			{
				JSONObject json = new JSONObject(receive.toString());
				// Any other code leaves ireturn at 0 and the row still pending, so it is sent
				// again on the next upload.
				if (json.getInt("code")==200)
				{
					int share_ver = json.optInt("share_ver");
					// When the server reports a share version, the note's shares are updated and
					// both share marks are set to that version for note.user_id, so the next share
					// download does not fetch that change again.
					if (share_ver>0)
					{
						//服务器返回共享版本时，更新本地共享及其版本号
						OperCatalogShare.getInstance().updateCatalogShareFromNote(note.note_id,share_ver);
						
						OperVersionInfo.getInstance().insertOrUpdateVersionInfo(note.user_id, OperCatalogShare.getInstance().tableName,share_ver,Const.VERSION_TYPE.FROM_SERVER);
						OperVersionInfo.getInstance().insertOrUpdateVersionInfo(note.user_id, OperCatalogShare.getInstance().tableName,share_ver,Const.VERSION_TYPE.FROM_LOCAL);
					}
					
					int curr_ver = json.getInt("curr_ver");
					// A deletion accepted by the server is removed locally. Otherwise the edit
					// flag is cleared, the returned curr_ver is stored and the pending state is
					// cleared.
					if( note.delete_state == Const.DELETE_STATE.DELETE){
						
						OperNoteInfo.getInstance().DeleteNote(note.note_id);
					} else {
						
						OperNoteInfo.getInstance().UpdateEditState(note.note_id);
						note.curr_ver = curr_ver;
						ireturn = OperNoteInfo.getInstance().UpdateCurrVer(user_id, note.note_id, curr_ver);
						OperNoteInfo.getInstance().UpdateSynState(user_id, note.note_id);
					}
					
					// Both marks of the note table are set to the returned version, so the note
					// download loop does not re-fetch the user's own upload.
					OperVersionInfo.getInstance().insertOrUpdateVersionInfo(DataController.getInstance().getUid(),
							OperNoteInfo.getInstance().tableName,curr_ver,Const.VERSION_TYPE.FROM_LOCAL);
					OperVersionInfo.getInstance().insertOrUpdateVersionInfo(DataController.getInstance().getUid(),
							OperNoteInfo.getInstance().tableName,curr_ver,Const.VERSION_TYPE.FROM_SERVER);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A reply without code or curr_ver throws and gives json_error; any share update made
			// before that point stays.
			ireturn = R.string.json_error;
		}
		return ireturn;
	}
	
	/**
	 * 同步笔记本标签
	 * @param mContext
	 * @param messageHandler
	 * @param receive
	 * @return
	 */
	public int _UpLoadNoteTag(Context mContext,Handler messageHandler,StringBuilder receive)
	{
		long user_id = DataController.getInstance().getUid();
		receive.delete(0, receive.length());
		
		int ireturn = 0;
		// Every pending tag of the user is sent, including tags marked deleted. A failure does not
		// stop the loop, and the last tag's result is returned.
		List<NoteTag> tagList = getUnSynNoteTag(user_id);
		if (tagList!=null&&tagList.size()>0)
		{
			for (int i =0;i<tagList.size();i++)
			{
				NoteTag tag = tagList.get(i);
				ireturn = meetingCom.getInstance(mContext).upLoadNoteTag(tag, receive);
				try {
					if (ireturn==0)
					{
						JSONObject json = new JSONObject(receive.toString());
						if (json.getInt("code")==200)
						{
							int curr_ver = json.getInt("curr_ver");
							// An accepted deletion removes the tag tree locally; any other
							// accepted tag gets its new curr_ver, and its edit and pending flags
							// are cleared.
							if( tag.delete_state == Const.DELETE_STATE.DELETE)
							{
								OperNoteTag.getInstance().DeleteTagTree(tag.user_id, tag.tag_id);
							}
							else
							{
								OperNoteTag.getInstance().UpdateEditState(tag.tag_id);
								ireturn = OperNoteTag.getInstance().UpdateCurrVer(tag.user_id, tag.tag_id, curr_ver);
								OperNoteTag.getInstance().UpdateSynState(user_id, tag.tag_id);
							}
							
							// Both marks of the tag table are set to the returned version so the
							// next tag download skips this change.
							OperVersionInfo.getInstance().insertOrUpdateVersionInfo(DataController.getInstance().getUid(),
									OperNoteTag.getInstance().tableName,curr_ver,Const.VERSION_TYPE.FROM_LOCAL);
							OperVersionInfo.getInstance().insertOrUpdateVersionInfo(DataController.getInstance().getUid(),
									OperNoteTag.getInstance().tableName,curr_ver,Const.VERSION_TYPE.FROM_SERVER);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ireturn = R.string.json_error;
				}
			}
		}
		
		return ireturn;
	}
	
	/**
	 * 同步笔记和标签关系
	 * @param mContext
	 * @param messageHandler
	 * @param receive
	 * @return
	 */
	public int _UpLoadNoteXTag(Context mContext,Handler messageHandler,StringBuilder receive)
	{
		long user_id = DataController.getInstance().getUid();
		receive.delete(0, receive.length());
		// Every pending link of the user is sent through the list uploader.
		List<NoteXTag> list = getUnSynNoteXTag(user_id);
		
		return this._uploadSingleNoteXTag(mContext, user_id, list, receive);
	}
	
	//upload NoteXTag list
	public int _uploadSingleNoteXTag(Context mContext,long user_id,List<NoteXTag> list,StringBuilder receive)
	{
		int ireturn = 0;
		if (list!=null&&list.size()>0)
		{
			// The first outgoing link carries the server mark of the link table as its curr_ver.
			// After each accepted upload the returned version takes its place. Example: server
			// mark 40, the first reply gives 41, so the second link is sent with 41.
			int max_ver = OperVersionInfo.getInstance().GetMaxVersion(DataController.getInstance().getUid(),
					OperNoteXTag.getInstance().tableName,Const.VERSION_TYPE.FROM_SERVER);
			
			for (int i =0;i<list.size();i++)
			{
				NoteXTag item = list.get(i);
				item.curr_ver = max_ver;
				ireturn = meetingCom.getInstance(mContext).upLoadNoteXTag(item, receive);
				try {
					if (ireturn==0)
					{
						JSONObject json = new JSONObject(receive.toString());
						if (json.getInt("code")==200)
						{
							int curr_ver = json.getInt("curr_ver");
							// An accepted deletion removes the link locally; otherwise its
							// curr_ver is stored and its pending flag cleared.
							if( item.delete_state == Const.DELETE_STATE.DELETE)
							{
								OperNoteXTag.getInstance().DeleteNoteXTag(item.tag_id, item.note_id);
							}
							else
							{
								ireturn = OperNoteXTag.getInstance().UpdateCurrVer(user_id, item.tag_id, item.note_id, curr_ver);
								OperNoteXTag.getInstance().UpdateSynState(user_id, item.tag_id, item.note_id);
							}
								
							OperVersionInfo.getInstance().insertOrUpdateVersionInfo(DataController.getInstance().getUid(),
									OperNoteXTag.getInstance().tableName,curr_ver,Const.VERSION_TYPE.FROM_LOCAL);							
							OperVersionInfo.getInstance().insertOrUpdateVersionInfo(DataController.getInstance().getUid(),
									OperNoteXTag.getInstance().tableName,curr_ver,Const.VERSION_TYPE.FROM_SERVER);
							
							max_ver = curr_ver;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ireturn = R.string.json_error;
				}
			}
		}
		
		return ireturn;
	}
	
	/**
	 * 上传笔记共享关系
	 * @param mContext
	 * @param messageHandler
	 * @param receive
	 * @return
	 */
	public int _UpLoadCatalogShare(Context mContext,Handler messageHandler,StringBuilder receive)
	{
		long user_id = DataController.getInstance().getUid();
		receive.delete(0, receive.length());
		// Pending shares are those the user owns or that were shared to the user.
		List<CatalogShare> list = getUnSynCatalogShare(user_id);
		
		return this._UpLoadSingleNoteCatalogShare(mContext, list, receive);
	}
	
	public int _UpLoadSingleNoteCatalogShare(Context mContext,List<CatalogShare> list,StringBuilder receive)
	{
		int ireturn = 0;
		if (list!=null&&list.size()>0)
		{
			// Same version chaining as _uploadSingleNoteXTag: each share is sent with the latest
			// server version the loop knows.
			int max_ver = OperVersionInfo.getInstance().GetMaxVersion(DataController.getInstance().getUid(),
					OperCatalogShare.getInstance().tableName,Const.VERSION_TYPE.FROM_SERVER);
			
			for (int i =0;i<list.size();i++)
			{
				CatalogShare item = list.get(i);
				item.curr_ver = max_ver;
				ireturn = meetingCom.getInstance(mContext).upLoadCatalogShare(item, receive);
				try {
					if (ireturn==0)
					{
						JSONObject json = new JSONObject(receive.toString());
						if (json.getInt("code")==200)
						{
							int curr_ver = json.getInt("curr_ver");
							// An accepted deletion removes the share by all five keys.
							if((item.delete_state == Const.DELETE_STATE.DELETE))
							{
								OperCatalogShare.getInstance().DeleteCatalogShare(item.user_id,
										item.shared_to,item.note_id,item.contact,item.share_to_name);
							}
							else
							{
								// The version update uses the shared_to returned by the server,
								// while UpdateSynState matches the local item.shared_to. A reply
								// without shared_to throws and gives json_error.
								long shared_to = json.getLong("shared_to");
								ireturn = OperCatalogShare.getInstance().UpdateCurrVer(item.user_id,shared_to, item.note_id, item.contact, curr_ver);
								OperCatalogShare.getInstance().UpdateSynState(item.user_id,
										item.shared_to,item.contact,item.note_id);
							}
							
							OperVersionInfo.getInstance().insertOrUpdateVersionInfo(DataController.getInstance().getUid(),
									OperCatalogShare.getInstance().tableName,curr_ver,Const.VERSION_TYPE.FROM_LOCAL);							
							OperVersionInfo.getInstance().insertOrUpdateVersionInfo(DataController.getInstance().getUid(),
									OperCatalogShare.getInstance().tableName,curr_ver,Const.VERSION_TYPE.FROM_SERVER);
							
							max_ver = curr_ver;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ireturn = R.string.json_error;
				}
			}
		}
		return ireturn;
	}
	
	/**
	 * 同步评论
	 * @param mContext
	 * @param messageHandler
	 * @param receive
	 * @return
	 */
	public int _UpLoadCommentInfo(Context mContext,Handler messageHandler,StringBuilder receive)
	{
		long user_id = DataController.getInstance().getUid();
		receive.delete(0, receive.length());
		// Pending comments are those created by the user, on any note.
		List<CommentInfo> list = getUnSynCommentInfo(user_id,"");
		
		return this._UpLoadSingleNoteCommentInfo(mContext, user_id,list, receive);
	}
	
	
	//upload CommentInfo list
	public int _UpLoadSingleNoteCommentInfo(Context mContext,long user_id,List<CommentInfo> list,StringBuilder receive)
	{
		int ireturn = 0;
		if (list!=null&&list.size()>0)
		{		
			// Comments are sent one at a time with no version chaining. A failure does not stop
			// the loop, and the last result is returned.
			for (int i =0;i<list.size();i++)
			{
				CommentInfo item = list.get(i);
				ireturn = meetingCom.getInstance(mContext).upLoadComment(item, receive);
				try {
					if (ireturn==0)
					{
						JSONObject json = new JSONObject(receive.toString());
						if (json.getInt("code")==200)
						{
							int curr_ver = json.getInt("curr_ver");
							
							// An accepted deletion removes the comment; otherwise the edit flag is
							// cleared, the new curr_ver stored and the pending flag cleared.
							if( item.delete_state == Const.DELETE_STATE.DELETE)
							{
								OperCommentInfo.getInstance().DeleteCommentInfo(item.comment_id);
							}
							else
							{
								OperCommentInfo.getInstance().UpdateEditState(item.comment_id);
								ireturn = OperCommentInfo.getInstance().UpdateCurrVer(item.comment_id, curr_ver);
								OperCommentInfo.getInstance().UpdateSynState(item.comment_id);
							}
							// Both comment-table marks follow the returned version.
							OperVersionInfo.getInstance().insertOrUpdateVersionInfo(DataController.getInstance().getUid(),
									OperCommentInfo.getInstance().tableName,curr_ver,Const.VERSION_TYPE.FROM_LOCAL);
							OperVersionInfo.getInstance().insertOrUpdateVersionInfo(DataController.getInstance().getUid(),
									OperCommentInfo.getInstance().tableName,curr_ver,Const.VERSION_TYPE.FROM_SERVER);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ireturn = R.string.json_error;
				}
			}
		}
		
		return ireturn;
	}
	
	/*
	 * 获取未同步的笔记列表
	 */
	private List<NoteInfo> _getEditedNotes(long user_id){
		List<NoteInfo> notes = new ArrayList<NoteInfo>();
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select * from tb_note_info");
		
		// Pending notes include those marked deleted, which is how deletions reach the server.
		sqlcmd.append(" where sync_state = 1");
		sqlcmd.append(" and user_id=").append(user_id);
		
		Cursor cur = MeetingSqliteHelper.getInstance().querySql(sqlcmd.toString());
		try {
			if (null != cur) {
				if (0 < cur.getCount()) {
					cur.moveToFirst();
					while (!cur.isAfterLast()) {
						NoteInfo note = new NoteInfo();
						note.LoadFormCursor(cur);
						notes.add(note);
						cur.moveToNext();
					}
				}
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}
		
		return notes;
	}
	
	/*
	 * 获取未同步的item列表
	 */
	private List<ItemInfo> _getEditedItems(long user_id,String	note_id){
		List<ItemInfo> items = new ArrayList<ItemInfo>();
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select *  from tb_item_info ");
		sqlcmd.append(" where sync_state = 1");
		sqlcmd.append(" and user_id=").append(user_id);
		
		// An empty note_id selects pending items of every note of the user.
		if (!StrFun.StringIsNullOrEmpty(note_id)){
			sqlcmd.append(" and note_id = '").
			append(escapeSqlText(note_id)).append("' ");
		}
		
		Cursor cur = MeetingSqliteHelper.getInstance().querySql(sqlcmd.toString());
		try {
			if (null != cur) {
				if (0 < cur.getCount()) {
					cur.moveToFirst();
					while (!cur.isAfterLast()) {
						ItemInfo item = new ItemInfo();
						item.LoadFormCursor(cur);
						items.add(item);
						cur.moveToNext();
					}
				}
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}
		
		return items;
	}
	
	/**
	 * 先调用 _getEditedItems 后使用，用来上传items数据
	 * @param items
	 * @param receive
	 * @return
	 */
	public int _UpLoadItems(Context mContext,List<ItemInfo> items,Handler messageHandler,StringBuilder receive){
		int ireturn = 0;
		int isize = items.size();
		if (isize>0)
		{
			for (int i = 0;i<isize;i++){
				ItemInfo item = items.get(i);
				// Items whose file is missing are skipped without a progress message and stay
				// pending for a later pass.
				if (OperItemInfo.getInstance().fileExists(mContext, item)){					
					// The third argument is true only for a note's first item with the txt
					// extension; every other item is sent with false.
					if(OperNoteInfo.getInstance().GetNoteFirstItem(item.note_id).equals(item.item_id)
							&& item.item_ext.equals("txt")){
						ireturn = meetingCom.getInstance(mContext).UpLoadItem(mContext,item,true,receive);
					} else {
						ireturn = meetingCom.getInstance(mContext).UpLoadItem(mContext,item,false,receive);
					}
					
					if (ireturn == 0)
					{
						// Accepted live items store the returned curr_ver and lose their pending
						// flag. Unlike notes, only the FROM_LOCAL mark of the item table moves
						// here.
						if( item.delete_state != Const.DELETE_STATE.DELETE){
							if (ireturn!=0)
								return ireturn;

							try {
								JSONObject temp = new JSONObject( receive.toString());
								if(temp.getInt("code")==200){
									int curr_ver = temp.getInt("curr_ver");
									item.curr_ver = curr_ver;
									ireturn = OperItemInfo.getInstance().UpdateCurrVer(item.item_id, item.note_id, curr_ver);
									OperItemInfo.getInstance().UpdateSynState(item.item_id, item.note_id);
									OperVersionInfo.getInstance().insertOrUpdateVersionInfo(DataController.getInstance().getUid(),
											OperItemInfo.getInstance().tableName,curr_ver,Const.VERSION_TYPE.FROM_LOCAL);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							// An accepted deletion removes the item row locally.
							OperItemInfo.getInstance().DeleteItem(item.item_id,item.note_id);
						}
					}
					// The percentage counts position in the whole list, so skipped items leave
					// gaps; item 2 of 4 reports 50.
					this._SetSyncSecondProgress(mContext, messageHandler, isize, i+1, 0);
				}
			}
		}
		
		// Returns the last upload or update result, or 0 for an empty list.
		return ireturn;
	}
	
	/*
	 * 获取已编辑需要同步的tag
	 */
	private List<NoteTag> getUnSynNoteTag(long user_id){
		List<NoteTag> tagList = new ArrayList<NoteTag>();
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select *  from tb_tag_tree ");
		// Pending tags include deleted ones and seeded defaults once they have been edited.
		sqlcmd.append(" where sync_state = 1");
		sqlcmd.append(" and user_id=").append(user_id);
		
		Cursor cur = MeetingSqliteHelper.getInstance().querySql(sqlcmd.toString());
		try {
			if (null != cur) {
				if (0 < cur.getCount()) {
					cur.moveToFirst();
					while (!cur.isAfterLast()) {
						NoteTag item = new NoteTag();
						item.LoadFormCursor(cur);
						tagList.add(item);
						cur.moveToNext();
					}
				}
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}
		return tagList;
	}
	
	/*
	 * 获取已编辑需要同步的tagx
	 */
	private List<NoteXTag> getUnSynNoteXTag(long user_id){
		List<NoteXTag> tagList = new ArrayList<NoteXTag>();
		StringBuilder sqlcmd = new StringBuilder();

		sqlcmd.append("select *  from tb_note_x_tag ");
		sqlcmd.append(" where sync_state = 1");
		sqlcmd.append(" and user_id=").append(user_id);
		
		Cursor cur = MeetingSqliteHelper.getInstance().querySql(sqlcmd.toString());
		try {
			if (null != cur) {
				if (0 < cur.getCount()) {
					cur.moveToFirst();
					while (!cur.isAfterLast()) {
						NoteXTag item = new NoteXTag();
						item.LoadFormCursor(cur);
						tagList.add(item);
						cur.moveToNext();
					}
				}
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}
		
		return tagList;
	}
	
	/**
	 * 获取未同步的笔记与taskid关系
	 * @param user_id
	 * @return
	 */
	private List<NoteXTaskId> getUnSynNoteXTaskId(long user_id){
		List<NoteXTaskId> tagList = new ArrayList<NoteXTaskId>();
		StringBuilder sqlcmd = new StringBuilder();
		// Reads the pending note–task links of the user with the same sync_state = 1 rule as the
		// other pending lists.
		sqlcmd.append("select *  from tb_note_x_taskid ");

		sqlcmd.append(" where sync_state = 1");
		sqlcmd.append(" and user_id=").append(user_id);
		
		Cursor cur = MeetingSqliteHelper.getInstance().querySql(sqlcmd.toString());
		try {
			if (null != cur) {
				if (0 < cur.getCount()) {
					cur.moveToFirst();
					while (!cur.isAfterLast()) {
						NoteXTaskId item = new NoteXTaskId();
						item.LoadFormCursor(cur);
						tagList.add(item);
						cur.moveToNext();
					}
				}
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}
		
		return tagList;
	}
	
	/**
	 * 获取未同步的笔记共享
	 * @param user_id
	 * @return
	 */
	public List<CatalogShare> getUnSynCatalogShare(long user_id){
		List<CatalogShare> tagList = new ArrayList<CatalogShare>();
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select *  from tb_catalog_share ");
		sqlcmd.append(" where sync_state = 1");
		//我共享给别人的，或者是别人共享给我的
		sqlcmd.append(" and ( user_id=").append(user_id);
		sqlcmd.append(" or shared_to=").append(user_id);
		sqlcmd.append(" )");
		
		Cursor cur = MeetingSqliteHelper.getInstance().querySql(sqlcmd.toString());
		try {
			if (null != cur) {
				if (0 < cur.getCount()) {
					cur.moveToFirst();
					while (!cur.isAfterLast()) {
						CatalogShare item = new CatalogShare();
						item.LoadFormCursor(cur);
						tagList.add(item);
						cur.moveToNext();
					}
				}
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}
		
		return tagList;
	}
	
	/**
	 * 获取未同步的评论列表
	 * @param user_id
	 * @return
	 */
	private List<CommentInfo> getUnSynCommentInfo(long user_id,String note_id){
		List<CommentInfo> tagList = new ArrayList<CommentInfo>();
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select *  from tb_comment_info ");
		sqlcmd.append(" where sync_state = 1");
		// Pending comments are matched by creator_id, not user_id.
		sqlcmd.append(" and creator_id=").append(user_id);
		if (!TextUtils.isEmpty(note_id))
		{
			sqlcmd.append(" and note_id='").append(escapeSqlText(note_id)+"'");
		}
		
		Cursor cur = MeetingSqliteHelper.getInstance().querySql(sqlcmd.toString());
		try {
			if (null != cur) {
				if (0 < cur.getCount()) {
					cur.moveToFirst();
					while (!cur.isAfterLast()) {
						CommentInfo item = new CommentInfo();
						item.LoadFormCursor(cur);
						tagList.add(item);
						cur.moveToNext();
					}
				}
			}
		} finally {
			PubFunction.CloseCursor(cur);
		}
		
		return tagList;
	}
	
	/**
	 * 下载笔记item列表
	 * @param mContext
	 * @param note_id
	 * @param task
	 * @param receive
	 * @return
	 */
	public int _DownLoadItemList(Context mContext,String note_id,AsyncTask<Void,Void,Integer>  task,StringBuilder receive)
	{
		long user_id = DataController.getInstance().getUid();
		int maxFromLocal = OperVersionInfo.getInstance().GetMaxVersion(user_id,OperItemInfo.getInstance().tableName,Const.VERSION_TYPE.FROM_LOCAL);
		int maxFromSerVer = OperVersionInfo.getInstance().GetMaxVersion(user_id,OperItemInfo.getInstance().tableName,Const.VERSION_TYPE.FROM_SERVER);
		// Starts at -1, so a call with both marks already equal returns -1.
		int ireturn = -1;
		while (maxFromLocal<maxFromSerVer)
		{
			ireturn = downLoadItemInfoList(mContext,user_id,note_id,maxFromLocal,maxFromSerVer,task,receive,false);
			// A failed download ends the loop and its code is returned; the next sync tries again.
			if (ireturn!=0)
				break ;
			
			// The local mark is re-read after each successful page, because the private method
			// raised it.
			maxFromLocal = OperVersionInfo.getInstance().GetMaxVersion(user_id,OperItemInfo.getInstance().tableName,Const.VERSION_TYPE.FROM_LOCAL);
			
			//判断是否全部下载完成
			if (!TextUtils.isEmpty(receive))
			{
				try {
					JSONObject json = new JSONObject(receive.toString());
					// optInt returns 0 when "total" is missing, so a reply without that field also
					// ends the loop.
					int	totals = json.optInt("total");
					if (totals==0)
						break;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return ireturn;
	}
	
	/**
	 * 下载笔记item列表
	 * @param mContext 上下文
	 * @param user_id 用户id
	 * @param note_id 笔记id
	 * @param fromVer 开始版本
	 * @param toVer 结束版本
	 * @param task 异步任务
	 * @param receive 服务器返回信息
	 * @param isGetItemFromOtherShare 为true时不更新本地版本号
	 * @return 0成功
	 */
	private int downLoadItemInfoList(Context mContext,long user_id,String note_id,int fromVer,int toVer,AsyncTask<Void,Void,Integer>  task,StringBuilder receive,boolean isGetItemFromOtherShare)
	{
		List<ItemInfo> itemList = new ArrayList<ItemInfo>();
		itemList.clear();
		// One page of up to 20 items. Any non-zero code skips the whole page and is returned.
		int ireturn = meetingCom.getInstance(mContext).downNoteItem(itemList, user_id, note_id,fromVer,toVer,20,receive);
		if (ireturn==0)
		{
			// The attachment setting is read once per page, not once per item.
			boolean downloadAttach = this.needDownloadAttach(mContext);
			DataController instance = DataController.getInstance();
			
			List<Integer> verList = new ArrayList<Integer>();
			for (int i =0;i<itemList.size();i++)
			{
				// Both the global cancel flag and a cancelled task stop the page with
				// user_cancel_oper, and the page's versions are not recorded.
				if (DataController.cancelProgress)
				{
					ireturn = R.string.user_cancel_oper;
					return ireturn;
				}
				
				if (task!=null&&task.isCancelled()) 
				{
					ireturn = R.string.user_cancel_oper;
					return ireturn;
				}
				
				ItemInfo item = itemList.get(i);

				// The result of the previous item's write or file download is checked here, so the
				// first failure ends the page before the next item, and no version is recorded.
				if (ireturn != 0) {
					return ireturn;
				}
				
				// A known item marked deleted is removed, a known item is otherwise updated, an
				// unknown deleted item is skipped, and an unknown live item is inserted.
				if (OperItemInfo.getInstance().IsExists(item.item_id, item.note_id, item.user_id))
				{
					if (item.delete_state==Const.DELETE_STATE.DELETE)
					{
						//for down-up-down
						OperItemInfo.getInstance().DeleteItem(item.item_id, item.note_id);
					}
					else
					{
						ireturn = OperItemInfo.getInstance().UpdateItemInfo(item);
					}
				}
				else
				{
					if (item.delete_state==Const.DELETE_STATE.DELETE)
					{
						
					}
					else
					{
						ireturn = OperItemInfo.getInstance().InsertItemInfo(item);						
					}
				}	
				
				verList.add(item.curr_ver);
				
				//判断是否需要下载附件
				if (this.isDownloadAlways(item)||downloadAttach)
				if (item.delete_state!=Const.DELETE_STATE.DELETE)
				{
					// A file is fetched only for live items of type 0 or 1, or for any type when
					// needDownloadAttach allows it. Type 2 items are listed as downloading
					// attachments while the fetch runs.
					boolean isAttach = (item.item_type==2)?true:false;
					if (isAttach) instance.addDownloadingAttachId(item.item_id);
					ireturn = meetingCom.getInstance(mContext).DownItemFile(mContext,user_id, item.item_id, item.item_ext,receive);
					//下载结束后移除
					if (isAttach) instance.removeDownloadingAttachId(item.item_id);
				}
			}
			
			// A failure on the last item is not checked inside the loop, so the page's maximum
			// version is still recorded and that code is returned. The share flag skips recording.
			if(!verList.isEmpty() && !isGetItemFromOtherShare)
			{
				int max_curr_ver = Collections.max(verList);
				OperVersionInfo.getInstance().insertOrUpdateVersionInfo(DataController.getInstance().getUid(),
						OperItemInfo.getInstance().tableName,max_curr_ver,Const.VERSION_TYPE.FROM_LOCAL);
			}
		}
		
		return ireturn;
	}
	
	//转义SQL字符串常量中的单引号
	private static String escapeSqlText(String value)
	{
		// Doubles each single quote, so O'Brien becomes O''Brien. A null value stays null, and
		// StringBuilder.append then writes the four letters null.
		return value == null ? null : value.replace("'", "''");
	}
	
	//类型0和1的item总是下载文件
	private boolean isDownloadAlways(ItemInfo item)
	{
		if (item!=null)
		{
			// Types 0 and 1 always fetch their file; a null item returns false.
			return (item.item_type==0||item.item_type==1)?true:false;
		}
		else
		{
			return false;
		}
	}
	
	
	private boolean needDownloadAttach(Context mContext)
	{
		boolean ineed = false;
		
		ConfigController config = ConfigController.getInstance();
		
		// Off when auto-download is off. When it is on and limited to Wi-Fi, the answer follows
		// the current Wi-Fi state; otherwise it is true.
		if (config.getAutoDownloadWhenNotifiedFlag())
		{
			ineed = true;
			
			if (config.getAutoSyncOnlyWifiFlag())
			{
				ineed = PubFunction.isWifiConn(mContext);
			}
		}
		
		return ineed;
	}
	
	/**
	 * 获取未同步的笔记数量
	 * @param catalog_id
	 * @return
	 */
	public int GetUnSyncCount(String catalog_id)
	{
		int icount = 0;
		StringBuilder sqlcmd = new StringBuilder();
		StringBuilder con = new StringBuilder(); 
		
		con.append(" where user_id = ").append(DataController.getInstance().getUid());
		con.append(" and sync_state = 1 ");
		if (!StrFun.StringIsNullOrEmpty(catalog_id)){
			con.append(" and catalog_id='").append(escapeSqlText(catalog_id)).append("' ");
		}
		
		sqlcmd.append("select count(*) as cnt from tb_note_info ");
		sqlcmd.append(con.toString());
		
		Cursor cur = MeetingSqliteHelper.getInstance().querySql(sqlcmd.toString());
		try{
			if (null!=cur)
			{
				// count(*) always yields one row, so no row-count check is made before reading it.
				cur.moveToFirst();
				icount = cur.getInt(0);
			}
		}finally{
			PubFunction.CloseCursor(cur);
		}
		
		return icount;
	}
	
	//获取同步内容总数
	public int getUnSynInfoCount()
	{
		long user_id = DataController.getInstance().getUid();
		List<NoteInfo> noteList = _getEditedNotes(user_id);
		List<CommentInfo> commentList = getUnSynCommentInfo(user_id,"");
		List<NoteXTag> tagxList = getUnSynNoteXTag(user_id);
		List<NoteTag> tagList = getUnSynNoteTag(user_id);
		List<CatalogShare> catalogShareList = getUnSynCatalogShare(user_id);
		
		// Pending notes, comments and links are merged by note id so one note counts once. Tags
		// outside the default id list count one each, and shares count one each unless their note
		// is already in the set.
		Set<String> set = new HashSet<String>();
		List<String> defaultTagIdList = getDefaultTagId();
		for (NoteInfo note:noteList){
			set.add(note.note_id);
		}
		for (CommentInfo ci:commentList){
			set.add(ci.note_id);
		}
		for (NoteXTag nxt:tagxList){
			set.add(nxt.note_id);
		}
		
		int size = set.size();
		if (tagList.size()>0)
		{
			for (NoteTag nt:tagList){
				if (!defaultTagIdList.contains(nt.tag_id))
					size++;
			}
		}

		if (catalogShareList.size()>0)
		{
			// Example: note A edited, a comment on A, a link on B, one custom tag, shares on A and
			// on C gives 2 notes, plus 1 tag, plus 1 share (on C) = 4.
			for (CatalogShare share:catalogShareList){
				//不在已统计笔记中的共享单独计数
				if (!set.contains(share.note_id))
					size++;
			}
		}
		
		return size;
	}
	
	private List<String> getDefaultTagId()
	{
		// Ten ids built from Const.MOBILE_FLAG; pending tags with these ids are not counted as
		// user changes.
		List<String> d = new ArrayList<String>();
		d.add(String.valueOf(Const.MOBILE_FLAG.MOBILE));
		d.add(String.valueOf(Const.MOBILE_FLAG.MOBILE_GONGZUO));
		d.add(String.valueOf(Const.MOBILE_FLAG.MOBILE_LIHUI));
		d.add(String.valueOf(Const.MOBILE_FLAG.MOBILE_LOG));
		d.add(String.valueOf(Const.MOBILE_FLAG.MOBILE_PEIXUN));
		d.add(String.valueOf(Const.MOBILE_FLAG.MOBILE_PINGSHEN));
		d.add(String.valueOf(Const.MOBILE_FLAG.MOBILE_PROJECT));
		d.add(String.valueOf(Const.MOBILE_FLAG.MOBILE_UNKOWN));
		d.add(String.valueOf(Const.MOBILE_FLAG.MOBILE_YANTAOHUI));
		d.add(String.valueOf(Const.MOBILE_FLAG.PC));
		
		return d;
	}
	
	/**
	 * 获取笔记下所有item
	 * @param note_id
	 * @return
	 */
	private List<ItemInfo> getItemsByNoteID(String note_id)
	{
		List<ItemInfo> items = new ArrayList<ItemInfo>();
		
		StringBuilder sb = new StringBuilder();
		sb.append("select * from tb_item_info ");
		sb.append(" where note_id = '").append(escapeSqlText(note_id)).append("' ");
		sb.append(" and user_id = ").append(DataController.getInstance().getUid()).append(" ");
		sb.append(" and delete_state = ").append(Const.DELETE_STATE.NORMAL);
		// Sorted by item_order, so ConvertToHTML's skip of index 0 drops the lowest-ordered item.
		sb.append(" order by item_order asc ");
		
		Cursor cur = MeetingSqliteHelper.getInstance().querySql(sb.toString());
		try{
			if (null!=cur)
			{
				if (cur.getCount()>0)
				{
					cur.moveToFirst();
					while (!cur.isAfterLast())
					{
						ItemInfo item = new ItemInfo();
						item.LoadFormCursor(cur);
						items.add(item);
						cur.moveToNext();
					}
				}
			}
		}finally{
			PubFunction.CloseCursor(cur);
		}
		
		return items;
	}
	
	/**---------------------------------------------------------------------------**/
	/**						以下代码是提供编辑的									  **/
	/**---------------------------------------------------------------------------**/
	
	/**
	 * 将输入流内容转换成可编辑的html格式
	 * @param is
	 * @return
	 */
	public String ConverToEditFile(InputStream is) throws IOException
	{
		// new String(byte[]) decodes with the platform default charset.
		StringBuilder fileContent = new StringBuilder(new String(FileFun
				.InputStreamToByte(is)));

		// Only "<HEAD" and "<head" are found. Content without either, including other letter
		// cases, is wrapped in a fresh head and body, and the search position becomes 0.
		int headPosition = fileContent.indexOf("<HEAD");
		if (headPosition == -1)
			headPosition = fileContent.indexOf("<head");
		if (headPosition == -1) {
			String head = "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>";
			fileContent.insert(0, head);
			fileContent.insert(fileContent.length(), "</body>");
			headPosition = 0;
		}

		//增加js
		String jsScript = "\n\t<script type=\"text/javascript\" "
				+ "src=\"../../lib/jquery126.js\"></script>"
				+ "\n\t<script type=\"text/javascript\" "
				+ "src=\"../../lib/handler.js\"></script>\n";
		
		// The scripts go right after the '>' that closes the opening head tag, also when that tag
		// has attributes.
		fileContent.insert(fileContent.indexOf(">", headPosition) + 1, jsScript);

		// The marker divs and editable spans are added next; SaveEdit needs this output, with the
		// script block included, to restore the original.
		return this.ConvertToEditHtml(fileContent);
	}

	/**
	 * 将HTML格式的字符串转换成编辑模式的
	 * @param htmlBuff
	 * @return
	 */
	public String ConvertToEditHtml(StringBuilder htmlBuff)
	{
		//增加分页开始符,在body处
		int offset = htmlBuff.indexOf("<BODY")
				+ "<BODY".length();
		// indexOf gives -1 when the tag is missing, so offset minus the tag length equals -1
		// exactly in that case. The search falls back from "<BODY" to "<body" and then to
		// "</HEAD".
		if (offset - "<body".length() == -1) {
			offset = htmlBuff.indexOf("<body") + "<body".length();
			if (offset - "<body".length() == -1) {
				offset = htmlBuff.indexOf("</HEAD")
						+ "</HEAD".length();
				if (offset - "</HEAD".length() == -1) {
					offset = htmlBuff.indexOf("</HEAD")
							+ "</HEAD".length();
				}
			}
		}

		// The begin marker goes right after the '>' that closes the body start tag. For <body
		// class=x>, the div follows that tag.
		offset = htmlBuff.indexOf(">", offset) + 1;
		
		htmlBuff.insert(offset, "<div class=\"addbegin\" style=\"background-color:#FEC55E; font-size:1.5em;margin-bottom:10px;\">...</div>");
		
		//增加分页结束符
		offset = htmlBuff.indexOf("</BODY>");
		// The end marker goes before "</BODY>", "</body>", "</HTML>" or "</html>", whichever is
		// found first, else at the end of the buffer.
		if (offset == -1) {
			offset = htmlBuff.indexOf("</body>");
			if (offset == -1) {
				offset = htmlBuff.indexOf("</HTML>");
				if (offset == -1) {
					offset = htmlBuff.indexOf("</html>");
					if (offset == -1)
						offset = htmlBuff.length();
				}
			}
		}

		htmlBuff.insert(offset, "<div class=\"addlast\" style=\"background-color:#FEC55E; font-size:1.5em;margin-top:10px;\">...</div>");

		// Scanning starts at the last character of the begin marker and stops at the end marker.
		offset = htmlBuff.indexOf("<div class=\"addbegin\" "
				+ "style=\"background-color:#FEC55E; "
				+ "font-size:1.5em;margin-bottom:10px;\">...</div>")
				+ ("<div class=\"addbegin\" "
						+ "style=\"background-color:#FEC55E; "
						+ "font-size:1.5em;margin-bottom:10px;\">...</div>")
						.length() - 1;

		while (offset < htmlBuff.length()) {
			int position = htmlBuff.indexOf(">", offset);
			// Each run of characters between a '>' and the next '<' is wrapped in an editable
			// span. Whitespace between tags counts as such a run.
			if (position + 1 < htmlBuff.indexOf("<div class=\"addlast\" style=\"background-color:#FEC55E; font-size:1.5em;margin-top:10px;\">...</div>", offset)) {
				if (htmlBuff.charAt(position + 1) != '<') {
					 htmlBuff.insert(position + 1, "<span class=\"editable\">");
					 
					 // Searching from position + 7 lands inside the span just inserted, past its
					 // own '<', so the next '<' found is the tag after the text. Example:
					 // <p>Hi</p> becomes <p><span class="editable">Hi</span></p>.
					 int anotherOffset = htmlBuff.indexOf("<", position + 7);
					 offset = anotherOffset;
					 htmlBuff.insert(anotherOffset, "</span>");
				}
				else
				{
					// When a tag follows directly, the scan moves to the next '>' and tries again.
					offset = htmlBuff.indexOf(">", offset+1);
				}
			}
			else
			{
				break;
			}
		}

		return htmlBuff.toString();
	}

	/**
	 * 将html格式的笔记保存
	 * 用于只保存内容，没有密码情况
	 * @param path 一般文件路径
	 * @param editableContent 格式化中的内容
	 * @return 暂时为0
	 */
	public int SaveEdit(Context ctx,String path,StringBuilder editableContent)
	{
		// Saves without encryption and without a password.
		return SaveEdit(ctx,path,editableContent,0,null);
	}

	/**
	 * 去掉资源文件路径后将内容保存到文件
	 * @param ctx
	 * @param path
	 * @param editableContent
	 * @return
	 */
	public int SaveTemp(Context ctx,String path,StringBuilder editableContent){
		StringBuilder strToDel = new StringBuilder();
		// The file URL prefix of the note document folder is built so it can be stripped, leaving
		// resource names relative to the file.
		PubFunction.getNoteDocumentPath(ctx, strToDel);
		strToDel.insert(0, "file://");

		int offset = 0;

		offset = editableContent.indexOf(strToDel.toString(), offset);
		while (offset < editableContent.length() && offset != -1) {
			int index = editableContent.indexOf(strToDel.toString(), offset);
			editableContent.replace(index, index + strToDel.length(), "");
			offset = editableContent.indexOf(strToDel.toString(), offset);
		}

		try {
			FileFun.writeFileData(path, editableContent.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Write failures are only logged; the result is always 0.
		return 0;
	}
	
	/**
	 * 将html格式的笔记去掉编辑用的标记后保存
	 * @param path 一般文件路径
	 * @param editableContent 格式化中的内容
	 * @param encryptOption 加密选项，未使用
	 * @param psw 密码，未使用
	 * @return 暂时为0
	 */
	public int SaveEdit(Context ctx, String path, StringBuilder editableContent,
			int encryptOption, String psw)
	{
		// Undoes ConverToEditFile and ConvertToEditHtml in reverse. Both marker divs and the
		// script block must be present: when one is missing, indexOf gives -1 and
		// StringBuilder.replace throws.
		int offset;
		int ireturn = 0;
		//首行“...”
		offset = editableContent
				.indexOf("<div class=\"addbegin\" "
						+ "style=\"background-color:#FEC55E; "
						+ "font-size:1.5em;margin-bottom:10px;\">...</div>");
		editableContent.replace(
				offset,
				offset
						+ ("<div class=\"addbegin\" "
								+ "style=\"background-color:#FEC55E; "
								+ "font-size:1.5em;margin-bottom:10px;\">...</div>")
								.length(), "");

		//尾行“...”
		offset = editableContent
				.indexOf("<div class=\"addlast\" "
						+ "style=\"background-color:#FEC55E; font-size:1.5em;margin-top:10px;\">...</div>");
		editableContent.replace(
				offset,
				offset
						+ ("<div class=\"addlast\" "
								+ "style=\"background-color:#FEC55E; font-size:1.5em;margin-top:10px;\">...</div>")
								.length(), "");

		//删除js
		String script = "\n\t<script type=\"text/javascript\" "
				+ "src=\"../../lib/jquery126.js\"></script>"
				+ "\n\t<script type=\"text/javascript\" "
				+ "src=\"../../lib/handler.js\"></script>\n";
		offset = editableContent.indexOf(script);
		editableContent.replace(offset, offset + script.length(), "");

		//删除其他属性
		String startTag = "<span class=\"editable\">";
		String endTag = "</span>";
		int startLength = startTag.length();
		int endLength = endTag.length();

		// Each editable span start is removed together with the first closing span tag found from
		// that position, which is the one ConvertToEditHtml paired with it.
		offset = 0;
		offset = editableContent.indexOf(startTag, offset);
		while (offset < editableContent.length() && offset != -1) {
			int index = editableContent.indexOf(startTag, offset);
			editableContent.replace(index, index + startLength, "");

			index = editableContent.indexOf(endTag, offset);
			if (index != -1) {
				editableContent.replace(index, index + endLength, "");
			}
			offset = editableContent.indexOf(startTag, offset);
		}

		//去掉资源文件路径
		StringBuilder strToDel = new StringBuilder();
		PubFunction.getNoteDocumentPath(ctx, strToDel);
		strToDel.insert(0, "file://");

		// When the span loop ends, offset is -1; indexOf treats a negative start as 0, so the
		// prefix search covers the whole content.
		offset = editableContent.indexOf(strToDel.toString(), offset);
		while (offset < editableContent.length() && offset != -1) {
			int index = editableContent.indexOf(strToDel.toString(), offset);
			editableContent.replace(index, index + strToDel.length(), "");
			offset = editableContent.indexOf(strToDel.toString(), offset);
		}

		//写入文件
		try {
			// Write failures are swallowed and the method still returns 0.
			FileFun.writeFileData(path, editableContent.toString());
		} catch (IOException e) {
		}

		return ireturn;
	}
	
	/**
	 * 将文本格式的笔记转成html格式编辑，并读取附件内容
	 * @param item
	 * @return 返回内容字符串
	 */
	public String ConvertToHTML(Context mContext,ItemInfo item)
	{
		// Reads attachments from the database and the body text from the item's file.
		return ConvertToHTML(mContext,item,null,null);
	}
	
	public String ConvertToHTML(Context mContext,ItemInfo item,List<ItemInfo> attachList)
	{
		// Uses the given attachments and reads the body text from the item's file.
		return ConvertToHTML(mContext,item,attachList,null);
	}
	

	/**
	 * 将文本格式的笔记转成html格式编辑，并读取附件内容
	 * @param mContext
	 * @param item
	 * @param attachList 为null时从数据库读取
	 * @param content 为null时从文件读取
	 * @return
	 */
	public String ConvertToHTML(Context mContext,ItemInfo item,List<ItemInfo> attachList,String content)
	{
		//读取模板文件并返回
		String htmlModel = PubFunction.getStringFromAssets("htmledit/note_model.html",mContext);
		// A given content string wins; otherwise the text is read from item.file_path. The content
		// token in the template is replaced with it.
		String strContent = content==null?FileFun.readStrFromFile(item.file_path):content;
		//替换文本
		htmlModel = htmlModel.replace("note_content_3154118989863779869", strContent);
		
		// A null list is loaded with getItemsByNoteID, ordered by item_order.
		if (attachList==null){
			attachList = getItemsByNoteID(item.note_id);
		}
		StringBuffer sbAttach = new StringBuffer(" ");
		
		int attachSize = attachList.size();
		int attachCount = 1;
		// The loop starts at 1 because the entry at index 0 is the body item. Attachments whose
		// file is missing are left out.
		for(int i =1; i< attachSize; i++){
			ItemInfo it = attachList.get(i);
			
			if (OperItemInfo.getInstance().fileExists(mContext, it)){
				// A jpg extension, in any letter case, becomes an image wrapped in a link. The
				// link uses the item id as stored and the image source uses it upper-cased.
				if (it.item_ext.toLowerCase().equals("jpg".toLowerCase())){
					sbAttach.append("<DIV>");	
					sbAttach.append("<a href=\"").
					append(it.item_id).append(".").append(it.item_ext).
					append("\" >");
					sbAttach.append("<IMG style=\"max-width:280px\" src=\"").
					append(it.item_id.toUpperCase()).append(".").append(it.item_ext).
					append("\" />").append("</a>");
					sbAttach.append("</DIV>").append("<hr style=\"margin-bottom:3px;margin-top:3px;border:0px solid #000000;border-top:1px solid #F7E2A7;\" class=\"hr_split_line\">");
				}else{				
					sbAttach.append("<a href=\"").
					append(it.item_id).append(".").append(it.item_ext).
					append("\" >");
					
					// Other files become links labelled with 附件 and a running number counted over
					// non-image attachments only. Example: body, a jpg, a pdf and a doc give one
					// image, then 附件1.pdf and 附件2.doc.
					sbAttach.append("附件").append(attachCount++).append(".").append(it.item_ext).append("</a>").append("<hr style=\"margin-bottom:3px;margin-top:3px;border:0px solid #000000;border-top:1px solid #F7E2A7;\" class=\"hr_split_line\">");;
				}
			}
		}
		
		// The buffer starts with a space, so the attachment token is replaced even when no
		// attachment qualifies.
		htmlModel = htmlModel.replace("note_attach_3154118989863779869", sbAttach.toString());
		
		return htmlModel;
	}
	
	/**
	 * 文本笔记转换为html格式
	 * @param note
	 * @return
	 */
	public int ConvertTxtToHtml(NoteInfo note)
	{
		// Only the type and extension change and the row is updated; the note is not queued here
		// and its content is not converted.
		note.note_type = 3;
		note.file_ext = "html";
		return OperNoteInfo.getInstance().UpdateNoteInfo(note);
	}
	
	
	
	/**---------------------------------------------------------------------------**/
	/**						以下代码是提供给评论调用的									  **/
	/**---------------------------------------------------------------------------**/
	
	/**
	 * 下载评论总数列表
	 * @param mContext
	 * @param receive
	 * @return
	 */
	public int downCommentCount(Context mContext,StringBuilder receive)
	{
		PageInfo pi = new PageInfo(1, 0, -1);
		
		List<NoteInfo> datalist = new ArrayList<NoteInfo>();
		// Collects the ids of every note GetNoteList returns, shared ones included, using the
		// PageInfo built above.
		MainPro.getInstance().GetNoteList(datalist, "", "", pi);
		
		JSONArray array = new JSONArray();
		for (NoteInfo note:datalist)
		{
			array.put(note.note_id);
		}
		
		// The server returns one comment total per note, parsed from the "items" array. A reply
		// that does not parse leaves the list empty and the request code is returned.
		int ireturn = meetingCom.getInstance(mContext).getCommentsCount(array, receive);
		if (ireturn==0)
		{
			List<CommentCount> list = new ArrayList<CommentCount>();
			try {
				JSONObject json = new JSONObject(receive.toString());
				if (null!=json)
				{
					JSONArray temp = new JSONArray();
					temp = json.getJSONArray("items");
					if(temp!=null){
						for (int i = 0; i < temp.length(); i++) {
							JSONObject item = temp.getJSONObject(i);
							CommentCount cc = new CommentCount();
							
							cc.loadFromJson(item);
							list.add(cc);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			//保存评论总数
			if (!list.isEmpty())
			{
				for (CommentCount cc:list)
				{
					// Each total is stored by note id; the last Insert result is returned.
					ireturn = OperCommentCount.getInstance().Insert(cc.note_id, cc.totals);
				}
			}
		}
		return ireturn;
	}
	
	public int getCountByNoteId(String note_id)
	{
		// Returns the stored comment total for the note.
		return OperCommentCount.getInstance().getCountByNoteId(note_id);
	}
	
	/**
	 * 下载单笔记评论
	 * @param mContext
	 * @param note_id
	 * @param receive
	 * @return
	 */
	public int downSingleNoteComment(Context mContext,String note_id,StringBuilder receive)
	{
		// Pages are the stored total divided by 20, rounded up, with at least one page: 0 gives 1,
		// 20 gives 1, 45 gives 3, fetched at offsets 0, 20 and 40.
		int total = getCountByNoteId(note_id);
		int doCount = total/20;
		if (total==0)
		{
			doCount = doCount+1;
		}
		if (total%20!=0)
		{
			doCount = doCount+1;
		}
		int ireturn = 0;
		int startoffset = 0;
		// A failed page does not stop later pages; only the last page's result is returned.
		for (int i = 1;i<=doCount;i++)
		{
			ireturn = this.downComment(mContext, note_id,
					startoffset, receive);
			startoffset += 20;
		}
		
		return ireturn;
	}
	
	/**
	 * 下载每页评论
	 * @param mContext
	 * @param note_id
	 * @param startoffset
	 * @param receive
	 * @return
	 */
	private int downComment(Context mContext,String note_id,int startoffset,StringBuilder receive)
	{
		List<CommentInfo> list = new ArrayList<CommentInfo>();
		int ireturn = meetingCom.getInstance(mContext).downComment(list, note_id, 20, startoffset, receive);
		int size = list.size();
		// Nothing is applied unless the request returned 0 and at least one comment came back.
		if (ireturn==0&&size>0)
		{
			for (int i = 0;i<size;i++)
			{
				CommentInfo comment = list.get(i);
				
				if(OperCommentInfo.getInstance().IsExists(comment.comment_id)){
					
					// A known comment marked deleted is removed. Otherwise it replaces the local
					// copy only when the server's modify_time is strictly later, so equal times
					// keep the local text.
					if(comment.delete_state == Const.DELETE_STATE.DELETE){
						OperCommentInfo.getInstance().DeleteCommentInfo(comment.comment_id);
						
					}else{
						CommentInfo local = OperCommentInfo.getInstance().GetCommentInfo(comment.comment_id);
						Calendar l = DataController.getInstance().text2Calendar(comment.modify_time);
						Calendar r = DataController.getInstance().text2Calendar(local.modify_time);
						
						if( r.before(l) ){
							OperCommentInfo.getInstance().UpdateCommentInfo(comment);
						}
						
					}
					
				}else{
					// Unknown deleted comments are skipped and unknown live ones inserted.
					if(comment.delete_state == Const.DELETE_STATE.DELETE){
										
					}else{
						OperCommentInfo.getInstance().InsertCommentInfo(comment);
					}
				}
			}
		}
		return ireturn;
	}
	
	/**
	 * 增加评论
	 * @param comment
	 * @param receive
	 * @return
	 */
	public int addComment(CommentInfo comment,StringBuilder receive)
	{
		// The new comment belongs to the current user and is queued for
		// _UpLoadSingleNoteCommentInfo.
		comment.sync_state = 1;
		comment.user_id = DataController.getInstance().getUid();
		return OperCommentInfo.getInstance().InsertCommentInfo(comment);
	}
	
	/**
	 * 修改评论
	 * @param comment
	 * @param receive
	 * @return
	 */
	public int modifyComment(CommentInfo comment,StringBuilder receive)
	{
		// Marks the comment edited, stamps the time and queues it for upload.
		comment.edit_state = Const.EDIT_STATE.EDITED;
		comment.sync_state = 1;
		comment.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
		return OperCommentInfo.getInstance().UpdateCommentInfo(comment);
	}
	
	/**
	 * 删除评论，已在服务器上的置为delete，否则从数据库直接删除
	 * @param comment
	 * @param receive
	 * @return
	 */
	public int deleteComment(CommentInfo comment, StringBuilder receive) {
		int ireturn = 0;
		
		// Uploaded comments are marked deleted and queued; comments never uploaded are removed at
		// once.
		if (comment.curr_ver > 0) {
			comment.delete_state = Const.DELETE_STATE.DELETE;
			comment.sync_state = 1;
			comment.modify_time = DateTimeFun
					.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			ireturn = OperCommentInfo.getInstance().UpdateCommentInfo(comment);
		} else {
			ireturn = OperCommentInfo.getInstance()
					.DeleteCommentInfo(comment.comment_id);
		}
		
		return ireturn;
	}
	
	
	/**
	 * 获取评论列表
	 * @param note_id
	 * @param list
	 * @return
	 */
	public int getCommentList(String note_id,List<CommentInfo> list)
	{
		// Delegates to OperCommentInfo to fill list with the comments of the note.
		return OperCommentInfo.getInstance().GetCommentInfoList(note_id, list);
	}
	
	/**
	 * 获取单笔记评论数量，包括未同步的评论
	 * @param note_id
	 * @return
	 */
	public int getCommentListCount(String note_id)
	{
		// The stored server total plus every pending comment of this user on the note, whether
		// new, edited or marked deleted. Example: total 5 with one new and one edited comment
		// gives 7.
		int total = OperCommentCount.getInstance().getCountByNoteId(note_id);
		List<CommentInfo> tagList = getUnSynCommentInfo(DataController.getInstance().getUid(),note_id);
		return total+tagList.size();
	}
	
	
	/**---------------------------------------------------------------------------**/
	/**							提供给共享调用									  **/
	/**---------------------------------------------------------------------------**/
	
	/**
	 * 下载笔记共享
	 * @param mContext
	 * @param user_id
	 * @param receive
	 * @param allChangeList
	 * @return
	 */
	public int downShare(Context mContext,long user_id,StringBuilder receive,List<CatalogShare> allChangeList)
	{
		int maxFromLocal = OperVersionInfo.getInstance().GetMaxVersion(user_id,OperCatalogShare.getInstance().tableName,Const.VERSION_TYPE.FROM_LOCAL);
		int maxFromSerVer = OperVersionInfo.getInstance().GetMaxVersion(user_id,OperCatalogShare.getInstance().tableName,Const.VERSION_TYPE.FROM_SERVER);
		
		int ireturn = 0;
		// allChangeList is emptied first, then gathers the live shares each page inserted or
		// updated.
		allChangeList.clear();
		List<CatalogShare> newlist = new ArrayList<CatalogShare>();
		while (maxFromLocal<maxFromSerVer)
		{
			// The share type passed is 0. Looping stops when the marks meet or a page comes back
			// empty, and the last page size is returned.
			ireturn = downShare(mContext,user_id,maxFromLocal,maxFromSerVer,0,receive,newlist);
			allChangeList.addAll(newlist);
			if (ireturn>0)
			{
				maxFromLocal = OperVersionInfo.getInstance().GetMaxVersion(user_id,OperCatalogShare.getInstance().tableName,Const.VERSION_TYPE.FROM_LOCAL);
			}
			else
			{
				break;
			}
		}
		
		return ireturn;
	}
	
	/**
	 * 下载笔记共享列表，新增或更新的共享放入addlist
	 * @param fromVer
	 * @param toVer
	 * @return 本次下载的数量
	 */
	private int downShare(Context mContext,long user_id,int fromVer,int toVer,int shareType,StringBuilder receive,List<CatalogShare> addlist)
	{
		List<CatalogShare> list = new ArrayList<CatalogShare>();
		list.clear();
		// addlist is cleared for every page, so the caller must copy it before the next page.
		addlist.clear();
		meetingCom.getInstance(mContext).downShare(list,shareType,fromVer,toVer,20, receive);
		
		int length = list.size();
		if (length>0)
		{
			List<Integer> verList = new ArrayList<Integer>();
			for (int i =0;i<length;i++)
			{
				CatalogShare share = list.get(i);
				// A share is matched by note, recipient, owner, contact and recipient name
				// together.
				boolean isExist = OperCatalogShare.getInstance().IsExists(share.note_id, share.shared_to, share.user_id, share.contact, share.share_to_name);
				
				if (isExist)
				{
					// A known deleted share is removed, a known live one updated, an unknown
					// deleted one skipped and an unknown live one inserted; only the live ones go
					// into addlist.
					if (share.delete_state==Const.DELETE_STATE.DELETE)
					{
						OperCatalogShare.getInstance().DeleteCatalogShare(share.user_id, share.shared_to, share.note_id, share.contact, share.share_to_name);
					}
					else
					{
						OperCatalogShare.getInstance().UpdateCatalogShare(share);
						addlist.add(share);
					}
				}
				else
				{
					if (share.delete_state==Const.DELETE_STATE.DELETE)
					{
						
					}
					else
					{
						OperCatalogShare.getInstance().InsertCatalogShare(share);
						addlist.add(share);
					}
				}
				
				verList.add(share.curr_ver);
			}
			
			if (!verList.isEmpty())
			{
				// The page's highest share version becomes FROM_LOCAL, skipped rows included.
				int max_curr_ver = Collections.max(verList);
				OperVersionInfo.getInstance().insertOrUpdateVersionInfo(DataController.getInstance().getUid(),
						OperCatalogShare.getInstance().tableName,max_curr_ver,Const.VERSION_TYPE.FROM_LOCAL);
			}
		}
		
		return length;
	}
	
	/**
	 * share的修改时间比exist新时返回true
	 * @param share
	 * @param exist
	 */
	private boolean isUpdateShare(CatalogShare share,CatalogShare exist)
	{
		boolean ib = false; 
		
		Calendar l = DataController.getInstance().text2Calendar(share.modify_time);
		Calendar r = DataController.getInstance().text2Calendar(exist.modify_time);

		// Returns true only when the share's modify_time is strictly later than the existing one.
		if( r.before(l) ){
			ib = true;
		}
		
		return ib;
	}

	/**
	 * 从oap_ext中获取联系方式，出错时返回""
	 * @return
	 */
	private String getContactInfo(String oap_ext)
	{
		String info = "";
		try {
			// Parses oap_ext as JSON and takes the contact from the resulting MeetingPerson. A
			// parse failure returns the empty string.
			MeetingPerson mp = MeetingPerson.getShareOapExt(new JSONObject(oap_ext));
			info = mp.contact;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return info;
	}

	/**
	 * 添加笔记共享
	 * 需要传入名片提供的名字或者邮箱 share_to_name
	 * @param mContext
	 * @param receive
	 * @return
	 */
	public int addCatalogShare(Context mContext,CatalogShare share,StringBuilder receive)
	{
		// The share belongs to the current user and is queued for upload.
		share.sync_state = 1;
		share.user_id = DataController.getInstance().getUid();
		return OperCatalogShare.getInstance().InsertCatalogShare(share);
	}
	
	/**
	 * 删除笔记共享，已在服务器上的置为delete，否则直接删除
	 * @param share
	 * @param receive
	 * @return
	 */
	public int deleteCatalogShare(CatalogShare share, StringBuilder receive) {
		int ireturn = 0;
		
		// Uploaded shares are marked deleted and queued; others are removed by their five keys.
		if (share.curr_ver > 0) {
			share.delete_state = Const.DELETE_STATE.DELETE;
			share.sync_state = 1;
			share.modify_time = DateTimeFun
					.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			
			ireturn = OperCatalogShare.getInstance().UpdateCatalogShare(share);
		} else {
			ireturn = OperCatalogShare.getInstance().DeleteCatalogShare(share.user_id,
					share.shared_to, share.note_id, share.contact, share.share_to_name);
		}
		
		return ireturn;
	}
	
	public int updateCatalogShare(CatalogShare share,int delete_state)
	{
		// Sets whatever delete_state is given, stamps the time and queues the share.
		share.delete_state = delete_state;
		share.sync_state = 1;
		share.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
		return OperCatalogShare.getInstance().UpdateCatalogShare(share);
	}
	
	public int getCatalogShareList(long user_id,String catalog_id,String note_id,List<CatalogShare> list)
	{
		// Delegates to OperCatalogShare to fill list with matching shares.
		return OperCatalogShare.getInstance().GetCatalogShareList(user_id, catalog_id, note_id, list);
	}
	
	/**
	 * 是否是别人共享过来的笔记
	 */
	public boolean isShareFromOthers(String note_id)
	{
		// Delegates to OperCatalogShare with the current user's id.
		return OperCatalogShare.getInstance().IsShareFromOther(note_id, DataController.getInstance().getUid());
	}
	
	/**
	 * 是否被共享过，true有共享
	 */
	public boolean isShare(String note_id)
	{
		// Delegates to OperCatalogShare with the current user's id.
		return OperCatalogShare.getInstance().IsShare(note_id,DataController.getInstance().getUid());
	}
	
	/**----------------------------------------------------------------------------**/
	/**							提供给笔记共享调用									  **/
	/**----------------------------------------------------------------------------**/
	/**
	 * 将共享笔记拷贝为本地新笔记，并复制附件文件
	 * @param note
	 * @return 新笔记id，失败返回""
	 */
	public String copyNoteFromShare(Context ctx,NoteInfo note)
	{
		// A null note or an empty note_id returns the empty string, the failure value.
		if (null==note||TextUtils.isEmpty(note.note_id))
		{
			return "";
		}
		long user_id = DataController.getInstance().getUid();
		
		String firstItemId = "";
		// The copy gets a new GUID and a size rebuilt from its items below.
		NoteInfo new_note = NoteInfo.cloneTo(note);
		
		new_note.note_id = PubFunction.GetGUID();
		new_note.note_size = 0;
		
		List<ItemInfo> newItems = new ArrayList<ItemInfo>();
		int ilen = note.items.size();
		if (ilen>0)
		{
			for (int i=0;i<ilen;i++)
			{
				// The items of the passed note are changed in place and reused: each gets a new
				// id, the current user as owner and creator, the new note id, and a pending upload
				// state.
				ItemInfo item = note.items.get(i);
				String old_item_id = item.item_id;
				item.item_id = PubFunction.GetGUID();
				item.user_id = user_id;
				item.create_time = new_note.create_time;
				item.modify_time = new_note.create_time;
				item.creator_id = item.user_id;
				item.note_id = new_note.note_id;
				item.edit_state = Const.EDIT_STATE.NORMAL;
				item.sync_state = 1;
				
				new_note.note_size += item.item_size;
				
				newItems.add(item);
				
				// The first item's new id becomes the copy's firstItem.
				if (i==0)
					firstItemId = item.item_id;
				//复制附件
				StringBuilder srcPath = new StringBuilder();
				if (PubFunction.getNoteDocumentPath(ctx, srcPath)==0)
				{
					StringBuilder destPath = new StringBuilder();
					
					destPath.append(srcPath.toString());
					// The item's file is copied inside the same document folder from the old id to
					// the new id, keeping the extension.
					srcPath.append(old_item_id).append(".").append(item.item_ext);
					destPath.append(item.item_id).append(".").append(item.item_ext);
					
					FileFun.CopyFile(new File(srcPath.toString()), new File(destPath.toString()));
				}
			}
		}
		
		new_note.items = newItems;
		new_note.user_id = user_id;
		new_note.edit_location = "android";
		new_note.firstItem = firstItemId;
		
		int ireturn;
		// note_type 12 goes through addTextNote; every other type goes through addHtmlNote.
		if (new_note.note_type==12)
		{
			ireturn = DataController.getInstance().addTextNote(new_note);
		}
		else
		{
			ireturn = DataController.getInstance().addHtmlNote(new_note);
		}
		
		// Returns the new note id on success, otherwise the empty string.
		if (ireturn==0)
			return new_note.note_id;
		else
			return "";
	}
	
	/**---------------------------------------------------------------------------**/
	/**						提供给笔记标签调用										  **/
	/**---------------------------------------------------------------------------**/
	/**
	 * 下载笔记标签
	 * @param mContext
	 * @param user_id
	 * @param receive
	 * @return
	 */
	public int downNoteXTag(Context mContext,long user_id,StringBuilder receive)
	{
		int maxFromLocal = OperVersionInfo.getInstance().GetMaxVersion(user_id,OperNoteXTag.getInstance().tableName,Const.VERSION_TYPE.FROM_LOCAL);
		int maxFromSerVer = OperVersionInfo.getInstance().GetMaxVersion(user_id,OperNoteXTag.getInstance().tableName,Const.VERSION_TYPE.FROM_SERVER);
		
		int size = 0;
		while (maxFromLocal<maxFromSerVer)
		{
			// Same paging loop as the other downloads, applied to note–tag links with a fixed note
			// id argument. Returns the last page size, or 0 when the marks already matched.
			size = downNoteXTag(mContext,user_id,"00000000-0000-0000-0000-000000000000",maxFromLocal,maxFromSerVer,receive);
			if (size>0)
			{
				maxFromLocal = OperVersionInfo.getInstance().GetMaxVersion(user_id,OperNoteXTag.getInstance().tableName,Const.VERSION_TYPE.FROM_LOCAL);
			}
			else
			{
				break;
			}
		}
		
		return size;
	}
	
	/**
	 * 下载笔记与标签关系列表
	 * @param fromVer
	 * @param toVer
	 * @return
	 */
	private int downNoteXTag(Context mContext,long user_id,String note_id,int fromVer,int toVer,StringBuilder receive)
	{
		List<NoteXTag> list = new ArrayList<NoteXTag>();
		list.clear();
		// One page of up to 20 links for the given note between the two versions.
		meetingCom.getInstance(mContext).downNoteXTag(list,note_id,fromVer,toVer,20,receive);
		
		int size = list.size();
		if (size>0)
		{
			List<Integer> verList = new ArrayList<Integer>();
			for (int i=0;i<size;i++)
			{
				NoteXTag nxt = list.get(i);
				// A link is matched by user, tag and note. A known deleted link is removed, a
				// known live one updated, an unknown deleted one skipped and an unknown live one
				// inserted.
				if (OperNoteXTag.getInstance().IsExists(nxt.user_id,nxt.tag_id,nxt.note_id))
				{
					if (nxt.delete_state==Const.DELETE_STATE.DELETE)
					{
						//for down-up-down
						OperNoteXTag.getInstance().DeleteNoteXTag(nxt.tag_id,nxt.note_id);
					}
					else
					{
						OperNoteXTag.getInstance().UpdateNoteXTag(nxt);
					}
				}
				else
				{
					if (nxt.delete_state==Const.DELETE_STATE.DELETE)
					{
						
					}
					else
					{
						OperNoteXTag.getInstance().InsertNoteXTag(nxt);
					}
				}
				
				verList.add(nxt.curr_ver);
			}
			if (!verList.isEmpty())
			{
				// The page's highest link version becomes FROM_LOCAL for the link table.
				int max_curr_ver = Collections.max(verList);
				OperVersionInfo.getInstance().insertOrUpdateVersionInfo(DataController.getInstance().getUid(),
						OperNoteXTag.getInstance().tableName,max_curr_ver,Const.VERSION_TYPE.FROM_LOCAL);
			}
		}
		
		return size;
	}
	
	/**
	 * 下载单笔记与标签的关系
	 * @param mContext
	 * @param user_id
	 * @param note_id
	 * @param receive
	 * @return
	 */
	public int downSingleNoteXTag(Context mContext,long user_id,String note_id,StringBuilder receive)
	{
		// Fetches one note's links with versions -1 and -1. The page maximum is still written as
		// the link table's FROM_LOCAL mark.
		return downNoteXTag(mContext,user_id,note_id,-1,-1,receive);
	}
	
	/**
	 * 增加笔记标签
	 * @param ntx
	 * @param receive
	 * @return
	 */
	public int addNoteXTag(NoteXTag ntx,StringBuilder receive)
	{
		// The new link belongs to the current user and is queued.
		ntx.sync_state = 1;
		ntx.user_id = DataController.getInstance().getUid();
		return OperNoteXTag.getInstance().InsertNoteXTag(ntx);
	}
	
	/**
	 * 删除笔记标签
	 * @param ntx
	 * @param receive
	 * @return
	 */
	public int deleteNoteXTag(NoteXTag ntx, StringBuilder receive) {
		int ireturn = 0;

		// Uploaded links are marked deleted and queued; others are removed by tag and note.
		if (ntx.curr_ver > 0) {
			ntx.delete_state = Const.DELETE_STATE.DELETE;
			ntx.sync_state = 1;
			ntx.modify_time = DateTimeFun
					.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);

			ireturn = OperNoteXTag.getInstance().UpdateNoteXTag(ntx);
		} else {
			ireturn = OperNoteXTag.getInstance().DeleteNoteXTag(ntx.tag_id,
					ntx.note_id);
		}

		return ireturn;
	}
	
	/**
	 * 通过笔记删除关联标签，删除笔记时需要使用
	 * @param note_id
	 * @param user_id
	 * @return
	 */
	public int DeleteNoteXTagByNoteID(String note_id,long user_id)
	{
		List<NoteXTag> list = new ArrayList<NoteXTag>();
		// Each link of the note goes through deleteNoteXTag. When links were found the result is 0
		// whatever the single results were; otherwise the list call's own result is returned.
		int count = OperNoteXTag.getInstance().GetNoteXTagList(user_id,note_id, list);
		if (count>0)
		{
			StringBuilder receive = new StringBuilder();
			for (NoteXTag nxt:list)
			{
				deleteNoteXTag(nxt,receive);
			}
			return 0;
		}
		return count;
	}
		
	/**
	 * 通过标签删除关联笔记，删除标签时需要使用
	 * @param tag_id
	 * @return
	 */
	public int DeleteNoteXTagByTagID(String tag_id)
	{
		List<NoteXTag> list = new ArrayList<NoteXTag>();
		// Same as DeleteNoteXTagByNoteID, with the links selected by tag id and -1L as the user
		// argument.
		int count = OperNoteXTag.getInstance().GetNoteXTagListByTagId(-1L, tag_id, list);
		if (count>0)
		{
			StringBuilder receive = new StringBuilder();
			for (NoteXTag nxt:list)
			{
				deleteNoteXTag(nxt,receive);
			}
			return 0;
		}
		return count;
	}
	
	public int getNoteXTagList(long user_id,String note_id,List<NoteXTag> list)
	{
		// Delegates to OperNoteXTag and returns its result.
		return OperNoteXTag.getInstance().GetNoteXTagList(user_id, note_id, list);
	}
	
	/**
	 * 下载笔记item的TaskId
	 * @param mContext
	 * @param user_id
	 * @param receive
	 * @return
	 */
	public int downNoteXTask(Context mContext,long user_id,StringBuilder receive)
	{
		int maxFromLocal = OperVersionInfo.getInstance().GetMaxVersion(user_id,OperNoteXTaskId.getInstance().tableName,Const.VERSION_TYPE.FROM_LOCAL);
		int maxFromSerVer = OperVersionInfo.getInstance().GetMaxVersion(user_id,OperNoteXTaskId.getInstance().tableName,Const.VERSION_TYPE.FROM_SERVER);
		
		// Starts at -1, so a call with the marks already equal returns -1.
		int ireturn = -1;
		while (maxFromLocal<maxFromSerVer)
		{
			ireturn = downNoteXTaskId(mContext,user_id,maxFromLocal,maxFromSerVer,"00000000-0000-0000-0000-000000000000",receive);
			if (ireturn>0)
			{
				// downNoteXTaskId records the highest version of the page, deletions included, so a
				// page of rows that are not stored still moves the window on.
				maxFromLocal = OperVersionInfo.getInstance().GetMaxVersion(user_id,OperNoteXTaskId.getInstance().tableName,Const.VERSION_TYPE.FROM_LOCAL);
			}
			else
			{
				break;
			}
		}
		
		// After the loop, the highest curr_ver stored in the task-link table is written as
		// FROM_LOCAL, replacing whatever the pages recorded.
		int curr_ver = OperNoteXTaskId.getInstance().getMaxVer(user_id);
		OperVersionInfo.getInstance().insertOrUpdateVersionInfo(DataController.getInstance().getUid(),
				OperNoteXTaskId.getInstance().tableName,curr_ver,Const.VERSION_TYPE.FROM_LOCAL);	
		
		return ireturn;
	}
	
	private int downNoteXTaskId(Context mContext,long user_id,int fromVer,int toVer,String task_id,StringBuilder receive)
	{
		List<NoteXTaskId> list = new ArrayList<NoteXTaskId>();
		list.clear();
		// One page of up to 20 note–task links for the fixed task id argument.
		meetingCom.getInstance(mContext).downNoteXTaskId(list, task_id,fromVer,toVer,20,receive);
		
		int size = list.size();
		if (size>0)
		{
			// The recorded mark never falls below fromVer. Example: fromVer 10 with page versions
			// 11 to 30 records 30.
			int maxVer = fromVer;
			for (int i=0;i<size;i++)
			{
				NoteXTaskId nxt = list.get(i);
				maxVer = Math.max(maxVer, nxt.curr_ver);
				// A link is matched by user, task and note. A known deleted link is removed, a
				// known live one updated, an unknown deleted one skipped and an unknown live one
				// inserted.
				if (OperNoteXTaskId.getInstance().IsExists(nxt.user_id,nxt.task_id,nxt.note_id))
				{
					if (nxt.delete_state==Const.DELETE_STATE.DELETE)
					{
						//for down-up-down
						OperNoteXTaskId.getInstance().DeleteNoteXTaskId(nxt.user_id,nxt.task_id,nxt.note_id);
					}
					else
					{
						OperNoteXTaskId.getInstance().UpdateNoteXTaskId(nxt);
					}
				}
				else
				{
					if (nxt.delete_state==Const.DELETE_STATE.DELETE)
					{
						
					}
					else
					{
						OperNoteXTaskId.getInstance().InsertNoteXTaskId(nxt);
					}
				}
			}
			// Unlike the other downloads, the mark is stored under the user_id argument, not
			// DataController's uid.
			OperVersionInfo.getInstance().insertOrUpdateVersionInfo(user_id,
					OperNoteXTaskId.getInstance().tableName,maxVer,Const.VERSION_TYPE.FROM_LOCAL);
		}
		
		return size;
	}
	
	public int getNoteXTaskIdList(long user_id,String task_id)
	{
		// Returns the number of note–task links for the task.
		return OperNoteXTaskId.getInstance().GetNoteXTaskIdCount(user_id, task_id);
	}
	
}
