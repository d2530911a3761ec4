/*
 * Builds the push settings screen: a do-not-disturb row that opens DoNotDisturbSettingsActivity,
 * three reminder-mode buttons, and a reminder-ringtone row that launches the system ringtone
 * picker. Settings are read from and written back through the ConfigController singleton, and a
 * mode change or a picked ringtone is saved at once with setRemindSettings. The stored mode's
 * button shows a pressed background and is made unclickable while the other buttons stay
 * clickable, so only a switch to a different mode reaches changeRemindMode. The ringtone row is
 * disabled while the mode is vibrate only, and the do-not-disturb text is recomputed in onResume
 * so edits made on the other screen appear on return.
 */
package com.nd.meetingrecord.lib.activity;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.config.ConfigController;
import com.nd.meetingrecord.lib.config.ConfigController.REMIND_MODE;

import java.util.Calendar;

/**
 * 推送设置页面
 * 
 */
public class PushSettingsActivity extends SettingsBaseActivity implements OnClickListener {
	/**
	 * 自定义铃声选择结果
	 */
	public final static int SELECT_RINGTONE = 100;

	/**
	 * Shows the do-not-disturb window; empty when the flag is off.
	 */
	private TextView mTvPushTime;
	/**
	 * Reminder-mode buttons, one per REMIND_MODE value; getRemindModeButton maps a mode to its
	 * button.
	 */
	private Button mBtnRingtoneVibrate;
	private Button mBtnVibrate;
	private Button mBtnRingtone;
	/**
	 * The reminder-ringtone row, which is made unclickable in vibrate-only mode by
	 * setRemindRingtoneState.
	 */
	private View mViewRemindRingtone;
	/**
	 * Shows the chosen ringtone's title, or is empty in vibrate-only mode.
	 */
	private TextView mTvRingtone;
	
	@Override
	protected void init() {
        setContentView(R.layout.push_settings);
        
        findViewById(R.id.btnTopBack).setOnClickListener(this);
        TextView tv = (TextView)findViewById(R.id.tvTopTitleName);
        tv.setText(R.string.push_settings);
        
        View v = findViewById(R.id.push_time_settings);
        v.setOnClickListener(this);
        setLabel(v, R.string.do_not_disturb);
        setSubtitle(v, R.string.do_not_disturb_subtitle);
        // mTvPushTime must be assigned before setPushTime, which writes into it.
        mTvPushTime = (TextView)v.findViewById(R.id.current_settings);
        setPushTime();
        
        v = findViewById(R.id.remind_mode);
        setLabel(v, R.string.remind_mode);
        mBtnRingtoneVibrate = (Button)findViewById(R.id.ringtone_vibrate);
        mBtnRingtoneVibrate.setOnClickListener(this);
        mBtnVibrate = (Button)findViewById(R.id.vibrate);
        mBtnVibrate.setOnClickListener(this);
        mBtnRingtone = (Button)findViewById(R.id.ringtone);
        mBtnRingtone.setOnClickListener(this);
        // Runs only after all three buttons are found, because it marks the stored mode's button
        // as selected and unclickable.
        setUnselectedRemindModeItem();
        
        mViewRemindRingtone = findViewById(R.id.remind_ringtone);
        mViewRemindRingtone.setOnClickListener(this);
        setLabel(mViewRemindRingtone, R.string.remind_ringtone);
        mTvRingtone = (TextView)mViewRemindRingtone.findViewById(R.id.current_settings);
        // mTvRingtone is assigned just above, so the row can show the ringtone title or be
        // disabled for the stored mode.
        setRemindRingtoneState(ConfigController.getInstance().getRemindSettings().getRemindMode());
	}
	
	/**
	 * 设置推送时间
	 */
	private void setPushTime()
	{
		ConfigController config = ConfigController.getInstance();
		ConfigController.DisturbSettings settings = config.getDisturbSettings();
		if(settings.getDisturbFlag())
		{
			String startTime = settings.getDoNotDisturbStartTime();
			String endTime = settings.getDoNotDisturbEndTime();
			Calendar calsStartTime = DoNotDisturbSettingsActivity.timeConvert2(startTime);
			Calendar calsEndTime = DoNotDisturbSettingsActivity.timeConvert2(endTime);
			// An end that does not compare as after the start, including an equal end, is treated
			// as crossing midnight; for example, if 07:00 compares as not after 22:00, the text
			// reads "22:00 ~ 次日07:00".
			if(!calsEndTime.after(calsStartTime))
				endTime = "次日" + endTime;
			mTvPushTime.setText(startTime + " ~ " + endTime);
		}
		else
			mTvPushTime.setText("");
	}
	
	/**
	 * 设置提示音
	 */
	private void setRingtone()
	{
		String title = "";
		Uri uri = ConfigController.getInstance().getRemindSettings().getRingtoneUri();
		// A null URI means no ringtone and is shown with the silent label; otherwise the title
		// comes from the Ringtone that RingtoneManager resolves for the URI.
		if(uri == null)
			title = "静音";
		else
		{
			Ringtone ringtone = RingtoneManager.getRingtone(PushSettingsActivity.this, uri);
			title = ringtone.getTitle(PushSettingsActivity.this);
		}
		mTvRingtone.setText(title);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnTopBack) {
			finish();
		} else if (id == R.id.push_time_settings) {
			Intent intent = new Intent(this, DoNotDisturbSettingsActivity.class);
			startActivity(intent);
		} else if (id == R.id.ringtone_vibrate) {
			changeRemindMode(REMIND_MODE.RINGTONE_AND_VIBRATE);
		} else if (id == R.id.vibrate) {
			changeRemindMode(REMIND_MODE.VIBRATE);
		} else if (id == R.id.ringtone) {
			changeRemindMode(REMIND_MODE.RINGTONE);
		} else if (id == R.id.remind_ringtone) {
			onClickRemindRingtone();
		}
	}

	/**
	 * 根据用户提供的提醒方式来设置界面和相关配置
	 * @param newRemindMode 提供的提醒方式
	 */
	private void changeRemindMode(REMIND_MODE newRemindMode)
	{
		ConfigController config = ConfigController.getInstance();
		ConfigController.RemindSettings settings = config.getRemindSettings();
		REMIND_MODE remindMode = settings.getRemindMode();
		// The current button is first reset to unselected and clickable. If the new mode equals
		// the old one, the same button is then selected again, so it ends up selected.
		Button btn = getRemindModeButton(remindMode);
		setUnselectedRemindMode(remindMode, btn);
		
		btn = getRemindModeButton(newRemindMode);
		setSelectedRemindMode(newRemindMode, btn);
		
		// The mode is saved only after the buttons are updated, and the ringtone row is then
		// enabled or disabled to match the new mode.
		settings.setRemindMode(newRemindMode);
		config.setRemindSettings(settings);
		
		setRemindRingtoneState(newRemindMode);
	}
	
	/**
	 * 根据提醒方式来设置“提醒铃声”项的状态。如果提醒方式中不包含铃声，那么该项不可用。反之则可用。
	 * 
	 * @param remindMode
	 */
	private void setRemindRingtoneState(REMIND_MODE remindMode)
	{
		boolean clickALREADYDone = true;
		// Vibrate-only mode has no sound, so the ringtone label is cleared and the row stops
		// taking clicks; the other two modes show the current ringtone title.
		if(remindMode == REMIND_MODE.VIBRATE)
		{
			clickALREADYDone = false;
			mTvRingtone.setText("");
		}
		else
			setRingtone();
		mViewRemindRingtone.setClickable(clickALREADYDone);
	}
	
	/**
	 * 使之成为选中状态
	 * 
	 * @param remindMode
	 * @param btn
	 */
	private void setSelectedRemindMode(REMIND_MODE remindMode, Button btn)
	{
		int resId = 0;
		// A mode outside the three known values returns before btn is used. This matters because
		// getRemindModeButton gives null for such a mode.
		if(remindMode == REMIND_MODE.RINGTONE)
			resId = R.drawable.ringtone_pressed_bg;
		else if(remindMode == REMIND_MODE.VIBRATE)
			resId = R.drawable.vibrate_pressed_bg;
		else if(remindMode == REMIND_MODE.RINGTONE_AND_VIBRATE)
			resId = R.drawable.ringtone_vibrate_pressed_bg;
		else
			return;
		
		// The selected button is made unclickable, so pressing the mode that is already active
		// does nothing.
		setRemindModeHelper(btn, false, resId);
	}
	
	/**
	 * 使之成为未选中状态
	 * 
	 * @param remindMode
	 * @param btn
	 */
	private void setUnselectedRemindMode(REMIND_MODE remindMode, Button btn)
	{
		int resId = 0;
		if(remindMode == REMIND_MODE.RINGTONE)
			resId = R.drawable.ringtone_bg;
		else if(remindMode == REMIND_MODE.VIBRATE)
			resId = R.drawable.vibrate_bg;
		else if(remindMode == REMIND_MODE.RINGTONE_AND_VIBRATE)
			resId = R.drawable.ringtone_vibrate_bg;
		else
			return;
		
		// Unselected buttons become clickable again and get their normal background.
		setRemindModeHelper(btn, true, resId);
	}
	
	/**
	 * 辅助方法
	 * 
	 * @param btn
	 * @param isClickable
	 * @param resId
	 */
	private void setRemindModeHelper(Button btn, boolean isClickable, int resId) {
		btn.setClickable(isClickable);
		btn.setBackgroundResource(resId);
	}
	
	/**
	 * 提醒项初始化
	 */
	private void setUnselectedRemindModeItem()
	{
		REMIND_MODE remindMode = ConfigController.getInstance().getRemindSettings().getRemindMode();
		Button btn = getRemindModeButton(remindMode);
		setSelectedRemindMode(remindMode, btn);
	}
	
	/**
	 * 根据提醒方式来获取其对应的按钮
	 * @return
	 */
	private Button getRemindModeButton(REMIND_MODE remindMode)
	{
		// Gives null for any mode other than the three known ones; both callers check the same
		// mode before they touch the button.
		return (remindMode == REMIND_MODE.RINGTONE) ? mBtnRingtone : ((remindMode == REMIND_MODE.VIBRATE) ? mBtnVibrate : ((remindMode == REMIND_MODE.RINGTONE_AND_VIBRATE) ? mBtnRingtoneVibrate : null));
	}
	
	/**
	 * 提醒铃声选择
	 */
	private void onClickRemindRingtone()
	{	
		// Opens the system picker for notification sounds with silent and default entries,
		// preselects the stored URI, and returns the choice to onActivityResult under
		// SELECT_RINGTONE.
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "请选择通知铃声");
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ConfigController.getInstance().getRemindSettings().getRingtoneUri());
		startActivityForResult(intent, SELECT_RINGTONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == SELECT_RINGTONE)
		{
			if(resultCode == RESULT_OK)
			{
				Uri ringtonUri = (Uri)data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				// The picker returns a null URI when silent is chosen, and that is stored as an
				// empty string.
				String uriStr = ringtonUri == null ? "" : ringtonUri.toString();
				
				ConfigController config = ConfigController.getInstance();
				ConfigController.RemindSettings settings = config.getRemindSettings();
				settings.setRingtoneUri(uriStr);
				setRingtone();
				
				config.setRemindSettings(settings); // 变化后进行修改
			}
		}
		
		// Results for other request codes, and cancelled picks, fall through to the superclass
		// unchanged.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		// Re-reads the do-not-disturb settings each time the screen resumes, so a window edited in
		// DoNotDisturbSettingsActivity is shown on return.
		setPushTime();
		super.onResume();
	}
}
