import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The text-message program (PDB, MessagesDict, Splitter's exports) on a test backup, loaded the way the program loads it.
 * MessagesDict picks its database by Kind.softwareKind, fixed when the JVM starts, so each check runs in a JVM started
 * with -Dkind=TEXTMESSAGE and a new app folder.
 */
class TextMessageTest {
	/**
	 * GROUP is the key a group chat gets: its members joined by "|". Numbers are written without
	 * "+".
	 */
	static final String ALICE = "15550101234", BOB = "bob@example.com", GROUP = ALICE + "|" + BOB;
	static final long JAN = 600350400L, FEB = 603028800L, MAR = 605534400L; // 2020-01-10, 02-10, 03-10 12:00 UTC, Apple seconds
	/**
	 * Each test gets a new folder, so no check sees an sms.sqlite left by another.
	 */
	@TempDir
	File home; // the child JVM's XDG_DATA_HOME

	@Test
	void backupIsImportedOnceWithConversationsContactsAndAttachment() throws Exception {
		inTextMessageJVM("importOnce");
	}

	@Test
	void messagesOnlyInTheBackupsWriteAheadLogAreImported() throws Exception {
		inTextMessageJVM("walImport");
	}

	@Test
	void hiddenConversationsLeaveTheListAndSearchUntilUnhidden() throws Exception {
		inTextMessageJVM("hideUnhide");
	}

	@Test
	void deletingHiddenMessagesRemovesRowsAndAttachmentsUntilTheBackupIsReadAgain() throws Exception {
		inTextMessageJVM("purge");
	}

	@Test
	void exportsKeepTheirDateRangeAndTheTrialLimit() throws Exception {
		inTextMessageJVM("exports");
	}

	@Test
	void attachmentsNoMessageRefersToAreRecoveredFromTheBackup() throws Exception {
		inTextMessageJVM("recoverAttachments");
	}

	// The checks, in the child JVM

	static PDB pdb;
	static BackupLoader loader;
	static File backups;
	static String did;

	/** Opens sms.sqlite and loads a backup folder holding the test backup, as the program does at start. */
	static void start() throws Exception {
		Main.icons = Main.getIcons(Display.getDefault());
		pdb = new PDB();
		loader = new BackupLoader(new LoadingDialog(Display.getDefault()));
		// The backups folder sits beside the app folder.
		backups = new File(new File(PDB.getDecipherAppDir()).getParentFile(), "backups");
		// Written before loading. The null password makes it an unencrypted backup.
		smsBackup(new File(backups, "device"), sqlite(SMS_DB)).write();
		loader.loadBackups(pdb, backups.getPath());
		// Only one device is loaded at this point, so the first key is its id.
		did = (String) pdb.loadDeviceInfo().keySet().iterator().next();
	}

	/** An iOS 16 sms.db: a one-to-one chat with an attachment, a group chat. */
	static final String[] SMS_DB = {
		"CREATE TABLE handle(ROWID INTEGER PRIMARY KEY, id TEXT, service TEXT)",
		"CREATE TABLE chat(ROWID INTEGER PRIMARY KEY, guid TEXT, chat_identifier TEXT)",
		"CREATE TABLE chat_handle_join(chat_id INTEGER, handle_id INTEGER)",
		"CREATE TABLE chat_message_join(chat_id INTEGER, message_id INTEGER, message_date INTEGER)",
		"CREATE TABLE message(ROWID INTEGER PRIMARY KEY, guid TEXT UNIQUE, text TEXT, attributedBody BLOB, handle_id INTEGER,"
			+ " service TEXT, account TEXT, date INTEGER, date_read INTEGER, date_delivered INTEGER, is_from_me INTEGER,"
			+ " destination_caller_id TEXT, expressive_send_style_id TEXT, balloon_bundle_id TEXT, was_downgraded INTEGER, error INTEGER)",
		"CREATE TABLE attachment(ROWID INTEGER PRIMARY KEY, guid TEXT, filename TEXT, mime_type TEXT, transfer_name TEXT)",
		"CREATE TABLE message_attachment_join(message_id INTEGER, attachment_id INTEGER)",
		"INSERT INTO handle VALUES(1, '+15550101234', 'SMS'), (2, 'bob@example.com', 'iMessage')",
		"INSERT INTO chat VALUES(1, 'SMS;-;+15550101234', '+15550101234'), (2, 'iMessage;+;chat1', 'chat1')",
		"INSERT INTO chat_handle_join VALUES(1, 1), (2, 1), (2, 2)",
		"INSERT INTO message VALUES"
			+ " (1, 'G1', 'Hi there from January', NULL, 1, 'SMS', 'p:+15550100000', " + JAN + "000000000, 0, 0, 0, '+15550100000', NULL, NULL, 0, 0),"
			+ " (2, 'G2', 'Reply in February', NULL, 1, 'SMS', 'p:+15550100000', " + FEB + "000000000, 0, 0, 1, '+15550100000', NULL, NULL, 0, 0),"
			+ " (3, 'G3', 'Look at this', NULL, 1, 'SMS', 'p:+15550100000', " + MAR + "000000000, 0, 0, 0, '+15550100000', NULL, NULL, 0, 0),"
			+ " (4, 'G4', 'Group hello from Bob', NULL, 2, 'iMessage', 'e:me@example.com', " + (MAR + 60) + "000000000, 0, 0, 0, 'me@example.com', NULL, NULL, 0, 0),"
			+ " (5, 'G5', 'Group reply from me', NULL, 0, 'iMessage', 'e:me@example.com', " + (MAR + 120) + "000000000, 0, 0, 1, 'me@example.com', NULL, NULL, 0, 0)",
		"INSERT INTO chat_message_join(chat_id, message_id) VALUES(1, 1), (1, 2), (1, 3), (2, 4), (2, 5)",
		"INSERT INTO attachment VALUES(1, 'A1', '~/Library/SMS/Attachments/ab/01/IMG_0001.jpg', 'image/jpeg', 'IMG_0001.jpg')",
		"INSERT INTO message_attachment_join VALUES(3, 1)" };

	/** A backup (still to write) holding the sms.db, a contact for Alice and the attachment. */
	static TestBackup smsBackup(File dir, byte[] sms) throws Exception {
		// The contact's number is formatted "(555) 010-1234" while the handle is "+15550101234".
		// importOnce expects the two to match as Alice Smith.
		byte[] ab = sqlite(
			"CREATE TABLE ABPerson(ROWID INTEGER PRIMARY KEY, First TEXT, Last TEXT, Organization TEXT)",
			"CREATE TABLE ABMultiValue(UID INTEGER PRIMARY KEY, record_id INTEGER, property INTEGER, identifier INTEGER, label INTEGER, value TEXT)",
			"INSERT INTO ABPerson VALUES(1, 'Alice', 'Smith', NULL)",
			"INSERT INTO ABMultiValue VALUES(1, 1, 3, 0, 1, '(555) 010-1234')");
		// The images database has its table but no rows.
		byte[] abi = sqlite("CREATE TABLE ABThumbnailImage(ROWID INTEGER PRIMARY KEY, record_id INTEGER, format INTEGER, data BLOB)");
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		// A 40x30 JPEG. Its MediaDomain path is the attachment's filename without the leading
		// "~/".
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		return new TestBackup(dir, null).add("HomeDomain", "Library/SMS/sms.db", sms)
			.add("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", ab)
			.add("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb", abi)
			.add("MediaDomain", "Library/SMS/Attachments/ab/01/IMG_0001.jpg", jpg.toByteArray());
	}

	static byte[] sqlite(String... sql) throws Exception {
		// Only the unique name is kept. The file is deleted so the connection creates a new
		// database there.
		File f = File.createTempFile("iosdb", ".sqlite");
		f.delete();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f); Statement s = c.createStatement()) {
			for (String q : sql)
				s.executeUpdate(q);
		}
		// Read after the connection is closed, when every statement has reached the file.
		byte[] bytes = Files.readAllBytes(f.toPath());
		f.delete();
		return bytes;
	}

	static ArrayList<PDB.Message> messages(String other, Calendar from, Calendar to) {
		return messages(did, other, from, to);
	}

	static ArrayList<PDB.Message> messages(String did, String other, Calendar from, Calendar to) {
		MessagesDict.ResourceIterator<PDB.Message> it = new MessagesDict(pdb).getMsgItrForRecipientsAndDevice(new String[] { other }, did, true, from, to);
		ArrayList<PDB.Message> out = new ArrayList<>();
		it.forEachRemaining(out::add);
		// The iterator is a resource, so it is closed after being drained.
		it.close();
		return out;
	}

	/** The device id sms.sqlite gave the backup of that UDID. */
	static String didOf(String udid) throws Exception {
		// findFirst().get() throws NoSuchElementException when no backup of that UDID was loaded.
		return pdb.loadDeviceInfo().values().stream().filter(d -> udid.equals(((java.util.Map) d).get("udid")))
			.map(d -> ((java.util.Map) d).get("did")).findFirst().get().toString();
	}

	static Calendar utc(int y, int m, int d) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear() zeroes the time fields, so the result is midnight UTC. m is 1-based while
		// Calendar's month is 0-based: utc(2020, 3, 1) is 1 March 2020.
		c.clear();
		c.set(y, m - 1, d);
		return c;
	}

	static void importOnce() throws Exception {
		start();
		// Loading the same backup a second time must not add its messages again, so Alice still
		// has 3 messages.
		loader.loadBackups(pdb, backups.getPath()); // the next start reads the backup again
		MessagesDict dict = new MessagesDict(pdb);
		assertEquals(java.util.Set.of(ALICE, GROUP), new java.util.HashSet<>(dict.getRecipientsForDevice(did)));
		ArrayList<PDB.Message> alice = messages(ALICE, null, null);
		assertEquals(3, alice.size());
		assertEquals("Hi there from January", alice.get(0).message);
		assertTrue(alice.get(0).incoming);
		assertFalse(alice.get(1).incoming);
		// The attachment was copied out to a file that is not empty.
		assertTrue(alice.stream().anyMatch(m -> m.picture != null && new File(m.picture).length() > 0));
		ArrayList<PDB.Message> group = messages(GROUP, null, null);
		assertEquals(BOB, group.get(0).chat_sender);
		assertEquals("Group reply from me", group.get(1).message);
		assertEquals("Alice Smith", MessagesDict.lookupNameForContact(did, ALICE, false));

		// an iOS 5 backup (Manifest.mbdb, files not in subfolders) whose attachment has a name that is not ASCII
		String[] cafe = java.util.Arrays.copyOf(SMS_DB, SMS_DB.length + 1);
		// The é makes the attachment's path non-ASCII, both in sms.db and in the backup's file
		// list.
		cafe[SMS_DB.length] = "UPDATE attachment SET filename = '~/Library/SMS/Attachments/ab/01/Caf\u00e9.jpg'";
		TestBackup b = smsBackup(new File(backups.getParentFile(), "ios5/device"), sqlite(cafe));
		b.add("MediaDomain", "Library/SMS/Attachments/ab/01/Caf\u00e9.jpg", new byte[] { 1 });
		// A second UDID, so this backup is loaded as its own device.
		b.info.put("Unique Identifier", "IOS5DEVICE0001");
		File dir = b.write();
		// iOS 5 keeps the hashed files at the top of the backup folder. They are moved out of
		// their two-letter folders after the file list has been rewritten.
		TestBackup.toMbdb(dir);
		for (File sub : dir.listFiles(File::isDirectory))
			for (File f : sub.listFiles())
				f.renameTo(new File(dir, f.getName()));
		// The parent folder holds only this backup.
		loader.loadBackups(pdb, dir.getParent());
		assertTrue(messages(didOf("IOS5DEVICE0001"), ALICE, null, null).stream().anyMatch(m -> m.picture != null && new File(m.picture).length() > 0));
	}

	static void walImport() throws Exception {
		start();
		File f = File.createTempFile("walsms", ".db");
		Files.write(f.toPath(), sqlite(SMS_DB));
		byte[] db, wal;
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f); Statement st = c.createStatement()) {
			st.execute("PRAGMA journal_mode=WAL");
			// With automatic checkpoints off, the two inserts stay in sms.db-wal and the main file
			// lacks them.
			st.execute("PRAGMA wal_autocheckpoint=0");
			// Its date is the latest, so it must come last in Alice's list.
			st.executeUpdate("INSERT INTO message(ROWID, guid, text, handle_id, service, date, is_from_me) VALUES(6, 'G6', 'Only in the log', 1, 'SMS', "
				+ (MAR + 600) + "000000000, 0)");
			st.executeUpdate("INSERT INTO chat_message_join(chat_id, message_id) VALUES(1, 6)");
			// Both files are read while the connection is open. Closing the last connection would
			// checkpoint the log into the main file and delete the log.
			db = Files.readAllBytes(f.toPath());
			wal = Files.readAllBytes(Path.of(f + "-wal"));
		}
		// The log is stored beside sms.db under the name SQLite gives it.
		TestBackup b = smsBackup(new File(backups.getParentFile(), "wal/device"), db).add("HomeDomain", "Library/SMS/sms.db-wal", wal);
		b.info.put("Unique Identifier", "WALDEVICE0001");
		b.write();
		loader.loadBackups(pdb, new File(backups.getParentFile(), "wal").getPath());
		ArrayList<PDB.Message> alice = messages(didOf("WALDEVICE0001"), ALICE, null, null);
		assertEquals("Only in the log", alice.get(alice.size() - 1).message);
	}

	static void hideUnhide() throws Exception {
		start();
		MessagesDict dict = new MessagesDict(pdb);
		// Hides Alice's conversation: it leaves the list and the search results until
		// undeleteDeleted runs.
		pdb.deleteThread(Long.parseLong(did), ALICE);
		assertEquals(java.util.List.of(GROUP), dict.getRecipientsForDevice(did));
		assertTrue(MessagesDict.textSearch("January").isEmpty());
		// Only message 4 holds both "Group" and "Bob".
		assertEquals(1, MessagesDict.textSearch("Group AND Bob").size());
		pdb.undeleteDeleted();
		assertEquals(2, dict.getRecipientsForDevice(did).size());
		assertEquals(ALICE, MessagesDict.textSearch("January").get(0).m.name);
		// The photo from 10 March is found when searching from 1 March.
		assertEquals(1, MessagesDict.getPhotoSearch(did, utc(2020, 3, 1)).size());
		// THE_ALL_CONTACT hides every conversation of the device.
		pdb.deleteThread(Long.parseLong(did), MessagesDict.THE_ALL_CONTACT);
		assertTrue(dict.getRecipientsForDevice(did).isEmpty());
	}

	static void purge() throws Exception {
		start();
		// The list is in date order, so index 2 is the March message, the one with the attachment.
		File picture = new File(messages(ALICE, null, null).get(2).picture);
		pdb.deleteThread(Long.parseLong(did), ALICE);
		// Purging removes the hidden rows and the attachment file, so undeleteDeleted afterwards
		// has nothing of Alice to bring back.
		MessagesDict.purgeDeleted(null, null);
		pdb.undeleteDeleted();
		assertEquals(java.util.List.of(GROUP), new MessagesDict(pdb).getRecipientsForDevice(did));
		assertFalse(picture.exists());
		// Reading the backup again brings back Alice's three messages.
		loader.loadBackups(pdb, backups.getPath());
		assertEquals(3, messages(ALICE, null, null).size());
	}

	/** The window's exports, made the way its Save menu makes them, as a trial. */
	static void exports() throws Exception {
		start();
		Splitter s = new Splitter(Display.getDefault());
		s.updateWithPDB(pdb);
		s.updateWithDeviceInfo(pdb);
		s.refreshAllFromPDB();
		MessagesDict dict = new MessagesDict(pdb);
		String[] alice = { ALICE }, all = { MessagesDict.THE_ALL_CONTACT };
		File out = new File(backups.getParentFile(), "export"), attachments = new File(out, "Attachments");
		attachments.mkdirs();

		// The range is 1 to 31 January, so only message 1 falls inside it.
		File html = s.getHTMLWithMessages(dict.getMsgItrForRecipientsAndDevice(alice, did, true, utc(2020, 1, 1), utc(2020, 1, 31)),
			alice, "Test iPhone", did, attachments.getPath(), "Attachments", new File(out, "range.html"));
		// The HTML export is written as UTF-16.
		String page = Files.readString(html.toPath(), StandardCharsets.UTF_16);
		// Spaces in message text are written as &#32;.
		assertTrue(page.contains("from&#32;January") && !page.contains("February"), page);
		assertTrue(page.contains("You have 1 messages with Alice Smith"));

		page = Files.readString(s.getHTMLWithMessages(dict.getMsgItrForRecipientsAndDevice(all, did, true), all, "Test iPhone", did,
			attachments.getPath(), "Attachments", new File(out, "all.html")).toPath(), StandardCharsets.UTF_16);
		assertEquals(3, page.split("class='time'").length - 1);
		assertTrue(page.contains("You have 5 messages and 1 total images"));
		// The copied attachment is named after its message's time, 10 March 2020 12:00.
		assertTrue(page.contains("href=\"Attachments/2020-03-10-12-00-00.jpg\"") && new File(attachments, "2020-03-10-12-00-00.jpg").isFile());

		// Private methods, reached by reflection and called with the Save menu's arguments.
		Method saveText = Splitter.class.getDeclaredMethod("saveText", String.class, String[].class, MessagesDict.ResourceIterator.class,
			String.class, String.class, String.class);
		Method saveCSV = Splitter.class.getDeclaredMethod("saveCSV", String.class, String[].class, MessagesDict.ResourceIterator.class,
			String.class, String.class, String.class);
		saveText.setAccessible(true);
		saveCSV.setAccessible(true);
		saveText.invoke(s, "Test iPhone", all, dict.getMsgItrForRecipientsAndDevice(all, did, true), out.getPath(), did, TestBackup.UDID);
		saveCSV.invoke(s, "Test iPhone", alice, dict.getMsgItrForRecipientsAndDevice(alice, did, true, utc(2020, 2, 1), utc(2020, 12, 31)),
			out.getPath(), did, TestBackup.UDID);
		String text = Files.readString(new File(out, "Test_iPhone and  All_Contacts.txt").toPath());
		assertTrue(!text.contains("Group reply from me") && text.contains("Group hello from Bob"), text); // the trial stops after 4
		assertTrue(text.contains("You have 5 total messages."));
		java.util.List<String> csv = Files.readAllLines(new File(out, "Test_iPhone and  Alice_Smith_15550101234_.csv").toPath());
		// One header line and two rows: the February and March messages, which fall between 1
		// February and 31 December.
		assertEquals(3, csv.size(), csv.toString());
		assertTrue(csv.get(1).startsWith("Outgoing,") && csv.get(1).contains("Reply in February"));
		// The last column names the attachment file.
		assertTrue(csv.get(2).endsWith("Look at this," + new File(messages(ALICE, null, null).get(2).picture).getName()));

		Method savePDF = Splitter.class.getDeclaredMethod("savePDF", String.class, String[].class, String.class,
			MessagesDict.ResourceIterator.class, String.class, Splitter.PDFKind.class, org.eclipse.swt.widgets.ProgressBar.class);
		savePDF.setAccessible(true);
		savePDF.invoke(s, "Test iPhone", alice, did, dict.getMsgItrForRecipientsAndDevice(alice, did, true, utc(2020, 1, 1), utc(2020, 1, 31)),
			out.getPath(), Splitter.PDFKind.MESSAGE_EXPORT, null);
		Preferences.setBooleanPreferenceItem("exportColumn", true); // "Export/Print in Two Columns"
		savePDF.invoke(s, "Test iPhone", alice, did, dict.getMsgItrForRecipientsAndDevice(alice, did, true), out.getPath(),
			Splitter.PDFKind.MONTHLY_SUMMARY, null);
		// Both PDFs are written under the same name, so the second one gets "_1" before ".pdf".
		String pdf = pdfText(new File(out, "Test_iPhone and  Alice_Smith_15550101234_.pdf"));
		assertTrue(pdf.contains("Hi there from January") && !pdf.contains("February"), pdf);
		assertTrue(pdf.contains("Generated by Decipher TextMessage"), "the watermark, on by default: " + pdf);
		pdf = pdfText(new File(out, "Test_iPhone and  Alice_Smith_15550101234__1.pdf"));
		// The monthly summary has one row per month, followed by that month's counts.
		assertTrue(pdf.contains("January 2020 1 0") && pdf.contains("March 2020 1 1"), pdf);
		try (org.apache.pdfbox.pdmodel.PDDocument d = org.apache.pdfbox.pdmodel.PDDocument.load(new File(out, "Test_iPhone and  Alice_Smith_15550101234__1.pdf"))) {
			org.apache.pdfbox.text.PDFTextStripperByArea area = new org.apache.pdfbox.text.PDFTextStripperByArea();
			// A region in PDF points on the first page, spanning x 310 to 610 and y 70 to 720.
			area.addRegion("right half of the body", new java.awt.geom.Rectangle2D.Float(310, 70, 300, 650));
			area.extractRegions(d.getPage(0));
			assertEquals("", area.getTextForRegion("right half of the body").trim(), "the totals stand in the left column");
		}

		// a message taller than a page, from a later backup: it runs on over the next page
		String[] longer = java.util.Arrays.copyOf(SMS_DB, SMS_DB.length + 2);
		// hex(zeroblob(80)) is 160 zeros. Each "00" becomes a newline plus "more", so the text has
		// 82 lines: "First line", 80 lines of "more", then "Last line". It is dated 60 s after
		// JAN, inside the January range.
		longer[SMS_DB.length] = "INSERT INTO message VALUES (6, 'G6', 'First line' || replace(hex(zeroblob(80)), '00', char(10) || 'more')"
			+ " || char(10) || 'Last line', NULL, 1, 'SMS', 'p:+15550100000', " + (JAN + 60) + "000000000, 0, 0, 1, '+15550100000', NULL, NULL, 0, 0)";
		longer[SMS_DB.length + 1] = "INSERT INTO chat_message_join(chat_id, message_id) VALUES(1, 6)";
		// This backup has the same UDID as the first, so its message joins the device that did
		// already names.
		smsBackup(new File(out, "later/device"), sqlite(longer)).write();
		loader.loadBackups(pdb, new File(out, "later").getPath());
		Preferences.setBooleanPreferenceItem("exportColumn", false);
		savePDF.invoke(s, "Test iPhone", alice, did, dict.getMsgItrForRecipientsAndDevice(alice, did, true, utc(2020, 1, 1), utc(2020, 1, 31)),
			out.getPath(), Splitter.PDFKind.MESSAGE_EXPORT, null);
		// The third PDF written under that name, hence "_2".
		try (org.apache.pdfbox.pdmodel.PDDocument d = org.apache.pdfbox.pdmodel.PDDocument.load(new File(out, "Test_iPhone and  Alice_Smith_15550101234__2.pdf"))) {
			org.apache.pdfbox.text.PDFTextStripper stripper = new org.apache.pdfbox.text.PDFTextStripper();
			int first = 0, last = 0;
			for (int p = 1; p <= d.getNumberOfPages(); p++) {
				stripper.setStartPage(p);
				stripper.setEndPage(p);
				String onPage = stripper.getText(d);
				first = onPage.contains("First line") ? p : first;
				last = onPage.contains("Last line") ? p : last;
			}
			// The message must begin on one page and end on a later one.
			assertTrue(first > 0 && last > first, "the first line on page " + first + ", the last on page " + last);
		}
	}

	/** The page the Recover menu's "Recover Deleted Attachments" writes, made with the same calls. */
	static void recoverAttachments() throws Exception {
		start();
		File backup = new File(backups.getParentFile(), "orphans");
		// IMG_0002.jpg is in the backup, but no attachment row names it.
		smsBackup(new File(backup, "device"), sqlite(SMS_DB)).add("MediaDomain", "Library/SMS/Attachments/cd/02/IMG_0002.jpg", new byte[] { 1 }).write();
		ArrayList<java.util.HashMap> toScan = DeletedAttachments.filterBackupsForUDID(new ArrayList<>(java.util.List.of(backup.getPath())), TestBackup.UDID);
		java.io.StringWriter page = new java.io.StringWriter();
		java.io.BufferedWriter w = new java.io.BufferedWriter(page);
		DeletedAttachments.writePageStart(w, true, false);
		ArrayList<DeletedAttachments.BackupRecord> found = DeletedAttachments.addDeletedAttachmentsFor((File) toScan.get(0).get("file"), new java.util.TreeSet<>());
		DeletedAttachments.writeAllRecoveredImages(found, w, true, true);
		DeletedAttachments.writePageEnd(w, true, false);
		w.close();
		// Only the file no message refers to is listed. IMG_0001 belongs to message 3, so it must
		// not appear.
		assertTrue(page.toString().contains("name: \"IMG_0002.jpg\"") && !page.toString().contains("IMG_0001"), page.toString());
		assertTrue(page.toString().contains("id=\"num_recovered\"") && page.toString().contains("text('1')"));
	}

	static String pdfText(File f) throws Exception {
		try (org.apache.pdfbox.pdmodel.PDDocument d = org.apache.pdfbox.pdmodel.PDDocument.load(f)) {
			return new org.apache.pdfbox.text.PDFTextStripper().getText(d);
		}
	}

	/** Runs check in a JVM of the text-message program with a new app folder in home. */
	void inTextMessageJVM(String check) throws Exception {
		TestBackup.inProgramJVM("TEXTMESSAGE", TextMessageTest.class, check, home);
	}
}
