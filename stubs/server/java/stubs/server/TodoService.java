/*
 * Stand-in for the todo service's contacts at todo.example, not the real one: the calls of
 * com.nd.rj.common.oap.communication.TodoCom. contact/get answers the person's recent contacts
 * from the organisation data (Org; a contact that names an OAP user gets that user's ids, unit and
 * the owner's entry in that unit as reporter); contact/delete marks them deleted (status -999),
 * which the app skips. The session is the header SId of a session SignIn issued, else 401.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

public class TodoService implements Service {
	private final Org org;

	public TodoService(Org org) {
		this.org = org;
	}

	@Override
	public boolean serve(Call c) throws Exception {
		boolean get = c.path.equals("interface/contact/get");
		if (!get && !c.path.equals("interface/contact/delete"))
			return false;
		long uap = org.signIn.uidOf(c.exchange.getRequestHeaders().getFirst("SId"));
		if (uap == 0) {
			c.fail(401, "会话无效，请重新登录");
			return true;
		}
		String owner = org.signIn.account(uap).username;
		JSONArray ids = get ? null : c.json().getJSONArray("id");
		JSONArray out = new JSONArray();
		synchronized (org) {
			for (JSONObject k : Org.list(org.contacts)) {
				if (!k.getString("owner").equals(owner))
					continue;
				for (int i = 0; ids != null && i < ids.length(); i++)
					if (ids.getString(i).equals(k.getString("id")))
						k.put("status", -999).put("version", k.optLong("version") + 1);
				if (get)
					out.put(contact(k));
			}
		}
		c.reply(200, get ? out : new JSONObject());
		return true;
	}

	private JSONObject contact(JSONObject k) throws Exception {
		JSONObject o = new JSONObject().put("id", k.getString("id")).put("name", k.optString("name"))
				.put("contactinfo", k.optString("contactinfo")).put("pinyin", k.optString("pinyin")).put("py", k.optString("py"))
				.put("status", k.optInt("status")).put("weight", k.optLong("weight")).put("version", k.optLong("version"));
		JSONObject u = k.has("user") ? org.user(k.getLong("user")) : null;
		if (u != null) {
			JSONObject me = org.member(org.signIn.account(k.getString("owner")).uid, u.getLong("unitid"));
			o.put("name", u.getString("username")).put("oapid", u.getLong("uid")).put("uapid", u.getLong("uap_uid"))
					.put("unitid", u.getLong("unitid")).put("depts", u.getJSONArray("depts").join(","))
					.put("orgname", org.unit(u.getLong("unitid")).getString("name"))
					.put("reportor_oapid", me == null ? "" : String.valueOf(me.getLong("uid")))
					.put("reportor_name", me == null ? "" : me.getString("username"));
		}
		return o;
	}
}
