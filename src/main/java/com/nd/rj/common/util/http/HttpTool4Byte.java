/*
 * Sends a binary request body by HTTP POST to one fixed address and returns the whole response
 * body as an in-memory stream. DoPost reduces the outcome to one int: 0 on success, the HTTP
 * status code for any other status, or a string resource id for timeouts, unknown hosts, other
 * socket errors and any other exception. The caller owns receive and list. receive is emptied on
 * every call, and list is only ever appended to.
 */
package com.nd.rj.common.util.http;

import android.content.Context;
import android.util.Log;

import com.nd.rj.common.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * 91帐号登录：POST二进制请求包，返回的二进制包以InputStream放入list
 */
public class HttpTool4Byte {
	private static final String TAG = "HttpTool4Byte";
	private static final String LOGIN91_URL = "http://passport91.example/";
	/**
	 * Connect timeout of 20 s and read timeout of 60 s, both in milliseconds.
	 */
	private final int mConnectTimeOut = 20*1000;
	private final int mReadTimeOut = 60*1000;

	public HttpTool4Byte(Context ctx) {
	}

	/**
	 * @return 0:成功，返回包在list中；HTTP状态码或错误字符串资源id；
	 *         R.string.nd_unknow_error时错误信息在receive中
	 */
	public int DoPost(byte[] param, StringBuffer receive, ArrayList<InputStream> list) {
		int nRet = R.string.nd_http_error;
		HttpURLConnection conn = null;
		// Emptied first so receive holds only this call's exception text, or nothing.
		receive.delete(0, receive.length());
		try {
			conn = (HttpURLConnection) new URL(LOGIN91_URL).openConnection();
			conn.setConnectTimeout(mConnectTimeOut);
			conn.setReadTimeout(mReadTimeOut);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			os.write(param);
			os.close();
			// A status such as 404 is returned as it is, and nothing is added to list.
			nRet = conn.getResponseCode();
			if (nRet == HttpURLConnection.HTTP_OK) {
				// 读完整个返回包，连接断开后调用方仍可读取
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len;
				while ((len = is.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				is.close();
				// A ByteArrayInputStream over the copied bytes stays readable after disconnect in
				// finally.
				list.add(new ByteArrayInputStream(out.toByteArray()));
				nRet = 0;
			}
		} catch (SocketTimeoutException e) {
			nRet = R.string.nd_socket_timeout_error;
			Log.e(TAG, e.toString());
		} catch (UnknownHostException e) {
			nRet = R.string.nd_unknown_host_error;
			Log.e(TAG, e.toString());
		} catch (SocketException e) {
			nRet = R.string.nd_socket_error;
			Log.e(TAG, e.toString());
		} catch (Exception e) {
			nRet = R.string.nd_unknow_error;
			receive.append(e.toString());
			Log.e(TAG, e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return nRet;
	}
}
