/*
 * Downloads an APK to external storage on a background thread, shows the progress in a custom
 * notification, and opens the installer when done. Callers set the name, URL, directory, file
 * name, icon, notification id and optional activity class, then call Start. Start builds the
 * target file and notification, starts downloadRunnable and records the task in the static
 * mDownTasks list. downloadRunnable calls downloadFile and reports the outcome through
 * downloadHandler, which updates the notification and removes the task from the list.
 */
package com.nd.meetingrecord.lib.upgrade;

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

import com.nd.meetingrecord.lib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Vector;

public class DownloadModule {
    /**
     * Message codes sent from downloadRunnable to downloadHandler.
     */
    protected static final int DOWNLOAD_COMPLETE = 0;
    protected static final int DOWNLOAD_FAIL = 1;
    private Context mContext;
    private String softUrl;
    private String softName = null;// 软件名称
    private String downloadDirPath = null;
    private String downloadFileName;
    private int downloadIco = 0;
    /**
     * Id under which every update of this download's notification is posted; it is set through
     * setSoftUid.
     */
    private int notificationId = 0;
    private File downloadDir = null;
    private File downloadFile = null;
    private NotificationManager notificationManager = null;
    private Notification notification = null;
    private Intent downloadIntent = null;
    private PendingIntent downloadPendingIntent = null;
    private Class<?> className;
    /**
     * Shared by all instances and created on the first Start; its size tells callers how many
     * downloads have not yet reported a result.
     */
    private static Vector<DownloadModule> mDownTasks;

    /**
     * Constructing the object also creates downloadHandler, which binds to the constructing
     * thread's looper, so construct it on a thread that has one.
     */
    public DownloadModule(Context context) {
        mContext = context;
    }

    public void setSoftName(String softName) {
        this.softName = softName;
    }

    public void setSoftUrl(String softUrl) {
        this.softUrl = softUrl;
    }

    public void setDownloadDirPath(String downloadDirPath) {
        this.downloadDirPath = downloadDirPath;
    }

    public void setDownloadFileName(String downloadFileName) {
        this.downloadFileName = downloadFileName;
    }

    public void setDownloadIco(int ico) {
        this.downloadIco = ico;
    }

    public void setSoftUid(int notificationId) {
        this.notificationId = notificationId;
    }

    public void setIntentClassName(Class<?> className) {
        this.className = className;
    }

    public static int getDownTaskCount() {
        return mDownTasks != null ? mDownTasks.size() : 0;
    }

    private static void deleteDownTask(DownloadModule task) {
        if (mDownTasks != null)
            mDownTasks.remove(task);
    }

    private static void addDownTask(DownloadModule task) {
        if (mDownTasks == null)
            mDownTasks = new Vector<DownloadModule>();
        mDownTasks.add(task);
    }

    /**
     * Returns the external storage root only when it is mounted, and otherwise an empty string,
     * which Start treats as no card.
     */
    public static String getSDPath() {
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
        if (sdCardExist) {
            return Environment.getExternalStorageDirectory().toString();
        } else {
            return "";
        }
    }

    // 开始下载
    public void Start() {
        String strSdPath = getSDPath();
        if (strSdPath.length() > 0) {
            // The file becomes storage root, then downloadDirPath, then downloadFileName plus
            // .apk; the directory and file are created later on the worker thread.
            downloadDir = new File(strSdPath, downloadDirPath);
            downloadFile = new File(downloadDir.getPath(), downloadFileName
                    + ".apk");

            // Without an activity class, the in-progress notification's tap intent has no target.
            if (className == null)
                downloadIntent = new Intent();
            else {
                downloadIntent = new Intent(mContext, className);
                downloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            // 下载"正在下载"通知栏
            downloadPendingIntent = PendingIntent.getActivity(mContext, 1,
                    downloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationManager = (NotificationManager) mContext
                    .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            notification = new Notification(downloadIco, softName + " 开始下载",
                    System.currentTimeMillis());
            notification.contentView = new RemoteViews(mContext
                    .getPackageName(), R.layout.notification);
            InitNotificationView();
            new Thread(new downloadRunnable()).start();//另开辟一个线程下载
            addDownTask(this);
        } else {
            Toast.makeText(mContext, "未检测到SD存储卡，无法下载", Toast.LENGTH_LONG).show();
        }
    }

    // 初始化通知栏
    void InitNotificationView() {
        notification.contentView.setProgressBar(
                R.id.download_notification_down_progress_bar, 100, 0, false);
        notification.contentView.setTextViewText(
                R.id.download_notification_down_progress, "0%");
        notification.contentView.setTextViewText(
                R.id.download_notification_soft, softName);
        notification.contentView.setViewVisibility(
                R.id.download_notification_progressblock, View.VISIBLE);
        notification.contentView.setImageViewResource(R.id.imgV_ico,
                downloadIco);
        notification.contentIntent = downloadPendingIntent;
        // Clears any notification posted under id 1, then posts this one under notificationId;
        // this runs from Start and again when downloadFile begins, so the bar restarts at 0%.
        notificationManager.cancel(1);
        notificationManager.notify(notificationId, notification);
    }

    public long downloadFile(String fileUrl, File fileSaveDir) throws Exception {
        int nDownCount = 0;//已通知的下载百分比
        long nTotalSize = 0;
        HttpURLConnection httpConnection = null;
        InputStream is = null;
        FileOutputStream fos = null;
        int currentSize = 0;

        InitNotificationView();

        try {
            URL url = new URL(fileUrl);
            Proxy proxy = GetProxy();
            if (proxy != null)
                httpConnection = (HttpURLConnection) url.openConnection(proxy);
            else
                httpConnection = (HttpURLConnection) url.openConnection();
            // currentSize is 0 here, so the request asks for the range starting at byte 0.
            if (currentSize > 0) {
                httpConnection.setRequestProperty("RANGE", "bytes="
                        + currentSize + "-");
            } else {
                httpConnection.setRequestProperty("RANGE", "bytes=" + "0-");
            }
            httpConnection.setConnectTimeout(10000);//连接超时设置
            httpConnection.setReadTimeout(20000);//读取超时设置

            // Reading a header opens the connection. A Content-Range such as bytes
            // 0-22062080/30024807 gives the total 30024807; without one, the total falls back to
            // Content-Length.
            String contentRange = httpConnection.getHeaderField("Content-Range");
            int updateTotalSize = 0;
            if (contentRange != null) {
                updateTotalSize = getTotalLength(contentRange);
            }
            if (updateTotalSize < 1) {
                updateTotalSize = httpConnection.getContentLength();
            }

            // A 404 throws, and downloadRunnable turns that into DOWNLOAD_FAIL.
            if (httpConnection.getResponseCode() == 404) {
                throw new Exception("fail!");
            }

            is = httpConnection.getInputStream();
            // With append false, an existing file of the same name is overwritten from the start.
            fos = new FileOutputStream(fileSaveDir, false);

            byte[] buf = new byte[4096];
            int ch = -1;
            while ((ch = is.read(buf)) > 0) {
                fos.write(buf, 0, ch);
                nTotalSize = nTotalSize + ch;

                int iProgress = (int) nTotalSize * 100 / updateTotalSize;
                // 每增加10%更新一次通知栏
                if (nDownCount == 0 || iProgress - 10 >= nDownCount) {
                    nDownCount += 10;

                    notification.contentView.setProgressBar(
                            R.id.download_notification_down_progress_bar, 100,
                            iProgress,
                            false);
                    notification.contentView.setTextViewText(
                            R.id.download_notification_down_progress, iProgress
                            + "%");
                    notificationManager.notify(notificationId, notification);
                }
            }
        } finally {
            // Cleanup runs on success and failure alike, and exceptions still reach
            // downloadRunnable.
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
        return nTotalSize;
    }

    protected static int getTotalLength(String sContent) // / bytes 0-22062080/30024807
    {
        // The total is whatever follows the slash, parsed as base 10.
        int nIndex = sContent.indexOf('/');
        int nTotal = Integer.parseInt(sContent.substring(nIndex + 1), 10);
        return nTotal;
    }

    static Proxy GetProxy() {
        Proxy proxy = null;
        // Uses the system's default HTTP proxy when one is configured, and otherwise connects
        // directly.
        if (android.net.Proxy.getDefaultHost() != null)
            proxy = new Proxy(
                    Proxy.Type.HTTP,
                    new InetSocketAddress(android.net.Proxy.getDefaultHost(),
                            android.net.Proxy.getDefaultPort()));
        return proxy;
    }

    // 下载更新文件
    class downloadRunnable implements Runnable {
        /**
         * Obtained on the starting thread when the runnable is created, and sent at most once from
         * run.
         */
        Message message = downloadHandler.obtainMessage();

        public void run() {
            message.what = DOWNLOAD_COMPLETE;
            try {
                if (!downloadDir.exists()) {
                    downloadDir.mkdirs();
                }
                if (!downloadFile.exists()) {
                    downloadFile.createNewFile();
                }
                // Completion is reported only when bytes were written; a zero-byte download sends
                // no message.
                if (downloadFile(softUrl, downloadFile) > 0) {
                    downloadHandler.sendMessage(message);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                message.what = DOWNLOAD_FAIL;
                downloadHandler.sendMessage(message);
            }
        }
    }

    // 更新UI
    private Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Both outcomes hide the progress block before showing the final text.
            notification.contentView.setViewVisibility(
                    R.id.download_notification_progressblock, View.GONE);

            switch (msg.what) {
                case DOWNLOAD_COMPLETE:
                    // Removing the task here keeps getDownTaskCount in step with downloads still
                    // pending.
                    deleteDownTask(DownloadModule.this);

                    // 点击安装PendingIntent
                    Uri uri = Uri.fromFile(downloadFile);
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    installIntent.setDataAndType(uri,
                            "application/vnd.android.package-archive");
                    // Tapping the finished notification opens the installer for the saved APK, and
                    // the installer is also started right away below.
                    downloadPendingIntent = PendingIntent.getActivity(mContext,
                            0, installIntent, 0);

                    notification.contentView.setTextViewText(
                            R.id.download_notification_down_progress,
                            "下载完成，点击安装。");
                    notification.contentIntent = downloadPendingIntent;
                    notification.tickerText = softName + " 下载完成";
                    notification.flags |= Notification.FLAG_AUTO_CANCEL; // 在通知栏上点击此通知后自动清除此通知
                    notificationManager.notify(notificationId, notification);

                    // The NEW_TASK flag set above is what allows starting this activity from a
                    // context that may not be an activity.
                    mContext.startActivity(installIntent);
                    break;
                case DOWNLOAD_FAIL:
                    deleteDownTask(DownloadModule.this);
                    notification.contentView.setTextViewText(
                            R.id.download_notification_down_progress,
                            "下载失败，请重新下载。");
                    notificationManager.notify(notificationId, notification);
                    break;
            }
        }
    };
}
