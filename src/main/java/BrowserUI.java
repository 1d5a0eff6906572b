import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A main window that is one Browser showing local HTML pages; the subclass listens to the page
 * changes and fills the pages in by running jQuery snippets.
 */
public abstract class BrowserUI implements SplitterI, LocationListener, ProgressListener {
	protected Shell myShell;
	protected Browser myBrowser;
	private final Display myDisplay;

	public BrowserUI(Display display) {
		myDisplay = display;
		myShell = new Shell(display);
		myShell.setImages(Main.icons);
		myShell.setText(Util.getProductName());
		myShell.setLayout(new FillLayout());
		Rectangle r = Util.calculateWindowLocation(null, display, 1000, 720);
		myShell.setBounds(r);
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				Main.runCrashReporter(myDisplay, e);
			}
		});

		myBrowser = Splitter.getBrowser(myShell);
		myBrowser.addLocationListener(this);
		myBrowser.addProgressListener(this);
		myBrowser.setUrl(getInitialURL());
	}

	/** the first page to show */
	public abstract String getInitialURL();

	/** runs the script in the page; may be called from any thread */
	protected void mainThreadBrowserExec(CharSequence js) {
		final String script = js.toString();
		inMainThread2(new Runnable() {
			public void run() {
				myBrowser.execute(script);
			}
		}, myBrowser);
	}

	/** loads the url; may be called from any thread */
	protected void mainThreadGoToUrl(final String url) {
		inMainThread2(new Runnable() {
			public void run() {
				myBrowser.setUrl(url);
			}
		}, myBrowser);
	}

	protected void inMainThread2(Runnable r, Browser b) {
		inMainThread2(r, new Composite[]{b});
	}

	/** runs r on the UI thread and waits for it, unless one of the controls is gone */
	protected void inMainThread2(final Runnable r, final Composite[] cs) {
		if (myDisplay.isDisposed())
			return;
		myDisplay.syncExec(new Runnable() {
			public void run() {
				for (Composite c : cs) {
					if (c == null || c.isDisposed())
						return;
				}
				r.run();
			}
		});
	}

	/** the pages are driven by scripts: turn them on and reload the page if they were off */
	protected void ensureJavascript() {
		if (!myBrowser.getJavascriptEnabled()) {
			myBrowser.setJavascriptEnabled(true);
			myBrowser.refresh();
		}
	}

	public Shell getShell() {
		return myShell;
	}

	public void show() {
		if (!myShell.isDisposed())
			myShell.open();
	}

	/** backups are found by the window itself: no database to show */
	public void updateWithPDB(PDB pdb) {
	}

	public void updateWithDeviceInfo(BackupFileFilter f) {
	}

	public void refreshAllFromPDB() throws Exception {
	}

	/** no preferences window */
	public boolean triggerPreferences() {
		return false;
	}
}
