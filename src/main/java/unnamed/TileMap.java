/*
 * Builds a tile map from several resources named by the map, tileset and sprite names, in this
 * order: the tileset .dat (tile size, per-tile flags, source offsets, animation table), the .map
 * (sizes, palette, layer bytes, column and row tables), the tileset .png, the .trg (triggers,
 * strings, object records), then the sprite table. Each stage sits in its own try that swallows
 * any Throwable, so a bad resource leaves its fields unset or partly filled and the next stage
 * still runs. The accessors read tileMap through the layer selector at currentScreen and unpack
 * objectData records. update steps activeFrames through frameMap on a timer, and draw hands the
 * map to TileMapRenderer once the image exists.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap extends TileMapRenderer {

    /**
     * Tileset image; draw does nothing while this is null.
     */
    public Image cachedImage;
    /**
     * Index into tileMap whose byte chooses the layer block used by setTile and getCellFlags; load
     * resets it to 0.
     */
    public int currentScreen;
    public int tileWidth;
    public int tileHeight;
    public int viewWidth;
    public int tileCount;
    public int mapColumns;
    public int mapRows;
    /**
     * Set from bit 0 of flags; when false, tileColumns and tileRows are forced to 1.
     */
    public boolean subTiled;
    /**
     * Pixel position of each source tile in the tileset image, i.e. the stored column or row times
     * the tile size.
     */
    public short[] tileOffsetX;
    public short[] tileOffsetY;
    public int screenColumns;
    private int screenRows;
    private int layerCount;
    /**
     * Bit 0 sets subTiled; bits 0x10 and 0x40 decide which optional bytes an object record holds.
     */
    private int flags;
    /**
     * Count of trailing bytes copied from each object record; getObjects pads them with zeros up
     * to four.
     */
    private int frameDataLength;
    public int tileColumns;
    public int tileRows;
    private int[] palette;
    private int mapStyle;
    public int[] layerOffsets = null;
    public byte[] tileMap = null;
    private short[] columnIndex = null;
    private short[] columnData = null;
    private short[] rowIndex;
    public short[] rowData;
    /**
     * Next frame for each frame index, or -1 where the frame stays put; null turns animation off.
     */
    public short[] frameMap;
    private byte[] objectData = null;
    private byte[] tileFlags = null;
    /**
     * Frame currently shown for each tile; starts as the identity, so each tile shows itself.
     */
    public short[] activeFrames = null;
    /**
     * Nine bytes per trigger.
     */
    public byte[] triggers;
    public String[] strings;
    private short triggerCount;
    private short stringCount;
    /**
     * Interval added to the time given to update to schedule the next animation step.
     */
    private short frameDelay;
    /**
     * Time after which update may next advance the animation.
     */
    private long lastTime;
    public ResourceTable sprite;

    public TileMap() {
        frameMap = null;
        triggers = null;
        triggerCount = 0;
        stringCount = 0;
        frameDelay = 0;
        lastTime = 0L;
    }

    /**
     * Stages run in a fixed order and are separated by System.gc calls; missing parts are
     * tolerated because every stage catches its own failure.
     */
    public final void load(String mapName, String tilesetName, String spriteName) {
        tileCount = 0;

        DataInputStream stream;
        int i;
        short value;
        short count;

        try {
            stream = ResourceLoader.openResource(tilesetName + ".dat");

            try {
                tileWidth = stream.readByte();
                tileHeight = stream.readByte();
                tileCount = stream.readShort();
                activeFrames = new short[tileCount];
                tileFlags = new byte[tileCount];

                for (i = 0; i < tileCount; ++i) {
                    activeFrames[i] = (short) i;
                    tileFlags[i] = stream.readByte();
                }

                count = stream.readShort();
                if (count > 0) {
                    tileOffsetX = new short[count];
                    tileOffsetY = new short[count];

                    for (i = 0; i < count; ++i) {
                        // Masking with 255 reads the byte as 0..255; e.g. column 3 with 16-pixel
                        // tiles gives x offset 48.
                        int column = stream.readByte() & 255;
                        tileOffsetX[i] = (short) (column * tileWidth);
                        int row = stream.readByte() & 255;
                        tileOffsetY[i] = (short) (row * tileHeight);
                    }
                }

                // unused block, skipped
                count = stream.readShort();
                if (count > 0) {
                    for (i = 0; i < count; ++i) {
                        stream.readByte();
                    }
                }

                // Cleared first so a tileset without an animation block leaves update inactive.
                frameMap = null;
                count = stream.readShort();
                if (count > 0) {
                    frameMap = new short[count];
                    frameDelay = stream.readShort();

                    for (i = 0; i < count; ++i) {
                        // An entry equal to its own index becomes -1 (no change): frameMap[2]=2
                        // stores -1, while frameMap[2]=3 stores 3.
                        value = (short) (stream.readByte() & 255);
                        frameMap[i] = -1;
                        if (value != i) {
                            frameMap[i] = value;
                        }
                    }
                }
            } finally {
                stream.close();
            }
        } catch (Throwable e) {
        }

        System.gc();

        try {
            stream = ResourceLoader.openResource(mapName + ".map");

            try {
                screenColumns = stream.readShort();
                screenRows = stream.readShort();
                mapColumns = stream.readShort();
                mapRows = stream.readShort();
                layerCount = (short) (stream.readByte() & 255);
                flags = (short) (stream.readByte() & 255);
                frameDataLength = (short) (stream.readByte() & 255);
                tileColumns = (short) (stream.readByte() & 255);
                tileRows = (short) (stream.readByte() & 255);
                // Without sub-tiling each layer is a single cell.
                subTiled = (flags & 1) != 0;
                if (!subTiled) {
                    tileColumns = 1;
                    tileRows = 1;
                }

                mapStyle = (short) (stream.readByte() & 255);
                stream.readByte();
                stream.readByte();
                // Palette size is read as an unsigned byte, so at most 255 colours; the skipped
                // bytes around it are not kept.
                count = (short) (stream.readByte() & 255);
                stream.readByte();
                stream.readByte();
                stream.readByte();
                palette = new int[count];

                for (i = 0; i < count; ++i) {
                    byte red = stream.readByte();
                    byte green = stream.readByte();
                    byte blue = stream.readByte();
                    // Packs the three bytes as 0xRRGGBB; red 0x12, green 0x34, blue 0x56 give
                    // 0x123456.
                    palette[i] = ((red & 255) << 16) + ((green & 255) << 8) + (blue & 255);
                }

                // Pixel width of one layer row, used by centerOffset.
                viewWidth = tileColumns * tileWidth;
                layerOffsets = new int[layerCount];
                int size = screenColumns * screenRows;

                for (i = 0; i < layerCount; ++i) {
                    // Layer blocks follow the screenColumns*screenRows base area, each holding
                    // tileColumns*tileRows bytes. Example: a 10x8 base with 2 layers of 3x2
                    // gives offsets 80 and 86 and a total size of 92.
                    layerOffsets[i] = size;
                    size += tileColumns * tileRows;
                }

                // One array holds the base area followed by every layer block.
                tileMap = new byte[size];

                for (i = 0; i < size; ++i) {
                    tileMap[i] = stream.readByte();
                }

                count = stream.readShort();
                // columnIndex[i] is where column i's entry starts in columnData.
                columnIndex = new short[mapColumns];
                columnData = new short[count];

                for (i = 0; i < count; ++i) {
                    columnData[i] = stream.readShort();
                }

                value = 0;

                // each column entry holds a header and a length-prefixed list of pairs
                for (i = 0; i < mapColumns; ++i) {
                    columnIndex[i] = value;
                    // Entry length is 2 plus twice the low byte of its second short; if
                    // columnData[1] is 3, column 1 starts at 8.
                    value += ((columnData[value + 1] & 255) << 1) + 2;
                }

                count = stream.readShort();
                rowIndex = new short[mapRows];
                rowData = new short[count];

                for (i = 0; i < count; ++i) {
                    rowData[i] = stream.readShort();
                }

                value = 0;

                // each row entry is a 5-short header followed by 5 shorts per item
                for (i = 0; i < mapRows; ++i) {
                    rowIndex[i] = value;
                    // Only the low byte of the first header short counts items; with 2 items the
                    // next row starts 15 shorts later.
                    int entries = rowData[value] & 255;
                    value = (short) (value + 5 + entries * 5);
                }
            } finally {
                if (stream != null) {
                    stream.close();
                }

            }
        } catch (Throwable e) {
        }

        System.gc();

        try {
            cachedImage = ResourceLoader.loadImage(tilesetName + ".png");
        } catch (Throwable e) {
        }

        System.gc();

        try {
            // Reset before the trigger stage so it is 0 even if the .trg resource fails.
            currentScreen = 0;
            stream = ResourceLoader.openResource(mapName + ".trg");

            try {
                triggerCount = stream.readShort();
                triggers = new byte[triggerCount * 9];

                for (i = 0; i < triggerCount * 9; ++i) {
                    triggers[i] = stream.readByte();
                }

                stringCount = stream.readShort();
                strings = new String[stringCount];

                for (i = 0; i < stringCount; ++i) {
                    // readUTF reads a length-prefixed modified UTF-8 string.
                    strings[i] = stream.readUTF();
                }

                count = stream.readShort();
                // A zero or negative count leaves objectData null, which the object accessors
                // treat as no objects.
                if (count > 0) {
                    objectData = new byte[count];

                    for (i = 0; i < count; ++i) {
                        objectData[i] = stream.readByte();
                    }
                } else {
                    objectData = null;
                }
            } finally {
                if (stream != null) {
                    stream.close();
                }

            }
        } catch (Throwable e) {
        }

        System.gc();

        try {
            // Without a sprite name the sprite stage is skipped and sprite is left unchanged.
            if (spriteName == null) {
                return;
            }

            sprite = new ResourceTable(GameScreen.instance);
            // The trigger string count chooses the loader: none uses loadIndex, otherwise the .ani
            // resource is loaded too.
            if (stringCount <= 0) {
                sprite.loadIndex(spriteName + ".png", spriteName + ".dat");
            } else {
                sprite.loadBundleSimple(spriteName + ".png", spriteName + ".dat", spriteName + ".ani");
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Drops the tile, column, object and animation arrays; rowData, rowIndex, strings, palette,
     * cachedImage and sprite are kept. setTile, getCellFlags and the animated update need load
     * again afterwards.
     */
    public final void clear() {
        layerOffsets = null;
        tileMap = null;
        columnIndex = null;
        columnData = null;
        objectData = null;
        tileFlags = null;
        activeFrames = null;
        frameMap = null;
        triggers = null;
    }

    /**
     * Left margin that centres the map in a given width: viewWidth 160 and width 100 give 30; a
     * wider width gives a negative value.
     */
    public final int centerOffset(int width) {
        return (viewWidth - width) / 2;
    }

    /**
     * Example: layerOffsets {80, 86}, tileColumns 3 and tileMap[currentScreen] equal to 1 put cell
     * (2, 1) at 86 + 3 + 2 = 91. Tile numbers above 127 are stored as negative bytes but read back
     * unsigned.
     */
    public final void setTile(int x, int y, int tile) {
        // The byte at currentScreen picks which layer block to use, so the first bytes of tileMap
        // double as a layer selector. Cells within a layer are row-major with tileColumns per row.
        tileMap[layerOffsets[tileMap[currentScreen]] + y * tileColumns + x] = (byte) tile;
    }

    public final int getCellFlags(int x, int y) {
        // Masking makes the stored tile 0..255 before it indexes tileFlags.
        return getTileFlags(tileMap[layerOffsets[tileMap[currentScreen]] + y * tileColumns + x] & 0xFF);
    }

    public final int getTileFlags(int tile) {
        // The flag byte is sign-extended, so a stored 0x80 returns -128.
        return tileFlags[tile];
    }

    public final int getObjectCount(int index) {
        if (objectData == null) {
            return 0;
        } else {
            // The first part of objectData is a table of big-endian 16-bit offsets, two bytes per
            // index; an offset of 0 means the index has no entry.
            int offset = ((objectData[index << 1] & 255) << 8) | (objectData[(index << 1) + 1] & 255);
            if (offset == 0) {
                return 0;
            } else {
                // Count is the big-endian short at the entry's offset; bytes 0x00 0x05 give 5.
                return (short) ((objectData[offset++] & 255) << 8) | (short) (objectData[offset] & 255);
            }
        }
    }

    /**
     * Returns each record unpacked to a fixed 12-byte layout, or null when there is no object data
     * or no entry for the index.
     */
    public final byte[] getObjects(int index) {
        if (objectData == null) {
            return null;
        } else {
            int offset = ((objectData[index << 1] & 255) << 8) | (objectData[(index << 1) + 1] & 255);
            if (offset == 0) {
                return null;
            } else {
                // Record count is the big-endian short stored at the entry's offset.
                int count = (short) ((objectData[offset++] & 255) << 8) | (short) (objectData[offset++] & 255);
                // Twelve bytes per record whatever the stored record size.
                byte[] result = new byte[count * 12];
                int position = 0;

                // each record is expanded to 12 bytes; optional fields depend on the map flags
                for (int record = 0; record < count; ++record) {
                    result[position++] = objectData[offset++];
                    // The second and fourth slots are read only when bit 0x10 is set, and the
                    // sixth only when bit 0x40 is set; otherwise they are 0. With 0x10 set, 0x40
                    // clear and frameDataLength 2, a stored record is 9 bytes.
                    result[position++] = (flags & 16) != 0 ? objectData[offset++] : 0;
                    result[position++] = objectData[offset++];
                    result[position++] = (flags & 16) != 0 ? objectData[offset++] : 0;
                    result[position++] = objectData[offset++];
                    result[position++] = (flags & 64) != 0 ? objectData[offset++] : 0;
                    result[position++] = objectData[offset++];
                    result[position++] = objectData[offset++];

                    int extra;
                    for (extra = 0; extra < frameDataLength; ++extra) {
                        result[position++] = objectData[offset++];
                    }

                    // extra is frameDataLength here; the remaining slots up to four trailing bytes
                    // are zeroed.
                    while (extra++ < 4) {
                        result[position++] = 0;
                    }
                }

                return result;
            }
        }
    }

    /**
     * Once time passes lastTime, the next step is scheduled at time + frameDelay even when animate
     * is false, so a paused map skips steps instead of catching up. Each tile's frame becomes
     * frameMap[frame] unless that is -1; with frameMap {1, 2, 0} tile 0 shows 0, 1, 2, 0. Frame
     * values index frameMap, so they must stay below its length.
     */
    public final void update(long time, boolean animate) {
        short frame;
        if (frameMap != null && lastTime < time) {
            lastTime = time + (long) frameDelay;
            if (animate) {
                for (int i = 0; i < tileCount; ++i) {
                    frame = activeFrames[i];
                    frame = frameMap[frame];
                    if (frame != -1) {
                        activeFrames[i] = frame;
                    }
                }
            }

        }
    }

    public final void draw(Graphics graphics, int x, int y) {
        if (cachedImage != null) {
            // Drawing is done by the renderer, given this map and the x and y position.
            TileMapRenderer.drawTileMap(graphics, this, x, y);
        }

    }
}
