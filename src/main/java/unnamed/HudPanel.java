package unnamed;

import javax.microedition.lcdui.Graphics;

// Heads-up display: timer bar, score and message display.
public abstract class HudPanel extends RegionPainter
{
    // Bit 1 shows the timer bar, bit 2 the score counter.
    public int displayFlags = 0;
    /**
     * Null until layout is called; paintHud draws nothing before then.
     */
    public ArrowBurstScene scene;

    // HUD sprite sheet
    public static ResourceTable hudSprites;
    public AnimationPlayer[] digits;

    public int timerMax;
    public int barX;
    public int barY;
    public int barWidth;
    public int barHeight;
    public int filledWidth;
    public int barStartColor;
    public int barEndColor;
    public int counterX;
    public int counterY;
    public int scoreX;
    public int scoreY;
    public DialogBox textBox;
    public long lastMessageTime;

    public final void initHud(GameScreen screen)
    {
        hudSprites = new ResourceTable(screen);
        hudSprites.loadBundleSimple("/hud.png", "/hud.dat", "/hud.ani");
        // Anchor 34 sets bits 2 and 32, centring every sprite on its origin.
        hudSprites.anchor(34);


        digits = new AnimationPlayer[4];
        for (int i = 0; i < 4; i++)
        {
            digits[i] = new AnimationPlayer(hudSprites);
        }

        textBox = new DialogBox(this);
    }

    public final void layout(ArrowBurstScene scene, int flagBits)
    {
        this.scene = scene;
        displayFlags = flagBits;

        // Bar width is 70% of the view, e.g. 240 wide gives about 168 before rounding.
        barWidth = MathUtil.roundSize(scene.viewWidth * 70 / 100);
        barHeight = MathUtil.roundSize(scene.viewHeight * 3 / 100);
        barX = scene.viewWidth - barWidth >> 1;
        barY = scene.viewHeight * 93 / 100;

        // The counter icon sits 2% of the view from the top-right corner, with its centre inset by
        // half the icon size.
        counterX = scene.viewWidth - (hudSprites.getWidth(14) / 2 + scene.viewWidth * 2 / 100);
        counterY = hudSprites.getHeight(14) / 2 + scene.viewHeight * 2 / 100;

        scoreX = counterX + hudSprites.getWidth(4) * 3 / 2;
        scoreY = counterY;

        timerMax = 100;
        barStartColor = 0xF9F400;
        barEndColor = 0xF93400;
    }

    public final void setBarParams(int max, int startColor, int endColor)
    {
        timerMax = max;
        barStartColor = startColor;
        barEndColor = endColor;
    }

    public final void resetDigits()
    {
        for (int i = 0; i < 4; i++)
        {
            digits[i].setSequenceByName(null);
        }
    }

    public static boolean isBlinking(int period)
    {
        // True for the first half of each period, in milliseconds.
        if (System.currentTimeMillis() % period < period /2)
        {
            return true;
        }

        return false;
    }

    // Shows temporary text message near bottom of screen.
    public final void showMessage(int iconId, char[] text)
    {
        int textHeight = ((DebugCanvas)this).font.lineHeight;
        int textY = screenHeight - textHeight - hudSprites.getHeight(iconId) - 2;
        this.textBox.setTextWithItem(text, (char[][])null, 3, textY, screenWidth - 6, screenHeight >> 2, 1, hudSprites, iconId, Graphics.LEFT | Graphics.VCENTER);
        lastMessageTime = System.currentTimeMillis();
    }

    public final void redraw()
    {
        if (GameScreen.messageActive)
        {
            // While a modal message is up, only key 10 advances it; auto-dismiss is skipped.
            if (isPressedEdge(10))
            {
                // User accepts message - close it.
                this.textBox.clear();
                lastMessageTime = 0;
                GameScreen.showNextMessage();
                return;
            }

            return;
        }

        if (this.textBox.visible && System.currentTimeMillis() - lastMessageTime > 3000)
        {
            // Auto-dismiss hint messages after 3 seconds.
            this.textBox.clear();
            lastMessageTime = 0;
        }
    }

    public final void paintFooter(Graphics g)
    {
        this.textBox.paint(g);
    }

    // Paint timer bar and score display.
    public final void paintHud(Graphics g)
    {
        if (scene != null)
        {
            if ((displayFlags & 1) != 0)
            {
                paintBar(g);
            }
            if ((displayFlags & 2) != 0)
            {
                paintScore(g);
            }
        }
    }

    // Paint the countdown bar near the bottom of the screen.
    public final void paintBar(Graphics g)
    {
        // Assumes timerMax is non-zero; a timer above timerMax overfills the bar.
        filledWidth = barWidth * scene.timer / timerMax;
        int usedPct = (timerMax - scene.timer) * 100 / timerMax;
        int fillColor = MathUtil.blendColor(barStartColor, barEndColor, usedPct);
        int radius = barHeight >> 1;

        // Background (outline)
        g.setColor(0x2B6F3B);
        g.fillRoundRect(barX - 2, barY - 2, barWidth + 4, barHeight + 4, radius + 4, radius + 4);

        // Empty bar background
        g.setColor(0x689D51);
        g.fillRoundRect(barX, barY, barWidth, barHeight, radius, radius);

        // Filled portion (color shifts toward red as time runs out)
        g.setColor(fillColor);
        // Past 90% used, the fill takes the outline colour so it disappears.
        if (usedPct > 90 && isBlinking(500))
        {
            g.setColor(0x2B6F3B);
        }

        g.fillRoundRect(barX, barY, filledWidth, barHeight, radius, radius);
    }

    // Paint the counter icon and 4-digit score number.
    public final void paintScore(Graphics g)
    {
        hudSprites.paintFrame(g, 14, counterX, counterY, false);
        paintNumber(g, scene.score, scoreX, scoreY);
    }

    // Paint a 4-digit right-aligned number using animated digit sprites.
    public final void paintNumber(Graphics g, int value, int x, int y)
    {
        // Only the last four digits are drawn, right to left, with leading zeros.
        int digit = value % 10;
        for (int i = 0; i < 4; i++)
        {
            digits[i].setSequenceByName(Integer.toString(digit));
            digits[i].drawAt(g, x, y);
            x -= hudSprites.getWidth(4);
            digit = (value /= 10) % 10;
        }
    }
}
