/*
 * Plain holder for one attachment's title, size, URI and icon.
 */
package com.nd.meetingrecord.lib.entity;

import android.net.Uri;

public class Attach extends NDBaseClass {
	public String attachTitle;
	public int attachSize;
	public Uri attachUri;
	public int attachIcon;

}
