import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeMap;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class Splitter implements Reloadable, SplitterI {
    private static String CONVO_FONT_PT_SIZE;
    protected final ResourceBundle res;
    protected Shell myWindow;

    enum PDFKind {
        MESSAGE_EXPORT, MONTHLY_SUMMARY, DAILY_SUMMARY;
    }

    private Calendar startDate = null;

    private Calendar endDate = null;

    protected long lastDate = 0L;
    public enum PDFPaperSize {
         LETTER, A4, LEGAL;
         public String toString() {
             switch (this){
                 case A4: return "A4";
                 case LEGAL: return "Legal";
                 case LETTER:
                 default: return "Letter"; 
             }
        }

    }
    /**
     * Writes the messages to a temporary XML file that the XSL-FO template turns into a PDF.
     *
     * @param messages
     * @param rawOtherContacts
     * @param fromName
     * @param did
     * @param exportStyle
     * @param progressBar
     * @return the temporary XML file
     */
    protected File getXSLFOWithMessages(MessagesDict.ResourceIterator messages, String[] rawOtherContacts, String fromName, String did, PDFKind exportStyle, ProgressBar progressBar) throws IOException {
        String udid = getUDID(did);
        if (progressBar != null) {
            incrementProgressBarMax(progressBar, getRecipientLoadingMax(messages.count(), udid) + 1);
            incrementProgressBarProgress(progressBar, 1);
        }
        String phoneNum = messages.getDeviceAccounts();
        if (phoneNum == null) {
            phoneNum = getDevicePhoneNumber(did);
        }
        String fromString = getFromString(fromName, phoneNum);
        File outXMLFile = File.createTempFile("delete_me", ".xml");
        Writer xmlWriter = getUTF8Writer(outXMLFile);
        xmlWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xmlWriter.write("<dtm>");
        PDFPaperSize currentSize = (PDFPaperSize) Preferences.getPreferenceItem("PDF_SIZE", PDFPaperSize.LETTER);
        //paper size tag
        switch (currentSize) {
            case A4:
                xmlWriter.write("<a4/>");
                break;
            case LEGAL:
                xmlWriter.write("<legal/>");
                break;
            case LETTER:

            default: //don't write anything for LETTER
                break;
        }
        if (Preferences.getBooleanPreferenceItem("PDF_PAGENUM", true)) {
            xmlWriter.write("<pagenums/>");
        }
        if (Preferences.getBooleanPreferenceItem("exportColumn", false)) {
            xmlWriter.write("<twocol/>");
        }
        if (Preferences.getBooleanPreferenceItem("PDF_WATERMARK", true)) {
            xmlWriter.write("<generatedby/>");
        }
        //write message font size
        xmlWriter.write("<msgfontsize>");
        xmlWriter.write((Integer.parseInt(CONVO_FONT_PT_SIZE) - 2) + "pt");
        xmlWriter.write("</msgfontsize>");
        xmlWriter.write("<prog>Decipher TextMessage</prog>");
        xmlWriter.write("<participants>");
        {
            xmlWriter.write("<from>");
            xmlWriter.write(Util.quoteXMLText(fromString));
            xmlWriter.write("</from>");
            xmlWriter.write("<to>");
            xmlWriter.write(Util.quoteXMLText(getNames(did, rawOtherContacts, true)));
            xmlWriter.write("</to>");
        }
        xmlWriter.write("</participants>");
        if (Preferences.getBooleanPreferenceItem("TM_PDF_COLORSAVE", false)) {
            xmlWriter.write("<colorsave/>");
        }
        if (Preferences.getBooleanPreferenceItem("smsBlack", false)) {
            xmlWriter.write("<blacksmstxt/>");
        }
        if (Preferences.getBooleanPreferenceItem("smsDarkGreen", false)) {
            xmlWriter.write("<dkgreensms/>");
        }
        final boolean isTrialForUDIDtmp = Registration.isTrialForUDID(udid);
        if (isTrialForUDIDtmp) {
            xmlWriter.write("<isTrial></isTrial>");
        }
        final DateFormat dateTimeShort = Util.getDateFormatDateTimeShort(),
                dateOnlyShort = Util.getDateFormatDateOnlyShort();
        int trialCount = 0, TRIAL_MAX = trialMessageCount();
        int imagesCount = 0;
        lastDate = 0L;
        new HashMap<>();
        //do this now so we don't have to do it every message
        final String attachmentPreviewSpec = Preferences.getBooleanPreferenceItem("tmBigThumbs", true) ? "<highres/>" : "<lowres/>";
        Preferences.getBooleanPreferenceItem("tmViewedTime", true);
        Preferences.getBooleanPreferenceItem("tmDeliveredTime", true);
        boolean showDayOnly = Preferences.getBooleanPreferenceItem("tmDateOnly", false);
        long lastDate = 0L;
        int i = 0;
        boolean hadIOErrors = false;
        boolean needsOutgoingDestination = ArrayUtils.contains(rawOtherContacts, "All Contacts") || rawOtherContacts.length > 1;
        boolean showNamesAlways = (Boolean) Preferences.getPreferenceItem("tmNameAlways", new Boolean(true)) || needsOutgoingDestination;
        Calendar c = Calendar.getInstance(Locale.getDefault());
        switch (exportStyle) {
            case DAILY_SUMMARY:
            case MONTHLY_SUMMARY:
                SimpleDateFormat monthFormatter = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
                xmlWriter.write("<totalsreport>");
                if (startDate != null && endDate != null) {
                    xmlWriter.write("<daterange>");
                    xmlWriter.write("<start>");
                    {
                        xmlWriter.write(Util.quoteXMLText(dateOnlyShort.format(startDate.getTime())));
                    }
                    xmlWriter.write("</start>");
                    xmlWriter.write("<end>");
                    {
                        xmlWriter.write(Util.quoteXMLText(dateOnlyShort.format(endDate.getTime())));
                    }
                    xmlWriter.write("</end>");
                    xmlWriter.write("</daterange>");
                }

                //tally messages and attachments per month and, for daily summaries, per day
                TreeMap<Date, Pair<MutableInt, MutableInt>> monthMap = new TreeMap<>();
                TreeMap<Date, TreeMap<Date, Pair<MutableInt, MutableInt>>> monthlyDayMap = new TreeMap<>();

                while (messages.hasNext() && (!isTrialForUDIDtmp || (++trialCount) <= 3)) {
                    PDB.Message m = (PDB.Message) messages.next();
                    c.setTime(m.date);
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);

                    c.clear();
                    c.set(year, month, 1);
                    Date monthTallyKey = c.getTime();
                    Pair<MutableInt, MutableInt> pairMonthCount = monthMap.get(monthTallyKey);
                    MutableInt currMonthMsgCount, currMonthAtchCount;
                    if (pairMonthCount == null) {
                        pairMonthCount = Pair.of(currMonthMsgCount = new MutableInt(), currMonthAtchCount = new MutableInt());
                        monthMap.put(monthTallyKey, pairMonthCount);
                    } else {
                        currMonthMsgCount = pairMonthCount.getLeft();
                        currMonthAtchCount = pairMonthCount.getRight();
                    }
                    currMonthMsgCount.increment();
                    if (m.picture != null) {
                        imagesCount++;
                        currMonthAtchCount.increment();
                    }

                    if (exportStyle == PDFKind.DAILY_SUMMARY) {

                        TreeMap<Date, Pair<MutableInt, MutableInt>> dayMap = monthlyDayMap.get(monthTallyKey);
                        if (dayMap == null) {
                            dayMap = new TreeMap<>();
                            monthlyDayMap.put(monthTallyKey, dayMap);
                        }

                        c.clear();
                        c.set(year, month, dayOfMonth);
                        Date dayTallyKey = c.getTime();

                        Pair<MutableInt, MutableInt> pairOfCounts = dayMap.get(dayTallyKey);
                        MutableInt msgCount, atchCount;
                        if (pairOfCounts == null) {
                            pairOfCounts = Pair.of(msgCount = new MutableInt(), atchCount = new MutableInt());
                            dayMap.put(dayTallyKey, pairOfCounts);
                        } else {
                            msgCount = pairOfCounts.getLeft();
                            atchCount = pairOfCounts.getRight();
                        }
                        msgCount.increment();
                        if (m.picture != null) {
                            atchCount.increment();
                        }

                    }

                }

                //OK, now record it
                for (Date month : monthMap.keySet()) {
                    xmlWriter.write("<total_month>");
                    xmlWriter.write("<month>");
                    xmlWriter.write(Util.quoteXMLText(monthFormatter.format(month)));
                    xmlWriter.write("</month>");
                    Pair<MutableInt, MutableInt> monthPair = monthMap.get(month);

                    xmlWriter.write("<month_count>");
                    xmlWriter.write("" + monthPair.getLeft());
                    xmlWriter.write("</month_count>");
                    xmlWriter.write("<month_atch_count>");
                    xmlWriter.write("" + monthPair.getRight());
                    xmlWriter.write("</month_atch_count>");

                    if (exportStyle == PDFKind.DAILY_SUMMARY) {
                        TreeMap<Date, Pair<MutableInt, MutableInt>> dayMap = monthlyDayMap.get(month);

                        for (Date day : dayMap.keySet()) {
                            xmlWriter.write("<total_day>");
                            xmlWriter.write("<day>");
                            xmlWriter.write(Util.quoteXMLText(dateOnlyShort.format(day)));
                            xmlWriter.write("</day>");
                            Pair<MutableInt, MutableInt> dayPair = dayMap.get(day);

                            xmlWriter.write("<day_count>");
                            xmlWriter.write("" + dayPair.getLeft());
                            xmlWriter.write("</day_count>");
                            xmlWriter.write("<day_atch_count>");
                            xmlWriter.write("" + dayPair.getRight());
                            xmlWriter.write("</day_atch_count>");

                            xmlWriter.write("</total_day>");
                        }

                    }
                    xmlWriter.write("</total_month>");
                }
                xmlWriter.write("</totalsreport>");
                break;
            case MESSAGE_EXPORT:
            default:
                final boolean shouldSplitMonth = messages.count() > 2500;
                int month = -1;
                int messagesInMonth = 0;
                xmlWriter.write("<monthsplit>");
                while (messages.hasNext()) {
                    PDB.Message m = (PDB.Message) messages.next();
                    trialCount++;
                    if (m.picture != null) {
                        imagesCount++;
                    }
                    final boolean shouldSplit = (!isTrialForUDIDtmp || trialCount <= TRIAL_MAX);
                    if (!shouldSplit) {
                        continue;
                    }
                    if (shouldSplitMonth) {
                        messagesInMonth++;
                        c.setTime(m.date);
                        int possiblyNewMonth = c.get(Calendar.MONTH);
                        if (month < 0) {
                            month = possiblyNewMonth;
                        } else {
                            if (month != possiblyNewMonth || messagesInMonth > 2500) {
                                xmlWriter.write("</monthsplit>");
                                xmlWriter.write("<monthsplit>");
                                month = possiblyNewMonth;
                                messagesInMonth = 0;
                            }
                        }
                    }
                    try {
                        xmlWriter.write("<message>");
                        {
                            if (showDayOnly) {
                                long newDate = m.date.getTime();
                                if (Math.abs(lastDate - newDate) > (1000 * 60 * 60 * 24)) {
                                    lastDate = newDate;
                                    xmlWriter.write("<datetime>");
                                    xmlWriter.write(Util.quoteXMLText(dateOnlyShort.format(m.date)));
                                    xmlWriter.write("</datetime>");
                                }
                            } else {
                                String theDate = Util.quoteXMLText(dateTimeShort.format(m.date));
                                String theAltDate = m.altDate == null ? null : Util.quoteXMLText(dateTimeShort.format(m.altDate));
                                if (theAltDate != null && theDate.equals(theAltDate)) {
                                    theAltDate = null;
                                }
                                xmlWriter.write("<datetime>");
                                xmlWriter.write(theDate);
                                xmlWriter.write("</datetime>");
                                if (theAltDate != null) {
                                    xmlWriter.write("<altdate>");
                                    xmlWriter.write(theAltDate);
                                    xmlWriter.write("</altdate>");
                                }
                            }
                            if (m.incoming) {
                                xmlWriter.write("<incoming/>");
                            } else {
                                xmlWriter.write("<outgoing/>");
                            }
                            if (m.service != null) {
                                if (m.service.equals(PDB.Message.MessageService.SMS)) {
                                    xmlWriter.write("<isSMS/>");
                                }
                            }
                            if (m.error > 0) {
                                xmlWriter.write("<error/>");
                            }
                            if (m.was_downgraded > 0) {
                                xmlWriter.write("<was_downgraded/>");
                            }
                            xmlWriter.write("<msglabel>");
                            {
                                if (m.chat_sender != null && m.incoming) {
                                    xmlWriter.write("<senderlabel>");
                                    xmlWriter.write(Util.quoteXMLText(MessagesDict.lookupNameForContact(m.device, m.chat_sender, true)));
                                    xmlWriter.write("</senderlabel>");
                                    if (needsOutgoingDestination) {
                                        xmlWriter.write("<destlabel>");
                                        xmlWriter.write(Util.quoteXMLText(MessagesDict.lookupNameForContact(m.device, m.name, true)));
                                        xmlWriter.write(", ");
                                        xmlWriter.write(Util.quoteXMLText(fromString));
                                        xmlWriter.write("</destlabel>");
                                    }
                                } else if (showNamesAlways) {
                                    if (m.incoming) {
                                        xmlWriter.write("<senderlabel>");
                                        xmlWriter.write(Util.quoteXMLText(MessagesDict.lookupNameForContact(m.device, m.name, true)));
                                        xmlWriter.write("</senderlabel>");
                                        if (needsOutgoingDestination) {
                                            xmlWriter.write("<destlabel>");
                                            xmlWriter.write(Util.quoteXMLText(fromString));
                                            xmlWriter.write("</destlabel>");
                                        }
                                    } else {
                                        xmlWriter.write("<senderlabel>");
                                        if (m.optAccount != null) {
                                            fromString = getFromString(fromName, m.optAccount);
                                        }
                                        xmlWriter.write(Util.quoteXMLText(fromString));
                                        xmlWriter.write("</senderlabel>");
                                        if (needsOutgoingDestination) {
                                            xmlWriter.write("<destlabel>");
                                            xmlWriter.write(Util.quoteXMLText(MessagesDict.lookupNameForContact(m.device, m.name, true)));
                                            xmlWriter.write("</destlabel>");
                                        }
                                    }
                                }
                            }
                            xmlWriter.write("</msglabel>");
                            xmlWriter.write("<contents>");
                            if (m.picture != null) {
                                File picFile = new File(m.picture);
                                String pre = m.preview;
                                File preFile = null;
                                if (pre != null && !pre.equals(""))
                                {
                                    preFile = new File(pre);
                                }
                                if (preFile == null) {
                                    if (m.picture != null && Util.isSVG(m.picture)) {
                                        preFile = new File(m.picture);
                                    }
                                }
                                if (preFile != null && preFile.exists()) {
                                    xmlWriter.write("<atchpreview><thumbpath>");
                                    URI baseURI = FileSystems.getDefault().getPath(preFile.getAbsolutePath()).toAbsolutePath().toUri();
                                    xmlWriter.write(Util.quoteXMLText(new String(baseURI.toString().getBytes("UTF-8"), "UTF-8")));
                                    xmlWriter.write("</thumbpath>");
                                    xmlWriter.write(attachmentPreviewSpec);
                                    xmlWriter.write("</atchpreview>");
                                } else {
                                    //no preview: name the attachment's type instead
                                    xmlWriter.write("<atchfile>");
                                    String type = MBDB.Record.detectMimeTypeWithFile(picFile);
                                    if (type == null) {
                                        type = FilenameUtils.getExtension(picFile.getName());
                                        if (type == null || (type.length() == 0)) {
                                            type = "unknown file type";
                                        }
                                    }
                                    xmlWriter.write(Util.quoteXMLText(type));
                                    xmlWriter.write("</atchfile>");
                                }
                            }
                            if (m.message != null && !uselessText(m.message)) {
                                xmlWriter.write("<msgtxt>");
                                String honorSpaces = Util.quoteXMLText(m.message);
                                xmlWriter.write(honorSpaces);
                                xmlWriter.write("</msgtxt>");
                            }
                            if (m.expressive_send_style_id != null) {
                                xmlWriter.write("<msgstyle>");
                                xmlWriter.write(Util.quoteXMLText(mapSendStyleToName(m.expressive_send_style_id)));
                                xmlWriter.write("</msgstyle>");
                            }
                            if (m.balloon_bundle_id != null) {
                                xmlWriter.write("<balloon>");
                                xmlWriter.write(Util.quoteXMLText(mapBalloonProviderToName(m.balloon_bundle_id)));
                                xmlWriter.write("</balloon>");
                            }
                            xmlWriter.write("</contents>");
                        }
                        xmlWriter.write("</message>\n");
                    } catch (IOException e) {
                        hadIOErrors = true;
                    }

                    if ((i % 500) == 0 && progressBar != null) {
                        incrementProgressBarProgress(progressBar, 1);
                    }

                    i++;
                }
                xmlWriter.write("</monthsplit>");
                break;
        }
        xmlWriter.write("<totalmsg>");
        xmlWriter.write(Util.quoteXMLText("" + messages.count()));
        xmlWriter.write("</totalmsg>");
        xmlWriter.write("<totalimg>");
        xmlWriter.write(Util.quoteXMLText("" + imagesCount));
        xmlWriter.write("</totalimg>");
        messages.close();
        xmlWriter.write("</dtm>");
        xmlWriter.close();
        if (hadIOErrors) {
            inMainThread2(new Runnable() {
                @Override
                public void run() {
                    Main.dialogIt("There were file errors while loading this conversation.\nPlease check the available hard drive space on this computer if you notice missing exported attachments.", "Errors Writing Conversation", myWindow.getDisplay(), myWindow);
                }
            }, new Composite[0]);
        }
        return outXMLFile;
    }

    private static FopFactory getFopFactory() throws Exception {
        InputStream is = Splitter.class.getClassLoader().getResourceAsStream("res/fop/fop.xconf");
        String resourcesPath = System.getProperty("user.dir") + File.separator;
        URI baseURI = FileSystems.getDefault().getPath(resourcesPath).toAbsolutePath().toUri();
        FopFactory retVal = FopFactory.newInstance(baseURI, is);
        IOUtils.closeQuietly(is);
        return retVal;
    }
    static FopFactory fopFactory = null;
    private static final int STRING_BREAK_SIZE = 55;

    /**
     * turn XSL-FO into PDF
     *
     * @param tempFile source file
     * @param toWriteTo destination PDF
     */
    protected static void turnXSLtoPDF(File tempFile, File toWriteTo) {
        OutputStream out = null;
        try {
            // Step 1: Construct a FopFactory, reused across documents
            if (fopFactory == null) {
                fopFactory = getFopFactory();
            }
            FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
            foUserAgent.setProducer(Util.getProductName());
            // Step 2: Set up output stream.
            try {
                out = new BufferedOutputStream(new FileOutputStream(toWriteTo));
            } catch (FileNotFoundException fnf) {
                throw new RuntimeException(fnf);
            }

            // newFop may throw NPE; retry up to 5 times.
            Fop fop = null;
            int retries = 0;
            //Step 3: Construct fop with desired output format
            while (retries < 5) {
                try {
                    synchronized (fopFactory) {
                        fop = fopFactory.newFop("application/pdf", foUserAgent, out);
                    }
                    break;
                } catch (java.lang.NullPointerException issue1006) {
                    retries++;
                }
            }
            if (fop == null) {
                throw new java.lang.NullPointerException("Issue 1006, fop not created.");
            }

            // Step 4: Setup JAXP with the export template
            TransformerFactory factory = TransformerFactory.newInstance();
            URL xsltURL = Splitter.class.getClassLoader().getResource("res/fop/dtm-export-template.fo");
            Source xsltSource = new StreamSource(xsltURL.openStream(), xsltURL.toExternalForm());
            Transformer transformer = factory.newTransformer(xsltSource);

            // Step 5: Setup input and output for XSLT transformation
            // Setup input stream
            Reader rdr = new InputStreamReader(new FileInputStream(tempFile), "UTF-8");
            StreamSource src = new StreamSource(rdr);

            // Resulting SAX events (the generated FO) must be piped through to FOP
            Result res = new SAXResult(fop.getDefaultHandler());

            // Step 6: Start XSLT transformation and FOP processing
            transformer.transform(src, res);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (out != null) {
            IOUtils.closeQuietly(out);
        }
    }

    private static void addBreaks(String txt, StringBuilder sb) {
        char[] pieces = txt.toCharArray();
        int currentLength = 0;
        for (char c : pieces) {
            sb.append(c);
            currentLength++;
            if (!Character.isHighSurrogate(c)) {
                if ((currentLength > STRING_BREAK_SIZE) || (c == '-') || (c == '\u2014')) {
                    sb.append("\u200B");
                    currentLength = 0;
                }
            }
        }
    }

}
