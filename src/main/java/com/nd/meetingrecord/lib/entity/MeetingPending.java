/*
 * Plain holder for a pending meeting item's title, time, name, detail and flags.
 */
package com.nd.meetingrecord.lib.entity;

public class MeetingPending extends NDBaseClass {
	public String mpTitle;
	public String mpTime;
	public String name;
	public String mpDetail;
	public boolean isEnable;
	public boolean isRefused;
}
