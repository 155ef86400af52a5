import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SaveProgressTest {
    /** The full game (the game's own demo setting off) with its cheat keys on. */
    static final String[] FULL_GAME_WITH_CHEATS = {"Glu-Demo-Enabled", "false", "Glu-Cheats-Enable", "true"};

    /**
     * From the main menu to the result of level 1, passed: '#' pressed twice quickly in play is the
     * game's cheat that raises the score to the expert mark and ends the level. Returns that score.
     */
    static int passLevelOne() throws Exception {
        GameHarness.toLevelStart();
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("play", GameHarness.screen(2, 0));
        GameHarness.key('#');
        GameHarness.key('#');
        GameHarness.waitFor("the level result", GameHarness.screen(2, 2));
        return GameHarness.gameInt("score");
    }

    static boolean menuHasEndless() throws Exception {
        return Arrays.asList((String[]) GameHarness.game("mainMenuLabels")).contains(GameHarness.game("menuMode"));
    }

    @Test
    public void aPassedLevelStaysPassedWhenTheMidletStartsAgain() throws Exception {
        GameHarness.launch(true, FULL_GAME_WITH_CHEATS);
        GameHarness.toMainMenu();
        assertFalse(menuHasEndless());
        int score = passLevelOne();
        assertTrue(score > 0);

        // Started again as shipped apart from the demo setting, so without the cheats that open
        // every level.
        GameHarness.launch(false, "Glu-Demo-Enabled", "false");
        GameHarness.toMainMenu();
        assertTrue(menuHasEndless());
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("level select", GameHarness.screen(1, 13));
        // Level 2 is open and selected, no further one.
        assertEquals(1, GameHarness.gameInt("selectedLevel"));
        assertEquals(1, GameHarness.gameInt("maxLevel"));

        GameHarness.key(GameHarness.LEFT);
        assertEquals(0, GameHarness.gameInt("selectedLevel"));
        char[][] info = (char[][]) GameHarness.game("infoLines");
        assertTrue(new String(info[1]), new String(info[1]).contains(String.valueOf(score)));
        assertEquals(GameHarness.game("completedText"), new String(info[2]));
    }
}
