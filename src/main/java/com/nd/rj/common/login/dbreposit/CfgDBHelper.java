/*
 * Opens Login.cfg through SqliteHelper and creates the USERINFO table on first use. openDB opens
 * only when no database is held, and each later call logs the open name and returns an error code
 * instead of reopening.
 */
package com.nd.rj.common.login.dbreposit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.nd.rj.common.R;
import com.nd.rj.common.util.db.BaseDBHelper;
import com.nd.rj.common.util.db.IDataBaseRef;
import com.nd.rj.common.util.db.SqliteHelper;

/**
 * Holds the single helper for the Login.cfg database, which has the saved-account table USERINFO.
 */
public class CfgDBHelper extends BaseDBHelper {
    private final static String DB_NAME = "Login.cfg";
    private final static int DB_VERSION = 1;
    private static IDataBaseRef mHelper = null;

    /**
     * Every call after the first returns the same instance.
     */
    public static IDataBaseRef getInstance() {
        if (mHelper == null)
            mHelper = new CfgDBHelper();

        return mHelper;
    }

    private CfgDBHelper() {
        TAG = "CfgDBHelper";
    }

    /**
     * 打开登录数据库 Login.cfg，dbname不用（可为null）
     */
    @Override
    protected int openDB(Context context, String dbname)
    {
        // Remains the open-error resource when a database is already open, so a repeated open
        // returns nonzero.
        int ireturn = R.string.nd_open_db_error;
        //打开数据库
        if (mSQLiteDatabase == null) {
            close();
            mSqliteHelper = new SqliteHelper(context, DB_NAME,
                    null, DB_VERSION, this);
            // This helper is passed to SqliteHelper together with version 1, so onCreate and
            // onUpgrade below are its callbacks.
            mSQLiteDatabase = mSqliteHelper.getWritableDatabase();
            mDBName = DB_NAME;
            ireturn = 0;
        } else {
            Log.v(TAG, mDBName + " is already open !");
        }
        return ireturn;
    }

    /**
     * Does nothing, so any schema change needs code here along with a higher DB_VERSION.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 当原先的数据库升级时
    }

    /**
     * 创建数据库：USERINFO的列与OperUserInfo.SetUserInfo写入的一致，列名即UserInfo的公共字段名
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The existence check keeps creation from failing when the table is already there.
        if (!tableExists(db, "USERINFO")) {
            StringBuilder sb = new StringBuilder();
            sb.append("create table USERINFO(");
            // The uap user ID is the key, so each account has at most one row.
            sb.append("UAP_UID             INTEGER PRIMARY KEY NOT NULL,");
            sb.append("USER_NAME           varchar(200) DEFAULT NULL,");
            sb.append("USER_NICK_NAME      varchar(200) DEFAULT NULL,");
            sb.append("USER_PASS           varchar(500) DEFAULT NULL,");
            sb.append("USER_PASS_MD5       varchar(50)  DEFAULT NULL,");
            sb.append("USER_PASS_MIXED_MD5 varchar(50)  DEFAULT NULL,");
            sb.append("BLOWFISH            varchar(100) DEFAULT NULL,");
            sb.append("TICKET              varchar(500) DEFAULT NULL,");
            sb.append("ISADMIN             INTEGER      DEFAULT 0,");
            sb.append("OAP_UNIT_ID         INTEGER      DEFAULT 0,");
            sb.append("OAP_UID             INTEGER      DEFAULT 0,");
            sb.append("ISSAVEACCOUNT       varchar(10)  DEFAULT 'false',");//true/false
            sb.append("ISAUTOLOGIN         varchar(10)  DEFAULT 'false',");
            sb.append("LAST_LOGIN_DT       REAL         DEFAULT 0,");//越大越近登录
            sb.append("VAR_EXT             varchar(2000) DEFAULT NULL,");//附加信息
            sb.append("ISPHONE             INTEGER      DEFAULT 0");
            sb.append(");");
            db.execSQL(sb.toString());
        }
    }
}
