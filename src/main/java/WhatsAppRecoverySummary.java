/*
 * Builds an HTML report of message fragments recovered from a chat database file in a device
 * backup. generateHTML writes the page header and gets a readable copy of the database, decrypting
 * it with the keybag when the record has an encryption key. It then passes the file path to a
 * native scanner through writeRecoveredWhatsApp. lostWAMessageCB splits raw byte runs at each '@'
 * that begins a chat address, and scanFromAtSign cuts out the text before or after that address.
 * writeRecoveredAsHTML appends one panel per accepted fragment, using _htmlWriter and _isTrial,
 * which are set only for the duration of the native call.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import javax.crypto.BadPaddingException;

public class WhatsAppRecoverySummary extends ScavengerHTMLSummary {

    /**
     * Record whose backup file is scanned; it stays null when the constructor is given no record.
     */
    private MBDB.Record myChatStorage;
    /**
     * Target of writeRecoveredAsHTML; it is non-null only while writeRecoveredWhatsApp runs, so
     * fragments delivered at any other time are dropped.
     */
    private BufferedWriter _htmlWriter;

    @Override
    public String getTitle() {
        return "Deleted Message Data";
    };
    @Override
    public String getImageName() {
        return "recover.png";
    };
    @Override
    public String getLoadingMessage() {
        return "Formatting WhatsApp History...";
    }
    @Override
    public String getLoadingTitle() {
        return "Formatting";
    };


    @Override
    public String getDefaultSaveName() {
        return "whatsapp_recovery.html";
    };

    /**
     * The summary is enabled only when a record is supplied and its file exists under
     * backupFolder.
     */
    public WhatsAppRecoverySummary(File backupFolder, MBDB.Record chatStorage) {
        if (chatStorage != null) {
            myChatStorage = chatStorage;
            File f = new File(backupFolder, chatStorage.backupLocation());
            isEnabled = chatStorage != null && f.exists();
        } else {
            isEnabled = false;
        }
    }

    @Override
    public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
        File htmlTempFile = File.createTempFile("whatsapp", ".html");
        htmlTempFile.deleteOnExit();
        return generateHTML(htmlTempFile, false, keybag, trial, backupFolder, actualUDID);
    }

    /**
     * All failures, including I/O errors, are rethrown as unchecked RuntimeException by the outer
     * catch.
     */
    public File generateHTML(File htmlTempFile, boolean forSave, Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
        try {
            int limit = 3;
            int total = 0;

            BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Decipher Backup Browser WhatsApp Recovered Messages");

            htmlWriter.write("<style> info { color: blue }</style>");
            htmlWriter.write("<br/><h3>Recovered WhatsApp Message Data</h3><br/>");

            htmlWriter.write("<p class=\"lead text-info\"><b>Below is the recovered data found in the WhatsApp message database. Sometimes the messages include the sender's name when it's an incoming message.</b></p>");
            // In trial mode a banner links to the upgrade: scheme with the device UDID appended.
            if(trial) {
                htmlWriter.write("<a class=\"btn btn-primary\" href=\"upgrade://"); htmlWriter.write(actualUDID); htmlWriter.write("\" style=\"white-space: normal;\">");
                htmlWriter.write("This free trial enables you to see the beginning of each recovered message. Click here to activate this device to view the entire recovered message text.</a>");
            }

            File f = new File(backupFolder, myChatStorage.backupLocation());
            // Encrypted databases are decrypted into a temp file that is deleted on exit, and the
            // scan then reads that copy.
            if (myChatStorage.hasEncryptionKey()) {
                File tmp = File.createTempFile("tmp", "sqlite");
                tmp.deleteOnExit();
		try {
		    EncryptionReader.decryptFile(f, myChatStorage, keybag, tmp);
		    f = tmp;
		} catch (BadPaddingException encryptionBug) {
		    if(myChatStorage.isUnencryptedRaw(backupFolder)) {
			PDB.copyFile(f, tmp);
			f = tmp;
		    } else {
			f = null;
		    }
		}
            }

	    if(f != null) {
		writeRecoveredWhatsApp(f.getAbsolutePath(), htmlWriter, trial);
	    } else {
		htmlWriter.write("<br/><br/><div class='alert alert-danger'><p>There was an error decrypting your WhatsApp chat database. Most likely this means the encryption in the backup is broken. You can <a href='https://" +
				 "support.example/support.html?dbr=%0AAutomated%20note%3A%20Error%20decrypting%20whatsapp%20database.'> contact us if you'd like help creating a new backup to fix the encryption bug.</p></div>");
		
	    }

            closeBootstrapHeadersAndWriter(htmlWriter);
            return htmlTempFile;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    @Override
    public boolean doCustomSave(String newLocation, Keybag keybag, boolean trial, File backupFolder, String actualUDID) {
        return false;
    }

    /**
     * Defaults to true, so panels show truncated text unless writeRecoveredWhatsApp was last
     * called with trial false.
     */
    private boolean _isTrial = true;
    /**
     * Publishes the trial flag and writer for writeRecoveredAsHTML, runs the native scan on the
     * path, then clears the writer so later fragments are not written.
     */
    private void writeRecoveredWhatsApp(String path, BufferedWriter htmlWriter, boolean trial) {
        _isTrial = trial;
        _htmlWriter = htmlWriter;
        recoverWAFromFile(path);
        _htmlWriter = null;
    }

    // Implemented in native code.
    private native void recoverWAFromFile(String path);


    private void writeRecoveredAsHTML(String from, String msg, boolean incoming) {
        try {
            System.out.println("WRITING: " + msg);
            BufferedWriter htmlWriter = _htmlWriter;
            if (htmlWriter == null)
                return;

            htmlWriter.write("<div class=\"panel panel-default\">");
            // The group check wins over the incoming flag, so a group address is always labelled
            // as group data.
            if (from.indexOf("g.us") >= 0) {
                htmlWriter.write("<div class=\"panel-heading\"><h4 class=\"panel-title\">Possible group message data with: ");
                htmlWriter.write(from);
                htmlWriter.write("</h4></div>");

            } else if (incoming) {
                htmlWriter.write("<div class=\"panel-heading\"><h4 class=\"panel-title\">Possible incoming message data from: ");
                htmlWriter.write(from);
                htmlWriter.write("</h4></div>");

            } else {
                htmlWriter.write("<div class=\"panel-heading\"><h4 class=\"panel-title\">Possible outgoing message data to: ");
                htmlWriter.write(from);
                htmlWriter.write("</h4></div>");
            }
            htmlWriter.write("<div class=\"panel-body\">");
	    // In trial mode only the first five chars are shown; for example "hello world" becomes
	    // "hello" followed by the activation note.
	    if(_isTrial) {
		String toShow = msg.substring(0, Math.min(msg.length(), 5));
		htmlWriter.write(escapeHtml(toShow));
		htmlWriter.write("...please register and activate to see this message text!");
	    } else {
		htmlWriter.write(escapeHtml(msg));
	    }
            htmlWriter.write("</div>");
            htmlWriter.write("</div>");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Recovered text is arbitrary data, so it is escaped before being placed in the HTML page.
    private static String escapeHtml(String text) {
        // Each of the five special characters becomes an entity, for example "a<b" becomes
        // "a&lt;b"; all other characters are copied unchanged.
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Each '@' starts a scan, and the index the scan returns is both the point scanning resumes
     * past and the lowest index the next backward search may reach.
     */
    public void lostWAMessageCB(byte[] msg_bytes) {
        int lastUsedIndex = 0;
        for (int i = 0; i < msg_bytes.length; i++) {
            byte b = msg_bytes[i];
            if (b == '@') {
                lastUsedIndex = scanFromAtSign(msg_bytes, i, lastUsedIndex);
                i = lastUsedIndex + 1;
            }
        }

    }

    /**
     * Tries to read the message text after the address (treated as incoming) and, failing that,
     * the text before it (treated as outgoing). It returns the index scanning should continue
     * from, or atIndex or atIndex+1 when nothing is emitted.
     */
    private int scanFromAtSign(byte[] msg_bytes, int atIndex, int earliestIndex) {
        final int HEX_STANZA_LEN = 19;
        int[] jabberStartEnd = new int[2];
        if (!fillInStartEndJabberID(msg_bytes, atIndex, jabberStartEnd))
            return atIndex + 1;


        // The address runs from the digit/dash prefix through the end of the matched suffix,
        // inclusive at both ends.
        String jid = new String(msg_bytes, jabberStartEnd[0], jabberStartEnd[1] - jabberStartEnd[0] + 1, Charset.forName("US-ASCII"));

        // reject if we do not have a -
        int afterJid = jabberStartEnd[1] + 1;

        CharsetDecoder utf8decoder = SqliteJDBC.UTF8_CHARSET.newDecoder();
        utf8decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
        utf8decoder.onMalformedInput(CodingErrorAction.REPORT);
        boolean hasDash = false;
        int hexStanzaCount = 0;
        int startMessageHereIncoming = afterJid;
        // Looks at most 50 bytes past the address for a '-' or a run of 19 hex characters that
        // marks where the message body begins.
        for (int i = afterJid; i < afterJid + 50 && i < msg_bytes.length; i++) {
            byte b = msg_bytes[i];
            System.out.println("analyzing for stanza id? " + (char) b);
            if (b == '-') {
                startMessageHereIncoming = (i + 1);
                hasDash = true;
                break;
            } else if (Character.isDigit((char) b) || b == 'A' || b == 'B' || b == 'C' || b == 'D' || b == 'E' || b == 'F') {
                if (++hexStanzaCount >= HEX_STANZA_LEN) {
                    hasDash = true;
                    startMessageHereIncoming = (i + 1);
                    break;
                }
            } else {
                hexStanzaCount = 0;
            }
        }


        if (hasDash) {
            // The incoming text is taken from just after the marker to the end of the array.
            int length = msg_bytes.length - startMessageHereIncoming;
            // One extra slot leaves room for the '\0' appended after decoding, since UTF-8 never
            // yields more chars than bytes.
            CharBuffer attempt = CharBuffer.allocate(length + 1);
            ByteBuffer toDecode = ByteBuffer.wrap(msg_bytes, startMessageHereIncoming, length);
            utf8decoder.onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT);
            utf8decoder.onMalformedInput(java.nio.charset.CodingErrorAction.REPORT);

            // With REPORT, decoding stops at the first malformed or unmappable byte without
            // throwing, so the text ends there.
            utf8decoder.decode(toDecode, attempt, true);
            attempt.append('\0');
            // Limit is set to the written length and the position is reset, so toString returns
            // exactly the decoded chars plus the terminator.
            attempt.limit(attempt.position());
            attempt.rewind();
            // Embedded NULs become spaces; the final char, the appended terminator, is left in
            // place.
            for (int i = 0; i < attempt.limit() - 1; i++) {
                if (attempt.get(i) == '\0') {
                    attempt.put(i, ' ');
                }
            }
            String msg = attempt.toString();
            System.out.println("from someone else or chat [" + toDecode.position() + "]: " + msg);
            if (!shouldRejectMessage(msg)) {
                writeRecoveredAsHTML(jid, msg, true);
            }

            // The buffer wraps the whole array, so its position is an absolute index into
            // msg_bytes: the first byte not decoded.
            return toDecode.position();
        } else {
            System.out.println("not a first...." + jid);
            // is a later chat or someone else talking...
            // we will keep looking backwards for the beginning of the message, catching anything that looks like a hex stanza
            int newStart = -1;
            hexStanzaCount = 0;
            // Searches backwards from the address start, but never below earliestIndex, for the
            // end of a preceding marker.
            for (int i = jabberStartEnd[0]; i >= earliestIndex; i--) {
                byte b = msg_bytes[i];
                if (b == '-') {
                    newStart = i + 1;
                    break;
                } else if (Character.isDigit((char) b) || b == 'A' || b == 'B' || b == 'C' || b == 'D' || b == 'E' || b == 'F') {
                    if (++hexStanzaCount >= HEX_STANZA_LEN) {
                        // The run occupies i to i+18, so the text starts just after it; for
                        // example, a run found ending at i=10 gives newStart 29.
                        newStart = i + HEX_STANZA_LEN;
                        break;
                    }
                } else {
                    hexStanzaCount = 0;
                }
            }

            // Nothing is emitted when no marker was found or when the marker leaves no bytes
            // before the address.
            if (newStart < 0 || newStart >= jabberStartEnd[0])
                return atIndex;

            int length = ((jabberStartEnd[0]) - newStart);
            CharBuffer attempt = CharBuffer.allocate(length + 1);

            if (newStart >= msg_bytes.length || newStart < 0) {
                return atIndex;
            }
            if (length > (msg_bytes.length - newStart) || length < 0) {
                return atIndex;
            }
            ByteBuffer toDecode = ByteBuffer.wrap(msg_bytes, newStart, length);
            // Here bad bytes are skipped rather than ending the text, so the whole span before the
            // address is kept.
            utf8decoder.onUnmappableCharacter(java.nio.charset.CodingErrorAction.IGNORE);
            utf8decoder.onMalformedInput(java.nio.charset.CodingErrorAction.IGNORE);

            utf8decoder.decode(toDecode, attempt, true);
            attempt.append('\0');
            attempt.limit(attempt.position());
            attempt.rewind();

            for (int i = 0; i < attempt.limit() - 1; i++) {
                if (attempt.get(i) == '\0') {
                    attempt.put(i, ' ');
                }
            }
            String msg = attempt.toString();
            if (!shouldRejectMessage(msg)) {
                writeRecoveredAsHTML(jid, msg, false);
            }

            // Scanning resumes past the address end, so the same address is not scanned again.
            return (jabberStartEnd[1]);
        }
    }

    // Eliminate any message that looks like a media path, however false positive that may be.
    // Also, if message contains "keysZNS.objects" or "bplist" then we need to reject it.
    private boolean shouldRejectMessage(String msg) {
        // trim also strips the trailing '\0' terminator, which lets the suffix test see the real
        // end of the text.
        if (msg.trim().endsWith("Media/")) {
            return true;
        }

        if (msg.contains("bplist")) {
            return true;
        }
        if (msg.contains("keysZNS.objects")) {
            return true;
        }

        return false;
    }

    /**
     * Given an index into `msg_bytes` which points at an @, returns the start and end index of the Jabber ID
     * in the outputParam array
     *
     * @return true if a Jabber ID was found, false if no match.
     */
    private boolean fillInStartEndJabberID(byte[] msg_bytes, int atIndex, int[] outputParam) {
        if (outputParam.length != 2)
            return false;

        // If no non-digit byte is found before index 1, the start stays at the '@' itself.
        outputParam[0] = atIndex;
        // move past digits and -
        for (int i = (atIndex - 1); i > 0; i--) {
            byte b = msg_bytes[i];
            if (!Character.isDigit((char) b) && (char) b != '-') {
                outputParam[0] = i + 1;
                break;
            }
        }

        char gus[] = {'g', '.', 'u', 's'};
        char cid[] = {'s', '.', 'w', 'h', 'a', 't', 's', 'a', 'p', 'p', '.', 'n', 'e', 't'};

        // The group suffix is tried first; the first suffix that matches sets the end index.
        char suffixList[][] = new char[][]{gus, cid};
        for (int i = 0; i < suffixList.length; i++) {
            char[] suffix = suffixList[i];
            if (hasSuffix(suffix, msg_bytes, atIndex)) {
                // The suffix occupies atIndex+1 to atIndex+length, so this is the inclusive last
                // index; for example, "g.us" after '@' at 10 gives end 14.
                outputParam[1] = atIndex + suffix.length;
                return true;
            }
        }

        return false;
    }

    private boolean hasSuffix(char[] suffix, byte[] msg_bytes, int atIndex) {
        // Counts the positions that match, and the suffix is accepted only if every position
        // matched.
        int isSuffix = 0;
        for (int i = 0; i < suffix.length; i++) {

            // A suffix cut off by the end of the array stops the count early and therefore fails.
            if ((i + atIndex + 1) >= msg_bytes.length)
                break;

            // Negative bytes cast to chars above the ASCII range, so they never match a suffix
            // character.
            if (suffix[i] == (char) msg_bytes[atIndex + 1 + i]) {
                isSuffix += 1;
            }
        }
        return (isSuffix == suffix.length);

    }
}
