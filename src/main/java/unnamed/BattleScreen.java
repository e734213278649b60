/*
 * Everything the screen shows and does is driven through shared GameScreen statics. The
 * achievementFlags bits choose which icons paint draws and which of them blink. barLevel chases
 * progressPercent to fill the bar, and currentAmount eases toward targetAmount to pick and blend
 * the backdrop palettes. updateMap either reads keys, when mapStep is 0, or runs one timed step of
 * the sequence; in both cases it then advances the easing and every animator. enter must run
 * before updateMap or paint, because it builds the sprite tables, animators and layout that both
 * of them use.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen showing a row of eight slots four at a time, a progress bar, a tinted backdrop and a body
 * animation, driven by a numbered step sequence kept in GameScreen.mapStep; step 0 means
 * waiting for player input.
 */
public abstract class BattleScreen extends ConstantsBase {
    private ResourceTable bodySprites;
    private ResourceTable fireSprites;
    private AnimationPlayer bodyAnimator;
    private AnimationPlayer fireAnimator;
    private Sprite backdrop;
    /**
     * Raw backdrop image bytes, kept so updatePalette can rebuild the image with a different
     * palette.
     */
    private byte[] backdropImage;
    /**
     * Ten palettes loaded by createSprites; updatePalette picks them by currentAmount / 100.
     */
    private byte[][] palettes;
    /**
     * True while currentAmount is above 850; only then does paintBackdrop draw the fire animation.
     */
    private boolean fireVisible;
    /**
     * X centres of the four on-screen slot positions, filled by enter.
     */
    private int[] slotX = new int[4];
    private int barMax;
    private int slotY;
    private int arrowY;
    private int leftArrowX;
    private int rightArrowX;
    private int centerIconX;
    private int centerIconY;
    private int cornerIconX;
    private int cornerIconY;
    /**
     * Offset from a slot icon's anchor to its first star, plus the gap between stars.
     */
    private int starOffsetX;
    private int starOffsetY;
    private int starSpacing;
    /**
     * Anchor shared by the book animation and its highlight frame; the corner icon sits half a
     * sprite origin below it.
     */
    private int bookX;
    private int bookY;
    private int barX;
    private int barY;
    private int barWidth;
    private int barHeight;
    private int barEndColor;
    private int barStartColor;
    public int menuX = 0;
    public int menuY = 0;
    public int menuWidth = 0;
    public int menuHeight = 0;
    public TileMap menu = null;
    /**
     * Index 0..7 of the chosen slot into gameIds; it wraps at both ends.
     */
    private int selectedSlot;
    /**
     * Position 0..3 of the chosen slot among the four visible ones; it clamps instead of wrapping.
     */
    private int cursorSlot;
    /**
     * 1 means browsing slots; 2 means the book item has focus and no slot shows the cursor frame;
     * 0 is the state before the step sequence first enables input.
     */
    private int mode;
    public ResourceTable sprites;
    public AnimationPlayer animator;
    private long now;
    /**
     * A step of the sequence runs only once now has passed this time.
     */
    private long nextTime;
    public byte[] palette = null;

    /**
     * Body animation sequence names, indexed by GameScreen.totalLevels; entries 24 and 25 both
     * name "24m".
     */
    public String[] animNames = {"0m", "1m", "2m", "3m", "4m", "5m", "6m", "7m", "8m", "9m", "10m", "11m", "12m", "13m", "14m",
            "15m", "16m", "17m", "18m", "19m", "20m", "21m", "22m", "23m", "24m", "24m"};

    /**
     * Text page per game id, used for an unlocked slot; -1 entries mark ids that have no page
     * here.
     */
    public int[] labelIds = {-1, -1, -1, -1, 65658, -1, 65663, 65664, 65659, 65662, -1, -1, 65660, 65661, -1, 65665, 65665,
            65665, 65665, 65665};

    /**
     * Base icon frame per game id; paint adds 8, 16 or 24 to it for the unlocked, cursor and
     * highlighted variants.
     */
    public int[] animFrames = {0, 0, 0, 0, 0, 0, 5, 6, 1, 3, 0, 0, 2, 4, 0, 7, 0, 0, 0, 0};

    /**
     * Text shown while waiting for input; when it is null, updateMap shows the selected slot's
     * text instead.
     */
    public char[] pendingText = null;


    /**
     * Rebuilds the screen from scratch: a fresh menu tile map, the body, fire and backdrop
     * resources, the icon sprites, the layout derived from screen size and the first step of the
     * sequence.
     */
    public final void enter() {
        if (this.menu != null) {
            this.menu.clear();
            this.menu = null;
        }
        // Any earlier tile map was cleared above, so re-entering does not keep two maps.
        this.menu = new TileMap();
        this.menu.load("/mnu", "/mnu", null);
        this.menuWidth = this.menu.tileWidth;
        this.menuHeight = this.menu.tileHeight;
        this.fireVisible = false;
        this.createSprites();
        sprites = new ResourceTable(GameScreen.instance);
        sprites.loadBundleSimple("/mi.png", "/mi.dat", "/mi.ani");
        sprites.anchor(34);
        animator = new AnimationPlayer(sprites);
        animator.setSequenceByName("book");
        // Example: a 240-pixel-wide screen gives slotWidth 60, and the loop below places the four
        // slots at x 30, 90, 150 and 210.
        int slotWidth = this.screenWidth / 4;
        int firstSlotX = slotWidth >> 1;
        this.selectedSlot = GameScreen.savedSlot;
        this.cursorSlot = 0;
        this.mode = 0;
        this.barMax = 100;
        // Example with a 240x320 screen: the bar is 7 wide, 160 tall, at x 225 and y 160 - 80 - 12
        // = 68, which puts it centred vertically and then lifted by 4% of the height.
        this.barWidth = this.screenWidth >> 5;
        this.barHeight = this.screenHeight / 2;
        this.barX = this.screenWidth * 94 / 100;
        this.barY = this.screenHeight / 2 - this.barHeight / 2 - this.screenHeight * 4 / 100;
        this.barEndColor = 255;
        this.barStartColor = 16711680;
        for (int slot = 0; slot < 4; ++slot) {
            this.slotX[slot] = firstSlotX;
            firstSlotX += slotWidth;
        }
        // Slot icons, arrows and the centre icon all share one row at 87% of the screen height.
        this.slotY = this.arrowY = this.centerIconY = this.screenHeight * 87 / 100;
        int frameWidth = this.sprites.getWidth(2);
        int frameHeight = this.sprites.getHeight(2);
        int iconFrame = this.sprites.getEntryValue("icon", 0);
        // Example: frameWidth 10 gives an offset of -(15 - 5) = -10 with spacing 10, so three
        // stars land at x - 10, x and x + 10 around the icon.
        this.starOffsetX = -(frameWidth * 150 / 100 - frameWidth / 2);
        this.starOffsetY = frameHeight / 2 + this.sprites.getHeight(iconFrame) * 66 / 100;
        this.starSpacing = frameWidth;
        this.leftArrowX = HudPanel.hudSprites.getWidth(0) * 110 / 100;
        this.rightArrowX = this.screenWidth - HudPanel.hudSprites.getWidth(1) * 110 / 100;
        this.centerIconX = this.screenWidth / 2;
        this.bookX = this.screenWidth - this.sprites.originX;
        this.bookY = this.sprites.originY * 125 / 100;
        this.cornerIconX = this.bookX;
        this.cornerIconY = this.bookY + this.sprites.originY / 2;
        // A fresh entry plays the intro from step 1; once flag 0x1000 is set (step 9 sets it),
        // entry jumps straight to step 19.
        GameScreen.mapStep = 1;
        if ((GameScreen.achievementFlags & 0x1000) != 0) {
            GameScreen.mapStep = 19;
        }
        // The timer equals the last update time, so step 1 runs on the first update where the
        // clock has moved on.
        this.nextTime = this.now;
    }

    /**
     * screen resume
     */
    public final void rewind() {
        // Jumps the body animation to its end and restores the selection from savedSlot, without
        // replaying the intro.
        this.setAnimation(8, true);
        this.selectedSlot = GameScreen.savedSlot;
        this.cursorSlot = 0;
        this.mode = 0;
        this.nextTime = this.now;
    }

    /**
     * Reads the clock once per call, then handles either input (step 0) or one timed step, and
     * finally advances the easing and animations on every call. Both branches wait while the
     * primary worker has something pending, so a queued dialog holds the screen until it is done.
     */
    public final void updateMap(int dt) {
        this.now = GameScreen.currentTime();
        if (GameScreen.mapStep == 0 && !this.primaryWorker.pending) {
            this.currentText = this.getOkLabel();
            this.savedText = this.getBackLabel();
            int mask;
            // Browsing mode: keys move the selection, open the book item or confirm a slot.
            if (this.mode == 1) {
                // Focus moves to the book only when the book is shown (flag 0x100); this clears
                // the arrows and centre icon (0x30) and shows the corner icon (0x40).
                if (GameScreen.isKeyPressed(15) || GameScreen.isKeyPressed(2)) {
                    if ((GameScreen.achievementFlags & 0x100) != 0) {
                        this.mode = 2;
                        GameScreen.achievementFlags &= -49;
                        GameScreen.achievementFlags |= 0x40;
                        this.pendingText = this.getPageText(68);
                    }
                } else if (!GameScreen.isKeyPressed(17) && !GameScreen.isKeyPressed(4)) {
                    if (!GameScreen.isKeyPressed(18) && !GameScreen.isKeyPressed(6)) {
                        if (GameScreen.isKeyPressed(14) || GameScreen.isKeyPressed(5) || GameScreen.isKeyPressed(21)) {
                            mask = 1 << this.selectedSlot;
                            // A slot whose bit is in unlockMask starts the launch steps at 41; a
                            // locked slot only queues dialog 48 and stays on step 0.
                            if ((GameScreen.unlockMask & mask) != 0) {
                                GameScreen.mapStep = 41;
                                this.savedText = null;
                            } else {
                                this.primaryWorker.enqueue(48, (char[][])null);
                            }
                        }
                    } else {
                        // Example: with selectedSlot 7 and cursorSlot 3, this gives selectedSlot 0
                        // while the cursor stays at 3, so the window scrolls by one.
                        ++this.cursorSlot;
                        if (this.cursorSlot >= 3) {
                            this.cursorSlot = 3;
                        }
                        ++this.selectedSlot;
                        if (this.selectedSlot >= 8) {
                            this.selectedSlot = 0;
                        }
                        this.pendingText = this.getSlotText();
                    }
                } else {
                    // Mirrors the move right: the cursor clamps at 0 and selectedSlot wraps from 0
                    // to 7.
                    --this.cursorSlot;
                    if (this.cursorSlot < 0) {
                        this.cursorSlot = 0;
                    }
                    --this.selectedSlot;
                    if (this.selectedSlot < 0) {
                        this.selectedSlot = 7;
                    }
                    this.pendingText = this.getSlotText();
                }

                // An external request to refresh the text is consumed here once.
                if (GameScreen.textOutdated) {
                    GameScreen.textOutdated = false;
                    this.pendingText = this.getSlotText();
                }
            } else {
                // Book mode (and mode 0): one key pair returns to browsing, hiding the corner icon
                // (clears 0x40) and showing the arrows and centre icon (sets 0x30).
                if (GameScreen.isKeyPressed(16) || GameScreen.isKeyPressed(8)) {
                    this.mode = 1;
                    GameScreen.achievementFlags &= -65;
                    GameScreen.achievementFlags |= 0x30;
                    this.pendingText = this.getSlotText();
                } else if (GameScreen.isKeyPressed(14) || GameScreen.isKeyPressed(5) || GameScreen.isKeyPressed(21)) {
                    // Confirming while the book has focus starts the book steps at 45.
                    GameScreen.mapStep = 45;
                }

                if (GameScreen.textOutdated) {
                    GameScreen.textOutdated = false;
                    this.pendingText = this.getPageText(68);
                }
            }

            // Runs on every input frame, so the text box always shows pendingText or the current
            // slot text.
            this.showText(this.pendingText != null ? this.pendingText : this.getSlotText());
        } else if (this.nextTime < this.now && !this.primaryWorker.pending) {
            this.savedText = null;
            switch (GameScreen.mapStep) {
                // Intro: the body animation for level 20 plays, the bar starts at 15 and heads for
                // 100, and the amount and palette snap to 0.
                case 1: {
                    this.pendingText = null;
                    this.nextTime = this.now + 2000L;
                    GameScreen.totalLevels = 20;
                    this.setAnimation(8, false);
                    GameScreen.barLevel = 15;
                    GameScreen.progressPercent = 100;
                    GameScreen.mapStep = 2;
                    GameScreen.currentLevel = 0;
                    GameScreen.setAmount(0, true);
                    this.updatePalette();
                    break;
                }
                // Waits for stepBar to reach 100, then sets the amount target to 100 so easeAmount
                // tints the backdrop over the following updates.
                case 2: {
                    if (stepBar(dt)) {
                        this.nextTime = this.now + 2000L;
                        GameScreen.setAmount(100, false);
                        GameScreen.mapStep = 3;
                    }
                    break;
                }
                case 3: {
                    // Moves on only after easeAmount has brought currentAmount to the target.
                    if (amountSettled()) {
                        GameScreen.mapStep = 4;
                        this.nextTime = this.now + 500L;
                    }
                    break;
                }
                case 4: {
                    GameScreen.totalLevels = 0;
                    this.setAnimation(8, false);
                    GameScreen.mapStep = 5;
                    this.nextTime = this.now + 3000L;
                    break;
                }
                case 5: {
                    GameScreen.mapStep = 6;
                    // Queues dialog 65684; the pending check above keeps step 6 from running until
                    // it has finished.
                    this.primaryWorker.enqueue(65684, (char[][])null);
                    break;
                }
                case 6: {
                    GameScreen.mapStep = 7;
                    // Bits 1 and 2 make the slots visible and make unlocked slots blink for 1.5 s.
                    GameScreen.achievementFlags |= 3;
                    this.nextTime = this.now + 1500L;
                    break;
                }
                case 7: {
                    GameScreen.mapStep = 8;
                    // Stops the unlocked-slot blink (clears bit 2) and queues the next dialog.
                    GameScreen.achievementFlags &= -3;
                    this.primaryWorker.enqueue(65685,(char[][])null);
                    break;
                }
                case 8: {
                    this.showText(this.getSlotText());
                    this.primaryWorker.setHat(GameScreen.mood, GameScreen.currentLevel);
                    GameScreen.mapStep = 9;
                    break;
                }
                case 9: {
                    this.mode = 1;
                    GameScreen.mapStep = 0;
                    // 4112 is 0x1010: it shows the arrows and sets 0x1000, so the next enter
                    // begins at step 19.
                    GameScreen.achievementFlags |= 4112;
                    break;
                }
                // Return path: the bar and amount snap to the computed progress without animating,
                // then the sequence skips to step 24.
                case 19: {
                    this.pendingText = null;
                    GameScreen.totalLevels = 15;
                    this.setAnimation(8, true);
                    GameScreen.computeProgress();
                    GameScreen.barLevel = GameScreen.progressPercent;
                    GameScreen.setAmount(GameScreen.barLevel, true);
                    this.updatePalette();
                    GameScreen.mapStep = 24;
                    this.nextTime = this.now + 1000L;
                    break;
                }
                // Animated return path: clearing 0x2A0 stops book and button blinking and hides
                // the centre icon, and the bar then moves to the new progress.
                case 20: {
                    this.nextTime = this.now + 1000L;
                    GameScreen.computeProgress();
                    GameScreen.totalLevels = 15;
                    this.setAnimation(8, true);
                    GameScreen.achievementFlags &= -673;
                    GameScreen.mapStep = 21;
                    break;
                }
                case 21: {
                    if (stepBar(dt)) {
                        GameScreen.mapStep = 22;
                        this.nextTime = this.now + 1000L;
                    }
                    break;
                }
                case 22: {
                    // Sets the amount target to the bar's final level; step 23 waits until
                    // easeAmount reaches it.
                    GameScreen.amount = GameScreen.barLevel;
                    GameScreen.setAmount(GameScreen.amount, false);
                    GameScreen.mapStep = 23;
                    break;
                }
                case 23: {
                    if (amountSettled()) {
                        this.nextTime = this.now + 500L;
                        GameScreen.mapStep = 24;
                    }
                    break;
                }
                case 24: {
                    // Plays the body animation for the updated level from its start (no reset),
                    // and step 25 waits for it to finish.
                    GameScreen.updateTotalLevels();
                    this.setAnimation(8, false);
                    GameScreen.mapStep = 25;
                    break;
                }
                case 25: {
                    if (this.bodyAnimator.isFinished()) {
                        GameScreen.mapStep = 26;
                    }
                    break;
                }
                case 26: {
                    // A newly earned slot bit joins unlockMask and blinks (flag 4) for 2 s; with
                    // no new bit, the sequence moves on at once.
                    if (GameScreen.lastBit != 0) {
                        GameScreen.unlockMask |= GameScreen.lastBit;
                        GameScreen.achievementFlags |= 4;
                        this.nextTime = this.now + 2000L;
                    }
                    GameScreen.mapStep = 27;
                    break;
                }
                case 27: {
                    GameScreen.achievementFlags &= -5;
                    GameScreen.lastBit = 0;
                    // If the book is already shown, or anyFlagSet reports nothing, the sequence
                    // settles at step 40; otherwise the book appears blinking (0x300) for 2 s.
                    if ((GameScreen.achievementFlags & 0x100) != 0 || !GameScreen.anyFlagSet()) {
                        GameScreen.mapStep = 40;
                        break;
                    }
                    GameScreen.mapStep = 28;
                    GameScreen.achievementFlags |= 0x300;
                    this.nextTime = this.now + 2000L;
                    break;
                }
                case 28: {
                    // Stops the book blinking (clears 0x200) and sets 0xA0, so the centre icon
                    // shows and the buttons blink while dialog 67 plays.
                    GameScreen.achievementFlags &= -513;
                    GameScreen.achievementFlags |= 160;
                    GameScreen.mapStep = 29;
                    this.primaryWorker.enqueue(67, (char[][])null);
                    break;
                }
                case 29: {
                    this.mode = 1;
                    GameScreen.mapStep = 0;
                    // Stops the button blink and shows the arrows and centre icon, then hands
                    // control to input.
                    GameScreen.achievementFlags &= -129;
                    GameScreen.achievementFlags |= 0x30;
                    break;
                }
                case 31: {
                    // Snaps the body animation to the updated level and rejoins the sequence at
                    // step 27.
                    GameScreen.updateTotalLevels();
                    this.setAnimation(8, true);
                    GameScreen.mapStep = 27;
                    break;
                }
                case 35: {
                    this.nextTime = this.now + 1000L;
                    // Snaps the bar to progressPercent and sets the same value as the amount
                    // target.
                    GameScreen.barLevel = GameScreen.progressPercent;
                    GameScreen.amount = GameScreen.barLevel;
                    GameScreen.totalLevels = 15;
                    this.setAnimation(8, true);
                    GameScreen.setAmount(GameScreen.amount, false);
                    GameScreen.mapStep = 36;
                    break;
                }
                case 36: {
                    GameScreen.updateTotalLevels();
                    this.setAnimation(8, true);
                    // achievementLevel 2 gives level 5 and dialog 44, 3 gives 6 and 45, and any
                    // other value gives 4 and 43.
                    GameScreen.currentLevel = GameScreen.achievementLevel == 2 ? 5 : (GameScreen.achievementLevel == 3 ? 6 : 4);
                    GameScreen.mood = "party";
                    this.primaryWorker.setHat(GameScreen.mood, GameScreen.currentLevel);
                    GameScreen.mapStep = 37;
                    if (GameScreen.achievementLevel == 2) {
                        this.primaryWorker.enqueue(44, (char[][])null);
                        break;
                    }
                    if (GameScreen.achievementLevel == 3) {
                        this.primaryWorker.enqueue(45,(char[][])null);
                        break;
                    }
                    this.primaryWorker.enqueue(43, (char[][])null);
                    break;
                }
                case 37: {
                    // Shows the slot text and returns to browsing once the dialog is done.
                    this.showText(this.getSlotText());
                    this.mode = 1;
                    GameScreen.mapStep = 0;
                    break;
                }
                case 40: {
                    GameScreen.computeProgress();
                    this.mode = 1;
                    // -705 clears 0x2C0 (book blink, button blink, corner icon) and 0x10 shows the
                    // arrows; the centre icon shows only when the book is present.
                    GameScreen.achievementFlags &= -705;
                    GameScreen.achievementFlags |= 0x10;
                    if ((GameScreen.achievementFlags & 0x100) != 0) {
                        GameScreen.achievementFlags |= 0x20;
                    }
                    this.showText(this.getSlotText());
                    GameScreen.mapStep = 0;
                    break;
                }
                case 41: {
                    // -193 clears 0xC0 and 2064 sets 0x810: arrows on, plus the highlighted icon
                    // frame for the chosen slot, for 1.4 s.
                    GameScreen.achievementFlags &= -193;
                    GameScreen.achievementFlags |= 2064;
                    GameScreen.mapStep = 42;
                    this.nextTime = this.now + 1400L;
                    break;
                }
                case 42: {
                    GameScreen.mapStep = 0;
                    this.primaryWorker.setShown(false);
                    GameScreen.mood = "shocked";
                    this.primaryWorker.clear();
                    // Stores the slot so rewind and a later enter restore the same selection, then
                    // hands over to the chosen game through phase 9.
                    GameScreen.savedSlot = this.selectedSlot;
                    GameScreen.selectGame(ConstantsBase.gameIds[this.selectedSlot]);
                    GameScreen.achievementFlags &= -2049;
                    this.setPhase(9);
                    break;
                }
                case 45: {
                    // The book always starts the game at gameIds[0]; 0x800 switches the book to
                    // its second "hl" highlight frame for 1.4 s.
                    GameScreen.selectedGame = ConstantsBase.gameIds[0];
                    GameScreen.achievementFlags &= -241;
                    GameScreen.achievementFlags |= 2048;
                    GameScreen.mapStep = 46;
                    this.nextTime = this.now + 1400L;
                    break;
                }
                case 46: {
                    // Step 47 runs only when this screen is updated again after switchTo(8).
                    GameScreen.mapStep = 47;
                    this.primaryWorker.setShown(false);
                    GameScreen.mood = "shocked";
                    this.primaryWorker.clear();
                    GameScreen.achievementFlags &= -2049;
                    this.switchTo(8);
                    break;
                }
                case 47: {
                    GameScreen.mapStep = 0;
                    // -177 clears 0xB0 and 0x40 shows the corner icon; the book's page 68 text
                    // comes back.
                    GameScreen.achievementFlags &= -177;
                    GameScreen.achievementFlags |= 0x40;
                    this.showText(this.getPageText(68));
                }
            }
        }
        // These run on every update, whatever the step, so easing and animations keep moving
        // during dialogs and input.
        this.easeAmount(dt);
        this.bodyAnimator.advanceFrame(true);
        this.fireAnimator.advanceFrame(true);
        this.animator.advanceFrame(false);
        this.secondaryWorker.update();
        this.primaryWorker.update();
        this.primaryWorker.startAnimation();
    }

    private char[] getSlotText() {
        int mask = 1 << this.selectedSlot;
        // Unlocked slots use the text page from labelIds for their slotOrder entry; locked slots
        // all share page 47.
        int textIndex = (GameScreen.unlockMask & mask) != 0 ? this.labelIds[ConstantsBase.gameIds[this.selectedSlot]] : 47;
        return this.getPageText(textIndex);
    }

    /**
     * draw
     * @param g the target graphics
     * @param withFigures draw the figures over the backdrop when true
     * @param withHud draw the bar, the slot icons and the buttons when true
     */
    public final void paint(Graphics g, boolean withFigures, boolean withHud) {
        // blinking items are shown for 250 ms of every 500 ms
        boolean blink = System.currentTimeMillis() % 500l < 250l;
        // The menu tile map is drawn first and lies under everything else.
        if (this.menu != null) {
            this.menu.draw(g, this.menuX, this.menuY);
        }

        // For these states, only the menu and the HUD are drawn, with no backdrop or figures.
        if (this.stateId != 21
        && this.stateId != 22
        && this.stateId != 23
        && this.stateId != 18
        && this.stateId != 12
        && this.stateId != 13
        && this.stateId != 8) {
            this.paintBackdrop(g, withFigures);
        }
        if (!withHud) return;

        this.drawBar(g);
        for (int slot = 0; slot < 4; ++slot) {
            // Bit 1 hides all four slots until the intro reveals them.
            boolean visible = (GameScreen.achievementFlags & 1) != 0;
            int x = this.slotX[slot];
            int y = this.slotY;
            // Example: selectedSlot 1 and cursorSlot 3 give index -2 for slot 0, wrapped to 6, so
            // the row shows slots 6, 7, 0 and 1.
            int index = this.selectedSlot - this.cursorSlot + slot;
            if (index < 0) {
                index += 8;
            }
            // The modulo covers overflow on the high side, e.g. selectedSlot 7, cursorSlot 0, slot
            // 3 gives 10, which becomes 2.
            int position = index % 8;
            int level = GameScreen.levels[ConstantsBase.gameIds[position]];
            int bit = 1 << position;
            int frame = this.animFrames[ConstantsBase.gameIds[position]];
            if ((GameScreen.achievementFlags & 2) != 0 && (GameScreen.unlockMask & bit) != 0) {
                visible &= blink;
            }
            if ((GameScreen.achievementFlags & 4) != 0 && (GameScreen.lastBit & bit) != 0) {
                visible &= blink;
            }
            if (!visible) continue;
            // Frame offsets, e.g. base 5: locked 5, unlocked 13, locked under the cursor 21,
            // unlocked under the cursor 29, and with 0x800 also set 37.
            if ((GameScreen.unlockMask & bit) != 0) {
                frame += 8;
                if (slot == this.cursorSlot && this.mode != 2) {
                    frame += 16;
                    if ((GameScreen.achievementFlags & 0x800) != 0) {
                        frame += 8;
                    }
                }
            } else if (slot == this.cursorSlot && this.mode != 2) {
                frame += 16;
            }
            int icon = this.sprites.getEntryValue("icon", frame);
            this.sprites.paintFrame(g, icon, x, y, false);
            int starX = x + this.starOffsetX;
            int starY = y + this.starOffsetY;
            // Draws one star per level, with frames counting down from 2 and each star one spacing
            // further right.
            for (int star = 0; star < level; ++star) {
                this.sprites.paintFrame(g, 2 - star, starX, starY, false);
                starX += this.starSpacing;
            }
        }

        // Drawn while 0x100 is set, blinking when 0x200 is also set; the highlight frame under the
        // book appears only in mode 2.
        if ((GameScreen.achievementFlags & 0x100) != 0 && ((GameScreen.achievementFlags & 0x200) != 0 ? blink : true)) {
            if (this.mode == 2) {
                int highlight = 0;
                if ((GameScreen.achievementFlags & 0x800) != 0) {
                    ++highlight;
                }
                int highlightFrame = this.sprites.getEntryValue("hl", highlight);
                this.sprites.paintFrame(g, highlightFrame, this.bookX, this.bookY, false);
            }
            this.animator.drawAt(g, this.bookX, this.bookY);
        }

        // The arrows ignore the 0x80 blink; only the centre and corner icons blink with it.
        boolean buttonsVisible = (GameScreen.achievementFlags & 0x80) != 0 ? blink : true;
        if ((GameScreen.achievementFlags & 0x10) != 0) {
            HudPanel.hudSprites.paintFrame(g, 0, this.leftArrowX, this.arrowY, false);
            HudPanel.hudSprites.paintFrame(g, 1, this.rightArrowX, this.arrowY, false);
        }
        if (buttonsVisible) {
            if ((GameScreen.achievementFlags & 0x20) != 0) {
                HudPanel.hudSprites.paintFrame(g, 2, this.centerIconX, this.centerIconY, false);
            }
            if ((GameScreen.achievementFlags & 0x40) != 0) {
                HudPanel.hudSprites.paintFrame(g, 3, this.cornerIconX, this.cornerIconY, false);
            }
        }
    }

    /**
     * Moves the bar value towards its target; returns true once it is reached.
     */
    public static boolean stepBar(int dt) {
        // The bar falls at 50 units per second and rises at 100; e.g. at dt 40 ms, a step is 2
        // down or 4 up. It reports done only when barLevel equals progressPercent.
        if (GameScreen.progressPercent - GameScreen.barLevel < 0) {
            GameScreen.barLevel = MathUtil.stepDown(GameScreen.barLevel - 50 * dt / 1000, GameScreen.progressPercent);
        } else {
            GameScreen.barLevel = MathUtil.stepUp(GameScreen.barLevel + 100 * dt / 1000, GameScreen.progressPercent);
        }
        return GameScreen.progressPercent == GameScreen.barLevel;
    }

    public final void drawBar(Graphics graphics) {
        int x = this.barX;
        int y = this.barY;
        // Filled height is proportional to barLevel; e.g. barHeight 160 and barLevel 25 fill 40
        // pixels, drawn from the bottom up.
        int fillHeight = this.barHeight * GameScreen.barLevel / this.barMax;
        // The blend factor rises from 0 for a full bar to 100 for an empty one, e.g. barLevel 25
        // of 100 gives 75.
        int color = MathUtil.lerp(this.barStartColor, this.barEndColor, (this.barMax - GameScreen.barLevel) * 100 / this.barMax);
        // The bulb is a circle 2 * barWidth - 1 wide, centred on the tube and sitting across its
        // bottom end.
        int radius = this.barWidth >> 1;
        int bulbX = x - radius;
        int bulbY = y + this.barHeight - radius;
        int bulbSize = (this.barWidth << 1) - 1;
        graphics.setColor(0xFFFFFF);
        // The white shapes are 2 pixels larger on every side than the black tube and the coloured
        // fill, so they show as an outline.
        graphics.fillRoundRect(x - 2, y - 2, this.barWidth + 4, this.barHeight + 4, radius + 4, radius + 4);
        graphics.fillArc(bulbX - 2, bulbY - 2, bulbSize + 4, bulbSize + 4, 0, 360);
        graphics.setColor(0);
        graphics.fillRoundRect(x, y, this.barWidth, this.barHeight, radius, radius);
        graphics.setColor(color);
        graphics.fillRoundRect(x, y + (this.barHeight - fillHeight), this.barWidth, fillHeight, radius, radius);
        graphics.fillArc(bulbX, bulbY, bulbSize, bulbSize, 0, 360);
        graphics.setColor(0xFFFFFF);
        // A short white arc inside the bulb, starting at 110 degrees and sweeping 120, is drawn
        // last so it sits on top of the fill.
        graphics.drawArc(bulbX + 2, bulbY + 2, bulbSize - 6, bulbSize - 6, 110, 120);
    }

    /**
     * Called by enter; bodyAnimator must exist before setAnimation runs here.
     */
    public final void createSprites() {
        this.bodySprites = new ResourceTable(GameScreen.instance);
        this.bodySprites.loadBundleSimple("/me.png", "/me.dat", "/me.ani");
        this.bodyAnimator = new AnimationPlayer(this.bodySprites);
        this.fireSprites = new ResourceTable(GameScreen.instance);
        this.fireSprites.loadBundleSimple("/pf.png", "/pf.dat", "/pf.ani");
        this.fireAnimator = new AnimationPlayer(this.fireSprites);
        this.fireAnimator.setSequenceByName("fire");
        this.setAnimation(8, true);
        this.backdrop = new Sprite(GameScreen.instance);
        this.backdrop.loadWithImage("/mw.png", "/mw.dat");
        this.backdropImage = Sprite.readBytes("/mw.png");
        // Loads /mw_pal0.pal through /mw_pal9.pal in order, so palette index equals the file
        // number.
        this.palettes = new byte[10][];
        for (int i = 0; i < 10; ++i) {
            String path = new StringBuffer().append("/mw_pal").append(i).append(".pal").toString();
            this.palettes[i] = Sprite.readSizedBytes(path);
        }
    }

    public static boolean amountSettled() {
        // True once easeAmount has brought currentAmount to targetAmount.
        return GameScreen.currentAmount - GameScreen.targetAmount == 0;
    }

    /**
     * Moves currentAmount toward targetAmount at 250 units per second without passing it; e.g. at
     * dt 40 ms it moves 10 per update, so 0 to 100 takes 10 updates.
     */
    private void easeAmount(int n) {
        int diff;
        if ((diff = GameScreen.currentAmount - GameScreen.targetAmount) != 0) {
            n = 250 * n / 1000;
            if (diff < 0) {
                GameScreen.currentAmount += n;
                if (GameScreen.currentAmount > GameScreen.targetAmount) {
                    GameScreen.currentAmount = GameScreen.targetAmount;
                }
            } else {
                GameScreen.currentAmount -= n;
                if (GameScreen.currentAmount < GameScreen.targetAmount) {
                    GameScreen.currentAmount = GameScreen.targetAmount;
                }
            }
            // The palette and backdrop are rebuilt only on updates where the amount is still
            // moving.
            this.updatePalette();
        }
    }

    private void updatePalette() {
        // If palette 0 failed to load, the previous palette field is reused, but the image is
        // still rebuilt.
        if (this.palettes[0] != null) {
            // blend between the two neighbouring palettes
            int index = GameScreen.currentAmount / 100;
            int blend = GameScreen.currentAmount % 100;
            // Blends palettes index and index+1 by the remainder; e.g. currentAmount 350 blends
            // palettes 3 and 4 at 50, while 300 uses palette 3 as is. With ten palettes,
            // currentAmount must stay between 0 and 900 so that index + 1 stays in range.
            this.palette = blend <= 0 ? this.palettes[index] : CrcMixer.mixWithChecksum(this.palettes[index], this.palettes[index + 1], blend);
        }
        this.backdrop.image = Sprite.buildImage(this.backdropImage, this.palette);
        this.fireVisible = GameScreen.currentAmount > 850;
    }

    /**
     * Selects the body sequence for GameScreen.totalLevels and passes delay to setFps; with reset
     * set, it jumps to the last frame instead of playing.
     */
    public final void setAnimation(int delay, boolean reset) {
        this.bodyAnimator.setSequenceByName(this.animNames[GameScreen.totalLevels]);
        this.bodyAnimator.setFps(delay);
        if (reset) {
            this.bodyAnimator.skipToEnd();
        }
    }

    public final void paintBackdrop(Graphics graphics, boolean withFigures) {
        this.backdrop.paintFrame(graphics, 0, 0, 0, false);
        if (withFigures) {
            // The fire is drawn before the body, so the body covers it.
            if (this.fireSprites != null && this.fireVisible) {
                this.fireAnimator.drawAt(graphics, 0, 0);
            }
            if (this.bodySprites != null) {
                this.bodyAnimator.drawAt(graphics, 0, 0);
            }
        }
    }

    /**
     * A null text clears the secondary worker; any other text is laid out in a box from the sprite
     * sheet's originX to 3 pixels short of the right edge, 3 pixels from the top and half the
     * screen tall.
     */
    public final void showText(char[] c) {
        if (c == null) {
            this.secondaryWorker.clear();
            return;
        }
        int textX = this.secondaryWorker.spriteSheet.originX;
        this.secondaryWorker.setText(c, (char[][])null, textX, 3, this.screenWidth - textX - 3, this.screenHeight >> 1, 1);
        this.secondaryWorker.setAlignment(4);
        this.secondaryWorker.setHat(GameScreen.mood, GameScreen.currentLevel);
    }
}
