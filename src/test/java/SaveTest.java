import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import javax.microedition.midlet.MIDlet;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game keeps its settings in two record stores ("a1" and "a2") that last across runs
 * (MicroEmulator's --rms file, under a fresh user.home): a save writes the older store, and a new
 * start reads both and applies the newer valid one, leaving a spoiled record aside. Commands are
 * sent as the screens send them (dispatchCommand on the context's list of open screens). The tests
 * run in name order, each start in a new emulator in this JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    private static final File HOME = new File("target/savetest-home");
    private static final int STAMP = 1124335230;

    private static ClassLoader game;

    static {
        deleteAll(HOME);
        System.setProperty("user.home", HOME.getAbsolutePath());
    }

    @Test
    public void aSavedSettingIsAppliedAtTheNextStart() throws Exception {
        start();
        assertEquals("sound is on before any setting is saved", 1, sound());
        StartTest.press(-5);
        assertEquals("the main menu follows", 133, StartTest.awaitScreen(133));
        send(-84);
        send(-99);
        assertEquals("sound is off", 0, sound());

        start();
        assertEquals("the saved setting is read at the start: sound is off", 0, sound());
    }

    @Test
    public void aSpoiledRecordIsLeftAside() throws Exception {
        File[] stores = new File(HOME, ".microemulator").listFiles()[0].listFiles();
        assertEquals("two stores", 2, stores.length);
        int spoiled = 0;
        for (File store : stores) {
            RandomAccessFile file = new RandomAccessFile(store, "rw");
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            int at = find(bytes);
            // The newer record (version 2, after the stamp) loses a byte of its settings.
            if (at >= 0 && readInt(bytes, at + 4) == 2) {
                file.seek(at + 9);
                file.write(bytes[at + 9] ^ 1);
                spoiled++;
            }
            file.close();
        }
        assertEquals("one record is version 2", 1, spoiled);

        start();
        assertEquals("the older record is used", 1, ((int[]) slot(winner(), 0))[4]);
        assertEquals("its settings are the defaults: sound is on", 1, sound());
    }

    /** Starts the game in a new emulator and waits until it has read its stores. */
    static void start() throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        if (before != null) {
            // The game's frame loop ends, then the emulator lets the MIDlet go.
            MIDletBridge.getMIDletAccess().destroyApp(true);
            ((Thread) before.getClass().getField("gameThread").get(before)).join(5000);
            Thread.sleep(1000);
        }
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "file", "--resizableDevice", "176", "208",
                        "--appclasspath", "target/classes", "simcitysocieties"});
            }
        });
        emulator.setDaemon(true);
        emulator.start();
        // Between two MIDlets the emulator shows its own launcher MIDlet.
        MIDlet midlet = null;
        for (int i = 0; i < 100 && (midlet == null || midlet == before
                || !midlet.getClass().getName().equals("simcitysocieties")); i++) {
            Thread.sleep(100);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        assertNotNull("the MIDlet started", midlet);
        game = StartTest.game = midlet.getClass().getClassLoader();
        for (int i = 0; i < 100 && !storesRead(); i++) {
            Thread.sleep(100);
        }
        assertTrue("both stores are read", storesRead());
    }

    /** The game context (185) has read both stores and chosen one (its Node 3's int 0 is 1). */
    static boolean storesRead() throws Exception {
        Object context = context();
        if (context == null || ((Short) field(context, "Node", "opcode")).intValue() != 185
                || slot(context, 10) == null) {
            return false;
        }
        return ((int[]) slot(slot(context, 10), 0))[0] == 1;
    }

    static void send(int command) throws Exception {
        Class<?> rewriter = game.loadClass("NodeRewriter");
        Class<?> node = game.loadClass("Node");
        rewriter.getMethod("acquireLock").invoke(null);
        try {
            assertTrue("command " + command + " is handled", (Boolean) rewriter.getMethod("dispatchCommand",
                    int.class, node).invoke(null, command, slot(context(), 14)));
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        } finally {
            game.loadClass("CityLogic").getMethod("unlock").invoke(null);
        }
    }

    static int sound() throws Exception {
        return ((Short) field(slot(context(), 20), "Node", "depth")).intValue();
    }

    static Object winner() throws Exception {
        return slot(slot(context(), 10), 1);
    }

    static Object context() throws Exception {
        Object active = field(null, "CityLogic", "activeNode");
        return active == null ? null : slot(active, 1);
    }

    static Object field(Object target, String className, String name) throws Exception {
        return game.loadClass(className).getField(name).get(target);
    }

    static Object slot(Object node, int index) throws Exception {
        return ((Object[]) field(node, "Node", "slots"))[index];
    }

    static int find(byte[] bytes) {
        for (int i = 0; i + 4 <= bytes.length; i++) {
            if (readInt(bytes, i) == STAMP) {
                return i;
            }
        }
        return -1;
    }

    static int readInt(byte[] b, int i) {
        return (b[i] & 255) << 24 | (b[i + 1] & 255) << 16 | (b[i + 2] & 255) << 8 | b[i + 3] & 255;
    }

    static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
