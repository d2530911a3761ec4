/*
 * Records the highest version number of a table for a user, and converts the user, table and
 * version to and from JSON.
 */
package com.nd.meetingrecord.lib.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br>描述: 版本信息
 */
public class VersionInfo extends NDBaseClass implements Serializable {

    private static final long serialVersionUID = -2035782265494476357L;

    public long user_id; // 用户id

    public String table_name; // 表名

    public int max_ver; // 版本号

    /**
     * Not part of the JSON form, so it stays 0 after loadFromJson until it is set separately.
     */
    public int type; // 服务器版本类型

    public boolean loadFromJson(JSONObject oJson) throws JSONException {
        // All three keys are required; a missing or mistyped key throws JSONException before the
        // method can return true.
        this.user_id = oJson.getLong("user_id");
        this.table_name = oJson.getString("table_name");
        this.max_ver = oJson.getInt("max_ver");
        return true;
    }

    public boolean loadToJson(JSONObject oJson) throws JSONException {
        oJson.put("user_id", this.user_id);
        oJson.put("table_name", this.table_name);
        oJson.put("max_ver", max_ver);
        return true;
    }

}
