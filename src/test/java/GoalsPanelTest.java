/*
 * This follows a city's state machine from the month's-end panel to the goals' panel and back. The
 * machine's flags hold its state, and awaitPanel waits for the city screen's panel slot to hold a
 * given opcode that is up. The * key is checked to leave the state unchanged, and FIRE to move it
 * on.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The goals' panel: in the city of the second scenario (open for 100 months, its goal not met), the
 * state machine (101) shows the month's panel (211) at the month's end; FIRE on it goes on to the
 * goals' panel (49, its screen 74: CityLogic.advanceState's state 2, since the city has a
 * scenario). The * key acts there only once the scenario is won (NodeRewriter.hasSelection), so
 * it leaves the panel up; FIRE lets it go and the machine goes on from state 2.
 */
public class GoalsPanelTest {
    @Test
    public void fireOnTheMonthsPanelOpensTheGoals() throws Exception {
        // startScenario(1) starts the second scenario and returns the city screen.
        Object city = ScenarioTest.startScenario(1);
        Object context = StartTest.slot(StartTest.field(null, "CityLogic", "activeNode"), 1);
        Object loader = StartTest.slot(context, 16);
        // The state machine is slot 3 of the loader's city. Its flags are its state, and 2 is the
        // goals' panel.
        Object machine = StartTest.slot(StartTest.slot(loader, 3), 3);
        ((int[]) StartTest.slot(StartTest.slot(context, 8), 0))[1] = 8 << 16;
        // The month's panel (211) appears at the month's end.
        awaitPanel(city, 211);
        StartTest.press(-5);
        Object panel = awaitPanel(city, 49);
        assertEquals("FIRE on the month's panel opens the goals' panel", (short) 49, StartTest.field(panel, "Node", "opcode"));
        assertEquals("which shows the goals' screen", (short) 74, StartTest.field(StartTest.slot(panel, 2), "Node", "opcode"));
        // 42 is the key code of *.
        StartTest.press(42);
        Thread.sleep(500);
        assertEquals("* does not act while the scenario is not won", (short) 2, StartTest.field(machine, "Node", "flags"));
        StartTest.press(-5);
        // This polls every 50 ms, for at most 5 s, until the state leaves 2.
        for (int i = 0; i < 100 && ((Short) StartTest.field(machine, "Node", "flags")).intValue() == 2; i++) {
            Thread.sleep(50);
        }
        assertEquals("FIRE lets it go and the machine goes on", false,
                ((Short) StartTest.field(machine, "Node", "flags")).intValue() == 2);
    }

    // Waits until the city screen's panel (slots[16]) is one of that opcode, up (at its stage 3).
    static Object awaitPanel(Object city, int opcode) throws Exception {
        // This waits at most 400 steps of 50 ms, 20 s in all. A panel counts only if its flags are
        // non-zero and its stage is 3.
        for (int i = 0; i < 400; i++) {
            Object panel = StartTest.slot(city, 16);
            if (panel != null && ((Short) StartTest.field(panel, "Node", "opcode")).intValue() == opcode
                    && ((Short) StartTest.field(panel, "Node", "flags")).intValue() != 0
                    && ((int[]) StartTest.slot(panel, 0))[1] == 3) {
                return panel;
            }
            Thread.sleep(50);
        }
        // After a timeout, whatever is in the slot is returned, so the caller's assertion reports
        // it.
        return StartTest.slot(city, 16);
    }
}
