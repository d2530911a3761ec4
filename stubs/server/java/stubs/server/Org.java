/*
 * Stand-in organisation data, not a real directory: units, departments, users (one entry per
 * person in a unit, each with its own OAP uid), the rights of each role, groups (projects) and each
 * person's recent contacts, read from stubs/server/org.json (system property stubs.org names
 * another file). The OAP, todo and team stand-ins answer from it and keep what the app adds
 * (units, members, projects, deleted contacts) in memory until the servers stop. The people of the
 * file are passport accounts: SignIn gets them when the data is read.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Org {
	final SignIn signIn;
	final JSONObject roles;
	final JSONArray units, depts, users, groups, contacts;

	Org(SignIn signIn) {
		this.signIn = signIn;
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.org",
					"stubs/server/org.json"))), StandardCharsets.UTF_8));
			roles = data.getJSONObject("roles");
			units = data.getJSONArray("units");
			depts = data.getJSONArray("depts");
			users = data.getJSONArray("users");
			groups = data.getJSONArray("groups");
			contacts = data.getJSONArray("contacts");
			for (JSONObject u : list(users)) {
				SignIn.Account a = signIn.account(u.getString("account"));
				if (a == null)
					a = signIn.addAccount(u.getString("account"), u.getString("password"), false, u.getString("username"), false);
				u.put("uap_uid", a.uid);
			}
		} catch (Exception e) {
			throw new IllegalStateException("stand-in organisation data", e);
		}
	}

	static List<JSONObject> list(JSONArray a) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	/** The first entry whose field has this value, or null. */
	static JSONObject find(JSONArray a, String field, long value) throws Exception {
		for (JSONObject o : list(a))
			if (o.optLong(field) == value)
				return o;
		return null;
	}

	/** The next free value of a numeric field. */
	static long next(JSONArray a, String field) throws Exception {
		long max = 0;
		for (JSONObject o : list(a))
			max = Math.max(max, o.optLong(field));
		return max + 1;
	}

	/** The person's entries in the units he belongs to. */
	public synchronized List<JSONObject> memberships(long uapUid) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject u : list(users))
			if (u.getLong("uap_uid") == uapUid)
				l.add(u);
		return l;
	}

	/** The person's entry in a unit, or null. */
	public synchronized JSONObject member(long uapUid, long unitid) throws Exception {
		for (JSONObject u : memberships(uapUid))
			if (u.getLong("unitid") == unitid)
				return u;
		return null;
	}

	public synchronized JSONObject user(long oapUid) throws Exception {
		return find(users, "uid", oapUid);
	}

	public synchronized JSONObject unit(long unitid) throws Exception {
		return find(units, "unitid", unitid);
	}

	public synchronized JSONObject group(long gid) throws Exception {
		return find(groups, "gid", gid);
	}

	/** True if the entry's role has the right "code:appid". */
	public synchronized boolean can(JSONObject member, String right) throws Exception {
		JSONArray r = roles.optJSONArray(member.optString("role"));
		for (int i = 0; r != null && i < r.length(); i++)
			if (r.getString(i).equals(right))
				return true;
		return false;
	}

	/** A new unit with its creator as admin; returns the creator's entry in it. */
	public synchronized JSONObject addUnit(String name, long uapUid, String username) throws Exception {
		long unitid = next(units, "unitid");
		units.put(new JSONObject().put("unitid", unitid).put("name", name).put("shortname", name)
				.put("unitcode", "U" + unitid).put("master", username).put("contact", username).put("updatetime", now()));
		return addUser(unitid, signIn.account(uapUid).username, uapUid, username, "admin");
	}

	/** A person joins a unit outside any department (depts 0). */
	public synchronized JSONObject addUser(long unitid, String account, long uapUid, String username, String role) throws Exception {
		JSONObject u = new JSONObject().put("uid", next(users, "uid")).put("unitid", unitid).put("account", account)
				.put("uap_uid", uapUid).put("username", username).put("spell1", "").put("spell2", "").put("duty", "")
				.put("depts", new JSONArray().put(0)).put("role", role).put("updatetime", now());
		users.put(u);
		return u;
	}

	public synchronized JSONObject addGroup(long unitid, long creator, String name, String descript) throws Exception {
		JSONObject g = new JSONObject().put("gid", next(groups, "gid")).put("momoid", next(groups, "momoid"))
				.put("unitid", unitid).put("gname", name).put("descript", descript).put("project", 1)
				.put("creatorid", creator).put("members", new JSONArray().put(creator)).put("updatetime", now());
		groups.put(g);
		return g;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
