/*
 * Placeholder manifest that records whether a plist was given and whether it reported encryption,
 * and refuses to write.
 */
import java.io.File;
import java.io.PrintStream;

// stands in for the manifest when no backup password was given
class ManifestDBLockedOut extends ManifestDBLocked {
    public boolean _plistExists;
    public boolean _plistSaysEncrypted;

    public ManifestDBLockedOut(boolean plistExists, Boolean isEncrypted) {
        super();
        _plistExists = plistExists;
        // A null flag counts as not encrypted.
        _plistSaysEncrypted = isEncrypted != null && isEncrypted;
    }
    
    @Override
    public void writeDB(File toWriteTo, PrintStream repairLogPW) {
        // Always throws, since there is no key to encrypt with.
        throw new RuntimeException("Need iOS 10.2+ backup password to create encrypted backups");
    }
}
