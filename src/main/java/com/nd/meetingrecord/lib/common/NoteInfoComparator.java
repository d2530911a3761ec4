/*
 * Orders NoteInfo objects newest-modified first by negating the natural ordering of modify_time.
 */
package com.nd.meetingrecord.lib.common;

import com.nd.meetingrecord.lib.entity.NoteInfo;

import java.util.Comparator;

/**
 * 按修改时间倒序排列
 */
public class NoteInfoComparator implements Comparator<NoteInfo>
{
	@Override
	public int compare(NoteInfo lhs, NoteInfo rhs)
	{
		// A null modify_time on lhs throws NullPointerException during sorting.
		return -lhs.modify_time.compareTo(rhs.modify_time);
	}
}
