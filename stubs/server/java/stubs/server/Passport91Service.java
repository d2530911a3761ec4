/*
 * Stand-in for the binary "91" passport login at passport91.example, not the real one: the server
 * side of the packets of com.nd.rj.common.login.NdLogin91Assistant (sent by HttpTool4Byte as the
 * body of a POST to /). Integers are big-endian; strings are UTF-8; DES is DES/ECB/PKCS5Padding
 * with the key's UTF-8 bytes, carried as upper-case hex (EncryptTool); signatures are the
 * lower-case hex MD5 of the fields joined as text, ending with the key.
 *   request:  type(2) time(4) talkcode(8) siteflat(2) encodetype(1)
 *             [login: gameid(2) len(2) DES(account) len(2) DES(password) len(2) DES(checkcode)] sign(32)
 *   reply:    type+1000(2) time(4) code(2), then
 *             init ok: talkcode(8) len(2) DES(session key, KEY) checkcodelen(2)=0
 *             checkcode ok: talkcode(8) checkcodelen(2)=0
 *             login: talkcode(8) len(2) DES(cookie, session key) [not ok: checkcodelen(2)=0]
 * The cookie of a login is one SignIn knows, for UAP login/cookie and OAP passport/logincookie.
 * No check code picture is ever asked for.
 */
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Passport91Service implements Service {
	/** NdLogin91Assistant.KEY */
	private static final String KEY = "YOUR_DES_KEY";
	private static final int INIT = 13001, LOGIN = 13002;
	private static final int INIT_SUCCESS = 20180, CHECKCODE_SUCCESS = 20182, LOGIN_SUCCESS = 20050;
	private static final int BAD_ACCOUNT = 20001, TALK_EXPIRED = 20005, CANNOT_DECRYPT = 20006;

	private final SignIn signIn;
	/** The session key of each talk code that init issued. */
	private final Map<String, String> talks = new HashMap<>();

	public Passport91Service(SignIn signIn) {
		this.signIn = signIn;
	}

	@Override
	public boolean serve(Call c) throws Exception {
		if (!c.path.isEmpty() || c.body.length == 0)
			return false;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(c.body));
		int type = in.readUnsignedShort();
		long time = in.readInt() & 0xffffffffL;
		String talk = string(in, 8);
		String head = type + "" + time + (type == INIT ? "" : talk) + in.readUnsignedShort() + in.readUnsignedByte();
		String key = talks.get(talk);
		String cookie = "";
		int code;
		if (type == INIT) {
			code = sign(head + KEY).equals(string(in, 32)) ? INIT_SUCCESS : CANNOT_DECRYPT;
			if (code == INIT_SUCCESS) {
				talk = UUID.randomUUID().toString().substring(0, 8);
				key = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
				talks.put(talk, key);
			}
		} else if (key == null) {
			code = TALK_EXPIRED;
		} else if (type != LOGIN) {// 13003 验证码
			code = sign(head + key).equals(string(in, 32)) ? CHECKCODE_SUCCESS : CANNOT_DECRYPT;
		} else {
			in.readUnsignedShort();// gameId
			String account = field(in), password = field(in), checkcode = field(in);
			if (!sign(head + account + password + checkcode + key).equals(string(in, 32))) {
				code = CANNOT_DECRYPT;
			} else {
				SignIn.Account a = signIn.account(des(Cipher.DECRYPT_MODE, key, account));
				code = a != null && signIn.checkPassword(a, des(Cipher.DECRYPT_MODE, key, password)) ? LOGIN_SUCCESS : BAD_ACCOUNT;
				if (code == LOGIN_SUCCESS)
					cookie = des(Cipher.ENCRYPT_MODE, key, signIn.newCookie(a.uid));
			}
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		out.writeShort(type + 1000);
		out.writeInt((int) (System.currentTimeMillis() / 1000));
		out.writeShort(code);
		if (code == INIT_SUCCESS || code == CHECKCODE_SUCCESS || type == LOGIN)
			out.write(talk.getBytes(StandardCharsets.UTF_8), 0, 8);
		if (code == INIT_SUCCESS)
			field(out, des(Cipher.ENCRYPT_MODE, KEY, key));
		if (type == LOGIN)
			field(out, cookie);
		if (code == INIT_SUCCESS || code == CHECKCODE_SUCCESS || (type == LOGIN && code != LOGIN_SUCCESS))
			out.writeShort(0);// 不要验证码
		c.reply(200, buf.toByteArray());
		return true;
	}

	private static String string(DataInputStream in, int len) throws IOException {
		return new String(in.readNBytes(len), StandardCharsets.UTF_8);
	}

	private static String field(DataInputStream in) throws IOException {
		return string(in, in.readUnsignedShort());
	}

	private static void field(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeShort(b.length);
		out.write(b);
	}

	private static String sign(String s) {
		return SignIn.md5(s.getBytes(StandardCharsets.UTF_8));
	}

	/** Encrypts text to upper-case hex, or decrypts hex to text. */
	private static String des(int mode, String key, String s) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
		return mode == Cipher.ENCRYPT_MODE
				? HexFormat.of().withUpperCase().formatHex(cipher.doFinal(s.getBytes(StandardCharsets.UTF_8)))
				: new String(cipher.doFinal(HexFormat.of().parseHex(s)), StandardCharsets.UTF_8);
	}
}
