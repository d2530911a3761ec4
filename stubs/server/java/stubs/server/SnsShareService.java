/*
 * Stand-in for the microblog share service at sns-share.example, not the real one (ServerInterface
 * of com.nd.rj.common.microblogging). An app logs in with its device number and
 * code = md5(appid + devnum + app code) of an app the service was given (addApp); the session
 * (cookie PHPSESSID, else 409) stands for that app on that device. An account of a microblog is
 * bound to it on the bind page (share/bind.php?snstype=&sid=), where a person signs in with the
 * account name; the page then goes on to share/oauthsuccess.php. querybind, unbind, sharetext,
 * shareimage, follow and isfollowed act on the account bound for the snstype (none: 413). It keeps
 * the bindings, the follows and every post.
 */
package stubs.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class SnsShareService implements Service {
	private static final String API = "share/index.php/";
	/** The microblogs the service shares to: snstype, name and the colour of its logo. */
	private static final Object[][] SUPPORTS = { { 1, "新浪微博", 0xE6162D }, { 2, "腾讯微博", 0x3D9BE9 } };

	/** A post as the microblog got it; image is null for a text. */
	public record Post(int snstype, String account, String text, String imageName, byte[] image) {
	}

	private final Map<String, String> appCodes = new HashMap<>();
	/** Sessions: sid -> "appid/devnum". */
	private final Map<String, String> sessions = new HashMap<>();
	/** Bound accounts by "appid/devnum/snstype". */
	private final Map<String, String> bindings = new HashMap<>();
	/** Users followed, by "appid/devnum/snstype". */
	private final Map<String, Set<String>> follows = new HashMap<>();
	private final List<Post> posts = new ArrayList<>();

	/** Registers an app with its code, as the people behind the service do. */
	public synchronized void addApp(int appid, String appCode) {
		appCodes.put(String.valueOf(appid), appCode);
	}

	/** Ends every session, as the service does when they expire. */
	public synchronized void endSessions() {
		sessions.clear();
	}

	/** The accounts bound, by "appid/devnum/snstype". */
	public synchronized Map<String, String> bindings() {
		return new HashMap<>(bindings);
	}

	/** The posts made, oldest first. */
	public synchronized List<Post> posts() {
		return new ArrayList<>(posts);
	}

	@Override
	public boolean serve(Call c) throws Exception {
		if (c.path.equals("share/bind.php")) {
			bindPage(c);
		} else if (c.path.equals("share/oauthsuccess.php")) {
			page(c, 200, "<p>授权成功</p>");
		} else if (c.path.startsWith("share/logo/")) {
			int type = Integer.parseInt(c.path.replaceAll("\\D", ""));
			BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < 256; i++)
				img.setRGB(i % 16, i / 16, (Integer) SUPPORTS[type - 1][2]);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			c.reply(200, out.toByteArray());
		} else if (c.path.startsWith(API)) {
			api(c, c.path.substring(API.length()));
		} else {
			return false;
		}
		return true;
	}

	private void api(Call c, String call) throws Exception {
		if (call.equals("querysupports")) {
			JSONArray list = new JSONArray();
			for (Object[] s : SUPPORTS)
				list.put(new JSONObject().put("snstype", s[0]).put("snsname", s[1])
						.put("logourl", "http://" + c.host + "/share/logo/" + s[0] + ".png"));
			c.reply(200, list);
			return;
		}
		JSONObject in = c.body.length == 0 ? new JSONObject() : c.json();
		if (call.equals("login")) {
			String appid = in.optString("appid"), devnum = in.optString("devnum"), code = appCodes.get(appid);
			if (code == null || !SignIn.md5((appid + devnum + code).getBytes(StandardCharsets.UTF_8)).equals(in.optString("code"))) {
				c.fail(413, "应用校验失败");
			} else {
				String sid = UUID.randomUUID().toString().replace("-", "");
				sessions.put(sid, appid + "/" + devnum);
				c.reply(200, new JSONObject().put("sharesid", sid));
			}
			return;
		}
		String cookie = c.exchange.getRequestHeaders().getFirst("Cookie");
		String device = cookie == null ? null : sessions.get(cookie.replaceAll(".*PHPSESSID=([^;]*).*", "$1"));
		if (device == null) {
			c.fail(409, "会话无效");
			return;
		}
		if (call.equals("logout")) {
			sessions.values().remove(device);
			c.reply(200, new JSONObject());
			return;
		}
		String key = device + "/" + in.optString("snstype"), account = bindings.get(key);
		if (account == null) {
			c.fail(413, "未绑定");
		} else if (call.equals("querybind")) {
			c.reply(200, new JSONObject().put("url", "http://" + c.host + "/u/" + account).put("nick", account).put("head", ""));
		} else if (call.equals("unbind")) {
			bindings.remove(key);
			follows.remove(key);
			c.reply(200, new JSONObject());
		} else if (call.equals("sharetext") || call.equals("shareimage")) {
			if (in.optString("text").isEmpty()) {
				c.fail(411, "内容为空");
				return;
			}
			byte[] image = in.has("imagedata") ? Base64.getDecoder().decode(in.getString("imagedata")) : null;
			posts.add(new Post(in.getInt("snstype"), account, in.getString("text"), in.optString("imagename", null), image));
			c.reply(200, new JSONObject());
		} else if (call.equals("follow")) {
			String user = in.optString("user");
			if (user.isEmpty()) {
				c.fail(411, "用户不存在");
			} else {
				if (in.optInt("follow") == 1)
					follows.computeIfAbsent(key, k -> new HashSet<>()).add(user);
				else
					follows.getOrDefault(key, new HashSet<>()).remove(user);
				c.reply(200, new JSONObject());
			}
		} else if (call.equals("isfollowed")) {
			if (follows.getOrDefault(key, Set.of()).contains(in.optString("user")))
				c.reply(200, new JSONObject());
			else
				c.fail(412, "this user does not exist or u do not follow this user");
		} else {
			c.reply(404, "");
		}
	}

	/** The page a person binds an account on: a sign-in form; sent with an account name, it binds it. */
	private void bindPage(Call c) throws Exception {
		Map<String, String> form = new HashMap<>(c.query);
		for (String pair : c.text().split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				form.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		String sid = form.getOrDefault("sid", ""), type = form.getOrDefault("snstype", ""), device = sessions.get(sid);
		String account = form.getOrDefault("account", "").trim();
		if (device == null) {
			page(c, 409, "<p>会话无效，请重新打开</p>");
		} else if (!account.isEmpty()) {
			bindings.put(device + "/" + type, account);
			c.exchange.getResponseHeaders().set("Location", "http://" + c.host + "/share/oauthsuccess.php");
			c.reply(302, "");
		} else {
			String name = "";
			for (Object[] s : SUPPORTS)
				name = String.valueOf(s[0]).equals(type) ? (String) s[1] : name;
			page(c, 200, "<p>登录" + name + "并授权</p><form method=\"post\" action=\"bind.php\">"
					+ "<input type=\"hidden\" name=\"snstype\" value=\"" + type + "\"><input type=\"hidden\" name=\"sid\" value=\"" + sid + "\">"
					+ "帐号<input name=\"account\"><input type=\"submit\" value=\"授权\"></form>");
		}
	}

	private static void page(Call c, int code, String body) throws Exception {
		byte[] b = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
		c.exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		c.exchange.sendResponseHeaders(code, b.length);
		c.exchange.getResponseBody().write(b);
	}
}
