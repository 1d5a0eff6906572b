import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;

/**
 * The Backup Browser's contacts, calls, mail recents, notes, drafts, apps and iBooks summaries:
 * listed by ScavengerFileFilter for a test backup, then shown and saved the way ScavengerUI does.
 */
class ScavengerSummariesTest {
	/**
	 * One per test, so each test's backups and saved files are kept apart.
	 */
	@TempDir
	Path tmp;

	static final String AB = "Library/AddressBook/AddressBook.sqlitedb";

	/** A sqlite file made by the statements, as bytes. */
	byte[] db(String... sql) throws Exception {
		// Created inside tmp, so it is removed with the test's folder.
		File f = Files.createTempFile(tmp, "db", ".sqlite").toFile();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f); Statement st = c.createStatement()) {
			for (String s : sql)
				st.executeUpdate(s);
		}
		return Files.readAllBytes(f.toPath());
	}

	/** The address book tables, with a Facebook-synced person that is never listed. */
	static final String[] AB_TABLES = { "CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY, First, Last, Middle, Organization, JobTitle, Prefix, Suffix, Note, StoreID INTEGER, LastSort)",
			"CREATE TABLE ABStore (ROWID INTEGER PRIMARY KEY, ExternalSyncTag)",
			"CREATE TABLE ABMultiValue (UID INTEGER PRIMARY KEY, record_id, property, identifier, label, value)",
			"CREATE TABLE ABMultiValueLabel (value)", "CREATE TABLE ABMultiValueEntry (parent_id, key, value)", "CREATE TABLE ABMultiValueEntryKey (value)",
			"INSERT INTO ABStore VALUES (1, NULL), (2, 'http://webdav.facebook.com/x')",
			"INSERT INTO ABMultiValueLabel VALUES ('_$!<Mobile>!$_'), ('_$!<Home>!$_')",
			"INSERT INTO ABPerson (ROWID, First, Last, StoreID, LastSort) VALUES (99, 'Face', 'Book', 2, 'Book')" };

	/** An address book with the given people: first, last, mobile number. */
	byte[] addressBook(String... people) throws Exception {
		ArrayList<String> sql = new ArrayList<String>(Arrays.asList(AB_TABLES));
		// people is read in threes, so its length must be a multiple of 3. Ids start at 1. Names
		// must not contain a single quote, because they are spliced into the SQL.
		for (int i = 0; i < people.length; i += 3) {
			int id = i / 3 + 1;
			sql.add("INSERT INTO ABPerson (ROWID, First, Last, StoreID, LastSort) VALUES (" + id + ", '" + people[i] + "', '" + people[i + 1] + "', 1, '" + people[i + 1] + "')");
			// Property 3 with label 1 (Mobile) is the form contactsAreShownAndSavedAsVCard uses
			// for the phone number.
			sql.add("INSERT INTO ABMultiValue (record_id, property, label, value) VALUES (" + id + ", 3, 1, '" + people[i + 2] + "')");
		}
		return db(sql.toArray(new String[0]));
	}

	TestBackup backup(String name) {
		// No password gives an unencrypted backup, which is why call history is refused in
		// summaryBranches.
		return new TestBackup(tmp.resolve(name).toFile(), null);
	}

	/** The summary of that class in the list the window shows for the backup. */
	static <T extends ScavengerSummary> T summary(File dir, Class<T> c) throws Exception {
		// A fresh filter is built each time. Only an exact class match counts, and null comes back
		// if none is listed.
		for (ScavengerSummary s : new ScavengerFileFilter().generateSummaries(MBDB.readBackupManifest(dir), dir))
			if (s.getClass() == c)
				return c.cast(s);
		return null;
	}

	/** What the window shows on choosing the summary (trial, as the tests run). */
	static String view(ScavengerSummary s, File dir) throws Exception {
		ScavengerHTMLSummary h = (ScavengerHTMLSummary) s;
		boolean trial = Registration.isTrialForUDID(TestBackup.UDID);
		// No keybag is needed for these unencrypted backups. A disabled summary shows its
		// nothing-found page instead.
		File page = s.isEnabled ? h.getHTMLForSummary(null, trial, dir, TestBackup.UDID) : h.getHTMLForDisabled();
		return FileUtils.readFileToString(page, StandardCharsets.UTF_8);
	}

	/** What Save writes for an activated device (the window refuses it in the trial). */
	String save(ScavengerSummary s, File dir) throws Exception {
		// A new folder per save, so two saves with the same default name don't collide.
		File to = new File(Files.createTempDirectory(tmp, "saved").toFile(), s.getDefaultSaveName());
		if (!s.doCustomSave(to.getPath(), null, false, dir, TestBackup.UDID))
			FileUtils.copyFile(((ScavengerHTMLSummary) s).getHTMLForSummary(null, false, dir, TestBackup.UDID), to);
		return FileUtils.readFileToString(to, StandardCharsets.UTF_8);
	}

	@Test
	void contactsAreShownAndSavedAsVCard() throws Exception {
		ArrayList<String> sql = new ArrayList<String>(Arrays.asList(AB_TABLES));
		// The address row has no value. Its parts come from the ABMultiValueEntry rows with
		// parent_id 3 and keys 1 to 4, shown as "1 Main St<br/>Springfield, IL 62701".
		sql.addAll(Arrays.asList("INSERT INTO ABMultiValueEntryKey VALUES ('Street'), ('City'), ('State'), ('ZIP')",
				"INSERT INTO ABPerson VALUES (1, 'Jane', 'Doe', NULL, 'Acme', NULL, NULL, NULL, 'likes tea', 1, 'Doe')",
				"INSERT INTO ABMultiValue VALUES (1, 1, 3, 0, 1, '(555) 010-1234'), (2, 1, 4, 1, 2, 'jane@example.com'), (3, 1, 5, 2, 2, NULL)",
				"INSERT INTO ABMultiValueEntry VALUES (3, 1, '1 Main St'), (3, 2, 'Springfield'), (3, 3, 'IL'), (3, 4, '62701')"));
		byte[] book = db(sql.toArray(new String[0]));
		// The four bytes show in the page base64-encoded as iVBORw==.
		byte[] images = db("CREATE TABLE ABThumbnailImage (record_id, format, data)", "INSERT INTO ABThumbnailImage VALUES (1, 0, X'89504E47')");
		File dir = backup("ab").add("HomeDomain", AB, book).add("HomeDomain", AddressBookData.ADDRESS_BOOK_IMAGES_PATH, images).write();
		AddressBookData s = summary(dir, AddressBookData.class);
		assertTrue(s.isEnabled);
		String page = view(s, dir);
		assertTrue(page.contains("Jane Doe") && page.contains("Acme") && page.contains("(555) 010-1234") && page.contains("jane@example.com"), page);
		assertTrue(page.contains("1 Main St<br/>Springfield, IL 62701") && page.contains("likes tea") && page.contains("base64,iVBORw=="), page);
		assertFalse(page.contains("Face Book"));
		String vcf = save(s, dir);
		assertTrue(vcf.contains("BEGIN:VCARD") && vcf.contains("N:Doe;Jane") && vcf.contains("(555) 010-1234") && vcf.contains("jane@example.com") && vcf.contains("Springfield"), vcf);
		assertFalse(vcf.contains("Book"));
	}

	@Test
	void callsShowContactNamesAndFaceTimeOnlyItsCalls() throws Exception {
		// The first number matches Jane's (555) 010-1234 and lasted 65 seconds, shown as 1
		// minutes, 5 seconds. The second is an unanswered outgoing FaceTime call, the only one the
		// FaceTime summary saves.
		byte[] calls = db("CREATE TABLE ZCALLRECORD (ZADDRESS, ZDATE, ZDURATION, ZANSWERED, ZORIGINATED, ZSERVICE_PROVIDER)",
				"INSERT INTO ZCALLRECORD VALUES ('+15550101234', 700000000, 65, 1, 0, 'com.apple.Telephony'), ('+15550109999', 700000100, 0, 0, 1, 'com.apple.FaceTime')");
		File dir = backup("calls").add("HomeDomain", "Library/CallHistoryDB/CallHistory.storedata", calls)
				.add("HomeDomain", AB, addressBook("Jane", "Doe", "(555) 010-1234")).write();
		String page = view(summary(dir, CallHistorySummary.class), dir);
		assertTrue(page.contains("<h4>Jane Doe</h4>") && page.contains("+15550101234") && page.contains("Incoming") && page.contains("1 minutes, 5 seconds"), page);
		assertTrue(page.contains("<h4>+15550109999</h4>") && page.contains("Outgoing - No Answer, FaceTime"), page);
		String faceTime = save(summary(dir, FaceTimeSummary.class), dir);
		assertTrue(faceTime.contains("+15550109999") && !faceTime.contains("Jane Doe"), faceTime);
	}

	@Test
	void mailRecentsListAddressesWithTheirDates() throws Exception {
		// dates holds the millisecond times joined by colons. The second row has no display name
		// and comes from Messages.
		byte[] recents = db("CREATE TABLE recents (display_name, bundle_identifier, address, sending_address, dates, last_date)",
				"INSERT INTO recents VALUES ('Jane Doe', 'com.apple.mobilemail', 'jane@example.com', 'me@example.com', '1600000000000:1600000100000', 1600000100000),"
						+ " (NULL, 'com.apple.MobileSMS', '+15550101234', NULL, '1500000000000', 1500000000000)");
		File dir = backup("recents").add("HomeDomain", "Library/Mail/Recents", recents).write();
		String page = save(summary(dir, MailRecentsSummary.class), dir);
		assertTrue(page.contains("<h3>Jane Doe</h3><h4>jane@example.com</h4>") && page.contains("Email connected to me@example.com") && page.contains("Dates of communication"), page);
		assertTrue(page.contains("<h4>+15550101234</h4>") && page.contains("SMS/iMessage") && page.contains("sms"), page);
	}

	@Test
	void autocompleteContactsComeFromTheStatusCache() throws Exception {
		// Each top-level key is a service. The maps service must be left out entirely, even though
		// its entry has a lookup date.
		NSDictionary cache = new NSDictionary(), ac = new NSDictionary(), ft = new NSDictionary(), skipped = new NSDictionary();
		NSDictionary seen = new NSDictionary();
		seen.put("LookupDate", 600000000);
		ac.put("mailto:jane@example.com", seen);
		ac.put("tel:+15550101234", new NSDictionary());
		ac.put("mailto:amy@example.com", new NSDictionary()); // seen at the same (no) date as the number
		ft.put("mailto:bob@example.com", new NSDictionary());
		skipped.put("mailto:hidden@example.com", seen);
		cache.put("com.apple.private.ac", ac);
		cache.put("com.apple.private.alloy.facetime.video", ft);
		cache.put("com.apple.private.alloy.maps", skipped);
		File dir = backup("idstatus").add("HomeDomain", "Library/Preferences/com.apple.identityservices.idstatuscache.plist", cache.toXMLPropertyList().getBytes(StandardCharsets.UTF_8)).write();
		String page = save(summary(dir, MailRecentsStatusCacheSummary.class), dir);
		assertTrue(page.contains("<h3>jane@example.com</h3>") && page.contains("<h3>+15550101234</h3>") && page.contains("<h3>bob@example.com</h3>") && page.contains("<h3>amy@example.com</h3>"), page);
		assertTrue(page.contains(": Auto-Complete</p>") && page.contains(": FaceTime Video</p>") && !page.contains("hidden@"), page);
	}

	@Test
	void oneNoteRecentNotesShowTheirPreview() throws Exception {
		NSDictionary note = new NSDictionary();
		note.put("ONIRecentNotesRecentPagePreviewSnippet", "shopping <list>");
		// b.plist is not a plist and must yield the not-readable note rather than stop the page.
		// The snippet also checks HTML escaping.
		File dir = backup("onenote").add("AppDomainGroup-group.com.microsoft.onenote", "RecentNotes/a.plist", note.toXMLPropertyList().getBytes(StandardCharsets.UTF_8))
				.add("AppDomainGroup-group.com.microsoft.onenote", "RecentNotes/b.plist", "not a plist".getBytes()).write();
		String page = save(summary(dir, OneNoteSummary.class), dir);
		assertTrue(page.contains("shopping &lt;list&gt;") && page.contains("Note file was not readable"), page);
	}

	@Test
	void messagesDraftsShowTheirText() throws Exception {
		KeyedArchiveReader.ArchivedObject text = new KeyedArchiveReader.ArchivedObject("NSAttributedString", new String[] { "NSAttributedString", "NSObject" });
		text.setString("NSString", "see you at 5");
		NSDictionary draft = new NSDictionary();
		draft.put("text", new NSData(KeyedArchiveReader.writeArchive(text, null)));
		// The folder name under Drafts is the recipient that heads the page.
		File dir = backup("drafts").add("HomeDomain", "Library/SMS/Drafts/+15550101234/composition.plist", draft.toXMLPropertyList().getBytes(StandardCharsets.UTF_8)).write();
		String page = save(summary(dir, SMSDraftsSummary.class), dir);
		assertTrue(page.contains("<h3>+15550101234</h3><p>text: see you at 5</p>"), page);
	}

	@Test
	void iBooksListsOnlyItsPdfs() throws Exception {
		// Only rows in the Pdfs collection are listed.
		byte[] lib = db("CREATE TABLE ZBKLIBRARYASSET (ZTITLE, ZAUTHOR, ZCOLLECTIONID)",
				"INSERT INTO ZBKLIBRARYASSET VALUES ('tax return.pdf', 'Me', 'Pdfs_Collection_ID'), ('A Novel', 'Writer', 'Books_Collection_ID')");
		File dir = backup("ibooks").add("AppDomain-com.apple.iBooks", "Documents/BKLibrary/BKLibrary-1-091020131601.sqlite", lib).write();
		String page = save(summary(dir, iBooksPDFListSummary.class), dir);
		assertTrue(page.contains("<li>tax return.pdf <small>Me</small></li>") && !page.contains("A Novel"), page);
	}

	@Test
	void installedAppsAreListedByBundleIdWithProgressInTheTrial() throws Exception {
		TestBackup b = backup("apps");
		b.info.put("Installed Applications", new NSArray(new com.dd.plist.NSString("net.whatsapp.WhatsApp"), new com.dd.plist.NSString("com.example.app")));
		File dir = b.write();
		InstalledAppSummary s = summary(dir, InstalledAppSummary.class);
		assertTrue(s.isEnabled && s.supportsLoadingBar() && !s.requiresEncryption());
		// progress[0] holds the last max, and progress[1] the steps counted since the last reset.
		int[] progress = new int[2];
		s._pcb = new ProgressCallback() {
			public void resetProgress() { progress[1] = 0; }
			public void setMax(int max) { progress[0] = max; }
			public void incrementProgress(int steps) { progress[1] += steps; }
		};
		String page = view(s, dir);
		assertEquals(2, page.split("<h4 class=\"list-group-item-heading\">").length - 1, page);
		// the App Store knows no com.example.app, and offline it answers nothing: the bundle id stands
		assertTrue(page.contains("com.example.app") && !page.contains("An App"), page);
		// The max is 2 for the two apps, and both are counted.
		assertArrayEquals(new int[] { 2, 2 }, progress);
	}

	@Test
	void deletedNotesFindNothingInACleanNotesFile() throws Exception {
		byte[] notes = db("CREATE TABLE ZNOTEBODY (Z_PK INTEGER PRIMARY KEY, ZCONTENT)", "INSERT INTO ZNOTEBODY VALUES (1, '<html><body>a live note</body></html>')");
		File dir = backup("notes").add("HomeDomain", "Library/Notes/notes.sqlite", notes).write();
		DeletedNotesSummary s = summary(dir, DeletedNotesSummary.class);
		assertTrue(s.isEnabled);
		String page = save(s, dir);
		// No <hr style separator appears, so nothing is listed as recovered from the live note.
		assertFalse(page.contains("<hr style"), page);
	}

	@Test
	void summaryBranches() throws Exception {
		// four contacts in the trial: three shown and the footer offering the rest
		File dir = backup("branches").add("HomeDomain", AB, addressBook("A", "Aa", "1", "B", "Bb", "2", "C", "Cc", "3", "D", "Dd", "4"))
				.add("HomeDomain", "Library/Preferences/com.apple.identityservices.idstatuscache.plist", new NSDictionary().toXMLPropertyList().getBytes(StandardCharsets.UTF_8)).write();
		// Four contacts in the trial give three headings, then the footer with the upgrade link
		// for this device. The empty status cache file lets that summary be listed for the
		// moved-backup check below.
		String page = view(summary(dir, AddressBookData.class), dir);
		assertEquals(3, page.split("<h4 class=\"media-heading\">").length - 1, page);
		assertTrue(page.contains("Showing 3 of 4 contacts") && page.contains("upgrade://" + TestBackup.UDID), page);

		// no notes file: greyed out, with the nothing-found page
		ScavengerSummary off = summary(dir, OneNoteSummary.class);
		// This backup has no OneNote file.
		assertFalse(off.isEnabled);
		assertTrue(view(off, dir).contains("No One Note Recent Notes data was found in this backup."));

		// call history is only kept in encrypted backups
		assertTrue(view(summary(dir, CallHistorySummary.class), dir).contains("<b>Call History</b> is only saved in encrypted backups."));

		// the backup moved after it was read
		ScavengerSummary cache = summary(dir, MailRecentsStatusCacheSummary.class);
		File moved = tmp.resolve("moved").toFile();
		// Moved after the summaries were listed, so the cache summary is viewed at its old path.
		assertTrue(dir.renameTo(moved));
		assertTrue(view(cache, dir).contains("has been moved or deleted"));
	}
}
