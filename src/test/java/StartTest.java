/*
 * Drives the MIDlet's start by reading its session object through reflection. The first test
 * checks that the trial form is shown first and that Buy leaves it in place while the licence
 * stays unpaid. It then follows loading and intro to the main menu. The second test raises the
 * licence field directly and waits for both forms' texts to change. It then shows the full form
 * and fires its Exit to end the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void trialFormStartsTheGameThroughLoadingAndIntroToTheMainMenu() throws Exception {
        GameHarness.launch(true);
        Object session = GameHarness.get(GameHarness.midletClass(), "session");
        Form trial = (Form) GameHarness.get(session, "trialForm");
        assertSame(trial, GameHarness.display.getCurrent());

        // Buy asks the stand-in billing service, which answers unpaid: the trial stays.
        GameHarness.command(GameHarness.get(session, "buyCommand"), trial);
        // A fixed 1.2 s pause gives the answer to Buy time to arrive before licensed, fullVersion
        // and the current screen are read.
        Thread.sleep(1200);
        assertEquals(0, GameHarness.get(GameHarness.get(session, "license"), "licensed"));
        assertFalse((Boolean) GameHarness.get(session, "fullVersion"));
        assertSame(trial, GameHarness.display.getCurrent());

        GameHarness.toMainMenu();
        // loadProgress at 100 shows that loading ran to its end on the way to the main menu.
        assertEquals(100, GameHarness.gameInt("loadProgress"));
        assertTrue((Boolean) GameHarness.game("demoEnabled"));
    }

    @Test
    public void aLicenceSwapsTheFormTextsAndTheFullFormsExitEndsTheMidlet() throws Exception {
        GameHarness.launch(true);
        final Object session = GameHarness.get(GameHarness.midletClass(), "session");
        // Only a test raises the licence: the stand-in service always refuses.
        GameHarness.set(GameHarness.get(session, "license"), "licensed", 1);
        final Form full = (Form) GameHarness.get(session, "fullForm");
        // The full form's text is swapped last, after fullVersion is raised and the trial form's.
        GameHarness.waitFor("the full-version texts", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // Both must hold: the form has exactly one item, and that item's text carries the
                // full-version wording.
                return full.size() == 1 && ((StringItem) full.get(0)).getText().contains("完全版");
            }
        });
        assertTrue((Boolean) GameHarness.get(session, "fullVersion"));
        Form trial = (Form) GameHarness.get(session, "trialForm");
        assertEquals(1, trial.size());
        assertTrue(trial.get(0).toString(), ((StringItem) trial.get(0)).getText().contains("完全版"));

        // Kept for comparison after Exit: a different current MIDlet afterwards shows this one was
        // ended.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // getMethod finds only public methods, so showFullForm is public. It puts the full form on
        // screen before its Exit command is fired.
        session.getClass().getMethod("showFullForm").invoke(session);
        GameHarness.command(GameHarness.get(session, "exitCommand"), full);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
