/*
 * Builds the main SWT window for browsing messages from device backups. A toolbar of drop-down
 * menus sits over a SashForm holding a virtual device table, a virtual conversation table and an
 * embedded Browser. The tables fill lazily from sortedDevices and sortedRecipients, which are
 * replaced before their item counts are reset. Chosen conversations are rendered on worker threads
 * into temporary HTML pages that the Browser loads. Exports to HTML, text, CSV, or PDF (built from
 * XML through an XSLT template and FOP) run through doActionForSet behind a progress dialog, and
 * workers change widgets only through asyncExec or syncExec helpers.
 */
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;
import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ProgressBar;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.MessageBox;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import javax.crypto.BadPaddingException;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.Label;
import java.io.Writer;
import java.util.regex.Pattern;
import javax.swing.JOptionPane;
import org.apache.commons.io.IOUtils;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import java.util.regex.Matcher;
import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Widget;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.FileSystems;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TreeMap;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;

/**
 * Handles the underlying maps and such, and displays a GUI with devices,
 * conversations and messages.
 */
// An instantiation of this lets you try to recover phone messages.
public class Splitter implements Reloadable, SplitterI {

	/**
	 * Text typed into the conversation column's search box, stored when Enter is pressed.
	 * getRecipientsForDevice passes it to getContactFilter each time conversations are listed, so
	 * it keeps filtering for any device chosen later. Null, empty or blank text means no filter,
	 * because getContactFilter returns null for those.
	 */
	private String recipientFilterString = null;

	/**
	 * Information about a menu item. This object shouldn't really be
	 * instantiated, this class is public for subclassing purposes.
	 */
	public static class MenuItemDesc implements IMenuItemDesc {
		/**
		 * Describes one menu entry for addMenuWithItems. A MenuItemSeparator becomes a separator,
		 * a non-null action becomes a push, check or radio item, and a null action makes a cascade
		 * built from submenu. The public fields are read once, when the menu is built, so later
		 * changes to them do not alter a menu that already exists.
		 */
		public String text; // label
		/**
		 * Must stay null for a cascade entry: with any action set, addMenuWithItems builds a leaf
		 * item and never looks at submenu.
		 */
		public SelectionListener action; // anywhere except sub-menu
		public MenuItemDesc[] submenu; // null for no-submenu

		/**
		 * Passed to MenuItem.setAccelerator for every built entry, separators and cascades
		 * included; 0 means no accelerator. The font size items use values such as SWT.ALT | '+'.
		 */
		public int accelerator=0;
		
		/**
		 * Optional image. addToolbarMenuItem calls setImage only when it is non-null, and cascade
		 * entries never use it.
		 */
		public Image img;
		
		/**
		 * Initial check state, applied only when true. selectable picks a check item over a push
		 * item, and radio takes precedence over selectable in addMenuWithItems. makePDFPaperChoice
		 * sets radio and selected directly after construction.
		 */
		public boolean selected=false;
		public boolean selectable=false;
		public boolean radio=false;

		/**
		 * Base constructor that every other constructor and anonymous subclass reaches, leaving
		 * accelerator at 0 and the flags false.
		 */
		public MenuItemDesc(String t, SelectionListener a, MenuItemDesc[] s) {
			text = t;
			action = a;
			submenu = s;
		}
		/**
		 * Adds a keyboard accelerator. The font size items use it, together with the display key
		 * filter installed in setupPrefrencesButton.
		 */
		public MenuItemDesc(String t, SelectionListener a, MenuItemDesc[]s, int accel) {
			this(t,a,s);
			this.accelerator = accel;
		}
		/**
		 * Used for toggle preferences. The given state becomes the initial check mark, and
		 * selectable is forced on so the entry is built as an SWT.CHECK item.
		 */
		public MenuItemDesc(String t, SelectionListener a, MenuItemDesc[]s, boolean selected) {
			this(t,a,s);
			this.selected = selected;
			this.selectable = true;
		}
		public void setImage(Image img) {
			this.img = img;
		}
		@Override
		public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
			return true;
		}
	}
	
	
	
	// Settings:
	private static String IN_COLOR;
	private static String OUT_COLOR;
	/**
	 * Conversation font size in points, held as a decimal string. setupWriterAndWriteCSS writes it
	 * into each page's CSS, adjustConvoFont parses and replaces it, and getXSLFOWithMessages
	 * writes it minus 2 as the PDF message size, so the string has to parse as an int.
	 */
	private static String CONVO_FONT_PT_SIZE;
	private static String CONVO_FONT_NAME;
	/**
	 * Resource names of the bundled bubble images. createBubbleImages copies them beside each
	 * generated page as ib.png, ob.png and sb.png, which the pages then reference by those bare
	 * names.
	 */
	static protected String IN_BUBBLE;
	static private String OUT_BUBBLE;
	static private String OUT_SMS_BUBBLE;
	/**
	 * Preference keys for fonts. adjustGuiFont and adjustConvoFont write the same keys as string
	 * literals, so renaming a constant here without also changing those literals would split
	 * reading and writing across two different keys.
	 */
	private static final String CONVO_FONT_NAME_KEY = "cfn";
	private static final String CONVO_FONT_SIZE_KEY = "cfs";
	private static final String GUI_FONT_NAME_KEY = "gfn";
	private static final String GUI_FONT_SIZE_KEY = "gfs";
	/**
	 * Left-pane font size used when no preference is stored. The reset item built by adjustGuiFont
	 * uses a literal 12 that matches it.
	 */
	private static final int GUI_FONT_DEFAULT_SIZE = 12;
	/**
	 * Default conversation font size, kept as a string because CONVO_FONT_PT_SIZE is a string. The
	 * reset in adjustConvoFont uses the same literal "10".
	 */
	private static final String CONVO_FONT_DEFAULT_SIZE = "10";

	/**
	 * Font of both tables. adjustGuiFont builds a replacement, sets it on both tables and then
	 * disposes this one, so no other code should hold on to an earlier value.
	 */
	private Font theFont;
	protected final Color WHITE_BACKGROUND_COLOR;
	/**
	 * Alternating row text colours applied by setupTableItem. They are allocated here rather than
	 * taken from the system.
	 */
	private final Color NAME_DISPLAY_EVEN_COLOR;
	private final Color NAME_DISPLAY_ODD_COLOR;

	/**
	 * Localized strings. Most labels, images and export wording are looked up by key, and
	 * ResourceBundle.getString throws MissingResourceException for an absent key, which would
	 * abort toolbar construction.
	 */
	protected final ResourceBundle res;
	private final boolean showNumbersCenter = true;
	private final boolean labelEachConvo = false;

	// UI components
	protected Shell myWindow;
	/**
	 * Virtual table of devices. Row i shows sortedDevices.get(i) and carries that device id as its
	 * data.
	 */
	protected Table myBackupsList;
	/**
	 * Virtual, multi-select table of the selected device's conversations. Row i carries
	 * sortedRecipients.get(i) as its data, which is a single contact key, a '|'-joined group key
	 * or "All Contacts".
	 */
	protected Table myConvosList;
	/**
	 * Right pane. It shows the start screen and rendered conversation pages, and runs page scripts
	 * for printing, finding text and scrolling to search hits.
	 */
	protected Browser myMessagesList;

	// toolbar components that get enabled/disabled
	private ToolItem printButton;
	private ToolItem recoverButton;
	private ToolItem regButton;
	private ToolItem updateButton;

	// map from device ID to the device's info map (name, type, udid)
	protected Map deviceInfoTable;
	/**
	 * Messages dictionary installed by updateWithMessagesDict; the source of recipient lists and
	 * message iterators. Each entry of deviceInfoTable is a HashMap read in this class under keys
	 * such as name, type, udid, datelong, encrypted and number.
	 */
	protected MessagesDict myMessages;
	/**
	 * Device ids in display order, newest backup first, as sorted by updateWithMessagesDict. The
	 * device table's SetData handler indexes into it, and deleting a device removes its id from it
	 * directly.
	 */
	protected ArrayList sortedDevices;
	/**
	 * Conversation keys of the selected device. A worker in updateWithChosenDevice replaces it
	 * while the table's count is 0, then the count is restored. Search-result navigation and
	 * device deletion also read it by row index.
	 */
	protected ArrayList sortedRecipients;

	// boolean representing whether or not to sort messages oldest first;
	private boolean oldestFirst;
	/**
	 * Holds one of the resource keys TOOLBAR_OLDEST_FIRST, TOOLBAR_NEWEST_FIRST or
	 * TOOLBAR_ALPHABETICAL. getRecipientsForDevice treats any value other than the first two as
	 * alphabetical.
	 */
	private String convoSortMethod;

	/**
	 * Database handle supplied through updateWithPDB and used for recovery, deletion and
	 * refreshing; the methods that use it assume it has been set.
	 */
	private PDB pdb;
	
	private static final boolean GENERATE_THUMBS = true;
	private static final boolean AMR_MP3_EXPORT = false;
	/**
	 * Bundled bubble image names. createBubbleImages recognises an existing up-to-date copy only
	 * for these three exact names.
	 */
	private static String iOS7IN_PNG = "ios7in.png";
	private static String iOS7OUT_PNG = "ios7out.png";
	private static String iOS7SMS_PNG = "ios7outsms.png";
	
	/**
	 * Set and action codes. They double as resource keys for menu labels, and doActionForSet and
	 * computeBundle compare against the same literal strings, so the values here and those
	 * literals must stay equal.
	 */
	private static final String currConvo = "TOOLBAR_CURR_CONVO";
	private static final String checkConvo = "TOOLBAR_CHECKED_CONVO";
	private static final String entireDevice  = "TOOLBAR_ENTIRE_DEVICE";
	private static final String allDevices = "TOOLBAR_ALL_DEVICES";
	private static final String COPY = "TOOLBAR_COPY_TEXT";
	private static final String SAVE_TEXT = "TOOLBAR_SAVEASTEXT";
	private static final String SAVE_CSV = "TOOLBAR_SAVEASCSV";
	private static final String SAVE_PDF = "TOOLBAR_SAVEASPDF";
	private static final String SAVE_PDF_SUM_MONTH = "TOOLBAR_SAVEPDFMONTH";
	private static final String SAVE_PDF_SUM_DAY = "TOOLBAR_SAVEPDFDAY";
	private static final String SAVE_DOCX = "TOOLBAR_SAVEASDOCX";
	private static final String PRINT = "TOOLBAR_PRINT_TEXT";
	private static final String SAVE = "TOOLBAR_SAVE_TEXT";
	private static final String DELETE = "TOOLBAR_DELETE_TEXT";
	

	/**
	 * Builds the window in a fixed order: fonts and colours from preferences, the localized
	 * strings, the shell and its handlers, the toolbar, then the three panes. Toolbar listeners
	 * use tables that setupForm creates afterwards; that works because they only run after the
	 * user clicks.
	 */
	public Splitter(Display parent) {
		// The stored size is read back as an Integer; adjustGuiFont stores an autoboxed int under
		// the same key.
		Integer fontSize = (Integer) Preferences.getPreferenceItem(GUI_FONT_SIZE_KEY, new Integer(GUI_FONT_DEFAULT_SIZE));
		// Bold on every platform except the Mac, where the normal weight is used.
		theFont = new Font(parent, (String) Preferences.getPreferenceItem(GUI_FONT_NAME_KEY, "Arial"), fontSize.intValue(), Util.IS_MAC ? SWT.NORMAL : SWT.BOLD);
		CONVO_FONT_PT_SIZE = (String) Preferences.getPreferenceItem(CONVO_FONT_SIZE_KEY, CONVO_FONT_DEFAULT_SIZE);
		CONVO_FONT_NAME = (String) Preferences.getPreferenceItem(CONVO_FONT_NAME_KEY, "Arial");

		IN_COLOR = (String) Preferences.getPreferenceItem("IN_COLOR", "#ccc");
		OUT_COLOR = (String) Preferences.getPreferenceItem("OUT_COLOR", "#A7D0FB");
		
		IN_BUBBLE = iOS7IN_PNG;
		OUT_BUBBLE = iOS7OUT_PNG;
		OUT_SMS_BUBBLE = iOS7SMS_PNG;
		// A system colour owned by the display. Only the two colours created below are allocated
		// here.
		WHITE_BACKGROUND_COLOR = parent.getSystemColor(SWT.COLOR_WHITE);
		NAME_DISPLAY_EVEN_COLOR = new Color(parent, 0x33, 0x66, 0x99);
		NAME_DISPLAY_ODD_COLOR = new Color(parent, 0x66, 0x99, 0x66);

		res = Resources.getLocalizedStringsBundle();
		Shell shell = new Shell(parent);
		// Closing the main window saves preferences and ends the JVM with System.exit, which also
		// stops any export or recovery thread that is still running.
		shell.addListener(SWT.Close, new Listener(){
			public void handleEvent(Event event) {
				Preferences.savePreferencesInfo();
				System.exit(0);
			}
		});
		myWindow = shell;
		shell.setText(Util.getMajorVersionString());
		// Covers every thread that has no handler of its own, so RuntimeExceptions thrown by the
		// worker threads started in this class end in the crash reporter.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e){
				System.out.println("uncaught handler Splitter");
				Main.runCrashReporter(myWindow.getDisplay(),e);
			}
		});
		// The preferred width differs per platform. calculateWindowLocation may replace both size
		// and position with values saved under the two keys that addListenerToSaveLoc keeps up to
		// date.
		int width = Util.IS_MAC ? 1040 : 1060;
		Rectangle clientConstraints = Util.calculateWindowLocation(null,parent, width, 600, "mainWindowLocation", "mainWindowSize");
		shell.setSize(clientConstraints.width, clientConstraints.height);
			shell.setLocation(clientConstraints.x, clientConstraints.y);
		shell.setImages(Main.icons);

		GridLayout mainLayout = new GridLayout();
		shell.setLayout(mainLayout);

		ToolBar bar = new ToolBar(shell, SWT.FLAT);
		// Built before the panes so that the GridLayout places the toolbar above them.
		setupToolbar(shell, bar);

		// This holder has a FillLayout, so the SashForm created inside it takes all the space that
		// the GridData below gives the holder.
		Composite formHolder = new Composite(shell, SWT.FILL);

		FillLayout holderFillLayout = new FillLayout();
		formHolder.setLayout(holderFillLayout);

		// Lets the pane area grow in both directions while the toolbar keeps its natural height.
		GridData gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		formHolder.setLayoutData(gridData);
		SashForm form = new SashForm(formHolder, SWT.HORIZONTAL);
		setupForm(form);
		
		// Stores the window location and size under the same keys read above, so the next launch
		// reopens where this one closed.
		Util.addListenerToSaveLoc(myWindow, "mainWindowLocation", "mainWindowSize");
	}

	/**
	 * Opening is deferred with asyncExec so it runs from the event loop. After opening, either a
	 * one-time notice about a rebuilt database is shown, or, in trial mode, a license prompt may
	 * appear.
	 */
	public void show(){
		if (myWindow.isDisposed()){
			return;
		}
		final Display d = myWindow.getDisplay();
		d.asyncExec(new Runnable(){
			public void run(){
				if (!myWindow.isDisposed()){
					myWindow.open();
					if (pdb != null && pdb.wasCorrupted){
						Main.dialogIt("Your Decipher database has been rebuilt, and your old files are backed up on your desktop.", "Database Was Corrupted", d, Splitter.this.myWindow);
						// Cleared after the notice so that a later call to show does not repeat
						// it.
						pdb.wasCorrupted = false;
					} else {
						// In trial mode the first show only records dialogForBuy. From then on
						// each show has a one in three chance (nextInt(3) returns 0, 1 or 2, and
						// only 0 triggers) of opening the license dialog, unless
						// BackupLoader.needsMojaveInstructions() is true.
						if (Registration.isPerDeviceTrial()){
							Boolean bug = (Boolean)Preferences.getPreferenceItem("dialogForBuy", new Boolean(false));
							if (bug.booleanValue()){
								boolean flip = (new Random()).nextInt(3) == 0;
								if (flip  && !BackupLoader.needsMojaveInstructions()) Registration.dialogForLicenseCode(myWindow.getShell(), false, Splitter.this);
							} else {
								Preferences.setPreferenceItem("dialogForBuy", new Boolean(true));
							}
						}
					}
				} else {
					System.out.println("Main window disposed");
				}
			}
		});
	}
	
	/**
	 * Runs r synchronously on the UI thread, blocking the caller until it finishes, and skips it
	 * when any listed composite is null or disposed. Callers pass an empty array to run it
	 * unconditionally. When the caller is already the UI thread, syncExec runs the runnable at
	 * once.
	 */
	protected void inMainThread2(final Runnable r, final Composite[] cs){
		this.myWindow.getDisplay().syncExec(new Runnable(){
			public void run(){
				for (int i=0;i<cs.length;i++){
					if (cs[i] == null || cs[i].isDisposed()){
						return;
					}
				}
				r.run();
			}
		});
	}
	

	public Shell getShell(){
		return this.myWindow;
	}

	/**
	 * Creates one virtual table in form. Only the column whose header equals the localized
	 * conversation header gets a wrapping composite with a search box above the table. itemHandler
	 * receives SetData events and fills each row on demand.
	 */
	protected Table addColumn(Composite form, String header, Listener itemHandler, boolean multiSelect){
		// The choice rests on the displayed header text, so passing any other header string for
		// the conversation column drops its search box.
		boolean withFilter = header != null && header.equals(res.getString("CONVO_COLUMN_HEADER"));
		Composite parent = form;
		
		if (withFilter){
			Composite centerColumnLayout = new Composite(form, SWT.NONE);
			parent = centerColumnLayout;
			GridLayout layout = new GridLayout();
			layout.numColumns = 1;
			centerColumnLayout.setLayout(layout);
			
			final Text text = new Text(parent, SWT.SEARCH);
			text.setText("");
			GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			text.setLayoutData(gd);
			// Enter (widgetDefaultSelected) stores the filter and lists the selected device's
			// conversations again. With no device selected, the text is only stored and applies at
			// the next device choice.
			text.addSelectionListener(new SelectionAdapter(){
				public void widgetDefaultSelected(SelectionEvent e){
					recipientFilterString = text.getText();
					TableItem[] dev = myBackupsList.getSelection();
					if (dev.length > 0){
						String udid = (String)dev[0].getData();
						updateWithChosenDevice(udid);
					}
				}
			});
		}
		
		
		// SWT.VIRTUAL defers row creation: rows are filled by the SetData listener when they
		// become visible after setItemCount, so the backing list must be set before the count is
		// raised.
		Table retVal = new Table(parent, SWT.VIRTUAL | SWT.V_SCROLL | SWT.H_SCROLL | (multiSelect ? SWT.MULTI : 0));
		retVal.setFont(theFont);
		retVal.setBackground(WHITE_BACKGROUND_COLOR);
		
		// Only the filtered column sits in a GridLayout; the other tables go directly into the
		// SashForm and need no layout data.
		if (withFilter){
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			retVal.setLayoutData(gd);
		}
		
		if (!Util.IS_MAC)
			retVal.addListener(SWT.MeasureItem, new Listener() {
				public void handleEvent(Event event) {
			        TableItem item = (TableItem) event.item;
			        if (Util.IS_MAC){
			        FontData fdesc = theFont.getFontData()[0];
			        
			            String text = item.getText();
			            FontMetrics fm  = event.gc.getFontMetrics();
			            Point size = event.gc.textExtent(text);
			            size.y	 += 5 * fm.getHeight()/4;
			            event.height = size.y;
			            
			        }
				}
			});
		retVal.setHeaderVisible(false);
		// Starts empty. Counts are raised by updateWithMessagesDict and updateWithChosenDevice
		// once their backing lists exist.
		retVal.setItemCount(0);
		retVal.addListener(SWT.SetData, itemHandler);
		return retVal;
	}

	/**
	 * Adds a fixed gap of the given pixel width: a disabled separator hosting an empty composite.
	 */
	protected void addToolbarSpace(ToolBar intoToolbar, int width){
		ToolItem separator = new ToolItem(intoToolbar, SWT.SEPARATOR);
		separator.setWidth(width);
		Composite tmp = new Composite(intoToolbar, SWT.NO_FOCUS);
		separator.setControl(tmp);
		separator.setEnabled(false);
	}
	
	/**
	 * Maps selectable to SWT.CHECK, otherwise SWT.PUSH, and delegates.
	 */
	protected MenuItem addToolbarMenuItem(Menu menu, String text, SelectionListener action, Image i, boolean selectable, boolean checked){
		return addToolbarMenuItem(menu, text, action, i, selectable ? SWT.CHECK : SWT.PUSH, checked);
	}
	
	/**
	 * Creates an item of the given style. The image is set only when non-null, and the selection
	 * only when currentlySelected is true.
	 */
	protected MenuItem addToolbarMenuItem(Menu menu, String text, SelectionListener action, Image i, int swtStyle, boolean currentlySelected){
		MenuItem curr = new MenuItem(menu, swtStyle);
		curr.setText(text);
		curr.addSelectionListener(action);
		if (i != null)
			curr.setImage(i);
		if (currentlySelected)
			curr.setSelection(currentlySelected);
		return curr;
	}
	
	/**
	 * Plain push item with no image and no check state.
	 */
	protected MenuItem addToolbarMenuItem(Menu menu, String text, SelectionListener action){
		MenuItem curr = new MenuItem(menu, SWT.PUSH);
		curr.setText(text);
		curr.addSelectionListener(action);
		return curr;
	}
	
	protected MenuItem addToolbarMenuSeparator(Menu menu){
		MenuItem curr = new MenuItem(menu, SWT.SEPARATOR);
		return curr;
	}
	
	/**
	 * Drop-down button whose menu applies one action to the current conversation, the selected
	 * device, or every device. Each item calls doActionForSet with the set code and buttonText,
	 * which is the action code doActionForSet dispatches on; setupToolbar uses this for copying.
	 */
	protected void addToolbarButton(String buttonText, String buttonImage, ToolBar intoToolbar, ResourceBundle res, boolean disabledForTrial){
		ToolItem toolButton = new ToolItem(intoToolbar, SWT.DROP_DOWN);
		toolButton.setText(res.getString(buttonText));
		Image img = Util.loadImage(intoToolbar.getDisplay(), "res/"+res.getString(buttonImage));
		toolButton.setImage(img);
		String realButtonText = res.getString(buttonText);
		final Menu menu = new Menu(intoToolbar.getShell(), SWT.POP_UP);
		// Item labels are the localized button text followed by the localized set name.
		final MenuItem cr = addToolbarMenuItem(menu, realButtonText+" "+res.getString(currConvo), new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				doActionForSet(currConvo, buttonText);
			}
		});
		final MenuItem ed = addToolbarMenuItem(menu, realButtonText+" "+res.getString(entireDevice), new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				doActionForSet(entireDevice, buttonText);
			}
		});
		final MenuItem ad = addToolbarMenuItem(menu, realButtonText+" "+res.getString(allDevices), new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				doActionForSet(allDevices, buttonText);
			}
		});
		// A click on either the arrow or the button body opens the menu, and item enablement is
		// recomputed from the current selections on every click.
		toolButton.addListener (SWT.Selection, new Listener () {
			public void handleEvent (Event event) {
				if (event.detail == SWT.ARROW || event.detail == SWT.NONE) {
					TableItem[] backup = myBackupsList.getSelection();
					TableItem[] name = myConvosList.getSelection();
					
					// Device-wide actions need a selected device and the current-conversation
					// action needs a selected conversation; the all-devices action stays
					// available.
					ed.setEnabled(backup.length != 0);
					cr.setEnabled(name.length != 0);
					
					ad.setEnabled(true);
					
					// drop the menu down just below the button
					Rectangle rect = toolButton.getBounds();
					Point pt = new Point(rect.x, rect.y + rect.height);
					pt = intoToolbar.toDisplay(pt);
					menu.setLocation(pt.x, pt.y);
					menu.setVisible(true);
				}
			}
		});
	}

	/**
	 * Parent tools menu of prebuilt searches. Each entry opens its dialog over this toolbar's
	 * shell and is enabled only for a registered program with a device selected; the keyword
	 * searches limit their results to that device.
	 */
	private void addToolbarParentButton(final ToolBar  intoToolbar, ResourceBundle res){
		SelectionAdapter globalSearch = new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) { 
				showPrebuiltSextingSearchDialog(intoToolbar.getShell(), intoToolbar.getDisplay());
			}
		};
		MenuItemDesc globalSearchDesc = new MenuItemDesc("Sexting Search", globalSearch, null){
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				return !Registration.isPerDeviceTrial() && backup != null && backup.length > 0;
			}
		};
		
		SelectionAdapter bullyingSearch = new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) { 
				showPrebuiltBullyingSearchDialog(intoToolbar.getShell(), intoToolbar.getDisplay());
			}
		};
		MenuItemDesc bullyingSearchDesc = new MenuItemDesc("Bullying Search", bullyingSearch, null){
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				return !Registration.isPerDeviceTrial() && backup != null && backup.length > 0;
			}
		};
		
		MenuItemDesc profanitySearchDesc = new MenuItemDesc("Profanity Search", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) { 
				showPrebuiltProfanitySearchDialog(intoToolbar.getShell(), intoToolbar.getDisplay());
			}
		}, null){
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				return !Registration.isPerDeviceTrial() && backup != null && backup.length > 0;
			}
		};
		
		MenuItemDesc depressionSearchDesc = new MenuItemDesc("Depression Search", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) { 
				showPrebuiltDepressionSearchDialog(intoToolbar.getShell(), intoToolbar.getDisplay());
			}
		}, null){
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				return !Registration.isPerDeviceTrial() && backup != null && backup.length > 0;
			}
		};
		
		SelectionAdapter imageSearch = new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) { 
				showPrebuiltImageSearchDialog(intoToolbar.getShell(), intoToolbar.getDisplay());
			}
		};
		MenuItemDesc imageSearchDesc = new MenuItemDesc("Recent Images Search", imageSearch, null){
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				return !Registration.isPerDeviceTrial() && backup != null && backup.length > 0;
			}
		};
		
		// Unlike most buttons, this one takes a literal label and image name instead of looking
		// them up in res.
		addToolbarButtonWithMenu("Parent Tools", "parents.png", intoToolbar, true, 
			new MenuItemDesc[]{globalSearchDesc, bullyingSearchDesc, depressionSearchDesc, profanitySearchDesc, imageSearchDesc});
	}
	
	/**
	 * Search button with two entries: one searches the page shown in the conversation pane, the
	 * other opens the search-all dialog. The label comes from TOOLBAR_SEARCH_TEXT.
	 */
	private void addToolbarSearchButton(String buttonText, String buttonImage, ToolBar intoToolbar, ResourceBundle res){
		SelectionAdapter inDocumentSearch = new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) { openSearchBar(intoToolbar.getDisplay()); }
		};
		SelectionAdapter globalSearch = new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) { 
				showPrebuiltTextSearchDialog(intoToolbar.getShell(), intoToolbar.getDisplay());
			}
		};
		// In-page search needs at least one conversation selected, since it searches the page
		// currently shown.
		MenuItemDesc inDocumentSearchDesc = new MenuItemDesc("Search Current Conversation", inDocumentSearch, null){
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				return name != null && name.length > 0;
			}
		};
		// Search-all is offered only to a registered program and needs no selection.
		MenuItemDesc globalSearchDesc = new MenuItemDesc("Search All Conversations", globalSearch, null){
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				return !Registration.isPerDeviceTrial();
			}
		};
		addToolbarButtonWithMenu(res.getString("TOOLBAR_SEARCH_TEXT"), res.getString(buttonImage), intoToolbar, true,
			new MenuItemDesc[]{inDocumentSearchDesc, globalSearchDesc});
	}
	
	// Cancel ends the search; otherwise the text is looked up in the conversation view's script.
	private void doInDocSearchWork(Text text, SelectionEvent e){
		// SWT.CANCEL comes from the search field's cancel icon. The query goes through
		// escapeEcmaScript so quotes and backslashes typed by the user stay inside the script's
		// string literal; a typed double quote, for example, is written as a backslash followed by
		// a quote.
		if (e.detail == SWT.CANCEL){
			myMessagesList.execute("doneSearching();");
		} else {
			StringBuilder sb = new StringBuilder(500);
			sb.append("findit(\"");
			sb.append(StringEscapeUtils.escapeEcmaScript(text.getText()));
			sb.append("\"); ");
			myMessagesList.execute(sb.toString());
		}
	}

    /**
     * Marker descriptor. addMenuWithItems tests for this type before touching action or submenu,
     * so its null fields are not used to build an item.
     */
    public static class MenuItemSeparator extends MenuItemDesc {
        public MenuItemSeparator() {
            super(null, null, null);
        }
    }
    
    /**
     * Opens a small non-modal Find window over the conversation pane. Enter and the next button
     * both run doInDocSearchWork, and closing the window calls the page's doneSearching().
     */
    private void openSearchBar(Display display) {
        final Shell shell = new Shell(display);
        shell.setLayout(new GridLayout(2, false));
        shell.setText("Find");   
        shell.setImages(Main.icons);
        shell.addListener(SWT.Close, new Listener() {
            public void handleEvent(Event e) {
                myMessagesList.execute("doneSearching();");
            }
        });

        // Layout
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        shell.setLayout(layout);
        final Text text = new Text(shell, SWT.SEARCH | SWT.ICON_CANCEL);
        text.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_HORIZONTAL));
        text.setText("Search text           ");
        
        Image imgClear = null;
        
        // ICON_CANCEL is only a hint. When the platform drops the bit from the style, a Clear tool
        // item stands in for the missing cancel icon, and the placeholder text is selected so
        // typing replaces it.
        if ((text.getStyle() & SWT.ICON_CANCEL) == 0) {
            text.forceFocus();
            text.selectAll();
            
            ToolBar tb = new ToolBar(shell, SWT.FLAT);
            ToolItem to;
            to = new ToolItem(tb, SWT.PUSH);
            to.setText("Clear");
            to.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    text.setText("");
                    myMessagesList.execute("doneSearching();");
                }
            });
            tb.setLayoutData(new GridData());
        }

        
        // Default selection (Enter) and plain selection, which includes the cancel icon, both go
        // to doInDocSearchWork, whose detail check tells cancel apart.
        SelectionAdapter searcher = new SelectionAdapter() {
            public void widgetDefaultSelected(SelectionEvent e) { // this is when enter is pressed
                doInDocSearchWork(text, e);
            }

            public void widgetSelected(SelectionEvent e) {
                doInDocSearchWork(text, e);
            }
        };
        SelectionAdapter searcher2 = new SelectionAdapter() { // this is when the next button is clicked
            public void widgetSelected(SelectionEvent e) {
                doInDocSearchWork(text, e);
            }
        };

        text.addSelectionListener(searcher);
        // Spans both grid columns so the button sits on its own row below the field.
        Button next = new Button(shell, SWT.PUSH);
        GridData gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING, GridData.HORIZONTAL_ALIGN_END, false, true);
        gd.horizontalSpan = 2;
        next.setLayoutData(gd);
        next.setText("   next   ");
        next.addSelectionListener(searcher2);
        shell.pack();
        
        Point msgLstPt = myMessagesList.getLocation();
        Point wndPt = myWindow.getLocation();
        Util.calculateWindowLocation(null, display, 230, 95);
        // Places the window at the browser's position offset by the main window's location, then
        // packs it again after moving.
        shell.setLocation(msgLstPt.x + wndPt.x, msgLstPt.y + wndPt.y);
        shell.pack();
        shell.open();        
    }

    /**
     * Sort button with two submenus: message order (oldest or newest first) and conversation order
     * (oldest, newest or alphabetical). Both current choices are loaded from preferences here and
     * kept in oldestFirst and convoSortMethod.
     */
    protected void addToolbarSortButton(final ToolBar intoToolbar) {
        final ToolItem toolButton = new ToolItem(intoToolbar, SWT.DROP_DOWN);
        toolButton.setText(res.getString("TOOLBAR_SORT_TEXT"));
        Image img = Util.loadImage(intoToolbar.getDisplay(), "res/" + res.getString("TOOLBAR_SORT_IMAGE"));
        toolButton.setImage(img);
        final Menu menu = new Menu(intoToolbar.getShell(), SWT.POP_UP);

        MenuItem messages = new MenuItem(menu, SWT.CASCADE);
        messages.setText(res.getString("TOOLBAR_MESSAGES_TEXT"));

        Menu messagesMenu = new Menu(intoToolbar.getShell(), SWT.DROP_DOWN);
        messages.setMenu(messagesMenu);

        // Two check items that addMessageSortListener keeps mutually exclusive, so they behave as
        // a radio pair.
        final MenuItem newFirst = new MenuItem(messagesMenu, SWT.CHECK);
        final MenuItem oldFirst = new MenuItem(messagesMenu, SWT.CHECK);

        // A missing preference means oldest first.
        oldestFirst = Preferences.getBooleanPreferenceItem("messageSortMethod", true);
            
        
        oldFirst.setText(res.getString("TOOLBAR_OLDEST_FIRST"));
        oldFirst.setSelection(oldestFirst);
        newFirst.setText(res.getString("TOOLBAR_NEWEST_FIRST"));
        newFirst.setSelection(!oldestFirst);
        
        addMessageSortListener(oldFirst, true, oldFirst, newFirst);
        addMessageSortListener(newFirst, false, oldFirst, newFirst);
        
        MenuItem convos = new MenuItem(menu, SWT.CASCADE);
        convos.setText(res.getString("TOOLBAR_CONVOS_TEXT"));

        Menu convosMenu = new Menu(intoToolbar.getShell(), SWT.DROP_DOWN);
        convos.setMenu(convosMenu);

        // do conversation sorting
        convoSortMethod = (String)Preferences.getPreferenceItem("convoSortMethod", "TOOLBAR_ALPHABETICAL");
        MenuItem coldFirst = addConvoSortItem(convosMenu, "TOOLBAR_OLDEST_FIRST", convoSortMethod.equals("TOOLBAR_OLDEST_FIRST"));
        MenuItem cnewFirst = addConvoSortItem(convosMenu, "TOOLBAR_NEWEST_FIRST", convoSortMethod.equals("TOOLBAR_NEWEST_FIRST"));
        MenuItem calpha = addConvoSortItem(convosMenu, "TOOLBAR_ALPHABETICAL", convoSortMethod.equals("TOOLBAR_ALPHABETICAL"));
        
        final MenuItem[] citems = { coldFirst, cnewFirst, calpha };
        addConvoSortListener(coldFirst, "TOOLBAR_OLDEST_FIRST", citems);
        addConvoSortListener(cnewFirst, "TOOLBAR_NEWEST_FIRST", citems);
        addConvoSortListener(calpha, "TOOLBAR_ALPHABETICAL", citems);
        
        // Arrow and body clicks both drop the menu just below the button, converted to display
        // coordinates.
        toolButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                if (event.detail == SWT.ARROW || event.detail == SWT.NONE) {
                    Rectangle rect = toolButton.getBounds();
                    Point pt = new Point(rect.x, rect.y + rect.height);
                    pt = intoToolbar.toDisplay(pt);
                    menu.setLocation(pt.x, pt.y);
                    menu.setVisible(true);
                }
            }
        });
    }

    /**
     * Print button: asks the embedded page to print itself with window.print(). It starts
     * disabled, and updateWithChosenRecipientsWork enables it once a conversation page has loaded.
     */
    private void addToolbarPrintButton(String buttonText, String buttonImage, final ToolBar intoToolbar, ResourceBundle res) {
        ToolItem toolButton = new ToolItem(intoToolbar, SWT.PUSH);
        toolButton.setText(res.getString(buttonText));
        Image img = Util.loadImage(intoToolbar.getDisplay(), "res/" + res.getString(buttonImage));
        toolButton.setImage(img);

        toolButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                if (myMessagesList != null) {
                    myMessagesList.execute("window.print();");
                }
            }
        });
        printButton = toolButton;
        printButton.setEnabled(false); // starts disabled
    }

    private void addToolbarDrivingButton(final ToolBar intoToolbar) {
        ToolItem toolButton = new ToolItem(intoToolbar, SWT.PUSH);
        toolButton.setText("TWD Test");
        Image img = Util.loadImage(intoToolbar.getDisplay(), "res/" + res.getString("TOOLBAR_RECOVER_IMAGE"));
        toolButton.setImage(img);
        
        toolButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                ProgressBar pb = null;
                TableItem[] dev = myBackupsList.getSelection();
                if (dev.length > 0) {
                    String did = (String)dev[0].getData();
                    MessagesDict.generationMotionPage(did, 0L, 1397433600L);
                }
            }
        });
    }
    
    /**
     * Recovery menu: deleted messages (normal or aggressive), deleted attachments, and preference
     * toggles for how results open. Scanning runs on a worker thread behind a progress dialog, and
     * results open either in the older window or as an HTML file in an external browser.
     */
    private void addToolbarRecoverButton(final ToolBar intoToolbar) {
        SelectionAdapter recoverTextSA = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                String text = null;
                if (event.widget instanceof MenuItem) {
                    MenuItem menuItem = (MenuItem) event.widget;
                    text = menuItem.getText();  // only has text if created from a MenuItem
                    System.out.println("text: " + text);
                }
                // Aggressive mode is chosen by the menu label containing "aggressive". Both
                // message entries share this adapter, so renaming that label changes the
                // behaviour.
                boolean aggressive = (text != null && text.indexOf("aggressive") >= 0);
                System.out.println("aggressive: " + aggressive);
                
                ProgressBar pb = null;
                final Shell loading = Main.dialogIt("Scanning for deleted messages. This may take a few moments if we have many backups for this device. When this is complete, the results will open in your web browser.",
                        "Scanning for deleted texts...", null, null, myWindow, true, false);
                final ProgressBar bar = Main.fetchPBFromLoading(loading);
                final TableItem[] dev = myBackupsList.getSelection();
                if (dev.length > 0) {
                    final String did = (String)dev[0].getData();
                    
                    final Thread recoverThread = new Thread(new Runnable() {
                        public void run() {
                            // Runs on the worker thread. The callbacks only post progress changes
                            // to the UI thread; the first two lists of the returned array are
                            // handed on to the display code.
                            final ArrayList[] msgs = pdb.getLostMessagesForDevice(did, new PDB.LostMessageProgress() {
                                public void progressTotal(int total) {
                                    setProgressBarMax(bar, total);
                                }
                                public void progressSelection(int amt) {
                                    updateProgressBar(bar, amt);
                                }
                            }, aggressive);
                    
                            // Display happens on the UI thread because it creates windows and
                            // clears the conversation selection. The tmOldRecovery preference
                            // picks the older window over the HTML page.
                            myWindow.getDisplay().asyncExec(new Runnable() {
                                public void run() {
                                    boolean shouldUseOld = ((Boolean)Preferences.getPreferenceItem("tmOldRecovery", new Boolean(false))).booleanValue();
                                    if (shouldUseOld) {
                                        new DeletedMessages(intoToolbar.getShell(), msgs[0], msgs[1], pdb, did, getUDID(did));                                        
                                    } else {
                                        File tmp = DeletedMessages.getHTMLForRecovery(msgs[0], msgs[1], did, getUDID(did));
                                        System.out.println("Temp location is: " + tmp);
                                        // On non-Mac systems the tmForceIEEdge preference routes
                                        // the page to Util.openURLInIE instead of the default
                                        // browser.
                                        if (!Util.IS_MAC && Preferences.getBooleanPreferenceItem("tmForceIEEdge", false)) {
                                            Util.openURLInIE(tmp.getAbsolutePath());
                                        } else {                            
                                            Util.openURLInBrowser(tmp.getAbsolutePath());
                                        }
                                    }
                                    myConvosList.deselectAll();
                                    if (!loading.isDisposed()) {
                                        loading.close();
                                        loading.dispose();
                                    }
                                }
                            });
                        }
                    });
                    recoverThread.start();
                }
            }
        };
        
        // Attachment recovery: gathers the extra backup folders from preferences plus the default
        // ones, keeps those belonging to the selected device's UDID, scans each for deleted
        // attachments, and writes one HTML page that opens in the browser.
        SelectionAdapter recoverImageSA = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                final Shell loading = Main.dialogIt("Scanning current backups for deleted attachments...", 
                        "Scanning for deleted attachments", null, null, myWindow, true, false);
                final ProgressBar bar = Main.fetchPBFromLoading(loading);
                bar.setMaximum(100);
                final TableItem[] dev = myBackupsList.getSelection();
                if (dev.length > 0) {
                    final String did = (String)dev[0].getData();
                    final Thread recoverThread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                // a copy: the default backup folders are added below, not to the preference
                                ArrayList<String> customPaths = new ArrayList<String>((ArrayList<String>)Preferences.getPreferenceItem(
                                        "cbLocations", new ArrayList<String>()));
                                for (String backupPath : BackupLoader.getBackupPaths()) {
                                    customPaths.add(backupPath);
                                }
                                String udid = getUDID(did);
                                ArrayList<HashMap> toScan = DeletedAttachments.filterBackupsForUDID(customPaths, udid);
                                // Progress runs on a 0 to 100 scale: 10 after filtering, then each
                                // backup adds (int)(0.9 / n * 100). With 4 backups each adds
                                // (int)22.5 = 22, ending at 98; with 7 backups each adds 12,
                                // ending at 94.
                                updateProgressBar(bar, 10);
                                
                                // Both trial flags are read before writing, so the page start, the
                                // image list and the page end agree on what a trial may see.
                                boolean isTrial = Registration.isPerDeviceTrial();
                                boolean deviceTrial = Registration.isTrialForUDID(udid);
                                udid = null;
                                // Temporary page removed when the JVM exits. Its writer encodes
                                // US-ASCII, so the encoder would replace any non-ASCII character
                                // with '?'.
                                File retVal = File.createTempFile("recover", ".html");
                                retVal.deleteOnExit();
                                BufferedWriter htmlWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(retVal), Charset.forName("US-ASCII")));
                                DeletedAttachments.writePageStart(htmlWriter, isTrial, !deviceTrial);
                                // One set shared by every backup scan and passed to each
                                // addDeletedAttachmentsFor call, so later scans can see the hashes
                                // recorded by earlier ones.
                                Set<String> hashesWeHave = new TreeSet<String>();
                                ArrayList<DeletedAttachments.BackupRecord> allRecovered = new ArrayList<DeletedAttachments.BackupRecord>();
                                for (HashMap bkInfo : toScan) {
                                    ArrayList<DeletedAttachments.BackupRecord> tmp = DeletedAttachments.addDeletedAttachmentsFor((File)bkInfo.get("file"), hashesWeHave);
                                    
                                    allRecovered.addAll(tmp);
                                    incrementProgressBarProgress(bar, (int)(0.9 / toScan.size() * 100));
                                }
                                DeletedAttachments.writeAllRecoveredImages(allRecovered, htmlWriter, isTrial, deviceTrial);
                                DeletedAttachments.writePageEnd(htmlWriter, isTrial, !deviceTrial);
                                System.out.println("Recover file is: " + retVal);
                                htmlWriter.close();
                                // The dialog close is posted to the UI thread, while the browser
                                // is opened from this worker thread.
                                closeDisposeDialog(loading);
                                
                                if (!Util.IS_MAC && Preferences.getBooleanPreferenceItem("tmForceIEEdge", false)) {
                                    Util.openURLInIE(retVal.getAbsolutePath());
                                } else {
                                    Util.openURLInBrowser(retVal.getAbsolutePath());
                                }
                            } catch (Exception e) {
                                // Wrapped so the failure reaches the default uncaught exception
                                // handler installed in the constructor.
                                throw new RuntimeException(e);
                            }
                        }
                    });
                    recoverThread.start();
                }
            }
        };
        
        // Enabled whenever a device is selected; the aggressive variant below shares the same
        // adapter.
        MenuItemDesc recoverTextDesc = new MenuItemDesc("Recover Deleted Messages", recoverTextSA, null) {
            public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
                return (backup != null && backup.length > 0);
            }
        };
        
        SelectionAdapter recoverImageCopyAllSA = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                final Shell loading = Main.dialogIt("Scanning current backups for deleted attachments...", 
                        "Scanning for deleted attachments", null, null, myWindow, true, false);
                final ProgressBar bar = Main.fetchPBFromLoading(loading);
                bar.setMaximum(100);
                final TableItem[] dev = myBackupsList.getSelection();
                if (dev.length > 0) {
                    final String did = (String)dev[0].getData();
                    final String savePath = getSavePath();
                    final Thread recoverThread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                ArrayList<String> customPaths = (ArrayList<String>)Preferences.getPreferenceItem(
                                        "cbLocations", new ArrayList<String>());
                                for (String backupPath : BackupLoader.getBackupPaths()) {
                                    customPaths.add(backupPath);
                                }
                                String udid = getUDID(did);
                                ArrayList<HashMap> toScan = DeletedAttachments.filterBackupsForUDID(customPaths, udid);
                                updateProgressBar(bar, 10);
                                
                                boolean isTrial = Registration.isPerDeviceTrial();
                                boolean deviceTrial = Registration.isTrialForUDID(udid);
                                udid = null;
                                
                                File savePathFile = new File(savePath);
                                if (!savePathFile.exists()) savePathFile.mkdirs();                                
                                
                                Set<String> hashesWeHave = new TreeSet<String>();
                                ArrayList<DeletedAttachments.BackupRecord> allRecovered = new ArrayList<DeletedAttachments.BackupRecord>();
                                for (HashMap bkInfo : toScan) {
                                    ArrayList<DeletedAttachments.BackupRecord> tmp = DeletedAttachments.addDeletedAttachmentsFor((File)bkInfo.get("file"), hashesWeHave);
                                    
                                    allRecovered.addAll(tmp);
                                    incrementProgressBarProgress(bar, (int)(0.9 / toScan.size() * 100));
                                }
                                
                                for (DeletedAttachments.BackupRecord bkrecord : allRecovered) {
                                    PDB.copyFile(new File(bkrecord.inBackup, bkrecord.mbdbRecord.backupLocation()), 
                                            new File(savePathFile, FilenameUtils.getName(bkrecord.mbdbRecord.path)));
                                }
                                System.out.println("Recover file is: " + savePathFile);
                                closeDisposeDialog(loading);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                    recoverThread.start();
                }
            }
        };
        
        MenuItemDesc recoverTextAggroDesc = new MenuItemDesc("Recover Deleted Messages (with aggressive fragment recovery)", recoverTextSA, null) {
            public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
                return (backup != null && backup.length > 0);
            }
        };
        
        MenuItemDesc recoverAtchDesc = new MenuItemDesc("Recover Deleted Attachments", recoverImageSA, null) {
            public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
                return (backup != null && backup.length > 0);
            }
        };
        
        new MenuItemDesc("Save All Deleted Attachments", recoverImageCopyAllSA, null) {
            public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
                return (backup != null && backup.length > 0);
            }
        };
        // The menu differs by platform: only non-Mac builds get the toggle that sends the recovery
        // page to Util.openURLInIE. The stored button is enabled and disabled by
        // updateWithChosenDevice.
        recoverButton = addToolbarButtonWithMenu(res.getString("TOOLBAR_RECOVER_TEXT"), res.getString("TOOLBAR_RECOVER_IMAGE"), 
                intoToolbar, false,
                (Util.IS_MAC) ? new MenuItemDesc[] {
                    recoverTextDesc, 
                    recoverTextAggroDesc,
                    recoverAtchDesc,
                    new MenuItemSeparator(),
                    makeSimpleCheckPreference("tmOldRecovery", false, "Use Old Recovery Window")
                } : new MenuItemDesc[] {
                    recoverTextDesc, 
                    recoverTextAggroDesc,
                    recoverAtchDesc,
                    new MenuItemSeparator(),
                    makeSimpleCheckPreference("tmOldRecovery", false, "Use Old Recovery Window"),
                    makeSimpleCheckPreference("tmForceIEEdge", false, "Open Recovery in IE")
                });
    }
    
    /**
     * Registration and update buttons. The registration label and image reflect the trial state at
     * creation; reload refreshes them after registration changes.
     */
    protected void addToolbarUpdateButton(final ToolBar intoToolbar, final ResourceBundle res) {
        Image img = Util.loadImage(intoToolbar.getDisplay(), "res/" + res.getString("TOOLBAR_UPDATE_IMAGE"));
        Image licImg = Registration.isPerDeviceTrial() ? Util.loadImage(intoToolbar.getDisplay(), "res/" + res.getString("TOOLBAR_REGISTER_IMAGE")) :
            Util.loadImage(intoToolbar.getDisplay(), "res/" + res.getString("TOOLBAR_LICENSE_IMAGE"));
        
        regButton = new ToolItem(intoToolbar, SWT.PUSH);
        regButton.setText(Registration.isPerDeviceTrial() ? "Register" : "My License");
        regButton.setImage(licImg);
        regButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // Trial state is read again at click time, so the right dialog opens even when
                // registration changed after the label was set.
                if (Registration.isPerDeviceTrial()) {
                    Registration.dialogForLicenseCode(intoToolbar.getShell(), true, Splitter.this);
                } else {
                    Registration.openLicenseManagement();
                }
            }
        });
        regButton.setEnabled(true);
                        
        updateButton = new ToolItem(intoToolbar, SWT.PUSH);
        updateButton.setText(res.getString("TOOLBAR_UPDATE_TEXT"));
        updateButton.setImage(img);
        updateButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                Util.checkForUpdates(true);
            }
        });
        updateButton.setEnabled(true);                
    }
        
    /**
     * Help button: opens the help address in the external browser and puts the start screen back
     * into the conversation pane.
     */
    protected void addToolbarHelpButton(String buttonText, String buttonImage, final ToolBar intoToolbar, ResourceBundle res) {
        ToolItem toolButton = new ToolItem(intoToolbar, SWT.PUSH);
        toolButton.setText(res.getString(buttonText));
        Image img = Util.loadImage(intoToolbar.getDisplay(), "res/" + res.getString(buttonImage));
        toolButton.setImage(img);
        toolButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                Util.openURLInBrowser("http://" + res.getString("HELP_LINK"));
                showStartScreen();
            }
        });
        toolButton.setEnabled(true);
    }

    /**
     * Loads the welcome page into the browser. The URL depends on how many devices are known, so
     * deviceInfoTable must already be loaded. A StackOverflowError from the browser is rethrown as
     * a RuntimeException carrying an explanatory message.
     */
    protected void showStartScreen()
    {
        try
        {
            myMessagesList.setUrl(Util.getWelcomeURL(deviceInfoTable.size()));
        }
        catch (StackOverflowError soe)
        {
            throw new RuntimeException(
                    "Internet Explorer windows update bug needs fixed on this computer! Please contact us support@vendor.example - for more info see https://vendor.example/blog/swt-stackoverflowerror-windows/",
                    soe);
        }
    }
    /**
     * Returns the data string of each selected row, in selection order; an empty array when
     * nothing is selected.
     */
    private static String[] mapTableSelectionsToDataStrings(Table t)
    {
        TableItem[] selections = t.getSelection();
        String[] retVal = new String[selections.length];
        for (int i = 0; i < retVal.length; i++)
            retVal[i] = (String)selections[i].getData();
        return retVal;
    }
    /**
     * Makes the two message-order items act as a radio pair: stores the choice, sets both check
     * marks and, when conversations are selected, renders them again in the new order.
     */
    private void addMessageSortListener(MenuItem to, final boolean isOldFirst, final MenuItem oldFirst, final MenuItem newFirst)
    {
        to.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                oldestFirst = isOldFirst;
                Preferences.setBooleanPreferenceItem("messageSortMethod", oldestFirst);
                newFirst.setSelection(!isOldFirst);
                oldFirst.setSelection(isOldFirst);
                String[] contactInfos = mapTableSelectionsToDataStrings(myConvosList);
                if (contactInfos.length > 0)
                    updateWithChosenRecipients(contactInfos);
            }
        });
    }
    /**
     * Conversation-order choice: stores the key, unchecks every item before checking the chosen
     * one, and lists the selected device's conversations again in the new order.
     */
    private void addConvoSortListener(MenuItem to,
            final String sortType, final MenuItem[]items)
    {
        to.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                convoSortMethod = sortType;
                Preferences.setPreferenceItem("convoSortMethod", sortType);
                for (int i = 0; i < items.length; i++)
                    items[i].setSelection(false);
                to.setSelection(true);
                TableItem[] dev = myBackupsList.getSelection();
                if (dev.length > 0)
                    updateWithChosenDevice((String)dev[0].getData());
            }
        });
    }
    /**
     * Adds a check item labelled from the resource key and checked when it matches the stored
     * choice.
     */
    private MenuItem addConvoSortItem(Menu intoMenu, String toolbarText, boolean deflt)
    {
        MenuItem sortConvoItem = new MenuItem(intoMenu, SWT.CHECK);
        sortConvoItem.setText(res.getString(toolbarText));
        sortConvoItem.setSelection(deflt);
        return sortConvoItem;
    }
    private PrinterData print()
    {
        PrintDialog dialog = new PrintDialog(myWindow, SWT.NULL);
        PrinterData printerData = dialog.open();
        return printerData;
    }
    private void doPrint(PrinterData printerData)
    {
        if (printerData == null) return;
        Printer printer = new Printer(printerData);
        Point dpi = printer.getDPI();
        if (printer.startJob(res.getString("PRINT_JOB_TITLE")))
        {
            GC gc = new GC(printer);
            if (printer.startPage())
            {
                int oneInch = dpi.x;
                gc.drawString("Hello World!", oneInch, 2 * oneInch);

                gc.drawString("Printed on " + printerData.name
                        + " using SWT on " + SWT.getPlatform(), oneInch,
                        oneInch * 5 / 2);

                boolean didPrint = myWindow.print(gc);

                gc.drawString(didPrint ? "Printed window" : "No printed window",
                        oneInch, 3 * oneInch);
                printer.endPage();
            }
            gc.dispose();
            printer.endJob();
        }
        printer.dispose();
    }
    /**
     * Puts plain text on the system clipboard; empty text is ignored. A Clipboard is created and
     * disposed on each call, and an SWTError while setting its contents shows a dialog instead of
     * propagating.
     */
    private void copy(String toCopy)
    {
        if (toCopy.length() == 0)
            return;
        try
        {
            Clipboard clipboard = new Clipboard(myWindow.getDisplay());
            String textData = toCopy;
            TextTransfer textTransfer = TextTransfer.getInstance();
            Transfer[] transfers = new Transfer[] { textTransfer };
            Object[] data = new Object[] { textData };
            clipboard.setContents(data, transfers);
            clipboard.dispose();
        }
        catch (SWTError copyFail)
        {
            Main.dialogIt("Copy failed. If you're running a\n"
                    + "clipboard manager program, please\n" + "close it and try again!",
                    "Copy Failed!", null, myWindow);
        }
    }
    /**
     * Selects which PDF getXSLFOWithMessages writes: the full messages, or counts grouped per
     * month or per day.
     */
    static enum PDFKind { MESSAGE_EXPORT, MONTHLY_SUMMARY, DAILY_SUMMARY };
    /**
     * Parallel lists describing a batch of exports; index i of froms, dids and nums belongs to one
     * export. Message iterators are opened only when asked for, one per index.
     */
    private class ExportBundle {
        ArrayList<String> froms = new ArrayList<String>();
        ArrayList<String> dids = new ArrayList<String>();
        ArrayList<String[]> nums = new ArrayList<String[]>();
        public void addExport(String from, String did, String[] num) {
            froms.add(from); dids.add(did); nums.add(num);
        }
        public int size() { return froms.size(); }
        public String getFromForIndex(int i) { return froms.get(i); }
        /**
         * Opens a fresh iterator on each call, reading oldestFirst, startDate and endDate at that
         * moment, so the worker in doActionForSet relies on the date range still being set while
         * it loops.
         */
        public MessagesDict.ResourceIterator<PDB.Message> getMessagesForIndex(int i)
        {
            return myMessages.getMsgItrForRecipientsAndDevice(nums.get(i),
                    dids.get(i), oldestFirst, startDate, endDate);
        }
        public String getDIDForIndex(int i) { return dids.get(i); }
        public String[] getNumbersForIndex(int i) { return nums.get(i); }
    }

    /**
     * Device display name from deviceInfoTable, falling back to the localized unknown-device text
     * when the row has no id, the id has no info, or the info has no name.
     */
    private String getDeviceName(TableItem item)
    {
        String udid = (String)item.getData();
        if (udid == null)
            return res.getString("UNKNOWN_DEVICE");
        HashMap info = (HashMap)deviceInfoTable.get(udid);
        if (info == null)
            return res.getString("UNKNOWN_DEVICE");
        String retVal = (String)info.get("name");
        if (retVal == null)
            return res.getString("UNKNOWN_DEVICE");
        return retVal;
        
    }
    private String getRecipientName(TableItem item)
    {
        String retVal = (String)item.getData();
        if (retVal == null)
            return res.getString("UNKNOWN_RECIPIENT");
        return getName(retVal, true);        
    }
    /**
     * Optional export date range. Date-range menu items set it just before calling doActionForSet;
     * it is cleared when a new export item is chosen and again when the export loop finishes.
     */
    private Calendar startDate = null, endDate = null;
    /** Whether the exported file is revealed after saving. **/
    private boolean _shouldRevealExport = false;
    /**
     * Runs one action over a set of conversations. Save actions first ask for a folder and stop
     * when it is cancelled; the bundle is computed from the selections on the UI thread; a worker
     * then handles the exports one after another, with one progress step each. Copy waits for the
     * worker and puts the gathered text on the clipboard.
     */
    private void doActionForSet(String textForSet, final String actionCode)
    {
        final String savePath;
        // These codes write files and need a target folder; copy and print do not.
        if (actionCode.equals("TOOLBAR_SAVE_TEXT") ||
            actionCode.equals("TOOLBAR_SAVEASPDF") ||
            actionCode.equals("TOOLBAR_SAVEPDFMONTH") ||
            actionCode.equals("TOOLBAR_SAVEPDFDAY") ||
            actionCode.equals("TOOLBAR_SAVEASTEXT") ||
            actionCode.equals("TOOLBAR_SAVEASCSV") ||
            actionCode.equals("TOOLBAR_SAVEASDOCX"))
        {
            savePath = getSavePath();
            if (savePath == null) return;
        } else {
            savePath = null;
        }
        // Computed before the worker starts, so it reflects the selections at the moment of the
        // click.
        final ExportBundle bundle = computeBundle(textForSet);
        final StringBuilder copyText = new StringBuilder();
        final String dialogText = actionCode.equals("TOOLBAR_COPY_TEXT") ?
            "Copying messages to clipboard..." :
            actionCode.equals("TOOLBAR_PRINT_TEXT") ?
            "Preparing for print..." :
            actionCode.equals("TOOLBAR_SAVE_TEXT") ?
            "Exporting messages. This may take some additional time for messages with large video attachments." :
            "Exporting messages...";
        final Shell loading = Main.dialogIt(dialogText,
                "Please Wait", null, null, myWindow, true, false);
        final ProgressBar bar = Main.fetchPBFromLoading(loading);
        final Text txt = Main.fetchTextFromLoading(loading);
        // One step per export; thumbnail generation borrows the bar and its state is put back
        // afterwards.
        bar.setMaximum(bundle.size());
        final Thread workerThread = new Thread(new Runnable() {
            public void run()
            {
                try
                {
                    // With a single export each saver reveals its own output; with several, the
                    // folder is revealed once after the loop, and only for HTML and CSV.
                    _shouldRevealExport = (bundle.size() == 1);
                    // Preview thumbnails are generated only for PDF and HTML exports, the two
                    // formats that embed images.
                    boolean shouldGenThumbs = bundle.size() > 0 &&
                        (actionCode.equals("TOOLBAR_SAVEASPDF") ||
                                actionCode.equals("TOOLBAR_SAVE_TEXT"));
                    for (int i = 0; i < bundle.size(); i++)
                    {
                        String fromName = bundle.getFromForIndex(i);
                        String[] numbers = bundle.getNumbersForIndex(i);
                        String did = bundle.getDIDForIndex(i);
                        if (shouldGenThumbs)
                        {
                            // Each export's thumbnails are generated just before its messages are
                            // read.
                            updateText(txt, "Generating preview images for " +
                                       getSaveToPart(did, numbers));
                            int[] snapshot = snapshotProgressBar(bar);
                            MessagesDict.generateThumbsForRecipientsAndDevice(
                                    numbers, did, bar);
                            updateText(txt, dialogText);
                            setProgressBarSnapshot(bar, snapshot);
                        }
                        // Opened after thumbnail generation, using the date range and message
                        // order current at this moment.
                        MessagesDict.ResourceIterator<PDB.Message> messages = bundle.getMessagesForIndex(i);
                        // getUDID throws for a device without info; such a failure ends the whole
                        // batch through the catch below.
                        String udid = getUDID(did);
                        if (actionCode.equals("TOOLBAR_COPY_TEXT"))
                        {
                            copyText.append(getPlainTextWithMessages(
                                    messages, numbers, fromName, did, udid));
                            copyText.append("\n\n");
                        } else if (actionCode.equals("TOOLBAR_PRINT_TEXT")) {
                            throw new RuntimeException(
                                    "Should not be able to print a set");
                        } else if (actionCode.equals("TOOLBAR_SAVE_TEXT")) {
                            // save returns false when the export folder cannot be created, and
                            // break then abandons the remaining exports.
                            if (!save(fromName, numbers,
                                         did, 
                                         messages,
                                         savePath,
                                         bar)) break;
                        } else if (actionCode.equals("TOOLBAR_SAVEASPDF") ||
                                   actionCode.equals("TOOLBAR_SAVEPDFMONTH") ||
                                   actionCode.equals("TOOLBAR_SAVEPDFDAY")) {
                            // The three PDF codes share savePDF and differ only in the PDFKind
                            // passed to it.
                            PDFKind reportKind;
                            if (actionCode.equals("TOOLBAR_SAVEPDFDAY"))
                                reportKind = PDFKind.DAILY_SUMMARY;
                            else if  (actionCode.equals("TOOLBAR_SAVEPDFMONTH"))
                                reportKind = PDFKind.MONTHLY_SUMMARY;
                            else 
                                reportKind = PDFKind.MESSAGE_EXPORT;
                            if (!savePDF(
                                    fromName, numbers,
                                    did, 
                                    messages,
                                    savePath,
                                    reportKind,
                                    bar)) break;
                        } else if (actionCode.equals("TOOLBAR_SAVEASTEXT")) {
                            saveText(fromName, numbers, 
                                    messages,
                                    savePath,
                                    did,
                                    udid);
                        } else if (actionCode.equals("TOOLBAR_SAVEASCSV")) {
                            saveCSV(fromName, numbers, 
                                    messages,
                                    savePath,
                                    did,
                                    udid);
                        } else if (actionCode.equals("TOOLBAR_SAVEASDOCX")) {
                            saveDOCX(fromName, numbers, 
                                    messages, savePath,
                                    udid, did);
                        }
                        incrementProgressBarProgress(bar, 1);
                    }
                    // Reveal of the chosen folder after a multi-export, run synchronously on the
                    // UI thread.
                    if (!_shouldRevealExport) if (actionCode.equals("TOOLBAR_SAVE_TEXT") || actionCode.equals("TOOLBAR_SAVEASCSV"))  inMainThread2(new Runnable() { public void run() { Util.revealFile(savePath);} }, new Composite[0]);
                    // Clears the range so that a later export without dates is not limited by this
                    // one's range.
                    startDate = null; endDate = null;
                    closeDisposeDialog(loading);
                } catch (Throwable t) {
                    // The three kinds listed below close the dialog and show a localized warning
                    // on the UI thread; any other failure is rethrown to the uncaught exception
                    // handler.
                    CrashReporter.DTErrorKind errorKind = CrashReporter.getErrorKind(t);
                    switch (errorKind)
                    {
                        case AVAST:
                        case LOCATION_DISAPPEARED:
                        case DISK_SPACE:
                            inMainThread2(new Runnable() { public void run() {
                                closeDisposeDialog(loading);
                                final MessageBox messageBox = new MessageBox(
                                        myWindow, SWT.ICON_WARNING | SWT.OK);
                                switch (errorKind)
                                {
                                    case AVAST:
                                        messageBox.setText(res.getString("AVAST_ERR_TITLE"));
                                        messageBox.setMessage(res.getString("AVAST_ERR_MSG"));
                                        break;
                                    case LOCATION_DISAPPEARED:
                                        messageBox.setText(res.getString("DISAPPEAR_ERR_TITLE"));
                                        messageBox.setMessage(res.getString("DISAPPEAR_ERR_MSG"));
                                        break;
                                    case DISK_SPACE:
                                        messageBox.setText(res.getString("DISK_SPACE_ERR_TITLE"));
                                        messageBox.setMessage(res.getString("DISK_SPACE_ERR_MSG"));
                                        break;
                                }
                                messageBox.open();
                            }}, new Composite[0]);
                            break;
                        default:
                             throw t;
                    }
                }
            }
        });
        workerThread.start();
        // Copy blocks the UI thread until the worker ends, then calls copy on the UI thread, where
        // SWT requires a Clipboard to be created.
        if (actionCode.equals("TOOLBAR_COPY_TEXT"))
        {
            try
            {
                workerThread.join();
            } catch (InterruptedException ie) { throw new RuntimeException(ie); }
            copy(copyText.toString());
        }
        if (actionCode.equals("TOOLBAR_DELETE_TEXT"))
        {
            try
            {
                workerThread.join();
            } catch (InterruptedException ie) { throw new RuntimeException(ie);}
            TableItem[] dev = myBackupsList.getSelection();
            if (dev.length > 0)
                updateWithChosenDevice((String)dev[0].getData());
            else
                updateWithChosenDevice(null);
        }
    }
    /**
     * Turns a set code into exports. The current conversation gives one export merging every
     * selected conversation key; the entire device gives one export per listed conversation of the
     * selected device; all devices does the same for every device row. Any other code, or missing
     * selections, gives an empty bundle.
     */
    private ExportBundle computeBundle(String textForSet)
    {
        ExportBundle bundle = new ExportBundle();
        if (textForSet.equals("TOOLBAR_CURR_CONVO"))
        {
            TableItem[] backups = myBackupsList.getSelection();
            TableItem[] items = myConvosList.getSelection();
            if (items.length > 0 && backups.length > 0)
                bundle.addExport(getDeviceName(backups[0]),
                                 (String)backups[0].getData(),
                                 mapTableSelectionsToDataStrings(myConvosList));
        } else if (textForSet.equals("TOOLBAR_ENTIRE_DEVICE")) {
            TableItem[] backups = myBackupsList.getSelection();
            if (backups.length == 0) return bundle;
            String udid = (String)backups[0].getData();
            String deviceName = getDeviceName(backups[0]);
            // Uses getRecipientsForDevice, so the current search filter and sort order apply and,
            // with the All Contacts preference on, that entry is exported as well.
            ArrayList people = getRecipientsForDevice(udid);
            Iterator<String> itr = people.iterator();
            while (itr.hasNext())
            {
                String person = itr.next();
                bundle.addExport(deviceName, udid, new String[]{person});
            }
        } else if (textForSet.equals("TOOLBAR_ALL_DEVICES")) {
            TableItem[] backups = myBackupsList.getItems();
            for (int d = 0; d < backups.length; d++)
            {
                String udid = (String)backups[d].getData();
                ArrayList people = getRecipientsForDevice(udid);
                Iterator<String> itr = people.iterator();
                while (itr.hasNext())
                {
                    String person = itr.next();
                    bundle.addExport(getDeviceName(backups[d]), udid, 
                            new String[]{person});
                }
            }
        }
        return bundle;
    }
    private boolean anyCheckedConvos()
    {
        TableItem[] items = myConvosList.getItems();
        if (items == null) return false;
        for (int i = 0; i < items.length; i++)
            if (items[i].getChecked()) return true;
        return false;
    }

    /**
     * Called after registration changes: clears selections, sets the device count to 0 and back so
     * every virtual row is filled again (row icons depend on registration), and relabels the
     * toolbar buttons.
     */
    @Override
    public void reload()
    {
        unselectEverything();
        myBackupsList.setItemCount(0);
        myBackupsList.setItemCount(sortedDevices.size());
        regButton.setText(Registration.isPerDeviceTrial() ? "Register" : "My License");
        regButton.setImage(Registration.isPerDeviceTrial() ?
                Util.loadImage(myWindow.getDisplay(), "res/"+res.getString("TOOLBAR_UPDATE_IMAGE")) :
                Util.loadImage(myWindow.getDisplay(), "res/"+res.getString("TOOLBAR_LICENSE_IMAGE")));
        updateButton.setText(res.getString("TOOLBAR_UPDATE_TEXT"));
System.out.println("Reg: " + regButton + "update: "+ updateButton);
    }
    /**
     * Installs a new messages dictionary and rebuilds the device list. Ids come from
     * deviceInfoTable when it is loaded, else from the dictionary; with hideEmptyDevices (default
     * true) devices without conversations are left out; the rest are sorted newest backup first
     * and the table count reset.
     */
    public void updateWithMessagesDict(MessagesDict dict)
    {
        if (dict == null)
            return;
        // The count goes to 0 first so no SetData event reads the list while it is being replaced.
        myBackupsList.setItemCount(0);
        myMessages = dict;
        Set devices;
        if (deviceInfoTable == null)
            devices = myMessages.getDevices();
        else
            devices = deviceInfoTable.keySet();
        sortedDevices = new ArrayList();
        Iterator i = devices.iterator();
        while (i.hasNext())
        {
            Object udid = i.next();
            if ((Boolean)Preferences.getPreferenceItem("hideEmptyDevices", new Boolean(true)))
            {
                int count = myMessages.getUnsortedRecipientsForDevice((String)udid).size();
                if (count > 0)
                    sortedDevices.add(udid);
            } else {
                sortedDevices.add(udid);
            }
        }
        // The comparator reads datelong from deviceInfoTable for both ids, so each listed device
        // needs an info entry with that key. Multiplying by -1 reverses the order: datelong 200
        // against 100 compares as 1, becomes -1, and 200 sorts first.
        Collections.sort(sortedDevices, new Comparator() {
            public int compare(Object o1, Object o2) {
                String did1 = (String)o1; String did2 = (String)o2;
                HashMap info = (HashMap)deviceInfoTable.get(did1);
                Long dateLong1 = (Long)info.get("datelong");
                info = (HashMap)deviceInfoTable.get(did2);
                Long dateLong2 = (Long)info.get("datelong");
                return -1 * dateLong1.compareTo(dateLong2);
            }
        });
        myBackupsList.setItemCount(sortedDevices.size());
    }

    protected static final int colOffset = 0;
    protected void updateWithChosenDevice(String udid)
    {
        updateWithChosenDevice(udid, null);
    }
    /**
     * Shows a device's conversations. Null clears the list and disables recovery. Otherwise the
     * list is computed on a worker behind a dialog; then, on the UI thread, the count is set,
     * recovery enabled, the dialog closed and followup run, so followup can rely on
     * sortedRecipients and the rows being ready.
     */
    protected void updateWithChosenDevice(final String udid, final Runnable followup)
    {
        // Clears the conversation pane first so an old conversation does not stay visible beside a
        // newly chosen device.
        myMessagesList.setText("");
        if (udid == null)
        {
            myConvosList.setItemCount(0);
            if (recoverButton != null)
                recoverButton.setEnabled(false);
        } else {
            final Shell loading = Main.dialogIt("Sorting conversations...",
                    "Please Wait", myWindow.getDisplay(), null, myWindow, true, true);
            // The count drops to 0 before the worker replaces sortedRecipients, so no row is
            // filled from a list that is being swapped.
            myConvosList.setItemCount(0);
            Thread sort = new Thread(new Runnable() {
                public void run()
                {
                    sortedRecipients = getRecipientsForDevice(udid);
                    myWindow.getDisplay().asyncExec(new Runnable() {
                        public void run()
                        {
                            myConvosList.setItemCount(sortedRecipients.size());
                            if (recoverButton != null)
                                recoverButton.setEnabled(true);
                            closeDisposeDialog(loading);
                            if (followup != null)
                                followup.run();
                        }
                    });
                }
            });
            sort.start();
        }
    }
    /**
     * Builds a device's conversation keys in the chosen order, filtered by recipientFilterString.
     * Alphabetical order uses getConvoAlphaSorter; the date orders come sorted from the
     * dictionary. With tmAllContacts on, "All Contacts" is inserted at position 0.
     */
    private ArrayList<String> getRecipientsForDevice(String udid)
    {
        ArrayList<String> retVal;
        if (convoSortMethod.equals("TOOLBAR_NEWEST_FIRST"))
            retVal = myMessages.getSortedRecipientsByDateForDevice(
                    udid, false, getContactFilter(udid, recipientFilterString));
        else if (convoSortMethod.equals("TOOLBAR_OLDEST_FIRST"))
            retVal = myMessages.getSortedRecipientsByDateForDevice(
                    udid, true, getContactFilter(udid, recipientFilterString));
        else
            retVal = myMessages.getRecipientsForDevice(udid,
                    getConvoAlphaSorter(udid),
                    getContactFilter(udid, recipientFilterString));
        if (Preferences.getBooleanPreferenceItem("tmAllContacts", false) && retVal != null)
            retVal.add(0, "All Contacts");
        return retVal;
    }

    /**
     * Loads device info synchronously on the calling thread, then posts the start screen to the UI
     * thread. A StackOverflowError there is swallowed and other failures go to the crash reporter.
     * Any filter that is not a PDB is rejected.
     */
    @Override
    public void updateWithDeviceInfo(BackupFileFilter info_filter)
    {
        if (info_filter instanceof PDB)
        {
            PDB info = (PDB)info_filter;
            deviceInfoTable = info.loadDeviceInfo();
            // When the window is already gone the info is kept but nothing is posted.
            if (myWindow.isDisposed())
                return;
            myWindow.getDisplay().asyncExec(new Runnable() {
                public void run()
                {
                    try
                    {
                        showStartScreen();
                    }
                    catch (StackOverflowError e)
                    {
                    }
                    catch (Throwable t) { Main.runCrashReporter(myWindow.getDisplay(), t); }
                }
            });
        } else {throw new RuntimeException("VM/TM Run without PDB"); }
    }
    @Override
    public void updateWithPDB(PDB thePdb)
    {
        this.pdb = thePdb;
    }

	/**
	 * Rebuilds everything from the database: cleanup, a new MessagesDict, then the device list.
	 * Undelete relies on this to show restored messages.
	 */
	@Override
	public void refreshAllFromPDB() throws Exception {
		pdb.cleanup();
		MessagesDict messagePile = new MessagesDict(pdb);
		updateWithMessagesDict(messagePile);
	}
	
	/**
	 * Resets the UI to its empty state: both selections cleared, the conversation list emptied,
	 * the message pane cleared, then the start screen loaded.
	 */
	protected void unselectEverything() {
		myConvosList.deselectAll();
		myBackupsList.deselectAll();
		updateWithChosenDevice(null);
		updateWithChosenRecipients(null);
		showStartScreen();
	}
	
	/**
	 * Alternates text colour by row index: row 0 uses the even colour, row 1 the odd one, and so
	 * on. The background is white for every row.
	 */
	private void setupTableItem(TableItem item, int index) {
		if (index % 2 == 0)
			item.setForeground(NAME_DISPLAY_EVEN_COLOR);
		else
			item.setForeground(NAME_DISPLAY_ODD_COLOR);
		
		item.setBackground(WHITE_BACKGROUND_COLOR);
	}
	
	/**
	 * Label for unknown model types and for devices whose info is missing.
	 */
	public static String DEFAULT_MODEL_TYPE_NAME = "iOS Device";
	
	/**
	 * Maps a model identifier string to a display name. The prefix decides the family; within it,
	 * exact identifiers are tested before broader prefixes, and an unknown identifier of a known
	 * family returns that family's generic name. Strings containing "mac" or "Mac" get the desktop
	 * messages label, and null or anything else gets DEFAULT_MODEL_TYPE_NAME. Branches are tested
	 * in order, so the first match wins.
	 */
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
	
	/**
	 * Fills a device row: the name, then, when a backup date is known, the model name, a backup
	 * label and the formatted date, each on its own line. The row data holds the device id, and
	 * the icon reflects the type, whether the device is registered and whether the backup is
	 * encrypted.
	 */
	protected void mapBackupToTableItem(TableItem item, int index) {
		setupTableItem(item, index);
		Object udid = sortedDevices.get(index);
		
		HashMap info = (HashMap) deviceInfoTable.get(udid);; 
		StringBuilder itemText = new StringBuilder(50);
		String type;
		if (info == null) {
			itemText.append(DEFAULT_MODEL_TYPE_NAME);
			// Without info, the icon lookup uses this fixed type string.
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
		
		// Registered means the program is not in trial and this particular device is not in trial.
		boolean isRegistered = !Registration.isPerDeviceTrial()&&!Registration.isTrialForUDID(actualUDID);
		boolean isEncrypted = encryptedB != null && encryptedB;
		
		String resString = Util.getBackupIcon(type, isRegistered, isEncrypted);
		
		Image img = Util.loadImage(item.getDisplay(), "res/" + resString);
		
		item.setImage(img);
	}

	/**
	 * Fills a conversation row: the contact's name, with the raw key below it in parentheses when
	 * the name differs, where '|' separators of group keys become ", ". For key a|b named X the
	 * text is X, a newline, then (a, b). The image comes from the selected device's contact, or
	 * device id "0" when none is selected.
	 */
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
	

	/**
	 * Custom tooltips on the device table, shown only for devices still in trial, telling the user
	 * how to activate them. A hover creates a small tool shell over the row; moving the mouse,
	 * typing or disposing the table closes it; clicking the tip selects the row beneath it.
	 */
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
						// Buttons above 1 (right or middle) only dismiss the tip.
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
						// setSelection on its own sends no Selection event, so this notify is what
						// makes setupLeftColumnListener react as if the row had been clicked.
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
			// The current tip shell and label, kept so a new hover or a mouse move can dispose the
			// previous tip.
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
						// Hovering below the last row gives a null item; item.getData() then
						// throws and the catch-all below ignores it, so no tip appears. getUDID
						// failures for devices without info are ignored the same way.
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
									// The tip is sized to its label and placed at the row's
									// top-left corner in display coordinates.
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
	
	/**
	 * Progress steps needed to render a conversation: 1 for a trial device, otherwise one per 500
	 * messages plus one. For 1200 messages that is 1200 / 500 + 1 = 3, matching the ticks
	 * getHTMLWithMessages gives at message indexes 0, 500 and 1000.
	 */
	protected int getRecipientLoadingMax(long messageCount, String udid) {
		if (Registration.isTrialForUDID(udid))
			return 1;
		return (int)messageCount/500+1;
	}

	/**
	 * Shows the chosen conversations. A dialog opens at once with a one-step bar; for a registered
	 * program and device with something chosen, thumbnails are generated first, otherwise the page
	 * is rendered straight away.
	 */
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

	/**
	 * Generates thumbnails for the chosen conversations on a worker thread while updating the
	 * dialog text, then renders through syncExec, because updateWithChosenRecipientsWork reads the
	 * tables and must run on the UI thread.
	 */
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
		// Nothing chosen: clear the pane, disable printing and close the dialog.
		if (names == null || names.length == 0) {
			myMessagesList.setText("");
			if (printButton != null)
				printButton.setEnabled(false);
			closeDisposeDialog(loading);
			return;
		}
		TableItem[] backup = myBackupsList.getSelection();
		if (backup.length > 0) {
			// The iterator is opened here, on the UI thread where the selection is read, and
			// consumed by the worker below.
			final MessagesDict.ResourceIterator<PDB.Message> sortedMessages = myMessages.getMsgItrForRecipientsAndDevice(names, (String)backup[0].getData(), oldestFirst);
			final String devName = getDeviceName(backup[0]);
			final String did = (String)backup[0].getData();
			
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// A null target makes getHTMLWithMessages write paginated temporary pages and
					// return the first one; a null result means writing failed, and a notice is
					// shown instead.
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
							// Loading the page and enabling print happen on the UI thread; the
							// dialog close is posted separately afterwards.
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
	
	/**
	 * Builds the plain-text form used for copying and .txt export: a header naming both sides, one
	 * line per message as [date] sender: text, then a total. For a trial device only the first
	 * four messages (indexes 0 to 3) are written. The iterator is closed at the end and cannot be
	 * reused.
	 */
	private CharSequence getPlainTextWithMessages(MessagesDict.ResourceIterator<PDB.Message> messages, String[] rawOtherContacts, 
			String fromName, String did, String udid) {	
		// The account reported by the iterator takes precedence; otherwise the device's stored
		// number is used, which may be empty.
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
				// An attachment is marked by the localized image label in front of the text.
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
		
		// A trial device gets an upgrade note only when there are more than three messages; a
		// registered one gets the plain total.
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

	/**
	 * Copies a bundled bubble image next to htmlRetFile under bubbleDestName so pages can refer to
	 * it by bare name. An existing file is kept when its length equals the size listed for that
	 * bundled source; otherwise it is overwritten. IOExceptions are ignored, so a missing image
	 * does not stop page writing.
	 */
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
	
	/**
	 * Messages a trial device may see in HTML and PDF message exports; protected so subclasses can
	 * change it.
	 */
	protected int trialMessageCount() {
		return 3;
	}

	protected File getHTMLWithMessages(MessagesDict.ResourceIterator messages, String[] rawOtherContacts, 
			String fromName, String did, String copyImagesPath, String copyImagesRelativePath, File optionalToWrite) {
		return getHTMLWithMessages(messages, rawOtherContacts, fromName, did, 
				copyImagesPath, copyImagesRelativePath, optionalToWrite, null);
	}

    /**
     * Writes messages as HTML and returns the first file. With optionalToWrite set, one file is
     * written with attachments copied under copyImagesPath; without it, temporary pages of
     * messagesPerPage messages each are created. Trial devices get banners and only the first
     * trialMessageCount messages. Disk-space and vanished-location failures show a dialog and
     * return what exists; other failures are wrapped.
     */
    protected File getHTMLWithMessages(MessagesDict.ResourceIterator messages, String[] otherContacts, String fromName, String did,
            String copyImagesPath, String copyImagesRelativePath, File optionalToWrite, ProgressBar progressBar) {
        final String udid = getUDID(did);
        File htmlRetFile = optionalToWrite;
        // Extends the bar by the steps this render will use plus one, then takes that first step.
        if (progressBar != null) {
            //need to add the total number for the trialer for the extra "trial" messages
            incrementProgressBarMax(progressBar, getRecipientLoadingMax(messages.count(), udid) + 1);
            incrementProgressBarProgress(progressBar, 1);
        }
        boolean isTrialForUDIDtmp = Registration.isTrialForUDID(udid);
        try {
            // A trailing separator lets file names be appended directly later on.
            if (copyImagesPath != null) {
                copyImagesPath = copyImagesPath + File.separator;
            }
            if (copyImagesRelativePath != null) {
                copyImagesRelativePath = copyImagesRelativePath + File.separator;
            }
            File[] multiLocalFiles = null;
            int currLocalFile = 0;

            long messagesPerPage = messages.count();
            boolean paginateAlways = false;
            // without a target file the output is split into temporary pages
            if (htmlRetFile == null || paginateAlways) {
                // The page size comes from the messagesPerPage preference, default 3000. For 7000
                // messages ceil(7000 / 3000) gives 3 pages; 0 messages still gives 1 page, and a
                // trial device gets 1.
                Integer mpp = ((Integer) Preferences.getPreferenceItem("messagesPerPage", new Integer(3000)));
                messagesPerPage = mpp;
                int totalPages = (int) Math.ceil((double) messages.count() / messagesPerPage);
                if (totalPages == 0) {
                    totalPages = 1;
                }
                if (isTrialForUDIDtmp) {
                    totalPages = 1;
                }
                multiLocalFiles = new File[totalPages];
                for (int i = 0; i < totalPages; i++) {
                    if (i == 0 && paginateAlways && htmlRetFile != null) {
                        multiLocalFiles[i] = htmlRetFile;
                    } else {
                        // Temporary pages go to the application directory when there is no target
                        // file.
                        File tempFolder = PDB.decipherAppDirFile;
                        multiLocalFiles[i] = File.createTempFile("dtm_msgs", ".html",
                                htmlRetFile != null ? htmlRetFile.getParentFile() : tempFolder);
                    }
                    if (!paginateAlways) {
                        multiLocalFiles[i].deleteOnExit();
                    }
                }
                // All pages share one folder, so the bubble images copied next to the first page
                // serve every page.
                htmlRetFile = multiLocalFiles[0];
            }

            createBubbleImages(htmlRetFile, IN_BUBBLE, "ib.png", copyImagesPath != null);
            createBubbleImages(htmlRetFile, OUT_BUBBLE, "ob.png", copyImagesPath != null);
            createBubbleImages(htmlRetFile, OUT_SMS_BUBBLE, "sb.png", copyImagesPath != null);

            // Pagination links are written at the top of each page as well as in its footer.
            BufferedWriter htmlWriter = setupWriterAndWriteCSS(htmlRetFile);
            writePagination(htmlWriter, multiLocalFiles, currLocalFile);

            String phoneNum = messages.getDeviceAccounts();
            if (phoneNum == null) {
                phoneNum = getDevicePhoneNumber(did);
            }
            String fromString = getFromString(fromName, phoneNum);
            String upgradeLink = Util.IS_MAC ? res.getString("UPGRADE_LINK_MAC") : res.getString("UPGRADE_LINK_WIN");
            // show a trial notification at the top of the page if its a trial
            if (isTrialForUDIDtmp) {
                htmlWriter.write("<div class=\"alert alert-register\">");
                if (copyImagesPath == null) {
                    htmlWriter.write("<a href=\"upgrade://" + udid + "\">");
                } else {
                    htmlWriter.write("<a href=\"http://" + upgradeLink + "\">");
                }

                //per device trial details
                if (!Registration.isPerDeviceTrial()) {
                    // When only this device is in trial the banner names it; when the whole
                    // program is unregistered it asks to register the program.
                    htmlWriter.write(fromName);
                    htmlWriter.write(" is not yet activated with ");
                    htmlWriter.write(Util.getProductName());
                    htmlWriter.write(". <b>Click here to activate ");
                    htmlWriter.write(fromName);
                } else {
                    htmlWriter.write(Util.getProductName());
                    htmlWriter.write(" is not yet registered. <b>Click here to register your copy of ");
                    htmlWriter.write(Util.getProductName());
                }
                htmlWriter.write("!</b></a></div>");
            }

            // The header naming both sides comes after the banner and before any message.
            writeHTMLConvoHeader(htmlWriter, fromString, otherContacts, did);

            // output messages
            int trialCount = 0;
            int TRIAL_MAX = trialMessageCount();
            int imagesCount = 0;

            // Reset so that, in date-only mode, the first message writes its date.
            lastDate = 0;

            //if paginating using number of messages, keep track
            int perPageCount = 0;

            HashMap defaultThumbLocs = new HashMap();

            // Read once per render into fields that writeHTMLMessage consults for every message.
            _showViewed = Preferences.getBooleanPreferenceItem("tmViewedTime", true);
            _showDelivered = Preferences.getBooleanPreferenceItem("tmDeliveredTime", true);

            // setup date formatter for export
            DateFormat formatter;
            // switch representation based on date only option
            if (Preferences.getBooleanPreferenceItem("tmDateOnly", false)) {
                // Date-only mode uses a short date format, and writeHTMLMessage then writes a date
                // line only after a day has passed.
                formatter = Util.getDateFormatDateOnlyShort();
            } else {
                formatter = Util.getDateFormatDateTimeShort();
            }

            // A separate format, used to name copied attachment files.
            DateFormat attachmentFormatter = Util.getDateFormatForAttachments();

            int i = 0;
            while (messages.hasNext()) {
                final PDB.Message m = (PDB.Message) messages.next();
                // trialCount counts every message so later checks can tell how many were skipped;
                // images are counted whether or not their message is written.
                trialCount++;
                if (m.picture != null) {
                    imagesCount++;
                }
                perPageCount++;
                // trial exports only write the first messages but keep counting the rest
                if (!isTrialForUDIDtmp || trialCount <= TRIAL_MAX) {
                    writeHTMLMessage(m, htmlWriter, copyImagesPath, copyImagesRelativePath, formatter, attachmentFormatter, otherContacts,
                            fromString, fromName, defaultThumbLocs);

                    // A progress tick every 500 messages, matching the steps reserved by
                    // getRecipientLoadingMax.
                    if (i % 500 == 0 && progressBar != null) {
                        incrementProgressBarProgress(progressBar, 1);
                    }
                    // Closes the current page after messagesPerPage messages and opens the next,
                    // unless this is the last page, which takes any remainder. With 3 pages of
                    // 3000, page 0 closes after the 3000th message and page 1 after the 6000th.
                    if (perPageCount >= messagesPerPage && multiLocalFiles != null && multiLocalFiles.length != 1 && currLocalFile < multiLocalFiles.length - 1) {
                        perPageCount = 0;
                        writeFooterAndCloseWriter(htmlWriter, multiLocalFiles, currLocalFile);
                        currLocalFile++;
                        htmlWriter = setupWriterAndWriteCSS(multiLocalFiles[currLocalFile]);
                        writePagination(htmlWriter, multiLocalFiles, currLocalFile);
                    }
                }
                i++;
            }

            // make note if trial
            if (isTrialForUDIDtmp) {
                // Closing banner with totals: total messages, the image count when there are
                // images, and the people in the conversation.
                htmlWriter.write("<div class='alert alert-register' style=\"clear:both;\">");

                if (copyImagesPath == null) {
                    htmlWriter.write("<a href=\"upgrade://" + udid + "\">");
                } else {
                    htmlWriter.write("<a href=\"http://" + upgradeLink + "\">");
                }
                htmlWriter.write("You have ");
                htmlWriter.write("" + messages.count());
                htmlWriter.write(" messages ");
                if (imagesCount > 0) {
                    htmlWriter.write("and ");
                    htmlWriter.write("" + imagesCount);
                    htmlWriter.write(" total images ");
                }
                htmlWriter.write("with ");
                htmlWriter.write(getNames(did, otherContacts, false));
                if (Registration.isPerDeviceTrial()) {
                    htmlWriter.write(" <b>Click here to upgrade to the full version and view your entire conversation!</b></a>");
                } else {
                    htmlWriter.write(" <b>Click here to activate ");
                    htmlWriter.write(fromName);
                    htmlWriter.write(" and view all of your conversation!</b></a>");
                }
            } else {
                htmlWriter.write("<div class='alert alert-info black-text' style=\"clear:both;\">");
                htmlWriter.write("You have " + messages.count() + " total messages" + (imagesCount > 0 ? " and " + imagesCount + " total images." : "."));
            }
            htmlWriter.write("</div>");
            // The conditional-comment warning for older browsers is added only to pages shown
            // inside the program, not to exports.
            if (copyImagesPath == null) {
                htmlWriter.write("<!--[if lt IE 9]>\n<div class='ie-warning'><p><b>Note:</b> For iPhone like bubbles in your printed conversation, please export your conversation and print using Google Chrome. IE 8 and lower does not support chat bubbles.</p></div><![endif]-->");
            }
            // The last page is closed here; earlier pages were closed inside the loop.
            writeFooterAndCloseWriter(htmlWriter, multiLocalFiles, currLocalFile);
            messages.close();
            return htmlRetFile;
        } catch (Throwable t) {
            CrashReporter.DTErrorKind errorKind = CrashReporter.getErrorKind(t);
            // Disk-space and vanished-location errors close the iterator and show a Swing dialog,
            // and the return value may be a partly written file or null. Anything else is wrapped
            // and rethrown.
            if (errorKind == CrashReporter.DTErrorKind.DISK_SPACE || errorKind == CrashReporter.DTErrorKind.LOCATION_DISAPPEARED) {
                messages.close();
                String windowTitle;
                String messageText;
                switch (errorKind) {
                    case LOCATION_DISAPPEARED:
                        windowTitle = res.getString("DISAPPEAR_ERR_TITLE");
                        messageText = res.getString("DISAPPEAR_ERR_MSG");
                        break;
                    default:
                        if (copyImagesPath != null) {
                            messageText = res.getString("DISK_SPACE_ERR_MSG");
                        } else {
                            messageText = "There was not enough disk space.\nPlease free up some space on your hard drive and try again.";
                        }
                        windowTitle = res.getString("DISK_SPACE_ERR_TITLE");
                        break;
                }
                JOptionPane.showMessageDialog(null, messageText, windowTitle, JOptionPane.ERROR_MESSAGE);
                return htmlRetFile;
            } else {
                throw new RuntimeException("Error writing messages", t);
            }
        }
    }

    /**
     * Ends a page: bottom pagination, hidden references to the three bubble images, the closing
     * tags, then the writer is closed.
     */
    protected void writeFooterAndCloseWriter(BufferedWriter htmlWriter, File[] allFiles, int fileIndex) throws IOException {
        writePagination(htmlWriter, allFiles, fileIndex);
        htmlWriter.write("<img src='ib.png' style='display:none;'><img src='ob.png' style='display:none;'><img src='sb.png' style='display:none;'>");
        htmlWriter.write("</body></html>");
        htmlWriter.close();
    }

    protected void writePagination(BufferedWriter htmlWriter, File[] allFiles, int fileIndex) throws IOException {
        writePagination(htmlWriter, allFiles, fileIndex, false);
    }

    /**
     * Writes page navigation when there is more than one page: Prev (disabled on the first page),
     * a zero-based numbered link per page with the current one marked, and Next (disabled on the
     * last). A new div starts after link numbers that are nonzero multiples of 15, except the
     * last; with 40 pages the breaks follow links 15 and 30.
     */
    protected void writePagination(BufferedWriter htmlWriter, File[] allFiles, int fileIndex, boolean writeSpacing) throws IOException {
        if (allFiles != null && allFiles.length > 1) {
            if (writeSpacing) {
                htmlWriter.write("<br/><br/><br/>");
            }
            htmlWriter.write("<div id=\"pg\">\n");
            if (fileIndex == 0) {
                htmlWriter.write("<span class=\"disabled\">Prev</span>&nbsp;&nbsp;");
            } else {
                htmlWriter.write("<a href=\"");
                htmlWriter.write(allFiles[fileIndex - 1].getName());
                htmlWriter.write("\">Prev</a>&nbsp;&nbsp;");
            }
            for (int i = 0; i < allFiles.length; i++) {
                // data-ajax="false" keeps jQuery Mobile from loading the linked pages via Ajax
                htmlWriter.write("<a data-ajax=\"false\"");
                if (i == fileIndex) {
                    // Mark currently displayed page with a 'current' attribute to style the link differently.
                    htmlWriter.write("class=\"current\" ");
                }
                htmlWriter.write("href=\"");
                htmlWriter.write(allFiles[i].getName());
                htmlWriter.write("\">");
                htmlWriter.write(i + "</a>&nbsp;&nbsp;");
                if (i % 15 == 0 && i > 0 && i != allFiles.length - 1) {
                    htmlWriter.write("</div><div id=\"pg\">");
                }
            }

            if (fileIndex == allFiles.length - 1) {
                htmlWriter.write("<span class=\"disabled\">Next</span>");
            } else {
                // The nextref id is what the browser's completed listener follows to reach the
                // next page when a searched message is not on this one.
                htmlWriter.write("<a id=\"nextref\" href=\"");
                htmlWriter.write(allFiles[fileIndex + 1].getName());
                htmlWriter.write("\">Next</a>");
            }
            htmlWriter.write("</div>");
        }
    }

    /**
     * Default for the tmPrintBg preference: on for the Mac, off elsewhere.
     */
    private boolean shouldDefaultNewBubbles() {
        return Util.IS_MAC;
    }

    /**
     * Writes specialized version of decipher css to local writer
     */
    private void encodeAndWriteCSS(BufferedWriter utf16Writer) throws IOException {

        // Copies one of two bundled head templates into the page, decoding the resource as UTF-8;
        // tmPrintBg chooses which. The caller's writer then encodes the result as UTF-16.
        InputStream stream;
        if (Preferences.getBooleanPreferenceItem("tmPrintBg", shouldDefaultNewBubbles())) {
            stream = Util.class.getResourceAsStream("res/decipher11.html");
        } else {
            stream = Util.class.getResourceAsStream("res/decipher11-bc.html");
        }
        IOUtils.copy(stream, utf16Writer, "UTF-8");
    }

    /**
     * Returns a buffered writer set up to write in UTF-16 for the current file and sets up the css for the file
     */
    protected BufferedWriter setupWriterAndWriteCSS(File htmlRetFile) throws IOException {
        // Opens a new page file in UTF-16 and writes the head template, the font size rule and,
        // optionally, the two-column print rule, then closes the head and opens the body. The
        // caller must finish the page with writeFooterAndCloseWriter.
        FileOutputStream htmlOutputStream = new FileOutputStream(htmlRetFile);
        BufferedWriter htmlWriter = new BufferedWriter(new OutputStreamWriter(htmlOutputStream, Charset
                .forName("UTF-16")));
        encodeAndWriteCSS(htmlWriter);
        String fontOrder = "Arial,";
        htmlWriter.write("<style>body {font-size:");
        // Font size in points from CONVO_FONT_PT_SIZE, giving for example body {font-size:10pt;}.
        htmlWriter.write(CONVO_FONT_PT_SIZE + "pt;}");
        if (Preferences.getBooleanPreferenceItem("exportColumn", false)) {
            htmlWriter.write("@media print {");
            htmlWriter.write("body { column-count: 2; column-gap: 40px; column-rule-width: 2px; column-rule-style: solid; column-rule-color: aliceblue;");
            htmlWriter.write("}");
            htmlWriter.write("}");
        }
        htmlWriter.write("</style>");
        // hide url text generated in print mode
        htmlWriter.write("<style>a[href]:after {content: \"\"; }</style>");
        htmlWriter.write("</head><body>");
        return htmlWriter;
    }

    /**
     * Writes the conversation header naming both sides of the conversation.
     */
    protected void writeHTMLConvoHeader(Writer htmlWriter, String fromString, String[] otherNames, String did) throws IOException {

        // "Merged" prefixes the header when several conversations are shown together; the in and
        // out tags wrap the two sides for the stylesheet.
        htmlWriter.write("<div class='header'>");

        if (otherNames.length > 1) {
            htmlWriter.write("Merged ");
        }
        htmlWriter.write(res.getString("SAVE_CONVO_BETWEEN"));
        htmlWriter.write(" <in>");
        htmlWriter.write(fromString);
        htmlWriter.write("</in> ");
        htmlWriter.write(res.getString("SAVE_CONVO_CONJUNCTION"));
        htmlWriter.write(" <out>");
        htmlWriter.write(getNames(did, otherNames, true));
        htmlWriter.write("</out>");

        htmlWriter.write("</div>");

    }

    private boolean uselessMessage(PDB.Message m) {
        if (m == null)
            return true;

        if (m.message == null && m.balloon_bundle_id == null)
            return true; // no message? useless.
        else if (m.message != null && m.message.length() == 1 && ('\uFFFC' == m.message.charAt(0) || m.message.charAt(0) == ' ')) {
            return true; // drop whitespace and object replacement character
        }

        return false;
    }

    /**
     * True for null, empty, or a lone object-replacement character or space. A single space is
     * useless, while two spaces or "ok" are not.
     */
    private boolean uselessText(String txt) {
        if (txt == null || txt.length() == 0)
            return true;

        if (txt.length() == 1) {
            char c = txt.charAt(0);
            return '\uFFFC' == c || c == ' ';
        }

        return false;
    }

    private static final Pattern urlPattern = Pattern
            .compile(
                    "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                            + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                            + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
                    Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * The preferences drop-down, kept so triggerPreferences can open it.
     */
    private ToolItem myPrefButton;

    /**
     * Copied from preferences at the start of each HTML render; writeHTMLMessage uses them to
     * decide whether viewed and delivered times appear.
     */
    private boolean _showViewed = false;
    private boolean _showDelivered = false;

    protected long lastDate = 0; // only if showing dates for firstmsg of day
    private static final int MAX_PATH_COMPONENT = 75;

    private static final boolean ADD_SEND_DEVICE_INFO = false;

	/**
	 * Id of a message to scroll to after the next page load. It is set when a search result is
	 * opened and cleared once the element has been found.
	 */
	private String _searchMessageID = null;
	
/**
 * Writes one message: a wrapping span, a time line, an optional sender label, a bubble div whose
 * classes encode direction, delivery, service and colour preferences with the message uid as its
 * id, then the attachment, a GPS link, the text and notes about effects.
 */
protected boolean writeHTMLMessage(
		PDB.Message m, Writer w, String copyImagesPath, String copyImagesRelativePath, DateFormat msgFormatter, DateFormat attachmentFormatter, 
		String[] rawOtherContacts, String fromString, String deviceNameOnly, HashMap<String, String> defaultThumbLocs)
throws IOException{
	
	// The span keeps a message and its bubble together when printing.
	w.write("<span style=\"page-break-inside: avoid;\">");
	boolean showDayOnly = Preferences.getBooleanPreferenceItem("tmDateOnly", false);
	// date
	if(showDayOnly) {
		long newDate = m.date.getTime();
		// if delta between last date and new date is more than a day
		if(Math.abs(lastDate - newDate) > 86400000l) {
			// Example: with the last written date at 09:00 on one day, a message at 08:00 the next
			// day is 23 hours later and gets no date line, while one at 10:00 does.
			lastDate = newDate;
			w.write("<div class='time'>");
			w.write(StringEscapeUtils.escapeHtml4(msgFormatter.format(m.date)));
			w.write("</div>");
		}
	}
	else {
		String theDate = StringEscapeUtils.escapeHtml4(msgFormatter.format(m.date));
		// The alternate date is shown only when it formats differently from the main date.
		String theAltDate = (m.altDate == null) ? null: StringEscapeUtils.escapeHtml4(msgFormatter.format(m.altDate));
		
		if((theAltDate != null) && theDate.equals(theAltDate)) {
			theAltDate = null;
		}
		
		w.write("<div class='time'>");
		w.write(theDate);
		// Incoming messages show it as Viewed and outgoing ones as Delivered, each behind its own
		// preference.
		if ((theAltDate != null) && ((m.incoming && _showViewed) || (!m.incoming && _showDelivered))){
			w.write(" (");
			w.write((m.incoming)?"Viewed ":"Delivered ");
			w.write(theAltDate);
			w.write(")");
		}
		w.write("</div>");
	}
	
	// Views that merge several keys or show All Contacts need both ends named, so names are forced
	// on there.
	boolean needsOutgoingDestination = ArrayUtils.contains(rawOtherContacts, "All Contacts") || rawOtherContacts.length > 1;
	boolean showNamesAlways = ((Boolean)Preferences.getPreferenceItem("tmNameAlways", new Boolean(true)));
	showNamesAlways |= needsOutgoingDestination;
	// show name header
	if(m.chat_sender != null && m.incoming) {
		// Group messages from others show the sender taken from chat_sender; in merged views the
		// group key and this device's label follow.
		w.write("<div class='chat-sender'>");
		w.write(StringEscapeUtils.escapeHtml4(MessagesDict.lookupNameForContact(m.device, m.chat_sender, true)));
		if(needsOutgoingDestination) {
			w.write(" to ");
			w.write(StringEscapeUtils.escapeHtml4(MessagesDict.lookupNameForContact(m.device, m.name, true)));
			if(m.optAccount != null) {
				// fromString is a parameter, so switching it to the message's account affects only
				// the rest of this message.
				fromString = getFromString(deviceNameOnly, m.optAccount);
			}
			w.write(", ");
			w.write(StringEscapeUtils.escapeHtml4(fromString));	// outgoing
		}
		w.write("</div>");
	}
	else if (showNamesAlways) {
		if(m.incoming) {
			w.write("<div class='chat-sender'>");
			w.write(StringEscapeUtils.escapeHtml4(MessagesDict.lookupNameForContact(m.device, m.name, true)));
			if(needsOutgoingDestination) {
				if(m.optAccount != null) {
					fromString = getFromString(deviceNameOnly, m.optAccount);
				}
				w.write(" to ");
				w.write(StringEscapeUtils.escapeHtml4(fromString)); //outgoing
			}
			w.write("</div>");
		}
		else {
			if(m.optAccount != null) {
				fromString = getFromString(deviceNameOnly, m.optAccount);
			}
			w.write("<div class='chat-sender-me'>");
			w.write(StringEscapeUtils.escapeHtml4(fromString));
			if(needsOutgoingDestination) {
				w.write(" to ");
				w.write(StringEscapeUtils.escapeHtml4(MessagesDict.lookupNameForContact(m.device, m.name, true)));
			}
			w.write("</div>");
		}
	}
	// The bubble div opens when there is text, no preview, or a preview whose name contains one of
	// the two generated-thumbnail markers.
	if(m.message != null || m.preview == null || m.preview.length() == 0 || 
			(m.preview.indexOf("zdmthmbh") >= 0) || (m.preview.indexOf("zdmthumb") >= 0)) {
		w.write("<div class='");
		// Ink-saving mode swaps the in and out classes for colorsave variants.
		boolean colorSave = Preferences.getBooleanPreferenceItem("TM_PDF_COLORSAVE", false);
		if (m.incoming) {
			if (colorSave) {
				w.write("colorsave_in");
			} else {
				w.write("in");
			}
		} else {
			if (colorSave) {
				// A positive error value marks an outgoing message as not delivered.
				if (m.error > 0) {
					w.write("colorsave_out colorsave_not_delivered");
				} else {
					w.write("colorsave_out");
				}
			} else {
				w.write("out");
				if (m.error > 0) {
					w.write(" not_delivered");
				} else {
					// SMS bubbles get extra classes from the dark-green and black-text
					// preferences, plus a flag when the message was downgraded.
					if (m.service != null && m.service.equals(PDB.Message.MessageService.SMS)) {
						if (Preferences.getBooleanPreferenceItem(
								"smsDarkGreen", false)) {
							w.write(" smsdk");
						} else {
							w.write(" sms");
						}
						if (Preferences.getBooleanPreferenceItem(
								"smsBlack", false)) {
							w.write(" smsblack");
						}
						if (m.was_downgraded > 0) {
							w.write(" was_downgraded");
						}
					}
				}
			}
		}
		w.write("' id=\"");
		w.write(m.uid + "");
		w.write("\">");
	}

	boolean leftright = false;
	
	// Attachments are written only when the file exists at its recorded path.
	if(m.picture != null && (new File(m.picture).exists())) {
		
		String pic = m.picture;
		String pre = m.preview;
		String preRelative = m.preview;
		
		String picRelative = m.picture;
		String amrHack = null;

		// Export: the attachment is copied into the attachment folder under a unique name made
		// from its sanitized date and its original extension, and linked by a relative path. A
		// preview, when present, is copied under its own name.
		if(copyImagesPath != null) {
			File picFile = new File(pic);
			String picFileName = Util.getUniqueFilename(sanitizeForFileName(attachmentFormatter.format(m.date)), FilenameUtils.getExtension(picFile.getName()), copyImagesPath);
			File copyPicFile = new File(copyImagesPath + picFileName);
			pic = copyPicFile.getAbsolutePath();
			picRelative = copyImagesRelativePath + picFileName;
			PDB.copyFile(m.picture, pic);
			if(pre != null && pre.trim().length() != 0) {
				File preFile = new File(pre);
				File copyPreFile = new File(copyImagesPath + preFile.getName());
				preRelative = copyImagesRelativePath + preFile.getName();
				pre = copyPreFile.getAbsolutePath();
				PDB.copyFile(m.preview, pre);
				// Previews whose names do not start with left or right use the left-right layout
				// class.
				leftright = !preFile.getName().startsWith("left") && !preFile.getName().startsWith("right");
			}
			else {
				pre = null;
				leftright = true;
			}

		} else {
			// strip path if no images ...
			File picFile = new File(pic);
			// In-program pages refer to the picture by bare file name; generated thumbnails, whose
			// names start with the two markers, use the left-right layout.
			picRelative = picFile.getName();
			if(pre == null || pre.equals("")) {
				pre = null;
				leftright = true;
			}
			else {
				preRelative = new File(pre).getName();
				if(preRelative != null && 
						(preRelative.startsWith("zdmthumb") || preRelative.startsWith("zdmthmbh"))) {
						leftright = true;
				}
				else {
					leftright = false;
				}
			}
		}
		// Exports link to the copied file; in-program pages link through Util.internalUrl.
		w.write("<a href=\"");
		if(copyImagesPath != null) {
			w.write(picRelative);
		} else {
			w.write(Util.internalUrl(pic));
		}
		
		if(leftright) {
			w.write("\" class=\"atch-left-right\">");
		}
		else if (m.incoming) {
			w.write("\" class=\"atch-in\">");
		}
		else {
			w.write("\" class=\"atch-out\">");
		}

		// Thumbnail choice: the preview at 100 px high; else, with USE_BIG_IMG_THUMB (default on)
		// and a valid image, the picture itself turned by its EXIF orientation; else a generic
		// icon with a caption.
		if(pre != null && !pre.equals("")) {
			w.write("<img height=\"100px\" src=\"");
			w.write(preRelative);
			w.write("\">");
		} else {
			if (Preferences.getBooleanPreferenceItem(
					"USE_BIG_IMG_THUMB", true) && 
					Util.isValidImage(pic)) {
				w.write("<div height=\"105px\"> <img src=\"");
				w.write(picRelative);
				w.write("\" ");

				boolean heightSet = false;
				File picFile = new File(pic);
				if (picFile != null && picFile.exists()) {
					try {
						Metadata metadata = ImageMetadataReader.readMetadata(picFile);
						if(metadata != null) {
							ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
							if(directory != null) {
								// EXIF orientation 3 or 4 turns the image 180 degrees; 5 or 6
								// turns 90 and 7 or 8 turns 270, fixing the width instead of the
								// height because the turned image's on-screen height is its width.
								// Any other value leaves it unrotated at 100 px high.
								Integer x = directory.getInteger(ExifIFD0Directory.TAG_ORIENTATION);
								if(x != null) {
									int orient = x;
									if(orient != 1) {
										System.out.println("Orientation of: " + picFile + " = " + orient);
									}
									switch(orient) {
									case 3: case 4:
										// rotate 180
										w.write(" style=\"-webkit-transform: rotate(");
										w.write("180");
										w.write("deg);\"");
										w.write("height=\"100px\"");
										heightSet = true;
										break;
									case 5: case 6:
										// rotate 90
										w.write("style=\"-webkit-transform: rotate(");
										w.write("90");
										w.write("deg);\"");
										w.write("width=\"100px\"");
										heightSet = true;
										break;
									case 7: case 8:
										// rotate 270
										w.write("style=\"-webkit-transform: rotate(");
										w.write("270");
										w.write("deg);\"");
										w.write("width=\"100px\"");
										heightSet = true;
										break;
									default:
										// don't rotate
										w.write("height=\"100px\"");
										heightSet = true;
										break;
									}

								}
							}
						}
					} catch (Exception aio) {
					}
				}
				// Reached when the metadata could not be read or carries no orientation tag.
				if(!heightSet) {
					w.write(" height=\"100px\"");
				}
				w.write("></div>");
			} else {

				String resourceName;

				// Audio attachments (names ending in amr or .caf) get the equaliser icon and
				// others the clip icon, blue for incoming and white for outgoing.
				if(pic.endsWith("amr") || pic.endsWith(".caf")) {
					if(m.incoming) {
						resourceName = "res/audio_eq_blue.png";
					}
					else {
						resourceName = "res/audio_eq_white.png";
					}
				}
				else {
					if(m.incoming) {
						resourceName = "res/clip_blue.png";
					}
					else {
						resourceName = "res/clip_white.png";
					}
				}
				
				
				
				// defaultThumbLocs caches one copied icon per resource for the whole render. A
				// failed copy falls back to nopreview.png and is not cached, so the next message
				// tries again.
				String defaultImageRelativePath = defaultThumbLocs.get(resourceName);
				if(defaultImageRelativePath == null) {
					FileOutputStream to = null;
					InputStream from = null;
					try {
						from = Util.class.getResourceAsStream(resourceName);
						File tempFile;
						// Exports copy the icon into the attachment folder; in-program pages put
						// it in the application directory and delete it at exit.
						if(copyImagesPath != null) {
							File path = new File(copyImagesPath);
							tempFile = File.createTempFile("default_attch", ".png", path);
							defaultImageRelativePath = copyImagesRelativePath + tempFile.getName();
						}
						else {
							tempFile = File.createTempFile("default_attch", ".png", PDB.decipherAppDirFile);
							tempFile.deleteOnExit();
							defaultImageRelativePath = tempFile.getName();
						}
						to = new FileOutputStream(tempFile);
						PDB.copyFileStreams(from, to);
						defaultThumbLocs.put(resourceName, defaultImageRelativePath);
					} catch (Exception ioe) {
						System.out.println(ioe);
						defaultImageRelativePath = "nopreview.png";
					} finally {
						if (from != null) {
							try {
								from.close();
							} catch (IOException e) {
							}
						}
						if (to != null) {
							try {
								to.close();
							} catch (IOException e) {
							}
						}
					}
				}

				w.write("<img src=\"");
				w.write(defaultImageRelativePath);
				w.write("\">");
				File picFile = new File(pic);
				// Caption such as (pdf - application/pdf): the extension, then either a not-found
				// note or the detected MIME type.
				w.write("<br/>(");
				String extension = FilenameUtils.getExtension(pic);
				boolean hasExtension = ((extension != null) && (extension.length() > 0));
				if (hasExtension) {
					w.write(extension);
				}
				if (!picFile.exists()) {
					if (hasExtension) {
						w.write(" - ");
					}
					w.write("attachment file not found.");
				} else {
					String type = MBDB.Record.detectMimeTypeWithFile(picFile);
					if (type != null) {
						if (hasExtension) {
							w.write(" - ");
						}
						w.write(type);
					}
				}
				w.write(")<br/>");
			}
		}
		w.write("</a>");
		if(amrHack != null && pic.endsWith("amr") && copyImagesPath != null) {
			// HTML 5 Tag for Audio FILE ...
			w.write("<audio controls> <source src=\"");
			w.write(amrHack);
			w.write("\" type=\"audio/mp3\"></audio>");
			amrHack = null;
		}
	}
	
	// GPS is read from a file of the same name in the application directory, and a link is written
	// only when coordinates are found.
	if(m.picture != null) {
		File f = new File(m.picture);
		f = new File(PDB.decipherAppDirFile, f.getName());
		if(f.exists()) {
			double[] gps = Util.getGPS(f);
			writeHTMLGPS(w, gps);
		}
	}
	if(m.message != null && !uselessText(m.message)) {
		w.write("<p class='msg-txt'>");
		
		// Only text that begins with http is linkified. It is HTML-escaped first, and single
		// quotes become &#39; because the generated href is delimited by single quotes.
		if(m.message.startsWith("http")) {
			Matcher matcher = urlPattern.matcher(StringEscapeUtils.escapeHtml4(m.message).replace("'", "&#39;"));
			w.write(matcher.replaceAll("<a href='$0'>$0</a>"));					
		}
		else {
			System.out.println("m.message: " + m.message);

			// Other text keeps its spacing: spaces become &#32; and each CRLF, CR or LF becomes
			// one <br/>. CRLF is listed first in the pattern so a Windows line end yields a single
			// break, turning a, CR, LF, b into a<br/>b.
			String honorSpaces = StringEscapeUtils.escapeHtml4(m.message);
			honorSpaces = honorSpaces.replaceAll(" ", "&#32;");
			honorSpaces = honorSpaces.replaceAll("\\r\\n|\\r|\\n", "<br/>");
			w.write(honorSpaces);
		}
		
		w.write("</p>");
	}
	
	// Send effects and balloon providers are named in notes after the text.
	if(m.expressive_send_style_id != null) {
		w.write("<p class='msg-txt'>");
		w.write("(sent with ");
		w.write(mapSendStyleToName(m.expressive_send_style_id));
		w.write(")");
		w.write("</p>");
	}
	if(m.balloon_bundle_id != null) {
		w.write("<p class='msg-txt'>");
		w.write("(sent with ");
		w.write(mapBalloonProviderToName(m.balloon_bundle_id));
		w.write(")");
		w.write("</p>");
	}
	w.write("</div>\n");
	w.write("</span>");

	// clear float
	w.write("<div class=\"clearit\" style=\"clear:both;\"></div>");
	return false;
}
	
	/**
	 * Names a send-effect id by its suffix within two known id families. Null returns "no effect";
	 * an unknown id, even one with a known prefix, falls through and is returned XML-escaped.
	 */
	public static String mapSendStyleToName(String styleID) {
		if(styleID == null) {
			return "no effect";
		}
		else if(styleID.startsWith("com.apple.MobileSMS.expressivesend.")) {

			if (styleID.endsWith("expressivesend.impact")) {
				return "Slam Effect";
			} else if (styleID.endsWith("expressivesend.gentle")) {
				return "Gentle Effect";
			} else if (styleID.endsWith("expressivesend.invisibleink")) {
				return "Invisible Ink";
			} else if (styleID.endsWith("expressivesend.loud")) {
				return "Loud Effect";
			}
		}
		else if(styleID.startsWith("com.apple.messages.effect.")) {
			if (styleID.endsWith("effect.CKHappyBirthdayEffect")) {
				return "Balloons";
			} else if (styleID.endsWith("effect.CKLasersEffect")) {
				return "Lasers";
			} else if (styleID.endsWith("effect.CKConfettiEffect")) {
				return "Confetti";
			} else if (styleID.endsWith("effect.CKShootingStarEffect")) {
				return "Shooting Star";
			} else if (styleID.endsWith("effect.CKFireworksEffect")) {
				return "Fireworks";
			} 
		}
		return Util.quoteXMLText(styleID);
	}
	
	/**
	 * Names a balloon provider. The activity match uses contains and the others exact equality;
	 * provider must not be null, and unknown ids come back XML-escaped.
	 */
	public static String mapBalloonProviderToName(String provider) {
		// unknown providers fall back to the escaped provider id
		if(provider.equals("com.apple.messages.URLBalloonProvider")) {
			return "URL";
		}
		else if(provider.equals("com.apple.Handwriting.HandwritingProvider")) {
			return "Handwriting";
		}
		else if(provider.equals("com.apple.DigitalTouchBalloonProvider")) {
			return "Digital Touch";
		}
		else if(provider.contains("com.apple.ActivityMessagesApp")) {
			return "Activity App";
		}
		
		return Util.quoteXMLText(provider);
	}
	
	/**
	 * Writes a map search link for the two values, joined as gps[0],gps[1]; the link has no text
	 * of its own. Null coordinates write nothing.
	 */
	public static void writeHTMLGPS(Writer w, double[] gps)
			throws IOException {
		if (gps != null) {
			w.write("<a href=\"https://maps.google.com/maps?q=");
			w.write(gps[0] + "," + gps[1]);
			w.write("\" title=\"Show GPS Coordinates for Photo\" class=\"exif-gps\">");
			w.write("</a>");
		}
	}

	/**
	 * Creates a Browser. An SWTError becomes a disk-space exception when the application data
	 * location has no free capacity, and is rethrown otherwise.
	 */
	protected static Browser getBrowser(Composite form) {
		try {
			return new Browser(form, SWT.NONE);
		}
		catch(SWTError e) {
			if(Util.getAppdataCapacity() == 0) {
				throw new CrashReporter.DiskSpaceException(e);
			}
			throw e;			
		}
	}
	
	/**
	 * Creates the message Browser and routes navigation by scheme: display is rewritten to file
	 * and opened externally; upgrade goes to handleUpgrade; http loads in place only for welcome
	 * pages and one widget URL prefix, is cancelled for addresses containing the blocked ad
	 * substring, and otherwise opens externally. Other schemes load normally.
	 */
	private Browser messageListExperiment(Composite form) {
		final Browser browser = getBrowser(form);
		browser.addLocationListener(new LocationAdapter() {
			@Override
			public void changing(LocationEvent event) {
				if(event.location.startsWith("display")) {
					event.doit = false;
					event.location = event.location.replaceFirst("display", "file");
					Util.openURLInBrowser(event.location);
				}
				else if(event.location.startsWith("upgrade")) {
					event.doit = false;
					handleUpgrade(event.location, browser, Splitter.this);
				}
				else if(event.location.startsWith("http")) {
					if(Util.isWelcomeURL(event.location) || event.location.startsWith("http://platform.twitter.com/widgets/tweet_button")){
						event.doit = true;
					}
					else {
						if(event.location.contains("doubleclick")) {
							// block these ads
							event.doit = false;
						}
						else {
							Util.openURLInBrowser(event.location);
							event.doit = false;
						}
					}
				}
			}
		});
		
		// After each page load, a pending search target is scrolled into view. execute returns
		// false when the script fails, as when the element is not on this page, and the script
		// then follows the nextref link; the next load repeats the check.
		browser.addProgressListener(new ProgressAdapter() {
			@Override
			public void completed(ProgressEvent event) {
				final String jumpee = _searchMessageID;
				if(jumpee != null) {
					boolean foundIt = myMessagesList.execute("document.getElementById('" + _searchMessageID + "').scrollIntoView();");
					if(foundIt) 
						_searchMessageID = null;
					else
						//Scroll to next page and try again
						myMessagesList.execute("window.location=document.getElementById('nextref').href");
				}
			}
		});
		return browser;
	}
	
	/**
	 * Falls back to /Volumes on the Mac when user.home is missing or empty.
	 */
	private static String getUserHome() {
		String retVal = System.getProperty("user.home");
		if((retVal == null || retVal.length() == 0) && Util.IS_MAC) {
			retVal =  "/Volumes";
		}
		
		return retVal;
		
	}
	
	/**
	 * Asks for a writable export folder, starting where the last one was chosen. Cancelling
	 * returns null; a non-writable choice shows a warning and asks again. The dialog's filter path
	 * is saved for next time.
	 */
	protected String getSavePath() {
		String filterPath = (String)Preferences.getPreferenceItem("saveLocation", getUserHome());
		String message = res.getString("SAVE_FOLDER_MESSAGE");
		String path = null;
		while (true) {
			DirectoryDialog dialog = new DirectoryDialog(myWindow);
			dialog.setFilterPath(filterPath);
			dialog.setMessage(message);
			path = dialog.open();
			if (path == null)
				return null;
			File f = new File(path);
			if (f.canWrite()) {
				if(dialog.getFilterPath() != null) {
					//Ignore a null filter path
					Preferences.setPreferenceItem("saveLocation", dialog.getFilterPath());
				}
				return path;
			}
			MessageBox messageBox = new MessageBox(myWindow, SWT.ICON_WARNING | SWT.OK);
			messageBox.setText(res.getString("PERM_ERR_TITLE"));
			messageBox.setMessage(res.getString("PERM_ERR_MSG"));
			messageBox.open();
		}
	}

	/**
	 * Enablement rule for a menu entry, given the device and conversation selections at the moment
	 * the menu is shown.
	 */
	public interface IMenuItemDesc {
		public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name);
	}

  /**
   * Exports one HTML conversation into saveDir/<name>/, with attachments in the attachment
   * subfolder and the page as <name>.html. The name is "<from> <conjunction> <to>", each part
   * sanitized, blank parts replaced by unknown, cut to 250 characters. Returns false when the
   * folder cannot be created.
   */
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
    // Trimming applies only when the untrimmed folder does not already exist.
    if (!new File(savePath).exists()) 
      savePath = savePath.trim();
    String saveAttachPath = savePath + File.separator + getExportAttachmentFolder();
    String relativeAttachPath = getExportAttachmentFolder();
    File savePathFile = new File(saveAttachPath);
    // A mkdirs failure shows a dialog synchronously on the UI thread and returns false, which
    // stops the export loop.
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
    // Existing files are kept: the name tried is name.html, then name___1.html, name___2.html and
    // so on.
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
  
  /**
   * More than two keys collapse to a count, so three keys give "3 Merged Contacts"; otherwise the
   * contacts' names are used.
   */
  private String getSaveToPart(String did, String[] rawOtherContacts) {
    if (rawOtherContacts.length > 2) {
      return rawOtherContacts.length + " Merged Contacts";
    } else {
      return getNames(did, rawOtherContacts, true);
    }
  }
  
  /**
   * Writes the plain-text conversation to <name>.txt in saveDir, creating the folder when missing
   * and adding a ___n suffix when the name is taken; the file is UTF-8 with a byte order mark.
   */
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
  /**
   * Writes the conversation as CSV to <name>.csv, with a ___n suffix when the name is taken; the
   * writer is closed even when writing fails.
   */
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
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(toWriteTo), StandardCharsets.UTF_8));
      try {
        writeCSVWithMessages(messages, from, rawOtherContacts, writer, realUDID);
      } finally {
        writer.close();
      }
    } catch (Exception e) { throw new RuntimeException(e); }
    
	  if (_shouldRevealExport) {
        inMainThread2(new Runnable() {
            public void run() { Util.revealFile(toOpen.getAbsolutePath()); } }, 
          new Composite[0]);
	  }
  }
  
  /**
   * A header row, then one row per message. Trial devices get rows for the first four messages
   * only, though the iterator is still read to the end. Values go through Util.escapeCSV except
   * the service and account columns.
   */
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
      // Incoming group messages: the name becomes "<sender> of <group>" when the group has a name,
      // and the number column "<sender key> of <group key>".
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
	
  /**
   * Exports a PDF: an XML temporary file from getXSLFOWithMessages is turned into <name>.pdf, with
   * an _n suffix when taken (unlike the ___n used for HTML), and the temporary file is deleted
   * afterwards.
   */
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
  
  /**
   * The device's stored number, or an empty string when the id, its info or the number is missing.
   */
  public String getDevicePhoneNumber(Object did) {
    if (did == null) return "";
    HashMap info = (HashMap)deviceInfoTable.get(did);
    if (info == null) return "";
    String phoneNum = (String)info.get("number");
    if (phoneNum == null) return "";
    return phoneNum;
  }
  
  /**
   * Contact name resolved against the selected device, or device id "0" with no selection; a null
   * number gives an empty string.
   */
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
  
  
    /**
     * Builds a case-insensitive match for any whitespace-separated word of the filter text, each
     * quoted so regex characters stay literal; a key matches when its name with number contains
     * one of the words. For "ann 555" the pattern is \Qann\E|\Q555\E. Null or blank text returns
     * null, meaning no filter.
     */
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
  
  /**
   * Alphabetical conversation order: single conversations before group ones and, within each,
   * names beginning with a digit after the others.
   */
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
        // When either name is empty the usual comparison is reversed, putting the empty one last:
        // "" against "Bob" compares negative and becomes positive.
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

  /**
   * Group conversation keys join their members with '|'.
   */
  public static boolean isGroupConvo(String key) {
    return key != null && key.indexOf('|') >= 0;
  }

  /**
   * Makes a string usable as a file name: letters, digits and '-' stay, each run of other
   * characters becomes one '_', and the result is cut to 75 characters. For example "Mom's phone
   * (2)" becomes Mom_s_phone_2_. Null gives an empty string.
   */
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
	
	/**
	 * Builds the toolbar left to right in this order, with 8-pixel gaps between groups.
	 */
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

	/**
	 * Creates a drop-down button and its menu from descriptors. With no descriptors the button is
	 * still added but null is returned. Arrow and body clicks (detail 0 is SWT.NONE) both show the
	 * menu below the button.
	 */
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
	/**
	 * Builds a menu from descriptors, recursing for cascades: the root is a pop-up and submenus
	 * are drop-downs on the same shell. Each time a menu is shown, its items' enabled states are
	 * recomputed from shouldBeEnabled with the current selections.
	 */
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
			// Applies the accelerator to separators and cascades too; 0 clears it.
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

  /**
   * Builds the preferences menu: device-list toggles, program-specific options, PDF and style
   * options in the text-message build, font submenus, custom backup locations and proxy settings.
   * It also installs a display-wide key filter for the font shortcuts.
   */
  protected void setupPrefrencesButton(final ToolBar bar) {
    //1) Show empty devices
    final SelectionAdapter toggleHideDevices = new SelectionAdapter() {
      @Override public void widgetSelected(SelectionEvent e) {
        // Flips the stored value (default true) and rebuilds the device list, which depends on
        // whether empty devices are hidden.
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
          // Alt with '+' or '-' changes the left pane's font by 2 points.
          if(e.character == '+') guiFontInc.action.widgetSelected(null); else if(e.character == '-') guiFontDec.action.widgetSelected(null); 
        }
        // Command on the Mac, Control elsewhere, with '+' or '-' changes the conversation font.
        if((e.stateMask & commandKey) == commandKey) {
          if(e.character == '+') convoFontInc.action.widgetSelected(null); else if(e.character == '-') convoFontDec.action.widgetSelected(null);
        }
      }
    });

    //4) Look for backup in other location option, clear locations option
    final MenuItemDesc[] customBackupLocMenus = setupCustomBackupLocMenuItems();
    // setupCustomBackupLocMenuItems returns the add item first and the clear item second.
    final MenuItemDesc addCustomBackupLocMenu = customBackupLocMenus[0];
    final MenuItemDesc clearCustomBackupLocMenu = customBackupLocMenus[1];

    ArrayList<MenuItemDesc> menuItems = new ArrayList<MenuItemDesc>(7);
    menuItems.add(hideEmpty);
    menuItems.add(skipRead);
    ArrayList<MenuItemDesc> programSpecific = this.programSpecificPrefs();
    for(MenuItemDesc pref : programSpecific) {
      menuItems.add(pref);
    }

    menuItems.add(new MenuItemSeparator());
    // These PDF and styling items exist only in the text-message build of the program.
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

  /** The preference menu items that add a backup location and that clear the added ones */
  protected MenuItemDesc[] setupCustomBackupLocMenuItems() {
    // Adds a backup folder: remembers where the dialog started, appends the chosen folder to the
    // cbLocations list, saves it and tells the user.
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
    // Replaces the stored list with an empty one, leaving only the default backup folders to be
    // searched.
    final SelectionAdapter clearCustomBackupLoc = new SelectionAdapter() {
      @Override public void widgetSelected(SelectionEvent e) {
        ArrayList<String> additionalLocs = new ArrayList<String>();
        Preferences.setPreferenceItem("cbLocations", additionalLocs);
        Main.dialogIt("You custom backup locations have been cleared! Future launches of the program will search only the default iTunes backup location.", "Cleared", myWindow.getDisplay(), myWindow);        
      }        
    };
    final MenuItemDesc clearCustomBackupLocMenu = new MenuItemDesc("Clear Custom Backup Locations", clearCustomBackupLoc, null);

    return new MenuItemDesc[] { addCustomBackupLocMenu, clearCustomBackupLocMenu };
  }

  protected MenuItemDesc setupProxyMenuItem() {
    final SelectionAdapter setupProxyAdapter = new SelectionAdapter() {
      @Override public void widgetSelected(SelectionEvent e) {
        Registration.setupProxy(myWindow);
      }
    };

    return new MenuItemDesc("Proxy Settings...", setupProxyAdapter, null);
  }

  /**
   * Options specific to this program: All Contacts, image previews, date display, viewed and
   * delivered times, names on every message, and on the Mac the import toggles.
   */
  protected ArrayList<MenuItemDesc> programSpecificPrefs() {
    ArrayList<MenuItemDesc> retVal = new ArrayList<MenuItemDesc>();
    
    //1) show the "All Contacts" option; clears the current selection when toggled
    MenuItemDesc showAllContactDesc = makeSimpleCheckPreference("tmAllContacts", false, "Show \"All Contacts\" Option");
    final MenuItemDesc showAllContactsMenu = showAllContactDesc;
    showAllContactDesc.action = new SelectionAdapter() {
      // The field initializer runs while the adapter is constructed, before the assignment above
      // completes, so it captures the original toggle; the wrapper clears every selection and then
      // runs that toggle.
      private final SelectionListener toggleAdapter = showAllContactsMenu.action;
      @Override public void widgetSelected(SelectionEvent e) {
        unselectEverything();
        toggleAdapter.widgetSelected(e);
      }
    };
    retVal.add(showAllContactDesc);
    
    //a toggle for using large image previews
    final SelectionAdapter toggleFullImageThumbs = new SelectionAdapter() {
      // Flips the big-thumbnail preference and its check mark; the conversation is not rendered
      // again, so the change shows on the next render.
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
  protected MenuItemDesc makeSimpleCheckPreference(final String preferenceKey, final boolean initialValue, String menuText) {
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


  /**
   * Paper sizes. toString gives the radio item labels that makePDFPaperChoice compares, and
   * getXSLFOWithMessages writes a tag for A4 and Legal while Letter writes none.
   */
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

  /**
   * Radio submenu with one item per paper size, the stored one selected. SWT sends selection
   * events to both the item losing selection and the item gaining it, so the listener acts only
   * when its item is now selected.
   */
  protected MenuItemDesc makePDFPaperChoice(final String preferenceKey, String menuText) {
    ArrayList<MenuItemDesc> submenuChoices = new ArrayList<MenuItemDesc>();

    // The enum value itself is stored in preferences; LETTER applies when nothing is stored.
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
    // Returns false when the preferences button has not been built.
    if(myPrefButton != null) {
      Event fakeEvent = new Event();
      fakeEvent.detail = SWT.ARROW;
      myPrefButton.notifyListeners(SWT.Selection, fakeEvent);
      return true;
    }
    return false;
  }
  
  /**
   * Left-pane font item. A size change adds or removes 2 points, reset gives 12, and a result of 0
   * or less falls back to 12: from 2 points, decreasing gives 0 and so 12. The new font is saved
   * and set on both tables before the old one is disposed. The item is enabled only for a
   * registered program.
   */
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

  /**
   * Conversation font item: 2 points up or down, reset to 10, and a result of 0 or less falls back
   * to 10 (from 2, decreasing gives 10). The size is saved and the selected conversations are
   * rendered again, since each page's CSS carries it.
   */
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

	/**
	 * SashForm weights for the three panes, splitting the width 30:30:40.
	 */
	private static final int SASH_WEIGHT_DEVICE_LIST = 30;
	private static final int SASH_WEIGHT_CONVO_LIST = 30;
	private static final int SASH_WEIGHT_MESSAGE_LIST = 40;

	/**
	 * Sets up the delete toolbar button and its menu
	 */
	protected void setupDeleteButton(ToolBar intoToolbar) {
		// DELETE SUBMENU: delete current conversation, delete entire device,
		// undelete all, purge from database
		SelectionAdapter deleteCurrent = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Deletes every selected conversation of the selected device through
				// pdb.deleteThread, then lists the device again. The device id must parse as a
				// long.
				TableItem[] backups = myBackupsList.getSelection();
				TableItem[] items = myConvosList.getSelection();
				if (backups.length == 0 || items.length==0) {
				} else {
					String did = (String) backups[0].getData();
					long didLong=Long.parseLong(did);
					for(TableItem selectedConvoItem:items){
						String number = (String) selectedConvoItem.getData();
						try {
							pdb.deleteThread(didLong, number);
						} catch(Exception ex) {
							throw new RuntimeException(ex);
						}
					}
					if (backups.length > 0) {
						updateWithChosenDevice((String) backups[0].getData());
					} else {
						updateWithChosenDevice(null);
					}
				}
			}
		};
		SelectionAdapter deleteAllDevice = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem[] backups = myBackupsList.getSelection();
				// The row count is read before unselectEverything empties the table; the keys come
				// from sortedRecipients, which clearing leaves in place.
				TableItem[] items = myConvosList.getItems();
				if (backups.length == 0) {
				} else {
					String did = (String) backups[0].getData();
					long didLong=Long.parseLong(did);
					unselectEverything();
					myBackupsList.setItemCount(0);
					for (int i = 0; i < items.length; i++) {
						String number = (String) sortedRecipients.get(i);
						try {
							pdb.deleteThread(didLong, number);
						} catch(Exception ex) {
							throw new RuntimeException(ex);
						}
					}
					// The id is removed from the list directly, so the device's row disappears
					// without reloading the database.
					sortedDevices.remove(did);
					myBackupsList.setItemCount(sortedDevices.size());
					updateWithChosenDevice(null);
				}
			}
		};
		// Undelete restores deleted threads in the database and rebuilds the dictionary and device
		// list; this is what keeps deleting reversible until a purge.
		SelectionAdapter undeleteAll = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// unselected/remove current messages
				try {
					unselectEverything();
					myBackupsList.setItemCount(0);
					pdb.undeleteDeleted();
					refreshAllFromPDB();
					myBackupsList.setItemCount(sortedDevices.size());
				} catch(Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		};
		SelectionAdapter purgeAll = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The purge runs on a worker thread with progress and status text, then closes the
				// dialog and reports back on the UI thread.
				final Shell loading=Main.dialogIt("Deleting Messages...","Deleting Messages",null,null,myWindow,true,false);             
				final ProgressBar pb = Main.fetchPBFromLoading(loading);
				final Text text = Main.fetchTextFromLoading(loading);
				Thread deleteThread = new Thread(new Runnable() {
					public void run() {
						try{
							MessagesDict.purgeDeleted(text,pb);
							myWindow.getDisplay().asyncExec(new Runnable() {
								public void run() {
									closeDisposeDialog(loading);   
									Main.dialogIt("All hidden messages have been deleted.\nPlease note that these messages will be read back in by "+Util.getProductName()+" if they are still in your iPhone backups.",
										"Deleted Hidden Messages",myWindow.getDisplay(),null,myWindow);	
								}
							});
						} catch(Exception ex) {
							throw new RuntimeException(ex);
						}
					}
				});
				deleteThread.start();
			}
		}; 
		// Current-conversation delete needs a conversation selected; device delete needs a device.
		MenuItemDesc hideCurrent = new MenuItemDesc(res.getString("TOOLBAR_DELETE_TEXT") + ' '
				+ res.getString("TOOLBAR_CURR_CONVO"), deleteCurrent, null) {
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				return name!=null && name.length>0;
			}
		};
		MenuItemDesc hideAll = new MenuItemDesc(res.getString("TOOLBAR_DELETE_TEXT") + ' '
				+ res.getString("TOOLBAR_ENTIRE_DEVICE"), deleteAllDevice, null) {
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				return backup!=null && backup.length>0;
			}
		};
		MenuItemDesc unhideAll = new MenuItemDesc(res.getString("TOOLBAR_UNDELETE_TEXT") + ' '
				+ res.getString("TOOLBAR_ALL_DEVICES"), undeleteAll, null) {
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				return true;
			}
		};
		MenuItemDesc sep = new MenuItemSeparator(); 
		MenuItemDesc purgeDB = new MenuItemDesc("Delete All Hidden Messages", purgeAll, null) {
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				return true;
			}
		};
		addToolbarButtonWithMenu(res.getString("TOOLBAR_DELETE_TEXT"), res.getString("TOOLBAR_DELETE_IMAGE"),
				intoToolbar, true, new MenuItemDesc[]{hideCurrent, hideAll, unhideAll, sep, purgeDB});
	}

	/** Creates an export menu item for the given set and kind */
	private MenuItemDesc setupExportItem(final String set, String kind) {
		return setupExportItem(set, kind, false);
	}
	/** Creates an export menu item for the given set and kind, optionally asking for a date range */
	private MenuItemDesc setupExportItem(final String set, final String kind, final boolean withDates) {
		// Export item action: clears any previous date range, optionally asks for one with a dual
		// date picker, and runs doActionForSet once dates are chosen.
		SelectionAdapter action = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				startDate = null;
				endDate = null;
				if(withDates) {
					DatePickerUtil.presentDualRangePicker(new DatePickerUtil.DualRangePickerHandler() {
						public void datesSelected(Calendar sDate, Calendar eDate) {
							startDate = sDate;
							endDate = eDate;
							doActionForSet(set, kind);
						}
					}, myWindow);
				} else {
					doActionForSet(set, kind);
				}
			}
		};
		String description;
		if(kind.equals("TOOLBAR_SAVE_TEXT")) {
			description = getExportContentsString();
		} else if(kind.equals("TOOLBAR_SAVEASTEXT")) {
			description = "Text Only";
		} else if(kind.equals("TOOLBAR_SAVEASDOCX")) {
			description = "Microsoft Word";
		} else if(kind.equals("TOOLBAR_SAVEASPDF")) {
			description = "PDF";
		} else if(kind.equals("TOOLBAR_SAVEPDFMONTH")) {
			description = "Monthly Message Count Summary";
		} else if(kind.equals("TOOLBAR_SAVEPDFDAY")) {
			description = "Daily Message Count Summary";
		} else {
			description = "CSV";
		}
		// The label names the format, with " (Date Range)" appended for date-limited items;
		// enablement depends on the set.
		if(withDates)
			description += " (Date Range)";
		return new MenuItemDesc(description, action, null) {
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				if(set.equals("TOOLBAR_CURR_CONVO"))
					return name!=null && name.length>0;
				else if(set.equals("TOOLBAR_CHECKED_CONVO"))
					return anyCheckedConvos();	
				else
					return backup!=null && backup.length>0;
			}
		};
	}	

	protected String getExportContentsString() {
		return "Text, Photos, and Attachments";
	}

	protected String getExportAttachmentFolder() {
		return "Attachments";
	}

	/**
	 * Save button with two submenus; textOption gives every format, otherwise only HTML.
	 */
	protected void setupExportButton(ToolBar intoToolbar, boolean textOption) {
		// EXPORT SUBMENU: save entire device, save current conversation
		MenuItemDesc deviceAsText = setupExportItem("TOOLBAR_ENTIRE_DEVICE", "TOOLBAR_SAVEASTEXT");
		MenuItemDesc deviceAsHTML = setupExportItem("TOOLBAR_ENTIRE_DEVICE", "TOOLBAR_SAVE_TEXT");
		MenuItemDesc deviceAsCSV = setupExportItem("TOOLBAR_ENTIRE_DEVICE", "TOOLBAR_SAVEASCSV");
		MenuItemDesc deviceAsPDF = setupExportItem("TOOLBAR_ENTIRE_DEVICE", "TOOLBAR_SAVEASPDF");

		MenuItemDesc currentAsText = setupExportItem("TOOLBAR_CURR_CONVO", "TOOLBAR_SAVEASTEXT");
		MenuItemDesc currentAsHTML = setupExportItem("TOOLBAR_CURR_CONVO", "TOOLBAR_SAVE_TEXT");
		MenuItemDesc currentAsPDF = setupExportItem("TOOLBAR_CURR_CONVO", "TOOLBAR_SAVEASPDF");
		MenuItemDesc currentAsCSV = setupExportItem("TOOLBAR_CURR_CONVO", "TOOLBAR_SAVEASCSV");
		setupExportItem("TOOLBAR_CURR_CONVO", "TOOLBAR_SAVEASDOCX");
		MenuItemDesc currentRangeAsHTML = setupExportItem("TOOLBAR_CURR_CONVO", "TOOLBAR_SAVE_TEXT", true);
		MenuItemDesc currentRangeAsPDF = setupExportItem("TOOLBAR_CURR_CONVO", "TOOLBAR_SAVEASPDF", true);
		MenuItemDesc currentAsTotalsMonth = setupExportItem("TOOLBAR_CURR_CONVO", "TOOLBAR_SAVEPDFMONTH");
		MenuItemDesc currentRangeAsTotalsMonth = setupExportItem("TOOLBAR_CURR_CONVO", "TOOLBAR_SAVEPDFMONTH",true);
		MenuItemDesc currentAsTotalsDay = setupExportItem("TOOLBAR_CURR_CONVO", "TOOLBAR_SAVEPDFDAY");
		MenuItemDesc currentRangeAsTotalsDay = setupExportItem("TOOLBAR_CURR_CONVO", "TOOLBAR_SAVEPDFDAY",true);

		String saveAllDevice = res.getString("TOOLBAR_SAVE_TEXT") + " " + res.getString("TOOLBAR_ENTIRE_DEVICE");

		MenuItemDesc[] submenu;
		if(textOption) {
			submenu = new MenuItemDesc[]{deviceAsPDF, deviceAsHTML, deviceAsText, deviceAsCSV};
		} else {
			submenu = new MenuItemDesc[]{deviceAsHTML};
		}
		MenuItemDesc onDevice = new MenuItemDesc(saveAllDevice, null, submenu) {
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				return backup!=null && backup.length>0;
			}
		};

		String saveCurr = res.getString("TOOLBAR_SAVE_TEXT") + " " + res.getString("TOOLBAR_CURR_CONVO");

		if(textOption) {
			submenu = new MenuItemDesc[]{currentAsPDF, currentRangeAsPDF,
				currentAsHTML, currentRangeAsHTML, currentAsText,
				currentAsCSV,  
				new MenuItemSeparator(), 
				currentAsTotalsMonth, currentRangeAsTotalsMonth,
				currentAsTotalsDay, currentRangeAsTotalsDay};  
		} else {
			submenu = new MenuItemDesc[]{currentAsHTML};
		}
		MenuItemDesc currConvo = new MenuItemDesc(saveCurr, null, submenu) {
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {			
				return name!=null && name.length>0;
			}
		};


		addToolbarButtonWithMenu(res.getString("TOOLBAR_SAVE_TEXT"), res.getString("TOOLBAR_SAVE_IMAGE"), intoToolbar,
				false,
				new MenuItemDesc[]{currConvo, onDevice});
	}

	/**
	 * Sets up custom drawing of list items (image and text) on version 7 and
	 * the right-click menu for activating and renaming devices
	 */
	protected void version7BackupsList() {
		// Custom drawing applies from version 7.0.0 on non-Mac systems; the right-click activate
		// and rename menu is added when Util.WILL_UPDATE_TO_7 is set.
		if(Util.isAtLeastVersion("7.0.0"))
		{
			Listener  paintListener = new Listener() {
				public void handleEvent(Event event) {
					switch (event.type) {
					case SWT.MeasureItem: {
						TableItem item = (TableItem) event.item;
						String text = item.getText(event.index);
						Image img = item.getImage(event.index);	           		
						Point size = event.gc.textExtent(text);
						// The measured width is the text width plus the image width, and the
						// height is at least the text height.
						event.width = size.x+(img==null?0:img.getBounds().width);
						event.height = Math.max(event.height, size.y);
						break;
					}
					case SWT.PaintItem: {
						TableItem item = (TableItem) event.item;
						String text = item.getText(event.index);
						Image img = item.getImage(event.index);
						Point size = event.gc.textExtent(text);
						// Text and image are centred vertically: a 40-pixel row with 16-pixel text
						// gives an offset of 12.
						int offsetText = Math.max(0, (event.height - size.y) / 2);
						int offsetImg = Math.max(0, (event.height - img.getBounds().height) / 2);

						event.gc.drawImage(img, event.x, event.y+offsetImg);

						event.gc.drawText(text, event.x+img.getBounds().width, event.y + offsetText, true);
						break;
					}
					case SWT.EraseItem: {
						// the foreground is drawn in PaintItem
						event.detail &= ~SWT.FOREGROUND;
						break;
					}
					}
				}
			};  


			if(!Util.IS_MAC) {
				myBackupsList.addListener(SWT.MeasureItem, paintListener);
				myBackupsList.addListener(SWT.PaintItem, paintListener);
				myBackupsList.addListener(SWT.EraseItem, paintListener);
				if(myConvosList!=null) {
					myConvosList.addListener(SWT.MeasureItem, paintListener);
					myConvosList.addListener(SWT.PaintItem, paintListener);
					myConvosList.addListener(SWT.EraseItem, paintListener);
				}
			}
		}

		if(Util.WILL_UPDATE_TO_7) {
			final Menu activateMenu = new Menu(myBackupsList); 
			
			// The menu is rebuilt each time it opens, so it describes the row selected at that
			// moment.
			activateMenu.addMenuListener(new MenuAdapter() {
				public void menuShown(MenuEvent e) {
					MenuItem [] items = activateMenu.getItems ();
					int i;
					for (i = 0; i < items.length; i++) items[i].dispose();
					TableItem[] selectedBackups = myBackupsList.getSelection();
					// With no selected row the menu only explains how to use it.
					if(selectedBackups.length<=0) {
						MenuItem newItem = new MenuItem (activateMenu, SWT.NONE);
						newItem.setText("Please right-click on an device to activate it");
					} else {
						TableItem item = selectedBackups[0];			

						MenuItem newItem = new MenuItem (activateMenu, SWT.NONE);

						Object did=item.getData();
						if(did==null) {
							newItem.setText("Unable to activate unknown device");
							return;
						}
						final HashMap info = (HashMap)deviceInfoTable.get(did);
						if(info==null) {
							newItem.setText("Unable to activate unknown device");
							return;
						}
						final String name = (String)(info.get("name"));
						final String type = (String) info.get("type");
						final String udid = (String) info.get("udid");
						if(udid==null || udid.length()==0) {
							newItem.setText("Unable to activate device without udid, please email us!");
						}
						// Trial devices get an Activate item; registered ones a thank-you line
						// instead.
						if(Registration.isTrialForUDID(udid)) {
							newItem.setText("Activate " + name);
							newItem.addSelectionListener(new SelectionAdapter() {
								public void widgetSelected(SelectionEvent e) {        				        			
									// Registration is attempted with a label of name plus type; on
									// success reload refreshes the icons and buttons.
									if(Registration.registerUDID(udid,name + " " + type,myWindow,Splitter.this)) {
										reload();//refresh display
									}
								}
							});
						} else {
							newItem.setText(name+" is already activated, thank you!");
						}
						
						// Renaming is offered in the text-message and voicemail builds when the
						// device has a UDID.
						if(udid!=null && (Kind.softwareKind==Kind.SoftwareKind.TEXTMESSAGE||Kind.softwareKind==Kind.SoftwareKind.VOICEMAIL)) {							
			        		MenuItem renameMenuChoice = new MenuItem (activateMenu, SWT.NONE);
			        		renameMenuChoice.setText("Rename Device");
			        		renameMenuChoice.addSelectionListener(new SelectionAdapter() { 
			        			public void widgetSelected(SelectionEvent se) {
			        				// The Swing input dialog runs on its own thread so the SWT
			        				// thread is not blocked; the rename is then applied on the UI
			        				// thread.
			        				Thread renameThread = new Thread(new Runnable() {
			        					public void run() {			        					
			        						final String newName = JOptionPane.showInputDialog("What would you like to name this device?", name);
			        						if(newName == null) return;
			        						inMainThread2(new Runnable() {
			        							public void run() {
			        								info.put("name", newName);
			        								MessagesDict.renameDevice(udid, newName);
			        								Splitter.this.reload();
			        							}
			        						}, new Composite[0]);
			        					}
			        				});
			        				renameThread.start();
			        			}        			
			        		});  
						}
					}				
				}
			});
			myBackupsList.setMenu(activateMenu);
		}        	
	}

	/**
	 * Shows the conversations of the chosen device
	 */
	protected void selectLeftColumn(Object o) {
		// Hook for subclasses; here it shows the chosen device's conversations.
		updateWithChosenDevice((String) o);
	}

	protected void setupLeftColumnListener() {
		// When a device is chosen, its conversations are shown
		myBackupsList.addSelectionListener(new SelectionAdapter() {
			// The previous selection, used to ignore a right-button reselection of the same row.
			private TableItem currSelection = null;

			@Override
			public void widgetSelected(SelectionEvent event) {
				TableItem prevSelection = currSelection;
				TableItem selectedDevice = (TableItem) event.item;
				currSelection = selectedDevice;

				if (selectedDevice == null) {
					updateWithChosenDevice(null);
				} else {
					if (selectedDevice.isDisposed()) {
						return; // widgetSelected is received after being
						// disposed?
					}
					// 0x200000: right mouse button held
					if ((event.stateMask & 0x200000) != 0 && selectedDevice == prevSelection) {
						return; // already selected
					}
					if (selectedDevice.isDisposed()) {
						return;
					}
					selectLeftColumn(selectedDevice.getData()); 
				}
			}
		});      	
	}

	/**
	 * Sets up the 3 columns: devices, conversations and messages.
	 */
	protected void setupForm(final SashForm form) {
		// The device table comes first, in single-select mode; its SetData handler fills rows from
		// sortedDevices.
		myBackupsList = addColumn(form, res.getString("DEVICE_COLUMN_HEADER"), new Listener() {
			public void handleEvent(Event event) {
				TableItem item = (TableItem) event.item;
				int index = myBackupsList.indexOf(item);
				if (index < 0) return; // GTK asks for rows while the table is being cleared
				mapBackupToTableItem(item, index);
			}
		},false);

		setupLeftColumnListener();

		addBackupsListTooltips();


		myConvosList = addColumn(form, res.getString("CONVO_COLUMN_HEADER"), new Listener() {
			public void handleEvent(Event event) {
				TableItem item = (TableItem) event.item;
				int index = myConvosList.indexOf(item);
				if (index < 0) return; // GTK asks for rows while the table is being cleared
				mapConvoToTableItem(item, index);
			}
		},true);

		// Called after both tables exist, since it may attach listeners to each of them.
		version7BackupsList();

		// Renders the chosen conversations, skipping the event when the selection holds the same
		// items in the same order as last time.
		myConvosList.addSelectionListener(new SelectionAdapter() {
			TableItem[] currSelections = null;

			@Override
			public void widgetSelected(SelectionEvent event) {
				TableItem[] selections = myConvosList.getSelection();
				if(currSelections!=null && currSelections.length==selections.length) {
					boolean same=true;
					for(int i=0;i<selections.length;i++) {
						if(currSelections[i]!=selections[i]) {
							same=false;
							break;
						}
					}
					if(same) return; //already selected
				}

				currSelections = selections;
				String[] names = mapTableSelectionsToDataStrings(myConvosList);
				System.out.println("names: "+names+"names.length"+names.length); 
				for(String name:names){
					System.out.println(name);
				}
				if (names.length>0) {
					updateWithChosenRecipients(names);
				} else {
					updateWithChosenRecipients(null);
				}           		
			}
		});     

		// Created last, so the Browser is the third pane of the SashForm.
		myMessagesList = messageListExperiment(form);     

		form.setWeights(new int[]{SASH_WEIGHT_DEVICE_LIST, SASH_WEIGHT_CONVO_LIST, SASH_WEIGHT_MESSAGE_LIST});
	}

// This file shows part of the class Splitter. This part holds the private dialog launchers for the
// prebuilt text and image searches, and the helpers that build their search definitions.
// Members used here, declared in other parts:
//   private SearchUIDef makeImageSearchUIDef(Shell onTopOf, Display parent, String warningLabel, String gaTag)
//   private void showPrebuiltSearchDialog(Shell onTopOf, Display parent, String searchWindowTitle, SearchUIDef uiDef)

	/**
	 * Collects the pieces that change when constructing a new search UI, so
	 * that the main work of running a search and displaying results can be
	 * reused.
	 */
	private interface SearchUIDef {

		/**
		 * Search dialog flow: makeSearchControl builds the input,
		 * addSearchControlSelectionListener links it to the results browser, and triggerSearch
		 * fills the browser. needsRefresh asks the browser's completed listener to refresh once
		 * after new results load.
		 */
		boolean getNeedsRefresh();

		void setNeedsRefresh(boolean needsRefresh);

		Widget makeSearchControl(Shell searchWindow);

		void addSearchControlSelectionListener(Widget searchControl, Browser browser);

		void triggerSearch();

		boolean shouldAddIdeaButton();
	}

	/**
	 * Free search over every device, with no explanation label and no preset text; it waits for
	 * the user to press Enter.
	 */
	private void showPrebuiltTextSearchDialog(Shell onTopOf, Display parent) {
		SearchUIDef uiDef = makeTextSearchUIDef(onTopOf, parent, null,
				"search");
		showPrebuiltSearchDialog(onTopOf, parent, "Search All...", uiDef);
	}

	/**
	 * Recent images: an explanation label, a calendar input and an immediate search from the
	 * default start date.
	 */
	private void showPrebuiltImageSearchDialog(Shell onTopOf, Display parent) {
		String label = "This shows the recent images sent and received on the currently-selected device. Use the calendar below to select the date you'd like to begin the recent image search from.";

		SearchUIDef uiDef = makeImageSearchUIDef(onTopOf, parent, label,
				"recent-images");

		showPrebuiltSearchDialog(onTopOf, parent, "Recent Images", uiDef);

		uiDef.triggerSearch();
	}

	/**
	 * Prebuilt keyword search: a preset query and explanation, results limited to the selected
	 * device, searched at once on opening. The bullying, depression and profanity searches below
	 * follow the same pattern.
	 */
	private void showPrebuiltSextingSearchDialog(Shell onTopOf, Display parent) {
		String defaultText = "nifoc OR pir OR cu46 OR 53x OR iwsn OR gnoc OR \"cid\" OR \"pos\" OR sugarpic OR kotl OR *mirl OR pron OR porn OR tdtm OR \"^8\" OR cd9 OR ipn OR lh6 OR \"wttp\" OR \"kpc\" OR gypo OR \"dum\" OR fyeo OR pics OR naked OR nude OR \"(.)\" OR sex* OR fuck OR dtf OR \"^9\" OR \"^99\" OR cockup OR trollop OR plonker OR scrubber OR jizz OR jouir";
		String label = "Decipher TextMessage searches for a common set of words associated with sexting. This may not be an exhaustive list. A search result does not necessarily imply sexting. Click on a message to view it in context.";

		SearchUIDef uiDef = makeTextSearchUIDef(onTopOf, parent, defaultText,
				label, true, "sexting");

		showPrebuiltSearchDialog(onTopOf, parent, "Sexting Search", uiDef);

		uiDef.triggerSearch();
	}

	private void showPrebuiltBullyingSearchDialog(Shell onTopOf, Display parent) {
		String defaultText = "loser OR freak OR emo OR whale OR pig OR fat OR slut OR whore OR poser OR wannabe OR die OR waste OR \"stay away\" OR kill OR \"where you live\" OR \"you better not\" OR \"you best not\" OR fight OR gay OR darkie OR coon OR sambo OR wop OR dago OR guinea OR mick OR kraut OR wetback OR spic OR chink OR slope OR zipperhead OR jap OR hook OR \"dune coon\" OR raghead OR dothead OR redskin OR featherhead OR eejit OR nutter OR skanky OR skank OR blint OR trollop OR git OR pillock OR wazzack OR pikey OR gypsy OR berk OR \"cad\" OR dickhead OR tosser OR abruti OR debile OR imbecile OR putain OR salope";
		String label = "Decipher TextMessage searches for a common set of words associated "
				+ "with bullying. This may not be an exhaustive list. "
				+ "A search result does not necessarily imply bullying. "
				+ "Click a message to view it in context.";

		SearchUIDef uiDef = makeTextSearchUIDef(onTopOf, parent, defaultText,
				label, true, "bullying");

		showPrebuiltSearchDialog(onTopOf, parent, "Bullying Search", uiDef);

		uiDef.triggerSearch();
	}

	private void showPrebuiltDepressionSearchDialog(Shell onTopOf,
			Display parent) {
		String defaultText = "depression OR depressed OR sad OR lonely OR alone OR meds OR medication OR \"no way out\" OR bipolar OR anxiety OR anxious OR panic OR \"panic attack\" OR shrink OR psychiatrist OR psychologist OR irritable OR substance OR alcohol OR addicted OR pot OR drugs OR guilt OR angry OR hostile OR stress OR \"stressed out\" OR treatment OR \"break up\" OR hate OR asbergers OR BPD OR counselor OR therapy OR counseling OR melancholy OR paranoia OR aggressive OR paranoid OR trauma OR doctor OR pain OR crying OR pathetic OR sick OR \"freaking out\" OR weed OR joint OR blunt OR dope OR pipe OR bong OR \"4:20\" OR \"420\" OR MDMA OR meth OR ecstacy OR snorted OR coke OR \"xtc\"";
		String label = "Decipher TextMessage searches for a common set of words associated "
				+ "with depression. This may not be an exhaustive list. "
				+ "A search result does not necessarily imply depression. "
				+ "Click a message to view it in context.";

		SearchUIDef uiDef = makeTextSearchUIDef(onTopOf, parent, defaultText,
				label, true, "depression");
		showPrebuiltSearchDialog(onTopOf, parent, "Depression Search", uiDef);

		uiDef.triggerSearch();
	}

	private void showPrebuiltProfanitySearchDialog(Shell onTopOf,
			Display parent) {
		String defaultText = "damn OR ass OR bitch OR jackass OR beatch OR shit OR Putain OR bastard OR fuck OR whore OR cunt OR dick OR vag OR pussy OR ass OR asshole OR fucking OR douche OR douchebag OR cocksucker OR christ OR \"mother fucker\" OR motherfucker OR porno OR shag OR twat OR cum OR tits OR shite OR bloody OR feck OR bollocks OR arsehole OR manky OR Fica OR Figa OR \"Figlio di Troia\" OR cazzo OR merda OR sorca OR Vaffanculo OR Zoccola OR Zula OR \"Casse-toi\" OR Chatte OR Salope OR \"baise toi\" OR jouir OR salaud";
		String label = "Decipher TextMessage searches for a common set of profanity. This may not be an exhaustive list. "
				+ "Click a message to view it in context.";

		SearchUIDef uiDef = makeTextSearchUIDef(onTopOf, parent, defaultText,
				label, true, "profanity");
		showPrebuiltSearchDialog(onTopOf, parent, "Profanity Search", uiDef);

		uiDef.triggerSearch();
	}

	/**
	 * Search without an explanation label or device filter.
	 */
	private SearchUIDef makeTextSearchUIDef(Shell onTopOf, Display parent,
			String initialSearch, String gaTag) {
		return makeTextSearchUIDef(onTopOf, parent, initialSearch, null,
				false, gaTag);
	}

	private SearchUIDef makeTextSearchUIDef(Shell onTopOf, Display parent,
			String initialSearch, String warningLabel,
			boolean filterByThisDevice, String gaTag) {
		return new TextSearchUIDef(this, warningLabel, parent,
				initialSearch, filterByThisDevice);
	}

	final void populateSearchResultsWithTextMessages(ArrayList<MessagesDict.SearchResult> searchResults, final SearchUIDef uidef, final Browser resultsTable) throws IOException {

		final String charset = "UTF-16";
		File searchFile = File.createTempFile("searchResults", ".html", PDB.decipherAppDirFile);
		searchFile.deleteOnExit();

		createBubbleImages(searchFile, IN_BUBBLE, "ib.png", false);
		createBubbleImages(searchFile, OUT_BUBBLE, "ob.png", false);
		createBubbleImages(searchFile, OUT_SMS_BUBBLE, "sb.png", false);

		FileOutputStream htmlOutputStream = new FileOutputStream(searchFile);
		BufferedWriter htmlWriter = new BufferedWriter(new OutputStreamWriter(htmlOutputStream, Charset.forName(charset)));

		encodeAndWriteCSS(htmlWriter);
		DateFormat formatter = Util.getDateFormatDateTimeShort();
		htmlWriter.write("<style>body { background:#fff;} table{font-family: \"Arial\",arial,helvetica,sans-serif; font-size:" + CONVO_FONT_PT_SIZE + "pt;}</style></head><body><table>");

		for (MessagesDict.SearchResult searchRes : searchResults) {
			final PDB.Message result = searchRes.m;
			if (result == null || result.name == null)
				continue;
			htmlWriter.write("<tr><td><div class=\"time\">");
			if (searchRes.partyName != null) {
				htmlWriter.write(escapeHtml(searchRes.partyName));
			} else if (result != null && result.name != null) {
				htmlWriter.write(escapeHtml(MessagesDict.lookupNameForContact(result.device, result.name, false)));
			}
			htmlWriter.write("</div></td>");
			htmlWriter.write("<td><div class=\"");
			htmlWriter.write(result.incoming ? "in" : "out");
			// The link format is parsed back in showPrebuiltSearchDialog; the name is URL-encoded
			// so a '/' inside it cannot split the fields.
			htmlWriter.write("\"><a href=\"searchres://");
			htmlWriter.write(result.device);
			htmlWriter.write("/");

			htmlWriter.write(URLEncoder.encode(result.name, "UTF-8"));
			htmlWriter.write("/");
			htmlWriter.write(result.uid + "");
			htmlWriter.write("\">");

			htmlWriter.write("<b>[");
			htmlWriter.write(formatter.format(result.date));
			htmlWriter.write("]</b><br/>");

			String picture = null;

			// The preview is preferred over the full picture. Image files are referenced by bare
			// name; anything else gets the inline generic thumbnail.
			if (result.preview != null && result.preview.length() > 0) {
				picture = result.preview;
			} else if (result.picture != null) {
				picture = result.picture;
			}

			if (picture != null) {
				String imageUrl;
				if (Util.isImage(picture)) {
					imageUrl = new File(picture).getName();
				} else {
					// generic thumbnail for attachments that are not images
					imageUrl = "data:image;base64,iVBORw0KGgoAAAANSUhEUgAAAGQAAABkCAYAAABw4pVUAAAACXBIWXMAAAsTAAALEwEAmpwYAAADFWlDQ1BQaG90b3Nob3AgSUNDIHByb2ZpbGUAAHjajZRPaBxVHMc/bzqhUBKhuLYhoDw8pKEkYWwFtwg12STdxizrMk2aPxRkM/t2d8zL7PhmdmtLEQlIj209ipf+oXgo4kly8ODJHkQC1uolCB6rCMVCL1LWw+yfCW1pfzDweb/f731/fwYeDHxbDkNtSdgMYuPmc3JldU3u/4UBhhgEKHtROF0qFQDKYajZawIe/4YAuDfxjPiLbMisrK6BkECmlvDbQGY94dNA5nwcxiDOARmvXq6ACIFxs+jOgPgKeKWW4vUUV1TkwcAU0PBCE4OVAbItrxaDuAM4QcUPQOwC2UrkbYJVAOvfldU1mbQZL8DJ12HfT33fWgR3bsPh0b5vbBheW4bt433fIxcBiEM7UfX4sWRrgzkY+KPdfjQK+7+AJ9fa7f9utNtPbsK+XfhBe03T6u5Y/AxJv92db7tdeh4nMwGQheunYfkALHwOX/4JR76BV7+D0hAsnsD6jO4Xq09igJlGeMH4tXosjznOO3I6DLWS84E3OS7LWkvj1+pxJI2KlGmpyiSbuul16h0EBlWwdAYYBetTFc11WGxVyrMLwCSIvypqdg4YB/F11T81D4wBu1VzailhcdSP5xcTts4Guljo8HCwXvygo2mHcc7t6ketM3Nd/0fl90vACAh3o7HgAofAmrpYX1xOWOiL9Zlih381TXcJeBOsW6EuFZLerB9ZRaPwCVAESFzy5JggxNCgio+PxiePIkBh8InYeGamppRiSZ4HBDzA4PMxTRQSl7PkimyN9xSk87vzj3Pfue7ccv6+OtIc60e2zIe+t3PlISUUpqfbiXZ6SvQ9Gkyj0dRQbPZmilKdprqrBldH+krezpWH6nLxcWpKlao0wTqKiA0MPi0UmgjFdKra87an0HcvfT/cr3Xf3j53b/DupT27ajw1lepNtffcz0vfV/Yb9lv2vJ21TyDt9+wp+6Q9a2ftd+1C78YSAT7nURgiymgCLiD3/L9uLsnbAkAmrwJlfE+6+ZwsmUbV1yr1zL0g/JL2P7hwDd9vKXrGAAAAIGNIUk0AAG2YAABzjgAA8k4AAIUeAABujgAA5T0AADMuAAAY0b0SiH8AACl7SURBVHja7J13eFRlvvg/50wvyUwKIQnpCT0QSgIoCKKiqyCsDRQpgqgo6Cq63rv33v3d9bd91/3dvYsVxd4WUQi9SIvUEEghhFDSA6SHlCmZmXPO7493AAtRcXEXlfd5zvMkz8wkZ97P/n/vd/b/e3fd8z3f75wzvSRzKYQkpCf0QSgIoCKKiqyCsDRQpgqgo6Cq63rv33v3d9bd91/3dvYsVxd4WUQi9SIvUEEghhFDSA6SHlCmZmXPO7493AAtRcXEXlfd5zvMkz8wkZ97P/n/vd/b/e3fd8z3f75wzvSRzKYQkpCf0QSgIoCKKiqyCsDRQpgqgo6Cq63rv33v3d9bd91/3dvYsVxd4WUQi9SIvUEEghhFDSA6SHlCmZmXPO7493AAtRcXEXlfd5zvMkz8wkZ97P/n/vd/b/e3fd8z3f75wzvSRzKYQkpCf0QSgIoCKKiqyCsDRQpgqgo6Cq63rv33v3d9bd91/3dvYsVxd4WUQi9SIvUEEghhFDSA6SHlCmZmXPO7493AAtRcXEXlfd5zvMkz8wkZ97P/n/vd/b/e3fd8z3f75wzvSRzKYQkpCf0QSgIoCKKiqyCsDRQpgqgo6Cq63rv33v3d9bd91/3dvYsVxd4WUQi9SIvUEEghhFDSA6SHlCmZmXPO7493AAtRcXEXlfd5zvMkz8wkZ97P";
				}
				htmlWriter.write("<img src=\"");
				htmlWriter.write(escapeHtml(imageUrl));
				if (result.incoming) {
					htmlWriter.write("\" class=\"atch-in\"");
				} else {
					htmlWriter.write("\" class=\"atch-out\"");
				}
				htmlWriter.write(" width=\"50%\" />");

			}
			if (result.message != null) {
				htmlWriter.write(escapeHtml(result.message));
			}
			htmlWriter.write("</a></div></td></tr>");
		}

		htmlWriter.write("</table>");

		htmlWriter.write("</body></html>");
		htmlWriter.close();
		htmlOutputStream.close();

		URI uri = searchFile.toURI();
		URL url = uri.toURL();
		String urlString = url.toString();

		uidef.setNeedsRefresh(true);
		resultsTable.setUrl(urlString);
		System.out.println("populating with: " + urlString);
	}

	/**
	 * Escapes the five HTML-special characters; null stays null.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private SearchUIDef makeImageSearchUIDef(final Shell onTopOf, final Display parent,
			final String warningLabel, final String gaTag) {
		return new ImageSearchUIDef(this, warningLabel);
	}

	/**
	 * The text search: a search box, under an explanation for the prebuilt
	 * searches, over all messages or only those of the selected device.
	 */
	static class TextSearchUIDef implements SearchUIDef {
		/**
		 * State for one search dialog. control is set by makeSearchControl and browser by
		 * addSearchControlSelectionListener, and both must exist before triggerSearch runs.
		 */
		final Splitter s;
		final String warningLabel, initialSearch;
		final boolean filterByThisDevice;
		boolean needsRefresh = false;
		Widget control;
		Browser browser;

		TextSearchUIDef(Splitter s, String warningLabel, Display parent, String initialSearch, boolean filterByThisDevice) {
			this.s = s;
			this.warningLabel = warningLabel;
			this.initialSearch = initialSearch;
			this.filterByThisDevice = filterByThisDevice;
		}

		public boolean getNeedsRefresh() { return needsRefresh; }

		public void setNeedsRefresh(boolean needsRefresh) { this.needsRefresh = needsRefresh; }

		/**
		 * The idea button accompanies the searches that are given an explanation label.
		 */
		public boolean shouldAddIdeaButton() { return warningLabel != null; }

		public Widget makeSearchControl(Shell searchWindow) {
			if (warningLabel != null) {
				Label label = new Label(searchWindow, SWT.WRAP);
				label.setText(warningLabel);
				GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
				// A 450-pixel width hint makes the label wrap instead of widening the dialog.
				gd.widthHint = 450;
				label.setLayoutData(gd);
			}
			control = makeInput(searchWindow);
			return control;
		}

		Widget makeInput(Shell searchWindow) {
			Text text = new Text(searchWindow, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
			text.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			if (initialSearch != null)
				text.setText(initialSearch);
			return text;
		}

		// Enter in the search box, a day chosen in the calendar
		public void addSearchControlSelectionListener(Widget searchControl, Browser browser) {
			this.browser = browser;
			Listener run = new Listener() {
				// Events carrying the cancel detail are ignored; other selections run the search.
				public void handleEvent(Event e) { if (e.detail != SWT.CANCEL) triggerSearch(); }
			};
			searchControl.addListener(SWT.Selection, run);
			searchControl.addListener(SWT.DefaultSelection, run);
		}

		String selectedDevice() {
			TableItem[] sel = s.myBackupsList.getSelection();
			// Id of the selected device, or null when none is selected; filtering by null matches
			// no result.
			return sel.length > 0 ? (String) sel[0].getData() : null;
		}

		/** @return the results, or null when there is nothing to look for */
		ArrayList<MessagesDict.SearchResult> search() {
			// An empty or blank query returns null, and triggerSearch then leaves the results as
			// they are.
			String query = ((Text) control).getText().trim();
			if (query.length() == 0)
				return null;
			// Searches every device, then keeps only the selected device's results when filtering
			// is on.
			ArrayList<MessagesDict.SearchResult> results = MessagesDict.textSearch(query);
			if (filterByThisDevice) {
				final String did = selectedDevice();
				CollectionUtils.filter(results, new Predicate<MessagesDict.SearchResult>() {
					public boolean evaluate(MessagesDict.SearchResult r) { return r.m.device.equals(did); }
				});
			}
			return results;
		}

		/**
		 * A query that cannot be parsed shows a dialog over the search window; IO failures are
		 * wrapped.
		 */
		public void triggerSearch() {
			try {
				ArrayList<MessagesDict.SearchResult> results = search();
				if (results != null)
					s.populateSearchResultsWithTextMessages(results, this, browser);
			} catch (MessagesDict.InvalidSearchQueryException e) {
				Main.dialogIt("This search could not be understood. Please try other words.", "Search", null, browser.getShell());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * The recent images search: a calendar for the first day, then the
	 * selected device's pictures of the following month.
	 */
	static class ImageSearchUIDef extends TextSearchUIDef {
		/**
		 * Passes no preset query and turns device filtering on.
		 */
		ImageSearchUIDef(Splitter s, String warningLabel) {
			super(s, warningLabel, null, null, true);
		}

		Widget makeInput(Shell searchWindow) {
			org.eclipse.swt.widgets.DateTime cal = new org.eclipse.swt.widgets.DateTime(searchWindow, SWT.CALENDAR);
			Calendar start = Calendar.getInstance();
			// The calendar starts one month back: on 15 March it shows 15 February. Calendar and
			// DateTime both count months from 0, so the month passes through unchanged.
			start.add(Calendar.MONTH, -1);
			cal.setDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
			return cal;
		}

		ArrayList<MessagesDict.SearchResult> search() {
			org.eclipse.swt.widgets.DateTime cal = (org.eclipse.swt.widgets.DateTime) control;
			Calendar start = Calendar.getInstance();
			// Only the date fields change, so the time of day stays at the current time.
			start.set(cal.getYear(), cal.getMonth(), cal.getDay());
			return MessagesDict.getPhotoSearch(selectedDevice(), start);
		}
	}

	/**
	 * Opens a 500 by 500 search window: the input, a results browser filling the rest, handling
	 * for result links, a one-time refresh after new results load, and an idea button when wanted.
	 * Searches start from triggerSearch, which the prebuilt callers run after this returns.
	 */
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
							// Selects the device's row and lists it again; once the list is ready,
							// the conversation whose key equals the raw or decoded value is
							// selected and rendered, and the scroll to the message is queued.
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
													// Set after rendering has started; the browser's
													// completed listener performs the scroll once the
													// page loads.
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
	
	/**
	 * Sets text from any thread by posting to the UI thread. Disposal is checked again inside the
	 * runnable, because the widget can be disposed before it runs.
	 */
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
	
	/**
	 * Posts a new selection value; null or disposed bars are ignored.
	 */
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
	
	/**
	 * Posts a new maximum; null or disposed bars are ignored.
	 */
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
	
	/**
	 * Reads and updates the maximum inside the posted runnable, so several increments queued from
	 * worker threads are applied in order without losing any.
	 */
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
	
	/**
	 * Closes and disposes a dialog from any thread; null or already disposed dialogs are ignored.
	 */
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

	/**
	 * Resolves a device id to its UDID through deviceInfoTable; throws when the device has no info
	 * or the info has no non-empty udid.
	 */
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
	

	/**
	 * Linear search of deviceInfoTable for the entry whose udid equals the argument; null when
	 * there is none or the argument is null.
	 */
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

	

	/**
	 * Label for the device's own side: ("Bob", "+1") gives Bob (+1), an empty name gives just the
	 * number, and neither gives a fixed generic device label.
	 */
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
		// Opens f for UTF-8 text, truncating existing content; an OutputStreamWriter built from a
		// Charset replaces characters it cannot encode instead of throwing.
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter
				(new FileOutputStream(f), StandardCharsets.UTF_8));
		return out;
	}

    /**
     * Writes the messages to a temporary XML file that the XSL-FO template turns into a PDF.
     *
     * @param messages
     * @param rawOtherContacts
     * @param fromName
     * @param did
     * @param exportStyle
     * @param progressBar
     * @return the temporary XML file
     */
    protected File getXSLFOWithMessages(MessagesDict.ResourceIterator messages, String[] rawOtherContacts, String fromName, String did, PDFKind exportStyle, ProgressBar progressBar) throws IOException {
        // Builds the XML that the PDF template reads: a dtm root with flags for paper size, page
        // numbers, columns, watermark, colours and trial, the message font size, the participants,
        // then either a totals report or the messages in month groups, and finally the total
        // message and image counts.
        String udid = getUDID(did);
        if (progressBar != null) {
            // Same progress accounting as in getHTMLWithMessages.
            incrementProgressBarMax(progressBar, getRecipientLoadingMax(messages.count(), udid) + 1);
            incrementProgressBarProgress(progressBar, 1);
        }
        String phoneNum = messages.getDeviceAccounts();
        if (phoneNum == null) {
            phoneNum = getDevicePhoneNumber(did);
        }
        String fromString = getFromString(fromName, phoneNum);
        File outXMLFile = File.createTempFile("delete_me", ".xml");
        Writer xmlWriter = getUTF8Writer(outXMLFile);
        xmlWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xmlWriter.write("<dtm>");
        PDFPaperSize currentSize = (PDFPaperSize) Preferences.getPreferenceItem("PDF_SIZE", PDFPaperSize.LETTER);
        //paper size tag
        switch (currentSize) {
            case A4:
                xmlWriter.write("<a4/>");
                break;
            case LEGAL:
                xmlWriter.write("<legal/>");
                break;
            case LETTER:

            default: //don't write anything for LETTER
                break;
        }
        if (Preferences.getBooleanPreferenceItem("PDF_PAGENUM", true)) {
            xmlWriter.write("<pagenums/>");
        }
        if (Preferences.getBooleanPreferenceItem("exportColumn", false)) {
            xmlWriter.write("<twocol/>");
        }
        if (Preferences.getBooleanPreferenceItem("PDF_WATERMARK", true)) {
            xmlWriter.write("<generatedby/>");
        }
        //write message font size
        xmlWriter.write("<msgfontsize>");
        // The message font is two points below the conversation font: "10" gives 8pt.
        xmlWriter.write((Integer.parseInt(CONVO_FONT_PT_SIZE) - 2) + "pt");
        xmlWriter.write("</msgfontsize>");
        xmlWriter.write("<prog>Decipher TextMessage</prog>");
        xmlWriter.write("<participants>");
        {
            xmlWriter.write("<from>");
            xmlWriter.write(Util.quoteXMLText(fromString));
            xmlWriter.write("</from>");
            xmlWriter.write("<to>");
            xmlWriter.write(Util.quoteXMLText(getNames(did, rawOtherContacts, true)));
            xmlWriter.write("</to>");
        }
        xmlWriter.write("</participants>");
        if (Preferences.getBooleanPreferenceItem("TM_PDF_COLORSAVE", false)) {
            xmlWriter.write("<colorsave/>");
        }
        if (Preferences.getBooleanPreferenceItem("smsBlack", false)) {
            xmlWriter.write("<blacksmstxt/>");
        }
        if (Preferences.getBooleanPreferenceItem("smsDarkGreen", false)) {
            xmlWriter.write("<dkgreensms/>");
        }
        final boolean isTrialForUDIDtmp = Registration.isTrialForUDID(udid);
        if (isTrialForUDIDtmp) {
            xmlWriter.write("<isTrial></isTrial>");
        }
        final DateFormat dateTimeShort = Util.getDateFormatDateTimeShort(),
                dateOnlyShort = Util.getDateFormatDateOnlyShort();
        int trialCount = 0, TRIAL_MAX = trialMessageCount();
        int imagesCount = 0;
        lastDate = 0L;
        new HashMap<>();
        //do this now so we don't have to do it every message
        final String attachmentPreviewSpec = Preferences.getBooleanPreferenceItem("tmBigThumbs", true) ? "<highres/>" : "<lowres/>";
        Preferences.getBooleanPreferenceItem("tmViewedTime", true);
        Preferences.getBooleanPreferenceItem("tmDeliveredTime", true);
        boolean showDayOnly = Preferences.getBooleanPreferenceItem("tmDateOnly", false);
        long lastDate = 0L;
        int i = 0;
        boolean hadIOErrors = false;
        boolean needsOutgoingDestination = ArrayUtils.contains(rawOtherContacts, "All Contacts") || rawOtherContacts.length > 1;
        boolean showNamesAlways = (Boolean) Preferences.getPreferenceItem("tmNameAlways", new Boolean(true)) || needsOutgoingDestination;
        Calendar c = Calendar.getInstance(Locale.getDefault());
        switch (exportStyle) {
            case DAILY_SUMMARY:
            case MONTHLY_SUMMARY:
                SimpleDateFormat monthFormatter = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
                // Totals report: an optional date range header, then message and attachment counts
                // per month, and per day for daily summaries.
                xmlWriter.write("<totalsreport>");
                if (startDate != null && endDate != null) {
                    xmlWriter.write("<daterange>");
                    xmlWriter.write("<start>");
                    {
                        xmlWriter.write(Util.quoteXMLText(dateOnlyShort.format(startDate.getTime())));
                    }
                    xmlWriter.write("</start>");
                    xmlWriter.write("<end>");
                    {
                        xmlWriter.write(Util.quoteXMLText(dateOnlyShort.format(endDate.getTime())));
                    }
                    xmlWriter.write("</end>");
                    xmlWriter.write("</daterange>");
                }

                //tally messages and attachments per month and, for daily summaries, per day
                TreeMap<Date, Pair<MutableInt, MutableInt>> monthMap = new TreeMap<>();
                TreeMap<Date, TreeMap<Date, Pair<MutableInt, MutableInt>>> monthlyDayMap = new TreeMap<>();

                // For a trial device ++trialCount is evaluated, so the loop ends before a fourth
                // message is read; other devices read every message.
                while (messages.hasNext() && (!isTrialForUDIDtmp || (++trialCount) <= 3)) {
                    PDB.Message m = (PDB.Message) messages.next();
                    c.setTime(m.date);
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);

                    // The month key is the first day of the month at midnight: clear() drops the
                    // time fields so all messages of a month land on one key, and the TreeMap
                    // keeps months in date order.
                    c.clear();
                    c.set(year, month, 1);
                    Date monthTallyKey = c.getTime();
                    Pair<MutableInt, MutableInt> pairMonthCount = monthMap.get(monthTallyKey);
                    MutableInt currMonthMsgCount, currMonthAtchCount;
                    if (pairMonthCount == null) {
                        pairMonthCount = Pair.of(currMonthMsgCount = new MutableInt(), currMonthAtchCount = new MutableInt());
                        monthMap.put(monthTallyKey, pairMonthCount);
                    } else {
                        currMonthMsgCount = pairMonthCount.getLeft();
                        currMonthAtchCount = pairMonthCount.getRight();
                    }
                    currMonthMsgCount.increment();
                    if (m.picture != null) {
                        imagesCount++;
                        currMonthAtchCount.increment();
                    }

                    if (exportStyle == PDFKind.DAILY_SUMMARY) {

                        TreeMap<Date, Pair<MutableInt, MutableInt>> dayMap = monthlyDayMap.get(monthTallyKey);
                        if (dayMap == null) {
                            dayMap = new TreeMap<>();
                            monthlyDayMap.put(monthTallyKey, dayMap);
                        }

                        // The day key is built the same way and nested under its month.
                        c.clear();
                        c.set(year, month, dayOfMonth);
                        Date dayTallyKey = c.getTime();

                        Pair<MutableInt, MutableInt> pairOfCounts = dayMap.get(dayTallyKey);
                        MutableInt msgCount, atchCount;
                        if (pairOfCounts == null) {
                            pairOfCounts = Pair.of(msgCount = new MutableInt(), atchCount = new MutableInt());
                            dayMap.put(dayTallyKey, pairOfCounts);
                        } else {
                            msgCount = pairOfCounts.getLeft();
                            atchCount = pairOfCounts.getRight();
                        }
                        msgCount.increment();
                        if (m.picture != null) {
                            atchCount.increment();
                        }

                    }

                }

                //OK, now record it
                for (Date month : monthMap.keySet()) {
                    xmlWriter.write("<total_month>");
                    xmlWriter.write("<month>");
                    xmlWriter.write(Util.quoteXMLText(monthFormatter.format(month)));
                    xmlWriter.write("</month>");
                    Pair<MutableInt, MutableInt> monthPair = monthMap.get(month);

                    xmlWriter.write("<month_count>");
                    // MutableInt prints as its number.
                    xmlWriter.write("" + monthPair.getLeft());
                    xmlWriter.write("</month_count>");
                    xmlWriter.write("<month_atch_count>");
                    xmlWriter.write("" + monthPair.getRight());
                    xmlWriter.write("</month_atch_count>");

                    if (exportStyle == PDFKind.DAILY_SUMMARY) {
                        TreeMap<Date, Pair<MutableInt, MutableInt>> dayMap = monthlyDayMap.get(month);

                        // Days come out in date order within each month.
                        for (Date day : dayMap.keySet()) {
                            xmlWriter.write("<total_day>");
                            xmlWriter.write("<day>");
                            xmlWriter.write(Util.quoteXMLText(dateOnlyShort.format(day)));
                            xmlWriter.write("</day>");
                            Pair<MutableInt, MutableInt> dayPair = dayMap.get(day);

                            xmlWriter.write("<day_count>");
                            xmlWriter.write("" + dayPair.getLeft());
                            xmlWriter.write("</day_count>");
                            xmlWriter.write("<day_atch_count>");
                            xmlWriter.write("" + dayPair.getRight());
                            xmlWriter.write("</day_atch_count>");

                            xmlWriter.write("</total_day>");
                        }

                    }
                    xmlWriter.write("</total_month>");
                }
                xmlWriter.write("</totalsreport>");
                break;
            case MESSAGE_EXPORT:
            default:
                // Large exports of over 2500 messages are grouped: a new monthsplit begins when
                // the calendar month changes or a group passes 2500 messages; smaller exports stay
                // in one group.
                final boolean shouldSplitMonth = messages.count() > 2500;
                int month = -1;
                int messagesInMonth = 0;
                xmlWriter.write("<monthsplit>");
                while (messages.hasNext()) {
                    PDB.Message m = (PDB.Message) messages.next();
                    trialCount++;
                    if (m.picture != null) {
                        imagesCount++;
                    }
                    // Trial devices keep counting images but write nothing past TRIAL_MAX.
                    final boolean shouldSplit = (!isTrialForUDIDtmp || trialCount <= TRIAL_MAX);
                    if (!shouldSplit) {
                        continue;
                    }
                    if (shouldSplitMonth) {
                        messagesInMonth++;
                        c.setTime(m.date);
                        int possiblyNewMonth = c.get(Calendar.MONTH);
                        if (month < 0) {
                            month = possiblyNewMonth;
                        } else {
                            if (month != possiblyNewMonth || messagesInMonth > 2500) {
                                xmlWriter.write("</monthsplit>");
                                xmlWriter.write("<monthsplit>");
                                month = possiblyNewMonth;
                                messagesInMonth = 0;
                            }
                        }
                    }
                    // A write failure for one message is remembered and the loop carries on; a
                    // dialog reports it at the end.
                    try {
                        xmlWriter.write("<message>");
                        {
                            if (showDayOnly) {
                                long newDate = m.date.getTime();
                                // The same 24-hour rule for date lines as in writeHTMLMessage.
                                if (Math.abs(lastDate - newDate) > (1000 * 60 * 60 * 24)) {
                                    lastDate = newDate;
                                    xmlWriter.write("<datetime>");
                                    xmlWriter.write(Util.quoteXMLText(dateOnlyShort.format(m.date)));
                                    xmlWriter.write("</datetime>");
                                }
                            } else {
                                String theDate = Util.quoteXMLText(dateTimeShort.format(m.date));
                                String theAltDate = m.altDate == null ? null : Util.quoteXMLText(dateTimeShort.format(m.altDate));
                                if (theAltDate != null && theDate.equals(theAltDate)) {
                                    theAltDate = null;
                                }
                                xmlWriter.write("<datetime>");
                                xmlWriter.write(theDate);
                                xmlWriter.write("</datetime>");
                                if (theAltDate != null) {
                                    xmlWriter.write("<altdate>");
                                    xmlWriter.write(theAltDate);
                                    xmlWriter.write("</altdate>");
                                }
                            }
                            if (m.incoming) {
                                xmlWriter.write("<incoming/>");
                            } else {
                                xmlWriter.write("<outgoing/>");
                            }
                            if (m.service != null) {
                                if (m.service.equals(PDB.Message.MessageService.SMS)) {
                                    xmlWriter.write("<isSMS/>");
                                }
                            }
                            if (m.error > 0) {
                                xmlWriter.write("<error/>");
                            }
                            if (m.was_downgraded > 0) {
                                xmlWriter.write("<was_downgraded/>");
                            }
                            xmlWriter.write("<msglabel>");
                            {
                                // Sender and destination labels follow the same rules as in
                                // writeHTMLMessage.
                                if (m.chat_sender != null && m.incoming) {
                                    xmlWriter.write("<senderlabel>");
                                    xmlWriter.write(Util.quoteXMLText(MessagesDict.lookupNameForContact(m.device, m.chat_sender, true)));
                                    xmlWriter.write("</senderlabel>");
                                    if (needsOutgoingDestination) {
                                        xmlWriter.write("<destlabel>");
                                        xmlWriter.write(Util.quoteXMLText(MessagesDict.lookupNameForContact(m.device, m.name, true)));
                                        xmlWriter.write(", ");
                                        xmlWriter.write(Util.quoteXMLText(fromString));
                                        xmlWriter.write("</destlabel>");
                                    }
                                } else if (showNamesAlways) {
                                    if (m.incoming) {
                                        xmlWriter.write("<senderlabel>");
                                        xmlWriter.write(Util.quoteXMLText(MessagesDict.lookupNameForContact(m.device, m.name, true)));
                                        xmlWriter.write("</senderlabel>");
                                        if (needsOutgoingDestination) {
                                            xmlWriter.write("<destlabel>");
                                            xmlWriter.write(Util.quoteXMLText(fromString));
                                            xmlWriter.write("</destlabel>");
                                        }
                                    } else {
                                        xmlWriter.write("<senderlabel>");
                                        if (m.optAccount != null) {
                                            fromString = getFromString(fromName, m.optAccount);
                                        }
                                        xmlWriter.write(Util.quoteXMLText(fromString));
                                        xmlWriter.write("</senderlabel>");
                                        if (needsOutgoingDestination) {
                                            xmlWriter.write("<destlabel>");
                                            xmlWriter.write(Util.quoteXMLText(MessagesDict.lookupNameForContact(m.device, m.name, true)));
                                            xmlWriter.write("</destlabel>");
                                        }
                                    }
                                }
                            }
                            xmlWriter.write("</msglabel>");
                            xmlWriter.write("<contents>");
                            if (m.picture != null) {
                                File picFile = new File(m.picture);
                                String pre = m.preview;
                                File preFile = null;
                                if (pre != null && !pre.equals(""))
                                {
                                    preFile = new File(pre);
                                }
                                // With no preview, an SVG picture serves as its own preview.
                                if (preFile == null) {
                                    if (m.picture != null && Util.isSVG(m.picture)) {
                                        preFile = new File(m.picture);
                                    }
                                }
                                if (preFile != null && preFile.exists()) {
                                    xmlWriter.write("<atchpreview><thumbpath>");
                                    // The preview is given as an absolute file URI so the PDF
                                    // renderer can load it.
                                    URI baseURI = FileSystems.getDefault().getPath(preFile.getAbsolutePath()).toAbsolutePath().toUri();
                                    xmlWriter.write(Util.quoteXMLText(new String(baseURI.toString().getBytes("UTF-8"), "UTF-8")));
                                    xmlWriter.write("</thumbpath>");
                                    xmlWriter.write(attachmentPreviewSpec);
                                    xmlWriter.write("</atchpreview>");
                                } else {
                                    //no preview: name the attachment's type instead
                                    xmlWriter.write("<atchfile>");
                                    // Without a usable preview the attachment is named by its MIME
                                    // type, else its extension, else a fixed phrase.
                                    String type = MBDB.Record.detectMimeTypeWithFile(picFile);
                                    if (type == null) {
                                        type = FilenameUtils.getExtension(picFile.getName());
                                        if (type == null || (type.length() == 0)) {
                                            type = "unknown file type";
                                        }
                                    }
                                    xmlWriter.write(Util.quoteXMLText(type));
                                    xmlWriter.write("</atchfile>");
                                }
                            }
                            if (m.message != null && !uselessText(m.message)) {
                                xmlWriter.write("<msgtxt>");
                                String honorSpaces = Util.quoteXMLText(m.message);
                                xmlWriter.write(honorSpaces);
                                xmlWriter.write("</msgtxt>");
                            }
                            if (m.expressive_send_style_id != null) {
                                xmlWriter.write("<msgstyle>");
                                xmlWriter.write(Util.quoteXMLText(mapSendStyleToName(m.expressive_send_style_id)));
                                xmlWriter.write("</msgstyle>");
                            }
                            if (m.balloon_bundle_id != null) {
                                xmlWriter.write("<balloon>");
                                xmlWriter.write(Util.quoteXMLText(mapBalloonProviderToName(m.balloon_bundle_id)));
                                xmlWriter.write("</balloon>");
                            }
                            xmlWriter.write("</contents>");
                        }
                        xmlWriter.write("</message>\n");
                    } catch (IOException e) {
                        hadIOErrors = true;
                    }

                    // A progress tick every 500 messages.
                    if ((i % 500) == 0 && progressBar != null) {
                        incrementProgressBarProgress(progressBar, 1);
                    }

                    i++;
                }
                xmlWriter.write("</monthsplit>");
                break;
        }
        xmlWriter.write("<totalmsg>");
        // The total counts every message, including those a trial left out.
        xmlWriter.write(Util.quoteXMLText("" + messages.count()));
        xmlWriter.write("</totalmsg>");
        xmlWriter.write("<totalimg>");
        xmlWriter.write(Util.quoteXMLText("" + imagesCount));
        xmlWriter.write("</totalimg>");
        messages.close();
        xmlWriter.write("</dtm>");
        xmlWriter.close();
        // Write failures are reported once, synchronously on the UI thread.
        if (hadIOErrors) {
            inMainThread2(new Runnable() {
                @Override
                public void run() {
                    Main.dialogIt("There were file errors while loading this conversation.\nPlease check the available hard drive space on this computer if you notice missing exported attachments.", "Errors Writing Conversation", myWindow.getDisplay(), myWindow);
                }
            }, new Composite[0]);
        }
        return outXMLFile;
    }

    /**
     * Creates the FOP factory from the bundled configuration, resolving relative paths against the
     * working directory.
     */
    private static FopFactory getFopFactory() throws Exception {
        InputStream is = Splitter.class.getClassLoader().getResourceAsStream("res/fop/fop.xconf");
        String resourcesPath = System.getProperty("user.dir") + File.separator;
        URI baseURI = FileSystems.getDefault().getPath(resourcesPath).toAbsolutePath().toUri();
        FopFactory retVal = FopFactory.newInstance(baseURI, is);
        IOUtils.closeQuietly(is);
        return retVal;
    }
    /**
     * Created on first use and reused for later PDFs.
     */
    static FopFactory fopFactory = null;
    private static final int STRING_BREAK_SIZE = 55;

    /**
     * turn XSL-FO into PDF
     *
     * @param tempFile source file
     * @param toWriteTo destination PDF
     */
    protected static void turnXSLtoPDF(File tempFile, File toWriteTo) {
        // tempFile holds the XML from getXSLFOWithMessages. The bundled XSLT turns it into FO,
        // whose SAX events stream straight into FOP, which writes the PDF to toWriteTo. Any
        // failure becomes a RuntimeException.
        OutputStream out = null;
        try {
            // Step 1: Construct a FopFactory, reused across documents
            if (fopFactory == null) {
                fopFactory = getFopFactory();
            }
            FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
            foUserAgent.setProducer(Util.getProductName());
            // Step 2: Set up output stream.
            try {
                out = new BufferedOutputStream(new FileOutputStream(toWriteTo));
            } catch (FileNotFoundException fnf) {
                throw new RuntimeException(fnf);
            }

            // newFop may throw NPE; retry up to 5 times.
            Fop fop = null;
            // newFop is tried up to five times, each NullPointerException counting one try; if no
            // attempt succeeds, a NullPointerException is thrown.
            int retries = 0;
            //Step 3: Construct fop with desired output format
            while (retries < 5) {
                try {
                    // Creation of Fop instances is serialized on the shared factory.
                    synchronized (fopFactory) {
                        fop = fopFactory.newFop("application/pdf", foUserAgent, out);
                    }
                    break;
                } catch (java.lang.NullPointerException npe) {
                    retries++;
                }
            }
            if (fop == null) {
                throw new java.lang.NullPointerException("Issue 1006, fop not created.");
            }

            // Step 4: Setup JAXP with the export template
            TransformerFactory factory = TransformerFactory.newInstance();
            // The template is loaded from the classpath with its URL as the system id, so relative
            // references inside it resolve next to it.
            URL xsltURL = Splitter.class.getClassLoader().getResource("res/fop/dtm-export-template.fo");
            Source xsltSource = new StreamSource(xsltURL.openStream(), xsltURL.toExternalForm());
            Transformer transformer = factory.newTransformer(xsltSource);

            // Step 5: Setup input and output for XSLT transformation
            // Setup input stream
            Reader rdr = new InputStreamReader(new FileInputStream(tempFile), "UTF-8");
            StreamSource src = new StreamSource(rdr);

            // Resulting SAX events (the generated FO) must be piped through to FOP
            Result res = new SAXResult(fop.getDefaultHandler());

            // Step 6: Start XSLT transformation and FOP processing
            transformer.transform(src, res);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (out != null) {
            IOUtils.closeQuietly(out);
        }
    }

    private static void addBreaks(String txt, StringBuilder sb) {
        char[] pieces = txt.toCharArray();
        int currentLength = 0;
        for (char c : pieces) {
            sb.append(c);
            currentLength++;
            if (!Character.isHighSurrogate(c)) {
                if ((currentLength > STRING_BREAK_SIZE) || (c == '-') || (c == '\u2014')) {
                    sb.append("\u200B");
                    currentLength = 0;
                }
            }
        }
    }
	
}
