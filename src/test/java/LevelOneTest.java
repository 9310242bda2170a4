import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level 1 played through the real MIDlet: the level list, moving, objects, enemies, menus. */
public class LevelOneTest {
    static final int FLOOR = 292;

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.waitFor("main menu", 20, () -> Game.state() == 2);
    }

    static int apples() throws Exception {
        return Game.num("EnemyManager", "score");
    }

    static int jewels() throws Exception {
        return Game.num("EnemyManager", "charge");
    }

    static int life() throws Exception {
        return Game.num(Game.player(), "width");
    }

    static int maxLife() throws Exception {
        return Game.num(Game.player(), "hitPoints");
    }

    @Test
    public void levelListOffersUnlockedLevelsAndStartsLevelOne() throws Exception {
        Game.toMainMenu();
        Game.press(Game.KEY_FIRE);
        assertEquals(22, Game.state());
        Game.press(Game.KEY_DOWN);
        assertEquals("only level 1 is unlocked", 0, Game.timer());
        Game.press(Game.KEY_SOFT_RIGHT);
        assertEquals(2, Game.state());
        Game.press(Game.KEY_FIRE);
        Game.press(Game.KEY_FIRE);
        assertEquals(1, Game.state());
        Game.waitFor("the curtain to open", 10, () -> Game.state() == 14);
        Game.waitFor("play", 10, () -> Game.state() == 7);
        assertEquals(4, life());
        assertEquals(4, maxLife());
        assertEquals(5, apples());
        assertEquals(0, jewels());
    }

    @Test
    public void walkJumpCrouchAndThrow() throws Exception {
        Game.play(0);
        int x = Game.x();
        int cam = Game.num("Stage", "camX");
        Game.hold(Game.KEY_RIGHT);
        Game.frames(6);
        Game.release(Game.KEY_RIGHT);
        assertTrue(Game.x() > x + 30);
        assertTrue("the camera follows", Game.num("Stage", "camX") > cam);
        Game.waitFor("standing", 2, () -> Game.kind() == 9);
        x = Game.x();
        Game.hold(52);
        Game.frames(4);
        Game.release(52);
        assertTrue(Game.x() < x);

        Game.place(120, FLOOR);
        Game.press(50);
        Game.waitFor("a jump", 2, () -> Game.kind() == 5 && Game.y() < FLOOR);
        Game.waitFor("landing", 5, () -> Game.kind() == 9);
        x = Game.x();
        Game.press(51);
        Game.waitFor("a sideways jump", 2, () -> Game.kind() == 31);
        Game.waitFor("landing", 5, () -> Game.kind() == 9);
        assertTrue(Game.x() > x + 20);
        x = Game.x();
        Game.press(49);
        Game.waitFor("a sideways jump", 2, () -> Game.kind() == 31);
        Game.waitFor("landing", 5, () -> Game.kind() == 9);
        assertTrue(Game.x() < x - 20);

        Game.hold(56);
        Game.waitFor("crouching", 2, () -> Game.kind() == 4);
        int camY = Game.num("Stage", "camY");
        Game.press(56);
        Game.waitFor("looking down", 2, () -> Game.kind() == 38);
        Game.frames(3);
        assertTrue(Game.num("Stage", "camY") > camY);
        Game.release(56);
        Game.waitFor("crouching", 2, () -> Game.kind() == 4);
        int before = apples();
        Game.press(53);
        Game.waitFor("a crouched throw", 2, () -> Game.kind() == 27);
        Game.waitFor("the apple", 2, () -> apples() == before - 1);
        Game.waitFor("crouching", 2, () -> Game.kind() == 4);
        Game.press(50);
        Game.waitFor("standing", 3, () -> Game.kind() == 9);

        Game.press(Game.KEY_FIRE);
        Game.waitFor("a throw", 2, () -> Game.kind() == 10);
        Game.waitFor("the apple", 2, () -> apples() == before - 2);
        Game.waitFor("standing", 3, () -> Game.kind() == 9);
        Game.press(50);
        Game.press(53);
        Game.waitFor("a throw in the jump", 2, () -> Game.kind() == 15);
        Game.waitFor("the apple", 2, () -> apples() == before - 3);
        Game.waitFor("standing", 5, () -> Game.kind() == 9);

        Game.set("EnemyManager", "score", (byte) 0);
        Game.press(53);
        Game.frames(3);
        assertEquals("no throw without apples", 9, Game.kind());
        assertEquals(0, apples());
    }
}
