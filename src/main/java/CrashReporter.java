/*
 * Sorts a failure into a DTErrorKind, shows a crash window with a report of it, and posts recent
 * JVM fatal-error logs. getErrorKind walks the cause chain, and its result picks the window's
 * intro text and whether a disk-space help button appears. The same result also decides extra
 * sections in formatError. The constructor builds the window and fills its text area from
 * formatError, but only show() makes it visible. getSpaceOrDeletedException creates the custom
 * exception types that getErrorKind later maps back to DISK_SPACE or LOCATION_DISAPPEARED.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.nio.file.FileSystemException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public final class CrashReporter
{
    /**
     * Failure categories returned by getErrorKind; UNKNOWN is the fallback when no link of the
     * cause chain matches.
     */
    public static enum DTErrorKind
    {
        UNKNOWN,
        DISK_SPACE,
        AVAST,
        LOCATION_DISAPPEARED,
        PERMISSIONS,
        NO_HANDLES,
        NON_CURRENT_BACKUP,
        FILE_LOCKED
    }

    /**
     * Checks t, then each cause in turn, and returns the kind for the first link that matches.
     * Within one link the checks run in the order written, so an outer wrapper with a recognised
     * type wins over an inner cause. A null t gives UNKNOWN at once.
     */
    public static DTErrorKind getErrorKind(Throwable t)
    {
        Throwable curr = t;
        while (curr != null)
        {
            if (curr instanceof DiskSpaceException)
                return DTErrorKind.DISK_SPACE;
            if (curr instanceof BackupDeletedException)
                return DTErrorKind.LOCATION_DISAPPEARED;
            if (curr instanceof NonCurrentBackupException)
                return DTErrorKind.NON_CURRENT_BACKUP;
            // Message tests are case-insensitive because each message is lowercased first; a null
            // message skips the tests for that type.
            if (curr instanceof FileNotFoundException)
            {
                String msg = curr.getMessage();
                if (msg != null)
                {
                    String caseMsg = msg.toLowerCase();
                    if (caseMsg.contains("access is denied"))
                        return DTErrorKind.AVAST;

                    if (caseMsg.contains("no such file or directory") || caseMsg.contains("the system cannot find the path specified"))
                    {
                        // A not-found message that also mentions createprocess does not count as a
                        // vanished location, so it falls through to the later checks.
                        if (!caseMsg.contains("createprocess"))
                            return DTErrorKind.LOCATION_DISAPPEARED;
                    }
                    else
                    // File-in-use messages in several languages
                    if (caseMsg.contains("user-mapped section open")
                            || caseMsg.contains("used by another process")
                            || caseMsg.contains("von einem anderen prozess verwendet wird") // German
                            || caseMsg.contains("une section mappe utilisateur ouverte") // French
                            || caseMsg.contains("koska se on toisen prosessin kytss") // Finnish
                            )
                        return DTErrorKind.FILE_LOCKED;
                }
            }
            // FileNotFoundException is an IOException, so a not-found exception whose message
            // matched nothing above is tested again here for disk-space wording.
            if (curr instanceof IOException)
            {
                IOException ioe = (IOException)curr;
                String msg = ioe.getMessage();
                if (msg != null)
                {
                    String caseMsg = msg.toLowerCase();
                    if (caseMsg.contains("not enough space on the disk")
                        || caseMsg.contains("unable to create directory")
                        || caseMsg.contains("no space left on device")
                        || caseMsg.contains("disco insufficiente") //Italian
                        || caseMsg.contains("spazio su disco insufficiente") //Italian
                        || caseMsg.contains("espa\u00e7o insuficiente no disco") //Portuguese
                        || msg.contains("디스크 공간이 부족합니다") //Korean, matched against the original message
                        || caseMsg.contains("es steht nicht genug speicherplatz auf dem datentr") //German
                        || (caseMsg.contains("utrymme") && caseMsg.contains("disken")) //Swedish
                        )
                        return DTErrorKind.DISK_SPACE;
                    // Only reached when no disk-space phrase matched, so a message with both kinds
                    // of wording is classed as DISK_SPACE.
                    if (caseMsg.contains("cannot be read"))
                        return DTErrorKind.PERMISSIONS;
                }
            }
            if  (curr instanceof FileSystemException)
            {
                String msg = curr.getMessage();
                if (msg != null)
                {
                    String caseMsg = msg.toLowerCase();
                    if (caseMsg.contains("no space left on device"))
                    {
                        return DTErrorKind.DISK_SPACE;
                    }
                }
            }
            // Only the vendor error code is examined, not the message or SQL state.
            if (curr instanceof SQLException)
            {
                SQLException sqle = (SQLException)curr;
                switch(sqle.getErrorCode())
                {
                    case 13: // SQLITE_FULL
                        return DTErrorKind.DISK_SPACE;
                }
            }
            if (curr instanceof SWTError)
            {
                SWTError swte = (SWTError)curr;
                String message = swte.getMessage();
                if (message != null)
                {
                    String caseMsg = message.toLowerCase();
                    if (caseMsg.contains("no more handles"))
                        return DTErrorKind.NO_HANDLES;
                }
            }
            // Moving to the cause ends the loop when the chain runs out; Throwable.getCause
            // returns null for an exception that is its own cause.
            curr = curr.getCause();
        }
        return DTErrorKind.UNKNOWN;
    }

    /**
     * Decides between a full disk and a deleted backup by whether backupFolder still exists. For
     * example, if the folder is present the result is a DiskSpaceException wrapping e, and if it
     * is gone the result is a BackupDeletedException. The caller is expected to throw the returned
     * exception.
     */
    public static RuntimeException getSpaceOrDeletedException(Exception e, File backupFolder)
    {
        if (backupFolder.exists())
            return new DiskSpaceException(e);
        return new BackupDeletedException(e);
    }

    /**
     * Marks a backup location that no longer exists; getErrorKind maps it to LOCATION_DISAPPEARED.
     */
    public static class BackupDeletedException extends RuntimeException
    {
        public BackupDeletedException()
        {
        }

        public BackupDeletedException(Throwable cause)
        {
            super(cause);
        }
    }

    /**
     * getErrorKind maps this to NON_CURRENT_BACKUP, which makes formatError add thread dumps to
     * the report.
     */
    public static class NonCurrentBackupException extends RuntimeException
    {
        public NonCurrentBackupException()
        {
        }

        public NonCurrentBackupException(Throwable cause)
        {
            super(cause);
        }
    }

    /**
     * Marks a full disk; getErrorKind maps it to DISK_SPACE wherever it sits in the cause chain.
     */
    public static class DiskSpaceException extends RuntimeException
    {
        public DiskSpaceException()
        {
        }

        public DiskSpaceException(Throwable cause)
        {
            super(cause);
        }

        public DiskSpaceException(String message)
        {
            super(message);
        }

        /**
         * Delegates to getErrorKind, so a match anywhere in the chain counts, not just the
         * top-level type.
         */
        public static boolean isDiskSpaceCrash(Throwable t)
        {
            return getErrorKind(t) == DTErrorKind.DISK_SPACE;
        }

        public static boolean isAvastCrash(Throwable t)
        {
            return getErrorKind(t) == DTErrorKind.AVAST;
        }
    }

    private Shell myWindow;
    /**
     * Holds the formatted report; the submit button reads it when clicked to build the support
     * link.
     */
    private final Text myTextArea;
    private ResourceBundle res;

    /**
     * Builds the crash window. Widgets stack in a single-column grid in creation order: intro
     * text, the optional disk-space button, the submit button, and then the report area.
     */
    public CrashReporter(Display parent, Throwable t)
    {
        DTErrorKind errorKind = getErrorKind(t);
        boolean isDiskSpace = errorKind == DTErrorKind.DISK_SPACE;

        myWindow = new Shell(parent, SWT.TITLE | SWT.CLOSE | SWT.RESIZE | SWT.ON_TOP);
        res = Resources.getLocalizedStringsBundle();
        myWindow.setText(res.getString("CRASH_REPORTER_TITLE"));
        myWindow.setImages(Main.icons);

        myWindow.setLayout(new GridLayout());
        // Closing the crash window ends the whole JVM with status 0, not just this shell.
        myWindow.addListener(SWT.Close, new Listener()
        {
            @Override
            public void handleEvent(Event event)
            {
                System.exit(0);
            }
        });

        Text introLabel = new Text(myWindow,
                SWT.WRAP | SWT.READ_ONLY);
        introLabel.setBackground(parent.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        if (isDiskSpace)
            introLabel.append(res.getString("CRASH_REPORTER_DISK"));
        else
            introLabel.append(res.getString("CRASH_REPORTER_INTRO"));

        // Only disk-space crashes get the extra help button that opens a free-space article in the
        // browser.
        if (isDiskSpace)
        {
            final Button copy = new Button(myWindow, SWT.PUSH);
            copy.setText(res.getString("CRASH_REPORTER_DISK_BUTTON"));
            copy.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    Util.openURLInBrowser("https://vendor.example/support/knowledge-base/free-up-space-mac-windows/");
                }
            });
        }

        final Button email = new Button(myWindow, SWT.PUSH);
        email.setText(res.getString("CRASH_REPORTER_SUBMIT_BUTTON"));
        email.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Builds a support link: a fixed, already percent-encoded header carrying the
                // license code (or "trial"), followed by the report text URL-encoded as UTF-8.
                try
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append("https://vendor.example/support.html?dbr=");
                    sb.append("%0A%0A%3D%3DCRASH%20REPORT%20");
                    if (Registration.isPerDeviceTrial())
                        sb.append("trial");
                    else
                        sb.append(Registration.getLicenseCode());
                    sb.append("%3D%3D%0A%0A");
                    // myTextArea is assigned later in the constructor, but this runs only on
                    // click, after construction has finished.
                    String crashInfo = myTextArea.getText();
                    if (crashInfo != null)
                    {
                        // Truncation happens before encoding, so the limit counts characters, not
                        // encoded bytes. A 1500-character report keeps its first 1000 characters,
                        // which may grow once encoded.
                        if (crashInfo.length() > 1000)
                            crashInfo = crashInfo.substring(0,1000);
                        sb.append(URLEncoder.encode(crashInfo, "UTF-8"));
                    }

                    Util.openURLInBrowser(sb.toString());
                }
                catch (Exception ioe)
                {
                    // Any failure while building or opening the link disables the button, so it
                    // cannot be retried in this window.
                    email.setEnabled(false);
                }
            }
        });

        myTextArea = new Text(myWindow, SWT.V_SCROLL | SWT.H_SCROLL | SWT.WRAP | SWT.READ_ONLY);
        GridData gridData = new GridData();
        gridData.verticalAlignment = GridData.FILL;
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        myTextArea.setLayoutData(gridData);

        // Must run after myTextArea is created, because it appends the report to that widget.
        setupWithError(t, errorKind);

        myWindow.pack();
        Point p = myWindow.getSize();
        int height = p.y;
        // Caps the packed height at 600 so a long report scrolls instead of stretching the window.
        // For example, a packed size of 500x900 asks for 500x600.
        if (p.y > 600)
            height = 600;
        // The rectangle returned here supplies both the final size and the position, so the capped
        // height is only a request.
        Rectangle clientConstraints = Util.calculateWindowLocation(null, parent, p.x, height);
        myWindow.setSize(clientConstraints.width, clientConstraints.height);
        myWindow.setLocation(clientConstraints.x, clientConstraints.y);
    }

    public static StringBuilder formatError(Throwable t, DTErrorKind errorKind)
    {
        return formatError(t, errorKind, null);
    }

    /**
     * Assembles the plain-text report: a disk-space banner if relevant, environment and memory
     * details, classpath entries, and optional extra text. Thread dumps are added for
     * NON_CURRENT_BACKUP, then the message and stack trace of every link in the cause chain.
     */
    public static StringBuilder formatError(Throwable t, DTErrorKind errorKind, String additionalText)
    {
        StringBuilder sb = new StringBuilder(1000);
        if (errorKind == DTErrorKind.DISK_SPACE)
            sb.append("Low disk space crash!\n");
        // Every environment probe sits inside one catch-all, so a failure part way keeps the text
        // gathered so far, and the stack traces below are still appended.
        try
        {
            sb.append(System.getProperty("os.name"));
            sb.append(" ");
            sb.append(System.getProperty("os.version"));
            sb.append("\n");
            sb.append(System.getProperty("java.home"));
            sb.append("\n");
            sb.append(System.getProperty("java.version"));
            sb.append(System.getProperty("os.arch"));
            sb.append("\n");
            sb.append(Locale.getDefault());
            sb.append("\n\n");
            sb.append(Util.getVersionString());
            sb.append(" ");
            sb.append(Registration.isPerDeviceTrial() ? "Trial" : Registration.getLicenseCode());
            sb.append("\n\n");
            sb.append("Free memory: ");
            sb.append(Runtime.getRuntime().freeMemory());
            sb.append("\n");
            long maxMemory = Runtime.getRuntime().maxMemory();
            sb.append("Maximum memory: ");
            // Runtime.maxMemory reports Long.MAX_VALUE when the heap has no set limit, which is
            // shown as "no limit".
            sb.append(maxMemory == Long.MAX_VALUE ? "no limit" : maxMemory);
            sb.append("\n");
            sb.append("Total memory: ");
            sb.append(Runtime.getRuntime().totalMemory());
            sb.append("\n");
            sb.append("appdir space: ");
            sb.append(Util.getAppDirCapacity());
            sb.append("\n");
            sb.append("appdata space: ");
            sb.append(Util.getAppdataCapacity());
            sb.append("\n");
            Util.JCFactory.create().debugPrintModules(sb);
            sb.append("\n");
            ClassLoader cl = ClassLoader.getSystemClassLoader();
            // Classpath URLs can only be listed when the system loader is a URLClassLoader;
            // otherwise only the loader's class name is recorded.
            if (cl instanceof URLClassLoader)
            {
                URL []urls = ( (URLClassLoader) cl).getURLs();
                for (URL url : urls)
                {
                    sb.append(url);
                    sb.append(", ");
                }
            }
            else
            {
                sb.append(cl.getClass());
            }
            sb.append("\n");
            if (additionalText != null)
            {
                sb.append(additionalText);
                sb.append("\n");
            }
        }
        catch (Throwable e)
        {
        }

        // For this kind only, the report records the previous summary class and a stack dump of
        // every live thread.
        if (errorKind == DTErrorKind.NON_CURRENT_BACKUP)
        {
            sb.append(ScavengerUI._prevSummaryClass == null ? "null prev summary" : ScavengerUI._prevSummaryClass);
            sb.append("\n");
            printAllStackTraces(sb);
        }

        // Each link contributes its message, with a placeholder when null, and its printed stack
        // trace. Links are separated by blank lines, with none after the last.
        while (t != null)
        {
            String msg = t.getMessage();
            sb.append(msg == null ? "No message from Java VM" : msg);
            sb.append("\n\n");
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            sb.append(sw.toString());
            t = t.getCause();
            if (t != null)
                sb.append("\n\n");
        }
        return sb;
    }

    private void setupWithError(Throwable t, DTErrorKind errorKind)
    {
        myTextArea.append(formatError(t, errorKind).toString());
    }

    public boolean isDisposed()
    {
        return myWindow.isDisposed();
    }

    /**
     * Opening does not block or run an event loop; the caller has to keep dispatching events on
     * the display while the window is shown.
     */
    public void show()
    {
        myWindow.open();
    }

    public Shell getShell()
    {
        return myWindow;
    }

    /**
     * Takes a snapshot of all live threads, including the caller. It writes each thread's name,
     * then one line per frame prefixed with "at".
     */
    private static void printAllStackTraces(StringBuilder sb)
    {
        Map liveThreads = Thread.getAllStackTraces();
        for (Iterator i = liveThreads.keySet().iterator(); i.hasNext(); )
        {
            Thread key = (Thread) i.next();
            sb.append("\n\nThread ");
            sb.append(key.getName());
            StackTraceElement[] trace = (StackTraceElement[])liveThreads.get(key);
            for (int j = 0; j < trace.length; j++)
            {
                sb.append("\nat ");
                sb.append(trace[j]);
            }
        }
    }

    /**
     * Finds JVM fatal-error logs written in the last ten minutes, posts each one as a crash
     * report, and deletes it. The search looks in the user's home directory on Mac and in the
     * working directory elsewhere.
     */
    public static void reportVMCrashes() throws Throwable
    {
        final Path               cwd = Util.IS_MAC ? Paths.get(System.getProperty("user.home")) : FileSystems.getDefault().getPath(".");
        // The glob is matched against the file name alone, not the full path.
        final PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:hs_err_pid*.log");


        // The age limit is measured from the moment the scan starts, not from each file's visit.
        final long now = System.currentTimeMillis();
        // Depth 1 visits only the direct entries of cwd. The empty option set means symbolic links
        // are not followed.
        Files.walkFileTree(cwd, new TreeSet<FileVisitOption>(), 1, new SimpleFileVisitor<Path>()
        {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
            {
                try
                {
                    if (matcher.matches(file.getFileName()))
                    {
                        File crashCandidateFile = file.toFile();
                        if (crashCandidateFile.lastModified() < (now - 600000))
                            return FileVisitResult.CONTINUE; // Skip crash logs older than ten minutes
                        String stuff = FileUtils.readFileToString(crashCandidateFile);
                        // The file is posted before it is deleted, so a failed post leaves it on
                        // disk, and a later run within the ten-minute window can report it again.
                        Util.postCrashReport(stuff, true);

                        //It's been reported, remove so as not to double report in future!
                        try
                        {
                            Files.delete(file);
                        }
                        catch (Throwable t)
                        {
                            // A file that cannot be deleted is left in place, and the walk goes on
                            // to the next entry.
                            return FileVisitResult.CONTINUE;
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
                catch (Exception e)
                {
                    return FileVisitResult.CONTINUE;
                }
            }

            @Override
            public FileVisitResult postVisitDirectory( Path dir, IOException e) throws IOException
            {
                // Stops the walk only when listing the start directory itself failed.
                if (e == null)
                    return FileVisitResult.CONTINUE;
                else
                    return FileVisitResult.TERMINATE;
            }
        });
    }
}
