/*
 * Shows a web page whose URL and title come from the launching intent, with the user's session id
 * and OAP uid appended as query parameters. Before loading, it sets a Client-Type cookie for two
 * hosts and syncs cookies. A background session check gates the load: on success the WebView is
 * configured and loads the URL, on failure a synchronous relogin is tried and, if it succeeds, the
 * same URL is loaded. Back steps through web history before closing the activity.
 */
package com.nd.rj.common.oap.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nd.rj.common.login.NdLoginplatform;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.oap.NdOapManagePlatform;
import com.nd.rj.common.oap.NdOapMisCallbackListener;
import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.communication.OapCom;
import com.nd.rj.common.oap.util.OapProgressTask;
import com.nd.rj.common.util.ProgressTask;

/**
 * web,添加同步Cookie
 */
public class NdOapWeb extends BaseOAPActivity implements OnClickListener {
	
	private WebView mWebView;
	private String mUrl;
	private String mTitle;
	private ProgressBar mPb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nd_oap_web);
		
		findViewById(R.id.tvBack).setOnClickListener(this);
		
		//添加cookie
		synCookies();
		
		mWebView = (WebView) findViewById(R.id.oapWebView);
		
		//获取url
		mUrl = getIntent().getStringExtra("url");
		// The extra's URL gets a new query string; with sid abc and uid 7, "/page" becomes
		// "/page?sid=abc&uid=7".
		mUrl += "?sid="+NdOapManagePlatform.getInstance().getUser().getSessionId();
		mUrl += "&uid="+NdOapManagePlatform.getInstance().getUser().getOapUid();

		mTitle = getIntent().getStringExtra("title");
		((TextView)findViewById(R.id.tvTitle)).setText(mTitle);
		
		mPb = (ProgressBar) findViewById(R.id.wv_progress_bar);

		// Nothing loads until this check finishes; both its success path and the relogin path load
		// mUrl.
		new CheckSessionTask(NdOapWeb.this).execute();
	}
	
	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.tvBack) {
			doBack();
		}
	}

	
	/**
	 * 点击返回键
	 */
	private void doBack(){
		// Back first walks the WebView history and closes the activity only when there is no
		// earlier page.
		if(mWebView.canGoBack()){
			mWebView.goBack();
		}else{
			finish();
		}
	}

	/**
	 * 监听返回键
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event){
		// The back key is always consumed after doBack; other keys get the default handling.
		boolean isOrg = true;
		if(keyCode==KeyEvent.KEYCODE_BACK){
			doBack();
			isOrg = true;
		}else{
			isOrg = super.onKeyUp(keyCode, event);
		}
		return isOrg;
	}
	
	/**
	 * 检查sessionId
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private class CheckSessionTask extends OapProgressTask{

		public CheckSessionTask(Context context) {
			super(context);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int result = OapCom.getInstance(mContext).checkSession(
					NdOapManagePlatform.getInstance().getUser().getSessionId(), mErrorMsg);
			return result;
		}
		
		@Override
		protected void doSuccess() {
			// Clients and JavaScript are set only after the session check passes, right before
			// loading.
			mWebView.setWebChromeClient(webChromeClient);
			mWebView.setWebViewClient(client);
			mWebView.getSettings().setJavaScriptEnabled(true);// 支持js
			//加载url
			mWebView.loadUrl(mUrl);
		}
		
		protected void doFail(int result){
			// After the base failure handling, a relogin is started so the page can still load.
			super.doFail(result);
			new ReloginTask(mContext, R.string.nd_login_logining).execute();
		}
	}
	
	/**
	 * 与服务器断开，自动重连
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private class ReloginTask extends ProgressTask{

		public ReloginTask(Context context, int strId) {
			super(context, strId);

		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			
			UserInfo user = NdOapManagePlatform.getInstance().getUser();
			
			int mAppid = NdOapManagePlatform.getInstance().mAppid;
			// Logs in again with the stored user; only a result of 0 notifies the auto-login
			// callback, and iResult is returned as the task result.
			int iResult = NdLoginplatform.getInstance(1).loginSync(mContext, user, mErrorMsg);
			if(iResult == 0){
				NdOapMisCallbackListener.OnAutoLogin(user);
			}
			return iResult;
		}
		
		@Override
		protected void doSuccess() {
			// Same setup and same mUrl as the session check's success path.
			mWebView.setWebChromeClient(webChromeClient);
			mWebView.setWebViewClient(client);
			mWebView.getSettings().setJavaScriptEnabled(true);// 支持js
			//加载url
			mWebView.loadUrl(mUrl);
		}
	}
	
	
	
	private WebChromeClient webChromeClient = new WebChromeClient(){
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Hidden at 100 and shown with the current value below that, so each new page load
            // brings the bar back.
            if (newProgress == 100) {//加载完毕后隐藏进度条
                mPb.setVisibility(View.GONE);
            } else {
            	mPb.setVisibility(View.VISIBLE);
            	mPb.setProgress(newProgress);
            }
        }
	}; 
	
	private final WebViewClient client = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {//覆盖shouldOverrideUrlLoading 方法
			// Every link loads inside this WebView; returning true marks the navigation as handled
			// here.
			view.loadUrl(url);
			return true;
		}
	};
	
	/**
	 * 同步Cookie
	 */
	@SuppressWarnings("deprecation")
	private void synCookies(){
		// CookieSyncManager needs createInstance before getInstance; sync then flushes the two
		// cookies set below.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie("http://desk.oa.portal.example", "Client-Type=mobile");
		cookieManager.setCookie("http://oa.portal.example", "Client-Type=mobile");
		CookieSyncManager.getInstance().sync();
    }

}
