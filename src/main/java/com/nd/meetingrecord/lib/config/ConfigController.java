/*
 * Process-wide holder of per-user settings: sorting, display, do-not-disturb, reminders,
 * auto-sync, font size and a hashed local password. initFromDB loads the SettingConfig row for the
 * current uid, or inserts defaults, and copies it into typed in-memory fields. Each setter updates
 * its field first, then writes the column into sc and saves the whole row through
 * OperSettingConfig.UpdateSettingConfig. Until initFromDB has run, getters return null or default
 * values and setters throw NullPointerException because sc is null. Enum settings are stored as
 * their int mValue, and any unknown stored int reads back as INVALID.
 */
package com.nd.meetingrecord.lib.config;

import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import com.nd.meetingrecord.lib.atomoperation.OperSettingConfig;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.SettingConfig;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 配置控制类
 * 
 */
public class ConfigController
{
	/**
	 * The one persisted row for the current user. Every save method changes a few of its columns
	 * and writes the entire row back.
	 */
	private SettingConfig sc;
	/**
	 * Created eagerly when the class loads; the empty constructor does no database work.
	 */
	private static ConfigController sInstance = new ConfigController();

	/**
	 * 获取实例对象
	 * 
	 * @return ConfigController 实例对象
	 */
	public static ConfigController getInstance()
	{
		return sInstance;
	}

	/**
	 * 排序模式枚举
	 * 
	 */
	public enum SORT_MODE
	{
		/**
		 * The numbers in parentheses are what the database stores in sort_mode. INVALID(0) is the
		 * fallback for unknown values.
		 */
		INVALID(0), SORT_BY_MEETING_TIME(1), SORT_BY_UPDATE_TIME(2);

		private int mValue;

		SORT_MODE(int value)
		{
			mValue = value;
		}

		/**
		 * 根据值获取排序模式枚举
		 * 
		 * @param value
		 *            要获取排序模式的值
		 * @return value 对应的排序模式枚举
		 */
		public static SORT_MODE getSortMode(int value)
		{
			// Linear scan over the constants, for example 2 gives SORT_BY_UPDATE_TIME and 7 gives
			// INVALID. The lookups for the other enums below work the same way.
			for (SORT_MODE sortMode : values())
			{
				if (sortMode.mValue == value)
				{
					return sortMode;
				}
			}

			return INVALID;
		}
	}

	/**
	 * 显示模式枚举
	 * 
	 */
	public enum DISPLAY_MODE
	{
		INVALID(0), 
		SUMMARY(1), 
		LIST(2);

		private int mValue;

		DISPLAY_MODE(int value)
		{
			mValue = value;
		}

		/**
		 * 根据值获取显示模式枚举
		 * 
		 * @param value
		 *            要获取显示模式的值
		 * @return value 对应的显示模式枚举
		 */
		public static DISPLAY_MODE getDisplayMode(int value)
		{
			for (DISPLAY_MODE displayMode : values())
			{
				if (displayMode.mValue == value)
				{
					return displayMode;
				}
			}

			return INVALID;
		}
	}

	/**
	 * 提醒配置类
	 * 
	 */
	public static class RemindSettings
	{
		/**
		 * Null until setRemindMode is called; saveRemindSettingsToDB reads its mValue, so it must
		 * be set before the object is passed to setRemindSettings.
		 */
		private REMIND_MODE mRemindMode;
		private String mRingtoneUri;

		/**
		 * 设置提醒模式
		 * 
		 * @param mode
		 *            提醒模式
		 */
		public void setRemindMode(REMIND_MODE mode)
		{
			mRemindMode = mode;
		}

		/**
		 * 获取提醒模式
		 * 
		 * @return REMIND_MODE 提醒模式
		 */
		public REMIND_MODE getRemindMode()
		{
			return mRemindMode;
		}

		/**
		 * 设置提示音链接地址
		 * 
		 * @param uri
		 *            提示音链接地址
		 */
		public void setRingtoneUri(String uri)
		{
			mRingtoneUri = uri;
            // The stored text "null" is treated as no ringtone and becomes an empty string, so
            // getRingtoneUri returns null instead of a Uri parsed from that word.
            if(mRingtoneUri != null && mRingtoneUri.equals("null")) {
                mRingtoneUri = "";
            }
		}

		/**
		 * 获取提示音链接地址
		 * 
		 * @return Uri 提示音链接地址
		 */
		public Uri getRingtoneUri()
		{
			// Both null and an empty string produce a null Uri.
			return TextUtils.isEmpty(mRingtoneUri) ? null : Uri.parse(mRingtoneUri);
		}

		/**
		 * 该提醒方式是否需要声音提醒
		 * 
		 * @return 该提醒方式需要声音提醒返回true，否则返回false
		 */
		public boolean isNeedSound()
		{
			// Returns false for INVALID or a null mode; RINGTONE_AND_VIBRATE is true here and also
			// in isNeedVibrate.
			return mRemindMode == REMIND_MODE.RINGTONE || mRemindMode == REMIND_MODE.RINGTONE_AND_VIBRATE;
		}

		/**
		 * 该提醒方式是否需要震动提醒
		 * 
		 * @return 该提醒方式需要震动提醒返回true，否则返回false
		 */
		public boolean isNeedVibrate()
		{
			return mRemindMode == REMIND_MODE.VIBRATE || mRemindMode == REMIND_MODE.RINGTONE_AND_VIBRATE;
		}
	}

	/**
	 * 提醒方式
	 * 
	 */
	public enum REMIND_MODE
	{
		INVALID(0), RINGTONE(1), VIBRATE(2), RINGTONE_AND_VIBRATE(3);

		private int mValue;

		REMIND_MODE(int value)
		{
			mValue = value;
		}

		/**
		 * 根据值返回提醒方式
		 * 
		 * @param value
		 *            要获取提醒方式的值
		 * @return value 对应的提醒方式
		 */
		public static REMIND_MODE getRemindMode(int value)
		{
			for (REMIND_MODE mode : values())
			{
				if (mode.mValue == value)
				{
					return mode;
				}
			}

			return INVALID;
		}
	}

	/**
	 * 免扰配置类
	 * 
	 */
	public static class DisturbSettings
	{
		private boolean mDisturbFlag;
		/**
		 * The times are kept as plain strings such as "23:00" and are never parsed here.
		 */
		private String mDoNotDisturbStartTime;
		private String mDoNotDisturbEndTime;

		/**
		 * 设置免扰标识
		 * 
		 * @param disturbFlag
		 *            免扰标识
		 */
		public void setDisturbFlag(boolean disturbFlag)
		{
			mDisturbFlag = disturbFlag;
		}

		/**
		 * 获取免扰标识
		 * 
		 * @return boolean 免扰标识
		 */
		public boolean getDisturbFlag()
		{
			return mDisturbFlag;
		}

		/**
		 * 设置免扰开始时间
		 * 
		 * @param startTime
		 *            免扰开始时间
		 */
		public void setDoNotDisturbStartTime(String startTime)
		{
			mDoNotDisturbStartTime = startTime;
		}

		/**
		 * 获取免扰开始时间
		 * 
		 * @return 免扰开始时间
		 */
		public String getDoNotDisturbStartTime()
		{
			return mDoNotDisturbStartTime;
		}

		/**
		 * 设置免扰结束时间
		 * 
		 * @param endTime
		 *            免扰结束时间
		 */
		public void setDoNotDisturbEndTime(String endTime)
		{
			mDoNotDisturbEndTime = endTime;
		}

		/**
		 * 获取免扰结束时间
		 * 
		 * @return 免扰结束时间
		 */
		public String getDoNotDisturbEndTime()
		{
			return mDoNotDisturbEndTime;
		}
	}

	/**
	 * 自动同步时间间隔模式
	 * 
	 */
	public enum AUTO_SYNC_INTERVAL
	{
		/**
		 * Each constant overrides both abstract methods. The two non-syncing ones report a period
		 * of -1, and the others report their interval in seconds.
		 */
		INVALID(0, "")
		{
			@Override
			public boolean isNeedAutoSync()
			{
				return false;
			}

			@Override
			public int getSyncPeriodInSeconds()
			{
				return -1;
			}
		},
		AUTO_SYNC_DISABLE(1, "不自动同步")
		{
			@Override
			public boolean isNeedAutoSync()
			{
				return false;
			}

			@Override
			public int getSyncPeriodInSeconds()
			{
				return -1;
			}
		},
		EVERY_30_MINUTES(2, "每30分钟")
		{
			@Override
			public boolean isNeedAutoSync()
			{
				return true;
			}

			@Override
			public int getSyncPeriodInSeconds()
			{
				// 30 * 60 = 1800 seconds.
				return 30 * 60;
			}
		},
		EVERY_1_HOUR(3, "每小时")
		{
			@Override
			public boolean isNeedAutoSync()
			{
				return true;
			}

			@Override
			public int getSyncPeriodInSeconds()
			{
				return 60 * 60;
			}
		},
		EVERY_SIX_HOURS(4, "每6小时")
		{
			@Override
			public boolean isNeedAutoSync()
			{
				return true;
			}

			@Override
			public int getSyncPeriodInSeconds()
			{
				// 6 * 60 * 60 = 21600 seconds; this constant is the default chosen in initFromDB.
				return 6 * 60 * 60;
			}
		},
		EVERY_12_HOURS(5, "每12小时")
		{
			@Override
			public boolean isNeedAutoSync()
			{
				return true;
			}

			@Override
			public int getSyncPeriodInSeconds()
			{
				return 12 * 60 * 60;
			}
		},
		EVERY_DAY(6, "每天")
		{
			@Override
			public boolean isNeedAutoSync()
			{
				return true;
			}

			@Override
			public int getSyncPeriodInSeconds()
			{
				// 24 * 60 * 60 = 86400 seconds.
				return 24 * 60 * 60;
			}
		};

		private int mValue;
		private String mText;

		AUTO_SYNC_INTERVAL(int value, String text)
		{
			mValue = value;
			mText = text;
		}

		/**
		 * 是否需要自动同步
		 * 当前模式是否需要自动同步
		 * 
		 * @return 需要自动同步返回true，否则返回false
		 */
		public abstract boolean isNeedAutoSync();

		/**
		 * 如果需要自动同步，返回同步周期
		 * 当前模式的同步周期
		 * 
		 * @return 如果需要自动同步，返回同步周期，否则返回-1
		 */
		public abstract int getSyncPeriodInSeconds();

		/**
		 * 获取模式的整型值
		 * 
		 * @return 模式的整型值
		 */
		public int getValue()
		{
			return mValue;
		}

		/**
		 * 获取模式的文字表述
		 * 
		 * @return 模式的文字表述
		 */
		public String getText()
		{
			return mText;
		}

		/**
		 * 根据值获取自动同步时间间隔
		 * 
		 * @param value
		 *            要获取自动同步时间间隔的值
		 * @return value 对应的自动同步时间间隔
		 */
		public static AUTO_SYNC_INTERVAL getAutoSyncIntervalMode(int value)
		{
			for (AUTO_SYNC_INTERVAL autoSyncInterval : values())
			{
				if (autoSyncInterval.mValue == value)
				{
					return autoSyncInterval;
				}
			}

			return INVALID;
		}

		/**
		 * 获取模式列表的文本数组
		 * 
		 * @return 模式列表的文本数组
		 */
		public static String[] getAutoSyncIntervalTextArray()
		{
			AUTO_SYNC_INTERVAL[] intervals = values();
			// One slot is left out for INVALID, so 7 constants give 6 texts in declaration order.
			// Array index i therefore corresponds to value i + 1; for example, index 0 is
			// AUTO_SYNC_DISABLE.
			String[] texts = new String[intervals.length - 1];
			int i = 0;

			for (AUTO_SYNC_INTERVAL interval : intervals)
			{
				if (interval != INVALID)
				{
					texts[i++] = interval.mText;
				}
			}

			return texts;
		}
	}

	

	/**
	 * 初始化相关配置，从数据库中读出配置，读不到则刷入预设的默认值
	 */
	public void initFromDB()
	{
		// Settings are kept per user, so this must run again after the uid changes.
		long uid = DataController.getInstance().getUid();
		sc = OperSettingConfig.getInstance().getSettingConfig(uid);
		// When no row exists, defaults are inserted so that later UpdateSettingConfig calls have a
		// row to update.
		if (sc == null)
		{
			sc = new SettingConfig();
			sc.uid = uid;
			sc.sort_mode = SORT_MODE.SORT_BY_MEETING_TIME.mValue;
			sc.display_mode = DISPLAY_MODE.SUMMARY.mValue;
			sc.ignore_time_enable = 0;
			sc.ignore_start_time = "23:00";
			sc.ignore_end_time = "8:00";
			sc.remind_mode = REMIND_MODE.RINGTONE.mValue;
			sc.remind_ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
			sc.auto_sync_interval = AUTO_SYNC_INTERVAL.EVERY_SIX_HOURS.getValue();
			sc.auto_sync_wifi_only = 1;
			sc.auto_download_when_notified = 0;
			sc.font_size = 18;
			// An empty password means local password mode is off, as isLocalPasswordUsed checks.
			sc.loacal_password = "";
			sc.last_syn_time = "";
			OperSettingConfig.getInstance().InsertSettingConfig(sc);
		}

		// Stored ints with no matching constant become INVALID instead of failing.
		mSortMode = SORT_MODE.getSortMode(sc.sort_mode);
		mDisplayMode = DISPLAY_MODE.getDisplayMode(sc.display_mode);

		// An existing settings object is updated in place, so references already returned by the
		// getters see the reloaded values.
		if (mDisturbSettings == null)
		{
			mDisturbSettings = new DisturbSettings();
		}
		// 0 means false; any other stored int means true. The same rule applies to the other int
		// flags below.
		mDisturbSettings.setDisturbFlag(sc.ignore_time_enable == 0 ? false : true);
		mDisturbSettings.setDoNotDisturbStartTime(sc.ignore_start_time);
		mDisturbSettings.setDoNotDisturbEndTime(sc.ignore_end_time);

		if (mRemindSettings == null)
		{
			mRemindSettings = new RemindSettings();
		}
		mRemindSettings.setRemindMode(REMIND_MODE.getRemindMode(sc.remind_mode));
		mRemindSettings.setRingtoneUri(sc.remind_ringtone);

		mAutoSyncInterval = AUTO_SYNC_INTERVAL.getAutoSyncIntervalMode(sc.auto_sync_interval);

		mAutoSyncOnlyWifi = sc.auto_sync_wifi_only == 0 ? false : true;

		mAutoDownloadWhenNotified = sc.auto_download_when_notified == 0 ? false : true;

		mFontSize = sc.font_size;

		mLocalPassword = sc.loacal_password;
	}

	/**
	 * 设置排序模式
	 * 
	 * @param mode
	 *            SORT_MODE中的某一项
	 */
	public void setSortMode(SORT_MODE mode)
	{
		// The field changes even if the database write that follows fails.
		mSortMode = mode;
		saveSortModeToDB(mode);
	}

	/**
	 * 获取排序模式
	 * 
	 * @return SORT_MODE中的某一项
	 */
	public SORT_MODE getSortMode()
	{
		return mSortMode;
	}

	/**
	 * 设置显示方式
	 * 
	 * @param mode
	 *            DISPLAY_MODE中的某一项
	 */
	public void setDisplayMode(DISPLAY_MODE mode)
	{
		mDisplayMode = mode;
		saveDisplayModeToDB(mode);
	}

	/**
	 * 获取显示方式
	 * 
	 * @return DISPLAY_MODE中的某一项
	 */
	public DISPLAY_MODE getDisplayMode()
	{
		return mDisplayMode;
	}

	/**
	 * 设置免扰配置信息
	 * 
	 * @param settings
	 *            表示配置信息的DisturbSettings对象
	 */
	public void setDisturbSettings(DisturbSettings settings)
	{
		// The caller's object itself is kept, so changes the caller makes to it later show through
		// getDisturbSettings without being saved.
		mDisturbSettings = settings;
		saveDisturbSettingsToDB(settings);
	}

	/**
	 * 获取免扰配置信息
	 * 
	 * @return 表示配置信息的DisturbSettings对象
	 */
	public DisturbSettings getDisturbSettings()
	{
		return mDisturbSettings;
	}

	/**
	 * 设置提醒配置信息
	 * 
	 * @param settings
	 *            表示配置信息的RemindSettings对象
	 */
	public void setRemindSettings(RemindSettings settings)
	{
		mRemindSettings = settings;
		saveRemindSettingsToDB(settings);
	}

	/**
	 * 获取提醒配置信息
	 * 
	 * @return 表示配置信息的RemindSettings对象
	 */
	public RemindSettings getRemindSettings()
	{
		return mRemindSettings;
	}

	/**
	 * 设置自动同步间隔
	 * 
	 * @param autoSyncInterval
	 *            自动同步间隔模式
	 */
	public void setAutoSyncInterval(AUTO_SYNC_INTERVAL autoSyncInterval)
	{
		mAutoSyncInterval = autoSyncInterval;
		saveAutoSyncIntervalToDB(autoSyncInterval);
	}

	/**
	 * 获取自动同步间隔
	 * 
	 * @return 自动同步间隔模式
	 */
	public AUTO_SYNC_INTERVAL getAutoSyncInterval()
	{
		return mAutoSyncInterval;
	}

	/**
	 * 设置是否只在wifi情况下启用自动同步
	 * 
	 * @param flag
	 *            只在wifi情况下启用自动同步返回true，否则返回false
	 */
	public void setAutoSyncOnlyWifiFlag(boolean flag)
	{
		// The boxed Boolean serves as the lock, and it is null until initFromDB runs, so calling
		// this earlier throws NullPointerException.
		synchronized (mAutoSyncOnlyWifi)
		{
			mAutoSyncOnlyWifi = flag;
		}
		saveAutoSyncOnlyWifiFlagToDB(flag);
	}

	/**
	 * 获取是否只在wifi情况下启用自动同步
	 * 
	 * @return 只在wifi情况下启用自动同步返回true，否则返回false
	 */
	public boolean getAutoSyncOnlyWifiFlag()
	{
		synchronized (mAutoSyncOnlyWifi)
		{
			return mAutoSyncOnlyWifi;
		}
	}

	/**
	 * 设置是否在收到推送后自动下载会议纪要
	 * 
	 * @param flag
	 *            收到推送后是否自动下载会议纪要
	 */
	public void setAutoDownloadWhenNotifiedFlag(boolean flag)
	{
		mAutoDownloadWhenNotified = flag;
		saveAutoDownloadWhenNotifiedFlagToDB(flag);
	}

	/**
	 * 获取是否在收到推送后自动下载会议纪要
	 * 
	 * @return 收到推送后是否自动下载会议纪要
	 */
	public boolean getAutoDownloadWhenNotifiedFlag()
	{
		return mAutoDownloadWhenNotified;
	}

	/**
	 * 设置字体大小
	 * 
	 * @param fontSize
	 *            字体大小
	 */
	public void setFontSize(int fontSize)
	{
		mFontSize = fontSize;
		saveFontSizeToDB(fontSize);
	}

	/**
	 * 获取字体大小
	 * 
	 * @return 字体大小
	 */
	public int getFontSize()
	{
		return mFontSize;
	}
	
	/**
	 * 设置本地密码
	 * 
	 * @param password
	 *            本地密码
	 */
	public void setLocalPassword(String password) {
		// md5Hex always produces 32 hex characters, so after any call isLocalPasswordUsed returns
		// true. Only the hash is kept, never the raw password.
		String encryption = DigestUtils.md5Hex(password);
		mLocalPassword = encryption;
		saveLocalPasswordToDB(encryption);
	}
	
	/**
	 * 是否使用了本地密码模式
	 * 
	 * @return true表示使用了本地密码模式，false表示未启用
	 */
	public boolean isLocalPasswordUsed() {
		// A null or empty stored value means no local password is set.
		return !TextUtils.isEmpty(mLocalPassword);
	}
	
	public boolean isLocalPasswordEqual(String str) {
		String encryption = DigestUtils.md5Hex(str);
		// Compares hashes. This needs a non-null mLocalPassword, which initFromDB or
		// setLocalPassword provides when the stored value is non-null.
		return mLocalPassword.equals(encryption);
	}

	private SORT_MODE mSortMode;
	private DISPLAY_MODE mDisplayMode;
	private DisturbSettings mDisturbSettings;
	private RemindSettings mRemindSettings;
	private AUTO_SYNC_INTERVAL mAutoSyncInterval;
	/**
	 * Boxed rather than primitive so it can serve as the monitor in the wifi-flag accessors.
	 */
	private Boolean mAutoSyncOnlyWifi;
	private boolean mAutoDownloadWhenNotified;
	private int mFontSize;
	private String mLocalPassword;

	/**
	 * Private, so sInstance is the only instance.
	 */
	private ConfigController()
	{
	}

	// 排序模式 --> 数据库
	private void saveSortModeToDB(SORT_MODE mode)
	{
		sc.sort_mode = mode.mValue;
		OperSettingConfig.getInstance().UpdateSettingConfig(sc);
	}

	// 显示模式 --> 数据库
	private void saveDisplayModeToDB(DISPLAY_MODE mode)
	{
		sc.display_mode = mode.mValue;
		OperSettingConfig.getInstance().UpdateSettingConfig(sc);
	}

	// 屏蔽配置 --> 数据库
	private void saveDisturbSettingsToDB(DisturbSettings settings)
	{
		sc.ignore_time_enable = settings.mDisturbFlag ? 1 : 0;
		sc.ignore_start_time = settings.mDoNotDisturbStartTime;
		sc.ignore_end_time = settings.mDoNotDisturbEndTime;
		OperSettingConfig.getInstance().UpdateSettingConfig(sc);
	}

	// 提醒配置 --> 数据库
	private void saveRemindSettingsToDB(RemindSettings settings)
	{
		sc.remind_mode = settings.mRemindMode.mValue;
		// Writes the value as normalized by setRingtoneUri, so the text "null" is saved as an
		// empty string.
		sc.remind_ringtone = settings.mRingtoneUri;
		OperSettingConfig.getInstance().UpdateSettingConfig(sc);
	}

	// 自动更新间隔 --> 数据库
	private void saveAutoSyncIntervalToDB(AUTO_SYNC_INTERVAL autoSyncInterval)
	{
		sc.auto_sync_interval = autoSyncInterval.mValue;
		OperSettingConfig.getInstance().UpdateSettingConfig(sc);
	}

	// 仅在WiFi下自动更新标志 --> 数据库
	private void saveAutoSyncOnlyWifiFlagToDB(boolean flag)
	{
		sc.auto_sync_wifi_only = flag ? 1 : 0;
		OperSettingConfig.getInstance().UpdateSettingConfig(sc);
	}

	// 收到推送后自动下载标志 --> 数据库
	private void saveAutoDownloadWhenNotifiedFlagToDB(boolean flag)
	{
		sc.auto_download_when_notified = flag ? 1 : 0;
		OperSettingConfig.getInstance().UpdateSettingConfig(sc);
	}

	// 字体大小 --> 数据库
	private void saveFontSizeToDB(int fontSize)
	{
		sc.font_size = fontSize;
		OperSettingConfig.getInstance().UpdateSettingConfig(sc);
	}
	
	// 本地密码 --> 数据库
	private void saveLocalPasswordToDB(String password) {
		sc.loacal_password = password;
		OperSettingConfig.getInstance().UpdateSettingConfig(sc);
	} 
}
