/*
 * Static helpers for the login screens: toasts, MD5 and RSA encoding of strings, switching
 * EditText focusability, and a mobile number check.
 */
package com.nd.rj.common.login;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class NdLoginComFun {

	/**
	 * Exceptions such as an unknown string ID are printed and swallowed, so a toast cannot break
	 * the caller.
	 */
	public static void ShowToast(Context context, int strId) {
		try {
			Toast.makeText(context, context.getResources().getString(strId),
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void ShowToast(Context context, String str) {
		if (!TextUtils.isEmpty(str)) {
			Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 32位小写MD5
	 */
	public static String Md5Digest(String aSrc) {
		StringBuilder buf = new StringBuilder();
		try {
			byte[] b = MessageDigest.getInstance("MD5").digest(aSrc.getBytes());
			for (int offset = 0; offset < b.length; offset++) {
				// Each byte is masked to 0-255 and written as two hex digits, giving 32
				// characters. If MD5 is unavailable, the result is empty.
				buf.append(String.format("%02x", b[offset] & 0xff));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return buf.toString();
	}

	/**
	 * RSA公钥加密（无填充，同样的输入得到同样的密文），modulus、exponent和结果都是16进制串
	 */
	public static String RSAEncrypt(String data, String modulus, String exponent) {
		// Signum 1 reads the data bytes as a positive big-endian number. The hex result drops
		// leading zeros, so its length can vary.
		BigInteger m = new BigInteger(1, data.getBytes());
		return m.modPow(new BigInteger(exponent, 16), new BigInteger(modulus, 16)).toString(16);
	}

	public static void SetEditTextEditable(EditText editText, boolean editable) {
		editText.setFocusable(editable);
		editText.setFocusableInTouchMode(editable);
	}

	public static boolean isMobileNO(String mobiles) {
		// matches() needs the whole string, so only 11 digits pass: 13812345678 passes, while
		// 12812345678 fails on its second digit.
		return Pattern.compile("1[345789]\\d{9}$").matcher(mobiles).matches();
	}
}
