/*
 * Registers an account by phone number in two stages, each shown in its own panel. rLayout1 takes
 * the number and requests a verification code, and rLayout2 takes the code, password and nickname
 * and submits them. On success ProgressSendCode switches to the second panel and starts a
 * 60-second countdown. A worker thread drives that countdown through mHanlder and keeps the resend
 * link disabled while it runs. ProgressRegist then calls regPhone with the code, and depending on
 * LOGIN_TYPE either returns to NdLogin with the new account filled in or ends the login process
 * through the callbacks.
 */
package com.nd.rj.common.login.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.rj.common.R;
import com.nd.rj.common.login.LoginPro;
import com.nd.rj.common.login.NdLoginComFun;
import com.nd.rj.common.login.NdMiscCallbackListener;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.util.ComfunHelp;
import com.nd.rj.common.util.ProgressTask;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NdRegistMobile extends Activity implements View.OnClickListener{
	private CheckBox cbShowPassword,agreeAndRead;
	private Button registFinish,getCode;
	private EditText etAccount,etPassword,etNickname,etMobile;
	private Bundle mPostedData;
	private TextView tv91Clause,resend;
	private RelativeLayout rLayout1,rLayout2;
	private Pattern ptnPassword;
	private Matcher matcher;
	/**
	 * Trimmed inputs stored by the checks; note that mVerifycode is read from etAccount.
	 */
	private String mNickName,mPassword,mVerifycode;
	/**
	 * Message code shared between the countdown thread and mHanlder.
	 */
	private static final int MESSAGE_TIMER = 110;
	/**
	 * Seconds in the resend countdown, also shown in the initial resend label.
	 */
	private static final int RESEND_TIME = 60;
	/**
	 * Set while a send comes from the resend link, so ProgressSendCode only restarts the countdown
	 * instead of switching panels. recoverUI clears it.
	 */
	public boolean isResendCode = false;
	
	public void setIsResendCode(boolean b){
		isResendCode = b;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		this.setContentView(R.layout.nd_regist_mobile);
		iniView();
	}
	
	private void iniView(){
		
		tv91Clause = (TextView)findViewById(R.id.tv91Clause);
		tv91Clause.setTextColor(Color.BLUE);
		
		rLayout1 = (RelativeLayout)findViewById(R.id.rLayout1);
		rLayout1.setVisibility(View.VISIBLE);
		
		rLayout2 = (RelativeLayout)findViewById(R.id.rLayout2);
		rLayout2.setVisibility(View.GONE);
		
		registFinish = (Button)findViewById(R.id.registFinish);
		registFinish.setOnClickListener(this);		
		
		getCode = (Button)findViewById(R.id.getCode);
		getCode.setOnClickListener(this);	
		
		resend = (TextView)findViewById(R.id.resend);
		resend.setOnClickListener(this);
		// The label starts with the full countdown value filled into the nd_send_repeat format.
		resend.setText(String.format(getString(R.string.nd_send_repeat), RESEND_TIME));
		
		cbShowPassword = (CheckBox)findViewById(R.id.cbShowPassword);
		agreeAndRead = (CheckBox)findViewById(R.id.agree);
		agreeAndRead.setChecked(true);
		cbShowPassword.setOnClickListener(this);
		agreeAndRead.setOnClickListener(this);
		tv91Clause.setOnClickListener(this);
		
		etAccount = (EditText)findViewById(R.id.etAccount);
		etPassword = (EditText)findViewById(R.id.etPassword);
		etNickname = (EditText)findViewById(R.id.etNickname);
		etMobile = (EditText)findViewById(R.id.etMobile);
		etPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Uses the same trailing-space rule as the e-mail screen: only the last character
				// is checked. The delete re-enters this watcher, so several trailing spaces are
				// removed one at a time.
				if(s.length()>0){
					int pos = s.length()-1;
					if(s.charAt(pos)==' '){
						s.delete(pos, pos+1);
						NdLoginComFun.ShowToast(NdRegistMobile.this, R.string.nd_no_blank_error);
					}	
				}
			}
	    });
		// Needs a whole-string match of 7 to 12 ASCII letters or digits, so "pass123" passes and
		// "pass12" fails.
		ptnPassword = Pattern.compile("[A-Za-z0-9]{7,12}");

		changeShowPasswordState();
		// Read after the views are set up; the extras are forwarded to NdLogin and read for
		// LOGIN_TYPE.
		mPostedData = getIntent().getExtras();
		
		if(!isResendCode){
			rLayout1.setVisibility(View.VISIBLE);
			rLayout2.setVisibility(View.GONE);
		}
	}

	public void onClick(View v) {
		int viewId = v.getId();
		if(viewId == R.id.cbShowPassword){
			changeShowPasswordState();
		}else if(viewId == R.id.tv91Clause){
			Intent intentToOpenUrl = new  Intent(this,NdOpenUrl.class);
			Bundle extra = new Bundle();
			extra.putString("WEB", "https://register.example/WebStaticPage/xieyi.html");
			intentToOpenUrl.putExtras(extra);
			startActivity(intentToOpenUrl);
		}else if(viewId == R.id.registFinish){//确定注册
			// Submits only after all three field checks pass; otherwise shows the message of the
			// first failing check.
			int resId = checkInput();
			if(resId!=0){
	 			NdLoginComFun.ShowToast(NdRegistMobile.this,resId);
			}else{
				new ProgressRegist(this,R.string.nd_regist_registing).execute();
			}
		}else if(viewId == R.id.resend){//重新获取
			// The flag must be set before the task runs so that its doSuccess keeps the current
			// panel and just restarts the countdown.
			setIsResendCode(true);
			new ProgressSendCode(NdRegistMobile.this,R.string.nd_send_code_registing).execute();
		}else if(viewId == R.id.getCode){//获取验证码
			doGetCode();
		}	
	}
	
	private void doGetCode(){
		// The agreement box is checked before anything else. Empty and malformed numbers get
		// different messages, and the network is checked last, before any request.
		if(agreeAndRead.isChecked()){
			String phoneNum = etMobile.getText().toString().trim();
			if("".equals(phoneNum)){
				NdLoginComFun.ShowToast(this	, R.string.nd_no_phoneNum_error);
			}else if(!NdLoginComFun.isMobileNO(phoneNum)){
				NdLoginComFun.ShowToast(this, R.string.nd_no_phoneNum_error2);
			}else{
				if (ComfunHelp.isNetworkAvailable(this)) {
					new	ProgressSendCode(NdRegistMobile.this,R.string.nd_send_code_registing).execute();
				} else {
					Toast.makeText(this, "请连接网络后再尝试！", Toast.LENGTH_SHORT).show();
				}
			}
		}else{
 			NdLoginComFun.ShowToast(this,R.string.nd_91_clause_error);
		}
	}
	/**
	 * Returns 0, or the string id of the first failure in the order code, password, nickname.
	 */
	private int checkInput() {
		int resId = checkUserName();
		if(resId == 0) {
			resId = checkPassword();
			if(resId == 0) {
				resId = checkNickName(); 
				if(resId == 0) return 0;
		      }
		}
		return resId;
	}
	
	private int checkUserName() {
		// The verification code is taken from etAccount and only has to be non-empty.
		mVerifycode = etAccount.getText().toString().trim();
		if(TextUtils.isEmpty(mVerifycode)) {
			return R.string.nd_ui_illegal_verifycode;
		}
		return 0;
	}
	
	private int checkPassword() {
		mPassword = etPassword.getText().toString().trim();
		matcher= ptnPassword.matcher(mPassword); 
		if (!matcher.matches()) {
			return R.string.nd_ui_illegal_password;
		}
		return 0;
	}
	
	private int checkNickName() {
		mNickName = etNickname.getText().toString().trim();
		if(TextUtils.isEmpty(mNickName)) {
			return R.string.nd_ui_illegal_nickname;
		}
		return 0;
	}	
	
	private void changeShowPasswordState(){
		if(cbShowPassword.isChecked()){
			etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}else{
			etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
	}

	/**
	 * Created with the activity, so it handles messages on that thread and updates the resend
	 * label on each tick. At zero it sleeps one second on that thread before turning the label
	 * blue with the nd_send_repeat2 text.
	 */
	private Handler mHanlder = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_TIMER:
					resend.setTextColor(Color.GRAY);
					String value = (String)msg.obj;
					resend.setText(String.format(getString(R.string.nd_send_repeat), value));
					// value is the count the worker sent as a string, so it is parsed back to
					// compare with zero.
					if(Integer.valueOf(value) == 0) {
						try{
							Thread.sleep(1000);
							resend.setTextColor(Color.BLUE);
							resend.setText(String.format(getString(R.string.nd_send_repeat2), value));

						}catch(Exception ex){
							// ignore
						}
					}
					break;
			}
		}
	};
	
	/**
	 * Disables the resend link, then a worker thread posts one message per second with counts 60,
	 * 59, ... 0, which is 61 posts in all. It re-attaches the listener after the last one. An
	 * interrupt skips that tick's post and decrement, so the same count is retried.
	 */
	private void sendHandlerMsg() {
		resend.setOnClickListener(null);
		new Thread() {
			int count = NdRegistMobile.RESEND_TIME;
			public void run() {
				while (count > -1) {
					try {
						Thread.sleep(1000);
						Message msg = mHanlder
								.obtainMessage(NdRegistMobile.MESSAGE_TIMER, count + "");
						msg.sendToTarget();
						count--;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				resend.setOnClickListener(NdRegistMobile.this);
			}	
		}.start();
	}
	
	/**
	 * Resets to the phone-entry panel, empties the number and code fields, and clears the resend
	 * flag.
	 */
	public void recoverUI() {
		setIsResendCode(false);
		etMobile.setText("");
		etAccount.setText("");
		rLayout1.setVisibility(View.VISIBLE);
		rLayout2.setVisibility(View.GONE);
	}
	

 @Override
 public boolean onKeyDown(int keyCode, KeyEvent event) {
	 boolean result = false;
	 // Back is consumed and replaced by a switch to NdLogin with the same extras.
	 if (keyCode == KeyEvent.KEYCODE_BACK){
		 Intent intent = new Intent(this,NdLogin.class);
		 intent.putExtras(mPostedData);
		 startActivity(intent);
		 finish();
		 result = true;
	 }else{
		 result = super.onKeyDown(keyCode, event);
	 }
	 return result;
	 
 }

		 @Override
		 public void finish() {
			// 在finish()代码前加如下代码
			hindSoftInput();
			super.finish();
		}

		/**
		 * Exceptions are ignored, including the case where no view holds focus and getCurrentFocus
		 * returns null.
		 */
		protected void hindSoftInput() {
			try {
				// 强制隐藏输入法
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
				// ignore
			}
		}
		
	private class ProgressRegist extends ProgressTask{
		/**
		 * Built on the background step and passed to the login callbacks in doSuccess.
		 */
		private UserInfo user;
		
		public ProgressRegist(Context context, int nResId) {
			super(context,nResId);
		}

		
		/**
		 * Inside the type-1 branch, a local UserInfo shadows the field and carries the phone
		 * number and the password as entered, under the USER extra. Other types show a success
		 * toast and close through the callbacks, with finish requested between them.
		 */
		@Override
		protected void doSuccess() {
			// LOGIN_TYPE 1: back to the login screen with the new phone account filled in
			if(mPostedData.getInt("LOGIN_TYPE", 0) == 1) {
				if(mPostedData != null) {
					UserInfo user = new UserInfo();
					user.setUserName(etMobile.getText().toString().trim());
					user.setUserPass(mPassword);
					mPostedData.putSerializable("USER", user);
					Intent intent = new Intent(NdRegistMobile.this,NdLogin.class);
					intent.putExtras(mPostedData);
					startActivity(intent);
				}
				NdRegistMobile.this.finish();
			} else{
				NdLoginComFun.ShowToast(NdRegistMobile.this,R.string.nd_regist_success);
				NdMiscCallbackListener.onBeforeFinishLoginProcess(user);
				NdRegistMobile.this.finish();
				NdMiscCallbackListener.onFinishLoginProcess(user);
			}
		}
		
		
		/**
		 * Runs in the background: the password is passed as entered, and a random UUID string is
		 * set through setBlowfish. A zero result from regPhone is followed by onLoginProcess, and
		 * a false return turns it into the nd_login_process_error id.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			((UserInfo)(user = new UserInfo())).setUserName(etMobile.getText().toString().trim());
			user.setUserPass(mPassword);
			user.setUserNickName(mNickName);
			
			String blowfish = UUID.randomUUID().toString();
			user.setBlowfish(blowfish);
			// A missing LOGIN_TYPE defaults to 0.
			int type = mPostedData.getInt("LOGIN_TYPE", 0);
			
			int resultLogon = LoginPro.getInstance(NdRegistMobile.this).regPhone(type, user, mVerifycode, mErrorMsg);
			
			
			//注册成功后调用新的登录接口
			if(resultLogon == 0) {
				boolean loginSuccess = NdMiscCallbackListener.onLoginProcess(user);
				if(!loginSuccess) {
					resultLogon = R.string.nd_login_process_error;
				}
			}

			return resultLogon;

		}

		@Override
		protected void doFail(int error) {
			super.doFail(error);
		}
	}
	
	private class ProgressSendCode extends ProgressTask{
		/**
		 * Captured when the task is constructed on the click, so the background step does not read
		 * the view and doSuccess can write back the same number.
		 */
		String phoneNum = etMobile.getText().toString().trim();

		public ProgressSendCode(Context context, int nResId) {
			super(context,nResId);
		}
		
		@Override
		protected void doSuccess() {
			// A resend keeps the second panel and only restarts the countdown. A first send also
			// writes the number back and swaps panels.
			if(isResendCode){
				sendHandlerMsg();
			}else{
				etMobile.setText(phoneNum);
				rLayout1.setVisibility(View.GONE);
				rLayout2.setVisibility(View.VISIBLE);
				sendHandlerMsg();
			}
		}	
		
		@Override
		protected Integer doInBackground(Void... params) {
			// The fixed "4" argument and mErrorMsg are handed to sendCode as they are, and its
			// integer result becomes the task result.
			return LoginPro.getInstance(NdRegistMobile.this).sendCode(phoneNum,"4",mErrorMsg);
		}
		@Override
		protected void doFail(int error) {
			// 206: the phone number is already registered, go to login instead
			if(error == 206) {
				// REGIST_MOBILE 101 and a USER holding only the phone number are added to the
				// shared extras before NdLogin opens. super.doFail still runs afterwards for every
				// error, 206 included.
				mPostedData.putInt("REGIST_MOBILE", 101);
     			UserInfo user = new UserInfo();
				user.setUserName(phoneNum);
				mPostedData.putSerializable("USER", user);
				Intent intent = new Intent(NdRegistMobile.this, NdLogin.class);
				intent.putExtras(mPostedData);
				startActivity(intent);
				NdRegistMobile.this.finish();
			}
			
			super.doFail(error);
		}
	}
}
