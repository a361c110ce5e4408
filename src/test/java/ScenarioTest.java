/*
 * Plays one scenario through the emulator. startScenario reaches the scenario's city from a fresh
 * launch. The test then speeds up time, waits for the goal check and follows the won panels with
 * FIRE until the next city's loader finishes. All state is read through StartTest's reflection
 * helpers. Each wait is a bounded poll, so a stuck game fails an assertion instead of hanging.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A scenario's goal is met: the main menu's Scenarios row (11) opens the chooser, right turns it
 * to the third scenario, which asks for 5 sims and buildings of types 0 and 1 (pack 95), and FIRE
 * starts its city. Once the sims have moved into its map's pre-placed homes, a step of the city
 * (CityLogic.tick) finds each of its codes met (isRequirementMet: the sims, their level against
 * pack 124's thresholds, the buildings asked for), marks the scenario won (the 208's depth 1) and
 * the city screen shows the met note; FIRE on the won panels that follow opens the scenario
 * screen, and FIRE there starts the next city.
 */
public class ScenarioTest {
    @Test
    public void aScenarioWhoseGoalIsReachedIsWon() throws Exception {
        // Two right turns from the first scenario give the third, index 2.
        Object city = startScenario(2);
        Object context = StartTest.slot(StartTest.field(null, "CityLogic", "activeNode"), 1);
        Object loader = StartTest.slot(context, 16);
        // The played scenario is slot 1 of the loader's slot 5. Its depth reads 2 while it is in
        // play and 1 once it is won, which is what the poll and assertion below watch.
        Object scenario = StartTest.slot(StartTest.slot(loader, 5), 1);
        assertEquals("the third scenario is played", 2, ((int[]) StartTest.slot(scenario, 0))[0]);
        ((int[]) StartTest.slot(StartTest.slot(context, 8), 0))[1] = 8 << 16;
        // Polls up to 400 × 50 ms = 20 s for the step that checks the goal.
        for (int i = 0; i < 400 && ((Short) StartTest.field(scenario, "Node", "depth")).intValue() == 2; i++) {
            Thread.sleep(50);
        }
        assertEquals("a step finds the goal met", 1, ((Short) StartTest.field(scenario, "Node", "depth")).intValue());
        Object note = null;
        // The note can arrive just after the won flag, so slot 19 is polled for up to 1 s.
        for (int i = 0; i < 100 && note == null; i++) {
            Thread.sleep(10);
            note = StartTest.slot(city, 19);
        }
        assertEquals("the city screen shows the met scenario's note", 3, ((int[]) StartTest.slot(note, 0))[2]);

        // The won scenario's panels follow the note (the state machine's states 5 to 7: its page
        // 2 on an 88, the 186 on its screen 66, the goals' 49); FIRE goes from one to the next,
        // and on the last lets the city screen go with its panels (none of which names the screen
        // as its own, setParent) and opens the scenario screen.
        GoalsPanelTest.awaitPanel(city, 88);
        StartTest.press(-5);
        Object won = GoalsPanelTest.awaitPanel(city, 186);
        assertEquals("the 186 follows the won scenario's page", (short) 186, StartTest.field(won, "Node", "opcode"));
        StartTest.press(-5);
        GoalsPanelTest.awaitPanel(city, 49);
        StartTest.press(-5);
        assertEquals("the scenario screen opens", 82, StartTest.awaitScreen(82));
        // Slot 7 reading null is the sign that the city screen has reached its end.
        assertEquals("the city screen has been let go to its end", null, StartTest.slot(city, 7));

        // FIRE there starts the next city; with a scenario won (the holder's depth 1) its loader
        // takes the holder's steps (NodeRewriter.refreshLayers) before it is done (flags 4).
        StartTest.press(-5);
        assertEquals("the next city starts", 80, StartTest.awaitScreen(80));
        Object next = StartTest.slot(context, 16);
        // Polls up to 300 × 50 ms = 15 s for the new loader's flags to reach 4.
        for (int i = 0; i < 300 && ((Short) StartTest.field(next, "Node", "flags")).intValue() != 4; i++) {
            Thread.sleep(50);
        }
        assertEquals("its loader is done", 4, ((Short) StartTest.field(next, "Node", "flags")).intValue());
    }

    // From the start, the main menu's Scenarios row, right turns times and FIRE: the city screen of
    // that scenario, its first hint let go once it is up (the hint stops the step while it is up).
    static Object startScenario(int turns) throws Exception {
        // Every call launches afresh, so the scenario reached is index 0 plus turns.
        StartTest.launch();
        assertEquals("the question comes first", 173, StartTest.awaitScreen(173));
        StartTest.press(-5);
        assertEquals("the main menu follows", 133, StartTest.awaitScreen(133));
        // From play, four DOWN presses and FIRE reach the fifth row.
        for (int key : new int[] {-2, -2, -2, -2, -5}) {
            StartTest.press(key);
            Thread.sleep(300);
        }
        assertEquals("its fifth row opens the chooser", 227, StartTest.awaitScreen(227));
        // Each -4 turns the chooser right once, with 300 ms for it to land.
        for (int i = 0; i < turns; i++) {
            StartTest.press(-4);
            Thread.sleep(300);
        }
        StartTest.press(-5);
        assertEquals("FIRE starts the city", 80, StartTest.awaitScreen(80));
        Object screens = StartTest.slot(StartTest.slot(StartTest.field(null, "CityLogic", "activeNode"), 1), 22);
        // The city screen is the top screen. The list's count (int 0 of its slot 0) minus one
        // indexes the screen array in slot 1.
        Object city = ((Object[]) StartTest.slot(screens, 1))[((int[]) StartTest.slot(screens, 0))[0] - 1];
        Object hint = null;
        // Waits up to 15 s for the hint to appear in slot 10, then up to 10 s for its stage to
        // reach 3 before FIRE.
        for (int i = 0; i < 150 && hint == null; i++) {
            Thread.sleep(100);
            hint = StartTest.slot(city, 10);
        }
        for (int i = 0; i < 100 && ((int[]) StartTest.slot(hint, 0))[1] != 3; i++) {
            Thread.sleep(100);
        }
        StartTest.press(-5);
        // Returns the city screen, not the city node. Callers read the screen's slots 7 and 19 and
        // the panels shown on it.
        return city;
    }
}
