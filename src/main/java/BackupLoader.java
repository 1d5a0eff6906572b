/*
 * Finds iOS device backups in the default and user-added folders, reads each backup's device
 * details, encryption state and file list, and hands the file records to a BackupFileFilter while
 * logging progress and errors to a LoadingDialog. loadBackups walks each backup root, and
 * loadBackup picks a reader by which manifest is present (Manifest.db, Manifest.mbdb, or a fixed
 * hashed .mddata file), then finishes with the filter's sync and handleBackupLocation calls. A tag
 * file inside each backup is touched after a successful read and compared against Manifest.plist's
 * modification time, so later runs can skip unchanged backups. On a Mac it can also import the
 * local Messages data when preferences ask for it, and it can open a help window when the default
 * backup folder cannot be read. Static helpers parse the length-prefixed binary manifest, format
 * hex and file extensions, and read whole files into memory.
 */
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.crypto.BadPaddingException;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

// This is a class for loading the backups into memory.

public class BackupLoader
{
    private static final boolean FORCE_READ_BACKUPS = false;
    private static final boolean CHECK_CORRUPTED_BACKUPS = false;

    /**
     * Receives the running log text for the whole load; static LoadingDialog methods are used
     * alongside it for the status label, device label and progress steps.
     */
    private LoadingDialog myLoadDialog;

    /**
     * Localized message bundle; each key looked up below, such as BACKUP_LOOKING or BACKUP_ERROR,
     * must exist in it or getString throws MissingResourceException.
     */
    private ResourceBundle res;

    public BackupLoader(LoadingDialog dialog)
    {
        this.myLoadDialog = dialog;
        // Loaded once here so every message lookup in this loader shares the same bundle.
        res = Resources.getLocalizedStringsBundle();
    }

    // read backup files.

    public BackupFileFilter loadBackups(BackupFileFilter filter)
    throws PDBException
    {
        // A missing code and the literal "none" both count as unregistered and produce the trial
        // banner instead of the license line.
        String liCode = Registration.getLicenseCode();
        if ((liCode != null) && !liCode.equals("none")) {
            myLoadDialog.appendText(Util.getVersionString() + " License code: " + liCode + "\n");
        } else {
            myLoadDialog.appendText(Util.getVersionString() + " Trial Version\n");
        }

        // check if folders exist and add to the selection list.

        // check for Mojave/Catalina lack of permissions (default return in this case is the empty list)
        // error out with preferences-setting instructions
        //   (do not allow scanning of other backup locations)

        String[] backupFolders = getBackupPaths();

        // On a Mac whose default backup folder exists but cannot be read, getBackupPaths returns
        // an empty array, so the loop below visits no default folders; the access message tells
        // the user how to grant permission.
        if (needsMojaveInstructions()) {
            myLoadDialog.appendText(getAccessMessage("iOS backups"));
        }

        for (String backupFolder: backupFolders) {
            filter = loadBackups(filter, backupFolder);
        }

        // load all our user-added backup locations as well.

        ArrayList<String> customPaths = (ArrayList<String>) Preferences.getPreferenceItem("cbLocations", new ArrayList<String>());
        // Iterates over a shallow copy, so a change made to the stored preference list while
        // backups load cannot disturb this loop.
        customPaths = (ArrayList<String>) customPaths.clone();
        for (String customFolder: customPaths) {
            filter = loadBackups(filter, customFolder);
        }

        // do the app-based non-backup read-ins.

        try {
            // The macOS Messages import applies only to the text-message product kind running on a
            // Mac, and only when at least one of the two import preferences is on.
            if ((Kind.softwareKind == Kind.SoftwareKind.TEXTMESSAGE) && Util.IS_MAC) {
                boolean importMainMessages = Preferences.getBooleanPreferenceItem("tmImportMac",false);
                boolean importMessagesArchive = Preferences.getBooleanPreferenceItem("tmImportMacArchive",false);
                if (importMainMessages || importMessagesArchive) {

                    File messagesFolder = new File(System.getProperty("user.home") + File.separator + "Library" + File.separator + "Messages");
                    if (messagesFolder.exists()) {
                        // The folder can exist yet be unreadable when disk access has not been
                        // granted; in that case only the access instructions are shown and nothing
                        // is imported.
                        if (!messagesFolder.canRead()) {
                            myLoadDialog.appendText(getAccessMessage("macOS Messages app data"));
                        } else {
                            if (importMainMessages) {
                                String macos = "Reading Messages from macOS";
                                myLoadDialog.appendText(macos);
                                LoadingDialog.setStatusLabel(macos);
                                LoadingDialog.setDeviceLabel(macos);

                                // The main read and the archive read can both run in one pass,
                                // with the main read first.
                                MessagesDict.readMessagesOSX(myLoadDialog);
                            }
                            if (importMessagesArchive) {
                                // The archive preference is cleared before the read starts, so the
                                // archive import runs once: the next load skips it even if this
                                // read throws.
                                Preferences.setBooleanPreferenceItem("tmImportMacArchive",false);

                                String archives = "Reading macOS Messages archive files";
                                myLoadDialog.appendText(archives);
                                LoadingDialog.setStatusLabel(archives);
                                LoadingDialog.setDeviceLabel(archives);

                                MessagesDict.readMessagesMacArchives(myLoadDialog);
                            }
                        }
                    } else {
                        myLoadDialog.appendText("No Messages data found from macOS");
                    }
                }
            }
        } catch (Exception e) {
            // A failure in the Messages import escapes as an unchecked exception, so the final
            // status update and setClosable below are not reached in that case.
            throw new RuntimeException(e);
        }

        LoadingDialog.setStatusLabel("Finished Reading Backups.");
        myLoadDialog.setClosable();

        return filter;
    }

    // run out the dustballs. Go through a whole backup folder and plug in your databases as we go.

    public BackupFileFilter loadBackups(BackupFileFilter filter, String backupFolder)
    throws PDBException
    {
        // why would we want to crash and burn when we could just throw a useful exception message?

        if (filter == null) throw new RuntimeException("BackupFileFilter is null! ");

        myLoadDialog.appendText(res.getString("BACKUP_LOOKING") + " " + backupFolder + "\n");

        // The filter passed in is returned unchanged, which lets the caller chain it through
        // successive folders.
        BackupFileFilter retVal = filter;


        File backupDirectory = new File(backupFolder);
        // listFiles returns null when the path does not exist or is not a directory; that case is
        // handled like an empty folder.
        File directories[] = backupDirectory.listFiles();

        if ((directories == null) || directories.length == 0) {
            myLoadDialog.appendText(res.getString("BACKUP_NONE_FOUND"));
            return retVal;
        }

        // Non-directories and already-read backups each advance progress by three, the same total
        // a fully read backup reaches through loadBackup's three single steps.
        myLoadDialog.setMaxProgress(directories.length + 2);
        boolean loadedAnything = false;

        boolean skipRead = false;
        // Skipping is possible only when Util.canSkipBackups allows it; the skipReadBackups
        // preference then decides, and it defaults to on.
        if (Util.canSkipBackups()) {
            skipRead = Preferences.getBooleanPreferenceItem("skipReadBackups", true);
        }

        for (int backupNum = 0; backupNum < directories.length; backupNum++)
        {
            if (directories[backupNum].isDirectory() == false) {
                LoadingDialog.appendProgress(3);
                continue;
            }

            // haveReadBefore sets the haveReadBeforeBKDate field as a side effect, so the field is
            // read only after that call; it holds Manifest.plist's modification time, or 0 when
            // that file is missing.
            if (skipRead && haveReadBefore(directories[backupNum])) {
                String dateAppend = "";
                if (haveReadBeforeBKDate > 0) {
                    dateAppend = res.getString("LOADING_DATE_PREFIX") + " " + new Date(haveReadBeforeBKDate) + "\n";
                }
                myLoadDialog.appendText("The backup \"" + directories[backupNum].getName() + "\" has been read-in before, skipping.\n" + dateAppend);
                LoadingDialog.appendProgress(3);
                // An already-read backup counts as loaded, so the none-valid message is not shown
                // for a folder whose backups were all skipped.
                loadedAnything = true;
                continue;
            }

            // A true result from loadBackup counts toward loadedAnything, including the true
            // returned on some error paths.
            boolean newLoad = loadBackup(directories[backupNum], filter);
            loadedAnything = loadedAnything || newLoad;
        }

        // Shown only when no entry was loaded or skipped as already read; loadBackup's true result
        // on some errors also suppresses it.
        if (loadedAnything == false) myLoadDialog.appendText(res.getString("BACKUP_NONE_VALID"));

        return retVal;
    }

    // used during read to know if we should skip this backup.

    long haveReadBeforeBKDate = 0;
    /**
     * Reports a backup as read before when the tag file is newer than Manifest.plist. For example,
     * Manifest.plist modified at 1000 ms and the tag at 2000 ms gives 1000 < 2000, so the result
     * is true; if Manifest.plist is later rewritten at 3000 ms, the backup is read again. A
     * missing Manifest.plist leaves Long.MAX_VALUE, which is never less than the tag time, and any
     * exception also yields false.
     */
    private boolean haveReadBefore(File backupDir)
    {
        if (Registration.isPerDeviceTrial()) {
            // "registration" is per-backup. No dice.
            return false;    
        }
        
        try {
            // Reset first so a date from the previous backup directory cannot carry over into this
            // one's skip message.
            haveReadBeforeBKDate = 0;

            // Both files are looked up inside the backup folder itself, and the tag's name comes
            // from Util.getBackupTag.
            File infoFile = new File(backupDir + File.separator + "Manifest.plist");
            File decipherTag = new File(backupDir + File.separator + Util.getBackupTag());

            long infoModified = Long.MAX_VALUE;
            long tagModified = 0;
            if (infoFile.exists()) {
                infoModified = infoFile.lastModified();
                haveReadBeforeBKDate = infoModified;
            }
            if (decipherTag.exists()) tagModified = decipherTag.lastModified();
            return (infoModified < tagModified);
        } catch (Exception e) {}

        return false;
    }

    /**
     * Marks a backup as read by touching the tag file, or creating an empty one, so the next
     * haveReadBefore finds a tag newer than Manifest.plist; failures are ignored and only mean the
     * backup is read again next time.
     */
    private void updateReadBeforeTag(File backupDir)
    {
        try {
            File decipherTag = new File(backupDir + File.separator + Util.getBackupTag());
            if (decipherTag.exists()) decipherTag.setLastModified(System.currentTimeMillis());
            else {
                decipherTag.createNewFile();
            }
        } catch (Exception e) {}
    }

    // run out the dustballs. Go through a single backup folder and plug in your databases as we go.

    private boolean loadBackup(File backupDir, BackupFileFilter filter)
    {
        // Returns before any output, so an excluded subfolder neither counts as loaded nor adds
        // progress.
        if (shouldSkipAsBackup(backupDir.getName())) {
            return false;
        }

        myLoadDialog.appendText(res.getString("BACKUP_LOCATION") + " " + backupDir);

        // A folder without any marker file is skipped without advancing progress.
        if (isABackup(backupDir) == false) {
            myLoadDialog.appendText("This folder does not appear to be a complete iOS backup. Skipping.\n");
            return false;
        }

        try
        {
            // dialogDeviceInfo fills name, version, udid, datelong, type and number even when
            // Info.plist is missing; later steps add keybag, encrypted, shaToKeys and BACKUP_PATH
            // to this same map before it reaches the filter.
            HashMap device_info = dialogDeviceInfo(backupDir + File.separator + "Info.plist", filter);
            LoadingDialog.appendProgress(1);

            String version = null;
            if (device_info != null) version = (String) device_info.get("version");

            HashMap retVal;
            // did stays -1 when the filter does not parse manifests, and that value is then passed
            // to handleBackupLocation.
            long did = -1;

            MBDB dummyMBDB;

            // When the filter parses manifests, the backup goes through keybag lookup, manifest
            // reading and sync; otherwise only the encryption flag is collected before
            // handleBackupLocation.
            if (filter.parseBackupMBDB())
            {
                boolean filterHandlesEncrypted = filter.handleEncryptedBackups();
                // A Manifest.mbdx file marks the oldest layout, whose encrypted backups are
                // refused below.
                boolean superOldBackup = (new File(backupDir + File.separator + "Manifest.mbdx").exists());

                // check for encrypted backups and get a decryption keybag if needed.

                myLoadDialog.appendText("Checking to see if backup is encrypted, and prompting for a backup password if needed...");
                LoadingDialog.setStatusLabel("Checking encrypted backup password...");

                // The last argument is true exactly when an encrypted backup would be refused
                // below anyway. The right side of the returned pair tells whether the backup is
                // encrypted, and the left side holds the keybag, which is null when none was
                // obtained.
                org.apache.commons.lang3.tuple.Pair<Keybag,Boolean> keybagPair = EncryptionReader.getKeybag(backupDir, "Please enter your password for " + device_info.get("name") + " " + device_info.get("version"), "Press cancel to skip processing this backup" + (Registration.isPerDeviceTrial() ? "\nYou will not be prompted for already-read backups after registering!" : ""), (!filterHandlesEncrypted || superOldBackup));

                boolean isEncrypted = keybagPair.getRight().booleanValue();
                if (isEncrypted) {
                    // The two progress steps added on each refusal bring this backup's total to
                    // three, together with the step after device info.
                    if (superOldBackup || !filterHandlesEncrypted) {
                        myLoadDialog.appendText("This backup is encrypted and we don't currently support encryption for this program and this version of iOS. Please contact us if you think you're getting this message in error.\n");
                        LoadingDialog.appendProgress(2);
                        return false;
                    }

                    if (keybagPair.getLeft() == null) {
                        myLoadDialog.appendText("This backup is encrypted and the backup password wasn't entered. If you would like to read this backup, please enter the backup password when prompted on the next launch of the program.\n");
                        LoadingDialog.appendProgress(2);
                        return false;
                    }

                    // The keybag and the encrypted flag are stored only for encrypted backups, so
                    // the readers below get a null keybag from device_info for plain backups.
                    device_info.put("keybag", keybagPair.getLeft());
                    device_info.put("encrypted", new Boolean(isEncrypted));
                }

                // current directory of a backup is subfolders of the backup path.

                retVal = null;

                LoadingDialog.setStatusLabel("Reading backup data...");
                // The manifest format is chosen by which file exists, checked in this order:
                // Manifest.db, then Manifest.mbdb, then the fixed hashed .mddata file together
                // with Manifest.plist.
                if ((new File(backupDir + File.separator + "Manifest.db")).exists()) {
                    retVal = loadFileData10(backupDir, filter, device_info, isEncrypted);
                    // The shaToKeys map that handleFile filled is copied into device_info so that
                    // sync and handleBackupLocation can reach it.
                    if (retVal != null) device_info.put("shaToKeys", retVal.get("shaToKeys"));
                    // The manifest-type instance created here is the one that sync and
                    // handleBackupLocation receive.
                    dummyMBDB = new ManifestDB();
                } else if ((new File(backupDir + File.separator + "Manifest.mbdb")).exists()) {
                    retVal = loadFileData45(backupDir, filter, device_info, isEncrypted);
                    if (retVal != null) device_info.put("shaToKeys", retVal.get("shaToKeys"));
                    dummyMBDB = new MBDB();
                } else if ((new File(backupDir + File.separator + "3d0d7e5fb2ce288813306e4d4636395e047a3d28.mddata")).exists()) {
                    // no manifest files.
                    try
                    {
                        File manifestFile = new File(backupDir + File.separator + "Manifest.plist");
                        NSDictionary manifest = ManifestPLReader.parseManifest(manifestFile);
                        // An exception from parsing Manifest.plist lands in the catch below and
                        // ends this backup; failures on single hashed files are handled inside
                        // loadFileData3.
                        retVal = loadFileData3(backupDir, filter, manifest);
                        dummyMBDB = new MBDB();
                    } catch (Exception e) {
                        // no Manifest.plist either
                        myLoadDialog.appendText(res.getString("BACKUP_NO_MANIFEST"));
                        myLoadDialog.appendText("\n");
                        return false;
                    }
                } else {
                    myLoadDialog.appendText("No file manifest found in backup. Please contact us for additional assistance.");
                    myLoadDialog.appendText("Snapshot? " + (new File(backupDir + File.separator + "Snapshot")).exists());

                    myLoadDialog.appendText("https://vendor.example/support.html");

                    myLoadDialog.appendText("\n");
                    return false;
                }

                // Only loadFileData45 can return null here, when Manifest.mbdb is empty. For the
                // SCAVENGER, TMATTACH and ADDRESSBOOK kinds the backup then counts as loaded
                // without sync, while other kinds go on to sync with a null file map.
                if (retVal == null) {
                    myLoadDialog.appendText(res.getString("BACKUP_ERROR") + "\n");

                    switch(Kind.softwareKind) {
                        case SCAVENGER:
                        case TMATTACH:
                        case ADDRESSBOOK:
                            return true;
                        default:
                            break;
                    }
                }

                LoadingDialog.appendProgress(1);
                // Info.plist is added under its fixed name after the manifest records, with no
                // domain or key data.
                filter.handleFile(retVal, "Info.plist", backupDir + File.separator + "Info.plist", null, null, null, null, null);

                device_info.put("BACKUP_PATH", backupDir.getAbsolutePath());

                // A negative result from sync signals a database failure. The backup still returns
                // true and counts as loaded, but handleBackupLocation and the read tag are
                // skipped, so it is tried again on the next run.
                did = filter.sync(retVal, device_info, dummyMBDB);
                if (did < 0) {
                    myLoadDialog.appendText("We encountered a database problem while reading this backup. You can try making a fresh backup in iTunes, or contact us at vendor.example for assistance with this error if you see it repeatedly.\n");
                    // This step keeps the backup's total at three: one after device info, one
                    // after file data, and this one.
                    LoadingDialog.appendProgress(1);

                    return true;
                }
            } else {  // ! parseBackupMBDB
                // we do need encryption status for some reads, such as scavenger.
                try
                {
                    // Here getKeybag gets no prompt text and a true last argument; only the
                    // encryption flag is kept, and the MBDB handed on is null.
                    org.apache.commons.lang3.tuple.Pair<Keybag,Boolean> keybagPair = EncryptionReader.getKeybag(backupDir, null, null, true);
                    device_info.put("encrypted", keybagPair.getRight());

                    dummyMBDB = null;
                } catch (OutOfMemoryError borkedManifest) {
                    myLoadDialog.appendText("We encountered a problem while reading this backup's encryption status. You can try making a fresh backup in iTunes, or contact us at vendor.example for assistance with this error if you see it repeatedly.\n");
                    LoadingDialog.appendProgress(1);

                    return true;
                }
            }

            try
			{
                // A BadPaddingException returns false after one progress step and leaves the
                // backup untagged, so it is read again on the next run.
                filter.handleBackupLocation(did, backupDir.getAbsolutePath(), device_info, dummyMBDB);
            } catch (BadPaddingException bpe)
			{
                myLoadDialog.appendText("Error decrypting text messages database. We recommend contacting us for information about how to make a fresh backup in iTunes.\n");
                LoadingDialog.appendProgress(1);
                return false;
            }

            LoadingDialog.appendProgress(1);
            myLoadDialog.appendText(res.getString("BACKUP_COMPLETE") + "\n");
            // Only a backup that reaches this point gets the read tag, so any earlier failure
            // leaves it eligible for the next run.
            updateReadBeforeTag(backupDir);
            
            return true;
        } catch (Exception e) {
            myLoadDialog.appendText(res.getString("BACKUP_ERROR"));
            myLoadDialog.appendText("Failure message " + Util.getExceptionMessages(e));

            return false;
        }
    }

    // Manifest.db backups - read the file records from the manifest database.

    private HashMap loadFileData10(File backupDir, BackupFileFilter filter, HashMap device_info, boolean encrypted)
    {
        // Returns the file map that handleFile fills. An exception part way keeps the records
        // already handed over and returns the partial map, never null.
        HashMap retVal = new HashMap();

        HashMap shaToKeys = new HashMap();
        // The shaToKeys map is created up front and stored in the result, so it is present even if
        // reading fails part way.
        retVal.put("shaToKeys", shaToKeys);

        try
        {
            // read info from disk in order to update it and pass it to filter.handleFile.

            MBDB fileManifest = MBDB.readBackupManifest(backupDir);
            // A null manifest is turned into an exception so that it takes the same warning path
            // as a read error.
            if (fileManifest == null) throw new Exception("No manifest in backup");

            // A rebuilt manifest still yields records, but only the intact ones, so the user is
            // warned before iteration starts.
            if (fileManifest instanceof ManifestDBReconstruct) {
                myLoadDialog.appendText("This encrypted backup has a damaged file list. The file list contains individual encryption keys for each file in the backup. We attempted to rebuild the file list with as many of the intact entries from the damaged file list as we can identify. The only information that will be available are for those intact entries.");
            }

            // Null for unencrypted backups, because loadBackup stores the keybag only when the
            // backup is encrypted.
            Keybag maybeKeybag = (Keybag) device_info.get("keybag");

            boolean ok = filter.validateAndInfo(fileManifest, maybeKeybag, backupDir, myLoadDialog);
            // A false validation result aborts before any record is handed to the filter.
            if (!ok) throw new Exception("broken encryption backup");

            for(MBDB.Record r: fileManifest.getRecordList())
            {
                // Records missing a domain or a path are passed over; the on-disk location comes
                // from the record's own backupLocation rather than from hashing.
                if ((r.domain != null) && (r.path != null))
                {
                    filter.handleFile(retVal, r.path, backupDir + File.separator + r.backupLocation(), r.domain, r.getRawDecryptionKey(), new Short(r.flags), maybeKeybag, shaToKeys);
                }
            }
        } catch (Exception e) {
            myLoadDialog.appendText("Error reading iOS 10-12 backup.");
            myLoadDialog.appendText("Error information " + Util.getExceptionMessages(e));
            myLoadDialog.appendText("This likely means that the backup is corrupted.");
            myLoadDialog.appendText(Util.getProductName() + " will try to use the information that it was able to read, but creating a new backup from scratch is suggested.");
            myLoadDialog.appendText("Some photo and other attachments may be missing from message history.");
        }

        return retVal;
    }

    // Manifest.mbdb backups (iOS 4 and 5).

    private HashMap loadFileData45(File backupDir, BackupFileFilter filter, HashMap device_info, boolean encrypted)
    {
        // Walks Manifest.mbdb record by record to build the file map; it returns null only for an
        // empty file and otherwise returns the map, which is partial if parsing stops early or
        // throws.
        HashMap retVal = new HashMap();

        HashMap shaToKeys = new HashMap();
        retVal.put("shaToKeys", shaToKeys);

        try
        {
            String fdPath = backupDir.getAbsolutePath() + File.separator + "Manifest.mbdb";

            byte[] dat = getBytes(fdPath);
            // An empty Manifest.mbdb returns null, which loadBackup reports as a read error.
            if (dat.length == 0) {
                myLoadDialog.appendText(res.getString("BACKUP_4_ERROR"));
                return null;
            }

            // read the mbdb in order and construct the names & sha infos that way.

            int dbOffset = 5 + 1;

            // One digest instance is reused; digest() resets it after each record, so each hash
            // covers only that record's domain-path string.
            MessageDigest md = MessageDigest.getInstance("SHA-1");

            Keybag maybeKeybag = (Keybag) device_info.get("keybag");

            while (dbOffset < dat.length)
            {
                HashMap record = readDBRecord(dat, dbOffset);
                // readDBRecord returns null when a record's fixed-size part would run past the end
                // of the data; the records gathered so far are kept.
                if (record == null) { /* can happen on unexpected end */ return retVal; }

                // The offset advances before anything can skip, so a continue below still moves on
                // to the next record.
                dbOffset = ((Integer) record.get("newIndex")).intValue();

                // build sha1 hash.

                String domain = (String) record.get("domain");
                String phonePath = (String) record.get("path");

                // The stored file name is the SHA-1 of the domain, a hyphen and the path, in
                // UTF-8. %040x pads with zeros because BigInteger drops leading zero bytes: a
                // digest starting 0x00 0x1f would otherwise print as only 38 digits.
                String pathToHash = domain + "-" + phonePath;
                md.update(pathToHash.getBytes("utf-8"));
                String hash = String.format("%040x", new BigInteger(1, md.digest()));
                String filePath = backupDir + File.separator + hash;

                if ((domain == null) || (phonePath == null) || (filePath == null))
                {
                    continue;
                }

                // The key and flags come from readDBRecord and are passed with the keybag, so the
                // filter gets each file's own key data.
                byte[] maybeKey = (byte[]) record.get("key");
                Short maybeFlags = (Short) record.get("flags");

                filter.handleFile(retVal, phonePath, filePath, domain, maybeKey, maybeFlags, maybeKeybag, shaToKeys);
            }
        } catch (Exception e) {
            // A parse failure part way keeps the records already handled, and the partial map is
            // returned after these warnings.
            myLoadDialog.appendText("Error reading iOS4 or iOS5 backup.");
            myLoadDialog.appendText("This likely means that the backup is corrupted.");
            myLoadDialog.appendText(Util.getProductName() + " will try to use the information that it was able to read, but creating a new backup from scratch is suggested.");
            myLoadDialog.appendText("Some photo and other attachments may be missing from message history.");
        }

        return retVal;
    }

    // reads one Manifest.mbdb record starting at dbOffset; "newIndex" holds the offset of the next record.

    private HashMap readDBRecord(byte[] dat, int dbOffset)
    {
        // Each variable field is a two-byte big-endian length followed by that many bytes, so the
        // offset advances by two plus the body length. For example, length bytes 0x00 0x05 advance
        // it by 7, while 0xFF 0xFF (empty) advance it by only 2. Each body is read once as text
        // and once raw to learn its length.
        String domain = lv(dat, dbOffset);
        dbOffset = dbOffset + 2 + lv2(dat, dbOffset).length;

        String path = lv(dat, dbOffset);
        dbOffset = dbOffset + 2 + lv2(dat, dbOffset).length;

        String linkTarget = lv(dat, dbOffset);
        dbOffset = dbOffset + 2 + lv2(dat, dbOffset).length;

        String dataHash = lv(dat, dbOffset);
        dbOffset = dbOffset + 2 + lv2(dat, dbOffset).length;

        // This field's raw bytes are what the record returns under "key".
        byte[] unknown1 = lv2(dat, dbOffset);
        dbOffset = dbOffset + 2 + unknown1.length;

        // skip the fixed-size fields up to the flags byte
        dbOffset = dbOffset + 38;

        // Guards the flags and property-count reads; a truncated variable field earlier would
        // instead throw an index exception, which loadFileData45 catches.
        if (dbOffset >= dat.length) { return null; }

        byte flags = dat[dbOffset];
        dbOffset = dbOffset + 1;

        byte propCount = dat[dbOffset];
        dbOffset = dbOffset + 1;

        // Property name and value pairs are only stepped over; their contents are not kept.
        for(int i = 0; i < propCount; i++)
        {
            String name = lv(dat, dbOffset);
            dbOffset = dbOffset + 2 + lv2(dat, dbOffset).length;

            String value = lv(dat, dbOffset);
            dbOffset = dbOffset + 2 + lv2(dat, dbOffset).length;
        }

        HashMap goodStuff = new HashMap();

        if (domain != null) { goodStuff.put("domain", domain); }
        if (path != null) { goodStuff.put("path", path); }
        if (unknown1 != null) { goodStuff.put("key", unknown1); }
        if (unknown1 != null) { goodStuff.put("flags", new Short((short) flags)); }

        // newIndex is the offset just past this record, where the caller resumes.
        goodStuff.put("newIndex", new Integer(dbOffset));

        return goodStuff;
    }


    // ios4 file manifest.

    private HashMap loadFileData4(File backupDir, BackupFileFilter filter)
    {
        // Pairs Manifest.mbdx index entries with records in Manifest.mbdb; it returns null if
        // either file is empty or any exception occurs.
        HashMap retVal = new HashMap();
        try
        {
            byte[] ndx = getBytes(backupDir.getAbsolutePath() + File.separator + "Manifest.mbdx");
            byte[] dat = getBytes(backupDir.getAbsolutePath() + File.separator + "Manifest.mbdb");

            if ((ndx.length == 0) || (dat.length == 0)) {
                myLoadDialog.appendText(res.getString("BACKUP_4_ERROR"));
                return null;
            }

            // Index entries start at byte 10, and mbdb records are addressed relative to byte 5.
            int ndxOffset = 10;
            int datOffset = 5;

            // Each index entry is 26 bytes: a 20-byte hash, a 4-byte big-endian record offset and
            // 2 more bytes that are skipped. The test ndxOffset + 25 < length requires a whole
            // entry: with a 36-byte index, offset 10 passes (35 < 36) and the next offset 36 fails
            // (61 < 36), giving one entry.
            while ((ndxOffset + 25 < ndx.length))
            {
                // The 20 index bytes become the 40-digit hex name of the stored file.
                String sha = hexcpy(ndx, ndxOffset);
                ndxOffset += 20;
                byte[] lenBytes = new byte[4];
                System.arraycopy(ndx, ndxOffset, lenBytes, 0, 4);
                ByteBuffer lenBuff = ByteBuffer.wrap(lenBytes);
                // ByteBuffer reads big-endian by default, which matches the index layout.
                int i = lenBuff.getInt();
                ndxOffset += 6;

                String fileName = backupDir + File.separator + sha;
                File file = new File(fileName);
                // Entries whose hashed file is absent on disk are skipped.
                if (!file.exists()) {
                    continue;
                }

                // The record starts one byte past datOffset + i, that is at 6 + i; its first field
                // is the domain and the next is the device path.
                int ptrOffset = datOffset + i + 1;
                String domain = lv(dat, ptrOffset);
                ptrOffset = ptrOffset + 2 + lv2(dat, ptrOffset).length;

                String used = lv(dat, ptrOffset);

                // These records carry no key, flags or keybag, so the filter gets nulls for them.
                filter.handleFile(retVal, used, fileName, domain, null, null, null, null);
            }
        }
        catch (Exception e)
        {
            // The error goes to both the dialog and standard error, and the whole read returns
            // null.
            myLoadDialog.appendText("Error reading ios4 data in directory " + backupDir);
            System.err.println("Error reading ios4 data in directory " + backupDir + "\n" + e + ": " + e.getMessage());
            e.printStackTrace(System.err);

            return null;
        }

        return retVal;
    }

    // load files listed as starting with hash in backup directory.

    private static HashMap loadFileData3(File backupDir, BackupFileFilter filter, NSDictionary manifest)
    throws Exception
    {
        // Builds a file map from the .mdinfo files in the backup folder, each naming a device path
        // for the .mddata file beside it. A file that fails to parse is printed and skipped, while
        // errors reading the manifest itself propagate to the caller.
        HashMap retVal = new HashMap();

        File files[] = backupDir.listFiles();

        NSDictionary filesDict = null;
        // The Files dictionary from Manifest.plist's nested Data plist is loaded only when the
        // filter wants domains; it can then override each file's domain.
        if ((manifest != null) && filter.handleFileWithDomain())
        {
            NSData dataDict = (NSData) manifest.objectForKey("Data");
            if (dataDict != null)
            {
                // The Data value is a serialized property list, so it is parsed from its bytes.
                NSDictionary data = (NSDictionary) PropertyListParser.parse(dataDict.bytes());
                if (data != null)
                {
                    NSDictionary apps = (NSDictionary) data.objectForKey("Applications");
                    filesDict = (NSDictionary) data.objectForKey("Files");
                }
            }
        }

        for(int i = 0; i < files.length; i++)
        {
            try
            {
                // read info from disk in order to update it and pass it to filter.handleFile.

                File file = files[i];

                String extension = getExtension(file);
                // getExtension includes the dot, so the comparison is against ".mdinfo"; all other
                // files, including the .mddata files, are skipped here.
                if ((extension == null) || !extension.equals(".mdinfo")) continue;

                NSObject infoO = PropertyListParser.parse(file);

                String domainString;
                String pathString;

                if(infoO instanceof NSDictionary) {
                    NSDictionary info = (NSDictionary) infoO;

                    if (info == null) continue;
                    NSData metadataNS = (NSData) info.objectForKey("Metadata");
                    if (metadataNS == null) continue;

                    // Metadata is itself a serialized property list stored as data, so it is
                    // parsed a second time.
                    NSDictionary metadata = (NSDictionary) PropertyListParser.parse(metadataNS.bytes());

                    // load the metadata info.

                    NSString pathNS = (NSString) metadata.objectForKey("Path");
                    if (pathNS == null) continue;
                    pathString = pathNS.toString();

                    NSString domain = (NSString) metadata.objectForKey("Domain");
                    if (filter.handleFileWithDomain() && (filesDict != null))
                    {
                        // The .mdinfo base name, for example abc for abc.mdinfo, is the key into
                        // the Files dictionary; a domain found there replaces the Metadata domain.
                        String fileName = dropPathAndExtension(file);
                        NSDictionary nfo = (NSDictionary) filesDict.objectForKey(fileName);
                        if (nfo != null) domain = (NSString) nfo.objectForKey("Domain");
                    }
                    domainString = (domain == null) ? null : domain.toString();
                } else {
                    // A .mdinfo file that is not a dictionary is accepted only for one fixed
                    // hashed name, which maps to a fixed domain and path; any other name throws
                    // and is skipped by the catch below.
                    String name = FilenameUtils.getBaseName(file.getName());
                    if ((name != null) && name.equals("3d0d7e5fb2ce288813306e4d4636395e047a3d28")) {
                        domainString = "HomeDomain";
                        pathString = "Library/SMS/sms.db";
                    } else {
                        throw new RuntimeException("dont know, skip");
                    }
                }

                // The path handed over is the .mddata sibling by canonical path, so /b/abc.mdinfo
                // becomes /b/abc.mddata; its existence is not checked here.
                filter.handleFile(retVal, pathString, changeExtension(file, "mddata"), domainString, null, null, null, null);
            } catch (Exception e) {
                // whoops.
                System.err.println(e);
                e.printStackTrace();
            }
        }

        return retVal;
    }

    // read the device info of a backup and show it in the loading dialog.

    private HashMap dialogDeviceInfo(String infoPath, BackupFileFilter filter)
    throws Exception
    {
        // Gathers device details with fallbacks: Info.plist first, Status.plist for the date,
        // Manifest.plist's Lockdown dictionary for any missing or empty field, and finally
        // built-in defaults. The date falls back further to Info.plist's modification time, or 0
        // when that file is missing. The result also labels the loading dialog.
        File infoFile = new File(infoPath);
        String location = infoFile.getParent();

        NSDictionary info = null;
        try
        {
            info = (NSDictionary) PropertyListParser.parse(infoFile);
            // A parse that yields null is treated like a missing file, so the lookups below still
            // run on an empty dictionary.
            if (info == null) info = new NSDictionary();
        }
        catch (Exception e)
        {
            // A missing or unparseable Info.plist is reported but not fatal; every field then
            // comes from the fallbacks.
            myLoadDialog.appendText(res.getString("BACKUP_NO_INFO"));
            info = new NSDictionary();
        }

        NSString name = (NSString) info.objectForKey("Device Name");
        NSString version = (NSString) info.objectForKey("Product Version");
        NSString udid = (NSString) info.objectForKey("Unique Identifier");
        NSString productType = (NSString) info.objectForKey("Product Type");
        NSString phoneNumber = (NSString) info.objectForKey("Phone Number");
        NSString displayName = (NSString) info.objectForKey("Display Name");

        long lastModified;

        boolean haveDate = false;
        lastModified = 0;

        if (haveDate == false)
        {
            // Only an NSDate value is accepted; a string or number under this key leaves the date
            // unset.
            NSObject lastBackupObj = info.objectForKey("Last Backup Date");
            if ((lastBackupObj != null) && (lastBackupObj instanceof NSDate))
            {
                NSDate lastBackup = (NSDate) lastBackupObj;
                lastModified = lastBackup.getDate().getTime();
                haveDate = true;
            }
        }

        // The parsed dictionary is dropped once its values have been copied out.
        info = null;

        // status.plist contains the date of the backup.
        if (haveDate == false)
        {
            try
            {
                File status = new File(location, "Status.plist");
                // Any failure here, such as a missing Status.plist or a wrong value type, is
                // swallowed and leaves haveDate unchanged.
                NSDictionary sPlist = (NSDictionary) PropertyListParser.parse(status);
                NSDate backupDate = (NSDate) sPlist.objectForKey("Date");

                if (backupDate != null)
                {
                    lastModified = backupDate.getDate().getTime();
                    haveDate = true;
                }
            } catch(Throwable e) { }
        }

        try
        {
            // Manifest.plist is parsed only when some field is still missing or empty; phoneNumber
            // and displayName are never filled from it.
            if ((udid == null) || (udid.toString().length() == 0) || !haveDate ||
                (productType == null) || (productType.toString().length() == 0) ||
                (name == null) || (name.toString().length() == 0) ||
                (version == null) || (version.toString().length() == 0)
            )
            {
                File manifest = new File(location, "Manifest.plist");
                NSDictionary mPlist = ManifestPLReader.parseManifest(manifest);

                // Manifest.plist's Date is used only if neither earlier source supplied one.
                if (haveDate == false)
                {
                    NSDate backupDate = (NSDate) mPlist.objectForKey("Date");
                    if (backupDate != null)
                    {
                        lastModified = backupDate.getDate().getTime();
                        haveDate = true;
                    }
                }

                NSDictionary lockdown = (NSDictionary) mPlist.objectForKey("Lockdown");

                if (lockdown != null) {
                    // Each Lockdown value fills only a field that is still missing or empty, so
                    // Info.plist values take priority.
                    if ((udid == null) || (udid.toString().length() == 0)) udid = (NSString) lockdown.objectForKey("UniqueDeviceID");
                    if ((productType == null) || (productType.toString().length() == 0)) productType = (NSString) lockdown.objectForKey("ProductType");
                    if ((name == null) || (name.toString().length() == 0)) name = (NSString) lockdown.objectForKey("DeviceName");
                    if ((version == null) || (version.toString().length() == 0)) version = (NSString) lockdown.objectForKey("ProductVersion");
                }
            }
        }
        catch(Throwable e) { }

        if (haveDate == false)
        {
            // The file's modification time is the last resort for the date.
            if (infoFile.exists()) lastModified = infoFile.lastModified();
            else lastModified = 0;
        }

		// For the SCAVENGER kind and the other listed kind, a non-empty Display Name replaces the
		// device name.
		switch(Kind.softwareKind) {
			case SCAVENGER:
			case WHATSAPP:
				// use the display name as the device name when present.
				if (displayName != null)
				{
					String dn = displayName.toString();
					if (dn.length() > 0) name = displayName;
				}
				break;
			default:
				break;
		}

		// These defaults make every field used below non-null, so the toString calls cannot fail.
		if (phoneNumber == null) phoneNumber = new NSString("");
		if (name == null) name = new NSString("Unknown Device");
		if (version == null) version = new NSString("Unknown Version");
		if (udid == null) udid = new NSString("missing_udid");
		if (productType == null) productType = new NSString("unknown");

        String dateString = DateFormat.getDateInstance().format(new Date(lastModified));
        String infoString = name + ": " + dateString + " (" + version + ")";

        // The same name, date and version summary goes to both the log and the device label.
        myLoadDialog.appendText(res.getString("BACKUP_LOADING") + " " + infoString + "...");
        LoadingDialog.setDeviceLabel(res.getString("LOADING_LOADING") + " " + infoString);

        HashMap deviceInfo = new HashMap();

        deviceInfo.put("name", name.toString());
        deviceInfo.put("version", version.toString());
        // The udid is upper-cased, so IDs that differ only in letter case map to the same device.
        deviceInfo.put("udid", udid.toString().toUpperCase());
        deviceInfo.put("datelong", new Long(lastModified));
        deviceInfo.put("type", productType.toString());
        deviceInfo.put("number", phoneNumber.toString());
        
        // displayName is stored only when present, so readers must allow the key to be absent.
        if (displayName != null) {
            deviceInfo.put("displayName", displayName.toString());
        }

        return deviceInfo;
    }

    // where to look for backups.

    public static String[] getBackupPaths()
    {
        // Any os.name containing "Mac" or "mac" uses the macOS folders; every other system uses
        // the Windows ones.
        String os = System.getProperty("os.name");
        if (os.contains("Mac") || os.contains("mac")) {
            return getMacBackupPaths();
        } else {
            return getWinBackupPaths();
        }
    }

    // the default backup paths should contain our backups. But we might have limited access! Check and let the caller know.

    public static boolean needsMojaveInstructions() {
        // True only on a Mac whose default backup folder exists but cannot be read, which is the
        // one case where getMacBackupPaths returns an empty array.
        return Util.IS_MAC && (getMacBackupPaths().length == 0);
    }

    /**
     * Opens a window of bundled HTML instructions for granting disk access, but only when
     * needsMojaveInstructions is true and the parent shell is usable. The window is built inside
     * Display.asyncExec, so it is created later on the UI thread and this method returns at once.
     */
    public static void dialogMojavePermissions(Shell parent) {
        // if we need it, show a full-detail instructions window explaining the issue in detail.

        if ((needsMojaveInstructions() == false) || (parent == null) || parent.isDisposed()) return;

        // A shell whose display is null gets no window.
        Display display = parent.getDisplay();
        if (display == null) return;

        final Shell parentFinal = parent;
        final Display displayFinal = display;

        display.asyncExec(new Runnable() {
            public void run()
            {
                Shell mojavePermShell = new Shell(parentFinal);

                // Requests a 1052 by 752 window; Util.calculateWindowLocation returns the
                // rectangle actually used.
                Rectangle attemptedSize = Util.calculateWindowLocation(parentFinal, displayFinal, 1052, 752);

                mojavePermShell.setSize(attemptedSize.width, attemptedSize.height);
                mojavePermShell.setImages(Main.icons);
                mojavePermShell.setText("Getting Started");

                GridLayout gridLayout = new GridLayout();
                gridLayout.numColumns = 1;
                mojavePermShell.setLayout(gridLayout);

                Browser browser = Splitter.getBrowser(mojavePermShell);
                
                // Links containing x-apple.systempreferences are cancelled in the embedded browser
                // and handed to Util.openURLInBrowser instead; any other link loads inside the
                // window.
                browser.addLocationListener(new LocationAdapter()       // needed to catch & redirect all links
                    {
                        public void changing (LocationEvent levt)
                        {
                            // Location changes that carry no URL are left alone.
                            if (levt.location == null) {
                                return;
                            }
                            
                            if (levt.location.contains("x-apple.systempreferences")) {
                            	levt.doit = false;
                                Util.openURLInBrowser(levt.location);
                            }
                        }
                    }
                );
                // no right-click menu in this window.
                browser.addListener(SWT.MenuDetect, new Listener() {
                    public void handleEvent(Event event) {
                        // Setting doit to false cancels the context menu.
                        event.doit = false;
                    }
                });
                // The page is a bundled HTML resource resolved through Util.getHTMLResURL.
                String url = Util.getHTMLResURL("res/col_apps/mojave_permissions.html");
                browser.setUrl(url);

                // FILL alignment plus grabbing excess space makes the browser fill the
                // single-column layout as the window resizes.
                GridData data = new GridData();
                data.grabExcessVerticalSpace = true;
                data.grabExcessHorizontalSpace = true;
                data.verticalAlignment = SWT.FILL;
                data.horizontalAlignment = SWT.FILL;
                browser.setLayoutData(data);

                mojavePermShell.layout();
                mojavePermShell.open();
            }
        }
        );
    }

    private static String[] getMacBackupPaths()
    {
        // The default folder under the user's Library is returned whether or not it exists; a
        // missing folder is later reported as having no backups.
        String onlyOne = System.getProperty("user.home") + File.separator +  "Library" + File.separator + "Application Support" + File.separator + "MobileSync" + File.separator + "Backup";

        File mojaveCheckFile = new File(onlyOne);
        // Only an existing but unreadable folder yields the empty array, which
        // needsMojaveInstructions relies on.
        if (mojaveCheckFile.exists() && !mojaveCheckFile.canRead()) {
            // folder exists and doesn't allow us to read backups - permissions missing.
            // no paths

            return new String[0];
        }

        String iMazingBackups = System.getProperty("user.home") + File.separator + "Library" + File.separator + "Application Support" + File.separator + "iMazing" + File.separator + "Backups";
        // A second app's backup folder is added only when it exists.
        if ((new File(iMazingBackups)).exists()) {
            return new String[] {onlyOne, iMazingBackups};
        }
        return new String[] {onlyOne};
    }

    // where to put the Media folder and look for other "iphone info" files.

    private static String getMac16InfoPath()
    {
        // Returns a fixed folder under the user's Library; nothing here creates it.
        return System.getProperty("user.home") + File.separator + "Library" + File.separator + "DecipherMedia";
    }

    private static String[] getWinBackupPaths()
    {
        // Both candidates are returned without checking existence; loadBackups reports a missing
        // one as having no backups.
        String normalDownloadVersion = PDB.getAppDir() + "\\Apple Computer\\MobileSync\\Backup";
        String windowsStoreDownloadVersion = PDB.getUserProfileDir() + "\\Apple\\MobileSync\\Backup";

        return new String[] { normalDownloadVersion, windowsStoreDownloadVersion };
    }

    // exclude subfolders that we know we don't support.

    public static boolean shouldSkipAsBackup(String folderName)
    {
        // Matches the marker anywhere in the name; a null name is not skipped.
        return ((folderName != null) && folderName.contains("iMazing.Versions"));
    }

    // iMazing backups carry a home screen image and a DDNABackup.plist.

    public static boolean isImazingBackup(File backupFolder)
    {
        File imazingHomeScreen = new File(backupFolder, "homeScreen.png");
        File imazingInfo = new File(backupFolder, "DDNABackup.plist");
        if ((imazingHomeScreen != null) && imazingHomeScreen.exists()
                && (imazingInfo != null) && imazingInfo.exists()) {
            return true;
        }

        return false;
    }

    public static boolean inImazingFolder(String path)
    {
        // A plain substring test with forward slashes, so a path written with backslashes does not
        // match.
        return (path != null) && path.contains("iMazing/Backups");
    }

    // other general utility functions.

    public static String getExtension(File f)
    {
        String name;
        // Falls back to the raw path if canonical resolution throws an IOException.
        try { name = f.getCanonicalPath(); } catch (IOException e) { name = f.getPath(); }

        String retVal = FilenameUtils.getExtension(name);
        // The dot is added back, so abc.mdinfo gives ".mdinfo" and a name without an extension
        // gives "" rather than ".".
        if ((retVal != null) && retVal.length() > 0) return "." + retVal;
        return "";
    }

    public static String dropPathAndExtension(File f)
    {
        String name = f.getName();
        // Drops only the last extension from the bare name: abc.tar.gz gives abc.tar.
        return FilenameUtils.removeExtension(name);
    }

    private static String changeExtension(File f, String newExtension)
    throws IOException
    {
        // The canonical path makes the result absolute; it throws IOException if resolution fails.
        String name = f.getCanonicalPath();
        return changeExtension(name, newExtension);
    }

    public static String changeExtension(String name, String newExtension)
    {
        // Replaces only the last extension, or appends one when there is none: /b/abc.mdinfo with
        // mddata gives /b/abc.mddata, and /b/abc gives the same.
        String without = FilenameUtils.removeExtension(name);
        return without + "." + newExtension;
    }

    // get bytes. It's such a common operation it should be moved to util.

    public static byte[] getBytes(String pathname)
    throws IOException
    {
        File f = new File(pathname);

        // try-with-resources closes the stream on both return and exception.
        try (FileInputStream fis = new FileInputStream(f))
        {
            // The array is sized from the file length read at open time; files over
            // Integer.MAX_VALUE bytes are rejected because a Java array cannot hold them.
            long fileLength = f.length();
            if (fileLength > Integer.MAX_VALUE)
            {
                throw new IOException("File " + pathname + " is too large to store into an array.");
            }

            byte[] retVal = new byte[(int) fileLength];
            int offset = 0;
            while (offset < retVal.length)
            {
                // > 0 and not -1 as we're supposed to wait for blocking reads. But just in case...
                int amountRead = fis.read(retVal, offset, retVal.length - offset);
                // If the file ends early, the loop stops and the unread tail of the array stays
                // zero-filled.
                if (amountRead <= 0) break;
                offset += amountRead;
            }

            return retVal;
        }
    }


    private static String hexcpy(byte[] data, int offset)
    {
        // Renders 20 bytes from offset as 40 lowercase hex digits, so offset + 20 must not exceed
        // the array length. The shift and mask strip sign extension: byte 0xAB (-85) gives high
        // nibble 10, which becomes 'a', and low nibble 11, which becomes 'b'.
        char[] arr = new char[20 * 2];
        for(int i = 0; i < 20; i++)
        {
            byte b = data[i + offset];
            arr[i * 2] = toHex((b >> 4) & 0x0f);
            arr[i * 2 + 1] = toHex(b & 0x0f);
        }

        return new String(arr);
    }

    private static char toHex(int i)
    {
        // Maps 0 to 9 to '0' to '9' and 10 to 15 to 'a' to 'f'; for example, 12 gives 'a' + 2 =
        // 'c'.
        if (i < 10) return (char) ('0' + i);
        return (char) ('a' + i - 10);
    }

    private static String lv(byte[] dat, int ptrOffset)
    {
        byte[] bytes = lv2(dat, ptrOffset);
        // Bodies are decoded as UTF-8, and an empty body gives an empty string.
        String s = new String(bytes, StandardCharsets.UTF_8);
        return s;
    }

    private static byte[] lv2(byte[] dat, int ptrOffset)
    {
        // Reads a two-byte big-endian length at ptrOffset and copies that many following bytes.
        // The length sits in the low half of a four-byte buffer with zero high bytes, so getInt
        // yields an unsigned 0 to 65535: bytes 0x01 0x02 give 258. Lengths 0xFFFF and 0 both
        // return an empty array.
        byte[] lenBytes = new byte[4];
        lenBytes[0] = 0;
        lenBytes[1] = 0;
        lenBytes[2] = dat[ptrOffset];
        ptrOffset++;
        lenBytes[3] = dat[ptrOffset];
        ptrOffset++;
        if ((lenBytes[2] == (byte) 0xff) && (lenBytes[3] == (byte) 0xff)) return new byte[0];
        if ((lenBytes[2] == (byte) 0) && (lenBytes[3] == (byte) 0)) return new byte[0];
        ByteBuffer buff = ByteBuffer.wrap(lenBytes);
        int sz = buff.getInt();
        byte[] bytes = new byte[sz];
        // Copies from just past the length bytes; a length running past the end of the data throws
        // ArrayIndexOutOfBoundsException.
        for(int i = 0; i < sz; i++) bytes[i] = dat[ptrOffset + i];
        return bytes;
    }

    // checks for files that mark a folder as an iOS backup.

    private static boolean isABackup(File backupDir)
    {
        // Any one of these six marker files is enough, and they are checked before the
        // product-kind rules.
        if ((new File(backupDir, "Manifest.plist")).exists()) return true;
        if ((new File(backupDir, "Status.plist")).exists()) return true;

        if ((new File(backupDir, "Manifest.mbdb")).exists()) return true;
        if ((new File(backupDir, "Manifest.db")).exists()) return true;
        if ((new File(backupDir, "Info.plist")).exists()) return true;
        if ((new File(backupDir, "Manifest.mbdx")).exists()) return true;

		// throw out a positive for ones we need it for.

		switch(Kind.softwareKind) {
			// The SCAVENGER kind accepts any folder that reaches this point.
			case SCAVENGER:
                return true;
			case WHATSAPP:
                MBDB.Record db;

                // For this kind, a folder without markers still counts when a raw search finds a
                // chat database under either of two domain and path pairs.
                db = ScavengerSummary.searchRawFiles(backupDir, "AppDomainGroup-group.net.whatsapp.WhatsApp.shared", "ChatStorage.sqlite");
                if (db != null) return true;
                db = ScavengerSummary.searchRawFiles(backupDir, "AppDomain-net.whatsapp.WhatsApp", "Documents/ChatStorage.sqlite");
                if (db != null) return true;
                break;
			default:
				break;
		}

        return false;
    }

    private static String getAccessMessage(String forAccess) {
        // Builds the instruction text with the given subject inserted, naming the product as the
        // app to add to Full Disk Access.
        StringBuilder sb = new StringBuilder();

        sb.append("Apple requires you to grant access to read ");
        sb.append(forAccess);
        sb.append(" in your macOS System Preferences. This is a new security feature in macOS Mojave and Catalina required by Apple for all apps. See instructions in the dialog window that opened, or:\n");
        sb.append(" * Go to System Preferences > Security & Privacy > Privacy.\n");
        sb.append(" * Select \"Full Disk Access\" from the list.\n");
        sb.append(" * Add ");
        sb.append(Util.getProductName());
        sb.append(" to the apps allowed full disk access.\n");

        return sb.toString();
    }
}
