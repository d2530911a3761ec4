/*
 * Stand-in for the meeting-minutes sync API at api.minutes.example, not the real one: every call
 * of com.nd.meetingrecord.lib.communication.meetingCom. Every call needs ?sid= of a session that
 * SignIn issued (else 401). It keeps the rows the app uploads, one table each for notes, items,
 * tags, note-x-tags, note-x-tasks, shares and comments; each upload gets the table's next version
 * (curr_ver), and the down* calls return rows with version in (from,to] (an empty bound is open),
 * oldest first, a page of "size" rows, with "total" = all rows that match. A user sees his own
 * rows, and the rows of a note shared to him. Item files are put together from the chunks of
 * web/item/upitemfile; web/item/downitem hands an item's file to whoever sees the item, whatever
 * user_id he asks with. A new share is published to the push broker (exchange MEETING, routing
 * key = the receiver's uid), if one runs on this machine. An item is handed to no down call (nor
 * counted in the versions) until its file is whole (item_size bytes), so an upload cut off keeps
 * waiting, unsynced, on the device that resumes it.
 */
package stubs.server;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeetingService implements Service {
	private static final String NOTE = "tb_note_info", ITEM = "tb_item_info", TAG = "tb_tag_tree", NOTE_X_TAG = "tb_note_x_tag",
			SHARE = "tb_catalog_share", COMMENT = "tb_comment_info", NOTE_X_TASK = "tb_note_x_taskid";
	/** Const.GUID_NULL: as a note id of a down call it means every note. */
	private static final String ALL_NOTES = "00000000-0000-0000-0000-000000000000";
	/** The fields that tell one row of a table from another. */
	private static final Map<String, String[]> KEYS = Map.of(NOTE, new String[] { "note_id" },
			ITEM, new String[] { "item_id" }, TAG, new String[] { "user_id", "tag_id" },
			NOTE_X_TAG, new String[] { "user_id", "note_id", "tag_id" },
			SHARE, new String[] { "user_id", "shared_to", "category_id", "share_to_name" },
			COMMENT, new String[] { "comment_id" }, NOTE_X_TASK, new String[] { "user_id", "note_id", "task_id" });
	private static final List<String> PATHS = Arrays.asList("common/log/login", "sync/version/downversion",
			"sync/share/confirmmq", "sync/share/downshare", "sync/share/upshare", "sync/comment/downcmtbynoteid",
			"sync/comment/upcomment", "sync/comment/getcommentscount", "sync/note/downnote", "sync/note/downnotes",
			"sync/note/upnote", "sync/notextag/downnotextag", "sync/notextag/upnotextag", "sync/tag/downtag",
			"sync/tag/uptag", "sync/notextask/downnotextask", "sync/notextask/upnotextask", "sync/item/downitem",
			"sync/item/upitem", "sync/item/upitemok", "web/item/upitemfile", "web/item/downitem");

	private final SignIn signIn;
	private final Map<String, Map<String, JSONObject>> tables = new LinkedHashMap<>();
	private final Map<String, Integer> versions = new HashMap<>();
	/** Item files by "uploader uid/fid". */
	private final Map<String, byte[]> files = new HashMap<>();
	/** Push messages not confirmed yet, by msgid. */
	private final Map<String, JSONObject> messages = new HashMap<>();

	public MeetingService(SignIn signIn) {
		this.signIn = signIn;
		for (String t : new String[] { NOTE, ITEM, TAG, NOTE_X_TAG, SHARE, COMMENT, NOTE_X_TASK })
			tables.put(t, new LinkedHashMap<>());
	}

	@Override
	public boolean serve(Call c) throws Exception {
		if (!PATHS.contains(c.path))
			return false;
		long uid = signIn.uidOf(c.query.get("sid"));
		if (uid == 0) {
			c.fail(401, "会话无效，请重新登录");
			return true;
		}
		switch (c.path) {
		case "common/log/login":
			c.reply(200, ok());
			break;
		case "sync/version/downversion": {
			JSONArray items = new JSONArray();
			for (String t : tables.keySet()) {
				int max = 0;
				for (JSONObject r : tables.get(t).values())
					if ((r.optLong("user_id") == uid || (t.equals(SHARE) && canSee(uid, t, r))) && whole(t, r))
						max = Math.max(max, r.optInt("curr_ver"));
				items.put(new JSONObject().put("user_id", uid).put("table_name", t).put("max_ver", max));
			}
			c.reply(200, ok().put("items", items));
			break;
		}
		case "sync/note/upnote": {
			JSONObject note = c.json();
			JSONObject reply = up(NOTE, note);
			// 笔记改了，它的共享记录跟着改，接收者下次同步时会看到
			int shareVer = 0;
			for (JSONObject s : tables.get(SHARE).values()) {
				if (s.optString("category_id").equalsIgnoreCase(note.optString("note_id"))) {
					shareVer = shareVer == 0 ? next(SHARE) : shareVer;
					s.put("note_title", note.optString("note_title")).put("note_modify_time", note.optString("modify_time"))
							.put("begin_time", note.optString("begin_time")).put("end_time", note.optString("end_time"))
							.put("finish_state", note.optInt("finish_state")).put("curr_ver", shareVer);
				}
			}
			c.reply(200, shareVer > 0 ? reply.put("share_ver", shareVer) : reply);
			break;
		}
		case "sync/share/upshare": {
			JSONObject share = c.json();
			boolean isNew = !tables.get(SHARE).containsKey(key(SHARE, share));
			c.reply(200, up(SHARE, share).put("shared_to", share.optLong("shared_to")));
			if (isNew && share.optLong("shared_to") > 0 && share.optInt("delete_state") == 0)
				push(share);
			break;
		}
		case "sync/share/confirmmq":
			if (messages.remove(c.json().optString("msg_id")) != null)
				c.reply(200, ok());
			else
				c.fail(404, "消息不存在");
			break;
		case "sync/tag/uptag":
			c.reply(200, up(TAG, c.json()));
			break;
		case "sync/notextag/upnotextag":
			c.reply(200, up(NOTE_X_TAG, c.json()));
			break;
		case "sync/notextask/upnotextask":
			c.reply(200, up(NOTE_X_TASK, c.json()));
			break;
		case "sync/comment/upcomment":
			c.reply(200, up(COMMENT, c.json()));
			break;
		case "sync/item/upitem":
			c.reply(200, up(ITEM, c.json()));
			break;
		case "web/item/upitemfile": {
			String file = uid + "/" + c.query.get("fid").toLowerCase();
			int start = Integer.parseInt(c.query.get("rs"));
			byte[] old = files.getOrDefault(file, new byte[0]);
			byte[] b = Arrays.copyOf(old, Math.max(old.length, start + c.body.length));
			System.arraycopy(c.body, 0, b, start, c.body.length);
			files.put(file, b);
			c.reply(200, ok());
			break;
		}
		case "sync/item/upitemok": {// 文件传完：截到项的大小
			JSONObject item = c.json();
			String file = uid + "/" + item.optString("item_id").toLowerCase() + "." + item.optString("item_ext").toLowerCase();
			files.computeIfPresent(file, (f, b) -> Arrays.copyOf(b, item.optInt("item_size")));
			c.reply(200, up(ITEM, item));
			break;
		}
		case "web/item/downitem": {
			String fid = c.query.get("fid").toLowerCase();
			JSONObject item = tables.get(ITEM).get(fid.replaceFirst("\\.[^.]*$", ""));
			byte[] b = item == null ? null : files.get(item.optLong("user_id") + "/" + fid);
			if (item == null || b == null || !canSee(uid, ITEM, item))
				c.fail(404, "文件不存在");
			else
				c.reply(200, b);
			break;
		}
		case "sync/share/downshare":
			down(c, uid, SHARE, r -> true);
			break;
		case "sync/note/downnote": {
			JSONObject q = c.json();
			String catalog = q.optString("catalog_id");
			down(c, uid, NOTE, r -> r.optLong("user_id") == q.optLong("user_id")
					&& (catalog.isEmpty() || catalog.equalsIgnoreCase(r.optString("catalog_id"))));
			break;
		}
		case "sync/tag/downtag": {
			JSONObject q = c.json();
			down(c, uid, TAG, r -> r.optLong("user_id") == q.optLong("user_id"));
			break;
		}
		case "sync/notextag/downnotextag":
			down(c, uid, NOTE_X_TAG, ofNote(c.json()));
			break;
		case "sync/notextask/downnotextask":
			down(c, uid, NOTE_X_TASK, ofNote(c.json()));
			break;
		case "sync/item/downitem":
			down(c, uid, ITEM, ofNote(c.json()));
			break;
		case "sync/comment/downcmtbynoteid": {
			JSONObject q = c.json();
			List<JSONObject> rows = rows(uid, COMMENT, new JSONObject(), r -> r.optString("note_id").equalsIgnoreCase(q.optString("note_id")));
			c.reply(200, page(rows, q.optInt("offset"), q.optInt("size")));
			break;
		}
		case "sync/note/downnotes": {
			JSONArray ids = new JSONArray(c.text());
			JSONArray items = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				JSONObject note = tables.get(NOTE).get(ids.getString(i).toLowerCase());
				if (note != null && canSee(uid, NOTE, note))
					items.put(note);
			}
			c.reply(200, ok().put("items", items));
			break;
		}
		case "sync/comment/getcommentscount": {
			JSONArray ids = new JSONArray(c.text());
			JSONArray items = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				String id = ids.getString(i);
				int count = rows(uid, COMMENT, new JSONObject(), r -> r.optString("note_id").equalsIgnoreCase(id) && r.optInt("delete_state") == 0).size();
				items.put(new JSONObject().put("note_id", id).put("count", count));
			}
			c.reply(200, ok().put("items", items));
			break;
		}
		}
		return true;
	}

	/** The msgids of the push messages the receiver has not confirmed (sync/share/confirmmq) yet. */
	public synchronized List<String> unconfirmed() {
		return new ArrayList<>(messages.keySet());
	}

	private static JSONObject ok() throws Exception {
		return new JSONObject().put("code", 200);
	}

	private int next(String table) {
		return versions.merge(table, 1, Integer::sum);
	}

	private static String key(String table, JSONObject row) {
		List<String> key = new ArrayList<>();
		for (String field : KEYS.get(table))
			key.add(row.optString(field).toLowerCase());
		return String.join("/", key);
	}

	/** Keeps the row as sent, under the table's next version. */
	private JSONObject up(String table, JSONObject row) throws Exception {
		int ver = next(table);
		tables.get(table).put(key(table, row), row.put("curr_ver", ver));
		return ok().put("curr_ver", ver);
	}

	/** False for an item whose file has not all come yet. */
	private boolean whole(String table, JSONObject row) {
		byte[] b = files.get(row.optLong("user_id") + "/" + row.optString("item_id").toLowerCase() + "." + row.optString("item_ext").toLowerCase());
		return !table.equals(ITEM) || (b != null && b.length >= row.optInt("item_size"));
	}

	/** A share row is seen by its owner and its receiver; other rows by their user, the note's owner and those the note is shared to. */
	private boolean canSee(long uid, String table, JSONObject row) {
		if (table.equals(SHARE))
			return row.optLong("user_id") == uid || row.optLong("shared_to") == uid;
		String noteId = row.optString("note_id");
		JSONObject note = tables.get(NOTE).get(noteId.toLowerCase());
		long owner = note != null ? note.optLong("user_id") : row.optLong("user_id");
		if (row.optLong("user_id") == uid || owner == uid)
			return true;
		for (JSONObject s : tables.get(SHARE).values())
			if (s.optString("category_id").equalsIgnoreCase(noteId) && s.optLong("user_id") == owner
					&& s.optLong("shared_to") == uid && s.optInt("delete_state") == 0)
				return true;
		return false;
	}

	/** Rows of the asked user and note ("" or ALL_NOTES: every note). */
	private static Predicate<JSONObject> ofNote(JSONObject q) {
		String note = q.optString("note_id");
		return r -> r.optLong("user_id") == q.optLong("user_id")
				&& (note.isEmpty() || note.equals(ALL_NOTES) || note.equalsIgnoreCase(r.optString("note_id")));
	}

	/** Rows that uid sees, that match, with version in (from,to] of q; oldest version first. */
	private List<JSONObject> rows(long uid, String table, JSONObject q, Predicate<JSONObject> match) {
		String from = q.optString("from"), to = q.optString("to");
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject r : tables.get(table).values()) {
			int v = r.optInt("curr_ver");
			if ((from.isEmpty() || v > Integer.parseInt(from)) && (to.isEmpty() || v <= Integer.parseInt(to))
					&& match.test(r) && canSee(uid, table, r) && whole(table, r))
				rows.add(r);
		}
		rows.sort(Comparator.comparingInt(r -> r.optInt("curr_ver")));
		return rows;
	}

	private void down(Call c, long uid, String table, Predicate<JSONObject> match) throws Exception {
		JSONObject q = c.json();
		c.reply(200, page(rows(uid, table, q, match), 0, q.optInt("size")));
	}

	private static JSONObject page(List<JSONObject> rows, int offset, int size) throws Exception {
		JSONArray items = new JSONArray();
		for (int i = offset; i < rows.size() && i < offset + size; i++)
			items.put(rows.get(i));
		return ok().put("items", items).put("total", rows.size());
	}

	/** Publishes {msgid, descript: share} to the push broker beside the stand-ins; without a broker the receiver finds the share at his next sync. */
	private void push(JSONObject share) throws Exception {
		String msgId = UUID.randomUUID().toString();
		messages.put(msgId, share);
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost("127.0.0.1");
		try (Connection connection = factory.newConnection()) {
			Channel channel = connection.createChannel();
			channel.exchangeDeclare("MEETING", "topic", true, false, false, null);
			channel.basicPublish("MEETING", String.valueOf(share.optLong("shared_to")), null,
					new JSONObject().put("msgid", msgId).put("descript", share).toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException | TimeoutException e) {
			System.err.println("stand-in meeting API: no push broker (" + e + ")");
		}
	}
}
