/*
 * Holds integer request code constants named for SNS authorization and going back.
 */
package com.nd.rj.common.microblogging;

public class RequestCode {
	public static final int SNS_O_AUTH = 0x3e9;
	public static final int SNS_O_BACK = 0x3ea;
}
