/*
 * Builds an HTML page listing Messages drafts from a backup. The constructor collects the
 * HomeDomain records whose path starts with Library/SMS/Drafts and ends in .plist, and enables the
 * summary only when at least one matches. getHTMLForSummary then parses each collected plist
 * through EncryptionReader with the keybag and writes one section per draft. writeForKey writes
 * the text fields that the draft dictionary holds.
 */
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class SMSDraftsSummary extends ScavengerHTMLSummary
{
	/**
	 * Stays null when the constructor got no record list; isEnabled is then false.
	 */
	private ArrayList<MBDB.Record> smsDraftsRecords;
	
	public SMSDraftsSummary(HashRecordList hmbdb, File backupFolder)
	{
		isEnabled = false;
		if(hmbdb != null)
		{
			smsDraftsRecords = new ArrayList<MBDB.Record>();
			for(MBDB.Record r : hmbdb.getIterableDomainRecords("HomeDomain"))
			{
				if(r.path != null && r.path.startsWith("Library/SMS/Drafts") && r.path.endsWith(".plist"))
					smsDraftsRecords.add(r);
			}
			isEnabled = smsDraftsRecords.size() > 0;
		}
	}

	@Override
	public String getTitle()
	{
		return "Messages App Drafts";
	}

	@Override
	public String getImageName()
	{
		return "messages.png";
	}

	@Override
	public String getLoadingTitle()
	{
		return "Accessing Drafts";
	}

	@Override
	public String getLoadingMessage()
	{
		return "Reading Drafts...";
	}

	@Override
	public String getDefaultSaveName()
	{
		return "msg_drafts.html";
	}

	@Override
	public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException
	{
		try 
		{
			File htmlTempFile = File.createTempFile("drafts", ".html");
			htmlTempFile.deleteOnExit();
			BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Acme Archive Viewer Messages Drafts");
			
			htmlWriter.write("<br/><br/>");
			
			for(MBDB.Record r : smsDraftsRecords)
			{
				htmlWriter.write("<div><h3>");
				// The heading is the name of the folder holding the plist, without extension: for
				// Library/SMS/Drafts/abc/composition.plist, getPathNoEndSeparator gives
				// Library/SMS/Drafts/abc and getBaseName gives abc.
				htmlWriter.write(StringEscapeUtils.escapeHtml4(FilenameUtils.getBaseName(FilenameUtils.getPathNoEndSeparator(r.path))));
				htmlWriter.write("</h3>");
				
				NSObject nso = EncryptionReader.parsePlist(keybag, backupFolder, r);
				// A null parse result and a non-dictionary root each get a placeholder line, so
				// every draft still has its own section.
				if(nso == null)
					htmlWriter.write("Draft with no info");
				else if(!(nso instanceof NSDictionary))
					htmlWriter.write("Draft with unexpected format");
				else
				{
					NSDictionary draft = (NSDictionary) nso;
					// Each of the three keys is written only if present, so a draft may show one,
					// several or none of them.
					writeForKey(htmlWriter, draft, "text");
					writeForKey(htmlWriter, draft, "textString");
					writeForKey(htmlWriter, draft, "markupString");
				}
				
				htmlWriter.write("</div>");
				htmlWriter.write("<hr style=\"border-style:solid; border-color:darkgray\"/>");
			}
			
			closeBootstrapHeadersAndWriter(htmlWriter);
			return htmlTempFile;
		}
		catch (Exception e)
		{
			// Every failure, I/O included, is rethrown unchecked, so callers get a
			// RuntimeException rather than the declared IOException.
			throw new RuntimeException(e);
		}
	}
	/**
	 * Writes one paragraph labelled with the key, only when the key exists. NSData values are read
	 * as a keyed archive and the string under NSString is shown; if that decoding throws, the
	 * paragraph keeps only its label. Other values are written through toString and HTML-escaped.
	 */
	private static void writeForKey(BufferedWriter htmlWriter, NSDictionary draft, String key) throws IOException
	{
		NSObject o = draft.objectForKey(key);
		if(o != null)
		{
			htmlWriter.write("<p>");
			htmlWriter.write(key);
			htmlWriter.write(": ");
			
			if(o instanceof NSData)
			{
				NSData d = (NSData)o;
				try
				{
					KeyedArchiveReader.ArchivedObject kyo = (KeyedArchiveReader.ArchivedObject)KeyedArchiveReader.readArchive(d.bytes());
					htmlWriter.write(StringEscapeUtils.escapeHtml4(kyo.stringForKey("NSString")));
				}
				catch(Exception ex)
				{}
			}
			else
				htmlWriter.write(StringEscapeUtils.escapeHtml4(o.toString()));
	
			htmlWriter.write("</p>");
		}
		
	}
}
