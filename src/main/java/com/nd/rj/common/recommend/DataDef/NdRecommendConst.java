/*
 * Collects constants shared by the recommendation code: integer message codes, a break flag, a key
 * string, the service base URL, and static string holders for an app id and directories that start
 * empty and can be reassigned at run time.
 */
package com.nd.rj.common.recommend.DataDef;

public class NdRecommendConst {
	final public static int MSG_SYNCH_FINISH = 257;// 同步完成消息值
	final public static int MSG_SYNCH_INTERMIT = 258;// 同步中断消息值
	final public static int MSG_SYNCH_PROGRESS = 259;// 同步进度消息值
	final public static int MSG_SYNCH_SOFT_FINISH = 263;// 同步软件推荐完成
	final public static int BREAKFLAG = 0;// 同步中断标记
	public static String UPLOADVERSOIN = "uploadversion";
	public static final String API_URL = "http://api.recommend.example/";
    // 应用ID
	public static class APP_ID {
		public static String INTRANET = "";
	}
	
	public static final class DIR{
		
		//软件目录
		public static String SoftDir="";
		//下载保存推荐软件目录
		public static String DownloadRecommendSoft="";
		//软件图标
		public static String Icon="";
	}
	/**
	 * Non-static inner class, but its fields are compile-time constants, so they are read as
	 * SETTING_TAG.X without an instance.
	 */
	public final class SETTING_TAG {
		/**
		 * 软件推荐
		 */
		public static final int SOFT_RECOMMEND = 0;
		
		public static final int SOFT_91 = 1;
		
		
		/**
		 * 软件推荐
		 */
		public static final String SOFT_RECOMMEND_STR = "软件推荐";
	}

}
