/*
 * Wraps the note-sync server's HTTP endpoints for notes, comments, shares, tags, tasks, versions
 * and item files, and turns each JSON reply into entity lists. Each public call builds a URL from
 * ServerParam.getHttpHost() and an OPER_URL template filled with the current session id. It then
 * sends the request through doGet, doPost or doDownFile, which all go through doRequest and then
 * dispatchRequest. Calls return 0 on success, and otherwise a string-resource id or a raw HTTP
 * status; the caller's StringBuilder holds the reply body or a filtered error message. Item
 * uploads run in order: info, then 20 KB chunks, then an OK call, with the next chunk index kept
 * in the UPLOAD_PREF preferences so a failed or cancelled upload can resume.
 */
package com.nd.meetingrecord.lib.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.atomoperation.OperItemInfo;
import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.FileFun;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.common.StrFun;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.CatalogShare;
import com.nd.meetingrecord.lib.entity.CommentInfo;
import com.nd.meetingrecord.lib.entity.ItemInfo;
import com.nd.meetingrecord.lib.entity.NoteInfo;
import com.nd.meetingrecord.lib.entity.NoteTag;
import com.nd.meetingrecord.lib.entity.NoteXTag;
import com.nd.meetingrecord.lib.entity.NoteXTaskId;
import com.nd.meetingrecord.lib.entity.VersionInfo;
import com.nd.rj.common.login.LoginPro;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.util.http.HttpRequest;
import com.nd.rj.common.util.http.IHttpRequest;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton; every method reads the session id and user id from DataController at
 * call time, so a login must have filled it before any request is made.
 */
public class meetingCom {
    /**
     * Lazily created by getInstance and never replaced, so the Context captured at first creation
     * is the one used for all later preferences and device-id lookups.
     */
    private static meetingCom    mInstance; 
    private Context mContext;
    /**
     * HTTP transport obtained once in the constructor; dispatchRequest routes every GET, POST and
     * download through it.
     */
    private IHttpRequest mHttpRequest;
    
    private meetingCom(Context ctx){
        // The same ctx is handed to the transport and stored for SharedPreferences access.
        mHttpRequest = HttpRequest.getInstance(ctx);
        mContext = ctx;
    }
    
    /**
     * 初始化Web接口上下文
     */
    public static  meetingCom getInstance(Context ctx){
        // Only the first call's ctx is used; later calls return the existing instance and ignore
        // the argument.
        if(mInstance==null){
            mInstance = new meetingCom(ctx);
        }
        
        return mInstance;
    }
    
    /**
     * 登录
     */
    public int login(StringBuilder receive){
        int login_err = R.string.login_err;
        // The reply buffer is cleared up front so the caller never sees text left from an earlier
        // call; the result is doGet's code, 0 on HTTP 200.
        receive.delete(0, receive.length());
        StringBuilder url = new StringBuilder();
        url.append(ServerParam.getHttpHost())
            .append(String.format(OPER_URL.LOGIN_URL, DataController.getInstance().getUserInfo().getSessionId()));
        return doGet(url.toString(), receive);
    }
    
    /**
     * 确定下载确认MQ
     * 
     * @param msg_id
     *             确认消息Id
     * @param receive
     *             返回结果
     * @return 0：成功，否则为失败信息Id
     * */
    public int confirmMQ(String msg_id,
            StringBuilder receive) {
        // Starts as the generic request error, which is what the caller gets back if building the
        // JSON body throws before the POST is sent.
        int ireturn = R.string.http_request_err;
        receive.delete(0, receive.length());
        StringBuilder url = new StringBuilder();
        url.append(ServerParam.getHttpHost())
            .append(String.format(OPER_URL.MQ_URL, DataController.getInstance().getUserInfo().getSessionId()));
        JSONObject json;
        try {
            json = new JSONObject();
            json.put("msg_id", msg_id);
            // The body is just {"msg_id": ...}; the server's reply is left raw in receive for the
            // caller to read.
            ireturn = doPost(url.toString(), json, receive);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ireturn;
    }
    
    /**
     * 获得所有的Version信息
     * 
     * @param vInfoList
     *            Version数组
     * @return 0：成功，否则为失败信息Id
     * */
    public int downVersion(List<VersionInfo> vInfoList,
            StringBuilder receive) {
        // The list is cleared before the request, so on any failure the caller gets an empty or
        // partial list, never stale entries.
        int ireturn = R.string.http_request_err;
        receive.delete(0, receive.length());
        VersionInfo c;
        vInfoList.clear();
        StringBuilder url = new StringBuilder();
        url.append(ServerParam.getHttpHost())
            .append(String.format(OPER_URL.DOWNLOAD_VERSION_URL, DataController.getInstance().getUserInfo().getSessionId()));
        // Versions are fetched with a plain GET; the session id in the URL is the only parameter.
        ireturn = doGet(url.toString(), receive);
        if (ireturn == 0) {
            JSONObject json;
            try {

                json = new JSONObject(receive.toString());
                // The reply must carry an "items" array; if it is missing, the JSONException below
                // is only printed and ireturn stays 0 with an empty list.
                JSONArray ajson = json.getJSONArray("items");
                int total = ajson.length();
                for (int i = 0; i < total; i++) {
                    json = ajson.getJSONObject(i);
                    c = new VersionInfo();
                    // On the first entry that fails to load, the error id replaces 0 and the loop
                    // stops; entries parsed before it stay in the list.
                    if (c.loadFromJson(json) != true) {
                        ireturn = R.string.get_all_version_error;
                        break;
                    }
                    vInfoList.add(c);
                }
            } catch (JSONException e) {
                // Parse failures are printed only, so a 0 return does not by itself prove that
                // every item was read.
                e.printStackTrace();
            }
        }
        return ireturn;
    }
    
    /**
     * 下载Share
     * 
     * @param catalogShareList
     *             Share数组
     * @param shareType
     *             Share类型
     * @param fromVer
     *             开始版本号
     * @param toVer
     *             结束版本号
     * @param pageSize
     *             最多返回的结果数
     * @param receive
     *             返回结果
     * @return 0：成功，否则为失败信息Id
     * */
    public int downShare(List<CatalogShare> catalogShareList,
            int shareType, int fromVer, int toVer, int pageSize,
            StringBuilder receive) {
        // Pages shares between two version numbers; "toby" carries shareType and "size" caps how
        // many entries come back.
        int ireturn = R.string.http_request_err;
        receive.delete(0, receive.length());
        catalogShareList.clear();
        StringBuilder url = new StringBuilder();
        url.append(ServerParam.getHttpHost())
            .append(String.format(OPER_URL.DOWN_SHARE_URL, DataController.getInstance().getUserInfo().getSessionId()));
        CatalogShare c;
        JSONObject jsonparm = new JSONObject();
        try {
            // The user id comes from DataController.getUid(), while the session id in the URL
            // comes from its UserInfo; both must belong to the same logged-in user.
            jsonparm.put("user_id", DataController.getInstance().getUid());
            jsonparm.put("toby", shareType);
            jsonparm.put("from", fromVer);
            jsonparm.put("to", toVer);
            jsonparm.put("size", pageSize);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Runs even if filling jsonparm threw, in which case the body holds only the fields put
        // before the exception.
        ireturn = doPost(url.toString(), jsonparm, receive);
        if (ireturn == 0) {
            JSONObject json;
            try {

                json = new JSONObject(receive.toString());
                JSONArray ajson = json.getJSONArray("items");
                int total = ajson.length();
                for (int i = 0; i < total; i++) {
                    json = ajson.getJSONObject(i);
                    c = new CatalogShare();
                    if (c.loadFromJson(json) != true) {
                        ireturn = R.string.get_all_catalogshare_error;
                        break;
                    }
                    // Entities just pulled from the server are marked as in step with it:
                    // sync_state 0 and edit state NORMAL, so local-change tracking does not treat
                    // them as pending uploads.
                    c.sync_state = 0;
                    c.edit_state = Const.EDIT_STATE.NORMAL;
                    catalogShareList.add(c);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ireturn;
    }
    
    /**
     * 添加一条Share
     * 
     * @param catalog
     *             实体对象
     * @return 0：成功，否则为失败信息Id
     * */
    public int upLoadCatalogShare(CatalogShare catalog,
            StringBuilder receive) {
        // The entity writes its own fields through loadToJson; only that step can raise
        // JSONException, which maps to json_error instead of the request error.
        int ireturn = R.string.http_request_err;
        receive.delete(0, receive.length());
        StringBuilder url = new StringBuilder();
        url.append(ServerParam.getHttpHost())
            .append(String.format(OPER_URL.UPSHARE_INFO, DataController.getInstance().getUserInfo().getSessionId()));
        JSONObject json = new JSONObject();
        try {
            catalog.loadToJson(json);
            ireturn = doPost(url.toString(), json, receive);
        } catch (JSONException e) {
            e.printStackTrace();
            // This json_error also replaces any value doPost would have returned, but doPost does
            // not throw JSONException, so the override only happens when serialisation fails.
            ireturn = R.string.json_error;
        }
        return ireturn;
    }
    
    /**
     * 获得指定笔记下的所有评论
     * 
     * @param commentList
     *            评论数组
     * @param noteId
     *            笔记Id
     * @param pageSize
     *            请求的记录数
     * @param startoffset
     *            开始下标
     * @return 0：成功，否则为失败信息Id
     * */
    public int downComment(List<CommentInfo> commentList,
            String noteId, int pageSize, int startoffset,
            StringBuilder receive) {
        // Unlike the version-ranged downloads, comments are paged by offset: size entries starting
        // at startoffset for one note id.
        int ireturn = R.string.http_request_err;
        receive.delete(0, receive.length());
        commentList.clear();
        StringBuilder url = new StringBuilder();
        url.append(ServerParam.getHttpHost())
            .append(String.format(OPER_URL.DOWN_COMMENT, DataController.getInstance().getUserInfo().getSessionId()));
        CommentInfo c;
        JSONObject jsonparm = new JSONObject();
        try {
            jsonparm.put("note_id", noteId);
            jsonparm.put("size", pageSize);
            jsonparm.put("offset", startoffset);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // The request uses the same POST, "items" parsing and stop-on-first-bad-entry pattern as
        // the other downloads; on error the list keeps only the comments read so far.
        ireturn = doPost(url.toString(), jsonparm, receive);
        if (ireturn == 0) {
            JSONObject json;
            try {

                json = new JSONObject(receive.toString());
                JSONArray ajson = json.getJSONArray("items");
                int total = ajson.length();
                for (int i = 0; i < total; i++) {
                    json = ajson.getJSONObject(i);
                    c = new CommentInfo();
                    if (c.loadFromJson(json) != true) {
                        ireturn = R.string.get_all_comment_error;
                        break;
                    }
                    c.sync_state = 0;
                    c.edit_state = Const.EDIT_STATE.NORMAL;
                    commentList.add(c);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ireturn;
    }
    
    /**
     * 添加一条评论
     * 
     * @param comment
     *            评论实体对象
     * @return 0：成功，否则为失败信息Id
     * */
    public int upLoadComment(CommentInfo comment,
            StringBuilder receive) {
        // Serialises the comment and POSTs it; the server's reply stays in receive unparsed.
        int ireturn = R.string.http_request_err;
        receive.delete(0, receive.length());
        StringBuilder url = new StringBuilder();
        url.append(ServerParam.getHttpHost())
            .append(String.format(OPER_URL.UP_COMMENT, DataController.getInstance().getUserInfo().getSessionId()));
        JSONObject json = new JSONObject();
        try {
            comment.loadToJson(json);
            ireturn = doPost(url.toString(), json, receive);
        } catch (JSONException e) {
            e.printStackTrace();
            ireturn = R.string.json_error;
        }
        return ireturn;
    }
    
    /**
     * 获得所有的Note信息
     * 
     * @param noteList
     *            Note数组
     * @param catalog_id
     *            笔记本Id
     * @param fromVer
     *            开始版本号
     * @param toVer
     *            结束版本号
     * @param pageSize
     *            请求记录数
     * @return 0：成功，否则为失败信息Id
     * */
    public int downNote(List<NoteInfo> noteList, String catalog_id,
            int fromVer, int toVer, int pageSize, StringBuilder receive) {
        // Downloads the notes of one catalog whose versions fall between fromVer and toVer, at
        // most pageSize per call.
        int ireturn = R.string.http_request_err;
        receive.delete(0, receive.length());
        noteList.clear();
        NoteInfo c;
        StringBuilder url = new StringBuilder();
        url.append(ServerParam.getHttpHost())
            .append(String.format(OPER_URL.DOWN_NOTE, DataController.getInstance().getUserInfo().getSessionId()));
        JSONObject jsonparm = new JSONObject();
        try {
            jsonparm.put("user_id", DataController.getInstance().getUid());
            jsonparm.put("catalog_id", catalog_id);
            jsonparm.put("from", fromVer);
            jsonparm.put("to", toVer);
            jsonparm.put("size", pageSize);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // A non-zero code here skips parsing entirely, leaving noteList empty as cleared above.
        ireturn = doPost(url.toString(), jsonparm, receive);
        if (ireturn == 0) {
            JSONObject json;
            try {
                json = new JSONObject(receive.toString());
                JSONArray ajson = json.getJSONArray("items");
                int total = ajson.length();
                for (int i = 0; i < total; i++) {
                    json = ajson.getJSONObject(i);
                    c = new NoteInfo();
                    if (c.loadFromJson(json) != true) {
                        ireturn = R.string.get_note_list_error;
                        break;
                    }
                    c.sync_state = 0;
                    c.edit_state = Const.EDIT_STATE.NORMAL;
                    noteList.add(c);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ireturn;
    }
    
    /**
     * 批量下载笔记
     * 
     * @param array
     *            多个笔记Id
     * @return 0：成功，否则为失败信息Id
     * */
    public int batchDownNote(JSONArray array,
            StringBuilder receive) {
        // The caller's JSONArray of note ids is sent verbatim as the POST body; no parsing is done
        // here, so the notes come back as raw JSON in receive.
        int ireturn = R.string.http_request_err;
        receive.delete(0, receive.length());
        StringBuilder url = new StringBuilder();
        url.append(ServerParam.getHttpHost())
            .append(String.format(OPER_URL.BATCH_DOWN_NOTE, DataController.getInstance().getUserInfo().getSessionId()));
        // Goes through the String overload, so dispatchRequest takes its string-content branch;
        // the serialised array is never empty text (at least "[]"), so it is never mistaken for a
        // GET.
        ireturn = doPost(url.toString(), array.toString(), receive);
        return ireturn;
    }
    
    /**
     * 获得所有笔记的总评论总数
     * 
     * @param array
     *            多个笔记Id
     * @return 0：成功，否则为失败信息Id
     * */
    public int getCommentsCount(JSONArray array,
            StringBuilder receive) {
        // Same raw-body POST as batchDownNote; the counts are left in receive for the caller to
        // decode.
        int ireturn = R.string.http_request_err;
        receive.delete(0, receive.length());
        StringBuilder url = new StringBuilder();
        url.append(ServerParam.getHttpHost())
            .append(String.format(OPER_URL.GET_COMMENT_COUNT, DataController.getInstance().getUserInfo().getSessionId()));
        ireturn = doPost(url.toString(), array.toString(), receive);
        return ireturn;
    }

    /**
     * 添加一条Note
     * 
     * @param note
     *            实体对象
     * @return 0：成功，否则为失败信息Id
     * */
    public int upLoadNote(NoteInfo note, StringBuilder receive) {
        // Serialises and POSTs one note; the code is 0 on HTTP 200, json_error if the note cannot
        // be written to JSON.
        int ireturn = R.string.http_request_err;
        receive.delete(0, receive.length());
        StringBuilder url = new StringBuilder();
        url.append(ServerParam.getHttpHost())
            .append(String.format(OPER_URL.UP_NOTE, DataController.getInstance().getUserInfo().getSessionId()));
        JSONObject json = new JSONObject();
        try {
            note.loadToJson(json);
            ireturn = doPost(url.toString(), json, receive);
        } catch (JSONException e) {
            e.printStackTrace();
            ireturn = R.string.json_error;
        }
        return ireturn;
    }


    /**
     * 下载指定笔记的NoteX标签
     * 
     * @param noteXTagList
     *            NoteX标签数组
     * @param fromVer
     *            开始版本号
     * @param toVer
     *            结束版本号
     * @return 0：成功，否则为失败信息Id
     * */
    public int downNoteXTag(List<NoteXTag> noteXTagList,
            String note_id, int fromVer, int toVer, int pageSize,
            StringBuilder receive) {
        // Fetches the tag links of one note, paged by version range and pageSize, and marks each
        // as synced.
        int ireturn = R.string.http_request_err;
        receive.delete(0, receive.length());
        noteXTagList.clear();
        StringBuilder url = new StringBuilder();
        url.append(ServerParam.getHttpHost())
            .append(String.format(OPER_URL.DOWN_NOTE_X_TAG, DataController.getInstance().getUserInfo().getSessionId()));
        NoteXTag c;
        JSONObject jsonparm = new JSONObject();
        try {
            jsonparm.put("user_id", DataController.getInstance().getUid());
            jsonparm.put("note_id", note_id);
            // A fromVer of -1 sends an empty string for "from" instead of a number.
            if(fromVer != -1)
                jsonparm.put("from", fromVer);
            else
                jsonparm.put("from", "");
            
            // This branch also tests fromVer, so "to" is blanked only when fromVer is -1; a toVer
            // of -1 with a real fromVer is sent as -1.
            if(fromVer != -1)
                jsonparm.put("to", toVer);
            else
                jsonparm.put("to", "");
            
            jsonparm.put("size", pageSize);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        ireturn = doPost(url.toString(), jsonparm, receive);
        if (ireturn == 0) {
            JSONObject json;
            try {

                json = new JSONObject(receive.toString());
                JSONArray ajson = json.getJSONArray("items");
                int total = ajson.length();
                for (int i = 0; i < total; i++) {
                    json = ajson.getJSONObject(i);
                    c = new NoteXTag();
                    if (c.loadFromJson(json) != true) {
                        ireturn = R.string.get_all_note_x_tag_error;
                        break;
                    }
                    c.sync_state = 0;
                    c.edit_state = Const.EDIT_STATE.NORMAL;
                    noteXTagList.add(c);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ireturn;
    }
    
    /**
     * 添加一条NoteX标签
     * 
     * @param notestag
     *            NoteX标签实体对象
     * @return 0：成功，否则为失败信息Id
     * */
    public int upLoadNoteXTag(NoteXTag notestag,
            StringBuilder receive) {
        int ireturn = R.string.http_request_err;
        receive.delete(0, receive.length());
        StringBuilder url = new StringBuilder();
        url.append(ServerParam.getHttpHost())
            .append(String.format(OPER_URL.UP_NOTE_X_TAG, DataController.getInstance().getUserInfo().getSessionId()));
        JSONObject json = new JSONObject();
        try {
            notestag.loadToJson(json);
            ireturn = doPost(url.toString(), json, receive);
        } catch (JSONException e) {
            e.printStackTrace();
            ireturn = R.string.json_error;
        }
        return ireturn;
    }
    
    /**
     * 获得指定版本之间的Tag
     * 
     * @param tagList
     *            标签数组
     * @param fromVer
     *            开始版本号
     * @param toVer
     *            结束版本号
     * @param pageSize
     *            请求条数
     * @return 0：成功，否则为失败信息Id
     * */
    public int downNoteTag(List<NoteTag> tagList, int fromVer,
            int toVer, int pageSize, StringBuilder receive) {
        // Lists all of the user's tags between two versions; the tag list is cleared before the
        // request like the other downloads.
        int ireturn = R.string.http_request_err;
        tagList.clear();
        receive.delete(0, receive.length());
        StringBuilder url = new StringBuilder();
        url.append(ServerParam.getHttpHost())
            .append(String.format(OPER_URL.DOWN_NOTE_TAG, DataController.getInstance().getUserInfo().getSessionId()));

        NoteTag c;
        JSONObject jsonparm = new JSONObject();
        try {
            jsonparm.put("user_id", DataController.getInstance().getUid());
            jsonparm.put("from", fromVer);
            jsonparm.put("to", toVer);
            jsonparm.put("size", pageSize);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        ireturn = doPost(url.toString(), jsonparm, receive);
        if (ireturn == 0) {
            JSONObject json;
            try {
                json = new JSONObject(receive.toString());
                JSONArray ajson = json.getJSONArray("items");
                int total = ajson.length();
                for (int i = 0; i < total; i++) {
                    json = ajson.getJSONObject(i);
                    c = new NoteTag();
                    if (c.loadFromJson(json) != true) {
                        ireturn = R.string.get_all_note_tag_error;
                        break;
                    }
                    c.sync_state = 0;
                    c.edit_state = Const.EDIT_STATE.NORMAL;
                    tagList.add(c);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ireturn;
    }
    
    /**
     * 获得TAG数目
     * 
     * @param fromVer
     *            开始版本号
     * @param toVer
     *            结束版本号
     * @return TAG总数，请求失败时为失败信息Id
     * */
    public int getDownNoteTagCount(int fromVer,int toVer){
        // Reuses the tag-download endpoint only to read the reply's "total" field.
        int total = 0;
        StringBuilder url = new StringBuilder();
        url.append(ServerParam.getHttpHost())
            .append(String.format(OPER_URL.DOWN_NOTE_TAG, DataController.getInstance().getUserInfo().getSessionId()));

        JSONObject jsonparm = new JSONObject();
        try {
            jsonparm.put("user_id", DataController.getInstance().getUid());
            jsonparm.put("from", fromVer);
            jsonparm.put("to", toVer);
            // A page size of 1 keeps the reply small, since only "total" is read from it.
            jsonparm.put("size", 1);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        
        StringBuilder receive = new StringBuilder();
        int ireturn = doPost(url.toString(), jsonparm, receive);
        if (ireturn == 0) {
            JSONObject json;
            try {
                json = new JSONObject(receive.toString());
                total = json.getInt("total");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // On HTTP success the method returns the count itself, e.g. 37 tags gives 37; if
            // "total" cannot be parsed, total stays 0 and 0 is returned.
            ireturn = total;
        }
        return ireturn;
    }
    
    /**
     * 添加一条标签
     * 
     * @param tag
     *            标签对象
     * @return 0：成功，否则为失败信息Id
     * */
    public int upLoadNoteTag(NoteTag tag, StringBuilder receive) {
        // Serialises one tag and POSTs it to the tag upload endpoint.
        int ireturn = R.string.http_request_err;
        receive.delete(0, receive.length());
        StringBuilder url = new StringBuilder();
        url.append(ServerParam.getHttpHost())
            .append(String.format(OPER_URL.UP_NOTE_TAG, DataController.getInstance().getUserInfo().getSessionId()));
        JSONObject json = new JSONObject();
        try {
            tag.loadToJson(json);
            ireturn = doPost(url.toString(), json, receive);
        } catch (JSONException e) {
            e.printStackTrace();
            ireturn = R.string.json_error;
        }
        return ireturn;
    }

    /**
     * 下载指定笔记的NoteX任务
     * 
     * @param noteXTaskIdList
     *            NoteX任务数组
     * @param fromVer
     *            开始版本号
     * @param toVer
     *            结束版本号
     * @return 0：成功，否则为失败信息Id
     * */
    public int downNoteXTaskId(List<NoteXTaskId> noteXTaskIdList,
            String note_id, int fromVer, int toVer, int pageSize,
            StringBuilder receive) {
        // Fetches the task ids attached to one note for a version range, pageSize at a time, each
        // marked as synced.
        int ireturn = R.string.http_request_err;
        noteXTaskIdList.clear();
        receive.delete(0, receive.length());
        StringBuilder url = new StringBuilder();
        url.append(ServerParam.getHttpHost())
            .append(String.format(OPER_URL.DOWN_NOTE_X_TASK, DataController.getInstance().getUserInfo().getSessionId()));
        NoteXTaskId c;
        JSONObject jsonparm = new JSONObject();
        try {
            jsonparm.put("user_id", DataController.getInstance().getUid());
            jsonparm.put("note_id", note_id);
            jsonparm.put("from", fromVer);
            jsonparm.put("to", toVer);
            jsonparm.put("size", pageSize);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        ireturn = doPost(url.toString(), jsonparm, receive);
        if (ireturn == 0) {
            JSONObject json;
            try {

                json = new JSONObject(receive.toString());
                JSONArray ajson = json.getJSONArray("items");
                int total = ajson.length();
                for (int i = 0; i < total; i++) {
                    json = ajson.getJSONObject(i);
                    c = new NoteXTaskId();
                    if (c.loadFromJson(json) != true) {
                        ireturn = R.string.get_all_note_x_taskId_error;
                        break;
                    }
                    c.sync_state = 0;
                    c.edit_state = Const.EDIT_STATE.NORMAL;
                    noteXTaskIdList.add(c);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ireturn;
    }
    
    /**
     * 添加一条NoteX任务
     * 
     * @param task
     *            NoteX任务实体对象
     * @return 0：成功，否则为失败信息Id
     * */
    public int upLoadNoteXTaskId(NoteXTaskId task, StringBuilder receive) {
        // Serialises one task id entry and POSTs it; a serialisation failure gives json_error.
        int ireturn = R.string.http_request_err;
        receive.delete(0, receive.length());
        StringBuilder url = new StringBuilder();
        url.append(ServerParam.getHttpHost())
            .append(String.format(OPER_URL.UP_NOTE_X_TASK, DataController.getInstance().getUserInfo().getSessionId()));
        JSONObject json = new JSONObject();
        try {
            receive.delete(0, receive.length());
            task.loadToJson(json);
            ireturn = doPost(url.toString(), json, receive);
        } catch (JSONException e) {
            e.printStackTrace();
            ireturn = R.string.json_error;
        }
        return ireturn;
    }
    
    /**
     * 下载指定笔记的项
     * 
     * @param noteItemInfoList
     *            项数组
     * @param note_id
     *            笔记Id
     * @return 0：成功，否则为失败信息Id
     * */
    public int downNoteItem(List<ItemInfo> noteItemInfoList,
            long user_id, String note_id, int fromVer, int toVer,
            int pageSize, StringBuilder receive) {
        // Unlike the other downloads, the user id is taken from the caller rather than from
        // DataController, so items of another user id can be requested.
        int ireturn = R.string.http_request_err;
        noteItemInfoList.clear();
        receive.delete(0, receive.length());
        StringBuilder url = new StringBuilder();
        url.append(ServerParam.getHttpHost())
            .append(String.format(OPER_URL.DOWN_ITEM, DataController.getInstance().getUserInfo().getSessionId()));
        ItemInfo c;
        JSONObject jsonparm = new JSONObject();
        try {
            jsonparm.put("user_id", user_id);
            jsonparm.put("note_id", note_id);
            // -1 acts as "no bound": fromVer and toVer are each tested on their own and sent as
            // empty strings when -1, e.g. from=5,to=-1 sends "from":5,"to":"".
            if(fromVer == -1)
                jsonparm.put("from", "");
            else
                jsonparm.put("from", fromVer);
            
            if(toVer == -1)
                jsonparm.put("to", "");
            else
                jsonparm.put("to", toVer);
            
            jsonparm.put("size", pageSize);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        ireturn = doPost(url.toString(), jsonparm, receive);
        if (ireturn == 0) {
            JSONObject json;
            try {

                json = new JSONObject(receive.toString());
                JSONArray ajson = json.getJSONArray("items");
                int total = ajson.length();
                for (int i = 0; i < total; i++) {
                    json = ajson.getJSONObject(i);
                    c = new ItemInfo();
                    if (c.loadFromJson(json) != true) {
                        ireturn = R.string.get_all_item_error;
                        break;
                    }
                    c.sync_state = 0;
                    c.edit_state = Const.EDIT_STATE.NORMAL;
                    noteItemInfoList.add(c);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ireturn;
    }
    
    // 上传项信息(带md5和设备标识)，成功后更新本地版本号
    private int UploadItemInfo(ItemInfo item, byte[] m_pData, StringBuilder receive) {

        // Sends the item's metadata before its bytes; on a confirmed 200 code it also writes the
        // server's new version into the local database.
        int ireturn = R.string.http_request_err;

        StringBuilder url = new StringBuilder();
        url.append(ServerParam.getHttpHost())
            .append(String.format(OPER_URL.UP_NOTE_ITEM, DataController.getInstance().getUserInfo().getSessionId()));
        
        try {
            receive.delete(0, receive.length());
            JSONObject json = new JSONObject();
            item.loadToJson(json);
            // The MD5 of the exact bytes that will be uploaded, so the text-item conversion in
            // UpLoadItem must be done before this call.
            json.put("md5",
                    PubFunction.Md5Digest(m_pData, false));
            // Device marker: the literal prefix "ANDROID" followed by PubFunction.getDeviceId.
            json.put("mac",
                    "ANDROID" + PubFunction.getDeviceId(mContext));
            
            ireturn = doPost(url.toString(), json, receive);
            if (ireturn == 0) {
                json = new JSONObject(receive.toString());
                // HTTP success alone is not enough; the JSON body must also carry code 200,
                // otherwise the generic request error is returned.
                if (json.getInt("code") == 200) {
                    int curr_ver = json.getInt("curr_ver");
                    item.curr_ver = curr_ver;
                    // The local version update's own result becomes the return value, so a
                    // database failure surfaces even though the server accepted the info.
                    ireturn = OperItemInfo.getInstance().UpdateCurrVer(
                            item.item_id, item.note_id, curr_ver);
                } else {
                    ireturn = R.string.http_request_err;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ireturn = R.string.json_error;
        }
        return ireturn;
    }
    
    /**
     * 上传项(分成20KB，断点上传)
     * @param ctx 上下文
     * @param item 项
     * @param isTxtItem 是否为文本项
     * @param receive 返回结果
     * @return 0：成功，否则为失败信息Id
     * */
    public int UpLoadItem(Context ctx, ItemInfo item, boolean isTxtItem,
            StringBuilder receive) {
        // Top-level item upload: read the item's bytes, register the info if no saved chunk index
        // exists, send the chunks, then call _UploadItemOK to confirm.
        int ireturn = R.string.http_request_err;
        receive.delete(0, receive.length());

        
        StringBuilder sbPath = new StringBuilder();
        // A non-zero result from the path lookup is returned unchanged and nothing is uploaded.
        ireturn = PubFunction.getNoteDocumentPath(ctx, sbPath);
        if (ireturn == 0) {
            // The local path is the document folder plus item_id.item_ext, using the extension the
            // item had on entry; file_path keeps that value.
            sbPath.append(item.item_id).append(".").append(item.item_ext);
            item.file_path = sbPath.toString();

            byte[] m_pData;
            // For text items the stored file is HTML: it is reduced to plain text, passed through
            // StrFun.repalce10To1013, and encoded with the platform default charset. The extension
            // sent onward becomes "txt".
            if (isTxtItem) {
                item.item_ext = "txt";
                String txtContent = FileFun.readStrFromFile(sbPath.toString());
                m_pData = StrFun.repalce10To1013(
                        Html.fromHtml(txtContent).toString()).getBytes();
            } else {
                m_pData = FileFun.GetFileBytes(sbPath.toString());
            }

            // hack fix empty file..
            if (m_pData.length == 0){
                m_pData = new byte[]{' '};
            }
            
            // item_size is set from the bytes actually sent, which for text items is the converted
            // text, not the size of the file on disk.
            item.item_size = m_pData.length;

            SharedPreferences sp = mContext.getSharedPreferences(
                    "UPLOAD_PREF", Context.MODE_PRIVATE);
            // The saved value is the index of the next chunk to send, written by UpLoadItemFile on
            // failure or cancel; -1 means no unfinished upload for this item id.
            int div = sp.getInt(item.item_id, -1);
            // New upload: the info must succeed before any chunk is sent, and any failure returns
            // at once, skipping the OK step.
            if (div == -1) {
                // 先上传文件信息，等到文件上传文件完毕，再上OK信息
                ireturn = UploadItemInfo(item, m_pData, receive);
                if (ireturn != 0) {
                    return ireturn;
                }
                // 上传文件
                ireturn = UpLoadItemFile(item.item_id, item.item_ext, m_pData, receive);
                if (ireturn != 0){
                    return ireturn;
                }
            } else {
                // Resume: chunks continue from the saved index without resending the info.
                ireturn = UpLoadItemFile(item.item_id, item.item_ext, m_pData, receive);
                
                // try again
                if (ireturn != 0) {
                    // If resuming fails, the info is sent again and the file upload repeated; that
                    // second UpLoadItemFile call reads the index saved by the failed attempt, so
                    // it restarts from the failing chunk, not from zero.
                    ireturn = UploadItemInfo(item, m_pData, receive);
                    if (ireturn != 0) {
                        return ireturn;
                    }
                    // 上传文件
                    ireturn = UpLoadItemFile(item.item_id, item.item_ext, m_pData, receive);
                    if (ireturn != 0){
                        return ireturn;
                    }
                }
            }

            // 上OK信息
            ireturn = _UploadItemOK(item, receive);
        }

        return ireturn;
    }
    
    private int UpLoadItemFile(String item_id, String item_ext, byte[] m_pData,
            StringBuilder receive) {
        // Sends m_pData in 20480-byte pieces, each POSTed with its byte range in rs and re; the
        // first chunk sent is the index saved under item_id in UPLOAD_PREF, or 0.
        int ireturn = R.string.http_request_err;
        byte[] data;
        int istartPos = 0;// 拷贝的起始位置
        int idataLen = 0;// 拷贝的数据长度
        int ilen = m_pData.length;
        int ipageSize = 20480;// 设置每次上传的数据量范围
        // Adding ipageSize - 1 before the division rounds up: for 50000 bytes, (50000 + 20479) /
        // 20480 = 3 chunks.
        int iDiv = (ilen + ipageSize - 1);// 用于计算有多少分，仅用此一个参数不能获得正确的数量，还需要下面的计算
        // With 50000 bytes the three chunks cover bytes 0-20479, 20480-40959 and 40960-49999, the
        // last one 9040 bytes long; the count is 0 only for an empty array.
        int iDivCount = iDiv / ipageSize;// 最后计算出一个该文件分成多少份上传
        SharedPreferences sp = mContext.getSharedPreferences("UPLOAD_PREF",
                Context.MODE_PRIVATE);

        StringBuilder baseUrl = new StringBuilder();
        baseUrl.append(ServerParam.getHttpHost())
            .append(String.format(OPER_URL.UP_ITEM_FILE, DataController.getInstance().getUserInfo().getSessionId()));
        // The file id is item_id.item_ext, so the extension here must match the one sent with the
        // item info.
        baseUrl.append("&fid=").append(item_id).append(".").append(item_ext);

        if (iDivCount != 0) {
            // Resume point; the loop sends chunks from this index through iDivCount - 1 and does
            // not recheck chunks already sent.
            int startDiv = sp.getInt(item_id, 0);
            for (int i = startDiv; i < iDivCount; i++) {

                // The cancel flag is checked between chunks only, so a chunk in flight always
                // finishes; the index of the unsent chunk is saved so the next call resumes there.
                if (DataController.cancelProgress) {
                    // 中断上传，保存进度
                    ireturn = R.string.user_cancel_oper;
                    sp.edit().putInt(item_id, i).commit();
                    return ireturn;
                }

                // The last chunk is the only one that can be shorter than ipageSize; idataLen is
                // capped to ipageSize for every full chunk.
                istartPos = i * ipageSize;
                idataLen = ilen - istartPos;
                if (idataLen >= ipageSize) {
                    idataLen = ipageSize;
                }

                data = new byte[idataLen];
                System.arraycopy(m_pData, istartPos, data, 0,
                        data.length);
                StringBuilder url = new StringBuilder(baseUrl);
                url.append("&rs=").append(istartPos);
                // re is inclusive, so a full chunk at index 1 sends rs=20480 and re=40959.
                url.append("&re=").append(istartPos + idataLen - 1);
                ireturn = doPost(url.toString(), data, receive);
                // On failure the failing chunk's index is stored and the loop stops; chunks
                // already sent stay done, and this chunk is resent on the next attempt.
                if (ireturn != 0) {
                    // 上传错误，保存
                    sp.edit().putInt(item_id, i).commit();
                    break;
                }
            }
        } else {
            // Reached only for an empty array: one request with rs=0 and re=0 and an empty body.
            StringBuilder url = new StringBuilder(baseUrl);
            url.append("&rs=").append(0);
            url.append("&re=").append(0);

            ireturn = doPost(url.toString(), m_pData, receive);
            if (ireturn != 0) {
                // 上传错误，保存
                sp.edit().putInt(item_id, 0).commit();
            }
        }
        return ireturn;
    }
    
    private int _UploadItemOK(ItemInfo item, StringBuilder receive) {
        // Final step of an item upload: POSTs the item's JSON to the OK endpoint, and on success
        // updates local preferences and sync state.
        int http_request_err = R.string.http_request_err;
        StringBuilder url = new StringBuilder();
        url.append(ServerParam.getHttpHost())
            .append(String.format(OPER_URL.UP_ITEM_OK, DataController.getInstance().getUserInfo().getSessionId()));
        JSONObject jsontemp = new JSONObject();
        int ireturn = http_request_err;
        try {
            item.loadToJson(jsontemp);
            ireturn = doPost(url.toString(), jsontemp, receive);
        } catch (JSONException e) {
            e.printStackTrace();
            ireturn = R.string.json_error;
        }

        // Runs only after the server accepted the OK call, so the saved chunk index survives any
        // failure here and the next attempt can resume.
        if (ireturn == 0) {
            // 对数据库进行操作
            SharedPreferences sp = mContext.getSharedPreferences(
                    "UPLOAD_PREF", Context.MODE_PRIVATE);
            // 上传完毕就把对应的标志清除
            sp.edit().clear().commit();

            // clear() removes every key in UPLOAD_PREF, not just this item's. The method's result
            // is then the local sync-state update's result.
            ireturn = OperItemInfo.getInstance().UpdateSynState(
                    item.item_id, item.note_id);

        }
        return ireturn;
    }
    
    /**
     * 下载项文件
     * @param user_id 用户ID
     * @param item_id 项ID
     * @param file_ext 第二文件后缀名
     * @return 0：成功，否则为失败信息Id
     * */
    public int DownItemFile(Context ctx, long user_id, String item_id, String file_ext, 
            StringBuilder receive) {
        
        // Downloads one item file to the path PubFunction.getItemDocPath gives for item_id and
        // file_ext, using the user id passed in.
        int ireturn = R.string.http_request_err;
        receive.delete(0, receive.length());
        StringBuilder url = new StringBuilder();
        url.append(ServerParam.getHttpHost())
            .append(String.format(OPER_URL.DOWM_ITEM_FILE, DataController.getInstance().getUserInfo().getSessionId()));
        // The server file id is item_id.file_ext, with user_id appended as a second query
        // parameter.
        url.append("&fid=").append(item_id).append(".").append(file_ext);
        url.append("&user_id=").append(user_id);
        
        StringBuilder sbPath = new StringBuilder();
        // If no local path can be resolved, its error code is returned and no request is made.
        ireturn = PubFunction.getItemDocPath(ctx, item_id, file_ext, sbPath);
        if (ireturn == 0) {
            File file = new File(sbPath.toString());
            // The transport writes straight to the file; receive gets no reply body on this path,
            // so after a failure it is usually empty.
            ireturn = doDownFile(url.toString(), file, receive);
            // Runs whatever the download result was, so an empty file can exist at the path even
            // when ireturn is an error code.
            if (file.exists() == false) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                }
            }
        }
        
        return ireturn;
    }
    
    
    
    /**
     * HTTP status values; because dispatchRequest passes every status other than 200 through
     * unchanged, public methods can return these numbers directly.
     */
    public static class HTTP_RET_CODE {
        public static final int NOT_FOUND     = 404;//文件未找到

        public static final int SAME_VER   = 230;
    }
    
    
    /**
     * Endpoint paths relative to ServerParam.getHttpHost(); each has exactly one %s, the session
     * id, placed in the query string so the file endpoints can add &-parameters after it.
     */
    private class OPER_URL {
        // 登录标志
        public static final String LOGIN_URL = "common/log/login?sid=%s";

        public static final String DOWNLOAD_VERSION_URL  = "sync/version/downversion?sid=%s";
        
        //共享
        public static final String DOWN_SHARE_URL     = "sync/share/downshare?sid=%s";

        public static final String UPSHARE_INFO    = "sync/share/upshare?sid=%s";
        
        public static final String MQ_URL = "sync/share/confirmmq?sid=%s";
        
        // 评论
        public static final String DOWN_COMMENT = "sync/comment/downcmtbynoteid?sid=%s";

        public static final String UP_COMMENT = "sync/comment/upcomment?sid=%s";

        // get all note
        public static final String DOWN_NOTE          = "sync/note/downnote?sid=%s";
        
        public static final String BATCH_DOWN_NOTE = "sync/note/downnotes?sid=%s";

        public static final String GET_COMMENT_COUNT = "sync/comment/getcommentscount?sid=%s";

        public static final String UP_NOTE            = "sync/note/upnote?sid=%s";

        // for note x tag info
        public static final String DOWN_NOTE_X_TAG       = "sync/notextag/downnotextag?sid=%s";

        public static final String UP_NOTE_X_TAG          = "sync/notextag/upnotextag?sid=%s";

        public static final String DOWN_NOTE_TAG         = "sync/tag/downtag?sid=%s";

        public static final String UP_NOTE_TAG            = "sync/tag/uptag?sid=%s";

        // for note x task id
        public static final String DOWN_NOTE_X_TASK    = "sync/notextask/downnotextask?sid=%s";

        public static final String UP_NOTE_X_TASK      = "sync/notextask/upnotextask?sid=%s";

        // for note item info
        public static final String DOWN_ITEM = "sync/item/downitem?sid=%s";

        public static final String UP_NOTE_ITEM  = "sync/item/upitem?sid=%s";

        /**
         * The two file endpoints sit under web/ while the metadata endpoints are under sync/; both
         * take the same sid query parameter.
         */
        public static final String UP_ITEM_FILE          = "web/item/upitemfile?sid=%s";

        public static final String UP_ITEM_OK                 = "sync/item/upitemok?sid=%s";

        public static final String DOWM_ITEM_FILE           = "web/item/downitem?sid=%s";
    }
    
    
    /**
     * 数据通信Get
     * 
     * @param strUrl
     * @param receive
     * @return
     */
    private int doGet(String strUrl, StringBuilder receive) {
        // A GET is signalled by leaving every payload null and content empty; dispatchRequest
        // relies on that combination.
        return doRequest(strUrl, null, null, null,"", receive);
    }

    /**
     * 数据通信Post
     * 
     * @param strUrl
     * @param jData
     * @param receive
     * @return
     */
    private int doPost(String strUrl, JSONObject jData, StringBuilder receive) {
        // JSON body; the empty content string keeps this from matching the string-body branch.
        return doRequest(strUrl, jData, null, null,"", receive);
    }
    
    private int doPost(String strUrl, String content, StringBuilder receive){
        // If content is null or empty, dispatchRequest sees no payload at all and sends a GET
        // instead of a POST.
        return doRequest(strUrl, null, null, null, content, receive);
    }

    /**
     * 文件上传Post
     * 
     * @param strUrl
     * @param bData
     * @param receive
     * @return
     */
    private int doPost(String strUrl, byte[] bData, StringBuilder receive) {
        // Raw byte body used for file chunks; in dispatchRequest it wins over every other payload.
        return doRequest(strUrl, null, bData, null,"", receive);
    }

    /**
     * 文件下载get
     * 
     * @param strUrl
     * @param file
     * @param receive
     * @return
     */
    private int doDownFile(String strUrl, File file, StringBuilder receive) {
        // Only the file is set, so dispatchRequest downloads into it rather than filling receive.
        return doRequest(strUrl, null, null, file, "", receive);
    }

    /**
     * 网络处理需要的处理接口，401时重新登录后重试
     * 
     * @param strUrl
     * @param jData
     * @param bData
     * @param file
     * @param content
     * @param receive
     * @return
     */
    private int doRequest(String strUrl, JSONObject jData, byte[] bData,
            File file,String content, StringBuilder receive) {
        // Cleared again on each attempt, so after a re-login the buffer holds only the retried
        // request's reply.
        receive.delete(0, receive.length());
        int ireturn = dispatchRequest(strUrl, jData, bData, file, content,receive);
        // A 401 is taken to mean the session has expired: re-login and replay once the new sid is
        // known; any other code is returned unchanged.
        if (ireturn == 401) {
            // 重新走一步重新登录的方法
            UserInfo user = DataController.getInstance().getUserInfo();
            String oldSid = user.getSessionId();
            // Re-login by ticket updates the same UserInfo object; its result text goes into
            // receive, which the retry then clears.
            if (LoginPro.getInstance(mContext).userLoginByTicket(
                    1, user, receive) == 0) {
                // 设置新的sid
                DataController.getInstance().setUserInfo(user);
                // The old sid is swapped for the new one inside the URL text. The retry goes back
                // through doRequest, so another 401 triggers another login.
                ireturn = doRequest(strUrl.replace(oldSid, user.getSessionId()),
                        jData, bData, file, content, receive);
            } else {
                ireturn = R.string.user_login_error;
            }
        }
        return ireturn;
    }

    /**
     * dispatch 跟进入参发送请求
     * 
     * @param strUrl
     * @param jData
     * @param bData
     * @param file
     * @param content
     * @param receive
     * @return
     */
    private int dispatchRequest(String strUrl, JSONObject jData, byte[] bData,
             File file,String content, StringBuilder receive) {
        // If no branch below matches, ireturn stays 0 and is passed to the error filter as a
        // non-200 value without any request being sent.
        int ireturn = 0;
        // Branch order sets priority: no payload means GET, then bytes, then JSON, then download
        // file, then string body; only the first non-null payload is sent.
        if (jData == null && bData == null && file == null
                && (content == null || "".equals(content))) {// get 请求
            ireturn = mHttpRequest.doGet(strUrl, receive);
        } else if (bData != null) {// post 文件上传
            ireturn = mHttpRequest.doPost(strUrl, bData, receive);
        } else if (jData != null) {// post JSON上传
            ireturn = mHttpRequest.doPost(strUrl, jData, receive);
        } else if (file != null) {// get 文件下载
            ireturn = mHttpRequest.doDownFile(strUrl, file);
        } else if (content != null && !"".equals(content)){//post字符串内容
            ireturn = mHttpRequest.doPost(strUrl, content, receive);
        }

        // Only HTTP 200 becomes 0; every other status, e.g. 404 or 401, is returned as the raw
        // number for doRequest and callers.
        if (ireturn == 200) {
            ireturn = 0;
        } else {
            _getResponseErrMsg(receive);
        }

        return ireturn;
    }

    // 过滤response返回的错误信息
    private void _getResponseErrMsg(StringBuilder receive) {
        // The body is only rewritten when it is non-empty and is not the text
        // "java.lang.NullPointerException"; non-JSON bodies are left as they are.
        if (receive.length() > 0 && receive != null
                && !receive.toString().equals("java.lang.NullPointerException")) {
            try {
                JSONObject json = new JSONObject(receive.toString());
                // When the error reply is JSON with a "msg" field, receive is replaced by just
                // that message; JSON without "msg" stays in full.
                if (json.has("msg")) {
                    receive.delete(0, receive.length());
                    receive.append(json.getString("msg"));
                }
            } catch (Exception e) {
            }
        }
    }
}
