/*
 * Holds one attachment item of a note, with JSON conversion on top of MeetingBaseClass and a
 * field-by-field copy from another item. file_path is local only: neither JSON method reads or
 * writes it.
 */
package com.nd.meetingrecord.lib.entity;

import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.DateTimeFun;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemInfo extends MeetingBaseClass {
	public static final long serialVersionUID = -3972140572765275237L;
	
	public long user_id;
    public String note_id;
    public String item_id;
    public int item_type;
    public String item_ext;
    public long creator_id;
    public int encrypt_flag;
    public String item_title;
    public int item_size;
    /**
     * Defaults to empty so it is non-null until itemCloneTo or other code sets it.
     */
    public String file_path = "";
    
    public ItemInfo() {
        
    }
    
    @Override
    public boolean loadFromJson(JSONObject obj) throws JSONException {
    	super.loadFromJson(obj);
	    user_id = obj.getLong("user_id");
	    note_id = obj.getString("note_id").toLowerCase();
	    item_id = obj.getString("item_id").toLowerCase();
	    item_type = obj.getInt("item_type");
	    item_ext = obj.getString("item_ext");
	    creator_id = obj.getLong("creator_id");
	    encrypt_flag = obj.getInt("encrypt_flag");
	    item_title = obj.getString("item_title");
	    item_size = obj.getInt("item_size");
        return true;
    }
	
    @Override
    public boolean loadToJson(JSONObject obj ) throws JSONException  {
    	super.loadToJson(obj);
    	obj.put("user_id", user_id);
	    obj.put("note_id", note_id);
	    obj.put("item_id", item_id);
	    obj.put("item_ext", item_ext);
	    obj.put("item_type", item_type);
	    obj.put("creator_id", creator_id);
	    obj.put("encrypt_flag", encrypt_flag);
	    obj.put("item_title", item_title);
	    obj.put("item_size", item_size);
    	return true;
    }
    
    /**
     * 
     * <p>Description:从旧附件对象复制字段值，创建时间取当前时间</p>
     * @param old
     */
    public void  itemCloneTo(ItemInfo old){
    	create_ver = old.create_ver;
		curr_ver = old.curr_ver;
		create_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
		// Reusing create_time makes both timestamps the same string.
		modify_time = create_time;
		delete_state = old.delete_state;
		edit_state = old.edit_state;
		conflict_state = old.conflict_state;
		sync_state = old.sync_state;
		need_upload = old.need_upload;
		item_id = old.item_id;
		item_type = old.item_type;
		item_ext = old.item_ext;
		item_size = old.item_size;
		creator_id = old.creator_id;
		encrypt_flag = old.encrypt_flag;
		user_id = old.user_id;
		item_title = old.item_title;
		note_id = old.note_id;
		file_path = old.file_path;
    }
    
}
