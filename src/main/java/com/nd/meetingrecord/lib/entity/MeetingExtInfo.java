/*
 * Holds a meeting's extra details: text fields plus attendee and absentee lists, converted to and
 * from one JSON object. The lists are written with getJsonArray, which emits an empty array for a
 * null list, and are read back through MeetingPerson's JSON constructor.
 */
package com.nd.meetingrecord.lib.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingExtInfo extends NDBaseClass{
	// 会议总结
	public String summary;
	// 会议地点
	public String meeting_location;
	/** 会议目的 **/
	public String purpose;
	/** 会议主持人 **/
	public String priside;
	// 入会记录人
	public String recorder;
	// 项目名称
	public String projectname;
	// 缺席人
	public List<MeetingPerson> absent;
	// 参会人
	public List<MeetingPerson> attendance;
	
	/**
	 * A JSONException is only logged, so the caller gets the object with whatever keys were put
	 * before it.
	 */
	public JSONObject getJson() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("summary", summary);
			obj.put("meeting_location", meeting_location);
			obj.put("purpose", purpose);
			obj.put("priside", priside);
			obj.put("recorder", recorder);
			obj.put("projectname", projectname);
			obj.put("attendance", getJsonArray(attendance));
			obj.put("absent", getJsonArray(absent));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Starts with empty strings and empty lists so the fields are non-null until assigned.
	 */
	public MeetingExtInfo()  {
		summary = "";
		meeting_location = "";
		priside = "";
		purpose = "";
		recorder = "";
		projectname = "";
		absent = new ArrayList<MeetingPerson>();
		attendance = new ArrayList<MeetingPerson>();
	}
	
	/**
	 * The six string keys are required: if one is missing, the exception is logged and that field
	 * and all later ones stay null. Missing attendance or absent arrays are tolerated, but a
	 * missing or empty array leaves that list null rather than empty.
	 */
	public MeetingExtInfo(JSONObject obj) {
		try {
			summary = obj.getString("summary");
			meeting_location = obj.getString("meeting_location");
			purpose = obj.getString("purpose");
			priside = obj.getString("priside");
			recorder = obj.getString("recorder");
			projectname = obj.getString("projectname");
			List<MeetingPerson> list_a = null;
			JSONArray list_a_ja = null;
			try{
				list_a_ja = obj.getJSONArray("attendance");
			} catch(JSONException e) {};
			if(list_a_ja != null && list_a_ja.length() > 0){
				list_a = new ArrayList<MeetingPerson>();
				int i = 0;
				for(i = 0; i < list_a_ja.length(); i++){
					JSONObject tempo = list_a_ja.getJSONObject(i);
					MeetingPerson mp = new MeetingPerson(tempo);
					list_a.add(mp);
				}
			}
			List<MeetingPerson> list_b = null;
			JSONArray list_b_ja = null;
			try{
				list_b_ja = obj.getJSONArray("absent");
			} catch(JSONException e) {};
			if(list_b_ja != null && list_b_ja.length() > 0){
				list_b = new ArrayList<MeetingPerson>();
				int i = 0;
				for(i = 0; i < list_b_ja.length(); i++){
					JSONObject tempo = list_b_ja.getJSONObject(i);
					MeetingPerson mp = new MeetingPerson(tempo);
					list_b.add(mp);
				}
			}
			attendance = list_a;
			absent = list_b;
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Never returns null; e.g. a null or empty list gives [].
	 */
	private JSONArray getJsonArray(List<MeetingPerson> list) {
		JSONArray samjson = new JSONArray();
		if(list != null && list.size() > 0){
			int i = 0;
			for(i = 0; i < list.size(); i++){
				MeetingPerson mp = list.get(i);
				samjson.put(mp.getJson());
			}
		}
		return samjson;
	}
}
