import java.util.ResourceBundle;

/**
 * The user-visible strings, toolbar image names and links, from the classpath bundle res/strings.properties.
 */
public class Resources {
	/** The strings for the user's locale (ResourceBundle caches the loaded bundle). */
	public static ResourceBundle getLocalizedStringsBundle() {
		return ResourceBundle.getBundle("res.strings");
	}
}
