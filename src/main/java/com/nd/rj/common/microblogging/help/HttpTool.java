/*
 * Sends HTTP GET and POST requests through the HttpRequest base class and can attach a PHP session
 * id as a cookie. DoPost and DoGet store the caller's sid in mSid, which setHttpHeader reads to
 * add "PHPSESSID=<sid>;" and then clears, so a sid serves one header setup only. Result codes come
 * back from the base class as string resource ids and are mapped to the negative constants here.
 * The response text is copied into the caller's StringBuffer.
 */
package com.nd.rj.common.microblogging.help;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nd.rj.common.R;
import com.nd.rj.common.util.http.HttpRequest;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

public class HttpTool extends HttpRequest {

    private static HttpTool httpTool = null;
    public static final int CONNECT_SUCCESS = 0;
    public static final int CONNECT_FAILURE = 1;
    public static final int UNKONWN_ERROR = -1;
    public static final int SOCKET_ERROR = -2;
    public static final int TIMEOUT_ERROR = -3;
    public static final int UNKONWN_HOST_ERROR = -4;
    public static final int CONNECT_ERROR = -5;
    public static final int LENGTH_ERROR = -6;
    private static final String COOKIE = "Cookie";
    private String mSid = null;

    public HttpTool(Context ctx){
        super(ctx);
        TAG = "HttpTool";
    }

    public static HttpTool GetInstance(Context ctx){
    	// Only the first call creates the shared instance, so the context passed on later calls is
    	// ignored.
    	if (httpTool == null) {
    		httpTool = new HttpTool(ctx);
    	}
    	return httpTool;
    }

    @Override
    public void setHttpHeader(HttpRequestBase request){
    	super.setHttpHeader(request);
	    if (mSid != null && !mSid.equals("")) {
			request.addHeader(COOKIE, "PHPSESSID=" + mSid +";");
	    }
	    // Clearing the sid here means a later request made without passing a sid carries no
	    // cookie.
	    mSid = null;
    }
    
    public int DoPost(String strURL, JSONObject c, StringBuffer receive, String sid) {
    	mSid = sid;
    	StringBuilder buider = new StringBuilder("");
		int nRet = CONNECT_SUCCESS;
		if(c == null){
    		// A null JSON body is sent as an empty string body.
    		nRet = doPost(strURL, "", buider);
    	}else{
    		nRet = doPost(strURL, c, buider);
    	}
		nRet = convertRetCode(nRet);
		// The buffer is emptied first, so text from an earlier call never mixes with this
		// response.
		receive.delete(0, receive.length());
		receive.append(buider.toString());
		return nRet;
    }

    public int DoGet(String strURL, StringBuffer receive, String sid) {
    	mSid = sid;
    	StringBuilder buider = new StringBuilder("");
		int nRet = CONNECT_SUCCESS;
    	nRet = doGet(strURL, buider);
		nRet = convertRetCode(nRet);
		receive.delete(0, receive.length());
		receive.append(buider.toString());
		return nRet;
    }
    
    /**
     * Codes that match none of the listed resource ids are returned unchanged; both timeout
     * resources map to TIMEOUT_ERROR (-3).
     */
    private int convertRetCode(int nRetCode){
    	if(nRetCode == R.string.nd_http_error){
    		nRetCode = UNKONWN_ERROR;
    	}else if(nRetCode == R.string.nd_socket_timeout_error || 
    			 nRetCode == R.string.nd_connect_timeout_error){
    		nRetCode = TIMEOUT_ERROR;
    	}else if(nRetCode == R.string.nd_socket_error){
    		nRetCode = SOCKET_ERROR;
    	}else if(nRetCode == R.string.nd_unknown_host_error){
    		nRetCode = UNKONWN_HOST_ERROR;
    	}
    	return nRetCode;
    }
    
    public static String getActiveNetWorkName(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String strNetworkName = null;

        if (manager != null) {
            NetworkInfo[] info = manager.getAllNetworkInfo();

            if (info != null) {
                // Every network is checked and none are skipped, so when several are connected the
                // last one in the array decides the name. The result is null if the manager or the
                // array is missing or nothing is connected.
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    	strNetworkName = info[i].getTypeName();
                    }
                }
            }
        }
        return strNetworkName;
    }
}
