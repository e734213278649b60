package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font renderer wrapping a {@link Sprite}.
 */
public final class BitmapFont {

    /** Line height in pixels. */
    public int lineHeight = 1;

    /** Fixed advance per glyph when positive. */
    private int fixedAdvance;

    /** Character order matching bitmap frames. */
    private String charset;

    /** Glyph image sheet. */
    private Sprite glyphs;

    /** Extra spacing added to each glyph. */
    private int leftBearing;

    /** Spacing after a non-whitespace glyph. */
    private int rightBearing = 1;

    /** Baseline offset from top, for cursor positioning. */
    private int ascent;

    /** Character exempt from the fixed advance; -1 for none. */
    public int spaceGap;

    /**
     * Loads the font from the "/font" bitmap + data resources.
     */
    public BitmapFont() {
        String path = "/font";
        this.lineHeight = 0;
        // Reference comparison with a literal; the constant path always passes.
        if (path != "") {
            loadFont(path);
        }
    }

    /**
     * Loads the font from bitmap + data resources.
     *
     * <p>Expects two resource files:
     * <ul>
     *   <li>{@code <path>.png} — glyph bitmap sheet</li>
     *   <li>{@code <path>.dat} — glyph frame definitions</li>
     * </ul></p>
     *
     * @param path resource path prefix (e.g. "/font")
     */
    private void loadFont(String path) {
        // Load the font resources
        String dat = path + ".dat";
        String png = path + ".png";

        // Init charset definition
        charset = "!\"#$%&'()+,-.0123456789:;?"+
            "@ABCDEFGHIJKLMNOPQRSTUVWXYZ"+
            "abcdefghijklmnopqrstuvwxyz"+
            "\u00a1\u00a3\u00a9\u00ae\u00bf\u00ab\u00bb\u00ba\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb"+
            "\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc\u00df"+
            "\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6"+
            "\u00f9\u00fa\u00fb\u00fc/"+
            "\u201e\u201c\u20ac_<|>~[\\]^`*\u2566?\u2563\u2190?\u2193\u2191\u2564\u2565??\u2567?";
        leftBearing = 0;

        // Init font
        Image bmp = ResourceLoader.loadImage(png);
        glyphs = new Sprite(GameScreen.instance);
        // If either resource fails, glyph metrics stay unset, lineHeight stays 0 and drawing will
        // still use glyphs.
        if (bmp != null && glyphs.loadData(dat)) {
            glyphs.image = bmp;

            // Calc line height
            int top = glyphs.getFrameY(0, 0);
            // top tracks the smallest top offset and bottom the lowest bottom over all frames, so
            // line height spans every glyph.
            int bottom = top + glyphs.getHeight(0);
            for (int i = 0; i < glyphs.frameCount; i++) {
                int frameY = glyphs.getFrameY(0, i);
                if (frameY < top) {
                    top = frameY;
                }
                int frameBottom = frameY + glyphs.getHeight(i);
                if (frameBottom > bottom) {
                    bottom = frameBottom;
                }
            }

            int whitespace = glyphs.getFrameX(0, 0, false);
            glyphs.shiftOffsets(whitespace, top);

            // Calculate advance for each char
            glyphs.flippable = false;
            for (int i = 0; i < charset.length(); i++) {
                // Results are discarded; each call only selects a frame in the sprite.
                charWidth(charset.charAt(i));
            }

            // Set line height
            lineHeight = bottom - top;
            // Ascent is the bottom of 'A', used for baseline alignment and underline placement.
            ascent = glyphs.getHeight(charset.indexOf('A')) +
                glyphs.getFrameY(0, charset.indexOf('A'));
        }

        // Spacegap
        spaceGap = -1;
    }

    /**
     * Measures the width of a string in pixels.
     *
     * @param chars  character buffer
     * @param offset start index
     * @param count  number of characters
     */
    public final int measure(char []chars, int offset, int count) {
        return layoutText(null, chars, offset, count, 0, 0, 0);
    }

    /**
     * Draws a string at the given position using the current font.
     *
     * @param g      target graphics
     * @param chars  text content
     * @param offset start index in text
     * @param count  number of characters
     * @param px     text X
     * @param py     text Y
     * @param flags  alignment flags (0 = no alignment)
     */
    public final void drawText(Graphics g, char []chars, int offset, int count, int px, int py, int flags) {
        layoutText(g, chars, offset, count, px, py, flags);
    }

    /**
     * Renders a string at the given position with optional alignment.
     *
     * <p>If {@code g} is non-null, glyphs are drawn; otherwise only width is computed
     * (used by {@link #measure}).</p>
     *
     * @param g      target graphics (or null to measure only)
     * @param chars  character buffer
     * @param offset start index
     * @param count  number of characters
     * @param px     text X
     * @param py     text Y
     * @param flags  alignment flags (0 = no alignment, 0x80 = underline)
     */
    private int layoutText(Graphics g, char []chars, int offset, int count, int px, int py, int flags) {
        int rx;

        if (g != null) {
            rx = py;
            // Vertical align
            switch (flags & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) {
                case Graphics.BOTTOM:
                    py = rx - lineHeight;
                    break;
                case Graphics.BASELINE:
                    py = rx - ascent;
                    break;
                default:
                    break;
            }

            rx = px;
            // Align horizontal
            switch (flags & (Graphics.RIGHT | Graphics.HCENTER | Graphics.LEFT)) {
                case Graphics.RIGHT:
                    // Width is measured with the same text and no graphics, e.g. width 40 with
                    // RIGHT at x 100 starts at 60.
                    px = rx - layoutText(null, chars, offset, count, 0, py, Graphics.LEFT);
                    break;
                case Graphics.HCENTER:
                    px = rx - layoutText(null, chars, offset, count, 0, py, Graphics.LEFT) / 2;
                    break;
                default:
                    break;
            }
        }

        // Draw text
        rx = px;
        for (int i = offset; i < offset + count; i++) {
            int next;
            char c = chars[i];
            next = drawChar(g, c, rx, py);
            // With a fixed advance, every character except spaceGap uses it; spaceGap -1 matches
            // no character.
            if (fixedAdvance > 0 && c != spaceGap) {
                next = fixedAdvance;
            }
            rx += next;
        }

        // Underline
        if (g != null && (flags & 0x80) != 0) {
            py += ascent;
            py += 1;
            g.setColor(0xFFFFFF);
            // Underline spans from the aligned start to the final pen position.
            g.fillRect(px, py, rx - px, 2);
            g.setColor(0x46465C);
            g.drawRect(px, py, rx - px, 2);
        }

        // A trailing space keeps its right bearing in the width; otherwise the last glyph's
        // bearing is dropped.
        return count > 0 && (chars[offset+(count-1)] == ' ' || chars[offset+(count-1)] == '\u00A0') ?
            rx - leftBearing : rx - leftBearing - rightBearing;
    }

    /**
     * Draws a single character if {@code g} is non-null and returns its advance in pixels.
     *
     * @param g    target graphics (null = measure only)
     * @param c    character
     * @param x    X position
     * @param y    Y position
     */
    private int drawChar(Graphics g, char c, int x, int y) {
        if (c != ' ' && c != '\u00a0') {
            // Get the current possible glyph
            int index = charset.indexOf(c);
            // Characters missing from the charset or beyond the loaded frames advance by 0 and are
            // not drawn.
            if (index != -1 && index < glyphs.frameCount) {
                // Select
                int next = glyphs.getWidth(index);
                next += leftBearing;

                // Draw
                if (g != null) {
                    glyphs.paintFrame(g, index, x, y, false);
                }
                next += rightBearing;
                return next;
            }
            return 0;
        }
        // Space
        return glyphs.getWidth(0);
    }

    /**
     * Measures the advance width of a single character.
     */
    private int charWidth(char c) {
        return drawChar(null, c, 0, 0);
    }

    /**
     * Returns the line height in pixels.
     */
    public final int getLineHeight() {
        return lineHeight;
    }
}
