/*
 * Posts a signed version-check request and parses the reply. doUpGradeCheck builds a JSON body of
 * app id, platform, fixed rdm value, installed version name, OS release, device model, device id
 * and resolution, adds a checkcode that is an MD5 of those values joined in the same order, and
 * posts it. It returns the parsed reply for status 200 or 201 and null otherwise.
 */
package com.nd.meetingrecord.lib.upgrade;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.nd.meetingrecord.lib.data.DataController;
import com.nd.rj.common.util.ComfunHelp;
import com.nd.rj.common.util.http.HttpRequest;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class UpGrade {
	private static String TAG = "UpGrade";
	
	public static JSONObject doUpGradeCheck(Context ctx, String width, String height) throws JSONException{
		HttpRequest http = new HttpRequest(ctx);
		String url = "http://api.softupdate.example/" + "softupdate/check";
		
		int appId = DataController.getInstance().getUpgrade_appid();
		
		 JSONObject temp = new JSONObject();
		 temp.put("app_id", appId);
		 temp.put("plat_name", "ANDROID");
		 temp.put("rdm", "365");
		 temp.put("cur_ver", getAppVersionName(ctx));
		 temp.put("os_ver", Build.VERSION.RELEASE);
		 temp.put("mob_type", Build.MODEL);
		 temp.put("device_id", ComfunHelp.getDeviceId(ctx));
		 temp.put("resolution",String.valueOf(width) + "X" + height);
		 //get sign md5(app_id + plat_name + rdm + cur_ver + os_ver + mob_type + device_id + resolution)
		 String code = ComfunHelp.Md5Digest(appId + "ANDROID" + "365"  
				 + getAppVersionName(ctx) 
				 + Build.VERSION.RELEASE
				 + Build.MODEL
				 + ComfunHelp.getDeviceId(ctx)
				 + width + "X" + height
				,false);
		 temp.put("checkcode", code);
	   
		 StringBuilder receive = new StringBuilder();
		 int statusCode = http.doPost(url, temp, receive);
		JSONObject json = null;
		// Any other status yields null; a body that is not valid JSON throws JSONException to the
		// caller.
		if (statusCode == HttpURLConnection.HTTP_OK || statusCode == 201) {
			String responseText = receive.toString();
			json = new JSONObject(responseText);
		}
		return json;
	}
	
	/**
	 * Returns "" when the package is not found or has no version name.
	 */
	public static String getAppVersionName(Context context) {
        String versionName = "";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi;
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

	
	
	
}
