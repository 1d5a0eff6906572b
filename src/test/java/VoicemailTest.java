import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The voicemail program (PDBVM, MessagesDict) on an encrypted test backup: the import, callers and
 * transcripts, hiding, purging and the MP3. MessagesDict picks its tables by Kind.softwareKind,
 * fixed when the JVM starts, so each check runs in a JVM started with -Dkind=VOICEMAIL.
 */
class VoicemailTest {
	static final long T1 = 1700000000L, T2 = 1700086400L; // Unix seconds, as voicemail.db keeps them
	/**
	 * The callers as the program lists them; voicemail.db holds the senders with a leading plus,
	 * as "+15550101234".
	 */
	static final String ALICE = "15550101234", BOB = "15550105678", GREETING = "Outgoing Greeting";
	@TempDir
	File home; // the child JVM's XDG_DATA_HOME

	@Test
	void backupIsImportedOnceWithCallersAndTranscripts() throws Exception {
		inVoicemailJVM("importOnce");
	}

	@Test
	void hiddenCallersStayHiddenUntilUnhiddenAndPurgeRemovesTheirAudio() throws Exception {
		inVoicemailJVM("hideUnhidePurge");
		// Of the three AMR files, the purge takes Alice's and leaves Bob's and the greeting's. It
		// also takes the MP3 that getAudio made for Alice, the only MP3 made.
		File appDir = new File(home, "Decipher Media");
		// purged files go when the program ends (Util.quickDeleteFile)
		assertEquals(2, appDir.list((d, n) -> n.endsWith(".amr")).length);
		assertEquals(0, appDir.list((d, n) -> n.endsWith(".mp3")).length);
	}

	@Test
	void audioBecomesTaggedMp3() throws Exception {
		inVoicemailJVM("mp3");
	}

	static void importOnce() throws Exception {
		load(new PDBVM()); // the second start reads the backup again
		PDBVM pdb = new PDBVM();
		String did = load(pdb);
		MessagesDict md = new MessagesDict(pdb);
		assertEquals("Test iPhone", ((Map<?, ?>) pdb.loadDeviceInfo().get(did)).get("name"));
		assertEquals(List.of(ALICE, BOB, GREETING), md.getRecipientsForDevice(did));
		// The contact's number, "+1 (555) 010-1234", differs from ALICE only in format.
		assertEquals("Alice Example", MessagesDict.lookupNameForContact(did, ALICE, false));
		List<PDB.Message> all = messages(md, did, MessagesDict.THE_ALL_CONTACT);
		// Two voicemails and the greeting appear once each, after two loads.
		assertEquals(3, all.size());
		// The greeting has no transcript.
		assertEquals(Arrays.asList("Call me back about the boat", "Wrong number, sorry", null), Arrays.asList(all.stream().map(m -> m.message).toArray()));
		PDBVM.VMMessage first = (PDBVM.VMMessage) all.get(0);
		// Seconds to milliseconds: 1700000000 gives 1700000000000.
		assertEquals(T1 * 1000, first.date.getTime());
		assertEquals(12, first.duration);
		assertTrue(first.incoming && !all.get(2).incoming, "voicemails are received, the greeting is the user's");
		// The greeting has no row in voicemail.db. The backup is written by this JVM's first load,
		// so its date is within a day of now.
		assertTrue(Math.abs(all.get(2).date.getTime() - System.currentTimeMillis()) < 86400000L, "the greeting has the backup's date");
		String[] audio = new File(PDB.decipherAppDir).list((d, n) -> n.endsWith(".amr"));
		assertEquals(3, audio.length, "no copies are left by the second load: " + Arrays.toString(audio));
		assertArrayEquals(amr(1), Files.readAllBytes(first.associatedFiles().get(0).toPath()));
	}

	static void hideUnhidePurge() throws Exception {
		PDBVM pdb = new PDBVM();
		String did = load(pdb);
		MessagesDict md = new MessagesDict(pdb);
		pdb.deleteThread(Long.parseLong(did), ALICE);
		// Loading again must not bring the hidden caller back.
		load(pdb);
		assertEquals(List.of(BOB, GREETING), md.getRecipientsForDevice(did));
		pdb.undeleteDeleted();
		assertEquals(List.of(ALICE, BOB, GREETING), md.getRecipientsForDevice(did));

		PDBVM.VMMessage alice = (PDBVM.VMMessage) messages(md, did, ALICE).get(0);
		File amr = alice.associatedFiles().get(0), mp3 = new File(alice.getAudio("Alice Example"));
		assertTrue(amr.exists() && mp3.exists());
		pdb.deleteThread(Long.parseLong(did), ALICE);
		MessagesDict.purgeDeleted(null, null);
		assertEquals(List.of(BOB, GREETING), md.getRecipientsForDevice(did));
	}

	static void mp3() throws Exception {
		PDBVM pdb = new PDBVM();
		String did = load(pdb);
		PDBVM.VMMessage bob = (PDBVM.VMMessage) messages(new MessagesDict(pdb), did, BOB).get(0);
		String mp3 = bob.getAudio("Bob Caller");
		assertTrue(mp3.endsWith(".mp3"), mp3);
		byte[] b = Files.readAllBytes(new File(mp3).toPath());
		String latin = new String(b, StandardCharsets.ISO_8859_1);
		assertTrue(latin.startsWith("ID3"));
		// ID3v2 keeps the tag size in bytes 6 to 9, seven bits each (syncsafe), without the
		// 10-byte header. For example 0, 0, 2, 1 gives 2 << 7 | 1 = 257, so the audio starts at
		// 267. Each byte is below 0x80, so no sign extension occurs.
		int tagEnd = 10 + (b[6] << 21 | b[7] << 14 | b[8] << 7 | b[9]);
		// The MPEG frame sync is 11 set bits.
		assertTrue((b[tagEnd] & 0xff) == 0xff && (b[tagEnd + 1] & 0xe0) == 0xe0, "MPEG audio follows the tag");
		String tag = latin.substring(0, tagEnd);
		for (String frame : new String[] { "TIT2", "TPE1", "TALB", "TYER", "APIC" })
			assertTrue(tag.contains(frame), frame);
		// The artist is written in UTF-16LE, and each of its bytes is one ISO-8859-1 char of
		// latin.
		assertTrue(tag.contains(new String("Bob Caller".getBytes(StandardCharsets.UTF_16LE), StandardCharsets.ISO_8859_1)), "the artist");
		// 2023 is the year of T2, and FF D8 FF opens a JPEG.
		assertTrue(tag.contains("2023") && tag.contains("\u00ff\u00d8\u00ff"), "year and the JPEG artwork");

		File notAmr = new File(PDB.decipherAppDir, "bad.amr"), out = new File(PDB.decipherAppDir, "bad.mp3");
		// This is the AMR-WB magic, not the AMR-NB one that amr() writes, with no frames after it.
		Files.write(notAmr.toPath(), "#!AMR-WB\n".getBytes());
		assertFalse(PDBVM.copyAmrToMp3(notAmr.getPath(), out.getPath(), "t", "a", "b", "2023", null));
		assertFalse(out.exists(), "a failed conversion leaves no MP3 for getAudio to take");
	}

	/** Loads the test backup into pdb as the program does; returns the device's did. */
	static String load(PDBVM pdb) throws Exception {
		// Each JVM has its own home, so its first load writes the backup and later loads read the
		// same one.
		File root = new File(PDB.decipherAppDir, "../backups");
		if (!root.exists())
			backup(new File(root, "vm-backup"));
		Main.icons = Main.getIcons(Display.getDefault());
		new BackupLoader(new LoadingDialog(Display.getDefault())).loadBackups(pdb, root.getPath());
		Map<?, ?> devices = pdb.loadDeviceInfo();
		assertEquals(1, devices.size());
		return (String) devices.keySet().iterator().next();
	}

	static List<PDB.Message> messages(MessagesDict md, String did, String caller) {
		MessagesDict.ResourceIterator<PDB.Message> it = md.getMsgItrForRecipientsAndDevice(new String[] { caller }, did, true);
		List<PDB.Message> l = new ArrayList<>();
		it.forEachRemaining(l::add);
		it.close();
		return l;
	}

	/** An encrypted backup: voicemail.db (iOS schema, WAL) with two callers, their audio and transcripts, the greeting, a contact. */
	static void backup(File dir) throws Exception {
		// sqlite() closes its connection, which checkpoints the WAL into the database, so its
		// bytes hold both rows. The -wal entry beside it is not a valid log.
		String vm = "Library/Voicemail/";
		new TestBackup(dir, "vmpass")
			.add("HomeDomain", vm + "voicemail.db", sqlite("PRAGMA journal_mode=WAL",
				"CREATE TABLE voicemail (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, remote_uid INTEGER, date INTEGER, token TEXT, sender TEXT, callback_num TEXT, duration INTEGER, expiration INTEGER, trashed_date INTEGER, flags INTEGER)",
				"INSERT INTO voicemail VALUES (1, 100, " + T1 + ", 'Complete', '+15550101234', '+15550101234', 12, 0, 0, 3), (2, 101, " + T2 + ", 'Complete', '+15550105678', '+15550105678', 7, 0, 0, 2)"))
			.add("HomeDomain", vm + "voicemail.db-wal", "not the database".getBytes())
			.add("HomeDomain", vm + "1.amr", amr(1)).add("HomeDomain", vm + "2.amr", amr(2)).add("HomeDomain", vm + "Greeting.amr", amr(3))
			.add("HomeDomain", vm + "1.transcript", transcript("Call me back about the boat"))
			.add("HomeDomain", vm + "2.transcript", transcript("Wrong number, sorry"))
			.add("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", sqlite("CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY, First TEXT, Last TEXT, Organization TEXT)",
				"CREATE TABLE ABMultiValue (UID INTEGER PRIMARY KEY, record_id INTEGER, property INTEGER, value TEXT)",
				"INSERT INTO ABPerson VALUES (1, 'Alice', 'Example', NULL)", "INSERT INTO ABMultiValue VALUES (1, 1, 3, '+1 (555) 010-1234')"))
			.add("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb", sqlite("CREATE TABLE ABThumbnailImage (record_id INTEGER, format INTEGER, data BLOB)"))
			.write();
		EncryptionReader.rememberPassword(dir.getAbsolutePath(), TestBackup.UDID, "vmpass", null);
	}

	/** AMR-NB: the magic, then 50 frames (a second) of mode 7, 12.2 kbit/s: header 0x3C and 31 bytes. */
	static byte[] amr(int seed) {
		// 6 magic bytes plus 50 frames of 32 bytes: 1606 bytes.
		byte[] b = new byte[6 + 50 * 32];
		System.arraycopy("#!AMR\n".getBytes(), 0, b, 0, 6);
		for (int i = 6; i < b.length; i++)
			b[i] = (byte) ((i - 6) % 32 == 0 ? 0x3C : i * seed * 31);
		return b;
	}

	static byte[] transcript(String text) throws Exception {
		KeyedArchiveReader.ArchivedObject o = new KeyedArchiveReader.ArchivedObject("VMTranscript", new String[] { "VMTranscript", "NSObject" });
		o.setString("transcriptionString", text);
		return KeyedArchiveReader.writeArchive(o, null);
	}

	static byte[] sqlite(String... sql) throws Exception {
		File f = File.createTempFile("vmtest", ".db");
		// Only the name is kept; SQLite makes the database at that path.
		f.delete();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f); Statement s = c.createStatement()) {
			for (String q : sql)
				s.execute(q);
		}
		byte[] b = Files.readAllBytes(f.toPath());
		f.delete();
		return b;
	}

	/** Runs check in a JVM of the voicemail program with a new app folder in home. */
	void inVoicemailJVM(String check) throws Exception {
		TestBackup.inProgramJVM("VOICEMAIL", VoicemailTest.class, check, home);
	}
}
