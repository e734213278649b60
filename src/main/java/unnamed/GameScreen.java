/*
 * Runs the selected mini-game scene inside a HUD panel and keeps static progress tables of 16
 * entries each, indexed by selectedGame. onSelect builds a scene for the selected slot and passes
 * it that slot's saved flags. updateDialog then advances the scene each frame from timer 1 frame
 * deltas, but only while the primary worker is not pending, and paintDialog draws it. finishRound
 * or quitRound copy the scene's results back into the tables, grant level and achievement bits,
 * and save. Hidden "#code" commands set pending toggles that processToggles consumes at the start
 * of the next update; static helpers reach the panel through instance, so the constructor must run
 * first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen that owns the active scene and the per-slot progress tables; every table holds 16 slots
 * indexed by selectedGame.
 */
public final class GameScreen extends HudPanel {
    /**
     * A value of -1 means no frame has been timed yet, so getElapsed reports 0 until two frames
     * have been recorded.
     */
    private static long previousFrameTime = -1L;
    private static long frameTime = -1L;
    private static boolean soundEnabled = true;
    public static int selectedGame;
    private ArrowBurstScene currentScene;
    public static boolean textOutdated = true;
    public static int[] bestScores = new int[16];
    public static int[] savedFlags = new int[16];
    public static int[] levels = new int[16];
    public static int barLevel;
    public static int progressPercent;
    public static int savedSlot;
    /**
     * Number of slots that must reach a level before finishRound grants the matching achievement
     * bit.
     */
    public static int threshold = 8;
    /**
     * Four progress bits per slot (1, 2, 4, 8), set one at a time by advanceSlot in that order; 15
     * means all four are set.
     */
    public static byte[] slotFlags = new byte[16];
    /**
     * Eight-bit mask whose lowest clear bit findFreeBit reports; it starts at 3, so bits 0 and 1
     * are already taken.
     */
    public static int unlockMask;
    public static int lastBit;
    public static int totalLevels = 15;
    public static int currentLevel;
    public static String mood;
    public static int amount;
    public static int currentAmount;
    public static int targetAmount;
    public static int mapStep = 1;
    /**
     * Bits 1 and 4096 are set together on the first finishRound; bits 65536, 131072 and 262144
     * mark the played, upgraded and mastered achievements.
     */
    public static int achievementFlags = 0;
    public static int achievementLevel = 0;
    /**
     * Bitmask of messages already shown by showMessageOnce; unlockAll sets it to -1, which blocks
     * every later one.
     */
    public static int shownFlags;
    public static boolean messageActive = false;
    public static int step = 0;
    public static boolean actionRequested = false;
    public static int reportedScoreTotal;
    public static int[] spareInts = new int[16];
    public static short[] visitCounts = new short[16];
    public static short[] retryCounts = new short[16];
    public static int launchCount;
    public static int averagePlayTime;
    public static int soundOnCount;
    public static int tallyG;
    public static int tallyH;
    public static long startTime;
    public static GameScreen instance;
    /**
     * Flat (message id, page text id) pairs, with pair n at 2n and 2n+1; the 18 pairs match the
     * step < 18 bound in showNextMessage.
     */
    private static final int[] messageIds = new int[]{
        27, 23, 27, 25, 27, 29, 26, 20, 26, 21,
        26, 22, 26, 17, 26, 18, 26, 19, 26, 24,
        25, 16, 25, 33, 25, 26, 25, 27, 25, 28,
        25, 30, 25, 31, 25, 32
    };
    /**
     * Each code is registered as the command "#" + code, and its index selects the entry in
     * pendingToggles that processToggles acts on.
     */
    public static final int[] toggleCodes = new int[]{
        4946, 5673, 5433, 8398, 3228, 5385, 7687, 4272
    };
    public static final boolean[] pendingToggles = new boolean[8];

    public GameScreen() {
        // Assigned first because every static helper goes through instance.
        instance = this;
        this.currentScene = null;

        int index;
        // Slots start at -1 for best score and counters, so slots absent from gameIds stay -1
        // and sumBestScores skips them.
        for (index = 0; index < 16; ++index) {
            savedFlags[index] = 0;
            levels[index] = 0;
            bestScores[index] = -1;
            visitCounts[index] = -1;
            retryCounts[index] = -1;
        }

        // Only slots listed in gameIds are playable; they start at zero instead of -1.
        for (index = 0; index < ConstantsBase.gameIds.length; ++index) {
            bestScores[ConstantsBase.gameIds[index]] = 0;
            visitCounts[ConstantsBase.gameIds[index]] = 0;
            retryCounts[ConstantsBase.gameIds[index]] = 0;
        }

        savedSlot = 0;
        unlockMask = 3;
        lastBit = 0;
        totalLevels = 15;
        currentLevel = 0;
        mood = "shocked";
        amount = 20;
        currentAmount = 0;
        barLevel = 15;
        // The constructor starts on slot 12, while resetProgress selects slot 0.
        selectedGame = 12;
        this.addToggleCommands();
    }

    /**
     * Clears MathUtil's state and reseeds it from the wall clock before the HUD is initialised
     * with this panel.
     */
    public final void resetState() {
        MathUtil.reset();
        MathUtil.seed(System.currentTimeMillis());
        super.initHud(this);
    }

    /**
     * Unlike the constructor, this sets every best score to 0, including slots outside gameIds, so
     * those slots no longer hold -1; visit and retry counts are left as they are.
     */
    public static void resetProgress() {
        int index;
        for (index = 0; index < 16; ++index) {
            savedFlags[index] = 0;
            levels[index] = 0;
            slotFlags[index] = 0;
            bestScores[index] = 0;
        }

        for (index = 0; index < ConstantsBase.gameIds.length; ++index) {
            bestScores[ConstantsBase.gameIds[index]] = 0;
        }

        shownFlags = 0;
        savedSlot = 0;
        unlockMask = 3;
        lastBit = 0;
        totalLevels = 15;
        currentLevel = 0;
        mood = "shocked";
        amount = 20;
        currentAmount = 0;
        barLevel = 15;
        // The progress bar restarts at its 15 percent floor, which computeProgress also yields
        // when every playable slot is at level 3.
        progressPercent = barLevel;
        selectedGame = 0;
        mapStep = 1;
        achievementLevel = 0;
        achievementFlags = 0;
        instance.rewind();
    }

    public final void onSelect() {
        // Resetting this makes the first update after a selection report 0 elapsed time instead of
        // the gap since the previous scene.
        previousFrameTime = -1L;
        // Slots without their own case keep whatever currentScene already holds, which is null
        // after construction or onBack; case 4 falls into the shared break.
        switch (selectedGame) {
            case 4:
                this.currentScene = new PinataSkateScreen();
            case 5:
            case 10:
            case 11:
            case 14:
            default:
                break;
            case 6:
                this.currentScene = new GameLevel(34);
                break;
            case 7:
                this.currentScene = new CarbonGameScene(35);
                break;
            case 8:
                this.currentScene = new DamLevel(8);
                break;
            case 9:
                this.currentScene = new IntroScene();
                break;
            case 12:
                this.currentScene = new CarbonGameScene(64);
                break;
            case 13:
                this.currentScene = new GameLevel(65);
                break;
            case 15:
                this.currentScene = new HooverGameScreen();
        }

        if (this.currentScene != null) {
            // The slot's saved flags are copied in before init and onStart run.
            this.currentScene.savedFlags = savedFlags[selectedGame];
            this.currentScene.init();
            this.currentScene.onStart();
        }

        // Counted even when the slot has no scene.
        ++visitCounts[selectedGame];
    }

    public final void onBack() {
        if (this.currentScene != null) {
            this.currentScene = null;
        }

    }

    /**
     * Layers are drawn in order: scene, arrows, worker overlay, footer, so each later call paints
     * over the earlier ones. With no scene, the screen is filled with white (0xFFFFFF).
     */
    public final void paintDialog(Graphics graphics) {
        if (this.currentScene != null) {
            this.currentScene.onRender(graphics);
            this.currentScene.renderArrows(graphics);
            super.primaryWorker.render(graphics);
            super.paintFooter(graphics);
        } else {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
        }

    }

    public final void updateDialog() {
        // Frame times shift on every call, even while the worker is pending, so the scene never
        // receives the paused span as one large delta.
        previousFrameTime = frameTime;
        frameTime = currentTime();
        // Toggles are handled before the worker update, so a round ended by a toggle is settled
        // within this frame.
        processToggles();
        super.primaryWorker.update();
        if (!super.primaryWorker.pending) {
            if (this.currentScene != null) {
                int elapsed = (int)getElapsed();
                // While arrows are active, only arrow physics advance; particles, mapTime and
                // onUpdate stay frozen.
                if (!this.currentScene.arrowsActive) {
                    this.currentScene.mapTime = currentTime();
                    this.currentScene.particleRenderer.advanceAll(elapsed, this.currentScene.viewWidth, this.currentScene.viewHeight);
                    this.currentScene.onUpdate((int)getElapsed());
                } else {
                    this.currentScene.updateArrowPhysics(elapsed);
                }

                super.redraw();
                super.resetDigits();
            }

        }
    }

    /**
     * The target is 9 × value, clamped to 0..900: value 20 gives 180, value 150 gives 900, and a
     * negative value gives 0. Without immediate, currentAmount is not touched here.
     */
    public static void setAmount(int value, boolean immediate) {
        amount = value;
        targetAmount = MathUtil.clamp(9 * value, 0, 900);
        if (immediate) {
            currentAmount = targetAmount;
        }

    }

    /**
     * Sums the levels of the playable slots only, so each slot adds 0 to 3.
     */
    public static void updateTotalLevels() {
        int total = 0;

        for (int index = 0; index < ConstantsBase.gameIds.length; ++index) {
            total += levels[ConstantsBase.gameIds[index]];
        }

        totalLevels = total;
    }

    /**
     * Maps total levels onto 100 (no levels) down to 15 (all at 3), using integer division. With
     * five playable slots, maxTotal is 15, and a total of 6 gives 15 + 9*85/15 = 66.
     */
    public static void computeProgress() {
        int maxTotal = 3 * ConstantsBase.gameIds.length;
        int total = 0;

        for (int index = 0; index < ConstantsBase.gameIds.length; ++index) {
            total += levels[ConstantsBase.gameIds[index]];
        }

        progressPercent = 15 + (maxTotal - total) * 85 / maxTotal;
    }

    public final void finishRound() {
        int played;
        int upgraded;
        // The first finished round sets bits 1 and 4096 together, and later rounds skip this step.
        if ((achievementFlags & 4096) == 0) {
            achievementFlags |= 4097;
        }

        // A score at or above threshold1 passes the round.
        if (this.currentScene.score >= this.currentScene.threshold1) {
            // Only a slot's first pass picks an unlock bit, and findFreeBit stores it in lastBit
            // without adding it to unlockMask.
            if (levels[selectedGame] == 0) {
                findFreeBit();
            }

            // Levels never drop. A slot already at 2 that only reaches threshold1 stays at 2, and
            // currentLevel then keeps its earlier value.
            if (this.currentScene.score >= this.currentScene.threshold3) {
                levels[selectedGame] = 3;
                currentLevel = 3;
            } else if (this.currentScene.score >= this.currentScene.threshold2 && levels[selectedGame] != 3) {
                levels[selectedGame] = 2;
                currentLevel = 2;
            } else if (levels[selectedGame] != 3 && levels[selectedGame] != 2) {
                levels[selectedGame] = 1;
                currentLevel = 1;
            }

            totalLevels = 15;
            super.setAnimation(8, true);
            mapStep = 20;
        } else {
            // A failed round uses level code 7 and map step 31, and it shows message flag 1 only
            // when the scene state is 2.
            currentLevel = 7;
            totalLevels = 15;
            super.setAnimation(8, true);
            mapStep = 31;
            if (this.currentScene.state == 2) {
                showMessageOnce(1);
            }
        }

        // played is first used as an "all slots fully flagged" marker
        played = 1;

        for (upgraded = 0; upgraded < ConstantsBase.gameIds.length; ++upgraded) {
            if (slotFlags[ConstantsBase.gameIds[upgraded]] != 15) {
                played = 0;
                break;
            }
        }

        if (played != 0) {
            showMessageOnce(512);
        }

        // The scene's flags are written back whether the round passed or failed.
        savedFlags[selectedGame] = this.currentScene.savedFlags;
        played = 0;
        upgraded = 0;
        int mastered = 0;

        // Counts slots at each level or above; each achievement bit is granted once, and a later
        // one overrides mapStep and achievementLevel.
        for (int slot = 0; slot < 16; ++slot) {
            if (levels[slot] != 0) {
                ++played;
                if (levels[slot] >= 2) {
                    ++upgraded;
                }

                if (levels[slot] >= 3) {
                    ++mastered;
                }
            }
        }

        // For example, with threshold 8, the eighth slot to reach any level grants 65536 once. A
        // round that crosses several thresholds ends with the highest achievementLevel.
        if (played >= threshold && (achievementFlags & 65536) == 0) {
            achievementFlags |= 65536;
            mapStep = 35;
            achievementLevel = 1;
        }

        if (upgraded >= threshold && (achievementFlags & 131072) == 0) {
            achievementFlags |= 131072;
            mapStep = 35;
            achievementLevel = 2;
        }

        if (mastered >= threshold && (achievementFlags & 262144) == 0) {
            achievementFlags |= 262144;
            mapStep = 35;
            achievementLevel = 3;
        }

        if (this.currentScene.score > bestScores[selectedGame]) {
            bestScores[selectedGame] = this.currentScene.score;
        }

        // The save happens after every table update above, so the stored progress includes this
        // round.
        super.primaryWorker.startAnimation();
        super.primaryWorker.reset();
        super.saveProgress(1);
        this.setPhase(3);
    }

    /**
     * Raises each slot by one level, capped at 3, rather than straight to 3: 0 becomes 1 and 3
     * stays 3.
     */
    public static void unlockAll() {
        unlockMask = 255;

        for (int slot = 0; slot < 16; ++slot) {
            if (levels[slot] < 3) {
                ++levels[slot];
            }
        }

        for (int index = 0; index < slotFlags.length; ++index) {
            slotFlags[index] |= 15;
        }

        shownFlags = -1;
    }

    /**
     * Writes the lowest clear bit among the low eight bits of unlockMask into lastBit, or 0 if all
     * eight are set. For unlockMask 3, lastBit becomes 4.
     */
    private static void findFreeBit() {
        for (int bit = 0; bit < 8; ++bit) {
            int mask = 1 << bit;
            if ((unlockMask & mask) == 0) {
                lastBit = mask;
                return;
            }

            lastBit = 0;
        }

    }

    public static void selectGame(int index) {
        selectedGame = index;
    }

    public static char[] pageText(int page) {
        return instance.getPageText(page);
    }

    /**
     * Game time comes from timer 1, which setSoundEnabled also pauses and resumes.
     */
    public static long currentTime() {
        return StopWatch.getElapsed(1);
    }

    /**
     * Timer 1 resumes when the flag is true and pauses when false.
     */
    public static void setSoundEnabled(boolean enabled) {
        if (enabled) {
            StopWatch.resume(1);
        } else {
            StopWatch.pause(1);
        }

        soundEnabled = enabled;
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static long getElapsed() {
        return previousFrameTime != -1L ? frameTime - previousFrameTime : 0L;
    }

    /**
     * Forwards to the panel's edge check, unlike isKeyHeld, which reports a held key.
     */
    public static boolean isKeyPressed(int key) {
        return instance.isPressedEdge(key);
    }

    public static boolean isKeyHeld(int key) {
        return instance.isHeld(key);
    }

    /**
     * Starts the message sequence at pair 0, and messageActive then blocks showMessageOnce until
     * the sequence ends.
     */
    private static void showFirstMessage() {
        step = 0;
        instance.showMessage(messageIds[0], instance.getPageText(messageIds[1]));
        messageActive = true;
    }

    /**
     * Shows pairs 1 to 17 on successive calls, then clears messageActive on the call after the
     * last one.
     */
    public static void showNextMessage() {
        ++step;
        if (step < 18) {
            instance.showMessage(messageIds[2 * step + 0], instance.getPageText(messageIds[2 * step + 1]));
        } else {
            messageActive = false;
        }

    }

    /**
     * The pair offset is twice MathUtil.bitIndex(flag). The method returns false without showing
     * anything while the sequence runs or when the flag was already shown.
     */
    public static boolean showMessageOnce(int flag) {
        if (!messageActive && (shownFlags & flag) == 0) {
            int offset = 2 * MathUtil.bitIndex(flag);
            instance.showMessage(messageIds[offset + 0], instance.getPageText(messageIds[offset + 1]));
            shownFlags |= flag;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Slots whose id is -1 have no label, and the method returns null for them.
     */
    public static char[] getLabel(int slot) {
        int[] labelIds = new int[]{
            -1, -1, -1, -1, 65658, -1, 65663, 65664, 65659, 65662,
            -1, -1, 65660, 65661, -1, 65665
        };
        return labelIds[slot] != -1 ? instance.getPageText(labelIds[slot]) : null;
    }

    /**
     * For each slot, four page ids in the order of slot flag bits 1, 2, 4 and 8; slots without
     * texts are null.
     */
    public static int[][] getMessageIdGroups() {
        int[][] groups = new int[][]{
            null, null, null, null, new int[]{70, 71, 72, 73}, null, new int[]{90, 91, 92, 93}, new int[]{94, 95, 96, 97}, new int[]{74, 75, 76, 77}, new int[]{83, 87, 88, 89},
            null, null, new int[]{78, 79, 80, 81}, new int[]{82, 86, 84, 85}, null, new int[]{98, 99, 100, 101}
        };
        return groups;
    }

    /**
     * Joins the texts for the set bits with blank lines, ending with a single newline after bit 8.
     * It returns null for a slot without a group and an empty array when no bits are set.
     */
    public static char[] buildDescription(int slot) {
        int[][] groups = getMessageIdGroups();
        if (groups[slot] == null) {
            return null;
        } else {
            String text = "";
            if ((slotFlags[slot] & 1) != 0) {
                text = "" + String.valueOf(instance.getPageText(groups[slot][0])) + "\n\n";
            }

            if ((slotFlags[slot] & 2) != 0) {
                text = text + String.valueOf(instance.getPageText(groups[slot][1])) + "\n\n";
            }

            if ((slotFlags[slot] & 4) != 0) {
                text = text + String.valueOf(instance.getPageText(groups[slot][2])) + "\n\n";
            }

            if ((slotFlags[slot] & 8) != 0) {
                text = text + String.valueOf(instance.getPageText(groups[slot][3])) + "\n";
            }

            return text.toCharArray();
        }
    }

    /**
     * Writes one "label:  best" line per playable slot, then page 64's text and the total. Each
     * playable slot needs a label id other than -1 here.
     */
    public static char[] buildSummary() {
        String text = "";
        int total = 0;
        int[] labelIds = new int[]{
            -1, -1, -1, -1, 65658, -1, 65663, 65664, 65659, 65662,
            -1, -1, 65660, 65661, -1, 65665
        };

        for (int index = 0; index < ConstantsBase.gameIds.length; ++index) {
            total += bestScores[ConstantsBase.gameIds[index]];
            text = text + String.valueOf(instance.getPageText(labelIds[ConstantsBase.gameIds[index]])) + ":  " + bestScores[ConstantsBase.gameIds[index]] + "\n\n";
        }

        text = text + "\n" + String.valueOf(instance.getPageText(64)) + " " + total;
        return text.toCharArray();
    }

    /**
     * Skips -1 entries, which mark slots outside gameIds until resetProgress zeroes them.
     */
    public static int sumBestScores() {
        int total = 0;

        for (int index = 0; index < bestScores.length; ++index) {
            if (bestScores[index] != -1) {
                total += bestScores[index];
            }
        }

        return total;
    }

    /**
     * Sets the lowest unset flag of the selected slot and queues its text after message 69. For
     * flags 3, it sets bit 4 and queues the third id. Once all four are set, nothing changes and
     * MathUtil.average of the first and fourth ids is queued. The selected slot must have a group.
     */
    public final void advanceSlot() {
        int bit = 0;
        int messageId = 0;
        int[][] groups = getMessageIdGroups();
        if ((slotFlags[selectedGame] & 1) != 0 && (slotFlags[selectedGame] & 2) != 0 && (slotFlags[selectedGame] & 4) != 0 && (slotFlags[selectedGame] & 8) != 0) {
            messageId = MathUtil.average(groups[selectedGame][0], groups[selectedGame][3]);
        } else {
            if ((slotFlags[selectedGame] & 1) == 0) {
                bit = 1;
                messageId = groups[selectedGame][0];
            } else if ((slotFlags[selectedGame] & 2) == 0) {
                bit = 2;
                messageId = groups[selectedGame][1];
            } else if ((slotFlags[selectedGame] & 4) == 0) {
                bit = 4;
                messageId = groups[selectedGame][2];
            } else if ((slotFlags[selectedGame] & 8) == 0) {
                bit = 8;
                messageId = groups[selectedGame][3];
            }

            slotFlags[selectedGame] |= bit;
        }

        super.primaryWorker.enqueue(69, (char[][]) null);
        super.primaryWorker.enqueue(messageId, (char[][]) null);
    }

    /**
     * Scans all 16 slots, including those outside gameIds.
     */
    public static boolean anyFlagSet() {
        boolean found = false;

        for (int slot = 0; slot < 16; ++slot) {
            if (slotFlags[slot] != 0) {
                found = true;
            }
        }

        return found;
    }

    /**
     * Records a retry and saves flags only, leaving score, levels and achievements unchanged.
     */
    public final void quitRound() {
        ++retryCounts[selectedGame];
        super.primaryWorker.startAnimation();
        super.primaryWorker.reset();
        savedFlags[selectedGame] = this.currentScene.savedFlags;
        super.saveProgress(1);
    }

    /**
     * Builds a slash-separated record: 16 best scores, 16 visit counts and 16 retry counts, then
     * the launch count, average play time, sound-on count, tallyG, tallyH, and whole days since
     * startTime (86400000 ms each). Best scores of 9999 or more are written as 999, and counters
     * of 999 or more as 999; averagePlayTime is not capped.
     */
    public static String buildStatsString() {
        String text = "";

        int index;
        for (index = 0; index < bestScores.length; ++index) {
            text = text + Integer.toString(bestScores[index] < 9999 ? bestScores[index] : 999) + "/";
        }

        for (index = 0; index < visitCounts.length; ++index) {
            text = text + Integer.toString(visitCounts[index] < 999 ? visitCounts[index] : 999) + "/";
        }

        for (index = 0; index < retryCounts.length; ++index) {
            text = text + Integer.toString(retryCounts[index] < 999 ? retryCounts[index] : 999) + "/";
        }

        text = text + Integer.toString(launchCount < 999 ? launchCount : 999) + "/";
        text = text + Integer.toString(averagePlayTime) + "/";
        text = text + Integer.toString(soundOnCount < 999 ? soundOnCount : 999) + "/";
        text = text + Integer.toString(tallyG < 999 ? tallyG : 999) + "/";
        text = text + Integer.toString(tallyH < 999 ? tallyH : 999) + "/";
        int days = (int)((System.currentTimeMillis() - startTime) / 86400000L);
        text = text + Integer.toString(days);
        return text;
    }

    private void addToggleCommands() {
        for (int index = 0; index < 8; ++index) {
            super.addCommand("#" + toggleCodes[index]);
        }

    }

    /**
     * The superclass handles the command first. Each matching code flips its toggle, so two
     * presses before the next update cancel out.
     */
    public final void onCommand(String command) {
        super.onCommand(command);

        // A "#<code>" command flips the matching pending toggle
        for (int index = 0; index < 8; ++index) {
            if (command.equals("#" + toggleCodes[index])) {
                pendingToggles[index] = !pendingToggles[index];
                return;
            }
        }

    }

    /**
     * Each handled toggle is cleared before it acts. Toggle 1 ends the round with false and toggle
     * 0 with true, and both are skipped when no scene exists; toggle 6 adds 20 to the scene score.
     */
    public static void processToggles() {
        if (pendingToggles[1]) {
            pendingToggles[1] = false;
            if (instance.currentScene != null) {
                instance.currentScene.onRoundEnd(false);
            }
        }

        if (pendingToggles[0]) {
            pendingToggles[0] = false;
            if (instance.currentScene != null) {
                instance.currentScene.onRoundEnd(true);
            }
        }

        if (pendingToggles[3]) {
            pendingToggles[3] = false;
            showFirstMessage();
        }

        if (pendingToggles[4]) {
            pendingToggles[4] = false;
            actionRequested = true;
        }

        if (pendingToggles[6]) {
            pendingToggles[6] = false;
            if (instance.currentScene != null) {
                instance.currentScene.score += 20;
            }
        }

        if (pendingToggles[7]) {
            pendingToggles[7] = false;
            System.gc();
            System.gc();
        }

    }
}
