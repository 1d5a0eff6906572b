/*
 * Builds the Save dropdown for a chat-export window and the listeners behind each of its entries.
 * Single-conversation entries take the first selected summary row, record the chosen format (and,
 * for the range variants, dates picked in a dual date picker) on that summary, then hand off to
 * the supplied saveItDBBDefault listener, which performs the save. The two save-all entries
 * instead collect every chat summary of the selected backup and write them on a background thread,
 * sending dialogs and the closing of the progress shell back to the UI thread with asyncExec.
 * Preferences gain PDF options, and choosing a device enables the save button.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Specialises ScavengerUI with a chat-specific save menu, extra PDF preferences and
 * device-selection handling.
 */
public class DecipherChatUI extends ScavengerUI{

    public DecipherChatUI(Display d) {
        super(d);
    }

    /**
     * Adds six per-conversation entries, HTML, PDF and CSV each as whole-conversation and
     * date-range variants, then a separator and two save-all entries; each enable check ignores
     * its array arguments and reads the tables directly.
     */
    protected ToolItem setupSaveButton(ToolBar bar, final Listener saveItDBBDefault){
        
        ArrayList<Splitter.MenuItemDesc> saveOptions = new ArrayList<Splitter.MenuItemDesc>();
        // Per-conversation entries are enabled only when the summary table has at least one
        // selected row; a null or empty selection disables them.
        saveOptions.add(new Splitter.MenuItemDesc("Save as HTML with Attachments", getListener(false, DecipherChatSummary.DCSaveType.HTML, saveItDBBDefault), null){
            public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name){
                TableItem[] summaryList = mySummaryList.getSelection();
                return (summaryList != null && (summaryList.length > 0));
            }
        });
        saveOptions.add(new Splitter.MenuItemDesc("Save as HTML with Attachments (Date Range)", getListener(true, DecipherChatSummary.DCSaveType.HTML, saveItDBBDefault), null){
            public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name){
                TableItem[] summaryList = mySummaryList.getSelection();
                return (summaryList != null && (summaryList.length > 0));
            }
        });
        saveOptions.add(new Splitter.MenuItemDesc("Save as PDF", getListener(false, DecipherChatSummary.DCSaveType.PDF, saveItDBBDefault), null){
            public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name){
                TableItem[] summaryList = mySummaryList.getSelection();
                return (summaryList != null && (summaryList.length > 0));
            }
        });
        saveOptions.add(new Splitter.MenuItemDesc("Save as PDF (Date Range)", getListener(true, DecipherChatSummary.DCSaveType.PDF, saveItDBBDefault), null){
            public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name){
                TableItem[] summaryList = mySummaryList.getSelection();
                return (summaryList != null && (summaryList.length > 0));
            }
        });
        saveOptions.add(new Splitter.MenuItemDesc("Save as CSV", getListener(false, DecipherChatSummary.DCSaveType.CSV, saveItDBBDefault), null){
            public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name){
                TableItem[] summaryList = mySummaryList.getSelection();
                return (summaryList != null && (summaryList.length > 0));
            }
        });
        saveOptions.add(new Splitter.MenuItemDesc("Save as CSV (Date Range)", getListener(true, DecipherChatSummary.DCSaveType.CSV, saveItDBBDefault), null){
            public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name){
                TableItem[] summaryList = mySummaryList.getSelection();
                return (summaryList != null && (summaryList.length > 0));
            }
        });

        saveOptions.add(new Splitter.MenuItemSeparator());
        // Save-all entries depend on a selected backup row rather than a selected conversation, so
        // they read myBackupsList.
        saveOptions.add(new Splitter.MenuItemDesc("Save all as PDF", getAllConvosListener(DecipherChatSummary.DCSaveType.PDF), null){
            public boolean shouldBeEnabled(TableItem[] garbage, TableItem[] name){
                TableItem[] backup = myBackupsList.getSelection();
                return (backup != null && (backup.length > 0));
            }
        });
        saveOptions.add(new Splitter.MenuItemDesc("Save all as CSV", getAllConvosListener(DecipherChatSummary.DCSaveType.CSV), null){
            public boolean shouldBeEnabled(TableItem[] garbage, TableItem[] name){
                TableItem[] backup = myBackupsList.getSelection();
                return (backup != null && (backup.length > 0));
            }
        });

        
        // The collected entries become the dropdown menu of the Save tool item, whose icon comes
        // from the TOOLBAR_SAVE_IMAGE resource.
        ToolItem retVal = addToolbarButtonWithMenu("Save", res.getString("TOOLBAR_SAVE_IMAGE"), bar, false, saveOptions.toArray(new Splitter.MenuItemDesc[0]));
        return retVal;

    }
    
    /**
     * withDates chooses between saving immediately and asking for a date range first; both
     * selection callbacks run the same doIt.
     */
    public SelectionListener getListener(final boolean withDates, final DecipherChatSummary.DCSaveType type, final Listener saveItDBBDefault){
        return new SelectionListener(){
            public void widgetSelected(SelectionEvent e){
                doIt();
            }
            
            public void widgetDefaultSelected(SelectionEvent e){
                doIt();
            }
            
            public void doIt(){
                Long thedid = getSelectedUDID();
                // A negative device id stops the action before the selection is read.
                if (thedid < 0l) return;
                
                TableItem[] summaryList = mySummaryList.getSelection();
                // Only the first selected row is used, so with several rows selected the rest are
                // ignored.
                Object summaryObj = ((summaryList.length > 0)? summaryList[0].getData() : null);
                if (summaryObj == null) return;
                // Rows holding some other data type go straight to the default save without any
                // save parameters being set.
                if (!(summaryObj instanceof DecipherChatSummary)){
                    saveItDBBDefault.handleEvent(null);
                	return;
                }
                final DecipherChatSummary summary = (DecipherChatSummary)summaryObj;
                // setSaveParameters must run before handleEvent so the default save sees the
                // chosen format.
                if (!withDates){
                    summary.setSaveParameters(type);
                    saveItDBBDefault.handleEvent(null);
                }else{
                    // The save waits for the picker callback, which passes both dates as epoch
                    // milliseconds from the chosen Calendars before triggering the save.
                    DatePickerUtil.presentDualRangePicker(new DatePickerUtil.DualRangePickerHandler(){
                        public void datesSelected(Calendar startDate, Calendar endDate){
                            summary.setSaveParameters(type, startDate.getTimeInMillis(), endDate.getTimeInMillis());
                            saveItDBBDefault.handleEvent(null);
                        }
                    }, myWindow);
                }
            }
            
        };
    }
    
    /**
     * Saves every chat summary of the selected backup in the given format into one chosen folder.
     */
    public SelectionListener getAllConvosListener(final DecipherChatSummary.DCSaveType type){
        return new SelectionListener(){
            public void widgetSelected(SelectionEvent e){
                doIt();
            }
            
            public void widgetDefaultSelected(SelectionEvent e){
                doIt();
            }
            
            public void doIt(){
                final Long thedid = getSelectedUDID();
                if (thedid < 0l) return;
                // A null save path ends the action before the progress dialog is opened, so
                // nothing needs closing.
                final String saveFolderLoc = getSavePath();
                if (saveFolderLoc == null) return;
                // This progress shell is closed only from the worker's finally block, so it goes
                // away after success, cancellation or an exception alike.
                final Shell loading = Main.dialogIt("Saving all conversations...", "Save All", null, null, myWindow, true, true);
                final File backupFolder = new File(fileFilter.getBackupPath(thedid));
                String actualUDID = getUDID(thedid);
                // Trial status is looked up once for the device and passed to every individual
                // save.
                final boolean isTrial = Registration.isTrialForUDID(actualUDID);
                // The rows are copied into a plain list here on the UI thread because SWT widgets
                // may not be touched from the worker thread started below.
                TableItem[] summaryList = mySummaryList.getItems();
                final ArrayList<DecipherChatSummary> allToSave = new ArrayList<DecipherChatSummary>(summaryList.length);
                for (TableItem s : summaryList){
                    Object summaryObj = s.getData();
                    if (summaryObj instanceof DecipherChatSummary){
                        final DecipherChatSummary summary = (DecipherChatSummary)summaryObj;
                        allToSave.add(summary);
                    }
                }
                Thread t = new Thread(new Runnable(){
                    public void run(){
                        try{
                        boolean okToProceed = true;
                        org.apache.commons.lang3.tuple.Pair<Keybag, Boolean> keybagPair = fileFilter.parseKeybag(thedid, true);
                        if (keybagPair == null) new Exception("aah").printStackTrace();
                        Keybag maybeKeybag = keybagPair.getLeft();
                        // A null keybag counts as cancellation only when the flag is true;
                        // otherwise saving goes on and the null keybag is passed to each save.
                        if (keybagPair.getRight() && (maybeKeybag == null)){
                            System.out.println("Canceled");
                            okToProceed = false;
                            return;
                        }
                        for (final DecipherChatSummary summary : allToSave){
                            // Disabled summaries are skipped before the okToProceed check, so they
                            // never stop the loop.
                            if (!summary.isEnabled){
                                System.out.println("Disabled");
                                continue;
                            }
                            if (!okToProceed) break;
                            // The backup folder is rechecked before every conversation; if it has
                            // vanished, a failure dialog is posted to the UI thread and clearing
                            // okToProceed also suppresses the success dialog.
                            if (!backupFolder.exists()){
                                okToProceed = false;
                                
                                myWindow.getDisplay().asyncExec(new Runnable(){
                                	public void run(){
                                	Main.dialogIt("Save failed because backup \"" + backupFolder.getName() + "\" has been moved or deleted.", "Cannot Save", myWindow.getDisplay(), myWindow);
                                }});
                                break;
                            }
                            
                            //sets all save parameters in the summary object.
                            summary.setSaveParameters(type);
                            // Each conversation's file name is derived from the chosen folder by
                            // getSaveAllFilename, and the write itself runs on this worker thread.
                            summary.doCustomSave(summary.getSaveAllFilename(saveFolderLoc), maybeKeybag, isTrial, backupFolder, actualUDID);
                            System.out.println(summary);
                            System.out.println(summary.getDefaultSaveName());
                            
                        }
                        // The success dialog and folder reveal appear whenever the loop was not
                        // stopped, including when every summary was disabled and nothing was
                        // written.
                        if (okToProceed) myWindow.getDisplay().asyncExec(new Runnable(){
                        	public void run(){
                                try{
                                    Main.dialogIt("Conversations saved to " + saveFolderLoc, "Success!", myWindow.getDisplay(), myWindow);
                                    Util.revealFile(saveFolderLoc);                                    
                                }catch (Exception e){throw new RuntimeException(e);}
                            }
                        
                        });
                        }catch (Exception e) {throw new RuntimeException(e);}
                        finally{
                        // Closing happens through asyncExec because the shell belongs to the UI
                        // thread and cannot be disposed from the worker.
                        myWindow.getDisplay().asyncExec(new Runnable(){
                        	public void run(){
                        		try{
        	                        loading.close();
        	                        loading.dispose();
                        		}catch (Exception e){throw new RuntimeException(e);}

                        	}
                        });
                        }
                    }
                    
                    
                    
                });
                t.start();
            }
        };
    }

    /**
     * Extends the base preferences with a PDF paper size choice stored under PDF_SIZE and an
     * Ink-Saving Mode checkbox under TM_PDF_COLORSAVE that defaults to off.
     */
    protected ArrayList<Splitter.MenuItemDesc> makePrefs(){
        ArrayList<Splitter.MenuItemDesc> retVal = super.makePrefs();
        Splitter.MenuItemDesc pdfPaperSizeMenu = makePDFPaperChoice("PDF_SIZE", "PDF Paper Size");
        retVal.add(pdfPaperSizeMenu);
        retVal.add(FacebookMessages.makeSimpleCheckPreference("TM_PDF_COLORSAVE", false, "Ink-Saving Mode", null));
        return retVal;
    }
    
    
    
    /**
     * After the base update, a non-null device enables the save button; a null device leaves its
     * state unchanged here.
     */
    protected void updateWithChosenDevice(Long udid){
        super.updateWithChosenDevice(udid);
        if (udid != null){
            saveButton.setEnabled(true);
        }
    }
    
}
