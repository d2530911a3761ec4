/*
 * Saves the platform singleton's user info and app id under the same keys the activity base uses.
 * On recreation with a saved bundle, it writes them back into the singleton before super.onCreate
 * runs.
 */
package com.nd.rj.common.oap.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.oap.NdOapManagePlatform;

public class BaseOAPFragment extends Fragment
{
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("USER_INFO", NdOapManagePlatform.getInstance().getUser());
		outState.putInt("APPID", NdOapManagePlatform.getInstance().mAppid);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			NdOapManagePlatform.getInstance().setUserInfo((UserInfo)savedInstanceState.getSerializable("USER_INFO"));
			NdOapManagePlatform.getInstance().mAppid = savedInstanceState.getInt("APPID");
		}
		super.onCreate(savedInstanceState);
	}
}
