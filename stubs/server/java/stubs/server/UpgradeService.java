/*
 * Stand-in for the upgrade service at api.softupdate.example, not the real one. softupdate/check
 * (UpGrade.doUpGradeCheck) needs the request signed as the app signs it (checkcode = md5 of the
 * other fields) and answers from the version published for the app id: one newer than the app's
 * cur_ver comes with the address of its file, else code 304 "已是最新版本". softupdate/file/...
 * serves the file, from the byte its RANGE header asks for.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpgradeService implements Service {
	private static final String FILES = "softupdate/file/";

	private record Version(String version, String pubDate, String detail, byte[] file) {
	}

	private final Map<Integer, Version> versions = new HashMap<>();

	/** Publishes a version of an app with its file, as the people behind the service would. */
	public synchronized void publish(int appId, String version, String pubDate, String detail, byte[] file) {
		versions.put(appId, new Version(version, pubDate, detail, file));
	}

	@Override
	public boolean serve(Call c) throws Exception {
		if (c.path.equals("softupdate/check")) {
			JSONObject q = c.json();
			String signed = q.optInt("app_id") + q.optString("plat_name") + q.optString("rdm") + q.optString("cur_ver")
					+ q.optString("os_ver") + q.optString("mob_type") + q.optString("device_id") + q.optString("resolution");
			Version v = versions.get(q.optInt("app_id"));
			if (!SignIn.md5(signed.getBytes(StandardCharsets.UTF_8)).equals(q.optString("checkcode")))
				c.reply(200, new JSONObject().put("code", 403).put("msg", "校验码错误"));
			else if (v == null || compare(v.version(), q.optString("cur_ver")) <= 0)
				c.reply(200, new JSONObject().put("code", 304).put("msg", "已是最新版本"));
			else
				c.reply(200, new JSONObject().put("code", 200).put("cur_ver", v.version()).put("file_size", v.file().length)
						.put("pub_date", v.pubDate()).put("detail", v.detail())
						.put("file_url", "http://" + c.host + "/" + FILES + q.optInt("app_id") + "/" + v.version() + ".apk"));
			return true;
		}
		if (!c.path.startsWith(FILES))
			return false;
		String[] p = c.path.substring(FILES.length()).split("/");
		Version v = p.length == 2 ? versions.get(Integer.parseInt(p[0])) : null;
		if (v == null || !p[1].equals(v.version() + ".apk")) {
			c.reply(404, "");
			return true;
		}
		String range = c.exchange.getRequestHeaders().getFirst("Range");// bytes=N-
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
		byte[] b = Arrays.copyOfRange(v.file(), from, v.file().length);
		if (range != null)
			c.exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (v.file().length - 1) + "/" + v.file().length);
		c.reply(range == null ? 200 : 206, b);
		return true;
	}

	/** Compares dotted versions part by part as numbers (1.10 > 1.9). */
	private static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}
}
