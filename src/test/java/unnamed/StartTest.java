package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The MIDlet starts in MicroEmulator and its game loop runs the loading phase. */
public class StartTest {

    @Test
    public void theGameLoopRunsTheLoadingEvents() throws Exception {
        Headless.main(new String[] {"unnamed.DefaultView", "--propertiesjad", "game.jad"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Object screen = null;
        for (int i = 0; i < 500 && screen == null; i++) {
            Thread.sleep(10);
            screen = Display.getDisplay(midlet).getCurrent();
        }
        // the screen comes from MicroEmulator's MIDlet class loader, so it is reached by reflection
        assertEquals("unnamed.GameScreen", screen.getClass().getName());

        int progress = -4096;
        int phase = 0;
        for (int i = 0; i < 500 && progress <= 0; i++) {
            phase = ((Integer) screen.getClass().getMethod("currentState").invoke(screen)).intValue();
            progress = ((Integer) screen.getClass().getMethod("getProgress").invoke(screen)).intValue();
            Thread.sleep(10);
        }
        assertEquals(1, phase);
        assertTrue("loading events ran", progress > 0);
    }
}
