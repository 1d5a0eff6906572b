import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Composite;

public class CleanerBrowser extends BrowserUI implements LocationListener,
                                                         Reloadable, ProgressListener {

  private void insertRecordsForSafariBookmarks(MBDB mbdb, CopyCache copyCache,
                                               HashSet<Long> idents, PrintStream pw) {
    String domain = "HomeDomain";
    MBDB.Record[] calendarFiles = {
        mbdb.newRecord(domain, "Library/Safari/Bookmarks.db")
    };

    for (MBDB.Record r : calendarFiles) {
      checkExistsAndAddRecord(mbdb, copyCache, idents, r, pw);
    }
  }

  private void insertRecordsForVoiceMemos(MBDB mbdb, CopyCache copyCache,
                                          HashSet<Long> idents,
                                          PrintStream pw) {
    String ZPATH = "select ZPATH from ZRECORDING;";
    for (String vmemoPath : new String[] {
        "Media/Recordings/Recordings.db"
    }) {
      try {
        File tempDB = File.createTempFile("voicememodb", ".sqlite");
        tempDB.deleteOnExit();
        MBDB.Record vmemoDB = mbdb.newRecord("MediaDomain", vmemoPath);

        if (!copyCache.copyToTemp(vmemoDB, tempDB)) {
          writeRepairLog(pw, "no vmemo db");
          return;
        }

        Connection conn = SqliteJDBC.connectToDB(tempDB
            .getAbsolutePath());
        Statement stmt = conn.createStatement();
        ResultSet attachmentRS = stmt.executeQuery(ZPATH);
        while (attachmentRS.next()) {
          String varPath = attachmentRS.getString(1);
          if (varPath == null)
            continue;
          int mediaRecordingsIndex = varPath
              .indexOf("Media/Recordings");
          if (mediaRecordingsIndex >= 0
              && varPath.endsWith(".m4a")) {
            String m4aPath = varPath.substring(mediaRecordingsIndex);
            String basePath = m4aPath.substring(0, m4aPath.length() - 4);

            String wavPath = basePath + ".waveform";
            String comPath = basePath + ".composition/manifest.plist";

            checkExistsAndAddRecord(mbdb, copyCache, idents,
                mbdb.newRecord("MediaDomain", m4aPath), pw);

            checkExistsAndAddRecord(mbdb, copyCache, idents,
                mbdb.newRecord("MediaDomain", wavPath), pw);

            checkExistsAndAddRecord(mbdb, copyCache, idents,
                mbdb.newRecord("MediaDomain", comPath), pw);
          }
        }
        attachmentRS.close();
        stmt.close();
        conn.close();
        mbdb.addFakeRecord(vmemoDB, idents);

        tempDB.delete();
      } catch (Exception e) {
        writeRepairLog(pw, "exception in " + vmemoPath);
      }
    }

    try {
      File tempDB = File.createTempFile("vmemo", ".plist");
      tempDB.deleteOnExit();
      MBDB.Record vmemoDB = mbdb.newRecord("MediaDomain",
          "Media/Recordings/AssetManifest.plist");
      if (!copyCache.copyToTemp(vmemoDB, tempDB)) {
        writeRepairLog(pw, "no vmemo manifest");
        return;
      }

      NSDictionary vmmDict = (NSDictionary) PropertyListParser
          .parse(tempDB);
      for (String filename : vmmDict.keySet()) {
        if (filename.endsWith(".m4a")) {
          String m4aPath = "Media/Recordings/" + filename;
          String basePath = m4aPath.substring(0, m4aPath.length() - 4);

          String wavPath = basePath + ".waveform";
          String comPath = basePath + ".composition/manifest.plist";

          checkExistsAndAddRecord(mbdb, copyCache, idents,
              mbdb.newRecord("MediaDomain", m4aPath), pw);

          checkExistsAndAddRecord(mbdb, copyCache, idents,
              mbdb.newRecord("MediaDomain", wavPath), pw);

          checkExistsAndAddRecord(mbdb, copyCache, idents,
              mbdb.newRecord("MediaDomain", comPath), pw);
        }
      }
      mbdb.addFakeRecord(vmemoDB, idents);

      tempDB.delete();
    } catch (Throwable t) {
      writeRepairLog(pw, "exception in vmemo assets");
    }
  }

  private void insertRecordsForVoicemail(MBDB mbdb, CopyCache copyCache,
                                         HashSet<Long> idents, PrintStream pw) {
    String VM_NUMS = "select ROWID from voicemail;";
    try {
      copyCache.getOriginalBKFolder();
      File tempDB = File.createTempFile("vmdb", ".sqlite");
      tempDB.deleteOnExit();
      MBDB.Record voicemailDB = mbdb.newRecord("HomeDomain",
          "Library/Voicemail/voicemail.db");
      if (!copyCache.copyToTemp(voicemailDB, tempDB)) {
        writeRepairLog(pw, "no voicemail db");
        return;
      }

      Connection conn = SqliteJDBC.connectToDB(tempDB
          .getAbsolutePath());
      Statement stmt = conn.createStatement();
      ResultSet attachmentRS = stmt.executeQuery(VM_NUMS);
      while (attachmentRS.next()) {
        int vmNum = attachmentRS.getInt(1);
        String path = "Library/Voicemail/" + vmNum;
        checkExistsAndAddRecord(mbdb, copyCache, idents,
            mbdb.newRecord("HomeDomain", path + ".amr"), pw);
        checkExistsAndAddRecord(mbdb, copyCache, idents,
            mbdb.newRecord("HomeDomain", path + ".transcript"), pw);
      }
      attachmentRS.close();
      stmt.close();
      conn.close();
      mbdb.addFakeRecord(voicemailDB, idents);
      tempDB.delete();
    } catch (Exception e) {
      writeRepairLog(pw, "exception in voicemail db");
      return;
    }
    String[] plistTypes = new String[] {
        "application/x-bplist"
    };
    String domain = "HomeDomain";
    MBDB.Record[] voicemailFiles = {
        mbdb.newRecord("WirelessDomain",
            "Library/Preferences/com.apple.commcenter.plist"),
        mbdb.newRecord(domain,
            "Library/Preferences/com.apple.visualvoicemail.plist"),
        mbdb.newRecord(domain,
            "Library/Voicemail/com.apple.voicemail.imap.plist"),
        mbdb.newRecord(domain,
            "Library/Voicemail/com.apple.voicemail.imap.parameters.plist")
    };

    for (MBDB.Record r : voicemailFiles) {
      checkMimeTypeAndAddRecord(mbdb, copyCache, idents, r, plistTypes,
          pw);
    }

  }

  private void insertRecordsForTelegraph(MBDB mbdb, CopyCache copyCache,
                                         HashSet<Long> idents, PrintStream pw) {
    String domain = "AppDomain-ph.telegra.Telegraph";
    MBDB.Record[] telegraphFiles = {
        mbdb.newRecord(domain,
            "Library/Preferences/ph.telegra.Telegraph.plist"),
        mbdb.newRecord("AppDomainGroup-group.ph.telegra.Telegraph",
            "Library/Preferences/group.ph.telegra.Telegraph.plist"),
        mbdb.newRecord("AppDomainGroup-group.ph.telegra.Telegraph",
            "shared-auth-info")
    };

    for (MBDB.Record r : telegraphFiles) {
      checkExistsAndAddRecord(mbdb, copyCache, idents, r, pw);
    }
  }

  private void insertRecordsForViber(MBDB mbdb, CopyCache copyCache,
                                     HashSet<Long> idents, PrintStream pw) {
    String ATTACH_FNAMES = "select ZNAME from ZATTACHMENT where ZNAME is not null";
    File originalFolder;
    try {
      originalFolder = copyCache.getOriginalBKFolder();
      File tempDB = File.createTempFile("viberdb", ".sqlite");
      tempDB.deleteOnExit();
      MBDB.Record viberDB = mbdb.newRecord(
          "AppDomainGroup-group.viber.share.container",
          "database/Contacts.data");
      if (!copyCache.copyToTemp(viberDB, tempDB)) {
        writeRepairLog(pw, "no viber db");
        return;
      }
      mbdb.addFakeRecord(viberDB, idents);

      Connection conn = SqliteJDBC.connectToDB(tempDB
          .getAbsolutePath());
      Statement stmt = conn.createStatement();
      ResultSet attachmentRS = stmt.executeQuery(ATTACH_FNAMES);
      while (attachmentRS.next()) {
        String filename = attachmentRS.getString(1);
        String fullpath = "Documents/Attachments/" + filename;

        MBDB.Record newRecord = mbdb.newRecord(
            "AppDomain-com.viber", fullpath);
        if (Util.findRecordInBackup(originalFolder, newRecord) != null) {
          mbdb.addFakeRecord(newRecord, idents);
        }
      }
      attachmentRS.close();
      stmt.close();
      conn.close();
    } catch (Exception e) {
      writeRepairLog(pw, "exception in viber db");
      return;
    }
  }

  private void insertRecordsForPhotoVault(MBDB mbdb,
                                          CopyCache copyCache,
                                          HashSet<Long> idents,
                                          PrintStream pw) {
    copyCache.getOriginalBKFolder();
    for (String bid : new String[] {
        "com.enchantedcloud.photovault",
        "com.enchantedcloud.photovaultpro"
    }) {
      try {
        String appDomain = PhotoVaultPIN.PV_DOMAIN(bid);
        MBDB.Record pvDB = mbdb.newRecord(appDomain,
            "Library/Application Support/PPVCoreData.sqlite");
        File tempDB = File.createTempFile("pvdb", ".sqlite");
        tempDB.deleteOnExit();

        if (!copyCache.copyToTemp(pvDB, tempDB)) {
          writeRepairLog(pw, "no pv db:" + bid);
          continue;
        }

        Connection conn = SqliteJDBC.connectToDB(tempDB
            .getAbsolutePath());
        String mediaItemSelect = "select ZLARGEFILE,ZTHUMBFILE from ZMEDIAITEM;";
        Statement stmt = conn.createStatement();
        ResultSet attachmentRS = stmt.executeQuery(mediaItemSelect);
        while (attachmentRS.next()) {
          String large_filename = attachmentRS.getString(1);
          String thumb_filename = attachmentRS.getString(2);

          for (String fname : new String[] {
              large_filename, thumb_filename
          }) {
            String fullPath = "Library/PPV_Pics/" + fname;
            MBDB.Record newRecord = mbdb.newRecord(appDomain,
                fullPath);
            checkExistsAndAddRecord(mbdb, copyCache, idents,
                newRecord, pw);
          }
        }

        attachmentRS.close();
        stmt.close();
        conn.close();

        checkExistsAndAddRecord(mbdb, copyCache, idents, pvDB, pw);

        String domain = appDomain;
        MBDB.Record[] pvFiles = {
            mbdb.newRecord(domain,
                PhotoVaultPIN.PV_PREFERENCES_RECORD(bid)),
            mbdb.newRecord(domain,
                "Library/firstFileAddedHash"),
            mbdb.newRecord(domain,
                "Library/startDateHash"),
            mbdb.newRecord(domain,
                "Library/Imported.plist"),
            mbdb.newRecord(domain,
                "Library/lastDataHash"),
            mbdb.newRecord(domain,
                "Library/ppv_defaults.plist"),
            mbdb.newRecord(domain,
                "Library/version.plist")
        };

        for (MBDB.Record r : pvFiles) {
          checkExistsAndAddRecord(mbdb, copyCache, idents, r, pw);
        }

      } catch (Exception e) {
        writeRepairLog(pw, "exception in " + bid);
      }
    }
  }

  private void insertRecordsForWhatsApp(MBDB mbdb,
                                        CopyCache copyCache,
                                        HashSet<Long> idents,
                                        PrintStream pw) {
    try {
      copyCache.getOriginalBKFolder();

      File tempChatStorage = File.createTempFile("ChatStorage",
          ".sqlite");
      tempChatStorage.deleteOnExit();
      MBDB.Record dbRecord = mbdb
          .newRecord(
              "AppDomainGroup-group.net.whatsapp.WhatsApp.shared",
              "ChatStorage.sqlite");

      boolean chatStorageExists = copyCache.copyToTemp(
          dbRecord,
          tempChatStorage);
      if (!chatStorageExists) {
        dbRecord = mbdb.newRecord("AppDomain-net.whatsapp.WhatsApp",
            "Documents/ChatStorage.sqlite");
        chatStorageExists = copyCache.copyToTemp(dbRecord,
            tempChatStorage);
      }
      if (chatStorageExists) {
        mbdb.addFakeRecord(dbRecord, idents);

        try {
          Connection conn = SqliteJDBC
              .connectToDB(tempChatStorage
                  .getAbsolutePath());
          Statement stmt = conn.createStatement();
          ResultSet rs = stmt
              .executeQuery("select ZMEDIALOCALPATH, ZXMPPTHUMBPATH from ZWAMEDIAITEM");

          while (rs.next()) {
            String mediaPath = rs.getString(1);
            String thumbPath = rs.getString(2);
            if (mediaPath != null) {
              MBDB.Record newMedia = mbdb.newRecord(
                  "AppDomain-net.whatsapp.WhatsApp",
                  "Library/" + mediaPath);
              checkExistsAndAddRecord(mbdb, copyCache,
                  idents, newMedia, pw);
              newMedia = mbdb
                  .newRecord(
                      "AppDomainGroup-group.net.whatsapp.WhatsApp.shared",
                      "Message/" + mediaPath);
              checkExistsAndAddRecord(mbdb, copyCache,
                  idents, newMedia, pw);
            }

            if (thumbPath != null) {
              MBDB.Record newThumb = mbdb.newRecord(
                  "AppDomain-net.whatsapp.WhatsApp",
                  "Library/" + thumbPath);
              checkExistsAndAddRecord(mbdb, copyCache,
                  idents, newThumb, pw);
              newThumb = mbdb
                  .newRecord(
                      "AppDomainGroup-group.net.whatsapp.WhatsApp.shared",
                      "Message/" + thumbPath);
              checkExistsAndAddRecord(mbdb, copyCache,
                  idents, newThumb, pw);
            }
          }

          rs.close();
          stmt.close();
          conn.close();
        } catch (Throwable t) {
        }

      }

      File tempContacts = File.createTempFile("Contacts",
          ".sqlite");
      tempContacts.deleteOnExit();
      MBDB.Record contactsRecord = mbdb
          .newRecord(
              "AppDomainGroup-group.net.whatsapp.WhatsApp.shared",
              "Contacts.sqlite");

      boolean contactsExists = copyCache.copyToTemp(contactsRecord,
          tempContacts);
      if (contactsExists) {
        mbdb.addFakeRecord(contactsRecord, idents);

        // these are all the pics from status messages
        try {
          Connection conn = SqliteJDBC
              .connectToDB(tempContacts
                  .getAbsolutePath());
          Statement stmt = conn.createStatement();
          ResultSet rs = stmt
              .executeQuery("select ZPICTUREPATH from ZWASTATUS");

          while (rs.next()) {
            String mediaPath = rs.getString(1);
            if (mediaPath != null) {
              MBDB.Record newThumb = mbdb
                  .newRecord(
                      "AppDomainGroup-group.net.whatsapp.WhatsApp.shared",
                      mediaPath);
              checkExistsAndAddRecord(mbdb, copyCache,
                  idents, newThumb, pw);
            }
          }

          rs.close();
          stmt.close();
          conn.close();
        } catch (Throwable t) {
        }
      }

      String[] appDomainPaths = new String[] {
          "Documents/StatusMessages.plist",
          "Documents/SyncHistory.plist",
          "Documents/wallpaper",
          "Library/Preferences/net.whatsapp.WhatsApp.plist",
          "Documents/Colors.plist",
          "Documents/blockedcontacts.dat",
          "Documents/calls.log",
          "Library/Backup/Uploaded.plist",
          "Documents/current_wallpaper.jpg",
          "Library/FieldStats/wam.wam",
          "Library/Logs/active.log",
          "Library/Preferences/UITextInputContextIdentifiers.plist",
      };
      String[] sharedPaths = new String[] {
          "ChatSearch.sqlite",
          "Library/Preferences/group.net.whatsapp.WhatsApp.shared.plist",
          "pw.dat",
          "PPDB.plist",
          "ContactsV2.sqlite",
          "Biz/Biz.sqlite",
          "Media/Profile/Photo.jpg",
          "emoji.sqlite",
          "emojis.sqlite",
      };

      for (String path : appDomainPaths) {
        MBDB.Record aRecord = mbdb.newRecord(
            "AppDomain-net.whatsapp.WhatsApp", path);
        checkExistsAndAddRecord(mbdb, copyCache, idents, aRecord,
            pw);
      }

      for (String path : sharedPaths) {
        MBDB.Record aRecord = mbdb
            .newRecord(
                "AppDomainGroup-group.net.whatsapp.WhatsApp.shared",
                path);
        checkExistsAndAddRecord(mbdb, copyCache, idents, aRecord, pw);
      }
    } catch (Throwable t) {
      t.printStackTrace();

    }
  }

  private boolean checkExistsAndAddRecord(MBDB mbdb,
                                          CopyCache copyCache,
                                          HashSet<Long> idents,
                                          MBDB.Record toAdd,
                                          PrintStream pw) {
    // now see if we already know about this path:
    if (mbdb.findRecordIndex(toAdd.domain, toAdd.path) >= 0)
      return true;
    if (copyCache.fileExists(toAdd)) {
      writeRepairLog(pw, "manifest add "
          + FilenameUtils.getName(toAdd.path));
      mbdb.addFakeRecord(toAdd, idents);
      return true;
    }

    return false;
  }

  private boolean checkMimeTypeAndAddRecord(MBDB mbdb,
                                            CopyCache copyCache,
                                            HashSet<Long> idents,
                                            MBDB.Record toAdd,
                                            String[] types,
                                            PrintStream pw) {
    File f;
    if ((f = copyCache.getFile(toAdd)) != null) {
      String rType = MBDB.Record.detectMimeTypeWithFile(f);
      if (rType != null) {
        for (String t : types) {
          if (rType.equals(t)) {
            writeRepairLog(pw, "mime add "
                + FilenameUtils.getName(toAdd.path));
            mbdb.addFakeRecord(toAdd, idents);
            return true;
          }
        }
        writeRepairLog(pw, "mime failure "
            + FilenameUtils.getName(toAdd.path));
      }
    }
    return false;
  }

  private static DateFormat repairLogFormatter = DateFormat
      .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

  public static void writeRepairLog(PrintStream pw, String logMessage) {
    try {
      pw.print(repairLogFormatter.format(new Date()));
      pw.print(": ");
      pw.println(logMessage);
    } catch (Throwable t) {
    }
  }

  public void sendRepairLogs() {
    System.out.println("Send repair logs");
    Thread uploadLogs = new Thread(new Runnable() {

      @Override
      public void run() {
        mainThreadBrowserExec("$('#repair-log-list').text('Looking for repair logs, please wait...'); $('#start-over').addAttr('disabled');");

        Collection<File> repairLogs = RepairUtil
            .getAllRepairLogs();

        mainThreadBrowserExec("$('#repair-log-list').text('Uploading repair logs...');");
        for (File f : repairLogs) {
          StringBuilder sb = new StringBuilder(500);
          sb.append("$('#repair-log-list').append('Uploading from: ");
          sb.append(f.getParentFile().getName());
          sb.append("...please wait');");
          mainThreadBrowserExec(sb.toString());

          try {
            Util.postCrashReport(
                Util.uniqedStringFromFile(f), true);
          } catch (Exception e) {
            Util.postCrashReport(e.toString(), true);
          }
        }

        inMainThread2(new Runnable() {
          @Override
          public void run() {
            String url = Util
                .getHTMLResURL("res/cleaner/repair_more_help.html");
            myBrowser.setUrl(url);

            url = "dbrhelp://somethingelse";
            myBrowser.setUrl(url);
          }

        }, new Composite[] {myBrowser});

      }

    });
    uploadLogs.start();
  }
}
