/*
 * Runs the game in the emulator through GameDriver. Each test moves to a main-menu item, opens its
 * menu and answers with the left soft key, then checks that the game loop has ended. It also
 * checks that save slots "a" and "b" were written before the game stopped. The more-games test
 * also collects the emulator's messages to see the address handed to the platform.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Leaving the game: Exit from the main menu, and the more-games link, which hands its URL to the platform. */
public class ExitTest {

    /** Waits for the game loop to end, and checks that both save slots are written. */
    private static void assertEnded() throws Exception {
        // The thread is taken up front so that its end can still be checked after the loop exits.
        final Thread loop = (Thread) get(screen, "thread");
        waitUntil(5000, new Condition() {
            public boolean holds() {
                return !loop.isAlive();
            }
        });
        assertFalse(((Boolean) get(screen, "running")).booleanValue());
        // Both slots must exist, which shows the state was saved before the loop stopped.
        assertNotNull("slot a", call(game("PersistentState"), "readRecordStore", "a"));
        assertNotNull("slot b", call(game("PersistentState"), "readRecordStore", "b"));
    }

    @Before
    public void aNewGame() {
        // Cleared so that start creates a fresh screen for each test.
        screen = null;
    }

    @Test
    public void exitAsksThenEndsTheGame() throws Exception {
        start("src/test/resources/offline.jad");
        toMainMenu();
        // Five steps down from the first item reaches the entry that opens menu 24.
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForMenu(24, 3000);
        press(LEFT_SOFT);
        assertEnded();
    }

    @Test
    public void theMoreGamesLinkOpensItsUrlAndEndsTheGame() throws Exception {
        final List<String> messages = new ArrayList<String>();
        // The listener is registered before start so that no message from the run is missed.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        start("src/test/resources/catalog.jad");
        toMainMenu();
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForMenu(16, 3000);
        press(LEFT_SOFT);
        assertEnded();
        // The message may arrive after the loop has already ended, so the test waits for it
        // separately.
        waitUntil(3000, new Condition() {
            public boolean holds() {
                return !messages.isEmpty();
            }
        });
        assertTrue(messages.toString(), messages.get(0).endsWith("http://localhost/games"));
    }
}
