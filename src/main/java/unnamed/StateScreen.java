/*
 * Play-phase layer: while screenState is 1, updates and painting go to the subclass's dialog hooks
 * and the soft-key labels. pause saves the labels, stops both stopwatches and pushes phase 7;
 * resume restores them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class StateScreen extends ActionMenu {
    public int screenState;
    public boolean pauseEnabled = true;

    private char[] savedLeftText = null;
    private char[] savedRightText = null;

    public TextQueue primaryWorker;
    public TextQueue secondaryWorker;

    public abstract BitmapFont getFont();

    public abstract char[] getPlayerName();

    public abstract void resetState();

    public abstract void paintDialog(Graphics g);

    public abstract void updateDialog();

    public abstract void onSelect();

    public abstract void onBack();

    public abstract void drawTexts(Graphics g, char[] left, char[] right);

    /**
     * Event 6 runs onSelect, loads page 2 and wraps one of its texts to the screen width. The
     * method always reports success.
     */
    public final boolean handleEvent(int e) {
        switch(e) {
        case 6:
            onSelect();
            loadPage(2);
            StringTable.wrapText(getFont(), getPageText(131291), screenWidth, (char[][]) null);
            break;
        }
        return true;
    }

    public final void updateState() {
        switch(screenState) {
        case 1:
            // Pausing needs pauseEnabled and a fresh press edge on key code 22; the dialog is
            // updated in the same frame either way.
            if(pauseEnabled && isPressedEdge(22)) {
                pause();
            }
            updateDialog();
            break;
        }
    }

    public final void paintState(Graphics g) {
        switch(screenState) {
        case 1:
            paintDialog(g);
            drawTexts(g, currentText, savedText);
            break;
        }
    }

    public final void restart() {
        clearPage(2);
        onBack();
    }
    
    /**
     * Resets stopwatch 0 and enters screen state 1, which blanks the left label and shows the prev
     * label on the right.
     */
    public final void beginPlay() {
        StopWatch.reset(0);
        changeState(1);
    }

    /**
     * Restores the soft-key labels captured by pause, so pause must run before resume or
     * the labels become null.
     */
    public final void resume() {
        currentText = savedLeftText;
        savedText = savedRightText;
        // Stopwatch 1 resumes only while sound is enabled.
        StopWatch.resume(0);
        if(GameScreen.isSoundEnabled()) {
            StopWatch.resume(1);
        }
    }

    private void changeState(int state) {
        screenState = state;
        onStateChanged(screenState);
    }

    private void onStateChanged(int s) {
        switch(s) {
        case 1:
            currentText = null;
            savedText = getPrevLabel();
            break;
        }
    }

    public final void pause() {
        savedLeftText = currentText;
        savedRightText = savedText;
        StopWatch.pause(1);
        StopWatch.pause(0);
        // Pushing phase 7 keeps the play phase below it on the stack; onStateChange then shows
        // screen 47.
        setState(7);
    }

}
