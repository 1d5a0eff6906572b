import java.io.File;
import java.math.BigInteger;

/**
 * One item of the summary list: a view of some data found in a backup, shown and saved by the UI.
 */
public abstract class ScavengerSummary
{
	/** false greys the item out in the list */
	public boolean isEnabled = false;

	/** progress of the current load, set by the UI when supportsLoadingBar() */
	protected ProgressCallback _pcb;

	/**
	 * Finds a file by its domain and path when there is no manifest: the file named
	 * sha1(domain-path) in the backup folder, its two-hex subfolder or Snapshot/.
	 * @return a record (without encryption key) locating that file, or null
	 */
	public static MBDB.Record searchRawFiles(File backupFolder, String domain, String path)
	{
		String hash = MBDB.Record.getBackupLocation(domain, path);
		for (final String loc : new String[] {hash, hash.substring(0, 2) + File.separator + hash, "Snapshot" + File.separator + hash}) {
			File f = new File(backupFolder, loc);
			if (f.isFile()) {
				MBDB.Record r = new MBDB.Record() {
					@Override
					public String backupLocation() {
						return loc;
					}
				};
				r.domain = domain;
				r.path = path;
				r.mode = 32768 | 420; // regular file, rw-r--r--
				r.length = BigInteger.valueOf(f.length());
				r.time1 = r.time2 = r.time3 = f.lastModified() / 1000;
				return r;
			}
		}
		return null;
	}

	public abstract String getTitle();

	/** icon file under res/ */
	public abstract String getImageName();

	public abstract String getLoadingMessage();

	public String getLoadingTitle()
	{
		return "Loading";
	}

	public String getSavingMessage()
	{
		return "Saving...";
	}

	public String getDefaultSaveName()
	{
		return getTitle().replaceAll("[\\\\/:*?\"<>|]", "_") + ".html";
	}

	/**
	 * Saves in the summary's own way to newLocation.
	 * @return false when the UI should save the HTML page itself
	 */
	public boolean doCustomSave(String newLocation, Keybag keybag, boolean trial, File backupFolder, String actualUDID)
	{
		return false;
	}

	public String getCustomSaveMessage(String newLocation)
	{
		return "Saved to " + newLocation + ". You can open your saved file with any web browser, or simply double-click it. We'll open it for you now too.";
	}

	/** what to open after a save to defaultLocation */
	public String getCustomSaveOpenLocation(String defaultLocation)
	{
		return defaultLocation;
	}

	/** path of an icon file outside the resources, or null for res/getImageName() */
	public String getNonResourceImage()
	{
		return null;
	}

	public boolean allowTrialSave()
	{
		return false;
	}

	/** whether the backup's keybag is needed (asking for the password) to read this summary */
	public boolean requiresEncryption()
	{
		return true;
	}

	public boolean supportsLoadingBar()
	{
		return false;
	}
}
