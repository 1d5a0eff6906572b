import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.crypto.BadPaddingException;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;

public class Splitter implements Reloadable, SplitterI {
	
	protected final Color WHITE_BACKGROUND_COLOR;

	
	private final Color NAME_DISPLAY_EVEN_COLOR;
	private final Color NAME_DISPLAY_ODD_COLOR;
	
	protected final ResourceBundle res;

	
	protected Shell myWindow;

	protected Table myBackupsList, myConvosList;
		
	protected Browser myMessagesList;

	
	private ToolItem printButton;
	
	protected Map deviceInfoTable;	
	protected MessagesDict	myMessages;
	protected ArrayList	sortedDevices;
	protected ArrayList	sortedRecipients;
	
	private boolean oldestFirst;
	
	@Override
	public void refreshAllFromPDB() throws Exception {
		pdb.cleanup();
		MessagesDict messagePile = new MessagesDict(pdb);
		updateWithMessagesDict(messagePile);
	}
	
	protected void unselectEverything() {
		myConvosList.deselectAll();
		myBackupsList.deselectAll();
		updateWithChosenDevice(null);
		updateWithChosenRecipients(null);
		showStartScreen();
	}
	
	private void setupTableItem(TableItem item, int index) {
		if (index % 2 == 0)
			item.setForeground(NAME_DISPLAY_EVEN_COLOR);
		else
			item.setForeground(NAME_DISPLAY_ODD_COLOR);
		
		item.setBackground(WHITE_BACKGROUND_COLOR);
	}
	
	public static String DEFAULT_MODEL_TYPE_NAME = "iOS Device";
	
	public static String mapTypeToName(String type)
	{
		if (type == null)
			return Splitter.DEFAULT_MODEL_TYPE_NAME;
		
		if (type.startsWith("iPhone"))
		{
			// a few specifics
			if (type.equals("iPhone12,1"))
				return "iPhone 11";
			else if (type.equals("iPhone12,3"))
				return "iPhone 11 Pro";
			else if (type.equals("iPhone12,5"))
				return "iPhone 11 Pro Max";
			else if (type.equals("iPhone11,4")||type.equals("iPhone11,6"))
				return "iPhone XS Max";
			else if (type.equals("iPhone11,2"))
				return "iPhone XS";
			else if (type.equals("iPhone11,8"))
				return "iPhone XR";
			else if (type.equals("iPhone10,3")||type.equals("iPhone10,6"))
				return "iPhone X";
			else if (type.equals("iPhone10,1")||type.equals("iPhone10,4"))
				return "iPhone 8";
			else if (type.equals("iPhone10,2")||type.equals("iPhone10,5"))
				return "iPhone 8 Plus";
			else if (type.equals("iPhone9,1")||type.equals("iPhone9,3"))
				return "iPhone 7";
			else if (type.equals("iPhone9,2")||type.equals("iPhone9,4"))
				return "iPhone 7 Plus";
			else if (type.equals("iPhone1,1"))
				return "iPhone 1";
			else if (type.equals("iPhone1,2"))
				return "iPhone 3G";
			else if (type.equals("iPhone2,1"))
				return "iPhone 3GS";
			else if (type.equals("iPhone1,2*"))
				return "iPhone 3GS";
			else if (type.equals("iPhone2,1*"))
				return "iPhone 4";
			else if (type.startsWith("iPhone3,"))
				return "iPhone 4";
			else if (type.startsWith("iPhone4,"))
				return "iPhone 4S";
			else if (type.startsWith("iPhone5,"))
			{
				if (type.equals("iPhone5,1")||type.equals("iPhone5,2"))
					return "iPhone 5";
				return "iPhone 5c";
			}
			else if (type.startsWith("iPhone6,"))
				return "iPhone 5s";
			else if (type.equals("iPhone7,1"))
				return "iPhone 6 Plus";
			else if (type.equals("iPhone7,2"))
				return "iPhone 6";
			else if (type.equals("iPhone8,1"))
				return "iPhone 6s";
			else if (type.equals("iPhone8,2"))
				return "iPhone 6s Plus";
			else if (type.equals("iPhone8,4"))
				return "iPhone SE";
			
			// generic fallback
			return "iPhone";
		}
		else if (type.startsWith("iPad"))
		{
			// a few specifics
			if (type.startsWith("iPad1,"))
				return "iPad 1";
			else if (type.startsWith("iPad2,"))
			{
				if (type.equals("iPad2,1")||type.equals("iPad2,2")||type.equals("iPad2,3")||type.equals("iPad2,4"))
					return "iPad 2";
				return "iPad Mini";
			}
			else if (type.startsWith("iPad3,"))
			{				
				if (type.equals("iPad3,1")||type.equals("iPad3,2")||type.equals("iPad3,3"))
					return "iPad 3";
				return "iPad 4";
			}
			else if (type.startsWith("iPad4,"))
			{
				if (type.equals("iPad4,1")||type.equals("iPad4,2")||type.equals("iPad4,3"))
					return "iPad Air";
				else if (type.equals("iPad4,4")||type.equals("iPad4,6")||type.equals("iPad4,5"))
					return "iPad Mini 2";
				return "iPad Mini 3";
			}
			else if (type.startsWith("iPad5,"))
			{
				if (type.equals("iPad5,1")||type.equals("iPad5,2"))
					return "iPad mini 4";
				return "iPad Air 2";
			}
			else if (type.startsWith("iPad6,")||type.startsWith("iPad7,"))
				return "iPad Pro";
			
			// generic fallback
			return "iPad";
		}
		else if (type.startsWith("iPod"))
		{
			// a few specifics
			if (type.startsWith("iPod1,"))
				return "iPod Touch Original";
			else if (type.startsWith("iPod2,"))
				return "iPod Touch 2G";
			else if (type.startsWith("iPod3,"))
				return "iPod Touch 3G";
			else if (type.startsWith("iPod4,"))
				return "iPod Touch 4G";
			else if (type.startsWith("iPod5,"))
				return "iPod Touch 5G";
			else if (type.startsWith("iPod7,"))
				return "iPod Touch 6G";
			
			// generic fallback
			return "iPod Touch";
		}
		else if (type.contains("mac")||type.contains("Mac"))
		{
			return "macOS Messages App";
		}
		
		return Splitter.DEFAULT_MODEL_TYPE_NAME;
	}
	
	protected void mapBackupToTableItem(TableItem item, int index) {
		setupTableItem(item, index);
		Object udid = sortedDevices.get(index);
		
		HashMap info = (HashMap) deviceInfoTable.get(udid);; 
		StringBuilder itemText = new StringBuilder(50);
		String type;
		if (info == null) {
			itemText.append(DEFAULT_MODEL_TYPE_NAME);
			type = "iPhone1,1";
		}
		else {
			itemText.append(info.get("name"));
		
			Long dateLong = (Long) info.get("datelong");
			type = (String)info.get("type");
			if (dateLong != null) {
				Date date = new Date(dateLong.longValue());
				String formatted = DateFormat.getDateInstance().format(date);
				
				System.getProperty("os.name");
				String typeFormatted = mapTypeToName(type);
				itemText.append("\n");
				itemText.append(typeFormatted);
				itemText.append("\n");
				itemText.append(Util.getBackupLabel(type));
				itemText.append(formatted);
			}
		}
		
		item.setText(itemText.toString());
		item.setData(udid);

		String actualUDID = getUDID(udid);
		Boolean encryptedB = info == null ? null : (Boolean)info.get("encrypted");
		
		boolean isRegistered = !Registration.isPerDeviceTrial()&&!Registration.isTrialForUDID(actualUDID);
		boolean isEncrypted = encryptedB != null && encryptedB;
		
		String resString = Util.getBackupIcon(type, isRegistered, isEncrypted);
		
		Image img = Util.loadImage(item.getDisplay(), "res/" + resString);
		
		item.setImage(img);
	}

	private void mapConvoToTableItem(TableItem item, int index) {
		setupTableItem(item, index);
		
		String number = (String) sortedRecipients.get(index);
		item.setData(number);
		String name = getName(number, false);
		if ( name.equals(number) )
			item.setText(0, name);
		else
			item.setText(0, name + "\n(" + StringUtils.replaceAll(number, "\\|", ", ") + ")");
		
		TableItem[] backups = myBackupsList.getSelection();
		String did = "0";
		if (backups.length > 0)
			did = (String) backups[0].getData();
		
		Image img = MessagesDict.lookupImageForContact(did, number, myWindow.getDisplay());
		
		item.setImage(0, img);
	}
	

	private void addBackupsListTooltips() {
		myBackupsList.setToolTipText("");
		final Listener labelListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				Label label = (Label) event.widget;
				Shell shell = label.getShell();
				switch (event.type) {
					case SWT.MouseDown:
						Event e = new Event();
						if ( event.button > 1 )
						{
							// close on right click or greater (e.g., middle click)
							if ( !shell.isDisposed() )
								shell.dispose();
							return;
						}
						e.item = (TableItem) label.getData("_TABLEITEM");
						// Assuming table is single select, set the selection as if
						// the mouse down event went through to the table
						myBackupsList.setSelection(new TableItem[] { (TableItem) e.item });
						myBackupsList.notifyListeners(SWT.Selection, e);
						// fall through
					case SWT.MouseExit:
						if ( !shell.isDisposed() )
							shell.dispose();
						break;
				}
			}
		};
		final Listener tableListener = new Listener() {
			Shell tip = null;
	
			Label label = null;
	
			@Override
			public void handleEvent(Event event) {
				switch (event.type) {
					case SWT.Dispose:
					case SWT.KeyDown:
					case SWT.MouseMove: {
						if (tip == null)
							break;
						if (!tip.isDisposed())
							tip.dispose();
						tip = null;
						label = null;
						break;
					}
					case SWT.MouseHover:
						TableItem item = myBackupsList.getItem(new Point(event.x, event.y));
						
						try {
							String did = (String) item.getData();
							String name = "this device";
							HashMap info = (HashMap) deviceInfoTable.get(did);
							if (info != null) {
								Object s = info.get("name");
								if (s != null && s instanceof String)
									name = (String)s;
							}

							String udid = getUDID(did);
							if (Registration.isTrialForUDID(udid)) {
								// show the activation hint for trial devices
								if (item != null) {
									if (tip != null  &&  !tip.isDisposed ())
										tip.dispose ();
									tip = new Shell(myWindow, SWT.ON_TOP | SWT.TOOL);
									tip.setLayout(new FillLayout());
									label = new Label(tip, SWT.NONE);
									Display display = myWindow.getDisplay();
									label.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
									label.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
									label.setData("_TABLEITEM", item);
									if (Util.IS_MAC)
										label.setText("Control + click to activate "+name+".");
									else
										label.setText("Right click to activate "+name+".");
									label.addListener(SWT.MouseExit, labelListener);
									label.addListener(SWT.MouseDown, labelListener);
									Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
									Rectangle rect = item.getBounds(0);
									Point pt = myBackupsList.toDisplay(rect.x, rect.y);
									tip.setBounds(pt.x, pt.y, size.x, size.y);
									tip.setVisible(true);
								}
							}
						}
						catch (Throwable t) {
							// ignore
						}
				}
			}
		};
		
		myBackupsList.addListener(SWT.Dispose, tableListener);
		myBackupsList.addListener(SWT.KeyDown, tableListener);
		myBackupsList.addListener(SWT.MouseMove, tableListener);
		myBackupsList.addListener(SWT.MouseHover, tableListener);
	}
	
	protected String getRecipientLoadingText() {
		return "Formatting text messages...";
	}
	
	protected int getRecipientLoadingMax(long messageCount, String udid) {
		if (Registration.isTrialForUDID(udid))
			return 1;
		return (int)messageCount/500+1;
	}

	private void updateWithChosenRecipients(final String[] names) {
		
		final Shell loading = Main.dialogIt(getRecipientLoadingText(), "Loading Messages", this.myWindow.getDisplay(), null, 
				myWindow, true, false);
		final ProgressBar pb = Main.fetchPBFromLoading(loading);
		pb.setMaximum(1);

		TableItem[] backup = myBackupsList.getSelection();
		String bk = backup.length == 0 ? null : (String)(backup[0].getData());
		if (bk != null)
			bk = getUDID(bk);
		
		if (!Registration.isPerDeviceTrial() && bk != null && !Registration.isTrialForUDID(bk) && names != null && names.length > 0) {
			// registered device: generate preview images first
			generateThumbnailWork(names, pb, loading);
		}
		else {
			// trial or nothing chosen: just show contents
			updateWithChosenRecipientsWork(names, pb, loading);
		}
		
	}

	private void generateThumbnailWork(final String[] names, final ProgressBar pb, final Shell loading) {
		try {
			TableItem[] backup = myBackupsList.getSelection();
			final Text txt = Main.fetchTextFromLoading(loading);
			final String bk = backup.length == 0 ? null : (String)(backup[0].getData());
			Thread g = new Thread(new Runnable() {
				@Override
				public void run() {
					if (bk != null) {
						updateText(txt, "Generating preview images. This only happens as new images are added to this conversation, but may take some time if there are a lot of new images!");
						MessagesDict.generateThumbsForRecipientsAndDevice(names, bk, pb);
						updateText(txt, "Formatting messages...");
					}
					myWindow.getDisplay().syncExec(new Runnable() {
						@Override
						public void run() {
							updateWithChosenRecipientsWork(names, pb, loading);
						}
					});
				}
			});
			g.start();
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	private void updateWithChosenRecipientsWork(final String[] names, final ProgressBar pb, final Shell loading) {
		if (names == null || names.length == 0) {
			myMessagesList.setText("");
			if (printButton != null)
				printButton.setEnabled(false);
			closeDisposeDialog(loading);
			return;
		}
		TableItem[] backup = myBackupsList.getSelection();
		if (backup.length > 0) {
			final MessagesDict.ResourceIterator<PDB.Message> sortedMessages = myMessages.getMsgItrForRecipientsAndDevice(names, (String)backup[0].getData(), oldestFirst);
			final String devName = getDeviceName(backup[0]);
			final String did = (String)backup[0].getData();
			
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					final File htmlTempFile = getHTMLWithMessages(sortedMessages, names, devName, did, null, null, null, pb);
					
					try {
						if (htmlTempFile == null) {
							//Something went wrong writing this convo. (Maybe out of space?)
							myWindow.getDisplay().asyncExec(new Runnable() {
								@Override
								public void run() {
									myMessagesList.setText("There was a problem showing your conversation, likely due to being severely low on disk space. Please feel free to <a href='https://vendor.example/support.html?dbr=%0Aautomated%20note%3A%20null%20conversation%20DTM'>contact us</a>"
											+ " for assistance.");
									if (printButton != null)
										printButton.setEnabled(false);
								}
							});
						}
						else {
							URI uri = htmlTempFile.toURI();
							final URL url = uri.toURL();
							final String urlString = url.toString();
							myWindow.getDisplay().asyncExec(new Runnable() {
								@Override
								public void run() {
									myMessagesList.setUrl(urlString);
									if (printButton != null)
										printButton.setEnabled(true);
								}
							});
						}
					}
					catch (Exception mue) {
						throw new RuntimeException("Error updating with temp file: " + htmlTempFile, mue);
					}
					
					closeDisposeDialog(loading);
				}
			});
			t.start();
		}
	}
	
	private CharSequence getPlainTextWithMessages(MessagesDict.ResourceIterator<PDB.Message> messages, String[] rawOtherContacts, 
			String fromName, String did, String udid) {	
		String phoneNum = messages.getDeviceAccounts();
		if (phoneNum == null)
			phoneNum = getDevicePhoneNumber(did);
		String fromString = getFromString(fromName, phoneNum);
		
		StringBuilder sb = new StringBuilder();
		String lineTerm = System.getProperty("line.separator");
		sb.append(res.getString("SAVE_CONVO_BETWEEN"));
		sb.append(" ");
		sb.append(fromString);
		sb.append(" ");
		sb.append(res.getString("SAVE_CONVO_CONJUNCTION"));
		sb.append(getNames(did, rawOtherContacts, true));
		sb.append(lineTerm);
		sb.append(lineTerm);
		
		final DateFormat dateTimeShort = Util.getDateFormatDateTimeShort();
		PDB.Message m;
		
		int i = 0;
		while (messages.hasNext()) {
			m = messages.next();
			if (!Registration.isTrialForUDID(udid) || (i <= 3)) {
				sb.append("[");
				sb.append(dateTimeShort.format(m.date));
				sb.append("] ");
				if (m.incoming) {
					sb.append(MessagesDict.lookupNameForContact(m.device, m.name, true));
				}
				else {
					sb.append(fromName);
					if (m.optAccount != null) {
						sb.append(" (");
						sb.append(m.optAccount);
						sb.append(")");
					}
				}
				sb.append(": ");
				if (m.picture != null) {
					sb.append(res.getString("COPY_IMAGE"));
					sb.append(" ");
				}
				sb.append(m.message == null ? "" : m.message);
				sb.append(lineTerm);
			}
			++i;
		}
		sb.append(lineTerm);
		
		if (Registration.isTrialForUDID(udid)) {
			if (messages.count() > 3L) {
				sb.append("You have ");
				sb.append(messages.count());
				sb.append(" total messages.  Upgrade to the full version of Acme SMS Viewer to view all of your messages.");
			}
		}
		else {
			sb.append(messages.count());
			sb.append(" total messages.");
		}
		sb.append(lineTerm);
		sb.append(lineTerm);
		messages.close();
		
		return sb;
	}

	protected void createBubbleImages(File htmlRetFile, String bubbleSrcName, String bubbleDestName, boolean forSave) {
		try {
			File bf = new File(htmlRetFile.getParent(), bubbleDestName);
			if (bf.exists()) {
				// skip copying when the bundled bubble is already there
				long fileLength = bf.length();
				if (fileLength == 3094L && bubbleSrcName.equals(iOS7IN_PNG))
					return;
				if (fileLength == 3218L && bubbleSrcName.equals(iOS7OUT_PNG))
					return;
				if (fileLength == 3247L && bubbleSrcName.equals(iOS7SMS_PNG))
					return;
			}
			FileOutputStream bOS = new FileOutputStream(bf);
			InputStream stream = Util.class.getResourceAsStream("res/" + bubbleSrcName);
			try {
				PDB.copyFileStreams(stream, bOS);
			}
			catch (BadPaddingException bpe) {
				throw new RuntimeException(bpe);
			}
			stream.close();
			bOS.close();
		}
		catch (IOException ioe) {
		}
	}
	
	protected int trialMessageCount() {
		return 3;
	}

	protected File getHTMLWithMessages(MessagesDict.ResourceIterator messages, String[] rawOtherContacts, 
			String fromName, String did, String copyImagesPath, String copyImagesRelativePath, File optionalToWrite) {
		return getHTMLWithMessages(messages, rawOtherContacts, fromName, did, 
				copyImagesPath, copyImagesRelativePath, optionalToWrite, null);
	}

	private static String iOS7IN_PNG = "ios7in.png";
	private static String iOS7OUT_PNG = "ios7out.png";
	private static String iOS7SMS_PNG = "ios7outsms.png";

	private PDB pdb;	
}
