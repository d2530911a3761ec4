/*
 * Stand-in for the OAP passport login at oap.service.example, not the real one: the ticket and
 * cookie logins of com.nd.rj.common.login.communication.OapCom. It knows the UAP tickets and the 91
 * cookies that SignIn issued and answers with a new UAP session, and with the person's OAP uid and
 * unit from the organisation data: the unit the app asks for, else his first (0 and 0 when he is in none).
 */
package stubs.server;

import org.json.JSONObject;

public class OapLoginService implements Service {
	private final SignIn signIn;
	private final Org org;

	public OapLoginService(SignIn signIn, Org org) {
		this.signIn = signIn;
		this.org = org;
	}

	@Override
	public boolean serve(Call c) throws Exception {
		boolean byCookie = c.path.equals("passport/logincookie");
		if (!byCookie && !c.path.equals("passport/loginticket"))
			return false;
		JSONObject in = c.json();
		String blowfish = in.optString("blowfish");
		long uid = byCookie ? signIn.cookieUid(in.optString("cookie")) : signIn.ticketUid(in.optString("ticket"), blowfish);
		if (uid == 0) {
			c.fail(404, byCookie ? "cookie无效" : "票据不存在");
		} else if (uid < 0) {
			c.fail(403, "票据无效");
		} else {
			JSONObject member = org.member(uid, in.optLong("unitid"));
			if (member == null && !org.memberships(uid).isEmpty())
				member = org.memberships(uid).get(0);
			JSONObject out = new JSONObject().put("uap_sid", signIn.newSession(uid)).put("uap_uid", uid)
					.put("uid", member == null ? 0 : member.getLong("uid"))
					.put("unitid", member == null ? 0 : member.getInt("unitid"));
			if (byCookie)
				out.put("ticket", signIn.newTicket(uid, blowfish)).put("isphone", signIn.account(uid).phone ? 1 : 0);
			c.reply(200, out);
		}
		return true;
	}
}
