/*
 * Builds an HTML report of the apps in a backup by reading bundle identifiers from the backup's
 * Info.plist or Manifest.plist and looking each one up through iTunesTools. The constructor
 * enables the summary when at least one candidate plist exists. getHTMLForSummary tries candidates
 * in the order getFilesToUse returns them and renders the first that yields identifiers through
 * getHTMLFromBundleIds. That method writes one block per app into a temporary file and advances
 * the shared _pcb progress callback. If no candidate yields identifiers, the disabled page is
 * returned instead.
 */
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

public class InstalledAppSummary extends ScavengerHTMLSummary {

	/**
	 * isEnabled is set only when at least one candidate plist is found on disk; otherwise it keeps
	 * its inherited value.
	 */
	public InstalledAppSummary(MBDB useless, File backupFolder) {
		ArrayList<File> possible = getFilesToUse(backupFolder);
		if (possible.size() > 0) {
			isEnabled = true;
		}
	}
	
	@Override
	public String getTitle() {
		return "Installed App Information";
	}

	@Override
	public boolean requiresEncryption() {
		return false;
	}

	@Override
	public String getDefaultSaveName() {
		return "appsummary.html";
	}

	@Override
	public String getLoadingMessage() {
		return "Looking up App Descriptions on App Store";
	}

	@Override
	public String getImageName() {
		return "search.png";
	}

	@Override
	public boolean supportsLoadingBar() {
		return true;
	}
	
	public File getHTMLFromBundleIds(String[] bundleIDs, boolean trial) {
		try {
			_pcb.resetProgress();
			File htmlTempFile = File.createTempFile("apps", ".html");
			htmlTempFile.deleteOnExit();
			BufferedWriter htmlWriter = this.makeWriterAndBootstrapHeader(htmlTempFile, "Decipher Backup Browser Installed App Summary");

			htmlWriter.write("<br/><br/>");
			
			// The maximum is the number of identifiers, matching the one increment made per loop
			// pass.
			_pcb.setMax(bundleIDs.length);
			_pcb.resetProgress();

			for (int i=0; i<bundleIDs.length; i++) {
				String bid = bundleIDs[i];
				iTunesTools.AppInfo appInfo = iTunesTools.getAppInfo(bid, null, false, true);
				if (appInfo == null) {
					// A failed lookup still produces an entry: the heading shows the error text
					// and no icon is drawn.
					appInfo = new iTunesTools.AppInfo("Error Loading App Info", null, bid);
				}
				
				htmlWriter.write("<div>");
				htmlWriter.write("<h4 class=\"list-group-item-heading\">");
				if (appInfo.appIconUrl != null) {
					htmlWriter.write("<img src=\"");
					htmlWriter.write(StringEscapeUtils.escapeHtml4(appInfo.appIconUrl));
					htmlWriter.write("\" class='img-rounded' width='32' height='32'/>&nbsp;");
				}
				
				// The name is HTML-escaped and then ECMAScript-escaped. When the name is missing,
				// the bundle ID is shown, escaped for HTML only.
				if (appInfo.appName != null)
					htmlWriter.write(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(appInfo.appName)));
				else
					htmlWriter.write(StringEscapeUtils.escapeHtml4(bid));
				
				htmlWriter.write("</h4>");
				if (appInfo.description != null) {
					htmlWriter.write("<div class='well'>");
					htmlWriter.write("<p class=\"list-group-item-text\">");
					String stuff = StringEscapeUtils.escapeHtml4(appInfo.description);
					// The newline replacement runs after escaping, so the inserted br tags are not
					// themselves escaped.
					stuff = stuff.replaceAll("\n", "<br>");
					htmlWriter.write(stuff);
					htmlWriter.write("</div>");
				}
				
				htmlWriter.write("</div>");
				
				_pcb.incrementProgress(1);
				// The text shows the 0-based index, so with 5 IDs the first pass reads [0/5].
				if (_pcb instanceof TextProgressCallback) {
					((TextProgressCallback)_pcb).setText("Looking up App Descriptions on App Store... [" + i + "/" + bundleIDs.length + "]");
				}
			}
			
			this.closeBootstrapHeadersAndWriter(htmlWriter);
			return htmlTempFile;
		}
		catch (Exception e) {
			// Any failure, such as creating the temp file or writing to it, is rethrown unchecked.
			// getHTMLForSummary catches it and moves to the next candidate.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
		ArrayList<File> possible = getFilesToUse(backupFolder);
		
		for (File f : possible) {
			// first try to parse the Info.plist
			try {
				// A root that is not a dictionary makes this cast throw, which skips the file.
				NSDictionary plistContents = (NSDictionary)PropertyListParser.parse(f);
				NSArray installedApps = (NSArray)plistContents.objectForKey("Installed Applications");
				if (installedApps != null) {
					// Null entries become empty strings, so the array keeps one slot per entry of
					// the plist array.
					String[] bids = new String[(int)installedApps.count()];
					for (int i = 0; i < installedApps.count(); i++) {
						Object o = installedApps.objectAtIndex(i);
						if (o != null) {
							String s = o.toString();
							bids[i] = s;
						} else {
							bids[i] = "";
						}
					}
					// Within one file, the Installed Applications array takes precedence over the
					// Applications dictionary.
					return getHTMLFromBundleIds(bids, trial);
				}
				// maybe it's a Manifest.plist?
				NSDictionary manifestVersion = (NSDictionary)plistContents.objectForKey("Applications");
				if (manifestVersion == null)
					continue;
				
				Set<String> keys = manifestVersion.keySet();
				if (keys == null)
					continue;
				
				// Only the keys of the Applications dictionary are used as bundle IDs.
				return getHTMLFromBundleIds(keys.toArray(new String[0]), trial);
			}
			catch (Exception e) {
				// Parse or lookup failures are printed, and the loop goes on to the next
				// candidate.
				e.printStackTrace();
			}
		}

		return getHTMLForDisabled();
	}
	
	/**
	 * Only existing files are returned, in this order: Snapshot/Info.plist, Info.plist,
	 * Snapshot/Manifest.plist, Manifest.plist.
	 */
	private static ArrayList<File> getFilesToUse(File backupFolder) {
		ArrayList<File> retVal = new ArrayList<File>();
		File snapshot = new File(backupFolder, "Snapshot");
		File infoSnap = new File(snapshot, "Info.plist");
		if (infoSnap.exists())
			retVal.add(infoSnap);
		
		File info = new File(backupFolder, "Info.plist");
		if (info.exists())
			retVal.add(info);
		
		File mSnap = new File(snapshot, "Manifest.plist");
		if (mSnap.exists())
			retVal.add(mSnap);
		
		File man = new File(backupFolder, "Manifest.plist");
		if (man.exists())
			retVal.add(man);
		
		return retVal;
	}
}
