/*
 * Sends stored crash records to the crash collection endpoint from a background intent service and
 * marks the ones the server confirms. onHandleIntent first prunes old uploaded rows, then reads a
 * batch of pending records, turns each into JSON with device details, deflates the array and posts
 * it. The reply lists the crash times the server accepted, and those rows are flagged uploaded. On
 * Wi-Fi it keeps sending batches of five until none remain; on other networks it sends one record
 * per run.
 */
package com.nd.crashcollection.lib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.nd.rj.common.util.http.HttpRequest;
import com.nd.rj.common.util.http.IHttpRequest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadCrashInfoService extends IntentService {
	private static final String SERVER_URI = "http://api.upload.example/";
	/**
	 * Process-wide and 0 until setAppCode is called. It is read when each record is converted, so
	 * it must be set before the service runs.
	 */
	private static int CRASH_APP_CODE = 0;
	private static final String IMEI = "imei";
	private static final String MANUFACTURER = "manufacturer";
	private static final String BRAND = "brand";
	private static final String MODEL = "model";
	private static final String APP_CODE = "app_code";
	private static final String ANDROID_SDK = "android_sdk";
	private static final String ANDROID_RELEASE = "android_release";
	private static final String LANGUAGE = "language";
	private static final String APP_VERSION = "app_version";
	private static final String NETWORK_TYPE = "network_type";
	private static final String CRASH_TYPE = "crash_type";
	private static final String CRASH_INFO = "crash_info";
	private static final String CRASH_TIME = "crash_time";
	private static final String CRASH_STACK_MD5 = "crash_stack_md5";

	public UploadCrashInfoService() {
		super("UploadCrashInfoService");
	}

	/**
	 * 设置应用程序的APP Code
	 * @param appCode
	 */
	public static void setAppCode(int appCode) {
		CRASH_APP_CODE = appCode;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if ( isOnline( this ) ) {
			// Batch size is 1 record on mobile data and 5 on Wi-Fi.
			int limit = 1;
			if ( isWifiConn( this ) ) {
				limit = 5;
			}

			CrashInfoSQLiteHelper sqliteHelper = new CrashInfoSQLiteHelper(this);
			// 删除已上传的无用数据
			sqliteHelper.deleteUnusedItems();
			List<CrashInfo> crashInfoList = sqliteHelper.getCrashInfo( limit );
			while ( !crashInfoList.isEmpty() ) {
				JSONArray array = new JSONArray();
				String imei = getDeviceId( UploadCrashInfoService.this );
				for (CrashInfo crashInfo : crashInfoList) {
					// A record that fails JSON conversion is left out of the post and stays
					// pending.
					JSONObject obj = crashItem2Json( imei, crashInfo );
					if ( obj != null ) {
						array.put( obj );
					}
				}
				
				String rtn = doPost( array.toString(), SERVER_URI + "CrashCollection/collect" );
				// An empty reply, an unparsable reply or an empty list of accepted times ends the
				// run and leaves the batch pending for the next start.
				if (TextUtils.isEmpty(rtn)) {
					return;
				}
				//检查上传是否成功
				List<Long> crashTimeList = new ArrayList<Long>();
				try {
					JSONArray uploadedTimes = new JSONArray(rtn);
					int n = uploadedTimes.length();
					for (int i = 0; i < n; i++) {
						crashTimeList.add(uploadedTimes.getLong(i));
					}
				} catch (JSONException e) {
					return;
				}
				if (crashTimeList.isEmpty()) {
					return;
				}
				//设置上传成功
				sqliteHelper.setUploaded(crashTimeList);
				
				// Wi-Fi is checked again after each batch, so losing Wi-Fi during a run stops it
				// after the current batch.
				if ( !isWifiConn( this ) ) {
					// 假如不是wifi连接，只发一次
					return;
				}
				// Rows just flagged no longer match uploaded = 0, so this call fetches the next
				// records. Rows the server did not confirm stay pending and are fetched again.
				crashInfoList = sqliteHelper.getCrashInfo( limit );
			}
		}
	}

	/**
	 * 是否联网
	 */
	private boolean isOnline(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	/**
	 * 是否Wifi连接
	 */
	private boolean isWifiConn( Context context ) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (networkInfo != null && networkInfo.isConnected());
	}

	/**
	 * 获取设备标识
	 */
	public static String getDeviceId(Context context) {
		// Caches the identifier in the deviceId preferences file. It tries the telephony ID first
		// and ignores any exception from that call; if the result is empty, it uses a random UUID
		// without dashes (32 hex characters). Later calls return the saved value.
		final String PREFS_NAME = "deviceId";
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		String deviceId = settings.getString("deviceId", null);
		if (TextUtils.isEmpty(deviceId)) {
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tm.getDeviceId();
			} catch(Exception e) {

			}
			if (TextUtils.isEmpty(deviceId)) {
				deviceId = UUID.randomUUID().toString().replace("-", "");
			}
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("deviceId", deviceId);
			editor.commit();
		}
		return deviceId;
	}
	
	/**
	 * 把崩溃信息转为json对象
	 */
	public static JSONObject crashItem2Json(String imei, CrashInfo crashInfo) {
		// Device fields come from Build and the app code from shared state. A null digest is sent
		// as an empty string, and any JSONException makes the method return null.
		JSONObject object = null;
		try {
			object = new JSONObject();
			object.put(IMEI, imei);
			object.put(MANUFACTURER, Build.MANUFACTURER);
			object.put(BRAND, Build.BRAND);
			object.put(MODEL, Build.MODEL);
			object.put(APP_CODE, CRASH_APP_CODE);
			object.put(ANDROID_SDK, crashInfo.getAndroidSdk());
			object.put(ANDROID_RELEASE, crashInfo.getAndroidRelease());
			object.put(LANGUAGE, crashInfo.getLanguage());
			object.put(APP_VERSION, crashInfo.getAppVersion());
			object.put(NETWORK_TYPE, crashInfo.getNetworkType());
			object.put(CRASH_TYPE, crashInfo.getCrashType());
			object.put(CRASH_INFO, crashInfo.getCrashInfo());
			object.put(CRASH_TIME, crashInfo.getCrashTime());
			String md5 = crashInfo.getCrashStackMd5();
			if ( null == md5 ) {
				md5 = "";
			}
			object.put( CRASH_STACK_MD5, md5 );
		} catch (JSONException e) {
			object = null;
		}
		return object;
	}
	

	
	private String doPost(String datas, String uri) {
		// The request object fills receive with the reply body; the caller treats an empty string
		// as failure.
		datas = compress(datas);
		IHttpRequest req = HttpRequest.getInstance(this);
		StringBuilder receive = new StringBuilder();
		req.doPost(uri, datas, receive);
		return receive.toString();
	}
	
	/**
	 * 压缩字符串
	 * @param str
	 * @return
	 */
	private String compress(String str) {
		// Null or empty input is returned unchanged, and any exception yields an empty string.
		if (str == null || str.length() == 0) {
			return str;
		}
		String encode = "ISO-8859-1";
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DeflaterOutputStream dos = new DeflaterOutputStream(out);
			// Characters past ASCII, such as Chinese text, are written as JSON unicode escapes, which
			// ISO-8859-1 carries unchanged and any JSON reader turns back into the same text.
			StringBuilder ascii = new StringBuilder();
			for (char ch : str.toCharArray()) {
				ascii.append(ch < 0x80 ? String.valueOf(ch) : String.format("\\u%04x", (int) ch));
			}
			dos.write(ascii.toString().getBytes(encode));
			dos.close();
			// Decoding the deflated bytes as ISO-8859-1 maps each byte to one char from 0 to 255,
			// so the exact bytes come back by encoding with the same charset.
			str = out.toString(encode);
		} catch (Exception e) {
			str = "";
		}
		return str;
	}

}
