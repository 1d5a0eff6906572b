/*
 * Builds a progress window shown during an import, with device and status labels, a progress bar,
 * a read-only log and a button that copies the log to the clipboard. The constructor stores the
 * newest instance in a static field, so the static methods update whichever dialog was built last.
 * Every widget update is posted with asyncExec to the display thread, letting background work call
 * these methods from any thread, and each runnable checks disposal again because the window can
 * close between posting and running. Close requests are refused, with a tooltip, until setClosable
 * is called.
 */
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;

public class LoadingDialog {
    public Shell myWindow;
    private Text myTextArea;
    private ProgressBar myProgressBar;
    private Label myLabel,
                  myDeviceLabel;
    /**
     * Read by the Close listener; while false, every close request is vetoed.
     */
    private boolean isClosable = false; 
    
    /**
     * Set by each constructor and never cleared, so the static methods keep targeting a disposed
     * dialog and rely on their isDisposed checks.
     */
    private static LoadingDialog theLoadingDialog;
    
    /**
     * setMaxProgress scales its argument by this, so 10 directories become a maximum of 30.
     */
    public static final int PROGRESS_PER_DIR = 3;
    
    /**
     * Creates widgets directly, so it must run on the display's thread. Size and position come
     * from calculateWindowLocation under the same two keys addListenerToSaveLoc uses at the end.
     */
    public LoadingDialog(Display parent) {
        myWindow = new Shell(parent, SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.RESIZE);
        theLoadingDialog = this;
        
        ResourceBundle res = Resources.getLocalizedStringsBundle();
        
        myWindow.setText(res.getString("BACKUPS_LOADED_TITLE"));
        myWindow.setImages(Main.icons);
        
        Rectangle clientConstraints = Util.calculateWindowLocation(null, parent, 600, 500, "blWindowLocation", "blWindowSize");
        myWindow.setSize(clientConstraints.width, clientConstraints.height);
        myWindow.setLocation(clientConstraints.x, clientConstraints.y);
        ToolTip tip = new ToolTip(myWindow, SWT.ICON_INFORMATION);
        tip.setMessage("Please wait for import to finish before closing!");
        myWindow.addListener (SWT.Close, new Listener () {
            public void handleEvent (Event event) {
                // The assignment vetoes the close while isClosable is false, and its value decides
                // the branch, so the tooltip shows only on a vetoed close.
                if (!(event.doit = isClosable))
                    tip.setVisible (true);
            }
        });
        
        GridLayout gridLayout = new GridLayout();
        // The icon fills the first column across two rows beside the device and status labels;
        // each later widget spans both columns.
        gridLayout.numColumns = 2;
        myWindow.setLayout(gridLayout);
        
        Label iconLabel = new Label(myWindow, SWT.NONE);
        // Needs Main.icons to hold at least two images.
        iconLabel.setImage(Main.icons[1]);
        GridData ilgd = new GridData();
        ilgd.verticalSpan = 2;
        iconLabel.setLayoutData(ilgd);
        
        myDeviceLabel = new Label(myWindow, SWT.LEFT);
        GridData ldgd = new GridData();
        ldgd.horizontalAlignment = SWT.FILL;
        myDeviceLabel.setLayoutData(ldgd);
        myDeviceLabel.setText(res.getString("LOADING_STATUS_WELCOME") + " " + Util.getProductName() + "!");
        
        myLabel = new Label(myWindow, SWT.LEFT);
        GridData lgd = new GridData();
        lgd.horizontalAlignment = SWT.FILL;
        myLabel.setLayoutData(lgd);
        myLabel.setText(res.getString("LOADING_STATUS_SEARCHING"));
        
        myProgressBar = new ProgressBar(myWindow, SWT.HORIZONTAL | SWT.SMOOTH);
        myProgressBar.setMinimum(0);
        myProgressBar.setMaximum(100);
        myProgressBar.setSelection(0);
        GridData pbgd = new GridData();
        pbgd.horizontalAlignment = SWT.FILL;
        pbgd.horizontalSpan = 2;
        myProgressBar.setLayoutData(pbgd);
        
        Label logLabel = new Label(myWindow, SWT.LEFT | SWT.WRAP);
        GridData logLabelData = new GridData();
        logLabelData.horizontalAlignment = SWT.FILL;
        logLabelData.horizontalSpan = 2;
        logLabel.setLayoutData(logLabelData);
        logLabel.setText(res.getString("LOADING_LOG_LABEL"));

        int style = SWT.READ_ONLY | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL;
        myTextArea = new Text(myWindow, style);
        GridData gridData = new GridData();
        gridData.horizontalSpan = 2;
        gridData.verticalAlignment = SWT.FILL;
        // Only the log grabs extra space, so resizing grows the log while the other rows keep
        // their natural height.
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalAlignment = SWT.FILL;
        gridData.grabExcessHorizontalSpace = true;
        myTextArea.setLayoutData(gridData);
        myTextArea.setBackground(parent.getSystemColor(SWT.COLOR_WHITE));

        Text bottomText = new Text(myWindow, SWT.READ_ONLY | SWT.WRAP | SWT.H_SCROLL);
        GridData bottomTextData = new GridData();
        bottomTextData.horizontalAlignment = GridData.FILL;
        bottomTextData.horizontalSpan = 2;
        bottomText.setLayoutData(bottomTextData);
        bottomText.setText(res.getString("LOADING_BOTTOM_FULL"));
        bottomText.setBackground(parent.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        
        Button copy = new Button(myWindow, SWT.PUSH);
        GridData bgd = new GridData();
        bgd.horizontalAlignment = GridData.CENTER;
        bgd.horizontalSpan = 2;
        copy.setLayoutData(bgd);
        copy.setText("Copy");
        copy.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                String toCopy = myTextArea.getText();
                // An empty log is not copied.
                if (toCopy.length() == 0)
                    return;
                try {
                    Clipboard clipboard = new Clipboard(myWindow.getDisplay());
                    String textData = toCopy;
                    TextTransfer textTransfer = TextTransfer.getInstance();
                    Transfer[] transfers = new Transfer[]{textTransfer};
                    Object[] data = new Object[]{textData};
                    clipboard.setContents(data, transfers);
                    // A Clipboard holds native resources, so it is disposed as soon as the
                    // contents are set.
                    clipboard.dispose();
                } catch (SWTError t) {
                    Main.dialogIt("Copy failed. If you're running a\nclipboard manager program, please\nclose it and try again!", "Copy Failed!", null, myWindow);

                }
            }
        });
        Util.addListenerToSaveLoc(myWindow, "blWindowLocation", "blWindowSize");
    }

    public boolean isDisposed() {
        return myWindow.isDisposed();
    }
    
    public void show() {
        myWindow.open();
    }
    
    /**
     * Null once the window is disposed, so callers must check before using it.
     */
    public Display getDisplay() {
        if (this.isDisposed())
            return null;
        return myWindow.getDisplay();
    }

    public void appendText(final String text) {
        if (!myTextArea.isDisposed()) {
            // The inner check is needed because the area can be disposed after posting but before
            // the runnable runs.
            myTextArea.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (!myTextArea.isDisposed()) {
                        myTextArea.append(text);
                        myTextArea.append("\n");
                    }
                }
            });
        }
    }
    
    /**
     * Entry point for code without a dialog reference; does nothing until a dialog exists.
     */
    public static void appendText2(String text) {
        if (theLoadingDialog != null)
            theLoadingDialog.appendText(text);
    }
    
    public static void appendProgress(final int by) {
        if (theLoadingDialog != null && !theLoadingDialog.myProgressBar.isDisposed()) {
            // Reading and writing the selection inside one runnable applies increments posted from
            // several threads one after another on the UI thread, so none is lost.
            theLoadingDialog.myProgressBar.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (theLoadingDialog != null && !theLoadingDialog.myProgressBar.isDisposed())
                        theLoadingDialog.myProgressBar.setSelection(theLoadingDialog.myProgressBar.getSelection() + by);
                }
            });
        }
    }
    
    /**
     * Shared across calls; -1 lets the first call through.
     */
    private static long lastStatusSet = -1;
    /**
     * A call within 250 ms of the last accepted one is dropped, progress included, and returns
     * false: calls at T, T+100 and T+300 ms apply the first and third. The timestamp is updated
     * even when no dialog exists; true only when an update was posted.
     */
    public static boolean setStatusAndAppendPiggybackProgress(final String newText, final int progress) {
        long millis = System.currentTimeMillis();
        if (millis - lastStatusSet < 250) {
            return false;
        }
        lastStatusSet = millis;
        
        if (theLoadingDialog != null && !theLoadingDialog.myLabel.isDisposed()) {
            theLoadingDialog.myLabel.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (theLoadingDialog != null && !theLoadingDialog.myLabel.isDisposed())
                        theLoadingDialog.myLabel.setText(newText);
                    if (theLoadingDialog != null && !theLoadingDialog.myProgressBar.isDisposed())
                        theLoadingDialog.myProgressBar.setSelection(theLoadingDialog.myProgressBar.getSelection() + progress);
                }
            });
            return true;
        }
        return false;
    }
    
    public static void setStatusLabel(final String newText) {
        if (theLoadingDialog != null && !theLoadingDialog.myLabel.isDisposed()) {
            theLoadingDialog.myLabel.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (theLoadingDialog != null && !theLoadingDialog.myLabel.isDisposed())
                        theLoadingDialog.myLabel.setText(newText);
                }
            });
        }
    }
    
    public static void setDeviceLabel(final String newText) {
        if (theLoadingDialog != null && !theLoadingDialog.myDeviceLabel.isDisposed()) {
            theLoadingDialog.myDeviceLabel.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (theLoadingDialog != null && !theLoadingDialog.myDeviceLabel.isDisposed())
                        theLoadingDialog.myDeviceLabel.setText(newText);
                }
            });
        }
    }
    
    /**
     * Replaces the maximum with max * PROGRESS_PER_DIR and leaves the current selection unchanged.
     */
    public void setMaxProgress(final int max) {
        if (!myProgressBar.isDisposed()) {
            myProgressBar.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (!myProgressBar.isDisposed())
                        myProgressBar.setMaximum(max * PROGRESS_PER_DIR);
                }
            });
        }
    }
    
    /**
     * Raises the maximum by moreMax raw units, with no PROGRESS_PER_DIR scaling.
     */
    public static void appendMaxProgress(final int moreMax) {
        if (theLoadingDialog != null && !theLoadingDialog.myProgressBar.isDisposed()) {
            theLoadingDialog.myProgressBar.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (theLoadingDialog != null && !theLoadingDialog.myProgressBar.isDisposed()) {
                        int currMax = theLoadingDialog.myProgressBar.getMaximum();
                        theLoadingDialog.myProgressBar.setMaximum(currMax + moreMax);
                    }
                }
            });
        }
    }
    
    /**
     * Reads the maximum when the runnable runs, so a maximum raised by updates posted before it
     * still gets filled.
     */
    public void jumpToDone() {
        if (!myProgressBar.isDisposed()) {
            myProgressBar.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (!myProgressBar.isDisposed())
                        myProgressBar.setSelection(myProgressBar.getMaximum());
                }
            });
        }
    }
    
    /**
     * Only lifts the close veto; the window stays open until the user closes it.
     */
    public void setClosable() {
        isClosable = true;
    }
}
