/*
 * Runs Padding over one 16-byte block: 13 bytes of data leave a 3-byte tail, which removePadding
 * reads back as 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PaddingTest {
    @Test
    public void tailIsAddedRemovedAndACorruptTailRefused() throws Exception {
        Padding padding = new Padding();
        byte[] block = new byte[16];
        assertEquals(3, padding.addPadding(block, 13));
        assertEquals(3, padding.removePadding(block));
        // Changing one tail byte must make removePadding throw rather than return a count.
        block[14] = 2;
        try {
            padding.removePadding(block);
            fail("a corrupt tail was accepted");
        } catch (PaddingException e) {
            assertEquals("pad block corrupted", e.getMessage());
        }
    }
}
