/*
 * Lists MediaDomain files that look like message attachments but have no reference left in the
 * messages database. The constructor enables the summary only when the sms.db record exists and
 * its file is in the backup. It also captures an iterator over MediaDomain records.
 * filterSortAndPrepare opens the database and checks the schema. It then installs one of two
 * filters in _oneShotFilter before delegating to the superclass, and closes the statements and
 * connection afterwards.
 */
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public class MessagesAttachmentsRecovery extends PhotoGallerySummary {

	/**
	 * The WAL record may be null; both are handed to SqliteJDBC.connectToDB together.
	 */
	private MBDB.Record messagesDB;
	private MBDB.Record messagesDB_wal;
	
	/**
	 * isEnabled stays false when there is no record list, no sms.db record or no backed-up file
	 * for it.
	 */
	public MessagesAttachmentsRecovery(HashRecordList hmbdb, File backupFolder) {
		this.isEnabled = false;
		myTitle = "Deleted Messages Attachments";
		if (hmbdb!=null) {
			messagesDB = hmbdb.findRecord("HomeDomain", "Library/SMS/sms.db");
			messagesDB_wal = hmbdb.findRecord("HomeDomain", "Library/SMS/sms.db-wal");
		}
		if (messagesDB==null) {
			return;
		}
		File baseFile = Util.findRecordInBackup(backupFolder, messagesDB);
		if (baseFile==null) {
			return;
		}
		_oneShotIterator = hmbdb.getIteratorDomainRecords("MediaDomain");
		isEnabled = true;
		}
	
	@Override
	public String getLoadingMessage() {
		return "Searching for deleted attachments...";
	}

	/**
	 * True only when both an attachment and a message table exist; any SQL error counts as false.
	 */
	private static boolean hasNeededTables(Connection smsConn) {
		if (smsConn==null) {return false;}
		try {
			Statement s=smsConn.createStatement();
			ResultSet tableNames = s.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='attachment'");
			boolean retVal = tableNames.next();
			tableNames.close();
			if (retVal) {
				tableNames = s.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='message'");
				retVal = tableNames.next();
				tableNames.close();
			}
			s.close();
			return retVal;
		} catch(SQLException notADBOrEncrypted) {
			return false;
		}
	}
	
	/**
	 * Return whether a given database is a valid database known to contain data needed
	 */
	private static boolean isValidDatabase(Connection smsConn) {
		try {
			if (smsConn==null) {
				return false;
			}
			Statement s=smsConn.createStatement();
			ResultSet rs = s.executeQuery("pragma schema_version;");
			rs.close();
			rs = s.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='message'");
			boolean retVal = rs.next();
			rs.close();
			s.close();
			return retVal;	
		} catch(Exception e) {
			return false;
		}
	}
	
	@Override
	public boolean filterSortAndPrepare(Keybag keybag, File backupFolder, ProgressCallback pcb) {
		// Held for the whole preparation, including the superclass call that runs the filters.
		synchronized(photoFiles) {
			try {
				Connection smsConn = SqliteJDBC.connectToDB(messagesDB, messagesDB_wal, backupFolder, keybag);
				// With no usable database, the iterator and filter are cleared and true is
				// returned.
				if (smsConn==null) {
					_oneShotIterator = null;
					_oneShotFilter = null;
					return true;
				}
				if (!isValidDatabase(smsConn)) {
					smsConn.close();
					_oneShotIterator = null;
					_oneShotFilter = null;
					return true;
				}
				// Used when the attachment table is missing. The name before the first dash is
				// taken as a message ROWID, so 123-1.jpg is kept only if no message row 123
				// exists. Names without a dash or with a non-numeric prefix are kept.
				if (!hasNeededTables(smsConn)) {
					final PreparedStatement hasMid = smsConn.prepareStatement("select ROWID from message where ROWID=?");
					_oneShotFilter = new NicePhotoGallery.OldSMSAttachmentFilter() {
						@Override
						public boolean shouldBeInGallery(MBDB.Record r) {
							if (!super.shouldBeInGallery(r)) {
								return false;
							}
							if (r.isDirectory()) {return false;}
							
							String choppedPath = FilenameUtils.getName(r.path);
							int dashIndex = choppedPath.indexOf("-");
							if (dashIndex<0) {return true;}
							choppedPath = choppedPath.substring(0, dashIndex);
							long mid;
							boolean noReference = true;
							try {
								mid = Long.parseLong(choppedPath);
							} catch(NumberFormatException nfe) {
								nfe.printStackTrace();
								return true;
							}
							try {
								hasMid.setLong(1, mid);
								ResultSet rs = hasMid.executeQuery();
								noReference = !rs.next();
								rs.close();
							} catch (SQLException e) {
								throw new RuntimeException(e);
							}
							return noReference;
						}
					};
					boolean retVal = super.filterSortAndPrepare(keybag, backupFolder, pcb); // the filter will check the messages database directly
					// The statement is closed only after the superclass call, because the filter
					// queries it while running.
					hasMid.close();
					smsConn.close();
					return retVal;
				}
				final PreparedStatement inAttachmentFilename = smsConn.prepareStatement("select ROWID from attachment WHERE filename LIKE ?");
				// Group 1 spans the two hex folders and the folder after them, so
				// Library/SMS/Attachments/0a/1f/X/img.jpg gives 0a/1f/X, matched against
				// attachment filenames with LIKE %0a/1f/X%.
				final Pattern attachmentFolderPattern = Pattern.compile("Library/SMS/Attachments/(\\p{XDigit}\\p{XDigit}/\\p{XDigit}\\p{XDigit}/[^/]*)/.*");
				
				_oneShotFilter = new NicePhotoGallery.PhotoGalleryFilter() {
					@Override
					public boolean shouldBeInGallery(MBDB.Record r) {
						if (r.domain!=null && r.path!=null && !r.isDirectory()) {
							if (r.domain.equals("MediaDomain") && r.path.startsWith("Library/SMS/")) {
								// Every non-directory file under Parts is listed without a
								// database lookup.
								if (r.path.startsWith("Library/SMS/Parts")) {
									// we assume that all the files in this folder are orphaned
									return true;
								}
								if (!r.path.startsWith("Library/SMS/Attachments")) {
									// we only check in the Library/SMS/Attachments folder for other possible attachments
									return false;
								}
								
								Matcher guidMatcher = attachmentFolderPattern.matcher(r.path);
								String attachmentFolder = null;
								try {
									if (guidMatcher.matches()) {attachmentFolder = guidMatcher.group(1);}
								} catch(IllegalStateException nomatch) {return false;}
								// look for reference to attachmentFolder in sms database
								boolean noReference = true;
								try {	
									inAttachmentFilename.clearParameters();
									inAttachmentFilename.setString(1, "%"+attachmentFolder+"%");
									ResultSet rs = inAttachmentFilename.executeQuery();
									noReference = !rs.next();
									rs.close();
								} catch (SQLException e) {
									throw new RuntimeException(e);
								}
								return noReference;
							}
						}
						return false;
					}
				};
				
				boolean retVal = super.filterSortAndPrepare(keybag, backupFolder, pcb);
				inAttachmentFilename.close();
				smsConn.close();
				// Thread.interrupted clears the interrupt flag; an interrupted run reports false
				// regardless of the superclass result.
				if (Thread.interrupted()) {return false;}
				return retVal;
				
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	
}
