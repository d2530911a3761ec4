/*
 * Static device and app helpers: a network check, the device id, the app label and a hex MD5 of a
 * string.
 */
package com.nd.rj.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ComfunHelp {
	/**
	 * 网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// getActiveNetworkInfo() gives null when there is no active network, which reads as
		// unavailable.
		return networkInfo != null && networkInfo.isConnected();
	}

	// 取得手机设备ID
	public static String getDeviceId(Context context) {
		String deviceid = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceid = tm.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An exception or an empty id falls back to fifteen '0' characters, so the result is never
		// empty.
		if (TextUtils.isEmpty(deviceid))
			deviceid = "000000000000000";
		return deviceid;
	}

	/**
	 * 取得应用程序名称
	 */
	public static String getAppName(Context context) {
		PackageManager pm = context.getPackageManager();
		// Returns the label from the app's own ApplicationInfo.
		return pm.getApplicationLabel(context.getApplicationInfo()).toString();
	}

	/**
	 * 字符串MD5，返回32位十六进制串
	 */
	public static String Md5Digest(String aSrc, boolean aUpperCase) {
		String sResult = "";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so non-ASCII input can hash
			// differently across devices.
			byte[] b = md5.digest(aSrc.getBytes());
			StringBuilder buf = new StringBuilder("");
			for (int offset = 0; offset < b.length; offset++) {
				int i = b[offset] & 0xff;
				// Pads to two digits per byte, so 0x0a becomes "0a" and the result is always 32
				// chars. It is "" only if MD5 is unavailable.
				if (i < 16) {
					buf.append("0");
				}
				buf.append(Integer.toHexString(i));
			}
			sResult = buf.toString();
			if (aUpperCase) {
				sResult = sResult.toUpperCase();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return sResult;
	}
}
