import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/**
 * The voicemail window: Splitter's devices, callers and messages, with only the
 * tools that work on voicemails.
 */
public class SplitterVM extends Splitter {

	public SplitterVM(Display d) {
		super(d);
	}

	// no search, parent tools, recovery or print: they read text messages only.
	// Register/Update stay: reload() needs them.
	@Override
	protected void setupToolbar(Shell shell, ToolBar bar) {
		setupExportButton(bar, false);
		addToolbarSortButton(bar);
		setupDeleteButton(bar);
		addToolbarSpace(bar, 8);
		addToolbarButton("TOOLBAR_COPY_TEXT", "TOOLBAR_COPY_IMAGE", bar, res, false);
		setupPrefrencesButton(bar);
		addToolbarHelpButton("TOOLBAR_HELP_TEXT", "TOOLBAR_HELP_IMAGE", bar, res);
		addToolbarSpace(bar, 8);
		addToolbarUpdateButton(bar, res);
	}

	@Override
	protected ArrayList<MenuItemDesc> programSpecificPrefs() {
		ArrayList<MenuItemDesc> prefs = super.programSpecificPrefs();
		prefs.add(makeSimpleCheckPreference("mp3Convert", !Util.IS_MAC, "Convert Voicemails to MP3"));
		return prefs;
	}

	@Override
	protected String getExportContentsString() {
		return "Voicemails and Transcripts";
	}

	@Override
	protected String getExportAttachmentFolder() {
		return "Voicemails";
	}

	// the bubble (date, caller, transcript), then the audio: in the app folder for the view, copied beside an export
	@Override
	protected boolean writeHTMLMessage(PDB.Message m, Writer w, String copyPath, String copyRelative, DateFormat msgFormatter,
			DateFormat attachmentFormatter, String[] others, String fromString, String device, HashMap<String, String> thumbs) throws IOException {
		boolean r = super.writeHTMLMessage(m, w, copyPath, copyRelative, msgFormatter, attachmentFormatter, others, fromString, device, thumbs);
		String audio = ((PDBVM.VMMessage) m).getAudio(MessagesDict.lookupNameForContact(m.device, m.name, false));
		if (audio == null || !new File(audio).exists()) {
			return r;
		}
		String src = new File(audio).getName(), link = Util.internalUrl(audio);	// the view's pages are in the app folder
		if (copyPath != null) {
			src = Util.getUniqueFilename(sanitizeForFileName(attachmentFormatter.format(m.date)), FilenameUtils.getExtension(audio), copyPath);
			PDB.copyFile(audio, copyPath + src);
			src = link = copyRelative + src;
		}
		w.write("<div class='msg-txt'><audio controls preload='none' src=\"" + StringEscapeUtils.escapeHtml4(src) + "\"></audio> <a href=\""
				+ StringEscapeUtils.escapeHtml4(link) + "\">"
				+ StringEscapeUtils.escapeHtml4(FilenameUtils.getName(src)) + "</a> (" + ((PDBVM.VMMessage) m).duration + " s)</div>");
		return r;
	}
}
