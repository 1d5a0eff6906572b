/*
 * Reads Instagram direct-message threads out of an iOS backup and renders each thread as an HTML
 * or PDF transcript. generateInstagramSummaries runs first. It reads the app's preferences plist
 * to find the logged-in username and user id, then opens the per-user SQLite database named after
 * that id. addDMSummariesFromDB then builds one summary per thread, holding the thread id, the
 * database record and two sender-pk maps built from the thread metadata. Later, generate reopens
 * that database and decodes each message's keyed archive into text, sender, timestamp and
 * attachment items. Each message goes to the HTML writer or the PDF writer.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One instance stands for one DM thread; every value it needs for rendering is fixed by the
 * constructor, and the date bounds come from setSaveParameters.
 */
public class InstagramDMSummary extends DecipherChatSummary
{
    /**
     * Backup domain under which both the preferences plist and the DM databases are looked up,
     * whether through the manifest or the raw-file search.
     */
    public static final String INSTAGRAM_DOMAIN = "AppDomain-com.burbn.instagram";
    /**
     * Directory inside the app domain that holds the DM database; the file name appended to it is
     * the user id plus ".db".
     */
    public static final String INSTAGRAM_DB_PREFIX = "Library/Application Support/DirectSQLiteDatabase/";
    /**
     * Path of the preferences plist that supplies the logged-in username and, through
     * getUserIDFromPrefs, the user id.
     */
    public static final String INSTAGRAM_PREFS = "Library/Preferences/com.burbn.instagram.plist";
    
    private String myDisplayName;
    /**
     * Value bound to the thread_id parameter when selecting this thread's rows from the messages
     * table.
     */
    private String myThreadID;
    /**
     * Backup record of the DM database, opened again through SqliteJDBC on every generate call.
     */
    private MBDB.Record myDBRecord;
    /**
     * Sender pk to username, covering current members and users who left, so that every sender in
     * the thread can be named.
     */
    private Map<String, String> myPkToUsername;
    /**
     * Sender pk to full name; a value may be null or empty, and generate then falls back to the
     * username.
     */
    private Map<String, String> myPkToFullname;

    
    /**
     * The two maps are stored by reference, so this summary and its builder share the same map
     * objects.
     */
    public InstagramDMSummary(String displayName, Map<String, String> pkToUsername, Map<String, String> pkToFullname, 
                              String threadID, DecipherChatFileFilter.SelfInfo selfInfo, MBDB.Record dbRecord)
    {
        super(displayName, displayName, null, selfInfo);
        
        myThreadID = threadID;
        myDBRecord = dbRecord;
        // Cleared after the super call so the summary carries no short contact id of its own.
        shortContactID = null;
        myPkToUsername = pkToUsername;
        myPkToFullname = pkToFullname;
        isEnabled = true;
    }
    
    @Override
    public String getImageName()
    {
        return "instagram.png";
    }
    
    @Override
    public String getLoadingMessage()
    {
        return "Formatting Instagram DM History...";
    }
    
    @Override
    public String getDefaultSaveNameApp()
    {
        return "InstaDM";
    }
    
    /**
     * The start and end bounds are stored through the Apple-seconds setter, because generate
     * compares them with the truncated server timestamp of each message.
     */
    @Override
    public void setSaveParameters(DecipherChatSummary.DCSaveType saveType, long start, long end)
    {
        setSaveParametersInAppleSeconds(saveType, start, end);
    }   
    
    /**
     * PDF export passes a null Writer together with the PDF save type; the switch in generate then
     * uses only dcWriter, so that pairing must hold.
     */
    @Override
    public void generateExport(DecipherChatWriter dcWriter, Keybag keybag, boolean trial, File backupFolder) throws Exception
    {
        generate(null, dcWriter, DecipherChatSummary.DCSaveType.PDF, backupFolder, keybag, 3, trial);
    }

    /**
     * Convenience overload with no HTML temp file and forSave set to true, for callers that do not
     * render into a temp HTML file.
     */
    public int generate(Writer theWriter, DecipherChatWriter dcWriter, DecipherChatSummary.DCSaveType saveType, File backupFolder, Keybag keybag, int limit, boolean isTrial) throws IOException
    {
        return generate(theWriter, dcWriter, saveType, backupFolder, keybag, limit, isTrial, null, true);
    }
    
    /**
     * Sets up the bootstrap writer, streams every message into it, and then appends the trial
     * footer before closing. If the backup has vanished, it returns the replacement page instead.
     */
    @Override
    public File generateHTML(File htmlTempFile, boolean forSave, Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException
    {        
        try 
        {
            // First we write out the file in BootstrapHTML5 format
            BufferedWriter htmlWriter = setupDecipherChatWriter(htmlTempFile, forSave);
            
            // Now do the actual HTML generation
            int limit = 3;
            // Passes a null DecipherChatWriter with the HTML save type, so only the Writer path in
            // generate's switch is taken; the returned total feeds the trial footer.
            int total = generate(htmlWriter, null, DCSaveType.HTML, backupFolder, keybag, 3, trial, htmlTempFile, forSave);
            
            // Write out the stuff at end
            writeTrialFooter(htmlWriter, limit, "Instagram DMs", total, actualUDID, trial, forSave, "wechat");
            // Must follow the footer, since it closes the document structure and the underlying
            // writer.
            closeBootstrapHeadersAndWriter(htmlWriter);
            
            return htmlTempFile;
        }
        catch (CrashReporter.BackupDeletedException bde)
        {
            // Reached when generate finds the database missing, because generate rethrows
            // BackupDeletedException unchanged instead of wrapping it.
            return getHTMLForDissapeared(backupFolder.getAbsolutePath());
        }
    }

    /**
     * Walks every row of this thread in query order and decodes its keyed archive. It pulls out
     * the text, timestamp, sender and attachment descriptions, then writes the message in the
     * requested format. It returns the count of rows in the date range, including trial rows that
     * were counted but not written.
     */
    public int generate(Writer theWriter, DecipherChatWriter dcWriter, DecipherChatSummary.DCSaveType saveType, File backupFolder, 
             Keybag keybag, int limit, boolean isTrial, File htmlTempFile, boolean forSave) throws IOException
    {
        try
        {
            // A null connection means the database file can no longer be opened from the backup,
            // and that is reported as a deleted backup.
            Connection conn = SqliteJDBC.connectToDB(myDBRecord, backupFolder, keybag);
            if (conn == null)
                throw new CrashReporter.BackupDeletedException();
                        
            // Only the archive blob is needed; it alone carries the content, metadata and
            // attachments of each message.
            PreparedStatement stmt = conn.prepareStatement("select archive from messages where thread_id = ?");
            stmt.setString(1, myThreadID);
            
            ResultSet messagesRS = stmt.executeQuery();
            int total = 0;
                        
            DateFormat shortFormatter = getShortDateFormatter();
            while (messagesRS.next())
            {
                total++;
                // In trial mode, rows past the limit are still counted so the footer can report
                // the full total, but they are not decoded or written. With limit 3 and 10 rows, 3
                // are written and the total is 10.
                if (isTrial && total > limit)
                {
                    continue;
                }
                byte[] archiveBytes = messagesRS.getBytes(1);
                // The archive is the keyed-archive object graph of one message; its content and
                // metadata sub-objects are looked up by their encoded type-and-name keys.
                KeyedArchiveReader.ArchivedObject archive = (KeyedArchiveReader.ArchivedObject)KeyedArchiveReader.readArchive(archiveBytes);
                System.out.println(archive);
                
                // get the contents of the message
                String message = null;
                // Content may be absent, for example on some non-text rows; message then stays
                // null and every attachment extraction below is skipped.
                KeyedArchiveReader.ArchivedObject contentObject = (KeyedArchiveReader.ArchivedObject)archive.objectForKey("IGDirectPublishedMessageContent*content");
                if (contentObject != null)
                    message = contentObject.stringForKey("NSString*string");

                // get metadata for the message (sender and timestamp)
                KeyedArchiveReader.ArchivedObject metadataObject = (KeyedArchiveReader.ArchivedObject)archive.objectForKey("IGDirectPublishedMessageMetadata*metadata");
                // Unlike content, metadata is read without a null check, so every message row is
                // expected to carry it.
                double nstime = metadataObject.nsdateLongForKey("NSDate*serverTimestamp");
                
                // skip messages outside the selected date range
                long datelong = (long)nstime;
                // A bound of zero or less means no lower limit; the timestamp is truncated to
                // whole seconds before the comparison.
                if (_dateRangeStart > 0)
                {
                    if (datelong < _dateRangeStart)
                    {
                        total--; // must decrement total figure because
                        // counting includes the messages we are not outputting
                        continue;
                    }
                }
                if (_dateRangeEnd > 0)
                {
                    if (datelong > _dateRangeEnd)
                    {
                        total--;
                        continue;
                    }
                }
                
                // Sender pk decides both the outgoing flag, by matching it to the user id taken
                // from the preferences, and the name looked up in the two maps.
                String senderPK = metadataObject.stringForKey("NSString*senderPk");
                boolean fromMe = senderPK.equals(selfInfo.id);
                String userName = myPkToUsername.get(senderPK);
                String fullName = myPkToFullname.get(senderPK);
                String displayName = userName;
                // A distinct full name is shown with the username in parentheses: full name "Ann
                // Lee" and username "ann" give "Ann Lee (ann)". A null full name, or one equal to
                // the username, leaves just the username, which may itself be null for an unknown
                // pk.
                if ((fullName != null) && (!fullName.equals(userName)))
                {
                    displayName = fullName + " (" + userName + ")";
                }
                            
                // Collects zero or more attachment descriptions in the order they are found; every
                // branch below only appends to it.
                List<LinkedMediaItem> linkedItems = new LinkedList<>();
                
                // Each kind of attachment below is checked independently, so one message can yield
                // several linked items.
                if (contentObject != null)
                {
                    // Now check the content object for media if there is any (ex. image attachment)
                    KeyedArchiveReader.ArchivedObject mediaObject = contentObject.maybeObjectForKey("IGDirectPublishedMessageMedia*media");
                    if (mediaObject != null)
                    {
                        // Permanent media can hold a photo and an audio clip; both are checked
                        // against the same object.
                        KeyedArchiveReader.ArchivedObject permMediaObject = mediaObject.maybeObjectForKey("IGDirectPublishedMessagePermanentMedia*permanentMedia");
                        if (permMediaObject != null)
                        {
                            KeyedArchiveReader.ArchivedObject photoObject = permMediaObject.maybeObjectForKey("IGPhoto*photo");
                            if (photoObject != null)
                            {
                                KeyedArchiveReader.ArchivedObject imageVersionArrayObj = photoObject.maybeObjectForKey("imageVersions");
                                if (imageVersionArrayObj != null)
                                {
                                    // The photo is stored in several sizes; the loop keeps the
                                    // widest as the full image and the narrowest remaining one as
                                    // the thumbnail.
                                    Object[] imageVersions = imageVersionArrayObj.archivedArrayGetObjects();
                                    String thumbUrl = null;
                                    String fullUrl = null;
                                    double fullWidth = 0;
                                    double fullHeight = 0;
                                    double thumbWidth = -1;
                                    double thumbHeight = -1;
                                    // Trace with widths 320, 1080, 640: 320 becomes full; 1080
                                    // pushes 320 down to thumbnail and becomes full; 640 is
                                    // neither wider than 1080 nor narrower than 320, so the result
                                    // is thumb 320 and full 1080.
                                    for (Object igimgUrlObj : imageVersions)
                                    {
                                        KeyedArchiveReader.ArchivedObject igImageURL = (KeyedArchiveReader.ArchivedObject)igimgUrlObj;
                                        double width = igImageURL.floatingForKey("width");
                                        double height = igImageURL.floatingForKey("height");
                                        // When a wider version replaces the current full one, the
                                        // old full version becomes the thumbnail, so no candidate
                                        // narrower than the new full image is lost.
                                        if (width > fullWidth)
                                        {
                                            if (fullUrl != null)
                                            {
                                                thumbUrl = fullUrl;
                                                thumbWidth = fullWidth;
                                                thumbHeight = fullHeight;
                                            }
                                            fullUrl = igImageURL.relativeUrlForKey("url");
                                            fullWidth = width;
                                            fullHeight = height;
                                        }
                                        else
                                        {
                                            // A thumbnail width of -1 marks "no thumbnail yet", so
                                            // the first non-widest version is always taken.
                                            if ((thumbWidth < 0) || (width < thumbWidth))
                                            {
                                                thumbUrl = igImageURL.relativeUrlForKey("url");
                                                thumbWidth = width;
                                                thumbHeight = height;                                            
                                            }
                                        }
                                    }
                                    
                                    // With a single size only the full address is set; thumbUrl
                                    // stays null and the thumbnail size is passed as -1 by -1.
                                    LinkedMediaItem linkedMediaItem = new LinkedMediaItem(thumbUrl, fullUrl, 
                                                 (int)thumbWidth, (int)thumbHeight, "Attachment");
                                    linkedItems.add(linkedMediaItem);                                                                             
                                }
                            }
                            
                            // Voice messages carry only a playback address, so they use the
                            // link-only item form with a fixed label.
                            KeyedArchiveReader.ArchivedObject audioObject = permMediaObject.maybeObjectForKey("IGDirectAudio*audio");
                            if (audioObject != null)
                            {
                                KeyedArchiveReader.ArchivedObject nestedAudioObject = audioObject.maybeObjectForKey("IGAudio*audio");
                                if (nestedAudioObject != null)
                                {
                                    String playBackUrl = nestedAudioObject.relativeUrlForKey("NSURL*playbackURL");
                                    if (playBackUrl != null)
                                    {
                                        LinkedMediaItem linkedMediaItem = new LinkedMediaItem(playBackUrl, "Audio Message");
                                        linkedItems.add(linkedMediaItem);
                                    }
                                }
                            }
                        }
                        
                                                
                        // GIFs and stickers sit directly on the media object, not under the
                        // permanent-media object.
                        KeyedArchiveReader.ArchivedObject gifModel = mediaObject.maybeObjectForKey("IGGiphyGIFModel*gif");
                        if (gifModel != null)
                        {
                            KeyedArchiveReader.ArchivedObject imageModelsDictObj = gifModel.maybeObjectForKey("NSDictionary<IGGiphyImageQualityKey *, IGGiphyImageModel *>*imageModels");
                            if (imageModelsDictObj != null)
                            {
                                // The image-model dictionary is keyed by numbers, and only the
                                // entry under key 1 is used for the link and the size.
                                KeyedArchiveReader.ArchivedObject gifyImageModel = (KeyedArchiveReader.ArchivedObject)imageModelsDictObj.archivedDictionaryObjectForKey(new NSNumber(1));
                                if (gifyImageModel != null)
                                {
                                    KeyedArchiveReader.ArchivedObject gifLink = gifyImageModel.maybeObjectForKey("IGGiphyGIFModelModeConfig*gifConfig");
                                    if (gifLink != null)
                                    {
                                        String fullUrl = gifLink.stringForKey("NSString*url");
                                        double width = gifyImageModel.floatingForKey("CGFloatwidth");
                                        double height = gifyImageModel.floatingForKey("CGFloatheight");
                                        if (fullUrl != null)
                                        {
                                            String identifier = gifModel.stringForKey("NSString*identifier");
                                            String thumbUrl = fullUrl;
                                            if (identifier != null)
                                            {
                                                // When an identifier is present, a thumbnail address
                                                // is built from that identifier and the integer
                                                // height; otherwise the full GIF address is reused
                                                // as the thumbnail.
                                                thumbUrl = "https://i.giphy.com/media/" + identifier + "/" + (int)height + ".gif";
                                            }
                                            
                                            LinkedMediaItem linkedMediaItem = new LinkedMediaItem(thumbUrl, fullUrl, 
                                                                                     (int)width, (int)height, "GIF/Sticker");
                                            linkedItems.add(linkedMediaItem);                                                                             
                                        }                                        
                                    }
                                }
                            }
                        }
                        
                        // Shared visual media yields a text-only item; its label defaults to
                        // "Shared visual media".
                        KeyedArchiveReader.ArchivedObject visualMediaInfo = mediaObject.maybeObjectForKey("IGDirectPublishedMessageVisualMediaInfo*visualMedia");
                        if (visualMediaInfo != null)
                        {
                            String description = "Shared visual media";
                            KeyedArchiveReader.ArchivedObject visualMedia = visualMediaInfo.maybeObjectForKey("IGDirectPublishedMessageVisualMedia*media");
                            if (visualMedia != null)
                            {
                                String subtype = visualMedia.stringForKey("codedSubtype");
                                if ((subtype != null) && subtype.startsWith("SUBTYPE_"))
                                {
                                    // Drops the 8-character prefix and lowercases the remainder,
                                    // so "SUBTYPE_PHOTO" becomes "Shared photo".
                                    description = "Shared " + subtype.substring(8).toLowerCase();
                                }
                            }
                            
                            linkedItems.add(new LinkedMediaItem(null, description));                                                                             
                        }
                    }
                    
                    // A shared attachment can carry a feed post, a story action, or neither; a
                    // generic item is added only in the last case.
                    KeyedArchiveReader.ArchivedObject sharedContent = contentObject.maybeObjectForKey("IGDirectPublishedMessageSharedAttachment*attachment");
                    if (sharedContent != null)
                    {
                        // Tracks whether either specific branch produced an item, so that the
                        // fallback after both checks adds a generic one only when neither did.
                        boolean linkedItemAdded = false;
                        KeyedArchiveReader.ArchivedObject feedItem = sharedContent.maybeObjectForKey("IGFeedItem*feedItem");
                        if (feedItem != null)
                        {
                            String text;
                            // The caption text of the post is used when it exists; otherwise a
                            // fixed label is used. The author's username is appended when known,
                            // for example "nice view - by user ann".
                            KeyedArchiveReader.ArchivedObject captionComment = feedItem.maybeObjectForKey("caption");
                            if (captionComment != null)
                                text = captionComment.stringForKey("text");
                            else
                                text = "Shared Instagram Content";
                            
                            KeyedArchiveReader.ArchivedObject userObject = feedItem.maybeObjectForKey("user");
                            if (userObject != null)
                            {
                                String username = userObject.stringForKey("userName");
                                if (username != null)
                                    text = text + " - by user " + username;
                            }
                            
                            LinkedMediaItem linkedMediaItem = new LinkedMediaItem(null, text);
                            linkedItems.add(linkedMediaItem);                                                                                                         
                            linkedItemAdded = true;
                        }
                        
                        // Story reactions and replies get fixed labels; any other subtype is
                        // appended after the default label.
                        KeyedArchiveReader.ArchivedObject sharedStory = sharedContent.maybeObjectForKey("IGDirectPublishedMessageSharedStoryAction*action");
                        if (sharedStory != null)
                        {
                            String description = "Shared Story Action";

                            String subtype = sharedStory.stringForKey("codedSubtype");
                            if (subtype != null)
                            {
                                if (subtype.equals("SUBTYPE_QUICK_REACTION"))
                                    description = "Shared Story Reaction";
                                else if (subtype.equals("SUBTYPE_REPLY"))
                                    description = "Shared Story Reply";
                                else
                                    description = description += ": " + subtype;
                            }
                            
                            // The story description takes its comment from the content object, not
                            // from the story action itself.
                            String comment = contentObject.stringForKey("NSString*comment");
                            if (comment != null)
                                description += " " + comment;
                            
                            LinkedMediaItem linkedMediaItem = new LinkedMediaItem(null, description);
                            linkedItems.add(linkedMediaItem);                                                                                                         
                            linkedItemAdded = true;
                        }
                        
                        // Ensures that a shared attachment of an unrecognised shape still shows up
                        // as one item in the transcript.
                        if (!linkedItemAdded)
                        {
                            LinkedMediaItem linkedMediaItem = new LinkedMediaItem(null, "Shared Instagram Content");
                            linkedItems.add(linkedMediaItem);                                                                                                                                     
                        }
                    }
                    
                    // The placeholder text is shown on its own item, in addition to anything found
                    // above.
                    String placeholderMessage = contentObject.stringForKey("NSString*placeholderMessage");
                    if (placeholderMessage != null)
                    {
                        LinkedMediaItem linkedMediaItem = new LinkedMediaItem(null, "Shared content: " + placeholderMessage);
                        linkedItems.add(linkedMediaItem);                                                                                                         
                    }
                    
                    // Thread activity rows, such as membership or name changes, become an
                    // "Action:" item; a missing title becomes "Unknown".
                    KeyedArchiveReader.ArchivedObject activityAnnouncement = contentObject.maybeObjectForKey("IGDirectThreadActivityAnnouncement*threadActivity");
                    if (activityAnnouncement != null)
                    {
                        String actionLogTitle = activityAnnouncement.stringForKey("NSString*actionLogTitle");
                        if (actionLogTitle == null)
                            actionLogTitle = "Unknown";
                        LinkedMediaItem linkedMediaItem = new LinkedMediaItem(null, "Action: " + actionLogTitle);
                        linkedItems.add(linkedMediaItem);                                                                                                
                    }
                    
                    // Link shares use the comment text as the label when there is one, and
                    // otherwise the link title.
                    KeyedArchiveReader.ArchivedObject linkContext = contentObject.maybeObjectForKey("IGDirectLinkContext*linkContext");
                    if (linkContext != null)
                    {
                        String linkTitle = linkContext.stringForKey("link_title");
                        String url = linkContext.relativeUrlForKey("link_url");
                        String comment = contentObject.stringForKey("NSString*commentText");
                        linkedItems.add(new LinkedMediaItem(url, comment == null ? linkTitle : comment));
                    }
                }
   
                
                
                
                // PDF output goes through dcWriter; every other save type goes through the
                // inherited HTML writer into theWriter, so the caller must supply the writer that
                // matches the save type.
                switch (saveType)
                {
                    case PDF:
                        dcWriter.writeDecipherChatMessage(shortFormatter, datelong, fromMe, displayName, selfInfo.name, selfInfo.id, null, 
                                                          message, null, linkedItems, backupFolder, keybag);
                        break;
                        
                    default:
                        writeDecipherChatMessage(theWriter, shortFormatter, datelong, fromMe, displayName, 
                                selfInfo.name, selfInfo.id, null, 
                                message, null, linkedItems, backupFolder, htmlTempFile, forSave, keybag);                                                                  
                        break;
                }
            }
            
            return total;
        }
        catch (CrashReporter.BackupDeletedException bde)
        {
            // Caught before the generic handlers so it reaches generateHTML unwrapped; placed
            // after them, it would be wrapped and the missing-backup page would never be shown.
            throw bde;
        }
        catch (SQLException e)
        {
            // SQL and every other failure are wrapped unchecked, so the caller sees them as
            // runtime errors.
            throw new RuntimeException(e);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

    }

    
    /**
     * Converts a numeric media id such as "130_5" into a short code, by writing the part before
     * the first underscore in base 64 over the 64-character alphabet below.
     */
    public static String getInstagramPostId(String mediaId)
    {
        String postId = "";
        try
        {
            // An id with no underscore makes indexOf return -1 and substring throw, and a
            // non-numeric prefix makes the parse throw; both land in the catch and return the
            // empty string.
            long id = Long.parseLong(mediaId.substring(0, mediaId.indexOf('_')));
            String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
            while(id > 0)
            {
                long remainder = id % 64;
                // The most significant digit ends up first because each new character is
                // prepended. For 130: remainder 2 gives "C" and id becomes 2; remainder 2 gives
                // "CC" and id becomes 0. An id of zero or less skips the loop and returns "".
                id = (id - remainder) / 64;
                postId = alphabet.charAt((int)remainder) + postId;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return postId;
    }
    
    /**
     * This will create a summary item for each Instagram DM thread in the backup
     * 
     * @param hmbdb map of records read from the Manifest.MBDB file.
     * @param backupFolder backup folder
     * @param keybag keybag that contains the decryption keys
     * @return array of DecipherChatSummary items
     */
    public static ArrayList<ScavengerSummary> generateInstagramSummaries(HashRecordList hmbdb, File backupFolder, Keybag keybag)
    {
        // Returns an empty list when the preferences, the user id or the database cannot be found;
        // only a thrown error escapes.
        ArrayList<ScavengerSummary> retVal = new ArrayList<>();
        
        try
        {
            // without a manifest, find the files by their hashed names as the WhatsApp chats do
            MBDB.Record prefRecord = (hmbdb != null) ? hmbdb.findRecord(INSTAGRAM_DOMAIN, INSTAGRAM_PREFS) : ScavengerSummary.searchRawFiles(backupFolder, INSTAGRAM_DOMAIN, INSTAGRAM_PREFS);
            if (prefRecord != null)
            {
                // The plist is decrypted with the keybag before parsing; its top level is expected
                // to be a dictionary.
                NSDictionary prefsDict = (NSDictionary)EncryptionReader.parsePlist(keybag, backupFolder, prefRecord);
                if (prefsDict != null)
                {
                    String username = null;
                    String userid = null;
                    // The username is optional: without it, the SelfInfo still gets the user id,
                    // with a null name.
                    NSObject lastLoggedInUsername = prefsDict.objectForKey("last-logged-in-username");  // or last-logged-in-account-dict
                    if (lastLoggedInUsername == null)
                    {
                        // fall back to the username stored in the account dictionary
                        try
                        {
                            // Any failure here, including a value that is not a dictionary, is
                            // swallowed, and the username simply stays null.
                            NSDictionary acctDict = (NSDictionary)prefsDict.objectForKey("last-logged-in-account-dict");
                            if (acctDict != null)
                            {
                                lastLoggedInUsername = acctDict.objectForKey("username");
                            }
                        }
                        catch (Exception e)
                        {
                            
                        }
                    }
                    if (lastLoggedInUsername != null)
                        username = lastLoggedInUsername.toString();
                    
                    // Without a user id nothing can be done: the database file name and the
                    // outgoing-message check both depend on it.
                    userid = getUserIDFromPrefs(prefsDict);
                    if (userid != null)
                    {
                        // This single SelfInfo is shared by every thread summary built from this
                        // database.
                        DecipherChatFileFilter.SelfInfo selfInfo = new DecipherChatFileFilter.SelfInfo(username, userid);
                        
                        // the DM database is named after the user id
                        MBDB.Record chatDatabase = (hmbdb != null) ? hmbdb.findRecord(INSTAGRAM_DOMAIN, INSTAGRAM_DB_PREFIX + userid + ".db") : ScavengerSummary.searchRawFiles(backupFolder, INSTAGRAM_DOMAIN, INSTAGRAM_DB_PREFIX + userid + ".db");
                        if (chatDatabase != null)
                        {
                            addDMSummariesFromDB(chatDatabase, retVal, backupFolder, keybag, selfInfo);
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // Any failure during discovery is rethrown unchecked and stops the whole scan; there
            // is no partial result.
            throw new RuntimeException(t);
        }
        
        return retVal;
    }

    
    /**
     * Builds one summary per row of the threads table and appends it to retVal. Each summary holds
     * the display name, the sender maps, the thread id, the shared SelfInfo and the database
     * record, and it opens nothing itself until generate runs.
     */
    private static void addDMSummariesFromDB(MBDB.Record chatDatabase, ArrayList<ScavengerSummary> retVal, File backupFolder, Keybag keybag, DecipherChatFileFilter.SelfInfo selfInfo)
    {
        try
        {
            Connection conn = SqliteJDBC.connectToDB(chatDatabase, backupFolder, keybag);
            if (conn == null)
                throw new CrashReporter.BackupDeletedException();
                        
            Statement stmt = conn.createStatement();
            // Only the thread id in column 1 and the metadata blob in column 4 are read from each
            // row.
            ResultSet threadsRS = stmt.executeQuery("SELECT thread_id, thread_id_v2, viewer_id, metadata, thread_messages_range, visual_message_info, row_id from threads");
            
            while (threadsRS.next())
            {
                String thread_id = threadsRS.getString(1);
                
                byte[] metadata = threadsRS.getBytes(4);
                // The metadata blob is a keyed archive that holds the user list, the group
                // settings and the list of users who left.
                KeyedArchiveReader.ArchivedObject metadataArchive = (KeyedArchiveReader.ArchivedObject)KeyedArchiveReader.readArchive(metadata);
                System.out.println(metadataArchive);

                KeyedArchiveReader.ArchivedObject usersArchive = (KeyedArchiveReader.ArchivedObject)metadataArchive.objectForKey("NSArray<IGUser *>*users");
                // The users array is read without a null check, so every thread row is expected to
                // list its current users.
                Object[] users = usersArchive.archivedArrayGetObjects();
                
                System.out.println("Users:");
                Map<String, String> pkToUsername = new TreeMap<>();
                Map<String, String> pkToFullname = new TreeMap<>();
                StringBuilder displayName = new StringBuilder();
                for (Object o : users)
                {
                    System.out.println(o);
                    KeyedArchiveReader.ArchivedObject userObj = (KeyedArchiveReader.ArchivedObject)o;
                    String actualName = userObj.stringForKey("fullName");
                    String username = userObj.stringForKey("userName");
                    // An empty or null full name falls back to the username, both for the thread
                    // title and for the later sender lookup in generate.
                    String nameForDisplay = actualName;
                    if ((nameForDisplay == null) || (nameForDisplay.length() == 0))
                    {
                        nameForDisplay = username;
                    }
                    
                    // Each name is followed by ", ". Users "Ann" and "bob" build "Ann, bob, ", and
                    // the trailing separator is cut off below.
                    displayName.append(nameForDisplay);
                    displayName.append(", ");
                    
                    // Entries are keyed by pk; if the same pk appears again, its later entry
                    // replaces the earlier one.
                    String pk = userObj.stringForKey("pk");
                    pkToUsername.put(pk, username);
                    pkToFullname.put(pk, actualName);
                }
                
                String disp = null;  // display name for the group
                
                // A custom group name, when set, takes precedence over the list of member names.
                KeyedArchiveReader.ArchivedObject groupThreadMetadata = metadataArchive.maybeObjectForKey("IGDirectThreadGroupMetadata*groupMetadata");
                if (groupThreadMetadata != null)
                {
                    String customName = groupThreadMetadata.stringForKey("NSString*customName");
                    if (customName != null)
                        disp = customName;
                }
                
                if (disp == null)
                {                
                    // Removes the final ", " when at least one name was appended; an empty member
                    // list leaves the empty string as the title.
                    if (displayName.length() > 2)
                        disp = displayName.substring(0, displayName.length() - 2);
                    else
                        disp = displayName.toString();
                }
                
                // also map the users who have left the thread, so their messages get names
                KeyedArchiveReader.ArchivedObject leftArchive = (KeyedArchiveReader.ArchivedObject)metadataArchive.objectForKey("NSArray<IGUser *>*leftUsers");
                // Users who left are added only to the sender maps, not to the title, so their old
                // messages still show names.
                if (leftArchive != null)
                {
                    Object[] leftUsers = leftArchive.archivedArrayGetObjects();
                    if (leftUsers != null)
                    {
                        for (Object o : leftUsers)
                        {                   
                            KeyedArchiveReader.ArchivedObject userObj = (KeyedArchiveReader.ArchivedObject)o;
                            String actualName = userObj.stringForKey("fullName");  
                            String username = userObj.stringForKey("userName");
                            
                            String pk = userObj.stringForKey("pk");
                            // This runs after the current users, so a pk present in both lists
                            // ends up with the entry from the left-users list.
                            pkToUsername.put(pk, username);
                            pkToFullname.put(pk, actualName);
                        }                        
                    }
                }
                
                // Every thread gets a summary, including one with no current members.
                retVal.add(new InstagramDMSummary(disp, pkToUsername, pkToFullname, thread_id, selfInfo, chatDatabase));
            }
            
            // Reached only when every row has been processed; on an exception, control jumps to
            // the catch blocks first.
            threadsRS.close();
            stmt.close();
            conn.close();
            
        }
        catch (SQLException yuck)
        {
            throw new RuntimeException(yuck);
        }
        catch (IOException alsoYuck)
        {
            throw new RuntimeException(alsoYuck);
        }
        catch (Throwable t)
        {
            throw new RuntimeException(t);
        }
    }
    
    
    /**
     * Makes a few different efforts to extract the user id from the preferences
     * @param prefsDict the app's preference's dictionary
     * @return the user id, or <code>null</code> if users id cannot be determined
     */
    private static String getUserIDFromPrefs(NSDictionary prefsDict)
    {
        // The user id is not stored under one fixed key, so try a few
        // options to pull it out of the preferences.
        NSObject obj = prefsDict.objectForKey("accessibilityColorUserPK");  // this is equal to the userid
        // A value under this key is returned directly, converted with toString.
        if (obj != null)
        {
            return obj.toString();
        }
        else
        {
            // Otherwise look for keys that end with the user id, such as
            // IGFBAccessTokenInformationKeyV..., time-spent-reminder-key-...,
            // qe-sync-last-fetch-time-... and qe-sync-boot...
            Set<String> keys = prefsDict.keySet();
            // The first matching key in the set's iteration order wins; if several keys carry
            // different suffixes, that order decides the result.
            for (String key : keys)
            {
                // take the part after the last dash, if there is anything after it
                if (key.startsWith("qe-sync-boot") || 
                    key.startsWith("qe-sync-last-fetch") ||
                    key.startsWith("time-spent-reminder-key"))
                {
                    int lastDashIndex = key.lastIndexOf('-');
                    // The suffix is everything after the last dash: "qe-sync-boot-12345" gives
                    // "12345". A key ending in a dash fails this check and is skipped.
                    if (lastDashIndex + 1 < key.length())
                    {
                        String candidate = key.substring(lastDashIndex + 1);
                        if (candidate.length() > 0)
                            return candidate;
                    }
                }
                if (key.startsWith("IGFBAccessTokenInformationKeyV"))
                {
                    // Returns the text from index 31 onward, which drops the 30-character prefix
                    // and the single character after it.
                    return key.substring(31);
                }
            }
        }
        
        // Reached when neither the direct key nor any matching key name is present, and
        // generateInstagramSummaries then builds no summaries.
        return null;
    }
}
