import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.crypto.BadPaddingException;

import org.apache.commons.io.FileUtils;

/**
 * Opens SQLite databases with sqlite-jdbc; databases inside a backup are read from a decrypted temporary copy.
 */
public class SqliteJDBC {
	public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

	public static Connection connectToDB(String path) throws SQLException {
		return DriverManager.getConnection("jdbc:sqlite:" + path);
	}

	public static Connection connectToDB(File db) throws SQLException {
		return connectToDB(db.getAbsolutePath());
	}

	public static Connection connectToDB(MBDB.Record db, File backupFolder, Keybag keybag) throws SQLException {
		return connectToDB(db, null, backupFolder, keybag);
	}

	/** @return null when the database file is not in the backup */
	public static Connection connectToDB(MBDB.Record db, MBDB.Record walOrNull, File backupFolder, Keybag keybag) throws SQLException {
		File dbFile = Util.findRecordInBackup(backupFolder, db);
		if (dbFile == null) {
			return null;
		}
		try {
			File temp = File.createTempFile("dbcopy", ".sqlite");
			temp.deleteOnExit();
			copyOut(dbFile, db, keybag, temp);
			File walFile = Util.findRecordInBackup(backupFolder, walOrNull);
			if (walFile != null) {
				File tempWal = new File(temp.getPath() + "-wal");
				tempWal.deleteOnExit();
				copyOut(walFile, walOrNull, keybag, tempWal);
			}
			return connectToDB(temp);
		} catch (IOException | BadPaddingException e) {
			throw new SQLException("Could not read " + db.domain + " " + db.path, e);
		}
	}

	/** Decrypts (or copies, without a keybag) a backup file; a file stored plain in an encrypted backup is copied as is. */
	private static void copyOut(File from, MBDB.Record r, Keybag keybag, File to) throws IOException, BadPaddingException {
		try {
			EncryptionReader.decryptFile(from, r, keybag, to);
		} catch (IOException e) {
			if (!r.isUnencryptedRawWithFile(from)) {
				throw e;
			}
			FileUtils.copyFile(from, to);
		}
	}

	/** The column's bytes as UTF-8, so characters outside the BMP (emoji) survive; null for NULL. */
	public static String getEmojiSafeString(ResultSet rs, int column) throws SQLException {
		byte[] bytes = rs.getBytes(column);
		return bytes == null ? null : new String(bytes, UTF8_CHARSET);
	}
}
