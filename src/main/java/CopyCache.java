import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.apache.commons.io.FileUtils;

/**
 * The repair writes a new backup folder beside the original one. Files that stay as they are get
 * hard-linked from the original (or its Snapshot folder) into the new folder; files that are
 * written get copied first, so the original backup is never changed.
 */
public class CopyCache {
	/** the repair log, kept in the repaired backup folder */
	public static final String REPAIR_LOG_FILENAME = "repair_log.txt";

	private final File originalBK;
	private final File newBK;

	/** @param newBK the folder being built, null when only reading the original */
	public CopyCache(File originalBK, File newBK) {
		this.originalBK = originalBK;
		this.newBK = newBK;
	}

	public File getOriginalBKFolder() {
		return originalBK;
	}

	public File getNewBKFolder() {
		return newBK;
	}

	/** appends to the repair log of the new backup */
	public PrintStream openLoggingWriter() {
		return openLoggingWriterFromFolder(newBK);
	}

	/** appends to the repair log kept in the given backup folder */
	public static PrintStream openLoggingWriterFromFolder(File folder) {
		try {
			return new PrintStream(new FileOutputStream(new File(folder, REPAIR_LOG_FILENAME), true), true, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** gives the new backup its own copy of a top-level file of the original (Info.plist, Manifest.db...) */
	public File copyForWriteIfNeeded(String name) throws IOException {
		return copyForWriteIfNeeded(name, getPathForRead(name));
	}

	/** copies source into the new backup as name unless it is there already; null when there is none */
	public File copyForWriteIfNeeded(String name, File source) throws IOException {
		File f = new File(newBK, name);
		if (!f.exists())
			PDB.copyFile(source, f);
		return f.exists() ? f : null;
	}

	/** copies the original's file of the record to temp; false when the backup has none */
	public boolean copyToTemp(MBDB.Record r, File temp) throws IOException {
		File f = getFile(r);
		if (f == null)
			return false;
		PDB.copyFile(f, temp);
		return true;
	}

	public boolean fileExists(MBDB.Record r) {
		return getFile(r) != null;
	}

	public boolean fileExistsNewBackup(MBDB.Record r) {
		return new File(newBK, r.backupLocation()).exists();
	}

	/** the original's file of the record (main folder or Snapshot), or null */
	public File getFile(MBDB.Record r) {
		return Util.findRecordInBackup(originalBK, r);
	}

	public File getPathForRead(String bkLocation) {
		return new File(originalBK, bkLocation);
	}

	/** the file in the original's Snapshot folder, or null when there is none */
	public File getPathForSnapshotRead(String bkLocation) {
		File f = new File(originalBK, "Snapshot" + File.separator + bkLocation);
		return f.exists() ? f : null;
	}

	/** links the Snapshot version of the file into the new backup */
	public boolean linkSnapshot(String bkLocation) {
		return linkExternal(bkLocation, getPathForSnapshotRead(bkLocation));
	}

	/** links the original's file into the new backup unless it is there already; the new file, or null on failure */
	public File linkIfNeeded(String bkLocation) {
		File f = newFile(bkLocation);
		if (!f.exists() && !PDB.hardLinkFile(getPathForRead(bkLocation).getAbsolutePath(), f.getAbsolutePath()))
			return null;
		return f;
	}

	/** puts the given file (a temp file or another backup's) into the new backup, replacing what is there */
	public boolean linkExternal(String bkLocation, File external) {
		return external != null && PDB.hardLinkFile(external.getAbsolutePath(), newFile(bkLocation).getAbsolutePath(), true);
	}

	/** writes the stream as the new backup's file; an existing link is removed first so the original is kept */
	public void forceInputStreamNewBackup(String bkLocation, InputStream is) throws IOException {
		File f = newFile(bkLocation);
		f.delete();
		FileUtils.copyInputStreamToFile(is, f);
	}

	public boolean originalHasSnapshot() {
		return new File(originalBK, "Snapshot").isDirectory();
	}

	/** copies a replacement found in another backup into the new backup; FileNotFoundException when it can't be read */
	public boolean copyExternal(String bkLocation, RepairUtil.ReplacementFile replacement) throws FileNotFoundException {
		File f = newFile(bkLocation);
		f.delete();
		try {
			PDB.copyFile(replacement.file, f);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			return false;
		}
		return f.exists();
	}

	/** the file in the new backup, its folder created */
	private File newFile(String bkLocation) {
		File f = new File(newBK, bkLocation);
		f.getParentFile().mkdirs();
		return f;
	}
}
