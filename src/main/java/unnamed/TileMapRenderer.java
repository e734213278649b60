package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Renders a {@link TileMap} to a MIDP {@link Graphics} context.
 */
public class TileMapRenderer {

    /**
     * Draws the visible tile layer to the given graphics context.
     *
     * @param g   target graphics
     * @param map tile map to render
     * @param scrollX  horizontal scroll offset in pixels
     * @param scrollY  vertical scroll offset in pixels
     */
    public static void drawTileMap(Graphics g, TileMap map, int scrollX, int scrollY) {
        // Active layer
        byte layer = map.tileMap[map.currentScreen];
        // Scrolling moves the grid opposite to the offset.
        int ly = -scrollY;

        // For each tile row
        for (int i = 0; i < map.tileRows; i++) {
            int lx = -scrollX;
            for (int j = 0; j < map.tileColumns; j++) {
                // Tile bytes are masked to 0..255 and map through the frame table to the current
                // animation frame.
                int tile = map.tileMap[map.layerOffsets[layer]+(i*map.tileColumns+j)] & 0xFF;
                short frame = map.activeFrames[tile];
                int x = map.tileOffsetX[frame];
                int y = map.tileOffsetY[frame];
                // Every row and column is drawn even when off screen; clipping is left to
                // Graphics.
                g.drawRegion(map.cachedImage, x, y, map.tileWidth, map.tileHeight,
                    0, lx, ly,
                    Graphics.LEFT | Graphics.TOP);
                lx += map.tileWidth;
            }
            ly += map.tileHeight;
        }
    }

}
