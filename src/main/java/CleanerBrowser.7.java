import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressListener;

@SuppressWarnings("serial")
public class CleanerBrowser extends BrowserUI implements LocationListener, Reloadable, ProgressListener {

	protected File workingBackup;
	protected String workingDeviceUDID;

	protected static final String CLEAN_MARK_FILENAME = (Kind.softwareKind == Kind.SoftwareKind.REPAIR) ? "dpc.dpc" : "cleaner.dpc";

	protected File cleaningBackup;		

	protected long savings;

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

	private void createManifestPlistIfNeeded(MBDB cleaningMBDB, PrintStream pw) {
		createManifestPlistIfNeeded(cleaningMBDB, pw, null);
	}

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
						needsSave |= updateManifestProductVersion(manifestPlist, pw);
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
			if (workingDeviceUDID != null && workingDeviceUDID.length() == 40) {
				lockdownDict.put("UniqueDeviceID", workingDeviceUDID);	
			} else {
				lockdownDict.put("UniqueDeviceID", "7b870f23a1a24f446b7e2b8a049885133b473ad5");
			}
			lockdownDict.put("SerialNumber", "FK1NDJEHG5QJ");
			lockdownDict.put("DeviceName", "iOS Device");

			manifestDict.put("Lockdown", lockdownDict);

			NSDictionary appList = getBackupApps(null);
			manifestDict.put("Applications", appList);
			insertDomains(manifestDict, pw, cleaningMBDB);
			PropertyListParser.saveAsBinary(manifestDict, manifest);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void updateProgressBar(double asDecimal) {
		mainThreadBrowserExec("$('#loading_bar').css('width', '"+(asDecimal*100)+"%');");
	}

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

	private static NSDictionary createNewInfoPlist() {
		NSDictionary infoDict = new NSDictionary();
		infoDict.put("Device Name", "Backup");
		infoDict.put("Product Type", "iPhone");
		infoDict.put("Product Version", "1");
		return infoDict;
	}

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

			displayName = prefix + " " + displayName;
			infoDict.put("Display Name", new NSString(displayName));
			infoDict.put("Device Name", new NSString(displayName));        
			infoDict.put("Last Backup Date", new NSDate(now));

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

	public static NSDictionary getBackupApps(File cleaningBackup) {
		NSDictionary appsRaw = getBackupAppsPlain(cleaningBackup);
		if (appsRaw == null) {
			appsRaw = new NSDictionary();
		}
		return appsRaw;
	}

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
}
