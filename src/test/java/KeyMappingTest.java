/*
 * Calls NodeRewriter.mapKeyToAction directly, with no emulator running, passing a null canvas for
 * every code.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Key codes reach the game's actions through NodeRewriter.mapKeyToAction. */
public class KeyMappingTest {
    @Test
    public void digitsSoftKeysAndFireMapToTheirActions() {
        // '0' and '9' are the chars 48 and 57; their actions, 7 and 16, are 9 apart, just as the
        // chars are.
        assertEquals(7, NodeRewriter.mapKeyToAction('0', null));
        assertEquals(16, NodeRewriter.mapKeyToAction('9', null));
        assertEquals(24, NodeRewriter.mapKeyToAction(-6, null));
        assertEquals(25, NodeRewriter.mapKeyToAction(-9997, null));
        assertEquals(20, NodeRewriter.mapKeyToAction(-5, null));
        assertEquals(23, NodeRewriter.mapKeyToAction(-8, null));
    }

    @Test
    public void unknownKeyWithoutCanvasGivesNoAction() {
        // With no canvas and no mapping, the result is 0.
        assertEquals(0, NodeRewriter.mapKeyToAction(-77, null));
    }
}
