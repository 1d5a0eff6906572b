import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Deleted records carved out of free space: the text-message program's Recover, WhatsApp's "Deleted Message Data", the backup browser's "Deleted Notes". */
class RecoveryTest {
	@TempDir
	static Path tmp;
	static PDB pdb;
	static String did;

	static final String UDID = "RECOVERYTEST0000000000000000000000000001";
	static final long JAN = 600350400L; // 2020-01-10 12:00 UTC, Apple seconds
	/**
	 * Ends in a space, so the recovered text is compared with LONG.trim().
	 */
	static final String LONG = "Newest text, deleted from the top of the page " + "and long enough for no gap in between. ".repeat(15);

	/** An SQLite file made by these statements with deleted rows left in its free space (as iOS leaves them). */
	static byte[] sqlite(String... sql) throws Exception {
		// Each call gets its own file in tmp, so no two calls write into the same database.
		File f = File.createTempFile("carve", ".sqlite", tmp.toFile());
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f); Statement s = c.createStatement()) {
			// With secure_delete off, SQLite leaves deleted cells in free space instead of zeroing
			// them, and carving depends on that.
			s.executeUpdate("PRAGMA secure_delete=OFF");
			for (String q : sql)
				s.executeUpdate(q);
		}
		// Read after the connection is closed, so the bytes are those of the finished file.
		return Files.readAllBytes(f.toPath());
	}

	static String msg(int id, String text, int handle, long date, int fromMe) {
		// The date gets nine zeros appended, turning seconds into the stored nanoseconds: JAN + 60
		// becomes 600350460000000000.
		return "INSERT INTO message(ROWID, guid, text, handle_id, service, account, date, is_from_me) VALUES(" + id + ", '"
			+ String.format("1C3E8B52-0F4D-4A4B-9E21-%012d", id) + "', '" + text + "', " + handle + ", 'SMS', 'p:+15550100000', " + date + "000000000, " + fromMe + ")";
	}

	/** The text-message program loading a backup whose sms.db had texts deleted, one read again (an old copy left), the newest deleted last. */
	@BeforeAll
	static void loadSmsBackup() throws Exception {
		// The read update rewrites message 1 and leaves an old copy. Messages 2 and 3 are deleted,
		// and 5 is added and deleted last. Only 1 and 4 stay joined to the chat.
		byte[] sms = sqlite("CREATE TABLE handle(ROWID INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT NOT NULL, country TEXT, service TEXT NOT NULL)",
			"CREATE TABLE chat(ROWID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, chat_identifier TEXT)",
			"CREATE TABLE chat_handle_join(chat_id INTEGER, handle_id INTEGER)",
			"CREATE TABLE chat_message_join(chat_id INTEGER, message_id INTEGER, message_date INTEGER)",
			"CREATE TABLE attachment(ROWID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, filename TEXT, mime_type TEXT, transfer_name TEXT)",
			"CREATE TABLE message_attachment_join(message_id INTEGER, attachment_id INTEGER)",
			"CREATE TABLE message(ROWID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT UNIQUE NOT NULL, text TEXT, replace INTEGER DEFAULT 0,"
				+ " service_center TEXT, handle_id INTEGER DEFAULT 0, subject TEXT, country TEXT, attributedBody BLOB, version INTEGER DEFAULT 0,"
				+ " type INTEGER DEFAULT 0, service TEXT, account TEXT, account_guid TEXT, error INTEGER DEFAULT 0, date INTEGER, date_read INTEGER,"
				+ " date_delivered INTEGER, is_delivered INTEGER DEFAULT 0, is_finished INTEGER DEFAULT 0, is_emote INTEGER DEFAULT 0,"
				+ " is_from_me INTEGER DEFAULT 0, is_empty INTEGER DEFAULT 0, is_read INTEGER DEFAULT 0, destination_caller_id TEXT,"
				+ " expressive_send_style_id TEXT, balloon_bundle_id TEXT, was_downgraded INTEGER DEFAULT 0)",
			"INSERT INTO handle VALUES(1, '+15550101234', 'us', 'SMS'), (2, 'bob@example.com', 'us', 'iMessage')",
			msg(1, "Read later, still here", 1, JAN, 0), msg(2, "My deleted reply to Alice", 1, JAN + 60, 1),
			msg(3, "A deleted note from Bob", 2, JAN + 120, 0), msg(4, "Hi from Alice, still here", 1, JAN + 180, 0),
			"INSERT INTO chat VALUES(1, 'SMS;-;+15550101234', '+15550101234')", "INSERT INTO chat_handle_join VALUES(1, 1)",
			"INSERT INTO chat_message_join(chat_id, message_id) VALUES(1, 1), (1, 4)",
			"UPDATE message SET date_read=" + (JAN + 240) + "000000000, is_read=1 WHERE ROWID=1",
			"DELETE FROM message WHERE ROWID IN (2, 3)", msg(5, LONG, 1, JAN + 300, 0), "DELETE FROM message WHERE ROWID=5");
		File dir = tmp.resolve("sms").toFile();
		TestBackup b = new TestBackup(new File(dir, "device"), null).add("HomeDomain", "Library/SMS/sms.db", sms);
		// Set so the device can be found by this UDID below.
		b.info.put("Unique Identifier", UDID);
		b.write();
		pdb = new PDB();
		Main.icons = Main.getIcons(Display.getDefault());
		new BackupLoader(new LoadingDialog(Display.getDefault())).loadBackups(pdb, dir.getPath());
		// did stays null if no loaded device has this UDID.
		for (Object d : pdb.loadDeviceInfo().values())
			if (UDID.equals(((Map<?, ?>) d).get("udid")))
				did = ((Map<?, ?>) d).get("did").toString();
	}

	/** Recover (the menu item's aggressive flag): the messages and the fragments found. */
	static ArrayList<PDB.RecoveredMessage>[] recover(boolean aggressive) {
		@SuppressWarnings("unchecked")
		ArrayList<PDB.RecoveredMessage>[] r = pdb.getLostMessagesForDevice(did, new PDB.LostMessageProgress() {
			// Progress is ignored; only the result arrays are checked.
			public void progressTotal(int total) {}
			public void progressSelection(int selection) {}
		}, aggressive);
		// Index 0 holds the recovered messages and index 1 the fragments.
		return r;
	}

	static PDB.RecoveredMessage find(List<PDB.RecoveredMessage> l, String start) {
		// Returns null when no recovered message starts with this text; the tests use that for
		// "not found".
		return l.stream().filter(m -> m.message.startsWith(start)).findFirst().orElse(null);
	}

	@Test
	void recoverFindsDeletedTextsWithSenderDateAndDirection() {
		ArrayList<PDB.RecoveredMessage>[] r = recover(false);
		PDB.RecoveredMessage reply = find(r[0], "My deleted reply"), bob = find(r[0], "A deleted note"), read = find(r[0], "Read later");
		// The handle '+15550101234' comes back without its plus sign.
		assertEquals("15550101234", reply.name);
		assertFalse(reply.incoming);
		// realDate is back in seconds: 600350460000000000 nanoseconds is JAN + 60.
		assertEquals(JAN + 60, reply.realDate);
		// False because the row is gone from the live table; compare the read message below.
		assertFalse(reply.inMainLog);
		assertEquals("bob@example.com", bob.name);
		assertTrue(bob.incoming);
		assertTrue(read.inMainLog, "an old copy of a message still in the log");
		assertNull(find(r[0], "Hi from Alice"), "live rows are not carved");
		assertNull(find(r[0], "Newest text"), "the unallocated gap is only read when aggressive");
		// There are no fragments without the aggressive flag.
		assertTrue(r[1].isEmpty());
	}

	@Test
	void aggressiveRecoverAlsoReadsTheUnallocatedGap() {
		PDB.RecoveredMessage newest = find(recover(true)[0], "Newest text");
		assertEquals(LONG.trim(), newest.message);
		assertEquals(JAN + 300, newest.realDate);
		assertTrue(newest.incoming);
	}

	@Test
	void whatsAppDeletedMessageDataShowsEachDeletedMessageOnceUnderItsChat() throws Exception {
		String alice = "447700900001@s.whatsapp.net", group = "120363000000000001@g.us";
		String cols = "Z_ENT, Z_OPT, ZISFROMME, ZMESSAGESTATUS, ZMESSAGETYPE, ZCHATSESSION, ZMESSAGEDATE, ZFROMJID, ZPUSHNAME, ZSTANZAID, ZTEXT, ZTOJID";
		byte[] chats = sqlite("CREATE TABLE ZWACHATSESSION (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, ZGROUPINFO INTEGER, ZLASTMESSAGEDATE TIMESTAMP, ZCONTACTJID VARCHAR, ZPARTNERNAME VARCHAR)",
			"CREATE TABLE ZWAMESSAGE ( Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZCHILDMESSAGESDELIVEREDCOUNT INTEGER, ZDOCID INTEGER, ZFLAGS INTEGER,"
				+ " ZGROUPEVENTTYPE INTEGER, ZISFROMME INTEGER, ZMESSAGEERRORSTATUS INTEGER, ZMESSAGESTATUS INTEGER, ZMESSAGETYPE INTEGER, ZSORT INTEGER,"
				+ " ZSTARRED INTEGER, ZCHATSESSION INTEGER, ZGROUPMEMBER INTEGER, ZMEDIAITEM INTEGER, ZMESSAGEINFO INTEGER, ZPARENTMESSAGE INTEGER,"
				+ " ZMESSAGEDATE TIMESTAMP, ZSENTDATE TIMESTAMP, ZFROMJID VARCHAR, ZMEDIASECTIONID VARCHAR, ZPHASH VARCHAR, ZPUSHNAME VARCHAR,"
				+ " ZSTANZAID VARCHAR, ZTEXT VARCHAR, ZTOJID VARCHAR )",
			"INSERT INTO ZWACHATSESSION VALUES (1, 4, NULL, 0, '" + alice + "', 'Alice'), (2, 4, 1, 0, '" + group + "', 'Family')",
			"INSERT INTO ZWAMESSAGE (" + cols + ") VALUES (9, 1, 0, 0, 0, 1, 695044800.5, '" + alice + "', 'Alice', '3A1F6C0E8B2D4A9F7E11', 'Deleted hello from Alice', NULL),"
				+ " (9, 1, 1, 8, 0, 1, 695044860.5, NULL, NULL, '3EB0C767D26A1D7A3F2A', 'Meet me at 5', '" + alice + "'),"
				+ " (9, 1, 0, 0, 0, 2, 695044920.5, '" + group + "', 'Bob', 'BAE5F1C2D3E4A5B6', 'Bob says hi', NULL),"
				+ " (9, 1, 0, 0, 0, 1, 695044980.5, '" + alice + "', 'Alice', '3A1F6C0E8B2D4A9F7E12', 'Alive and well', NULL)",
			"UPDATE ZWAMESSAGE SET ZMESSAGESTATUS=13, Z_OPT=300 WHERE ZTEXT='Alive and well'", // a rewritten cell leaves an old copy
			"UPDATE ZWAMESSAGE SET ZMESSAGESTATUS=1000 WHERE ZTEXT='Deleted hello from Alice'", // and so does one deleted later
			"DELETE FROM ZWAMESSAGE WHERE ZTEXT <> 'Alive and well'");
		File dir = tmp.resolve("wa").toFile();
		// Stored under WA_SHARED_DOMAIN so the chat filter finds the database.
		new TestBackup(new File(dir, "device"), null).add(DecipherChatFileFilter.WA_SHARED_DOMAIN, "ChatStorage.sqlite", chats).write();
		DecipherChatFileFilter filter = new DecipherChatFileFilter();
		new BackupLoader(new LoadingDialog(Display.getDefault())).loadBackups(filter, dir.getPath());
		filter.currentUDID = 0L;
		File backup = new File(filter.getBackupPath(0L));
		// get() throws if no summary of that title was made, which fails the test.
		ScavengerSummary s = filter.generateSummaries(MBDB.readBackupManifest(backup), backup).stream().filter(x -> x.getTitle().equals("Deleted Message Data")).findFirst().get();
		assertTrue(s.isEnabled);
		String html = Files.readString(((ScavengerHTMLSummary) s).getHTMLForSummary(null, true, backup, TestBackup.UDID).toPath(), StandardCharsets.UTF_8);
		for (String p : List.of("incoming message data from: " + alice + "</h4></div><div class=\"panel-body\">Delet",
				"outgoing message data to: " + alice + "</h4></div><div class=\"panel-body\">Meet ", "group message data with: " + group + "</h4></div><div class=\"panel-body\">Bob s"))
			assertTrue(html.contains("Possible " + p + "...please register and activate to see this message text!"), p);
		// Four parts mean three panels: the three deleted messages, and not the old copy of the
		// live one.
		assertEquals(4, html.split("panel-title\">Possible").length, "each deleted message once, no live one");
	}

	@Test
	void deletedNotesShowsTheDeletedNotesHtml() throws Exception {
		// The deleted body mixes an entity, an accented letter and a surrogate pair, and all must
		// come back unchanged.
		String gone = "<div>Shopping list</div><div>milk, eggs &amp; caf\u00e9 \ud83d\ude00</div>", kept = "<div>Kept note</div><div>still in Notes</div>";
		// Body 3 is over 8100 characters (27 × 300), more than one default 4096-byte page, so it
		// spills onto overflow pages.
		byte[] notes = sqlite("CREATE TABLE ZNOTE ( Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZBODY INTEGER, ZCREATIONDATE TIMESTAMP, ZTITLE VARCHAR )",
			"CREATE TABLE ZNOTEBODY ( Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZOWNER INTEGER, ZCONTENT VARCHAR, ZEXTERNALCONTENTREF VARCHAR, ZEXTERNALREPRESENTATION BLOB )",
			"INSERT INTO ZNOTE VALUES (1, 8, 1, 1, 6e8, 'Shopping list'), (2, 8, 1, 2, 6e8, 'Kept note'), (3, 8, 1, 3, 6e8, 'Trip')",
			"INSERT INTO ZNOTEBODY VALUES (1, 7, 1, 1, '" + gone + "', NULL, NULL), (2, 7, 1, 2, '" + kept + "', NULL, NULL), (3, 7, 1, 3, '<div>Trip</div>" + "<div>Day by day plans</div>".repeat(300) + "', NULL, NULL)",
			"UPDATE ZNOTEBODY SET Z_OPT=1000 WHERE Z_PK=2", "DELETE FROM ZNOTEBODY WHERE Z_PK IN (1, 3)", "DELETE FROM ZNOTE WHERE Z_PK IN (1, 3)");
		File dir = new TestBackup(tmp.resolve("notes").toFile(), null).add("HomeDomain", "Library/Notes/notes.sqlite", notes).write();
		ScavengerSummary s = new ScavengerFileFilter().generateSummaries(MBDB.readBackupManifest(dir), dir).stream().filter(x -> x.getTitle().equals("Deleted Notes")).findFirst().get();
		String html = Files.readString(((ScavengerHTMLSummary) s).getHTMLForSummary(null, true, dir, TestBackup.UDID).toPath(), StandardCharsets.UTF_8);
		assertTrue(html.contains(gone), html);
		assertTrue(html.contains("<div>Trip</div><div>Day by day plans</div>"), "the page-sized start of a note spilling onto freed pages");
		assertFalse(html.contains("Kept note"));
	}
}
