/*
 * Reads and writes the manifest database of encrypted backups. readEncryptedManifestDB gets the
 * keybag by prompting for the backup password and unwraps the manifest key with it. It then
 * decrypts Manifest.db into a temp file and loads it, falling back to a reconstruction when
 * decryption throws. The unwrapped key is kept so writeDB can re-encrypt what it writes.
 * readBackupManifestForceLoopPassword keeps prompting until a real manifest is read.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

import org.apache.commons.lang3.tuple.Pair;

public class ManifestDBLocked extends ManifestDB {
    /**
     * Unwrapped manifest key used by writeDB to encrypt; stays null when the no-argument
     * constructor is used.
     */
    protected byte[] manifestKey;
    
    public static ManifestDB readEncryptedManifestDB(File backupDir, File manifestPlist) { // returns null for user cancelled
        try {
            Pair<Keybag, Boolean> maybeKeybag = EncryptionReader.getKeybagFromFile(manifestPlist,
                    "In order to read the file list in iOS 10.2 and later, you need to enter your backup password.\n" +
                    "This is the password you type into iTunes when trying to restore the backup.\n" +
                    "This password remains on your computer and is never transmitted anywhere.", "Strengthened passwords in iOS 10.2 will take a few seconds to verify.", false, backupDir);
            Keybag keybag=maybeKeybag.getLeft();
            // Without a keybag, the REPAIR, ACTIVITY and REFRESH software kinds get a
            // ManifestDBLockedOut placeholder carrying the keybag lookup's flag. Every other kind
            // gets null.
            if(keybag == null) {
                switch(Kind.softwareKind) {
                    case REPAIR:
                    case ACTIVITY:
                    case REFRESH:
                        return new ManifestDBLockedOut(manifestPlist != null, maybeKeybag.getRight());
                    default:
                        return null;
                }
            }

            byte[] manifestKey = EncryptionReader.getManifestKeyFromFile(manifestPlist);
            if(manifestKey == null) {
                throw new RuntimeException("Locked ManifestDB and we have no key!\n" + manifestPlist + "\n" + backupDir.getName());
            }

            File tempFile = File.createTempFile("mdbtemp", ".db");
            tempFile.deleteOnExit();

            // The stored value is a 4-byte protection class prefix followed by the wrapped key.
            // For an n-byte value, these are bytes 0-3 and bytes 4 to n-1.
            byte[] encryption_key = Arrays.copyOfRange(manifestKey, 4, manifestKey.length);
            byte[] protClassBytes = Arrays.copyOfRange(manifestKey, 0, 4);
            short protection_class = (short) protClassBytes[0]; // low byte only

            byte[] unwrappedKey = keybag.unwrapKeyForClass(protection_class, encryption_key);

            if(unwrappedKey == null) {
                throw new RuntimeException("Manifest issue 1040");
            }

            try {
                // If decryption throws, the stack trace is printed and a ManifestDBReconstruct,
                // built from the same temp file and key, is returned instead.
                Keybag.AESDecrypt(unwrappedKey, new File(backupDir, "Manifest.db"), tempFile);
            } catch(Exception e) {
                e.printStackTrace();
                ManifestDBReconstruct retVal = new ManifestDBReconstruct();
                retVal.reconstruct2(tempFile, unwrappedKey, backupDir);
                return retVal;
            }
            ManifestDBLocked retVal = new ManifestDBLocked(tempFile.getParentFile(), tempFile.getName(), unwrappedKey);
            // The temp file is deleted right after construction, so the superclass constructor
            // must have read what it needs from it.
            tempFile.delete();
            return retVal;
        } catch(IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }
    
    protected ManifestDBLocked(File backupDir, String filename, byte[] mk) {
        super(backupDir, filename);
        manifestKey = mk;
    }    
    
    protected ManifestDBLocked() {
    }
    
    @Override
    public void writeDB(File toWriteTo, PrintStream repairLogPW) {
        try {
            File tempFile = File.createTempFile("mdbtemp", ".db");
            // The plain database goes to a temp file first and is then AES-encrypted with
            // manifestKey into the target. IOExceptions are mapped by
            // CrashReporter.getSpaceOrDeletedException using the target's parent folder.
            super.writeDB(tempFile, repairLogPW);
            Keybag.AESEncrypt(manifestKey, tempFile, toWriteTo);
            tempFile.delete();
        } catch(IOException e) {
            throw CrashReporter.getSpaceOrDeletedException(e, toWriteTo.getParentFile());
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void writeDBDecrypted(File toWriteTo, PrintStream repairLogPW) {
        try {
            super.writeDB(toWriteTo, repairLogPW);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns only once MBDB.readBackupManifest yields something other than a ManifestDBLockedOut.
     * The manifest is re-read only when the prompt produced a keybag; otherwise the loop prompts
     * again.
     */
    public static MBDB readBackupManifestForceLoopPassword(File backupDir, String repromptText) {
        MBDB retVal = MBDB.readBackupManifest(backupDir);
        while(retVal instanceof ManifestDBLockedOut) {
            String cancelText = "";
            Pair<Keybag, Boolean> kbe = EncryptionReader.getKeybag(backupDir, repromptText, cancelText);
            if(kbe.getLeft() != null) {
                retVal = MBDB.readBackupManifest(backupDir);
            }
        }
        return retVal;
    }
}
