/*
 * Entry point for sharing text and an image to SNS accounts. A lazily created singleton checks the
 * network, checks whether any supported SNS is bound, and then opens either the SNS settings
 * screen or the edit screen. SendTextAndImage first fills the static per-type from-where strings.
 * It then routes through ShowEditBitmapBlog with an internal listener that uses mContext to toast
 * per-item and final results. Data for the next screens travels through SNSModleMgr and SNSSet
 * static fields, and a QuerySupportThread is started at most once per instance.
 */
package com.nd.rj.common.microblogging;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.nd.rj.common.R;
import com.nd.rj.common.microblogging.help.ConfigSet;
import com.nd.rj.common.microblogging.help.HttpTool;
import com.nd.rj.common.microblogging.help.StrFun;
import com.nd.rj.common.util.ComfunHelp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SNSShare {

	/**
	 * Single shared instance, built on the first getInstance call and then reused.
	 */
	private static SNSShare share = null;
	
	/**
	 * Supported SNS entries read from ConfigFile, mixing SNSItem and SNSType objects; replaced on
	 * each IsAssociation call.
	 */
	private ArrayList<Object> m_Items = new ArrayList<Object>();
	private ConfigSet m_Set;
	
	/**
	 * Created and started once; later startQuerySupport calls see it non-null and do nothing.
	 */
	private QuerySupportThread mQuerySupport = null;
	/**
	 * Per-SNS-type from-where text keyed by type code; static, so shared across instances.
	 */
	private static HashMap<Integer, String> m_SnsFromString = new HashMap<Integer, String>();
	
	private static HashMap<Integer, String> m_SnsFollowUserName = new HashMap<Integer, String>();
	private String m_snsFollowName;
	
	private Context mContext;
	
	public static SNSShare getInstance()
	{
		if (share == null)
		{
			share = new SNSShare();
		}
		return share;
	}
	
	private void startQuerySupport(Context ctx)
	{
		if (mQuerySupport == null)
		{
			mQuerySupport = new QuerySupportThread(ctx);
			mQuerySupport.start();
		}
	}
	
	/**
	 * Longest getSNSStringLength value among the current m_SnsFromString entries, recomputed on
	 * each setFromWhere.
	 */
	private static int maxFromLen = 0;
	public static String getFromWhere(int snsType)
	{
		return m_SnsFromString.get(snsType);
	}
	
	public static void setFromWhere(int snsType, String strWhere)
	{
		m_SnsFromString.put(snsType, strWhere);
		
		// Rescans every entry rather than comparing only the new value, so replacing a long string
		// with a shorter one can lower the maximum: entries of length 12 and 20, then the 20
		// replaced by one of length 5, leaves 12.
		Iterator<Map.Entry<Integer, String>> iter = m_SnsFromString.entrySet().iterator();
		maxFromLen = 0;
		while (iter.hasNext())
		{
			Map.Entry<Integer, String> entry = iter.next();
			// strWhere must be non-null, since toString is called on each stored value.
			String val = entry.getValue().toString();
			int iLen = StrFun.getSNSStringLength(val);
			if (iLen > maxFromLen)
				maxFromLen = iLen;
		}
	}
	
	public static int getMaxFromWhereLength()
	{
		return maxFromLen;
	}
	
	public static String getSnsFollowUserName(int snsType)
	{
		return m_SnsFollowUserName.get(snsType);
	}
	
	public static void setSnsFollowUserName(int snsType, String UserName)
	{
		m_SnsFollowUserName.put(snsType, UserName);
	}
	
	public String getSnsFollowName() {
		return m_snsFollowName;
	}
	
	public void setSnsFollowName(String snsFollowName) {
		this.m_snsFollowName = snsFollowName;
	}

	/**
	 * Caller's listener, stored only when ShowEditBitmapBlog actually starts the edit screen; read
	 * back through getShareProcessListener.
	 */
	private OnShareProcessListener mOnShareListener;
	public static interface OnShareProcessListener
	{
		/**
		 * Status codes passed as iSendStatus to OnItemFinishRes and matched in
		 * ShowShareProcessTip.
		 */
		public static final int SNS_SEND_FIALURE = -1;
		public static final int SNS_SEND_SUCCESS = 0;
		public static final int SNS_SEND_WAIT = 1;
		public void OnFinish();
		public void OnItemFinishRes(int nType,String str,int iSendStatus);
	}
	
	public static interface OnShareSetListener
	{   
		public void OnFinish();
	}

	/**
	 * Default listener used by SendTextAndImage; its toasts need mContext, which SendTextAndImage
	 * sets before handing this listener on.
	 */
	private OnShareProcessListener onShareListener = new OnShareProcessListener(){
		@Override
		public void OnFinish() {
			Toast.makeText(mContext, "发送完成!", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void OnItemFinishRes(int nType, String str, int iSendStatus) {
	    	getInstance().ShowShareProcessTip(mContext, nType, str, iSendStatus);
		}};
	  
	/**
	 * Reloads the supported list, then returns true at the first entry whose ConfigSet bind state
	 * is set, writing bIsSetInfo on each entry visited. Returns false when the list is empty or no
	 * entry is bound. Any entry that is not an SNSItem is cast to SNSType.
	 */
	public boolean IsAssociation(Context ctx)
	{
		boolean bRes = false;
		ConfigFile configFile=ConfigFile.getInstance(ctx);
		m_Items=configFile.GetSNSSupport();
		// ConfigSet is created once and kept for later calls.
		if(m_Set == null)
			m_Set = new ConfigSet(ctx);
		
		if (m_Items.size() > 0)
		{
			for (int i = 0; i < m_Items.size(); i++) 
			{
				Object item=m_Items.get(i);
				if(item instanceof SNSItem)
				{
					SNSItem type= (SNSItem)item;
					type.bIsSetInfo = m_Set.getBindState(type.Type, false);
					if(type.bIsSetInfo)
				      return true;
				}
				else
				{
				    SNSType type=(SNSType)item;
				    type.bIsSetInfo = m_Set.getBindState(type.snstype, false);
				    if(type.bIsSetInfo)
				      return true;
				    
				}
			}
		}
		
		return bRes;
	}
	
	public void SnsLoginOut(Context ctx)
	{
		ServerInterface.GetInstance(ctx).loginOut();
	}
	

	/**
	 * Proceeds only when the network check passes and SNSModleMgr.isSending() returns true;
	 * otherwise shows the sns_sending tip. With no bound SNS it opens the settings screen without
	 * content instead of the editor.
	 */
	public void ShowEditBitmapBlog(Context ctx,int appid,String appCode,String strContent,Bitmap mb,OnShareProcessListener onShareListener)
	{
		if (CheckNet(ctx))
		{
			SNSModleMgr mgr = SNSModleMgr.GetInstance(ctx);
			if(mgr.isSending())
			{
			  mgr.SetAppId(appid);
			  mgr.SetAppCode(appCode);
			  if (!IsAssociation(ctx))
			  {
				   ShowSnsSet(ctx,appid,appCode,null,null, null, null);
			  }
			  else
			  {
				try {
					// Kept before the activity starts so it can be fetched through
					// getShareProcessListener.
					mOnShareListener = onShareListener;
					Intent intent = new Intent(ctx,SNSEditWeiBo.class);
					intent.putExtra("SNS_CONTENT", strContent);
					SNSModleMgr mm = SNSModleMgr.GetInstance(ctx); 
					// The bitmap goes through the shared SNSModleMgr; only the text travels as an
					// Intent extra.
					mm.SetBitMap(mb);
				    ctx.startActivity(intent);
				} 
				catch (Exception e)
				{
					Log.e("ShowEditBitmapBlog", e.toString());
				}
				// Runs even when starting the activity threw, since the catch only logs.
				startQuerySupport(ctx);
			  }
			}
			else
			{
				Toast.makeText(ctx, ctx.getString(R.string.sns_sending), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * 显示可设置的微博列表
	 * @param appid :应用程序ID
	 * @param appCode: 应用程序验证编码
	 */
	public void ShowSnsSet(Context ctx,int appid,String appCode,HashMap<Integer, String> params,String content,Bitmap bmp,String downloadUrl)
	{
		if (CheckNet(ctx)){
			// Follow name is reset to the app name each time the settings screen is opened.
			m_snsFollowName = ComfunHelp.getAppName(ctx);
			SNSModleMgr ssTemp = SNSModleMgr.GetInstance(ctx);
			ssTemp.SetAppId(appid);
			ssTemp.SetAppCode(appCode);
			
			// Values for the settings screen are handed over through SNSSet's static fields, so a
			// later call overwrites what an earlier one set.
			SNSSet.APP_ID = appid;
			SNSSet.APP_CODE = appCode;
			SNSSet.PARAMS = params;
			SNSSet.CONTENT = content;
			SNSSet.BMP = bmp;
			SNSSet.DOWNLOAD_URL = downloadUrl;
			
			Intent intent = new Intent(ctx,SNSSet.class);
			ctx.startActivity(intent);
			
			startQuerySupport(ctx);
		}
	}

	public OnShareProcessListener getShareProcessListener()
	{
	    return mOnShareListener;	
	}
	
	/**
	 * Same gate as ShowEditBitmapBlog, but without opening the editor. Returns true only when the
	 * network is available, isSending() is true and some SNS is bound. When none is bound it opens
	 * the settings screen with the given content and returns false.
	 */
	public boolean CheckSnsStateAndShowTip(Context ctx,int appid,String appCode,HashMap<Integer, String> params,String content,Bitmap bmp,String downloadUrl)
	{
		boolean bRes = false;
		if (CheckNet(ctx)){
			SNSModleMgr mgr = SNSModleMgr.GetInstance(ctx);
			if(mgr.isSending())
			{
				mgr.SetAppId(appid);
				mgr.SetAppCode(appCode);
				
				if (!IsAssociation(ctx))
				{
					ShowSnsSet(ctx,appid,appCode,params,content, bmp,downloadUrl);
				}
				else
				{
					bRes = true;
				}
			}else{
				Toast.makeText(ctx, ctx.getString(R.string.sns_sending), Toast.LENGTH_SHORT).show();
			}
		}
		return bRes;
	}
		
    /**
     * Builds the toast text from the display name str and the status, and any other status leaves
     * the text empty. SNS_SEND_WAIT uses the sns_send_wait format with str as its argument.
     */
    public void ShowShareProcessTip(Context ctx,int nType, String str, int iSendStatus)
    {
        String strTip = "";

    	switch (iSendStatus) 
        {
            case OnShareProcessListener.SNS_SEND_SUCCESS:
            	strTip += str + "发送成功!";
            	break;
            case OnShareProcessListener.SNS_SEND_FIALURE:
            	strTip += str + "发送失败!";
            	break;
            case OnShareProcessListener.SNS_SEND_WAIT:
                strTip = String.format(ctx.getString(R.string.sns_send_wait), str);
            default:
                break;
        }

        Toast.makeText(ctx, strTip, Toast.LENGTH_SHORT).show();
    }

    /**
     * A null active network name counts as offline: shows a long unavailable toast and returns
     * false.
     */
    boolean CheckNet(Context ctx)
    {
		String netinfo = HttpTool.getActiveNetWorkName(ctx);
		if (netinfo == null){
			Toast.makeText(ctx, R.string.sns_network_unavailable, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
    }
    
    /**
     * Records each type-to-user-name pair from params as that type's follow user name, then opens
     * the settings screen with no content; params must not be null.
     */
    public void ShowBindingActivity(Context ctx,HashMap<Integer, String> params,int appid,String appCode){
    	Iterator<Integer> iter = params.keySet().iterator();
		while (iter.hasNext())
		{
			Integer key = iter.next();
			String val = params.get(key);
            setSnsFollowUserName(key, val);
		}
		ShowSnsSet(ctx, appid, appCode, null, null, null,null);
    }
    
    /**
     * 发送文字和图片的微博
     * @param ctx
     * @param params
     * @param appid
     * @param appCode
     * @param content
     * @param bmp
     * @param downloadUrl
     */
    public void SendTextAndImage(Context ctx,HashMap<Integer, String> params,int appid,String appCode, String content,Bitmap bmp,String downloadUrl){
    	// For each SNS type in params, formats its value into sns_format and appends downloadUrl
    	// when given. The result is stored as that type's from-where string, e.g. type 2 with
    	// value v gives setFromWhere(2, format(v) + downloadUrl).
    	String format = ctx.getString(R.string.sns_format);
		Iterator<Integer> iter = params.keySet().iterator();
		while (iter.hasNext())
		{
			Integer key = iter.next();
			String val = params.get(key);
			String temp = String.format(format, val);        
			if (downloadUrl !=null) {
				temp += downloadUrl;
			}
			setFromWhere(key, temp);
		}
		
		// Must precede ShowEditBitmapBlog so the internal listener's toasts have a context.
		mContext = ctx;
		ShowEditBitmapBlog(ctx, appid, appCode, content, bmp, onShareListener);
    }
    
}
