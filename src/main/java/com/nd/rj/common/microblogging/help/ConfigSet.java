/*
 * Stores per-network follow, bind and nickname values in the private SharedPreferences file
 * "Association", keying each entry by a fixed prefix plus an integer type, so type 3 reads and
 * writes "follow3", "type3" and "nick3". The methods without a type argument use the type last
 * passed to setSnsType, and the overloads take the type directly. Each save and remove commits
 * right away through the single editor made in the constructor.
 */
package com.nd.rj.common.microblogging.help;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigSet {

    public static final String CONFIG_NAME = "Association";
    public static final String FOLLOW_KEY = "follow";
    public static final String TYPE_KEY = "type";
    public static final String NICK_KEY = "nick";
    private SharedPreferences mSet;
    private SharedPreferences.Editor mEditor;
    /**
     * Stays 0 until setSnsType is called, so the no-argument methods work on the "follow0",
     * "type0" and "nick0" keys before then.
     */
    private int m_nType;

    public ConfigSet(Context context) {
        mSet = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        // This one editor is shared by every save and remove, and each of them commits at once
        // instead of batching.
        mEditor = mSet.edit();
    }

    public void setSnsType(int nType) {
        m_nType = nType;
    }

    public boolean getFollowState(boolean bDefault) {
        return mSet.getBoolean(FOLLOW_KEY + m_nType, bDefault);
    }

    public void saveFollowState(boolean bFollow) {
        mEditor.putBoolean(FOLLOW_KEY + m_nType, bFollow).commit();
    }

    public boolean getBindState(boolean bDefault) {
        // Bind state is stored under the "type" prefix, not under a key named after binding.
        return mSet.getBoolean(TYPE_KEY + m_nType, bDefault);
    }

    public void saveBindState(boolean bBind) {
        mEditor.putBoolean(TYPE_KEY + m_nType, bBind).commit();
    }

    public String getUserNick() {
        // Returns null when no nickname has been saved for the current type.
        return mSet.getString(NICK_KEY + m_nType, null);
    }

    public void saveUserNick(String sNick) {
        mEditor.putString(NICK_KEY + m_nType, sNick).commit();
    }

    public boolean containsFollowState() {
        return mSet.contains(FOLLOW_KEY + m_nType);
    }

    public boolean getFollowState(int nType, boolean bDefault) {
        return mSet.getBoolean(FOLLOW_KEY + nType, bDefault);
    }

    public void saveFollowState(int nType, boolean bFollow) {
        mEditor.putBoolean(FOLLOW_KEY + nType, bFollow).commit();
    }

    public boolean getBindState(int nType, boolean bDefault) {
        return mSet.getBoolean(TYPE_KEY + nType, bDefault);
    }

    public void saveBindState(int nType, boolean bBind) {
        mEditor.putBoolean(TYPE_KEY + nType, bBind).commit();
    }

    public String getUserNick(int nType) {
        return mSet.getString(NICK_KEY + nType, null);
    }

    public void saveUserNick(int nType, String sNick) {
        mEditor.putString(NICK_KEY + nType, sNick).commit();
    }

    public void removeUserNick(int nType) {
        String sKey = NICK_KEY + nType;
        // The remove and commit happen only when the key exists, so a missing key writes nothing.
        if (mSet.contains(sKey)) {
            mEditor.remove(sKey).commit();
        }
    }

    public void removeFollowState(int nType) {
        String sKey = FOLLOW_KEY + nType;
        if (mSet.contains(sKey)) {
            mEditor.remove(sKey).commit();
        }
    }

    public boolean containsFollowState(int nType) {
        return mSet.contains(FOLLOW_KEY + nType);
    }
}
