/*
 * Drives the key codes end to end through the emulator. Each code is entered by holding 0 to open
 * the key state and then pressing the digits one at a time. The game's nodes are then read by
 * reflection through StartTest's slot and field helpers. type relies on open, and both open and
 * the final wait poll depth. depth is the Node's short field: it reads 1 while the key state is
 * open and 0 once it has closed.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Key codes in a city started through the game's own MIDlet in MicroEmulator: holding 0 for 3 s
 * opens the key state (the context's 190, its depth); a code of the city (7896 and two digits)
 * sets its mood (the 59's int 1, 0..99 onto -100..100), a switch code (3434) turns its entry on
 * and, typed again, off; the key state closes 3 s after the last key.
 */
public class KeyCodeTest {
    @Test
    public void codesTypedAfterHoldingZeroAct() throws Exception {
        Object context = StartTest.playCity();
        BuildTest.closeHints(((Object[]) StartTest.slot(StartTest.slot(context, 22), 1))[0]);

        Object keys = StartTest.slot(context, 12);
        Object mood = StartTest.slot(StartTest.slot(StartTest.slot(context, 16), 3), 7);
        // The last two digits, 99, are the top of the code's 0..99 range, so the assertion expects
        // the top of the mood's range, 100.
        type(keys, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_NUM9);
        assertEquals("the mood code sets the mood", 100, ((int[]) StartTest.slot(mood, 0))[1]);
        // type waits only 100 ms after each digit and 300 ms at the end, far under 3 s, so depth 0
        // here shows that a matched code closes the key state at once rather than by the timeout.
        assertEquals("and closes the key state", 0, depth(keys));

        // Entry 4 of the array in the context's slot 13 is the one 3434 toggles; its depth is read
        // as the on/off value.
        Object entry = ((Object[]) StartTest.slot(context, 13))[4];
        type(keys, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM3, Canvas.KEY_NUM4);
        assertEquals("a switch code turns its entry on", 1, depth(entry));
        type(keys, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM3, Canvas.KEY_NUM4);
        assertEquals("and typed again, off", 0, depth(entry));

        // A lone 1 matches no code, so the state stays open. The poll allows 60 × 100 ms = 6 s,
        // twice the 3 s timeout, and stops as soon as depth drops to 0.
        open(keys);
        StartTest.press(Canvas.KEY_NUM1);
        for (int i = 0; i < 60 && depth(keys) != 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("the key state closes 3 s after the last key", 0, depth(keys));
    }

    /**
     * Opens the key state, presses each digit with 100 ms between presses, then waits 300 ms
     * before the caller reads the nodes.
     */
    private static void type(Object keys, int... digits) throws Exception {
        open(keys);
        for (int digit : digits) {
            StartTest.press(digit);
            Thread.sleep(100);
        }
        Thread.sleep(300);
    }

    /** Holds 0 until the key state opens. */
    private static void open(Object keys) throws Exception {
        // Only keyPressed is sent, so 0 stays down. The poll allows up to 6 s for depth to leave
        // 0, which covers the 3 s hold; the release comes only after that.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Canvas.KEY_NUM0);
        for (int i = 0; i < 60 && depth(keys) == 0; i++) {
            Thread.sleep(100);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Canvas.KEY_NUM0);
        assertEquals("holding 0 opens the key state", 1, depth(keys));
    }

    private static int depth(Object node) throws Exception {
        return ((Short) StartTest.field(node, "Node", "depth")).intValue();
    }
}
