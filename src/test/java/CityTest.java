/*
 * This drives one long session through the game's own MIDlet: launch, the main menu, a loaded
 * city, its hint, and then the in-game menu's rows one after another. Each step starts from the
 * screen the previous step left on top, so the order of the steps matters. After a key press the
 * test polls the open screens: topScreen reads the last of count entries, and awaitTop and
 * openMenu wait for a given opcode at stage 4, which is built. The loader's flags value of 4 marks
 * a finished load, and its map id tells which map was read. The helpers read the shared Node
 * fields opcode, flags and depth.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A city starts from the main menu through the game's own MIDlet in MicroEmulator: after the
 * start, FIRE on the first row (Play, command -112) runs the city loader (Node 195) to its last
 * step and opens the city screen (Node 80) on top of the open screens; the city's first hint
 * shows its popup over the drawn view, FIRE lets it go, and an arrow key then moves the cursor;
 * the right soft key opens the in-game menu (Node 95), whose row -104 goes back to the city,
 * whose row 4 opens the minimap (224), and whose row -103 goes to the main menu; its row Scenarios (11) opens the scenario chooser (227),
 * which starts a city of the scenario chosen on its own map, and the in-game menu's row 10 the
 * scenario screen (82), whose right soft key goes to the chooser; the first scenario's goal
 * fails at the city's first step and the city screen shows its note.
 */
public class CityTest {
    @Test
    public void playFromTheMainMenuLoadsACityAndOpensItsScreen() throws Exception {
        // awaitScreen returns the opcode it waited for, so the assertions compare opcodes.
        StartTest.launch();
        assertEquals("the question comes first", 173, StartTest.awaitScreen(173));
        StartTest.press(-5);
        assertEquals("the main menu follows", 133, StartTest.awaitScreen(133));
        // FIRE on the main menu's first row, Play.
        StartTest.press(-5);

        // The context is taken from slot 1 of CityLogic's static activeNode.
        Object context = StartTest.slot(StartTest.field(null, "CityLogic", "activeNode"), 1);
        Object loader = StartTest.slot(context, 16);
        // This waits up to 10 s for the loader's flags to reach 4.
        for (int i = 0; i < 100 && flags(loader) != 4; i++) {
            Thread.sleep(100);
        }
        assertEquals("the loader has read the map and built the city", 4, flags(loader));
        // 96 columns times 71 rows is 6816 tiles.
        assertEquals("the map read is 96 x 71 tiles", 6816, ((byte[]) StartTest.slot(StartTest.slot(loader, 2), 2)).length);
        StartTest.awaitScreen(80);
        Object screens = StartTest.slot(context, 22);
        // The screens hold a count at int 0 and an array at slot 1; the top screen is entry count
        // - 1.
        int count = ((int[]) StartTest.slot(screens, 0))[0];
        Object top = ((Object[]) StartTest.slot(screens, 1))[count - 1];
        assertEquals("the city screen is the only open screen", 1, count);
        assertEquals("the city screen is on top", 80, ((Short) StartTest.field(top, "Node", "opcode")).intValue());

        // The first hint (150) shows its popup (38) over the view, and FIRE lets it go.
        for (int i = 0; i < 150 && (StartTest.slot(top, 10) == null || StartTest.slot(StartTest.slot(top, 10), 2) == null
                || ((Short) StartTest.field(StartTest.slot(StartTest.slot(top, 10), 2), "Node", "depth")).intValue() == 0); i++) {
            Thread.sleep(100);
        }
        // The wait above tests the hint, then its popup, then the popup's depth, in that order, so
        // that no read touches a null.
        Object hint = StartTest.slot(top, 10);
        assertEquals("the hint's popup is shown", 1, ((Short) StartTest.field(StartTest.slot(hint, 2), "Node", "depth")).intValue());
        // 0 and -1 are an all-black and an all-white ARGB pixel; any other value means the view
        // was drawn at (2, 60).
        assertTrue("the city view is drawn around it", StartTest.pixel(2, 60) != 0 && StartTest.pixel(2, 60) != -1);
        // FIRE reaches the hint once it is up (its stage, int 1, is 3).
        for (int i = 0; i < 50 && ((int[]) StartTest.slot(hint, 0))[1] != 3; i++) {
            Thread.sleep(100);
        }
        // The hint keeps the keys it has no case for: digit 1 twice leaves the banks' hint out.
        StartTest.press(49);
        Thread.sleep(300);
        StartTest.press(49);
        Thread.sleep(1000);
        // An identity comparison: the same hint object is still in slot 10.
        assertTrue("the hint keeps digit 1", StartTest.slot(top, 10) == hint);
        // The popup is kept before FIRE because slot 10 empties once the hint goes.
        Object popup = StartTest.slot(hint, 2);
        StartTest.press(-5);
        for (int i = 0; i < 50 && StartTest.slot(top, 10) != null; i++) {
            Thread.sleep(100);
        }
        assertNull("FIRE closes the hint", StartTest.slot(top, 10));
        assertEquals("its popup is no longer drawn over the view", 0, ((Short) StartTest.field(popup, "Node", "depth")).intValue());
        // The city screen is free for the arrows again (its depth, the busy mark, is 0).
        for (int i = 0; i < 50 && ((Short) StartTest.field(top, "Node", "depth")).intValue() != 0; i++) {
            Thread.sleep(100);
        }

        // Down moves the map's pointer (the cursor's 67) a row down.
        Object pointer = StartTest.slot(StartTest.slot(StartTest.slot(top, 14), 10), 6);
        // The row is int 1 of the pointer's slot 0.
        int row = ((int[]) StartTest.slot(pointer, 0))[1];
        StartTest.press(-2);
        for (int i = 0; i < 50 && ((int[]) StartTest.slot(pointer, 0))[1] == row; i++) {
            Thread.sleep(100);
        }
        assertEquals("down moves the cursor a row", row + 1, ((int[]) StartTest.slot(pointer, 0))[1]);

        // The right soft key opens the in-game menu (95) on top, once even when pressed again
        // before it is shown (the city screen lets go of the keys as it leaves); its first row
        // (-104) goes back.
        StartTest.press(-7);
        // openMenu presses the right soft key a second time. The count of 2 shows that only one
        // menu was opened.
        openMenu(screens);
        assertEquals("one menu on the city", 2, ((int[]) StartTest.slot(screens, 0))[0]);
        StartTest.press(-5);
        // The city screen counts as back only once it is on top and built (stage 4).
        for (int i = 0; i < 50 && (opcode(topScreen(screens)) != 80 || stage(topScreen(screens)) != 4); i++) {
            Thread.sleep(100);
        }
        assertEquals("its row -104 goes back to the city", 80, opcode(topScreen(screens)));
        assertEquals("the city screen is built again", 4, stage(topScreen(screens)));

        // Its second row (4) opens the minimap (224): its map view (210) holds the map's 50 x 45
        // cells by colour (4: ground), right moves its pointer a column and the right soft key
        // (-104) goes back to the city.
        openMenu(screens);
        // DOWN moves to the menu's second row.
        StartTest.press(-2);
        Thread.sleep(300);
        StartTest.press(-5);
        assertEquals("the second row opens the minimap", 224, awaitTop(screens, 224));
        Object view = StartTest.slot(topScreen(screens), 10);
        int ground = 0;
        // Cells of colour 4 are counted; more than 1000 of the 50 x 45 = 2250 cells must be
        // ground.
        for (byte cell : (byte[]) StartTest.slot(view, 7)) {
            ground += cell == 4 ? 1 : 0;
        }
        assertTrue("its cells are coloured", ground > 1000);
        // cell is int[] {column, row} of the minimap's pointer, polled after RIGHT.
        int[] cell = (int[]) StartTest.slot(StartTest.slot(view, 18), 0);
        int column = cell[0];
        StartTest.press(-4);
        for (int i = 0; i < 50 && cell[0] == column; i++) {
            Thread.sleep(100);
        }
        assertEquals("right moves its pointer", column + 1, cell[0]);
        StartTest.press(-7);
        assertEquals("its right soft key goes back to the city", 80, awaitTop(screens, 80));

        // Its seventh row (-103; a free city does not offer the scenario row, 10) goes to the main
        // menu, with the open city behind it (Node 77).
        openMenu(screens);
        // Six DOWN presses move from the first row to the seventh. The 300 ms pauses let each key
        // be taken.
        for (int key : new int[] {-2, -2, -2, -2, -2, -2, -5}) {
            StartTest.press(key);
            Thread.sleep(300);
        }
        for (int i = 0; i < 50 && (opcode(topScreen(screens)) != 133 || stage(topScreen(screens)) != 4); i++) {
            Thread.sleep(100);
        }
        assertEquals("its row -103 goes to the main menu", 133, opcode(topScreen(screens)));
        assertEquals("the main menu is built", 4, stage(topScreen(screens)));

        // Its fifth row (11) opens the scenario chooser (227); right turns it to the second
        // scenario, and FIRE starts a new city of it on that scenario's own map (pack 25 + 1).
        for (int key : new int[] {-2, -2, -2, -2, -5}) {
            StartTest.press(key);
            Thread.sleep(300);
        }
        awaitTop(screens, 227);
        // RIGHT turns the chooser to the second scenario.
        StartTest.press(-4);
        Thread.sleep(300);
        StartTest.press(-5);
        awaitTop(screens, 80);
        for (int i = 0; i < 100 && flags(loader) != 4; i++) {
            Thread.sleep(100);
        }
        // The map id is int 0 of the loader's slot 2 array: 25 + 1 = 26 for the second scenario.
        assertEquals("the second scenario's map is read", 26, ((int[]) StartTest.slot(StartTest.slot(loader, 2), 0))[0]);

        // The in-game menu's third row (10) closes the open screens and opens the scenario screen
        // (82); its right soft key (11) opens the chooser.
        openMenu(screens);
        // Two DOWN presses reach the third row.
        for (int key : new int[] {-2, -2, -5}) {
            StartTest.press(key);
            Thread.sleep(300);
        }
        assertEquals("the third row opens the scenario screen", 82, awaitTop(screens, 82));
        StartTest.press(-7);
        assertEquals("its right soft key opens the chooser", 227, awaitTop(screens, 227));
        // The count of 1 shows that opening the scenario screen closed the others.
        assertEquals("alone", 1, ((int[]) StartTest.slot(screens, 0))[0]);

        // The first scenario is open for 0 months (pack 93): the city's first step finds its goal
        // unmet and its time out, marks it failed (the 208's depth 0) and the city screen shows
        // the scenario's note (a 175 whose int 2 is 4, the failed one).
        StartTest.press(-3);
        Thread.sleep(300);
        StartTest.press(-5);
        Object city = awaitCity(screens, loader, 25);
        ((int[]) StartTest.slot(StartTest.slot(context, 8), 0))[1] = 8 << 16;
        // A scenario's depth is 2 while it runs. The wait polls every 50 ms for up to 5 s until
        // that changes.
        Object scenario = StartTest.slot(StartTest.slot(loader, 5), 1);
        for (int i = 0; i < 100 && ((Short) StartTest.field(scenario, "Node", "depth")).intValue() == 2; i++) {
            Thread.sleep(50);
        }
        assertEquals("the first step fails the scenario", 0, ((Short) StartTest.field(scenario, "Node", "depth")).intValue());
        Object note = null;
        // The note is polled every 10 ms, for at most 1 s, in slot 19 of the city screen.
        for (int i = 0; i < 100 && note == null; i++) {
            Thread.sleep(10);
            note = StartTest.slot(city, 19);
        }
        assertEquals("the city screen shows the failed scenario's note", 4, ((int[]) StartTest.slot(note, 0))[2]);
    }

    /**
     * The loader's flags could already read 4 from the previous city, so the map id is what tells
     * that the new read is done.
     */
    private static Object awaitCity(Object screens, Object loader, int map) throws Exception {
        awaitTop(screens, 80);
        for (int i = 0; i < 100 && (flags(loader) != 4 || ((int[]) StartTest.slot(StartTest.slot(loader, 2), 0))[0] != map); i++) {
            Thread.sleep(100);
        }
        assertEquals("the scenario's map is read", map, ((int[]) StartTest.slot(StartTest.slot(loader, 2), 0))[0]);
        return topScreen(screens);
    }

    /**
     * This returns the top screen's opcode even after a timeout, so the caller's assertEquals
     * reports what is there instead.
     */
    private static int awaitTop(Object screens, int opcode) throws Exception {
        for (int i = 0; i < 100 && (opcode(topScreen(screens)) != opcode || stage(topScreen(screens)) != 4); i++) {
            Thread.sleep(100);
        }
        return opcode(topScreen(screens));
    }

    /**
     * openMenu waits up to 5 s for the menu to be on top and built.
     */
    private static void openMenu(Object screens) throws Exception {
        StartTest.press(-7);
        for (int i = 0; i < 50 && (opcode(topScreen(screens)) != 95 || stage(topScreen(screens)) != 4); i++) {
            Thread.sleep(100);
        }
        assertEquals("the right soft key opens the menu", 95, opcode(topScreen(screens)));
    }

    private static Object topScreen(Object screens) throws Exception {
        // With a count of 0 the index would be -1 and the read would throw.
        return ((Object[]) StartTest.slot(screens, 1))[((int[]) StartTest.slot(screens, 0))[0] - 1];
    }

    private static int opcode(Object node) throws Exception {
        return ((Short) StartTest.field(node, "Node", "opcode")).intValue();
    }

    private static int stage(Object node) throws Exception {
        // A screen's stage is int 3 of its slot 0, and 4 means built; BuildTest's panels read int
        // 1.
        return ((int[]) StartTest.slot(node, 0))[3];
    }

    private static int flags(Object node) throws Exception {
        return ((Short) StartTest.field(node, "Node", "flags")).intValue();
    }
}
