/*
 * Launches the desktop application. main installs a shutdown hook and VM crash reporting, then
 * constructs Main, which opens the SWT display, loads icons and proxy settings, and picks a file
 * filter and main window from Kind.softwareKind. Repair and cleaner kinds show their window and
 * run the event loop directly. Other kinds load backups through BackupLoader on a worker thread
 * while the constructor's thread runs the event loop, and the worker posts the final refresh and
 * the window display back with display.asyncExec. Failures go to runCrashReporter, which posts a
 * report and, once per process, shows a crash window before exiting.
 */
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Constructing an instance runs the whole application on the calling thread; the constructor
 * returns only after the main window closes and the display is disposed, unless the process exits
 * first.
 */
public class Main {
	/**
	 * Display obtained in the constructor; every widget and event loop in this class runs against
	 * it.
	 */
	Display display;
	/**
	 * Main UI for the current software kind. It is assigned on the constructor's thread, read by
	 * the worker thread, and set to null by the worker on OutOfMemoryError.
	 */
	SplitterI mainWindow;
	/**
	 * Shared window icons, filled by the constructor through getIcons before any dialogIt call
	 * passes them to setImages.
	 */
	static Image[] icons;
	/**
	 * When true, main skips the log-file setup, the shutdown hook and VM crash reporting.
	 */
	public static final boolean DEBUG = false;
	public static final boolean DEBUG_FILE = false;
	public static final boolean DEMO_MODE = false;
	public static final boolean REMOVALS_FOR_EL_CAP = true;
	public static final boolean CLEAR_DATA = false;
	public static final boolean SYNC_MOTION = false;

	public static void setup_logfiles() {
	}

	/**
	 * Writes OS, JVM, memory, path and SWT details and each command-line argument to standard
	 * output, one item per line; it only prints.
	 */
	public static void print_system_information(String[] args) {
		System.out.println("Running on " + System.getProperty("os.name") + " " + System.getProperty("os.version")
				+ " " + System.getProperty("os.arch") + " -- " + "Java version "
				+ System.getProperty("java.version"));
		
		System.out.println(System.getProperty("java.home"));
		System.out.print("Class path: ");
		System.out.println(System.getProperty("java.class.path"));

		java.lang.Thread t = Thread.currentThread();
		System.out.println("mainthread: " + t.getName() + " " + t.getId() + " " + t);

		for (String arg : args) {
			System.out.println(arg);
		}

		// Runtime reports both memory values in bytes.
		System.out.println("Total JVM memory upon launch: " + Runtime.getRuntime().totalMemory() + "\nMaximum JVM memory: "
				+ Runtime.getRuntime().maxMemory());
		System.out.println(Util.getVersionString());
		System.out.println("java.library.path: " + System.getProperty("java.library.path"));
		System.out.println("sun.arch.data.model: " + System.getProperty("sun.arch.data.model"));
		System.out.println("swt platform: " + SWT.getPlatform());
		System.out.println("swt version: " + SWT.getVersion());
		System.out.println("Ext dirs: " + System.getProperty("java.ext.dirs"));
		System.out.println("browser version: " + System.getProperty("org.eclipse.swt.browser.IEVersion"));
	}

	/**
	 * Registers a JVM shutdown hook that runs Util.updaterShutdownCleanup on its own thread, so it
	 * also runs on the System.exit calls this class makes.
	 */
	public static void setup_shutdown_hooks() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				Util.updaterShutdownCleanup();
			}
		});
		
		System.out.println("Shutdown hook attached");
	}

	/**
	 * Shell of the loading dialog, published once that dialog is shown; it stays null in repair
	 * and cleaner modes.
	 */
	public static Shell backupsLoaded = null;

	/**
	 * Uses a Swing confirm dialog rather than SWT. Choosing Yes exits the JVM with status 0, while
	 * No or closing the dialog just returns.
	 */
	public static void secondaryMain(String[] args) {
		// Another instance is already running: offer to close this one
		int close = JOptionPane.showConfirmDialog(null, Util.getProductName()
				+ " is already running, would you like to close it?", "Already Running",
				JOptionPane.YES_NO_OPTION);
		if (close == JOptionPane.YES_OPTION) {
			System.exit(0);
		}
	}

	/**
	 * Setup runs only when DEBUG is false. Anything thrown while constructing Main is printed and
	 * handed to the crash reporter on the default display.
	 */
	public static void main(String[] args) {
		if (!DEBUG) {
			setup_logfiles();
		
			setup_shutdown_hooks();
		
			try {
				// Wrapped so that a failure to set up crash reporting cannot stop startup.
				CrashReporter.reportVMCrashes();
			} catch(Throwable t){}
		}
		
			
		try {
			new Main();
		} catch (Throwable t) {
			System.out.println("crash during main construction " + t);
			t.printStackTrace();
			runCrashReporter(Display.getDefault(), t);
		}
	}
	
	public Main() {
		try {
			// Display.getDefault loads SWT's native library. If that fails there is no UI to show
			// an error, so the error is posted as a crash report and the process exits with status
			// 0.
			display = Display.getDefault();
		} catch (UnsatisfiedLinkError swtLibError) {
			Util.postCrashReport(CrashReporter.formatError(swtLibError, CrashReporter.getErrorKind(swtLibError)).toString());
			System.out.println("unsatisfied link error: " + swtLibError);

			System.exit(0);
		}
		// Must come before any dialog, because dialogIt reads the static icons field.
		icons = getIcons(display);
		
		Registration.setupProxyFromPreferences();

		// These kinds never build a file filter, loader or worker thread, and they return from the
		// constructor after disposing the display.
		if (Kind.softwareKind == Kind.SoftwareKind.REPAIR || Kind.softwareKind == Kind.SoftwareKind.CLEANER) {
			// The repair wizard finds its backups itself: no loading dialog, loader or database.
			try {
				mainWindow = new CleanerBrowser(display);
				mainWindow.show();
				Util.initializeUpdater();
				BackupLoader.dialogMojavePermissions(mainWindow.getShell());
				Shell shell = mainWindow.getShell();
				// Standard SWT event loop; preferences are saved only after the shell or display
				// is gone.
				while (!shell.isDisposed() && !display.isDisposed()) {
					if (!display.readAndDispatch())
						display.sleep();
				}
				Preferences.savePreferencesInfo();
			} catch (Throwable t) {
				runCrashReporter(display, t);
			}
			// Reached after a normal close and also when the crash reporter returns without
			// exiting.
			display.dispose();
			return;
		}
		
		/** Make objects in a try-catch **/
		PDB pdbTemp = null;
		BackupFileFilter fileFilterTemp = null;
		try {
			// Only VOICEMAIL and the default case create a PDB. The other filters leave pdbTemp
			// null, which later makes the worker skip updateWithPDB.
			switch(Kind.softwareKind){
				case VOICEMAIL:
					fileFilterTemp = new PDBVM();
					pdbTemp = (PDB) fileFilterTemp;
					break;
				
				case TMATTACH:
				case SCAVENGER:
				case ADDRESSBOOK:
					fileFilterTemp = new ScavengerFileFilter();
					break;
					
				case WHATSAPP:
					fileFilterTemp = new DecipherChatFileFilter();
					break;
					
				case PLTOOL:
					fileFilterTemp = new PowerlogFileFilter();
					break;				
					
				default:
					fileFilterTemp = new PDB();
					pdbTemp = (PDB) fileFilterTemp;
			}
	
		} catch(Exception t){
			runCrashReporter(display, t);
		}
		
		final PDB pdb = pdbTemp;
		final BackupFileFilter fileFilter = fileFilterTemp;
		// A null filter can only follow a failure in the switch above. This call still posts a
		// report, but the once-only flag may keep a second crash window from opening.
		if(fileFilter == null)
			runCrashReporter(display, new Exception ("Unexpected null file filter"));
		

			try {				
				
				//Initialize main UI
				switch(Kind.softwareKind){
					case VOICEMAIL:
						mainWindow = new SplitterVM(display);
						break;
					
					case TMATTACH:
					case ADDRESSBOOK:
						// These kinds received a filter above but have no window. The exception
						// reaches the outer catch and the crash reporter.
						throw new RuntimeException("Should not be making ADDRESSBOOK or TMATTACH");
						
					case SCAVENGER:
						mainWindow = new ScavengerUI(display);
						break;
						
					case WHATSAPP:
						mainWindow = new DecipherChatUI(display);
						break;
						
					case PLTOOL:
						mainWindow = new BatteryUI(display);
						break;				
						
					case TEXTMESSAGE:
						mainWindow = new Splitter(display);
						break;

					default:
						break;
				}

				// The loading dialog is shown before the worker starts, so BackupLoader reports
				// progress into a window that is already open.
				final LoadingDialog loadedBackups = new LoadingDialog(display);
				loadedBackups.show();
				
				// Warns when free space is under 1 GB, using the loading dialog's shell as the
				// parent.
				checkWarnDiskSpace(loadedBackups.myWindow);
				
				backupsLoaded = loadedBackups.myWindow;
				
				final BackupLoader loader = new BackupLoader(loadedBackups);

				Shell shell = mainWindow.getShell();
				// The Mac menu listeners capture this mainWindow reference and are attached before
				// the worker starts.
				setup_osx_listeners(display, mainWindow);

				// Loads backups off the UI thread so the event loop below keeps the loading dialog
				// responsive. The final refresh and the showing of the main window are posted back
				// with asyncExec.
				Thread workThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Becomes true only after loadBackups returns without throwing.
						boolean loadedLib = false;
						try {
							loader.loadBackups(fileFilter);
							// Marks that the backups finished loading
							loadedLib = true;


							// pdb is only non-null when the file filter is a PDB
							if(pdb != null){
								mainWindow.updateWithPDB(pdb);
							}
							mainWindow.updateWithDeviceInfo(fileFilter);
							
							// Two increments of 3, six progress units in total, recorded after the
							// window updates.
							loadedBackups.appendProgress(3);
							loadedBackups.appendProgress(3);

							// The user may have closed everything while loading ran. asyncExec on
							// a disposed display throws, so the worker stops quietly instead.
							if(display.isDisposed()){
								return;
							}
							// Queued before the show runnable below. SWT runs asyncExec runnables
							// in the order they were posted, so messages are refreshed before the
							// window appears.
							display.asyncExec(new Runnable() {							
								@Override
								public void run() {
									try {
										//after asyncExec returns we are on the event dispatch thread (edt)
										//load up the rest of the calls, these look in mainWindow's pdb for messages
										//so this is neccesary to load all of them
										mainWindow.refreshAllFromPDB();
									} catch (Exception e) {
										// Rethrown unchecked so the failure propagates out of
										// readAndDispatch into the constructor's outer catch,
										// which reports it.
										throw new RuntimeException(e);
									}
								}
							});

							//send to event loop to finish loading up the program
							loadedBackups.appendText("Finished importing backups into "
									+ Util.getVersionString() + ".");
							// Moves the loading dialog to its finished state after the completion
							// text.
							loadedBackups.jumpToDone();
							
							if(display.isDisposed()){
								return;
							}
							
							// Showing the window and starting the updater must happen on the UI
							// thread, so they are posted instead of called here.
							display.asyncExec(new Runnable() {
								@Override
								public void run() {
									try {
										mainWindow.show();
										Util.initializeUpdater();
										BackupLoader.dialogMojavePermissions(mainWindow.getShell());
									} catch (Throwable t) {
										runCrashReporter(display, t);
									}
								}
							});
						} catch (final Throwable t) {
						
							// Dropping the main window reference on OutOfMemoryError lets its data
							// be collected while the crash reporter runs.
							if (t instanceof OutOfMemoryError) {
								mainWindow = null;
							}

							if (!loadedLib) {
								runCrashReporter(display, t);
								return;
							} else {
								runCrashReporter(display, t);
								return;
							}
						}
					}
				});

				// Started only after the shell is fetched and the Mac listeners are attached.
				workThread.start();

				// monitor GUI events until the main window is closed
				while (!shell.isDisposed() && !display.isDisposed()) {
					if (!display.readAndDispatch())
						display.sleep();
				}

			} catch (Throwable t) {
				// Catches failures during window setup and any exception rethrown from a posted
				// runnable during the event loop.
				t.printStackTrace();
				runCrashReporter(display, t);

				// keep GUI event loop until crash reporter is closed
				while (true) {
					if (!display.readAndDispatch())
						display.sleep();
				}
			}
		
		try {
			// Runs only after the main shell closes normally. A failure here is logged and
			// reported, and the display is still disposed afterwards.
			Preferences.savePreferencesInfo();
		} catch(Throwable t){
			System.out.println("caught for main preference save: " + t);
			t.printStackTrace();
			runCrashReporter(display, t);
		}
		
		display.dispose();
	}

	/**
	 * Set by the first runCrashReporter call. Later calls still post their report but return
	 * before opening another crash window.
	 */
	static boolean reporterAlreadyRun = false;

	
	/**
	 * Prefixes each println(String) with the current Date in brackets, as "[<date>] message". The
	 * other print and println overloads write unchanged.
	 */
	public static class DatePrintStream extends PrintStream {
		public DatePrintStream (OutputStream out, boolean autoflush){
			super(out, autoflush);
		}
		
		@Override
		public void println(String string){
			Date date = new Date();
			super.println("[" + date.toString() + "] " + string);
		}
	}
	
	
	/**
	 * Every call posts the formatted report first. Only the first call, and only with a live
	 * display, goes on to show the crash window through syncExec, so a caller on another thread
	 * blocks until that window closes and the process exits.
	 */
	public static void runCrashReporter(Display display, Throwable t) {
		final Display d = display;
		final Throwable ex = t;
		
		//Might take a while
		Thread crashReportSubmission = Util.postCrashReport(CrashReporter.formatError(t, CrashReporter.getErrorKind(t)).toString());
		
		if (reporterAlreadyRun) {
			return;
		} else {
			reporterAlreadyRun = true;
		}
		
		// The flag is already set at this point. A first call with no usable display therefore
		// also stops later calls from opening a window.
		if (display == null || display.isDisposed()) return;
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				CrashReporter cr = new CrashReporter(d, ex);
				cr.show();
				// The updater is started from the crash window as well, so an update check can run
				// even after startup failed.
				Util.initializeUpdater();
				Util.checkForUpdates(false);
				Shell newShell = cr.getShell();

				// Each pass dispatches one event and continues. If dispatch throws, the loop
				// either keeps going when there is no report thread, or waits for that thread to
				// finish and then breaks out to exit.
				while (!newShell.isDisposed() && !d.isDisposed()) {
					try {
						if (!d.readAndDispatch())
							d.sleep();
						continue;
					} catch(Throwable secondException){
						//If an exception gets thrown here for whatever reason
						//just let the user try and submit crash reports
						if(crashReportSubmission == null){
							continue;
						}
						try {
							crashReportSubmission.join();
						} catch (InterruptedException e) {
						}
					}
					break;
				}

				// Reached when the crash window closes, the display is disposed, or the loop
				// breaks after a second exception.
				System.exit(0);
			}
		};
		// syncExec runs r on the UI thread. When called from that thread it runs inline, so r's
		// event loop replaces the caller's.
		display.syncExec(r);
	}
	
	/**
	 * Acts only on Mac, where it wires the application menu's Quit, About and Preferences items
	 * through CocoaUIEnhancer. Quit saves preferences itself and exits, so the constructor's later
	 * save never runs.
	 */
	public static void setup_osx_listeners(Display display, final SplitterI mainWindow) {
		if (Util.IS_MAC) {
			Listener myQuitListener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					Preferences.savePreferencesInfo();
					System.exit(0);
				}
			};

			Listener myAboutListener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					about(display);
				}
			};

			Listener myPreferencesListener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					preferences(display, mainWindow);
				}
			};

			CocoaUIEnhancer enhancer = new CocoaUIEnhancer(Util.getProductName());
			enhancer.hookApplicationMenu(display, myQuitListener, myAboutListener, myPreferencesListener);
		}
	}

	/**
	 * Exits the JVM. The return is never reached and only satisfies the boolean signature.
	 */
	public boolean quit() {
		System.exit(0);
		return true;
	}

	/**
	 * Lets the main window handle the request first. The fallback dialog appears when there is no
	 * window or triggerPreferences returns false.
	 */
	public static void preferences(Display display, SplitterI mainWindow) {
		boolean didPref=false;
		if(mainWindow!=null)
			didPref = mainWindow.triggerPreferences();
		if(!didPref)
			dialogIt("There are currently no preferences!", "Preferences", display,null);

	}

	/**
	 * Returns the first direct child of the shell that is a ProgressBar, or null; nested
	 * composites are not searched. This matches dialogIt with loading set, where the bar is a
	 * direct child of the shell.
	 */
	public static ProgressBar fetchPBFromLoading(Shell loading) {
		Control[] children = loading.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof ProgressBar) {
				return ((ProgressBar) children[i]);
			}
		}

		return null;
	}

	/**
	 * Returns the first direct child Text, which is the message field in a dialogIt shell, or null
	 * if there is none.
	 */
	public static Text fetchTextFromLoading(Shell loading) {
		Control[] children = loading.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Text) {
				return ((Text) children[i]);
			}
		}

		return null;
	}

	/**
	 * Plain message dialog with an Ok button and no callback.
	 */
	public static Shell dialogIt(String msgtext, String title, Display theDisplay, Shell parent) {
		return dialogIt(msgtext, title, theDisplay,null, parent);
	}
	/**
	 * Callback run after the dialog's Ok button has closed the dialog.
	 */
	public interface DialogResponder {
		public void okPressed();
	}
	/**
	 * getButtonTitle labels a second dialog button, and pressing that button calls okPressed. The
	 * two constants are ready-made titles padded with spaces.
	 */
	public interface MoreDialogResponder extends DialogResponder {
		public static final String CONTACT_US="  Contact Us  ";
		public static final String ABOUT_ACTIVATIONS = "  More about Activations  ";

		public String getButtonTitle();
	}
	public static Shell dialogIt(String msgtext, String title, Display theDisplay, DialogResponder dr,
			Shell parent) {
		return dialogIt(msgtext, title, theDisplay,dr,parent,false,false);
	}
	public static Shell dialogIt(String msgtext, String title, Display theDisplay, DialogResponder okResponder, MoreDialogResponder helpResponder,
			Shell parent) {
		
		return dialogIt(msgtext, title, theDisplay,okResponder,parent,false,false, 0, 0, helpResponder);
	}
	
	public static Shell dialogIt(String msgtext, String title, Display theDisplay, DialogResponder dr,
			Shell parent, boolean loading, boolean indeterminateLoading) {
		return dialogIt(msgtext, title, theDisplay,dr,parent,loading,indeterminateLoading,0 , 0);
	}

	public static Shell dialogIt(String msgtext, String title, Display theDisplay, DialogResponder dr, Shell parent,
			boolean loading, boolean indeterminateLoading, int widthHint, int heightHint) {
		return dialogIt(msgtext, title, theDisplay, dr, parent, loading, indeterminateLoading, widthHint, heightHint, null);
	}
	/**
	 * Builds and opens, without blocking, a primary-modal two-column dialog. It has a product icon
	 * on the left and the read-only message on the right, then either a progress bar when loading
	 * is set or an Ok button plus an optional second button. Returns the open shell so callers can
	 * close it or reach its bar and text.
	 */
	public static Shell dialogIt(String msgtext, String title, Display theDisplay, DialogResponder dr, Shell parent,
			boolean loading, boolean indeterminateLoading, int widthHint, int heightHint, MoreDialogResponder helpButton) {
		// theDisplay may be null only when parent is given; with both null, parent.getDisplay
		// throws before the explicit check below.
		if (theDisplay == null) {
			theDisplay = parent.getDisplay();
		}

		if (theDisplay == null) {
			System.out.println("display is null! " + parent);
			throw new RuntimeException("theDisplay is still null! parent:" + parent);
		}

		// Default size is 450 wide, and 200 tall on Mac or 250 elsewhere. The same rectangle
		// supplies the position applied after packing.
		Rectangle clientConstraints = Util.calculateWindowLocation(parent, theDisplay, 450, Util.IS_MAC ? 200 : 250);

		Shell prefWindow;
		if (parent == null) {
			prefWindow = new Shell(theDisplay, SWT.PRIMARY_MODAL | SWT.BORDER | SWT.TITLE);
		} else {
			prefWindow = new Shell(parent, SWT.PRIMARY_MODAL | SWT.BORDER | SWT.TITLE);
		}

		// Layout stuff and images
		prefWindow.setText(title);
		prefWindow.setSize(clientConstraints.width, clientConstraints.height);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		prefWindow.setLayout(gridLayout);

		prefWindow.setImages(icons);
		int justification = SWT.LEFT;

		// Separator row spanning both columns
		Label separator = new Label(prefWindow, SWT.NONE);
		GridData gridData = new GridData();
		gridData.horizontalSpan = 2;
		separator.setLayoutData(gridData);

		// Product icon
		Label label = new Label(prefWindow, SWT.NONE);
		// PLTOOL, BATTERY and kinds without a case leave the label without an image, but the label
		// still takes its 100-pixel column.
		switch(Kind.softwareKind){
			case VOICEMAIL:
				label.setImage(Util.loadImage(theDisplay, "res/dialog_icon_vm.png"));
				break;
			
			case WHATSAPP:
				label.setImage(Util.loadImage(theDisplay, "res/dialog_icon_wa.png"));
				break;
				
			case TMATTACH:
			case TEXTMESSAGE:
				label.setImage(Util.loadImage(theDisplay, "res/dialog_icon.png"));
				break;
				
			case SCAVENGER:
				label.setImage(Util.loadImage(theDisplay, "res/dialog_icon_bb.png"));
				break;
				
			case ADDRESSBOOK:
				label.setImage(Util.loadImage(theDisplay, "res/dialog_icon_cb.png"));
				break;
			
			case REPAIR:
				label.setImage(Util.loadImage(theDisplay, "res/dialog_icon_br.png"));
				break;
			case CLEANER:
				label.setImage(Util.loadImage(theDisplay, "res/dialog_icon_pr.png"));
				break;	
			case ACTIVITY:
				label.setImage(Util.loadImage(theDisplay, "res/dialog_icon_at.png"));
				break;
			case REFRESH:
				label.setImage(Util.loadImage(theDisplay, "res/dialog_icon_pr.png"));
				break;	
			case SCREEN:
				label.setImage(Util.loadImage(theDisplay, "res/dialog_icon_st.png"));
				break;	
			case PLTOOL:	
				break;
				
			case MESSENGER:
				label.setImage(Util.loadImage(theDisplay, "res/dialog_icon_me.png"));
			case BATTERY:
				break;
		}

		gridData = new GridData();
		gridData.verticalAlignment = SWT.BEGINNING;
		gridData.grabExcessVerticalSpace = true;
		gridData.grabExcessHorizontalSpace = false;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.horizontalSpan = 1;
		gridData.verticalSpan = 2;
		// Fixes the icon column at 100 pixels so the message column takes the remaining width.
		gridData.widthHint = 100;
		label.setLayoutData(gridData);
		
		Text text = new Text(prefWindow, SWT.H_SCROLL | SWT.WRAP | SWT.READ_ONLY | justification);
		text.append(msgtext);
		
		// The body font is created once per process from the first dialog's Text font and reused
		// by every later dialog: 14 points on Mac, 12 elsewhere.
		if(dialogBodyFont==null){
			//Font Resizing
			if(Util.IS_MAC){
				Font initialFont = text.getFont();
				FontData[] fontData = initialFont.getFontData();
			    for (int i = 0; i < fontData.length; i++) {
			        fontData[i].setHeight(14);
			    }
			    Font resizedFont = new Font(theDisplay, fontData);
			    dialogBodyFont=resizedFont;
			} else {
				Font initialFont = text.getFont();
				FontData[] fontData = initialFont.getFontData();
			    for (int i = 0; i < fontData.length; i++) {
			        fontData[i].setHeight(12);
			    }
			    Font resizedFont = new Font(theDisplay, fontData);
			    dialogBodyFont=resizedFont;
			}
		}
		text.setFont(dialogBodyFont);
		
		gridData = new GridData();
		gridData.verticalAlignment = SWT.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.horizontalSpan = 1;
		gridData.verticalSpan = 2;
		gridData.grabExcessHorizontalSpace = true;
		text.setLayoutData(gridData);
		text.setBackground(theDisplay.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		text.setEditable(false);
		

		if (loading) {
			// An indeterminate bar animates without a value. A normal bar is advanced by the
			// caller, for example through fetchPBFromLoading.
			ProgressBar pb = new ProgressBar(prefWindow, indeterminateLoading ? SWT.INDETERMINATE : SWT.NONE);
			GridData gridDataPB = new GridData();
			gridDataPB.grabExcessHorizontalSpace = true;
			gridDataPB.horizontalAlignment = SWT.FILL;
			gridDataPB.horizontalSpan = 2;
			pb.setLayoutData(gridDataPB);

			pb.forceFocus();
		} else {
			Button b = new Button(prefWindow, SWT.PUSH);
			b.setText("    Ok    ");

			// The dialog is closed before the optional dr callback runs.
			b.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					prefWindow.close();
					if (dr != null) {
						dr.okPressed();
					}
				}
			});

			b.setFocus();

			GridData gridDataB = new GridData();
			gridDataB.horizontalSpan = 1;
			// With a second button, Ok takes one column and fills it. Without one, Ok spans both
			// columns and sits at the right edge.
			if (helpButton!=null) {
				gridDataB.horizontalAlignment = SWT.FILL;
			} else {
				gridDataB.horizontalSpan = 2;
				gridDataB.horizontalAlignment = SWT.RIGHT;
			}
			b.setLayoutData(gridDataB);

			if (helpButton!=null) {
				Button cancel = new Button(prefWindow, SWT.PUSH);
				cancel.setText(helpButton.getButtonTitle());

				// This button does not close the dialog; only its responder runs.
				cancel.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						helpButton.okPressed();
					}
				});

				GridData gridDataH = new GridData();
				gridDataH.horizontalAlignment = GridData.END;
				gridDataH.horizontalSpan = 1;
				cancel.setLayoutData(gridDataH);
			}
		}

		//pack everything
		prefWindow.pack();
		// Not supplied by caller: use default size
		if (widthHint == 0) {
			prefWindow.setSize(clientConstraints.width, clientConstraints.height);
		} else {
			// supplied by caller: use the hinted size
			prefWindow.setSize(widthHint, heightHint);
		}

		// The computed position is used even when the caller overrides the size.
		prefWindow.setLocation(clientConstraints.x, clientConstraints.y);

		// Good, open and return
		try {
			// open does not block; the caller's event loop keeps the dialog alive. An SWTException
			// is logged and the shell is still returned.
			prefWindow.open();
		} catch (SWTException swte) {
			System.out.println(swte);
			swte.printStackTrace();
		}

		return prefWindow;

	}

	public static void about(Display display) {
		StringBuilder sb = new StringBuilder(150);
		sb.append(Util.getVersionString());
		sb.append("\nCopyright ");
		int year = Calendar.getInstance().get(Calendar.YEAR);
		sb.append(year + "");
		sb.append(" Acme Software Co." + "\nhttps://acme-software.example\ninfo@acme-software.example");
		
		String text = sb.toString();
		sb = null;
		
		dialogIt(text, "About", display, null);
	}

	/**
	 * Runs only for TEXTMESSAGE when the database file exists. It copies the database to
	 * db_backup.sqlite in the app directory, writes the current epoch milliseconds to
	 * cleanupdtm.dat, then calls nastyDBCleanup40. The marker file is written before the cleanup
	 * runs. Any Throwable along the way is swallowed, so files already written stay in place.
	 */
	public void nastyDBCleanup40Runner(final LoadingDialog loadedBackups, PDB pdb) {
		switch (Kind.softwareKind) {
			default:
				break;
			case TEXTMESSAGE:
				try {
					
					final File file = new File(PDB.decipherAppDir + File.separator +"cleanupdtm.dat");
					File dbFile = PDB.dbFile();
					if (dbFile.exists()) {
						loadedBackups.appendText("Updating database... this will only happen once.");
						PDB.copyFile(dbFile, new File(PDB.decipherAppDir + File.separator + "db_backup.sqlite"));
						loadedBackups.appendText("Wrote db backup file.");
						
						PrintWriter pw = new PrintWriter(file);
						Date now = new Date();
						pw.println( now.getTime());
						pw.close();
						pdb.nastyDBCleanup40();
						
					}
				} catch (Throwable t) {
					
					// Fail silently
				}
				break;
		}
	}

	/**
	 * Returns the icon set for the current kind: sizes 16, 32 and 128 for most kinds, and five
	 * sizes for TEXTMESSAGE and TMATTACH. A kind without a case throws, and from the constructor
	 * that exception reaches main's crash handler.
	 */
	public static Image[] getIcons(Display theDisplay){
		switch(Kind.softwareKind){
		case VOICEMAIL:
			return new Image[] { Util.loadImage(theDisplay, "res/vm_icon16.png"),
					Util.loadImage(theDisplay, "res/vm_icon32.png"),
					Util.loadImage(theDisplay, "res/vm_icon128.png") };
			
		case TMATTACH:
		case TEXTMESSAGE:
			return new Image[] { Util.loadImage(theDisplay, "res/icon16.png"),
					Util.loadImage(theDisplay, "res/icon24.png"), Util.loadImage(theDisplay, "res/icon32.png"),
					Util.loadImage(theDisplay, "res/icon64.png"), Util.loadImage(theDisplay, "res/icon128.png") };
			
		case SCAVENGER:
			return new Image[] { Util.loadImage(theDisplay, "res/bb_icon16.png"),
					Util.loadImage(theDisplay, "res/bb_icon32.png"),
					Util.loadImage(theDisplay, "res/bb_icon128.png")};
			
		case ADDRESSBOOK:
			return new Image[] { Util.loadImage(theDisplay, "res/cb_icon16.png"),
					Util.loadImage(theDisplay, "res/cb_icon32.png"),
					Util.loadImage(theDisplay, "res/cb_icon128.png")};
		
		case WHATSAPP:
			return new Image[] { Util.loadImage(theDisplay, "res/wa_icon16.png"),
					Util.loadImage(theDisplay, "res/wa_icon32.png"),
					Util.loadImage(theDisplay, "res/wa_icon128.png")};
		case PLTOOL:
		case SCREEN:
		case ICLOUD:
			return new Image[] { Util.loadImage(theDisplay, "res/pv_icon16.png"),
					Util.loadImage(theDisplay, "res/pv_icon32.png"),
					Util.loadImage(theDisplay, "res/pv_icon128.png")};
		case REPAIR:
			return new Image[] { Util.loadImage(theDisplay, "res/br_icon16.png"),
					Util.loadImage(theDisplay, "res/br_icon32.png"),
					Util.loadImage(theDisplay, "res/br_icon128.png")};	
		case ACTIVITY:
			return new Image[] { Util.loadImage(theDisplay, "res/at_icon16.png"),
					Util.loadImage(theDisplay, "res/at_icon32.png"),
					Util.loadImage(theDisplay, "res/at_icon128.png")};
			
		case CLEANER:
		case REFRESH:
			return new Image[] { Util.loadImage(theDisplay, "res/pr_icon16.png"),
					Util.loadImage(theDisplay, "res/pr_icon32.png"),
					Util.loadImage(theDisplay, "res/pr_icon128.png")};
			
		case MESSENGER:
			return new Image[] { Util.loadImage(theDisplay, "res/me_icon16.png"),
					Util.loadImage(theDisplay, "res/me_icon32.png"),
					Util.loadImage(theDisplay, "res/me_icon128.png")};	
		// BATTERY shares the REPAIR icon files.
		case BATTERY:
			return new Image[] { Util.loadImage(theDisplay, "res/br_icon16.png"),
					Util.loadImage(theDisplay, "res/br_icon32.png"),
					Util.loadImage(theDisplay, "res/br_icon128.png")};
			
		default:
			throw new RuntimeException("No icons for program!");
		}
	}
	
	/**
	 * Swing counterpart of getIcons that returns only the 32-pixel image, resolved relative to the
	 * Main class. It covers fewer kinds than getIcons; ICLOUD and MESSENGER, for example, reach
	 * the default and throw.
	 */
	public static javax.swing.ImageIcon getProgJIcon(){
		switch(Kind.softwareKind){
		case VOICEMAIL:
			return new javax.swing.ImageIcon(Main.class.getResource("res/vm_icon32.png"));
			
		case TMATTACH:
		case TEXTMESSAGE:
			return new javax.swing.ImageIcon(Main.class.getResource("res/icon32.png"));
			
		case SCAVENGER:
			return new javax.swing.ImageIcon(Main.class.getResource("res/bb_icon32.png"));
			
		case ADDRESSBOOK:
			return new javax.swing.ImageIcon(Main.class.getResource("res/cb_icon32.png"));
		
		case WHATSAPP:
			return new javax.swing.ImageIcon(Main.class.getResource("res/wa_icon32.png"));
			
		case PLTOOL:
		case SCREEN:
			return new javax.swing.ImageIcon(Main.class.getResource("res/pv_icon32.png"));
			
		case REPAIR:
			return new javax.swing.ImageIcon(Main.class.getResource("res/br_icon32.png"));
			
		case CLEANER:
		case REFRESH:
			return new javax.swing.ImageIcon(Main.class.getResource("res/pr_icon32.png"));
		case ACTIVITY:
			return new javax.swing.ImageIcon(Main.class.getResource("res/at_icon32.png"));
		case BATTERY:
			return new javax.swing.ImageIcon(Main.class.getResource("res/br_icon32.png"));	
		default:
			throw new RuntimeException("No icon for this program!");
		}
	}
	
	/**
	 * Lazily created by dialogIt and shared by all its dialogs.
	 */
	private static Font dialogBodyFont;

	public static void checkWarnDiskSpace(Shell parent) {
		ResourceBundle res = Resources.getLocalizedStringsBundle();

		long capacity = Util.getAppDirCapacity();
		// A negative capacity is treated as unknown, and no warning is shown.
		if (capacity < 0)
			return;

		// warn below 1 GB of free space
		if (capacity < 1073741824L) {
			// The threshold 1073741824 is 1024 × 1024 × 1024 bytes. For example, 800,000,000 free
			// bytes is below it and triggers the warning.
			MessageBox mb = new MessageBox(parent, SWT.ICON_WARNING);
			
			// TEXTMESSAGE uses its own message key; every other kind uses the generic one.
			switch(Kind.softwareKind){
			case TEXTMESSAGE:
				mb.setMessage(res.getString("DISK_SPACE_WARNING_DTM"));
				break;
				
			default:
				mb.setMessage(res.getString("DISK_SPACE_WARNING"));
				break;
			}

			// The box opens only while the parent shell still exists, and it blocks until
			// dismissed.
			if (!parent.isDisposed()) {
				mb.open();
			}
		}
	}
}
