/*
 * Renders one WhatsApp chat session from a backup's chat database, either as an HTML page or
 * through a DecipherChatWriter export. Both generateHTML and generateExport call generate, which
 * opens a decrypted copy of the database, queries the session's messages in date order together
 * with their group-member and media rows, and turns each row into an event label or a message with
 * media or link items. The constructor's chat-storage record, file list, session id and group flag
 * are shared by the lookup helpers and generate. In trial mode every row is counted but only the
 * first rows up to the limit are written.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class WhatsAppSummary extends DecipherChatSummary {

	private MBDB.Record myChatStorage;
	private HashRecordList myFiles;
	private long mySessionID;
	private boolean isGroup;

	public WhatsAppSummary(File backupFolder, MBDB.Record chatStorage, MBDB.Record contacts, HashRecordList files,
			String name, String cid, long sid, String thumb, DecipherChatFileFilter.SelfInfo selfInfo) {
		super(name, cid, thumb, selfInfo);
		myChatStorage = chatStorage;
		myFiles = files;
		mySessionID = sid;
		// Group chat ids end in "@g.us"; generate uses this flag to choose per-member sender
		// labels and to add the sender to event labels.
		isGroup = cid.endsWith("@g.us");
		// group senders are labelled with their own number, not the group's
		if (isGroup) shortContactID = null;
		// The summary is disabled when the chat database file cannot be found in the backup
		// folder.
		isEnabled = Util.findRecordInBackup(backupFolder, chatStorage) != null;
	}

	public String getImageName() {
		return "whatsapp.png";
	}

	public String getLoadingMessage() {
		return "Formatting WhatsApp History...";
	}

	public String getDefaultSaveNameApp() {
		return "WhatsApp";
	}

	@Override
	public void setSaveParameters(DCSaveType type, long start, long end) {
		// generate compares the stored range bounds directly with ZMESSAGEDATE in SQL, so they
		// must be on the same time scale.
		setSaveParametersInAppleSeconds(type, start, end);
	}

	@Override
	public File generateHTML(File htmlTempFile, boolean forSave, Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
		try {
			BufferedWriter htmlWriter = setupDecipherChatWriter(htmlTempFile, forSave);

			int limit = 3;
			// The returned total counts every message in the session, including those the trial
			// limit skipped, so the footer can report how many were left out.
			int total = generate(htmlWriter, null, backupFolder, keybag, limit, trial, htmlTempFile, forSave);

			writeTrialFooter(htmlWriter, limit, "WhatsApp messages", total, actualUDID, trial, forSave, "whatsapp");

			closeBootstrapHeadersAndWriter(htmlWriter);
			return htmlTempFile;
		} catch (CrashReporter.BackupDeletedException bde) {
			// generate throws this when the chat database is not in the backup.
			return getHTMLForDissapeared(backupFolder.getAbsolutePath());
		}
	}

	@Override
	public void generateExport(DecipherChatWriter dcWriter, Keybag keybag, boolean trial, File backupFolder) throws Exception {
		generate(null, dcWriter, backupFolder, keybag, 3, trial, null, true);
	}

	/** A file of the chat database's domain, with or without a manifest. */
	private MBDB.Record findRecord(File backupFolder, String path) {
		// With a manifest file list, the record is looked up there; without one, the raw backup
		// files are searched instead.
		if (myFiles != null) return myFiles.findRecord(myChatStorage.domain, path);
		return ScavengerSummary.searchRawFiles(backupFolder, myChatStorage.domain, path);
	}

	/** Media paths are relative to Message/ (shared container) or Library/ (old app domain). */
	private MBDB.Record findMedia(File backupFolder, String path) {
		if (path == null) return null;
		// For example, "Media/a.jpg" is tried as "Message/Media/a.jpg", then as
		// "Library/Media/a.jpg".
		MBDB.Record r = findRecord(backupFolder, "Message/" + path);
		return (r != null) ? r : findRecord(backupFolder, "Library/" + path);
	}

	/**
	 * Codes other than 1, 6 and 8 give null, so no status is shown.
	 */
	private static String statusString(int status) {
		switch (status) {
			case 1: return "Sent";
			case 6: return "Delivered";
			case 8: return "Read";
			default: return null;
		}
	}

	/** Writes the session's messages to dcWriter, or as HTML to theWriter when dcWriter is null; returns how many there are. */
	public int generate(BufferedWriter theWriter, DecipherChatWriter dcWriter, File backupFolder,
			Keybag keybag, int limit, boolean isTrial, File htmlTempFile, boolean forSave) throws IOException {
		try {
			// The WAL record, when found, is copied beside the database copy so that its pages are
			// read as well.
			Connection conn = SqliteJDBC.connectToDB(myChatStorage, findRecord(backupFolder, myChatStorage.path + "-wal"), backupFolder, keybag);
			if (conn == null) throw new CrashReporter.BackupDeletedException();

			String dateRangeString = "";
			// A bound of zero or less means that side of the range is open.
			if (_dateRangeStart > 0) dateRangeString += " AND m.ZMESSAGEDATE >= " + _dateRangeStart;
			if (_dateRangeEnd > 0) dateRangeString += " AND m.ZMESSAGEDATE <= " + _dateRangeEnd;
			PreparedStatement stmt = conn.prepareStatement("SELECT m.ZMESSAGEDATE, m.ZISFROMME, m.ZMESSAGETYPE, m.ZMESSAGESTATUS, m.ZTEXT, "
					+ "g.ZMEMBERJID, g.ZCONTACTNAME, m.ZPUSHNAME, m.ZFROMJID, i.ZMEDIALOCALPATH, i.ZTHUMBNAILLOCALPATH, i.ZTITLE, "
					+ "i.ZMEDIAURL, i.ZLATITUDE, i.ZLONGITUDE, i.ZVCARDNAME FROM ZWAMESSAGE m "
					+ "LEFT JOIN ZWAGROUPMEMBER g ON g.Z_PK = m.ZGROUPMEMBER LEFT JOIN ZWAMEDIAITEM i ON i.Z_PK = m.ZMEDIAITEM "
					+ "WHERE m.ZCHATSESSION = ?" + dateRangeString + " ORDER BY m.ZMESSAGEDATE");
			stmt.setLong(1, mySessionID);
			ResultSet rs = stmt.executeQuery();

			int total = 0;
			String lastMonth = null;
			DateFormat shortFormatter = getShortDateFormatter();
			DateFormat monthFormatter = new SimpleDateFormat("yyyy-MM");
			while (rs.next()) {
				// Counting happens before the trial check, so with limit 3 and ten rows, three are
				// written and 10 is returned.
				total++;
				if (isTrial && total > limit) continue;

				long datelong = rs.getLong(1);
				boolean fromMe = rs.getInt(2) == 1;
				int type = rs.getInt(3);
				String text = SqliteJDBC.getEmojiSafeString(rs, 5);
				String title = SqliteJDBC.getEmojiSafeString(rs, 12);

				String month = monthFormatter.format(new Date(PDB.normalizedTimestamp(datelong) * 1000));
				// A month split is written only in export mode, between consecutive written
				// messages whose yyyy-MM differs, e.g. 2020-01 then 2020-02.
				if (lastMonth != null && !month.equals(lastMonth) && dcWriter != null) dcWriter.writeDecipherChatMonthSplit();
				lastMonth = month;

				// the sender: a group member's name and number, else the chat partner
				String sender = displayName;
				if (isGroup) {
					String jid = rs.getString(6);
					// The member's JID falls back to the message's sender JID, and the contact
					// name falls back to the push name; with both present, the label reads "name
					// (trimmed JID)".
					if (jid == null) jid = rs.getString(9);
					String name = SqliteJDBC.getEmojiSafeString(rs, 7);
					if (name == null) name = SqliteJDBC.getEmojiSafeString(rs, 8);
					sender = (name == null) ? trimWhatsAppAddress(jid) : (jid == null) ? name : name + " (" + trimWhatsAppAddress(jid) + ")";
				}

				// 6 = group event, 10 = system message (calls, security code changes)
				if (type == 6 || type == 10) {
					String label = (text != null) ? text : (type == 6) ? "Group update" : "System message";
					// Only events caused by other members of a group get the sender appended.
					if (isGroup && sender != null && !fromMe) label += " (" + sender + ")";
					if (dcWriter != null) dcWriter.writeDecipherChatEventLabel(shortFormatter, datelong, label);
					else writeDecipherChatEventLabel(theWriter, shortFormatter, datelong, label);
					continue;
				}

				ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
				ArrayList<LinkedMediaItem> linkedItems = new ArrayList<LinkedMediaItem>();
				// Type 0 is plain text; 14, 5, 4 and 7 get fixed handling, and any other type is
				// treated as a media attachment. For example, a location at 1.5, 2.0 with no title
				// is labelled "Location: 1.5, 2.0".
				if (type == 14) {
					text = "This message was deleted";
				} else if (type == 5) {
					double lat = rs.getDouble(14), lon = rs.getDouble(15);
					linkedItems.add(new LinkedMediaItem("https://maps.google.com/?q=" + lat + "," + lon,
							(title != null) ? title : "Location: " + lat + ", " + lon));
				} else if (type == 4) {
					linkedItems.add(new LinkedMediaItem(null, "Contact: " + SqliteJDBC.getEmojiSafeString(rs, 16)));
				} else if (type == 7) {
					String url = rs.getString(13);
					if (url != null) linkedItems.add(new LinkedMediaItem(url, title));
				} else if (type != 0) {
					MBDB.Record full = findMedia(backupFolder, rs.getString(10));
					MBDB.Record thumb = findMedia(backupFolder, rs.getString(11));
					if (full != null || thumb != null) {
						// When the full file is missing, the thumbnail is also used as the main
						// record.
						mediaItems.add(new MediaItem(title, (full != null) ? full : thumb, thumb));
					} else {
						linkedItems.add(new LinkedMediaItem(null, (title != null) ? title : "Attachment not in backup"));
					}
				}

				// Delivery status applies only to messages sent by the device owner.
				String status = fromMe ? statusString(rs.getInt(4)) : null;
				if (dcWriter != null) {
					dcWriter.writeDecipherChatMessage(shortFormatter, datelong, fromMe, sender, selfInfo.name,
							selfInfo.id, status, text, mediaItems, linkedItems, backupFolder, keybag);
				} else {
					writeDecipherChatMessage(theWriter, shortFormatter, datelong, fromMe, sender, selfInfo.name,
							selfInfo.id, status, text, mediaItems, linkedItems, backupFolder, htmlTempFile, forSave, keybag);
				}
			}
			rs.close();
			stmt.close();
			conn.close();
			return total;
		} catch (SQLException sqle) {
			// SQL failures are rethrown unchecked, so they pass through callers that only handle
			// IOException.
			throw new RuntimeException(sqle);
		}
	}
}
