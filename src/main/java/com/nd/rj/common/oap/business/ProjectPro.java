/*
 * Wraps the ProjectCom calls for creating a project and adding members, copying the server
 * response into errMsg when a call fails, and reads the cached groups of a unit from tb_group_info
 * through CfgDBHelper. getInstance creates the singleton lazily and keeps the first Context.
 */
package com.nd.rj.common.oap.business;

import android.content.Context;
import android.database.Cursor;

import com.nd.rj.common.oap.communication.ProjectCom;
import com.nd.rj.common.oap.dbreposit.CfgDBHelper;
import com.nd.rj.common.oap.entity.OapGroupInfo;
import com.nd.rj.common.oap.entity.ProjectInfo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectPro {
	private Context mContext;
	private static ProjectPro mAtom;

	public static ProjectPro getInstance(Context ctx) {
		if (mAtom == null)
			mAtom = new ProjectPro(ctx);
		return mAtom;
	}

	private ProjectPro(Context ctx) {
		mContext = ctx;
	}

	/**
	 * errMsg is emptied first; on success the returned oapid and momoid plus the given name and
	 * description are written into pi, otherwise the raw response is copied into errMsg. A JSON
	 * error is only printed and the code from addProject is returned.
	 */
	public int AddProject(String proName, String descript, int unitid,
			long uid, ProjectInfo pi, StringBuilder errMsg) {
		int ireturn = 0;
		try {
			errMsg.delete(0, errMsg.length());
			StringBuilder receive = new StringBuilder();
			ireturn = ProjectCom.getInstance(mContext).addProject(unitid, uid,
					proName, descript, receive);
			if (ireturn == 0) {
				JSONObject json = new JSONObject(receive.toString());
				pi.oapid = json.getLong("oapid");
				pi.momoid = json.getLong("momoid");
				pi.descript = descript;
				pi.name = proName;
			} else {
				errMsg.append(receive);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * errMsg is emptied first and receives the server response only when the call returns nonzero.
	 */
	public int AddProjectMember(long unitid, long uid, long projectid,
			long[] userid, StringBuilder errMsg) {
		errMsg.delete(0, errMsg.length());
		StringBuilder receive = new StringBuilder();
		int ireturn = ProjectCom.getInstance(mContext).addProjectMember(unitid,
				uid, projectid, userid, receive);
		if (ireturn != 0) {
			errMsg.append(receive);
		}
		return ireturn;
	}

	/**
	 * Appends every cached group of the unit to pList without clearing it first and returns 0
	 * whenever it completes; the cursor is closed in finally.
	 */
	public int GetProjectsByUnitid(long unitid, ArrayList<OapGroupInfo> pList) {
		int ireturn = 0;

		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select * from tb_group_info ");
		sqlcmd.append(" where unitid = ").append(unitid);

		Cursor cur = null;
		try {
			cur = CfgDBHelper.getInstance().querySql(sqlcmd.toString());
			if (cur != null && cur.getCount() > 0) {
				while (cur.moveToNext()) {
					OapGroupInfo p = new OapGroupInfo();
					p.LoadFormCursor(cur);
					pList.add(p);
				}
			}
		} finally {
			if (cur != null) {
				CfgDBHelper.closeCursor(cur);
			}
		}
		return ireturn;
	}
}
