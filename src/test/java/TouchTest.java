import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

public class TouchTest {
    @Test
    public void tapsAloneLeadFromTheMainMenuThroughLevelSelectIntoPlayAndItsMenu() throws Exception {
        GameHarness.launch(true);
        GameHarness.toMainMenu();
        // The first line of the menu list, Play.
        Method lineHeight = GameHarness.gameClass("GameScreen").getDeclaredMethod("getLineHeight");
        lineHeight.setAccessible(true);
        GameHarness.touch(120, GameHarness.gameInt("contentY") + (Integer) lineHeight.invoke(null) / 2);
        GameHarness.waitFor("the next screen", () -> !GameHarness.screen(1, 0).holds());
        if (GameHarness.gameInt("currentScreen") == 19) {
            // The trial's info text: the bottom-left strip is the left soft key, OK.
            GameHarness.touch(20, 390);
        }
        GameHarness.waitFor("level select", GameHarness.screen(1, 13));
        // The world picture in the middle picks its level.
        GameHarness.touch(120, 200);
        GameHarness.waitFor("the level start screen", GameHarness.screen(2, 1));
        GameHarness.touch(120, 200);
        GameHarness.waitFor("play", GameHarness.screen(2, 0));
        // In play only the bottom-right corner is a soft key: Menu.
        GameHarness.touch(230, 390);
        GameHarness.waitFor("the pause menu", GameHarness.screen(2, 3));
    }

    @Test
    public void aTapOnAQueueSlotAndOnATableDoWhatTheirKeysDo() throws Exception {
        PauseTest.toPlay();
        final Vector<?> queue = (Vector<?>) GameHarness.game("activeList");
        GameHarness.waitFor("two groups in the queue", () -> queue.size() >= 2);
        Object first = queue.elementAt(0), second = queue.elementAt(1);
        int[][] slots = (int[][]) GameHarness.game("queueSlots");
        Class<?> bubble = GameHarness.gameClass("Bubble");
        int slotWidth = (Integer) GameHarness.get(bubble, "trayWidth");
        int slotHeight = (Integer) GameHarness.get(bubble, "trayHeight");
        int[][] anchors = (int[][]) GameHarness.game("anchorPoints");
        // The first two tables of the level; table i stands at anchor 8 + i, whose key is 4 + i.
        Object[] tables = (Object[]) GameHarness.game("entities");
        int[] used = new int[2];
        for (int i = 0, n = 0; n < 2; i++) {
            if ((Integer) GameHarness.get(tables[i], "position") != -1) {
                used[n++] = i;
            }
        }

        // The second group's slot: selected and opened, as RIGHT then FIRE would.
        GameHarness.tap(slots[1][0] + slotWidth / 2, slots[1][1] + slotHeight / 2);
        assertEquals(1, GameHarness.gameInt("selectedIndex"));
        assertTrue((Boolean) GameHarness.game("menuOpen"));
        // Its table's station, as its key: the group sits there and leaves the queue.
        int[] station = anchors[8 + used[0]];
        GameHarness.tap(station[0], station[1] + 20);
        assertSame(second, GameHarness.get(tables[used[0]], "seatedGroup"));
        assertEquals(1, queue.size());

        // The same with keys: FIRE opens the first group, the table's key seats it.
        GameHarness.key(GameHarness.FIRE);
        assertTrue((Boolean) GameHarness.game("menuOpen"));
        GameHarness.key('4' + used[1]);
        assertSame(first, GameHarness.get(tables[used[1]], "seatedGroup"));
        assertFalse(queue.contains(first));
    }
}
