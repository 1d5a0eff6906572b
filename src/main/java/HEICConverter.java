import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Makes JPEG thumbnails of HEIC photos, which Java cannot decode, with ImageMagick's convert.
 */
public class HEICConverter {
	private static final long TIMEOUT_SECONDS = 30;

	/**
	 * Writes a JPEG thumbnail of the first image in src, at most maxDim pixels wide and high, to dstJpeg.
	 * @return true when convert succeeded and wrote a non-empty file
	 */
	public static boolean nativeHEICtoJPEGThumb(String src, String dstJpeg, int maxDim) {
		try {
			Process p = new ProcessBuilder("convert", src + "[0]", "-auto-orient", "-thumbnail", maxDim + "x" + maxDim,
					"-quality", "90", "jpg:" + dstJpeg).redirectErrorStream(true).redirectOutput(new File(File.separatorChar == '\\' ? "NUL" : "/dev/null")).start();
			if (!p.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				p.destroyForcibly();
				return false;
			}
			return p.exitValue() == 0 && new File(dstJpeg).length() > 0;
		} catch (Exception e) {
			System.out.println("HEIC thumbnail failed for " + src + ": " + e);
			return false;
		}
	}
}
