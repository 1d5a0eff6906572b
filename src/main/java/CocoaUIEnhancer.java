import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Hooks the About, Preferences and Quit items of the macOS application menu (Mac only).
 */
public class CocoaUIEnhancer {
	private final String appName;

	public CocoaUIEnhancer(String appName) {
		this.appName = appName;
	}

	/** Runs the given listeners when the matching item of the application menu is chosen. */
	public void hookApplicationMenu(Display display, Listener quitListener, Listener aboutListener, Listener preferencesListener) {
		Menu systemMenu = display.getSystemMenu();
		if (systemMenu == null)
			return; // no application menu on this platform
		for (MenuItem item : systemMenu.getItems()) {
			switch (item.getID()) {
			case SWT.ID_QUIT:
				item.setText("Quit " + appName);
				item.addListener(SWT.Selection, quitListener);
				break;
			case SWT.ID_ABOUT:
				item.setText("About " + appName);
				item.addListener(SWT.Selection, aboutListener);
				break;
			case SWT.ID_PREFERENCES:
				item.addListener(SWT.Selection, preferencesListener);
				break;
			}
		}
	}
}
