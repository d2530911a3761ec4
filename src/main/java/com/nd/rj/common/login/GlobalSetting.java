/*
 * Loads launch parameters from the application's manifest metadata into one shared instance: an
 * app id, a uap app id, a site flag and a network environment code. getInstance creates the
 * instance lazily and calls getParam again whenever the app id is still empty, so a first call
 * that could not read the metadata is retried on the next call. The getters only return the cached
 * fields.
 */
package com.nd.rj.common.login;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 全局公用变量
 */
public class GlobalSetting {
	/**
	 * 网络环境变量，0表示外网，1是模拟，2是内网
	 */
	private int mNetworkEnv = 0;
	public static final int NETWORK_OUT = 0;
	public static final int NETWORK_SIMULATE = 1;
	public static final int NETWORK_IN = 2;
	
	private String mAppid = null;
	private String mUapAppid = null;
	/**
	 * Defaults to 0 and stays 0 when the metadata has no SITEFLAT entry.
	 */
	private int mSiteflat = 0; 
	
	private static GlobalSetting mInstance = null;
	
	public static GlobalSetting getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new GlobalSetting();

		}
		// Re-reading happens per call until mAppid holds text, so the metadata is read at most
		// once after it first succeeds.
		if (TextUtils.isEmpty(mInstance.mAppid)) {
			mInstance.getParam(context);
		}
		return mInstance;
	}
	
	private void getParam(Context context) {
		 try {
		    	
		    	ApplicationInfo appInfo = context.getPackageManager()
		    			.getApplicationInfo(context.getPackageName(),
		    			PackageManager.GET_META_DATA);
		    	
		        Bundle bundle = appInfo.metaData;
		        if(bundle != null) {
		            // The value is turned into text whatever its stored type, so a numeric APPID
		            // comes back as its digits; a missing key gives the text "null", not an empty
		            // string.
		            mAppid = String.valueOf(bundle.get("APPID"));
		            
		            try {
		            	// Bundle.getInt yields 0 when the key is absent or not an int, so this
		            	// fallback can produce "0".
		            	if(TextUtils.isEmpty(mAppid)) mAppid = String.valueOf(bundle.getInt("APPID"));
		            	
		            	mUapAppid = bundle.getString("UAPAPPID");
		            	
		            	// getString returns null for a value stored as a number, which sends a
		            	// numeric UAPAPPID through getInt instead.
		            	if(TextUtils.isEmpty(mUapAppid)) mUapAppid = String.valueOf(bundle.getInt("UAPAPPID"));
		            } catch (Exception e) {
		            	 Toast.makeText(context, "getparam fail:" + e.getMessage() , Toast.LENGTH_SHORT).show();
		            }
		            
		            mSiteflat = bundle.getInt("SITEFLAT", 0);
		            // Absent NETWORK falls back to 0, the NETWORK_OUT value.
		            mNetworkEnv = bundle.getInt("NETWORK", 0);
		        }
		    } catch (PackageManager.NameNotFoundException e) {
		    	// The fields keep their defaults and mAppid stays null, so the next getInstance
		    	// call tries again.
		    	e.printStackTrace();
		    }
	}

	/**
	 * 获取当前的网络环境，内网还是外网
	 * @return 网络环境变量
	 */
	public int getNetworkEnv() {
		return mNetworkEnv;
	}
	
	
	public int getSiteflat() {
		return mSiteflat;
	}

	
	public  String getAppid() {
		return mAppid;
	}
	
	public  String getUapAppid() {
		return mUapAppid;
	}
}
