/*
 * Checks whether the SNS type given in the intent is already bound. If it is not, the activity
 * shows the server's binding page in a WebView until a loaded page's URL contains "oauthsuccess".
 * ProgressTask queries the binding through SNSModleMgr off the main thread and posts the outcome
 * to initHandler, which does all view updates; the WebView callbacks post to the same handler.
 * Bind and follow state go through ConfigSet, and success, the Back button and the back key each
 * apply the follow checkbox through ProcessFollow.
 */
package com.nd.rj.common.microblogging;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.rj.common.R;
import com.nd.rj.common.microblogging.help.ConfigSet;

public class SNSAuthorized extends Activity{

	/**
	 * Message codes for initHandler; the page-loaded message uses the literal 1.
	 */
	private static final int SNS_AUTH_TO_AUTH = 0;
	private static final int SNS_AUTH_AUTHED = 2;
	private static final int SNS_AUTH_SUCCESS = 3;
	private static final int SNS_AUTH_FAILURE = 4;
	private static final int SNS_AUTH_TO_FOLLOW = 5;
	private static final int SNS_AUTH_CHECK_FOLLOW = 6;
	
	private CheckBox mcbSnsFollow;
	private TextView m_tvSnsFollow;
	private WebView m_wv;
	/**
	 * Set by ProgressTask on its worker thread before it posts SNS_AUTH_TO_AUTH; the handler then
	 * loads this URL.
	 */
	private String m_url=null; //要显示的url地址
	
	private Button m_btnBack;
	private TextView m_textTip;
	/**
	 * Falls back to 0 when the intent has no SNS_TYPE extra.
	 */
	private int m_nType;
	private String m_nTypeName;

    private ConfigSet mConfigSet;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    setContentView(R.layout.nd_sns_authorized);
	    SetCtrl();
	    // InitData writes to the views that SetCtrl looks up, so it must run second.
	    InitData();
	}
	private void SetCtrl()
	{
		View v = (View)findViewById(R.id.viewbkId);
		v.setBackgroundResource(R.drawable.nd_sns_bg_02);
	    m_btnBack =(Button)findViewById(R.id.snsSetbackId);
		m_textTip = (TextView)findViewById(R.id.tipTitleId);
		m_wv = (WebView)findViewById(R.id.wv);
		WebSettings setting = m_wv.getSettings();
		setting.setJavaScriptEnabled(true);//设定支持javascript
		setting.setSupportZoom(true);///设定支持缩放                                 
		m_wv.setWebViewClient(webViewClient);
		m_wv.setWebChromeClient(webChromeClient);
		m_wv.requestFocus();

	    //返回
		m_btnBack.setOnClickListener(onBack);	
		
		//关注
		mcbSnsFollow = (CheckBox)findViewById(R.id.sns_follow_check);
		m_tvSnsFollow = (TextView)findViewById(R.id.tv_sns_follow_name);
	}
	private void InitData()
	{
		Intent intent = getIntent();
		m_nType = intent.getIntExtra(ExtraParam.SNS_TYPE, 0);
		m_nTypeName = intent.getStringExtra(ExtraParam.SNS_TYPE_NAME);
		m_textTip.setText(String.format(getString(R.string.sns_setTipMsg), m_nTypeName));
		
		m_tvSnsFollow.setText(SNSShare.getInstance().getSnsFollowName());
		
		// snsModleMgr and mConfigSet must exist before ProgressTask starts, because doInBackground
		// uses both. The type is set on ConfigSet before any follow or bind state is read or saved
		// through it.
		snsModleMgr = SNSModleMgr.GetInstance(this);
		mConfigSet = new ConfigSet(this.getApplicationContext());
		mConfigSet.setSnsType(m_nType);
		mcbSnsFollow.setChecked(mConfigSet.getFollowState(true));
		new ProgressTask().execute();
	}
	private View.OnClickListener onBack = new View.OnClickListener() {
		public void onClick(View v) {
			// finish only schedules the close, and the handler still runs the posted
			// SNS_AUTH_TO_FOLLOW message, so the checkbox choice is applied.
			finish();
			initHandler.sendEmptyMessage(SNS_AUTH_TO_FOLLOW);
		}
	};
	private class ProgressTask extends AsyncTask<Void, Void, Integer> {		
		/**
		 * A querybind result of 0 means already bound and -3 means not bound: the bind state is
		 * cleared and the bind URL fetched. Any other value is a failure. The outcome is posted to
		 * the handler, and the returned 0 is not used.
		 */
		protected Integer doInBackground(Void... unused) 		 
		{
			int nRes = snsModleMgr.querybind(m_nType);
			int iRet = 0;
			if(nRes == 0)
			{//已经绑定,已经授权
				iRet = SNS_AUTH_AUTHED;
			}
			else if(nRes == -3 )
			{//要显示URL
				mConfigSet.saveBindState(false);
				m_url = snsModleMgr.GetBindUrl(m_nType);				
				iRet = SNS_AUTH_TO_AUTH;
			}
			else
			{//失败
				iRet = SNS_AUTH_FAILURE;
			}
			initHandler.sendEmptyMessage(iRet);
			return 0;
		}
	}

	/**
	 * Created as a field while the activity is built on the main thread, so messages are handled
	 * on that thread.
	 */
	private Handler initHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) 
			{
				case SNS_AUTH_TO_AUTH:
				{
					m_wv.loadUrl(m_url);
					break;
				}
				case 1:
				{
					//页面加载完成，显示网页
					findViewById(R.id.mesgTipId).setVisibility(View.GONE);
					m_wv.setVisibility(View.VISIBLE);
					m_wv.requestFocus();
					break;
				}
				case SNS_AUTH_AUTHED:
				{
					findViewById(R.id.progress_largeId).setVisibility(View.GONE);	
					m_textTip.setText(String.format(getString(R.string.sns_setauth), m_nTypeName));
					
					//记录是否绑定成功
					mConfigSet.saveBindState(true);
					
					mcbSnsFollow.setChecked(snsModleMgr.checkFollow(m_nType));
					
					break;
				}
				// Follow is applied before finish while the checkbox is still there, then the
				// binding is queried again and RESULT_OK is set for the caller.
				case SNS_AUTH_SUCCESS:
				{
					//记录是否绑定成功
					mConfigSet.saveBindState(true);
					ProcessFollow();
					snsModleMgr.querybind(m_nType);					
					setResult(RESULT_OK);
					finish();
					break;
				}
				case SNS_AUTH_FAILURE:
				{
					findViewById(R.id.progress_largeId).setVisibility(View.GONE);
					m_textTip.setText(String.format(getString(R.string.sns_setauthfail),m_nTypeName));
					break;
				}
				case SNS_AUTH_TO_FOLLOW:
				{
					ProcessFollow();
					break;
				}	
				case SNS_AUTH_CHECK_FOLLOW:
				{
					mcbSnsFollow.setChecked(snsModleMgr.checkFollow(m_nType));
					break;
				}
				default:
					break;							
			}
		}
	};
	private WebChromeClient webChromeClient = new WebChromeClient()   
    {  
            public void onProgressChanged(WebView view, int progress)   
            {  
                // At full progress with a known URL, the page-loaded message is always posted
                // first. A URL containing "oauthsuccess" also posts success.
                if (progress==100)   
                {  
                    String url=view.getUrl();
                    if(url!=null)
                    {
                    	initHandler.sendEmptyMessage(1);
                    	if (url.indexOf("oauthsuccess")>=0)   
                        {//成功了，关闭窗口吧!  
                            initHandler.sendEmptyMessage(SNS_AUTH_SUCCESS);
                        }  
                    }
                }      
                super.onProgressChanged(view, progress);  
            }  
    };  
    /**
     * Cancels the load on any SSL certificate error, so such pages are not shown.
     */
    public class WebViewClientExt extends WebViewClient{  

		@Override     
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
               { 
                        handler.cancel();
                      }
    }
           
    private WebViewClientExt webViewClient = new WebViewClientExt(){           
            // Opens every navigated link in this same WebView rather than an outside browser.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)   
            {          	  
              view.loadUrl(url);
              return true;
            }
    }; 
    
    private SNSModleMgr snsModleMgr;
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		// Posts the follow update, then default handling lets the back key close the activity;
    		// the message runs afterwards.
    		initHandler.sendEmptyMessage(SNS_AUTH_TO_FOLLOW);
    	}
    	return super.onKeyDown(keyCode, event);
    }
    /**
     * A ProcessFollow result of 1 shows a success toast with the add or cancel wording for the
     * checkbox state, and 0 shows a failure toast. Any other value shows nothing.
     */
    void ProcessFollow(){
		
		boolean bSetFollow = mcbSnsFollow.isChecked();
		int iFlag = snsModleMgr.ProcessFollow(m_nType, bSetFollow);
		
		if(iFlag == 1){    				
			String sCZ = bSetFollow?getString(R.string.sns_add):getString(R.string.sns_cancel);
			String sResult = String.format(getString(R.string.sns_follow_success), sCZ, SNSShare.getInstance().getSnsFollowName());
			Toast.makeText(SNSAuthorized.this, sResult, Toast.LENGTH_SHORT).show();			
		}else if(iFlag == 0){
			String sResult = String.format(getString(R.string.sns_follow_failure), SNSShare.getInstance().getSnsFollowName());
			Toast.makeText(SNSAuthorized.this, sResult, Toast.LENGTH_SHORT).show();
		}
    }
}
