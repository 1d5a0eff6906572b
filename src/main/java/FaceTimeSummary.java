/*
 * Reuses CallHistorySummary's call history report, narrowing its query with a where clause to rows
 * whose service provider is FaceTime, and supplies FaceTime titles, icon, loading text and default
 * file name.
 */
import java.io.File;

public class FaceTimeSummary extends CallHistorySummary {
    public FaceTimeSummary(HashRecordList hmbdb, File backupFolder) {
        super(hmbdb, backupFolder);
        whereClause = "WHERE ZSERVICE_PROVIDER='com.apple.FaceTime'";
    }

    public String getTitle() {
        return "FaceTime History";
    }

    public String getImageName() {
        return "phone.png";
    }

    public String getLoadingTitle() {
        return "Accessing FaceTime History";
    }

    public String getLoadingMessage() {
        return "Reading FaceTime History and Contacts...";
    }

    public String getDefaultSaveName() {
        return "facetime.html";
    }

}
