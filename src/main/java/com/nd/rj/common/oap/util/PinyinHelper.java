package com.nd.rj.common.oap.util;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.LinkedHashSet;

/**
 * 汉字转拼音
 */
public class PinyinHelper {
	private static HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

	static {
		mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * One entry per character: every reading of a Chinese character (lower case, no tone, ü as v,
	 * duplicates dropped; the first is the common one), or the character itself in lower case for
	 * anything else.
	 */
	public static String[][] convertChineseToPinyinArray(String str) {
		// One entry per char keeps indexes aligned with str, and no entry is ever empty, as
		// ContactFilter needs.
		String[][] result = new String[str.length()][];
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			String[] pinyin = null;
			try {
				pinyin = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			// pinyin4j returns null for chars that are not Chinese.
			if (pinyin == null || pinyin.length == 0) {
				result[i] = new String[] { String.valueOf(Character.toLowerCase(c)) };
			} else {
				// With tones removed, readings like hao3 and hao4 both become "hao", so they are
				// merged. The set keeps the first-seen order.
				LinkedHashSet<String> set = new LinkedHashSet<String>();
				for (String s : pinyin) {
					set.add(s);
				}
				result[i] = set.toArray(new String[set.size()]);
			}
		}
		return result;
	}
}
