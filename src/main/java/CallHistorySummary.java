/*
 * Builds an HTML report of the call log from a device backup, with each call matched where
 * possible to a contact's name, organization and photo. The constructor finds the call history and
 * contacts databases in the backup index. getHTMLForSummary then opens them, registers a SQL
 * function on the contacts connection, and tries several query shapes against the call table until
 * one prepares. Each call row is turned into a filterable HTML block, and the connections are
 * closed at the end. The code shares the located records between the two steps, so the constructor
 * must run before the report is generated.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.sqlite.Function;

public class CallHistorySummary extends ScavengerHTMLSummary {
    /**
     * Handles for the call history database and its write-ahead log, set only by the constructor;
     * a null callHistoryDB makes getHTMLForSummary write only the needs-encryption page.
     */
    private MBDB.Record callHistoryDB;
    private MBDB.Record callHistoryDB_wal;
    /**
     * Contacts database, images database and their WAL companions; each may be null, in which case
     * contact lookup is skipped or abiConn is passed on as null.
     */
    private MBDB.Record addressBookDB;
    private MBDB.Record addressBookPhotosDB;
    private MBDB.Record addressBookDB_wal;
    private MBDB.Record addressBookPhotosDB_wal;
    /**
     * Inserted verbatim between "FROM ZCALLRECORD" and "ORDER BY" in the first two query shapes
     * only, so a non-empty value must be a complete SQL clause; the empty default selects every
     * row, and the legacy "call" table query ignores it.
     */
    protected String whereClause = "";
    private String CALL_HISTORY_PATH = "Library/CallHistoryDB/CallHistory.storedata";
    private String CALL_HISTORY_PATH_WAL = "Library/CallHistoryDB/CallHistory.storedata-wal";

    /**
     * Lookup order for the call database is HomeDomain, then the WirelessDomain legacy path, then
     * a raw file search; when hmbdb is null every record stays null.
     */
    public CallHistorySummary(HashRecordList hmbdb, File backupFolder) {
        if (hmbdb != null) {
            callHistoryDB = hmbdb.findRecord("HomeDomain", CALL_HISTORY_PATH);
            callHistoryDB_wal = hmbdb.findRecord("HomeDomain", CALL_HISTORY_PATH_WAL);

            if (callHistoryDB == null) {
                callHistoryDB = hmbdb.findRecord("WirelessDomain", "Library/CallHistory/call_history.db");
                callHistoryDB_wal = hmbdb.findRecord("WirelessDomain", "Library/CallHistory/call_history.db-wal");
            }

            // Only the main record is searched for here, so callHistoryDB_wal keeps whatever the
            // WirelessDomain lookup returned.
            if (callHistoryDB == null) {
                callHistoryDB = searchRawFiles(backupFolder, "HomeDomain", CALL_HISTORY_PATH);
            }

            addressBookDB = hmbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb");
            addressBookPhotosDB = hmbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb");
            addressBookDB_wal = hmbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb-wal");
            addressBookPhotosDB_wal = hmbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb-wal");
        }
        // The summary is enabled whenever an index was given, even if no call database was found;
        // getHTMLForSummary handles that case with the needs-encryption page.
        isEnabled = hmbdb != null;
    }

    @Override
    public String getTitle() {
        return "Call History";
    }

    @Override
    public String getImageName() {
        return "phone.png";
    }

    @Override
    public String getLoadingTitle() {
        return "Accessing Call History";
    }

    @Override
    public String getLoadingMessage() {
        StringBuilder sb = new StringBuilder();

        sb.append("Reading Call History and Contacts...");
        return sb.toString();
    }

    @Override
    public String getDefaultSaveName() {
        return "call_history.html";
    }

    @Override
    public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
        try {
            // In trial mode only the first limit rows are rendered, while total still counts every
            // row for the footer.
            int limit = 3;
            int total=0;
            File htmlTempFile = File.createTempFile("call_history", ".html");
            // The report lives in a temp file that is removed when the JVM exits, so callers must
            // copy it to keep it.
            htmlTempFile.deleteOnExit();

            BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Sample Archive Viewer Call History");

            // With no call database, the page is closed right away and returned before any
            // connection is opened.
            if (callHistoryDB == null) {
                String name = getTitle();
                writeNeedsEncryption(htmlWriter, name);
                closeBootstrapHeadersAndWriter(htmlWriter);
                return htmlTempFile;
            }

            Connection abConn = addressBookDB != null ? SqliteJDBC.connectToDB(addressBookDB, addressBookDB_wal, backupFolder, keybag) : null;
            Connection abiConn = addressBookPhotosDB != null ? SqliteJDBC.connectToDB(addressBookPhotosDB, addressBookPhotosDB_wal, backupFolder, keybag) : null;

            htmlWriter.write("<style> #filtertext { width: 100%; font-size: 16px; padding: 12px 12px 12px 12px; border: 1px solid #337ab7; margin-bottom: 12px; }</style>");

            PreparedStatement rowNumStmt = null;
            if (abConn != null) {
                Function.create(abConn, "unformat", new Function() {
                    protected void xFunc() {
                        try {
                            String toUnformat = value_text(0);

                            if (toUnformat == null) {
                                result((String) null);
                                return;
                            }
                            StringBuilder sb = new StringBuilder(toUnformat.length());

                            for (char c : toUnformat.toCharArray()) {
                                if (c == '@') {
                                    result(toUnformat);
                                    return;
                                }
                                if (Character.isDigit(c)) {
                                    sb.append(c);
                                }
                            }
                            result(sb.toString());
                        } catch (Exception e) {
                            // SQLite callback code cannot throw checked exceptions, so any failure
                            // is rethrown unchecked and surfaces from the query that called
                            // unformat.
                            throw new RuntimeException(e);
                        }
                    }
                });
                // If preparing fails, rowNumStmt stays null and every row keeps its raw address as
                // the display name.
                try {
                    rowNumStmt = abConn.prepareStatement("SELECT record_id FROM ABMultiValue WHERE unformat(value) LIKE ?");
                } catch (SQLException sqle) {
                    rowNumStmt = null;
                }
            }

            Connection callHistoryConn = SqliteJDBC.connectToDB(callHistoryDB, callHistoryDB_wal, backupFolder, keybag);

            PreparedStatement stmt = null;
            // Chooses how columns 4 to 6 are read later: true means answered/originated/provider
            // columns, false means the single flags column of the legacy table.
            boolean newCallDB = true; // ZSERVICE_PROVIDER appeared at some point.
            try {
                // Three query shapes are tried in order, and the first that prepares wins: with
                // ZSERVICE_PROVIDER, then without it, then the legacy "call" table.
                stmt = callHistoryConn.prepareStatement("SELECT ZADDRESS, ZDATE, ZDURATION, ZANSWERED, ZORIGINATED, ZSERVICE_PROVIDER FROM ZCALLRECORD "+whereClause+" ORDER BY ZDATE DESC");
                newCallDB = true;
            } catch (Exception e1) {
                try {
                    // Selecting NULL as the sixth column keeps the column indices identical, so
                    // the provider read later just returns null.
                    stmt = callHistoryConn.prepareStatement("SELECT ZADDRESS, ZDATE, ZDURATION, ZANSWERED, ZORIGINATED, NULL FROM ZCALLRECORD "+whereClause+" ORDER BY ZDATE DESC");
                    newCallDB = true;
                } catch (Exception e) {
                    try {
                        stmt = callHistoryConn.prepareStatement("SELECT address, date, duration, flags FROM call ORDER BY date DESC");
                        newCallDB = false;
                    } catch (Exception e2) {
                        // When no shape prepares, an error message is written, stmt stays null,
                        // and no rows or trial footer are produced.
                        htmlWriter.write("<p>Error reading Call History data file. This may be from a very old call history database, or a corrupt call history file. " +
                                "Please contact us if you think you're seeing this message in error. Let us know what version of iOS made the backup (approximate) if you know.</p>");
                        htmlWriter.write("<a href=\"http://vendor.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
                        stmt = null;
                    }
                }
            }

            if (stmt != null) {
                // The onkeyup handler calls myFunction, which is defined in the script written
                // after the page body is closed.
                htmlWriter.write("<br/><input type='text' id='filtertext' onkeyup='myFunction()' placeholder='Search/Filter...'>");
                ResultSet results = stmt.executeQuery();

                DateFormat formatter = ScavengerHTMLSummary.getShortDateFormatter();

                while (results.next()) {

                    total++;
                    if (trial && total > limit) {
                        continue;
                    }

                    String address = results.getString(1);
                    if (address == null) {
                        address = "Unknown";
                    }
                    long date = results.getLong(2);
                    long duration = results.getLong(3);

                    String displayName = address;
                    byte[] thumb = null;
                    String orgz = null;
                    // The suffix from getPhoneSuffix is bound as the LIKE pattern against
                    // unformatted contact values; a null suffix skips the lookup.
                    String suffix = ScavengerUI.getPhoneSuffix(address);
                    if (suffix != null && rowNumStmt != null) {
                        rowNumStmt.setString(1, suffix);
                        ResultSet contacts = rowNumStmt.executeQuery();

                        // Only the first matching record_id is used, so when several contacts
                        // share a number the one returned first wins.
                        if (contacts.next()) {
                            long rownum = contacts.getLong(1);
                            Map<String,Object> hm = AddressBookData.getContactInfoForNum(abConn, abiConn, rownum);
                            String first = (String) hm.get(AddressBookData.FIRST);
                            String last = (String) hm.get(AddressBookData.LAST);
                            String middle = (String) hm.get(AddressBookData.MIDDLE);
                            orgz = (String) hm.get(AddressBookData.ORG);
                            thumb = (byte[]) hm.get(AddressBookData.THUMB);

                            // Only first and last names and the address are passed, so middle is
                            // read but not used in the display name.
                            displayName = AddressBookData.formatDisplayName(first, last, null, address, null);
                        }
                        contacts.close();
                    }

                    String callType = "No Answer";
                    if (newCallDB) {
                        boolean answered = results.getBoolean(4);
                        boolean originated = results.getBoolean(5);
                        // Outgoing calls are split by duration, and incoming calls by the answered
                        // flag. For example, originated=true with duration=0 gives "Outgoing - No
                        // Answer".
                        if (originated) {
                            if (duration > 0) {
                                callType = "Outgoing";
                            } else {
                                callType = "Outgoing - No Answer";
                            }
                        } else {
                            if (answered) {
                                callType = "Incoming";
                            } else {
                                callType = "Incoming - Not Answered";
                            }
                        }

                        String provider = results.getString(6);
                        // Any provider other than the telephony one is appended without its
                        // "com.apple." prefix, so "com.apple.X" adds ", X".
                        if (provider != null && !provider.equals("com.apple.Telephony")) {
                            callType += ", " + provider.replace("com.apple.", "");
                        }
                    } else {
                        // Example: flags=0x11 with duration 0 gives "No Answer Facetime", and
                        // flags=0 with duration 30 gives "Incoming".
                        long flags = results.getLong(4);
                        // bit 0x1 marks an outgoing call
                        if ((flags & 1L) > 0L) {
                            if (duration > 0) {
                                callType = "Outgoing";
                            } else {
                                callType = "No Answer";
                            }
                        } else {
                            if (duration > 0) {
                                callType = "Incoming";
                            } else {
                                callType = "Missed";
                            }
                        }

                        // bit 0x10 marks a FaceTime call
                        if ((flags & 0x10L) > 0L) {
                            callType += " Facetime";
                        }
                    }

                    try {
                        // The lowercased name, address and organization are joined into
                        // data-dbbcontact, which the filter script matches against the lowercased
                        // search text.
                        htmlWriter.write("<div class=\"growing\" data-dbbcontact=\"");
                        htmlWriter.write(escapeHtml(displayName.toLowerCase()));
                        if (address != null && !displayName.equals(address)) {
                            htmlWriter.write(" "); htmlWriter.write(escapeHtml(address.toLowerCase()));
                        }
                        if (orgz != null) {
                            htmlWriter.write(" "); htmlWriter.write(escapeHtml(orgz.toLowerCase()));
                        }
                        htmlWriter.write("\">");
                        htmlWriter.write("<table>");
                        htmlWriter.write("<tr>");
                        htmlWriter.write("<td style=\"padding-right:15px; margin-right:15px\">");
                        htmlWriter.write("<img width=\"50\" class=\"img img-responsive img-circle\" src=\"data:image;base64,");
                        // Contact thumbnails are embedded as base64 data; rows without one use the
                        // built-in placeholder image.
                        if (thumb != null) {
                            htmlWriter.write(Base64.encodeBase64String(thumb));
                        } else {
                            htmlWriter.write("iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAMAAAAp4XiDAAADBmlDQ1BJQ0MgUHJvZmlsZQAAKJGNlE1IFGEYx/+7jQixBpGZCMXQwSRUJg1SAnPXrzZlW8ZVU4TYnX13d3J2dpqZXVMkQoiOWcfoYkl0kOgUHjp0ykOEkGkXCTpaBJHgJWR7ZmY/ZkmxF2b2N8/H//mYZYCq11FNU7w8kFZNXRwI8DfGJ/jqT6hCDXygE5UMzR8OD9lMsag8HmB307oD6y37+A87NToVJBnqALVJhy9aHHP4qsXTpmYST1ospaJxYo24WY+IPcRPiY8lXRxzcZwZElDVTZyRNJ10vLXEHTkpaWkuEwtqXFaJtyx73JDSFEPzen9bu3DaNAeBrtPAkQ9l24QBLL8ATjWWbU31wMkxYKW9bNsR7f146taMRHubszVfgHr6ms/vNALVj4G9R/n8n2f5/N5zqkF9vFOkrJ4r7tjzEXD6Le58RSzSQezMZJ8OYJH2OHYUGLwPPPkGnHsFnHgDhGuASCe891C8THbHrtOT0WZ0OZky+TZBuMT76dUyPqhKrc18VFF422XwOjOYnmPxVqSVrFSod5wuH1NHhumX5vPeZUZfgT3z8Wgv7RKtxN/jrLfPeo/ELxNyf9BaIF1bCb1/xGHPedkMRhz2jqpKaKjA9WosdL2gyWlmQCzqG7nhvqL9VvRamLiBWJzKDFoxdZTbPZuKjDnsUWZTPaECf9azolX3LMUsaYr9n6fevO8xDgUMMlS6q+AhYgABtECDjgwS5JEpQiYrs2N0YgNT+0YqCLuYJ/825WzbObeRpWwraxSBEOabSwq88EX4KWwIi8KS8GOhIdtU9szrN2Vp7eEv0rUqF3UL3kJPjr5Edf3kVZAka7o0k+Hq1NVdQl1oKCtZNdiD0K5rSuaq1IKYrTRlV8rZPoPufle1g7ZHsatzb+vLtTa4lcl13+pcxa4y/0zFSlNVPpfj3PmMO8Nd4IJcB9cJnrvCdXNdXC89XeaGShkjpCJj2lYyEKUsFTPk1SremRML59tin9oBpjJdlnjrGxrWMwlZYa7P3CHu/zx/AbhwDd9yRqGKAAAACXBIWXMAAAsTAAALEwEAmpwYAAACf1BMVEX///8AAAAAAACAgIBAQEBmZmZtbW05OTlVVVVdXV1AQEBiYmJmZmZgYGBaWlpVVVU2NjYzMzM9PT1hYWFdXV1VVVU7OztYWFhVVVVVVVVSUlJYWFhiYmJXV1dVVVVXV1c5OTk2NjY5OTk6OjpSUlI5OTlSUlJgYGA6OjpSUlJSUlJaWlpUVFQ4ODhTU1NgYGA3NzdiYmJaWlo5OTk6OjpeXl44ODhUVFQ3NzdTU1M4ODhPT09XV1c4ODhcXFw3Nzc6OjpTU1M4ODg5OTlaWlo4ODhbW1tUVFQ5OTleXl45OTk5OTk4ODhaWlpeXl5TU1M6Ojo5OTk4ODg5OTlfX185OTlSUlJSUlJWVlY6OjpSUlJRUVFcXFxISEhKSkpeXl5aWlpdXV09PT1PT09PT09eXl5SUlJbW1tdXV09PT1CQkI6OjpdXV1bW1s6OjpSUlJcXFxCQkJBQUFRUVFPT086OjpRUVFWVlY7OztWVlZOTk5QUFA7OztPT09XV1ddXV07Ozs7OztbW1s7OztcXFxXV1dOTk5YWFhcXFxNTU1SUlJWVlZYWFhPT09VVVU/Pz9WVlZQUFBNTU1OTk5QUFA9PT1NTU1bW1s9PT09PT0/Pz9bW1tVVVU9PT1NTU1PT09OTk5dXV1cXFxbW1s+Pj5fX18+Pj5KSkpRUVFSUlJXV1c9PT0+Pj4/Pz9AQEBBQUFCQkJDQ0NERERFRUVGRkZHR0dISEhJSUlKSkpLS0tMTExNTU1OTk5PT09QUFBRUVFSUlJTU1NUVFRVVVVWVlZXV1dYWFhaWlpbW1tcXFxdXV1eXl5fX19gYGBhYWFjY2NmZmZnZ2dqamptbW1ubm6szOukAAAAq3RSTlMAAQICBAUHCQkLDA0PEBESExQVFRYYGhobHh8gIiMkKS0vMTU1Njg4Pj5BQUNEREVGRkdIS0xbW1xcZGdnaWlqamxtb29yc3R1dXh5enp6e3x9f4GBgoKDg4WGh4iKioqLkZOVl5ucnZ2goqOlpqirq6+wtLi5ubq/wMPDxsjKzM/Q0NPT1Nna2tzd4uLj4+Xn6erq6uvr7O3u7u7x8vLz9PX2+fr6+/39/f7kMHEMAAADN0lEQVRIx8WWz28bVRDHvzO7a7ulLoU4dSrygyZQVUqVhB6gVAhaCQnEiQMSR/4Bbtz6p3Dl2gMSR1RVoNJWQg0QcCPaRIiqTUsTlDiYOuv33nw5eG3HdsL6BHPY1c6bj+bHzpv3gP9C5CBl+WxlLImL8fbVvw9YjQ/QVS4tjD8XnaWtbi8/HMnLax+/pSVVpblW7fPvh9ajIc3iZwuqreCfNfaafqJ0Iwwa6KAi+XA6tJriGo3ms1ZwlxaRi8zOO2e6u5sGMzPvLuSnP1NN0XKAiChoNnOskYfMGpxFsSiEZqQLuV5IQxwJSJAgzOUiqwIVy3CAKXORPwF2HYowzS/yKQOsLQSByliul0n03ECAF0q5yIaA2Bf/7l+5gW1pXwPKZj6y/qN2W5WC+BfmtmW6MV8mQKFAJP7qyzTXC1ZWVYB2QhJ9vZvflsDNqFszufMbRkF+rQlAEoQuN0dCNmvSaRf5acS9H4wkADBEGMnL1JmQpWLh/SMYYe/PfHLePAHQoK+MbdTzJsypy+9WAy0QgEYi8ZNr1zf+DTnz9tJSPRhAUNoNUyreXf723iHI9NzFhamSfwx4ydSMrDQR9h6u3Fp/MIRULyzMvVyIYHs7UHi0GyBGSMY0gkt/X1+5/Ucf8uZH55KC0ECrGxJxAUCcBM9imSoq5tzPV2/tq9h7V04WNbhgweADGCeB0CPmiKJYMB9M48o7m+td5I0rlpg3mplRPEjPWC3QoIVgNKMFRuHi/UcZMvFpWS2YGUljNo4EJIEEBpJmNBM39UOjjXxw2YvRmIkYBSABIoo6ajMyVOo1QIHSUmDLe+sIFaIkoaIaOtoQXGq2WAJiYPI0Sb//HwmzhqHv7GgCENjpyTUoUC0bs1HXE8j+72zL0cpVQIFZ9k2hw883gpwDFCjzoCOWHDBvP46102dvmQMWYP+LRSAGmsKedZeRfmNQAEDqgAI3nsQgORT4UKREtPYNEAFPHx+fUGH+rSKSO1/cz+py8tzrr54QEuBhVxARbq19t7rdK+XRl6bnx8ePF4Yq2/berG89rT14lA5UX088/2JSLESqsYhojBZIOlrYS1s7O/X8yP9v+Qeck/CDH0bsaAAAAABJRU5ErkJggg==");
                        }
                        htmlWriter.write("\" />");
                        htmlWriter.write("</td><td>");
                        htmlWriter.write("<h4>"+escapeHtml(displayName)+"</h4>");
                        if (orgz != null) {
                            htmlWriter.write("<div style=\"color:#BBB\">"+escapeHtml(orgz)+"</div>");
                        }

                        htmlWriter.write("</td></tr>");
                        if (address != null && !displayName.equals(address)) {
                            htmlWriter.write("<tr><td></td><td>");
                            htmlWriter.write(escapeHtml(address));
                            htmlWriter.write("</td></tr>");
                        }

                        String dateStr;
                        if (newCallDB) {
                            // The new schema's timestamp is first passed through
                            // PDB.normalizedTimestamp. The legacy value is treated as seconds
                            // since the Unix epoch, and both are multiplied by 1000 because Date
                            // takes milliseconds.
                            dateStr = formatter.format(new Date(PDB.normalizedTimestamp(date) * 1000));
                        } else {
                            dateStr = formatter.format(new Date(date * 1000));
                        }
                        htmlWriter.write("<tr><td></td><td>"+dateStr+"</td></tr>");
                        htmlWriter.write("<tr><td></td><td>"+escapeHtml(callType)+"</td></tr>");
                        // Zero-length calls show no duration line.
                        if (duration > 0L) {
                            htmlWriter.write("<tr><td></td><td> "+convertSecondsToWords(duration)+"</td></tr>");
                        }
                        htmlWriter.write("</table><hr/></div>");
                    } catch (IOException ioe) {
                        throw new RuntimeException(ioe);
                    }
                }


                // The footer gets the full row count, so trial users see how many call logs were
                // withheld.
                writeTrialFooter(htmlWriter, limit, "call logs", total, actualUDID, trial, false, "call_logs");

                stmt.close();
            }


            // The header is closed but the writer is left open, so the filter script and the
            // closing tags can still be appended.
            closeBootstrapHeadersLeaveOpen(htmlWriter);
            // An empty filter shows every block. Otherwise all blocks are hidden and only those
            // whose data-dbbcontact contains the lowercased text are shown again.
            htmlWriter.write("<script> function myFunction() { var x = $('#filtertext').val(); if(x == null || x.length == 0) { $('div.growing').show(); } else { x = x.toLowerCase(); $('div.growing').hide(); $('div.growing[data-dbbcontact*=\"' + x +'\"]').show(); } }</script>");
            htmlWriter.write("</body></html>");

            // The writer is closed before the connections, so the report is complete even if a
            // close below throws.
            htmlWriter.close();

            if (callHistoryConn!=null) {
                callHistoryConn.close();
            }
            if (rowNumStmt != null) {
                rowNumStmt.close();
            }
            if (abiConn != null) {
                abiConn.close();
            }
            // The unformat function is removed before its connection is closed; a failure here is
            // only printed and does not stop the close.
            if (abConn != null) {
                try {
                    Function.destroy(abConn, "unformat");
                } catch (Throwable t) {
                    System.out.println(t);
                    t.printStackTrace();
                }
                abConn.close();
            }
            return htmlTempFile;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Escapes text taken from the backup before it is placed into the HTML report.
    private static String escapeHtml(String text) {
        // A null input yields null rather than an empty string.
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Formats a duration as words, with no singular forms. For example, 45 gives "45 seconds", and
     * 125 gives "2 minutes, 5 seconds". Negative values fall into the first branch unchanged.
     */
    public static String convertSecondsToWords(long seconds) {
        if (seconds < 60) {
            return seconds+" seconds";
        }
        if (seconds < 60*60) {
            return (seconds/60) + " minutes, " + (seconds%60)+" seconds";
        }

        // Example: 3725 gives hours=1, then (3725-3600)/60=2 minutes and 3725%60=5 seconds, which
        // is "1 hours, 2 minutes, 5 seconds".
        long hours = seconds/3600L;
        return (hours+" hours, " + (seconds - hours*3600L)/60 + " minutes, " + (seconds%60)+" seconds");
    }
}
