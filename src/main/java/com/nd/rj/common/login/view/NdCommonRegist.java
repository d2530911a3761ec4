/*
 * Shows a two-tab screen that hosts the mobile registration activity (tab "1") and the mail
 * registration activity (tab "2") inside a TabHost. Both tab intents get the extras this activity
 * was started with, and the same extras go back to NdLogin when the user leaves. onCreate must run
 * initView before initTabs, because initView stores the incoming extras that initTabs copies into
 * both tab intents.
 */
package com.nd.rj.common.login.view;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.nd.rj.common.R;

/**
 * 注册方式选择界面
 */
public class NdCommonRegist extends TabActivity implements View.OnClickListener {
	private TabHost mTabHost;
	private Bundle mPostedData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nd_regist_commonlayout);

		mTabHost = getTabHost();

		initView();
		initTabs();
	}

	private void initView() {
		TextView TvBack = (TextView) findViewById(R.id.tvBack);
		TvBack.setOnClickListener(this);

		mPostedData = getIntent().getExtras();
	}

	private void initTabs() {
		Intent intentMobile = new Intent(this, NdRegistMobile.class);
		intentMobile.putExtras(mPostedData);

		Intent intentMail = new Intent(this, NdRegist.class);
		intentMail.putExtras(mPostedData);

		TabSpec tabRegistMobile;
		TabSpec tabRegistMail;

		// Clearing first means the screen ends up with exactly these two tabs, in the order mobile
		// then mail.
		mTabHost.clearAllTabs();

		tabRegistMobile = mTabHost.newTabSpec("1").setIndicator(inflaterTab(getResources().getString(R.string.nd_regist_mobile)))
				.setContent(intentMobile);
		tabRegistMail = mTabHost.newTabSpec("2").setIndicator(inflaterTab(getResources().getString(R.string.nd_regist_mail)))
				.setContent(intentMail);

		mTabHost.addTab(tabRegistMobile);
		mTabHost.addTab(tabRegistMail);

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// Only a return to the mobile tab is handled; the instanceof check guards the cast
				// before the hosted NdRegistMobile is asked to call recoverUI.
				if (tabId.equals("1")) {
					Activity currentActivity = getCurrentActivity();
					if (currentActivity instanceof NdRegistMobile) {
						((NdRegistMobile) currentActivity).recoverUI();
					}
				}
			}
		});
	}

	private View inflaterTab(String strText) {
		View view = LayoutInflater.from(this).inflate(R.layout.nd_login_tab_item, null);
		TextView textView = (TextView) view.findViewById(R.id.tab_label);
		textView.setText(strText);
		return view;
	}

	public void jumpToLogin() {
		Intent intent = new Intent(this, NdLogin.class);
		// The same extras are forwarded so NdLogin gets back the login type and user it was first
		// given; finish drops this screen so back does not return to it.
		intent.putExtras(mPostedData);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();

		switch (viewId) {
		case R.id.tvBack:
			jumpToLogin();
			break;
		}
	}
}
