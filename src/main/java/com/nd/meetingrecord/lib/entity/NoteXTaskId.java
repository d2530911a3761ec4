/*
 * Links a task id to a note together with a server time and server type, and converts the link to
 * and from JSON after the base-class fields.
 */
package com.nd.meetingrecord.lib.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br>描述: 分享信息的实体类.
 */
public class NoteXTaskId extends MeetingBaseClass {

    public static final long serialVersionUID = -1891182958240348330L;

    public long user_id;         //所属用户ID
    public String task_id;       //任务ID
    public String note_id;       //云录笔记ID
    public String server_time;   //服务器时间
    public int server_type;      //服务器类型

    @Override
    public boolean loadFromJson(JSONObject oJson) throws JSONException {
        super.loadFromJson(oJson);
        // Every key is read with get, so a missing or mistyped key throws JSONException.
        // server_time is kept as the raw string, with no parsing or format check.
        this.user_id = oJson.getLong("user_id");
        this.task_id = oJson.getString("task_id");
        this.server_type = oJson.getInt("server_type");
        this.server_time = oJson.getString("server_time");
        this.note_id = oJson.getString("note_id");
        return true;
    }

    @Override
    public boolean loadToJson(JSONObject oJson) throws JSONException {
        super.loadToJson(oJson);
        oJson.put("user_id", user_id);
        oJson.put("task_id", task_id);
        oJson.put("note_id", note_id);
        oJson.put("server_time", server_time);
        oJson.put("server_type", server_type);
        return true;
    }
}
