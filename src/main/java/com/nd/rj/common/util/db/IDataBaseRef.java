/*
 * Contract for opening, closing and running SQL on a database, with work between beginTransaction
 * and endTransaction; BaseDBHelper implements it.
 */
package com.nd.rj.common.util.db;

import android.content.Context;
import android.database.Cursor;

/**
 * 数据库操作接口：返回0表示成功，否则为错误字符串资源id
 */
public interface IDataBaseRef {
	int open(Context context, String name);

	void close();

	void beginTransaction();

	/**
	 * result为0时提交，否则回滚
	 */
	void endTransaction(int result);

	int execSql(String sql);

	int execSql(String sql, Object[] bindArgs);

	/**
	 * 失败时返回null
	 */
	Cursor querySql(String sql);

	Cursor querySql(String sql, String[] selectionArgs);
}
