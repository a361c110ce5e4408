/*
 * Checks, in its own emulator, that answering the sound question with down then FIRE leaves the
 * sound setting at 0 with no cue linked and nothing held on the root's channel, both at the main
 * menu and three seconds after Play opens the city screen (80), and that MicroEmulator never makes
 * a Player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Answered no, the question turns the sound off, and no cue plays (see SoundTest), nor when a city
 * is entered.
 */
public class SoundOffTest {
    @Test
    public void withTheSoundOffNoCuePlays() throws Exception {
        // The keys -2 and -5 move to the question's second row and fire it; startAndAnswer also
        // waits for the main menu (133) before returning the setting Node and the root Layout.
        Object[] sound = SoundTest.startAndAnswer(-2, -5);
        assertEquals("no turns the sound off", (short) 0, StartTest.field(sound[0], "Node", "depth"));
        assertNull("no cue is the channel's", StartTest.field(sound[1], "Layout", "linked"));
        assertNull("no sound is on the channel", StartTest.slot(StartTest.field(sound[1], "Layout", "owner"), 0));
        // Play enters a city: the sound stays off (attaching its terrain leaves the setting) and
        // its cue does not play.
        StartTest.press(-5);
        assertEquals(80, StartTest.awaitScreen(80));
        Thread.sleep(3000);
        assertEquals("the city leaves the sound off", (short) 0, StartTest.field(sound[0], "Node", "depth"));
        assertNull("no cue plays in the city", StartTest.field(sound[1], "Layout", "linked"));
        assertTrue("no Player is made", SoundTest.players().isEmpty());
    }
}
