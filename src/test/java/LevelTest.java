import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * A level from level select through play to its result, the next level or the retry (the upgrade
 * choice of the endless shift is in EndlessShiftTest, Day 1's tutorial in TutorialTest). The keys
 * are the player's: FIRE picks the queue's first group, '4'..'9' are the tables at anchors 8..13,
 * '1' the kitchen, '3' the dish return, '*' the high chair, '#' the toy.
 */
public class LevelTest {
    @Test
    public void dayTwoPlayedToItsResultIsSavedAndTheNextLevelStarts() throws Exception {
        GameHarness.launch(true);
        GameHarness.toMainMenu();
        // The progress of a player who has passed Day 1.
        GameHarness.setGame("unlockedLevel", 1);
        GameHarness.toLevelStart();
        assertEquals(1, GameHarness.gameInt("selectedLevel"));
        assertTrue(shownText(), shownText().startsWith("Day 2"));
        assertTrue(shownText(), shownText().endsWith("Goal 150\nExpert 300"));

        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("play", GameHarness.screen(2, 0));
        playToResult();
        int score = GameHarness.gameInt("score");
        assertTrue("score " + score, score >= 300);
        assertTrue(shownText(), shownText().startsWith("Level passed"));
        assertTrue(shownText(), shownText().endsWith("Score: " + score + "\nExpert!"));
        assertEquals("Next level", new String((char[]) GameHarness.game("subtitleChars")));

        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the next level's start", GameHarness.screen(2, 1));
        assertEquals(2, GameHarness.gameInt("selectedLevel"));
        assertTrue(shownText(), shownText().startsWith("Day 3"));

        // Started again, the game has Day 3 open, and Day 2 keeps its score and mark.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        GameHarness.launch(false);
        GameHarness.toMainMenu();
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("level select", GameHarness.screen(1, 13));
        assertEquals(2, GameHarness.gameInt("selectedLevel"));
        GameHarness.key(GameHarness.LEFT);
        char[][] info = (char[][]) GameHarness.game("infoLines");
        assertEquals("World 1 - Level 2", new String(info[0]));
        assertEquals("Best: " + score, new String(info[1]));
        assertEquals("Expert!", new String(info[2]));
    }

    @Test
    public void aMissedGoalFailsTheLevelSavesNothingAndRetriesIt() throws Exception {
        GameHarness.toPlay(1);
        // Nobody is seated: each group waits in the queue until its patience is gone.
        long end = System.currentTimeMillis() + 20000;
        while (GameHarness.gameInt("currentScreen") == 0 && System.currentTimeMillis() < end) {
            shortenArrivals();
            for (Object group : (Vector) GameHarness.game("activeList")) {
                GameHarness.set(group, "patienceTimer", 1);
            }
            Thread.sleep(50);
        }
        GameHarness.waitFor("the result", GameHarness.screen(2, 2));
        assertEquals(0, GameHarness.gameInt("score"));
        assertTrue(shownText(), shownText().startsWith("Level failed"));
        assertEquals("Try again", new String((char[]) GameHarness.game("subtitleChars")));
        assertEquals(0, ((int[]) GameHarness.game("levelScores"))[1]);
        assertEquals(1, GameHarness.gameInt("unlockedLevel"));

        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the level's start again", GameHarness.screen(2, 1));
        assertEquals(1, GameHarness.gameInt("selectedLevel"));
        assertTrue(shownText(), shownText().startsWith("Day 2"));
    }

    @Test
    public void dayThreesFamilyComesWithItsHintsAndIsServedWithAHighChairAndAToy() throws Exception {
        GameHarness.toPlay(2);
        GameHarness.waitFor("the family", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return ((Vector) GameHarness.game("activeList")).size() > 0;
            }
        });
        GameHarness.frames(1);	// the frame that brings the family shows the hint after it
        // The first hint holds every table but the family's until its order is at the kitchen.
        assertEquals("Hint 1", shownText());
        assertTrue((Boolean) GameHarness.game("queued"));
        chairs = toys = 0;
        playToResult();
        assertEquals(1, chairs);
        assertTrue(toys > 0);
        assertEquals(2, GameHarness.gameInt("textIndex"));
        assertTrue(shownText(), shownText().startsWith("Level passed"));
    }

    @Test
    public void aTimedLevelWithFamiliesIsPlayedToItsResult() throws Exception {
        GameHarness.toPlay(20, "Glu-Demo-Enabled", "false");
        assertEquals(20, GameHarness.gameInt("currentLevel"));
        // The families' high chairs and the toys for loud groups are counted from zero.
        assertEquals(0, GameHarness.gameInt("comboPending"));
        assertEquals(0, GameHarness.gameInt("bonusPending"));
        chairs = toys = 0;
        playToResult();
        assertTrue(chairs > 1);
        assertTrue(toys > 0);
        assertTrue(shownText(), shownText().startsWith("Level "));
    }

    private static int chairs, toys;

    /** Serves every group of the level through the keys, batching two tables per trip. */
    private static void playToResult() throws Exception {
        long[] seated = new long[6];
        long end = System.currentTimeMillis() + 90000;
        while (GameHarness.gameInt("currentScreen") == 0 && System.currentTimeMillis() < end) {
            shortenArrivals();
            cutWaitsShort();
            Object[] tables = (Object[]) GameHarness.game("entities");
            long now = System.currentTimeMillis();
            boolean walking = GameHarness.gameInt("queueHead") != GameHarness.gameInt("queueTail")
                    || GameHarness.gameInt("commandHead") != GameHarness.gameInt("commandTail");
            if (!walking) {
                serveNext(tables, seated, now);
            }
            Vector queue = (Vector) GameHarness.game("activeList");
            for (int i = 0; i < 6 && queue.size() > 0; i++) {
                if (getInt(tables[i], "position") != -1 && GameHarness.get(tables[i], "seatedGroup") == null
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
     * Sends the waitress on one trip: an order in hand to the kitchen, a family's high chair, a
     * toy to a loud group first, then bills, dishes waiting on the counter, orders (then the
     * kitchen), dirty tables (then the dish return). A table just seated is left alone for a
     * second, as its key would move the guests round the seats.
     */
    private static void serveNext(Object[] tables, long[] seated, long now) throws Exception {
        int[] counter = (int[]) GameHarness.game("cursorIndices");
        int[] hands = (int[]) GameHarness.game("handItems");
        // an order taken with the chair's delivery
        if (hands[0] == 1 || hands[1] == 1) {
            GameHarness.key('1');
            return;
        }
        boolean toyInHand = hands[0] == 7 || hands[1] == 7;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 6; i++) {
                Object group = GameHarness.get(tables[i], "seatedGroup");
                if (group == null || now - seated[i] < 1100 || getInt(tables[i], "stage") >= 7) {
                    continue;
                }
                if (pass == 0 && getInt(group, "groupType") == 5 && !(Boolean) GameHarness.get(tables[i], "ready")
                        && GameHarness.gameInt("comboPending") > 0) {
                    chairs++;
                    GameHarness.key('*');
                } else if (pass == 1 && (Boolean) GameHarness.get(tables[i], "loud")
                        && (toyInHand || GameHarness.gameInt("bonusPending") > 0)) {
                    toys++;
                    if (!toyInHand) {
                        GameHarness.key('#');
                    }
                } else {
                    continue;
                }
                GameHarness.key('4' + i);
                return;
            }
        }
        for (int stage : new int[] {6, 3, 2, 8}) {
            List<Integer> due = new ArrayList<Integer>();
            for (int i = 0; i < 6; i++) {
                int anchor = getInt(tables[i], "position");
                if (anchor == -1 || GameHarness.get(tables[i], "seatedGroup") == null || now - seated[i] < 1100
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

    /** The cooking, the menu and the meal take 0.3 s at most. */
    static void cutWaitsShort() throws Exception {
        Object[] tables = (Object[]) GameHarness.game("entities");
        int[] kitchen = (int[]) GameHarness.game("dishTimers");
        for (int i = 0; i < 6; i++) {
            kitchen[i] = Math.min(kitchen[i], 300);
            int stage = getInt(tables[i], "stage");
            if ((stage == 1 || stage == 5) && getInt(tables[i], "timeLeft") > 300) {
                GameHarness.set(tables[i], "timeLeft", 300);
            }
        }
    }

    /** The next group arrives at once. */
    private static void shortenArrivals() throws Exception {
        int next = GameHarness.gameInt("nextGroup");
        int[] delays = (int[]) GameHarness.game("arrivalDelays");
        if (next < GameHarness.gameInt("groupCount")) {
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
