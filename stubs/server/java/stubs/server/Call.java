/*
 * Stand-in servers: one request to a stand-in service (host, path, query, body) and its reply.
 * Not a real service.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Call {
	public final HttpExchange exchange;
	/** Host header without the port. */
	public final String host;
	/** Path without its leading slashes (uapCom's logout URL has two). */
	public final String path;
	public final Map<String, String> query = new HashMap<>();
	public final byte[] body;

	Call(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		String h = exchange.getRequestHeaders().getFirst("Host");
		host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
		String uri = exchange.getRequestURI().toString();
		int q = uri.indexOf('?');
		path = decode(q < 0 ? uri : uri.substring(0, q)).replaceFirst("^/+", "");
		if (q >= 0) {
			for (String pair : uri.substring(q + 1).split("&")) {
				int i = pair.indexOf('=');
				if (!pair.isEmpty())
					query.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
			}
		}
		body = exchange.getRequestBody().readAllBytes();
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** The body as text: JSON's charset, UTF-8 (the Content-Encoding the app's HttpRequest names is no charset). */
	public String text() {
		return new String(body, StandardCharsets.UTF_8);
	}

	public JSONObject json() throws JSONException {
		return new JSONObject(text());
	}

	/** Sends the reply: bytes as they are, anything else (JSON, text) as its UTF-8 text. */
	public void reply(int code, Object body) throws IOException {
		boolean bytes = body instanceof byte[];
		byte[] b = bytes ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", bytes ? "application/octet-stream" : "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			exchange.getResponseBody().write(b);
	}

	/** Replies with {"msg": text}, the field the app shows as the error. */
	public void fail(int code, String msg) throws IOException, JSONException {
		reply(code, new JSONObject().put("msg", msg));
	}
}
