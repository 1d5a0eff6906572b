/*
 * Abstract base for gallery summaries of photo files. It fixes the title, icon, loading texts and
 * default save name. Preparing the files, skipping their content scan, providing info labels and a
 * custom save over selected indices are left to subclasses. Subclasses share the package-visible
 * photoFiles list and may set preferredSize.
 */
import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.tuple.Pair;

abstract class ScavengerPhotoSummary extends ScavengerSummary
{
	/**
	 * These fields are private and have no setter, so every gallery keeps these values.
	 */
	private String title = "Gallery";
	private String icon  = "appdata.png"; 
	
	@Override
	public String getTitle()
	{
		return title;
	}
	@Override
	public String getImageName()
	{
		return icon;
	}
	
	@Override
	public String getLoadingTitle()
	{
		return "Loading Files";
	}

	@Override
	public String getLoadingMessage()
	{
		return "Computing files...";
	}

	public String getDefaultSaveName()
	{
		return "gallery";
	}
	
	public abstract boolean doCustomSave(String saveName, Keybag keybag, boolean trial, File backupFolder, String actualUDID, int[] selectedIndices, ProgressCallback progress);
	public String getCustomSaveMessage(String newLocation)
	{
		return "Saved to " + newLocation + " You can open your saved file with any web browser, or simply double-click it. We'll open it for you now too.";
	}
	/**
	 * By default the location is returned unchanged; subclasses may override this to open a
	 * different path.
	 */
	public String getCustomSaveOpenLocation(String defaultLocation)
	{
		return defaultLocation;
	}
	
	/**
	 * Filters, sorts and prepares the files associated with this summary.
	 */
	public abstract boolean filterSortAndPrepare(Keybag keybag, File backupFolder, ProgressCallback progress);
	
	/**
	 * Skips the scan of the file contents.
	 */
	public abstract void skipContentsScan();
	
	/**
	 * Info labels for this summary
	 */
	public abstract Pair[] getInfoLabels();

	/**
	 *  -1 if none
	 */
	public int preferredSize = -1; 
	/**
	 * Photo files
	 */
	ArrayList<MBDB.Record> photoFiles;
}
