/*
 * Keeps a SQLite store of text messages or voicemails and imports macOS Messages, address book and
 * message archive data into it. The database file and table are chosen from Kind.softwareKind.
 * Rows with mid=-1 are marked as deleted, and display queries keep only mid>=0 rows for one device
 * id; purgeDeleted removes the marked rows along with their attachment files. Message listing
 * builds one SQL predicate from a list of numbers and binds the same values, in the same order, to
 * a count query, an account query and the main query. It then returns a lazy iterator that holds
 * its connection until close is called. Contact names and images come from the phonebook table and
 * are cached in static maps. Thumbnail generation tries HEIC, image, video and PDF renderers in
 * turn and writes the new preview path back to the row.
 */
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.stream.ImageInputStream;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.geometry.Positions;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.internal.DPIUtil;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.jcodec.api.FrameGrab;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.scale.AWTUtil;
import org.sqlite.SQLiteException;

/**
 * Nearly every member is static and picks its database file and table through Kind.softwareKind,
 * so the same queries serve the text and the voicemail kinds. The instance methods open the same
 * file through getDatabaseFile.
 */
public class MessagesDict implements PDB.I {
    /**
     * Edge length of the square box that high-resolution thumbnails must fit into; the
     * low-resolution path uses 200 inline in generateThumbsForRecipientsAndDevice.
     */
    public static final int HIGHRES_THUMBNAIL_DIM = 500;
    /**
     * Thumbnail file names start with one of these prefixes. The thumbnail query treats any
     * preview whose path lacks the current prefix as stale, so switching between the two sizes
     * makes every preview be generated again.
     */
    public static final String LOWRES_THUMBNAIL_PREFIX = "zdmthumb";
    public static final String HIGHRES_THUMBNAIL_PREFIX = "zdmthmbh";

    /**
     * Sentinel recipient: when it appears among the numbers given to getNumberQA, its term becomes
     * a predicate that is true for every row, so the whole device is selected.
     */
    public static final String THE_ALL_CONTACT = "All Contacts";

    /**
     * Runs SQLite's VACUUM on the given file, which rebuilds the database and gives back the space
     * left by deleted rows. Any failure is rethrown wrapped in a RuntimeException.
     */
    public static  void vacuumDB(final String dbFile) {
        try {
            Connection conn = SqliteJDBC.connectToDB(dbFile);
            PreparedStatement stmt = conn.prepareStatement("vacuum");
            stmt.execute();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static final Boolean mark = Boolean.TRUE;
    /**
     * Set once by the constructor.
     */
    private PDB myPDB;


    public MessagesDict(PDB pdb) {
        myPDB = pdb;
    }


    /**
     * Accepts a message and does nothing with it.
     */
    public void processMessage(PDB.Message m) {
        //do nothing
    }


    /**
     * Resolves the per-kind SQLite file inside PDB.decipherAppDir. Any kind other than text or
     * voicemail throws, so every caller fails the same way for an unsupported kind.
     */
    private static String getDatabaseFile() {
        String retVal = null;
        switch(Kind.softwareKind) {
        case TEXTMESSAGE: retVal = PDB.decipherAppDir + File.separator + "sms.sqlite"; break;
        case VOICEMAIL: retVal = PDB.decipherAppDir + File.separator + "vm.sqlite"; break;
        default: throw new RuntimeException("Unknown database file for messages dict.");
        }
        return retVal;
    }

    /**
     * Removes the rows marked mid=-1 and their files, reporting progress through the given Text
     * and ProgressBar. Work runs in chunks: each pass selects up to CHUNK_SIZE marked rows that
     * still have an attachment and deletes each of those rows, so the next pass sees fresh rows.
     * The loop ends on the first pass that returns nothing. For example, 120 marked photo rows
     * with chunks of 50 take passes of 50, 50 and 20, then one empty pass, and the progress shows
     * 50, 100 and 120.
     */
    public static void purgeDeleted(Text t, ProgressBar pb) throws SQLException {

        // Each case opens its own connection and closes it at the end of the case.
        switch (Kind.softwareKind) {
        case TEXTMESSAGE: {
            final Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
            Splitter.updateText( t, "Counting attachments to delete...");

            // The total only sizes the progress bar and status text; the loop below does not
            // depend on it.
            PreparedStatement countStmt = conn.prepareStatement("SELECT count(uid) from txt where mid=-1 and picture is not null;");
            ResultSet countRS = countStmt.executeQuery();
            final int photoMessagesTotal = countRS.getInt(1);
            countRS.close();
            countStmt.close();

            final long CHUNK_SIZE = 50;
            long total = 0;
            Splitter.setProgressBarMax(pb, photoMessagesTotal);
            Splitter.updateText(t, "Deleting attachments: [0/" + photoMessagesTotal + "]");
            boolean workToDo = true;
            // workToDo is reset at the top of each pass and set again by any row processed, so a
            // pass that finds nothing ends the do-while.
            do {
                workToDo = false;
                // The LIMIT keeps each result set small. Rows are deleted while they are being
                // read, and the query is run again on every pass instead of paging with an offset.
                PreparedStatement toDeleteStmt = conn.prepareStatement("SELECT uid, picture, preview as toDelete from txt where mid=-1 and picture is not null limit " + CHUNK_SIZE);

                ResultSet absolutePathsToDelete = toDeleteStmt.executeQuery();
                while (absolutePathsToDelete.next()) {
                    long uid = absolutePathsToDelete.getLong(1);
                    String absPath = absolutePathsToDelete.getString(2);
                    // A picture file is removed only when no live row (mid>=0) has a picture path
                    // ending in the same file name. The leading % in the LIKE pattern matches on
                    // the path suffix, so rows that stored the file under a different directory
                    // still count as references.
                    if ((absPath != null) && (absPath.length() > 0)) {
                        File toDelete = new File(absPath);
                        String nameOnly = toDelete.getName();
                        PreparedStatement abortDeleteStmt = conn.prepareStatement("Select uid from txt where picture like ? and mid >= 0");
                        abortDeleteStmt.setString(1, "%" + nameOnly);
                        ResultSet abortDeleteSet = abortDeleteStmt.executeQuery();

                        if (!abortDeleteSet.next()) {
                            // The file to delete is rebuilt from the bare name inside the app
                            // directory. Whatever directory is stored in the row is ignored.
                            toDelete = new File(PDB.decipherAppDirFile, toDelete.getName());
                            Util.quickDeleteFile( toDelete );

                        }
                        abortDeleteSet.close();
                        abortDeleteStmt.close();

                    }
                    // The preview gets the same reference check as the picture, but against the
                    // preview column of live rows.
                    String previewAbsPath = absolutePathsToDelete.getString(3);
                    if ((previewAbsPath != null) && (previewAbsPath.length() > 0)) {
                        File toDelete = new File(previewAbsPath);
                        String nameOnly = toDelete.getName();
                        PreparedStatement abortDeleteStmt = conn.prepareStatement("Select uid from txt where preview like ? and mid >= 0");
                        abortDeleteStmt.setString(1, "%" + nameOnly);
                        ResultSet abortDeleteSet = abortDeleteStmt.executeQuery();

                        if (!abortDeleteSet.next()) {
                            toDelete = new File(PDB.decipherAppDirFile, toDelete.getName());
                            Util.quickDeleteFile(toDelete);
                        }
                        abortDeleteSet.close();
                        abortDeleteStmt.close();

                    }
                    // The row is deleted even when its files were kept because a live row still
                    // uses them.
                    PreparedStatement gross = conn.prepareStatement("DELETE from txt where uid=?");
                    gross.setLong(1, uid);
                    gross.executeUpdate();
                    gross.close();
                    // Marking work here is what makes the outer loop run another pass.
                    workToDo = true;
                    total++;
                } //while there are things to delete
                absolutePathsToDelete.close();
                toDeleteStmt.close();
                // Progress is updated once per chunk rather than once per row.
                Splitter.updateText(t, "Deleting attachments: [" + total + "/" + photoMessagesTotal + "]");
                Splitter.updateProgressBar(pb, (int) total);
            } while (workToDo);
            Splitter.updateText(t, "Finalizing deletion...");

            // Removes the remaining marked rows, which have a null picture and so were never
            // selected by the chunked loop.
            PreparedStatement toDeleteStmt = conn.prepareStatement("delete from txt where mid=-1");
            toDeleteStmt.executeUpdate();
            toDeleteStmt.close();
            conn.close();

            break;
        } //Text
        // Same chunked scheme for voicemail, with audio files in place of pictures and smaller
        // chunks of 10.
        case VOICEMAIL: {
            Splitter.updateText( t, "Counting attachments to delete...");
            final Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
            PreparedStatement countStmt = conn.prepareStatement("SELECT count(uid) from vm where mid=-1 and audio is not null;");
            ResultSet countRS = countStmt.executeQuery();
            final int audioMessagesTotal = countRS.getInt(1);
            countRS.close();
            countStmt.close();

            // Ten rows per pass. The chunk size affects only how many rows each query returns and
            // how often progress is shown.
            final long CHUNK_SIZE = 10;
            long total = 0;
            Splitter.setProgressBarMax(pb, audioMessagesTotal);
            Splitter.updateText(t, "Deleting audio files: [0/" + audioMessagesTotal + "]");
            boolean workToDo = true;
            do {
                workToDo = false;
                // Unlike the text case, audio files get no reference check against live rows; they
                // are deleted unconditionally.
                PreparedStatement toDeleteStmt = conn.prepareStatement("SELECT uid, audio from vm where mid=-1 and audio is not null limit " + CHUNK_SIZE);

                ResultSet absolutePathsToDelete = toDeleteStmt.executeQuery();
                while (absolutePathsToDelete.next()) {
                    long uid = absolutePathsToDelete.getLong(1);
                    String absPath = absolutePathsToDelete.getString(2);
                    // Deletes the audio file by name in the app directory, then a sibling with the
                    // same base name and an .mp3 extension. For example, msg.wav also removes
                    // msg.mp3 if it exists.
                    if ((absPath != null) && (absPath.length() > 0)) {
                        File toDelete = new File(absPath);
                        toDelete = new File(PDB.decipherAppDirFile, toDelete.getName());
                        Util.quickDeleteFile( toDelete );
                        // FilenameUtils.getBaseName drops the directory and the last extension, so
                        // the .mp3 name keeps any earlier dots in the original name.
                        String asmp3 = FilenameUtils.getBaseName(toDelete.getName())+".mp3";
                        toDelete = new File(PDB.decipherAppDirFile, asmp3);
                        Util.quickDeleteFile( toDelete );
                    }
                    // As in the text case, the row goes away once its files have been handled.
                    PreparedStatement gross = conn.prepareStatement("DELETE from vm where uid=?");
                    gross.setLong(1, uid);
                    gross.executeUpdate();
                    gross.close();
                    workToDo = true;
                    total++;
                } //while there are things to delete
                absolutePathsToDelete.close();
                toDeleteStmt.close();
                Splitter.updateText(t, "Deleting audio files: [" + total + "/" + audioMessagesTotal + "]");
                Splitter.updateProgressBar(pb, (int) total);
            } while (workToDo);
            Splitter.updateText(t, "Finalizing deletion...");
            // Clears marked voicemail rows whose audio was null, which the loop never selected.
            PreparedStatement toDeleteStmt = conn.prepareStatement("delete from vm where mid=-1");
            toDeleteStmt.executeUpdate();
            toDeleteStmt.close();
            conn.close();
            break;
        } //Voicemail
        default: throw new RuntimeException("Delete not implemented for " + Util.getProductName() );
        } //switch
    }

    /**
     * Returns the did column of every device row as decimal strings; the other selected columns
     * are read by the query but not used.
     */
    public Set getDevices() {
        try {
            Connection conn =  SqliteJDBC.connectToDB( getDatabaseFile());
            Set<String> retVal = new HashSet<String>();
            PreparedStatement devicesStmt = conn.prepareStatement("SELECT did, udid, name, version, modified FROM devices");
            ResultSet devices = devicesStmt.executeQuery();
            while(devices.next()) {
                // did is read as a long and turned into a string, so the set holds the same form
                // that other methods bind as the device parameter.
                retVal.add(String.valueOf(devices.getLong(1)));
            }
            conn.close();
            return retVal;
        } catch(Exception sqle) {
            throw new RuntimeException(sqle);
        }
    }

    /**
     * Sets the display name of the device whose udid matches; when no row matches, the update
     * changes nothing.
     */
    public static void renameDevice(String udid, String newName) {
        try {
            Connection conn = SqliteJDBC.connectToDB( getDatabaseFile());
            PreparedStatement deviceRenameStmt = conn.prepareStatement("UPDATE devices set name=? where udid=?");
            deviceRenameStmt.setString(1, newName);
            deviceRenameStmt.setString(2, udid);
            deviceRenameStmt.executeUpdate();
            deviceRenameStmt.close();

            conn.close();
        } catch(Exception sqle) {
        }
    }

    /**
     * Kept as an alias that returns the same unsorted list as getRecipientsForDevice(udid).
     */
    @Deprecated
    public ArrayList<String> getUnsortedRecipientsForDevice(String udid) {
        return getRecipientsForDevice(udid);
    }

    /**
     * A null predicate returns the full list. Otherwise the list is filtered in place before it is
     * returned.
     */
    public ArrayList<String> getRecipientsForDevice(String udid, Predicate<String> p) {
        ArrayList<String> retVal = getRecipientsForDevice(udid);
        if (p == null)
            return retVal;
        filterByFilterText(retVal, p);
        return retVal;
    }

    /**
     * CollectionUtils.filter removes from the given list every element the predicate rejects. It
     * changes the caller's list and makes no copy, and a null predicate leaves the list as it was.
     */
    private void filterByFilterText(ArrayList<String> othersList, Predicate<String> p) {
        CollectionUtils.filter(othersList,p);
    }

    public static boolean COUNT_CHATS = false;


    /**
     * Works on a macOS Messages schema (message, chat and handle join tables), not on this class's
     * own store. For each message it concatenates the handle ids of that message's chat, then
     * prints how many distinct concatenations exist.
     */
    public static void debugGroupChatCount(boolean uniq, Connection conn) throws SQLException {
        PreparedStatement getDistinctGroups;
        // With uniq, DISTINCT inside group_concat collapses a handle that is joined more than once
        // for the same message, so a chat's id list has no repeats.
        if (uniq) {
            getDistinctGroups= conn.prepareStatement("select group_concat(DISTINCT g.id) from message m join chat_message_join cmj on (m.ROWID = cmj.message_id) join chat_handle_join chj on (cmj.chat_id = chj.chat_id) LEFT OUTER JOIN handle mh on (mh.ROWID = m.handle_id) join handle g on (chj.handle_id = g.ROWID) group by m.ROWID;");
        }
        else {
            getDistinctGroups= conn.prepareStatement("select group_concat(g.id) from message m join chat_message_join cmj on (m.ROWID = cmj.message_id) join chat_handle_join chj on (cmj.chat_id = chj.chat_id) LEFT OUTER JOIN handle mh on (mh.ROWID = m.handle_id) join handle g on (chj.handle_id = g.ROWID) group by m.ROWID;");
        }


        ResultSet distinctGroupRS = getDistinctGroups.executeQuery();
        // The TreeSet removes duplicate concatenations, so its size is the number of distinct
        // participant lists.
        TreeSet<String> counts = new TreeSet<String>();
        while (distinctGroupRS.next()) {
            String id = distinctGroupRS.getString(1);
            counts.add(id);
        }
        System.out.print("Group chats " + (uniq? "uniq:" : ":") );
        System.out.println(counts.size());

        distinctGroupRS.close();
        getDistinctGroups.close();

    }

    /**
     * Lists each distinct other party with live messages on the device. GROUP BY other makes each
     * value appear once. The SQL asks for no ordering, so the callers that need one sort
     * afterwards.
     */
    public ArrayList<String> getRecipientsForDevice(String udid) {
        try {
            Connection conn =  SqliteJDBC.connectToDB( getDatabaseFile());

            ArrayList<String> retVal = new ArrayList<String>();
            PreparedStatement peopleStmt;
            switch(Kind.softwareKind) {
            // The text and voicemail queries differ only in table name; both keep live rows only.
            case TEXTMESSAGE: peopleStmt = conn.prepareStatement("SELECT other FROM txt WHERE mid>=0 AND did=? GROUP BY other "); break;
            case VOICEMAIL: peopleStmt = conn.prepareStatement("SELECT other FROM vm WHERE mid>=0 AND did=? GROUP BY other "); break;
            default: throw new RuntimeException("Don't know how to get recipients for this program");
            }

            peopleStmt.setString(1, udid);

            ResultSet people = peopleStmt.executeQuery();
            while(people.next()){
                retVal.add(people.getString(1));
            }
            people.close();
            peopleStmt.close();
            conn.close();
            return retVal;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as the three-argument form with no predicate.
     */
    public ArrayList<String> getSortedRecipientsByDateForDevice(String did, boolean ascending) {
        return getSortedRecipientsByDateForDevice( did, ascending, null);
    }

    /**
     * Sorts the device's recipients by their earliest (ascending) or latest (descending) live
     * message date. It runs one date query per recipient and builds a list of (recipient, date)
     * pairs. A predicate, when given, drops recipients before their date is fetched.
     */
    public ArrayList<String> getSortedRecipientsByDateForDevice(String did, boolean ascending, Predicate<String> p) {

        try {
            Connection conn = SqliteJDBC.connectToDB( getDatabaseFile());
            PreparedStatement peopleStmt;
            switch(Kind.softwareKind) {
            case TEXTMESSAGE: peopleStmt = conn.prepareStatement("SELECT other FROM txt WHERE did=? AND mid>=0 GROUP BY other "); break;
            case VOICEMAIL: peopleStmt = conn.prepareStatement("SELECT other FROM vm WHERE mid>=0 AND did=? GROUP BY other "); break;
            default: throw new RuntimeException("Don't know how to get sorted recipients for this program");
            }

            peopleStmt.setString(1, did);
            ResultSet people = peopleStmt.executeQuery();
            ArrayList<Pair<String,Long>> sortSet = new ArrayList<Pair<String,Long>>();
            PreparedStatement dateStmt;
            // min is used for ascending and max for descending, so an ascending list puts the
            // recipient with the oldest first message at the front, and a descending list puts the
            // one with the newest last message at the front.
            switch(Kind.softwareKind) {
            case TEXTMESSAGE: dateStmt = conn.prepareStatement("SELECT "  + (ascending ? "min" : "max") + "(date) from txt WHERE  did=? AND other LIKE ? AND mid>=0"); break;
            case VOICEMAIL: dateStmt = conn.prepareStatement("SELECT " + (ascending ? "min" : "max") + "(date) from vm WHERE  did=? AND other LIKE ? AND mid>=0"); break;
            default: throw new RuntimeException("Don't know how to get dates for sorting recipients in this program");
            }
            dateStmt.setString(1, did);
            while(people.next()) {
                String newbie = people.getString(1);
                // A null recipient is never filtered out, even when the predicate would reject
                // everything.
                if (p != null) {
                    if ((newbie != null) && (!p.evaluate(newbie) ) ) {
                        continue;
                    }

                }

                // When Util.getShortPhone returns something different from the stored value, the
                // date query matches any other ending with that short form, which pools
                // differently formatted copies of one number. Otherwise the stored value is used
                // as the LIKE pattern itself.
                String shortNewbie = Util.getShortPhone(newbie);
                String queryPhone = (newbie != null && !newbie.equals(shortNewbie))? "%" + shortNewbie : newbie;
                dateStmt.setString(2, queryPhone);

                ResultSet date = dateStmt.executeQuery();
                // An aggregate without GROUP BY returns exactly one row, so every recipient that
                // passes the filter gets a pair. A recipient with no matching rows gets a date
                // read as 0.
                if (date.next()) {
                    sortSet.add(new Pair<String,Long>(newbie, date.getLong(1)));
                }
                date.close();
            }
            dateStmt.close();
            peopleStmt.close();
            conn.close();

            // The order comes from Pair's own compareTo; the descending case reverses that order.
            if (ascending) {
                Collections.sort(sortSet);
            } else {
                Collections.sort(sortSet, Collections.reverseOrder());
            }
            ArrayList<String> retVal = new ArrayList<String>(sortSet.size());
            for (Pair<String,Long> pair : sortSet) {
                retVal.add(pair.getFirst());
            }
            return retVal;

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Single-query form of the sort: SQLite groups by recipient, computes the min or max date and
     * orders the groups by date, and the recipients are read out in that order.
     */
    public ArrayList<String> getSortedRecipientsByDateForDeviceNEW(String did, boolean ascending) {
        try {
            Connection conn = SqliteJDBC.connectToDB( getDatabaseFile());
            PreparedStatement peopleStmt;
            switch(Kind.softwareKind) {
            // The ascending and descending choices are spliced into the SQL text, not bound, since
            // aggregate names and sort directions cannot be parameters.
            case TEXTMESSAGE: peopleStmt = conn.prepareStatement("SELECT other, " + (ascending ? "min" : "max") +"(date) FROM txt WHERE did=? AND mid>=0 GROUP BY other ORDER BY date " + (ascending? "ASC" : "DESC")); break;
            case VOICEMAIL: peopleStmt = conn.prepareStatement("SELECT other, " + (ascending ? "min" : "max") +"(date) FROM vm WHERE mid>=0 AND did=? GROUP BY other ORDER BY date " + (ascending? "ASC" : "DESC") ); break;
            default: throw new RuntimeException("Don't know how to get sorted recipients for this program");
            }
            peopleStmt.setString(1, did);
            ResultSet peopleAndDates = peopleStmt.executeQuery();
            ArrayList<String> retVal = new ArrayList<String>();
            while(peopleAndDates.next()) {
                retVal.add(peopleAndDates.getString(1));
            }
            return retVal;

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sorts the unsorted recipient list with the caller's comparator; the list is raw-typed here.
     */
    public ArrayList<String> getRecipientsForDevice(String udid, Comparator c) {
        ArrayList retVal = getUnsortedRecipientsForDevice( udid );
        Collections.sort(retVal, c);
        return retVal;
    }


    /**
     * Filters before sorting so the comparator sees only the kept entries. A null predicate leaves
     * the list unfiltered, as CollectionUtils.filter does nothing with one.
     */
    public ArrayList<String> getRecipientsForDevice(String udid, Comparator c, Predicate<String> p) {
        ArrayList<String> retVal = getUnsortedRecipientsForDevice(udid);
        filterByFilterText(retVal, p);
        Collections.sort(retVal, c);
        return retVal;
    }


    /**
     * Iterator over query results that also owns the database connection; callers must call close
     * when done. count gives the total row count worked out before iteration, and
     * getDeviceAccounts gives a summary of sending accounts.
     */
    public  interface ResourceIterator<T> extends Iterator<T> {
        void close();
        long count() ;
        String getDeviceAccounts();
    }

    /**
     * No date range: passing nulls for both ends turns the date filter off.
     */
    public ResourceIterator<PDB.Message> getMsgItrForRecipientsAndDevice(String[] numbers, String did, boolean oldFirst) {
        return getMsgItrForRecipientsAndDevice(numbers,did,oldFirst,null,null);
    }

    private static  String getNumEmailFromAccount(String account) {
        if (account == null) {
            return null;
        }
        // The limit of 2 keeps any further colons inside the second part.
        String[] parts = account.split(":",2);
        if (parts.length == 2) {
            String s = parts[1].trim();
            if (s.length()>0) {
                return s;
            }
        }
        return null;
    }

    /**
     * Pairs a parenthesised SQL predicate (left) with the values for its placeholders in order
     * (right). The callers bind these right after the device id.
     */
    private static class NumberMatcher {
        public String left;
        public ArrayList<String> right;

        public NumberMatcher(String l, ArrayList<String> r) {
            left = l;
            right = r;
        }
    }

    /**
     * Builds the SQL predicate matching the given numbers (left) and the
     * string values to bind to its placeholders, in order (right).
     *
     * @param numbers
     * @return NumberMatcher
     */
    private static NumberMatcher getNumberQA(String[] numbers) {
        // Builds one OR-joined term per number. For example, for {A, B} where getShortPhone(A)
        // returns a different short form s and B is unchanged, the result is "(other LIKE ? AND
        // other NOT LIKE '%|%' OR other=?)" with the values ["%s", B]. AND binds tighter than OR
        // in SQL, so each term stays self-contained.
        StringBuffer numberMatchQ = new StringBuffer("(");

        ArrayList<String> numberMatchA = new ArrayList<String>(numbers.length);
        for (int i = 0; i < numbers.length; i++) {
            String number = numbers[i];
            if (i != 0) {
                numberMatchQ.append(" OR ");
            }
            // The all-contacts term "? is not null" bound to "1" is true for every row, so it
            // matches everything no matter what the other terms are.
            if (number != null && number.equals(THE_ALL_CONTACT)) {
                numberMatchQ.append("? is not null");
                numberMatchA.add("1");
            } else {
                String shortString = Util.getShortPhone(number);
                // A short form that differs from the input means the stored value may carry extra
                // formatting. The match then becomes a suffix LIKE on the short form.
                if (shortString != null && !shortString.equals(number)) {
                    // The NOT LIKE '%|%' guard keeps suffix matches off values containing '|',
                    // which this class uses for multi-party recipient lists (see unformat), so a
                    // single number does not pull in group conversations.
                    numberMatchQ.append("other LIKE ? AND other NOT LIKE '%|%'");
                    numberMatchA.add("%" + shortString);
                } else {
                    // Exact match when no shorter form exists.
                    numberMatchQ.append("other=?");
                    numberMatchA.add(number);
                }
            }
        }
        // Every term was appended inside this one pair of parentheses, so callers can join the
        // whole predicate with AND safely.
        numberMatchQ.append(")");
        return new NumberMatcher(numberMatchQ.toString(), numberMatchA);
    }


    /**
     * Opens a connection, counts the matching rows, gathers the sending accounts for the text
     * kind, then starts the main query and wraps its cursor in the returned iterator. The
     * connection stays open until the iterator's close is called. Placeholders are always bound in
     * the same order: device id at 1, the number values from 2 on, then the start and end dates
     * when a range is given. For example, with three numbers the dates go in positions 5 and 6.
     */
    public ResourceIterator<PDB.Message> getMsgItrForRecipientsAndDevice( String[] numbers, String did, boolean oldFirst, Calendar startRange, Calendar endRange) {
        try {
            Connection conn = SqliteJDBC.connectToDB( getDatabaseFile());
            // Any kind other than text maps to the vm table here; unsupported kinds are rejected
            // further down, when the message query is chosen.
            String tableName = Kind.softwareKind == Kind.SoftwareKind.TEXTMESSAGE ? "txt" : "vm";
            NumberMatcher numberMatchers = getNumberQA(numbers);

            String dateFilter = "";
            long dateStart = 0;
            long dateEnd = 0;

            // The date filter is added only when both ends of the range are given; one null end
            // means no date filter at all.
            if (startRange != null && endRange != null) {
                dateFilter = " and date >= ? and date <= ? ";

                switch (Kind.softwareKind) {
                case TEXTMESSAGE:
                    //978307200 seconds separate the Unix epoch from the Apple epoch (2001)
                    dateStart = startRange.getTimeInMillis()/1000 - 978307200L;
                    // Text rows store Apple-epoch seconds, so Unix milliseconds are reduced to
                    // seconds and the epoch offset is subtracted. For example, 978307260000 ms
                    // becomes 978307260 s, which gives 60.
                    dateEnd = endRange.getTimeInMillis()/1000 - 978307200L;
                    break;
                case VOICEMAIL:
                    // Voicemail rows store plain Unix seconds, so only the millisecond-to-second
                    // division is needed.
                    dateStart = startRange.getTimeInMillis()/1000;
                    dateEnd = endRange.getTimeInMillis()/1000;
                    break;
                }

            }

            // The number predicate and the date filter are pasted into the SQL text, and only
            // their values are bound.
            PreparedStatement countStmt = conn.prepareStatement("SELECT count(uid) FROM " + tableName + " WHERE mid>=0 and did=? and "+ numberMatchers.left + dateFilter) ;
            countStmt.setString(1,  did);
            // Binding starts at 2 because position 1 holds the device id.
            int queryIndex=2;
            for (String numberMatchA : numberMatchers.right) {
                countStmt.setString(queryIndex, numberMatchA);
                queryIndex++;
            }
            // dateFilter is never null here; it is non-empty exactly when a range was given, and
            // that decides whether two more parameters exist.
            if ((dateFilter != null) && (dateFilter.length() > 0)) {
                countStmt.setLong(queryIndex++, dateStart);
                countStmt.setLong(queryIndex++, dateEnd);
            }

            ResultSet countSet = countStmt.executeQuery();
            if (!(countSet.next())) {
                throw new RuntimeException("Unable to get messages count");
            }
            // The count is taken once, before iteration, and is what the iterator's count returns.
            final long count = countSet.getLong(1);
            countSet.close();
            countStmt.close();

            final String devAccountsTmp;

            {
                // Only the text kind gathers accounts; every other kind ends with a null summary.
                switch (Kind.softwareKind) {
                case TEXTMESSAGE:
                    // Restricted to outgoing messages (incoming=0), so it lists the accounts the
                    // device sent from within the same conversation and date filter.
                    PreparedStatement accountStmt = conn.prepareStatement("SELECT account FROM txt WHERE mid>=0 and did=? and incoming=0 and " + numberMatchers.left + dateFilter + " GROUP BY account");
                    accountStmt.setString(1, did);
                    queryIndex = 2;
                    for (String numberMatchA : numberMatchers.right) {
                        accountStmt.setString(queryIndex, numberMatchA);
                        queryIndex++;
                    }
                    if ((dateFilter != null) && (dateFilter.length() > 0)) {
                        accountStmt.setLong(queryIndex++, dateStart);
                        accountStmt.setLong(queryIndex++, dateEnd);
                    }

                    ResultSet accounts = accountStmt.executeQuery();
                    Set<String> acctSet = new TreeSet<String>();
                    while (accounts.next()) {
                        String account = accounts.getString(1);
                        if (account == null) {
                            continue;
                        }
                        String s = getNumEmailFromAccount(account);
                        if (s != null) {
                            acctSet.add(s);
                        }
                    }
                    accounts.close();
                    accountStmt.close();

                    // Joins with ", " and no trailing separator: the first flag skips the
                    // separator before the first entry.
                    StringBuilder sb = new StringBuilder();
                    boolean first = true;
                    for (String s : acctSet) {
                        if (!first) {
                            sb.append(", ");
                        }
                        first = false;
                        sb.append(s);
                    }

                    // An empty summary becomes null, so callers can test for null rather than for
                    // an empty string.
                    if (sb.length() > 0) {
                        devAccountsTmp = sb.toString();
                    } else {
                        devAccountsTmp = null;
                    }
                    sb=null;
                    break;
                default:
                    devAccountsTmp = null;
                }

            }

            final String devAccounts = devAccountsTmp;


            PreparedStatement msgStmt;
            switch(Kind.softwareKind) {
            case TEXTMESSAGE: {
                // The column order here fixes the getXxx indexes used in next(): 1 uid, 2 did, 3
                // other, 4 incoming, 5 date, 6 msg, 7 preview, 8 picture, 9 orig_mid, 10
                // chat_sender, 11 service, 12 send style, 13 alt_date, 14 balloon id, 15 account,
                // 16 was_downgraded, 17 error.
                String txtForStmt = "SELECT uid, did, other, incoming, date, msg, preview, picture, orig_mid, chat_sender, service, expressive_send_style_id, alt_date, balloon_bundle_id, account, was_downgraded, error FROM txt WHERE mid>=0 and did=? and " + numberMatchers.left + dateFilter + " ORDER BY date " + (oldFirst? "ASC" : "DESC");
                msgStmt = conn.prepareStatement(txtForStmt);
                break;
            }
            // Voicemail column order: 1 uid, 2 did, 3 other, 4 date, 5 audio, 6 duration, 7
            // transcript.
            case VOICEMAIL: msgStmt = conn.prepareStatement("SELECT uid, did, other, date, audio, duration, transcript FROM vm where mid>=0 and did=? and " + numberMatchers.left + dateFilter + " ORDER BY date " + (oldFirst? "ASC" : "DESC")); break;
            default: throw new RuntimeException("unable to get messages from this type of program");
            }

            // The main query gets exactly the same bindings as the count query, so the count
            // matches the number of rows the iterator yields.
            msgStmt.setString(1, did);

            queryIndex = 2;
            for (String numberMatchA : numberMatchers.right) {
                msgStmt.setString(queryIndex, numberMatchA);
                queryIndex++;
            }
            if ((dateFilter != null) && (dateFilter.length() > 0)) {
                msgStmt.setLong(queryIndex++, dateStart);
                msgStmt.setLong(queryIndex++, dateEnd);
            }
            final ResultSet messages;
            try {
                // An SQLiteException raised while running this query is reported as
                // CrashReporter.DiskSpaceException.
                messages = msgStmt.executeQuery();
            } catch (SQLiteException sqle) {
                throw new CrashReporter.DiskSpaceException(sqle);
            }
            // The iterator reads one row at a time from the open cursor. needsNextCall records
            // whether the cursor must be advanced before the next row is read, and stillMore
            // caches the result of the last advance.
            return new ResourceIterator<PDB.Message>() {
                private boolean needsNextCall = true;
                private boolean stillMore = true;
                public String getDeviceAccounts() {
                    return devAccounts;
                }

                // Advances the cursor at most once per returned element, so calling hasNext
                // repeatedly does not skip rows.
                public boolean hasNext() {
                    try {
                        if (needsNextCall) {
                            stillMore = messages.next();
                            needsNextCall=false;
                        }
                        return stillMore;
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                }
                // Works with or without a prior hasNext. If hasNext already advanced the cursor,
                // the cached row is used. Otherwise next advances the cursor itself, and throws
                // when there is no row. After hasNext has returned false, next always throws.
                public PDB.Message next() {
                    try {
                        // stillMore starts true, so a next call before any hasNext reaches the
                        // advance below instead of failing here.
                        if (!stillMore) {
                            throw new RuntimeException("Tried to next when hasNext returned false");
                        } else if (needsNextCall) {
                            if (!messages.next()) {
                                throw new RuntimeException("Tried to next when there was no next");
                            };
                        }
                        // Marks the current row as consumed so the following hasNext or next moves
                        // on.
                        needsNextCall = true;

                        switch(Kind.softwareKind) {
                        case TEXTMESSAGE:
                            PDB.Message m1 = new PDB.Message();
                            m1.uid = messages.getLong(1);
                            m1.device = String.valueOf(messages.getLong(2));
                            m1.name = messages.getString(3);
                            m1.incoming = messages.getBoolean(4);
                            m1.was_downgraded = messages.getInt(16);
                            m1.error = messages.getInt(17);
                            String service = messages.getString(11);
                            // Only the exact service string "SMS" maps to SMS; anything else, null
                            // included, is treated as iMessage.
                            if (service != null && service.equals("SMS")){
                                m1.service = PDB.Message.MessageService.SMS;
                            } else {
                                m1.service = PDB.Message.MessageService.iMessage;
                            }
                            PDB.setDate(m1, messages.getLong(5));
                            

                            // A stored 0 means no alternate date, so altDate stays unset rather
                            // than holding the Apple epoch start.
                            long altDateL = messages.getLong(13);
                            if (altDateL != 0) {
                                m1.altDate = PDB.dateWithAppleEpochSeconds(altDateL); 
                            }

                            String sendStyle =  messages.getString(12);
                            // Interning makes the few repeated style and bundle strings share one
                            // instance across many messages.
                            if (sendStyle != null)m1.expressive_send_style_id = sendStyle.intern();
                            
                            String balloonProvider = messages.getString(14);
                            if (balloonProvider != null)m1.balloon_bundle_id = balloonProvider.intern();
                            
                            // The text is read through the emoji-aware getter, and then U+FFFC
                            // placeholders are removed by stripObjChars.
                            String messageText = SqliteJDBC.getEmojiSafeString(messages, 6);
                            m1.message = MessagesDict.stripObjChars( messageText );
                            m1.preview =  messages.getString(7);
                            m1.picture = messages.getString(8);
                            // Stored paths are re-rooted into the app directory by file name. A
                            // file that is no longer there turns the field into null.
                            if ((m1.preview != null) && (m1.preview.length() > 0)) {
                                File f = new File(m1.preview);
                                m1.preview = getAttachmentPath(f);
                            }
                            if (m1.picture != null && m1.picture.length() > 0) {
                                File f =new File(m1.picture);
                                m1.picture = getAttachmentPath(f);
                            }
                            m1.orig_mid = messages.getLong(9);
                            // chat_sender is kept only for multi-party conversations, those whose
                            // other value contains '|'.
                            m1.chat_sender = ((m1.name != null) && (m1.name.indexOf('|') >= 0)) ? messages.getString(10) : null; 
                            // Stores only the part of the account after its prefix, or null.
                            m1.optAccount = getNumEmailFromAccount(messages.getString(15));

                            return m1;
                        case VOICEMAIL:
                            // Voicemail rows are built as PDBVM.VMMessage, with duration and
                            // transcript.
                            PDBVM.VMMessage m = new PDBVM.VMMessage();
                            m.uid = messages.getLong(1);
                            m.device = String.valueOf(messages.getLong(2));
                            m.name = messages.getString(3);
                            m.incoming = !"Outgoing Greeting".equals(m.name); // voicemails are received; the greeting PDBVM adds is the user's
                            // Stored Unix seconds times 1000 give the milliseconds Date expects;
                            // for example, 1000000000 becomes 1000000000000.
                            m.date = new Date(messages.getLong(4)*1000);
                            m.setAudio(messages.getString(5));
                            m.duration = messages.getLong(6);
                            m.message = messages.getString(7);
                            return m;
                        default:
                            throw new RuntimeException("Don't know how to get message for this program.");
                        }
                    } catch (SQLException e) {
                        System.out.println(e);
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }


                }

                @Override
                public void close() {
                    // Closes the connection opened by the enclosing method; the cursor cannot be
                    // read after this.
                    try {
                        conn.close();
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public long count() { return count;}

                @Override
                public void remove() {throw new UnsupportedOperationException("ah ah ah");}

            };
        } catch (Exception e) {
            // Everything thrown above, the DiskSpaceException included, reaches callers wrapped in
            // a RuntimeException, so callers must look at getCause to tell the failures apart.
            throw new RuntimeException(e);
        }
    }

    /**
     * Orders messages by date, except that two real messages (orig_mid >= 0) less than an hour
     * apart whose orig_mid values differ by under 5 are ordered by orig_mid instead. For example,
     * messages 20 minutes apart with orig_mid 102 and 100 put the one with 100 first when oldFirst
     * is set. If they are two hours apart, their dates decide. The result is negated when oldFirst
     * is false.
     */
    private Comparator<PDB.Message> makeMessageComparer(final boolean oldFirst){
        return new Comparator<PDB.Message>() {
            public int compare(PDB.Message m1, PDB.Message m2) {
                // Absolute difference in milliseconds, so the one-hour window applies whichever
                // message is later.
                long dateDiff = Math.abs(m1.date.getTime() - m2.date.getTime());
                int retVal;
                // 3600000 ms is one hour.
                if (    (dateDiff < 3600000L) //m1.date is within an hour of m2.date
                        && (m1.orig_mid >= 0) && (m2.orig_mid >= 0) //both real messages
                        && (Math.abs(m1.orig_mid - m2.orig_mid) < 5) //recent-ish
                        ) {
                    // Identical timestamps always compare equal, whatever their orig_mid values,
                    // and are not flipped for newest-first order.
                    if (dateDiff == 0) {
                        return 0;
                    } else {
                        long diff = (m1.orig_mid - m2.orig_mid);
                        retVal = diff > 0 ? 1 : (diff < 0 ? -1 : 0 );
                    }
                } else {
                    retVal = m1.date.compareTo(m2.date);
                }
                // Negating a result of -1, 0 or 1 gives the newest-first order without a second
                // comparator.
                return oldFirst? retVal : retVal * -1;
            }
            // This two-argument equals is an extra overload, not Comparator's equals(Object), so
            // sorting code never calls it.
            public boolean equals(PDB.Message m1, PDB.Message m2) {return m1.date.equals(m2.date);}
        };
    }

    /**
     * Collects every message passed to processMessage, in arrival order, into its public list.
     */
    private class MessageCollection implements PDB.I {
        public ArrayList<PDB.Message> retVal = new ArrayList<PDB.Message>();
        public void processMessage(PDB.Message m) { retVal.add(m); }
    }

    /**
     * Contact images keyed by device id followed by the short form of the number. All entries
     * belong to one device at a time; a lookup for another device disposes and clears them.
     */
    private static HashMap<String,Image> lookupImageForContactCache = new HashMap<String,Image>();
    /**
     * Device whose images are in the cache; null until the first lookup.
     */
    private static String contactCacheCurrDevice = null;

    //dispose every cached contact image and empty the cache
    private static void purgeAllContactThumbs() {
        // Removing through the iterator is needed because removing from the map while looping over
        // its entry set directly would throw ConcurrentModificationException.
        Set<Map.Entry<String,Image>> entrySet = lookupImageForContactCache.entrySet();
        Iterator<Map.Entry<String,Image>> entryItr = entrySet.iterator();
        while (entryItr.hasNext()) {
            Map.Entry<String,Image> entry = entryItr.next();
            Image value = entry.getValue();
            // SWT images hold native resources that are released only by dispose, so each one is
            // disposed before it is dropped from the map.
            value.dispose();
            entryItr.remove();
        }
    }

    /**
     * Returns the cached or freshly built thumbnail for a number. Null numbers get the default
     * image and group conversations get the group image; neither of these is cached. The returned
     * image belongs to the cache, which disposes it when the device changes, so callers should not
     * keep it past a device switch.
     */
    public static Image lookupImageForContact(String did, final String number, Display display) {
        if (number == null) {
            return Util.getDefaultImage( display ); 
        }
        if (Splitter.isGroupConvo( number )) {
            return Util.getGroupImage(display);
        }
        // Numbers are reduced to their short form so that differently formatted copies share one
        // cache entry and one suffix query.
        final String num = Util.getShortPhone(number);
        // The first lookup just records the device; a later lookup for a different device empties
        // the cache first.
        if (contactCacheCurrDevice == null) {
            contactCacheCurrDevice = did;
        } else if (!contactCacheCurrDevice.equals(did)) {
            contactCacheCurrDevice = did;
            purgeAllContactThumbs();
        }
        // Concatenated key, for example did "3" and short number "5551234" give "35551234".
        String cacheKey = did+num;
        Image cachedValue = lookupImageForContactCache.get(cacheKey);
        if (cachedValue != null) {
            return cachedValue;
        }

        try {
            Connection conn = SqliteJDBC.connectToDB( getDatabaseFile() );

            // Suffix LIKE on the short form; when several phonebook rows match, only the first row
            // returned is used.
            PreparedStatement stmt = conn.prepareStatement("SELECT img FROM phonebook WHERE did=? AND number like ?");
            stmt.setString(1, did);
            stmt.setString(2, "%" + num);
            ResultSet images = stmt.executeQuery();

            Image retVal = null;
            if (images.next()) {
                InputStream imgStream = images.getBinaryStream(1);
                if (imgStream != null) {
                    retVal = Util.makeContactThumb(imgStream, display);
                }
            }
            // A missing row or missing image blob falls back to the default image, and that
            // fallback is cached too, so the database is not asked again for this number.
            if (retVal == null) {
                retVal = Util.getDefaultImage( display );
            }
            conn.close();
            // Cached only after a successful query; an SQL failure caches nothing and is rethrown.
            lookupImageForContactCache.put(cacheKey, retVal);
            return retVal;
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            throw new RuntimeException(sqle);
        }
    }

    /**
     * Joins contact names into English. One name gives "A", two give "A and B", and three or more
     * give "A, B, and C" with a comma before the final "and". An empty array gives the empty
     * string.
     */
    public static String lookupNamesForContacts( String did, String[] numbers, boolean withNumber) {
        StringBuilder bigList  = new StringBuilder();;
        // Each name goes through lookupNameForContact, so every entry uses the same name cache and
        // format.
        for(int i = 0; i<numbers.length; i++) {
            if (i > 0) {
                if (numbers.length == 2) {
                    bigList.append(" and "); //two people
                } else {
                    bigList.append(", ");
                    if (i == numbers.length-1) {
                        bigList.append("and ");
                    }
                }
            }
            bigList.append(lookupNameForContact(did, numbers[i], withNumber));
        }
        return bigList.toString();
    }

    /**
     * Display names keyed by device, raw number and the withNumber flag, since the same contact is
     * formatted differently with and without its number.
     */
    private static HashMap<String,String> lookupNameForContactCache = new HashMap<String,String>();

    /**
     * Turns a number into a display name. Group conversations become "Group Chat: " followed by
     * each member's name, looked up one by one. Single numbers try an exact phonebook match, then
     * a suffix match on the short form. The result is "name [org]", plus " (number)" when
     * withNumber is set and a name or organisation exists, or the number itself when neither
     * exists. Null gives "unknown".
     */
    public static String lookupNameForContact(String did, final String number, boolean withNumber) {
        if (number == null) {
            return "unknown";
        }
        // Members are split on '|' and looked up recursively, so each member is cached on its own,
        // while the combined group string is never cached.
        if (Splitter.isGroupConvo(number)) {
            StringTokenizer st = new StringTokenizer(number, "|", false);
            StringBuilder nameBuilder = new StringBuilder();
            nameBuilder.append("Group Chat: ");
            String delim = ", ";
            while (st.hasMoreTokens()) {
                String oneNumber = st.nextToken();
                String name = lookupNameForContact(did, oneNumber, withNumber);
                nameBuilder.append(name);
                nameBuilder.append(delim);
            }
            // The prefix "Group Chat: " is longer than the separator, so the trailing ", " is
            // always trimmed. For example, "a|b" gives "Group Chat: NameA, NameB".
            if (nameBuilder.length() > delim.length())
            {
                nameBuilder.delete(nameBuilder.length()-delim.length(), nameBuilder.length());
            }
            return nameBuilder.toString();
        }

        try {
            // The key uses the raw number, not the short form, so formatting variants are cached
            // apart even when they resolve to the same contact.
            String cacheKey = did + number + withNumber;
            String cachedValue = lookupNameForContactCache.get(cacheKey);
            if (cachedValue != null) {
                return cachedValue;
            }
            Connection conn = SqliteJDBC.connectToDB( getDatabaseFile() );

            // The exact match is tried first, then the broader suffix match.
            PreparedStatement stmt = conn.prepareStatement("SELECT name, organization FROM phonebook WHERE did=? AND number=?");
            stmt.setString(1, did);
            stmt.setString(2, number);
            ResultSet contacts = stmt.executeQuery();

            String name = null;
            String org = null;
            if (contacts.next()) {
                name = contacts.getString(1);
                org = contacts.getString(2);
            } else {
                contacts.close();
                contacts = null;
                // The fallback query runs only when the short form differs from the number;
                // otherwise contacts stays null and the name stays unresolved.
                String shortString = Util.getShortPhone(number);

                // The old statement is closed before a new one is prepared into the same variable,
                // so the close after this block closes whichever statement is current.
                if (!shortString.equals(number)) { //number
                    stmt.close();
                    stmt = conn.prepareStatement("SELECT name, organization FROM phonebook WHERE did=? AND number like ?");
                    stmt.setString(1, did);
                    stmt.setString(2, "%" + shortString);
                    contacts = stmt.executeQuery();
                }
                if (contacts != null && contacts.next()) {
                    name = contacts.getString(1);
                    org = contacts.getString(2);
                }
            }

            if (contacts != null) {
                contacts.close();
            }
            stmt.close();
            conn.close();

            // With no phonebook data and withNumber set, the number itself is the answer and is
            // cached. Without withNumber, the else branch below ends up with the plain number too.
            if (((name == null) && (org == null)) && withNumber) {
                //cache the easy computation since that isn't cached already.
                lookupNameForContactCache.put(cacheKey, number);
                return number;
            } else {
                // Blank values count as absent after trimming. A contact with only whitespace in
                // both fields falls through to the plain number and gets no " (number)" suffix,
                // even with withNumber set.
                if (name != null){
                    name = name.trim();
                    if (name.length() == 0) {
                        name = null;
                    }
                }
                if (org != null) {
                    org = org.trim();
                    if (org.length() == 0) {
                        org = null;
                    }
                }

                // Format rules: name and org give "Name [Org]", name alone gives "Name", org alone
                // gives "Org". When withNumber is set, " (number)" is appended to any of these; a
                // bare number never gets it.
                StringBuilder retVal = new StringBuilder();

                boolean notNumber;
                if (name != null) {
                    notNumber = true;
                    if (org != null) {
                        retVal.append(name).append(" [").append(org).append("]");
                    } else {
                        retVal.append(name);
                    }
                } else if (org != null) {
                    notNumber = true;
                    retVal.append(org);
                } else {
                    notNumber = false;
                    retVal.append(number);
                }

                // notNumber blocks a doubled result such as "555 (555)".
                if (withNumber && notNumber) {
                    retVal.append(" (").append(number).append(")");
                }
                String fin =  retVal.toString();
                //cache the harder computation.
                lookupNameForContactCache.put(cacheKey, fin);
                return fin;
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            throw new RuntimeException(sqle);
        }
    }

    /**
     * Motion database path, built when the class loads from PDB.decipherAppDir as it is at that
     * time.
     */
    public static String motionDB = PDB.decipherAppDir + File.separator + "motion.sqlite";

    /**
     * Bit in the flags column that marks automotive motion.
     */
    private static final int AUTO = 0x08;
    /**
     * Bit in the flags column that marks a stationary sample.
     */
    private static final int STATIONARY = 0x01;

    /**
     * Merges another motion database into the local one. The table is created if needed, the
     * source file is attached as "phone", and every row is copied over. INSERT OR IGNORE with
     * UNIQUE(date, flags) skips rows already present, so importing the same file twice adds
     * nothing.
     */
    public static void integrateMotionDB(File newMotionDB) {
        try {
            Connection conn = SqliteJDBC.connectToDB(motionDB);
            // The UNIQUE(date, flags) constraint is what makes the INSERT OR IGNORE below drop
            // repeated samples.
            PreparedStatement create = conn.prepareStatement("CREATE TABLE IF NOT EXISTS motion_activity (    date integer,    flags integer,    confidence integer,    UNIQUE (date, flags))");
            create.execute();
            create.close();
            // ATTACH takes the file path as a bound value, and the schema name "phone" is how the
            // copy below refers to that source.
            PreparedStatement importStmt = conn.prepareStatement("ATTACH DATABASE ? AS phone");
            importStmt.setString(1, newMotionDB.getAbsolutePath());
            importStmt.execute();
            importStmt.close();

            // Copies every sample in a single statement.
            importStmt = conn.prepareStatement("INSERT OR IGNORE INTO motion_activity (date, flags, confidence) SELECT date, flags, confidence FROM phone.motion_activity");
            importStmt.execute();
            importStmt.close();

            conn.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Prints to standard output an HTML list for each drive found in the motion samples between
     * start and end. start and end are Apple-epoch seconds, the same unit as the date column. A
     * drive opens on a sample with the AUTO bit and closes on the next sample without it. It
     * prints pause and resume lines along the way and, at the end, every outgoing text sent
     * between the drive's start and end.
     */
    public static void generationMotionPage(String did, long start, long end) {
        try {
            Connection conn = SqliteJDBC.connectToDB(motionDB);
            Connection smsConn = SqliteJDBC.connectToDB(getDatabaseFile());
            // Short date and time format in the default locale, used for every line printed.
            DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            // Only outgoing texts (incoming=0) are listed. This statement is prepared once and
            // given new values at each drive's end.
            PreparedStatement getTexts = smsConn.prepareStatement("SELECT other, msg, date FROM txt WHERE did=? AND date >= ? and date <= ? AND incoming=0 ORDER BY date");

            // The placeholders come end first, then start, which is why the two binds below go in
            // that order.
            PreparedStatement getAutos = conn.prepareStatement("SELECT date, flags FROM motion_activity WHERE date <= ? AND date >= ? ORDER BY DATE ASC");

            getAutos.setLong(1, end);
            getAutos.setLong(2,start);
            ResultSet rs = getAutos.executeQuery();
            // startedDriving doubles as the state flag: 0 means no drive is open.
            // startedDrivingApple keeps the same moment in the database's units for the text
            // query.
            long startedDrivingApple = 0;
            long startedDriving = 0;
            boolean stationary = false;
            while (rs.next()) {
                // flags is tested bit by bit, so one sample can be both AUTO and STATIONARY. The
                // date that follows converts Apple-epoch seconds to Unix ms; for example, 100
                // becomes (100+978307200)*1000 = 978307300000.
                long flags = rs.getLong(2);
                //Apple epoch seconds to Unix milliseconds
                long date = (rs.getLong(1)+978307200L)*1000L;

                // For example, samples with flags 0x08, 0x09, 0x08 and 0x00 print Started, Pause,
                // Resume and Stopped, then the texts from the first to the last sample. A drive
                // that opens with 0x09 is marked stationary from the start.
                if (startedDriving == 0) {
                    if ((flags&AUTO) != 0) {
                        stationary = ((flags&STATIONARY) != 0);
                        startedDriving =  date;
                        startedDrivingApple = rs.getLong(1);
                        System.out.println("<ul class=\"list-group\">");
                        System.out.println("\t<li class=\"list-group-item\">Started Driving " + formatter.format(new Date(date) ) + (stationary? " Stationary ":"") + "</li>");
                    }
                } else {
                    // Any sample with the stationary bit reports a pause, even if the drive was
                    // already paused. Resume is reported only on the first non-stationary sample
                    // after a pause.
                    if ((flags&STATIONARY) != 0) {
                        stationary=true;
                        System.out.println("\t<li class=\"list-group-item\">Pause Driving " + formatter.format(new Date(date) ) + "</li>");
                    } else if (stationary) {
                        stationary=false;
                        System.out.println("\t<li class=\"list-group-item\">Resume Driving " + formatter.format(new Date(date) ) + "</li>");
                    }
                    // A sample without the AUTO bit ends the drive. The pause and resume checks
                    // above run for this sample too, before the stop line.
                    if ((flags&AUTO) == 0) {
                        System.out.println("\t<li class=\"list-group-item\">Stopped Driving " + formatter.format(new Date(date) ) + "</li>");
                        // The text window runs from the drive's first sample to this stopping
                        // sample, both in Apple seconds, so no conversion is needed.
                        getTexts.setString(1, did);
                        getTexts.setLong(2, startedDrivingApple);
                        getTexts.setLong(3, rs.getLong(1));
                        ResultSet texts = getTexts.executeQuery();
                        while (texts.next()) {
                            String message = SqliteJDBC.getEmojiSafeString(texts,2);
                            String recipient = MessagesDict.lookupNameForContact(did,texts.getString(1),false);
                            // Same Apple-second to Unix-millisecond conversion as for the motion
                            // samples.
                            long msgdate = (texts.getLong(3)+978307200L)*1000L;
                            System.out.println("\t<li class=\"list-group-item list-group-item-danger\">Message sent to :" + recipient + " at " + formatter.format(new Date(msgdate))+ "<br/><br/>" + message + "</li>");

                        }

                        System.out.println("</ul>");
                        // Resetting to 0 lets the next AUTO sample open a new list.
                        startedDriving = 0;
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * @return the SWT device zoom in percent (100 = unscaled)
     */
    public static int getDeviceZoom() {
        //Convenient wrapper for the SWT implementation of per-monitor high-DPI info.
        return DPIUtil.getDeviceZoom();
    }




    /**
     * Set after a read failure so later calls return null without trying the resource again.
     */
    private static boolean _abortPlayButton = false;
    /**
     * Image loaded once and shared by every later call.
     */
    private static BufferedImage _playButton;
    /**
     * Loads the play-button overlay the first time and returns the cached copy afterwards. A
     * missing resource leaves the image null without setting the abort flag, so the next call
     * tries again; an IOException posts a crash report and stops retries.
     */
    public static BufferedImage getPlayButtonOverlay() throws IOException{
        if (_playButton == null && !_abortPlayButton) {
            int deviceZoom = getDeviceZoom();
            String resourceForZoom = null;
            // Only a zoom of exactly 200 picks the double-size resource; every other zoom, 150 and
            // 300 included, uses the standard one.
            if (deviceZoom == 200 ) {
                resourceForZoom = "res2_0x/playbutton.png";
            } else {
                resourceForZoom ="res/playbutton.png";
            }

            try {
                // The path is relative, so it resolves against Util's package.
                InputStream is =  Util.class.getResourceAsStream(resourceForZoom);
                if (is != null) {
                    _playButton = ImageIO.read(is);
                }
                IOUtils.closeQuietly( is );
            } catch (IOException ioe) {
                //Something must have gone REALLY wrong at build time for this to have occurred.
                StringBuilder silentCrashToReport = CrashReporter.formatError(ioe, CrashReporter.DTErrorKind.UNKNOWN, resourceForZoom);
                Util.postCrashReport( silentCrashToReport.toString() , true);
                _playButton = null;
                // From here on every call returns null at once.
                _abortPlayButton = true;
            }
            return _playButton;
        } else {
            return _playButton;
        }
    }


    /**
     * Splits an array into consecutive chunks of chunkSize, with a shorter last chunk when the
     * length is not a multiple. For example, 23 items in chunks of 10 give [0,10), [10,20) and
     * [20,23); 20 items give exactly two full chunks; 0 items give an empty outer array. chunkSize
     * must be positive.
     */
    private static String[][] splitStrings(String[] data, int chunkSize) {
        final int length = data.length;
        // Adding chunkSize-1 before dividing rounds up, for example (23+9)/10 = 3.
        final String[][] dest = new String[(length + chunkSize - 1)/chunkSize][]; //rounds up
        int destIndex = 0;
        int stopIndex = 0;

        // Copies only full chunks; stopIndex ends at the end of the last full chunk.
        for (int startIndex = 0; startIndex + chunkSize <= length; startIndex += chunkSize) {
            stopIndex += chunkSize;
            dest[destIndex++] = Arrays.copyOfRange(data, startIndex, stopIndex);
        }

        // When stopIndex stops short of the length, the leftover items form the final, shorter
        // chunk.
        if (stopIndex < length)
            dest[destIndex] = Arrays.copyOfRange(data, stopIndex, length);

        return dest;
    }

    //Generates preview thumbnails for the given recipients in batches of 10.
    public static void generateThumbsForRecipientsAndDevice(String[] numbers, String did, ProgressBar pb) {
        // Batches of 10 keep each SQL predicate to at most ten number terms. Each batch resets the
        // progress bar's maximum to its own row count.
        final String[][] batches = splitStrings(numbers, 10);
        for (int i = 0; i < batches.length; i++) {
            generateThumbsForRecipientsAndDevice(batches[i], did, pb, i, batches.length);
        }
    }

    /**
     * Builds a preview thumbnail for every live picture row of the given numbers whose preview is
     * missing or was made with the other size prefix. Each thumbnail gets a new unique file, the
     * old preview file is removed, and the row's preview path is updated.
     */
    private static void generateThumbsForRecipientsAndDevice(String[] numbers, String did, ProgressBar pb, int batchNumber, int totalBatches) {
        try {
            // Only the text kind has picture attachments; other kinds return right away.
            if (Kind.softwareKind != Kind.SoftwareKind.TEXTMESSAGE) {
                System.out.println("No thumbs in not DTM");
                return;
            }

            String THUMBNAIL_PREFIX;
            int THUMBNAIL_DIM;

            // The preference defaults to true, so high-resolution thumbnails are the default.
            if (Preferences.getBooleanPreferenceItem("tmBigThumbs", true)) {
                THUMBNAIL_PREFIX = HIGHRES_THUMBNAIL_PREFIX;
                THUMBNAIL_DIM = HIGHRES_THUMBNAIL_DIM;
            } else {
                THUMBNAIL_PREFIX = LOWRES_THUMBNAIL_PREFIX;
                THUMBNAIL_DIM = 200;
            }

            BufferedImage playButton = MessagesDict.getPlayButtonOverlay();
            Connection conn = SqliteJDBC.connectToDB( getDatabaseFile());
            String tableName = "txt";
            NumberMatcher numberMatchers = getNumberQA(numbers);

            // Prepared once outside the loop and given new values for each row that gets a new
            // thumbnail.
            PreparedStatement updatePreview =conn.prepareStatement("UPDATE txt SET preview=? WHERE uid=?");

            // Selects rows whose preview is null, empty or not named with the current prefix, so a
            // thumbnail already made at this size is skipped on a later run.
            PreparedStatement countStmt = conn.prepareStatement("SELECT count(*) FROM txt WHERE mid>=0 and did=? and "+ numberMatchers.left +" and picture IS NOT NULL and (preview IS NULL OR preview==''  OR preview NOT LIKE '%"+ THUMBNAIL_PREFIX +"%')");

            countStmt.setString(1, did);
            int queryIndex = 2;
            for (String numberMatchA : numberMatchers.right) {
                countStmt.setString(queryIndex++, numberMatchA);
            }

            ResultSet countSet = countStmt.executeQuery();
            if (!countSet.next()) {
                throw new RuntimeException("Unable to get messages count");
            }
            int count = countSet.getInt(1);
            countSet.close(); //close right away so the sqlite WAL resources are released
            countStmt.close();
            // The progress bar's maximum is this batch's count of rows to process.
            Splitter.setProgressBarMax(pb, count);

            PreparedStatement msgStmt = conn.prepareStatement("SELECT uid, picture, preview FROM txt WHERE mid>=0 and did=? and "+ numberMatchers.left +" and picture IS NOT NULL and (preview IS NULL OR preview==''  OR preview NOT LIKE '%"+ THUMBNAIL_PREFIX +"%')");
            msgStmt.setString(1, did);
            queryIndex = 2;
            for (String numberMatchA : numberMatchers.right) {
                msgStmt.setString(queryIndex++, numberMatchA);
            }
            final ResultSet messages = msgStmt.executeQuery();


            int pbCount=0;
            while (messages.next()) {
                try {
                // The counter increases after the test, so the bar is updated at rows 1, 11, 21
                // and so on, with the values 1, 11 and 21.
                if (pbCount++ % 10 == 0) {
                    Splitter.updateProgressBar(pb, pbCount);
                }
                // The stored picture path is re-rooted into the app directory by file name.
                final String picPath = getAttachmentPath( new File (messages.getString(2)));
                long uid = messages.getLong(1);
                // Each thumbnail gets a new unique name carrying the size prefix, which is what
                // the selection query checks on later runs.
                String thumbPath = PDB.uniqueDecipherFile(THUMBNAIL_PREFIX, "jpg");
                File f = new File(thumbPath);


                // syncExec runs the conversion on the display thread and blocks until it ends, so
                // the file checks after it see the final state of f.
                pb.getDisplay().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        boolean made = false;
                        // HEIC files try the native converter first. Its success counts only if a
                        // non-empty file really exists.
                        if (Util.isHEIC( picPath )) {
                            made  = HEICConverter.nativeHEICtoJPEGThumb(picPath, f.getAbsolutePath(), THUMBNAIL_DIM);
                            made = made && f.exists() && f.length() > 0;
                        }
                        if (!made) {
                            try {
                                // General image path: the image is read at full size and then
                                // fitted to the box without enlarging. A failure here is ignored
                                // so that the video and PDF paths can try.
                                thumbnailNoScaleUp(Thumbnails.of(new File(picPath)).scale(1.0).asBufferedImage(), f, THUMBNAIL_DIM);
                            } catch (Exception e1) {
                            // maybe it was a video?
                            } catch (OutOfMemoryError oom) {
                                //Drop the partial thumbnail so the file is not used.
                                System.out.println("****OOOM on image " + picPath);
                                if (f.exists()) {
                                        f.delete();
                                }
                            }
                        }

                        // Whatever happened above, the file on disk decides success from here on.
                        made = f.exists() && f.length() > 0;
                        if (!made) {
                            try {
                                // Video path: a frame is written to f and then re-encoded in
                                // place. With the overlay, Thumbnails.size fits the frame to the
                                // box and draws the play button in the centre at 0.8 opacity;
                                // without it, the frame is fitted without enlarging.
                                made =generateVideoThumb(picPath, f);
                                if (made) {
                                    try {
                                        if (playButton == null ) {
                                            thumbnailNoScaleUp(Thumbnails.of(f).scale(1.0).asBufferedImage(), f, THUMBNAIL_DIM);
                                        } else {
                                            // size() here may enlarge a frame smaller than the
                                            // box, unlike thumbnailNoScaleUp.
                                            Thumbnails.of(f).size( THUMBNAIL_DIM, THUMBNAIL_DIM).watermark( Positions.CENTER, playButton, 0.8f).outputQuality( 1 ).toFile(f);
                                        }
                                    } catch (Exception e2) {
                                        if (f.exists()) {
                                            f.delete();
                                        }
                                    }
                                } else {
                                    made = false;
                                    if (f.exists()) {
                                        f.delete();
                                    }
                                }
                            } catch (Throwable t) {
                                if (f.exists()) {
                                    f.delete();
                                }
                            }
                        }
                        if (!made) {
                            // Last resort: the first page is rendered as a PDF at 72 DPI in RGB
                            // and fitted to the box. Documents with no pages produce nothing.
                            PDDocument document = null;
                            try {
                                document = PDDocument.load(new File(picPath));
                                PDFRenderer pdfRenderer = new PDFRenderer(document);
                                if (document.getNumberOfPages() > 0) {
                                    // Page index 0 is the first page.
                                    BufferedImage bim = pdfRenderer.renderImageWithDPI(0, 72, ImageType.RGB);
                                    thumbnailNoScaleUp(bim, f, THUMBNAIL_DIM);
                                    made = true;
                                }
                            } catch (Exception e3) {
                                System.out.println("pdf thumb failed");
                                e3.printStackTrace();
                            } catch (OutOfMemoryError e4) {
                                e4.printStackTrace();
                            }
                            // The document is closed whether rendering worked or not, and a
                            // failure while closing is only printed.
                            if (document != null) {
                                try {
                                    document.close();
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        }
                    }
                });

                // A zero-length file is discarded. When no file was made, the row is left alone,
                // so it is selected again next time.
                if (f.exists() && (f.length() <= 0)) {
                    f.delete();
                } else if (f.exists()) {
                    //Yay it worked.
                    //try to delete the old preview if there was one; but there might not be
                    //because acual jpg's do not get previews.
                    try {
                        // Removes the previous preview file unless it resolves to the new
                        // thumbnail itself; a missing old preview is not an error.
                        String prePath = messages.getString(3);
                        if (prePath != null && prePath.length() > 0) {
                            File previewFile = getAttachmentFile( new File( prePath ) );
                            // getAttachmentFile returns null for a missing file, so only an
                            // existing, different file is deleted.
                            if (previewFile != null && !previewFile.equals(f)) { //if the previous one was already this one, .equals will be true..
                                previewFile.delete();
                            }
                        }
                    } catch (Exception e) {
                        //no previous preview, no big deal.
                    }

                    // The stored preview path is the full path of the new thumbnail.
                    updatePreview.setString(1, thumbPath);
                    updatePreview.setLong(2, uid);
                    updatePreview.executeUpdate();
                }
                } catch (Exception e) {
                    // A failure on one row is printed and the loop moves on to the next row.
                    e.printStackTrace();
                }
            } //message loop

            messages.close();
            msgStmt.close();
            updatePreview.close();
            conn.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }



    /**
     * Reads an image from an input stream, subsampled so that it is roughly
     * the size of x by y while keeping the aspect ratio.
     *
     * @param inputStream an input stream containing a valid image.
     * @param x the target width.
     * @param y the target height.
     * @param progressListener a IIOReadProgressListener to add to the reader, or null.
     * @return A BufferedImage containing the subsampled image from the inputStream.
     * @throws IOException if no image reader for the input stream is available.
     */
    public static BufferedImage subsampleImage(ImageInputStream inputStream, int x, int y, IIOReadProgressListener progressListener) throws IOException {
        // Reads the image at a reduced size by sampling every nth pixel in each direction, with n
        // from scaleSubsamplingMaintainAspectRatio, so large images are never fully decoded.
        BufferedImage resampledImage = null;

        // Takes the first reader that does not ignore metadata. If all of them do, the last one
        // listed is used, and null means no reader at all.
        Iterator<ImageReader> readers = ImageIO.getImageReaders(inputStream);
        ImageReader reader = null;
        while (readers.hasNext()) {
            reader = readers.next();
            if (!reader.isIgnoringMetadata()) { //not sure why this is important
                break;
            }
        }
        if (reader == null) {
            throw new IOException("No reader available for supplied image stream.");
        }

        ImageReadParam imageReaderParams = reader.getDefaultReadParam();
        reader.setInput(inputStream);
        final Dimension imageSize = new Dimension(reader.getWidth(0), reader.getHeight(0));
        final Dimension targetSize = new Dimension(x, y);
        // Both axes use the same step, which keeps the aspect ratio. For example, a step of 4 on
        // 4000x3000 gives 1000x750.
        final int subsampling = (int) scaleSubsamplingMaintainAspectRatio(imageSize, targetSize);

        // A listener of null is accepted by ImageReader and does nothing.
        imageReaderParams.setSourceSubsampling(subsampling, subsampling, 0, 0);
        reader.addIIOReadProgressListener(progressListener);
        resampledImage = reader.read(0, imageReaderParams);
        reader.removeAllIIOReadProgressListeners();

        return resampledImage;
    }


    /**
     * Retrieves the rounded factor by which the image size can be divided to
     * approach the target size while maintaining aspect ratio.
     *
     * @param imageSize size of original image
     * @param targetSize size to fit image into
     * @return subsampling scale
     */
    public static long scaleSubsamplingMaintainAspectRatio(final Dimension imageSize, final Dimension targetSize)
    {
        // Returns the rounded ratio of the image to the target along the width, or along the
        // height when the width already fits, and 1 when both fit. For example, 4000x3000 into
        // 500x500 gives round(8.0) = 8, and 450x1200 gives round(2.4) = 2. Because of rounding,
        // 700 into 500 gives round(1.4) = 1 and 1249 into 500 gives 2, which leaves 624.
        long subsampling = 1;

        // The width is checked first; the height is looked at only when the width already fits.
        if (imageSize.getWidth() > targetSize.getWidth())
        {
            subsampling = Math.round(imageSize.getWidth() / targetSize.getWidth());
        }
        else if (imageSize.getHeight() > targetSize.getHeight())
        {
            subsampling = Math.round(imageSize.getHeight() / targetSize.getHeight());
        }

        return subsampling;
    }

    /**
     * Full-text MATCH on the search table, joined to txt by rowid to get each row's date, newest
     * first. The fifth column is a literal null, so every SearchResult from this query has a null
     * party name.
     */
    private static PreparedStatement getMessageSearchStmt(Connection conn) throws SQLException {
        return conn.prepareStatement("select search.docid, search.did, search.incoming, search.other, null, search.msg, txt.date from search left outer join txt on docid=txt.rowid where search.msg match ? ORDER BY txt.date DESC");
    }

    /**
     * Runs a full-text search and returns the hits as SearchResults. When SQLite rejects the query
     * syntax, it removes the characters that most often break the syntax and tries once more. A
     * second failure is reported as InvalidSearchQueryException, and other errors are wrapped in a
     * RuntimeException whose message is the query.
     */
    public static ArrayList<SearchResult> textSearch(String query) {


        try {
            Connection conn = SqliteJDBC.connectToDB( getDatabaseFile() );
            PreparedStatement searchStmt = getMessageSearchStmt(conn);
            searchStmt.setString(1, query);
            ResultSet rs;
            // The first attempt uses the query exactly as given.
            try {
                rs = searchStmt.executeQuery();
            } catch (SQLException goofyQuery) {
                //Sorry, we are making a very generous query search assumption that you want
                //a "space means AND" but with more permissive handling of special characters
                //so we attempt to re-try your search.
                searchStmt.close();
                // A new statement is prepared for the retry after the failed one is closed.
                searchStmt = getMessageSearchStmt(conn);
                String[] illegalWords = {"\"", "\\", "(", ")"};
                for (String word : illegalWords) {
                    query = query.replace(word,"");
                }
                query = query.trim();
                // A single trailing OR or AND is removed, OR being checked first. For example,
                // "\"cats\" AND" becomes "cats AND" after stripping and trimming, then "cats "
                // here.
                if (query.endsWith("OR")) {
                    query = query.substring(0,query.length()-2);
                }
                if (query.endsWith("AND")) {
                    query = query.substring(0,query.length()-3);
                }


                // The cleaned query is bound to the new statement.
                searchStmt.setString(1, query);
                try {
                    rs = searchStmt.executeQuery();
                } catch (SQLException goofyQuery2) {
                    // The second syntax failure gets its own exception type so callers can tell a
                    // bad query from a database error.
                    throw new InvalidSearchQueryException();
                }

            }
            ArrayList<SearchResult> retVal = new ArrayList<SearchResult>();
            // Rows without a matching txt row have a null date, which getLong reads as 0.
            while (rs.next()) {
                long uid = rs.getLong(1);
                String did = rs.getString(2);
                boolean incoming = rs.getBoolean(3);
                String other = rs.getString(4);
                String name = rs.getString(5);
                String msg = rs.getString(6);
                long dateLong = rs.getLong(7);

                PDB.Message m = new PDB.Message();
                m.uid = uid;
                m.device = did;
                m.incoming = incoming;
                m.name = other;
                m.message = msg;
                PDB.setDate(m,dateLong);
                SearchResult sr = new SearchResult(m, name );
                retVal.add(sr);
            }

            rs.close();
            searchStmt.close();
            conn.close();


            return retVal;
        } catch (Exception e) {
            // The search-query exception goes out as it is; every other exception is wrapped, with
            // the query as the message.
            if (e instanceof InvalidSearchQueryException) {
                throw (InvalidSearchQueryException) e;
            }
            throw new RuntimeException(query, e);

        }
    }

    /**
     * Thrown by textSearch when the query fails even after cleaning.
     */
    public static class InvalidSearchQueryException extends  RuntimeException {

    }

    /**
     * A found message together with an optional party name; both search methods here leave the
     * name null.
     */
    public static class SearchResult {
        public PDB.Message m;
        public String partyName;

        public SearchResult(PDB.Message pM, String pPartyName) {
            super();
            m = pM;
            partyName = pPartyName;
        }
    }


    /**
     * Lists live picture messages on the device in a 31-day window that starts at the beginning of
     * the start day, newest first, with equal dates ordered by orig_mid descending. Only the text
     * kind is supported, and a null device throws.
     */
    public static ArrayList<SearchResult> getPhotoSearch(String did, Calendar startRange ) {
        if (did == null) {
            throw new RuntimeException("PhotoSearch with null device selection");
        }
        ArrayList<SearchResult> retVal = new ArrayList<SearchResult>();
        try {
            // The hour and minute of the caller's Calendar object are set to 0 here, so the
            // caller's object changes; seconds and milliseconds are left as they are.
            startRange.set(Calendar.HOUR_OF_DAY,0);
            startRange.set(Calendar.MINUTE, 0);
            long dateStart=0;

            switch (Kind.softwareKind) {
            case TEXTMESSAGE:
                // Converted to Apple-epoch seconds to match the date column, as in
                // getMsgItrForRecipientsAndDevice.
                dateStart = startRange.getTimeInMillis()/1000 - 978307200L; //to Apple epoch seconds
                break;
            default: throw new RuntimeException("Not a query for other apps");
            }

            Connection conn = SqliteJDBC.connectToDB( getDatabaseFile());

            PreparedStatement msgStmt;
            switch (Kind.softwareKind) {
            case TEXTMESSAGE:
                msgStmt = conn.prepareStatement("SELECT uid, did, incoming, other, preview, picture, date FROM txt WHERE mid>=0 and did=? and date >= ? AND date <= ? AND picture is not null ORDER BY date DESC, orig_mid DESC");
                msgStmt.setString(1, did);
                msgStmt.setLong(2,dateStart);
                // The window is inclusive at both ends: dateStart through dateStart + 2678400
                // seconds.
                msgStmt.setLong(3, dateStart+2678400 /*31 days*/);
                break;
            default: throw new RuntimeException("Not a query for other apps");
            }
            final ResultSet messages = msgStmt.executeQuery();


            while (messages.next()) {
                PDB.Message m = new PDB.Message();
                SearchResult sr = new SearchResult(m, null );
                m.uid = messages.getLong(1);
                m.device = String.valueOf(messages.getLong(2));
                m.name = messages.getString(4);
                m.incoming = messages.getBoolean(3);
                PDB.setDate(m, messages.getLong(7));
                m.preview = messages.getString(5);
                m.picture = messages.getString(6);
                // Paths are re-rooted into the app directory by file name, and files that are gone
                // become null, as in the main iterator.
                if ((m.preview != null) && (m.preview.length() > 0)) {
                    File f = new File(m.preview);
                    m.preview = getAttachmentPath(f);
                }
                if ((m.picture != null) && (m.picture.length() > 0)) {
                    File f = new File(m.picture);
                    m.picture = getAttachmentPath(f);
                }
                retVal.add(sr);
            } //message loop
            messages.close();
            msgStmt.close();
            conn.close();

            return retVal;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }




    /**
     * Absolute path of the re-rooted attachment, or null when no such regular file exists.
     */
    private static String getAttachmentPath(File fromDB) {
        File reconstructPath = getAttachmentFile( fromDB );
        if ( reconstructPath != null) {
            return reconstructPath.getAbsolutePath();
        }
        return null;
    }

    /**
     * Keeps only the file name of the stored path and looks for it in the app directory. For
     * example, /old/dir/attach1.jpg maps to attach1.jpg in the app directory, and a missing file
     * or a directory of that name gives null.
     */
    private static File getAttachmentFile( File fromDB ) {
        if ( fromDB != null ) {
            // The stored directory is dropped on purpose: only the name is used to find the file.
            File reconstructPath = new File( PDB.getDecipherAppDir( ), fromDB.getName( ) );
            if ((reconstructPath != null) && reconstructPath.exists( ) && !reconstructPath.isDirectory() ) {
                return reconstructPath;
            }
        }
        return null;
    }

    /**
     * The Messages folder under the user's home Library.
     */
    public static File getMessagesFolder() {
        return new File(System.getProperty("user.home") + File.separator + "Library" + File.separator + "Messages");
    }


    /**
     * Imports macOS Messages from copies of chat.db and its WAL file, not the live files. It
     * checks the database's client version, reports the oldest and newest message dates, imports
     * messages under this computer's device id and then imports contacts. The later of the two
     * files' modification times becomes the device's modified value.
     */
    public static void readMessagesOSX (LoadingDialog loadDialog) throws Exception{
        // Temporary copy of chat.db, deleted when the JVM exits.
        File messagesDB = File.createTempFile("dtmmsg", "sqlite");
        // The WAL copy is named after the temporary database plus "-wal", which is the name SQLite
        // looks for when it opens that copy, so unflushed changes are still read.
        File messagesDBWal = new File(messagesDB.getParent(), messagesDB.getName()+"-wal");
        messagesDB.deleteOnExit();
        messagesDBWal.deleteOnExit();
        // Holds the later of the WAL and database modification times.
        long messagesLastModified = 0;
        File messagesFolder = getMessagesFolder();
        File wal = new File(messagesFolder, "chat.db-wal");
        if ( wal.exists() ) {
            messagesLastModified = wal.lastModified();
            // The WAL is copied before the database.
            PDB.copyFile(wal, messagesDBWal);
            System.out.println("Wal file copy is" + messagesDBWal);
        }

        File chat = new File(messagesFolder, "chat.db");
        if ( chat.exists() ) {
            // All reads below use this copy.
            PDB.copyFile(chat, messagesDB);
            System.out.println("Messages copy is" + messagesDB);
            long modified = chat.lastModified();
            if (modified > messagesLastModified) {
                messagesLastModified = modified;
            }
            // Two connections are used: one to this store and one to the copied Messages database.
            Connection dtmConn = SqliteJDBC.connectToDB( getDatabaseFile());
            Connection messagesConn = SqliteJDBC.connectToDB( messagesDB ); //MacOS X

            // The client version comes from the Messages database's own properties table; when the
            // row is missing, the version stays 0.
            PreparedStatement versionStmt = messagesConn.prepareStatement("SELECT value from _SqliteDatabaseProperties where key='_ClientVersion'");
            ResultSet versionRs = versionStmt.executeQuery();
            long version = 0;
            if (versionRs.next()) {
                version = versionRs.getLong(1);

            }
            versionRs.close();


            // Only versions within this inclusive range are imported; any other version gets the
            // update notice and no import.
            if (version >= 7006L && version <= 13500L) {
                //supported range of Messages database versions
                PreparedStatement earlyMessage = messagesConn.prepareStatement("SELECT date FROM message ORDER BY date limit 1;");
                // The earliest and latest message dates are shown to the user before the import
                // starts.
                ResultSet emRS = earlyMessage.executeQuery();
                if (emRS.next()) {
                    BigDecimal date = emRS.getBigDecimal(1);
                    loadDialog.appendText("Oldest message is from "+ PDB.dateWithAppleEpochSeconds( PDB.truncateDateToSeconds( date)));
                }
                emRS.close();
                earlyMessage.close();

                PreparedStatement lateMessage = messagesConn.prepareStatement("SELECT date FROM message ORDER BY date DESC limit 1;");
                ResultSet lmRS = lateMessage.executeQuery();
                if (lmRS.next()) {
                    BigDecimal date = lmRS.getBigDecimal(1);
                    loadDialog.appendText("Newest message is from "+ PDB.dateWithAppleEpochSeconds( PDB.truncateDateToSeconds( date)));
                }
                lmRS.close();
                lateMessage.close();

                // Cache of normalized numbers shared by the message import and the contact import,
                // so both produce the same forms.
                final HashMap<String,String> lookupBox = new HashMap<String,String>(100);
                long did = readMessages7to12(messagesConn, dtmConn, messagesLastModified, loadDialog, lookupBox);
                // Contacts are imported only after messages were imported under a valid device id.
                if (did  >= 0) {
                    loadDialog.appendText("Importing contacts for macOS Messages...");
                    importContactsForMessages7to9(dtmConn, did, lookupBox, loadDialog);
                }
            } else {
                loadDialog.appendText("This version of macOS is newer than the  version of Decipher TextMessage. Please update Decipher TextMessage or contact us if no update is available. https://vendor.example/support.html");
            }
            versionStmt.close();
            messagesConn.close();
            dtmConn.close();
        } else {
            System.out.println("No file");
            // With no chat.db, the WAL copy has no use and is removed right away.
            if (messagesDBWal.exists()) {
                messagesDBWal.delete();
            }
        }



    }

    /**
     * Device id for the live Messages import, with no id or name suffix.
     */
    private static long getAddMacOSDeviceID(Connection dtmConn, long lastModified)  throws SQLException {
        return getAddMacOSDeviceID(dtmConn, lastModified, null, null);
    }
    /**
     * Finds or creates the device row for this computer and returns its did. The udid is the
     * hardware UUID plus an optional suffix, upper-cased; the name defaults to "macOS Messages"
     * and gets an optional suffix after a space. An existing row gets a new modified time, type
     * and name. Otherwise a row is inserted, and a failed insert reports every existing udid in
     * its exception.
     */
    private static long getAddMacOSDeviceID(Connection dtmConn, long lastModified, String uuidSuffix, String nameSuffix)  throws SQLException {
        String uuid = Hardware4Mac.getUUID();
        String model = Hardware4Mac.getModel();
        String name = Hardware4Mac.getName();
        if (uuid == null) {
            throw new RuntimeException("Null UUID");
        }
        // The suffix is added before upper-casing. For example, "abc" plus "archive" becomes
        // "ABCARCHIVE", which keeps archive imports under their own device.
        if (uuidSuffix != null) {
            uuid += uuidSuffix;
        }
        // Upper-casing makes udid lookups match however the hardware id was cased.
        uuid = uuid.toUpperCase();
        String dflt = "macOS Messages";
        // Missing model or name values fall back to the same default text.
        if (model == null ) {
            model = dflt;
        }
        if (name == null ) {
            name = dflt;
        }
        // For example, "My Mac" with the suffix "Archives" becomes "My Mac Archives".
        if (nameSuffix != null) {
            name += " " + nameSuffix;
        }

        long ourDid;
        // Returns -1 when no row exists. Only a positive did counts as found, so a did of 0 would
        // lead to an insert attempt.
        ourDid = getThisComputerDID(dtmConn, uuid);

        // An existing device only has its descriptive fields refreshed; its did stays the same.
        if (ourDid > 0) {
            //Update device
            PreparedStatement deviceUpdate = dtmConn.prepareStatement("update devices set modified=?, type=?, name=? where udid=?");
            deviceUpdate.setLong(1, lastModified);
            deviceUpdate.setString(2, model);
            deviceUpdate.setString(3, name);
            deviceUpdate.setString(4, uuid);
            deviceUpdate.executeUpdate();
            deviceUpdate.close();
        } else {
            //Add device
            try {
                PreparedStatement deviceAdd = dtmConn.prepareStatement("insert into devices(name,version,modified,udid,type) values(?,?,?,?,?)");
                deviceAdd.setString(1, name);
                // The version column stores the running OS version.
                deviceAdd.setString(2, System.getProperty("os.version"));
                deviceAdd.setLong(3, lastModified);
                deviceAdd.setString(4, uuid);
                deviceAdd.setString(5, model);
                deviceAdd.executeUpdate();
                deviceAdd.close();
            } catch (SQLException uniqueConstraint) {
                // The usual failure here is a duplicate udid, so every existing udid is listed,
                // wrapped in bars to show stray whitespace, in the exception message.
                StringBuilder existingUDIDsb = new StringBuilder();
                PreparedStatement deviceList = dtmConn.prepareStatement("select udid from devices");
                ResultSet rs= deviceList.executeQuery();
                while (rs.next()) {
                    existingUDIDsb.append("|" +rs.getString(1) +"|, ");
                }
                rs.close();
                deviceList.close();

                throw new RuntimeException("Device id: |" + uuid + "| unique " + existingUDIDsb, uniqueConstraint);
            }

            // The did of the new row is read back by udid; no row afterwards is an error.
            ourDid=getThisComputerDID(dtmConn, uuid);

            if (ourDid < 0 ) {
                throw new RuntimeException("No device added for Messages");
            }
        }
        return ourDid;
    }


    /**
     * Copies messages from the Messages database into txt for this computer's device id and links
     * their attachments into the app directory. Each message is inserted with mid set to its
     * source ROWID. Only when the insert adds a row are its attachments processed: the first
     * attachment goes onto the message row and each further one becomes an extra row. At the end
     * every live row on the device has mid set to 0.
     */
    private static long readMessages7to12(Connection messagesConn, Connection dtmConn, long lastModified, LoadingDialog loadDialog, HashMap<String,String> lookupBox) throws Exception{
        long ourDid = getAddMacOSDeviceID(dtmConn, lastModified);

        // INSERT OR IGNORE: a row the table's constraints reject returns 0, and that skips
        // attachment work for it.
        PreparedStatement insertMessage = dtmConn.prepareStatement("INSERT or IGNORE into txt(did, mid, other, incoming, date, alt_date, msg, orig_mid, chat_sender, account, service) values(?, ?, ?, ?, ?, ?, ?, ? , ?, ?, ?)");
        // Extra attachment rows have mid 0 and a null message text but otherwise copy the
        // message's fields, orig_mid included.
        PreparedStatement insertMessageWithAttachment =  dtmConn.prepareStatement("INSERT or IGNORE into txt(did, mid, other, incoming, date, alt_date, msg, orig_mid, chat_sender, account, service, picture) values(?, 0, ?, ?, ?, ?, null, ? , ?, ?, ?, ?) ");
        // Finds the message row by its source ROWID, still held in mid, and attaches the first
        // file. It must run before the final mid reset.
        PreparedStatement updateMessageWithAttachment =  dtmConn.prepareStatement("UPDATE txt set mid=0, picture=? where did=? and mid=?");
        // Filenames of all attachments joined to one message.
        PreparedStatement getAttachments = messagesConn.prepareStatement("SELECT filename FROM attachment JOIN message_attachment_join ON (attachment_id = ROWID) where message_id = ?");
        PreparedStatement newMessagesStatement;

        try {
            // One row per message without an error. The distinct handle ids of the message's chat
            // are concatenated with commas, and the commas are then turned into '|', the separator
            // this store uses for multi-party recipients.
            newMessagesStatement = messagesConn.prepareStatement("SELECT m.ROWID, text, replace(group_concat(DISTINCT g.id), ',', '|'), m.service,  account,  date, date_read, date_delivered,  is_from_me,  mh.id, destination_caller_id  from message m join chat_message_join cmj on (m.ROWID = cmj.message_id) join chat_handle_join chj on (cmj.chat_id = chj.chat_id) LEFT OUTER JOIN handle mh on (mh.ROWID = m.handle_id) JOIN handle g on (chj.handle_id = g.ROWID) where error=0 group by m.ROWID");
        } catch ( SQLiteException e) {
            // Fallback for databases whose query fails to prepare, which the code takes to mean
            // the destination_caller_id column is missing. A NULL stands in its place so that
            // column 11 still exists and the reading code stays the same.
            newMessagesStatement = messagesConn.prepareStatement("SELECT m.ROWID, text, replace(group_concat(DISTINCT g.id), ',', '|'), m.service,  account,  date, date_read, date_delivered,  is_from_me,  mh.id, NULL  from message m join chat_message_join cmj on (m.ROWID = cmj.message_id) join chat_handle_join chj on (cmj.chat_id = chj.chat_id) LEFT OUTER JOIN handle mh on (mh.ROWID = m.handle_id) JOIN handle g on (chj.handle_id = g.ROWID) where error=0 group by m.ROWID");
        }

        long totalAttachments = 0;

        // The total number of attachments in the source, used only in the progress label.
        PreparedStatement countStatement = messagesConn.prepareStatement("Select count(ROWID) from attachment");

        ResultSet countRS = countStatement.executeQuery();
        if (countRS.next()) {
            totalAttachments = countRS.getLong(1);
        }

        final ResultSet messages =  newMessagesStatement.executeQuery();
        
        long currAttachmentCount = 0;
        while (messages.next()) {
            insertMessage.setLong(1, ourDid);
            long mid = messages.getLong(1);
            insertMessage.setLong(2, mid); //ROWID
            String otherPreUnformat = messages.getString(3);
            // Normalizes each participant: emails are kept, phone numbers are reduced to digits,
            // and multi-party lists are normalized part by part.
            String other = unformat(otherPreUnformat, lookupBox);
            insertMessage.setString(3, other); //other person
            boolean fromMe = messages.getBoolean(9);

            insertMessage.setBoolean(4, !fromMe);
            // The date conversion is done by PDB.truncateDateToSeconds. Sent messages use the read
            // time as the alternate date and received messages use the delivered time.
            long date = PDB.truncateDateToSeconds(messages.getBigDecimal(6));

            long date_read = PDB.truncateDateToSeconds( messages.getBigDecimal(7));
            long date_delivered = PDB.truncateDateToSeconds( messages.getBigDecimal(8));
            //We sort all decipher messages by date and also by the orig messages mid (uid) with the
            //goal that messages from you to them and them back to you always have the one arrow
            //go chronologically before the other. Messages from Mac OS X are annoying in that their dates
            //do not necessarily linear increase; the sent message can go up at any point.
            //The read/delivered time is kept as alt_date.

            long alt_date = fromMe ? date_read : date_delivered;
            // The primary sort date is the message date; the alternate date goes in the next
            // column.
            insertMessage.setLong(5, date); //epoch date

            insertMessage.setLong(6, alt_date); //epoch date
            String text = messages.getString(2);
            // A null text becomes a single space, so attachment-only messages still have non-null
            // text.
            if (text == null) {
                text = " "; //this is because text is usually not null, but there can be an attchment.
            }
            insertMessage.setString(7,text); //text of message
            insertMessage.setLong(8, mid); //orig_mid
            String senderPreFormat = messages.getString(10);
            String sender = unformat(senderPreFormat, lookupBox);
            insertMessage.setString(9, sender); //chat sender
            String account = messages.getString(11); //destination_caller_id can be null.
            if (account != null && account.length() > 3) {
                if (account.indexOf(":")<0){
                    account = "e:" +account;
                }
            } else {
                account = messages.getString(5);
            }
            insertMessage.setString(10, account); //account

            String service = messages.getString(4);
            insertMessage.setString(11, service); //service
            // The update count tells a new row (1) from an ignored duplicate (0).
            int result = insertMessage.executeUpdate();

            // Attachments are handled only for rows inserted just now, so a repeated import does
            // not link the files again.
            if (result > 0) {
                //Get the attachments
                getAttachments.setLong(1, mid);

                ResultSet attachments = getAttachments.executeQuery();
                int attachmentsForThisMessage = 0;
                boolean first = true;

                while (attachments.next()) {
                    attachmentsForThisMessage ++;
                    String path = attachments.getString(1);
                    if (path == null) {
                        continue;
                    }
                    // Replaces '~' with the user's home directory so the stored path can be opened
                    // directly.
                    path = path.replace("~", System.getProperty("user.home"));
                    // A unique "attach" file name with the original extension, inside the app
                    // directory.
                    String copyPath = PDB.uniqueDecipherFile("attach", FilenameUtils.getExtension(path));

                    // The file is hard-linked into the app directory instead of being read from
                    // its original place later.
                    PDB.hardLinkFile(path, copyPath, true);

                    // The first attachment is stored on the message row itself, which also sets
                    // that row's mid to 0.
                    if (first) {
                        updateMessageWithAttachment.setString(1, copyPath); //filename  on attached file
                        updateMessageWithAttachment.setLong(2, ourDid);
                        updateMessageWithAttachment.setLong(3, mid);
                        updateMessageWithAttachment.executeUpdate();
                        first = false;
                    } else {
                        insertMessageWithAttachment.setLong(1, ourDid);
                        insertMessageWithAttachment.setString(2, other); //other person
                        insertMessageWithAttachment.setBoolean(3, !fromMe);
                        insertMessageWithAttachment.setLong(4, date); //epoch date
                        insertMessageWithAttachment.setLong(5, alt_date); //epoch date
                        insertMessageWithAttachment.setLong(6,mid); //orig_mid
                        insertMessageWithAttachment.setString(7, sender); //chat sender
                        insertMessageWithAttachment.setString(8, account); //account
                        insertMessageWithAttachment.setString(9, service); //service
                        insertMessageWithAttachment.setString(10, copyPath); //filename  on attached file
                        insertMessageWithAttachment.executeUpdate();

                    }
                }
                attachments.close();
                // The progress label counts the attachment rows seen so far against the source
                // total, and changes only for messages that have attachments.
                if (attachmentsForThisMessage > 0) {
                    //report here
                    currAttachmentCount += attachmentsForThisMessage;
                    StringBuffer status = new StringBuffer(100);
                    status.append("Referencing macOS Messages Attachments [");
                    status.append(""+currAttachmentCount);
                    status.append("/");
                    status.append("" + totalAttachments);
                    status.append("]");
                    LoadingDialog.setStatusLabel(status.toString());

                }

            }


        }
        messages.close();
        newMessagesStatement.close();
        insertMessage.close();
        insertMessageWithAttachment.close();
        updateMessageWithAttachment.close();
        getAttachments.close();

        // Sets every live row of the device to mid 0. Rows marked deleted (mid -1) are left as
        // they are because of the mid >= 0 filter.
        PreparedStatement stmt = dtmConn.prepareStatement("update txt set mid=0 where did=? and mid >= 0");
        stmt.setLong( 1, ourDid );
        stmt.executeUpdate();

        return ourDid;

    }

    /**
     * Returns the did stored for this udid, or -1 when there is none.
     */
    private static long getThisComputerDID(Connection dtmConn, String uuid) throws SQLException {
        PreparedStatement didStmt = dtmConn.prepareStatement("SELECT did FROM devices WHERE udid=?");
        didStmt.setString( 1, uuid  );
        ResultSet didRS = didStmt.executeQuery();
        long ourDid = -1;
        if (didRS.next()){
            ourDid = didRS.getLong(1);
        }
        didRS.close();
        didStmt.close();
        return ourDid;
    }


    /**
     * Imports address book contacts into the phonebook under the given device. Each
     * AddressBook-v22.abcddb below the Sources folder is copied along with its WAL and read twice:
     * first for email addresses, then for phone numbers. Each row is written by INSERT OR REPLACE,
     * with the normalized address or number as the key and the contact's image file attached when
     * one exists. A source that throws an SQLException is reported silently and skipped.
     */
    private static void importContactsForMessages7to9(final Connection dtmConn, final long ourDID, final HashMap<String,String> lookupBox, LoadingDialog loadDialog) throws Exception{
        File addressBookRoot = new File(System.getProperty("user.home") + File.separator + "Library" + File.separator + "Application Support" + File.separator + "AddressBook" + File.separator +"Sources");
        // When the folder is missing, nothing happens. When it is unreadable, the user is shown
        // how to grant access and the import ends.
        if ( addressBookRoot.exists( ) && addressBookRoot.isDirectory( ) ) {
            if (!addressBookRoot.canRead()) {
                loadDialog.appendText("We need macOS Contacts/Address Book permissions granted before we can read contact data from your Mac.\n" +
                        " * Go to System Preferences > Security & Privacy > Privacy.\n" +
                        " * Select \"Contacts\" from the list.\n" +
                        " * Add Decipher TextMessage to the apps allowed access to Contacts.\n");
                return; //no phonebook, no problem.
            }


            // Searches every subfolder recursively for files with exactly this name.
            Iterator<File> sourcesIter = FileUtils.iterateFiles(addressBookRoot, new NameFileFilter ("AddressBook-v22.abcddb"), TrueFileFilter.INSTANCE);
            while (sourcesIter.hasNext()) {
                try {
                    final File abcdOrig = sourcesIter.next();
                    System.out.println("abcd: " + abcdOrig);
                    // The WAL copy is named after the temporary database, for the same reason as
                    // in readMessagesOSX.
                    final File abcdOrigWal = new File(abcdOrig.getAbsolutePath() + "-wal");
                    File abcd = File.createTempFile("dtmpb", "sqlite");
                    File abcdWal = new File(abcd.getParent(), abcd.getName()+"-wal");
                    abcd.deleteOnExit();
                    abcdWal.deleteOnExit();
                    if ( abcdOrigWal.exists() ) {
                        PDB.copyFile(abcdOrigWal, abcdWal);
                    }
                    if ( abcdOrig.exists( ) ) {
                        PDB.copyFile(abcdOrig, abcd);
                        final Connection pbConn = SqliteJDBC.connectToDB(abcd);
                        // The name is first and last name with blanks for missing parts, so a
                        // contact with only a first name gets a trailing space.
                        // lookupNameForContact trims that away.
                        PreparedStatement emailStmt = pbConn.prepareStatement("select ZABCDRECORD.ZUNIQUEID, coalesce(ZFIRSTNAME, '') || ' ' || coalesce(ZLASTNAME, ''), ZORGANIZATION, ZADDRESS, ZABCDRECORD.Z_PK from ZABCDRECORD join ZABCDEMAILADDRESS ON (ZABCDEMAILADDRESS.ZOWNER=ZABCDRECORD.Z_PK)");
                        // The placement columns x, y, w and h are always stored as 0 by this
                        // import.
                        PreparedStatement insertStmt = dtmConn.prepareStatement("INSERT OR REPLACE INTO phonebook (number, did, rid, name, organization, x,y,w,h, img) values (?, ?, ?, ?, ?,0,0,0,0,?)");
                        ResultSet people = emailStmt.executeQuery();
                        while (people.next()) {
                            String email = people.getString(4);
                            // Emails stay as they are; other values are reduced to digits by
                            // unformat.
                            email = unformat(email, lookupBox);
                            insertStmt.setString(1, email); //number for now
                            insertStmt.setLong(2,  ourDID); //device ID
                            insertStmt.setLong(3, people.getLong(5)); //rid Z_PK
                            insertStmt.setString(4, people.getString(2)); //name
                            insertStmt.setString(5, people.getString(3)); //organization

                            String uniqID = people.getString(1);
                            byte[] thumbBytes = null;
                            // Only the part of the unique id before a colon names the image file,
                            // which lives in the Images folder next to the source database.
                            if (uniqID != null) {
                                int cutoff = uniqID.indexOf(":");
                                if (cutoff > 0) {// ZGUID:ABPerson DB
                                    uniqID = uniqID.substring(0, cutoff);
                                }
                                // The image is looked up next to the original address book, not
                                // next to the temporary copy.
                                File thumb = new File(abcdOrig.getParent(), "Images" + File.separator + uniqID);
                                if (thumb.exists()) {
                                    try {
                                        InputStream is = FileUtils.openInputStream( thumb );
                                        thumbBytes = IOUtils.toByteArray(is );
                                        IOUtils.closeQuietly( is );
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        thumbBytes = null;
                                    }

                                }
                            }
                            insertStmt.setBytes(6, thumbBytes); //img
                            insertStmt.executeUpdate();
                        }
                        people.close();
                        emailStmt.close();

                        // Same insert as above, with the phone numbers table in place of the email
                        // table.
                        PreparedStatement phoneStmt = pbConn.prepareStatement("select ZABCDRECORD.ZUNIQUEID, coalesce(ZFIRSTNAME, '') || ' ' || coalesce(ZLASTNAME, ''), ZORGANIZATION, ZFULLNUMBER, ZABCDRECORD.Z_PK from ZABCDRECORD join ZABCDPHONENUMBER ON (ZABCDPHONENUMBER.ZOWNER=ZABCDRECORD.Z_PK)");
                        people = phoneStmt.executeQuery();



                        // Rows for the same normalized number replace earlier ones, so a phone row
                        // can overwrite an email row with the same key.
                        while (people.next()) {
                            String email = people.getString(4);
                            email = unformat(email, lookupBox);

                            insertStmt.setString(1,email); //number for now
                            insertStmt.setLong(2, ourDID); //device ID
                            insertStmt.setLong(3, people.getLong(5)); //rid Z_PK
                            insertStmt.setString(4, people.getString(2)); //name
                            insertStmt.setString(5, people.getString(3)); //organization
                            String uniqID = people.getString(1);
                            byte[] thumbBytes = null;
                            if (uniqID != null) {
                                int cutoff = uniqID.indexOf(":");
                                if (cutoff > 0) {// ZGUID:ABPerson DB
                                    uniqID = uniqID.substring(0, cutoff);
                                }
                                File thumb = new File(abcdOrig.getParent(), "Images" + File.separator + uniqID);
                                if (thumb.exists()) {
                                    try {
                                        InputStream is = FileUtils.openInputStream(thumb);
                                        thumbBytes = IOUtils.toByteArray(is);
                                        IOUtils.closeQuietly(is);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        thumbBytes = null;
                                    }
                                }
                            }
                            insertStmt.setBytes(6, thumbBytes); //img
                            insertStmt.executeUpdate();
                        }
                        people.close();
                        phoneStmt.close();
                        pbConn.close();
                    }
                } catch (SQLException malformedAddressBook) {
                    //Getting an SQL exception for addressBook is bad, but not totally awful since we can still keep going with the rest of readMessagesOSX
                    Util.postCrashReport( CrashReporter.formatError( malformedAddressBook, CrashReporter.DTErrorKind.UNKNOWN ).toString(), true); //no user report
                }
            }
        }
    }

    /**
     * Imports the .ichat files found anywhere below the Messages Archive folder under a separate
     * device whose udid and name carry archive suffixes. A failure in one file skips that file,
     * and only the first failure posts a crash report.
     */
    public static void readMessagesMacArchives(LoadingDialog loadDialog) throws Exception {
        Connection dtmConn;
        boolean reported = false;//only the first failure gets a crash report
        // Nothing happens unless the Archive folder exists and can be read.
        File messagesArchiveFolder = new File(System.getProperty("user.home") + File.separator + "Library" + File.separator + "Messages" + File.separator + "Archive");
        if ( messagesArchiveFolder.exists( ) && messagesArchiveFolder.canRead() ) {

            Long lastModified = messagesArchiveFolder.lastModified();
            dtmConn = SqliteJDBC.connectToDB( getDatabaseFile() );
            // The archive suffixes give these conversations a device apart from the live Messages
            // import.
            long ourDid = getAddMacOSDeviceID(dtmConn, lastModified, "archive", "Archives");


            // First pass only counts the files, so the progress label can show a total.
            Iterator<File> sourcesIter = FileUtils.iterateFiles(messagesArchiveFolder, new SuffixFileFilter (".ichat"), TrueFileFilter.INSTANCE);
            int totalSources = 0;
            while (sourcesIter.hasNext()) {
                sourcesIter.next();
                totalSources++;
            }

            // A new iterator is needed because the counting pass used up the first one.
            sourcesIter = FileUtils.iterateFiles(messagesArchiveFolder, new SuffixFileFilter (".ichat"), TrueFileFilter.INSTANCE);

            HashMap<String,String> lookupBox = new HashMap<String,String>(100);
            int currentSourceCount = 0;
            while (sourcesIter.hasNext()) {
                File f = sourcesIter.next();

                // The label changes on every 10th file and on the last one. For example, a total
                // of 23 shows 10, 20 and 23.
                if ((++currentSourceCount == totalSources) || ((currentSourceCount % 10) == 0)){
                    StringBuffer status = new StringBuffer(100);
                    status.append("Reading macOS archive [");
                    status.append(""+currentSourceCount);
                    status.append("/");
                    status.append("" + totalSources);
                    status.append("]");
                    LoadingDialog.setStatusLabel(status.toString());
                }
                try {
                    if (!f.exists()) {
                        continue;
                    }
                    //read message archive
                    Map<String, Object> multiTopArchive = KeyedArchiveReader.readMultiTopArchive(f);

                    // A file whose root entry is not an archived object is skipped.
                    Object o =   multiTopArchive.get("root");
                    if (!(o instanceof KeyedArchiveReader.ArchivedObject)) {
                        continue;
                    }
                    KeyedArchiveReader.ArchivedObject messageArchive = (KeyedArchiveReader.ArchivedObject)o;



                    // A metadata entry of another type throws ClassCastException, which the
                    // Throwable handler below treats like any other per-file failure.
                    Object m = multiTopArchive.get("metadata");
                    KeyedArchiveReader.ArchivedObject metadataArchive = (KeyedArchiveReader.ArchivedObject) m;



                    //import message archive into database
                    importMessageArchive(messageArchive, metadataArchive, lookupBox,dtmConn, ourDid);

                } catch( Throwable bigArchive) {
                    // Later failures are dropped without a report; the loop goes on with the next
                    // file.
                    if (!reported) {
                        reported = true;
                        Util.postCrashReport( CrashReporter.formatError( bigArchive, CrashReporter.DTErrorKind.UNKNOWN ).toString(), true); //no user report

                    }
                }
            }
            dtmConn.close();
        }
    }

    /**
     * Writes one archived conversation into txt. Participant ids come from the metadata
     * PresentityIDs array: entry 0 is taken as the local user and the rest, normalized and joined
     * with '|', form the other value of every message. Display names at the same indexes in
     * Participants go into the phonebook. Messages get ids counting up from 2001 in each file.
     * Attachment filenames are added to the text in brackets.
     */
    private static void importMessageArchive (KeyedArchiveReader.ArchivedObject messageArchive, KeyedArchiveReader.ArchivedObject metadataArchive, HashMap<String,String> lookupBox, Connection dtmConn, long deviceID) throws Exception{
        // INSERT OR IGNORE keeps phonebook names that already exist.
        PreparedStatement insertStmt = dtmConn.prepareStatement("INSERT OR IGNORE INTO phonebook (number, did, name) values (?,?,?)");
        String rawMeEntry;
        Object othersObj = metadataArchive.archivedDictionaryObjectForKey("PresentityIDs");
        if (othersObj == null) {
            throw new RuntimeException("Expected nsarray for PresentityIDs, got null");
        }
        if ( !(othersObj instanceof KeyedArchiveReader.ArchivedObject) ) {
            throw new RuntimeException("Expected nsarray for PresentityIDs, got " + othersObj.getClass());
        }
        KeyedArchiveReader.ArchivedObject others = (KeyedArchiveReader.ArchivedObject) othersObj;
        Object[] presentitiesOthers = others.archivedArrayGetObjects( );
        // The first presentity is the local user. It is compared with each sender's ID to tell
        // outgoing from incoming messages and is stored, unnormalized, as the account.
        rawMeEntry = KeyedArchiveReader.ArchivedObject.archivedObjectAsString(presentitiesOthers[0]);


        Object participantsObj = metadataArchive.archivedDictionaryObjectForKey("Participants");
        if (participantsObj == null) {
            throw new RuntimeException("Expected nsarray for Participants, got null");
        }
        if ( !(participantsObj instanceof KeyedArchiveReader.ArchivedObject) ) {
            throw new RuntimeException("Expected nsarray for Participants, got " + participantsObj.getClass());
        }
        // Participants is read by the same index as PresentityIDs, so the two arrays must line up.
        Object[] participantOthers = ((KeyedArchiveReader.ArchivedObject) participantsObj).archivedArrayGetObjects();

        StringBuilder otherBuilder = new StringBuilder();
        for (int i = 1; i < presentitiesOthers.length; i++) {
            String chatMember = KeyedArchiveReader.ArchivedObject.archivedObjectAsString(presentitiesOthers[i]);
            chatMember = unformat(chatMember,lookupBox);
            if (i > 1) {
                otherBuilder.append("|");
            }
            otherBuilder.append(chatMember);
            // A null display name adds no phonebook entry; the participant still appears in the
            // other value.
            String chatName = KeyedArchiveReader.ArchivedObject.archivedObjectAsString(participantOthers[i]);
            if (chatName != null) {
                insertStmt.setString(1, chatMember);
                insertStmt.setLong(2, deviceID);
                insertStmt.setString(3, chatName.trim());
                insertStmt.executeUpdate();
            }
        }

        String othersForSql = otherBuilder.toString();

        Object[] archiveElements = messageArchive.archivedArrayGetObjects( );
        if (archiveElements == null) {
            return; //no messages in this file; keep on trucking.
        }
        // The instant messages are taken from index 2 of the root archive array, as an NSArray
        // whose items are under NS.objects.
        KeyedArchiveReader.ArchivedObject instantMessages = (KeyedArchiveReader.ArchivedObject) archiveElements[2];
        Object[] instantMessagesArr = (Object[])instantMessages.objectForKey("NS.objects");

        PreparedStatement insertMessage = dtmConn.prepareStatement("INSERT or IGNORE into txt(did, mid, other, incoming, date, alt_date, msg, orig_mid, chat_sender, account, service) values(?, ?, ?, ?, ?, ?, ?, ? , ?, ?, ?)");
        // Restarts for every file, so the first message of each archive gets 2001, used both as
        // mid and as orig_mid.
        int messageIDForConvo = 2000;
        for (Object archiveElem : instantMessagesArr) {
            //Use something else for the message ID
            messageIDForConvo += 1;

            KeyedArchiveReader.ArchivedObject instantMessage  =(KeyedArchiveReader.ArchivedObject) archiveElem;
            instantMessage.nsdateForKey("Time");
            // The time is read as Apple-epoch seconds and truncated by PDB.truncateDateToSeconds.
            double appleEpochDate = instantMessage.nsdateLongForKey("Time");

            long date =PDB.truncateDateToSeconds( new BigDecimal(appleEpochDate));



            String message  = instantMessage.stringForKey("OriginalMessage");

            boolean incoming=false;

            String service;
            String chat_sender;


            // A missing sender gives an outgoing message with no service. A plain value becomes
            // chat_sender as text, also outgoing. An archived sender counts as outgoing when its
            // ID equals the local user; otherwise the message is incoming, its service comes from
            // Subject and its sender is normalized.
            Object senderObj = instantMessage.objectForKey("Sender");
            if (senderObj == null) {
                service = null;
                chat_sender = null;
            } else if (!(senderObj instanceof KeyedArchiveReader.ArchivedObject)) {
                service = null;
                chat_sender = senderObj.toString();
            } else { //KeyedArchiveReader.ArchivedObject
                // The same Sender entry, read as a nested object.
                KeyedArchiveReader.ArchivedObject sender = instantMessage.nestedObjectForKey("Sender");
                String senderStr = sender.stringForKey("ID");
                if (senderStr.equals(rawMeEntry)) {
                    incoming = false;
                    service = sender.stringForKey("ServiceName");
                    chat_sender = null;

                } else {
                    // For incoming messages the service comes from the Subject entry, and it is
                    // null when there is no Subject.
                    KeyedArchiveReader.ArchivedObject recipient = instantMessage.nestedObjectForKey("Subject");
                    incoming=true;
                    if ( recipient == null ) {
                        service = null;
                    } else {
                        service = recipient.stringForKey( "ServiceName" );
                    }
                    chat_sender = unformat(senderStr, lookupBox);
                }
            }

            StringBuilder attachmentBuilder = new StringBuilder();
            if (message != null) {
                attachmentBuilder.append(message);
            }

            boolean messageNeedsUpdate = false;

            // Attachment names come from the attributed text's NSAttributes, which may be a single
            // dictionary or an array of them; any other class name is ignored.
            KeyedArchiveReader.ArchivedObject attrStringArchive = instantMessage.nestedObjectForKey("MessageText");
            if (attrStringArchive != null ) {
                KeyedArchiveReader.ArchivedObject attrArrayOrDictArchive =  attrStringArchive.nestedObjectForKey("NSAttributes");
                Object[] attributes = null; //contains dict info
                if (attrArrayOrDictArchive != null) {
                    // Class names are matched by substring, so mutable and other variants count as
                    // well.
                    if (attrArrayOrDictArchive.getClassname().indexOf("Dictionary") >=0 ) {
                        attributes = new Object[] { attrArrayOrDictArchive };
                    } else if (attrArrayOrDictArchive.getClassname().indexOf("Array") >=0) {
                        attributes = attrArrayOrDictArchive.archivedArrayGetObjects();
                    }
                }
                if (attributes != null) {
                    for (int i = 0; i < attributes.length; i++) {
                        if (attributes[i] instanceof KeyedArchiveReader.ArchivedObject) {
                            KeyedArchiveReader.ArchivedObject attributeDict  = (KeyedArchiveReader.ArchivedObject) attributes[i];
                            if (attributeDict != null) {
                                Object filenameObj = attributeDict.archivedDictionaryObjectForKey( "__kIMFilenameAttributeName" );
                                if (filenameObj != null) {
                                    attachmentBuilder.append(" [");
                                    attachmentBuilder.append(filenameObj.toString());
                                    attachmentBuilder.append("]");
                                    messageNeedsUpdate = true;
                                }
                            }
                        }
                    }
                }

            }
            // The text is replaced only when a filename was found. For example, "see this" with
            // a.jpg becomes "see this [a.jpg]", and a null text becomes " [a.jpg]".
            if (messageNeedsUpdate) {
                message = attachmentBuilder.toString();
            }

            insertMessage.setLong(1, deviceID);
            insertMessage.setLong(2, messageIDForConvo);
            insertMessage.setString(3, othersForSql);
            insertMessage.setBoolean(4, incoming);
            insertMessage.setLong(5, date);
            // Archived messages have no alternate date, so 0 is stored.
            insertMessage.setLong(6, 0);
            insertMessage.setString(7, message);
            insertMessage.setLong(8, messageIDForConvo);
            insertMessage.setString(9, chat_sender);
            // The account is the raw local-user entry.
            insertMessage.setString(10, rawMeEntry);
            insertMessage.setString(11, service);

            insertMessage.executeUpdate(); //don't keep trying if this goes south.
            // Parameters are cleared after each row so no value carries over to the next message.
            insertMessage.clearParameters();
        }

    }




    private static  String unformat(String largeString, HashMap<String,String> lookupBox) {
        if (largeString == null) {
            return null;
        }

        // The cached result is returned at once; both whole lists and their parts are cached.
        String prefetch = lookupBox.get(largeString);
        if (prefetch != null) {
            return prefetch;
        }


        if (largeString.indexOf("|") < 0) {
            // indexOf > 0 requires at least one character before '@'. A value that starts with '@'
            // is treated as a number and loses every non-digit.
            if (largeString.indexOf("@") > 0 ) {
                lookupBox.put(largeString, largeString);
                return largeString;
            } else {
                // Keeps only the characters Character.isDigit accepts, which includes digits from
                // other scripts.
                StringBuffer sb = new StringBuffer(largeString.length());
                for (char c : largeString.toCharArray()) {
                    if (Character.isDigit(c)) {
                        sb.append(c);
                    }
                }
                String asString = sb.toString();
                lookupBox.put(largeString, asString);
                return asString;
            }
        }  else {
            String[]  contacts = largeString.split("\\|");
            StringBuffer retVal = new StringBuffer(largeString.length());
            for (int i = 0; i < contacts.length; i++) {
                String contact = contacts[i];
                String done = unformat(contact,lookupBox);
                retVal.append(done);
                // A separator is added after every part except the last.
                if (i == contacts.length - 1) continue; //last one
                retVal.append('|');
            }
            String asString = retVal.toString();
            lookupBox.put(largeString, asString);
            return asString;
        }


    }

    /**
     * Makes an image from an ATX file through the native call on macOS. It returns false on every
     * other platform and on any Throwable.
     */
    public static boolean generateJPGFromATX(String filePath, final File fileDest) {
        try {
            String dest = fileDest.getAbsolutePath();//don't waste a new file yet.
            String src = filePath;
            // Non-macOS platforms return at once.
            if (!Util.IS_MAC) return false;//not implemented on windows at this time
            else {
                return PDB.nativeGenerateATXThumb( src, dest );
            }
        } catch (Throwable t) {
            return false;
        }

    }


        /** Thumbnailator has no scaleUp(false): an image already inside the box keeps its size. */
        private static void thumbnailNoScaleUp(BufferedImage img, File f, int dim) throws IOException {
            // Images already within the box are re-encoded at their own size; larger ones are
            // fitted into dim by dim, and size() keeps the aspect ratio. For example, with dim
            // 500, 300x200 stays 300x200 and 1000x600 becomes 500x300. Quality 1 is the highest
            // JPEG quality, and the format follows the file extension.
            if (img.getWidth() <= dim && img.getHeight() <= dim) {
                Thumbnails.of(img).scale(1.0).outputQuality(1).toFile(f);
            } else {
                Thumbnails.of(img).size(dim, dim).outputQuality(1).toFile(f);
            }
        }

        /**
         * Writes a still image of a video to fileDest. macOS uses the native call; elsewhere
         * jcodec grabs frame 0 and applies its orientation. It returns true when the image was
         * written and false on any Throwable.
         */
        public static boolean generateVideoThumb(String filePath, File fileDest) {
        try {

            String dest = fileDest.getAbsolutePath();//don't waste a new file yet.
            String src = filePath;
            // The native path leaves success to the native call's result.
            if (Util.IS_MAC) {
                return PDB.nativeGenerateVideoThumb( src, dest );
            } else {
                File fileSrc = new File( src );
                int frameNumber = 0;
                // frameNumber 0 means the first frame.
                FrameGrab grab = FrameGrab.createFrameGrab( NIOUtils.readableChannel( fileSrc ) );
                grab.seekToFramePrecise( frameNumber );
                PictureWithMetadata pictureWM = grab.getNativeFrameWithMetadata();
                // Applying the stored orientation makes rotated videos come out upright.
                BufferedImage bufferedImage = AWTUtil.toBufferedImage( pictureWM.getPicture() , pictureWM.getOrientation() );
                ImageIO.write( bufferedImage, "png", fileDest);
                //the first frame is written as png
                return true;
            }
        } catch (Throwable t) {
            return false;
        }

    }

    /**
     * A null input gives null, since StringUtils.replace passes null through.
     */
    private static String stripObjChars(String txt) {
        return StringUtils.replace(txt, "\ufffc", "" );// U+FFFC Object Replacement Character
    }

    /**
     * @return 0 or greater: count of deleted messages, or a negative number as an error code:
     * -1: unknown program
     * -2: no count returned
     * -3: database error
     */
    public long countDeleted( ) {
        // The table follows the software kind; unsupported kinds return -1 before any connection
        // is opened.
        String countStmt;
        switch(Kind.softwareKind) {
        case TEXTMESSAGE:
            countStmt ="select count(*) from txt where mid=-1";
            break;
        case VOICEMAIL:
            countStmt = "select count(*) from vm where mid=-1";
            break;
        default:
            return -1;
        }
        // -2 stays only when the count query returns no row.
        long retVal = -2;
        try {
            String dbFile = getDatabaseFile();
            Connection conn= SqliteJDBC.connectToDB( dbFile );
            PreparedStatement countIt = conn.prepareStatement( countStmt );
            ResultSet countRS = countIt.executeQuery();
            if (countRS.next( )) {
                retVal = countRS.getLong(1);
            }
            countRS.close ( );
            countIt.close ( );

            conn.close();
        } catch(SQLException e){
            // Any SQL failure turns into -3 instead of an exception.
            retVal = -3;
            e.printStackTrace();
        }
        return retVal;

    }


}
