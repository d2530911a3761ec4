/*
 * Main settings screen: it lists account, push, sync, font size, encryption, version, feedback,
 * recommendation and about rows, and routes clicks to handlers that open another activity, show a
 * dialog or call a library. The account name and font size labels are filled during init and
 * refreshed by the Handler when a login flow posts LOGIN_REFRESH. Font size is chosen in a dialog
 * of six fixed sizes (14, 16, 18, 24, 28, 32). The stored size is shown selected and unclickable;
 * picking another size updates the label, saves the size through ConfigController and closes the
 * dialog.
 */
package com.nd.meetingrecord.lib.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.business.Login;
import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.config.ConfigController;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.upgrade.GetNewVersionProgress;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.suggest.NdSuggestplatform;

/**
 * 系统设置
 */
public class SettingsActivity extends SettingsBaseActivity implements OnClickListener {
	//字体大小
	private enum FONT_SIZE {INVALID, FONT_SIZE_14, FONT_SIZE_16, FONT_SIZE_18, FONT_SIZE_24, FONT_SIZE_28, FONT_SIZE_32};
	
	TextView mTvAccountName;
	TextView mTvFontSize;
	/**
	 * Shared DataController used to read the logged-in user when a login refresh arrives.
	 */
	final DataController instance = DataController.getInstance();
	
	/**
	 * This handler is passed to Login.doLogin. On LOGIN_REFRESH it reloads the note list from the
	 * database and then refreshes both the account name label and the font size label.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Const.HANDLE_MSG_STATE.LOGIN_REFRESH: {
				//初始化数据
				DataController.getInstance().initNoteListByDB();
				setAccountName(instance.getUserInfo());
				setFontText();
			}
			}
		}
	};

	@Override
	protected void init() {
        setContentView(R.layout.settings);
        
        findViewById(R.id.btnTopBack).setOnClickListener(this);
        TextView tv = (TextView)findViewById(R.id.tvTopTitleName);
        tv.setText(R.string.settings);
        
        View v = findViewById(R.id.account_manage);
        v.setOnClickListener(this);
        setLabel(v, R.string.account_manage);
        mTvAccountName = (TextView)v.findViewById(R.id.current_settings);
        setAccountName(DataController.getInstance().getUserInfo());
        
        v = findViewById(R.id.app_settings);
        View vIn = v.findViewById(R.id.push);
        vIn.setOnClickListener(this);
        setLabel(vIn, R.string.push);
        vIn = v.findViewById(R.id.sync);
        vIn.setOnClickListener(this);
        setLabel(vIn, R.string.sync);
        setSubtitle(vIn, R.string.sync_subtitle);
        vIn = v.findViewById(R.id.typeface);
        vIn.setOnClickListener(this);
        setLabel(vIn, R.string.typeface);
        setSubtitle(vIn, R.string.typeface_subtitle);
        mTvFontSize = (TextView)vIn.findViewById(R.id.current_settings);
        setFontText();
        vIn = v.findViewById(R.id.encrypt);
        vIn.setOnClickListener(this);
        setLabel(vIn, R.string.encrypt);
        
        v = findViewById(R.id.other_settings);
        vIn = v.findViewById(R.id.version_detect);
        vIn.setOnClickListener(this);
        setLabel(vIn, R.string.version_detect);
        setCurrentSettings(vIn, getVersionName());
        vIn = v.findViewById(R.id.feedback);
        vIn.setOnClickListener(this);
        setLabel(vIn, R.string.feedback);
        vIn = v.findViewById(R.id.software_recommend);
        vIn.setOnClickListener(this);
        setLabel(vIn, R.string.software_recommend);
        vIn = v.findViewById(R.id.about);
        vIn.setOnClickListener(this);
        setLabel(vIn, R.string.about);
	}
	
	private void setFontText()
	{
		// Shows the stored font size as a plain number, such as "16".
		mTvFontSize.setText(String.valueOf(ConfigController.getInstance().getFontSize()));
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnTopBack) {
			finish();
		} else if (id == R.id.account_manage) {
			onClickAccountManage();
		} else if (id == R.id.push) {
			onClickPush();
		} else if (id == R.id.sync) {
			onClickSync();
		} else if (id == R.id.typeface) {
			onClickTypeface();
		} else if (id == R.id.version_detect) {
			onClickVersionDetect();
		} else if (id == R.id.feedback) {
			onClickFeedback();
		} else if (id == R.id.software_recommend) {
			onClickSoftwareRecommend();
		} else if (id == R.id.about) {
			onClickAbout();
		}
	}
	
	/**
	 * 设置账户名称
	 * @param user
	 */
	private void setAccountName(UserInfo user)
	{
		// With no user, the label is cleared rather than left showing an earlier name.
		String t = user == null ? "" : user.getUserName();
		mTvAccountName.setText(t);
	}
	
	private String getVersionName()
	{
	    PackageManager packageManager = this.getPackageManager();
	    PackageInfo packInfo;
	    String version = "";
        try {
            packInfo = packageManager.getPackageInfo(this.getPackageName(),   
            		PackageManager.GET_ACTIVITIES);
    	    // The version is shown with a "V" prefix, so a versionName of 2.1 displays as V2.1. If
    	    // the package lookup fails, the result stays an empty string.
    	    version = "V" + packInfo.versionName;
        } catch (NameNotFoundException e) {
        }   
	    return version;
	}
	
	/**
	 * 帐户管理
	 */
	private void onClickAccountManage() {
        // The handler is where the LOGIN_REFRESH message is handled, which updates this screen
        // after login.
        Login.getInstance().doLogin(ctx, handler);
	}
	
	/**
	 * 推送设置
	 */
	private void onClickPush() {
		Intent intent = new Intent(this, PushSettingsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 同步设置
	 */
	private void onClickSync() {
		Intent intent = new Intent(this, SyncSettingsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 设置为选中状态
	 * @param tv
	 */
	private void setSelectedTypeface(TextView tv)
	{
		// A selected size is unclickable and uses one fixed white color on the pressed background.
		setTypefaceHelper(tv, false, android.R.color.white, R.drawable.typeface_select_pressed_bg);
	}
	
	/**
	 * 设置为未选中状态
	 * @param tv
	 */
	private void setUnselectedTypeface(TextView tv)
	{
		// An unselected size is clickable and uses a color state list, so its text color can
		// change with the view's state.
		setTypefaceHelper(tv, true, R.color.font_size_clr, R.drawable.typeface_select_bg);
	}
	
	/**
	 * 辅助方法
	 * @param tv
	 * @param clickable
	 * @param clrResId
	 * @param bgResId
	 */
	private void setTypefaceHelper(TextView tv, boolean clickable, int clrResId, int bgResId)
	{
		tv.setClickable(clickable);
		if(clickable)
		{
			// Clickable items take the whole ColorStateList; the selected item gets a single
			// resolved color.
			ColorStateList csl = getResources().getColorStateList(clrResId);
			tv.setTextColor(csl);
		}
		else
			tv.setTextColor(getResources().getColor(clrResId));
		tv.setBackgroundResource(bgResId);
	}
	
	/**
	 * 根据字体大小的枚举类型返回相应的资源Id
	 * 
	 * @param fontSize
	 * @return
	 */
	private int getFontViewResId(FONT_SIZE fontSize)
	{
		// Maps a size to the id of its row in the typeface_select layout; INVALID yields 0.
		return (fontSize == FONT_SIZE.FONT_SIZE_14) ? R.id.font_size_14 : (
				(fontSize == FONT_SIZE.FONT_SIZE_16) ? R.id.font_size_16 : (
				(fontSize == FONT_SIZE.FONT_SIZE_18) ? R.id.font_size_18 : (
				(fontSize == FONT_SIZE.FONT_SIZE_24) ? R.id.font_size_24 : (
				(fontSize == FONT_SIZE.FONT_SIZE_28) ? R.id.font_size_28 : (
				(fontSize == FONT_SIZE.FONT_SIZE_32) ? R.id.font_size_32 : 0)
				))));
	}
	
	/**
	 * 辅助方法
	 * 
	 * @param fontSize
	 * @return
	 */
	private FONT_SIZE fontSize2fontEnum(int fontSize)
	{
		return (fontSize == 14) ? FONT_SIZE.FONT_SIZE_14 : (
				(fontSize == 16) ? FONT_SIZE.FONT_SIZE_16 : (
				(fontSize == 18) ? FONT_SIZE.FONT_SIZE_18 : (
				(fontSize == 24) ? FONT_SIZE.FONT_SIZE_24 : (
				(fontSize == 28) ? FONT_SIZE.FONT_SIZE_28 : (
				(fontSize == 32) ? FONT_SIZE.FONT_SIZE_32 : FONT_SIZE.INVALID)
				))));
	}
	
	/**
	 * 辅助方法
	 * 根据字体大小获取对应的TextView
	 * @param v
	 * @param fontSize
	 * @return
	 */
	private TextView getFontSizeTextView(View v, int fontSize)
	{
		// Converts the numeric size to an enum, then to a row id, then to the font_size TextView
		// inside that row. For example, 18 becomes FONT_SIZE_18, then R.id.font_size_18.
		FONT_SIZE fs = fontSize2fontEnum(fontSize);
		int viewResId = getFontViewResId(fs);
		View vItem = v.findViewById(viewResId);
		TextView tvFontSize = (TextView)vItem.findViewById(R.id.font_size);
		return tvFontSize;
	}
	
	/**
	 * 初始化字体大小选择项
	 * @param dlg
	 * @param vRoot
	 * @param fontSize
	 */
	private void initTypefaceItem(Dialog dlg, View vRoot, FONT_SIZE fontSize)
	{
		// Each enum value fixes the row id, the point size and the caption string; for
		// FONT_SIZE_24 these are R.id.font_size_24, 24 and R.string.size24. An unknown value
		// returns before any view is touched.
		int viewResId = getFontViewResId(fontSize);
		int iFontSize = 0;
		int stringResId = 0;
		if(fontSize == FONT_SIZE.FONT_SIZE_14) {
			iFontSize = 14;
			stringResId = R.string.size14;
		} else if(fontSize == FONT_SIZE.FONT_SIZE_16) {
			iFontSize = 16;
			stringResId = R.string.size16;
		} else if(fontSize == FONT_SIZE.FONT_SIZE_18) {
			iFontSize = 18;
			stringResId = R.string.size18;
		} else if(fontSize == FONT_SIZE.FONT_SIZE_24) {
			iFontSize = 24;
			stringResId = R.string.size24;
		} else if(fontSize == FONT_SIZE.FONT_SIZE_28) {
			iFontSize = 28;
			stringResId = R.string.size28;
		} else if(fontSize == FONT_SIZE.FONT_SIZE_32) {
			iFontSize = 32;
			stringResId = R.string.size32;
		} else
			return;
		final int ifs = iFontSize;
		ConfigController config = ConfigController.getInstance();
		// Only the item that matches the stored size starts as selected and unclickable.
		boolean clickable = config.getFontSize() == iFontSize ? false : true;
		View vItem = vRoot.findViewById(viewResId);
		final TextView tvFontSize = (TextView)vItem.findViewById(R.id.font_size);
		// Each option is drawn at its own size in sp, so the list previews the sizes.
		tvFontSize.setTextSize(TypedValue.COMPLEX_UNIT_SP, ifs);
		if(clickable) {
			setUnselectedTypeface(tvFontSize);
			tvFontSize.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The previously selected item is found from the stored size, so this lookup
					// must happen before config.setFontSize overwrites it.
					TextView oldTvFontSize = getFontSizeTextView(vRoot, config.getFontSize());
					setUnselectedTypeface(oldTvFontSize);
					setSelectedTypeface(tvFontSize);
					mTvFontSize.setText(String.valueOf(ifs));
					config.setFontSize(ifs); // 变化后进行修改
					// Closing the dialog ends the choice. A new dialog is built on the next click,
					// so no listener state carries over.
					dlg.dismiss();
				}
			});
		} else {
			setSelectedTypeface(tvFontSize);
		}
		
		TextView tvTip = (TextView)vItem.findViewById(R.id.font_size_tip);
		tvTip.setText(stringResId);
	}
	
	/**
	 * 字体设置
	 */
	private void onClickTypeface() {
		Dialog dlg = new Dialog(this);
		Window w = dlg.getWindow();
		// A color value of 0 is fully transparent, which removes the window's default dialog
		// background so the layout's own background shows.
		w.setBackgroundDrawable(new ColorDrawable(0));
		dlg.setContentView(R.layout.typeface_select);
		View v = dlg.findViewById(R.id.root);
		// Each of the six sizes must be initialized before show(); an item that is skipped keeps
		// its layout defaults and gets no click listener.
		initTypefaceItem(dlg, v, FONT_SIZE.FONT_SIZE_14);
		initTypefaceItem(dlg, v, FONT_SIZE.FONT_SIZE_16);
		initTypefaceItem(dlg, v, FONT_SIZE.FONT_SIZE_18);
		initTypefaceItem(dlg, v, FONT_SIZE.FONT_SIZE_24);
		initTypefaceItem(dlg, v, FONT_SIZE.FONT_SIZE_28);
		initTypefaceItem(dlg, v, FONT_SIZE.FONT_SIZE_32);
		dlg.show();
	}
	
	/**
	 * 版本检测
	 */
	private void onClickVersionDetect() {
		// Starts the new-version check through GetNewVersionProgress, using the check_version
		// string; Execute begins the run.
		GetNewVersionProgress upgrade = new GetNewVersionProgress(false, SettingsActivity.this,
				R.string.check_version);
		upgrade.Execute();
	}
	
	/**
	 * 问题反馈
	 */
	private void onClickFeedback() {
		DataController dataController = DataController.getInstance();
        long uid = dataController.getUid();
		// Opens the feedback form with the user id, the upgrade app id as a string, and a fixed
		// product label.
		NdSuggestplatform.getInstance().showSuggestSubmit(SettingsActivity.this, uid, String.valueOf(dataController.getUpgrade_appid()), "会议纪要");
	}
	
	/**
	 * 应用推荐
	 */
	private void onClickSoftwareRecommend() {
		Intent intent = new Intent(this, SoftwareRecommend.class);
		startActivity(intent);
	}
	
	/**
	 * 关于
	 */
	private void onClickAbout() {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}
}
