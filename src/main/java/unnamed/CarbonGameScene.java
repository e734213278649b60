/*
 * Runs two tile-grid mini-game levels, 35 and 64, chosen by levelId. onStart loads the level's
 * assets and difficulty tables, then setupRound builds the entity records from the map's object
 * list. Each play frame onUpdate moves units along the track, lets key codes 1 to 9 turn switch
 * markers 0 to 8, updates the static entities, spawns new units once mapTime passes nextTick, and
 * rebuilds a sorted draw list that onRender paints. Units live in 16-int slots of entityData and
 * static entities in 13-int records of entities. When a unit leaves the track or reaches an exit,
 * a level-specific handler applies it to a nearby entity, changing fill amounts, score and timer,
 * and goalReached moves play to the next round.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CarbonGameScene extends TileGrid {
    /**
     * Sprite sheets picked by the high byte of a draw id. On level 35, sheet 0 holds the unit
     * frames and sheet 1 the house, vehicle and car frames used by entity records. On level 64,
     * only sheet 0 is loaded.
     */
    public ResourceTable[] sprites;
    /**
     * One animation per unit slot, created only on level 64. It stays null on level 35, where
     * units are drawn from frameTable frames instead.
     */
    public AnimationPlayer[] unitSprites;
    /**
     * One animation per entity record, 20 in all, created only on level 64 and indexed by the same
     * entity number as entities.
     */
    public AnimationPlayer[] effectSprites;
    public Sprite backgroundMap;
    public ResourceTable effectSheet;
    /**
     * Five pooled one-shot animations. showBubble reuses any one whose isFinished() is true.
     */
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
    /**
     * Frame in backgroundMap painted under a unit, indexed by unit kind. Five entries, so only
     * kinds 0 to 4 get one.
     */
    private int[] frameMap;
    /**
     * Draw ids for level-35 unit kinds. Values below 256 have a high byte of 0, so drawScene
     * paints them from sheet 0.
     */
    private int[] carFrames;
    /**
     * Draw ids for level-64 unit kinds. -1 tells buildDrawList to use the unit's own animation
     * instead of a fixed frame.
     */
    private int[] windFrames;
    /**
     * Colours passed to setColor for panel bars, indexed by a bar value from 0 to colorCount-1.
     */
    private int[] palette;
    /**
     * Sheet-1 entry names for type-2 map objects, indexed by their kind.
     */
    private String[] houseNames;
    /**
     * Sheet-1 entry names for the other vehicle kinds, indexed by kind. spawnUnit also indexes it
     * by spawn type.
     */
    private String[] vehicleNames;
    /**
     * Sequence names for a kind-7 entity's amount. Five names cover amounts 0 to 4, and applyWind
     * caps amount at the capacity of 4.
     */
    private String[] labelNames;
    /**
     * Points at carFrames or windFrames and maps a unit kind to its draw id.
     */
    private int[] frameTable;
    public int smokeCount;
    /**
     * Type spawned last. The next spawn search starts after a random offset from it.
     */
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
    /**
     * True when the current round's target is met. onUpdate then advances and rebuilds the round.
     */
    public boolean goalReached;
    public boolean allCharged;
    /**
     * Sum of typeCounts after countDemand.
     */
    public int totalDemand;
    /**
     * Lightning deliveries on level 64 since setupRound, compared with windThresholds.
     */
    public int successStreak;
    /**
     * mapTime after which spawnUnit or updateWeather runs again. Zero after setupRound, so the
     * first check fires at once.
     */
    public long nextTick = 0L;
    public boolean showHints;
    public int spawnX;
    public int spawnY;
    /**
     * Number of unit slots in entityData and in unitSprites.
     */
    public int maxUnits;
    /**
     * Outstanding demand per unit kind, from countDemand. Eight slots, so only kinds 0 to 7 are
     * counted.
     */
    public int[] typeCounts;
    // 20 records of 13 ints: tile x, tile y, pixel x, pixel y, frame, -, alt x, alt y, flags, directions, kind, amount, capacity
    private int[] entities;
    // triples of x, y and draw id
    private int[] drawList;
    /**
     * drawOrder holds up to 49 indices into drawList. That is 9 units plus up to two items, main
     * and alt position, for each of the 20 entities. drawList keeps three ints per item, hence
     * 147.
     */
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
    /**
     * Switch markers at stride 4: column, row, direction index (-1 when unused) and exit mask.
     * Nine are used, one per key code 1 to 9.
     */
    public int[] markers;
    /**
     * Per-entity mapTime of the next amount decay. -1 means not scheduled yet, and updateIndicator
     * then picks a time.
     */
    public long[] nextEventTime;
    /**
     * Per-entity mapTime of the next emission check. -1 means not scheduled yet.
     */
    public long[] nextActionTime;
    /**
     * First tile index found for each direction index 0 to 5 by indexDirectionTiles. -1 where the
     * tile set has no such tile.
     */
    private int[] directionTiles = {-1, -1, -1, -1, -1, -1};
    public int[] barColors;
    // pairs of next direction and required exit mask
    private int[] rotationTable = {
        1, 2, 2, 4, 3, 8, 0, 1, 5, 15, 4, 15
    };
    public int spawnTypeCount;
    public int[] pauseDelays;

    public CarbonGameScene(int level) {
        super(null, 1, level);
        sprites = new ResourceTable[4];
        unitSprites = null;
        effectSprites = null;
        // Twelve-entry tables indexed by the zero-based cycle step. onStart points unitSpeeds,
        // pauseTimes, pauseDelays and spawnChances at either the car set or the wind set.
        carSpeeds = new int[]{576, 608, 608, 640, 672, 640, 688, 720, 704, 736, 800, 864};
        carPauses = new int[]{5000, 4600, 4200, 3800, 3400, 3000, 2600, 2200, 1800, 1400, 1000, 600};
        windSpeeds = new int[]{512, 528, 560, 560, 560, 576, 592, 720, 704, 736, 800, 864};
        windPauses = new int[]{4500, 3500, 3000, 2800, 2300, 2200, 1000, 1000, 1000, 1000, 1000, 600};
        windDelays = new int[]{4000, 3000, 2500, 2000, 2500, 2500, 2000, 1000, 1000, 1000, 1000, 1000};
        spawnIntervals = new int[]{5500, 6000, 5250, 4250, 3750, 5500, 6000, 6000, 3000, 3000, 3000, 3000};
        lightningIntervals = new int[]{7000, 6000, 5000, 4750, 4500, 4700, 5000, 5000, 4000, 4000, 4000, 4000};
        windChances = new int[]{5, 8, 15, 15, 20, 20, 20, 10, 10, 10, 10, 10};
        windThresholds = new int[]{5, 9, 20, 40, 30, 40, 40, 400, 23, 23, 23, 23};
        // Sequence names indexed by level-64 unit kind. updateWeather adds kinds 0 and 2, and
        // emitUnit adds kinds 1 and 3.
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
        // Fixed before initLevel, which sizes unitSprites and entityData from it.
        maxUnits = 9;
    }

    /**
     * Builds the per-level map, sheets and animation pools. Only levels 35 and 64 load anything.
     */
    private void initLevel(int level) {
        if (level == 35) {
            load("/dist2", "/disttile", null);
        } else {
            if (level == 64) {
                load("/dist4", "/disttile", null);
            }
        }
        updateOffset();
        setScreen(0);
        indexDirectionTiles();
        // Sized for the most items buildDrawList can add: 9 units and 2 per entity (49), at three
        // ints each (147).
        drawOrder = new int[49];
        drawList = new int[147];
        drawCount = 0;
        backgroundMap = null;
        if (level == 35) {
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
            // Level 35 has no unitSprites, so every unit kind needs a real frame in carFrames.
            frameTable = carFrames;
            smokeCount = 0;
        } else {
            if (level == 64) {
                sprites[0] = new ResourceTable(GameScreen.instance);
                sprites[0].loadBundleSimple("/wind.png", "/wind.dat", "/wind.ani");
                sprites[0].anchor(34);
                effectSheet = new ResourceTable(GameScreen.instance);
                effectSheet.loadBundleSimple("/fxs.png", "/fxs.dat", "/fxs.ani");
                effectSheet.anchor(34);
                // Twenty players, one per entity record, so entity index i always drives
                // effectSprites[i].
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
        // Fresh per-level storage: 20 entity records of 13 ints, the marker table and maxUnits
        // unit slots of 16 ints.
        entities = new int[20 * 13];
        markers = new int[9 * 6];
        entityData = new int[maxUnits * 16];
        typeCounts = new int[8];
        goalReached = false;
    }

    /**
     * Frame-driven state machine. State 0 moves straight to 3, and state 1 is live play. State 2
     * hands the round end to game.finishRound, 3 shows the score text and 4 handles bonus input.
     */
    public final void onUpdate(int elapsed) {
        switch (state) {
            case 0: {
                state = 3;
                return;
            }
            case 1: {
                // Flag bit 1 guards a one-off sprite sequence queued on the first level-64 play
                // frame.
                if (levelId == 64 && (flags & 1) == 0) {
                    int frame = sprites[0].getEntryValue("tut", 0);
                    Sprite[] images = {
                        sprites[0], game.primaryWorker.spriteSheet, sprites[0]
                    };
                    int[] frames = {frame, 1, 12};
                    game.primaryWorker.enqueueSprites(-1, (char[][])null, images, frames);
                    flags |= 1;
                }
                // Tiles and units advance before input, so a switch turned this frame affects
                // units from the next frame.
                updateTiles(true);
                moveUnits(elapsed);
                // Each key code n turns marker n-1. A marker whose direction is -1 stays
                // unchanged.
                if (GameScreen.isKeyPressed(1)) {
                    advanceMarker(0);
                }
                if (GameScreen.isKeyPressed(2)) {
                    advanceMarker(1);
                }
                if (GameScreen.isKeyPressed(3)) {
                    advanceMarker(2);
                }
                if (GameScreen.isKeyPressed(4)) {
                    advanceMarker(3);
                }
                if (GameScreen.isKeyPressed(5)) {
                    advanceMarker(4);
                }
                if (GameScreen.isKeyPressed(6)) {
                    advanceMarker(5);
                }
                if (GameScreen.isKeyPressed(7)) {
                    advanceMarker(6);
                }
                if (GameScreen.isKeyPressed(8)) {
                    advanceMarker(7);
                }
                if (GameScreen.isKeyPressed(9)) {
                    advanceMarker(8);
                }
                updateEffects(elapsed);
                advanceBubbles();
                // Spawning is timed by mapTime. Each call pushes nextTick forward, so at most one
                // spawn happens per frame.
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
                if (score > GameScreen.bestScores[GameScreen.selectedGame]) {
                    newBest = true;
                }
                // A timer that has run out ends play through showResultText before goalReached is
                // checked. The timer is floored at 0, since checkHarvest and updateIndicator
                // subtract from it.
                if (timer <= 0 && state != 4) {
                    timer = 0;
                    showResultText();
                } else {
                    // advanceRound increments round before setupRound, so the new round's tables
                    // and screen come from the new round value.
                    if (goalReached) {
                        advanceRound();
                        setupRound();
                    }
                }
                checkScoreThresholds();
                return;
            }
            case 2: {
                game.finishRound();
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

    /**
     * The grid is drawn first, then units and entities, then bubbles, and the HUD last so it sits
     * on top.
     */
    public final void onRender(Graphics graphics) {
        draw(graphics, 0, 0);
        drawScene(graphics);
        paintBubbles(graphics);
        game.paintHud(graphics);
    }

    private void spawnUnit() {
        // Refreshes typeCounts so only kinds some entity still has room for are spawned.
        countDemand();
        nextTick = mapTime + 500L;
        int remaining = spawnTypeCount;
        // Slot search starts one past a random offset from the last pick and wraps through
        // spawnTypeCount types, taking the first type still needed. If none has demand the 500 ms retry
        // delay stays in place.
        int type = pickSlot + MathUtil.random(spawnTypeCount);
        // Worked case: with spawnTypeCount 4, pickSlot 2 and a random value of 1, type starts at
        // 3. The loop then tests types 0, 1, 2 and 3 in turn.
        while (remaining > 0) {
            type++;
            type %= spawnTypeCount;
            remaining--;
            if (typeCounts[type] <= 0) continue;
            // The unit starts at the spawn cell heading in direction bit 0x10. If addUnit finds no
            // free slot, the unit is dropped but tickDelay still applies.
            addUnit(spawnX, spawnY, type, 16, null);
            pickSlot = type;
            nextTick = mapTime + tickDelay;
            // Bits 0 to 3 of flags mark spawn types already introduced, so each type's sprite
            // sequence is queued once while its bit stays set.
            int bit = 1 << type;
            if ((flags & bit) == 0) {
                int unitFrame = carFrames[type] & 0xFF;
                int vehicleFrame = sprites[1].getEntryValue(vehicleNames[type], 0);
                Sprite[] images = {
                    sprites[0], game.primaryWorker.spriteSheet, sprites[1]
                };
                int[] frames = {unitFrame, 1, vehicleFrame};
                game.primaryWorker.enqueueSprites(-1, (char[][])null, images, frames);
                flags |= bit;
            }
            break;
        }
    }

    private void updateWeather() {
        // Subtracting 1 turns the cycle value into a zero-based index into the 12-entry tables.
        int cycleStep = MathUtil.cycleIndex(round, cycleLength) - 1;
        // The round ends once the lightning streak reaches the cycle's threshold. No further
        // clouds spawn that frame.
        goalReached = successStreak >= windThresholds[cycleStep];
        if (goalReached) {
            return;
        }
        nextTick = mapTime + 500L;
        nextTick = mapTime + tickDelay;
        // spawnChance is a percentage from windChances. A roll at or below it adds the heavier
        // cloud kind 2, otherwise kind 0.
        if (MathUtil.random(100) <= spawnChance) {
            addUnit(spawnX, spawnY, 2, 16, effectNames);
        } else {
            addUnit(spawnX, spawnY, 0, 16, effectNames);
        }
    }

    /**
     * A kind of -1 marks a free slot for addUnit, moveUnits and the other unit scans.
     */
    private void clearUnits() {
        for (int unit = 0; unit < maxUnits; unit++) {
            entityData[unit * 16 + 0] = -1;
        }
    }

    // unit records are 16 ints: kind, -, x and y in 1/256 pixels, -, -, direction, speed
    private int addUnit(int col, int row, int kind, int direction, String[] sequenceNames) {
        // Centre of the cell in pixels, stored shifted left by 8. Worked case: col 2, row 1,
        // cellWidth 16 and half cell 8 give x 40 and y 24, stored as 10240 and 6144. Returns the
        // slot used, or -1 when all maxUnits slots are taken.
        int x = col * cellWidth + halfCellWidth;
        int y = row * cellWidth + halfCellHeight;
        for (int unit = 0; unit < maxUnits; unit++) {
            if (entityData[unit * 16 + 0] != -1) continue;
            entityData[unit * 16 + 2] = x << 8;
            entityData[unit * 16 + 3] = y << 8;
            entityData[unit * 16 + 0] = kind;
            entityData[unit * 16 + 6] = direction;
            entityData[unit * 16 + 7] = unitSpeed;
            if (sequenceNames != null) {
                // Only level 64 passes sequence names, and only there does unitSprites exist.
                unitSprites[unit].setSequenceByName(sequenceNames[kind]);
            }
            return unit;
        }
        return -1;
    }

    private void removeUnit(int unit) {
        entityData[unit * 16 + 0] = -1;
    }

    /**
     * Moves every live unit by speed times elapsed, in chunks of at most half a cell, with the
     * cell checks after each chunk. Worked case: a unitSpeed of 576*16 = 9216 and elapsed 50 give
     * a budget of 460. A half cell of 8 gives a maxStep of 2048, so this is one chunk of 460.
     */
    private void moveUnits(int elapsed) {
        int maxStep = halfCellWidth << 8;
        for (int unit = 0; unit < maxUnits; unit++) {
            if (entityData[unit * 16 + 0] != -1) {
                int budget = entityData[unit * 16 + 7] * elapsed / 1000;
                while (budget > 0) {
                    int cell;
                    int x = entityData[unit * 16 + 2];
                    int y = entityData[unit * 16 + 3];
                    int direction = entityData[unit * 16 + 6];
                    int step = budget > maxStep ? maxStep : budget;
                    // The cell under the unit is read before the move. A cell without bit 1
                    // releases the unit at once.
                    if (((cell = getCellAtPixel(x >> 8, y >> 8)) & 1) == 0) {
                        releaseUnit(unit);
                        budget = 0;
                        continue;
                    }
                    // Bits 2 and 8 move toward smaller x or y, bits 4 and 0x10 toward larger. Bits
                    // 0x18 select the y axis and bits 6 the x axis.
                    if ((direction & 0xA) != 0) {
                        step = -step;
                    }
                    if ((direction & 0x18) != 0) {
                        y += step;
                    } else if ((direction & 6) != 0) {
                        x += step;
                    }
                    entityData[unit * 16 + 2] = x;
                    entityData[unit * 16 + 3] = y;
                    // A unit that had to be pushed off another stops for the rest of this frame.
                    if (separateUnit(unit)) {
                        budget = 0;
                        continue;
                    }
                    // Cell-boundary handling: an exit cell (0x20) releases the unit, a direction
                    // cell (0x1E bits) may turn it, and a plain cell with a zero value ahead calls
                    // stepEntity.
                    if (crossesCell(x >> 8, y >> 8, direction)) {
                        if ((cell & 0x20) != 0) {
                            releaseUnit(unit);
                            budget = 0;
                            continue;
                        }
                        if ((cell & 0x1E) != 0) {
                            int newDirection;
                            if ((newDirection = TileGrid.filterDirections(cell, direction)) != 0) {
                                setDirection(unit, newDirection);
                            }
                        } else {
                            int ahead;
                            if ((ahead = cellValueAt(x >> 8, y >> 8, direction)) == 0) {
                                stepEntity(unit);
                            }
                        }
                    }
                    // Subtracts a whole maxStep even after a shorter last chunk, which ends the
                    // loop.
                    budget -= maxStep;
                }
            }
            // Animations advance for every slot, used or free, once per frame.
            if (unitSprites != null) {
                unitSprites[unit].advanceFrame(false);
            }
            if (effectSprites == null) continue;
            effectSprites[unit].advanceFrame(false);
        }
        // Entities past the unit slots have effect animations too.
        for (int entity = maxUnits; effectSprites != null && entity < effectSprites.length; entity++) {
            effectSprites[entity].advanceFrame(false);
        }
    }

    /**
     * Pushes the unit back along its own movement axis off any other unit closer than 1536 (6
     * pixels) on both axes. Worked case: dx of -512 gives a push of (1536-512) times the sign,
     * -1024. Returns whether any push happened.
     */
    private boolean separateUnit(int unit) {
        boolean pushed = false;
        int x = entityData[unit * 16 + 2];
        int y = entityData[unit * 16 + 3];
        int direction = entityData[unit * 16 + 6];
        for (int other = 0; other < maxUnits; other++) {
            if (entityData[other * 16 + 0] == -1 || other == unit) continue;
            int dx = x - entityData[other * 16 + 2];
            int dy = y - entityData[other * 16 + 3];
            if (MathUtil.abs(dx) >= 1536 || MathUtil.abs(dy) >= 1536) continue;
            pushed = true;
            dx = (1536 - MathUtil.abs(dx)) * MathUtil.sign(dx);
            dy = (1536 - MathUtil.abs(dy)) * MathUtil.sign(dy);
            if ((direction & 0x18) != 0) {
                y += dy;
                continue;
            }
            if ((direction & 6) == 0) continue;
            x += dx;
        }
        entityData[unit * 16 + 2] = x;
        entityData[unit * 16 + 3] = y;
        entityData[unit * 16 + 6] = direction;
        return pushed;
    }

    /**
     * Walks visible entity records. Moving ones (0x10) travel off screen, and the rest get the
     * level's per-entity update.
     */
    private void updateEffects(int elapsed) {
        if (levelId == 64) {
            allCharged = true;
        }
        for (int entity = 0; entity < 20; entity++) {
            int base;
            int kind;
            if ((kind = entities[(base = entity * 13) + 10]) == -1 || (entities[base + 8] & 1) == 0) continue;
            // moveEntity returns true once the record is two cells past the view. A moving alt
            // copy (0x20) is then stopped by clearing 0x30, so the entity stays. Otherwise bit 1
            // is cleared, hiding it from later updates and drawing.
            if ((entities[base + 8] & 0x10) != 0) {
                if (!moveEntity(entity, elapsed)) continue;
                if ((entities[base + 8] & 0x20) != 0) {
                    entities[base + 8] &= 0xFFFFFFCF;
                    continue;
                }
                entities[base + 8] &= 0xFFFFFFFE;
                continue;
            }
            if (levelId == 35) {
                updateSmoke(base);
                continue;
            }
            if (levelId != 64) continue;
            updateIndicator(entity);
        }
        // allCharged is set before the loop and cleared by any unfilled storm indicator, so the
        // achievement needs every kind-7 entity at capacity in the same frame.
        if (levelId == 64 && allCharged) {
            GameScreen.showMessageOnce(4096);
        }
    }

    /**
     * Acts only when amount has reached capacity. An entity with flag 2 resets amount and sends an
     * alt copy moving from its own spot with a smoke bubble. Any other entity starts moving
     * itself.
     */
    private void updateSmoke(int base) {
        int room;
        if ((room = entities[base + 12] - entities[base + 11]) > 0) {
            return;
        }
        if ((entities[base + 8] & 2) != 0) {
            entities[base + 6] = entities[base + 2];
            entities[base + 7] = entities[base + 3];
            entities[base + 8] |= 0x30;
            entities[base + 11] = 0;
            showBubble(entities[base + 2], entities[base + 3], "smoke");
        } else {
            entities[base + 8] |= 0x10;
        }
    }

    /**
     * Level-64 entity logic. Kind 6 decays, shows bars and emits lightning. Kind 7 decays, shows a
     * label and drains the timer when empty.
     */
    private void updateIndicator(int entity) {
        int kind = entities[entity * 13 + 10];
        long now = mapTime;
        int cycleStep = MathUtil.cycleIndex(round, cycleLength) - 1;
        int amount = 0;
        if (kind == 6) {
            amount = entities[entity * 13 + 11];
            if (nextEventTime[entity] == -1L) {
                // The first decay is offset by a random extra up to 8000 ms, so entities don't all
                // decay together. Later decays use the plain interval.
                nextEventTime[entity] = now + spawnIntervals[cycleStep] + MathUtil.random(8000);
            }
            if (nextEventTime[entity] < now) {
                if (amount > 0) {
                    amount = MathUtil.max(amount - 1, 0);
                    entities[entity * 13 + 11] = amount;
                }
                nextEventTime[entity] = now + spawnIntervals[cycleStep];
            }
            if (effectSprites != null) {
                // Animation speed follows the level, 5 fps per unit of amount, so an empty entity
                // has fps 0.
                effectSprites[entity].setFps(amount * 5);
            }
            if (nextActionTime[entity] == -1L) {
                nextActionTime[entity] = now + MathUtil.random(1000);
            }
            if (nextActionTime[entity] < now) {
                // Below a level of 3 the check comes back every 250 ms. At 3 or more it emits a
                // unit and then waits pauseDelay.
                if (amount < 3) {
                    nextActionTime[entity] = now + 250L;
                } else {
                    emitUnit(entity);
                    nextActionTime[entity] = now + pauseDelay;
                }
            }
            // Fills the first amount bars with their own index and clears the rest. Worked case:
            // amount 2 with 4 bars gives 0, 1, -1, -1.
            for (int bar = 0; bar < panelBars[entity].length; bar++) {
                if (bar < amount) {
                    panelBars[entity][bar] = bar;
                    continue;
                }
                panelBars[entity][bar] = -1;
            }
        } else if (kind == 7) {
            // Any kind-7 entity below capacity clears allCharged for this frame.
            if ((amount = entities[entity * 13 + 11]) < entities[entity * 13 + 12]) {
                allCharged = false;
            }
            if (nextEventTime[entity] == -1L) {
                nextEventTime[entity] = now + lightningIntervals[cycleStep] + MathUtil.random(6000);
            }
            if (nextEventTime[entity] < now) {
                if (amount > 0) {
                    amount = MathUtil.max(amount - 1, 0);
                    // Flag bits 0x40 and 0x80 make the two warning sequences play once each.
                    if (amount == 1 && (flags & 0x40) == 0) {
                        int frame = sprites[0].getEntryValue("lit", 1);
                        Sprite[] images = {
                            sprites[0], game.primaryWorker.spriteSheet, game.primaryWorker.spriteSheet
                        };
                        int[] frames = {frame, 1, 4};
                        game.primaryWorker.enqueueSprites(-1, (char[][])null, images, frames);
                        flags |= 0x40;
                    }
                    if (amount == 0) {
                        if ((flags & 0x80) == 0) {
                            Sprite[] images = {
                                game.primaryWorker.spriteSheet
                            };
                            int[] frames = {4};
                            game.primaryWorker.enqueueSprites(-1, (char[][])null, images, frames);
                            flags |= 0x80;
                        }
                        timer -= 4;
                    }
                    entities[entity * 13 + 11] = amount;
                    nextEventTime[entity] = now + lightningIntervals[cycleStep];
                } else {
                    // An already empty entity costs 4 timer units every 1000 ms until something
                    // refills it.
                    timer -= 4;
                    nextEventTime[entity] = now + 1000L;
                }
            }
            if (effectSprites != null) {
                // amount stays between 0 and 4 here, matching the five labelNames.
                effectSprites[entity].setSequenceByName(labelNames[amount]);
            }
        }
    }

    /**
     * Moves a record, or its alt copy when flag 0x20 is set, by speed cells per second along one
     * axis. Bit 0x10 wins over 2 and 4, and bit 8 has no effect. Worked case: speed 3, cellWidth
     * 16 and elapsed 50 give 2 pixels. Returns true once it is more than two cells outside the
     * view.
     */
    private boolean moveEntity(int entity, int elapsed) {
        boolean gone = false;
        int base = entity * 13;
        int direction = entities[base + 9];
        int x = (entities[base + 8] & 0x20) != 0 ? entities[base + 6] : entities[base + 2];
        int y = (entities[base + 8] & 0x20) != 0 ? entities[base + 7] : entities[base + 3];
        int distance = speed * cellWidth * elapsed / 1000;
        if ((direction & 0x10) != 0) {
            y += distance;
        } else if ((direction & 2) != 0) {
            x -= distance;
        } else if ((direction & 4) != 0) {
            x += distance;
        }
        int margin = 2 * cellWidth;
        if (x < -margin || x > viewWidth + margin || y < -margin || y > viewHeight + margin) {
            gone = true;
        }
        if ((entities[base + 8] & 0x20) != 0) {
            entities[base + 6] = x;
            entities[base + 7] = y;
        } else {
            entities[base + 2] = x;
            entities[base + 3] = y;
        }
        return gone;
    }

    private void releaseUnit(int unit) {
        // Both level handlers shown return true on every path, so a released unit's slot is always
        // freed.
        if (checkRelease(unit)) {
            removeUnit(unit);
        }
    }

    private boolean checkRelease(int unit) {
        boolean remove = true;
        if (levelId == 35) {
            remove = checkHarvest(unit);
        } else if (levelId == 64) {
            remove = applyWind(unit);
        }
        return remove;
    }

    /**
     * Level-35 delivery. A unit beside an entity of its own kind with room fills it by one and
     * scores. Otherwise the timer loses 5, and the nearest kind-10 entity gains one amount.
     */
    private boolean checkHarvest(int unit) {
        int x = entityData[unit * 16 + 2] >> 8;
        int y = entityData[unit * 16 + 3] >> 8;
        int kind = entityData[unit * 16 + 0];
        int col = pixelToColumn(x);
        int row = pixelToRow(y);
        // Within one tile in each axis, of the unit's kind, and below capacity.
        int target = findIdleEntity(col, row, kind);
        int nearest = findNearestEntity(col, row, 10);
        if (target != -1 && entities[target * 13 + 10] == kind) {
            if ((flags & 0x20) == 0) {
                Sprite[] images = {
                    game.primaryWorker.spriteSheet
                };
                int[] frames = {5};
                game.primaryWorker.enqueueSprites(-1, (char[][])null, images, frames);
                flags |= 0x20;
            }
            entities[target * 13 + 11] = entities[target * 13 + 11] + 1;
            score++;
            // On an exit cell the tile shown becomes exitIndex plus the new amount, so the tiles
            // after the exit tile show fill levels.
            if ((getCellAtPixel(x, y) & 0x20) != 0) {
                setCellAtPixel(x, y, exitIndex + entities[target * 13 + 11]);
            }
            return true;
        }
        timer -= 5;
        if (nearest != -1) {
            if ((flags & 0x10) == 0) {
                Sprite[] images = {
                    game.primaryWorker.spriteSheet
                };
                int[] frames = {4};
                game.primaryWorker.enqueueSprites(-1, (char[][])null, images, frames);
                flags |= 0x10;
            }
            if (kind == 3 && ++smokeCount == 5) {
                GameScreen.showMessageOnce(4);
            }
            // A kind-10 entity has capacity 1, so this reaches capacity and makes updateSmoke send
            // off its smoke copy on the next updateEffects.
            entities[nearest * 13 + 11] = entities[nearest * 13 + 11] + 1;
        }
        return true;
    }

    /**
     * Level-64 delivery. Lightning kinds 1 and 3 add 1 or 2 to any entity within one tile that has
     * room, score, extend the streak and delay its decay. Cloud kinds 0 and 2 add 1 or 2 without
     * scoring.
     */
    private boolean applyWind(int unit) {
        int x = entityData[unit * 16 + 2];
        int y = entityData[unit * 16 + 3];
        int kind = entityData[unit * 16 + 0];
        int col = pixelToColumn(x >> 8);
        int row = pixelToRow(y >> 8);
        int cycleStep = MathUtil.cycleIndex(round, cycleLength) - 1;
        if (kind == 1 || kind == 3) {
            int target;
            if ((target = findEntityAt(col, row)) == -1) {
                return true;
            }
            if ((flags & 0x20) == 0) {
                Sprite[] images = {
                    game.primaryWorker.spriteSheet
                };
                int[] frames = {5};
                game.primaryWorker.enqueueSprites(-1, (char[][])null, images, frames);
                flags |= 0x20;
            }
            if (kind == 1) {
                entities[target * 13 + 11] = entities[target * 13 + 11] + 1;
            } else {
                entities[target * 13 + 11] = entities[target * 13 + 11] + 2;
            }
            // Caps amount at capacity. Worked case: amount 3, capacity 4 and kind 3 give 5, stored
            // as 4.
            if (entities[target * 13 + 11] > entities[target * 13 + 12]) {
                entities[target * 13 + 11] = entities[target * 13 + 12];
            }
            score++;
            ++successStreak;
            nextEventTime[target] = mapTime + lightningIntervals[cycleStep];
        } else {
            int target;
            if ((kind == 0 || kind == 2) && (target = findEntityAt(col, row)) != -1) {
                if (kind == 0) {
                    entities[target * 13 + 11] = entities[target * 13 + 11] + 1;
                } else {
                    entities[target * 13 + 11] = entities[target * 13 + 11] + 2;
                }
                if (entities[target * 13 + 11] > entities[target * 13 + 12]) {
                    entities[target * 13 + 11] = entities[target * 13 + 12];
                }
                nextEventTime[target] = mapTime + spawnIntervals[cycleStep];
            }
        }
        return true;
    }

    /**
     * Adds a lightning unit in the neighbouring cell the entity's direction bits point to. At
     * amount exactly 3 it is kind 1, otherwise kind 3. Emitting does not lower amount.
     */
    private void emitUnit(int entity) {
        int direction = entities[entity * 13 + 9];
        int col = entities[entity * 13 + 0];
        int row = entities[entity * 13 + 1];
        if ((direction & 2) != 0) {
            --col;
        }
        if ((direction & 4) != 0) {
            ++col;
        }
        if ((direction & 8) != 0) {
            --row;
        }
        if ((direction & 0x10) != 0) {
            ++row;
        }
        if (entities[entity * 13 + 11] == 3) {
            addUnit(col, row, 1, direction, effectNames);
        } else {
            addUnit(col, row, 3, direction, effectNames);
        }
        // Flag bit 0x10 plays the lightning intro sequence once.
        if ((flags & 0x10) == 0) {
            int firstFrame = sprites[0].getEntryValue("lit", 3);
            int secondFrame = sprites[0].getEntryValue("lit", 4);
            Sprite[] images = {
                sprites[0], game.primaryWorker.spriteSheet, sprites[0], game.primaryWorker.spriteSheet, sprites[0]
            };
            int[] frames = {12, 0, firstFrame, 1, secondFrame};
            game.primaryWorker.enqueueSprites(-1, (char[][])null, images, frames);
            flags |= 0x10;
        }
    }

    /**
     * Returns the first entity in index order of the given kind, below capacity and within one
     * tile on both axes, or -1.
     */
    private int findIdleEntity(int col, int row, int kind) {
        for (int entity = 0; entity < 20; entity++) {
            int base;
            if (entities[(base = entity * 13) + 10] != kind || entities[base + 11] >= entities[base + 12]) continue;
            int dx = entities[base + 0] - col;
            int dy = entities[base + 1] - row;
            if (MathUtil.abs(dx) > 1 || MathUtil.abs(dy) > 1) continue;
            return entity;
        }
        return -1;
    }

    /**
     * Like findIdleEntity but any kind matches. Only kind -1 and full entities are skipped.
     */
    private int findEntityAt(int col, int row) {
        for (int entity = 0; entity < 20; entity++) {
            int base;
            if (entities[(base = entity * 13) + 10] == -1 || entities[base + 11] >= entities[base + 12]) continue;
            int dx = entities[base + 0] - col;
            int dy = entities[base + 1] - row;
            if (MathUtil.abs(dx) > 1 || MathUtil.abs(dy) > 1) continue;
            return entity;
        }
        return -1;
    }

    /**
     * Nearest entity of the given kind by squared tile distance. Ties keep the lower index, and
     * distances of 9999 or more are never chosen.
     */
    private int findNearestEntity(int col, int row, int kind) {
        int nearest = -1;
        int bestDistance = 9999;
        for (int entity = 0; entity < 20; entity++) {
            if (entities[entity * 13 + 10] != kind) continue;
            int dx = entities[entity * 13 + 0] - col;
            int dy = entities[entity * 13 + 1] - row;
            int distance;
            if ((distance = dx * dx + dy * dy) >= bestDistance) continue;
            bestDistance = distance;
            nearest = entity;
        }
        return nearest;
    }

    /**
     * typeCounts becomes the room left across entities of each kind below 8, minus units of that
     * kind already moving, floored at 0. Worked case: rooms 2 and 0 for kind 1 with one kind-1
     * unit moving give 1. goalReached stays true only if no counted entity has room.
     */
    private void countDemand() {
        for (int type = 0; type < 8; type++) {
            typeCounts[type] = 0;
        }
        goalReached = true;
        for (int entity = 0; entity < 20; entity++) {
            int kind;
            if ((kind = entities[entity * 13 + 10]) == -1 || kind >= 8) continue;
            int room;
            if ((room = entities[entity * 13 + 12] - entities[entity * 13 + 11]) > 0) {
                goalReached = false;
            }
            typeCounts[kind] = typeCounts[kind] + room;
        }
        for (int unit = 0; unit < maxUnits; unit++) {
            int kind;
            if ((kind = entityData[unit * 16 + 0]) == -1 || kind >= 8) continue;
            typeCounts[kind] = typeCounts[kind] - 1;
        }
        totalDemand = 0;
        for (int type = 0; type < 8; type++) {
            if (typeCounts[type] < 0) {
                typeCounts[type] = 0;
            }
            totalDemand += typeCounts[type];
        }
    }

    /**
     * Starts the first finished bubble at a view-relative position and returns its index, or -1
     * when all five are busy. The offset is fixed at start and does not follow later scrolling.
     */
    private int showBubble(int x, int y, String sequence) {
        for (int bubble = 0; bubble < 5; bubble++) {
            if (!bubbles[bubble].isFinished()) continue;
            bubbles[bubble].setSequenceByName(sequence);
            bubbles[bubble].setOffset(x - offsetX, y - offsetY);
            return bubble;
        }
        return -1;
    }

    private void advanceBubbles() {
        for (int bubble = 0; bubble < 5; bubble++) {
            bubbles[bubble].advanceFrame(false);
        }
    }

    private void paintBubbles(Graphics graphics) {
        for (int bubble = 0; bubble < 5; bubble++) {
            bubbles[bubble].draw(graphics);
        }
    }

    /**
     * Each map object is 12 ints, with column at 0, row at 2 and type at 7, each masked to a byte.
     * The last type-0 object wins, and (2, 1) is used when there is none.
     */
    private void loadSpawnPoint() {
        this.spawnX = 2;
        this.spawnY = 1;
        for (int record = 0; record < objectCount; record++) {
            int type = objects[record * 12 + 7] & 0xFF;
            if (type != 0) continue;
            this.spawnX = objects[record * 12 + 0] & 0xFF;
            this.spawnY = objects[record * 12 + 2] & 0xFF;
        }
    }

    /**
     * Rebuilds entity and marker tables from the current screen's objects and returns how many
     * switches were placed. Kept entities are packed from index 0 in object order.
     */
    private int buildEntities() {
        int switchCount = 0;
        int base = 0;
        for (int marker = 0; marker < 9; marker++) {
            markers[marker * 4 + 2] = -1;
        }
        for (int entity = 0; entity < 20; entity++) {
            entities[entity * 13 + 10] = -1;
            entities[entity * 13 + 11] = 0;
            entities[entity * 13 + 12] = 0;
        }
        for (int record = 0; record < objectCount; record++) {
            int index;
            int kind = -1;
            int type = objects[record * 12 + 7] & 0xFF;
            int col = objects[record * 12 + 0] & 0xFF;
            int row = objects[record * 12 + 2] & 0xFF;
            int directions = objects[record * 12 + 4] & 0xFF;
            int number = objects[record * 12 + 8] & 0xFF;
            /**
             * Object types map to entity kinds: 2, 4 and 8 take kind from the number byte, 5
             * becomes 6, 6 becomes 7, 7 becomes 5 and 9 becomes 10. Type 3 is a switch and adds no
             * entity.
             */
            switch (type) {
                case 2:
                case 4:
                case 8: {
                    kind = number;
                    break;
                }
                case 3: {
                    int initialExits = 0;
                    int cell;
                    int tileDirections;
                    // A switch needs a direction tile under it. Its direction bits pick the
                    // starting direction index, with the same mapping as indexDirectionTiles.
                    // Two-way tiles 6 and 24 accept every exit.
                    if ((tileDirections = (cell = getCell(col, row)) & 0x1E) == 0) {
                        break;
                    }
                    switch (tileDirections) {
                        case 8: {
                            index = 0;
                            break;
                        }
                        case 4: {
                            index = 1;
                            break;
                        }
                        case 2: {
                            index = 3;
                            break;
                        }
                        case 16: {
                            index = 2;
                            break;
                        }
                        case 6: {
                            index = 5;
                            initialExits = 15;
                            break;
                        }
                        case 24: {
                            index = 4;
                            initialExits = 15;
                            break;
                        }
                        default: {
                            index = 0;
                        }
                    }
                    int exits = initialExits;
                    // Direction bits on the object give the exits: 8 becomes 1, 4 becomes 2, 0x10
                    // becomes 4 and 2 becomes 8. Without them, the four neighbour tests on the
                    // grid set the same bits.
                    if ((directions & 0x1E) != 0) {
                        if ((directions & 8) != 0) {
                            exits |= 1;
                        }
                        if ((directions & 4) != 0) {
                            exits |= 2;
                        }
                        if ((directions & 2) != 0) {
                            exits |= 8;
                        }
                        if ((directions & 0x10) != 0) {
                            exits |= 4;
                        }
                    } else {
                        if (isWestBlocked(col, row)) {
                            exits |= 1;
                        }
                        if (isEastBlocked(col, row)) {
                            exits |= 2;
                        }
                        if (isSouthBlocked(col, row)) {
                            exits |= 8;
                        }
                        if (isNorthBlocked(col, row)) {
                            exits |= 4;
                        }
                    }
                    // Only switch numbers 1 to 9 get a marker, at slot number-1, so key code n
                    // turns switch n.
                    if (number <= 0 || number > 9) break;
                    int marker = number - 1;
                    markers[marker * 4 + 0] = col;
                    markers[marker * 4 + 1] = row;
                    markers[marker * 4 + 2] = index;
                    markers[marker * 4 + 3] = exits;
                    ++switchCount;
                    break;
                }
                case 5: {
                    kind = 6;
                    break;
                }
                case 6: {
                    kind = 7;
                    break;
                }
                case 7: {
                    kind = 5;
                    break;
                }
                case 9: {
                    kind = 10;
                    break;
                }
            }
            if (kind == -1) continue;
            // base advances by 13 only for kept entries. More than 20 such entries would run past
            // the entities array.
            entities[base + 10] = kind;
            entities[base + 0] = col;
            entities[base + 1] = row;
            entities[base + 2] = col * cellWidth + halfCellWidth;
            entities[base + 3] = row * cellHeight + halfCellHeight;
            entities[base + 6] = entities[base + 2];
            entities[base + 7] = entities[base + 3];
            /**
             * Bit 1 makes the record visible and updated. Kind 5 clears it, so it starts hidden.
             */
            entities[base + 8] = 1;
            entities[base + 9] = directions;
            switch (kind) {
                case 4: {
                    entities[base + 4] = 258;
                    entities[base + 12] = 9999;
                    entities[base + 8] = entities[base + 8] | 0x100;
                    break;
                }
                case 5: {
                    entities[base + 4] = 260;
                    entities[base + 8] = 0;
                    entities[base + 12] = 9999;
                    break;
                }
                case 10: {
                    index = 0;
                    // The frame variant is 0 plus 1 for direction bit 4 plus 2 for bit 0x10.
                    // Worked case: directions 0x14 give variant 3.
                    if ((directions & 4) != 0) {
                        ++index;
                    }
                    if ((directions & 0x10) != 0) {
                        index += 2;
                    }
                    entities[base + 4] = 0x100 | sprites[1].getEntryValue("car", index);
                    entities[base + 8] = entities[base + 8] | 2;
                    entities[base + 12] = 1;
                    break;
                }
                case 6: {
                    entities[base + 4] = -1;
                    // base/13 is the entity index, which lines up with the per-entity effect
                    // players.
                    effectSprites[base / 13].setSequenceByName("wnd");
                    effectSprites[base / 13].setFps(number * 5);
                    entities[base + 11] = number;
                    entities[base + 12] = 4;
                    entities[base + 8] = entities[base + 8] | 0x100;
                    break;
                }
                case 7: {
                    entities[base + 4] = -1;
                    effectSprites[base / 13].setSequenceByName(labelNames[number]);
                    entities[base + 11] = number;
                    entities[base + 12] = 4;
                    break;
                }
                default: {
                    if (type == 2) {
                        // Type-2 objects use a house frame, capacity 3 and flag 0x100. Other
                        // vehicle kinds below use a direction variant and capacity 3.
                        entities[base + 4] = 0x100 | sprites[1].getEntryValue(houseNames[kind], 0);
                        entities[base + 12] = 3;
                        entities[base + 8] = entities[base + 8] | 0x100;
                        break;
                    }
                    index = 0;
                    if ((directions & 4) != 0) {
                        ++index;
                    }
                    if ((directions & 0x10) != 0) {
                        index += 2;
                    }
                    entities[base + 4] = 0x100 | sprites[1].getEntryValue(vehicleNames[kind], index);
                    entities[base + 12] = 3;
                    break;
                }
            }
            base += 13;
        }
        return switchCount;
    }

    /**
     * Records, for each direction index, the first tile whose flags hold exactly that direction
     * pattern. advanceMarker paints it when a switch turns.
     */
    private void indexDirectionTiles() {
        if (tileMap != null) {
            for (int tile = 0; tile < tileCount; tile++) {
                int directions;
                if ((directions = tileMap.getTileFlags(tile) & 0x1E) != 0) {
                    int direction;
                    switch (directions) {
                        case 2:
                            direction = 3;
                            break;
                        case 4:
                            direction = 1;
                            break;
                        case 6:
                            direction = 5;
                            break;
                        case 8:
                            direction = 0;
                            break;
                        case 16:
                            direction = 2;
                            break;
                        case 24:
                            direction = 4;
                            break;
                        default:
                            direction = -1;
                            break;
                    }
                    if (direction != -1 && directionTiles[direction] == -1) {
                        directionTiles[direction] = tile;
                    }
                }
            }
        }
    }

    /**
     * Takes the first tile flagged 0x20 as exitIndex and resets every exit cell on the grid to it,
     * undoing fill-level tiles from the last round.
     */
    private void indexExitTiles() {
        exitIndex = -1;
        if (tileMap != null) {
            for (int tile = 0; tile < tileCount; tile++) {
                if ((tileMap.getTileFlags(tile) & 0x20) != 0) {
                    exitIndex = tile;
                    break;
                }
            }
        }
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                if ((getCell(col, row) & 0x20) != 0) {
                    setCell(col, row, exitIndex);
                }
            }
        }
    }

    // turns the switch at the marker to the next direction its exits allow
    private int advanceMarker(int marker) {
        int direction = markers[marker * 4 + 2];
        int exits = markers[marker * 4 + 3];
        // Worked case: direction 0 with exits 1. Masks 2, 4 and 8 fail while direction steps
        // through 1, 2 and 3. Mask 1 then passes, and it lands back on 0. With exits 0 all four
        // attempts fail and the marker is unchanged.
        for (int attempt = 0; attempt < 4; attempt++) {
            if (direction != -1) {
                int requiredMask = rotationTable[direction * 2 + 1];
                direction = rotationTable[direction * 2 + 0];
                if ((exits & requiredMask) != 0) {
                    markers[marker * 4 + 2] = direction;
                    if (directionTiles[direction] != -1) {
                        setCell(markers[marker * 4 + 0], markers[marker * 4 + 1], directionTiles[direction]);
                    }
                    return direction;
                }
            }
        }
        return -1;
    }

    /**
     * Collects units, then visible entities plus their moving alt copies, as x, y and draw id
     * triples, and orders them for painting.
     */
    private void buildDrawList() {
        int pos = 0;
        drawCount = 0;
        for (int unit = 0; unit < maxUnits; unit++) {
            int kind;
            if ((kind = entityData[unit * 16 + 0]) != -1) {
                drawList[pos + 0] = entityData[unit * 16 + 2] >> 8;
                drawList[pos + 1] = entityData[unit * 16 + 3] >> 8;
                int frame = frameTable[kind];
                // 0xE00 + index draws a unit animation
                drawList[pos + 2] = unitSprites != null && frame < 0 ? 3584 + unit : frame;
                drawCount++;
                pos += 3;
            }
        }
        for (int entity = 0; entity < 20; entity++) {
            // Entity positions are already in pixels, while unit positions are shifted right by 8
            // to leave 1/256 units.
            if (entities[entity * 13 + 10] != -1 && (entities[entity * 13 + 8] & 1) != 0) {
                drawList[pos + 0] = entities[entity * 13 + 2];
                drawList[pos + 1] = entities[entity * 13 + 3];
                // 0xF00 + index draws an entity animation
                drawList[pos + 2] = entities[entity * 13 + 4] == -1 ? 3840 + entity : entities[entity * 13 + 4];
                drawCount++;
                pos += 3;
                if ((entities[entity * 13 + 8] & 0x20) != 0) {
                    drawList[pos + 0] = entities[entity * 13 + 6];
                    drawList[pos + 1] = entities[entity * 13 + 7];
                    drawList[pos + 2] = entities[entity * 13 + 4];
                    drawCount++;
                    pos += 3;
                }
            }
        }
        for (int index = 0; index < drawCount; index++) {
            drawOrder[index] = index;
        }
        // bubble sort by y, then x
        boolean sorted = false;
        // Sorting ascending by y puts lower items later, so they paint over higher ones. A pass
        // with no swap ends the sort early.
        for (int pass = 0; pass < drawCount && !sorted; pass++) {
            sorted = true;
            for (int index = 1; index < drawCount; index++) {
                int first = drawOrder[index - 1];
                int second = drawOrder[index];
                int firstY = drawList[first * 3 + 1];
                int secondY = drawList[second * 3 + 1];
                if (firstY > secondY || firstY == secondY && drawList[first * 3 + 0] > drawList[second * 3 + 0]) {
                    drawOrder[index - 1] = second;
                    drawOrder[index] = first;
                    sorted = false;
                }
            }
        }
    }

    /**
     * Paints unit underlays, switch markers, the sorted draw list and, when showHints is set,
     * entity panels, in that order.
     */
    private void drawScene(Graphics graphics) {
        if (backgroundMap != null) {
            for (int unit = 0; unit < maxUnits; unit++) {
                int kind;
                if ((kind = entityData[unit * 16 + 0]) >= 0 && kind < frameMap.length) {
                    int x = (entityData[unit * 16 + 2] >> 8) - offsetX;
                    int y = (entityData[unit * 16 + 3] >> 8) - offsetY;
                    backgroundMap.paintFrame(graphics, frameMap[kind], x, y, false);
                }
            }
        }
        for (int marker = 0; marker < 9; marker++) {
            if (markers[marker * 4 + 2] != -1) {
                int x = markers[marker * 4 + 0] * cellWidth + halfCellWidth - offsetX;
                // Markers sit one and a half cells below the top of their row, centred on the
                // column.
                int y = markers[marker * 4 + 1] * cellHeight + cellHeight * 3 / 2 - offsetY;
                HudPanel.hudSprites.paintFrame(graphics, 15 + marker, x, y, false);
            }
        }
        for (int index = 0; index < drawCount; index++) {
            int base = drawOrder[index] * 3;
            int x = drawList[base + 0] - offsetX;
            int y = drawList[base + 1] - offsetY;
            int sheet;
            // The high byte picks the source. 14 means a unit animation and 15 an entity
            // animation, indexed by the low byte. Any other value is a sheet index, so 0x102
            // paints frame 2 of sheet 1.
            if ((sheet = drawList[base + 2] >> 8) == 14) {
                int frame = drawList[base + 2] & 0xFF;
                if (unitSprites != null) {
                    unitSprites[frame].drawAt(graphics, x, y);
                }
            } else if (sheet == 15) {
                int frame = drawList[base + 2] & 0xFF;
                if (effectSprites != null) {
                    effectSprites[frame].drawAt(graphics, x, y);
                }
            } else {
                int frame = drawList[base + 2] & 0xFF;
                sprites[sheet].paintFrame(graphics, frame, x, y, false);
            }
        }
        if (showHints) {
            for (int entity = 0; entity < 20; entity++) {
                if (entities[entity * 13 + 10] != -1) {
                    paintPanel(graphics, entity);
                }
            }
        }
    }

    public final void onStart() {
        // The order matters: initLevel allocates the arrays that setupRound fills. levelId is
        // only 35 or 64 here, so other values leave tables unset.
        initLevel(levelId);
        round = 1;
        showHints = false;
        timer = 0;
        newBest = false;
        // The worker queue is reset before the level intro sequence is enqueued below.
        game.primaryWorker.reset();
        game.primaryWorker.clear();
        if (levelId == 35) {
            threshold1 = 54;
            threshold2 = 99;
            threshold3 = 135;
            levelCount = screenCount;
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
            levelCount = screenCount;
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
            // Level 64 alone uses bar panels: 4 colours and 4 bars per entity, which also turns
            // showHints on.
            initPanels(4, 4);
            game.loadResource("/energy4.mid", "audio/midi", 1);
            game.setLoopCount(1, -1);
            game.primaryWorker.enqueue(51, (char[][])null);
            setTargetCount(1);
        }
        // setupRound comes after the level fields above, since it reads the speed, pause and
        // chance tables. state 0 then moves to 3 on the first update.
        game.layout(this, 7);
        setupRound();
        state = 0;
    }

    /**
     * Called when goalReached is set. onUpdate then calls setupRound to rebuild.
     */
    private void advanceRound() {
        ++round;
        launchVolley();
    }

    private void setupRound() {
        int frame = round - 1;
        int cycleStep = MathUtil.cycleIndex(round, cycleLength) - 1;
        // Rounds past the last screen keep replaying it. Worked case: levelCount 5 and round 7
        // give screen 4.
        if (frame > levelCount - 1) {
            frame = levelCount - 1;
        }
        // unitSpeed is a per-step value times cellWidth, used as 1/256 pixels per
        // second.
        unitSpeed = unitSpeeds[cycleStep] * cellWidth;
        tickDelay = pauseTimes[cycleStep];
        spawnChance = spawnChances != null ? spawnChances[cycleStep] : 0;
        // This tests spawnChances but reads pauseDelays; both are set only on level 64.
        pauseDelay = spawnChances != null ? pauseDelays[cycleStep] : 0;
        successStreak = 0;
        setScreen(frame);
        // Units are cleared before buildEntities, which needs effectSprites for kinds 6 and 7.
        // buildDrawList at the end gives the first frame something to draw before the next update.
        clearUnits();
        buildEntities();
        loadSpawnPoint();
        this.nextTick = 0L;
        pickSlot = MathUtil.random(4);
        // All 20 schedule slots are reset here, and the 8 type counts.
        for (int slot = 0; slot < 20; slot++) {
            if (slot < 8) typeCounts[slot] = 0;
            if (nextEventTime != null) {
                nextEventTime[slot] = -1L;
            }
            if (nextActionTime == null) continue;
            nextActionTime[slot] = -1L;
        }
        if (levelId == 35) {
            indexExitTiles();
        }
        buildDrawList();
    }

    /**
     * Sizes each bar cell from a third of a tile. Worked case: a cellSize of 8 gives a panel 12
     * wide and (8+1)*4+3 = 39 tall.
     */
    private void initPanels(int colors, int bars) {
        showHints = true;
        colorCount = colors;
        rowCount = bars;
        cellSize = cellWidth / 3;
        cellSize = MathUtil.roundUp(cellSize);
        panelWidth = cellSize + 4;
        panelHeight = (cellSize + 1) * bars + 2 + 1;
        halfPanelWidth = panelWidth / 2;
        halfPanelHeight = panelHeight / 2;
        panelBars = new int[20][];
        for (int entity = 0; entity < 20; entity++) {
            panelBars[entity] = new int[colors];
            for (int bar = 0; bar < colors; bar++) {
                panelBars[entity][bar] = -1;
            }
        }
    }

    /**
     * Draws one entity's bar panel, only when its record has flag 0x100. Entities facing bit 0x10
     * get a vertical panel beside them, and all others a horizontal one below.
     */
    private void paintPanel(Graphics graphics, int entity) {
        int value;
        int color;
        if (panelBars[entity] == null || (entities[entity * 13 + 8] & 0x100) == 0) {
            return;
        }
        int x = entities[entity * 13 + 2] - offsetX;
        int y = entities[entity * 13 + 3] - offsetY;
        int boxX = 0;
        int boxY = 0;
        int boxWidth = 0;
        int boxHeight = 0;
        int stepX = 0;
        int stepY = 0;
        if ((entities[entity * 13 + 9] & 0x10) != 0) {
            // The panel shifts one cell toward the middle of the view and is clamped to keep 4
            // pixels from the top and bottom.
            x = x > viewWidth / 2 ? (x -= cellWidth) : (x += cellWidth);
            boxX = x - halfPanelWidth;
            boxY = y - halfPanelHeight;
            boxWidth = panelWidth;
            boxHeight = panelHeight;
            if (boxY < 4) {
                boxY = 4;
            }
            if (boxY > viewHeight - (boxHeight + 4)) {
                boxY = viewHeight - (boxHeight + 4);
            }
            stepX = 0;
            stepY = cellSize + 1;
        } else {
            // The horizontal layout swaps panel width and height and is clamped to keep 4 pixels
            // from the left and right edges.
            y += cellWidth;
            boxX = x - halfPanelHeight;
            boxY = y - halfPanelWidth;
            boxWidth = panelHeight;
            boxHeight = panelWidth;
            if (boxX < 4) {
                boxX = 4;
            }
            if (boxX > viewWidth - (boxWidth + 4)) {
                boxX = viewWidth - (boxWidth + 4);
            }
            stepX = cellSize + 1;
            stepY = 0;
        }
        graphics.setColor(8421504);
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        graphics.setColor(10526880);
        graphics.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
        boxX += 2;
        boxY += 2;
        for (int bar = 0; bar < rowCount; bar++) {
            // The vertical layout reads bars in reverse, so bar 0 ends up at the bottom. Values
            // outside 0 to colorCount-1, such as -1, use the border colour.
            value = (entities[entity * 13 + 9] & 0x10) != 0 ? panelBars[entity][rowCount - 1 - bar] : panelBars[entity][bar];
            color = 10526880;
            if (value >= 0 && value < colorCount) {
                color = barColors[value];
            }
            graphics.setColor(color);
            graphics.fillRect(boxX, boxY, cellSize, cellSize);
            boxX += stepX;
            boxY += stepY;
        }
    }
}
