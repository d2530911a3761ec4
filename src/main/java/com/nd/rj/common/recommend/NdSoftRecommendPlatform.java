package com.nd.rj.common.recommend;

import android.content.Context;
import android.content.Intent;

import com.nd.rj.common.recommend.DataDef.NdRecommendConst;
import com.nd.rj.common.recommend.communication.NdSoftRecommendSynCom;
import com.nd.rj.common.recommend.entity.NdSoftInfoExt;
import com.nd.rj.common.recommend.view.RecommendSoftDemo;

import java.util.ArrayList;

public class NdSoftRecommendPlatform {
	
	/**
	 * Lazy singleton without synchronization, so it is meant for single-thread use.
	 */
	private static NdSoftRecommendPlatform _instance = null;

	/**
	 * 功能 获取实例对象
	 * 
	 * @return
	 */
	public static NdSoftRecommendPlatform getInstance() {
		if (_instance == null) {
			_instance = new NdSoftRecommendPlatform();
		}

		return _instance;
	}
	
	/**
	 * 设置应用ID和各存储目录，并打开推荐软件界面
	 * @param ctx
	 * @param strAppId 应用ID
	 * @param strSoftDir 软件根目录文件夹名称
	 * @param strDownloadSoftDir 下载软件的存储目录文件夹名称
	 * @param strIconDir 存放下载的软件缩略图的文件夹名称
	 */
	public void showRecommend(Context ctx,String strAppId,String strSoftDir,String strDownloadSoftDir,String strIconDir)
	{
		// Writes process-wide static settings; they stay set for all later users of
		// NdRecommendConst.
		NdRecommendConst.APP_ID.INTRANET=strAppId;
		NdRecommendConst.DIR.SoftDir=strSoftDir;
		NdRecommendConst.DIR.DownloadRecommendSoft=strDownloadSoftDir;
		NdRecommendConst.DIR.Icon=strIconDir;
		
		Intent intent = new Intent(ctx,RecommendSoftDemo.class);
		// The app id is passed both through the static field and as the "appid" extra.
		intent.putExtra("appid", strAppId);
		
		ctx.startActivity(intent);	
		
	}
	
	/**
	 * 手工触发从服务器更新应用数据
	 * @param nAppVersoin
	 * @param nAppId
	 * @param nSoftVersoin
	 * @return 同步结果代码
	 */
	public int updateDataFromServer(int nAppVersoin,String nAppId,int nSoftVersoin)
	{
		return NdSoftRecommendSynCom.getInstance().updateDataFromSvr(nAppVersoin, nAppId,nSoftVersoin);
	}
	
	
	
	/**
	 * 通过包名，判断是否已安装了某一个软件
	 * 
	 * @param context
	 * @param strPackageName
	 *            软件的包名
	 * @return true 已经安装软件
	 */
	public boolean CheckSoftInstalled(Context context, String strPackageName) {
		// Called before the static check, so the singleton exists first.
		NdSoftRecommendPro.getInstance();
		return NdSoftRecommendPro.CheckSoftInstalled(context,
				strPackageName);
	}
	
	/**
	 * 从本地数据库获得推荐列表信息
	 * @param strType - 根据类型获取推荐列表信息
	 * @return 返回对象 NdSoftInfoExt 列表
	 */
	public ArrayList<NdSoftInfoExt> GetSoftInfoExt(String strType)
	{		
		return NdSoftRecommendPro.getInstance().GetSoftInfoExt(strType);
	}
}
