import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/**
 * The repair wizard (CleanerBrowser) driven as its window drives it: pages loaded from res/cleaner, links
 * followed through changing(), jobs started by completed() on worker threads that write back into the page.
 */
class RepairWizardTest {
	static final byte[] NOTE = "a note".getBytes(StandardCharsets.UTF_8);
	static final String GONE = "Library/SMS/Attachments/gone.txt", BIG = "Documents/big.txt", APP = "AppDomain-com.example.app";
	static final String PREFS = "Library/Preferences/com.example.settings.plist";
	/**
	 * An empty dictionary as XML; its length sets the size of the damaged copy below.
	 */
	static final byte[] XML_PLIST = new NSDictionary().toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
	@TempDir
	static Path tmp;
	static Display display;
	static CleanerBrowser cb;
	static Throwable workerFailure;
	static byte[] photos;

	@BeforeAll
	static void open() throws Exception {
		display = Display.getDefault();
		Main.icons = Main.getIcons(display);
		cb = new CleanerBrowser(display);
		// Worker threads that throw set workerFailure, so waitFor fails at once instead of waiting
		// out its timeout.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> workerFailure = e);
		// a real backup has the photo library; without it the repair crawls every possible camera file name
		File db = tmp.resolve("Photos.sqlite").toFile();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
			c.createStatement().executeUpdate("CREATE TABLE ZGENERICASSET (ZDIRECTORY TEXT, ZFILENAME TEXT)");
		}
		// Read after the connection closes, then added to every backup.
		photos = Files.readAllBytes(db.toPath());
	}

	@AfterAll
	static void close() {
		cb.getShell().dispose();
	}

	/** a backup in its own backup location; broken: a file missing, one of another size, one listed twice */
	static File backup(String name, String password, boolean broken) throws Exception {
		File loc = tmp.resolve(name + "-location").toFile();
		// Replaces the list, so the backup list shows only this location.
		Preferences.setPreferenceItem("cbLocations", new ArrayList<>(List.of(loc.getPath())));
		File dir = new TestBackup(new File(loc, name), password).add("HomeDomain", "Library/Notes/notes.txt", NOTE).add("MediaDomain", GONE, NOTE)
				.add(APP, BIG, NOTE).add("HomeDomain", PREFS, XML_PLIST).add("CameraRollDomain", "Media/PhotoData/Photos.sqlite", photos).write();
		// Remembered so the wizard can open the encrypted backup without asking.
		if (password != null)
			EncryptionReader.rememberPassword(dir.getAbsolutePath(), TestBackup.UDID, password, null);
		if (broken) {
			file(dir, "MediaDomain", GONE).delete();
			// This writes 13 bytes where the manifest records the 6 of NOTE, so the sizes do not
			// match.
			Files.write(file(dir, APP, BIG).toPath(), "a longer note".getBytes(StandardCharsets.UTF_8));
			try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "Manifest.db"))) {
				// CREATE TABLE AS copies no keys or constraints, so inserting the notes row again
				// gives a duplicate.
				c.createStatement().executeUpdate("CREATE TABLE F AS SELECT * FROM Files");
				c.createStatement().executeUpdate("INSERT INTO F SELECT * FROM Files WHERE relativePath = 'Library/Notes/notes.txt'");
				c.createStatement().executeUpdate("DROP TABLE Files");
				c.createStatement().executeUpdate("ALTER TABLE F RENAME TO Files");
			}
		}
		return dir;
	}

	static File file(File backup, String domain, String path) {
		// Files are stored by the SHA-1 of "domain-path", in a folder named by its first two hex
		// digits, e.g. "ab12…" under "ab/".
		String id = DigestUtils.sha1Hex(domain + "-" + path);
		return new File(backup, id.substring(0, 2) + "/" + id);
	}

	static Object js(String script) {
		try {
			// evaluate throws while the page is loading; returning null makes waitFor poll again.
			return cb.myBrowser.evaluate(script);
		} catch (SWTException pageNotReady) {
			return null;
		}
	}

	/** runs the script in the page (a click) and pumps the window's events until the page it leads to satisfies cond */
	static void act(String script, String page, String cond) {
		// A new page starts without window.stale, so the old page cannot satisfy the wait.
		cb.myBrowser.execute("window.stale = true; " + script);
		waitFor(page, cond);
	}

	static void waitFor(String page, String cond) {
		// The wait fails after three minutes (180000 ms).
		long end = System.currentTimeMillis() + 180000;
		// The page pattern must match the end of the path; cond is any script expression, forced
		// to a boolean.
		String test = "return !window.stale && document.readyState == 'complete' && /" + page + "$/.test(location.pathname) && !!(" + cond + ");";
		while (!Boolean.TRUE.equals(js(test))) {
			if (workerFailure != null)
				fail(workerFailure);
			assertTrue(System.currentTimeMillis() < end, "waiting on " + page + " for " + cond);
			// An empty timer wakes display.sleep every 50 ms, so the page is polled even when no
			// events come.
			display.timerExec(50, () -> {});
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	static void go(String page, String cond) {
		// Marked stale before loading, as in act.
		cb.myBrowser.execute("window.stale = true;");
		cb.myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/" + page));
		waitFor(page, cond);
	}

	static boolean visible(String id) {
		return Boolean.TRUE.equals(js("return $('#" + id + "').is(':visible');"));
	}

	/** the backup list, then a click on the backup's entry */
	static void select(File backup, String page, String cond) throws Exception {
		go("repair_backup_select.html", "$('#done_loading_info').is(':visible')");
		// Entries link to the URL-encoded absolute path, so the match is on the end of the href.
		String href = URLEncoder.encode(backup.getAbsolutePath(), "UTF-8");
		act("location.href = $('#backup_list a').filter(function() { return (this.getAttribute('href') || '').endsWith('" + href + "'); }).attr('href');", page, cond);
	}

	static void analyze(File backup) throws Exception {
		// Either page name is accepted; Next stays disabled until the analysis is done.
		select(backup, "(repair_)?analyze.html", "$('#analysis_results').is(':visible') && !$('#next_button').hasClass('disabled')");
	}

	/** analysis, then Next: the repair into a new folder; returns that folder */
	static File repair(File backup) throws Exception {
		analyze(backup);
		act("location.href = $('#next_button').attr('href');", "clean.html", "$('#move-to-restore-activate').is(':visible')");
		// cleaningBackup holds the new folder once clean.html has finished.
		return cb.cleaningBackup;
	}

	static NSDictionary plist(File f) throws Exception {
		return (NSDictionary) PropertyListParser.parse(f);
	}

	/** a folder the tool made: the marker file CleanerBrowser writes */
	static File markRepaired(File dir) throws Exception {
		Files.write(new File(dir, CleanerBrowser.CLEAN_MARK_FILENAME).toPath(), "0\n".getBytes());
		return dir;
	}

	@Test
	void backupListShowsTheBackupsOfTheLocationsAndClearingEmptiesIt() throws Exception {
		File dir = backup("listed", null, false);
		// Marked as made by the tool and placed in the same location, so it gets a delete button.
		markRepaired(new TestBackup(new File(dir.getParentFile(), "ours"), null).add("HomeDomain", "a", NOTE).write());
		go("repair_backup_select.html", "$('#done_loading_info').is(':visible')");
		String list = (String) js("return $('#backup_list').html();");
		assertTrue(list.contains("bkselect://Test+iPhone/" + TestBackup.UDID.toUpperCase() + "/" + URLEncoder.encode(dir.getAbsolutePath(), "UTF-8")), list);
		assertTrue(list.contains("Test iPhone - ") && list.contains("listed"), list);
		// the tool's own backup: delete button, and no advanced repair in the trial
		assertTrue(list.contains("bkdelete://") && list.contains("Advanced Repair Not Available in Trial"), list);

		act("location.href = 'clearlocs.html';", "repair_backup_select.html", "$('#done_loading_info').is(':visible')");
		// The location list ends up empty, not absent.
		assertEquals(List.of(), Preferences.getPreferenceItem("cbLocations", null));
		assertEquals("", js("return $('#backup_list').html();"));
	}

	@Test
	void deleteRemovesTheToolsBackupOnlyInsideABackupLocation() throws Exception {
		File outside = markRepaired(new TestBackup(tmp.resolve("outside").toFile(), null).add("HomeDomain", "a", NOTE).write());
		File ours = markRepaired(backup("mine", null, false));
		go("repair_backup_select.html", "$('#done_loading_info').is(':visible')");
		// Only the marked backup inside the location gets a Delete button.
		act("$('#backup_list button:contains(Delete)').click();", "(repair_)?backup_select.html", "$('#done_loading_info').is(':visible')");
		assertFalse(ours.exists());
		// Deleting by URL outside every backup location leaves the folder in place.
		act("location.href = 'bkdelete://" + URLEncoder.encode(outside.getAbsolutePath(), "UTF-8") + "';", "(repair_)?backup_select.html", "$('#done_loading_info').is(':visible')");
		assertTrue(new File(outside, "Manifest.db").exists());
	}

	@Test
	void analysisFindsMissingFilesAndWrongSizesAlsoInEncryptedBackups() throws Exception {
		analyze(backup("healthy", null, false));
		assertFalse(visible("missing_files") || visible("incorrect_size") || visible("missing_meta"));

		analyze(backup("broken", null, true));
		assertTrue(visible("missing_files"));
		assertTrue(visible("incorrect_size"));
		assertTrue(js("return $('#incorrect_size').text();").toString().contains(APP));

		File enc = backup("encrypted", "secret", false);
		// Missing files are found in an encrypted backup too; the remembered password keeps the
		// manifest from showing as locked.
		file(enc, "MediaDomain", GONE).delete();
		analyze(enc);
		assertTrue(visible("missing_files"));
		assertFalse(visible("locked_manifest"));
	}

	@Test
	void repairWritesANewBackupFolderAndLeavesTheOriginal() throws Exception {
		File broken = backup("torepair", null, true);
		long before = file(broken, APP, BIG).length();
		// a settings plist damaged here, and a good copy of it in another backup of the device
		Files.write(file(broken, "HomeDomain", PREFS).toPath(), new byte[XML_PLIST.length]);
		new TestBackup(new File(broken.getParentFile(), "older"), null).add("HomeDomain", PREFS, XML_PLIST).write();
		File repaired = repair(broken);
		assertArrayEquals(XML_PLIST, Files.readAllBytes(file(repaired, "HomeDomain", PREFS).toPath()));
		assertNotEquals(broken, repaired);
		// The new folder is made beside the original, in the same location.
		assertEquals(broken.getParentFile(), repaired.getParentFile());
		assertEquals("0", Files.readAllLines(new File(repaired, CleanerBrowser.CLEAN_MARK_FILENAME).toPath()).get(0));
		assertTrue(new File(repaired, "Manifest.db").exists() && new File(repaired, "Manifest.plist").exists());
		assertEquals("Decipher Repaired Test iPhone", plist(new File(repaired, "Info.plist")).objectForKey("Display Name").toString());
		assertTrue(file(repaired, "HomeDomain", "Library/Notes/notes.txt").exists());
		assertEquals("Test iPhone", plist(new File(broken, "Info.plist")).objectForKey("Display Name").toString());
		// The original's file keeps its wrong size.
		assertEquals(before, file(broken, APP, BIG).length());
	}

	@Test
	void trialGetsTheActivationScreenAndNoKey() throws Exception {
		File ours = markRepaired(backup("activate", null, false));
		select(ours, "activate.html", "$('#additional-info').is(':visible')");
		assertTrue(visible("need_code"));
		assertFalse(visible("need_activation"));
		assertTrue(js("return $('.devicename').first().text();").toString().startsWith("Test iPhone"));
		// No license file was written.
		assertEquals(0, Registration.getLicenseFileLastModified());
		assertFalse(new File(ours, "Status.plist").exists());
	}

	@Test
	void validateForRestoreDropsBadRecordsAndWritesTheManifests() throws Exception {
		File broken = backup("tovalidate", null, true);
		// Without Manifest.plist, the repaired folder gets none until restore.html writes it.
		new File(broken, "Manifest.plist").delete();
		File repaired = repair(broken);
		MBDB mbdb = MBDB.readBackupManifest(repaired);
		// Right after the repair the bad records are still listed; restore.html is what drops
		// them.
		assertNotNull(mbdb.findRecord("MediaDomain", GONE));
		assertNotEquals(file(repaired, APP, BIG).length(), mbdb.findRecord(APP, BIG).length.longValue());
		assertFalse(new File(repaired, "Manifest.plist").exists() || new File(repaired, "Status.plist").exists());

		go("restore.html", "$('#restore_instructions').is(':visible')");
		assertEquals("repair_finished.html", js("return $('#finished').attr('href');"));
		mbdb = MBDB.readBackupManifest(repaired);
		assertNull(mbdb.findRecord("MediaDomain", GONE));
		assertEquals(1, mbdb.getRecordList().stream().filter(r -> "Library/Notes/notes.txt".equals(r.path)).count());
		assertEquals(file(repaired, APP, BIG).length(), mbdb.findRecord(APP, BIG).length.longValue());
		assertEquals("finished", plist(new File(repaired, "Status.plist")).objectForKey("SnapshotState").toString());
		assertNotNull(plist(new File(repaired, "Manifest.plist")).objectForKey("Lockdown"));
	}

	@Test
	void advancedRepairDropsUnreadableFilesAndRenamesTheBackup() throws Exception {
		File repaired = repair(backup("advanced", "secret", false));
		// Plain text in an encrypted backup cannot be decrypted with its key.
		Files.write(file(repaired, APP, BIG).toPath(), "not encrypted with its key".getBytes(StandardCharsets.UTF_8));
		// Set directly, without going through the backup list.
		cb.workingBackup = repaired;
		go("repair_advanced.html", "$('#move-to-restore-activate').is(':visible')");
		assertTrue(js("return $('#rep_dets').text();").toString().contains(APP));
		assertTrue(plist(new File(repaired, "Info.plist")).objectForKey("Display Name").toString().startsWith("Decipher Advanced-Repaired"));
		MBDB mbdb = MBDB.readBackupManifest(repaired);
		assertNull(mbdb.findRecord(APP, BIG));
		assertNotNull(mbdb.findRecord("HomeDomain", "Library/Notes/notes.txt"));

		File unlisted = backup("unlisted", null, false); // its file list cannot be read
		// Without Manifest.db, the advanced repair must still finish and rename the backup.
		new File(unlisted, "Manifest.db").delete();
		cb.workingBackup = unlisted;
		go("repair_advanced.html", "$('#move-to-restore-activate').is(':visible')");
		assertTrue(plist(new File(unlisted, "Info.plist")).objectForKey("Display Name").toString().startsWith("Decipher Advanced-Repaired"));
	}
}
