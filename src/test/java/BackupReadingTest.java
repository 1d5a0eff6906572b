import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/** The backup layer the programs rest on: manifests, keybags, encrypted files. */
class BackupReadingTest {
	@TempDir
	Path tmp;

	static final byte[] NOTE = "the note's text".getBytes(StandardCharsets.UTF_8);

	@Test
	void plainManifestDBBackupIsRead() throws Exception {
		File dir = new TestBackup(tmp.resolve("plain").toFile(), null).add("HomeDomain", "Library/Notes/notes.txt", NOTE).write();
		MBDB mbdb = MBDB.readBackupManifest(dir);
		assertTrue(mbdb instanceof ManifestDB);
		MBDB.Record r = HashRecordList.fromMBDB(mbdb).findRecord("HomeDomain", "Library/Notes/notes.txt");
		assertEquals(NOTE.length, r.length.intValue());
		assertArrayEquals(NOTE, Files.readAllBytes(Util.findRecordInBackup(dir, r).toPath()));
		assertFalse(EncryptionReader.getKeybag(dir, "", "").getRight());
	}

	@Test
	void encryptedBackupIsReadWithItsPasswordAndRefusesAnother() throws Exception {
		File dir = new TestBackup(tmp.resolve("enc").toFile(), "secret").add("HomeDomain", "Library/Notes/notes.txt", NOTE).write();
		NSDictionary manifest = (NSDictionary) PropertyListParser.parse(new File(dir, "Manifest.plist"));
		NSData blob = (NSData) manifest.objectForKey("BackupKeyBag");
		assertThrows(Keybag.InvalidPasswordException.class, () -> new Keybag(blob, "wrong"));

		EncryptionReader.rememberPassword(dir.getAbsolutePath(), TestBackup.UDID, "secret", null);
		Pair<Keybag, Boolean> kb = EncryptionReader.getKeybag(dir, "", "");
		assertTrue(kb.getRight());
		MBDB mbdb = MBDB.readBackupManifest(dir);
		MBDB.Record r = HashRecordList.fromMBDB(mbdb).findRecord("HomeDomain", "Library/Notes/notes.txt");
		try (InputStream in = EncryptionReader.openEncryptedFileForRead(Util.findRecordInBackup(dir, r), r, kb.getLeft())) {
			assertArrayEquals(NOTE, IOUtils.toByteArray(in));
		}
	}

	@Test
	void recordWithoutAPathOrClimbingAboveItsRootIsJudgedNotFailedOn() {
		MBDB.Record r = new MBDB.Record();
		r.domain = "HomeDomain";
		assertTrue(r.hasValidFilename(), "an absent path, as a file list's absent string parses");
		r.path = "../Library/Notes/notes.txt";
		assertTrue(r.hasRelativePath());
	}

	@Test
	void oldManifestMbdbBackupIsStillRead() throws Exception {
		File dir = new TestBackup(tmp.resolve("old").toFile(), null).add("HomeDomain", "Library/Notes/notes.txt", NOTE).write();
		TestBackup.toMbdb(dir);
		MBDB reread = MBDB.readBackupManifest(dir);
		assertFalse(reread instanceof ManifestDB);
		assertEquals(NOTE.length, reread.findRecord("HomeDomain", "Library/Notes/notes.txt").length.intValue());
	}
}
