import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/**
 * The voicemail window: Splitter's devices, callers and messages, with only the
 * tools that work on voicemails.
 */
public class SplitterVM extends Splitter {

	public SplitterVM(Display d) {
		super(d);
	}

	// no search, parent tools, recovery or print: they read text messages only.
	// Register/Update stay: reload() needs them.
	@Override
	protected void setupToolbar(Shell shell, ToolBar bar) {
		setupExportButton(bar, false);
		addToolbarSortButton(bar);
		setupDeleteButton(bar);
		addToolbarSpace(bar, 8);
		addToolbarButton("TOOLBAR_COPY_TEXT", "TOOLBAR_COPY_IMAGE", bar, res, false);
		setupPrefrencesButton(bar);
		addToolbarHelpButton("TOOLBAR_HELP_TEXT", "TOOLBAR_HELP_IMAGE", bar, res);
		addToolbarSpace(bar, 8);
		addToolbarUpdateButton(bar, res);
	}
}
