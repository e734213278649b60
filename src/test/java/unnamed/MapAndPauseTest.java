/*
 * Walks the level map, the pause menu of a round and the high-score table on one MIDlet that is
 * started once for the class. Tests run in name order and build on each other. c_ leaves a best
 * score of 20 for game 9, d_ raises it to 40, and e_ relies on that new best total to get the
 * high-score table. Each test that enters a round returns to the idle map, so the next test starts
 * there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The level map, its book of facts, the pause menu of a game, and the high-score table after a game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapAndPauseTest {
    private static final int INTRO = 1; // map position of slot 9

    @BeforeClass
    public static void toTheMap() throws Exception {
        start("src/test/resources/offline.jad");
        toMainMenu();
        toMap();
    }

    /**
     * Reads the state of the round on show; play() waits for it to reach 1.
     */
    private static int sceneState() throws Exception {
        return ((Integer) get(get(screen, "currentScene"), "state")).intValue();
    }

    /** Enters the intro slot and waits for its round to be in play. */
    private static void play() throws Exception {
        playSlot(INTRO);
        readTextsUntil(20000, new Condition() {
            public boolean holds() throws Exception {
                return sceneState() == 1;
            }
        });
    }

    /**
     * Opens the pause menu (screen 47) and presses DOWN from the top to reach the entry at this
     * index. As the tests use them, entry 0 resumes, 1 asks to end the round, 2 toggles sound, 3
     * shows help and 4 asks to quit.
     */
    private static void pause(int entry) throws Exception {
        press(RIGHT_SOFT);
        waitForMenu(47, 3000);
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    private static void backOnTheMap() throws Exception {
        // Pages the end-of-round texts until the phase is neither 8 nor 7. idleOnMap then waits
        // for phase 5 with no text pending.
        readTextsUntil(30000, new Condition() {
            public boolean holds() throws Exception {
                return phase() != 8 && phase() != 7;
            }
        });
        idleOnMap();
    }

    @Test
    public void a_theMapMovesOverTheSlotsAndRefusesALockedOne() throws Exception {
        // As in playSlot, one DOWN press switches the map to mode 1, where the slots are walked.
        if (((Integer) get(screen, "mode")).intValue() != 1) {
            press(DOWN);
        }
        int slot = ((Integer) get(screen, "selectedSlot")).intValue();
        press(RIGHT);
        // Selection wraps over eight slots, so RIGHT from slot 7 goes to slot 0.
        assertEquals((slot + 1) % 8, ((Integer) get(screen, "selectedSlot")).intValue());
        while (((Integer) get(screen, "selectedSlot")).intValue() != 3) {
            press(RIGHT);
        }
        press(FIRE);
        // A locked slot answers with a pending text and stays in phase 5 instead of starting a
        // round.
        assertTrue("locked text", ((Boolean) get(get(screen, "primaryWorker"), "pending")).booleanValue());
        assertEquals(5, phase());
        idleOnMap();
    }

    @Test
    public void b_thePauseMenuResumesTogglesTheSoundShowsHelpAndQuits() throws Exception {
        play();
        pause(0);
        waitUntil(3000, new Condition() {
            public boolean holds() throws Exception {
                return phase() == 8;
            }
        });
        boolean sound = ((Boolean) get(screen, "audioEnabled")).booleanValue();
        pause(2);
        assertEquals(!sound, ((Boolean) get(screen, "audioEnabled")).booleanValue());
        press(DOWN);
        press(FIRE);
        waitForMenu(50, 3000);
        press(RIGHT_SOFT);
        waitForMenu(47, 3000);
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForMenu(49, 3000);
        press(LEFT_SOFT);
        waitForMenu(6, 10000);
        // Quitting from the pause menu counts one retry for game 9, the intro slot.
        assertEquals(1, ((short[]) get(game("GameScreen"), "retryCounts"))[9]);
        toMap();
    }

    @Test
    public void c_endingTheRoundFromThePauseMenuScoresIt() throws Exception {
        play();
        type("#7687");
        // After #7687 the round's score reads 20. Ending the round from the pause menu, confirmed
        // on screen 48, records that as game 9's best.
        assertEquals(20, ((Integer) get(get(screen, "currentScene"), "score")).intValue());
        pause(1);
        waitForMenu(48, 3000);
        press(LEFT_SOFT);
        backOnTheMap();
        assertEquals(20, ((int[]) get(game("GameScreen"), "bestScores"))[9]);
    }

    @Test
    public void d_aFinishedRoundRevealsAFactInTheBook() throws Exception {
        play();
        type("#7687");
        type("#7687");
        type("#5673");
        backOnTheMap();
        assertEquals(40, ((int[]) get(game("GameScreen"), "bestScores"))[9]);
        press(UP);
        press(FIRE);
        waitForMenu(8, 10000);
        while (((Integer) get(game("GameScreen"), "selectedGame")).intValue() != 9) {
            press(RIGHT);
        }
        assertTrue(text(), text().startsWith("Fact"));
        type("#3228");
        Object facts = get(screen, "secondaryWorker");
        // The fact queue is a ring of five. With writeIndex 1 and readIndex 2 the difference is
        // -1, and (-1 + 5) % 5 gives 4 queued texts.
        int queued = ((Integer) get(facts, "writeIndex")).intValue() - ((Integer) get(facts, "readIndex")).intValue();
        assertEquals(4, (queued + 5) % 5);
        press(RIGHT_SOFT);
        waitForMenu(7, 3000);
        idleOnMap();
    }

    @Test
    public void e_aNewBestTotalShowsTheHighScoreTable() throws Exception {
        press(RIGHT_SOFT);
        waitForMenu(19, 10000);
        // The best total raised by c_ and d_ opens the local table (19). The left soft key pages
        // through it until the main menu shows.
        assertTrue(text(), text().startsWith("1. ACE"));
        pressUntil(LEFT_SOFT, 5000, new Condition() {
            public boolean holds() throws Exception {
                return menu() == 6;
            }
        });
    }
}
