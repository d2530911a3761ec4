/*
 * Downloads one APK to external storage on a background thread and reports progress through a
 * custom status-bar notification. The caller builds an instance, calls the setters and then calls
 * Start. Start resolves the target file, builds the notification and starts downloadRunnable,
 * which calls downloadFile to stream the HTTP body to disk while updating the progress bar. When
 * the transfer ends, the runnable posts a message to downloadHandler. On completion the handler
 * switches the notification to an install Intent and opens the installer; on failure it shows a
 * failure text. Tasks that are running are tracked in a static Vector shared by all instances.
 */
package com.nd.rj.common.recommend.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.nd.rj.common.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Vector;

public class NdSoftDownloadModule{
	private String softName=null;
	private String softUrl;
	private String downloadDirPath=null;
	private String downloadFileName;
	private int downloadIco=0;
	/**
	 * Used as the id in every notify call, so a task started again with the same id replaces the
	 * earlier notification.
	 */
	private int notificationId=0;
	private Class<?> className;
	
	/**
	 * Values of Message.what sent from the worker thread to downloadHandler.
	 */
	protected final static int DOWNLOAD_COMPLETE=0;  
	protected final static int DOWNLOAD_FAIL=1; 
	
	private File downloadDir=null; 
	private File downloadFile=null;	
	
	private NotificationManager notificationManager = null;
	private Notification notification=null;
	private Intent downloadIntent=null;
	private PendingIntent downloadPendingIntent=null;
	
	/**
	 * Created lazily in addDownTask. Vector synchronizes each call, so adding and removing from
	 * different threads does not corrupt the list.
	 */
	private static Vector<NdSoftDownloadModule> mDownTasks;
	
	private Context mContext;
	
	public NdSoftDownloadModule(Context c) {
		mContext = c;
	}

	public void setSoftName(String softName) {
		this.softName = softName;
	}
	public void setSoftUrl(String url){
		this.softUrl=url;
	}
	public void setDownloadDirPath(String downloadDirPath){
		this.downloadDirPath=downloadDirPath;
	}
	public void setDownloadFileName(String downloadFileName){
		this.downloadFileName=downloadFileName;
	}
	public void setDownloadIco(int iconId){
		this.downloadIco=iconId;
	}
	/**
	 * The value passed here is stored only as the notification id.
	 */
	public void setSoftUid(int uid){
		this.notificationId=uid;
	}
	public void setIntentClassName(Class<?> className){
		this.className=className;
	}
	
	/**
	 * Returns 0 before the first task has been added, because the Vector does not exist yet.
	 */
	public static int getDownTaskCount(){
		return mDownTasks != null ? mDownTasks.size() : 0;
	}
	
	private static void deleteDownTask(NdSoftDownloadModule task){
		if(mDownTasks!=null){
			mDownTasks.remove(task);
		}
	}
	
	private static void addDownTask(NdSoftDownloadModule task){
		if(mDownTasks==null){
			mDownTasks=new Vector<NdSoftDownloadModule>();
		}
		mDownTasks.add(task);
	}
	
	public static String getSDPath(){ 
		   // Returns an empty string when external storage is not mounted, and Start treats that
		   // as "no SD card".
		   boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);   
		   return sdCardExist ? Environment.getExternalStorageDirectory().toString() : "";
	}
	
	public void Start(){
		String strSdPath=getSDPath();
		// downloadDirPath is appended under the storage root, for example root + "/dir/sub", and
		// mkdirs creates it later on the worker thread.
		if(strSdPath.length()>0){
		  this.downloadDir=new File(strSdPath,this.downloadDirPath);
		  // For a name such as "soft_12_a/b" this gives "soft_12_a_b.apk" inside downloadDir.
		  this.downloadFile=new File(downloadDir.getPath(),toFileName(this.downloadFileName)+".apk"); 
          
		  // Without a target class the Intent is empty, so tapping the notification during the
		  // download opens nothing specific.
		  if(className==null){
		     downloadIntent=new Intent();	
		  }
		  else{
		     downloadIntent=new Intent(mContext,className);		      
		     downloadIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK );           	
		  }		  
		  // Request code 1 together with FLAG_UPDATE_CURRENT means every task reuses one
		  // PendingIntent slot and replaces its extras.
		  downloadPendingIntent = PendingIntent.getActivity(mContext,1,downloadIntent,PendingIntent.FLAG_UPDATE_CURRENT); 
		       
		  this.notificationManager=(NotificationManager)mContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		  // The custom RemoteViews replaces the standard layout, so InitNotificationView has to
		  // fill in every field of it.
		  this.notification=new Notification(this.downloadIco,this.softName+" 开始下载",System.currentTimeMillis());
		  //创建通知栏的远程View
		  this.notification.contentView=new RemoteViews(mContext.getPackageName(),R.layout.nd_recommend_notification); 		  		  
		  InitNotificationView();	
		  // The task is registered right after its thread starts, and the handler removes it on
		  // success or failure.
		  new Thread(new downloadRunnable()).start();  
		  addDownTask(this); 		 
		}else{
			Toast tst=Toast.makeText(mContext,"未检测到SD存储卡，无法下载",Toast.LENGTH_LONG); 
			tst.show(); 
		}
	}
	
	private static String toFileName(String name){
		// String.valueOf turns a null name into "null". Slashes, backslashes and NUL characters
		// become underscores so the name stays one path segment.
		return String.valueOf(name).replace('/', '_').replace('\\', '_').replace('\0', '_');
	}
	
	void InitNotificationView(){
		  // Resets the view to 0% with the progress block visible, then publishes it. downloadFile
		  // calls this again before it connects.
		  this.notification.contentView.setProgressBar(R.id.download_notification_down_progress_bar, 100, 0, false);              
		  this.notification.contentView.setTextViewText(R.id.download_notification_down_progress,"0%"); 
		  this.notification.contentView.setTextViewText(R.id.download_notification_soft,this.softName);
		  this.notification.contentView.setViewVisibility(R.id.download_notification_progressblock, View.VISIBLE);
		  this.notification.contentView.setImageViewResource(R.id.imgV_ico, this.downloadIco);	    
		  this.notification.contentIntent=downloadPendingIntent;
		  
		  this.notificationManager.cancel(1); 
		  this.notificationManager.notify(this.notificationId,this.notification); 
	}	
	
	class downloadRunnable implements Runnable{
		/**
		 * The Message is obtained when the runnable is built, in Start, and is sent at most once
		 * from run.
		 */
		Message message = downloadHandler.obtainMessage();  	  
        public void run() { 
          // The result defaults to complete, and only the catch block changes it to fail.
          message.what = DOWNLOAD_COMPLETE;  
          try {    
              if (!downloadDir.exists()) {  
            	  downloadDir.mkdirs();  
              }     
              if (!downloadFile.exists()) {  
            	  downloadFile.createNewFile();  
              }  
              long size=downloadFile(softUrl, downloadFile);  
              // The completion message is sent only when downloadFile returns a positive byte
              // count.
              if (size>0) {  
            	  downloadHandler.sendMessage(message);  
              }  
          } catch (Exception ex) {  
              ex.printStackTrace();  
              // Any exception, including the 404 thrown in downloadFile, ends up here and is
              // reported as a failure.
              message.what = DOWNLOAD_FAIL;  
              // 将下载失败的消息放到消息队列中  
              downloadHandler.sendMessage(message);  
          }  
       }
	};
	
	public long downloadFile(String strUrl, File downloadfile) throws Exception {
		URL url;        
        HttpURLConnection httpConnection = null;        
        InputStream is = null;
        FileOutputStream fos = null;        

        // Publishes the 0% state again from the worker thread before the connection opens.
        InitNotificationView();
        
        long totalSize = 0;
        int iProgress;
        int updateTotalSize=0;
        int currentSize =0;
        int ir=0;
        
        try {        	
        	url=new URL(strUrl);  
        	// Uses the system's default HTTP proxy when one is configured, and a direct connection
        	// otherwise.
        	Proxy p = GetProxy();
        	if(p != null)
        		httpConnection=(HttpURLConnection)url.openConnection(p); 
        	else
        		httpConnection=(HttpURLConnection)url.openConnection();
    		
        	if (currentSize > 0) 
				httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize + "-");
			// Waits up to 10 seconds to connect and 20 seconds for each read; a timeout throws and
			// is reported as a failure.
			httpConnection.setConnectTimeout(10000);

			httpConnection.setReadTimeout(20000);			
			updateTotalSize = httpConnection.getContentLength();
			// Only 404 is rejected here, and the exception text does not matter because the caller
			// only logs it.
			if (httpConnection.getResponseCode() == 404) {
				throw new Exception("fail!");
			}
			
			is = httpConnection.getInputStream();        
			// Opened with append false, so any earlier content of the file is overwritten from the
			// start.
			fos = new FileOutputStream(downloadfile, false);      
			byte buffer[] = new byte[4096];
			int readsize = 0;
      
			while ((readsize = is.read(buffer)) > 0) {
				fos.write(buffer, 0, readsize);
				totalSize += readsize;  
				// Progress is a percentage of Content-Length. The notification is updated on the
				// first chunk and then only once progress passes ir+10, and ir grows by 10 each
				// time: ir 0 -> 10, then the next update comes above 20%, and so on, which limits
				// the number of notify calls.
				iProgress=(int)(totalSize*100/updateTotalSize);  
				if(ir==0||iProgress-10>ir){
					ir+=10;
					this.notification.contentView.setProgressBar(R.id.download_notification_down_progress_bar, 100, iProgress, false);              
					this.notification.contentView.setTextViewText(R.id.download_notification_down_progress,iProgress+"%");   
					this.notificationManager.notify(this.notificationId,this.notification); 
				}
			}
			// Returns the bytes actually written, which the runnable checks against 0.
			return totalSize;
		} finally {
			// Runs on success and on exceptions, so the connection and both streams are released
			// either way.
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (is != null) {
				is.close();
			}
			if (fos != null) {
				fos.close();
			}  
		}
	}
	static Proxy GetProxy()
	{
		Proxy ret = null;
		// android.net.Proxy gives a null host when no proxy is set, and then no Proxy object is
		// built.
		String h = android.net.Proxy.getDefaultHost();
		if(h != null)
		{
			ret = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
		}
		return ret;
	}
	
	//更新下载的进度条和文字 
	private Handler downloadHandler = new Handler() {  
		// Created as a field initializer with no Looper argument, so it binds to the thread that
		// builds the module, and message handling runs on that thread.
		public void handleMessage(Message msg) {  
			// The progress block is hidden for both outcomes before the final text is set.
			notification.contentView.setViewVisibility(R.id.download_notification_progressblock, View.GONE);
		    switch (msg.what) {  
		    case DOWNLOAD_COMPLETE:         
		    	// Removing the task first keeps getDownTaskCount accurate even if a later step
		    	// throws.
		    	deleteDownTask(NdSoftDownloadModule.this);
		        Uri uri = Uri.fromFile(downloadFile);  
		        Intent installintent = new Intent(Intent.ACTION_VIEW);
		        installintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_NEW_TASK ); 
		        installintent.setDataAndType(uri,"application/vnd.android.package-archive");  
		        
		        // The notification's tap action is replaced by a view Intent on the APK with the
		        // package-archive MIME type, which opens the system installer.
		        downloadPendingIntent=PendingIntent.getActivity(mContext, 0, installintent, 0);		        		        
		        notification.contentView.setTextViewText(R.id.download_notification_down_progress,"下载完成，点击安装。"); 
		        notification.contentIntent=downloadPendingIntent;
		        notification.tickerText=softName+" 下载完成";
		        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
		        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		        
		        notificationManager.notify(notificationId,notification); 
		        
		        // The installer opens right away; NEW_TASK is set because mContext may not be an
		        // Activity.
		        mContext.startActivity(installintent);
		        break;
		    case DOWNLOAD_FAIL: 
		    	// The download is removed from the count, but the notification stays so the user
		    	// sees the failure text.
		    	deleteDownTask(NdSoftDownloadModule.this);
		        //提示下载失败代码       
		        notification.contentView.setTextViewText(R.id.download_notification_down_progress,"下载失败，请重新下载。");                
		        notificationManager.notify(notificationId,notification);         
		        break;         
		    }  
		}  
	}; 
		
}
