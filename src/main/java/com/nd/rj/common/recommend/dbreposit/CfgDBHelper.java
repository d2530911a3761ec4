/*
 * Opens and creates the Config.cfg SQLite database that holds recommendation data. getInstance
 * hands out one shared helper, and openDB builds a SqliteHelper with this object as its callback
 * and keeps the writable database in inherited fields. onCreate builds the version table and the
 * software table through createTable when they are missing. The application context is stored
 * statically once a database is opened.
 */
package com.nd.rj.common.recommend.dbreposit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.nd.rj.common.R;
import com.nd.rj.common.util.db.BaseDBHelper;
import com.nd.rj.common.util.db.IDataBaseRef;
import com.nd.rj.common.util.db.SqliteHelper;

public class CfgDBHelper extends BaseDBHelper {
    private final static String DB_NAME = "Config.cfg";
    private final static int DB_VERSION = 1;
    /**
     * Shared by every caller of getInstance; created lazily on the first call and never reset
     * here.
     */
    private static IDataBaseRef mHelper = null;
    public static Context mContext = null;

    public static void SetContext(Context acontext) {
        // Stores the application context rather than the given one, so the static field refers to
        // the application-wide context, not the caller's.
        mContext = acontext.getApplicationContext();
    }

    public static IDataBaseRef getInstance() {
        if (mHelper == null)
            mHelper = new CfgDBHelper();

        return mHelper;
    }

    private CfgDBHelper() {
        TAG = "CfgDBHelper";
    }

    /**
     * 打开配置数据库 Config.cfg
     */
    @Override
    protected int openDB(Context context, String dbname)
    {
        // ireturn becomes 0 only when a new helper is built; the dbname argument is not used, and
        // the file is always Config.cfg.
        int ireturn = R.string.nd_open_db_error;
        //打开数据库
        if (mSQLiteDatabase == null) {
            close();
            mSqliteHelper = new SqliteHelper(context, DB_NAME,
                    null, DB_VERSION, this);
            if (mSqliteHelper != null) {
                mSQLiteDatabase = mSqliteHelper.getWritableDatabase();
                mDBName = DB_NAME;
                ireturn = 0;
                SetContext(context);
            } else {
                Log.v(TAG, mDBName + DB_NAME + "open db error");
            }
            mDBName = DB_NAME;
        } else {
            Log.v(TAG, mDBName + " is already open !");
        }
        return ireturn;
    }

    /**
     * DB_VERSION is 1 and this body is empty, so a version change runs no schema migration.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 当原先的数据库升级时
    }

    /**
     * Any table name other than "software_recommend_version" builds software_recommend; the result
     * is always 0, and a SQL error surfaces as an exception from execSQL.
     */
    private int createTable(SQLiteDatabase db, String nTable) {
        StringBuilder sb = new StringBuilder();
        sb.delete(0, sb.length());
        if (nTable.equals("software_recommend_version")) {

            sb.append("create table software_recommend_version(");
            sb.append("nAppVersoin             integer(10) DEFAULT 1,");
            sb.append("nBaseHost               varchar(200) DEFAULT NULL");//服务器地址
            sb.append(");");
        } else {

            sb.append("create table software_recommend(");
            // nSoftId is the primary key, so no two rows can share a software id.
            sb.append("nSoftId \t\t\t\tint(11) PRIMARY KEY   UNIQUE NOT NULL       ,");//新增软件id
            sb.append("nAppVersoin \t\t\tint(11)     DEFAULT 1,");//更新的软件版本号
            sb.append("nAppId \t\t\t\tint(11)     DEFAULT 1,");//应用程序id
            sb.append("sAppName \t\t\tvarchar(200) DEFAULT NULL    ,");//应用程序名称
            sb.append("nSoftVersoin \t\tint(11)     DEFAULT 1,"); //更新的版本号
            sb.append("sTypeName \t\t\tvarchar(200) DEFAULT NULL    ,");//软件类型名称
            sb.append("nTypeSort \t\t\tint(11)     DEFAULT 0     ,");//类型排序
            sb.append("nSoftIdVersion \t\tint(11)\t\tDEFAULT 1    ,");//版本号
            sb.append("nSoftSort \t\t\tint(11)     DEFAULT 0    ,");//排序
            sb.append("nOptFlag \t\t\tint(11)     DEFAULT 0    ,");//操作标记
            sb.append("nPreviewPathFlag \tint(11) \t DEFAULT 0    ,");//是否已经下载标志位
            sb.append("nPreviewPathFlagTime int(11) DEFAULT 0 ,");//标志位时间
            sb.append("nIcoPathFlag \t\tint(11) DEFAULT 0,");//图表路径标志位
            sb.append("nIcoPathFlagTime \tint(11) DEFAULT 0,");//图标路径时间
            sb.append("sShelves \t\t\tvarchar(100) DEFAULT NULL,");//软件货柜。
            sb.append("nSoftInfoId\t \t\tint(11)  DEFAULT 1 ,");//软件详情id
            sb.append("sSoftversion \t\tvarchar(200) DEFAULT NULL,");//软件版本
            sb.append("sSoftName \t\t\tvarchar(200) DEFAULT NULL,");//软件名称
            sb.append("sScompany \t\t\tvarchar(500) DEFAULT NULL,");//软件厂家
            sb.append("sPreviewPath \t\tvarchar(100) DEFAULT NULL,");//图片网络路径
            sb.append("sPackageName \t\tvarchar(200) DEFAULT NULL,");//包名
            sb.append("sIcoPath \t\t\tvarchar(100) DEFAULT NULL,");//icon路径
            sb.append("sDsescribe \t\t\tvarchar(2000) DEFAULT NULL,");//软件描述
            sb.append("sLicense \t\t\tvarchar(200) DEFAULT NULL,");//协议
            sb.append("sSoftUrl \t\t\tvarchar(500) DEFAULT NULL,");//下载地址
            // The rating column is declared with three decimal places and defaults to 0.000.
            sb.append("fRating \t\t\t\tfloat(9,3) DEFAULT '0.000',");//评分
            sb.append("nSoftInfoversion\t \tint(11)  DEFAULT 0 ");//版本号
            sb.append(");");
        }
        db.execSQL(sb.toString());
        return 0;
    }

    /**
     * 创建数据库
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table is created only if it is absent, so a database that already has one of them
        // gets only the other.
        if (!tableExists(db, "software_recommend_version")) {
            createTable(db, "software_recommend_version");
        }
        if (!tableExists(db, "software_recommend")) {
            createTable(db, "software_recommend");
        }
    }
}
