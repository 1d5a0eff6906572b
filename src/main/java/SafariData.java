/*
 * Groups four summaries that turn Safari data from a device backup into HTML temp files. Recent
 * searches and pre-iOS 8 history are read from plists through PListScavengerSummary, which hands
 * the parsed root to getHTMLForPlistContents. iOS 8 and later history and bookmarks are read from
 * SQLite databases opened with SqliteJDBC. Each constructor looks up its backup record, trying the
 * app domain and the older HomeDomain in a set order, and sets isEnabled from the result. The
 * search, history database and bookmark pages write at most three items per list in trial mode and
 * pass an item count to writeTrialFooter.
 */
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;

public class SafariData
{
	public final static boolean SAFARI_DEBUG = false;

	//Old iOS 7 and below
	public final static String SAFARI_OLD_DOMAIN =		"HomeDomain";

	//All iOS 8 and above
	public final static String SAFARI_DOMAIN = "AppDomain-com.apple.mobilesafari";

	public static class SafariSearchSummary extends PListScavengerSummary
	{
		public static String SAFARI_SEARCH_PATH = "Library/Safari/RecentSearches.plist";
	
		@Override
		public String getTitle()
		{
			return "Safari Search History";
		}
	
		@Override
		public String getImageName()
		{
			return "safari.png";
		}
	
		@Override
		public String getLoadingMessage()
		{
			return "Formatting Safari Search History...";
		}
	
		@Override
		public String getLoadingTitle()
		{
			return "Formatting";
		}
	
		@Override
		public String getDefaultSaveName()
		{
			return "safari_search.html";
		}
	
		public SafariSearchSummary(HashRecordList hmbdb, MBDB mbdb, File backupFolder)
		{
			MBDB.Record r = null;
			// Without a record list (either argument null), the plist is searched for by domain
			// and path among the raw files in backupFolder; both modes look only in the app
			// domain.
			if(hmbdb == null || mbdb == null) //raw file mode!
				r = searchRawFiles(backupFolder, SAFARI_DOMAIN, SAFARI_SEARCH_PATH);
			else
				r = hmbdb.findRecord(SAFARI_DOMAIN, SAFARI_SEARCH_PATH);
				
			// Finding the record is not enough: the file at its backup location must also exist,
			// or the summary stays disabled.
			if(r != null && new File(backupFolder, r.backupLocation()).exists())
			{
				isEnabled = true;
				plistRecord = r;
			}
			else
			{
				isEnabled = false;
			}
		}
		
		@Override
		public File getHTMLForPlistContents(Keybag keybag, boolean trial, File backupFolder, String actualUDID, NSObject oDict) throws IOException
		{
			// At most this many searches are written in trial mode; the footer still receives the
			// full array count.
			int limit = 3;
			
			File htmlTempFile = File.createTempFile("saf_srch", ".html");
			// The temp file is removed when the JVM exits, so a caller that wants to keep the page
			// must copy it first.
			htmlTempFile.deleteOnExit();
			BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Acme Archive Viewer Safari Search History");
			
			// A null or non-dictionary root yields a message page instead of a list, and the file
			// is still returned.
			if(oDict == null || !(oDict instanceof NSDictionary))
				htmlWriter.write("<p>Safari search history not found or has an unexpected format. Please let us know!</p><br/><a href=\"http://vendor.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
			else
			{
				NSDictionary dict = (NSDictionary) oDict;
				// The searches come from the RecentSearches array in the root dictionary.
				NSArray arr = (NSArray) dict.objectForKey("RecentSearches");
				if(arr == null)
					htmlWriter.write("<p>Safari search history has an unexpected format. Please let us know!</p><br/><a href=\"http://vendor.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
				else
				{
					htmlWriter.write("<ul class=\"list-group\">");
					
					//write each entry!
					int max = arr.count();
					// With trial on and 10 searches, max becomes min(3, 10) = 3, so entries 0 to 2
					// are written.
					if(trial) max = Math.min(limit, max);
					
					for(int i=0; i < max; i++)
					{
						if(trial && i > limit) continue;
						
						NSObject oEntry = arr.objectAtIndex(i);
						String entry = null;
						// Null array slots are shown as a fixed placeholder rather than skipped,
						// so each position still gets a list item.
						if(oEntry != null)
							entry = oEntry.toString();
						else
							entry = "Null search";
						htmlWriter.write("<li class=\"list-group-item\">");
						htmlWriter.write(StringEscapeUtils.escapeHtml4(entry));
						htmlWriter.write("</li>");
					}
					htmlWriter.write("</ul>");
					
					//trial footer
					writeTrialFooter(htmlWriter, limit, "Safari searches", arr.count(), actualUDID, trial, false, "safari-search");
				}
			}
			closeBootstrapHeadersAndWriter(htmlWriter);
			return htmlTempFile;
		}
	}

	/**
	 * Reads iOS 8 and later history from the History.db SQLite file, together with its -wal
	 * companion record; both records are handed to SqliteJDBC.connectToDB.
	 */
	public static class SafariBrowsingSummary2 extends ScavengerHTMLSummary
	{
		public static final String SAFARI_BROWSING_IOS_8_PATH =		 "Library/Safari/History.db";
		public static final String SAFARI_BROWSING_IOS_8_PATH_WAL =		 "Library/Safari/History.db-wal";
		public static final String SAFARI_BROWSING_IOS_8_DOMAIN =		 "AppDomain-com.apple.mobilesafari";

		private MBDB.Record historyDB;
		/**
		 * May be null; it is looked up in the same domain that supplied historyDB.
		 */
		private MBDB.Record historyDB_wal;

		public SafariBrowsingSummary2(HashRecordList hmbdb, File backupFolder)
		{
			if(hmbdb != null)
			{
				historyDB = hmbdb.findRecord(SAFARI_BROWSING_IOS_8_DOMAIN, SAFARI_BROWSING_IOS_8_PATH);
				historyDB_wal = hmbdb.findRecord(SAFARI_BROWSING_IOS_8_DOMAIN, SAFARI_BROWSING_IOS_8_PATH_WAL);
				
				// fall back to the old domain
				if(historyDB == null)
				{
					// Both records are read again from HomeDomain, so the WAL record comes from
					// the domain where the database was searched for last.
					historyDB = hmbdb.findRecord(SAFARI_OLD_DOMAIN, SAFARI_BROWSING_IOS_8_PATH);
					historyDB_wal = hmbdb.findRecord(SAFARI_OLD_DOMAIN, SAFARI_BROWSING_IOS_8_PATH_WAL);
				}
			}
			
			// The summary is enabled even when no database was found, so that the page can show
			// the encryption notice instead.
			isEnabled = true; //always enable this..
		}
	
		@Override
		public String getTitle()
		{
			return "Safari History (iOS8 and Above)";
		}
	
		@Override
		public String getImageName()
		{
			return "safari.png";
		}
	
		@Override
		public String getLoadingMessage()
		{
			return "Formatting Safari Browsing History...";
		}
	
		@Override
		public String getLoadingTitle()
		{
			return "Formatting";
		}
	
		@Override
		public String getDefaultSaveName()
		{
			return "safari_history.html";
		}
	
		@Override
		public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException
		{
			try
			{
				int limit = 3;
				int total = 0;
				
				File htmlTempFile = File.createTempFile("saf_srch", ".html");
				htmlTempFile.deleteOnExit();
				BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Acme Archive Viewer Safari History");
				
				// Without a database record, the page holds only the encryption notice and returns
				// early, before any connection is attempted.
				if(historyDB == null)
				{
					ScavengerHTMLSummary.writeNeedsEncryption(htmlWriter, "Safari History");
					closeBootstrapHeadersAndWriter(htmlWriter);
					return htmlTempFile;
				}
				
				htmlWriter.write("</div>");
	
				// A null connection skips the list, which leaves only the footer, with a total of
				// zero.
				Connection conn = SqliteJDBC.connectToDB(historyDB, historyDB_wal, backupFolder, keybag);
				if(conn != null)
				{
					DateFormat shortFormatter =  getShortDateFormatter();
					Statement s = conn.createStatement();
					// Joins each history item to its visits, newest visit first, so a page visited
					// several times appears once for each visit.
					ResultSet results = s.executeQuery("select url,  visit_time, title from history_items left outer join history_visits where history_items.id=history_visits.history_item order by visit_time DESC");
					htmlWriter.write("<div class=\"list-group\">");
					while(results.next()) 
					{
						total++;
						// In trial mode, rows past the third are still read so that total ends as
						// the full row count; for example, 50 visits write 3 rows and report 50.
						if(trial && total > limit) continue;
						
						String url = results.getString(1);
						// A missing URL becomes # so the anchor still has an href.
						if(url == null) url = "#";
						long time = results.getLong(2);
						String title = results.getString(3);
		            
		            	htmlWriter.write("<a href=\"");
		            	htmlWriter.write(StringEscapeUtils.escapeHtml4(url));
		            	htmlWriter.write("\" class=\"list-group-item\">");
		            	// With a title, the title is the heading and the URL sits beneath it in
		            	// small print; without one, the URL alone is the heading.
		            	if(title != null && title.length() > 0)
		            	{
		            		htmlWriter.write("<h4>");
		                    htmlWriter.write(StringEscapeUtils.escapeHtml4(title));
		                    htmlWriter.write("<br/><small>");
		                    htmlWriter.write(StringEscapeUtils.escapeHtml4(url));
		                    htmlWriter.write("</small>");
		                    htmlWriter.write("</h4>");
		                }
		            	else 
		            	{
		            		htmlWriter.write("<h4>");
		                    htmlWriter.write(StringEscapeUtils.escapeHtml4(url));
		                    htmlWriter.write("</h4>");
		            	}
		            	htmlWriter.write("<p>");
		            	// visit_time is passed through PDB.normalizedTimestamp, whose result is
		            	// taken as seconds and multiplied by 1000 for Date, then shown in the
		            	// short date format.
		            	htmlWriter.write( shortFormatter.format(new Date(PDB.normalizedTimestamp(time) * 1000L)));
		            	htmlWriter.write("</p>");
		            	htmlWriter.write("</a>");
		            }
		            htmlWriter.write("</div>");
			            
		            results.close();
		            s.close();
		            conn.close();
				}
				
				htmlWriter.write("<div>");
				writeTrialFooter(htmlWriter, limit, "Safari history items", total, actualUDID, trial, false, "safari-history");
				
				closeBootstrapHeadersAndWriter(htmlWriter);
				
				return htmlTempFile;
			}
			catch (Exception e)
			{
				// SQL and I/O failures alike are rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Reads iOS 7 and earlier history from History.plist; unlike the other pages, it builds its
	 * own HTML head and applies no trial limit.
	 */
	public static class SafariBrowsingSummary extends PListScavengerSummary
	{
		public static final String SAFARI_BROWSING_OLD_PATH =		 "Library/Safari/History.plist";

		@Override
		public String getTitle()
		{
			return "Safari Browsing History (iOS7 and Below)";
		}

		@Override
		public String getImageName()
		{
			return "safari.png";
		}

		@Override
		public String getLoadingMessage()
		{
			return "Formatting Safari Browsing History...";
		}

		@Override
		public String getLoadingTitle()
		{
			return "Formatting";
		}

		@Override
		public String getDefaultSaveName()
		{
			return "safari_history.html";
		}
		
		public SafariBrowsingSummary(HashRecordList hmbdb, File backupFolder)
		{		
			if(hmbdb != null)
			{
				// HomeDomain is tried first here, the reverse of the order used for History.db.
				plistRecord = hmbdb.findRecord(SAFARI_OLD_DOMAIN, SAFARI_BROWSING_OLD_PATH);
				if(plistRecord == null) plistRecord = hmbdb.findRecord(SAFARI_DOMAIN, SAFARI_BROWSING_OLD_PATH);
			}
			
			// Enabled only when a record was found and its file exists at the record's backup
			// location.
			if(plistRecord == null || !(new File(backupFolder, plistRecord.backupLocation()).exists()))
			{
				isEnabled = false;
			}
			else
				isEnabled = true;
		}

		@Override
		public File getHTMLForPlistContents(Keybag keybag, boolean trial, File backupFolder, String actualUDID, NSObject oDict) throws IOException
		{
			// old path for safari history
			
			File htmlTempFile = File.createTempFile("saf_history", ".html");
			htmlTempFile.deleteOnExit();
			
			// Writes its own UTF-8 head instead of using makeWriterAndBootstrapHeader, linking the
			// Bootstrap stylesheet directly.
			BufferedWriter htmlWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(htmlTempFile),
					Charset.forName("UTF-8")));
			
			htmlWriter.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n<html>\n    <head>");
			htmlWriter.write("<link rel=\"stylesheet\" href=\"http://netdna.bootstrapcdn.com/bootstrap/3.1.1/css/bootstrap.min.css\">");
			htmlWriter.write("<title>Acme Archive Viewer Safari Browsing History</title>");
			htmlWriter.write("</head><body><div class=\"container\">");
			
			// A missing or non-dictionary root gives an error message and a support link instead
			// of the list.
			if(oDict == null || !(oDict instanceof NSDictionary))
			{
				htmlWriter.write("<p>There was an error reading your Safari history file! We would love to know about this error. Please click below to contact our customer support.</p>");
				htmlWriter.write("<a href=\"http://vendor.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
			}
			else
			{
				htmlWriter.write("<div class=\"list-group\">");
			
				NSDictionary history = (NSDictionary)oDict;
			    // History entries come from the WebHistoryDates array; if that array is absent,
			    // the list is written empty.
			    NSArray webHistoryDates = (NSArray)history.objectForKey("WebHistoryDates");
			    
			    if(webHistoryDates != null)
			    {
			    	NSObject[] webHistoryArray = webHistoryDates.getArray();
			    	
			    	for(int i=0; i < webHistoryArray.length; i++)
			    	{
			    		// Each element is cast to a dictionary and its fields to NSString or
			    		// NSNumber; an element of another type makes the cast throw, which ends
			    		// the method with a ClassCastException.
			    		NSDictionary webHistoryItem = (NSDictionary)webHistoryArray[i];
			    		 
			    		NSString url = (NSString)webHistoryItem.objectForKey("");
			    		NSString date = (NSString)webHistoryItem.objectForKey("lastVisitedDate");
			    		NSString title = (NSString)webHistoryItem.objectForKey("title");
			    		NSNumber visitCount = (NSNumber)webHistoryItem.objectForKey("visitCount");
			    		
			            htmlWriter.write("<a href=\"");
			            // Appending an empty string lets a null value be written as the text null
			            // instead of throwing.
			            htmlWriter.write(StringEscapeUtils.escapeHtml4(url + ""));
			            htmlWriter.write("\" class=\"list-group-item\">");
			            htmlWriter.write("<h4 class=\"list-group-item-heading\">" + StringEscapeUtils.escapeHtml4(title + "") + "</h4>");
			            htmlWriter.write("<p class=\"list-group-item-text\">(Visited " + visitCount + " times)</p>");
			            if(date != null)
			            {
				            // The visit date is stored as a decimal string. It is parsed and
				            // truncated to whole seconds, so 416000000.7 becomes 416000000, then
				            // normalized and multiplied by 1000 for Date.
				            Double secondsAppleEpoch = new Double(date.toString());
				            
				            long millis = (long)secondsAppleEpoch.doubleValue();
				            Date d = new Date(PDB.normalizedTimestamp(millis) * 1000L);
				            
				            // The date is printed in its default toString form, not with the short
				            // formatter used for the database history.
				            htmlWriter.write("<p class=\"list-group-item-text\">Last visit: " + d + "</p>");
			            }
			            htmlWriter.write("</a>");
			    	}
			    }
				htmlWriter.write("</div>");
			}
			
			htmlWriter.write("</body></html>");
			
			// The writer is closed directly, because this page was opened by hand rather than
			// through the bootstrap helper.
			htmlWriter.close();
			
			return htmlTempFile;
		}
	}
	
	/**
	 * Renders Bookmarks.db as a Netscape bookmark file, walking the parent links in the bookmarks
	 * table downward from parent id 0.
	 */
	public static class SafariBookmarksSummary extends ScavengerHTMLSummary
	{
	
		public static final String SAFARI_BOOKMARKS_PATH = "Library/Safari/Bookmarks.db";
		/**
		 * Set only when the record was found and located in the backup; otherwise it stays null
		 * and the summary is disabled.
		 */
		private MBDB.Record bookmarksDB;
	
		@Override
		public String getTitle()
		{
			return "Safari Bookmarks";
		}
	
		@Override
		public String getImageName()
		{
			return "safari.png";
		}
	
		@Override
		public String getLoadingMessage()
		{
			return "Formatting Safari Bookmarks...";
		}
	
		@Override
		public String getLoadingTitle()
		{
			return "Formatting";
		}
	
		@Override
		public String getDefaultSaveName()
		{
			return "safari_bookmarks.html";
		}
		
		public SafariBookmarksSummary(HashRecordList hmbdb, File backupFolder)
		{
			MBDB.Record r = null;
			if(hmbdb != null)
				r = hmbdb.findRecord("HomeDomain", SAFARI_BOOKMARKS_PATH);
			// The raw-file search also runs when a record list exists but does not contain the
			// database.
			if(r == null)
				r = searchRawFiles(backupFolder, "HomeDomain", SAFARI_BOOKMARKS_PATH);
	
			// Util.findRecordInBackup must also locate the file; a record alone does not enable
			// the summary.
			if(r == null || Util.findRecordInBackup(backupFolder, r) == null)
			{
				isEnabled = false;
			}
			else
			{
				isEnabled = true;
				bookmarksDB = r;
			}
		}
		
		@Override
		public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException
		{
			int limit = 3;
			int total = 0;
			
			File htmlTempFile = File.createTempFile("saf_bookmark", ".html");
			htmlTempFile.deleteOnExit();
			BufferedWriter htmlWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(htmlTempFile),
					Charset.forName("UTF-8")));
			
			//bookmark boilerplate headers
			
			// the doctype not in the first 64 bytes: GIO takes such a file for application/x-mozilla-bookmarks, which WebKitGTK downloads instead of showing
			htmlWriter.write("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n");
			htmlWriter.write("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<HTML>");
			htmlWriter.write("<Title>Bookmarks</Title>\n");
			htmlWriter.write("<H1>Bookmarks</H1>\n");
	
			try
			{
				// No companion log record is passed here, unlike the history database.
				Connection conn = SqliteJDBC.connectToDB(bookmarksDB, backupFolder, keybag);
				if(conn != null)
				{
	
					// Parent id 0 starts the walk at the top level; the returned count adds up the
					// rows counted at every depth that was visited.
					total += writeBookmarksForParent(0L, htmlWriter, conn, trial);
					conn.close();
				}
				else
				{
					//There was an error reading the database.
					htmlWriter.write("Error reading bookmarks database.");
				}
			}
			catch (SQLException e)
			{
				// Only SQLException is wrapped here; I/O errors propagate as IOException.
				throw new RuntimeException(e);
			}
			
			htmlWriter.write("<br/><br/>");
			writeTrialFooter(htmlWriter, limit, "Safari Bookmarks", total, actualUDID, trial, false, "safari-bookmarks");
			htmlWriter.write("</HTML>");
			htmlWriter.close();
			
			return htmlTempFile;	
		}
		
		/**
		 * Writes the children of parentID and recurses into folders, returning the rows counted at
		 * this level plus those counted below. The trial limit applies per level: a folder with 10
		 * children writes 3 and counts 10. Folders past the limit are neither written nor
		 * descended into, so their contents add nothing to the count.
		 */
		private static int writeBookmarksForParent(long parentID, BufferedWriter htmlWriter, Connection conn, boolean trial) throws IOException
		{
			try
			{
				int limit = 3;
				int total = 0;
				
				// Sorting by type DESC puts folders (type 1) ahead of pages (type 0), so at each
				// level folders are written first.
				PreparedStatement stmt = conn.prepareStatement("select title, url, type, id from bookmarks where parent=? ORDER BY type DESC");
				stmt.setLong(1, parentID);
				
				ResultSet bookmarks = stmt.executeQuery();
				
				while(bookmarks.next())
				{
					total++;
					if(trial && total > limit) continue;
	
					String title = bookmarks.getString(1);
					String url = bookmarks.getString(2);
					long type = bookmarks.getLong(3);				
					long id = bookmarks.getLong(4); //for further enumeration
					
					// A folder opens a nested DL list, recurses on its own id, then closes the
					// list, which gives the Netscape nesting.
					if(type == 1) //folder
					{
						htmlWriter.write("<DT><H3 FOLDED>");
						if(title != null && title.length() > 0)
							htmlWriter.write(StringEscapeUtils.escapeHtml4(title));	
						else
							htmlWriter.write("Untitled Bookmark Folder");	
							
						htmlWriter.write("</H3>\n");
						htmlWriter.write("<DL><p>\n");
						total += writeBookmarksForParent(id, htmlWriter, conn, trial);
						htmlWriter.write("</DL><p>\n");
					}
					else if(type == 0) //regular page
					{
						if(url != null && url.length() != 0)
						{					
							htmlWriter.write("<DT><A HREF=\"");
							htmlWriter.write(StringEscapeUtils.escapeHtml4(url));
							htmlWriter.write("\">");
							if(title != null && title.length() > 0)
								htmlWriter.write(StringEscapeUtils.escapeHtml4(title));
							else
								htmlWriter.write("Untitled Bookmark");
							htmlWriter.write("</A>\n");
						}
					}
				}
			
				// Each level closes its own statement and result set, while the shared connection
				// is closed by the caller.
				bookmarks.close();
				stmt.close();
				
				return total;
				
			}
			catch(SQLException e)
			{
				throw new RuntimeException(e);
			}
			
		}
	}
}
