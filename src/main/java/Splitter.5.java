import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;
import javax.swing.JOptionPane;
import org.apache.commons.io.IOUtils;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.ToolItem;

public class Splitter implements Reloadable, SplitterI {

    protected File getHTMLWithMessages(MessagesDict.ResourceIterator messages, String[] otherContacts, String fromName, String did,
            String copyImagesPath, String copyImagesRelativePath, File optionalToWrite, ProgressBar progressBar) {
        final String udid = getUDID(did);
        File htmlRetFile = optionalToWrite;
        if (progressBar != null) {
            //need to add the total number for the trialer for the extra "trial" messages
            incrementProgressBarMax(progressBar, getRecipientLoadingMax(messages.count(), udid) + 1);
            incrementProgressBarProgress(progressBar, 1);
        }
        boolean isTrialForUDIDtmp = Registration.isTrialForUDID(udid);
        try {
            if (copyImagesPath != null) {
                copyImagesPath = copyImagesPath + File.separator;
            }
            if (copyImagesRelativePath != null) {
                copyImagesRelativePath = copyImagesRelativePath + File.separator;
            }
            File[] multiLocalFiles = null;
            int currLocalFile = 0;

            long messagesPerPage = messages.count();
            boolean paginateAlways = false;
            // without a target file the output is split into temporary pages
            if (htmlRetFile == null || paginateAlways) {
                Integer mpp = ((Integer) Preferences.getPreferenceItem("messagesPerPage", new Integer(3000)));
                messagesPerPage = mpp;
                int totalPages = (int) Math.ceil((double) messages.count() / messagesPerPage);
                if (totalPages == 0) {
                    totalPages = 1;
                }
                if (isTrialForUDIDtmp) {
                    totalPages = 1;
                }
                multiLocalFiles = new File[totalPages];
                for (int i = 0; i < totalPages; i++) {
                    if (i == 0 && paginateAlways && htmlRetFile != null) {
                        multiLocalFiles[i] = htmlRetFile;
                    } else {
                        File tempFolder = PDB.decipherAppDirFile;
                        multiLocalFiles[i] = File.createTempFile("dtm_msgs", ".html",
                                htmlRetFile != null ? htmlRetFile.getParentFile() : tempFolder);
                    }
                    if (!paginateAlways) {
                        multiLocalFiles[i].deleteOnExit();
                    }
                }
                htmlRetFile = multiLocalFiles[0];
            }

            createBubbleImages(htmlRetFile, IN_BUBBLE, "ib.png", copyImagesPath != null);
            createBubbleImages(htmlRetFile, OUT_BUBBLE, "ob.png", copyImagesPath != null);
            createBubbleImages(htmlRetFile, OUT_SMS_BUBBLE, "sb.png", copyImagesPath != null);

            BufferedWriter htmlWriter = setupWriterAndWriteCSS(htmlRetFile);
            writePagination(htmlWriter, multiLocalFiles, currLocalFile);

            String phoneNum = messages.getDeviceAccounts();
            if (phoneNum == null) {
                phoneNum = getDevicePhoneNumber(did);
            }
            String fromString = getFromString(fromName, phoneNum);
            String upgradeLink = Util.IS_MAC ? res.getString("UPGRADE_LINK_MAC") : res.getString("UPGRADE_LINK_WIN");
            // show a trial notification at the top of the page if its a trial
            if (isTrialForUDIDtmp) {
                htmlWriter.write("<div class=\"alert alert-register\">");
                if (copyImagesPath == null) {
                    htmlWriter.write("<a href=\"upgrade://" + udid + "\">");
                } else {
                    htmlWriter.write("<a href=\"http://" + upgradeLink + "\">");
                }

                //per device trial details
                if (!Registration.isPerDeviceTrial()) {
                    htmlWriter.write(fromName);
                    htmlWriter.write(" is not yet activated with ");
                    htmlWriter.write(Util.getProductName());
                    htmlWriter.write(". <b>Click here to activate ");
                    htmlWriter.write(fromName);
                } else {
                    htmlWriter.write(Util.getProductName());
                    htmlWriter.write(" is not yet registered. <b>Click here to register your copy of ");
                    htmlWriter.write(Util.getProductName());
                }
                htmlWriter.write("!</b></a></div>");
            }

            writeHTMLConvoHeader(htmlWriter, fromString, otherContacts, did);

            // output messages
            int trialCount = 0;
            int TRIAL_MAX = trialMessageCount();
            int imagesCount = 0;

            lastDate = 0;

            //if paginating using number of messages, keep track
            int perPageCount = 0;

            HashMap defaultThumbLocs = new HashMap();

            _showViewed = Preferences.getBooleanPreferenceItem("tmViewedTime", true);
            _showDelivered = Preferences.getBooleanPreferenceItem("tmDeliveredTime", true);

            // setup date formatter for export
            DateFormat formatter;
            // switch representation based on date only option
            if (Preferences.getBooleanPreferenceItem("tmDateOnly", false)) {
                formatter = Util.getDateFormatDateOnlyShort();
            } else {
                formatter = Util.getDateFormatDateTimeShort();
            }

            DateFormat attachmentFormatter = Util.getDateFormatForAttachments();

            int i = 0;
            while (messages.hasNext()) {
                final PDB.Message m = (PDB.Message) messages.next();
                trialCount++;
                if (m.picture != null) {
                    imagesCount++;
                }
                perPageCount++;
                // trial exports only write the first messages but keep counting the rest
                if (!isTrialForUDIDtmp || trialCount <= TRIAL_MAX) {
                    writeHTMLMessage(m, htmlWriter, copyImagesPath, copyImagesRelativePath, formatter, attachmentFormatter, otherContacts,
                            fromString, fromName, defaultThumbLocs);

                    if (i % 500 == 0 && progressBar != null) {
                        incrementProgressBarProgress(progressBar, 1);
                    }
                    if (perPageCount >= messagesPerPage && multiLocalFiles != null && multiLocalFiles.length != 1 && currLocalFile < multiLocalFiles.length - 1) {
                        perPageCount = 0;
                        writeFooterAndCloseWriter(htmlWriter, multiLocalFiles, currLocalFile);
                        currLocalFile++;
                        htmlWriter = setupWriterAndWriteCSS(multiLocalFiles[currLocalFile]);
                        writePagination(htmlWriter, multiLocalFiles, currLocalFile);
                    }
                }
                i++;
            }

            // make note if trial
            if (isTrialForUDIDtmp) {
                htmlWriter.write("<div class='alert alert-register' style=\"clear:both;\">");

                if (copyImagesPath == null) {
                    htmlWriter.write("<a href=\"upgrade://" + udid + "\">");
                } else {
                    htmlWriter.write("<a href=\"http://" + upgradeLink + "\">");
                }
                htmlWriter.write("You have ");
                htmlWriter.write("" + messages.count());
                htmlWriter.write(" messages ");
                if (imagesCount > 0) {
                    htmlWriter.write("and ");
                    htmlWriter.write("" + imagesCount);
                    htmlWriter.write(" total images ");
                }
                htmlWriter.write("with ");
                htmlWriter.write(getNames(did, otherContacts, false));
                if (Registration.isPerDeviceTrial()) {
                    htmlWriter.write(" <b>Click here to upgrade to the full version and view your entire conversation!</b></a>");
                } else {
                    htmlWriter.write(" <b>Click here to activate ");
                    htmlWriter.write(fromName);
                    htmlWriter.write(" and view all of your conversation!</b></a>");
                }
            } else {
                htmlWriter.write("<div class='alert alert-info black-text' style=\"clear:both;\">");
                htmlWriter.write("You have " + messages.count() + " total messages" + (imagesCount > 0 ? " and " + imagesCount + " total images." : "."));
            }
            htmlWriter.write("</div>");
            if (copyImagesPath == null) {
                htmlWriter.write("<!--[if lt IE 9]>\n<div class='ie-warning'><p><b>Note:</b> For iPhone like bubbles in your printed conversation, please export your conversation and print using Google Chrome. IE 8 and lower does not support chat bubbles.</p></div><![endif]-->");
            }
            writeFooterAndCloseWriter(htmlWriter, multiLocalFiles, currLocalFile);
            messages.close();
            return htmlRetFile;
        } catch (Throwable t) {
            CrashReporter.DTErrorKind errorKind = CrashReporter.getErrorKind(t);
            if (errorKind == CrashReporter.DTErrorKind.DISK_SPACE || errorKind == CrashReporter.DTErrorKind.LOCATION_DISAPPEARED) {
                messages.close();
                String windowTitle;
                String messageText;
                switch (errorKind) {
                    case LOCATION_DISAPPEARED:
                        windowTitle = res.getString("DISAPPEAR_ERR_TITLE");
                        messageText = res.getString("DISAPPEAR_ERR_MSG");
                        break;
                    default:
                        if (copyImagesPath != null) {
                            messageText = res.getString("DISK_SPACE_ERR_MSG");
                        } else {
                            messageText = "There was not enough disk space.\nPlease free up some space on your hard drive and try again.";
                        }
                        windowTitle = res.getString("DISK_SPACE_ERR_TITLE");
                        break;
                }
                JOptionPane.showMessageDialog(null, messageText, windowTitle, JOptionPane.ERROR_MESSAGE);
                return htmlRetFile;
            } else {
                throw new RuntimeException("Error writing messages", t);
            }
        }
    }

    protected void writeFooterAndCloseWriter(BufferedWriter htmlWriter, File[] allFiles, int fileIndex) throws IOException {
        writePagination(htmlWriter, allFiles, fileIndex);
        htmlWriter.write("<img src='ib.png' style='display:none;'><img src='ob.png' style='display:none;'><img src='sb.png' style='display:none;'>");
        htmlWriter.write("</body></html>");
        htmlWriter.close();
    }

    protected void writePagination(BufferedWriter htmlWriter, File[] allFiles, int fileIndex) throws IOException {
        writePagination(htmlWriter, allFiles, fileIndex, false);
    }

    protected void writePagination(BufferedWriter htmlWriter, File[] allFiles, int fileIndex, boolean writeSpacing) throws IOException {
        if (allFiles != null && allFiles.length > 1) {
            if (writeSpacing) {
                htmlWriter.write("<br/><br/><br/>");
            }
            htmlWriter.write("<div id=\"pg\">\n");
            if (fileIndex == 0) {
                htmlWriter.write("<span class=\"disabled\">Prev</span>&nbsp;&nbsp;");
            } else {
                htmlWriter.write("<a href=\"");
                htmlWriter.write(allFiles[fileIndex - 1].getName());
                htmlWriter.write("\">Prev</a>&nbsp;&nbsp;");
            }
            for (int i = 0; i < allFiles.length; i++) {
                // data-ajax="false" keeps jQuery Mobile from loading the linked pages via Ajax
                htmlWriter.write("<a data-ajax=\"false\"");
                if (i == fileIndex) {
                    // Mark currently displayed page with a 'current' attribute to style the link differently.
                    htmlWriter.write("class=\"current\" ");
                }
                htmlWriter.write("href=\"");
                htmlWriter.write(allFiles[i].getName());
                htmlWriter.write("\">");
                htmlWriter.write(i + "</a>&nbsp;&nbsp;");
                if (i % 15 == 0 && i > 0 && i != allFiles.length - 1) {
                    htmlWriter.write("</div><div id=\"pg\">");
                }
            }

            if (fileIndex == allFiles.length - 1) {
                htmlWriter.write("<span class=\"disabled\">Next</span>");
            } else {
                htmlWriter.write("<a id=\"nextref\" href=\"");
                htmlWriter.write(allFiles[fileIndex + 1].getName());
                htmlWriter.write("\">Next</a>");
            }
            htmlWriter.write("</div>");
        }
    }

    private boolean shouldDefaultNewBubbles() {
        return Util.IS_MAC;
    }

    /**
     * Writes specialized version of decipher css to local writer
     */
    private void encodeAndWriteCSS(BufferedWriter utf16Writer) throws IOException {

        InputStream stream;
        if (Preferences.getBooleanPreferenceItem("tmPrintBg", shouldDefaultNewBubbles())) {
            stream = Util.class.getResourceAsStream("res/decipher11.html");
        } else {
            stream = Util.class.getResourceAsStream("res/decipher11-bc.html");
        }
        IOUtils.copy(stream, utf16Writer, "UTF-8");
    }

    /**
     * Returns a buffered writer set up to write in UTF-16 for the current file and sets up the css for the file
     */
    protected BufferedWriter setupWriterAndWriteCSS(File htmlRetFile) throws IOException {
        FileOutputStream htmlOutputStream = new FileOutputStream(htmlRetFile);
        BufferedWriter htmlWriter = new BufferedWriter(new OutputStreamWriter(htmlOutputStream, Charset
                .forName("UTF-16")));
        encodeAndWriteCSS(htmlWriter);
        String fontOrder = "Arial,";
        htmlWriter.write("<style>body {font-size:");
        htmlWriter.write(CONVO_FONT_PT_SIZE + "pt;}");
        if (Preferences.getBooleanPreferenceItem("exportColumn", false)) {
            htmlWriter.write("@media print {");
            htmlWriter.write("body { column-count: 2; column-gap: 40px; column-rule-width: 2px; column-rule-style: solid; column-rule-color: aliceblue;");
            htmlWriter.write("}");
            htmlWriter.write("}");
        }
        htmlWriter.write("</style>");
        // hide url text generated in print mode
        htmlWriter.write("<style>a[href]:after {content: \"\"; }</style>");
        htmlWriter.write("</head><body>");
        return htmlWriter;
    }

    /**
     * Writes the conversation header naming both sides of the conversation.
     */
    protected void writeHTMLConvoHeader(Writer htmlWriter, String fromString, String[] otherNames, String did) throws IOException {

        htmlWriter.write("<div class='header'>");

        if (otherNames.length > 1) {
            htmlWriter.write("Merged ");
        }
        htmlWriter.write(res.getString("SAVE_CONVO_BETWEEN"));
        htmlWriter.write(" <in>");
        htmlWriter.write(fromString);
        htmlWriter.write("</in> ");
        htmlWriter.write(res.getString("SAVE_CONVO_CONJUNCTION"));
        htmlWriter.write(" <out>");
        htmlWriter.write(getNames(did, otherNames, true));
        htmlWriter.write("</out>");

        htmlWriter.write("</div>");

    }

    private boolean uselessMessage(PDB.Message m) {
        if (m == null)
            return true;

        if (m.message == null && m.balloon_bundle_id == null)
            return true; // no message? useless.
        else if (m.message != null && m.message.length() == 1 && ('\uFFFC' == m.message.charAt(0) || m.message.charAt(0) == ' ')) {
            return true; // drop whitespace and object replacement character
        }

        return false;
    }

    private boolean uselessText(String txt) {
        if (txt == null || txt.length() == 0)
            return true;

        if (txt.length() == 1) {
            char c = txt.charAt(0);
            return '\uFFFC' == c || c == ' ';
        }

        return false;
    }

    private static final Pattern urlPattern = Pattern
            .compile(
                    "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                            + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                            + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
                    Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    private ToolItem myPrefButton;

    private static String CONVO_FONT_PT_SIZE;
    protected static String IN_BUBBLE;
    private static String OUT_BUBBLE;
    private static String OUT_SMS_BUBBLE;
    protected final ResourceBundle res;

    private boolean _showViewed = false;
    private boolean _showDelivered = false;

    protected long lastDate = 0;
    private static final int MAX_PATH_COMPONENT = 75;

    private static final boolean ADD_SEND_DEVICE_INFO = false;
}
