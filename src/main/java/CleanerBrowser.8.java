import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressListener;

@SuppressWarnings("nls")
public class CleanerBrowser extends BrowserUI implements LocationListener, Reloadable, ProgressListener
{
	private static boolean BIG_IMAGE_CRAWL = false;
	
	private boolean insertDomains(NSDictionary manifestPlist, PrintStream pw, MBDB cleaningMBDB)
	{
		/* check all domain - folder pairs, add to Applications key if not present */
		boolean needsSaveRetVal = false;
		writeRepairLog(pw,"insert domain entries");
		final NSObject oApps = manifestPlist.objectForKey("Applications");
		NSDictionary appsRaw;
		if (oApps instanceof NSDictionary) {
			appsRaw = (NSDictionary)oApps;
		} else {
			appsRaw = new NSDictionary();
			manifestPlist.put("Applications", appsRaw);
			needsSaveRetVal = true;
		}
		int guidGen = 0;			
		for (MBDB.Record r : cleaningMBDB.getRecordList()) {
			if (!r.isAppOrGroupDomain()) continue;
			final String appDomain = r.getAppDomain();
			if (appDomain != null  &&  !appsRaw.containsKey(appDomain) ) {
				final String guid = String.format("%04x", guidGen++);
				final NSDictionary appDict = new NSDictionary();
				appDict.put("CFBundleVersion", "1.0.0");
				appDict.put("ContainerContentClass", "Data/Application");
				appDict.put("CFBundleIdentifier", appDomain);
				appDict.put("Path", "/var/containers/Bundle/Application/" + guid + "/ph.app");
				appsRaw.put(appDomain, appDict);
				writeRepairLog(pw,"Adding manifest domain: " + appDomain);
				needsSaveRetVal = true;
			} else {
				final String groupDomain = r.getGroupDomain();
				if (groupDomain != null  &&  !appsRaw.containsKey(groupDomain) ) {
					final NSDictionary groupDict = new NSDictionary();
					groupDict.put("CFBundleIdentifier", groupDomain);
					groupDict.put("ContainerContentClass", "Shared/AppGroup");
					appsRaw.put(groupDomain, groupDict);
					writeRepairLog(pw,"Adding manifest group domain: " + groupDomain);
					needsSaveRetVal = true;
				} else {
					@SuppressWarnings("unused")
					final String pluginDomain = r.getPluginDomain();
				}
			}
		}
		return needsSaveRetVal;
	}
	/* other recovery methods - reconstruct data for photos, sms, and anything else I can think of, also check mime type for sqlite and plists */
	
	private MBDB reconstructBackup(CopyCache copyCache)
	{
		final PrintStream pw = copyCache.openLoggingWriter();
		writeRepairLog(pw,"reconstructing file manifest");
		final File originalBackupFolder = copyCache.getOriginalBKFolder();
		/* make the new manifest */
		final MBDB mbdb = MBDB.createBlankManifest(originalBackupFolder);
		writeRepairLog(pw,"reconstructed manifest is " + mbdb.getClass());
		final String mbdbFilename = mbdb.getProperFilename();
		try {
			writeRepairLog(pw,mbdbFilename + " exists? " + (new File(originalBackupFolder, mbdbFilename)).exists() );
			writeRepairLog(pw,mbdbFilename + " snapshot? " + (new File((new File(originalBackupFolder, "Snapshot")),mbdbFilename)).exists() );
		} catch (Exception e) {
			writeRepairLog(pw,"Error looking for original mbdbs");
		}
		final HashSet<Long> idents = mbdb.getUsedIdents();
		/* figure out if there are photos and insert records */
		insertRecordsForCameraRoll(mbdb, copyCache, idents, pw);
		/* write initial db */
		writeRepairLog(pw,"writeDB");
		mbdb.writeDB(new File(copyCache.getNewBKFolder(), mbdbFilename), pw);
		pw.close();
		return mbdb;
	}
	private void insertRecordsForCameraRoll(MBDB mbdb, CopyCache copyCache, HashSet<Long> idents, PrintStream pw)
	{
		//look for photos db
		final File originalBackupFolder = copyCache.getOriginalBKFolder();
		final MBDB.Record cameraRollDBRec = mbdb.newRecord("CameraRollDomain", "Media/PhotoData/Photos.sqlite");
		ArrayList<File> photoDBs = Util.findRecordsInBackup(originalBackupFolder, cameraRollDBRec);
		if (photoDBs.size() == 0) {
			writeRepairLog(pw,"no photos db, do deep photo search");
			BIG_IMAGE_CRAWL = true;  /* flag for later */	
			return;
		}
		boolean isPlain = true;
		for (File aPhotoDB : photoDBs) {
			writeRepairLog(pw,"photos db sn? " + aPhotoDB.getParentFile());
			isPlain = isPlain  &&  insertRecordsForCameraRollWork(aPhotoDB, mbdb, idents, pw);
		}
		if (isPlain) {
			if (copyCache.originalHasSnapshot()) BIG_IMAGE_CRAWL = true;  /* flag for later */	
		}
	}
	private boolean insertRecordsForCameraRollWork(File aPhotosDB, MBDB mbdb, HashSet<Long> idents, PrintStream pw) {
		try {
			//copy it to temp
			File tempDB = File.createTempFile("photos", ".sqlite");
			tempDB.deleteOnExit();
			PDB.copyFile(aPhotosDB, tempDB);
			writeRepairLog(pw,"Count before photos insert: " + mbdb.getRecordCount());
			//set up connection
			Connection conn = SqliteJDBC.connectToDB(tempDB.getAbsolutePath());
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("select ZDIRECTORY, ZFILENAME from ZGENERICASSET");
			while (rs.next()) {
				String directory = rs.getString(1);
				String file = rs.getString(2);
				if (directory == null  ||  file == null) continue;
				if (!directory.startsWith("DCIM")) continue;
				String domain = "CameraRollDomain";
				String path = "Media/" + directory + "/" + file;
				MBDB.Record newRecord = mbdb.newRecord(domain,path);
				mbdb.addFakeRecord(newRecord,idents);
			}
			rs.close();
			stmt.close();
			conn.close();
			writeRepairLog(pw,"Count after photos insert: " + mbdb.getRecordCount());
		} catch (Exception e) {
			//no info for this
			writeRepairLog(pw,"exception in photos db, set big image crawl");
			BIG_IMAGE_CRAWL = true;  /* flag for later */
			return false;
		}
		
		return true;
	}
	
	public boolean searchForPhotosInRoll(String rollfolder, int aStartAt, MBDB filteredPhotos, MBDB mbdb, CopyCache copyCache, HashSet<Long> idents)
	{
		String domain = "CameraRollDomain";
		final String[] extensions = {".JPG", ".jpg", ".mp4", ".MP4", ".PNG", ".png", ".MOV", ".mov", ".HEIC"};
		final String prefix = "Media/DCIM/" + rollfolder +  "/";
		boolean foundAny = false;
		boolean shownMessage = false;
		for (int i=aStartAt; i < 9999; ++i) {
			for (int j=0; j<extensions.length; ++j) {
				final StringBuilder filename = new StringBuilder(34);
				filename.append(prefix);
				filename.append("IMG_");
				filename.append(String.format("%04d", i));
				filename.append(extensions[j]);
				String path = filename.toString();
				if (filteredPhotos.findRecordIndex(domain, path) >= 0) {
					foundAny = true;
					continue;
				}
				MBDB.Record newRecord = mbdb.newRecord(domain,path);
				if (copyCache.fileExists(newRecord)) {
					foundAny = true;
					mbdb.addFakeRecord(newRecord,idents);
					if (!shownMessage) {
						final StringBuilder sb = new StringBuilder("$('#savings_detail').append('<li class=\"list-group-item\">Adding camera-roll photo(s) in roll ")
								.append(StringEscapeUtils.escapeEcmaScript(rollfolder))
								.append("</li>');");
						mainThreadBrowserExec(sb);
						shownMessage = true;
					}
				}
			}
		}
		return foundAny;
}	
	private void insertRecordsForSMSAttachments(MBDB mbdb, CopyCache copyCache, HashSet<Long> idents, PrintStream pw)
	{
		try {
			//copy it to temp
			File tempDB = File.createTempFile("smsdb", ".sqlite");
			tempDB.deleteOnExit();
			
			MBDB.Record dbRecord = mbdb.newRecord("HomeDomain", "Library/SMS/sms.db");
			boolean exists = copyCache.copyToTemp(dbRecord, tempDB);
			if (!exists) {
				writeRepairLog(pw,"no sms db");
				return;
			}
			File tempDB_wal = new File(tempDB.getParent(), tempDB.getName() + "-wal");
			tempDB_wal.deleteOnExit();
			MBDB.Record walRecord = mbdb.newRecord("HomeDomain", "Library/SMS/sms.db-wal");
			boolean walExists = copyCache.copyToTemp(walRecord, tempDB_wal);
			
			//set up connection
			Connection conn = SqliteJDBC.connectToDB(tempDB.getAbsolutePath());
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("select filename from attachment");
			if (walExists) {
				mbdb.addFakeRecord(walRecord, idents);
				writeRepairLog(pw,"have wal");
			}
			mbdb.addFakeRecord(dbRecord, idents);
			writeRepairLog(pw,"have sms db");
			File originalFolder = copyCache.getOriginalBKFolder();
			while (rs.next()) {
				String originalFilename = rs.getString(1);
				if (originalFilename == null) continue;
				int startIndex = originalFilename.indexOf("Library/SMS");
				if (startIndex < 0) continue;
				String path = originalFilename.substring(startIndex);
				MBDB.Record newRecord = mbdb.newRecord("MediaDomain",path);
				if (Util.findRecordInBackup(originalFolder, newRecord) !=  null) mbdb.addFakeRecord(newRecord,idents);
			}
			rs.close();
			stmt.close();
			conn.close();
		} catch (Exception e) {
			//no info for this
			writeRepairLog(pw,"exception in sms db");
		}
	}
	
	private void insertRecordsForWeChat(MBDB mbdb, CopyCache copyCache, HashSet<Long> idents, PrintStream pw)
	{
		//insert main db
		//and then add attached photos
		try {
			//copy it to temp
			File tmpPlist = File.createTempFile("wechat", ".plist");
			tmpPlist.deleteOnExit();
			MBDB.Record plistRecord = mbdb.newRecord("AppDomainGroup-group.com.tencent.xin","Library/Preferences/group.com.tencent.xin.plist");
			if (!copyCache.copyToTemp(plistRecord, tmpPlist)) {
				writeRepairLog(pw,"no wechat plist");
				return;
			}
			
			String md5 = WeChatUtil.getUserMD5(tmpPlist);
			if (md5 == null) {
				writeRepairLog(pw,"no wechat user");
				return;
			}
			File tmpDB = File.createTempFile("wechat", ".sqlite");
			tmpDB.deleteOnExit();
			MBDB.Record dbRecord = mbdb.newRecord("AppDomain-com.tencent.xin","Documents/" + md5 + "/DB/MM.sqlite");
			boolean dbExists = copyCache.copyToTemp(dbRecord, tmpDB);
			if (!dbExists) {
				writeRepairLog(pw,"no wechat db");
				return;
			}
			
			writeRepairLog(pw,"have wechat db");
			//set up connection
			Connection conn = SqliteJDBC.connectToDB(tmpDB.getAbsolutePath());
			Statement stmtm = conn.createStatement();
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("select name from sqlite_master WHERE type='table' and name like 'Chat\\_%' ESCAPE '\\';");

			while (rs.next()) {
				String tname = rs.getString(1);
				String otherMD5 = tname.substring(5);
				// table names come from the backup file, so quote them as identifiers
				ResultSet rts = stmtm.executeQuery("select MesLocalID, Message from \"" + tname.replace("\"", "\"\"") + "\"");
				while (rts.next()) {
					String msg = rts.getString(2);
					long localID = rts.getLong(1);
					if (msg.indexOf("<img") > 0) {
						StringBuilder sb = new StringBuilder(50);
						sb.append("Documents/").append(md5).append("/Img/").append(otherMD5).append("/").append("" + localID).append(".pic");
						checkExistsAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord("AppDomain-com.tencent.xin",sb.toString()), pw);
						sb.append("_thum");
						checkExistsAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord("AppDomain-com.tencent.xin",sb.toString()), pw);
					} else if (msg.indexOf("<videomsg") > 0) {
						StringBuilder sb = new StringBuilder(50);
						sb.append("Documents/").append(md5).append("/Video/").append(otherMD5).append("/").append("" + localID).append(".mp4");
						checkExistsAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord("AppDomain-com.tencent.xin",sb.toString()), pw);
						sb.delete(sb.length()-4, sb.length());
						sb.append(".video_thum");
						checkExistsAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord("AppDomain-com.tencent.xin",sb.toString()), pw);
					} //not looking for audio yet //TODO
				}
				rts.close();				
			}  //until ResultSet is exhausted
			rs.close();
			stmt.close();
			stmtm.close();
			//then add db to manifest
			mbdb.addFakeRecord(plistRecord, idents);
			mbdb.addFakeRecord(dbRecord, idents);
		} catch (Exception e) {
			//no info for this
			writeRepairLog(pw,"exception in wechat db");
			System.out.println("exception in wechat");
			e.printStackTrace();
		}
	}
	private void insertRecordsForNotes(MBDB mbdb, CopyCache copyCache, HashSet<Long> idents, PrintStream pw)
	{
		//look for notes db
		if (mbdb instanceof ManifestDB) {
			try {
				File originalFolder = copyCache.getOriginalBKFolder();
				//copy it to temp
				File tempDB = File.createTempFile("smsdb", ".sqlite");
				tempDB.deleteOnExit();
				
				String NOTES_APP_DOMAIN = "AppDomainGroup-group.com.apple.notes";
				MBDB.Record dbRecord = mbdb.newRecord(NOTES_APP_DOMAIN, "NoteStore.sqlite");
				boolean exists = copyCache.copyToTemp(dbRecord, tempDB);
				if (!exists) {
					writeRepairLog(pw,"no have notes db");
					return;
				}
				
				MBDB.Record notesRecord = mbdb.newRecord("HomeDomain", "Library/Preferences/com.apple.mobilenotes.plist");
				if (Util.findRecordInBackup(originalFolder, notesRecord) ==  null)  {  //does it have notes settings in the original?
					writeRepairLog(pw,"no notes settings");
					return;
				}
				
				mbdb.addFakeRecord(dbRecord, idents);
				mbdb.addFakeRecord(notesRecord, idents);  //and the settings
				writeRepairLog(pw,"have notes db");
				//set up connection
				Connection conn = SqliteJDBC.connectToDB(tempDB.getAbsolutePath());
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT ZIDENTIFIER, ZFILENAME from ZICCLOUDSYNCINGOBJECT WHERE ZFILENAME is not null");
				while (rs.next()) {
					String identifier = rs.getString(1);
					String filename = rs.getString(2);
					if (identifier == null  ||  filename == null) continue;
					if (filename.length() <= 0) continue;
					String mediaFilePath = "Media/" + identifier + "/" + filename;
					MBDB.Record newRecord = mbdb.newRecord(NOTES_APP_DOMAIN, mediaFilePath);
					if (Util.findRecordInBackup(originalFolder, newRecord) !=  null)  mbdb.addFakeRecord(newRecord, idents);
				}
				rs.close();
				
				//now get the thumbnails
				rs = stmt.executeQuery("SELECT ZIDENTIFIER from ZICCLOUDSYNCINGOBJECT where ZHEIGHT is not null and ZIDENTIFIER is not null");
				while (rs.next()) {
					String identifier = rs.getString(1);
					String thumbnailPath = "Previews/" + identifier + ".png";
					MBDB.Record newRecord = mbdb.newRecord(NOTES_APP_DOMAIN, thumbnailPath);
					if (Util.findRecordInBackup(originalFolder, newRecord) !=  null) mbdb.addFakeRecord(newRecord, idents);
				}
				rs.close();
				stmt.close();
				conn.close();
			
				/* and some other notes files */
				final String[] plistTypes = {"application/x-bplist"};
				final String mobileNotesAppDomain = "AppDomain-com.apple.mobilenotes";
				checkMimeTypeAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord(mobileNotesAppDomain, "Library/Application Support/com.apple.kvs/ChangeTokens/com.apple.notes.analytics"), plistTypes, pw);
				checkMimeTypeAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord(mobileNotesAppDomain, "Library/Preferences/com.apple.AppleMediaServices.plist"), plistTypes, pw);
				checkMimeTypeAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord(mobileNotesAppDomain, "Library/Preferences/com.apple.mobilenotes.SharingExtension.plist"), plistTypes, pw);
				checkMimeTypeAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord(NOTES_APP_DOMAIN, "Library/Preferences/group.com.apple.notes.plist"), plistTypes, pw);
				checkMimeTypeAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord("HomeDomain", "Library/Notes/notes.sqlite"), new String[]{"application/x-sqlite3"}, pw);				
			} catch (Exception e) {
				//no info for this
				writeRepairLog(pw,"exception in notes db");
			}
		} else {
			MBDB.Record notesRecord = mbdb.newRecord("HomeDomain", "Library/Notes/notes.sqlite");
			mbdb.addFakeRecord(notesRecord, idents);
		}
	}
	@SuppressWarnings("unused")
	private void insertRecordsForContacts(MBDB mbdb, CopyCache copyCache, HashSet<Long> idents, PrintStream pw)
	{
		final MBDB.Record contacts = mbdb.newRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb");
		final MBDB.Record contactPhotos = mbdb.newRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb");
		final MBDB.Record contactsWal = mbdb.newRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb-wal");
		final MBDB.Record contactPhotosWal = mbdb.newRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb-wal");
		final String[] types = {"application/x-sqlite3"};
		if (checkMimeTypeAndAddRecord(mbdb, copyCache, idents, contacts, types, pw)) {
			checkExistsAndAddRecord(mbdb, copyCache, idents, contactsWal, pw);
			if (checkMimeTypeAndAddRecord(mbdb, copyCache, idents, contactPhotos, types, pw)) {
				checkExistsAndAddRecord(mbdb, copyCache, idents, contactPhotosWal, pw);
			}
		}
	}
	
	private void insertRecordsForCalendar(MBDB mbdb, CopyCache copyCache, HashSet<Long> idents, PrintStream pw) 
	{
		final String type[] = new String[] {"application/x-sqlite3"};
			if (checkMimeTypeAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord("HomeDomain", "Library/Calendar/Extras.db"), type, pw))
			checkExistsAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord("HomeDomain", "Library/Calendar/Extras.db-wal"), pw);
			if (checkMimeTypeAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord("HomeDomain", "Library/Calendar/Calendar.sqlitedb"), type, pw))
			checkExistsAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord("HomeDomain", "Library/Calendar/Calendar.sqlitedb-wal"), pw);			
	}
}
