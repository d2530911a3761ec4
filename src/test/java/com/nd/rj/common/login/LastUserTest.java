/*
 * Saves a user through LoginPro, closes the config database and resets the process, then reads the
 * user back as NdLoginplatform's last user. The values can only come from storage. The apostrophe
 * in the user name makes the round trip also cover a quote character inside a stored value.
 */
package com.nd.rj.common.login;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.nd.meetingrecord.AppTestSupport;
import com.nd.rj.common.login.dbreposit.CfgDBHelper;
import com.nd.rj.common.login.entity.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.nd.meetingrecord.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class LastUserTest {
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		ctx = RuntimeEnvironment.getApplication();
	}

	@Test
	public void savedUserIsTheLastUserAfterTheDatabaseIsReopened() throws Exception {
		UserInfo user = new UserInfo();
		user.setUapUid(4711);
		user.setUserName("o'brien@mail.example");
		user.setTicket("t-1");
		user.setIsSaveAccount(true);
		assertEquals(0, LoginPro.getInstance(ctx).setUserInfo(user));

		// The config database is closed before the process reset, so the reopened instance starts
		// from what was written.
		CfgDBHelper.getInstance().close();
		AppTestSupport.freshProcess();

		UserInfo last = NdLoginplatform.getInstance(1).getLastUserInfo(ctx);
		assertEquals(4711, last.getUapUid());
		assertEquals("o'brien@mail.example", last.getUserName());
		assertEquals("t-1", last.getTicket());
	}
}
