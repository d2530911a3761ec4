/*
 * Runs a binary login handshake with a remote service over HTTP POST. An init request obtains a
 * session talk code, a DES session key and sometimes a check-code image; check-code and login
 * requests then reuse these. Each public do* method builds a packet in one of the param builders,
 * sends it through doRequest, parses the reply in decode, and turns the resulting code into a
 * display message with getErrmsgFromCode. Instance fields carry state between calls: the talk
 * code, session key, clock offset, cookie and latest error. doInit must have succeeded before
 * doGetCheckcode or doLogin, because their packets use the talk code and key first set by an init
 * reply.
 */
package com.nd.rj.common.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.nd.rj.common.R;
import com.nd.rj.common.util.EncryptTool;
import com.nd.rj.common.util.http.HttpTool4Byte;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class NdLogin91Assistant{
	private static final String tag = "debug";
	
	/**
	 * Request data types. Each reply carries the request type plus 1000, so 13002 expects 14002;
	 * doRequest passes that sum to decode as the expected response type.
	 */
	public static final int DATA_TYPE_INIT = 13001;
	public static final int DATA_TYPE_LOGIN = 13002;
	public static final int DATA_TYPE_GET_CHECKCODE = 13003;
	public static final int DATA_TYPE_INIT_RESPONSE = 14001;
	public static final int DATA_TYPE_LOGIN_RESPONSE = 14002;
	public static final int DATA_TYPE_GET_CHECKCODE_RESPONSE = 14003;
	private static final int ENCODE_TYPE = 1;
	/**
	 * Result codes. The private success codes are never returned, because decode replaces them
	 * with 0. The public ones include the codes isNeedInit treats as needing a new init.
	 */
	public static final int RESPONSE_TYPE_ERROR = 11000;
	private static final int INIT_SUCCESS = 20180;
	private static final int GET_CHECKCODE_SUCCESS = 20182;
	private static final int LOGIN_SUCCESS = 20050;//login
	public static final int TALK_EXPIRED = 20005;
	public static final int TIMESTAMP_ERROR = 11009;
	
	/**
	 * Fixed key that ends the init signature and DES-decrypts the session key returned by init;
	 * later packets use mKey instead.
	 */
	private final String KEY = "YOUR_DES_KEY";
	
	private HttpTool4Byte mHttpTool;
	private String mCookie;
	/**
	 * Session DES key from the init reply. It encrypts login fields, decrypts the cookie and ends
	 * the check-code and login signatures.
	 */
	private String mKey;
	private long start;
	/**
	 * Local time in seconds when the last packet was built; decode subtracts it from the server
	 * time to get mTimeGap.
	 */
	private long mStartTime;
	/**
	 * Server-minus-local clock offset in seconds, added to every outgoing timestamp. Example:
	 * local 1000 and a server reply of 1030 give 30, so a packet built at local 1100 is stamped
	 * 1130.
	 */
	private long mTimeGap = 0;
	private int mSiteFlat = 0;
	/**
	 * Session code read from init, check-code and login replies and echoed in the following
	 * packets and signatures.
	 */
	private String mTalkCode;
	
	private BitmapDrawable mDrawable;
	private boolean mbIsInitSuccessful = false;
	private boolean mbNeedCheckcode = false;
	private boolean mbLoginSuccess = false;
	private boolean mbInitializing = false;
	
	private Context mContext;
	
	private String mErrMsg = "";//用户展示给用户的错误信息
	private int mErrorCode= 0;//错误代码
	
	public int getErrorCode(){
		return mErrorCode;
	}
	
	public boolean isInitializing(){
		return mbInitializing;
	}
	
	public boolean isInitSuccessful(){
		return mbIsInitSuccessful;
	}
	
	public boolean isNeedCheckcode(){
		return mbNeedCheckcode;
	}
	
	/**
	 * True for codes after which the session or clock offset must be refreshed by calling doInit
	 * again.
	 */
	public boolean isNeedInit(){
		return mErrorCode == NdLogin91Assistant.TALK_EXPIRED ||
				mErrorCode == NdLogin91Assistant.RESPONSE_TYPE_ERROR ||
				mErrorCode == NdLogin91Assistant.TIMESTAMP_ERROR;
	}
	
	public String getErrmsg(){
		return mErrMsg;
	}
	
	public String getCookie(){
		return mCookie;
	}
	
	public NdLogin91Assistant(Context context) {
		// The site flag is read once here and sent in every packet.
		mSiteFlat = GlobalSetting.getInstance(context).getSiteflat();
		mHttpTool = new HttpTool4Byte(context);
		mContext = context;
	}
	
	public int doInit(){
		start = System.currentTimeMillis();
		mbInitializing = true;
		// Cleared first so that only a check-code image in this reply sets it again.
		mbNeedCheckcode = false;
		mErrorCode = doRequest(DATA_TYPE_INIT, null, null);
		getErrmsgFromCode(mErrorCode);
		// When the reply type matched, decode has already stored the server time in mTimeGap, so a
		// single retry goes out with a corrected timestamp.
		if(mErrorCode == TIMESTAMP_ERROR){
			mErrorCode = doRequest(DATA_TYPE_INIT, null, null);
			getErrmsgFromCode(mErrorCode);
		}
		mbInitializing = false;
		// Only a zero code counts as initialised, and a retry's result replaces the first one.
		mbIsInitSuccessful = mErrorCode == 0;
		return mErrorCode;
	}
	
	public int doGetCheckcode(){
		mErrorCode = doRequest(DATA_TYPE_GET_CHECKCODE, null, null);
		getErrmsgFromCode(mErrorCode);
		return mErrorCode;
	}
	
	public int doLogin(String account,String psw){
		return doLogin(account, psw, "");
	}
	
	public int doLogin(String account,String psw,String checkcode){
		// Null becomes empty so getLoginParam has a string to DES-encrypt.
		if(checkcode == null){
			checkcode = "";
		}
		mErrorCode =  doRequest(DATA_TYPE_LOGIN,account,psw,checkcode);
		getErrmsgFromCode(mErrorCode);
		return mErrorCode;
	}
	
	private int doRequest(int type,String account,String psw){
		return doRequest(type, account, psw, "");
	}
	
	/**
	 * Returns 0 on success, a server or HTTP code, or -1 when no packet was built, no stream came
	 * back or decoding threw. In the building and decoding cases mErrMsg already holds the detail,
	 * and getErrmsgFromCode(-1) leaves it untouched.
	 */
	private int doRequest(int type,String account,String psw,String checkcode){
		int ret = -1;
		byte[] param = null;
		if(type == DATA_TYPE_INIT ){
			param = initParam(mSiteFlat);
		}else if(type == DATA_TYPE_GET_CHECKCODE){
			param = getCheckCodeParam();
		}else{
			param = getLoginParam(account, psw,checkcode);
		}
		// A null packet means getLoginParam could not encrypt a field; ret stays -1.
		if(param != null){
			StringBuffer result = new StringBuffer();
			ArrayList<InputStream> list = new ArrayList<InputStream>();
			int res = mHttpTool.DoPost(param, result, list);
			if(res == 0){
				if (list.size() > 0)
				{
					InputStream is = list.get(0);
					if (is != null) {
						try {
							ret = decode(is, type, type + 1000);
						} catch (Exception e) {
							mErrMsg = "doRequest " + type + "," + e.getMessage();
							ret = -1;
						} finally{
							try {
								is.close();
							} catch (IOException e) {
								mErrMsg = "close inputstream " + type + "," + e.getMessage();
							}
						}
					}
				}
			}else if(res == R.string.nd_unknow_error){
				mErrMsg = result.toString();
			}else{
				// Other non-zero results pass through. getErrmsgFromCode shows values below 1000
				// as HTTP errors and tries larger unlisted ones as string resources.
				ret = res;
			}
		}
		return ret;
	}
	
	/**
	 * Layout: 2-byte type, 4-byte timestamp, 8 zero bytes in place of a talk code, 2-byte site
	 * flag, 1-byte encode type, then 32 lowercase MD5 hex characters. That is 49 bytes, matching
	 * the buffer's starting capacity.
	 */
	private byte[] initParam(int siteFlat) {
		int datatype = DATA_TYPE_INIT;
		String msg = "========================initParam";
		ByteArrayBuffer buffer = new ByteArrayBuffer(49); 
		//datatype
		EncryptTool.appendIntToByteArrayBuffer(datatype, 2, buffer);
		msg += "datatype=" + datatype;
		//timeStamp
		mStartTime = System.currentTimeMillis()/1000;
		long timeStamp = mStartTime + mTimeGap;
		msg += "\ntimeStamp=" + timeStamp;
		EncryptTool.appendLongToByteArrayBuffer(timeStamp, 4, buffer);
		//TalkCode
		byte[] bTalk = new byte[8];
		buffer.append(bTalk, 0, bTalk.length);
		//siteFlat
		EncryptTool.appendIntToByteArrayBuffer(siteFlat, 2, buffer);
		msg += "\nsiteFlat=" + siteFlat;
		//EncodeType
		EncryptTool.appendIntToByteArrayBuffer(ENCODE_TYPE, 1, buffer);
		msg += "\nEncodeType=" + ENCODE_TYPE;
		//signature
		String rawStr = datatype+""+timeStamp+""+siteFlat+""+ENCODE_TYPE+""+KEY;
		msg += "\nsignature=" + rawStr;
		byte[] bSign = EncryptTool.getMD5str(rawStr,"UTF-8").toLowerCase().getBytes();
		buffer.append(bSign, 0, bSign.length);
		return buffer.toByteArray();
	}
	
	/**
	 * Same layout as initParam, but sends the session talk code and signs with the session key.
	 * mTalkCode must already be set by an earlier reply.
	 */
	public byte[] getCheckCodeParam() {
		int datatype = DATA_TYPE_GET_CHECKCODE;
		String msg = "========================getCheckCodeParam";
		ByteArrayBuffer buffer = new ByteArrayBuffer(49);

		//datatype
		EncryptTool.appendIntToByteArrayBuffer(datatype, 2, buffer);
		msg += "\ndatatype=" + datatype;
		//timeStamp
		mStartTime = System.currentTimeMillis()/1000;
		long timeStamp = mStartTime + mTimeGap;
		msg += "\ntimeStamp=" + timeStamp;
		EncryptTool.appendLongToByteArrayBuffer(timeStamp, 4, buffer);
		//TalkCode
		byte[] bTalk = mTalkCode.getBytes();
		buffer.append(bTalk, 0, bTalk.length);
		//siteFlat
		EncryptTool.appendIntToByteArrayBuffer(mSiteFlat, 2, buffer);
		msg += "\nsiteFlat=" + mSiteFlat;
		//EncodeType
		EncryptTool.appendIntToByteArrayBuffer(ENCODE_TYPE, 1, buffer);
		msg += "\nEncodeType=" + ENCODE_TYPE;
		//signature
		String rawStr = datatype+""+timeStamp+""+mTalkCode+""+mSiteFlat+""+ENCODE_TYPE+""+mKey;
		msg += "\nsignature=" + rawStr;
		byte[] bSign = EncryptTool.getMD5str(rawStr,"UTF-8").toLowerCase().getBytes();
		buffer.append(bSign, 0, bSign.length);
		return buffer.toByteArray();
	}
	
	private byte[] getLoginParam(String account,String psw,String checkCode) {
		int datatype = DATA_TYPE_LOGIN;
		String msg = "========================getLoginParam";
		ByteArrayBuffer buffer = new ByteArrayBuffer(169);
		//datatype
		EncryptTool.appendIntToByteArrayBuffer(datatype, 2, buffer);
		msg += "\ndatatype=" + datatype;
		//timeStamp
		mStartTime = System.currentTimeMillis()/1000;
		long timeStamp = mStartTime + mTimeGap;
		msg += "\ntimeStamp=" + timeStamp;
		EncryptTool.appendLongToByteArrayBuffer(timeStamp, 4, buffer);
		//TalkCode
		byte[] bTalk = mTalkCode.getBytes();
		buffer.append(bTalk, 0, bTalk.length);
		msg += "\nmTalkCode=" + mTalkCode;
		//siteFlat
		EncryptTool.appendIntToByteArrayBuffer(mSiteFlat, 2, buffer);
		msg += "\nsiteFlat=" + mSiteFlat;
		//EncodeType
		EncryptTool.appendIntToByteArrayBuffer(ENCODE_TYPE, 1, buffer);
		msg += "\nEncodeType=" + ENCODE_TYPE;
		//gameId
		int gameId = 60001;
		EncryptTool.appendIntToByteArrayBuffer(gameId, 2, buffer);
		msg += "\ngameId=" + gameId;
		//account length
		byte[] bAccount = null;
		try {
			// Each secret is DES-encrypted with the session key, sent as hex, and preceded by its
			// hex length. For example, 8 cipher bytes give 16 hex characters and a length field of
			// 16.
			bAccount = EncryptTool.desEncrypt(account, mKey);
		} catch (Exception e) {
			mErrMsg = "error occor while encrypt account:" + account + "," + e.getMessage();
			// Returning null makes doRequest skip the send and return -1 with this message kept.
			return null;
		}
		int accLen = bAccount.length*2;
		EncryptTool.appendIntToByteArrayBuffer(accLen, 2, buffer);
		msg += "\naccountLen=" + accLen;
		//desAccount
		String desAcc = EncryptTool.byte2Hex(bAccount);
		bAccount = desAcc.getBytes();
		buffer.append(bAccount, 0, bAccount.length);
		msg += "\ndesAccount=" + desAcc;
		//password length
		byte[] bPsw = null;
		try {
			bPsw = EncryptTool.desEncrypt(psw, mKey);
		} catch (Exception e) {
			mErrMsg = "error occor while encrypt psw:" + psw + "," + e.getMessage();
			return null;
		}
		int pwLen = bPsw.length*2;
		EncryptTool.appendIntToByteArrayBuffer(pwLen, 2, buffer);
		msg += "\npswLen=" + pwLen;
		//password 
		String desPsw = EncryptTool.byte2Hex(bPsw);
		bPsw = desPsw.getBytes();
		buffer.append(bPsw, 0, bPsw.length);
		msg += "\ndesPsw=" + desPsw;
		//checkcode length
		byte[] bCheckcode = null;
		try {
			bCheckcode = EncryptTool.desEncrypt(checkCode, mKey);
		} catch (Exception e) {
			mErrMsg = "error occor while encrypt checkcode:" + checkCode + "," + e.getMessage();
			return null;
		}
		int checkcodeLen = bCheckcode.length*2;
		EncryptTool.appendIntToByteArrayBuffer(checkcodeLen, 2, buffer);
		msg += "\ncheckcodeLen=" + checkcodeLen;
		//checkcode 
		String desCheckcode = EncryptTool.byte2Hex(bCheckcode);
		bCheckcode = desCheckcode.getBytes();
		buffer.append(bCheckcode, 0, bCheckcode.length);
		msg += "\ndesCheckcode=" + desCheckcode;
		//signature
		String rawStr = datatype+""+timeStamp+""+mTalkCode+""+mSiteFlat+""+ENCODE_TYPE+""+desAcc+""+desPsw+""+desCheckcode+""+mKey;
		String signature = EncryptTool.getMD5str(rawStr,"UTF-8").toLowerCase();
		byte[] bSign = signature.getBytes();
		buffer.append(bSign, 0, bSign.length);
		msg += "\nsignature=" + signature;
		return buffer.toByteArray();
	}
	
	/**
	 * 解析返回包
	 * @param inputStream
	 * @param type
	 * @param respone_type
	 * @return 0:成功，其它:错误码
	 * @throws IOException 
	 * @throws Exception 
	 */
	public int decode(InputStream inputStream,int type,int respone_type) throws IOException, Exception{
		int ret = 0;
		// Fields are read strictly in order: 2-byte type, 4-byte server time, 2-byte code, then
		// type-specific fields. A matching type updates mTimeGap even on failure codes.
		int iDataType = getIntFromStream(inputStream, 2);//data type
		if(iDataType == respone_type){
			long serverTimeStamp = getLongFromStream(inputStream, 4);//timestamp
			mTimeGap = serverTimeStamp - mStartTime;
			int code = getIntFromStream(inputStream, 2);//code
			ret = code;
			if(type == DATA_TYPE_INIT){
				if(code == INIT_SUCCESS){
					mTalkCode = getStringFromStream(inputStream, 8);//TalkCode
					// The session key arrives DES-encrypted under the fixed KEY and stays in mKey
					// for later packets.
					int keyLen = getIntFromStream(inputStream, 2);//KeyLen
					String key = getStringFromStream(inputStream, keyLen);
					mKey = EncryptTool.desDecrypt(key, KEY);//key
					int checkCodeLen = getIntFromStream(inputStream, 2);//CheckCodelen
					// A non-zero length means the rest of the stream is a check-code image.
					if(checkCodeLen != 0){
						mbNeedCheckcode = true;
						getDrawableFromStream(inputStream,checkCodeLen);
					}
					ret = 0;
				}
				Log.d(tag, "===init finish,return code=" + iDataType);
			}else if(type == DATA_TYPE_GET_CHECKCODE){
				if(code == GET_CHECKCODE_SUCCESS){
					mTalkCode = getStringFromStream(inputStream, 8);//TalkCode
					int checkCodeLen = getIntFromStream(inputStream, 2);//checkCodeLen
					ret = 0;
					if(checkCodeLen != 0){
						mbNeedCheckcode = true;
						getDrawableFromStream(inputStream,checkCodeLen);
					}
				}
				Log.d(tag, "===checkcode " + mbNeedCheckcode + ",return code=" + iDataType);
			}else if(type == DATA_TYPE_LOGIN){
				// Login replies carry a talk code and a cookie field whatever the code. On failure
				// the field's decrypted text becomes mErrMsg, and a new check-code image may
				// follow.
				mTalkCode = getStringFromStream(inputStream, 8);//TalkCode
				int cookieLen = getIntFromStream(inputStream, 2);//CookieLen
				String cookie = "";
				if(cookieLen != 0){
					String enCookie = getStringFromStream(inputStream, cookieLen);
					cookie = EncryptTool.desDecrypt(enCookie, mKey);//Cookie
				}
				if(code != LOGIN_SUCCESS){
					int checkCodeLen = getIntFromStream(inputStream, 2);//checkCodeLen
					if(checkCodeLen != 0){
						getDrawableFromStream(inputStream,checkCodeLen);
					}
					mErrMsg = cookie;
				}else{
					ret = 0;
					mCookie = cookie;
				}
				mbLoginSuccess = true;
				Log.d(tag, "===login " + mbLoginSuccess + ",return code=" + iDataType);
			}
		}else{
			// Returns RESPONSE_TYPE_ERROR, which getErrmsgFromCode leaves alone so this message
			// survives and isNeedInit asks for a new init.
			ret = RESPONSE_TYPE_ERROR;
			mErrMsg = "服务端返回包类型错误";
		}
		return ret;
	}
	
	/**
	 * 返回验证码图片
	 */
	public BitmapDrawable getDrawable()
	{
		return mDrawable;
	}
	/**
	 * True once any check-code image has been decoded; nothing here clears mDrawable afterwards.
	 */
	public boolean hasCheckcode(){
		return mDrawable != null;
	}
	
	/**
	 * Each stream helper reads len bytes into a fresh zeroed buffer and converts it with
	 * EncryptTool or as UTF-8. A read error is printed, and the buffer is still converted.
	 */
	private int getIntFromStream(InputStream inputStream,int len) throws IOException{
		byte[] buffer = new byte[len];
		try {
			inputStream.read(buffer, 0, len);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return EncryptTool.byteArrayToInt(buffer);
	}
	
	private long getLongFromStream(InputStream inputStream,int len) throws IOException{
		byte[] buffer = new byte[len];
		try {
			inputStream.read(buffer, 0, len);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return EncryptTool.byteArrayToLong(buffer);
	}
	
	private String getStringFromStream(InputStream inputStream, int len) throws IOException {
		byte[] buffer = new byte[len];
		try {
			inputStream.read(buffer, 0, len);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new String(buffer,"UTF-8");
	}
	
	/**
	 * Decodes the rest of the stream as a bitmap. On the UI thread it then hands the bitmap to
	 * NdMiscCallbackListener and only afterwards recycles the previous bitmap. The context must be
	 * an Activity, and any exception, including a failed cast, is swallowed.
	 */
	private void getDrawableFromStream(InputStream inputStream,int len) throws IOException{
		try {
			final Bitmap oldBitMap = mDrawable != null ? mDrawable.getBitmap() : null;
			mDrawable = new BitmapDrawable(inputStream);
			((Activity)mContext).runOnUiThread(new Runnable(){
				@Override
				public void run() {
					NdMiscCallbackListener.onGetCheckcodeFinish(mDrawable);
					if(oldBitMap != null && !oldBitMap.isRecycled()){
						oldBitMap.recycle();
					}
				}
			});
		} catch (Exception e) {
		}
	}
	
	/**
	 * 将错误码和错误信息关联起来
	 * @param iErrorCode
	 */
	private void getErrmsgFromCode(int iErrorCode){
		if(iErrorCode == 0){
			mErrMsg = "";
		}else if(iErrorCode == -1){
			
		}else if(iErrorCode < 1000){
			mErrMsg = "HTTP错误:" + mErrorCode;
		}else{
			switch (iErrorCode) {
			case 20001://用户不存在或者密码错误
			case 20042:
				mErrMsg = "用户不存在或者密码错误";
				break;
			case 20054://验证码错误
				mErrMsg = "验证码错误";
				break;
			case 20006://数据包无法解密
				mErrMsg = "数据包无法解密";
				break;
			case 20092://帐号未激活
				mErrMsg = "帐号未激活";
				break;
			case 20049:
				mErrMsg = "登录限制";
				break;
			case 20051:
				mErrMsg = "密码长度不合法";
				break;
			case TALK_EXPIRED://会话过期
				mErrMsg = "会话已过期";
				break;
			case TIMESTAMP_ERROR:
				mErrMsg = "时间戳不正确";
				break;
			// Keeps the message decode set for a mismatched reply type.
			case RESPONSE_TYPE_ERROR:
				break;
			case 11007://验证码不正确
				mErrMsg = "检验码不正确";
				break;
			case 11010:
				mErrMsg = "接口超过次数";
				break;
			case 20181:
				mErrMsg = "初始化失败";
				break;
			case 20183:
				mErrMsg = "请求验证码失败";
				break;
			// Unlisted codes are tried as Android string resource ids, so a resource code from the
			// HTTP tool shows its text; otherwise the numeric code is shown.
			default:
				try {
					mErrMsg = mContext.getString(mErrorCode);
				} catch (Exception e) {
					mErrMsg = "未知错误：" + iErrorCode;
				}
				
				break;
			}
		}
	}
}
