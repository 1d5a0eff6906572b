import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import javax.swing.JOptionPane;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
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

/**
 * Handles the underlying maps and such, and displays a GUI with devices,
 * conversations and messages.
 */
public class Splitter implements Reloadable, SplitterI {

	private static final int SASH_WEIGHT_DEVICE_LIST = 30;
	private static final int SASH_WEIGHT_CONVO_LIST = 30;
	private static final int SASH_WEIGHT_MESSAGE_LIST = 40;

	protected final ResourceBundle res;
	protected Shell myWindow;
	protected Table myBackupsList;
	protected Table myConvosList;
	protected Browser myMessagesList;
	// map from device ID to the device's info map (name, type, udid)
	protected Map deviceInfoTable;
	protected ArrayList sortedDevices;
	protected ArrayList sortedRecipients;
	private PDB pdb;

	private Calendar startDate = null;
	private Calendar endDate = null;


	/**
	 * Information about a menu item. This object shouldn't really be
	 * instantiated, this class is public for subclassing purposes.
	 */
	public static class MenuItemDesc implements IMenuItemDesc {
		public String text; // label
		public SelectionListener action; // anywhere except sub-menu
		public MenuItemDesc[] submenu; // null for no-submenu

		public int accelerator=0;
		
		public Image img;
		
		public boolean selected=false;
		public boolean selectable=false;
		public boolean radio=false;

		public MenuItemDesc(String t, SelectionListener a, MenuItemDesc[] s) {
			text = t;
			action = a;
			submenu = s;
		}
		public MenuItemDesc(String t, SelectionListener a, MenuItemDesc[]s, int accel) {
			this(t,a,s);
			this.accelerator = accel;
		}
		public MenuItemDesc(String t, SelectionListener a, MenuItemDesc[]s, boolean selected) {
			this(t,a,s);
			this.selected = selected;
			this.selectable = true;
		}
		public void setImage(Image img) {
			this.img = img;
		}
		@Override
		public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
			return true;
		}
	}

	public static class MenuItemSeparator extends MenuItemDesc {
		public MenuItemSeparator() {
			super(null,null,null);
		}
	}

	/**
	 * Sets up the delete toolbar button and its menu
	 */
	protected void setupDeleteButton(ToolBar intoToolbar) {
		// DELETE SUBMENU: delete current conversation, delete entire device,
		// undelete all, purge from database
		SelectionAdapter deleteCurrent = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem[] backups = myBackupsList.getSelection();
				TableItem[] items = myConvosList.getSelection();
				if (backups.length == 0 || items.length==0) {
				} else {
					String did = (String) backups[0].getData();
					long didLong=Long.parseLong(did);
					for(TableItem selectedConvoItem:items){
						String number = (String) selectedConvoItem.getData();
						try {
							pdb.deleteThread(didLong, number);
						} catch(Exception ex) {
							throw new RuntimeException(ex);
						}
					}
					if (backups.length > 0) {
						updateWithChosenDevice((String) backups[0].getData());
					} else {
						updateWithChosenDevice(null);
					}
				}
			}
		};
		SelectionAdapter deleteAllDevice = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem[] backups = myBackupsList.getSelection();
				TableItem[] items = myConvosList.getItems();
				if (backups.length == 0) {
				} else {
					String did = (String) backups[0].getData();
					long didLong=Long.parseLong(did);
					unselectEverything();
					myBackupsList.setItemCount(0);
					for (int i = 0; i < items.length; i++) {
						String number = (String) sortedRecipients.get(i);
						try {
							pdb.deleteThread(didLong, number);
						} catch(Exception ex) {
							throw new RuntimeException(ex);
						}
					}
					sortedDevices.remove(did);
					myBackupsList.setItemCount(sortedDevices.size());
					updateWithChosenDevice(null);
				}
			}
		};
		SelectionAdapter undeleteAll = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// unselected/remove current messages
				try {
					unselectEverything();
					myBackupsList.setItemCount(0);
					pdb.undeleteDeleted();
					refreshAllFromPDB();
					myBackupsList.setItemCount(sortedDevices.size());
				} catch(Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		};
		SelectionAdapter purgeAll = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final Shell loading=Main.dialogIt("Deleting Messages...","Deleting Messages",null,null,myWindow,true,false);             
				final ProgressBar pb = Main.fetchPBFromLoading(loading);
				final Text text = Main.fetchTextFromLoading(loading);
				Thread deleteThread = new Thread(new Runnable() {
					public void run() {
						try{
							MessagesDict.purgeDeleted(text,pb);
							myWindow.getDisplay().asyncExec(new Runnable() {
								public void run() {
									closeDisposeDialog(loading);   
									Main.dialogIt("All hidden messages have been deleted.\nPlease note that these messages will be read back in by "+Util.getProductName()+" if they are still in your iPhone backups.",
										"Deleted Hidden Messages",myWindow.getDisplay(),null,myWindow);	
								}
							});
						} catch(Exception ex) {
							throw new RuntimeException(ex);
						}
					}
				});
				deleteThread.start();
			}
		}; 
		MenuItemDesc hideCurrent = new MenuItemDesc(res.getString("TOOLBAR_DELETE_TEXT") + ' '
				+ res.getString("TOOLBAR_CURR_CONVO"), deleteCurrent, null) {
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				return name!=null && name.length>0;
			}
		};
		MenuItemDesc hideAll = new MenuItemDesc(res.getString("TOOLBAR_DELETE_TEXT") + ' '
				+ res.getString("TOOLBAR_ENTIRE_DEVICE"), deleteAllDevice, null) {
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				return backup!=null && backup.length>0;
			}
		};
		MenuItemDesc unhideAll = new MenuItemDesc(res.getString("TOOLBAR_UNDELETE_TEXT") + ' '
				+ res.getString("TOOLBAR_ALL_DEVICES"), undeleteAll, null) {
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				return true;
			}
		};
		MenuItemDesc sep = new MenuItemSeparator(); 
		MenuItemDesc purgeDB = new MenuItemDesc("Delete All Hidden Messages", purgeAll, null) {
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				return true;
			}
		};
		addToolbarButtonWithMenu(res.getString("TOOLBAR_DELETE_TEXT"), res.getString("TOOLBAR_DELETE_IMAGE"),
				intoToolbar, true, new MenuItemDesc[]{hideCurrent, hideAll, unhideAll, sep, purgeDB});
	}

	/** Creates an export menu item for the given set and kind */
	private MenuItemDesc setupExportItem(final String set, String kind) {
		return setupExportItem(set, kind, false);
	}
	/** Creates an export menu item for the given set and kind, optionally asking for a date range */
	private MenuItemDesc setupExportItem(final String set, final String kind, final boolean withDates) {
		SelectionAdapter action = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				startDate = null;
				endDate = null;
				if(withDates) {
					DatePickerUtil.presentDualRangePicker(new DatePickerUtil.DualRangePickerHandler() {
						public void datesSelected(Calendar sDate, Calendar eDate) {
							startDate = sDate;
							endDate = eDate;
							doActionForSet(set, kind);
						}
					}, myWindow);
				} else {
					doActionForSet(set, kind);
				}
			}
		};
		String description;
		if(kind.equals("TOOLBAR_SAVE_TEXT")) {
			description = getExportContentsString();
		} else if(kind.equals("TOOLBAR_SAVEASTEXT")) {
			description = "Text Only";
		} else if(kind.equals("TOOLBAR_SAVEASDOCX")) {
			description = "Microsoft Word";
		} else if(kind.equals("TOOLBAR_SAVEASPDF")) {
			description = "PDF";
		} else if(kind.equals("TOOLBAR_SAVEPDFMONTH")) {
			description = "Monthly Message Count Summary";
		} else if(kind.equals("TOOLBAR_SAVEPDFDAY")) {
			description = "Daily Message Count Summary";
		} else {
			description = "CSV";
		}
		if(withDates)
			description += " (Date Range)";
		return new MenuItemDesc(description, action, null) {
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				if(set.equals("TOOLBAR_CURR_CONVO"))
					return name!=null && name.length>0;
				else if(set.equals("TOOLBAR_CHECKED_CONVO"))
					return anyCheckedConvos();	
				else
					return backup!=null && backup.length>0;
			}
		};
	}	

	protected String getExportContentsString() {
		return "Text, Photos, and Attachments";
	}

	protected String getExportAttachmentFolder() {
		return "Attachments";
	}

	protected void setupExportButton(ToolBar intoToolbar, boolean textOption) {
		// EXPORT SUBMENU: save entire device, save current conversation
		MenuItemDesc deviceAsText = setupExportItem("TOOLBAR_ENTIRE_DEVICE", "TOOLBAR_SAVEASTEXT");
		MenuItemDesc deviceAsHTML = setupExportItem("TOOLBAR_ENTIRE_DEVICE", "TOOLBAR_SAVE_TEXT");
		MenuItemDesc deviceAsCSV = setupExportItem("TOOLBAR_ENTIRE_DEVICE", "TOOLBAR_SAVEASCSV");
		MenuItemDesc deviceAsPDF = setupExportItem("TOOLBAR_ENTIRE_DEVICE", "TOOLBAR_SAVEASPDF");

		MenuItemDesc currentAsText = setupExportItem("TOOLBAR_CURR_CONVO", "TOOLBAR_SAVEASTEXT");
		MenuItemDesc currentAsHTML = setupExportItem("TOOLBAR_CURR_CONVO", "TOOLBAR_SAVE_TEXT");
		MenuItemDesc currentAsPDF = setupExportItem("TOOLBAR_CURR_CONVO", "TOOLBAR_SAVEASPDF");
		MenuItemDesc currentAsCSV = setupExportItem("TOOLBAR_CURR_CONVO", "TOOLBAR_SAVEASCSV");
		setupExportItem("TOOLBAR_CURR_CONVO", "TOOLBAR_SAVEASDOCX");
		MenuItemDesc currentRangeAsHTML = setupExportItem("TOOLBAR_CURR_CONVO", "TOOLBAR_SAVE_TEXT", true);
		MenuItemDesc currentRangeAsPDF = setupExportItem("TOOLBAR_CURR_CONVO", "TOOLBAR_SAVEASPDF", true);
		MenuItemDesc currentAsTotalsMonth = setupExportItem("TOOLBAR_CURR_CONVO", "TOOLBAR_SAVEPDFMONTH");
		MenuItemDesc currentRangeAsTotalsMonth = setupExportItem("TOOLBAR_CURR_CONVO", "TOOLBAR_SAVEPDFMONTH",true);
		MenuItemDesc currentAsTotalsDay = setupExportItem("TOOLBAR_CURR_CONVO", "TOOLBAR_SAVEPDFDAY");
		MenuItemDesc currentRangeAsTotalsDay = setupExportItem("TOOLBAR_CURR_CONVO", "TOOLBAR_SAVEPDFDAY",true);

		String saveAllDevice = res.getString("TOOLBAR_SAVE_TEXT") + " " + res.getString("TOOLBAR_ENTIRE_DEVICE");

		MenuItemDesc[] submenu;
		if(textOption) {
			submenu = new MenuItemDesc[]{deviceAsPDF, deviceAsHTML, deviceAsText, deviceAsCSV};
		} else {
			submenu = new MenuItemDesc[]{deviceAsHTML};
		}
		MenuItemDesc onDevice = new MenuItemDesc(saveAllDevice, null, submenu) {
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				return backup!=null && backup.length>0;
			}
		};

		String saveCurr = res.getString("TOOLBAR_SAVE_TEXT") + " " + res.getString("TOOLBAR_CURR_CONVO");

		if(textOption) {
			submenu = new MenuItemDesc[]{currentAsPDF, currentRangeAsPDF,
				currentAsHTML, currentRangeAsHTML, currentAsText,
				currentAsCSV,  
				new MenuItemSeparator(), 
				currentAsTotalsMonth, currentRangeAsTotalsMonth,
				currentAsTotalsDay, currentRangeAsTotalsDay};  
		} else {
			submenu = new MenuItemDesc[]{currentAsHTML};
		}
		MenuItemDesc currConvo = new MenuItemDesc(saveCurr, null, submenu) {
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {			
				return name!=null && name.length>0;
			}
		};


		addToolbarButtonWithMenu(res.getString("TOOLBAR_SAVE_TEXT"), res.getString("TOOLBAR_SAVE_IMAGE"), intoToolbar,
				false,
				new MenuItemDesc[]{currConvo, onDevice});
	}

	/**
	 * Sets up custom drawing of list items (image and text) on version 7 and
	 * the right-click menu for activating and renaming devices
	 */
	protected void version7BackupsList() {
		if(Util.isAtLeastVersion("7.0.0"))
		{
			Listener  paintListener = new Listener() {
				public void handleEvent(Event event) {
					switch (event.type) {
					case SWT.MeasureItem: {
						TableItem item = (TableItem) event.item;
						String text = item.getText(event.index);
						Image img = item.getImage(event.index);	           		
						Point size = event.gc.textExtent(text);
						event.width = size.x+(img==null?0:img.getBounds().width);
						event.height = Math.max(event.height, size.y);
						break;
					}
					case SWT.PaintItem: {
						TableItem item = (TableItem) event.item;
						String text = item.getText(event.index);
						Image img = item.getImage(event.index);
						Point size = event.gc.textExtent(text);
						int offsetText = Math.max(0, (event.height - size.y) / 2);
						int offsetImg = Math.max(0, (event.height - img.getBounds().height) / 2);

						event.gc.drawImage(img, event.x, event.y+offsetImg);

						event.gc.drawText(text, event.x+img.getBounds().width, event.y + offsetText, true);
						break;
					}
					case SWT.EraseItem: {
						// the foreground is drawn in PaintItem
						event.detail &= ~SWT.FOREGROUND;
						break;
					}
					}
				}
			};  


			if(!Util.IS_MAC) {
				myBackupsList.addListener(SWT.MeasureItem, paintListener);
				myBackupsList.addListener(SWT.PaintItem, paintListener);
				myBackupsList.addListener(SWT.EraseItem, paintListener);
				if(myConvosList!=null) {
					myConvosList.addListener(SWT.MeasureItem, paintListener);
					myConvosList.addListener(SWT.PaintItem, paintListener);
					myConvosList.addListener(SWT.EraseItem, paintListener);
				}
			}
		}

		if(Util.WILL_UPDATE_TO_7) {
			final Menu activateMenu = new Menu(myBackupsList); 
			
			activateMenu.addMenuListener(new MenuAdapter() {
				public void menuShown(MenuEvent e) {
					MenuItem [] items = activateMenu.getItems ();
					int i;
					for (i = 0; i < items.length; i++) items[i].dispose();
					TableItem[] selectedBackups = myBackupsList.getSelection();
					if(selectedBackups.length<=0) {
						MenuItem newItem = new MenuItem (activateMenu, SWT.NONE);
						newItem.setText("Please right-click on an device to activate it");
					} else {
						TableItem item = selectedBackups[0];			

						MenuItem newItem = new MenuItem (activateMenu, SWT.NONE);

						Object did=item.getData();
						if(did==null) {
							newItem.setText("Unable to activate unknown device");
							return;
						}
						final HashMap info = (HashMap)deviceInfoTable.get(did);
						if(info==null) {
							newItem.setText("Unable to activate unknown device");
							return;
						}
						final String name = (String)(info.get("name"));
						final String type = (String) info.get("type");
						final String udid = (String) info.get("udid");
						if(udid==null || udid.length()==0) {
							newItem.setText("Unable to activate device without udid, please email us!");
						}
						if(Registration.isTrialForUDID(udid)) {
							newItem.setText("Activate " + name);
							newItem.addSelectionListener(new SelectionAdapter() {
								public void widgetSelected(SelectionEvent e) {        				        			
									if(Registration.registerUDID(udid,name + " " + type,myWindow,Splitter.this)) {
										reload();//refresh display
									}
								}
							});
						} else {
							newItem.setText(name+" is already activated, thank you!");
						}
						
						if(udid!=null && (Kind.softwareKind==Kind.SoftwareKind.TEXTMESSAGE||Kind.softwareKind==Kind.SoftwareKind.VOICEMAIL)) {							
			        		MenuItem renameMenuChoice = new MenuItem (activateMenu, SWT.NONE);
			        		renameMenuChoice.setText("Rename Device");
			        		renameMenuChoice.addSelectionListener(new SelectionAdapter() { 
			        			public void widgetSelected(SelectionEvent se) {
			        				Thread renameThread = new Thread(new Runnable() {
			        					public void run() {			        					
			        						final String newName = JOptionPane.showInputDialog("What would you like to name this device?", name);
			        						if(newName == null) return;
			        						inMainThread2(new Runnable() {
			        							public void run() {
			        								info.put("name", newName);
			        								MessagesDict.renameDevice(udid, newName);
			        								Splitter.this.reload();
			        							}
			        						}, new Composite[0]);
			        					}
			        				});
			        				renameThread.start();
			        			}        			
			        		});  
						}
					}				
				}
			});
			myBackupsList.setMenu(activateMenu);
		}        	
	}

	/**
	 * Shows the conversations of the chosen device
	 */
	protected void selectLeftColumn(Object o) {
		updateWithChosenDevice((String) o);
	}

	protected void setupLeftColumnListener() {
		// When a device is chosen, its conversations are shown
		myBackupsList.addSelectionListener(new SelectionAdapter() {
			private TableItem currSelection = null;

			@Override
			public void widgetSelected(SelectionEvent event) {
				TableItem prevSelection = currSelection;
				TableItem selectedDevice = (TableItem) event.item;
				currSelection = selectedDevice;

				if (selectedDevice == null) {
					updateWithChosenDevice(null);
				} else {
					if (selectedDevice.isDisposed()) {
						return; // widgetSelected is received after being
						// disposed?
					}
					// 0x200000: right mouse button held
					if ((event.stateMask & 0x200000) != 0 && selectedDevice == prevSelection) {
						return; // already selected
					}
					if (selectedDevice.isDisposed()) {
						return;
					}
					selectLeftColumn(selectedDevice.getData()); 
				}
			}
		});      	
	}

	/**
	 * Sets up the 3 columns: devices, conversations and messages.
	 */
	protected void setupForm(final SashForm form) {
		myBackupsList = addColumn(form, res.getString("DEVICE_COLUMN_HEADER"), new Listener() {
			public void handleEvent(Event event) {
				TableItem item = (TableItem) event.item;
				int index = myBackupsList.indexOf(item);
				mapBackupToTableItem(item, index);
			}
		},false);

		setupLeftColumnListener();

		addBackupsListTooltips();


		myConvosList = addColumn(form, res.getString("CONVO_COLUMN_HEADER"), new Listener() {
			public void handleEvent(Event event) {
				TableItem item = (TableItem) event.item;
				int index = myConvosList.indexOf(item);
				mapConvoToTableItem(item, index);
			}
		},true);

		version7BackupsList();

		myConvosList.addSelectionListener(new SelectionAdapter() {
			TableItem[] currSelections = null;

			@Override
			public void widgetSelected(SelectionEvent event) {
				TableItem[] selections = myConvosList.getSelection();
				if(currSelections!=null && currSelections.length==selections.length) {
					boolean same=true;
					for(int i=0;i<selections.length;i++) {
						if(currSelections[i]!=selections[i]) {
							same=false;
							break;
						}
					}
					if(same) return; //already selected
				}

				currSelections = selections;
				String[] names = mapTableSelectionsToDataStrings(myConvosList);
				System.out.println("names: "+names+"names.length"+names.length); 
				for(String name:names){
					System.out.println(name);
				}
				if (names.length>0) {
					updateWithChosenRecipients(names);
				} else {
					updateWithChosenRecipients(null);
				}           		
			}
		});     

		myMessagesList = messageListExperiment(form);     

		form.setWeights(new int[]{SASH_WEIGHT_DEVICE_LIST, SASH_WEIGHT_CONVO_LIST, SASH_WEIGHT_MESSAGE_LIST});
	}

	private String _searchMessageID = null;
}
