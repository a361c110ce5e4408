/*
 * Each test calls start, which replaces any running MIDlet with a new headless MicroEmulator on
 * its own thread. start then waits until the game context has read both record stores. From then
 * on, field, slot and send reach the game's classes by name through the static game loader. All
 * tests share one user.home, wiped once in the static block, so each test relies on what the
 * earlier ones left in the stores. Direct changes to game state run between
 * NodeRewriter.acquireLock and CityLogic.unlock.
 */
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
 * sent as the screens send them (dispatchCommand on the context's list of open screens), or keys
 * pressed. A city saved from its in-game menu is continued from Play, in the same run and after a
 * restart. The tests run in name order, each start in a new emulator in this JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * Wiped in the static block and set as user.home before any emulator starts, so every run
     * begins with no stores.
     */
    private static final File HOME = new File("target/savetest-home");
    /**
     * The four bytes find searches for in a store file to locate the game's record. The record's
     * version is read as the int 4 bytes after them.
     */
    private static final int STAMP = 1124335230;

    /**
     * The running MIDlet's class loader. Each start sets it again and shares it with
     * StartTest.game; every reflective lookup of a game class goes through it.
     */
    private static ClassLoader game;

    static {
        // This runs before any test. Because user.home is set before the first emulator starts,
        // the --rms file stores land under HOME, where aSpoiledRecordIsLeftAside lists them.
        deleteAll(HOME);
        System.setProperty("user.home", HOME.getAbsolutePath());
    }

    @Test
    public void aSavedSettingIsAppliedAtTheNextStart() throws Exception {
        start();
        // The sound node's depth reads 1 for on and 0 for off.
        assertEquals("sound is on before any setting is saved", 1, sound());
        StartTest.press(-5);
        assertEquals("the main menu follows", 133, StartTest.awaitScreen(133));
        // send fails the test unless each command is handled. After both commands, sound reads 0;
        // the restart below checks that this value was written.
        send(-84);
        send(-99);
        assertEquals("sound is off", 0, sound());

        // The second start destroys the first MIDlet, so the 0 read next can only come from the
        // stores.
        start();
        assertEquals("the saved setting is read at the start: sound is off", 0, sound());
    }

    @Test
    public void aSpoiledRecordIsLeftAside() throws Exception {
        // Takes the first entry under .microemulator and expects it to hold exactly the two store
        // files.
        File[] stores = new File(HOME, ".microemulator").listFiles()[0].listFiles();
        assertEquals("two stores", 2, stores.length);
        int spoiled = 0;
        for (File store : stores) {
            RandomAccessFile file = new RandomAccessFile(store, "rw");
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            // find gives the offset of STAMP in this file, or -1 when the file has none.
            int at = find(bytes);
            // The newer record (version 2, after the stamp) loses a byte of its settings.
            if (at >= 0 && readInt(bytes, at + 4) == 2) {
                // at + 9 lies past the version int (at + 4 to at + 7) and the byte at at + 8.
                // Flipping its low bit leaves the stamp and version intact, so the record is still
                // found but its settings no longer match.
                file.seek(at + 9);
                file.write(bytes[at + 9] ^ 1);
                spoiled++;
            }
            file.close();
        }
        assertEquals("one record is version 2", 1, spoiled);

        start();
        // winner is the record the context chose, slot 1 of its slot 10. An int 4 of 1 shows that
        // the version-1 record won over the spoiled version 2.
        assertEquals("the older record is used", 1, ((int[]) slot(winner(), 0))[4]);
        // The version-1 record holds defaults, so sound is on again even though the spoiled newer
        // record had it off.
        assertEquals("its settings are the defaults: sound is on", 1, sound());
    }

    @Test
    public void cASavedCityIsContinuedAsItWasSaved() throws Exception {
        start();
        StartTest.press(-5);
        assertEquals("the main menu follows", 133, StartTest.awaitScreen(133));
        StartTest.press(-5);
        assertEquals("Play with no saved city starts a new one", 80, StartTest.awaitScreen(80));
        Object city = slot(slot(context(), 16), 3);
        int buildings = count(city);
        ((int[]) slot(city, 0))[1] = 12345;

        // The city's first hint (150) is let go once it is up (its stage 3), as the user does.
        Object screen = slot(context(), 22);
        screen = ((Object[]) slot(screen, 1))[0];
        Object hint = slot(screen, 10);
        for (int i = 0; i < 100 && ((int[]) slot(hint, 0))[1] != 3; i++) {
            Thread.sleep(100);
        }
        StartTest.press(-5);
        // Waits up to 5 s until the screen has both dropped the hint (slot 10 is null) and reached
        // depth 0, before anything is built.
        for (int i = 0; i < 50 && (slot(screen, 10) != null || ((Short) field(screen, "Node", "depth")) != 0); i++) {
            Thread.sleep(100);
        }

        // A building of type 0 goes on open ground, as the city's placing does (placeBuilding).
        Class<?> rewriter = game.loadClass("NodeRewriter");
        rewriter.getMethod("acquireLock").invoke(null);
        try {
            // The type is cast to short to match the short.class parameter; a boxed Integer would
            // make invoke throw IllegalArgumentException.
            rewriter.getMethod("placeBuilding", short.class, int.class, int.class, boolean.class,
                    game.loadClass("Node")).invoke(null, (short) 0, 30, 20, true, slot(slot(context(), 16), 2));
        } finally {
            // Runs even if placeBuilding throws, so the lock taken above is always released.
            game.loadClass("CityLogic").getMethod("unlock").invoke(null);
        }
        assertEquals("the city has the building", buildings + 1, count(city));

        // The in-game menu's save row (-16) asks first; its yes (-99) saves and goes to the menu.
        StartTest.press(-7);
        assertEquals("the right soft key opens the in-game menu", 95, StartTest.awaitScreen(95));
        // From the top of the in-game menu, four DOWN presses reach the save row and FIRE picks
        // it, with 300 ms between presses.
        for (int key : new int[] {-2, -2, -2, -2, -5}) {
            StartTest.press(key);
            Thread.sleep(300);
        }
        assertEquals("the save row asks", 23, StartTest.awaitScreen(23));
        StartTest.press(-5);
        assertEquals("yes saves and goes to the main menu", 133, StartTest.awaitScreen(133));

        // Play asks whether to continue (-17); yes (-100) reads the saved city back.
        StartTest.press(-5);
        assertEquals("Play with a saved city asks whether to continue it", 23, StartTest.awaitScreen(23));
        StartTest.press(-5);
        assertEquals("continue opens the city", 80, StartTest.awaitScreen(80));
        Object continued = slot(slot(context(), 16), 3);
        // A different object shows that the city was built again from the store rather than kept
        // in memory.
        assertTrue("the city is read again", continued != city);
        assertEquals("its funds are as saved", 12345, ((int[]) slot(continued, 0))[1]);
        assertEquals("its buildings are as saved", buildings + 1, count(continued));

        // The record store lasts: after a restart Play continues the same city.
        start();
        StartTest.press(-5);
        assertEquals("the main menu follows", 133, StartTest.awaitScreen(133));
        StartTest.press(-5);
        assertEquals("Play asks whether to continue the saved city", 23, StartTest.awaitScreen(23));
        StartTest.press(-5);
        assertEquals("continue opens the city", 80, StartTest.awaitScreen(80));
        continued = slot(slot(context(), 16), 3);
        assertEquals("its funds are as saved", 12345, ((int[]) slot(continued, 0))[1]);
        assertEquals("its buildings are as saved", buildings + 1, count(continued));

        // In the chooser another scenario than the saved city's (the free city, the ninth) asks
        // first (8): no goes back, yes (-98) starts a new city of the one chosen.
        start();
        StartTest.press(-5);
        assertEquals("the main menu follows", 133, StartTest.awaitScreen(133));
        // The same five presses here reach the main menu's fifth row, Scenarios.
        for (int key : new int[] {-2, -2, -2, -2, -5}) {
            StartTest.press(key);
            Thread.sleep(300);
        }
        assertEquals("the scenarios row opens the chooser", 227, StartTest.awaitScreen(227));
        // -3 turns the chooser once, the other way from the right turns (-4) that ScenarioTest
        // uses.
        StartTest.press(-3);
        Thread.sleep(300);
        StartTest.press(-5);
        assertEquals("another scenario asks first", 48, StartTest.awaitScreen(48));
        StartTest.press(-7);
        assertEquals("no goes back to the chooser", 227, StartTest.awaitScreen(227));
        StartTest.press(-3);
        Thread.sleep(300);
        StartTest.press(-5);
        assertEquals("it asks again", 48, StartTest.awaitScreen(48));
        StartTest.press(-5);
        assertEquals("yes starts the new city", 80, StartTest.awaitScreen(80));
        // Int 0 of the loader's slot 0 is the scenario index; 7 is the one this single turn
        // reaches.
        assertEquals("of the scenario chosen", 7, ((int[]) slot(slot(context(), 16), 0))[0]);
    }

    /** The buildings of a city (9): its town's (2) building table (226), a count a category. */
    static int count(Object city) throws Exception {
        // Adds the three category counts from the short[] found at slot 2, then slot 0, then slot
        // 5 of the city. One building of any category raises the sum by one.
        short[] counts = (short[]) slot(slot(slot(city, 2), 0), 5);
        return counts[0] + counts[1] + counts[2];
    }

    /** Starts the game in a new emulator and waits until it has read its stores. */
    static void start() throws Exception {
        // The MIDlet from the previous start, or null on the first start.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        if (before != null) {
            // The game's frame loop ends, then the emulator lets the MIDlet go.
            MIDletBridge.getMIDletAccess().destroyApp(true);
            ((Thread) before.getClass().getField("gameThread").get(before)).join(5000);
            Thread.sleep(1000);
        }
        // Headless.main runs on a daemon thread, so it neither blocks the test nor keeps the JVM
        // alive. --rms file keeps the stores on disk, and the last argument is the MIDlet class
        // name the poll below waits for.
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
        // Polls up to 10 s for a current MIDlet that is not before and whose class name matches.
        // The launcher in between fails the name check.
        for (int i = 0; i < 100 && (midlet == null || midlet == before
                || !midlet.getClass().getName().equals("simcitysocieties")); i++) {
            Thread.sleep(100);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        assertNotNull("the MIDlet started", midlet);
        // StartTest keeps its own copy of the loader, so both are set here.
        game = StartTest.game = midlet.getClass().getClassLoader();
        // A further 10 s poll until storesRead holds.
        for (int i = 0; i < 100 && !storesRead(); i++) {
            Thread.sleep(100);
        }
        assertTrue("both stores are read", storesRead());
    }

    /** The game context (185) has read both stores and chosen one (its Node 3's int 0 is 1). */
    static boolean storesRead() throws Exception {
        Object context = context();
        // The checks run in order, so no cast meets null. No active node, a context that is not
        // yet opcode 185, or an empty slot 10 all count as not read yet.
        if (context == null || ((Short) field(context, "Node", "opcode")).intValue() != 185
                || slot(context, 10) == null) {
            return false;
        }
        return ((int[]) slot(slot(context, 10), 0))[0] == 1;
    }

    /**
     * Dispatches a command to the context's slot 14, the list of open screens, under the game's
     * lock. A false from dispatchCommand fails the test.
     */
    static void send(int command) throws Exception {
        Class<?> rewriter = game.loadClass("NodeRewriter");
        Class<?> node = game.loadClass("Node");
        rewriter.getMethod("acquireLock").invoke(null);
        try {
            assertTrue("command " + command + " is handled", (Boolean) rewriter.getMethod("dispatchCommand",
                    int.class, node).invoke(null, command, slot(context(), 14)));
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so that the game's own exception reaches the test.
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

    /**
     * Returns null while CityLogic.activeNode is unset, as it is just after a start; storesRead
     * relies on that.
     */
    static Object context() throws Exception {
        Object active = field(null, "CityLogic", "activeNode");
        return active == null ? null : slot(active, 1);
    }

    static Object field(Object target, String className, String name) throws Exception {
        return game.loadClass(className).getField(name).get(target);
    }

    /**
     * A node keeps its children in its public Object[] slots field; the index is not checked here.
     */
    static Object slot(Object node, int index) throws Exception {
        return ((Object[]) field(node, "Node", "slots"))[index];
    }

    /**
     * Scans every offset, not just multiples of 4, for the first big-endian match of STAMP. i + 4
     * <= length keeps readInt inside the array. A result of -1 is skipped by the caller.
     */
    static int find(byte[] bytes) {
        for (int i = 0; i + 4 <= bytes.length; i++) {
            if (readInt(bytes, i) == STAMP) {
                return i;
            }
        }
        return -1;
    }

    static int readInt(byte[] b, int i) {
        // Big-endian: the bytes 01 02 03 04 give 0x01020304. The & 255 masks stop the sign of a
        // byte above 0x7F from spreading into the high bits.
        return (b[i] & 255) << 24 | (b[i + 1] & 255) << 16 | (b[i + 2] & 255) << 8 | b[i + 3] & 255;
    }

    /**
     * Depth first, because children must go before their folder: File.delete cannot remove a
     * non-empty directory. listFiles returns null for a plain file or a missing path, which ends
     * the recursion.
     */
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
