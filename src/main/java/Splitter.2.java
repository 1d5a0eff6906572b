import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class Splitter implements Reloadable, SplitterI {
    protected final ResourceBundle res;
    
    // UI components
    protected Shell myWindow;
    protected Table myBackupsList, myConvosList;
    protected Browser myMessagesList;

    // toolbar components that get enabled/disabled
    private ToolItem printButton, recoverButton, regButton, updateButton;
    // boolean representing whether or not to sort messages oldest first;
    private boolean oldestFirst;
    private String convoSortMethod;
    
    private PDB pdb;
    
    /**
     * Implementation of IMenuItemDesc that describes a single menu entry.
     */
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
            text = t; action = a; submenu = s;
        }
        
        public MenuItemDesc(String t, SelectionListener a, MenuItemDesc[] s, int accel) {
            this(t, a, s);
            accelerator = accel;
        }
        
        public MenuItemDesc(String t, SelectionListener a, MenuItemDesc[] s, boolean selected) {
            this(t, a, s);
            this.selected = selected;
            selectable = true;
        }
        
        public void setImage(Image i) {
            this.img = i;
        }
        
        public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) { return true; }
    }
    
    public static class MenuItemSeparator extends MenuItemDesc {
        public MenuItemSeparator() {
            super(null, null, null);
        }
    }
    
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
        shell.setLocation(msgLstPt.x + wndPt.x, msgLstPt.y + wndPt.y);
        shell.pack();
        shell.open();        
    }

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

        final MenuItem newFirst = new MenuItem(messagesMenu, SWT.CHECK);
        final MenuItem oldFirst = new MenuItem(messagesMenu, SWT.CHECK);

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
    
    private void addToolbarRecoverButton(final ToolBar intoToolbar) {
        SelectionAdapter recoverTextSA = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                String text = null;
                if (event.widget instanceof MenuItem) {
                    MenuItem menuItem = (MenuItem) event.widget;
                    text = menuItem.getText();  // only has text if created from a MenuItem
                    System.out.println("text: " + text);
                }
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
                            final ArrayList[] msgs = pdb.getLostMessagesForDevice(did, new PDB.LostMessageProgress() {
                                public void progressTotal(int total) {
                                    setProgressBarMax(bar, total);
                                }
                                public void progressSelection(int amt) {
                                    updateProgressBar(bar, amt);
                                }
                            }, aggressive);
                    
                            myWindow.getDisplay().asyncExec(new Runnable() {
                                public void run() {
                                    boolean shouldUseOld = ((Boolean)Preferences.getPreferenceItem("tmOldRecovery", new Boolean(false))).booleanValue();
                                    if (shouldUseOld) {
                                        new DeletedMessages(intoToolbar.getShell(), msgs[0], msgs[1], pdb, did, getUDID(did));                                        
                                    } else {
                                        File tmp = DeletedMessages.getHTMLForRecovery(msgs[0], msgs[1], did, getUDID(did));
                                        System.out.println("Temp location is: " + tmp);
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
                                File retVal = File.createTempFile("recover", ".html");
                                retVal.deleteOnExit();
                                BufferedWriter htmlWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(retVal), Charset.forName("US-ASCII")));
                                DeletedAttachments.writePageStart(htmlWriter, isTrial, !deviceTrial);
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
                                closeDisposeDialog(loading);
                                
                                if (!Util.IS_MAC && Preferences.getBooleanPreferenceItem("tmForceIEEdge", false)) {
                                    Util.openURLInIE(retVal.getAbsolutePath());
                                } else {
                                    Util.openURLInBrowser(retVal.getAbsolutePath());
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                    recoverThread.start();
                }
            }
        };
        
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
    
    protected void addToolbarUpdateButton(final ToolBar intoToolbar, final ResourceBundle res) {
        Image img = Util.loadImage(intoToolbar.getDisplay(), "res/" + res.getString("TOOLBAR_UPDATE_IMAGE"));
        Image licImg = Registration.isPerDeviceTrial() ? Util.loadImage(intoToolbar.getDisplay(), "res/" + res.getString("TOOLBAR_REGISTER_IMAGE")) :
            Util.loadImage(intoToolbar.getDisplay(), "res/" + res.getString("TOOLBAR_LICENSE_IMAGE"));
        
        regButton = new ToolItem(intoToolbar, SWT.PUSH);
        regButton.setText(Registration.isPerDeviceTrial() ? "Register" : "My License");
        regButton.setImage(licImg);
        regButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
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
    
}
