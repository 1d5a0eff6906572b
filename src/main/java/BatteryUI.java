import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Display;

/**
 * Decipher Screen Time's window: a page listing the devices, each with links to the views of its
 * powerlog (plview://view/did), and the chosen view drawn in #mainContent.
 */
public class BatteryUI extends BrowserUI implements Reloadable {
	/** link name, title of every view */
	private static final String[][] VIEWS = {
		{"BatteryHealthView", BatteryHealthView.getName()},
		{"BatteryLevelView", BatteryLevelView.getName()},
		{"BatteryTempViewCanvas", BatteryTempViewCanvas.getName()},
		{"BatteryTempView", "Battery Temperature Chart"},
		{"AppUsageViewCanvas", "Screen Time"},
		{"AppUsageViewCanvas-back", "Background App Time"},
		{"AppUsageView", "Screen Time per App"},
		{"AppUsageView-back", "Background App Time per App"}};

	private volatile PowerlogFileFilter filter;

	public BatteryUI(Display display) {
		super(display);
	}

	public String getInitialURL() {
		return Util.getHTMLResURL("res/pltool/powerlog.html");
	}

	/** keeps the filter after reading the connected devices' powerlogs (worker thread) */
	public void updateWithDeviceInfo(BackupFileFilter f) {
		try {
			((PowerlogFileFilter) f).loadDevices();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		filter = (PowerlogFileFilter) f;
	}

	/** writes the device list with the links to the views */
	public void refreshAllFromPDB() throws Exception {
		if (filter == null)
			return;
		StringBuilder sb = new StringBuilder();
		Statement s = filter.conn.createStatement();
		ResultSet rs = s.executeQuery("SELECT did, name, version FROM devices ORDER BY did");
		while (rs.next()) {
			sb.append("<h4>").append(StringEscapeUtils.escapeHtml4(rs.getString(2) + " (" + rs.getString(3) + ")")).append("</h4><div class='list-group'>");
			for (String[] v : VIEWS)
				sb.append("<a class='list-group-item' href='plview://").append(v[0]).append('/').append(rs.getLong(1)).append("'>").append(v[1]).append("</a>");
			sb.append("</div>");
		}
		s.close();
		mainThreadBrowserExec("$('#devices').html('" + StringEscapeUtils.escapeEcmaScript(sb.toString()) + "');");
	}

	public void reload() {
		try {
			refreshAllFromPDB();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** draws the view of a plview://view/did link */
	public void changing(LocationEvent event) {
		if (event.location == null || !event.location.startsWith("plview://"))
			return;
		event.doit = false;
		String[] v = event.location.substring(9).split("/");
		Connection c = filter.conn;
		long did = Long.parseLong(v[1]);
		boolean fore = !v[0].endsWith("-back");
		try {
			switch (v[0]) {
			case "BatteryHealthView": mainThreadBrowserExec(BatteryHealthView.generate(c, did)); break;
			case "BatteryLevelView": mainThreadBrowserExec(BatteryLevelView.generate(c, did)); break;
			case "BatteryTempViewCanvas": mainThreadBrowserExec(BatteryTempViewCanvas.generate(c, did)); break;
			case "BatteryTempView": mainThreadBrowserExec(BatteryTempView.generate(c, did)); break;
			case "AppUsageView": case "AppUsageView-back": mainThreadBrowserExec(AppUsageView.generate(c, did, fore)); break;
			default: mainThreadBrowserExec(AppUsageViewCanvas.generate(c, did, fore));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void changed(LocationEvent event) {
	}

	public void changed(ProgressEvent event) {
	}

	/** the page has loaded: fill in the devices */
	public void completed(ProgressEvent event) {
		ensureJavascript();
		reload();
	}
}
