/**
 * Unchecked exception that may carry a message; callers need not declare it.
 */
public class GameException extends RuntimeException
{
	public GameException() { ; }

	public GameException( String s)
	{
		super(s);
	}
}
