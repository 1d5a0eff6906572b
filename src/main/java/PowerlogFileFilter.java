import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;

import org.apache.commons.io.FileUtils;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/**
 * Decipher Screen Time's filter: numbers the devices of the backups found and of the devices
 * connected (DeviceBattery), and merges each device's powerlogs (*.PLSQL from a sysdiagnose,
 * kept in appDir/UDID/) into appDir/powerlog.sqlite, each row stamped with the device's number
 * in dmDevice.
 */
public class PowerlogFileFilter implements BackupFileFilter
{
	/** the merged database the views read */
	public final Connection conn;

	/** the merged tables: the source's columns the views read, after dmDevice */
	private static final String[][] TABLES = {
		{"PLBatteryAgent_EventBackward_Battery", "timestamp, RawLevel, Temperature, FullAvailableCapacity, MaxCapacity, DesignCapacity, NominalChargeCapacity, CycleCount", "dmDevice, timestamp"},
		{"PLAppTimeService_Aggregate_AppRunTime", "timestamp, BundleID, ScreenOnTime, BackgroundTime", "dmDevice, timestamp, BundleID"}};

	public PowerlogFileFilter() throws SQLException
	{
		conn = SqliteJDBC.connectToDB(PDB.decipherAppDir + File.separator + "powerlog.sqlite");
		Statement s = conn.createStatement();
		s.executeUpdate("CREATE TABLE IF NOT EXISTS devices(did INTEGER PRIMARY KEY, udid TEXT UNIQUE, name TEXT, version TEXT, type TEXT)");
		for (String[] t : TABLES)
			s.executeUpdate("CREATE TABLE IF NOT EXISTS " + t[0] + "(dmDevice INTEGER, " + t[1] + ", UNIQUE(" + t[2] + "))");
		// app names are the same on every device: no dmDevice, so the views' joins stay unambiguous
		s.executeUpdate("CREATE TABLE IF NOT EXISTS BundleIDAppName(AppBundleId TEXT PRIMARY KEY, AppName TEXT)");
		s.close();
	}

	/** Adds the connected devices, transferring each one's sysdiagnose into appDir/UDID/ and importing its powerlogs. */
	public void loadDevices() throws Exception
	{
		for (String udid : DeviceBattery.getDeviceUDIDs()) {
			NSDictionary info = (NSDictionary) PropertyListParser.parse(DeviceBattery.getDeviceInfoForDomain(udid, null));
			long did = addDevice(udid.toUpperCase(), "" + info.objectForKey("DeviceName"), "" + info.objectForKey("ProductVersion"), "" + info.objectForKey("ProductType"));
			DeviceBattery.transferSysDiagnose(udid, null, this);
			importPowerlogs(did, udid.toUpperCase());
		}
	}

	/** Called back by DeviceBattery.transferSysDiagnose for each file of the sysdiagnose: where to write it. */
	public String sysDiagnoseFile(String udid, String name)
	{
		File dir = new File(PDB.decipherAppDir, udid.toUpperCase());
		dir.mkdirs();
		return new File(dir, new File(name).getName()).getPath();
	}

	/** The device's number (dmDevice), adding it or updating its details. */
	private synchronized long addDevice(String udid, String name, String version, String type) throws SQLException
	{
		PreparedStatement ps = conn.prepareStatement("INSERT INTO devices(udid, name, version, type) VALUES(?,?,?,?) ON CONFLICT(udid) DO UPDATE SET name=excluded.name, version=excluded.version, type=excluded.type");
		ps.setString(1, udid);
		ps.setString(2, name);
		ps.setString(3, version);
		ps.setString(4, type);
		ps.executeUpdate();
		ps = conn.prepareStatement("SELECT did FROM devices WHERE udid=?");
		ps.setString(1, udid);
		ResultSet rs = ps.executeQuery();
		rs.next();
		long did = rs.getLong(1);
		ps.close();
		return did;
	}

	/** Merges every powerlog (*.PLSQL, *.PLSQL.gz) under appDir/UDID/ into the database as device did. */
	private synchronized void importPowerlogs(long did, String udid) throws Exception
	{
		File dir = new File(PDB.decipherAppDir, udid);
		if (!dir.isDirectory())
			return;
		for (File f : FileUtils.listFiles(dir, null, true)) {
			String n = f.getName().toUpperCase();
			if (!n.endsWith(".PLSQL") && !n.endsWith(".PLSQL.GZ"))
				continue;
			File db = f;
			if (n.endsWith(".GZ")) {
				db = File.createTempFile("powerlog", ".PLSQL");
				db.deleteOnExit();
				try (InputStream in = new GZIPInputStream(new FileInputStream(f))) {
					FileUtils.copyInputStreamToFile(in, db);
				}
			}
			PreparedStatement ps = conn.prepareStatement("ATTACH DATABASE ? AS src");
			ps.setString(1, db.getPath());
			ps.execute();
			Statement s = conn.createStatement();
			for (String[] t : TABLES) {
				try { // older powerlogs lack some tables
					s.executeUpdate("INSERT OR IGNORE INTO " + t[0] + " SELECT " + did + ", " + t[1] + " FROM src." + t[0]);
				} catch (SQLException missing) {
				}
			}
			try {
				s.executeUpdate("INSERT OR REPLACE INTO BundleIDAppName SELECT DISTINCT AppBundleId, AppName FROM src.PLApplicationAgent_EventNone_AllApps WHERE AppName IS NOT NULL");
			} catch (SQLException missing) {
			}
			s.executeUpdate("DETACH DATABASE src");
			s.close();
			ps.close();
		}
	}

	public boolean handleEncryptedBackups()
	{
		return true;
	}

	/** only the backup's device is wanted */
	public boolean parseBackupMBDB()
	{
		return false;
	}

	public boolean handleFileWithDomain()
	{
		return false;
	}

	// backups hold no powerlog
	public void handleFile(HashMap fileRecord, String domain, String relativePath, String filename, byte[] symbolicLinkTarget, Short class_, Keybag keybag, Map encodingFormat) throws BadPaddingException
	{
	}

	public long sync(Map domain, Map filesDefuckedMap, MBDB mbdb) throws PDBException
	{
		return 0;
	}

	/** Numbers the backup's device and imports the powerlogs kept for it. */
	public void handleBackupLocation(long did, String backupPath, Map deviceInfo, MBDB mbdb) throws BadPaddingException
	{
		try {
			String udid = (String) deviceInfo.get("udid");
			importPowerlogs(addDevice(udid, (String) deviceInfo.get("name"), (String) deviceInfo.get("version"), (String) deviceInfo.get("type")), udid);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public boolean validateAndInfo(MBDB mbdb, Keybag keybag, File backupFolder, LoadingDialog dialog)
	{
		return true;
	}
}
