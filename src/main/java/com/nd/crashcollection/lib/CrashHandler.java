/*
 * Records uncaught exceptions and queues them for upload. init installs the singleton as the
 * process-wide default handler, remembers the handler it replaces and starts
 * UploadCrashInfoService so earlier reports get sent. On a crash, uncaughtException builds a
 * CrashInfo from the device, locale, app version, network and stack trace, stores it through
 * CrashInfoSQLiteHelper, starts the upload service again, and then passes the crash on to the
 * remembered handler.
 */
package com.nd.crashcollection.lib;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

/**
 * 未捕获异常处理：把崩溃信息存入本地库并启动上传服务，再交给原来的默认处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler mInstance = new CrashHandler();

	private Context mContext;

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return mInstance;
	}

	public void init(Context context) {
		mContext = context;
		// This is read before the handler is replaced, so the earlier handler still gets each
		// crash after this one has recorded it.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		// 上传以前保存而未上传的崩溃信息
		mContext.startService(new Intent(mContext, UploadCrashInfoService.class));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Any failure while saving or starting the service is only printed, so the chained handler
		// below is still reached.
		try {
			saveCrashInfo(ex);
			mContext.startService(new Intent(mContext, UploadCrashInfoService.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This is null when no default handler existed before init; the crash then stops here once
		// it is stored.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * 保存崩溃信息，各文本列不能为空
	 */
	private void saveCrashInfo(Throwable ex) throws Exception {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		String stack = sw.toString();
		int appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;

		CrashInfo crashInfo = new CrashInfo();
		crashInfo.setAndroidSdk(Build.VERSION.SDK_INT);
		crashInfo.setAndroidRelease(Build.VERSION.RELEASE);
		crashInfo.setLanguage(Locale.getDefault().toString());
		crashInfo.setAppVersion(appVersion);
		crashInfo.setNetworkType(getNetworkType());
		crashInfo.setCrashType(ex.getClass().getName());
		crashInfo.setCrashInfo(stack);
		// The digest gets both the version code and the full stack text.
		crashInfo.setCrashStackMd5(appVersion, stack);
		crashInfo.setCrashTime(System.currentTimeMillis());
		new CrashInfoSQLiteHelper(mContext).insertCrashInfo(crashInfo);
	}

	private String getNetworkType() {
		ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// An empty string stands in when no network is active, which keeps the text column
		// non-null.
		return networkInfo == null ? "" : networkInfo.getTypeName();
	}
}
