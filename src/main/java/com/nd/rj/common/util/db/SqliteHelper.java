/*
 * Bridges SQLiteOpenHelper to a BaseDBHelper. The framework calls onCreate when the database file
 * is new and onUpgrade when the stored version is lower than the one given here, and both calls go
 * to the owner.
 */
package com.nd.rj.common.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 把建库、升级交给所属的BaseDBHelper处理
 */
public class SqliteHelper extends SQLiteOpenHelper {
	private BaseDBHelper mOwner;

	public SqliteHelper(Context context, String name, CursorFactory factory, int version, BaseDBHelper owner) {
		super(context, name, factory, version);
		mOwner = owner;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		mOwner.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		mOwner.onUpgrade(db, oldVersion, newVersion);
	}
}
