/*
 * Holds one crash record: the device and app context, the crash text, its time and a digest of its
 * stack. Records move between the database helper and the upload service through plain setters and
 * getters. The two-argument setCrashStackMd5 derives the digest from the app version and the
 * stack, so identical stacks from different versions get different keys. The one-argument form
 * stores a digest read back from storage.
 */
package com.nd.crashcollection.lib;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class CrashInfo {

	/** Android SDK是android系统相对应的代号 */
	private int mAndroidSdk;
	
	/** Android系统版本号 */
	private String mAndroidRelease;
	
	/** 程序使用的语言类型 */
	private String mLanguage;
	
	/** 客户端应用程序的内部版本号 */
	private int mAppVersion;
	
	/** 程序当前使用的网络类型 */
	private String mNetworkType;
	
	/** 异常的标示字段 */
	private String mCrashType;
	
	/** 崩溃的log日志 */
	private String mCrashInfo;
	
	/** 崩溃堆栈日志的md5摘要 */
	private String mCrashStackMd5;
	
	/** 崩溃时间 */
	private long mCrashTime;
	
	public void setAndroidSdk( int sdk ) {
		mAndroidSdk = sdk;
	}
	
	public int getAndroidSdk() {
		return mAndroidSdk;
	}
	
	public void setAndroidRelease( String release ) {
		mAndroidRelease = release;
	}
	
	public String getAndroidRelease() {
		return mAndroidRelease;
	}
	
	public void setLanguage( String language ) {
		mLanguage = language;
	}
	
	public String getLanguage() {
		return mLanguage;
	}
	
	public void setAppVersion( int version ) {
		mAppVersion = version;
	}
	
	public int getAppVersion() {
		return mAppVersion;
	}
	
	public void setNetworkType( String networkType ) {
		mNetworkType = networkType;
	}
	
	public String getNetworkType() {
		return mNetworkType;
	}
	
	public void setCrashType( String crashType ) {
		mCrashType = crashType;
	}
	
	public String getCrashType() {
		return mCrashType;
	}
	
	public void setCrashInfo( String crashInfo ) {
		mCrashInfo = crashInfo;
	}
	
	public String getCrashInfo() {
		return mCrashInfo;
	}
	
	public void setCrashStackMd5( String crashStackMd5 ) {
		mCrashStackMd5 = crashStackMd5;
	}
	
	/**
	 * Hashes "version:stack" and stores the 32-character uppercase hex digest; for example,
	 * version 12 and stack "E" give the input "12:E".
	 */
	public void setCrashStackMd5( int appVersion, String crashStack ) {
		String s = String.format( Locale.getDefault(), "%d:%s", appVersion, crashStack );
		mCrashStackMd5 = Md5Digest( s, true );
	}
	
	public String getCrashStackMd5() {
		return mCrashStackMd5;
	}
	
	public void setCrashTime( long createTime ) {
		mCrashTime = createTime;
	}
	
	public long getCrashTime() {
		return mCrashTime;
	}
	
	/**
	 * Returns an empty string if MD5 is unavailable, so callers must accept an empty digest. The
	 * input bytes use the platform default charset.
	 */
	private String Md5Digest( String aSrc, boolean aUpperCase ) {
		String sResult = "";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(aSrc.getBytes());
			byte b[] = md5.digest();
			int i;
			StringBuffer buf = new StringBuffer("");
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				// Java bytes are signed, so adding 256 maps -1 to 255, which formats as "ff".
				if (i < 0)
					i += 256;
				// Pads values below 16, so 10 becomes "0a" and every byte takes exactly two hex
				// digits.
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			sResult = buf.toString();
			if (aUpperCase) {
				sResult = sResult.toUpperCase(Locale.getDefault());
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return sResult;
	}
}
