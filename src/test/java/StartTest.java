/*
 * Launches MicroEmulator's headless runner on a daemon thread against the game's compiled classes,
 * and holds the helpers that the sound and build tests share. These are key presses through the
 * display access, pixel reads from the emulator's display image, and reflective reads of the
 * game's public fields through the MIDlet's class loader, which launch stores in game. A screen is
 * known by the opcode of the top Node in the context's list of open screens. awaitScreen and await
 * poll for a screen or a colour instead of sleeping a fixed time. Its own two tests run in name
 * order on one emulator, and the second needs the first to have launched it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game starts through its own MIDlet in MicroEmulator (176x208, headless), shows its first
 * screen (the question over the blue background), keeps running frames, and FIRE takes it to the
 * next screen; from the main menu, FIRE opens the chosen entry (the third row's, whose screen has
 * the plain background) and the right soft key goes back.
 * The game's classes live in the emulator's MIDlet class loader, so its state is read through
 * reflection. The tests run in name order on the one emulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * Colours are 24-bit RGB as pixel returns them: BACKGROUND is checked at (88, 5), ENTRY at
     * (10, 100) and MENU at (140, 100) through await.
     */
    private static final int BACKGROUND = 0x070387;
    static final int MENU = 0x474347;
    private static final int ENTRY = 0x074387;

    /**
     * Set by launch; until a launch has run, field and slot throw a NullPointerException on
     * game.loadClass.
     */
    static ClassLoader game;

    @Test
    public void theFirstScreenRunsAndFireMovesOn() throws Exception {
        launch();

        // Polls for up to 10 s; before the first paint pixel gives -1, which never equals
        // BACKGROUND.
        for (int i = 0; i < 100 && pixel(88, 5) != BACKGROUND; i++) {
            Thread.sleep(100);
        }
        assertEquals("the question screen is painted", BACKGROUND, pixel(88, 5));
        Object context = slot(field(null, "CityLogic", "activeNode"), 1);
        assertEquals("the game context is current", 185, ((Short) field(context, "Node", "opcode")).intValue());
        // Element 2 of the first int array in slots[0] of the context's slots[8] must grow within
        // 500 ms for frames to count as running.
        int clock = ((int[]) slot(slot(context, 8), 0))[2];
        Thread.sleep(500);
        assertTrue("frames keep running", ((int[]) slot(slot(context, 8), 0))[2] > clock);

        // The colour at (88, 104) before the answer is the baseline; any change there afterwards
        // counts as the next screen.
        int dialog = pixel(88, 104);
        // The second row answers with the sound off.
        press(-2);
        press(-5);
        for (int i = 0; i < 50 && pixel(88, 104) == dialog; i++) {
            Thread.sleep(100);
        }
        assertTrue("FIRE leaves the question for the next screen", pixel(88, 104) != dialog);
    }

    @Test
    public void theMenuOpensItsEntryAndTheRightSoftKeyGoesBack() throws Exception {
        // Relies on theFirstScreenRunsAndFireMovesOn, which sorts first, having launched the
        // emulator and answered with the sound off, so no launch happens here.
        assertEquals("the main menu follows the timed screens", 133, awaitScreen(133));
        assertEquals("the main menu is painted", MENU, await(MENU));
        // Two downs reach the third row and FIRE opens it; that screen's plain background shows
        // ENTRY at (10, 100), polled for up to 15 s.
        press(-2);
        press(-2);
        press(-5);
        for (int i = 0; i < 150 && pixel(10, 100) != ENTRY; i++) {
            Thread.sleep(100);
        }
        assertEquals("FIRE opens the third entry's screen", ENTRY, pixel(10, 100));
        press(-7);
        assertEquals("the right soft key goes back to the main menu", MENU, await(MENU));
    }

    /** Starts the MIDlet in the emulator, with the JAD properties given as "Name: value" lines. */
    static MIDlet launch(String... properties) throws Exception {
        final String[] args;
        // Without properties the game runs with no JAD. With them, a temporary JAD holding the
        // MIDlet-1 and MIDlet-Version lines and then each given line is passed through
        // --propertiesjad. Both use in-memory record stores and a 176x208 screen.
        if (properties.length == 0) {
            args = new String[] {"--rms", "memory", "--resizableDevice", "176", "208",
                    "--appclasspath", "target/classes", "simcitysocieties"};
        } else {
            java.io.File jad = java.io.File.createTempFile("city", ".jad");
            // The temporary JAD is deleted only when the JVM exits.
            jad.deleteOnExit();
            java.io.PrintWriter out = new java.io.PrintWriter(jad, "UTF-8");
            out.println("MIDlet-1: City, , simcitysocieties");
            out.println("MIDlet-Version: 1.12.8");
            for (String property : properties) {
                out.println(property);
            }
            out.close();
            args = new String[] {"--rms", "memory", "--resizableDevice", "176", "208",
                    "--propertiesjad", jad.getPath(), "--appclasspath", "target/classes", "simcitysocieties"};
        }
        // Headless.main blocks while the emulator runs, so it gets its own thread; as a daemon,
        // that thread does not keep the JVM alive after the tests.
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        emulator.setDaemon(true);
        emulator.start();
        // Polls up to 10 s for the MIDlet to become current; if it never does, the assertion below
        // fails.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(100);
        }
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertNotNull("the MIDlet started", midlet);
        // The game's classes come from this loader, not the test's, so field looks every class
        // name up through it.
        game = midlet.getClass().getClassLoader();
        return midlet;
    }

    /** Starts the game, answers the sound question and plays: the context, with the city screen up. */
    static Object playCity() throws Exception {
        // Answers yes with one FIRE on the question's first row, then fires the main menu's first
        // row, Play; it returns the context, slot 1 of CityLogic.activeNode.
        launch();
        assertEquals("the question comes first", 173, awaitScreen(173));
        press(-5);
        assertEquals("the main menu follows", 133, awaitScreen(133));
        press(-5);
        assertEquals("Play opens the city screen", 80, awaitScreen(80));
        return slot(field(null, "CityLogic", "activeNode"), 1);
    }

    /** The opcode of the screen on top of the context's open screens (229 slots[1], a 148). */
    static int topScreen() throws Exception {
        // Before the context has opened its first screens there is none (-1).
        Object root = field(null, "CityLogic", "activeNode");
        // Each missing link (no root, no context, no slots[14]) gives -1. Otherwise open's
        // slots[1] holds the count (element 0 of the int array in its slots[0]) and the screen
        // array (its slots[1]).
        Object context = root == null ? null : slot(root, 1);
        Object open = context == null ? null : slot(context, 14);
        if (open == null || ((int[]) slot(slot(open, 1), 0))[0] == 0) {
            return -1;
        }
        open = slot(open, 1);
        int count = ((int[]) slot(open, 0))[0];
        // The top is the last counted element: with a count of 3 it is element 2.
        Object top = ((Object[]) slot(open, 1))[count - 1];
        // The game thread counts a screen in before it stores it.
        return top == null ? -1 : ((Short) field(top, "Node", "opcode")).intValue();
    }

    /** Waits until the screen on top is the given one (and has had time to be built). */
    static int awaitScreen(int opcode) throws Exception {
        for (int i = 0; i < 150 && topScreen() != opcode; i++) {
            Thread.sleep(100);
        }
        // 1.5 s more always passes, even if the screen never came, and the top is read again, so
        // callers must compare the result with the opcode they asked for.
        Thread.sleep(1500);
        return topScreen();
    }

    static void press(int key) {
        // Press and release reach the display access back to back on the calling thread, with no
        // pause between them.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    static int await(int colour) throws InterruptedException {
        // Only the point (140, 100) is checked. After up to 15 s the last colour read is returned,
        // so callers assert on it.
        for (int i = 0; i < 150 && pixel(140, 100) != colour; i++) {
            Thread.sleep(100);
        }
        return pixel(140, 100);
    }

    static int pixel(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        J2SEMutableImage shown = (J2SEMutableImage) display.getDisplayImage();
        // Before the first paint there is no display image yet.
        return shown == null ? -1 : ((BufferedImage) shown.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    static Object field(Object target, String className, String name) throws Exception {
        // getField finds public fields only, inherited ones included; target is null for static
        // fields such as CityLogic.activeNode.
        Field f = game.loadClass(className).getField(name);
        return f.get(target);
    }

    static Object slot(Object node, int index) throws Exception {
        // slots is looked up on Node, so node must be a Node, or null would read it as a static
        // field; an index past the array's end throws.
        return ((Object[]) field(node, "Node", "slots"))[index];
    }
}
