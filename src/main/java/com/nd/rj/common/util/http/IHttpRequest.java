/*
 * Contract for the app's HTTP calls: GET, DELETE, POST with JSON, text or bytes, PUT with JSON or
 * text, each taking a receive buffer, and a download that saves to a file.
 */
package com.nd.rj.common.util.http;

import java.io.File;

import org.json.JSONObject;

/**
 * HTTP接口：返回HTTP状态码(200/201表示成功)，本地错误返回字符串资源id
 */
public interface IHttpRequest {
	int doGet(String mStrURL, StringBuilder receive);

	int doDelete(String mStrURL, StringBuilder receive);

	int doPost(String mStrURL, JSONObject param, StringBuilder receive);

	int doPost(String mStrURL, String param, StringBuilder receive);

	int doPost(String mStrURL, byte[] param, StringBuilder receive);

	int doPut(String mStrURL, JSONObject param, StringBuilder receive);

	int doPut(String mStrURL, String param, StringBuilder receive);

	int doDownFile(String mStrURL, File saveFile);
}
