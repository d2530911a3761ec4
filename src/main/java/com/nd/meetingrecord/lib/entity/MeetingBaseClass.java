/*
 * Carries the version, timestamp and sync-state fields shared by synced entities, plus their JSON
 * mapping. Subclasses call these loaders first and then add their own keys.
 */
package com.nd.meetingrecord.lib.entity;

import com.nd.meetingrecord.lib.common.Const;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingBaseClass extends NDBaseClass implements Serializable {
	private static final long serialVersionUID = -4740191305738181766L;
	public int create_ver;
	public int curr_ver;
	public String create_time = "";
	public String modify_time = "";
	public int delete_state;
	public int edit_state;
	public int conflict_state;
	public int sync_state;
	public int need_upload;
	public int need_download;
	/**
	 * Defaults to user operation and is not part of either JSON form.
	 */
	public Const.OPER_SOURCE Oper_Source = Const.OPER_SOURCE.USER_OPER;
	
	public MeetingBaseClass() {
		
	}
	
	/**
	 * Reads nine required keys. need_download and Oper_Source are not read and keep their current
	 * values.
	 */
	public boolean loadFromJson(JSONObject obj) throws JSONException {
    	create_ver = obj.getInt("create_ver");
    	curr_ver = obj.getInt("curr_ver");
    	create_time = obj.getString("create_time");
    	modify_time = obj.getString("modify_time");
    	delete_state = obj.getInt("delete_state");
    	edit_state = obj.getInt("edit_state");
    	conflict_state = obj.getInt("conflict_state");
    	sync_state = obj.getInt("sync_state");
    	need_upload = obj.getInt("need_upload");
		return true;
	}

	/**
	 * Always adds client_type Android, which loadFromJson does not read back.
	 */
	public boolean loadToJson(JSONObject obj) throws JSONException {
		obj.put("create_ver", create_ver);
    	obj.put("curr_ver",curr_ver);
    	obj.put("create_time",create_time);
    	obj.put("modify_time",modify_time);
    	obj.put("delete_state", delete_state);
    	obj.put("edit_state", edit_state);
    	obj.put("conflict_state", conflict_state);
    	obj.put("sync_state", sync_state);
    	obj.put("need_upload", need_upload);
    	obj.put("client_type", "Android");
		return true;
	}
}
