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
    private static final int BACKGROUND = 0x070387;
    private static final int MENU = 0x474347;
    private static final int ENTRY = 0x074387;

    static ClassLoader game;

    @Test
    public void theFirstScreenRunsAndFireMovesOn() throws Exception {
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

        for (int i = 0; i < 100 && pixel(88, 5) != BACKGROUND; i++) {
            Thread.sleep(100);
        }
        assertEquals("the question screen is painted", BACKGROUND, pixel(88, 5));
        Object context = slot(field(null, "CityLogic", "activeNode"), 1);
        assertEquals("the game context is current", 185, ((Short) field(context, "Node", "opcode")).intValue());
        int clock = ((int[]) slot(slot(context, 8), 0))[2];
        Thread.sleep(500);
        assertTrue("frames keep running", ((int[]) slot(slot(context, 8), 0))[2] > clock);

        int dialog = pixel(88, 104);
        press(-5);
        for (int i = 0; i < 50 && pixel(88, 104) == dialog; i++) {
            Thread.sleep(100);
        }
        assertTrue("FIRE leaves the question for the next screen", pixel(88, 104) != dialog);
    }

    @Test
    public void theMenuOpensItsEntryAndTheRightSoftKeyGoesBack() throws Exception {
        assertEquals("the main menu follows the timed screens", MENU, await(MENU));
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

    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    static int await(int colour) throws InterruptedException {
        for (int i = 0; i < 150 && pixel(88, 76) != colour; i++) {
            Thread.sleep(100);
        }
        return pixel(88, 76);
    }

    static int pixel(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        J2SEMutableImage shown = (J2SEMutableImage) display.getDisplayImage();
        // Before the first paint there is no display image yet.
        return shown == null ? -1 : ((BufferedImage) shown.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    static Object field(Object target, String className, String name) throws Exception {
        Field f = game.loadClass(className).getField(name);
        return f.get(target);
    }

    static Object slot(Object node, int index) throws Exception {
        return ((Object[]) field(node, "Node", "slots"))[index];
    }
}
