import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.Predicate;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class Splitter implements Reloadable, SplitterI {

	protected final ResourceBundle         res;
  
  protected Shell                         myWindow;    
  
  protected Table                         myBackupsList;
  protected Table                         myConvosList;
  
  
  protected Map deviceInfoTable;
  
	enum PDFKind {
		MESSAGE_EXPORT, 
		MONTHLY_SUMMARY, 
		DAILY_SUMMARY, 
	};
  
	public interface IMenuItemDesc {
		public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name);
	}
	
  /** Whether the exported file is revealed after saving. **/
  private boolean _shouldRevealExport = false;
  private boolean save(String from, String[] rawOtherContacts, String did, 
  		MessagesDict.ResourceIterator<PDB.Message> messages, String saveDir, ProgressBar pb) {
    // Build a filename
    String sanFrom = sanitizeForFileName(from);
    String sanTo   = sanitizeForFileName(getSaveToPart(did, rawOtherContacts));
    if (sanFrom == null || sanFrom.length() == 0) sanFrom = "unknown";
    if (sanTo == null || sanTo.length() == 0) sanTo = "unknown";
    sanFrom = sanFrom.trim();
    sanTo = sanTo.trim();
    String filename = sanFrom + " " + res.getString("SAVE_CONVO_CONJUNCTION") + " " + sanTo;
    if (filename.length() > 250) 
      filename = filename.substring(0, 250);
    String extension = ".html";
    String savePath = saveDir + File.separator + filename;
    if (!new File(savePath).exists()) 
      savePath = savePath.trim();
    String saveAttachPath = savePath + File.separator + getExportAttachmentFolder();
    String relativeAttachPath = getExportAttachmentFolder();
    File savePathFile = new File(saveAttachPath);
    if (!savePathFile.exists() && !savePathFile.mkdirs()) {
      myWindow.getDisplay().syncExec(new Runnable() {
          public void run() {
            Main.dialogIt("Unable to create directory at the location you chose. Please choose a location that you have write access to.", "Unable to create directory", myWindow.getDisplay(), myWindow);
          }
        });
      return false;
    }
    savePathFile = null;
    
    File toWriteTo = new File(savePath + File.separator + filename + extension);
    int uniq = 1;
    while (toWriteTo.exists()) {
      toWriteTo = new File(savePath + File.separator + filename + "___" + uniq + extension);
      uniq++;
    }
    
    getHTMLWithMessages(messages, rawOtherContacts, from, did, saveAttachPath, relativeAttachPath, toWriteTo, pb);
		
	  if (_shouldRevealExport) {
	  	final String javaSucks = savePath;
        inMainThread2(new Runnable() {
            public void run() { Util.revealFile(javaSucks); } }, 
          new Composite[0]); 
	  }
    
    return true;
  }
  
  private String getSaveToPart(String did, String[] rawOtherContacts) {
    if (rawOtherContacts.length > 2) {
      return rawOtherContacts.length + " Merged Contacts";
    } else {
      return getNames(did, rawOtherContacts, true);
    }
  }
  
  private void saveText(String from, String[] rawOtherContacts, MessagesDict.ResourceIterator<PDB.Message> messages, String saveDir, String did, String udid) {
    // Build a filename
    String sanFrom = sanitizeForFileName(from);
    String sanTo   = sanitizeForFileName(getSaveToPart(did, rawOtherContacts));
    if (sanFrom == null || sanFrom.length() == 0) sanFrom = "unknown";
    if (sanTo == null || sanTo.length() == 0) sanTo = "unknown";
    sanFrom = sanFrom.trim();
    sanTo = sanTo.trim();
    String filename = sanFrom + " " + res.getString("SAVE_CONVO_CONJUNCTION") + " " + sanTo;
    if (filename.length() > 250) 
      filename = filename.substring(0, 250);
    if (!new File(saveDir).exists()) 
      saveDir = saveDir.trim();
    if (!new File(saveDir).exists()) 
      new File(saveDir).mkdirs();
    
    File toWriteTo = new File(saveDir + File.separator + filename.trim() + ".txt");
    int uniq = 1;
    while (toWriteTo.exists()) {
      toWriteTo = new File(saveDir + File.separator + filename.trim() + "___" + uniq + ".txt");
      uniq++;
    }
    
    try {
      OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(toWriteTo), Charset.forName("UTF-8"));
			writer.write("\uFEFF"); // UTF-8 BOM
      writer.write(getPlainTextWithMessages(messages, rawOtherContacts, from, did, udid).toString());
      writer.close();
    } catch (Exception e) { throw new RuntimeException(e); }
    
	  if (_shouldRevealExport) {
	  	final String javaSucks = toWriteTo.getAbsolutePath();
        inMainThread2(new Runnable() {
            public void run() { Util.revealFile(javaSucks); } }, 
          new Composite[0]);
	  }
  }
  private void saveCSV(String from, String[] rawOtherContacts, MessagesDict.ResourceIterator<PDB.Message> messages, String saveDir, String did, String realUDID) {
    // Build a filename
    String sanFrom = sanitizeForFileName(from);
    String sanTo   = sanitizeForFileName(getSaveToPart(did, rawOtherContacts));
    if (sanFrom == null || sanFrom.length() == 0) sanFrom = "unknown";
    if (sanTo == null || sanTo.length() == 0) sanTo = "unknown";
    sanFrom = sanFrom.trim();
    sanTo = sanTo.trim();
    String filename = sanFrom + " " + res.getString("SAVE_CONVO_CONJUNCTION") + " " + sanTo;
    if (filename.length() > 250) 
      filename = filename.substring(0, 250);
    if (!new File(saveDir).exists()) 
      saveDir = saveDir.trim();
    
    File toWriteTo = new File(saveDir + File.separator + filename.trim() + ".csv");
    int uniq = 1;
    while (toWriteTo.exists()) {
      toWriteTo = new File(saveDir + File.separator + filename.trim() + "___" + uniq + ".csv");
      uniq++;
    }
    
    final File toOpen = toWriteTo;
    
    try {
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(toWriteTo)));
      writeCSVWithMessages(messages, from, rawOtherContacts, writer, realUDID);
      writer.close();
    } catch (Exception e) { throw new RuntimeException(e); }
    
	  if (_shouldRevealExport) {
        inMainThread2(new Runnable() {
            public void run() { Util.revealFile(toOpen.getAbsolutePath()); } }, 
          new Composite[0]);
	  }
  }
  
  private void writeCSVWithMessages(MessagesDict.ResourceIterator<PDB.Message> messages, String fromName, String[] rawOtherName, BufferedWriter writer, String realUDID) throws IOException {
    String lineTerm = System.getProperty("line.separator");
    DateFormat dateFormat = Util.getDateFormatDateOnlyShort();
    DateFormat timeFormat = Util.getDateFormatTimeOnlyShort();
    writer.write("Type,Date,Time,Number,Name,Service,My Account,Text,Attachment" + lineTerm);
    int i = 0;
    while (messages.hasNext()) {
      PDB.Message m = messages.next();
      i++;
      // Trial registrations only export the first four messages.
      if (Registration.isTrialForUDID(realUDID) && i > 4) {
        continue;
      }
      writer.write(Util.escapeCSV(m.incoming ? "Incoming" : "Outgoing") + ",");
      writer.write(Util.escapeCSV(dateFormat.format(m.date)) + ",");
      writer.write(Util.escapeCSV(timeFormat.format(m.date)) + ",");
      String otherName = m.name == null ? "" : m.name;
      String contactName = MessagesDict.lookupNameForContact(m.device, m.name, false);
      if (m.chat_sender != null && m.incoming) {
        if (contactName == null) contactName = MessagesDict.lookupNameForContact(m.device, m.chat_sender, false);
        else                     contactName = MessagesDict.lookupNameForContact(m.device, m.chat_sender, false) + " of " + contactName;
        if (contactName == null) contactName = "";
        otherName = m.chat_sender + " of " +otherName;
      }
      writer.write(Util.escapeCSV(otherName) + ",");
      writer.write(Util.escapeCSV(contactName) + ",");
      writer.write("" + m.service + ",");
      if (m.optAccount == null) writer.write("unavailable,");
      else writer.write("" + m.optAccount + ",");
      System.out.println("Writing message "+m.message);
      writer.write(m.message == null ? "" : Util.escapeCSV(m.message));
      writer.write(",");
      
      if (m.picture == null) writer.write("none");
      else {
        File f = new File(m.picture);
        if (f == null) writer.write(Util.escapeCSV("unknown attachment"));
        else writer.write(Util.escapeCSV(f.getName()));
      }
      
      writer.write(lineTerm);
    }
    messages.close();
  }
	
  private boolean savePDF(String from, String[] rawOtherContacts, String did, MessagesDict.ResourceIterator<PDB.Message> messages, String saveDir, PDFKind reportKind, ProgressBar pb) {
    // Build a filename
    String sanFrom = sanitizeForFileName(from);
    String sanTo   = sanitizeForFileName(getSaveToPart(did, rawOtherContacts));
    if (sanFrom == null || sanFrom.length() == 0) sanFrom = "unknown";
    if (sanTo == null || sanTo.length() == 0) sanTo = "unknown";
    sanFrom = sanFrom.trim();
    sanTo = sanTo.trim();
    String filename = sanFrom + " " + res.getString("SAVE_CONVO_CONJUNCTION") + " " + sanTo;
    if (filename.length() > 250)
      filename = filename.substring(0, 250);
    if (!new File(saveDir).exists())
      saveDir = saveDir.trim();
    
    File toWriteTo = new File(saveDir + File.separator + filename.trim() + ".pdf");
    int uniq = 1;
    while (toWriteTo.exists()) {
      toWriteTo = new File(saveDir + File.separator + filename.trim() + "_" + uniq + ".pdf");
      uniq++;
    }

    try {
      final File tempFile = getXSLFOWithMessages(messages, rawOtherContacts, from, did, reportKind, pb);
    	boolean revealXSLT = false;
    	if (revealXSLT) {
        inMainThread2(new Runnable() {
            public void run() { Util.revealFile(tempFile.getAbsolutePath()); } }, 
          new Composite[0]);
    	}
      tempFile.deleteOnExit(); // at least we can sporadically get ourselves to clean up
        turnXSLtoPDF(tempFile, toWriteTo);
      if (!revealXSLT) tempFile.delete();
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
    
	  if (_shouldRevealExport) {
	  	final File toOpen = toWriteTo;
        inMainThread2(new Runnable() {
            public void run() { Util.revealFile(toOpen.getAbsolutePath()); } }, 
          new Composite[0]);
	  }
    return true;
  }
  
  public String getDevicePhoneNumber(Object did) {
    if (did == null) return "";
    HashMap info = (HashMap)deviceInfoTable.get(did);
    if (info == null) return "";
    String phoneNum = (String)info.get("number");
    if (phoneNum == null) return "";
    return phoneNum;
  }
  
  private String getName(String number, boolean withNumber) {
    if (number == null) return "";
    TableItem[] backups = myBackupsList.getSelection();
    String did = "0";
    if (backups.length > 0) did = (String)(backups[0].getData());
    return MessagesDict.lookupNameForContact(did, number, withNumber);
  }
  public static String getName(String did, String number, boolean withNumber) {
    return MessagesDict.lookupNameForContact(did, number, withNumber);
  }
  public static String getNames(String did, String[] numbers, boolean withNumber) {
    return MessagesDict.lookupNamesForContacts(did, numbers, withNumber);
  }
  private void saveDOCX(String from, String[] rawOtherContacts, MessagesDict.ResourceIterator<PDB.Message> messages, String saveDir, String realUDID, String did) {
    throw new RuntimeException("DOCX export not implemented.");
  }
  
  
    public static Predicate<String> getContactFilter(final String did, String textRaw) {
    if (textRaw == null) return null;
    String text = textRaw.trim();
    if (text.length() == 0) return null;
    
    // Split apart on spaces, quote, then build an alternation expression.
    StringBuilder sb = new StringBuilder(text.length() + 1);
    String[] pieces = text.split("\\s");
    for (int i = 0; i < pieces.length; i++) {
      sb.append(Pattern.quote(pieces[i]));
      if (i != pieces.length - 1) 
        sb.append("|");
    }
    final String quotedText = sb.toString();
    sb = null;
    
    return new Predicate<String>() {
      Pattern p = Pattern.compile(quotedText, Pattern.CASE_INSENSITIVE);
      
      
      public boolean evaluate(String number) {
        String realName = getName(did, number, true);
        Matcher m = p.matcher(realName);
        return m.find();
      }
    };
  }
  
  public static Comparator getConvoAlphaSorter(final String did) {
    return new Comparator<String>() {
      public int compare(String name1, String name2) {
        // Sort this so all the group convos are AFTER the individual convos.
        boolean g1 = isGroupConvo(name1);
        boolean g2 = isGroupConvo(name2);
        if (g1 && !g2) return 1;
        if (!g1 && g2) return -1;
        
        // And sort this so that all the names begining with numbers are after
        // the others.
        String realName1 = getName(did, name1, false);
        String realName2 = getName(did, name2, false);
        if (realName1.length() == 0 || realName2.length() == 0) return -1 * realName1.compareTo(realName2);
        if (Character.isDigit(realName1.charAt(0))) {
          if (Character.isDigit(realName2.charAt(0)))
            return realName1.compareTo(realName2);
          else
            return 1;
        } else {
          if (Character.isDigit(realName2.charAt(0)))
            return -1;
          else
            return realName1.compareTo(realName2);
        }
      }

      public boolean equals(String name1, String name2) {
        return name1.equals(name2);
      }
    };
  }

  public static boolean isGroupConvo(String key) {
    return key != null && key.indexOf('|') >= 0;
  }

  public static String sanitizeForFileName(String toSanitize) {
  	// Replace all the weird chars with underscores, but don't put any of them 
  	// in unless the last one wasn't ourselves. Also, truncate the name to 75 chars.
		if (toSanitize == null) return "";
		
		StringBuilder sb = new StringBuilder(toSanitize.length());
		boolean lastCharReplaced = false;
		for (int i = 0; i < toSanitize.length(); i++) {
			char c = toSanitize.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '-') {
				sb.append(c);
				lastCharReplaced = false;
			} else {
				if (lastCharReplaced) {
					// do nothing; don't add an underscore
				} else {
					sb.append('_');
				}
				lastCharReplaced = true;
			}
		}
		
		// max of 75 chars
		if (sb.length() > 75) sb.delete(75, sb.length());
		
		return sb.toString();
	}
	
	protected void setupToolbar(Shell shell, ToolBar bar) {
		setupExportButton(bar, true);
		addToolbarSortButton(bar);
		addToolbarSearchButton("TOOLBAR_SEARCH_TEXT", "TOOLBAR_SEARCH_IMAGE", bar, res);
		addToolbarRecoverButton(bar);
		setupDeleteButton(bar);
		addToolbarPrintButton("TOOLBAR_PRINT_TEXT", "TOOLBAR_PRINT_IMAGE", bar, res);
		addToolbarSpace(bar, 8);
		addToolbarButton("TOOLBAR_COPY_TEXT", "TOOLBAR_COPY_IMAGE", bar, res, false);
		setupPrefrencesButton(bar);
		addToolbarHelpButton("TOOLBAR_HELP_TEXT", "TOOLBAR_HELP_IMAGE", bar, res);
		addToolbarSpace(bar, 8);
		addToolbarUpdateButton(bar, res);
		addToolbarSpace(bar, 8);
		addToolbarParentButton(bar, res);
	}
	
	public static class MenuItemDesc implements IMenuItemDesc {
		public String text;
		public SelectionListener action;
		public MenuItemDesc[] submenu;
		public int accelerator = 0;
		public Image img;
		public boolean selected = false;
		public boolean selectable = false;
		public boolean radio = false;
		
		public MenuItemDesc(String t, SelectionListener a, MenuItemDesc[] s) {
			text = t;
			action = a;
			submenu = s;
		}
		public MenuItemDesc(String t, SelectionListener a, MenuItemDesc[] s, int accel) {
			this(t,a,s);
			accelerator = accel;
		}
		public MenuItemDesc(String t, SelectionListener a, MenuItemDesc[] s, boolean selected) {
			this(t,a,s);
			this.selected = selected;
			this.selectable = true;
		}
		public void setImage(Image i) {
			img = i;
		}
		
		public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
			return true;
		}
	}
	
	public static class MenuItemSeparator extends MenuItemDesc {
		public MenuItemSeparator() {
			super(null, null, null);
		}
	}
	
	protected ToolItem addToolbarButtonWithMenu(String buttonText, String buttonImage, ToolBar intoToolbar, boolean disabledForTrial, MenuItemDesc[] menuStructure) {
		ToolItem toolButton = new ToolItem(intoToolbar, SWT.DROP_DOWN);
		toolButton.setText(buttonText);
		Image img = Util.loadImage(intoToolbar.getDisplay(), "res/" + buttonImage);
		toolButton.setImage(img);
		if (menuStructure == null || menuStructure.length == 0) {
			return null;
		}
		
		final Menu menu = addMenuWithItems(menuStructure, intoToolbar.getShell(), true);
		
		toolButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail == SWT.ARROW || event.detail == 0) {
					Rectangle rect = toolButton.getBounds ();
					Point pt = new Point (rect.x, rect.y + rect.height);
					pt = intoToolbar.toDisplay (pt);
					menu.setLocation (pt.x, pt.y);
					menu.setVisible (true);
				}
			}
		});
		
		return toolButton;
	}
	private Menu addMenuWithItems(MenuItemDesc[] menuStructure, Shell shell, boolean root) {
		final Menu menu = new Menu(shell, root ? SWT.POP_UP : SWT.DROP_DOWN);
		
		final MenuItem[] menuItems = new MenuItem[menuStructure.length];
		for (int i = 0; i < menuStructure.length; i++) {
			MenuItemDesc mid = menuStructure[i];
			MenuItem mi;
			if (mid instanceof MenuItemSeparator) {
				mi = addToolbarMenuSeparator(menu);
			} else if (mid.action != null) {
				if (mid.radio)
					mi = addToolbarMenuItem(menu, mid.text, mid.action, mid.img, SWT.RADIO, mid.selected);
				else
					mi = addToolbarMenuItem(menu, mid.text, mid.action, mid.img, mid.selectable, mid.selected);
			} else {
				Menu submenu = addMenuWithItems(mid.submenu, shell, false);
				mi = new MenuItem(menu, SWT.CASCADE);
				mi.setMenu(submenu);
				mi.setText(mid.text);
			}
			mi.setAccelerator(mid.accelerator);
			menuItems[i] = mi;
		}
		
		menu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				for (int i = 0; i < menuItems.length; i++) {
					TableItem[] backup = myBackupsList.getSelection();
					TableItem[] name = null;
					if (myConvosList != null) 
						name = myConvosList.getSelection();
					menuItems[i].setEnabled(menuStructure[i].shouldBeEnabled(backup, name));
				}
			}
		});
		
		return menu;
	}
}
