package com.nd.rj.common.oap.business;

import android.content.Context;

import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.oap.NdOapManagePlatform;
import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.communication.TodoCom;
import com.nd.rj.common.oap.entity.UseUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class TodoPro {
	private static TodoPro mPro;
	private UserInfo mUser;
	private Context mContext;

	/**
	 * Lazily created without synchronization; the constructor is public, so instances made
	 * directly are separate from this one.
	 */
	public static TodoPro getInstance(Context ctx) {
		if (mPro == null)
			mPro = new TodoPro(ctx);
		return mPro;
	}

	public TodoPro(Context ctx) {
		mContext = ctx;
	}

	public int GetContact(ArrayList<UseUser> useList) {
		mUser = NdOapManagePlatform.getInstance().getUser();
		int result = 0;
		StringBuilder receive = new StringBuilder();
		// Entries whose status is -999 are skipped; each kept contact takes its spellings from
		// "pinyin" and "py" and its uid from the current user's UAP uid. A JSON error returns
		// nd_json_error and keeps contacts already added.
		result = TodoCom.getInstance(mContext).GetContact(mUser, "0", receive);
		try {
			if (result == 0) {
				JSONArray array = new JSONArray(receive.toString());
				for (int i = 0; i < array.length(); i++) {
					if ((Integer) array.getJSONObject(i).get("status") != -999) {
						UseUser use = new UseUser();
						use.LoadFormJson(array.getJSONObject(i));
						use.spell1 = (String) array.getJSONObject(i).get(
								"pinyin");
						use.spell2 = (String) array.getJSONObject(i).get("py");
						use.uid = String.valueOf(mUser.getUapUid());
						useList.add(use);
					}
				}
			}
		} catch (JSONException e) {
			result = R.string.nd_json_error;
		}
		return result;
	}

	// 删除服务器联系人
	public int deleteContactToServer(String id) {
		// Returns DeleteContact's code as is; the response text left in receive is not read.
		mUser = NdOapManagePlatform.getInstance().getUser();
		StringBuilder receive = new StringBuilder();
		int result = 0;
		result = TodoCom.getInstance(mContext).DeleteContact(id, mUser, receive);
		return result;
	}
}
