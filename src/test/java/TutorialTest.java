import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Day 1, the tutorial, played with the keys at the first two tables ('4' and '5'): each step
 * shows the next tutorial message. The menu, the meal and the cooking are cut short.
 */
public class TutorialTest {
    @Test
    public void dayOneShowsItsMessagesInOrderAsItIsPlayedAndReachesItsResult() throws Exception {
        GameHarness.toPlay(0);
        tip(0, 1);                  // the first group arrives
        tip(GameHarness.FIRE, 2);   // picked up
        GameHarness.key('4');       // seated
        stage(0, 2);
        GameHarness.key('4');       // the order
        tip('1', 3);                // to the kitchen
        tip(0, 4);                  // the dish on the counter
        tip('4', 5);                // fetched
        tip('4', 6);                // served
        tip(0, 7);                  // eaten
        tip('4', 8);                // paid
        stage(0, 8);
        tip('4', 9);                // the dishes taken
        tip('3', 10);               // and dropped

        // The tutorial brings in two groups at once, served side by side; a message comes when
        // both have done a step.
        tip(0, 11);
        tip(GameHarness.FIRE, 12);
        GameHarness.key('4');
        stage(0, 2);
        GameHarness.key('4');
        tip('1', 13);
        tip(GameHarness.FIRE, 14);
        tip('5', 15);
        tip(0, 16);
        stage(1, 2);
        GameHarness.key('5');
        tip('1', 17);
        tip(0, 18);
        GameHarness.key('4');
        tip('5', 19);
        GameHarness.key('4');
        tip('5', 20);
        tip(0, 21);
        GameHarness.key('4');
        tip('5', 22);
        stage(1, 8);
        GameHarness.key('4');
        tip('5', 23);
        GameHarness.key('3');
        GameHarness.waitFor("the result", GameHarness.screen(2, 2));
        assertTrue(((String[]) GameHarness.game("lineTexts"))[0].startsWith("Level passed"));
    }

    /**
     * Presses the key (0: none), then waits for this tutorial message. Only a message that comes
     * with no key has its waits cut short: cut while a key's message is awaited, they would bring
     * the next message early.
     */
    private static void tip(int key, final int number) throws Exception {
        GameHarness.Condition reached = new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.gameInt("textIndex") >= number;
            }
        };
        if (key != 0) {
            GameHarness.key(key);
            GameHarness.waitFor("Tip " + number, reached);
        } else {
            until("Tip " + number, reached);
        }
        GameHarness.frames(1);	// textIndex is counted before its message is shown, in the same frame
        assertEquals(number, GameHarness.gameInt("textIndex"));
        assertEquals("Tip " + number, ((String[]) GameHarness.game("lineTexts"))[0]);
    }

    /** Waits for the table to reach the stage and for the seating window to close. */
    private static void stage(final int table, final int stage) throws Exception {
        until("table " + table + " at stage " + stage, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return (Integer) GameHarness.get(((Object[]) GameHarness.game("entities"))[table], "stage") == stage
                        && GameHarness.gameInt("seatingTimer") == 0;
            }
        });
    }

    private static void until(String what, final GameHarness.Condition condition) throws Exception {
        GameHarness.waitFor(what, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                LevelTest.cutWaitsShort();
                return condition.holds();
            }
        });
    }
}
