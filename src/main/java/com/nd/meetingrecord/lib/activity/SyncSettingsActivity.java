/*
 * Settings screen for automatic sync, with three rows: the sync interval, Wi-Fi-only sync and auto
 * download on notification. Each switch reads its current flag from ConfigController, flips it on
 * tap, redraws its on/off icon and writes the new value back. The interval row opens a
 * single-choice dialog; the confirmed choice is saved and auto sync is restarted.
 */
package com.nd.meetingrecord.lib.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.config.ConfigController;
import com.nd.meetingrecord.lib.data.DataController;

public class SyncSettingsActivity extends SettingsBaseActivity implements View.OnClickListener{
	private TextView mTvAutoSyncSettings;
	private ImageView mIvOnlyWifi;
	private ImageView mIvAutoDownload;
	@Override
	protected void init() {
		
		setContentView(R.layout.sync_settings);
		
		findViewById(R.id.btnTopBack).setOnClickListener(this);
		TextView tv = (TextView) findViewById(R.id.tvTopTitleName);
		tv.setText(R.string.sync_settings);
		
		View v = findViewById(R.id.auto_sync);
		v.setOnClickListener(this);
		// setLabel and setSubtitle from the base class fill the row's text views.
		this.setLabel(v, R.string.auto_sync);
		this.setSubtitle(v, R.string.auto_sync_subtitle);
		this.mTvAutoSyncSettings = (TextView) v.findViewById(R.id.current_settings);
		// Shows the text of the stored interval when the screen opens.
		this.mTvAutoSyncSettings.setText(ConfigController.getInstance().getAutoSyncInterval().getText());

		v = findViewById(R.id.only_wifi);
		this.setLabel(v, R.string.only_wifi);
		this.setSubtitle(v, R.string.only_wifi_subtitle);
		this.mIvOnlyWifi = (ImageView) v.findViewById(R.id.switcher);
		final ConfigController config = ConfigController.getInstance();
		setSwitcher(mIvOnlyWifi, config.getAutoSyncOnlyWifiFlag());
		mIvOnlyWifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is read from config rather than from the icon, so the stored value
				// decides the toggle; e.g. stored true becomes false and the icon shows off.
				boolean flag = !config.getAutoSyncOnlyWifiFlag();
				SyncSettingsActivity.this.setSwitcher(SyncSettingsActivity.this.mIvOnlyWifi, flag);
				config.setAutoSyncOnlyWifiFlag(flag);
			}
		});

		v = findViewById(R.id.auto_download);
		this.setLabel(v, R.string.auto_download);
		this.setSubtitle(v, R.string.auto_download_subtitle);
		this.mIvAutoDownload = (ImageView) v.findViewById(R.id.switcher);
		this.setSwitcher(this.mIvAutoDownload, config.getAutoDownloadWhenNotifiedFlag());
		this.mIvAutoDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean flag = !config.getAutoDownloadWhenNotifiedFlag();
				SyncSettingsActivity.this.setSwitcher(SyncSettingsActivity.this.mIvAutoDownload, flag);
				config.setAutoDownloadWhenNotifiedFlag(flag);
			}
		});
	}
	
	/**
	 * true shows the on drawable and false shows the off drawable.
	 */
	private void setSwitcher(ImageView iv, boolean isOn) {
		final int resId;
		if (isOn) {
			resId = R.drawable.on;
		} else {
			resId = R.drawable.off;
		}
		iv.setImageResource(resId);
	}
	
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.btnTopBack) {
			this.finish();
		} else if(id == R.id.auto_sync){
			this.onClickAutoSync();
		}
	}
	
	private void onClickAutoSync() {
		final ConfigController config = ConfigController.getInstance();
		// Interval values start at 1 while list rows start at 0, e.g. value 3 preselects row 2.
		int checkedItem = config.getAutoSyncInterval().getValue() - 1;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择自动同步间隔");
		// No item listener is set, so the choice is read only when OK is pressed.
		builder.setSingleChoiceItems(ConfigController.AUTO_SYNC_INTERVAL.getAutoSyncIntervalTextArray(), checkedItem, null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog ad = (AlertDialog) dialog;
				ListView lv = ad.getListView();
				// The row maps back to an interval value by adding 1, e.g. row 0 gives mode 1; if
				// no row is checked, ListView returns -1 and mode 0 is requested.
				int position = lv.getCheckedItemPosition();
				
				ConfigController.AUTO_SYNC_INTERVAL autoSyncInterval
						= ConfigController.AUTO_SYNC_INTERVAL.getAutoSyncIntervalMode(position + 1);
				mTvAutoSyncSettings.setText(autoSyncInterval.getText());
				// The interval is saved before startAutoSync is called, so config already holds
				// the new value when the restart happens.
				config.setAutoSyncInterval(autoSyncInterval);
				DataController.getInstance().startAutoSync(getApplicationContext());
			}
		});
		// Cancel closes the dialog and leaves the setting unchanged.
		builder.setNegativeButton("取消", null);
		builder.show();
	}
}
