/*
 * Loads a native database library, fixes a per-user data folder, and wraps a native message
 * database that is filled from device backups and later queried, recovered from and extended.
 * Backup files first pass through handleFile, which builds a map from backup-relative paths to
 * readable local files, and then through sync, which decrypts the address book, imports the
 * message database natively and copies image attachments into the data folder. Several instance
 * fields (imgInfo, devices, ab, cb and the recovery lists) are filled by callback methods while a
 * matching native call runs, so each must be set up before that call and is read or cleared after
 * it. Lost-message recovery goes through per-device database copies saved by handleBackupLocation,
 * and it matches deleted senders against Mail recents timestamps.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.BadPaddingException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.graphics.Image;

  public class PDB implements BackupFileFilter {
    private long db;
    /**
     * Deletes children before the folder itself, because a directory must be empty before
     * File.delete can remove it; the first entry that cannot be removed ends the walk with an
     * unchecked exception.
     */
    private static void delete(File f) throws IOException {
      if (f.isDirectory()) {
        for (File c : f.listFiles()) {
          delete(c);
        }
      }
      if (!f.delete()) {
        throw new RuntimeException("Failed to delete file: " + f);
      }
    }
 
    public static native String getAppDir();
    public static native String getUserProfileDir();
    public static native void remapOut(String path);
    public static native void flushOut();
 
    public boolean wasCorrupted = false;
 
    /**
     * Set once by the static initializer below and never changed, so every path built from it
     * points inside the same folder.
     */
    static String decipherAppDir = null;
    static File decipherAppDirFile = null;
    static {
        try {
            try {
                // The native methods declared in this class can only be bound once this library is
                // loaded, so a load failure is rethrown at once.
                System.loadLibrary("decipher");
            } catch (UnsatisfiedLinkError errorLoading) {
                throw new RuntimeException("Error loading decipher libs.", errorLoading);
            }

            // The folder name is added to the platform's application-data location; on macOS that
            // location is built from user.home, and on other systems it comes from native
            // getAppDir.
            String ourFolderName = "Decipher Media";
            String os = System.getProperty("os.name");
            if (os.contains("Mac") || os.contains("mac")) {
                decipherAppDir = System.getProperty("user.home") + File.separator + "Library" + File.separator + "Application Support" + File.separator + ourFolderName;
            } else {
                decipherAppDir = getAppDir() + File.separator + ourFolderName;
            }

            decipherAppDirFile = new File(decipherAppDir);
            // Created here so that the database open and the temp files made by uniqueDecipherFile
            // always have a parent folder.
            if (!decipherAppDirFile.exists()) {
                decipherAppDirFile.mkdirs();
            }
        } catch (Throwable t) {
            // Any failure here is wrapped, so class initialization fails and the class cannot be
            // used at all.
            throw new RuntimeException(t);
        }
    }

    public static String getDecipherAppDir() {
        return decipherAppDir;
    }
 
    public static void printThreadInfo(String commentary) {
      Thread.currentThread();
    }
 
    private native void open(String path) throws PDBException;
    private native void close();
 
    /**
     * Lets subclasses build an instance without opening sms.sqlite, so native methods that need an
     * open database must not be called on it.
     */
    protected PDB(boolean notused) {
        //opens no database
    }
    public PDB () throws PDBException {
      try {
        // First attempt; any exception here, not just PDBException, leads to the recovery path
        // below.
        open(decipherAppDir + File.separator + "sms.sqlite");
      } catch (Exception e) {
        //opening failed, so move the old data files aside and start fresh
        String backupFolder = System.getProperty("user.home") + File.separator + "Desktop"
          + File.separator + "DecipherTextBackup";
        File backupFolderFile = new File(backupFolder);
        if (!backupFolderFile.exists()) {
          backupFolderFile.mkdirs();
        }
        // Picks only the data files the database can leave behind: sms.sqlite itself and files
        // whose names begin with attach, left, right or preview, which are the prefixes
        // uniqueDecipherFile is given in sync.
        FilenameFilter dtmFiles = new FilenameFilter() {
          public boolean accept(File dir, String name) {
            return name.startsWith("attach") || name.startsWith("left") || name.startsWith("right")
              || name.startsWith("preview")
              || name.equals("sms.sqlite");
          }
        };

        File[] toMove = decipherAppDirFile.listFiles(dtmFiles);
        String linkTarget = null;
        // listFiles returns null when the folder is missing or is not a directory; the
        // symbolic-link lookup only improves the error text, and any failure in it is ignored.
        if (toMove == null) {
          try {
            Path dmFolderPath = decipherAppDirFile.toPath();
            Path link = Files.readSymbolicLink(dmFolderPath);
            if (link != null) {
              linkTarget = link.toString();
            }
          } catch (Throwable t) {
            linkTarget = null;
          }
          throw new RuntimeException("The Acme Texts data folder "
            + (linkTarget == null ? "" : linkTarget) + " is missing, or is on an external/network shared drive that disconnected. "
				       + "Please contact us (support@acme.example) for assistance!");
        }

        for (File f : toMove) {
          String name = f.getName();
          String suffix = BackupLoader.getExtension(f);
          try {
            // A plain rename is tried first; it fails when a file of that name already sits in the
            // backup folder, for example after an earlier recovery.
            boolean success = f.renameTo(new File(backupFolder + File.separator + name));
            if (!success) {
              // createTempFile reserves a unique name beside the existing backups; the empty file
              // is deleted so that renameTo has a free target of that name.
              File tempTarget = File.createTempFile(name, suffix, backupFolderFile);
              tempTarget.delete();
              f.renameTo(tempTarget);
            }
          } catch (IOException ioe) {
            throw new RuntimeException("While moving old files: " + ioe);
          }
        }
  
        // The second open is not guarded, so if a fresh database still cannot be opened, the
        // PDBException reaches the caller.
        open(decipherAppDir + File.separator + "sms.sqlite");
  
        // Set only after the old files were moved aside and a new database opened, so callers can
        // tell the user that earlier data now sits in the Desktop backup folder.
        wasCorrupted = true;
      }
    }
    protected void finalize() throws Throwable {
        // Releases the native handle when the object is collected, as the class has no public
        // close method.
        close();
    }
    public static boolean dbExists() {
      return dbFile().exists();
    }
    /**
     * Builds the same path the constructor opens, so dbExists reports whether a database was ever
     * created, whether or not it can be opened.
     */
    public static File dbFile() {
      return new File(decipherAppDir + File.separator + "sms.sqlite");
    }
    /**
     * Imports the message database at sms_db for one device and returns its device id; sync treats
     * a negative result as failure and passes it back unchanged.
     */
    private native long syncDB(String sms_db, String mobile_udid, String device_name, String device_type,
      String ios_version, String number, long backup_date) throws PDBException;
    protected native void syncAB(long did, String accountfile, String imagesfile) throws PDBException;
    private native int syncImage(long did, long mid, String preview, String fullpath) throws PDBException;
    private native void finishSyncImage(long did);
    
    /**
     * One attachment reported during syncDB: the message id plus the on-device picture and preview
     * paths.
     */
    public class ImageInfo {long mid;String picture;String preview;public ImageInfo(long mid, String pic, String prev){this.mid=mid;this.picture=pic;this.preview=prev;}}
    /**
     * Exists only during a sync call; it is set to a new list before syncDB runs, and entries are
     * removed as their images are copied.
     */
    private List<ImageInfo> imgInfo;
    /**
     * Appends to imgInfo, so it must only run while sync has that list in place; at any other time
     * the field is null.
     */
    private void imageInfo(long mid, String picture, String preview) {
      imgInfo.add(new ImageInfo(mid, picture, preview));
    }

    /**
     * Returns "unknown" when the map or the key is missing, so callers can always chain calls such
     * as toUpperCase on the result.
     */
    public static String lookupToString(Map info, String key) {
      if (info == null) return "unknown";
      Object foo = info.get(key);
      if (foo == null) return "unknown";
      String retVal = foo.toString();
      if (retVal == null) throw new RuntimeException("Some toString is returning null! " + foo.getClass());
      return retVal;
    }

    /**
     * A missing map or key gives the current time in milliseconds; a value of any other type than
     * Long is rejected.
     */
    public static Long lookupToLong(Map info, String key) {
      if (info == null) return new Long(System.currentTimeMillis());
      Object foo = info.get(key);
      if (foo == null) return new Long(System.currentTimeMillis());
      else if (foo instanceof Long) return (Long)foo;
      throw new RuntimeException("date long of incorrect type!");
    }

    /**
     * Imports one device backup and returns its device id, 0 when there is no message database, or
     * a negative value when the native import fails. Address book files are decrypted to temp
     * files, then sms.db is imported natively, which fills imgInfo with attachment records. Phase
     * one copies each recorded picture and its preview into the data folder; phase two looks for
     * files whose names carry a message id that is still left in imgInfo. finishSyncImage must
     * come last, after every syncImage call.
     */
    public long sync(Map files, Map info, MBDB dummyMBDB) throws PDBException {
    if (files == null) return 0;

    // Keyed by the file name of each real backup file, as filled by handleFile; each value holds
    // the key and flags needed to decrypt that file.
    HashMap shaToKeys = (HashMap)files.get("shaToKeys");
    if (shaToKeys == null) {
      shaToKeys = new HashMap();
    }

    Keybag maybeKeybag = (Keybag)info.get("keybag");

    System.out.println("decrypt map: " + shaToKeys);

    // The database, write-ahead log and address book entries are removed from files, so the
    // attachment scan in phase two never takes them for images.
    String db_file = (String)files.remove("sms.db");
    String db_file_wal = (String)files.remove("sms.db-wal");
		
    String ab_file = (String)files.remove("Library/AddressBook/AddressBook.sqlitedb");
    String abi_file = (String)files.remove("Library/AddressBook/AddressBookImages.sqlitedb");

    //Does the current DB have address book info?
    if (ab_file != null && abi_file != null) {
      // Both address book files are decrypted to temp files, which are deleted when the JVM exits;
      // the paths then point at those readable copies.
      try {
        File ab_fileFile = new File(ab_file);
        Map keyInfo = (Map)shaToKeys.get(ab_fileFile.getName());
        if (keyInfo == null) {
          keyInfo = new TreeMap();
        }
        // With no key info, makeTempRecord receives null key and flags, and decryption is expected
        // to fail for a plain file, which the catch below handles.
        MBDB.Record r = EncryptionReader.makeTempRecord("HomeDomain",
            "Library/AddressBook/AddressBook.sqlitedb", (byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), dummyMBDB);
        File tmp_ab = File.createTempFile("abdb", ".db");
        tmp_ab.deleteOnExit();

        try {
          EncryptionReader.decryptFile(ab_fileFile, r, maybeKeybag, tmp_ab);
        } catch (IOException likelyPlainFile) {
          // An IOException from decryption is accepted only if the file is shown to be raw and
          // unencrypted; it is then copied byte for byte, and the shared raw-check flag is
          // switched on for later files.
          if (r.isUnencryptedRawWithFile(ab_fileFile)) {
            copyFile(ab_fileFile, tmp_ab);
            EncryptionReader.DO_AGGRESSIVE_RAW_CHECK = true;
          } else {
            throw likelyPlainFile;
          }
        }
        ab_file = tmp_ab.getAbsolutePath();

        File abi_fileFile = new File(abi_file);
        keyInfo = (Map)shaToKeys.get(abi_fileFile.getName());
        if (keyInfo == null) {
          keyInfo = new TreeMap();
        }
        r = EncryptionReader.makeTempRecord("HomeDomain",
            "Library/AddressBook/AddressBookImages.sqlitedb",
            (byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), dummyMBDB);
        File tmp_abi = File.createTempFile("abi", ".db");
        tmp_abi.deleteOnExit();

        try {
          EncryptionReader.decryptFile(abi_fileFile, r, maybeKeybag, tmp_abi);
        } catch (IOException likelyPlainFile) {
          if (r.isUnencryptedRawWithFile(abi_fileFile)) {
            copyFile(abi_fileFile, tmp_abi);
            EncryptionReader.DO_AGGRESSIVE_RAW_CHECK = true;
          } else {
            throw likelyPlainFile;
          }
        }
        abi_file = tmp_abi.getAbsolutePath();
      } catch (IOException ie) {
        //unable to decrypt files...
        ab_file = abi_file = null;
      } catch (Keybag.KeywrapException ke) {
        ab_file = abi_file = null;
      } catch (BadPaddingException bpe) {
        ab_file = abi_file = null;
      }
    }

    // Without an sms.db entry no device can be created, so 0 is returned and nothing is written.
    if (db_file == null) return 0;

    //did this db file even exist?  if not bail.
    if (!new File(db_file).exists()) return 0;

    long did = 0;
		
    // Must be in place before syncDB, since imageInfo appends to it while the import runs.
    imgInfo = new LinkedList<ImageInfo>();
    LoadingDialog.setStatusLabel("Syncing messages...this may take a moment.");
    {
        try {
            if (db_file_wal != null) {
                System.out.println("MBDB reporting wal file " + db_file_wal);
                File walFile = new File(db_file_wal);
                // handleFile usually wrote it beside the db already: copying it onto itself would empty it
                if (walFile != null && walFile.exists() && !walFile.equals(new File(db_file + "-wal"))) {
                    // The log must sit beside the database as name plus -wal for SQLite to replay
                    // it, so it is copied there unless it already has that exact path.
                    copyFile(db_file_wal, db_file + "-wal");
                }
            }
            if (MessagesDict.COUNT_CHATS) {
            }
            // Missing device fields become "unknown", and a missing backup date becomes the
            // current time, through the lookup helpers.
            did = syncDB(db_file, lookupToString(info, "udid").toUpperCase(), lookupToString(info, "name"),
              lookupToString(info, "type"), lookupToString(info, "version") , lookupToString(info, "number"),
              lookupToLong(info, "datelong"));
        } catch (Exception pdbe) {
            // Every exception, including a failed WAL copy, becomes -1, and the image and contact
            // steps are skipped.
            return -1;
        }
    
        if (did < 0) return did;
    
        // Stores the new device id back into info so the caller can tie later steps to this
        // device.
        info.put("did", new Long(did));
        if (ab_file != null && abi_file != null) {
            LoadingDialog.setStatusLabel("Syncing contacts...this may take a moment.");
            syncAB(did, ab_file,abi_file);
        }
    }
	
    //now copy some files, and sync up the pw protected files
    
    //1.  copy ones we already know about
    int totalImages = imgInfo.size();
    // currImageNum feeds the "[n/total]" status text, while piggybackAppendImagesProgress counts
    // finished items that have not yet been added to the progress bar.
    int currImageNum = 0;
    LoadingDialog.appendMaxProgress(totalImages);
    LoadingDialog.setStatusLabel("Looking for images...");
    int piggybackAppendImagesProgress = 0;
    for (Iterator<ImageInfo> it = imgInfo.iterator(); it.hasNext();) {
      ImageInfo x = it.next();
      String previewPath = x.preview;
      String picturePath = x.picture;

      
      String realPicPath = null, realPrePath = null;
      if (picturePath != null) {
        //truncate the path so it starts at Library/SMS
        int startIndex = picturePath.indexOf("Library/SMS");
        if (startIndex < 0) continue;
        picturePath = new String(picturePath.substring(startIndex));
        realPicPath = (String)files.get(picturePath);
        if (realPicPath != null) {
          File picPathF = new File(realPicPath);
          if (!picPathF.exists()) continue;  

          File pictureFile = new File(picturePath);
          String suffix = BackupLoader.getExtension(pictureFile);
          // Pictures with no extension, or with the pluginPayloadAttachment extension, are stored
          // as .jpg.
          if (suffix == null || suffix.equalsIgnoreCase(".pluginPayloadAttachment")) {
            suffix = ".jpg";
          }

          // The pending count is added to the progress bar only when the dialog reports that it
          // used it; otherwise the count keeps growing and is tried again on the next item.
          boolean progressUsed = LoadingDialog.setStatusAndAppendPiggybackProgress("Copying new attachments: ["
            + currImageNum + "/" + totalImages + "] -- " + pictureFile.getName(),
            piggybackAppendImagesProgress);
          if (progressUsed) {
            piggybackAppendImagesProgress = 0;
          }

          String copyPicPath = null;
          try {
            // uniqueDecipherFile creates an empty file right away; this is why the hard links
            // below pass force=true to replace it.
            copyPicPath = uniqueDecipherFile("attach", suffix);
          } catch (RuntimeException re) {
            throw new RuntimeException("Unable to create unique decipher attach file from original: " + pictureFile, re);
          }

          // For "a/IMG_1.jpg" this gives "a/IMG_1", the base from which preview names are built.
          int dotPos = picturePath.lastIndexOf(".");
          String dropExtension;
          if (dotPos < 0) {
            dropExtension = picturePath;
          } else {
            dropExtension = picturePath.substring(0, dotPos);
          }

          //try the known preview names, left before right
          String copyPreviewHint = "left";
          previewPath = dropExtension + "-preview-left.jpg";
          if (files.get(previewPath) == null) {
            previewPath = dropExtension + "-preview-right.jpg";
            copyPreviewHint = "right";
          }

          // The newer preview names are tried in a fixed order: left @2x phone, right @2x phone,
          // right @1x tablet, then left @1x tablet. Each is checked both with and without the
          // picture's extension.
          if (files.get(previewPath) == null) {
            Pair<String, String> preAndHint = getiOS7PreviewFor(files, picturePath, dropExtension, "-preview_v2-l@2x~iphone.png", "left");
            if (preAndHint == null) {
              preAndHint = getiOS7PreviewFor(files, picturePath, dropExtension, "-preview_v2-r@2x~iphone.png", "right");
            }
            if (preAndHint == null) {
              preAndHint = getiOS7PreviewFor(files, picturePath, dropExtension, "-preview_v2-r@1x~ipad.png", "right");
            }
            if (preAndHint == null) {
              preAndHint = getiOS7PreviewFor(files, picturePath, dropExtension, "-preview_v2-l@1x~ipad.png", "left");
            }

            if (preAndHint != null) {
              previewPath = preAndHint.getFirst();
              copyPreviewHint = preAndHint.getSecond();
            }
          }

          // When no candidate exists in files, both the path and the hint are cleared, so no
          // preview file is created.
          if (files.get(previewPath) == null) {
            previewPath = null;
            copyPreviewHint = null;
          }

          String copyPreviewPath = null;
          if (previewPath != null) {
            String preSuffix = BackupLoader.getExtension(new File(previewPath));
            realPrePath = (String)files.get(previewPath);
            if (realPrePath != null) {
              if (preSuffix == null) {
                preSuffix = ".jpg";
              }
              // The hint ("left", "right", or the hint returned from the newer-name search)
              // becomes the file prefix, which the constructor's filter also matches.
              copyPreviewPath = uniqueDecipherFile(copyPreviewHint, preSuffix);
            }
          }

          try {
            File realPicFile = new File(realPicPath);
            // Key info is found by the real backup file's name, which is how handleFile stored it
            // in shaToKeys.
            Map keyInfo = (Map)shaToKeys.get(realPicFile.getName());
            if (keyInfo == null) {
              keyInfo = new TreeMap();
            }
            MBDB.Record r = EncryptionReader.makeTempRecord("MediaDomain",
                picturePath, (byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), dummyMBDB);

            // Encrypted files are decrypted into the new path; plain files are hard-linked,
            // falling back to a copy, so their bytes are not copied when the link works.
            if (EncryptionReader.isThisFileEncrypted(r, maybeKeybag)) {
              try {
                EncryptionReader.decryptFile(realPicFile, r, maybeKeybag, new File(copyPicPath));
              } catch (IOException ie) {
                if (r.isUnencryptedRawWithFile(realPicFile)) {
                    hardLinkFile(realPicPath, copyPicPath, true);
                    EncryptionReader.DO_AGGRESSIVE_RAW_CHECK = true;
                } else {
                  throw ie;
                }
              }
            } else {
              hardLinkFile(realPicPath, copyPicPath, true);
            }

            if (realPrePath != null) {
              File realPreFile = new File(realPrePath);
              keyInfo = (Map)shaToKeys.get(realPreFile.getName());
              if (keyInfo == null) {
                keyInfo = new TreeMap();
              }
              r = EncryptionReader.makeTempRecord("MediaDomain", previewPath,
                  (byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), dummyMBDB);

              if (EncryptionReader.isThisFileEncrypted(r, maybeKeybag)) {
                try {
                  EncryptionReader.decryptFile(realPreFile, r, maybeKeybag, new File(copyPreviewPath));
                } catch (IOException ie) {
                  if (r.isUnencryptedRawWithFile(realPreFile)) {
                      hardLinkFile(realPrePath, copyPreviewPath, true);
                      EncryptionReader.DO_AGGRESSIVE_RAW_CHECK = true;
                  } else {
                    throw ie;
                  }
                }
              } else {
                hardLinkFile(realPrePath, copyPreviewPath, true);
              }
            }
          } catch (Exception e) {
            // Copy errors are only logged; syncImage below still records the destination paths for
            // this message.
            System.out.println("Error copying images: " + realPicPath + ", " + copyPreviewPath);
            System.out.println(e);
          }
          syncImage(did, x.mid, copyPreviewPath, copyPicPath);
          // Removing the entry tells phase two that this message already has its image.
          it.remove();
        }
      }
      
      // These counters also advance for entries without a picture path, or whose file is not in
      // files.
      currImageNum++;
      piggybackAppendImagesProgress++;
    } //loop
    // Reports any finished items that were not yet added to the progress bar by the status calls.
    if (piggybackAppendImagesProgress > 0) {
      LoadingDialog.appendProgress(piggybackAppendImagesProgress);
    }

		//2.  get the rest
    LoadingDialog.setStatusLabel("Looking for more attachments...");
    // Phase two: every backup file whose name looks like "<mid>-<something>.<ext>" is matched
    // against the message ids still left in imgInfo.
    for (Iterator fileItr = files.entrySet().iterator(); fileItr.hasNext();) {
      Map.Entry entry = (Map.Entry)fileItr.next();
      Object maybeFilename = entry.getValue();

      //keys with a non-string value probably aren't files we care about for images
      if (!(maybeFilename instanceof String)) continue;

      String origFilename = (String)maybeFilename;
      String wholeFileKey = (String)entry.getKey();
			File f = new File(wholeFileKey);
      String filekey = f.getName();
      String filedir = f.getParent();
      f = null;

			// The suffix starts at the first dot of the name, so "12-a.tar.gz" gives ".tar.gz",
			// which the loop below cuts to ".tar".
			int dotindex = filekey.indexOf('.');
      if (dotindex < 0) continue;
			String suffix = filekey.substring(dotindex);
      // Cuts the suffix at the first character that is not allowed in a file name or that starts a
      // second extension. For example ".jpg;1" becomes ".jpg"; the loop stops because the length
      // shrinks.
      for (int s=1; s < suffix.length(); s++) {
        switch (suffix.charAt(s)) {
          case '<': case '>': case ':': case '"': case '/': case '\\': case '|':
          case '?': case '*': case '[': case ']': case ';': case '=': case '.':
          case '&': case '+':
          suffix = suffix.substring(0,s);
        }
      }
      int dashIndex = filekey.lastIndexOf('-');
      if (dashIndex < 0) continue;
			// The text before the last dash must parse as an int. For example "123-abc.jpg" gives
			// 123; values outside the int range, or non-digits, skip the entry.
			String midString = filekey.substring(0, dashIndex); //the db mid is taken from the filename
      long mid;
      try {
        mid = Integer.parseInt(midString);
      } catch (NumberFormatException nfe) {continue;}

      boolean shouldAdd = false;
      // Only the first leftover entry with this id is claimed and removed, so a second file with
      // the same id is ignored.
      for (Iterator it = imgInfo.iterator(); it.hasNext(); ) {
        ImageInfo currInfo = (ImageInfo)it.next();
        if (currInfo.mid == mid) {
          shouldAdd = true;
          it.remove();
          break;
        }
      }

      if (shouldAdd) {
        // The preview is expected beside the file as the name before its first dot plus
        // "-preview", with no extension.
        String previewFilekey = filedir + File.separator + filekey.substring(0, dotindex) + "-preview";
        String previewOrigFilename = (String)files.get(previewFilekey);

        // Both destination files are created here, before the source is checked to exist.
        String picturePath = uniqueDecipherFile("attach", suffix);
        String previewPath = null;
        if (previewOrigFilename != null) {
          previewPath = uniqueDecipherFile("preview", ".png");
        }

        //skip if the original file is missing
        if (!(new File(origFilename)).exists()) continue;
        try {
          // A positive count means the native side accepted the paths, and only then are the bytes
          // copied; otherwise the empty placeholders are deleted.
          int update = syncImage(did, mid, previewPath, picturePath);
          if (update > 0) {
            File origFile = new File(origFilename);
            Map keyInfo = (Map)shaToKeys.get(origFile.getName());
            if (keyInfo == null) {
              keyInfo = new TreeMap();
            }
            MBDB.Record r = EncryptionReader.makeTempRecord("MediaDomain", wholeFileKey,
                (byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), dummyMBDB);

            if (EncryptionReader.isThisFileEncrypted(r, maybeKeybag)) {
              EncryptionReader.decryptFile(origFile, r, maybeKeybag, new File(picturePath));
            } else {
              hardLinkFile(origFilename, picturePath, true);
            }

            if (previewPath != null) {
              origFile = new File(previewOrigFilename);
              keyInfo = (Map)shaToKeys.get(origFile.getName());
              if (keyInfo == null) {
                keyInfo = new TreeMap();
              }
              // This preview's key record is built with HomeDomain, while the picture above uses
              // MediaDomain.
              r = EncryptionReader.makeTempRecord("HomeDomain", previewFilekey,
                  (byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), dummyMBDB);

              if (EncryptionReader.isThisFileEncrypted(r, maybeKeybag)) {
                EncryptionReader.decryptFile(origFile, r, maybeKeybag, new File(previewPath));
              } else {
                hardLinkFile(previewOrigFilename, previewPath, true);
              }
            }
          } else {
            System.out.println("Should NOT copy files");
            new File(picturePath).delete();
            if (previewPath != null) {
              new File(previewPath).delete();
            }
          }
        } catch(Exception e) {
          // Any failure, including in decryption, is logged, and the scan goes on with the next
          // file.
          System.out.println("Error syncing image: " + picturePath);
        }
      }
    }
    // Clears the list so that imageInfo calls outside a sync cannot add to stale state.
    imgInfo = null;
    LoadingDialog.setStatusLabel("Commiting new additions...");
    // Finishes the image updates for this device; it runs after both phases even if some copies
    // failed.
    finishSyncImage(did);
    return did;
  }
 
  /**
   * Filled only during loadDeviceInfo; it maps the device id, as a string, to that device's field
   * map.
   */
  private HashMap devices = null;
  /**
   * Stores one device under the string form of its id, with the same keys sync reads from info
   * ("udid", "name", "version", "datelong", "type", "number"), so these maps can be passed back
   * in. A null number is left out rather than stored.
   */
  private void dinfo(long did, String udid, String name, String version,
                     long date, String type, String number) {
    HashMap device = new HashMap();
    Long dido = new Long(did);
    device.put("did", dido);
    device.put("udid", udid);
    device.put("name", name);
    device.put("version", version);
    device.put("datelong", new Long(date));  
    device.put("type", type);
    if (number != null) device.put("number", number);

    devices.put(dido.toString(),device);
  }
  private native void devices();
  /**
   * A fresh map is set before the native devices() call, because dinfo writes into it; the map
   * then stays in the field, and savedFileLocations reads it later.
   */
  public HashMap loadDeviceInfo(){
    devices = new HashMap();
    devices();
    return devices;
  }
  public native int countDevices();
 
  /**
   * One contact row from the address book; img holds raw image bytes, and x, y, w and h are the
   * values passed in with them.
   */
  public class AddressBookEntry {
    String number;
    String name;
    String organization;
    int x,y,w,h;
    byte [] img;
    Image realImage;
    int did;
    public String toString() {
      if (img == null) return name;
      if (realImage != null) return name +  " loaded image";
      else return name + " " + img.length + " (x: " + x + ", y: " + y + ", w: " + w + ", h: " + h + ")";
    }
  }
  /**
   * Filled only during loadPhoneBook, and keyed by the number text followed by the device id.
   */
  private HashMap ab = null;
  /**
   * Keeps one entry per number and device. A later call replaces it only when the stored entry has
   * no image and the new one does, so the first entry with an image wins. For example, number
   * "5551234" with did 3 uses the key "55512343".
   */
  private void abinfo(String number, String name, String org,
                      int x, int y, int w, int h, byte [] img, int did) {
    try {
      AddressBookEntry e = (AddressBookEntry)ab.get(number+ did);
      boolean force = false;
      if (e == null) {
        e = new AddressBookEntry();
        force = true;
      }
      if (force || (e.img == null && img != null)) {
      
        e.number = number;
        e.name = name;
        e.organization = org;
        e.x = x;
        e.y = y;
        e.w = w;
        e.h = h;
        e.img = img;
        e.did = did;
        ab.put(number + did, e);
      }
    } catch (Exception e) {
     System.out.println("Exception in abinfo: " + e);
     e.printStackTrace();
     throw new RuntimeException(e);
    }
  }
  private native void phonebook();
  public HashMap loadPhoneBook() {
    // A fresh map is set before the native phonebook() call, because abinfo writes into it.
    ab = new HashMap();
    phonebook();
    return ab;
  }
  /**
   * Adds the fields recovery needs: realDate in apple epoch seconds, whether a matching row
   * already exists in the main log, and whether the message direction was unknown.
   */
  public static class RecoveredMessage extends Message {
   long realDate;
   boolean inMainLog;
   boolean unknownIncoming;
  }
  public static class Message {
    long uid;
    String device;
    String name;
    boolean incoming;
    Date date;
    String message;
    String preview;
    String picture;
    long orig_mid;
    String chat_sender;
    String expressive_send_style_id;
    String balloon_bundle_id;
    Date altDate;
    String optAccount;
    int error;
    int was_downgraded;
    MessageService service;
    public enum MessageService {
      iMessage,
      SMS
    }
    public String toString() {return message;}
    /**
     * Returns null rather than an empty list when there is neither a preview nor a picture;
     * otherwise it holds the preview first, then the picture.
     */
    public ArrayList<File> associatedFiles() {
      if (preview == null && picture == null) return null;
      ArrayList<File> retVal = new ArrayList<File>(2);
      if (preview != null) {
        retVal.add(new File(preview));
      }
      if (picture != null) {
        retVal.add(new File(picture));
      }
      return retVal;
    }
  }
 
  public interface I {
    public void processMessage(Message m);
  }
  
    public interface LostMessageProgress {
        void progressTotal(int total);
        void progressSelection(int selection);
    }

  /**
   * Set by query and queryFor and read by process, so process must only run between one of those
   * calls and completeProcess.
   */
  protected I cb;
 
  public void query(I i) throws PDBException {
    cb=i;
    // No filters, sorted newest first.
    _query(null, null, true);
  }
  public void queryFor(String name, String did, boolean dateDesc, I i) throws PDBException {
    cb=i;
    _query(name, did, dateDesc);
  }
  public void completeProcess() {
    cb=null;
  }
  /**
   * Builds a Message for each row and passes it to cb. A chat_sender is kept only when the name
   * holds "|", the separator this class also uses to join several addresses into one name.
   */
  protected void process (long uid, long device, String name, boolean
                          incoming, long date, String msg, String pre,
                          String pic, long orig_mid, String chat_sender) {
    Message m = new Message();
    m.uid=uid;
    m.device = String.valueOf(device);
    m.name=name;
    m.incoming=incoming;
    setDate(m, date);
    m.message=msg;
    m.preview=pre;
    m.picture=pic;
    m.orig_mid = orig_mid;    
    m.chat_sender = (name != null && name.indexOf("|") >= 0) ? chat_sender : null;
    cb.processMessage(m);
  }
 
  protected native void _query (String name, String did, boolean dateDesc) throws PDBException;
  protected native void cleanup() throws PDBException;
  public native void deleteThread(long threadId, String address) throws PDBException;
  public native void undeleteDeleted() throws PDBException;

  /**
   * Creates an empty, uniquely named file in the data folder and returns its absolute path; the
   * caller then fills or replaces it.
   */
  public static String uniqueDecipherFile(String prefix, String suffix) {
    // File.createTempFile rejects prefixes shorter than three characters, so such prefixes are
    // replaced with "img".
    if (prefix.length() < 3) prefix = "img";
    if (suffix != null) {
      // Keeps only letters and digits and adds a single leading dot: ".jpg" stays ".jpg", and
      // ".tar.gz" becomes ".targz". A null suffix is passed on, and createTempFile then uses
      // ".tmp".
      StringBuilder newSuffix = new StringBuilder(suffix.length() + 1);
      newSuffix.append(".");
      for (int i=0; i < suffix.length(); i++) {
        char c = suffix.charAt(i);
        if (Character.isLetterOrDigit(c)) newSuffix.append(c);
      }
      suffix = newSuffix.toString();
    }
    try {
      File file = File.createTempFile(prefix, suffix, decipherAppDirFile);
      return file.getAbsolutePath();
    } catch (IOException e) {
      throw new RuntimeException("Unable to create a new unique file.  Prefix: " + prefix + " suffix: " + suffix + " appdir: " + decipherAppDirFile, e);
    }
  }

  public static void copyFile(String fromPath, String toPath) throws IOException {
    copyFile(new File(fromPath), new File(toPath));
  }

  /**
   * Does nothing, with no error, when the source is missing or is a directory, so callers cannot
   * tell that no copy took place.
   */
  public static void copyFile(File sourceFile, File destFile) throws IOException {
    if(!sourceFile.exists() || sourceFile.isDirectory()) {
      return;
    }

    FileInputStream fromStream = new FileInputStream(sourceFile);
    FileOutputStream toStream = new FileOutputStream(destFile);
    try {
      copyFileStreams(fromStream, toStream);
    } catch (BadPaddingException bpe) {
      //cannot happen;
      throw new RuntimeException("encryption error with plain streams", bpe);
    }
    fromStream.close();
    toStream.close();
  } 
  
  /**
   * Copies in 4 KB blocks until the end of the stream. A BadPaddingException that a decrypting
   * stream wrapped inside an IOException is taken out and rethrown as such, so callers can tell a
   * bad key from an I/O fault.
   */
  public static void copyFileStreams(InputStream from, OutputStream to) 
      throws IOException, BadPaddingException {
    try {
        byte[] buffer = new byte[4096];
        int bytesRead;
        while((bytesRead = from.read(buffer)) >= 0) {
            to.write(buffer, 0, bytesRead);
        }
    } catch (IOException ioe) {
      Throwable curr = ioe;
      while (curr != null) {
        if (curr instanceof BadPaddingException) {
          throw (BadPaddingException)curr;
        }
        curr = curr.getCause();
      }
      throw ioe;
    }
  } 

  public static native boolean hardLinkFileC(String source, String target);

  public static boolean hardLinkFile(String source, String target) {
      return hardLinkFile(source, target, false);
  }
  /**
   * An existing target causes an exception unless force is set, in which case it is deleted first.
   * When the native link fails, the file is copied instead, and false is returned only if that
   * copy throws.
   */
  public static boolean hardLinkFile(String source, String target, boolean force) {

      if (new File(target).exists()) {
          if (!force) {
              throw new RuntimeException("Creating link and dest already exists." + target);
          } else {
              new File(target).delete();
          }
      }

      if (!hardLinkFileC(source, target)) {
        try {
          System.out.println("hard link failed, copying manually.");
          copyFile(source, target);
        } catch (IOException e) {
          e.printStackTrace();
          return false;
        }
      }
      return true;
  }

  /**
   * These fixed answers tell the backup loader how to drive this filter: preprocess files, call
   * handleFile without domain-based handling, accept encrypted backups and parse the backup's file
   * list.
   */
  public boolean shouldPreprocessFiles() {
      return true;
  }

  public boolean handleFileWithDomain() {
      return false;
  }

  /**
   * Returns false and writes a reason to the dialog when the keybag cannot open the message files
   * or no message database can be found or read. On success it writes the oldest and newest
   * message dates.
   */
  public boolean validateAndInfo(MBDB mbdb, Keybag maybeKeybag, File backupFolder, LoadingDialog dialog) {
    if (maybeKeybag != null) {
        Iterator<MBDB.Record> list = mbdb.getRecordList().iterator();
        while (list.hasNext()) {
          MBDB.Record r = list.next();
          try {
            // Only message files that carry a key are checked; the first key that fails to verify
            // rejects the whole backup.
            if (!r.isSMSFile()) continue;
            if (!r.hasEncryptionKey()) continue;
            if (!r.verifyEncryptionKey(maybeKeybag)) return false;
          } catch (Keybag.InvalidPasswordException ipe) {
              dialog.appendText("Keybag unlock error.");
              return false;
          }
        }
    }
    String foundDomain = "HomeDomain";
    MBDB.Record db = mbdb.findRecord(foundDomain,"Library/SMS/sms.db");

    MBDB.Record wal = mbdb.findRecord(foundDomain, "Library/SMS/sms.db-wal");
    if (wal != null) {
        dialog.appendText("Write ahead log present.");
    }

    // When the file list has no entry, a record is built for the expected path and looked up
    // directly in the backup folder; if found, it is added so later steps can treat it as listed.
    if (db == null) {
        db = mbdb.newRecord(foundDomain,"Library/SMS/sms.db");
        File dbFile = Util.findRecordInBackup(backupFolder, db);
        if (dbFile == null) {
          dialog.appendText("No sms.db record found in backup.");
          return false;
        } else {
          dialog.appendText("No sms.db record in backup file list, so we found it manually.");
        }
        mbdb.addFakeRecord(db, mbdb.getUsedIdents());
    }

    try {
      // The WAL record may be null; the connection is opened on the database and log as the backup
      // holds them.
      Connection c = SqliteJDBC.connectToDB(db, wal, backupFolder, maybeKeybag);
      PreparedStatement stmt = c.prepareStatement("SELECT date FROM message ORDER BY date LIMIT 1");
      ResultSet aDate = stmt.executeQuery();
      if (aDate.next()) {
        BigDecimal date = aDate.getBigDecimal(1);
        // The stored date may be in seconds or nanoseconds; dateWithAppleEpochSeconds converts
        // both forms.
        dialog.appendText("Oldest message in backup is from " +  dateWithAppleEpochSeconds(date));
      } else {
        dialog.appendText("No messages in Messages app database.");
      }
      aDate.close();
      stmt.close();
      stmt = c.prepareStatement("SELECT date FROM message ORDER BY date DESC LIMIT 1");
      aDate = stmt.executeQuery();
      if (aDate.next()) {
        BigDecimal date = aDate.getBigDecimal(1);
        dialog.appendText("Newest message in backup is from " + dateWithAppleEpochSeconds(date));
      }
      aDate.close();
      stmt.close();
      c.close();
    } catch (Exception e) {
      dialog.appendText("Error while trying to get info about Messages app database");
      return false;
    }

    return true;
  }

  /**
   * Records in map each file that sync needs, keyed by its backup-relative path, and notes its
   * decryption data in shaToDecryptMap. The message database and its log are decrypted here at
   * once, so their map entries point at plain temp files under the keys "sms.db" and "sms.db-wal".
   */
  public void handleFile(HashMap map, String key,
                         String file,
                         String domain,
                         byte [] enc_key,
                         Short flags,
                         Keybag keybag,
                         Map shaToDecryptMap) throws BadPaddingException {
    // Only HomeDomain and MediaDomain files are taken; a null domain passes this check.
    if(domain != null && !domain.equals("HomeDomain") && !domain.equals("MediaDomain")) return;
    String path = key;
    // Accepts message files except drafts, the two address book databases, and Mail recents.
    if ((key.startsWith("Library/SMS") && !key.startsWith("Library/SMS/Drafts")) ||
        key.contains("AddressBook.sqlitedb") ||
        key.contains("AddressBookImages.sqlitedb") ||
        key.contains("Library/Mail/Recents")) {

      File realFile = new File(file);

      // Only the message database and its log are decrypted at this stage; every other accepted
      // file is stored under its own key and decrypted later in sync.
      if (domain != null && domain.equals("HomeDomain") && (key.endsWith("Library/SMS/sms.db") || key.endsWith("Library/SMS/sms.db-wal"))) {
        try {
          String newKey = "sms.db";
          if (realFile.exists()) {
            File newFile;
            if (key.endsWith("sms.db")) {
              newFile = File.createTempFile("sms", ".db");
            } else if (key.endsWith("sms.db-wal")) {
              // The log is written beside the decrypted database as its name plus -wal, which
              // SQLite needs; so this relies on sms.db having been handled first.
              String smsDB = (String)map.get("sms.db");
              newFile = new File(smsDB + "-wal");
              newKey = "sms.db-wal";
            } else {
              throw new RuntimeException("neither wal nor sms.db " + domain + "--" + key);
            }
            newFile.deleteOnExit();
            String newFilePath = newFile.getAbsolutePath();
            MBDB.Record r = EncryptionReader.makeTempRecord(domain, key, enc_key, flags, new MBDB());
            InputStream smsDBDecoder = EncryptionReader.openEncryptedFileForRead(realFile, r, keybag);
            OutputStream outStream = new FileOutputStream(newFile);
            try {
              copyFileStreams(smsDBDecoder, outStream);
              outStream.close();
              smsDBDecoder.close();
              file = newFilePath;
            } catch (IOException bpe) {
              IOUtils.closeQuietly(smsDBDecoder);
              IOUtils.closeQuietly(outStream);

              if (r.isUnencryptedRawWithFile(realFile)) {
                copyFile(realFile, newFile);
                EncryptionReader.DO_AGGRESSIVE_RAW_CHECK = true;
                file = newFilePath;
              } else {
                throw bpe;
              }
            }
          }
        // Runs even when the real file is missing, so the entry is then stored under the short key
        // with the original path.
        key = newKey;
        } catch (IOException ioe) {
          // Any I/O failure drops this file: no map entry is written.
          return;
        }
      }

      map.put(key,file);
      // Decryption data is kept only when a keybag exists and the key is longer than 4 bytes, so
      // plain backups leave shaToDecryptMap untouched.
      if (shaToDecryptMap != null && keybag != null && enc_key != null && enc_key.length > 4) {
        TreeMap decryptData = new TreeMap();
        if (enc_key != null) decryptData.put("key", enc_key);
        if (flags != null) decryptData.put("flags", flags);
        if (domain != null) decryptData.put("domain", domain);
        if (path != null) decryptData.put("path", path);
        // Keyed by the real backup file's name, which is how sync later finds keys with
        // shaToKeys.get(file.getName()).
        shaToDecryptMap.put(realFile.getName(), decryptData);
      }
    }
  }
 
  public boolean handleEncryptedBackups() {
      return true;
  }
 
  public boolean parseBackupMBDB() {
      return true;
  }

  /**
   * Maps a device id, as a string, to a list of saved database paths for backups without a known
   * UDID.
   */
  private HashMap<String,ArrayList<String>> backupLocationTable = new HashMap<String,ArrayList<String>>();
  /**
   * Keeps decrypted copies of a backup's message database and Mail recents, for later lost-message
   * recovery. With a known UDID they are saved in a per-UDID folder under names that include the
   * backup date, and files already present are not rewritten.
   */
  public void handleBackupLocation(long did, String backupFolderPath, Map deviceInfo, MBDB dummyForRecordCreation) throws BadPaddingException {
    try {
        String key = String.valueOf(did);
        File dbPath = new File(backupFolderPath + File.separator + dummyForRecordCreation.newRecord("HomeDomain", "Library/SMS/sms.db").backupLocation());
        File mailRecentsPath = new File(backupFolderPath + File.separator + dummyForRecordCreation.newRecord("HomeDomain", "Library/Mail/Recents").backupLocation());
        if (!dbPath.exists()) {
            // Fallback file name, tried when the record's standard backup location is missing.
            dbPath = new File(backupFolderPath + File.separator + "3d0d7e5fb2ce288813306e4d4636395e047a3d28.mddata");
        }
        if (!dbPath.exists()) {
          return;
        }
        if (backupFolderPath == null || deviceInfo == null) {
            return;
        }
        HashMap shaToKeys = (HashMap)deviceInfo.get("shaToKeys");
        Keybag maybeKeybag = (Keybag)deviceInfo.get("keybag");
        if (shaToKeys == null) {
          shaToKeys = new HashMap();
        }
        String realUDID = (String)deviceInfo.get("udid");
        Long dateLong = (Long)deviceInfo.get("datelong");
        // Without a UDID, the database is decrypted into a temp file that is deleted on exit, and
        // its key info must be present.
        if (realUDID == null) {
            ArrayList<String> locations = backupLocationTable.get(key);
            if (locations == null) {
                locations = new ArrayList<String>();
                backupLocationTable.put(key, locations);
            }
            File tempFile = File.createTempFile("sms", ".db");
            tempFile.deleteOnExit();
            Map keyInfo = (Map)shaToKeys.get(dbPath.getName());
            if (keyInfo == null) throw new RuntimeException("wait no" + dbPath.getName());
            MBDB.Record r = EncryptionReader.makeTempRecord("HomeDomain", "Library/SMS/sms.db",
                (byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), dummyForRecordCreation);
            EncryptionReader.decryptFile(dbPath, r, maybeKeybag, tempFile);
        } else {
          File newUDIDFolder = new File(decipherAppDir + File.separator + realUDID);
          // copy turns false only when the folder had to be made and mkdirs failed, which skips
          // both copies.
          boolean copy = true;
          if (!newUDIDFolder.exists()) {
            boolean directoryMade = newUDIDFolder.mkdirs();
            copy = directoryMade;
          }
          // The "mr" and "sms" prefixes with the backup date and a "db" ending are what
          // savedFileLocations later filters on. For example, dateLong 1500 gives "sms1500.db".
          File recentsDest = new File(newUDIDFolder, "mr" + dateLong + ".db");
          File dest = new File(newUDIDFolder, "sms" + dateLong + ".db");
          if (copy) {
            if (!dest.exists()) {
                Map keyInfo = (Map)shaToKeys.get(dbPath.getName());
                if (keyInfo == null) {
                  keyInfo = new TreeMap();
                }
                MBDB.Record r = EncryptionReader.makeTempRecord("HomeDomain", "Library/SMS/sms.db",
                    (byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), dummyForRecordCreation);
                try {
                    EncryptionReader.decryptFile(dbPath, r, maybeKeybag, dest);
                } catch (Exception likelyPlainFile) {
                  if (r.isUnencryptedRawWithFile(dbPath)) {
                      copyFile(dbPath, dest);
                      EncryptionReader.DO_AGGRESSIVE_RAW_CHECK = true;
                  } else {
                    throw likelyPlainFile;
                  }
                }
            }

            if (!recentsDest.exists() && mailRecentsPath.exists()) {
              Map keyInfo = (Map)shaToKeys.get(mailRecentsPath.getName());
              if (keyInfo == null) {
                keyInfo = new TreeMap();
              }
              MBDB.Record r = EncryptionReader.makeTempRecord("HomeDomain", "Library/Mail/Recents",
                  (byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), dummyForRecordCreation);
              try {
                EncryptionReader.decryptFile(mailRecentsPath, r, maybeKeybag, recentsDest);
              } catch (Exception likelyPlainFile) {
                // A Recents file that fails to decrypt is copied as is only if it is detected as a
                // SQLite file.
                String mime = MBDB.Record.detectMimeTypeWithFile(mailRecentsPath);
                if (mime != null && mime.equals("application/x-sqlite3")) {
                    copyFile(mailRecentsPath, recentsDest);
                } else {
                  throw likelyPlainFile;
                }
              }
            }
          }
        }
    } catch (BadPaddingException bpe) {
      throw bpe;
    } catch (Exception e) {
      // Other checked exceptions become unchecked, while BadPaddingException is passed on as is so
      // callers can report a bad password.
      throw new RuntimeException(e);
    }
  }

  /**
   * Lists saved files for a device, newest first, by looking for files in its UDID folder that
   * start with prefix and end in "db". An unknown device, a missing UDID, or a missing folder
   * gives the list from backupLocationTable, or an empty one.
   */
  private ArrayList<String> savedFileLocations(long did, final String prefix) {
    ArrayList<String> unknownUDIDLocations = (ArrayList<String>)backupLocationTable.get(did);
    if (unknownUDIDLocations == null) {
      unknownUDIDLocations = new ArrayList<String>();
    }
    HashMap device = (HashMap)devices.get(String.valueOf(did));
    if (device == null) return unknownUDIDLocations;
    String udid = (String)device.get("udid");
    if (udid == null) return unknownUDIDLocations;
    File UDIDFolder = new File(decipherAppDir + File.separator + udid);
 
    File[] smsdbs = UDIDFolder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
              return name.startsWith(prefix) && name.endsWith("db");
            }
        });
    if (smsdbs == null) return unknownUDIDLocations;
    // Sorts by modification time, descending: a file changed at 2000 ms comes before one changed
    // at 1000 ms.
    Arrays.sort(smsdbs, new Comparator<File>() {
        public int compare(File f1, File f2) {
            long f1t = f1.lastModified();
            long f2t = f2.lastModified();
            long res = f1t - f2t;
            if (res > 0) return -1;
            else if (res == 0) return 0;
            else return 1;
        }
        public boolean equals(Object other) {return other == this;}
    });
    for (File f : smsdbs) {
        unknownUDIDLocations.add(f.getAbsolutePath());
    }
    return unknownUDIDLocations;
  }

    //these keep the information
    private ArrayList<RecoveredMessage> recoverList;
    /**
     * Filled only while getLostMessagesForDevice runs: recoverList gets messages with a known
     * direction, and fragmentList gets those whose direction is unknown.
     */
    private ArrayList<RecoveredMessage> fragmentList;
    /**
     * Maps apple-epoch seconds to the set of addresses texted at that moment, taken from Mail
     * recents.
     */
    private HashMap<Long, Set<String>> recoverDatesToNumbers;
    /**
     * Reset for each backup file, because handle ids are only valid inside one database.
     */
    private HashMap<Long, String> handleIDToAddress;
    private HashMap<Long, ArrayList<RecoveredMessage>> handleIDToMessages;
    private String recoverDID;
    private long recoverDBTemp;

    //these just make things faster
    private static final Date twoThousandSix = new Date(1136073600000L);
    /**
     * Computed once, when the class loads, as one day after that moment; so in a long-running
     * process the upper bound stays fixed.
     */
    private static final Date nowDate = new Date(new Date().getTime() + 86400000);
    private static final boolean DEBUG_RECOVERY = false;
    private native void recoverOpen(String path) throws PDBException;
    private native String lookupHandle(long recordId) throws PDBException;

    private native void recoverClose() throws PDBException;
    public native void recoverFromFile(String path, long maxHandle, boolean aggressive) throws PDBException;
    public native int count(String device, String name, String message, long realDate, int incoming) throws PDBException;
    /**
     * Rejects dates before the twoThousandSix constant, or later than one day past class load.
     */
    public static final boolean isAbsurdDate(Date date) {
        return date.before(twoThousandSix) || date.after(nowDate);
    }
    private native long lookupMaxHandle();
    /**
     * Resolves a handle to an address, trying in turn the open recovery database, the per-backup
     * cache, and then the Mail recents entries at the same timestamp. Recents matching applies
     * only to handles no larger than the database's highest handle. An address found that way is
     * cached, and earlier placeholder messages for the handle are renamed to it.
     */
    public void lostMessageCB(long handle_id, String message, long dateLong, int incomingInt) {

        String number = null;
        Long handle = null;

        if (handle_id >= 0) {

            try {
              String existingInfo = lookupHandle(handle_id);
              if (existingInfo != null) {
                number = existingInfo;
              }
            } catch (PDBException e) {
              throw new RuntimeException(e);
            }

            if (number == null) {
                handle = new Long(handle_id);
                number = handleIDToAddress.get(handle);
            }

            if (number == null) {
                long maxHandle = lookupMaxHandle();
                if (handle_id <= maxHandle) {
                    Set<String> numbers = recoverDatesToNumbers.get(new Long(dateLong));
                    if (numbers != null) {
                        String address = StringUtils.join(numbers, "|");
                        number = address;
                        handleIDToAddress.put(handle, address);
                            //go back and fix up the save addresses
                        ArrayList<RecoveredMessage> fixem = handleIDToMessages.get(handle);
                        if (fixem != null) {
                            for (RecoveredMessage m : fixem) m.name = address;
                            handleIDToMessages.remove(handle);
                        }
                    }

                }
            }
        }

        // Still unresolved: the message is stored under "Deleted Contact <id>" and remembered, so
        // that a later match on the same handle can rename it.
        if (number == null && handle != null) {
            number = "Deleted Contact " + handle_id;
            RecoveredMessage rm = lostMessageCB(number, message, dateLong, incomingInt);
            if (rm != null) {
            //add it to a list
                ArrayList<RecoveredMessage> fixem = handleIDToMessages.get(handle);
                if (fixem == null) {
                    fixem = new ArrayList<RecoveredMessage>();
                    handleIDToMessages.put(handle, fixem);
                }
                fixem.add(rm);
            }
        } else {
          // Here a Mail recents match at the same timestamp replaces even an address found in the
          // database, and several addresses are joined with "|".
          Set<String> numbers = recoverDatesToNumbers.get(new Long(dateLong));
          if (numbers != null) {
            number = StringUtils.join(numbers, "|");
          } else if (number == null) {
            number = "Deleted Contact";
          }
          lostMessageCB(number, message, dateLong, incomingInt);
        }
    }
    public void lostMessageCB(long handle_id, byte[] bytes, long dateLong, int incomingInt) {
        // The bytes are decoded as UTF-8 before the text form does the rest of the work.
        CharBuffer original = SqliteJDBC.UTF8_CHARSET.decode(ByteBuffer.wrap(bytes));
        lostMessageCB(handle_id, original.toString(), dateLong, incomingInt);
    }
	  /**
	   * Adds one recovered message to recoverList or fragmentList and returns it only when it went
	   * to recoverList. Blank text, messages that look like plist or image payloads when the
	   * direction is known, and duplicates return null.
	   */
	  public RecoveredMessage lostMessageCB(String number, String message, long dateLong, int incomingInt) {
      if (message == null) return null;
      message = message.trim();
      if (message.length() == 0) return null;
      RecoveredMessage m = new RecoveredMessage();
      setDate(m,dateLong);
      Date date = m.date;
	    boolean unsure = false;
      //a negative value means the direction is unknown
      if (incomingInt < 0) {
        m.unknownIncoming = true;
        //not sure if incoming or outgoing
        unsure = true;
      } else if (message.indexOf("bplist") >= 0 ||
                 message.indexOf("Madridp") >= 0 ||
                 message.indexOf("jpgpublic") >= 0) {

        //probly a huge plist w/ lotsa images to fix up
        return null;
      }
      // An out-of-range date is reset to apple epoch zero, and realDate becomes 0.
      if (isAbsurdDate(date)) {
        setDate(m, 0L);
      }

      boolean incoming = incomingInt != 0;

      //did we already get this from the logs?
      for (int i = 0; i < recoverList.size(); i++) {
            Message other = recoverList.get(i);
            if (other.device.equals(recoverDID) &&
                other.date.equals(date) &&
                other.name.equals(number) &&
                other.incoming == incoming &&
                other.message.equals(message)) return null;
        }
        // A message of unknown direction is also dropped when any earlier fragment has the same
        // text, whatever its date or sender.
        for (int i = 0; i < fragmentList.size(); i++) {
            Message other = fragmentList.get(i);
            if (other.device.equals(recoverDID) &&
                other.date.equals(date) && 
                other.name.equals(number) &&
                other.incoming == incoming &&
                other.message.equals(message)) {
             return null;   
            } else if (unsure) {
                if (other.message.equals(message)) return null;
            }
        }
        try {
            // A positive count means a matching row already exists in the main database; such a
            // message is still kept, but marked inMainLog.
            int count = count(recoverDID, number, message, m.realDate, incomingInt);
            m.device = recoverDID;
            m.name = number;
            m.incoming = incoming;
            m.message = message;
            m.inMainLog = count > 0;
    	    if (unsure) {
      	        fragmentList.add(m);
                return null;
        	} else {
                recoverList.add(m);
                return m;
        	}
        } catch (PDBException e) {
            System.out.println(e);
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Values below the threshold are taken as apple epoch seconds and shifted by 978307200 to unix
     * seconds: 100 becomes 978307300, while larger values are returned unchanged.
     */
    public static long normalizedTimestamp(long date) {
      if (date < 947096960) return date + 978307200;
      return date;
    }
    private static final BigDecimal seconds2080 = new BigDecimal("2518568965");
    /**
     * Values above seconds2080 are taken as nanoseconds and divided by 10^9: 600000000000000000
     * becomes 600000000. Smaller values are already seconds and are only truncated.
     */
    public static long truncateDateToSeconds(BigDecimal nanoMaybeSeconds) {
      if (nanoMaybeSeconds.compareTo(seconds2080) > 0) {
        BigDecimal bigD = nanoMaybeSeconds.movePointLeft(9);
        return bigD.longValue();
      }
      return nanoMaybeSeconds.longValue();
    }
    public static Date dateWithAppleEpochSeconds(BigDecimal nanoMaybeSeconds) {
      long truncated = truncateDateToSeconds(nanoMaybeSeconds);
      return dateWithAppleEpochSeconds(truncated);
    }
    public static Date dateWithAppleEpochSeconds(long aeseconds) {
      // Adds the 978307200-second offset between the apple epoch and the unix epoch, then converts
      // to milliseconds.
      return new Date((aeseconds + 978307200) * 1000);
    }
    /**
     * Accepts either epoch. For example, 100 gives an apple-epoch date and realDate 100, while
     * 1500000000 is read as unix seconds, giving realDate 1500000000 - 978307200 = 521692800.
     */
    public static void setDate(Message m, long date) {
      if (date < 947096960) { //apple epoch seconds
        m.date = dateWithAppleEpochSeconds(date);
        if (m instanceof RecoveredMessage) {
          ((RecoveredMessage) m).realDate = date;
        }
      } else { //unix epoch seconds
        m.date = new Date(date * 1000);
        if (m instanceof RecoveredMessage) {
          ((RecoveredMessage) m).realDate = date - 978307200;
        }
     }
    }

    /**
     * Builds a map from timestamps to recipient addresses from every saved Mail recents copy for
     * the device, so recovered messages with lost handles can be matched to an address by their
     * exact second.
     */
    private HashMap<Long,Set<String>> getDatesToNumbers(String did) {
        //use the saved Mail recents to find who the user has recently texted
        ArrayList<String> mailRecentLocations = savedFileLocations(Long.parseLong(did), "mr");

        HashMap<Long,Set<String>> retVal = new HashMap<Long,Set<String>>();
        for (String path : mailRecentLocations) {
            try {
                Connection mrConn = SqliteJDBC.connectToDB(path);
                ResultSet recents;

                try{
                  PreparedStatement stmt = mrConn.prepareStatement("" +
                      "SELECT address, dates FROM recents WHERE bundle_identifier='com.apple.MobileSMS'");
                  recents = stmt.executeQuery();
                } catch (SQLException sqle) {
                  // Used when the first query fails, for recents tables that keep addresses in a
                  // separate contacts table.
                  PreparedStatement stmt = mrConn.prepareStatement("" +
                      "SELECT contacts.address, dates FROM recents "
                      + "LEFT OUTER JOIN contacts ON (recent_id = recents.ROWID) "
                      + "WHERE bundle_identifier='com.apple.MobileSMS'");
                  recents = stmt.executeQuery();
                }
                while (recents.next()) {
                    String addr = SqliteJDBC.getEmojiSafeString(recents, 1);
                    if (addr == null) continue;
                    String dates = recents.getString(2);
                    if (dates == null) continue;
                    // The dates column holds unix millisecond values separated by colons.
                    String[] dateList = dates.split(":");
                    for (int i = 0; i < dateList.length; i++) {
                        long unixMillis = Long.parseLong(dateList[i]);
                        //convert unix millis to apple epoch seconds, rounding both up and down
                        Long time1 = new Long((long)Math.ceil(unixMillis/1000.0) - 978307200);
                        // Both rounded values are stored, so a message date that was cut or
                        // rounded either way still matches. For example, 1500000000500 ms gives
                        // keys 521692801 and 521692800; an exact second gives one key.
                        Long time2 = new Long((long)Math.floor(unixMillis/1000.0) - 978307200);
                        Set<String> recps1 = retVal.get(time1);
                        if (recps1 == null) {
                            recps1 = new TreeSet<String>();
                            retVal.put(time1, recps1);
                        }
                        Set<String> recps2 = retVal.get(time2);
                        if (recps2 == null) {
                            recps2 = new TreeSet<String>();
                            retVal.put(time2, recps2);
                        }

                        recps1.add(addr);
                        recps2.add(addr);
                    }

                }
            } catch (Exception e) {
                System.out.println(e);
                e.printStackTrace();
                // Any error ends the scan and returns what was collected so far, including from
                // earlier files.
                return retVal;
            }
        }
        return retVal;
    }
    /**
     * Scans every saved message database copy of a device, newest first, and returns two lists:
     * messages with a known direction, then fragments. The instance fields are cleared afterwards,
     * but the returned array still refers to both lists.
     */
    public ArrayList[] getLostMessagesForDevice(String did, LostMessageProgress lmp, boolean aggressive) {
        recoverList = new ArrayList<RecoveredMessage>();
        fragmentList = new ArrayList<RecoveredMessage>();
        ArrayList[] retVal = {recoverList, fragmentList};
        recoverDID = did;
        recoverDatesToNumbers = getDatesToNumbers(did);

        ArrayList<String> locations = savedFileLocations(Long.parseLong(did), "sms");
        if (locations == null || locations.size() == 0) {
          recoverList = null;
          recoverDatesToNumbers = null;
          return retVal;
        } else {
            // Each backup takes four progress steps, plus one extra: with 2 backups the total is
            // 9, and backup i moves the progress through 4i+1 to 4i+4.
            int steps_per_backup = 4;
            lmp.progressTotal((locations.size() * steps_per_backup) + 1);
            for (int i = 0; i < locations.size(); i++) {
                handleIDToAddress = new HashMap<Long, String>();
                handleIDToMessages = new HashMap<Long, ArrayList<RecoveredMessage>>();
                lmp.progressSelection(steps_per_backup * i + 1);
                String path = locations.get(i);
                try {
                    // The native recovery opens a temp copy, while recoverFromFile is given the
                    // original path; this leaves the saved copy untouched by the open connection.
                    File dbTemp = File.createTempFile("recDBtemp", ".sqlite3");
                    copyFile(new File(path), dbTemp);
                    lmp.progressSelection(steps_per_backup * i + 2);
                    recoverOpen(dbTemp.getAbsolutePath());
                    recoverFromFile(path, lookupMaxHandle(), aggressive);
                    lmp.progressSelection(steps_per_backup * i + 3);
                    recoverClose();
                    dbTemp.delete();
                    dbTemp = null;
                    lmp.progressSelection(steps_per_backup * i + 4);
                } catch (PDBException e) {
                    // A failure on one backup is logged, and the loop goes on with the next.
                    System.out.println(e);
                    e.printStackTrace();
                } catch (IOException e) {
                    System.out.println(e);
                    e.printStackTrace();
                }
                handleIDToAddress = null;
                handleIDToMessages = null;
            }
        }
        recoverList = null;
        recoverDID = null;
        fragmentList = null;
        recoverDatesToNumbers = null;
        return retVal;
    }

    public native void insertMessage(String device, String address, String message, String realDate, int incoming) throws PDBException;
    /**
     * Writes each recovered message with its apple-epoch realDate as text and its direction as 1
     * or 0; the first failure stops the loop, and earlier inserts stay.
     */
    public void insertMessages(ArrayList<RecoveredMessage> messages) {
        for (int i = 0; i < messages.size(); i++) {
            try {
                RecoveredMessage m = messages.get(i);
                insertMessage(m.device, m.name, m.message, String.valueOf(m.realDate), (m.incoming ? 1 : 0));
            } catch (PDBException e) {
              throw new RuntimeException("Error inserting lost message ", e);
            }
        }
    }

    public native void nastyDBCleanup40();

    public void lostDTMMessageCB(byte [] msg_bytes) {
    }

    /**
     * Returns the first existing preview name and its hint, trying the extension-less base first
     * and then the full picture path. For example "a/IMG.jpg" leads to "a/IMG-preview…" and then
     * "a/IMG.jpg-preview…".
     */
    private Pair<String, String> getiOS7PreviewFor(Map files, String picturePath, String dropExtension, String suffix, String hint) {
      String previewPath = dropExtension + suffix;
      if (files.get(previewPath) != null) {
        return new Pair<String,String>(previewPath, hint);
      }
      previewPath = picturePath + suffix;
      if (files.get(previewPath) != null) {
        return new Pair<String,String>(previewPath, hint);
      }
      return null;
    }

    public static native void genericRecovery(Object target, String sourcePath, String outputPath, String option);

    public static native boolean nativeGenerateVideoThumb(String source, String target);
    public static native boolean nativeGenerateATXThumb(String source, String target);
    public static native void lookupMacBackupPasswords();

    public static native void initializeUpdater(String appDir, String updateUrl);
    public static native void cleanupUpdater();
    public static native void forceUpdaterCheck(boolean force);
  }
