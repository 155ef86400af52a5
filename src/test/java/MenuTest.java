import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's entries, tried from the trial form's Start as a player would. */
public class MenuTest {
    @Test
    public void scoresShowTheTotalOfTheSavedScores() throws Exception {
        GameHarness.launch(true);
        GameHarness.toMainMenu();
        int[] scores = (int[]) GameHarness.game("levelScores");
        scores[0] = 120;
        scores[1] = 80;
        GameHarness.setGame("unlockedLevel", 2);
        saveData();
        GameHarness.launch(false);
        GameHarness.toMainMenu();
        choose("Scores");
        assertEquals(2, GameHarness.gameInt("currentScreen"));
        assertTrue(dialogText(), dialogText().replace("\u000b", "").startsWith("Play\n200\n"));
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the main menu", GameHarness.screen(1, 0));
    }

    @Test
    public void helpOpensATopicAndBackReturnsToTheTopics() throws Exception {
        GameHarness.launch(true);
        GameHarness.toMainMenu();
        choose("Help");
        assertEquals("[Goal, Controls, Seating, Tips, Credits]", dialogText());
        choose("Goal");
        assertEquals("Seat guests, take orders, serve and collect the bill.", dialogText());
        GameHarness.key(GameHarness.RIGHT_SOFT);
        assertEquals("[Goal, Controls, Seating, Tips, Credits]", dialogText());
    }

    @Test
    public void aboutShowsTheMidletVersion() throws Exception {
        GameHarness.launch(true);
        GameHarness.toMainMenu();
        choose("About");
        assertEquals(7, GameHarness.gameInt("currentScreen"));
        assertTrue(dialogText(), dialogText().contains("\nv1.0.0\n"));
    }

    @Test
    public void optionsToggleTheSoundAndResetClearsTheScores() throws Exception {
        GameHarness.launch(true);
        GameHarness.toMainMenu();
        ((int[]) GameHarness.game("levelScores"))[0] = 150;
        GameHarness.setGame("unlockedLevel", 1);
        choose("Options");
        assertEquals("[Sound, Reset]", dialogText());
        choose("Sound");
        assertEquals("[Sound On]", dialogText());
        GameHarness.key(GameHarness.FIRE);
        assertEquals("[Sound Off]", dialogText());
        GameHarness.key(GameHarness.RIGHT_SOFT);
        choose("Sound");
        assertEquals("[Sound Off]", dialogText());
        GameHarness.key(GameHarness.RIGHT_SOFT);
        choose("Reset");
        choose("Yes");
        assertEquals(0, ((int[]) GameHarness.game("levelScores"))[0]);
        assertEquals(0, GameHarness.gameInt("unlockedLevel"));
    }

    @Test
    public void buyAndMoreGamesOpenTheirScreensAndAPushOpensTheUrl() throws Exception {
        GameHarness.launch(true, "Glu-Wap-Type", "push");
        GameHarness.toMainMenu();
        choose("Buy");
        assertEquals(18, GameHarness.gameInt("currentScreen"));
        GameHarness.key(GameHarness.RIGHT_SOFT);
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        choose("More games");
        assertEquals(23, GameHarness.gameInt("currentScreen"));
        GameHarness.key(GameHarness.FIRE);
        waitForEnd(game);
    }

    @Test
    public void exitAsksFirstNoReturnsAndYesEndsTheMidlet() throws Exception {
        GameHarness.launch(true);
        GameHarness.toMainMenu();
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        choose("Exit");
        GameHarness.waitFor("the quit question", GameHarness.screen(3, 2));
        assertEquals("[No, Yes]", dialogText());
        choose("No");
        GameHarness.waitFor("the main menu", GameHarness.screen(1, 0));
        choose("Exit");
        GameHarness.waitFor("the quit question", GameHarness.screen(3, 2));
        choose("Yes");
        waitForEnd(game);
    }

    @Test
    public void localisationTestShowsEachTextId() throws Exception {
        GameHarness.launch(true, "Glu-Test-Localisation", "true");
        GameHarness.toMainMenu();
        assertTrue(dialogText(), dialogText().startsWith("[570360274, 570360277, "));
    }

    @Test
    public void cheatsPrintAnExceptionOfTheLoopOnScreen() throws Exception {
        GameHarness.launch(true, "Glu-Cheats-Enable", "true");
        GameHarness.toMainMenu();
        // The loop repaints through this field: without it the loop throws and stops.
        GameHarness.setGame("canvas", null);
        GameHarness.waitFor("the debug lines", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                String[] lines = (String[]) GameHarness.game("debugLines");
                return lines != null && lines[0] != null;
            }
        });
        String[] lines = (String[]) GameHarness.game("debugLines");
        assertTrue(lines[0], lines[0].startsWith("Ex in Control.run()"));
        GameHarness.display.repaint();
        GameHarness.display.serviceRepaints();
        BufferedImage screen = GameHarness.screenshot();
        boolean white = false;
        for (int x = 2; x < 60 && !white; x++) {
            white = (screen.getRGB(x, 8) & 0xFFFFFF) == 0xFFFFFF;
        }
        assertTrue("no debug text drawn", white);
    }

    private static void waitForEnd(final MIDlet game) throws Exception {
        GameHarness.waitFor("the MIDlet to end", new GameHarness.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != game;
            }
        });
    }

    /** Moves the dialog's list selection to the item with this text and selects it. */
    static void choose(String item) throws Exception {
        for (int i = 0; i < 12 && !item.equals(selected()); i++) {
            GameHarness.key(GameHarness.DOWN);
        }
        assertEquals(item, selected());
        GameHarness.key(GameHarness.FIRE);
    }

    private static String selected() throws Exception {
        String[] lines = (String[]) GameHarness.game("lineTexts");
        return lines[GameHarness.gameInt("selectedLine")];
    }

    private static String dialogText() throws Exception {
        String[] lines = (String[]) GameHarness.game("lineTexts");
        return lines.length == 1 && GameHarness.gameInt("mode") != 0 ? lines[0] : java.util.Arrays.toString(lines);
    }

    private static void saveData() throws Exception {
        java.lang.reflect.Method write = GameHarness.gameClass("GameScreen").getDeclaredMethod("writeSaveData");
        write.setAccessible(true);
        write.invoke(null);
    }
}
