import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

public class VoiceMemoData extends ScavengerHTMLSummary
{
	/**
	 * Looked up in the record index first, then by a raw folder search; the -wal record may be
	 * null.
	 */
	private MBDB.Record voiceMemoDB;
	private MBDB.Record voiceMemoDB_wal;
	/**
	 * A private MBDB used only as a list of audio records under Media/Recordings/; it stays null
	 * without a record index, and the unreferenced-files section is then empty.
	 */
	private MBDB voiceMemos;
	private ScavengerFileFilter fileFilter = null;
	
	public static final String VMEMO_DB_PATH = "Media/Recordings/Recordings.db";
	public static final String VMEMO_CLOUD_DB_PATH = "Media/Recordings/CloudRecordings.db";
	public static final String VMEMO_MANIFEST = "Media/Recordings/AssetManifest.plist";
	

	
	public VoiceMemoData(HashRecordList hmbdb, File backupFolder, ScavengerFileFilter scavFileFilter)
	{
		if (hmbdb != null)
		{
			voiceMemoDB = hmbdb.findRecord("MediaDomain", VMEMO_DB_PATH);
			voiceMemoDB_wal = hmbdb.findRecord("MediaDomain", VMEMO_DB_PATH + "-wal");
		}
		if (voiceMemoDB == null)
		{
			voiceMemoDB = searchRawFiles(backupFolder, "MediaDomain", VMEMO_DB_PATH);
			voiceMemoDB_wal = searchRawFiles(backupFolder, "MediaDomain", VMEMO_DB_PATH + "-wal");
		}
		
		fileFilter = scavFileFilter;
		
		// Enabled only if the database record exists and its file is present in the backup folder.
		isEnabled = (voiceMemoDB != null && new File(backupFolder, voiceMemoDB.backupLocation()).exists());
	
		if (isEnabled && hmbdb != null)
		{
			voiceMemos = new MBDB();
			ArrayList<MBDB.Record> vmFiles = voiceMemos.getRecordList();
			
			for(MBDB.Record r: hmbdb.getIterableDomainRecords("MediaDomain"))
			{
				if (r.path != null && r.path.startsWith("Media/Recordings/") && Util.isAudio(r.path))
					vmFiles.add(r);
			}			
		}
	}
	
	
	@Override
	public String getTitle() 
	{
		return "Voice Memos";
	}

	@Override
	public String getImageName() 
	{
		return "voicememos.png";
	}

	@Override
	public String getLoadingTitle() 
	{
		return "Accessing Voice Memos";
	}

	@Override
	public String getLoadingMessage() 
	{
		return "Reading voice memos...";
	}

	
	@Override
	public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException 
	{
		File htmlTempFile = File.createTempFile("voice_memos", ".html");
		htmlTempFile.deleteOnExit();
		return generateHTML(htmlTempFile, false, keybag, trial, backupFolder, actualUDID);
	}
	
	
	public File generateHTML(File htmlTempFile, boolean forSave, Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException 
	{
		try
		{
			// limit is how many recordings trial mode shows; total counts every row, shown or
			// hidden, for the trial footer.
			int limit=3;
			int total=0;
						
			BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Decipher Backup Browser Voice Memos");
		
			ArrayList<MBDB.Record> allRecordings = new ArrayList<MBDB.Record>();

			// A working copy, so the removals below leave voiceMemos untouched.
			if (voiceMemos != null)
				allRecordings.addAll(voiceMemos.getRecordList());
	
			Connection voiceMemoConn = SqliteJDBC.connectToDB(voiceMemoDB, voiceMemoDB_wal, backupFolder, keybag);
			if (voiceMemoConn != null)
			{
				DateFormat formatter = getShortDateFormatter();
				
				Statement stmt = voiceMemoConn.createStatement();
	
				ResultSet recordingInfo = stmt.executeQuery("SELECT ZCUSTOMLABEL, ZPATH, ZDURATION, ZDATE from ZRECORDING order by ZDATE desc");
								
				// Closes a div before the full-width list, and a container div is reopened after
				// the loop.
				htmlWriter.write("</div>");
				htmlWriter.write("<div class=\"list-group\">");

				while (recordingInfo.next()) 
				{
					total++;

					if (trial && total > limit)
						continue; // counted for the trial footer
					
					String path = recordingInfo.getString(2);					
					MBDB.Record recordingRecord = null;
					
					// ZPATH may hold a longer path, so only the part from Media/Recordings/ onward
					// is kept: /var/x/Media/Recordings/a.m4a becomes Media/Recordings/a.m4a. A
					// path without that segment leaves recordingRecord null.
					int recordingsIndex = path.indexOf("Media/Recordings/");
					if (recordingsIndex >= 0)
					{
						path = path.substring(recordingsIndex);
						// A matched file is removed from allRecordings so it is not listed again
						// as unreferenced.
						recordingRecord = voiceMemos != null ? voiceMemos.findRecord("MediaDomain", path) : null;

						if (recordingRecord != null)
							allRecordings.remove(recordingRecord);
						else
						{
							// A file absent from the index gets a record built from voiceMemoDB
							// with its domain and path replaced, so backupLocation can still be
							// computed.
							recordingRecord = voiceMemoDB.dummyRecordCopy();
							recordingRecord.domain = "MediaDomain";
							recordingRecord.path = path;
						}
						
						File realFile = new File(backupFolder, recordingRecord.backupLocation());
						// A record whose file is absent from the backup is treated as having no
						// audio.
						if (!realFile.exists())
							recordingRecord = null;
					}
											
					String label = recordingInfo.getString(1);
					long duration = recordingInfo.getLong(3);
					long date = recordingInfo.getLong(4);
					
					htmlWriter.write("<li class=\"list-group-item\">");
					
					if (label != null)
					{
						htmlWriter.write("<h4>");
						htmlWriter.write(escapeHtml(label));
						htmlWriter.write("</h4>");
					}				
					
					htmlWriter.write("<p>");
					// The normalized timestamp is in seconds and is scaled by 1000L to
					// milliseconds for Date.
					htmlWriter.write(formatter.format(new Date(PDB.normalizedTimestamp(date) * 1000L)));
					htmlWriter.write("</p>");
					
					htmlWriter.write("<p>");
					htmlWriter.write(CallHistorySummary.convertSecondsToWords(duration));
					htmlWriter.write("</p>");
				
					writeHTMLForRecording(htmlWriter, backupFolder, recordingRecord, keybag, forSave, htmlTempFile);
					
					htmlWriter.write("</li>");
				}				
				
				htmlWriter.write("</div>");
				htmlWriter.write("<div class=\"container\">");

			}
			
			// Whatever remains matched no database row.
			if (allRecordings.size() > 0)
			{
				htmlWriter.write("<h2>Audio Files Not Found in VoiceMemo App Database</h2>");
				htmlWriter.write("<div>");
				
				for(MBDB.Record memo: allRecordings)
				{
					htmlWriter.write("<li class=\"list-group-item\">");
					htmlWriter.write("<h4>");
					htmlWriter.write(escapeHtml(FilenameUtils.getName(memo.path)));
					htmlWriter.write("</h4>");										
					
					writeHTMLForRecording(htmlWriter, backupFolder, memo, keybag, forSave, htmlTempFile);
				}
				
				htmlWriter.write("</div>");
			}
	
	    	// When trial is set, reports how many of the total recordings lay beyond limit.
	    	writeTrialFooter(htmlWriter, limit, "voice memos", total, actualUDID, trial, false, "voicememos");
			closeBootstrapHeadersAndWriter(htmlWriter);

			return htmlTempFile;
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	
	@Override
	public String getDefaultSaveName() 
	{
		return "voice_memos";
	}

	
	@Override
	public boolean doCustomSave(String newLocation, Keybag keybag, boolean trial, File backupFolder, String actualUDID) 
	{
		try
		{
			// newLocation is treated as a directory, and both the page and the decrypted audio
			// copies are written into it.
			File dir = new File(newLocation);			
			dir.mkdirs();
			
			File newIndex = new File(dir,"Voice Memo List.html");
			generateHTML(newIndex, true, keybag, trial, backupFolder, actualUDID);
			
			return true;
		}
		catch (Exception e) 
		{
    		throw new RuntimeException(e);
		} 
	}
	
	
	private static String escapeHtml(String s)
	{
		if (s == null)
			return null;

		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray())
		{
			switch (c)
			{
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
	 * A null record prints a not-found note. The in-app view writes a link carrying the
	 * URL-encoded domain and path; a save decrypts the file beside the HTML under its original
	 * file name and embeds it.
	 */
	private void writeHTMLForRecording(BufferedWriter htmlWriter, File backupFolder, MBDB.Record recordingRecord, Keybag keybag, boolean forSave, File htmlTempFile)  throws Exception 
	{
		if (recordingRecord != null)
		{
			if (!forSave)
			{
				String urlDomain = URLEncoder.encode(recordingRecord.domain);
				String urlPath = URLEncoder.encode(recordingRecord.path);
				
				htmlWriter.write("<a href=\"vmemo://");
				htmlWriter.write(urlDomain);
				htmlWriter.write("/");
				htmlWriter.write(urlPath);
				htmlWriter.write("\" class=\"btn btn-lg btn-success\">Click here to play voice memo.</a>");
			}
			else
			{
				htmlWriter.write("<audio controls> <source src=\"");
				File realFile;
				
				if (!forSave)
					realFile = new File(backupFolder, recordingRecord.backupLocation());
				else
				{
					// decrypt a copy next to the saved HTML so the page can play it
					realFile = new File(htmlTempFile.getParent(), FilenameUtils.getName(recordingRecord.path));
					File originalFile = new File(backupFolder, recordingRecord.backupLocation());
					EncryptionReader.decryptFile(originalFile, recordingRecord, keybag, realFile);
				}
															
				htmlWriter.write(Util.imgSrcUrl(realFile.getAbsolutePath()));
				htmlWriter.write("\" type=\"audio/mpeg\">");
				htmlWriter.write("Your browser does not support the audio tag.");
				
				htmlWriter.write("<a href=\"");
				htmlWriter.write(Util.imgSrcUrl(realFile.getAbsolutePath()));
				htmlWriter.write("\" class=\"btn btn-lg btn-normal\">Click here to open the voice memo.</a>");
				
				htmlWriter.write("</audio>");
			}
		}
		else
			htmlWriter.write("<p>No audio file found in backup for this recording.</p>");
	}
}
