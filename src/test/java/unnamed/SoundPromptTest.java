/*
 * Starts the game, waits for the sound prompt and checks that its first header line changes as it
 * counts down. Left alone, the prompt then reaches menu 5 with sound off and slot b written.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static unnamed.GameDriver.*;

import org.junit.Test;

/** The sound prompt after loading counts down and, left alone, moves on to the title with its setting saved. */
public class SoundPromptTest {

    private static String header() throws Exception {
        char[][] lines = (char[][]) call(get(screen, "current"), "getHeader");
        return new String(lines[0]);
    }

    @Test
    public void theCountdownEndsThePromptOnItsOwn() throws Exception {
        start("src/test/resources/offline.jad");
        waitForMenu(1, 20000);
        assertEquals("Sound on | Sound off | ", text());
        String first = header();
        // Waits just over two seconds so the countdown has time to change its header.
        Thread.sleep(2100);
        assertFalse(first.equals(header()));
        waitForMenu(5, 15000);
        assertFalse(((Boolean) get(screen, "audioEnabled")).booleanValue());
        assertNotNull("slot b saved", call(game("PersistentState"), "readRecordStore", "b"));
    }
}
