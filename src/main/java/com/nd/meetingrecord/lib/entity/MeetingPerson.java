/*
 * Describes one meeting participant and converts it to JSON in two shapes: the full nine fields,
 * or a six-field share extension without uapid, name and id. equalsMp decides whether two
 * participants are the same person.
 */
package com.nd.meetingrecord.lib.entity;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingPerson extends NDBaseClass implements Serializable {
	private static final long serialVersionUID = -6457173223441753238L;
	public String uapid;
	public String name;
	public String contact;
	public String oapid;
	public String unitid;
	public int type;
	public String id;
	public String reportor_oapid;
	public String reportor_name;
	
	public JSONObject getJson() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("uapid", uapid);
			obj.put("name", name);
			obj.put("contact", contact);
			obj.put("oapid", oapid);
			obj.put("unitid", unitid);
			obj.put("type", type);
			obj.put("id", id);
			obj.put("reportor_oapid", reportor_oapid);
			obj.put("reportor_name", reportor_name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;	
	}
	
	/**
	 * Every key is optional: a missing string becomes empty and a missing type becomes 0.
	 */
	public MeetingPerson(JSONObject obj) {
		uapid = obj.optString("uapid");
		name = obj.optString("name");
		contact = obj.optString("contact");
		oapid = obj.optString("oapid");
		unitid = obj.optString("unitid");
		type = obj.optInt("type");
		id = obj.optString("id");
		reportor_oapid = obj.optString("reportor_oapid");
		reportor_name = obj.optString("reportor_name");
	}
	
	public MeetingPerson(String uapid, String name, String contact, String oapid,
			String unitid, int type, String id, String reportor_oapid, String reportor_name) {
		this.uapid = uapid;
		this.name = name;
		this.contact = contact;
		this.oapid = oapid;
		this.unitid = unitid;
		this.type = type;
		this.id = id;
		this.reportor_oapid = reportor_oapid;
		this.reportor_name = reportor_name;
	}
	
	public MeetingPerson() {
		
	}
	
	/**
	 * Pairs with getShareOapExt, which reads exactly these six keys back into a new object with
	 * uapid, name and id left null.
	 */
	public JSONObject getShareOapExtJson(){
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("contact", contact);
			obj.put("oapid", oapid);
			obj.put("unitid", unitid);
			obj.put("type", type);
			obj.put("reportor_oapid", reportor_oapid);
			obj.put("reportor_name", reportor_name);
		} catch(JSONException e) {
			e.printStackTrace();
		}
        return obj;		
	}
	
	/**
	 * Every key is optional, as in the JSON constructor.
	 */
	public static MeetingPerson getShareOapExt(JSONObject obj){
		MeetingPerson ei = new MeetingPerson();
		ei.contact = obj.optString("contact");
		ei.oapid = obj.optString("oapid");
		ei.unitid = obj.optString("unitid");
		ei.type = obj.optInt("type");
		ei.reportor_oapid = obj.optString("reportor_oapid");
		ei.reportor_name = obj.optString("reportor_name");
		return ei;
	}
	
	/**
	 * This object's oapid picks the rule. If it is empty or "0", the persons match when name and
	 * contact are each either both empty or equal; otherwise only oapid is compared. E.g. name A
	 * with an empty contact matches name A with a null contact, but not name A with contact 5.
	 */
	public boolean equalsMp(MeetingPerson mp){
		boolean isequal = true;
		if(TextUtils.isEmpty(oapid) || oapid.equals("0")){
			boolean isanull_name = TextUtils.isEmpty(name);
			boolean isanull_mpname = TextUtils.isEmpty(mp.name);
			boolean isanull_contact = TextUtils.isEmpty(this.contact);
			boolean isanull_mpcontact = TextUtils.isEmpty(mp.contact);
			if(!(isEqual(isanull_name , isanull_mpname) && isEqual(isanull_contact , isanull_mpcontact)
					&& (isanull_name || name.equals(mp.name)) && (isanull_contact || contact.equals(mp.contact)))){
				isequal = false;
			}
		} else {
			if(oapid.equals(mp.oapid)){
				isequal = true;
			} else {
				isequal = false;
			}
		}
		return isequal;
	}
	
	/**
	 * Returns true exactly when a and b have the same value.
	 */
	private boolean isEqual(boolean a, boolean b){
		boolean isequal = true;
		if(a){
			isequal = b?true:false;
		} else {
			isequal = b?false:true;
		}
		return isequal;
	}
}
