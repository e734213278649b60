package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the game the way a user does: the MIDlet runs headless in this JVM (once per JVM), keys
 * go to its canvas, and state is read by reflection, because the game's classes come from
 * MicroEmulator's MIDlet class loader and not from the test's.
 *
 * <p>Keys are MIDP key codes: soft keys -6 (left) and -7 (right), fire -5, up/down/left/right
 * -1/-2/-3/-4, clear -8, and the characters '0'..'9', '*' and '#'.</p>
 */
public final class GameDriver {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** The canvas: a unnamed.GameScreen of the MIDlet class loader. */
    public static Object screen;

    /**
     * Polled by waitUntil, pressUntil and playUntil. It may throw, since most checks read game
     * state by reflection, and an exception ends the wait at once.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet with the given .jad once, and waits for its canvas. */
    public static Object start(String jad) throws Exception {
        return startWith("unnamed.DefaultView", "--propertiesjad", jad);
    }

    /** Starts the MIDlet with MicroEmulator's arguments once (again after stop), and waits for its canvas. */
    public static Object startWith(String... args) throws Exception {
        // Headless.main runs only while screen is null. Tests that share the JVM reuse the running
        // MIDlet, and ignore a later call's arguments until stop clears screen.
        if (screen == null) {
            Headless.main(args);
            // getCurrent stays null until the MIDlet has set its canvas; polls every 20 ms for up
            // to 10 s.
            waitUntil(10000, new Condition() {
                public boolean holds() {
                    return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null;
                }
            });
            screen = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        return screen;
    }

    /**
     * The condition is checked before the deadline, so one that already holds returns at once,
     * even with millis 0. A slow check can overrun the deadline by its own length.
     */
    public static void waitUntil(long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms; phase " + phase() + ", screen " + menu());
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key, holding it over a frame of the game loop. */
    public static void press(int key) throws Exception {
        // The first 110 ms holds the key across a frame of the game loop. The second lets that
        // loop see the release before any next press.
        call(screen, "keyPressed", key);
        Thread.sleep(110);
        call(screen, "keyReleased", key);
        Thread.sleep(110);
    }

    /** Types keypad characters, e.g. a debug code "#6736". */
    public static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // charAt boxes to Character, and Method.invoke widens it to the int parameter, so the
            // key code is the character value, e.g. '0' is 48.
            press(keys.charAt(i));
        }
    }

    /** Presses the key until the condition holds. */
    public static void pressUntil(int key, long millis, Condition c) throws Exception {
        // Checked before each press, so no key is sent if the condition already holds. Each press
        // takes about 220 ms, so 5000 ms allows about 22 presses.
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms; phase " + phase() + ", screen " + menu());
            }
            press(key);
        }
    }

    /** Ends the game as its exit does, and forgets it, so that startWith starts it anew. */
    public static void stop() throws Exception {
        // screen is cleared only after the call returns; if stopAndJoin throws, screen stays set
        // and startWith will not start anew.
        call(screen, "stopAndJoin", Boolean.FALSE);
        screen = null;
    }

    /** The lines of the menu screen on show, each followed by " | ". */
    public static String text() throws Exception {
        StringBuilder b = new StringBuilder();
        // Null page arrays and null entries are skipped, so a page with nothing on show gives "".
        char[][][] pages = (char[][][]) call(get(screen, "current"), "getPages");
        for (int i = 0; pages != null && i < pages.length; i++) {
            for (int j = 0; pages[i] != null && j < pages[i].length; j++) {
                b.append(pages[i][j]).append(" | ");
            }
        }
        return b.toString();
    }

    public static int phase() throws Exception {
        return ((Integer) call(screen, "currentState")).intValue();
    }

    /** The id of the menu screen on show (TimedStateMachine.stateId). */
    public static int menu() throws Exception {
        return ((Integer) get(screen, "stateId")).intValue();
    }

    /** Waits for menu screen id in the menu phases (5, 6, 7). */
    public static void waitForMenu(final int id, long millis) throws Exception {
        waitUntil(millis, new Condition() {
            public boolean holds() throws Exception {
                int p = phase();
                return (p == 5 || p == 6 || p == 7) && menu() == id;
            }
        });
        // the first frame after a switch takes no keys
        Thread.sleep(150);
    }

    /** A field of an object, or a static field when target is a Class; found in its superclasses too. */
    public static Object get(Object target, String name) throws Exception {
        // A Class target is always read as a static field, so the fields of a Class object itself
        // cannot be read through this.
        return field(target, name).get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        // Walks up from the runtime class, and the first declaration of the name wins, so a
        // subclass field hides a superclass one.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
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

    /** Calls a method with int, boolean or object arguments, found in the class or its superclasses. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        // Matches on name and argument count only and takes the first match. Overloads with the
        // same count come in getDeclaredMethods order, which has no fixed order. invoke unboxes
        // the arguments to the parameter types.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A class of the game, as the MIDlet class loader loaded it. */
    public static Class<?> game(String simpleName) throws Exception {
        // Loads through the MIDlet's loader. The test's own loader would give a separate class
        // whose statics are not the running game's.
        return Class.forName("unnamed." + simpleName, true, screen.getClass().getClassLoader());
    }

    /** From the start: keeps the sound setting the prompt offers and leaves the title for the main menu. */
    public static void toMainMenu() throws Exception {
        // Menu 1 is the sound prompt, where FIRE keeps the offered choice. The title, menu 5, is
        // left by pressing FIRE until the main menu, 6, shows.
        waitForMenu(1, 20000);
        press(FIRE);
        waitForMenu(5, 5000);
        pressUntil(FIRE, 5000, new Condition() {
            public boolean holds() throws Exception {
                return menu() == 6;
            }
        });
    }

    /** From the main menu: Play, then through the map's opening texts until it takes input. */
    public static void toMap() throws Exception {
        press(FIRE);
        waitForMenu(7, 5000);
        idleOnMap();
    }

    /** Advances the map's texts and steps until it waits for the player. */
    public static void idleOnMap() throws Exception {
        // Idle means phase 5, menu 7, the static mapStep at 0 and no text pending. mapStep is read
        // from the game's class, not the test's.
        final Class<?> gs = game("GameScreen");
        readTextsUntil(60000, new Condition() {
            public boolean holds() throws Exception {
                return phase() == 5 && menu() == 7 && ((Integer) get(gs, "mapStep")).intValue() == 0
                        && !((Boolean) get(get(screen, "primaryWorker"), "pending")).booleanValue();
            }
        });
    }

    /**
     * Pages through the texts the game shows, and takes the star-tier dialog of a round (state 4),
     * with the left soft key until the condition holds.
     */
    public static void readTextsUntil(long millis, Condition c) throws Exception {
        playUntil(millis, "", c);
    }

    /**
     * As readTextsUntil, pressing the given game keys in turn while no text waits.
     */
    public static void playUntil(long millis, String keys, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // k advances only when a game key is sent, so the keys keep their turn across text
        // interruptions: "34" sends 3, 4, 3, … Pending text and the state-4 dialog take LEFT_SOFT
        // first. With no keys, it waits 20 ms between checks.
        for (int k = 0; !c.holds(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms; phase " + phase() + ", screen " + menu());
            }
            // currentScene is read only in phase 8; outside it only pending text is answered.
            Object scene = phase() == 8 ? get(screen, "currentScene") : null;
            if (((Boolean) get(get(screen, "primaryWorker"), "pending")).booleanValue()
                    || scene != null && ((Integer) get(scene, "state")).intValue() == 4) {
                press(LEFT_SOFT);
            } else if (keys.length() > 0) {
                press(keys.charAt(k++ % keys.length()));
            } else {
                Thread.sleep(20);
            }
        }
    }

    /** From the idle map: moves to the slot at gameIds position and enters it; waits for play. */
    public static Object playSlot(int position) throws Exception {
        // position must be 0..7. The cursor only moves RIGHT and wraps at 8, so from 6 to 1 takes
        // three presses (7, 0, 1). Any other position never matches and the loop does not end.
        int at = ((Integer) get(screen, "selectedSlot")).intValue();
        // DOWN is pressed once when mode is not 1; the slot steps below assume mode 1.
        if (((Integer) get(screen, "mode")).intValue() != 1) {
            press(DOWN);
        }
        // Counts the cursor locally from the first read and does not read it again. A press the
        // map ignores leaves the cursor off position.
        for (; at != position; at = (at + 1) % 8) {
            press(RIGHT);
        }
        press(FIRE);
        waitUntil(20000, new Condition() {
            public boolean holds() throws Exception {
                return phase() == 8;
            }
        });
        return get(screen, "currentScene");
    }
}
