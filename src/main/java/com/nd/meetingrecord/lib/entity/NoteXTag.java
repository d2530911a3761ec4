/*
 * Links one note to one tag within a catalog for a user, and converts that link to and from JSON
 * after the base-class fields.
 */
package com.nd.meetingrecord.lib.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br>描述: 笔记与标签的关联关系信息.
 */
public class NoteXTag extends MeetingBaseClass {

    public static final long serialVersionUID = -4890276450966731363L;

    public long user_id;         //所属用户ID
    public String note_id;       //笔记本ID
    public String tag_id;        //标签ID
    public String catalog_id;    //所属分类ID

    @Override
    public boolean loadFromJson(JSONObject oJson) throws JSONException {
        super.loadFromJson(oJson);
        this.user_id = oJson.getLong("user_id");
        // The ids are lowercased on read, so links that differ only in letter case compare equal
        // after loading. A missing key throws JSONException, and loadToJson writes the stored
        // lowercase values back unchanged.
        this.note_id = oJson.getString("note_id").toLowerCase();
        this.tag_id = oJson.getString("tag_id").toLowerCase();
        this.catalog_id = oJson.getString("catalog_id").toLowerCase();
        return true;
    }

    @Override
    public boolean loadToJson(JSONObject oJson) throws JSONException {
        super.loadToJson(oJson);
        oJson.put("user_id", user_id);
        oJson.put("note_id", note_id);
        oJson.put("tag_id", tag_id);
        oJson.put("catalog_id", catalog_id);
        return true;
    }

}
