package unnamed;

import static unnamed.GameDriver.*;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import lobby.LobbyServer;

/**
 * What the online lobby tests share: the stand-in lobby server (stubs/) started in this JVM, a
 * .jad that points the game at it, and reading and choosing entries of the menu page on show.
 */
public abstract class LobbyTest {

    static LobbyServer lobby;

    /** Starts the stand-in on a free port, then the MIDlet: mode 1, or mode 2 (full) with PCS-Game-Main. */
    static void startOnline(boolean full) throws Exception {
        // Port 0 lets the server take a free port; port() then gives it for the .jad.
        lobby = new LobbyServer(0);
        // One file per mode, so a basic and a full run do not write the same .jad.
        String jad = "target/lobby-" + (full ? "full" : "basic") + ".jad";
        FileOutputStream out = new FileOutputStream(jad);
        // The lobby lines are appended after offline.jad, whose last line must end with a newline
        // for the first appended attribute to start a line of its own.
        out.write(Files.readAllBytes(Paths.get("src/test/resources/offline.jad")));
        out.write(("PCS-Game-Lobby-URI: http://localhost:" + lobby.port() + "/lobby/\n").getBytes("UTF-8"));
        if (full) {
            out.write("PCS-Game-Main: unnamed\n".getBytes("UTF-8"));
        }
        out.close();
        // start runs the MIDlet only once per JVM; if it is already running, this .jad is not
        // used.
        start(jad);
    }

    /** The text of the page on show, its wrapped lines joined by single spaces. */
    static String shown() throws Exception {
        StringBuilder b = new StringBuilder();
        // Each entry is a list of wrapped lines; whitespace runs collapse below, so line breaks
        // and padding do not affect comparisons.
        for (char[][] entry : (char[][][]) call(get(screen, "current"), "getPages")) {
            for (char[] line : entry) {
                b.append(line).append(' ');
            }
        }
        return b.toString().replaceAll("\\s+", " ").trim();
    }

    /** The text of the entry under the cursor. */
    static String selected() throws Exception {
        Object page = get(screen, "current");
        StringBuilder b = new StringBuilder();
        // Lines of the current entry join with no spaces, unlike shown().
        for (char[] line : ((char[][][]) call(page, "getPages"))[(Integer) call(page, "getCurrentIndex")]) {
            b.append(line);
        }
        return b.toString();
    }

    /** Moves the cursor down to the entry with this text and selects it. */
    static void choose(String entry) throws Exception {
        // Starts from the cursor and moves only down, at most 12 times. If the entry is not
        // reached, FIRE still selects whatever is under the cursor.
        for (int i = 0; i < 12 && !selected().equals(entry); i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Types keypad keys into the name ("text") or password ("passwordInput") field, one letter each. */
    static void typeInto(String field, String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // Length is read before each key, so a key that adds no letter, or more than one,
            // fails at once.
            int length = ((char[]) get(screen, field)).length;
            press(keys.charAt(i));
            if (((char[]) get(screen, field)).length != length + 1) {
                throw new AssertionError("key " + keys.charAt(i) + " not taken");
            }
        }
    }

    /** Presses the key until the page on show is no longer the given one. */
    static void leave(int key, int page) throws Exception {
        pressUntil(key, 3000, () -> menu() != page);
    }
}
