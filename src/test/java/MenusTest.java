/*
 * Walks the front end by key presses alone through StartTest.press. After each step,
 * StartTest.awaitScreen checks which screen code is up. Every press sequence depends on its menu's
 * row order, so adding or removing a row shifts all the later steps. The last check ends the game
 * through the MIDlet's public gameThread field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import org.junit.Test;

/**
 * The front end's menus: from the main menu (133) Options' language row opens the language screen
 * (30) with the background city behind it; the about row opens the about screen (53) and its
 * right soft key goes back; the main menu's right soft key opens the exit dialog (23), whose
 * yes (FIRE) ends the MIDlet.
 */
public class MenusTest {
    @Test
    public void aboutGoesBackAndTheExitDialogsYesEndsTheMidlet() throws Exception {
        MIDlet midlet = StartTest.launch();
        assertEquals("the question comes first", 173, StartTest.awaitScreen(173));
        // One DOWN and FIRE answer the opening question.
        StartTest.press(-2);
        StartTest.press(-5);
        assertEquals("the main menu follows", 133, StartTest.awaitScreen(133));
        // Options' second row opens the language screen with an argument: the background city
        // (the overlay's layers, linked into its frame) shows where the screen's start backdrop
        // is hidden.
        StartTest.press(-2);
        StartTest.press(-5);
        assertEquals("the options row opens its screen", 153, StartTest.awaitScreen(153));
        StartTest.press(-2);
        StartTest.press(-5);
        assertEquals("the language row opens the language screen", 30, StartTest.awaitScreen(30));
        // Not the start backdrop (0x0410), nor the options' screen below (0x0210), nor nothing.
        int behind = StartTest.pixel(4, 100);
        // The pixel at x 4, y 100 must differ from all three colours; any other colour counts as
        // the city being drawn there.
        assertTrue("the background city is drawn behind it", behind != 0x078387 && behind != 0x074387 && behind != 0x070307);
        StartTest.press(-5);
        assertEquals("a row takes its language and goes back", 153, StartTest.awaitScreen(153));
        StartTest.press(-7);
        assertEquals("back to the main menu", 133, StartTest.awaitScreen(133));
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
        // gameThread is read by reflection because the test knows the object only as a MIDlet.
        Thread game = (Thread) midlet.getClass().getField("gameThread").get(midlet);
        // join waits at most 5 s, so a thread that never ends fails the assertion instead of
        // hanging the test.
        game.join(5000);
        assertFalse("yes ends the MIDlet", game.isAlive());
    }
}
