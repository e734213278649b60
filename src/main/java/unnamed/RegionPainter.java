package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Adds a helper that draws part of an image with no transform.
 */
public abstract class RegionPainter extends GameEngine {

	// Draws the source region (sx, sy, sw, sh) of the image untransformed at (dx, dy)
	public final void drawTile(Graphics g, Image tex, int sx, int sy, int sw, int sh, int dx, int dy) {
		// Transform 0 draws the region unrotated and unmirrored, anchored at its top-left corner.
		g.drawRegion(tex, sx, sy, sw, sh, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
	}
}
