/*
 * Renders one chat conversation as HTML, as XML that is turned into a PDF, or as CSV, from data
 * that a subclass walks in generateExport. The subclass calls the four DecipherChatWriter
 * callbacks, and each callback is routed to one of two output forms. The PDF writer emits XML
 * elements and increments the outer _totalMessages and _totalAttachments fields, which generatePDF
 * resets and then writes out. The CSV writer prints one row per message. doCustomSave picks a
 * target file from _currentSaveType, runs the matching generator, records the path and resets the
 * type to HTML. setSaveParameters must therefore run before getDefaultSaveName, getSaveAllFilename
 * or doCustomSave, because switching on a null _currentSaveType throws NullPointerException.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URI;
import java.nio.file.FileSystems;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Subclasses supply generateHTML, generateExport and getDefaultSaveNameApp; this base class
 * handles file layout, attachment extraction and the PDF/CSV writers.
 */
public abstract class DecipherChatSummary extends ScavengerHTMLSummary {

	/**
	 * Never null after construction; the constructor substitutes an instance with null name and
	 * id, so building "name (id)" strings gives "null (null)" instead of throwing.
	 */
	protected DecipherChatFileFilter.SelfInfo selfInfo;
	
	protected String displayName;

	@Override
	public String getTitle() {
		return displayName;
	}
	
	/**
	 * Passed through unchanged as the summary's non-resource image; it may be null.
	 */
	private String convoThumb = null;
	
	private String contactID;
	/**
	 * The contact ID cut at its first '@' by trimWhatsAppAddress; it is appended to group-chat
	 * sender labels in every output form.
	 */
	protected String shortContactID;

	@Override
	public String getNonResourceImage() {
		return convoThumb;
	}
	
	@Override
	public String getLoadingTitle() {
		return "Formatting";
	}
	
	@Override
	public boolean allowTrialSave() {
		return true;
	}

	/**
	 * The title falls back to the raw contact ID when no name is given, so a null name with cid
	 * "abc@xyz" gives displayName "abc@xyz" and shortContactID "abc".
	 */
	public DecipherChatSummary(String name, String cid, String thumb, DecipherChatFileFilter.SelfInfo selfInfo) {
		this.displayName = ((name == null) ? cid : name);
		this.convoThumb = thumb;
		this.contactID = cid;
		this.shortContactID = trimWhatsAppAddress(cid);
		if (selfInfo != null) {
			this.selfInfo = selfInfo;
		} else {
			// Placeholder so later code can read selfInfo.name and selfInfo.id without a null
			// check.
			this.selfInfo = new DecipherChatFileFilter.SelfInfo((String)null, (String)null);
		}
	}

	/**
	 * forSave true means a saved copy in which attachments are written next to htmlTempFile and
	 * linked by bare name; false means an in-app preview that links to absolute paths.
	 */
	public abstract File generateHTML(File htmlTempFile, boolean forSave,  Keybag keybag, boolean trial,
			File backupFolder, String actualUDID) throws IOException;
	
	@Override
	public File getHTMLForSummary(Keybag keybag, boolean trial,
			File backupFolder, String actualUDID) throws IOException {
		// Preview path: the HTML goes to a temp file that is removed at JVM exit, and forSave is
		// false, so attachments are only referenced, not copied beside it.
		File htmlTempFile = File.createTempFile("dechat", ".html");
		htmlTempFile.deleteOnExit();
		return generateHTML(htmlTempFile, false, keybag, trial, backupFolder, actualUDID);
	}

    /**
     * Per-export counters filled by DecipherChatPDFWriter while generateExport runs; only the PDF
     * path reads them.
     */
    private long _totalAttachments = 0;
    private long _totalMessages = 0;

	/**
	 * Builds an intermediate XML document in a temp file, wraps the subclass's output in
	 * monthsplit elements, then appends participants and totals before converting. The method
	 * returns the same pdfExportFile it was given.
	 */
	public File generatePDF(File pdfExportFile,  Keybag keybag, boolean trial, 
			File backupFolder, String actualUDID) throws Exception {
		File outXMLFile = File.createTempFile("delete_me", ".xml");
		outXMLFile.deleteOnExit();
		Writer xmlWriter = Splitter.getUTF8Writer(outXMLFile);

		xmlWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xmlWriter.write("<dtm>");
		// LETTER is the preference default and falls to the default branch, so it writes no tag;
		// only A4 and LEGAL add a marker element.
		Splitter.PDFPaperSize currentSize = (Splitter.PDFPaperSize) Preferences.getPreferenceItem("PDF_SIZE", Splitter.PDFPaperSize.LETTER);
		switch (currentSize) {
			case A4:
				xmlWriter.write("<a4/>");
				break;
			case LEGAL:
				xmlWriter.write("<legal/>");
				break;
			default: 
				break;
		}
		xmlWriter.write("<pagenums/>");
		xmlWriter.write("<prog>Decipher Chat</prog>");
		if (Preferences.getBooleanPreferenceItem("TM_PDF_COLORSAVE", false)) {
			xmlWriter.write("<colorsave/>");
		}
		if (trial) {
			xmlWriter.write("<isTrial></isTrial>");
		}
		
		// Reset before the export, so totals from an earlier PDF on this same object don't carry
		// over.
		_totalAttachments = 0;
        _totalMessages = 0;
        
		DecipherChatWriter pdfDCWriter = new DecipherChatPDFWriter(xmlWriter);

		// The opening tag is written here and closed after the export;
		// writeDecipherChatXMLMonthSplit writes a close followed by an open, so every month split
		// still leaves exactly one monthsplit element open.
		xmlWriter.write("<monthsplit>");
		generateExport(pdfDCWriter, keybag, trial, backupFolder);
		xmlWriter.write("</monthsplit>");
		
		// Written after the messages, so it lands after the last monthsplit inside the dtm root.
		pdfDCWriter.writeDecipherChatParticipants(selfInfo.name + " (" + selfInfo.id + ")", displayName + " (" + contactID + ")");

        xmlWriter.write("<totalmsg>");
        xmlWriter.write(Util.quoteXMLText("" + _totalMessages));
        xmlWriter.write("</totalmsg>");
        xmlWriter.write("<totalimg>");
        xmlWriter.write(Util.quoteXMLText("" + _totalAttachments));
        xmlWriter.write("</totalimg>");

		// Cleared again after the totals are written, leaving the counters at zero between
		// exports.
		_totalAttachments = 0;
        _totalMessages = 0;

		xmlWriter.write("</dtm>");
		// The writer must be closed so that all buffered XML reaches the file before
		// Splitter.turnXSLtoPDF reads it.
		xmlWriter.close();
		
		Splitter.turnXSLtoPDF(outXMLFile, pdfExportFile);
		
		return pdfExportFile;
	}
	
	/**
	 * The CSV writer prints its header row in its constructor, so the header precedes every row
	 * that generateExport produces.
	 */
	public File generateCSV(File csvExportFile, Keybag keybag, boolean trial,
			File backupFolder, String actualUDID) throws Exception {
		
		Writer csvWriter = Splitter.getUTF8Writer(csvExportFile);

		DecipherChatWriter csvDCWriter = new DecipherChatCSVWriter(csvWriter);

		generateExport(csvDCWriter, keybag, trial, backupFolder);

		// The CSV writer's participants callback is empty, so this call writes nothing to the CSV.
		csvDCWriter.writeDecipherChatParticipants(selfInfo.name + " (" + selfInfo.id + ")", displayName + " (" + contactID + ")");
		
		csvWriter.close();

		return csvExportFile;
	}

	// Full-size still picture
	// Thumbnail picture preview
	class MediaItem {
		/**
		 * Shown as a panel heading in HTML and as atchtitle in the PDF XML; when null, no heading
		 * is written.
		 */
		public String title;

		// If there's no thumbnail, then the same as just the full
		public MBDB.Record fullRecord;
		/**
		 * After construction this equals fullRecord when no thumbnail was given; the writers test
		 * that with == to decide whether a separate thumbnail must be fetched.
		 */
		public MBDB.Record thumbRecord;
		
		// Do not pay attention to this, for internal use only:
		public boolean useFullAsThumb = false;
		
		/**
		 * A null thumbnail record is replaced by the full record, so fullRecord == thumbRecord
		 * signals "no separate thumbnail".
		 */
		public MediaItem(String t, MBDB.Record fr, MBDB.Record tr) {
			this.title = t;
			this.fullRecord = fr;
			this.thumbRecord = tr;
			if (this.thumbRecord == null)
				this.thumbRecord = this.fullRecord;
		}
		
		@Override
		public String toString() {
			return "Title: " + title + ", " + fullRecord + ", " + thumbRecord;
		}
	}

	/**
	 * Remote media: the writers emit its URLs as given and never fetch them; without a thumbUrl it
	 * renders as text.
	 */
	class LinkedMediaItem {
		// A media item that comes from a URL.
		private String thumbUrl; // url to the thumbail
		private String destUrl; // url to the full-size asset (which might be the video).
		private int thumbWidth;
		private int thumbHeight;
		private String textDisplay; // null if no textdisplay, displays instead of the link
		
		public LinkedMediaItem(String thumb, String dest, int tWidth, int tHeight, String tDisplay) {
			this.thumbUrl = thumb;
			this.destUrl = dest;
			this.thumbWidth = tWidth;
			this.thumbHeight = tHeight;
			this.textDisplay = tDisplay;
		}
		/**
		 * Text-only form: thumbUrl stays null and width and height stay 0, so both writers show
		 * getDisplayText instead of an image.
		 */
		public LinkedMediaItem(String dest, String text) {
			this.destUrl = dest;
			this.textDisplay = text;
		}
		
		public String getLinkUrl() {
			return this.destUrl;
		}
		public String getDisplayUrl() {
			return this.thumbUrl;
		}
		/**
		 * Falls back to the destination URL, so a link with no display text shows its raw URL.
		 */
		public String getDisplayText() {
			if (textDisplay == null) {
				return this.destUrl;
			} else {
				return this.textDisplay;
			}
		}
		public int getWidth() {
			return this.thumbWidth;
		}
		public int getHeight() {
			return this.thumbHeight;
		}
	}

	/**
	 * Only getExtension is required; DCSaveType implements it for the three built-in formats.
	 */
	public interface DCSaveOption {
		public String getExtension();
	}
	
	/**
	 * Opens the writer with the page header and conversation headings and returns it open; the
	 * caller writes the messages and closes it.
	 */
	protected BufferedWriter setupDecipherChatWriter(File htmlTempFile, boolean forSave) throws IOException {
		BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Decipher Chat Conversation with " + displayName);
		
	  	// The print-only rules tighten spacing, cap image height and give each attachment panel
	  	// its own page.
	  	htmlWriter.write("<style>@media print {.alert { padding: 5px; margin-bottom: 5px; } body {line-height:1; font-size:14px; } .h4, h5, .h5, h6, .h6 {margin-top: 5px; margin-bottom: 5px;} .panel-heading {padding: 5px; } .panel-title { font-size: 14px;} .panel-body { padding: 5px;} .img-responsive {max-height:400px;} .panel {page-break-after: always;  page-break-inside: avoid; }</style>");

	  	if (forSave) {
	  		// Limit max-height for actual images
	  		htmlWriter.write("<style>.img-responsive {max-height:400px;}</style>");
	  	}
	 
	  	// Both the name and the contact ID are escaped because they come from the conversation
	  	// data.
	  	htmlWriter.write("<h4 class=\"center-block text-center\">Conversation with " + escapeHTML(displayName) + "</h4>");
	  	htmlWriter.write("<h5 class=\"center-block text-center\">(" + escapeHTML(contactID) + ")</h5>");

	  	return htmlWriter;
	}
	
	/**
	 * Centered timestamp plus label for a non-message event; datelong goes through
	 * PDB.normalizedTimestamp and is multiplied by 1000, so the result is treated as seconds.
	 */
	protected void writeDecipherChatEventLabel(BufferedWriter htmlWriter, DateFormat shortFormatter, long datelong, String label) throws IOException {
		htmlWriter.write("<div class=\"row\">");
		htmlWriter.write("<p class=\"center-block text-center\"><span class=\"label label-primary\">");
		htmlWriter.write(shortFormatter.format(new Date(PDB.normalizedTimestamp(datelong) * 1000)));
		htmlWriter.write("</p>");
		htmlWriter.write("<p class=\"center-block text-center\"><span class=\"label label-primary\">");
		htmlWriter.write(escapeHTML(label));
		htmlWriter.write("</span></p></div>");
	}

	/**
	 * Replaces the five HTML-special characters and returns null for null, so a`<b & "c"` becomes
	 * a&lt;b &amp; &quot;c&quot;. Single quotes matter because link URLs are written inside
	 * single-quoted href attributes.
	 */
	private static String escapeHTML(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Emits one row containing a nine-column bubble: a small sender/date/status header, the text,
	 * each media item as a panel, then each linked item. Outgoing messages get success styling,
	 * right alignment and a three-column offset; incoming ones get warning styling and left
	 * alignment.
	 */
	protected void writeDecipherChatMessage(Writer htmlWriter, DateFormat shortFormatter, long datelong, boolean fromMe, 
			String groupChatSender, String myName, String myContactID, String optionalMessageStatus, String text, ArrayList<MediaItem> mediaItems, 
			List<LinkedMediaItem> linkedMediaItems, 
			File backupFolder,
			File htmlTempFile, boolean forSave, Keybag keybag) throws IOException {
		
		htmlWriter.write("<div class=\"row\">");
		
		if (fromMe) 
			htmlWriter.write("<div class=\"col-xs-9 col-xs-offset-3\">");
		else 
			htmlWriter.write("<div class=\"col-xs-9\">");
	
		htmlWriter.write("<small>");
		// Sender label precedence: an incoming group message shows the sender plus the
		// conversation's shortContactID; an outgoing one shows "myName (myContactID)"; any other
		// incoming message shows the full contactID.
		if ((!fromMe) && (groupChatSender != null)) {
			htmlWriter.write(escapeHTML(groupChatSender));
			if (shortContactID != null) {
				htmlWriter.write(" (");
				htmlWriter.write(escapeHTML(shortContactID));
				htmlWriter.write(")");
			}
		} else if (fromMe) {
			htmlWriter.write(escapeHTML(myName));
			htmlWriter.write(" (");
			htmlWriter.write(escapeHTML(myContactID));
			htmlWriter.write(")");
		} else {
			htmlWriter.write(escapeHTML(contactID));
		}
		htmlWriter.write("<br/>");
			
		// date:
		htmlWriter.write(shortFormatter.format(new Date(PDB.normalizedTimestamp(datelong) * 1000)));

		if (optionalMessageStatus != null) {
			htmlWriter.write("<br/>");
			htmlWriter.write(escapeHTML(optionalMessageStatus));
			htmlWriter.write("<br/>");
		}
		htmlWriter.write("</small>");

		// A null text skips the bubble entirely, so an attachment-only message shows just its
		// panels.
		if (text != null) {
			if (fromMe)
				htmlWriter.write("<div class=\"alert alert-success text-right\">");
			else
				htmlWriter.write("<div class=\"alert alert-warning text-left\">");
			htmlWriter.write("<p>");
			htmlWriter.write(escapeHTML(text));
			htmlWriter.write("</p>");
			htmlWriter.write("</div>");
		}
				
		// Each media item becomes one panel; a panel whose item has no fullRecord contains only
		// its optional title.
		if (mediaItems != null) {
			for (MediaItem mediaItem : mediaItems) {
				if (fromMe) {
					htmlWriter.write("<div class=\"panel panel-success text-right\">");
				} else {
					htmlWriter.write("<div class=\"panel panel-warning text-left\">");
				}
				
				if (mediaItem.title != null) {
					htmlWriter.write("<div class=\"panel-heading\"><p class=\"panel-title\">");
					htmlWriter.write(escapeHTML(mediaItem.title));
					htmlWriter.write("</p></div>");
				}
					
				// Display finished export file, but link to the decrypted
				
				if (mediaItem.fullRecord != null) {
	
					// toLink is the full file, extracted or decrypted as needed; toShow is what
					// the img tag displays, chosen by the cases below.
					htmlWriter.write("<div class=\"panel-body\">");
					
					// Link to this, display that
					File toLink = null;
					
					if (mediaItem.fullRecord != null) 
						toLink = getFileReference(mediaItem.fullRecord, backupFolder, forSave, htmlTempFile, keybag, datelong);
					
					// A null reference means the record wasn't found in the backup folder, so a
					// text placeholder is written instead of a broken image.
					if (toLink != null) {					
					
						File toShow;
						String extension = FilenameUtils.getExtension(mediaItem.fullRecord.path);
						// Audio files have no preview, so a bundled equalizer image is shown and
						// clicking it opens the audio file.
						if (extension.equals("aac") || extension.equals("amr") || extension.equals("opus")) {
							// No thumbnail is specified on AMR files; no thumbnail for the ones we can't display
							toShow = getFileReference("res/audio_eq_blue.png", forSave, htmlTempFile);
						} else if (mediaItem.fullRecord == mediaItem.thumbRecord) {
							// the full and the thumbnail are the same
							toShow = toLink;
						} else if (forSave && Util.isImage(toLink.getName())) {
							// Actually just show the image for a save; no need
							// for a thumbnail
							toShow = toLink;
						} else {	
							// Only when a distinct thumbnail record exists and the full file isn't
							// used directly; a missing thumbnail file falls back to toLink below.
							toShow = getFileReference(mediaItem.thumbRecord, backupFolder, forSave, htmlTempFile,  keybag, datelong);
						}
											
						if (toShow == null)
							toShow = toLink;
						
						// A saved page sits beside its copied attachments and uses bare file
						// names; a preview points at absolute paths through Util's URL helpers.
						htmlWriter.write("<a href=\"");
						if (forSave) {
							htmlWriter.write(escapeHTML(toLink.getName()));
						} else {
							htmlWriter.write(Util.internalUrl(toLink.getAbsolutePath()));
						}
						htmlWriter.write("\">");
						htmlWriter.write("<img src=\"");
						if (forSave) {
							htmlWriter.write(escapeHTML(toShow.getName()));
						} else {
							htmlWriter.write(Util.imgSrcUrl(toShow.getAbsolutePath()));
						}
						if (fromMe)
							htmlWriter.write("\" class=\"img img-responsive pull-right\" ");
						else
							htmlWriter.write("\" class=\"img img-responsive pull-left\" ");
						// The fixed height applies only when the full-size file itself is
						// displayed, which keeps large originals from filling the page.
						if (toShow == toLink) {
							htmlWriter.write("height=\"400\" ");
						}
						htmlWriter.write("/> </a>");
					} else {
						htmlWriter.write("<p>Attachment not found</p>");
					}
					
					htmlWriter.write("</div>");
				}
				htmlWriter.write("</div>");
			}
		}
		
		// Linked items are written from their stored URLs; the anchor is added only when there is
		// a destination, and an image only when there is a thumbnail URL.
		if (linkedMediaItems != null) {
			for (LinkedMediaItem lmi : linkedMediaItems) {
				if (fromMe) {
					htmlWriter.write("<div class=\"panel panel-success text-right\">");
				} else {
					htmlWriter.write("<div class=\"panel panel-warning text-left\">");
				}
				htmlWriter.write("<div class=\"panel-body\">");
				String destUrl = lmi.getLinkUrl();
				if (destUrl != null) {
					htmlWriter.write("<a href='");
					htmlWriter.write(escapeHTML(destUrl));
					htmlWriter.write("'>");
				}
				String thumbUrl = lmi.getDisplayUrl();
				if (thumbUrl != null) {
					htmlWriter.write("<img src='");
					htmlWriter.write(escapeHTML(thumbUrl));
					htmlWriter.write("' style='max-width:100%'>");
				} else {
					htmlWriter.write(escapeHTML(lmi.getDisplayText()));
				}
				if (destUrl != null) {
					htmlWriter.write("</a>");
				}
				htmlWriter.write("</div>");
				htmlWriter.write("</div>");
			}
		}
			
		// Closes the column div and then the row div opened at the top of the method.
		htmlWriter.write("</div>");

		htmlWriter.write("</div>");
	}

	/**
	 * Shared by every call and used only when the bbPhotoDates preference is on; it names saved
	 * attachments by their message time.
	 */
	private static DateFormat _getFileReferenceDateFormatter = new SimpleDateFormat("yyyy-MM-dd-HHmmss");

	/**
	 * Can return null if not available
	 * @throws IOException 
	 */
	private static File getFileReference(MBDB.Record r, File backupFolder, 
			Keybag keybag, long datelong) throws IOException {
		// Preview-only overload used by the PDF writer; htmlTempFile may be null because it is
		// read only when forSave is true.
		return getFileReference(r, backupFolder, false, null, keybag, datelong);
	}
	
	/**
	 * Locates a record's file in the backup and returns a readable copy, or null when
	 * Util.findRecordInBackup finds nothing. For a save, the file is always decrypted into the
	 * HTML's folder under a unique name. For a preview, the original is returned as is unless it
	 * has an encryption key or needs a ".pic" conversion, in which case it is decrypted into a
	 * temp file.
	 */
	private static File getFileReference(MBDB.Record r, File backupFolder, boolean forSave, File htmlTempFile,  
			Keybag keybag, long datelong) throws IOException {
		File originalFile = Util.findRecordInBackup(backupFolder, r);
		if (originalFile == null) {
			return null;
		}

		boolean needsCopy = false;

		String saveFileBaseName = FilenameUtils.getBaseName(r.path);
		String saveFileExtension = FilenameUtils.getExtension(r.path);
		// For example, a record path ending "IMG.pic" gives base "IMG" and extension "jpeg", and
		// needsCopy forces a temp copy even for an unencrypted preview.
		if (saveFileExtension.equals("pic")) {
			// We're going to have to copy this no matter what, no way to display it otherwise
			saveFileExtension = "jpeg";
			needsCopy = true;
		}

		File retVal;
		
		if (forSave) {
			File saveDir = htmlTempFile.getParentFile();
			// Date naming gives "<date>.<ext>" and, on a clash, tries "<date> (1).<ext>", "<date>
			// (2).<ext>" and so on until a name is free.
			if (Preferences.getBooleanPreferenceItem("bbPhotoDates", false)) {
				// Try to save with original date of attachment, if at all possible:
				StringBuilder saveFileNameSB = new StringBuilder(100);
				String dateName = _getFileReferenceDateFormatter.format(new Date(PDB.normalizedTimestamp(datelong) * 1000L));
				saveFileNameSB.append(dateName);
				saveFileNameSB.append(".");
				saveFileNameSB.append(saveFileExtension);
				retVal = new File(saveDir, saveFileNameSB.toString());
				// Find unique filename
				if (retVal.exists()) {
					int i = 0;
					do {
						i++;
						saveFileNameSB = new StringBuilder(100);
						saveFileNameSB.append(dateName);
						saveFileNameSB.append(" (" + i);
						saveFileNameSB.append(").");
						saveFileNameSB.append(saveFileExtension);
						retVal = new File(saveDir, saveFileNameSB.toString());
					} while (retVal.exists());					
				}
			} else {
				// Without date naming, the record's own base name is used, made unique within the
				// save folder by Util.getUniqueFilename.
				retVal = new File(saveDir, Util.getUniqueFilename(saveFileBaseName, saveFileExtension, saveDir.getPath()));
			}
			// Save it there
			try {
				// A BadPaddingException is swallowed and retVal is still returned, so callers link
				// to the target path whether or not decryption finished.
				EncryptionReader.decryptFile(originalFile, r, keybag, retVal);
			} catch (BadPaddingException bpe) {
				// can't read, ignore
			}
		} else {
			// Is it already what we need?
			if ((!r.hasEncryptionKey()) && (!needsCopy)) {
				// No decryption or conversion is needed, so the backup file itself is displayed
				// and nothing is copied.
				retVal = originalFile;
			} else {
				// Decrypt the file into tmp for viewing within Java
				retVal = File.createTempFile("tmp",  "." + saveFileExtension);
				// The temp file carries the record's extension, or "jpeg" for ".pic", so image
				// checks and viewers can recognize its type.
				retVal.deleteOnExit();
				try {
					EncryptionReader.decryptFile(originalFile, r, keybag, retVal);
				} catch (BadPaddingException bpe) {
					// can't read, ignore
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Process-wide map from a bundled resource path to its extracted temp file, so each resource
	 * is extracted at most once for previews.
	 */
	private static final TreeMap<String, String> _tempedResources = new TreeMap<String, String>();
	
	/**
	 * Makes a bundled resource available as a file: for a save it is copied beside the HTML under
	 * its own name, and for a preview it is extracted once to a cached temp file.
	 */
	private static File getFileReference(String resourcePath, boolean forSave, File htmlTempFile) throws IOException {
		if (forSave) {
			// like the picture, use the file name instead (and copy that file)
			File resourceFile = new File(htmlTempFile.getParentFile(), FilenameUtils.getName(resourcePath));
			// An existing file is reused, so a resource that appears in many messages is copied
			// into the save folder only once.
			if (!resourceFile.exists()) {
				InputStream from = Util.class.getResourceAsStream(resourcePath);
				FileOutputStream to = new FileOutputStream(resourceFile);
				try {
					PDB.copyFileStreams(from, to);
				} catch (BadPaddingException bpe) {
					throw new RuntimeException(bpe);
				}
				IOUtils.closeQuietly(from);
				IOUtils.closeQuietly(to);
			}
			return resourceFile;
		} else {
			// A cache hit returns the earlier temp path without reading the resource again.
			String tempPath = _tempedResources.get(resourcePath);
			if (tempPath == null) {
				// The temp file always gets a ".png" suffix, whatever the resource's own
				// extension.
				File tempFile = File.createTempFile("default_attch", ".png");
				tempFile.deleteOnExit();
				tempPath = tempFile.getAbsolutePath();
				InputStream from = Util.class.getResourceAsStream(resourcePath);
				FileOutputStream to = new FileOutputStream(tempFile);
				try {
					PDB.copyFileStreams(from, to);
				} catch (BadPaddingException bpe) {
					throw new RuntimeException(bpe);
				}
				IOUtils.closeQuietly(from);
				IOUtils.closeQuietly(to);

				_tempedResources.put(resourcePath, tempPath);
			}
			return new File(tempPath);
		}
	}
	
	/**
	 * Preview-only shorthand that is never used for a save, so the null htmlTempFile is never
	 * read.
	 */
	private static File getFileReference(String resourcePath) throws IOException {
		return getFileReference(resourcePath, false, null);
	}
	
	/**
	 * The three export formats; the selected one is held in _currentSaveType and drives naming and
	 * generation.
	 */
	public enum DCSaveType implements DCSaveOption {
		HTML, 
		PDF, 
		CSV;
		
		@Override
		public String getExtension() {
			switch (this) {
				case PDF:
					return ".pdf";
				case CSV:
					return ".csv";
				case HTML:
					return ".html";
			}
			// The switch returns for all three constants; this throw exists only because the
			// compiler needs a statement after the switch.
			throw new RuntimeException("No extension for: " + this);
		}
	}
	
	interface DecipherChatWriter {
		public void writeDecipherChatMonthSplit() throws IOException;
		public void writeDecipherChatParticipants(String meString, String partyString) throws IOException;
		public void writeDecipherChatEventLabel(DateFormat formatter, long datelong, String label) throws IOException;
		public void writeDecipherChatMessage(DateFormat shortFormatter, long datelong, boolean fromMe, 
				String groupChatSender, String myName, String myContactID, 
				String optionalMessageStatus, String text, ArrayList<MediaItem> mediaItems, 
				List<LinkedMediaItem> linkedMediaItems,
				File backupFolder, Keybag keybag) throws IOException;
	}
	
	/**
	 * Set by setSaveParameters and reset to HTML after each successful doCustomSave.
	 */
	protected DCSaveType _currentSaveType;
	/**
	 * A value of -1 marks an unbounded end of the range; both bounds are only stored here for
	 * subclasses to read.
	 */
	protected long _dateRangeStart;
	protected long _dateRangeEnd;
	/**
	 * Absolute path of the last completed save; it is null during a save and after a failed one.
	 */
	private String lastSaveIndex;
	
	/**
	 * Clears the date range to -1 on both ends.
	 */
	public void setSaveParameters(DCSaveType type) {
		this.setSaveParameters(type, -1, -1);
	}
	
	public void setSaveParameters(DCSaveType type, long start, long end) {
		this._currentSaveType = type;
		this._dateRangeStart = start;
		this._dateRangeEnd = end;
	}
	
	/**
	 * Positive bounds are divided by 1000, with the remainder dropped, and then shifted by
	 * 978307200; for example 978307201500 becomes 1. Zero and negative values, including the -1
	 * "unbounded" marker, are kept as given.
	 */
	protected final void setSaveParametersInAppleSeconds(DCSaveType type, long start, long end) {
		this._currentSaveType = type;
		
		if (start > 0) {
			this._dateRangeStart = (start / 1000) - 978307200; // shift and cut seconds
		} else {
			this._dateRangeStart = start;
		}
		if (end > 0) {
			this._dateRangeEnd = (end / 1000) - 978307200; // shift and cut seconds
		} else {
			this._dateRangeEnd = end;
		}
	}

	public abstract String getDefaultSaveNameApp();
	
	/**
	 * HTML names carry no extension, while PDF and CSV names get one; for example displayName
	 * "Chat" with app suffix "Log" gives "Chat Log" or "Chat Log.pdf".
	 */
	@Override
	public final String getDefaultSaveName() {
		switch (_currentSaveType) {
		case HTML:
			return displayName + " " + getDefaultSaveNameApp();
		case PDF:
		case CSV:
			return displayName + " " + getDefaultSaveNameApp() + _currentSaveType.getExtension();
		}
		
		throw new RuntimeException("No default save name for: " + this);
	}

	/**
	 * Only PDF and CSV are supported here; the name adds the contact ID and is sanitized for the
	 * file system, and any other type reaches the throw below.
	 */
	public File getSaveAllFilename(String newLocation) {
		switch (_currentSaveType) {
			case PDF:
			case CSV: {
				String extension = _currentSaveType.getExtension();
				String fileName = Splitter.sanitizeForFileName(displayName + " " + getDefaultSaveNameApp() + " " + contactID);
			
				File dir = new File(newLocation);
				File retVal = new File(dir, fileName + extension);
				// The suffix starts at 2, so clashes give "name.pdf", then "name-2.pdf", then
				// "name-3.pdf".
				int i = 2;
				while (retVal.exists()) {
					retVal = new File(dir, fileName + "-" + i + extension);
					i++;
				}
			 	return retVal;
			}
		}

		throw new RuntimeException("Not expecting to save all " + _currentSaveType);
	}

	@Override
	public boolean doCustomSave(String newLocation,
			Keybag keybag, boolean trial, File backupFolder,
			String actualUDID) {
		return doCustomSave(new File(newLocation), keybag, trial, backupFolder, actualUDID);
	}
	
	/**
	 * Returns true or throws: any failure in naming or generating is wrapped in a
	 * RuntimeException.
	 */
	public boolean doCustomSave(File dir,
			Keybag keybag, boolean trial, File backupFolder,
			String actualUDID) {

		try {
			File newIndex;
			String extension = _currentSaveType.getExtension();
			
			// For formats that double as a directory, this must be "dir" but for anything saved
			// to a single file, "dir" must be converted into that file.
			switch (_currentSaveType) {
				case PDF:
				case CSV:
					// For PDF and CSV the given path is itself the output file.
					newIndex = dir;
					break;
				// HTML needs a folder, because its attachments are written beside the page, so the
				// folder is created if it is missing.
				case HTML: {
					if (!dir.exists()) {
						dir.mkdirs();
					}
					
					String fileName = Splitter.sanitizeForFileName(displayName);
					
					newIndex = new File(dir, fileName + extension);
					// HTML clashes append the counter with no separator, so "Chat.html" is
					// followed by "Chat2.html".
					int i = 2;
					while (newIndex.exists()) {
						newIndex = new File(dir, fileName + i + extension);
						i++;
					}
					break;
				}
				default:
					throw new RuntimeException("doCustomSave unexpected type: " + _currentSaveType);
			}
		
			// Cleared before generating so that a failed save leaves getCustomSaveOpenLocation
			// falling back to the default location.
			lastSaveIndex = null;
		
			switch (_currentSaveType) {
				case PDF:	
					generatePDF(newIndex, keybag, trial, backupFolder, actualUDID);
					break;
				case CSV:
					generateCSV(newIndex, keybag, trial, backupFolder, actualUDID);
					break;
				case HTML: {
					generateHTML(newIndex, true, keybag, trial, backupFolder, actualUDID);
					break;
				}
				default:
					throw new RuntimeException("Need to write save for: " + _currentSaveType);
			}
			
			// Recorded only after generation succeeds, and the save type then goes back to HTML
			// for later calls.
			lastSaveIndex = newIndex.getAbsolutePath();
			setSaveParameters(DCSaveType.HTML);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return true;
	}
	
	@Override
	public String getCustomSaveMessage(String newLocation) {
		return "Conversation and attachments saved to " + newLocation + ". We\u2019ll open your saved messages file for you now.";
	}

	@Override
	public String getCustomSaveOpenLocation(String defaultLocation) {
		// Opens the file just saved if there is one, otherwise the location the caller proposed.
		if (lastSaveIndex == null) {
			return defaultLocation;
		} else {
			return lastSaveIndex;
		}
	}

	/**
	 * Keeps the part before the first '@', so "abc@xyz" becomes "abc". Strings without '@', with
	 * '@' at index 0, or null are returned unchanged.
	 */
	protected static String trimWhatsAppAddress(String id) {
		if (id != null) {
			int atIndex = id.indexOf("@");
			if (atIndex > 0) {
				id = id.substring(0, atIndex);
			}
		}

		return id;
	}
	
	/**
	 * Subclass hook that walks the conversation and drives the given writer; the same walk feeds
	 * both PDF and CSV output.
	 */
	public abstract void generateExport(DecipherChatWriter w,  Keybag keybag, boolean trial, File backupFolder) throws Exception;

	/**
	 * Writes XML elements straight into the shared writer and increments the outer class's message
	 * and attachment counters.
	 */
	class DecipherChatPDFWriter implements DecipherChatWriter {
		private Writer _writer;
		
		public DecipherChatPDFWriter(Writer w) {
			this._writer = w;
		}
		
		@Override
		public void writeDecipherChatMonthSplit() throws IOException {
			writeDecipherChatXMLMonthSplit(_writer);
		}
		@Override
		public void writeDecipherChatParticipants(String meString, String partyString) throws IOException {
			writeDecipherChatXMLParticipants(_writer, meString, partyString);
		}
		@Override
		public void writeDecipherChatEventLabel(DateFormat formatter, long datelong, String label) throws IOException {
			writeDecipherChatXMLEventLabel(_writer, formatter, datelong, label);
		}
		@Override
		public void writeDecipherChatMessage(DateFormat shortFormatter, long datelong, boolean fromMe, 
				String groupChatSender, String myName, String myContactID, 
				String optionalMessageStatus, String text, ArrayList<MediaItem> mediaItems, 
				List<LinkedMediaItem> linkedMediaItems, File backupFolder, Keybag keybag) throws IOException {
			writeDecipherChatXMLMessage(_writer, shortFormatter, datelong, fromMe, groupChatSender, 
					myName, myContactID, optionalMessageStatus, text, mediaItems, linkedMediaItems, backupFolder, keybag);
		}

		/**
		 * Closes the current month group and opens the next; this depends on generatePDF having
		 * opened the first one.
		 */
		public void writeDecipherChatXMLMonthSplit(Writer xmlWriter) throws IOException {
			xmlWriter.write("</monthsplit>");
			xmlWriter.write("<monthsplit>");
		}
		/**
		 * Each party is written only if non-null; the strings built in generatePDF are never null,
		 * but can read "null (null)".
		 */
		public void writeDecipherChatXMLParticipants(Writer xmlWriter, String meString, String partyString) throws IOException {
			xmlWriter.write("<participants>");
			 {
				if ((meString != null)) {
					xmlWriter.write("<from>");
					xmlWriter.write(Util.quoteXMLText(meString));
					xmlWriter.write("</from>");
				}
				
				if (partyString != null) {
					xmlWriter.write("<to>");
					xmlWriter.write(Util.quoteXMLText(partyString));
					xmlWriter.write("</to>");
				}
			}
			xmlWriter.write("</participants>");
		}
		/**
		 * Event labels become message elements without a sender and are not added to
		 * _totalMessages.
		 */
		public void writeDecipherChatXMLEventLabel(Writer xmlWriter, DateFormat shortFormatter, long datelong, String label) throws IOException {
			xmlWriter.write("<message>");
				
			String theDate = Util.quoteXMLText(shortFormatter.format(new Date(PDB.normalizedTimestamp(datelong) * 1000)));
			xmlWriter.write("<datetime>");
			xmlWriter.write(theDate);
			xmlWriter.write("</datetime>");
			
			xmlWriter.write("<dcevent>");
			xmlWriter.write(Util.quoteXMLText(label));
			xmlWriter.write("</dcevent>");

			xmlWriter.write("</message>");
		}
		
		/**
		 * Element order within a message is datetime, direction, msglabel, then contents; inside
		 * contents come media previews, then links, then text last.
		 */
		public void writeDecipherChatXMLMessage(Writer xmlWriter, DateFormat shortFormatter, long datelong, boolean fromMe, 
				String groupChatSender, String myName, String myContactID, 
				String optionalMessageStatus, String text, ArrayList<MediaItem> mediaItems, 
				List<LinkedMediaItem> linkedMediaItems, File backupFolder, Keybag keybag) throws IOException {
			Date messageDate = new Date(PDB.normalizedTimestamp(datelong) * 1000);

			xmlWriter.write("<message>");

			// Counted once per message call, so the totals exclude event labels.
			_totalMessages++;
			
			String theDate = Util.quoteXMLText(shortFormatter.format(messageDate));
			xmlWriter.write("<datetime>");
			xmlWriter.write(theDate);
			xmlWriter.write("</datetime>");

			if (fromMe) {
				xmlWriter.write("<outgoing/>");
			} else {
				xmlWriter.write("<incoming/>");
			}
				
			xmlWriter.write("<msglabel>");
			
			// Uses the same sender precedence as the HTML path.
			if ((!fromMe) && (groupChatSender != null)) {
				xmlWriter.write("<senderlabel>");
				if (shortContactID == null) {
					xmlWriter.write(Util.quoteXMLText(groupChatSender));						
				} else {
					xmlWriter.write(Util.quoteXMLText(groupChatSender + " (" + shortContactID + ")"));
				}
				xmlWriter.write("</senderlabel>");
			} else if (fromMe) {
				xmlWriter.write("<senderlabel>");
				xmlWriter.write(Util.quoteXMLText(myName + " (" + myContactID + ")"));
				xmlWriter.write("</senderlabel>");
			} else {
				xmlWriter.write("<senderlabel>");
				xmlWriter.write(Util.quoteXMLText(contactID));
				xmlWriter.write("</senderlabel>");
			}
			
			if (optionalMessageStatus != null) {
				xmlWriter.write("<dcdeliverystatus>");
				xmlWriter.write(Util.quoteXMLText(optionalMessageStatus));
				xmlWriter.write("</dcdeliverystatus>");
			}
			xmlWriter.write("</msglabel>");// message label			

			// message contents
			xmlWriter.write("<contents>");
			
			if (mediaItems != null) {
				for (MediaItem mediaItem : mediaItems) {
					// Each media item is counted, including one with no fullRecord, which then
					// writes no element.
					_totalAttachments++;
							
					if (mediaItem.fullRecord != null) {
						// Link to this, display that
						File toLink = null;
						
						if (mediaItem.fullRecord != null) 
							toLink = getFileReference(mediaItem.fullRecord, backupFolder, keybag, datelong);
						
						if (toLink != null) {					
						
							File toShow;
							String extension = FilenameUtils.getExtension(mediaItem.fullRecord.path);
							// Same audio handling as the HTML path; the PDF path also honours
							// useFullAsThumb, which the HTML path ignores.
							if (extension.equals("aac") || extension.equals("amr") || extension.equals("opus")) {
								// No thumbnail is specified on AMR files; no thumbnail for the ones we can't display
								toShow = getFileReference("res/audio_eq_blue.png");
							} else if (mediaItem.useFullAsThumb || (mediaItem.fullRecord == mediaItem.thumbRecord)) {
								// the full and the thumbnail are the same
								toShow = toLink;
							} else {	
								// Fetched only for a distinct thumbnail record; if it can't be
								// found, toLink is used below.
								toShow = getFileReference(mediaItem.thumbRecord, backupFolder, keybag, datelong);
							}
												
							if (toShow == null)
								toShow = toLink;
	
							xmlWriter.write("<atchpreview>");
							if (mediaItem.title != null) {
								xmlWriter.write("<atchtitle>");
								xmlWriter.write(Util.quoteXMLText(mediaItem.title));
								xmlWriter.write("</atchtitle>");
							}
							xmlWriter.write("<thumbpath>");
							// The preview is referenced as an absolute file URI in thumbpath, and
							// <highres/> marks that the same image is used at full size.
							URI baseURI = FileSystems.getDefault().getPath(toShow.getAbsolutePath()).toAbsolutePath().toUri();
							xmlWriter.write(Util.quoteXMLText(new String(baseURI.toString().getBytes("UTF-8"), "UTF-8")));
							xmlWriter.write("</thumbpath>");
							xmlWriter.write("<highres/>"); // just use the same
							xmlWriter.write("</atchpreview>");
						} else {
							// When the file can't be found, only its name and optional title are
							// written, so the attachment still appears in the PDF.
							xmlWriter.write("<atchfile>");
							xmlWriter.write(Util.quoteXMLText(FilenameUtils.getName(mediaItem.fullRecord.path)));
							if (mediaItem.title != null) {
								xmlWriter.write("<atchtitle>");
								xmlWriter.write(Util.quoteXMLText(mediaItem.title));
								xmlWriter.write("</atchtitle>");
							}
							xmlWriter.write("</atchfile>");
						}
					}
				}
			}
			
			// Linked items count as attachments too; each link element holds its optional
			// thumbnail and destination URLs plus display text, which falls back to the URL.
			if (linkedMediaItems != null) {
				for (LinkedMediaItem lmi : linkedMediaItems) {
					_totalAttachments++;
				
					xmlWriter.write("<atchlink>");
					String displayUrl = lmi.getDisplayUrl();
					if (displayUrl != null) {
						xmlWriter.write("<thumbpath>");
						xmlWriter.write(Util.quoteXMLText(displayUrl));
						xmlWriter.write("</thumbpath>");
					}
					String linkUrl = lmi.getLinkUrl();
					if (linkUrl != null) {
						xmlWriter.write("<desturl>");
						xmlWriter.write(Util.quoteXMLText(linkUrl));
						xmlWriter.write("</desturl>");
					}
					xmlWriter.write("<atchtitle>");
					xmlWriter.write(Util.quoteXMLText(lmi.getDisplayText()));
					xmlWriter.write("</atchtitle>");
					xmlWriter.write("</atchlink>");
				}
			}
			
			// Any message text goes last:
			if (text != null) {
				xmlWriter.write("<msgtxt>");
				xmlWriter.write(Util.quoteXMLText(text));
				xmlWriter.write("</msgtxt>");
			}
	
			xmlWriter.write("</contents>");
	
			xmlWriter.write("</message>");
		}
	}
	
	/**
	 * Flat export with one row per message; month splits, participants and event labels write
	 * nothing.
	 */
	class DecipherChatCSVWriter implements DecipherChatWriter {
		private CSVPrinter _printer;
		
		public DecipherChatCSVWriter(Writer utf8Writer) throws IOException {
			_printer = new CSVPrinter(utf8Writer, CSVFormat.DEFAULT);
			
			// The header has six columns, matching the six values of each printRecord call below.
			_printer.printRecord("date", "incoming/outgoing", "sender", "message", "optional delivery status", "number attachments");
		}
		
		@Override
		public void writeDecipherChatMonthSplit() throws IOException {
			// nope
		}
		@Override
		public void writeDecipherChatParticipants(String meString, String partyString) throws IOException {
			// nope
		}
		@Override
		public void writeDecipherChatEventLabel(DateFormat formatter, long datelong, String label) throws IOException {
			// nope
		}
		@Override
		public void writeDecipherChatMessage(DateFormat shortFormatter, long datelong, boolean fromMe, 
				String groupChatSender, String myName, String myContactID, 
				String optionalMessageStatus, String text, ArrayList<MediaItem> mediaItems, 
				List<LinkedMediaItem> linkedMediaItems, File backupFolder, Keybag keybag) throws IOException {
			// The timestamp is computed the same way as in the other writers: the normalized value
			// times 1000.
			Date messageDate = new Date(PDB.normalizedTimestamp(datelong) * 1000);
			String theDate = Util.quoteXMLText(shortFormatter.format(messageDate));
			
			String inout;
			if (fromMe) {
				inout = "outgoing";
			} else {
				inout = "incoming";
			}

			String senderLabel;
			if ((!fromMe) && (groupChatSender != null)) {
				if (shortContactID != null) {
					senderLabel = groupChatSender + " (" + shortContactID + ")";
				} else {
					senderLabel = groupChatSender;
				}
			} else if (fromMe) {
				senderLabel = myName + " (" + myContactID + ")";
			} else {
				senderLabel = contactID;
			}

			// The attachment column counts only mediaItems, reading 0 when null; linked items are
			// not included.
			_printer.printRecord(theDate, inout, senderLabel, text, optionalMessageStatus, "" + (mediaItems == null ? 0 : mediaItems.size()));
		}
	}
}
