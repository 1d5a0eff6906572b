/*
 * Loads, edits and writes the file list of an iOS backup folder, where each record names a file by
 * domain and path and carries Unix metadata, size, content hash, a wrapped file key and
 * properties. readBackupManifest picks the reader in order: a Snapshot subfolder, then
 * Manifest.db, then Manifest.mbdb. parseMBDB walks the flat file through readDBRecord and the
 * big-endian helpers, and writeDB writes the same layout back. Record locates its file by a SHA-1
 * of domain and path, classifies it, checks its content and wraps or unwraps its key with a
 * Keybag. addRealRecord and addFakeRecord also insert missing parent directory records with fresh
 * identifiers, and static state includes one lock-guarded SHA-1 digest, the per-parse
 * null-scanning flag and public drop switches.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.file.InvalidPathException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.Tika;

public class MBDB {

    /**
     * Most of these public switches widen what Record.isKnownSpuriousSystemFile treats as
     * removable. All start false except STEP_DOWN_11_1_BETA. Because they are static, setting one
     * affects every MBDB and Record in the process.
     */
    public static boolean iOSBetaStepDown = false;
    public static boolean betaStepDown93to92 = false;
    public static boolean betaStepDown11to10 = false;
    public static boolean betaStepDown11to10_strip_sms = false;
    public static boolean STEP_DOWN_11_1_BETA = true;
    public static boolean STEP_DOWN_11_3_BETA = false;
    public static boolean COPY_SPURIOUS = false;
    public static boolean JAILBREAK_REMNANTS = false;
    public static boolean APN_REMNANTS = false;
    public static boolean STRIP_ACC_SB = false;
    public static boolean STRIP_ADDRESS_BOOK = false;
    public static boolean FIX_USER = false;
    public static boolean STRIP_ITUNES_ACCOUNTS = false;
    public static boolean STRIP_CALL_HISTORY = false;
    public static boolean PURGE_SYS_DOMAINS = false;
    public static boolean SHARED_WEB_CREDENTIALS = false;

    private static final boolean PARSE_DEBUG = false;
    private static final boolean MBDB_CONTENTS_DEBUG = false;
    /**
     * Set by every four-argument parseMBDB call to its scanNull argument and read by readDBRecord.
     * Because it is static, it holds the value of whichever parse ran last.
     */
    private static boolean SCAN_NULL_BYTES = false;

    // When set, records with implausible properties trigger the error recovery
    public static boolean CHECK_PROPS_PARSE = false;
    /**
     * Copied from CHECK_PROPS_PARSE once, when the class initialises, so assigning
     * CHECK_PROPS_PARSE later does not change it; parseMBDB uses it as the default for
     * recoverAfterErrors.
     */
    public static boolean TRY_TO_PICKUP = CHECK_PROPS_PARSE;

    /**
     * Decodes domain and path bytes in Record's constructor and encodes the domain names that the
     * error recovery searches for.
     */
    public static Charset UTF8_CHARSET = Charset.forName("UTF-8");
    public static final String WHATSAPP_BID = "net.whatsapp.WhatsApp";

    public static final String INFO_PLIST = "Info.plist";
    /**
     * Name of the flat manifest that parseMBDB reads, readBackupManifest looks for and
     * getProperFilename returns.
     */
    public static final String MBDB_FILENAME = "Manifest.mbdb";
    /**
     * List of all file records.
     */
    protected ArrayList<Record> _recordList;

    /**
     * Set by readBackupManifest when the records came from the Snapshot subfolder rather than from
     * the backup folder itself.
     */
    public boolean isFromSnapshot = false;


    public static final String HOMEDOMAIN = "HomeDomain";
    public static final String CAMERAROLLDOMAIN = "CameraRollDomain";
    public static final String MEDIADOMAIN = "MediaDomain";
    public static final String NOTES_APP_DOMAIN = "AppDomainGroup-group.com.apple.notes";
    public static final String KEYCHAIN_DOMAIN = "KeychainDomain";
    public static final String HEALTH_DOMAIN = "HealthDomain";
    public static final String INSTALL_DOMAIN = "InstallDomain";
    public static final String DATABASE_DOMAIN = "DatabaseDomain";
    public static final String WIRELESS_DOMAIN = "WirelessDomain";
    /**
     * Joins domain and path in log lines and printed listings; getBackupLocation hashes with a
     * single hyphen instead.
     */
    public static final String DOMAIN_SEPARATOR = "--";
    public static final String NOTES_BUNDLE_ID1 = "com.apple.notes";
    public static final String NOTES_BUNDLE_ID2 = "com.apple.mobilenotes";
    public static final String SMS_PATH = "Library/SMS/sms.db";
    public static final String KEYCHAIN_BACKUP_PATH = "keychain-backup.plist";
    public static final String APPLE_DOMAIN = "com.apple";
    /**
     * Prefix of per-app domains. getAppDomain strips it, and its 10 characters are what
     * getBreakoutDomain skips with substring(10).
     */
    public static final String APPDOMAIN = "AppDomain-";

    private static final boolean READ_BOTH_MANIFESTS = false;


    /*********************************************************************
     * Parses the Manifest.mbdb file of the given backup folder.
     * Use readBackupManifest() to load an existing backup, or create a new
     * MBDB and call addRealRecord() or addFakeRecord().
     */
    private MBDB(File backupDir)
    {
        // parseMBDB returns null when the file is missing, unreadable or beyond recovery, and
        // readBackupManifest then reports that no manifest was found.
        _recordList = parseMBDB(backupDir);
    }

    /**
     * For creating new databases.  You must call add*Record to add files
     */
    public MBDB() {
        // Starts with no records; writeDB on an empty list writes only the six-byte header.
        _recordList = new ArrayList<Record>();
    }

    public MBDB newBlank() {
        // Returns an empty MBDB with this class's flat layout.
        return new MBDB();
    }

    /*****************************************************************
     * Reads the manifest of a backup folder: a Snapshot subfolder is tried
     * first, then Manifest.db, then Manifest.mbdb.
     */
    public static MBDB readBackupManifest(File backupDir) {
        // The manifest property list found here is only consulted when Manifest.db turns out not
        // to be a plain SQLite file.
        File manifestPlist = EncryptionReader.getManifestPlist(backupDir);
        MBDB retVal = readBackupManifest(backupDir, manifestPlist);
        return retVal;
    }


    /**
     * Tries three sources in order and returns the first that yields a record list, or null when
     * none does.
     */
    public static MBDB readBackupManifest(File backupDir, File manifestPlistFor10_2) {
        MBDB snapshotBackup = null;
        File snapshot = new File(backupDir, "Snapshot");
        if (snapshot.exists()) {
            // The one-argument overload looks up the snapshot's own manifest plist and checks for
            // a nested Snapshot folder before reading the snapshot's manifest files.
            MBDB retVal = MBDB.readBackupManifest(snapshot);
            if (retVal != null) {
                // Marks the result so callers can tell that it came from the snapshot.
                retVal.isFromSnapshot = true;
                return retVal;
            }
        }

        File dbfile = new File(backupDir, "Manifest.db");
        File mbdbfile = new File(backupDir, MBDB_FILENAME);
        MBDB retVal;
        if (dbfile.exists()) {
            // A Manifest.db that starts with the SQLite header is read directly. Anything else is
            // opened as an encrypted database with the manifest plist.
            if (Record.isSqliteFile(dbfile)) {
                retVal = new ManifestDB(backupDir);
            } else {
                retVal = ManifestDBLocked.readEncryptedManifestDB(backupDir, manifestPlistFor10_2);
            }
        } else if (mbdbfile.exists()) {
            retVal = new MBDB(backupDir);
        } else {
            retVal = null;
        }

        // A reader whose record list is null counts as a failure, so a Manifest.mbdb that
        // parseMBDB could not read yields null rather than an empty MBDB.
        if (retVal != null && retVal._recordList != null) {
            return retVal;
        } else if (snapshotBackup != null) {
            return snapshotBackup;
        }

        return null;
    }


    /**
     * Creates an empty manifest of the kind the folder needs: ManifestDB for version 10 or later,
     * plain MBDB otherwise. The evidence is tried in order: Info.plist (Snapshot copy first), the
     * manifest plist, Status.plist (Snapshot copy first), then the folder layout. MBDB is the
     * default when nothing decides.
     */
    public static MBDB createBlankManifest(File backupDir) {
        File snapshot = new File(backupDir, "Snapshot");
        File info = new File(snapshot, INFO_PLIST);
        if (!info.exists()) {
            info = new File(backupDir, INFO_PLIST);
        }
        if (info.exists()) {
            try {
                // A parse error or a value of the wrong type lands in the empty catch below and
                // falls through to the next source.
                NSDictionary infoDict = (NSDictionary)PropertyListParser.parse(info);
                if (infoDict != null) {
                    NSString productVersionNS = (NSString)infoDict.objectForKey("Product Version");
                    if (productVersionNS != null) {
                        String productVersion = productVersionNS.toString();
                        // Product Version at or above 10, as ranked by compareVersionStrings,
                        // selects the database manifest.
                        if (Util.compareVersionStrings(productVersion, "10") >= 0) {
                            return new ManifestDB();
                        } else {
                            return new MBDB();
                        }
                    }
                }
            } catch (Exception e) {
            }        
        }

        File manifest = EncryptionReader.getManifestPlist(backupDir);
        if (manifest != null && manifest.exists()) {
            try {
                // The manifest plist's Version key is compared against 10 in the same way.
                NSDictionary manifestDict = ManifestPLReader.parseManifest(manifest);
                if (manifestDict != null) {
                    NSString productVersionNS = (NSString)manifestDict.objectForKey("Version");
                    if (productVersionNS != null) {
                        String productVersion = productVersionNS.toString();
                        if (Util.compareVersionStrings(productVersion, "10") >= 0) {
                            return new ManifestDB();
                        } else {
                            return new MBDB();
                        }
                    }
                }
            } catch (Exception e) {
            }        
        }

        File status = new File(snapshot, "Status.plist");
        if (!status.exists()) {
            status = new File(backupDir, "Status.plist");
        }
        if (status.exists()) {
            try {
                NSDictionary statusDict = (NSDictionary)PropertyListParser.parse(status);
                NSString backupVerNS = (NSString)statusDict.objectForKey("Version");
                if (backupVerNS != null) {
                    String backupVer = backupVerNS.toString();
                    // Status.plist's Version is compared against 3 rather than 10.
                    if (Util.compareVersionStrings(backupVer, "3") >= 0) {
                        return new ManifestDB();
                    } else {
                        return new MBDB();
                    }
                }
            } catch (Exception e) {
            }        
        }

        // No file.
        if (MBDB.hasiOS10FolderStructure(backupDir, snapshot)) {
            // Without any readable plist, top-level two-character hex subfolders decide in favour
            // of the database manifest.
            return new ManifestDB();        
        }

        return new MBDB();
    }

    /**
     * True when backupDir or the given snapshot folder has a direct subfolder whose name is
     * exactly two characters that parse as hexadecimal, e.g. "0a" or "ff". Names like "zz" or
     * "abc" do not count.
     */
    public static boolean hasiOS10FolderStructure(File backupDir, File snapshot) {
        if (backupDir == null || !backupDir.isDirectory()) {
            return false;
        }
        // With a false file filter and a true directory filter, the iterator yields every
        // directory below backupDir at any depth and no regular files. The parent check below
        // limits the match to the two top levels.
        Iterator<File> subdirs = FileUtils.iterateFilesAndDirs(backupDir,
                FalseFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
        while (subdirs.hasNext()) {
            File aDir = subdirs.next();
            if (!aDir.isDirectory()) {
                continue;
            }
            File parent = aDir.getParentFile();
            if (parent == null || (!parent.equals(backupDir) && !parent.equals(snapshot))) {
                continue;
            }
            String aDirName = aDir.getName();
            if (aDirName.length() != 2) {
                continue;
            }
            if (isHexNumber(aDirName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first pass reads records back to back. Only when it gives up with null does a second
     * pass run, which skips runs of zero bytes and may keep a partial list.
     */
    private static ArrayList<Record> parseMBDB(File backupDir) {
        ArrayList<Record> retVal = parseMBDB(backupDir, false);
        if (retVal == null) {
            retVal = parseMBDB(backupDir, true);
        }
        return retVal;
    }       

    /**
     * Parses without skipping null bytes and without recovering after errors.
     */
    @Deprecated
    public static ArrayList<Record> parseMBDBStrict(File backupDir) {
        // Starts after the six-byte header with recovery off, so an out-of-bounds read ends the
        // parse with null.
        return parseMBDB(backupDir, false, 6, false);        
    }

    private static ArrayList<Record> parseMBDB(File backupDir, boolean scanNull) {
        // Matches the six header bytes that writeDB emits before the first record.
        int dbOffset = 6; // header length
        return parseMBDB(backupDir, scanNull, dbOffset);
    }

    private static ArrayList<Record> parseMBDB(File backupDir, boolean scanNull, int dbOffset) {
        return parseMBDB(backupDir, scanNull, dbOffset, TRY_TO_PICKUP);
    }

    /**
     * Decodes records from the whole file held in memory, advancing by each record's byte size,
     * and returns the list at the end of the buffer. An ArrayIndexOutOfBoundsException, whether
     * from reading past the buffer or raised on purpose for implausible properties, sends control
     * to the recovery block. Any other exception is wrapped together with the folder path.
     */
    private static ArrayList<Record> parseMBDB(File backupDir, boolean scanNull, int dbOffset, boolean recoverAfterErrors) {
        // Published through the static field because readDBRecord receives only the buffer and the
        // offset.
        SCAN_NULL_BYTES = scanNull;
        ArrayList<Record> retVal = new ArrayList<Record>();
        
        try {

            PrintStream contentsOut = null;
            File mfile = new File(backupDir, MBDB_FILENAME);
            if (!mfile.exists()) {
                return null;
            }
            // The whole file is read into one array; a null result is treated like a missing file.
            byte[] fileContents = BackupLoader.getBytes(mfile.getAbsolutePath());
            if (fileContents == null) {
                return null;
            }
            try {

                // dbOffset only moves forward after a record is accepted, so when an exception
                // escapes it still points at the start of the failing record, or one byte past it
                // after the property check.
                while (dbOffset < fileContents.length) {
                    Record record = readDBRecord(fileContents, dbOffset);

                    // A record with a missing or negative length or size ends the parse early and
                    // keeps the records decoded before it.
                    if (record != null && record.length != null && record.length.longValue() >= 0
                            && record.originalOffsetSize >= 0) {
                        // With CHECK_PROPS_PARSE on, a record counts as misread if it has more
                        // than 100 properties, a property with a null name or value, or a value
                        // over 50000 bytes. For example, a property count byte that reads 200 is
                        // rejected at once, and so is a 0xFFFF length, which reads back as null.
                        if (CHECK_PROPS_PARSE && record.props != null) {
                            boolean nonsaneProps = false;
                            if (record.props.size() > 100) {
                                nonsaneProps = true;
                            }

                            if (!nonsaneProps) {
                                for (byte[][] prop : record.props) {
                                    if (prop == null || prop[0] == null || prop[1] == null || prop[1].length > 50000) {
                                        nonsaneProps = true;
                                        break;
                                    }
                                }
                            }
                            if (nonsaneProps) {
                                // Throw to reach the error recovery code below.
                                dbOffset++;
                                throw new ArrayIndexOutOfBoundsException("Fake exception to trigger recovery");
                            }
                        }

                        dbOffset += record.originalOffsetSize;
                        retVal.add(record);
                    } else {
                        return retVal;
                    }
                }

                return retVal;
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                if (recoverAfterErrors) {
                    // Recovery looks for the nearest later "CameraRollDomain" or "AppDomain" text
                    // and takes whichever comes first in the file.
                    int cameraIndex = indexOf(fileContents, "CameraRollDomain".getBytes(UTF8_CHARSET), dbOffset + 3);
                    int appIndex = indexOf(fileContents, "AppDomain".getBytes(UTF8_CHARSET), dbOffset + 2);
                    int pickupIndex = -1;
                    if (cameraIndex >= 0) {
                        pickupIndex = cameraIndex;
                    }
                    if (appIndex >= 0) {
                        if (pickupIndex < 0 || appIndex < pickupIndex) {
                            pickupIndex = appIndex;
                        }
                    }
                    if (pickupIndex >= 0) {
                        // The domain text is preceded by its two-byte length, so parsing restarts
                        // two bytes earlier, e.g. "AppDomain" found at byte 5000 restarts at 4998.
                        // Records from the restart are appended to those already read, and the
                        // damaged stretch is skipped. The nested call takes its own recovery
                        // setting from TRY_TO_PICKUP.
                        ArrayList<Record> newRecords = parseMBDB(backupDir, scanNull, pickupIndex - 2);
                        if (newRecords != null) {
                            retVal.addAll(newRecords);
                            return retVal;
                        }                        
                    }
                    System.out.println("no camera roll or app domain found");
                }            
                // In the null-scanning pass a partial list survives only if its first record has a
                // non-empty path or domain. Otherwise, and always in the first pass, a failure
                // gives null.
                if (scanNull) {
                    if (retVal.size() > 0) {
                        Record first = retVal.get(0);
                        if (first.path != null && first.path.length() != 0) {
                            return retVal;
                        }
                        if (first.domain != null && first.domain.length() != 0) {
                            return retVal;
                        }
                    }            
                }
                return null;
            }                 
        } catch (Exception e) {
            // Everything else, including failures of the recursive restart, is rethrown unchecked
            // with the folder path in the message.
            throw new RuntimeException("mbdb at loc: " + backupDir, e);
        }
    }

    /**
     * Debug helper that reads a text listing of "Domain: " lines, each followed by a "path: ...,
     * sha:" line. It builds a throwaway record of length one for each pair and prints the pairs
     * that isDeletableSettingsFile would keep.
     */
    public static void parseDebugFileList(File list) {
        try {
            FileReader fr = new FileReader(list);
            BufferedReader br = IOUtils.toBufferedReader(fr);

            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                if (line.startsWith("Domain: ")) {
                    String line2 = br.readLine();
                    String domain = line.substring("Domain: ".length());
                    int sha = line2.indexOf(", sha:");    
                    // The path is the text between the "path: " prefix and ", sha:". A second line
                    // without ", sha:" makes indexOf return -1 and substring throw, which ends in
                    // the RuntimeException below.
                    String path = line2.substring("path: ".length(), sha);
                    Record r = new Record();
                    r.domain = domain;
                    r.path = path;
                    // Length one makes isBackedUpFile true, so only the domain and path rules of
                    // isDeletableSettingsFile decide.
                    r.length = BigInteger.ONE;

                    if (!r.isDeletableSettingsFile()) {
                        System.out.println("Keep: " + domain + "  " + path);
                    }


                }
            }
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Formats the 20 bytes starting at offset as 40 lowercase hex digits, high nibble first; e.g.
     * a first byte of 0x3f gives "3f". The caller must leave 20 bytes after offset.
     */
    private static String hexcpy(byte[] dat, int offset) {
        char[] arr = new char[40];
        for (int i = 0; i < 20; i++) {
            byte b = dat[i + offset];
            arr[i * 2] = toHex((b >> 4) & 0xf);
            arr[i * 2 + 1] = toHex(b & 0xf);
        }

        return new String(arr);
    }

    /**
     * Maps 0 to 15 onto '0' to '9' and 'a' to 'f'; e.g. 11 gives 'b'.
     */
    private static char toHex(int i) {
        if (i < 10) {
            return (char)('0' + i);
        }

        return (char)('a' + i - 10);
    }

    /**
     * Reads one length-prefixed string: a big-endian u16 length followed by that many bytes. A
     * length of 0 gives an empty array, and 0xFFFF gives null, the marker writeBinStr writes for
     * null. Fewer than two bytes left also returns null, while a length that runs past the buffer
     * throws ArrayIndexOutOfBoundsException, which parseMBDB catches.
     */
    private static byte[] readBinStr(byte[] dat, int ptrOffset) {
        if (dat.length - ptrOffset < 2) {
            return null;
        }
        int sz = readu16(dat, ptrOffset);
        ptrOffset += 2;

        if(sz == 0) {
            return new byte[0];
        } else if(sz == 0xFFFF) {
            return null;
        }

        byte[] bytes = new byte[sz];
        for (int i = 0; i < sz; i++) {
            bytes[i] = dat[ptrOffset + i];
        }
        return bytes;
    }

    /**
     * Bytes a string occupied: the 2-byte prefix plus its data. Null and empty both advance by 2,
     * and "HomeDomain" advances by 12.
     */
    private static long binStrOffset(byte[] binStr) {
        if (binStr == null) {
            return 2;
        } else {
            return 2 + binStr.length;
        }
    }

    public static void printBinStr(byte[] binStr, String name, PrintStream out) {
        try {
            if (binStr == null) {
                out.println(name + " is null");
            } else {
                out.println(name + ": " + new String(binStr, "utf-8"));
                out.println(name + " (" + binStr.length + ") bytes");
            }
        } catch (Exception e) {

        }
    }

    /**
     * Unsigned byte in the range 0 to 255, e.g. 0xC8 gives 200.
     */
    public static short readu8(byte[] dat, int dbOffset) {
        return (short)(dat[dbOffset] & 0xff);
    }

    /**
     * Big-endian unsigned 16-bit read. Casting through char keeps the result in 0 to 65535, e.g.
     * bytes FF FE give 65534.
     */
    public static int readu16(byte[] buf, int index) {
        int firstByte = ((0xff & ((int)buf[index])));
        int secondByte = (0xff & ((int)buf[index + 1]));
        char retVal = (char) ((firstByte << 8) | secondByte);
        return retVal;
    }

    /**
     * Big-endian unsigned 32-bit read. The shifted int goes negative when the top byte is 0x80 or
     * more, so the long mask restores the unsigned value; e.g. FF 00 00 01 gives 4278190081.
     */
    public static long readu32(byte[] buf, int index) {
        int firstByte = ((0xff & (int)buf[index]));
        int secondByte = ((0xff & (int)buf[index + 1]));
        int thirdByte = ((0xff & (int)buf[index + 2]));
        int fourthByte = ((0xff & (int)buf[index + 3]));
        long anUnsignedInt = (((firstByte << 24) | (secondByte << 16) | (thirdByte << 8) | 
                (fourthByte))) & 0xFFFFFFFFL;  

        return anUnsignedInt;
    }    

    /**
     * Big-endian unsigned 64-bit read. The extra leading zero byte stops BigInteger from reading
     * the top bit as a sign, so eight FF bytes give 2^64 - 1 instead of -1.
     */
    public static BigInteger readu64(byte[] buf,int index) {
        return new BigInteger(
                new byte[] { 0, buf[0 + index], buf[1 + index], buf[2 + index], 
                        buf[3 + index], buf[4 + index], buf[5 + index], buf[6 + index],
                        buf[7 + index] });
    }


    /**
     * Decodes one record at dbOffset. It reads five length-prefixed strings (domain, path, link
     * target, data hash, wrapped key), then 40 fixed bytes (u16 mode, seven u32 fields, u64
     * length, u8 flags, u8 property count), then that many name/value string pairs. For example,
     * domain "HomeDomain", an empty path, three null strings and no properties take 12 + 2 + 2 + 2
     * + 2 + 40 = 60 bytes.
     */
    private static Record readDBRecord(byte[] dat, int dbOffset) {
        int originalOffset = dbOffset;

        // In the null-scanning pass, ten zero bytes at the record start trigger a skip forward
        // before decoding.
        if (SCAN_NULL_BYTES) {

            if (dbOffset + 10 < dat.length) {
                boolean skipNulls = true;
                for (int i = 0; i < 10; i++) {
                    if (dat[originalOffset + i] != 0) {
                        skipNulls = false;
                        break;
                    }
                }
                if (skipNulls) {
                    for (int skip = 0; skip + 1 < dbOffset; skip++) {
                        if (dat[dbOffset + skip + 1] != 0) {
                            dbOffset += skip;
                            break;
                        }
                    }
                }
            }
        }



        byte[] domain = readBinStr(dat, dbOffset);
        dbOffset += binStrOffset(domain);

        byte[] path = readBinStr(dat, dbOffset);
        dbOffset += binStrOffset(path);

        byte[] linkTarget = readBinStr(dat, dbOffset);
        dbOffset += binStrOffset(linkTarget);

        byte[] dataHash = readBinStr(dat, dbOffset);
        dbOffset += binStrOffset(dataHash);

        byte[] unknown1 = readBinStr(dat, dbOffset); // wrapped encryption key
        dbOffset += binStrOffset(unknown1);

        int mode = readu16(dat, dbOffset);  dbOffset += 2;

        long unknown2 = readu32(dat, dbOffset);  dbOffset += 4;

        // This u32 is the value that setInode and getInode use as the record's identifier.
        long unknown3 = readu32(dat, dbOffset);  dbOffset += 4;

        long user = readu32(dat, dbOffset);   dbOffset += 4;

        long group = readu32(dat, dbOffset); dbOffset += 4;

        // Three timestamps in seconds; getModificationDate reads time1 and getBirth reads time3.
        long time1 = readu32(dat, dbOffset); dbOffset += 4;

        long time2 = readu32(dat, dbOffset); dbOffset += 4;

        long time3 = readu32(dat, dbOffset); dbOffset += 4;

        BigInteger length = readu64(dat, dbOffset); dbOffset += 8;

        // flags doubles as the protection class that getDecryptionKey passes to the keybag.
        short flags = readu8(dat, dbOffset); dbOffset++;

        short numProps = readu8(dat, dbOffset);  dbOffset++;

        // numProps is at most 255 because it is a single unsigned byte.
        ArrayList<byte[][]> props = new ArrayList<byte[][]>(numProps);

        for (int i = 0; i < numProps; ++i) {
            byte[] name = readBinStr(dat, dbOffset);
            dbOffset += binStrOffset(name);

            byte[] value = readBinStr(dat, dbOffset);
            dbOffset += binStrOffset(value);
            props.add(new byte[][] { name, value });
        }
        // dbOffset - originalOffset counts any zero bytes skipped at the start as well as the
        // record itself.
        Record retVal = new Record(domain, path, linkTarget, dataHash, unknown1, 
                mode, unknown2, unknown3, user, group, time1, time2, time3, length,
                flags, props, dbOffset - originalOffset);
        return retVal;
    }

    /**
     * True when any record's domain contains the substring, e.g. "WhatsApp" matches
     * "AppDomain-net.whatsapp.WhatsApp". Matching is case-sensitive.
     */
    public static boolean containsAppDomain(ArrayList<Record> mbdb, String appSubstring) {
        for (Record r : mbdb) {
            if (r.domain != null && r.domain.contains(appSubstring)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Never null. After a failed parse it returns a fresh empty list that is not stored, so adding
     * to that list does not add to this MBDB.
     */
    public ArrayList<Record> getRecordList() {
        if (_recordList != null) {
            return _recordList;
        } else {
            return new ArrayList<Record>();
        }
    }

    /**
     * Returns the raw field, null when parsing failed, for callers that must tell a failure apart
     * from an empty manifest.
     */
    public ArrayList<Record> getRecordListWithNull() {
        return _recordList;
    }

    /**
     * Supplies the empty property list that writeDB and the property helpers expect; all other
     * fields keep Java defaults.
     */
    public MBDB.Record newBlankRecord() {
        Record retVal = new Record();
        retVal.props = new ArrayList<byte[][]>();
        return retVal;
    }

    /**
     * Builds a regular-file record; the record is not added to this MBDB's list.
     */
    public Record newRecord(String domain, String path) {
        try {
            Record retVal = newBlankRecord();
            retVal.domain = domain;
            retVal.path = path;
            retVal.mode = 32768 | 420; // regular file, rw-r--r--
            // An empty but non-null key makes hasEncryptionKey true and hasNonEmptyEncryptionKey
            // false, and getDecryptionKey returns null for it.
            retVal.unknown1 = new byte[0];
            retVal.unknown2 = 0;
            retVal.unknown3 = 0;
            retVal.user = 501;
            retVal.group = 501;
            // Seconds since the epoch, matching getModificationDate, which multiplies by 1000.
            long time = (long)(System.currentTimeMillis() / 1000.0);
            retVal.time1 = time; 
            retVal.time2 = time; 
            retVal.time3 = time; 
            // A length of one keeps isDirectory false and isBackedUpFile true until a real length
            // is set.
            retVal.length = BigInteger.ONE; 
            retVal.flags = 4;
            retVal.isInsertedRecord = true;
            return retVal;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Directory variant. Zero length makes isDirectory true, and isDomain selects the mode that
     * addFakeRecord uses for a domain's root record (path "").
     */
    public Record newRecord(String domain, String path, boolean isDomain) {
        Record retVal = newRecord(domain, path);
        retVal.length = BigInteger.ZERO; 
        if (isDomain) {
            retVal.mode = 16384 | 0711;  // directory, rwx--x--x
        } else {                        
            retVal.mode = 16384 | 0750;  // directory, rwxr-x---
        }
        retVal.isInsertedRecord = true;
        return retVal;
    }

    public int getRecordCount() {
        if (_recordList == null) {
            return 0;
        } else {
            return _recordList.size();
        }
    }

    public Record get(int index) {
        return _recordList.get(index);
    }

    public void remove(int index) {
        _recordList.remove(index);
    }

    /**
     * Record.equals is identity, so only these exact objects are removed, not records that merely
     * share domain and path.
     */
    public void removeAll(ArrayList<Record> all) {
        _recordList.removeAll(all);
    }

    /**
     * Null when no record has exactly this domain and path.
     */
    public Record findRecord(String domain, String path) {
        int idx = findRecordIndex(domain, path);
        if (idx < 0 || idx >= _recordList.size()) {
            return null;
        } else {
            return _recordList.get(idx);
        }
    }

    public int findRecordIndex(String domain, String path) {
        return findRecordIndexStartingAt(domain, path, 0);
    }        

    /**
     * Returns -1 when the list is null or nothing matches from startingAt onward.
     */
    public int findRecordIndexStartingAt(String domain, String path, int startingAt) {
        if (_recordList == null) {
            return -1;
        } else {
            return findRecordIndexStartingAt(domain, path, startingAt, _recordList);
        }
    }

    /**
     * Linear scan for the first index at or after startingAt whose domain and path both equal the
     * arguments, where null matches only null; e.g. (HomeDomain, null) does not match (HomeDomain,
     * ""). The cost grows with list size, so a loop that calls it for every record is quadratic.
     */
    public static int findRecordIndexStartingAt(String domain, String path, int startingAt, ArrayList<Record> list) {
        int len = list.size();
        for (int i = startingAt; i < len; i++) {
            Record r = list.get(i);                        
            if ((domain == null && r.domain == null) || (domain != null && r.domain != null)) {
                if (equalOrBothNull(domain, r.domain)) {
                    if ((path == null && r.path == null) || (path != null && r.path != null)) {
                        if (equalOrBothNull(path, r.path)) {
                            return i;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first record in the domain whose path starts with the given path,
     * used as the insertion point that puts a new parent directory ahead of its children. When
     * nothing matches it returns the list size, meaning append, and it returns 0 when the list is
     * null. A null path matches the first record in the domain with any non-null path.
     */
    public int findFirstRecordPrefix(String domain, String path) {
        if (_recordList == null) {
            return 0;
        } 
        int retVal = 0;
        int len = _recordList.size();
        for (retVal = 0; retVal < len; retVal++) {
            Record r = _recordList.get(retVal);
            if (equalOrBothNull(domain, r.domain)) {        
                if (path == null && r.path != null) {
                    return retVal;
                } else if ((path == null || r.path != null) && r.path.startsWith(path)) {
                    return retVal;
                }        
            }
        }                        
        return retVal;
    }

    public boolean hasEncryptedEntries() {
        // True as soon as one record has a key field, even an empty one.
        for (Record r : getRecordList()) {
            if (r.hasEncryptionKey()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the protection class and the wrapped key together, since getDecryptionKey needs both
     * to unwrap. The key array is shared between the two records, not cloned.
     */
    public void copyEncryptionInfo(Record from, Record to) {
        to.flags = from.flags;
        to.unknown1 = from.unknown1;
    }

    /**
     * Built lazily by getSameAssetUUID: maps each asset public UUID to its records and is kept
     * until releaseAssetMap.
     */
    private TreeMap<String,ArrayList<Record>> uuidToRecords;

    /**
     * Finds a record that carries the same com.apple.assetsd.publicGlobalUUID property. The index
     * is built on the first call from backed-up records whose key unwraps with the given keybag.
     * Later calls reuse it even with another keybag or after the list changes. An equal length
     * wins at once, otherwise the longest match is returned; e.g. matches of 100 and 300 bytes for
     * a 200-byte record give the 300-byte one. A listed record can match itself.
     */
    public Record getSameAssetUUID(Record toMatch, Keybag keybag) {
        if (toMatch.domain == null || toMatch.path == null) {
            return null;
        }
        String toMatchPuuid = toMatch.getAssetPublicUUID();
        if (toMatchPuuid == null) {
            return null;
        }
        if (uuidToRecords == null) {
            uuidToRecords = new TreeMap<String, ArrayList<Record>>();
            for (Record r : getRecordList()) {
                if (r.domain == null || r.path == null) {
                    continue;
                } else if (!r.isBackedUpFile()) {
                    continue;
                }
                String puuid = r.getAssetPublicUUID();
                if (puuid == null) {
                    continue;
                } else {
                    try {
                        // Records whose key does not unwrap, or whose unwrap fails on the
                        // password, are left out of the index.
                        if (!r.verifyEncryptionKey(keybag)) {
                            continue;
                        }
                    } catch (Keybag.InvalidPasswordException ipe) {
                        continue;
                    }
                }
                ArrayList<Record> matches = uuidToRecords.get(puuid);
                if (matches == null) {
                    matches = new ArrayList<Record>(3);
                    uuidToRecords.put(puuid, matches);
                }
                matches.add(r);                                  
            }
        }

        ArrayList<Record> matches = uuidToRecords.get(toMatchPuuid);
        if (matches == null) {
            return null;
        } 

        Record retVal = null;
        for (Record aMatch : matches) {
            if (aMatch.length.equals(toMatch.length)) {
                return aMatch;
            } else if (retVal == null || retVal.length.compareTo(aMatch.length) < 0) {
                retVal = aMatch;
            }            
        }
        return retVal;
    }

    /**
     * Drops the index, so the next getSameAssetUUID call rebuilds it from the current records and
     * keybag.
     */
    public void releaseAssetMap() {
        uuidToRecords = null;
    }




    /**
     * Puts the newest birth time (time3) first; null records count as time 0. Times are cut to int
     * before they are compared.
     */
    static public class MBDBDateNewestComparator implements Comparator<Record>
    {
        public int compare(Record r1, Record r2) {
            int t0 = 0, t1 = 0;
            if (r1 != null) {
                t0 = (int) r1.getBirth();
            }
            if (r2 != null) {
                t1 = (int) r2.getBirth();
            }

            int result;
            if (t0 == t1) {
                result = 0;
            } else if (t0 > t1) {
                result = -1;
            } else {
                result = 1;
            }
            return result;
        }    
    }

    /**
     * Orders by time1 with larger (later) values first, from r2.time1 - r1.time1; e.g. records
     * with times 100 and 300 sort the 300 one first.
     */
    public static class ReverseModifiedComparator implements Comparator<Record> {

        public int compare(Record r1, Record r2) {
            if (r1 == null && r2 == null) {
                return 0;
            }
            return (int) (r2.time1 - r1.time1);
        }
    }



    /**
     * One manifest entry. Its fields mirror the binary layout that readDBRecord decodes and
     * writeDB encodes; unknown1 holds the wrapped file key and unknown3 the identifier. It also
     * classifies the entry by domain and path and checks the backed-up file's content.
     */
    public static class Record {        
        public ArrayList<Pair<MBDB.Record,String>> dbb_children;


        /**
         * Cached by getRealFileSize; -1 means not yet measured.
         */
        private long realFileSize = -1;
        /**
         * Set by newRecord for records created in memory rather than parsed.
         */
        public boolean isInsertedRecord = false;
        /**
         * One SHA-1 instance shared by every Record. All users synchronize on it, and digest()
         * resets it after each hash.
         */
        private static final MessageDigest md;
        static {
            try {
                md = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException nsae) {
                throw new RuntimeException(nsae);
            }
        }

        public String domain;
        public String path;
        /**
         * Private, but writeDB in the enclosing class writes it directly; getLinkTarget decodes
         * it.
         */
        private byte[] linkTarget;
        public byte[] dataHash;
        protected byte[] unknown1;
        public int mode;
        public long unknown2;
        public long unknown3;
        public long user;
        public long group;
        public long time1;
        public long time2;
        public long time3;
        public BigInteger length;
        public short flags;

        /**
         * Name/value byte pairs as parsed. Records made by the no-argument constructor hold null
         * here unless newBlankRecord gave them an empty list, and writeDB then writes a count of
         * zero.
         */
        private ArrayList<byte[][]> props;
        /**
         * Bytes the record took in the parsed file, including any skipped zero bytes; parseMBDB
         * advances by this amount.
         */
        public int originalOffsetSize;
        /**
         * When set, wrapDecorator passes every stream through it; otherwise streams pass through
         * unchanged.
         */
        public DecorateEncryption encryptionDecorator;

        public InputStream wrapDecorator(InputStream is) {
            if (encryptionDecorator != null) {
                return encryptionDecorator.decorateStream(is);
            } else {
                return is;
            }
        }


        interface DecorateEncryption {
            public InputStream decorateStream(InputStream is);
        }

        /**
         * Leaves every field at its Java default, so domain, path, length and props start null.
         */
        protected Record() {
        }

        /**
         * Decodes domain and path from UTF-8 and keeps every other value as given. Charset.decode
         * replaces malformed byte sequences with replacement characters instead of failing.
         */
        public Record(byte[] domain, byte[] path, byte[] linkTarget, byte[] dataHash, byte[] unknown1, int mode,
                long unknown2, long unknown3, long user, long group, long time1, long time2, long time3,
                BigInteger length, short flags, ArrayList<byte[][]> props, int originalOffsetSize) {
            try {
                if (domain == null) {
                    this.domain = null;
                } else {
                    CharBuffer original = UTF8_CHARSET.decode(ByteBuffer.wrap(domain));
                    // Interned so that all records of one domain share a single String instance.
                    this.domain = original.toString().intern();
                }

                if (path == null) {
                    this.path = null;
                } else {
                    CharBuffer original = UTF8_CHARSET.decode(ByteBuffer.wrap(path));
                    String forMBDB = original.toString();

                    this.path = forMBDB;                
                }

                this.linkTarget = linkTarget;
                this.dataHash = dataHash;
                this.unknown1 = unknown1;
                this.mode = mode;
                this.unknown2 = unknown2;
                this.unknown3 = unknown3;
                this.user = user;
                this.group = group;
                this.time1 = time1;
                this.time2 = time2;
                this.time3 = time3;
                this.length = length;
                this.flags = flags;
                this.props = props;
                this.originalOffsetSize = originalOffsetSize;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Copy that carries only domain, path and length. It has no props, key or other metadata,
         * and isInsertedRecord is false.
         */
        public Record dummyRecordCopy() {
            Record retVal = new Record();
            retVal.domain = domain;
            retVal.path = path;
            retVal.length = length;
            return retVal;
        }

        /**
         * Identity equality, so equals, contains and removeAll need the same object; finding by
         * content goes through findRecordIndex.
         */
        public boolean equals(Object o) {
            return super.equals(o);
        }

        /**
         * Prints domain, path and length; a null length prints as 0.
         */
        public String toString() {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(domain == null?"null domain":domain);
                sb.append(", ");
                sb.append(path == null ? "null path":path);
                sb.append(", ");
                sb.append("" + (length == null?0:length.longValue()));
                return sb.toString();
            } catch (Exception e) {
                return "" + e;
            }
        }


        /**
         * time1 holds seconds and Date needs milliseconds. Because time1 is a long, the product
         * does not overflow for any u32 value.
         */
        public Date getModificationDate() {
            return new Date(time1 * 1000);
        }

        public void printItAll2(PrintStream out) {
            out.print(backupLocation());
            out.print(": ");
            out.print(domain);
            out.print(DOMAIN_SEPARATOR);
            out.println(path);
            out.flush();
        }

        public void printItAll(PrintStream out) {
        }

        /**
         * Name of the file that holds this record's content inside a flat backup folder.
         */
        public String backupLocation() {
            try {
                return getBackupLocation(domain, path);                
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * SHA-1 of the UTF-8 text domain + "-" + path, written as 40 lowercase hex digits, with
         * leading zeros kept by %040x. For example, HomeDomain and Library/SMS/sms.db hash the
         * text "HomeDomain-Library/SMS/sms.db". A null domain or path is hashed as the text
         * "null".
         */
        public static final String getBackupLocation(String domain, String path) {
            try {
                String hash;
                // The digest is shared, so update and digest run under its lock as one step;
                // digest() also resets it for the next caller.
                synchronized (md) {
                    String pathToHash = domain + "-" + path;
                    md.update(pathToHash.getBytes("UTF-8"));
                    hash = String.format("%040x", new BigInteger(1, md.digest()));
                }

                return hash;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Judged by size alone. A zero or missing length counts, so empty regular files are
         * reported as directories too; isFlaggedDirectory looks at the mode bit instead.
         */
        public boolean isDirectory() {
            return length == null || length.equals(BigInteger.ZERO);
        }

        public boolean isDirectoryOrEmpty() {
            return length == null || length.equals(BigInteger.ZERO);
        }

        public boolean isFlaggedDirectory() {
            if ((mode & 16384) != 0) {
                return true;
            }
            return false;
        }

        /**
         * Any positive length means content was backed up. For an empty record, a set 16384
         * (directory) or 8192 bit in the mode means there is no content file, and anything else,
         * such as an empty regular file, counts as backed up. A null length throws.
         */
        public boolean isBackedUpFile() {
            if (length.longValue() > 0) {
                return true;
            } else if ((mode & 16384) != 0) {
                return false;
            } else if ((mode & 8192) != 0) {
                return false;
            } else {
                return true;
            }
        }

        public boolean hasInternalUploadFlags() {
            return false;
        }

        public void stripInternalUploadFlags() {
        }

        /**
         * Birth time is the third timestamp; MBDBDateNewestComparator sorts by it.
         */
        public long getBirth() {
            return time3;
        }

        public String getLinkTarget() {
            if (linkTarget == null) {
                return null;
            } else {
                try {
                    return new String(linkTarget, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    throw new RuntimeException(uee);
                }
            }            
        }

        /**
         * A non-empty link target without "@" counts as an app symlink; e.g. "Library/X" does and
         * "a@b" does not.
         */
        public boolean isAppSymlink() {
            String target = getLinkTarget();
            if (target != null && target.length() > 0) {
                try {
                    return target.indexOf("@") < 0;
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        }

        /**
         * Shared encoder and patterns used by hasValidFilename.
         */
        static CharsetEncoder utf8Encoder = Charset.forName("UTF-8").newEncoder();
        static Pattern controlChars = Pattern.compile("\\p{Cntrl}");
        static Pattern unassigned = Pattern.compile("\\p{gc=Cn}");

        /**
         * Checks that the record could exist as a real file. The domain must be non-null, and the
         * path must encode as UTF-8 with no control or unassigned characters, with each
         * '/'-separated component at most 255 bytes in both UTF-8 and the platform charset.
         * AppDomain* paths must also be under 1024 UTF-8 bytes and under 900 characters and must
         * not start with '/'. A null path passes.
         */
        public boolean hasValidFilename() {
            if (domain == null) {
                return false;
            }
            if (path == null) {
                return true;
            }
            try {
                // canEncode throws IllegalStateException while the shared encoder is in the middle
                // of another encoding, and that case counts as invalid.
                if (!utf8Encoder.canEncode(path)) {
                    return false;
                }
            } catch (IllegalStateException missingSomeBytes) {
                return false;
            }
            Matcher m = controlChars.matcher(path);
            if (m.find()) {
                return false;
            }
            // \p{gc=Cn} matches code points that Unicode leaves unassigned.
            Matcher n = unassigned.matcher(path);
            if (n.find()) {
                System.out.println("Found unassigned in: " + domain + " " + path);
                return false;
            }
            if (path != null) {
                // For example, a component of 100 three-byte characters is 300 UTF-8 bytes and
                // fails, although it is only 100 characters long.
                String []components = path.split("/");
                for (int i = 0; i < components.length; i++) {
                    String c = components[i];
                    boolean winCheck = false;
                    try {
                        byte []b = c.getBytes("UTF-8");
                        winCheck = (b.length > 255);
                    } catch (Exception e) {
                        
                    }
                    // c.getBytes() uses the platform default charset, so this limit can differ
                    // from the UTF-8 one above.
                    if (winCheck || (c != null && c.getBytes().length > 255)) {
                        return false;
                    }
                }
            }

            if (domain != null && domain.startsWith("AppDomain") && path != null) {
                try {
                    byte []b = path.getBytes("UTF-8");
                    if (b.length > 1023) {
                        return false;
                    }
                } catch (Exception e) {                    
                }

                // Both limits must hold; e.g. 950 ASCII characters pass the byte check but fail
                // the 900-character check.
                return path.length() < 900 && !path.startsWith("/");
            } else {
                return true;
            }
        }

        /**
         * False for a missing or empty path; otherwise the answer comes from isPathRelative.
         */
        public boolean hasRelativePath() {
            if (path == null || path.length() == 0) {
                return false;
            }
            return isPathRelative(path);
        }

        /**
         * Counts a path as relative when normalising changes it, e.g. "a/./b" becomes "a/b" and
         * "a/../b" becomes "b". It also counts when normalising fails because ".." climbs above
         * the start, as in "../x". On non-Mac systems normalize emits backslashes, which are
         * turned back into slashes before comparing; otherwise every path with a slash would look
         * changed.
         */
        public static boolean isPathRelative(String aPath) {
            String normalized = FilenameUtils.normalize(aPath);
            if (normalized == null) {
                return true;
            }
            if (!Util.IS_MAC) {
                normalized = normalized.replace("\\", "/");
            }
            return !normalized.equals(aPath);

        }

        /**
         * Rewrites path in normalised form with forward slashes. Returns false and keeps the path
         * when normalising fails.
         */
        public boolean changePathToNonRelative() {
            String newPath = FilenameUtils.normalize(path, true);
            if (newPath == null) {
                return false;
            } 
            path = newPath;
            return true;
        }

        /**
         * True unless the flat-layout file exists and its size differs from length; a missing file
         * or a null length passes.
         */
        public boolean checkRecordLength(File backupFolder) {
            File f = new File(backupFolder, backupLocation());
            if (length != null && f.exists()) {
                return length.longValue() == f.length();
            } else {
                return true;
            }
        }

        /**
         * True when any property has a null or empty name; null props pass.
         */
        public boolean hasInvalidFileProperties() {
            if (props == null) {
                return false;
            }

            for (byte[][] prop : props) {
                if (prop[0] == null || prop[0].length == 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Empties the list in place, so the record then writes a property count of zero.
         */
        public void removeProperties() {
            if (props != null) {
                props.clear();
            }
        }

        /**
         * Value of the com.apple.assetsd.publicGlobalUUID property decoded as UTF-8, or null when
         * it is absent. Entries with null names or values are skipped.
         */
        public String getAssetPublicUUID() {
            if (props == null) {
                return null;
            }

            for (byte[][] prop : props) {
                try {
                    if (prop == null) {
                        continue;
                    }
                    String key = new String(prop[0], "UTF-8");
                    if (key == null || !key.equals("com.apple.assetsd.publicGlobalUUID")) {
                        continue;
                    }
                    if (prop[1] == null) {
                        continue;
                    }
                    String uuid = new String(prop[1], "UTF-8");
                    return uuid;
                } catch (Exception e) {

                }
            }
            return null;
        }

        /**
         * Text after "AppDomain-", e.g. "AppDomain-com.x.y" gives "com.x.y"; other domains give
         * null. The group and plugin variants below work the same way with their own prefixes.
         */
        public String getAppDomain() {
            if (domain == null || !domain.startsWith(APPDOMAIN)) {
                return null;
            } 
            return domain.substring(APPDOMAIN.length());        
        }

        public String getGroupDomain() {
            if (domain == null || !domain.startsWith("AppDomainGroup-")) {
                return null;
            } 
            return domain.substring("AppDomainGroup-".length());        
        }

        public String getPluginDomain() {
            if (domain == null || !domain.startsWith("AppDomainPlugin-")) {
                return null;
            } 
            return domain.substring("AppDomainPlugin-".length());        
        }

        /**
         * Any domain starting with "AppDomain", which covers app, group and plugin domains as well
         * as AppDomainPlaceholder ones.
         */
        public boolean isAppOrGroupDomain() {
            return domain != null && domain.startsWith("AppDomain");
        }

        /**
         * Tries the app, group and plugin prefixes in that order and returns the identifier of the
         * first that matches, or null.
         */
        public String getAppOrGroupDomain() {
            String retVal = getAppDomain();
            if (retVal == null) {
                retVal = getGroupDomain();
            }
            if (retVal == null) {
                retVal = getPluginDomain();
            }
            return retVal;
        }

        /**
         * Checks that the domain's root record (path "") and a record for every ancestor directory
         * of path exist in the manifest. The cache maps each checked domain to ancestor paths
         * already found, so later records in the same domain stop at the first known one. For
         * example, Library/SMS/sms.db looks up Library/SMS and then Library.
         */
        public boolean hasAllParents(MBDB mbdb, TreeMap<String, Set<String>> parentCheckCache) {
            if (domain == null) {
                return true;
            } 
            // A domain enters the cache only after its root record is found, so a missing root is
            // looked up again for every record of that domain.
            if (domain != null && !parentCheckCache.containsKey(domain)) {
                if (mbdb.findRecordIndex(domain, "") < 0) {
                    return false;
                }
                parentCheckCache.put(domain, new HashSet<String>());
            }

            if (path == null) {
                return true;
            } 

            Set<String> pathCache = parentCheckCache.get(domain);

            // getParentFile walks the path upward. On non-Mac systems it yields backslashes, which
            // are converted so the text matches stored paths.
            File f = new File(path);
            while (true) {
                File p = f.getParentFile();
                if (p == null) {
                    break;
                }
                String path = p.getPath();
                if (path == null) {
                    break;
                }
                if (!Util.IS_MAC) {
                    path = path.replace("\\", "/");
                }
                // Stops at the first ancestor already recorded for this domain.
                if (pathCache.contains(path)) {
                    break;                
                }

                if (mbdb.findRecordIndex(domain, path) < 0) {
                    return false;
                }
                pathCache.add(path);
                f = p;
            }

            return true;
        }

        /**
         * The shared digest is used under its own lock.
         */
        public static byte[] shaDigestFile(File f) throws IOException {
            if (!f.exists()) {
                throw new RuntimeException("SHA Digest expected file to exist in backup: " + f.getAbsolutePath());            
            }
            byte[] buffer;
            synchronized (md) {
                InputStream is = FileUtils.openInputStream(f);
                buffer = new byte[2048];
                try {
                    while (true) {
                        int read = is.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        md.update(buffer, 0, read);
                    }
                    return md.digest();
                } finally {
                    IOUtils.closeQuietly(is);
                    md.reset();
                }
            }
        }
        /**
         * Hashes a whole array with the shared digest; digest() leaves the digest reset.
         */
        public static byte[] shaDigestArray(byte[] buffer) {
            synchronized (md) {
                md.update(buffer, 0, buffer.length);
                return md.digest();
            }
        }
        
        /**
         * Recomputes dataHash from the file at backupLocation in inFolder. A record without a hash
         * is hashed only when requiresDataHash says so; returns false when nothing was done.
         */
        public boolean updateDataHash(File inFolder) throws IOException {
            if (dataHash == null && !requiresDataHash()) {
                return false;
            }

            File f = new File(inFolder, backupLocation());
            byte[] digest = MBDB.Record.shaDigestFile(f);
            dataHash = digest;
            return true;
        }

        /**
         * Camera roll, media and all AppDomain* records never need a hash, and neither do records
         * missing a domain or path. While HASH_ALWAYS is true, as initialised, every other record
         * needs one; the HomeDomain checks after it only matter when it is false.
         */
        public boolean requiresDataHash() {
            if (domain == null || path == null) {                
            } else if (domain.equals(CAMERAROLLDOMAIN)) {

            } else if (domain.equals(MEDIADOMAIN)) {                
            } else if (isAppOrGroupDomain()) {                
            } else if (HASH_ALWAYS) {
                return true;
            } else if (domain.equals(HOMEDOMAIN) && path.equals("Library/Calendar/Extras.db")) {
                return true;                
            } else if (domain.equals(HOMEDOMAIN) && path.equals(SMS_PATH)) {
                return true;                
            } else if (domain.equals(HOMEDOMAIN) && path.equals("Library/Calendar/Calendar.sqlitedb")) {
                return true;                
            } else if (domain.equals(HOMEDOMAIN) && path.startsWith("Library/CallHistoryDB/CallHistory")) {
                return true;                
            } else {                
            }
            return false;
        }

        /**
         * unknown3 serves as the record's identifier; getUsedIdents, getUnusedIdent and
         * hasDuplicateIdentifiers all work on it.
         */
        public void setInode(long inodenum) {
            this.unknown3 = inodenum;
        }

        public long getInode() {
            return unknown3;
        }



        /**
         * HASH_ALWAYS feeds requiresDataHash, and DO_PERMISSION_CHECK gates the checks at the top
         * of verifyNotCorrupt. The header sizes bound what verifyPlist and isSqliteHeader read.
         * The STRIP_ switches and the two bug switches each enable one rule in
         * isKnownSpuriousSystemFile.
         */
        private static boolean HASH_ALWAYS = true;
        private static final boolean DO_PERMISSION_CHECK = true;
        private static final boolean DO_CAT_CHECK = false;
        private static final boolean DO_DIR_MEMBER_ADV_REPAIR = true;
        private static final boolean DO_CHECKSUMS = false;
        private static final boolean DO_CONTENTS_ADV_REPAIR = false;
        public static final boolean DEBUG_NOT_BACKED_UP = false;
        private static final int PLIST_HEADER_BYTES = 20;
        private static final int SQLITE_HEADER_BYTES = 16;
        private static boolean IPOD_KEYCHAIN_BUG = false;
        private static boolean ITUNES_STORE_COOKIE_BUG = false;
        private static boolean STRIP_CALENDAR = false;
        private static boolean STRIP_KEYBOARD = false;
        private static boolean STRIP_ALARMS = false;
        private static boolean STRIP_PHOTOS = false;
        private static boolean STRIP_FRONTBOARD = false;
        private static boolean STRIP_MESSAGES = false;
        private static boolean STRIP_WIRELESS_DOMAIN = false;
        private static boolean STRIP_ACCOUNTS3 = false;
        private static boolean STRIP_BETA_PROFILE = false;
        private static boolean STRIP_CLOUD_DRIVE = false;
        private static boolean STRIP_FMF = false;
        private static boolean DILIP_1152 = false;

        /**
         * Checks that the record's file in inFolder can be found and read to the end; a record
         * with no file there passes. The file must belong to a backed-up record, be readable,
         * appear in a directory listing and then read through, via EncryptionReader when a keybag
         * is given. The listing matches the file name, entering only subfolders named like the
         * location's parent, and top-level files are always listed. Each failure writes a reason
         * to the repair log and returns false.
         */
        public boolean verifyNotCorrupt(File inFolder,
                Keybag maybeKeybag, PrintStream pw) throws IOException {
            String thisFileName = backupLocation();
            if (thisFileName == null) {
                return true;
            }

            File f = new File(inFolder, thisFileName); 
            if (!f.exists()) {
                return true;
            }

            if (DO_PERMISSION_CHECK) {
                if (!isBackedUpFile()) {
                    CleanerBrowser.writeRepairLog(pw, "exists not backed up file " + domain + DOMAIN_SEPARATOR + path);
                    return false;
                }
                if (!f.canRead()) {
                    CleanerBrowser.writeRepairLog(pw, "permission failure");
                    return false;
                }

            }

            String parent = FilenameUtils.getFullPathNoEndSeparator(thisFileName);
            String child = FilenameUtils.getName(thisFileName);
            Iterator<File> list = FileUtils.iterateFiles(inFolder, new NameFileFilter(child), new NameFileFilter(parent));                              
            if (!list.hasNext()) {
                CleanerBrowser.writeRepairLog(pw, "unable to list file in folder");
                return false;
            }
            
            InputStream fis;
            // With checkCriticalFiles false, every stream goes through verifyRegularFile below;
            // the SQLite and plist header checks run only when it is true.
            boolean checkCriticalFiles = false;
            if (maybeKeybag == null) {
                if (hasEncryptionKey()) {
                    // encrypted contents can't be header-checked without a keybag
                    checkCriticalFiles = false;
                }
                fis = FileUtils.openInputStream(f);

            } else {
                fis = EncryptionReader.openEncryptedFileForRead(f, this, maybeKeybag);
            }            

            // A null stream from either opener is logged as "no stream".
            if (fis == null) {
                CleanerBrowser.writeRepairLog(pw, "no stream");
                return false;
            }
            boolean result;
            if (checkCriticalFiles && isCriticalSqlite()) {
                result = verifySqlite(fis);
                if (!result) {
                    CleanerBrowser.writeRepairLog(pw, "failed sqlite corrupt check");
                }
            } else if (checkCriticalFiles && isCriticalPlist()) {
                result = verifyPlist(fis);
                if (!result) {
                    CleanerBrowser.writeRepairLog(pw, "failed plist corrupt check");
                }
            } else {                
                result = verifyRegularFile(fis);
                if (!result) {
                    CleanerBrowser.writeRepairLog(pw, "failed traditional corrupt check");
                }
            }
            // A failure to close also counts as corruption.
            try {
                fis.close();
            } catch (IOException ioe) {
                CleanerBrowser.writeRepairLog(pw, "stream didn't close cleanly");
                return false;
            }
            return result;            
        }

        /**
         * Runs an external copy of the file to the null device, dd on Mac and cmd COPY elsewhere,
         * and treats exit code 0 as readable. On Mac the file path is substituted into if=${FILE}
         * from the map. Exceptions are printed and count as a pass.
         */
        private boolean testCopyDevNull(File f) {
            Map map = new TreeMap();
            map.put("FILE", f);
            try {
                CommandLine cmdl;
                if (Util.IS_MAC) {
                    cmdl = new CommandLine("dd");
                    cmdl.setSubstitutionMap(map);
                    cmdl.addArgument("if=${FILE}", false);
                    cmdl.addArgument("of=/dev/null");
                    cmdl.addArgument("bs=1m");
                } else {
                    String path = f.getAbsolutePath();
                    cmdl = new CommandLine("cmd");
                    cmdl.addArgument("/c");
                    cmdl.addArgument("COPY");
                    cmdl.addArgument(path);
                    cmdl.addArgument("NUL");
                }                

                System.out.println(cmdl);
                DefaultExecutor executor = new DefaultExecutor();
                int exitValue = executor.execute(cmdl);

                return exitValue == 0;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }            
        }

        /**
         * Same approach as testCopyDevNull, but with cat or cmd type writing the file to the
         * process output.
         */
        private boolean testCatDevNull(File f) {
            Map map = new TreeMap();
            map.put("FILE", f);
            try {
                CommandLine cmdl;
                if (Util.IS_MAC) {
                    cmdl = new CommandLine("cat");
                    cmdl.setSubstitutionMap(map);
                    cmdl.addArgument("${FILE}", false);
                } else {
                    String path = f.getAbsolutePath();
                    cmdl = new CommandLine("cmd");
                    cmdl.addArgument("/c");
                    cmdl.addArgument("type");
                    cmdl.addArgument(path);
                }                

                System.out.println(cmdl);
                DefaultExecutor executor = new DefaultExecutor();
                int exitValue = executor.execute(cmdl);

                return exitValue == 0;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }            
        }

        /**
         * Reads to the end in 2048-byte chunks; any IOException means the content could not be
         * read.
         */
        private boolean verifyRegularFile(InputStream fis) {
            try {                
                byte[] buffer = new byte[2048];
                while (true) {
                    int read = fis.read(buffer);
                    if (read < 0) {                        
                        return true; 
                    }
                }                                
            } catch (IOException ioe) {
                return false;
            }
        }

        /**
         * Reads up to 20 header bytes and requires the first eight, decoded with the platform
         * charset, to start with "bplist" or "<?xml". It then reads the rest through
         * verifyRegularFile.
         */
        private boolean verifyPlist(InputStream fis) {
            try {

                byte []header = new byte[PLIST_HEADER_BYTES];
                fis.read(header, 0, header.length);
                String s = new String(header, 0, 8);
                if (s == null) {
                    return false;
                } else if (s.startsWith("bplist") || s.startsWith("<?xml")) {
                    // nothing
                } else {
                    return false;
                }
                return verifyRegularFile(fis);
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Reads 16 bytes and requires the full count and the "SQLite format 3" prefix. End of
         * stream (-1) or a short read fails, and a read of 0 bytes passes.
         */
        private static boolean isSqliteHeader(InputStream fis) {
            try {
                byte []header = new byte[SQLITE_HEADER_BYTES];
                int bytesRead = fis.read(header, 0, header.length);
                if (bytesRead == 0) {
                    return true;
                } else if (bytesRead < 0) {
                    return false;
                } else if (bytesRead < SQLITE_HEADER_BYTES) {
                    return false;
                } else if (!(new String(header, 0, SQLITE_HEADER_BYTES).startsWith("SQLite format 3"))) {
                    return false;
                }                
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        private boolean verifySqlite(InputStream fis) {
            try {                
                if (!isSqliteHeader(fis)) {
                    return false;
                }
                return verifyRegularFile(fis);
            } catch (Exception e) {
                return false;
            }            
        }

        /**
         * Opens the file, checks the header and closes it; any exception, such as a missing file,
         * gives false.
         */
        private static boolean isSqliteFile(File f) {            
            try {
                FileInputStream fis = new FileInputStream(f);
                boolean retVal = isSqliteHeader(fis);
                IOUtils.closeQuietly(fis);                
                return retVal;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * True whenever the key field exists, even if it is empty.
         */
        public boolean hasEncryptionKey() {            
            return unknown1 != null;
        }

        public boolean hasNonEmptyEncryptionKey() {            
            return unknown1 != null && unknown1.length > 0;
        }

        /**
         * True only when the keybag unwraps the key for this record's class.
         */
        public boolean verifyEncryptionKey(Keybag keybag) throws Keybag.InvalidPasswordException {
            return getDecryptionKey(keybag) != null;
        }

        public byte[] getRawDecryptionKey() {
            return unknown1;
        }

        /**
         * Set to empty rather than null, so hasEncryptionKey stays true while getDecryptionKey
         * returns null.
         */
        public void clearEncryptionInfo() {
            unknown1 = new byte[0];
        }

        public void nukeMetadata() {
        }

        /**
         * The stored field is a four-byte prefix followed by the wrapped key. The prefix is
         * dropped and the rest is unwrapped with flags as the protection class. A null field, a
         * field shorter than four bytes or a failed unwrap gives null, while a wrong password
         * propagates as InvalidPasswordException.
         */
        public byte[] getDecryptionKey(Keybag keybag) throws Keybag.InvalidPasswordException {
            if (unknown1 == null) {
                return null;
            } else if (unknown1.length < 4) {
                return null;
            }

            short protection_class = flags;
            byte[] encryption_key = Arrays.copyOfRange(unknown1, 4, unknown1.length);
            try {
                byte[] retVal = keybag.unwrapKeyForClass(protection_class, encryption_key);
                return retVal;                
            } catch (Keybag.KeywrapException unwrapFailed) {
                return null;
            }
        }


        /**
         * The overloads differ only in argument order and end in the keybag-first versions below.
         */
        public File createKeyAndEncrypt(InputStream unencryptedStream, Keybag keybag) {
            return createKeyAndEncrypt(keybag, unencryptedStream);
        }

        /**
         * Encrypts this record's file as found by Util.findRecordInBackup in the given folder, or
         * returns null when that file is not there.
         */
        public File createKeyAndEncrypt(File originalBackupLoc, Keybag keybag) {
            File actualFile = Util.findRecordInBackup(originalBackupLoc, this);

            if (actualFile != null && actualFile.exists()) {
                return createKeyAndEncrypt(keybag, actualFile);
            } else {
                return null;
            }
        }

        /**
         * Makes a new file key for this record's protection class and encrypts toEncrypt into a
         * temporary file deleted at JVM exit. It stores a 44-byte key field: byte 0 is the class
         * from flags, bytes 1 to 3 are zero, and bytes 4 onward hold up to 40 bytes from
         * keys.getLeft(). This is the layout that getDecryptionKey reads back.
         */
        public File createKeyAndEncrypt(Keybag keybag, File toEncrypt) {
            try {
                byte[] newUnknown1 = new byte[44];

                newUnknown1[0] = (byte)flags;
                newUnknown1[1] = 0x00;
                newUnknown1[2] = 0x00;
                newUnknown1[3] = 0x00;
                org.apache.commons.lang3.tuple.Pair<byte[], byte[]> keys = keybag.AESWrap(flags);
                if (keys == null) {
                    return null;
                }
                File encryptedFile = File.createTempFile("encrypted", null);
                encryptedFile.deleteOnExit();

                Keybag.AESEncrypt(keys.getRight(), toEncrypt, encryptedFile);
                System.arraycopy(keys.getLeft(), 0, newUnknown1, 4,
                        Math.min(40, keys.getLeft().length));
                unknown1 = newUnknown1;
                // The new field is checked by unwrapping it with the same keybag. On failure the
                // key field becomes null and no file is returned, leaving the temporary file for
                // deletion at exit. Any exception also returns null.
                if (verifyEncryptionKey(keybag)) {
                    return encryptedFile;
                } else {
                    unknown1 = null;
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Stream variant of the method above, with the same key field layout and checks.
         */
        public File createKeyAndEncrypt(Keybag keybag, InputStream toEncryptStream) {
            try {
                byte[] newUnknown1 = new byte[44];

                newUnknown1[0] = (byte)flags;
                newUnknown1[1] = 0x00;
                newUnknown1[2] = 0x00;
                newUnknown1[3] = 0x00;
                org.apache.commons.lang3.tuple.Pair<byte[], byte[]> keys = keybag.AESWrap(flags);
                if (keys == null) {
                    return null;
                }
                File encryptedFile = File.createTempFile("encrypted", null);
                encryptedFile.deleteOnExit();

                Keybag.AESEncrypt(keys.getRight(), toEncryptStream, encryptedFile);
                System.arraycopy(keys.getLeft(), 0, newUnknown1, 4,
                        Math.min(40, keys.getLeft().length));
                unknown1 = newUnknown1;
                if (verifyEncryptionKey(keybag)) {
                    return encryptedFile;
                } else {
                    unknown1 = null;
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Counts app domains, the camera roll, SMS files, and Notes in HomeDomain (or a HomeDomain
         * record with no path) as standard data.
         */
        public boolean isStandardData() {
            if (domain == null) {
                return false;
            } else if (domain.startsWith(APPDOMAIN)) {
                return true;
            } else if (domain.startsWith(CAMERAROLLDOMAIN)) {
                return true;
            } else if (isSMSFile()) {
                return true;
            } else if (domain.startsWith(HOMEDOMAIN)) {
                if (path == null || path.startsWith("Library/Notes")) {
                    return true;
                }
            } 
            return false;
        }

        /**
         * Decides whether a record should be dropped. A few rules always apply: no domain, app
         * symlinks whose target isPathRelative flags, the old call_history.db, a findmydeviced
         * watch preference, app cache folders and files, one keyboard dictionary, the settings
         * spotlight plugin domain, HomeKit transaction journals, AppDomainPlaceholder domains and
         * the battery saver state file. Every other rule is switched on by a static flag. Checks
         * run in the order written, and the first match returns true.
         */
        public boolean isKnownSpuriousSystemFile() {
            if (domain == null || domain.length() == 0) {
                return true;
            }
            if (isAppSymlink()) {
                try {
                    String linkTarget = getLinkTarget();
                    // A link target that cannot be decoded also counts as spurious.
                    if (isPathRelative(linkTarget)) {
                        return true;
                    } 
                } catch (RuntimeException encodingException) {
                    return true;
                }
            }                
            if (STRIP_FMF && path.indexOf("findmydeviced") >= 0) {
                return true;
            }            
            if (STRIP_MESSAGES && isSMSFile()) {
                return true;
            }
            if (STRIP_CALENDAR && isCalendar()) {
                return true;
            }
            if (STRIP_PHOTOS && isCameraRoll()) {
                return true;
            }
            if (STRIP_FRONTBOARD && domain.equals(HOMEDOMAIN) && path != null && path.startsWith("Library/FrontBoard")) {
                return true;
            }
            if (STRIP_ALARMS && domain.equals(HOMEDOMAIN) && path != null && path.equals("Library/Preferences/com.apple.mobiletimer.plist")) {
                return true;
            }                

            if (STRIP_KEYBOARD && domain != null && domain.equals("KeyboardDomain")) {
                if (isBackedUpFile()) {
                    return true;
                }
            }
            if (STRIP_WIRELESS_DOMAIN && domain != null && domain.equals(WIRELESS_DOMAIN)) {
                    return true;
            } 
            if (STRIP_ACCOUNTS3 && domain.equals("HomeDomain") && path.startsWith("Library/Accounts/Accounts3.sqlite")) {
                return true;
            }

            if (STRIP_CLOUD_DRIVE && domain.equals(HOMEDOMAIN) && path != null && path.startsWith("Library/Mobile Documents/com~apple~CloudDocs")) {
                return true;
            }
            if (STRIP_BETA_PROFILE && domain.equals("ManagedPreferencesDomain") && (path.startsWith("mobile/com.apple.MobileAsset") || path.startsWith("mobile/com.apple.seeding"))) {
                return true;
            }
            if (IPOD_KEYCHAIN_BUG && domain != null && domain.equals("KeychainDomain") && path != null) {
                if (path.equals("keychain-backup.plist")) {
                    return true;
                }
            }
            // betaStepDown11to10 drops InstallDomain records, and SMS files too when
            // betaStepDown11to10_strip_sms is set.
            if (betaStepDown11to10) {
                if (requiresiOS11orHigher()) {
                    return true;
                } else if (betaStepDown11to10_strip_sms && isSMSFile()) {
                    return true;
                }
            }
            // betaStepDown93to92 drops system container domains, camera roll media analysis files
            // and HomeDomain user configuration profiles.
            if (betaStepDown93to92 && domain != null) {
                if (domain.startsWith("SysContainerDomain") || domain.startsWith("SysSharedContainerDomain")) {
                    return true;
                } else if (domain.equals(CAMERAROLLDOMAIN) && path.startsWith("Media/MediaAnalysis")) {
                    return true;
                } else if (domain.equals(HOMEDOMAIN) && path.startsWith("Library/UserConfigurationProfiles")) {
                    return true;                    
                }
            }
            if (domain != null && domain.equals(HOMEDOMAIN) && path != null) {
                if (path.equals("Library/CallLog/call_history.db")) {
                        System.out.println("Call history error");
                    return true;
                } else if (path.equals("Library/Preferences/com.apple.icloud.findmydeviced.watch.notbackedup.plist")) {
                    return true;
                }
            }
            
            // In app domains, the Library/Caches directory record itself (zero length) and
            // everything under Library/Caches/ are dropped, and each dropped cache file is
            // printed.
            if (domain != null && domain.startsWith("AppDomain")) {
                if (path.equals("Library/Caches") && isDirectory()) {                    
                    return true;
                } else if (path.startsWith("Library/Caches/")) {
                    System.out.println("Cache file" + this);
                    return true;
                }
            }
            if (domain != null && domain.equals("KeyboardDomain") && path != null && path.equals("Library/Keyboard/Lexierra_ja_JP-dynamic-text.dat")) {
                return true;
            }


            if (ITUNES_STORE_COOKIE_BUG && domain != null && domain.equals("HomeDomain") && path != null) {
                if (path.startsWith("Library/Cookies/com.apple.itunesstored")) {
                    return true;
                }
            }
            if (iOSBetaStepDown) {
            }
            if (domain != null) {
                if (domain.equals("AppDomainPlugin-com.apple.Preferences.SettingsSpotlightIndexExtension")) {
                    return true;
                }                
                if (domain.equals("HomeKitDomain") && path != null && path.contains("transaction-journal")) {
                    return true;
                }                
                if (domain.startsWith("AppDomainPlaceholder")) {
                    return true;
                }     
                if (domain.equals("HomeDomain") && path.equals("Library/Preferences/com.apple.coreduetd.batterysaver.state.plist")) {
                    return true;
                }
            }

            if (PURGE_SYS_DOMAINS && domain != null) {
                if (domain.startsWith("SysContainerDomain") ||
                    domain.startsWith("SysSharedContainerDomain")) {
                    return true;
                }                
            }

            // JAILBREAK_REMNANTS drops several groups. These are RootDomain, InstallDomain,
            // DatabaseDomain and installation domains; listed SpringBoard images and states;
            // MobileInstallation; HomeDomain preferences; "board" paths unless exempted; and
            // KeychainDomain TrustStore files.
            if (JAILBREAK_REMNANTS && domain != null) {
                if (domain.equals("RootDomain")) {
                    return true;
                } else if (domain.equals("HomeDomain")) {

                    if (path.equals("Library/SpringBoard/OriginalLockBackground.cpbitmap") ||
                            path.equals("Library/SpringBoard/OriginalHomeBackground.cpbitmap")) {
                        System.out.println("JAILBREAKKY" + domain + " " + path);
                        return true;
                    } else if (path.equals("Library/SpringBoard/OriginalLockVideo.mov") ||
                            path.equals("Library/SpringBoard/LockBackgroundThumbnail.jpg")) {
                        System.out.println("JAILBREAKKY" + domain + " " + path);
                        return true;
                    } else if (path.equals("Library/SpringBoard/LockBackground.cpbitmap") ||
                            path.equals("Library/SpringBoard/IconSupportState.plist")) {
                        System.out.println("JAILBREAKKY" + domain + " " + path);
                        return true;
                    } else if (path.equals("Library/SpringBoard/HomeBackgroundThumbnail.jpg") ||
                            path.equals("Library/SpringBoard/HomeBackground.cpbitmap")) {
                        System.out.println("JAILBREAKKY" + domain + " " + path);
                        return true;
                    } else if (path.startsWith("Library/AddressBook/com.kstreich-dev.3gunrestrictor.plist")) {
                        System.out.println("JAILBREAKKY" + domain + " " + path);
                        return true;                                        
                    } else if (path.startsWith("Library/MobileInstallation")) {
                        System.out.println("JAILBREAKKY" + domain + " " + path);
                        return true;
                    }                    
                    // Every HomeDomain preference file goes except the com.apple.mobilenotes ones.
                    // A path containing "board" in any case is kept only if it is in a non-Apple
                    // app domain, isNeededForNoErrors holds or isHomeScreenLayout holds.
                    if (path.startsWith("Library/Preferences/") && !path.startsWith("Library/Preferences/com.apple.mobilenotes")) {
                        return true;
                    } else if (StringUtils.containsIgnoreCase(path, "board")) {
                        if ((isAppOrGroupDomain() && !isAppleDomain()) || isNeededForNoErrors()) {
                            // nothing!
                        } else if (isHomeScreenLayout()) {
                            // nothing!
                        } else {
                            return true;
                        }
                    }
                } 
                if (domain.startsWith("KeychainDomain")) {
                    if (path.endsWith("TrustStore.sqlite3")) {
                        System.out.println("JAILBREAKKY" + domain + " " + path);
                        return true;
                    }        
                }
                if (domain.equals("InstallDomain") && domain != null) {
                    return true;
                }
                if (StringUtils.containsIgnoreCase(domain, "com.apple.mobile.installation")) {
                    return true;
                }
                if (domain.equals(DATABASE_DOMAIN) && domain != null) {
                    return true;
                }
            }

            // APN_REMNANTS drops, in any domain, paths containing wifi, radios or bluetooth in any
            // case. It also drops the managed carrier preference, all of SystemPreferencesDomain,
            // HomeDomain configuration profiles and commcenter files, and WirelessDomain
            // commcenter files.
            if (APN_REMNANTS && domain != null) {
                if (path != null && (StringUtils.containsIgnoreCase(path, "wifi") ||
                        StringUtils.containsIgnoreCase(path, "radios"))) {
                            return true;
                } else if (StringUtils.containsIgnoreCase(path, "bluetooth")) {
                    return true;
                } else if (domain.equals("ManagedPreferencesDomain") && 
                        path != null && path.equals("mobile/com.apple.managedCarrier.plist")) {
                    return true;
                } else if (domain.equals("SystemPreferencesDomain")) {
                    return true;
                } else if (domain.equals("HomeDomain") && path != null) {
                    if (path.startsWith("Library/ConfigurationProfiles")) {
                        return true;
                    } else if (path.indexOf("commcenter") >= 0) {
                        return true;
                    }                
                } else if (domain.equals("WirelessDomain") && path != null && StringUtils.containsIgnoreCase(path, "commcenter")) {
                    return true;
                } 
            }

            if (STRIP_ADDRESS_BOOK) {
                if (isAddressBook()) {
                    return true;
                }
            }
            if (STRIP_ITUNES_ACCOUNTS) {
                if (isiTunesKVS()) {
                    return true;
                }
            }
            if (STRIP_CALL_HISTORY) {
                if (isCallHistory()) {
                    return true;
                }
            }
            if (SHARED_WEB_CREDENTIALS) {
                if (isSharedWebCredentialsDB()) {
                    return true;
                }
            }
            // STRIP_ACC_SB drops any record whose domain or path mentions accessibility or
            // springboard, ignoring case.
            if (STRIP_ACC_SB) {
                if (domain != null && (StringUtils.containsIgnoreCase(domain, "accessibility") ||
                        StringUtils.containsIgnoreCase(domain, "springboard"))) {
                    return true;
                }
                if (path != null && (StringUtils.containsIgnoreCase(path, "accessibility") ||
                                    StringUtils.containsIgnoreCase(path, "springboard"))) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Sorts backed-up records into settings-like ones that can be deleted (true) and user data
         * to keep (false). Records without a domain or path, or not backed up, are kept, as are
         * app, camera roll and media domains. Device, root, database, system preference, wireless
         * and managed preference domains are deletable. HomeDomain is decided by path prefix and
         * defaults to deletable, KeychainDomain releases only TrustStore files, and any other
         * domain is printed and kept.
         */
        public boolean isDeletableSettingsFile() {
            if (domain == null || path == null) {
                return false;
            }

            if (!isBackedUpFile()) {
                return false;
            } else if (domain.startsWith("AppDomain")) {
                return false;
            } else if (domain.startsWith(CAMERAROLLDOMAIN)) {
                return false;
            } else if (domain.startsWith("MobileDeviceDomain")) {
                return true;
            } else if (domain.startsWith("RootDomain")) {
                return true;
            } else if (domain.startsWith(MEDIADOMAIN)) {
                return false;
            } else if (domain.startsWith("DatabaseDomain")) {
                return true;
            } else if (domain.startsWith("SystemPreferences")) {
                return true;
            } else if (domain.startsWith(WIRELESS_DOMAIN)) {
                if (path != null && path.startsWith("Library/CallHistory")) {
                    return true;
                } else {
                    return true;
                }
            } else if (domain.startsWith("ManagedPreferences")) {
                return true;
            } else if (domain.startsWith(HOMEDOMAIN)) {
                // For example, Library/Preferences/com.x.plist is deletable and Library/SMS/sms.db
                // is kept. Library/SpringBoard/IconState.plist is kept while other SpringBoard
                // files go.
                if (path.startsWith("Library/com.apple.itunesstored/")) {
                    return false; // store kvs
                } else if (path.startsWith("Library/Caches")) {
                    return true;
                } else if (path.startsWith("Library/CallHistory")) {
                    return true;
                } else if (path.startsWith("Library/Preferences/")) {
                    return true;
                } else if (path.startsWith("Library/Keyboard")) {
                    return true;
                } else if (path.startsWith("Library/ConfigurationProfiles")) {
                    return true;
                } else if (path.startsWith("Library/Voicemail")) {
                    return false;
                } else if (path.startsWith("Library/Calendar")) {
                    return false;
                } else if (path.startsWith("Library/Notes")) {
                    return false;
                } else if (path.startsWith("Library/SMS")) {
                    return false;
                } else if (path.startsWith("Library/AddressBook")) {
                    return false; 
                } else if (path.startsWith("Library/Safari")) {
                    return false; 
                } else if (path.startsWith("Library/TCC/TCC.db")) {
                    return true;
                } else if (path.startsWith("Library/SpringBoard/")) {
                    return !path.contains("IconState");

                } else if (path.startsWith("Library/BackBoard/applicationState.plist")) {
                    return true; 


                } else if (path.startsWith("Library/Passes/")) {
                    return false; 

                } else {
                    return true;
                }
            } else if (domain.startsWith(KEYCHAIN_DOMAIN)) {
                if (path.endsWith("TrustStore.sqlite3")) {
                    return true;
                }
            } else {
                System.out.println("domain: " + domain + "\npath: " + path + "\nreported size: " + length + "\n");
                return false;
            }
            return false;
        }

        /**
         * Matches Library/SMS and everything under it in MediaDomain or HomeDomain (prefix match
         * on the domain), plus the bare Library directory record of those domains.
         */
        public boolean isSMSFile() {
            if (domain == null || path == null) {
                return false;
            }
            if (domain.startsWith(MEDIADOMAIN)) {
                return path.startsWith("Library/SMS") || path.equals("Library"); 
            } else if (domain.startsWith(HOMEDOMAIN)) {
                return path.startsWith("Library/SMS") || path.equals("Library"); 
            } else {
                return false;
            }
        }

        /**
         * Only MediaDomain attachment parts under Library/SMS/Parts/.
         */
        public boolean isOldSMSFile() {
            if (domain == null || path == null) {
                return false;
            }
            return domain.equals("MediaDomain") && path.startsWith("Library/SMS/Parts/");
        }

        /**
         * Matches voicemail files and their parent directories in HomeDomain. In WirelessDomain it
         * matches the commcenter preference, its parent directories and the domain root.
         */
        public boolean isVoicemail() {
            if (domain == null || path == null) {
                return false;
            } else if (domain.equals(HOMEDOMAIN)) {
                return path.startsWith("Library/Voicemail") || path.equals("Library") ||
                        path.equals("Library/Preferences") ||
                        path.equals("Library/Preferences/com.apple.visualvoicemail.plist"); 
            } else if (domain.equals(WIRELESS_DOMAIN)) {
                return path.equals("Library/Preferences/com.apple.commcenter.plist") ||
                        path.equals("Library/Preferences")|| path.equals("Library") ||
                        path.equals(""); 
            } else {
                return false;
            }
        }
        /**
         * Notes under HomeDomain (prefix match), or any HomeDomain record with a null path.
         */
        public boolean isNotes() {
            if (domain == null) {
                return false;
            } else if (domain.startsWith(HOMEDOMAIN) && (path == null || path.startsWith("Library/Notes"))) {
                return true;
            } 
            return false;
        }

        /**
         * Expects a non-null domain.
         */
        public boolean isAddressBook() {
            if (domain.equals(HOMEDOMAIN) && path != null && path.startsWith("Library/AddressBook")) {
                return true;
            } 
            return false;
        }

        public boolean isiTunesKVS() {
            return domain != null && path != null && 
                    domain.equals(HOMEDOMAIN) && path.startsWith("Library/com.apple.itunesstored");
        }

        public boolean isSharedWebCredentialsDB() {
            // HomeDomain: only the shared web credential files; KeychainDomain: everything.
            if (domain != null && path != null && 
                domain.equals(HOMEDOMAIN)) {
                return path.equals("Library/Cookies/swcd.binarycookies") || path.equals("Library/Preferences/com.apple.SharedWebCredentials.plist");
            } else if (domain.startsWith(KEYCHAIN_DOMAIN)) {
                return true;
            }
            return false;
        }

        /**
         * Covers both the CallHistory and CallLog folders in HomeDomain.
         */
        public boolean isCallHistory() {
            if (domain == null) {
                return false;
            } else if (path == null) {
                return false;
            } else if (domain.equals(HOMEDOMAIN)) {
                return path.startsWith("Library/CallHistory") || path.startsWith("Library/CallLog");         
            } else {
                return false;
            }
        }

        public boolean isCalendar() {
            if (domain == null || path == null) {
                return false;
            }
            return domain.equals(HOMEDOMAIN) && path.startsWith("Library/Calendar");         
        }

        public boolean isCameraRoll() {
            if (domain == null) {
                return false;
            } else if (domain.equals(CAMERAROLLDOMAIN)) {
                return true;
            }
            return false;        
        }

        /**
         * Only paths under Media/DCIM in CameraRollDomain.
         */
        public boolean isRawCameraRoll() {
            if (isCameraRoll() && path != null) {
                return path.startsWith("Media/DCIM");
            }
            return false;
        }

        /**
         * Expects a non-null domain and path. Matches HomeDomain's Library and Library/SpringBoard
         * directories and the IconState.plist file.
         */
        public boolean isHomeScreenLayout() {
            if (domain.equals(HOMEDOMAIN)) {
                if (path.equals("Library")) {
                    return true;
                } else if (path.equals("Library/SpringBoard")) {
                    return true;
                } else {
                    return path.equals("Library/SpringBoard/IconState.plist");
                }                
            } else {
                return false;
            }
        }

        /**
         * Substring match, so any domain containing "com.apple", e.g.
         * "AppDomain-com.apple.mobilenotes", counts.
         */
        public boolean isAppleDomain() {
            return domain != null && domain.contains(APPLE_DOMAIN);
        }

        public boolean isWhatsApp() {
            return domain != null && domain.contains(WHATSAPP_BID);
        }

        public boolean isShazam() {
            return domain != null && domain.contains("shazam");
        }

        /**
         * Only InstallDomain records answer true.
         */
        public boolean requiresiOS11orHigher() {
            return domain != null && domain.equals("InstallDomain");
        }

        /**
         * Files whose headers verifyNotCorrupt can check as SQLite. These are two account and
         * store databases in HomeDomain, any .sqlitedb under Library/com.apple.itunesstored, and
         * KeychainDomain's TrustStore.sqlite3.
         */
        public boolean isCriticalSqlite() {
            if (domain == null || path == null) {
                return false;
            } else if (domain.equals(HOMEDOMAIN)) {
                return path.equals("Library/Cookies/com.apple.itunesstored.2.sqlitedb") ||  
                path.equals("Library/Accounts/Accounts3.sqlite") ||
                path.startsWith("Library/com.apple.itunesstored") && path.endsWith(".sqlitedb");
            } else if (domain.equals(KEYCHAIN_DOMAIN)) {
                return path.equals("TrustStore.sqlite3");                
            } else {
                return false;
            }
        }

        /**
         * Only KeychainDomain's keychain-backup.plist.
         */
        public boolean isCriticalPlist() {
            if (domain == null || path == null) {
                return false;
            } else if (domain.equals(KEYCHAIN_DOMAIN)) {
                return path.equals(KEYCHAIN_BACKUP_PATH);
            } 
            return false;            
        }

        /**
         * A selective edit includes SMS files, camera roll DCIM files and the Media directory,
         * Notes, and the directory records from isNeededForNoErrors. Expects a non-null domain.
         */
        public boolean isPartOfSelectiveEdit() {
            Record r = this; 
            if (r.isSMSFile()) {
                return true;
            } else if (r.domain.equals(CAMERAROLLDOMAIN) && r.path != null &&
                    (r.path.startsWith("Media/DCIM") || r.path.equals("Media"))) {
                return true;
            } else if (r.isNotes()) {
                return true;
            }            
            return isNeededForNoErrors();
        }

        /**
         * Measures the flat-layout file once and caches the size, so later calls return it even
         * for a different folder. A missing file measures 0.
         */
        public long getRealFileSize(File backupFolder) {
            if (realFileSize < 0) {
                realFileSize = new File(backupFolder, this.backupLocation()).length();
            }
            return realFileSize;
        }


        /**
         * Matches HealthDomain, NanoBackup and fitness preferences, and the fitness shortcut with
         * its parent directories in HomeDomain. It also matches any domain naming
         * com.apple.Fitness or com.apple.Health, plus the isNeededForNoErrors directories.
         */
        public boolean isNeededForHealthData() {
            if (domain == null) {
                return false;
            } else if (domain.equals(HEALTH_DOMAIN)) {
                return true;
            } else if (domain.equals(HOMEDOMAIN)) {
                if (path == null || path.startsWith("Library/NanoBackup")) {
                    return true;
                }
                if (path == null || path.equals("Library/Preferences") ||
                        path.equals("Library/Preferences/com.apple.Fitness.plist")) {
                    return true;
                } else if (path.startsWith("Library/Preferences") && 
                            (path.indexOf("fitnessfriends") >= 0 || path.indexOf("com.apple.Fitness") >= 0)) {
                    return true;
                }
                if (path == null || path.equals("Library/SpringBoard") ||
                        path.equals("Library/SpringBoard/ApplicationShortcuts") ||
                        path.equals("Library/SpringBoard/ApplicationShortcuts/com.apple.Fitness.plist")) {
                    return true;
                }            
            }

            if (domain.indexOf("com.apple.Fitness") >= 0 ||
                    domain.indexOf("com.apple.Health") >= 0) {
                return true;
            }        
            return isNeededForNoErrors();
        }

        /**
         * The root, Library and Library/Keyboard directory records of KeyboardDomain and
         * HomeDomain; a null domain or path gives false.
         */
        public boolean isNeededForNoErrors() {
            if (domain == null) {
                return false;
            } else if (path == null) {
                return false;
            }
            if (domain.equals("KeyboardDomain")) {
                return path.length() == 0 || path.equals("Library") ||
                       path.equals("Library/Keyboard");
            }
            if (domain.equals(HOMEDOMAIN)) {
                return path.length() == 0 || path.equals("Library") ||
                       path.equals("Library/Keyboard");
            } else {
                return false;
            }
        }

        /**
         * Throws BackupDeletedException when the record's file cannot be found in the folder.
         */
        private String detectMimeTypeInFolder(File backupFolder) {
            File f = Util.findRecordInBackup(backupFolder, this);
            if (f == null) {
                throw new CrashReporter.BackupDeletedException();
            }

            return detectMimeTypeWithFile(f);
        }

        private static final Tika tika = new Tika();
        /**
         * Tika guesses from the file's name and content. Read errors, running out of memory and
         * paths the platform cannot convert all give null.
         */
        public static String detectMimeTypeWithFile(File f) {
            try {
                String type = tika.detect(f);
                return type;
            } catch (IOException ioe) {
                return null;
            } catch (OutOfMemoryError garbageFile) {
                return null;
            } catch (InvalidPathException colonInFilename) {
                return null;
            }
        }

        /**
         * Detects the stored bytes as they are, so true means the file on disk already looks like
         * the image, video or SQLite type its extension implies. HEIC paths are compared against
         * video types, and other extensions give false.
         */
        public boolean isUnencryptedRawWithFile(File actualFile) {
            if (Util.isImage(path)) {
                String type = detectMimeTypeWithFile(actualFile);
                return type != null && type.startsWith("image");
            } else if (Util.isVideo(path) || Util.isHEIC(path)) {
                String type = detectMimeTypeWithFile(actualFile);
                return type != null && type.startsWith("video");
            } else if (Util.isSqlite(path)) {
                String type = detectMimeTypeWithFile(actualFile);
                return type != null && type.equals(Record.MIME_SQLITE);
            } else {
                return false;
            }
        }

        public boolean isUnencryptedRaw(File backupFolder) {
            File f = Util.findRecordInBackup(backupFolder, this);
            if (f == null) {
                return false;                
            }
            return isUnencryptedRawWithFile(f);
        }

        /**
         * False when the record's file cannot be found in the folder.
         */
        public boolean hasValidMimeTypeWithBackupFolder(Keybag k, File backupFolder) {
            File f = Util.findRecordInBackup(backupFolder, this);
            if (f == null) {
                return false;
            }
            return hasValidMimeTypeWithFile(k, f);
        }

        /**
         * Opens the file through EncryptionReader with the keybag and lets Tika detect the type
         * from that stream.
         */
        private String _validMimeGetType(Keybag k, File f) throws IOException {
            if (f == null) {
                return null;
            }
            InputStream fis = EncryptionReader.openEncryptedFileForRead(f, this, k);

            String type = tika.detect(fis);
            IOUtils.closeQuietly(fis);
            return type;
        }

        /**
         * Media files are content-checked only in camera roll, SMS and Shazam domains.
         */
        private boolean shouldMimeCheckImages() {
            if (!(Util.isImage(path) || Util.isVideo(path) || Util.isHEIC(path))) {
                return false;
            } else if (isCameraRoll() || isSMSFile() || isShazam()) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Settings checks cover HomeDomain, KeychainDomain, any com.apple domain and Shazam.
         */
        private boolean shouldMimeCheckSettings() {
            return domain.equals(HOMEDOMAIN) || domain.equals(KEYCHAIN_DOMAIN) ||
                    isAppleDomain() || isShazam();
        }

        /**
         * Checks that the (decrypted) contents have a MIME type that fits
         * the file's path, to detect corrupted files.
         */
        public boolean hasValidMimeTypeWithFile(Keybag k, File f) {
            // Media paths must detect as image, video or audio. In settings domains, SQLite paths
            // must detect as SQLite and plist paths as XML, binary plist or any text type.
            // Everything else passes, and an IOException during detection fails.
            try {
                if (domain == null) {
                    return true;
                } else if (shouldMimeCheckImages()) {
                    String type = _validMimeGetType(k, f);
                    return type != null && 
                            (type.startsWith("image") || type.startsWith("video") || type.startsWith("audio"));
                } else if (!shouldMimeCheckSettings()) {
                    return true;
                }
                if (Util.isSqlite(path)) {
                    String type = _validMimeGetType(k, f);
                    return type != null && type.startsWith(Record.MIME_SQLITE);
                } else if (Util.isPlist(path)) {
                    String type = _validMimeGetType(k, f);
                    return type != null && 
                            (type.equals(Record.XML_MIME_TYPE) || type.equals(Record.BPLIST_MIME_TYPE) ||
                                    type.startsWith("text"));
                } else {
                    return true;
                }
            } catch (IOException tikaError) {
                return false;
            }
        }

        public static final String XML_MIME_TYPE = "application/xml";
        public static final String BPLIST_MIME_TYPE = "application/x-bplist";
        public static final String MIME_SQLITE = "application/x-sqlite3";

        /**
         * Only Shazam domains accept any replacement.
         */
        public boolean mimeShouldTakeAnyReplacement() {
            return domain != null && isShazam();
        }
    }


    /**
     * Groups a record under a display category: SMS and voice recordings in MediaDomain,
     * "Documents for <bundle>" for app domains, three camera roll categories by path, and the
     * domain name otherwise. For example, CameraRollDomain with Media/DCIM/100APPLE/IMG.JPG gives
     * "Camera Photos", and MediaDomain with Library/Other gives "MediaDomain".
     */
    public static String getBreakoutDomain(String domain, String path) {
        if (domain == null) {
            return "NullDomain";
        } 
        if (path == null) {
            return domain;
        }
        if (domain.equals(MEDIADOMAIN)) {
            if (path.startsWith("Library/SMS")) {
                return "Text/iMessages and attachments";
            }
            if (path.startsWith("Media/Recordings")) {
                return "Voice Recordings";
            }
        }
        if (domain.startsWith(APPDOMAIN)) {
            // 10 is the length of "AppDomain-", so "AppDomain-com.x.y" gives "Documents for
            // com.x.y".
            return "Documents for " + domain.substring(10);
        } 
        if (domain.equals(CAMERAROLLDOMAIN)) {
            if (path != null && (path.startsWith("Media/DCIM") || path.startsWith("Media/PhotoData/Thumbnails/V2/DCIM"))) {
                return "Camera Photos";
            } else if (path != null && path.startsWith("Media/PhotoData/Thumbnails")) {
                return "Photo Album Thumbnails";
            } else {
                return "Photo Album Data";
            }                
        } else {
            return domain;
        }
    }

    /**
     * Writes the low 16 bits of the value in big-endian order.
     */
    public static void writeu16(OutputStream out, int i) throws IOException {
        // For example, 0x1234 writes 0x12 then 0x34. Higher bits are dropped, so 65535 is the
        // largest value that reads back unchanged.
        out.write((i & 0xFF00) >> 8);
        out.write(i & 0x00FF);
    }

    /**
     * Writes the low 32 bits of the value in big-endian order.
     */
    public static void writeu32(OutputStream out, long anUnsignedInt) throws IOException {
        // For example, 4278190081 writes FF 00 00 01, the inverse of readu32.
        out.write((int)((anUnsignedInt & 0xFF000000L) >> 24));
        out.write((int)((anUnsignedInt & 0x00FF0000) >> 16));
        out.write((int)((anUnsignedInt & 0x0000FF00) >> 8));
        out.write((int)(anUnsignedInt & 0x000000FF));
    }

    public static void writeu8(OutputStream out, short anUnsignedByte) throws IOException {
        // Writes only the low 8 bits.
        out.write(anUnsignedByte & 0xFF);
    }         


    /**
     * Writes the low 64 bits big-endian by masking each byte position and shifting it down. For
     * example, a length of 258 writes 00 00 00 00 00 00 01 02, the inverse of readu64.
     */
    public static void writeu64(OutputStream out, BigInteger bi) throws IOException {
        BigInteger byte1 = bi.and(new BigInteger(new byte[] { 0x00, (byte)0xFF, 0, 0, 0, 0, 0, 0, 0 }));
        BigInteger byte2 = bi.and(new BigInteger(new byte[] { 0x00, 0, (byte)0xFF, 0, 0, 0, 0, 0, 0 }));
        BigInteger byte3 = bi.and(new BigInteger(new byte[] { 0x00, 0, 0, (byte)0xFF, 0, 0, 0, 0, 0 }));
        BigInteger byte4 = bi.and(new BigInteger(new byte[] { 0x00, 0, 0, 0, (byte)0xFF, 0, 0, 0, 0 }));
        BigInteger byte5 = bi.and(new BigInteger(new byte[] { 0x00, 0, 0, 0, 0, (byte)0xFF, 0, 0, 0 }));
        BigInteger byte6 = bi.and(new BigInteger(new byte[] { 0x00, 0, 0, 0, 0, 0, (byte)0xFF, 0, 0 }));
        BigInteger byte7 = bi.and(new BigInteger(new byte[] { 0x00, 0, 0, 0, 0, 0, 0, (byte)0xFF, 0 }));
        BigInteger byte8 = bi.and(new BigInteger(new byte[] { 0x00, 0, 0, 0, 0, 0, 0, 0, (byte)0xFF }));

        writeu8(out, byte1.shiftRight(56).shortValue());
        writeu8(out, byte2.shiftRight(48).shortValue());
        writeu8(out, byte3.shiftRight(40).shortValue());
        writeu8(out, byte4.shiftRight(32).shortValue());
        writeu8(out, byte5.shiftRight(24).shortValue());
        writeu8(out, byte6.shiftRight(16).shortValue());
        writeu8(out, byte7.shiftRight(8).shortValue());
        writeu8(out, byte8.shortValue());        
    }

    /**
     * Inverse of readBinStr: null becomes the 0xFFFF marker, and anything else becomes a u16
     * length followed by the bytes. Lengths must stay below 65535 to read back, since 65535 is the
     * null marker and the prefix holds 16 bits.
     */
    private static void writeBinStr(OutputStream os, byte[] bytes) throws IOException {
        if (bytes == null) {
            writeu16(os, 65535);
        } else {
            int length = bytes.length;
            writeu16(os, length);
            os.write(bytes, 0, bytes.length);
        } 
    }

    /**
     * Strings are written as their UTF-8 bytes, matching the decoding in Record's constructor.
     */
    private static void writeBinStr(OutputStream os, String aString) throws IOException {
        if (aString == null) {
            writeBinStr(os, (byte[])null);
        } else {
            writeBinStr(os, aString.getBytes("UTF-8"));            
        }
    }

    /**
     * Name of the manifest file this class reads.
     */
    public String getProperFilename() {
        return MBDB_FILENAME;
    }

    /**
     * Writes the six-byte header, then every record in list order in the layout readDBRecord
     * parses. I/O errors become the exception that CrashReporter picks for the target's folder.
     */
    public void writeDB(File toWriteFile,PrintStream repairLogPW) {
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(toWriteFile));
            // The six bytes that parseMBDB skips before the first record.
            byte []header = new byte[] { 0x6d, 0x62, 0x64, 0x62, 0x5, 0x0 };
            bos.write(header, 0, header.length);
            for (int i = 0; i < _recordList.size(); i++) {
                Record r = _recordList.get(i);            
                writeBinStr(bos, r.domain);
                writeBinStr(bos, r.path);
                writeBinStr(bos, r.linkTarget);
                writeBinStr(bos, r.dataHash);
                writeBinStr(bos, r.unknown1);
                writeu16(bos, r.mode);
                writeu32(bos, r.unknown2);
                writeu32(bos, r.unknown3);
                writeu32(bos, r.user);
                writeu32(bos, r.group);
                writeu32(bos, r.time1);
                writeu32(bos, r.time2);
                writeu32(bos, r.time3);
                writeu64(bos, r.length);
                writeu8(bos, r.flags);
                // The property count is one byte, so it must be 255 or less to read back.
                writeu8(bos, (short)(r.props == null ? 0 : r.props.size()));
                if (r.props != null) {
                    for (int j = 0; j < r.props.size(); j++) {
                        byte[][] prop = r.props.get(j);
                        writeBinStr(bos, prop[0]);
                        writeBinStr(bos, prop[1]);
                    }
                }
            }

            bos.close();
        } catch (IOException ioe) {
            throw CrashReporter.getSpaceOrDeletedException(ioe, toWriteFile.getParentFile());
        }        
    }
    

 
    /**
     * Null equals only null; e.g. (null, "") gives false.
     */
    public static boolean equalOrBothNull(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return (s1 == null && s2 == null);
        }
        return s1.equals(s2);
    }

    /**
     * Only records with a positive length need a file. Returns true when each such record has one
     * at its flat backupLocation in backupFolder, or when the list is null.
     */
    public boolean verifyBackup(File backupFolder) {
        if (_recordList == null) {
            // no files.  Good backup.
            return true;
        } 
        for (Record record: _recordList) {
            if (record.isDirectoryOrEmpty()) {
                continue;
            }
            File loc = new File(backupFolder, record.backupLocation());
            if (!loc.exists()) {
                return false;
            }
        }
        return true;
    }
    public boolean isEncryptedManifestDB() {
        // A plain MBDB answers false.
        return false;
    }

    /**
     * Use for real record copies; adds any missing domain and parent directory records.
     */
    public void addRealRecord(Record r, HashSet<Long> idents) {
        // Real copies keep their data hash; only the fake path replaces it.
        addFakeRecord(r, idents, false);        
    }

    public void addFakeRecord(Record r, HashSet<Long> idents) {
        addFakeRecord(r, idents, true);        
    }

    /**
     * Adds r after making sure its domain root record and every ancestor directory record exist,
     * giving each new one the first unused identifier. The domain record goes to the front, and
     * each missing parent goes before the first record of the domain below it. For a new domain
     * and Library/SMS/sms.db the order ends up domain, Library, Library/SMS, sms.db. r is appended
     * only if no record has its domain and path, so duplicates are skipped without notice.
     */
    public void addFakeRecord(Record r, 
            HashSet<Long> idents,
            boolean dummyData) {
        if (dummyData) { 
            // Fake records get a five-byte zero hash in place of a real content hash.
            r.dataHash = new byte[5];    
        }
        
        if (r.domain != null) {
            if (findRecordIndex(r.domain, "") < 0) {
                Record domainRec = newRecord(r.domain, "", true);                        
                // idents must already hold every identifier in use, e.g. from getUsedIdents, or
                // new records may repeat one.
                domainRec.setInode(getUnusedIdent(idents));
                _recordList.add(0, domainRec);
                System.out.println("Adding new domain record: " + r.domain);
            }
        }

        // Same upward walk as hasAllParents, with backslashes turned into slashes on non-Mac
        // systems.
        File f = new File(r.path);
        while (true) {
            File p = f.getParentFile();
            if (p == null) {
                break;
            }
            String path = p.getPath();
            if (path == null) {
                break;
            }
            if (!Util.IS_MAC) {
                path = path.replace("\\", "/");
            }
            if (findRecordIndex(r.domain, path) < 0) {                    
                Record aParent = newRecord(r.domain, path, false);
                aParent.setInode(getUnusedIdent(idents));
                int insertionAt = findFirstRecordPrefix(aParent.domain, aParent.path);
                _recordList.add(insertionAt, aParent);                
            }
            
            f = p;                    
        }                                
        if (findRecordIndex(r.domain, r.path) < 0) {                                            
            r.setInode(getUnusedIdent(idents));                    
            _recordList.add(r);
        }        
    }

    /**
     * Collects every record's identifier to seed getUnusedIdent.
     */
    public HashSet<Long> getUsedIdents() {
        HashSet<Long> idents = new HashSet<Long>();
        for (Record r : getRecordList()) {
            idents.add(new Long(r.unknown3));
        }
        return idents;
    }
    /**
     * Counts up from 10169 to the first value not in the set and adds it, so repeated calls give
     * distinct values; e.g. with 10169 and 10170 taken it returns 10171.
     */
    public static long getUnusedIdent(HashSet<Long> idents) {
        long l = 10169;
        while (true) {
            Long boxed = new Long(l);
            if (!idents.contains(boxed)) {
                break;
            }
            l++;
        }
        idents.add(l);
        return l;
    }

    /**
     * Uppercase digits; hexcpy produces lowercase.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Two uppercase hex digits per byte, e.g. {0x0a, (byte)0xff} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexToBytes(String hex) {
        return hexToBytes(hex.toCharArray());
    }

    /**
     * Inverse of bytesToHex and accepts either case, so "0aFF" gives {0x0a, (byte)0xFF}. Odd
     * lengths and non-hex characters throw IllegalArgumentException.
     */
    public static byte[] hexToBytes(char[] hex) {
        if (hex.length % 2 != 0) {
            throw new IllegalArgumentException("Must pass an even number of characters.");
        }

        int length = hex.length >> 1;
        byte[] raw = new byte[length];
        for (int i = 0, o = 0; o < length; o++) {
            raw[o] = (byte) ((getHexCharValue(hex[i++]) << 4) | getHexCharValue(hex[i++]));
        }
        return raw;
    }

    public static byte getHexCharValue(char c) {
        if (c >= '0' && c <= '9') {
            return (byte) (c - '0');
        } else if (c >= 'A' && c <= 'F') {
            return (byte) (10 + c - 'A');
        } else if (c >= 'a' && c <= 'f') {
            return (byte) (10 + c - 'a');
        }
        throw new IllegalArgumentException("Invalid hex character");
    }

    /**
     * True for any text that Long.parseLong accepts in base 16; hasiOS10FolderStructure calls it
     * only with two-character names.
     */
    private static boolean isHexNumber(String maybeHex) {
        try {
            Long.parseLong(maybeHex, 16);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }

    }

    /**
     * True if any domain and path pair appears twice. Each record searches the ones after it, so
     * the cost is quadratic in the record count.
     */
    public boolean hasDuplicates() {
        for (int i = 0; i < _recordList.size(); i++) {
            Record r = _recordList.get(i);
            if (findRecordIndexStartingAt(r.domain, r.path, i + 1) >= 0) {
                return true;
            }
        }
        return false;        
    }

    /**
     * True if two records share an identifier, unless isOKDuplicateIdents allows the pair; every
     * shared pair is printed.
     */
    public boolean hasDuplicateIdentifiers() {
        for (int index = 0; index < _recordList.size(); index++) {
            Record record = _recordList.get(index);
            if (hasDuplicateIdentifiers(record, index + 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Domains in which non-file records may share identifiers.
     */
    private static String[] duplicateDomainsOK = new String[] { MEDIADOMAIN, HOMEDOMAIN, 
        "KeyboardDomain", CAMERAROLLDOMAIN, HEALTH_DOMAIN, "HomeKitDomain" };
    /**
     * A pair is allowed only when both domains are in the list above and neither record is a
     * backed-up file, e.g. two empty directory records in HomeDomain and MediaDomain.
     */
    private static boolean isOKDuplicateIdents(Record r1, Record r2) {
        if (r1.domain == null || r2.domain == null) {
            return false;
        } else if (!ArrayUtils.contains(duplicateDomainsOK, r1.domain)) {
            return false;
        } else if (!ArrayUtils.contains(duplicateDomainsOK, r2.domain)) {
            return false;
        } else if (r1.isBackedUpFile()) {
            return false;
        } else if (r2.isBackedUpFile()) {
            return false;
        }
        return true;
    }

    public boolean hasDuplicateIdentifiers(Record record, int startAt) {
        for (int otherIndex = startAt; otherIndex < _recordList.size(); otherIndex++) {
            Record other = _recordList.get(otherIndex);
            if (record.getInode() == other.getInode()) {
                System.out.print("duplicate ids:\n\t" + record + "\n\t" + other);
                if (!isOKDuplicateIdents(record, other)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasNeededKeyboardDirectories() {
        // The keyboard folder lives in KeyboardDomain (iOS 8 and later) or in HomeDomain.
        Record iOS8 = findRecord("KeyboardDomain", "Library/Keyboard");
        if (iOS8 != null) {
            return true;
        }
        Record iOS7 = findRecord(HOMEDOMAIN, "Library/Keyboard");
        if (iOS7 != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the keyboard directory record to add, or null when it already exists; the record is
     * not added here. KeyboardDomain is chosen when that domain or HealthDomain has a root record,
     * and HomeDomain otherwise.
     */
    public Record computeNeededKeyboardDirectories() {
        // Use KeyboardDomain if the backup has any of the newer domains, otherwise HomeDomain.
        boolean hasiOS8Domains = false;
        String []domains = new String[] { "KeyboardDomain", HEALTH_DOMAIN };
        for (String d : domains) {
            if (findRecord(d, "") != null) {
                hasiOS8Domains = true;
                break;
            }
        }
        Record retVal;
        if (hasiOS8Domains) {
            retVal = newRecord("KeyboardDomain", "Library/Keyboard", false);
        } else {
            retVal = newRecord(HOMEDOMAIN, "Library/Keyboard", false);            
        }

        if (findRecord(retVal.domain, retVal.path) == null) {
            return retVal;
        } else {
            return null;
        }
    }

    /**
     * Returns the existing purplebuddy preferences record, or a new one that is not in the list.
     */
    public MBDB.Record findOrMakePurplebuddy() {
        String purpleBuddy = "Library/Preferences/com.apple.purplebuddy.plist";        
        return findOrMake(HOMEDOMAIN, purpleBuddy);        
    }

    public MBDB.Record findOrMakeStoreAcctCache() {
        return findOrMake(HOMEDOMAIN, "Library/Cookies/com.apple.itunesstored.2.sqlitedb");        
    }

    /**
     * A newly made record is not put in the list; callers must add it to keep it.
     */
    public MBDB.Record findOrMake(String domain, String path) {
        Record purps = findRecord(domain, path);
        if (purps == null) {
            purps = newRecord(domain, path);
        }        
        return purps;
    }

    /**
     * Plain byte search starting at index from. Returns the first start of smallerArray, or -1,
     * including when from is past the last possible start. For example, searching {2,3} in {1,2,3}
     * from 0 gives 1.
     */
    public static int indexOf(byte[] outerArray, byte[] smallerArray, int from) {
        for(int i = from; i < outerArray.length - smallerArray.length+1; ++i) {
            boolean found = true;
            for(int j = 0; j < smallerArray.length; ++j) {
               if (outerArray[i+j] != smallerArray[j]) {
                   found = false;
                   break;
               }
            }
            if (found) {
                return i;
            }
         }
        return -1;
    }

}
