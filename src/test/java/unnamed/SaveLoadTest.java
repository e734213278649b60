/*
 * Runs the game twice in MicroEmulator with file record stores under an emptied home folder. The
 * first run answers the first-start prompts, enters the map and plays slot 1 to its result. The
 * second run, with the same arguments, checks that the sound setting, best score 9 and the unlock
 * mask came back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.io.File;

import org.junit.Test;

/** Progress (slot a) and the sound setting (slot b) survive a restart, with MicroEmulator's file record stores. */
public class SaveLoadTest {
    private static final String[] ARGS = {"--rms", "file", "--id", "saveload",
        "unnamed.DefaultView", "--propertiesjad", "src/test/resources/offline.jad"};

    /**
     * Deletes children before their folder, since File.delete fails on a folder that still has
     * entries; listFiles gives null for a plain or missing file, which ends the recursion.
     */
    private static void delete(File f) {
        File[] inside = f.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        f.delete();
    }

    @Test
    public void progressAndSoundSurviveARestart() throws Exception {
        File home = new File("target/home");
        delete(home);
        // Set before the first start, so both runs share this emptied home and no earlier records
        // leak in.
        System.setProperty("user.home", home.getAbsolutePath());

        startWith(ARGS);
        waitForMenu(1, 20000);
        press(UP);
        press(FIRE);
        waitForMenu(5, 5000);
        press(FIRE);
        waitForMenu(6, 5000);
        toMap();
        playSlot(1);
        readTextsUntil(20000, new Condition() {
            public boolean holds() throws Exception {
                return ((Integer) get(get(screen, "currentScene"), "state")).intValue() == 1;
            }
        });
        type("#7687");
        type("#5673");
        readTextsUntil(30000, new Condition() {
            public boolean holds() throws Exception {
                return phase() != 8;
            }
        });
        idleOnMap();
        stop();

        // Same arguments as the first run, so the emulator reads the stores that run wrote.
        startWith(ARGS);
        waitForMenu(1, 20000);
        assertTrue("sound", ((Boolean) get(screen, "audioEnabled")).booleanValue());
        assertEquals(20, ((int[]) get(game("GameScreen"), "bestScores"))[9]);
        assertEquals(7, ((Integer) get(game("GameScreen"), "unlockMask")).intValue());
    }
}
