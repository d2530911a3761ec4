/*
 * Holds one tag (name, colour, sort order, catalog) and converts it to and from JSON, with keys
 * that match the field names and base-class fields handled first.
 */
package com.nd.meetingrecord.lib.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br>描述: 标签信息.
 */
public class NoteTag extends MeetingBaseClass {

    public static final long serialVersionUID = -6236780298227184559L;

    public long user_id;         //所属用户ID
    public String tag_id;        //标签ID
    public int tag_order;        //排序号
    public String tag_name;      //标签名
    public String color;         //颜色
    public String catalog_id;    //所属分类ID

    @Override
    public boolean loadFromJson(JSONObject oJson) throws JSONException {
        super.loadFromJson(oJson);
        // The get readers throw JSONException when any of these keys is missing or has the wrong
        // type, so every tag key is required, unlike the opt-based note loading.
        this.user_id = oJson.getLong("user_id");
        this.tag_id = oJson.getString("tag_id");
        this.tag_order = oJson.getInt("tag_order");
        this.tag_name = oJson.getString("tag_name");
        this.color = oJson.getString("color");
        this.catalog_id = oJson.getString("catalog_id");
        // Reached only when every key was read, so it never returns false.
        return true;
    }

    @Override
    public boolean loadToJson(JSONObject oJson) throws JSONException {
        super.loadToJson(oJson);
        oJson.put("user_id", user_id);
        oJson.put("tag_order", tag_order);
        oJson.put("tag_id", tag_id);
        oJson.put("tag_name", tag_name);
        oJson.put("color", color);
        oJson.put("catalog_id", catalog_id);
        return true;
    }

}
