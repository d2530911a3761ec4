/*
 * Collects an e-mail account, password and nickname, checks them locally, then runs the
 * registration request on a ProgressTask. A click on the start button goes through doRegist and
 * checkInput to ProgressRegist. Its background step builds a UserInfo from the trimmed values that
 * the checks stored in mUserName, mPassword and mNickName. The extras received at start,
 * mPostedData, are forwarded to whichever screen this one hands off to, and they supply LOGIN_TYPE
 * to the request. Back returns to NdLogin, and finish tries to hide the soft keyboard first.
 */
package com.nd.rj.common.login.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import android.widget.TextView;
import android.widget.Toast;

import com.nd.rj.common.R;
import com.nd.rj.common.login.LoginPro;
import com.nd.rj.common.login.NdLoginComFun;
import com.nd.rj.common.login.NdMiscCallbackListener;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.util.ComfunHelp;
import com.nd.rj.common.util.EncryptTool;
import com.nd.rj.common.util.ProgressTask;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NdRegist extends Activity implements View.OnClickListener {
	private EditText etAccount,etPassword,etNickname;
	private Button registStart;
	private CheckBox cbShowPassword,agreeAndRead;
	/**
	 * Extras of the launching intent: forwarded to NdRegistMobile or NdLogin, and read for
	 * LOGIN_TYPE during registration.
	 */
	private Bundle mPostedData;
	private TextView tv91Clause;
	private Pattern ptnAccount,ptnPassword;
	private Matcher matcher;
	/**
	 * Trimmed inputs stored by the check methods and read later by ProgressRegist on its
	 * background step.
	 */
	private String mUserName,mPassword,mNickName;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		this.setContentView(R.layout.nd_regist_mail);
		iniView();
	}
	
	private void iniView(){
		mPostedData = getIntent().getExtras();
		
		tv91Clause = (TextView)findViewById(R.id.tv91Clause);
		
		tv91Clause.setTextColor(Color.BLUE); 
		
		registStart = (Button)findViewById(R.id.registStart);
		cbShowPassword = (CheckBox)findViewById(R.id.cbShowPassword);
		agreeAndRead = (CheckBox)findViewById(R.id.agree);
		// The agreement box starts checked, so registration is blocked only if the user unticks
		// it.
		agreeAndRead.setChecked(true);
		registStart.setOnClickListener(this);
		cbShowPassword.setOnClickListener(this);
		agreeAndRead.setOnClickListener(this);
		tv91Clause.setOnClickListener(this);
		
		etAccount = (EditText)findViewById(R.id.etAccount);
		
		etPassword = (EditText)findViewById(R.id.etPassword);
		etPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Only the last character is checked, so a space typed at the end is removed at
				// once. A space inserted mid-text stays and then fails the password pattern. The
				// delete fires this watcher again, so several pasted trailing spaces are removed
				// one at a time.
				if(s.length()>0){
					int pos = s.length()-1;
					if(s.charAt(pos)==' '){
						s.delete(pos, pos+1);
						NdLoginComFun.ShowToast(NdRegist.this, R.string.nd_no_blank_error);
					}	
				}
			}
	    });
		
		etNickname = (EditText)findViewById(R.id.etNickname);
		
		// matches() needs the whole string to fit: "abc1234" (7 chars) passes, while "abc123" (6
		// chars) and "abc_1234" (underscore) fail.
		ptnPassword = Pattern.compile("[A-Za-z0-9]{7,12}");
		ptnAccount = Pattern.compile("^[0-9a-zA-Z._-]+@(([0-9a-zA-Z]+)[.])+[0-9a-zA-Z]{2,}$");	

		// Applies the checkbox's initial state so the password starts masked or shown to match it.
		changeShowPasswordState();
	}

	public void onClick(View v) {
		int viewId = v.getId();
		// Switches to phone registration, passing the same extras on, and closes this screen.
		if(viewId == R.id.tvDo){
			Intent intentToRegist = new  Intent(this,NdRegistMobile.class);
			intentToRegist.putExtras(mPostedData);
			startActivity(intentToRegist);
			finish();
		}else if(viewId == R.id.cbShowPassword){
			changeShowPasswordState();
			
		}else if(viewId == R.id.tv91Clause){
			
			Intent intentToOpenUrl = new  Intent(this,NdOpenUrl.class);
			Bundle extra = new Bundle();
			extra.putString("WEB", "https://register.example/WebStaticPage/xieyi.html");
			intentToOpenUrl.putExtras(extra);
			startActivity(intentToOpenUrl);
		}else if(viewId == R.id.registStart){
			doRegist();
		}	
	}
	
	private void  doRegist(){
		// The gates run in order: agreement box, then field checks, then network. Each failure
		// shows its own toast and sends nothing.
		if(agreeAndRead.isChecked()){
			int resId = checkInput();
			if(resId==0){
				if (ComfunHelp.isNetworkAvailable(this)) {
					new ProgressRegist(this,R.string.nd_regist_registing).execute();
				} else {
					Toast.makeText(this, "请连接网络后再尝试！", Toast.LENGTH_SHORT).show();
				}
			}else{
	 			NdLoginComFun.ShowToast(this,checkInput());
			}
		}else{
 			NdLoginComFun.ShowToast(this,R.string.nd_91_clause_error);
		}
	}
	
	/**
	 * Returns 0 when all fields pass, otherwise the string resource id of the first failure in the
	 * order account, password, nickname. Later checks are skipped, so their fields are not
	 * refreshed.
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
		mUserName = etAccount.getText().toString().trim();
		matcher= ptnAccount.matcher(mUserName);
		if (!matcher.matches()) {
			return R.string.nd_ui_illegal_name;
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

	/**
	 * HideReturnsTransformationMethod shows the text in clear, while PasswordTransformationMethod
	 * masks it.
	 */
	private void changeShowPasswordState(){
		if(cbShowPassword.isChecked()){
			etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}else{
			etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
	}


 @Override
 public boolean onKeyDown(int keyCode, KeyEvent event) {
	 boolean result = false;
	 // Back is consumed: it opens NdLogin with the same extras and closes this screen instead of
	 // doing plain back navigation.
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
		 * Any exception is swallowed, which also covers getCurrentFocus returning null when no
		 * view has focus.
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
		private UserInfo user;
		
		public ProgressRegist(Context context, int nResId) {
			super(context,nResId);
		}
		
		/**
		 * Runs on a successful result. The screen is finished between the two callbacks, so
		 * onFinishLoginProcess runs after finish has been requested.
		 */
		@Override
		protected void doSuccess() {
			NdLoginComFun.ShowToast(NdRegist.this,R.string.nd_regist_success);
			NdMiscCallbackListener.onBeforeFinishLoginProcess(user);
			NdRegist.this.finish();
			NdMiscCallbackListener.onFinishLoginProcess(user);
		}
		
		/**
		 * Builds the request off the UI thread. The password is stored twice: RSA-encrypted with
		 * the fixed modulus and exponent given here, and as the lowercase MD5 hex of its GB2312
		 * bytes. A random UUID string goes to setBlowfish. A zero result from userRegist is
		 * followed by onLoginProcess, and if that returns false the result becomes a non-zero
		 * string id instead of 0.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			((UserInfo)(user = new UserInfo())).setUserName(mUserName);
			String pass = NdLoginComFun.RSAEncrypt(mPassword,
					"ECBC644F598318E42CA7ED92497BFB8019D4C166B62A60D0E83E73321FC6CE8596421F981545CAF93EE8231CA4D544BEBF0A6AEA3F9305A6ED675C96A4CA87A9",
					"10001");
			user.setUserPass(pass);
			
			pass = EncryptTool.getMD5str(mPassword, "GB2312").toLowerCase();
			user.setUserPassMixedMd5(pass);
			user.setUserNickName(mNickName);
			
			String blowfish = UUID.randomUUID().toString();
			user.setBlowfish(blowfish);
			// A missing LOGIN_TYPE defaults to 0.
			int type = mPostedData.getInt("LOGIN_TYPE", 0);
			
			int resultLogon = LoginPro.getInstance(NdRegist.this).userRegist(type, user, mErrorMsg);

			//注册成功后调用新的登录接口
			if(resultLogon == 0) {
				boolean loginSuccess = NdMiscCallbackListener.onLoginProcess(user);
				if(!loginSuccess) {
					resultLogon = R.string.nd_login_process_error;
				}
			}

			return resultLogon;
		}
	}
}
