/*
 * A single long test plays a month in order. It reaches the city screen, lets the first hint go
 * and places two buildings under the game lock. It then forces the event chooser open, speeds up
 * time and answers each panel with FIRE once the panel reaches stage 3. ints is the city's own
 * int[] slot, read live, so the loops watch steps (ints[2]), the month (ints[3]) and funds
 * (ints[1]) change without fetching it again. Every wait is a bounded sleep-and-poll, so a stalled
 * game fails an assertion instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A city started from the main menu through the game's own MIDlet passes time: the city screen
 * hands it to the city (Node 9) each frame, every 4000 ms a step runs (CityLogic.tick: int 2
 * counts the steps of the month) and at step 15 the month ends (pruneNode: int 3, the month
 * counter, goes up and the steps count from 0 again); the note the month's start shows closes when
 * its time runs out. With a home and a workplace placed, sims come to live and work there and the
 * funds take their earnings and the buildings' income. The scheduler's time scale (its int 1,
 * 16.16) is raised so that a month passes in a few seconds.
 */
public class SimulationTest {
    @Test
    public void timeInACityRunsItsStepsAndEndsAMonth() throws Exception {
        // The launched MIDlet's loader is used to load NodeRewriter, Node and CityLogic by name
        // below.
        ClassLoader game = StartTest.launch().getClass().getClassLoader();
        assertEquals("the question comes first", 173, StartTest.awaitScreen(173));
        StartTest.press(-5);
        assertEquals("the main menu follows", 133, StartTest.awaitScreen(133));
        // FIRE on the main menu's first row, play, starts a city.
        StartTest.press(-5);

        Object context = StartTest.slot(StartTest.field(null, "CityLogic", "activeNode"), 1);
        Object screens = StartTest.slot(context, 22);
        Object top = null;
        // Polls up to 15 s until the top screen is a city screen (opcode 80) and its hint has come
        // up in slot 10.
        for (int i = 0; i < 150 && (top == null || StartTest.slot(top, 10) == null); i++) {
            Thread.sleep(100);
            int count = ((int[]) StartTest.slot(screens, 0))[0];
            // Between the menu and the city the list may hold no screen for a moment.
            Object node = count == 0 ? null : ((Object[]) StartTest.slot(screens, 1))[count - 1];
            // Any other top screen resets top to null, and the loop goes on.
            top = node != null && ((Short) StartTest.field(node, "Node", "opcode")).intValue() == 80 ? node : null;
        }
        // The first hint stops the step while it is up; FIRE lets it go once it is (its stage 3).
        Object hint = StartTest.slot(top, 10);
        for (int i = 0; i < 100 && ((int[]) StartTest.slot(hint, 0))[1] != 3; i++) {
            Thread.sleep(100);
        }
        Object city = StartTest.slot(StartTest.slot(context, 16), 3);
        // This is the array object itself, so later reads see the game's updates as they happen.
        int[] ints = (int[]) StartTest.slot(city, 0);
        assertEquals("no step runs while the hint is up", 0, ints[2]);
        StartTest.press(-5);

        // A home (type 0) and a workplace (type 2) go on open ground, as the city's placing does.
        Class<?> rewriter = game.loadClass("NodeRewriter");
        rewriter.getMethod("acquireLock").invoke(null);
        try {
            // type takes 0 and then 2, which puts the home at 30,20 and the workplace at 32,20.
            for (int type = 0; type <= 2; type += 2) {
                rewriter.getMethod("placeBuilding", short.class, int.class, int.class, boolean.class,
                        game.loadClass("Node")).invoke(null, (short) type, 30 + type, 20, true,
                        StartTest.slot(StartTest.slot(context, 16), 2));
            }
        } finally {
            game.loadClass("CityLogic").getMethod("unlock").invoke(null);
        }

        // The event chooser (chooseMode, at steps 5 and 10) opens an event once the city's
        // cooldown (Node 37, int 0) runs out and its rolls pass; the context's key group 4 (its
        // depth) lets it pass at once, so the earthquake (the only kind, 0) comes this month.
        Object scheduler = StartTest.slot(city, 5);
        // Setting entry 4's depth to 1 is the same on state that the 3434 code gives in
        // KeyCodeTest.
        game.loadClass("Node").getField("depth").set(((Object[]) StartTest.slot(context, 13))[4], (short) 1);
        ((int[]) StartTest.slot(StartTest.slot(context, 8), 0))[1] = 8 << 16;
        for (int i = 0; i < 100 && ints[2] == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue("a step runs with time", ints[2] > 0);
        assertEquals("the month has not ended yet", 0, ints[3]);
        // At step 5 the chooser's roll brings the machine's page 3 (its 164 holds a 209; state 0
        // waits for it): the screen shows it (an 88 in slots[16], on its screen 177) and time
        // stops until FIRE lets it go.
        Object page = null;
        // Polls up to 200 × 20 ms = 4 s, finely enough to catch the page at stage 3 while time is
        // stopped.
        for (int i = 0; i < 200 && (page == null || ((int[]) StartTest.slot(page, 0))[1] != 3); i++) {
            Thread.sleep(20);
            page = StartTest.slot(top, 16);
        }
        assertEquals("the page's panel opens", 88, ((Short) StartTest.field(page, "Node", "opcode")).intValue());
        assertEquals("on its screen", 177, ((Short) StartTest.field(StartTest.slot(page, 2), "Node", "opcode")).intValue());
        assertEquals("at step 5", 5, ints[2]);
        StartTest.press(-5);
        for (int i = 0; i < 100 && StartTest.slot(top, 16) == page; i++) {
            Thread.sleep(50);
        }
        assertTrue("the page's panel closes", StartTest.slot(top, 16) != page);
        Object note = null;
        Object quake = null;
        int funds = 0;
        // Polls up to 1000 × 20 ms = 20 s until the month has ended and the note has been seen. On
        // the way it catches three things: the first event in the scheduler's slot 2, the funds at
        // step 14 of month 0, and the note in slot 19.
        for (int i = 0; i < 1000 && (ints[3] == 0 || note == null); i++) {
            Thread.sleep(20);
            if (quake == null) {
                quake = StartTest.slot(scheduler, 2);
            }
            // Sampled at step 14, before the step that ends the month, so ints[1] - funds below
            // covers that step's additions.
            if (ints[3] == 0 && ints[2] == 14) {
                funds = ints[1];
            }
            if (note == null) {
                note = StartTest.slot(top, 19);
            }
        }
        assertEquals("the month ends after 15 steps", 1, ints[3]);
        // The earthquake (a Node 34 of kind 0 in the scheduler's slots[2]) ran its two steps,
        // each taking 8 from stat 3 (the stats' int 5), and the cooldown starts again at 7.
        assertTrue("an event came", quake != null);
        assertEquals("the earthquake", 0, ((Short) StartTest.field(quake, "Node", "flags")).intValue());
        assertEquals("it ran its steps", 2, ((int[]) StartTest.slot(quake, 0))[0]);
        // Two steps of -8 from 0 give -16.
        assertEquals("they shook stat 3", -16, ((int[]) StartTest.slot(StartTest.slot(city, 1), 5))[3]);
        assertEquals("the next event waits", 7, ((int[]) StartTest.slot(scheduler, 0))[0]);
        // The homes (the placed one and the map's) took sims (a home holds its type's field 3, 5);
        // the month's end added the buildings' income (countScore: 3 for the working workplace, 0
        // for a whole home) to the funds, beside the last step's earnings of the sims at work.
        int[] sims = (int[]) StartTest.slot(StartTest.slot(StartTest.slot(city, 2), 1), 0);
        // sims[7] is checked against one home's capacity, 5.
        assertTrue("the homes take sims", sims[7] >= 5);
        assertTrue("the sims earned during the month", funds > 8000);
        // The working workplace adds 3 and the whole home adds 0, so the difference is at least 3.
        assertTrue("the month's end adds the buildings' income", ints[1] - funds >= 3);
        assertTrue("the next month counts its steps from 0", ints[2] < 15);
        // The status bar (120, the screen's slots[7]) shows the new month (its int 2).
        int[] bar = (int[]) StartTest.slot(StartTest.slot(top, 7), 0);
        // The bar's int 2 may trail the city's month counter, so it is polled for up to 1 s.
        for (int i = 0; i < 50 && bar[2] != 1; i++) {
            Thread.sleep(20);
        }
        assertEquals("the status bar shows the second month", 1, bar[2]);
        // The note at the month's start (a 175 in the screen's slots[19]) closes when its time
        // runs out (runOpcode 6): the screen lets go of it and of the screen it showed.
        for (int i = 0; i < 100 && StartTest.slot(top, 19) != null; i++) {
            Thread.sleep(50);
        }
        assertTrue("the month's note was up", note != null);
        assertEquals("the month's note closes", null, StartTest.slot(top, 19));
        // The note's slot 2 held the screen it showed; null shows that this screen was let go too.
        assertEquals("its screen is let go", null, StartTest.slot(note, 2));
        // The city's state machine then shows the month's panel (a 211 in slots[16]) on its screen
        // (176, pack 125), which reaches its open stage (int 1: 3) once its parts are read.
        Object panel = null;
        for (int i = 0; i < 100 && (panel == null || ((int[]) StartTest.slot(panel, 0))[1] != 3); i++) {
            Thread.sleep(50);
            panel = StartTest.slot(top, 16);
        }
        assertEquals("the month's panel opens", 3, ((int[]) StartTest.slot(panel, 0))[1]);
        assertEquals("on its screen", 176, ((Short) StartTest.field(StartTest.slot(panel, 2), "Node", "opcode")).intValue());
        // FIRE answers it (CityLogic.commit): the state machine (the city's 101) goes on from the
        // state it waited in (its flags) and the screen lets the panel go. A city stat under -20
        // brings an event there (hasPending: the 144 in the machine's 213), whose panel (a 127)
        // follows on its screen (241, pack 126) and goes with FIRE as well.
        Object machine = StartTest.slot(city, 3);
        // waiting is the state the machine stood in, kept in its flags; any change means it has
        // gone on.
        int waiting = ((Short) StartTest.field(machine, "Node", "flags")).intValue();
        ((int[]) StartTest.slot(StartTest.slot(city, 1), 6))[0] = -50;
        StartTest.press(-5);
        // Waits up to 5 s until the panel has gone and the flags have moved.
        for (int i = 0; i < 100 && (StartTest.slot(top, 16) == panel
                || ((Short) StartTest.field(machine, "Node", "flags")).intValue() == waiting); i++) {
            Thread.sleep(50);
        }
        assertTrue("the state machine goes on", ((Short) StartTest.field(machine, "Node", "flags")).intValue() != waiting);
        assertTrue("the month's panel closes", StartTest.slot(top, 16) != panel);
        Object event = null;
        for (int i = 0; i < 100 && (event == null || ((int[]) StartTest.slot(event, 0))[1] != 3); i++) {
            Thread.sleep(50);
            event = StartTest.slot(top, 16);
        }
        assertEquals("the event's panel opens", 127, ((Short) StartTest.field(event, "Node", "opcode")).intValue());
        assertEquals("on its screen", 241, ((Short) StartTest.field(StartTest.slot(event, 2), "Node", "opcode")).intValue());
        StartTest.press(-5);
        for (int i = 0; i < 100 && StartTest.slot(top, 16) == event; i++) {
            Thread.sleep(50);
        }
        assertTrue("the event's panel closes", StartTest.slot(top, 16) != event);
        // Its decision (a 203 on screen 62) follows: DOWN and UP move its list to the first
        // choice (the 62's short 5), whose FIRE (-109) gives its funds (100 in the data), adds
        // the rank's bonus to the stat's pending change (addScore) and moves the city's level.
        Object decision = null;
        for (int i = 0; i < 100 && (decision == null || ((int[]) StartTest.slot(decision, 0))[1] != 3); i++) {
            Thread.sleep(50);
            decision = StartTest.slot(top, 16);
        }
        assertEquals("the decision opens", 203, ((Short) StartTest.field(decision, "Node", "opcode")).intValue());
        // choice is the decision screen's short[] slot, read live; short 5 is the selected row,
        // and 0 is the first.
        short[] choice = (short[]) StartTest.slot(StartTest.slot(decision, 2), 0);
        StartTest.press(-2);
        StartTest.press(-1);
        // Waits up to 2.5 s for the selection to settle on row 0 before FIRE.
        for (int i = 0; i < 50 && choice[5] != 0; i++) {
            Thread.sleep(50);
        }
        // Funds, the level (int 1 of the city's slot 7) and the stat's pending change (int 0 of
        // slot 8 of the city's slot 1) are taken just before FIRE, as the baselines for the
        // assertions below.
        int before = ints[1];
        int level = ((int[]) StartTest.slot(StartTest.slot(city, 7), 0))[1];
        int pending = ((int[]) StartTest.slot(StartTest.slot(city, 1), 8))[0];
        StartTest.press(-5);
        for (int i = 0; i < 100 && StartTest.slot(top, 16) == decision; i++) {
            Thread.sleep(50);
        }
        assertTrue("the decision closes", StartTest.slot(top, 16) != decision);
        assertEquals("its funds", before + 100, ints[1]);
        assertEquals("its bonus", pending + 10, ((int[]) StartTest.slot(StartTest.slot(city, 1), 8))[0]);
        // The choice can move the level either way, so only the size of the move, 10, is checked.
        assertEquals("its level", 10, Math.abs(((int[]) StartTest.slot(StartTest.slot(city, 7), 0))[1] - level));
    }
}
