import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Controller for the Browser-based UI, when used as part of the Cleaner
 */
public class CleanerBrowser extends BrowserUI implements LocationListener, Reloadable, ProgressListener {
    private static boolean DONT_USE_DEVICE_NAMES = false;
    private static final boolean SUPPORTS_BETA_STEP_DOWN = false;
    private static final boolean WEIRD_KELLY_USBMUX_SIM = false;
    public static boolean MERGE_IN_ACTIVITY = false;

    /**
     * the backup being worked with currently
     */
    protected File workingBackup;
    /**
     * the backup cleaning in progress, if any
     */
    protected File cleaningBackup;
    /**
     * name of device currently working with
     */
    protected String workingDeviceName;    
    /**
     * the udid being worked with currently
     */
    protected String workingDeviceUDID;

    /**
     * the file where repair history gets kept
     */
    protected File repairHistoryFile;
    /**
     * file name to mark backups as cleaned
     */
    protected static final String CLEAN_MARK_FILENAME = (Kind.softwareKind==Kind.SoftwareKind.REPAIR ? "dpc.dpc" : "cleaner.dpc");


    /**
     * requires a display to open the windows on.
     * @param display
     */
    public CleanerBrowser(Display display) {
        super(display);
    }

    @Override
    public String getInitialURL() {
        String url;
        switch(Kind.softwareKind) {
        default:
        case CLEANER:
        	url = Util.getHTMLResURL("res/cleaner/welcome.html");
        	break;
        case REPAIR:
        	url = Util.getHTMLResURL("res/cleaner/repair_welcome.html");
        	break;
        }
        
        return url;
    }

    /** Callback when the browser location changes. Has a plethora of uses, some execute actions, some load salient data for UI. */
    public void changing(LocationEvent event) {
        if(event.location == null) return;
        try {
            if(event.location.startsWith("bkselect://") || event.location.startsWith("bkadvrpr://") || event.location.startsWith("bkios9sd://")) {
                final String selData = event.location.substring(11);

                final int locIndex = selData.indexOf("/");
                if(locIndex < 0) {
                    Util.postCrashReport(CrashReporter.formatError(new RuntimeException(selData), CrashReporter.DTErrorKind.UNKNOWN).toString(), true);
                    return;
                }
                int locIndex2 = selData.indexOf("/", locIndex+1);
                if(locIndex2 < 0) {
                    Util.postCrashReport(CrashReporter.formatError(new RuntimeException(selData), CrashReporter.DTErrorKind.UNKNOWN).toString(), true);
                    return;
                }

				String deviceName = URLDecoder.decode(selData.substring(0,locIndex));
                String deviceUDID = URLDecoder.decode(selData.substring(locIndex+1, locIndex2));
                String urlEncodedBackup = selData.substring(locIndex2+1);
				String locationAbsPath = URLDecoder.decode(urlEncodedBackup, "UTF-8");

                workingBackup = new File(locationAbsPath);
                workingDeviceName = deviceName;
                workingDeviceUDID = deviceUDID;
                event.doit = false;

                if(!checkCleaned(workingBackup)) {
                    switch(Kind.softwareKind) {
                    default:
                    case CLEANER:
                        myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/analyze.html"));
                        break;
                    case REPAIR:
                        myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/repair_analyze.html"));
                        break;
                    }
                } else {
                    if(event.location.startsWith("bkadvrpr")) {
                        cleaningBackup = workingBackup;
                        myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/repair_advanced.html"));
                    } else {
                        cleaningBackup = workingBackup;
                        moveToRestoreActivate();
                    }
                }

            } else if(event.location.startsWith("bkdelete://")) {
                event.doit = false;

                String urlEncodedBackup = event.location.substring(11);
				final String absPath = URLDecoder.decode(urlEncodedBackup, "UTF-8");

                mainThreadBrowserExec("$('#delete-modal').modal({backdrop: 'static',keyboard: false});$('#delete-modal').modal('show');");
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            File f = new File(absPath);
                            if(f != null && f.exists() && isInsideBackupLocation(f)) {
                                    File[] children = f.listFiles();
                                    if(children != null) {
                                        int total = children.length;
                                        double currPercent = 0;
                                        if(children != null) {
                                            for(int i = 0; i < total; i++) {
                                                double percent = (((double)i)/total)*100;
                                                FileUtils.deleteQuietly(children[i]);
                                                if((percent - currPercent > 5) || (currPercent == 0)) {
                                                    mainThreadBrowserExec("$('#deleting_bar').css('width', '"+percent+"%');");
                                                    currPercent = percent;
                                                }
                                            }
                                        }
                                    }
                                    if(f.exists()) FileUtils.deleteQuietly(f);
                            }

                            inMainThread2(new Runnable() {
                                public void run() {
                                    switch(Kind.softwareKind) {
                                    default:
                                    case CLEANER:
                                        myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/backup_select.html"));
                                        break;
                                    case REPAIR:
                                        myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/repair_backup_select.html"));
                                        break;
                                    }
                                }
                            }, myBrowser);
                        } catch(Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                t.start();
            } else if(event.location.contains("customloc.html")) {
                event.doit = false;

                ResourceBundle res = Resources.getLocalizedStringsBundle();
                String filterPath = (String)Preferences.getPreferenceItem("cbchoicestart", System.getProperty("user.home"));

                DirectoryDialog dialog = new DirectoryDialog(myShell);
                dialog.setFilterPath(filterPath);
                dialog.setMessage(res.getString("CHOOSE_BACKUP_LOCATION"));
                String path = dialog.open();

                // Cancelled?
                if(path==null)
                    return;

                Preferences.setPreferenceItem("cbchoicestart", dialog.getFilterPath());

                @SuppressWarnings("unchecked")
                ArrayList<String> additionalLocs = (ArrayList<String>)Preferences.getPreferenceItem("cbLocations", new ArrayList<String>());

                additionalLocs.add(path);
                Preferences.setPreferenceItem("cbLocations", additionalLocs);

                myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/repair_backup_select.html"));
            } else if(event.location.contains("clearlocs.html")) {
                event.doit = false;

                ArrayList<String> additionalLocs = new ArrayList<String>();
                Preferences.setPreferenceItem("cbLocations", additionalLocs);
                
                myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/repair_backup_select.html"));
            } else if(event.location.contains("repair_backup_wifi.html")) {
                MBDB.APN_REMNANTS = true;

                myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/repair_wifi_directions.html"));
            } else if(event.location.startsWith("restore://")) {
                event.doit = false;

                moveToRestoreActivate();
            } else if(event.location.startsWith("bksubmit://")) {
                String urlEncodedEmail = "not%20given";
                if(event.location.length() > 12)urlEncodedEmail = event.location.substring(11);
            	URLDecoder.decode(urlEncodedEmail, "UTF-8");

                event.doit = false;

                Thread t = new Thread(new Runnable() {
                    public void run() {
                    }
                });
                t.start();
            } else if(event.location.startsWith("dbrhelp://")) {
                String dbgMessage = event.location.substring(10);

                Util.openURLInBrowser("http://support.example/support.html?dbr="+"%0A%0A%3D%3DWRITE%20MESSAGE%20ABOVE%20HERE%3D%3D%0A"+
                        Registration.getLicenseCode()+"%0A"+
                        URLEncoder.encode(dbgMessage));
                event.doit = false;
            } else if(event.location.endsWith("res/cleaner/register.html")) {
                if(Registration.registerUDID(workingDeviceUDID, workingDeviceName, myShell, this))
                    reload();
                event.doit = false;
            } else if(event.location.contains("licmgmt.html")) {
                Registration.openLicenseManagement();
                event.doit = false;
            } else if(event.location.contains("youtube")) {
                event.doit = true;
            } else if(event.location.startsWith("http://") || event.location.startsWith("https://")) {
                event.doit = false;
                Util.openURLInBrowser(event.location);
            } else if(event.location.contains("x-apple.systempreferences")) {
            	event.doit = false;
            	Util.openURLInBrowser(event.location);
            } else if(event.location.contains("check-update")) {
            	event.doit = false;
            	Util.checkForUpdates(true);
            }
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void changed(LocationEvent event) {
    }

    public void changed(ProgressEvent event) {
    }

    /** Callback when the page load completes; fills in the page that was loaded. */
    public void completed(ProgressEvent event) {
        if(myBrowser==null) {
            System.out.println("browser is null, aborting");
            return;
        }
        ensureJavascript();

        String location = myBrowser.getUrl();

        if(location==null) {
            System.out.println("how did we get a null location???");
            return;
        }

        if(location.endsWith("res/cleaner/backup_select.html") || location.endsWith("res/cleaner/repair_backup_select.html")) {
            populateBackupList();
        } else if(location.endsWith("res/cleaner/analyze.html") || location.endsWith("res/cleaner/repair_analyze.html")) {
            analyzeBackup();
        } else if(location.endsWith("res/cleaner/clean.html")) {
            cleanBackup();
        } else if(location.endsWith("res/cleaner/activate.html")) {
            formatActivationScreen();
        } else if(location.endsWith("res/cleaner/restore.html")) {
            validateBackupForRestore();
        } else if(location.endsWith("res/cleaner/finished.html") || location.endsWith("res/cleaner/repair_finished.html")) {
            fillInFinished();
        } else if(location.endsWith("res/cleaner/repair_welcome.html")) {
            fillInWelcome();
        } else if(location.endsWith("res/cleaner/repair_direction.html")) {
            fillInDirection();
        } else if(location.endsWith("res/cleaner/repair_advanced.html")) {
            doAdvancedRepairs();
        } else if(location.endsWith("res/cleaner/upload_repair_logs.html")) {
            sendRepairLogs();
        }
    }

    public void reload() {
        System.out.println("Reload?");
        String location = myBrowser.getUrl();
        if(location.endsWith("res/cleaner/activate.html")) {
            moveToRestoreActivate();
        } else if(location.contains("res/cleaner/restore.html")) {
            // nothing to do on the restore page
        } else {
            throw new RuntimeException("Browser reload on location"+location);
        }
    }

    /**
     * handles finding all the backups on this system. does not deal with the file system, but rather kicks off the BackupLoader
     * and adds the custom locations, then passes the combined list to the overloaded method
     */
    private void populateBackupList() {
        // First, add the backups found in iTunes directory...

        Thread loadingThread = new Thread(new Runnable() {
            public void run() {
                String[] backupPaths = BackupLoader.getBackupPaths();

                @SuppressWarnings("unchecked")
                ArrayList<String> customPaths = (ArrayList<String>) Preferences.getPreferenceItem("cbLocations", new ArrayList<String>());

                ArrayList<String> allPaths = new ArrayList<String>(backupPaths.length + customPaths.size());
                allPaths.addAll(Arrays.asList(backupPaths));
                allPaths.addAll(customPaths);

                populateBackupList(allPaths.toArray(new String[allPaths.size()]));
            }
        });
        loadingThread.start();
    }

    /**
     * whether the given file lies below one of the known backup locations
     */
    private static boolean isInsideBackupLocation(File f) throws IOException {
        String target = f.getCanonicalPath();

        @SuppressWarnings("unchecked")
        ArrayList<String> customPaths = (ArrayList<String>) Preferences.getPreferenceItem("cbLocations", new ArrayList<String>());

        ArrayList<String> roots = new ArrayList<String>(Arrays.asList(BackupLoader.getBackupPaths()));
        roots.addAll(customPaths);

        for(String root : roots) {
            if(root == null) continue;
            String base = new File(root).getCanonicalPath();
            if(!base.endsWith(File.separator)) base += File.separator;
            if(target.startsWith(base) && target.length() > base.length()) return true;
        }
        return false;
    }

}
