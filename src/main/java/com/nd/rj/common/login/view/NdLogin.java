/*
 * Login screen that fills its account, password and save-password fields from the LOGIN_TYPE, USER
 * and switch-user extras, then hands the entered credentials to the NdLogin91Platform instance for
 * that type. A remembered user with a saved mixed-MD5 password gets a masked password field, and
 * the hash is kept in mPassword. Any edit to the account or password clears that hash, so doLogin
 * sends either the typed password or null. A REGIST_MOBILE value of 101 switches the layout to a
 * mobile-account mode. Check-code images arrive through a static listener, and leaving through
 * back reports null to NdMiscCallbackListener.onFinishLoginProcess.
 */
package com.nd.rj.common.login.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nd.rj.common.R;
import com.nd.rj.common.login.LoginPro;
import com.nd.rj.common.login.NdLogin91Platform;
import com.nd.rj.common.login.NdLoginComFun;
import com.nd.rj.common.login.NdMiscCallbackListener;
import com.nd.rj.common.login.entity.UserInfo;

public class NdLogin extends Activity {
	private UserInfo mUser = null;
	/**
	 * Saved password hash of the shown user; null means the typed password must be sent.
	 */
	private String mPassword = null;
	private ImageButton btnDropDown;
	private int mType;
	private EditText etAccount;
	private EditText etPassword;
	private TextView tvTitle;
	private Button login;
	private Button regist;
	private CheckBox cbSavePassword;
	private TextView tvForgetPassword;
	private NdLogin91Platform mPlatform;
	/**
	 * Read only when switching users is allowed; when true, each setAccountData call also stores
	 * the shown user as the local most recent one.
	 */
	private boolean mLocalSwitchUser = false;
	private NdUserPopup mUserPopup = null;
	/**
	 * True only when the saved user has both a blowfish value and a ticket; it is passed to
	 * doLogin and reset by any text edit.
	 */
	private boolean mbTicketFirst = false;

	private Bundle mPostedData;

	private ImageView imgCheckcode;
	private EditText etCheckcode;
	private LinearLayout llCheckcode;
	private TextView textView11;

	private LinearLayout linearLayout1;
	private LinearLayout linearLayout11;
	private LinearLayout rightLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nd_common_login);
		iniView();
	}

	private void iniView() {
		tvTitle = ((TextView) findViewById(R.id.tvLoginTitle));
		tvTitle.setText(R.string.nd_user_login);

		textView11 = ((TextView) findViewById(R.id.textView11));

		linearLayout1 = ((LinearLayout) findViewById(R.id.linearLayout1));
		linearLayout11 = ((LinearLayout) findViewById(R.id.linearLayoutMobile));

		rightLayout = ((LinearLayout) findViewById(R.id.rightLayout));
		rightLayout.setVisibility(View.GONE);

		cbSavePassword = ((CheckBox) findViewById(R.id.cbSavePassword));
		login = ((Button) findViewById(R.id.login));
		regist = ((Button) findViewById(R.id.regist));
		tvForgetPassword = ((TextView) findViewById(R.id.tvForgetPassword));
		tvForgetPassword.setTextColor(Color.BLUE);
		etAccount = (EditText) findViewById(R.id.etAccount);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etAccount.addTextChangedListener(watcherUsernameChange);
		etPassword.addTextChangedListener(watcherPasswordChange);
		btnDropDown = (ImageButton) findViewById(R.id.btn_drop_down);

		login.setOnClickListener(onLoginClick);
		regist.setOnClickListener(onRegistClick);
		tvForgetPassword.setOnClickListener(onForgetPwdClick);
		btnDropDown.setOnClickListener(onDropDown);
		findViewById(R.id.tvBack).setOnClickListener(onBackClick);
		findViewById(R.id.llChange).setOnClickListener(onChangeClick);

		etCheckcode = (EditText) findViewById(R.id.etCheckcode);
		imgCheckcode = (ImageView) findViewById(R.id.imgCheckcode);
		llCheckcode = (LinearLayout) findViewById(R.id.llCheckcode);
		llCheckcode.setVisibility(View.GONE);

		mPostedData = getIntent().getExtras();

		// Registered through a static setter, so a check-code image delivered by the platform
		// makes the hidden check-code row visible.
		NdMiscCallbackListener.setOnGetCheckcodeListener(onGetCheckcodeFinish);

		// mType, mUser and mPlatform are only set inside this branch.
		if (mPostedData != null) {
			mType = mPostedData.getInt("LOGIN_TYPE");
			mUser = (UserInfo) mPostedData.getSerializable("USER");
			mPlatform = NdLogin91Platform.getInstance(this, mType);
			// Mobile mode reads mUser's name right away, so extras carrying REGIST_MOBILE 101 are
			// expected to include USER.
			if (getIntent().getIntExtra("REGIST_MOBILE", 0) == 101) {
				etAccount.setText(mUser.getUserName());
				linearLayout11.setVisibility(View.VISIBLE);
				linearLayout1.setVisibility(View.GONE);
				findViewById(R.id.llLogo).setVisibility(View.GONE);
				cbSavePassword.setVisibility(View.GONE);
				etPassword.setText(null);
				regist.setVisibility(View.GONE);
				textView11.setText(String.format(getString(R.string.nd_account2), mUser.getUserName()));
			}
			// The text watchers are already attached, so the account text set in setAccountData
			// fires watcherUsernameChange; setAccountData therefore fills the password only after
			// setting the account.
			if (mUser != null) {
				setAccountData(mUser);

				boolean bCanSwitchUser = mPostedData.getBoolean("CAN_SWITCH_USER");
				if (!bCanSwitchUser) {
					// A fixed user gets a read-only account field with no drop-down button and no
					// compound drawable.
					NdLoginComFun.SetEditTextEditable(etAccount, false);
					btnDropDown.setVisibility(View.GONE);
					etAccount.setCompoundDrawables(null, null, null, null);
				} else {
					mLocalSwitchUser = mPostedData.getBoolean("LOCAL_SWITCH_USER");
				}
			}
		}
	}

	private NdMiscCallbackListener.IGetCheckcodeListener onGetCheckcodeFinish = new NdMiscCallbackListener.IGetCheckcodeListener() {
		@Override
		public void onGetCheckcodeFinish(Drawable checkcode) {
			llCheckcode.setVisibility(View.VISIBLE);
			imgCheckcode.setBackgroundDrawable(checkcode);
			etCheckcode.setText("");
		}
	};

	private OnClickListener onLoginClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			hindSoftInput();

			doLogin();
		}
	};

	private void doLogin() {
		// Both values are trimmed, so input made only of spaces counts as empty.
		String account = etAccount.getText().toString().trim();
		String password = etPassword.getText().toString().trim();

		int result;
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
			NdLoginComFun.ShowToast(this, R.string.nd_empty_account);
			return;
		}

		if (mUser == null) {
			mUser = new UserInfo();
			mUser.setUserName(account);
			mUser.setOapUid(0L);
			mUser.setOapUnitId(0);
		} else if (!account.equals(mUser.getUserName())) {
			UserInfo u = LoginPro.getInstance(this).getUserByUserName(account);
			if (u != null) {
				mUser = u;
			} else {
				mUser.setUserName(account);
				mUser.setOapUid(0L);
				mUser.setOapUnitId(0);
			}
		}

		// Re-checks the name on whichever UserInfo was chosen above, because a stored user is used
		// exactly as returned.
		if (TextUtils.isEmpty(mUser.getUserName())) {
			NdLoginComFun.ShowToast(this, R.string.nd_empty_account);
			return;
		}

		boolean bSaveAccount = cbSavePassword.isChecked();
		mUser.setIsSaveAccount(bSaveAccount);

		String checkCode = etCheckcode.getText().toString();
		// A non-null mPassword means the field still holds the masked placeholder, so null is
		// passed instead of the asterisks.
		if (mPassword == null) {
			result = mPlatform.doLogin(this, mUser, password, checkCode, mbTicketFirst);
		} else {
			result = mPlatform.doLogin(this, mUser, null, checkCode, mbTicketFirst);
		}
		// A non-zero result is shown as a string resource toast; zero shows nothing.
		if (result != 0) {
			NdLoginComFun.ShowToast(this, result);
		}
	}

	private OnClickListener onBackClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			doBack();
		}
	};

	private OnClickListener onForgetPwdClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			doForgetPassword();
		}
	};

	private OnClickListener onRegistClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			doRegist();
		}
	};

	private OnClickListener onChangeClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mPlatform.doRefreshCheckcode(NdLogin.this);
		}
	};

	private void doForgetPassword() {
		Intent intentToOpenUrl = new Intent(this, NdOpenUrl.class);
		Bundle extra = new Bundle();
		// Mobile mode (101) opens the phone-based reset page; every other mode opens the
		// email-based one.
		if (getIntent().getIntExtra("REGIST_MOBILE", 0) == 101) {
			extra.putString("WEB", "https://login.example/uaplogin/forget/phone?appid=APP_ID&style=teens&returnurl=http://login.example/uaplogin/ucenter");
		} else {
			extra.putString("WEB", "https://login.example/uaplogin/forget/email?appid=APP_ID&style=teens&returnurl=http://login.example/uaplogin/ucenter");
		}
		intentToOpenUrl.putExtras(extra);
		startActivity(intentToOpenUrl);
	}

	private void doRegist() {
		// Finishing here means NdCommonRegist's back link starts a fresh NdLogin with the same
		// extras.
		Intent intentToRegist = new Intent(this, NdCommonRegist.class);
		intentToRegist.putExtras(mPostedData);
		startActivity(intentToRegist);
		finish();
	}

	private TextWatcher watcherPasswordChange = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// This runs on any change, including programmatic setText calls, so the saved hash and
			// the ticket preference are dropped whenever the field changes.
			mbTicketFirst = false;
			mPassword = null;
		}
	};

	private TextWatcher watcherUsernameChange = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Clearing the password field here also fires watcherPasswordChange, which resets the
			// same flags again.
			mPassword = null;
			etPassword.setText(null);
			mbTicketFirst = false;
		}
	};

	private OnClickListener onDropDown = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The popup is built once, anchored to linearLayout1, and reused on later clicks.
			if (mUserPopup == null) {
				mUserPopup = new NdUserPopup(linearLayout1, new NdUserPopup.IUserOper() {
					@Override
					public void onSelectUser(UserInfo user) {
						if (user != null) {
							mUser = user;
							setAccountData(mUser);
						} else {
							// A null selection resets the screen to a new, unknown user.
							mUser = null;
							etAccount.setText(null);
							etPassword.setText(null);
						}
					}
				});
			}

			mUserPopup.show(0);
		}
	};

	private void setAccountData(final UserInfo nowAccount) {
		String userName = nowAccount.getUserName();
		int registType = getIntent().getIntExtra("REGIST_MOBILE", 0);
		etAccount.setText(userName);
		mPassword = null;
		if (nowAccount.getIsSaveAccount() && !TextUtils.isEmpty(userName)) {
			// Mobile mode never pre-fills a saved password.
			if (registType == 101) {
				etPassword.setText(null);
			} else {
				String password = nowAccount.getUserPassMixedMd5();
				if (!TextUtils.isEmpty(password)) {
					// This setText fires watcherPasswordChange, which nulls mPassword and
					// mbTicketFirst, so both must be assigned after it, as below.
					etPassword.setText("*******");
					mPassword = nowAccount.getUserPassMixedMd5();
					if (!TextUtils.isEmpty(mUser.getBlowfish()) && !TextUtils.isEmpty(mUser.getTicket()))
						mbTicketFirst = true;
					else
						mbTicketFirst = false;
					
					Log.d("debug", "setAccountData:" + mbTicketFirst);
				}
			}
		}

		cbSavePassword.setChecked(nowAccount.getIsSaveAccount());

		// 设置本地最近一次使用的用户名
		if (mLocalSwitchUser) {
			LoginPro.getInstance(this).setUserInfo(nowAccount);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; missing data, missing extras or an empty username each show
		// the same toast.
		if (resultCode == RESULT_OK) {
			if (data != null) {
				Bundle extra = data.getExtras();
				if (extra != null) {
					String username = extra.getString("USERNAME");
					String password = extra.getString("PASSWORD");
					if (TextUtils.isEmpty(username)) {
						NdLoginComFun.ShowToast(this, R.string.nd_empty_username_password);
					} else {
						// The account is set before the password because setting the account
						// clears the password field through the watcher.
						etAccount.setText(username);
						etPassword.setText(password);
						cbSavePassword.setChecked(true);
					}
				} else {
					NdLoginComFun.ShowToast(this, R.string.nd_empty_username_password);
				}
			} else {
				NdLoginComFun.ShowToast(this, R.string.nd_empty_username_password);
			}
		}
	}

	private void doBack() {
		// The screen finishes first; then null is reported as the login outcome.
		finish();
		NdMiscCallbackListener.onFinishLoginProcess(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet =false;
		// Back is consumed here so it goes through doBack and reports the cancelled login, instead
		// of the default finish.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			doBack();
			bRet = true;
		}else{
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Measured sizes exist only after layout, so this runs on focus change. The button takes
		// the account field's height, and its width comes from the right-hand compound drawable
		// (index 2) when one is set.
		if (btnDropDown.getVisibility() == View.VISIBLE) {
			int height = etAccount.getMeasuredHeight();
			ViewGroup.LayoutParams lp = btnDropDown.getLayoutParams();
			Drawable[] ds = etAccount.getCompoundDrawables();
			lp.height = height;
			if (ds[2] != null) {
				lp.width = ds[2].getIntrinsicWidth();
			}
			btnDropDown.setLayoutParams(lp);
		}
	}

	@Override
	public void finish() {
		// Every finish path, including doRegist and doBack, hides the keyboard first.
		hindSoftInput();
		super.finish();
	}

	protected void hindSoftInput() {
		// getCurrentFocus can return null when nothing has focus; the catch ignores that and any
		// other failure, so finishing goes ahead either way.
		try {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
	}
}
