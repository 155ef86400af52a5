/*
 * Exercises the trial limits that app properties set. A play limit of 1 is shown, then used up by
 * reaching the level start screen, and after a relaunch the main menu leads to the used-up screen
 * instead. Level select is checked to stop at the trial's last level. The upgrade flow runs
 * against a billing server started as a child Java process on a free port. That server's printed
 * log line shows the request the game sent.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.Test;

/** The trial the app properties set: its play limit, its level limit and the upgrade by phone number. */
public class TrialTest {
    @Test
    public void playLimitIsCountedDownAndKeptAcrossARestart() throws Exception {
        // With a limit of 1, the first start of a level uses up the whole trial.
        GameHarness.launch(true, "Glu-Demo-Play-Limit", "1");
        GameHarness.toMainMenu();
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the trial info screen", GameHarness.screen(1, 19));
        assertEquals("Trial plays left: 1", shownText());
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("level select", GameHarness.screen(1, 13));
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the level start screen", GameHarness.screen(2, 1));

        // Relaunched with false as the first argument; the play used above must still be counted
        // here.
        GameHarness.launch(false, "Glu-Demo-Play-Limit", "1");
        GameHarness.toMainMenu();
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the plays-used-up screen", GameHarness.screen(1, 17));
        assertEquals("Your trial plays are used up.", shownText());
    }

    @Test
    public void levelSelectStopsAtTheLevelLimit() throws Exception {
        GameHarness.launch(true);
        GameHarness.toMainMenu();
        // The progress a trial has after passing its third and last level.
        GameHarness.setGame("unlockedLevel", 3);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the trial info screen", GameHarness.screen(1, 19));
        assertEquals("This trial lasts 5 minutes and has the first 3 levels.", shownText());
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("level select", GameHarness.screen(1, 13));
        // After RIGHT and FIRE, the level started is index 2, the third, with no fourth beyond the
        // trial's limit.
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the level start screen", GameHarness.screen(2, 1));
        assertEquals(2, GameHarness.gameInt("selectedLevel"));
    }

    @Test
    public void upgradeByPhoneNumberRefusesAShortNumberTakesADigitBackAndIsAnsweredUnpaid() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed at once so the billing
        // server can bind that number.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        // The server is run as a Java source file by the same JRE's java binary, with its error
        // output merged into the stream read below.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/BillingServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        try {
            BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
            // Blocks until the server prints its first line, so the game is not launched before
            // the server is up; that line's content is not checked.
            log.readLine();
            GameHarness.launch(true, "Glu-Demo-Activation-Purchase-URL", "http://127.0.0.1:" + port + "/billing?");
            GameHarness.toMainMenu();
            MenuTest.choose((String) GameHarness.game("menuBuy"));
            GameHarness.waitFor("the upgrade prompt", GameHarness.screen(1, 18));
            GameHarness.key(GameHarness.FIRE);
            GameHarness.waitFor("the upgrade choices", GameHarness.screen(1, 24));
            GameHarness.key(GameHarness.FIRE);
            GameHarness.waitFor("the phone number input", GameHarness.screen(1, 25));
            // Five digits are too few, so FIRE below brings the error screen rather than a
            // request.
            type("01234");
            GameHarness.key(GameHarness.FIRE);
            GameHarness.waitFor("the too-short error", GameHarness.screen(1, 26));

            GameHarness.key(GameHarness.RIGHT_SOFT);
            GameHarness.waitFor("the phone number input", GameHarness.screen(1, 25));
            type("56780");
            // The right soft key now reads DELETE: it takes the last digit back.
            GameHarness.key(GameHarness.RIGHT_SOFT);
            // 01234 was kept from before the error, then 56780 was typed and DELETE removed the 0.
            // That leaves 0123456 78, eight digits, so the index is 8; the 9 completes ten digits.
            assertEquals(8, GameHarness.gameInt("keyIndex"));
            type("9");
            GameHarness.key(GameHarness.FIRE);
            GameHarness.waitFor("the not-paid answer", GameHarness.screen(1, 28));
            // The billing server was asked once, for the whole number; the short one never left the phone.
            assertEquals("billing request: /billing?type=mrc&gid=1&phNo=0123456789&placeHolder=null", log.readLine());
        } finally {
            // Runs in finally, so the server process is stopped even when an assertion fails.
            server.destroy();
        }
    }

    private static String shownText() throws Exception {
        // Only the first line of the shown text block is compared.
        return ((String[]) GameHarness.game("lineTexts"))[0];
    }

    /** Number keys held for a frame each: the input dialog reads the digit while the key is down. */
    private static void type(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            // Each digit is pressed, then two frames pass with the key down before it is released;
            // sync lets each key event be handled before the next step.
            GameHarness.display.keyPressed(c);
            GameHarness.sync();
            GameHarness.frames(2);
            GameHarness.display.keyReleased(c);
            GameHarness.sync();
        }
    }
}
