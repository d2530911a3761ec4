/*
 * Stores and reads per-user settings in tb_setting_config, one row per uid. The settings cover
 * sort and display modes, quiet hours, reminders, auto-sync options, font size, a local password
 * value and the last sync time. Insert and Update move every column of a SettingConfig at once,
 * while updateSynTime and getLastSynTime touch only the last sync time. Statements are built as
 * SQL text, with text fields escaped by quote and numbers appended as they are, and run through
 * the helper taken in the constructor. A user with no row gets null from getSettingConfig and an
 * empty string from getLastSynTime.
 */
package com.nd.meetingrecord.lib.atomoperation;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.dbreposit.MeetingSqliteHelper;
import com.nd.meetingrecord.lib.entity.SettingConfig;
import com.nd.rj.common.util.db.IDataBaseRef;

public class OperSettingConfig {
    public  String  tableName = "tb_setting_config";  //表名  
    private IDataBaseRef mDBHelper = null;   //操作引用
/*------------------------------------------------*/     
    private static OperSettingConfig mAtom;  //实例对象
    /**
     * Creates the shared instance lazily on the first call and returns the same one afterwards;
     * the public constructor still allows separate instances.
     */
    public static OperSettingConfig getInstance(){
        if (mAtom == null){
            mAtom = new OperSettingConfig();
        }
        return mAtom;
    }
/*-------------------------Construction Function------------------------------------------------*/    
    public OperSettingConfig(){
        mDBHelper = MeetingSqliteHelper.getInstance();
    }

    /**
     * Turns any value into a single-quoted SQL string literal with embedded quotes doubled; a null
     * value becomes the text 'null', not SQL NULL.
     */
    private static String quote(Object value){
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
/*------------------------------------------------*/    
    public int InsertSettingConfig(SettingConfig sc){
        // The insert_setting_config resource id is returned instead of the helper's result when
        // building or running the statement throws.
        int ireturn = R.string.insert_setting_config;
        try {
        	StringBuilder sb = new StringBuilder();
            
            sb.append("insert into " + tableName + "(");
            // The column order must match the value order below, with uid first.
            sb.append("uid       ,");
            sb.append("sort_mode   ,");
            sb.append("display_mode     ,");
            sb.append("ignore_time_enable        ,");
            sb.append("ignore_start_time   ,");
            sb.append("ignore_end_time     ,");
            sb.append("remind_mode      ,");
            sb.append("remind_ringtone    ,");
            sb.append("auto_sync_interval   ,");
            sb.append("auto_sync_wifi_only   ,");
            sb.append("auto_download_when_notified  ,");
            sb.append("font_size    ,");
            sb.append("loacal_password    ,");
            sb.append("last_syn_time    ");
            sb.append(")");
            sb.append("values(");
            // Numeric fields go in unquoted; text fields go through quote, so a null one is stored
            // as the text 'null'.
            sb.append("").append(sc.uid).append(",");
            sb.append("").append(sc.sort_mode).append(",");
            sb.append("").append(sc.display_mode).append(",");
            sb.append("").append(sc.ignore_time_enable).append(",");
            sb.append(" ").append(quote(sc.ignore_start_time)).append(",");
            sb.append(" ").append(quote(sc.ignore_end_time)).append(",");
            sb.append("").append(sc.remind_mode).append(",");
            sb.append(quote(sc.remind_ringtone)).append(",");
            sb.append("").append(sc.auto_sync_interval).append(",");
            sb.append("").append(sc.auto_sync_wifi_only).append(",");
            sb.append("").append(sc.auto_download_when_notified).append(",");
            sb.append("").append(sc.font_size).append(",");
            sb.append(quote(sc.loacal_password)).append(",");
            sb.append(quote(sc.last_syn_time));
            sb.append(")");

            ireturn = mDBHelper.execSql(sb.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
        return ireturn;
    }
/*------------------------------------------------*/    
    public int UpdateSettingConfig(SettingConfig sc){
        // The update_setting_config resource id is returned only when an exception escapes the
        // try.
        int ireturn = R.string.update_setting_config;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("update " + tableName + " set ");
            
            // Every column except uid is overwritten, so the passed SettingConfig must be fully
            // filled, for example one loaded by getSettingConfig; unset fields replace the stored
            // values.
            sb.append("sort_mode    = ").append(sc.sort_mode).append(",");
            sb.append("display_mode    = ").append(sc.display_mode).append(",");
            sb.append("ignore_time_enable    = ").append(sc.ignore_time_enable).append(",");
            sb.append("ignore_start_time    =  ").append(quote(sc.ignore_start_time)).append(",");
            sb.append("ignore_end_time    =  ").append(quote(sc.ignore_end_time)).append(",");
            sb.append("remind_mode    = ").append(sc.remind_mode).append(",");
            sb.append("remind_ringtone    = ").append(quote(sc.remind_ringtone)).append(",");
            sb.append("auto_sync_interval    = ").append(sc.auto_sync_interval).append(",");
            sb.append("auto_sync_wifi_only    = ").append(sc.auto_sync_wifi_only).append(",");
            sb.append("auto_download_when_notified    = ").append(sc.auto_download_when_notified).append(",");
            sb.append("font_size    = ").append(sc.font_size).append(",");
            sb.append("loacal_password    = ").append(quote(sc.loacal_password)).append(",");
            sb.append("last_syn_time    = ").append(quote(sc.last_syn_time));
			    
            // uid selects the row; if the user has no row yet nothing changes, and
            // InsertSettingConfig must create it first.
            sb.append(" where uid =").append(sc.uid);
           
            ireturn = mDBHelper.execSql(sb.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
        return ireturn;
    }
/*------------------------------------------------*/    
	/**
	 * 获取一条configration记录
	 * @param user_id
	 * @return
	 */
	public SettingConfig getSettingConfig(long user_id){
    	SettingConfig sc = null;
        // %d formats the long id directly; only the first row is loaded, and null stays when no
        // row exists.
        String sqlcmd = String.format("select * from " +  tableName + " where uid=%d ", user_id);
        Cursor cur = mDBHelper.querySql(sqlcmd);
        if (cur != null){
            try {
	            if (cur.getCount() > 0){
	                cur.moveToFirst();

	                sc = new SettingConfig();
	                sc.LoadFormCursor(cur);
	            }
            } finally {
            	PubFunction.CloseCursor(cur);
            }
            
        }
        return sc;
    }
    /*-----------------------------------------------------*/
    /**
     * 修改同步时间
     * @param user_id
     * @param lastSynTime
     * @return
     */
    public int updateSynTime(long user_id, String lastSynTime){
    	StringBuilder sqlcmd = new StringBuilder();
    	// Only last_syn_time changes; all other settings of the user stay as stored.
    	sqlcmd.append("update  " + tableName + " set last_syn_time = ").append(quote(lastSynTime));
    	sqlcmd.append(" where  uid = " + user_id);
    	return mDBHelper.execSql(sqlcmd.toString());
    }
    
    /*-----------------------------------------------------*/
    /**
     * 取得最后同步时间
     * @param user_id
     * @return
     */
    public String getLastSynTime(long user_id){
    	// The empty string is what callers get when the cursor is null or the user has no row.
    	String last_time = "";
    	
		
    	String sqlcmd = String.format("select last_syn_time from " +  tableName + " where uid=%d ", user_id);
    	Cursor cur = mDBHelper.querySql(sqlcmd);
    	if (cur != null){
    		try{
    			if (cur.getCount() > 0){
    				cur.moveToFirst();
    				// Column 0 is last_syn_time, the only column selected.
    				last_time = cur.getString(0);
    				
    			}
    		}finally{
                PubFunction.CloseCursor(cur);        		
    		}
    	}
    	return last_time;
    }
        	
    
}
