/*
 * Finds the chat app's accounts in a device backup's record list, builds one summary per
 * conversation table in each account's MM.sqlite, and renders a conversation's messages as HTML or
 * through a DecipherChatWriter. generateWeChatSummaries filters records to the app's two domains
 * and collects account hashes from database paths and the shared preferences plist. It hands each
 * hash to addWeChatSummariesWithMD5, which fills in names from mmsetting.archive and the contact
 * database. setSaveParameters sets the date window, and generateHTML or generateExport then call
 * generate, which queries the rows and attaches media files found by path.
 */
import com.dd.plist.NSObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.commons.io.FilenameUtils;

@SuppressWarnings("restriction")
public class WeChatSummary extends DecipherChatSummary {
	
	/**
	 * Conversation table of the form Chat_<contact hash>; generate queries it and strips the
	 * prefix to get the hash used in media folder paths.
	 */
	String myConvoTableName;

	/**
	 * Records limited to the app's two domains, shared by every summary built in one scan;
	 * generate looks up the database and media files here.
	 */
	HashRecordList wechatFiles;
	
	/**
	 * Suffix after Documents/<account hash> that marks an account's message database.
	 */
	private final static String WECHAT_DB = "/DB/MM.sqlite";
	
	public WeChatSummary(String displayName, String oUsername, 
			String tableName, DecipherChatFileFilter.SelfInfo selfInfo, HashRecordList theMBDB) {
		super(displayName, oUsername, null, selfInfo);
		myConvoTableName = tableName;
		wechatFiles = theMBDB;
		isEnabled = true;
	}
	
	public String getImageName() {
		return "wechat.png";
	}
	
	public String getLoadingMessage() {
		return "Formatting WeChat History...";
	}

	public String getDefaultSaveNameApp() {
		return "WeChat";
	}
	
	/**
	 * Folder and extensions for one media kind; generate adds an item only when both the thumbnail
	 * and the full file exist for a message.
	 */
	private static class WeChatMediaTemplate {
		public String folderName;
		public String thumbExt;
		public String fullExt;
		public WeChatMediaTemplate(String fn, String te, String fe) {
			folderName = fn;
			thumbExt = te;
			fullExt = fe;
		}
	}
	
	/**
	 * The hash is assigned only in the constructors, so later setID or setName calls on this
	 * object do not change which database generate opens.
	 */
	static class WeChatSelfInfo extends DecipherChatFileFilter.SelfInfo {
		public String md5;
		
		public WeChatSelfInfo(NSObject nameObj, NSObject idObj) {
			super(nameObj, idObj);
			// Same hash generateWeChatSummaries computes from the id to drop this account from its
			// list of path-derived hashes.
			md5 = WeChatUtil.getMD5HashOf(id);
		}
		
		public WeChatSelfInfo(String md5Only) {
			// The cast selects the NSObject overload over the String one; name and id stay unset
			// unless addWeChatSummariesWithMD5 reads them from mmsetting.archive.
			super((NSObject)null, null);
			md5 = md5Only;
		}
	}
	
	/**
	 * Both entries are checked for every message row, so one message can carry an image and a
	 * video item.
	 */
	private final static WeChatMediaTemplate[] mediaFolders = {
		new WeChatMediaTemplate("/Img/", ".pic_thum", ".pic"),
		new WeChatMediaTemplate("/Video/", ".video_thum", ".mp4")
	};
	
	@Override
	public void setSaveParameters(DCSaveType type, long start, long end) {
		_currentSaveType = type;
		//convert dates from milliseconds to seconds
		if (start > 0L) {
			_dateRangeStart = start / 1000; 
		} else {
			_dateRangeStart = start;
		}
		if (end > 0L) {
			_dateRangeEnd = end / 1000;
		} else {
			_dateRangeEnd = end;
		}
	}
	
	@Override
	public File generateHTML(File htmlTempFile, boolean forSave, Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
		try {
			BufferedWriter htmlWriter = setupDecipherChatWriter(htmlTempFile, forSave);
			
			// Trial output writes only the first three messages, while generate still counts every
			// matching row; both numbers go to writeTrialFooter.
			int limit = 3;
			int total = generate(htmlWriter, null, 
					DCSaveType.HTML, backupFolder, keybag, limit, trial, htmlTempFile, forSave);
	
			writeTrialFooter(htmlWriter, limit, "WeChat messages", total, actualUDID, trial, forSave, "wechat");
			
			closeBootstrapHeadersAndWriter(htmlWriter);
			return htmlTempFile;
		} catch (CrashReporter.BackupDeletedException bde) {
			// generate throws this when the message database record or its connection is missing;
			// a page built from the backup path replaces the partial file.
			return getHTMLForDissapeared(backupFolder.getAbsolutePath());
		}
	}
	
	@Override
	public void generateExport(DecipherChatWriter dcWriter, Keybag keybag, boolean trial, File backupFolder) throws Exception {
		// PDF routes every row to dcWriter in generate, so no HTML writer is needed; the returned
		// count is dropped.
		generate(null, dcWriter, DCSaveType.PDF, backupFolder, keybag, 3, trial);
	}

	public int generate(Writer theWriter, DecipherChatWriter dcWriter, 
			DCSaveType saveType, File backupFolder, Keybag keybag, int limit, boolean isTrial) throws IOException {
		return generate(theWriter, dcWriter, saveType, backupFolder, keybag, limit, isTrial, null, true);
	}
	
	public int generate(Writer theWriter, DecipherChatWriter dcWriter, 
			DCSaveType saveType, File backupFolder, Keybag keybag, int limit, boolean isTrial,
			File htmlTempFile, boolean forSave) throws IOException {
		try {
			// The cast needs a WeChatSelfInfo, which both paths in generateWeChatSummaries supply;
			// its hash names the account folder under Documents.
			String myMd5 = ((WeChatSelfInfo)selfInfo).md5;
			// E.g. Chat_3f2a gives 3f2a, the contact hash in media paths.
			String oMd5 = myConvoTableName.substring("Chat_".length());
			
			MBDB.Record dbRecord = wechatFiles.findRecord("AppDomain-com.tencent.xin", "Documents/" + myMd5 + WECHAT_DB);
			if (dbRecord == null) throw new CrashReporter.BackupDeletedException();
			
			Connection conn = SqliteJDBC.connectToDB(dbRecord, backupFolder, keybag);
			if (conn == null) throw new CrashReporter.BackupDeletedException();
			
			Statement stmt = conn.createStatement();
			String dateRangeString = "";
			// Bounds are seconds from setSaveParameters compared with CreateTime; a one-sided
			// range adds no filter.
			if( _dateRangeStart > 0 && _dateRangeEnd > 0){
				dateRangeString = " AND CreateTime >= " + _dateRangeStart + " AND CreateTime <= " + _dateRangeEnd;
			}
			// Type&1 keeps rows whose Type has its low bit set; the column order fixes the indexes
			// read below.
			ResultSet rsTables = stmt.executeQuery("select CreateTime, MesLocalID, Message, Type, Des from " +
                    myConvoTableName + " where Type&1" + dateRangeString);
			int total = 0;
			DateFormat shortFormatter = getShortDateFormatter();
			while (rsTables.next()) {
				total++;
				// Trial rows past the limit are counted but not written, so the return value is
				// the full match count.
				if (isTrial && total > limit) continue;

				long datelong = rsTables.getLong(1);
				long messageID = rsTables.getLong(2);
				long type = rsTables.getLong(4);
				// A false or zero Des marks the message as sent by the account owner.
				boolean fromMe = !rsTables.getBoolean(5);
				
				String message = null;
				// Only type 1 rows carry text; others render with a null message plus any media
				// files found.
				if (type == 1) message = rsTables.getString(3);
				
				ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
				for (WeChatMediaTemplate template : mediaFolders) {
					// Path shape is Documents/<own hash><folder><contact hash>/<MesLocalID><ext>,
					// e.g. Documents/a/Img/b/42.pic_thum paired with 42.pic.
					MBDB.Record thumbRecord = wechatFiles.findRecord("AppDomain-com.tencent.xin", "Documents/" + myMd5 + template.folderName + oMd5 + "/" + messageID + template.thumbExt);
					if (thumbRecord != null) {
						MBDB.Record fullRecord = wechatFiles.findRecord("AppDomain-com.tencent.xin", "Documents/" + myMd5 + template.folderName + oMd5 + "/" + messageID + template.fullExt);
						if (fullRecord != null) {
							MediaItem toAdd = new MediaItem(null, fullRecord, thumbRecord);
							mediaItems.add(toAdd);
						}
					}
				}
				
				// PDF writes through dcWriter; every other type writes to theWriter, so callers
				// must supply the writer their type uses.
				switch (saveType) {
					case PDF:
						dcWriter.writeDecipherChatMessage(shortFormatter, datelong, fromMe, displayName, selfInfo.name, 
								selfInfo.id, null, message, mediaItems, null, backupFolder, keybag);
						break;
					default:
						writeDecipherChatMessage(theWriter, shortFormatter, datelong, fromMe, displayName, selfInfo.name, 
								selfInfo.id, null, message, mediaItems, null, backupFolder, htmlTempFile, forSave, keybag);
						break;
				}
			}
			
			return total;
		} catch (SQLException sqle) {
			throw new RuntimeException(sqle);
		}
	}

	/**
	 * Any exception is sent to the crash reporter instead of thrown, and the summaries built
	 * before it are still returned.
	 */
	public static ArrayList<ScavengerSummary> generateWeChatSummaries(MBDB mbdb, File backupFolder, Keybag keybag) {
		ArrayList<ScavengerSummary> retVal = new ArrayList<ScavengerSummary>();

		try {
			HashRecordList wechatFilesOnly = new HashRecordList();
			ArrayList<String> discoveredMD5s = new ArrayList<String>(2);
			
			if (mbdb != null) {
				for (MBDB.Record r : mbdb.getRecordList()) {
					if (r.domain != null && (r.domain.equals(WeChatUtil.WECHAT_GROUP_DOMAIN) ||
											 r.domain.equals(WeChatUtil.WECHAT_DOMAIN))) {
						wechatFilesOnly.add(r);
						if (r.path != null && r.path.endsWith(WECHAT_DB)) {
							String withoutDB = r.path.substring(0, r.path.length() - WECHAT_DB.length());
							// Stripping the suffix and taking the last segment turns
							// Documents/abc/DB/MM.sqlite into abc.
							discoveredMD5s.add(FilenameUtils.getName(withoutDB));
						}
					}
				}
			}
			DecipherChatFileFilter.SelfInfo selfInfo = null;
			
			MBDB.Record xinPlist = wechatFilesOnly.findRecord(WeChatUtil.WECHAT_GROUP_DOMAIN, WeChatUtil.WECHAT_PLIST);
			if (xinPlist != null)  {
				// getUserInfo returns null when the plist has no username or fails to parse,
				// leaving only the path-derived hashes.
				selfInfo = WeChatUtil.getUserInfo(keybag, backupFolder, xinPlist);
			}
			
			if (selfInfo != null) {
				String md5 = WeChatUtil.getMD5HashOf(selfInfo.id);
				// Removing the plist account's hash stops the loop below from building a second
				// set of summaries for it without names.
				discoveredMD5s.remove(md5);
				addWeChatSummariesWithMD5(md5, selfInfo, wechatFilesOnly, backupFolder, keybag, retVal);
			}
			
			for (String md5 : discoveredMD5s) {
				// Hashes not matched by the plist get a self info holding only the hash.
				selfInfo = new WeChatSelfInfo(md5);
				addWeChatSummariesWithMD5(md5, selfInfo, wechatFilesOnly, backupFolder, keybag, retVal);
			}
			
			return retVal;
		} catch (Exception e1) {
			Util.postCrashReport(CrashReporter.formatError(e1, CrashReporter.DTErrorKind.UNKNOWN).toString(), true);
		}
		
		return retVal;
	}
	
	/**
	 * Appends one summary per Chat_ table in the account's message database to retVal; adds
	 * nothing when that database record is absent, and reports failures instead of throwing them.
	 */
	private static void addWeChatSummariesWithMD5(String md5, DecipherChatFileFilter.SelfInfo selfInfo, 
			HashRecordList wechatFilesOnly, File backupFolder, Keybag keybag, ArrayList<ScavengerSummary> retVal) {
		try {
			MBDB.Record dbRecord = wechatFilesOnly.findRecord(WeChatUtil.WECHAT_DOMAIN, "Documents/" + md5 + WECHAT_DB);
			if (dbRecord == null) return;
			
			try {
				MBDB.Record mmarchiveRecord = wechatFilesOnly.findRecord(WeChatUtil.WECHAT_DOMAIN, "Documents/" + md5 + "/mmsetting.archive");
				if (mmarchiveRecord != null) {
					// Archive values override id and name on the selfInfo object that every
					// summary built below for this account shares; any failure here is ignored.
					KeyedArchiveReader.ArchivedObject mmarchive = (KeyedArchiveReader.ArchivedObject)KeyedArchiveReader.readArchive(mmarchiveRecord, backupFolder, keybag);
					String username = mmarchive.stringForKey("UsrName");
					String nickname = mmarchive.stringForKey("NickName");
					mmarchive.stringForKey("Mobile");
					if (username != null) {
						selfInfo.setID(username);
					}
					if (nickname != null) {
						selfInfo.setName(nickname);
					}
				}
			} catch (Throwable t) {
				//oops! Not a big deal
			}
			
			TreeMap<String, DecipherChatFileFilter.SelfInfo> md5ToHandle = new TreeMap<String, DecipherChatFileFilter.SelfInfo>();
			// Own hash maps to selfInfo, then each friend's hashed username to its remark name;
			// put replaces any earlier entry with the same hash.
			md5ToHandle.put(md5, selfInfo);
			
			MBDB.Record contactsRecord = wechatFilesOnly.findRecord(WeChatUtil.WECHAT_DOMAIN, "Documents/" + md5 + "/DB/WCDB_Contact.sqlite");
			// The contact database is optional; without it each table falls back to its raw hash
			// and the name unknown.
			Connection contactConn = contactsRecord == null ? null : SqliteJDBC.connectToDB(contactsRecord, backupFolder, keybag);
			if (contactConn != null) {
				Statement stmt = contactConn.createStatement();
				ResultSet contactsRS = stmt.executeQuery("select dbContactRemark, username from Friend;");
				while (contactsRS.next()) {
					String displayName = parseContactName(contactsRS.getBytes(1));
					String userName = contactsRS.getString(2);
					if (userName != null) {
						String omd5 = WeChatUtil.getMD5HashOf(userName);
						md5ToHandle.put(omd5, new DecipherChatFileFilter.SelfInfo(displayName, userName));
					}
				}
				contactsRS.close();
				stmt.close();
				contactConn.close();				
			}
			
			Connection conn = SqliteJDBC.connectToDB(dbRecord, backupFolder, keybag);

			Statement stmt = conn.createStatement();
			// ESCAPE makes the underscore literal, since a bare _ in LIKE matches any single
			// character.
			ResultSet rsTables = stmt.executeQuery("select name from sqlite_master WHERE type='table' and name like 'Chat\\_%' ESCAPE '\\';");
			while (rsTables.next()) {
				String tableName = rsTables.getString(1);
				//MM has the prefix 'Chat_'
				String omd5 = tableName.substring("Chat_".length());
				// Defaults used when no entry matches: the hash as user name and unknown as
				// display name.
				String oUserName = omd5;
				
				String odisplayName = "unknown";
				
				DecipherChatFileFilter.SelfInfo contactInfo = md5ToHandle.get(omd5);
				if (contactInfo != null) {
					oUserName = contactInfo.id;
					odisplayName = contactInfo.name;
				}
				
				WeChatSummary summary = new WeChatSummary(odisplayName, oUserName, tableName, selfInfo, wechatFilesOnly);
				
				retVal.add(summary);
			}
			rsTables.close();
			stmt.close();
			conn.close();
		} catch (SQLException sqle) {
			Util.postCrashReport(CrashReporter.formatError(sqle, CrashReporter.DTErrorKind.UNKNOWN).toString(), true);
		} catch (Exception e) {
			Util.postCrashReport(CrashReporter.formatError(e, CrashReporter.DTErrorKind.UNKNOWN).toString(), true);
		}
	}

	/**
	 * Skips byte 0, reads a base-128 length (low seven bits per byte, lowest group first, high bit
	 * meaning another byte follows), then decodes that many bytes as UTF-8; e.g. bytes 0x0A 0x85
	 * 0x01 give length 5 + 1*128 = 133 starting at index 3.
	 */
	private static String parseContactName(byte[] remark) {
		if (remark == null) return null;
		int length = 0;
		int offset = 1;
		int shift = 0;
		byte b;
		do {
			b = remark[offset++];
			length |= (b & 0x7F) << shift;
			shift += 7;
		} while ((b & 0x80) != 0);
		return new String(remark, offset, length, MBDB.UTF8_CHARSET);
	}
	

}
