/*
 * Stand-in for the OAP organisation service, not the real one: the calls of
 * com.nd.rj.common.oap.communication.OapCom at oap.service.example (session check, bound users,
 * app/isperm, unit info, departments, users, projects), oa.service.example (create a unit) and
 * desk.oa.service.example (add a member). It answers from the organisation data (Org) and keeps
 * what is added. The session is ?sid= (else the header Sid) of a session SignIn issued, else 401;
 * the header OapId picks which of the person's entries (units) is current, else his first one.
 * app/isperm answers from the rights of that entry's role; adding a member needs the same right.
 * group/members pages a project's members (its creator has grade 3) to a member of it.
 * Lists are always whole (updatetime is not used to send only changes).
 */
package stubs.server;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class OapService implements Service {
	/** The right to add members, as the app asks app/isperm for it (NdOapManagePro.GetAuth). */
	private static final String ADD_MEMBER = "Z010:11";
	private static final Set<String> PATHS = Set.of("passport/check", "user/list", "app/isperm", "unit/info",
			"unit/depts", "unit/deptusers", "group/list", "group/members", "epajax/apply_for_unit", "staffajax2/staff_add_forjson");
	private final Org org;

	public OapService(Org org) {
		this.org = org;
	}

	@Override
	public boolean serve(Call c) throws Exception {
		if (!PATHS.contains(c.path))
			return false;
		String sid = c.path.equals("passport/check") ? c.json().optString("uap_sid") : c.query.get("sid");
		long uap = org.signIn.uidOf(sid != null ? sid : c.exchange.getRequestHeaders().getFirst("Sid"));
		if (uap == 0) {
			c.fail(401, "会话无效，请重新登录");
			return true;
		}
		List<JSONObject> mine = org.memberships(uap);
		JSONObject me = current(c, mine);
		switch (c.path) {
		case "passport/check":
			c.reply(200, new JSONObject().put("uap_uid", uap));
			break;
		case "user/list": {
			JSONArray binds = new JSONArray();
			for (JSONObject u : mine) {
				JSONObject unit = org.unit(u.getLong("unitid"));
				binds.put(new JSONObject().put("unitid", u.getLong("unitid")).put("uid", u.getLong("uid"))
						.put("duty", u.optString("duty")).put("username", u.getString("username"))
						.put("unitname", unit.getString("name")).put("unit_areacode", unit.optString("unit_areacode")));
			}
			c.reply(200, new JSONObject().put("uap_uid", uap).put("bind_users", binds));
			break;
		}
		case "app/isperm":
			if (me == null)
				c.fail(403, "您还不是任何组织的成员");
			else
				c.reply(200, new JSONObject().put("perm", org.can(me, c.query.get("code") + ":" + c.query.get("appid")) ? 1 : 0));
			break;
		case "unit/info":
		case "unit/depts":
		case "unit/deptusers": {
			long unitid = Long.parseLong(c.query.getOrDefault("unitid", "0"));
			JSONObject unit = org.unit(unitid);
			if (unit == null)
				c.fail(404, "组织不存在");
			else if (org.member(uap, unitid) == null)
				c.fail(403, "您不是该组织的成员");
			else if (c.path.equals("unit/info"))
				c.reply(200, new JSONObject().put("units", new JSONArray().put(unitInfo(unit))));
			else if (c.path.equals("unit/depts"))
				c.reply(200, depts(unitid, Long.parseLong(c.query.getOrDefault("deptid", "0"))));
			else
				c.reply(200, users(unitid, Integer.parseInt(c.query.getOrDefault("pos", "0")),
						Integer.parseInt(c.query.getOrDefault("size", "20"))));
			break;
		}
		case "group/list": {
			JSONArray data = new JSONArray();
			int start = Integer.parseInt(c.query.getOrDefault("start", "0")), total = 0;
			for (JSONObject g : Org.list(org.groups)) {
				if (me == null || g.getLong("unitid") != me.getLong("unitid") || !has(g.getJSONArray("members"), me.getLong("uid"))
						|| ("1".equals(c.query.get("isproject")) && g.optInt("project") != 1))
					continue;
				if (total++ >= start && data.length() < 20)
					data.put(new JSONObject().put("gid", g.getLong("gid")).put("gname", g.getString("gname"))
							.put("membernum", g.getJSONArray("members").length()).put("creatorid", g.getLong("creatorid"))
							.put("unitid", g.getLong("unitid")).put("project", g.optInt("project"))
							.put("updatetime", g.optLong("updatetime")));
			}
			c.reply(200, new JSONObject().put("total", total).put("data", data));
			break;
		}
		case "group/members": {
			JSONObject g = org.group(Long.parseLong(c.query.getOrDefault("gid", "0")));
			if (g == null || me == null || g.getLong("unitid") != me.getLong("unitid")) {
				c.fail(404, "项目不存在");
				break;
			}
			JSONArray ids = g.getJSONArray("members"), data = new JSONArray();
			if (!has(ids, me.getLong("uid"))) {
				c.fail(403, "您不是该项目的成员");
				break;
			}
			int size = Integer.parseInt(c.query.getOrDefault("size", "20"));
			for (int i = Integer.parseInt(c.query.getOrDefault("start", "0")); i < ids.length() && data.length() < size; i++) {
				JSONObject u = org.user(ids.getLong(i));
				data.put(new JSONObject().put("uid", u.getLong("uid")).put("gid", g.getLong("gid")).put("nick", u.getString("username"))
						.put("grade", u.getLong("uid") == g.getLong("creatorid") ? 3 : 1).put("updatetime", u.optLong("updatetime")));
			}
			c.reply(200, new JSONObject().put("total", ids.length()).put("data", data));
			break;
		}
		case "epajax/apply_for_unit": {// 创建组织，创建者为管理员
			JSONObject in = c.json();
			String name = in.optString("unit_name").trim();
			if (name.isEmpty()) {
				c.fail(400, "组织名称不能为空");
				break;
			}
			SignIn.Account a = org.signIn.account(uap);
			String admin = in.optString("admin_name");
			admin = !admin.isEmpty() ? admin : a.nickname != null && !a.nickname.isEmpty() ? a.nickname : a.username;
			JSONObject manager = org.addUnit(name, uap, admin);
			c.reply(200, new JSONObject().put("unit_id", manager.getLong("unitid")).put("manager_id", manager.getLong("uid")));
			break;
		}
		case "staffajax2/staff_add_forjson": {// 添加成员，autouap时为新成员开通行证帐号
			JSONObject in = c.json();
			JSONObject adder = org.user(in.optLong("uid"));
			String account = in.optString("uap_account").trim(), name = in.optString("username").trim();
			if (adder == null || adder.getLong("uap_uid") != uap)
				c.fail(403, "身份无效");
			else if (!org.can(adder, ADD_MEMBER))
				c.fail(403, "您没有添加成员的权限");
			else if (account.isEmpty() || name.isEmpty())
				c.fail(400, "姓名和联系方式不能为空");
			else {
				SignIn.Account a = org.signIn.account(account);
				if (a == null && in.optBoolean("autouap"))
					a = org.signIn.addAccount(account, Long.toHexString(Double.doubleToLongBits(Math.random())), false, name,
							account.matches("\\d+"));
				if (a != null && org.member(a.uid, adder.getLong("unitid")) != null)
					c.fail(409, "该成员已在组织中");
				else
					c.reply(200, new JSONObject().put("uid", org.addUser(adder.getLong("unitid"), account, a == null ? 0 : a.uid,
							name, "member").getLong("uid")));
			}
			break;
		}
		}
		return true;
	}

	/** The entry the header OapId names, if it is one of the person's; else his first; null if he has none. */
	private static JSONObject current(Call c, List<JSONObject> mine) throws Exception {
		String oapId = c.exchange.getRequestHeaders().getFirst("OapId");
		for (JSONObject u : mine)
			if (String.valueOf(u.getLong("uid")).equals(oapId))
				return u;
		return mine.isEmpty() ? null : mine.get(0);
	}

	private static boolean has(JSONArray a, long v) throws Exception {
		for (int i = 0; i < a.length(); i++)
			if (a.getLong(i) == v)
				return true;
		return false;
	}

	/** Every field the app reads from unit/info (NdOapManagePro.DownUnitInfo), "" or 0 where the data has none. */
	private static JSONObject unitInfo(JSONObject unit) throws Exception {
		JSONObject o = new JSONObject();
		for (String k : new String[] { "addr", "unitcode", "email", "name", "shortname", "master", "contact", "telephone",
				"intro", "postcode", "fax", "site", "config" })
			o.put(k, unit.optString(k));
		for (String k : new String[] { "unitid", "parentid", "unittype", "seq", "updatetime", "updatetime2", "updatetime3" })
			o.put(k, unit.optLong(k));
		return o;
	}

	/** The departments under a parent, each with its own "depts" below it. */
	private JSONObject depts(long unitid, long parent) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject d : Org.list(org.depts))
			if (d.getLong("unitid") == unitid && d.getLong("parentid") == parent)
				a.put(depts(unitid, d.getLong("deptid")).put("deptid", d.getLong("deptid")).put("deptname", d.getString("deptname"))
						.put("updatetime", d.optLong("updatetime")));
		return new JSONObject().put("depts", a);
	}

	/** A page of the unit's people; each with the departments he is in (0 for none). */
	private JSONObject users(long unitid, int pos, int size) throws Exception {
		JSONArray page = new JSONArray();
		int total = 0;
		for (JSONObject u : Org.list(org.users)) {
			if (u.getLong("unitid") != unitid)
				continue;
			if (total++ >= pos && page.length() < size) {
				JSONObject o = new JSONObject();
				for (String k : new String[] { "uid", "uap_uid", "username", "spell1", "spell2", "duty", "depts", "updatetime" })
					o.put(k, u.get(k));
				page.put(o);
			}
		}
		return new JSONObject().put("total", total).put("users", page);
	}
}
