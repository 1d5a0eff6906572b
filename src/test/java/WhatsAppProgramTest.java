import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

/** The WhatsApp program (DecipherChatUI) on a test backup: listing chats, viewing one, the saves, the backup path. */
class WhatsAppProgramTest {
	@TempDir
	static Path tmp;
	static File backup;
	static ArrayList<ScavengerSummary> summaries;

	static final String WA = DecipherChatFileFilter.WA_SHARED_DOMAIN, ALICE = "447700900001@s.whatsapp.net";
	static final long JAN = 695044800L, MARCH = JAN + 60L * 86400; // Apple seconds: 2023-01-10 12:00 UTC and 60 days on

	@BeforeAll
	static void loadBackupAndListChats() throws Exception {
		File root = tmp.resolve("backups").toFile();
		backup = testBackup(new File(root, "wa-backup")).write();
		summaries = listChats(root);
	}

	/** A backup with WhatsApp (a one-to-one chat with a photo and a location, a group chat), WeChat and Instagram chats. */
	static TestBackup testBackup(File dir) throws Exception {
		File chats = sqlite("CREATE TABLE ZWACHATSESSION (Z_PK INTEGER PRIMARY KEY, ZCONTACTJID TEXT, ZPARTNERNAME TEXT, ZGROUPINFO INTEGER, ZLASTMESSAGEDATE REAL)",
				"CREATE TABLE ZWAMESSAGE (Z_PK INTEGER PRIMARY KEY, ZCHATSESSION INTEGER, ZISFROMME INTEGER, ZMESSAGEDATE REAL, ZTEXT TEXT, ZMESSAGETYPE INTEGER, ZMESSAGESTATUS INTEGER, ZGROUPMEMBER INTEGER, ZMEDIAITEM INTEGER, ZFROMJID TEXT, ZPUSHNAME TEXT)",
				"CREATE TABLE ZWAMEDIAITEM (Z_PK INTEGER PRIMARY KEY, ZMEDIALOCALPATH TEXT, ZTHUMBNAILLOCALPATH TEXT, ZTITLE TEXT, ZMEDIAURL TEXT, ZLATITUDE REAL, ZLONGITUDE REAL, ZVCARDNAME TEXT)",
				"CREATE TABLE ZWAGROUPMEMBER (Z_PK INTEGER PRIMARY KEY, ZMEMBERJID TEXT, ZCONTACTNAME TEXT)",
				"INSERT INTO ZWACHATSESSION VALUES (1, '" + ALICE + "', 'Alice', NULL, 0), (2, '120363000000000001@g.us', 'Family', 1, 0)",
				"INSERT INTO ZWAGROUPMEMBER VALUES (1, '447700900002@s.whatsapp.net', 'Bob'), (2, '447700900003@s.whatsapp.net', 'Carol')",
				"INSERT INTO ZWAMEDIAITEM VALUES (1, 'Media/" + ALICE + "/a/b/sunset.jpg', NULL, 'Sunset', NULL, NULL, NULL, NULL), (2, NULL, NULL, 'Corner Cafe', NULL, 51.5, -0.12, NULL)",
				"INSERT INTO ZWAMESSAGE VALUES (1, 1, 0, " + JAN + ", 'Hi from Alice', 0, 0, NULL, NULL, NULL, NULL), (2, 1, 1, " + (JAN + 60) + ", 'Hello back', 0, 8, NULL, NULL, NULL, NULL), "
						+ "(3, 1, 0, " + (JAN + 120) + ", NULL, 1, 0, NULL, 1, NULL, NULL), (4, 1, 1, " + (JAN + 180) + ", NULL, 5, 6, NULL, 2, NULL, NULL), (5, 1, 0, " + MARCH + ", 'See you in spring', 0, 0, NULL, NULL, NULL, NULL), "
						+ "(6, 2, 0, " + JAN + ", 'Bob says hi', 0, 0, 1, NULL, NULL, NULL), (7, 2, 0, " + (JAN + 60) + ", 'Carol here', 0, 0, 2, NULL, NULL, NULL), (8, 2, 1, " + (JAN + 120) + ", 'Hi both', 0, 8, NULL, NULL, NULL, NULL), "
						+ "(9, 2, 0, " + (JAN + 180) + ", 'Carol changed the group name', 6, 0, 2, NULL, NULL, NULL)");
		NSDictionary waPrefs = new NSDictionary();
		waPrefs.put("FullUserName", "Me Myself");
		waPrefs.put("OwnJabberID", "447700900000@s.whatsapp.net");

		String me = WeChatUtil.getMD5HashOf("wxid_me");
		File wechat = sqlite("CREATE TABLE Chat_" + WeChatUtil.getMD5HashOf("wxid_dave") + " (CreateTime INTEGER, MesLocalID INTEGER, Message TEXT, Type INTEGER, Des INTEGER)",
				"INSERT INTO Chat_" + WeChatUtil.getMD5HashOf("wxid_dave") + " VALUES (1673352000, 1, 'Ni hao from Dave', 1, 1), (1673352060, 2, 'Hello Dave', 1, 0)");
		// friends without a chat: one whose name takes 130 bytes (a two-byte length), one with no remark
		File wechatContacts = sqlite("CREATE TABLE Friend (dbContactRemark BLOB, username TEXT)",
				"INSERT INTO Friend VALUES (X'0A0444617665', 'wxid_dave'), (X'0A8201" + "61".repeat(130) + "', 'wxid_long'), (NULL, 'wxid_new')");
		NSDictionary wechatPrefs = new NSDictionary();
		wechatPrefs.put("wechat_group_se_username", "wxid_me");
		wechatPrefs.put("wechat_group_se_nickname", "Me on WeChat");

		File insta = sqlite("CREATE TABLE threads (thread_id TEXT, thread_id_v2 TEXT, viewer_id TEXT, metadata BLOB, thread_messages_range BLOB, visual_message_info BLOB, row_id INTEGER)",
				"CREATE TABLE messages (thread_id TEXT, archive BLOB)");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + insta)) {
			PreparedStatement t = c.prepareStatement("INSERT INTO threads (thread_id, metadata) VALUES ('t1', ?)");
			t.setBytes(1, keyed(obj("IGDirectThreadMetadata", "NSArray<IGUser *>*users", obj("NSArray", "NS.objects", List.of(obj("IGUser", "fullName", "Erin Example", "userName", "erin", "pk", "2002"))))));
			t.executeUpdate();
			PreparedStatement m = c.prepareStatement("INSERT INTO messages VALUES ('t1', ?)");
			for (Object[] msg : new Object[][] {{"Insta hello", "2002", JAN}, {"Insta reply", "1001", JAN + 60}}) {
				m.setBytes(1, keyed(obj("IGDirectPublishedMessage", "IGDirectPublishedMessageContent*content", obj("IGDirectPublishedMessageContent", "NSString*string", msg[0]),
						"IGDirectPublishedMessageMetadata*metadata", obj("IGDirectPublishedMessageMetadata", "NSString*senderPk", msg[1], "NSDate*serverTimestamp", obj("NSDate", "NS.time", (double) (long) msg[2])))));
				m.executeUpdate();
			}
		}
		NSDictionary instaPrefs = new NSDictionary();
		instaPrefs.put("last-logged-in-username", "me_insta");
		instaPrefs.put("accessibilityColorUserPK", "1001");

		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", jpg);
		return new TestBackup(dir, null).add(WA, "ChatStorage.sqlite", Files.readAllBytes(chats.toPath()))
				.add(WA, "Library/Preferences/group.net.whatsapp.WhatsApp.shared.plist", BinaryPropertyListWriter.writeToArray(waPrefs))
				.add(WA, "Message/Media/" + ALICE + "/a/b/sunset.jpg", jpg.toByteArray())
				.add(WeChatUtil.WECHAT_GROUP_DOMAIN, WeChatUtil.WECHAT_PLIST, BinaryPropertyListWriter.writeToArray(wechatPrefs))
				.add(WeChatUtil.WECHAT_DOMAIN, "Documents/" + me + "/DB/MM.sqlite", Files.readAllBytes(wechat.toPath()))
				.add(WeChatUtil.WECHAT_DOMAIN, "Documents/" + me + "/DB/WCDB_Contact.sqlite", Files.readAllBytes(wechatContacts.toPath()))
				.add(InstagramDMSummary.INSTAGRAM_DOMAIN, InstagramDMSummary.INSTAGRAM_PREFS, BinaryPropertyListWriter.writeToArray(instaPrefs))
				.add(InstagramDMSummary.INSTAGRAM_DOMAIN, InstagramDMSummary.INSTAGRAM_DB_PREFIX + "1001.db", Files.readAllBytes(insta.toPath()));
	}

	static File sqlite(String... sql) throws Exception {
		File f = File.createTempFile("test", ".sqlite", tmp.toFile());
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f); Statement s = c.createStatement()) {
			for (String q : sql)
				s.executeUpdate(q);
		}
		return f;
	}

	/** An archived object: class name, then key, value pairs (String, Number, List or another object). */
	static Map<String, Object> obj(String cls, Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("$class", cls);
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** An NSKeyedArchiver plist of root, as Instagram stores it. */
	static byte[] keyed(Map<String, Object> root) throws Exception {
		List<NSObject> objects = new ArrayList<>(List.of(NSObject.fromJavaObject("$null")));
		NSDictionary top = new NSDictionary(), archive = new NSDictionary();
		top.put("root", add(root, objects));
		archive.put("$version", 100000);
		archive.put("$archiver", "NSKeyedArchiver");
		archive.put("$top", top);
		archive.put("$objects", new NSArray(objects.toArray(new NSObject[0])));
		return BinaryPropertyListWriter.writeToArray(archive);
	}

	@SuppressWarnings("unchecked")
	static NSObject add(Object o, List<NSObject> objects) {
		if (o instanceof List) {
			List<NSObject> uids = new ArrayList<>();
			for (Object e : (List<Object>) o)
				uids.add(add(e, objects));
			return new NSArray(uids.toArray(new NSObject[0]));
		}
		if (o instanceof Number)
			return NSObject.fromJavaObject(o);
		int index = objects.size();
		if (o instanceof String) {
			objects.add(NSObject.fromJavaObject(o));
		} else {
			NSDictionary d = new NSDictionary();
			objects.add(d);
			for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet())
				if (!e.getKey().equals("$class"))
					d.put(e.getKey(), add(e.getValue(), objects));
			NSDictionary cls = new NSDictionary();
			String name = (String) ((Map<String, Object>) o).get("$class");
			cls.put("$classname", name);
			cls.put("$classes", new NSArray(NSObject.fromJavaObject(name), NSObject.fromJavaObject("NSObject")));
			d.put("$class", KeyedArchiveReader.intToUID(objects.size()));
			objects.add(cls);
		}
		return KeyedArchiveReader.intToUID(index);
	}

	/** Loads the backups under root as Main does, then lists the first one's summaries as the window does on choosing it. */
	static ArrayList<ScavengerSummary> listChats(File root) throws Exception {
		DecipherChatFileFilter filter = new DecipherChatFileFilter();
		Main.icons = Main.getIcons(Display.getDefault());
		new BackupLoader(new LoadingDialog(Display.getDefault())).loadBackups(filter, root.getAbsolutePath());
		filter.currentUDID = 0L;
		File dir = new File(filter.getBackupPath(0L));
		return filter.generateSummaries(MBDB.readBackupManifest(dir), dir);
	}

	static DecipherChatSummary chat(String title) {
		return (DecipherChatSummary) summaries.stream().filter(s -> s.getTitle().equals(title)).findFirst().get();
	}

	static String read(File f) throws Exception {
		return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
	}

	@Test
	void chatsOfAllThreeAppsAreListed() {
		List<String> titles = new ArrayList<>();
		summaries.forEach(s -> titles.add(s.getTitle() + (s.isEnabled ? "" : " (disabled)")));
		assertEquals(List.of("Deleted Message Data", "Alice", "Dave", "Erin Example", "Family", "Backup Folder Path"), titles);
	}

	@Test
	void chatShowsThreeMessagesAndTheTrialFooter() throws Exception {
		boolean trial = Registration.isTrialForUDID(TestBackup.UDID);
		assertTrue(trial);
		String html = read(chat("Alice").getHTMLForSummary(null, trial, backup, TestBackup.UDID));
		assertTrue(html.contains("Hi from Alice") && html.contains("Me Myself (447700900000@s.whatsapp.net)") && html.contains("Sunset"), html);
		assertTrue(html.contains("<img src=\"") && html.contains("Showing 3 of 5 WhatsApp messages") && html.contains("upgrade://" + TestBackup.UDID), html);
		assertFalse(html.contains("Corner Cafe"));
		String group = read(chat("Family").getHTMLForSummary(null, trial, backup, TestBackup.UDID));
		assertTrue(group.contains("Bob (447700900002)") && group.contains("Carol (447700900003)") && group.contains("Hi both"), group);
	}

	/** Save as the window does: setSaveParameters, then doCustomSave to the folder + getDefaultSaveName(). */
	static File save(DecipherChatSummary chat, DecipherChatSummary.DCSaveType type, long startMs, long endMs, boolean trial) {
		chat.setSaveParameters(type, startMs, endMs);
		File to = new File(tmp.resolve("saved").toFile(), chat.getDefaultSaveName());
		to.getParentFile().mkdirs();
		assertTrue(chat.doCustomSave(to.getPath(), null, trial, backup, TestBackup.UDID));
		return to;
	}

	@Test
	void savedHtmlFolderHoldsThePageAndThePhotoAndOpensOffline() throws Exception {
		File dir = save(chat("Alice"), DecipherChatSummary.DCSaveType.HTML, -1, -1, true);
		assertEquals("Alice WhatsApp", dir.getName());
		String html = read(new File(dir, "Alice.html"));
		assertTrue(new File(dir, "sunset.jpg").length() > 0);
		assertTrue(html.contains("<img src=\"sunset.jpg\"") && html.contains("Hello back"), html);
		assertTrue(html.contains("<a href=\"https://vendor.example/purchase-chat.html\">Showing 3 of 5"), "the chat reader's purchase page: " + html);
		assertTrue(html.contains("Bootstrap v3") && html.contains("jQuery"), "CSS and scripts inline");
	}

	@Test
	void savedPdfHoldsEveryMessage() throws Exception {
		File pdf = save(chat("Alice"), DecipherChatSummary.DCSaveType.PDF, -1, -1, false);
		assertEquals("Alice WhatsApp.pdf", pdf.getName());
		try (PDDocument doc = PDDocument.load(pdf)) {
			String text = new PDFTextStripper().getText(doc);
			for (String t : new String[] {"Hi from Alice", "Hello back", "Read", "Sunset", "Corner Cafe", "See you in spring", "Me Myself"})
				assertTrue(text.contains(t), t + " in " + text);
		}
		try (PDDocument doc = PDDocument.load(save(chat("Family"), DecipherChatSummary.DCSaveType.PDF, -1, -1, false))) {
			String text = new PDFTextStripper().getText(doc);
			assertTrue(text.contains("Carol changed the group name"), "the group event in " + text);
		}
	}

	@Test
	void savedCsvHasARowPerMessageAndTheDateRangeLeavesOutTheRest() throws Exception {
		List<String> rows = Files.readAllLines(save(chat("Alice"), DecipherChatSummary.DCSaveType.CSV, -1, -1, false).toPath());
		assertEquals(6, rows.size(), rows.toString());
		assertTrue(rows.get(2).contains("outgoing") && rows.get(2).contains("Hello back") && rows.get(2).contains("Read"), rows.get(2));
		long janMs = (JAN + 978307200L) * 1000;
		rows = Files.readAllLines(save(chat("Alice"), DecipherChatSummary.DCSaveType.CSV, janMs - 86400000, janMs + 86400000, false).toPath());
		assertEquals(5, rows.size(), rows.toString());
		assertFalse(rows.toString().contains("See you in spring"));
	}

	@Test
	void saveAllWritesAFilePerChat() throws Exception {
		File dir = tmp.resolve("all").toFile();
		dir.mkdirs();
		for (ScavengerSummary s : summaries) {
			if (s instanceof DecipherChatSummary && s.isEnabled) {
				DecipherChatSummary chat = (DecipherChatSummary) s;
				chat.setSaveParameters(DecipherChatSummary.DCSaveType.CSV);
				chat.doCustomSave(chat.getSaveAllFilename(dir.getPath()), null, true, backup, TestBackup.UDID);
			}
		}
		String[] names = dir.list();
		java.util.Arrays.sort(names);
		assertArrayEquals(new String[] {"Alice_WhatsApp_447700900001_s_whatsapp_net.csv", "Dave_WeChat_wxid_dave.csv", "Erin_Example_InstaDM_Erin_Example.csv", "Family_WhatsApp_120363000000000001_g_us.csv"}, names);
		assertTrue(read(new File(dir, names[1])).contains("Ni hao from Dave") && read(new File(dir, names[2])).contains("Insta reply"));
	}

	@Test
	void saveAllFromTheWindowEndsWithOneAnswerAndClosesItsProgress() throws Exception {
		File root = tmp.resolve("window").toFile(), saves = tmp.resolve("window-saves").toFile();
		File plain = testBackup(new File(root, "plain")).write();
		new TestBackup(new File(root, "locked"), "other").add(WA, "ChatStorage.sqlite", new byte[16]).write();
		saves.mkdirs();
		Display display = Display.getDefault();
		Thread canceller = cancelPasswordPrompts();
		DecipherChatFileFilter filter = new DecipherChatFileFilter();
		new BackupLoader(new LoadingDialog(display)).loadBackups(filter, root.getAbsolutePath());
		DecipherChatUI ui = new DecipherChatUI(display) {
			@Override
			protected String getSavePath() {
				return saves.getPath();
			}
		};
		ui.updateWithDeviceInfo(filter);
		ui.refreshAllFromPDB();
		ui.show();
		try {
			// the password of the locked backup is not given: nothing is saved and the progress closes
			choose(ui, filter, "locked");
			ui.getAllConvosListener(DecipherChatSummary.DCSaveType.CSV).widgetSelected(null);
			pumpUntil(display, () -> !shellTitles(display).contains("Save All"));
			// the plain backup is moved away after its chats are listed: the save fails, and says only that
			choose(ui, filter, "plain");
			ui.updateWithChosenDevice(ui.getSelectedUDID());
			pumpUntil(display, () -> ui.mySummaryList.getItemCount() > 0 && !shellTitles(display).contains("Please Wait"));
			FileUtils.deleteDirectory(plain);
			ui.getAllConvosListener(DecipherChatSummary.DCSaveType.CSV).widgetSelected(null);
			pumpUntil(display, () -> shellTitles(display).contains("Cannot Save") && !shellTitles(display).contains("Save All"));
			assertFalse(shellTitles(display).contains("Success!"), shellTitles(display).toString());
			assertEquals(0, saves.list().length);
		} finally {
			canceller.interrupt();
			for (org.eclipse.swt.widgets.Shell s : display.getShells())
				s.dispose();
		}
	}

	static void choose(DecipherChatUI ui, DecipherChatFileFilter filter, String name) throws Exception {
		for (int i = 0; i < ui.sortedDevices.size(); i++)
			if (new File(filter.getBackupPath((Long) ui.sortedDevices.get(i))).getName().equals(name))
				ui.myBackupsList.select(i);
		pumpUntil(ui.myBackupsList.getDisplay(), () -> ui.myBackupsList.getSelection()[0].getData() != null);
	}

	static List<String> shellTitles(Display display) {
		List<String> titles = new ArrayList<>();
		for (org.eclipse.swt.widgets.Shell s : display.getShells())
			if (!s.isDisposed() && s.isVisible())
				titles.add(s.getText());
		return titles;
	}

	static void pumpUntil(Display display, java.util.function.BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "still open: " + shellTitles(display));
			if (!display.readAndDispatch())
				Thread.sleep(20);
		}
	}

	/** Answers each backup password prompt as Cancel does (closing it), until interrupted. */
	static Thread cancelPasswordPrompts() {
		Thread t = new Thread(() -> {
			try {
				while (true) {
					for (java.awt.Window w : java.awt.Window.getWindows())
						if (w instanceof javax.swing.JDialog && w.isShowing())
							javax.swing.SwingUtilities.invokeLater(w::dispose);
					Thread.sleep(100);
				}
			} catch (InterruptedException stop) {
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Test
	void backupPathPageNamesTheFolder() throws Exception {
		ScavengerHTMLSummary path = (ScavengerHTMLSummary) summaries.get(summaries.size() - 1);
		String html = read(path.getHTMLForSummary(null, true, backup, TestBackup.UDID));
		assertTrue(html.contains(backup.getAbsolutePath()) && html.contains("display://" + backup.getAbsolutePath()), html);
	}

	@Test
	void backupWithoutManifestIsReadByHashedNamesAndItsLossIsShown() throws Exception {
		File other = tmp.resolve("nomanifest").toFile();
		File raw = testBackup(new File(other, "raw")).write();
		new File(raw, "Manifest.db").delete();
		ArrayList<ScavengerSummary> list = listChats(other);
		List<String> titles = new ArrayList<>();
		list.forEach(s -> titles.add(s.getTitle()));
		assertEquals(List.of("Deleted Message Data", "Alice", "Erin Example", "Family", "Backup Folder Path"), titles);
		DecipherChatSummary alice = (DecipherChatSummary) list.get(1);
		assertTrue(read(alice.getHTMLForSummary(null, true, raw, TestBackup.UDID)).contains("<img src=\""), "the photo is found too");
		FileUtils.deleteDirectory(raw);
		assertTrue(read(alice.getHTMLForSummary(null, true, raw, TestBackup.UDID)).contains("has been moved or deleted"));
	}
}
