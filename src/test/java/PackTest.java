import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The resource pack in the jar, as the game's own loaders read it on the way to the first level. */
public class PackTest {
    @Test
    public void textsImagesFontsBanksAndALevelLoad() throws Exception {
        GameHarness.launch(true);
        GameHarness.toMainMenu();
        // texts (chunk /1d), images (/35f and chunk /19), the main bitmap font (/1c)
        assertEquals("[Play, Scores, Options, Help, About, More games, Buy, Exit]",
                java.util.Arrays.toString((String[]) GameHarness.game("mainMenuLabels")));
        assertEquals(200, GameHarness.get(GameHarness.game("logoSprite"), "width"));
        assertEquals(120, GameHarness.get(((Object[]) GameHarness.game("worldSprites"))[0], "width"));
        assertEquals(95, GameHarness.get(GameHarness.game("mainFont"), "glyphCount"));
        // sprite banks /233.. through the tile table /232: the waitress's bank 0
        assertEquals(1, ((short[]) GameHarness.game("levelFrameCounts"))[0]);
        assertEquals(32, ((short[]) GameHarness.game("levelSpriteCounts"))[0]);
        assertEquals(16, GameHarness.get(((Object[]) GameHarness.game("items"))[0], "width"));

        GameHarness.toLevelStart();
        // level 1 (chunk /12): its goal, expert goal and its one group, the tutorial's
        assertEquals(150, GameHarness.gameInt("passScore"));
        assertEquals(300, GameHarness.gameInt("bonusThreshold"));
        assertEquals(1, GameHarness.gameInt("groupCount"));
    }
}
