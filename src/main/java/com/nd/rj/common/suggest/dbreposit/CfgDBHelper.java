package com.nd.rj.common.suggest.dbreposit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.nd.rj.common.R;
import com.nd.rj.common.util.db.BaseDBHelper;
import com.nd.rj.common.util.db.IDataBaseRef;
import com.nd.rj.common.util.db.SqliteHelper;

/**
 * Holds the single helper for the Suggest.cfg database, which has the SUGGEST_INFO table. It is a
 * file of its own: onCreate runs only when a file is new, so a table added to another module's
 * existing file would never be created.
 */
public class CfgDBHelper extends BaseDBHelper {
    private final static String DB_NAME = "Suggest.cfg";
    private final static int DB_VERSION = 1;
    private static IDataBaseRef mHelper = null;

    public static IDataBaseRef getInstance() {
        if (mHelper == null)
            mHelper = new CfgDBHelper();

        return mHelper;
    }

    private CfgDBHelper() {
        TAG = "CfgDBHelper";
    }

    /**
     * 打开配置数据库 Suggest.cfg
     */
    @Override
    protected int openDB(Context context, String dbname)
    {
        // The dbname argument is not used; this always opens Suggest.cfg. A second call while open
        // returns nd_open_db_error, not 0.
        int ireturn = R.string.nd_open_db_error;
        //打开数据库
        if (mSQLiteDatabase == null) {
            close();
            mSqliteHelper = new SqliteHelper(context, DB_NAME,
                    null, DB_VERSION, this);
            mSQLiteDatabase = mSqliteHelper.getWritableDatabase();
            mDBName = DB_NAME;
            ireturn = 0;
        } else {
            Log.v(TAG, mDBName + " is already open !");
        }
        return ireturn;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 当原先的数据库升级时
    }

    /**
     * 创建数据库
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The existence check leaves an existing table and its rows untouched.
        if (!tableExists(db, "SUGGEST_INFO")) {
            StringBuilder sb = new StringBuilder();
            sb.append("create table SUGGEST_INFO(");
            sb.append("UAP_UID      integer DEFAULT 0,");//用户
            // OperSuggestInfo's INSERT OR REPLACE relies on this key to overwrite a row with the
            // same question number.
            sb.append("QUEST_NO     varchar(50) PRIMARY KEY NOT NULL,");//问题编号
            sb.append("QUEST        varchar(2000) DEFAULT NULL,");//问题
            sb.append("ASK_TIME     datetime DEFAULT NULL,");//提问时间
            sb.append("ANSWER       varchar(2000) DEFAULT NULL,");//回复
            sb.append("ANSWER_TIME  datetime DEFAULT NULL,");//回复时间
            sb.append("FLAG         integer DEFAULT 0");//1 已回复
            sb.append(");");
            db.execSQL(sb.toString());
        }
    }
}
