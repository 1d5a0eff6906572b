import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/**
 * Makes an iTunes-style backup folder for the tests: Info.plist, Manifest.plist, Manifest.db and the
 * files stored under their hashed names. With a password the files, the file list and the keybag are
 * made with the same PBKDF2, RFC 3394 key wrap and AES-CBC steps as an iPhone.
 */
class TestBackup {
	static final String UDID = "00008030001a2b3c4d5e6f70";
	static final int CLASS = 3;
	final File dir;
	final String password;
	/**
	 * Keys are arrays, so equality is by identity: the same domain and path added twice stay two
	 * entries and give two rows with one fileID, which the PRIMARY KEY rejects. Rows are inserted
	 * in the order files were added.
	 */
	final Map<String[], byte[]> files = new LinkedHashMap<>();
	final NSDictionary info = new NSDictionary();
	private final SecureRandom random = new SecureRandom();
	/**
	 * Set by keybag(). write() calls keybag() before the file loop, which wraps each file key with
	 * this key.
	 */
	private byte[] classKey;

	TestBackup(File dir, String password) {
		this.dir = dir;
		this.password = password;
		dir.mkdirs();
		info.put("Device Name", "Test iPhone");
		info.put("Display Name", "Test iPhone");
		info.put("Product Version", "16.1");
		info.put("Product Type", "iPhone12,1");
		info.put("Unique Identifier", UDID.toUpperCase());
		info.put("Phone Number", "+1 (555) 010-0000");
		info.put("Last Backup Date", new NSDate(new Date()));
	}

	TestBackup add(String domain, String path, byte[] contents) {
		files.put(new String[] { domain, path }, contents);
		return this;
	}

	/** Writes the folder; returns it. */
	File write() throws Exception {
		NSDictionary manifest = new NSDictionary();
		manifest.put("IsEncrypted", password != null);
		NSDictionary lockdown = new NSDictionary();
		lockdown.put("UniqueDeviceID", UDID);
		lockdown.put("DeviceName", "Test iPhone");
		lockdown.put("ProductVersion", "16.1");
		manifest.put("Lockdown", lockdown);
		manifest.put("Date", new NSDate(new Date()));
		if (password != null) {
			manifest.put("BackupKeyBag", new NSData(keybag()));
		}
		// When encrypted, the plain file list is built under another name, and only its encrypted
		// copy is written as Manifest.db.
		File db = new File(dir, password == null ? "Manifest.db" : "Manifest.plain");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
			c.createStatement().executeUpdate("CREATE TABLE Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB)");
			PreparedStatement ps = c.prepareStatement("INSERT INTO Files VALUES (?, ?, ?, 1, ?)");
			for (Map.Entry<String[], byte[]> f : files.entrySet()) {
				String[] dp = f.getKey();
				// fileID is the SHA-1 hex of "domain-path". The file lies in a folder named by the
				// first two hex digits of that ID.
				String id = DigestUtils.sha1Hex(dp[0] + "-" + dp[1]);
				byte[] key = null;
				File out = new File(dir, id.substring(0, 2) + "/" + id);
				out.getParentFile().mkdirs();
				if (password == null) {
					Files.write(out.toPath(), f.getValue());
				} else {
					byte[] fileKey = randomBytes(32);
					Files.write(out.toPath(), cbc(fileKey, f.getValue()));
					// The stored key is the 4-byte class followed by the 40-byte wrap of the
					// 32-byte key: 44 bytes.
					key = withClass(wrap(classKey, fileKey));
				}
				ps.setString(1, id);
				ps.setString(2, dp[0]);
				ps.setString(3, dp[1]);
				ps.setBytes(4, archive(dp[1], f.getValue().length, key));
				ps.executeUpdate();
			}
		}
		// This runs after the connection is closed, so the file read here holds every row.
		if (password != null) {
			byte[] manifestKey = randomBytes(32);
			Files.write(new File(dir, "Manifest.db").toPath(), cbc(manifestKey, Files.readAllBytes(db.toPath())));
			db.delete();
			manifest.put("ManifestKey", new NSData(withClass(wrap(classKey, manifestKey))));
		}
		PropertyListParser.saveAsXML(manifest, new File(dir, "Manifest.plist"));
		PropertyListParser.saveAsXML(info, new File(dir, "Info.plist"));
		return dir;
	}

	/** Rewrites a written backup's file list as the Manifest.mbdb of iOS 4 and 5, in place of its Manifest.db. */
	static void toMbdb(File dir) throws Exception {
		MBDB mbdb = new MBDB();
		mbdb.getRecordList().addAll(MBDB.readBackupManifest(dir).getRecordList());
		mbdb.writeDB(new File(dir, MBDB.MBDB_FILENAME), null);
		new File(dir, "Manifest.db").delete();
	}

	/** The MBFile NSKeyedArchiver blob of a Files row, made with the tree's KeyedArchiveReader. */
	private static byte[] archive(String path, long size, byte[] key) throws Exception {
		KeyedArchiveReader.ArchivedObject a = new KeyedArchiveReader.ArchivedObject("MBFile", new String[] { "MBFile", "NSObject" });
		a.setString("RelativePath", path);
		a.setLong("Size", size);
		// Octal literal: a regular file with mode rw-r--r--.
		a.setInt("Mode", 0100644);
		a.setLong("LastModified", System.currentTimeMillis() / 1000);
		a.setLong("Birth", System.currentTimeMillis() / 1000);
		a.setShort("ProtectionClass", (short) CLASS);
		if (key != null) {
			KeyedArchiveReader.ArchivedObject k = new KeyedArchiveReader.ArchivedObject("NSMutableData", new String[] { "NSMutableData", "NSData", "NSObject" });
			k.setBytes("NS.data", key);
			a.setNestedObject("EncryptionKey", k);
		}
		return KeyedArchiveReader.writeArchive(a, null);
	}

	/** A backup keybag: header with both PBKDF2 salts, then one class key wrapped with the password key. */
	private byte[] keybag() throws Exception {
		byte[] dpsl = randomBytes(20), salt = randomBytes(20);
		// The password goes through PBKDF2-SHA256 with DPSL and DPIC, then PBKDF2-SHA1 with SALT
		// and ITER. Both counts are 10, as the tags below state.
		byte[] derived = pbkdf2("HmacSHA1", pbkdf2("HmacSHA256", password.getBytes("UTF-8"), dpsl, 10), salt, 10);
		classKey = randomBytes(32);
		// The tags below take 308 bytes: 15 eight-byte headers plus 188 bytes of values. Going
		// past 1024 bytes would throw BufferOverflowException.
		ByteBuffer b = ByteBuffer.allocate(1024);
		tlv(b, "VERS", 4).tlv(b, "TYPE", 1);
		tlv(b, "UUID", randomBytes(16)).tlv(b, "HMCK", randomBytes(40)).tlv(b, "WRAP", 0);
		tlv(b, "SALT", salt).tlv(b, "ITER", 10).tlv(b, "DPWT", 1).tlv(b, "DPIC", 10).tlv(b, "DPSL", dpsl);
		// The second UUID begins the class key entry. Everything written before it is the keybag
		// header.
		tlv(b, "UUID", randomBytes(16)).tlv(b, "CLAS", CLASS).tlv(b, "WRAP", 2).tlv(b, "KTYP", 0);
		tlv(b, "WPKY", wrap(derived, classKey));
		byte[] out = new byte[b.position()];
		b.flip();
		b.get(out);
		return out;
	}

	private TestBackup tlv(ByteBuffer b, String tag, int value) {
		// Ints are stored as 4 bytes big-endian, ByteBuffer's default order.
		return tlv(b, tag, ByteBuffer.allocate(4).putInt(value).array());
	}

	private TestBackup tlv(ByteBuffer b, String tag, byte[] value) {
		// Each entry is tag, big-endian length, then value. Every tag used here is four ASCII
		// letters.
		b.put(tag.getBytes()).putInt(value.length).put(value);
		return this;
	}

	/**
	 * PBKDF2 with a fixed 32-byte result. SHA-256 yields it in one block; SHA-1 needs two blocks,
	 * the second cut to 12 bytes.
	 */
	static byte[] pbkdf2(String hmac, byte[] password, byte[] salt, int iterations) throws Exception {
		Mac mac = Mac.getInstance(hmac);
		mac.init(new SecretKeySpec(password, hmac));
		byte[] out = new byte[32];
		for (int block = 1, done = 0; done < 32; block++) {
			// doFinal resets the Mac but keeps its key, so the salt must be fed again for each
			// block.
			mac.update(salt);
			byte[] u = mac.doFinal(ByteBuffer.allocate(4).putInt(block).array()), t = u.clone();
			for (int i = 1; i < iterations; i++) {
				u = mac.doFinal(u);
				for (int j = 0; j < t.length; j++) {
					t[j] ^= u[j];
				}
			}
			System.arraycopy(t, 0, out, done, Math.min(t.length, 32 - done));
			done += t.length;
		}
		return out;
	}

	/**
	 * AESWrap is the RFC 3394 key wrap. Its output is 8 bytes longer than the key: 40 bytes for a
	 * 32-byte key.
	 */
	static byte[] wrap(byte[] kek, byte[] key) throws Exception {
		Cipher c = Cipher.getInstance("AESWrap");
		c.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
		return c.wrap(new SecretKeySpec(key, "AES"));
	}

	static byte[] cbc(byte[] key, byte[] plain) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The IV is 16 zero bytes, so a reader must decrypt with the same IV. PKCS5 padding rounds
		// the length up to a multiple of 16, e.g. 100 bytes become 112.
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return c.doFinal(plain);
	}

	private static byte[] withClass(byte[] wrapped) {
		// The class is written little-endian: 3 becomes 03 00 00 00.
		return ByteBuffer.allocate(4 + wrapped.length).order(ByteOrder.LITTLE_ENDIAN).putInt(CLASS).put(wrapped).array();
	}

	private byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	/** Runs testClass's static method check in a JVM of the program of that kind, with its app folder in home. */
	static void inProgramJVM(String kind, Class<?> testClass, String check, File home) throws Exception {
		// The child uses this JVM's java binary, class path and library path. -Dkind must be given
		// here because the program fixes its kind when the JVM starts. TestBackup.main then runs
		// the check.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dkind=" + kind,
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", System.getProperty("java.class.path"),
				"TestBackup", testClass.getName(), check);
		pb.environment().put("XDG_DATA_HOME", home.getPath());
		pb.redirectErrorStream(true);
		Process p = pb.start();
		// All output is read before waitFor, so the child cannot block on a full pipe. Its stderr
		// is merged into this stream.
		String out = new String(p.getInputStream().readAllBytes());
		// Any exit code other than 0 fails the test, with the child's output as the message.
		if (p.waitFor() != 0)
			throw new AssertionError(out);
	}

	public static void main(String[] args) throws Exception {
		// getDeclaredMethod also finds package-private checks. invoke(null) requires them to be
		// static and to take no parameters.
		java.lang.reflect.Method m = Class.forName(args[0]).getDeclaredMethod(args[1]);
		m.setAccessible(true);
		try {
			m.invoke(null);
		} catch (java.lang.reflect.InvocationTargetException e) {
			e.getCause().printStackTrace(); // and end: threads the program started would keep the JVM alive
			System.exit(1);
		}
		System.exit(0);
	}
}
