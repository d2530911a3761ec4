package com.nd.meetingrecord.lib.common;

import org.jsoup.parser.Parser;

public class StrFun {

	/**
	 * 字符串是否为null或空串
	 */
	public static boolean StringIsNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 转义SQL字符串中的单引号, e.g. O'Brien becomes O''Brien; null becomes ""
	 */
	public static String QuotedString(String str) {
		return str == null ? "" : str.replace("'", "''");
	}

	/**
	 * 换行符\n(10)替换为\r\n(13 10)
	 */
	public static String repalce10To1013(String str) {
		// Every \n gets a \r in front of it, so text that already has \r\n ends up with \r\r\n.
		return str.replace("\n", "\r\n");
	}

	/**
	 * 还原HTML转义字符, e.g. &lt; &gt; &amp; &nbsp;
	 */
	public static String translateHtml(String html) {
		return Parser.unescapeEntities(html, false);
	}
}
