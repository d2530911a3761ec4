/*
 * Manages the single SQLite file "Oap.cfg" at schema version 1 and the tables it holds.
 * getInstance hands out one lazily built singleton. openDB opens the file only when there is no
 * open handle, and keeps that handle in fields inherited from BaseDBHelper. onCreate runs
 * CreateOAPDB, which builds nine tables one statement at a time, each with IF NOT EXISTS, so a
 * table that already exists is left as it is.
 */
package com.nd.rj.common.oap.dbreposit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.nd.rj.common.oap.R;
import com.nd.rj.common.util.db.BaseDBHelper;
import com.nd.rj.common.util.db.IDataBaseRef;
import com.nd.rj.common.util.db.SqliteHelper;

public class CfgDBHelper extends BaseDBHelper
{
	/**
	 * Held as an IDataBaseRef, which is also what getInstance returns; set once under the class
	 * lock.
	 */
	private static IDataBaseRef mHelper = null;
	private static final String DB_NAME = "Oap.cfg";
	/**
	 * Schema version passed to SqliteHelper; this class's onUpgrade has an empty body.
	 */
	private static final int DB_VERSION = 1;
	
	/**
	 * Private: instances come only from getInstance.
	 */
	private CfgDBHelper()
	{
		TAG = "CfgDBHelper";
	}
	
	/**
	 * Synchronized on the class, so concurrent first calls build only one helper.
	 */
	public static synchronized IDataBaseRef getInstance()
	{
		if (mHelper == null)
		{
			mHelper = new CfgDBHelper();
		}
		return mHelper;
	}
	
	/**
	 * Synchronized on the instance, so two threads cannot both replace the handle. Returns 0 after
	 * opening a new handle; when a handle is already open it skips the block and returns the
	 * nd_open_db_error resource id, leaving that handle untouched.
	 */
	@Override
	protected synchronized int openDB(Context context, String oapId)
	{
		int ireturn = R.string.nd_open_db_error;
		if (mSQLiteDatabase == null || !mSQLiteDatabase.isOpen())
		{
			close();
			mSqliteHelper = new SqliteHelper(context, DB_NAME, null, DB_VERSION, this);
			if (mSqliteHelper != null)
			{
				mSQLiteDatabase = mSqliteHelper.getWritableDatabase();
				mDBName = DB_NAME;
				ireturn = 0;
			}
			else
			{
				Log.v(TAG, mDBName + DB_NAME+ "open db error");
			}
			mDBName = DB_NAME;
		}
		return ireturn;
	}
	
	/**
	 * Builds the tables only when tableExists reports no USERINFO table in db.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		if(!tableExists(db, "USERINFO"))
		{
			CreateOAPDB(db);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}

	/**
	 * Always returns 0, because a failing statement throws from execSQL and stops the remaining
	 * tables from being created. One StringBuffer is reused and cleared with delete after each
	 * execSQL, so the next statement does not carry the previous text.
	 */
	private static int CreateOAPDB(SQLiteDatabase db)
	{
		
		// The initial capacity of 500 only sizes the buffer; longer statements grow it.
		StringBuffer sb = new StringBuffer(500);
		/****************tb_oapdept**********************/
		sb.append("create table IF NOT EXISTS tb_oapdept ");
		// id is the text primary key, while deptid is required but not unique. SQLite does not
		// enforce the char and varchar lengths in any of these tables, so longer strings are
		// stored whole.
		sb.append("(id                   char(100)                        not null,");
		sb.append("deptid                   char(30)                        not null,");
		sb.append("oaporgid                  varchar(100)                          ,");
		sb.append("deptname                  varchar(100)                          ,");
		// unitid is text here but INTEGER in tb_oapunit, so values copied between the two follow
		// each column's affinity.
		sb.append("unitid                 char(30)                         ,");
		sb.append("   shortname                 varchar(100)                ,");
		sb.append("   parent_id              char(30)                           ,");
		sb.append("gid                 char(30)                         ,");
		sb.append("subcount                INTEGER                       ,");
		sb.append("usercount                INTEGER                       ,");
		sb.append("   updatetime              INTEGER              ,             ");
		sb.append("   primary key (id)                     ");
		sb.append(" );");
		
		// Each table gets its own execSQL call, since execSQL runs a single statement.
		db.execSQL(sb.toString());
	    sb.delete(0, sb.length());
	    
	    /****************tb_oapuser**********************/
	    sb.append("create table IF NOT EXISTS tb_oapuser ");
	    // Rows are keyed by id; uid must be present, and uap_uid is optional.
	    sb.append("(id                   char(100)                        not null,");
	    sb.append("uid                   varchar(50)                        not null,");
	    sb.append("uap_uid                   varchar(50)                          ,");
	    sb.append("oaporgid                  varchar(100)                          ,");
	    sb.append("username                  varchar(100)                          ,");
	    sb.append("nickname                varchar(255)                         ,");
	    sb.append("   workid                 varchar(50)                ,");
	    sb.append("   type              INTEGER                           ,");
	    sb.append("duty                  varchar(50)                      ,");
	    sb.append("telephone                char(20)                         ,");
	    sb.append("   mobilephone                char(20)              ,");
	    sb.append("   email              char(100)                           ,");
	    sb.append("   signature                  varchar(500)                          ,");
	    sb.append("   unitid                varchar(50)                         ,");
	    sb.append("   unitname                 varchar(100)                ,");
	    sb.append("   depts              varchar(500)                           ,");
	    sb.append("   spell1 varchar(50) ,");
	    sb.append("   spell2 varchar(50) ,");
	    sb.append("   updatetime              INTEGER            ,              ");
	    sb.append("   primary key (id)                     ");
	    sb.append(" );");
	    db.execSQL(sb.toString());
	    db.execSQL(sb.toString());
	    sb.delete(0, sb.length());
	    
	    /**************用户单位树型结构表(tb_oapunit)*******************/
	    sb.append("CREATE TABLE ");
	    sb.append("IF NOT EXISTS tb_oapunit(");
	    // Unlike the char-keyed tables above, ids here are INTEGER. Because id is declared INTEGER
	    // and named alone in the PRIMARY KEY table constraint, SQLite uses it as the rowid alias.
	    sb.append("id                   INTEGER NOT NULL,");
	    sb.append("unitid               INTEGER NOT NULL,");
	    sb.append("parentid             INTEGER ,");
	    sb.append("unitcode             varchar(50),");
	    sb.append("intro                varchar(100),");
	    sb.append("email                varchar(50),");
	    sb.append("name                 char(50),");
	    sb.append("shortname            char(50),");
	    sb.append("unittype             INTEGER,");
	    sb.append("master               char(50),");
	    sb.append("contact              char(50),");
	    sb.append("telephone            char(20),");
	    sb.append("addr                 char(20),");
	    sb.append("postcode             char(10),");
	    sb.append("fax                  char(20),");
	    sb.append("site                 char(20),");
	    sb.append("seq                  INTEGER,");
	    sb.append("config               char(20),");
	    sb.append("updatetime           INTEGER,");
	    sb.append("PRIMARY              KEY(id)");
	    sb.append(");");
	    db.execSQL(sb.toString());
	    sb.delete(0, sb.length());
	    
	    /****************用户绑定表(tb_binduser)*****************/
	    sb.append("create table IF NOT EXISTS tb_binduser ");
	    // tb_binduser declares no primary key, so the same uid and oap_id pair can be stored more
	    // than once.
	    sb.append("(uid                     varchar(50)                         not null,");
	    sb.append("oap_id                   varchar(50)                         ,");
	    sb.append("unitname                  varchar(50)                         , ");
	    sb.append("username                  varchar(50)                         , ");
	    sb.append("duty                  varchar(50)                         , ");
	    sb.append("unitid                  varchar(50)                          ");
	    sb.append(" );");
	    db.execSQL(sb.toString());
	    sb.delete(0, sb.length());
	    
	    /**************微分享选择联系人_部门用户信息表(tb_oap_tmpuser)*******************/
	    sb.append("create table IF NOT EXISTS tb_oap_tmpuser ");
	    // No key is declared, so duplicate rows are allowed.
	    sb.append("(oapid                   char(100)                        ,");
	    sb.append("uap_uid                   varchar(50)                          ,");
	    sb.append("uid                   varchar(50)                          ,");
	    sb.append("parentid                   varchar(50)                          ,");
	    sb.append("oaporgid                  varchar(100)                        ,");
	    sb.append("username                  varchar(100)                          ,");
	    sb.append("type                 INTEGER                         , ");
	    sb.append("use                 INTEGER                          ");
	    sb.append(" );");
	    db.execSQL(sb.toString());
	    sb.delete(0, sb.length());
	    
	    /**************微分享选择联系人_部门信息表(tb_oap_tmpgroup)*******************/
	    sb.append("create table IF NOT EXISTS tb_oap_tmpgroup ");
	    // Same shape as tb_oap_tmpuser: unkeyed, with integer type and use columns.
	    sb.append("(groupid                   char(100)                        ,");
	    sb.append("oaporgid                  varchar(100)                          ,");
	    sb.append("uid                   varchar(50)                          ,");
	    sb.append("groupname                  varchar(100)                          ,");
	    sb.append("type                 INTEGER                         , ");
	    sb.append("use                 INTEGER                          ");
	    sb.append(" );");
	    db.execSQL(sb.toString());
	    sb.delete(0, sb.length());
	    
	    /****************存储oap用户图片路径和失效时间*****************/
	    sb.append("create table IF NOT EXISTS tb_oap_image                  ");
	    sb.append("(                                            ");
	    // One row per uid, since uid is the primary key; updatetime is stored as an INTEGER.
	    sb.append("   uid              varchar(50) ,");
	    sb.append("   path            varchar(300),            ");
	    sb.append("   updatetime           INTEGER     ,    ");
	    sb.append("   primary key (uid)                     ");
	    sb.append("); ");
	    db.execSQL(sb.toString());
	    sb.delete(0, sb.length());
	    
	    /********固频用户**********/
	    sb.append("create table IF NOT EXISTS tb_use_user                       ");
	    sb.append("(                                            ");
	    // Keyed by the text id; weight and version are integers.
	    sb.append("   id              varchar(50) ,");
	    sb.append("   oapid            varchar(50),            ");
	    sb.append("   uid            varchar(50),            ");
	    sb.append("   uapid            varchar(50),            ");
	    sb.append("   name            varchar(300),        ");
	    sb.append("   contactinfo            varchar(300),        ");
	    sb.append("       reportor_oapid           varchar(50)                       , ");
	    sb.append("   reportor_name                 varchar(100)                ,");
	    sb.append("   spell2            varchar(100),            ");
	    sb.append("   spell1            varchar(100),            ");
	    sb.append("   orgname            varchar(300),            ");
	    sb.append("   weight        INTEGER,            ");
	    sb.append("   version        INTEGER    ,        ");
	    sb.append("   primary key (id)                     ");
	    sb.append("); ");
	    db.execSQL(sb.toString());
	    sb.delete(0, sb.length());
	    
	    /****************tb_group_info*****************/
	    sb.append("create table IF NOT EXISTS tb_group_info     ");
	    sb.append("(                                            ");
	    sb.append("     userid     INTEGER,");
	    sb.append("     unitid     INTEGER,");
	    sb.append("     unitname     varchar(32),");
	    sb.append("     gid     INTEGER,");
	    sb.append("     gname     varchar(20),");
	    sb.append("     category     INTEGER,");
	    sb.append("     level     INTEGER,");
	    sb.append("     isservice     INTEGER,");
	    sb.append("     membernum     INTEGER,");
	    sb.append("     creatorid     INTEGER,");
	    sb.append("     updatetime     INTEGER,");
	    sb.append("     updatetime2     INTEGER,");
	    sb.append("     videotype     INTEGER,");
	    sb.append("     project     INTEGER,");
	    // Composite key: one row per userid, unitid and gid combination. The column names are in
	    // single quotes, which SQLite accepts as identifiers in this position.
	    sb.append("PRIMARY KEY ('userid', 'unitid', 'gid')); ");
	    db.execSQL(sb.toString());
	    
	    return 0;

	}

}
