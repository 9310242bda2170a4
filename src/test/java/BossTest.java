/*
 * Drives level 5 of the running game and checks the boss: how it moves and hurts on contact, how
 * an apple or a stomp takes its points, and how its last point ends the game. The boss is always
 * the first entry of the manager's enemies array, and column 5 of its enemyData row holds its
 * points. Each test re-enters level 5 with Game.play(4), so none of them relies on another's
 * leftovers, but all of them share one emulator and its saved progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level 5 through the real MIDlet: the boss fight and the game's end. */
public class BossTest {
    /**
     * Feet y of the player on the arena floor, so stomp drops the player from y 180.
     */
    static final int ARENA = 220;

    @BeforeClass
    public static void start() throws Exception {
        Game.startAtMenu();
    }

    static Object boss() throws Exception {
        return ((Object[]) Game.get(Game.manager(), "enemies"))[0];
    }

    static Vector<?> apples() throws Exception {
        return (Vector<?>) Game.get(Game.player(), "effects");
    }

    static int bossPoints() throws Exception {
        // The tests read any change in this value as a hit: one apple should leave 8, one stomp 7.
        return ((short[][]) Game.get(Game.manager(), "enemyData"))[0][5];
    }

    /** Drops the player onto the boss's head, again if the moving boss was missed. */
    static void stomp() throws Exception {
        // Tries at most five drops and stops as soon as the points change, so a hit on the first
        // try costs nothing more. If all five miss, the caller's assertion on the points fails.
        int points = bossPoints();
        for (int i = 0; i < 5 && bossPoints() == points; i++) {
            Game.set("Enemy", "stunTimer", 0);
            Game.set(Game.player(), "posX", Game.num(boss(), "posX"));
            Game.set(Game.player(), "posY", ARENA - 40);
            // Eight frames are 850 ms by Game.frames, enough for the 40 px fall to land or to
            // miss.
            Game.frames(8);
        }
    }

    @Test
    public void levelFourLeadsToLevelFiveWhichTheListOffers() throws Exception {
        Game.play(3);
        Game.place(3530, 292);
        Game.hold(Game.KEY_RIGHT);
        Game.waitFor("the end point", 5, () -> Game.state() == 15);
        Game.release(Game.KEY_RIGHT);
        // Finishing level 4 raises phase to 4, and level 5 opens with the player standing on its
        // start ledge.
        Game.waitFor("level 5", 15, () -> Game.state() == 7 && Game.kind() == 9);
        assertEquals(4, Game.num(Game.manager(), "phase"));
        assertEquals("on the start ledge", 124, Game.y());

        Game.toMainMenu();
        Game.press(Game.KEY_FIRE);
        // Five downs ask for a sixth row, but the list cursor, kept in stateTimer, stops at row 4,
        // the last unlocked level.
        for (int i = 0; i < 5; i++) {
            Game.press(Game.KEY_DOWN);
        }
        assertEquals(4, Game.timer());
        Game.press(Game.KEY_FIRE);
        Game.waitFor("play", 15, () -> Game.state() == 7 && Game.kind() == 9);
        assertEquals(10, Game.num(Game.player(), "maxLife"));
    }

    @Test
    public void bossShufflesLungesChargesAndHurts() throws Exception {
        Game.play(4);
        Set<Integer> kinds = new HashSet<>();
        Game.place(250, ARENA);
        long end = System.currentTimeMillis() + 20000;
        // Samples the boss's kind every 20 ms for up to 20 s, and stops early once it has seen
        // kinds 21 and 10 and the player has lost life.
        while (System.currentTimeMillis() < end && !(kinds.contains(21) && kinds.contains(10) && Game.life() < 10)) {
            kinds.add(Game.num(boss(), "kind"));
            Thread.sleep(20);
        }
        assertTrue("shuffles", kinds.contains(21));
        assertTrue("lunges", kinds.contains(10));
        assertTrue("touching it costs a life point", Game.life() < 10);
        int x = Game.num(boss(), "posX");
        assertTrue("stays in its arena", x >= 119 && x <= 525 + 30);

        stomp();
        Game.waitFor("the charge after the stun", 6, () -> Game.num(boss(), "kind") == 13);
    }

    @Test
    public void appleMakesItFlinchWithTwoSparks() throws Exception {
        Game.play(4);
        Game.set("EnemyManager", "apples", (byte) 5);
        // The boss moves fast: throw again if the apple missed it.
        for (int i = 0; i < 5 && Game.num(boss(), "kind") != 11; i++) {
            Game.set("RoleActor", "cooldown", (byte) 0);
            Game.place(Game.num(boss(), "posX") - 60, ARENA);
            Game.set(Game.player(), "active", false);
            Game.press(Game.KEY_FIRE);
            // Wait until the apple is gone, so that a late hit is not read after its sparks end.
            Game.waitFor("the apple", 2, () -> !apples().isEmpty() || Game.num(boss(), "kind") == 11);
            Game.waitFor("the apple to hit or fly off", 5, () -> apples().isEmpty());
        }
        assertEquals("the flinch", 11, Game.num(boss(), "kind"));
        assertEquals("two sparks", 2, ((Vector<?>) Game.get("EnemyManager", "effects")).size());
        assertEquals(8, bossPoints());
    }

    @Test
    public void landingOnItTakesAPointShakesAndDropsTheBlocks() throws Exception {
        Game.play(4);
        int bonus = Game.num("Enemy", "speedBonus");
        stomp();
        assertEquals(7, bossPoints());
        assertEquals("stunned", 17, Game.num(boss(), "kind"));
        assertEquals("faster", bonus + 1, Game.num("Enemy", "speedBonus"));
        Game.waitFor("the shake", 3, () -> Game.num("EnemyManager", "shakeTimer") > 0);
        Game.waitFor("the blocks to fall", 3, () -> Game.items()[0][1] > 100);
        int before = Game.life();
        // Clearing the cooldown lets a block hurt the player even if it was hurt moments before;
        // the player then stands 5 px into block 1.
        Game.set("RoleActor", "cooldown", (byte) 0);
        Game.place(Game.items()[1][0] + 5, ARENA);
        Game.waitFor("a block to hurt", 3, () -> Game.life() < before);
    }

    @Test
    public void lastPointEndsTheGame() throws Exception {
        Game.play(4);
        ((short[][]) Game.get(Game.manager(), "enemyData"))[0][5] = 1;
        stomp();
        Game.waitFor("the boss to fall away", 3, () -> Game.num(boss(), "kind") == 7);
        Game.waitFor("the curtain", 10, () -> Game.state() == 15);
        Game.waitFor("祝喜过关", 10, () -> Game.state() == 18);
        Game.waitFor("the main menu", 10, () -> Game.state() == 2);
    }
}
