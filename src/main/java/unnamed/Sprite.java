/*
 * Holds a sprite-sheet image plus per-frame placement data read from a binary resource, and draws
 * single frames or groups of frames through the supplied RegionPainter. Indices below frameCount
 * name single frames; the next groupCount indices name groups, each a list of frame indices drawn
 * at one shared position. loadData, or loadWithImage, must run before any measuring or painting.
 * anchor and shiftOffsets then move every frame's offsets in place. Static helpers read raw
 * resource bytes and can rebuild a PNG image by overwriting the bytes after its palette tag.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    public RegionPainter renderer;

    /**
     * Read as unsigned bytes from the data header. anchor aligns against them, and group width and
     * height start their minimum from them.
     */
    public int originX;
    public int originY;

    public Image image;
    public int frameCount;

    /**
     * Placement of each frame relative to the draw point; anchor and shiftOffsets change these in
     * place.
     */
    public short[] offsetX;
    public short[] offsetY;
    public short[] widths;
    public short[] heights;

    /**
     * Top-left corner of each frame's rectangle inside image.
     */
    public short[] srcX;
    public short[] srcY;
    /**
     * Each entry lists frame indices stored as signed bytes.
     */
    private byte[][] groups;

    private int groupCount;
    /**
     * When false, frames ignore both offsetX and the flip flag horizontally.
     */
    public boolean flippable;
    /**
     * Running total of what shiftOffsets has subtracted from the offsets.
     */
    public int shiftX;
    public int shiftY;

    /**
     * Nothing is loaded yet; flippable starts true and shiftX and shiftY start at 0.
     */
    public Sprite(RegionPainter renderer)
    {
        this.originX = 0;
        this.originY = 0;
        this.image = null;
        this.frameCount = 0;
        this.offsetX = null;
        this.offsetY = null;
        this.widths = null;
        this.heights = null;
        this.srcX = null;
        this.srcY = null;
        this.groups = null;
        this.groupCount = 0;
        this.flippable = true;
        this.renderer = renderer;
    }

    /**
     * For a group, returns the span from the smallest left edge to the largest right edge of its
     * frames that have positive width. minX starts at originX and maxX at 0, so the bounds also
     * include those values. Example: originX 20 with frames at offsetX -5 width 10 and offsetX 3
     * width 30 gives min -5, max 33 and width 38. Indices past all groups give 0.
     */
    public final int getWidth(int index)
    {
        int minX;
        
        if (index >= 0 && index < this.frameCount)
        {
            return this.widths[index];
        }
        
        if (index < this.frameCount + this.groupCount)
        {
            minX = this.originX;
            int maxX = 0;
            int groupIndex = index - this.frameCount;
            for (int i = 0; i < this.groups[groupIndex].length; i++)
            {
                if (this.widths[this.groups[groupIndex][i]] > 0)
                {
                    short start;
                    if ((start = this.offsetX[this.groups[groupIndex][i]]) < minX)
                    {
                        minX = start;
                    }
                    
                    int end;
                    if ((end = start + this.widths[this.groups[groupIndex][i]]) > maxX)
                    {
                        maxX = end;
                    }
                }
            }
            return maxX - minX;
        }
        return 0;
    }

    /**
     * Same bounding computation as getWidth, using offsetY and heights, with minY starting at
     * originY.
     */
    public final int getHeight(int index)
    {
        int minY;
        if (index >= 0 && index < this.frameCount)
        {
            return this.heights[index];
        }
        
        if (index < this.frameCount + this.groupCount)
        {
            minY = this.originY;
            int maxY = 0;
            int groupIndex = index - this.frameCount;
            for (int i = 0; i < this.groups[groupIndex].length; i++)
            {
                if (this.heights[this.groups[groupIndex][i]] > 0)
                {
                    short start;
                    if ((start = this.offsetY[this.groups[groupIndex][i]]) < minY)
                    {
                        minY = start;
                    }
                    
                    int end;
                    if ((end = start + this.heights[this.groups[groupIndex][i]]) > maxY)
                    {
                        maxY = end;
                    }
                }
            }
            return maxY - minY;
        }
        return 0;
    }

    /**
     * The image field is set even when the data read is skipped; returns false for a missing image
     * or a failed data read.
     */
    public final boolean loadWithImage(String imagePath, String dataPath)
    {
        Image image = ResourceLoader.loadImage(imagePath);
        this.image = image;
        if (image != null)
        {
            return this.loadData(dataPath);
        }
        return false;
    }

    public final boolean loadData(String path)
    {
        boolean loaded = false;
        // Big-endian layout: frame count (short), one ignored short, originX and originY as
        // unsigned bytes, six shorts per frame (offsetX, offsetY, width, height, srcX, srcY),
        // group count (short), then for each group an unsigned count byte followed by that many
        // frame-index bytes.
        try
        {
            DataInputStream stream = ResourceLoader.openResource(path);
            try
            {
                this.frameCount = stream.readShort();
                stream.readShort();
                this.originX = stream.readByte() & 0xFF;
                this.originY = stream.readByte() & 0xFF;
                this.offsetX = new short[this.frameCount];
                this.offsetY = new short[this.frameCount];
                this.widths = new short[this.frameCount];
                this.heights = new short[this.frameCount];
                this.srcX = new short[this.frameCount];
                this.srcY = new short[this.frameCount];
                for (int i = 0; i < this.frameCount; i++)
                {
                    this.offsetX[i] = stream.readShort();
                    this.offsetY[i] = stream.readShort();
                    this.widths[i] = stream.readShort();
                    this.heights[i] = stream.readShort();
                    this.srcX[i] = stream.readShort();
                    this.srcY[i] = stream.readShort();
                }
                this.groupCount = stream.readShort();
                this.groups = new byte[this.groupCount][];
                for (int i = 0; i < this.groupCount; i++)
                {
                    int count = stream.readByte() & 0xFF;
                    this.groups[i] = new byte[count];
                    for (int j = 0; j < count; j++)
                    {
                        this.groups[i][j] = stream.readByte();
                    }
                }
                loaded = true;
            }
            finally
            {
                stream.close();
            }
        }
        catch (Throwable e) { }
        return loaded;
    }

    public static Image loadSpriteImage(String basePath, String patchPath)
    {
        Image image = null;
        DataInputStream stream = null;
        byte[] patch = null;
        byte[] base = null;
        try
        {
            base = ResourceLoader.readResourceBytes(basePath);
            try
            {
                int length;
                // The patch resource begins with an int length followed by length + 8 bytes, and
                // all of those bytes are kept.
                patch = new byte[(length = (stream = ResourceLoader.openResource(patchPath)).readInt()) + 8];
                for (int i = 0; i < length + 8; i++)
                {
                    patch[i] = stream.readByte();
                }
            }
            finally
            {
                stream.close();
            }
        }
        catch (Throwable e)
        {
            image = null;
            patch = null;
        }
        // If either read fails, one of the two stays null and the method returns null.
        if (base != null && patch != null)
        {
            image = buildImage(base, patch);
        }
        // Requests a collection so the temporary buffers can be reclaimed.
        System.gc();
        return image;
    }

    public static byte[] readBytes(String path)
    {
        return ResourceLoader.readResourceBytes(path);
    }

    /**
     * Reads the same sized format as the patch in loadSpriteImage: an int length, then length + 8
     * bytes. Any failure returns null.
     */
    public static byte[] readSizedBytes(String path)
    {
        DataInputStream stream = null;
        byte[] data;
        try
        {
            try
            {
                int length;
                data = new byte[(length = (stream = ResourceLoader.openResource(path)).readInt()) + 8];
                for (int i = 0; i < length + 8; i++)
                {
                    data[i] = stream.readByte();
                }
            }
            finally
            {
                if (stream != null)
                {
                    stream.close();
                }
            }
        }
        catch (Throwable e)
        {
            data = null;
        }
        System.gc();
        return data;
    }

    // Overwrites the bytes after the PLTE tag of the PNG in base with patch (from its fifth byte on).
    public static Image buildImage(byte[] base, byte[] patch)
    {
        Image image;
        try
        {
            if (patch != null)
            {
                int length = patch.length;
                int offset = findChunkDataOffset(base);
                // Skips the patch's first four bytes and writes the rest over base, starting just
                // after the tag, which changes base in place. For a length n read by
                // loadSpriteImage, that overwrites n + 4 bytes.
                for (int i = 4; i < length; i++)
                {
                    base[offset++] = patch[i];
                }
            }
            // Bytes that do not decode, or a patch that runs past the end of base, land in the
            // catch and yield null.
            image = Image.createImage(base, 0, base.length);
        }
        catch (Throwable e)
        {
            image = null;
        }
        return image;
    }

    // Returns the offset just past the "PLTE" chunk tag.
    public static int findChunkDataOffset(byte[] data)
    {
        int i;
        // The scan starts at index 0 with no bound. If the tag is absent it runs past the array,
        // and buildImage's catch turns the exception into a null image.
        for (i = 0; data[i] != 'P' || data[i + 1] != 'L' || data[i + 2] != 'T' || data[i + 3] != 'E'; i++) { }
        return i + 4;
    }

    // Moves every frame offset by (-dx, -dy) and records the total shift.
    public final void shiftOffsets(int dx, int dy)
    {
        if (this.offsetX != null)
        {
            for (int i = 0; i < this.offsetX.length; i++)
            {
                // offsetY has the same length as offsetX because loadData allocates both with
                // frameCount.
                this.offsetX[i] = (short)(this.offsetX[i] - dx);
                this.offsetY[i] = (short)(this.offsetY[i] - dy);
            }
            this.shiftX += dx;
            this.shiftY += dy;
        }
    }

    public final void anchor(int anchor)
    {
        if (this.offsetX != null)
        {
            int dx = 0;
            int dy = 0;
            // Horizontally, bit 2 shifts by half of originX; otherwise bit 4 shifts by all of it.
            // Vertically, bits 32 and 64 work the same way. HudPanel's anchor(34) sets bits 2 and
            // 32, so with originX 40 and originY 30 every offset moves by (-20, -15).
            if ((anchor & 2) != 0)
            {
                dx = this.originX / 2;
            }
            else if ((anchor & 4) != 0)
            {
                dx = this.originX;
            }
            if ((anchor & 32) != 0)
            {
                dy = this.originY / 2;
            }
            else if ((anchor & 64) != 0)
            {
                dy = this.originY;
            }
            this.shiftOffsets(dx, dy);
        }
    }

    /**
     * For a group, returns the leftmost x among its frames as placed by applyXFlip.
     */
    public final int getFrameX(int x, int index, boolean flip)
    {
        int groupIndex;
        if (index >= 0 && index < this.frameCount)
        {
            return applyXFlip(x, index, flip);
        }
        if (index < this.frameCount + this.groupCount)
        {
            groupIndex = index - this.frameCount;
            int minX = applyXFlip(x, this.groups[groupIndex][0], flip);
            for (int i = 1; i < this.groups[groupIndex].length; i++)
            {
                int x1 = applyXFlip(x, this.groups[groupIndex][i], flip);
                if (minX > x1)
                {
                    minX = x1;
                }
            }
            return minX;
        }
        return 0;
    }

    private int applyXFlip(int x, int index, boolean flip)
    {
        if (this.flippable)
        {
            if (flip)
            {
                // Mirrors the frame about x: offsetX 5 and width 10 at x 100 cover 105..115
                // unflipped and 85..95 flipped.
                return x - this.offsetX[index] - this.widths[index];
            }
            return x + this.offsetX[index];
        }
        // A non-flippable sprite draws every frame with its left edge at x.
        return x;
    }

    /**
     * Vertical counterpart of getFrameX, without flipping: a group returns its topmost frame y.
     */
    public final int getFrameY(int y, int index)
    {
        int groupIndex;
        if (index >= 0 && index < this.frameCount)
        {
            return this.frameY(y, index);
        }
        if (index < this.frameCount + this.groupCount)
        {
            groupIndex = index - this.frameCount;
            int minY = this.frameY(y, this.groups[groupIndex][0]);
            for (int i = 1; i < this.groups[groupIndex].length; i++)
            {
                int y1 = this.frameY(y, this.groups[groupIndex][i]);
                if (minY > y1)
                {
                    minY = y1;
                }
            }
            return minY;
        }
        return 0;
    }

    private int frameY(int y, int index)
    {
        return y + this.offsetY[index];
    }

    public final void paintFrame(Graphics graphics, int index, int x, int y, boolean flip)
    {
        int groupIndex;

        if (index >= 0 && index < this.frameCount)
        {
            this.paintOne(graphics, index, x, y, flip);
            return;
        }
        if (index < this.frameCount + this.groupCount)
        {
            groupIndex = index - this.frameCount;
            // Every member is drawn at the same x and y and takes its place in the group through
            // its own offsets.
            for (int i = 0; i < this.groups[groupIndex].length; i++)
            {
                this.paintOne(graphics, this.groups[groupIndex][i], x, y, flip);
            }
        }
    }

    private void paintOne(Graphics graphics, int index, int x, int y, boolean flip)
    {
        // Group bytes of 128 or more read as negative indices and are skipped here.
        if (index < 0)
        {
            return;
        }
        short sx = this.srcX[index];
        short sy = this.srcY[index];
        short w = this.widths[index];
        short h = this.heights[index];
        // index is a single frame here, so getFrameX and getFrameY take their single-frame branch.
        int dx = this.getFrameX(x, index, flip);
        int dy = this.getFrameY(y, index);
        this.renderer.drawTile(graphics, this.image, sx, sy, w, h, dx, dy);
    }

    /**
     * Positions the frame by its own size and ignores offsets, flipping and groups. The anchor
     * bits mean something different here than in anchor(): 2 centres both ways, 4 moves up by the
     * height, 8 moves left by the width, 16 moves left by half the width, and set bits add up. A
     * 20 by 10 frame at (50, 50) with bit 2 draws at (40, 45).
     */
    public final void paintAnchored(Graphics graphics, int index, int x, int y, int anchor)
    {
        if (index >= 0 && index < this.frameCount)
        {
            short sx = this.srcX[index];
            short sy = this.srcY[index];
            short w = this.widths[index];
            short h = this.heights[index];
            int dx = x;
            int dy = y;
            if ((anchor & 2) != 0)
            {
                dx -= w >> 1;
                dy -= h >> 1;
            }
            if ((anchor & 4) != 0)
            {
                dy -= h;
            }
            if ((anchor & 8) != 0)
            {
                dx -= w;
            }
            if ((anchor & 16) != 0)
            {
                dx -= w >> 1;
            }
            this.renderer.drawTile(graphics, this.image, sx, sy, w, h, dx, dy);
            return;
        }
    }

    /**
     * Returns the stored array itself, so changing it alters later painting and measuring. Single
     * frames and out-of-range indices give null.
     */
    public final byte[] getGroup(int index)
    {
        if (index >= this.frameCount && index < this.frameCount + this.groupCount)
        {
            return this.groups[index - this.frameCount];
        }
        return null;
    }
}
