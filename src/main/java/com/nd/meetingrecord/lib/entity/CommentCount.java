/*
 * Holds a per-note comment count parsed from JSON, where the count key fills totals; a missing
 * note_id or count throws JSONException.
 */
package com.nd.meetingrecord.lib.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentCount extends NDBaseClass implements Serializable {
	private static final long serialVersionUID = -2035782265494476357L;
	public String note_id; //'日志id',
	public int totals; //'数量',

    public boolean loadFromJson(JSONObject obj) throws JSONException{
	    note_id = obj.getString("note_id");
	    totals = obj.getInt("count");
		return true;
    }
}
