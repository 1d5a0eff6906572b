/*
 * Builds an HTML page of contact addresses found in the identity-services status cache plist of a
 * backup. The constructor locates the plist record and enables the summary only when its file can
 * be found. getHTMLForPlistContents receives the parsed plist as cacheDict and groups its entries
 * by address into AddressCacheItem objects. Each item holds dated sightings tagged with a readable
 * cache name. Items are sorted by latest sighting and written newest first, under a search box
 * that filters them in the browser. Trial runs store and render only the first three entries.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.BadPaddingException;

import org.apache.commons.lang3.StringEscapeUtils;

public class MailRecentsStatusCacheSummary extends PListScavengerSummary {


    public MailRecentsStatusCacheSummary(HashRecordList hmbdb, File backupFolder) { 
        if(hmbdb != null) {
            plistRecord = hmbdb.findRecord("HomeDomain", "Library/Preferences/com.apple.identityservices.idstatuscache.plist"); 
        }
        // Enabled only when the record is listed in the manifest and Util.findRecordInBackup also
        // locates its file under backupFolder.
        isEnabled = (plistRecord != null && Util.findRecordInBackup(backupFolder, plistRecord) != null);
    }
    
    @Override
    public String getTitle() {
        return "Autocomplete Contacts";
    }
    @Override
    public String getImageName() {
        return "contacts.png";
    }
    @Override
    public String getLoadingTitle() {
        return "Accessing Mail/Messages Autocomplete Info";
    }
    @Override
    public String getLoadingMessage() {
        return "Reading Recent Contacts...";
    }
    @Override
    public String getDefaultSaveName() {
        return "mail_recents.html";
    }   
    
    /**
     * One address gathered across all caches. Items order by their most recent sighting (date,
     * then cache name), then by address. This lets the TreeSet built later sort addresses by
     * recency while keeping distinct addresses apart.
     */
    private class AddressCacheItem implements Comparable {
        public String address;
        /**
         * Sightings use Pair's natural order: LookupDate first, then cache name. Identical (date,
         * name) pairs collapse. For example, both fitness caches map to one name, so an address
         * seen at the same date in both yields a single sighting.
         */
        public TreeSet<org.apache.commons.lang3.tuple.Pair<Long,String>> fromCachesList = new TreeSet<>();
        
        public AddressCacheItem(String addr) {
            address = addr;
        }
        public void addCacheSighting(String cacheKind, long cocoaDate) {
            org.apache.commons.lang3.tuple.Pair<Long,String> newItem = org.apache.commons.lang3.tuple.Pair.of(cocoaDate, cacheKind);
            fromCachesList.add(newItem);
        }

        @Override
        public int compareTo(Object otherObj) {
            AddressCacheItem other = (AddressCacheItem) otherObj;
            // last() is the newest sighting. The set is never empty here, because each item gets a
            // sighting in the same loop step that creates it.
            org.apache.commons.lang3.tuple.Pair<Long,String> firstMe = fromCachesList.last();
            org.apache.commons.lang3.tuple.Pair<Long,String> firstOther = other.fromCachesList.last();
            int c = firstMe.compareTo(firstOther);
            return c != 0 ? c : address.compareTo(other.address); // same last sighting: still two items
        }
        @Override
        public boolean equals(Object other) {
            AddressCacheItem otherItem = (AddressCacheItem) other;
            // Equality looks only at the date of each item's earliest sighting, not at the address
            // or cache names.
            org.apache.commons.lang3.tuple.Pair<Long,String> firstMe = fromCachesList.first();
            org.apache.commons.lang3.tuple.Pair<Long,String> firstOther = otherItem.fromCachesList.first();
            return firstMe.getLeft().equals(firstOther.getLeft());

        }
        @Override
        public String toString() {
            return address + fromCachesList.size();
        }
    }

    @Override
    public File getHTMLForPlistContents(Keybag keybag, boolean isTrial, File backupFolder, String actualUDID, NSObject cacheDict) throws IOException {
        try {
            // Trial cap on stored entries; also passed to writeTrialFooter.
            int limit = 3;
            // Counts every entry of every kept cache, including those dropped by the trial cap, so
            // the footer receives the full total.
            int numContactItems = 0;
            File htmlTempFile = File.createTempFile("mail_recents", ".html");
            htmlTempFile.deleteOnExit();        
            BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Decipher Backup Browser Contacts");

            // Anything other than a dictionary root, including null, produces the error message
            // instead of a list.
            if(cacheDict != null && cacheDict instanceof NSDictionary) {
                htmlWriter.write("<br/><input type='text' id='filtertext' onkeyup='myFunction()' placeholder='Search/Filter...'><br/><br/>");
                // Keyed by the address text after the scheme, so the same address in several
                // caches merges into one item. Keys are case-sensitive.
                TreeMap<String, AddressCacheItem> buildingList = new TreeMap<>();
                NSDictionary statusCacheDict = (NSDictionary) cacheDict;
                for(Map.Entry<String,NSObject> cacheSet : statusCacheDict.entrySet()) {
                    NSObject listObj = cacheSet.getValue();
                    // Cache values that are not dictionaries are skipped, and their entries are
                    // not counted.
                    if(!(listObj instanceof NSDictionary)) {
                        continue;
                    }
                    String cacheKind = cacheSet.getKey();
                    // skip caches that hold no contact suggestions
                    if(cacheKind.equals("com.apple.private.alloy.bulletinboard") ||
                       cacheKind.equals("com.apple.private.alloy.willow") ||
                       cacheKind.equals("com.apple.private.alloy.applepay") ||
                       cacheKind.equals("com.apple.private.alloy.photostream") ||
                       cacheKind.equals("com.apple.private.alloy.continuity.encryption") ||
                       cacheKind.equals("com.apple.private.alloy.keychainsync") ||
                       cacheKind.equals("com.apple.private.alloy.icloudpairing") ||
                       cacheKind.equals("com.apple.private.alloy.multiplex1") ||
                       cacheKind.equals("com.apple.private.alloy.ids.cloudmessaging") ||
                       cacheKind.equals("com.apple.private.alloy.continuity.activity") ||
                       cacheKind.equals("com.apple.private.alloy.siri.icloud") ||
                       cacheKind.equals("com.apple.private.alloy.phonecontinuity") ||
                       cacheKind.equals("com.apple.private.alloy.thumper.keys") ||
                       cacheKind.equals("com.apple.private.alloy.maps") 
                    ) {
                        continue;
                    }
                    // Known cache keys get readable names; any other key that passed the exclusion
                    // list is shown under its raw key.
                    if(cacheKind.equals("com.apple.private.ac")) {
                        cacheKind = "Auto-Complete";
                    } else if(cacheKind.equals("com.apple.private.alloy.facetime.video")) {
                        cacheKind = "FaceTime Video";
                    } else if(cacheKind.equals("com.apple.private.alloy.facetime.audio")) {
                        cacheKind = "FaceTime Audio";
                    } else if(cacheKind.equals("com.apple.private.alloy.fitnessfriends.imessage") ||
                              cacheKind.equals("com.apple.private.alloy.fitnessfriends.icloud")) {
                        cacheKind = "Fitness App Suggestion Cache";
                    } else if(cacheKind.equals("com.apple.private.alloy.fmf")) {
                        cacheKind = "Find my Friends Suggestion Cache";
                    } else if(cacheKind.equals("com.apple.madrid")) {
                        cacheKind = "Messages/Email Cache";
                    } else if(cacheKind.equals("com.apple.private.alloy.sms")) {
                        cacheKind = "SMS";
                    } else if(cacheKind.equals("com.apple.ess")) {
                        cacheKind = "Contact Cache";
                    }
                    
                    for(Map.Entry<String,NSObject> contactSet : ((NSDictionary) listObj).entrySet()) {
                        // The count rises before the trial check. With limit 3, the fourth and
                        // later entries are counted but not stored.
                        numContactItems++;
                        if(isTrial && numContactItems > limit) {
                            continue;
                        }

                        // key is "scheme:address"
                        String[] contactInfo = contactSet.getKey().split(":",2);
                        String addr = contactInfo.length > 1 ? contactInfo[1] : contactInfo[0];
                        AddressCacheItem item = buildingList.get(addr);
                        if(item == null) {
                            item = new AddressCacheItem(addr);
                            buildingList.put(addr, item);
                        }
                        // Stays 0 when the value is not a dictionary, or when LookupDate is
                        // missing or not a number. Such sightings sort before any positive date.
                        long dateLong = 0;
                        if(contactSet.getValue() instanceof NSDictionary) {
                            NSDictionary cacheInfo = (NSDictionary) contactSet.getValue();
                            NSObject lookupDate = cacheInfo.objectForKey("LookupDate");
                            if(lookupDate != null && lookupDate instanceof NSNumber) {
                                dateLong = ((NSNumber)lookupDate).longValue();
                            }
                        }
                        item.addCacheSighting(cacheKind, dateLong);
                        System.out.println(item);
                    } // end for(Map.Entry<String,NSObject> contactSet : ((NSDictionary) listObj).entrySet())
                }  // end for(Map.Entry<String,NSObject> cacheSet : statusCacheDict.entrySet())
                // Re-sorting through compareTo turns the address-ordered map into a
                // recency-ordered set.
                TreeSet<AddressCacheItem> sortedItems = new TreeSet<>(buildingList.values());
                buildingList = null;

                DateFormat dateTimeShort = Util.getDateFormatDateTimeShort();

                // Descending iteration puts the most recently seen address first; the inner loop
                // does the same for each item's sightings.
                Iterator<AddressCacheItem> itr = sortedItems.descendingIterator();
                while(itr.hasNext()) {
                    AddressCacheItem item = itr.next();
                    htmlWriter.write("<div class=\"growing\" data-dbbcontact=\"");
                    // Lower-cased copy for the filter script, which also lower-cases the typed
                    // text, so the search matches substrings case-insensitively.
                    htmlWriter.write(StringEscapeUtils.escapeHtml4(item.address.toLowerCase()));
                    htmlWriter.write("\">");
                    htmlWriter.write("<h3>");
                    htmlWriter.write(StringEscapeUtils.escapeHtml4(item.address));
                    htmlWriter.write("</h3>");


                    Iterator<org.apache.commons.lang3.tuple.Pair<Long, String>> sightingItr = item.fromCachesList.descendingIterator();

                    while(sightingItr.hasNext()) {

                        org.apache.commons.lang3.tuple.Pair<Long, String> sighting = sightingItr.next();

                        Date d = Util.dateFromCocoaSecondsAndTZ(sighting.getLeft());
                        htmlWriter.write("<p>");
                        htmlWriter.write(StringEscapeUtils.escapeHtml4(dateTimeShort.format(d)));
                        htmlWriter.write(": ");
                        htmlWriter.write(StringEscapeUtils.escapeHtml4(sighting.getRight()));
                        htmlWriter.write("</p>");
                    }
                    htmlWriter.write("<hr/>");
                    htmlWriter.write("</div>");
                    
                }

                // Written only on the success path; the error branch below gets no footer.
                writeTrialFooter(htmlWriter, limit, "recently used contacts", numContactItems, actualUDID, isTrial, false, "mail-recents-cache");
            } else {
                htmlWriter.write("<p>Error reading cached contact data file. This file may be from an incompatible version of iOS, or the file is broken in the backup. Please try making a new backup, or contact us.</p>");
                htmlWriter.write("<a href=\"http://support.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");                    
            } // end if(cacheDict != null && cacheDict instanceof NSDictionary)

            // The writer stays open so the filter script and closing tags can follow. close()
            // flushes the buffered output before the file is returned.
            closeBootstrapHeadersLeaveOpen(htmlWriter);
            
            // Hides every entry block, then shows those whose data-dbbcontact attribute contains
            // the lower-cased filter text. An empty box shows all entries. Relies on a $ selector
            // function provided by the page.
            htmlWriter.write("<script> " +
"function myFunction() { " +
"    var x = $('#filtertext').val(); " +
"    if(x == null || x.length == 0) { " +
"        $('div.growing').show(); " +
"    } else { " +
"        x = x.toLowerCase(); " +
"        $('div.growing').hide(); " +
"        $('div.growing[data-dbbcontact*=\"' + x +'\"]').show(); " +
"    } " +
"}" +
"</script>");
            htmlWriter.write("</body></html>");
            htmlWriter.close();
            return htmlTempFile;
        } catch(Exception e) {
            // Any failure, including the declared IOException, surfaces as an unchecked
            // RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Copies a classpath resource into a temp .png file deleted on JVM exit and returns its
     * absolute path. A BadPaddingException from PDB.copyFileStreams is rethrown unchecked. Both
     * streams are closed only after the copy returns.
     */
    private String copyResFile(String resLocation, String tempPrefix) throws IOException {
        InputStream inStream = Util.class.getResourceAsStream(resLocation);
        File outFile = File.createTempFile(tempPrefix, ".png");
        outFile.deleteOnExit();
        FileOutputStream outStream = new FileOutputStream(outFile);
        try {
            PDB.copyFileStreams(inStream, outStream);
        } catch (BadPaddingException bpe) {
                throw new RuntimeException(bpe);
        }
        inStream.close();
        outStream.close();
        return outFile.getAbsolutePath();
    }
    
}
