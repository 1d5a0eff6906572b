/**
 * A ProgressCallback that can also show a line of text about the step under way.
 */
public interface TextProgressCallback extends ProgressCallback {
	/**
	 * The line of text for the step under way; the step counts go through ProgressCallback.
	 */
	void setText(String text);
}
