/**
 * Where the Photo Vault apps (com.enchantedcloud.photovault and the pro version) keep their data
 * in a backup; the PIN lives in the app's preferences plist.
 */
public class PhotoVaultPIN {
	/** the backup domain of the app with the given bundle id */
	public static String PV_DOMAIN(String bundleID) {
		return MBDB.APPDOMAIN + bundleID;
	}

	/** the path, inside the app's domain, of its preferences plist (which holds the PIN) */
	public static String PV_PREFERENCES_RECORD(String bundleID) {
		return "Library/Preferences/" + bundleID + ".plist";
	}
}
