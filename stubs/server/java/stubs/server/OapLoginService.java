/*
 * Stand-in for the OAP passport login at oap.service.example, not the real one: the ticket and
 * cookie logins of com.nd.rj.common.login.communication.OapCom. It knows the UAP tickets and the 91
 * cookies that SignIn issued and answers with a new UAP session. The stand-in keeps one id per
 * person, so the OAP uid is the UAP uid; the unit is the one the app asks for (0 when none).
 */
package stubs.server;

import org.json.JSONObject;

public class OapLoginService implements Service {
	private final SignIn signIn;

	public OapLoginService(SignIn signIn) {
		this.signIn = signIn;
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
			JSONObject out = new JSONObject().put("uap_sid", signIn.newSession(uid)).put("uap_uid", uid)
					.put("uid", uid).put("unitid", in.optInt("unitid"));
			if (byCookie)
				out.put("ticket", signIn.newTicket(uid, blowfish)).put("isphone", signIn.account(uid).phone ? 1 : 0);
			c.reply(200, out);
		}
		return true;
	}
}
