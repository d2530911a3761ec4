/*
 * Stand-in for the team (project) service at team.example, not the real one: the calls of
 * com.nd.rj.common.oap.communication.ProjectCom. A project is a group of the organisation data
 * (Org), so the OAP stand-in's group/list shows it. uid must be the caller's own entry in the unit
 * (creating), or a member of the project (adding members); the added users must be in the unit.
 * The session is the header Sid of a session SignIn issued, else 401.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamService implements Service {
	private final Org org;

	public TeamService(Org org) {
		this.org = org;
	}

	@Override
	public boolean serve(Call c) throws Exception {
		boolean create = c.path.equals("interface/project/create");
		if (!create && !c.path.matches("interface/project/addmember/?"))
			return false;
		long uap = org.signIn.uidOf(c.exchange.getRequestHeaders().getFirst("Sid"));
		if (uap == 0) {
			c.fail(401, "会话无效，请重新登录");
			return true;
		}
		JSONObject in = c.json();
		long unitid = in.optLong("unitid"), uid = in.optLong("uid");
		JSONObject me = org.member(uap, unitid);
		synchronized (org) {
			if (me == null || me.getLong("uid") != uid) {
				c.fail(403, "您不是该组织的成员");
			} else if (create) {
				String name = in.optString("name").trim();
				if (name.isEmpty()) {
					c.fail(400, "项目名称不能为空");
				} else {
					JSONObject g = org.addGroup(unitid, uid, name, in.optString("descript"));
					c.reply(200, new JSONObject().put("oapid", g.getLong("gid")).put("momoid", g.getLong("momoid")));
				}
			} else {
				JSONObject g = org.group(in.optLong("projectid"));
				JSONArray users = in.getJSONArray("users");
				if (g == null || g.getLong("unitid") != unitid) {
					c.fail(404, "项目不存在");
				} else if (!g.getJSONArray("members").join(",").matches("(.*,)?" + uid + "(,.*)?")) {
					c.fail(403, "您不是该项目的成员");
				} else {
					for (int i = 0; i < users.length(); i++) {
						JSONObject u = org.user(users.getLong(i));
						if (u == null || u.getLong("unitid") != unitid) {
							c.fail(404, "成员不在该组织中");
							return true;
						}
					}
					for (int i = 0; i < users.length(); i++)
						if (!g.getJSONArray("members").join(",").matches("(.*,)?" + users.getLong(i) + "(,.*)?"))
							g.getJSONArray("members").put(users.getLong(i));
					c.reply(200, new JSONObject());
				}
			}
		}
		return true;
	}
}
