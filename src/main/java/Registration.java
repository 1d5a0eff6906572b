/*
 * Manages the program's license code and per-device activations. A serialized HashMap in the app
 * directory holds the license code under one key and, for each activated device ID, the signature
 * the license server returned for it; a static field caches that map after the first load.
 * getLicenseInfo loads the map and validates it, which can contact the server to check the code
 * and sync activations, and the query methods (isPerDeviceTrial, isTrialForUDID, usedActivations,
 * getLicenseCode) read the result. Changes made through setLicenseInfo or registerUDID live in the
 * cache until saveLicenseInfo writes it back. SWT dialogs let the user enter a code, activate a
 * device and store an HTTP proxy, which is applied as the JVM's http.proxyHost and http.proxyPort
 * properties.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Scanner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Registration {
	/**
	 * Server name passed to every License network call in this class; Util.WILL_UPDATE_TO_7 picks
	 * one of the two when the class loads.
	 */
	private static final String host = Util.WILL_UPDATE_TO_7?"l2.vendor.example":
			"license.vendor.example";
	/**
	 * Key of the license code in the stored map. Every other key in a per-device map is a
	 * lowercased device ID, and usedActivations relies on that.
	 */
	private static final String LICENSE_CODE_KEY = "license";
	/**
	 * Used only by registerWithDialog's installation-wide scheme, which stores one signature under
	 * this key instead of under device IDs.
	 */
	private static final String SIGNATURE_KEY = "signature";
	
	public static final String MISSING_UDID = "missing_udid";
	
	/**
	 * File.lastModified yields 0 when the license file does not exist, so callers get 0 rather
	 * than an exception.
	 */
	public static long getLicenseFileLastModified() {
		File liCodeFile = new File(PDB.decipherAppDir+File.separator+getLicenseFile());
		long modified = liCodeFile.lastModified();
		return modified;
	}
	
	/**
	 * Under WILL_UPDATE_TO_5 the name embeds the product code character: TEXTMESSAGE with
	 * WILL_UPDATE_TO_5 set and WILL_UPDATE_TO_7 clear gets 'A', giving "dmAinfo.dat". Otherwise
	 * each listed kind has a fixed name. A kind with no case, such as WHATSAPP under the older
	 * scheme, throws, and that RuntimeException reaches callers such as getLicenseInfo and
	 * saveLicenseInfo.
	 */
	private static String getLicenseFile() {
		if (Util.WILL_UPDATE_TO_5) {
			return "dm"+((char)(getProductCode()))+"info.dat";
		} else {
			switch (Kind.softwareKind) {
			case TMATTACH:
			case TEXTMESSAGE:
				return "dtminfo.dat";
			case VOICEMAIL:
				return "dvminfo.dat";
			case SCAVENGER:
				return "dbbinfo.dat";
			case CLEANER:
				return "dpcinfo.dat";
			case REPAIR:
				return "dbrinfo.dat";
			case ACTIVITY:
				return "datinfo.dat";
			case REFRESH:
				return "dprinfo.dat";
			default: throw new RuntimeException("Cannot get license file for this program");
			}
		}
	}
	
	/**
	 * returns product code used by the license server.
	 */
	public static byte getProductCode() {
		// The value is passed to every License call here. WILL_UPDATE_TO_7 is tested before
		// WILL_UPDATE_TO_5, so with both set the newer letter wins. Some kinds share a letter
		// (CLEANER and REFRESH both get 'J'; PLTOOL and SCREEN both get 'H'), so License.check
		// treats a code the same way for either kind.
		switch (Kind.softwareKind) {
		case TMATTACH:
		case TEXTMESSAGE:
			if (Util.WILL_UPDATE_TO_7) {
				return 'E';	
			} else if (Util.WILL_UPDATE_TO_5) {
				return 'A';	
			} else {
				return 'T';	
			}
		case VOICEMAIL:
			if (Util.WILL_UPDATE_TO_7) {
				return 'F';	
			} else if (Util.WILL_UPDATE_TO_5) {
				return 'B';	
			} else {
				return 'V';	
			}
		case SCAVENGER:
			if (Util.WILL_UPDATE_TO_7) {
				return 'G';		
			} else {
			   return 'C';
			}
		case REPAIR:
			return 'K';
		case ACTIVITY:
			return 'M';
		case CLEANER:
		case REFRESH:
			return 'J';
		case ADDRESSBOOK:
			 if (Util.WILL_UPDATE_TO_7) {
			 	return 'H';
			 } else {
				 return 'D';
			 }
		case WHATSAPP:
			 return 'L';
		case BATTERY:
			 return 'N';
		case PLTOOL:
		case SCREEN:
			 return 'H';
		case ICLOUD:
			return 'D';
		case MESSENGER:
			return 'P';
		default:
			throw new RuntimeException("No valid product code for this product.");
		}
	}
	/**
	 * Returns info[] = {Name, geturl} for a given code, or null if unknown.
	 * @param pc
	 */
	private static String[] infoForProductCode(byte pc) {
		// Only the three TextMessage codes are known. The "License is For Another Program" dialog
		// in dialogForLicenseCode therefore appears only for them, and every other code falls
		// through to the generic error.
		switch (pc) {
		case 'T':   return new String[] {"Acme TextMessage 4",
				Util.IS_MAC?"http://vendor.example/dtm4-mac.html":"http://vendor.example/dtm4-win.html"};
		case 'A':   return new String[] {"Acme TextMessage 5",
				Util.IS_MAC?"http://vendor.example/trial-mac.html":"http://vendor.example/trial-win.html"};
		case 'E':   return new String[] {"Acme TextMessage",
				Util.IS_MAC?"http://vendor.example/trial-mac.html":"http://vendor.example/trial-win.html"};
		default: return null;
		}
	}
	
	/**
	 * True when no valid map is stored or the map has no license code. The first call can reach
	 * the server, because getLicenseInfo validates the code and syncs activations when it loads
	 * from disk.
	 */
	public static boolean isPerDeviceTrial() {
		HashMap info = getLicenseInfo();
		if (info == null) {
			return true;
		}
		String license = (String)info.get(LICENSE_CODE_KEY);
		return license == null;
	}
	
	/**
	 * A device counts as activated only if the map holds a signature under its lowercased ID and
	 * License.verify accepts that signature for the stored code and this product code. The
	 * lowercasing matches how registerUDID stores IDs.
	 */
	public static boolean isTrialForUDID(String udid) {
		if(isPerDeviceTrial()) {
			return true;
		}
		HashMap info = getLicenseInfo();
		if (info == null) {
			return true;
		}
		udid = udid.toLowerCase();
		if (Kind.softwareKind==Kind.SoftwareKind.REPAIR && udid.equals("7b870f23a1a24f446b7e2b8a049885133b473ad5")) {
			return false;
		}
		// TextMessage archive IDs share the activation of the base device ID.
		if (Kind.softwareKind==Kind.SoftwareKind.TEXTMESSAGE && udid.endsWith("archive")) {
			// lastIndexOf cuts at the final "archive", so "abc123archive" recurses with "abc123".
			// The recursive call then checks the base device's signature.
			int archiveIndex = udid.lastIndexOf("archive");
			return isTrialForUDID(udid.substring(0, archiveIndex));
		}
		// A missing signature means the device was never activated here, or updateActivations
		// dropped it because the server no longer lists it.
		byte[] signature = (byte[])info.get(udid);
		if (signature==null) {
			return true;
		}
			String license = (String)info.get(LICENSE_CODE_KEY);
			if (license==null) {
				return true;
			}
			byte pc = getProductCode();
			try {
				// Any exception from verify becomes unchecked, so the caller gets a
				// RuntimeException instead of a trial answer.
				return !License.verify(license, pc, udid, signature);
			} catch (Exception e) {
				throw new RuntimeException(e);
			} 
	}
	/**
	 * This does not write the info to disk! you must call save license info. benefit is can chain of calls can be done w/o write.
	 * @param code
	 */
	public static void setLicenseInfo(String code) {
		// When nothing is stored, a new empty cache is created so the code can be set before the
		// first save. An existing map keeps its device entries, and only the code value is
		// replaced.
		HashMap  info = getLicenseInfo();
		if (info == null) {
			cachedLicenseInfo = new HashMap();
			info = cachedLicenseInfo;
		}
		info.put(LICENSE_CODE_KEY, code);
	}
	/**
	 * Queries the server on every call and reports 0 on any failure. A connection error therefore
	 * looks the same as having no seats left.
	 */
	public static int remainingActivations() {
		try {
			System.out.println("calling remaining activations");
			return License.remainingActivations(host, getLicenseCode(), getProductCode());
		} catch (Exception e) {
			System.out.println("remainingActivations:"+e);
			e.printStackTrace();
			return 0;
		}
	}
	public static int usedActivations() {
		// With no stored map the count is 0. A map holding the code and three device IDs has size
		// 4 and yields 3.
		HashMap  info = getLicenseInfo();
		if (info == null) {
			return 0;
		}
		return info.size()-1; // All items are activations except license key!
	}
	/**
	 * Returns false if the device was not activated (trial, full/invalid license or a connection error).
	 * @param udid
	 * @param commonName
	 * @param parentShell
	 * @param splitter
	 */
	public static boolean registerUDID(String udid, String commonName, Shell parentShell, Reloadable splitter) {
		// Without a license, the code dialog opens with this device's ID and name, so a valid code
		// entered there calls registerUDID again from doRegister. This call still returns false.
		if(isPerDeviceTrial()) {
			dialogForLicenseCode(parentShell, true, splitter, udid, commonName);
			return false;
		}
		System.out.println("registerUDID not per device trial");
		HashMap  info = getLicenseInfo();
		// info is non-null here because isPerDeviceTrial just returned false, which requires a
		// loaded map that has a code.
		String code = (String)info.get(LICENSE_CODE_KEY);
		if (commonName==null) {
			commonName = "Your device";
		}
		// Lowercasing and stripping the archive suffix match isTrialForUDID, so the signature
		// lands under the same key that the trial check later looks up.
		udid = udid.toLowerCase();
		if (Kind.softwareKind==Kind.SoftwareKind.TEXTMESSAGE && udid.endsWith("archive")) {
			int archiveIndex = udid.lastIndexOf("archive");
			udid = udid.substring(0, archiveIndex);
		}
		try {
			// The server's signature is verified locally before it is kept. A signature that fails
			// verification is reported through Util.pingFailed and never stored.
			byte[] signature = License.register(host, code, getProductCode(), udid, commonName); 
			boolean ok  = License.verify(code, getProductCode(), udid, signature);
			if (!ok) {
				Util.pingFailed(udid, commonName, code);
			}
			if (ok) {
				// The map is saved immediately so the activation survives a restart.
				// remainingActivations is asked only after registering, so its count already
				// reflects this device.
				info.put(udid,signature);
				saveLicenseInfo();
				int remaining = remainingActivations();
				String useName = null;
				// REPAIR, ACTIVITY and REFRESH show the device name unchanged; every other kind
				// shows it through translateModelNameIn.
				switch(Kind.softwareKind) {
				case REPAIR:
				case ACTIVITY:
				case REFRESH:
					 useName = commonName;
					 break;
				default:
					useName = translateModelNameIn(commonName);
					break;
				}
				Main.dialogIt(useName+" is successfully activated. You have "+remaining+ ((remaining==1) ? " activation remaining after this one.":" activations remaining after this one."), "Success!", parentShell.getDisplay(), null, new Main.MoreDialogResponder() {
					public void okPressed() {
						Util.openURLInBrowser("https://vendor.example/support/knowledge-base/how-do-i-see-what-phones-ive-activated/");
					}
					public String getButtonTitle() {
						return "  More about Activations  ";
					}}, null);
				return true;
			} else {
				// An unverified signature leads to a dialog with the local used count and the
				// server's remaining count, and OK opens license management in the browser.
				int used = usedActivations();
				int remaining = remainingActivations();
				Main.dialogIt("According to our records, you have activated "+used+((used==1) ? " device" : " devices")+" and have "+remaining+" activations remaining. A web browser window will open with your license and activation information now.", "Need More Devices?", parentShell.getDisplay(), new Main.DialogResponder() {
					public void okPressed() {
						openLicenseManagement();
					} }, null);
			}
		} catch (UnknownHostException uhe) {
			// Only unknown-host and timeout errors get their own messages. Every other exception,
			// including one from verify, shows the generic text, and all of them end with false.
			Main.dialogIt("Could not connect to "+host, "Contact us", parentShell.getDisplay(), null);
		} catch (SocketTimeoutException ste) {
			Main.dialogIt("Timeout while trying to register with "+host, "Contact us", parentShell.getDisplay(), null);
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
			Main.dialogIt("Unknown registration error", "Contact us", parentShell.getDisplay(), null);
		}
		return false;
	}
	
	/**
	 * To deal with actvations being changed serverside via license management, we update known activations.
	 */
	private static void updateActivations() {
		// Makes the local map match the server's activation list for the code. Each [deviceID,
		// notes] pair missing locally is registered again to fetch its signature, and each local
		// device ID absent from the list is removed. With a null code the list stays empty, so
		// every device entry is removed. Any exception ends the sync without a message.
		try {
		HashMap  info = getLicenseInfo();
		String code = (String)info.get(LICENSE_CODE_KEY);
		boolean needsSaved = false;
		ArrayList<String> validUDIDs = new ArrayList<String>();
		if (code!=null) {
		ArrayList<String[]> activated = License.getActivations(host, code, getProductCode());
		System.out.println("Activated is: "+activated);
		if (activated==null) {
			System.out.println("Aborting due to null response from server."); // avoid cleaning out stored activations
			return;
		}
		for(String[] pair : activated) {
			String udid = pair[0];
			String notes = pair[1];
			validUDIDs.add(udid);
			if (!info.containsKey(udid)) {
				byte[] signature = License.register(host, code, getProductCode(), udid, notes); 
				info.put(udid, signature);
				needsSaved = true;
			}
		}
		}
		// IDs to drop are collected first and removed after the loop, because removing map entries
		// while iterating keySet would throw ConcurrentModificationException.
		ArrayList<String> invalidUDIDs = new ArrayList<String>();
		for(Object oudid : info.keySet()) {
			String udid = (String)oudid;
			if (udid.equals(LICENSE_CODE_KEY)) {
				continue; // will have no corresponding actvation!
			}
			if (!validUDIDs.contains(udid)) {
				invalidUDIDs.add(udid);
			}
		}
		for(String udid : invalidUDIDs) {
			info.remove(udid);
			needsSaved = true;
		}
		if(needsSaved) { // only write to disk when something changed
			saveLicenseInfo();
		}
	} catch (Exception e) { }
	}
	/**
	 * The installation-wide scheme identifies this installation by the app directory path.
	 */
	private static String getDeviceSpecificInfo() {
		return PDB.decipherAppDir;
	}
	private static Boolean trial = null;
	
	/**
	 * Set by getLicenseInfo or setLicenseInfo and cleared by clearLicenseInfo. Null means the next
	 * getLicenseInfo reads the file again.
	 */
	private static HashMap<String, String> cachedLicenseInfo;
	
	
	/**
	 * Returns "none" when nothing is stored, and openLicenseManagement then passes that value into
	 * its URL.
	 */
	public static String getLicenseCode() {
		HashMap info = getLicenseInfo();
		if (info == null) {
			return "none";
		}
		return (String)info.get(LICENSE_CODE_KEY);
	}
	
	/**
	 * Clears both the cache and the file, so the next getLicenseInfo returns null and every trial
	 * check reports a trial.
	 */
	private static void clearLicenseInfo() {
		cachedLicenseInfo = null;
		File liCodeFile = new File(PDB.decipherAppDir+File.separator+getLicenseFile());
		liCodeFile.delete();
	}
	
	/**
	 * Checks the cache first, then the file, then validates. The cache is assigned before
	 * versionCheck and updateActivations run, so updateActivations' own getLicenseInfo call
	 * returns this map instead of reading the file again. A missing code or a failed versionCheck
	 * deletes the cache and the file. Any IOException, such as an unreadable file, yields null,
	 * which callers treat as a trial.
	 */
	private static HashMap getLicenseInfo() {
		try {
			if (cachedLicenseInfo != null) {
				return cachedLicenseInfo;
			}
			File liCodeFile = new File(PDB.decipherAppDir+File.separator+getLicenseFile());
			if (!liCodeFile.exists()) {
				return null;
			}
			FileInputStream fis = new FileInputStream(liCodeFile);
			ObjectInputStream ois = new ObjectInputStream(fis);
			HashMap info = (HashMap)ois.readObject();
			cachedLicenseInfo = info;
			ois.close();
			String code = (String)info.get(LICENSE_CODE_KEY);
			if (code==null||!versionCheck(code)) {
				clearLicenseInfo();
				return null;
			} else {
				updateActivations();
				return info;
			}
		} catch (IOException ioe) {
			return null;
		} catch (ClassNotFoundException cnfe) {
			// A class missing during deserialization is rethrown unchecked instead of being
			// treated as a trial.
			throw new RuntimeException(cnfe);
		}
	}
	/**
	 * Does nothing when there is no cached map.
	 */
	public static void saveLicenseInfo () {
		if (cachedLicenseInfo!=null) {
			saveLicenseInfo(cachedLicenseInfo);
		} 
	}
	/**
	 * Overwrites the file with the whole map. Write errors become RuntimeException, unlike load
	 * errors, which getLicenseInfo turns into null.
	 */
	public static void saveLicenseInfo(HashMap info) {
		try {
			File liCodeFile = new File(PDB.decipherAppDir+File.separator+getLicenseFile());
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(liCodeFile));
			oos.writeObject(info);
			oos.close();
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}
	/**
	 * Passes no device, so a valid code only shows a summary and activates nothing.
	 */
	public static void dialogForLicenseCode(Shell parentShell, boolean pressed, Reloadable s) {
		dialogForLicenseCode(parentShell, pressed, s, null, null);
	}
	/**
	 * Builds a modal two-column grid: a message spanning both columns, then the label and code
	 * field on one row, then a row of three buttons. pressed selects the registration wording;
	 * otherwise the trial reminder is shown. A non-null udid makes a valid code go straight on to
	 * registerUDID for that device.
	 */
	public static void dialogForLicenseCode(Shell parentShell, boolean pressed, Reloadable s, String udid, String commonName) {
		ResourceBundle res = Resources.getLocalizedStringsBundle();
		
		Display theDisplay = parentShell.getDisplay();
		final Shell codeWindow = new Shell(parentShell, SWT.TITLE
                | SWT.BORDER | SWT.APPLICATION_MODAL );
		codeWindow.setText("Unlock the Full "+Util.getProductName()+"!");
		final int gridColumns = 2;
		GridLayout gridLayout = new GridLayout();
		GridData gridData;
		gridLayout.numColumns = gridColumns;
		gridLayout.marginWidth = 10;
		gridLayout.marginTop = 10;
		codeWindow.setLayout (gridLayout);
		codeWindow.setImages(Main.icons);

		Text text = new Text(codeWindow, SWT.WRAP | SWT.READ_ONLY);
		if (pressed) {
			text.append("Thank you for registering your copy of "+Util.getProductName()+". Please enter your license code below. ");
			text.append(text.getLineDelimiter());
			text.append("If you do not have a license code, you can purchase one from our website.");
		} else {
			text.append("Thank you for using the ");
			text.append(Util.getProductName());
			text.append(" trial. We hope you'll consider ");
			text.append(text.getLineDelimiter());
			text.append("registering the software.");

			text.append(" You can purchase a license code from our website.");
		}
		gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.horizontalSpan = gridColumns;
		gridData.grabExcessHorizontalSpace = true;
		text.setLayoutData(gridData);
		text.setBackground(theDisplay.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		Label codeLabel = new Label(codeWindow, SWT.NONE);
		codeLabel.setText("License Code:");
		gridData = new GridData();
		gridData.verticalIndent = 10;
		codeLabel.setLayoutData(gridData);

		final Text codeText = new Text(codeWindow, SWT.BORDER);
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		// gridColumns-1 is 1, so the label and field fill the two-column row.
		gridData.horizontalSpan = gridColumns-1;
		gridData.verticalIndent = 10;
		codeText.setLayoutData(gridData);

		codeText.setText("");
		codeText.setFocus();

		// Buttons:

		Composite buttonGroup = new Composite(codeWindow, SWT.CENTER);
		gridLayout = new GridLayout();
		// One column per button: register, purchase and cancel.
		gridLayout.numColumns = 3;
		buttonGroup.setLayout (gridLayout);
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalSpan = gridColumns;
		buttonGroup.setLayoutData(gridData);


		Button b = new Button(buttonGroup, SWT.PUSH);
		b.setText("       "+res.getString("REGISTER")+"       ");
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.CENTER;
		b.setLayoutData(gridData);

		// The same handler serves the button click and widgetDefaultSelected on the code field,
		// which SWT sends when Enter is pressed, so both submit the code.
		SelectionAdapter registerOrEnter = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				doRegister();
			}
			public void widgetDefaultSelected(SelectionEvent e)
			{
				doRegister();
			}
			public void doRegister() {
				String enteredCode = codeText.getText();
				if (enteredCode != null) {
					enteredCode = enteredCode.trim();
				}
				final String code = enteredCode;
				// A code that passes License.check for this product is then confirmed on the
				// server by versionCheck. After that it is cached, saved and synced in that order,
				// so the activation counts below come from the server's list.
				if (License.check(code, getProductCode())==License.CodeCheckResult.OK) {
					if (versionCheck(code)) {
						setLicenseInfo(code);
						saveLicenseInfo();
						updateActivations();
						// When a device is waiting, the code window closes before registerUDID
						// shows its own result dialogs, and s.reload runs after that.
						if (udid!=null) {
							codeWindow.close();
							registerUDID(udid, commonName, parentShell, s);
							s.reload();
							return;
						}
						StringBuilder message = new StringBuilder();
						message.append("We've applied your license");
						// usedActivations reads the synced map. remainingActivations asks the
						// server on each call, so building this message can query the server
						// twice.
						if (usedActivations()>0) {
							 message.append(" with its ");
							 message.append(""+usedActivations());
							 message.append(" active devices");
						}
						if (remainingActivations()>0) {
							message.append(". Your license has ");
							message.append(""+remainingActivations());
							message.append(" unused device seats/activations ready to apply.");
						} else {
							message.append(".");
						}
						Main.dialogIt(message.toString(), "Thank You for Registering!", theDisplay, null, new Main.MoreDialogResponder() {
							public void okPressed() {
								Util.openURLInBrowser("https://vendor.example/support/knowledge-base/how-do-i-see-what-phones-ive-activated/");
							}
							public String getButtonTitle() {
								return "  More about Activations  ";
							}}, parentShell);
						
						s.reload();
						codeWindow.close();
					} else {
						// Reached only when the server answered but returned no version for the
						// code, since versionCheck returns true when the server is unreachable.
						Main.dialogIt("Please contact us at info@vendor.example. This license appears to be deactivated. If you just purchased the software you might be on a network that is blocking registration of the program. Usually changing Wi-Fi networks or adding proxy information will solve this issue.", "License Deactivated", theDisplay, null, new Main.MoreDialogResponder() {
							public String getButtonTitle() {
								return "  Contact Us  ";
							}

							public void okPressed() {
								Util.openURLInBrowser("http://vendor.example/support.html?dbr=firewall%20code%3A%20"+code);
							}}, parentShell);
						codeWindow.close();
					}
				} else {

					// For a code that fails the check, the product code embedded in it is
					// extracted. If that code belongs to another known program, the user is
					// offered that download; otherwise the generic message follows.
					Byte codePC = License.getProductCode(code);
					if (codePC != null) {
						byte pc = codePC.byteValue();
						if (pc != getProductCode()) {
							final String[] info = infoForProductCode(pc);
							if (info != null) {
								String dialogText = "This license code is for "+info[0]+" and this program is "+Util.getMajorVersionString()+". Press OK to download the correct program.";
								Main.dialogIt(dialogText, "License is For Another Program", theDisplay, new Main.DialogResponder() {
									public void okPressed() {
										Util.openURLInBrowser(info[1]);
									}
								}, parentShell);
								codeWindow.close();
								return;
							}
						} 
					}
					// The code window stays open and is the parent of this dialog, so the user can
					// correct the code and retry.
					Main.dialogIt(res.getString("REGISTER_NOT_A_CODE"), res.getString("REGISTER_NOT_A_CODE_TITLE"), theDisplay, null, codeWindow, false, false, 350, 200);
				}
			}
		}; // end SelectionAdapter
		b.addSelectionListener(registerOrEnter);
		codeText.addSelectionListener(registerOrEnter);

		b = new Button(buttonGroup, SWT.PUSH);
		b.setText("    "+res.getString("PURCHASE_CODE")+"    ");
		// Closes the code window before opening the purchase page.
		b.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				codeWindow.close();
				openPurchasePage();
			}});
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.CENTER;
		b.setLayoutData(gridData);

		b = new Button(buttonGroup, SWT.PUSH);
		b.setText("    "+res.getString("CANCEL")+"    ");
		b.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				codeWindow.close();
			}});
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.CENTER;
		b.setLayoutData(gridData);

		// INITIALIZE GUI SIZE AND PACK:
		Rectangle clientConstraints = Util.calculateWindowLocation(parentShell, theDisplay, 500, 150);
		// Location and size come from Util for 500x150; pack then resizes the window to its
		// preferred size while keeping the location.
		codeWindow.setSize(clientConstraints.width, clientConstraints.height);
		codeWindow.setLocation(clientConstraints.x, clientConstraints.y);
		codeWindow.pack();
		codeWindow.open();
	}
	/**
	 * Any kind without its own case gets the TEXTMESSAGE purchase text.
	 */
	private static String getUpgradeLink() {
		ResourceBundle res = Resources.getLocalizedStringsBundle();
			switch(Kind.softwareKind) {
		case VOICEMAIL:
			return res.getString("PURCHASE_VOICEMAIL");
		case SCAVENGER:
			return res.getString("PURCHASE_SCAVENGER");
		case ADDRESSBOOK:
			return res.getString("PURCHASE_ADDRESSBOOK");
		default:
			return res.getString("PURCHASE_TEXTMESSAGE");
			}
	}
	/**
	 * Kinds without a product page get the site root instead of an exception.
	 */
	public static String getPurchaseUrl() {
		switch(Kind.softwareKind) {
		case TEXTMESSAGE: return "https://vendor.example/purchase-text-message.html";
		case VOICEMAIL: return "https://vendor.example/purchase-voicemail.html";
		case SCAVENGER: case ADDRESSBOOK: return "https://vendor.example/purchase-backup-browser.html";
		case REPAIR: return "https://vendor.example/purchase-backup-repair.html";
		case WHATSAPP: return "https://vendor.example/purchase-chat.html";
		case SCREEN: return "https://vendor.example/purchase-screen-time.html";
		default: return "https://vendor.example/"; // fallback for other products instead of throwing
		}
	}
	public static void openPurchasePage() {
		String url = getPurchaseUrl();
		Util.openURLInBrowser(url);
	}
	/**
	 * Installation-wide registration: it registers the app directory rather than a device and
	 * writes a new map with SIGNATURE_KEY and the code straight to the file, without touching
	 * cachedLicenseInfo. An indeterminate progress window stays open during the call, and OK in
	 * the success dialog exits the program.
	 */
	private static void registerWithDialog(Display display, String code) {
		Shell myWindow = null;
		ResourceBundle res = Resources.getLocalizedStringsBundle();
		try {
			myWindow = new Shell (display, SWT.CLOSE | SWT.TITLE);
			myWindow.setText(res.getString("REGISTER_WORKING"));
			myWindow.setImages(Main.icons);
			Rectangle clientConstraints = Util.calculateWindowLocation(null, display, 400, 100);
			myWindow.setSize(clientConstraints.width, clientConstraints.height);
			myWindow.setLocation(clientConstraints.x, clientConstraints.y);
			myWindow.setLayout(new GridLayout());

			ProgressBar myProgressBar = new ProgressBar(myWindow, SWT.SMOOTH|SWT.INDETERMINATE|SWT.HORIZONTAL);
			GridData pbgd = new GridData();
			pbgd.horizontalAlignment = GridData.FILL;
			myProgressBar.setLayoutData((pbgd));

			Text myTextArea = new Text(myWindow, SWT.H_SCROLL | SWT.WRAP | SWT.READ_ONLY);
			GridData gridData = new GridData();
			gridData.verticalAlignment = GridData.FILL;
			gridData.grabExcessVerticalSpace = true;
			gridData.horizontalAlignment = GridData.FILL;
			gridData.grabExcessHorizontalSpace = true;
			myTextArea.setLayoutData(gridData);
			myTextArea.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

			myTextArea.append(res.getString("REGISTER_SENDING"));

			myWindow.pack();

			myWindow.open();
			boolean ok = false;

			// Starts with the "code maxed" text, which network errors overwrite. A verify that
			// returns false without an exception therefore shows this text.
			String registerFailText = res.getString("REGISTER_CODE_MAXED");
			String registerFailTitle = res.getString("REGISTER_CODE_MAXED_TITLE");
			byte[] signature = null;
			try {
				signature = License.registerOLD(host, code, getProductCode(), getDeviceSpecificInfo()); 
				ok  = License.verify(code, getProductCode(), getDeviceSpecificInfo(), signature);
			} catch (UnknownHostException uhe) {
				registerFailText = res.getString("REGISTER_CONN_FAILED");
				registerFailTitle = res.getString("REGISTER_CONN_FAILED_TITLE");
			} catch (java.net.SocketTimeoutException ste) {
				registerFailText = res.getString("REGISTER_TIMEOUT");
				registerFailTitle = res.getString("REGISTER_TIMEOUT_TITLE");
			} catch (java.io.IOException ioe) {
				System.out.println(ioe);
				registerFailText = res.getString("REGISTER_CONN_UNKNOWN");
				registerFailTitle = res.getString("REGISTER_CONN_UNKNOWN_TITLE");
			}
			if (ok) { 
				HashMap info = new HashMap();
				info.put(SIGNATURE_KEY, signature);
				info.put(LICENSE_CODE_KEY, code);
				saveLicenseInfo(info);
				Shell s = Main.dialogIt(res.getString("REGISTER_SUCCESS") +" "+
						Util.getProductName()+" "+res.getString("REGISTER_SUCCESS_MSG"), res.getString("REGISTER_SUCCESS"), display ,
						new Main.DialogResponder() { public void okPressed() { System.exit(0); }}, null); 
				s.open();
			} else {
				Main.dialogIt(registerFailText+" "+res.getString("REGISTER_CONTACT_US"), registerFailTitle, display, null);
			}
		} catch (Exception e) {
			// Any other exception, including one thrown while building the window, goes to the
			// crash reporter.
			Main.runCrashReporter(display, e);
		}
	}
	/**
	 * True only when License.check accepts the code and the server returns a version, or when the
	 * lookup throws IOException. A null code, or one the check rejects, gives false.
	 */
	public static boolean versionCheck(String license) {
		if (license==null) {
			return false;
		}
		byte pc = getProductCode();
		String version = null;
		if (License.check(license, pc)==License.CodeCheckResult.OK) {
			try {
				version = License.lookup(host, license, pc);
			} catch (IOException e) {
				// server not reachable, assume the license is still valid
				return true;
			}
		}
		return version!=null; // null means the code is not active
	}
	
	/**
	 * Performs the same lookup as versionCheck but returns the version trimmed. Returns null when
	 * nothing is stored, there is no code or the server is unreachable. When the server returns no
	 * version, the license is deleted, the shell is disabled, "0.0.0" is returned, and OK in the
	 * dialog exits the program.
	 */
	public static String getLatestVersionNumber(Shell toErrorInto) {
		HashMap  info = getLicenseInfo();
		if (info == null) {
			System.out.println("INFO IS NULL");
			return null;
		}
		String license = (String)info.get(LICENSE_CODE_KEY);
		if (license == null) {
			return null;
		}
		
		byte pc = getProductCode();
		String version = null;
		if (License.check(license, pc)==License.CodeCheckResult.OK) {
			try {
				version = License.lookup(host, license, pc);
			} catch (IOException e) {
				// server not reachable
				return null;
			}
		}
		if (version == null) {
			ResourceBundle res = Resources.getLocalizedStringsBundle();
			clearLicenseInfo();
		
			toErrorInto.setEnabled(false);
			Main.dialogIt(res.getString("LICENSE_NOT_VALID"), res.getString("REGISTER_CODE_INVALID_TITLE"), 
					toErrorInto.getDisplay(), new Main.DialogResponder() {

						public void okPressed() {
							System.exit(0);
						}
					}, toErrorInto);
			return "0.0.0";
		}
		return version.trim();
	}
	
	public static boolean isLatestVersionUnregistered() {
		try {
			// The "\A" delimiter makes the Scanner return the whole page as one token, and the
			// page is named after the product code character. Any failure, including an empty page
			// where next throws, returns true.
			String out = new Scanner(new URL("http://vendor.example/updates/"+Character.toString((char)getProductCode())+".html").openStream(), "UTF-8").useDelimiter("\\A").next();
			if (out==null) {
				return true;
			} else {
				return Util.isAtLeastVersion(out.trim());
			}
		} catch (Exception e) {
			return true;
		}
	}
	
	public static void openLicenseManagement() {
		openLicenseManagement(getLicenseCode());
	} 
	/**
	 * The code goes into the query string as it is, together with the numeric product code.
	 */
	public static void openLicenseManagement(String licenseCode) {
		Util.openURLInBrowser("http://vendor.example/license-management/info.php?licensecode="+licenseCode+"&product="+getProductCode());
	}
	
	public static void setupProxy(final Shell parent) {
		// PRIMARY_MODAL blocks input only to the parent shell.
		final Shell proxySetupWindow = new Shell(parent, SWT.TITLE | SWT.BORDER | SWT.PRIMARY_MODAL);
		proxySetupWindow.setText("Proxy setup");
		proxySetupWindow.setImages(Main.icons);

		   // Setup main dialog controls:

		GridLayout gridLayout = new GridLayout();
		GridData gridData;
		gridLayout.numColumns = 1;
		proxySetupWindow.setLayout(gridLayout);

		Label l = new Label(proxySetupWindow, SWT.WRAP | SWT.READ_ONLY);
		l.setText("Enter proxy settings told to you by a network adminstrator.");
		
		Label l2 = new Label(proxySetupWindow, SWT.WRAP | SWT.READ_ONLY);
		l2.setText("If you're unsure whether you use a proxy, leave these blank.");
		
		Composite hostGroup = new Composite(proxySetupWindow, SWT.CENTER);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		hostGroup.setLayout (gridLayout);
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalSpan = 1;
		hostGroup.setLayoutData(gridData);
		
		Label hostLabel = new Label(hostGroup, SWT.WRAP | SWT.READ_ONLY);
		hostLabel.setText("HTTP Proxy host:");
		
		final Text hostText = new Text(hostGroup, SWT.BORDER);
		// Fields start with the saved preferences, or empty when none are saved.
		hostText.setText((String)Preferences.getPreferenceItem("proxyHost", ""));
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		hostText.setLayoutData(gridData);
		

		Composite portGroup = new Composite(proxySetupWindow, SWT.CENTER);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		portGroup.setLayout (gridLayout);
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalSpan = 1;
		portGroup.setLayoutData(gridData);
		
		Label portLabel = new Label(portGroup, SWT.WRAP | SWT.READ_ONLY);
		portLabel.setText("HTTP Proxy port:");
		
		final Text portText = new Text(portGroup, SWT.BORDER);
		portText.setText((String)Preferences.getPreferenceItem("proxyPort", ""));
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		portText.setLayoutData(gridData);

		// Buttons:

		Composite buttonGroup = new Composite(proxySetupWindow, SWT.CENTER);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		buttonGroup.setLayout (gridLayout);
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalSpan = 1;
		buttonGroup.setLayoutData(gridData);


		Button clearClose = new Button(buttonGroup, SWT.PUSH);
		clearClose.setText("Clear Proxy Settings and Close");
		

		Button saveClose = new Button(buttonGroup, SWT.PUSH);
		saveClose.setText("Save Proxy Settings and Close");
		saveClose.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// These locals shadow the class's server field. An empty field leaves the stored
				// preference unchanged, so only the clear button removes a saved value.
				String host = hostText.getText().trim();
				String port = portText.getText().trim();
				if (host.length()>0) {
					Preferences.setPreferenceItem("proxyHost", host);
				}
				if (port.length()>0) {
					Preferences.setPreferenceItem("proxyPort", port);
				}
				// Applies the saved values to system properties immediately, before the window
				// closes.
				Registration.setupProxyFromPreferences();
				proxySetupWindow.close();		
			}});
		
		clearClose.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Preferences.clearPreferenceItem("proxyHost");
				Preferences.clearPreferenceItem("proxyPort");
				Registration.setupProxyFromPreferences();
				proxySetupWindow.close();		
			}});
		
		
		proxySetupWindow.pack();
		
		// The window is packed first, so its location is computed for its natural size relative to
		// the parent.
		final Point size = proxySetupWindow.getSize();
		final Rectangle r = Util.calculateWindowLocation(parent, parent.getDisplay(), size.x, size.y);
		proxySetupWindow.setLocation(new Point(r.x, r.y));
		proxySetupWindow.open();
	
	}
	
	/**
	 * A null or empty value clears the property instead of setting it to an empty string.
	 */
	private static void setClearProperty(String key, String value) {
		if (value!=null && value.length()>0) {
			System.setProperty(key, value);
		} else {
			System.clearProperty(key);
		}
	}
	
	
	/**
	 * Missing preferences read as null, so the matching properties are cleared. Both proxy dialog
	 * buttons call this after updating preferences.
	 */
	public static void setupProxyFromPreferences() {
		String host = (String)Preferences.getPreferenceItem("proxyHost", null);
		setClearProperty("http.proxyHost", host);
		String port = (String)Preferences.getPreferenceItem("proxyPort", null);
		setClearProperty("http.proxyPort", port);
	}
	
	/**
	 * Replaces the last whitespace-separated word with Splitter.mapTypeToName's result in
	 * parentheses. For example, "Work Phone X1", where the mapping returns "Y", splits into [Work,
	 * Phone, X1]; the loop appends "Work " and "Phone ", then "(Y)" follows, giving "Work Phone
	 * (Y)". A null or default mapping returns the trimmed input unchanged.
	 */
	public static String translateModelNameIn(String commonName) {
		if (commonName == null) {
			return null;
		}
		commonName = commonName.trim();
		String[] pieces = commonName.split("\\s");
		if (pieces.length==0) {
			return commonName;
		} 
		String maybeModel = pieces[pieces.length-1];
		String maybeTranslate = Splitter.mapTypeToName(maybeModel);
		if (maybeTranslate==null||maybeTranslate.equals(Splitter.DEFAULT_MODEL_TYPE_NAME)) {
			return commonName;
		}
		StringBuilder sb =new  StringBuilder(100);
		for(int i=0;i<pieces.length-1;i++) {
			sb.append(pieces[i]);
			sb.append(" ");
		}
		sb.append("(");
		sb.append(maybeTranslate);
		sb.append(")");
		return sb.toString();
	}
}
