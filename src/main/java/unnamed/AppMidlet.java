/*
 * Entry point that stores itself and one DebugCanvas in static fields and shows that canvas. It
 * then passes the lifecycle calls on to the canvas: start on startApp, a pause request on
 * pauseApp, and stop-and-join on destroyApp.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class AppMidlet extends MIDlet {
    private static AppMidlet instance;
    private static DebugCanvas currentScreen;

    public AppMidlet(DebugCanvas s) {
        instance = this;
        currentScreen = s;
        Display.getDisplay(this).setCurrent(s);
    }

    public static AppMidlet getInstance() {
        return instance;
    }

    public static DebugCanvas getScreen() {
        return currentScreen;
    }

    public void startApp() {
        currentScreen.start();
    }

    public void pauseApp() {
        currentScreen.requestPause();
    }

    public void destroyApp(boolean b) {
        currentScreen.stopAndJoin(true);
    }

}
