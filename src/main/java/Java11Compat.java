import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

/**
 * The Java 9+ layer that Util.JCFactory loads by name when java.awt.Desktop has browseFileDirectory.
 */
public class Java11Compat implements Util.JavaCompat {
	@Override
	public void revealFile(File f) {
		Desktop d = Desktop.getDesktop();
		try {
			if (d.isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
				d.browseFileDirectory(f);
			} else if (d.isSupported(Desktop.Action.OPEN)) {
				// Linux desktops only open folders: show the one holding the file
				d.open(f.isDirectory() ? f : f.getParentFile());
			}
		} catch (IOException noFileManager) {
			System.out.println("Could not reveal " + f + ": " + noFileManager);
		}
	}

	@Override
	public void debugPrintModules(StringBuilder sb) {
		sb.append("Java ").append(Runtime.version()).append(", modules: ");
		sb.append(ModuleLayer.boot().modules().size());
	}

	@Override
	public void quickDeleteFile(File f) {
		f.delete();
	}
}
