/*
 * Stand-in for the UAP account service at uap.example, not the real one: the calls of
 * com.nd.rj.common.login.communication.uapCom that LoginPro makes. It keeps the accounts it is
 * given (e-mail or phone registration) and issues sessions and tickets (SignIn).
 */
package stubs.server;

import org.json.JSONObject;

public class UapService implements Service {
	private final SignIn signIn;

	public UapService(SignIn signIn) {
		this.signIn = signIn;
	}

	@Override
	public boolean serve(Call c) throws Exception {
		String p = c.path;
		if (p.equals("user")) {// 邮箱注册
			JSONObject in = c.json();
			SignIn.Account a = signIn.addAccount(in.getString("username"), in.getString("password"),
					"1".equals(in.optString("rsa")), in.optString("nickname"), false);
			if (a == null)
				c.fail(409, "帐号已存在");
			else
				c.reply(201, login(a.uid, in.optString("blowfish")).put("username", a.username));
		} else if (p.equals("ndsoap/alias_sendcode")) {
			String phone = c.json().getString("phone");
			if (signIn.account(phone) != null) {
				c.fail(206, "该手机号已注册");
			} else {
				signIn.sendCode(phone);
				c.reply(200, new JSONObject());
			}
		} else if (p.equals("ndsoap/alias_regphone")) {// 手机注册
			JSONObject in = c.json();
			String phone = in.getString("phone");
			SignIn.Account a = null;
			if (!signIn.useCode(phone, in.optString("verifycode")))
				c.reply(204, "");
			else if ((a = signIn.addAccount(phone, in.getString("password"), "1".equals(in.optString("rsa")),
					in.optString("nickname"), true)) == null)
				c.fail(409, new JSONObject().put("binderr", "该手机号已注册").toString());
			else
				c.reply(201, login(a.uid, in.optString("blowfish")));
		} else if (p.equals("login/ticket")) {
			JSONObject in = c.json();
			long uid = signIn.ticketUid(in.optString("ticket"), in.optString("blowfish"));
			if (uid == 0)
				c.fail(404, "票据不存在");
			else if (uid < 0)
				c.fail(403, "票据无效");
			else
				c.reply(200, new JSONObject().put("uid", uid).put("sid", signIn.newSession(uid)));
		} else if (p.equals("login/cookie")) {
			JSONObject in = c.json();
			long uid = signIn.cookieUid(in.optString("cookie"));
			if (uid == 0)
				c.fail(404, "cookie无效");
			else
				c.reply(200, login(uid, in.optString("blowfish")));
		} else if (p.equals("checksession")) {
			long uid = signIn.uidOf(c.query.get("sid"));
			if (uid == 0)
				c.fail(401, "会话无效");
			else
				c.reply(200, new JSONObject().put("uid", uid));
		} else if (p.matches("user/\\d+")) {
			SignIn.Account a = signIn.account(Long.parseLong(p.substring(5)));
			if (signIn.uidOf(c.query.get("sid")) == 0)
				c.fail(401, "会话无效");
			else if (a == null)
				c.fail(404, "用户不存在");
			else
				c.reply(200, new JSONObject().put("uid", a.uid).put("username", a.username).put("nickname", a.nickname));
		} else if (p.matches("logout/\\d+")) {
			signIn.endSession(c.query.get("sid"));
			c.reply(200, new JSONObject());
		} else {
			return false;
		}
		return true;
	}

	/** A new session, and a ticket bound to the app's blowfish. */
	private JSONObject login(long uid, String blowfish) throws Exception {
		return new JSONObject().put("uid", uid).put("sid", signIn.newSession(uid)).put("ticket", signIn.newTicket(uid, blowfish));
	}
}
