/*
 * Recovers deleted notes from a backup's notes SQLite database and writes them as HTML. The
 * constructor finds the database record and enables the summary only if its file exists in the
 * backup folder. getHTMLForSummary decrypts the file to a temporary copy when needed and passes
 * its path to PDB.genericRecovery, which calls lostNoteCB with raw bytes for each recovered note.
 * lostNoteCB decodes the bytes and repeatedly calls handleNotes, which cuts out HTML chunks and
 * writes them through _htmlWriter. That writer is set only while writeRecoveredNotes runs, so
 * callbacks must arrive during that call.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;

public class DeletedNotesSummary extends ScavengerHTMLSummary {

    private MBDB.Record notesDB;
    private MBDB.Record notesDB_wal;
    private ArrayList<MBDB.Record> notesAttachments;
    /**
     * Non-null only during writeRecoveredNotes; handleNotes writes through it.
     */
    private BufferedWriter _htmlWriter;

    public DeletedNotesSummary(HashRecordList hmbdb, File backupFolder) {
        if (hmbdb != null) {
            notesDB = hmbdb.findRecord("HomeDomain", "Library/Notes/notes.sqlite");
            notesDB_wal = hmbdb.findRecord("HomeDomain", "Library/Notes/notes.sqlite-wal");
        }
        // When hmbdb is null, notesDB stays null and the short-circuit leaves the summary disabled
        // without dereferencing it, which also keeps the loop below from touching hmbdb.
        isEnabled = (notesDB != null) && new File(backupFolder, notesDB.backupLocation()).exists();
        if (isEnabled) {
            notesAttachments = new ArrayList<MBDB.Record>();
            for (MBDB.Record r : hmbdb.getIterableDomainRecords("HomeDomain")) {
                // Collects every HomeDomain record whose path lies under the notes attachments
                // folder.
                if ((r.path != null) && r.path.startsWith("Library/Notes/attachments")) {
                    notesAttachments.add(r);
                }
            }
        }
    }

    public String getTitle() {
        return "Deleted Notes";
    }

    public String getImageName() {
        return "notes.png";
    }

    public String getLoadingTitle() {
        return "Accessing Notes";
    }

    public String getLoadingMessage() {
        return "Scanning for Deleted Notes...";
    }

    public String getDefaultSaveName() {
        return "recovered_notes.html";
    }

    /**
     * Returns the HTML file, or null when the database is encrypted, cannot be decrypted and is
     * not stored raw. Any exception, including IOException, reaches the caller wrapped in
     * RuntimeException.
     */
    public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
        try {
            int limit = 3;
            int total = 0;

            File htmlTempFile = File.createTempFile("recovered_notes", ".html");
            htmlTempFile.deleteOnExit();
            BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Decipher Backup Browser Notes Recovery");
            htmlWriter.write("<br/><br/>");

            File f = new File(backupFolder, notesDB.backupLocation());
            if (notesDB.hasEncryptionKey()) {
                File tmp = File.createTempFile("tmp", "sqlite");
                tmp.deleteOnExit();
                try {
                    EncryptionReader.decryptFile(f, notesDB, keybag, tmp);
                    f = tmp;
                } catch (Exception bpe) {
                    // A raw-stored file is copied unchanged to the temporary path, so recovery
                    // still reads from tmp.
                    if (notesDB.isUnencryptedRaw(backupFolder)) {
                        // decryption failed but the file is stored unencrypted, so copy it and try recovery
                        PDB.copyFile(f, tmp);
                        f = tmp;
                    } else {
                        return null;
                    }
                }
            }
            writeRecoveredNotes(f.getAbsolutePath(), htmlWriter, trial);

            writeTrialFooter(htmlWriter, limit, "notes", total, actualUDID, trial, false, "delete_notes");
            closeBootstrapHeadersAndWriter(htmlWriter);

            return htmlTempFile;

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes column 5 of a recovered row as HTML when it is longer than five characters, turning
     * each right single quote into &apos; and following it with a rule. It also echoes the row to
     * standard output.
     */
    private static class NotesRecovery {
        private BufferedWriter _htmlWriter;
        private boolean _isTrial;

        public NotesRecovery(BufferedWriter htmlWriter, boolean trial) {
            _htmlWriter = htmlWriter;
            _isTrial = trial;
        }

        public void notesRecoveredRow(String[] rowData) {
            System.out.println("UNDARK RECOVERED JAVA SIDE\n");
            for (int i = 0; i < rowData.length;i++) {
                System.out.print(",");
                System.out.print(rowData[i]);
            }
            System.out.println("\n");
            try {
                // The length check keeps index 5 in range for short rows.
                if ((rowData.length >= 6) && (rowData[5] != null)) {
                    String body = rowData[5];
                    if (body.length() > 5) {
                        body = body.replace("\u2019", "&apos;");
                        _htmlWriter.write(body);
                        _htmlWriter.write("<hr style=\"border-style:solid; border-color:darkgray\"/>");
                    }
                }
            } catch (IOException e) {
                System.out.println(e);
            }
        }
    };


    private boolean _isTrial = true;

    /**
     * The descriptor "([B)V" is the JNI signature of a method taking a byte array and returning
     * void, which matches lostNoteCB.
     */
    private void writeRecoveredNotes(final String path, BufferedWriter htmlWriter, boolean trial) {
        _isTrial = trial;
        _htmlWriter = htmlWriter;
        // the native scan calls lostNoteCB(byte[]) for each recovered note
        PDB.genericRecovery(this,
                path,
                "lostNoteCB",
                "([B)V");
        _htmlWriter = null;
    }

    public void lostNoteCB(byte [] msg_bytes) {
        CharsetDecoder utf8decoder = SqliteJDBC.UTF8_CHARSET.newDecoder();
        utf8decoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
        utf8decoder.onMalformedInput(CodingErrorAction.IGNORE);
        // UTF-8 decoding yields at most one char per input byte, so length + 1 leaves room for the
        // appended '\0'. Malformed or unmappable bytes are dropped rather than failing the note.
        CharBuffer stuff = CharBuffer.allocate(msg_bytes.length + 1);
        ByteBuffer toDecode = ByteBuffer.wrap(msg_bytes, 0, msg_bytes.length);
        utf8decoder.decode(toDecode, stuff, true);
        stuff.append('\0');
        // limit and rewind expose exactly the decoded text plus the NUL to toString.
        stuff.limit(stuff.position());
        stuff.rewind();
        String buffer3 = stuff.toString();
        // handleNotes returns the unprocessed remainder or null, so every HTML chunk in one
        // callback is written in turn.
        while (buffer3 != null) {
            buffer3 = handleNotes(buffer3);
        }
    }

    /**
     * Writes the first HTML chunk of buffer and returns the text after it, or null. A chunk starts
     * at "<html>", or at "<div>" if there is none, and ends after "</html>". Without a closing
     * tag, it ends just before the next "<html>", or at the end of the buffer. For
     * "x<html>A</html>y", start is 1, end is 8 and cut is 15, so "<html>A</html>" is written and
     * "y" plus the NUL is returned. That remainder has no start tag and ends the loop.
     */
    private String handleNotes(String buffer) {
        String returnVal = null;
        int start = buffer.indexOf("<html>");

        if (start < 0) {
            start = buffer.indexOf("<div>");
        }
        if (start < 0) {
            System.out.println("Skipping: " + buffer + "\n%%%%%%%%%%%%%%%%%%%%%%%%");
            return null;
        }
        int end = buffer.indexOf("</html>", start);
        int cut = end + 7;
        if (end < 0) {
            // If no later "<html>" exists, indexOf gives -1, so end becomes -2 and the branch
            // below takes the rest of the buffer.
            end = buffer.indexOf("<html>", start+1)- 1;
            cut = end + 1;
        }
        if ( end > 0) {
            if (cut < buffer.length()) {
                returnVal = buffer.substring(cut);
            }
            buffer = buffer.substring(start, cut);
        } else {
            buffer = buffer.substring(start);
        }

        try {
            System.out.println("STUFF: " + buffer);
            int openCount = openAngles(buffer);
            _htmlWriter.write(buffer);
            // close any tags left open in the fragment
            for (int k = 0; k < openCount; k++) {
                _htmlWriter.write(">");
            }
            _htmlWriter.write("<hr style=\"border-style:solid; border-color:darkgray\"/>");
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        return returnVal;
    }

    /**
     * Net count of '<' minus '>'. For "<div><b" it is 3 - 2 = 1.
     */
    private int openAngles(String s) {
        int openCount = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') {
                openCount++;
            } else if (c == '>') {
                openCount--;
            }
        }
        return openCount;
    }

}
