/*
 * Each test below plays the game through key presses and reads the game's own objects back through
 * StartTest's slot and field readers. Keys take effect asynchronously, so every press is followed
 * by a bounded wait: the loop sleeps, usually in 100 ms steps, until the expected state shows up
 * or the time runs out, and only then does the assertion run. The helpers closeHints, move and
 * awaitUp are shared with DemolishTest. The hints have to be closed before anything else, because
 * while a hint is up it keeps the keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Building in a city started through the game's own MIDlet in MicroEmulator: FIRE with nothing
 * held opens the build picker (52), drawn over the map, whose right soft key lets it go; its FIRE
 * opens the build list (85), whose FIRE buys a type: the pointer holds it, and it can be placed
 * only where the rules allow, and FIRE where they do not is refused: the funds and the map stay as they were;
 * FIRE where they allow it puts it on the map and takes its price.
 */
public class BuildTest {
    @Test
    public void thePickerOpensAndARefusedPlacementCostsNothing() throws Exception {
        // playCity leaves a started city. Slot 22 of the context holds the open screens, and the
        // first entry of their array is the city screen.
        Object context = StartTest.playCity();
        Object screens = StartTest.slot(context, 22);
        Object screen = ((Object[]) StartTest.slot(screens, 1))[0];
        // Until the hints are gone, FIRE and the arrows go to them rather than to the map.
        closeHints(screen);
        assertNull("FIRE closes the hints", StartTest.slot(screen, 10));

        // FIRE with nothing held opens the picker, which is up (shown, stage 3) and takes the keys:
        // here over the map's large object (type 50, 4 right and 2 down), which nothing replaces.
        Object pointer = StartTest.slot(StartTest.slot(StartTest.slot(screen, 14), 10), 6);
        // The waits below poll this array without reading it again, so the test counts on the game
        // writing each move into this same array.
        int[] at = (int[]) StartTest.slot(pointer, 0);
        // The pointer starts at column 23, row 13: four RIGHT presses give 27 and two DOWN presses
        // give 15.
        move(-4, 4, -2, 2, 27, 15, at);
        StartTest.press(-5);
        // This waits at most 15 s (150 steps of 100 ms). The null test comes first because stage
        // reads the panel itself.
        for (int i = 0; i < 150 && (StartTest.slot(screen, 9) == null || stage(StartTest.slot(screen, 9)) != 3); i++) {
            Thread.sleep(100);
        }
        Object picker = StartTest.slot(screen, 9);
        assertEquals("FIRE opens the picker", 52, opcode(picker));
        assertEquals("which comes up (its stage 3)", 3, stage(picker));
        assertEquals("offering no type in the object's place", 0, ((Short) StartTest.field(picker, "Node", "kind")).intValue());
        assertNull("the pointer selects nothing on it (isSpecial)", StartTest.slot(pointer, 2));
        assertNull("with no hint over it", StartTest.slot(screen, 10));
        // The half-second pause lets a frame be drawn before sampling pixel (60, 48), which lies
        // in the picker's box.
        Thread.sleep(500);
        int box = StartTest.pixel(60, 48);
        // -7 is the right soft key.
        StartTest.press(-7);
        for (int i = 0; i < 50 && StartTest.slot(screen, 9) != null; i++) {
            Thread.sleep(100);
        }
        assertNull("its right soft key lets it go", StartTest.slot(screen, 9));
        assertEquals("and its screen leaves the view", null, StartTest.slot(picker, 2));
        Thread.sleep(500);
        // The pixel differs only if the picker was drawn there while open and the map shows there
        // once it is closed.
        assertTrue("the picker's box was drawn over the map", box != StartTest.pixel(60, 48));

        // FIRE opens the picker again, FIRE there the build list (85) of the first category, and
        // FIRE on the list's row buys its type: the list goes and the pointer holds the type.
        move(-3, 4, -1, 2, 23, 13, at);
        // The ground pixel is sampled before the list opens, for the comparison after it is drawn.
        int ground = StartTest.pixel(150, 150);
        StartTest.press(-5);
        // The second FIRE is pressed only after the picker is up, because only the picker's FIRE
        // opens the list.
        awaitUp(screen, 9);
        StartTest.press(-5);
        Object list = awaitUp(screen, 11);
        assertEquals("the picker's FIRE opens the build list", 85, opcode(list));
        Thread.sleep(500);
        assertTrue("which is drawn over the map", ground != StartTest.pixel(150, 150));
        // It holds a row for each type of the category, side by side, and RIGHT moves to the next type.
        Object rows = StartTest.slot(StartTest.slot(StartTest.slot(list, 2), 20), 5);
        // held[0] is the type the list currently shows. It is polled to see whether RIGHT or LEFT
        // took effect.
        short[] held = (short[]) StartTest.slot(StartTest.slot(list, 6), 0);
        short first = held[0];
        assertTrue("a row for each type", ((int[]) rows)[1] > 4);
        StartTest.press(-4);
        for (int i = 0; i < 30 && held[0] == first; i++) {
            Thread.sleep(100);
        }
        assertTrue("RIGHT chooses the next type", held[0] != first);
        // LEFT returns to the first type, and the loop below waits until held[0] is first again,
        // so the type bought is the first one.
        StartTest.press(-3);
        for (int i = 0; i < 30 && held[0] != first; i++) {
            Thread.sleep(100);
        }
        StartTest.press(-5);
        // The screen takes keys again once it is no longer busy (its depth 0).
        for (int i = 0; i < 50 && (StartTest.slot(screen, 11) != null || depth(screen) != 0); i++) {
            Thread.sleep(100);
        }
        assertNull("buying lets the list go", StartTest.slot(screen, 11));
        Object loader = StartTest.slot(context, 16);
        Object city = StartTest.slot(loader, 3);
        Class<?> node = StartTest.game.loadClass("Node");
        Class<?> logic = StartTest.game.loadClass("CityLogic");
        // A flags value of 1 is the pointer holding a type, and 0 is holding nothing (checked at
        // the end).
        assertEquals("the pointer holds it", 1, ((Short) StartTest.field(pointer, "Node", "flags")).intValue());
        // This is the type that is later compared with the kind of the building found on the map.
        short type = ((short[]) StartTest.slot(StartTest.slot(StartTest.slot(city, 2), 0), 0))[0];

        // The build area's corner touches nothing built: FIRE there is refused.
        assertFalse("it cannot go where nothing built is beside it",
                (Boolean) logic.getMethod("canPlace", node).invoke(null, pointer));
        // The map has 96 tiles per row, so cell (23, 13) is index 23 + 13 * 96 = 1271.
        byte[] tiles = (byte[]) StartTest.slot(StartTest.slot(loader, 2), 2);
        byte tile = tiles[at[0] + at[1] * 96];
        // A panel of the city's state machine (the step-5 page) takes FIRE first: it is let go.
        for (int i = 0; i < 100 && StartTest.slot(screen, 16) != null; i++) {
            if (i % 20 == 19) {
                StartTest.press(-5);
            }
            Thread.sleep(100);
        }
        Object sound = StartTest.slot(context, 20);
        Object cue4 = ((Object[]) StartTest.slot(StartTest.slot(StartTest.slot(StartTest.slot(sound, 1), 0), 1), 4))[2];
        // The funds are int 1 of the city's slot 0. They are read just before the refused FIRE.
        int funds = ((int[]) StartTest.slot(city, 0))[1];
        StartTest.press(-5);
        boolean played = false;
        // This polls every 10 ms for at most 3 s until the sound's linked field is the cue picked
        // above.
        for (int i = 0; i < 300 && !played; i++) {
            played = cue4 == StartTest.field(StartTest.slot(sound, 0), "Layout", "linked");
            Thread.sleep(10);
        }
        assertTrue("with the sound on it plays cue 4, pack 4's third sound (see SoundTest)", played);
        Thread.sleep(500);
        assertEquals("a refusal costs nothing", funds, ((int[]) StartTest.slot(city, 0))[1]);
        assertEquals("and leaves the map as it was", tile, tiles[at[0] + at[1] * 96]);
        assertEquals("the pointer still holds the type", 1, ((Short) StartTest.field(pointer, "Node", "flags")).intValue());

        // Beside the road (column 45 of the placeholder map) the rules let it go down.
        for (int i = 0; i < 21; i++) {
            StartTest.press(-4);
        }
        StartTest.press(-2);
        for (int i = 0; i < 50 && (at[0] != 44 || at[1] != 14); i++) {
            Thread.sleep(100);
        }
        assertEquals("the arrows move what is held", 44, at[0]);
        assertTrue("it can go beside the road",
                (Boolean) logic.getMethod("canPlace", node).invoke(null, pointer));

        // FIRE places it there: the city pays its price (that of its type, at the city's level),
        // the map holds it, and the pointer lets it go.
        Object town = StartTest.slot(city, 2);
        // The price is taken before FIRE, so the expected funds afterwards are funds - cost.
        int cost = (Integer) logic.getMethod("computeIncome", node).invoke(null, town);
        StartTest.press(-5);
        // This waits up to 5 s for the funds to change at all; the assertion below then checks by
        // how much.
        for (int i = 0; i < 50 && ((int[]) StartTest.slot(city, 0))[1] == funds; i++) {
            Thread.sleep(100);
        }
        assertTrue("it has a price", cost > 0);
        assertEquals("placing it costs its price", funds - cost, ((int[]) StartTest.slot(city, 0))[1]);
        // findAt looks up what stands at cell (44, 14) in the loader's map.
        Object built = StartTest.game.loadClass("NodeRewriter").getMethod("findAt", int.class, int.class, node)
                .invoke(null, 44, 14, StartTest.slot(loader, 2));
        assertEquals("the map holds the type bought", type, StartTest.field(built, "Node", "kind"));
        assertEquals("and the pointer holds nothing", 0, ((Short) StartTest.field(pointer, "Node", "flags")).intValue());
    }

    /** The city's hints come up one after another; FIRE lets each go once it is up (stage 3). */
    static void closeHints(Object screen) throws Exception {
        // This waits up to 15 s for the first hint to appear in slot 10.
        for (int i = 0; i < 150 && StartTest.slot(screen, 10) == null; i++) {
            Thread.sleep(100);
        }
        // At most five hints are closed; the loop also ends once no further hint appears.
        for (int hints = 0; hints < 5 && StartTest.slot(screen, 10) != null; hints++) {
            // FIRE reaches a hint only once it is up, so the loop waits for stage 3 first.
            for (int i = 0; i < 100 && StartTest.slot(screen, 10) != null && stage(StartTest.slot(screen, 10)) != 3; i++) {
                Thread.sleep(100);
            }
            StartTest.press(-5);
            // The next key would be lost while the screen is busy, so this waits for both the
            // empty slot and depth 0.
            for (int i = 0; i < 50 && (StartTest.slot(screen, 10) != null || depth(screen) != 0); i++) {
                Thread.sleep(100);
            }
            // The next hint, if any, is registered within a few frames.
            for (int i = 0; i < 20 && StartTest.slot(screen, 10) == null; i++) {
                Thread.sleep(100);
            }
        }
    }

    /** The arrows move the pointer across, then down or up, to the cell (x, y). */
    static void move(int across, int n, int down, int m, int x, int y, int[] at) throws Exception {
        // The first n presses use the across key, and the next m use the down key.
        for (int i = 0; i < n + m; i++) {
            StartTest.press(i < n ? across : down);
        }
        for (int i = 0; i < 50 && (at[0] != x || at[1] != y); i++) {
            Thread.sleep(100);
        }
        // Folding the cell into x * 100 + y checks both coordinates in one assertion; for example
        // (27, 15) becomes 2715. This is unambiguous while rows stay under 100.
        assertEquals("the arrows move the pointer", x * 100 + y, at[0] * 100 + at[1]);
    }

    /** The panel in the screen's slot comes up (its stage 3) and takes the keys. */
    static Object awaitUp(Object screen, int slot) throws Exception {
        // This returns whatever the slot holds after at most 15 s, which can be null or not yet
        // up, and leaves the check to the caller.
        for (int i = 0; i < 150 && (StartTest.slot(screen, slot) == null || stage(StartTest.slot(screen, slot)) != 3); i++) {
            Thread.sleep(100);
        }
        return StartTest.slot(screen, slot);
    }

    private static int opcode(Object node) throws Exception {
        return ((Short) StartTest.field(node, "Node", "opcode")).intValue();
    }

    private static int depth(Object node) throws Exception {
        return ((Short) StartTest.field(node, "Node", "depth")).intValue();
    }

    /**
     * The stage of a panel is int 1 of its slot 0. CityTest reads a screen's stage from int 3.
     */
    private static int stage(Object node) throws Exception {
        return ((int[]) StartTest.slot(node, 0))[1];
    }
}
