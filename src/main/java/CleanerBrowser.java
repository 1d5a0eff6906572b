import static org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Controller for the Browser-based UI, when used as part of the Cleaner
 */
@SuppressWarnings({"serial", "nls"})
public class CleanerBrowser extends BrowserUI implements LocationListener, Reloadable, ProgressListener {
    // When true, populateBackupList replaces every device name with generic text and labels
    // corrupt-looking folders without their folder name. It is not final, so it can be switched at
    // run time.
    private static boolean DONT_USE_DEVICE_NAMES = false;
    private static final boolean SUPPORTS_BETA_STEP_DOWN = false;
    private static final boolean WEIRD_KELLY_USBMUX_SIM = false;
    // Public and mutable. When true, linkAllExistingFiles merges every backed-up file from a
    // sibling folder named ACTIVITY into the backup being repaired, asks for that folder's
    // password, and throws if no keybag results.
    public static boolean MERGE_IN_ACTIVITY = false;

    /**
     * the backup being worked with currently
     */
    protected File workingBackup;
    /**
     * the backup cleaning in progress, if any
     */
    protected File cleaningBackup; //the backup folder we are currently cleaning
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

    // The default label sits above CLEANER with no break, so any software kind other than REPAIR
    // falls through to the cleaner welcome page.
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
        // Some location events carry no location. Returning here leaves event.doit untouched, so
        // the browser carries on normally.
        if(event.location == null) return;
        try {
            // All three schemes are exactly 11 characters long including '://', so one
            // substring(11) strips whichever prefix matched. The payload is name/udid/encodedPath,
            // as built by populateBackupList.
            if(event.location.startsWith("bkselect://") || event.location.startsWith("bkadvrpr://") || event.location.startsWith("bkios9sd://")) {
                final String selData = event.location.substring(11);

                // The payload needs two slashes. A malformed link is reported as a crash and
                // abandoned before event.doit is cleared.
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

				// The name and UDID were encoded with the one-argument URLEncoder.encode, so they
				// are decoded with the matching one-argument decode, which uses the platform
				// default charset. The path uses UTF-8 on both sides. Because every part was
				// encoded, a slash inside a name or path arrives as %2F and cannot be confused
				// with the separators found above.
				String deviceName = URLDecoder.decode(selData.substring(0,locIndex));
                String deviceUDID = URLDecoder.decode(selData.substring(locIndex+1, locIndex2));
                // Everything after the second slash is the encoded path. For example,
                // 'Phone/ABC123/%2FUsers%2Fx%2FBackup%2FABC123' yields name 'Phone', UDID 'ABC123'
                // and path '/Users/x/Backup/ABC123'.
                String urlEncodedBackup = selData.substring(locIndex2+1);
				String locationAbsPath = URLDecoder.decode(urlEncodedBackup, "UTF-8");

                // These three fields are the shared selection read later by the analyze, clean,
                // activation and final-validation steps, so they must be set before any of those
                // pages load.
                workingBackup = new File(locationAbsPath);
                workingDeviceName = deviceName;
                workingDeviceUDID = deviceUDID;
                // Cancelling the navigation keeps the custom scheme from reaching the browser; the
                // page change happens through setUrl instead.
                event.doit = false;

                // checkCleaned returns true only when the folder holds our marker file, and it
                // also loads savings from that file. Foreign backups therefore go to the analyze
                // page, whose completed callback starts analyzeBackup.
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
                    // A backup we already built needs no analysis. bkadvrpr opens the
                    // advanced-repair page, whose completed callback runs doAdvancedRepairs;
                    // bkselect and bkios9sd go straight to the restore or activation page. In both
                    // cases cleaningBackup is the selected folder itself, because it already is
                    // the repaired copy.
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

                // The modal is shown before the worker starts and is not closed in this branch;
                // the page switch at the end of the worker replaces it. A static backdrop and
                // keyboard:false stop the user from dismissing it during the delete.
                mainThreadBrowserExec("$('#delete-modal').modal({backdrop: 'static',keyboard: false});$('#delete-modal').modal('show');");
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            File f = new File(absPath);
                            // Deletion only proceeds for an existing folder whose canonical path
                            // lies strictly below one of the known backup roots. Any other path is
                            // skipped silently, and the user is still returned to the list.
                            if(f != null && f.exists() && isInsideBackupLocation(f)) {
                                    File[] children = f.listFiles();
                                    if(children != null) {
                                        int total = children.length;
                                        double currPercent = 0;
                                        if(children != null) {
                                            for(int i = 0; i < total; i++) {
                                                // Children are deleted one at a time so progress can
                                                // be shown. percent is computed before each
                                                // deletion. The bar moves on the first pass and
                                                // again while currPercent is still 0, then whenever
                                                // percent has gained more than 5 points. With 40
                                                // children (2.5 points each), updates fire at 0,
                                                // 2.5, 10, 17.5, 25 and so on; the last one shows
                                                // 92.5%.
                                                double percent = (((double)i)/total)*100;
                                                FileUtils.deleteQuietly(children[i]);
                                                if((percent - currPercent > 5) || (currPercent == 0)) {
                                                    mainThreadBrowserExec("$('#deleting_bar').css('width', '"+percent+"%');");
                                                    currPercent = percent;
                                                }
                                            }
                                        }
                                    }
                                    // The folder itself is removed last, after its contents.
                                    // deleteQuietly swallows failures, so the worker always
                                    // continues to the page switch.
                                    if(f.exists()) FileUtils.deleteQuietly(f);
                            }

                            // Page changes must happen on the SWT UI thread, so the return to the
                            // selection page for this software kind is posted there. Loading that
                            // page rebuilds the list through completed.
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
                            // A failure ends only this worker thread. The page switch is skipped
                            // and the delete modal stays up.
                            throw new RuntimeException(e);
                        }
                    }
                });
                t.start();
            } else if(event.location.contains("customloc.html")) {
                event.doit = false;

                ResourceBundle res = Resources.getLocalizedStringsBundle();
                // The chooser starts where the user last browsed (preference cbchoicestart), or in
                // the user's home folder the first time.
                String filterPath = (String)Preferences.getPreferenceItem("cbchoicestart", System.getProperty("user.home"));

                DirectoryDialog dialog = new DirectoryDialog(myShell);
                dialog.setFilterPath(filterPath);
                dialog.setMessage(res.getString("CHOOSE_BACKUP_LOCATION"));
                // open() blocks this UI-thread callback until the user picks a folder or cancels.
                String path = dialog.open();

                // Cancelled?
                if(path==null)
                    return;

                // The chooser's final filter path is saved so the next chooser reopens there.
                Preferences.setPreferenceItem("cbchoicestart", dialog.getFilterPath());

                @SuppressWarnings("unchecked")
                ArrayList<String> additionalLocs = (ArrayList<String>)Preferences.getPreferenceItem("cbLocations", new ArrayList<String>());

                // The chosen folder is appended to the stored cbLocations list with no duplicate
                // check. populateBackupList and isInsideBackupLocation treat every entry in that
                // list as a backup root.
                additionalLocs.add(path);
                Preferences.setPreferenceItem("cbLocations", additionalLocs);

                // Both custom-location actions reload the repair selection page, whatever the
                // software kind.
                myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/repair_backup_select.html"));
            } else if(event.location.contains("clearlocs.html")) {
                event.doit = false;

                ArrayList<String> additionalLocs = new ArrayList<String>();
                // Storing an empty list forgets every custom root; the default roots from
                // BackupLoader remain.
                Preferences.setPreferenceItem("cbLocations", additionalLocs);
                
                myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/repair_backup_select.html"));
            } else if(event.location.contains("repair_backup_wifi.html")) {
                // Sets a global MBDB flag, so later analysis shows the apn_removal item instead of
                // not_allowed for disallowed system files. Navigation is not cancelled, but setUrl
                // redirects to the directions page.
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
                // registerUDID receives this object as the Reloadable. When it reports success,
                // the page is reloaded through reload(), which only handles the activation and
                // restore pages.
                if(Registration.registerUDID(workingDeviceUDID, workingDeviceName, myShell, this))
                    reload();
                event.doit = false;
            } else if(event.location.contains("licmgmt.html")) {
                Registration.openLicenseManagement();
                event.doit = false;
            } else if(event.location.contains("youtube")) {
                // Any URL containing youtube loads inside the embedded browser. This test comes
                // before the generic http/https branch, which would otherwise send the URL to the
                // system browser.
                event.doit = true;
            } else if(event.location.startsWith("http://") || event.location.startsWith("https://")) {
                // All other web links leave the application and open in the system browser.
                event.doit = false;
                Util.openURLInBrowser(event.location);
            } else if(event.location.contains("x-apple.systempreferences")) {
            	event.doit = false;
            	Util.openURLInBrowser(event.location);
            } else if(event.location.contains("check-update")) {
            	event.doit = false;
            	// The update check runs instead of any navigation.
            	Util.checkForUpdates(true);
            }
        } catch(Exception e) {
            // Checked exceptions, such as UnsupportedEncodingException from the decoders, are
            // rethrown unchecked because the listener method cannot declare them.
            throw new RuntimeException(e);
        }
    }

    // Required by LocationListener; all the work happens in changing and in completed.
    public void changed(LocationEvent event) {
    }

    // Required by ProgressListener; only completed is used.
    public void changed(ProgressEvent event) {
    }

    /** Callback when the page load completes; fills in the page that was loaded. */
    public void completed(ProgressEvent event) {
        // completed can arrive when no browser is set. Logging and returning keeps the fill-in
        // handlers from using a null browser.
        if(myBrowser==null) {
            System.out.println("browser is null, aborting");
            return;
        }
        ensureJavascript();

        // The loaded URL selects the handler below. Matching is by suffix, so the resource prefix
        // added by Util.getHTMLResURL does not matter.
        String location = myBrowser.getUrl();

        if(location==null) {
            System.out.println("how did we get a null location???");
            return;
        }

        // Each handler runs only after its page has finished loading, so the jQuery selectors it
        // sends find the page's elements. Several handlers start their own threads and return at
        // once.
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

    // Called through Reloadable after registration succeeds.
    public void reload() {
        System.out.println("Reload?");
        String location = myBrowser.getUrl();
        // On the activation page a new registration may have lifted the trial, so the trial check
        // in moveToRestoreActivate runs again.
        if(location.endsWith("res/cleaner/activate.html")) {
            moveToRestoreActivate();
        } else if(location.contains("res/cleaner/restore.html")) {
            // nothing to do on the restore page
        } else {
            // A reload on any other page is unexpected and is raised as an error.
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
            // Scanning folders can be slow, so both the path lookup and the list building run off
            // the UI thread. The overload posts its results back with mainThreadBrowserExec.
            public void run() {
                String[] backupPaths = BackupLoader.getBackupPaths();

                @SuppressWarnings("unchecked")
                ArrayList<String> customPaths = (ArrayList<String>) Preferences.getPreferenceItem("cbLocations", new ArrayList<String>());

                // Default locations come first, then the user-added ones. Paths that appear in
                // both lists are kept twice.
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
        // Canonical paths resolve '..' segments and symbolic links, so a target is compared by its
        // real location rather than by how its path is written.
        String target = f.getCanonicalPath();

        @SuppressWarnings("unchecked")
        ArrayList<String> customPaths = (ArrayList<String>) Preferences.getPreferenceItem("cbLocations", new ArrayList<String>());

        ArrayList<String> roots = new ArrayList<String>(Arrays.asList(BackupLoader.getBackupPaths()));
        roots.addAll(customPaths);

        for(String root : roots) {
            // Null entries in either root list are ignored.
            if(root == null) continue;
            String base = new File(root).getCanonicalPath();
            // The trailing separator stops a root such as /a/b from matching the sibling /a/bc.
            if(!base.endsWith(File.separator)) base += File.separator;
            // The length test requires the target to lie strictly inside the root; the root folder
            // itself returns false. With root /a/b, target /a/b/X gives true and target /a/b gives
            // false.
            if(target.startsWith(base) && target.length() > base.length()) return true;
        }
        return false;
    }

    private void populateBackupList(String[] backupFolders)
    {
    	// Short date and time in the default locale, used for every backup date shown in the list.
    	final DateFormat shortFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    	    	
    	// The notice is posted through inMainThread2 because this method runs on the loader
    	// thread.
    	if(BackupLoader.needsMojaveInstructions())
    	{
    		inMainThread2(new Runnable() {
				public void run() {
					myBrowser.execute("$('#mojave_permissions').show();");
				}
    		}, new Composite[]{myBrowser});

    	}
    	
    	//see if we have any
    	
    	ArrayList<File> directories = RepairUtil.getAllBackups(backupFolders);
    	
    	// Kept as a float so the progress percentage below avoids integer division.
    	float numDirs = directories.size();
    	
		// Each summary is a raw map. Its string keys are the contract between the scanning loop
		// and the HTML-building loop below.
		ArrayList<HashMap> backupSummaries = new ArrayList<HashMap>();
    	
    	for(int i=0;i<directories.size();i++)
    	{
    		File parent = directories.get(i);
    		
    		// Folders that BackupLoader rejects by name are skipped before any file is read, and
    		// they do not advance the progress bar.
    		if(BackupLoader.shouldSkipAsBackup(parent.getName()))
    			continue;
    		
    		boolean ours = false;
    		boolean unfinished = false;
    		
    		File cleanMarkFile;
    		try
    		{
    			// A marker file means the folder is a repaired copy created by this program
    			// ('ours').
    			cleanMarkFile = new File(parent, CLEAN_MARK_FILENAME);
    			
    			if(cleanMarkFile.exists())
    			{
    				ours=true;
    				
					BufferedReader reader = new BufferedReader(new FileReader(cleanMarkFile));
					// setupCopy writes -1 when a run starts and finishedCleaning replaces it with
					// the savings figure, so a negative value marks a run that never finished. An
					// empty or non-numeric marker makes parseLong throw, and the catch below then
					// skips the folder.
					long markerValue = Long.parseLong(reader.readLine());
					if(markerValue < 0)
					{
						unfinished = true;
					}
					reader.close();

					File manifestMbdb = new File(parent, "Manifest.mbdb");
					File manifestDb = new File(parent, "Manifest.db");
					File manifestPlist = new File(parent, "Manifest.plist");
								
					//if we don't have either db file or we don't have the plist, it's unfinished
					if(!((manifestMbdb.exists() || manifestDb.exists()) && manifestPlist.exists()))
						unfinished = true;
    			}
    		}
    		catch(Exception e)
    		{
    			// Any failure while reading the marker drops the folder from the list entirely.
    			e.printStackTrace();
    			continue;
    		}
    		finally
    		{
    			cleanMarkFile=null;
    		}
    		
	    	String deviceName = "Unknown Device Name";
	    	String deviceUDID = null;
	    	String backupDate = shortFormatter.format(new Date(parent.lastModified()));
	    	
	    	boolean deviceNameFound=false;
	    	// Starts as true and is cleared only when a backup date within the last hour is found.
	    	boolean tooOld = true;
	    	
	    	File info = new File(parent, "Info.plist");
	    	// A folder with no Info.plist that is not ours is listed as possibly corrupt, and only
	    	// if it is a directory. The label includes the folder name unless
	    	// DONT_USE_DEVICE_NAMES is set.
	    	if(!info.exists() && !ours)
	    	{
	    		File underscoreData = new File(parent, "12b144c0bd44f2b3dffd9186d3f9c05b917cee25");
	    		File randomData = new File(parent, "3d0d7e5fb2ce288813306e4d4636395e047a3d28");
	    		
	    		if(!parent.isDirectory())
	    			continue;
	    		
	    		deviceName = DONT_USE_DEVICE_NAMES ? "Possible corrupt backup" : "Possible Corrupt Backup Folder with folder name: " + parent.getName();
	    		// With DONT_USE_DEVICE_NAMES set, the generic label counts as a found name, which
	    		// stops the manifest lookup from replacing it.
	    		deviceNameFound = DONT_USE_DEVICE_NAMES;
	    	}
	    	
	    	// The manifest plist may be in the folder or in its Snapshot subfolder, or absent as
	    	// null; it is null-checked before use.
	    	File manifest = EncryptionReader.getManifestPlist(parent);
	    	
	    	Date actualBackupDate = null;
	    	
	    	//grab device UDID and name from Info.plist, then the manifest, then defaults
	    	String actualDeviceName=deviceName;
	    	// Fallback shown when neither Info.plist nor the manifest provides a Product Version.
	    	String productVersion = "8.0.0"; //super old default
	    	
	    	try
	    	{
		    	if(info.exists())
		    	{
		    		try
		    		{
						// A root that is not a dictionary, or a key of an unexpected type, throws
						// ClassCastException. The outer catch absorbs it, and the values gathered
						// so far are kept.
						NSDictionary infoDict = (NSDictionary)PropertyListParser.parse(info);


						// Display Name feeds the list heading. Device Name, when present, is the
						// name carried in the selection link, which later becomes
						// workingDeviceName.
						NSString nsname = (NSString)infoDict.objectForKey("Display Name");
						if(nsname!=null)
						{
							deviceName = nsname.toString();
							deviceNameFound = true;
						}
						nsname = (NSString)infoDict.objectForKey("Device Name");
						if(nsname!=null)
							actualDeviceName = nsname.toString();
						else
							actualDeviceName=deviceName;
						
						nsname = (NSString)infoDict.objectForKey("Unique Identifier");
						// UDIDs are upper-cased so the same device matches however the file
						// spelled its ID.
						if(nsname!=null)
							deviceUDID = nsname.toString().toUpperCase();
						
						NSDate nsdate = (NSDate)infoDict.objectForKey("Last Backup Date");
						if(nsdate!=null)
						{
							actualBackupDate = nsdate.getDate();
							backupDate = shortFormatter.format(actualBackupDate);
							// One hour is 60*60*1000 = 3,600,000 ms. A backup made 30 minutes ago
							// clears tooOld; one made two hours ago keeps the warning icon and
							// text.
							if(new Date().getTime() - actualBackupDate.getTime() < 1 * 60 * 60 * 1000)
							{
								tooOld = false;
							}
						}
						NSString productVersionNS = (NSString)infoDict.objectForKey("Product Version");
						if(productVersionNS!=null)
							productVersion = productVersionNS.toString();
						infoDict=null;
						// The parsed dictionary is dropped and a collection is requested to free
						// memory before the next folder is read.
						System.gc(); //free the memory held by the parsed plist
		    		}
		    		catch(OutOfMemoryError plistParse)
		    		{
		    			Util.postCrashReport( CrashReporter.formatError(plistParse,CrashReporter.DTErrorKind.UNKNOWN, "corrupt info.plist").toString(),true);
		    		}
		    	}
		    	
		    	// The manifest plist is parsed only to fill the gaps Info.plist left: the date,
		    	// the UDID or the name.
		    	boolean needsManifestParse = actualBackupDate==null || deviceUDID==null || !deviceNameFound;
		    	if(needsManifestParse && manifest!=null && manifest.exists())
		    	{
		    		NSDictionary manifestDict=null;
		    		try
		    		{
		    			manifestDict = ManifestPLReader.parseManifest(manifest);
		    		}
		    		catch(Throwable manifestParseExcept)
		    		{
		    			// Any failure while parsing, errors included, just leaves the manifest
		    			// unused.
		    			manifestDict = null;
		    		}
		    		if(manifestDict!=null)
		    		{
		    			NSDate nsdate = (NSDate)manifestDict.objectForKey("Date");
		    			if(nsdate!=null)
		    			{
		    				// The manifest date is used only when Info.plist had none, so
		    				// Info.plist wins when both exist.
		    				if(actualBackupDate==null)
		    				{
		    					actualBackupDate = nsdate.getDate();
		    					backupDate = shortFormatter.format(actualBackupDate);
		    					if(new Date().getTime() - actualBackupDate.getTime() < 1 * 60 * 60 * 1000)
		    						tooOld = false;
		    				}
		    			}
		    			
		    			if(deviceUDID==null || !deviceNameFound)
		    			{
		    				NSDictionary lockdown = (NSDictionary)manifestDict.objectForKey("Lockdown");
		    				if(lockdown!=null)
		    				{
		    					if(deviceUDID==null)
		    					{
		    						NSString nsudid = (NSString)lockdown.objectForKey("UniqueDeviceID");
		    						if(nsudid!=null)
		    							deviceUDID = nsudid.toString().toUpperCase();
		    					}
		    					if(!deviceNameFound)
		    					{
		    						// A name from the manifest replaces both the heading name and
		    						// the link name.
		    						NSString manifestDevName = (NSString)lockdown.objectForKey("DeviceName");
		    						if(manifestDevName!=null)
		    							deviceName = actualDeviceName = manifestDevName.toString();
		    					}
		    				}
		    			}
		    		}
		    	}
		    	
		    	
		    	//somehow still don't have? go look for iCloud backup id
		    	if(deviceUDID==null)
		    	{
		    		// Last source for the UDID: a plist stored under a fixed hashed file name in
		    		// the folder, read for additionalInfo/udid.
		    		File iCloud = new File(parent, "a8be21ab738689d12592dcc4ead78c1c540ca1ee");
		    		
		    		try
		    		{
			    		if(iCloud.exists())
			    		{
			    			NSDictionary iCloudInfo = (NSDictionary)PropertyListParser.parse(iCloud);
			    			if(iCloudInfo!=null)
			    			{
			    				NSDictionary addn = (NSDictionary)iCloudInfo.objectForKey("additionalInfo");
			    				if(addn!=null)
			    				{
			    					NSString nsudid = (NSString)addn.objectForKey("udid");
			    					if(nsudid!=null)
			    						deviceUDID = nsudid.toString().toUpperCase();
			    				}
			    			}
			    		}
		    		}
		    		catch(Exception e)
		    		{
		    			e.printStackTrace();
		    		}
		    	}

		    	
		    	// Gives the selection link a UDID part. The rendering loop repeats this fallback
		    	// for summaries where an exception skipped this line.
		    	if(deviceUDID==null)
		    		deviceUDID = "missing_udid";
		    	
		    	if(actualDeviceName == null)
		    		actualDeviceName = "iOS Device";
	    	}
	    	catch(Exception e)
	    	{
	    		
	    	}
	    	
	    	// Unfinished runs get a prefix on the heading that depends on the software kind. Only
	    	// REPAIR has its own wording; every other kind uses the cleaning prefix.
	    	if(unfinished)
	    	{
	    		switch(Kind.softwareKind)
	    		{
	    		case REPAIR:
	    			deviceName = "UNFINISHED REPAIR: " + deviceName;
	    			break;
	    		default:
	    			deviceName = "UNFINISHED CLEANING: " + deviceName;
	    			break;
	    		}
	    	}

	    	HashMap deviceInfo = new HashMap();
	    	deviceInfo.put("deviceName", deviceName);
	    	deviceInfo.put("actualDeviceName", actualDeviceName);
	    	deviceInfo.put("deviceUDID", deviceUDID);
	    	deviceInfo.put("backupDate", backupDate);
	    	deviceInfo.put("productVersion", productVersion);
	    	deviceInfo.put("unfinished", new Boolean(unfinished));
	    	deviceInfo.put("tooOld", new Boolean(tooOld));
	    	deviceInfo.put("ours", new Boolean(ours));
	    	deviceInfo.put("parentAbsPath", parent.getAbsolutePath());
	    	if(actualBackupDate!=null) {
		    	// The date is stored only when known; the comparator places dateless entries
		    	// first.
		    	deviceInfo.put("actualBackupDate",actualBackupDate);
	    	} 
	    	deviceInfo.put("isImazing",BackupLoader.isImazingBackup(parent));
	    	backupSummaries.add(deviceInfo);
	    	
			int rowIndex = i;
			// Progress is counted per scanned folder: with 4 folders the bar reaches 25, 50, 75
			// and 100%. Folders skipped by a continue above leave the bar where it was.
			this.mainThreadBrowserExec("$('#loading_bar').css('width', '" + (((rowIndex+1) * 100.0) / numDirs) + "%');");
    	}
    	
    	//sort by date
    	Collections.sort(backupSummaries, new Comparator<HashMap>(){
			// Entries without a date sort first. Dated entries follow newest first, because d2 is
			// compared to d1. For entries dated T1 and T2 with T1 earlier, plus one undated entry,
			// the order is undated, T2, T1.
			public int compare(HashMap o1, HashMap o2) {
				Date d1 = (Date)o1.get("actualBackupDate");
				Date d2 = (Date)o2.get("actualBackupDate");
				if(d1==null&&d2==null)
					return 0;
				if(d1==null)
					return -1;
				if(d2==null)
					return 1;
				return d2.compareTo(d1);
			}
			public boolean equals(HashMap o1, HashMap o2) {
				Date d1 = (Date)o1.get("actualBackupDate");
				Date d2 = (Date)o2.get("actualBackupDate");
				if(d1!=null&&d2!=null) {
					return d1.equals(d2);
				}
				return d1==d2;
			}
    	});
    	
    	//build the html for the backup list
    	StringBuilder sb = new StringBuilder(backupSummaries.size() * 300 + 500);
    	// The whole list becomes one script, $('#backup_list').html("..."), so HTML attributes use
    	// single quotes. A double quote needed inside the HTML is written in Java as \\\", which
    	// becomes \" in the script string and a plain " in the HTML.
    	sb.append("$('#backup_list').html(\"");

		
    	for(HashMap deviceInfo : backupSummaries)
    	{	
			boolean unfinished = ((Boolean)deviceInfo.get("unfinished")).booleanValue();
	    	boolean tooOld = ((Boolean)deviceInfo.get("tooOld")).booleanValue();
	    	boolean ours = ((Boolean)deviceInfo.get("ours")).booleanValue();

	    	String backupDate = (String)deviceInfo.get("backupDate");
	    	String deviceName = (String)deviceInfo.get("deviceName");
	    	String deviceUDID = (String)deviceInfo.get("deviceUDID");
	    	String parentAbsPath = (String)deviceInfo.get("parentAbsPath");
	    	String actualDeviceName = (String)deviceInfo.get("actualDeviceName");
	    	String productVersion = (String)deviceInfo.get("productVersion");

			
	    	
	    	if(deviceUDID==null)
	    		deviceUDID = "missing_udid";
	    	
	    	if(DONT_USE_DEVICE_NAMES)
	    	{
	    		deviceName = "Backup"; //obscure name for privacy
	    		actualDeviceName = "iPhone"; //likewise obscure for privacy
	    	}
	    	
	    	if(actualDeviceName == null)
	    		actualDeviceName = "iOS Device";
	    	
	    	// REPAIR never shows the age warning; only the other kinds check backup age.
	    	switch(Kind.softwareKind)
	    	{
	    	case REPAIR:
	    		tooOld = false;
	    		break;
	    	}
	    	
	    	// An unfinished backup gets no href, so clicking it does nothing; the only action left
	    	// is deleting it.
	    	if(unfinished)
	    		sb.append("<a class='list-group-item'");
	    	else
	    	{
	    		//this needs 3 vars encoded, device name, device udid, and absolute path for backup dir 
	    		sb.append("<a class='list-group-item' href='bkselect://");
				
				try {
					// The three parts are joined with slashes in the order changing() splits them:
					// name, UDID, path.
					sb.append(URLEncoder.encode(actualDeviceName));
					sb.append("/");
					sb.append(URLEncoder.encode(deviceUDID));
					sb.append("/");
					sb.append(URLEncoder.encode(parentAbsPath, "UTF-8"));
				} catch (UnsupportedEncodingException uee) {
					uee.printStackTrace();
					throw new RuntimeException(uee);
				}
	    	}
    		sb.append("'>");
    		sb.append("<div class='media'>");

    		// Only folders we created get a delete button. Its onclick returns false, so the click
    		// does not also follow the enclosing link.
    		if(ours)
    		{
    			//add a delete button that sets the location to bkdelete://<url_encoded_abs_path>
    			//pull-right is "float right"
				try
				{	
					// bkdelete carries only the UTF-8 encoded folder path, as changing() expects.
					sb.append("<button onclick=\\\"window.location='bkdelete://");
					sb.append(URLEncoder.encode(parentAbsPath, "UTF-8"));
					sb.append("'; return false;\\\"");
					sb.append(" class='btn pull-right btn-default'");
					sb.append(">");
					sb.append("Delete this backup");
    				sb.append(" <span class='glyphicon glyphicon-trash'></span>");
        			sb.append("</button>");
        			
        			if(!unfinished)
        			{
	        			// Advanced repairs are offered only on finished repaired copies and only
	        			// outside the per-device trial; the trial gets a disabled button instead.
	        			if(!Registration.isPerDeviceTrial())
	        			{
	                		// bkadvrpr uses the same name/UDID/path payload as bkselect, so
	                		// changing() parses both the same way.
	                		sb.append("<button onclick=\\\"window.location='bkadvrpr://");
	    					sb.append(URLEncoder.encode(actualDeviceName));
	    					sb.append("/");
	    					sb.append(URLEncoder.encode(deviceUDID));
	    					sb.append("/");
	    					sb.append(URLEncoder.encode(parentAbsPath, "UTF-8"));
	    					sb.append("'; return false;\\\"");
	        				sb.append(" class='btn pull-right btn-success'");
	        				sb.append(">");
	        				sb.append("Do Advanced Repairs");
	        				sb.append(" <span class='glyphicon glyphicon-wrench'></span>");
	                		sb.append("</button>");
	        			}
	        			else
	        			{
	                		sb.append("<button class='btn pull-right btn-success' disabled='disabled'>Advanced Repair Not Available in Trial <span class='glyphicon glyphicon-wrench'></button>");
	        			}
        			}
				}
				catch(UnsupportedEncodingException uee)
				{
					uee.printStackTrace();
					throw new RuntimeException(uee);
				}
    		}
    		
    		// A warning icon marks backups that the age check left flagged as too old.
    		if(tooOld)
    			sb.append("<img class='media-item pull-left' src='warning-icon.png' height='52'/>");
    		else
    			sb.append("<img class='media-item pull-left' src='iphone_plain.png' srcset='iphone_plain-2x.png 2x'/>");
    			
    		sb.append("<h4 class='list-group-item-heading'>");
    		// HTML-escaping first keeps the name from becoming markup; the ECMAScript escape then
    		// fits the result inside the double-quoted script string. "Kid's <Pad>" becomes "Kid's
    		// &lt;Pad&gt;" and then "Kid\'s &lt;Pad&gt;".
    		sb.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(deviceName)));
    			
    		
    		// Our repaired copies show no backup date in the heading.
    		if(!ours)
    		{
	    		sb.append(" - ");
	    		sb.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(backupDate)));
	    	}
    		sb.append("</h4>");

    		
    		if(unfinished)
    		{
    			sb.append("<p class='list-group-item-text'>");
    			sb.append("This is a backup we were cleaning and didn't get to finish. All you can do with this is erase it.");
    			sb.append("</p>");
    		}
    		else
    		{
	    		if(ours)
	    		{
	    			sb.append("<p class='list-group-item-text'>");
	    			sb.append("This is a backup created by ");
	    			sb.append(Util.getProductName());
	    			sb.append(", you can click on this to continue where we left off, delete this backup, or perform some disk-level repairs on the backup.");
	    			sb.append("</p>");
	    			sb.append("<p class='text-success'><strong>Select &quot;Advanced Repairs&quot; if the repaired backup failed to restore.</strong></p>");
    
	    		}
				
	    		
	    		// This warning text appears only for finished entries, and never under REPAIR,
	    		// because tooOld was cleared for that kind above.
	    		if(tooOld)
	    		{
	    			sb.append("<p class='list-group-item-text'>");
	    			sb.append("This backup is more than an hour old, we do not recommend using it to clean.");
	    			sb.append("</p>");
	    		}
    		}
    		
    		sb.append("<p><small>The folder name for this backup is: ");
    		// FilenameUtils splits the absolute path into its last name and the parent path; both
    		// are escaped in the same two steps as the heading.
    		sb.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(FilenameUtils.getName(parentAbsPath))));
    		sb.append("<br/>The location for this backup is: ");
    		sb.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(FilenameUtils.getPath(parentAbsPath))));
    		sb.append("</small></p>");
    		
    		if(((Boolean)deviceInfo.get("isImazing")).booleanValue())
    		{
    			sb.append("<p><small>This backup was made with iMazing.</small></p>");
    		}
    		
    		sb.append("</div>");
    		
    		sb.append("</a>");
    	}
    	
    	// Closes the html("...") call, so the whole list is sent as one script.
    	sb.append("\");");
    	mainThreadBrowserExec(sb);
    	
    	// At the end the bar is forced to 100%, even if some folders were skipped, and the loading
    	// text is swapped for the done text.
    	this.mainThreadBrowserExec("$('#loading_bar').css('width', '100%'); $('#loading_info').hide(); $('#done_loading_info').show();");
    }

 	
    // Analysis reads every manifest record and may hash files, so it runs on its own thread; the
    // page receives results through mainThreadBrowserExec.
    private void analyzeBackup()
    {
    	//analysis runs on a background thread
    	
    	Thread analyzingThread = new Thread(new Runnable() {
			public void run() {
				populateAnalyzePage();	
			}
    	});
    	
    	analyzingThread.start();
    }
    
    // Sets the page title with the device name escaped for HTML and for the script string, then
    // runs the analysis, then the disk report.
    private void populateAnalyzePage()
    {
    	//update view stuff
    	mainThreadBrowserExec("$('#loading_bar').css('width', '10%'); $('#analyze_title').html('Possible issues found in <span class=\\'phone_name\\'>"+StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(workingDeviceName)) + "</span>');");
    	// The manifest may come back null or as one of the special ManifestDB subclasses;
    	// doRepairAnalyze handles each case.
    	MBDB mbdb = MBDB.readBackupManifest(workingBackup);
     	// rebuildMBDB is true, so a missing manifest is analyzed as a blank one built from the
     	// folder. The show-stopper result is not used here.
     	this.doRepairAnalyze(mbdb, workingBackup,true);
     	
     	// The disk-space report is appended below the analysis results.
     	populateBackupListDiskCapacity(workingBackup);
    }

    /** shows the disk of the backup as a bar: this backup, other files, free space; a repair may need up to the backup's size where files can't be linked */
    private void populateBackupListDiskCapacity(File backupFolder)
    {
    	// needed is the backup's full size from folderSize; getUsableSpace is the space this
    	// process may write on that volume.
    	long total = backupFolder.getTotalSpace(), free = backupFolder.getUsableSpace(), needed = folderSize(backupFolder);
    	// The space line turns red when usable space is smaller than the backup's size.
    	StringBuilder sb = new StringBuilder("$('#analysis_results').append(\"<p class='").append(free < needed ? "text-danger" : "text-muted").append("'>Disk space: ")
    			.append(byteCountTo10DisplaySize(free)).append(" free, the repair may need up to ").append(byteCountTo10DisplaySize(needed)).append(".</p><div class='progress'>");
    	// Two segments are drawn as shares of the disk: the backup itself and the rest of the used
    	// space, so the unfilled remainder equals free space. On a 500 GB disk with 100 GB free
    	// and a 50 GB backup, the segments are 10% and 70%. A zero total draws zero-width segments
    	// instead of dividing by zero.
    	for (long part : new long[]{needed, total - free - needed})
    		sb.append("<div class='progress-bar ").append(nextProgressBarColor()).append("' style='width: ").append(total > 0 ? part * 100.0 / total : 0).append("%'></div>");
    	mainThreadBrowserExec(sb.append("</div>\");"));
    }
    
    
    // Index into the color list below. It is static and shared by every caller, so colors continue
    // from wherever the previous caller stopped.
    private static int _colorSwitch = 0;
    private static String[] _colorSwitchColors = {"", "progress-bar-success", "progress-bar-warning", "progress-bar-info", "progress-bar-danger"};
    
	// Returns the next class in a cycle of five, the first being the empty default: '', success,
	// warning, info, danger, then '' again.
	static String nextProgressBarColor()
	{
		String temp = _colorSwitchColors[_colorSwitch];
		_colorSwitch = (_colorSwitch + 1) % _colorSwitchColors.length;
		return temp;
	}

	private static final boolean COPY_BORROWED_BK_FILES = true;
	public static final boolean REBUILD_MBDB = true;
	
	/**How many files have been processed so far*/
	protected long _numFilesProcessed;
	/**Total number of files, used for the progress bars*/
	protected long _numTotalFiles;
	// Savings in bytes. setupCopy resets it, checkCleaned loads it from the marker,
	// finishedCleaning writes it back, and updateSavings, formatActivationScreen and
	// fillInFinished show it.
	protected long savings;
	// Running totals per title, kept by incrementSavingsEntry; cleanBackup starts a new map.
	protected HashMap<String,Long> savingsGroups;
	
	// Recursively sums the lengths of regular files. A directory contributes only its contents, so
	// an empty folder counts as zero.
	public static long folderSize(File directory) {
	    long length = 0;
	    for (File file : directory.listFiles()) {
	        if (file.isFile())
	            length += file.length();
	        else
	            length += folderSize(file);
	    }
	    return length;
	}
	
	
	
	private static final boolean CHECK_DECRYPTION = true;
	
	private static final boolean CHECK_LONG_NAMES = true;
	private static final boolean VERIFY_DOMAIN_ENTRIES = false;
	private static final boolean INSERT_DOMAIN_ENTRIES = true;
	private static final boolean INSERT_PARENT_FOLDERS = true;
	private static final boolean CHECK_RELATIVE_PATHS = false;
	
	private static final boolean CHECK_PARENT_ENCODING_BUGS = true;
	

	// Returns true the first time a non-null key is seen and records it, then false for later
	// calls, so each domain is reported once. Calls with 'A', 'A', 'B' return true, false, true;
	// null always returns false.
	private boolean shouldReportAndAdd(String domain, Set<String> reportedSet)
	{
		if(domain!=null && !reportedSet.contains(domain)) {
			reportedSet.add(domain);
			return true;
		}
		return false;
	}

	// Returns true when any problem the repair must handle was found. A null manifest is either
	// reported as missing metadata (returning false) or, with rebuildMBDB, replaced by a blank
	// manifest built from the folder. A locked-out manifest shows the locked notice and returns
	// false before any record is read.
	protected boolean doRepairAnalyze(MBDB mbdb, File backupFolder, boolean rebuildMBDB)
	{
		if (mbdb == null)
		{
			if (!rebuildMBDB)
			{
				showMissingMetaInfo(backupFolder);
				return false;
			}
			
			mainThreadBrowserExec("$('#rebuild_mbdb').show();");
			mbdb = MBDB.createBlankManifest(backupFolder);
		}
		else if (mbdb instanceof ManifestDBLockedOut)
		{
			ManifestDBLockedOut junkPile = (ManifestDBLockedOut)mbdb;
			// The plist-related extra elements are shown only when Manifest.plist exists and says
			// the backup is encrypted.
			showLockedManifest(junkPile._plistExists && junkPile._plistSaysEncrypted);
			return false;
		}
		else
		{
			if (mbdb instanceof ManifestDBReconstruct)
				mainThreadBrowserExec("$('#822-needs-reconstruction').show();");
		}
		
		
		long mbdbSize = mbdb.getRecordCount();

		// Progress updates once per sixteenth of the records (a chunk is at least one record),
		// starting at 20% and adding 5 points per chunk. With 1600 records the chunk size is 100,
		// and the bar reads 20, 25, ... 95% at records 0, 100, ... 1500.
		long progressChunkSize = mbdbSize / 16;
		if (progressChunkSize == 0)
			progressChunkSize = 1;

		final double progressChunkPercent = 5;

		{
			long neededDiskSpace = 0;
			boolean hasMissingFiles = false;
			TreeSet<String> sizeDomainsReported = new TreeSet<String>();
			TreeSet<String> hashDomainsReported = new TreeSet<String>();
			boolean hasNotEncrypted = false;
			boolean hasLongNames = false;
			boolean hasNotAllowed = false;

			new CopyCache(backupFolder, null);
			// isEncrypted drives the per-record key check in the loop; hasEncryptedFiles only
			// triggers the missing-keybag notice just below.
			boolean isEncrypted = EncryptionReader.isBackupEncrypted(backupFolder);
			boolean hasEncryptedFiles = mbdb.hasEncryptedEntries();

			boolean hasShowStopperErrors = false;

			if (!mbdb.hasNeededKeyboardDirectories())
				mainThreadBrowserExec("$('#missing_kb_settings').show();");
			
			// Encrypted entries with no keybag in the manifest plist get a notice of their own.
			if (hasEncryptedFiles && !EncryptionReader.hasKeybagInManifest(backupFolder))
				showMissingManifestForEncrypted();

			
			NSDictionary appDomains = null;
			// appDomains is null here, so missingDomains is also null and the app-domain check
			// inside the loop does not run.
			TreeSet<String> missingDomains = appDomains == null ? null : new TreeSet<String>();
			
			for (long i = 0; i < mbdbSize; i++)
			{
				if (i % progressChunkSize == 0)
				{
					long newProgress = 20 + (long)(((double)(i / progressChunkSize)) * progressChunkPercent);
					mainThreadBrowserExec("$('#loading_bar').css('width', '" + newProgress + "%');"); 
				}
				
				MBDB.Record r = mbdb.get((int)i);
				// Empty records hold no data and are not checked.
				if (r instanceof ManifestDB.EmptyRecord)
					continue;
				
				// Each check below only sets a flag or lists a domain; the matching notices are
				// shown together after the loop.
				if (r.isKnownSpuriousSystemFile())
				{
					hasNotAllowed = true;
					hasShowStopperErrors = true;
				}
				
				if (r.hasInvalidFileProperties())
				{
					mainThreadBrowserExec("$('#invalid_props').show();");
					hasShowStopperErrors = true;
				}
				
				// An invalid filename is reported on its own, and the file-level checks in the
				// else branch do not run for that record.
				if (!r.hasValidFilename())
				{
					hasLongNames = true;
					hasShowStopperErrors = true;
				}
				else if (r.isBackedUpFile())
				{
					// In an encrypted backup, a backed-up file with no key is a show stopper, and
					// its data file is not examined.
					if (isEncrypted && !r.hasEncryptionKey())
					{
						hasNotEncrypted = true;
						hasShowStopperErrors = true;
					}
					else
					{
						// backupLocation() is the record's relative path inside the backup folder.
						File f = new File(backupFolder, r.backupLocation());
						
						if (!f.exists())
						{
							hasMissingFiles = true;
							hasShowStopperErrors = true;
							
							if (r.length != null)
								neededDiskSpace += r.length.longValue();
						}
						else
						{
							// A wrong recorded length is listed once per domain under
							// incorrect_size; it does not count as a show stopper.
							if (!r.checkRecordLength(backupFolder))
							{
								if (shouldReportAndAdd(r.domain, sizeDomainsReported))
								{
									StringBuilder sb = new StringBuilder("$('#incorrect_size').append('<li class=\"list-group-item\">");
									sb.append(StringEscapeUtils.escapeEcmaScript(r.domain));
									sb.append("</li>');");
	
									mainThreadBrowserExec(sb);
								}
							}
							else if (r.dataHash != null && r.dataHash.length != 0)
							{
								try
								{
									byte[] newHash = MBDB.Record.shaDigestFile(f);
									if (newHash != null && !Arrays.equals(r.dataHash, newHash) && shouldReportAndAdd(r.domain, hashDomainsReported))
									{
										StringBuilder sb = new StringBuilder("$('#incorrect_summary').append('<li class=\"list-group-item\">");
										sb.append(StringEscapeUtils.escapeEcmaScript(r.domain));
										sb.append("</li>');");
										
										mainThreadBrowserExec(sb);
									}
								}
								catch (IOException e)
								{
									hasMissingFiles = true;
									hasShowStopperErrors = true;
								}
							}
						}

						if (appDomains != null)
						{
							String theApp = r.getAppOrGroupDomain();
							if (theApp != null && !appDomains.containsKey(theApp) && shouldReportAndAdd(theApp, missingDomains))
							{
								StringBuilder msg = new StringBuilder("$('#not_installed').append('");
								msg.append("<li class=\"text-danger list-group-item\">");
								msg.append(StringEscapeUtils.escapeEcmaScript(r.domain));
								msg.append("</li>");
								msg.append("');");
								
								mainThreadBrowserExec(msg);
							}
						}
					}
				}
			}
			
			// The final show and hide calls are collected into one script so the page updates in a
			// single step.
			StringBuilder showHideFinal = new StringBuilder(5000);

			// Both duplicate checks reveal the same duplicate_entries element; the flags that
			// enable them come from MBDB settings.
			if (CHECK_DUPLICATE_ENTRIES && mbdb.hasDuplicates())
			{
				showHideFinal.append("$('#duplicate_entries').show();");
				hasShowStopperErrors = true;
			}

			if (CHECK_DUPLICATE_IDS && mbdb.hasDuplicateIdentifiers())
			{
				showHideFinal.append("$('#duplicate_entries').show();");
				hasShowStopperErrors = true;
			}
			
			if (hasMissingFiles)
				showHideFinal.append("$('#missing_files').show();");
			
			if (hashDomainsReported.size() > 0)
				showHideFinal.append("$('#incorrect_summary').show();");
			
			if (hasNotEncrypted)
				showHideFinal.append("$('#not_encrypted').show();");
			
			if (hasLongNames)
				showHideFinal.append("$('#long_names').show();");
			
			if (hasNotAllowed)
			{
				// The global APN_REMNANTS flag, set when the Wi-Fi directions page is requested,
				// decides which notice explains disallowed system files.
				if (MBDB.APN_REMNANTS)
					showHideFinal.append("$('#apn_removal').show();");
				else
					showHideFinal.append("$('#not_allowed').show();");
			}
			
			if (sizeDomainsReported.size() > 0)
				showHideFinal.append("$('#incorrect_size').show(); ");
			
			if (missingDomains != null && missingDomains.size() > 0)
				showHideFinal.append("$('#not_installed').show();");
			
			// Results become visible and the navigation buttons are enabled only after every
			// notice has been queued.
			showHideFinal.append("$('#loading_info').hide(); $('#analysis_results').show();");
			showHideFinal.append("$('#next_button').removeClass('disabled');$('#back_button').removeClass('disabled');");

			mainThreadBrowserExec(showHideFinal);
			showHideFinal = null;
			
			return hasShowStopperErrors;
		}
	}

	private void showMissingMetaInfo(File backupFolder)
	{
		// Lists which of three metadata pieces exist: Info.plist, Manifest.plist (in the folder or
		// its Snapshot subfolder), and either manifest database file.
		StringBuilder sb = new StringBuilder("$('#missing_meta_info').append(\"");

		File info = new File(backupFolder, "Info.plist");
		File mdb = new File(backupFolder, "Manifest.mbdb");
		File mpl = EncryptionReader.getManifestPlist(backupFolder);

		if (info.exists())
			sb.append("<li class='list-group-item'>Info.plist exists.</li>");
		else
			sb.append("<li class='list-group-item '>Info.plist is missing.</li>");

		if (mpl != null && mpl.exists())
		{
			// A manifest found in a folder named Snapshot is reported separately.
			if (mpl.getParentFile().getName().equals("Snapshot"))
				sb.append("<li class='list-group-item '>Manifest.plist exists in Snapshot.</li>");
			else
				sb.append("<li class='list-group-item '>Manifest.plist exists.</li>");
		}
		else
			sb.append("<li class='list-group-item '>Manifest.plist is missing.</li>");

		if (mdb.exists() || new File(backupFolder, "Manifest.db").exists())
			sb.append("<li class='list-group-item '>Manifest database exists.</li>");
		else
			sb.append("<li class='list-group-item '>Manifest database is missing.</li>");
	
		sb.append("\");");
		mainThreadBrowserExec(sb);
		
		// Only the back button is enabled; Next stays disabled because there is no manifest to
		// repair from.
		mainThreadBrowserExec("$('#missing_meta').show();"
				+ "$('#loading_info').hide(); $('#analysis_results').show();"
				+ "  $('#back_button').removeClass('disabled');");
	}
	
	private void showMissingManifestForEncrypted()
	{
		mainThreadBrowserExec("$('#missing_manifest_encrypted').show();");
	}

	private void showLockedManifest(boolean plistExists)
	{
		// Both variants disable Next and enable Back; the plist variant also reveals elements
		// tagged hasplist.
		if (plistExists)
		{
			mainThreadBrowserExec("$('#locked_manifest').show();"
					+ " $('#next_button').addClass('disabled');"
					+ " $('#loading_info').hide(); $('#analysis_results').show();"
					+ " $('#back_button').removeClass('disabled'); $('.hasplist').show();");
		}
		else
		{
			mainThreadBrowserExec("$('#locked_manifest').show();"
					+ " $('#next_button').addClass('disabled');"
					+ " $('#loading_info').hide(); $('#analysis_results').show();"
					+ " $('#back_button').removeClass('disabled');");
		}
	}
	
	private void cleanBackup()
	{
		// Cleaning runs on its own thread and reports progress through the page. savings and
		// savingsGroups live on this object, so they are reset first.
		Thread cleaningThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				savings = 0;
				savingsGroups = new HashMap<String, Long>();

				CopyCache copyCache;
				try
				{
					// setupCopy creates the new folder next to the original and writes the -1
					// marker. If that fails, the page shows a write-permission message and nothing
					// else happens.
					copyCache = setupCopy();
				}
				catch (IOException ioe)
				{
					mainThreadBrowserExec("$('#write-permission').show();");
					return;
				}

				MBDB mbdb = MBDB.readBackupManifest(workingBackup);
				
				updateSavings();
				 
 				_numFilesProcessed = 0;
				// With no manifest the total is set to 100, so progress ratios never divide by
				// zero.
				_numTotalFiles = mbdb == null ? 100 : mbdb.getRecordCount();

				if (mbdb != null)
				{
				    // A manifest that failed decryption is logged and discarded, so the
				    // reconstruction path below runs instead.
				    if (mbdb instanceof ManifestDBEncryptionError)
				    {
				    	PrintStream pw = copyCache.openLoggingWriter();
				    	writeRepairLog(pw, "encryption error in ManifestDBLocked");
				    	pw.close();
				    	pw = null;
				    	
				    	mbdb = null;
				    }
					    else if (mbdb instanceof ManifestDBReconstruct)
					    {
					    	// A manifest marked for reconstruction is logged and flagged on the
					    	// page, but it is still used as it is.
					    	PrintStream pw = copyCache.openLoggingWriter();
					    	writeRepairLog(pw, "RECONSTRUCTED ManifestDBLocked");
					    	pw.close();
					    	pw = null;
					    	
					    	mainThreadBrowserExec("$('#822-reconstruct').show();");
					    }
				}
				
				if (mbdb == null)
				{
					// With no usable manifest, a blank one is built and seeded with camera-roll
					// records, and the name-by-name image search is forced on.
					mbdb = reconstructBackup(copyCache);
					BIG_IMAGE_CRAWL = true;
				}
				else
				{
					// The flag is cleared before linkAllExistingFiles, whose camera-roll step may
					// set it again when no photo database can be read. That order decides whether
					// the image search runs.
					BIG_IMAGE_CRAWL = false;
				}

				linkAllExistingFiles(mbdb, copyCache);
				mbdb = null;
				
				// finishedCleaning marks the new folder as complete and prepares its metadata
				// files.
				finishedCleaning(copyCache);
			}
		});
		cleaningThread.start();
	}

	private boolean checkCleaned(File toCheck)
	{
		// Any folder holding the marker counts as cleaned, finished or not.
		File f = new File(toCheck, CLEAN_MARK_FILENAME);
		if (f.exists())
		{
			try
			{
				BufferedReader br = new BufferedReader(new FileReader(f));
				// The marker's number becomes savings. A marker of -1 loads as -1, which
				// updateSavings shows as 0 bytes; an unreadable marker gives 0.
				savings = Long.parseLong(br.readLine());
			}
			catch (Exception e)
			{
				savings = 0;
			}
			return true;
		}
		return false;
	}

	private void finishedCleaning(CopyCache copyCache)
	{
		PrintStream pw = copyCache.openLoggingWriter();
		
		writeRepairLog(pw, "finishedCleaning start");
		
		try
		{
			// Overwriting the -1 written by setupCopy with the savings figure is what stops the
			// backup list from showing this folder as unfinished.
			File f = new File(cleaningBackup, CLEAN_MARK_FILENAME);
			PrintStream ps = new PrintStream(f);
			ps.println(savings);
			ps.close();

			// If the new folder has no Manifest.plist, the original's is copied in, taken from the
			// Snapshot subfolder when that is where getManifestPlist found it.
			if (!new File(cleaningBackup, "Manifest.plist").exists())
			{
				File manifestPlist = EncryptionReader.getManifestPlist(copyCache.getOriginalBKFolder());
				if (manifestPlist != null)
					copyCache.copyForWriteIfNeeded("Manifest.plist", manifestPlist);
			}

			// Both manifest database names are requested; copyForWriteIfNeeded is asked for each
			// one whichever format the backup uses.
			copyCache.copyForWriteIfNeeded("Manifest.mbdb");
			copyCache.copyForWriteIfNeeded("Manifest.db");
			copyCache.copyForWriteIfNeeded("Status.plist");
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		
		// The trial state is read before Info.plist is rewritten and is passed along to
		// adjustInfoPlist.
		boolean isTrial = Registration.isTrialForUDID(workingDeviceUDID);
		
		System.gc();

		// Rewrites the copy's Info.plist so its name carries the repaired prefix and its backup
		// date is now, which also keeps it clear of the list's one-hour age warning.
		adjustInfoPlist(isTrial, cleaningBackup, copyCache, pw);
		
		String finishedText = "Finished cleaning!";
		String finishedSubtext = "Done cleaning -- click apply below to continue!";
		
		// REPAIR replaces the cleaner texts with instructions to check the messages and continue.
		switch (Kind.softwareKind)
		{
			case REPAIR:
				finishedText = "Click Next!";
				finishedSubtext = "Almost finished! Review the initial repair message(s) below, then click next!";
				break;
			default:
				break;
		}
		
		// A ratio of 1.0 fills the bar and stops its animation.
		updateCleanStatusText(finishedText, false, 1.0);
		
		updateCleanStatusText(StringEscapeUtils.escapeEcmaScript(finishedSubtext), true, 1.0);
		
		// The cleaner kind also reveals the submit_info section; REPAIR instead stops the subtext
		// animation.
		switch (Kind.softwareKind)
		{
			case REPAIR:
				mainThreadBrowserExec("$('#move-to-restore-activate').show(); $('#doing_subtext').removeClass('changing_subtext');");
				break;
			default:
				mainThreadBrowserExec("$('#move-to-restore-activate').show(); $('#submit_info').show(); ");
				break;
		}
		
		writeRepairLog(pw, "finishedCleaning end");
		pw.close();
	}


	private void moveToRestore()
	{
		// setUrl must run on the UI thread, so the change is posted through inMainThread2 and
		// callers on any thread can use this method.
		inMainThread2(new Runnable()
		{
			@Override
			public void run()
			{
				String url = Util.getHTMLResURL("res/cleaner/restore.html");
				myBrowser.setUrl(url);
			}
		}, new Composite[]{myBrowser});
	}

	private void moveToRestoreActivate()
	{
		// A trial for this device's UDID goes to the activation page first; a registered device
		// goes straight to restore.
		boolean isTrial = Registration.isTrialForUDID(workingDeviceUDID);
		if (!isTrial)
			moveToRestore();
		else
		{
			inMainThread2(new Runnable()
			{
				@Override
				public void run()
				{
					String url = Util.getHTMLResURL("res/cleaner/activate.html");
					myBrowser.setUrl(url);
				}
			}, new Composite[]{myBrowser});
		}
	}
	

	private void updateCleanStatusText(String text, boolean subtext)
	{
		// Progress is the processed/total ratio, so 250 of 1000 records gives 25%. If both
		// counters are 0 the ratio is NaN, which fails the >= 0.0 test below, so only the text
		// changes.
		updateCleanStatusText(text, subtext, (double)_numFilesProcessed / (double)_numTotalFiles);
	}

	private void updateCleanStatusText(String text, boolean subtext, double loadingBarDecimal)
	{
		// The text is ECMAScript-escaped because it is placed inside a single-quoted script
		// string.
		String toShow = StringEscapeUtils.escapeEcmaScript(text);

		StringBuilder sb;
		// subtext selects the secondary status line instead of the main one.
		if (subtext)
			sb = new StringBuilder("$('#doing_subtext').text('");
		else
			sb = new StringBuilder("$('#doing').text('");
		
		sb.append(toShow);
		sb.append("');");
		
		// A negative ratio updates only the text.
		if (loadingBarDecimal >= 0.0)
		{
			sb.append("$('#loading_bar').css('width', '");
			sb.append(Double.toString(loadingBarDecimal * 100.0));
			sb.append("%');");
		}
		
		// At 100% or more the bar's animated 'active' style is removed.
		if (loadingBarDecimal >= 1.0)
			sb.append("$('#loading_bar_parent').removeClass('active');");
		
		mainThreadBrowserExec(sb);
	}
	
	// Adds value to the running total for title and writes the formatted total into the element
	// whose id is title. From the second call for the same title on, the '<title>-list' element is
	// shown too: adding 1000 then 2000 shows '1000 bytes', then '2.93 KB' with the list revealed.
	private void incrementSavingsEntry(String title, long value)
	{
		if (savingsGroups == null)
			savingsGroups = new HashMap<String, Long>();
			
		long toAddTo = 0;
		{
			Long currentValue = savingsGroups.get(title);
			boolean needsShow = false;
			if (currentValue != null)
			{
				needsShow = true;
				toAddTo = currentValue.longValue();
			}
			
			long newValue = toAddTo + value;
			savingsGroups.put(title, new Long(newValue));
			
			StringBuilder sb = new StringBuilder("$('#");
			sb.append(title);
			sb.append("').text('");
			sb.append(byteCountToDisplaySize(newValue));
			sb.append("');");
			
			if (needsShow)
			{
				sb.append("$('#");
				sb.append(title);
				sb.append("-list').show();");
			}
			
			mainThreadBrowserExec(sb);
		}
	}

	private void updateSavings()
	{
		StringBuilder sb = new StringBuilder("$('#savings').text('");
		// Negative savings, such as the -1 unfinished marker, are shown as 0 bytes.
		if (savings >= 0)
			sb.append(byteCountToDisplaySize(savings));
		else
			sb.append("0 bytes");
		sb.append("');");
		
		mainThreadBrowserExec(sb);
	}
	
	private void exportMBDB(MBDB mbdb, PrintStream pw)
	{
		writeRepairLog(pw, "ewriteDB");

		// The old manifest in the repaired folder is deleted before the new one is written under
		// the file name its manifest type requires.
		File newManifest = new File(cleaningBackup, mbdb.getProperFilename());
		newManifest.delete();

		mbdb.writeDB(newManifest, pw);
	}

	// Duplicate checks run whenever MBDB parses properties or tries to pick up records; both flags
	// share the same condition.
	private static final boolean CHECK_DUPLICATE_ENTRIES = MBDB.CHECK_PROPS_PARSE || MBDB.TRY_TO_PICKUP;
	private static final boolean CHECK_DUPLICATE_IDS = MBDB.CHECK_PROPS_PARSE || MBDB.TRY_TO_PICKUP;
	
	private static final boolean INSERT_FILES = true;
	// Mutable and static. cleanBackup and the camera-roll helpers set it, and linkAllExistingFiles
	// reads it to decide whether to probe camera folders one file name at a time.
	private static boolean BIG_IMAGE_CRAWL = false;
	private static final boolean INSERT_TEST_FILES = false;
	private static final boolean WRITE_DECRYPTED_MANIFEST = false;
	
	private static final boolean FORCE_10_2_FORMAT = false;


	private static final boolean ENCRYPT_PLAIN_FILES = true;
	private static final boolean LOOK_FOR_PLAIN_FILES = false;
	private static final boolean FIX_ENCRYPTED_MANIFEST = true;
	private static final boolean ADD_LIBRARY_KEYBOARD = true;
	private static final boolean ADD_PURPLEBUDDY = true;
 	private static final boolean ADD_ACCOUNT_CACHE = true;
	private static final boolean STRIP_APP_SYMLINKS = false;
	
	private static final boolean CHECK_OTHER_PASSWORDS = true;
	
	private static final boolean CHECK_ASSET_UUID_SAME_BACKUP = true;
	private static final boolean CHECK_ASSET_UUID_DIFFERENT_BACKUP = true;
	
	private static final boolean CHECK_FILE_PROPERTIES = true;

	private static final boolean STRIP_SETTINGS = false;
	private static final boolean STRIP_NON_SMS = false;
	private static final boolean STRIP_NON_SPECIFIC_APPS = false;
	private static final boolean STRIP_TO_MINIMUM = false;
	private static final boolean STRIP_PHOTOS = false;
	private static final boolean COPY_NOT_LINK = false;
	// When true, linkAllExistingFiles adds an extra camera-roll folder record and always rewrites
	// the manifest.
	public static boolean FIX_MANIFEST_BUG = false;
	// When true, validateBackupForRestore strips internal upload flags from every record it
	// examines.
	public static boolean CHECK_UPLOAD_INTERNAL_FLAGS = true;
	private static final String SYSTEM_DOMAIN_VERSION ="SystemDomainsVersion"; 
	
	private static final boolean ADD_VIBER = true;
	private static final boolean ADD_TELEGRAPH = false;
	private static final boolean ADD_VIBER_MANIFEST = false;
	private static final boolean ADD_WHATSAPP_MANIFEST = false; 
	private static final boolean ADD_WECHAT_MANIFEST = false; 
	private static final boolean RELOCATE_OLD_WHATSAPP = false; 

    /**Builds the repaired backup from the original one: fixes encryption problems, adds missing records
     * and links, replaces or drops the backed-up files.*/
    private void linkAllExistingFiles(MBDB mbdb, CopyCache copyCache) {
        try {
            // Runs on the cleaning thread in phases. It settles the manifest's encryption state,
            // inserts records for known data, and checks folder IDs and parents. It then links or
            // re-encrypts each file into the new folder, searches other backups for missing files,
            // adds two metadata files, and writes the manifest.
            updateCleanStatusText("Repairing issues and creating a new backup from the corrupted backup.", false);
            mainThreadBrowserExec("$('#savings_detail').addClass('list-group');");
            // Each openLoggingWriter call opens its own log stream; this one is closed at the very
            // end.
            PrintStream pw = copyCache.openLoggingWriter();
            StringBuilder sb = new StringBuilder();
            int sbContentsCount = 0;
            // Batched messages collect in sb. With a maximum of 0, the buffer is flushed on every
            // second counted message: count 0 > 0 fails, count 1 > 0 flushes. Messages appended
            // without counting wait for the final flush.
            final int sbContentsMax = 0;
            boolean warningShown = false;
            boolean notAllowedFilesShown = false;
            boolean searchingOtherBackupsShown = false;
            Keybag keybag = null;
            boolean encrypted = false;
            File bkOriginalBackupFolder = copyCache.getOriginalBKFolder();
            writeRepairLog(pw, (mbdb != null ? (mbdb.getClass() + " " + mbdb.isFromSnapshot) : "null mbdb?"));
            try {
                // Only logs what BackupLoader reports about the folder; any failure of that check
                // is ignored.
                if(BackupLoader.isImazingBackup(bkOriginalBackupFolder)) {
                    writeRepairLog(pw, "iMazing backup");
                }
            } catch(Throwable thr) {}
            
            // When keys can be checked, getKeybag asks for the backup password and returns the
            // keybag (null when skipped) along with the encrypted flag. Otherwise only the
            // encrypted flag is read, and a notice says files cannot be decrypted.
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
            // Records whose data could not be linked from this backup collect here, for the search
            // in other backups after the main loop.
            ArrayList<MBDB.Record> toFind = new ArrayList<MBDB.Record>();
            boolean hasSnapshot = copyCache.originalHasSnapshot();
            writeRepairLog(pw, "has snapshot? " + hasSnapshot);
            // Applies to an unencrypted backup whose ManifestDB still reports encryption and that
            // has no snapshot to fall back on.
            if(!encrypted && mbdb instanceof ManifestDB && mbdb.isEncryptedManifestDB() && !hasSnapshot) {
                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Removing leftover encryption information from unencrypted backup.</li>');");
                ManifestDB db = (ManifestDB) mbdb;
                //start from a fresh manifest so no encryption information is carried over
                mbdb = null;
                mbdb = new ManifestDB();
                HashSet<Long> idents = mbdb.getUsedIdents();
                
                for(MBDB.Record ro : db.getRecordList()) {
                    ManifestDB.Record r = (ManifestDB.Record) ro;
                    // Records with a null domain or path, and all keychain records, are left out
                    // of the rebuilt manifest.
                    if(r.domain == null || r.path == null || r.domain.equals("KeychainDomain")) {
                        continue;
                    }
                    // dbflags 2 entries are recreated with the three-argument newRecord, which is
                    // passed whether the path is empty; dbflags 1 entries use the two-argument
                    // form, and entries with other flag values are dropped.
                    if(r.dbflags == 2) {
                        MBDB.Record newR =  mbdb.newRecord(r.domain, r.path, r.path.length() == 0);
                        mbdb.addFakeRecord(newR, idents);
                    } else if(r.dbflags == 1) {
                        MBDB.Record newR =  mbdb.newRecord(r.domain, r.path);
                        mbdb.addFakeRecord(newR, idents);
                    }
                }
                
                writeRepairLog(pw, "writeDB");
                // The rebuilt manifest is written to the new folder straight away.
                mbdb.writeDB(new File(copyCache.getNewBKFolder(), mbdb.getProperFilename()), pw);
            }
            
            // For an encrypted ManifestDB with a keybag, the manifest's password hash is checked
            // against the first password stored for this backup path.
            if(encrypted && (keybag != null) && (mbdb instanceof ManifestDB)) {
                ManifestDB fileManifest = (ManifestDB) mbdb;
                ArrayList<String> justByPath = EncryptionReader.getPasswords(copyCache.getOriginalBKFolder().getAbsolutePath(), null);
                String passwordItShouldBe = justByPath.size() > 0 ? justByPath.get(0) : null;
                if(passwordItShouldBe == null || !fileManifest.verifyPasswordHash(passwordItShouldBe)) {
                    writeRepairLog(pw, "prev password fix needed");
                    String correctMBDBPassword = null;
                    if(workingDeviceUDID != null) {
                        // Passwords stored for the same device UDID are tried before the user is
                        // asked.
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
                        // The prompt repeats with an 'incorrect' message until a password verifies
                        // or the user cancels.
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
                        // The manifest is re-keyed from the found password to the stored one, an
                        // extra record is added, and the manifest is written at once.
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
            // Record insertion runs only for unencrypted backups. idents is the shared set of
            // identifiers already in use; it is passed to every helper so new records get unused
            // ones.
            if(!encrypted) {
                HashSet<Long> idents = mbdb.getUsedIdents();
                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Looking for missing camera-roll photos</li>');");
                // The camera-roll step runs first because it may set BIG_IMAGE_CRAWL, which is
                // read straight after.
                insertRecordsForCameraRoll(mbdb, copyCache, idents, pw);
                if(BIG_IMAGE_CRAWL) {
                    // filteredPhotos holds only the existing camera-roll DCIM file records, so the
                    // name probe skips paths the manifest already lists.
                    MBDB filteredPhotos = MBDB.createBlankManifest(copyCache.getOriginalBKFolder());
                    ArrayList<MBDB.Record> list = filteredPhotos.getRecordList();
                    for(MBDB.Record r : mbdb.getRecordList()) {
                        if(MBDB.equalOrBothNull(r.domain, "CameraRollDomain") && r.isBackedUpFile() && r.path != null && r.path.startsWith("Media/DCIM")) {
                            list.add(r);
                        }
                    }
                    int i = 100;
                    boolean foundInPrevRun = false;
                    // Folders 100APPLE through 139APPLE are always probed, and probing continues
                    // past 139 while the previous folder had a hit. If only 100APPLE to 102APPLE
                    // hold files, this loop stops at 140, and the next loop probes 140APPLE once.
                    for(; i < 140 || foundInPrevRun; ++i) {
                        updateCleanStatusText("Searching for possible camera files (" + (i) + " of 140)", true);
                        foundInPrevRun = searchForPhotosInRoll(i + "APPLE", 0, filteredPhotos, mbdb, copyCache, idents);
                    }
                    
                    // Setting the flag to true makes sure the next folder number is probed at
                    // least once; probing stops at the first folder with no hit.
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
                // The home-screen layout plist is added only if its content is XML or a binary
                // plist.
                if(checkMimeTypeAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord("HomeDomain", "Library/SpringBoard/IconState.plist"), new String[]{"application/xml", "application/x-bplist"}, pw)) {
                    writeRepairLog(pw, "found homescreen layout");
                }
                writeRepairLog(pw, "writeDB");
                // The manifest, now holding the inserted records, is written before the file
                // checks below.
                mbdb.writeDB(new File(copyCache.getNewBKFolder(), mbdb.getProperFilename()), pw);
            }
            
            if(MERGE_IN_ACTIVITY) {
                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">MERGING IN ACTIVITY</li>');");
                HashSet<Long> idents = mbdb.getUsedIdents();
                // The activity backup is expected in a folder named ACTIVITY next to the original
                // backup.
                File ACTIVITY_FOLDER = new File(copyCache.getOriginalBKFolder().getParentFile(), "ACTIVITY");
                MBDB activity = MBDB.readBackupManifest(ACTIVITY_FOLDER);
                org.apache.commons.lang3.tuple.Pair<Keybag, Boolean> activityKB = EncryptionReader.getKeybag(ACTIVITY_FOLDER, "Password for activity backup", "");
                if(activityKB.getLeft() == null) {
                    throw new RuntimeException("must enter password to decrypt activity files");
                }
                // Each backed-up file from the activity backup replaces any record with the same
                // domain and path. Its data is decrypted with the activity keybag and written into
                // the original backup folder under the same location; the record is then added
                // with unknown1 cleared.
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
            // Any removal is written to the new folder at once, before the parent scan below.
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
            // Records that lack a parent folder record are collected. The integrity bar moves
            // every 1000 records as a share of _numTotalFiles. Each collected record is subtracted
            // from the count here and added back when it is repaired below, so the count matches
            // the records handled.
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
            // The parent cache is needed only for this scan.
            parentCache = null;
            //we want to add a fake one...
            if(FIX_MANIFEST_BUG) {
                MBDB.Record r = mbdb.newRecord("CameraRollDomain", "Media/DCIM/DBRFIX", true);
                mbdb.addFakeRecord(r, mbdb.getUsedIdents());
            }
            // Duplicates are only reported at this point; validateBackupForRestore removes them.
            if(CHECK_DUPLICATE_ENTRIES && mbdb.hasDuplicates()) {
                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">MBDB has duplicate entries that will be removed in the final repairs.</li>'); ");
                writeRepairLog(pw, "duplicate entries will be handled in final repairs");
            }
            
            if(CHECK_DUPLICATE_IDS && mbdb.hasDuplicateIdentifiers()) {
                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">MBDB has duplicate information that will be fixed in the final repairs.</li>'); ");
                writeRepairLog(pw, "duplicate ids will be handled in final repairs");
            }

            // Each record missing a parent is passed to addRealRecord with the shared identifier
            // set. The page gets one message per domain, with the integrity bar updated alongside.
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
            
            // Keybags from other backups of the device are looked up lazily, at most once, the
            // first time a file cannot be rescued in any other way.
            ArrayList<Keybag> alternateKeybags = null;
            
            Set<String> snapshotUsedDomains = new TreeSet<String>();
            // A snapshot or FIX_MANIFEST_BUG always forces a final manifest write; the other steps
            // set this flag when they change records.
            boolean mbdbNeedsWrite = hasSnapshot || FIX_MANIFEST_BUG;
            
            //dont spam too much about each file that needs updated
            TreeSet<String> domainsReported = new TreeSet<String>();
            // One set per message kind, so each kind of message appears at most once per domain.
            TreeSet<String> domainsEncReported = new TreeSet<String>();
            TreeSet<String> domainsMatchReported = new TreeSet<String>();
            TreeSet<String> domainsMatchOtherReported = new TreeSet<String>();
            TreeSet<String> domainsPlainFixReported = new TreeSet<String>();
            TreeSet<String> domainsUnicodeReported = new TreeSet<String>();
            TreeSet<String> domainsReplacedReported = new TreeSet<String>();
            
            // Old SMS attachments are dropped only for ManifestDB backups; records with invalid
            // file properties are dropped only for the older manifest format.
            final boolean SHOULD_STRIP_IOS5_ATTACHMENTS = mbdb instanceof ManifestDB;
            final boolean SHOULD_STRIP_FILE_PROPERTIES = !(mbdb instanceof ManifestDB);
            
            long spaceOldiOS4Attachments = 0L;
            
            String spaceOldiOS4AttachmentsString = null;
            
            // Main pass: each record is linked from the snapshot or the original, re-encrypted,
            // rescued from another copy, or queued in toFind. Skipping a record here leaves its
            // data out of the new folder, but the record stays in the manifest.
            // validateBackupForRestore later removes entries whose file is missing, disallowed or
            // badly named.
            for(MBDB.Record r : mbdb.getRecordList()) {
                ++_numFilesProcessed;
                // The status line shows every 50th record (0, 50, 100, ...) to limit page updates.
                if((soManyImages++ % 50) == 0) {
                    updateCleanStatusText("Examining file: " + r.path + (r.domain != null ? (" in " + r.domain) : ""), true);
                }
                if(r instanceof ManifestDB.EmptyRecord) {
                    continue;
                }
                
                boolean found = false;
                String domain = r.domain == null ? "" : r.domain;
                String path = r.path;
                // Disallowed system files are never linked. With MBDB.COPY_SPURIOUS set, their
                // decrypted data is saved under a DBR_Spurious folder on the Desktop, and any
                // failure there is ignored.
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
                // Old-format SMS attachments are dropped and their rounded total size is shown.
                // The first one creates the message; later ones rewrite the atch45 span only when
                // the rounded text changes. For example, 1500 bytes shows '1 KB', and 100 more
                // bytes makes it '2 KB'.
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
                // Records whose filename fails validation are logged with or without their path,
                // reported once per domain, and not linked.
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
                // In an encrypted backup with a keybag, a file whose key does not verify must be
                // re-encrypted or replaced, and every repair needs the original data file.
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
                            // A missing key, or data that is still unencrypted on disk, is handled
                            // by encrypting the original afresh below. A key that exists but does
                            // not fit the data needs another copy, tried in order: a same-asset
                            // file in this backup, then one in other backups, then the data
                            // decrypted with an older keybag.
                            boolean hasMissingKey = !r.hasEncryptionKey();
                            if(!hasMissingKey && !r.isUnencryptedRaw(originalBackupFolder)) {
                                //try another copy of the file in this backup
                                MBDB.Record thereIsAnother = mbdb.getSameAssetUUID(r, keybag);
                                if(thereIsAnother != null) {
                                    writeRepairLog(pw, "match " + repairLogTranslateDomain(r) + " with asset uuid in " +repairLogTranslateDomain(thereIsAnother));
                                    // The record takes over the other record's encryption data so
                                    // that it matches the file it is linked to.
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
                                    // The rescued stream is encrypted with a new key under the
                                    // current keybag before it is linked in.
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
                                    // The search may prompt for other backup passwords; the notice
                                    // is visible only while the search runs.
                                    alternateKeybags = RepairUtil.searchForOtherKeybags(BackupLoader.getBackupPaths(), workingDeviceUDID, keybag);
                                    mainThreadBrowserExec("$('#encrypted_wrong').hide(); $('#please_wait_enc').hide();");
                                }
                                boolean fixed = false;
                                // The first older keybag that verifies the key is used to decrypt
                                // the data to a temporary file, which is then encrypted with a new
                                // key under the current keybag. Exceptions are logged per keybag,
                                // and the next keybag is tried.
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
                                // Every attempt failed: the file is left out, with one batched
                                // message per domain.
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
                                // Encrypting the original data creates a new key. A null result or
                                // any throwable falls through to the log line below, and the file
                                // is left out.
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
                        // Without a keybag, a file that lacks a key cannot be encrypted, so its
                        // metadata is cleared and the file is left out. Files that do have keys
                        // fall through to normal linking.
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
                    // Unencrypted backup, record with a key: data that is really encrypted has its
                    // encryption data cleared and is queued in toFind, to look for a plain copy
                    // elsewhere. Data that is already plain just loses its encryption data and is
                    // linked below.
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
                    // The snapshot copy is preferred when it exists and its content type fits the
                    // record. For encrypted backups this applies only when the manifest itself
                    // came from the snapshot.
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

                // Otherwise the original file is linked when its content type fits. A rejected
                // file is left out and queued for a replacement, and records that accept any
                // replacement are marked isInsertedRecord first.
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

                // Records that are not backed-up files need no data, so reaching this point counts
                // them as found.
                if(!found && !r.isBackedUpFile()) {
                    //for now, just add 
                    found = true;
                }

                // Unfound records are queued. The processed count is decremented because the
                // toFind loop counts them again.
                if(!found) {
                    toFind.add(r);
                    //retry count
                    --_numFilesProcessed;
                }
            }
            
            HashMap<String, RepairUtil.ReplacementFile> foundElsewhere = new HashMap<String, RepairUtil.ReplacementFile>();
            //look for the files throughout the backup folder
            if(toFind.size() > 0) {
                // The folder-wide search for replacement files runs only for unencrypted backups;
                // encrypted ones rely on the asset lookup alone.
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
                    // Each queued record first tries a same-asset copy from other backups. The
                    // copy is re-encrypted when the record has a key; otherwise it is written
                    // straight into the new folder.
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
                        // Next comes the file search result, keyed by the record's backup
                        // location. An unreadable source counts as a failure.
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
                
                // Still missing: one message per domain. The record stays for
                // validateBackupForRestore to remove, since no file exists for it.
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
            // Done after both the main loop and the toFind loop, since both look up assets.
            RepairUtil.releaseAssetMap(pw);
            // If the new folder lacks the file for the device-setup record, it is created as a
            // binary plist holding RestoreChoice = 1, encrypted when a keybag exists, and the
            // record is added to the manifest. An encrypted backup without a keybag, or a write
            // failure, leaves it out.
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
            
            // The account-cache record gets the same treatment, with an empty file.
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

            // The manifest is written only if some step changed records.
            if(mbdbNeedsWrite) {
                updateCleanStatusText("Writing changes... this may take a few minutes for a large iOS 10 backup.", true);
                writeRepairLog(pw, "writeDB");
                mbdb.writeDB(new File(copyCache.getNewBKFolder(), mbdb.getProperFilename()), pw);
            }
            // The closing message also flushes any batched messages still in sb.
            sb.append("$('#savings_detail').append('<li class=\"list-group-item\">Initial repairs finished. Changes will be completed in the final repair step.</li>');$('#manyfiles').hide();");
            mainThreadBrowserExec(sb.toString());
            pw.close();
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Advanced repairs run in place on the selected repaired folder, on their own thread, and end
    // by showing the button to move on to restore.
    private void doAdvancedRepairs() {
        Thread repairThread = new Thread(new Runnable() {
            public void run() {
                // The manifest is read with a password prompt for encrypted backups in the newer
                // format.
                MBDB mbdb = ManifestDBLocked.readBackupManifestForceLoopPassword(workingBackup, "For encrypted backups made with iOS 10.2+, the\n" +
                        "backup password is required for advanced repairs.\n" +
                        "Please enter your backup password.");
                _numFilesProcessed = 0;
                _numTotalFiles = mbdb == null ? 100 : mbdb.getRecordCount();
                // A total of 0 is replaced by 100 so progress ratios stay finite.
                if(_numTotalFiles==0) 
                    _numTotalFiles=100;
                Keybag maybeKeybag=null;
                File backup=workingBackup;
                String prompt = "In order to do some more advanced encryption-key checking, we will need your backup password.\n" +
                                   "This is the password you type into iTunes when trying to restore the backup.\n" +
                                   "This password remains on your computer and is never transmitted anywhere.";
                String cancelText = "If you prefer to skip this check, please press cancel.";
                // The keybag is optional: without one, corrupt files are removed instead of
                // re-encrypted.
                org.apache.commons.lang3.tuple.Pair<Keybag,Boolean> keybagAndFlag=EncryptionReader.getKeybag(backup, prompt, cancelText);
                maybeKeybag=keybagAndFlag.getLeft();
                PrintStream pw = CopyCache.openLoggingWriterFromFolder(workingBackup);
                if(mbdb != null)
                    validateEachFile(mbdb,workingBackup, maybeKeybag, pw);
                else
                    writeRepairLog(pw, "advanced repairs skipped, no manifest");
                boolean isTrial = Registration.isTrialForUDID(workingDeviceUDID);
                System.gc();
                // Info.plist in the working folder is rewritten with a prefix of its own for
                // advanced repairs.
                adjustInfoPlist(isTrial,new File(workingBackup,"Info.plist"),"Decipher Advanced-Repaired",pw);
                pw.close();
                mainThreadBrowserExec("$('#move-to-restore-activate').show();");
            }
        });
        repairThread.start();
    }
    // Checks each record's file in place, drops corrupt records, and writes the manifest back into
    // the same folder. Status goes to the advanced-repair page.
    private void validateEachFile(MBDB mbdb, File backupFolder, Keybag maybeKeybag, PrintStream pw) {
        this.updateCleanStatusText("Verifying integrity of backup files.", false);
        this.writeRepairLog(pw, "advanced repairs");
        this.writeRepairLog(pw, backupFolder.getName());
        TreeSet<String> domainsReported = new TreeSet<>();
        int soManyImages = 0;
        // The record count is read again on each pass because records may be removed below.
        for(int i=0;i < mbdb.getRecordCount(); i++) {
            final MBDB.Record record = mbdb.get(i);
            if(record==null)
                throw new RuntimeException("null record in mbdb");
            if(soManyImages++%50==0)
                this.updateCleanStatusText("Validating file: " + ((record.path!=null)?record.path:"") +
                        ((record.domain!=null) ? (" in " + record.domain) : ""), true);
            boolean ok = true;
            try {
                // verifyNotCorrupt judges each record; an exception counts as corrupt.
                ok=record.verifyNotCorrupt(backupFolder, maybeKeybag, pw);
            } catch(Exception ioe) {
                this.writeRepairLog(pw, "adv threw exception " + ioe.getClass());
                ok=false;
            }
            if(!ok) {
                // With a keybag, data that is still plain is encrypted with a new key and
                // hard-linked over the original path; if that succeeds, the record is kept.
                if(maybeKeybag!=null) {
                    File file = Util.findRecordInBackup(backupFolder, record);
                    if(record.isUnencryptedRawWithFile(file)) {
                        this.writeRepairLog(pw, "raw file in " + record.domain);
                        final File tempFile = record.createKeyAndEncrypt(maybeKeybag, file);
                        if(tempFile==null)
                            this.writeRepairLog(pw, "unable to encrypt");
                        else
                            ok=PDB.hardLinkFile(tempFile.getAbsolutePath(), file.getAbsolutePath(), true);
                    }
                }
                if(!ok) {
                    mbdb.remove(i);
                    // Stepping back after a removal keeps the next record, now at the same index,
                    // from being skipped. Removing index 5 makes i 4, and the loop increment
                    // returns it to 5, which now holds the former record 6.
                    i--;        
                    // One message per domain.
                    if(record.domain!=null && (!domainsReported.contains(record.domain))) {
                        StringBuilder sb = new StringBuilder("$('#rep_dets').append('<li class=\"list-group-item\">Removing corrupt file(s) in ");
                        sb.append(escapeEcmaScript(record.domain));
                        sb.append(" from the backup.</li>');");
                        this.mainThreadBrowserExec(sb.toString());
                        domainsReported.add(record.domain);
                    } 
                    this.writeRepairLog(pw, "removing corrupt file");
                }
            }
            // Every record counts toward progress, whether it was removed or not.
            _numFilesProcessed++;
        }
        mainThreadBrowserExec("$('#cleaning_info').hide(); $('#manyfiles').hide();");
        this.updateCleanStatusText("Writing adjusted backup information... please wait.", false);
        this.updateCleanStatusText("", true);
        this.writeRepairLog(pw, "writeDB");
        // The manifest is written back into the folder it was read from.
        mbdb.writeDB(new File(backupFolder, mbdb.getProperFilename()),pw);
        this.updateCleanStatusText("Advanced repair almost finished! Press next to finalize the backup for restore.", false);  
    }
    // Returns how many bytes a record's file shrank between the working and the repaired folder,
    // and sets the record's length to the new size. A missing file has length 0, so a file absent
    // from the repaired folder counts its whole old size. 5000 bytes before and 3000 after gives
    // 2000.
    protected long computeFileSavingsUpdate(MBDB.Record record) {
        if(record==null)
            return 0L;
        System.out.println("TODO: Correct this!");
        long oldSize = new File(workingBackup + File.separator + record.backupLocation()).length();
        File file = new File(cleaningBackup + File.separator + record.backupLocation());
        long newSize = file.length();
        record.length = BigInteger.valueOf(newSize);
        return oldSize - newSize;
    }
    private long computeNewBackupFileSize(MBDB.Record record) {
        File file = new File(cleaningBackup + File.separator + record.backupLocation());
        long newSize = file.length();
        return newSize;
    }
    // Maps a record to a short label for the logs. Null domains, raw camera-roll files and SMS
    // files get fixed labels; all others use their domain.
    public static String repairLogTranslateDomain(MBDB.Record record) {
        if(record.domain==null) { return "Null Domain"; } else
        if(record.isRawCameraRoll())  { return "CameraDCIM";        } else
        if(record.isSMSFile())        { return "SMS"+record.domain;           } else
        { return record.domain; } 
    }
    // Binary (1024-based) units with two decimals, using the largest unit whose quotient is at
    // least 1: 1536 gives '1.50 KB', and 1023 gives '1023 bytes'. String.format uses the default
    // locale, so the decimal separator may be a comma.
    public static String byteCountToDisplaySize(long size) {
        double div = size / (double) (FileUtils.ONE_GB);
        if (div >= 1)
            return String.format("%.2f GB", div);
        div = size / (double) FileUtils.ONE_MB;
        if (div >= 1)
            return String.format("%.2f MB", div);
        div = size / (double) FileUtils.ONE_KB;
        if (div >= 1)
            return String.format("%.2f KB", div);
        return size + " bytes";
    }
    // Same units rounded to whole numbers with half-up rounding: 1536 gives '2 KB', and 1500 gives
    // '1 KB'.
    public static String byteCountToRoundDisplaySize(long size) {
        double div = size / (double) (FileUtils.ONE_GB);
        if (div >= 1)
            return String.format("%.0f GB", div);
        div = size / (double) FileUtils.ONE_MB;
        if (div >= 1)
            return String.format("%.0f MB", div);
        div = size / (double) FileUtils.ONE_KB;
        if (div >= 1)
            return String.format("%.0f KB", div);
        return size + " bytes";
    }
    // Decimal (1000-based) units with two decimals: 1,500,000 bytes gives '1.50 MB'.
    public static String byteCountTo10DisplaySize(long size) {
        long ONE_GB_10 = 1000000000;
        long ONE_MB_10 = 1000000;
        long ONE_KB_10 = 1000;
        double div = size / (double) (ONE_GB_10);
        if (div >= 1)
            return String.format("%.2f GB", div);
        div = size / (double) ONE_MB_10;
        if (div >= 1)
            return String.format("%.2f MB", div);
        div = size / (double) ONE_KB_10;
        if (div >= 1)
            return String.format("%.2f KB", div);
        return size + " bytes";
    }
    public void formatActivationScreen() {
        StringBuilder sb = new StringBuilder();
        // REPAIR relabels the page, hides the savings and fills in the device fields; the other
        // kinds only show the savings and the device name.
        switch(Kind.softwareKind) {
            case REPAIR: {
                sb.append("$('#savings_div').hide();");
                sb.append("$('#register-text').text('Register ")
                    .append("Decipher Backup Repair").append("');");
                sb.append("$('#activate-text').text('Activate ")
                    .append("Decipher Backup Repair").append("');");
                sb.append("$('#register-hr').width($('#register-text').width()); $('#activate-hr').width($('#activate-text').width());");
                sb.append("$('.verb').text('repair');");
                String repairPage = "repair_backup_select.html";
                // The back button leads to the repair selection page.
                sb.append("$('#back_button').attr('href', '").append(repairPage).append("');");
                String link = "https://vendor.example/purchase-backup-repair.html";
                sb.append("$('#purchase_code').attr('href', '").append(link).append("');");
                String descriptiveName = workingDeviceName + " Backup";
                // Strings set through jQuery text() need only ECMAScript escaping, because text()
                // does not parse HTML.
                sb.append("$('.devicename').text('").append(escapeEcmaScript(descriptiveName)).append("');");
                // The device id field is filled only when a UDID is known.
                if(workingDeviceUDID!=null)
                    sb.append("$('#deviceid').val('").append(escapeEcmaScript(workingDeviceUDID)).append("');");
                break;
            }
            default: {
                sb.append("$('#savings').text('").append(byteCountToDisplaySize(savings)).append("');");
                sb.append("$('.devicename').text('").append(escapeEcmaScript(workingDeviceName)).append("');");
                break;
            }
        }
        
        // A per-device trial must enter a code. Other trials activate this device using a
        // remaining activation, and the activate button is swapped for refresh when none remain. A
        // registered device moves on to restore, though the page scripts are still sent.
        if(Registration.isPerDeviceTrial()) {
            sb.append("$('#need_code').show();");
            sb.append("$('#need_activation').hide();");
            sb.append("$('#register_verb').text('Register');");
            sb.append("$('.titleproduct').text('").append(Util.getProductName()).append("');");
        } else if(Registration.isTrialForUDID(workingDeviceUDID)) {
            sb.append("$('#need_code').hide();");
            sb.append("$('#need_activation').show();");
            sb.append("$('#register_verb').text('Activate');");
            sb.append("$('.titleproduct').text('").append(Util.getProductName()).append("');");
            long numActivations = Registration.remainingActivations();
            sb.append("$('#num_activations').text('").append(Long.toString(numActivations,10)).append("');");
            if(numActivations<=0) {
                sb.append("$('#activate_button').hide();");
                sb.append("$('#refresh_button').show();");
            }
        } else {
            this.moveToRestore();
        }
        this.mainThreadBrowserExec(sb.toString());
        this.mainThreadBrowserExec("$('#additional-info').show();");
    }
    public void fillInFinished() {
        // Savings use the same binary formatting as the activation page.
        StringBuilder sb = new StringBuilder("$('.savings').text('").append(byteCountToDisplaySize(savings)).append("');");
        sb.append("$('.devicename').text('").append(escapeEcmaScript(workingDeviceName)).append("');");
        this.mainThreadBrowserExec(sb.toString());
    }
    public void fillInWelcome() {
        // The update check may be slow, so it runs off the UI thread; the notice appears when
        // isLatestVersionUnregistered returns false.
        Thread checkUpdate = new Thread(new Runnable(){
            public void run() {
                if(! Registration.isLatestVersionUnregistered()) {
                    mainThreadBrowserExec("$('#update_available').show();");
                }    
            }
        });
        checkUpdate.start();
    }
    public void fillInDirection() {
        // Help links are shown only outside the per-device trial.
        Thread maybeShowHelp = new Thread(new Runnable(){
            public void run() {
                if(!Registration.isPerDeviceTrial()) {
                    mainThreadBrowserExec("$('#need_help1').show();$('#need_help2').show();");
                }
            }
        });maybeShowHelp.start();
    }

	// Final pass over the repaired copy in cleaningBackup, on its own thread. It cleans the
	// manifest record by record, writes it, and then rebuilds Manifest.plist and Status.plist as
	// needed.
	public void validateBackupForRestore() {
		Thread mbdbThread = new Thread(new Runnable() {
			public void run() {
				BufferedWriter bos = null;
				try {
					// The history file lists removed records one per line; if it cannot be
					// created, bos stays null. The suffix has no dot, so the temp file name simply
					// ends in txt.
					repairHistoryFile = File.createTempFile("dbr", "txt");
					repairHistoryFile.deleteOnExit();
					bos = new BufferedWriter(new OutputStreamWriter(FileUtils.openOutputStream(repairHistoryFile)));
				} catch (Exception e) {
					repairHistoryFile = null;
					bos = null;
				}

				PrintStream pw = CopyCache.openLoggingWriterFromFolder(cleaningBackup);
				writeRepairLog(pw, cleaningBackup.getName());
				updateProgressBar(0.1);

				// Reading the manifest prompts for a password when the newer encrypted format
				// needs one.
				MBDB oldMBDB = ManifestDBLocked.readBackupManifestForceLoopPassword(cleaningBackup, "For encrypted backups made with iOS 10.2+, the\nbackup password is required for completing repairs.\nPlease enter your backup password.");

				updateProgressBar(0.3);
				
				writeRepairLog(pw, "validation starting" + (oldMBDB == null ? null
						: oldMBDB.getRecordCount()));
				
				// Loop progress maps onto 40%–95% of the bar; halfway through the records gives
				// 0.5*0.55+0.4 = 67.5%.
				double percentForMBDB = 0.55;
				
				// No manifest means the repaired folder is gone. A dialog explains this, and the
				// flow restarts at the welcome page.
				if (oldMBDB == null) {
					JOptionPane.showMessageDialog(null, "We've detected that you deleted the repaired backup mid-repair.\nWe'll start the repair process over from the beginning.", "Repaired Backup Disappeared!", JOptionPane.ERROR_MESSAGE);
					mainThreadGoToUrl(getInitialURL());
					return;
				}
				
				double total = oldMBDB.getRecordCount();
				double previousDecimal = 0.0;

				boolean isEncrypted = EncryptionReader
						.isBackupEncrypted(cleaningBackup);

				boolean fixLengthHash = true;

				long totalBackupSpace = 0;
				
				NSDictionary appDomains = null;

				boolean doAppDomainCheck = appDomains != null;

				HashSet<Long> idents = oldMBDB.getUsedIdents();

				// A record the keyboard settings need is added before the pass if it is missing.
				MBDB.Record needsAdded = oldMBDB.computeNeededKeyboardDirectories();
				if (needsAdded != null) {
					oldMBDB.addFakeRecord(needsAdded, idents);
					writeRepairLog(pw, "added settings");
				}

				boolean loggedInternalFlags = false;
				
				// Records are removed in place. Each removal steps rNum back so the loop increment
				// revisits the same index, and the count is re-read on every pass. continue outer
				// moves to the next record from inside the duplicate search.
				outer: for (int rNum = 0; rNum < oldMBDB.getRecordCount(); rNum++) {
					MBDB.Record r = oldMBDB.get(rNum);
					// Internal upload flags are stripped before any other check, even from records
					// removed later; only the first occurrence is logged.
					if (CHECK_UPLOAD_INTERNAL_FLAGS && r.hasInternalUploadFlags()) {
						r.stripInternalUploadFlags();
						if (!loggedInternalFlags) {
							writeRepairLog(pw, "at least one internal flags");
							loggedInternalFlags = true;
						}
					}
					if (r instanceof ManifestDB.EmptyRecord) {
						// keep this file
					} else if (!r.hasValidFilename()) {
						oldMBDB.remove(rNum);
						rNum--;
						writeRepairLog(pw, "remove long");
					} else if (r.isKnownSpuriousSystemFile()) {
						oldMBDB.remove(rNum);
						rNum--;
						writeRepairLog(pw, "remove spurious");
					} else {
						// Invalid file properties are removed from the record, and the record
						// itself is kept.
						if (r.hasInvalidFileProperties()) {
							r.removeProperties();
							writeRepairLog(pw, "file props");
						}
						if (appDomains != null) {
							String theDomain = r.getAppOrGroupDomain();
							if (theDomain != null
									&& !appDomains.containsKey(theDomain)) {
								System.out
										.println("removing domain check entry: "
												+ r.domain
												+ "--"
												+ r.path);
								oldMBDB.remove(rNum);
								rNum--;
								writeRepairLog(pw, "remove via manifest");
								continue;
							}
						}
						// Later records with the same domain and path are duplicates. For a
						// flagged directory, the later copy is removed and the search repeats. For
						// a file, this earlier record is removed so the later one survives. With
						// file entries at 3 and 9, entry 3 goes, and the entry from 9 is checked
						// when the loop reaches it.
						if (CHECK_DUPLICATE_ENTRIES) {
							boolean doneWithThisRecord = false;
							while (true) { // might have multiple duplicates
								int dupIndex = oldMBDB.findRecordIndexStartingAt(
										r.domain, r.path, rNum + 1);
								if (dupIndex >= 0) {
									writeRepairLog(pw, "duplicates");
									if (r.isFlaggedDirectory()) {
										System.out
												.println("For directory, removed duplicate later index: "
														+ dupIndex
														+ " we are at: "
														+ rNum);
										// directory: remove the later
										// duplicate and look again from
										// the same record
										oldMBDB.remove(dupIndex);
										continue;
									} else {
										// file: remove this record and
										// move on to the next one
										System.out
												.println("For file, removed duplicate entry, this one: "
														+ rNum
														+ " duplicate is at: "
														+ dupIndex);
										oldMBDB.remove(rNum);
										rNum--;
										doneWithThisRecord = true;
									}
								}
								if (doneWithThisRecord) {
									continue outer;
								}
								break;
							}
						}
						
						// A record that shares its identifier with a later record gets a new,
						// unused identifier.
						if (CHECK_DUPLICATE_IDS && oldMBDB.hasDuplicateIdentifiers(r, rNum + 1)) {
							r.setInode(MBDB.getUnusedIdent(idents));
							writeRepairLog(pw, "idents");
						}

						if (r.isBackedUpFile()) {
							File f = new File(cleaningBackup + File.separator
									+ r.backupLocation());
							// In an encrypted backup, a file without a key is written to the
							// history with an 'ne*' prefix and removed.
							if (isEncrypted && r.hasEncryptionKey() == false) {
								try {
									bos.write("ne*");
									bos.write(r.backupLocation());
									if (r.domain != null) {
										bos.write(",");
										bos.write(r.domain);
									}
									if (r.path != null) {
										bos.write(",");
										bos.write(r.path);
									}
									bos.write("\n");
								} catch (Throwable e) {
								}
								oldMBDB.remove(rNum);
								rNum--;
								writeRepairLog(pw, "missing keys");
								continue outer;
							} else {
								// A file missing from the repaired folder is removed and written
								// to the history as location,domain,path. There is no continue, so
								// the checks below still run, but they skip the missing file.
								if (!f.exists()) {
									writeRepairLog(pw, "not exists " + r.domain);
									oldMBDB.remove(rNum);
									rNum--;
									try {
										if (bos != null) {
											bos.write(r.backupLocation());
											if (r.domain != null) {
												bos.write(",");
												bos.write(r.domain);
											}
											if (r.path != null) {
												bos.write(",");
												bos.write(r.path);
											}
											bos.write("\n");
										}
									} catch (Throwable e) {
									}
								}
							}

							// For files that exist, the data hash and length are recomputed from
							// the repaired file so the manifest matches it. A hash read error
							// removes the record; any other error aborts the pass.
							if (f.exists() && fixLengthHash) {
								try {
									r.updateDataHash(cleaningBackup);
								} catch (IOException ioe) {
									oldMBDB.remove(rNum);
									rNum--;
									writeRepairLog(pw, "datahash failure");
									continue outer;
								} catch (Exception e) {
									throw new RuntimeException(e);
								}
								long newSize = f.length();
								r.length = BigInteger.valueOf(newSize);
								totalBackupSpace += newSize;
							}

							// With MBDB.FIX_USER set, a user id of 0 or below is replaced with
							// 501.
							if (f.exists() && MBDB.FIX_USER && r.user <= 0) {
								r.user = 501;
								writeRepairLog(pw, "fix invalid user");
							}

						}
						double throughMBDB = rNum / total;
						// The bar is updated only once more than one percent of the records has
						// passed since the last update.
						if (throughMBDB - previousDecimal > 0.01) {
							previousDecimal = throughMBDB;
							updateProgressBar(throughMBDB * percentForMBDB + 0.4);
						}
					}
				}
				if (bos != null) {
					IOUtils.closeQuietly(bos);
				}

				// exportMBDB replaces the manifest in the repaired folder before the plist steps
				// run.
				exportMBDB(oldMBDB, pw);
				
				createManifestPlistIfNeeded(oldMBDB, pw);

				adjustStatusPlist(cleaningBackup, pw);

				updateProgressBar(1.0);
				
				// The restore page switches to repaired wording, and its finish and help buttons
				// are enabled.
				mainThreadBrowserExec("$('.verb-past').text('repaired'); $('.verb-past-cap').text('Repaired'); $('#what-if').hide(); $('#restore-itunes-select').attr('src', 'restore_itunes_select_repair.png'); $('#restore-itunes-select').attr('srcset', 'restore_itunes_select_repair-2x.png 2x'); $('#finished').attr('href', 'repair_finished.html'); $('#finished').removeAttr('disabled'); $('#more_help').removeAttr('disabled');");
				
				mainThreadBrowserExec("$('#restitle').text('Time to Restore!');");
				
				if (Util.IS_MAC) {
					// On macOS 10.15 or later the restore instructions name Finder.
					if (Util.compareVersionStrings(System.getProperty("os.version"), "10.15.0") >= 0) {
						mainThreadBrowserExec("$('.itunes_catalina').text('Finder');");
					}
				}

				mainThreadBrowserExec("$('#validating').hide(); $('#restore_instructions').show();");
				
				writeRepairLog(pw, "validation finished " + (oldMBDB == null ? null : oldMBDB.getRecordCount()));

				try {
					writeRepairLog(pw, "Free: " + cleaningBackup.getUsableSpace());
				} catch (Throwable e) {}
				try {
					writeRepairLog(pw, "Backup: " + totalBackupSpace);
				} catch (Throwable e) {}
				
				pw.close();
				
			}
		});
		mbdbThread.start();
	}
	
	// Maps a build id or product version to the version string written into the backup's plists. A
	// known build id wins, and pv is consulted only when bid is null, so an unknown build id
	// yields null. Matching ignores case: '16g102' gives '12.4'; with bid null, pv '12.4.1' also
	// gives '12.4'. A null result means the value is left alone.
	private static String getProductVersion(String bid, String pv) {
		if (bid != null) {
			if (bid.equalsIgnoreCase("14D10") || bid.equalsIgnoreCase("14D15")
					|| bid.equalsIgnoreCase("14D23")
					|| bid.equalsIgnoreCase("14D27")) {
				return "10.2";
			} else if (bid.equalsIgnoreCase("14E304")
					|| bid.equalsIgnoreCase("14F5065b")
					|| bid.equalsIgnoreCase("14F5075a")
					|| bid.equalsIgnoreCase("14F5080a")
					|| bid.equalsIgnoreCase("14F5086a")
					|| bid.equalsIgnoreCase("14F5089a")
					|| bid.equalsIgnoreCase("14F89")
					|| bid.equalsIgnoreCase("14F90")
					|| bid.equalsIgnoreCase("14F91")
					|| bid.equalsIgnoreCase("14G5028a")
					|| bid.equalsIgnoreCase("14G5037b")
					|| bid.equalsIgnoreCase("14G5047a")
					|| bid.equalsIgnoreCase("14G5053a")
					|| bid.equalsIgnoreCase("14G5057a")
					|| bid.equalsIgnoreCase("14G57")
					|| bid.equalsIgnoreCase("14G58")
					|| bid.equalsIgnoreCase("14G60")) {
				return "10.3";
			} else if (bid.equalsIgnoreCase("15A402")
					|| bid.equalsIgnoreCase("15A403")
					|| bid.equalsIgnoreCase("15A421")
					|| bid.equalsIgnoreCase("15A432")) {
				// With MBDB.betaStepDown11to10 set, these builds are reported as 10.3 instead.
				if (MBDB.betaStepDown11to10) {
					return "10.3";
				}
				return "11.0";
			} else if (bid.equalsIgnoreCase("15B5066f")
					|| bid.equalsIgnoreCase("15B5078e")
					|| bid.equalsIgnoreCase("15B5086a")
					|| bid.equalsIgnoreCase("15B92")
					|| bid.equalsIgnoreCase("15B93")
					|| bid.equalsIgnoreCase("15B101")
					|| bid.equalsIgnoreCase("15B150")
					|| bid.equalsIgnoreCase("15B202")) {
				if (MBDB.betaStepDown11to10) {
					return "10.3";
				}
				return "11.0";
			} else if (bid.equalsIgnoreCase("15C5092b") ||
					bid.equalsIgnoreCase("15C5097d")
					|| bid.equalsIgnoreCase("15C5107a") ||
					bid.equalsIgnoreCase("15C5110b") ||
					bid.equalsIgnoreCase("15C5111a")) {
				if (MBDB.betaStepDown11to10) {
					return "10.3";
				}
				// For this group of builds the result depends on the software kind: REPAIR gets
				// 11.0, every other kind gets 11.2.
				if (Kind.softwareKind == Kind.SoftwareKind.REPAIR) {
					return "11.0";
				} else {
					return "11.2";
				}
			} else if (bid.equalsIgnoreCase("15C153")
					|| bid.equalsIgnoreCase("15D5037e")
					|| bid.equalsIgnoreCase("15D5046b")
					|| bid.equalsIgnoreCase("15D5049a")
					|| bid.equalsIgnoreCase("15D5054a")
					|| bid.equalsIgnoreCase("15D5057a")
					|| bid.equalsIgnoreCase("15D5059a")
					|| bid.equalsIgnoreCase("15D60")
					|| bid.equalsIgnoreCase("15C202")
					|| bid.equalsIgnoreCase("15D100")) {
				if (MBDB.betaStepDown11to10) {
					return "10.3";
				}
				return "11.2";
			} else if (MBDB.STEP_DOWN_11_3_BETA && (bid.equalsIgnoreCase("15E5189f")
					|| bid.equalsIgnoreCase("15E5178f")
					|| bid.equalsIgnoreCase("15E5167f")
					|| bid.equalsIgnoreCase("15E5201e")
					|| bid.equalsIgnoreCase("15E5211a")
					|| bid.equalsIgnoreCase("15E5216a")))
			{
				// With MBDB.STEP_DOWN_11_3_BETA set, these builds are reported as 11.2.6.
				return "11.2.6";
			} else if (bid.equalsIgnoreCase("15E216")
					|| bid.equalsIgnoreCase("15E218")
					|| bid.equalsIgnoreCase("15E302"))
			{
				return "11.3";
			} else if (bid.equalsIgnoreCase("15F5037c")
					|| bid.equalsIgnoreCase("15F5049c")
					|| bid.equalsIgnoreCase("15F5077a")
					|| bid.equalsIgnoreCase("15F5079a")
					|| bid.equalsIgnoreCase("15G5054c")
					|| bid.equalsIgnoreCase("15G5063b")
					|| bid.equalsIgnoreCase("15G5072a")
					|| bid.equalsIgnoreCase("15G5074a")
					|| bid.equalsIgnoreCase("15F79")
					|| bid.equalsIgnoreCase("15G77")) {
				return "11.4";
			} else if (bid.equalsIgnoreCase("16A5288q")
					|| bid.equalsIgnoreCase("16A5308e")
					|| bid.equalsIgnoreCase("16A5345f")
					|| bid.equalsIgnoreCase("16A5354b")
					|| bid.equalsIgnoreCase("16A5357b")
					|| bid.equalsIgnoreCase("16A366")
					|| bid.equalsIgnoreCase("16A404")
					|| bid.equalsIgnoreCase("16A405")) {
				return "12.0";
			} else if (bid.equalsIgnoreCase("16B5059d")
					|| bid.equalsIgnoreCase("16B5077c")
					|| bid.equalsIgnoreCase("16C5036c")
					|| bid.equalsIgnoreCase("16C5043b")
					|| bid.equalsIgnoreCase("16C5050a")
					|| bid.equalsIgnoreCase("16C50")
					|| bid.equalsIgnoreCase("16D5024a")
					|| bid.equalsIgnoreCase("16C101")
					|| bid.equalsIgnoreCase("16C104")
					|| bid.equalsIgnoreCase("16D5032a")
					|| bid.equalsIgnoreCase("16D5037a")
					|| bid.equalsIgnoreCase("16D5039a")
					|| bid.equalsIgnoreCase("16D39")
					|| bid.equalsIgnoreCase("16D40")
					|| bid.equalsIgnoreCase("16D57")) {
				return "12.1";
			} else if (bid.equalsIgnoreCase("16E5181f")
					|| bid.equalsIgnoreCase("16E5191d")
					|| bid.equalsIgnoreCase("16E5201e")
					|| bid.equalsIgnoreCase("16E5212f")
					|| bid.equalsIgnoreCase("16E5223a")
					|| bid.equalsIgnoreCase("16E5227a")
					|| bid.equalsIgnoreCase("16E227")) {
				return "12.2";
			} else if (bid.equalsIgnoreCase("16F5117h")
					|| bid.equalsIgnoreCase("16F5129d")
					|| bid.equalsIgnoreCase("16M5139a")
					|| bid.equalsIgnoreCase("16F5148a")
					|| bid.equalsIgnoreCase("16F5155a")
					|| bid.equalsIgnoreCase("16F156")
					|| bid.equalsIgnoreCase("16F203")
					|| bid.equalsIgnoreCase("16F250")) {
				return "12.3";
			} else if (bid.equalsIgnoreCase("16G5027g")
					|| bid.equalsIgnoreCase("16G5027i")
					|| bid.equalsIgnoreCase("16G5038d")
					|| bid.equalsIgnoreCase("16G5046d")
					|| bid.equalsIgnoreCase("16G5056d")
					|| bid.equalsIgnoreCase("16G102")
					|| bid.equalsIgnoreCase("16G114")
					|| bid.equalsIgnoreCase("16G130")
					|| bid.equalsIgnoreCase("16G140")
					|| bid.equalsIgnoreCase("16G161")) {
				return "12.4";
			} else if (bid.equalsIgnoreCase("17A854")
					|| bid.equalsIgnoreCase("17A860")
					|| bid.equalsIgnoreCase("17A861")
					|| bid.equalsIgnoreCase("17A878")) {
				return "13.1";
			} else if (bid.equalsIgnoreCase("17B102")) {
				return "13.2";
			} else if (bid.equalsIgnoreCase("17D5026c")
					|| bid.equalsIgnoreCase("17D5044a")
					|| bid.equalsIgnoreCase("17D5050a")
					|| bid.equalsIgnoreCase("17D50")) {
				return "13.3";
			} 
		} else if (pv != null) {
			// Product versions match by prefix, so 11.0.x and 11.1.x both become 11.0, or 10.3
			// when betaStepDown11to10 is set.
			if (pv.startsWith("11.0") || pv.startsWith("11.1")) {
				if (MBDB.betaStepDown11to10) {
					return "10.3";
				}
				return "11.0";
			} else if (pv.startsWith("11.2")) {
				if (MBDB.betaStepDown11to10) {
					return "10.3";
				}
				return "11.2";
			} else if (pv.startsWith("11.3")) {
				if (MBDB.STEP_DOWN_11_3_BETA) {
					return "11.2.6";
				}
				return "11.3";
			} else if (pv.startsWith("11.4")) {
				return "11.4";
			} else if (pv.startsWith("12.0")) {
				return "12.0";
			} else if (pv.startsWith("12.1")) {
				return "12.1";
			} else if (pv.startsWith("12.2")) {
				return "12.2";
			} else if (pv.startsWith("12.3")) {
				return "12.3";
			} else if (pv.startsWith("12.4")) {
				return "12.4";
			} else if (pv.startsWith("13.0")) {
				return "13.0";
			} else if (pv.startsWith("13.1")) {
				return "13.1";
			} else if (pv.startsWith("13.2")) {
				return "13.2";
			} else if (pv.startsWith("13.3")) {
				return "13.3";
			} else if (pv.startsWith("13.4")) {
				return "13.4";
			}
		}

		
		// Unknown builds and versions return null.
		return null;
	}

	// Rewrites Lockdown/ProductVersion in a manifest plist from its BuildVersion or
	// ProductVersion. It returns true whenever a mapped value was written, even an unchanged one,
	// and false when Lockdown is missing, nothing maps, or anything throws.
	public static boolean updateManifestProductVersion(NSDictionary plist,
			PrintStream pw) {
		try {
			NSDictionary lockdown = (NSDictionary) plist.get("Lockdown");
			if (lockdown == null)
				return false;

			NSString buildid = (NSString) lockdown.get("BuildVersion");
			String bid = buildid == null ? null : buildid.toString();
			NSString productVersion = (NSString) lockdown.get("ProductVersion");			
			String pv = productVersion == null ? null : productVersion.toString();

			if (pw != null)
				if (bid != null)
					writeRepairLog(pw, "pvb manifest "+bid);
				else
					writeRepairLog(pw, "pv manifest "+pv);
			String newPV = getProductVersion(bid, pv);
			if (newPV == null) {
				return false;
			}
			lockdown.put("ProductVersion", newPV);
			return true;
		} catch (Throwable t) {
			if (pw != null)
				writeRepairLog(pw, "exception pv manifest");
			return false;
		}
	}

	// The two-argument form injects no manifest key.
	private void createManifestPlistIfNeeded(MBDB cleaningMBDB, PrintStream pw) {
		createManifestPlistIfNeeded(cleaningMBDB, pw, null);
	}

	// Makes sure the repaired folder has a usable Manifest.plist. A missing one is copied from the
	// original's Snapshot folder; a parseable, non-empty one is patched and saved only if
	// something changed; otherwise a new one is built from scratch.
	private void createManifestPlistIfNeeded(MBDB cleaningMBDB, PrintStream pw, byte[] manifestKeyInject) {
		try {
			File manifest = new File(cleaningBackup, "Manifest.plist");
			if (!manifest.exists()) {
				writeRepairLog(pw, "cleaned backup missing manifestpl");
				File sManifest = new File(workingBackup, "Snapshot/Manifest.plist");
				if (sManifest.exists()) {
					PDB.copyFile(sManifest, manifest);
					writeRepairLog(pw, "using snapshot manifestpl");
				}
			}
			if (manifest.exists()) {
				try {
					NSDictionary manifestPlist = ManifestPLReader.parseManifest(manifest);
					if (manifestPlist == null || manifestPlist.count() <= 0) {
						// couldn't parse or empty
					} else {
						boolean needsSave = false;
						// A manifest marked as reconstructed asks for the password once more so
						// the real keybag can be stored. It also gets a synthesized Lockdown
						// dictionary with constant device values, using the working UDID when
						// known and a constant identifier otherwise.
						if (manifestPlist.containsKey(ManifestPLReader.MANIFEST_RECONSTRUCTED_KEY)) {
							writeRepairLog(pw, "Manifest Reconstructed");
							org.apache.commons.lang3.tuple.Pair<Keybag, Boolean> kp = EncryptionReader.getKeybagFromFile(manifestPlist, "Need password one more time", "", false, new Date(), cleaningBackup);
							if (kp.getLeft() != null) {
								Keybag maybeKeybag = kp.getLeft();
								manifestPlist.put("BackupKeyBag", new NSData(maybeKeybag.blobForWrite));
								needsSave = true;
							}
							
							NSDictionary lockdownDict;
					        NSDictionary wifiLockdown;
							lockdownDict = new NSDictionary();
							lockdownDict.put("com.apple.MobileDeviceCrashCopy", new NSDictionary());
							lockdownDict.put("com.apple.TerminalFlashr", new NSDictionary());
							lockdownDict.put("com.apple.mobile.data_sync", new NSDictionary());
							lockdownDict.put("com.apple.Accessibility", new NSDictionary());
							lockdownDict.put("ProductVersion", new NSString("8.0.2"));
							lockdownDict.put("ProductType", new NSString("iPhone7,1"));
							lockdownDict.put("BuildVersion", new NSString("12A405"));
							lockdownDict.put("com.apple.mobile.iTunes.accessories", new NSDictionary());
							wifiLockdown = new NSDictionary();
							wifiLockdown.put("EnableWifiConnections", new NSNumber("YES"));
							lockdownDict.put("com.apple.mobile.wireless_lockdown", wifiLockdown);
							if (workingDeviceUDID != null) {
								lockdownDict.put("UniqueDeviceID", workingDeviceUDID);	
							} else {
								lockdownDict.put("UniqueDeviceID", "7b870f23a1a24f446b7e2b8a049885133b473ad5");
							}
							lockdownDict.put("SerialNumber", "FK1NDJEHG5QJ");
							lockdownDict.put("DeviceName", "iOS Device");
							
							manifestPlist.put("Lockdown", lockdownDict);
							
							needsSave = true;
						}
						
						writeRepairLog(pw, "manifest sd version: "+manifestPlist.get("SystemDomainsVersion"));
						writeRepairLog(pw, "manifest    version: "+manifestPlist.get("Version"));
						if (manifestKeyInject != null) {
							writeRepairLog(pw, "manifest key inject");
							manifestPlist.put("ManifestKey", manifestKeyInject);
							needsSave = true;							
						}
						if (manifestPlist.get("SystemDomainsVersion") == null) {
							manifestPlist.put("SystemDomainsVersion", "24.0");
						}
						// Each helper returns whether it changed the dictionary, and the results
						// are ORed into needsSave.
						needsSave |= updateManifestProductVersion(manifestPlist, pw);
						// Both beta step-down flags force the same older version pair.
						if (MBDB.iOSBetaStepDown) {
							manifestPlist.put("SystemDomainsVersion", "24.0");
							manifestPlist.put("Version", "9.1");
							needsSave = true;
						}
						if (MBDB.betaStepDown93to92) {
							manifestPlist.put("SystemDomainsVersion", "24.0");
							manifestPlist.put("Version", "9.1");
							needsSave = true;
						}
						// insertDomains adds Applications entries for every app and group domain
						// in the manifest.
						needsSave |= insertDomains(manifestPlist, pw, cleaningMBDB);
						if (needsSave) {
							PropertyListParser.saveAsBinary(manifestPlist, manifest);
						}
						return;
					}
				} catch (Throwable t) {
					// exception reading manifest file - will rebuild
				}
			}
			// Reached when no Manifest.plist exists or the existing one could not be used. The
			// version pair depends on the manifest database type, and the optional key is stored
			// only for the newer type.
			writeRepairLog(pw, "reconstruct manifest pl");
			NSDictionary manifestDict = new NSDictionary();
			if (cleaningMBDB instanceof ManifestDB) {
				manifestDict.put("Version", "10.0");
				manifestDict.put("SystemDomainsVersion", "24.0");
				if (manifestKeyInject != null) {
					writeRepairLog(pw, "manifest key inject");
					manifestDict.put("ManifestKey", manifestKeyInject);
				}
			} else {
				manifestDict.put("Version", "9.1");
				manifestDict.put("SystemDomainsVersion", "22.0");
			}
			manifestDict.put("IsEncrypted", new NSNumber("NO"));
			manifestDict.put("Date", new NSDate(new Date()));
			manifestDict.put("WasPasscodeSet", new NSNumber("NO"));
			// A constant keybag blob embedded in the code is stored here, alongside NO for
			// encryption and passcode and the current date.
			manifestDict.put("BackupKeyBag",
					new NSData("VkVSUwAAAAQAAAADVFlQRQAAAAQAAAABVVVJRAAAABCgE8BsVGJArrGymaFZ5AHkSE1DSwAAACgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAV1JBUAAAAAQAAAAAU0FMVAAAABTlVnx2cYtxLggYAl51Ne2GQn2BTklURVIAAAAEAAAnEFVVSUQAAAAQiFfNEAl0RxmQml3x61lmlkNMQVMAAAAEAAAAC1dSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAo6Cp+WnwYbE+8LKqlX1u+avWsE40yQHuDBrPbm/4F4N64/IQsfkn69lVVSUQAAAAQ/+5Vqy+0RcSumkPuGePenENMQVMAAAAEAAAACldSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAoofdQyYO4H3eWj7YvrqUuqGn+V475gSc3CYA3dI2cqnge1OCLW9par1VVSUQAAAAQ6SlTlFo3S5KVwUCDRhDFCkNMQVMAAAAEAAAACVdSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAo9u6x04r5y4+ASz8KbvrPOQ7ygw0zY+ZGvQePf2NXdxSofMwXGVFmplVVSUQAAAAQ9d4eCNllSuqi5/SFzL73mkNMQVMAAAAEAAAACFdSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAoDoCj0rjRwhQSPDav3bbMXMnMqogEoAO4cCod/YYVLRrWUYcDtPMzpFVVSUQAAAAQlVrhyPobSJy/8WCbHOs0AUNMQVMAAAAEAAAAB1dSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAo5w/+KVwJXTUku1ysaseToUcLHIgVyttvW65OkwiAHeAuIdKnTzulp1VVSUQAAAAQbLLM5tREQkSTBx22/6n1vENMQVMAAAAEAAAABldSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAoKhDfZEIRyQCI/hLuToH7D8dI9fw0i+5hXJzqXUsfusEEf3XhQZRdKVVVSUQAAAAQQ7EheP3pSN6QHuxxSj7TPkNMQVMAAAAEAAAABVdSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAolznUwzqkkEw2klrQthw7XkhOoV63LhNNxWouKI+EmClPrvZP2Vs3TFVVSUQAAAAQDvGk/XT1TYmXRis9dhPlcENMQVMAAAAEAAAABFdSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAo1AqCOGkg/K/zpgNvug7tyEKkQfbtHsrqG2Q4yHxaDeTHklwzPynr31VVSUQAAAAQouH9Kc8qSTif2CC41GDqgENMQVMAAAAEAAAAA1dSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAoDFiI5ltqDfbZ3X/3l5CMcDGZeeyjZmihaPvYj5YVSb7XWt0IryVvwFVVSUQAAAAQUzSCjpXnTrOmpKhbTnkUZkNMQVMAAAAEAAAAAldSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAomVu/fpjTTkEjsj4GsmflgT9icDY7CfyvLAFbyqNto9frDR2+xGXjV1VVSUQAAAAQmt8J1HhFRP2bpLOfY0r/7UNMQVMAAAAEAAAAAVdSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAoLzC8LTrur6Uk1U0U25xxE3/qPz1Gg2nDZK2Beh+Vj7Gi84/scwNYwg=="));
			NSDictionary lockdownDict;
	        NSDictionary wifiLockdown;
			lockdownDict = new NSDictionary();
			lockdownDict.put("com.apple.MobileDeviceCrashCopy", new NSDictionary());
			lockdownDict.put("com.apple.TerminalFlashr", new NSDictionary());
			lockdownDict.put("com.apple.mobile.data_sync", new NSDictionary());
			lockdownDict.put("com.apple.Accessibility", new NSDictionary());
			lockdownDict.put("ProductVersion", new NSString("8.0.2"));
			lockdownDict.put("ProductType", new NSString("iPhone7,1"));
			lockdownDict.put("BuildVersion", new NSString("12A405"));
			lockdownDict.put("com.apple.mobile.iTunes.accessories", new NSDictionary());
			wifiLockdown = new NSDictionary();
			wifiLockdown.put("EnableWifiConnections", new NSNumber("YES"));
			lockdownDict.put("com.apple.mobile.wireless_lockdown", wifiLockdown);
			// In this branch the working UDID is used only when it is exactly 40 characters long;
			// otherwise the constant identifier is stored.
			if (workingDeviceUDID != null && workingDeviceUDID.length() == 40) {
				lockdownDict.put("UniqueDeviceID", workingDeviceUDID);	
			} else {
				lockdownDict.put("UniqueDeviceID", "7b870f23a1a24f446b7e2b8a049885133b473ad5");
			}
			lockdownDict.put("SerialNumber", "FK1NDJEHG5QJ");
			lockdownDict.put("DeviceName", "iOS Device");

			manifestDict.put("Lockdown", lockdownDict);

			// getBackupApps(null) returns an empty dictionary, so insertDomains fills Applications
			// entirely.
			NSDictionary appList = getBackupApps(null);
			manifestDict.put("Applications", appList);
			insertDomains(manifestDict, pw, cleaningMBDB);
			PropertyListParser.saveAsBinary(manifestDict, manifest);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void updateProgressBar(double asDecimal) {
		// asDecimal is a fraction from 0 to 1; 0.3 gives a width of 30%.
		mainThreadBrowserExec("$('#loading_bar').css('width', '"+(asDecimal*100)+"%');");
	}

	// Marks a backup's Status.plist as a finished snapshot in the new state. An existing,
	// parseable file is updated in place. If the file is missing or anything fails, a new one is
	// written with constant version and UUID values, the current date and IsFullBackup set to
	// false.
	protected static void adjustStatusPlist(File backupFolder, PrintStream pw) {
		File status = new File(backupFolder, "Status.plist");
		try {
			if (status != null && status.exists()) {
				NSDictionary statusDict = (NSDictionary) PropertyListParser.parse(status);
				if (statusDict != null) {
					writeRepairLog(pw, "updating existing status version: "+statusDict.get("Version"));
					statusDict.put("SnapshotState", "finished");
					statusDict.put("BackupState", "new");
					PropertyListParser.saveAsBinary(statusDict, status);
					return;
				}
			}
		}
		catch (Exception e) { }


		try {
			writeRepairLog(pw, "rebuilding status");
			NSDictionary statusDict = new NSDictionary();
			statusDict.put("SnapshotState", "finished");
			statusDict.put("Version", "2.4");
			statusDict.put("IsFullBackup", new NSNumber(false));
			statusDict.put("UUID", "7CA15634-D003-4139-BF71-59ECC357DA71");
			statusDict.put("Date", new NSDate(new Date()));
			statusDict.put("BackupState", "new");
			PropertyListParser.saveAsBinary(statusDict, status);
			return;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}


	}

	// Minimal Info.plist, used when none exists or the existing one cannot be parsed.
	private static NSDictionary createNewInfoPlist() {
		NSDictionary infoDict = new NSDictionary();
		infoDict.put("Device Name", "Backup");
		infoDict.put("Product Type", "iPhone");
		infoDict.put("Product Version", "1");
		return infoDict;
	}

	// Gets a writable Info.plist in the repaired folder, writing a minimal XML one when the copy
	// cache has none, then applies the repaired prefix.
	private static void adjustInfoPlist(boolean trial, File backupFolder, CopyCache copyCache, PrintStream pw) {
		try {			
			File info = copyCache.copyForWriteIfNeeded("Info.plist");
			if (info == null || !info.exists()) {
				writeRepairLog(pw, "reconstructing info");
				// no usable Info.plist: write a fresh one into the new backup folder
				File newBkFolder = copyCache.getNewBKFolder();
				try {
					NSDictionary infoDict = createNewInfoPlist();
					info = new File(newBkFolder, "Info.plist");
					PropertyListParser.saveAsXML(infoDict, info);
				} catch (IOException noRoomOrDeleted) {
					// A write failure is turned into CrashReporter's exception for low disk space
					// or a deleted folder.
					throw CrashReporter.getSpaceOrDeletedException(noRoomOrDeleted, newBkFolder);					
				}
			}
			String prefix = "Decipher Repaired";
			adjustInfoPlist(trial, info, prefix, pw);
			return;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Applies the same mapping as updateManifestProductVersion to Info.plist's Build Version and
	// Product Version keys; a null result leaves the key unchanged.
	public static void updateInfoProductVersion(NSDictionary infoDict,
			PrintStream pw) {
		NSString buildid = (NSString) infoDict.get("Build Version");
		NSString productVersion = (NSString) infoDict.get("Product Version");
		String bid = buildid == null ? null : buildid.toString();
		String pv = productVersion == null ? null : productVersion.toString();
		if (pw != null)
			if (bid != null)
				writeRepairLog(pw, "build: "+bid);
			else
				writeRepairLog(pw, "info pv: "+productVersion);
		String newPV = getProductVersion(bid, pv);
		if (newPV != null) {
			infoDict.put("Product Version", newPV);
		}
	}

	// Prefixes the device name, sets the backup date to now and settles the product version, then
	// saves the plist as XML. An unparseable file is replaced by a minimal one.
	private static void adjustInfoPlist(boolean trial, File info, String prefix, PrintStream pw) {
		try {
			NSDictionary infoDict;

			try {
				infoDict = (NSDictionary) PropertyListParser.parse(info);
			} catch (Exception e) {
				// the file is unparsable - make a new one
				infoDict = createNewInfoPlist();
			}
			String displayName = null;

			NSString nsname = (NSString)infoDict.objectForKey("Device Name");
			if (nsname != null) {
				displayName = nsname.toString();         	 
			}
			else {
				displayName = "Device";                 	 
			}
			Date now = new Date();

			// Both Display Name and Device Name get the prefix, so the backup list heading and the
			// selection link both show it. 'Phone' becomes '<prefix> Phone', and a missing name
			// becomes '<prefix> Device'.
			displayName = prefix + " " + displayName;
			infoDict.put("Display Name", new NSString(displayName));
			infoDict.put("Device Name", new NSString(displayName));        
			// Setting the date to now keeps the repaired copy clear of the backup list's age
			// warning for the next hour.
			infoDict.put("Last Backup Date", new NSDate(now));

			// Order matters: the beta flags set 9.1, the build-id mapping may then replace it, and
			// betaStepDown11to10 overrides everything last.
			if (MBDB.iOSBetaStepDown)
				infoDict.put("Product Version", "9.1");
			
			if (MBDB.betaStepDown93to92)
				infoDict.put("Product Version", "9.1");
			
			NSObject version = infoDict.get("Product Version");
			if ( version != null) {        
				writeRepairLog(pw, "version: "+version);
			} else {
				writeRepairLog(pw, "null version");
			}


			updateInfoProductVersion(infoDict, pw);
			
			if (MBDB.betaStepDown11to10)
				infoDict.put("Product Version", "10.3");

			PropertyListParser.saveAsXML(infoDict, info);
			return;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Creates the repaired copy as a new temporary directory next to the original and shows its
	// name on the page. It writes -1 to the marker so that an interrupted run is listed as
	// unfinished.
	protected CopyCache setupCopy() throws IOException {
		File workingBackupParent = workingBackup.getParentFile();
		cleaningBackup = Util.createTempDirectory(workingBackupParent);
		CopyCache copyCache = new CopyCache(workingBackup, cleaningBackup);
		savings = 0;
		StringBuilder sb = new StringBuilder();
		sb.append("$('#our_folder').text('");
		sb.append(cleaningBackup.getName());
		sb.append("');");
		mainThreadBrowserExec(sb.toString());
		// mark file indicating that this is a cleaned folder

		File f = new File(cleaningBackup, CLEAN_MARK_FILENAME);
		PrintStream ps = new PrintStream(f);
		ps.println(-1);
		ps.close();
		f = null; ps = null;
		return copyCache;
	}

	// Never returns null: a null result from getBackupAppsPlain becomes an empty dictionary.
	public static NSDictionary getBackupApps(File cleaningBackup) {
		NSDictionary appsRaw = getBackupAppsPlain(cleaningBackup);
		if (appsRaw == null) {
			appsRaw = new NSDictionary();
		}
		return appsRaw;
	}

	// Adds an app entry and a matching group entry to appsRaw, unless appBundle is null or already
	// present.
	private static void addBundlesToManifest(String appDir, String version, String appBundle, String groupBundle,
			NSDictionary appsRaw, PrintStream pw) {
		if (appBundle == null || appsRaw.containsKey(appBundle))
			return;
		if (pw != null)
			writeRepairLog(pw, "insert domain entries " + appBundle);
		
			NSDictionary appDict = new NSDictionary();
			appDict.put("CFBundleVersion", version);
			appDict.put("ContainerContentClass", "Data/Application");
			appDict.put("CFBundleIdentifier", appBundle);
			appDict.put("Path", appDir);
			
			NSDictionary groupDict = new NSDictionary();
			groupDict.put("CFBundleIdentifier", groupBundle);
			groupDict.put("ContainerContentClass", "Shared/AppGroup");

			appsRaw.put(appBundle, appDict);
			appsRaw.put(groupBundle, groupDict);
	}

	// Returns the Applications dictionary from a backup's manifest plist. It returns null only for
	// a null or non-directory folder, and an empty dictionary when the plist is absent, unreadable
	// or has no Applications dictionary.
	public static NSDictionary getBackupAppsPlain(File cleaningBackup) {
		try {
			if (cleaningBackup == null || !cleaningBackup.isDirectory()) {
				return null;
			}
			File manifestF = EncryptionReader.getManifestPlist(cleaningBackup);
			if (manifestF == null || !manifestF.exists()) {
				return new NSDictionary();
			}
			NSDictionary manifestPlist = ManifestPLReader.parseManifest(manifestF);
			if (manifestPlist == null) {
				return new NSDictionary();
			}
			NSObject oApps = manifestPlist.objectForKey("Applications");
			if (oApps instanceof NSDictionary) {
				return (NSDictionary)oApps;
			} else {
				return new NSDictionary();
			}
		} catch (Exception e) {
			new RuntimeException(e).printStackTrace();
		}
		return new NSDictionary();		
	}

	// Returns true when anything was added. An app domain missing from Applications gets a
	// synthesized entry whose path uses a four-digit hex counter: the first such entry gets 0000,
	// the next 0001. When the app domain is null or already present, the record's group domain is
	// added instead, if it is missing.
	private boolean insertDomains(NSDictionary manifestPlist, PrintStream pw, MBDB cleaningMBDB)
	{
		/* check all domain - folder pairs, add to Applications key if not present */
		boolean needsSaveRetVal = false;
		writeRepairLog(pw,"insert domain entries");
		final NSObject oApps = manifestPlist.objectForKey("Applications");
		NSDictionary appsRaw;
		if (oApps instanceof NSDictionary) {
			appsRaw = (NSDictionary)oApps;
		} else {
			appsRaw = new NSDictionary();
			manifestPlist.put("Applications", appsRaw);
			needsSaveRetVal = true;
		}
		int guidGen = 0;			
		for (MBDB.Record r : cleaningMBDB.getRecordList()) {
			if (!r.isAppOrGroupDomain()) continue;
			final String appDomain = r.getAppDomain();
			if (appDomain != null  &&  !appsRaw.containsKey(appDomain) ) {
				final String guid = String.format("%04x", guidGen++);
				final NSDictionary appDict = new NSDictionary();
				appDict.put("CFBundleVersion", "1.0.0");
				appDict.put("ContainerContentClass", "Data/Application");
				appDict.put("CFBundleIdentifier", appDomain);
				appDict.put("Path", "/var/containers/Bundle/Application/" + guid + "/ph.app");
				appsRaw.put(appDomain, appDict);
				writeRepairLog(pw,"Adding manifest domain: " + appDomain);
				needsSaveRetVal = true;
			} else {
				final String groupDomain = r.getGroupDomain();
				if (groupDomain != null  &&  !appsRaw.containsKey(groupDomain) ) {
					final NSDictionary groupDict = new NSDictionary();
					groupDict.put("CFBundleIdentifier", groupDomain);
					groupDict.put("ContainerContentClass", "Shared/AppGroup");
					appsRaw.put(groupDomain, groupDict);
					writeRepairLog(pw,"Adding manifest group domain: " + groupDomain);
					needsSaveRetVal = true;
				} else {
					@SuppressWarnings("unused")
					final String pluginDomain = r.getPluginDomain();
				}
			}
		}
		return needsSaveRetVal;
	}
	/* other recovery methods - reconstruct data for photos, sms, and anything else I can think of, also check mime type for sqlite and plists */
	
	private MBDB reconstructBackup(CopyCache copyCache)
	{
		// Builds a manifest for a backup whose own one is unusable. It starts from a blank
		// manifest for the original folder, seeds it with camera-roll records, writes it into the
		// new folder and returns it. It also logs whether the manifest file exists in the folder
		// and in its Snapshot subfolder.
		final PrintStream pw = copyCache.openLoggingWriter();
		writeRepairLog(pw,"reconstructing file manifest");
		final File originalBackupFolder = copyCache.getOriginalBKFolder();
		/* make the new manifest */
		final MBDB mbdb = MBDB.createBlankManifest(originalBackupFolder);
		writeRepairLog(pw,"reconstructed manifest is " + mbdb.getClass());
		final String mbdbFilename = mbdb.getProperFilename();
		try {
			writeRepairLog(pw,mbdbFilename + " exists? " + (new File(originalBackupFolder, mbdbFilename)).exists() );
			writeRepairLog(pw,mbdbFilename + " snapshot? " + (new File((new File(originalBackupFolder, "Snapshot")),mbdbFilename)).exists() );
		} catch (Exception e) {
			writeRepairLog(pw,"Error looking for original mbdbs");
		}
		final HashSet<Long> idents = mbdb.getUsedIdents();
		/* figure out if there are photos and insert records */
		insertRecordsForCameraRoll(mbdb, copyCache, idents, pw);
		/* write initial db */
		writeRepairLog(pw,"writeDB");
		mbdb.writeDB(new File(copyCache.getNewBKFolder(), mbdbFilename), pw);
		pw.close();
		return mbdb;
	}
	// Adds records for every camera-roll asset listed in the original backup's photo databases.
	// With no photo database, or one that cannot be read, BIG_IMAGE_CRAWL is set so files are
	// probed by name later. The flag is also set when all reads succeed but the original has a
	// snapshot.
	private void insertRecordsForCameraRoll(MBDB mbdb, CopyCache copyCache, HashSet<Long> idents, PrintStream pw)
	{
		//look for photos db
		final File originalBackupFolder = copyCache.getOriginalBKFolder();
		final MBDB.Record cameraRollDBRec = mbdb.newRecord("CameraRollDomain", "Media/PhotoData/Photos.sqlite");
		ArrayList<File> photoDBs = Util.findRecordsInBackup(originalBackupFolder, cameraRollDBRec);
		if (photoDBs.size() == 0) {
			writeRepairLog(pw,"no photos db, do deep photo search");
			BIG_IMAGE_CRAWL = true;  /* flag for later */	
			return;
		}
		boolean isPlain = true;
		for (File aPhotoDB : photoDBs) {
			writeRepairLog(pw,"photos db sn? " + aPhotoDB.getParentFile());
			// The && short-circuits, so once one database fails, the remaining ones are not read.
			isPlain = isPlain  &&  insertRecordsForCameraRollWork(aPhotoDB, mbdb, idents, pw);
		}
		if (isPlain) {
			if (copyCache.originalHasSnapshot()) BIG_IMAGE_CRAWL = true;  /* flag for later */	
		}
	}
	// Copies the photo database to a temp file before opening it with SQLite, then adds a record
	// for each DCIM asset without checking that its file exists. Directory 'DCIM/100APPLE' and
	// file 'IMG_0001.JPG' give 'Media/DCIM/100APPLE/IMG_0001.JPG'.
	private boolean insertRecordsForCameraRollWork(File aPhotosDB, MBDB mbdb, HashSet<Long> idents, PrintStream pw) {
		try {
			//copy it to temp
			File tempDB = File.createTempFile("photos", ".sqlite");
			tempDB.deleteOnExit();
			PDB.copyFile(aPhotosDB, tempDB);
			writeRepairLog(pw,"Count before photos insert: " + mbdb.getRecordCount());
			//set up connection
			Connection conn = SqliteJDBC.connectToDB(tempDB.getAbsolutePath());
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("select ZDIRECTORY, ZFILENAME from ZGENERICASSET");
			while (rs.next()) {
				String directory = rs.getString(1);
				String file = rs.getString(2);
				if (directory == null  ||  file == null) continue;
				if (!directory.startsWith("DCIM")) continue;
				String domain = "CameraRollDomain";
				String path = "Media/" + directory + "/" + file;
				MBDB.Record newRecord = mbdb.newRecord(domain,path);
				mbdb.addFakeRecord(newRecord,idents);
			}
			rs.close();
			stmt.close();
			conn.close();
			writeRepairLog(pw,"Count after photos insert: " + mbdb.getRecordCount());
		} catch (Exception e) {
			//no info for this
			writeRepairLog(pw,"exception in photos db, set big image crawl");
			// Any failure sets the crawl flag and reports this database as unusable.
			BIG_IMAGE_CRAWL = true;  /* flag for later */
			return false;
		}
		
		return true;
	}
	
	// Probes one roll folder for the names IMG_0000 to IMG_9998 with nine extensions, roughly
	// 90,000 checks. A path already in filteredPhotos counts as a hit without being added; a file
	// found by the copy cache is added. Returns whether there was any hit, which drives the folder
	// loops.
	public boolean searchForPhotosInRoll(String rollfolder, int aStartAt, MBDB filteredPhotos, MBDB mbdb, CopyCache copyCache, HashSet<Long> idents)
	{
		String domain = "CameraRollDomain";
		final String[] extensions = {".JPG", ".jpg", ".mp4", ".MP4", ".PNG", ".png", ".MOV", ".mov", ".HEIC"};
		final String prefix = "Media/DCIM/" + rollfolder +  "/";
		boolean foundAny = false;
		boolean shownMessage = false;
		for (int i=aStartAt; i < 9999; ++i) {
			for (int j=0; j<extensions.length; ++j) {
				final StringBuilder filename = new StringBuilder(34);
				filename.append(prefix);
				filename.append("IMG_");
				// %04d pads the number, so 42 gives 'IMG_0042'.
				filename.append(String.format("%04d", i));
				filename.append(extensions[j]);
				String path = filename.toString();
				if (filteredPhotos.findRecordIndex(domain, path) >= 0) {
					foundAny = true;
					continue;
				}
				MBDB.Record newRecord = mbdb.newRecord(domain,path);
				if (copyCache.fileExists(newRecord)) {
					foundAny = true;
					mbdb.addFakeRecord(newRecord,idents);
					// One page message per roll folder.
					if (!shownMessage) {
						final StringBuilder sb = new StringBuilder("$('#savings_detail').append('<li class=\"list-group-item\">Adding camera-roll photo(s) in roll ")
								.append(StringEscapeUtils.escapeEcmaScript(rollfolder))
								.append("</li>');");
						mainThreadBrowserExec(sb);
						shownMessage = true;
					}
				}
			}
		}
		return foundAny;
}	
	// Adds the SMS database, its write-ahead log and each attachment it lists that exists in the
	// original backup.
	private void insertRecordsForSMSAttachments(MBDB mbdb, CopyCache copyCache, HashSet<Long> idents, PrintStream pw)
	{
		try {
			//copy it to temp
			File tempDB = File.createTempFile("smsdb", ".sqlite");
			tempDB.deleteOnExit();
			
			MBDB.Record dbRecord = mbdb.newRecord("HomeDomain", "Library/SMS/sms.db");
			boolean exists = copyCache.copyToTemp(dbRecord, tempDB);
			if (!exists) {
				writeRepairLog(pw,"no sms db");
				return;
			}
			// The log copy is named after the temp database plus '-wal', the name SQLite looks for
			// beside a database, so its contents are read together with it.
			File tempDB_wal = new File(tempDB.getParent(), tempDB.getName() + "-wal");
			tempDB_wal.deleteOnExit();
			MBDB.Record walRecord = mbdb.newRecord("HomeDomain", "Library/SMS/sms.db-wal");
			boolean walExists = copyCache.copyToTemp(walRecord, tempDB_wal);
			
			//set up connection
			Connection conn = SqliteJDBC.connectToDB(tempDB.getAbsolutePath());
			Statement stmt = conn.createStatement();
			// The query runs before any record is added, so an unreadable database adds nothing.
			ResultSet rs = stmt.executeQuery("select filename from attachment");
			if (walExists) {
				mbdb.addFakeRecord(walRecord, idents);
				writeRepairLog(pw,"have wal");
			}
			mbdb.addFakeRecord(dbRecord, idents);
			writeRepairLog(pw,"have sms db");
			File originalFolder = copyCache.getOriginalBKFolder();
			while (rs.next()) {
				String originalFilename = rs.getString(1);
				if (originalFilename == null) continue;
				// Attachment paths are cut to start at Library/SMS, so
				// '~/Library/SMS/Attachments/ab/x.jpg' becomes 'Library/SMS/Attachments/ab/x.jpg'
				// in MediaDomain.
				int startIndex = originalFilename.indexOf("Library/SMS");
				if (startIndex < 0) continue;
				String path = originalFilename.substring(startIndex);
				MBDB.Record newRecord = mbdb.newRecord("MediaDomain",path);
				if (Util.findRecordInBackup(originalFolder, newRecord) !=  null) mbdb.addFakeRecord(newRecord,idents);
			}
			rs.close();
			stmt.close();
			conn.close();
		} catch (Exception e) {
			//no info for this
			writeRepairLog(pw,"exception in sms db");
		}
	}
	
	// Adds this app's preference plist, its main database, and the image and video files
	// referenced by its chat tables. The user's folder hash comes from the plist; without it
	// nothing is added.
	private void insertRecordsForWeChat(MBDB mbdb, CopyCache copyCache, HashSet<Long> idents, PrintStream pw)
	{
		//insert main db
		//and then add attached photos
		try {
			//copy it to temp
			File tmpPlist = File.createTempFile("wechat", ".plist");
			tmpPlist.deleteOnExit();
			MBDB.Record plistRecord = mbdb.newRecord("AppDomainGroup-group.com.tencent.xin","Library/Preferences/group.com.tencent.xin.plist");
			if (!copyCache.copyToTemp(plistRecord, tmpPlist)) {
				writeRepairLog(pw,"no wechat plist");
				return;
			}
			
			String md5 = WeChatUtil.getUserMD5(tmpPlist);
			if (md5 == null) {
				writeRepairLog(pw,"no wechat user");
				return;
			}
			File tmpDB = File.createTempFile("wechat", ".sqlite");
			tmpDB.deleteOnExit();
			MBDB.Record dbRecord = mbdb.newRecord("AppDomain-com.tencent.xin","Documents/" + md5 + "/DB/MM.sqlite");
			boolean dbExists = copyCache.copyToTemp(dbRecord, tmpDB);
			if (!dbExists) {
				writeRepairLog(pw,"no wechat db");
				return;
			}
			
			writeRepairLog(pw,"have wechat db");
			//set up connection
			Connection conn = SqliteJDBC.connectToDB(tmpDB.getAbsolutePath());
			Statement stmtm = conn.createStatement();
			// A second statement runs the per-table queries, because re-executing the outer
			// statement would close the result set being iterated.
			Statement stmt = conn.createStatement();
			// The LIKE pattern escapes the underscore, so only tables whose names start with
			// 'Chat_' match.
			ResultSet rs = stmt.executeQuery("select name from sqlite_master WHERE type='table' and name like 'Chat\\_%' ESCAPE '\\';");

			while (rs.next()) {
				String tname = rs.getString(1);
				// The part after 'Chat_' (5 characters) names the chat's media folder.
				String otherMD5 = tname.substring(5);
				// table names come from the backup file, so quote them as identifiers
				ResultSet rts = stmtm.executeQuery("select MesLocalID, Message from \"" + tname.replace("\"", "\"\"") + "\"");
				while (rts.next()) {
					String msg = rts.getString(2);
					long localID = rts.getLong(1);
					// indexOf > 0 requires the tag to appear after the first character.
					if (msg.indexOf("<img") > 0) {
						StringBuilder sb = new StringBuilder(50);
						sb.append("Documents/").append(md5).append("/Img/").append(otherMD5).append("/").append("" + localID).append(".pic");
						checkExistsAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord("AppDomain-com.tencent.xin",sb.toString()), pw);
						sb.append("_thum");
						checkExistsAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord("AppDomain-com.tencent.xin",sb.toString()), pw);
					} else if (msg.indexOf("<videomsg") > 0) {
						StringBuilder sb = new StringBuilder(50);
						sb.append("Documents/").append(md5).append("/Video/").append(otherMD5).append("/").append("" + localID).append(".mp4");
						checkExistsAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord("AppDomain-com.tencent.xin",sb.toString()), pw);
						// Removing the last 4 characters drops '.mp4' before the thumbnail suffix
						// is added, so '12.mp4' becomes '12.video_thum'.
						sb.delete(sb.length()-4, sb.length());
						sb.append(".video_thum");
						checkExistsAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord("AppDomain-com.tencent.xin",sb.toString()), pw);
					} //not looking for audio yet //TODO
				}
				rts.close();				
			}  //until ResultSet is exhausted
			rs.close();
			stmt.close();
			stmtm.close();
			//then add db to manifest
			mbdb.addFakeRecord(plistRecord, idents);
			mbdb.addFakeRecord(dbRecord, idents);
		} catch (Exception e) {
			//no info for this
			writeRepairLog(pw,"exception in wechat db");
			System.out.println("exception in wechat");
			e.printStackTrace();
		}
	}
	// For ManifestDB backups, adds the notes database only when the original also has the notes
	// settings plist, then its attachments, its previews and a few plists checked by content type.
	// Older manifests just get the legacy notes database record, unchecked.
	private void insertRecordsForNotes(MBDB mbdb, CopyCache copyCache, HashSet<Long> idents, PrintStream pw)
	{
		//look for notes db
		if (mbdb instanceof ManifestDB) {
			try {
				File originalFolder = copyCache.getOriginalBKFolder();
				//copy it to temp
				File tempDB = File.createTempFile("smsdb", ".sqlite");
				tempDB.deleteOnExit();
				
				String NOTES_APP_DOMAIN = "AppDomainGroup-group.com.apple.notes";
				MBDB.Record dbRecord = mbdb.newRecord(NOTES_APP_DOMAIN, "NoteStore.sqlite");
				boolean exists = copyCache.copyToTemp(dbRecord, tempDB);
				if (!exists) {
					writeRepairLog(pw,"no have notes db");
					return;
				}
				
				MBDB.Record notesRecord = mbdb.newRecord("HomeDomain", "Library/Preferences/com.apple.mobilenotes.plist");
				if (Util.findRecordInBackup(originalFolder, notesRecord) ==  null)  {  //does it have notes settings in the original?
					writeRepairLog(pw,"no notes settings");
					return;
				}
				
				mbdb.addFakeRecord(dbRecord, idents);
				mbdb.addFakeRecord(notesRecord, idents);  //and the settings
				writeRepairLog(pw,"have notes db");
				//set up connection
				Connection conn = SqliteJDBC.connectToDB(tempDB.getAbsolutePath());
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT ZIDENTIFIER, ZFILENAME from ZICCLOUDSYNCINGOBJECT WHERE ZFILENAME is not null");
				while (rs.next()) {
					String identifier = rs.getString(1);
					String filename = rs.getString(2);
					if (identifier == null  ||  filename == null) continue;
					if (filename.length() <= 0) continue;
					// Attachments live at Media/<identifier>/<filename>, and only those present in
					// the original get records.
					String mediaFilePath = "Media/" + identifier + "/" + filename;
					MBDB.Record newRecord = mbdb.newRecord(NOTES_APP_DOMAIN, mediaFilePath);
					if (Util.findRecordInBackup(originalFolder, newRecord) !=  null)  mbdb.addFakeRecord(newRecord, idents);
				}
				rs.close();
				
				//now get the thumbnails
				rs = stmt.executeQuery("SELECT ZIDENTIFIER from ZICCLOUDSYNCINGOBJECT where ZHEIGHT is not null and ZIDENTIFIER is not null");
				while (rs.next()) {
					String identifier = rs.getString(1);
					// Rows with a height are previews, stored as Previews/<identifier>.png.
					String thumbnailPath = "Previews/" + identifier + ".png";
					MBDB.Record newRecord = mbdb.newRecord(NOTES_APP_DOMAIN, thumbnailPath);
					if (Util.findRecordInBackup(originalFolder, newRecord) !=  null) mbdb.addFakeRecord(newRecord, idents);
				}
				rs.close();
				stmt.close();
				conn.close();
			
				/* and some other notes files */
				final String[] plistTypes = {"application/x-bplist"};
				final String mobileNotesAppDomain = "AppDomain-com.apple.mobilenotes";
				checkMimeTypeAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord(mobileNotesAppDomain, "Library/Application Support/com.apple.kvs/ChangeTokens/com.apple.notes.analytics"), plistTypes, pw);
				checkMimeTypeAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord(mobileNotesAppDomain, "Library/Preferences/com.apple.AppleMediaServices.plist"), plistTypes, pw);
				checkMimeTypeAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord(mobileNotesAppDomain, "Library/Preferences/com.apple.mobilenotes.SharingExtension.plist"), plistTypes, pw);
				checkMimeTypeAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord(NOTES_APP_DOMAIN, "Library/Preferences/group.com.apple.notes.plist"), plistTypes, pw);
				checkMimeTypeAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord("HomeDomain", "Library/Notes/notes.sqlite"), new String[]{"application/x-sqlite3"}, pw);				
			} catch (Exception e) {
				//no info for this
				writeRepairLog(pw,"exception in notes db");
			}
		} else {
			MBDB.Record notesRecord = mbdb.newRecord("HomeDomain", "Library/Notes/notes.sqlite");
			mbdb.addFakeRecord(notesRecord, idents);
		}
	}
	// The photos database is tried only after the main database passes the SQLite type check, and
	// each write-ahead log only after its database was added.
	@SuppressWarnings("unused")
	private void insertRecordsForContacts(MBDB mbdb, CopyCache copyCache, HashSet<Long> idents, PrintStream pw)
	{
		final MBDB.Record contacts = mbdb.newRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb");
		final MBDB.Record contactPhotos = mbdb.newRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb");
		final MBDB.Record contactsWal = mbdb.newRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb-wal");
		final MBDB.Record contactPhotosWal = mbdb.newRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb-wal");
		final String[] types = {"application/x-sqlite3"};
		if (checkMimeTypeAndAddRecord(mbdb, copyCache, idents, contacts, types, pw)) {
			checkExistsAndAddRecord(mbdb, copyCache, idents, contactsWal, pw);
			if (checkMimeTypeAndAddRecord(mbdb, copyCache, idents, contactPhotos, types, pw)) {
				checkExistsAndAddRecord(mbdb, copyCache, idents, contactPhotosWal, pw);
			}
		}
	}
	
	private void insertRecordsForCalendar(MBDB mbdb, CopyCache copyCache, HashSet<Long> idents, PrintStream pw) 
	{
		final String type[] = new String[] {"application/x-sqlite3"};
			// Each calendar database is checked on its own, and its log follows only when the
			// database was added.
			if (checkMimeTypeAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord("HomeDomain", "Library/Calendar/Extras.db"), type, pw))
			checkExistsAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord("HomeDomain", "Library/Calendar/Extras.db-wal"), pw);
			if (checkMimeTypeAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord("HomeDomain", "Library/Calendar/Calendar.sqlitedb"), type, pw))
			checkExistsAndAddRecord(mbdb, copyCache, idents, mbdb.newRecord("HomeDomain", "Library/Calendar/Calendar.sqlitedb-wal"), pw);			
	}

  // Adds the bookmarks database when it exists in the backup.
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

  // Adds the voice-recording database and each recording it lists, with its waveform and
  // composition manifest, then the same files named by AssetManifest.plist. A missing database
  // returns early, which also skips the asset-manifest part.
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
            // Paths are cut to start at Media/Recordings, and the .m4a suffix is removed to derive
            // sibling files: 'Media/Recordings/A.m4a' adds 'A.waveform' and
            // 'A.composition/manifest.plist'.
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
      // Only keys ending in .m4a are used, and each yields the same three files.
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

  // Adds the voicemail database and each row id's audio and transcript files, then four preference
  // plists that pass the binary-plist check. The plists are skipped when the database is missing
  // or fails.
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
        // Row 17 yields Library/Voicemail/17.amr and Library/Voicemail/17.transcript.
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

  // Each of the three fixed records is added only if its file exists.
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

  // Adds the shared-container contacts database, plus each attachment it names that exists in the
  // original, under the app's own domain as Documents/Attachments/<name>.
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
      // The database record is added before the query, so it stays even if reading fails.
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

  // Tries both bundle ids, and a missing database skips to the next one. Each media row adds its
  // large file and thumbnail under Library/PPV_Pics, followed by the database and the fixed
  // preference files, all existence-checked.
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

  // Looks for the chat database in the shared group first and in the app's Documents folder
  // second. Media and thumbnail paths are tried under both domains, status pictures come from the
  // contacts database, and fixed file lists follow. Database read errors are ignored, and the
  // fixed lists still run.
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
            // The same relative path is tried as Library/<path> in the app domain and as
            // Message/<path> in the shared group.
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

  // Returns true without adding anything if a record with the same domain and path already exists.
  // Otherwise it adds the record when the copy cache finds its file.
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

  // Adds the record only when its file's detected content type equals one of types. A mismatch is
  // logged; a missing or undetectable file returns false silently. Unlike checkExistsAndAddRecord,
  // it does not look for an existing record first.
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

  // Shared short date-time format, in the default locale, for log timestamps.
  private static DateFormat repairLogFormatter = DateFormat
      .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

  // Each line reads 'timestamp: message'. Every failure, including a null stream, is ignored, so
  // logging cannot stop a repair.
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
    // Uploading runs on its own thread. Each log is read and posted as a crash report, and a read
    // failure posts the exception text instead.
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
            // once the help page has loaded, follow dbrhelp:// from it as a link (setUrl would make it http://dbrhelp//... on GTK)
            myBrowser.addProgressListener(new ProgressAdapter() {
              // The listener removes itself so it acts only on this load; the script's navigation
              // then passes through changing(), which opens the support page.
              public void completed(ProgressEvent event) {
                myBrowser.removeProgressListener(this);
                myBrowser.execute("window.location = 'dbrhelp://somethingelse';");
              }
            });
            myBrowser.setUrl(url);
          }

        }, new Composite[] {myBrowser});

      }

    });
    uploadLogs.start();
  }

}
