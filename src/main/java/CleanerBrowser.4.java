import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSDictionary;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressListener;

public class CleanerBrowser extends BrowserUI implements LocationListener, Reloadable, ProgressListener {

    public static boolean MERGE_IN_ACTIVITY = false;
    
    protected String workingDeviceUDID;
    
    /**How many files have been processed so far*/
    protected long _numFilesProcessed;
    /**Total number of files, used for the progress bars*/
    protected long _numTotalFiles;

    private static final boolean CHECK_DUPLICATE_ENTRIES = MBDB.CHECK_PROPS_PARSE || MBDB.TRY_TO_PICKUP;
    private static final boolean CHECK_DUPLICATE_IDS = MBDB.CHECK_PROPS_PARSE || MBDB.TRY_TO_PICKUP;
    
    private static boolean BIG_IMAGE_CRAWL = false;
    
    public static boolean FIX_MANIFEST_BUG = false;

    /**Builds the repaired backup from the original one: fixes encryption problems, adds missing records
     * and links, replaces or drops the backed-up files.*/
    private void linkAllExistingFiles(MBDB mbdb, CopyCache copyCache) {
        try {
            updateCleanStatusText("Repairing issues and creating a new backup from the corrupted backup.", false);
            mainThreadBrowserExec("$('#savings_detail').addClass('list-group');");
            PrintStream pw = copyCache.openLoggingWriter();
            StringBuilder sb = new StringBuilder();
            int sbContentsCount = 0;
            final int sbContentsMax = 0;
            boolean warningShown = false;
            boolean notAllowedFilesShown = false;
            boolean searchingOtherBackupsShown = false;
            Keybag keybag = null;
            boolean encrypted = false;
            File bkOriginalBackupFolder = copyCache.getOriginalBKFolder();
            writeRepairLog(pw, (mbdb != null ? (mbdb.getClass() + " " + mbdb.isFromSnapshot) : "null mbdb?"));
            try {
                if(BackupLoader.isImazingBackup(bkOriginalBackupFolder)) {
                    writeRepairLog(pw, "iMazing backup");
                }
            } catch(Throwable thr) {}
            
            boolean canCheckDec = Keybag.canCheckCryptoKeysWithoutSettings();
            if(canCheckDec) {
                File bk = copyCache.getOriginalBKFolder();
                writeRepairLog(pw, "folder: " + bk.getAbsolutePath());
                writeRepairLog(pw, copyCache.getNewBKFolder().getName());
                String prompt = "In order to do some more advanced encryption-key checking, we will need your backup password.\n" +
                "This is the password you type into iTunes when trying to restore the backup.\nThis password remains on your computer and is never transmitted anywhere.";
                String cancelText = "If you prefer to skip this check, please press cancel.";
                org.apache.commons.lang3.tuple.Pair<Keybag, Boolean> kbe = EncryptionReader.getKeybag(bk, prompt, cancelText);
                keybag = kbe.getLeft();
                encrypted = kbe.getRight();
                writeRepairLog(pw, "encrypted? " + encrypted + " have keybag? " + (keybag != null));
            } else {
                encrypted = EncryptionReader.isBackupEncrypted(copyCache.getOriginalBKFolder());
                if(!canCheckDec && encrypted) {
                    mainThreadBrowserExec("$('#jdk6_mac').show();");
                    writeRepairLog(pw, "unable to decrypt backup jdk6 mac");
                }
            }

            NSDictionary appDomains = null;
            boolean doAppDomainCheck = appDomains != null;
            ArrayList<String> missingDomains;
            if(appDomains == null) {
                missingDomains = null;
            } else {
                missingDomains = new ArrayList<String>();
            }
            ArrayList<MBDB.Record> toFind = new ArrayList<MBDB.Record>();
            boolean hasSnapshot = copyCache.originalHasSnapshot();
            writeRepairLog(pw, "has snapshot? " + hasSnapshot);
            if(!encrypted && mbdb instanceof ManifestDB && mbdb.isEncryptedManifestDB() && !hasSnapshot) {
                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Removing leftover encryption information from unencrypted backup.</li>');");
                ManifestDB db = (ManifestDB) mbdb;
                //start from a fresh manifest so no encryption information is carried over
                mbdb = null;
                mbdb = new ManifestDB();
                HashSet<Long> idents = mbdb.getUsedIdents();
                
                for(MBDB.Record ro : db.getRecordList()) {
                    ManifestDB.Record r = (ManifestDB.Record) ro;
                    if(r.domain == null || r.path == null || r.domain.equals("KeychainDomain")) {
                        continue;
                    }
                    if(r.dbflags == 2) {
                        MBDB.Record newR =  mbdb.newRecord(r.domain, r.path, r.path.length() == 0);
                        mbdb.addFakeRecord(newR, idents);
                    } else if(r.dbflags == 1) {
                        MBDB.Record newR =  mbdb.newRecord(r.domain, r.path);
                        mbdb.addFakeRecord(newR, idents);
                    }
                }
                
                writeRepairLog(pw, "writeDB");
                mbdb.writeDB(new File(copyCache.getNewBKFolder(), mbdb.getProperFilename()), pw);
            }
            
            if(encrypted && (keybag != null) && (mbdb instanceof ManifestDB)) {
                ManifestDB fileManifest = (ManifestDB) mbdb;
                ArrayList<String> justByPath = EncryptionReader.getPasswords(copyCache.getOriginalBKFolder().getAbsolutePath(), null);
                String passwordItShouldBe = justByPath.size() > 0 ? justByPath.get(0) : null;
                if(passwordItShouldBe == null || !fileManifest.verifyPasswordHash(passwordItShouldBe)) {
                    writeRepairLog(pw, "prev password fix needed");
                    String correctMBDBPassword = null;
                    if(workingDeviceUDID != null) {
                        ArrayList<String> passwordsToTry = EncryptionReader.getPasswords(null, workingDeviceUDID);
                        for(String s : passwordsToTry) {
                            if(fileManifest.verifyPasswordHash(s)) {
                                correctMBDBPassword = s;
                                break;
                            }
                        }
                    }
                    if(correctMBDBPassword == null) {
                        String prompt = "We've detected a recent password change that didn't change the password completely.\n" +
                        "In order to repair the backup, please enter the previous backup password.";
                        while(true) {
                            String newPassword = EncryptionReader.getPasswordOrNull(prompt, "Pressing cancel will skip this needed repair.", null);
                            if(newPassword == null) {
                                break;
                            } else if(fileManifest.verifyPasswordHash(newPassword)) {
                                correctMBDBPassword = newPassword;
                                break;
                            } else {
                                prompt = "Incorrect previous password, please try again.";
                            }
                        }
                    }
                    if(correctMBDBPassword != null) {
                        writeRepairLog(pw, "performing previous password fix");
                        mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Correcting bug from encryption password change.</li>');");
                        fileManifest.changePassword(correctMBDBPassword, passwordItShouldBe);
                        MBDB.Record r = fileManifest.newRecord("HomeDomain", "Library/TruthLicense.plist");
                        fileManifest.addFakeRecord(r, fileManifest.getUsedIdents());
                        writeRepairLog(pw, "writeDB");
                        fileManifest.writeDB(new File(copyCache.getNewBKFolder(), fileManifest.getProperFilename()), pw);
                    } else {
                        writeRepairLog(pw, "skipped needed previous password fix");
                    }
                }
            }
            if(!encrypted) {
                HashSet<Long> idents = mbdb.getUsedIdents();
                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Looking for missing camera-roll photos</li>');");
                insertRecordsForCameraRoll(mbdb, copyCache, idents, pw);
                if(BIG_IMAGE_CRAWL) {
                    MBDB filteredPhotos = MBDB.createBlankManifest(copyCache.getOriginalBKFolder());
                    ArrayList<MBDB.Record> list = filteredPhotos.getRecordList();
                    for(MBDB.Record r : mbdb.getRecordList()) {
                        if(MBDB.equalOrBothNull(r.domain, "CameraRollDomain") && r.isBackedUpFile() && r.path != null && r.path.startsWith("Media/DCIM")) {
                            list.add(r);
                        }
                    }
                    int i = 100;
                    boolean foundInPrevRun = false;
                    for(; i < 140 || foundInPrevRun; ++i) {
                        updateCleanStatusText("Searching for possible camera files (" + (i) + " of 140)", true);
                        foundInPrevRun = searchForPhotosInRoll(i + "APPLE", 0, filteredPhotos, mbdb, copyCache, idents);
                    }
                    
                    foundInPrevRun = true;
                    for(; foundInPrevRun; ++i) {
                        updateCleanStatusText("Searching for additional possible camera files " + i, true);
                        foundInPrevRun = searchForPhotosInRoll(i + "APPLE", 0, filteredPhotos, mbdb, copyCache, idents);
                    }
                }
                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding SMS history</li>');");
                insertRecordsForSMSAttachments(mbdb, copyCache, idents, pw);
                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding Notes database</li>');");
                insertRecordsForNotes(mbdb, copyCache, idents, pw);
                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding contacts</li>');");
                insertRecordsForContacts(mbdb, copyCache, idents, pw);
                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding calendars</li>');");
                insertRecordsForCalendar(mbdb, copyCache, idents, pw);
                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding Safari bookmarks</li>');");
                insertRecordsForSafariBookmarks(mbdb, copyCache, idents, pw);
                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding Voicemails</li>');");
                insertRecordsForVoicemail(mbdb, copyCache, idents, pw);
                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding Voice Memos</li>');");
                insertRecordsForVoiceMemos(mbdb, copyCache, idents, pw);
                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding WhatsApp files, if they exist.</li>');");
                insertRecordsForWhatsApp(mbdb, copyCache, idents, pw);
                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding Photo Vault files, if they exist.</li>');");
                insertRecordsForPhotoVault(mbdb, copyCache, idents, pw);
                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding Viber files, if they exist.</li>');");
                insertRecordsForViber(mbdb, copyCache, idents, pw);
                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding common settings, if they exist.</li>');");
                if(checkMimeTypeAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord("HomeDomain", "Library/SpringBoard/IconState.plist"), new String[]{"application/xml", "application/x-bplist"}, pw)) {
                    writeRepairLog(pw, "found homescreen layout");
                }
                writeRepairLog(pw, "writeDB");
                mbdb.writeDB(new File(copyCache.getNewBKFolder(), mbdb.getProperFilename()), pw);
            }
            
            if(MERGE_IN_ACTIVITY) {
                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">MERGING IN ACTIVITY</li>');");
                HashSet<Long> idents = mbdb.getUsedIdents();
                File ACTIVITY_FOLDER = new File(copyCache.getOriginalBKFolder().getParentFile(), "ACTIVITY");
                MBDB activity = MBDB.readBackupManifest(ACTIVITY_FOLDER);
                org.apache.commons.lang3.tuple.Pair<Keybag, Boolean> activityKB = EncryptionReader.getKeybag(ACTIVITY_FOLDER, "Password for activity backup", "");
                if(activityKB.getLeft() == null) {
                    throw new RuntimeException("must enter password to decrypt activity files");
                }
                for(MBDB.Record r : activity.getRecordList()) {
                    if(r.isBackedUpFile()) {
                        int original = mbdb.findRecordIndex(r.domain, r.path);
                        if(original >= 0) {
                            mbdb.remove(original);
                        }
                        String bkFilename = r.backupLocation();
                        InputStream is = EncryptionReader.openEncryptedFileForRead(new File(ACTIVITY_FOLDER, bkFilename), r, activityKB.getLeft());
                        System.out.println(is);
                        System.out.println(bkFilename);
                        System.out.println(r);
                        File newFile = new File(copyCache.getOriginalBKFolder(), bkFilename);
                        File parent = newFile.getParentFile();
                        FileUtils.forceMkdir(parent);
                        FileUtils.copyInputStreamToFile(is, newFile);
                        r.unknown1 = null;
                        mbdb.addRealRecord(r, idents);
                    }
                }
                writeRepairLog(pw, "writeDB");
                mbdb.writeDB(new File(copyCache.getNewBKFolder(), mbdb.getProperFilename()), pw);
            }

            int soManyImages = 0;
            updateCleanStatusText("Checking backup file-system integrity... This will take a moment.", true);
            ArrayList<MBDB.Record> toRemove = new ArrayList<MBDB.Record>();
            //drop folder records whose file ID doesn't match their domain and path
            for(MBDB.Record r : mbdb.getRecordList()) {
                if(r instanceof ManifestDB.Record) {
                    if(!r.isBackedUpFile()) {
                        String proposedFileID = MBDB.Record.getBackupLocation(r.domain, r.path);
                        if(!proposedFileID.equals( ((ManifestDB.Record)r).getFileID() )) {
                            writeRepairLog(pw, "Removing invalid UTF folder");
                            toRemove.add(r);
                        }
                    }
                }
            }
            if(toRemove.size() > 0) {
                mbdb.removeAll(toRemove);
                writeRepairLog(pw, "writeDB");
                mbdb.writeDB(new File(copyCache.getNewBKFolder(), mbdb.getProperFilename()), pw);
            }
            ArrayList<MBDB.Record> missingParents = new ArrayList<MBDB.Record>();
            TreeMap<String, Set<String>> parentCache = new TreeMap<String, Set<String>>();
            long numIntegrityFiles = 0;
            mainThreadBrowserExec("$('#integrity_bar_parent').show();$('#loading_bar_parent').hide(); ");
            for(MBDB.Record r : mbdb.getRecordList()) {
                ++numIntegrityFiles;
                if((numIntegrityFiles % 1000) == 0) {
                    StringBuilder aMesg = new StringBuilder("$('#integrity_bar').css('width', '");
                    aMesg.append(Double.toString(((double)numIntegrityFiles / (double)_numTotalFiles) * 100.0D));
                    aMesg.append("%');");
                    mainThreadBrowserExec(aMesg);
                    aMesg = null;
                }
                if(!r.hasAllParents(mbdb, parentCache)) {
                    missingParents.add(r);
                    --numIntegrityFiles;
                }
            }
            parentCache = null;
            //we want to add a fake one...
            if(FIX_MANIFEST_BUG) {
                MBDB.Record r = mbdb.newRecord("CameraRollDomain", "Media/DCIM/DBRFIX", true);
                mbdb.addFakeRecord(r, mbdb.getUsedIdents());
            }
            if(CHECK_DUPLICATE_ENTRIES && mbdb.hasDuplicates()) {
                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">MBDB has duplicate entries that will be removed in the final repairs.</li>'); ");
                writeRepairLog(pw, "duplicate entries will be handled in final repairs");
            }
            
            if(CHECK_DUPLICATE_IDS && mbdb.hasDuplicateIdentifiers()) {
                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">MBDB has duplicate information that will be fixed in the final repairs.</li>'); ");
                writeRepairLog(pw, "duplicate ids will be handled in final repairs");
            }

            if(missingParents.size() > 0) {
                HashSet<Long> idents = mbdb.getUsedIdents();
                updateCleanStatusText("Repairing backup-filesystem integrity... ", true);
                Set<String> recordedDomains = new TreeSet<String>();
                for(MBDB.Record r: missingParents) {
                    ++numIntegrityFiles;
                    mbdb.addRealRecord(r, idents);
                    if(!recordedDomains.contains(r.domain)) {
                        StringBuilder aMesg = new StringBuilder("$('#savings_detail').append('");
                        aMesg.append("<li class=\"list-group-item\">Repairing file-system omissions for file in: ");
                        aMesg.append(StringEscapeUtils.escapeEcmaScript(r.domain));
                        aMesg.append(".</li>'); ");
                        aMesg.append("$('#integrity_bar').css('width', '");
                        aMesg.append(Double.toString(((double)numIntegrityFiles / (double)_numTotalFiles) * 100.0D));
                        aMesg.append("%');");
                        mainThreadBrowserExec(aMesg.toString());
                        recordedDomains.add(r.domain);
                    }
                    writeRepairLog(pw, "file system omission repairs");
                }
                writeRepairLog(pw, "writeDB");
                mbdb.writeDB(new File(copyCache.getNewBKFolder(), mbdb.getProperFilename()), pw);
            }
            //now finish back to the normal loading bar
            mainThreadBrowserExec("$('#integrity_bar_parent').hide(); $('#loading_bar_parent').show();");
            
            ArrayList<Keybag> alternateKeybags = null;
            
            Set<String> snapshotUsedDomains = new TreeSet<String>();
            boolean mbdbNeedsWrite = hasSnapshot || FIX_MANIFEST_BUG;
            
            //dont spam too much about each file that needs updated
            TreeSet<String> domainsReported = new TreeSet<String>();
            TreeSet<String> domainsEncReported = new TreeSet<String>();
            TreeSet<String> domainsMatchReported = new TreeSet<String>();
            TreeSet<String> domainsMatchOtherReported = new TreeSet<String>();
            TreeSet<String> domainsPlainFixReported = new TreeSet<String>();
            TreeSet<String> domainsUnicodeReported = new TreeSet<String>();
            TreeSet<String> domainsReplacedReported = new TreeSet<String>();
            
            final boolean SHOULD_STRIP_IOS5_ATTACHMENTS = mbdb instanceof ManifestDB;
            final boolean SHOULD_STRIP_FILE_PROPERTIES = !(mbdb instanceof ManifestDB);
            
            long spaceOldiOS4Attachments = 0L;
            
            String spaceOldiOS4AttachmentsString = null;
            
            for(MBDB.Record r : mbdb.getRecordList()) {
                ++_numFilesProcessed;
                if((soManyImages++ % 50) == 0) {
                    updateCleanStatusText("Examining file: " + r.path + (r.domain != null ? (" in " + r.domain) : ""), true);
                }
                if(r instanceof ManifestDB.EmptyRecord) {
                    continue;
                }
                
                boolean found = false;
                String domain = r.domain == null ? "" : r.domain;
                String path = r.path;
                if(r.isKnownSpuriousSystemFile()) {
                    if(!notAllowedFilesShown) {
                        mainThreadBrowserExec("$('#savings_detail').prepend('<li class=\"list-group-item\">Removing unallowed file(s) from backup.</li>'); ");
                        notAllowedFilesShown = true;
                    }
                    writeRepairLog(pw, "not allowed file " + r.domain);
                    if(MBDB.COPY_SPURIOUS) {
                        try {
                            File toCopy = copyCache.getPathForRead(r.backupLocation());
                            if(toCopy != null && toCopy.exists()) {
                                InputStream is = EncryptionReader.openEncryptedFileForRead(toCopy, r, keybag);
                                if(is != null) {
                                    File toOut = new File(System.getProperty("user.home") + File.separator + "Desktop" + File.separator + "DBR_Spurious" + File.separator + r.backupLocation());
                                    FileOutputStream fos = FileUtils.openOutputStream(toOut);
                                    PDB.copyFileStreams(is, fos);
                                    IOUtils.closeQuietly(fos);
                                    IOUtils.closeQuietly(is);
                                    writeRepairLog(pw, "copied " + r.domain + " " + r.path);
                                }
                            }
                        } catch(Throwable thr) {}
                    }
                    continue;
                }
                if(r.isOldSMSFile() && SHOULD_STRIP_IOS5_ATTACHMENTS) {
                    File f = Util.findRecordInBackup(copyCache.getOriginalBKFolder(), r);
                    if(f != null && f.exists()) {
                        spaceOldiOS4Attachments += f.length();
                        String newSize = byteCountToRoundDisplaySize(spaceOldiOS4Attachments);
                        writeRepairLog(pw, "old sms files " + newSize);
                        if(spaceOldiOS4AttachmentsString == null) {
                            spaceOldiOS4AttachmentsString = newSize;
                            StringBuilder aMesg = new StringBuilder();
                            aMesg.append("$('#savings_detail').prepend('<li class=\"list-group-item\"><span id=\"atch45\">");
                            aMesg.append(newSize);
                            aMesg.append("</span> of obsolete SMS attachments/thumbnails will be omitted from the repaired backup.</li>');");
                            mainThreadBrowserExec(aMesg.toString());
                            aMesg = null;
                        } else {
                            //only update the shown size when its text changes
                            if(!spaceOldiOS4AttachmentsString.equals(newSize)) {
                                spaceOldiOS4AttachmentsString = newSize;
                                StringBuilder aMesg = new StringBuilder();
                                aMesg.append("$('#atch45').text('");
                                aMesg.append(newSize);
                                aMesg.append("');");
                                mainThreadBrowserExec(aMesg.toString());
                                aMesg = null;
                            }
                        }
                    }
                    continue;
                }
                if(SHOULD_STRIP_FILE_PROPERTIES && r.hasInvalidFileProperties()) {
                    StringBuilder aMesg = new StringBuilder("$('#savings_detail').append('");
                    aMesg.append("<li class=\"list-group-item\">Fixing file description errors.</li>'); ");
                    mainThreadBrowserExec(aMesg.toString());
                    aMesg = null;
                    writeRepairLog(pw, "file description errors");
                    continue;
                }
                if(!r.hasValidFilename()) {
                    if(r.isBackedUpFile()) {
                        writeRepairLog(pw, "unable to validate filename in: " + r.domain + ", " + r.path);
                    } else {
                        writeRepairLog(pw, "unable to validate filename in: " + r.domain);
                    }

                    if(shouldReportAndAdd(r.domain, domainsUnicodeReported)) {
                        StringBuilder aMesg = new StringBuilder("$('#savings_detail').append('");
                        aMesg.append("<li class=\"list-group-item\">Removing file(s) with broken filename in domain: ");
                        aMesg.append(StringEscapeUtils.escapeEcmaScript(r.domain));
                        aMesg.append(".</li>'); ");
                        mainThreadBrowserExec(aMesg.toString());
                        aMesg = null;
                    }
                    continue;
                }
                if(doAppDomainCheck) {
                    String theApp = r.getAppOrGroupDomain();
                    if(theApp != null && !appDomains.containsKey(theApp)) {
                        //skip it
                        if(!missingDomains.contains(theApp)) {
                            StringBuilder msg = new StringBuilder("$('#savings_detail').append('<li class=\"list-group-item\">Removing files for app with missing manifest entry: ");
                            msg.append(StringEscapeUtils.escapeEcmaScript(domain));
                            msg.append(".</li>');");
                            mainThreadBrowserExec(msg.toString());
                            msg = null;
                            missingDomains.add(theApp);
                            writeRepairLog(pw, "missing manifest " + StringEscapeUtils.escapeEcmaScript(domain));
                        }
                        continue;
                    }
                }
                if(encrypted && r.isBackedUpFile()) {
                    if(keybag != null) {
                        File originalBackupFolder = copyCache.getOriginalBKFolder();
                        if(!r.verifyEncryptionKey(keybag)) {
                            byte[] rawKey = r.getRawDecryptionKey();
                            writeRepairLog(pw, "raw key length: " + (rawKey == null ? "null" : rawKey.length) + ", flags: " + r.flags);
                            //must find it
                            File originalFile = Util.findRecordInBackup(originalBackupFolder, r);
                            if(originalFile == null) {
                                if(r.domain != null && !domainsReported.contains(r.domain)) {
                                    StringBuilder aMesg = new StringBuilder("$('#savings_detail').append('");
                                    aMesg.append("<li class=\"list-group-item\">Removing references to missing files in ");
                                    aMesg.append(StringEscapeUtils.escapeEcmaScript(r.domain));
                                    aMesg.append(".</li>'); ");
                                    mainThreadBrowserExec(aMesg.toString());
                                    aMesg = null;
                                    domainsReported.add(r.domain);
                                }
                                writeRepairLog(pw, "key failure, but file is missing anyhow: " + r.domain);
                                continue;
                            }
                            boolean hasMissingKey = !r.hasEncryptionKey();
                            if(!hasMissingKey && !r.isUnencryptedRaw(originalBackupFolder)) {
                                //try another copy of the file in this backup
                                MBDB.Record thereIsAnother = mbdb.getSameAssetUUID(r, keybag);
                                if(thereIsAnother != null) {
                                    writeRepairLog(pw, "match " + repairLogTranslateDomain(r) + " with asset uuid in " +repairLogTranslateDomain(thereIsAnother));
                                    mbdb.copyEncryptionInfo(thereIsAnother, r);
                                    copyCache.linkExternal(r.backupLocation(), copyCache.getPathForRead(thereIsAnother.backupLocation()));
                                    mbdbNeedsWrite = true;
                                    //let the user know
                                    if(domain != null && !domainsMatchReported.contains(domain)) {
                                        domainsMatchReported.add(domain);
                                        StringBuilder aMesg = new StringBuilder("$('#savings_detail').prepend('");
                                        aMesg.append("<li class=\"list-group-item list-group-item-success\">Fixing file(s) encrypted with incorrect/old encryption information in ");
                                        aMesg.append(StringEscapeUtils.escapeEcmaScript(domain));
                                        aMesg.append(" with a duplicate found in the backup.</li>');");
                                        mainThreadBrowserExec(aMesg.toString());
                                    }
                                    continue;
                                }
                                if(!searchingOtherBackupsShown) {
                                    mainThreadBrowserExec("$('#savings_detail').prepend('<li class=\"list-group-item list-group-item-danger\">Looking for replacement photos in other backups. You may be prompted for other backup passwords. Press cancel to skip searching in those backups.</li>');");
                                    searchingOtherBackupsShown = true;
                                }
                                //look for a copy with the same asset uuid in other backups
                                InputStream fis = RepairUtil.searchBackupsForAssetUUID(r, copyCache.getOriginalBKFolder(), pw);
                                if(fis != null) {
                                    writeRepairLog(pw, "match " + repairLogTranslateDomain(r) + " with external asset uuid");
                                    File newEncrypted = r.createKeyAndEncrypt(keybag, fis);
                                    IOUtils.closeQuietly(fis);
                                    mbdbNeedsWrite = true;
                                    copyCache.linkExternal(r.backupLocation(), newEncrypted);
                                    //let the user know
                                    if(domain != null && !domainsMatchOtherReported.contains(domain)) {
                                        domainsMatchOtherReported.add(domain);
                                        StringBuilder aMesg = new StringBuilder("$('#savings_detail').prepend('");
                                        aMesg.append("<li class=\"list-group-item list-group-item-success\">Fixing file(s) encrypted with incorrect/old encryption information in ");
                                        aMesg.append(StringEscapeUtils.escapeEcmaScript(domain));
                                        aMesg.append(" with a duplicate found in another backup.</li>');");
                                        mainThreadBrowserExec(aMesg.toString());
                                    }
                                    continue;
                                }
                                if(alternateKeybags == null) {
                                    writeRepairLog(pw, "searching alt keybags");
                                    mainThreadBrowserExec("$('#encrypted_wrong').show();");
                                    alternateKeybags = RepairUtil.searchForOtherKeybags(BackupLoader.getBackupPaths(), workingDeviceUDID, keybag);
                                    mainThreadBrowserExec("$('#encrypted_wrong').hide(); $('#please_wait_enc').hide();");
                                }
                                boolean fixed = false;
                                for(Keybag altKB : alternateKeybags) {
                                    try {
                                        if(r.verifyEncryptionKey(altKB)) {
                                            System.out.println("we got a match of old keybag for: " + r);
                                            //fix file from old
                                            File decryptedFile = File.createTempFile("decrypted", null);
                                            decryptedFile.deleteOnExit();
                                            EncryptionReader.decryptFile(originalFile, r, altKB, decryptedFile);
                                            File encryptedFile = r.createKeyAndEncrypt(keybag, decryptedFile);
                                            copyCache.linkExternal(r.backupLocation(), encryptedFile);
                                            mbdbNeedsWrite = true;
                                            StringBuilder aMesg = new StringBuilder("$('#savings_detail').append('");
                                            aMesg.append("<li class=\"list-group-item\">Fixing a file encrypted with an old backup password in ");
                                            aMesg.append(StringEscapeUtils.escapeEcmaScript(r.domain));
                                            aMesg.append(".</li>'); ");
                                            mainThreadBrowserExec(aMesg.toString());
                                            aMesg = null;
                                            fixed = true;
                                            writeRepairLog(pw, "fix encryption alt keybag");
                                            break;
                                        }
                                    } catch(Exception e) {
                                        writeRepairLog(pw, "exception during alt keybag: " + e);
                                    }
                                }
                                if(fixed) {
                                    continue;
                                }
                                if(domain != null && !domainsEncReported.contains(domain)) {
                                    domainsEncReported.add(domain);
                                    sb.append("$('#savings_detail').append('");
                                    sb.append("<li class=\"list-group-item\">Skipping file(s) encrypted with incorrect/old encryption information in ");
                                    sb.append(StringEscapeUtils.escapeEcmaScript(domain));
                                    sb.append(".</li>');");
                                    if(sbContentsCount++ > sbContentsMax) {
                                        if(!warningShown) {
                                            warningShown = true;
                                            sb.append("$('#manyfiles').show();");
                                        }
                                        mainThreadBrowserExec(sb.toString());
                                        sb = new StringBuilder();
                                        sbContentsCount = 0;
                                    }
                                }
                                writeRepairLog(pw, "encrypted incorrectly: " + repairLogTranslateDomain(r));
                                continue;
                            }
                            //fix encryption
                            try {
                                File encryptedFile = r.createKeyAndEncrypt(keybag, originalFile);
                                if(encryptedFile != null) {
                                    mbdbNeedsWrite = true;
                                    copyCache.linkExternal(r.backupLocation(), encryptedFile);
                                    if(r.domain != null && !domainsPlainFixReported.contains(r.domain)) {
                                        domainsPlainFixReported.add(r.domain);
                                        StringBuilder aMesg = new StringBuilder("$('#savings_detail').append('");
                                        aMesg.append("<li class=\"list-group-item\">Fixing incorrectly-encrypted files in ");
                                        aMesg.append(StringEscapeUtils.escapeEcmaScript(r.domain));
                                        aMesg.append(".</li>'); ");
                                        mainThreadBrowserExec(aMesg.toString());
                                        aMesg = null;
                                    }
                                    if(hasMissingKey) {
                                        writeRepairLog(pw, "fixing encryption " + repairLogTranslateDomain(r));
                                    } else {
                                        writeRepairLog(pw, "fixing plain encryption " + repairLogTranslateDomain(r));
                                    }
                                    continue;
                                }
                            } catch(Throwable crcOrMissing) {}
                            writeRepairLog(pw, "(missing file?) caused keybag verification failure");
                            continue;
                        }
                    } else if(!r.hasEncryptionKey()) {
                        sb.append("$('#savings_detail').append('");
                        sb.append("<li class=\"list-group-item\">No password provided, skipping file that needs encryption in domain ");
                        sb.append(StringEscapeUtils.escapeEcmaScript(domain));
                        sb.append(".</li>');");
                        if(sbContentsCount++ > sbContentsMax) {
                            if(!warningShown) {
                                warningShown = true;
                                sb.append("$('#manyfiles').show();");
                            }
                            mainThreadBrowserExec(sb.toString());
                            sb = new StringBuilder();
                            sbContentsCount = 0;
                        }
                        writeRepairLog(pw, "no password, skipping not-encrypted file " + StringEscapeUtils.escapeEcmaScript(domain));
                        r.nukeMetadata();
                        continue;
                    }
                } else if(!encrypted && r.isBackedUpFile() && r.hasNonEmptyEncryptionKey()) {
                    if(!r.isUnencryptedRaw(copyCache.getOriginalBKFolder())) {
                        if(domain != null && !domainsEncReported.contains(domain)) {
                            domainsEncReported.add(domain);
                            StringBuilder aMesg = new StringBuilder("$('#savings_detail').append('");
                            aMesg.append("<li class=\"list-group-item\">Removing encrypted file(s) from non-encrypted backup in ");
                            aMesg.append(StringEscapeUtils.escapeEcmaScript(r.domain));
                            aMesg.append(".</li>'); ");
                            mainThreadBrowserExec(aMesg.toString());
                            aMesg = null;
                        }
                        writeRepairLog(pw, "encrypted file " + StringEscapeUtils.escapeEcmaScript(domain));
                        r.clearEncryptionInfo();
                        toFind.add(r);
                        continue;
                    } else {
                        writeRepairLog(pw, "Plain backing file/encrypted record: " + r.domain);
                        mbdbNeedsWrite = true;
                        r.clearEncryptionInfo();
                    }
                }
                
                //try to restore the file from the snapshot
                if(hasSnapshot && (!encrypted || mbdb.isFromSnapshot)) {
                    File snapFile = copyCache.getPathForSnapshotRead(r.backupLocation());
                    if(snapFile != null && r.hasValidMimeTypeWithFile(keybag, snapFile)) {
                        if(copyCache.linkSnapshot(r.backupLocation())) {
                            writeRepairLog(pw, "snapshot copy");
                            if(!snapshotUsedDomains.contains(domain)) {
                                sb.append("$('#savings_detail').append('");
                                sb.append("<li class=\"list-group-item\">Fixed incomplete backup for files in domain ");
                                sb.append(StringEscapeUtils.escapeEcmaScript(domain));
                                sb.append(".</li>');");
                                snapshotUsedDomains.add(domain);
                            }
                            found = true;
                            continue;
                        }
                    } else if(snapFile != null) {
                        writeRepairLog(pw, "Snapshot mime failure " + repairLogTranslateDomain(r) + " " + FilenameUtils.getExtension(r.path));
                    }
                }

                if(copyCache.getPathForRead(r.backupLocation()).exists()) {
                    File regularFile = copyCache.getPathForRead(r.backupLocation());
                    if(r.hasValidMimeTypeWithFile(keybag, regularFile)) {
                        found = copyCache.linkIfNeeded(r.backupLocation()) != null;
                        if(found) {
                            continue;
                        }
                        writeRepairLog(pw, "found copy failure ");
                    } else {
                        writeRepairLog(pw, "mime rejected " + repairLogTranslateDomain(r) + " " + FilenameUtils.getExtension(r.path));
                        if(r.mimeShouldTakeAnyReplacement()) {
                            r.isInsertedRecord = true;
                        }
                    }
                    StringBuilder foo = new StringBuilder();
                    foo.append("$('#savings_detail').append('");
                    foo.append("<li class=\"list-group-item\">Removing corrupt file in ");
                    foo.append(StringEscapeUtils.escapeEcmaScript(domain));
                    mainThreadBrowserExec(foo.toString());
                    foo = null;
                }

                if(!found && !r.isBackedUpFile()) {
                    //for now, just add 
                    found = true;
                }

                if(!found) {
                    toFind.add(r);
                    //retry count
                    --_numFilesProcessed;
                }
            }
            
            HashMap<String, RepairUtil.ReplacementFile> foundElsewhere = new HashMap<String, RepairUtil.ReplacementFile>();
            //look for the files throughout the backup folder
            if(toFind.size() > 0) {
                if(!encrypted) {
                    //no unnecessary spin up
                    updateCleanStatusText("Looking for missing files...", true);
                    foundElsewhere = RepairUtil.findReplacementFileFor(toFind, pw);
                }
            }
            String prevDomain = null;
            for(MBDB.Record r : toFind) {
                ++_numFilesProcessed;
                if(r.domain != null && (prevDomain == null || !prevDomain.equals(r.domain))) {
                    updateCleanStatusText("Looking for missing file in " + r.domain, true);
                }
                boolean found = false;
                String domain = r.domain == null ? "" : r.domain;
                String path = r.path;
                //check and make sure the asset-uuid thing won't help
                if(!found) {
                    InputStream fis = RepairUtil.searchBackupsForAssetUUID(r, copyCache.getOriginalBKFolder(), pw);
                    if(fis != null) {
                        writeRepairLog(pw, "rescue " + repairLogTranslateDomain(r) + " with external asset uuid");
                        
                        if(r.hasEncryptionKey()) {
                            File newEncrypted = r.createKeyAndEncrypt(keybag, fis);
                            IOUtils.closeQuietly(fis);
                            if(newEncrypted != null) {
                                mbdbNeedsWrite = true;
                                copyCache.linkExternal(r.backupLocation(), newEncrypted);
                                found = true;
                            }
                        } else {
                            try {
                                copyCache.forceInputStreamNewBackup(r.backupLocation(), fis);
                                IOUtils.closeQuietly(fis);
                                found = true;
                            } catch(IOException crcOrOther) {
                                writeRepairLog(pw, "add AM failed " + crcOrOther);
                                found = false;
                            }
                        }
                        //let the user know
                        if(found && domain != null && !domainsMatchOtherReported.contains(domain)) {
                            domainsMatchOtherReported.add(domain);
                            StringBuilder aMesg = new StringBuilder("$('#savings_detail').prepend('");
                            aMesg.append("<li class=\"list-group-item list-group-item-success\">Fixing missing file(s) in ");
                            aMesg.append(StringEscapeUtils.escapeEcmaScript(domain));
                            aMesg.append(" with a copy found in another backup.</li>');");
                            mainThreadBrowserExec(aMesg.toString());
                        }
                    }
                }
                
                if(!found) {
                    RepairUtil.ReplacementFile replacement = null;
                    String rbkLocation = r.backupLocation();
                    if(rbkLocation != null) {
                        replacement = foundElsewhere.get(rbkLocation);
                    }
                    if(replacement != null && replacement.file != null && replacement.file.exists()) {
                        boolean success = false;
                        try {
                            success = copyCache.copyExternal(rbkLocation, replacement);
                        } catch(FileNotFoundException accessDenied) {
                            success = false;
                            writeRepairLog(pw, "fnfex alt: " + repairLogTranslateDomain(r) + replacement.file.getParent());
                        }
                        //are we reporting that this file has been replaced
                        if(success && !domainsReplacedReported.contains(domain)) {
                            sb.append("$('#savings_detail').append('");
                            sb.append("<li class=\"list-group-item\">Replaced missing file in ");
                            sb.append(StringEscapeUtils.escapeEcmaScript(domain));
                            sb.append(" with a copy we found in another backup.</li>');");
                            domainsReplacedReported.add(domain);
                            if(sbContentsCount++ > sbContentsMax) {
                                if(!warningShown) {
                                    warningShown = true;
                                    sb.append("$('#manyfiles').show();");
                                }
                                mainThreadBrowserExec(sb.toString());
                                sb = new StringBuilder();
                                sbContentsCount = 0;
                            }
                        }
                        writeRepairLog(pw, "alternate copy " + repairLogTranslateDomain(r) + replacement.file.getParent());
                        found = success;
                    }
                }
                
                if(!found) {
                    if(domain != null && !domainsReported.contains(domain)) {
                        sb.append("$('#savings_detail').append('");
                        sb.append("<li class=\"list-group-item\">Removing reference to missing files in ");
                        sb.append(StringEscapeUtils.escapeEcmaScript(domain));
                        sb.append(" from the backup.</li>');");
                        if(sbContentsCount++ > sbContentsMax) {
                            if(!warningShown) {
                                warningShown = true;
                                sb.append("$('#manyfiles').show();");
                            }
                            mainThreadBrowserExec(sb.toString());
                            sb = new StringBuilder();
                            sbContentsCount = 0;
                        }
                        domainsReported.add(domain);
                    }
                    writeRepairLog(pw, "removed missing file " + repairLogTranslateDomain(r));
                }
            }
            //release the asset maps
            mbdb.releaseAssetMap();
            RepairUtil.releaseAssetMap(pw);
            MBDB.Record precord = mbdb.findOrMakePurplebuddy();
            boolean canAdd = (!encrypted || keybag != null);
            boolean needsAdded = (precord != null) && !copyCache.fileExistsNewBackup(precord);
            if(needsAdded && canAdd) {
                try {
                    writeRepairLog(pw, "needs pb");
                    updateCleanStatusText("Adding backup metadata...", true);
                    NSDictionary restoreChoiceDict = new NSDictionary();
                    restoreChoiceDict.put("RestoreChoice", Integer.valueOf(1));
                    byte[] bytes = BinaryPropertyListWriter.writeToArray(restoreChoiceDict);
                    
                    ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                    if(keybag != null) {
                        File tmp = precord.createKeyAndEncrypt(bis, keybag);
                        copyCache.linkExternal(precord.backupLocation(), tmp);
                    } else {
                        copyCache.forceInputStreamNewBackup(precord.backupLocation(), bis);
                    }
                } catch(IOException ioe) {
                    canAdd = false;
                    writeRepairLog(pw, "add pb failed " + ioe);
                }
                //add it to the database
                if(canAdd) {
                    HashSet<Long> idents = mbdb.getUsedIdents();
                    mbdb.addFakeRecord(precord, idents);
                    mbdbNeedsWrite = true;
                }
            } else if(needsAdded) {
                writeRepairLog(pw, "needs pb, but needsAdded, " + (precord != null));
            } else {
                writeRepairLog(pw, "not needs pb");
            }
            
            MBDB.Record precord1 = mbdb.findOrMakeStoreAcctCache();
            boolean canAdd1 = (!encrypted || keybag != null);
            boolean needsAdded1 = (precord1 != null) && !copyCache.fileExistsNewBackup(precord1);
            if(needsAdded1 && canAdd1) {
                try {
                    writeRepairLog(pw, "needs ac");
                    updateCleanStatusText("Adding backup metadata...", true);
                    byte[] bytes = new byte[0];
                    
                    ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                    if(keybag != null) {
                        File tmp = precord1.createKeyAndEncrypt(bis, keybag);
                        copyCache.linkExternal(precord1.backupLocation(), tmp);
                    } else {
                        copyCache.forceInputStreamNewBackup(precord1.backupLocation(), bis);
                    }
                } catch(IOException ioe) {
                    canAdd1 = false;
                    writeRepairLog(pw, "add ac failed " + ioe);
                }
                //add it to the database
                if(canAdd1) {
                    HashSet<Long> idents = mbdb.getUsedIdents();
                    mbdb.addFakeRecord(precord1, idents);
                    mbdbNeedsWrite = true;
                }
            } else {
                writeRepairLog(pw, "not needs ac");
            }

            if(mbdbNeedsWrite) {
                updateCleanStatusText("Writing changes... this may take a few minutes for a large iOS 10 backup.", true);
                writeRepairLog(pw, "writeDB");
                mbdb.writeDB(new File(copyCache.getNewBKFolder(), mbdb.getProperFilename()), pw);
            }
            sb.append("$('#savings_detail').append('<li class=\"list-group-item\">Initial repairs finished. Changes will be completed in the final repair step.</li>');$('#manyfiles').hide();");
            mainThreadBrowserExec(sb.toString());
            pw.close();
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
}
