/*
 * Holds one user's settings as public fields, each with a getter and setter that read or write the
 * field directly, with no checks or conversion. On/off switches are stored as ints and times as
 * strings, so any int or string is accepted as is. Code can use either the fields or the
 * accessors, since both touch the same value.
 */
package com.nd.meetingrecord.lib.entity;

/**
 * <br>功能简述:设置模块 配置
 */
public class SettingConfig extends NDBaseClass {

    public long uid;// 用户id

    public int sort_mode;// 排序模式

    public int display_mode;// 显示模式

    /**
     * Switch stored as an int; nothing here limits it to particular values.
     */
    public int ignore_time_enable;// 日程勿扰模式开关

    /**
     * Kept as a string together with ignore_end_time; this class neither parses nor checks the
     * format or order of the two times.
     */
    public String ignore_start_time;// 勿扰开始时间

    public String ignore_end_time;// 勿扰结束时间

    public int remind_mode;// 提醒模式

    public String remind_ringtone;// 提醒铃声

    /**
     * Only a string is stored; no parsing or time-zone handling happens here.
     */
    public String last_syn_time;// 上次同步时间

    public String loacal_password;// 本地密码

    /**
     * Stored as given; the unit and any lower bound are not enforced in this class.
     */
    public int auto_sync_interval;// 自动同步间隔

    public int auto_sync_wifi_only;// 仅wifi下同步开关

    public int auto_download_when_notified;// 同步时自动下载开关

    public int font_size;// 字体大小

    /**
     * Like every accessor below, these simply return or assign the matching public field.
     */
    public String getLast_syn_time() {
        return last_syn_time;
    }

    public void setLast_syn_time(String last_syn_time) {
        this.last_syn_time = last_syn_time;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public int getSort_mode() {
        return sort_mode;
    }

    public void setSort_mode(int sort_mode) {
        this.sort_mode = sort_mode;
    }

    public int getDisplay_mode() {
        return display_mode;
    }

    public void setDisplay_mode(int display_mode) {
        this.display_mode = display_mode;
    }

    public int getIgnore_time_enable() {
        return ignore_time_enable;
    }

    public void setIgnore_time_enable(int ignore_time_enable) {
        this.ignore_time_enable = ignore_time_enable;
    }

    public String getIgnore_start_time() {
        return ignore_start_time;
    }

    public void setIgnore_start_time(String ignore_start_time) {
        this.ignore_start_time = ignore_start_time;
    }

    public String getIgnore_end_time() {
        return ignore_end_time;
    }

    public void setIgnore_end_time(String ignore_end_time) {
        this.ignore_end_time = ignore_end_time;
    }

    public int getRemind_mode() {
        return remind_mode;
    }

    public void setRemind_mode(int remind_mode) {
        this.remind_mode = remind_mode;
    }

    public String getRemind_ringtone() {
        return remind_ringtone;
    }

    public void setRemind_ringtone(String remind_ringtone) {
        this.remind_ringtone = remind_ringtone;
    }

    public int getAuto_sync_interval() {
        return auto_sync_interval;
    }

    public void setAuto_sync_interval(int auto_sync_interval) {
        this.auto_sync_interval = auto_sync_interval;
    }

    public int getAuto_sync_wifi_only() {
        return auto_sync_wifi_only;
    }

    public void setAuto_sync_wifi_only(int auto_sync_wifi_only) {
        this.auto_sync_wifi_only = auto_sync_wifi_only;
    }

    public int getAuto_download_when_notified() {
        return auto_download_when_notified;
    }

    public void setAuto_download_when_notified(int auto_download_when_notified) {
        this.auto_download_when_notified = auto_download_when_notified;
    }

    public int getFont_size() {
        return font_size;
    }

    public void setFont_size(int font_size) {
        this.font_size = font_size;
    }

    public String getLoacal_password() {
        return loacal_password;
    }

    /**
     * Stores the value exactly as passed, with no hashing or other change in this class.
     */
    public void setLoacal_password(String loacal_password) {
        this.loacal_password = loacal_password;
    }

}
