import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartTest {
    @Test
    public void trialFormStartsTheGameThroughLoadingAndIntroToTheMainMenu() throws Exception {
        GameHarness.launch(true);
        Object session = GameHarness.get(GameHarness.midletClass(), "session");
        Form trial = (Form) GameHarness.get(session, "trialForm");
        assertSame(trial, GameHarness.display.getCurrent());

        // Buy asks the stand-in billing service, which answers unpaid: the trial stays.
        GameHarness.command(GameHarness.get(session, "buyCommand"), trial);
        Thread.sleep(1200);
        assertEquals(0, GameHarness.get(GameHarness.get(session, "license"), "licensed"));
        assertFalse((Boolean) GameHarness.get(session, "fullVersion"));
        assertSame(trial, GameHarness.display.getCurrent());

        GameHarness.toMainMenu();
        assertEquals(100, GameHarness.gameInt("loadProgress"));
        assertTrue((Boolean) GameHarness.game("demoEnabled"));
    }
}
