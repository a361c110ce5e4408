/*
 * One session removes two pre-placed buildings with the clearing tool, checking each result
 * against live game arrays. These are counts (three category totals in the town's buildings), the
 * level record, and the map's free-cell array. Along the way it checks that the building's panel,
 * once opened, can be closed without changing anything. It reuses BuildTest's helpers. Keys are
 * accepted only when the screen is not busy, that is when its depth is 0, so each step waits for
 * that before the next press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Removing a building in a city started through the game's own MIDlet in MicroEmulator: the new
 * city's town holds the map's pre-placed buildings; with the cursor on one, FIRE opens the build
 * picker, LEFT picks the clearing tool (202) and FIRE on it removes the building (tryDemolish):
 * it leaves the town and the map, its cells are free again and the city's level record loses its
 * amount.
 */
public class DemolishTest {
    @Test
    public void theClearingToolRemovesAPrePlacedBuilding() throws Exception {
        Object context = StartTest.playCity();
        Object screen = ((Object[]) StartTest.slot(StartTest.slot(context, 22), 1))[0];
        Object loader = StartTest.slot(context, 16);
        Object city = StartTest.slot(loader, 3);
        Object buildings = StartTest.slot(StartTest.slot(city, 2), 0);
        // The three shorts count the buildings of each category. The array is polled as it stands
        // after each removal.
        short[] counts = (short[]) StartTest.slot(buildings, 5);
        int total = counts[0] + counts[1] + counts[2];
        assertTrue("the town holds the map's pre-placed buildings", total > 0);

        BuildTest.closeHints(screen);

        // The placeholder map's type-0 building stands at column 44, row 20, beside the road.
        Object pointer = StartTest.slot(StartTest.slot(StartTest.slot(screen, 14), 10), 6);
        int[] at = (int[]) StartTest.slot(pointer, 0);
        // Each pass presses RIGHT until the column reaches 44, then DOWN until the row reaches 20,
        // and waits up to 1 s for the cell to change.
        while (at[0] < 44 || at[1] < 20) {
            int column = at[0];
            int row = at[1];
            StartTest.press(column < 44 ? -4 : -2);
            for (int i = 0; i < 20 && at[0] == column && at[1] == row; i++) {
                Thread.sleep(50);
            }
        }
        // The selection in slot 2 follows the pointer's move, so it is awaited.
        for (int i = 0; i < 50 && StartTest.slot(pointer, 2) == null; i++) {
            Thread.sleep(100);
        }
        Object building = StartTest.slot(pointer, 2);
        assertEquals("the cursor is on the building", 75, opcode(building));
        Object record = StartTest.slot(city, 7);
        // The level amount is int 1 of the record's slot 0, read before the removal.
        int level = ((int[]) StartTest.slot(record, 0))[1];

        // FIRE in the picker over it opens its panel (85), which its right soft key closes.
        StartTest.press(-5);
        for (int i = 0; i < 150 && (StartTest.slot(screen, 9) == null || stage(StartTest.slot(screen, 9)) != 3); i++) {
            Thread.sleep(100);
        }
        StartTest.press(-5);
        for (int i = 0; i < 150 && (StartTest.slot(screen, 11) == null || stage(StartTest.slot(screen, 11)) != 3); i++) {
            Thread.sleep(100);
        }
        assertEquals("FIRE in the picker opens the building's panel", 85, opcode(StartTest.slot(screen, 11)));
        assertEquals("which shows the building", building, StartTest.slot(StartTest.slot(screen, 11), 5));
        StartTest.press(-7);
        // This waits until the panel is gone and the picker is up again, so the next FIRE goes to
        // the picker.
        for (int i = 0; i < 150 && (StartTest.slot(screen, 11) != null || StartTest.slot(screen, 9) == null
                || stage(StartTest.slot(screen, 9)) != 3); i++) {
            Thread.sleep(100);
        }
        assertNull("its right soft key closes it", StartTest.slot(screen, 11));

        // FIRE in the picker opens it again; FIRE on it closes it and puts nothing in the
        // building's place (runOpcode 12: the town's list holds no type, NodeRewriter.canMove).
        StartTest.press(-5);
        for (int i = 0; i < 150 && (StartTest.slot(screen, 11) == null || stage(StartTest.slot(screen, 11)) != 3); i++) {
            Thread.sleep(100);
        }
        StartTest.press(-5);
        // The screen takes keys again once it is no longer busy (its depth 0).
        for (int i = 0; i < 50 && (StartTest.slot(screen, 11) != null || busy(screen)); i++) {
            Thread.sleep(100);
        }
        assertNull("FIRE on it closes it", StartTest.slot(screen, 11));
        assertEquals("the building stays", building, StartTest.slot(pointer, 2));

        // FIRE opens the picker over it again; LEFT picks the clearing tool, FIRE on its button
        // uses it.
        StartTest.press(-5);
        for (int i = 0; i < 150 && (StartTest.slot(screen, 9) == null || stage(StartTest.slot(screen, 9)) != 3); i++) {
            Thread.sleep(100);
        }
        assertEquals("FIRE opens the picker", 52, opcode(StartTest.slot(screen, 9)));
        // LEFT puts the clearing tool into slot 18.
        StartTest.press(-3);
        for (int i = 0; i < 150 && (StartTest.slot(screen, 18) == null || stage(StartTest.slot(screen, 18)) != 3); i++) {
            Thread.sleep(100);
        }
        assertEquals("LEFT picks the clearing tool", 202, opcode(StartTest.slot(screen, 18)));
        StartTest.press(-5);
        // This waits for the total to drop and for the screen to be free again.
        for (int i = 0; i < 50 && (counts[0] + counts[1] + counts[2] == total || busy(screen)); i++) {
            Thread.sleep(100);
        }
        assertEquals("the building leaves the town", total - 1, counts[0] + counts[1] + counts[2]);
        assertNull("the tool goes with its command", StartTest.slot(screen, 18));
        assertNull("and the map: the cursor selects nothing there", StartTest.slot(pointer, 2));
        // An argCount of 2 is the removed mark on the building node.
        assertEquals("it is marked removed", 2, ((Short) StartTest.field(building, "Node", "argCount")).intValue());
        // The free-cell array has 96 entries per row: 44 + 20 * 96 = 1964.
        assertTrue("its cell is free again", ((boolean[]) StartTest.slot(StartTest.slot(loader, 2), 1))[44 + 20 * 96]);
        assertEquals("the city's level record loses the type's amount (10)", level - 10, ((int[]) StartTest.slot(record, 0))[1]);
        Object sound = StartTest.slot(context, 20);
        // Entry 4 of the pack's sound array is the fifth sound, which must be the one linked.
        assertEquals("with the sound on a small one's removal plays cue 6, pack 4's fifth sound (see SoundTest)",
                ((Object[]) StartTest.slot(StartTest.slot(StartTest.slot(StartTest.slot(sound, 1), 0), 1), 4))[4],
                StartTest.field(StartTest.slot(sound, 0), "Layout", "linked"));
        // The keys are the city's again: FIRE opens the picker.
        StartTest.press(-5);
        for (int i = 0; i < 150 && (StartTest.slot(screen, 9) == null || stage(StartTest.slot(screen, 9)) != 3); i++) {
            Thread.sleep(100);
        }
        assertEquals("FIRE opens the picker again", 52, opcode(StartTest.slot(screen, 9)));

        // The tool removes a building of the second category too: the type-1 building at column
        // 46, row 25 leaves its group of the town.
        StartTest.press(-7);
        for (int i = 0; i < 50 && (StartTest.slot(screen, 9) != null || busy(screen)); i++) {
            Thread.sleep(100);
        }
        // Two RIGHT presses and five DOWN presses go from (44, 20) to (46, 25).
        BuildTest.move(-4, 2, -2, 5, 46, 25, at);
        // Only the second category's count is expected to drop.
        int second = counts[1];
        StartTest.press(-5);
        BuildTest.awaitUp(screen, 9);
        StartTest.press(-3);
        BuildTest.awaitUp(screen, 18);
        StartTest.press(-5);
        for (int i = 0; i < 50 && (counts[1] == second || busy(screen)); i++) {
            Thread.sleep(100);
        }
        assertEquals("a building of the second category leaves its group", second - 1, counts[1]);
        assertNull("and the map", StartTest.slot(pointer, 2));
    }

    private static int opcode(Object node) throws Exception {
        return ((Short) StartTest.field(node, "Node", "opcode")).intValue();
    }

    /**
     * A non-zero depth means the screen is still busy and would not take a key.
     */
    private static boolean busy(Object screen) throws Exception {
        return ((Short) StartTest.field(screen, "Node", "depth")).intValue() != 0;
    }

    private static int stage(Object node) throws Exception {
        return ((int[]) StartTest.slot(node, 0))[1];
    }
}
