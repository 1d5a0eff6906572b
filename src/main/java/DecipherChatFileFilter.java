/*
 * Builds the sorted list of chat summaries for one backup. generateSummaries resolves the backup's
 * file index and keybag once and passes them to generateWhatsAppSummaries for three container
 * domains. It also passes them to the WeChat and Instagram summary builders, then merges, sorts
 * and appends a backup-path entry. generateWhatsAppSummaries finds the chat database through the
 * hash index, or by scanning raw files when there is no index, and wraps each chat session row in
 * a summary. Every summary from one domain shares the same records, index and owner info, and
 * getSelfInfo reads that owner info from the domain's preference plist.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DecipherChatFileFilter extends ScavengerFileFilter{

    /**
     * Domain and relative paths of the chat and contact databases inside the main app container.
     */
    public static final String WA_DOMAIN = "AppDomain-net.whatsapp.WhatsApp";
    public static final String WA_CHAT_STORAGE = "Documents/ChatStorage.sqlite";
    public static final String WA_CONTACTS = "Documents/Contacts.sqlite";
    
    /**
     * The shared app-group containers keep their databases at the container root, so these paths
     * have no Documents/ prefix; the business container below reuses the same file names.
     */
    public static final String WA_SHARED_DOMAIN = "AppDomainGroup-group.net.whatsapp.WhatsApp.shared";
    public static final String WA_SHARED_BIZ_DOMAIN = "AppDomainGroup-group.net.whatsapp.WhatsAppSMB.shared";
    public static final String WA_SHARED_CHAT_STORAGE = "ChatStorage.sqlite";
    public static final String WA_SHARED_CONTACTS = "Contacts.sqlite";
    public static final String WA_SHARED_CONTACTS_V2 = "ContactsV2.sqlite";
    
    
    
    @Override
    public ArrayList<ScavengerSummary> generateSummaries(MBDB mbdb, File backupFolder) {
        
        
        // Built once and reused by every pass below; the helpers treat a null index as a cue to
        // scan raw files in the backup folder instead.
        HashRecordList hmbdb = HashRecordList.fromMBDB(mbdb);
        
        //Returns a Pair<Keybag, bool> where Keybag is the keybag if there is one, and bool is whether cancelled or not.
        org.apache.commons.lang3.tuple.Pair<Keybag, Boolean> keyPair = parseKeybag(currentUDID, true);
        
        // All three passes share the same index and keybag pair, so the keybag is parsed only
        // once; a pass whose chat database is absent contributes an empty list.
        ArrayList<ScavengerSummary> summariesNormal = generateWhatsAppSummaries(hmbdb, backupFolder, DecipherChatFileFilter.WA_DOMAIN, DecipherChatFileFilter.WA_CHAT_STORAGE, DecipherChatFileFilter.WA_CONTACTS, keyPair);
        ArrayList<ScavengerSummary> summariesShared = generateWhatsAppSummaries(hmbdb, backupFolder, DecipherChatFileFilter.WA_SHARED_DOMAIN, DecipherChatFileFilter.WA_SHARED_CHAT_STORAGE, DecipherChatFileFilter.WA_SHARED_CONTACTS, keyPair);
        ArrayList<ScavengerSummary> summariesBusiness = generateWhatsAppSummaries(hmbdb, backupFolder, DecipherChatFileFilter.WA_SHARED_BIZ_DOMAIN, DecipherChatFileFilter.WA_SHARED_CHAT_STORAGE, DecipherChatFileFilter.WA_SHARED_CONTACTS, keyPair);                                                                     
        summariesNormal.addAll(summariesShared);
        summariesNormal.addAll(summariesBusiness);
        
        //parse wechat
        ArrayList<ScavengerSummary> weChatSummaries = WeChatSummary.generateWeChatSummaries(mbdb, backupFolder, keyPair.getLeft());
        summariesNormal.addAll(weChatSummaries);  
        
        //parse instagram
        ArrayList<ScavengerSummary> igSummaries = InstagramDMSummary.generateInstagramSummaries(hmbdb, backupFolder, keyPair.getLeft());
        summariesNormal.addAll(igSummaries);
        
        
        
        // Puts null entries and entries that are not DecipherChatSummary first, then orders chat
        // summaries by displayName with a null name before any non-null one; e.g. [chat "Bob",
        // other, chat null, chat "Al"] becomes [other, chat null, chat "Al", chat "Bob"].
        // String.compareTo is case-sensitive, so "bob" sorts after "Zed".
        Collections.sort(summariesNormal, new Comparator<ScavengerSummary>(){
            public boolean equals(Object other){
                return (other != null) && (other.getClass().equals(getClass()));
            }
        	public int compare(ScavengerSummary o1, ScavengerSummary o2){
        		boolean o1NullOrOther = (o1 == null) || !(o1 instanceof DecipherChatSummary);
        		boolean o2NullOrOther = (o2 == null) || !(o2 instanceof DecipherChatSummary);
        		if (o1NullOrOther) return ((o2NullOrOther)? 0 : -1);
        		if (o2NullOrOther) return 1;
        		String displayName1 = ((DecipherChatSummary)o1).displayName;
        		String displayName2 = ((DecipherChatSummary)o2).displayName;
        		if (displayName1 == null){
        			return ((displayName2 == null)? 0 : -1);
        		}
        		if (displayName2 == null) return 1;
        		return displayName1.compareTo(displayName2);
        	}
        });
        
        
        // Added after sorting so the backup-path entry always ends the list.
        summariesNormal.add(new BackupPathSummary(mbdb, backupFolder));
        
        return summariesNormal;
    }
    
    
    /**
     * Returns one summary per chat session row followed by a recovery summary. It returns an empty
     * list, without the recovery entry, when the chat database is missing or is encrypted with no
     * keybag available.
     */
    public ArrayList<ScavengerSummary> generateWhatsAppSummaries(HashRecordList hmbdb, File backupFolder, String domain, String storagePath, String contactsPath,  org.apache.commons.lang3.tuple.Pair<Keybag, Boolean> keyPair){
        
        
        
        ArrayList<ScavengerSummary> summaries = new ArrayList<ScavengerSummary>();
        
        MBDB.Record chatStorage = null;
        if (hmbdb != null){
            chatStorage = hmbdb.findRecord(domain, storagePath);
        }else{
            chatStorage = ScavengerSummary.searchRawFiles(backupFolder, domain, storagePath);
        }
        if (chatStorage == null){
            System.out.println("No chat storage file found");
            return summaries;
        }
        
        
        MBDB.Record contacts = null;
        
               
        HashRecordList waHashRecordList = hmbdb;
        if (hmbdb != null){
            contacts = hmbdb.findRecord(domain, contactsPath);
        }else{
            contacts = ScavengerSummary.searchRawFiles(backupFolder, domain, contactsPath);
        }
                
        // The domain is skipped only when the flag is set, no keybag came back and the chat record
        // is encrypted; an unencrypted database is still read without a keybag.
        if (keyPair.getRight() && (keyPair.getLeft() == null) && chatStorage.hasEncryptionKey()){
            System.out.println("encrypted file but no decrypt key for " + backupFolder);
            return summaries;
        }
        
        // May be null when the preference plist is missing or unreadable; the same object is
        // handed to every summary built below.
        SelfInfo selfInfo = DecipherChatFileFilter.getSelfInfo(hmbdb, domain, backupFolder, keyPair.getLeft());
        
        try{
            
            Connection contactsConn = null;
            if (contacts != null){
                // Contacts are optional, so contactsConn stays null when the domain has no
                // contacts database.
                contactsConn = SqliteJDBC.connectToDB(contacts, null, backupFolder, keyPair.getLeft());
            }
        
            Connection chatConn = SqliteJDBC.connectToDB(chatStorage, null, backupFolder, keyPair.getLeft());
            
            
            
            Statement stmt = chatConn.createStatement();
            ResultSet chatSessions;
            try{
                // If this query throws, it is retried with sessions ordered newest message first;
                // a failure of the retry falls through to the outer catch.
                chatSessions = stmt.executeQuery("SELECT ZCONTACTJID, ZPARTNERNAME, Z_PK, ZGROUPINFO from ZWACHATSESSION ORDER BY ZPARTNERNAME");
            } catch (Exception e){
                chatSessions = stmt.executeQuery("SELECT ZCONTACTJID, ZPARTNERNAME, Z_PK, ZGROUPINFO from ZWACHATSESSION ORDER BY ZLASTMESSAGEDATE DESC");
            }
          
            while (chatSessions.next()){
                // Column indexes follow the SELECT list: 1 is the contact JID, 2 the partner name,
                // 3 the session primary key.
                String name = SqliteJDBC.getEmojiSafeString(chatSessions, 2);
                String cid = SqliteJDBC.getEmojiSafeString(chatSessions, 1);
                long sid = chatSessions.getLong(3);
                chatSessions.getLong(4);
                
                
                System.out.println(name);
                // A session with no JID ends the loop; the outer catch prints the trace, summaries
                // already added are kept and the recovery entry is still appended.
                if ((cid == null)){
                    System.out.println("foo");
                    throw new RuntimeException("no cid");
                }
                
                String thumb = null;
                summaries.add(new WhatsAppSummary(backupFolder, chatStorage, contacts, waHashRecordList, name, cid, sid, thumb, selfInfo));
                
                System.out.println("<-------");
            }
            chatSessions.close();
            stmt.close();
            chatConn.close();
            if (contactsConn != null) contactsConn.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        
        // Appended even after an exception above, so every domain whose chat database was found
        // yields at least this entry.
        summaries.add(new WhatsAppRecoverySummary(backupFolder, chatStorage));
        
        return summaries;
    }
    
    /**
     * Resolves a chat's avatar to a file path. A group chat (gid > 0) uses the group's picture
     * path. Other chats try the profile picture stored for the JID, then the contacts database's
     * status picture keyed by the part of the JID before '@'. Returns null when no path or backup
     * record is found, or on any exception.
     */
    private String getThumbnail(File backupFolder, MBDB waFiles, Keybag keybag, long gid, String cid, Connection chatConn, Connection contactsConn){
    	try{
	    String iconPartialPath = null;
	    if (gid > 0l){
	        Statement chatStmt = chatConn.createStatement();
	        ResultSet chatIcon = chatStmt.executeQuery("SELECT ZPICTUREPATH FROM ZWAGROUPINFO WHERE Z_PK=" + gid);
	        
	        if (chatIcon.next()){
	            iconPartialPath = chatIcon.getString(1);
	            System.out.println("Icon partial path is: " + iconPartialPath);
	        }
	        chatIcon.close();
	    	chatStmt.close();
	    }else{
	        // Errors from the profile-picture lookup are swallowed so the contacts fallback still
	        // runs.
	        try{
		        PreparedStatement chatStmt = chatConn.prepareStatement("SELECT ZPATH FROM ZWAPROFILEPICTUREITEM where ZJID=?");
		        chatStmt.setString(1, cid);
		        ResultSet statusIcon = chatStmt.executeQuery();
		        if (statusIcon.next()){
		        	iconPartialPath = statusIcon.getString(1);
		        }
		        statusIcon.close();
		        chatStmt.close();
	        }catch (Throwable t){
	        	
	        }
	    	
	        if ((iconPartialPath == null) && (contactsConn != null)){
	        	int atIndex = cid.indexOf("@");
	        	// Needs at least one character before '@': for cid "123@x" the lookup key is
	        	// "123"; a JID with no '@', or one starting with it, skips the fallback.
	        	if (atIndex > 0){
	        		String whatsappid = cid.substring(0, atIndex);
	        		if (whatsappid == null || whatsappid.length()== 0) return null;
	        		PreparedStatement contactsStmt = contactsConn.prepareStatement("SELECT ZPICTUREPATH FROM ZWASTATUS WHERE ZWHATSAPPID=?");
	        		contactsStmt.setString(1, whatsappid);
	        		ResultSet statusIcon = contactsStmt.executeQuery();
	        		if (statusIcon.next()){
	        			iconPartialPath = statusIcon.getString(1);
	        		}
	        		statusIcon.close();
	        		contactsStmt.close();
	        	}
	        }
	        
        
	    	
	    }
	    if (iconPartialPath == null) return null;
	    // The main container keeps the thumbnail under Library/ and the shared container at the
	    // stored path itself; both candidates get a .thumb suffix.
	    MBDB.Record iconRecord = waFiles.findRecord(WA_DOMAIN, "Library/" + iconPartialPath + ".thumb");
	    if (iconRecord == null){
	        iconRecord = waFiles.findRecord(WA_SHARED_DOMAIN, iconPartialPath + ".thumb");
	    }
	    
	    if (iconRecord == null) return null;
	    File thumb = new File(backupFolder, iconRecord.backupLocation());
	    if (!thumb.exists()) return null;
	    // Encrypted thumbnails are decrypted into a temp file deleted at JVM exit. If decryption
	    // throws, the raw file is returned only when the record reports it as stored unencrypted;
	    // otherwise the result is null.
	    if (iconRecord.hasEncryptionKey()){
	    	File tmp = File.createTempFile("tmp", ".jpg");
	    	tmp.deleteOnExit();
	    	try{
	    		EncryptionReader.decryptFile(thumb, iconRecord, keybag, tmp);
	    	}catch (RuntimeException brokenEncryption){
	    		try{tmp.delete();} catch (Throwable t){};
	    		if (iconRecord.isUnencryptedRawWithFile(thumb)) return thumb.getAbsolutePath();
	    		return null;
	    	}
	    	return tmp.getAbsolutePath();
	    }
	    return thumb.getAbsolutePath();
    	}catch (Exception e){
    		e.printStackTrace();
    	}
    	return null;
    	
    	
    }
    
    /**
     * Holds the backup owner's display name and id. Both constructors replace a null name with
     * "Unknown" and a null id with "unknown", so both fields are non-null after construction; the
     * setters accept any value.
     */
    static class SelfInfo{
        public String name;
        public String id;
        public SelfInfo(NSObject nameObj, NSObject idObj){
            if (nameObj  == null) name = "Unknown";
            else name = nameObj.toString();
            if (idObj == null) id = "unknown";
            else id = idObj.toString();
        }
        public SelfInfo(String nameS, String idS){
            if (nameS == null) name = "Unknown";
            else name = nameS;
            if (idS == null) id = "unknown";
            else id = idS;
        }
        public String toString(){
            return "SelfInfo: " + name + " (" +id+")";
        }
        
        public void setName(String newName){
            this.name = newName;
        }
        public void setID(String newID){
            this.id = newID;
        }
    }
    
    
    /**
     * Reads FullUserName and OwnJabberID from the domain's preference plist. Returns null when the
     * record or file is missing, the file exists but cannot be read, the plist is not a
     * dictionary, both keys are absent, or any exception occurs; if only one key is present, the
     * other gets its default text.
     */
    public static SelfInfo getSelfInfo(HashRecordList hmbdb, String domain, File backupFolder, Keybag keybag){
        try{
            // For a domain "AppDomain-a.b" the plist path becomes "Library/Preferences/a.b.plist";
            // a domain without '-' keeps its whole text because indexOf returns -1.
            MBDB.Record plistRecord = null;
            
            // strip the "AppDomain-" / "AppDomainGroup-" prefix to get the bundle or group id
            String plistName = "Library/Preferences/" + domain.substring(domain.indexOf('-') + 1) + ".plist";
            
            if (hmbdb != null){
                plistRecord = hmbdb.findRecord(domain, plistName);
            }else{
                plistRecord = ScavengerSummary.searchRawFiles(backupFolder, domain, plistName);
            }
            
            if (plistRecord == null) return null;
            
            File backupFile = Util.findRecordInBackup(backupFolder, plistRecord);
            
            if (backupFile == null) return null;
            
            // A file that does not exist is not rejected here; only an existing file that cannot
            // be read returns early.
            if (backupFile.exists() && !backupFile.canRead()) return null;
            
            NSObject plistContents = EncryptionReader.parsePlist(keybag, backupFolder, plistRecord);
            
            if (!(plistContents instanceof NSDictionary)) return null;
            
            NSDictionary dict = (NSDictionary)plistContents;
            
            NSObject nameObj = dict.objectForKey("FullUserName");
            NSObject idObj = dict.objectForKey("OwnJabberID");
            
            if (nameObj == null && idObj == null) return null;
            
            SelfInfo retVal = new SelfInfo(nameObj, idObj);
            
            return retVal;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
