/*
 * Game canvas that runs full screen, still receives key events, and repaints synchronously through
 * refresh.
 */
package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class FullScreenCanvas extends GameCanvas
{
    public FullScreenCanvas()
    {
        super(false);
        this.setFullScreenMode(true);
    }

    public final void refresh()
    {
        this.repaint();
        this.serviceRepaints();
    }
}
