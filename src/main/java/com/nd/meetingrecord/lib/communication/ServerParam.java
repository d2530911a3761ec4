/*
 * Picks the HTTP base URL. Because nettype is fixed to ntIntranet, getHttpHost returns the
 * INTRANET constant; changing nettype is what switches to EXTRANET.
 */
package com.nd.meetingrecord.lib.communication;

public class ServerParam {
	/**
	 * 是否是内网
	 */
	private static final NetType nettype=NetType.ntIntranet;

	private final static class HTTP_URL
	{
		public static final String INTRANET = "http://api.minutes.example/";
		public final static String EXTRANET = "http://192.168.19.192:81/";
	}

	public static String getHttpHost()
	{
		return nettype == NetType.ntIntranet ? HTTP_URL.INTRANET : HTTP_URL.EXTRANET;
	}

	public enum NetType
	{
		ntIntranet, ntExtranet,
	}
}
