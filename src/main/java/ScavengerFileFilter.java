import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;

/**
 * The Backup Browser's filter: it only collects the backup folders (with their device info)
 * while backups load, and builds a backup's summary list when it is chosen.
 */
public class ScavengerFileFilter implements BackupFileFilter
{
	/** the backup being read, set by the UI before generateSummaries */
	public Long currentUDID;

	/** id -> device info of each backup (name, version, udid, datelong, ..., BACKUP_PATH) */
	private final HashMap<Long, HashMap> backups = new HashMap<Long, HashMap>();

	/** id -> (keybag, encrypted) once known */
	private final HashMap<Long, org.apache.commons.lang3.tuple.Pair<Keybag, Boolean>> keybags = new HashMap<Long, org.apache.commons.lang3.tuple.Pair<Keybag, Boolean>>();

	/** Every summary the Backup Browser offers for a backup; mbdb is null for a backup without manifest. */
	public ArrayList<ScavengerSummary> generateSummaries(MBDB mbdb, File backupFolder)
	{
		HashRecordList hmbdb = HashRecordList.fromMBDB(mbdb);
		ArrayList<ScavengerSummary> retVal = new ArrayList<ScavengerSummary>();

		// these read raw files, or come out disabled, when there is no manifest
		retVal.add(new AddressBookData(hmbdb, backupFolder));
		retVal.add(new CallHistorySummary(hmbdb, backupFolder));
		retVal.add(new FaceTimeSummary(hmbdb, backupFolder));
		retVal.add(new MailRecentsSummary(hmbdb, backupFolder));
		retVal.add(new MailRecentsStatusCacheSummary(hmbdb, backupFolder));
		retVal.add(new DeletedNotesSummary(hmbdb, backupFolder));
		retVal.add(new OneNoteSummary(hmbdb, backupFolder));
		retVal.add(new SMSDraftsSummary(hmbdb, backupFolder));
		retVal.add(new MessagesAttachmentsRecovery(hmbdb, backupFolder));
		retVal.add(new SafariData.SafariSearchSummary(hmbdb, mbdb, backupFolder));
		retVal.add(new SafariData.SafariBrowsingSummary2(hmbdb, backupFolder));
		retVal.add(new SafariData.SafariBrowsingSummary(hmbdb, backupFolder));
		retVal.add(new SafariData.SafariBookmarksSummary(hmbdb, backupFolder));
		for (SnapchatDefaultChatsSummary snapchat : new SnapchatDefaultChatsSummary[] {new SnapchatDefaultChatsSummary(hmbdb, backupFolder), new SnapchatDefaultChatsSummary(hmbdb, backupFolder, 2)}) {
			if (snapchat.isEnabled) // old and newer versions' files; the title needs the file
				retVal.add(snapchat);
		}
		retVal.add(new VoiceMemoData(hmbdb, backupFolder, this));
		retVal.add(new WhatsAppContacts(hmbdb, backupFolder));
		retVal.add(new InstalledAppSummary(mbdb, backupFolder));
		retVal.add(new OptionalKeychainSummary(hmbdb, mbdb, backupFolder) {});
		retVal.add(new PhotoGallerySummary(hmbdb));

		if (hmbdb != null) {
			retVal.add(new SnapchatDefaultChatsSummary.SnapchatLocationSummary(hmbdb, backupFolder));
			retVal.add(new SnapchatDefaultChatsSummary.SnapchatFriendsSummary(hmbdb, backupFolder));
			retVal.add(new UITextInputContextIdentifiersSummary(hmbdb, backupFolder));
			retVal.add(new iBooksPDFListSummary(mbdb, backupFolder));

			retVal.add(new ScavengerFileTreeSummary(buildFileTree(mbdb), "All Files", "appdata.png"));
		}
		retVal.add(new BackupPathSummary(mbdb, backupFolder));
		return retVal;
	}

	/**
	 * The backup's files as a tree for ScavengerFileTreeSummary: the root holds a node per
	 * domain, each folder node its files and folders, as (record, name) pairs in dbb_children
	 * (null for files). Folders without a record of their own get a made-up one.
	 */
	private static MBDB.Record buildFileTree(MBDB mbdb)
	{
		HashMap<String, MBDB.Record> folders = new HashMap<String, MBDB.Record>();
		MBDB.Record root = mbdb.newBlankRecord();
		root.path = "";
		root.mode = 16384 | 493; // directory, rwxr-xr-x
		root.dbb_children = new ArrayList<Pair<MBDB.Record, String>>();
		folders.put("", root);
		for (MBDB.Record r : mbdb.getRecordList()) {
			if (r.domain == null || r.path == null)
				continue;
			boolean isFolder = r.isFlaggedDirectory() || r.path.isEmpty();
			if (!isFolder || !folders.containsKey(r.domain + "-" + r.path))
				addTreeNode(mbdb, folders, r, isFolder);
		}
		return root;
	}

	private static MBDB.Record treeFolder(MBDB mbdb, HashMap<String, MBDB.Record> folders, String domain, String path)
	{
		MBDB.Record folder = folders.get(domain + "-" + path);
		if (folder == null) {
			folder = mbdb.newBlankRecord();
			folder.domain = domain;
			folder.path = path;
			folder.mode = 16384 | 493;
			addTreeNode(mbdb, folders, folder, true);
		}
		return folder;
	}

	private static void addTreeNode(MBDB mbdb, HashMap<String, MBDB.Record> folders, MBDB.Record r, boolean isFolder)
	{
		if (isFolder) {
			r.dbb_children = new ArrayList<Pair<MBDB.Record, String>>();
			folders.put(r.domain + "-" + r.path, r);
		}
		MBDB.Record parent;
		String name;
		if (r.path.isEmpty()) {
			parent = folders.get("");
			name = r.domain;
		} else {
			int slash = r.path.lastIndexOf('/');
			parent = treeFolder(mbdb, folders, r.domain, slash < 0 ? "" : r.path.substring(0, slash));
			name = r.path.substring(slash + 1);
		}
		parent.dbb_children.add(new Pair<MBDB.Record, String>(r, name));
	}

	/** id -> device info of every backup read (name, version, udid, datelong, type, number, displayName, encrypted, BACKUP_PATH) */
	public HashMap<Long, HashMap> loadDeviceInfo()
	{
		return backups;
	}

	public String getBackupPath(Long did)
	{
		HashMap info = backups.get(did);
		return info == null ? null : (String) info.get("BACKUP_PATH");
	}

	/**
	 * The keybag of backup did, asking for its password if prompt (kept once known).
	 * @return left: the keybag, or null when not encrypted or no password was given; right: whether the backup is encrypted
	 */
	public org.apache.commons.lang3.tuple.Pair<Keybag, Boolean> parseKeybag(Long did, boolean prompt)
	{
		org.apache.commons.lang3.tuple.Pair<Keybag, Boolean> retVal = keybags.get(did);
		if (retVal == null) {
			HashMap info = backups.get(did);
			retVal = EncryptionReader.getKeybag(new File(getBackupPath(did)), "Please enter your password for " + info.get("name") + " " + info.get("version"), "Press cancel to skip reading the encrypted data of this backup", !prompt);
			if (retVal.getLeft() != null || !retVal.getRight())
				keybags.put(did, retVal);
		}
		return retVal;
	}

	public boolean handleEncryptedBackups()
	{
		return true;
	}

	/** the manifest is read only when a backup is chosen */
	public boolean parseBackupMBDB()
	{
		return false;
	}

	public boolean handleFileWithDomain()
	{
		return false;
	}

	// no files are read while loading: summaries read them when a backup is chosen
	public void handleFile(HashMap fileRecord, String domain, String relativePath, String filename, byte[] symbolicLinkTarget, Short class_, Keybag keybag, Map encodingFormat) throws BadPaddingException
	{
	}

	public long sync(Map domain, Map filesDefuckedMap, MBDB mbdb) throws PDBException
	{
		return 0;
	}

	/** Keeps the backup's folder and device info under a new id (or the id it had when read before). */
	public synchronized void handleBackupLocation(long did, String backupPath, Map deviceInfo, MBDB mbdb) throws BadPaddingException
	{
		long id = backups.size();
		for (Map.Entry<Long, HashMap> e : backups.entrySet()) {
			if (backupPath.equals(e.getValue().get("BACKUP_PATH")))
				id = e.getKey();
		}
		HashMap info = new HashMap(deviceInfo);
		info.put("BACKUP_PATH", backupPath);
		backups.put(id, info);
		keybags.remove(id);
	}

	public boolean validateAndInfo(MBDB mbdb, Keybag keybag, File backupFolder, LoadingDialog dialog)
	{
		return true;
	}
}
