/*
 * Static helpers for the recommendation module. They read the app version code, exit or move the
 * app to the home screen depending on pending downloads, and pull an unescaped msg out of a JSON
 * response. They also resolve and create storage and icon directories and download a URL into a
 * file with optional progress messages. getSDPath caches its result in the static SavePath, and
 * GetSoftIconPath builds on it, so the NdRecommendConst.DIR values must be set before the first
 * call. When storage is not mounted, the fallback path needs CfgDBHelper.mContext to be set.
 */
package com.nd.rj.common.recommend;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nd.rj.common.recommend.DataDef.NdRecommendConst;
import com.nd.rj.common.recommend.dbreposit.CfgDBHelper;
import com.nd.rj.common.recommend.view.NdSoftDownloadModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class NdRecommendComFun {
	/**
	 * Stays empty until getSDPath first resolves it; after that, changes to SoftDir are not picked
	 * up.
	 */
	private static String SavePath = "" ;
	
	public static int getAppVersionCode(Context context)
	{
		// Returned as 1 when the package lookup fails.
		int versionCode = 1;
		PackageManager pm = context.getPackageManager();
	    try {
	    	PackageInfo pi;
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode= pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    return versionCode;
	}
	
	/**
     * 退出程序；如果还有下载任务，则退到后台
     * @param context
     */
    public static void ExitApplication(Context context) 
    {
    	// A non-zero task count moves the app to the home screen instead of ending the process.
    	int count = NdSoftDownloadModule.getDownTaskCount();
    	
    	if (0 != count)
    	{    		
    		NdSoftRecommendPro.setAppToHome(context);    		
    	}
    	else
    	{
    		//退出
    		System.exit(0);    		
    	}
    }
	
	/**
     * 从响应JSON中取出msg作为提示信息，结果写回receive
     * 
     * @param receive
     *            服务器响应内容
     */
    public static void _getResponseErrMsg(StringBuilder receive) {
        // An empty builder is left unchanged. Invalid JSON throws before delete, so the text is
        // kept. Valid JSON without msg leaves the builder empty.
        if (receive.length() > 0) {
            try {
                JSONObject json = new JSONObject(receive.toString());
                receive.delete(0, receive.length());
                
                if(json.has("msg"))
                {
                	receive.append(UnicodeToString(json.getString("msg")));
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public static String UnicodeToString(String str) 
    {
        Pattern pattern = Pattern.compile("(\\\\u(\\p{XDigit}{4}))");
        Matcher matcher = pattern.matcher(str);
        char ch;
        while (matcher.find()) {
            ch = (char) Integer.parseInt(matcher.group(2), 16);
            str = str.replaceAll("\\" + matcher.group(1), ch + "");
        }
        return str;
    }
    
    public static int GetSoftIconPath(StringBuilder sbPath)
    {
    	// Clears and refills sbPath and always returns 0. mkdir creates only the last folder;
    	// getSDPath has already created its parents.
    	sbPath.delete(0, sbPath.length());
    	
    	sbPath.append(getSDPath());
    	sbPath.append(File.separator);
    	sbPath.append(NdRecommendConst.DIR.Icon);
    	
    	File file = new File(sbPath.toString()); 
    	
    	if(!file.exists()) 
    	{  
    		file.mkdir();  
    	} 
    	
    	return 0;
    }
    
    /**
     * Resolved once per process: external storage if it is mounted, otherwise the app data parent
     * directory, plus SoftDir (which may name nested folders, as the app's does).
     */
    public static String getSDPath()
	{
    	// Resolution is retried on each call while SavePath is empty.
    	if(StringIsNullOrEmpty(SavePath))
    	{    		
    		String path;
    		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    		{
    			path = Environment.getExternalStorageDirectory().getAbsolutePath();
    		}
    		else
    		{
    			path = getDataPackPath();
    		}
    	
    		path = path + File.separator + NdRecommendConst.DIR.SoftDir;
    	
    		File file = new File(path); 
    	
    		if(!file.exists())
    		{  
    			file.mkdirs();  
    		}    
    	   
    		SavePath = path;
    	}
    	
    	return SavePath;
    	
	}
    
    public static boolean DownSaveToFile(StringBuilder retCode, String myStrUrl, File storFile)
	{
		return DownSaveToFile(retCode, myStrUrl, storFile, null);		
	}    
    
    public static boolean DownSaveToFile(StringBuilder retCode, String myStrUrl, File storFile, Handler hand)
	{	
    	 InputStream inStream = null;
         OutputStream osStream = null;
         
         boolean bReturn = false;
         
         // Preset to 406 so a failure before a response arrives leaves this code in retCode.
         if ( null != retCode )
         {
        	 retCode.delete(0, retCode.length());
        	 
        	 //赋值一个自定义的错误码
        	 retCode.append(406);        	 
         }
         
    	 try
    	 {
    		 URL myURL = new URL(myStrUrl);
    		 
    		 HttpURLConnection conn = (HttpURLConnection) myURL.openConnection();
    		 
    		 conn.connect();
    		 
    		 if ( null != retCode )
             {
            	 retCode.delete(0, retCode.length());   		 
            	 // Once connected, this holds the HTTP status. For an error status, getInputStream
            	 // throws, so retCode keeps that status and false is returned.
            	 retCode.append(conn.getResponseCode());
                 
             }           
             
             inStream = conn.getInputStream();
             
             if (inStream == null) 
             {
            	 throw new RuntimeException("stream is null");
             }
             
             if (storFile.exists())
             {
            	 //如果存在就先删除
            	 storFile.delete();            	
             }
             
             osStream = new FileOutputStream(storFile);
             
             byte[] buf = new byte[1024]; 
            
             // -1 when the server sends no length; passed on unchanged as arg1.
             final int itotal = conn.getContentLength();
             
             int iprogress = 0;
             
             while(true) 
             { 
            	 int byteread = inStream.read(buf); 
                
            	 if (byteread == -1) 
                 {
                 	break; 
                 }
            	 
            	 osStream.write(buf, 0, byteread);

            	 iprogress += byteread;
            	 
            	 //发送下载进度通知
            	 if (null != hand)
            	 {
            		 Message msg = new Message();
            		 msg.what = 259;
            		 msg.arg1 = itotal;
            		 msg.arg2 = iprogress;  
            		 hand.sendMessage(msg); 
            	 }
                         
             } 
            
             // True only when the stream was read to its end without an exception.
             bReturn = true;
             
    	 }
    	 catch(Exception e)
    	 {
    		 String str = e.getMessage();
    	      
             if ( str == null)
             {
            	 str = e.toString();
             }
             
             Log.v("DownSaveToFile", str);
             e.printStackTrace();
             
             // Any failure removes the partly written file.
             if(storFile.exists())
             {
            	 storFile.delete();
             }        		 
    	 }
    	 finally 
    	 {
             // Close errors are only logged and do not change the result.
             try 
             {
            	 if ( null != inStream )
                 {
                     inStream.close();
                 }
                 
                 if ( null != osStream )
                 {
                     osStream.close();
                 }
             } 
             catch (IOException e) {
                 String str = e.getMessage();                 
                 if ( str == null)
                 {
                	 str = e.toString();
                 }                 
                 Log.v("DownSaveToFile", str);
                 e.printStackTrace();
             }
         }
    	 
    	 return bReturn;
	}
    
    public static boolean isExist(String strIconPath) 
    {    	
    	File file = new File(strIconPath.toString());
    	
    	if(file.exists() )
    	{ 
    		return true;
    	}
    		  
    	return false;
    }
	
	public static boolean StringIsNullOrEmpty(String strVal)
    {
    		
    		// Only null and "" count as empty; whitespace does not.
    		if ( null == strVal || strVal.equals(""))
    		{
    			return true;
    		}
    		
    	return false;
    }
    
    private static String getDataPackPath()
    {     
    	// Parent of the app's files directory; needs CfgDBHelper.mContext to be non-null.
    	String sdcardpath = CfgDBHelper.mContext.getApplicationContext().getFilesDir().getParent();	     
        
    	return  sdcardpath;   	
    }
}
