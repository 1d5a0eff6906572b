import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A summary shown as an HTML page (Bootstrap 3 styled) in the browser pane.
 */
public abstract class ScavengerHTMLSummary extends ScavengerSummary
{
	// inlined in every page: pages are temp files that also get saved into the user's folders
	private static final String BOOTSTRAP_CSS = readResource("res/bootstrap.min.css");
	private static final String JQUERY_JS = readResource("res/jquery.min.js");

	/** the text of a classpath resource, or null when it is absent */
	private static String readResource(String path)
	{
		try (InputStream in = ScavengerHTMLSummary.class.getResourceAsStream(path)) {
			return in == null ? null : IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/** @return a temp HTML file with the summary's page */
	public abstract File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException;

	/** Opens file for writing and writes the page head, the body and an open container div. */
	public BufferedWriter makeWriterAndBootstrapHeader(File file, String title) throws IOException
	{
		BufferedWriter htmlWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
		htmlWriter.write("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\"><title>");
		htmlWriter.write(StringEscapeUtils.escapeHtml4(title));
		htmlWriter.write("</title>\n");
		if (BOOTSTRAP_CSS != null)
			htmlWriter.write("<style>" + BOOTSTRAP_CSS + "</style>\n");
		if (JQUERY_JS != null)
			htmlWriter.write("<script>" + JQUERY_JS.replace("</script", "<\\/script") + "</script>\n");
		htmlWriter.write("</head><body><div class=\"container\">\n");
		return htmlWriter;
	}

	/** Closes the container, the page and the writer. */
	public void closeBootstrapHeadersAndWriter(BufferedWriter htmlWriter) throws IOException
	{
		closeBootstrapHeadersLeaveOpen(htmlWriter);
		htmlWriter.write("</body></html>");
		htmlWriter.close();
	}

	/** Closes only the container: the caller adds scripts, then ends the page and closes the writer. */
	public void closeBootstrapHeadersLeaveOpen(BufferedWriter htmlWriter) throws IOException
	{
		htmlWriter.write("</div>\n");
	}

	/**
	 * In a trial showing only limit of total items, says so with a link to activate
	 * (upgrade://udid in the program, the purchase page in saved files).
	 */
	public void writeTrialFooter(BufferedWriter htmlWriter, int limit, String noun, int total, String actualUDID, boolean trial, boolean forSave, String tag) throws IOException
	{
		if (!trial || total <= limit)
			return;
		htmlWriter.write("<div class=\"alert alert-warning\" id=\"trial-" + tag + "\" style=\"clear:both;\">");
		if (forSave) {
			htmlWriter.write("<a href=\"" + Registration.getPurchaseUrl() + "\">");
		} else {
			htmlWriter.write("<a href=\"upgrade://" + actualUDID + "\">");
		}
		htmlWriter.write("Showing " + limit + " of " + total + " " + StringEscapeUtils.escapeHtml4(noun) + ". <b>");
		if (Registration.isPerDeviceTrial())
			htmlWriter.write("Click here to upgrade to the full version and view all of them!");
		else
			htmlWriter.write("Click here to activate this device and view all of them!");
		htmlWriter.write("</b></a></div>");
	}

	/** Explains that what is only kept in encrypted backups. */
	public static void writeNeedsEncryption(BufferedWriter htmlWriter, String what) throws IOException
	{
		htmlWriter.write("<div class=\"alert alert-info\"><b>");
		htmlWriter.write(StringEscapeUtils.escapeHtml4(what));
		htmlWriter.write("</b> is only saved in encrypted backups. To see it, turn on \"Encrypt local backup\" in iTunes or Finder, make a new backup of your device and open it here.</div>");
	}

	public static DateFormat getShortDateFormatter()
	{
		return Util.getDateFormatDateTimeShort();
	}

	/** A page with just a message. */
	private File getHTMLForMessage(String tempPrefix, String messageHTML) throws IOException
	{
		File htmlTempFile = File.createTempFile(tempPrefix, ".html");
		htmlTempFile.deleteOnExit();
		BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, getTitle());
		htmlWriter.write("<br/><div class=\"alert alert-warning\">" + messageHTML + "</div>");
		closeBootstrapHeadersAndWriter(htmlWriter);
		return htmlTempFile;
	}

	/** The page for a summary with nothing to show. */
	public File getHTMLForDisabled() throws IOException
	{
		return getHTMLForMessage("disabled", "No " + StringEscapeUtils.escapeHtml4(getTitle()) + " data was found in this backup.");
	}

	/** The page for a backup file the program may not read. */
	public File getHTMLForPermissions(String fileName) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Util.getProductName()).append(" is not allowed to read the file \"").append(StringEscapeUtils.escapeHtml4(fileName)).append("\" in this backup.");
		if (Util.IS_MAC)
			sb.append(" Apple requires you to grant access in your macOS System Preferences: go to Security &amp; Privacy &gt; Privacy, select \"Full Disk Access\" and add ").append(Util.getProductName()).append(" to the apps allowed full disk access.");
		else
			sb.append(" Please check that your user account can read the backup folder.");
		return getHTMLForMessage("permissions", sb.toString());
	}

	/** The page for a backup that was moved or deleted after it was loaded. */
	public File getHTMLForDissapeared(String backupPath) throws IOException
	{
		return getHTMLForMessage("disappeared", "The backup at \"" + StringEscapeUtils.escapeHtml4(backupPath) + "\" has been moved or deleted. Reconnect the drive it was on, or restart " + Util.getProductName() + " to read your backups again.");
	}
}
