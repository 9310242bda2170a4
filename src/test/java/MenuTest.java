/*
 * Drives the game's start screens and main menu through the Game helper, reading its state and
 * timer values after each key press. The @BeforeClass method logs each state the start passes
 * through until state 2 shows, and the first test checks that log. Every other test first calls
 * toMainMenu, so it starts in state 2 with the timer at 0. A menu entry is picked by pressing down
 * from index 0, then fire.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start screens and the main menu's screens, through the real MIDlet. */
public class MenuTest {
    /**
     * Holds states in the order they appear; a repeat of the last one is skipped, so a state seen
     * over many polls is logged once.
     */
    static final List<Integer> seen = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        // Records each state the start goes through, until the main menu shows.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            int s = Game.state();
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) {
                seen.add(s);
            }
            // State 2 ends the log, as the expected list shows. If it never appears within 30
            // seconds, the loop simply ends and the log test fails.
            if (s == 2) {
                break;
            }
            Thread.sleep(10);
        }
    }

    static void toMainMenu() throws Exception {
        Game.waitFor("main menu", 10, () -> Game.state() == 2);
        // In state 2 the timer reads as the marker's index. The check runs before each press, so
        // the loop stops at 0 and never wraps from 0 up to 3.
        while (Game.timer() != 0) {
            Game.press(Game.KEY_UP);
        }
    }

    @Test
    public void startShowsThreeSplashesThenTheLogoThenTheMenu() throws Exception {
        assertEquals(List.of(-3, -2, -1, 20, 2), seen);
    }

    @Test
    public void downAndUpMoveTheMarkerAndWrap() throws Exception {
        toMainMenu();
        // Four entries, 0 to 3: down from 0 gives 1, 2, 3, then wraps to 0, and two ups from 0
        // give 3, then 2.
        int[] expected = {1, 2, 3, 0};
        for (int i : expected) {
            Game.press(Game.KEY_DOWN);
            assertEquals(i, Game.timer());
        }
        Game.press(Game.KEY_UP);
        assertEquals(3, Game.timer());
        Game.press(Game.KEY_UP);
        assertEquals(2, Game.timer());
    }

    @Test
    public void helpScrollsRestartsAndEitherSoftKeyReturns() throws Exception {
        for (int key : new int[] {Game.KEY_SOFT_LEFT, Game.KEY_SOFT_RIGHT}) {
            toMainMenu();
            // Index 1 opens state 5, where the timer is waited on as a scroll count rather than a
            // marker.
            Game.press(Game.KEY_DOWN);
            Game.press(Game.KEY_FIRE);
            assertEquals(5, Game.state());
            Game.waitFor("the help to scroll", 5, () -> Game.timer() > 3);
            if (key == Game.KEY_SOFT_LEFT) {
                // The story is long: jump near its end and see the scroll start again.
                int limit = (128 + ((String[]) Game.get("GameView", "storyLines")).length * 20) / 2 + 10;
                // Sets the timer two below limit, which is (128 + 20 per story line) / 2 + 10. For
                // example, 30 lines give (128 + 600) / 2 + 10 = 374, so 372 is set, and the wait
                // expects the timer to drop back under 5.
                Game.set("GameView", "stateTimer", limit - 2);
                Game.waitFor("the help to start again", 5, () -> Game.timer() < 5);
            }
            Game.press(key);
            assertEquals(2, Game.state());
        }
    }

    @Test
    public void aboutScrollsAndSoftKeysFireOrMenuReturn() throws Exception {
        for (int key : new int[] {Game.KEY_SOFT_LEFT, Game.KEY_SOFT_RIGHT, Game.KEY_FIRE, Game.KEY_MENU}) {
            toMainMenu();
            // Two downs give index 2, which opens state 6.
            Game.press(Game.KEY_DOWN);
            Game.press(Game.KEY_DOWN);
            Game.press(Game.KEY_FIRE);
            assertEquals(6, Game.state());
            Game.waitFor("the about lines to scroll", 5, () -> Game.timer() > 2);
            Game.press(key);
            assertEquals(2, Game.state());
        }
        // Other keys leave it scrolling.
        toMainMenu();
        Game.press(Game.KEY_DOWN);
        Game.press(Game.KEY_DOWN);
        Game.press(Game.KEY_FIRE);
        // Down is not a return key, so the state stays 6; the closing fire returns to the menu for
        // later tests.
        Game.press(Game.KEY_DOWN);
        assertTrue(Game.state() == 6);
        Game.press(Game.KEY_FIRE);
    }
}
