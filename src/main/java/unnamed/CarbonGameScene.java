package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CarbonGameScene extends TileGrid {
    public ResourceTable[] sprites;
    public AnimationPlayer[] unitSprites;
    public AnimationPlayer[] effectSprites;
    public Sprite backgroundMap;
    public ResourceTable effectSheet;
    public AnimationPlayer[] bubbles;
    public int[] pauseTimes;
    public int[] spawnIntervals;
    public int[] carSpeeds;
    public int[] carPauses;
    public int[] windSpeeds;
    public int[] windPauses;
    public int[] windDelays;
    public int[] lightningIntervals;
    public int[] windChances;
    public int[] windThresholds;
    public String[] effectNames;
    private int[] frameMap;
    private int[] carFrames;
    private int[] windFrames;
    private int[] palette;
    private String[] houseNames;
    private String[] vehicleNames;
    private String[] labelNames;
    private int[] frameTable;
    public int smokeCount;
    public int pickSlot;
    public int unitSpeed;
    public int tickDelay;
    public int pauseDelay;
    public int[][] panelBars;
    public int halfPanelWidth;
    public int halfPanelHeight;
    public int spawnChance;
    public int[] unitSpeeds;
    public int speed;
    public boolean goalReached;
    public boolean allCharged;
    public int totalDemand;
    public int successStreak;
    public long nextTick = 0L;
    public boolean showHints;
    public int spawnX;
    public int spawnY;
    public int maxUnits;
    public int[] typeCounts;
    // 20 records of 13 ints: tile x, tile y, pixel x, pixel y, frame, -, alt x, alt y, flags, directions, kind, amount, capacity
    private int[] entities;
    // triples of x, y and draw id
    private int[] drawList;
    private int[] drawOrder;
    private int drawCount;
    public int panelWidth;
    public int panelHeight;
    public int cellSize;
    public int colorCount;
    public int rowCount;
    public int[] spawnChances;
    public int levelCount;
    public int cycleLength;
    public int exitIndex;
    public int[] markers;
    public long[] nextEventTime;
    public long[] nextActionTime;
    private int[] directionTiles = {-1, -1, -1, -1, -1, -1};
    public int[] barColors;
    // pairs of next direction and required exit mask
    private int[] rotationTable = {
        1, 2, 2, 4, 3, 8, 0, 1, 5, 15, 4, 15
    };
    public int spawnTypeCount;
    public int[] pauseDelays;

    public CarbonGameScene(int i1) {
        super(null, 1, i1);
        sprites = new ResourceTable[4];
        unitSprites = null;
        effectSprites = null;
        carSpeeds = new int[]{576, 608, 608, 640, 672, 640, 688, 720, 704, 736, 800, 864};
        carPauses = new int[]{5000, 4600, 4200, 3800, 3400, 3000, 2600, 2200, 1800, 1400, 1000, 600};
        windSpeeds = new int[]{512, 528, 560, 560, 560, 576, 592, 720, 704, 736, 800, 864};
        windPauses = new int[]{4500, 3500, 3000, 2800, 2300, 2200, 1000, 1000, 1000, 1000, 1000, 600};
        windDelays = new int[]{4000, 3000, 2500, 2000, 2500, 2500, 2000, 1000, 1000, 1000, 1000, 1000};
        spawnIntervals = new int[]{5500, 6000, 5250, 4250, 3750, 5500, 6000, 6000, 3000, 3000, 3000, 3000};
        lightningIntervals = new int[]{7000, 6000, 5000, 4750, 4500, 4700, 5000, 5000, 4000, 4000, 4000, 4000};
        windChances = new int[]{5, 8, 15, 15, 20, 20, 20, 10, 10, 10, 10, 10};
        windThresholds = new int[]{5, 9, 20, 40, 30, 40, 40, 400, 23, 23, 23, 23};
        effectNames = new String[]{
            "cloud1", "lightning1", "cloud2", "lightning2"
        };
        frameMap = new int[]{
            2, 1, 0, 3, 4
        };
        carFrames = new int[]{2, 1, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0};
        windFrames = new int[]{-1, -1, -1, -1, 0, 0, 0, 0, 0, 0};
        palette = new int[]{16711680, 16755268, 120118, 65280};
        houseNames = new String[]{
            "bike", "car", "house", ""
        };
        vehicleNames = new String[]{"coach", "train", "bus", "truck"};
        labelNames = new String[]{
            "l0", "l1", "l2", "l3", "l4"
        };
        maxUnits = 9;
    }

    private void initLevel(int i1) {
        if (i1 == 35) {
            load("/dist2", "/disttile", null);
        } else {
            if (i1 == 64) {
                load("/dist4", "/disttile", null);
            }
        }
        updateOffset();
        setFrame(0);
        indexDirectionTiles();
        drawOrder = new int[49];
        drawList = new int[147];
        drawCount = 0;
        backgroundMap = null;
        if (i1 == 35) {
            backgroundMap = new Sprite(GameScreen.instance);
            backgroundMap.loadWithImage("/cols.png", "/cols.dat");
            backgroundMap.anchor(34);
            sprites[0] = new ResourceTable(GameScreen.instance);
            sprites[0].loadWithImage("/ppl.png", "/ppl.dat");
            sprites[0].anchor(34);
            sprites[1] = new ResourceTable(GameScreen.instance);
            sprites[1].loadBundleSimple("/car.png", "/car.dat", "/car.ani");
            sprites[1].anchor(34);
            effectSheet = new ResourceTable(GameScreen.instance);
            effectSheet.loadBundleSimple("/fxs.png", "/fxs.dat", "/fxs.ani");
            effectSheet.anchor(34);
            frameTable = carFrames;
            smokeCount = 0;
        } else {
            if (i1 == 64) {
                sprites[0] = new ResourceTable(GameScreen.instance);
                sprites[0].loadBundleSimple("/wind.png", "/wind.dat", "/wind.ani");
                sprites[0].anchor(34);
                effectSheet = new ResourceTable(GameScreen.instance);
                effectSheet.loadBundleSimple("/fxs.png", "/fxs.dat", "/fxs.ani");
                effectSheet.anchor(34);
                effectSprites = new AnimationPlayer[20];
                for (int i = 0; i < 20; i++) {
                    effectSprites[i] = new AnimationPlayer(sprites[0]);
                }
                frameTable = windFrames;
                unitSprites = new AnimationPlayer[maxUnits];
                for (int i = 0; i < maxUnits; i++) {
                    unitSprites[i] = new AnimationPlayer(sprites[0]);
                }
                allCharged = false;
            }
        }
        bubbles = new AnimationPlayer[5];
        for (int i = 0; i < 5; i++) {
            bubbles[i] = new AnimationPlayer(effectSheet);
        }
        entities = new int[20 * 13];
        markers = new int[9 * 6];
        entityData = new int[maxUnits * 16];
        typeCounts = new int[8];
        goalReached = false;
    }

    public final void onInput(int i1) {
        switch (state) {
            case 0: {
                state = 3;
                return;
            }
            case 1: {
                if (levelId == 64 && (flags & 1) == 0) {
                    int i2 = sprites[0].getEntryValue("tut", 0);
                    Sprite[] imageArray1 = {
                        sprites[0], game.primaryWorker.spriteSheet, sprites[0]
                    };
                    int[] iArray1 = {i2, 1, 12};
                    game.primaryWorker.enqueueSprites(-1, (char[][])null, imageArray1, iArray1);
                    flags |= 1;
                }
                setLooping(true);
                moveUnits(i1);
                if (GameScreen.isUnlocked(1)) {
                    advanceMarker(0);
                }
                if (GameScreen.isUnlocked(2)) {
                    advanceMarker(1);
                }
                if (GameScreen.isUnlocked(3)) {
                    advanceMarker(2);
                }
                if (GameScreen.isUnlocked(4)) {
                    advanceMarker(3);
                }
                if (GameScreen.isUnlocked(5)) {
                    advanceMarker(4);
                }
                if (GameScreen.isUnlocked(6)) {
                    advanceMarker(5);
                }
                if (GameScreen.isUnlocked(7)) {
                    advanceMarker(6);
                }
                if (GameScreen.isUnlocked(8)) {
                    advanceMarker(7);
                }
                if (GameScreen.isUnlocked(9)) {
                    advanceMarker(8);
                }
                updateEffects(i1);
                advanceBubbles();
                if (nextTick < mapTime) {
                    if (levelId == 35) {
                        spawnUnit();
                    } else {
                        if (levelId == 64) {
                            updateWeather();
                        }
                    }
                }
                buildDrawList();
                if (score > GameScreen.bestScores[GameScreen.selectedIndex2]) {
                    hasBonus = true;
                }
                if (timer <= 0 && state != 4) {
                    timer = 0;
                    showResultText();
                } else {
                    if (goalReached) {
                        advanceRound();
                        setupRound();
                    }
                }
                checkScoreThresholds();
                return;
            }
            case 2: {
                game.openMenu();
                break;
            }
            case 3: {
                showScoreText();
                return;
            }
            case 4: {
                handleBonusInput();
                return;
            }
        }
    }

    public final void onRender(Graphics graphics1) {
        draw(graphics1, 0, 0);
        drawScene(graphics1);
        paintBubbles(graphics1);
        game.paint2(graphics1);
    }

    private void spawnUnit() {
        countDemand();
        nextTick = mapTime + 500L;
        int i1 = spawnTypeCount;
        // Slot search starts one past a random offset from the last pick and wraps through
        // spawnTypeCount types, taking the first type still needed. If none has demand the 500 ms retry
        // delay stays in place.
        int i2 = pickSlot + MathUtil.random(spawnTypeCount);
        while (i1 > 0) {
            i2++;
            i2 %= spawnTypeCount;
            i1--;
            if (typeCounts[i2] <= 0) continue;
            addUnit(spawnX, spawnY, i2, 16, null);
            pickSlot = i2;
            nextTick = mapTime + tickDelay;
            int i3 = 1 << i2;
            // The first spawn of each type shows a one-off tip; bits 1<<type of flags record that
            // it was shown.
            if ((flags & i3) == 0) {
                int i4 = carFrames[i2] & 0xFF;
                int i5 = sprites[1].getEntryValue(vehicleNames[i2], 0);
                Sprite[] imageArray1 = {
                    sprites[0], game.primaryWorker.spriteSheet, sprites[1]
                };
                int[] iArray1 = {i4, 1, i5};
                game.primaryWorker.enqueueSprites(-1, (char[][])null, imageArray1, iArray1);
                flags |= i3;
            }
            break;
        }
    }

    private void updateWeather() {
        int i1 = MathUtil.cycleIndex(multiplier, cycleLength) - 1;
        // The weather level counts as won once enough consecutive successes reach the threshold
        // for the current cycle step. No further spawns happen after that.
        goalReached = successStreak >= windThresholds[i1];
        if (goalReached) {
            return;
        }
        nextTick = mapTime + 500L;
        // The tick delay overwrites the 500 ms value just set, so only tickDelay takes effect.
        nextTick = mapTime + tickDelay;
        // random(100) is compared with <=, so a chance of 5 hits on 0 to 5.
        if (MathUtil.random(100) <= spawnChance) {
            addUnit(spawnX, spawnY, 2, 16, effectNames);
        } else {
            addUnit(spawnX, spawnY, 0, 16, effectNames);
        }
    }

    private void clearUnits() {
        for (int i1 = 0; i1 < maxUnits; i1++) {
            entityData[i1 * 16 + 0] = -1;
        }
    }

    // unit records are 16 ints: kind, -, x and y in 1/256 pixels, -, -, direction, speed
    private int addUnit(int i1, int i2, int i3, int i4, String[] stringArray) {
        // The vertical pixel centre uses cellWidth for the row step, so rows are assumed to be as
        // tall as cells are wide.
        int i5 = i1 * cellWidth + halfCellWidth;
        int i6 = i2 * cellWidth + halfCellHeight;
        for (int i7 = 0; i7 < maxUnits; i7++) {
            // Kind -1 marks a free slot. When all maxUnits slots are taken the spawn is dropped
            // and -1 is returned.
            if (entityData[i7 * 16 + 0] != -1) continue;
            entityData[i7 * 16 + 2] = i5 << 8;
            entityData[i7 * 16 + 3] = i6 << 8;
            entityData[i7 * 16 + 0] = i3;
            entityData[i7 * 16 + 6] = i4;
            entityData[i7 * 16 + 7] = unitSpeed;
            if (stringArray != null) {
                // A name list is passed only where unitSprites exist; the level-35 path passes
                // null because that level builds no unit animations.
                unitSprites[i7].setSequenceByName(stringArray[i3]);
            }
            return i7;
        }
        return -1;
    }

    private void removeUnit(int i1) {
        entityData[i1 * 16 + 0] = -1;
    }

    private void moveUnits(int i1) {
        int i2 = halfCellWidth << 8;
        for (int i3 = 0; i3 < maxUnits; i3++) {
            if (entityData[i3 * 16 + 0] != -1) {
                // The distance budget is speed times elapsed milliseconds over 1000, in 1/256
                // pixel units. It is spent in steps of at most half a cell, so no crossing of a
                // cell centre is skipped. Example: speed 153600 over 20 ms gives 3072.
                int i4 = entityData[i3 * 16 + 7] * i1 / 1000;
                while (i4 > 0) {
                    int i5;
                    int i6 = entityData[i3 * 16 + 2];
                    int i7 = entityData[i3 * 16 + 3];
                    int i8 = entityData[i3 * 16 + 6];
                    int i9 = i4 > i2 ? i2 : i4;
                    // Units leave the board as soon as they stand on a cell whose bit 1 is clear,
                    // so bit 1 marks a walkable cell.
                    if (((i5 = getCellAtPixel(i6 >> 8, i7 >> 8)) & 1) == 0) {
                        releaseUnit(i3);
                        i4 = 0;
                        continue;
                    }
                    // Directions 2 (west) and 8 (north) move toward lower coordinates, so the step
                    // is negated for them.
                    if ((i8 & 0xA) != 0) {
                        i9 = -i9;
                    }
                    if ((i8 & 0x18) != 0) {
                        i7 += i9;
                    } else if ((i8 & 6) != 0) {
                        i6 += i9;
                    }
                    entityData[i3 * 16 + 2] = i6;
                    entityData[i3 * 16 + 3] = i7;
                    // After an overlap push the remaining movement for this frame is dropped, so a
                    // unit that collides waits instead of sliding through.
                    if (separateUnit(i3)) {
                        i4 = 0;
                        continue;
                    }
                    if (crossesCell(i6 >> 8, i7 >> 8, i8)) {
                        // Cell bit 0x20 marks a destination. Reaching it hands the unit to
                        // checkRelease before any turn.
                        if ((i5 & 0x20) != 0) {
                            releaseUnit(i3);
                            i4 = 0;
                            continue;
                        }
                        if ((i5 & 0x1E) != 0) {
                            int i10;
                            if ((i10 = TileGrid.filterDirections(i5, i8)) != 0) {
                                setDirection(i3, i10);
                            }
                        } else {
                            int i11;
                            if ((i11 = cellValueAt(i6 >> 8, i7 >> 8, i8)) == 0) {
                                stepEntity(i3);
                            }
                        }
                    }
                    // This subtracts a full half cell even when the last step used less, which
                    // ends the loop.
                    i4 -= i2;
                }
            }
            // Animations advance for every slot, whether it is used or not, each frame.
            if (unitSprites != null) {
                unitSprites[i3].advanceFrame(false);
            }
            if (effectSprites == null) continue;
            effectSprites[i3].advanceFrame(false);
        }
        // Entities past the unit slots have effect animations too.
        for (int i3 = maxUnits; effectSprites != null && i3 < effectSprites.length; i3++) {
            effectSprites[i3].advanceFrame(false);
        }
    }

    private boolean separateUnit(int i1) {
        boolean bl = false;
        int i2 = entityData[i1 * 16 + 2];
        int i3 = entityData[i1 * 16 + 3];
        int i4 = entityData[i1 * 16 + 6];
        for (int i5 = 0; i5 < maxUnits; i5++) {
            if (entityData[i5 * 16 + 0] == -1 || i5 == i1) continue;
            int i6 = i2 - entityData[i5 * 16 + 2];
            int i7 = i3 - entityData[i5 * 16 + 3];
            // 1536 is six pixels in 1/256 units. Units closer than that on both axes are pushed
            // apart along their own axis of travel only.
            if (MathUtil.abs(i6) >= 1536 || MathUtil.abs(i7) >= 1536) continue;
            bl = true;
            // The push makes up the distance still missing to 1536, away from the other unit. A dx
            // of 0 has sign 0 and gives no push.
            i6 = (1536 - MathUtil.abs(i6)) * MathUtil.sign(i6);
            i7 = (1536 - MathUtil.abs(i7)) * MathUtil.sign(i7);
            if ((i4 & 0x18) != 0) {
                i3 += i7;
                continue;
            }
            if ((i4 & 6) == 0) continue;
            i2 += i6;
        }
        entityData[i1 * 16 + 2] = i2;
        entityData[i1 * 16 + 3] = i3;
        entityData[i1 * 16 + 6] = i4;
        return bl;
    }

    private void updateEffects(int i1) {
        if (levelId == 64) {
            allCharged = true;
        }
        for (int i2 = 0; i2 < 20; i2++) {
            int i3;
            int i4;
            // Only entities that exist (kind not -1) and are active (flag bit 1) update.
            if ((i4 = entities[(i3 = i2 * 13) + 10]) == -1 || (entities[i3 + 8] & 1) == 0) continue;
            if ((entities[i3 + 8] & 0x10) != 0) {
                if (!moveEntity(i2, i1)) continue;
                // When an entity with a moving copy (0x20) leaves the view, only the copy and move
                // flags (0x30) are cleared, so the base entity stays. A plain moving entity is
                // instead switched off (bit 1 cleared).
                if ((entities[i3 + 8] & 0x20) != 0) {
                    entities[i3 + 8] &= 0xFFFFFFCF;
                    continue;
                }
                entities[i3 + 8] &= 0xFFFFFFFE;
                continue;
            }
            if (levelId == 35) {
                updateSmoke(i3);
                continue;
            }
            if (levelId != 64) continue;
            updateIndicator(i2);
        }
        // allCharged is set before the loop and cleared by any unfilled storm indicator, so the
        // achievement needs every kind-7 entity at capacity in the same frame.
        if (levelId == 64 && allCharged) {
            GameScreen.showMessageOnce(4096);
        }
    }

    private void updateSmoke(int i1) {
        int i2;
        // Smoke starts only once amount has reached capacity.
        if ((i2 = entities[i1 + 12] - entities[i1 + 11]) > 0) {
            return;
        }
        // Flag 2 entities start the copy moving from their own position and reset their amount.
        // Others drive away themselves under flag 0x10.
        if ((entities[i1 + 8] & 2) != 0) {
            entities[i1 + 6] = entities[i1 + 2];
            entities[i1 + 7] = entities[i1 + 3];
            entities[i1 + 8] |= 0x30;
            entities[i1 + 11] = 0;
            showBubble(entities[i1 + 2], entities[i1 + 3], "smoke");
        } else {
            entities[i1 + 8] |= 0x10;
        }
    }

    private void updateIndicator(int i1) {
        int i2 = entities[i1 * 13 + 10];
        long l1 = mapTime;
        int i3 = MathUtil.cycleIndex(multiplier, cycleLength) - 1;
        int i4 = 0;
        if (i2 == 6) {
            i4 = entities[i1 * 13 + 11];
            // -1 means not scheduled yet. The first deadline adds up to 8 s of random spread so
            // the indicators do not all fall together.
            if (nextEventTime[i1] == -1L) {
                nextEventTime[i1] = l1 + spawnIntervals[i3] + MathUtil.random(8000);
            }
            if (nextEventTime[i1] < l1) {
                if (i4 > 0) {
                    i4 = MathUtil.max(i4 - 1, 0);
                    entities[i1 * 13 + 11] = i4;
                }
                nextEventTime[i1] = l1 + spawnIntervals[i3];
            }
            if (effectSprites != null) {
                effectSprites[i1].setFps(i4 * 5);
            }
            if (nextActionTime[i1] == -1L) {
                nextActionTime[i1] = l1 + MathUtil.random(1000);
            }
            if (nextActionTime[i1] < l1) {
                // Below a level of 3 the check comes back every 250 ms. At 3 or more it emits a
                // unit and then waits pauseDelay.
                if (i4 < 3) {
                    nextActionTime[i1] = l1 + 250L;
                } else {
                    emitUnit(i1);
                    nextActionTime[i1] = l1 + pauseDelay;
                }
            }
            // The panel shows one filled bar per amount level, from the bottom, and blanks the
            // rest.
            for (int i5 = 0; i5 < panelBars[i1].length; i5++) {
                if (i5 < i4) {
                    panelBars[i1][i5] = i5;
                    continue;
                }
                panelBars[i1][i5] = -1;
            }
        } else if (i2 == 7) {
            // Any storm indicator below its capacity keeps the level from counting as fully
            // charged this frame.
            if ((i4 = entities[i1 * 13 + 11]) < entities[i1 * 13 + 12]) {
                allCharged = false;
            }
            if (nextEventTime[i1] == -1L) {
                nextEventTime[i1] = l1 + lightningIntervals[i3] + MathUtil.random(6000);
            }
            if (nextEventTime[i1] < l1) {
                if (i4 > 0) {
                    i4 = MathUtil.max(i4 - 1, 0);
                    if (i4 == 1 && (flags & 0x40) == 0) {
                        int i6 = sprites[0].getEntryValue("lit", 1);
                        Sprite[] imageArray = {
                            sprites[0], game.primaryWorker.spriteSheet, game.primaryWorker.spriteSheet
                        };
                        int[] iArray = {i6, 1, 4};
                        game.primaryWorker.enqueueSprites(-1, (char[][])null, imageArray, iArray);
                        flags |= 0x40;
                    }
                    // Reaching zero costs 4 budget once. After that, each 1 s tick at zero costs 4
                    // more.
                    if (i4 == 0) {
                        if ((flags & 0x80) == 0) {
                            Sprite[] imageArray = {
                                game.primaryWorker.spriteSheet
                            };
                            int[] iArray = {4};
                            game.primaryWorker.enqueueSprites(-1, (char[][])null, imageArray, iArray);
                            flags |= 0x80;
                        }
                        timer -= 4;
                    }
                    entities[i1 * 13 + 11] = i4;
                    nextEventTime[i1] = l1 + lightningIntervals[i3];
                } else {
                    timer -= 4;
                    nextEventTime[i1] = l1 + 1000L;
                }
            }
            if (effectSprites != null) {
                // labelNames has five entries, so the amount here must stay between 0 and 4.
                // Capacity 4 and the clamps in applyWind keep it there.
                effectSprites[i1].setSequenceByName(labelNames[i4]);
            }
        }
    }

    private boolean moveEntity(int i1, int i2) {
        boolean bl = false;
        int i3 = i1 * 13;
        int i4 = entities[i3 + 9];
        int i5 = (entities[i3 + 8] & 0x20) != 0 ? entities[i3 + 6] : entities[i3 + 2];
        int i6 = (entities[i3 + 8] & 0x20) != 0 ? entities[i3 + 7] : entities[i3 + 3];
        // Entities move speed cells per second. They count as gone once two cells outside the view
        // on either side.
        int i7 = speed * cellWidth * i2 / 1000;
        if ((i4 & 0x10) != 0) {
            i6 += i7;
        } else if ((i4 & 2) != 0) {
            i5 -= i7;
        } else if ((i4 & 4) != 0) {
            i5 += i7;
        }
        int i8 = 2 * cellWidth;
        if (i5 < -i8 || i5 > viewWidth + i8 || i6 < -i8 || i6 > viewHeight + i8) {
            bl = true;
        }
        if ((entities[i3 + 8] & 0x20) != 0) {
            entities[i3 + 6] = i5;
            entities[i3 + 7] = i6;
        } else {
            entities[i3 + 2] = i5;
            entities[i3 + 3] = i6;
        }
        return bl;
    }

    private void releaseUnit(int i1) {
        if (checkRelease(i1)) {
            removeUnit(i1);
        }
    }

    private boolean checkRelease(int i1) {
        boolean bl = true;
        if (levelId == 35) {
            // checkHarvest and applyWind both return true, so a unit reaching a target is always
            // removed.
            bl = checkHarvest(i1);
        } else if (levelId == 64) {
            bl = applyWind(i1);
        }
        return bl;
    }

    private boolean checkHarvest(int i1) {
        int i2 = entityData[i1 * 16 + 2] >> 8;
        int i3 = entityData[i1 * 16 + 3] >> 8;
        int i4 = entityData[i1 * 16 + 0];
        int i5 = pixelToColumn(i2);
        int i6 = pixelToRow(i3);
        int i7 = findIdleEntity(i5, i6, i4);
        int i8 = findNearestEntity(i5, i6, 10);
        // A delivery counts only at an adjacent entity of the same kind that still has room.
        // Otherwise 5 budget is lost and the nearest kind-10 entity gains one unit.
        if (i7 != -1 && entities[i7 * 13 + 10] == i4) {
            if ((flags & 0x20) == 0) {
                Sprite[] imageArray = {
                    game.primaryWorker.spriteSheet
                };
                int[] iArray = {5};
                game.primaryWorker.enqueueSprites(-1, (char[][])null, imageArray, iArray);
                flags |= 0x20;
            }
            entities[i7 * 13 + 11] = entities[i7 * 13 + 11] + 1;
            score++;
            if ((getCellAtPixel(i2, i3) & 0x20) != 0) {
                // The destination cell switches to the tile after the exit tile, offset by the new
                // amount, so the map shows the fill level.
                setCellAtPixel(i2, i3, exitIndex + entities[i7 * 13 + 11]);
            }
            return true;
        }
        timer -= 5;
        if (i8 != -1) {
            if ((flags & 0x10) == 0) {
                Sprite[] imageArray = {
                    game.primaryWorker.spriteSheet
                };
                int[] iArray = {4};
                game.primaryWorker.enqueueSprites(-1, (char[][])null, imageArray, iArray);
                flags |= 0x10;
            }
            // The fifth kind-3 unit that misses unlocks an achievement once; smokeCount is reset
            // only by initLevel.
            if (i4 == 3 && ++smokeCount == 5) {
                GameScreen.showMessageOnce(4);
            }
            entities[i8 * 13 + 11] = entities[i8 * 13 + 11] + 1;
        }
        return true;
    }

    private boolean applyWind(int i1) {
        int i2 = entityData[i1 * 16 + 2];
        int i3 = entityData[i1 * 16 + 3];
        int i4 = entityData[i1 * 16 + 0];
        int i5 = pixelToColumn(i2 >> 8);
        int i6 = pixelToRow(i3 >> 8);
        int i7 = MathUtil.cycleIndex(multiplier, cycleLength) - 1;
        // Kinds 1 and 3 charge an entity by 1 or 2, clamped to capacity, and score. Kinds 0 and 2
        // refill the entity without scoring. Either way that entity's next drop is pushed back.
        if (i4 == 1 || i4 == 3) {
            int i8;
            if ((i8 = findEntityAt(i5, i6)) == -1) {
                return true;
            }
            if ((flags & 0x20) == 0) {
                Sprite[] imageArray = {
                    game.primaryWorker.spriteSheet
                };
                int[] iArray = {5};
                game.primaryWorker.enqueueSprites(-1, (char[][])null, imageArray, iArray);
                flags |= 0x20;
            }
            if (i4 == 1) {
                entities[i8 * 13 + 11] = entities[i8 * 13 + 11] + 1;
            } else {
                entities[i8 * 13 + 11] = entities[i8 * 13 + 11] + 2;
            }
            if (entities[i8 * 13 + 11] > entities[i8 * 13 + 12]) {
                entities[i8 * 13 + 11] = entities[i8 * 13 + 12];
            }
            score++;
            ++successStreak;
            nextEventTime[i8] = mapTime + lightningIntervals[i7];
        } else {
            int i9;
            if ((i4 == 0 || i4 == 2) && (i9 = findEntityAt(i5, i6)) != -1) {
                if (i4 == 0) {
                    entities[i9 * 13 + 11] = entities[i9 * 13 + 11] + 1;
                } else {
                    entities[i9 * 13 + 11] = entities[i9 * 13 + 11] + 2;
                }
                if (entities[i9 * 13 + 11] > entities[i9 * 13 + 12]) {
                    entities[i9 * 13 + 11] = entities[i9 * 13 + 12];
                }
                nextEventTime[i9] = mapTime + spawnIntervals[i7];
            }
        }
        return true;
    }

    private void emitUnit(int i1) {
        int i2 = entities[i1 * 13 + 9];
        int i3 = entities[i1 * 13 + 0];
        int i4 = entities[i1 * 13 + 1];
        if ((i2 & 2) != 0) {
            --i3;
        }
        if ((i2 & 4) != 0) {
            ++i3;
        }
        if ((i2 & 8) != 0) {
            --i4;
        }
        if ((i2 & 0x10) != 0) {
            ++i4;
        }
        // At exactly 3 it emits kind 1, at more than 3 kind 3. The unit starts on the neighbouring
        // cell in the entity's facing direction.
        if (entities[i1 * 13 + 11] == 3) {
            addUnit(i3, i4, 1, i2, effectNames);
        } else {
            addUnit(i3, i4, 3, i2, effectNames);
        }
        if ((flags & 0x10) == 0) {
            int i5 = sprites[0].getEntryValue("lit", 3);
            int i6 = sprites[0].getEntryValue("lit", 4);
            Sprite[] imageArray = {
                sprites[0], game.primaryWorker.spriteSheet, sprites[0], game.primaryWorker.spriteSheet, sprites[0]
            };
            int[] iArray = {12, 0, i5, 1, i6};
            game.primaryWorker.enqueueSprites(-1, (char[][])null, imageArray, iArray);
            flags |= 0x10;
        }
    }

    private int findIdleEntity(int i1, int i2, int i3) {
        for (int i4 = 0; i4 < 20; i4++) {
            int i5;
            // Adjacency is the 3 by 3 block around the cell, the cell itself included. Entities
            // already at capacity are skipped.
            if (entities[(i5 = i4 * 13) + 10] != i3 || entities[i5 + 11] >= entities[i5 + 12]) continue;
            int i6 = entities[i5 + 0] - i1;
            int i7 = entities[i5 + 1] - i2;
            if (MathUtil.abs(i6) > 1 || MathUtil.abs(i7) > 1) continue;
            return i4;
        }
        return -1;
    }

    private int findEntityAt(int i1, int i2) {
        for (int i3 = 0; i3 < 20; i3++) {
            int i4;
            if (entities[(i4 = i3 * 13) + 10] == -1 || entities[i4 + 11] >= entities[i4 + 12]) continue;
            int i5 = entities[i4 + 0] - i1;
            int i6 = entities[i4 + 1] - i2;
            if (MathUtil.abs(i5) > 1 || MathUtil.abs(i6) > 1) continue;
            return i3;
        }
        return -1;
    }

    private int findNearestEntity(int i1, int i2, int i3) {
        int i4 = -1;
        int i5 = 9999;
        for (int i6 = 0; i6 < 20; i6++) {
            if (entities[i6 * 13 + 10] != i3) continue;
            int i7 = entities[i6 * 13 + 0] - i1;
            int i8 = entities[i6 * 13 + 1] - i2;
            int i9;
            // Squared distance is enough for comparison. The 9999 start means entities about 100
            // cells away or more are never found.
            if ((i9 = i7 * i7 + i8 * i8) >= i5) continue;
            i5 = i9;
            i4 = i6;
        }
        return i4;
    }

    private void countDemand() {
        for (int i1 = 0; i1 < 8; i1++) {
            typeCounts[i1] = 0;
        }
        // Total demand per type is capacity minus amount over all entities, less units of that
        // type already on the way. The goal is met only when no entity has room left.
        goalReached = true;
        for (int i2 = 0; i2 < 20; i2++) {
            int i3;
            if ((i3 = entities[i2 * 13 + 10]) == -1 || i3 >= 8) continue;
            int i4;
            if ((i4 = entities[i2 * 13 + 12] - entities[i2 * 13 + 11]) > 0) {
                goalReached = false;
            }
            typeCounts[i3] = typeCounts[i3] + i4;
        }
        for (int i5 = 0; i5 < maxUnits; i5++) {
            int i6;
            if ((i6 = entityData[i5 * 16 + 0]) == -1 || i6 >= 8) continue;
            typeCounts[i6] = typeCounts[i6] - 1;
        }
        totalDemand = 0;
        for (int i7 = 0; i7 < 8; i7++) {
            // More units in flight than demand would go negative, so counts are clamped at zero.
            if (typeCounts[i7] < 0) {
                typeCounts[i7] = 0;
            }
            totalDemand += typeCounts[i7];
        }
    }

    private int showBubble(int i1, int i2, String string) {
        for (int i3 = 0; i3 < 5; i3++) {
            // A slot is reused only when its animation has finished. With all five busy the bubble
            // is dropped and -1 is returned.
            if (!bubbles[i3].isFinished()) continue;
            bubbles[i3].setSequenceByName(string);
            bubbles[i3].setOffset(i1 - offsetX, i2 - offsetY);
            return i3;
        }
        return -1;
    }

    private void advanceBubbles() {
        for (int i1 = 0; i1 < 5; i1++) {
            bubbles[i1].advanceFrame(false);
        }
    }

    private void paintBubbles(Graphics graphics1) {
        for (int i1 = 0; i1 < 5; i1++) {
            bubbles[i1].draw(graphics1);
        }
    }

    private void loadSpawnPoint() {
        this.spawnX = 2;
        this.spawnY = 1;
        for (int i1 = 0; i1 < frameDelay; i1++) {
            // The last entry of type 0 wins. With none the spawn stays at column 2, row 1.
            int i2 = frameData[i1 * 12 + 7] & 0xFF;
            if (i2 != 0) continue;
            this.spawnX = frameData[i1 * 12 + 0] & 0xFF;
            this.spawnY = frameData[i1 * 12 + 2] & 0xFF;
        }
    }

    private int buildEntities() {
        int i1 = 0;
        int i2 = 0;
        // Markers are four ints each: tile x, tile y, direction index and exit mask. Direction -1
        // marks an unused marker.
        for (int i3 = 0; i3 < 9; i3++) {
            markers[i3 * 4 + 2] = -1;
        }
        for (int i3 = 0; i3 < 20; i3++) {
            entities[i3 * 13 + 10] = -1;
            entities[i3 * 13 + 11] = 0;
            entities[i3 * 13 + 12] = 0;
        }
        for (int i3 = 0; i3 < frameDelay; i3++) {
            int n;
            int n2 = -1;
            int i4 = frameData[i3 * 12 + 7] & 0xFF;
            int i5 = frameData[i3 * 12 + 0] & 0xFF;
            int i6 = frameData[i3 * 12 + 2] & 0xFF;
            int i7 = frameData[i3 * 12 + 4] & 0xFF;
            int i8 = frameData[i3 * 12 + 8] & 0xFF;
            switch (i4) {
                case 2:
                case 4:
                case 8: {
                    n2 = i8;
                    break;
                }
                case 3: {
                    int i9 = 0;
                    int i10;
                    int i11;
                    // Switch tiles take their starting direction from the tile's direction bits.
                    // Two-way tiles 6 and 24 start with all exits allowed.
                    if ((i11 = (i10 = getCell(i5, i6)) & 0x1E) == 0) {
                        break;
                    }
                    switch (i11) {
                        case 8: {
                            n = 0;
                            break;
                        }
                        case 4: {
                            n = 1;
                            break;
                        }
                        case 2: {
                            n = 3;
                            break;
                        }
                        case 16: {
                            n = 2;
                            break;
                        }
                        case 6: {
                            n = 5;
                            i9 = 15;
                            break;
                        }
                        case 24: {
                            n = 4;
                            i9 = 15;
                            break;
                        }
                        default: {
                            n = 0;
                        }
                    }
                    int n5 = i9;
                    // Explicit direction bits in the entry override exits worked out from the
                    // neighbouring walls.
                    if ((i7 & 0x1E) != 0) {
                        if ((i7 & 8) != 0) {
                            n5 |= 1;
                        }
                        if ((i7 & 4) != 0) {
                            n5 |= 2;
                        }
                        if ((i7 & 2) != 0) {
                            n5 |= 8;
                        }
                        if ((i7 & 0x10) != 0) {
                            n5 |= 4;
                        }
                    } else {
                        if (isWestBlocked(i5, i6)) {
                            n5 |= 1;
                        }
                        if (isEastBlocked(i5, i6)) {
                            n5 |= 2;
                        }
                        if (isSouthBlocked(i5, i6)) {
                            n5 |= 8;
                        }
                        if (isNorthBlocked(i5, i6)) {
                            n5 |= 4;
                        }
                    }
                    // Marker numbers 1 to 9 map to slots 0 to 8 and to keys 1 to 9; other numbers
                    // leave the switch without a key.
                    if (i8 <= 0 || i8 > 9) break;
                    int n6 = i8 - 1;
                    markers[n6 * 4 + 0] = i5;
                    markers[n6 * 4 + 1] = i6;
                    markers[n6 * 4 + 2] = n;
                    markers[n6 * 4 + 3] = n5;
                    ++i1;
                    break;
                }
                case 5: {
                    n2 = 6;
                    break;
                }
                case 6: {
                    n2 = 7;
                    break;
                }
                case 7: {
                    n2 = 5;
                    break;
                }
                case 9: {
                    n2 = 10;
                    break;
                }
            }
            if (n2 == -1) continue;
            // i2 advances by 13 only for kept entries. More than 20 such entries would run past
            // the entities array.
            entities[i2 + 10] = n2;
            entities[i2 + 0] = i5;
            entities[i2 + 1] = i6;
            entities[i2 + 2] = i5 * cellWidth + halfCellWidth;
            entities[i2 + 3] = i6 * cellHeight + halfCellHeight;
            entities[i2 + 6] = entities[i2 + 2];
            entities[i2 + 7] = entities[i2 + 3];
            entities[i2 + 8] = 1;
            entities[i2 + 9] = i7;
            switch (n2) {
                case 4: {
                    entities[i2 + 4] = 258;
                    entities[i2 + 12] = 9999;
                    entities[i2 + 8] = entities[i2 + 8] | 0x100;
                    break;
                }
                case 5: {
                    entities[i2 + 4] = 260;
                    entities[i2 + 8] = 0;
                    entities[i2 + 12] = 9999;
                    break;
                }
                case 10: {
                    n = 0;
                    if ((i7 & 4) != 0) {
                        ++n;
                    }
                    if ((i7 & 0x10) != 0) {
                        n += 2;
                    }
                    entities[i2 + 4] = 0x100 | sprites[1].getEntryValue("car", n);
                    entities[i2 + 8] = entities[i2 + 8] | 2;
                    entities[i2 + 12] = 1;
                    break;
                }
                case 6: {
                    entities[i2 + 4] = -1;
                    // i2/13 is the entity index, which lines up with the per-entity effect
                    // players.
                    effectSprites[i2 / 13].setSequenceByName("wnd");
                    effectSprites[i2 / 13].setFps(i8 * 5);
                    entities[i2 + 11] = i8;
                    entities[i2 + 12] = 4;
                    entities[i2 + 8] = entities[i2 + 8] | 0x100;
                    break;
                }
                case 7: {
                    entities[i2 + 4] = -1;
                    effectSprites[i2 / 13].setSequenceByName(labelNames[i8]);
                    entities[i2 + 11] = i8;
                    entities[i2 + 12] = 4;
                    break;
                }
                default: {
                    if (i4 == 2) {
                        entities[i2 + 4] = 0x100 | sprites[1].getEntryValue(houseNames[n2], 0);
                        entities[i2 + 12] = 3;
                        entities[i2 + 8] = entities[i2 + 8] | 0x100;
                        break;
                    }
                    n = 0;
                    if ((i7 & 4) != 0) {
                        ++n;
                    }
                    if ((i7 & 0x10) != 0) {
                        n += 2;
                    }
                    entities[i2 + 4] = 0x100 | sprites[1].getEntryValue(vehicleNames[n2], n);
                    entities[i2 + 12] = 3;
                    break;
                }
            }
            i2 += 13;
        }
        return i1;
    }

    private void indexDirectionTiles() {
        if (tileMap != null) {
            for (int i1 = 0; i1 < tileCount; i1++) {
                int i2;
                if ((i2 = tileMap.getFrameTile(i1) & 0x1E) != 0) {
                    int i3;
                    switch (i2) {
                        case 2:
                            i3 = 3;
                            break;
                        case 4:
                            i3 = 1;
                            break;
                        case 6:
                            i3 = 5;
                            break;
                        case 8:
                            i3 = 0;
                            break;
                        case 16:
                            i3 = 2;
                            break;
                        case 24:
                            i3 = 4;
                            break;
                        default:
                            i3 = -1;
                            break;
                    }
                    // The first tile in the set with each direction is the one a switch uses to
                    // show that direction.
                    if (i3 != -1 && directionTiles[i3] == -1) {
                        directionTiles[i3] = i1;
                    }
                }
            }
        }
    }

    private void indexExitTiles() {
        exitIndex = -1;
        if (tileMap != null) {
            for (int i1 = 0; i1 < tileCount; i1++) {
                if ((tileMap.getFrameTile(i1) & 0x20) != 0) {
                    exitIndex = i1;
                    break;
                }
            }
        }
        // This loop reads tileMap without the null check above and runs even when no exit tile was
        // found, in which case it writes -1.
        for (int i1 = 0; i1 < rows; i1++) {
            for (int i2 = 0; i2 < columns; i2++) {
                if ((getCell(i2, i1) & 0x20) != 0) {
                    setCell(i2, i1, exitIndex);
                }
            }
        }
    }

    // turns the switch at the marker to the next direction its exits allow
    private int advanceMarker(int i1) {
        int i2 = markers[i1 * 4 + 2];
        int i3 = markers[i1 * 4 + 3];
        for (int i4 = 0; i4 < 4; i4++) {
            if (i2 != -1) {
                // Read the required mask before overwriting the direction, because the mask
                // belongs to the candidate direction that is about to be taken. Example: from 0
                // the candidate is 1 and needs mask 2, so it is taken only if exit bit 2 is set.
                int i5 = rotationTable[i2 * 2 + 1];
                i2 = rotationTable[i2 * 2 + 0];
                if ((i3 & i5) != 0) {
                    markers[i1 * 4 + 2] = i2;
                    // The tile is swapped only when the map had a tile with that exact direction
                    // flag set; otherwise only the marker's stored direction changes.
                    if (directionTiles[i2] != -1) {
                        setCell(markers[i1 * 4 + 0], markers[i1 * 4 + 1], directionTiles[i2]);
                    }
                    return i2;
                }
            }
        }
        return -1;
    }

    private void buildDrawList() {
        int i1 = 0;
        drawCount = 0;
        for (int i2 = 0; i2 < maxUnits; i2++) {
            int i3;
            if ((i3 = entityData[i2 * 16 + 0]) != -1) {
                drawList[i1 + 0] = entityData[i2 * 16 + 2] >> 8;
                drawList[i1 + 1] = entityData[i2 * 16 + 3] >> 8;
                int i4 = frameTable[i3];
                // 0xE00 + index draws a unit animation
                drawList[i1 + 2] = unitSprites != null && i4 < 0 ? 3584 + i2 : i4;
                drawCount++;
                i1 += 3;
            }
        }
        for (int i2 = 0; i2 < 20; i2++) {
            if (entities[i2 * 13 + 10] != -1 && (entities[i2 * 13 + 8] & 1) != 0) {
                drawList[i1 + 0] = entities[i2 * 13 + 2];
                drawList[i1 + 1] = entities[i2 * 13 + 3];
                // 0xF00 + index draws an entity animation
                drawList[i1 + 2] = entities[i2 * 13 + 4] == -1 ? 3840 + i2 : entities[i2 * 13 + 4];
                drawCount++;
                i1 += 3;
                // Flag 0x20 means the entity has a second, moving copy at its alt position. It
                // shares the same image code, so both appear in the draw list.
                if ((entities[i2 * 13 + 8] & 0x20) != 0) {
                    drawList[i1 + 0] = entities[i2 * 13 + 6];
                    drawList[i1 + 1] = entities[i2 * 13 + 7];
                    drawList[i1 + 2] = entities[i2 * 13 + 4];
                    drawCount++;
                    i1 += 3;
                }
            }
        }
        for (int i2 = 0; i2 < drawCount; i2++) {
            drawOrder[i2] = i2;
        }
        // bubble sort by y, then x
        boolean sorted = false;
        // The passes stop early once a pass makes no swap. Equal y with a smaller x comes first,
        // so overlapping sprites are painted back to front.
        for (int i3 = 0; i3 < drawCount && !sorted; i3++) {
            sorted = true;
            for (int i4 = 1; i4 < drawCount; i4++) {
                int i5 = drawOrder[i4 - 1];
                int i6 = drawOrder[i4];
                int i7 = drawList[i5 * 3 + 1];
                int i8 = drawList[i6 * 3 + 1];
                if (i7 > i8 || i7 == i8 && drawList[i5 * 3 + 0] > drawList[i6 * 3 + 0]) {
                    drawOrder[i4 - 1] = i6;
                    drawOrder[i4] = i5;
                    sorted = false;
                }
            }
        }
    }

    private void drawScene(Graphics graphics1) {
        if (backgroundMap != null) {
            for (int i1 = 0; i1 < maxUnits; i1++) {
                int i2;
                // Only unit kinds that have a frameMap entry (0 to 4) get a background column
                // drawn under them.
                if ((i2 = entityData[i1 * 16 + 0]) >= 0 && i2 < frameMap.length) {
                    int i3 = (entityData[i1 * 16 + 2] >> 8) - offsetX;
                    int i4 = (entityData[i1 * 16 + 3] >> 8) - offsetY;
                    backgroundMap.paintFrame(graphics1, frameMap[i2], i3, i4, false);
                }
            }
        }
        for (int i1 = 0; i1 < 9; i1++) {
            if (markers[i1 * 4 + 2] != -1) {
                int i3 = markers[i1 * 4 + 0] * cellWidth + halfCellWidth - offsetX;
                // Markers are drawn one and a half cells below the cell top, so the icon sits
                // under the switch tile and not on it.
                int i4 = markers[i1 * 4 + 1] * cellHeight + cellHeight * 3 / 2 - offsetY;
                HudPanel.sprites2.paintFrame(graphics1, 15 + i1, i3, i4, false);
            }
        }
        for (int i1 = 0; i1 < drawCount; i1++) {
            int i2 = drawOrder[i1] * 3;
            int i3 = drawList[i2 + 0] - offsetX;
            int i4 = drawList[i2 + 1] - offsetY;
            int i5;
            // High byte 14 (0xE00 codes) and 15 (0xF00 codes) pick animation players. Any other
            // high byte indexes sprites[], so a fixed frame code must carry a sheet number below
            // 4. Example: 0x102 draws frame 2 of sprites[1].
            if ((i5 = drawList[i2 + 2] >> 8) == 14) {
                int i6 = drawList[i2 + 2] & 0xFF;
                if (unitSprites != null) {
                    unitSprites[i6].drawAt(graphics1, i3, i4);
                }
            } else if (i5 == 15) {
                int i6 = drawList[i2 + 2] & 0xFF;
                if (effectSprites != null) {
                    effectSprites[i6].drawAt(graphics1, i3, i4);
                }
            } else {
                int i6 = drawList[i2 + 2] & 0xFF;
                sprites[i5].paintFrame(graphics1, i6, i3, i4, false);
            }
        }
        if (showHints) {
            for (int i1 = 0; i1 < 20; i1++) {
                if (entities[i1 * 13 + 10] != -1) {
                    paintPanel(graphics1, i1);
                }
            }
        }
    }

    public final void onUpdate() {
        // The order matters: initLevel allocates the arrays that setupRound fills. levelId is
        // only 35 or 64 here, so other values leave tables unset.
        initLevel(levelId);
        multiplier = 1;
        showHints = false;
        timer = 0;
        hasBonus = false;
        game.primaryWorker.reset();
        game.primaryWorker.clear();
        if (levelId == 35) {
            threshold1 = 54;
            threshold2 = 99;
            threshold3 = 135;
            levelCount = frameTotal;
            cycleLength = 12;
            timer = 100;
            spawnTypeCount = 4;
            unitSpeeds = carSpeeds;
            pauseTimes = carPauses;
            pauseDelays = null;
            speed = 3;
            spawnChances = null;
            nextEventTime = null;
            nextActionTime = null;
            game.loadResource("/carbon2.mid", "audio/midi", 1);
            game.setLoopCount(1, -1);
            game.primaryWorker.enqueue(55, (char[][])null);
            setTargetCount(1);
        } else if (levelId == 64) {
            threshold1 = 74;
            threshold2 = 104;
            threshold3 = 144;
            levelCount = frameTotal;
            cycleLength = 12;
            timer = 100;
            spawnTypeCount = 4;
            unitSpeeds = windSpeeds;
            pauseTimes = windPauses;
            pauseDelays = windDelays;
            speed = 3;
            spawnChances = windChances;
            barColors = palette;
            nextEventTime = new long[20];
            nextActionTime = new long[20];
            initPanels(4, 4);
            game.loadResource("/energy4.mid", "audio/midi", 1);
            game.setLoopCount(1, -1);
            game.primaryWorker.enqueue(51, (char[][])null);
            setTargetCount(1);
        }
        game.layout(this, 7);
        setupRound();
        state = 0;
    }

    private void advanceRound() {
        ++multiplier;
        launchVolley();
    }

    private void setupRound() {
        int i1 = multiplier - 1;
        int i2 = MathUtil.cycleIndex(multiplier, cycleLength) - 1;
        if (i1 > levelCount - 1) {
            i1 = levelCount - 1;
        }
        // unitSpeed is a per-step value times cellWidth, used as 1/256 pixels per
        // second.
        unitSpeed = unitSpeeds[i2] * cellWidth;
        tickDelay = pauseTimes[i2];
        spawnChance = spawnChances != null ? spawnChances[i2] : 0;
        // This tests spawnChances but reads pauseDelays; both are set only on level 64.
        pauseDelay = spawnChances != null ? pauseDelays[i2] : 0;
        successStreak = 0;
        setFrame(i1);
        clearUnits();
        buildEntities();
        loadSpawnPoint();
        this.nextTick = 0L;
        pickSlot = MathUtil.random(4);
        // All 20 schedule slots are reset here, and the 8 type counts.
        for (int i3 = 0; i3 < 20; i3++) {
            if (i3 < 8) typeCounts[i3] = 0;
            if (nextEventTime != null) {
                nextEventTime[i3] = -1L;
            }
            if (nextActionTime == null) continue;
            nextActionTime[i3] = -1L;
        }
        if (levelId == 35) {
            indexExitTiles();
        }
        buildDrawList();
    }

    private void initPanels(int i1, int i2) {
        showHints = true;
        colorCount = i1;
        rowCount = i2;
        cellSize = cellWidth / 3;
        cellSize = MathUtil.roundUp(cellSize);
        panelWidth = cellSize + 4;
        // One cell plus a one-pixel gap per row, plus border and padding. Example: cellSize 8 and
        // 4 rows give 9*4+3 = 39.
        panelHeight = (cellSize + 1) * i2 + 2 + 1;
        halfPanelWidth = panelWidth / 2;
        halfPanelHeight = panelHeight / 2;
        panelBars = new int[20][];
        for (int i3 = 0; i3 < 20; i3++) {
            panelBars[i3] = new int[i1];
            for (int i4 = 0; i4 < i1; i4++) {
                panelBars[i3][i4] = -1;
            }
        }
    }

    private void paintPanel(Graphics graphics1, int i1) {
        int n;
        int n2;
        if (panelBars[i1] == null || (entities[i1 * 13 + 8] & 0x100) == 0) {
            return;
        }
        int i2 = entities[i1 * 13 + 2] - offsetX;
        int i3 = entities[i1 * 13 + 3] - offsetY;
        int i4 = 0;
        int i5 = 0;
        int i6 = 0;
        int i7 = 0;
        int i8 = 0;
        int i9 = 0;
        if ((entities[i1 * 13 + 9] & 0x10) != 0) {
            // Vertical panels sit one cell to the side, toward the centre of the screen, and are
            // kept 4 px inside the view.
            i2 = i2 > viewWidth / 2 ? (i2 -= cellWidth) : (i2 += cellWidth);
            i4 = i2 - halfPanelWidth;
            i5 = i3 - halfPanelHeight;
            i6 = panelWidth;
            i7 = panelHeight;
            if (i5 < 4) {
                i5 = 4;
            }
            if (i5 > viewHeight - (i7 + 4)) {
                i5 = viewHeight - (i7 + 4);
            }
            i8 = 0;
            i9 = cellSize + 1;
        } else {
            i3 += cellWidth;
            i4 = i2 - halfPanelHeight;
            i5 = i3 - halfPanelWidth;
            i6 = panelHeight;
            i7 = panelWidth;
            if (i4 < 4) {
                i4 = 4;
            }
            if (i4 > viewWidth - (i6 + 4)) {
                i4 = viewWidth - (i6 + 4);
            }
            i8 = cellSize + 1;
            i9 = 0;
        }
        graphics1.setColor(8421504);
        graphics1.fillRect(i4, i5, i6, i7);
        graphics1.setColor(10526880);
        graphics1.drawRect(i4, i5, i6 - 1, i7 - 1);
        i4 += 2;
        i5 += 2;
        for (int i10 = 0; i10 < rowCount; i10++) {
            // Vertical panels fill from the bottom, so the order of slots is reversed.
            n = (entities[i1 * 13 + 9] & 0x10) != 0 ? panelBars[i1][rowCount - 1 - i10] : panelBars[i1][i10];
            n2 = 10526880;
            if (n >= 0 && n < colorCount) {
                n2 = barColors[n];
            }
            graphics1.setColor(n2);
            graphics1.fillRect(i4, i5, cellSize, cellSize);
            i4 += i8;
            i5 += i9;
        }
    }
}
