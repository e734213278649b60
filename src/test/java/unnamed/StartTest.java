package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

/** The MIDlet starts in MicroEmulator, loads, and reaches the main menu through the first-start prompts. */
public class StartTest {

    @Test
    public void loadsAndReachesTheMainMenu() throws Exception {
        start("src/test/resources/offline.jad");
        assertEquals("unnamed.GameScreen", screen.getClass().getName());
        // This starts below zero so the loop polls until loading reports progress, for up to 500
        // polls of 10 ms, about five seconds.
        int progress = -4096;
        for (int i = 0; i < 500 && progress <= 0; i++) {
            progress = ((Integer) call(screen, "getProgress")).intValue();
            Thread.sleep(10);
        }
        assertTrue("loading events ran", progress > 0);
        toMainMenu();
        // Phase 5 is the main menu.
        assertEquals(5, phase());
    }
}
