/*
 * Base class for settings screens. It fills the label, subtitle and current_settings TextViews
 * inside a row view passed in by a subclass, and it can read back the current_settings text; each
 * helper expects the row to contain a TextView with that id.
 */
package com.nd.meetingrecord.lib.activity;

import android.view.View;
import android.widget.TextView;

import com.nd.meetingrecord.lib.R;

/**
 * 设置页面的基类
 * 
 */
public abstract class SettingsBaseActivity extends BaseActivity {
	
	/**
	 * 设置TextView的值
	 */
	private void setText(View v, int id, int resId)
	{
        TextView tv = (TextView)v.findViewById(id);
        tv.setText(resId);
	}
	
	protected void setLabel(View v, int resId) 
	{
		setText(v, R.id.label, resId);
	}
	
	protected void setSubtitle(View v, int resId)
	{
		setText(v, R.id.subtitle, resId);
	}
	
	protected void setCurrentSettings(View v, String text)
	{
		TextView tv = (TextView)v.findViewById(R.id.current_settings);
		tv.setText(text);
	}
	
	protected String getCurrentSettings(View v)
	{
		TextView tv = (TextView)v.findViewById(R.id.current_settings);
		return tv.getText().toString();
	}
}
