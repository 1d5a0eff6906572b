import com.dd.plist.NSData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The backup keybag (Manifest.plist BackupKeyBag): class keys unlocked with the backup password,
 * which wrap the per-file keys.
 */
public class Keybag {

	/** The password does not unlock the keybag. */
	public static class InvalidPasswordException extends RuntimeException {
		public InvalidPasswordException(String message) {
			super(message);
		}
	}

	/** A file key could not be wrapped or unwrapped with its class key. */
	public static class KeywrapException extends RuntimeException {
		public KeywrapException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private static final int WRAP_PASSCODE = 2;
	private static final String[] CLASS_KEY_TAGS = { "CLAS", "WRAP", "WPKY", "KTYP", "PBKY" };
	private static final SecureRandom RANDOM = new SecureRandom();

	/** the keybag blob, to be written back as BackupKeyBag */
	public byte[] blobForWrite;
	private final HashMap<String, byte[]> attrs = new HashMap<String, byte[]>();
	private final ArrayList<HashMap<String, byte[]>> classKeys = new ArrayList<HashMap<String, byte[]>>();
	private final HashMap<Integer, byte[]> keys = new HashMap<Integer, byte[]>();
	private final byte[] derivedKey;

	/** Slow: derives the key from the password. Throws InvalidPasswordException on a wrong password. */
	public Keybag(NSData blob, String password) {
		parse(blob.bytes());
		derivedKey = deriveKey(password.getBytes(StandardCharsets.UTF_8));
		unlock();
	}

	/** With a key from getDerivedKey(). Throws InvalidPasswordException when it doesn't fit. */
	public Keybag(NSData blob, byte[] derivedKey) {
		parse(blob.bytes());
		this.derivedKey = derivedKey;
		unlock();
	}

	public byte[] getDerivedKey() {
		return derivedKey;
	}

	/** TLV blocks: 4-byte tag, 4-byte big-endian length, value. A UUID after the keybag's own starts a class key. */
	private void parse(byte[] blob) {
		blobForWrite = blob;
		HashMap<String, byte[]> current = null;
		for (int i = 0; i + 8 <= blob.length;) {
			String tag = new String(blob, i, 4, StandardCharsets.US_ASCII);
			int len = (int) MBDB.readu32(blob, i + 4);
			byte[] value = Arrays.copyOfRange(blob, i + 8, i + 8 + len);
			i += 8 + len;
			if (tag.equals("UUID") && attrs.containsKey("UUID")) {
				current = new HashMap<String, byte[]>();
				classKeys.add(current);
				current.put(tag, value);
			} else if (tag.equals("WRAP") && !attrs.containsKey("WRAP")) {
				attrs.put(tag, value);
			} else if (current != null && ArrayUtils.contains(CLASS_KEY_TAGS, tag)) {
				current.put(tag, value);
			} else {
				attrs.put(tag, value);
			}
		}
	}

	private static int num(byte[] value) {
		return (int) MBDB.readu32(value, 0);
	}

	/** iOS 10.2+: PBKDF2-SHA256 with DPSL/DPIC first; then PBKDF2-SHA1 with SALT/ITER. */
	private byte[] deriveKey(byte[] password) {
		byte[] dpsl = attrs.get("DPSL");
		if (dpsl != null) {
			password = pbkdf2("HmacSHA256", password, dpsl, num(attrs.get("DPIC")));
		}
		return pbkdf2("HmacSHA1", password, attrs.get("SALT"), num(attrs.get("ITER")));
	}

	/** PBKDF2 (RFC 2898) giving 32 bytes, by hand since the second round's password is binary. */
	private static byte[] pbkdf2(String hmac, byte[] password, byte[] salt, int iterations) {
		try {
			Mac mac = Mac.getInstance(hmac);
			// HMAC zero-pads its key, so an empty password is the same as one zero byte
			mac.init(new SecretKeySpec(password.length == 0 ? new byte[1] : password, hmac));
			byte[] out = new byte[32];
			for (int block = 1, done = 0; done < out.length; block++) {
				mac.update(salt);
				mac.update(new byte[] { 0, 0, 0, (byte) block });
				byte[] u = mac.doFinal();
				byte[] t = u.clone();
				for (int i = 1; i < iterations; i++) {
					mac.update(u);
					mac.doFinal(u, 0);
					for (int j = 0; j < t.length; j++) {
						t[j] ^= u[j];
					}
				}
				int n = Math.min(t.length, out.length - done);
				System.arraycopy(t, 0, out, done, n);
				done += n;
			}
			return out;
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/** Unwraps the class keys wrapped with the password key; a failed integrity check means a wrong password. */
	private void unlock() {
		for (HashMap<String, byte[]> ck : classKeys) {
			byte[] key = ck.get("WPKY");
			if (key == null) {
				continue;
			}
			if ((num(ck.get("WRAP")) & WRAP_PASSCODE) != 0) {
				try {
					key = unwrap(derivedKey, key);
				} catch (GeneralSecurityException e) {
					throw new InvalidPasswordException("The password does not unlock the backup keybag");
				}
			}
			keys.put(num(ck.get("CLAS")), key);
		}
	}

	/** AES key unwrap, RFC 3394 */
	private static byte[] unwrap(byte[] kek, byte[] wrapped) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AESWrap");
		c.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "AES"));
		return c.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded();
	}

	/** @param wrappedKey the 40-byte wrapped file key (without its 4-byte class prefix) @return the 32-byte file key */
	public byte[] unwrapKeyForClass(short protectionClass, byte[] wrappedKey) {
		byte[] classKey = keys.get((int) protectionClass);
		if (classKey == null) {
			throw new KeywrapException("No key for protection class " + protectionClass, null);
		}
		try {
			return unwrap(classKey, wrappedKey);
		} catch (GeneralSecurityException e) {
			throw new KeywrapException("Unwrapping a class " + protectionClass + " key failed", e);
		}
	}

	/** A new random file key: left = the key wrapped with the class key (40 bytes), right = the raw key. Null without a class key. */
	public Pair<byte[], byte[]> AESWrap(short protectionClass) {
		byte[] classKey = keys.get((int) protectionClass);
		if (classKey == null) {
			return null;
		}
		byte[] raw = new byte[32];
		RANDOM.nextBytes(raw);
		try {
			Cipher c = Cipher.getInstance("AESWrap");
			c.init(Cipher.WRAP_MODE, new SecretKeySpec(classKey, "AES"));
			return Pair.of(c.wrap(new SecretKeySpec(raw, "AES")), raw);
		} catch (GeneralSecurityException e) {
			throw new KeywrapException("Wrapping a class " + protectionClass + " key failed", e);
		}
	}

	/** Backup file contents: AES-256-CBC, zero IV, PKCS7 padding. */
	private static Cipher fileCipher(byte[] key, int mode) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			return c;
		} catch (GeneralSecurityException e) {
			throw new KeywrapException("Unusable file key", e);
		}
	}

	/** A bad key shows at the end of the stream as an IOException caused by a BadPaddingException. */
	public static InputStream AESDecrypt(byte[] key, File encrypted) throws IOException {
		return new CipherInputStream(new BufferedInputStream(FileUtils.openInputStream(encrypted)), fileCipher(key, Cipher.DECRYPT_MODE));
	}

	public static void AESDecrypt(byte[] key, File encrypted, File decrypted) throws IOException {
		try (InputStream is = AESDecrypt(key, encrypted)) {
			FileUtils.copyInputStreamToFile(is, decrypted);
		}
	}

	public static void AESEncrypt(byte[] key, File plain, File encrypted) throws IOException {
		try (InputStream is = FileUtils.openInputStream(plain)) {
			AESEncrypt(key, is, encrypted);
		}
	}

	public static void AESEncrypt(byte[] key, InputStream plain, File encrypted) throws IOException {
		try (OutputStream os = new CipherOutputStream(new BufferedOutputStream(FileUtils.openOutputStream(encrypted)), fileCipher(key, Cipher.ENCRYPT_MODE))) {
			IOUtils.copy(plain, os);
		}
	}

	/** False when this Java needs extra policy settings before it allows 256-bit AES keys. */
	public static boolean canCheckCryptoKeysWithoutSettings() {
		try {
			return Cipher.getMaxAllowedKeyLength("AES") >= 256;
		} catch (NoSuchAlgorithmException e) {
			return false;
		}
	}
}
