/*
 * Starts the game with a forced locale through StartTest.launch and answers the first screens by
 * key presses. It then reads the language node (the context's slot 19) and the kept-choice node
 * (slot 23) by reflection; both report their value in depth.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The language: a start whose locale the game does not hold (Force-Locale pl) shows the language
 * screen (30) before the sound question, and choosing a row sets the language and keeps the choice.
 */
public class LanguageTest {
    @Test
    public void anUnheldLocaleAsksTheLanguageAndARowSetsIt() throws Exception {
        StartTest.launch("Force-Locale: pl");
        assertEquals("the language screen comes first", 30, StartTest.awaitScreen(30));
        Object context = StartTest.slot(StartTest.field(null, "CityLogic", "activeNode"), 1);
        Object language = StartTest.slot(context, 19);
        Object side = StartTest.slot(context, 23);
        // The rows are de, en, es, fr, it; the chosen one is the current language, en.
        StartTest.press(-2);
        // One DOWN (-2) from en lands on es, the next row, and FIRE (-5) takes it; es is stored as
        // 4.
        StartTest.press(-5);
        assertEquals("the sound question follows", 173, StartTest.awaitScreen(173));
        assertEquals("the language is es (code 4)", 4, ((Short) StartTest.field(language, "Node", "depth")).intValue());
        assertEquals("the choice is kept", 1, ((Short) StartTest.field(side, "Node", "depth")).intValue());
    }
}
