import static org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript;

import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.TreeSet;
import org.apache.commons.io.FileUtils;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressListener;

public class CleanerBrowser extends BrowserUI implements LocationListener, Reloadable, ProgressListener {
    protected File workingBackup;
    protected String workingDeviceName, workingDeviceUDID;
    protected File cleaningBackup; //the backup folder we are currently cleaning
    protected long _numFilesProcessed, _numTotalFiles;
    protected long savings;
    private void doAdvancedRepairs() {
        Thread repairThread = new Thread(new Runnable() {
            public void run() {
                MBDB mbdb = ManifestDBLocked.readBackupManifestForceLoopPassword(workingBackup, "For encrypted backups made with iOS 10.2+, the\n" +
                        "backup password is required for advanced repairs.\n" +
                        "Please enter your backup password.");
                _numFilesProcessed = 0;
                _numTotalFiles = mbdb == null ? 100 : mbdb.getRecordCount();
                if(_numTotalFiles==0) 
                    _numTotalFiles=100;
                Keybag maybeKeybag=null;
                File backup=workingBackup;
                String prompt = "In order to do some more advanced encryption-key checking, we will need your backup password.\n" +
                                   "This is the password you type into iTunes when trying to restore the backup.\n" +
                                   "This password remains on your computer and is never transmitted anywhere.";
                String cancelText = "If you prefer to skip this check, please press cancel.";
                org.apache.commons.lang3.tuple.Pair<Keybag,Boolean> keybagAndFlag=EncryptionReader.getKeybag(backup, prompt, cancelText);
                maybeKeybag=keybagAndFlag.getLeft();
                PrintStream pw = CopyCache.openLoggingWriterFromFolder(workingBackup);
                validateEachFile(mbdb,workingBackup, maybeKeybag, pw);
                boolean isTrial = Registration.isTrialForUDID(workingDeviceUDID);
                System.gc();
                adjustInfoPlist(isTrial,new File(workingBackup,"Info.plist"),"Decipher Advanced-Repaired",pw);
                pw.close();
                mainThreadBrowserExec("$('#move-to-restore-activate').show();");
            }
        });
        repairThread.start();
    }
    private void validateEachFile(MBDB mbdb, File backupFolder, Keybag maybeKeybag, PrintStream pw) {
        this.updateCleanStatusText("Verifying integrity of backup files.", false);
        this.writeRepairLog(pw, "advanced repairs");
        this.writeRepairLog(pw, backupFolder.getName());
        TreeSet<String> domainsReported = new TreeSet<>();
        int soManyImages = 0;
        for(int i=0;i < mbdb.getRecordCount(); i++) {
            final MBDB.Record record = mbdb.get(i);
            if(record==null)
                throw new RuntimeException("null record in mbdb");
            if(soManyImages++%50==0)
                this.updateCleanStatusText("Validating file: " + ((record.path!=null)?record.path:"") +
                        ((record.domain!=null) ? (" in " + record.domain) : ""), true);
            boolean ok = true;
            try {
                ok=record.verifyNotCorrupt(backupFolder, maybeKeybag, pw);
            } catch(Exception ioe) {
                this.writeRepairLog(pw, "adv threw exception " + ioe.getClass());
                ok=false;
            }
            if(!ok) {
                if(maybeKeybag!=null) {
                    File file = Util.findRecordInBackup(backupFolder, record);
                    if(record.isUnencryptedRawWithFile(file)) {
                        this.writeRepairLog(pw, "raw file in " + record.domain);
                        final File tempFile = record.createKeyAndEncrypt(maybeKeybag, file);
                        if(tempFile==null)
                            this.writeRepairLog(pw, "unable to encrypt");
                        else
                            ok=PDB.hardLinkFile(tempFile.getAbsolutePath(), file.getAbsolutePath(), true);
                    }
                }
                if(!ok) {
                    mbdb.remove(i);
                    i--;        
                    if(record.domain!=null && (!domainsReported.contains(record.domain))) {
                        StringBuilder sb = new StringBuilder("$('#rep_dets').append('<li class=\"list-group-item\">Removing corrupt file(s) in ");
                        sb.append(escapeEcmaScript(record.domain));
                        sb.append(" from the backup.</li>');");
                        this.mainThreadBrowserExec(sb.toString());
                        domainsReported.add(record.domain);
                    } 
                    this.writeRepairLog(pw, "removing corrupt file");
                }
            }
            _numFilesProcessed++;
        }
        mainThreadBrowserExec("$('#cleaning_info').hide(); $('#manyfiles').hide();");
        this.updateCleanStatusText("Writing adjusted backup information... please wait.", false);
        this.updateCleanStatusText("", true);
        this.writeRepairLog(pw, "writeDB");
        mbdb.writeDB(new File(backupFolder, mbdb.getProperFilename()),pw);
        this.updateCleanStatusText("Advanced repair almost finished! Press next to finalize the backup for restore.", false);  
    }
    protected long computeFileSavingsUpdate(MBDB.Record record) {
        if(record==null)
            return 0L;
        System.out.println("TODO: Correct this!");
        long oldSize = new File(workingBackup + File.separator + record.backupLocation()).length();
        File file = new File(cleaningBackup + File.separator + record.backupLocation());
        long newSize = file.length();
        record.length = BigInteger.valueOf(newSize);
        return oldSize - newSize;
    }
    private long computeNewBackupFileSize(MBDB.Record record) {
        File file = new File(cleaningBackup + File.separator + record.backupLocation());
        long newSize = file.length();
        return newSize;
    }
    public static String repairLogTranslateDomain(MBDB.Record record) {
        if(record.domain==null) { return "Null Domain"; } else
        if(record.isRawCameraRoll())  { return "CameraDCIM";        } else
        if(record.isSMSFile())        { return "SMS"+record.domain;           } else
        { return record.domain; } 
    }
    public static String byteCountToDisplaySize(long size) {
        double div = size / (double) (FileUtils.ONE_GB);
        if (div >= 1)
            return String.format("%.2f GB", div);
        div = size / (double) FileUtils.ONE_MB;
        if (div >= 1)
            return String.format("%.2f MB", div);
        div = size / (double) FileUtils.ONE_KB;
        if (div >= 1)
            return String.format("%.2f KB", div);
        return size + " bytes";
    }
    public static String byteCountToRoundDisplaySize(long size) {
        double div = size / (double) (FileUtils.ONE_GB);
        if (div >= 1)
            return String.format("%.0f GB", div);
        div = size / (double) FileUtils.ONE_MB;
        if (div >= 1)
            return String.format("%.0f MB", div);
        div = size / (double) FileUtils.ONE_KB;
        if (div >= 1)
            return String.format("%.0f KB", div);
        return size + " bytes";
    }
    public static String byteCountTo10DisplaySize(long size) {
        long ONE_GB_10 = 1000000000;
        long ONE_MB_10 = 1000000;
        long ONE_KB_10 = 1000;
        double div = size / (double) (ONE_GB_10);
        if (div >= 1)
            return String.format("%.2f GB", div);
        div = size / (double) ONE_MB_10;
        if (div >= 1)
            return String.format("%.2f MB", div);
        div = size / (double) ONE_KB_10;
        if (div >= 1)
            return String.format("%.2f KB", div);
        return size + " bytes";
    }
    public void formatActivationScreen() {
        StringBuilder sb = new StringBuilder();
        switch(Kind.softwareKind) {
            case REPAIR: {
                sb.append("$('#savings_div').hide();");
                sb.append("$('#register-text').text('Register ")
                    .append("Decipher Backup Repair").append("');");
                sb.append("$('#activate-text').text('Activate ")
                    .append("Decipher Backup Repair").append("');");
                sb.append("$('#register-hr').width($('#register-text').width()); $('#activate-hr').width($('#activate-text').width());");
                sb.append("$('.verb').text('repair');");
                String repairPage = "repair_backup_select.html";
                sb.append("$('#back_button').attr('href', '").append(repairPage).append("');");
                String link = "https://vendor.example/purchase-backup-repair.html";
                sb.append("$('#purchase_code').attr('href', '").append(link).append("');");
                String descriptiveName = workingDeviceName + " Backup";
                sb.append("$('.devicename').text('").append(escapeEcmaScript(descriptiveName)).append("');");
                if(workingDeviceUDID!=null)
                    sb.append("$('#deviceid').val('").append(escapeEcmaScript(workingDeviceUDID)).append("');");
                break;
            }
            default: {
                sb.append("$('#savings').text('").append(byteCountToDisplaySize(savings)).append("');");
                sb.append("$('.devicename').text('").append(escapeEcmaScript(workingDeviceName)).append("');");
                break;
            }
        }
        
        if(Registration.isPerDeviceTrial()) {
            sb.append("$('#need_code').show();");
            sb.append("$('#need_activation').hide();");
            sb.append("$('#register_verb').text('Register');");
            sb.append("$('.titleproduct').text('").append(Util.getProductName()).append("');");
        } else if(Registration.isTrialForUDID(workingDeviceUDID)) {
            sb.append("$('#need_code').hide();");
            sb.append("$('#need_activation').show();");
            sb.append("$('#register_verb').text('Activate');");
            sb.append("$('.titleproduct').text('").append(Util.getProductName()).append("');");
            long numActivations = Registration.remainingActivations();
            sb.append("$('#num_activations').text('").append(Long.toString(numActivations,10)).append("');");
            if(numActivations<=0) {
                sb.append("$('#activate_button').hide();");
                sb.append("$('#refresh_button').show();");
            }
        } else {
            this.moveToRestore();
        }
        this.mainThreadBrowserExec(sb.toString());
        this.mainThreadBrowserExec("$('#additional-info').show();");
    }
    public void fillInFinished() {
        StringBuilder sb = new StringBuilder("$('.savings').text('").append(byteCountToDisplaySize(savings)).append("');");
        sb.append("$('.devicename').text('").append(escapeEcmaScript(workingDeviceName)).append("');");
        this.mainThreadBrowserExec(sb.toString());
    }
    public void fillInWelcome() {
        Thread checkUpdate = new Thread(new Runnable(){
            public void run() {
                if(! Registration.isLatestVersionUnregistered()) {
                    mainThreadBrowserExec("$('#update_available').show();");
                }    
            }
        });
        checkUpdate.start();
    }
    public void fillInDirection() {
        Thread maybeShowHelp = new Thread(new Runnable(){
            public void run() {
                if(!Registration.isPerDeviceTrial()) {
                    mainThreadBrowserExec("$('#need_help1').show();$('#need_help2').show();");
                }
            }
        });maybeShowHelp.start();
    }
}
