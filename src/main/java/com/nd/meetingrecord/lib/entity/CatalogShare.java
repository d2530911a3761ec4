/*
 * Holds one shared-note record and maps it to and from JSON on top of the sync fields of
 * MeetingBaseClass. loadFromJson derives contact from the oap_ext JSON string, while loadToJson
 * writes oap_ext but not contact.
 */
package com.nd.meetingrecord.lib.entity;

import android.text.TextUtils;

import com.nd.meetingrecord.lib.data.DataController;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogShare extends MeetingBaseClass {
	private static final long serialVersionUID = -682098945738365641L;
	public long user_id;
	public String share_by_name;
	public long shared_to;
	public String share_to_name;
	public int share_type;
    public String note_id;
    public String catalog_id;
    public int has_read;
    public String begin_time;
    public String end_time; 
    public String note_title;
    public String note_modify_time;
    public int finish_state;  
    public long user_oapid;
    public int sns_new_shared;   
    public String oap_ext; 
    /**联系方式**/
    public String contact;

    
    /**
     * catalog_id and contact start as empty strings rather than null.
     */
    public CatalogShare(){
	    catalog_id = "";
	    contact = "";
    }    
    
    @Override
    public boolean loadFromJson(JSONObject obj) throws JSONException {
    	super.loadFromJson(obj);
	    user_id = obj.getLong("user_id");
	    share_by_name = obj.getString("share_by_name");
	    shared_to = obj.optLong("shared_to", DataController.getInstance().getUid());
	    share_to_name = obj.getString("share_to_name");
	    note_id = obj.getString("category_id");
	    share_type = obj.getInt("share_type");
	    has_read = obj.getInt("has_read");
	    begin_time = obj.getString("begin_time");
	    end_time = obj.getString("end_time");
	    note_title = obj.getString("note_title");
	    note_modify_time = obj.getString("note_modify_time");
	    catalog_id = obj.optString("catalog_id");
	    finish_state = obj.getInt("finish_state");
	    oap_ext = obj.getString("oap_ext");
	    contact = getContact(oap_ext);
        return true;
    }
    
    @Override
    public boolean loadToJson(JSONObject obj ) throws JSONException  {
    	super.loadToJson(obj);
    	obj.put("user_id", user_id);
	    obj.put("share_by_name", share_by_name);
	    obj.put("shared_to", String.valueOf(shared_to));
	    obj.put("share_to_name", share_to_name);
	    obj.put("category_id", note_id);
	    obj.put("share_type", share_type);
	    obj.put("has_read", has_read);
	    obj.put("begin_time", begin_time);  
	    obj.put("end_time", end_time);  
	    obj.put("note_title", note_title);  
	    obj.put("note_modify_time",note_modify_time);  
	    obj.put("catalog_id", catalog_id);  
	    obj.put("finish_state", String.valueOf(finish_state));  
	    obj.put("oap_ext", oap_ext);  
	    
    	return true;
    }
    
    /**获取联系方式**/
    private String getContact( String ext){
    	String contact = "";
    	if (!TextUtils.isEmpty(ext)) {
			try {
				JSONObject jsonObject = new JSONObject(ext);
				if (jsonObject!=null) {
					contact = jsonObject.optString("contact");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    	return contact;
    }
    
}
