/*
 * Holds one static listener per kind of cross-screen event, so one screen can deliver a result to
 * another without holding a reference to it. A screen registers through a setter, which replaces
 * any earlier listener of that kind. Another screen later calls the matching fire method, which
 * invokes that listener if one is set and otherwise does nothing. Because the slots are static, a
 * listener stays referenced until it is replaced or cleared, and it must be registered before the
 * event fires to receive it.
 */
package com.nd.rj.common.oap;

import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.oap.entity.BindUser;
import com.nd.rj.common.oap.entity.ContactInfo;
import com.nd.rj.common.oap.entity.OapGroupInfo;
import com.nd.rj.common.oap.entity.OapUser;
import com.nd.rj.common.oap.entity.ProjectInfo;
import com.nd.rj.common.oap.entity.UseUser;

import java.util.ArrayList;

/**
 * 回调类 此类是跨界面调用的
 * 
 */
public class NdOapMisCallbackListener {
	private static IManageProcessListener mOnProcessListener = null;
	private static IAddMemberFinishedListener mOnAddMemberFinished = null;
	private static IFinishedListener mFinishedListener = null;
	private static IAddProjectFinishedListener mOnAddProjectFinished = null;
	private static ISelectProjectListener mOnSelectProjectFinished = null;
	private static ISelectMemberListener mOnSelectMemberFinished = null;
	private static IAddAcceptListener mOnAddAcceptFinished = null;
	private static IAddOrgListener mOnAddOrgFinished = null;
	private static IFragmentToggleListener mOnFragmentToggle = null;
	private static IAutoLoginFinishedListener mOnAutoLoginFinishedListener = null; 
	/**
	 * Resets each slot named below to null; a fire call to a cleared slot then does nothing.
	 */
	public static void clearCallback()
	{
		mOnProcessListener= null;
		mOnAddMemberFinished = null;
		mFinishedListener = null;
		mOnAddProjectFinished = null;
		mOnSelectProjectFinished = null;
		mOnSelectMemberFinished = null;
		mOnAddAcceptFinished = null;
		mOnFragmentToggle = null;
		mOnAutoLoginFinishedListener = null;
	}
	
	
	/**
	 * Each interface below is the callback shape for one slot, invoked by the fire method that
	 * takes the same argument type.
	 */
	public interface IAutoLoginFinishedListener{
		public void onLogin(UserInfo u);
	}
	
	public interface IManageProcessListener{
		public void onFinishManageProcess(BindUser character);
	}
	
	public interface IAddMemberFinishedListener{
		public void onAddFinishedProcess(ArrayList<ContactInfo> list);
	}
	
	public interface IFinishedListener{
		public void onFinished();
	}
	
	public interface IAddProjectFinishedListener{
		public void onFinished(ProjectInfo project);
	}
	
	public interface ISelectProjectListener{
		public void onFinishSelectProcess(OapGroupInfo project);
	}
	
	public interface ISelectMemberListener{
		public void onFinished(ArrayList<OapUser> selectList);
	}
	
	public interface IAddAcceptListener{
		public void onFinished(ArrayList<UseUser> selectList);
	}
	public interface IAddOrgListener{
		public void onFinished(BindUser bindUser);
	}
	public interface IFragmentToggleListener
	{
		public void onToggle();
	}
	/**
	 * 设置管理组选中回调
	 * @param processListener
	 */
	public static void setProcessListener(IManageProcessListener processListener) {
		NdOapMisCallbackListener.mOnProcessListener = processListener;
	}
	
	/**
	 * 管理组选中回调
	 * @param character
	 */
	public static void onFinishManageProcess(BindUser character)
	{
		// With no listener set, the event is dropped; it is not kept for a listener registered
		// later.
		if(mOnProcessListener != null)
			mOnProcessListener.onFinishManageProcess(character);
	}
	
	/**
	 * 项目选中回调
	 * @param project
	 */
	public static void onFinishSelectProject(OapGroupInfo project)
	{
		if(mOnSelectProjectFinished != null)
			mOnSelectProjectFinished.onFinishSelectProcess(project);
	}
	
	/**
	 * 添加人员回调
	 * @param list
	 */
	public static void onAddMemberFinishProcess(ArrayList<ContactInfo> list)
	{
		if(mOnAddMemberFinished != null)
			mOnAddMemberFinished.onAddFinishedProcess(list);
	}
	
	/**
	 * 创建项目回调
	 * @param project
	 */
	public static void onAddProjectFinishProcess(ProjectInfo project)
	{
		if(mOnAddProjectFinished != null)
			mOnAddProjectFinished.onFinished(project);
	}
	
	/**
	 * 选择人员回调
	 * @param mSelectList
	 */
	public static void onSelectMemberFinishProcess(ArrayList<OapUser> mSelectList)
	{
		if(mOnSelectMemberFinished != null)
			mOnSelectMemberFinished.onFinished(mSelectList);
	}
	
	/**
	 * 选择接收者
	 * @param mSelectList
	 */
	public static void onAddAcceptFinishProcess(ArrayList<UseUser> mSelectList)
	{
		if(mOnAddAcceptFinished != null)
			mOnAddAcceptFinished.onFinished(mSelectList);
	}
	
	/**
	 * 添加组织回调
	 * @param bindUser
	 */
	public static void onAddOrgFinishProcess(BindUser bindUser)
	{
		if(mOnAddOrgFinished != null)
			mOnAddOrgFinished.onFinished(bindUser);
	}
	
	
	public static void onFragmentToggle(){
		if(mOnFragmentToggle != null)
			mOnFragmentToggle.onToggle();
	}
	
	
	public static void onFinished(){
		if(mFinishedListener != null)
			mFinishedListener.onFinished();
	}
	
	/**
	 * Passes the UserInfo to the registered auto-login listener, if there is one.
	 */
	public static void OnAutoLogin(UserInfo u){
		if(mOnAutoLoginFinishedListener != null)
			mOnAutoLoginFinishedListener.onLogin(u);
		
	}
	
	
	
	
	/**
	 * Stores the listener invoked by onFinished, replacing any earlier one.
	 */
	public static void setOnFinishedistener(IFinishedListener mFinishedListener)
	{
		NdOapMisCallbackListener.mFinishedListener = mFinishedListener;
	}
	public static void setOnAddMemberFinished(IAddMemberFinishedListener mOnAddMemberFinished) {
		NdOapMisCallbackListener.mOnAddMemberFinished = mOnAddMemberFinished;
	}




	public static void setOnAddProjectFinished(
			IAddProjectFinishedListener mAddProjectFinishedListener) {
		NdOapMisCallbackListener.mOnAddProjectFinished = mAddProjectFinishedListener;
	}

	public static void setOnSelectProjectFinished(
			ISelectProjectListener mSelectProjectFinishedListener) {
		NdOapMisCallbackListener.mOnSelectProjectFinished = mSelectProjectFinishedListener;
	}

	/**
	 * Despite its name, this overload stores the IAddAcceptListener that onAddAcceptFinishProcess
	 * invokes; Java picks the overload by the argument's type.
	 */
	public static void setOnSelectMemberFinished(
			IAddAcceptListener mOnAddAcceptFinished) {
		NdOapMisCallbackListener.mOnAddAcceptFinished = mOnAddAcceptFinished;
	}
	/**
	 * Stores the listener invoked by onSelectMemberFinishProcess.
	 */
	public static void setOnSelectMemberFinished(
			ISelectMemberListener mOnSelectMemberFinished) {
		NdOapMisCallbackListener.mOnSelectMemberFinished = mOnSelectMemberFinished;
	}




	/**
	 * Stores the listener invoked by onAddOrgFinishProcess.
	 */
	public static void setOnAddOrgFinished(IAddOrgListener mOnAddOrgFinished) {
		NdOapMisCallbackListener.mOnAddOrgFinished = mOnAddOrgFinished;
	}




	public static void setOnFragmentToggle(IFragmentToggleListener mOnFragmentToggle) {
		NdOapMisCallbackListener.mOnFragmentToggle = mOnFragmentToggle;
	}
	
	public static void setOnAutoLoginFinished(IAutoLoginFinishedListener mOnAutoLoginFinishedListener){
		NdOapMisCallbackListener.mOnAutoLoginFinishedListener = mOnAutoLoginFinishedListener;
	}
	
	/**
	 * Returns the current project-selection listener, or null when none is set or it was cleared.
	 */
	public static ISelectProjectListener getOnSelectProjectFinished() {
		return mOnSelectProjectFinished;
	}
	
}
