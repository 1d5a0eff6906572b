import com.dd.plist.NSData;
import com.dd.plist.NSNumber;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The iOS 10+ file list, Manifest.db: an SQLite table Files(fileID, domain, relativePath, flags, file)
 * whose file column holds an NSKeyedArchiver MBFile with the file's metadata.
 */
public class ManifestDB extends MBDB {
	public static final byte[] FIRST_BYTES_BPLIST = "bplist00".getBytes(StandardCharsets.US_ASCII);
	private static final String MANIFEST_DB = "Manifest.db";
	private static final String PASSWORD_HASH = "passwordHash";

	/** the Properties table; iOS 10.0 keeps "salt" and "passwordHash" here for its encrypted metadata */
	protected LinkedHashMap<String, byte[]> properties = new LinkedHashMap<String, byte[]>();

	/** An empty file list. */
	public ManifestDB() {
	}

	/** Reads the backup's Manifest.db; the record list stays null when it can't be read. */
	public ManifestDB(File backupDir) {
		this(backupDir, MANIFEST_DB);
	}

	protected ManifestDB(File dir, String filename) {
		_recordList = readFiles(new File(dir, filename));
	}

	private ArrayList<MBDB.Record> readFiles(File dbFile) {
		try (Connection conn = SqliteJDBC.connectToDB(dbFile)) {
			Statement stmt = conn.createStatement();
			try {
				ResultSet props = stmt.executeQuery("SELECT key, value FROM Properties");
				while (props.next()) {
					properties.put(props.getString(1), props.getBytes(2));
				}
			} catch (SQLException noPropertiesTable) {
			}
			ArrayList<MBDB.Record> retVal = new ArrayList<MBDB.Record>();
			ResultSet rs = stmt.executeQuery("SELECT fileID, domain, relativePath, flags, file FROM Files");
			while (rs.next()) {
				byte[] blob = rs.getBytes(5);
				MBDB.Record r;
				try {
					r = new Record(rs.getString(1), rs.getString(2), rs.getString(3), rs.getInt(4), new ByteArrayInputStream(blob));
				} catch (Exception unreadableMetadata) {
					r = new EmptyRecord(rs.getString(1), rs.getString(2), rs.getString(3), rs.getInt(4), blob);
				}
				retVal.add(r);
			}
			return retVal;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public MBDB.Record newBlankRecord() {
		return new Record(null, null, null, 0);
	}

	@Override
	public String getProperFilename() {
		return MANIFEST_DB;
	}

	/** True when the list carries encryption information: file keys or an iOS 10.0 password hash. */
	@Override
	public boolean isEncryptedManifestDB() {
		if (properties.containsKey(PASSWORD_HASH)) {
			return true;
		}
		for (MBDB.Record r : getRecordList()) {
			if (r.hasNonEmptyEncryptionKey()) {
				return true;
			}
		}
		return false;
	}

	/** iOS 10.0 lists store a hash of the backup password with a salt; true when there is none or the password matches it. */
	public boolean verifyPasswordHash(String password) {
		byte[] stored = properties.get(PASSWORD_HASH);
		return stored == null || Arrays.equals(passwordHash(password, stored.length), stored);
	}

	private byte[] passwordHash(String password, int length) {
		try {
			MessageDigest md = MessageDigest.getInstance(length > 20 ? "SHA-256" : "SHA-1");
			md.update(password.getBytes(StandardCharsets.UTF_8));
			md.update(properties.getOrDefault("salt", new byte[0]));
			return Arrays.copyOf(md.digest(), length);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/** iOS 10.0 metadata: base64 of AES-128-CBC (key = first 16 bytes of the password hash, IV 0..15). */
	private static byte[] metadataCrypt(byte[] hash, int mode, byte[] data) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte[] iv = new byte[16];
		for (int i = 0; i < iv.length; i++) {
			iv[i] = (byte) i;
		}
		c.init(mode, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	/**
	 * Fixes an iOS 10.0 list left on the old password by a password change: re-encrypts the
	 * metadata with the new password and stores its hash.
	 */
	public void changePassword(String oldPassword, String newPassword) {
		byte[] stored = properties.get(PASSWORD_HASH);
		if (stored == null) {
			return;
		}
		byte[] oldHash = passwordHash(oldPassword, stored.length);
		byte[] newHash = passwordHash(newPassword, stored.length);
		try {
			for (MBDB.Record r : getRecordList()) {
				if (r instanceof EmptyRecord) {
					EmptyRecord e = (EmptyRecord) r;
					if (e.blob != null && !ArrayUtils.startsWith(e.blob, FIRST_BYTES_BPLIST)) {
						byte[] plain = metadataCrypt(oldHash, Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(e.blob));
						e.blob = Base64.getEncoder().encode(metadataCrypt(newHash, Cipher.ENCRYPT_MODE, plain));
					}
				}
			}
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Metadata did not decrypt with the old password", e);
		}
		properties.put(PASSWORD_HASH, newHash);
	}

	/** Writes the list as a new Manifest.db (Files and Properties tables). */
	@Override
	public void writeDB(File toWriteFile, PrintStream repairLogPW) {
		toWriteFile.delete();
		try (Connection conn = SqliteJDBC.connectToDB(toWriteFile)) {
			Statement stmt = conn.createStatement();
			stmt.executeUpdate("CREATE TABLE Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB)");
			stmt.executeUpdate("CREATE INDEX FilesDomainIdx ON Files(domain)");
			stmt.executeUpdate("CREATE INDEX FilesRelativePathIdx ON Files(relativePath)");
			stmt.executeUpdate("CREATE INDEX FilesFlagsIdx ON Files(flags)");
			stmt.executeUpdate("CREATE TABLE Properties (key TEXT PRIMARY KEY, value BLOB)");
			conn.setAutoCommit(false);
			PreparedStatement files = conn.prepareStatement("INSERT OR REPLACE INTO Files VALUES (?, ?, ?, ?, ?)");
			for (MBDB.Record r : _recordList) {
				Record m = r instanceof Record ? (Record) r : null;
				files.setString(1, m != null ? m.getFileID() : MBDB.Record.getBackupLocation(r.domain, r.path));
				files.setString(2, r.domain);
				files.setString(3, r.path);
				files.setInt(4, m != null && m.dbflags != 0 ? m.dbflags : r.isFlaggedDirectory() ? 2 : (r.mode & 0xF000) == 0xA000 ? 4 : 1);
				files.setBytes(5, r instanceof EmptyRecord ? ((EmptyRecord) r).blob : archive(r, m == null ? null : m.archive));
				files.executeUpdate();
			}
			PreparedStatement props = conn.prepareStatement("INSERT INTO Properties VALUES (?, ?)");
			for (Map.Entry<String, byte[]> p : properties.entrySet()) {
				props.setString(1, p.getKey());
				props.setBytes(2, p.getValue());
				props.executeUpdate();
			}
			conn.commit();
		} catch (IOException e) {
			throw CrashReporter.getSpaceOrDeletedException(e, toWriteFile.getParentFile());
		} catch (SQLException e) {
			throw new RuntimeException("writing " + toWriteFile, e);
		}
	}

	/** The MBFile archive for a record; an archive read from the list keeps its other keys. */
	private static byte[] archive(MBDB.Record r, KeyedArchiveReader.ArchivedObject original) throws IOException {
		KeyedArchiveReader.ArchivedObject a = original != null ? original
				: new KeyedArchiveReader.ArchivedObject("MBFile", new String[] { "MBFile", "NSObject" });
		a.setString("RelativePath", r.path);
		a.setLong("Size", r.length == null ? 0 : r.length.longValue());
		a.setInt("Mode", r.mode);
		a.setLong("UserID", r.user);
		a.setLong("GroupID", r.group);
		a.setLong("LastModified", r.time1);
		a.setLong("LastStatusChange", r.time2);
		a.setLong("Birth", r.time3);
		a.setLong("InodeNumber", r.getInode());
		a.setShort("ProtectionClass", r.flags);
		if (!a.hasKey("Flags")) {
			a.setInt("Flags", 0);
		}
		a.keySet().removeAll(Arrays.asList("EncryptionKey", "Target"));
		if (r.hasNonEmptyEncryptionKey()) {
			KeyedArchiveReader.ArchivedObject key = new KeyedArchiveReader.ArchivedObject("NSMutableData",
					new String[] { "NSMutableData", "NSData", "NSObject" });
			key.setBytes("NS.data", r.unknown1);
			a.setNestedObject("EncryptionKey", key);
		}
		if (r.getLinkTarget() != null) {
			a.setString("Target", r.getLinkTarget());
		}
		return KeyedArchiveReader.writeArchive(a, null);
	}

	/** A Files row; its MBFile metadata fills the MBDB fields (flags = protection class, unknown1 = class + wrapped key). */
	public static class Record extends MBDB.Record {
		/** the row's fileID, null for a new record */
		public String fileID;
		/** the row's flags: 1 file, 2 directory, 4 symbolic link */
		public int dbflags;
		protected KeyedArchiveReader.ArchivedObject archive;
		private String target;

		protected Record(String fileID, String domain, String relPath, int dbflags) {
			this.fileID = fileID;
			this.domain = domain;
			this.path = relPath;
			this.dbflags = dbflags;
		}

		public Record(String fileID, String domain, String relPath, int dbflags, InputStream blob) throws Exception {
			this(fileID, domain, relPath, dbflags);
			archive = (KeyedArchiveReader.ArchivedObject) KeyedArchiveReader.readArchive(blob);
			length = BigInteger.valueOf(number("Size"));
			mode = (int) number("Mode");
			user = number("UserID");
			group = number("GroupID");
			time1 = number("LastModified");
			time2 = number("LastStatusChange");
			time3 = number("Birth");
			setInode(number("InodeNumber"));
			flags = (short) number("ProtectionClass");
			unknown1 = data("EncryptionKey");
			dataHash = data("Digest");
			target = archive.stringForKey("Target");
		}

		private long number(String key) {
			Object o = archive.objectForKey(key);
			return o instanceof NSNumber ? ((NSNumber) o).longValue() : 0;
		}

		private byte[] data(String key) {
			Object o = archive.objectForKey(key);
			return o instanceof NSData || o instanceof KeyedArchiveReader.ArchivedObject ? archive.bytesForKey(key) : null;
		}

		/** fileID, or for a new record the SHA-1 hex of "domain-relativePath" */
		public String getFileID() {
			return fileID != null ? fileID : getBackupLocation(domain, path);
		}

		@Override
		public String backupLocation() {
			String id = getFileID();
			return id.substring(0, 2) + "/" + id;
		}

		@Override
		public String getLinkTarget() {
			return target;
		}
	}

	/** A row whose metadata could not be read (missing, or iOS 10.0 encrypted): kept and written back as it was. */
	public static class EmptyRecord extends Record {
		protected byte[] blob;

		public EmptyRecord(String fileID, String domain, String relPath, int dbflags, byte[] blob) {
			super(fileID, domain, relPath, dbflags);
			this.blob = blob;
			length = BigInteger.ZERO;
			mode = dbflags == 2 ? 040755 : dbflags == 4 ? 0120755 : 0100644;
		}
	}
}
