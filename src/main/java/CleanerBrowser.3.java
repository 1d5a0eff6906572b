import com.dd.plist.NSDictionary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;
import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Composite;

public class CleanerBrowser extends BrowserUI implements LocationListener, Reloadable, ProgressListener
{
	protected File workingBackup;
	protected String workingDeviceUDID;

	protected static final String CLEAN_MARK_FILENAME = Kind.softwareKind == Kind.SoftwareKind.REPAIR ? "dpc.dpc" : "cleaner.dpc";

	protected File cleaningBackup;

	protected long _numFilesProcessed, _numTotalFiles;
	
	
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
			showLockedManifest(junkPile._plistExists && junkPile._plistSaysEncrypted);
			return false;
		}
		else
		{
			if (mbdb instanceof ManifestDBReconstruct)
				mainThreadBrowserExec("$('#822-needs-reconstruction').show();");
		}
		
		
		long mbdbSize = mbdb.getRecordCount();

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
			boolean isEncrypted = EncryptionReader.isBackupEncrypted(backupFolder);
			boolean hasEncryptedFiles = mbdb.hasEncryptedEntries();

			boolean hasShowStopperErrors = false;

			if (!mbdb.hasNeededKeyboardDirectories())
				mainThreadBrowserExec("$('#missing_kb_settings').show();");
			
			if (hasEncryptedFiles && !EncryptionReader.hasKeybagInManifest(backupFolder))
				showMissingManifestForEncrypted();

			
			NSDictionary appDomains = null;
			TreeSet<String> missingDomains = appDomains == null ? null : new TreeSet<String>();
			
			for (long i = 0; i < mbdbSize; i++)
			{
				if (i % progressChunkSize == 0)
				{
					long newProgress = 20 + (long)(((double)(i / progressChunkSize)) * progressChunkPercent);
					mainThreadBrowserExec("$('#loading_bar').css('width', '" + newProgress + "%');"); 
				}
				
				MBDB.Record r = mbdb.get((int)i);
				if (r instanceof ManifestDB.EmptyRecord)
					continue;
				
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
				
				if (!r.hasValidFilename())
				{
					hasLongNames = true;
					hasShowStopperErrors = true;
				}
				else if (r.isBackedUpFile())
				{
					if (isEncrypted && !r.hasEncryptionKey())
					{
						hasNotEncrypted = true;
						hasShowStopperErrors = true;
					}
					else
					{
						File f = new File(backupFolder, r.backupLocation());
						
						if (!f.exists())
						{
							hasMissingFiles = true;
							hasShowStopperErrors = true;
							
							if (r.length != null)
								neededDiskSpace += r.length;
						}
						else
						{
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
			
			StringBuilder showHideFinal = new StringBuilder(5000);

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
				if (MBDB.APN_REMNANTS)
					showHideFinal.append("$('#apn_removal').show();");
				else
					showHideFinal.append("$('#not_allowed').show();");
			}
			
			if (sizeDomainsReported.size() > 0)
				showHideFinal.append("$('#incorrect_size').show(); ");
			
			if (missingDomains != null && missingDomains.size() > 0)
				showHideFinal.append("$('#not_installed').show();");
			
			showHideFinal.append("$('#loading_info').hide(); $('#analysis_results').show();");
			showHideFinal.append("$('#next_button').removeClass('disabled');$('#back_button').removeClass('disabled');");

			mainThreadBrowserExec(showHideFinal);
			showHideFinal = null;
			
			return hasShowStopperErrors;
		}
	}

	private void showMissingMetaInfo(File backupFolder)
	{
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
				_numTotalFiles = mbdb == null ? 100 : mbdb.getRecordCount();

				if (mbdb != null)
				{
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
					    	PrintStream pw = copyCache.openLoggingWriter();
					    	writeRepairLog(pw, "RECONSTRUCTED ManifestDBLocked");
					    	pw.close();
					    	pw = null;
					    	
					    	mainThreadBrowserExec("$('#822-reconstruct').show();");
					    }
				}
				
				if (mbdb == null)
				{
					mbdb = reconstructBackup(copyCache);
					BIG_IMAGE_CRAWL = true;
				}
				else
				{
					BIG_IMAGE_CRAWL = false;
				}

				linkAllExistingFiles(mbdb, copyCache);
				mbdb = null;
				
				finishedCleaning(copyCache);
			}
		});
		cleaningThread.start();
	}

	private boolean checkCleaned(File toCheck)
	{
		File f = new File(toCheck, CLEAN_MARK_FILENAME);
		if (f.exists())
		{
			try
			{
				BufferedReader br = new BufferedReader(new FileReader(f));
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
			File f = new File(cleaningBackup, CLEAN_MARK_FILENAME);
			PrintStream ps = new PrintStream(f);
			ps.println(savings);
			ps.close();

			if (!new File(cleaningBackup, "Manifest.plist").exists())
			{
				File manifestPlist = EncryptionReader.getManifestPlist(copyCache.getOriginalBKFolder());
				if (manifestPlist != null)
					copyCache.copyForWriteIfNeeded("Manifest.plist", manifestPlist);
			}

			copyCache.copyForWriteIfNeeded("Manifest.mbdb");
			copyCache.copyForWriteIfNeeded("Manifest.db");
			copyCache.copyForWriteIfNeeded("Status.plist");
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		
		boolean isTrial = Registration.isTrialForUDID(workingDeviceUDID);
		
		System.gc();

		adjustInfoPlist(isTrial, cleaningBackup, copyCache, pw);
		
		String finishedText = "Finished cleaning!";
		String finishedSubtext = "Done cleaning -- click apply below to continue!";
		
		switch (Kind.softwareKind)
		{
			case REPAIR:
				finishedText = "Click Next!";
				finishedSubtext = "Almost finished! Review the initial repair message(s) below, then click next!";
				break;
			default:
				break;
		}
		
		updateCleanStatusText(finishedText, false, 1.0);
		
		updateCleanStatusText(StringEscapeUtils.escapeEcmaScript(finishedSubtext), true, 1.0);
		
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
		updateCleanStatusText(text, subtext, (double)_numFilesProcessed / (double)_numTotalFiles);
	}

	private void updateCleanStatusText(String text, boolean subtext, double loadingBarDecimal)
	{
		String toShow = StringEscapeUtils.escapeEcmaScript(text);

		StringBuilder sb;
		if (subtext)
			sb = new StringBuilder("$('#doing_subtext').text('");
		else
			sb = new StringBuilder("$('#doing').text('");
		
		sb.append(toShow);
		sb.append("');");
		
		if (loadingBarDecimal >= 0.0)
		{
			sb.append("$('#loading_bar').css('width', '");
			sb.append(Double.toString(loadingBarDecimal * 100.0));
			sb.append("%');");
		}
		
		if (loadingBarDecimal >= 1.0)
			sb.append("$('#loading_bar_parent').removeClass('active');");
		
		mainThreadBrowserExec(sb);
	}
	
	protected HashMap<String, Long> savingsGroups;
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

		File newManifest = new File(cleaningBackup, mbdb.getProperFilename());
		newManifest.delete();

		mbdb.writeDB(newManifest, pw);
	}

	protected long savings;
	private static final boolean CHECK_DUPLICATE_ENTRIES = MBDB.CHECK_PROPS_PARSE || MBDB.TRY_TO_PICKUP;
	private static final boolean CHECK_DUPLICATE_IDS = MBDB.CHECK_PROPS_PARSE || MBDB.TRY_TO_PICKUP;
	
	private static final boolean INSERT_FILES = true;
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
	public static boolean FIX_MANIFEST_BUG = false;
	public static boolean CHECK_UPLOAD_INTERNAL_FLAGS = true;
	private static final String SYSTEM_DOMAIN_VERSION ="SystemDomainsVersion"; 
	
	private static final boolean ADD_VIBER = true;
	private static final boolean ADD_TELEGRAPH = false;
	private static final boolean ADD_VIBER_MANIFEST = false;
	private static final boolean ADD_WHATSAPP_MANIFEST = false; 
	private static final boolean ADD_WECHAT_MANIFEST = false; 
	private static final boolean RELOCATE_OLD_WHATSAPP = false; 
}
