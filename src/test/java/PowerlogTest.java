import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/**
 * Decipher Screen Time: the powerlogs of the connected devices (the device stand-in serves the
 * folder in decipher.device.dir) and of the backups' devices, merged by PowerlogFileFilter and
 * shown by the views for one device number.
 */
class PowerlogTest {
	@TempDir
	Path tmp;

	PowerlogFileFilter filter;

	@BeforeEach
	void freshDatabase() throws Exception {
		// Deleted before the filter is built, so every test starts without devices or readings
		// loaded earlier.
		FileUtils.deleteQuietly(new File(PDB.decipherAppDir, "powerlog.sqlite"));
		filter = new PowerlogFileFilter();
	}

	@AfterEach
	void close() throws Exception {
		filter.conn.close();
		// Cleared so the device folder set by one test is not read by the next.
		System.clearProperty("decipher.device.dir");
	}

	/** A powerlog at f: battery readings (timestamp, level) with capacity 2700 of 3000 and 412 cycles, and one app's screen time. */
	static File powerlog(File f, double... readings) throws Exception {
		f.getParentFile().mkdirs();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE PLBatteryAgent_EventBackward_Battery(ID INTEGER PRIMARY KEY, timestamp REAL, RawLevel REAL, Temperature REAL, FullAvailableCapacity REAL, MaxCapacity REAL, DesignCapacity REAL, NominalChargeCapacity REAL, CycleCount INTEGER)");
			s.executeUpdate("CREATE TABLE PLAppTimeService_Aggregate_AppRunTime(ID INTEGER PRIMARY KEY, timestamp REAL, BundleID TEXT, ScreenOnTime REAL, BackgroundTime REAL)");
			s.executeUpdate("CREATE TABLE PLApplicationAgent_EventNone_AllApps(ID INTEGER PRIMARY KEY, AppBundleId TEXT, AppName TEXT)");
			// Readings come in (timestamp, level) pairs. An odd count throws at readings[i + 1],
			// and none leaves the battery table empty.
			for (int i = 0; i < readings.length; i += 2)
				s.executeUpdate("INSERT INTO PLBatteryAgent_EventBackward_Battery(timestamp, RawLevel, Temperature, FullAvailableCapacity, MaxCapacity, DesignCapacity, NominalChargeCapacity, CycleCount) VALUES(" + readings[i] + ", " + readings[i + 1] + ", 30, 2700, 2700, 3000, 2650, 412)");
			s.executeUpdate("INSERT INTO PLAppTimeService_Aggregate_AppRunTime(timestamp, BundleID, ScreenOnTime, BackgroundTime) VALUES(1714564800, 'com.apple.mobilesafari', 600, 60)");
			s.executeUpdate("INSERT INTO PLApplicationAgent_EventNone_AllApps(AppBundleId, AppName) VALUES('com.apple.mobilesafari', 'Safari')");
		}
		return f;
	}

	/** A connected device in the stand-in's folder: Info.plist and a sysdiagnose powerlog. */
	static void device(File devices, String udid, String name, double... readings) throws Exception {
		NSDictionary info = new NSDictionary();
		info.put("DeviceName", name);
		info.put("ProductVersion", "16.5");
		info.put("ProductType", "iPhone12,1");
		new File(devices, udid).mkdirs();
		PropertyListParser.saveAsXML(info, new File(devices, udid + "/Info.plist"));
		powerlog(new File(devices, udid + "/logs/powerlogs/powerlog_2024-05-01.PLSQL"), readings);
	}

	long did(String udid) throws Exception {
		PreparedStatement ps = filter.conn.prepareStatement("SELECT did FROM devices WHERE udid=?");
		ps.setString(1, udid);
		ResultSet rs = ps.executeQuery();
		// A device missing from the devices table fails here with its UDID, not later on an empty
		// result.
		assertTrue(rs.next(), udid + " not listed");
		return rs.getLong(1);
	}

	@Test
	void connectedDevicesShowTheirOwnPowerlog() throws Exception {
		File devices = tmp.resolve("devices").toFile();
		device(devices, "00008030-00000000000000AA", "Ann's iPhone", 1714564800, 77, 1714566600, 76);
		device(devices, "00008030-00000000000000BB", "Bob's iPhone", 1714564800, 33);
		device(devices, "00008030-00000000000000CC", "Cy's iPhone");
		System.setProperty("decipher.device.dir", devices.getPath());
		filter.loadDevices(); // as BatteryUI.updateWithDeviceInfo
		// Loading twice must not double the rows: each reading appears once in the level chart
		// below.
		filter.loadDevices(); // the next start reads the same powerlogs again

		long ann = did("00008030-00000000000000AA"), bob = did("00008030-00000000000000BB");
		assertNotEquals(ann, bob);
		String health = BatteryHealthView.generate(filter.conn, ann).toString();
		// A full capacity of 2700 against a design capacity of 3000 gives the 90.0% shown.
		assertTrue(health.contains("Battery Health: 90.0%"), health);
		assertTrue(health.contains("equivalent of 412 times"), health);
		String levels = BatteryLevelView.generate(filter.conn, ann).toString();
		// Timestamps are in seconds and the chart takes milliseconds: 1714564800 × 1000 =
		// 1.7145648E12, and 1800 s later gives 1.7145666E12.
		assertTrue(levels.contains("[['timestamp', 'raw battery level'],[new Date(1.7145648E12), 77.0],[new Date(1.7145666E12), 76.0],]"), levels); // once each, in time order
		// The second device's reading of 33 must not leak into the first device's chart.
		assertFalse(levels.contains("33.0"), levels);
		assertTrue(BatteryLevelView.generate(filter.conn, bob).toString().contains("1.7145648E12), 33.0],]"));
		// no battery rows: the page shows that, not the device viewed before
		assertEquals("$('#mainContent').html(\"<p>No data</p>\");", BatteryHealthView.generate(filter.conn, did("00008030-00000000000000CC")).toString());
	}

	@Test
	void backupDeviceGetsThePowerlogKeptForIt() throws Exception {
		File backups = tmp.resolve("backups").toFile();
		new TestBackup(new File(backups, "b1"), null).write();
		// The kept powerlog is gzipped and stored under the device's UDID in upper case.
		File kept = new File(PDB.decipherAppDir, TestBackup.UDID.toUpperCase() + "/powerlog.PLSQL.gz");
		kept.getParentFile().mkdirs();
		try (GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(kept))) {
			gz.write(Files.readAllBytes(powerlog(tmp.resolve("p.PLSQL").toFile(), 1714564800, 55).toPath()));
		}
		Main.icons = Main.getIcons(Display.getDefault());
		new BackupLoader(new LoadingDialog(Display.getDefault())).loadBackups(filter, backups.getPath());

		// The backup's device is listed under the upper-case UDID as well.
		String levels = BatteryLevelView.generate(filter.conn, did(TestBackup.UDID.toUpperCase())).toString();
		assertTrue(levels.contains("1.7145648E12), 55.0],]"), levels);
	}
}
