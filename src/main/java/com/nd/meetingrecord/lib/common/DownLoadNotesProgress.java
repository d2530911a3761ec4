/*
 * Runs a two-phase sync of note data through the MainPro singleton: a download pass and then an
 * upload pass, both sharing one StringBuilder that each MainPro call receives. The download pass
 * runs a fixed sequence: version info, tags, note lists, tag links, shared notes, comment counts
 * and tasks. The shared-note step collects share records, keeps only those addressed to the
 * current user and fetches each distinct note. The upload pass sends notes, share state, tag
 * links, extra tag links and comments, stopping at the first call that does not return 0.
 */
package com.nd.meetingrecord.lib.common;

import android.content.Context;

import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.CatalogShare;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DownLoadNotesProgress {

    /**
     * Upload runs only when the download returns 0; doDownloadTask returns 0 on every path, so
     * upload always follows and the result is the first non-zero upload code, or 0.
     */
    public static int doSyn(Context mContext, final StringBuilder receive) {
        int result = doDownloadTask(mContext, receive);
        if (result == 0) {
            result = upLoad(mContext, receive);
        }
        return result;
    }

    /**
     * 下载日记等数据.
     */
    public static int doDownloadTask(Context mContext, final StringBuilder receive) {
        // The uid is read once here and passed to the tag-link, share and task downloads, so all
        // of them use the same user.
        long user_id = DataController.getInstance().getUid();

        MainPro.getInstance().synVersionInfo(mContext, receive, false);
        MainPro.getInstance().downNoteTag(mContext, receive);
        MainPro.getInstance().changDefaultTag();
        MainPro.getInstance().DownLoadNoteList(mContext, "", null, receive);
        MainPro.getInstance()._DownLoadItemList(mContext, "00000000-0000-0000-0000-000000000000", null, receive);//下载默认笔记本内容
        MainPro.getInstance().downNoteXTag(mContext, user_id, receive);
        doDownCatalogShare(mContext, user_id, receive);//下载共享笔记（非所有者）
        MainPro.getInstance().downCommentCount(mContext, receive);//下载评论数
        MainPro.getInstance().downNoteXTask(mContext, user_id, receive);//下载日记的任务列表
        return 0;
    }

    /**
     * 下载共享笔记（非所有者）.
     */
    public static void doDownCatalogShare(final Context mContext, long user_id, final StringBuilder receive) {
        List<CatalogShare> allChangeList = new ArrayList<CatalogShare>();
        // downShare fills allChangeList with changed share records; a negative result skips the
        // per-note downloads entirely.
        int result = MainPro.getInstance().downShare(mContext, user_id, receive, allChangeList);
        if (result < 0) {
            return;
        }

        if (allChangeList.isEmpty())
            return;

        // The set keeps only records shared to the current user and removes duplicate note ids,
        // e.g. three records for one note give a single download.
        HashSet<String> set = new HashSet<String>();
        for (CatalogShare c : allChangeList) {
            if (c.shared_to == DataController.getInstance().getUid()) {
                set.add(c.note_id);
            }
        }

        if (set.isEmpty())
            return;

        // The ids are copied into a List because doDownloadOneNoteTask takes a List rather than a
        // Set.
        List<String> needown = new ArrayList<String>();
        for (String s : set) {
            needown.add(s);
        }

        downloadOneNoteTask.doDownloadOneNoteTask(mContext, needown, false);
    }

    /**
     * 上传日记数据.
     * <p/>
     * 笔记，共享，笔记标签，评论 分成多个网络请求
     */
    private static int upLoad(final Context mContext, StringBuilder receive) {
        // Each upload runs only if every earlier one returned 0, so the first non-zero code ends
        // the chain and is returned unchanged.
        int result = 0;
        result = MainPro.getInstance()._UpLoadNotes(mContext, null, receive);
        if (result == 0) {
            result = MainPro.getInstance()._UpLoadCatalogShare(mContext, null, receive);//上传共享状态
            if (result == 0) {
                result = MainPro.getInstance()._UpLoadNoteTag(mContext, null, receive);//上传笔记标签绑定数据
                if (result == 0) {
                    result = MainPro.getInstance()._UpLoadNoteXTag(mContext, null, receive);
                    if (result == 0) {
                        result = MainPro.getInstance()._UpLoadCommentInfo(mContext, null, receive);
                        if (result == 0) {
                            // Comment counts are re-downloaded only after all five uploads
                            // succeed, and this call does not change the returned result.
                            MainPro.getInstance().downCommentCount(mContext, receive);//下载评论数
                        }
                    }
                }
            }
        }

        return result;
    }

}
