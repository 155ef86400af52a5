import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** Alone in its class: the screenshot reads the display of the first launch in the JVM. */
public class SoftKeyTest {
    @Test
    public void reversedSoftKeysWithTheirOwnCodesSwapTheCommandsAndTheButtons() throws Exception {
        final int left = -21, right = -22, back = -23;
        GameHarness.launch(true, "Glu-Softkey-Reverse", "true", "Glu-Left-Key-Code", "" + left,
                "Glu-Right-Key-Code", "" + right, "Glu-Back-Key-Code", "" + back);
        GameHarness.startFromTrialForm();
        GameHarness.waitFor("the sound question", GameHarness.screen(0, 3));
        // Its only soft key, OK, is now the right one.
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(right);
        GameHarness.waitFor("the answer", () -> !GameHarness.screen(0, 3).holds());
        GameHarness.throughIntro();
        GameHarness.toLevelStart();
        // The level start screen has OK only: its button is drawn in the right corner, and the
        // left corner shows the background, as the middle of the bottom edge does.
        GameHarness.waitFor("the button on the right", () -> {
            BufferedImage screen = GameHarness.screenshot();
            return screen.getRGB(215, 385) != screen.getRGB(120, 385);
        });
        BufferedImage screen = GameHarness.screenshot();
        assertEquals(screen.getRGB(120, 385), screen.getRGB(25, 385));

        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("play", GameHarness.screen(2, 0));
        // In play only Menu (the "-" command) is shown, now on the left key.
        GameHarness.key(right);
        assertTrue(GameHarness.screen(2, 0).holds());
        GameHarness.key(left);
        GameHarness.waitFor("the pause menu", GameHarness.screen(2, 3));
        // The bottom-left strip of the screen is the left key: Back.
        GameHarness.tap(20, 390);
        GameHarness.waitFor("play", GameHarness.screen(2, 0));
        GameHarness.key(back);
        GameHarness.waitFor("the pause menu", GameHarness.screen(2, 3));
        // The right key is OK: Resume.
        GameHarness.key(right);
        GameHarness.waitFor("play", GameHarness.screen(2, 0));
    }
}
