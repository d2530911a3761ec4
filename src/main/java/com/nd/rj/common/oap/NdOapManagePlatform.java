/*
 * Gives host code one shared object for opening the organization, member, contact, carbon-copy and
 * project screens, and for fetching or syncing project data. Most screen launchers first clear the
 * static callbacks in NdOapMisCallbackListener, then record the caller's context, user and
 * sometimes app id here, register the single listener they were given, and pack arguments into a
 * Bundle or Intent extras. They then start the Activity in a new task, while the fragment getters
 * build the same arguments and return the Fragment instead. The data methods open the per-user
 * CfgDBHelper store where needed and return the int result of OapPro, ProjectPro or
 * NdOapManagePro.
 */
package com.nd.rj.common.oap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.nd.rj.common.login.GlobalSetting;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.oap.NdOapMisCallbackListener.IAddAcceptListener;
import com.nd.rj.common.oap.NdOapMisCallbackListener.IAddMemberFinishedListener;
import com.nd.rj.common.oap.NdOapMisCallbackListener.IAddOrgListener;
import com.nd.rj.common.oap.NdOapMisCallbackListener.IAddProjectFinishedListener;
import com.nd.rj.common.oap.NdOapMisCallbackListener.IFragmentToggleListener;
import com.nd.rj.common.oap.NdOapMisCallbackListener.IManageProcessListener;
import com.nd.rj.common.oap.NdOapMisCallbackListener.ISelectMemberListener;
import com.nd.rj.common.oap.NdOapMisCallbackListener.ISelectProjectListener;
import com.nd.rj.common.oap.business.OapPro;
import com.nd.rj.common.oap.business.ProjectPro;
import com.nd.rj.common.oap.dbreposit.CfgDBHelper;
import com.nd.rj.common.oap.entity.BindUser;
import com.nd.rj.common.oap.entity.ContactInfo;
import com.nd.rj.common.oap.entity.OapGroupInfo;
import com.nd.rj.common.oap.entity.OapUser;
import com.nd.rj.common.oap.entity.UseUser;
import com.nd.rj.common.oap.entity.project.MemberInfo;
import com.nd.rj.common.oap.view.NdOapAddSimpleMember;
import com.nd.rj.common.oap.view.NdOapFragment;
import com.nd.rj.common.oap.view.NdOapImportContact;
import com.nd.rj.common.oap.view.NdOapManageActivity;
import com.nd.rj.common.oap.view.OapTreeShow;
import com.nd.rj.common.oap.view.OapUseChooseShow;
import com.nd.rj.common.oap.view.project.AddProjectFragment;
import com.nd.rj.common.oap.view.project.NdOapAddProjectActivity;
import com.nd.rj.common.oap.view.project.NdOapSelectProjectActivity;
import com.nd.rj.common.oap.view.project.SelectProjectFragment;

import java.util.ArrayList;

/**
 * The constructor is private, so the only instance is the one held in mInstance and handed out by
 * getInstance.
 */
public class NdOapManagePlatform {
	
	/**
	 * Every screen launcher and data method overwrites this, so it always holds the context passed
	 * by the most recent call.
	 */
	public Context mContext;
	
	/**
	 * Only startOapManage, startAddProject, startSelectProject and the two project fragment
	 * getters assign this; the other entry points leave the previous value in place.
	 */
	public int mAppid;

	/**
	 * Created lazily on the first getInstance call and kept for the life of the process.
	 */
	private static NdOapManagePlatform mInstance = null;
	
	/**
	 * Shared by all entry points; getUser substitutes an empty UserInfo when nothing has been
	 * stored yet.
	 */
	private UserInfo mUser;
	
	/**
	 * 私有构造函数.
	 */
	private NdOapManagePlatform() {
	}
	
	/**
	 * Replaces the stored context without touching callbacks, user or app id.
	 */
	public void setContext(Context context){
		mContext = context;
	}

	/**
	 * 获取实例方法.
	 * 
	 * @return NdOapManagePlatform
	 */
	public static NdOapManagePlatform getInstance() {
		// The first call creates the instance and later calls return the same object, so state
		// stored by one caller is visible to every other.
		if (null == mInstance) {
			mInstance = new NdOapManagePlatform();
		}
		return mInstance;
	}
	
	/**组织管理*/
	public void startOapManage(Context mContext, int appID, 
			UserInfo mUser, boolean canSwitchUser, 
			IManageProcessListener listener) {
		// With a null user the method does nothing: no callbacks are cleared and no screen opens.
		if (null != mUser) {
			//清空回调
			NdOapMisCallbackListener.clearCallback();
			
			// The context is cast to Activity when the Intent is built below, so a non-Activity
			// context would raise ClassCastException there.
			this.mContext = mContext;
			this.mAppid = appID;
			//设置回调
			NdOapMisCallbackListener.setProcessListener(listener);
			
			// The screen receives the user under "USER" and the switch flag under
			// "CAN_SWITCH_USER".
			Bundle bundle = new Bundle();
			this.mUser = mUser;
			bundle.putSerializable("USER", mUser);
			bundle.putBoolean("CAN_SWITCH_USER",
					canSwitchUser);
			// The app id is stored under a key that is the string returned by GlobalSetting's
			// getAppid for this context, not under a fixed literal.
			bundle.putInt(GlobalSetting.getInstance(mContext).getAppid(), appID);
			Intent intent = new Intent((Activity) mContext,
					NdOapManageActivity.class);
			// NEW_TASK is set so that startActivity works even when called through a context
			// outside an existing task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtras(bundle);
			mContext.startActivity(intent);

		}
	}
	
	/**组织管理*/
	public Fragment getOapManageFragment(Context mContext, int appID,
			UserInfo mUser, boolean canSwitchUser, IAddOrgListener addOrgListener,
			IFragmentToggleListener fragmentListener) {
		// Returns null for a null user, so callers must check before adding the fragment.
		if (null != mUser) {
			//清空回调
			NdOapMisCallbackListener.clearCallback();
			// Unlike startOapManage, this path stores the context and user but leaves mAppid
			// unchanged, and it registers the add-org and toggle listeners rather than a process
			// listener.
			this.mContext = mContext;
			//设置回调
			NdOapMisCallbackListener.setOnAddOrgFinished(addOrgListener);
			NdOapMisCallbackListener.setOnFragmentToggle(fragmentListener);
			
			Bundle bundle = new Bundle();
			this.mUser = mUser;
			bundle.putSerializable("USER", mUser);
			bundle.putBoolean("CAN_SWITCH_USER",
					canSwitchUser);
			bundle.putInt(GlobalSetting.getInstance(mContext).getAppid(), appID);
			// "show_title" false tells the embedded fragment to hide its own title.
			bundle.putBoolean("show_title", false);
			
			Fragment fragment = new NdOapFragment();
			fragment.setArguments(bundle);
			return fragment;
		}
		
		return null;

	}
	
	/**
	 * Always passes canSwitchUser as true, so the management screen opened this way allows
	 * switching user.
	 */
	public void swtichForOapManage(Context mContext, int appid, UserInfo mUser, IManageProcessListener listener){
		startOapManage( mContext, appid, 
				 mUser, true, 
				 listener);
	}
	
	/**添加成员*/
	public void startAddMember(Context mContext, int appid, 
			ArrayList<ContactInfo> mSelectContacts, IAddMemberFinishedListener listener) {
		//清空回调
		NdOapMisCallbackListener.clearCallback();
		// Passing a null user makes _startAddMember use local choosing and register the listener.
		_startAddMember(mContext, appid, null, mSelectContacts, listener, NdOapImportContact.class);
	}
	
	/**添加成员*/
	public void startAddMember(Context mContext, int appid, UserInfo ndUser, 
			ArrayList<ContactInfo> mSelectContacts, IAddMemberFinishedListener listener) {
		//清空回调
		NdOapMisCallbackListener.clearCallback();
		_startAddMember(mContext, appid, ndUser, mSelectContacts, listener, NdOapImportContact.class);
	}
	
	/**
	 * Shared by the full and simple add-member screens; clazz selects which Activity opens.
	 */
	private void _startAddMember(Context mContext, int appid, UserInfo ndUser, 
			ArrayList<ContactInfo> mSelectContacts, IAddMemberFinishedListener listener,
			Class<? extends Activity> clazz) {
		this.mContext = mContext;
		Intent intent = new Intent((Activity) mContext,
				clazz);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("SELECT_CONTACT", mSelectContacts);
		// The listener is registered only on the local-choose path; when a user is given, it
		// replaces the stored user and the listener is not registered.
		if (ndUser == null) {
			NdOapMisCallbackListener.setOnAddMemberFinished(listener);
			intent.putExtra("LOCAL_CHOOSE", true);
		} else {
			mUser = ndUser;
			intent.putExtra("LOCAL_CHOOSE", false);
		}
		mContext.startActivity(intent);
	}

	/**
	 * Description： 添加成员简版
	 * @method startAddSimpleMember
	 * @param context
	 * @param appid
	 * @param ndUser
	 * @param mSelectContacts
	 * @param listener
	 */
	public void startAddSimpleMember(Context context, int appid, UserInfo ndUser, 
			ArrayList<ContactInfo> mSelectContacts, IAddMemberFinishedListener listener){
		// Unlike startAddMember, the simple variants do not clear existing callbacks before
		// delegating.
		_startAddMember(context, appid, ndUser, mSelectContacts, listener, NdOapAddSimpleMember.class);
	}
	
	/**
	 * Description： 添加成员简版
	 * @method startAddSimpleMember
	 * @param context
	 * @param appid
	 * @param mSelectContacts
	 * @param listener
	 */
	public void startAddSimpleMember(Context context, int appid, 
			ArrayList<ContactInfo> mSelectContacts, IAddMemberFinishedListener listener){
		_startAddMember(context, appid, null, mSelectContacts, listener, NdOapAddSimpleMember.class);
	}
	
	/**选择成员*/
	public void startChooseContact(Context mContext, boolean needAddOther,
			IAddMemberFinishedListener listener) {
		// Delegates with a null preselection list.
		startChooseContact(mContext, null, needAddOther, listener);
	}
	
	/**
	 * Always opens the import screen in local-choose mode; "NEED_ADDOTHER" carries needAddOther to
	 * that screen.
	 */
	public void startChooseContact(Context mContext, ArrayList<ContactInfo> selectList, boolean needAddOther,
			IAddMemberFinishedListener listener) {
		//清空回调
		NdOapMisCallbackListener.clearCallback();
		
		this.mContext = mContext;
		//设置回调
		NdOapMisCallbackListener.setOnAddMemberFinished(listener);
		
		Intent intent = new Intent((Activity) mContext,
				NdOapImportContact.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("LOCAL_CHOOSE", true);
		intent.putExtra("SELECT_CONTACT", selectList);
		intent.putExtra("NEED_ADDOTHER", needAddOther);
		mContext.startActivity(intent);
	}
	
	/**
	 * Never returns null: when no user has been stored, an empty UserInfo is created, kept and
	 * returned.
	 */
	public UserInfo getUser() {
		if (null == mUser) {
			mUser = new UserInfo();
			
		}
		return mUser;
	}
	
    public void startAddProject(Context mContext, int appID,  
            ArrayList<BindUser> mList, UserInfo mUser,long unitid, 
            IAddProjectFinishedListener listener) {
        // With a null user nothing is cleared or launched.
        if (null != mUser) {
            //清空回调
            NdOapMisCallbackListener.clearCallback();
            
            this.mContext = mContext;
            this.mAppid = appID;
            //设置回调
            NdOapMisCallbackListener.setOnAddProjectFinished(listener);
            
            Bundle bundle = new Bundle();
            this.mUser = mUser;
            bundle.putSerializable("USER", mUser);
            bundle.putInt(GlobalSetting.getInstance(mContext).getAppid(), appID);
            // The unit id is passed only when positive; with 0 or a negative value the "unitid"
            // key is absent from the bundle.
            if (unitid > 0) {
                bundle.putSerializable("unitid", unitid);
            }
            // "character_list" is added only for a non-null list, so the screen must handle its
            // absence.
            if (null != mList) {
                bundle.putSerializable("character_list", mList);
            }
            Intent intent = new Intent((Activity) mContext,
                    NdOapAddProjectActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(bundle);
            mContext.startActivity(intent);

        }
    }
    
    /**选择联系人*/
    public void startOapTree(Context mContext, UserInfo mUser,
    		ArrayList<OapUser> selectOapUser, boolean canChoose, ISelectMemberListener listener){
        // With a null user nothing happens; otherwise the user's name opens the CfgDBHelper store
        // before the tree screen starts.
        if (null != mUser) {
        	//清空回调
        	NdOapMisCallbackListener.clearCallback();
        	this.mContext = mContext;
        	this.mUser = mUser;
        	//设置回调
        	NdOapMisCallbackListener.setOnSelectMemberFinished(listener);
        	
            // The store is opened before launching, so the tree screen starts with this user's
            // data open.
            CfgDBHelper.getInstance().open(mContext, mUser.getUserName());
            
            Intent intent = new Intent((Activity) mContext,
                            OapTreeShow.class);
            // The preselected users go under "member" and the self-selection flag under
            // "can_choose_self".
            intent.putExtra("member", selectOapUser);
            intent.putExtra("can_choose_self", canChoose);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    	
    }
	
	/**
	 * Description： 添加抄送
	 * @method startAddAccept
	 * @param context
	 * @param mUser
	 * @param selectUseUsers
	 * @param listener
	 */
	public void startAddAccept(Context context, UserInfo mUser,
			ArrayList<UseUser> selectUseUsers, IAddAcceptListener listener){
        // Mirrors startOapTree, but it opens OapUseChooseShow with the selection under "selectacc"
        // and always allows choosing self.
        if (null != mUser) {
        	//清空回调
        	NdOapMisCallbackListener.clearCallback();
        	this.mContext = context;
        	this.mUser = mUser;
        	//设置回调
        	NdOapMisCallbackListener.setOnSelectMemberFinished(listener);
        	
            CfgDBHelper.getInstance().open(context, mUser.getUserName());
            
            Intent intent = new Intent((Activity) context,
                            OapUseChooseShow.class);
            intent.putExtra("selectacc", selectUseUsers);
            intent.putExtra("can_choose_self", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
	}
	
    /**项目管理*/
    public void startSelectProject(Context mContext, int appID, 
    		UserInfo mUser, boolean canSwitchUser, 
    		ISelectProjectListener listener) {
        // With a null user nothing happens; the store is opened for the user's name before the
        // listener is registered and the screen starts.
        if (null != mUser) {
        	//清空回调
        	NdOapMisCallbackListener.clearCallback();
        	this.mContext = mContext;
        	this.mAppid = appID;
        	//数据初始化
        	CfgDBHelper.getInstance().open(mContext, mUser.getUserName());
        	//设置回调
        	NdOapMisCallbackListener.setOnSelectProjectFinished(listener);
        	
            Bundle bundle = new Bundle();
            this.mUser = mUser;
            bundle.putSerializable("USER", mUser);
            bundle.putBoolean("CAN_SWITCH_USER", canSwitchUser);
            bundle.putInt(GlobalSetting.getInstance(mContext).getAppid(), appID);
            Intent intent = new Intent((Activity) mContext,
                            NdOapSelectProjectActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(bundle);
            mContext.startActivity(intent);
        }

    }
    
	/**新建项目*/
	public Fragment getAddProjectFragment(
			Context mContext, int appID, 
			UserInfo mUser, IManageProcessListener listener) {
		// Delegates with a null list, so no "character_list" is put into the arguments.
		return getAddProjectFragment(mContext, appID, null, mUser, listener);
	}
	
    public Fragment getAddProjectFragment(
    		Context mContext, int appID,
    		ArrayList<BindUser> mList, UserInfo mUser,
    		IManageProcessListener listener) {
        // Returns null for a null user; otherwise it registers the listener as the process
        // listener and returns an AddProjectFragment with user, app id and an optional list.
        if (null != mUser) {
            //清空回调
            NdOapMisCallbackListener.clearCallback();
            
        	this.mContext = mContext;
        	this.mAppid = appID;
            //设置回调
            NdOapMisCallbackListener.setProcessListener(listener);

            Bundle bundle = new Bundle();
            this.mUser = mUser;
            bundle.putSerializable("USER", mUser);
            bundle.putInt(GlobalSetting.getInstance(mContext).getAppid(), appID);
            if (null != mList) {
                bundle.putSerializable("character_list", mList);
            }
            Fragment fragment = new AddProjectFragment();
			fragment.setArguments(bundle);
			
            return fragment;
        }
        return null;
    }
    
    /**
     * Same pattern as getAddProjectFragment without the list; returns null for a null user.
     */
    public Fragment getSelectProjectFragment(
    		Context mContext, int appID, 
    		UserInfo mUser, IManageProcessListener listener) {
        if (null != mUser) {
            //清空回调
            NdOapMisCallbackListener.clearCallback();
            
        	this.mContext = mContext;
        	this.mAppid = appID;
            //设置回调
            NdOapMisCallbackListener.setProcessListener(listener);

            Bundle bundle = new Bundle();
            this.mUser = mUser;
            bundle.putSerializable("USER", mUser);
            bundle.putInt(GlobalSetting.getInstance(mContext).getAppid(), appID);
            Fragment fragment = new SelectProjectFragment();
			fragment.setArguments(bundle);         
            return fragment;
        }
        return null;
    }
	
	/**添加回调*/
	public void setAddOrgListener(IAddOrgListener addOrgListener) {
		// Registers the listener without clearing the other callbacks, so any listeners set
		// earlier stay in place.
		NdOapMisCallbackListener.setOnAddOrgFinished(addOrgListener);
	}
	
	/**
	 * Description： 设置用户信息
	 * @method setUserInfo
	 * @param user
	 */
	public void setUserInfo(UserInfo user){
		// Accepts null, in which case a later getUser creates a fresh empty UserInfo.
		mUser = user;		
	}
	
	/**
	 * 
	 * Description： 获取项目信息
	 * @method GetProjectInfo
	 * @param context
	 * @param user
	 * @param pInfo
	 * @param unitID
	 * @param projectID
	 */
	public int GetProjectInfo(Context context, String user,
			OapGroupInfo pInfo, long unitID, long projectID){
		mContext = context;
		// The store is opened with the given user string before the lookup, so the query reads
		// that user's data; pInfo is filled and the int status is returned.
		CfgDBHelper.getInstance().open(context, user);
		return NdOapManagePro.getIntance(context)
				.GetProjectInfo(pInfo, unitID, projectID);
	}
	
	/**
	 * 
	 * Description： 同步全部的项目
	 * @method SyncAllProject
	 * @param context
	 * @param user
	 * @param receive
	 */
	public synchronized int SyncAllProject(Context context, UserInfo user, StringBuilder receive){
		// synchronized on the singleton, so two syncs never run at once; user must be non-null
		// because its name is read to open the store.
		mContext = context;
		mUser = user;
		CfgDBHelper.getInstance().open(context, user.getUserName());
		return OapPro.getInstance(context).SyncAllProject(user, receive);
	}
	
	/**
	 * 
	 * Description： 获取项目成员
	 * @method GetProjectMembers
	 * @param context
	 * @param sessionID
	 * @param accountID
	 * @param unitID
	 * @param projectID
	 * @param mList
	 * @param msg
	 */
	public int GetProjectMembers(Context context, String sessionID,
			long accountID, long unitID, long projectID, ArrayList<MemberInfo> mList, StringBuilder msg){
		// Does not open CfgDBHelper; it relies on the session and account ids and fills mList,
		// putting any message text into msg.
		mContext = context;
		return OapPro.getInstance(context).GetGroupMembers(sessionID, 
				accountID, unitID, projectID, mList, msg);

	}
	
	/**
	 * 
	 * Description： 获取部门对应的项目
	 * @method GetProjectsByUnitid
	 * @param context
	 * @param user
	 * @param unitID
	 * @param pList
	 */
	public int GetProjectsByUnitid(Context context, UserInfo user, long unitID, 
			ArrayList<OapGroupInfo> pList){
		mContext = context;
		// Opens the store for the user's name so that ProjectPro's lookup fills pList from that
		// user's data.
		CfgDBHelper.getInstance().open(context, user.getUserName());
		return ProjectPro.getInstance(context).GetProjectsByUnitid(unitID, pList);		
	}
    
}
