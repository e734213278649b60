/*
 * Drives the full lobby against a lobby server started in this JVM: registering a nickname,
 * listing recommended games, and asking the device to open the lobby page. The three tests share
 * one MIDlet and run in name order, each starting where the last one stopped. test1 ends on the
 * main menu, test2 ends on the online menu, and test3 ends the game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import lobby.LobbyServer;

/** The full lobby (mode 2) on a new install: registering, recommended games and the lobby page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyFullTest extends LobbyTest {

    @BeforeClass
    public static void startTheGame() throws Exception {
        startOnline(true);
        // Takes nickname DPW before the game asks, so the first name typed in test1 is refused as
        // taken.
        lobby.register(1L, "DPW", "X");
    }

    /** No nickname for this install: the offer, an empty and a taken nickname refused, then registered. */
    @Test
    public void test1Register() throws Exception {
        waitForMenu(1, 20000);
        press(DOWN);
        press(FIRE);
        waitForMenu(32, 10000);
        press(LEFT_SOFT);
        waitForMenu(33, 5000);
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        assertEquals("no submit with an empty nickname", 33, menu());
        // Keys 3, 7 and 9 give D, P and W, the first letter on each key. typeInto fails unless
        // each press adds exactly one character.
        typeInto("text", "379");
        press(DOWN);
        typeInto("passwordInput", "23");
        // Presses the left soft key until screen 34 gives way; the server's answer then shows on
        // screen 35.
        leave(LEFT_SOFT, 34);
        waitForMenu(35, 10000);
        assertEquals("Nickname DPW is taken", shown());
        press(LEFT_SOFT);
        waitForMenu(33, 5000);
        // Key 2 appends A, so the name becomes DPWA, which no one holds yet.
        typeInto("text", "2");
        leave(LEFT_SOFT, 33);
        waitForMenu(31, 10000);
        assertEquals("Welcome back, DPWA", shown());
        // The password typed as 2 then 3 reached the server as AD.
        assertEquals("AD", lobby.password("DPWA"));
        press(LEFT_SOFT);
        waitForMenu(5, 5000);
        pressUntil(FIRE, 5000, () -> menu() == 6);
    }

    @Test
    public void test2RecommendedGames() throws Exception {
        choose("Online");
        waitForMenu(43, 5000);
        choose("Recommended games");
        waitForMenu(45, 10000);
        assertEquals("You may like: " + String.join(",", LobbyServer.RECOMMENDED), shown());
        press(RIGHT_SOFT);
        waitForMenu(43, 5000);
    }

    /** The lobby page: the device is asked to open it on the stand-in, and the game ends. */
    @Test
    public void test3LobbyPage() throws Exception {
        final String[] asked = new String[1];
        // Keeps only emulator messages that contain http:, so the slot holds the URL the game
        // asked the device to open.
        Message.addListener((level, title, text, e) -> {
            if (text != null && text.contains("http:")) {
                asked[0] = text;
            }
        });
        choose("Lobby page");
        waitUntil(5000, () -> asked[0] != null);
        String url = asked[0].substring(asked[0].indexOf("http:"));
        assertEquals("http://localhost:" + lobby.port() + "/lobby/unnamed", url);
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<h1>Lobby</h1>"));
        }
        // Opening the lobby page ends the game, so running turns false within five seconds.
        waitUntil(5000, () -> !((Boolean) get(screen, "running")));
    }
}
