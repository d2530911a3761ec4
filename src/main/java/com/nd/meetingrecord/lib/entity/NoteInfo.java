/*
 * Holds one note's metadata, converts it to and from a flat JSON object whose keys match the field
 * names, and caches a pinyin form of the title. loadFromJson and loadToJson let the base class
 * handle its own fields first and then cover the note fields. first_item_file, items, file_ext,
 * file_path and the pinyin cache are not part of the JSON form. The cache is filled by
 * setNoteTitle, or lazily by getPinYin. cloneTo builds a new note from an existing one, copying
 * most fields but giving it fresh timestamps.
 */
package com.nd.meetingrecord.lib.entity;

import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.DateTimeFun;
import com.nd.rj.common.oap.util.PinyinHelper;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br>描述: 云录笔记的实体类.
 */

public class NoteInfo extends MeetingBaseClass {

    private static final long serialVersionUID = 1L;

    public long user_id;             //所属用户ID
    public String catalog_id;        //所属分类ID
    public String note_id;           //笔记本ID
    public String note_title;        //笔记本名称
    public int note_type;            //笔记类型
    public int note_size;            //笔记本页数
    public String edit_location;     //最后编辑位置
    public String note_src;          //来源
    public String firstItem;         //笔记封面图片
    public File first_item_file;     //封面图片File
    public int encrypt_flag;         //加密标识
    public long from_id;             //来源笔记ID
    public int star_level;           //收藏标记
    public String finish_date;       //完成时间
    public int finish_state;         //完成标识
    public String begin_time;        //日历笔记开始时间
    public String end_time;          //日历笔记结束时间
    public String ext_info = "";     //扩展字段
    public String todo_schedule_id;  //待办ID/日程ID
    public List<ItemInfo> items;     //笔记页面Item

    /**
     * Pinyin of note_title, kept private and left out of the JSON form; it is rebuilt only by
     * setNoteTitle, or by getPinYin while it is still null.
     */
    private String[][] mPinYin;      //笔记标题的拼音

    public String file_ext;          // 附件扩展名
    public String file_path;         // 文件路径

    @Override
    public boolean loadFromJson(JSONObject oJson) throws JSONException {
        // Base-class fields are read before the note fields, so a key the base class also reads is
        // overwritten by the value assigned here.
        super.loadFromJson(oJson);
        // The opt readers never throw for a missing key: absent numbers become 0 and absent
        // strings become "", so partial JSON still loads. note_title is assigned directly here
        // rather than through setNoteTitle.
        user_id = oJson.optLong("user_id");
        catalog_id = oJson.optString("catalog_id");
        note_id = oJson.optString("note_id");
        note_title = oJson.optString("note_title");
        note_type = oJson.optInt("note_type");
        note_size = oJson.optInt("note_size");
        edit_location = oJson.optString("edit_location");
        note_src = oJson.optString("note_src");
        firstItem = oJson.optString("firstItem");
        encrypt_flag = oJson.optInt("encrypt_flag");
        from_id = oJson.optLong("from_id");
        star_level = oJson.optInt("star_level");
        finish_date = oJson.optString("finish_date");
        finish_state = oJson.optInt("finish_state");
        begin_time = oJson.optString("begin_time");
        end_time = oJson.optString("end_time");
        ext_info = oJson.optString("ext_info");
        todo_schedule_id = oJson.optString("todo_schedule_id");

        // Returns true on every path; the opt readers do not throw, so any JSONException can only
        // come from the base-class call.
        return true;
    }

    @Override
    public boolean loadToJson(JSONObject oJson) throws JSONException {
        super.loadToJson(oJson);
        // org.json's put removes the key when the value is null, so a null string field is left
        // out of the output; loading that output back gives "" for the field, not null.
        oJson.put("user_id", user_id);
        oJson.put("catalog_id", catalog_id);
        oJson.put("note_id", note_id);
        oJson.put("note_title", note_title);
        oJson.put("note_type", note_type);
        oJson.put("note_size", note_size);
        oJson.put("edit_location", edit_location);
        oJson.put("note_src", note_src);
        oJson.put("firstItem", firstItem);
        oJson.put("encrypt_flag", encrypt_flag);
        oJson.put("from_id", from_id);
        oJson.put("star_level", star_level);
        oJson.put("finish_date", finish_date);
        oJson.put("finish_state", finish_state);
        oJson.put("begin_time", begin_time);
        oJson.put("end_time", end_time);
        oJson.put("ext_info", ext_info);
        oJson.put("todo_schedule_id", todo_schedule_id);

        return true;
    }

    /**
     * 设置标题
     *
     * @param title 标题
     */
    public void setNoteTitle(String title) {
        this.note_title = title;

        // A null title leaves the cached pinyin as it was instead of clearing it.
        if (note_title != null) {
            this.mPinYin = PinyinHelper.convertChineseToPinyinArray(note_title);
        }
    }

    /**
     * 获取标题
     *
     * @return 标题字串
     */
    public String getNoteTitle() {
        return this.note_title;
    }

    /**
     * 获取标题的拼音
     *
     * @return 拼音字串数组
     */
    public String[][] getPinYin() {
        // Computes the pinyin on first request when the title was set without setNoteTitle, for
        // example by loadFromJson or cloneTo; later calls reuse the cache.
        if ((note_title != null) && (mPinYin == null)) {
            mPinYin = PinyinHelper.convertChineseToPinyinArray(note_title);
        }

        return this.mPinYin;
    }

    /* 克隆笔记 */
    public static NoteInfo cloneTo(NoteInfo noteInfo) {
        // note_id, user_id, note_size, edit_location, firstItem, items and the file fields are not
        // copied and keep their defaults (0 or null). ext_info keeps its "" default only until the
        // copy below.
        NoteInfo newNoteInfo = new NoteInfo();
        newNoteInfo.create_ver = noteInfo.create_ver;
        newNoteInfo.curr_ver = noteInfo.curr_ver;
        // Both timestamps get the same current time, so the copy reads as created and last
        // modified at the same moment.
        newNoteInfo.create_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
        newNoteInfo.modify_time = newNoteInfo.create_time;
        // Delete, edit, conflict, sync and upload state are copied unchanged, together with the
        // version numbers above.
        newNoteInfo.delete_state = noteInfo.delete_state;
        newNoteInfo.edit_state = noteInfo.edit_state;
        newNoteInfo.conflict_state = noteInfo.conflict_state;
        newNoteInfo.sync_state = noteInfo.sync_state;
        newNoteInfo.need_upload = noteInfo.need_upload;

        newNoteInfo.catalog_id = noteInfo.catalog_id;
        // The title is copied without its pinyin cache; getPinYin computes it on the copy when it
        // is first asked for.
        newNoteInfo.note_title = noteInfo.note_title;
        newNoteInfo.note_type = noteInfo.note_type;
        newNoteInfo.note_src = noteInfo.note_src;
        newNoteInfo.encrypt_flag = noteInfo.encrypt_flag;
        newNoteInfo.from_id = noteInfo.from_id;
        newNoteInfo.star_level = noteInfo.star_level;
        newNoteInfo.finish_date = noteInfo.finish_date;
        newNoteInfo.finish_state = noteInfo.finish_state;
        newNoteInfo.begin_time = noteInfo.begin_time;
        newNoteInfo.end_time = noteInfo.end_time;
        newNoteInfo.ext_info = noteInfo.ext_info;
        newNoteInfo.todo_schedule_id = noteInfo.todo_schedule_id;

        return newNoteInfo;
    }

}
