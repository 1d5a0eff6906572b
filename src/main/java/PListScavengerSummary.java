import com.dd.plist.NSObject;

import java.io.File;
import java.io.IOException;

/**
 * A generic feature summary for plist file content
 */
abstract class PListScavengerSummary extends ScavengerHTMLSummary
{
    /**
     * MBDB Reference to the file containing the plist data
     */
    protected MBDB.Record plistRecord;

    /**
     * Unlike OptionalKeychainSummary, a plist file that cannot be found produces a "disappeared"
     * page.
     */
    public File getHTMLForSummary( Keybag keybag, boolean trial, File backupFolder, String actualUDID ) throws IOException
    {
        try
        {
            File backupFile = Util.findRecordInBackup( backupFolder, plistRecord );
            if ( backupFile == null ) { return getHTMLForDissapeared( backupFolder.getAbsolutePath() ); }
            // A file that exists but cannot be read gets a permissions page, and no parse is
            // attempted.
            if ( backupFile.exists() && ! backupFile.canRead() )
            {
                return getHTMLForPermissions( backupFile.getName() );
            }
            NSObject plistContents = EncryptionReader.parsePlist( keybag, backupFolder, plistRecord );

            return getHTMLForPlistContents( keybag, trial, backupFolder, actualUDID, plistContents );
        }
        catch ( UnsupportedOperationException uoe ) {
            // These two exception types are turned into null contents, which
            // getHTMLForPlistContents must render as unrecoverable. Any other exception is wrapped
            // and rethrown.
            return getHTMLForPlistContents( keybag, trial, backupFolder, actualUDID, null );
        }
        catch ( StringIndexOutOfBoundsException iob ) {
            return getHTMLForPlistContents( keybag, trial, backupFolder, actualUDID, null );
        }
        catch ( Exception plfe ) { throw new RuntimeException( plfe ); }
    }

    /**
     * Generate the HTML for the summary from a plist data file.
     *
     * @param keybag Keybag that has the necessary keys for decrypting encrypted backups, or null if not needed.
     * @param trial Is a trial being performed?
     * @param backupFolder Backup Folder to read data from
     * @param actualUDID The UDID of the backup, in case redaction of data is required
     * @param plistContents The contents of the plist file, or null if the plist file was unrecoverable.
     * @return HTML File handle
     */
    public abstract File getHTMLForPlistContents( Keybag keybag, boolean trial, File backupFolder, String actualUDID, NSObject plistContents ) throws IOException;
}
