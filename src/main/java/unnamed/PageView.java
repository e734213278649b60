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
      scrollBarWidth = getFont().measure(getScrollUpLabel(), 0,
            getScrollUpLabel().length);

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
         Image bottomImage = getBottomImage();
         if (bottomImage != null)
            headerFrameH = 3 + bottomImage.getHeight();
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

         int newStyle = state.getStyle();
         if (newStyle != 0 && newStyle != 1 && newStyle != 4 && newStyle != 8)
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
            int extraAnchor = BitUtil.hasFlags(1024, raw)
                  ? 0 : 384;

            for (int i = 0; i < state.getHeader().length; i++)
            {
               getFont().drawText(g, state.getHeader()[i], 0,
                     state.getHeader()[i].length, screenWidth / 2, y,
                     Graphics.HCENTER | Graphics.TOP | extraAnchor);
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
            int textY = (screenHeight + y) / 2;
            int first = getCurrent();

            drawLines(g, state.getPages()[0], first,
                  first + getStep(), getFont(), screenWidth / 2, textY, 3,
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
            int textY = screenHeight - state.getPages()[0].length * getFont().lineHeight
                  * 2;
            int first = getCurrent();

            drawLines(g, state.getPages()[0], first,
                  first + getStep(), getFont(), screenWidth / 2, textY, 3,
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
            int extraAnchor = BitUtil.hasFlags(1024, raw)
                  ? 0 : 384;
            int textX;

            // Role 8 adds half a line above and below the header block and moves the text right by
            // half an overlay tile.
            if (renderRole == 8)
               y += getFont().lineHeight >> 1;

            for (int iix = 0; iix < pages.length; iix++)
            {
               int anchor;
               if (renderRole == 8)
               {
                  textX = screenWidth / 2 + overlay.tileWidth / 2;
                  anchor = Graphics.HCENTER | Graphics.TOP | 128;
               }
               else
               {
                  textX = screenWidth / 2;
                  anchor = Graphics.HCENTER | Graphics.TOP | extraAnchor;
               }

               getFont().drawText(g, pages[iix], 0, pages[iix].length,
                     textX, y, anchor);
               y += getFont().lineHeight + 3;
            }

            if (renderRole == 8)
               y += getFont().lineHeight >> 1;
         }

         if (BitUtil.hasFlags(65536, raw))
            y += secondaryWorker.spriteSheet.originY + 3;

         boolean canScrollUp = !isAtZero();
         boolean canScrollDown = !isAtMax();

         // At most getStep() lines of the first page are shown, never more than the page holds.
         int shown = state.getPages()[0].length;
         shown = Math.min(shown, getStep());

         int top = y;
         y += listHeight / 2;

         int textWidth = screenWidth - 2;
         // The scroll bar column is reserved only when the view can scroll in at least one
         // direction.
         if (canScrollUp || canScrollDown)
            textWidth -= scrollBarWidth + 3;

         int first = getCurrent();
         int last = first + shown;

         if (renderRole == 8)
         {
            int arrowWidth = HudPanel.hudSprites.getWidth(0);
            drawLines(g, state.getPages()[0], first, last, getFont(),
                  overlay.tileWidth + 1 + arrowWidth, y, 3,
                  Graphics.VCENTER | Graphics.LEFT);

            HudPanel.hudSprites.paintFrame(g, 0, overlay.tileWidth + 1 + arrowWidth / 2,
                  screenHeight >> 1, false);
            HudPanel.hudSprites.paintFrame(g, 1, textWidth + 1 - arrowWidth / 2,
                  screenHeight >> 1, false);
         }
         else
         {
            drawLines(g, state.getPages()[0], first, last, getFont(),
                  textWidth / 2 + 1, y, 3,
                  Graphics.VCENTER | Graphics.HCENTER);
         }

         if (renderRole == 13)
         {
            int arrowWidth = HudPanel.hudSprites.getWidth(0);

            HudPanel.hudSprites.paintFrame(g, 0, 1 + arrowWidth / 2, screenHeight >> 1,
                  false);
            HudPanel.hudSprites.paintFrame(g, 1, textWidth + 1 - arrowWidth / 2,
                  screenHeight >> 1, false);
         }

         int total;
         // Flag 16384 passes a zero total to the scroll bar, which then draws only its end labels.
         if (BitUtil.hasFlags(16384, raw))
            total = 0;
         else
            total = getMax();

         // The scroll bar gets the whole item area, as in paintItems; paintScrollBar leaves out
         // one line at the top and one at the bottom for its labels.
         int outRange = listHeight;

         int step = 3;

         paintScrollBar(g, 1 + textWidth + step, top,
               scrollBarWidth, outRange, canScrollUp, canScrollDown, first, shown, total);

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
         g.drawImage(getSplashLogo(), screenWidth / 2, screenHeight / 2,
               Graphics.VCENTER | Graphics.HCENTER);
      }
      else if (renderRole == 8)
      {
         if (overlay != null)
            overlay.draw(g, 0, 0);
      }
      else if (renderRole == 9)
      {
         int tileFrames[] = { 8, 6, 4 };
         int bottomFrames[] = { 7, 5, 3 };

         // Chooses one of three frames from the slide position: offsets 1 to screenWidth map to
         // indices 0 to 2, so with a width of 120, offset 120 gives (119 * 3) / 120 = 2. At
         // offset 0 the division rounds -3 / 120 toward zero, so the index is still 0.
         int frame = tileFrames[(slideOffset - 1) * tileFrames.length / screenWidth];
         int h = sprites.getHeight(frame);
         int tileY = 0;
         while (tileY < screenHeight)
         {
            sprites.paintFrame(g, frame, slideOffset, tileY, false);
            tileY += h;
         }

         frame = bottomFrames[(slideOffset - 1) * bottomFrames.length / screenWidth];
         h = sprites.getHeight(frame);
         sprites.paintFrame(g, frame, slideOffset, screenHeight - h / 2, false);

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
    * it from the line index.
    */
   public final void paintItems(Graphics g, CursorState state, int offset,
         int range)
   {
      int h = getFont().lineHeight;
      // Counts how many rows fit, allowing for the 3 pixel gap that follows every row but the
      // last. A range of 113 with a line height of 12 gives (113 + 3) / 15 = 7 rows.
      int visibleRows = (range + 3) / (h + 3);
      int total = state.getTotalLines();

      int visibleHeight = visibleRows * (h + 3) - 3;

      boolean canScrollUp = false;
      boolean canScrollDown = false;

      int barFirst = 0;
      int barShown = 0;
      int barTotal = 0;

      int style = state.getStyle();
      char[][][] pages = state.getPages();
      int yOffset = offset;

      if (style == 128)
      {
         barFirst = getCurrent();
         barShown = getStep();
         barTotal = getMax();

         int pixelOffset = getProduct();
         yOffset -= pixelOffset;

         canScrollUp = !isAtZero();
         canScrollDown = !isAtMax();
      }
      else if (total > visibleRows)
      {
         int line = state.getCurrentLine();
         canScrollUp = true;
         canScrollDown = true;

         barTotal = total;
         barShown = visibleRows;

         // Scrolling starts only once the current line is past the middle of the range. The offset
         // is limited to (total - barShown) rows, so the list never scrolls past its end.
         if ((h + 3) * line > range / 2)
         {
            barFirst = Math.min(line - barShown / 2, total - barShown);

            // Adds half the height of the current page, so that a multi-line entry is centred
            // rather than its first line.
            int pixelOffset = (line - barShown / 2) * (h + 3)
                  + ((pages[state.getCurrentIndex()].length - 1) * (h + 3)) / 2;

            if (pixelOffset < ((total - barShown) * (h + 3)))
               yOffset -= pixelOffset;
            else
               yOffset -= ((total - barShown) * (h + 3));
         }
      }

      int textWidth = screenWidth - 2;
      if (canScrollUp || canScrollDown)
         textWidth -= scrollBarWidth + 3;

      int topGap;

      // A list that fits is centred vertically, or placed at one third when flag 65536 is set.
      if (!canScrollUp && !canScrollDown)
      {
         topGap = total * (h + 3) - 3;
         if (BitUtil.hasFlags(65536, state.getRawStyle()))
            topGap = (range - topGap) / 3;
         else
            topGap = (range - topGap) / 2;
      }
      else
      {
         topGap = (range - visibleHeight) / 2;
      }

      int rowY = yOffset + topGap;

      // The clip is narrowed to the visible rows. It must be reset after the loop, otherwise the
      // scroll bar and later drawing would be cut off.
      g.clipRect(1, offset + topGap, textWidth, visibleHeight);

      int x = textWidth / 2 + 1;
      for (int iix = 0; iix < pages.length; iix++)
      {
         boolean highlighted;
         highlighted = style == 8 || style == 4 || style == 1 || style == 128;
         highlighted = highlighted && state.getCurrentIndex() == iix;

         // For style 128 the highlight follows the 1-based highlightRank, not the current page
         // index.
         if (style == 128)
            highlighted = iix == highlightRank - 1;

         int entryWidth = 0;
         int highlightHeight = 0;

         for (int i = 0; i < pages[iix].length; i++)
            entryWidth = Math.max(entryWidth, getFont().measure(pages[iix][i], 0,
                  pages[iix][i].length));

         int iconWidth = 0;

         if (state.getKind() == 12)
            iconWidth = HudPanel.hudSprites.getWidth(28);

         if (highlighted)
         {
            int highlightWidth = entryWidth + 30;
            highlightHeight = h;
            int lineY = rowY;
            g.setColor(0x5a4d88);
            for (int i = 0; i < pages[iix].length; i++)
            {
               g.fillRect(x - highlightWidth / 2 + iconWidth / 2, lineY,
                     highlightWidth, highlightHeight);
               lineY += h;
            }
         }
         g.setColor(0);

         int lineY = rowY;
         for (int i = 0; i < pages[iix].length; i++)
         {
            if (state.getKind() == 12)
            {
               boolean hidden = false;

               // In kind 12, a bit in shownFlags for the page index hides that page's icon. Only
               // pages 0 to 31 can be represented this way.
               if ((GameScreen.shownFlags & 1 << iix) != 0)
                  hidden = true;

               if (!hidden)
                  HudPanel.hudSprites.paintFrame(g, 28, 1 + iconWidth / 2,
                        lineY + h / 2, false);
            }

            getFont().drawText(g, pages[iix][i], 0, pages[iix][i].length,
                  x + iconWidth / 2, lineY,
                  Graphics.HCENTER | Graphics.TOP);
            lineY += h;
         }

         rowY += pages[iix].length * (h + 3);
      }

      g.setClip(0, 0, screenWidth, screenHeight);

      if (BitUtil.hasFlags(16384, state.getRawStyle()))
         barTotal = 0;

      g.setColor(0);
      paintScrollBar(g, textWidth + 1 + 3, offset, scrollBarWidth, range,
            canScrollUp, canScrollDown, barFirst, barShown,
            barTotal);
   }

   public final void paintScrollBar(Graphics g, int x, int y, int w, int h,
         boolean canScrollUp, boolean canScrollDown, int first, int shown,
         int total)
   {
      if (canScrollUp)
         getFont().drawText(g, getScrollUpLabel(), 0, getScrollUpLabel().length, x, y,
               Graphics.TOP | Graphics.LEFT);
      if (canScrollDown)
         getFont().drawText(g, getScrollDownLabel(), 0, getScrollDownLabel().length, x,
               y + h, Graphics.BOTTOM | Graphics.LEFT);

      // With a zero total the thumb is skipped, which also avoids dividing by zero. The thumb
      // spans first to first + shown out of total: with h = 90, first = 10, shown = 7 and
      // total = 30, it covers pixels 30 to 51.
      if ((canScrollUp || canScrollDown) && total != 0)
      {
         int lineHeight = getFont().lineHeight;
         y += lineHeight;
         h -= 2 * lineHeight;

         g.setColor(0);
         g.fillRect(x, y, w, h);

         g.setColor(0xFFFFFF);

         int top = y + h * first / total;
         int bot = y + h * (first + shown) / total;

         g.fillRect(x, top, w, bot - top);
      }
   }

   public final char[][] resolveNames(char[] text, char[][] outList, int style,
         int kind, int index)
   {
      boolean fullWidth = BitUtil.hasFlags(4096, style);
      int w;
      // Full width is used when flag 4096 is set or when there is no index. Otherwise the width of
      // the scroll bar column and its gap is subtracted.
      if (fullWidth || index == -1)
      {
         w = screenWidth;
         w -= 2;
      }
      else
      {
         w = screenWidth - 2 - 3 - scrollBarWidth;
      }

      int iconSpace = 0;

      // Width is reserved for the side icons and tiles that drawState and paintItems draw for
      // kinds 8, 12 and 13.
      if (kind == 8)
         iconSpace = 2 * HudPanel.hudSprites.getWidth(0) + overlay.tileWidth;
      else if (kind == 12)
         iconSpace = HudPanel.hudSprites.getWidth(28);
      else if (kind == 13)
         iconSpace = 2 * HudPanel.hudSprites.getWidth(0);

      w -= iconSpace;

      return StringTable.wrapText(getFont(), text, w, outList);
   }

   /**
    * Returns the block height, which is n lines each with the given gap, minus the last gap. If
    * end is not larger than start, nothing is drawn.
    */
   public final static int drawLines(Graphics g, char[][] lines, int start,
         int end, BitmapFont font, int x, int y, int gap, int align)
   {
      if (end > lines.length)
         end = lines.length;

      // the vertical anchor only shifts y; lines are then drawn top-anchored
      int vertical = align & (Graphics.BOTTOM | Graphics.TOP | Graphics.VCENTER);
      align &= (Graphics.RIGHT | Graphics.HCENTER | Graphics.LEFT);
      int step = font.lineHeight + gap;
      int height = (end - start) * step - gap;

      if (vertical == Graphics.BOTTOM)
         y -= height;
      else if (vertical == Graphics.VCENTER)
         y -= height / 2;

      align |= Graphics.TOP;
      for (int i = start; i < end; i++)
      {
         font.drawText(g, lines[i], 0, lines[i].length, x, y, align);
         y += step;
      }
      return height;
   }

   public abstract int paintHeader(Graphics g, int y);

   public abstract void paintFooter(Graphics g);
}
