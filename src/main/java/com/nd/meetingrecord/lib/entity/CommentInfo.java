/*
 * Holds one comment on a note, with the sync fields from MeetingBaseClass, and converts it to and
 * from JSON.
 */
package com.nd.meetingrecord.lib.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentInfo extends MeetingBaseClass {
	private static final long serialVersionUID = -5901484343447152189L;
	public String comment_id;
	public long user_id;
	public long creator_id;
    public String note_id;
    public String comment;
    public int comment_size;
    public String creator_name;
    
    public CommentInfo() {
        
    }
    
    @Override
    public boolean loadFromJson(JSONObject obj) throws JSONException {
    	super.loadFromJson(obj);
	    user_id = obj.getLong("user_id");
	    comment_id = obj.getString("comment_id");
	    creator_id = obj.getLong("creator_id");
	    note_id = obj.getString("note_id");
	    creator_name = obj.getString("creator_name");
	    comment_size = obj.getInt("comment_size");
	    comment = obj.getString("data");
        return true;
    }
	
    @Override
    public boolean loadToJson(JSONObject obj ) throws JSONException  {
    	super.loadToJson(obj);
    	obj.put("user_id", user_id);
	    obj.put("comment_id", comment_id);
	    obj.put("creator_id", creator_id);
	    obj.put("note_id", note_id);
	    obj.put("creator_name", creator_name);
	    obj.put("creator_name", creator_name);
	    obj.put("comment_size", comment_size);
	    obj.put("data", comment);


    	return true;
    }
}
