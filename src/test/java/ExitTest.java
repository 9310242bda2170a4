import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 退出游戏 shows its message, then ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitShowsItsMessageThenEndsTheMidlet() throws Exception {
        Game.start();
        Game.waitFor("main menu", 20, () -> Game.state() == 2);
        Game.press(Game.KEY_UP);
        Game.press(Game.KEY_FIRE);
        assertEquals(19, Game.state());
        Game.waitFor("the MIDlet to end", 10, () -> MIDletBridge.getCurrentMIDlet() != Game.midlet);
    }
}
