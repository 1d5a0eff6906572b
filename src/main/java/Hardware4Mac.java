import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Facts about this Mac (for importing its own Messages as a device), read with the Mac's command-line tools.
 */
public class Hardware4Mac {
	private static String hardwareInfo;

	/** The Mac's hardware UUID, or null when it cannot be read. */
	public static String getUUID() {
		return hardwareField("Hardware UUID");
	}

	/** The model identifier, e.g. "MacBookPro16,1", or null. */
	public static String getModel() {
		return hardwareField("Model Identifier");
	}

	/** The computer name from the Sharing settings, or null. */
	public static String getName() {
		String name = run("/usr/sbin/scutil", "--get", "ComputerName");
		return name == null || name.trim().isEmpty() ? null : name.trim();
	}

	/** The value of a "label: value" line of `system_profiler SPHardwareDataType`. */
	private static synchronized String hardwareField(String label) {
		if (hardwareInfo == null) {
			hardwareInfo = run("/usr/sbin/system_profiler", "SPHardwareDataType");
			if (hardwareInfo == null)
				return null;
		}
		for (String line : hardwareInfo.split("\n")) {
			line = line.trim();
			if (line.startsWith(label + ":"))
				return line.substring(label.length() + 1).trim();
		}
		return null;
	}

	/** The standard output of a command, or null if it could not run or failed. */
	private static String run(String... command) {
		try {
			Process p = new ProcessBuilder(command).redirectError(new File("/dev/null")).start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = p.getInputStream()) {
				IOUtils.copy(in, out);
			}
			return p.waitFor() == 0 ? out.toString("UTF-8") : null;
		} catch (Exception e) {
			System.out.println("Could not run " + command[0] + ": " + e);
			return null;
		}
	}
}
