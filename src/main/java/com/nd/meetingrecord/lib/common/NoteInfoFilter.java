/*
 * Filters notes by matching a keyword against each note's title and pinyin, using a list and two
 * pinyin switches kept in static fields. The list setter must run before doFilter, because a null
 * list makes its loop fail.
 */
package com.nd.meetingrecord.lib.common;

import com.nd.meetingrecord.lib.entity.NoteInfo;
import com.nd.rj.common.oap.util.ContactFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * 笔记过滤: 按标题或标题拼音匹配关键字, 匹配规则同ContactFilter
 */
public class NoteInfoFilter {
	private static List<NoteInfo> mList;
	private static boolean mQuanpinSupported;
	private static boolean mFuzzyPinYinSupported;

	public static void setToBeFilteredContactInfosList(List<NoteInfo> list) {
		mList = list;
	}

	public static void setQuanpinSupported(boolean supported) {
		mQuanpinSupported = supported;
	}

	public static void setFuzzyPinYinSupported(boolean supported) {
		mFuzzyPinYinSupported = supported;
	}

	/**
	 * Builds a new list that keeps the source order and leaves the source list unchanged. The key
	 * goes to ContactFilter.isMatch as given.
	 */
	public static List<NoteInfo> doFilter(String key) {
		ArrayList<NoteInfo> result = new ArrayList<NoteInfo>();
		for (NoteInfo note : mList) {
			if (ContactFilter.isMatch(note.getNoteTitle(), note.getPinYin(), key, mQuanpinSupported, mFuzzyPinYinSupported)) {
				result.add(note);
			}
		}
		return result;
	}
}
