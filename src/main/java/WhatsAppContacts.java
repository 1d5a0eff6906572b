/*
 * Reads cached contact data from the messaging app's ChatStorage.sqlite in a device backup and
 * writes it to a temporary HTML page. The constructor finds the database and its -wal record and
 * enables the summary only when the database's backing file exists. getHTMLForSummary then writes
 * three sections in order: push names with ids, ids in the profile picture cache, and group member
 * change lists.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

@SuppressWarnings("restriction")
public class WhatsAppContacts extends ScavengerHTMLSummary {
	
	private MBDB.Record whatsAppChatDB;
	/**
	 * Write-ahead log record passed to connectToDB with the main database; may be null.
	 */
	private MBDB.Record whatsAppChatDB_wal;
	
	public WhatsAppContacts(HashRecordList hmbdb, File backupFolder) {
		if (hmbdb != null) {
			whatsAppChatDB = hmbdb.findRecord("AppDomainGroup-group.net.whatsapp.WhatsApp.shared", "ChatStorage.sqlite");
			whatsAppChatDB_wal = hmbdb.findRecord("AppDomainGroup-group.net.whatsapp.WhatsApp.shared", "ChatStorage.sqlite-wal");
			
			if (whatsAppChatDB != null) {
				File backingFile = Util.findRecordInBackup(backupFolder, whatsAppChatDB);
				// With no record list or no database record, isEnabled keeps its inherited value.
				isEnabled = (backingFile != null && backingFile.exists());
			}
		}
	}
	
	public String getTitle() {
		return "WhatsApp Cached Contact Info";
	}
	
	public String getImageName() {
		return "whatsapp.png";
	}
	
	public String getLoadingTitle() {
		return "Accessing Contacts Data";
	}
	
	public String getLoadingMessage() {
		return "Reading contacts...";
	}
	
	public String getDefaultSaveName() {
		return "whatsapp.html";
	}
	
	// escapes text from the database before it is written into the HTML page
	private static String escapeHtml(String s) {
		if (s == null) return s;
		// Ampersand goes first so later entities are not escaped again: < becomes &lt;, not
		// &amp;lt;.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	@Override
	public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
		try {
			int limit = 3;
			int total = 0;
			File htmlTempFile = File.createTempFile("contacts", ".html");
			htmlTempFile.deleteOnExit();
			String title = "Decipher Backup Browser Contacts";
			BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, title);
			htmlWriter.write("<br/><br/>");
			
			// With no connection the page gets only its header and closing tags.
			Connection whatsAppConn = SqliteJDBC.connectToDB(whatsAppChatDB, whatsAppChatDB_wal, backupFolder, keybag);
			if (whatsAppConn != null) {
				// One statement runs all three queries in turn, each result set closed before the
				// next.
				Statement stmt = whatsAppConn.createStatement();
				ResultSet profilePushnames = stmt.executeQuery("select ZJID, ZPUSHNAME from ZWAPROFILEPUSHNAME");
				htmlWriter.write("<h2>Display Name Info</h2>");
				while (profilePushnames.next()) {
					htmlWriter.write("<p><strong>");
					htmlWriter.write(escapeHtml(profilePushnames.getString(2)));//push name
					htmlWriter.write("</strong><br/>");
					htmlWriter.write(escapeHtml(profilePushnames.getString(1)));//jid
					htmlWriter.write("</p>");
					total++;
				}
				
				profilePushnames.close();
				
				ResultSet profilePictures = stmt.executeQuery("select ZJID from ZWAPROFILEPICTUREITEM order by ZJID");
				htmlWriter.write("<h2>Profiles Cache</h2>");
				while (profilePictures.next()) {
					htmlWriter.write("<p>");
					htmlWriter.write(escapeHtml(profilePictures.getString(1)));//jid
					htmlWriter.write("</p>");
					total++;
				}
				
				profilePictures.close();

				// Each row's member list is written as one string, not split per id.
				ResultSet groupChanges = stmt.executeQuery("select ZMEMBERJIDS from ZWAGROUPMEMBERSCHANGE");
				htmlWriter.write("<h2>Group Change Cache</h2>");
				while (groupChanges.next()) {
					htmlWriter.write("<p>");
					htmlWriter.write(escapeHtml(groupChanges.getString(1)));//jid
					htmlWriter.write("</p>");
					total++;
				}
				
				groupChanges.close();
			}
			
			closeBootstrapHeadersAndWriter(htmlWriter);

			return htmlTempFile;
		} catch (Exception e) {
			// Any failure, including SQL errors, becomes an unchecked exception and no file is
			// returned.
			throw new RuntimeException(e);
		}
	}
}
