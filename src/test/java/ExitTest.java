/*
 * Checks that one up press from the main menu's first entry reaches the exit entry, which shows
 * state 19 and then stops the emulator's current MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 退出游戏 shows its message, then ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitShowsItsMessageThenEndsTheMidlet() throws Exception {
        Game.startAtMenu();
        Game.press(Game.KEY_UP);
        Game.press(Game.KEY_FIRE);
        assertEquals(19, Game.state());
        Game.waitFor("the MIDlet to end", 10, () -> MIDletBridge.getCurrentMIDlet() != Game.midlet);
    }
}
