/*
 * Stand-in for the outside licence and billing service that GameSession asks whether the game
 * is paid for. The real service is a platform component that cannot be had here; this one always
 * refuses: licensed stays 0 and a purchase answers unpaid, so the trial stays in force.
 */
import javax.microedition.midlet.MIDlet;

public final class LicenseChecker
{
	// 0 = not licensed; nothing in this stand-in ever raises it.
	public int licensed;

	public void checkLicense(MIDlet midlet)
	{
		licensed = 0;
	}

	// A purchase is answered unpaid.
	public void purchase()
	{
		licensed = 0;
	}

	public void refresh()
	{
		checkLicense(null);
	}
}
