package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Rendering layer for paged menu and text screens. Draws page headers,
 * scrollable item lists with a scroll bar, image pages and plain text pages
 * depending on the cursor style and render role. Also draws the screen
 * background effects, including the sliding transition.
 */
public abstract class PageView extends BattleScreen
{
   public int listHeight;

   private TileMap overlay;
   private int slideOffset;

   private int scrollBarWidth;

   public final void createContent()
   {
      // The label width is measured once here and reused as the scroll bar column width by
      // paintItems, drawState and resolveNames, so it must be set before any of them runs.
      scrollBarWidth = getFont().measure(getEditLabel(), 0,
            getEditLabel().length);

      enter();

      // Any previous overlay is cleared before it is replaced, so calling this again does not keep
      // the old tile map alive.
      if (overlay != null)
      {
         overlay.clear();
         overlay = null;
      }
      overlay = new TileMap();
      overlay.load("/fb", "/fb", null);
      // Starting at the full screen width makes the sliding transition in paintEffect begin at the
      // right edge.
      slideOffset = screenWidth;
   }

   /**
    * Recomputes listHeight, the vertical space left for the item list once the header frame, header
    * lines, info lines and prompt line are taken off. With a 160 pixel screen, line height 12, two
    * header lines and no other flags this is 160 - 30 - 15 - 0 - 2 - 0 = 113.
    */
   public final void updateLayout(CursorState state,
         CursorState previousState)
   {
      int style = state.getRawStyle();

      int headerFrameH = 0;

      if (BitUtil.hasFlags(2048, style))
      {
         Image hd = getFrameImage();
         if (hd != null)
            headerFrameH = 3 + hd.getHeight();
      }

      int labelH = 0;

      char[][] header = state.getHeader();
      if (header != null)
      {
         labelH = (3 + getFont().lineHeight) * header.length;
         if (state.getKind() == 8)
            labelH += getFont().lineHeight;
      }

      // When flag 65536 is set, the label area also holds the secondary worker's text, which
      // drawState paints below the header lines.
      if (BitUtil.hasFlags(65536, style))
         labelH += secondaryWorker.spriteSheet.originY + 3;

      int infoH = 0;

      if (BitUtil.hasFlags(8192, style))
         infoH = textLines.length * (3 + getFont().lineHeight);

      int promptH = 3 + getFont().lineHeight;
      listHeight = screenHeight - labelH - promptH - infoH - 2 - headerFrameH;

      // The scroll state is pushed or popped only when the kind changes, or always for kinds 8 and
      // 13, which seem to rebuild it on every update. Styles 0, 1, 4 and 8 never push, so they are
      // also skipped when popping to keep push and pop balanced.
      if (state.getKind() != previousState.getKind()
            || state.getKind() == 8 || state.getKind() == 13)
      {
         int prevStyle = previousState.getStyle();
         if (prevStyle != 0 && prevStyle != 1 && prevStyle != 4
               && prevStyle != 8)
            pop();

         int style2 = state.getStyle();
         if (style2 != 0 && style2 != 1 && style2 != 4 && style2 != 8)
            push(3 + listHeight, state.getTotalLines(), 3 + getFont().lineHeight,
                  0, false);
      }
   }

   public final void drawState(Graphics g, CursorState state, int renderRole)
   {
      g.setClip(0, 0, screenWidth, screenHeight);

      int st = state.getStyle();
      int raw = state.getRawStyle();

      // Flag 32768 suppresses the background, so the page is drawn over whatever is already on
      // screen.
      if (!BitUtil.hasFlags(32768, raw))
         paintEffect(g, renderRole);

      int y = 1;

      if (BitUtil.hasFlags(2048, raw))
         y = 1 + paintHeader(g, y);

      switch (st)
      {
      case 1:
      case 4:
      case 8:
      case 128:
      {
         char[][] header = state.getHeader();

         if (header != null)
         {
            g.setColor(0);

            // Flag 1024 clears the extra anchor bits 384 that are otherwise passed to the font.
            int a = BitUtil.hasFlags(1024, raw)
                  ? 0 : 384;

            for (int i = 0; i < state.getHeader().length; i++)
            {
               getFont().drawText(g, state.getHeader()[i], 0,
                     state.getHeader()[i].length, screenWidth / 2, y,
                     Graphics.HCENTER | Graphics.TOP | a);
               y += getFont().lineHeight + 3;
            }
         }

         if (BitUtil.hasFlags(65536, raw))
            y += secondaryWorker.spriteSheet.originY + 3;

         if (state.getPages() != null)
            paintItems(g, state, y, listHeight);

         if (BitUtil.hasFlags(8192, raw))
         {
            g.setColor(0);
            y += 3 + listHeight;

            drawLines(g, textLines, 0, textLines.length, getFont(),
                  screenWidth / 2, y, 3,
                  Graphics.HCENTER | Graphics.TOP | 256);
         }

         break;
      }
      case 64:
         if (blinkOn)
         {
            g.setColor(0);

            // The text is centred in the space left below the header, between y and the bottom of
            // the screen.
            int y2 = (screenHeight + y) / 2;
            int ii2 = getCurrent();

            drawLines(g, state.getPages()[0], ii2,
                  ii2 + getStep(), getFont(), screenWidth / 2, y2, 3,
                  Graphics.TOP | Graphics.HCENTER);
         }
         break;
      case 32:
      case 16:
      {
         Image image;

         if (st == 16)
            image = logoImage;
         else
            image = backgroundImage;

         g.setColor(0xFFFFFF);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.drawImage(image, screenWidth / 2, screenHeight / 2,
               Graphics.VCENTER | Graphics.HCENTER);

         if (blinkOn)
         {
            g.setColor(0);

            // The text is raised from the bottom by two line heights for each line of the first
            // page.
            int y2 = screenHeight - state.getPages()[0].length * getFont().lineHeight
                  * 2;
            int ii2 = getCurrent();

            drawLines(g, state.getPages()[0], ii2,
                  ii2 + getStep(), getFont(), screenWidth / 2, y2, 3,
                  Graphics.TOP | Graphics.HCENTER);
         }
         break;
      }
      case 2:
      case 256:
      {
         g.setColor(0);

         char[][] pages = state.getHeader();

         if (pages != null)
         {
            int a = BitUtil.hasFlags(1024, raw)
                  ? 0 : 384;
            int x2;

            // Role 8 adds half a line above and below the header block and moves the text right by
            // half an overlay tile.
            if (renderRole == 8)
               y += getFont().lineHeight >> 1;

            for (int iix = 0; iix < pages.length; iix++)
            {
               int anchor;
               if (renderRole == 8)
               {
                  x2 = screenWidth / 2 + overlay.tileWidth / 2;
                  anchor = Graphics.HCENTER | Graphics.TOP | 128;
               }
               else
               {
                  x2 = screenWidth / 2;
                  anchor = Graphics.HCENTER | Graphics.TOP | a;
               }

               getFont().drawText(g, pages[iix], 0, pages[iix].length,
                     x2, y, anchor);
               y += getFont().lineHeight + 3;
            }

            if (renderRole == 8)
               y += getFont().lineHeight >> 1;
         }

         if (BitUtil.hasFlags(65536, raw))
            y += secondaryWorker.spriteSheet.originY + 3;

         boolean l = !isAtZero();
         boolean r = !isAtMax();

         // At most getStep() lines of the first page are shown, never more than the page holds.
         int ww = state.getPages()[0].length;
         ww = Math.min(ww, getStep());

         int oy = y;
         y += listHeight / 2;

         int ww2 = screenWidth - 2;
         // The scroll bar column is reserved only when the view can scroll in at least one
         // direction.
         if (l || r)
            ww2 -= scrollBarWidth + 3;

         int ii2 = getCurrent();
         int ii2v = ii2 + ww;

         if (renderRole == 8)
         {
            int a = HudPanel.hudSprites.getWidth(0);
            drawLines(g, state.getPages()[0], ii2, ii2v, getFont(),
                  overlay.tileWidth + 1 + a, y, 3,
                  Graphics.VCENTER | Graphics.LEFT);

            HudPanel.hudSprites.paintFrame(g, 0, overlay.tileWidth + 1 + a / 2,
                  screenHeight >> 1, false);
            HudPanel.hudSprites.paintFrame(g, 1, ww2 + 1 - a / 2,
                  screenHeight >> 1, false);
         }
         else
         {
            drawLines(g, state.getPages()[0], ii2, ii2v, getFont(),
                  ww2 / 2 + 1, y, 3,
                  Graphics.VCENTER | Graphics.HCENTER);
         }

         if (renderRole == 13)
         {
            int a = HudPanel.hudSprites.getWidth(0);

            HudPanel.hudSprites.paintFrame(g, 0, 1 + a / 2, screenHeight >> 1,
                  false);
            HudPanel.hudSprites.paintFrame(g, 1, ww2 + 1 - a / 2,
                  screenHeight >> 1, false);
         }

         int outOffset;
         // Flag 16384 passes a zero total to the scroll bar, which then draws only its end labels.
         if (BitUtil.hasFlags(16384, raw))
            outOffset = 0;
         else
            outOffset = getMax();

         // The scroll bar gets the whole item area, as in paintItems; paintScrollBar leaves out
         // one line at the top and one at the bottom for its labels.
         int outRange = listHeight;

         int step = 3;

         paintScrollBar(g, 1 + ww2 + step, oy,
               scrollBarWidth, outRange, l, r, ii2, ww, outOffset);

         break;
      }
      }

      secondaryWorker.render(g);

      paintFooter(g);

      drawTexts(g, currentText, savedText);
   }

   public final void paintEffect(Graphics g, int renderRole)
   {
      g.setClip(0, 0, screenWidth, screenHeight);

      if (renderRole == 5)
      {
         g.setColor(0x551E65);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.drawImage(getIconImage(), screenWidth / 2, screenHeight / 2,
               Graphics.VCENTER | Graphics.HCENTER);
      }
      else if (renderRole == 8)
      {
         if (overlay != null)
            overlay.draw(g, 0, 0);
      }
      else if (renderRole == 9)
      {
         int a[] = { 8, 6, 4 };
         int b[] = { 7, 5, 3 };

         // Chooses one of three frames from the slide position: offsets 1 to screenWidth map to
         // indices 0 to 2, so with a width of 120, offset 120 gives (119 * 3) / 120 = 2. At
         // offset 0 the division rounds -3 / 120 toward zero, so the index is still 0.
         int frm = a[(slideOffset - 1) * a.length / screenWidth];
         int h = sprites.getHeight(frm);
         int ww = 0;
         while (ww < screenHeight)
         {
            sprites.paintFrame(g, frm, slideOffset, ww, false);
            ww += h;
         }

         frm = b[(slideOffset - 1) * b.length / screenWidth];
         h = sprites.getHeight(frm);
         sprites.paintFrame(g, frm, slideOffset, screenHeight - h / 2, false);

         // The slide moves by one overlay tile per frame. Once it passes the left edge it resets
         // and switches to role 8.
         slideOffset -= overlay.tileWidth;

         if (slideOffset < 0)
         {
            slideOffset = screenWidth;
            switchTo(8);
         }
      }
      else if (renderRole == 7)
      {
         paint(g, true, true);
         primaryWorker.render(g);
      }
      else
      {
         paint(g, false, false);
      }
   }

   /**
    * Draws the item list inside the given range of height, scrolled so that the current line stays
    * visible. Style 128 takes its scroll position from the scroller, while the other styles derive
    * it from the extra index.
    */
   public final void paintItems(Graphics g, CursorState state, int offset,
         int range)
   {
      int h = getFont().lineHeight;
      // Counts how many rows fit, allowing for the 3 pixel gap that follows every row but the
      // last. A range of 113 with a line height of 12 gives (113 + 3) / 15 = 7 rows.
      int totalItems = (range + 3) / (h + 3);
      int total = state.getTotalLines();

      int vvw = totalItems * (h + 3) - 3;

      boolean l = false;
      boolean r = false;

      int fill = 0;
      int range1 = 0;
      int off = 0;

      int s = state.getStyle();
      char[][][] pages = state.getPages();
      int yOffset = offset;

      if (s == 128)
      {
         fill = getCurrent();
         range1 = getStep();
         off = getMax();

         int pixelOffset = getProduct();
         yOffset -= pixelOffset;

         l = !isAtZero();
         r = !isAtMax();
      }
      else if (total > totalItems)
      {
         int extra = state.getCurrentLine();
         l = true;
         r = true;

         off = total;
         range1 = totalItems;

         // Scrolling starts only once the current line is past the middle of the range. The offset
         // is limited to (total - range1) rows, so the list never scrolls past its end.
         if ((h + 3) * extra > range / 2)
         {
            fill = Math.min(extra - range1 / 2, total - range1);

            // Adds half the height of the current page, so that a multi-line entry is centred
            // rather than its first line.
            int pixelOffset = (extra - range1 / 2) * (h + 3)
                  + ((pages[state.getCurrentIndex()].length - 1) * (h + 3)) / 2;

            if (pixelOffset < ((total - range1) * (h + 3)))
               yOffset -= pixelOffset;
            else
               yOffset -= ((total - range1) * (h + 3));
         }
      }

      int ww = screenWidth - 2;
      if (l || r)
         ww -= scrollBarWidth + 3;

      int yo;

      // A list that fits is centred vertically, or placed at one third when flag 65536 is set.
      if (!l && !r)
      {
         yo = total * (h + 3) - 3;
         if (BitUtil.hasFlags(65536, state.getRawStyle()))
            yo = (range - yo) / 3;
         else
            yo = (range - yo) / 2;
      }
      else
      {
         yo = (range - vvw) / 2;
      }

      int sy = yOffset + yo;

      // The clip is narrowed to the visible rows. It must be reset after the loop, otherwise the
      // scroll bar and later drawing would be cut off.
      g.clipRect(1, offset + yo, ww, vvw);

      int x = ww / 2 + 1;
      for (int iix = 0; iix < pages.length; iix++)
      {
         boolean b;
         b = s == 8 || s == 4 || s == 1 || s == 128;
         b = b && state.getCurrentIndex() == iix;

         // For style 128 the highlight follows the 1-based highlightRank, not the current page
         // index.
         if (s == 128)
            b = iix == highlightRank - 1;

         int w = 0;
         int hh = 0;

         for (int i = 0; i < pages[iix].length; i++)
            w = Math.max(w, getFont().measure(pages[iix][i], 0,
                  pages[iix][i].length));

         int at = 0;

         if (state.getKind() == 12)
            at = HudPanel.hudSprites.getWidth(28);

         if (b)
         {
            int ww2 = w + 30;
            hh = h;
            int a = sy;
            g.setColor(0x5a4d88);
            for (int i = 0; i < pages[iix].length; i++)
            {
               g.fillRect(x - ww2 / 2 + at / 2, a, ww2, hh);
               a += h;
            }
         }
         g.setColor(0);

         int a = sy;
         for (int i = 0; i < pages[iix].length; i++)
         {
            if (state.getKind() == 12)
            {
               boolean bb = false;

               // In kind 12, a bit in shownFlags for the page index hides that page's icon. Only
               // pages 0 to 31 can be represented this way.
               if ((GameScreen.shownFlags & 1 << iix) != 0)
                  bb = true;

               if (!bb)
                  HudPanel.hudSprites.paintFrame(g, 28, 1 + at / 2,
                        a + h / 2, false);
            }

            getFont().drawText(g, pages[iix][i], 0, pages[iix][i].length,
                  x + at / 2, a,
                  Graphics.HCENTER | Graphics.TOP);
            a += h;
         }

         sy += pages[iix].length * (h + 3);
      }

      g.setClip(0, 0, screenWidth, screenHeight);

      if (BitUtil.hasFlags(16384, state.getRawStyle()))
         off = 0;

      g.setColor(0);
      paintScrollBar(g, ww + 1 + 3, offset, scrollBarWidth, range, l, r,
            fill, range1,
            off);
   }

   public final void paintScrollBar(Graphics g, int x, int y, int w, int h,
         boolean l, boolean r, int fill, int range1,
         int off)
   {
      if (l)
         getFont().drawText(g, getEditLabel(), 0, getEditLabel().length, x, y,
               Graphics.TOP | Graphics.LEFT);
      if (r)
         getFont().drawText(g, getDeleteLabel(), 0, getDeleteLabel().length, x,
               y + h, Graphics.BOTTOM | Graphics.LEFT);

      // With a zero total the thumb is skipped, which also avoids dividing by zero. The thumb
      // spans fill to fill + range1 out of off: with h = 90, fill = 10, range1 = 7 and off = 30,
      // it covers pixels 30 to 51.
      if ((l || r) && off != 0)
      {
         int hh = getFont().lineHeight;
         y += hh;
         h -= 2 * hh;

         g.setColor(0);
         g.fillRect(x, y, w, h);

         g.setColor(0xFFFFFF);

         int top = y + h * fill / off;
         int bot = y + h * (fill + range1) / off;

         g.fillRect(x, top, w, bot - top);
      }
   }

   public final char[][] resolveNames(char[] text, char[][] outList, int style,
         int kind, int index)
   {
      boolean b = BitUtil.hasFlags(4096, style);
      int w;
      // Full width is used when flag 4096 is set or when there is no index. Otherwise the width of
      // the scroll bar column and its gap is subtracted.
      if (b || index == -1)
      {
         w = screenWidth;
         int ww2 = 2;
         w -= ww2;
      }
      else
      {
         w = screenWidth - 2 - 3 - scrollBarWidth;
      }

      int e = 0;

      // Width is reserved for the side icons and tiles that drawState and paintItems draw for
      // kinds 8, 12 and 13.
      if (kind == 8)
         e = 2 * HudPanel.hudSprites.getWidth(0) + overlay.tileWidth;
      else if (kind == 12)
         e = HudPanel.hudSprites.getWidth(28);
      else if (kind == 13)
         e = 2 * HudPanel.hudSprites.getWidth(0);

      w -= e;

      return StringTable.wrapText(getFont(), text, w, outList);
   }

   /**
    * Returns the block height, which is n lines each with gap rr, minus the last gap. If end is
    * not larger than start, nothing is drawn.
    */
   public final static int drawLines(Graphics g, char[][] pages, int start,
         int end, BitmapFont f, int x, int y, int rr, int align)
   {
      if (end > pages.length)
         end = pages.length;

      // the vertical anchor only shifts y; lines are then drawn top-anchored
      int b = align & (Graphics.BOTTOM | Graphics.TOP | Graphics.VCENTER);
      align &= (Graphics.RIGHT | Graphics.HCENTER | Graphics.LEFT);
      int w = f.lineHeight + rr;
      int oo = (end - start) * w - rr;

      if (b == Graphics.BOTTOM)
         y -= oo;
      else if (b == Graphics.VCENTER)
         y -= oo / 2;

      align |= Graphics.TOP;
      for (int iix = start; iix < end; iix++)
      {
         f.drawText(g, pages[iix], 0, pages[iix].length, x, y, align);
         y += w;
      }
      return oo;
   }

   public abstract int paintHeader(Graphics g, int y);

   public abstract void paintFooter(Graphics g);
}
