import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

public class EndlessShiftTest {
    /** From the main menu (Endless is its second item) to the endless select. */
    static void toEndlessSelect() throws Exception {
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the endless select", GameHarness.screen(1, 14));
    }

    /** From the main menu through the endless select into play. */
    static void toShift() throws Exception {
        toEndlessSelect();
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the shift's start screen", GameHarness.screen(2, 1));
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("play", GameHarness.screen(2, 0));
    }

    @Test
    public void anEndlessShiftPlayedToItsEndKeepsItsBest() throws Exception {
        // The Endless entry is built with the menu, after a level has been passed.
        GameHarness.launch(true, SaveProgressTest.FULL_GAME_WITH_CHEATS);
        GameHarness.toMainMenu();
        SaveProgressTest.passLevelOne();
        GameHarness.launch(false, SaveProgressTest.FULL_GAME_WITH_CHEATS);
        GameHarness.toMainMenu();
        toShift();
        assertEquals(0, GameHarness.gameInt("selectedLevel"));
        assertTrue((Boolean) GameHarness.game("arcadeMode"));
        assertEquals(5, GameHarness.gameInt("barCount"));

        // '*' twice quickly is the cheat that lifts the score to the next goal; a third and fourth
        // quick press pass two more. Each goal passed offers an upgrade.
        for (int i = 0; i < 4; i++) {
            GameHarness.key('*');
        }
        assertEquals(5000, GameHarness.gameInt("score"));
        assertEquals(3, GameHarness.gameInt("actionsLeft"));
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the upgrade choice", GameHarness.screen(2, 7));
        byte[] offered = (byte[]) GameHarness.game("offerTypes");
        // The first of the pattern's missing tables comes first, then two upgrades.
        assertEquals(5, offered[0]);
        assertTrue(offered[1] >= 0 && offered[1] <= 4 && offered[2] >= 0 && offered[2] <= 4 && offered[1] != offered[2]);
        assertEquals("Extra table", ((String[]) GameHarness.game("lineTexts"))[0]);
        Object table = ((Object[]) GameHarness.game("entities"))[0];
        assertEquals(-1, GameHarness.get(table, "position"));
        // Tapping the selected (first) cell takes it: the table is set up at anchor 8.
        int top = GameHarness.gameInt("margin") + ((Number) GameHarness.get(GameHarness.game("mainFont"), "lineHeight")).intValue();
        GameHarness.touch(GameHarness.gameInt("margin") + 5, top + 5);
        GameHarness.waitFor("play", GameHarness.screen(2, 0));
        assertEquals(2, GameHarness.gameInt("actionsLeft"));
        assertEquals(8, GameHarness.get(table, "position"));

        // The next offer, with the charge upgrade (type 3) second: a tap on the second cell only
        // selects it, however long the finger stays; the next tap takes it, and the charge starts
        // from its full recharge time.
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the upgrade choice", GameHarness.screen(2, 7));
        ((byte[]) GameHarness.game("offerTypes"))[1] = 3;
        int second = GameHarness.gameInt("margin") + (GameHarness.gameInt("screenWidth") - 2 * GameHarness.gameInt("margin")) / 3 + 5;
        GameHarness.touch(second, top + 5);
        assertTrue(GameHarness.screen(2, 7).holds());
        assertEquals(1, GameHarness.gameInt("selectedChoice"));
        GameHarness.touch(second, top + 5);
        GameHarness.waitFor("play", GameHarness.screen(2, 0));
        assertEquals(1, GameHarness.gameInt("cursorMaxX"));
        assertTrue(GameHarness.gameInt("chargeLevel") > 0);

        int score = playToTheEnd();
        assertTrue(score > 0);
        assertEquals(score, ((int[]) GameHarness.game("modeScores"))[0]);
        String shown = ((String[]) GameHarness.game("lineTexts"))[0];
        assertTrue(shown, shown.contains(String.valueOf(score)));

        // The next shift ends lower; the best stays.
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the shift's start screen", GameHarness.screen(2, 1));
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("play", GameHarness.screen(2, 0));
        assertEquals(0, playToTheEnd());
        assertEquals(score, ((int[]) GameHarness.game("modeScores"))[0]);

        GameHarness.launch(false, SaveProgressTest.FULL_GAME_WITH_CHEATS);
        GameHarness.toMainMenu();
        toEndlessSelect();
        String best = new String(((char[][]) GameHarness.game("infoLines"))[1]);
        assertTrue(best, best.contains(String.valueOf(score)));
    }


    /**
     * Lets the guests come and go unserved until the shift ends, checking each group spawned against
     * the row of the endless table in force (levelData: weights of kinds 1..7 at 2..8). The spawn countdown and each group's patience
     * countdown are cut short, as they run out anyway. Returns the score at the end.
     */
    private static int playToTheEnd() throws Exception {
        int[][][] rows = (int[][][]) GameHarness.game("levelData");
        // Groups already waiting may come from an earlier row; only new ones are checked.
        Set<Object> seen = new HashSet<Object>((Vector<?>) GameHarness.game("activeList"));
        int lives = GameHarness.gameInt("barCount");
        while (GameHarness.gameInt("playPhase") != 3) {
            int[] row = rows[GameHarness.gameInt("patternIndex")][GameHarness.gameInt("currentLevel")];
            Object[] groups = ((Vector<?>) GameHarness.game("activeList")).toArray();
            assertTrue(groups.length <= 6);
            for (Object group : groups) {
                if (seen.add(group)) {
                    int kind = (Integer) GameHarness.get(group, "groupType");
                    int guests = (Integer) GameHarness.get(group, "guestCount");
                    assertTrue("kind " + kind, kind >= 1 && kind <= 7 && row[1 + kind] > 0);
                    assertTrue("guests " + guests, kind == 5 ? guests == 3 : guests >= 1 && guests <= 4);
                }
                GameHarness.set(group, "patienceTimer", 1);
            }
            int left = GameHarness.gameInt("barCount");
            assertTrue(left <= lives);
            lives = left;
            GameHarness.setGame("bonusCounter", 0);
            Thread.sleep(40);
        }
        assertEquals(0, GameHarness.gameInt("barCount"));
        GameHarness.waitFor("the shift's result", GameHarness.screen(2, 2));
        return GameHarness.gameInt("score");
    }
}
