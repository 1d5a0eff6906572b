/*
 * Shows recovered deleted messages in an SWT window and can also write them to a temporary HTML
 * file. The constructor stacks header images, notes and two checkable tables in a five-column
 * grid: complete messages sorted newest first, then fragments. Each createMessageTable call adds
 * its table followed by a row of buttons (select all, copy checked rows, open FAQ), so the order
 * of the calls sets the on-screen order. Clicking a column header runs a SortListener that
 * reorders rows by rebuilding items. getHTMLForRecovery writes the same lists as a page through
 * DeletedMessagePage, in the order the lists are given.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class DeletedMessages {
    public static final String NO_CONTACT = "Deleted Contact";

    private Shell myWindow;
    /** Holds localized strings */
    private ResourceBundle res;

    PDB myPDB;
    /**
     * Both tables are created by the constructor, one for complete messages and one for fragments.
     */
    Table confidentTable, fragmentTable;
    /**
     * System color taken from the Display, used as the foreground of rows whose message has
     * inMainLog set.
     */
    Color grayColor;

    /**
     * Full-width rows span all five cells, while each button row fills four cells, so the next
     * full-width control wraps onto a new row.
     */
    private static final int NUM_COLUMNS = 5;

    /**
     * Builds and opens the window, then returns without blocking. msgs is sorted in place by
     * createMessageTable, so the caller's list is left in newest-first order; did is used for
     * contact lookups and udid for the trial check.
     */
    public DeletedMessages(Shell parentShell, ArrayList<PDB.RecoveredMessage> msgs, ArrayList<PDB.RecoveredMessage> fragments, PDB pdb, String did, String udid) {
        myPDB = pdb;

        Display parent = parentShell.getDisplay();
        grayColor = parent.getSystemColor(SWT.COLOR_GRAY);

        myWindow = new Shell(parent, SWT.TITLE | SWT.CLOSE | SWT.RESIZE);

        res = Resources.getLocalizedStringsBundle();
        int count = msgs.size() + fragments.size();
        myWindow.setText(res.getString("RECOVER_DELETED_TITLE"));
        myWindow.setImages(Main.icons);
        // Asks for a 725 by 715 window placed relative to the parent shell; the returned rectangle
        // supplies both the size and the position.
        Rectangle clientConstraints = Util.calculateWindowLocation(parentShell, parent, 725, 715);
        myWindow.setSize(clientConstraints.width, clientConstraints.height);
        myWindow.setLocation(clientConstraints.x, clientConstraints.y);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = NUM_COLUMNS;
        myWindow.setLayout(gridLayout);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        data.grabExcessVerticalSpace = false;
        data.horizontalAlignment = SWT.BEGINNING;
        data.grabExcessHorizontalSpace = true;
        data.horizontalSpan = NUM_COLUMNS;
        Label headerLabel = new Label(myWindow, SWT.LEFT);
        headerLabel.setImage(Util.loadImage(myWindow.getDisplay(), "res/recoverimage.png"));
        headerLabel.setLayoutData(data);

        data = new GridData(SWT.FILL, SWT.FILL, false, false);
        data.horizontalSpan = NUM_COLUMNS;
        data.horizontalAlignment = SWT.BEGINNING;
        Label lr = new Label(myWindow, SWT.LEFT | SWT.WRAP);
        lr.setImage(Util.loadImage(myWindow.getDisplay(), "res/recovered.png"));
        lr.setLayoutData(data);

        data = new GridData(SWT.FILL, SWT.FILL, true, false);
        data.grabExcessVerticalSpace = false;
        data.horizontalAlignment = SWT.FILL;
        data.grabExcessHorizontalSpace = true;
        data.horizontalSpan = NUM_COLUMNS;
        Text textArea = new Text(myWindow, SWT.WRAP | SWT.READ_ONLY);
        textArea.setBackground(parent.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        textArea.append("The box below contains recovered iPhone text messages. With iOS6, the contact name is often unavailable while the while the messages and dates are fairly accurate. We recommend that you scroll to the bottom of the list since some messages may have incorrect dates. Also, check the Recovered Fragments section below. If you don't see your deleted messages we recommend that your \"force\" a new backup and try running recover again. See our F.A.Q. for how to \"force\" a backup.");
        textArea.setLayoutData(data);

        // The complete-messages table goes directly under its explanatory text, since grid cells
        // fill in creation order.
        confidentTable = createMessageTable(msgs, did, true, false, udid);

        data = new GridData(SWT.FILL, SWT.FILL, false, false);
        data.horizontalSpan = NUM_COLUMNS;
        data.horizontalAlignment = SWT.BEGINNING;
        Label lf = new Label(myWindow, SWT.LEFT | SWT.WRAP);
        lf.setImage(Util.loadImage(myWindow.getDisplay(), "res/fragments.png"));
        lf.setLayoutData(data);

        data = new GridData(SWT.FILL, SWT.FILL, true, false);
        data.grabExcessVerticalSpace = false;
        data.horizontalAlignment = SWT.FILL;
        data.grabExcessHorizontalSpace = true;
        data.horizontalSpan = NUM_COLUMNS;
        textArea = new Text(myWindow, SWT.WRAP | SWT.READ_ONLY);
        textArea.setBackground(parent.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        textArea.append("This box contains recovered fragments of deleted iPhone text messages. When complete messages are unable to be recovered, there are often still fragments of the deleted messages remaining and that is what you see below.");
        textArea.setLayoutData(data);

        // Fragments are shown unsorted, in the order given.
        fragmentTable = createMessageTable(fragments, did, false, true, udid);
        // The cast holds because createMessageTable always sets a GridData; lowering minimumHeight
        // from 200 to 150 lets the fragment table shrink further than the message table.
        GridData fragData = (GridData) fragmentTable.getLayoutData();
        fragData.minimumHeight = 150;
        myWindow.layout();
        myWindow.open();
        // The posted runnable runs a nested event loop on the UI thread that dispatches events
        // until this window is disposed, sleeping whenever the queue is empty.
        parent.asyncExec(new Runnable() {
            public void run() {
                while (!myWindow.isDisposed()) {
                    if (!parent.readAndDispatch()) {
                        parent.sleep();
                    }
                }
            }
        });
    }

    /**
     * Adds a table and its button row to myWindow. When fragments is true, the table has a single
     * message column and no sorting is done. Otherwise the table has contact, sent/received, date
     * and message columns, and msgs is sorted newest first. Each item keeps its RecoveredMessage
     * as data, which the sorter and the Select All button both read.
     */
    private Table createMessageTable(ArrayList<PDB.RecoveredMessage> msgs, String did, boolean grab, boolean fragments, final String udid) {
        if (!fragments) {
            // Negating compareTo reverses the date order: when m1 is later than m2, compareTo is
            // positive and the result negative, so m1 comes first.
            Collections.sort(msgs, new Comparator<PDB.RecoveredMessage>() {
                public int compare(PDB.RecoveredMessage m1, PDB.RecoveredMessage m2) {
                    return -1 * m1.date.compareTo(m2.date);
                }

                public boolean equals(Object other) {
                    return other == this;
                }
            });
        }
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        data.grabExcessVerticalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        data.grabExcessHorizontalSpace = true;
        data.horizontalSpan = NUM_COLUMNS;
        data.minimumHeight = 200;
        // CHECK gives every row a checkbox; the copy button exports only checked rows.
        Table tmpTable = new Table(myWindow, SWT.MULTI | SWT.CHECK | SWT.BORDER);
        tmpTable.setLinesVisible(true);
        tmpTable.setHeaderVisible(true);
        tmpTable.setLayoutData(data);

        String[] titles;
        if (fragments) {
            titles = new String[]{res.getString("RECOVER_DELETED_MSG")};
        } else {
            // Column indices are fixed here: 0 contact, 1 sent/received, 2 date, 3 message. The
            // copy and sort code read these indices.
            titles = new String[]{res.getString("RECOVER_DELETED_CONTACT"), res.getString("RECOVER_DELETED_SR"), res.getString("RECOVER_DELETED_DATE"), res.getString("RECOVER_DELETED_MSG")};
        }
        for (int i = 0; i < titles.length; i++) {
            TableColumn column = new TableColumn(tmpTable, SWT.NONE);
            column.setText(titles[i]);
            final int index = i;
            // Column 2 exists only in the four-column table and sorts by the stored Date instead
            // of the shown text.
            if (i == 2) {
                column.addListener(SWT.Selection, getSorter(i, tmpTable, true));
                if (!fragments) {
                    // The listener just added is the only Selection listener on this column, so
                    // index 0 is the SortListener from getSorter. Setting asc to false means the
                    // first click sorts oldest first, reversing the initial DOWN (newest first)
                    // order.
                    SortListener s = (SortListener) column.getListeners(SWT.Selection)[0];
                    s.asc = false;
                    tmpTable.setSortColumn(column);
                    tmpTable.setSortDirection(SWT.DOWN);
                }
            } else {
                column.addListener(SWT.Selection, getSorter(i, tmpTable, false));
            }
        }

        int count = msgs.size();
        // Uses the default locale's short date and time style.
        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        for (int i = 0; i < count; i++) {
            TableItem item = new TableItem(tmpTable, SWT.NONE);
            PDB.RecoveredMessage m = msgs.get(i);
            // Gray rows are also never checked by Select All.
            if (m.inMainLog) {
                item.setForeground(grayColor);
            }
            int msgIdx = 0;
            if (!fragments) {
                item.setText(0, nameLookup(did, m.name));
                item.setText(1, m.incoming ? res.getString("RECOVER_DELETED_RECV") : res.getString("RECOVER_DELETED_SENT"));
                // An absurd date is shown as "???", but the item's data still holds the real Date,
                // so sorting by date still places it.
                item.setText(2, PDB.isAbsurdDate(m.date) ? "???" : formatter.format(m.date));
                msgIdx = 3;
            } else {
                msgIdx = 0;
            }
            // In trial mode only the first five characters are kept; "Hello there" becomes "Hello
            // ..." plus the upgrade note. Math.min keeps substring in range when a message is
            // shorter than five characters.
            if (Registration.isTrialForUDID(udid)) {
                String sub = m.message.substring(0, Math.min(m.message.length(), 5));
                item.setText(msgIdx, sub + " ... To see the rest of this message, upgrade to the full version of Decipher TextMessage.");
            } else {
                item.setText(msgIdx, m.message);
            }
            item.setData(m);
        }
        // pack sizes each column to its content, then every column except the last (message)
        // column is capped at 200 pixels. The one-column fragment table is never capped.
        for (int i = 0; i < titles.length; i++) {
            TableColumn tc = tmpTable.getColumn(i);
            tc.pack();
            if ((i != titles.length - 1) && (tc.getWidth() > 200)) {
                tc.setWidth(200);
            }
        }
        tmpTable.layout();
        final Button selectAll = new Button(myWindow, SWT.PUSH);
        selectAll.setText("Select All");
        selectAll.addSelectionListener(new SelectionAdapter() {
            // Toggle state shared across clicks: the first click checks every row that is not in
            // the main log and relabels the button "Deselect", and the next click unchecks all
            // rows.
            boolean all = true;

            public void widgetSelected(SelectionEvent e) {
                int itemCount = tmpTable.getItemCount();
                for (int i = 0; i < itemCount; i++) {
                    TableItem item = tmpTable.getItem(i);
                    PDB.RecoveredMessage m = (PDB.RecoveredMessage) item.getData();
                    if (m.inMainLog) {
                        item.setChecked(false);
                    } else {
                        item.setChecked(all);
                    }
                }
                all = !all;
                selectAll.setText(all ? "Select All" : "Deselect");
            }
        });
        // With no rows there is nothing to select, so the button is disabled.
        selectAll.setEnabled(count > 0);

        Button add = new Button(myWindow, SWT.PUSH);
        GridData addData = new GridData(GridData.VERTICAL_ALIGN_CENTER);
        add.setLayoutData(addData);
        add.setText("Copy Checked to Clipboard");
        // Empty label filling the third grid cell, so the FAQ button lands in the fourth.
        new Label(myWindow, SWT.NONE).setText("");
        add.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Copies checked rows in their current table order as comma-separated text under a
                // header line. Values are the displayed item text, so trial-truncated messages and
                // "???" dates are copied as shown.
                TableItem[] items = tmpTable.getItems();
                ArrayList<PDB.RecoveredMessage> selected = new ArrayList<PDB.RecoveredMessage>(items.length);
                StringBuilder sb = new StringBuilder();
                if (fragments) {
                    sb.append("Message\n");
                } else {
                    sb.append("Contact,Sent/Recieved,Date,Message\n");
                }
                for (int i = 0; i < items.length; i++) {
                    if (items[i].getChecked()) {
                        sb.append(items[i].getText(0));
                        if (!fragments) {
                            sb.append(",");
                            sb.append(items[i].getText(1));
                            sb.append(",");
                            sb.append(items[i].getText(2));
                            sb.append(",");
                            sb.append(items[i].getText(3));
                        }
                        sb.append("\n");
                    }
                }
                boolean copied = true;
                try {
                    // Creating or filling the clipboard can throw SWTError; the catch reports
                    // failure in a dialog instead of letting the error escape the event handler.
                    Clipboard clipboard = new Clipboard(myWindow.getDisplay());
                    TextTransfer textTransfer = TextTransfer.getInstance();
                    Transfer[] transfers = new Transfer[]{textTransfer};
                    Object[] data = new Object[]{sb.toString()};
                    clipboard.setContents(data, transfers);
                    clipboard.dispose();
                } catch (SWTError copyFail) {
                    // Don't let the error bring us down!
                    copied = false;
                }
                if (copied) {
                    Main.dialogIt("Your recovered messages have now been copied, you can paste them into any text editor like Word or Notepad.", "Recovered Messages Copied", myWindow.getDisplay(), myWindow);
                } else {
                    Main.dialogIt("Copy failed. If you're running a\nclipboard manager program, please\nclose it and try again!", "Copy Failed!", null, myWindow);
                }
            }
        });

        Button faq = new Button(myWindow, SWT.PUSH);
        faq.setText("See our FAQ");
        faq.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                try {
                    // Opens the FAQ page with the platform's URL opener: open on a Mac, rundll32
                    // elsewhere. A launch failure is rethrown unchecked.
                    if (Util.IS_MAC) {
                        Runtime.getRuntime().exec("open https://support.example/faq/");
                    } else {
                        Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler https://support.example/faq/");
                    }
                } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                }
            }
        });
        return tmpTable;

    }

    /**
     * Base type of the sorters, exposing asc so createMessageTable can set the starting direction.
     * Its own handleEvent throws, and each instance returned by getSorter overrides it.
     */
    public class SortListener implements Listener {
        public boolean asc = true;

        public void handleEvent(Event e) {
            throw new UnsupportedOperationException(e.toString());
        }
    }

    /**
     * Returns an insertion sort over the table's items. For each row i, it scans earlier rows j
     * from the top, and at the first j where the order rule holds it creates a copy of row i at
     * index j (texts, data, color, check state), disposes the original, and re-reads the items.
     * Rows 0..i stay sorted after each step. Each click flips asc, so the next click reverses the
     * order.
     */
    private Listener getSorter(final int index, final Table tmpTable, final boolean doDate) {
        return new SortListener() {
            public void handleEvent(Event e) {
                TableItem[] items = tmpTable.getItems();
                // Text columns compare with the default locale's Collator; the date column
                // compares the RecoveredMessage dates and needs no collator.
                Collator collator = doDate ? null : Collator.getInstance(Locale.getDefault());
                TableColumn column = (TableColumn) e.widget;
                for (int i = 1; i < items.length; i++) {
                    String value1 = doDate ? null : items[i].getText(index);
                    Comparable data1 = doDate ? ((PDB.RecoveredMessage) items[i].getData()).date : null;
                    for (int j = 0; j < i; j++) {
                        String value2 = doDate ? null : items[j].getText(index);
                        Comparable data2 = doDate ? ((PDB.RecoveredMessage) items[j].getData()).date : null;

                        int comp = doDate ? data1.compareTo(data2)
                                : collator.compare(value1, value2);
                        // asc true moves a row above the first smaller one, giving descending
                        // order. For texts B, A, C: A stays after B, then C is inserted at 0,
                        // giving C, B, A. asc false gives ascending order.
                        if ((asc && comp > 0) || (!asc && comp < 0)) {
                            String[] values = {items[i].getText(0),
                                    items[i].getText(1),
                                    items[i].getText(2),
                                    items[i].getText(3)};
                            TableItem item = new TableItem(tmpTable, SWT.NONE, j);
                            item.setText(values);
                            item.setData(items[i].getData());
                            item.setForeground(items[i].getForeground());
                            item.setChecked(items[i].getChecked());
                            items[i].dispose();
                            items = tmpTable.getItems();
                            break;
                        }
                    }
                }
                tmpTable.setSortColumn(column);
                // The arrow follows the order just produced: DOWN after a descending pass with asc
                // true, UP after an ascending pass.
                tmpTable.setSortDirection(asc ? SWT.DOWN : SWT.UP);
                asc = !asc;
            }
        };
    }

    /**
     * Null and the literal "Deleted" are returned unchanged; any other value is resolved to a
     * contact name through MessagesDict for the device did.
     */
    private static String nameLookup(String did, String number) {
        if (number == null || number.equals("Deleted")) {
            return number;
        }
        return MessagesDict.lookupNameForContact(did, number, true);
    }

    /**
     * Writes messages and then fragments into a UTF-16 temporary file that is deleted when the JVM
     * exits. isFirst is true only for the first entry of each list. IOException is rethrown
     * unchecked.
     */
    public static File getHTMLForRecovery(ArrayList<PDB.RecoveredMessage> msgs, ArrayList<PDB.RecoveredMessage> fragments, String did, String udid) {
        try {
            File retVal = File.createTempFile("recover", ".html");
            retVal.deleteOnExit();
            boolean isTrial = Registration.isPerDeviceTrial();
            // The page writers receive the negation, which is true when this udid is not in trial.
            boolean deviceTrial = Registration.isTrialForUDID(udid);
            BufferedWriter htmlWriter =
                    new BufferedWriter(
                            new OutputStreamWriter(
                                    new FileOutputStream(retVal),
                                    Charset.forName("UTF-16")));
            DeletedMessagePage.writePageStart(htmlWriter, isTrial, !deviceTrial);

            ResourceBundle res = Resources.getLocalizedStringsBundle();
            DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

            Date fakeDate = new java.util.Date(0);
            boolean isFirst = true;
            for (PDB.RecoveredMessage m : msgs) {
                DeletedMessagePage.writeMessageEntry(htmlWriter,
                        m,
                        formatter,
                        res,
                        fakeDate,
                        isFirst,
                        nameLookup(did, m.name),
                        isTrial,
                        !deviceTrial);
                isFirst = false;
            }
            DeletedMessagePage.writeAfterMessages(htmlWriter);

            isFirst = true;
            for (PDB.RecoveredMessage f : fragments) {
                DeletedMessagePage.writeFragment(htmlWriter, f, isFirst);
                isFirst = false;
            }
            DeletedMessagePage.writeAfterFragments(htmlWriter);

            htmlWriter.close();
            return retVal;
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }
}
