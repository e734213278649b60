/*
 * Lays out, animates and draws a row of three falling arrow particles, and drives the score-tier
 * dialogs of a round. init must run before the arrow methods, because it creates particleRenderer,
 * arrowPath and arrowIds and computes arrowX and arrowSpeed from the sprite width and the view
 * size. launchVolley fires when its counter reaches targetCount, updateArrowPhysics moves the
 * arrows and clears arrowsActive once all are done, and renderArrows draws them only while that
 * flag is set. On the score side, checkScoreThresholds records a newly reached tier in flags and
 * sets state 4, handleBonusInput shows the matching dialog and marks the tier as handled, and
 * showScoreText and showResultText queue texts in game.primaryWorker.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ArrowBurstScene extends MapLayer {

    // Reference to the game screen, set in the constructor.
    public GameScreen game;

    // Scene lifecycle and timing.
    public long startTime;
    /**
     * Scene phase: the methods here set 1 after a round ends or a dialog is dismissed, 2 once
     * results are queued, and 4 when a score tier is newly reached.
     */
    public int state;
    public int timer;
    public int maxTimer;

    public int score;
    public boolean newBest;
    // True while the dialog texts have not been saved for the hint panel.
    public boolean textRestored;

    // Score thresholds for star ratings (1-3 stars).
    public int threshold1;
    /**
     * Tiers are checked in the order threshold3, threshold2, threshold1, so threshold3 is the top
     * tier and threshold1 the lowest.
     */
    public int threshold3;
    public int threshold2;

    public int levelId;
    public int savedFlags;

    // Effect sprite, plus the particle sheet and animator used for the arrows.
    public Sprite effectSprite;
    private ResourceTable particleSystem;
    public SpriteAnimator particleRenderer;

    // 3-arrow volley system.
    public int[] arrowIds;
    public int arrowX;           // Spawn X of leftmost arrow (16.16 fixed)
    public int arrowSpeed;       // Base fall speed (16.16), set in init() as 75% of the view height.
    public ParticleEmitter arrowPath;

    // Arrow state flags.
    public boolean arrowsActive;  // true while any arrow is still active on screen

    /**
     * launchVolley counts calls in elapsedCount and fires when it equals targetCount; a
     * targetCount of 0 never fires.
     */
    public int targetCount;
    public int elapsedCount;
    public int arrowSpacing;
    public int round;

    // Particle frame names for the arrow animation (arrow1_1..arrow1_9).
    private static final String[] arrowFrameNames = {
        "arrow1_1", "arrow1_2", "arrow1_3", "arrow1_4", "arrow1_5",
        "arrow1_6", "arrow1_7", "arrow1_8", "arrow1_9"
    };

    /**
     * Bits 1, 2 and 4 mark tiers one, two and three as reached by checkScoreThresholds; bits 8, 16
     * and 32 mark them as already handled by handleBonusInput so they are not raised again.
     */
    public int flags;

    /**
     * Reads the screen size once, so viewWidth and viewHeight keep the values the game screen had
     * at construction.
     */
    public ArrowBurstScene(String title, int iconId, int levelId) {
        targetCount = 0;
        elapsedCount = 0;
        round = 1;
        arrowSpacing = 0;
        flags = 0;
        game = (GameScreen) AppMidlet.getScreen();
        score = 0;
        newBest = false;
        textRestored = true;
        threshold1 = threshold3 = threshold2 = 0;
        particleSystem = null;
        viewWidth  = game.screenWidth;
        viewHeight = game.screenHeight;
        this.levelId = levelId;
        startTime = GameScreen.currentTime();
        arrowsActive = false;
    }

    /**
     * The effect sprite is loaded only on the first call, but the particle sheet, renderer and
     * emitter are rebuilt on every call.
     */
    public final void init() {
        if (effectSprite == null) {
            effectSprite = new Sprite(game);
            effectSprite.loadWithImage("/pu.png", "/pu.dat");
            effectSprite.anchor(34);
        }
        // Load particle sprite sheet for arrow animation.
        particleSystem = new ResourceTable(GameScreen.instance);
        particleSystem.loadBundleSimple("/ptcl.png", "/ptcl.dat", "/ptcl.ani");
        particleSystem.shiftOffsets(particleSystem.originX / 2, particleSystem.originY / 2);
        particleRenderer = new SpriteAnimator(particleSystem);
        arrowPath = new ParticleEmitter(360, 90, (viewHeight * 200) / 100);
        arrowPath.transform(SpriteAnimator.VECTOR3_UNIT_X, -90);
        arrowIds = new int[3];

        // Centres the row of three: with a frame 24 px wide and a 240 px view, spacing is 4, the
        // row is 24*3 + 4*2 = 80, its left edge is (240 - 80) / 2 = 80, and adding half a frame
        // gives 92, the centre of the leftmost arrow, before the shift to 16.16.
        arrowSpacing = particleSystem.getWidth(particleSystem.getEntryValue(arrowFrameNames[0], 0)) / 6;
        arrowX = particleSystem.getWidth(particleSystem.getEntryValue(arrowFrameNames[0], 0)) * 3 + arrowSpacing * 2;
        arrowX = (viewWidth - arrowX) >> 1;
        arrowX += particleSystem.getWidth(particleSystem.getEntryValue(arrowFrameNames[0], 0)) >> 1;
        arrowX <<= 16;
        // For a 320 px view this is 240 << 16; updateArrowPhysics uses it as a distance per
        // second.
        arrowSpeed = ((viewHeight * 75 / 100) << 16);
    }

    /**
     * presetScore forces the score past the lowest tier; primaryWorker is reset either way.
     */
    public final void onRoundEnd(boolean presetScore) {
        state = 1;
        timer = 0;
        if (presetScore) {
            // One above threshold1, so the lowest threshold counts as already reached.
            score = threshold1 + 1;
        }
        game.primaryWorker.reset();
    }

    public final void setTargetCount(int count) {
        targetCount = count;
        // Starting at targetCount makes the first launchVolley with a nonzero target fire at once.
        elapsedCount = targetCount;
    }

    // Counts up to targetCount, then launches a volley of three arrows side by side.
    public final void launchVolley() {
        // No counting happens while a volley is still falling. With targetCount 3 the volley fires
        // and elapsedCount drops to 1; after the arrows clear, two calls raise it to 3 and the
        // third call fires again.
        if (!arrowsActive) {
            if (targetCount == 0 || elapsedCount != targetCount) {
                elapsedCount++;
            } else {
                elapsedCount = 1;
                arrowsActive = true;
                int frame = particleSystem.getEntryValue(arrowFrameNames[0], 0);
                int x = arrowX;

                for (int i = 0; i < 3; i++) {
                    // Each arrow takes its own free renderer slot and starts at the top of the
                    // view with the shared speed.
                    arrowIds[i] = particleRenderer.findFreeSlot();
                    particleRenderer.activate(arrowIds[i], arrowFrameNames.length, arrowPath, arrowFrameNames);
                    particleRenderer.setOffset(arrowIds[i], x, 0);
                    particleRenderer.setValue(arrowIds[i], 4, arrowSpeed);
                    particleRenderer.setFlags(arrowIds[i], 1);
                    particleRenderer.setFlags(arrowIds[i], 16);
                    particleRenderer.clearFlags(arrowIds[i], 32);
                    // Steps one frame width plus one gap to the right, shifted to 16.16 to match
                    // arrowX.
                    x += particleSystem.getWidth(frame) + arrowSpacing << 16;
                }
            }
        }
    }

    /**
     * Each arrow falls by arrowSpeed times the elapsed fraction of a second until it reaches half
     * the view height; there it stays with flag 32 set while its animation is alive and is
     * released once it is not.
     */
    public final void updateArrowPhysics(int milliseconds) {
        if (arrowsActive) {
            boolean allDone = true;
            for (int i = 0; i < 3; i++) {
                if (arrowIds[i] != -1) {
                    // Both sides are 16.16: a 320 px view gives a limit of 160 << 16.
                    if (particleRenderer.getValue(arrowIds[i], 6) >= ((viewHeight << 16) >> 1)) {
                        if (particleRenderer.isAlive(arrowIds[i])) {
                            particleRenderer.setFlags(arrowIds[i], 32);
                            allDone = false;
                        } else {
                            particleRenderer.deactivate(arrowIds[i]);
                            arrowIds[i] = -1;
                        }
                    } else {
                        particleRenderer.moveBy(arrowIds[i], 0,
                            MathUtil.fixedMul(arrowSpeed, ((milliseconds << 16) / 1000)));
                        allDone = false;
                    }
                    particleRenderer.advance(
                        arrowIds[i], milliseconds,
                        viewWidth, viewHeight);
                }
            }
            // The volley ends only when no arrow is still moving or alive, which lets launchVolley
            // count toward the next one.
            arrowsActive = !allDone;
        }
    }

    // Renders all 3 arrows when the volley is active.
    public final void renderArrows(Graphics g) {
        if (arrowsActive) {
            for (int i = 0; i < 3; i++) {
                if (particleRenderer.isActive(arrowIds[i])) {
                    particleRenderer.draw(arrowIds[i], g, viewHeight);
                }
            }
        }
    }

    /**
     * Only the highest newly reached tier is handled per call, ending in state 4. A tier whose
     * handled bit is already set is skipped, so a score above threshold3 that was reported before
     * falls through to threshold2.
     */
    public final void checkScoreThresholds() {
        int starCount;
        if (score >= threshold3 && (flags & 32) == 0) {
            starCount = 0;
            for (int i = 0; i < ConstantsBase.gameIds.length; i++) {
                if (GameScreen.levels[ConstantsBase.gameIds[i]] >= 3) starCount++;
            }

            // Special message when every listed game but one has reached this level and the
            // selected game has not; otherwise the common tier message.
            if (starCount == ConstantsBase.gameIds.length - 1 && GameScreen.levels[GameScreen.selectedGame] < 3) {
                GameScreen.showMessageOnce(32);
            } else {
                GameScreen.showMessageOnce(256);
            }

            flags |= 4;
            state = 4;
            return;
        }

        if (score >= threshold2 && (flags & 16) == 0) {
            starCount = 0;
            for (int i = 0; i < ConstantsBase.gameIds.length; i++) {
                if (GameScreen.levels[ConstantsBase.gameIds[i]] >= 2) starCount++;
            }

            if (starCount == ConstantsBase.gameIds.length - 1 && GameScreen.levels[GameScreen.selectedGame] < 2) {
                GameScreen.showMessageOnce(16);
            } else {
                GameScreen.showMessageOnce(128);
            }

            flags |= 2;
            state = 4;
            return;
        }

        if (score < threshold1 || (flags & 8) != 0) {
            return;
        }

        starCount = 0;
        for (int i = 0; i < ConstantsBase.gameIds.length; i++) {
            if (GameScreen.levels[ConstantsBase.gameIds[i]] >= 1) starCount++;
        }

        if (starCount == ConstantsBase.gameIds.length - 1 && GameScreen.levels[GameScreen.selectedGame] < 1) {
            GameScreen.showMessageOnce(8);
        } else {
            GameScreen.showMessageOnce(64);
        }

        flags |= 1;
        state = 4;
    }

    /**
     * Queues text 57 with the three thresholds as its arguments, lowest first, and returns to
     * state 1.
     */
    public final void showScoreText() {
        char[][] scoreText = new char[][] {
            Integer.toString(threshold1).toCharArray(),
            Integer.toString(threshold2).toCharArray(),
            Integer.toString(threshold3).toCharArray()
        };
        game.primaryWorker.enqueue(57, scoreText);
        state = 1;
    }

    /**
     * The dialog opens only if the score beats the selected game's current level: level 1 needs
     * threshold2, level 2 needs threshold3, level 3 never qualifies; otherwise the queue is
     * cleared and state returns to 1.
     */
    public final void handleBonusInput() {
        int msgId = 0;
        if ((GameScreen.levels[GameScreen.selectedGame] != 1 || score >= threshold2)
            && (GameScreen.levels[GameScreen.selectedGame] != 2 || score >= threshold3)
            && GameScreen.levels[GameScreen.selectedGame] != 3) {
            // Pick the best queued hint message based on what the player triggered.
            if ((flags & 1) == 1) msgId = 58;

            if ((flags & 2) == 2) msgId = 59;

            if ((flags & 4) == 4) msgId = 60;

            // Snapshot the current in-game text before overwriting it, so it can be
            // restored when the hint panel is dismissed (see textRestored flag).
            if (textRestored) {
                game.primaryWorker.savedText = game.savedText;
                game.primaryWorker.currentText = game.currentText;
                textRestored = false;
            }

            game.primaryWorker.setText(
                GameScreen.pageText(msgId), null, 3, game.primaryWorker.spriteSheet.originY - 1, viewWidth - 6, viewHeight * 3 / 4, 1);
            game.primaryWorker.setAlignment(16);
            game.primaryWorker.setHat("shocked", 1);
            game.currentText = game.yesLabel;
            game.savedText = game.cancelLabel;
            game.pauseEnabled = false;
            GameScreen.setSoundEnabled(false);
            // Key 21 closes the dialog, restores the saved texts and sound, and returns to state
            // 1.
            if (GameScreen.isKeyPressed(21)) {
                GameScreen.setSoundEnabled(true);
                game.primaryWorker.clear();
                state = 1;
                game.pauseEnabled = true;
                game.savedText = game.primaryWorker.savedText;
                game.currentText = game.primaryWorker.currentText;
                textRestored = true;
            } else if (GameScreen.isKeyPressed(22)) {
                GameScreen.setSoundEnabled(true);
                game.primaryWorker.clear();
                game.savedText = game.primaryWorker.savedText;
                game.currentText = game.primaryWorker.currentText;
                textRestored = true;
                game.pauseEnabled = true;
                if (newBest) {
                    char[][] scoreText = new char[][] {
                        Integer.toString(score).toCharArray()
                    };
                    game.primaryWorker.enqueue(61, scoreText);
                }

                game.advanceSlot();
                state = 2;
            }
        } else {
            game.primaryWorker.clear();
            state = 1;
        }

        // Runs on every call, also while the dialog waits for a key, so a reached tier is marked
        // handled at once and checkScoreThresholds will not raise it again.
        if ((flags & 1) == 1) flags |= 8;

        if ((flags & 2) == 2) flags |= 16;

        if ((flags & 4) == 4) flags |= 32;
    }

    public final void showResultText() {
        char[][] scoreText = new char[][] {
            Integer.toString(score).toCharArray()
        };
        if (newBest) {
            game.primaryWorker.enqueue(61, scoreText);
        } else {
            game.primaryWorker.enqueue(63, scoreText);
        }

        // Adds text 62 when the score misses the tier the selected game still lacks: threshold1 at
        // any level but 3, threshold2 at level 1, threshold3 at level 2.
        if (score < threshold1 && GameScreen.levels[GameScreen.selectedGame] != 3
            || GameScreen.levels[GameScreen.selectedGame] == 1 && score < threshold2
            || GameScreen.levels[GameScreen.selectedGame] == 2 && score < threshold3) {
            game.primaryWorker.enqueue(62, null);
        }

        game.advanceSlot();
        state = 2;
    }

    public abstract void onStart();

    public abstract void onUpdate(int elapsed);

    public abstract void onRender(Graphics g);

}
