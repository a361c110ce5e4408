import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * A city starts from the main menu through the game's own MIDlet in MicroEmulator: after the
 * start, FIRE on the first row (Play, command -112) runs the city loader (Node 195) to its last
 * step and opens the city screen (Node 80) on top of the open screens.
 */
public class CityTest {
    @Test
    public void playFromTheMainMenuLoadsACityAndOpensItsScreen() throws Exception {
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "176", "208",
                        "--appclasspath", "target/classes", "simcitysocieties"});
            }
        });
        emulator.setDaemon(true);
        emulator.start();
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(100);
        }
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertNotNull("the MIDlet started", midlet);
        StartTest.game = midlet.getClass().getClassLoader();
        Thread.sleep(3000);
        StartTest.press(-5);
        StartTest.awaitScreen(133);
        StartTest.press(-5);

        Object context = StartTest.slot(StartTest.field(null, "CityLogic", "activeNode"), 1);
        Object loader = StartTest.slot(context, 16);
        for (int i = 0; i < 100 && flags(loader) != 4; i++) {
            Thread.sleep(100);
        }
        assertEquals("the loader has read the map and built the city", 4, flags(loader));
        assertEquals("the map read is 96 x 71 tiles", 6816, ((byte[]) StartTest.slot(StartTest.slot(loader, 2), 2)).length);
        Object screens = StartTest.slot(context, 22);
        int count = ((int[]) StartTest.slot(screens, 0))[0];
        Object top = ((Object[]) StartTest.slot(screens, 1))[count - 1];
        assertEquals("the city screen is the only open screen", 1, count);
        assertEquals("the city screen is on top", 80, ((Short) StartTest.field(top, "Node", "opcode")).intValue());
    }

    private static int flags(Object node) throws Exception {
        return ((Short) StartTest.field(node, "Node", "flags")).intValue();
    }
}
