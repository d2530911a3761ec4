/*
 * Stand-in for the crash collection service at api.upload.example, not the real one
 * (UploadCrashInfoService). CrashCollection/collect takes a JSON array of crash reports, deflated
 * and carried byte for byte as ISO-8859-1 text. It keeps every report it accepts (one that names
 * its app_code, crash_time and crash_info), as often as it comes, and replies with the JSON array
 * of the accepted crash_time values.
 */
package stubs.server;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashService implements Service {
	private final List<JSONObject> reports = new ArrayList<>();

	/** The reports received, oldest first (one sent twice is here twice). */
	public synchronized List<JSONObject> reports() {
		return new ArrayList<>(reports);
	}

	@Override
	public boolean serve(Call c) throws Exception {
		if (!c.path.equals("CrashCollection/collect"))
			return false;
		byte[] json = new InflaterInputStream(new ByteArrayInputStream(c.body)).readAllBytes();
		JSONArray in = new JSONArray(new String(json, StandardCharsets.ISO_8859_1)), accepted = new JSONArray();
		for (int i = 0; i < in.length(); i++) {
			JSONObject r = in.getJSONObject(i);
			if (r.optInt("app_code") > 0 && r.optLong("crash_time") > 0 && !r.optString("crash_info").isEmpty()) {
				reports.add(r);
				accepted.put(r.getLong("crash_time"));
			}
		}
		c.reply(200, accepted);
		return true;
	}
}
