import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * One table through a whole service on Day 2, played with the keys: '4' is the first table
 * (anchor 8), FIRE picks up the selected queue group, '1' is the kitchen, '3' the dish drop. The
 * menu and the meal take 14 s each and patience goes one point per 4 s, so those countdowns (the
 * table's timeLeft, which the tutorial sets too) are cut short; everything else runs in real time.
 */
public class TableCycleTest {
    private static final int READ = 1, ORDER = 2, FOOD = 3, EAT = 5, PAY = 6, DIRTY = 8;

    @Test
    public void aGroupIsSeatedServedPaysAndLeavesThenTheNextWalksOutImpatient() throws Exception {
        GameHarness.toPlay(1);
        final Object table = ((Object[]) GameHarness.game("entities"))[0];
        waitFor("the first group", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return ((Vector) GameHarness.game("activeList")).size() > 0;
            }
        });

        // The first group (one guest of colour 1) sits at seat 0, left of the table top; the
        // placeholder pack draws that colour red and the empty chair brown.
        int[] anchor = ((int[][]) GameHarness.game("anchorPoints"))[8];
        waitForPixel(anchor[0] - 20, anchor[1] + 12, 0xc06040);
        seat();
        waitForPixel(anchor[0] - 20, anchor[1] + 12, 0xff0000);

        GameHarness.set(table, "timeLeft", 1);
        waitFor(table, ORDER);
        GameHarness.key('4');	// she takes the order: the ticket is in her hand
        waitFor(table, FOOD);
        waitFor("the ticket in hand", held(1));
        int score = GameHarness.gameInt("score");
        GameHarness.key('1');	// to the kitchen
        waitFor("the ticket left at the kitchen", held(0));
        waitFor("the dish on the counter", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return ((int[]) GameHarness.game("cursorIndices"))[0] == 8;
            }
        });
        GameHarness.key('4');	// fetch the dish from the counter
        GameHarness.key('4');	// and serve it
        waitFor(table, EAT);
        assertTrue(GameHarness.gameInt("score") > score);

        GameHarness.set(table, "timeLeft", 1);
        waitFor(table, PAY);
        score = GameHarness.gameInt("score");
        GameHarness.key('4');	// the bill
        waitFor(table, DIRTY);
        assertTrue(GameHarness.gameInt("score") > score);
        GameHarness.key('4');	// the dishes
        waitFor("the dishes in hand", held(4));
        assertNull(GameHarness.get(table, "seatedGroup"));
        GameHarness.key('3');	// dropped
        waitFor("empty hands", held(0));

        // The cleared table takes the next group, which waits to order until its patience is gone.
        seat();
        Object group = GameHarness.get(table, "seatedGroup");
        score = GameHarness.gameInt("score");
        long end = System.currentTimeMillis() + 10000;
        while (GameHarness.get(table, "seatedGroup") != null && System.currentTimeMillis() < end) {
            if ((Integer) GameHarness.get(table, "stage") < 7 && (Integer) GameHarness.get(table, "timeLeft") > 1) {
                GameHarness.set(table, "timeLeft", 1);
            }
            Thread.sleep(50);
        }
        assertNull("the impatient group walked out", GameHarness.get(table, "seatedGroup"));
        assertEquals(0, GameHarness.get(group, "patience"));
        assertTrue(GameHarness.gameInt("score") < score);
    }

    /** FIRE picks up the selected group, '4' seats it; the seating window closes after 1 s. */
    private static void seat() throws Exception {
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key('4');
        Object table = ((Object[]) GameHarness.game("entities"))[0];
        waitFor(table, READ);
        waitFor("the seating window to close", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.gameInt("seatingTimer") == 0;
            }
        });
    }

    /** Whether the waitress holds this kind in her first hand (0 = nothing in either). */
    private static GameHarness.Condition held(final int kind) {
        return new GameHarness.Condition() {
            public boolean holds() throws Exception {
                int[] hands = (int[]) GameHarness.game("handItems");
                return kind == 0 ? hands[0] == 0 && hands[1] == 0 : hands[0] == kind || hands[1] == kind;
            }
        };
    }

    private static void waitFor(final Object table, final int stage) throws Exception {
        waitFor("table stage " + stage, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return (Integer) GameHarness.get(table, "stage") == stage;
            }
        });
    }

    /** Once it holds, the frame that made it hold is let end: it may change more after that. */
    private static void waitFor(String what, GameHarness.Condition condition) throws Exception {
        GameHarness.waitFor(what, condition);
        GameHarness.frames(1);
    }

    /** The screen image is taken while the loop may be drawing: a frame half drawn is read again. */
    private static void waitForPixel(final int x, final int y, final int rgb) throws Exception {
        waitFor("colour " + Integer.toHexString(rgb) + " at " + x + "," + y, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return pixel(x, y) == rgb;
            }
        });
    }

    private static int pixel(int x, int y) throws Exception {
        GameHarness.display.repaint();
        GameHarness.sync();
        Thread.sleep(150);
        return GameHarness.screenshot().getRGB(x, y) & 0xffffff;
    }
}
