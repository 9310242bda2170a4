/*
 * Plays level 1 in the shared emulator and checks the level list, movement, breakable objects and
 * pickups, the men, death, pause, the game menu and the hint panels. Each test starts from
 * Game.play(0), pick or toMainMenu and sets the fields it depends on, because JUnit does not fix
 * the order of tests. Only the first test clears the saved records; later tests and other classes
 * may raise phase again. The moves use MIDP number keys: 49 is key 1, 50 key 2, up to 56, key 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Level 1 played through the real MIDlet: the level list, moving, objects, enemies, menus. */
public class LevelOneTest {
    /**
     * Feet y on level 1's ground, 12 * 24 + 4, with tiles 24 px high.
     */
    static final int FLOOR = 292;

    @BeforeClass
    public static void start() throws Exception {
        Game.startAtMenu();
    }

    static int apples() throws Exception {
        return Game.num("EnemyManager", "apples");
    }

    static int jewels() throws Exception {
        return Game.num("EnemyManager", "jewels");
    }

    static int maxLife() throws Exception {
        return Game.num(Game.player(), "maxLife");
    }

    @Test
    public void levelListOffersUnlockedLevelsAndStartsLevelOne() throws Exception {
        Game.toMainMenu();
        // deleteRecords is called by reflection on the GameView instance to clear the saved
        // progress, so the list offers only level 1.
        Game.get("GameView", "instance").getClass().getMethod("deleteRecords").invoke(Game.get("GameView", "instance"));
        Game.press(Game.KEY_FIRE);
        assertEquals(22, Game.state());
        Game.press(Game.KEY_DOWN);
        // With only level 1 unlocked, the cursor stays on row 0.
        assertEquals("only level 1 is unlocked", 0, Game.timer());
        Game.press(Game.KEY_SOFT_RIGHT);
        assertEquals(2, Game.state());
        // The first fire reopens the list from the main menu and the second takes its only entry,
        // which passes through states 1 and 14 before play.
        Game.press(Game.KEY_FIRE);
        Game.press(Game.KEY_FIRE);
        assertEquals(1, Game.state());
        Game.waitFor("the curtain to open", 10, () -> Game.state() == 14);
        Game.untilPlay("play");
        // A fresh level 1 starts with 4 of 4 life, 5 apples and no jewels.
        assertEquals(4, Game.life());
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
        // Six frames of holding right (650 ms) should carry the player more than 30 px.
        Game.frames(6);
        Game.release(Game.KEY_RIGHT);
        assertTrue(Game.x() > x + 30);
        assertTrue("the camera follows", Game.num("Stage", "camX") > cam);
        Game.waitFor("standing", 2, () -> Game.kind() == 9);
        x = Game.x();
        // Key 4 walks left.
        Game.hold(52);
        Game.frames(4);
        Game.release(52);
        assertTrue(Game.x() < x);

        Game.place(120, FLOOR);
        // Key 2 jumps straight up (kind 5); keys 3 and 1 below jump right and left (kind 31), each
        // covering more than 20 px.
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

        // Holding key 8 crouches; a second press while crouched looks down (kind 38) and lowers
        // the camera, and releasing it returns to the crouch.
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
        // Key 5 throws from the crouch (kind 27); each throw anywhere costs one apple, so the
        // count is checked against before minus 1, 2 and 3.
        Game.press(53);
        Game.waitFor("a crouched throw", 2, () -> Game.kind() == 27);
        Game.waitFor("the apple", 2, () -> apples() == before - 1);
        Game.waitFor("crouching", 2, () -> Game.kind() == 4);
        // Key 2 stands up from the crouch.
        Game.press(50);
        Game.waitFor("standing", 3, () -> Game.kind() == 9);

        Game.press(Game.KEY_FIRE);
        Game.waitFor("a throw", 2, () -> Game.kind() == 10);
        Game.waitFor("the apple", 2, () -> apples() == before - 2);
        Game.waitFor("standing", 3, () -> Game.kind() == 9);
        Game.press(50);
        // Key 5 pressed during the jump throws in the air (kind 15).
        Game.press(53);
        Game.waitFor("a throw in the jump", 2, () -> Game.kind() == 15);
        Game.waitFor("the apple", 2, () -> apples() == before - 3);
        Game.waitFor("standing", 5, () -> Game.kind() == 9);

        // With the count at zero, key 5 leaves the player standing (kind 9).
        Game.set("EnemyManager", "apples", (byte) 0);
        Game.press(53);
        Game.frames(3);
        assertEquals("no throw without apples", 9, Game.kind());
        assertEquals(0, apples());
    }

    @Test
    public void swingAcrossTheGapAndClimbTheLedge() throws Exception {
        Game.play(0);
        // Key 3 from x 845 reaches a grip and swings on it (kind 34). frame2 reaching 20 marks the
        // swing's far end, where a right press lets go (kind 35) and clears the gap beyond x 936.
        Game.place(845, FLOOR);
        Game.press(51);
        Game.waitFor("swinging on the grip", 2, () -> Game.kind() == 34);
        Game.waitFor("the swing's far end", 5, () -> Game.num(Game.player(), "frame2") == 20);
        Game.press(Game.KEY_RIGHT);
        Game.waitFor("letting go", 2, () -> Game.kind() == 35);
        Game.waitFor("landing", 5, () -> Game.kind() == 9);
        assertTrue("across the gap", Game.x() > 936);
        assertEquals(FLOOR, Game.y());

        // Pressing the other way turns on the grip.
        Game.place(845, FLOOR);
        Game.press(51);
        Game.waitFor("swinging on the grip", 2, () -> Game.kind() == 34);
        Game.press(Game.KEY_LEFT);
        Game.waitFor("turning", 2, () -> Game.kind() == 35 && (Boolean) Game.get(Game.player(), "active"));
        Game.waitFor("swinging again", 2, () -> Game.kind() == 34);
        // Key 8 on the grip drops into the gap, which ends in kind 7, the same kind a fallen man
        // shows, so the level is started again below.
        Game.press(56);
        Game.waitFor("dropping into the gap", 5, () -> Game.kind() == 7);

        Game.play(0);
        Game.place(1150, FLOOR);
        Game.press(51);
        // Key 3 at x 1150 hangs on the ledge (kind 19). Key 8 drops back to the floor (kind 32),
        // and key 2 climbs (kind 25) to stand at y 220, three tiles above the floor.
        Game.waitFor("hanging on the ledge", 2, () -> Game.kind() == 19);
        Game.press(56);
        Game.waitFor("dropping", 2, () -> Game.kind() == 32);
        Game.waitFor("landing", 5, () -> Game.kind() == 9);
        assertEquals(FLOOR, Game.y());
        Game.press(51);
        Game.waitFor("hanging on the ledge", 2, () -> Game.kind() == 19);
        Game.press(50);
        Game.waitFor("climbing", 2, () -> Game.kind() == 25);
        Game.waitFor("standing", 5, () -> Game.kind() == 9);
        assertEquals("on top of the wall", 9 * 24 + 4, Game.y());
    }

    @Test
    public void jarBoxAndPickups() throws Exception {
        Game.play(0);
        short[][] items = Game.items();
        // Items rows from n - 4 to n - 1 are the ones the jar and the box produce, so they are
        // indexed from the end.
        int n = items.length;
        Game.place(255, FLOOR);
        Game.press(50);
        // Jumping from x 255 breaks the jar in row 3 (state 1), the player bounces (kind 36), and
        // its apples go from state 0, flying, to 3, landed.
        Game.waitFor("the jar to break", 3, () -> Game.items()[3][3] == 1);
        Game.waitFor("the bounce", 2, () -> Game.kind() == 36);
        Game.waitFor("the apples to fly", 3, () -> Game.items()[n - 1][3] == 0);
        Game.waitFor("the apples to land", 3, () -> Game.items()[n - 1][3] == 3);
        int before = apples();
        // Each place stands 5 px left of a pickup and waits four frames, long enough to collect
        // it.
        Game.place(Game.items()[n - 1][0] - 5, FLOOR);
        Game.place(Game.items()[n - 2][0] - 5, FLOOR);
        assertEquals(before + 2, apples());
        // At 99 the pickup is still collected (state 2), but the count stays 99.
        Game.set("EnemyManager", "apples", (byte) 99);
        Game.place(Game.items()[n - 3][0] - 5, FLOOR);
        assertEquals("collected", 2, Game.items()[n - 3][3]);
        assertEquals("the count stops at 99, the most the HUD shows", 99, apples());
        // Five apples again, the level's starting count, for the rest of the test.
        Game.set("EnemyManager", "apples", (byte) 5);

        Game.place(415, FLOOR);
        Game.press(50);
        Game.waitFor("the box to open", 3, () -> Game.items()[4][3] == 1);
        // The box in row 4 opens and its jar, row n - 4, appears at (424, 288).
        Game.waitFor("its jar to appear", 3, () -> Game.items()[n - 4][0] == 424 && Game.items()[n - 4][1] == 288);

        Game.place(555, FLOOR);
        assertEquals(1, jewels());
        // At 49 jewels, one more gives one maximum life and resets the count to 0: 4 becomes 5.
        Game.set("EnemyManager", "jewels", (byte) 49);
        Game.place(575, FLOOR);
        Game.frames(2);
        assertEquals("50 jewels give one maximum life", 5, maxLife());
        assertEquals(0, jewels());
        before = apples();
        // The pickup at x 635 gives 10 apples and 10 jewels. The heart at 695 raises the maximum
        // to 6 and refills life from 1, and the chicken at 755 adds 2, so life 1 becomes 3.
        Game.place(635, FLOOR);
        assertEquals(before + 10, apples());
        assertEquals(10, jewels());
        Game.set(Game.player(), "life", (short) 1);
        Game.place(695, FLOOR);
        assertEquals("a heart adds one maximum life", 6, maxLife());
        assertEquals("and refills", 6, Game.life());
        Game.set(Game.player(), "life", (short) 1);
        Game.place(755, FLOOR);
        assertEquals("a chicken gives two life", 3, Game.life());
    }

    @Test
    public void menTurnWalkHurtAndDie() throws Exception {
        Game.play(0);
        Object man = ((Object[]) Game.get(Game.manager(), "enemies"))[0];
        Game.place(1570, FLOOR);
        // From x 1570 the first man turns toward the player and walks at it (kind 10) with x
        // increasing, and his touch takes life from 4 to 3.
        Game.waitFor("the man to walk at the player", 3, () -> Game.num(man, "kind") == 10);
        assertEquals("turned toward the player", false, Game.get(man, "active"));
        int x = Game.num(man, "posX");
        Game.waitFor("the man to walk", 3, () -> Game.num(man, "posX") > x);
        Game.waitFor("the touch to hurt", 5, () -> Game.life() == 3);
        // Either the player shows kind 17, hurt, or the blink cooldown is still running.
        assertTrue(Game.kind() == 17 || Game.num("RoleActor", "cooldown") > 0);

        Game.place(1400, FLOOR);
        // The man is 60 px right of the player, and one right press turns the player to face him
        // before the throws.
        Game.set(man, "posX", 1460);
        Game.set("RoleActor", "cooldown", (byte) 0);
        Game.press(Game.KEY_RIGHT);
        Game.waitFor("standing", 3, () -> Game.kind() == 9);
        Game.press(Game.KEY_FIRE);
        // The first apple stuns him (kind 17) and the second ends him (kind 7).
        Game.waitFor("one apple to stun him", 3, () -> Game.num(man, "kind") == 17);
        Game.waitFor("standing", 3, () -> Game.kind() == 9);
        Game.press(Game.KEY_FIRE);
        Game.waitFor("a second apple to end him", 3, () -> Game.num(man, "kind") == 7);

        Object other = ((Object[]) Game.get(Game.manager(), "enemies"))[1];
        // The player is dropped 45 px above the second man, 2 px right of his x, and lands on him.
        Game.place(Game.num(other, "posX") + 2, FLOOR - 45);
        Game.waitFor("landing on him ends him", 3, () -> Game.num(other, "kind") == 7);
    }

    @Test
    public void twoStunnedMenBothComeRound() throws Exception {
        Game.play(0);
        Object[] men = (Object[]) Game.get(Game.manager(), "enemies");
        Game.place(1400, FLOOR);
        Game.set(men[0], "posX", 1700);
        Game.set(men[1], "posX", 1460);
        Game.set("RoleActor", "cooldown", (byte) 0);
        Game.press(Game.KEY_RIGHT);
        Game.waitFor("standing", 3, () -> Game.kind() == 9);
        Game.press(Game.KEY_FIRE);
        Game.waitFor("one man stunned", 3, () -> Game.num(men[1], "kind") == 17);
        // The other man is moved 10 px nearer the player than the stunned one, so the second apple
        // hits him.
        Game.set(men[0], "posX", Game.num(men[1], "posX") - 10);
        Game.waitFor("standing", 3, () -> Game.kind() == 9);
        Game.press(Game.KEY_FIRE);
        Game.waitFor("both stunned at once", 3, () -> Game.num(men[0], "kind") == 17 && Game.num(men[1], "kind") == 17);
        // The two count down one shared timer.
        Game.waitFor("both to come round", 5, () -> Game.num(men[0], "kind") != 17 && Game.num(men[1], "kind") != 17);
    }

    @Test
    public void deathAndItsMenu() throws Exception {
        Game.play(0);
        // Zero life makes the player fall away (kind 7), then the curtain (15), then the death
        // menu (8), where up and fire start the level again with 4 life.
        Game.set(Game.player(), "life", (short) 0);
        Game.waitFor("the player falls away", 2, () -> Game.kind() == 7);
        Game.waitFor("the curtain", 10, () -> Game.state() == 15);
        Game.waitFor("the menu", 10, () -> Game.state() == 8);
        Game.press(Game.KEY_UP);
        Game.press(Game.KEY_FIRE);
        Game.waitFor("the level again", 15, () -> Game.state() == 7 && Game.kind() == 9);
        assertEquals(4, Game.life());

        // Falling below the map at x 905 goes straight to the death menu. Fire with no key returns
        // to the main menu, and down then fire gives state 19.
        Game.place(905, FLOOR);
        Game.waitFor("falling below the map", 5, () -> Game.state() == 8);
        Game.press(Game.KEY_FIRE);
        assertEquals(2, Game.state());
        Game.play(0);
        Game.set(Game.player(), "life", (short) 0);
        Game.waitFor("the menu", 15, () -> Game.state() == 8);
        Game.press(Game.KEY_DOWN);
        Game.press(Game.KEY_FIRE);
        assertEquals("退出游戏", 19, Game.state());
        // toMainMenu sets state 2 through setState, so the next test starts from the main menu.
        Game.toMainMenu();
    }

    @Test
    public void pauseAndResume() throws Exception {
        Game.play(0);
        // Soft right toggles between play (7) and pause (9); while paused, held keys do not move
        // the player.
        Game.press(Game.KEY_SOFT_RIGHT);
        assertEquals(9, Game.state());
        int x = Game.x();
        Game.hold(Game.KEY_RIGHT);
        Game.frames(3);
        Game.release(Game.KEY_RIGHT);
        assertEquals("nothing moves while paused", x, Game.x());
        Game.press(Game.KEY_SOFT_RIGHT);
        assertEquals(7, Game.state());

        Object canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        // Showing a Form in place of the canvas pauses the game, and putting the canvas back does
        // not resume it.
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new Form("away"));
        Game.waitFor("leaving the screen pauses", 3, () -> Game.state() == 9);
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent((Displayable) canvas);
        Game.frames(3);
        assertEquals("back on screen it stays paused", 9, Game.state());
        Game.press(Game.KEY_SOFT_RIGHT);
        assertEquals(7, Game.state());
    }

    @Test
    public void gameMenu() throws Exception {
        Game.play(0);
        Game.place(600, FLOOR);
        // Soft left opens the game menu (3); its first entry resumes play and the second opens
        // help (5), which soft right leaves.
        Game.press(Game.KEY_SOFT_LEFT);
        assertEquals(3, Game.state());
        Game.press(Game.KEY_FIRE);
        assertEquals("继续游戏", 7, Game.state());
        Game.press(Game.KEY_SOFT_LEFT);
        Game.press(Game.KEY_DOWN);
        Game.press(Game.KEY_FIRE);
        assertEquals("游戏帮助", 5, Game.state());
        Game.press(Game.KEY_SOFT_RIGHT);
        assertEquals(3, Game.state());
        Game.press(Game.KEY_UP);
        Game.press(Game.KEY_FIRE);
        assertEquals("返回菜单", 21, Game.state());
        Game.waitFor("the main menu", 5, () -> Game.state() == 2);
        Game.toMainMenu();
        Game.press(Game.KEY_FIRE);
        assertEquals("the level list", 22, Game.state());
        // Opening the level list resets the camera to (0, 0), as it was left at x 600 in play.
        assertEquals("the list is drawn on screen", 0, Game.num("Stage", "camX"));
        assertEquals(0, Game.num("Stage", "camY"));
    }

    @Test
    public void endPointSavesProgressAndUnlocksLevelTwo() throws Exception {
        Game.play(0);
        // Walking right from x 2300 reaches level 1's end; phase becomes 1 and level 2 starts at y
        // 100.
        Game.place(2300, FLOOR);
        Game.hold(Game.KEY_RIGHT);
        Game.waitFor("the end point", 5, () -> Game.state() == 15);
        Game.release(Game.KEY_RIGHT);
        assertEquals(1, Game.num(Game.manager(), "phase"));
        Game.untilPlay("level 2");
        assertEquals("level 2's start", 100, Game.y());
        Game.toMainMenu();
        Game.press(Game.KEY_FIRE);
        Game.press(Game.KEY_DOWN);
        // With phase 1 the list cursor stops at row 1, even after a second down.
        assertEquals("the saved progress unlocks level 2", 1, Game.timer());
        Game.press(Game.KEY_DOWN);
        assertEquals(1, Game.timer());
        Game.press(Game.KEY_SOFT_RIGHT);
    }

    static void waitForHint(int lines) throws Exception {
        // The panel counts as ready once showDialog is false; stateTimer then holds the page.
        Game.waitFor("the hint panel", 15, () -> Game.state() == 10 && !(Boolean) Game.get("GameView", "showDialog"));
        assertEquals(lines, ((String[]) Game.get("GameView", "dialogLines")).length);
        assertEquals("the first page", 0, Game.timer());
    }

    @Test
    public void levelsOneAndTwoOpenTheirHintPanel() throws Exception {
        Game.pick(0);
        // Level 1's panel has 9 lines over pages 0 to 4. Left on page 0 stays there, and right
        // stops at page 4.
        waitForHint(9);
        Game.press(Game.KEY_LEFT);
        assertEquals("no page before the first", 0, Game.timer());
        for (int i = 0; i < 5; i++) {
            Game.press(Game.KEY_RIGHT);
        }
        assertEquals("the last of five pages", 4, Game.timer());
        Game.press(Game.KEY_LEFT);
        assertEquals(3, Game.timer());
        // Key 5 closes the panel and play continues.
        Game.press(53);
        Game.waitFor("play", 5, () -> Game.state() == 7);
        int x = Game.x();
        Game.hold(Game.KEY_RIGHT);
        Game.frames(4);
        Game.release(Game.KEY_RIGHT);
        assertTrue("play goes on", Game.x() > x);

        Game.place(2300, FLOOR);
        Game.hold(Game.KEY_RIGHT);
        Game.waitFor("the end point", 5, () -> Game.state() == 15);
        Game.release(Game.KEY_RIGHT);
        // Level 2's panel has 5 lines, and fire closes it.
        waitForHint(5);
        Game.press(Game.KEY_FIRE);
        Game.waitFor("level 2", 5, () -> Game.state() == 7);

        // pick(2) is level 3, which opens with no panel.
        Game.pick(2);
        Game.waitFor("level 3", 15, () -> Game.state() == 7 && Game.kind() == 9);
        Game.frames(3);
        assertEquals("no panel", 7, Game.state());
    }
}
