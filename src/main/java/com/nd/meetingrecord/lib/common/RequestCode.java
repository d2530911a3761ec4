/*
 * Fixed int codes, one per selection or edit action (users, images, audio, camera, recordings,
 * files, meeting info, attachments, tags, shares), kept in one place so the code that sends a
 * request and the code that matches its result use the same value.
 */
package com.nd.meetingrecord.lib.common;

public class RequestCode
{
	public static final int SELECT_USER           							= 1001;

	public static final int SELECT_IMAGE     								= 1002;

	public static final int SELECT_AUDIO     								= 1003;

	public static final int SELECT_CAMERA     								= 1004;
	
	public static final int SELECT_RECORD   								= 1005;
	
	public static final int EDIT_MEETING_FIELDS_REQUEST 					= 1005;
	
	public static final int SELECT_EXPLORER									= 1006;
	
	public static final int EDIT_MEETING_INFO								= 1008;
	
	public static final int ADD_ATTACH_LIST									= 1009;
	
	public static final int ADD_NOTETAG										= 1010;
	
	public static final int ATTACH_IMAGE_VIEW								= 1011;
	
	public static final int ADD_SHARE										= 1012;
}
