/*
 * Runs the game MIDlet in a headless MicroEmulator and gives the tests three tools: key events
 * through the emulator's display, reads and writes of any field by reflection on classes from the
 * MIDlet's own loader, and polling waits with timeouts. A field target is either an object or a
 * class name, and a class name means a static field. The higher helpers build on these: manager()
 * follows GameView.instance.gameState, player() takes its player, and toMainMenu, pick, play and
 * untilPlay walk the menus into a running level. All timing is done with sleeps, so frames(n)
 * assumes the game's usual 100 ms frame.
 */
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator (headless), presses keys and reads or sets
 * the game's fields by reflection, since its classes live in MicroEmulator's class loader.
 */
public final class Game {
    /**
     * Key codes as the emulator's display receives them. The tests send the number keys as their
     * raw MIDP codes, 49 to 56.
     */
    static final int KEY_UP = -1;
    static final int KEY_DOWN = -2;
    static final int KEY_LEFT = -3;
    static final int KEY_RIGHT = -4;
    static final int KEY_FIRE = -5;
    static final int KEY_SOFT_LEFT = -6;
    static final int KEY_SOFT_RIGHT = -7;
    static final int KEY_MENU = -11;
    /**
     * Set once start() sees a current MIDlet. cls uses its class loader, and ExitTest compares
     * against it to notice the MIDlet ending.
     */
    static Object midlet;

    private Game() {
    }

    /** Starts the MIDlet once per test JVM. */
    static synchronized void start() throws Exception {
        // One emulator per JVM: every test class shares the same running game, including its saved
        // progress and unlocked phase.
        if (midlet != null) {
            return;
        }
        Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes", "GameMIDlet"});
        long end = System.currentTimeMillis() + 30000;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /** Starts the MIDlet and waits for the main menu. */
    static void startAtMenu() throws Exception {
        start();
        waitFor("main menu", 20, () -> state() == 2);
    }

    static Class<?> cls(String name) throws Exception {
        // The game's classes must come from the MIDlet's loader. The same name loaded from the
        // test loader would be a separate class with its own statics.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    private static Field field(Object target, String name) throws Exception {
        // A String target is looked up as a class name, then the search walks up the superclasses,
        // so inherited private fields are found too.
        Class<?> c = target instanceof String ? cls((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of an object, or a static field when target is a class name. */
    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof String ? null : target);
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        // Field.set only unboxes and widens, so the value must fit the field's type exactly; this
        // is why callers pass (byte) 5 or (short) 1.
        field(target, name).set(target instanceof String ? null : target, value);
    }

    static int state() throws Exception {
        return num("GameView", "currentState");
    }

    static int timer() throws Exception {
        return num("GameView", "stateTimer");
    }

    static Object manager() throws Exception {
        return get(get("GameView", "instance"), "gameState");
    }

    static Object player() throws Exception {
        return get(manager(), "player");
    }

    /** Presses and releases a key; MicroEmulator hands key events on in its own thread. */
    static void press(int key) throws Exception {
        hold(key);
        release(key);
    }

    static void hold(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(60);
    }

    static void release(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(60);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits until the check holds, failing after the given seconds. */
    static void waitFor(String what, int seconds, Check check) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The check runs before the deadline test, so a check that already holds returns at once;
        // otherwise it is polled every 20 ms.
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** From any screen: the main menu with its marker on the first item. */
    static void toMainMenu() throws Exception {
        if (state() != 2) {
            // setState is static and takes a byte, so it is invoked with a null receiver; pressing
            // up afterwards moves the menu cursor back to entry 0.
            cls("GameView").getMethod("setState", byte.class).invoke(null, (byte) 2);
        }
        while (timer() != 0) {
            press(KEY_UP);
        }
    }

    /** 开始游戏, then the given level (0 to 4) from the level list, until play begins. */
    static void play(int level) throws Exception {
        pick(level);
        untilPlay("play");
        frames(3);
    }

    /** 开始游戏, then picks the given level (0 to 4) from the level list, unlocking it. */
    static void pick(int level) throws Exception {
        toMainMenu();
        press(KEY_FIRE);
        waitFor("the level list", 5, () -> state() == 22);
        // Raising phase unlocks the level in the list. A higher phase is never lowered here.
        if (num(manager(), "phase") < level) {
            set(manager(), "phase", (byte) level);
        }
        for (int i = 0; i < level; i++) {
            press(KEY_DOWN);
        }
        press(KEY_FIRE);
    }

    /** Waits for play, closing the hint panel that levels 1 and 2 open first. */
    static void untilPlay(String what) throws Exception {
        // && binds tighter than ||, so this waits for play with the player standing, or for state
        // 10, the hint panel.
        waitFor(what, 15, () -> state() == 7 && num(player(), "kind") == 9 || state() == 10);
        frames(1);
        if (state() == 10) {
            waitFor("the hint", 3, () -> !(Boolean) get("GameView", "showDialog"));
            press(KEY_FIRE);
            waitFor(what, 5, () -> state() == 7 && num(player(), "kind") == 9);
        }
    }

    /** Puts the player at (x, y) and lets it settle. */
    static void place(int x, int y) throws Exception {
        set(player(), "posX", x);
        set(player(), "posY", y);
        set("Stage", "camX", Math.max(0, x - 45));
        frames(4);
    }

    /** The player's current life. */
    static int life() throws Exception {
        return num(player(), "life");
    }

    static int kind() throws Exception {
        return num(player(), "kind");
    }

    static int x() throws Exception {
        return num(player(), "posX");
    }

    static int y() throws Exception {
        return num(player(), "posY");
    }

    static short[][] items() throws Exception {
        // Item rows as the tests use them: column 0 is x, column 1 is y, column 3 is a state.
        // playThrough compares column 2 with 8 to find the platforms it moves.
        return (short[][]) get("Stage", "roleData");
    }

    /** Lets the game run for the given number of frames. */
    static void frames(int count) throws Exception {
        // 100 ms per frame plus 50 ms of margin, so frames(4) sleeps 450 ms. playThrough restores
        // frameDelay to 100, the pace this assumes.
        Thread.sleep(100L * count + 50);
    }
}
