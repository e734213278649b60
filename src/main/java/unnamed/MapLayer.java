/*
 * Wraps a TileMap as a drawable layer: load copies the map's tile size, grid size and screen count
 * into fields, and the cell helpers turn pixel coordinates into grid cells and check them against
 * those fields. load must run before setScreen, updateObjects or updateOffset, which use tileMap
 * without a null check; updateTiles and draw do nothing without a map. viewWidth and viewHeight
 * stay -1 until a subclass sets them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class MapLayer {

    // Draw offset of the map.
    public int offsetX;
    public int offsetY;

    // Tile width and height in pixels.
    public int cellWidth;
    public int cellHeight;
    public int halfCellWidth;   // cellWidth / 2
    public int halfCellHeight;

    public int columns;
    public int rows;
    public int tileCount;
    public int screenIndex;
    public int screenCount;
    public int objectCount;
    public byte[] objects;
    public TileMap tileMap;
    public long mapTime;
    public int viewWidth;
    public int viewHeight;

    public MapLayer() {
        offsetX = offsetY = 0;
        cellWidth = cellHeight = 0;
        halfCellWidth = halfCellHeight = 0;
        columns = rows = 0;
        tileCount = 0;
        screenIndex = -1;
        screenCount = objectCount = 0;
        objects = null;
        tileMap = null;
        mapTime = 0L;
        viewWidth = viewHeight = -1;
    }

    /**
     * Any previous map is cleared first, and screenIndex restarts at 0.
     */
    public final void load(String dataFile, String imageFile, String grid) {
        if (tileMap != null) {
            tileMap.clear();
            tileMap = null;
        }

        tileMap = new TileMap();
        screenIndex = 0;
        tileMap.load(dataFile, imageFile, grid);
        screenCount = tileMap.screenColumns;
        cellWidth = tileMap.tileWidth;
        cellHeight = tileMap.tileHeight;
        halfCellWidth = cellWidth >> 1;
        halfCellHeight = cellHeight >> 1;
        columns = tileMap.tileColumns;
        rows = tileMap.tileRows;
        tileCount = tileMap.tileCount;
    }

    public final void updateTiles(boolean animate) {
        if (tileMap != null) {
            tileMap.update(mapTime, animate);
        }
    }

    public final void draw(Graphics g, int screenX, int screenY) {
        if (tileMap != null) {
            tileMap.draw(g, offsetX + screenX, offsetY + screenY);
        }
    }

    public final void setScreen(int targetScreen) {
        // The upper bound is screenCount itself, not screenCount-1.
        targetScreen = MathUtil.clamp(targetScreen, 0, screenCount);
        screenIndex = targetScreen;
        tileMap.currentScreen = screenIndex;
        // Keeps objects and objectCount in step with the newly selected screen.
        updateObjects();
    }

    public final void updateObjects() {
        objects = tileMap.getObjects(screenIndex);
        objectCount = tileMap.getObjectCount(screenIndex);
    }

    /**
     * Writes outside the grid are ignored.
     */
    public final void setCell(int col, int row, int value) {
        if (col >= 0 && col < columns && row >= 0 && row < rows) {
            tileMap.setTile(col, row, value);
        }
    }

    /**
     * Division truncates toward zero, so x = 35 with 16 px cells gives column 2, and a small
     * negative x such as -5 also lands in column 0.
     */
    public final void setCellAtPixel(int x, int y, int value) {
        if (cellWidth > 0 && cellHeight > 0) {
            setCell(x / cellWidth, y / cellHeight, value);
        }
    }

    /**
     * Returns 0 for any cell outside the grid.
     */
    public final int getCell(int col, int row) {
        int cellValue = 0;
        if (col >= 0 && col < columns && row >= 0 && row < rows) {
            cellValue = tileMap.getCellFlags(col, row);
        }
        return cellValue;
    }

    public final int getCellAtPixel(int x, int y) {
        int value = 0;
        if (cellWidth > 0 && cellHeight > 0) {
            value = getCell(x / cellWidth, y / cellHeight);
        }
        return value;
    }

    /**
     * Returns 0 before a map is loaded, while cellWidth is still 0.
     */
    public final int pixelToColumn(int pixelX) {
        return cellWidth > 0 ? pixelX / cellWidth : 0;
    }

    public final int pixelToRow(int pixelY) {
        return cellHeight > 0 ? pixelY / cellHeight : 0;
    }

    /**
     * Only the horizontal offset follows the view; offsetY is left as it is.
     */
    public final void updateOffset() {
        offsetX = tileMap.centerOffset(viewWidth);
    }

}
