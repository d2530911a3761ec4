/*
 * Stores crash records in one SQLite table keyed by crash time and tracks which records the server
 * has acknowledged. insertCrashInfo adds records and skips any whose stack digest is already
 * stored. The upload side reads pending rows with getCrashInfo, marks acknowledged ones with
 * setUploaded and prunes with deleteUnusedItems. Each public method opens its own database handle
 * and closes it before returning. onUpgrade brings schema versions 1 and 2 up to version 3 by
 * adding the digest and uploaded columns.
 */
package com.nd.crashcollection.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理异常本地存储的类
 */
public class CrashInfoSQLiteHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "crash_info";
	
	/**
	 * Version 3 is the schema that onCreate builds; onUpgrade brings version 1 or 2 files up to
	 * it.
	 */
	private static final int DATABASE_VERSION = 3;
	
	private static final String TABLE_NAME = "crash_items";

	private static final String COLUMN_CRASH_TIME = "crash_time";
	
	private static final String COLUMN_ANDROID_SDK = "android_sdk";
	
	private static final String COLUMN_ANDROID_RELEASE = "android_release";
	
	private static final String COLUMN_LANGUAGE = "language";
	
	private static final String COLUMN_APP_VERSION = "app_version";
	
	private static final String COLUMN_NETWORK_TYPE = "network_type";
	
	private static final String COLUMN_CRASH_TYPE = "crash_type";
	
	private static final String COLUMN_CRASH_INFO = "crash_info";
	
	private static final String COLUMN_CRASH_STACK_MD5 = "crash_stack_md5";
	
	private static final String COLUMN_UPLOADED = "uploaded";
	
	
	
	public CrashInfoSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// crash_time is the primary key, so the database rejects a second row with the same time;
		// uploaded starts at 0, which marks a row as pending.
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(TABLE_NAME).append("(")
		.append(COLUMN_CRASH_TIME).append(" INTEGER PRIMARY KEY, ")
		.append(COLUMN_ANDROID_SDK).append(" INTEGER NOT NULL, ")
		.append(COLUMN_ANDROID_RELEASE).append(" TEXT NOT NULL, ")
		.append(COLUMN_LANGUAGE).append(" TEXT NOT NULL, ")
		.append(COLUMN_APP_VERSION).append(" INTEGER NOT NULL, ")
		.append(COLUMN_NETWORK_TYPE).append(" TEXT NOT NULL, ")
		.append(COLUMN_CRASH_TYPE).append(" TEXT NOT NULL, ")
		.append(COLUMN_CRASH_INFO).append(" TEXT NOT NULL, ")
		.append(COLUMN_CRASH_STACK_MD5).append(" TEXT NOT NULL DEFAULT '', ")
		.append(COLUMN_UPLOADED).append(" INTEGER NOT NULL DEFAULT 0")
		.append(");");
		db.execSQL(sql.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		StringBuilder greaterThan2 = new StringBuilder();
		greaterThan2.append("ALTER TABLE ").append(TABLE_NAME).append(" ADD COLUMN ").append(COLUMN_CRASH_STACK_MD5).append(" TEXT NOT NULL DEFAULT ''");
		StringBuilder greaterThan3 = new StringBuilder();
		greaterThan3.append("ALTER TABLE ").append(TABLE_NAME).append(" ADD COLUMN ").append(COLUMN_UPLOADED).append(" INTEGER NOT NULL DEFAULT 0");
		
		// Works in steps: from 1 to 3 it adds both columns in order, and from 2 to 3 it adds only
		// uploaded; any other old version changes nothing. The defaults of '' and 0 let existing
		// rows satisfy NOT NULL.
		switch( oldVersion ) {
		case 1:
			if ( newVersion >= 2 ) {
				db.execSQL( greaterThan2.toString() );
			}
			if ( newVersion >= 3 ) {
				db.execSQL( greaterThan3.toString() );
			}
			break;
		case 2:
			if ( newVersion >= 3 ) {
				db.execSQL( greaterThan3.toString() );
			}
			break;

		default:
			break;
		}

	}
	
	/**
	 * 插入异常信息
	 * @param crashInfo
	 */
	public void insertCrashInfo(CrashInfo crashInfo) {
		// Duplicates are detected by stack digest, so a repeated crash from the same app version
		// is stored once. A null or empty digest never counts as a duplicate and is always
		// inserted.
		SQLiteDatabase db = getWritableDatabase();
		String md5 = crashInfo.getCrashStackMd5();
		if ( !isMd5Exist( db, md5 ) ) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_CRASH_TIME, crashInfo.getCrashTime());
			values.put(COLUMN_ANDROID_SDK, crashInfo.getAndroidSdk());
			values.put(COLUMN_ANDROID_RELEASE, crashInfo.getAndroidRelease());
			values.put(COLUMN_LANGUAGE, crashInfo.getLanguage());
			values.put(COLUMN_APP_VERSION, crashInfo.getAppVersion());
			values.put(COLUMN_NETWORK_TYPE, crashInfo.getNetworkType());
			values.put(COLUMN_CRASH_TYPE, crashInfo.getCrashType());
			values.put(COLUMN_CRASH_INFO, crashInfo.getCrashInfo());
			values.put(COLUMN_CRASH_STACK_MD5, md5);
			db.insert(TABLE_NAME, null, values);
		}
		db.close();	
	}
	
	/**
	 * Returns at most max rows whose uploaded flag is 0, in no specified order, or an empty list
	 * when none are pending. The uploaded flag itself is not copied into the items.
	 */
	public List<CrashInfo> getCrashInfo( int max ) {
		List<CrashInfo> list = new ArrayList<CrashInfo>();
		SQLiteDatabase db = getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ").append(TABLE_NAME)
		.append(" WHERE ").append(COLUMN_UPLOADED).append(" = 0")
		.append(" LIMIT ").append(max);
		Cursor cursor = db.rawQuery(sql.toString(), null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			CrashInfo item = cursorToItem(cursor);
			list.add(item);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		db.close();
		return list;
	}
	
	/**
	 * Looks up each column by name, so the mapping does not depend on column order in SELECT *.
	 */
	private CrashInfo cursorToItem(Cursor cursor) {
		CrashInfo item = new CrashInfo();
		int columnIndex;
		columnIndex = cursor.getColumnIndex(COLUMN_CRASH_TIME);
		item.setCrashTime(cursor.getLong(columnIndex));
		columnIndex = cursor.getColumnIndex(COLUMN_ANDROID_SDK);
		item.setAndroidSdk(cursor.getInt(columnIndex));
		columnIndex = cursor.getColumnIndex(COLUMN_ANDROID_RELEASE);
		item.setAndroidRelease(cursor.getString(columnIndex));
		columnIndex = cursor.getColumnIndex(COLUMN_LANGUAGE);
		item.setLanguage(cursor.getString(columnIndex));
		columnIndex = cursor.getColumnIndex(COLUMN_APP_VERSION);
		item.setAppVersion(cursor.getInt(columnIndex));
		columnIndex = cursor.getColumnIndex(COLUMN_NETWORK_TYPE);
		item.setNetworkType(cursor.getString(columnIndex));
		columnIndex = cursor.getColumnIndex(COLUMN_CRASH_TYPE);
		item.setCrashType(cursor.getString(columnIndex));
		columnIndex = cursor.getColumnIndex(COLUMN_CRASH_INFO);
		item.setCrashInfo(cursor.getString(columnIndex));
		columnIndex = cursor.getColumnIndex(COLUMN_CRASH_STACK_MD5);
		item.setCrashStackMd5(cursor.getString(columnIndex));
		return item;
	}
	
	/**
	 * 批量设置已上传
	 * @param crashTimeList
	 */
	public void setUploaded(List<Long> crashTimeList) {
		// All updates run in one transaction: either every listed crash time is marked uploaded
		// or, if an update throws, none is. Times with no matching row change nothing.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (long crashTime : crashTimeList) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_UPLOADED, 1);
				db.update(TABLE_NAME, values, "crash_time = " + crashTime, null);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Md5字串是否已存在
	 *
	 * @param db
	 * @param md5
	 * @return
	 */
	private boolean isMd5Exist( SQLiteDatabase db, String md5 ) {
		// Counts the rows with the same digest through a bound parameter; any count above zero
		// means the digest is already stored.
		boolean isExist = false;
		if ( !TextUtils.isEmpty(md5) ) {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT COUNT(*) FROM ").append(TABLE_NAME)
					.append(" WHERE ").append(COLUMN_CRASH_STACK_MD5)
					.append(" = ?");

			SQLiteStatement s = db.compileStatement(sql.toString());
			s.bindString(1, md5);
			long ret = s.simpleQueryForLong();
			s.close();
			isExist = (ret != 0);
		}
		return isExist;
	}

	/**
	 * 删除已上传的无用记录
	 *
	 */
	public void deleteUnusedItems() {
		// Removes uploaded rows from app versions older than the newest version in the table, so
		// pending rows and every row of the newest version stay. Example: uploaded rows of
		// versions 5, 6 and 7 give a maximum of 7, and only the version 7 row is kept.
		SQLiteDatabase db = getWritableDatabase();
		long maxVersion = getMaxVersion( db );
		db.delete( TABLE_NAME, "uploaded = ? AND app_version < ?", new String[] { "1", String.valueOf(maxVersion)} );
		db.close();
	}

	/**
	 * Reads the highest app_version across all rows, uploaded or not.
	 */
	private long getMaxVersion( SQLiteDatabase db ) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT MAX(").append(COLUMN_APP_VERSION).append(") FROM ").append(TABLE_NAME);
		SQLiteStatement s = db.compileStatement(sql.toString());
		long ret = s.simpleQueryForLong();
		s.close();
		return ret;
	}
}
