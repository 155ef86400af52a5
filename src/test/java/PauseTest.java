import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    /** Launches with the given app properties and plays Day 2, a level without the tutorial. */
    static void toPlay(String... properties) throws Exception {
        GameHarness.toPlay(1, properties);
    }

    /** pauseGame has run and the loop thread has left its loop. */
    static boolean paused() throws Exception {
        return (Boolean) GameHarness.game("gamePaused") && GameHarness.game("loopOwner") == null;
    }

    static boolean running() throws Exception {
        return !(Boolean) GameHarness.game("gamePaused") && GameHarness.game("loopOwner") != null;
    }

    @Test
    public void anotherScreenPausesPlayIntoThePauseMenuAndTheGameResumesWhenItReturns() throws Exception {
        toPlay();
        Displayable canvas = GameHarness.display.getCurrent();
        Thread loop = (Thread) GameHarness.game("gameThread");

        // An incoming call: another screen becomes current, so the canvas is hidden (hideNotify).
        GameHarness.display.getDisplay().setCurrent(new Form("Call"));
        GameHarness.waitFor("the loop to stop", PauseTest::paused);
        loop.join(2000);
        assertFalse(loop.isAlive());
        assertEquals(3, GameHarness.gameInt("currentScreen"));

        // showNotify starts a new loop, and the pause menu answers keys again: Resume plays on.
        GameHarness.display.getDisplay().setCurrent(canvas);
        GameHarness.waitFor("the loop to run again", PauseTest::running);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("play", GameHarness.screen(2, 0));
    }

    @Test
    public void withIgnoreNotifyOnlyTheMidletsPauseAndStartStopAndRestartTheGame() throws Exception {
        GameHarness.launch(true, "Glu-Ignore-Notify", "true");
        GameHarness.toMainMenu();
        Displayable canvas = GameHarness.display.getCurrent();
        assertNotNull("the menu tune", GameHarness.game("currentPlayer"));

        GameHarness.display.getDisplay().setCurrent(new Form("Call"));
        Thread.sleep(500);
        assertTrue(running());
        GameHarness.display.getDisplay().setCurrent(canvas);
        GameHarness.sync();

        MIDletBridge.getMIDletAccess().pauseApp();
        GameHarness.waitFor("the loop to stop", PauseTest::paused);
        assertNull("the sound stops", GameHarness.game("currentPlayer"));

        MIDletBridge.getMIDletAccess().startApp();
        GameHarness.waitFor("the loop to run again", PauseTest::running);
        assertTrue(GameHarness.screen(1, 0).holds());
        // The menu takes keys again: Play leads on towards level select.
        GameHarness.key(GameHarness.FIRE);
        assertFalse(GameHarness.screen(1, 0).holds());
    }

    @Test
    public void aFrameLongerThanTheIdleThresholdPausesAndResumesIntoThePauseMenu() throws Exception {
        toPlay("Glu-Idle-Threshold", "2000");
        Thread loop = (Thread) GameHarness.game("gameThread");
        // The device stalls: the loop's next frame waits 2.5 s for the game (its event handling is
        // synchronized on the class).
        synchronized (GameHarness.gameClass("GameScreen")) {
            Thread.sleep(2500);
        }
        GameHarness.waitFor("the pause menu", GameHarness.screen(2, 3));
        GameHarness.waitFor("a new loop", () -> running() && GameHarness.game("loopOwner") != loop);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("play", GameHarness.screen(2, 0));
    }

    @Test
    public void thePauseMenuOffersOptionsHelpAndResumeAndQuitsToTheMainMenu() throws Exception {
        // Without the trial the last item is "Main menu" (with it, the item leads to the upgrade
        // offer instead) and Restart comes second.
        toPlay("Glu-Demo-Enabled", "false");
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the pause menu", GameHarness.screen(2, 3));

        // Resume, Restart, Options, Help, Main menu
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the options", GameHarness.screen(2, 5));
        // Sound, Off
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        assertFalse((Boolean) GameHarness.game("soundOn"));
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the pause menu", GameHarness.screen(2, 3));

        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the help topics", GameHarness.screen(2, 4));
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the pause menu", GameHarness.screen(2, 3));

        // Resume
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("play", GameHarness.screen(2, 0));

        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.key(GameHarness.UP);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the quit question", GameHarness.screen(2, 6));
        GameHarness.key(GameHarness.UP);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the main menu", GameHarness.screen(1, 0));
    }
}
