/*
 * Exercises the main menu and the screens it opens, on one MIDlet brought to the main menu once
 * for the class. The tests run in no fixed order, so the @After step backs out to screen 6 before
 * the next test. Sound settings and best scores changed in one test stay for the others, because
 * state is read and written by reflection on the live game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and the screens it opens, each test starting and ending on the main menu. */
public class MenuTest {

    @BeforeClass
    public static void toTheMainMenu() throws Exception {
        start("src/test/resources/offline.jad");
        toMainMenu();
    }

    @After
    public void backToTheMainMenu() throws Exception {
        // a new best total shows the local high-score table (19), paged with the left soft key
        for (long end = System.currentTimeMillis() + 10000; menu() != 6 && System.currentTimeMillis() < end; ) {
            // Every other screen is left with the right soft key. After ten seconds the loop gives
            // up, and the assertion then reports the screen that would not close.
            press(menu() == 19 ? LEFT_SOFT : RIGHT_SOFT);
        }
        assertEquals(6, menu());
    }

    /** Moves the cursor down the main menu to the entry at index and selects it. */
    private static void open(int index, int screenId) throws Exception {
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
        // Fails after three seconds if the entry opened a different screen.
        waitForMenu(screenId, 3000);
    }

    @Test
    public void theMainMenuOffersTheOfflineEntries() throws Exception {
        assertEquals("Play | Hints | Options | Scores | Instructions | Exit | ", text());
    }

    @Test
    public void hintsListTheirTitlesAndOpenTheirTexts() throws Exception {
        open(1, 12);
        // split drops the empty piece after the final " | ", so 18 pieces means 18 hint titles.
        assertEquals(18, text().split(" \\| ").length);
        press(FIRE);
        waitForMenu(13, 3000);
        String first = text();
        press(RIGHT);
        // RIGHT turns to another page of the hint text.
        assertFalse(first.equals(text()));
        press(RIGHT_SOFT);
        waitForMenu(12, 3000);
    }

    @Test
    public void optionsToggleTheSoundAndResetProgress() throws Exception {
        open(2, 11);
        boolean sound = ((Boolean) get(screen, "audioEnabled")).booleanValue();
        press(FIRE);
        assertEquals(!sound, ((Boolean) get(screen, "audioEnabled")).booleanValue());
        byte[] slotB = (byte[]) call(game("PersistentState"), "readRecordStore", "b");
        // Byte 0 of record store b already holds the new setting, 1 for sound on and 0 for off.
        assertEquals(sound ? 0 : 1, slotB[0]);

        int[] best = (int[]) get(game("GameScreen"), "bestScores");
        // Writes straight into the game's live array, so the reset has a score to clear.
        best[6] = 30;
        press(DOWN);
        press(FIRE);
        waitForMenu(15, 3000);
        // Screen 15 asks to confirm the reset, and the left soft key agrees.
        press(LEFT_SOFT);
        waitForMenu(6, 3000);
        assertEquals(0, ((int[]) get(game("GameScreen"), "bestScores"))[6]);
    }

    @Test
    public void instructionsHaveTwoPagesAndTheAboutPageTheJadValues() throws Exception {
        open(4, 20);
        press(FIRE);
        waitForMenu(21, 3000);
        assertTrue(text().startsWith("Pick a game"));
        press(RIGHT_SOFT);
        waitForMenu(20, 3000);
        press(DOWN);
        press(FIRE);
        waitForMenu(22, 3000);
        press(RIGHT_SOFT);
        waitForMenu(20, 3000);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitForMenu(23, 3000);
        assertEquals("Version 1.0.0 | unnamed | unnamed | ", text());
    }

    @Test
    public void scoresSumUpTheBestOfEachGame() throws Exception {
        int[] best = (int[]) get(game("GameScreen"), "bestScores");
        best[4] = 12;
        best[15] = 30;
        open(3, 18);
        assertTrue(text(), text().contains("Skater:  12 |"));
        // Total 42 is 12 + 30, so this holds only while every other best score is zero when the
        // test runs.
        assertTrue(text(), text().contains("Total 42 |"));
    }

    @Test
    public void keypadCodesToggleTheOverlaysTipsUnlockAndForgetTheNickname() throws Exception {
        type("#7377");
        type("#2006");
        char[][] overlay = (char[][]) get(screen, "debugText");
        // After both codes, slots 0 and 2 of debugText are filled; typing the codes again clears
        // slot 0.
        assertNotNull("FPS", overlay[0]);
        assertNotNull("memory", overlay[2]);
        type("#7377");
        type("#2006");
        // The pause gives the game loop a frame to apply the code before the field is read.
        Thread.sleep(200);
        assertNull(((char[][]) get(screen, "debugText"))[0]);

        type("#6736");
        Thread.sleep(200);
        // 255 sets all eight low bits, one for each of the eight slots the map cycles through.
        assertEquals(255, ((Integer) get(game("GameScreen"), "unlockMask")).intValue());

        Class<?> gameScreen = game("GameScreen");
        type("#8398");
        assertTrue("tips shown", ((Boolean) get(gameScreen, "messageActive")).booleanValue());
        // Each '*' press advances the tips until messageActive turns false.
        pressUntil('*', 10000, new Condition() {
            public boolean holds() throws Exception {
                return !((Boolean) get(game("GameScreen"), "messageActive")).booleanValue();
            }
        });
        assertEquals(18, ((Integer) get(gameScreen, "step")).intValue());

        set(screen, "sessionLabel", "NICK".toCharArray());
        type("#3000");
        Thread.sleep(200);
        assertNull(get(screen, "sessionLabel"));
    }

    /** On a style-2 page the line index steps line by line, forward and back. */
    @Test
    public void styleTwoPagesStepLineByLine() throws Exception {
        // Builds a CursorState without the canvas, with four pages of one line each.
        Object state = game("CursorState").newInstance();
        call(state, "allocateLines", 4);
        for (int i = 0; i < 4; i++) {
            call(state, "setPageLines", i, new char[][] {"x".toCharArray()}, i);
        }
        call(state, "setStyle", 2);
        call(state, "nextPage");
        call(state, "nextPage");
        // Style 2 steps by line: two nextPage calls move from 0 to 2, a third moves to 3, and two
        // previousPage calls go back to 1.
        assertEquals(2, ((Integer) call(state, "getCurrentLine")).intValue());
        call(state, "nextPage");
        call(state, "previousPage");
        call(state, "previousPage");
        assertEquals(1, ((Integer) call(state, "getCurrentLine")).intValue());
    }
}
