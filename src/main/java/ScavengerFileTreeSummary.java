/**
Represents a simple summary for displaying a file tree.
 **/
class ScavengerFileTreeSummary extends ScavengerSummary
{
	/**
	 * The record at the top of the shown tree, handed out unchanged by getRoot.
	 */
	private MBDB.Record root;
	/**
	 * These defaults are replaced by the constructor arguments, even when those arguments are
	 * null.
	 */
	private String title = "File Tree";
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

	public ScavengerFileTreeSummary(MBDB.Record aRoot, String title, String icon)
	{
		// Prints the root to standard output on every construction.
		System.out.println("file tree rooted at: " + aRoot);
		this.root = aRoot;
		isEnabled = true;
		this.title = title;
		this.icon = icon;
	}
	
	public MBDB.Record getRoot()
	{
		return root;
	}
	
	@Override
	public String getSavingMessage()
	{
		return "Saving selected files/folders...";
	}
}
