/*
 * Plays levels 2 to 4 in the shared emulator: each level end leading to the next, the list
 * offering the unlocked levels, the parachute, moving platforms, hazards, and a walk from spawn to
 * end of each level. Positions are given as tile rows times 24 plus 4, the feet y the game uses.
 * finish and playThrough drive a level to its end, and Game.play reopens a level by raising phase
 * when needed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Levels 2 to 4 through the real MIDlet: each end leading on, the parachute, platforms, hazards. */
public class LevelsTwoToFourTest {
    /**
     * 14 * 24 + 4 = 340, the feet y on level 2's lower ground.
     */
    static final int LOW = 14 * 24 + 4;

    @BeforeClass
    public static void start() throws Exception {
        Game.startAtMenu();
    }

    /** Walks right from x at feet y until the level ends and the next one plays. */
    static void finish(int x, int y, int phase) throws Exception {
        Game.place(x, y);
        Game.hold(Game.KEY_RIGHT);
        Game.waitFor("the end point", 5, () -> Game.state() == 15);
        Game.release(Game.KEY_RIGHT);
        // Each end raises phase to the number of levels finished, before the next level plays.
        assertEquals(phase, Game.num(Game.manager(), "phase"));
        Game.untilPlay("the next level");
    }

    @Test
    public void eachEndLoadsTheNextLevelAndTheListOffersIt() throws Exception {
        Game.play(0);
        finish(2300, 292, 1);
        assertEquals("level 2's start", 100, Game.y());
        finish(3300, 10 * 24 + 4, 2);
        assertEquals("level 3's start", 124, Game.y());
        finish(3530, 124, 3);
        assertEquals("level 4's start", 100, Game.y());

        // Maximum life per level index 0 to 3; the loop below checks levels 2 to 4, at indices 1
        // to 3.
        int[] maxLife = {4, 5, 6, 8};
        for (int level = 1; level <= 3; level++) {
            Game.toMainMenu();
            Game.press(Game.KEY_FIRE);
            // Four downs ask for row 4, but with levels 1 to 4 unlocked the cursor stops at 3;
            // then 3 - level ups move it back to the level wanted.
            for (int i = 0; i < 4; i++) {
                Game.press(Game.KEY_DOWN);
            }
            assertEquals("the saved progress offers levels 1 to 4", 3, Game.timer());
            for (int i = level; i < 3; i++) {
                Game.press(Game.KEY_UP);
            }
            Game.press(Game.KEY_FIRE);
            Game.untilPlay("play");
            assertEquals(maxLife[level], Game.num(Game.player(), "maxLife"));
            assertEquals(maxLife[level], Game.life());
        }
    }

    @Test
    public void parachuteOpensWhileFalling() throws Exception {
        Game.play(1);
        Game.place(400, 100);
        // Placed in the air at (400, 100), the player falls (kind 16); key 2 opens the parachute
        // (kind 37), which sinks at most 20 px in three frames.
        Game.waitFor("falling", 2, () -> Game.kind() == 16);
        Game.press(50);
        Game.waitFor("the parachute", 2, () -> Game.kind() == 37);
        int y = Game.y();
        Game.frames(3);
        assertTrue("drifts down slowly", Game.y() > y && Game.y() <= y + 20);
    }

    @Test
    public void movingPlatformsCarryThePlayer() throws Exception {
        Game.play(1);
        Game.items()[1][1] = 72; // the platform keeps moving while the hint panel is open
        Game.place(355, 60);
        int y = Game.y();
        Game.frames(5);
        assertTrue("rides the falling platform", Game.y() > y + 5);
        // The player's feet stay within 4 px of 8 px above the platform's y.
        assertTrue("stands on it", Math.abs(Game.items()[1][1] - 8 - Game.y()) <= 4);

        // Dropped 8 px above the low ground, the player lands at LOW - 4 on the swinging platform
        // and is carried sideways.
        Game.place(710, LOW - 8);
        Game.waitFor("on the swinging platform", 2, () -> Game.y() == LOW - 4);
        int x = Game.x();
        Game.waitFor("carried along", 3, () -> Game.x() != x);
        assertEquals(LOW - 4, Game.y());

        // x 1660 is under rising platform row 8, which is moved to 30 px above the floor so that a
        // jump (key 2) grabs it (kind 34).
        Game.place(69 * 24 + 4, LOW);
        Game.items()[8][1] = (short) (LOW - 30);
        Game.press(50);
        Game.waitFor("grabbing the rising platform", 2, () -> Game.kind() == 34);
        int top = Game.y();
        Game.waitFor("rising on it", 3, () -> Game.y() < top - 10);
        Game.press(Game.KEY_RIGHT);
        Game.waitFor("letting go", 2, () -> Game.kind() == 35);
    }

    @Test
    public void crusherFallingBlockAndSpikesHurt() throws Exception {
        Game.play(1);
        Game.place(930, LOW);
        // The crusher in row 3 counts as down once its y reaches 24 px above the floor; level 2
        // starts with 5 life, so each hurt below takes one.
        Game.waitFor("the crusher to come down", 5, () -> Game.items()[3][1] >= LOW - 24);
        Game.set("RoleActor", "cooldown", (byte) 0);
        Game.place(1005, LOW);
        Game.waitFor("the crusher to hurt", 3, () -> Game.life() == 4);
        Game.waitFor("the blinking spell to end", 5, () -> Game.num("RoleActor", "cooldown") == 0);
        Game.place(1290, LOW);
        Game.waitFor("the falling block to hurt", 3, () -> Game.life() == 3);
        // The block is 35 px wide and 24 high: standing with the box 29 to 33 px into it hurts.
        Game.place(1380, LOW);
        Game.waitFor("the blinking spell to end", 5, () -> Game.num("RoleActor", "cooldown") == 0 && Game.kind() == 9);
        Game.place(1328, LOW);
        Game.waitFor("the block's far side to hurt", 3, () -> Game.life() == 2);

        Game.play(2);
        // Level 3 starts with 6 life; walking right from x 460 meets the spikes, which hurt (kind
        // 17).
        Game.place(20 * 24 - 20, 124);
        Game.hold(Game.KEY_RIGHT);
        Game.waitFor("the spikes to hurt", 3, () -> Game.life() == 5);
        Game.release(Game.KEY_RIGHT);
        assertEquals(17, Game.kind());
    }

    /**
     * Plays the current level from its spawn, its men put out of the way: walks right, stops at
     * each of the given x to press the given key, and lets go of a swing at its far end once the
     * player is no lower than the given y. A rising platform is waited for by moving it close.
     */
    static void playThrough(int[] stopX, int[] keys, int[] letGoY) throws Exception {
        for (Object man : (Object[]) Game.get(Game.manager(), "enemies")) {
            // Every man gets kind 7, the fallen kind, so none blocks or hurts the walk.
            Game.set(man, "kind", (byte) 7);
        }
        // A frameDelay of 40 instead of 100 speeds the game up; it is set back to 100 when the
        // walk ends.
        Game.set("GameMIDlet", "frameDelay", (short) 40);
        int stop = 0;
        long end = System.currentTimeMillis() + 120000;
        while (Game.state() == 7 && System.currentTimeMillis() < end) {
            if (stop < stopX.length && Game.x() >= stopX[stop]) {
                Game.release(Game.KEY_RIGHT);
                Game.waitFor("standing", 3, () -> Game.kind() == 9);
                for (short[] item : Game.items()) {
                    // Any platform with 8 in column 2 within 24 px of the player is pulled to 10
                    // px above its feet, so the jump below can grab it.
                    if (item[2] == 8 && Math.abs(item[0] - Game.x()) < 24) {
                        item[1] = (short) (Game.y() - 10);
                    }
                }
                Game.press(keys[stop]);
                Game.waitFor("swinging", 3, () -> Game.kind() == 34);
                int y = letGoY[stop];
                // A letGoY of 999 lies below every height in these levels, so the player lets go
                // at the first far end.
                Game.waitFor("the swing's far end", 20, () -> Game.num(Game.player(), "frame2") == 20 && Game.y() <= y);
                Game.press(Game.KEY_RIGHT);
                stop++;
            } else if (Game.kind() == 9) {
                // Right is pressed again only while the player stands, so jumps and swings are not
                // cut short.
                Game.hold(Game.KEY_RIGHT);
            }
            Thread.sleep(20);
        }
        Game.release(Game.KEY_RIGHT);
        Game.set("GameMIDlet", "frameDelay", (short) 100);
    }

    @Test
    public void eachLevelCanBePlayedFromItsSpawnToItsEnd() throws Exception {
        Game.play(1);
        // Level 2 needs a straight jump at x 1656 and a right jump at 2370, level 3 a right jump
        // at 936, and level 4 only walking.
        playThrough(new int[] {1656, 2370}, new int[] {50, 51}, new int[] {230, 999});
        assertEquals(2, Game.num(Game.manager(), "phase"));
        Game.play(2);
        playThrough(new int[] {936}, new int[] {51}, new int[] {999});
        assertEquals(3, Game.num(Game.manager(), "phase"));
        Game.play(3);
        playThrough(new int[0], new int[0], new int[0]);
        assertEquals(4, Game.num(Game.manager(), "phase"));
    }
}
