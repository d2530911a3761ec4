/*
 * Process start-up sets the app id and upgrade id on the shared DataController, hands the upgrade
 * id to the crash upload service, then installs the crash handler. The upgrade id has to be set
 * before it is read back.
 */
package com.nd.meetingrecord.main;

import android.app.Application;

import com.nd.crashcollection.lib.CrashHandler;
import com.nd.crashcollection.lib.UploadCrashInfoService;
import com.nd.meetingrecord.lib.data.DataController;

public class MeetingRecordApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		DataController instance = DataController.getInstance();
		instance.setAppid(203);
		instance.setUpgrade_appid(6005);
		UploadCrashInfoService.setAppCode(instance.getUpgrade_appid());
        CrashHandler.getInstance().init(getApplicationContext());
	}
}
