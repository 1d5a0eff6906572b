/**
 * Checked exception with a message, declared by the native database methods.
 */
public class PDBException extends Exception
{

	public PDBException(String string)
	{
		super(string);
	}


}
