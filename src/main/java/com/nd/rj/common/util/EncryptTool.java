/*
 * Hashing, DES and big-endian byte packing helpers for a binary protocol. byte2Hex produces the
 * uppercase hex form that getMD5str returns and that desDecrypt reads back. The appendX methods
 * write bytes high-first, and byteArrayToX reads them back the same way.
 */
package com.nd.rj.common.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.http.util.ByteArrayBuffer;

/**
 * 91帐号二进制协议用的加密与打包工具。整数按高位在前(网络字节序)写入和读取。
 */
public class EncryptTool {
	/**
	 * 按charset编码后取MD5，返回32位大写十六进制串，失败返回""
	 */
	public static String getMD5str(String src, String charset) {
		try {
			return byte2Hex(MessageDigest.getInstance("MD5").digest(src.getBytes(charset)));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * DES(ECB/PKCS5Padding)加密UTF-8字符串，返回密文字节
	 */
	public static byte[] desEncrypt(String data, String key) throws Exception {
		return getDesCipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes("UTF-8"));
	}

	/**
	 * 解密十六进制形式的DES密文，返回UTF-8字符串
	 */
	public static String desDecrypt(String data, String key) throws Exception {
		// Each pair of hex digits becomes one byte, so "0AFF" gives {0x0A, (byte)0xFF}.
		byte[] b = new byte[data.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
		}
		return new String(getDesCipher(Cipher.DECRYPT_MODE, key).doFinal(b), "UTF-8");
	}

	private static Cipher getDesCipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// DESKeySpec uses the first 8 bytes of the UTF-8 key and throws when there are fewer than
		// 8.
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return cipher;
	}

	public static String byte2Hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			// Masking with 0xff keeps negative bytes from printing as long sign-extended values,
			// so -1 gives "FF".
			sb.append(String.format("%02X", b[i] & 0xff));
		}
		return sb.toString();
	}

	public static int byteArrayToInt(byte[] b) {
		// Keeps only the low 32 bits of the long.
		return (int) byteArrayToLong(b);
	}

	public static long byteArrayToLong(byte[] b) {
		long value = 0;
		for (int i = 0; i < b.length; i++) {
			// Big-endian: {0x01, 0x02} gives 0x0102 = 258. More than 8 bytes pushes the earliest
			// ones out.
			value = (value << 8) | (b[i] & 0xff);
		}
		return value;
	}

	/**
	 * 把value的低len个字节写入buffer
	 */
	public static void appendIntToByteArrayBuffer(int value, int len, ByteArrayBuffer buffer) {
		appendLongToByteArrayBuffer(value, len, buffer);
	}

	public static void appendLongToByteArrayBuffer(long value, int len, ByteArrayBuffer buffer) {
		// Writes the highest of the len bytes first. Value 258 with len 2 gives 01 02, and with
		// len 4 gives 00 00 01 02.
		for (int i = len - 1; i >= 0; i--) {
			buffer.append((int) (value >> (i * 8)) & 0xff);
		}
	}
}
