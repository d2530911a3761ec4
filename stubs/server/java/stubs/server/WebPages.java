/*
 * Stand-in for the web pages the app opens in its browser screens (NdOpenUrl, NdOapWeb), not the
 * real pages: each path answers a plain HTML page that says which service page it stands in for.
 * Nothing on them works (no password reset, no organisation pages).
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class WebPages implements Service {
	/** The page's name by path. */
	private final Map<String, String> pages;

	public WebPages(Map<String, String> pages) {
		this.pages = pages;
	}

	@Override
	public boolean serve(Call c) throws Exception {
		String name = pages.get(c.path);
		if (name == null)
			return false;
		byte[] b = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h1>" + name
				+ "</h1><p>Stand-in page: the real service shows its " + name + " page here.</p></body></html>")
				.getBytes(StandardCharsets.UTF_8);
		c.exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		c.exchange.sendResponseHeaders(200, b.length);
		c.exchange.getResponseBody().write(b);
		return true;
	}
}
