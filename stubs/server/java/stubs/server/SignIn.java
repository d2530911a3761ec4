/*
 * Stand-in sign-in data, not a real passport service: the accounts the stand-ins were given (by
 * registering, or by a test through addAccount) and the sessions, tickets, cookies and SMS codes
 * they issued. Shared by the UAP, 91 passport and OAP login stand-ins; the meeting stand-in accepts
 * the sessions issued here. Everything lives in memory until the servers stop.
 */
package stubs.server;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SignIn {
	/** The public key the app encrypts passwords with (NdLoginComFun.RSAEncrypt, no padding). */
	private static final BigInteger RSA_MODULUS = new BigInteger(
			"ECBC644F598318E42CA7ED92497BFB8019D4C166B62A60D0E83E73321FC6CE8596421F981545CAF93EE8231CA4D544BEBF0A6AEA3F9305A6ED675C96A4CA87A9", 16);
	private static final BigInteger RSA_EXPONENT = new BigInteger("10001", 16);

	public static class Account {
		public long uid;
		public String username, nickname;
		/** The password in the forms the stand-in can check: the app's RSA form, and the lower-case MD5 of its GB2312 bytes. */
		String rsaPassword, md5Password;
		public boolean phone;
	}

	private record Ticket(long uid, String blowfish) {
	}

	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Long> sessions = new HashMap<>();
	private final Map<String, Ticket> tickets = new HashMap<>();
	private final Map<String, Long> cookies = new HashMap<>();
	private final Map<String, String> smsCodes = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private long lastUid = 10000;

	/**
	 * Keeps a new account, or returns null if the name is taken. The password is plain text, or
	 * with rsa the app's RSA form (e-mail registration sends only that, so its MD5 form is unknown).
	 */
	public synchronized Account addAccount(String username, String password, boolean rsa, String nickname, boolean phone) {
		if (accounts.containsKey(username))
			return null;
		Account a = new Account();
		a.uid = ++lastUid;
		a.username = username;
		a.nickname = nickname;
		a.phone = phone;
		a.rsaPassword = rsa ? password : new BigInteger(1, password.getBytes()).modPow(RSA_EXPONENT, RSA_MODULUS).toString(16);
		a.md5Password = rsa ? null : md5(password.getBytes(Charset.forName("GB2312")));
		accounts.put(username, a);
		return a;
	}

	public synchronized Account account(String username) {
		return accounts.get(username);
	}

	public synchronized Account account(long uid) {
		for (Account a : accounts.values())
			if (a.uid == uid)
				return a;
		return null;
	}

	/**
	 * Checks a password as the 91 login sends it (MD5 form, or the RSA form a saved account keeps).
	 * An account registered by e-mail has only the RSA form, which cannot be turned into the MD5
	 * form: its first 91 login sets the MD5 form, and later ones must match it.
	 */
	public synchronized boolean checkPassword(Account a, String given) {
		if (given.equals(a.rsaPassword))
			return true;
		if (a.md5Password == null)
			a.md5Password = given;
		return given.equals(a.md5Password);
	}

	/** Makes and keeps the SMS code for a phone (no SMS goes out). */
	synchronized String sendCode(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone, code);
		return code;
	}

	/** The SMS code last sent to this phone and not used yet, for tests (no SMS goes out). */
	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	/** True if the code is the one sent to the phone; a right code is used up. */
	synchronized boolean useCode(String phone, String code) {
		return code != null && smsCodes.remove(phone, code);
	}

	public synchronized String newSession(long uid) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, uid);
		return sid;
	}

	/** The uid of a session, 0 if the session was never issued or has ended. */
	public synchronized long uidOf(String sid) {
		Long uid = sid == null ? null : sessions.get(sid);
		return uid == null ? 0 : uid;
	}

	synchronized void endSession(String sid) {
		sessions.remove(sid);
	}

	/** A ticket for later logins, bound to the blowfish the app sent with it. */
	synchronized String newTicket(long uid, String blowfish) {
		String ticket = UUID.randomUUID().toString();
		tickets.put(ticket, new Ticket(uid, blowfish));
		return ticket;
	}

	/** The uid of a ticket: 0 if unknown, -1 if the blowfish is not the one it was issued with. */
	synchronized long ticketUid(String ticket, String blowfish) {
		Ticket t = tickets.get(ticket);
		return t == null ? 0 : t.blowfish().equals(blowfish) ? t.uid() : -1;
	}

	synchronized String newCookie(long uid) {
		String cookie = UUID.randomUUID().toString();
		cookies.put(cookie, uid);
		return cookie;
	}

	synchronized long cookieUid(String cookie) {
		Long uid = cookies.get(cookie);
		return uid == null ? 0 : uid;
	}

	/** Lower-case hex MD5, as the app's EncryptTool.getMD5str(...).toLowerCase(). */
	static String md5(byte[] b) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
