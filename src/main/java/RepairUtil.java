import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

/**
 * Looks through the other backups on this computer for what a repair is missing: copies of
 * missing files, photos by their asset UUID, and keybags of older backup passwords.
 */
public class RepairUtil {
	/** a copy of a missing file, found in another backup */
	public static class ReplacementFile {
		File file;
	}

	/** a photo in another backup, with what is needed to read it */
	private static class Asset {
		MBDB.Record record;
		File file;
		Keybag keybag;
	}

	/** asset UUID to the photos in the other backups; built on first use */
	private static HashMap<String, ArrayList<Asset>> assetMap;

	/** the folders inside the given backup locations */
	public static ArrayList<File> getAllBackups(String[] locations) {
		ArrayList<File> retVal = new ArrayList<File>();
		for (String location : locations) {
			File[] children = new File(location).listFiles();
			if (children == null)
				continue;
			for (File f : children) {
				if (f.isDirectory())
					retVal.add(f);
			}
		}
		return retVal;
	}

	/** the backups in the standard and the user-added locations */
	@SuppressWarnings("unchecked")
	private static ArrayList<File> allBackups() {
		ArrayList<String> locations = new ArrayList<String>(Arrays.asList(BackupLoader.getBackupPaths()));
		locations.addAll((ArrayList<String>) Preferences.getPreferenceItem("cbLocations", new ArrayList<String>()));
		return getAllBackups(locations.toArray(new String[locations.size()]));
	}

	/** the logs that repairs left in the repaired backups */
	public static Collection<File> getAllRepairLogs() {
		ArrayList<File> retVal = new ArrayList<File>();
		for (File backup : allBackups()) {
			File log = new File(backup, CopyCache.REPAIR_LOG_FILENAME);
			if (log.exists())
				retVal.add(log);
		}
		return retVal;
	}

	/**
	 * Looks in the unencrypted backups for the same domain and path as each record, keeping copies
	 * whose contents fit the file type. Keyed by the record's backupLocation().
	 */
	public static HashMap<String, ReplacementFile> findReplacementFileFor(ArrayList<MBDB.Record> toFind, PrintStream pw) {
		HashMap<String, ReplacementFile> retVal = new HashMap<String, ReplacementFile>();
		HashMap<String, MBDB.Record> wanted = new HashMap<String, MBDB.Record>();
		for (MBDB.Record r : toFind)
			wanted.put(r.domain + "-" + r.path, r);

		for (File backup : allBackups()) {
			if (wanted.isEmpty())
				break;
			try {
				if (EncryptionReader.isBackupEncrypted(backup))
					continue;
				MBDB mbdb = MBDB.readBackupManifest(backup);
				if (mbdb == null)
					continue;
				int found = 0;
				for (MBDB.Record other : mbdb.getRecordList()) {
					String key = other.domain + "-" + other.path;
					MBDB.Record r = wanted.get(key);
					if (r == null || !other.isBackedUpFile() || other.hasNonEmptyEncryptionKey())
						continue;
					File f = Util.findRecordInBackup(backup, other);
					if (f != null && r.hasValidMimeTypeWithFile(null, f)) {
						ReplacementFile replacement = new ReplacementFile();
						replacement.file = f;
						retVal.put(r.backupLocation(), replacement);
						wanted.remove(key);
						found++;
					}
				}
				if (found > 0)
					CleanerBrowser.writeRepairLog(pw, "replacements found: " + found + " in " + backup.getName());
			} catch (Exception e) {
				CleanerBrowser.writeRepairLog(pw, "replacement search failed in " + backup.getName() + ": " + e);
			}
		}
		return retVal;
	}

	/**
	 * A photo with the same asset UUID as the record, from another backup than originalBK, opened
	 * decrypted; null when there is none. Encrypted backups ask for their password once.
	 */
	public static InputStream searchBackupsForAssetUUID(MBDB.Record r, File originalBK, PrintStream pw) {
		String uuid = r.getAssetPublicUUID();
		if (uuid == null)
			return null;
		if (assetMap == null)
			buildAssetMap(originalBK, pw);

		ArrayList<Asset> matches = assetMap.get(uuid);
		if (matches == null)
			return null;
		Asset best = null;
		for (Asset a : matches) {
			if (a.record.length.equals(r.length)) {
				best = a;
				break;
			} else if (best == null || best.record.length.compareTo(a.record.length) < 0) {
				best = a;
			}
		}
		try {
			return EncryptionReader.openEncryptedFileForRead(best.file, best.record, best.keybag);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	private static void buildAssetMap(File originalBK, PrintStream pw) {
		assetMap = new HashMap<String, ArrayList<Asset>>();
		for (File backup : allBackups()) {
			if (backup.equals(originalBK))
				continue;
			try {
				Keybag keybag = EncryptionReader.getKeybag(backup, "To look for replacement photos in the backup\n" + backup.getName() + ", please enter its backup password.",
						"Press cancel to skip searching in this backup.").getLeft();
				MBDB mbdb = MBDB.readBackupManifest(backup);
				if (mbdb == null)
					continue;
				for (MBDB.Record other : mbdb.getRecordList()) {
					String uuid = other.getAssetPublicUUID();
					if (uuid == null || !other.isBackedUpFile())
						continue;
					try {
						if (keybag == null ? other.hasNonEmptyEncryptionKey() : !other.verifyEncryptionKey(keybag))
							continue;
					} catch (Keybag.InvalidPasswordException ipe) {
						continue;
					}
					File f = Util.findRecordInBackup(backup, other);
					if (f == null)
						continue;
					Asset a = new Asset();
					a.record = other;
					a.file = f;
					a.keybag = keybag;
					ArrayList<Asset> list = assetMap.get(uuid);
					if (list == null)
						assetMap.put(uuid, list = new ArrayList<Asset>(2));
					list.add(a);
				}
			} catch (Exception e) {
				CleanerBrowser.writeRepairLog(pw, "asset search failed in " + backup.getName() + ": " + e);
			}
		}
		CleanerBrowser.writeRepairLog(pw, "asset uuids in other backups: " + assetMap.size());
	}

	/** frees the asset map of the other backups */
	public static void releaseAssetMap(PrintStream pw) {
		if (assetMap != null)
			CleanerBrowser.writeRepairLog(pw, "releasing asset map");
		assetMap = null;
	}

	/**
	 * The keybags of the device's other backups that differ from the current one: files encrypted
	 * before a password change can be decrypted with them. Asks for each such backup's password.
	 */
	public static ArrayList<Keybag> searchForOtherKeybags(String[] locations, String udid, Keybag current) {
		ArrayList<Keybag> retVal = new ArrayList<Keybag>();
		for (File backup : getAllBackups(locations)) {
			try {
				NSDictionary info = (NSDictionary) PropertyListParser.parse(new File(backup, "Info.plist"));
				NSObject backupUDID = info.objectForKey("Unique Identifier");
				if (backupUDID == null || !backupUDID.toString().equalsIgnoreCase(udid))
					continue;
				Keybag k = EncryptionReader.getKeybag(backup, "To fix files encrypted with an older backup password, please enter\nthe password of the backup " + backup.getName() + ".",
						"Press cancel to skip this backup.").getLeft();
				if (k != null && !Arrays.equals(k.blobForWrite, current.blobForWrite))
					retVal.add(k);
			} catch (Exception unreadable) {
				// not a backup we can use
			}
		}
		return retVal;
	}
}
