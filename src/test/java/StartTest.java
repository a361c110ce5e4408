import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game starts through its own MIDlet in MicroEmulator (176x208, headless) and shows its
 * first screen. The game's classes live in the emulator's MIDlet class loader, so its state is
 * read through reflection.
 */
public class StartTest {
    private static ClassLoader game;

    @BeforeClass
    public static void startTheGame() throws Exception {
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
        game = midlet.getClass().getClassLoader();
    }

    @Test
    public void theContextShowsTheLoadingScreenAndRunsFrames() throws Exception {
        Object context = waitFor(new Probe() {
            public Object get() throws Exception {
                Object root = field(null, "CityLogic", "activeNode");
                Object ctx = root == null ? null : slot(root, 1);
                return ctx != null && slot(ctx, 4) != null ? ctx : null;
            }
        });
        assertEquals("the game context is current", 185, ((Short) field(context, "Node", "opcode")).intValue());
        Object shown = slot(context, 4);
        assertEquals("pack 0's loading screen is in the context's display list", 81,
                ((Short) field(shown, "Node", "opcode")).intValue());
        assertEquals("and shown", 1, ((Short) field(shown, "Node", "depth")).intValue());
        int clock = ((int[]) slot(slot(context, 8), 0))[2];
        Thread.sleep(500);
        assertTrue("frames keep running", ((int[]) slot(slot(context, 8), 0))[2] > clock);
    }

    interface Probe {
        Object get() throws Exception;
    }

    static Object waitFor(Probe probe) throws Exception {
        for (int i = 0; i < 100; i++) {
            Object value = probe.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    static Object field(Object target, String className, String name) throws Exception {
        Field f = game.loadClass(className).getField(name);
        return f.get(target);
    }

    static Object slot(Object node, int index) throws Exception {
        return ((Object[]) field(node, "Node", "slots"))[index];
    }
}
