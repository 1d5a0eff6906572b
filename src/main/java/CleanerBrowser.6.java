import com.dd.plist.NSDictionary;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.HashSet;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressListener;

public class CleanerBrowser extends BrowserUI implements LocationListener, Reloadable, ProgressListener {

	
	protected File repairHistoryFile;
	
	protected File cleaningBackup;
	
	private final static boolean CHECK_DUPLICATE_ENTRIES = MBDB.CHECK_PROPS_PARSE || MBDB.TRY_TO_PICKUP;

	private final static boolean CHECK_DUPLICATE_IDS = MBDB.CHECK_PROPS_PARSE || MBDB.TRY_TO_PICKUP;
	
	public static boolean CHECK_UPLOAD_INTERNAL_FLAGS = true;

	public void validateBackupForRestore() {
		Thread mbdbThread = new Thread(new Runnable() {
			public void run() {
				BufferedWriter bos = null;
				try {
					repairHistoryFile = File.createTempFile("dbr", "txt");
					repairHistoryFile.deleteOnExit();
					bos = new BufferedWriter(new OutputStreamWriter(FileUtils.openOutputStream(repairHistoryFile)));
				} catch (Exception e) {
					repairHistoryFile = null;
					bos = null;
				}

				PrintStream pw = CopyCache.openLoggingWriterFromFolder(cleaningBackup);
				writeRepairLog(pw, cleaningBackup.getName());
				updateProgressBar(0.1);

				MBDB oldMBDB = ManifestDBLocked.readBackupManifestForceLoopPassword(cleaningBackup, "For encrypted backups made with iOS 10.2+, the\nbackup password is required for completing repairs.\nPlease enter your backup password.");

				updateProgressBar(0.3);
				
				writeRepairLog(pw, "validation starting" + (oldMBDB == null ? null
						: oldMBDB.getRecordCount()));
				
				double percentForMBDB = 0.55;
				
				if (oldMBDB == null) {
					JOptionPane.showMessageDialog(null, "We've detected that you deleted the repaired backup mid-repair.\nWe'll start the repair process over from the beginning.", "Repaired Backup Disappeared!", JOptionPane.ERROR_MESSAGE);
					mainThreadGoToUrl(getInitialURL());
					return;
				}
				
				double total = oldMBDB.getRecordCount();
				double previousDecimal = 0.0;

				boolean isEncrypted = EncryptionReader
						.isBackupEncrypted(cleaningBackup);

				boolean fixLengthHash = true;

				long totalBackupSpace = 0;
				
				NSDictionary appDomains = null;

				boolean doAppDomainCheck = appDomains != null;

				HashSet<Long> idents = oldMBDB.getUsedIdents();

				MBDB.Record needsAdded = oldMBDB.computeNeededKeyboardDirectories();
				if (needsAdded != null) {
					oldMBDB.addFakeRecord(needsAdded, idents);
					writeRepairLog(pw, "added settings");
				}

				boolean loggedInternalFlags = false;
				
				outer: for (int rNum = 0; rNum < oldMBDB.getRecordCount(); rNum++) {
					MBDB.Record r = oldMBDB.get(rNum);
					if (CHECK_UPLOAD_INTERNAL_FLAGS && r.hasInternalUploadFlags()) {
						r.stripInternalUploadFlags();
						if (!loggedInternalFlags) {
							writeRepairLog(pw, "at least one internal flags");
							loggedInternalFlags = true;
						}
					}
					if (r instanceof ManifestDB.EmptyRecord) {
						// keep this file
					} else if (!r.hasValidFilename()) {
						oldMBDB.remove(rNum);
						rNum--;
						writeRepairLog(pw, "remove long");
					} else if (r.isKnownSpuriousSystemFile()) {
						oldMBDB.remove(rNum);
						rNum--;
						writeRepairLog(pw, "remove spurious");
					} else {
						if (r.hasInvalidFileProperties()) {
							r.removeProperties();
							writeRepairLog(pw, "file props");
						}
						if (appDomains != null) {
							String theDomain = r.getAppOrGroupDomain();
							if (theDomain != null
									&& !appDomains.containsKey(theDomain)) {
								System.out
										.println("removing domain check entry: "
												+ r.domain
												+ "--"
												+ r.path);
								oldMBDB.remove(rNum);
								rNum--;
								writeRepairLog(pw, "remove via manifest");
								continue;
							}
						}
						if (CHECK_DUPLICATE_ENTRIES) {
							boolean doneWithThisRecord = false;
							while (true) { // might have multiple duplicates
								int dupIndex = oldMBDB.findRecordIndexStartingAt(
										r.domain, r.path, rNum + 1);
								if (dupIndex >= 0) {
									writeRepairLog(pw, "duplicates");
									if (r.isFlaggedDirectory()) {
										System.out
												.println("For directory, removed duplicate later index: "
														+ dupIndex
														+ " we are at: "
														+ rNum);
										// directory: remove the later
										// duplicate and look again from
										// the same record
										oldMBDB.remove(dupIndex);
										continue;
									} else {
										// file: remove this record and
										// move on to the next one
										System.out
												.println("For file, removed duplicate entry, this one: "
														+ rNum
														+ " duplicate is at: "
														+ dupIndex);
										oldMBDB.remove(rNum);
										rNum--;
										doneWithThisRecord = true;
									}
								}
								if (doneWithThisRecord) {
									continue outer;
								}
								break;
							}
						}
						
						if (CHECK_DUPLICATE_IDS && oldMBDB.hasDuplicateIdentifiers(r, rNum + 1)) {
							r.setInode(MBDB.getUnusedIdent(idents));
							writeRepairLog(pw, "idents");
						}

						if (r.isBackedUpFile()) {
							File f = new File(cleaningBackup + File.separator
									+ r.backupLocation());
							if (isEncrypted && r.hasEncryptionKey() == false) {
								try {
									bos.write("ne*");
									bos.write(r.backupLocation());
									if (r.domain != null) {
										bos.write(",");
										bos.write(r.domain);
									}
									if (r.path != null) {
										bos.write(",");
										bos.write(r.path);
									}
									bos.write("\n");
								} catch (Throwable e) {
								}
								oldMBDB.remove(rNum);
								rNum--;
								writeRepairLog(pw, "missing keys");
								continue outer;
							} else {
								if (!f.exists()) {
									writeRepairLog(pw, "not exists " + r.domain);
									oldMBDB.remove(rNum);
									rNum--;
									try {
										if (bos != null) {
											bos.write(r.backupLocation());
											if (r.domain != null) {
												bos.write(",");
												bos.write(r.domain);
											}
											if (r.path != null) {
												bos.write(",");
												bos.write(r.path);
											}
											bos.write("\n");
										}
									} catch (Throwable e) {
									}
								}
							}

							if (f.exists() && fixLengthHash) {
								try {
									r.updateDataHash(cleaningBackup);
								} catch (IOException ioe) {
									oldMBDB.remove(rNum);
									rNum--;
									writeRepairLog(pw, "datahash failure");
									continue outer;
								} catch (Exception e) {
									throw new RuntimeException(e);
								}
								long newSize = f.length();
								r.length = BigInteger.valueOf(newSize);
								totalBackupSpace += newSize;
							}

							if (f.exists() && MBDB.FIX_USER && r.user <= 0) {
								r.user = 501;
								writeRepairLog(pw, "fix invalid user");
							}

						}
						double throughMBDB = rNum / total;
						if (throughMBDB - previousDecimal > 0.01) {
							previousDecimal = throughMBDB;
							updateProgressBar(throughMBDB * percentForMBDB + 0.4);
						}
					}
				}
				if (bos != null) {
					IOUtils.closeQuietly(bos);
				}

				exportMBDB(oldMBDB, pw);
				
				createManifestPlistIfNeeded(oldMBDB, pw);

				adjustStatusPlist(cleaningBackup, pw);

				updateProgressBar(1.0);
				
				mainThreadBrowserExec("$('.verb-past').text('repaired'); $('.verb-past-cap').text('Repaired'); $('#what-if').hide(); $('#restore-itunes-select').attr('src', 'restore_itunes_select_repair.png'); $('#restore-itunes-select').attr('srcset', 'restore_itunes_select_repair-2x.png 2x'); $('#finished').attr('href', 'repair_finished.html'); $('#finished').removeAttr('disabled'); $('#more_help').removeAttr('disabled');");
				
				mainThreadBrowserExec("$('#restitle').text('Time to Restore!');");
				
				if (Util.IS_MAC) {
					if (Util.compareVersionStrings(System.getProperty("os.version"), "10.15.0") >= 0) {
						mainThreadBrowserExec("$('.itunes_catalina').text('Finder');");
					}
				}

				mainThreadBrowserExec("$('#validating').hide(); $('#restore_instructions').show();");
				
				writeRepairLog(pw, "validation finished " + (oldMBDB == null ? null : oldMBDB.getRecordCount()));

				try {
					writeRepairLog(pw, "Free: " + cleaningBackup.getUsableSpace());
				} catch (Throwable e) {}
				try {
					writeRepairLog(pw, "Backup: " + totalBackupSpace);
				} catch (Throwable e) {}
				
				pw.close();
				
			}
		});
		mbdbThread.start();
	}
	
	private static String getProductVersion(String bid, String pv) {
		if (bid != null) {
			if (bid.equalsIgnoreCase("14D10") || bid.equalsIgnoreCase("14D15")
					|| bid.equalsIgnoreCase("14D23")
					|| bid.equalsIgnoreCase("14D27")) {
				return "10.2";
			} else if (bid.equalsIgnoreCase("14E304")
					|| bid.equalsIgnoreCase("14F5065b")
					|| bid.equalsIgnoreCase("14F5075a")
					|| bid.equalsIgnoreCase("14F5080a")
					|| bid.equalsIgnoreCase("14F5086a")
					|| bid.equalsIgnoreCase("14F5089a")
					|| bid.equalsIgnoreCase("14F89")
					|| bid.equalsIgnoreCase("14F90")
					|| bid.equalsIgnoreCase("14F91")
					|| bid.equalsIgnoreCase("14G5028a")
					|| bid.equalsIgnoreCase("14G5037b")
					|| bid.equalsIgnoreCase("14G5047a")
					|| bid.equalsIgnoreCase("14G5053a")
					|| bid.equalsIgnoreCase("14G5057a")
					|| bid.equalsIgnoreCase("14G57")
					|| bid.equalsIgnoreCase("14G58")
					|| bid.equalsIgnoreCase("14G60")) {
				return "10.3";
			} else if (bid.equalsIgnoreCase("15A402")
					|| bid.equalsIgnoreCase("15A403")
					|| bid.equalsIgnoreCase("15A421")
					|| bid.equalsIgnoreCase("15A432")) {
				if (MBDB.betaStepDown11to10) {
					return "10.3";
				}
				return "11.0";
			} else if (bid.equalsIgnoreCase("15B5066f")
					|| bid.equalsIgnoreCase("15B5078e")
					|| bid.equalsIgnoreCase("15B5086a")
					|| bid.equalsIgnoreCase("15B92")
					|| bid.equalsIgnoreCase("15B93")
					|| bid.equalsIgnoreCase("15B101")
					|| bid.equalsIgnoreCase("15B150")
					|| bid.equalsIgnoreCase("15B202")) {
				if (MBDB.betaStepDown11to10) {
					return "10.3";
				}
				return "11.0";
			} else if (bid.equalsIgnoreCase("15C5092b") ||
					bid.equalsIgnoreCase("15C5097d")
					|| bid.equalsIgnoreCase("15C5107a") ||
					bid.equalsIgnoreCase("15C5110b") ||
					bid.equalsIgnoreCase("15C5111a")) {
				if (MBDB.betaStepDown11to10) {
					return "10.3";
				}
				if (Kind.softwareKind == Kind.SoftwareKind.REPAIR) {
					return "11.0";
				} else {
					return "11.2";
				}
			} else if (bid.equalsIgnoreCase("15C153")
					|| bid.equalsIgnoreCase("15D5037e")
					|| bid.equalsIgnoreCase("15D5046b")
					|| bid.equalsIgnoreCase("15D5049a")
					|| bid.equalsIgnoreCase("15D5054a")
					|| bid.equalsIgnoreCase("15D5057a")
					|| bid.equalsIgnoreCase("15D5059a")
					|| bid.equalsIgnoreCase("15D60")
					|| bid.equalsIgnoreCase("15C202")
					|| bid.equalsIgnoreCase("15D100")) {
				if (MBDB.betaStepDown11to10) {
					return "10.3";
				}
				return "11.2";
			} else if (MBDB.STEP_DOWN_11_3_BETA && (bid.equalsIgnoreCase("15E5189f")
					|| bid.equalsIgnoreCase("15E5178f")
					|| bid.equalsIgnoreCase("15E5167f")
					|| bid.equalsIgnoreCase("15E5201e")
					|| bid.equalsIgnoreCase("15E5211a")
					|| bid.equalsIgnoreCase("15E5216a")))
			{
				return "11.2.6";
			} else if (bid.equalsIgnoreCase("15E216")
					|| bid.equalsIgnoreCase("15E218")
					|| bid.equalsIgnoreCase("15E302"))
			{
				return "11.3";
			} else if (bid.equalsIgnoreCase("15F5037c")
					|| bid.equalsIgnoreCase("15F5049c")
					|| bid.equalsIgnoreCase("15F5077a")
					|| bid.equalsIgnoreCase("15F5079a")
					|| bid.equalsIgnoreCase("15G5054c")
					|| bid.equalsIgnoreCase("15G5063b")
					|| bid.equalsIgnoreCase("15G5072a")
					|| bid.equalsIgnoreCase("15G5074a")
					|| bid.equalsIgnoreCase("15F79")
					|| bid.equalsIgnoreCase("15G77")) {
				return "11.4";
			} else if (bid.equalsIgnoreCase("16A5288q")
					|| bid.equalsIgnoreCase("16A5308e")
					|| bid.equalsIgnoreCase("16A5345f")
					|| bid.equalsIgnoreCase("16A5354b")
					|| bid.equalsIgnoreCase("16A5357b")
					|| bid.equalsIgnoreCase("16A366")
					|| bid.equalsIgnoreCase("16A404")
					|| bid.equalsIgnoreCase("16A405")) {
				return "12.0";
			} else if (bid.equalsIgnoreCase("16B5059d")
					|| bid.equalsIgnoreCase("16B5077c")
					|| bid.equalsIgnoreCase("16C5036c")
					|| bid.equalsIgnoreCase("16C5043b")
					|| bid.equalsIgnoreCase("16C5050a")
					|| bid.equalsIgnoreCase("16C50")
					|| bid.equalsIgnoreCase("16D5024a")
					|| bid.equalsIgnoreCase("16C101")
					|| bid.equalsIgnoreCase("16C104")
					|| bid.equalsIgnoreCase("16D5032a")
					|| bid.equalsIgnoreCase("16D5037a")
					|| bid.equalsIgnoreCase("16D5039a")
					|| bid.equalsIgnoreCase("16D39")
					|| bid.equalsIgnoreCase("16D40")
					|| bid.equalsIgnoreCase("16D57")) {
				return "12.1";
			} else if (bid.equalsIgnoreCase("16E5181f")
					|| bid.equalsIgnoreCase("16E5191d")
					|| bid.equalsIgnoreCase("16E5201e")
					|| bid.equalsIgnoreCase("16E5212f")
					|| bid.equalsIgnoreCase("16E5223a")
					|| bid.equalsIgnoreCase("16E5227a")
					|| bid.equalsIgnoreCase("16E227")) {
				return "12.2";
			} else if (bid.equalsIgnoreCase("16F5117h")
					|| bid.equalsIgnoreCase("16F5129d")
					|| bid.equalsIgnoreCase("16M5139a")
					|| bid.equalsIgnoreCase("16F5148a")
					|| bid.equalsIgnoreCase("16F5155a")
					|| bid.equalsIgnoreCase("16F156")
					|| bid.equalsIgnoreCase("16F203")
					|| bid.equalsIgnoreCase("16F250")) {
				return "12.3";
			} else if (bid.equalsIgnoreCase("16G5027g")
					|| bid.equalsIgnoreCase("16G5027i")
					|| bid.equalsIgnoreCase("16G5038d")
					|| bid.equalsIgnoreCase("16G5046d")
					|| bid.equalsIgnoreCase("16G5056d")
					|| bid.equalsIgnoreCase("16G102")
					|| bid.equalsIgnoreCase("16G114")
					|| bid.equalsIgnoreCase("16G130")
					|| bid.equalsIgnoreCase("16G140")
					|| bid.equalsIgnoreCase("16G161")) {
				return "12.4";
			} else if (bid.equalsIgnoreCase("17A854")
					|| bid.equalsIgnoreCase("17A860")
					|| bid.equalsIgnoreCase("17A861")
					|| bid.equalsIgnoreCase("17A878")) {
				return "13.1";
			} else if (bid.equalsIgnoreCase("17B102")) {
				return "13.2";
			} else if (bid.equalsIgnoreCase("17D5026c")
					|| bid.equalsIgnoreCase("17D5044a")
					|| bid.equalsIgnoreCase("17D5050a")
					|| bid.equalsIgnoreCase("17D50")) {
				return "13.3";
			} 
		} else if (pv != null) {
			if (pv.startsWith("11.0") || pv.startsWith("11.1")) {
				if (MBDB.betaStepDown11to10) {
					return "10.3";
				}
				return "11.0";
			} else if (pv.startsWith("11.2")) {
				if (MBDB.betaStepDown11to10) {
					return "10.3";
				}
				return "11.2";
			} else if (pv.startsWith("11.3")) {
				if (MBDB.STEP_DOWN_11_3_BETA) {
					return "11.2.6";
				}
				return "11.3";
			} else if (pv.startsWith("11.4")) {
				return "11.4";
			} else if (pv.startsWith("12.0")) {
				return "12.0";
			} else if (pv.startsWith("12.1")) {
				return "12.1";
			} else if (pv.startsWith("12.2")) {
				return "12.2";
			} else if (pv.startsWith("12.3")) {
				return "12.3";
			} else if (pv.startsWith("12.4")) {
				return "12.4";
			} else if (pv.startsWith("13.0")) {
				return "13.0";
			} else if (pv.startsWith("13.1")) {
				return "13.1";
			} else if (pv.startsWith("13.2")) {
				return "13.2";
			} else if (pv.startsWith("13.3")) {
				return "13.3";
			} else if (pv.startsWith("13.4")) {
				return "13.4";
			}
		}

		
		return null;
	}

}
