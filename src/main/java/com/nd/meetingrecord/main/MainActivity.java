/*
 * Splash screen that restores the last logged-in user, opens that user's database and loads login
 * data. It then opens MenuFragmentActivity and finishes. Navigation waits so the screen stays up
 * for at least 2000 ms in total.
 */
package com.nd.meetingrecord.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nd.meetingrecord.lib.business.Login;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.rj.common.login.NdLoginplatform;
import com.nd.rj.common.login.entity.UserInfo;

import java.util.Calendar;

public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		final long start = Calendar.getInstance().getTimeInMillis();
		final UserInfo userInfo = NdLoginplatform.getInstance(1).getLastUserInfo(this);
		DataController.getInstance().setUserInfo(userInfo);
		MainPro.getInstance().OpenDB(this);
		Login.getInstance().initDatas(this);
		final long end = Calendar.getInstance().getTimeInMillis();
		final long interval = end - start;
		// If setup took 500 ms, the thread sleeps for 1500 ms; if it took 2000 ms or more,
		// navigation happens at once. An interrupted sleep navigates early.
		if (interval >= 2000) {
			skipToNext();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final long offset = 2000 - interval;
						Thread.sleep(offset);
					} catch (InterruptedException e) {}
					skipToNext();
				}
			}).start();
		}
	}
	
	private void skipToNext() {
		Intent intent = new Intent(this, MenuFragmentActivity.class);
		startActivity(intent);
		finish();
	}
}
