import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;

public class EncryptionReader {
	
	public static boolean DO_AGGRESSIVE_RAW_CHECK = false;
	
	private static final Map<String, ArrayList<String>> knownPasswords = new TreeMap<String, ArrayList<String>>();
	private static final Map<String, String> passwordsForBackups = new TreeMap<String, String>();
	private static final Map<String, Pair<String, byte[]>> derivedPasswordForBackups = new TreeMap<String, Pair<String, byte[]>>();
	private static final Map<String, ArrayList<Pair<String, byte[]>>> knownDerivedPasswords = new TreeMap<String, ArrayList<Pair<String, byte[]>>>();
	public static final String MANIFEST_PLIST = "Manifest.plist";
	private static final boolean GUESS_EMPTY_PASSWORD = false;
	public static final String MANIFEST_KEY_NAME = "ManifestKey";

	public static MBDB.Record makeTempRecord(String domain, String path, byte[] key, short flags, MBDB dummyForCreation) {
		MBDB.Record r = dummyForCreation.newRecord(domain, path);
		r.unknown1 = key;
		r.flags = flags;
		return r;
	}
	
	public static MBDB.Record makeTempRecord(String domain, String path, byte[] key, Short flags, MBDB dummyForCreation) {
		return makeTempRecord(domain, path, key, (flags == null ? 0 : flags.shortValue()), dummyForCreation);
	}
	
	public static boolean isThisFileEncrypted(MBDB.Record r, Keybag maybeKeybag) {
		if (maybeKeybag == null)
			return false; //unencrypted backup
		try {
			if (r.getDecryptionKey(maybeKeybag) != null)
				return true; //it's encrypted and provided keybag (password) works
			else
				return false;
		} catch (Keybag.InvalidPasswordException ipe) {
			return true; //it's encrypted and *provided keybag didn't decrypt*
		}
	}

	public static InputStream openEncryptedFileForRead(File theFile, MBDB.Record r, Keybag keybag) throws FileNotFoundException {
		if (r == null || !theFile.exists()) {
			return null;
		}
		
		try {
			if (keybag == null) {
				return r.wrapDecorator(FileUtils.openInputStream(theFile));
			}
			byte[] dkey = r.getDecryptionKey(keybag);
			if (dkey == null)
				return r.wrapDecorator(FileUtils.openInputStream(theFile)); //assume no encryption since there's no key for this file
			return r.wrapDecorator(Keybag.AESDecrypt(dkey, theFile));
		} catch (Keybag.InvalidPasswordException ipe) {
			System.out.println("encrypted with the wrong password?");
			ipe.printStackTrace();
			return null;
		} catch (FileNotFoundException fnfe) {
			throw fnfe;
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}
	
	public static InputStream openEncryptedFileForRead(File theFile, String domain, String path, MBDB mbdb, Keybag keybag) throws IOException {
		if (!theFile.exists())
			return null;
		if (keybag == null) {
			return FileUtils.openInputStream(theFile);
		}
		MBDB.Record r = mbdb.findRecord(domain, path);
		return openEncryptedFileForRead(theFile, r, keybag);
	}
	
	public static InputStream openEncryptedFileForRead(File theFile, String domain, String path, MBDB mbdbCanBeNull) throws IOException {
		File containingBackup = theFile.getParentFile();
		Pair<Keybag, Boolean> kbpair = getKeybag(containingBackup, "Please enter the password for this backup", "or cancel.");
		boolean isEncrypted = kbpair.getRight();
		if (!isEncrypted)
			return FileUtils.openInputStream(theFile); //not encrypted at all. we're done
		Keybag keybag = kbpair.getLeft();
		if (keybag == null) {
			return null; //cancel. give up
		}
		//no mbdb given, so read it from the backup to find the file's record
		if (mbdbCanBeNull == null)
			mbdbCanBeNull = MBDB.readBackupManifest(containingBackup);
		return openEncryptedFileForRead(theFile, domain, path, mbdbCanBeNull, keybag);
	}
	
	public static void decryptFile(File theOriginalFile, MBDB.Record r, Keybag keybag, File destinationFile ) throws IOException, BadPaddingException {
		if (!theOriginalFile.exists())
			throw new FileNotFoundException("original file missing: " + theOriginalFile.getAbsolutePath());
		if (DO_AGGRESSIVE_RAW_CHECK && r.isUnencryptedRawWithFile(theOriginalFile)) {
			throw new IOException("likelyPlainFile");
		}
		InputStream is = openEncryptedFileForRead(theOriginalFile, r, keybag);
		FileOutputStream os = FileUtils.openOutputStream(destinationFile);
		if (is == null) {
			if (os != null) {
				IOUtils.closeQuietly(os);	
			}
			throw new IOException("input stream not opened: " + theOriginalFile.getAbsolutePath());
		}
		if (os == null) {
			if (is != null) {
				IOUtils.closeQuietly(is);
			}
			throw new IOException("output stream not opened: " + destinationFile.getAbsolutePath());
		}
		PDB.copyFileStreams(is, os);
		IOUtils.closeQuietly(os);
		IOUtils.closeQuietly(is);
	}
	
	public static NSObject parsePlist(Keybag keybag, File backupFolder, MBDB.Record plistRecord) throws Exception{
		File backupFile = Util.findRecordInBackup(backupFolder, plistRecord);
		InputStream plistInputStream = null;
		if (backupFile != null && backupFile.exists())
		{
			if (keybag != null) {
				plistInputStream = EncryptionReader.openEncryptedFileForRead(backupFile, plistRecord, keybag);
			}
			else {
				plistInputStream = FileUtils.openInputStream(backupFile);
			}
		}
		if (plistInputStream == null) {
			return null;
		}
		try {
			return PropertyListParser.parse(plistInputStream);
		} catch (Exception t) {
			if (keybag != null && plistRecord.hasEncryptionKey()) {
				//the file may be stored plain despite having a key; if it looks like xml, read it without decrypting
				String mimeType = MBDB.Record.detectMimeTypeWithFile(backupFile);
				if (mimeType != null && mimeType.equals("application/xml")) {
					MBDB.Record newRecord = plistRecord.dummyRecordCopy();
					return parsePlist(null, backupFolder, newRecord);
				}
			}
			return null;
		}
	}
	
	public static boolean isEncryptedAsBoolean(NSObject encryptedNum) {
		if (encryptedNum == null)
			return false;
		if (encryptedNum instanceof NSNumber)
			return ((NSNumber) encryptedNum).boolValue();
		if (encryptedNum instanceof NSString) {
			String encryptedString = ((NSString) encryptedNum).toString();
			return (encryptedString.equalsIgnoreCase("yes") || encryptedString.equalsIgnoreCase("true") );
		}
		throw new RuntimeException("Expected num/bool encryption entry. Got: " + encryptedNum);
	}
	
	public static File getManifestPlist(File backupFolder) {
		File manifestF = new File(backupFolder, "Snapshot" + "/" + MANIFEST_PLIST);
		if (manifestF.exists())
			return manifestF; //snapshot manifest takes precedence
		manifestF = new File(backupFolder, MANIFEST_PLIST);
		if (manifestF.exists())
			return manifestF;
		return null;
	}

	/**
	 * null left for keybag means not encrypted OR user canceled entering password
	 * @param cleaningBackup
	 */
	public static Pair<Keybag, Boolean> getKeybag(File cleaningBackup, String prompt, String cancelText) {
		return getKeybag(cleaningBackup, prompt, cancelText, false);
	}

	/**
	 * @param cleaningBackup is the original folder, where the backups are (and the Manifest.plist)
	 * @param abortEncrypted
	 * @return Null is either error OR user chose cancel. Boolean means was encrypted
	 */
	public static Pair<Keybag, Boolean> getKeybag(File cleaningBackup, String prompt, String cancelText, boolean abortEncrypted) {
		if (!cleaningBackup.isDirectory()) {
			return Pair.of(null, new Boolean(false)); //null keybag, not encrypted
		}
		File manifestF = getManifestPlist(cleaningBackup);
		if (manifestF == null) {
			return Pair.of(null, new Boolean(false)); //null keybag, not encrypted
		}
		return getKeybagFromFile(manifestF, prompt, cancelText, abortEncrypted, cleaningBackup);
	}
	
	public static Pair<Keybag, Boolean> getKeybagFromFile(File manifestF, String prompt, String cancelText, boolean abortEncrypted, File cleaningBackup) {
		try {
			NSDictionary manifestPlist = ManifestPLReader.parseManifest(manifestF);

			Date manifestCreationDate = Util.getFileCreatedTime(manifestF);
			return getKeybagFromFile(manifestPlist, prompt, cancelText, abortEncrypted, manifestCreationDate, cleaningBackup);
		} catch (Exception e) {
			return Pair.of(null, new Boolean(false)); //null keybag, not encrypted
		} catch (OutOfMemoryError brokenPlist) {
			throw brokenPlist;
		}
	}
	
	/**
	 * null left for keybag means 1) not encrypted OR 2) user canceled entering password
	 * @param manifestPlist
	 * @param prompt
	 * @param cancelText
	 * @param abortEncrypted
	 * @param backupDate
	 * @param cleaningBackup
	 * @return keybag (or null) and whether the backup is encrypted
	 */
	public static Pair<Keybag, Boolean> getKeybagFromFile(NSDictionary manifestPlist, String prompt, String cancelText, boolean abortEncrypted, Date backupDate, File cleaningBackup) {
		try {

			NSObject encryptedNum = (NSObject) manifestPlist.objectForKey("IsEncrypted");
			boolean isEncrypted = false;
			if (encryptedNum != null) {
				if (encryptedNum instanceof NSNumber)
					isEncrypted = ((NSNumber) encryptedNum).boolValue();
				else if (encryptedNum instanceof NSString) {
					String encryptedString = ((NSString) encryptedNum).toString();
					isEncrypted = (encryptedString.equalsIgnoreCase("yes") || encryptedString.equalsIgnoreCase("true"));
				}
				else {
					throw new RuntimeException("Expected num/bool encryption entry. Got: " + encryptedNum);
				}
			}
			if (!isEncrypted) {
				return Pair.of(null, new Boolean(false)); //null keybag, not encrypted
			}

			if (abortEncrypted)
				return Pair.of(null, new Boolean(true)); //null keybag, encrypted. just abort processing

			String backupInfo = null;
			String udid = null;
		 	try {
		 		NSDictionary lockdown = (NSDictionary) manifestPlist.objectForKey("Lockdown");
			 	NSString udidNS = (NSString) lockdown.objectForKey("UniqueDeviceID");
		 		udid = udidNS.toString().toLowerCase();
		 		
		 		NSString deviceName = (NSString) lockdown.objectForKey("DeviceName");
		 		if (deviceName != null || backupDate != null) {
		 			StringBuilder sb = new StringBuilder(100);
		 			sb.append("(Backup password is from ");
		 			if (deviceName != null) {
		 				sb.append(deviceName.toString());
		 				System.out.println(deviceName);
		 				System.out.println(deviceName.toString());
		 			}
		 			if (backupDate != null) {
		 				DateFormat df = DateFormat.getInstance();
		 				sb.append(", ");
		 				sb.append(df.format(backupDate));
		 			}
		 			sb.append(")");
		 			backupInfo = sb.toString();
		 		}
		 	} catch (Throwable t) {
		 		//don't fail getting the keybag over missing device info
		 		udid = null;
		 		backupInfo = null;
		 	}
			NSData keybag = (NSData) manifestPlist.objectForKey("BackupKeyBag");

			if (keybag != null) {
				//encrypted with a keybag
				String absPath = cleaningBackup.getAbsolutePath();
				
				//try derived keys remembered for this path or UDID
				ArrayList<Pair<String, byte[]>> knownDerivedList = getDerivedPasswords(absPath, udid);
				for (Pair<String, byte[]> derivedPair : knownDerivedList) {
					try {
						byte[] derived = derivedPair.getRight();
						String forPW = derivedPair.getLeft();
						Keybag k = new Keybag(keybag, derived); //WILL throw exceptions on non-decrypt. password mismatch
						rememberPassword(absPath, udid, forPW, derived);
						return Pair.of(k, new Boolean(true)); //made a key
					} catch (Exception e) {
						//continue trying other passwords
					}
				}
				
				JFrame checkingPasswords = null;
				if (backupInfo == null)
					checkingPasswords = createWaitDialog(new String[] { "Processing backup encryption using password(s)", "you've already entered."  });
				else
					checkingPasswords = createWaitDialog(new String[] { "Processing backup encryption using password(s)", "you've already entered.", backupInfo });
				
				//Let's try the in-memory cache of passwords tried by path		
				if (cleaningBackup != null) {
					String password = passwordsForBackups.get(cleaningBackup.getAbsolutePath());
					if (password != null) {
						try {
							Keybag k = new Keybag(keybag, password); //will throw on non-decrypt. password mismatch
							if (checkingPasswords != null) {
								checkingPasswords.dispose();
								checkingPasswords = null;
							}
							rememberPassword(null, udid, password, k.getDerivedKey());
							return Pair.of(k, new Boolean(true)); //made a key
						} catch (Exception e) {
							//continue trying other passwords
						}	
					}
				}
				
				if (udid != null) {
					ArrayList<String> pwsToTry = knownPasswords.get(udid);
					if (pwsToTry != null) {
						for (String password : pwsToTry) {
							try {
								Keybag k = new Keybag(keybag, password); //will throw on non-decrypt. password mismatch
								if (checkingPasswords != null) {
									checkingPasswords.dispose();
									checkingPasswords = null;
								}
								rememberPassword(cleaningBackup.getAbsolutePath(), null, password, k.getDerivedKey());
								return Pair.of(k, new Boolean(true)); //made a key
							} catch (Exception e) {
								// password might not be valid for this backup
							}
						}
					}
				}
				
				//program will ask for password here
				if (checkingPasswords != null) {
					checkingPasswords.dispose();
					checkingPasswords = null;
				}

				//Finally. going to have to enter the password manually
				while (true) {
					String password = getPasswordOrNull(prompt, cancelText, backupInfo);
					if (password == null)
						return Pair.of(null, new Boolean(true)); //null keybag, encrypted. password entry canceled

					//throws error on invalid password
					try {
						checkingPasswords = createWaitDialog(new String[] { "Checking password... This will take a", "moment for iOS 10.2 and later backups!" });
						Keybag k = new Keybag(keybag, password);
						checkingPasswords.dispose();
						checkingPasswords = null;
						rememberPassword(cleaningBackup != null ? cleaningBackup.getAbsolutePath() : null, udid, password, k.getDerivedKey());
						return Pair.of(k, new Boolean(true)); //made a key
					} catch (Exception e) {
						if (checkingPasswords != null) {
							checkingPasswords.dispose();
							checkingPasswords = null;
						}
						e.printStackTrace();
						prompt = "Incorrect backup password, please try again.";
					}
				}
			}
			//no success decrypting
			return Pair.of(null, new Boolean(true)); //null keybag, encrypted
		} catch (Exception e) {
			return Pair.of(null, new Boolean(false)); //null keybag, not encrypted
		}
	}

	/**
	 * @param manifestF
	 * @return
	 * Null IF:
	 * 1) no manifest key or
	 * 2) error
	 */
	public static byte[] getManifestKeyFromFile(File manifestF) {
		try {
			NSDictionary manifestPlist = ManifestPLReader.parseManifest(manifestF);
			NSData manifestKey = (NSData) manifestPlist.get(MANIFEST_KEY_NAME);
			if (manifestKey == null) {
				return null;
			}
			else {
				return manifestKey.bytes();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static void rememberPassword(String absPath, String udid, String password, byte[] derivedKey) {
		if (udid != null)
			udid = udid.toLowerCase();
		if (absPath != null) {
			if (password != null)
				passwordsForBackups.put(absPath, password);
			if (derivedKey != null) {
				if (password == null) {
					throw new RuntimeException("Need string key for derived key");
				}
				derivedPasswordForBackups.put(absPath, Pair.of(password, derivedKey));
			}
		}
		if (udid != null) {
			if (password != null) {
				ArrayList<String> pwsToTry = knownPasswords.get(udid);
				if (pwsToTry == null) {
					pwsToTry = new ArrayList<String>();
					knownPasswords.put(udid, pwsToTry);
				}
				pwsToTry.add(password);
			}
			if (derivedKey != null) {
				if (password == null) {
					throw new RuntimeException("Need string key for derived key");
				}
				ArrayList<Pair<String, byte[]>> derivedToTry = knownDerivedPasswords.get(udid);
				if (derivedToTry == null) {
					derivedToTry = new ArrayList<Pair<String, byte[]>>();
					knownDerivedPasswords.put(udid, derivedToTry);
				}
				derivedToTry.add(Pair.of(password, derivedKey));
			}
		}
	}

	public static ArrayList<Pair<String, byte[]>> getDerivedPasswords(String absPath, String udid) {
		if (udid != null)
			udid = udid.toLowerCase();
		ArrayList<Pair<String, byte[]>> retVal = new ArrayList<Pair<String, byte[]>>(2);
		if (absPath  != null) {
			Pair<String, byte[]> x = derivedPasswordForBackups.get(absPath);
			if (x != null)
				retVal.add(x);
		}
		if (udid != null) {
			ArrayList<Pair<String, byte[]>> deriveds = knownDerivedPasswords.get(udid);
			if (deriveds != null) {
				for (Pair<String, byte[]> x : deriveds)
					retVal.add(x);
			}
		}
		return retVal;
	}

	public static ArrayList<String> getPasswords(String absPath, String udid) {
		if (udid != null)
			udid = udid.toLowerCase();
		ArrayList<String> retVal = new ArrayList<String>(2);
		if (absPath  != null) {
			String x = passwordsForBackups.get(absPath);
			if (x != null)
				retVal.add(x);
		}
		if (udid != null) {
			ArrayList<String> pwsToTry = knownPasswords.get(udid);
			if (pwsToTry != null) {
				for (String pw : pwsToTry) {
					retVal.add(pw);
				}
			}
		}
		return retVal;
	}
	
	public static ArrayList<String> getAnyPasswords() {
		ArrayList<String> retVal = new ArrayList<String>(2);
		retVal.addAll(passwordsForBackups.values());
		for(String key : knownPasswords.keySet()) {
			retVal.addAll(knownPasswords.get(key) );
		}
		return retVal;
	}
	
	private static boolean PROVIDE_PASSWORD_LOOKUP = false;
	
	public static String getPasswordOrNull(String prompt, String cancelText, String backupInfo) {
		JFrame frmOpt = new JFrame();
		JPanel panel = new JPanel();
		
	    panel.setLayout(new FlowLayout());
	    
	    panel.add(new JLabel("Initializing decryption libraries"));
	    panel.add(new JLabel("for encrypted backup..."));

        frmOpt.add(panel);
        
        frmOpt.setVisible(true);
        frmOpt.setLocationRelativeTo(null);
        frmOpt.setSize(300, 75);
        frmOpt.setAlwaysOnTop(true);
        
		JTextField password = new JPasswordField();
		Object[] ob;
		if (backupInfo == null) {
			ob = new Object[] { prompt, password, cancelText };
		}
		else
			ob = new Object[] { prompt, backupInfo, password, cancelText };
		
		 password.addAncestorListener( new RequestFocusListener() ); //help focus in input
		
		String ok = "Ok";
		
		int result = JOptionPane.showOptionDialog(
				frmOpt,
				ob,
				"Please enter your backup password",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				Util.IS_MAC && PROVIDE_PASSWORD_LOOKUP ? new Object[] { ok, "Help", "Cancel", "Lookup" } : new Object[] { ok, "Help", "Cancel" },
				ok);
		
		frmOpt.dispose();
		if (result == JOptionPane.OK_OPTION) {
			String passwordValue = password.getText();
			if (passwordValue != null && passwordValue.equals("")) {
				//blank entry is mapped to the OS-specific empty password
				return getEmptyPasswordForOS();
				
			}
			return passwordValue;
		}
		else if (result == 1) { //help
			Util.openURLInBrowser(getPasswordHelpURLByProgram());
			return getPasswordOrNull(prompt, cancelText, backupInfo);
		}
		else if (result == 3) { //lookup on mac
			PDB.lookupMacBackupPasswords();
			return getPasswordOrNull(prompt, cancelText, backupInfo);
		}
		else
			return null;
	}
	
	/**
	 * Returns code that sort of represents a blank password for use in certain circumstances
	 */
	public static String getEmptyPasswordForOS() {
		return Util.IS_MAC ?  "" : "\u0000";
	}
	
	public static void notifyEmptyPassword() {
		JFrame frmOpt = new JFrame();
		JPanel panel = new JPanel();
		
	    panel.setLayout(new FlowLayout());
	    
	    panel.add(new JLabel("Initializing decryption libraries"));
	    panel.add(new JLabel("for encrypted backup..."));

        frmOpt.add(panel);
        
        frmOpt.setVisible(true);
        frmOpt.setLocationRelativeTo(null);
        frmOpt.setSize(300, 75);
        frmOpt.setAlwaysOnTop(true);
        
		Object[] ob = new Object[] { "We've detected that your backup password is set to blank,", "and have entered the blank password for you."};
		
		Object[] options = {"Ok", "What does this mean?"}; 
				
		int result = JOptionPane.showOptionDialog(
				frmOpt,
				ob,
				"Blank Password Detected",
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.INFORMATION_MESSAGE,
				null,
				options,
				options[0]
			);

		if (result != JOptionPane.CLOSED_OPTION) {
			if (result == 1) {
				Util.openURLInBrowser("https://support.example/blog/forgotten-backup-password/");
			}
		}
		frmOpt.dispose();
	}
	
	public static String getPasswordHelpURLByProgram() {
		String prefix = "https://support.example/kb/";
		switch (Kind.softwareKind) {
	    case TEXTMESSAGE:
	    	return prefix + "textmessage-backup-password/";
	    case SCAVENGER:
	    	return prefix + "backup-browser-password/";
	    case VOICEMAIL:
	    	return prefix + "voicemail-backup-password/";
	    case REPAIR:
	    	return prefix + "backup-repair-password/";
	    case WHATSAPP:
			return prefix + "whatsapp-backup-password/";
	    case ACTIVITY:
	    case REFRESH:
			return prefix + "activity-refresh-backup-password/";
		default:
			return prefix + "textmessage-backup-password/";
		}
	}
	
	private static ImageIcon progIcon = null;

	/**
	 * Shows a wait window that ignores close requests; the caller disposes it
	 * @return the visible window
	 */
	public static JFrame createWaitDialog(String[] text) {
		if (progIcon == null)
			progIcon = Main.getProgJIcon();
		JFrame frmOpt = new JFrame();
		frmOpt.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frmOpt.addWindowListener(new WindowAdapter() {
		    @Override
		    public void windowClosing(WindowEvent e) {
		        //just ignore close requests
		    }
		});
		JPanel panel = new JPanel();
		
		panel.setLayout(new FlowLayout());
		JLabel thumb = new JLabel();
	    thumb.setIcon(progIcon);

	    panel.add(thumb);
        JPanel textPanel = new JPanel();
	    BoxLayout boxLayout = new BoxLayout(textPanel, BoxLayout.Y_AXIS);
	    textPanel.setLayout(boxLayout);
        for (int i = 0; i < text.length; i++) {
        	textPanel.add(new JLabel(text[i]));
        }
        panel.add(textPanel);

		frmOpt.add(panel);
		

	    JPanel barPanel = new JPanel();
	    barPanel.setLayout(new BorderLayout());
	    barPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
	    JProgressBar progressBar = new JProgressBar();

	    progressBar.setIndeterminate(true);
	    barPanel.add(progressBar);
	    
	    frmOpt.add(barPanel, BorderLayout.SOUTH);
		    
		frmOpt.setVisible(true);
		frmOpt.setLocationRelativeTo(null);
		frmOpt.pack();
		frmOpt.setAlwaysOnTop(true);
		return frmOpt;
	}
	
	public static boolean isBackupEncrypted(File cleaningBackup) {
		try {
			if (!cleaningBackup.isDirectory()) {
				throw new RuntimeException("Trying to ask if file (not folder) is an encrypted backup");
			}
			File manifestF = getManifestPlist(cleaningBackup);
			if (manifestF == null) {
				return false;
			}
			NSDictionary manifestPlist = ManifestPLReader.parseManifest(manifestF);
			NSObject encryptedNum = (NSObject) manifestPlist.objectForKey("IsEncrypted");
			boolean isEncrypted = false;
			if (encryptedNum != null) {
				if (encryptedNum instanceof NSNumber)
					isEncrypted = ((NSNumber) encryptedNum).boolValue();
				else if (encryptedNum instanceof NSString) {
					String encryptedString = ((NSString) encryptedNum).toString();
					isEncrypted = (encryptedString.equalsIgnoreCase("yes") || encryptedString.equalsIgnoreCase("true"));
				}
				else {
					throw new RuntimeException("Expected num/bool encryption entry. Got: " + encryptedNum);
				}
			}
			return isEncrypted;
		} catch (OutOfMemoryError brokenPlist) { //rethrown rather than treated as "not encrypted"
			throw brokenPlist;
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean hasKeybagInManifest(File cleaningBackup) {
		if (!cleaningBackup.isDirectory()) {
			throw new RuntimeException("Trying to ask if file (not folder) is an encrypted backup");
		}
		File manifestF = getManifestPlist(cleaningBackup);
		if (manifestF == null) {
			return false;
		}
		
		try {
			NSDictionary manifestPlist = ManifestPLReader.parseManifest(manifestF);
			if (manifestPlist == null)
				return false;
			NSData keybag = (NSData) manifestPlist.objectForKey("BackupKeyBag");
			return (keybag != null);
		}catch (Exception err)
        {
            return false;
        }
    }


    public static NSObject parseBrokenManifest(File fromFile) {
        int MARK_READ_LIMIT = 1024 * 10;
        try {
            FileInputStream is = FileUtils.openInputStream(fromFile);
            BufferedInputStream fis = new BufferedInputStream(is);

            boolean foundPlist = ManifestDBReconstruct.scanFor(fis, ManifestDB.FIRST_BYTES_BPLIST);
            if (!foundPlist)
                return null;

            fis.mark(MARK_READ_LIMIT);
            int currReadPastMark = 2;
            ByteArrayOutputStream bigPlist = new ByteArrayOutputStream();
            byte currByte;
            byte[] currByteArr = new byte[1];
            int nestedPlistStack = 1;
            int nestedStartProgress = 0, nestedEndProgress = 0;
            boolean successfulScan = true;
            bigPlist.write(ManifestDB.FIRST_BYTES_BPLIST, 0, ManifestDB.FIRST_BYTES_BPLIST.length);
            while (nestedPlistStack > 0) {
                if (fis.read(currByteArr) < 1 || currReadPastMark++ >= MARK_READ_LIMIT) {
                    System.out.println("EOF or mark limit");
                    return null;
                }
                currByte = currByteArr[0];
                bigPlist.write(currByte);
                //scan for the start of a nested plist
                if (currByte == ManifestDB.FIRST_BYTES_BPLIST[nestedStartProgress]) {
                 nestedStartProgress++;
                    if (nestedStartProgress == ManifestDB.FIRST_BYTES_BPLIST.length) {
                        nestedStartProgress = 0;
                        nestedPlistStack++;
                    }
                } else {
                    nestedStartProgress = 0;
                    if (currByte == ManifestDB.FIRST_BYTES_BPLIST[nestedStartProgress])
                        nestedStartProgress++;
                }
                //scan for the end of a plist: six zero bytes, then a size byte of 1-4, then another 1-4
                if (nestedEndProgress < 6) { //counting zeros
                    if (currByte == 0) {
                        nestedEndProgress++;
                        continue;
                    } else {
                        nestedEndProgress = 0;
                        continue;
                    }
                } else if (nestedEndProgress == 6) { //anticipate first size byte
                    if (currByte == 0)
                    {
                        nestedEndProgress = 6; //keep checking
                        continue;
                    } else if (currByte == 1 || currByte == 2 || currByte == 3 || currByte == 4)
                        nestedEndProgress = 7;
                    else
                        continue;
                } else { //anticipate second size byte
                    if (currByte == 1 || currByte == 2 || currByte == 3 || currByte == 4) {
                        nestedEndProgress = 0;
                        nestedStartProgress = 0; //start looking for another plist that may follow this one
                        nestedPlistStack--;
                        for (int i = 0; i < 24; i++) { //copy the rest of the trailer
                            if (fis.read(currByteArr) < 1 || currReadPastMark++ >= MARK_READ_LIMIT)
                                return null;
                            bigPlist.write(currByteArr[0]);
                        }
                        if (!successfulScan)
                            break;
                    } else if (currByte == 0)
                        nestedEndProgress = 1;
                    else
                        nestedEndProgress = 0;
                }
            }
            if (!successfulScan)
                return null;
            byte[] toParse = bigPlist.toByteArray();
            bigPlist = null;
            return PropertyListParser.parse(toParse);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
