/**
 * Receives the progress of a long task (e.g. filling a photo gallery or looking up apps) to show it in a progress bar.
 */
public interface ProgressCallback {
	/** Sets the progress back to nothing done. */
	void resetProgress();

	/** Sets how many steps the whole task has. */
	void setMax(int max);

	/** Marks some more steps as done. */
	void incrementProgress(int steps);
}
