/*
 * Stand-in for the software-recommend service at https://api.example/, not the real one. It keeps
 * the apps the people behind it added (addApp, with an icon and a file each); every addition is a
 * new list version. uploadversion (NdSoftRecommendSynCom) answers with the list version, the base
 * host of the icons and the apps added after the version the app sends (nAppVersoin).
 * icons/<id>.png and files/<id>.apk serve what was added.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendService implements Service {
	/** The fields of an app the app reads; those addApp was not given are empty or 0. */
	private static final String[] TEXTS = { "sAppName", "sTypeName", "sShelves", "sSoftversion", "sSoftName", "sScompany",
			"sPreviewPath", "sPackageName", "sDsescribe", "sLicense" };
	private static final String[] NUMBERS = { "nSoftVersoin", "nTypeSort", "nSoftSort", "nOptFlag", "nPreviewPathFlag",
			"nPreviewPathFlagTime", "nIcoPathFlag", "nIcoPathFlagTime", "nSoftInfoId", "fRating", "nSoftInfoversion" };

	private final List<JSONObject> apps = new ArrayList<>();
	private final Map<String, byte[]> files = new HashMap<>();
	/** The list version; 1 is the empty list (the version an app without a list sends). */
	private int version = 1;

	/**
	 * Adds an app, as the people behind the service would: its own fields (sSoftName, sTypeName,
	 * sScompany, sDsescribe, sLicense, fRating, ...), its icon and its file. Returns its nSoftId.
	 */
	public synchronized int addApp(JSONObject app, byte[] icon, byte[] file) throws Exception {
		int id = apps.size() + 1;
		version++;
		for (String k : TEXTS)
			app.put(k, app.optString(k));
		for (String k : NUMBERS)
			app.put(k, app.optDouble(k, 0));
		app.put("nSoftId", id).put("nSoftIdVersion", version).put("sIcoPath", "icons/" + id + ".png")
				.put("sSoftUrl", "https://api.example/files/" + id + ".apk");
		files.put("icons/" + id + ".png", icon);
		files.put("files/" + id + ".apk", file);
		apps.add(app);
		return id;
	}

	@Override
	public boolean serve(Call c) throws Exception {
		if (files.containsKey(c.path)) {
			c.reply(200, files.get(c.path));
			return true;
		}
		if (!c.path.equals("uploadversion"))
			return false;
		JSONObject q = c.json();
		JSONArray list = new JSONArray();
		for (JSONObject app : apps)
			if (app.getInt("nSoftIdVersion") > q.optInt("nAppVersoin"))
				list.put(new JSONObject(app.toString()).put("nAppId", q.optInt("nAppId")).put("nAppVersoin", version));
		c.reply(200, new JSONObject().put("nAppVersoin", version).put("nBaseHost", "https://" + c.host + "/").put("arrSoftInfo", list));
		return true;
	}
}
