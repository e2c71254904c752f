package dli.core.app.api;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The API's encryption: AES-128/CBC with a key made from the first 16 bytes of the SHA-256 of the
 * client key; the text is Base64 of a random 16-byte IV followed by the encrypted UTF-8 JSON.
 */
public class Cipher {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encrypt(HashMap<String, Object> data, String key) {
		return encrypt(new JSONObject(data).toString(), key);
	}

	public static String encrypt(String json, String key) {
		try {
			// A fresh random IV makes the same JSON encrypt differently each time; decrypt reads
			// it back from the first 16 bytes.
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			byte[] body = cipher(javax.crypto.Cipher.ENCRYPT_MODE, key, iv).doFinal(json.getBytes(UTF8));
			// copyOf pads with zeros to the full length, and the body then fills from offset 16.
			// For example, a 16-byte IV and a 32-byte body give 48 bytes, or 64 Base64 characters.
			byte[] out = Arrays.copyOf(iv, iv.length + body.length);
			System.arraycopy(body, 0, out, iv.length, body.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// Key and IV are always 16 bytes here, so a failure comes from the platform, not the
			// input.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the decoded JSON value (an object, array, string, number or boolean).
	 */
	public static Object decrypt(String text, String key) throws JSONException {
		try {
			// Bad Base64, and input shorter than the 16-byte IV, throw IllegalArgumentException
			// and are reported like a wrong key.
			byte[] in = Base64.decode(text, Base64.NO_WRAP);
			byte[] plain = cipher(javax.crypto.Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, 16))
					.doFinal(in, 16, in.length - 16);
			return new JSONTokener(new String(plain, UTF8)).nextValue();
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new JSONException("cannot decrypt: " + e.getMessage());
		}
	}

	private static javax.crypto.Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
		// SHA-256 gives 32 bytes whatever the key's length; bytes 0 to 15 form the AES-128 key.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));
		javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(iv));
		return c;
	}
}
