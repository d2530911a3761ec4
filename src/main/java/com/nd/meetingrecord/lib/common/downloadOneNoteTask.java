/*
 * Downloads a batch of notes through MainPro and returns the locally stored NoteInfo of the last
 * id in the list. Comments are fetched for each id only when downComment is true. If batchDownNote
 * returns nonzero, or the list is empty, a blank NoteInfo is returned. Error text goes into a
 * local builder that is not returned to the caller.
 */
package com.nd.meetingrecord.lib.common;

import android.content.Context;

import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.NoteInfo;

import java.util.List;

/**
 * 下载会议记录，返回最后一条记录的信息
 * 
 */
public class downloadOneNoteTask
{
	public static NoteInfo doDownloadOneNoteTask(Context mContext,List<String> needown, boolean downComment)
	{
		StringBuilder mErrorMsg = new StringBuilder();
		NoteInfo info = new NoteInfo();
		// A return of 0 is the only value treated as success; every other value skips the comment
		// and lookup loop.
		int ireturn = MainPro.getInstance().batchDownNote(mContext, needown, mErrorMsg);
		if (ireturn == 0)
		{
			// 下载会议记录对应的评论
			for (final String mNote_id : needown)
			{
				if (downComment)
				{
					MainPro.getInstance().downSingleNoteComment(mContext, mNote_id, mErrorMsg);
				}
				// Reassigned on each pass, so only the note for the final id survives.
				info = DataController.getInstance().getOneNoteInfo(mNote_id);
			}
			return info;
		}
		return info;
	}

}
