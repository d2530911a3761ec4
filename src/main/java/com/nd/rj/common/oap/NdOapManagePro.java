/*
 * Wraps OA platform calls behind one shared instance. Each server method sends a request through
 * OapCom, reads the JSON reply from a StringBuilder, fills caller-supplied objects or lists, and
 * returns an int status. Zero means success; a nonzero value is either the code from OapCom or a
 * string resource id such as R.string.nd_json_error. Methods that take an errMsg builder clear it
 * first and fill it with the raw reply when the server call fails. getLocalContact instead reads
 * the device address book into phone and email entries. AddOrg chains into ChangeUser, which
 * updates the signed-in UserInfo.
 */
package com.nd.rj.common.oap;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.oap.atomoperation.OperOap;
import com.nd.rj.common.oap.atomoperation.OperProject;
import com.nd.rj.common.oap.communication.OapCom;
import com.nd.rj.common.oap.dbreposit.CfgDBHelper;
import com.nd.rj.common.oap.entity.BindUser;
import com.nd.rj.common.oap.entity.ContactInfo;
import com.nd.rj.common.oap.entity.OapGroupInfo;
import com.nd.rj.common.oap.entity.OapUnit;
import com.nd.rj.common.oap.util.ContactComparator;
import com.nd.rj.common.oap.util.PinyinHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NdOapManagePro {
	private static NdOapManagePro mInstance;
	/**
	 * Used by the server calls to get OapCom and to open the config database.
	 */
	private Context mContext;

	public NdOapManagePro(Context mContext) {
		this.mContext = mContext;
	}
	
	/**
	 * Creates the shared instance on first use; a Context passed on any later call is ignored, and
	 * the first one is kept.
	 */
	public static NdOapManagePro getIntance(Context mContext){
		
		if (mInstance == null){
			mInstance = new NdOapManagePro(mContext);
		}
		
		return mInstance;
	}
	
	public int DownBindUserList(String sid,ArrayList<BindUser> list)
	{
		StringBuilder receive=new StringBuilder();
		// Opens the config database before any BindUser is inserted below.
		CfgDBHelper.getInstance().open(mContext, null);
		
		int ireturn=OapCom.getInstance(mContext).getBindUser(sid, receive);
		
		JSONObject json;
		try {
			if(ireturn==0)
			{
				json = new JSONObject(receive.toString());
				// Read before bind_users is checked, so a reply without uap_uid ends in the JSON
				// error code even when it lists no bindings.
				long uap_uid=json.getLong("uap_uid");
				if(json.has("bind_users"))
				{
					JSONArray abindusers = json.getJSONArray("bind_users");
					int ilen = abindusers.length();
					JSONObject jbinduser;
					BindUser obj;
					for(int i=0;i<ilen;i++)
					{
						jbinduser = abindusers.getJSONObject(i);
						obj=new BindUser();
						
						obj.uid=uap_uid;
						obj.unitid=jbinduser.getInt("unitid");
						obj.oap_id=jbinduser.getLong("uid");
						obj.duty=jbinduser.getString("duty");
						obj.username=jbinduser.getString("username");
						obj.unitname=jbinduser.getString("unitname");
						obj.area=jbinduser.getString("unit_areacode");
						list.add(obj);
						
						// Each entry goes into the caller's list before it is stored. If a store
						// fails, that entry stays in the list and the store's nonzero code is
						// returned at once, so later entries are never read.
						ireturn=OperOap.getInstance().InsertBindUser(obj);
						if(ireturn!=0)
							return ireturn;
					}//'for(int i=0;i<ilen;i++)
					
				}//'if(json.has("bind_users"))
			}//'if(ireturn==0)
		} catch (JSONException e) {

			e.printStackTrace();
			// The string resource id serves as the error status.
			ireturn = R.string.nd_json_error;
		}
	
		return ireturn;
	}
	
	/**
	 * Replaces the caller's list with one entry per phone number or email address of each
	 * undeleted raw contact, each carrying the name and its pinyin, then sorts the list. It always
	 * returns 0, and a failure while reading is only logged.
	 */
	public int getLocalContact(Context context, ArrayList<ContactInfo> mContactList) {
	
		final String SORT_ORDER = "contact_id";
		ContentResolver cr = context.getApplicationContext().getContentResolver();
		String where = "deleted = 0 ";
		// Sorted by contact_id; the loop treats a change in the _id value from one row to the next
		// as the start of a new contact.
		Cursor cursor = cr.query(ContactsContract.RawContactsEntity.CONTENT_URI, null, where,null, SORT_ORDER);
	
		int count = cursor.getCount();
		ContactInfo cci,ccur;
		mContactList.clear();
		if (count > 0) {
			try {
				// Start value for the last seen id, so the first row with a different id opens a
				// new entry.
				int mcid=-1111;
			cci = new ContactInfo();
			
			int contactIdColumn = cursor.getColumnIndex("_id");
			int mimeTypeColumn = cursor.getColumnIndex("mimetype");
			int ncid;
			String mtype;
			while(cursor.moveToNext())
			{
				ncid = cursor.getInt(contactIdColumn);
				mtype = cursor.getString(mimeTypeColumn);
				// cci is the contact of the last row that had a mime type
				if(ncid != mcid)
				{
					// On a new id, the previous entry is dropped when it got no phone or email, so
					// only contacts with a contact method remain.
					if(TextUtils.isEmpty(cci.contactMethod) && mContactList.size() > 0)
						mContactList.remove(mContactList.size()-1);
					ccur = new ContactInfo();
					ccur.phoneCid = ncid;
					mContactList.add(ccur);
				}
				else if(!TextUtils.isEmpty(cci.contactMethod) && !TextUtils.isEmpty(cci.name))
				{
					// Another phone or email row for a contact whose current entry already has a
					// name and a method starts a new entry that copies the name. Example: rows
					// name Li, phone 138-0000, email a b@x give two entries, Li/1380000 and
					// Li/ab@x.
					ccur = new ContactInfo();
					ccur.phoneCid = ncid;
					ccur.name = cci.name;
					ccur.NAME_FULL_SPY =  PinyinHelper.convertChineseToPinyinArray(ccur.name);;
					mContactList.add(ccur);
				}
				else
				{
					// Otherwise the row fills the current entry, as when a phone row follows the
					// name row.
					ccur = cci;
				}
				
				if(mtype != null)
				{
					
					if(mtype.endsWith("/name"))// name
					{
						String fullname;						
						int index = cursor.getColumnIndex("data1");
						fullname = cursor.getString(index);
						if(fullname == null)	fullname = context.getResources().getString(R.string.oap_unknown);
						ccur.name = fullname;
						ccur.NAME_FULL_SPY =  PinyinHelper.convertChineseToPinyinArray(fullname);
					}
					else if(mtype.endsWith("/phone_v2"))
					{
						String s = cursor.getString(cursor.getColumnIndex("data1"));
						// Keeps digits only, so 138-0000 becomes 1380000.
						s=s.replaceAll("\\D", "");
						ccur.contactMethod = s;
					}
					else if(mtype.endsWith("/email_v2"))
					{
						String s = cursor.getString(cursor.getColumnIndex("data1"));
						s = s.replaceAll(" ", "");
						ccur.contactMethod = s;
					}
					// Only rows with a mime type advance cci and mcid.
					cci = ccur;
					mcid = ncid;
				}
			}
			
			// The last contact has no following id change, so its entry is dropped here if it has
			// no method.
			if(mContactList.size() > 0 && TextUtils.isEmpty(mContactList.get(mContactList.size()-1).contactMethod))
				mContactList.remove(mContactList.size()-1);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("MainPro.getLocalContact()",e.toString());
		}
			finally{
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		else if (cursor != null) {
			cursor.close();
		}
		
		int isize = mContactList.size();
		if(mContactList.size() > 0)
		{
		        ContactInfo[] a = new ContactInfo[isize];
		        for(int i=0;i<isize;i++)
		        	a[i] = mContactList.get(i);
		        		        
		        // Sorts through an array, then refills the list in the sorted order.
		        Arrays.sort(a,ContactComparator.getInstance());
		        isize = a.length;
		        mContactList.clear();
				for(int i=0;i<isize;i++)
					mContactList.add(a[i]);
				
		}		
		
		return 0;
	}
	
	/**
	 *更换身份
	 * @param unitid
	 * @param oap_uid
	 * @param user
	 * @param errMsg
	 * @return
	 */
	public  int ChangeUser(int unitid,long oap_uid,UserInfo user,StringBuilder errMsg)
	{
		errMsg.delete(0,errMsg.length());
		StringBuilder receive=new StringBuilder();
		// On success, the new unit and OAP user id are written into the passed UserInfo; on
		// failure, the raw reply goes to errMsg and user is left unchanged.
		int ireturn=OapCom.getInstance(mContext).changeUser(unitid, oap_uid, user.getSessionId(), receive);
		if(ireturn==0)
		{
			user.setOapUnitId(unitid);
			user.setOapUid(oap_uid);;
		}
		else
			errMsg.append(receive);
		
		return ireturn;
	}
	
	/**
	 * 添加人员
	 * @param list 不要求必填姓名
	 * @param sid
	 * @param oap_id
	 * @param errMsg
	 * @return
	 */
	public int AddMember(ArrayList<ContactInfo> list,String sid,long oap_id,StringBuilder errMsg)
	{
		// Keeps no returned ids and removes each contact once it is added, so after a failure the
		// list holds the failed contact and those after it.
		return AddMember(list, sid, oap_id, null, true, errMsg);
	}
	
	/**
	 * 添加人员
	 * @param list 不要求必填姓名
	 * @param sid
	 * @param oap_id
	 * @param errMsg
	 * @return
	 */
	public int AddMember(ArrayList<ContactInfo> list,String sid,long oap_id,long[] uid,boolean needRemoveSuccess,StringBuilder errMsg)
	{
		int ireturn=0;
		errMsg.delete(0,errMsg.length());
		ContactInfo c;
		StringBuilder receive=new StringBuilder();
		int y = 0;
		try{
			
			int i=0;
			// i advances only when successes are kept; with removal, the next contact slides into
			// index i. Example: with three contacts and the second failing, the list ends as
			// [second, third] and y is 1.
			while(i<list.size())
			{
				c=list.get(i);
				
				ireturn=OapCom.getInstance(mContext).addMember(c, oap_id, sid, receive);
				if(ireturn!=0)
				{
					errMsg.append(receive);
					break;
				}
				
				if(needRemoveSuccess) list.remove(i);
				else i++;
				
				if(uid != null)
				{
					JSONObject json = new JSONObject(receive.toString());
					// uid needs one slot per successful add, indexed by y, the success count. The
					// contact is removed or passed before its reply is parsed, so a parse error
					// after a removal leaves it out of the list.
					uid[y]=json.getLong("uid");
				}
				y++;
			}
		}
		catch(JSONException e)
		{
			ireturn=R.string.nd_json_error;
		}
		return ireturn;
	}
	
	/**
	 * 添加部门
	 * @param name   部门名称
	 * @param admin_name  负责人姓名
	 * @param sid
	 * @param errMsg
	 * @return
	 */
	public int AddOrg(String name,String admin_name,String sid,StringBuilder errMsg)
	{
		int ireturn = 0;
				
		try{
			errMsg.delete(0,errMsg.length());
			StringBuilder receive=new StringBuilder();
			ireturn=OapCom.getInstance(mContext).addOrg(name, admin_name,sid, receive);
			if(ireturn==0)
			{
				JSONObject json = new JSONObject(receive.toString());
				int unitid = json.getInt("unit_id");
				long uid = json.getLong("manager_id");
				// After the unit is created, the platform's current user is switched to the new
				// unit's manager id, and that switch's result becomes the return value.
				ireturn = ChangeUser(unitid, uid, NdOapManagePlatform.getInstance().getUser(), errMsg);
			}
			else
				errMsg.append(receive);
			
		} catch (JSONException e)
		{
			
			e.printStackTrace();
			ireturn = R.string.nd_json_error;
			
		}
		return ireturn;
	}
	
	/**
	 * 权限判断
	 * @return
	 */
	public int GetAuth(String sid,StringBuilder errMsg)
	{
		int ireturn = 0;
		
		try{
			errMsg.delete(0,errMsg.length());
			StringBuilder receive=new StringBuilder();
			ireturn=OapCom.getInstance(mContext).getAppAuth("Z010",11, sid, receive);
			if(ireturn==0)
			{
				JSONObject json = new JSONObject(receive.toString());
				int auth = json.getInt("perm");
				// perm 1 means allowed and yields 0; any other value yields R.string.oap_no_auth.
				if(auth == 1) ireturn = 0;
				else ireturn = R.string.oap_no_auth;
			}
			else
				errMsg.append(receive);
			
		} catch (JSONException e)
		{
			
			e.printStackTrace();
			ireturn = R.string.nd_json_error;
			
		}
		return ireturn;
	}
	
	/**
	 * 获取单位信息
	 * @param sid
	 * @param unitid
	 * @param obj
	 * @param errMsg
	 * @return
	 */
	public int DownUnitInfo(String sid,long unitid,OapUnit obj,StringBuilder errMsg)
	{
		int ireturn=0;
		
		try
		{
			errMsg.delete(0,errMsg.length());
			StringBuilder receive=new StringBuilder();
			ireturn=OapCom.getInstance(mContext).getUnitInfo(unitid,sid, receive);
			if(ireturn==0)
			{
				JSONObject json = new JSONObject(receive.toString());
				// Only the first element of units is read. A missing field throws partway, which
				// leaves obj partly filled and returns the JSON error code.
				json = json.getJSONArray("units").getJSONObject(0);
				
				obj.addr = json.getString("addr");
				obj.unitid = json.getLong("unitid");
				obj.parentid = json.getLong("parentid");
				obj.unitcode = json.getString("unitcode");
				obj.email = json.getString("email");
				obj.name = json.getString("name");
				obj.shortname = json.getString("shortname");
				obj.unittype = json.getInt("unittype");
				obj.master = json.getString("master");
				obj.contact = json.getString("contact");
				obj.telephone = json.getString("telephone");
				obj.intro = json.getString("intro");
				obj.postcode = json.getString("postcode");
				obj.fax = json.getString("fax");
				obj.site = json.getString("site");
				obj.config = json.getString("config");
				obj.seq = json.getInt("seq");
				obj.updatetime = json.getLong("updatetime");
				obj.updatetime2 = json.getLong("updatetime2");
				obj.updatetime3 = json.getLong("updatetime3");

			}
			else errMsg.append(receive);
			
		}
		catch(JSONException e)
		{
			ireturn=R.string.nd_json_error;
			e.printStackTrace();
		}
		
		return ireturn;
	}
	
	/**
	 * @param project
	 * @param userid
	 * @param gid
	 * @return
	 */
	
	public int GetProjectInfo(OapGroupInfo project, long userid,long gid)
	{
		// Delegates to OperProject; no request is sent from here.
		return OperProject.getInstance().GetProjectInfo(project, userid,gid);
	}

}
