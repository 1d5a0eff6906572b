import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Summarizes the location of the current backup folder.
 *
 */
public class BackupPathSummary extends ScavengerHTMLSummary
{
	/**
	 * The arguments are not used; the constructor only marks the summary as enabled.
	 */
	public BackupPathSummary(MBDB mbdb2, File backupFolder)
	{
		isEnabled = true;
	}
	public String getTitle()				{return "Backup Folder Path";}
	public String getImageName() 			{return "search.png";}
	public String getLoadingTitle() 		{return "Looking up Backup Location";}
	public String getLoadingMessage()		{return "Please Wait...";}
	public String getDefaultSaveName() {return "backup_loc.html";}
	public boolean requiresEncryption() 	{return false;}

	@Override
	public File getHTMLForSummary(Keybag keybag, boolean isTrial, File backupFolder, String actualUDID) throws IOException
	{
		try
		{
			// The temp file is deleted when the JVM exits, so the returned File stays readable
			// only until then.
			File htmlTempFile = File.createTempFile("backup_loc", ".html");
			htmlTempFile.deleteOnExit();
			BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Decipher Backup Browser Backup Location");
		
			htmlWriter.write("<br/><br/>");
			htmlWriter.write("This backup is the folder<br/>\"");
			// Only the folder name is escaped, and with JavaScript escaping; the absolute path is
			// written into the text and the link as it is.
			htmlWriter.write(StringEscapeUtils.escapeEcmaScript(backupFolder.getName()));
			htmlWriter.write("\"<br/><br/>The full folder location is:<br/>\"");
			htmlWriter.write(backupFolder.getAbsolutePath());
			htmlWriter.write("\"<br/><center><a href=\"display://");
			htmlWriter.write(backupFolder.getAbsolutePath());
			htmlWriter.write("\" class='btn btn-default'>Open This Folder</a></center>");
			closeBootstrapHeadersAndWriter(htmlWriter);
			
			return htmlTempFile;
		}
		catch(Exception e)
		{throw new RuntimeException(e);}
		
	}
}
