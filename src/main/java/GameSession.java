/*
 * Sets up the trial and full-version purchase screens and gates the game on a license check. The
 * constructor checks the license once. When it finds no license, it shows the trial screen and
 * starts a thread that polls every 500 ms, and commandAction only raises flags for that thread to
 * act on. Once the license turns nonzero, the thread rewrites both screens' text a single time,
 * guarded by fullVersion.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class GameSession
implements CommandListener, Runnable
{
	public LicenseChecker license;
	public Display display;
	public Form trialForm;
	public Form fullForm;
	public boolean startRequested, buyRequested, running, fullVersion;
	public int trialItemIndex, fullItemIndex;
	public Command buyCommand, startCommand, exitCommand;

	public final void run()
	{
		while (running)
		{
			// Each flag is cleared before its action runs, so a press made during the action is
			// picked up on the next pass.
			if (startRequested)
			{
				startRequested = false;
				Game_DINER2_1P.instance.initDisplay();
			}
			if (buyRequested)
			{
				buyRequested = false;
				license.purchase();
			}
			// fullVersion makes this swap run only once, even though licensed stays nonzero
			// afterwards.
			if ((license.licensed != 0) && !fullVersion)
			{
				fullVersion = true;
				if (trialItemIndex != -1)
					trialForm.delete(trialItemIndex);
				trialForm.removeCommand(buyCommand);
				trialForm.append("你已經成功啟動完全版,請選擇'開始'進行遊戲.");
				if (fullItemIndex != -1)
					fullForm.delete(fullItemIndex);
				fullForm.append("你已經成功啟動完全版,請選擇離開,重新開始遊戲.");
			}
			try
			{
				Thread.sleep(500);
			}
			catch (Exception e) {}
		}
	}

	public GameSession()
	{
		trialForm = new Form("Diner Dash 2");
		fullForm = new Form("Diner Dash 2");
		startRequested = buyRequested = running = fullVersion = false;
		trialItemIndex = fullItemIndex = -1;
		buyCommand = new Command("購買", 1, 1);
		startCommand = new Command("開始", 1, 1);
		exitCommand = new Command("離開", 7, 1);
		license = new LicenseChecker();
		// Commands and the trial listener are attached only when the first check reports zero.
		if (license.licensed == 0)
		{
			trialForm.addCommand(buyCommand);
			trialForm.addCommand(startCommand);
			fullForm.addCommand(exitCommand);
			trialForm.setCommandListener(this);
		}
		// The first two characters of the price property are dropped before the rest is shown.
		trialItemIndex = trialForm.append(
			"此遊戲為 Diner Dash 2 之試玩版,你可以在5分鐘內試玩遊戲的頭3關,或以港幣$" 
			+ Game_DINER2_1P.instance.getAppProperty("BPIPA_PRICE").substring(2)
			+ "購買此遊戲.\n請選擇:");
		fullItemIndex = fullForm.append(
			"你已經在5分鐘內試玩了遊戲的頭3關.\n請以港幣$"
			+ Game_DINER2_1P.instance.getAppProperty("BPIPA_PRICE").substring(2)
			+ "購買此遊戲.");
		display = Display.getDisplay(Game_DINER2_1P.instance);

		display.setCurrent( new Form( ""));

		license.checkLicense(Game_DINER2_1P.instance);
		if (license.licensed == 0)
		{
			display.setCurrent(trialForm);
			running = true;
			Thread thread = new Thread(this);
			thread.start();
		}
		else
			Game_DINER2_1P.instance.initDisplay();
	}

	public final void commandAction(Command c, Displayable s)
	{
		if (c.getLabel() == "離開")
		{
			GameScreen.quit();
			Game_DINER2_1P.instance.destroyApp(true);
		}
		else if (c.getLabel() == "購買")
			buyRequested = true;
		else if (c.getLabel() == "開始")
			startRequested = true;
	}

	public final void showFullForm()
	{
		// The full form gets its listener only here, so its exit command acts only after this
		// call.
		fullForm.setCommandListener(this);
		display.setCurrent(fullForm);
	}

	public final void recheckLicense()
	{
		license.refresh();
	}
}
