/*
 * Produces an HTML page that lists the titles and authors of PDF entries in a library database
 * found in a backup folder. The constructor finds the database record through mbdb and enables the
 * summary only when the record's file exists in the backup. getHTMLForSummary then opens that
 * record through SqliteJDBC with the keybag, queries the PDF collection and writes each entry as a
 * list item into a temp HTML file. The getters supply fixed titles, an icon and a file name for
 * the surrounding summary framework.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.lang3.StringEscapeUtils;

public class iBooksPDFListSummary extends ScavengerHTMLSummary {

	/**
	 * Stays null when mbdb has no such record, and then the summary stays disabled.
	 */
	private MBDB.Record libraryDB = null;
	
	public iBooksPDFListSummary(MBDB mbdb, File backupFolder) {
		libraryDB = mbdb.findRecord("AppDomain-com.apple.iBooks", "Documents/BKLibrary/BKLibrary-1-091020131601.sqlite");
		// The summary is enabled only if the record exists and its backup file is present;
		// getHTMLForSummary passes libraryDB to the connection without its own check.
		isEnabled = (libraryDB!=null && (new File(backupFolder, libraryDB.backupLocation()).exists()));
	}
		
	@Override
	public String getTitle() {
		return "iBooks PDF List";
	}
	
	@Override
	public String getImageName() {
		return "gear32.png";
	}
	
	@Override
	public String getLoadingTitle() {
		return "Accessing PDF List";
	}
	
	@Override
	public String getLoadingMessage() {
		return "Reading iBooks Collection List...";
	}
	
	@Override
	public String getDefaultSaveName() {
		return "ibook_pdf_list.html";
	}
	
	@Override
	public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
		
		try {
			File htmlTempFile = File.createTempFile("ibookpdf", ".html");
			htmlTempFile.deleteOnExit();
			BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "iBooks PDF List");
			
			htmlWriter.write("<br/><br/>");
			
			// When no connection is returned, the page is still produced, with its header and
			// footer but no list.
			Connection conn = SqliteJDBC.connectToDB(libraryDB, null, backupFolder, keybag);
			if (conn!=null) {
				htmlWriter.write("<div><p class='lead'>PDFs from iBooks are not stored in the backup, but here is a list of the pdf filenames, which may help reconstruct your library!</p></div>");
				// Selects only the assets whose collection id is the PDF collection.
				PreparedStatement stmt = conn.prepareStatement("select ZTITLE, ZAUTHOR from ZBKLIBRARYASSET WHERE ZCOLLECTIONID=\"Pdfs_Collection_ID\"");
				ResultSet pdfs = stmt.executeQuery();
				
				htmlWriter.write("<ul>");
				
				while (pdfs.next()) {
					String title = SqliteJDBC.getEmojiSafeString(pdfs, 1);
					String author = SqliteJDBC.getEmojiSafeString(pdfs, 2);
					
					// Rows without a title are skipped. The author appears in small text only when
					// present, and both values are HTML-escaped before writing.
					if (title!=null) {
						htmlWriter.write("<li>");
						htmlWriter.write(StringEscapeUtils.escapeHtml4(title));
						if (author!=null) {
							htmlWriter.write(" <small>");
							htmlWriter.write(StringEscapeUtils.escapeHtml4(author));
							htmlWriter.write("</small>");
						}
						htmlWriter.write("</li>");
					}
				}
				
				pdfs.close();
				stmt.close();
				conn.close();
			}
			
			closeBootstrapHeadersAndWriter(htmlWriter);
			return htmlTempFile;
		}
		catch (Exception e) {
			// Any failure, SQL errors included, is rethrown as a RuntimeException.
			throw new RuntimeException(e);
		}
		
		
	}

}
