/*
 * Holds the single API key constant for the analytics integration named by the class.
 */
package com.nd.meetingrecord.lib.common;

public class FlurryConst
{
	//Flurry API
	public static final String API_KEY = "YOUR_FLURRY_API_KEY";
}
