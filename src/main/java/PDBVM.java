/*
 * Imports voicemail from an iOS backup into a local SQLite database through native methods, and
 * serves the stored audio, optionally converted to MP3. The constructor opens vm.sqlite in the app
 * directory. If that fails, it moves the old voicemail files into a Desktop folder, opens a fresh
 * database and sets wasCorrupted. During backup scanning, handleFile collects voicemail and
 * address book file paths into a name-keyed map, decrypting voicemail.db right away, and stores
 * per-file decryption data in shaToDecryptMap. sync then consumes the map: it decrypts the address
 * book pair, syncs the voicemail database to get a device id, syncs the address book, copies each
 * numbered audio file with its transcript, and finally imports the greeting. VMMessage.getAudio
 * converts AMR audio to MP3 on demand.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;

import org.apache.commons.io.FilenameUtils;

public class PDBVM extends PDB {
    /**
     * open must succeed before the other native calls are used. close is only invoked from
     * finalize.
     */
    private native void open( String path ) throws PDBException;
    private native void close();

    public PDBVM() throws PDBException {
        super( false );
        // Any exception from the first open triggers recovery instead of failing construction.
        try { open( decipherAppDir + File.separator + "vm.sqlite" ); }
        catch (Exception e) { // Database could not be opened: move the old files aside and start fresh
            // Old files are moved to DecipherVoiceBackup on the user's Desktop, and the folder is
            // created if it is absent.
            String backupFolder = System.getProperty( "user.home" ) + File.separator + "Desktop" + File.separator + "DecipherVoiceBackup";

            File backupFolderFile = new File( backupFolder );
            if ( ! backupFolderFile.exists() ) {
                backupFolderFile.mkdirs();
            }

            FilenameFilter dvmFiles = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // Selects the database file and every file whose name starts with voicemail.
                    return name.startsWith("voicemail") || name.equals("vm.sqlite");
                }
            };

            for (File f : decipherAppDirFile.listFiles( dvmFiles )) {
                String name = f.getName();
                String suffix = BackupLoader.getExtension(f);

                try {
                    // fall back to a unique temp name if the plain move fails
                    boolean success = f.renameTo( new File( backupFolder + File.separator + name) );
                    // When the plain rename fails, for example because that name is already taken
                    // in the folder, createTempFile reserves a unique name built from the original
                    // name and suffix. Deleting that file frees the name so renameTo can use it.
                    if ( ! success ) {
                        File tempTarget = File.createTempFile( name, suffix, backupFolderFile );
                        tempTarget.delete();
                        f.renameTo( tempTarget );
                    }
                }
                catch (IOException ioe) { throw new RuntimeException( "While moving old files: " + ioe); }
            }

            // This second open is not guarded, so a failure here propagates from the constructor
            // as PDBException.
            open( decipherAppDir + File.separator + "vm.sqlite" );
            // Callers can check wasCorrupted to learn that earlier data was moved aside rather
            // than kept.
            wasCorrupted = true; // data was reset! This is effectively a corruption if you want the old data.
        }
    }

    protected void finalize() throws Throwable { close(); }

    /**
     * Do the database files already exist, so there is no work to do?
     * @return True if the database exists, false if not
     */
    public static boolean dbExists() {
        // Checks only that the file is present, not that it opens.
        File f = new File(decipherAppDir + File.separator + "vm.sqlite");
        return f.exists();
    }

    public boolean handleEncryptedBackups() { return true; }
    public boolean parseBackupMBDB() { return true; }
    public boolean handleFileWithDomain() { return false; }
    public void handleFile(HashMap map, String key, String file, String domain, byte[] enc_key, Short flags, Keybag mbkd, Map shaToDecryptMap) throws BadPaddingException {
        // A null domain passes through; otherwise only HomeDomain and MediaDomain files are
        // considered.
        if ( domain != null && ! domain.equals( "HomeDomain" ) && ! domain.equals( "MediaDomain"  ) ) { return; }

        // Only voicemail files and the two address book databases are collected; every other file
        // is ignored.
        if ( key.startsWith( "Library/Voicemail" ) || key.contains( "AddressBook.sqlitedb" ) || key.contains( "AddressBookImages.sqlitedb" ) ) {
            // voicemail.db is decrypted at once into a temp file and stored under the key vm.db,
            // which sync later removes from the map as its database input.
            if (key.endsWith( "voicemail.db" ) ) {
                try {
                    // decrypt voicemail.db
                    File newFile = File.createTempFile( "voicemail", ".db" );
                    newFile.deleteOnExit();
                    String newFilePath = newFile.getAbsolutePath();
                    MBDB.Record r = EncryptionReader.makeTempRecord( domain, key, enc_key, flags, new MBDB() );
                    InputStream decoder = EncryptionReader.openEncryptedFileForRead( new File ( file ), r, mbkd );
                    if ( decoder == null ) { return; } // missing in the backup

                    // copy file, decrypt
                    OutputStream outStream = new FileOutputStream( newFile );
                    copyFileStreams( decoder, outStream );

                    // close both files
                    outStream.close();
                    decoder.close();

                    // place in the map, and fall through so it can be added if path is relevant
                    file = newFilePath;
                    // Renaming key here makes the decryption data below be stored under vm.db
                    // instead of voicemail.db.
                    key = "vm.db";
                    map.put( key, newFilePath );
                }
                catch (IOException e) { }
            }
            else {
                // Other files are keyed by file name only and point at their backup file; for
                // example, Library/Voicemail/12.amr becomes 12.amr.
                map.put(new File(key).getName(), file);
            }

            // Decryption data is kept only when a keybag exists and the key is longer than four
            // bytes. It is keyed by file name, the same way as the main map.
            if (shaToDecryptMap != null && mbkd != null && enc_key != null && enc_key.length > 4) {
                TreeMap decryptData = new TreeMap();
                if (enc_key != null) { decryptData.put("key", enc_key); }
                if (flags != null) { decryptData.put("flags", flags); }
                if (domain != null) { decryptData.put("domain", domain); }
                if (key != null) { decryptData.put("path", key); }
                shaToDecryptMap.put( new File(key).getName(), decryptData );
            }
        }
    }

    public native void deleteThread(long did, String name) throws PDBException;

    public native void undeleteDeleted() throws PDBException;

    public void handleBackupLocation(long did, String backupPath, Map info, MBDB blerp) {}

    /**
     * Performs no validation and always reports success.
     */
    public boolean validateAndInfo(MBDB mbdb, Keybag maybeKeybag, File backupFolder, LoadingDialog dialog) {
        return true;
    }
    private native long syncDB(String db_file, String udid, String name, String type, String version, long datelong) throws PDBException;
    private native int syncAudio(long did, long mid, String audioPath, String transcript) throws PDBException;

    public long sync(Map files, Map info, MBDB dummyMBDB) throws PDBException 
    {
        // A null map means there is nothing to import, and 0 is returned as the device id.
        if (files == null) { return 0; }
    
        // These entries are removed so the per-file loop below never treats them as audio.
        String db_file = (String)files.remove("vm.db");
        String ab_file = (String)files.remove("AddressBook.sqlitedb");
        String abi_file = (String)files.remove("AddressBookImages.sqlitedb");
    
        // Without the decrypted voicemail database nothing is synced, and 0 is returned.
        if ( db_file == null ) { return 0; }
        HashMap shaToKeys = (HashMap) files.get( "shaToKeys" );
        // A missing key table becomes empty, so every key lookup below yields null key and flags.
        if ( shaToKeys == null ) { shaToKeys = new HashMap(); }
    
        // Voicemail attempts to untangle hidden DB... if it fails, will move on
        Map keyInfo;
        Keybag maybeKeybag = (Keybag) info.get("keybag");
        // The address book pair is decrypted to temp files only when both are present. An IO or
        // padding failure clears both paths, which skips the address book step while voicemail
        // still syncs.
        if (ab_file != null && abi_file != null) {
            try {
                // Untangle hidden AB
                File ab_fileFile = new File( ab_file );
                keyInfo = (Map) shaToKeys.get( "AddressBook.sqlitedb" );
                if ( keyInfo == null ) { keyInfo = new TreeMap(); }
                MBDB.Record r = EncryptionReader.makeTempRecord( "HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", (byte[]) keyInfo.get( "key" ), (Short) keyInfo.get( "flags" ), dummyMBDB );
                File tmp_ab = File.createTempFile( "abdb", ".db" );
                tmp_ab.deleteOnExit();
                EncryptionReader.decryptFile( ab_fileFile, r, maybeKeybag, tmp_ab );
                ab_file = tmp_ab.getAbsolutePath();
                File abi_fileFile = new File( abi_file );

                keyInfo = (Map) shaToKeys.get( "AddressBookImages.sqlitedb" );
                if ( keyInfo == null ) { keyInfo = new TreeMap(); }
                r = EncryptionReader.makeTempRecord( "HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb", (byte[]) keyInfo.get( "key" ), (Short) keyInfo.get( "flags" ), dummyMBDB );
                File tmp_abi = File.createTempFile( "abi", ".db" );
                tmp_abi.deleteOnExit();
                EncryptionReader.decryptFile( abi_fileFile, r, maybeKeybag, tmp_abi );
                abi_file = tmp_abi.getAbsolutePath();
            }
            catch (IOException e) { ab_file = null; abi_file = null; }
            catch (BadPaddingException bpe) { ab_file = null; abi_file = null; }
        }
    
        // Voicemail does its thing now!
        long did = syncDB(db_file.toString(),
                            info.get("udid").toString().toUpperCase(),
                              info.get("name").toString(),
                              info.get("type").toString(),
                          info.get("version").toString(),
                          (Long) info.get("datelong"));
        // The device id from syncDB is stored in info and is also needed by syncAB, syncAudio and
        // the greeting insert.
        info.put("did", new Long( did ) );
    
        if (ab_file != null && abi_file != null) {  // Address book syncs after the voicemail database
            LoadingDialog.setStatusLabel("Syncing Address Book...");
    
            syncAB(did, ab_file, abi_file);
        }
    
        int i = 0;
       
        int size = files.size();
        // Progress grows by a tenth of the remaining entries using integer division; for example,
        // 45 entries add 4.
        LoadingDialog.appendMaxProgress( size / 10 );
        LoadingDialog.setStatusLabel("Copying voicemail files...");
    
        Iterator it = files.entrySet().iterator();
        while (it.hasNext()) {
            i++;
            Map.Entry entry = (Map.Entry) it.next();
            String filekey = (String) entry.getKey();
    
            // Only entries that map to a backup file name are processed
            Object maybeFilename = entry.getValue();
            // Values that are not strings, such as the shaToKeys table, are skipped.
            if ( ! ( maybeFilename instanceof String ) ) { continue; }
            String origFilename = (String) maybeFilename;
    
            String suffix = FilenameUtils.getExtension(filekey);
            // A trailing ">" is stripped from the extension, so "12.amr>" yields "amr".
            if (suffix.endsWith(">")) { suffix = suffix.substring(0, suffix.length() - 1); }
            String midString = FilenameUtils.getBaseName( filekey );
    
            long mid;
            // The base name must be a numeric message id: "12.amr" gives 12, while a name like
            // Greeting.amr fails parsing and is left for the greeting step.
            try { mid = Integer.parseInt( midString ); }
            catch ( NumberFormatException nfe ) { continue; }
            
            // Transcript files are not audio; each one is read below together with its audio file.
            if (suffix != null && suffix.equals("transcript")) { continue; }
            String audioPath = uniqueDecipherFile("voicemail", suffix);
    
            // Only copy if needed
            if (! new File( origFilename ).exists()) { continue; }
    
            // Try and process transcript
            String transcript = null;
            try {
                String name = mid + ".transcript";
                // The transcript is looked up in the same directory as the audio key, named
                // <mid>.transcript; for example, 12.amr pairs with 12.transcript.
                String recordPath = FilenameUtils.getPath(filekey) + name; // where it was in the phone
                String backupPath = (String) files.get( recordPath ); // only may be in keys
    
                System.out.println(recordPath);
                System.out.println(backupPath);
                if ( backupPath != null ) {
    
                    // find key info for reading encrypted files
                    keyInfo = (Map) shaToKeys.get( name );
                    if ( keyInfo == null ) { keyInfo = new TreeMap(); }
                    MBDB.Record r = EncryptionReader.makeTempRecord( "HomeDomain", recordPath, (byte[]) keyInfo.get( "key" ), (Short) keyInfo.get( "flags" ), dummyMBDB );
                    InputStream is = EncryptionReader.openEncryptedFileForRead( new File( backupPath ), r, maybeKeybag );
                    // The transcript is a keyed archive whose transcriptionString is passed to
                    // syncAudio. Any failure while reading it leaves transcript null and does not
                    // stop the audio.
                    KeyedArchiveReader.ArchivedObject archive = (KeyedArchiveReader.ArchivedObject) KeyedArchiveReader.readArchive( is );
                    is.close();
                    transcript = archive.stringForKey( "transcriptionString" );
                }
            }
            catch ( Exception e ) {}
    
            try {
                // sync audio
                int update = syncAudio(did, mid, audioPath, transcript);
                // Only a positive result from syncAudio leads to decrypting the audio into
                // audioPath; otherwise the chosen path is deleted.
                if (update > 0) {
                    LoadingDialog.setStatusLabel("Copying audio files: [" + i + "/" + size + "]");
    
                    // find key info for reading encrypted files
                    File phoneFSFile = new File( filekey );
                    keyInfo = (Map) shaToKeys.get( phoneFSFile.getName() );
                    if ( keyInfo == null ) { keyInfo = new TreeMap(); }
                    // The record uses filekey as its path and looks up key data by that file's
                    // name, matching how handleFile stored it.
                    MBDB.Record r = EncryptionReader.makeTempRecord( "HomeDomain", filekey, (byte[]) keyInfo.get( "key" ), (Short) keyInfo.get( "flags" ), dummyMBDB );
    
                    // Also move the audio files
                    EncryptionReader.decryptFile( new File( origFilename ), r, maybeKeybag, new File( audioPath ) );
                }
                else {
                    // Delete file if not needed.
                    new File(audioPath).delete();
                }
            }
            catch (Exception e) { System.out.println("Error syncing audio: " + audioPath); }
        }
    
        // Finally, handle the greeting
        try
        {
            // The greeting entry stayed in the map, and its non-numeric name kept it out of the
            // audio loop. It is imported last as a message named Outgoing Greeting, dated with the
            // backup's datelong.
            String greeting_file = (String)files.remove("Greeting.amr");
            if (greeting_file != null) {
                String greetingPath = uniqueDecipherFile( "greeting", ".amr" );

                // find key info for reading encrypted files
                keyInfo = (Map) shaToKeys.get( "Greeting.amr" );
                if ( keyInfo == null ) { keyInfo = new TreeMap(); }
                MBDB.Record r = EncryptionReader.makeTempRecord( "HomeDomain", "Library/Voicemail/Greeting.amr", (byte[]) keyInfo.get( "key" ), (Short) keyInfo.get( "flags" ), dummyMBDB );

                // Also move the audio files
                EncryptionReader.decryptFile( new File( greeting_file ), r, maybeKeybag, new File( greetingPath ) );
                insertMessage("" + did, "Outgoing Greeting", info.get("datelong").toString(), greetingPath);
            }
        } catch (Exception e) { System.out.println("Error copying greeting: " + e); }
    
        return did;
    }

    public static boolean willConvertToMP3() {
        // Conversion applies only when Util.WILL_UPDATE_TO_5 is set. The mp3Convert preference
        // then decides, and it defaults to true except on Mac.
        if (!Util.WILL_UPDATE_TO_5) {
            return false;
        }
        Boolean b = (Boolean) Preferences.getPreferenceItem( "mp3Convert", new Boolean( ! Util.IS_MAC ) ); // false by default on Mac
        return b;
    }

    protected native void _query(String query, String table, boolean ignoreRead) throws PDBException;

    public static class VMMessage extends PDB.Message {
        long duration;
        /**
         * Path of the stored audio; getAudio may rewrite it to point into the app directory.
         */
        private String audio;

        public String toString() { return "Voicemail length " + duration + " from " + name; }
        public ArrayList<File> associatedFiles() {
            // Returns null rather than an empty list when no audio is set.
            if (audio == null) { return null; }
            ArrayList<File> retVal = new ArrayList<File>(1);
            retVal.add( new File( audio ) );
            return retVal;
        }

        public void setAudio(String audioToSet) {
            audio = audioToSet;
        }

        public String getAudio(String fromName) {
            // Without conversion, the stored path is returned unchanged even if the file is
            // missing.
            if ( !PDBVM.willConvertToMP3() ) { return audio; }
            if (audio == null) { return null; }

            File audioFile = new File( audio );
            // A missing file is looked for by name in the app directory. If it is still absent,
            // that relocated path is returned without attempting conversion.
            if ( ! audioFile.exists() ) {
                audio = decipherAppDir + File.separator + audioFile.getName();
                audioFile = new File ( audio );
                if ( ! audioFile.exists() ) {
                    return audio;
                }
            }
            audioFile = null;

            // Create the MP3 file object, if it exists, return immediately
            String mp3Path = BackupLoader.changeExtension( audio, "mp3" );
            File mp3File = new File( mp3Path );
            // An MP3 next to the audio file is reused, so a successful conversion runs only once
            // per file.
            if ( mp3File.exists() ) { return mp3Path; }

            // Fetch the date so iTunes will use it
            DateFormat formatter = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT );
            Calendar c = Calendar.getInstance();
            c.setTime( date );

            // Make an artwork file if it doesn't exist yet
            File artworkFile = new File( decipherAppDir + File.separator + "iTunesVM.jpg" );
            // The artwork is extracted once from the bundled resource and then reused. IO failures
            // are ignored, so conversion is still attempted with that path.
            if ( ! artworkFile.exists() ) {
                InputStream stream = null;
                OutputStream outStream = null;
                try {
                    stream = Util.class.getResourceAsStream( "res/iTunes_voicemail.jpg" );
                    outStream = new FileOutputStream( artworkFile );
                    try { copyFileStreams( stream, outStream ); }
                    catch ( BadPaddingException bpe ) { throw new RuntimeException( "Not possible", bpe ); }
                    stream.close();
                    outStream.close();
                }
                catch ( IOException e ) {}

            }

            // The formatted date becomes the title and its year is passed separately, so a message
            // from 2012 gets the year "2012"; fromName is passed as artist and Voice Mail as
            // album.
            boolean conversionWorked = copyAmrToMp3( audio, mp3Path, formatter.format( date ), fromName, "Voice Mail", "" + c.get( c.YEAR ), artworkFile.getAbsolutePath() );
            // If conversion fails, the original AMR path is returned.
            if ( conversionWorked ) { return mp3Path; }
            else { return audio; }
        }
    }

    protected void process(long uid, long device, String name, long date, long duration, String audio) {
        throw new RuntimeException( "???" );
    }
    private native static int amrToMp3( String fileIn, String fileOut, String tempPath, String title, String artist, String album, String year, String artworkPath );

    public static boolean copyAmrToMp3( String fileIn, String fileOut, String title, String artist, String album, String year, String artworkPath ) {
        try {
            // "Temp" file
            File tempFile = File.createTempFile( "vmail", ".wav" );
            tempFile.deleteOnExit();

            return amrToMp3( fileIn, fileOut, tempFile.getAbsolutePath(), title, artist, album, year, artworkPath ) == 0;
        }
        catch ( IOException e ) { return false; }
    }

    /**
     * sync uses this to store the outgoing greeting as a message under the device id.
     */
    public native void insertMessage( String did, String name, String date, String audio ) throws PDBException;
}
