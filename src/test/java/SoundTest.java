/*
 * Drives the game in MicroEmulator with key presses and reads its state by reflection, through
 * StartTest's field and slot helpers, to check that with the sound on each screen's cue becomes
 * the root Layout's linked cue and its sound sits in the channel's first slot. startAndAnswer is
 * shared with SoundOffTest: it launches the emulator, answers the question, waits for the main
 * menu and returns the setting Node and the Layout. The one test then walks through Options, back
 * to the main menu and into a city. It polls because the game thread changes this state on its own
 * schedule. players and started read MicroEmulator's Player list and a Player's clip.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import javax.sound.sampled.Clip;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The sound through the MIDlet in MicroEmulator: answered yes, the question turns the sound on,
 * and the second timed screen's cue (cue 0, pack 2's first sound) is bound to the root's channel
 * and played through it by its Player, and the game goes on to the main menu; Options' sound row
 * and entering a city play theirs. SoundOffTest answers no. Each class runs its own emulator (its own fork).
 */
public class SoundTest {
    /** Starts the game, answers the question with KEYS and waits for the main menu. */
    static Object[] startAndAnswer(int... keys) throws Exception {
        StartTest.launch();
        assertEquals("the question comes first", 173, StartTest.awaitScreen(173));
        // A 200 ms pause follows each key; with no KEYS the question stays unanswered, the wait
        // for 133 runs out and the assertion fails.
        for (int key : keys) {
            StartTest.press(key);
            Thread.sleep(200);
        }
        assertEquals("the game goes on to the main menu", 133, StartTest.awaitScreen(133));
        // The context's Node 117 (slots[20]) holds the sound setting (depth) and the root's
        // Layout, whose channel (owner, Node 17) holds the sound that plays.
        Object sound = StartTest.slot(StartTest.field(null, "CityLogic", "activeNode"), 1);
        // SoundOffTest reads the same two-element array, so both classes rely on this order: the
        // setting Node first, then the Layout in its slots[0].
        return new Object[] {StartTest.slot(sound, 20), StartTest.slot(StartTest.slot(sound, 20), 0)};
    }

    @Test
    public void withTheSoundOnTheTimedScreensCuePlays() throws Exception {
        Object[] sound = startAndAnswer(-5);
        assertEquals("yes turns the sound on", (short) 1, StartTest.field(sound[0], "Node", "depth"));
        // packs is the setting Node's slots[1]; its slots 0, 1 and 2 hold packs 4, 2 and 3. Each
        // pack's slots[1] holds, in its slots[4], the array of that pack's cues.
        Object packs = StartTest.slot(sound[0], 1);
        Object cue = ((Object[]) StartTest.slot(StartTest.slot(StartTest.slot(packs, 1), 1), 4))[0];
        assertSame("the cue is the channel's", cue, StartTest.field(sound[1], "Layout", "linked"));
        Object clip = StartTest.slot(StartTest.field(sound[1], "Layout", "owner"), 0);
        assertSame("its sound plays on the channel", StartTest.field(cue, "Layout", "sound"), clip);
        // The played sound's slots[0] must be set and its slots[1] names its content type.
        assertNotNull(StartTest.slot(clip, 0));
        assertEquals("audio/x-wav", StartTest.slot(clip, 1));
        // Options (the main menu's second row) opens with the sound on; its sound row turned off
        // and on again (left, right) plays cue 1, the first sound of pack 3 (the 171's slots[2]).
        StartTest.press(-2);
        StartTest.press(-5);
        assertEquals("Options opens with the sound on", 153, StartTest.awaitScreen(153));
        // Left then right turn the sound row off and on again; the 500 ms sleep gives the game
        // time to bind cue 1 before linked is read.
        StartTest.press(-3);
        StartTest.press(-4);
        Thread.sleep(500);
        Object cue1 = ((Object[]) StartTest.slot(StartTest.slot(StartTest.slot(packs, 2), 1), 4))[0];
        assertSame("the sound row's cue plays", cue1, StartTest.field(sound[1], "Layout", "linked"));
        // Back in the main menu, Play enters a city, whose level (0) picks cue 8, pack 4's sixth
        // sound (the 171's slots[0]); its Player is asked of the Manager.
        StartTest.press(-7);
        assertEquals(133, StartTest.awaitScreen(133));
        // Up moves the cursor from Options back to Play, which FIRE opens.
        StartTest.press(-1);
        StartTest.press(-5);
        Object cue8 = null;
        // Polls up to 200 times at 100 ms, about 20 s, until packs' slots[0] is loaded and its
        // sixth cue is the channel's linked cue. If time runs out, the assertions below fail on
        // whatever was seen last.
        for (int i = 0; i < 200 && (cue8 == null || StartTest.field(sound[1], "Layout", "linked") != cue8); i++) {
            Thread.sleep(100);
            Object pack4 = StartTest.slot(packs, 0);
            cue8 = pack4 == null ? null : ((Object[]) StartTest.slot(StartTest.slot(pack4, 1), 4))[5];
        }
        assertSame("entering the city plays its cue", cue8, StartTest.field(sound[1], "Layout", "linked"));
        assertSame(StartTest.field(cue8, "Layout", "sound"), StartTest.slot(StartTest.field(sound[1], "Layout", "owner"), 0));
        // The sound's Player (its slots[2]) is made by the Manager and plays (setLooping's loop
        // count starts MicroEmulator's player; the stand-in audio device plays it in silence).
        Object player = null;
        // Polls for up to about one second (50 × 20 ms) until the sound's slots[2] holds a Player
        // whose clip has started; if that never happens, the asserts below fail on a null or
        // unstarted player.
        for (int i = 0; i < 50 && (player == null || !started(player)); i++) {
            Thread.sleep(20);
            player = StartTest.slot(StartTest.field(cue8, "Layout", "sound"), 2);
        }
        assertTrue("the city's cue has a Player", players().contains(player));
        assertTrue("which has started", started(player));
        // FIRE opens the build picker and FIRE again takes its first choice, the build list,
        // whose lines show or hide (showItemInfo): the sound stays on.
        Object screen = ((Object[]) StartTest.slot(StartTest.slot(StartTest.slot(StartTest.field(null, "CityLogic", "activeNode"), 1), 22), 1))[0];
        BuildTest.closeHints(screen);
        StartTest.press(-5);
        // Waits up to 15 s for the picker: slots[9] must be set, and element 1 of the int array in
        // its slots[0] must be 3.
        for (int i = 0; i < 150 && (StartTest.slot(screen, 9) == null || ((int[]) StartTest.slot(StartTest.slot(screen, 9), 0))[1] != 3); i++) {
            Thread.sleep(100);
        }
        StartTest.press(-5);
        // Taking the first choice clears slots[9]; up to 5 s is allowed before the sound setting
        // is checked.
        for (int i = 0; i < 50 && StartTest.slot(screen, 9) != null; i++) {
            Thread.sleep(100);
        }
        assertEquals("the build list leaves the sound on", (short) 1, StartTest.field(sound[0], "Node", "depth"));
    }

    /** MicroEmulator's Players, from their making to their close. */
    static List<?> players() throws Exception {
        // players is static, so get is given null; the list returned is MicroEmulator's own, so
        // contains sees Players made after this call.
        Field players = MIDletBridge.class.getDeclaredField("players");
        players.setAccessible(true);
        return (List<?>) players.get(null);
    }

    /** A Player has started once its clip runs or has run (its position has moved). */
    static boolean started(Object player) throws Exception {
        Field clip = player.getClass().getDeclaredField("clip");
        clip.setAccessible(true);
        // A frame position above 0 also counts a clip that has already stopped, so a short sound
        // that finished between polls still counts as started.
        return ((Clip) clip.get(player)).isRunning() || ((Clip) clip.get(player)).getFramePosition() > 0;
    }
}
