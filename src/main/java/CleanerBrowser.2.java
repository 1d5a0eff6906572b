import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Composite;

public class CleanerBrowser extends BrowserUI implements LocationListener, Reloadable,ProgressListener {

	protected File workingBackup;
	protected String workingDeviceName;
	
	protected static final String CLEAN_MARK_FILENAME = (Kind.softwareKind == Kind.SoftwareKind.REPAIR) ? "dpc.dpc" : "cleaner.dpc"; 
		
	
	private static boolean DONT_USE_DEVICE_NAMES = false;
	
    private void populateBackupList(String[] backupFolders)
    {
    	final DateFormat shortFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    	    	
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
    	
    	float numDirs = directories.size();
    	
		ArrayList<HashMap> backupSummaries = new ArrayList<HashMap>();
    	
    	for(int i=0;i<directories.size();i++)
    	{
    		File parent = directories.get(i);
    		
    		if(BackupLoader.shouldSkipAsBackup(parent.getName()))
    			continue;
    		
    		boolean ours = false;
    		boolean unfinished = false;
    		
    		File cleanMarkFile;
    		try
    		{
    			cleanMarkFile = new File(parent, CLEAN_MARK_FILENAME);
    			
    			if(cleanMarkFile.exists())
    			{
    				ours=true;
    				
					BufferedReader reader = new BufferedReader(new FileReader(cleanMarkFile));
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
	    	boolean tooOld = true;
	    	
	    	File info = new File(parent, "Info.plist");
	    	if(!info.exists() && !ours)
	    	{
	    		File underscoreData = new File(parent, "12b144c0bd44f2b3dffd9186d3f9c05b917cee25");
	    		File randomData = new File(parent, "3d0d7e5fb2ce288813306e4d4636395e047a3d28");
	    		
	    		if(!parent.isDirectory())
	    			continue;
	    		
	    		deviceName = DONT_USE_DEVICE_NAMES ? "Possible corrupt backup" : "Possible Corrupt Backup Folder with folder name: " + parent.getName();
	    		deviceNameFound = DONT_USE_DEVICE_NAMES;
	    	}
	    	
	    	File manifest = EncryptionReader.getManifestPlist(parent);
	    	
	    	Date actualBackupDate = null;
	    	
	    	//grab device UDID and name from Info.plist, then the manifest, then defaults
	    	String actualDeviceName=deviceName;
	    	String productVersion = "8.0.0"; //super old default
	    	
	    	try
	    	{
		    	if(info.exists())
		    	{
		    		try
		    		{
						NSDictionary infoDict = (NSDictionary)PropertyListParser.parse(info);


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
						if(nsname!=null)
							deviceUDID = nsname.toString().toUpperCase();
						
						NSDate nsdate = (NSDate)infoDict.objectForKey("Last Backup Date");
						if(nsdate!=null)
						{
							actualBackupDate = nsdate.getDate();
							backupDate = shortFormatter.format(actualBackupDate);
							if(new Date().getTime() - actualBackupDate.getTime() < 1 * 60 * 60 * 1000)
							{
								tooOld = false;
							}
						}
						NSString productVersionNS = (NSString)infoDict.objectForKey("Product Version");
						if(productVersionNS!=null)
							productVersion = productVersionNS.toString();
						infoDict=null;
						System.gc(); //free the memory held by the parsed plist
		    		}
		    		catch(OutOfMemoryError plistParse)
		    		{
		    			Util.postCrashReport( CrashReporter.formatError(plistParse,CrashReporter.DTErrorKind.UNKNOWN, "corrupt info.plist").toString(),true);
		    		}
		    	}
		    	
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
		    			manifestDict = null;
		    		}
		    		if(manifestDict!=null)
		    		{
		    			NSDate nsdate = (NSDate)manifestDict.objectForKey("Date");
		    			if(nsdate!=null)
		    			{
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

		    	
		    	if(deviceUDID==null)
		    		deviceUDID = "missing_udid";
		    	
		    	if(actualDeviceName == null)
		    		actualDeviceName = "iOS Device";
	    	}
	    	catch(Exception e)
	    	{
	    		
	    	}
	    	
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
		    	deviceInfo.put("actualBackupDate",actualBackupDate);
	    	} 
	    	deviceInfo.put("isImazing",BackupLoader.isImazingBackup(parent));
	    	backupSummaries.add(deviceInfo);
	    	
			int rowIndex = i;
			this.mainThreadBrowserExec("$('#loading_bar').css('width', '" + (((rowIndex+1) * 100.0) / numDirs) + "%');");
    	}
    	
    	//sort by date
    	Collections.sort(backupSummaries, new Comparator<HashMap>(){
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
	    	
	    	switch(Kind.softwareKind)
	    	{
	    	case REPAIR:
	    		tooOld = false;
	    		break;
	    	}
	    	
	    	if(unfinished)
	    		sb.append("<a class='list-group-item'");
	    	else
	    	{
	    		//this needs 3 vars encoded, device name, device udid, and absolute path for backup dir 
	    		sb.append("<a class='list-group-item' href='bkselect://");
				
				try {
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

    		if(ours)
    		{
    			//add a delete button that sets the location to bkdelete://<url_encoded_abs_path>
    			//pull-right is "float right"
				try
				{	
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
	        			if(!Registration.isPerDeviceTrial())
	        			{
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
    		
    		if(tooOld)
    			sb.append("<img class='media-item pull-left' src='warning-icon.png' height='52'/>");
    		else
    			sb.append("<img class='media-item pull-left' src='iphone_plain.png' srcset='iphone_plain-2x.png 2x'/>");
    			
    		sb.append("<h4 class='list-group-item-heading'>");
    		sb.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(deviceName)));
    			
    		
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
				
	    		
	    		if(tooOld)
	    		{
	    			sb.append("<p class='list-group-item-text'>");
	    			sb.append("This backup is more than an hour old, we do not recommend using it to clean.");
	    			sb.append("</p>");
	    		}
    		}
    		
    		sb.append("<p><small>The folder name for this backup is: ");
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
    	
    	sb.append("\");");
    	mainThreadBrowserExec(sb);
    	
    	this.mainThreadBrowserExec("$('#loading_bar').css('width', '100%'); $('#loading_info').hide(); $('#done_loading_info').show();");
    }

 	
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
    
    private void populateAnalyzePage()
    {
    	//update view stuff
    	mainThreadBrowserExec("$('#loading_bar').css('width', '10%'); $('#analyze_title').html('Possible issues found in <span class=\\'phone_name\\'>"+StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(workingDeviceName)) + "</span>');");
    	MBDB mbdb = MBDB.readBackupManifest(workingBackup);
     	this.doRepairAnalyze(mbdb, workingBackup,true);
     	
     	populateBackupListDiskCapacity(workingBackup);
    }
    
    
    private static int _colorSwitch = 0;
    private static String[] _colorSwitchColors = {"", "progress-bar-success", "progress-bar-warning", "progress-bar-info", "progress-bar-danger"};
    
	static String nextProgressBarColor()
	{
		String temp = _colorSwitchColors[_colorSwitch];
		_colorSwitch = (_colorSwitch + 1) % _colorSwitchColors.length;
		return temp;
	}

	private static final boolean COPY_BORROWED_BK_FILES = true;
	public static final boolean REBUILD_MBDB = true;
	
	protected File cleaningBackup;
	protected long _numFilesProcessed;
	protected long _numTotalFiles;
	protected long savings;
	protected HashMap<String,Long> savingsGroups;
	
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
	

	private boolean shouldReportAndAdd(String domain, Set<String> reportedSet)
	{
		if(domain!=null && !reportedSet.contains(domain)) {
			reportedSet.add(domain);
			return true;
		}
		return false;
	}
	
	
}
