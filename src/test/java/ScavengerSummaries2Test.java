import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.nebula.widgets.gallery.Gallery;
import org.eclipse.nebula.widgets.gallery.GalleryItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.UID;

/**
 * Backup Browser summaries: Safari, Snapchat, autocomplete contacts, voice memos, WhatsApp contacts,
 * deleted attachments, the file tree, the camera roll and the keychain, each read from one encrypted
 * test backup found and opened the way ScavengerUI does, shown and saved with the calls its window makes.
 */
class ScavengerSummaries2Test {
	@TempDir
	static Path tmp;
	static File backup;
	static String udid;
	static Keybag keybag;
	static List<ScavengerSummary> summaries;

	static final String SAFARI = "AppDomain-com.apple.mobilesafari", SNAPCHAT = "AppDomain-com.toyopagroup.picaboo";
	static final String WA = "AppDomainGroup-group.net.whatsapp.WhatsApp.shared", INPUT = "Library/Preferences/UITextInputContextIdentifiers.plist";
	/**
	 * Row 0 is the root. Favorites (type 1) is a folder under it holding Example News, and Recipes
	 * sits at the top level. This is the nesting the bookmarks test expects in the page.
	 */
	static final byte[] BOOKMARKS = db("CREATE TABLE bookmarks (id INTEGER PRIMARY KEY, parent INTEGER, type INTEGER, title TEXT, url TEXT)",
			"INSERT INTO bookmarks VALUES (0, NULL, 1, 'Root', NULL), (1, 0, 1, 'Favorites', NULL), (2, 1, 0, 'Example News', 'https://news.example/'), (3, 0, 0, 'Recipes', 'https://recipes.example/')");
	static final byte[] MEMO = "voice memo audio".getBytes(StandardCharsets.UTF_8);

	/** The backup folder (under root) with the files each summary reads. */
	static File demoBackup(File dir, String password) throws Exception {
		NSDictionary searches = new NSDictionary();
		searches.put("RecentSearches", new NSArray(new NSString("cheap flights"), new NSString("weather"), new NSString("pasta recipe"), new NSString("train times")));
		NSDictionary visit = new NSDictionary();
		visit.put("", "https://old.example/");
		visit.put("title", "Old Example");
		visit.put("lastVisitedDate", "400000000.0");
		visit.put("visitCount", 7);
		NSDictionary history = new NSDictionary();
		history.put("WebHistoryDates", new NSArray(visit));
		NSDictionary gps = new NSDictionary(), rough = new NSDictionary(), locations = new NSDictionary();
		gps.put("kCLLocationCodingKeyCoordinateLatitude", 52.37);
		gps.put("kCLLocationCodingKeyCoordinateLongitude", 4.89);
		// Integrity 1 keeps this fix. The rough one below has 0 and is left out of the location
		// page.
		gps.put("kCLLocationCodingKeyIntegrity", 1);
		rough.put("kCLLocationCodingKeyCoordinateLatitude", 1.5);
		rough.put("kCLLocationCodingKeyCoordinateLongitude", 2.5);
		rough.put("kCLLocationCodingKeyIntegrity", 0);
		locations.put("locations", new NSArray(gps, rough));
		// The same archive serves as both user.plist and defaultChats.plist, so the old and beta
		// Snapchat pages must show the same conversation.
		byte[] chats = snapchatArchive();
		// Each table feeds one part of the pages. The session's partner name is looked up for the
		// WhatsApp autocomplete entry, and the push name checks HTML escaping. The other two JIDs
		// land in the Profiles and Group Change caches.
		byte[] chatStorage = db("CREATE TABLE ZWACHATSESSION (Z_PK INTEGER PRIMARY KEY, ZCONTACTJID TEXT, ZPARTNERNAME TEXT)",
				"INSERT INTO ZWACHATSESSION VALUES (1, '15550102222@s.whatsapp.net', 'Bob WA')",
				"CREATE TABLE ZWAPROFILEPUSHNAME (ZJID TEXT, ZPUSHNAME TEXT)", "INSERT INTO ZWAPROFILEPUSHNAME VALUES ('15550103333@s.whatsapp.net', 'Dana <3')",
				"CREATE TABLE ZWAPROFILEPICTUREITEM (ZJID TEXT)", "INSERT INTO ZWAPROFILEPICTUREITEM VALUES ('15550104444@s.whatsapp.net')",
				"CREATE TABLE ZWAGROUPMEMBERSCHANGE (ZMEMBERJIDS TEXT)", "INSERT INTO ZWAGROUPMEMBERSCHANGE VALUES ('15550105555@s.whatsapp.net')");
		// Each summary must tell these files apart. The Safari-domain input file is skipped.
		// sms.db references only kept.jpg, so lost.jpg and orphan.png are the deleted attachments.
		// The second recording has no audio file, while stray.m4a has no database row.
		// IMG_0003.JPG is not an image and must drop out of the gallery. The keychain record only
		// has to exist here, because writeKeychain replaces its content.
		return new TestBackup(dir, password)
				.add(SAFARI, "Library/Safari/RecentSearches.plist", xml(searches))
				.add(SAFARI, "Library/Safari/History.db", db("CREATE TABLE history_items (id INTEGER PRIMARY KEY, url TEXT)",
						"CREATE TABLE history_visits (id INTEGER PRIMARY KEY, history_item INTEGER, visit_time REAL, title TEXT)",
						"INSERT INTO history_items VALUES (1, 'https://a.example/'), (2, 'https://b.example/')",
						"INSERT INTO history_visits VALUES (1, 1, 690000000.5, 'Page A'), (2, 2, 691000000.5, NULL)"))
				.add("HomeDomain", "Library/Safari/History.plist", xml(history))
				.add("HomeDomain", "Library/Safari/Bookmarks.db", BOOKMARKS)
				.add(SNAPCHAT, "Documents/user.plist", chats)
				.add(SNAPCHAT, "Documents/defaultChats.plist", chats)
				.add(SNAPCHAT, "Documents/locationServicesDataStore.plist", xml(locations))
				.add("HomeDomain", INPUT, xml(keys("ID_+1 555 010 1111", "ID_CK_hidden", "someone@mail.example")))
				.add("AppDomain-net.whatsapp.WhatsApp", INPUT, xml(keys("ID_15550102222@s.whatsapp.net")))
				.add("AppDomain-com.facebook.Messenger", INPUT, xml(keys("ID_MNComposeViewTextInputContentIdentifier:4242")))
				.add("AppDomain-com.example.notes", INPUT, xml(keys("ID_plain-id")))
				.add(SAFARI, INPUT, xml(keys("ID_skipped-safari")))
				.add("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", db("CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY, First TEXT, Last TEXT, Middle TEXT, Organization TEXT)",
						"CREATE TABLE ABMultiValue (record_id INTEGER, value TEXT)", "INSERT INTO ABPerson VALUES (1, 'Alice', 'Archer', NULL, 'Acme')",
						"INSERT INTO ABMultiValue VALUES (1, '(555) 010-1111')"))
				.add(WA, "ChatStorage.sqlite", chatStorage)
				.add("MediaDomain", "Media/Recordings/Recordings.db", db("CREATE TABLE ZRECORDING (ZCUSTOMLABEL TEXT, ZPATH TEXT, ZDURATION REAL, ZDATE REAL)",
						"INSERT INTO ZRECORDING VALUES ('Band practice', '/var/mobile/Media/Recordings/20230101 101010.m4a', 75, 694000000), (NULL, '/var/mobile/Media/Recordings/gone.m4a', 5, 693000000),"
								+ " ('Old 1', 'old1.m4a', 1, 600000000), ('Old 2', 'old2.m4a', 1, 600000000), ('Old 3', 'old3.m4a', 1, 600000000)"))
				.add("MediaDomain", "Media/Recordings/20230101 101010.m4a", MEMO)
				.add("MediaDomain", "Media/Recordings/stray.m4a", MEMO)
				.add("HomeDomain", "Library/SMS/sms.db", db("CREATE TABLE message (ROWID INTEGER PRIMARY KEY, text TEXT)", "CREATE TABLE attachment (ROWID INTEGER PRIMARY KEY, filename TEXT)",
						"INSERT INTO attachment VALUES (1, '~/Library/SMS/Attachments/ab/01/KEPT-GUID/kept.jpg')"))
				.add("MediaDomain", "Library/SMS/Attachments/ab/01/KEPT-GUID/kept.jpg", image("jpg"))
				.add("MediaDomain", "Library/SMS/Attachments/cd/02/LOST-GUID/lost.jpg", image("jpg"))
				.add("MediaDomain", "Library/SMS/Parts/12/orphan.png", image("png"))
				.add(MBDB.CAMERAROLLDOMAIN, "Media/DCIM/100APPLE/IMG_0001.JPG", image("jpg"))
				.add(MBDB.CAMERAROLLDOMAIN, "Media/DCIM/100APPLE/IMG_0002.PNG", image("png"))
				.add(MBDB.CAMERAROLLDOMAIN, "Media/DCIM/100APPLE/IMG_0003.JPG", "not a picture".getBytes(StandardCharsets.UTF_8))
				.add(MBDB.CAMERAROLLDOMAIN, "Media/PhotoData/Photos.sqlite", image("jpg"))
				.add(MBDB.KEYCHAIN_DOMAIN, MBDB.KEYCHAIN_BACKUP_PATH, new byte[1])
				.write();
	}

	@BeforeAll
	static void openBackupAsTheWindowDoes() throws Exception {
		File root = tmp.resolve("backups").toFile();
		backup = demoBackup(new File(root, "demo"), "secret");
		// The password is known before the loader opens the encrypted backup.
		EncryptionReader.rememberPassword(backup.getAbsolutePath(), TestBackup.UDID, "secret", null);
		// Must come after demoBackup, whose keybag supplies the class key, and before the
		// summaries read the manifest.
		writeKeychain(backup);
		if (Main.icons == null)
			Main.icons = new org.eclipse.swt.graphics.Image[] {Util.loadImage(Display.getDefault(), "res/bb_icon16.png"), Util.loadImage(Display.getDefault(), "res/bb_icon32.png")}; // as Main does
		ScavengerFileFilter filter = (ScavengerFileFilter) new BackupLoader(new LoadingDialog(Display.getDefault())).loadBackups(new ScavengerFileFilter(), root.getPath());
		// Only the demo backup lies under root, so the first device id is its own.
		Long did = filter.loadDeviceInfo().keySet().iterator().next();
		udid = (String) filter.loadDeviceInfo().get(did).get("udid");
		filter.currentUDID = did;
		keybag = filter.parseKeybag(did, true).getLeft();
		// Built once and shared by every test in the class.
		summaries = filter.generateSummaries(MBDB.readBackupManifest(backup), backup);
	}

	static ScavengerSummary find(String title) {
		for (ScavengerSummary s : summaries)
			if (s.getTitle().equals(title)) {
				// A disabled summary would only show its nothing-found page, so each one looked up
				// here must have found its data.
				assertTrue(s.isEnabled, title);
				return s;
			}
		throw new AssertionError("not listed: " + title);
	}

	/** The page shown when the summary is chosen (as a trial, like every test run). */
	static String view(String title) throws Exception {
		// Tests run as a trial, so the three-item limits apply to every page viewed here.
		return FileUtils.readFileToString(((ScavengerHTMLSummary) find(title)).getHTMLForSummary(keybag, Registration.isTrialForUDID(udid), backup, udid), StandardCharsets.UTF_8);
	}

	/** Save as in ScavengerUI.save for an activated device: the custom save, else the page copied; returns what gets opened. */
	static File save(ScavengerSummary s) throws Exception {
		File to = tmp.resolve("saved").resolve(s.getDefaultSaveName()).toFile();
		// false means the summary has no custom save, so the page rendered for an activated device
		// is copied instead.
		if (!s.doCustomSave(to.getPath(), keybag, false, backup, udid))
			FileUtils.copyFile(((ScavengerHTMLSummary) s).getHTMLForSummary(keybag, false, backup, udid), to);
		// For voice memos this is the folder of saved files; for the others it is the saved file
		// itself.
		return new File(s.getCustomSaveOpenLocation(to.getPath()));
	}

	@Test
	void safariSearchesShowThreeAndTheTrialFooter() throws Exception {
		String html = view("Safari Search History");
		assertTrue(html.contains("cheap flights") && html.contains("pasta recipe"));
		assertFalse(html.contains("train times"));
		// Four searches are stored and three are shown in the trial.
		assertTrue(html.contains("Showing 3 of 4 Safari searches"));
	}

	@Test
	void safariHistoryFromHistoryDbAndTheOldPlist() throws Exception {
		String html = view("Safari History (iOS8 and Above)");
		// b.example was visited at 691000000.5, after a.example at 690000000.5, so it must come
		// first. Its visit has no title.
		assertTrue(html.indexOf("https://b.example/") > 0 && html.indexOf("https://b.example/") < html.indexOf("Page A"), "newest visit first");
		assertTrue(html.contains("<h4>Page A<br/><small>https://a.example/</small></h4>"));
		String old = view("Safari Browsing History (iOS7 and Below)");
		assertTrue(old.contains("href=\"https://old.example/\"") && old.contains("Old Example") && old.contains("(Visited 7 times)") && old.contains("Last visit:"));
	}

	@Test
	void safariBookmarksShowInFoldersAndSaveAsABookmarksFile() throws Exception {
		String html = view("Safari Bookmarks");
		assertTrue(html.contains("<DT><H3 FOLDED>Favorites</H3>\n<DL><p>\n<DT><A HREF=\"https://news.example/\">Example News</A>"));
		assertTrue(html.contains("<DT><A HREF=\"https://recipes.example/\">Recipes</A>"));
		File saved = save(find("Safari Bookmarks"));
		assertEquals("safari_bookmarks.html", saved.getName());
		String file = FileUtils.readFileToString(saved, StandardCharsets.UTF_8);
		assertTrue(file.indexOf("<!DOCTYPE NETSCAPE-Bookmark-file-1>") > 64, "a bookmarks file the Linux browser pane shows rather than downloads");
	}

	@Test
	void snapchatChatsLocationsAndFriends() throws Exception {
		for (String title : new String[] {"Snapchat History Data (Old versions)", "Snapchat History Data (Beta)"}) {
			String html = view(title);
			assertTrue(html.contains("History between alice and bob"));
			assertTrue(html.contains("<b>Sender: </b>alice<br/><b>Recipient: </b>bob<br/><b>Snap sent:</b>"));
			assertTrue(html.contains("bob to alice: see you at noon") && html.contains("alice to bob: Picture/Media Message"));
		}
		String places = view("Location History from Snapchat");
		assertTrue(places.contains("href=\"https://maps.google.com/maps?q=52.37,4.89\">GPS Entry (52.37,4.89)</a>"));
		assertFalse(places.contains("GPS Entry (1.5"), "a location without integrity is left out");
		// Only the friend's strings carol_sc, Carol and on_fire show, in that order, under the
		// NEW! marker.
		assertTrue(view("Snapchat Friend List").contains("NEW!<br/><br/>carol_sc<br/>Carol<br/>on_fire<hr/>"));
	}

	@Test
	void autocompleteContactsPerAppWithNamesLookedUp() throws Exception {
		String html = view("Per-App Autocomplete Contacts");
		assertTrue(html.contains("<h2>Built-In Apps</h2>") && html.contains("Alice Archer (Acme) (+1 555 010 1111)") && html.contains("someone@mail.example"));
		// The CK_ entry of HomeDomain and the Safari domain's file are both left out.
		assertFalse(html.contains("CK_hidden") || html.contains("skipped-safari"));
		assertTrue(html.contains("<h2>WhatsApp</h2>") && html.contains("Bob WA (15550102222@s.whatsapp.net)"));
		// The part of Messenger's compose id after the colon becomes the Facebook user link.
		assertTrue(html.contains("<a href='https://facebook.com/4242'>Facebook user: 4242</a>"));
		assertTrue(html.contains("<h2>com.example.notes</h2>") && html.contains("<li>plain-id</li>"));
	}

	@Test
	void voiceMemosListedWithPlayLinksAndSavedWithTheirAudio() throws Exception {
		String html = view("Voice Memos");
		// The 75-second duration reads as 1 minutes, 15 seconds.
		assertTrue(html.contains("<h4>Band practice</h4>") && html.contains("1 minutes, 15 seconds"));
		// The link carries the domain and the URL-encoded relative path, with the space becoming
		// +.
		assertTrue(html.contains("href=\"vmemo://MediaDomain/Media%2FRecordings%2F20230101+101010.m4a\""));
		assertTrue(html.contains("No audio file found in backup for this recording."));
		assertTrue(html.contains("Audio Files Not Found in VoiceMemo App Database") && html.contains("stray.m4a"));
		assertTrue(html.contains("Showing 3 of 5 voice memos") && !html.contains("Old 2"), "trial: 3 of all 5");
		File dir = save(find("Voice Memos"));
		assertEquals("voice_memos", dir.getName());
		assertArrayEquals(MEMO, Files.readAllBytes(new File(dir, "20230101 101010.m4a").toPath()), "decrypted beside the list");
		assertArrayEquals(MEMO, Files.readAllBytes(new File(dir, "stray.m4a").toPath()));
		String list = FileUtils.readFileToString(new File(dir, "Voice Memo List.html"), StandardCharsets.UTF_8);
		// The saved list plays the copied files by absolute path rather than through vmemo links.
		assertTrue(list.contains("<audio controls>") && list.contains(new File(dir, "stray.m4a").getAbsolutePath()) && !list.contains("vmemo:"));
	}

	@Test
	void whatsAppCachedContacts() throws Exception {
		String html = view("WhatsApp Cached Contact Info");
		assertTrue(html.contains("<strong>Dana &lt;3</strong><br/>15550103333@s.whatsapp.net"));
		assertTrue(html.contains("<h2>Profiles Cache</h2><p>15550104444@s.whatsapp.net</p>"));
		assertTrue(html.contains("<h2>Group Change Cache</h2><p>15550105555@s.whatsapp.net</p>"));
	}

	/** What the gallery shows once the summary is prepared; saves the photos clicked in it (none clicked: all). */
	static List<String> galleryAndSave(String title, int clickColumn, String... expectSaved) throws Exception {
		PhotoGallerySummary s = (PhotoGallerySummary) find(title);
		TextProgressCallback progress = new TextProgressCallback() {
			public void resetProgress() {}
			public void setMax(int max) {}
			public void incrementProgress(int steps) {}
			public void setText(String t) {}
		};
		// Fills photoFiles, which both the gallery and the listing below read.
		assertTrue(s.filterSortAndPrepare(keybag, backup, progress));
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(800, 400);
		NicePhotoGallery gallery = new NicePhotoGallery(shell, s, keybag, backup);
		shell.layout(true, true);
		List<String> shown = new ArrayList<String>();
		for (MBDB.Record r : s.photoFiles)
			shown.add(FilenameUtils.getName(r.path)); // the gallery's item texts
		if (clickColumn >= 0) {
			// MouseDown goes straight to the Gallery control, and the item it selects is the one
			// the save picks up.
			Event click = new Event();
			click.x = 8 + clickColumn * 136 + 60;
			click.y = 60;
			Gallery grid = null;
			for (Control c : gallery.getChildren())
				if (c instanceof Gallery)
					grid = (Gallery) c;
			grid.notifyListeners(SWT.MouseDown, click);
			GalleryItem item = grid.getSelection()[0];
			// The thumbnail may not be ready at once. Events are pumped for up to 10 seconds,
			// sleeping 10 ms whenever none is pending.
			for (long until = System.currentTimeMillis() + 10000; item.getImage() == null && System.currentTimeMillis() < until;)
				if (!Display.getDefault().readAndDispatch())
					Thread.sleep(10);
			assertNotNull(item.getImage(), "thumbnail made from the decrypted photo");
		}
		// Read before the shell, and the gallery with it, is disposed.
		int[] picked = gallery.getSelectionIndices();
		shell.dispose();
		File dir = tmp.resolve("saved").resolve(title).toFile();
		// The picked indices point into photoFiles, so this second preparation must give the order
		// the gallery showed.
		s.filterSortAndPrepare(keybag, backup, progress);
		// With no pick, null is passed, which saves every photo.
		assertTrue(s.doCustomSave(dir.getPath(), keybag, false, backup, udid, picked.length == 0 ? null : picked, progress));
		for (String name : expectSaved)
			assertNotNull(ImageIO.read(new File(dir, name)), name);
		// Nothing beyond the expected photos may be written.
		assertEquals(expectSaved.length, dir.list().length);
		return shown;
	}

	@Test
	void cameraRollGalleryShowsPicturesAndSavesThePickedOnes() throws Exception {
		// Column 1 is the second item. IMG_0003.JPG is not an image and Photos.sqlite is not
		// listed, so two are shown.
		assertEquals(List.of("IMG_0001.JPG", "IMG_0002.PNG"), galleryAndSave("Camera Roll Photos", 1, "IMG_0002.PNG"));
	}

	@Test
	void deletedMessageAttachmentsAreTheUnreferencedOnes() throws Exception {
		// kept.jpg is referenced by sms.db, so only the two unreferenced attachments are shown.
		// With no click, both are saved.
		List<String> shown = galleryAndSave("Deleted Messages Attachments", -1, "lost.jpg", "orphan.png");
		assertEquals(2, shown.size());
		assertTrue(shown.containsAll(List.of("lost.jpg", "orphan.png")));
	}

	@Test
	@SuppressWarnings("unchecked")
	void fileTreeListsDomainsAndFolders() throws Exception {
		MBDB.Record root = ((ScavengerFileTreeSummary) find("All Files")).getRoot();
		Pair<MBDB.Record, String> safari = null;
		for (Pair<MBDB.Record, String> domain : root.dbb_children)
			if (domain.getSecond().equals("HomeDomain"))
				safari = child(child(domain, "Library"), "Safari");
		// Only HomeDomain's two Safari files appear, in the order they were added. The Safari app
		// domain's files sit under their own domain.
		assertEquals(List.of("History.plist", "Bookmarks.db"), safari.getFirst().dbb_children.stream().map(Pair::getSecond).toList());
	}

	static Pair<MBDB.Record, String> child(Pair<MBDB.Record, String> folder, String name) {
		// get() throws if the folder has no such child, which fails the test.
		return folder.getFirst().dbb_children.stream().filter(p -> p.getSecond().equals(name)).findFirst().get();
	}

	@Test
	void keychainItemsAreDecrypted() throws Exception {
		String html = view("Keychain");
		assertTrue(html.contains("<tr><td>Password</td><td>HomeWiFi</td><td></td><td>homenet</td><td></td></tr>"), "DER attributes");
		assertTrue(html.contains("<tr><td>Internet Password</td><td></td><td>mail.example</td><td>me@mail.example</td><td></td></tr>"), "plist attributes");
		// This is the second genp item, whose key won't unwrap.
		assertTrue(html.contains("<p>1 items could not be decrypted"));
	}

	// ---- inputs

	static byte[] db(String... sql) {
		try {
			File f = File.createTempFile("summary", ".sqlite");
			try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f)) {
				for (String s : sql)
					c.createStatement().executeUpdate(s);
			}
			// Read only after the connection is closed, so the file is complete.
			byte[] bytes = Files.readAllBytes(f.toPath());
			f.delete();
			return bytes;
		} catch (Exception e) {
			// Unchecked so that static field initializers can call it.
			throw new RuntimeException(e);
		}
	}

	static byte[] xml(NSObject o) {
		return o.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
	}

	static NSDictionary keys(String... keys) {
		NSDictionary d = new NSDictionary();
		// Only the keys count; each maps to an empty dictionary.
		for (String k : keys)
			d.put(k, new NSDictionary());
		return d;
	}

	static byte[] image(String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A black 40 by 30 picture, encoded in the given format.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), format, out);
		return out.toByteArray();
	}

	/** Adds o to an archive's objects, returning its reference. */
	static UID ref(List<NSObject> objects, Object o) {
		objects.add(NSObject.fromJavaObject(o));
		// The UID holds the object's index in one byte. Above 256 objects the references would
		// wrap.
		return new UID("ref", new byte[] {(byte) (objects.size() - 1)});
	}

	/** An archived object of class cls; String values become referenced strings. */
	static UID obj(List<NSObject> objects, String cls, Object... keysValues) {
		NSDictionary d = new NSDictionary(), c = new NSDictionary();
		// The object is added before its class record, so me points at the dictionary itself.
		UID me = ref(objects, d);
		c.put("$classname", cls);
		c.put("$classes", new NSArray(new NSString(cls), new NSString("NSObject")));
		d.put("$class", ref(objects, c));
		for (int i = 0; i < keysValues.length; i += 2)
			d.put((String) keysValues[i], keysValues[i + 1] instanceof String ? ref(objects, keysValues[i + 1]) : keysValues[i + 1]);
		return me;
	}

	/** A keyed archive of one Snapchat conversation, its objects also holding a friend's entry. */
	static byte[] snapchatArchive() throws Exception {
		// Index 0 is the "$null" entry that keyed archives reserve.
		List<NSObject> o = new ArrayList<NSObject>(List.of(new NSString("$null")));
		UID date = obj(o, "NSDate", "NS.time", new NSNumber(700000000.0));
		UID snap = obj(o, "SCSnap", "sender", "alice", "recipient", "bob", "timestamp", date);
		UID text = obj(o, "SCText", "sender", "bob", "recipient", "alice", "text", "see you at noon", "timestamp", date);
		UID media = obj(o, "SCChatMediaMessage", "sender", "alice", "recipient", "bob");
		UID chat = obj(o, "SCChat", "sender", "alice", "recipient", "bob", "all_snaps", obj(o, "NSArray", "NS.objects", new NSArray(snap)),
				"texts", obj(o, "NSArray", "NS.objects", new NSArray(text, media)));
		NSDictionary top = new NSDictionary(), archive = new NSDictionary();
		top.put("root", obj(o, "NSArray", "NS.objects", new NSArray(chat)));
		// These objects are not reachable from $top. The friend list must still find them among
		// $objects and show carol_sc, Carol and on_fire.
		for (Object friend : new Object[] {"carol_sc", "0f8fad5b-d9cb-469f-a165-70867728950e", "Carol", new NSDictionary(), "on_fire", 1})
			ref(o, friend);
		archive.put("$archiver", "NSKeyedArchiver");
		archive.put("$version", 100000);
		archive.put("$top", top);
		archive.put("$objects", new NSArray(o.toArray(new NSObject[0])));
		return BinaryPropertyListWriter.writeToArray(archive);
	}

	/**
	 * Replaces the backup's keychain-backup.plist (its item keys need the backup's class key, made by write()):
	 * a password with DER attributes, an internet password with plist attributes, an item that can't be read.
	 */
	static void writeKeychain(File dir) throws Exception {
		// Read from the written backup, whose keybag holds the class key that the item keys are
		// wrapped with.
		Keybag kb = EncryptionReader.getKeybag(dir, "", "").getLeft();
		NSDictionary keychain = new NSDictionary();
		// The version 3 items carry DER attributes and the version 2 item below carries a binary
		// plist. These match the two rows the keychain test expects. The null item is the one
		// counted as not decrypted.
		keychain.put("genp", new NSArray(item(kb, 3, der("svce", "HomeWiFi", "acct", "homenet")), item(kb, 3, null)));
		NSDictionary inet = new NSDictionary();
		inet.put("srvr", "mail.example");
		// The account is stored as data rather than as a string, yet it shows as text.
		inet.put("acct", new NSData("me@mail.example".getBytes(StandardCharsets.UTF_8)));
		keychain.put("inet", new NSArray(item(kb, 2, BinaryPropertyListWriter.writeToArray(inet))));
		MBDB.Record r = MBDB.readBackupManifest(dir).findRecord(MBDB.KEYCHAIN_DOMAIN, MBDB.KEYCHAIN_BACKUP_PATH);
		// The record is found through the manifest and its content rewritten. It is encrypted with
		// its own file key, so it reads like the other files.
		Files.write(Util.findRecordInBackup(dir, r).toPath(), TestBackup.cbc(r.getDecryptionKey(kb), BinaryPropertyListWriter.writeToArray(keychain)));
	}

	/** A keychain item: v_Data is version, class, wrapped key length, wrapped key, AES-GCM (empty IV) text, tag; null attrs: a key that won't unwrap. */
	static NSDictionary item(Keybag kb, int version, byte[] attrs) throws Exception {
		// Left is the wrapped key written into v_Data; right is the plain AES key used to encrypt
		// the attributes.
		org.apache.commons.lang3.tuple.Pair<byte[], byte[]> key = kb.AESWrap((short) TestBackup.CLASS);
		// With attrs null, the wrapped key is 40 zero bytes, which won't unwrap, and the text is 8
		// zero bytes.
		byte[] wrapped = attrs == null ? new byte[40] : key.getLeft(), plain = attrs == null ? new byte[8] : attrs;
		Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
		byte[] counter = new byte[16];
		// With an empty IV, GCM's pre-counter block is all zero and encryption starts at counter
		// block 1. CTR from this counter therefore gives the GCM ciphertext.
		counter[15] = 1;
		ctr.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getRight(), "AES"), new IvParameterSpec(counter));
		byte[] text = ctr.doFinal(plain);
		// There are 12 header bytes for the three ints, 40 for the wrapped key, then the text and
		// a 16-byte tag. That makes 76 bytes for an 8-byte text.
		ByteBuffer v = ByteBuffer.allocate(12 + 40 + text.length + 16).order(ByteOrder.LITTLE_ENDIAN);
		// The length field is always 40, matching the wrapped key written after it.
		v.putInt(version).putInt(TestBackup.CLASS).putInt(40).put(wrapped).put(text);
		NSDictionary item = new NSDictionary();
		item.put("v_Data", new NSData(v.array()));
		return item;
	}

	/** A DER SET of SEQUENCEs of UTF8String key and value. */
	static byte[] der(String... keysValues) {
		ByteArrayOutputStream set = new ByteArrayOutputStream();
		for (int i = 0; i < keysValues.length; i += 2) {
			byte[] k = keysValues[i].getBytes(StandardCharsets.UTF_8), val = keysValues[i + 1].getBytes(StandardCharsets.UTF_8);
			// Only short-form lengths are written, so each key plus value must stay within 123
			// bytes. For example, "svce" and "HomeWiFi" give 30 10 0c 04, which is 16 bytes of
			// content.
			set.writeBytes(new byte[] {0x30, (byte) (k.length + val.length + 4), 0x0c, (byte) k.length});
			set.writeBytes(k);
			set.writeBytes(new byte[] {0x0c, (byte) val.length});
			set.writeBytes(val);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole set must also stay under 128 bytes; here it is 18 + 17 = 35.
		out.writeBytes(new byte[] {0x31, (byte) set.size()});
		out.writeBytes(set.toByteArray());
		return out.toByteArray();
	}
}
