/*
 * Wraps ServerInterface with login handling and keeps the local bind, nick and follow state in
 * ConfigSet in step with server results. GetInstance makes one shared instance, which holds the
 * app id, app code and bitmap that callers set before use. login reads the device id from
 * ConfigFile and logs in with them. querybind and unbind log in first when needed and retry once
 * after a 409 result, while SendContent and SendContentByBitmap use m_bSending to guard against
 * overlapping sends. ProcessFollow and checkFollow compare the server's follow answer with the
 * stored follow state and update that state.
 */
package com.nd.rj.common.microblogging;

import android.content.Context;
import android.graphics.Bitmap;

import com.nd.rj.common.R;
import com.nd.rj.common.microblogging.help.ConfigSet;

import java.io.File;

public class SNSModleMgr {

    /**
     * Public result codes. NO_FOLLOW and IS_FOLLOWED below are private results used only by
     * isFollowUser and its callers here.
     */
    public static final int SNSMDL_NET_ERROR = 0;
    public static final int SNSMDL_NET_SUCCESS = 1;
    public static final int SNSMDL_FOLLOW_OPT_FAILURE = 0;
    public static final int SNSMDL_FOLLOW_OPT_SUCCESS = 1;
    public static final int SNSMDL_FOLLOW_OPT_NULL = -1;

    private static final int SNSMDL_NO_FOLLOW = 10;
    private static final int SNSMDL_IS_FOLLOWED = 11;

    private static SNSModleMgr m_snsModleMgr = null;

    private Context context = null;
    private ConfigSet mConfigSet;


    private Bitmap m_sendBitMap = null;;
    private int    m_nAppId = 1;
    private String m_appCode;
    /**
     * True while no send is running. A send clears it for its duration and sets it again
     * afterwards.
     */
    private boolean m_bSending = true;
    private ServerInterface m_SvrInterface = null;

    private SNSModleMgr(Context context) {
        this.context = context;
        mConfigSet = new ConfigSet(context);
        m_SvrInterface = ServerInterface.GetInstance(context);
    }

    /**
     * Creates the instance on the first call with that context. Later calls return the same
     * instance and ignore their argument.
     */
    public static SNSModleMgr GetInstance(Context context) {
        if (m_snsModleMgr == null) {
            m_snsModleMgr = new SNSModleMgr(context);
        }

        return m_snsModleMgr;
    }

    public void SetAppId(int nAppId)
    {
        m_nAppId = nAppId;
    }

    public int GetAppId()
    {
        return m_nAppId;
    }

    public void SetAppCode(String appCode) {
        m_appCode = appCode;
    }

    public String getAppCode() {
        return m_appCode;
    }

    public void SetBitMap(Bitmap sendBitMap)
    {
        m_sendBitMap = sendBitMap;
    }

    public Bitmap GetBitMap()
    {
        return m_sendBitMap;
    }

    public boolean isSending() {
        return m_bSending;
    }

    /**
     * Uses the app id and code set through SetAppId and SetAppCode, so those should be set before
     * the first network call.
     */
    public int login() {
        String id = ConfigFile.getInstance(context).getIdentifyID(false);
        return m_SvrInterface.loginByDeviceID(m_nAppId, id, m_appCode);
    }

    public void loginOut() {
        m_SvrInterface.loginOut();
    }

    public int querybind(int nSnsType)
    {
        if (!m_SvrInterface.isLogin())
        {
            login();
        }

        SNSUserInfo snsUserInfo = new SNSUserInfo();
        int nRes = m_SvrInterface.queryBind(nSnsType, snsUserInfo);
        // A 409 result triggers one fresh login and one retry. A second 409 is returned to the
        // caller.
        if (nRes == 409) {
            login();
            nRes = m_SvrInterface.queryBind(nSnsType, snsUserInfo);
        }

        // The returned nick is stored under this type only when the result is zero.
        if (nRes == 0) {
            mConfigSet.saveUserNick(nSnsType, snsUserInfo.getUserNick());
        }

        return nRes;
    }


    public int unbind(int SNSType)
    {
        if (!m_SvrInterface.isLogin())
        {
            login();
        }

        int nRes = m_SvrInterface.unbind(SNSType);
        if (nRes == 409) {
            login();
            nRes = m_SvrInterface.unbind(SNSType);
        }

        // Zero means success, the same value SNSItemSetAdapter checks after calling this.
        if (nRes == 0) {
            mConfigSet.removeUserNick(SNSType);
        }

        return nRes;
    }

    public String GetBindUrl(int mSNSType)
    {
        String url = m_SvrInterface.getBindUrl(mSNSType);
        return url;
    }

    public int FollowUser(int snsType, String followUserName, boolean followFlag) {
        return m_SvrInterface.followUser(snsType, followUserName, followFlag);
    }

    public int isFollowUser(int snsType, String followUserName) {
        // The server may fill this buffer with a message. That exact text, compared ignoring case,
        // is what separates a not-following answer from other failures.
        StringBuffer msgBuffer = new StringBuffer("");
        int iRet = m_SvrInterface.isFollowedUser(snsType, followUserName, msgBuffer);
        if (iRet == 0) {
            return SNSMDL_IS_FOLLOWED;
        } else if (msgBuffer != null && msgBuffer.length() > 0 &&
                msgBuffer.toString().equalsIgnoreCase("this user does not exist or u do not follow this user")) {
            return SNSMDL_NO_FOLLOW;
        }
        // Zero means neither answer could be determined.
        return 0;
    }

    public int SendContent(int snsType, String strContent, File imgfile)
    {
        int nRes = 0;

        // When no send is running, the flag is cleared for the duration of the call and restored
        // afterwards. Otherwise the flag is set back to true and the sns_sending string id is
        // returned as the result.
        if (m_bSending)
        {
            m_bSending = false;

            if (!m_SvrInterface.isLogin())
            {
                login();
            }

            // A null file sends text only.
            if (imgfile != null) {
                nRes = m_SvrInterface.shareImageText(snsType, strContent, imgfile);
            } else {
                nRes = m_SvrInterface.shareText(snsType, strContent);
            }
            m_bSending = true;
        } else {
            m_bSending = true;
            nRes = R.string.sns_sending;
        }
        return nRes;
    }

    public int SendContentByBitmap(int snsType, String strContent, Bitmap bm)
    {
        int nRes = 0;

        if (m_bSending)
        {
            m_bSending = false;

            if (!m_SvrInterface.isLogin())
            {
                login();
            }

            // Works like SendContent, but the image comes from a Bitmap; a null bitmap sends text
            // only.
            if (bm != null) {
                nRes = m_SvrInterface.shareBitMapText(snsType, strContent, bm);
            } else {
                nRes = m_SvrInterface.shareText(snsType, strContent);
            }
            m_bSending = true;
        } else {
            m_bSending = true;
            nRes = R.string.sns_sending;
        }
        return nRes;
    }

    /**
     * Follows or unfollows the configured account for a bound type. It returns SUCCESS when the
     * requested state differs from the stored one and is now in effect, NULL when the type is
     * unbound or nothing changed, and FAILURE when the follow call failed. Example: a bound type
     * with bSetFollow true and the server already following: with stored false there is no follow
     * call, true is stored and 1 is returned; with stored true, -1 is returned.
     */
    int ProcessFollow(int snsType, boolean bSetFollow) {
        int nRet = SNSMDL_FOLLOW_OPT_SUCCESS;

        if (!mConfigSet.getBindState(snsType, false)) {
            return SNSMDL_FOLLOW_OPT_NULL;
        }

        String followUserName = SNSShare.getSnsFollowUserName(snsType);

        // With no stored state and an unfollow request, false is stored first. bSavedFollow below
        // then equals the request, so a successful unfollow returns NULL.
        if (!mConfigSet.containsFollowState(snsType) && !bSetFollow) {
            mConfigSet.saveFollowState(snsType, false);
        }

        boolean bSavedFollow = mConfigSet.getFollowState(snsType, false);
        int iFollowed = isFollowUser(snsType, followUserName);

        // NULL here means FollowUser must be called. That is the case when unfollow is requested
        // but the account is followed, when follow is requested but it is not, or when
        // isFollowUser returned 0.
        int iFlag = SNSMDL_FOLLOW_OPT_NULL;
        if (iFollowed == SNSMDL_IS_FOLLOWED) {
            //already followed
            if (bSetFollow) {
                iFlag = SNSMDL_FOLLOW_OPT_SUCCESS;
            } else {
                iFlag = SNSMDL_FOLLOW_OPT_NULL;
            }
        } else if (iFollowed == SNSMDL_NO_FOLLOW && !bSetFollow) {
            iFlag = SNSMDL_FOLLOW_OPT_SUCCESS;
        }

        if (iFlag == SNSMDL_FOLLOW_OPT_NULL) {
            if (FollowUser(snsType, followUserName, bSetFollow) == 0) {
                iFlag = SNSMDL_FOLLOW_OPT_SUCCESS;
            } else {
                iFlag = SNSMDL_FOLLOW_OPT_FAILURE;
            }
        }

        if (iFlag == SNSMDL_FOLLOW_OPT_SUCCESS) {
            if (bSetFollow != bSavedFollow) {
                mConfigSet.saveFollowState(snsType, bSetFollow);
            } else {
                nRet = SNSMDL_FOLLOW_OPT_NULL;
            }
        } else {
            nRet = SNSMDL_FOLLOW_OPT_FAILURE;
        }

        return nRet;
    }

    /**
     * Returns whether the account is followed. For an unbound type it returns the stored state,
     * defaulting to true. Otherwise it asks the server, stores and returns a definite answer, and
     * falls back to the stored state (default false) when the answer is unclear.
     */
    boolean checkFollow(int snsType) {
        boolean bFollow = true;
        if (!mConfigSet.getBindState(snsType, false)) {
            bFollow = mConfigSet.getFollowState(snsType, true);
            return bFollow;
        }

        String followUserName = SNSShare.getSnsFollowUserName(snsType);

        int iFollowed = isFollowUser(snsType, followUserName);
        if (iFollowed == SNSMDL_IS_FOLLOWED) {
            mConfigSet.saveFollowState(snsType, true);
        } else if (iFollowed == SNSMDL_NO_FOLLOW) {
            mConfigSet.saveFollowState(snsType, false);
            bFollow = false;
        } else {
            bFollow = mConfigSet.getFollowState(snsType, false);
        }
        return bFollow;
    }
}
