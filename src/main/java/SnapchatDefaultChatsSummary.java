/*
 * Turns data files from one app's backup domain into HTML report pages: chat history, location
 * fixes and a friend list, each handled by its own summary class. Each constructor looks its file
 * up in the backup record list and enables itself only when the backed-up copy exists on disk.
 * getHTMLForPlistContents then receives the parsed plist, writes the report into a temporary HTML
 * file between the shared header and footer helpers, and returns that file. The chat summary reads
 * a keyed archive, the location summary walks the raw plist tree, and the friend summary scans the
 * archive's flat object table. Static helpers sort loose strings from a plist tree into keyed
 * buckets of a caller-supplied map, and another helper AES-decrypts a file.
 */
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.UID;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Chat history summary; which of the two chat plist paths it reads depends on which constructor
 * built it.
 */
public class SnapchatDefaultChatsSummary extends PListScavengerSummary {
    /**
     * These paths are relative to the backup domain below and are passed together with it to
     * findRecord; the preferences path is read only by addUsername.
     */
    public static final String SNAPCHAT_USER_PATH = "Documents/user.plist";
    public static final String SNAPCHAT_USER_PATH2 = "Documents/defaultChats.plist";
    public static final String SNAPCHAT_PREFERENCES_PATH = "Library/Preferences/com.toyopagroup.picaboo.plist";
    public static final String SNAPCHAT_DOMAIN = "AppDomain-com.toyopagroup.picaboo";

    @Override
    public String getTitle() {
        // The two-argument constructor selects user.plist, which gets the old-versions title; any
        // other path, which means the defaultChats plist from the three-argument constructor, gets
        // the Beta title.
        if (plistRecord.path.equals(SNAPCHAT_USER_PATH)) {
            return "Snapchat History Data (Old versions)";
        } else {
            return "Snapchat History Data (Beta)";
        }
    }

    @Override
    public String getImageName() {
        return "snapchat.png";
    }

    @Override
    public String getLoadingMessage() {
        return "Formatting Snapchat History...";
    }

    @Override
    public String getLoadingTitle() {
        return "Formatting";
    }

    @Override
    public String getDefaultSaveName() {
        return "snapchat.html";
    }

    /**
     * Preferences plist record; it stays null when no record list is given or the record is not
     * found.
     */
    private MBDB.Record prefFile;

    /**
     * A null record list leaves plistRecord unset, so the summary comes out disabled rather than
     * failing.
     */
    public SnapchatDefaultChatsSummary(HashRecordList hmbdb, File backupFolder) {
        if (hmbdb != null) {
            plistRecord = hmbdb.findRecord(SNAPCHAT_DOMAIN, SNAPCHAT_USER_PATH);
            prefFile = hmbdb.findRecord(SNAPCHAT_DOMAIN, SNAPCHAT_PREFERENCES_PATH);
        }
        // The summary is enabled only when the record exists and its file is actually present
        // under the backup folder.
        isEnabled = plistRecord != null && new File(backupFolder, plistRecord.backupLocation()).exists();
    }
    /**
     * Same as the two-argument constructor but targets the defaultChats plist; the int argument
     * serves to select this overload.
     */
    public SnapchatDefaultChatsSummary(HashRecordList hmbdb, File backupFolder, int poop) {
        if (hmbdb != null) {
            plistRecord = hmbdb.findRecord(SNAPCHAT_DOMAIN, SNAPCHAT_USER_PATH2);
            prefFile = hmbdb.findRecord(SNAPCHAT_DOMAIN, SNAPCHAT_PREFERENCES_PATH);
        }
        isEnabled = plistRecord != null && new File(backupFolder, plistRecord.backupLocation()).exists();
    }

    @Override
    public File getHTMLForPlistContents(Keybag keybag, boolean isTrial, File backupFolder, String actualUDID, NSObject userDict) throws IOException {
        // The file is removed when the JVM exits, so callers that want to keep the report must
        // copy it before then.
        File htmlTempFile = File.createTempFile("snapchat", ".html");
        htmlTempFile.deleteOnExit();
        BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Backup Browser Snapchat Data");

        // A missing or non-dictionary root produces an error paragraph and support button in the
        // page instead of an exception.
        if (userDict == null || !(userDict instanceof NSDictionary)) {
            htmlWriter.write("<p>Error reading Snapchat data file. This file may be from a very old version of Snapchat, or the file is missing from the backup. If it is not from an older version (circa 2012), please try making a new backup, or contact us.</p>");
            htmlWriter.write("<a href=\"http://support.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
        } else {
            try {
                // readArchive resolves the keyed archive's object references; the root is expected
                // to be an archived collection whose NS.objects entry holds one object per
                // conversation, and any cast failure here is caught by the outer handler.
                KeyedArchiveReader.ArchivedObject archivedObject = (KeyedArchiveReader.ArchivedObject)KeyedArchiveReader.readArchive((NSDictionary)userDict);
                DateFormat globalShortFormatter = getShortDateFormatter();


                htmlWriter.write("<br/><br/><div class=\"alert alert-info\"><b>Note:</b>This contains Snapchat conversation data, but no actual images. We're working on image recovery, but it is unfortunately not possible right now!</div>");

                // NS.objects is the key keyed archives use for an array's contents; each element
                // is one conversation with sender, recipient, all_snaps and texts entries.
                Object[] scchats = (Object[])archivedObject.objectForKey("NS.objects");
                htmlWriter.write("<h2>Snapchat History</h2>");
                for (Object o : scchats) {
                    KeyedArchiveReader.ArchivedObject scchat = (KeyedArchiveReader.ArchivedObject)o;

                    htmlWriter.write("<div>");
                    htmlWriter.write("<h4 class='text-info'>History between ");
                    htmlWriter.write(StringEscapeUtils.escapeHtml4(scchat.stringForKey("sender")));
                    htmlWriter.write(" and ");
                    htmlWriter.write(StringEscapeUtils.escapeHtml4(scchat.stringForKey("recipient")));
                    htmlWriter.write("</h4>");

                    // Both the snap list and the text list are optional, and a missing or empty
                    // list simply omits its heading and list block.
                    KeyedArchiveReader.ArchivedObject snaps = (KeyedArchiveReader.ArchivedObject)scchat.objectForKey("all_snaps");
                    if (snaps != null) {
                        Object[] values = (Object[])snaps.objectForKey("NS.objects");
                        if (values != null && values.length > 0) {
                            htmlWriter.write("<h5>Snaps</h5>");
                            htmlWriter.write("<ul class='list-group'>");
                            for (Object aSnap : values) {
                                KeyedArchiveReader.ArchivedObject snap = (KeyedArchiveReader.ArchivedObject) aSnap;
                                htmlWriter.write("<li class='list-group-item'>");

                                String sender = snap.stringForKey("sender");
                                if (sender != null) {
                                    htmlWriter.write("<b>Sender: </b>");
                                    htmlWriter.write(StringEscapeUtils.escapeHtml4(sender));
                                    htmlWriter.write("<br/>");
                                }

                                String recipient = snap.stringForKey("recipient");
                                if (recipient != null) {
                                    htmlWriter.write("<b>Recipient: </b>");
                                    htmlWriter.write(StringEscapeUtils.escapeHtml4(recipient));
                                    htmlWriter.write("<br/>");
                                }

                                // Each snap field is written only when present, so a snap lacking
                                // all three still yields an empty list item.
                                Date timestamp = snap.nsdateForKey("timestamp");
                                if (timestamp != null) {
                                    htmlWriter.write("<b>Snap sent:</b> ");
                                    htmlWriter.write(StringEscapeUtils.escapeHtml4(globalShortFormatter.format(timestamp)));
                                }

                                htmlWriter.write("</li>");
                            }
                            htmlWriter.write("</ul>");
                        }
                    }

                    KeyedArchiveReader.ArchivedObject textsArr = (KeyedArchiveReader.ArchivedObject)scchat.objectForKey("texts");
                    if (textsArr != null) {
                        Object[] texts = (Object[]) textsArr.objectForKey("NS.objects");
                        if (texts != null && texts.length > 0) {
                            htmlWriter.write("<h5>Snapchat Messages</h5>");
                            htmlWriter.write("<ul class='list-group'>");
                            for (Object aText : texts) {
                                KeyedArchiveReader.ArchivedObject text = (KeyedArchiveReader.ArchivedObject) aText;

                                // Only plain text and media message entries are rendered; items of
                                // any other archived class are skipped without output.
                                String clazz = text.getClassname();
                                if (clazz != null && (clazz.equals("SCText") || clazz.equals("SCChatMediaMessage"))) {
                                    htmlWriter.write("<li class='list-group-item'>");

                                    Date d = text.nsdateForKey("timestamp");
                                    if (d != null) {
                                        htmlWriter.write("<p class='list-group-item-heading'>");
                                        htmlWriter.write(StringEscapeUtils.escapeHtml4(globalShortFormatter.format(d)));
                                        htmlWriter.write("</p>");
                                    }
                                    // A failure reading either party falls back to a fixed message
                                    // so the rest of the entry, including the text body, is still
                                    // written.
                                    try {
                                        StringBuilder bufferText = new StringBuilder(500);
                                        bufferText.append(StringEscapeUtils.escapeHtml4(text.nonNullStringForKey("sender")));
                                        bufferText.append(" to ");
                                        bufferText.append(StringEscapeUtils.escapeHtml4(text.nonNullStringForKey("recipient")));

                                        bufferText.append(": ");
                                        htmlWriter.write(bufferText.toString());
                                    } catch(Exception e) {
                                        htmlWriter.write("Error interpreting sender and recipient");
                                    }

                                    // Text entries show their escaped body; media entries show a
                                    // fixed label because no media content is read.
                                    if (clazz.equals("SCText")) {
                                        htmlWriter.write(StringEscapeUtils.escapeHtml4(text.nonNullStringForKey("text")));
                                    } else if (clazz.equals("SCChatMediaMessage")) {
                                        htmlWriter.write("Picture/Media Message");
                                    }
                                    htmlWriter.write("</li>");
                                }
                            }
                            htmlWriter.write("</ul>");

                        }
                    }
                    htmlWriter.write("</div>");
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        closeBootstrapHeadersAndWriter(htmlWriter);
        return htmlTempFile;

    }


    /**
     * Reads the username from the preferences plist through EncryptionReader using the keybag, and
     * writes it as a heading. Each matching entry with a username produces its own heading. Every
     * error, including a cast failure on an unexpected value type, is printed to standard output
     * and never reaches the caller.
     */
    private void addUsername(Keybag keybag, File backupFolder, Writer htmlWriter) {
        try {
            NSDictionary userDict = (NSDictionary)EncryptionReader.parsePlist(keybag, backupFolder, prefFile);
            if (userDict == null) return;
            for (String key : userDict.allKeys()) {
                // The key must begin with the fixed prefix and carry more characters after it,
                // since that prefix is itself 11 characters long.
                if (key.indexOf("crittercism") == 0 && key.length() > 11) {
                    NSObject o = userDict.objectForKey(key);
                    if (o != null && o instanceof NSDictionary) {
                        NSDictionary d = (NSDictionary)o;
                        NSDictionary um = (NSDictionary)d.objectForKey("user_metadata");
                        if (um != null) {
                            NSString name = (NSString)um.objectForKey("username");
                            if (name != null) {
                                htmlWriter.write("<h3> Snapchat user name: ");
                                htmlWriter.write(StringEscapeUtils.escapeHtml4(name.toString()));
                                htmlWriter.write("</h3><br/><br/>");
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            System.out.println(t);
            t.printStackTrace();
        }
    }

    /**
     * Recursively walks arrays and dictionaries and classifies every string leaf into buckets of
     * collectedData. The before list is a sliding window of the last ten leaves seen, in walk
     * order, and is shared across the whole recursion so a string can be paired with a value that
     * appeared earlier in a sibling branch. Dictionary keys are visited in whatever order allKeys
     * returns.
     */
    private static void descendAndCollect(NSObject o, HashMap collectedData, LinkedList before) throws Exception {
        if (o == null) return;

        if (o instanceof NSArray) {
            NSArray array = (NSArray)o;
            int count = array.count();
            for (int i = 0; i < count; i++) {
                descendAndCollect(array.objectAtIndex(i), collectedData, before);
            }
        } else if (o instanceof NSDictionary) {
            NSDictionary dict = (NSDictionary)o;
            for (String key: dict.allKeys()) {
                descendAndCollect(dict.objectForKey(key), collectedData, before);
            }
        } else if (o instanceof UID) {
            // UIDs and other non-string leaves only feed the window; they never become data
            // themselves.
            addToBefore(o, before);
        } else if (o instanceof NSString) {
            boolean skipFragment = false;

            // Both parsers always run because the compound assignment evaluates its right side
            // each time, so one string can be stored as a record and as an outbound message at
            // once.
            skipFragment |= parseSnapchatRecord(o.toString(), collectedData);
            skipFragment |= parseSnapchatOutbound(o.toString(), collectedData);

            // An inbound text needs at least three earlier leaves, because the value three places
            // back in the window is taken as the message body.
            if (before.size() >= 3) {
                String possibleUser = o.toString().trim();
                // The string must look like a small JSON object starting with a quoted key, e.g.
                // {"abc":"xyz"}.
                if (possibleUser.length() > 5 && possibleUser.charAt(0) == '{' && possibleUser.charAt(possibleUser.length() - 1) == '}' && possibleUser.charAt(1) == '"') {
                    // Searching from index 3 forces the first quoted token to be at least one
                    // character long; for {"abc":"xyz"} the closing quote is at 5, fromOrTo is
                    // abc, the next quote is at 7 and the one after at 11, so from is xyz.
                    int endQuote = possibleUser.indexOf("\"", 3);
                    if (endQuote > 0) {
                        String fromOrTo = possibleUser.substring(2, endQuote);
                        String from = null;
                        if (possibleUser.length() > endQuote + 2) {
                            int startQuote2 = possibleUser.indexOf("\"", endQuote + 1);
                            if (startQuote2 > 0 && possibleUser.length() > startQuote2 + 2) {
                                int endQuote2 = possibleUser.indexOf("\"", startQuote2 + 1);
                                if (endQuote2 > 0)
                                    from = possibleUser.substring(startQuote2 + 1, endQuote2);
                            }
                        }
                        // With a second quoted value the entry is {from, body, fromOrTo}; with
                        // only one it is the two-element {fromOrTo, body}, so readers of the
                        // inbound list must handle both lengths.
                        String[] message;
                        if (from == null) {
                            message = new String[]{fromOrTo, before.get(before.size() - 3).toString()};
                        } else {
                            message = new String[]{from, before.get(before.size() - 3).toString(), fromOrTo};
                        }
                        ArrayList<String[]> inbounds = (ArrayList<String[]>)collectedData.get(snapchatTextInKey);
                        if (inbounds == null) {
                            inbounds = new ArrayList<String[]>();
                            collectedData.put(snapchatTextInKey, inbounds);
                        }
                        inbounds.add(message);
                        skipFragment = true;
                    }
                }
            }

            // Strings claimed by a parser or the inbound rule are not also offered as outgoing
            // fragments.
            if (!skipFragment) {
                if (o != null) {
                    String mightBeOutgoing = o.toString();

                    boolean isFragment = true;
                    // Strings starting with either of the two fixed https prefixes are treated as
                    // addresses, not message text.
                    if (mightBeOutgoing.startsWith("https://feelinsonice") ||
                            mightBeOutgoing.startsWith("https://master"))
                        isFragment = false;

                    // all digits followed by 'r' or 's' is not a message fragment
                    if (mightBeOutgoing.endsWith("r") || mightBeOutgoing.endsWith("s")) {
                        // The loop stops one short of the end because the last character is the
                        // trailing r or s; a lone r or s therefore counts as all digits and is
                        // rejected too.
                        boolean isallnum = true;
                        for (int c = 0; c < mightBeOutgoing.length() - 1; c++) {
                            if (!Character.isDigit(mightBeOutgoing.charAt(c))) {
                                isallnum = false;
                                break;
                            }
                        }
                        isFragment = isFragment && !isallnum;
                    }

                    // base64-looking values of these lengths are not message fragments
                    if (mightBeOutgoing.length() == 44) {
                        if (mightBeOutgoing.endsWith("="))
                            isFragment = false;
                    }
                    if (mightBeOutgoing.length() == 24) {
                        if (mightBeOutgoing.endsWith("=="))
                            isFragment = false;
                    }

                    // Strings that survive every filter go into a set, so identical fragments are
                    // stored once and lose their original order.
                    if (isFragment) {
                        // ignore guids
                        if (mightBeOutgoing.length() < 36 ||
                                mightBeOutgoing.charAt(9) != '-' ||
                                mightBeOutgoing.charAt(14) != '-' ||
                                mightBeOutgoing.charAt(19) != '-' ||
                                mightBeOutgoing.charAt(24) != '-') {
                            HashSet<String> outbounds = (HashSet<String>)collectedData.get(snapchatTextOutKey);
                            if (outbounds == null) {
                                outbounds = new HashSet<String>();
                                collectedData.put(snapchatTextOutKey, outbounds);
                            }
                            outbounds.add(mightBeOutgoing);
                        }
                    }
                }

            }

            // Every string is appended to the window after classification, so it can serve as a
            // later inbound body but never as its own.
            addToBefore(o, before);
        } else {
            addToBefore(o, before);
        }
    }

    /**
     * Bucket keys in collectedData: records and stories map to lists of Comparable arrays,
     * outbounds to a map keyed by the 36-character id, text-out to a set of strings, text-in to a
     * list of string arrays.
     */
    private static String snapchatRecordsKey = "SC_RECORDS";
    private static String snapchatMessagesKey = "SC_OUTBOUNDS";
    private static String snapchatTextOutKey = "SC_TEXT_OUT";
    private static String snapchatTextInKey = "SC_TEXT_IN";
    private static String snapchatStoriesKey = "SC_STORIES";

    /**
     * Handles strings with a single tilde shaped as sender~milliseconds, e.g. x~1400000000000
     * becomes {Date(1400000000000), x} in the stories list. A non-numeric time is rejected with
     * false instead of an exception.
     */
    private static boolean parseSnapchatRecord2(String s, HashMap collectedData) {
        if (s == null) return false;
        int tilde1 = s.indexOf("~");
        if (tilde1 < 0) return false;

        try {
            String from = s.substring(0, tilde1);
            String time = s.substring(tilde1 + 1);
            long millis = Long.parseLong(time);
            Date d = new Date(millis);
            Comparable[] info = new Comparable[]{d, from};

            ArrayList records = (ArrayList)collectedData.get(snapchatStoriesKey);
            if (records == null) {
                records = new ArrayList();
                collectedData.put(snapchatStoriesKey, records);
            }
            records.add(info);
            return true;
        } catch (Throwable t) {
            // any errors, just move on
            return false;
        }
    }

    /**
     * Parses strings shaped as milliseconds~a~b~rest; at least three tildes are required and text
     * after the third is ignored. A single tilde is delegated to the stories parser, while exactly
     * two tildes or a tilde at the very end return false.
     */
    private static boolean parseSnapchatRecord(String s, HashMap collectedData) {
        if (s == null) return false;

        int tilde1 = s.indexOf("~");
        if (tilde1 < 0) return false;
        if (tilde1 + 1 >= s.length()) return false;
        int tilde2 = s.indexOf("~", tilde1 + 1);
        if (tilde2 < 0)
            return parseSnapchatRecord2(s, collectedData);
        if (tilde2 + 1 >= s.length()) return false;
        int tilde3 = s.indexOf("~", tilde2 + 1);
        if (tilde3 < 0) return false;

        try {
            long millis = Long.parseLong(s.substring(0, tilde1));
            Date d = new Date(millis);

            // The stored order is {date, second field, first field}; for 1400000000000~x~y~z this
            // gives {Date(1400000000000), y, x}.
            Comparable[] info = new Comparable[]{d, s.substring(tilde2 + 1, tilde3), s.substring(tilde1 + 1, tilde2)};

            ArrayList records = (ArrayList)collectedData.get(snapchatRecordsKey);
            if (records == null) {
                records = new ArrayList();
                collectedData.put(snapchatRecordsKey, records);
            }
            records.add(info);
            return true;
        } catch(NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Keeps the window at most ten entries by dropping the oldest after each append.
     */
    private static void addToBefore(NSObject o, LinkedList before) {
        before.addLast(o);
        if (before.size() > 10) before.removeFirst();
    }

    /**
     * Splits sender~id+recipient, where the id is the 36 characters right after the first tilde,
     * and groups recipients by id. The length check means at least one recipient character must
     * follow; e.g. x~ plus 36 characters plus y has length 39, passes, and stores y under that id.
     * The id text is not validated, so any long enough string with a tilde is accepted.
     */
    private static boolean parseSnapchatOutbound(String s, HashMap collectedData) {
        if (s == null) return false;

        int tilde1 = s.indexOf("~");
        if (tilde1 < 0) return false;
        if (tilde1 + 1 >= s.length()) return false;
        if (tilde1 + 1 + 36 >= s.length()) return false;

        String from = s.substring(0, tilde1);
        String guid = s.substring(tilde1 + 1, tilde1 + 1 + 36);
        String to = s.substring(tilde1 + 1 + 36);

        // accumulate
        HashMap outbounds = (HashMap)collectedData.get(snapchatMessagesKey);
        if (outbounds == null) {
            outbounds = new HashMap();
            collectedData.put(snapchatMessagesKey, outbounds);
        }
        // The first sender seen for an id is kept, and later strings with the same id only add
        // recipients to its set.
        HashMap thisMessage = (HashMap)outbounds.get(guid);
        if (thisMessage == null) {
            thisMessage = new HashMap();
            thisMessage.put("from", from);
            thisMessage.put("to", new HashSet<String>());
            outbounds.put(guid, thisMessage);
        }

        Set<String> tos = (Set<String>)thisMessage.get("to");
        if (to.length() > 0)
            tos.add(to);

        return true;
    }

    /**
     * Decodes with the commons-codec decoder and returns its byte array unchanged.
     */
    private static byte[] base64Decode(String s) {
        byte[] octets = Base64.decodeBase64(s);
        return octets;
    }

    /**
     * Decrypts input into output with AES in CBC mode and PKCS5 padding, using the given key bytes
     * and IV. The key length must be one AES accepts and the IV must be one block long, otherwise
     * init throws. Any failure, including I/O errors from the copy, is rethrown as a
     * RuntimeException.
     */
    public static void AESDecrypt(
            byte[] decryptKey,
            byte[] ivBytes,
            File input,
            File output) {

        try {
            SecretKey toDecrypt = new SecretKeySpec(decryptKey, 0,
                    decryptKey.length, "AES");
            Cipher decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(ivBytes);

            decryptCipher.init(Cipher.DECRYPT_MODE, toDecrypt, iv);

            FileOutputStream fos = FileUtils.openOutputStream(output);

            FileInputStream fis = FileUtils.openInputStream(input);

            //write bytes to the output stream
            CipherInputStream cipherInputStream = new CipherInputStream(fis, decryptCipher);
            // The whole ciphertext is streamed through the cipher, so the output is written as
            // decrypted data and the padding is stripped at the end of the stream.
            PDB.copyFileStreams(cipherInputStream, fos);
            fis.close();
            cipherInputStream.close();
            fos.close();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Location summary that lists every coordinate pair found anywhere in the location data store
     * plist as a map search link.
     */
    public static class SnapchatLocationSummary extends PListScavengerSummary {
        public static final String SNAPCHAT_LOCATION_DS = "Documents/locationServicesDataStore.plist";

        @Override
        public String getTitle() {
            return "Location History from Snapchat";
        }

        @Override
        public String getImageName() {
            return "snapchat.png";
        }

        @Override
        public String getLoadingMessage() {
            return "Formatting Snapchat History...";
        }

        @Override
        public String getLoadingTitle() {
            return "Formatting";
        }

        @Override
        public String getDefaultSaveName() {
            return "sc_loc.html";
        }

        /**
         * Unlike the chat constructors, this one calls findRecord directly, so it requires a
         * non-null record list.
         */
        public SnapchatLocationSummary(HashRecordList hmbdb, File backupFolder) {
            plistRecord = hmbdb.findRecord(SNAPCHAT_DOMAIN, SNAPCHAT_LOCATION_DS);
            isEnabled = plistRecord != null && new File(backupFolder, plistRecord.backupLocation()).exists();
        }

        @Override
        public File getHTMLForPlistContents(Keybag keybag, boolean isTrial, File backupFolder, String actualUDID, NSObject userDict) throws IOException {
            File htmlTempFile = File.createTempFile("snapchat", ".html");
            htmlTempFile.deleteOnExit();
            BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Backup Browser Snapchat Data");
            DateFormat globalShortFormatter = getShortDateFormatter();

            // A missing or non-dictionary root produces the error paragraph instead of an
            // exception.
            if (userDict == null || !(userDict instanceof NSDictionary)) {
                htmlWriter.write("<p>Error reading Snapchat data file. This file may be from a very old version of Snapchat, or the file is missing from the backup. If it is not from an older version (circa 2015), please try making a new backup, or contact us.</p>");
                htmlWriter.write("<a href=\"http://support.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
            } else {

                try {
                    descendAndGPS(userDict, htmlWriter, globalShortFormatter);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            closeBootstrapHeadersAndWriter(htmlWriter);
            return htmlTempFile;
        }

        /**
         * Depth-first walk over dictionaries and arrays; every leaf other than those two is
         * ignored. Output follows the recursion order, which for dictionaries depends on allKeys.
         */
        private void descendAndGPS(NSObject anObj, BufferedWriter htmlWriter, DateFormat globalShortFormatter) throws IOException {
            if (anObj == null) return;

            if (anObj instanceof NSDictionary) {
                NSDictionary dict = (NSDictionary)anObj;
                NSObject nslong = dict.objectForKey("kCLLocationCodingKeyCoordinateLongitude");
                NSObject nslat = dict.objectForKey("kCLLocationCodingKeyCoordinateLatitude");
                NSObject nsintegrity = dict.objectForKey("kCLLocationCodingKeyIntegrity");
                // A fix is written only when latitude, longitude and a numeric integrity value
                // above zero are all present in the same dictionary.
                if (nsintegrity != null && nslong != null && nslat != null && nsintegrity instanceof NSNumber && ((NSNumber)nsintegrity).intValue() > 0) {
                    htmlWriter.write("<p>");
                    htmlWriter.write("<a href=\"https://maps.google.com/maps?q=");
                    htmlWriter.write(nslat.toString());
                    htmlWriter.write(",");
                    htmlWriter.write(nslong.toString());
                    htmlWriter.write("\">");
                    htmlWriter.write("GPS Entry ("  + nslat + "," + nslong + ")</a></p>");
                }
                // The walk continues into every value even after a match, so nested dictionaries
                // holding their own coordinates produce further links.
                for (String key: dict.allKeys()) {
                    descendAndGPS(dict.objectForKey(key), htmlWriter, globalShortFormatter);
                }
            } else if (anObj instanceof NSArray) {
                NSArray arr = (NSArray)anObj;
                int count = arr.count();
                for (int i = 0; i < count; i++) {
                    descendAndGPS(arr.objectAtIndex(i), htmlWriter, globalShortFormatter);
                }
            }
        }
    }

    /**
     * Friend list summary that reads user.plist as a keyed archive and pattern-matches friend
     * entries in its flat object table.
     */
    public static class SnapchatFriendsSummary extends PListScavengerSummary {
        public static final String SNAPCHAT_USER = "Documents/user.plist";

        @Override
        public String getTitle() {
            return "Snapchat Friend List";
        }

        @Override
        public String getImageName() {
            return "snapchat.png";
        }

        @Override
        public String getLoadingMessage() {
            return "Formatting Snapchat Friends...";
        }

        @Override
        public String getLoadingTitle() {
            return "Formatting";
        }

        @Override
        public String getDefaultSaveName() {
            return "sc_friends.html";
        }

        public SnapchatFriendsSummary(HashRecordList hmbdb, File backupFolder) {
            plistRecord = hmbdb.findRecord(SNAPCHAT_DOMAIN, SNAPCHAT_USER);
            isEnabled = plistRecord != null && new File(backupFolder, plistRecord.backupLocation()).exists();
        }

        /**
         * Checks only the layout of a 36-character string with hyphens at positions 8, 13, 18 and
         * 23; the other characters are not checked as hex.
         */
        private boolean isUUID(NSString nss) {
            String s = nss.toString();
            return s != null && s.length() == 36 && s.charAt(8) == '-' &&
                    s.charAt(13) == '-' &&
                    s.charAt(18) == '-' &&
                    s.charAt(23) == '-';
        }

        /**
         * Accepts only the fixed set of badge labels listed below; any other string ends the badge
         * run in the caller.
         */
        private boolean isEmojiLabel(String s) {
            if (s == null) return false;
            return s.equals("you_are_one_of_there_bf_but_they_are_not_your") ||
                    s.equals("on_fire") ||
                    s.equals("new_friend") ||
                    s.equals("number_one_bf_for_two_months") ||
                    s.equals("your_number_one_bf_is_their_number_one_bf") ||
                    s.equals("number_one_bf") ||
                    s.equals("number_one_bf_for_two_weeks") ||
                    s.equals("one_of_your_bf") ||
                    s.equals("you_share_BF");
        }

        @Override
        public File getHTMLForPlistContents(Keybag keybag, boolean isTrial, File backupFolder, String actualUDID, NSObject userDict) throws IOException {
            File htmlTempFile = File.createTempFile("snapchat", ".html");
            htmlTempFile.deleteOnExit();
            BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Backup Browser Snapchat Data");
            DateFormat globalShortFormatter = getShortDateFormatter();

            // Set only when at least one friend entry is written; if it stays false the page gets
            // the error message even though the root was readable.
            boolean hadData = false;
            if (userDict != null && userDict instanceof NSDictionary) {
                try {
                    // $objects is the keyed-archive table holding every archived object in a flat
                    // array; entries are recognised by their position pattern rather than by
                    // following references.
                    NSArray pileOfJunk = (NSArray)((NSDictionary) userDict).objectForKey("$objects");
                    if (pileOfJunk != null) {
                        int count = pileOfJunk.count();
                        // Holds the previous element when it was a string, and is reset whenever a
                        // non-string element appears.
                        String prevString = null;
                        FIND_NEXT_STRING:
                        for (int i = 0; i < count; i++) {
                            NSObject o = pileOfJunk.objectAtIndex(i);
                            if (!(o instanceof NSString)) {
                                prevString = null;
                            } else {
                                NSString candidateUUID = (NSString) o;
                                // a UUID right after another string starts a friend entry
                                if (isUUID(candidateUUID) && prevString != null) {
                                    ArrayList<String> details = new ArrayList<String>();
                                    // Every consecutive string after the UUID is collected as a
                                    // detail line until the first non-string element.
                                    int nextIndex = i + 1;
                                    while (nextIndex < count) {
                                        NSObject nio = pileOfJunk.objectAtIndex(nextIndex);
                                        if (nio instanceof NSString) {
                                            details.add(nio.toString());
                                            nextIndex++;
                                        } else {
                                            if (nextIndex < count) {
                                                NSObject nio1 = pileOfJunk.objectAtIndex(nextIndex);
                                                // An entry counts only when the details are closed
                                                // by a dictionary; for [name, uuid, a, b, {dict},
                                                // on_fire, UID] the output lists name, a, b and
                                                // on_fire and scanning resumes at the UID.
                                                if (nio1 instanceof NSDictionary) {
                                                    ArrayList<String> emoji = new ArrayList<String>(5);
                                                    nextIndex++;
                                                    // Badge labels are the strings right after the
                                                    // dictionary, and the run stops at the first
                                                    // non-string or unknown label.
                                                    while (nextIndex < count) {
                                                        NSObject optTag = pileOfJunk.objectAtIndex(nextIndex);
                                                        if (!(optTag instanceof NSString)) break;
                                                        String s = optTag.toString();
                                                        if (!isEmojiLabel(s)) break;
                                                        emoji.add(s);
                                                        nextIndex++;
                                                    }

                                                    hadData = true;

                                                    htmlWriter.write("NEW!<br/>");
                                                    if (prevString != null) {
                                                        htmlWriter.write("<br/>");
                                                        htmlWriter.write(StringEscapeUtils.escapeHtml4(prevString));
                                                    }
                                                    for (String info : details) {
                                                        htmlWriter.write("<br/>");
                                                        htmlWriter.write(StringEscapeUtils.escapeHtml4(info));
                                                    }
                                                    for (String tag : emoji) {
                                                        htmlWriter.write("<br/>");
                                                        htmlWriter.write(StringEscapeUtils.escapeHtml4(tag));
                                                    }
                                                    htmlWriter.write("<hr/>");

                                                    // skip over these tags now
                                                    prevString = null;
                                                    // Setting i one before nextIndex lets the loop
                                                    // increment land on the first element not consumed
                                                    // by this entry.
                                                    i = nextIndex - 1;
                                                    continue FIND_NEXT_STRING;
                                                }
                                            }
                                            // When the details end in something other than a
                                            // dictionary, nothing is written and scanning resumes
                                            // at the element after the UUID.
                                            continue FIND_NEXT_STRING;
                                        }
                                    }
                                    // This is reached when the details run to the end of the
                                    // table, so the entry is dropped without output.
                                    continue FIND_NEXT_STRING;
                                }
                                // Reached for every string that does not start an entry, including
                                // a UUID with no string before it.
                                prevString = candidateUUID.toString();
                            }
                        }

                        // Dumps the whole plist tree to standard output after the scan; it runs
                        // whether or not any entry was written.
                        descendAndFriends(userDict, htmlWriter, globalShortFormatter, "");
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            if (!hadData) {
                htmlWriter.write("<p>Error reading Snapchat data file. This file may be from a very old version of Snapchat, or the file is missing from the backup. If it is not from an older version (circa 2015), please try making a new backup, or contact us.</p>");
                htmlWriter.write("<a href=\"http://support.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
            }

            closeBootstrapHeadersAndWriter(htmlWriter);
            return htmlTempFile;
        }

        /**
         * Prints a tab-indented dump of the tree to standard output, with each key printed before
         * its value and the indent growing one tab per level. The writer and formatter are passed
         * down but nothing is written to the page.
         */
        private void descendAndFriends(NSObject anObj, BufferedWriter htmlWriter, DateFormat globalShortFormatter, String indent) throws IOException {
            if (anObj == null) return;

            if (anObj instanceof NSDictionary) {
                NSDictionary dict = (NSDictionary)anObj;
                System.out.println(" dict....");
                for (String key: dict.allKeys()) {
                    System.out.print(indent+"\t"+key+":");
                    descendAndFriends(dict.objectForKey(key), htmlWriter, globalShortFormatter, indent+"\t");
                }
            } else if (anObj instanceof NSArray) {
                System.out.println("array");
                NSArray arr = (NSArray)anObj;
                int count = arr.count();
                for (int i = 0; i < count; i++) {
                    descendAndFriends(arr.objectAtIndex(i), htmlWriter, globalShortFormatter, indent+"\t");
                }
            } else if (anObj instanceof UID) {
                System.out.println(indent + "UID "+((UID) anObj).getName());
            } else {
                System.out.println(indent + anObj);
            }

        }
    }
}
