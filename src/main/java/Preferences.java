import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The program's preferences: one store for every value type, kept across runs as a serialized
 * HashMap in the Decipher app folder and read on first use. Values must be Serializable
 * (String, Boolean, Integer, ArrayList&lt;String&gt;, SWT Point, Splitter.PDFPaperSize).
 */
public class Preferences {
	private static HashMap<String, Object> prefs = null;

	private static File getPreferencesFile() {
		return new File(PDB.decipherAppDir, "prefs" + Registration.getProductCode() + ".dat");
	}

	/** The stored preferences, loaded from disk the first time; a missing or unreadable file gives none. */
	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> getPrefs() {
		if (prefs == null) {
			prefs = new HashMap<String, Object>();
			File f = getPreferencesFile();
			if (f.exists()) {
				try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
					prefs.putAll((HashMap<String, Object>) in.readObject());
				} catch (Exception e) {
					System.out.println("Could not read preferences: " + e);
				}
			}
		}
		return prefs;
	}

	/** The value stored under key, or defaultValue when there is none. */
	public static synchronized Object getPreferenceItem(String key, Object defaultValue) {
		Object value = getPrefs().get(key);
		return value == null ? defaultValue : value;
	}

	public static synchronized void setPreferenceItem(String key, Object value) {
		getPrefs().put(key, value);
	}

	public static synchronized boolean getBooleanPreferenceItem(String key, boolean defaultValue) {
		Object value = getPrefs().get(key);
		return value instanceof Boolean ? (Boolean) value : defaultValue;
	}

	public static synchronized void setBooleanPreferenceItem(String key, boolean value) {
		getPrefs().put(key, Boolean.valueOf(value));
	}

	public static synchronized void clearPreferenceItem(String key) {
		getPrefs().remove(key);
	}

	/** Writes the preferences to disk so the next run gets them back. */
	public static synchronized void savePreferencesInfo() {
		if (prefs == null) {
			return; // never read nor changed this run
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getPreferencesFile()))) {
			out.writeObject(prefs);
		} catch (Exception e) {
			System.out.println("Could not save preferences: " + e);
		}
	}
}
