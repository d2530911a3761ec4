/*
 * Wraps Apache HttpClient to send GET, DELETE, PUT and POST requests and to download files for an
 * Android app. Each call returns either the HTTP status code or a string resource id that stands
 * for a local failure. Each request method builds a fresh client with a 20 s connect timeout, a 60
 * s read timeout and redirects on. It routes the client through the system proxy when needToProxy
 * finds a WAP mobile access point, and adds the gzip header through setHttpHeader. It then reads
 * the reply, inflated when gzip, into the caller's StringBuilder. The catch blocks map exceptions
 * to resource ids, and withErrText then puts the localized text of the id into the buffer.
 */
package com.nd.rj.common.util.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.util.Log;

import com.nd.rj.common.R;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class HttpRequest implements IHttpRequest {
	/**
	 * Shared instance, created by the first getInstance call; later calls return it and ignore the
	 * context they pass.
	 */
	private static IHttpRequest mHttp = null;
	/**
	 * Tag for every log line here; it is protected and not final, so a subclass can set its own.
	 */
	protected String TAG = "HttpRequest";
	
	/**
	 * Sent as the Accept-Encoding value and compared, ignoring case, with the reply's
	 * Content-Encoding to decide whether to inflate.
	 */
	private final String GZIP = "gzip";

	private final String ACCEPT_ENCODEING = "Accept-Encoding";

	/**
	 * 20 * 1000 ms = 20 s allowed to open the connection; if it runs out, the call is reported as
	 * a connect timeout.
	 */
	private final int mConnectTimeOut = 20*1000;

	/**
	 * 60 * 1000 ms = 60 s socket timeout, the longest wait for data once connected; if it runs
	 * out, the call is reported as a socket timeout.
	 */
	private final int mReadTimeOut = 60*1000;

	/**
	 * Application context, used to query connectivity in needToProxy and to resolve error strings
	 * in withErrText.
	 */
	protected Context mContext;

	/**
	 * Local failures are reported as string resource ids, so callers can show them; they never
	 * collide with HTTP status codes.
	 */
	private static final int ND_HTTP_ERROR = R.string.nd_http_error;
	private static final int ND_SOCKET_TIMEOUT_ERROR = R.string.nd_socket_timeout_error;
	private static final int ND_SOCKET_ERROR = R.string.nd_socket_error;
	private static final int ND_CONNECT_TIMEOUT_ERROR = R.string.nd_connect_timeout_error;
	//hostname解析错误
	private static final int ND_UNKNOWN_HOST_ERROR = R.string.nd_unknown_host_error;
	
	/**
	 * Lazily creates the shared instance; the ctx of any later call is not used.
	 */
	public static IHttpRequest getInstance(Context ctx) {
		if (null == mHttp) {
			mHttp = new HttpRequest(ctx);
		}
		return mHttp;
	}

	/**
	 * Keeps the application context rather than ctx itself, so an Activity passed in is not held
	 * for the life of the shared instance.
	 */
	public HttpRequest(Context ctx) {
		mContext = ctx.getApplicationContext();
	}

	/**
	 * Every request method calls this before execute. The reply is inflated only when the server's
	 * Content-Encoding says gzip, so a server that ignores this header still works. An override
	 * that drops the super call stops asking for gzip.
	 */
	protected void setHttpHeader(HttpRequestBase request) {
		request.addHeader(ACCEPT_ENCODEING, GZIP);
	}

	/*
	 * 使用http的delete方法接口获取WEB服务上的资源
	 * @return 当返回值等于200或者201时，表示获取成功，否则表示失败
	 * @param  mStrURL url定位地址
	 * @param  receive 存放返回资源的对象
	 */
	@Override
	public int doDelete(String mStrURL, StringBuilder receive) {
		// Starting at ND_HTTP_ERROR means a failure before any status arrives returns that id
		// unless a narrower catch sets another.
		int nRet = ND_HTTP_ERROR;
		HttpResponse response = null;
		InputStream responseInputStream = null;
		HttpClient httpClient = null;
		String strRead = null;
		String strLineSeparator = null;
		// Empties the caller's buffer first, so afterwards it holds only this reply or error text.
		receive.delete(0, receive.length());
		try {
			// A new client per call, so no connections or settings carry over between requests.
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					mConnectTimeOut);
			HttpConnectionParams.setSoTimeout(httpParams, mReadTimeOut);
			HttpClientParams.setRedirecting(httpParams, true);
			httpClient = new DefaultHttpClient(httpParams);
			// Must come after the client exists and before execute, since it sets the proxy on the
			// client's own parameters.
			checkProxy(httpClient);
			HttpRequestBase httpRequest;
			httpRequest = new HttpDelete(mStrURL);
			setHttpHeader(httpRequest);
			response = httpClient.execute(httpRequest);
			// The status is stored before the body is read, so the catch below can tell a failed
			// read on a 200/201 from a failed connection.
			nRet = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			responseInputStream = entity.getContent();
			Header header = response.getFirstHeader("Content-Encoding");
			if (header != null
					&& header.getValue().equalsIgnoreCase(GZIP)) {
				responseInputStream = new GZIPInputStream(responseInputStream);
			}
			// No charset is given, so the body is decoded with the platform default charset,
			// whatever the reply declares.
			BufferedReader br = new BufferedReader(new InputStreamReader(
					responseInputStream));
			strLineSeparator = System.getProperty("line.separator");
			// readLine drops line terminators and each line gets the system separator back, so the
			// text always ends with one. For example, the body "a\r\nb" becomes "a\nb\n" on
			// Android.
			while (null != (strRead = br.readLine())) {
				receive.append(strRead + strLineSeparator);
			}
			// For any non-2xx-success code, an empty body is replaced by the reason phrase; for
			// example, a 404 with no body leaves "Not Found" in receive.
			if (nRet != 200 && nRet != 201) {
				if (receive.length() <= 0)
					receive.append(response.getStatusLine().
							getReasonPhrase());
				if (receive.length() > 0)
					Log.v(TAG, receive.toString());
				Log.v(TAG, "nRet=" + nRet + ", url = " + mStrURL);
			}
		} catch (SocketTimeoutException e) {
			nRet = ND_SOCKET_TIMEOUT_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (SocketException e) {
			nRet = ND_SOCKET_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (ConnectTimeoutException e) {
			nRet = ND_CONNECT_TIMEOUT_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (UnknownHostException e) {
			nRet = ND_UNKNOWN_HOST_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (Exception e) {
			// A non-success code keeps its value even when reading fails. For example, a 500 whose
			// gzip body is corrupt returns 500 with the exception message appended to whatever
			// lines were read.
			if (nRet == 200 || nRet == 201)
				nRet = ND_HTTP_ERROR;
			Log.e(TAG, getErrMsg(e));
			receive.append(getErrMsg(e));
		} finally {
			// Closing the outer stream also closes the gzip wrapper's underlying entity stream, so
			// one close releases both.
			if (null != responseInputStream) {
				try {
					responseInputStream.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		// Only the timeout, socket and unknown-host ids get their text swapped in; status codes
		// and ND_HTTP_ERROR return receive as built.
		return withErrText(nRet, receive);
	}

	@Override
	public int doGet(String mStrURL, StringBuilder receive) {
		int nRet = ND_HTTP_ERROR;
		HttpResponse response = null;
		InputStream responseInputStream = null;
		HttpClient httpClient = null;
		String strRead = null;
		String strLineSeparator = null;
		receive.delete(0, receive.length());
		try {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					mConnectTimeOut);
			HttpConnectionParams.setSoTimeout(httpParams, mReadTimeOut);
			HttpClientParams.setRedirecting(httpParams, true);
			httpClient = new DefaultHttpClient(httpParams);
			checkProxy(httpClient);
			HttpRequestBase httpRequest;
			httpRequest = new HttpGet();
			// A malformed URL throws URISyntaxException here, which falls to the generic catch and
			// returns ND_HTTP_ERROR with the message in receive.
			httpRequest.setURI(new URI(mStrURL));
			setHttpHeader(httpRequest);
			response = httpClient.execute(httpRequest);
			nRet = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			responseInputStream = entity.getContent();
			Header header = response.getFirstHeader("Content-Encoding");
			if (header != null
					&& header.getValue().equalsIgnoreCase(GZIP)) {
				responseInputStream = new GZIPInputStream(responseInputStream);
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(
					responseInputStream));
			strLineSeparator = System.getProperty("line.separator");
			while (null != (strRead = br.readLine())) {
				receive.append(strRead + strLineSeparator);
			}
			if (nRet != 200 && nRet != 201) {
				if (receive.length() <= 0)
					receive.append(response.getStatusLine().
							getReasonPhrase());
				if (receive.length() > 0)
					Log.v(TAG, receive.toString());
				Log.v(TAG, "nRet=" + nRet + ", url = " + mStrURL);
			}
		} catch (SocketTimeoutException e) {
			nRet = ND_SOCKET_TIMEOUT_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (SocketException e) {
			nRet = ND_SOCKET_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (ConnectTimeoutException e) {
			nRet = ND_CONNECT_TIMEOUT_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (UnknownHostException e) {
			nRet = ND_UNKNOWN_HOST_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (Exception e) {
			// A 200 or 201 whose body could not be read is a failure; a reply without a body,
			// such as 204, keeps its code.
			if (nRet == 200 || nRet == 201)
				nRet = ND_HTTP_ERROR;
			Log.e(TAG, getErrMsg(e));
			receive.append(getErrMsg(e));
		} finally {
			if (null != responseInputStream) {
				try {
					responseInputStream.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		return withErrText(nRet, receive);
	}
	
	@Override
	public int doPut(String mStrURL, JSONObject param, StringBuilder receive) {
		// Delegates to the String overload, which sends the JSON text encoded as UTF-8.
		return doPut(mStrURL, param.toString(), receive);
	}
	
	/**
	 * Pairs with doPost(String), which encodes as ISO-8859-1 and so turns each char back into its
	 * byte. For example, "é" becomes UTF-8 bytes C3 A9, then the two chars U+00C3 and U+00A9, then
	 * the bytes C3 A9 on the wire.
	 */
	@Override
	public int doPost(String mStrURL, JSONObject param, StringBuilder receive) {
		// Serialises the JSON object as UTF-8; each byte rides as one ISO-8859-1 char of the body.
		return doPost(mStrURL, new String(param.toString().getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1), receive);
	}
	
	/**
	 * Sets DEFAULT_PROXY to the system default host and port only when needToProxy is true and a
	 * default host exists; otherwise the client connects directly.
	 */
	private void checkProxy(HttpClient httpClient) {
		boolean bProxy = needToProxy(mContext);
		if (bProxy && android.net.Proxy.getDefaultHost() != null) {
			HttpHost proxy = new HttpHost(android.net.Proxy.getDefaultHost(),
					android.net.Proxy.getDefaultPort());
			if (null != proxy) {
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy); // 声明使用代理
			}
		}
	}
	
	@Override
	public int doPut(String mStrURL, String param, StringBuilder receive) {
		int nRet = ND_HTTP_ERROR;
		HttpResponse response = null;
		InputStream responseInputStream = null;
		HttpClient httpClient = null;
		String strRead = null;
		String strLineSeparator = null;
		receive.delete(0, receive.length());
		try {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					mConnectTimeOut);
			HttpConnectionParams.setSoTimeout(httpParams, mReadTimeOut);
			HttpClientParams.setRedirecting(httpParams, true);
			httpClient = new DefaultHttpClient(httpParams);
			checkProxy(httpClient);
			HttpRequestBase httpRequest;
			httpRequest = new HttpPut(mStrURL);
			setHttpHeader(httpRequest);
			// PUT bodies are encoded as UTF-8 and labelled application/json, whichever way the
			// caller built the string.
			StringEntity postEntity = new StringEntity(param, "UTF-8");
			postEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			postEntity.setContentEncoding(new BasicHeader(HTTP.CONTENT_ENCODING, "UTF-8"));
			((HttpPut)httpRequest).setEntity(postEntity);
			response = httpClient.execute(httpRequest);
			nRet = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			responseInputStream = entity.getContent();
			Header header = response.getFirstHeader("Content-Encoding");
			if (header != null
					&& header.getValue().equalsIgnoreCase(GZIP)) {
				responseInputStream = new GZIPInputStream(responseInputStream);
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(
					responseInputStream));
			strLineSeparator = System.getProperty("line.separator");
			while (null != (strRead = br.readLine())) {
				receive.append(strRead + strLineSeparator);
			}
			if (nRet != 200 && nRet != 201) {
				if (receive.length() <= 0)
					receive.append(response.getStatusLine().
							getReasonPhrase());
				if (receive.length() > 0)
					Log.v(TAG, receive.toString());
				// On a non-success reply, the log line includes the request body.
				Log.v(TAG, "nRet=" + nRet + ", url = " + mStrURL + ", send=" + param);
			}
		} catch (SocketTimeoutException e) {
			nRet = ND_SOCKET_TIMEOUT_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (SocketException e) {
			nRet = ND_SOCKET_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (ConnectTimeoutException e) {
			nRet = ND_CONNECT_TIMEOUT_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (UnknownHostException e) {
			nRet = ND_UNKNOWN_HOST_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (Exception e) {
			if (nRet == 200 || nRet == 201)
				nRet = ND_HTTP_ERROR;
			Log.e(TAG, getErrMsg(e));
			receive.append(getErrMsg(e));
		} finally {
			if (null != responseInputStream) {
				try {
					responseInputStream.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		return withErrText(nRet, receive);
	}
	
	@Override
	public int doPost(String mStrURL, String param, StringBuilder receive) {
		int nRet = ND_HTTP_ERROR;
		HttpResponse response = null;
		InputStream responseInputStream = null;
		HttpClient httpClient = null;
		String strRead = null;
		String strLineSeparator = null;
		receive.delete(0, receive.length());
		try {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					mConnectTimeOut);
			HttpConnectionParams.setSoTimeout(httpParams, mReadTimeOut);
			HttpClientParams.setRedirecting(httpParams, true);
			httpClient = new DefaultHttpClient(httpParams);
			checkProxy(httpClient);
			HttpRequestBase httpRequest;
			httpRequest = new HttpPost(mStrURL);
			setHttpHeader(httpRequest);
			// The body is encoded as ISO-8859-1, one byte per char, so a caller passing raw text
			// should keep to chars U+0000–U+00FF. The JSON overload prepares its string this way.
			StringEntity postEntity = new StringEntity(param, "ISO-8859-1");
			postEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			postEntity.setContentEncoding(new BasicHeader(HTTP.CONTENT_ENCODING, "ISO-8859-1"));
			((HttpPost)httpRequest).setEntity(postEntity);
			response = httpClient.execute(httpRequest);
			nRet = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			responseInputStream = entity.getContent();
			Header header = response.getFirstHeader("Content-Encoding");
			if (header != null
					&& header.getValue().equalsIgnoreCase(GZIP)) {
				responseInputStream = new GZIPInputStream(responseInputStream);
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(
					responseInputStream));
			strLineSeparator = System.getProperty("line.separator");
			while (null != (strRead = br.readLine())) {
				receive.append(strRead + strLineSeparator);
			}
			if (nRet != 200 && nRet != 201) {
				if (receive.length() <= 0)
					receive.append(response.getStatusLine().
							getReasonPhrase());
				if (receive.length() > 0)
					Log.v(TAG, receive.toString());
				// On a non-success reply, the log line includes the request body.
				Log.v(TAG, "nRet=" + nRet + ", url = " + mStrURL + ", send=" + param);
			}
		} catch (SocketTimeoutException e) {
			nRet = ND_SOCKET_TIMEOUT_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (SocketException e) {
			nRet = ND_SOCKET_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (ConnectTimeoutException e) {
			nRet = ND_CONNECT_TIMEOUT_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (UnknownHostException e) {
			nRet = ND_UNKNOWN_HOST_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (Exception e) {
			if (nRet == 200 || nRet == 201)
				nRet = ND_HTTP_ERROR;
			Log.e(TAG, getErrMsg(e));
			receive.append(getErrMsg(e));
		} finally {
			if (null != responseInputStream) {
				try {
					responseInputStream.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		return withErrText(nRet, receive);
	}
	
	@Override
	public int doDownFile(String mStrURL, File saveFile) {
		HttpResponse response = null;
		InputStream responseInputStream = null;
		OutputStream respFileOut = null;
		HttpClient httpClient = null;
		int nRet = ND_HTTP_ERROR;
		try {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					mConnectTimeOut);
			HttpConnectionParams.setSoTimeout(httpParams, mReadTimeOut);
			HttpClientParams.setRedirecting(httpParams, true);
			httpClient = new DefaultHttpClient(httpParams);
			checkProxy(httpClient);
			HttpRequestBase httpRequest;
			httpRequest = new HttpGet();
			httpRequest.setURI(new URI(mStrURL));
			setHttpHeader(httpRequest);
			response = httpClient.execute(httpRequest);
			nRet = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			responseInputStream = entity.getContent();
			Header header = response.getFirstHeader("Content-Encoding");
			if (header != null
					&& header.getValue().equalsIgnoreCase(GZIP)) {
				responseInputStream = new GZIPInputStream(responseInputStream);
			}
			// Removes any earlier file first, so the result never mixes old and new bytes.
			if (saveFile.exists()) {
				saveFile.delete();
			}
			respFileOut = new FileOutputStream(saveFile);
			// Copies in 1024-byte chunks; read returns -1 only at end of stream.
			byte[] buffer = new byte[1024];
			int byteread = 0; // 读取的字节数
			while ((byteread = responseInputStream.read(buffer)) != -1) {
				respFileOut.write(buffer, 0, byteread);
			}
			if (nRet != 200 && nRet != 201) {
				Log.v(TAG, "nRet=" + nRet + ", url = " + mStrURL);
			}
		} catch (SocketTimeoutException e) {
			nRet = ND_SOCKET_TIMEOUT_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (SocketException e) {
			nRet = ND_SOCKET_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (ConnectTimeoutException e) {
			nRet = ND_CONNECT_TIMEOUT_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (UnknownHostException e) {
			nRet = ND_UNKNOWN_HOST_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (Exception e) {
			// On a generic failure, the partly written file is deleted and ND_HTTP_ERROR is
			// returned even if a 200 had arrived. The narrower network catches above leave
			// whatever was written.
			if (saveFile.exists())
				saveFile.delete();
			nRet = ND_HTTP_ERROR;
			Log.e(TAG, getErrMsg(e));
		} finally {
			if (null != responseInputStream) {
				try {
					responseInputStream.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
			if (null != respFileOut) {
				try {
					respFileOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return nRet;
	}

	@Override
	public int doPost(String mStrURL, byte[] param, StringBuilder receive) {
		int nRet = ND_HTTP_ERROR;
		HttpResponse response = null;
		InputStream responseInputStream = null;
		HttpClient httpClient = null;
		String strRead = null;
		String strLineSeparator = null;
		receive.delete(0, receive.length());
		try {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					mConnectTimeOut);
			HttpConnectionParams.setSoTimeout(httpParams, mReadTimeOut);
			HttpClientParams.setRedirecting(httpParams, true);
			httpClient = new DefaultHttpClient(httpParams);
			checkProxy(httpClient);
			HttpRequestBase httpRequest;
			httpRequest = new HttpPost(mStrURL);
			setHttpHeader(httpRequest);
			HttpEntity postEntity = new ByteArrayEntity(param);
			((HttpPost)httpRequest).setEntity(postEntity);
			response = httpClient.execute(httpRequest);
			nRet = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			responseInputStream = entity.getContent();
			Header header = response.getFirstHeader("Content-Encoding");
			if (header != null
					&& header.getValue().equalsIgnoreCase(GZIP)) {
				responseInputStream = new GZIPInputStream(responseInputStream);
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(
					responseInputStream));
			strLineSeparator = System.getProperty("line.separator");
			while (null != (strRead = br.readLine())) {
				receive.append(strRead + strLineSeparator);
			}
			if (nRet != 200 && nRet != 201) {
				if (receive.length() <= 0)
					receive.append(response.getStatusLine().
							getReasonPhrase());
				if (receive.length() > 0)
					Log.v(TAG, receive.toString());
				Log.v(TAG, "nRet=" + nRet + ", url = " + mStrURL);
			}
		} catch (SocketTimeoutException e) {
			nRet = ND_SOCKET_TIMEOUT_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (SocketException e) {
			nRet = ND_SOCKET_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (ConnectTimeoutException e) {
			nRet = ND_CONNECT_TIMEOUT_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (UnknownHostException e) {
			nRet = ND_UNKNOWN_HOST_ERROR;
			Log.e(TAG, getErrMsg(e));
		} catch (Exception e) {
			if (nRet == 200 || nRet == 201)
				nRet = ND_HTTP_ERROR;
			Log.e(TAG, getErrMsg(e));
			receive.append(getErrMsg(e));
		} finally {
			if (null != responseInputStream) {
				try {
					responseInputStream.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		return withErrText(nRet, receive);
	}
	
	/**
	 * A local failure leaves the text of the id it returns in receive, in place of any part of a
	 * body read before it, so callers that show receive say what went wrong.
	 */
	private int withErrText(int nRet, StringBuilder receive) {
		if (nRet == ND_SOCKET_TIMEOUT_ERROR || nRet == ND_SOCKET_ERROR
				|| nRet == ND_CONNECT_TIMEOUT_ERROR || nRet == ND_UNKNOWN_HOST_ERROR)
			receive.replace(0, receive.length(), mContext.getString(nRet));
		return nRet;
	}

	/**
	 * Some exceptions carry no message; toString then gives at least the class name, so log lines
	 * and receive are never empty for a failure.
	 */
	private String getErrMsg(Exception e) {
		String err = e.getMessage();
		if (null == err)
			err = e.toString();
		return err;
	}

	/**
	 * 判断当前接入点是否需要走代理
	 */
	private boolean needToProxy(Context context) {
		boolean result = false;
		// 获取当前的网络接入点
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without the connectivity service, the request goes direct.
		if (mConnectivityManager == null) {
			return result;
		}

		// No active network also gives false; the request then fails in execute, not here.
		NetworkInfo network = mConnectivityManager.getActiveNetworkInfo();
		if (network != null
				&& network.getTypeName().equalsIgnoreCase("MOBILE")) {
			String extra = network.getExtraInfo();
			if (extra != null && extra.toLowerCase().contains("wap")
					&& android.net.Proxy.getDefaultHost() != null
					&& !android.net.Proxy.getDefaultHost().equals("")) {
				result = true;
			}
		}
		return result;
	}
}
