import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

// This file shows part of the class Splitter. This part holds the private dialog launchers for the
// prebuilt text and image searches, and the helpers that build their search definitions.
// Members used here, declared in other parts:
//   private SearchUIDef makeImageSearchUIDef(Shell onTopOf, Display parent, String warningLabel, String gaTag)
//   private void showPrebuiltSearchDialog(Shell onTopOf, Display parent, String searchWindowTitle, SearchUIDef uiDef)
public class Splitter implements Reloadable, SplitterI {

	/**
	 * Collects the pieces that change when constructing a new search UI, so
	 * that the main work of running a search and displaying results can be
	 * reused.
	 */
	private interface SearchUIDef {

		boolean getNeedsRefresh();

		void setNeedsRefresh(boolean needsRefresh);

		Widget makeSearchControl(Shell searchWindow);

		void addSearchControlSelectionListener(Widget searchControl, Browser browser);

		void triggerSearch();

		boolean shouldAddIdeaButton();
	}

	private void showPrebuiltTextSearchDialog(Shell onTopOf, Display parent) {
		SearchUIDef uiDef = makeTextSearchUIDef(onTopOf, parent, null,
				"search");
		showPrebuiltSearchDialog(onTopOf, parent, "Search All...", uiDef);
	}

	private void showPrebuiltImageSearchDialog(Shell onTopOf, Display parent) {
		String label = "This shows the recent images sent and received on the currently-selected device. Use the calendar below to select the date you'd like to begin the recent image search from.";

		SearchUIDef uiDef = makeImageSearchUIDef(onTopOf, parent, label,
				"recent-images");

		showPrebuiltSearchDialog(onTopOf, parent, "Recent Images", uiDef);

		uiDef.triggerSearch();
	}

	private void showPrebuiltSextingSearchDialog(Shell onTopOf, Display parent) {
		String defaultText = "nifoc OR pir OR cu46 OR 53x OR iwsn OR gnoc OR \"cid\" OR \"pos\" OR sugarpic OR kotl OR *mirl OR pron OR porn OR tdtm OR \"^8\" OR cd9 OR ipn OR lh6 OR \"wttp\" OR \"kpc\" OR gypo OR \"dum\" OR fyeo OR pics OR naked OR nude OR \"(.)\" OR sex* OR fuck OR dtf OR \"^9\" OR \"^99\" OR cockup OR trollop OR plonker OR scrubber OR jizz OR jouir";
		String label = "Decipher TextMessage searches for a common set of words associated with sexting. This may not be an exhaustive list. A search result does not necessarily imply sexting. Click on a message to view it in context.";

		SearchUIDef uiDef = makeTextSearchUIDef(onTopOf, parent, defaultText,
				label, true, "sexting");

		showPrebuiltSearchDialog(onTopOf, parent, "Sexting Search", uiDef);

		uiDef.triggerSearch();
	}

	private void showPrebuiltBullyingSearchDialog(Shell onTopOf, Display parent) {
		String defaultText = "loser OR freak OR emo OR whale OR pig OR fat OR slut OR whore OR poser OR wannabe OR die OR waste OR \"stay away\" OR kill OR \"where you live\" OR \"you better not\" OR \"you best not\" OR fight OR gay OR darkie OR coon OR sambo OR wop OR dago OR guinea OR mick OR kraut OR wetback OR spic OR chink OR slope OR zipperhead OR jap OR hook OR \"dune coon\" OR raghead OR dothead OR redskin OR featherhead OR eejit OR nutter OR skanky OR skank OR blint OR trollop OR git OR pillock OR wazzack OR pikey OR gypsy OR berk OR \"cad\" OR dickhead OR tosser OR abruti OR debile OR imbecile OR putain OR salope";
		String label = "Decipher TextMessage searches for a common set of words associated "
				+ "with bullying. This may not be an exhaustive list. "
				+ "A search result does not necessarily imply bullying. "
				+ "Click a message to view it in context.";

		SearchUIDef uiDef = makeTextSearchUIDef(onTopOf, parent, defaultText,
				label, true, "bullying");

		showPrebuiltSearchDialog(onTopOf, parent, "Bullying Search", uiDef);

		uiDef.triggerSearch();
	}

	private void showPrebuiltDepressionSearchDialog(Shell onTopOf,
			Display parent) {
		String defaultText = "depression OR depressed OR sad OR lonely OR alone OR meds OR medication OR \"no way out\" OR bipolar OR anxiety OR anxious OR panic OR \"panic attack\" OR shrink OR psychiatrist OR psychologist OR irritable OR substance OR alcohol OR addicted OR pot OR drugs OR guilt OR angry OR hostile OR stress OR \"stressed out\" OR treatment OR \"break up\" OR hate OR asbergers OR BPD OR counselor OR therapy OR counseling OR melancholy OR paranoia OR aggressive OR paranoid OR trauma OR doctor OR pain OR crying OR pathetic OR sick OR \"freaking out\" OR weed OR joint OR blunt OR dope OR pipe OR bong OR \"4:20\" OR \"420\" OR MDMA OR meth OR ecstacy OR snorted OR coke OR \"xtc\"";
		String label = "Decipher TextMessage searches for a common set of words associated "
				+ "with depression. This may not be an exhaustive list. "
				+ "A search result does not necessarily imply depression. "
				+ "Click a message to view it in context.";

		SearchUIDef uiDef = makeTextSearchUIDef(onTopOf, parent, defaultText,
				label, true, "depression");
		showPrebuiltSearchDialog(onTopOf, parent, "Depression Search", uiDef);

		uiDef.triggerSearch();
	}

	private void showPrebuiltProfanitySearchDialog(Shell onTopOf,
			Display parent) {
		String defaultText = "damn OR ass OR bitch OR jackass OR beatch OR shit OR Putain OR bastard OR fuck OR whore OR cunt OR dick OR vag OR pussy OR ass OR asshole OR fucking OR douche OR douchebag OR cocksucker OR christ OR \"mother fucker\" OR motherfucker OR porno OR shag OR twat OR cum OR tits OR shite OR bloody OR feck OR bollocks OR arsehole OR manky OR Fica OR Figa OR \"Figlio di Troia\" OR cazzo OR merda OR sorca OR Vaffanculo OR Zoccola OR Zula OR \"Casse-toi\" OR Chatte OR Salope OR \"baise toi\" OR jouir OR salaud";
		String label = "Decipher TextMessage searches for a common set of profanity. This may not be an exhaustive list. "
				+ "Click a message to view it in context.";

		SearchUIDef uiDef = makeTextSearchUIDef(onTopOf, parent, defaultText,
				label, true, "profanity");
		showPrebuiltSearchDialog(onTopOf, parent, "Profanity Search", uiDef);

		uiDef.triggerSearch();
	}

	private SearchUIDef makeTextSearchUIDef(Shell onTopOf, Display parent,
			String initialSearch, String gaTag) {
		return makeTextSearchUIDef(onTopOf, parent, initialSearch, null,
				false, gaTag);
	}

	private SearchUIDef makeTextSearchUIDef(Shell onTopOf, Display parent,
			String initialSearch, String warningLabel,
			boolean filterByThisDevice, String gaTag) {
		return new SplitterClosure101(this, warningLabel, parent,
				initialSearch, filterByThisDevice);
	}

}
