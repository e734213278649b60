package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The basic lobby (mode 1) on an install that registered before: the welcome, rating the game,
 * submitting a new best total and the ranking, against two other players on the stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyBasicTest extends LobbyTest {

    @BeforeClass
    public static void startTheGame() throws Exception {
        // Must come first: game() below needs screen to reach the MIDlet's class loader.
        startOnline(false);
        lobby.register(1L, "ANNA", "");
        // The totals 100 and 20 frame this install's later total. It ranks 2 of 3 in test3 and
        // test4 only if it lies between them.
        lobby.submit(1L, 0, "100", "");
        lobby.register(2L, "BEN", "");
        lobby.submit(2L, 0, "20", "");
        // this install's id (HttpHelper keeps it in a record store) is one the stand-in knows
        lobby.register(7L, "ROSA", "");
        set(game("HttpHelper"), "clientId", 7L);
    }

    /** The nickname check after the sound prompt finds ROSA and welcomes her. */
    @Test
    public void test1Welcome() throws Exception {
        waitForMenu(1, 20000);
        press(DOWN);
        press(FIRE);
        waitForMenu(31, 10000);
        assertEquals("Welcome, ROSA", shown());
        press(LEFT_SOFT);
        waitForMenu(5, 5000);
        // Menu 5 is left with FIRE, as in toMainMenu.
        pressUntil(FIRE, 5000, () -> menu() == 6);
    }

    @Test
    public void test2Rate() throws Exception {
        choose("Online");
        waitForMenu(43, 5000);
        choose("Rate the game");
        waitForMenu(38, 5000);
        choose("4/5");
        waitForMenu(39, 10000);
        // One vote of 4, from this test.
        assertEquals(1, lobby.ratings(4));
        press(LEFT_SOFT);
        waitForMenu(43, 5000);
        press(RIGHT_SOFT);
        waitForMenu(6, 5000);
    }

    /** A round raises the best total; back in the main menu the game asks to submit it and shows the answer. */
    @Test
    public void test3SubmitBestTotal() throws Exception {
        // The code MenuTest shows setting unlockMask to 255.
        type("#6736");
        toMap();
        final Object round = playSlot(0);
        playUntil(60000, "34", () -> (Integer) get(round, "state") == 1);
        type("#4946");
        // Pages through the texts and the star-tier dialog until the round leaves phase 8.
        readTextsUntil(30000, () -> phase() != 8);
        idleOnMap();
        press(RIGHT_SOFT);
        waitForMenu(51, 10000);
        // Menu 51 asks to submit; the left soft key answers, and menu 53 shows the server's reply.
        press(LEFT_SOFT);
        // Read after the round, so it includes its best score; it must lie between 20 and 100 for
        // the expected rank.
        int total = (Integer) call(game("GameScreen"), "sumBestScores");
        waitForMenu(53, 10000);
        assertEquals("ROSA: " + total + " Rank 2 of 3 Best " + total, shown());
        press(LEFT_SOFT);
        waitForMenu(6, 5000);
    }

    /** The ranking lists the three totals, best first, with ROSA's own rank below. */
    @Test
    public void test4Ranking() throws Exception {
        choose("Online");
        waitForMenu(43, 5000);
        choose("Ranking");
        waitForMenu(42, 10000);
        int total = (Integer) call(game("GameScreen"), "sumBestScores");
        assertEquals("1. ANNA : 100 2. ROSA : " + total + " 3. BEN : 20", shown());
        StringBuilder footer = new StringBuilder();
        for (char[] line : (char[][]) get(screen, "textLines")) {
            footer.append(line).append(' ');
        }
        assertEquals("Your rank: 2", footer.toString().trim());
    }
}
