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

// An instantiation of this lets you try to recover phone messages.
public class Splitter implements Reloadable, SplitterI {

	private String recipientFilterString = null;

	public static class MenuItemDesc implements IMenuItemDesc {
		public String text;
		public SelectionListener action;
		public MenuItemDesc[] submenu;
		public int accelerator = 0;
		public Image img;
		public boolean selected = false;
		public boolean selectable = false;
		public boolean radio = false;
		public MenuItemDesc(String t, SelectionListener a, MenuItemDesc[] s){
			text = t;
			action = a;
			submenu = s;
		}
		public MenuItemDesc(String t, SelectionListener a, MenuItemDesc[] s, int accel){
			this(t, a, s);
			accelerator = accel;
		}
		public MenuItemDesc(String t, SelectionListener a, MenuItemDesc[] s, boolean selected){
			this(t, a, s);
			
			this.selected = selected;
			selectable = true;
		}
		public void setImage(Image i) {
			img = i;
		}
		public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {return true;}
	}
	
	
	
	// Settings:
	private static String IN_COLOR;
	private static String OUT_COLOR;
	private static String CONVO_FONT_PT_SIZE;
	private static String CONVO_FONT_NAME;
	static protected String IN_BUBBLE;
	static private String OUT_BUBBLE;
	static private String OUT_SMS_BUBBLE;
	private static final String CONVO_FONT_NAME_KEY = "cfn";
	private static final String CONVO_FONT_SIZE_KEY = "cfs";
	private static final String GUI_FONT_NAME_KEY = "gfn";
	private static final String GUI_FONT_SIZE_KEY = "gfs";
	private static final int GUI_FONT_DEFAULT_SIZE = 12;
	private static final String CONVO_FONT_DEFAULT_SIZE = "10";

	private Font theFont;
	protected final Color WHITE_BACKGROUND_COLOR;
	private final Color NAME_DISPLAY_EVEN_COLOR;
	private final Color NAME_DISPLAY_ODD_COLOR;

	protected final ResourceBundle res;
	private final boolean showNumbersCenter = true;
	private final boolean labelEachConvo = false;

	protected Shell myWindow;
	protected Table myBackupsList;
	protected Table myConvosList;
	protected Browser myMessagesList;

	private ToolItem printButton;
	private ToolItem recoverButton;
	private ToolItem regButton;
	private ToolItem updateButton;

	protected Map deviceInfoTable;
	protected MessagesDict myMessages;
	protected ArrayList sortedDevices;
	protected ArrayList sortedRecipients;

	private boolean oldestFirst;
	private String convoSortMethod;

	private PDB pdb;
	
	private static final boolean GENERATE_THUMBS = true;
	private static final boolean AMR_MP3_EXPORT = false;
	private static String iOS7IN_PNG = "ios7in.png";
	private static String iOS7OUT_PNG = "ios7out.png";
	private static String iOS7SMS_PNG = "ios7outsms.png";
	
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
	

	public Splitter(Display parent) {
		Integer fontSize = (Integer) Preferences.getPreferenceItem(GUI_FONT_SIZE_KEY, new Integer(GUI_FONT_DEFAULT_SIZE));
		theFont = new Font(parent, (String) Preferences.getPreferenceItem(GUI_FONT_NAME_KEY, "Arial"), fontSize.intValue(), Util.IS_MAC ? SWT.NORMAL : SWT.BOLD);
		CONVO_FONT_PT_SIZE = (String) Preferences.getPreferenceItem(CONVO_FONT_SIZE_KEY, CONVO_FONT_DEFAULT_SIZE);
		CONVO_FONT_NAME = (String) Preferences.getPreferenceItem(CONVO_FONT_NAME_KEY, "Arial");

		IN_COLOR = (String) Preferences.getPreferenceItem("IN_COLOR", "#ccc");
		OUT_COLOR = (String) Preferences.getPreferenceItem("OUT_COLOR", "#A7D0FB");
		
		IN_BUBBLE = iOS7IN_PNG;
		OUT_BUBBLE = iOS7OUT_PNG;
		OUT_SMS_BUBBLE = iOS7SMS_PNG;
		WHITE_BACKGROUND_COLOR = parent.getSystemColor(SWT.COLOR_WHITE);
		NAME_DISPLAY_EVEN_COLOR = new Color(parent, 0x33, 0x66, 0x99);
		NAME_DISPLAY_ODD_COLOR = new Color(parent, 0x66, 0x99, 0x66);

		res = Resources.getLocalizedStringsBundle();
		Shell shell = new Shell(parent);
		shell.addListener(SWT.Close, new Listener(){
			public void handleEvent(Event event) {
				Preferences.savePreferencesInfo();
				System.exit(0);
			}
		});
		myWindow = shell;
		shell.setText(Util.getMajorVersionString());
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e){
				System.out.println("uncaught handler Splitter");
				Main.runCrashReporter(myWindow.getDisplay(),e);
			}
		});
		int width = Util.IS_MAC ? 1040 : 1060;
		Rectangle clientConstraints = Util.calculateWindowLocation(null,parent, width, 600, "mainWindowLocation", "mainWindowSize");
		shell.setSize(clientConstraints.width, clientConstraints.height);
			shell.setLocation(clientConstraints.x, clientConstraints.y);
		shell.setImages(Main.icons);

		GridLayout mainLayout = new GridLayout();
		shell.setLayout(mainLayout);

		ToolBar bar = new ToolBar(shell, SWT.FLAT);
		setupToolbar(shell, bar);

		Composite formHolder = new Composite(shell, SWT.FILL);

		FillLayout holderFillLayout = new FillLayout();
		formHolder.setLayout(holderFillLayout);

		GridData gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		formHolder.setLayoutData(gridData);
		SashForm form = new SashForm(formHolder, SWT.HORIZONTAL);
		setupForm(form);
		
		Util.addListenerToSaveLoc(myWindow, "mainWindowLocation", "mainWindowSize");
	}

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
						pdb.wasCorrupted = false;
					} else {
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

	protected Table addColumn(Composite form, String header, Listener itemHandler, boolean multiSelect){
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
		
		
		Table retVal = new Table(parent, SWT.VIRTUAL | SWT.V_SCROLL | SWT.H_SCROLL | (multiSelect ? SWT.MULTI : 0));
		retVal.setFont(theFont);
		retVal.setBackground(WHITE_BACKGROUND_COLOR);
		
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
		retVal.setItemCount(0);
		retVal.addListener(SWT.SetData, itemHandler);
		return retVal;
	}

	protected void addToolbarSpace(ToolBar intoToolbar, int width){
		ToolItem separator = new ToolItem(intoToolbar, SWT.SEPARATOR);
		separator.setWidth(width);
		Composite tmp = new Composite(intoToolbar, SWT.NO_FOCUS);
		separator.setControl(tmp);
		separator.setEnabled(false);
	}
	
	protected MenuItem addToolbarMenuItem(Menu menu, String text, SelectionListener action, Image i, boolean selectable, boolean checked){
		return addToolbarMenuItem(menu, text, action, i, selectable ? SWT.CHECK : SWT.PUSH, checked);
	}
	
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
	
	protected void addToolbarButton(String buttonText, String buttonImage, ToolBar intoToolbar, ResourceBundle res, boolean disabledForTrial){
		ToolItem toolButton = new ToolItem(intoToolbar, SWT.DROP_DOWN);
		toolButton.setText(res.getString(buttonText));
		Image img = Util.loadImage(intoToolbar.getDisplay(), "res/"+res.getString(buttonImage));
		toolButton.setImage(img);
		String realButtonText = res.getString(buttonText);
		final Menu menu = new Menu(intoToolbar.getShell(), SWT.POP_UP);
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
		toolButton.addListener (SWT.Selection, new Listener () {
			public void handleEvent (Event event) {
				if (event.detail == SWT.ARROW || event.detail == SWT.NONE) {
					TableItem[] backup = myBackupsList.getSelection();
					TableItem[] name = myConvosList.getSelection();
					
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
		
		addToolbarButtonWithMenu("Parent Tools", "parents.png", intoToolbar, true, 
			new MenuItemDesc[]{globalSearchDesc, bullyingSearchDesc, depressionSearchDesc, profanitySearchDesc, imageSearchDesc});
	}
	
	private void addToolbarSearchButton(String buttonText, String buttonImage, ToolBar intoToolbar, ResourceBundle res){
		SelectionAdapter inDocumentSearch = new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) { openSearchBar(intoToolbar.getDisplay()); }
		};
		SelectionAdapter globalSearch = new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) { 
				showPrebuiltTextSearchDialog(intoToolbar.getShell(), intoToolbar.getDisplay());
			}
		};
		MenuItemDesc inDocumentSearchDesc = new MenuItemDesc("Search Current Conversation", inDocumentSearch, null){
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				return name != null && name.length > 0;
			}
		};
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
	
}
