/*
 * Stand-in for the feedback service at feedback.example, not the real one (suggestCom). It keeps
 * the questions the app sends (apps/index.php/xs/addquestion) by their questno; a person at the
 * service answers them (answer). xs/getanswer returns, of the questions asked about that this
 * device sent for this product, those that have an answer (vecanswer, times in seconds, flag 1).
 */
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackService implements Service {
	private static final String PATH = "apps/index.php/xs/";

	/** Questions by questno: prodid, prodname, localid, questno, question, appver, ask_time, and answer, answer_time once answered. */
	private final Map<String, JSONObject> questions = new LinkedHashMap<>();

	/** The questions sent so far, oldest first. */
	public synchronized List<JSONObject> questions() {
		return new ArrayList<>(questions.values());
	}

	/** Answers a question, as a person at the service would. */
	public synchronized void answer(String questno, String answer) throws Exception {
		questions.get(questno).put("answer", answer).put("answer_time", System.currentTimeMillis() / 1000);
	}

	@Override
	public boolean serve(Call c) throws Exception {
		if (c.path.equals(PATH + "addquestion")) {
			JSONObject q = c.json();
			questions.put(q.getString("questno"), q.put("ask_time", System.currentTimeMillis() / 1000));
			c.reply(200, new JSONObject().put("questno", q.getString("questno")));
			return true;
		}
		if (!c.path.equals(PATH + "getanswer"))
			return false;
		JSONObject q = c.json();
		JSONArray asked = q.optJSONArray("questnos"), answers = new JSONArray();
		for (int i = 0; asked != null && i < asked.length(); i++) {
			JSONObject s = questions.get(asked.getJSONObject(i).optString("questno"));
			if (s != null && s.has("answer") && s.optString("localid").equals(q.optString("localid"))
					&& s.optString("prodid").equals(q.optString("prodid")))
				answers.put(new JSONObject().put("questno", s.get("questno")).put("ask_time", s.get("ask_time")).put("flag", 1)
						.put("answer", s.get("answer")).put("answer_time", s.get("answer_time")));
		}
		c.reply(200, new JSONObject().put("vecanswer", answers));
		return true;
	}
}
