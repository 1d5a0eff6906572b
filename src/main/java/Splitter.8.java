import java.util.ArrayList;
import java.util.ResourceBundle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

public class Splitter implements Reloadable, SplitterI {
  private static String CONVO_FONT_PT_SIZE;
  
  private Font theFont;
  
  protected final ResourceBundle res;
  protected Shell myWindow;
  protected Table myBackupsList;
  protected Table myConvosList;
  protected MessagesDict myMessages;

  private ToolItem myPrefButton;
  
  
  //menu item class, used in a number of menus
  public static class MenuItemDesc implements IMenuItemDesc {
    public String text;
    public SelectionListener action;
    public MenuItemDesc[] submenu; //optional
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
      this(t, a, s);
      accelerator = accel;
    }
    public MenuItemDesc(String t, SelectionListener a, MenuItemDesc[] s, boolean selected) {
      this(t, a, s);
      this.selected = selected;
      this.selectable = true;
    }
    public void setImage(Image i) { img = i; }
    @Override public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) { return true; }
  }
  
  public static class MenuItemSeparator extends MenuItemDesc {
    public MenuItemSeparator() { super(null, null, null); }
  }
  
  protected void setupPrefrencesButton(final ToolBar bar) {
    //1) Show empty devices
    final SelectionAdapter toggleHideDevices = new SelectionAdapter() {
      @Override public void widgetSelected(SelectionEvent e) {
        boolean shouldHide = !(Boolean)Preferences.getPreferenceItem("hideEmptyDevices", new Boolean(true));
        Preferences.setPreferenceItem("hideEmptyDevices", new Boolean(shouldHide));
        //we need to update the list of backups and the list of messages now
        updateWithMessagesDict(myMessages);

        //change our checkstate
        MenuItem hideItem = (MenuItem)e.getSource();
        if(hideItem != null)
          hideItem.setSelection(shouldHide);
        
      }
    };
    final boolean shouldHide = (Boolean)Preferences.getPreferenceItem("hideEmptyDevices", new Boolean(true));
    final MenuItemDesc hideEmpty = new MenuItemDesc("Hide Empty Devices", toggleHideDevices, null, shouldHide) {
      @Override public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) { return true; }
    };

    //2) skip reading old backups
    final SelectionAdapter toggleSkipBackups = new SelectionAdapter() {
      @Override public void widgetSelected(SelectionEvent e) {
        boolean shouldSkip = !(Boolean)Preferences.getPreferenceItem("skipReadBackups", new Boolean(true));
        Preferences.setPreferenceItem("skipReadBackups", new Boolean(shouldSkip));
    
        //change our checkstate
        MenuItem skipItem = (MenuItem)e.getSource();
        System.out.println("" + (skipItem.getStyle() & SWT.CHECK));
        if(skipItem != null)
          skipItem.setSelection(shouldSkip);
      }
    };
    final boolean shouldSkip = (Boolean)Preferences.getPreferenceItem("skipReadBackups", new Boolean(true));
    final MenuItemDesc skipRead = new MenuItemDesc("Skip Old Backups", toggleSkipBackups, null, shouldSkip) {
      @Override public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) { return true; }
    };

    //3) font sizes
    //left window font size
    final MenuItemDesc guiFontInc = adjustGuiFont(true, false, null, "Increase Font Size", SWT.ALT | '+');
    final MenuItemDesc guiFontDec = adjustGuiFont(false, false, null, "Decrease Font Size", SWT.ALT | '-');
    final MenuItemDesc guiFontDefault = adjustGuiFont(false, true, null, "Reset to Default", 0);
    final MenuItemDesc guiFontMenu = new MenuItemDesc("Font - Left", null, new MenuItemDesc[] { guiFontInc, guiFontDec, guiFontDefault });

    //right window font size
    final int commandKey = (Util.IS_MAC ? SWT.COMMAND : SWT.CTRL);
    final MenuItemDesc convoFontInc = adjustConvoFont(true, false, "Increase Font Size", commandKey | '+');
    final MenuItemDesc convoFontDec = adjustConvoFont(false, false, "Decrease Font Size", commandKey | '-');
    final MenuItemDesc convoFontDefault = adjustConvoFont(false, true, "Reset to Default", 0);
    final MenuItemDesc convoFontMenu = new MenuItemDesc("Font - Right", null, new MenuItemDesc[]{ convoFontInc, convoFontDec, convoFontDefault });
    
    //keyboard shortcuts for the font size items
    myWindow.getDisplay().addFilter(SWT.KeyDown, new Listener() {
      @Override public void handleEvent(Event e) {
        if((e.stateMask & SWT.ALT) == SWT.ALT) {
          if(e.character == '+') guiFontInc.action.widgetSelected(null); else if(e.character == '-') guiFontDec.action.widgetSelected(null); 
        }
        if((e.stateMask & commandKey) == commandKey) {
          if(e.character == '+') convoFontInc.action.widgetSelected(null); else if(e.character == '-') convoFontDec.action.widgetSelected(null);
        }
      }
    });

    //4) Look for backup in other location option, clear locations option
    final SelectionAdapter addCustomBackupLoc = new SelectionAdapter() {
      @Override public void widgetSelected(SelectionEvent e) {
        //find a path with an added backup location
        String filterPath = (String)Preferences.getPreferenceItem("cbchoicestart", System.getProperty("user.home"));
        
        DirectoryDialog dialog = new DirectoryDialog(myWindow);
        dialog.setFilterPath(filterPath);
        dialog.setMessage(res.getString("CHOOSE_BACKUP_LOCATION"));
        String path = dialog.open();
        if(path == null)
          return;
        
        Preferences.setPreferenceItem("cbchoicestart", dialog.getFilterPath()); //set with the canonical filterpath
        
        @SuppressWarnings("unchecked")
        ArrayList<String> additionalLocs = (ArrayList<String>)Preferences.getPreferenceItem("cbLocations", new ArrayList<String>());
        additionalLocs.add(path);
        Preferences.setPreferenceItem("cbLocations", additionalLocs);
        Main.dialogIt(res.getString("BACKUP_LOCATION_CHOSEN"), res.getString("BACKUP_LOCATION_CHOSEN_TITLE"), myWindow.getDisplay(), myWindow);
      }        
    };
    final MenuItemDesc addCustomBackupLocMenu = new MenuItemDesc(res.getString("CHOOSE_BACKUP_LOCATION_MENU"), addCustomBackupLoc, null);
    final SelectionAdapter clearCustomBackupLoc = new SelectionAdapter() {
      @Override public void widgetSelected(SelectionEvent e) {
        ArrayList<String> additionalLocs = new ArrayList<String>();
        Preferences.setPreferenceItem("cbLocations", additionalLocs);
        Main.dialogIt("You custom backup locations have been cleared! Future launches of the program will search only the default iTunes backup location.", "Cleared", myWindow.getDisplay(), myWindow);        
      }        
    };
    final MenuItemDesc clearCustomBackupLocMenu = new MenuItemDesc("Clear Custom Backup Locations", clearCustomBackupLoc, null);

    ArrayList<MenuItemDesc> menuItems = new ArrayList<MenuItemDesc>(7);
    menuItems.add(hideEmpty);
    menuItems.add(skipRead);
    ArrayList<MenuItemDesc> programSpecific = this.programSpecificPrefs();
    for(MenuItemDesc pref : programSpecific) {
      menuItems.add(pref);
    }

    menuItems.add(new MenuItemSeparator());
    if (Kind.softwareKind == Kind.SoftwareKind.TEXTMESSAGE) {
      MenuItemDesc pdfPaperSizeMenu = makePDFPaperChoice("PDF_SIZE", "PDF Paper Size");
      menuItems.add(pdfPaperSizeMenu);
      menuItems.add(makeSimpleCheckPreference("PDF_PAGENUM", true, "Number PDF Pages"));
      menuItems.add(makeSimpleCheckPreference("tmBigThumbs", true, "Use Large/High Res Thumbnails"));


    }

    menuItems.add(guiFontMenu);
    menuItems.add(convoFontMenu);

    if (Kind.softwareKind == Kind.SoftwareKind.TEXTMESSAGE) {
      menuItems.add(makeSimpleCheckPreference("TM_PDF_COLORSAVE", false, "Ink-Saving Mode"));

      menuItems.add(makeSimpleCheckPreference("smsDarkGreen", false, "Use Dark Green Background for SMS"));
      menuItems.add(makeSimpleCheckPreference("smsBlack", false, "Use Black Text for SMS"));
      menuItems.add(makeSimpleCheckPreference("tmPrintBg", shouldDefaultNewBubbles(), "Use Newer Print Styles for Printing in Safari/Chrome"));
      menuItems.add(makeSimpleCheckPreference("exportColumn", false, "Export/Print in Two Columns"));
      menuItems.add(makeSimpleCheckPreference("PDF_WATERMARK", true, "Show Watermark on Exported PDF"));
    }

    menuItems.add(new MenuItemSeparator());
    menuItems.add(addCustomBackupLocMenu);
    menuItems.add(clearCustomBackupLocMenu);

    menuItems.add(new MenuItemSeparator());
    menuItems.add(setupProxyMenuItem());

    myPrefButton = addToolbarButtonWithMenu(
        res.getString("TOOLBAR_PREFERENCES_TEXT"),
        res.getString("TOOLBAR_PREFERENCES_IMAGE"),
        bar,
        false,
        menuItems.toArray(new MenuItemDesc[menuItems.size()]));
  }

  protected MenuItemDesc setupProxyMenuItem() {
    final SelectionAdapter setupProxyAdapter = new SelectionAdapter() {
      @Override public void widgetSelected(SelectionEvent e) {
        Registration.setupProxy(myWindow);
      }
    };

    return new MenuItemDesc("Proxy Settings...", setupProxyAdapter, null);
  }

  protected ArrayList<MenuItemDesc> programSpecificPrefs() {
    ArrayList<MenuItemDesc> retVal = new ArrayList<MenuItemDesc>();
    
    //1) show the "All Contacts" option; clears the current selection when toggled
    MenuItemDesc showAllContactDesc = makeSimpleCheckPreference("tmAllContacts", false, "Show \"All Contacts\" Option");
    final MenuItemDesc showAllContactsMenu = showAllContactDesc;
    showAllContactDesc.action = new SelectionAdapter() {
      private final SelectionListener toggleAdapter = showAllContactsMenu.action;
      @Override public void widgetSelected(SelectionEvent e) {
        unselectEverything();
        toggleAdapter.widgetSelected(e);
      }
    };
    retVal.add(showAllContactDesc);
    
    //a toggle for using large image previews
    final SelectionAdapter toggleFullImageThumbs = new SelectionAdapter() {
      @Override public void widgetSelected(SelectionEvent e) {
        boolean useBigThumbs = !Preferences.getBooleanPreferenceItem("USE_BIG_IMG_THUMB", true);
        Preferences.setBooleanPreferenceItem("USE_BIG_IMG_THUMB", useBigThumbs);
    
        //change our checkstate
        MenuItem skipItem = (MenuItem)e.getSource();
        if(skipItem != null)
          skipItem.setSelection(useBigThumbs);
      }
    };
    
    boolean shouldUseBigThumbs = Preferences.getBooleanPreferenceItem("USE_BIG_IMG_THUMB", true);
    MenuItemDesc useBigThumbsMenu = new MenuItemDesc("Use Large Image Previews", toggleFullImageThumbs, null, shouldUseBigThumbs) {
      @Override public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) { return true; }
    };
    retVal.add(useBigThumbsMenu);

    retVal.add(makeSimpleCheckPreference("tmDateOnly", false, "Show Dates Only"));
    
    retVal.add(makeSimpleCheckPreference("tmViewedTime", true, "Show Message Viewed Time"));
    retVal.add(makeSimpleCheckPreference("tmDeliveredTime", true, "Show Message Delivered Time"));
    retVal.add(makeSimpleCheckPreference("tmNameAlways", true, "Show Contact On Every Message"));
    
    if(Util.IS_MAC) {
      retVal.add(new MenuItemSeparator());
      retVal.add(makeSimpleCheckPreference("tmImportMac", false, "Import macOS Messages App Data"));
      //one-time option, always shown unchecked
      MenuItemDesc archives = makeSimpleCheckPreference("tmImportMacArchive", false, "Import macOS Messages Archives (Once on next launch)");
      archives.selected = false; //force it back to unchecked in the GUI
      retVal.add(archives);
    }
    
    return retVal;
  }
  
  //generic make a toggle preference
  private MenuItemDesc makeSimpleCheckPreference(final String preferenceKey, final boolean initialValue, String menuText) {
    final SelectionAdapter toggleSelection = new SelectionAdapter(){
      @Override public void widgetSelected(SelectionEvent e) {
        boolean flippedValue = !(Boolean)Preferences.getPreferenceItem(preferenceKey, new Boolean(initialValue));
        Preferences.setPreferenceItem(preferenceKey, new Boolean(flippedValue));
    
        //change our checkstate
        MenuItem skipItem = (MenuItem)e.getSource();
        if(skipItem != null)
          skipItem.setSelection(flippedValue);

        //redraw the selected conversations with the new setting
        String[] names = mapTableSelectionsToDataStrings(myConvosList);
        if(names.length > 0)
          updateWithChosenRecipients(names);
      }
    };
    boolean dateOnly = (Boolean)Preferences.getPreferenceItem(preferenceKey, new Boolean(initialValue));
    MenuItemDesc dateOnlyMenu = new MenuItemDesc(menuText, toggleSelection, null, dateOnly) {
      @Override public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) { return true; }
    };
    return dateOnlyMenu;
  }


  public enum PDFPaperSize {
    LETTER, A4, LEGAL;

    @Override
    public String toString() {
      switch (this) {
        case A4:
          return "A4";
        case LEGAL:
          return "Legal";
        default:
          return "Letter";

      }
    }
  }

  private interface SearchUIDef {
    boolean getNeedsRefresh();
    void setNeedsRefresh(boolean needsRefresh);

    Widget makeSearchControl(Shell parent);
    void addSearchControlSelectionListener(Widget ui, Browser webBrowser);
    void triggerSearch();
    boolean shouldAddIdeaButton();
  }


  protected MenuItemDesc makePDFPaperChoice(final String preferenceKey, String menuText) {
    ArrayList<MenuItemDesc> submenuChoices = new ArrayList<MenuItemDesc>();

    PDFPaperSize currentSize = (PDFPaperSize) Preferences.getPreferenceItem(preferenceKey, PDFPaperSize.LETTER);

    for(final PDFPaperSize selectedSize : PDFPaperSize.values()) {
      final SelectionAdapter toggleSelection = new SelectionAdapter(){
        @Override public void widgetSelected(SelectionEvent e) {
          MenuItem source = (MenuItem)e.widget;
          if(source.getSelection()) {
            String choice = source.getText();

            if (selectedSize.toString().equals(choice)) {
              Preferences.setPreferenceItem(preferenceKey, selectedSize);
            }
          }
        }
      };

      boolean amISelectedNow = currentSize.equals(selectedSize);
      MenuItemDesc radioChoice = new MenuItemDesc(selectedSize.toString(), toggleSelection, null) {
        @Override public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) { return true; }
      };
      radioChoice.radio = true;
      radioChoice.selected = amISelectedNow;
      submenuChoices.add(radioChoice);
    }

    MenuItemDesc paperSizeMenu = new MenuItemDesc(
      menuText,
      null,
      submenuChoices.toArray(new MenuItemDesc[submenuChoices.size()]));
    return paperSizeMenu;
  }


  //opens the preferences menu by faking a click on its dropdown arrow
  @Override
  public boolean triggerPreferences() {
    if(myPrefButton != null) {
      Event fakeEvent = new Event();
      fakeEvent.detail = SWT.ARROW;
      myPrefButton.notifyListeners(SWT.Selection, fakeEvent);
      return true;
    }
    return false;
  }
  
  private MenuItemDesc adjustGuiFont(final boolean plus, final boolean reset, final String name, String menuText, int accel) {
    final SelectionAdapter selectChangeGuiFont = new SelectionAdapter() {
      @Override public void widgetSelected(SelectionEvent e) {

        //change the font name, or adjust the size by 2 pt (or reset it to 12 pt)
        //only way to do it in SWT is to make a new font from the previous
        Font toDispose = theFont;
        FontData fdesc = theFont.getFontData()[0];
        
        if(name != null) {
            theFont = new Font(myWindow.getDisplay(), name, fdesc.getHeight(), SWT.NORMAL);
            Preferences.setPreferenceItem("gfn", name); //gui font name
        }
        else {
          int newHeight = (reset ? 12 : (fdesc.getHeight() + (plus ? 2 : -2)));
          if(newHeight <= 0)
            newHeight = 12; //fall back to 12 pt if the size drops to zero or below
          theFont = new Font(myWindow.getDisplay(), fdesc.getName(), newHeight, SWT.NORMAL);
          Preferences.setPreferenceItem("gfs", newHeight); //gui font size
        }
        myBackupsList.setFont(theFont);
        myConvosList.setFont(theFont);
        
        //throw the old thing away so we don't chew up memory
        toDispose.dispose();
        
        //and lay out again for the new font size
        myBackupsList.layout(true, true);
      }
    };
    MenuItemDesc guiFont = new MenuItemDesc(menuText, selectChangeGuiFont, null, accel) {
      @Override public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) { 
        return (!Registration.isPerDeviceTrial() && theFont.getFontData().length > 0);
      }
    };
    return guiFont;
  }

  private MenuItemDesc adjustConvoFont(final boolean plus, final boolean reset, String menuText, int accel) {
    final SelectionAdapter selectChangeConvoFont = new SelectionAdapter() {
      @Override public void widgetSelected(SelectionEvent e) {
        //adjust the font by 2 pt, or reset it to 10 pt
        
        if(reset) {
          CONVO_FONT_PT_SIZE = "10"; 
        } else {
          int curr = Integer.parseInt(CONVO_FONT_PT_SIZE);
          int newSize = curr + (plus ? 2 : -2);
          if(newSize <= 0)
            CONVO_FONT_PT_SIZE = "10";
          else
            CONVO_FONT_PT_SIZE = "" + newSize;
        }
        
        Preferences.setPreferenceItem("cfs", CONVO_FONT_PT_SIZE); //convo font size
 
        //redraw based on the current selections
        String[] names = mapTableSelectionsToDataStrings(myConvosList);
        if(names.length > 0)
          updateWithChosenRecipients(names);
      }
    };
    MenuItemDesc convoFont = new MenuItemDesc(menuText, selectChangeConvoFont, null, accel) {
      @Override public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) { return !Registration.isPerDeviceTrial(); }
    };
    return convoFont;
  }  
}
