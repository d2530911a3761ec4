/*
 * Shows a web page inside the app. A progress bar tracks loading, links stay in the same WebView,
 * and the back key steps back through page history before it closes the activity.
 */
package com.nd.rj.common.login.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.nd.rj.common.R;

/**
 * 打开网页（忘记密码、用户协议），网址在extra "WEB"中
 */
public class NdOpenUrl extends Activity {

	private WebView mWebView;
	private ProgressBar mPb;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nd_open_url);

		mPb = (ProgressBar) findViewById(R.id.progressbar);
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.setWebChromeClient(webChromeClient);
		mWebView.setWebViewClient(client);
		mWebView.getSettings().setJavaScriptEnabled(true);// 支持js
		mWebView.loadUrl(getIntent().getStringExtra("WEB"));
	}

	/**
	 * 返回键：网页能后退则后退，否则关闭
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				finish();
			}
			// Back returns true in both branches, so the default back handling does not also run.
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	private WebChromeClient webChromeClient = new WebChromeClient() {
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			if (newProgress == 100) {//加载完毕后隐藏进度条
				mPb.setVisibility(View.GONE);
			} else {
				// Any value under 100 shows the bar again, for example when a new page starts
				// after the last one finished.
				mPb.setVisibility(View.VISIBLE);
				mPb.setProgress(newProgress);
			}
		}
	};

	private final WebViewClient client = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading every link here and returning true keeps navigation inside this view, which
			// builds the history canGoBack uses.
			view.loadUrl(url);
			return true;
		}
	};
}
