import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Answered no, the question turns the sound off, and no cue plays (see SoundTest), nor when a city
 * is entered.
 */
public class SoundOffTest {
    @Test
    public void withTheSoundOffNoCuePlays() throws Exception {
        Object[] sound = SoundTest.startAndAnswer(-2, -5);
        assertEquals("no turns the sound off", (short) 0, StartTest.field(sound[0], "Node", "depth"));
        assertNull("no cue is the channel's", StartTest.field(sound[1], "Layout", "linked"));
        assertNull("no sound is on the channel", StartTest.slot(StartTest.field(sound[1], "Layout", "owner"), 0));
        // Entering a city (Play) keeps the sound off, and its entry cue does not play.
        StartTest.press(-5);
        assertEquals("Play opens the city", 80, StartTest.awaitScreen(80));
        assertEquals("the sound stays off", (short) 0, StartTest.field(sound[0], "Node", "depth"));
        assertNull("no cue is the channel's", StartTest.field(sound[1], "Layout", "linked"));
    }
}
