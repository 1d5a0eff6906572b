/*
 * Builds an HTML page of recently used mail and message contacts from the Mail Recents SQLite
 * database in a backup. The constructor looks up the database record and its -wal companion, and
 * enables the summary only when the database file is present. getHTMLForSummary opens the database
 * through SqliteJDBC with the keybag. It tries one query and falls back to a second that joins a
 * contacts table. It then writes one block per row showing the icon, name, address, sending
 * address and list of dates.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Date;

import javax.crypto.BadPaddingException;

import org.apache.commons.lang3.StringEscapeUtils;

public class MailRecentsSummary extends ScavengerHTMLSummary { 

    private MBDB.Record recentsDB;
    /**
     * Companion -wal record; may be null and is passed on unchanged to SqliteJDBC.connectToDB.
     */
    private MBDB.Record recentsDB_wal;
    
    public MailRecentsSummary(HashRecordList hmbdb, File backupFolder) { 
        if(hmbdb != null) {
            recentsDB = hmbdb.findRecord("HomeDomain", "Library/Mail/Recents");
            recentsDB_wal = hmbdb.findRecord("HomeDomain", "Library/Mail/Recents-wal");
        }
        // Only the main database file must exist; a missing -wal file does not disable the
        // summary.
        isEnabled = (recentsDB != null && new File(backupFolder, recentsDB.backupLocation()).exists());
    }
    
    @Override
    public String getTitle() {
        return "Recently Used Contacts";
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

    @Override
    public File getHTMLForSummary(Keybag keybag, boolean isTrial, File backupFolder, String actualUDID) throws IOException {
        try {
            int limit = 3;
            int numContactItems = 0;

            File htmlTempFile = File.createTempFile("mail_recents", ".html");
            htmlTempFile.deleteOnExit();        
            BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Decipher Backup Browser Contacts");

            Connection recentsConn = SqliteJDBC.connectToDB(recentsDB, recentsDB_wal, backupFolder, keybag);
            // A null connection yields an error message, but the trial footer and closing markup
            // below are still written.
            if(recentsConn == null) {
                htmlWriter.write("<p>There was an error reading the mail-recents database file in this backup. Please let us know if you see this error!</p>");
                htmlWriter.write("<a href=\"http://support.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
            } else {
                Statement recentsStmt = recentsConn.createStatement();
                ResultSet recents = null;
                try {
                    // Columns 1 to 5 sit at the same positions in both queries, so the row loop
                    // can read by index whichever query succeeded. last_date only drives the
                    // newest-first order.
                    recents = recentsStmt.executeQuery("SELECT display_name, bundle_identifier, address, sending_address, dates, last_date FROM recents ORDER BY last_date DESC");
                } catch(SQLException sqle) {
                    // fall back to the schema with a separate contacts table
                    try {
                        // This form keeps only mail and SMS rows and drops rows from one original
                        // source. Its extra seventh column is not read below.
                        recents = recentsStmt.executeQuery("SELECT recents.display_name, bundle_identifier, address, sending_address, dates, last_date, contacts.display_name FROM recents LEFT OUTER JOIN contacts on (contacts.recent_id = recents.ROWID) WHERE  (bundle_identifier = 'com.apple.mobilemail' OR   bundle_identifier = 'com.apple.MobileSMS')  AND original_source != 'com.apple.imdpersistence.IMDPersistenceAgent' ORDER BY last_date DESC");
                    } catch(SQLException notable) {
                        htmlWriter.write("<p>There is no mail-recents database file in this backup. Mail recents are not supported in iOS6 and lower.</p>");
                        recents = null;
                    }
                }
                if(recents != null) {
                    // Icons are copied out of the resources only when a query succeeded, giving
                    // one new temp file each per page build.
                    String emailThumbFile = copyResFile("res/sent.png", "email");
                    String smsThumbFile = copyResFile("res/sms.png", "sms");
                
                    DateFormat formatter = getShortDateFormatter();
                    
                    while(recents.next()) {
                        numContactItems++;
                        // The hard-coded 3 matches limit. Rows past it are still counted for the
                        // footer.
                        if(isTrial && numContactItems > 3) {
                            continue;
                        }

                        String type = recents.getString(2);
                        String displayType;
                        String displayIcon = null;
                        // bundle_identifier picks the label and icon. Null or unknown types get a
                        // label but leave displayIcon null for Util.imgSrcUrl.
                        if(type == null) {
                            displayType = "Unknown Contact Type";
                        } else if(type.equals("com.apple.mobilemail")) {
                            displayType = "Email";
                            displayIcon = emailThumbFile;
                        } else if(type.equals("com.apple.MobileSMS")) {
                            displayType = "SMS/iMessage";
                            displayIcon = smsThumbFile;
                        } else {
                            displayType = "Unknown Contact Type: " + type;
                        }
                        htmlWriter.write("<div class=\"row\">");
                        htmlWriter.write("<div class=\"col-xs-2 col-sm-2 col-md-2 col-lg-2\">");
                        htmlWriter.write("<img class=\"img img-responsive\" src=\"" + Util.imgSrcUrl(displayIcon) + "\"/>");
                        htmlWriter.write("</div>");
                        htmlWriter.write("<div class=\"col-xs-10 col-sm-10 col-lg-10 col-md-10\" style=\"white-space:normal;\">");
                        String displayAddress = SqliteJDBC.getEmojiSafeString(recents, 3);
                        // The name heading is written only when an address exists, so a row with a
                        // name but no address shows neither.
                        if(displayAddress != null) {
                            String displayName = SqliteJDBC.getEmojiSafeString(recents, 1);  // display name
                            if(displayName != null) {
                                htmlWriter.write("<h3>");
                                htmlWriter.write(StringEscapeUtils.escapeHtml4(displayName));
                                htmlWriter.write("</h3>");
                            }
                            htmlWriter.write("<h4>");
                            htmlWriter.write(StringEscapeUtils.escapeHtml4(displayAddress));
                            htmlWriter.write("</h4>");
                        }
                        htmlWriter.write("<p>");
                        htmlWriter.write(StringEscapeUtils.escapeHtml4(displayType));
                        String fromAddress = SqliteJDBC.getEmojiSafeString(recents, 4); // sending address
                        if(fromAddress != null) {
                            htmlWriter.write(" connected to ");
                            htmlWriter.write(StringEscapeUtils.escapeHtml4(fromAddress));
                        } else {
                            // The no-sending-address note is added only for mail rows; SMS rows
                            // without one show just the type.
                            if("com.apple.mobilemail".equals(type)) {
                                htmlWriter.write(" with no sent-from address, possibly sent from a computer. ");
                            }
                        }
                        htmlWriter.write("</p>");
                        String dates = recents.getString(5); // colon separated list
                        if(dates != null) {
                            // Example: "1500000000000:1500000100000" splits into two values,
                            // selects the plural heading, and each value is read as milliseconds
                            // since the epoch by new Date(long). A piece that is not a long prints
                            // ???. This includes the single empty piece from an empty string.
                            String[] dateList = dates.split(":");
                            htmlWriter.write("<p>");
                            if(dateList.length > 1) {
                                htmlWriter.write("Dates of communication:");
                            } else {
                                htmlWriter.write("Date of communication:");
                            }
                            htmlWriter.write("<ul>");
                            for(int i = 0; i < dateList.length; i++) {
                                htmlWriter.write("<li>");
                                try {
                                    long time = Long.parseLong(dateList[i]);
                                    htmlWriter.write(formatter.format(new Date(time)));
                                } catch (NumberFormatException nfe) {
                                    htmlWriter.write("???");                                    
                                }
                                htmlWriter.write("</li>");
                            }
                            htmlWriter.write("</ul>");
                            htmlWriter.write("</p>");
                        }
                        htmlWriter.write("</div></div><hr/>");
                    }  // end while(recents.next())
                } // end if(recents != null)
            } // end recentsConn != null
            
            // Runs on every path, including connection or query failure, so the page is always
            // completed.
            writeTrialFooter(htmlWriter, limit, "recently used contacts", numContactItems, actualUDID, isTrial, false, "mail-recents");
            closeBootstrapHeadersAndWriter(htmlWriter);
            return htmlTempFile;
        } catch(Exception e) {
            // Any failure surfaces as an unchecked RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Copies a classpath resource into a temp .png file deleted on exit and returns its path.
     * BadPaddingException is rethrown unchecked.
     */
    private String copyResFile(String resLocation, String tempPrefix) throws IOException {
        InputStream inStream = Util.class.getResourceAsStream(resLocation);
        File outFile = File.createTempFile(tempPrefix, ".png");
        outFile.deleteOnExit();
        FileOutputStream outStream = new FileOutputStream(outFile);
        try {
            PDB.copyFileStreams(inStream, outStream);
        } catch (BadPaddingException bpe) {
                throw new RuntimeException(bpe);
        }
        inStream.close();
        outStream.close();
        return outFile.getAbsolutePath();
    }
    
}
