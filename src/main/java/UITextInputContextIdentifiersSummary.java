/*
 * Builds an HTML report of the identifiers each app's keyboard remembered for text input, with one
 * section per UITextInputContextIdentifiers.plist record in the backup. getHTMLForSummary sorts
 * those records, decrypts and parses each plist, and picks a ContextIdentifierFilter by the
 * record's app or group domain through getFilterForApp. Each filter turns one plist key into
 * escaped HTML, and some resolve it to a contact name from an app's chat store or from the device
 * address book. A filter must be closed once its section is written, because the database-backed
 * filters hold an open SQLite connection and a prepared statement.
 */
import com.dd.plist.NSDictionary;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.sqlite.Function;

// This summary looks at every UITextInputContextIdentifiers.plist and lists, per app,
// the identifiers (email addresses, phone numbers, user ids) remembered for text input.
public class UITextInputContextIdentifiersSummary extends ScavengerHTMLSummary
{
	/**
	 * Index of backup records, queried for the plist files and handed to the database-backed
	 * filters so they can locate their databases.
	 */
	private HashRecordList hmbdb;
	
	/**
	 * The backup folder argument is not kept, since getHTMLForSummary receives it again; the
	 * summary is enabled even when no matching plist exists, in which case the report holds only
	 * its header.
	 */
	public UITextInputContextIdentifiersSummary(HashRecordList records, File backupFolder)
	{
		hmbdb = records;
		isEnabled = true;
	}

	@Override
	public String getTitle() {
		return "Per-App Autocomplete Contacts";
	}

	@Override
	public String getImageName() {
		return "contacts.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Accessing Mail and Messages Recents";
	}

	@Override
	public String getLoadingMessage() {
		return "Reading Recent Contacts...";
	}
	
	@Override
	public String getDefaultSaveName() {
		return "mail_recents.html";
	}
	
	/**
	 * Writes to a temp file that is deleted at JVM exit and returns that file. Any failure,
	 * including an IOException from the writer, is rethrown wrapped in a RuntimeException.
	 */
	@Override
	public File getHTMLForSummary(Keybag masterKeybag, boolean isTrial, File backupFolder, String actualUDID)
												throws IOException 
	{
		try
		{
			int limit = 3;
			int numContactItems = 0;
			
			File htmlTempFile = File.createTempFile("mail_recents", ".html");
			htmlTempFile.deleteOnExit();
			BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Decipher Backup Browser Contacts");
	
			// Yields one record per app or group container that holds the plist.
			List<MBDB.Record> sortedRecords = hmbdb.getIterableFilesWithPath("Library/Preferences/UITextInputContextIdentifiers.plist");
	
			// sort the files by time, with latest being first
			Collections.sort(sortedRecords, new Comparator<MBDB.Record>() 
			{
			  // Gives descending order by time1: comparing a record at 100 with one at 200 returns
			  // 200 - 100 = 100, which is positive, so the newer record comes first.
			  public int compare(MBDB.Record r1, MBDB.Record r2) 
			  {
				    if (r1==null && r2==null)
				    	return 0;
				    
				    return (int)(r2.time1 - r1.time1);
			  }
			});
			
	
			for(MBDB.Record inputRecord:sortedRecords)
			{
				// The keybag is passed so encrypted backups can be read; a null result skips the
				// record without writing a section.
				NSDictionary inputDict = (NSDictionary) EncryptionReader.parsePlist(masterKeybag, backupFolder, inputRecord);
				if (inputDict == null)
					continue;
				
				// Records without an app or group domain fall back to their raw domain, so a
				// HomeDomain record reaches the HomeDomain case in getFilterForApp; the three
				// listed bundle IDs are left out of the report.
				String appBID = inputRecord.getAppOrGroupDomain();
				if (appBID == null)
				{
					if (inputRecord.domain == null)
						appBID="unknown";
					else
						appBID = inputRecord.domain;
				}
				else if (appBID.equals("com.facebook.Messenger.ShareExtension") ||	// skip
						appBID.equals("com.apple.Pages") ||
						appBID.equals("com.apple.mobilesafari"))
					continue;
	
				// Copied into a final local so the anonymous fallback filter can return it as its
				// title.
				final String title = appBID;
				// An unmatched app gets a filter that only strips the ID_ prefix and drops ID_CK_
				// keys.
				ContextIdentifierFilter filterForDomain = getFilterForApp(appBID, backupFolder, masterKeybag);
				if (filterForDomain == null)
					filterForDomain = new ContextIdentifierFilter() 
					{
						@Override
						public String getTitle() {
							return title;
						}
		
						@Override
						public void close() 
						{}
					};
					
				htmlWriter.write("<h2>");
				htmlWriter.write(escapeHtml(filterForDomain.getTitle()));
				htmlWriter.write("</h2>");
		
				htmlWriter.write("<p><small>Source file last updated: ");
				// time2 holds seconds; multiplying by 1000L in long arithmetic gives the
				// milliseconds Date expects, and the Date prints with its default toString.
				htmlWriter.write("" + new Date(inputRecord.time2*1000L));
				htmlWriter.write("</small></p>");
				
				htmlWriter.write("<ul>");
				// Each top-level key of the plist is one remembered identifier, and the values are
				// never read; keys that the filter maps to null are omitted.
				for(String recentEntryKey: inputDict.keySet())
				{
					String displayMarkup = filterForDomain.getHTMLMarkupForIdentifier(recentEntryKey);
					if (displayMarkup == null)
						continue;
	
					htmlWriter.write("<li>");
					htmlWriter.write(displayMarkup);
					htmlWriter.write("</li>");
				}
				htmlWriter.write("</ul>");
				
				// Releases this filter's database handles before the next record opens its own.
				filterForDomain.close();
			}
	
			closeBootstrapHeadersAndWriter(htmlWriter);
			return htmlTempFile;
		}
		catch(Throwable t)
		{
			throw new RuntimeException(t);
		}
	}
	

	/**
	 * ID_CK_ keys yield null, other ID_ keys lose the three-character prefix (ID_12345 gives
	 * 12345), and anything else is returned unchanged; the argument must not be null.
	 */
	private static String identifierText(String id)
	{
		if (id.startsWith("ID_CK_"))
			return null;

		if (id.startsWith("ID_"))
			return id.substring(3);

		return id;
	}

	/**
	 * Escapes the five HTML-significant characters so text can go into element bodies and into
	 * single- or double-quoted attributes; null passes through as null.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
			return null;

		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray())
		{
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The default markup matches identifierText but escapes the result; subclasses supply a title
	 * and close, and may override the markup to add a contact lookup.
	 */
	abstract static class ContextIdentifierFilter
	{
		public String getHTMLMarkupForIdentifier(String id)
		{
			if (id.startsWith("ID_CK_"))
				return null; 
			
			if (id.startsWith("ID_"))
				return escapeHtml(id.substring(3));
	
			return escapeHtml(id);
		}
		
		public abstract String getTitle();
		public abstract void close();
	}	
	
	
	// Returns the filter for the given bundle ID or domain,
	// or null to fall back to a generic filter titled with the bundle ID.
	private ContextIdentifierFilter getFilterForApp(String bid, File backupFolder, Keybag maybeKeybag)
	{
		// Database-backed filters open their connection in the constructor, so a new instance is
		// built for every plist record and closed by the caller.
		switch(bid)
		{
		case "com.facebook.Facebook":
			// The prefix includes the ID_ marker, so only keys that start with the whole string
			// become profile links; other keys fall back to the base markup.
			return new FacebookContextIdentifierFilter("Facebook", "ID_FBTextInputContentIdentifierPrefix:");

		case "com.facebook.Messenger":
			return new FacebookContextIdentifierFilter("Facebook Messenger", "ID_MNComposeViewTextInputContentIdentifier:");


		// Uses the base markup with a fixed title.
		case "jp.naver.line":
			return new ContextIdentifierFilter() 
			{
				@Override
				public String getTitle() {
					return "LINE";
				}

				@Override
				public void close() 
				{}
			};
				

		// Both built-in entries resolve identifiers against the device address book.
		case "HomeDomain":
			return new AddressBookFilter(hmbdb, "Built-In Apps", backupFolder, maybeKeybag);

		case "com.apple.MobileSMS.MessagesNotificationExtension":
			return new AddressBookFilter(hmbdb, "Notifications", backupFolder, maybeKeybag);

		case "net.whatsapp.WhatsApp":
			// The first argument is the shared group container domain in which ChatStorage.sqlite
			// is looked up.
			return new WhatsAppIdentifierFilter("AppDomainGroup-group.net.whatsapp.WhatsApp.shared", hmbdb, "WhatsApp", backupFolder, maybeKeybag);
			
		case "net.whatsapp.WhatsAppSMB":
			return new WhatsAppIdentifierFilter("AppDomainGroup-group.net.whatsapp.WhatsAppSMB.shared", hmbdb, "WhatsApp Business", backupFolder, maybeKeybag);

		default:
			return null;
		}
	}
	

	/**
	 * Resolves identifiers to a chat partner name by exact match on ZCONTACTJID, and otherwise
	 * tries the address book on the part before the @. If the chat database is missing or fails to
	 * open, contactLookupStmt stays null and only the address-book fallback runs.
	 */
	static class WhatsAppIdentifierFilter extends ContextIdentifierFilter
	{
		String myTitle;
		Connection contactLookupConn = null;
		PreparedStatement contactLookupStmt = null;
		private AddressBookFilter addressBookLookup = null;
		
		public WhatsAppIdentifierFilter(String domain, HashRecordList hmbdb, String title, File backupFolder, Keybag maybeKeybag)
		{
			myTitle = title;
			
			// Without a record index, the raw backup folder is searched instead.
			MBDB.Record chatstorage = null;
			if (hmbdb != null)
				chatstorage = hmbdb.findRecord(domain, "ChatStorage.sqlite");
			else 
			{
				chatstorage = ScavengerSummary.searchRawFiles(backupFolder, domain, "ChatStorage.sqlite");
			}

			try 
			{
				if (chatstorage != null)
				{
					contactLookupConn = SqliteJDBC.connectToDB(chatstorage, null, backupFolder, maybeKeybag);		
					// The statement is reused for every identifier, which is why close must
					// release it together with the connection.
					if (contactLookupConn != null)
						contactLookupStmt = contactLookupConn.prepareStatement("SELECT ZPARTNERNAME from ZWACHATSESSION where ZCONTACTJID = ?");					
				}					
			} 
			catch (Exception e) 
			{
				// Any opening failure leaves both handles null, so lookups skip the chat database.
				contactLookupStmt = null;
				if (contactLookupConn != null)
				{
					try
					{
						contactLookupConn.close();
					} catch (SQLException e1) {
					}
					contactLookupConn = null;
				}
			}


			// Built whether or not the chat store opened; its empty title is never shown.
			addressBookLookup = new AddressBookFilter(hmbdb, "", backupFolder, maybeKeybag);
		}
		
		
		@Override
		public String getHTMLMarkupForIdentifier(String id) 
		{
			// The raw text is bound to the query while the escaped form goes into the markup; for
			// an ID_CK_ key both are null, and the method returns null.
			String rawId = identifierText(id);
			id = escapeHtml(rawId);
			
			try 
			{
				if (id != null && contactLookupStmt != null)
				{		
					String retVal = id;

					boolean success = false;

					// Binds the unescaped identifier, so a value containing & still matches the
					// stored text.
					contactLookupStmt.setString(1,  rawId);

					ResultSet rs = contactLookupStmt.executeQuery();
					if(rs.next())
					{
						String name = rs.getString(1);
	
						// Only the first row is used, so a partner name Ann gives "Ann (id)" with
						// the escaped identifier inside the parentheses.
						retVal = escapeHtml(name) + " (" + id + ")";
						success = true;
					}
	
					rs.close();
		
					if (success)
						return retVal;
				}
				
				if (addressBookLookup == null || id == null)
					return id;
		
				// We can't find a good perfect match, so let's see if all we need to do is strip out the @domainname.com part.
				int index = rawId.indexOf("@");
				// A leading @ (index 0) or no @ at all leaves nothing to look up; for
				// 15550100@host the core is 15550100.
				if (index <= 0)
					return id;
		
				String core = rawId.substring(0, index);
				String newMarkup = addressBookLookup.getHTMLMarkupForIdentifier(core);
				// The address-book filter returns the escaped input when no contact matches, so
				// equality means a miss and the identifier is shown alone; otherwise the guess is
				// appended in italics.
				if (newMarkup.equals(escapeHtml(core)))
					return id;
		
				return id + "<i>  may be: " + newMarkup + "</i>";
			} 
			catch (SQLException sql) 
			{
			}

			// Reached after an SQLException, returning the escaped identifier without a name.
			return id;
		}
		@Override
		public String getTitle() 
		{
			return myTitle;
		}

		/**
		 * Failures while closing are ignored.
		 */
		@Override
		public void close() 
		{
			if (contactLookupStmt != null)
			{
				try
				{
					contactLookupStmt.close();
				} catch (SQLException e) {
				}
			}
			if (contactLookupConn != null)
			{
				try
				{
					contactLookupConn.close();
				} catch (SQLException e) {
				}
			}
		}
		
	}
	
	
	/**
	 * Resolves identifiers to contact names from the device AddressBook.sqlitedb by matching
	 * ABMultiValue values, after both sides have been normalized by stripChars.
	 */
	static class AddressBookFilter extends ContextIdentifierFilter
	{
		Connection contactLookupConn = null;
		PreparedStatement contactLookupStmt = null;
		String myTitle;
		
		public AddressBookFilter(HashRecordList hmbdb, String title, File backupFolder, Keybag maybeKeybag)
		{
			MBDB.Record addressBookDB = null;
			myTitle = title;
			if (hmbdb != null)
				addressBookDB = hmbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb");
			else
			{
				addressBookDB = ScavengerSummary.searchRawFiles(backupFolder, "HomeDomain", "Library/AddressBook/AddressBook.sqlitedb");
			}

			try 
			{
				if (addressBookDB != null)
				{
					contactLookupConn = SqliteJDBC.connectToDB(addressBookDB, null, backupFolder, maybeKeybag);		
					if (contactLookupConn != null)
					{
						// normalize stored phone numbers so lookups can match on digits only
						Function.create(contactLookupConn, "unformat", new Function() 
						{
							@Override
							protected void xFunc() throws SQLException 
							{
								// SQLite calls this for each row, and value_text(0) is the column
								// value passed in.
								String retVal = stripChars(value_text(0));
								result(retVal);
							}
						});

						// Rewrites every ABMultiValue value in the opened database to its
						// normalized form, so the later equality query compares like with like;
						// values containing @ stay unchanged. This must run before any lookup.
						PreparedStatement stmt = contactLookupConn.prepareStatement("update ABMultiValue set value=unformat(value);");
						stmt.executeUpdate();
						stmt.close();
												
						// Only people with an ABMultiValue row whose value equals the bound text
						// are returned, despite the outer join.
						contactLookupStmt = contactLookupConn.prepareStatement("select First,Last,Middle,Organization from " +
																				"ABPerson left outer join ABMultiValue on (ABPerson.ROWID=record_id) where value=?;");
					}
					
				}					
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				// With a null statement, getHTMLMarkupForIdentifier returns only the escaped
				// identifier.
				contactLookupStmt = null;
				if (contactLookupConn != null)
				{
					try
					{
						contactLookupConn.close();
					} catch (SQLException e1) {
					}
					contactLookupConn = null;
				}
			}
		}
		
		
		/**
		 * Computed on first use and then shared by every instance, this is the region used to
		 * parse numbers that lack a country prefix.
		 */
		private static String _countryCode=null;
		/**
		 * Null input and input containing @ pass through. Other input is parsed as a phone number
		 * and reduced to its national number, so +1 555 010 0199 gives 5550100199. If parsing
		 * throws, only the digits are kept and one leading 1 is dropped, so 1-555-0100 gives
		 * 5550100; when no digits remain, the input is returned.
		 */
		private static String stripChars(String largeString)
		{
			if (largeString != null && largeString.indexOf("@") < 0)
			{
				try
				{				
					if (_countryCode == null)
					{
						_countryCode = Locale.getDefault().getCountry();
						if (_countryCode == null)
							_countryCode = "US";
						else if (_countryCode.length() > 2)
							_countryCode = _countryCode.substring(0, 2);
					}
					
					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
					Phonenumber.PhoneNumber numberProto = phoneUtil.parse(largeString, _countryCode);
					return "" + numberProto.getNationalNumber();
				}
				catch(Throwable t)
				{
					t.printStackTrace();
					StringBuffer sb = new StringBuffer(largeString.length());
					for(char c: largeString.toCharArray())
						if (Character.isDigit(c))
							sb.append(c);
					
					String retVal = sb.toString();
					if (retVal.startsWith("1"))
						retVal=retVal.substring(1);
					
					if (retVal == null || retVal.length() == 0)
						return largeString;
					else
						return retVal;
				}
			}
			
			return largeString;
		}
		
		
		@Override
		public String getHTMLMarkupForIdentifier(String id) 
		{
			String rawId = identifierText(id);
			id = escapeHtml(rawId);
			
			try 
			{
				if (id != null && contactLookupStmt != null)
				{		
					String retVal = id;
					// Normalized the same way as the stored values were in the constructor, so
					// formatting differences do not block a match.
					String id2 = stripChars(rawId);

					contactLookupStmt.setString(1,  id2);

					ResultSet rs = contactLookupStmt.executeQuery();
					if(rs.next())
					{
						String first = rs.getString(1);
						String last = rs.getString(2);
						String middle = rs.getString(3);
						String org = rs.getString(4);

						// When formatDisplayName returns null, the bare identifier is kept.
						String combo = AddressBookData.formatDisplayName(first,  last, org, null, middle);
						if (combo == null)
							retVal = id;
						else
							retVal = escapeHtml(combo) + " (" + id + ")";
					}
	
					rs.close();
					// Only the first row is used; with no match the escaped identifier comes back
					// unchanged, which WhatsAppIdentifierFilter relies on to detect a miss.
					return retVal;
				}
				
				return id;
			} 
			catch (SQLException sql) 
			{
				sql.printStackTrace();
			}

			return id;
		}
		
		@Override
		public String getTitle() 
		{
			return myTitle;
		}

		@Override
		public void close() 
		{
			if (contactLookupStmt != null)
			{
				try
				{
					contactLookupStmt.close();
				} catch (SQLException e) {
				}
			}
			if (contactLookupConn != null)
			{
				try
				{
					contactLookupConn.close();
				} catch (SQLException e) {
				}
			}
		}
	}	

	
	
	/**
	 * Turns keys that carry the configured prefix into a profile link built from the text after
	 * the prefix, escaped once and used in both the href and the link text. It holds no resources,
	 * so close does nothing.
	 */
	static class FacebookContextIdentifierFilter extends ContextIdentifierFilter
	{
		String fbprefix;
		String title;
		
		public FacebookContextIdentifierFilter(String title, String prefix)
		{
			this.title = title;
			fbprefix = prefix;			
		}
		
		public String getHTMLMarkupForIdentifier(String id)
		{
			if (id.startsWith(fbprefix))
			{
				String userid = escapeHtml(id.substring(fbprefix.length()));
				StringBuilder sb = new StringBuilder();
				sb.append("<a href='https://facebook.com/");
				sb.append(userid);
				sb.append("'>Facebook user: ");
				sb.append(userid);
				sb.append("</a>");
				return sb.toString();
			}

			return super.getHTMLMarkupForIdentifier(id);
		}


		@Override
		public String getTitle() 
		{
			return title;
		}


		@Override
		public void close() {
		}
	}
	
	
}
