/*
 * Holds the intent extra key names for the SNS screens. SNSAuthorized reads SNS_TYPE and
 * SNS_TYPE_NAME from its intent.
 */
package com.nd.rj.common.microblogging;

public class ExtraParam {
	public static final  String SNS_TYPE = "SNS_TYPE";
	public static final String SNS_TYPE_NAME="SNS_TYPE_NAME";
	public static final String SNS_IMAGE_FILE = "SNS_IMAGE_FILE";
	public static final String SNS_CONTENT = "SNS_CONTENT";
	public static final String SNS_URL = "SNS_URL";
	public static final String SNS_APP_ID = "SNS_APP_ID";
	
}
