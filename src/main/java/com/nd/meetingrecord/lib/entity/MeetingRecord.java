/*
 * Display model for one shared meeting record: text, sharing details, comment count, extra info
 * and attachments.
 */
package com.nd.meetingrecord.lib.entity;

import java.util.List;

public class MeetingRecord extends NDBaseClass {
	public String mrTitle;
	public String mrContent;
	public String sharedPerson;
	public String sharedTime;
	public int commentsCount;
	public MeetingExtInfo extInfo;
	public boolean isEnable;
	public List<Attach> attachList;
}
