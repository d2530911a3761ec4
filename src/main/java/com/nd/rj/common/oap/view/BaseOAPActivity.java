/*
 * Keeps the platform singleton's user info and app id across recreation. They are written into the
 * saved-state bundle, and when a saved bundle exists they are restored into the singleton before
 * super.onCreate runs.
 */
package com.nd.rj.common.oap.view;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.oap.NdOapManagePlatform;

public class BaseOAPActivity extends FragmentActivity
{
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("USER_INFO", NdOapManagePlatform.getInstance().getUser());
		outState.putInt("APPID", NdOapManagePlatform.getInstance().mAppid);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Restoring before super.onCreate means that fragments recreated inside it already see the
		// values.
		if (savedInstanceState != null)
		{
			NdOapManagePlatform.getInstance().setUserInfo((UserInfo)savedInstanceState.getSerializable("USER_INFO"));
			NdOapManagePlatform.getInstance().mAppid = savedInstanceState.getInt("APPID");
		}
		super.onCreate(savedInstanceState);
	}
}
