import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * A level from level select through play to its result, the next level or the retry (the upgrade
 * choice of the endless shift is in EndlessShiftTest). The keys are the player's: FIRE picks the queue's first
 * group, '4'..'9' are the tables at anchors 8..13, '1' the kitchen, '3' the dish return.
 */
public class LevelTest {
    @Test
    public void levelOnePlayedToItsResultIsSavedAndTheNextLevelStarts() throws Exception {
        GameHarness.launch(true);
        GameHarness.toMainMenu();
        GameHarness.toLevelStart();
        assertEquals(0, GameHarness.gameInt("selectedLevel"));
        assertTrue(shownText(), shownText().startsWith("Day 1"));
        assertTrue(shownText(), shownText().endsWith("Goal 150\nExpert 300"));

        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("play", GameHarness.screen(2, 0));
        playToResult();
        int score = GameHarness.gameInt("score");
        assertTrue("score " + score, score >= 300);
        assertTrue(shownText(), shownText().startsWith("Level passed"));
        assertTrue(shownText(), shownText().endsWith("Score: " + score + "\nExpert!"));
        assertEquals("Next level", new String((char[]) GameHarness.game("charBuffer")));

        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the next level's start", GameHarness.screen(2, 1));
        assertEquals(1, GameHarness.gameInt("selectedLevel"));
        assertTrue(shownText(), shownText().startsWith("Day 2"));

        // Started again, the game has level 2 open, and level 1 keeps its score and mark.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        GameHarness.launch(false);
        GameHarness.toMainMenu();
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("level select", GameHarness.screen(1, 13));
        assertEquals(1, GameHarness.gameInt("selectedLevel"));
        GameHarness.key(GameHarness.LEFT);
        char[][] info = (char[][]) GameHarness.game("infoLines");
        assertEquals("World 1 - Level 1", new String(info[0]));
        assertEquals("Best: " + score, new String(info[1]));
        assertEquals("Expert!", new String(info[2]));
    }

    @Test
    public void aMissedGoalFailsTheLevelSavesNothingAndRetriesIt() throws Exception {
        GameHarness.launch(true);
        GameHarness.toMainMenu();
        GameHarness.toLevelStart();
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("play", GameHarness.screen(2, 0));
        // Nobody is seated: each group waits in the queue until its patience is gone.
        long end = System.currentTimeMillis() + 20000;
        while (GameHarness.gameInt("currentScreen") == 0 && System.currentTimeMillis() < end) {
            shortenArrivals();
            for (Object group : (Vector) GameHarness.game("activeList")) {
                GameHarness.set(group, "offsetY", 1);
            }
            Thread.sleep(50);
        }
        GameHarness.waitFor("the result", GameHarness.screen(2, 2));
        assertEquals(0, GameHarness.gameInt("score"));
        assertTrue(shownText(), shownText().startsWith("Level failed"));
        assertEquals("Try again", new String((char[]) GameHarness.game("charBuffer")));
        assertEquals(0, ((int[]) GameHarness.game("levelScores"))[0]);
        assertEquals(0, GameHarness.gameInt("unlockedLevel"));

        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the level's start again", GameHarness.screen(2, 1));
        assertEquals(0, GameHarness.gameInt("selectedLevel"));
        assertTrue(shownText(), shownText().startsWith("Day 1"));
    }

    /** Serves every group of the level through the keys, batching two tables per trip. */
    private static void playToResult() throws Exception {
        long[] seated = new long[6];
        long end = System.currentTimeMillis() + 40000;
        while (GameHarness.gameInt("currentScreen") == 0 && System.currentTimeMillis() < end) {
            shortenArrivals();
            Object[] tables = (Object[]) GameHarness.game("entities");
            int[] kitchen = (int[]) GameHarness.game("delayTimers");
            for (int i = 0; i < 6; i++) {
                kitchen[i] = Math.min(kitchen[i], 300);
                int stage = getInt(tables[i], "stage");
                // the menu and the meal, which the tutorial also cuts short
                if ((stage == 1 || stage == 5) && getInt(tables[i], "state") > 300) {
                    GameHarness.set(tables[i], "state", 300);
                }
            }
            long now = System.currentTimeMillis();
            boolean walking = GameHarness.gameInt("queueHead") != GameHarness.gameInt("queueTail")
                    || GameHarness.gameInt("commandHead") != GameHarness.gameInt("commandTail");
            if (!walking) {
                serveNext(tables, seated, now);
            }
            Vector queue = (Vector) GameHarness.game("activeList");
            for (int i = 0; i < 6 && queue.size() > 0; i++) {
                if (getInt(tables[i], "position") != -1 && GameHarness.get(tables[i], "piece") == null
                        && getInt(tables[i], "stage") == 0) {
                    if (!(Boolean) GameHarness.game("menuOpen")) {
                        GameHarness.key(GameHarness.FIRE);
                    }
                    GameHarness.key('4' + i);
                    seated[i] = System.currentTimeMillis();
                    break;
                }
            }
            Thread.sleep(50);
        }
        GameHarness.waitFor("the result", GameHarness.screen(2, 2));
    }

    /**
     * Sends the waitress on one trip: bills first, then dishes waiting on the counter, orders
     * (then the kitchen), dirty tables (then the dish return). A table just seated is left alone
     * for a second, as its key would move the guests round the seats.
     */
    private static void serveNext(Object[] tables, long[] seated, long now) throws Exception {
        int[] counter = (int[]) GameHarness.game("cursorIndices");
        for (int stage : new int[] {6, 3, 2, 8}) {
            List<Integer> due = new ArrayList<Integer>();
            for (int i = 0; i < 6; i++) {
                int anchor = getInt(tables[i], "position");
                if (anchor == -1 || GameHarness.get(tables[i], "piece") == null || now - seated[i] < 1100
                        || getInt(tables[i], "stage") != stage) {
                    continue;
                }
                boolean onCounter = false;
                for (int c : counter) {
                    onCounter |= c == anchor;
                }
                if (stage != 3 || onCounter) {
                    due.add(i);
                }
            }
            if (due.isEmpty()) {
                continue;
            }
            // two hands
            if (stage != 6 && due.size() > 2) {
                due = due.subList(0, 2);
            }
            for (int i : due) {
                GameHarness.key('4' + i);
            }
            if (stage == 2) {
                GameHarness.key('1');
            } else if (stage == 3) {
                for (int i : due) {
                    GameHarness.key('4' + i);
                }
            } else if (stage == 8) {
                GameHarness.key('3');
            }
            return;
        }
    }

    /** The next group arrives at once. */
    private static void shortenArrivals() throws Exception {
        int next = GameHarness.gameInt("spawnIndex");
        int[] delays = (int[]) GameHarness.game("pieceLabelOffset");
        if (next < GameHarness.gameInt("levelPieceCount")) {
            delays[next] = Math.min(delays[next], 300);
        }
    }

    /** The text of the message screen shown. */
    private static String shownText() throws Exception {
        return ((String[]) GameHarness.game("lineTexts"))[0].replaceAll("\n+", "\n");
    }

    private static int getInt(Object o, String field) throws Exception {
        return ((Number) GameHarness.get(o, field)).intValue();
    }
}
