/*
 * Small replacement for the BASE64Encoder class the microblog share code imports; no served
 * artifact has this class. It hands on to java.util.Base64.
 */
package org.bouncycastle.util.encoders;

import java.util.Base64;

public class BASE64Encoder {
	private final byte[] mData;

	public BASE64Encoder(byte[] data) {
		mData = data;
	}

	public byte[] encode() {
		return Base64.getEncoder().encode(mData);
	}
}
