/*
 * Business layer for the OAP module: each method fetches data through OapCom, parses the JSON text
 * left in a StringBuilder into entity lists, and the sync methods write the result into the local
 * cache through OperOap, OperProject or CfgDBHelper. Methods return 0 on success, otherwise a code
 * from OapCom, NdOapManagePro or the cache, or a string resource id such as nd_json_error or
 * oap_no_data. OapSyn, SyncAllProject and GetGroupMembers first switch the server-side user with
 * ChangeUser or changeUser and only then fetch. Requests take the session from the user held by
 * NdOapManagePlatform, so a user must be set there before these calls.
 */
package com.nd.rj.common.oap.business;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;

import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.oap.NdOapManagePlatform;
import com.nd.rj.common.oap.NdOapManagePro;
import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.atomoperation.OperOap;
import com.nd.rj.common.oap.atomoperation.OperProject;
import com.nd.rj.common.oap.communication.OapCom;
import com.nd.rj.common.oap.dbreposit.CfgDBHelper;
import com.nd.rj.common.oap.entity.BindUser;
import com.nd.rj.common.oap.entity.OapDept;
import com.nd.rj.common.oap.entity.OapGroupInfo;
import com.nd.rj.common.oap.entity.OapImage;
import com.nd.rj.common.oap.entity.OapUnit;
import com.nd.rj.common.oap.entity.OapUser;
import com.nd.rj.common.oap.entity.project.MemberInfo;
import com.nd.rj.common.util.http.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OapPro {
	private static OapPro mAtom;
	private Context mContext;
	private final static String TAG = "OAPPRO";

	/**
	 * Lazily created singleton without synchronization; the Context passed on the first call is
	 * kept, and ctx arguments on later calls are ignored.
	 */
	public static OapPro getInstance(Context ctx) {
		if (mAtom == null)
			mAtom = new OapPro(ctx);
		return mAtom;
	}

	private OapPro(Context ctx) {
		mContext = ctx;
	}

	// 获取所有单位
	public int GetUnit(ArrayList<OapUnit> unitList) {
		// Returns the whole unit tree flattened depth-first, with top-level units given parent id
		// 0; a JSON error on the top-level parse returns nd_json_error, while errors deeper in the
		// tree are only printed by getUnitByJson.
		int ireturn = 0;
		StringBuilder receive = new StringBuilder();
		ireturn = OapCom.getInstance(mContext).GetUnit(receive);
		if (ireturn == 0) {
			try {
				JSONObject json = new JSONObject(receive.toString());
				OapPro.getUnitByJson(json, 0, unitList);
			} catch (JSONException e) {
				ireturn = R.string.nd_json_error;
			}
		}
		return ireturn;
	}

	public int GetUnitByUser(ArrayList<OapUnit> unitList, BindUser character) {
		// Unlike GetUnit, only the direct "units" array is read and parentid is left as loaded; a
		// JSON error midway keeps the units already appended to unitList.
		int ireturn = 0;
		StringBuilder receive = new StringBuilder();
		ireturn = OapCom.getInstance(mContext).getUnitInfo(character.unitid,
				NdOapManagePlatform.getInstance().getUser().getSessionId(),
				receive);
		try {
			if (ireturn == 0) {
				JSONObject json = new JSONObject(receive.toString());
				JSONArray jsons = json.getJSONArray("units");
				for (int i = 0; i < jsons.length(); i++) {
					OapUnit unit = new OapUnit();
					unit.LoadFormJson(jsons.getJSONObject(i));
					unitList.add(unit);
				}
			}
		} catch (JSONException e) {
			ireturn = R.string.nd_json_error;
		}
		return ireturn;
	}

	/**
	 * Walks nested "units" arrays pre-order, stamping each unit with its parent's unitid before
	 * recursing into it: a unit A holding unit B appends A with parent pid, then B with parent A's
	 * unitid. A JSON error is printed and ends that branch, leaving what was already appended.
	 */
	public static void getUnitByJson(JSONObject json, long pid,
			ArrayList<OapUnit> unitList) {
		try {
			if (json.has("units")) {
				JSONArray json_array = (JSONArray) json.get("units");
				for (int i = 0; i < json_array.length(); i++) {
					JSONObject obj = (JSONObject) json_array.get(i);
					OapUnit unit = new OapUnit();
					unit.LoadFormJson(obj);
					unit.parentid = pid;
					unitList.add(unit);
					getUnitByJson(obj, unit.unitid, unitList);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pre-order walk over nested "depts" arrays, with string parent ids, so top-level
	 * departments get the pid passed in ("0" from GetDept).
	 */
	public static void getDeptByJson(JSONObject json, String pid, ArrayList<OapDept> deptList) {
		try {
			if (json.has("depts")) {
				JSONArray json_array = (JSONArray) json.get("depts");
				for (int i = 0; i < json_array.length(); i++) {
					JSONObject obj = (JSONObject) json_array.get(i);
					OapDept unit = new OapDept();
					unit.LoadFormJson(obj);
					unit.parent_id = pid;
					deptList.add(unit);
					getDeptByJson(obj, unit.deptid, deptList);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each stage runs only when the previous one returned 0: switch user, download the unit into
	 * unit, then refresh the unit's cached departments and users. The same errMsg builder is
	 * passed to every stage.
	 */
	public int OapSyn(BindUser c, UserInfo u, OapUnit unit,
			StringBuilder errMsg) {
		int ireturn = 0;
		ireturn = NdOapManagePro.getIntance(mContext).ChangeUser(c.unitid,
				c.oap_id, u, errMsg);
		if (ireturn == 0) {
			ireturn = NdOapManagePro.getIntance(mContext).DownUnitInfo(
					NdOapManagePlatform.getInstance().getUser().getSessionId(),
					c.unitid, unit, errMsg);
			// Cached departments and users for the unit are deleted before reloading. Both are
			// fetched and stored even if one fetch fails; the return code is that of the first
			// failing fetch.
			if (ireturn == 0) {
				OperOap.getInstance().UpdateUnit(unit);
				// 部门缓存
				OperOap.getInstance().deleteDept(String.valueOf(c.unitid));
				// 成员缓存
				OperOap.getInstance().deleteUser(String.valueOf(c.unitid));
				ArrayList<OapDept> deptList = new ArrayList<OapDept>();
				ireturn = GetDept(unit.unitid, deptList, errMsg);
				for (OapDept dept : deptList) {
					dept.unitid = String.valueOf(unit.unitid);
					OperOap.getInstance().UpdateDept(dept);
				}
				ArrayList<OapUser> userList = new ArrayList<OapUser>();
				int userRet = getUserAll(unit.unitid, userList, errMsg);
				for (OapUser user : userList) {
					OperOap.getInstance().UpdateUser(user);
				}
				if (ireturn == 0)
					ireturn = userRet;
			}
		}
		return ireturn;
	}

	// DepartmentList
	public int GetDept(long unitId, ArrayList<OapDept> deptList,
			StringBuilder receive) {
		// Fetches only departments newer than the largest cached updatetime for the unit; the raw
		// response is left in receive, which OapSyn passes as its errMsg, and top-level
		// departments get parent id "0".
		int ireturn = 0;
		long updatetime = OperOap.getInstance().GetMaxOapVersion(
				"tb_oapdept", unitId, "updatetime");
		ireturn = OapCom.getInstance(mContext).GetDepts(
				unitId,
				"0",
				NdOapManagePlatform.getInstance().getUser().getSessionId(), 1,
				updatetime, receive);
		if (ireturn == 0) {
			try {
				JSONObject json = new JSONObject(receive.toString());
				getDeptByJson(json, "0", deptList);
			} catch (JSONException e) {
				ireturn = R.string.nd_json_error;
			}
		}
		return ireturn;
	}

	// get userList
	public int getUserAll(long unitid, ArrayList<OapUser> userlist,
			StringBuilder receive) {
		// Pages through the unit's users 20 at a time; total starts at 1 so the first request is
		// always made, and the loop ends once start reaches the server's total, on a request
		// error, or on a JSON error. For total 45, requests go out at start 0, 20 and 40.
		int ireturn = 0;
		int start = 0;
		int total = 1;// 总数默认为1
		long updatetime = OperOap.getInstance().GetMaxOapVersion(
				"tb_oapuser", unitid, "updatetime");
		while (total > start) {
			ireturn = OapCom.getInstance(mContext).GetAllUsers(unitid, null,
					start, 20, updatetime, receive);
			if (ireturn == 0) {
				try {
					JSONObject json = new JSONObject(receive.toString());
					total = json.getInt("total");
					if (total != 0) {// 如果这次读到了数据
						JSONArray json_array = json.getJSONArray("users");
						for (int i = 0; i < json_array.length(); i++) {
							JSONObject obj = json_array.getJSONObject(i);
							String str = "depts";
							JSONArray depts = obj.getJSONArray(str);
							for (int j = 0; j < depts.length(); j++) {
								// Each department id in a user's "depts" array yields its own
								// OapUser copy carrying that single id, so a user in three
								// departments adds three entries.
								int dept = (Integer) depts.get(j);
								OapUser user = new OapUser();
								user.LoadFormJson(obj);
								user.unitid = String.valueOf(unitid);
								user.depts = String.valueOf(dept);
								// The last user's updatetime becomes the lower bound sent with the
								// next page request.
								updatetime = user.updatetime;
								userlist.add(user);
							}

						}
						// The offset advances by the number of users on the page, not by the
						// per-department entries added to the list.
						start += json_array.length();
					}
				} catch (JSONException e) {
					ireturn = R.string.nd_json_error;
					break;
				}
			} else {
				break;
			}
		}
		return ireturn;
	}

	/**
	 * Refreshes cached avatars for every cached user of the unit, asking the server for image info
	 * in batches of 50 uids; the returned code is that of the last batch request, and 0 when no
	 * users are cached.
	 */
	public int oapIconSyn(long unitid) {
		int ireturn = 0;
		StringBuilder receive = new StringBuilder();
		ArrayList<OapUser> userList = new ArrayList<OapUser>();
		OperOap.getInstance().selectUserByUnit(userList,unitid);
		if (!userList.isEmpty()) {
			int listSize = userList.size();
			// Batch count is the ceiling of listSize/50: 120 users gives per 2, then 100 < 120
			// raises it to 3, covering indexes 0-49, 50-99 and 100-119.
			int per = listSize/50;
			per = (per*50)<listSize ? per + 1 : per;
			for (int k = 1; k <= per; k++) {
				int count = k*50;
				count = count > listSize ? listSize : count;
				StringBuffer uids = new StringBuffer("");
				for (int i = (k-1)*50; i < count; i++) {
					// The uid list sent to getImage is comma separated and ends with a trailing
					// comma.
					uids.append(userList.get(i).uid).append(",");
				}
				// receive is emptied before each batch so leftover text from the previous batch is
				// not parsed again.
				receive.delete(0, receive.length());
				ireturn = OapCom.getInstance(mContext).getImage(
						uids.toString(), receive);
				if (ireturn == 0) {
					try {
						JSONArray jsons = new JSONArray(receive.toString());
						for (int i = 0; i < jsons.length(); i++) {
							JSONObject obj = jsons.getJSONObject(i);
							String uid = (String) obj.get("uid");
							String url = (String) obj.get("url");
							int updatetime = (Integer) obj.get("updatetime");
							OapImage image = new OapImage();
							image.uid = uid;
							OperOap.getInstance().selectImageById(image);
							// Downloads when no file is recorded for the uid or the server's
							// updatetime is newer than the cached one; the file is saved as <Face
							// folder><uid>.png and the record is written only after a successful
							// download.
							if (image.path.equals("")
									|| image.updatetime < updatetime) {
								StringBuilder path = new StringBuilder();
								if (_getFacePath(path) == 0) {
									String folder = path.toString();
									path.append(uid).append(".")
											.append("png");
									// The canonical target must lie inside the Face folder, so a
									// uid whose path resolves elsewhere, for example one
									// containing "..", is skipped.
									if (_isInFolder(folder, path.toString())
											&& HttpRequest.getInstance(mContext)
											.doDownFile(url,
													new File(path.toString())) == 0) {
										image.updatetime = updatetime;
										image.path = path.toString();
										OperOap.getInstance()
												.InsertImage(image);
									}
								}
							} else if (!image.path.equals("")) {
								File file = new File(image.path);
								if (!file.exists()) {
									StringBuilder path = new StringBuilder();
									if (_getFacePath(path) == 0) {
										String folder = path.toString();
										path.append(uid).append(".")
												.append("png");
										if (_isInFolder(folder, path.toString())
												&& HttpRequest
												.getInstance(mContext)
												.doDownFile(url,
														new File(path
																.toString())) == 0) {
											image.updatetime = updatetime;
											image.path = path.toString();
											OperOap.getInstance().InsertImage(
													image);
										}
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			return ireturn;
		} else
			return 0;
	}

	/**
	 * Compares canonical paths with a trailing separator so a sibling folder sharing the prefix,
	 * such as FaceX next to Face, does not count as inside; any IOException counts as outside.
	 */
	private static boolean _isInFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Rewrites sbPath to "<external cache dir>/Face/", creating the folder if absent, and returns
	 * 0; when external storage is not mounted or any exception occurs it returns
	 * nd_sdcard_not_found.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private int _getFacePath(StringBuilder sbPath) {
		int ireturn = R.string.nd_sdcard_not_found;
		try {
			sbPath.delete(0, sbPath.length());
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				String path = mContext.getExternalCacheDir().getAbsolutePath();
				sbPath.append(path);
				sbPath.append("/Face/");
				File file = new File(sbPath.toString());
				if (!file.exists())
					file.mkdir();
				ireturn = 0;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return ireturn;
	}

	/**
	 * Fills cList with the cached bind users of userid in unitid order and pList with a parallel
	 * list, so pList.get(i) holds the cached groups of cList.get(i); both lists are cleared first,
	 * and the method returns 0 whenever it completes.
	 */
	public int GetProjectInfo(long userid, ArrayList<BindUser> cList,
			ArrayList<ArrayList<OapGroupInfo>> pList) {
		int ireturn = 0;

		cList.clear();
		pList.clear();

		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select * from tb_binduser ");
		sqlcmd.append(" where uid = ").append(userid);
		sqlcmd.append(" order by unitid");
		Cursor cur = null;
		try {
			cur = CfgDBHelper.getInstance().querySql(sqlcmd.toString());
			if (cur != null && cur.getCount() > 0) {
				while (cur.moveToNext()) {
					BindUser bindUser = new BindUser();
					bindUser.LoadFormCursor(cur);
					cList.add(bindUser);
					ArrayList<OapGroupInfo> ppList = new ArrayList<OapGroupInfo>();
					_getProjectByUnit(bindUser, ppList);
					pList.add(ppList);
				}
			}
		} finally {
			if (cur != null) {
				CfgDBHelper.closeCursor(cur);
			}
		}
		return ireturn;
	}

	/**
	 * Appends cached groups matching both the bind user's uid and unitid; the cursor is closed in
	 * finally even if loading a row throws.
	 */
	private void _getProjectByUnit(BindUser bindUser,
			ArrayList<OapGroupInfo> pList) {
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select * from tb_group_info ");
		sqlcmd.append(" where userid = ").append(bindUser.uid);
		sqlcmd.append(" and unitid = ").append(bindUser.unitid);
		sqlcmd.append(" order by unitid");

		Cursor cur = null;
		try {
			cur = CfgDBHelper.getInstance().querySql(sqlcmd.toString());
			if (cur != null && cur.getCount() > 0) {
				while (cur.moveToNext()) {
					OapGroupInfo group = new OapGroupInfo();
					group.LoadFormCursor(cur);
					pList.add(group);
				}
			}
		} finally {
			if (cur != null) {
				CfgDBHelper.closeCursor(cur);
			}
		}
	}

	/**
	 * Pages through the bind user's projects from GetProjectLists, whose response is read back
	 * from errMsg, and inserts or updates each one in the project cache, tagged with the platform
	 * user's UAP uid and the bind user's unit. The first failing cache write returns its code at
	 * once; a server total of 0 returns oap_no_data.
	 */
	public int DownProjectInfo(String sid, BindUser c, StringBuilder errMsg) {
		int ireturn = 0;
		int start = 0;
		int total = 1;// 总数默认为1
		while (total > start) {
			ireturn = OapCom.getInstance(mContext).GetProjectLists(start, sid,
					c.oap_id, errMsg);
			if (ireturn == 0) {
				try {
					JSONObject json = new JSONObject(errMsg.toString());
					total = json.getInt("total");
					if (total != 0) {
						JSONArray json_array = null;
						String array = "data";

						json_array = json.getJSONArray(array);

						for (int i = 0; i < json_array.length(); i++) {
							JSONObject obj = json_array.getJSONObject(i);

							OapGroupInfo project = new OapGroupInfo();

							project.LoadFormJson(obj);

							project.userid = NdOapManagePlatform.getInstance()
									.getUser().getUapUid();

							// 绑定用户对象
							project.unitname = c.unitname;
							project.unitid = c.unitid;
							if (OperProject.getInstance().isProjectExist(
									project.userid, project.unitid, project.gid))
								ireturn = OperProject.getInstance()
										.UpdateGroup(project);

							else
								ireturn = OperProject.getInstance()
										.InsertGroup(project);

							if (ireturn != 0)
								return ireturn;
						}
						// The offset advances by the number of projects on this page until it
						// reaches total.
						start += json_array.length();
					}
				} catch (JSONException e) {
					ireturn = R.string.nd_json_error;
					break;
				}
			} else
				break;
		}
		// Only a parsed total of 0 gives oap_no_data; a request failing before any parse leaves
		// total at 1 and keeps the request's code.
		if (total == 0) {
			ireturn = R.string.oap_no_data;// 提示无数据
		}
		return ireturn;
	}

	/**
	 * Downloads the bind user list, clears the user's cached projects, then for each bind user
	 * switches the server-side user and downloads its projects. oap_no_data for a bind user counts
	 * as success; any other failure stops the loop, so projects of the remaining bind users are
	 * not downloaded and that code is returned.
	 */
	public int SyncAllProject(UserInfo user, StringBuilder receive) {
		int ireturn = 0;
		// 通过用户获取所有绑定用户
		ArrayList<BindUser> mCharacterList = new ArrayList<BindUser>();
		ireturn = NdOapManagePro.getIntance(mContext).DownBindUserList(
				user.getSessionId(), mCharacterList);
		if (ireturn == 0) {
			ireturn = OperProject.getInstance().ClearProject(user.getUapUid());
			if (ireturn == 0) {
				for (BindUser c : mCharacterList) {
					ireturn = NdOapManagePro.getIntance(mContext).ChangeUser(
							c.unitid, c.oap_id, user, receive);
					if (ireturn == 0) {
						ireturn = DownProjectInfo(user.getSessionId(), c,
								receive);
						if (ireturn == R.string.oap_no_data) {
							ireturn = 0;
						} else if (ireturn != 0) {
							break;
						}
					} else {
						break;
					}
				}
			}
		}
		return ireturn;
	}

	/**
	 * Switches to the given unit and OAP user, then reads the group's members 200 at a time until
	 * a page holds fewer than 200 entries: for 450 members pages of 200, 200 and 50 are read, and
	 * for exactly 400 a third, empty page ends the loop.
	 */
	public int GetGroupMembers(String sid, long oap_id, long unit_id,
			long groupid, ArrayList<MemberInfo> memberList,
			StringBuilder errorMsg) {

		int ireturn = 0;
		StringBuilder receive = new StringBuilder();
		ireturn = OapCom.getInstance(mContext).changeUser(unit_id, oap_id, sid,
				receive);
		if (ireturn == 0) {
			int step = 200;// 一次查询的记录数
			int start = 0;// 开始记录位置
			boolean bcontinue = true;
			JSONObject json = null;
			// memberList is cleared so it holds only the members read by this call.
			if (memberList == null) {
				memberList = new ArrayList<MemberInfo>();
			} else
				memberList.clear();
			while (bcontinue) {
				OapCom.getInstance(mContext).GetProjectMembers(sid,
						groupid, start, step, receive);
				try {
					int asize = 0;

					json = new JSONObject(receive.toString());
					JSONArray array = json.getJSONArray("data");
					asize = array.length();
					for (int i = 0; i < asize; i++) {
						JSONObject json2 = array.getJSONObject(i);
						MemberInfo memberInfo = new MemberInfo();
						memberInfo.LoadFormJson(json2);
						memberList.add(memberInfo);
					}
					if (asize == step)
						bcontinue = true;
					else
						bcontinue = false;
					start += step;
					// A page that parses resets ireturn to 0; a JSON error ends paging with
					// nd_json_error and keeps the members already added.
					ireturn = 0;
				} catch (JSONException e) {
					ireturn = R.string.nd_json_error;
					bcontinue = false;
					e.printStackTrace();
				}
			}
		}
		return ireturn;
	}
}
