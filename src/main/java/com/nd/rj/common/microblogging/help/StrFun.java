/*
 * JSON parsing that returns null instead of throwing, and a microblog length count in which wide
 * characters weigh double.
 */
package com.nd.rj.common.microblogging.help;

import org.json.JSONException;
import org.json.JSONObject;

public class StrFun {
	/**
	 * 解析JSON串，失败返回null
	 */
	public static JSONObject getJSONObject(String str) {
		try {
			return new JSONObject(str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 微博字数：汉字算1个，ASCII字符算半个，不足1个按1个算
	 */
	public static int getSNSStringLength(String str) {
		// Each char below 128 counts 1 and any other char counts 2, and the total is then halved,
		// rounding up. "ab中" gives 1+1+2=4, so (4+1)/2=2, and a single "a" gives (1+1)/2=1.
		int len = 0;
		for (int i = 0; i < str.length(); i++) {
			len += str.charAt(i) < 128 ? 1 : 2;
		}
		return (len + 1) / 2;
	}
}
