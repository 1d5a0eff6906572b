/*
 * Collects the OneNote recent-note plist records from a backup and renders their preview snippets
 * into an HTML report. The constructor keeps only the records under RecentNotes/ that end in
 * .plist and can be found in the backup folder, and it enables the summary only if at least one of
 * them qualifies. getHTMLForSummary later parses each kept record with the keybag and writes one
 * div per note. Trial runs show at most three notes, but every note is still counted for the
 * footer. recentNoteFiles stays null when nothing matched, and getHTMLForSummary iterates it
 * without a null check, so it must only run on an enabled summary.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A summary of One Note data
 */
public class OneNoteSummary extends ScavengerHTMLSummary
{
    /**
     * Backup records of recent-note plists found on disk. The list is created on the first match,
     * so it stays null when nothing matches.
     */
    private ArrayList<MBDB.Record> recentNoteFiles;

    /**
     * Construct a One Note Summary
     * @param hmbdb HashRecordList map of the backup
     * @param backupFolder The folder of the backup
     */
    public OneNoteSummary( HashRecordList hmbdb, File backupFolder )
    {
        // A null or empty record list leaves the list null and isEnabled unchanged.
        if ( hmbdb == null || hmbdb.isEmpty() ) { return; }

        for ( MBDB.Record r : hmbdb.getIterableDomainRecords( "AppDomainGroup-group.com.microsoft.onenote" ) )
        {
            // "RecentNotes/abc.plist" qualifies, while "RecentNotes/abc.bin" or "Other/abc.plist"
            // do not.
            if ( r.path != null && r.path.startsWith( "RecentNotes/" ) && r.path.endsWith( ".plist" ) )
            {
                // Records whose file cannot be located in the backup folder are skipped, so
                // parsing is never attempted on absent data.
                File f = Util.findRecordInBackup( backupFolder, r );
                if ( f == null ) { continue; }
                if ( recentNoteFiles == null ) { recentNoteFiles = new ArrayList<>(); }
                recentNoteFiles.add( r );
            }
        }

        if ( recentNoteFiles != null && recentNoteFiles.size() > 0 ) { isEnabled = true; }
    }

    public String getTitle()
    {
        return "One Note Recent Notes";
    }

    public String getImageName()
    {
        return "notes.png";
    }

    public String getLoadingTitle()
    {
        return "Loadign One Note";
    }

    public String getLoadingMessage()
    {
        return "Reading One Note Recent Notes Data...";
    }

    public String getDefaultSaveName()
    {
        return "onenote.html";
    }

    public File getHTMLForSummary( Keybag keybag, boolean trial, File backupFolder, String actualUDID ) throws IOException
    {
        try
        {
            // Trial runs render at most this many notes. Notes past the limit are still counted
            // into total.
            int limit = 3;
            int total = 0;

            // Make a temporary file to write the HTML to
            File htmlTempFile = File.createTempFile( "onenote", ".html" );
            htmlTempFile.deleteOnExit();

            BufferedWriter htmlWriter = makeWriterAndBootstrapHeader( htmlTempFile, "Decipher Backup Browser One Note Data" );

            htmlWriter.write( "<br/><br/>" );

            for ( MBDB.Record r : recentNoteFiles )
            {
                total++;
                // total increments before the trial check, so the footer gets the full count; for
                // example, 5 notes in a trial shows 3 and reports a total of 5.
                if ( trial && total > limit ) { continue; }

                // A null result is reported as unreadable below, and a non-dictionary result as
                // unexpected contents.
                NSObject noteDict = EncryptionReader.parsePlist( keybag, backupFolder, r );

                String content;
                htmlWriter.write( "<div>" );
                // Failed notes show an error plus the record's modification date, so the user can
                // tell which file it was.
                if ( noteDict == null || ! (noteDict instanceof NSDictionary) )
                {
                    if ( noteDict == null )
                        htmlWriter.write( "Note file was not readable, or had unexpected file format." );
                    else
                        htmlWriter.write( "Unexpected note contents." );

                    htmlWriter.write( " Please contact us!" );
                    htmlWriter.write( "<p>Note file modification date in the backup is: " + r.getModificationDate() + "</p>");
                }

                else
                {
                    // Only the preview snippet is shown; the rest of the note dictionary is
                    // ignored, and a missing or non-string snippet gets a fallback message.
                    NSObject previewSnippet = ((NSDictionary) noteDict).objectForKey( "ONIRecentNotesRecentPagePreviewSnippet" );
                    if ( previewSnippet == null || ! (previewSnippet instanceof NSString) )
                        content = "Note preview not available, please contact us and let us know about this!";
                    else
                        content = previewSnippet.toString();

                    // The snippet text comes from the backup and may contain characters such as <
                    // or &, so it is escaped before being written into the HTML.
                    htmlWriter.write( StringEscapeUtils.escapeHtml4( content ) );
                }

                htmlWriter.write( "</div>" );
                htmlWriter.write( "<hr style=\"border-style:solid; border-color:darkgray\"/>" );
            }

            writeTrialFooter( htmlWriter, limit, "notes", total, actualUDID, trial, false, "one-note" );
            closeBootstrapHeadersAndWriter( htmlWriter );
            return htmlTempFile;
        }
        catch ( Exception e ) { throw new RuntimeException( e ); }
    }
}
