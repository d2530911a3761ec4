/*
 * Opens the per-user SQLite meeting database, seeding a missing file from a bundled asset, and
 * moves a default database to the current user's file. getInstance hands out one shared helper,
 * and openDB does nothing once a database is open. renameDatabase closes and reopens the database
 * through MainPro after copying.
 */
package com.nd.meetingrecord.lib.dbreposit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.common.FileUtils;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.rj.common.util.db.BaseDBHelper;
import com.nd.rj.common.util.db.IDataBaseRef;
import com.nd.rj.common.util.db.SqliteHelper;

import java.io.File;

public class MeetingSqliteHelper extends BaseDBHelper {
	private static IDataBaseRef mHelper = null;
    private static String TAG = "MeetingSqliteHelper";
	private static final int DB_VERSION = 1;
	private static final String mMeetingDat = "dat/meeting.dat";

	/**
	 * Creates the helper lazily on the first call and returns the same instance on every later
	 * call.
	 */
	public static IDataBaseRef getInstance(){
		if (mHelper == null) {
			mHelper = new MeetingSqliteHelper();
		}
		return mHelper;
	}
	
    /**
     * Returns 0 on success or a string resource id on failure. The file name comes from
     * DataController's uid, e.g. uid 42 gives meeting_42.db. A missing file is first copied from
     * the asset, and if that copy fails nothing is opened.
     */
    protected int openDB(Context context,String uid) {
        int iResult = R.string.nd_open_db_error;
        if (mSQLiteDatabase != null) {
            return 0;
        }
       
        String meetingFileName = "meeting_" + DataController.getInstance().getUid() + ".db";
		File f = context.getDatabasePath(meetingFileName);
        if(!f.exists()) {
			CreateDataBaseDir(f);
			if(PubFunction.SaveAssetsToFile(mMeetingDat,context,f)) {
				iResult = 0;
			}
		} else {
			iResult = 0;
		}
    
		if(iResult == 0) {
			close();
        	
			mSqliteHelper = new SqliteHelper(context, meetingFileName, null, DB_VERSION,this);
			mSQLiteDatabase = mSqliteHelper.getWritableDatabase();
		}
        
        return iResult;
    }
    
    /**
     * mkdir creates only the last directory level, so the grandparent must already exist.
     */
    private static void CreateDataBaseDir(File f){
    	File FolderFile = f.getParentFile();
	    if (FolderFile.exists() == false) {
	    	FolderFile.mkdir();
	    }
    }
    
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	
	/**
	 *  将默认的 meeting_0.db 复制为当前用户的数据库文件并重新打开数据库*/
	public static boolean renameDatabase(Context context){
		boolean ret = false;
		File newName = context.getDatabasePath("meeting_" + DataController.getInstance().getUid() + ".db");
		File originalName = new File(newName.getParentFile(), "meeting_" + 0 + ".db");
		if(originalName.exists() && !newName.exists()){

			ret = FileUtils.copyFile(originalName, newName);
			// 重新打开正确数据库
			MainPro.getInstance().CloseDB();
			MainPro.getInstance().OpenDB(context);

			if(ret && originalName.exists()){
				originalName.delete();
			}
		} else{
			ret = true;
		}
		return ret;
	}
	
}
