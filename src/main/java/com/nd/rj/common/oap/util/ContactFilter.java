package com.nd.rj.common.oap.util;

import com.nd.rj.common.oap.entity.ContactInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人过滤: 按名称或名称拼音(首字母, 开启全拼时也按全拼)匹配关键字
 */
public class ContactFilter {
	/**
	 * Static state is shared by every caller. The list must be set before doFilter, or the loop
	 * throws on null.
	 */
	private static List<ContactInfo> mList;
	private static boolean mQuanpinSupported;

	public static void setToBeFilteredContactInfosList(List<ContactInfo> list) {
		mList = list;
	}

	public static void setQuanpinSupported(boolean supported) {
		mQuanpinSupported = supported;
	}

	public static List<ContactInfo> doFilter(String key) {
		ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();
		for (ContactInfo contact : mList) {
			// Fuzzy pinyin is never used here.
			if (isMatch(contact.name, contact.NAME_FULL_SPY, key, mQuanpinSupported, false)) {
				result.add(contact);
			}
		}
		return result;
	}

	/**
	 * The key matches when the text contains it (ignoring case), or when it can be spelled from
	 * consecutive characters of pinyin: each character gives its initial or, with quanpin, a whole
	 * reading, and the last one may give only the start of a reading. "zs", "zhangs" and
	 * "zhangsan" all match 张三. Fuzzy pinyin treats zh/z, ch/c, sh/s and ng/n as the same.
	 */
	public static boolean isMatch(String text, String[][] pinyin, String key, boolean quanpin, boolean fuzzy) {
		// An empty key matches any non-null text. It also matches when text is null but the pinyin
		// array is non-empty.
		key = key.toLowerCase();
		if (text != null && text.toLowerCase().contains(key)) {
			return true;
		}
		if (pinyin == null) {
			return false;
		}
		if (fuzzy) {
			// The key is made fuzzy once here, and each reading is made fuzzy in matchFrom, so
			// both sides compare in the same form.
			key = fuzzy(key);
		}
		for (int i = 0; i < pinyin.length; i++) {
			if (matchFrom(pinyin, i, key, 0, quanpin, fuzzy)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Backtracks across every reading of a polyphone. Each reading must be non-empty for
	 * charAt(0).
	 */
	private static boolean matchFrom(String[][] pinyin, int i, String key, int k, boolean quanpin, boolean fuzzy) {
		if (k == key.length()) {
			return true;
		}
		if (i == pinyin.length) {
			return false;
		}
		String rest = key.substring(k);
		for (String s : pinyin[i]) {
			if (fuzzy) {
				s = fuzzy(s);
			}
			if (s.charAt(0) == rest.charAt(0) && matchFrom(pinyin, i + 1, key, k + 1, quanpin, fuzzy)) {
				return true;
			}
			// The key ends here when the rest is only a prefix of this reading.
			if (quanpin && (s.startsWith(rest)
					|| (rest.startsWith(s) && matchFrom(pinyin, i + 1, key, k + s.length(), quanpin, fuzzy)))) {
				return true;
			}
		}
		return false;
	}

	private static String fuzzy(String s) {
		return s.replace("zh", "z").replace("ch", "c").replace("sh", "s").replace("ng", "n");
	}
}
