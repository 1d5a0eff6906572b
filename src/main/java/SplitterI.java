import org.eclipse.swt.widgets.Shell;

/** What Main needs from a program's main window. */
public interface SplitterI {
	Shell getShell();
	void show();
	void updateWithPDB(PDB pdb);
	void updateWithDeviceInfo(BackupFileFilter f);
	/**
	 * Declared to throw any Exception, so every caller has to handle a reload that fails.
	 */
	void refreshAllFromPDB() throws Exception;
	boolean triggerPreferences();
}
