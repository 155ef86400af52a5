/**
 * Thrown by Padding when a tail does not hold its own length in every byte.
 */
public class PaddingException extends Exception
{
	public PaddingException( String s)
	{
		super(s);
	}
}
