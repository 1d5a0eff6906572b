/*
 * Lets the user pick a backup, then one of the summaries found in it, and shows that summary in
 * one of three stacked views: a browser page, a lazily filled file tree or a photo gallery.
 * Reading a manifest, building a page and saving all run on worker threads behind a loading
 * dialog, and only asyncExec callbacks touch widgets. Each callback first checks that its backup
 * or summary is still the one selected, so a slow result never overwrites a newer choice. The
 * shared state is the filter's currentUDID, the chosen backup's manifest and the gallery, all
 * reset whenever another backup is chosen.
 */
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The Backup Browser window: backups, the summaries found in the chosen backup, and the chosen
 * summary as a page, a file tree or a photo gallery.
 * Fields set in setupToolbar/setupForm (run by Splitter's constructor) must have no initializer.
 */
public class ScavengerUI extends Splitter {

	/** class of the summary last chosen, for the crash reporter */
	static Object _prevSummaryClass;

	/**
	 * Each item's data is its ScavengerSummary, which showSummary and save read back; the Save
	 * button stays disabled until a summary has been shown.
	 */
	Table mySummaryList;
	ScavengerFileFilter fileFilter;
	ToolItem saveButton;
	private ToolItem prefButton;
	/**
	 * views holds the browser and the tree permanently, plus at most one gallery; showView
	 * switches between them by setting stack.topControl.
	 */
	private StackLayout stack;
	private Composite views;
	private Tree fileTree;
	/**
	 * Set only while a gallery is the shown view: showView disposes it as soon as another view is
	 * chosen, and save reads its selection to pick which photos to save.
	 */
	private NicePhotoGallery gallery;
	/** manifest of the chosen backup, or null */
	private MBDB mbdb;

	public ScavengerUI(Display d) {
		super(d);
	}

	@Override
	protected void setupToolbar(Shell shell, ToolBar bar) {
		// The listener ignores its event, so save() works the same whether it is called from the
		// button or elsewhere.
		saveButton = setupSaveButton(bar, new Listener() {
			@Override
			public void handleEvent(Event e) {
				save();
			}
		});
		saveButton.setEnabled(false);
		// Kept in a field so that triggerPreferences can open this button's menu from outside the
		// toolbar.
		prefButton = addToolbarButtonWithMenu(res.getString("TOOLBAR_PREFERENCES_TEXT"), res.getString("TOOLBAR_PREFERENCES_IMAGE"), bar, false,
				makePrefs().toArray(new MenuItemDesc[0]));
		addToolbarHelpButton("TOOLBAR_HELP_TEXT", "TOOLBAR_HELP_IMAGE", bar, res);
		addToolbarSpace(bar, 8);
		addToolbarUpdateButton(bar, res);
	}

	/** A plain Save button; saveItDBBDefault saves the chosen summary (it also takes a null event). */
	protected ToolItem setupSaveButton(ToolBar bar, Listener saveItDBBDefault) {
		ToolItem button = new ToolItem(bar, SWT.PUSH);
		button.setText(res.getString("TOOLBAR_SAVE_TEXT"));
		button.setImage(Util.loadImage(bar.getDisplay(), "res/" + res.getString("TOOLBAR_SAVE_IMAGE")));
		button.addListener(SWT.Selection, saveItDBBDefault);
		return button;
	}

	/** The preferences menu: where to look for backups, proxy. */
	protected ArrayList<MenuItemDesc> makePrefs() {
		ArrayList<MenuItemDesc> prefs = new ArrayList<MenuItemDesc>();
		Collections.addAll(prefs, setupCustomBackupLocMenuItems());
		prefs.add(new MenuItemSeparator());
		prefs.add(setupProxyMenuItem());
		return prefs;
	}

	@Override
	public boolean triggerPreferences() {
		// A synthetic selection whose detail is SWT.ARROW, the value SWT uses for a click on a
		// drop-down tool item's arrow, so the listener responds as it would to that click.
		Event fake = new Event();
		fake.detail = SWT.ARROW;
		prefButton.notifyListeners(SWT.Selection, fake);
		return true;
	}

	/** Backups, summaries, and a stack of the views of a summary. */
	@Override
	protected void setupForm(SashForm form) {
		// Start empty; refreshAllFromPDB replaces both once the loading thread has delivered the
		// filter.
		deviceInfoTable = new HashMap();
		sortedDevices = new ArrayList();
		// The table is virtual: rows are filled on demand from their index, and each row's data
		// must end up as the backup's Long id, because getSelectedUDID reads it back.
		myBackupsList = addColumn(form, res.getString("DEVICE_COLUMN_HEADER"), new Listener() {
			@Override
			public void handleEvent(Event e) {
				mapBackupToTableItem((TableItem) e.item, myBackupsList.indexOf((TableItem) e.item));
			}
		}, false);
		myBackupsList.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				Long did = getSelectedUDID();
				// -1 means nothing is selected, and clicking the backup already shown again does
				// not reload it.
				if (did >= 0 && !did.equals(fileFilter.currentUDID))
					updateWithChosenDevice(did);
			}
		});
		mySummaryList = new Table(form, SWT.V_SCROLL | SWT.H_SCROLL);
		mySummaryList.setBackground(WHITE_BACKGROUND_COLOR);
		mySummaryList.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				showSummary((ScavengerSummary) e.item.getData());
			}
		});

		views = new Composite(form, SWT.NONE);
		stack = new StackLayout();
		views.setLayout(stack);
		myMessagesList = getBrowser(views);
		// Pages use custom schemes as commands: display: opens a file, upgrade: starts activation,
		// vmemo: plays a voice memo, and external http links open in the system browser. Any other
		// location, such as the temp file: pages and the welcome URL, returns early so the browser
		// navigates normally.
		myMessagesList.addLocationListener(new LocationAdapter() {
			@Override
			public void changing(LocationEvent event) {
				String loc = event.location;
				try {
					if (loc.startsWith("display:"))
						open(new File(URI.create(loc).getPath()));
					else if (loc.startsWith("upgrade:"))
						handleUpgrade(loc, myMessagesList, ScavengerUI.this);
					else if (loc.startsWith("vmemo:"))
						playVoiceMemo(loc);
					else if (loc.startsWith("http") && !Util.isWelcomeURL(loc))
						Util.openURLInBrowser(loc);
					else
						return;
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				// Reached only for a handled scheme; it cancels the navigation so the browser
				// stays on the current page.
				event.doit = false;
			}
		});
		// Virtual tree: the tree's own data is the root record, and SetData gives each item the
		// (record, name) pair at index e.index of its parent's dbb_children. Folders get an item
		// count equal to their number of children, so SWT asks for those only when the folder is
		// expanded.
		fileTree = new Tree(views, SWT.VIRTUAL | SWT.MULTI);
		fileTree.addListener(SWT.SetData, new Listener() {
			@Override
			public void handleEvent(Event e) {
				TreeItem item = (TreeItem) e.item, parent = item.getParentItem();
				// A child item exists only after its parent's SetData has set the item count, so
				// the parent's pair is always already stored when it is looked up here.
				MBDB.Record folder = parent == null ? (MBDB.Record) fileTree.getData() : node(parent).getFirst();
				Pair<MBDB.Record, String> node = folder.dbb_children.get(e.index);
				item.setData(node);
				item.setText(node.getSecond());
				if (node.getFirst().dbb_children != null)
					item.setItemCount(node.getFirst().dbb_children.size());
			}
		});
		showView(myMessagesList);
		version7BackupsList();
		form.setWeights(new int[] {25, 25, 50});
	}

	@SuppressWarnings("unchecked")
	private static Pair<MBDB.Record, String> node(TreeItem item) {
		return (Pair<MBDB.Record, String>) item.getData();
	}

	private void showView(Control c) {
		if (gallery != null && c != gallery) {
			gallery.dispose();
			gallery = null;
		}
		stack.topControl = c;
		views.layout();
	}

	/** Keeps the filter; runs on the loading thread, so no widgets here. */
	@Override
	public void updateWithDeviceInfo(BackupFileFilter f) {
		fileFilter = (ScavengerFileFilter) f;
	}

	/** Lists the filter's backups, newest first. */
	@Override
	public void refreshAllFromPDB() {
		// Sorts descending by each backup's Long "datelong", so a backup with 200 is listed before
		// one with 100.
		final HashMap<Long, HashMap> backups = fileFilter.loadDeviceInfo();
		ArrayList<Long> ids = new ArrayList<Long>(backups.keySet());
		ids.sort(new Comparator<Long>() {
			@Override
			public int compare(Long a, Long b) {
				return ((Long) backups.get(b).get("datelong")).compareTo((Long) backups.get(a).get("datelong"));
			}
		});
		deviceInfoTable = backups;
		sortedDevices = ids;
		// Resetting the count to 0 first discards the cached rows, so they are filled again even
		// when the number of backups has not changed.
		myBackupsList.setItemCount(0);
		myBackupsList.setItemCount(ids.size());
		showStartScreen();
	}

	@Override
	protected void unselectEverything() {
		myBackupsList.deselectAll();
		// A null id clears currentUDID and the summary list without reading anything.
		updateWithChosenDevice((Long) null);
		showStartScreen();
	}

	/** id of the selected backup, or -1 */
	Long getSelectedUDID() {
		TableItem[] sel = myBackupsList.getSelection();
		return sel.length > 0 ? (Long) sel[0].getData() : -1L;
	}

	/** Reads the chosen backup's manifest and lists its summaries (null: nothing chosen). */
	protected void updateWithChosenDevice(final Long did) {
		mySummaryList.removeAll();
		saveButton.setEnabled(false);
		showView(myMessagesList);
		myMessagesList.setText("");
		mbdb = null;
		// The assignment inside the condition records the new choice before any reading starts;
		// with a null id it clears currentUDID and stops.
		if (fileFilter == null || (fileFilter.currentUDID = did) == null)
			return;
		final Display display = myWindow.getDisplay();
		final File backup = new File(fileFilter.getBackupPath(did));
		// The dialog is closed in the finally block, so it also goes away when reading the
		// manifest throws.
		final Shell loading = Main.dialogIt("Reading backup...", "Please Wait", null, null, myWindow, true, true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final MBDB manifest = MBDB.readBackupManifest(backup);
					// Both calls run off the UI thread; a null manifest, meaning a backup without
					// one, still gives a summary list built from the raw files.
					final ArrayList<ScavengerSummary> summaries = fileFilter.generateSummaries(manifest, backup);
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							// The user chose another backup while this one was being read, so its
							// summaries are dropped.
							if (!did.equals(getSelectedUDID()))
								return;
							mbdb = manifest;
							for (ScavengerSummary s : summaries) {
								TableItem item = new TableItem(mySummaryList, SWT.NONE);
								item.setText(s.getTitle());
								item.setData(s);
								item.setImage(s.getNonResourceImage() != null ? new Image(display, s.getNonResourceImage()) : Util.loadImage(display, "res/" + s.getImageName()));
								if (!s.isEnabled)
									item.setForeground(display.getSystemColor(SWT.COLOR_GRAY));
							}
						}
					});
				} finally {
					closeDisposeDialog(loading);
				}
			}
		}).start();
	}

	/** A progress callback showing in a Main.dialogIt loading dialog. */
	private TextProgressCallback progressCallback(Shell loading) {
		final ProgressBar bar = Main.fetchPBFromLoading(loading);
		final Text text = Main.fetchTextFromLoading(loading);
		return new TextProgressCallback() {
			public void resetProgress() { updateProgressBar(bar, 0); }
			public void setMax(int max) { setProgressBarMax(bar, max); }
			public void incrementProgress(int steps) { incrementProgressBarProgress(bar, steps); }
			public void setText(String t) { updateText(text, t); }
		};
	}

	/** Shows a summary: its file tree, or (made on a worker thread) its page or photo gallery. */
	private void showSummary(final ScavengerSummary s) {
		_prevSummaryClass = s.getClass();
		saveButton.setEnabled(true);
		showView(myMessagesList);
		myMessagesList.setText("");
		try {
			// The tree is shown at once because it is already built. A disabled HTML summary gets
			// its "no data" page, and a disabled summary of any other kind leaves the blank page.
			if (s instanceof ScavengerFileTreeSummary) {
				MBDB.Record root = ((ScavengerFileTreeSummary) s).getRoot();
				fileTree.setData(root);
				fileTree.removeAll();
				fileTree.setItemCount(root.dbb_children.size());
				showView(fileTree);
			} else if (!s.isEnabled) {
				if (s instanceof ScavengerHTMLSummary)
					myMessagesList.setUrl(((ScavengerHTMLSummary) s).getHTMLForDisabled().toURI().toString());
			} else {
				loadSummary(s);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void loadSummary(final ScavengerSummary s) {
		final Long did = getSelectedUDID();
		final String udid = getUDID(did);
		final File backup = new File(fileFilter.getBackupPath(did));
		final Shell loading = Main.dialogIt(s.getLoadingMessage(), s.getLoadingTitle(), null, null, myWindow, true, !s.supportsLoadingBar());
		if (s.supportsLoadingBar())
			s._pcb = progressCallback(loading);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// This may show a password prompt, so it runs on the worker thread rather than
					// the UI thread. The keybag is null when the summary does not need one or when
					// no password was given.
					final Keybag keybag = s.requiresEncryption() ? fileFilter.parseKeybag(did, true).getLeft() : null;
					// Every summary that reaches this point is either a photo gallery, which is
					// prepared instead of getting a page, or an HTML summary.
					final File page = s instanceof PhotoGallerySummary ? null
							: ((ScavengerHTMLSummary) s).getHTMLForSummary(keybag, Registration.isTrialForUDID(udid), backup, udid);
					if (s instanceof PhotoGallerySummary)
						((PhotoGallerySummary) s).filterSortAndPrepare(keybag, backup, s._pcb);
					myWindow.getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							TableItem[] sel = mySummaryList.getSelection();
							if (sel.length == 0 || sel[0].getData() != s)
								return; // chosen again meanwhile: this result is for what is no longer chosen
							if (page != null) {
								myMessagesList.setUrl(page.toURI().toString());
							} else if (s instanceof PhotoGallerySummary) { // an HTML summary with no page (e.g. no password) shows nothing
								gallery = new NicePhotoGallery(views, (PhotoGallerySummary) s, keybag, backup);
								showView(gallery);
							}
						}
					});
				} catch (IOException | RuntimeException e) {
					// Failures for the backup that is still current surface as plain runtime
					// errors; others are wrapped so the crash reporter can tell they came from a
					// backup that is no longer chosen.
					throw did.equals(fileFilter.currentUDID) ? new RuntimeException(e) : new CrashReporter.NonCurrentBackupException(e);
				} finally {
					closeDisposeDialog(loading);
				}
			}
		}).start();
	}

	/** saveItDBBDefault: saves the chosen summary into a folder the user picks, then opens it. */
	private void save() {
		TableItem[] sel = mySummaryList.getSelection();
		final Long did = getSelectedUDID();
		if (sel.length == 0 || did < 0)
			return;
		final ScavengerSummary s = (ScavengerSummary) sel[0].getData();
		final String udid = getUDID(did);
		final boolean trial = Registration.isTrialForUDID(udid);
		// In a trial, only summaries that allow it may be saved; the dialog's OK button starts the
		// upgrade for this device.
		if (trial && !s.allowTrialSave()) {
			Main.dialogIt("Saving is not available in the trial. Please activate this device to save.", "Trial", null,
					new Main.DialogResponder() {
						@Override
						public void okPressed() {
							handleUpgrade("upgrade://" + udid, myMessagesList, ScavengerUI.this);
						}
					}, myWindow);
			return;
		}
		String folder = getSavePath();
		if (folder == null)
			return;
		final boolean isTree = s instanceof ScavengerFileTreeSummary;
		// A tree is saved into a folder named after the summary's title, while any other summary
		// is saved under its default file name.
		final String newLocation = folder + File.separator + (isTree ? s.getTitle() : s.getDefaultSaveName());
		// The widget state is read here on the UI thread, because the worker thread below must not
		// touch widgets.
		int[] picked = gallery == null ? null : gallery.getSelectionIndices();
		final int[] photos = picked == null || picked.length == 0 ? null : picked; // none picked: all
		final ArrayList<Pair<MBDB.Record, String>> files = new ArrayList<Pair<MBDB.Record, String>>();
		if (isTree) {
			// Saves the selected tree nodes, or the whole tree, one entry per domain, when nothing
			// is selected.
			for (TreeItem item : fileTree.getSelection())
				files.add(node(item));
			if (files.isEmpty())
				files.addAll(((ScavengerFileTreeSummary) s).getRoot().dbb_children);
		}
		final File backup = new File(fileFilter.getBackupPath(did));
		final Shell saving = Main.dialogIt(s.getSavingMessage(), "Saving", null, null, myWindow, true, !(s instanceof ScavengerPhotoSummary));
		final ProgressCallback progress = progressCallback(saving);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Keybag keybag = s.requiresEncryption() ? fileFilter.parseKeybag(did, true).getLeft() : null;
					if (s instanceof ScavengerPhotoSummary) {
						ScavengerPhotoSummary p = (ScavengerPhotoSummary) s;
						p.filterSortAndPrepare(keybag, backup, progress);
						p.doCustomSave(newLocation, keybag, trial, backup, udid, photos, progress);
					} else if (isTree) {
						saveFiles(files, new File(newLocation), keybag, backup);
					} else if (!s.doCustomSave(newLocation, keybag, trial, backup, udid)) {
						FileUtils.copyFile(((ScavengerHTMLSummary) s).getHTMLForSummary(keybag, trial, backup, udid), new File(newLocation));
					}
				} catch (IOException e) {
					// Because the exception propagates, the finally block still closes the dialog,
					// but the success message and the opening of the saved files are skipped.
					throw new RuntimeException(e);
				} finally {
					closeDisposeDialog(saving);
				}
				myWindow.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						Main.dialogIt(s.getCustomSaveMessage(newLocation), "Success!", null, myWindow);
						open(new File(s.getCustomSaveOpenLocation(newLocation)));
					}
				});
			}
		}).start();
	}

	/** Copies tree nodes (folders with all in them), decrypted, into dir. */
	private static void saveFiles(Iterable<Pair<MBDB.Record, String>> nodes, File dir, Keybag keybag, File backup) throws IOException {
		// Folders recurse into a subfolder of the same name, so a pair for folder "Library"
		// holding "a.db" ends up as dir/Library/a.db.
		for (Pair<MBDB.Record, String> n : nodes) {
			File to = new File(dir, n.getSecond());
			if (n.getFirst().dbb_children != null)
				saveFiles(n.getFirst().dbb_children, to, keybag, backup);
			else
				copyOut(n.getFirst(), backup, keybag, to);
		}
	}

	/** Writes the decrypted contents of a backup file to a file; nothing when the backup lacks it. */
	private static void copyOut(MBDB.Record r, File backup, Keybag keybag, File to) throws IOException {
		File f = Util.findRecordInBackup(backup, r);
		// Commons IO creates the missing parent folders and closes the decrypted stream once it
		// has been copied.
		if (f != null)
			FileUtils.copyInputStreamToFile(EncryptionReader.openEncryptedFileForRead(f, r, keybag), to);
	}

	/** Opens a file or folder with the system's program for it. */
	private static void open(File f) {
		Program.launch(f.getAbsolutePath());
	}

	/** vmemo://domain/path (both URL-encoded): opens a decrypted copy of the voice memo. */
	private void playVoiceMemo(String loc) throws IOException {
		String[] parts = loc.substring("vmemo://".length()).split("/", 2);
		String domain = URLDecoder.decode(parts[0], "UTF-8"), path = URLDecoder.decode(parts[1], "UTF-8");
		Long did = getSelectedUDID();
		File backup = new File(fileFilter.getBackupPath(did));
		// A record from the manifest is preferred; without a manifest, the file is looked up by
		// the hash of its domain and path.
		MBDB.Record r = mbdb == null ? null : mbdb.findRecord(domain, path);
		if (r == null)
			r = ScavengerSummary.searchRawFiles(backup, domain, path);
		// The temp file keeps the memo's extension so that the system picks a program able to play
		// it.
		File memo = File.createTempFile("vmemo", "." + FilenameUtils.getExtension(path));
		memo.deleteOnExit();
		copyOut(r, backup, fileFilter.parseKeybag(did, true).getLeft(), memo);
		open(memo);
	}

	/**
	 * The pattern CallHistorySummary matches against the digits of address book numbers:
	 * "%" and the last digits of address, or null for an e-mail address or no digits.
	 */
	static String getPhoneSuffix(String address) {
		// For "+1 (555) 010-9999" the digits are "15550109999", and the result is "%" followed by
		// Util.getShortPhone of those digits; any address containing "@" gives null.
		String digits = address.replaceAll("\\D", "");
		return address.indexOf('@') >= 0 || digits.isEmpty() ? null : "%" + Util.getShortPhone(digits);
	}
}
