/** A window that redraws itself after the licence changes (Registration calls it). */
public interface Reloadable {
	void reload();
}
