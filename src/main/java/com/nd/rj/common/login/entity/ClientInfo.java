/*
 * Joins three fields with fixed markers into the clientinfo string OapCom sends. With all three
 * empty, it gives U__APP__ANDROID_.
 */
package com.nd.rj.common.login.entity;

import java.io.Serializable;

/**
 * 客户端的资料，由uc和5位编码拼成，如U_123_APP_001_ANDROID_2874F2ED-AB88-4020-9D62-B0C029579320
 */
public class ClientInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String uc = "";
	public String appCode = "";
	public String deviceId = "";

	@Override
	public String toString() {
		return "U_" + uc + "_APP_" + appCode + "_ANDROID_" + deviceId;
	}
}
