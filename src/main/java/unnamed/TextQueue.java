/*
 * Holds up to five dialog messages in a ring buffer and shows them one after another through the
 * inherited dialog box. enqueue and its sprite variants write at writeIndex; update, called each
 * frame, starts the first message once the queue is non-empty, saves the host's two texts and
 * mutes sound, then pages through on key 21 and restores texts and sound after the last message.
 * readIndex equal to writeIndex means the queue is empty. render paints only while the box is
 * visible.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextQueue extends DialogBox {

    // 5 slots for queued messages: a text id, its argument lines and
    // optional images or sprites per slot.
    public int[]      textIds = new int[5];
    public char[][][] textLines = new char[5][][];
    public Image[]    textImages = new Image[5];
    public Sprite[][] textSprites = new Sprite[5][];
    public int[][]    textSpriteFrames = new int[5][];
    /**
     * readIndex is the next slot to show, writeIndex the next slot to fill; both wrap from 4 back
     * to 0.
     */
    public int        readIndex;
    public int        writeIndex;
    /**
     * True while a message is on screen and update is consuming key 21.
     */
    public boolean    pending;
    public char[]     currentText;   // Host texts saved while the queue is shown, restored after
    public char[]     savedText;

    public TextQueue(StateScreen screen) {
        super(screen);
    }

    /**
     * Empties every slot and re-enables sound, but does not restore the saved host texts.
     */
    public final void reset() {
        for (int i = 0; i < 5; i++) {
            textIds[i]      = -1;
            textLines[i]     = null;
            textImages[i]    = null;
            textSprites[i]   = null;
            textSpriteFrames[i] = null;
        }
        writeIndex = readIndex = 0;
        GameScreen.setSoundEnabled(true);
        pending = false;
    }

    /**
     * Only id and lines are set; the slot's image and sprite fields keep what the last dequeue or
     * reset left there, which is null.
     */
    public final void enqueue(int textId, char[][] textLines) {
        textIds[writeIndex]   = textId;
        this.textLines[writeIndex] = textLines;
        writeIndex = (writeIndex == 4) ? 0 : writeIndex + 1;
    }

    // Queue a text with one sprite.
    public final void enqueueSprite(int textId, char[][] lines, Sprite icon, int frame) {
        textIds[writeIndex]      = textId;
        textLines[writeIndex]    = lines;
        textSprites[writeIndex]  = new Sprite[1];
        textSprites[writeIndex][0]  = icon;
        textSpriteFrames[writeIndex]  = new int[1];
        textSpriteFrames[writeIndex][0] = frame;
        writeIndex = (writeIndex == 4) ? 0 : writeIndex + 1;
    }

    // Queue a text with several sprites.
    public final void enqueueSprites(int textId, char[][] lines, Sprite[] icons, int[] frames) {
        textIds[writeIndex]      = textId;
        textLines[writeIndex]    = lines;
        textSprites[writeIndex]  = new Sprite[1];
        textSprites[writeIndex]  = icons;
        textSpriteFrames[writeIndex]  = new int[1];
        textSpriteFrames[writeIndex]  = frames;
        writeIndex = (writeIndex == 4) ? 0 : writeIndex + 1;
    }

    private void dequeue() {
        textIds[readIndex]     = -1;
        textLines[readIndex]   = null;
        textImages[readIndex]   = null;
        textSprites[readIndex]  = null;
        textSpriteFrames[readIndex] = null;
        readIndex = (readIndex == 4) ? 0 : readIndex + 1;
    }

    /**
     * An image takes precedence over sprites, and sprites over plain text; an id of -1 shows only
     * the argument lines. The slot is emptied right after it is handed to the dialog box.
     */
    private void showCurrent() {

        char[] textCharacters = (textIds[readIndex] != -1) ? GameScreen.pageText(textIds[readIndex]) : null;
        if (textImages[readIndex] != null) {
            setTextWithIcon(textCharacters, textLines[readIndex], 3, spriteSheet.originY - 1, host.screenWidth - 6, host.screenHeight * 1 / 2, 1, textImages[readIndex], Graphics.HCENTER | Graphics.VCENTER);
        } else if (textSprites[readIndex] != null) {
            setTextWithItems(textCharacters, textLines[readIndex], 3, spriteSheet.originY - 1, host.screenWidth - 6, host.screenHeight * 1 / 2, 1, textSprites[readIndex], textSpriteFrames[readIndex], Graphics.VCENTER);
        } else {
            setText(textCharacters, textLines[readIndex], 3, spriteSheet.originY - 1, host.screenWidth - 6, host.screenHeight * 1 / 2, 1);
        }
        dequeue();
        pending = true;
        setAlignment(16);
        setHat(GameScreen.mood, GameScreen.currentLevel);
    }

    public final boolean update() {
        if (pending) {
            // Each edge press of key 21 tries to turn the page; once advancePage reports true and
            // the queue is empty, sound and the saved host texts come back and pending clears.
            if (host.isPressedEdge(21)) {
                if (advancePage()) {
                    if (readIndex == writeIndex) {

                        GameScreen.setSoundEnabled(true);
                        pending = false;
                        host.currentText = currentText;
                        host.savedText = savedText;
                        return true;
                    }
                    // Otherwise the next message replaces the current one, and the host label says
                    // More or OK depending on whether it has further pages.
                    showCurrent();
                    if (!isLastPage()) {
                        host.currentText = host.getMoreLabel();
                    } else {
                        host.currentText = host.getOkLabel();
                    }
                } else if (isLastPage()) {
                    host.currentText = host.getOkLabel();
                }
            }
            // Returns true while a message is showing, whether or not a key was pressed, so
            // callers can tell the queue is busy.
            return true;
        }

        if (readIndex != writeIndex) {
            GameScreen.setSoundEnabled(false);
            // Host texts are saved only here, when a run of messages begins, so a chain of
            // messages restores the texts that were there before the first one.
            currentText = host.currentText;
            savedText = host.savedText;
            showCurrent();
            if (isLastPage()) {
                host.currentText = host.getOkLabel();
            } else {
                host.currentText = host.getMoreLabel();
            }
            return true;
        }
        // false means nothing is shown or waiting.
        return false;
    }

    public final boolean render(Graphics g) {
        if (visible) {
            paint(g);
            paintSprites(g);
            return true;
        }
        return false;
    }

}
