import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sourceforge.cardme.io.CompatibilityMode;
import net.sourceforge.cardme.io.FoldingScheme;
import net.sourceforge.cardme.io.VCardWriter;
import net.sourceforge.cardme.vcard.VCard;
import net.sourceforge.cardme.vcard.VCardImpl;
import net.sourceforge.cardme.vcard.VCardVersion;
import net.sourceforge.cardme.vcard.errors.VCardErrorHandling;
import net.sourceforge.cardme.vcard.features.AddressFeature;
import net.sourceforge.cardme.vcard.features.EmailFeature;
import net.sourceforge.cardme.vcard.features.NameFeature;
import net.sourceforge.cardme.vcard.features.NoteFeature;
import net.sourceforge.cardme.vcard.features.OrganizationFeature;
import net.sourceforge.cardme.vcard.features.TelephoneFeature;
import net.sourceforge.cardme.vcard.types.AddressType;
import net.sourceforge.cardme.vcard.types.EmailType;
import net.sourceforge.cardme.vcard.types.NameType;
import net.sourceforge.cardme.vcard.types.NoteType;
import net.sourceforge.cardme.vcard.types.OrganizationType;
import net.sourceforge.cardme.vcard.types.TelephoneType;
import net.sourceforge.cardme.vcard.types.TitleType;
import net.sourceforge.cardme.vcard.types.URLType;
import net.sourceforge.cardme.vcard.types.VersionType;
import net.sourceforge.cardme.vcard.types.parameters.AddressParameterType;
import net.sourceforge.cardme.vcard.types.parameters.EmailParameterType;
import net.sourceforge.cardme.vcard.types.parameters.ParameterTypeStyle;
import net.sourceforge.cardme.vcard.types.parameters.TelephoneParameterType;
import net.sourceforge.cardme.vcard.types.parameters.XEmailParameterType;
import net.sourceforge.cardme.vcard.types.parameters.XTelephoneParameterType;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Generates the addressbook html and vcf.
 */
public class AddressBookData extends ScavengerHTMLSummary {
	private MBDB.Record addressBookDB;
	private MBDB.Record addressBookPhotosDB;

	private MBDB.Record addressBookDB_wal;
	private MBDB.Record addressBookPhotosDB_wal;

	public static final String ADDRESS_BOOK_PATH = "Library/AddressBook/AddressBook.sqlitedb";
	public static final String ADDRESS_BOOK_IMAGES_PATH= "Library/AddressBook/AddressBookImages.sqlitedb";

	/**
	 * Prefers records found in the backup manifest. If the address book record is missing, or its
	 * backing file is not found, any still-missing record is looked up with searchRawFiles.
	 * Contacts are enabled whenever an address book record is known.
	 */
	public AddressBookData (HashRecordList hmbdb, File backupFolder) {
		if (hmbdb != null) {
			addressBookDB = hmbdb.findRecord("HomeDomain", ADDRESS_BOOK_PATH);
			addressBookPhotosDB = hmbdb.findRecord("HomeDomain", ADDRESS_BOOK_IMAGES_PATH);

			addressBookDB_wal = hmbdb.findRecord("HomeDomain", ADDRESS_BOOK_PATH + "-wal");
			addressBookPhotosDB_wal = hmbdb.findRecord("HomeDomain", ADDRESS_BOOK_IMAGES_PATH + "-wal");

			if (addressBookDB != null) {
				File backingFile = Util.findRecordInBackup(backupFolder, addressBookDB);
				isEnabled = (backingFile != null && backingFile.exists());
			}
		}

		if (isEnabled == false) {
			if (addressBookDB == null) addressBookDB = searchRawFiles(backupFolder, "HomeDomain", ADDRESS_BOOK_PATH);
			if (addressBookDB_wal == null) addressBookDB_wal = searchRawFiles(backupFolder, "HomeDomain", ADDRESS_BOOK_PATH + "-wal");

			if (addressBookPhotosDB == null) addressBookPhotosDB = searchRawFiles(backupFolder, "HomeDomain", ADDRESS_BOOK_IMAGES_PATH);
			if (addressBookPhotosDB_wal == null) addressBookPhotosDB_wal = searchRawFiles(backupFolder, "HomeDomain", ADDRESS_BOOK_IMAGES_PATH + "-wal");

			isEnabled = (addressBookDB != null);
		}
	}
	
    public String getTitle() {
        return "Contacts";
    }
    
    public String getImageName() {
        return "contacts.png";
    }
    
    public String getLoadingTitle() {
        return "Accessing Contacts Data";
    }
    
    public String getLoadingMessage() {
        return "Reading contacts...";
    }
    
    public String getDefaultSaveName() {
        return "contacts.vcf";
    }

	public File getHTMLForSummary (final Keybag keybag,
	    final boolean trial,
	    final File backupFolder,
	    final String actualUDID) throws IOException {
		try {
			int limit = 3;
			int total = 0;

			String contactsStr = "contacts";
			// The temporary file is removed when the JVM exits, so callers must copy it if they
			// need to keep it.
			File htmlTempFile = File.createTempFile(contactsStr,".html");
			htmlTempFile.deleteOnExit();
			BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Decipher Backup Browser Contacts");
			htmlWriter.write("<br/><br/>");

			if (addressBookDB != null) {
				MessagesDict.ResourceIterator<Map<String,Object>> contactItr = 
					getContactIterator(
							addressBookDB,
							addressBookPhotosDB,
							addressBookDB_wal,
							addressBookPhotosDB_wal,
							backupFolder,
							keybag);
				while (contactItr.hasNext()) { 
					total++;
					Map<String,Object> contact = contactItr.next();
					// Empty maps are not counted. In trial mode, rows past the limit are still
					// read but nothing is written for them, so total ends as the full count that
					// is passed to the footer.
					if (contact.size() == 0) {
						total--;
						continue;
					} else if (trial && total > limit) {						
					} else {
						htmlWriter.write("<div class=\"row\">");

						htmlWriter.write("<div class=\"col-xs-2 col-sm-2 col-md-2 col-lg-2\">");
						byte[] thumb = (byte[])contact.remove(THUMB);
						if (thumb != null) {
							htmlWriter.write("<img class=\"img img-responsive img-circle\" src=\"data:image;base64,");
							htmlWriter.write(Base64.encodeBase64String(thumb));
							htmlWriter.write("\" />");
						}
						htmlWriter.write("</div>");
						
						htmlWriter.write("<div class=\"col-xs-10 col-sm-10 col-lg-10 col-md-10\">");
							// Name fields are removed from the map before the loop below, which
							// writes every remaining key as a labelled row. Removing them keeps
							// them from appearing twice.
							String first = (String)contact.remove(FIRST);
							String last = (String)contact.remove(LAST);
							String org = (String)contact.remove(ORG);
							
							String displayName = null;
							// The org and address arguments are null here, so this returns null
							// when first, middle and last are all empty, which triggers the
							// fallback below.
							displayName = formatDisplayName(
									first, last, 
									null, 
									null,				
									(String)contact.remove(MIDDLE));	

							// If no name, use the org. If no name and no org, then use the title.
							if (displayName == null || displayName.length() == 0) {
								if (org != null && org.length() > 0) {
									displayName =  org;
									// Cleared so the organisation is not repeated as a subheading
									// when it already serves as the display name.
									org = null;
								} else {
									String title = (String)contact.remove(TITLE);
									if (title != null && title.length() > 0) {
										displayName = title;
									}									
								}								
							}			
							
							String note = (String)contact.remove(NOTE);
							
							if (displayName == null) {
								displayName = "No Name";
							}
							
							// The prefix and suffix wrap whichever display name was chosen,
							// including an organisation, a title or "No Name".
							String prefix = (String)contact.remove(PREFIX);
							if (prefix != null) {
								displayName = prefix + " " + displayName;
							}
							
							String suffix = (String)contact.remove(SUFFIX);
							if (suffix != null) {
								displayName = displayName + " " + suffix;
							}							

							htmlWriter.write("<h4 class=\"media-heading\">");
							htmlWriter.write(StringEscapeUtils.escapeHtml4(displayName));												
							htmlWriter.write("</h4>");
							
							if (org != null) {
								htmlWriter.write("<h5 class=\"media-heading\">");
								htmlWriter.write(StringEscapeUtils.escapeHtml4(org));										
								htmlWriter.write("</h5>");							
							}

							
							HashMap<String,HashMap> partialAddresses = new HashMap<String,HashMap>();
							
							for (Object key : contact.keySet()) {
								if (key.equals(THUMB)) { continue; }

								String[] keyParts = ((String)key).split(":");
								String label = keyParts[0];
								String type = label;
								String addressLabel = label;
								if (keyParts.length > 1) {
									addressLabel = keyParts[1];
									label = unwrapCheckPutLabel(keyParts[1]);
									// If the label starts with _$!< and ends with >!$_, remove the starting 4 and ending 4 chars.
									if (label.startsWith("_$!<") && label.endsWith(">!$_")) {
										label = label.substring(4,  label.length() - 4);
									}
								}								
								
								if (type.equals("Street") || type.equals("ZIP") || type.equals("City") || type.equals("State") || type.equals("Country")) {									
									HashMap<String,String> address = setupDisplayAddress(addressLabel, type, partialAddresses);
									// Address parts are escaped here when they are stored. The
									// "<br/>" markup added later is written raw, so it is not
									// escaped a second time.
									address.put(type, StringEscapeUtils.escapeHtml4((String)contact.get(key)));									
								} else {
									htmlWriter.write("<div class=\"row\">");
									htmlWriter.write("<div class=\"col-sm-3 col-md-3 col-lg-3 col-xs-3\">");
									htmlWriter.write(StringEscapeUtils.escapeHtml4(label));
									htmlWriter.write("</div>");									
									
									htmlWriter.write("<div class=\"col-sm-9 col-md-9 col-lg-9 col-xs-9\">");
									String info = (String)contact.get(key);
									if (info != null) {
										htmlWriter.write(StringEscapeUtils.escapeHtml4(info));																			
									}
									htmlWriter.write("</div>");
									htmlWriter.write("</div>");
								}
							}
							
							for (String addType : partialAddresses.keySet()) {
								HashMap<String,String> addressPieces = partialAddresses.get(addType);
								
								String street = addressPieces.get("Street");
								if (street == null) {
									street = "";
								} else {
									street += "<br/>";
								}
								
								String zip = addressPieces.get("ZIP");
								String city = addressPieces.get("City");
								String state = addressPieces.get("State");
								String cityStateZip = "";
								if (city != null) {
									if (state != null) {
										if (zip != null) {
											// For example, City "Springfield", State "IL" and ZIP
											// "62701" give "Springfield, IL 62701". A missing part
											// drops its separator.
											cityStateZip = city + ", " + state + " " + zip;
										} else {
											cityStateZip = city + ", " + state;
										}
									} else {
										if (zip != null) {
											cityStateZip = city + " " + zip;
										} else {
											cityStateZip = city;
										}
									}
								} else {
									if (state != null) {
										if (zip != null) {
											cityStateZip = state + " " + zip;
										} else {
											cityStateZip = state;
										}
									} else {
										if (zip != null) {
											cityStateZip = zip;
										} else {
											cityStateZip = ""; 
										}
									}				
								}												
								String country = addressPieces.get("Country");
								if (country == null) {
									country = "";
								} else {
									country = "<br/>" + country;
								}
								
								htmlWriter.write("<div class=\"row\">");
								htmlWriter.write("<div class=\"col-sm-3 col-md-3 col-lg-3 col-xs-3\">");
									String addLabel = unwrapCheckPutLabel(addType);
									// If the label starts with _$!< and ends with >!$_, remove the starting 4 and ending 4 chars.
									if (addLabel.startsWith("_$!<") && addLabel.endsWith(">!$_")) {
										addLabel = addLabel.substring(4,  addLabel.length() - 4);
									}								
									
									htmlWriter.write(StringEscapeUtils.escapeHtml4(addLabel));
								htmlWriter.write("</div>");
								htmlWriter.write("<div class=\"col-sm-9 col-md-9 col-lg-9 col-xs-9\">");
									htmlWriter.write(street);
									htmlWriter.write(cityStateZip);
									htmlWriter.write(country);
								htmlWriter.write("</div>");
								htmlWriter.write("</div>");
							}						
							
							if (note != null) {
								htmlWriter.write("<div class='row'><div class='col-xs-12'>");
									htmlWriter.write(StringEscapeUtils.escapeHtml4(note));
								htmlWriter.write("</div></div>");
							}
						htmlWriter.write("</div>");					
						htmlWriter.write("</div>");

						htmlWriter.write("<hr />");
					}
					
				}
				contactItr.close();
				
				writeTrialFooter(htmlWriter, limit, contactsStr, total, actualUDID, trial, false, contactsStr);
			}

			closeBootstrapHeadersAndWriter(htmlWriter);

			return htmlTempFile;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


    public String getCustomSaveMessage(String newLocation) {
        StringBuilder sb = new StringBuilder(250);
        sb.append("Saved contacts to a vcard file ");
        sb.append(newLocation);
        sb.append(". You can email this VCF file to your iOS device to import the contacts.");
        return sb.toString();
    }
    
    public boolean doCustomSave(String newLocation,			
			final Keybag keybag,
			final boolean trial, 
			final File backupFolder,
			final String actualUDID){
		try {
			int limit = 3;
			int total = 0;
			
			// Creates the file at newLocation, or overwrites it, and writes it as UTF-8.
			File exportLoc = new File(newLocation);
			BufferedWriter vcfWriter = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(exportLoc), 
							Charset.forName("UTF-8")));
			
			if (addressBookDB != null) {
				MessagesDict.ResourceIterator<Map<String,Object>> contactItr = 
					getContactIterator(
							addressBookDB,
							addressBookPhotosDB,
							addressBookDB_wal,
							addressBookPhotosDB_wal,
							backupFolder,
							keybag);
				while (contactItr.hasNext()) { 
					total++;
					Map<String,Object> contact = contactItr.next();
					if (contact.size() == 0) {
						total--;
						continue;
					} else if (trial && total > limit) {
						break;
					} else {
						String vcard = getVCardString(contact);
						vcfWriter.write(vcard);
					}
				}
				contactItr.close();				
			}
			
			vcfWriter.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}			
		// Reports success whenever it returns, because every failure is rethrown as a
		// RuntimeException.
		return true;
	}

	public static MessagesDict.ResourceIterator<Map<String,Object>> 
	getContactIterator (
			final MBDB.Record addressBook, 
			final MBDB.Record addressBookImages,
			final MBDB.Record addressBookWal, 
			final MBDB.Record addressBookImagesWal,
			final File backupFolder,
			final Keybag keybag
	) throws Exception {
		return getContactIterator(addressBook, addressBookImages, addressBookWal, addressBookImagesWal, backupFolder, keybag, null);
	}

	// Each whereAnd entry holds an extra SQL condition and an optional string bound to it.
	public static MessagesDict.ResourceIterator<Map<String,Object>> 
	getContactIterator (
			final MBDB.Record addressBook, 
			final MBDB.Record addressBookImages,
			final MBDB.Record addressBookWal, 
			final MBDB.Record addressBookImagesWal,
			final File backupFolder,
			final Keybag keybag,
			List<String[]> whereAnd
	) throws Exception {
			final Connection abConn = SqliteJDBC.connectToDB(addressBook, addressBookWal, backupFolder, keybag);
			// The images database is optional. Without it, contacts simply have no thumbnail.
			final Connection abiConn = (addressBookImages!=null?SqliteJDBC.connectToDB(addressBookImages, addressBookImagesWal, backupFolder, keybag):null);			

			PreparedStatement stmt = null;
			if (whereAnd == null) {
				whereAnd = new ArrayList<String []>();
			}
			if (abConn != null) {
				// Excludes people whose store's ExternalSyncTag starts with the URL prefix in the
				// LIKE pattern. Any extra conditions are ANDed on, and results are ordered by
				// LastSort.
				StringBuilder sb = new StringBuilder("SELECT ROWID FROM ABPerson "
						+ "WHERE StoreID NOT IN (SELECT ROWID FROM ABStore WHERE ExternalSyncTag LIKE 'http://webdav.facebook.com%') ");
				for (String [] clause : whereAnd) {
					sb.append(" AND ").append(clause[0]);
				}
				sb.append(" ORDER BY LastSort");
				stmt = abConn.prepareStatement(sb.toString());
				if (stmt == null) {
					stmt = abConn.prepareStatement("SELECT ROWID FROM ABPerson ORDER BY LastSort");
				}
			}
			final ResultSet contactRows;
			if (stmt != null) {
				// Only non-null binds use a parameter slot. The "?" placeholders in the whereAnd
				// conditions must therefore match, in order, the entries that carry a non-null
				// bind.
				int param = 0;
				for (int idx = 0; idx < whereAnd.size(); idx++) {
					String bind = whereAnd.get(idx)[1];
					if (bind != null) {
						param++;
						System.out.println("Setting string: " + bind + " for idx " + param);
						stmt.setString(param, bind);
					}
				}
				contactRows = stmt.executeQuery();
			} else {
				contactRows = null;
			}

			return new MessagesDict.ResourceIterator<Map<String,Object>>() {
				private boolean needsNextCall = true;
				private boolean stillMore = true;
				
				public String getDeviceAccounts() {
					throw new RuntimeException("This function does not make sense here.");
				}
				
				public boolean hasNext() {
					if (contactRows == null) {
						return false;
					}
					try {
						if (needsNextCall) {
							stillMore = contactRows.next();
							needsNextCall = false;
						}
						return stillMore;
					} catch (Exception e) {
						throw new RuntimeException(e);						
					}
				}
				// Calling next() without first calling hasNext() still works because next()
				// advances the cursor itself. Once hasNext has returned false, next() throws.
				public Map<String,Object> next () {
					try {
						if (!stillMore) {
							throw new RuntimeException("Tried to next, hasNext returned false.");
						} else if (needsNextCall) {
							if (!hasNext()) {
								throw new RuntimeException("Tried to hasNext when there was no next");
							}
						}
						needsNextCall = true;
						long rowid = contactRows.getLong(1);
						Map<String,Object> info = getContactInfoForNum(abConn, abiConn, rowid);
						
						return info;
					} catch (Exception e) {
						throw new RuntimeException(e);
					}					
				}
				// Closes both connections. Callers must call this when they stop iterating,
				// because the connections are opened by getContactIterator and are held only by
				// this iterator.
				public void 	close(){
					try {
						System.out.println("closing contact itr");
						if (abiConn != null) {
							abiConn.close();
						}
						if (abConn != null) {
							abConn.close();
						}
					} catch (Exception e) {
						throw new RuntimeException(e);						
					}					
				}
				public void 	remove(){
					throw new UnsupportedOperationException("cannot remove contacts");
				}
				public long 	count(){
					throw new UnsupportedOperationException("cannot count contacts");					
				}
			};
	}
			
	/**
	 * Stores a value under "labeler:label", and on a clash under "labeler:<<i>>label" with the
	 * first free i counting from 0, so repeated labels never overwrite each other. For example,
	 * two phones labelled "home" become "phone:home" and "phone:<<0>>home". Null values are never
	 * stored, so every stored value is non-null.
	 */
	private static void checkPutIntoContactInfo(Map<String,Object> info, String labelerNoColon, String label, String value) {
		if (value != null) {
			String try1 = labelerNoColon + ":" + label;
			if (info.containsKey(try1)) {
				int i = 0;
				while (true) {
					String tryN = labelerNoColon + ":<<" + i + ">>" + label;
					if (!info.containsKey(tryN)) {
						System.out.println("putting tryN: " + tryN + "--" + value);
						info.put(tryN, value);
						break;
					}
					i++;
				}
			} else {
				System.out.println("putting try1: " + try1 + "--" + value);
				info.put(try1, value);
			}		
		}		
	}
	
	/**
	 * Reverses the clash prefix added by checkPutIntoContactInfo by returning everything after the
	 * first ">>" when a "<<" comes before it. For example, "<<0>>home" gives "home". Labels
	 * without that pattern, and null, are returned unchanged.
	 */
	private static String unwrapCheckPutLabel (String label) {
		if (label == null) {
			return null;
		}
		int i1 = label.indexOf("<<");
		int i2 = label.indexOf(">>");
		
		if (i1 >= 0 && i2 >= 0 && i1 < i2) {
			return label.substring(i2 + 2);
		} else {
			return label;
		}
	}
	
	private static void ifNotNullPut (Map<String,Object> info, String key, Object value) {
		if (value != null) {
			info.put(key,value);
		}
	}
	
	public static String 
	PREFIX = "prefix",
	FIRST = "first",
	LAST = "last",
	ORG = "org",
	TITLE = "title",
	SUFFIX = "suffix",
	MIDDLE = "middle",
	THUMB = "thumb",
	NOTE = "note";	
	
	public static Map<String, Object> getContactInfoForNum (Connection abConn, Connection abiConn, long rowid) throws Exception {
		// A TreeMap keeps keys sorted, so the per-contact rows are written in key order. If no
		// column and no multi-value row is found, the map is empty and callers skip the contact.
		TreeMap<String, Object> retVal = new TreeMap<String, Object>();
		
		PreparedStatement basicInfoStmt = abConn.prepareStatement("SELECT First, Last, Organization, JobTitle, Prefix, Suffix, Middle, Note FROM ABPerson WHERE ROWID=?");
		basicInfoStmt.setLong(1,  rowid);
		
		ResultSet basicInfo = basicInfoStmt.executeQuery();
		if (basicInfo.next()) {
			ifNotNullPut(retVal, FIRST, basicInfo.getString(1));
			ifNotNullPut(retVal, LAST, basicInfo.getString(2));
			ifNotNullPut(retVal, ORG, basicInfo.getString(3));
			ifNotNullPut(retVal, TITLE, basicInfo.getString(4));
			ifNotNullPut(retVal, PREFIX, basicInfo.getString(5));
			ifNotNullPut(retVal, SUFFIX, basicInfo.getString(6));
			ifNotNullPut(retVal, MIDDLE, basicInfo.getString(7));
			ifNotNullPut(retVal, NOTE, basicInfo.getString(8));
		} 
		basicInfo.close();
		basicInfoStmt.close();

		PreparedStatement extendedInfoStmt = abConn.prepareStatement(
				"SELECT ABMultiValue.property, ABMultiValue.value, ABMultiValueLabel.value "
				+ " FROM ABMultiValue "
				+ " LEFT OUTER JOIN ABMultiValueLabel on ABMultiValue.label = ABMultiValueLabel.rowid"
				+ " WHERE ?=ABMultiValue.record_id");
		extendedInfoStmt.setLong(1,  rowid);

		ResultSet extendedInfo = extendedInfoStmt.executeQuery();
		while (extendedInfo.next()) {			
			int property = extendedInfo.getInt(1);
			String value = extendedInfo.getString(2);
			String label = extendedInfo.getString(3);
			if (label == null) {
				label = "";
			}
			
			if (value != null) {
				// Only properties 22, 3 and 4 are kept, under the "url", "phone" and "email" key
				// prefixes. All other properties are dropped here, and addresses are read by the
				// next query.
				switch (property) {
				case 22:								
					checkPutIntoContactInfo(retVal, "url", label, value);
					break;
				case 3: 
					checkPutIntoContactInfo(retVal, "phone", label, value);
					break;
				case 4: 
					checkPutIntoContactInfo(retVal, "email", label, value);
					break;
				default: break;
				}
			}
		}
		extendedInfo.close();
		extendedInfoStmt.close();

		// Each address part (property 5) becomes one map entry whose prefix is the entry key name,
		// so "Street", "ZIP", "City", "State" and "Country" arrive as separate keys sharing one
		// label.
		PreparedStatement streetStmt = abConn.prepareStatement(
				"SELECT ABMultiValueLabel.value, ABMultiValueEntry.value, ABMultiValueEntryKey.value "
				+ " FROM ABMultiValue, ABMultiValueEntry, ABMultiValueEntryKey"
				+ " LEFT OUTER JOIN ABMultiValueLabel on ABMultiValue.label = ABMultiValueLabel.rowid"
				+ " WHERE ?=ABMultiValue.record_id"
				+ " AND ABMultiValueEntry.parent_id=ABMultiValue.UID"
				+ " AND ABMultiValue.property=5"
				+ " AND ABMultiValueEntryKey.rowid=ABMultiValueEntry.key");
		streetStmt.setLong(1, rowid);
		ResultSet streetResults = streetStmt.executeQuery();
		while (streetResults.next()) {
			String label = streetResults.getString(1);
			String value = streetResults.getString(2);
			String key = streetResults.getString(3);
			
			if (value != null && key != null) {
				if (label==null) {
					label = "";
				}
				
				checkPutIntoContactInfo(retVal, key, label, value);
			}
		}
		streetResults.close();
		streetStmt.close();
		
		if (abiConn != null) {
			// Only the first format 0 thumbnail for the person is used.
			PreparedStatement thumbStmt = abiConn.prepareStatement("SELECT data FROM ABThumbnailImage WHERE record_id=? and format=0");
			thumbStmt.setLong(1,rowid);
			ResultSet thumbResults = thumbStmt.executeQuery();
			if (thumbResults.next()) {
				byte[] imageBytes = thumbResults.getBytes(1);
				if (imageBytes != null) {
					ifNotNullPut(retVal, THUMB, imageBytes);
				}
			}
			thumbResults.close();
			thumbStmt.close();
		}
		
		return retVal;
	}
	
	/**
	 * Joins first, middle and last with single spaces and appends the organisation in parentheses.
	 * For example, "Ann", null, "Lee" with org "Acme" give "Ann Lee (Acme)", and org alone gives
	 * "Acme". If no part is non-empty, address is returned instead.
	 */
	public static String formatDisplayName(String first, String last, String org, String address, String middle) {
		String retVal = "";
		boolean modified = false;
		if (isUsefulString(first)) {
			retVal = first;
			modified = true;
		}
		
		if (isUsefulString(middle)) {
			retVal = retVal + (modified ? " " : "") + middle;
			modified = true;
		}

		if (isUsefulString(last)) {
			retVal = retVal + (modified ? " " : "") + last;
			modified = true;
		}

		if (isUsefulString(org)) {
			retVal = retVal + (modified ? " (" : "") + org + (modified ? ")" : "");
			modified = true;
		}

		return (modified ? retVal : address);		
	}

	private HashMap<String,String> setupDisplayAddress(String label, String type, HashMap<String,HashMap> partialAddresses) {
		// Reference comparison is intended here: when a key has no colon, the caller passes the
		// same String object as both label and type. All unlabelled address parts are then grouped
		// under "Other".
		if (label == type) { label = "Other"; } // key had no label part
		HashMap<String,String> address = partialAddresses.get(label);
		if (address == null) {
			address = new HashMap<String,String>();
			partialAddresses.put(label, address);
		}
		return address;
	}

	
	private static boolean isUsefulString (String toTest) {
		return toTest != null && toTest.length() > 0;
	}
	
	/**
	 * Removes the prefix, suffix, middle, title, org and note entries from the caller's map as it
	 * maps them. first and last are read but left in place, and keys with other prefixes, such as
	 * the thumbnail, are not written to the card.
	 */
	private String getVCardString(Map hm) {
		try {
			VCard vcard = new VCardImpl();
			vcard.setVersion(new VersionType(VCardVersion.V3_0));

			NameFeature name = new NameType();
			name.setFamilyName((String)hm.get(LAST));
			name.setGivenName((String)hm.get(FIRST));

			if (hm.get(PREFIX) != null) {
					name.addHonorificPrefix((String)hm.remove(PREFIX));
				}
			if (hm.get(SUFFIX) != null) {
				name.addHonorificSuffix((String)hm.remove(SUFFIX));
			}
			if (hm.get(MIDDLE) != null) {
				name.addAdditionalName((String)hm.remove(MIDDLE));
			}

			vcard.setName(name);

			if (hm.get(TITLE) != null) {
				vcard.setTitle(new TitleType((String)hm.remove(TITLE)));
			}
			if (hm.get(ORG) != null) {
				OrganizationFeature organizations = new OrganizationType();
				organizations.addOrganization((String)hm.remove(ORG));
				vcard.setOrganizations(organizations);										
			}
			if (hm.get(NOTE) != null) {
				NoteFeature note = new NoteType();
				note.setNote((String)hm.remove(NOTE));
				vcard.addNote(note);
			}

			HashMap<String,AddressFeature> partialAddresses = new HashMap<String,AddressFeature>();

			// first and last are skipped explicitly because they stay in the map. Keys that match
			// none of the branches below are ignored.
			for (Object key : hm.keySet()) {
				if (!key.equals(FIRST) && !key.equals(LAST)) {

					String[] keyParts = ((String)key).split(":");
					String type = keyParts[0];
					String label = type;
					String addressLabel = label;
					if (keyParts.length > 1) {
						addressLabel = keyParts[1];
						label = unwrapCheckPutLabel(keyParts[1]);
						// If the label starts with _$!< and ends with >!$_, remove the starting 4 and ending 4 chars.
						if (label.startsWith("_$!<") && label.endsWith(">!$_")) {
							label = label.substring(4,  label.length() - 4);
						}
					}

					if (type.equals("phone")) {
						TelephoneFeature telephone = new TelephoneType();
						String number = (String)hm.get(key);
						// Non-breaking spaces inside numbers are turned into plain spaces before
						// the number is written to the card.
						number =  number.replace("\u00a0", " ");
						telephone.setTelephone(number);
						if (label == null) {
							telephone.addTelephoneParameterType(TelephoneParameterType.OTHER);
						} else if (label.equalsIgnoreCase("mobile")) {
							telephone.addTelephoneParameterType(TelephoneParameterType.CELL);
							telephone.addTelephoneParameterType(TelephoneParameterType.VOICE);
						} else if (label.equalsIgnoreCase("home")) {
							telephone.addTelephoneParameterType(TelephoneParameterType.HOME);
							telephone.addTelephoneParameterType(TelephoneParameterType.VOICE);
						} else if (label.equalsIgnoreCase("work")) {
							telephone.addTelephoneParameterType(TelephoneParameterType.WORK);
							telephone.addTelephoneParameterType(TelephoneParameterType.VOICE);
						} else if (label.equalsIgnoreCase("main")) {
							telephone.addTelephoneParameterType(TelephoneParameterType.PREF);
							telephone.addTelephoneParameterType(TelephoneParameterType.VOICE);
						} else if (label.equalsIgnoreCase("WorkFAX")) {
							telephone.addTelephoneParameterType(TelephoneParameterType.WORK);
							telephone.addTelephoneParameterType(TelephoneParameterType.FAX);
						} else {
							telephone.addTelephoneParameterType(TelephoneParameterType.OTHER);
							XTelephoneParameterType parm = new XTelephoneParameterType(label);
							telephone.addExtendedTelephoneParameterType(parm);
						}
						telephone.setParameterTypeStyle(ParameterTypeStyle.PARAMETER_VALUE_LIST);

						vcard.addTelephoneNumber(telephone);
					} else if (type.equals("email")) {
						EmailFeature email = new EmailType();
						email.setEmail((String)hm.get(key));
						if (label == null) {
							email.addEmailParameterType(EmailParameterType.OTHER);
						} else if (label.equalsIgnoreCase("home")) {
							email.addEmailParameterType(EmailParameterType.HOME);
							email.addEmailParameterType(EmailParameterType.INTERNET);
						} else if (label.equalsIgnoreCase("work")) {
							email.addEmailParameterType(EmailParameterType.WORK);
							email.addEmailParameterType(EmailParameterType.INTERNET);
						} else if (label.equalsIgnoreCase("main")) {
							email.addEmailParameterType(EmailParameterType.PREF);
							email.addEmailParameterType(EmailParameterType.INTERNET);
						} else {
							email.addEmailParameterType(EmailParameterType.OTHER);
							XEmailParameterType parm = new XEmailParameterType(label);
							email.addExtendedEmailParameterType(parm);
						}
						vcard.addEmail(email);
					} else if (type.equals("url")) {
						vcard.addURL(new URLType((String)hm.get(key)));
					} else if (type.equals("Street")) {
						AddressFeature address = setupAddress(addressLabel, type, partialAddresses);
						address.setStreetAddress((String)hm.get(key));
					} else if (type.equals("ZIP")) {
						AddressFeature address = setupAddress(addressLabel, type, partialAddresses);
						address.setPostalCode((String)hm.get(key));
					} else if (type.equals("City")) {
						AddressFeature address = setupAddress(addressLabel, type, partialAddresses);
						address.setLocality((String)hm.get(key));											
					} else if (type.equals("State")) {
						AddressFeature address = setupAddress(addressLabel, type, partialAddresses);
						address.setRegion((String)hm.get(key));											
					} else if (type.equals("Country")) {
						AddressFeature address = setupAddress(addressLabel, type, partialAddresses);
						address.setCountryName((String)hm.get(key));											
					} 					
				}
			}

			for (AddressFeature address : partialAddresses.values()) {
				vcard.addAddress(address);
			}

			((VCardErrorHandling)vcard).setThrowExceptions(false);

			VCardWriter vcardWriter = new VCardWriter();
			vcardWriter.setOutputVersion(VCardVersion.V3_0);
			vcardWriter.setFoldingScheme(FoldingScheme.MIME_DIR);
			vcardWriter.setCompatibilityMode(CompatibilityMode.RFC2426);
			vcardWriter.setVCard(vcard);

			String vcardString = vcardWriter.buildVCardString();

			return vcardString;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private AddressFeature setupAddress(String label, String type,
			HashMap<String, AddressFeature> partialAddresses) {
		// Reference comparison as in setupDisplayAddress; unlabelled parts are grouped under
		// "unknown". A clash-prefixed label such as "<<0>>home" forms its own group, so a second
		// home address stays separate.
		if (label == type) { label = "unknown"; } // key had no label part
		AddressFeature address = partialAddresses.get(label);
		if (address == null) {
			// Type parameters are set only when the group is created, from the unwrapped label.
			// Only "home" and "work" map to a type, and any other label gets none.
			address = new AddressType();
			address.setCharset("UTF-8");
			partialAddresses.put(label, address);
			// check again if label wrapped			
			String addLabel = unwrapCheckPutLabel(label);

			if (addLabel.startsWith("_$!<") && addLabel.endsWith(">!$_")) {
				addLabel = addLabel.substring(4,  addLabel.length() - 4);
			}							

			if (addLabel.equalsIgnoreCase("home")) {
				address.addAddressParameterType(AddressParameterType.HOME);									
			} else if (addLabel.equalsIgnoreCase("work")) {
				address.addAddressParameterType(AddressParameterType.WORK);
			}									
		}
		return address;
	}

}
