import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.midlet.MIDlet;
import org.junit.Test;

/**
 * The front end's menus: from the main menu (133) the about row opens the about screen (53) and
 * its right soft key goes back; the main menu's right soft key opens the exit dialog (23), whose
 * yes (FIRE) ends the MIDlet.
 */
public class MenusTest {
    @Test
    public void aboutGoesBackAndTheExitDialogsYesEndsTheMidlet() throws Exception {
        MIDlet midlet = StartTest.launch();
        assertEquals("the question comes first", 173, StartTest.awaitScreen(173));
        StartTest.press(-2);
        StartTest.press(-5);
        assertEquals("the main menu follows", 133, StartTest.awaitScreen(133));
        // The rows: play, options, help, about (more games is hidden).
        StartTest.press(-2);
        StartTest.press(-2);
        StartTest.press(-2);
        StartTest.press(-5);
        assertEquals("the about row opens its screen", 53, StartTest.awaitScreen(53));
        StartTest.press(-7);
        assertEquals("its right soft key goes back", 133, StartTest.awaitScreen(133));
        StartTest.press(-7);
        assertEquals("the right soft key opens the exit dialog", 23, StartTest.awaitScreen(23));
        StartTest.press(-5);
        Thread game = (Thread) midlet.getClass().getField("gameThread").get(midlet);
        game.join(5000);
        assertFalse("yes ends the MIDlet", game.isAlive());
    }
}
