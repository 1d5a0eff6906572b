import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;

/**
 * A handler for the files of a backup. Implementing classes are responsible for the bulk of the
 * program logic around the extraction of data.
 */
public interface BackupFileFilter 
{
	/**
	 * Per the docs below, validateAndInfo runs right after construction and a false stops the
	 * backup; handleFile then runs once per file, and sync once after the last file.
	 */
	boolean handleEncryptedBackups();
	boolean parseBackupMBDB();
	boolean handleFileWithDomain();

	/**
	 * Callback from the iterator containing the information of a single file. Filters
	 * must skip over files they don't care about (for example by checking domain or filename).
	 * 
	 * @param fileRecord The description of the file
	 * @param domain The domain of the file
	 * @param relativePath The relative path of this file
	 * @param filename The filename of this file
	 * @param keybag The Keybag object itself
	 * @throws BadPaddingException Thrown if the file key cannot be decrypted
	 */
	void handleFile(HashMap fileRecord, String domain, String relativePath, String filename, byte[] symbolicLinkTarget, Short class_, Keybag keybag, Map encodingFormat) throws BadPaddingException;
	
	/**
	 * Callback from the iterator once all files have been iterated. Allows
	 * the Filter to do final clean up.
	 * 
	 * @throws PDBException
	 */
	long sync(Map domain, Map filesDefuckedMap, MBDB mbdb) throws PDBException;

	
	/**
	 * Handles the location of a backup folder, for actions where the folder matters more than
	 * the files in it.
	 * 
	 * @throws BadPaddingException
	 */
	void handleBackupLocation(long currentMS, String asdf, Map manifestProperties, MBDB mbdb) throws BadPaddingException;

	/**
	 * Should be invoked immediately after instantiating the Filter. If this method returns false,
	 * the backup operation will not start.
	 */
	boolean validateAndInfo(MBDB mbdb, Keybag keybag, File backupFolder, LoadingDialog dialog);
}
