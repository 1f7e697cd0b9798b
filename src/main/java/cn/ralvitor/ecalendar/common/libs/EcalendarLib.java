package cn.ralvitor.ecalendar.common.libs;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Java stand-in for the app's native library. It holds the reversible text cipher that backups,
 * stored credentials and sync payloads go through, and the user-API host.
 * <p>
 * The cipher is AES/CBC with PKCS5 padding and a key and IV derived from a fixed app key and the
 * mode (1 for data sent to the server, 0 for local passwords); the output is Base64 text without
 * line breaks. It is deterministic, so two encryptions of one text compare equal, which the
 * notebook password check relies on.
 */
public class EcalendarLib {
	private static final String APP_KEY = "cn.ralvitor.ecalendar";
	private static final String DEFAULT_USER_API_HOST = "http://user-api.example";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static EcalendarLib instance;

	private EcalendarLib() {
	}

	public static synchronized EcalendarLib getInstance() {
		if (instance == null) {
			instance = new EcalendarLib();
		}
		return instance;
	}

	/** The user-API host: the system property ecalendar.userApiHost, else http://user-api.example. */
	public String ab() {
		return System.getProperty("ecalendar.userApiHost", DEFAULT_USER_API_HOST);
	}

	/** Encrypts text; null stays null. */
	public String doTheEncrypt(String text, int mode) {
		if (text == null) {
			return null;
		}
		try {
			byte[] out = cipher(Cipher.ENCRYPT_MODE, mode).doFinal(text.getBytes(UTF8));
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException("encrypt failed", e);
		}
	}

	/** Decrypts what doTheEncrypt produced with the same mode; null stays null, other text gives "". */
	public String doTheSecrypt(String text, int mode) {
		if (text == null) {
			return null;
		}
		try {
			byte[] in = Base64.decode(text.trim(), Base64.NO_WRAP);
			return new String(cipher(Cipher.DECRYPT_MODE, mode).doFinal(in), UTF8);
		} catch (Exception e) {
			return "";
		}
	}

	private static Cipher cipher(int opMode, int mode) throws Exception {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		byte[] digest = sha.digest((APP_KEY + "#" + mode).getBytes(UTF8));
		byte[] key = new byte[16];
		byte[] iv = new byte[16];
		System.arraycopy(digest, 0, key, 0, 16);
		System.arraycopy(digest, 16, iv, 0, 16);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(opMode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return c;
	}
}
