/*
 * Finds device backups that hold the messages database and collects the files in their SMS
 * attachment area that the database's attachment table no longer references. The results are
 * written as a JavaScript array inside an HTML page. The backup's write-ahead log is first moved
 * beside the database file so SQLite reads it. It is then checkpointed and moved back or
 * recreated, so the backup folder keeps the layout it started with. The page writers share the
 * static counter `_numImages` and must run in the order writePageStart, writeAllRecoveredImages,
 * writePageEnd.
 */
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class DeletedAttachments
{	
	/**
	 * Returns one map per backup folder that has the messages database file, with keys "file",
	 * "name" and, when known, "date". A backup whose Info.plist is missing or unreadable, or that
	 * has no "Unique Identifier", is kept and named "Unknown Device". Only a present identifier
	 * that differs from udid, compared ignoring case, excludes it.
	 */
	public static ArrayList<HashMap> filterBackupsForUDID ( ArrayList<String> backupPaths, String udid) throws Exception{
		ArrayList<HashMap> retVal = new ArrayList<HashMap>();
		for(String searchPath: backupPaths) {
			File parent = new File(searchPath);
			if (!parent.exists()) continue;
			File possiblyBackups[] = parent.listFiles();
			if(possiblyBackups == null || possiblyBackups.length == 0) {
				continue;
			}
			for(File backup : possiblyBackups) {
				if(!backup.exists() || !backup.isDirectory())continue;
				File smsdbF = new File(backup, "3d0d7e5fb2ce288813306e4d4636395e047a3d28");
				// The database file is looked for in two places: directly in the backup folder, or
				// in a subfolder named by the file name's first two characters.
				if(!smsdbF.exists()) smsdbF = new File(backup, "3d/3d0d7e5fb2ce288813306e4d4636395e047a3d28"); // iOS 10+ layout
				if(!smsdbF.exists()) continue;
				//This looks like a reasonable backup
				String name = "Unknown Device";
				Date d = null;
				File infoF = new File(backup, "Info.plist");
				if(infoF.exists()) {
					NSDictionary infoDict = null;
					try {
						infoDict = (NSDictionary) PropertyListParser.parse(infoF);
					} catch(Exception notAValidPlist) {
						infoDict = null;
					}
					if(infoDict != null) {
						NSString nsname = (NSString)infoDict.objectForKey("Unique Identifier");
						if(nsname != null) {
							String aUDID = nsname.toString();
							if (aUDID != null) {
								if(!udid.equalsIgnoreCase(aUDID)) {
									// Skips this backup and goes on to the next folder in the
									// inner loop.
									continue;
								}
							}
						}
						nsname = (NSString)infoDict.objectForKey("Display Name");
						if(nsname != null)
							name = nsname.toString();
						NSObject dateObject = infoDict.objectForKey("Last Backup Date");
						if(dateObject != null && dateObject instanceof NSDate) {
							NSDate nsdate = (NSDate)dateObject;
							d = nsdate.getDate();
						}
					}
				}
				//Done with this backup
				HashMap backupToScan = new HashMap();
				backupToScan.put("file", backup);
				backupToScan.put("name", name);
				if(d != null) backupToScan.put("date", d);
				retVal.add(backupToScan);
			}
		}
		return retVal;
	}
	/**
	 * Returns records for unreferenced attachments in one backup and adds their backup locations
	 * to hashesWeHave, so repeated calls across backups skip files already collected. Returns an
	 * empty list when there is no manifest, no sms.db record, or the database cannot be queried.
	 */
	public static ArrayList<BackupRecord>addDeletedAttachmentsFor(File backupF, Set<String> hashesWeHave) throws Exception {
		MBDB manifest = MBDB.readBackupManifest(backupF);
		if(manifest == null)
			return new ArrayList<BackupRecord>();
		
		MBDB.Record smsDB = manifest.findRecord("HomeDomain", "Library/SMS/sms.db");
		MBDB.Record smsWAL = manifest.findRecord("HomeDomain", "Library/SMS/sms.db-wal");
		if(smsDB == null) return new ArrayList<BackupRecord>();
		
		boolean mbdbHasAWal = false;
		// SQLite only reads a write-ahead log named as the database file's path plus "-wal". A
		// stale copy is deleted first because FileUtils.moveFile refuses to overwrite an existing
		// destination.
		File newWal = new File(backupF, smsDB.backupLocation() + "-wal");
		if(newWal.exists()) {
			FileUtils.deleteQuietly(newWal);
		}
		if(smsWAL != null) {
			File backupWal = new File(backupF, smsWAL.backupLocation());
			FileUtils.moveFile(backupWal, newWal);
			mbdbHasAWal = true;
		}

		Connection smsConn = SqliteJDBC.connectToDB(new File(backupF, smsDB.backupLocation()).getAbsolutePath());
		
		ArrayList<BackupRecord> retVal = null;
		
		if (hasAttachmentsTable(smsConn)) {
			try {
				retVal = doV6Recovery(smsConn, manifest, backupF, hashesWeHave);
			}
			catch(java.sql.SQLException corruptEncrypted) {
				try {
					smsConn.close();
				} catch(Throwable t) {}
				if(mbdbHasAWal) {
					File backupWal = new File(backupF, smsWAL.backupLocation());
					if(newWal.exists()) FileUtils.moveFile(newWal, backupWal);
					else backupWal.createNewFile();
				}
				return new ArrayList<BackupRecord>();
			}
		}
		else {
			retVal = new ArrayList<BackupRecord>();
		}
		
		//Checkpoint the database
		if(smsConn != null) {
			try {
				Statement s = smsConn.createStatement();
				// The first column returned by wal_checkpoint is 0 only when the checkpoint was
				// not blocked. Anything else means the WAL contents may not be in the main file
				// yet.
				ResultSet checkSuccess  = s.executeQuery("PRAGMA wal_checkpoint;");
				checkSuccess.next();
				int  shouldBe0 = checkSuccess.getInt(1);
				if(shouldBe0 != 0) {
					throw new RuntimeException("Checkpoint failed during attachment recovery!");
				}
				checkSuccess.close();
				s.close();
				
				File possibleWal = new File(backupF, smsDB.backupLocation() + "-wal");
				if(possibleWal.exists()) {
					// After a successful checkpoint the log is folded into the database, so the
					// -wal file is removed.
					possibleWal.delete();
				}
			} catch(java.sql.SQLException ignore) {
				//Couldn't be a wal.
			}		
			smsConn.close();
		}
		File possibleWal = new File(backupF, smsDB.backupLocation() + "-wal");
		// A non-empty log left over means the database still depends on it, so it goes back to the
		// WAL's backup location. If the manifest never had a WAL, moving it back would add a file
		// the backup lacked, so this throws instead.
		if(possibleWal.exists() && possibleWal.length() > 0) {
			//The write ahead log needs to be copied back
			if(!mbdbHasAWal) throw new RuntimeException("We introduced a WAL");
			
			File backupWal = new File(backupF, smsWAL.backupLocation());
			FileUtils.moveFile(possibleWal, backupWal);
		}
		else if(mbdbHasAWal) {
			//The write ahead log needs to be blank
			File backupWal = new File(backupF, smsWAL.backupLocation());
			// The WAL was consumed by the checkpoint, so an empty file stands in its place.
			// createNewFile does nothing if the file already exists.
			backupWal.createNewFile();
		}
		
		return retVal;
	}

	/**
	 * A SQLException here, for example when the file is not a readable database, yields false, and
	 * the caller then returns an empty list.
	 */
	private static boolean hasAttachmentsTable(Connection smsConn) throws Exception {
		try {
			Statement s = smsConn.createStatement();
			ResultSet  tableNames = s.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='attachment'");
			boolean retVal = tableNames.next();
			tableNames.close();
			s.close();
			return retVal;
		}
		catch (SQLException notADBOrEncrypted) {}
		
		return false;
	}
	
	public static class BackupRecord {
		public File inBackup;
		public MBDB.Record mbdbRecord;
	}
	/**
	 * Walks every file record in MediaDomain under Library/SMS and keeps those whose parent
	 * directory appears in no attachment filename. For example,
	 * "Library/SMS/Attachments/ab/01/x/IMG_1.jpg" is cut to "Attachments/ab/01/x" and queried as
	 * LIKE "%Attachments/ab/01/x%".
	 */
	private static ArrayList<BackupRecord> doV6Recovery(Connection  smsConn, MBDB mbdb, File backupF, Set<String> hashesWeHave) throws Exception {
		/* Collect files in the SMS attachments folder whose directory is not referenced
		 * by any filename in the attachment table.
		 */
		PreparedStatement inAttachmentFilename = smsConn.prepareStatement("select ROWID from attachment WHERE filename LIKE ?");
		
		ArrayList<BackupRecord> retVal = new ArrayList<BackupRecord>();
		
		ArrayList<MBDB.Record> records = mbdb.getRecordList();
		for(int ridx = 0; ridx < records.size(); ridx++) {
			MBDB.Record record = records.get(ridx);
			if(record.isDirectory() == false && record.domain != null && record.path != null &&
					record.domain.equals("MediaDomain") && record.path.startsWith("Library/SMS")) {
				//We're in the users attachments folder!
				String choppedPath = record.path;
				int smsSlashEnd = choppedPath.indexOf("SMS/");
				// Requires at least one character after "SMS/" so the substring is not empty.
				if(smsSlashEnd >= 0 && choppedPath.length() > smsSlashEnd + 4) {
					choppedPath = choppedPath.substring(smsSlashEnd + 4);
					//choppedPath is now something like 09/1cd399de19ed2d16b86a656b25b2f44a3de0ea
					//with unknown junk on the left. Let's trim the last bit of the path off
					int lastSlash = choppedPath.lastIndexOf("/");
					// Paths with no slash after "SMS/" are files directly in that folder and are
					// never reported.
					if(lastSlash >= 0) {
						//Look for that in the sqlite table
						choppedPath = choppedPath.substring(0, lastSlash);
						inAttachmentFilename.clearParameters();
						inAttachmentFilename.setString(1, "%" + choppedPath + "%");
						ResultSet rs = inAttachmentFilename.executeQuery();
						boolean noReference = !rs.next();
						rs.close();
						rs = null;
						
						String shaHashName = record.backupLocation();
						// The set doubles as a dedupe key across backups. Its add happens here, so
						// the caller's set is changed.
						if(noReference && !hashesWeHave.contains(shaHashName)) {
							hashesWeHave.add(shaHashName);
							BackupRecord br = new BackupRecord();
							br.inBackup = backupF;
							br.mbdbRecord = record;
							retVal.add(br);
						}
					}
				}
			}
		}
		return retVal;
	}
	
	public static void writeAllRecoveredImages(ArrayList<BackupRecord> bkRecords, BufferedWriter htmlWriter, boolean isTrial, boolean isTrialForDevice) throws Exception {
		// Sorts by time3 descending, so with times 100 and 200 the 200 record is written first.
		Collections.sort(bkRecords, new Comparator<BackupRecord>() {
			@Override
			public int compare(BackupRecord bkr1, BackupRecord bkr2)
			{
				MBDB.Record r1 = bkr1.mbdbRecord;
				MBDB.Record r2 = bkr2.mbdbRecord;
				return (r1.time3 > r2.time3 ? -1 : (r1.time3==r2.time3 ? 0 : 1));
			}
			
			public boolean equals(BackupRecord bkr1, BackupRecord bkr2) {
				MBDB.Record r1 = bkr1.mbdbRecord;
				MBDB.Record r2 = bkr2.mbdbRecord;
				return r1.time1 == r2.time1;
			}
		});

		for(BackupRecord bkrecord : bkRecords) {
			writeRecoveredImage(bkrecord.mbdbRecord, bkrecord.inBackup, htmlWriter, isTrialForDevice);
		}
	}
	/**
	 * Appends one object literal to the allImages array, with a comma before every entry except
	 * the first. When isTrial is set, only the first two entries get a path, because _numImages is
	 * incremented before the check.
	 */
	private static void writeRecoveredImage(MBDB.Record record, File backupF, BufferedWriter htmlWriter, boolean isTrial) throws Exception {
		String thePath = new File(backupF, record.backupLocation()).getAbsolutePath();
		if(_numImages != 0) htmlWriter.write(",");
		_numImages++;
		htmlWriter.write("{");

		if(isTrial == false || _numImages < 3) {
			htmlWriter.write("path:");
			htmlWriter.write("\"");
			htmlWriter.write(StringEscapeUtils.escapeEcmaScript(thePath));
			htmlWriter.write("\",");
		}
		String filename = FilenameUtils.getName(record.path);
		htmlWriter.write("name: \"");
		htmlWriter.write(StringEscapeUtils.escapeEcmaScript(filename));
		htmlWriter.write("\", isImage: ");
		// Files ending in "preview" are also flagged as images even if Util.isImage rejects the
		// name.
		htmlWriter.write (""+(Util.isImage(filename) || filename.endsWith("preview")));
		htmlWriter.write(", date:");
		
		htmlWriter.write(""+record.time3);
		
		htmlWriter.write("}");
	}
	
	/**
	 * Counts entries written since the last writePageStart. It drives both the comma logic and the
	 * number shown by writePageEnd.
	 */
	private static int _numImages = 0;
	
	
	/**
	 * Copies the HTML template as US-ASCII, then opens a script block. It sets the button text and
	 * link for three cases: trial, not activated, or neither. Finally it starts the allImages
	 * array and resets the counter.
	 */
	public static void writePageStart(BufferedWriter htmlWriter, boolean isTrial, boolean deviceActivated) throws Exception {
		InputStream stream =Util.class.getResourceAsStream("res/recover_images.html");
		IOUtils.copy(stream, htmlWriter,  Charset.forName("US-ASCII"));
		
		
		htmlWriter.write("<script>");
		if(isTrial) {
			htmlWriter.write("var upgradeButtonText='Upgrade!';\n");
			htmlWriter.write("var upgradeButtonLink='http://vendor.example/product.html';\n");
		}
		else if(deviceActivated == false){
			htmlWriter.write("var upgradeButtonText='Activate!';\n");
			htmlWriter.write("var upgradeButtonLink='https://vendor.example/support/activated-devices/';\n");
		}
		else {
			htmlWriter.write("var upgradeButtonText='Open';\n");
			htmlWriter.write("var upgradeButtonLink='';\n");
		}

		htmlWriter.write("var allImages=[");
		_numImages = 0;
	}
	
	public static void writePageEnd(BufferedWriter htmlWriter, boolean isTrial, boolean deviceActivated) throws Exception {
		
		// write  "];\n"
		htmlWriter.write("];\n");
		
		// write  "var clippyURI=encodeURI('"
		htmlWriter.write("var clippyURI=encodeURI('");
		
		// write  URL of the clippy image.
		htmlWriter.write( Util.getResURL("res/default_preview.png"));
		
		//write end var and add pagination call to html.
		htmlWriter.write("');addPagination();");

		// call the render function to populate html with images.
		htmlWriter.write("render();");
		
		// Shows the count of entries written by writeRecoveredImage since writePageStart.
		htmlWriter.write("$('#num_recovered').text('"+_numImages+"');");
		
		// The not-activated notice appears only for a full version whose device is not activated.
		// A trial does not show it.
		if(isTrial == false && deviceActivated == false)
			htmlWriter.write("$('#notActivated').show();");
		htmlWriter.write("</script>");
		htmlWriter.write("</body></html>");
	}

}
