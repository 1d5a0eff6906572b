import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class Splitter implements Reloadable, SplitterI {
	
	protected Shell myWindow = null;
	protected Table myBackupsList, myConvosList;
	
	protected Map deviceInfoTable;
	protected ArrayList sortedDevices, sortedRecipients;
	
	
	private static interface SearchUIDef {
		/** @return the text field or other control that the user can type their search into */ 
		public Widget makeSearchControl(Shell searchDialog);
		public void addSearchControlSelectionListener(Widget searchControl, Browser resultsTable);
		public boolean getNeedsRefresh();
		public void setNeedsRefresh(boolean b);
		/** this is how the Splitter does the actual search */
		public void triggerSearch();
		public boolean shouldAddIdeaButton();
	}
	
	
	private SearchUIDef makeImageSearchUIDef(final Shell onTopOf, final Display parent,
			final String warningLabel, final String gaTag) {
		return new SplitterClosure102(this, warningLabel);
	}
	
	
	private String _searchMessageID = null;
	
	
	private void showPrebuiltSearchDialog(Shell onTopOf, final Display parent, String searchWindowTitle, final SearchUIDef uiDef) {
		final Shell searchDialog = new Shell(parent);
		Rectangle clientConstraints = Util.calculateWindowLocation(onTopOf, parent, 500, 500);
		searchDialog.setSize(clientConstraints.width, clientConstraints.height);
		searchDialog.setLocation(clientConstraints.x, clientConstraints.y);
		searchDialog.setImages(Main.icons);
		searchDialog.setText(searchWindowTitle);
		searchDialog.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event e) {
			}
		});
		GridLayout searchLayout = new GridLayout();
		searchLayout.numColumns = 1;
		searchDialog.setLayout(searchLayout);
		Widget control = uiDef.makeSearchControl(searchDialog);

		final Browser resultsTable = getBrowser(searchDialog);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = SWT.FILL;
		gridData.horizontalAlignment = SWT.FILL;
		resultsTable.setLayoutData(gridData);
		uiDef.addSearchControlSelectionListener(control, resultsTable);
		//create a listener here to detect when a link has been clicked
		// and show the chosen message
		resultsTable.addLocationListener(new LocationAdapter () {
			public void changing(LocationEvent event) {
				final String location = event.location;
				if (location.startsWith("searchres")) {
					//we clicked a link
					event.doit = false;
					StringTokenizer st = new StringTokenizer(location.substring(12), "/", false);
					if (st.hasMoreTokens()) {
						final String did = st.nextToken();
						if (st.hasMoreTokens()) {
							final String phoneNum = st.nextToken(); 
							String decoded;
							try {
								decoded = URLDecoder.decode(phoneNum, "UTF-8");
							} catch (UnsupportedEncodingException e1) {
								throw new RuntimeException(e1);
							}
							final String decoded_final = decoded;
							//there might be a message id after the number
							String msgID = null;
							if (st.hasMoreTokens()) {
								msgID = st.nextToken();
							}
							final String msgID_final = msgID;
							for (int i=0; i<sortedDevices.size(); i++) {
								Object tmp = sortedDevices.get(i);
								if (tmp == null) {
									continue;
								}
								if (tmp.equals(did)) {
									myBackupsList.setSelection(i);
									updateWithChosenDevice((String)tmp, new Runnable() {
										public void run() {
											ArrayList nums = sortedRecipients;
											for (int j=0; j<nums.size(); j++) {
												Object possMatcher = nums.get(j);
												//the recipient may match either the raw or the URL-decoded number
												if (possMatcher != null && (possMatcher.equals(phoneNum) || possMatcher.equals(decoded_final))) {
													//then we found the match
													myConvosList.setSelection(j);
													updateWithChosenRecipients(new String[] {(String)possMatcher});
													_searchMessageID = msgID_final;
													myWindow.forceActive();
													return;
												}
											}
										}
									});
									return;
								}
							}
							//no device in the list matches the link
							Main.dialogIt("We can not find this message to display it. Has the conversation been hidden? If not please, contact us at support@vendor.example", "Cannot Display Message", myWindow.getDisplay(), myWindow);
							return;
						}
					}
				}
			}
		});
		//add listener to refresh the results table after the page has completed
		resultsTable.addProgressListener(new ProgressAdapter() {
			public void completed(ProgressEvent e) {
				//if the refresh flag was set then refresh the results
				if (uiDef.getNeedsRefresh()) {
					uiDef.setNeedsRefresh(false);
					resultsTable.refresh();
				}
			}
		});
		
		if (uiDef.shouldAddIdeaButton()) {
			final Button contactUs = new Button(searchDialog, SWT.PUSH);
			contactUs.setText("Click here to submit an idea for a new search.");
			contactUs.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					Util.openURLInBrowser("https://vendor.example/support.html");
				}
			});
			GridData gd = new GridData();
			gd.horizontalAlignment = GridData.CENTER;
			contactUs.setLayoutData(gd);
		}
		
		searchDialog.open();
	}
	
	public static void updateText(final Text text, final String value) {
		if (text == null || text.isDisposed()) {
			return;
		}
		if (text.isDisposed()) {
			return;
		}
		text.getDisplay().asyncExec(new Runnable() {
			public void run() {
				System.out.println("Setting text to "+value);
				if (text.isDisposed()) {
					return;
				}
				text.setText(value);
			}
		});
	}
	
	public static void updateProgressBar(final ProgressBar bar, final int value) {
		if (bar == null || bar.isDisposed()) {
			return;
		}
		if (bar.isDisposed()) {
			return;
		}
		bar.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (bar.isDisposed()) {
					return;
				}
				bar.setSelection(value);
			}
		});
	}
	
	public static void setProgressBarMax(final ProgressBar bar, final int max) {
		if (bar == null || bar.isDisposed()) {
			return;
		}
		bar.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (bar.isDisposed()) {
					return;
				}
				bar.setMaximum(max);
			}
		});
	}
	
	/* restores a snapshot taken by snapshotProgressBar: {selection, maximum} */
	public static void setProgressBarSnapshot(final ProgressBar bar, final int[] snapshot) {
		if (bar == null || bar.isDisposed()) {
			return;
		}
		bar.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (bar.isDisposed()) {
					return;
				}
				bar.setMaximum(snapshot[1]);
				bar.setSelection(snapshot[0]);
			}
		});
	}
	
	/* returns {selection, maximum}; the array is filled in asynchronously on the UI thread */
	public static int[] snapshotProgressBar(final ProgressBar bar) {
		if (bar == null || bar.isDisposed()) {
			return null;
		}
		final int[] retVal = new int[2];
		bar.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (bar.isDisposed()) {
					return;
				}
				retVal[0] = bar.getSelection();
				retVal[1] = bar.getMaximum();
			}
		});
		return retVal;
	}
	
	public static void incrementProgressBarMax(final ProgressBar bar, final int addMax) {
		if (bar == null || bar.isDisposed()) {
			return;
		}
		bar.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (bar != null && !bar.isDisposed()) {
					//read the current maximum on the UI thread
					int newMax = bar.getMaximum() + addMax;
					bar.setMaximum(newMax);
				}
			}
		});
	}
	/* bumps the bar's selection by value */
	public void incrementProgressBarProgress(final ProgressBar bar, final int value) {
		if (bar == null || bar.isDisposed()) {
			return;
		}
		bar.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (bar != null && !bar.isDisposed()) {
					int newProgress = value + bar.getSelection();
					bar.setSelection(newProgress);
				}
			}
		});
	}
	
	public void closeDisposeDialog(final Shell loading) {
		if (loading == null || loading.isDisposed()) {
			return;
		}
		myWindow.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (loading.isDisposed()) {
					return;
				}
				loading.close();
				loading.dispose();
			}
		});
	}

	protected String getUDID(Object did) {
		HashMap info = (HashMap)deviceInfoTable.get(did);
		if (info == null) {
			throw new RuntimeException("getUDID: No device information for did: "+did);
		}
		String udid = (String)info.get("udid");
		if (udid == null || udid.length() == 0) {
			throw new RuntimeException("getUDID: info contains no udid key");
		}
		return udid;
	}
	
	protected String getNameByUDID(String udid) {
		HashMap info = getInfoByUDID(udid);
		if (info == null) {
			return null;
		}
		return (String)info.get("name");
	}
	

	protected HashMap getInfoByUDID(String udid) {
		if (udid == null) {
			return null;
		}
		Set keys = deviceInfoTable.keySet();
		Iterator iterator = keys.iterator();
		while (iterator.hasNext()) {
			Object did = iterator.next();
			HashMap info = (HashMap)deviceInfoTable.get(did);
			String aUdid = (String)info.get("udid");
			if (aUdid != null) {
				if (udid.equals(aUdid)) {
					return info;
				}
			}
		}
		return null;
	}

	

	protected static String getFromString(String fromName, String phoneNum) {
		if (fromName == null || fromName.length() == 0) {
			if (phoneNum == null || phoneNum.length() == 0) {
				return "iOS Device";
			}
			return phoneNum;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(fromName);
		if (phoneNum != null && phoneNum.length()>0) {
			sb.append(" (");
			sb.append(phoneNum);
			sb.append(")");
		}
		return sb.toString();
	}
	

	final protected void handleUpgrade(String eventLocation, Browser browser, Splitter me) {
		boolean programRegistered = !Registration.isPerDeviceTrial(); 
		
		//split the location on '/'; the udid is the third part
		String[] locParts = eventLocation.split("/");
		String udid = null;
		if (locParts.length < 3) {
			if (programRegistered) {
				throw new RuntimeException("Not enough parts in upgrade url. "+eventLocation);
			}
		}
		else {
			udid = locParts[2];
			if (udid == null || udid.length() == 0) {
				if (programRegistered) {
					throw new RuntimeException("Empty UDID in link activation event. "+eventLocation);
				}
				udid = null;
			}
		}

		//without a udid, an unregistered program asks for a license code
		if (udid == null) {
			if (!programRegistered) {
				Registration.dialogForLicenseCode(browser.getShell(), true, me);
			}
		}
		else {
			//register the device by its udid and reload on success
			HashMap devInfo = getInfoByUDID(udid);
			String name = (String) devInfo.get("name");
			if (name == null) {
				name = "No Device Name";
			}
			name += " "+devInfo.get("type");
			if (Registration.registerUDID(udid, name, browser.getShell(), me)) {
				this.reload();
			}
		}
	}

	/** returns a buffered writer which writes in UTF-8. The caller is responsible for closing 
	 * the writer for best results.
	 * @param f the file to write to; it is created if necessary. the containing directory must 
	 * exist.
	 * @throws IOException if the file cannot be created for whatever reason
	 */
	public static BufferedWriter getUTF8Writer(File f) throws IOException {
		CharsetEncoder encoder = 
			StandardCharsets.UTF_8.newEncoder();
		encoder = encoder.onMalformedInput(CodingErrorAction.REPLACE);
		encoder = encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter
				(new FileOutputStream(f), StandardCharsets.UTF_8));
		return out;
	}
}
