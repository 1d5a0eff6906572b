import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;

public class Splitter implements Reloadable, SplitterI
{
    private boolean oldestFirst;
    private String convoSortMethod;
    protected final ResourceBundle res;
    protected Shell myWindow;
    protected Browser myMessagesList;
    protected Map deviceInfoTable;
    private PDB pdb;
    private ToolItem regButton;
    private ToolItem updateButton;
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
    private static String[] mapTableSelectionsToDataStrings(Table t)
    {
        TableItem[] selections = t.getSelection();
        String[] retVal = new String[selections.length];
        for (int i = 0; i < retVal.length; i++)
            retVal[i] = (String)selections[i].getData();
        return retVal;
    }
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
    static enum PDFKind { MESSAGE_EXPORT, MONTHLY_SUMMARY, DAILY_SUMMARY };
    private class ExportBundle {
        ArrayList<String> froms = new ArrayList<String>();
        ArrayList<String> dids = new ArrayList<String>();
        ArrayList<String[]> nums = new ArrayList<String[]>();
        public void addExport(String from, String did, String[] num) {
            froms.add(from); dids.add(did); nums.add(num);
        }
        public int size() { return froms.size(); }
        public String getFromForIndex(int i) { return froms.get(i); }
        public MessagesDict.ResourceIterator<PDB.Message> getMessagesForIndex(int i)
        {
            return myMessages.getMsgItrForRecipientsAndDevice(nums.get(i),
                    dids.get(i), oldestFirst, startDate, endDate);
        }
        public String getDIDForIndex(int i) { return dids.get(i); }
        public String[] getNumbersForIndex(int i) { return nums.get(i); }
    }

    public static interface IMenuItemDesc
    {
        boolean shouldBeEnabled(TableItem[] selected, TableItem[] all);
    }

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
    private Calendar startDate = null, endDate = null;
    private boolean _shouldRevealExport = false;
    private void doActionForSet(String textForSet, final String actionCode)
    {
        final String savePath;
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
        bar.setMaximum(bundle.size());
        final Thread workerThread = new Thread(new Runnable() {
            public void run()
            {
                try
                {
                    _shouldRevealExport = (bundle.size() == 1);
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
                            updateText(txt, "Generating preview images for " +
                                       getSaveToPart(did, numbers));
                            int[] snapshot = snapshotProgressBar(bar);
                            MessagesDict.generateThumbsForRecipientsAndDevice(
                                    numbers, did, bar);
                            updateText(txt, dialogText);
                            setProgressBarSnapshot(bar, snapshot);
                        }
                        MessagesDict.ResourceIterator<PDB.Message> messages = bundle.getMessagesForIndex(i);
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
                            if (!save(fromName, numbers,
                                         did, 
                                         messages,
                                         savePath,
                                         bar)) break;
                        } else if (actionCode.equals("TOOLBAR_SAVEASPDF") ||
                                   actionCode.equals("TOOLBAR_SAVEPDFMONTH") ||
                                   actionCode.equals("TOOLBAR_SAVEPDFDAY")) {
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
                    if (!_shouldRevealExport) if (actionCode.equals("TOOLBAR_SAVE_TEXT") || actionCode.equals("TOOLBAR_SAVEASCSV"))  inMainThread2(new Runnable() { public void run() { Util.revealFile(savePath);} }, new Composite[0]);
                    startDate = null; endDate = null;
                    closeDisposeDialog(loading);
                } catch (Throwable t) {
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
    protected ArrayList sortedDevices;
    protected ArrayList sortedRecipients;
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
    public void updateWithMessagesDict(MessagesDict dict)
    {
        if (dict == null)
            return;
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
    private String recipientFilterString = null;
    protected static final int colOffset = 0;
    protected void updateWithChosenDevice(String udid)
    {
        updateWithChosenDevice(udid, null);
    }
    protected void updateWithChosenDevice(final String udid, final Runnable followup)
    {
        myMessagesList.setText("");
        if (udid == null)
        {
            myConvosList.setItemCount(0);
            if (recoverButton != null)
                recoverButton.setEnabled(false);
        } else {
            final Shell loading = Main.dialogIt("Sorting conversations...",
                    "Please Wait", myWindow.getDisplay(), null, myWindow, true, true);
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
    protected MessagesDict myMessages;
    @Override
    public void updateWithDeviceInfo(BackupFileFilter info_filter)
    {
        if (info_filter instanceof PDB)
        {
            PDB info = (PDB)info_filter;
            deviceInfoTable = info.loadDeviceInfo();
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
    protected Table myBackupsList, myConvosList;
    private ToolItem recoverButton;
}
