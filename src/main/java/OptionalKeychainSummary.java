/*
 * Renders a keychain plist into an HTML report and treats the plist as optional, so a missing file
 * yields a report from empty contents instead of a failure. getHTMLForSummary locates plistRecord
 * in the backup. If the file exists but can't be read, it returns a permissions page; otherwise it
 * parses the file with the keybag and passes the result to getHTMLForPlistContents. That method
 * writes an error notice for a non-dictionary value, and otherwise hands the dictionary to
 * writeKeychain. Two exception types thrown during lookup or parsing are downgraded to null
 * contents; any other exception is rethrown as a RuntimeException.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

public abstract class OptionalKeychainSummary extends KeychainSummary
{
    public OptionalKeychainSummary( HashRecordList hmbdb, MBDB mbdb, File backupFolder )
    {
        super( hmbdb, mbdb, backupFolder );
    }

    public File getHTMLForSummary( Keybag keybag, boolean trial, File backupFolder, String actualUDID ) throws IOException
    {
        try
        {
            File backupFile = Util.findRecordInBackup( backupFolder, plistRecord );
            NSObject plistContents = null;
            if ( backupFile != null ) // The file is optional; a missing one is handled as empty contents
            {
                if ( backupFile.exists() && ! backupFile.canRead() )
                {
                    return getHTMLForPermissions( backupFile.getName() );
                }
                plistContents = EncryptionReader.parsePlist( keybag, backupFolder, plistRecord );
            }

            return getHTMLForPlistContents( keybag, trial, backupFolder, actualUDID, plistContents );
        }
        catch ( UnsupportedOperationException uoe ) {
            // Handled like a missing file: the report is built from null contents instead of
            // failing.
            return getHTMLForPlistContents( keybag, trial, backupFolder, actualUDID, null );
        }
        catch ( StringIndexOutOfBoundsException iob ) {
            return getHTMLForPlistContents( keybag, trial, backupFolder, actualUDID, null );
        }
        catch ( Exception plfe ) { throw new RuntimeException( plfe ); }
    }

    public File getHTMLForPlistContents( Keybag keybag, boolean isTrial, File backupFolder, String actualUDID, NSObject keychainDict ) throws IOException
    {
        File htmlTempFile = File.createTempFile( "optkeychain", ".html" );
        htmlTempFile.deleteOnExit();
        BufferedWriter htmlWriter = makeWriterAndBootstrapHeader( htmlTempFile, "Decipher Backup Browser" + getTitle() );

        // Only a present, non-dictionary value takes the error path. Null contents fall through to
        // writeKeychain.
        if ( keychainDict != null && ! (keychainDict instanceof NSDictionary) )
        {
            htmlWriter.write( "<p>Error reading keychain. This file may be from an incompatible version of iOS, or the file is broken in the backup. Please try making a new backup, or contact us.</p>" );
            htmlWriter.write( "<a href=\"http://vendor.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>" );
        }
        else
        {
            try
            {
                // The cast accepts null, so a missing plist reaches writeKeychain as a null
                // dictionary.
                NSDictionary dict = (NSDictionary) keychainDict;

                writeKeychain( dict, keybag, htmlWriter, isTrial, backupFolder, actualUDID );
            }
            catch ( Exception e ) { throw new RuntimeException( e ); }
        }

        closeBootstrapHeadersAndWriter( htmlWriter );

        return htmlTempFile;
    }
}
