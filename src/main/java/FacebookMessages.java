import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Preference helpers shared by the chat programs.
 */
public class FacebookMessages
{
	/**
	 * A checkbox menu item flipping the boolean preference key (initial when unset);
	 * afterChange, if not null, runs after each flip.
	 */
	public static Splitter.MenuItemDesc makeSimpleCheckPreference(final String key, final boolean initial, String label, final Runnable afterChange)
	{
		SelectionAdapter toggle = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean flipped = !Preferences.getBooleanPreferenceItem(key, initial);
				Preferences.setBooleanPreferenceItem(key, flipped);
				((MenuItem) e.getSource()).setSelection(flipped);
				if (afterChange != null)
					afterChange.run();
			}
		};
		return new Splitter.MenuItemDesc(label, toggle, null, Preferences.getBooleanPreferenceItem(key, initial));
	}
}
