/*
 * Base for SQLite access objects. A subclass opens the database in openDB and builds tables in
 * onCreate, and SqliteHelper routes the framework's create and upgrade callbacks back to onCreate
 * and onUpgrade. The interface's statements, queries and transactions then all run on
 * mSQLiteDatabase. Statements return 0 or an error string resource id, queries return null on
 * failure, and both log the database name with the SQL text. endTransaction commits only for
 * result 0 and rolls back otherwise.
 */
package com.nd.rj.common.util.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.nd.rj.common.R;

/**
 * 数据库帮助基类：子类实现openDB和建表，其余操作都在mSQLiteDatabase上执行
 */
public abstract class BaseDBHelper implements IDataBaseRef {
	protected String TAG = "BaseDBHelper";
	protected SQLiteDatabase mSQLiteDatabase = null;
	protected SqliteHelper mSqliteHelper = null;
	protected String mDBName = "";

	/**
	 * Its result goes straight back to callers of open, so it follows the same 0-or-resource-id
	 * rule.
	 */
	protected abstract int openDB(Context context, String name);

	public abstract void onCreate(SQLiteDatabase db);

	/**
	 * Empty by default, so a version bump keeps the existing tables unless a subclass overrides
	 * this.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public int open(Context context, String name) {
		return openDB(context, name);
	}

	@Override
	public void close() {
		// mSQLiteDatabase置空后openDB才会重新打开
		if (mSqliteHelper != null) {
			mSqliteHelper.close();
			mSqliteHelper = null;
		}
		mSQLiteDatabase = null;
	}

	@Override
	public void beginTransaction() {
		mSQLiteDatabase.beginTransaction();
	}

	@Override
	public void endTransaction(int result) {
		// 调用方在异常时可能先以-1再以0各结束一次，没有事务时不再处理
		if (mSQLiteDatabase != null && mSQLiteDatabase.inTransaction()) {
			if (result == 0) {
				mSQLiteDatabase.setTransactionSuccessful();
			}
			mSQLiteDatabase.endTransaction();
		}
	}

	@Override
	public int execSql(String sql) {
		// An empty argument array means the statement runs with no bound parameters.
		return execSql(sql, new Object[] {});
	}

	@Override
	public int execSql(String sql, Object[] bindArgs) {
		try {
			mSQLiteDatabase.execSQL(sql, bindArgs);
			return 0;
		} catch (Exception e) {
			Log.e(TAG, mDBName + " execSql error: " + e.getMessage() + ", sql=" + sql);
			return R.string.nd_exec_sql_error;
		}
	}

	@Override
	public Cursor querySql(String sql) {
		return querySql(sql, null);
	}

	@Override
	public Cursor querySql(String sql, String[] selectionArgs) {
		try {
			return mSQLiteDatabase.rawQuery(sql, selectionArgs);
		} catch (Exception e) {
			Log.e(TAG, mDBName + " querySql error: " + e.getMessage() + ", sql=" + sql);
			return null;
		}
	}

	/**
	 * Works on the database it is given rather than mSQLiteDatabase, so it also fits the
	 * SQLiteDatabase handed to onCreate and onUpgrade.
	 */
	public boolean tableExists(SQLiteDatabase db, String tableName) {
		Cursor cur = db.rawQuery("select count(*) from sqlite_master where type='table' and name=?",
				new String[] { tableName });
		try {
			// count(*) always yields one row, so this is true only when sqlite_master lists at
			// least one table of that name.
			return cur.moveToFirst() && cur.getInt(0) > 0;
		} finally {
			closeCursor(cur);
		}
	}

	public static void closeCursor(Cursor cur) {
		if (cur != null) {
			cur.close();
		}
	}

	/**
	 * 转义SQL字符串中的单引号，两侧的引号由调用方加
	 */
	public static String quotedString(String str) {
		// Null becomes an empty string, and each quote is doubled, so it's becomes it''s.
		return str == null ? "" : str.replace("'", "''");
	}
}
