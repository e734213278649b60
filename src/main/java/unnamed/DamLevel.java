/*
 * Runs a timed game in which items rise from up to nine holes on a tile map and the player hits
 * them with keys 1 to 9. onStart loads the sprites and hole positions, then resetRound sets the
 * timer, round and starting state. onUpdate drives a state machine; in play state 1 each slot goes
 * to updateSlot when its key is down, or else to tickSlot, which spawns, rises, sinks and toggles
 * items through spawnAt, spawnBonus and triggerSlot. Each slot's condition is one packed int in
 * slotState: the top byte is the item family, bits 256, 512 and 1024 mean rising, sinking and
 * open, and the low byte holds hit points or an owner index. slotTime stamps each slot's last
 * change, advanceDifficulty tightens the tunables as rounds pass, and onRender draws the map, the
 * slots, the cursor and the HUD.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DamLevel extends TileGrid
{
    /**
     * Level variant passed in. Only the value 8 gets special handling in this class: music, timer
     * limits, intro, one-time help dialogs and cracking animations.
     */
    private int difficulty;
    /**
     * Pixel centre of each hole, or -1 in both arrays for a slot with no map anchor. initSlots
     * fills them, and they are read when drawing, when placing the cursor and before a forced
     * spawn.
     */
    public int[] slotX = new int[9];
    public int[] slotY = new int[9];
    /**
     * True for holes whose item is clipped at the hole line and slid up by a rise offset in
     * drawSlots, instead of being drawn whole.
     */
    private boolean[] slotClipped = new boolean[9];
    public ResourceTable spriteSheet;
    /**
     * One animator per slot, all sharing spriteSheet, so each hole's item animates on its own.
     */
    public AnimationPlayer[] animators = new AnimationPlayer[9];
    public ResourceTable iconSheet;
    public AnimationPlayer cursor;
    /**
     * Counts hits on slots still playing the cracking sequence. At 9 it shows message 2048 once
     * and becomes -1, which stops any further counting.
     */
    public int crackCounter;
    public int[] slotTypes;
    /**
     * Number of slotTypes entries whose weight is nonzero and no more than the current round.
     * pickSlotType rolls an index below it, so countAvailable must run whenever round changes.
     */
    public int availableTypes;
    public String[] slotNames;
    public int spawnInterval;
    public int riseTime;
    public int sinkTime;
    public int bonusInterval;
    /**
     * Each of the six step fields is added once per round to its matching interval or time in
     * advanceDifficulty. Negative steps make spawns and bonuses more frequent and make rise and
     * sink shorter, and a step of zero leaves the value fixed.
     */
    public int spawnStep;
    public int leaveStep;
    public int toggleStep;
    public int bonusStep;
    public int riseStep;
    public int sinkStep;
    /**
     * When true, a tick on which every slot is free forces a spawn attempt.
     */
    public boolean autoSpawn;
    /**
     * A value of 0 marks a slot with no hole and 16777216 an empty hole. Any other top byte is an
     * item family, and updateSlot, tickSlot and drawSlots switch on it.
     */
    public int[] slotState = new int[9];
    /**
     * Time of each slot's last change: spawn, end of rise, toggle or open. The rise, sink, leave,
     * toggle and close delays and the draw offset are all measured from it.
     */
    public long[] slotTime = new long[9];
    /**
     * While frozen, the slot keys are reversed so that slot i answers key 9 - i, until frozenUntil
     * has passed.
     */
    private boolean frozen;
    private long frozenUntil;
    /**
     * fastMode sets a multiplier of 2 on the tick period, on the timer-drain period and on the
     * rise and sink durations, until fastUntil has passed.
     */
    public boolean fastMode;
    public long fastUntil;
    /**
     * Time of the last timer-drain pass in onUpdate. The next pass runs once more than 750 ms, or
     * 1500 ms in fast mode, have passed.
     */
    private long lastCheck;
    /**
     * Marks which of keys 1 to 9 were seen during intro state 0. Play starts only when all nine
     * are true.
     */
    private boolean[] reached = new boolean[9];
    /**
     * Milliseconds gathered since the last tick. A tick fires when the total passes 250, or 500 in
     * fast mode, and the count then restarts at zero, dropping the excess.
     */
    public long elapsed;
    /**
     * Shared by all slots and flipped on each empty-hole tick. Successive empty-hole ticks
     * therefore alternate between a normal spawn attempt and a bonus attempt, whether or not the
     * roll succeeds.
     */
    private int cycleCount;

    public DamLevel(int difficulty)
    {
        // The difficulty also goes to TileGrid. The level logic keeps its own copy because it
        // branches on it.
        super(null, 4, difficulty);
        this.difficulty = difficulty;
    }

    /**
     * Setup order matters here. loadAssets must place the slots before resetRound reads slotX and
     * slotY, and maxTimer must be set before setBarParams and resetRound copy it.
     */
    public final void onStart() {
        this.iconSheet = new ResourceTable(GameScreen.instance);
        this.iconSheet.loadBundleSimple("/wac.png", "/wac.dat", "/wac.ani");
        this.iconSheet.anchor(34);
        this.cursor = new AnimationPlayer(this.iconSheet);
        // Sequence name given to the cursor whenever a slot key is pressed during play.
        this.hammerAnim = "hammer";
        loadAssets();
        // Stays -1 on other difficulties. It is passed to enqueue after the round has been reset.
        int textId = -1;
        this.game.primaryWorker.reset();
        this.game.primaryWorker.initSprites();
        // Only difficulty 8 sets music and timer limits here. On other values, maxTimer and the
        // thresholds keep whatever values they already hold.
        if (this.difficulty == 8){
            this.game.loadResource("/energy3.mid", "audio/midi", 1);
            this.game.setLoopCount(1, -1);
            this.maxTimer = 1200;//TIMER
            this.threshold1 = 120;
            this.threshold2 = 200;
            this.threshold3 = 250;
            textId = 50;
        };
        this.game.layout(this, 7);
        this.game.setBarParams(this.maxTimer, 16380928, 16331776);
        resetRound();
        this.newBest = false;
        this.game.primaryWorker.enqueue(textId, (char[][])null);
    }

    public String hammerAnim;
    /**
     * initSlots reads objects and the cell sizes, so it runs after load and setScreen.
     */
    private void loadAssets(){
        this.load("/dam", "/dam", null);
        setScreen(0);
        loadSprites();
        initSlots();
    }

    private void initSlots() {
        // Every slot first gets -1 coordinates, so any slot the map does not place can later be
        // told apart as having no hole.
        for (int slot = 0; slot < 9; slot++) {
            this.slotX[slot] = -1;
            this.slotY[slot] = -1;
            this.slotClipped[slot] = false;
        }
        // Map objects are 12-byte records. Each byte is masked with 0xFF so it is read as
        // unsigned.
        for (int index = 0; index < this.objectCount; index++) {
            int type;
            // Type 3 records are holes. Byte 0 gives the cell column, byte 2 the row, byte 8 the
            // 1-based slot number and byte 9 the clip flag.
            if ((type = this.objects[index * 12 + 7] & 0xFF) == 3) {
                int col = this.objects[index * 12 + 0] & 0xFF;
                int row = this.objects[index * 12 + 2] & 0xFF;
                int marker = this.objects[index * 12 + 8] & 0xFF;
                int clipped = this.objects[index * 12 + 9] & 0xFF;
                // The marker must be 1 to 9, or the slot index falls outside the nine-entry
                // arrays.
                int slot = marker - 1;
                // The hole sits at the cell centre. For example, column 2 with cellWidth 16 and
                // halfCellWidth 8 gives 2 * 16 + 8 = 40.
                this.slotX[slot] = col * this.cellWidth + this.halfCellWidth;
                this.slotY[slot] = row * this.cellHeight + this.halfCellHeight;
                this.slotClipped[slot] = clipped == 1;
            }
        }
    }

    /**
     * Besides the sprite sheet, this sets the starting tunables that advanceDifficulty later
     * changes. onStart is its only caller, so those starting values apply once per level start.
     */
    private void loadSprites() {
        this.spriteSheet = new ResourceTable(GameScreen.instance);
        this.spriteSheet.loadBundleSimple("/ds.png", "/ds.dat", "/ds.ani");
        this.spriteSheet.anchor(34);
        // animators has nine entries, so index i drives the sprite for slot i.
        for (int i = 0; i < this.animators.length; i++) {
            this.animators[i] = new AnimationPlayer(this.spriteSheet);
        }
        // Each entry packs a family in the top byte, flag bits in the middle and a weight in bits
        // 16 to 23. For example, 33665024 has family 33554432 and weight 1, so it can spawn from
        // round 1. Entry i pairs with slotNames[i].
        this.slotTypes = new int[]{33665024, 50638848, 67743744, 101019648, 134426624, 134460416, 151793664, 151827456, 84373504};
        this.slotNames = new String[]{"sh1", "dh2", "th3", "bad", "aoff", "aon", "ab", "ag", "th3"};
        // Only spawnBonus draws from bonusTypes, and it does not check their weight byte.
        this.bonusTypes = new int[]{201355264, 218132480};
        // spawnInterval, leaveInterval, toggleInterval and bonusInterval are 1-in-N odds per tick,
        // and 0 turns that roll off. riseTime and sinkTime are in milliseconds.
        this.spawnInterval = 33;
        this.leaveInterval = 5;
        this.toggleInterval = 1;
        this.bonusInterval = 550;
        this.riseTime = 2000;
        this.sinkTime = 2000;
        this.spawnStep = -3;
        this.leaveStep = 0;
        this.toggleStep = 0;
        this.bonusStep = -1;
        this.riseStep = -100;
        this.sinkStep = -100;
        this.autoSpawn = true;
        setTargetCount(2);
    }

    /**
     * Called from onStart and again when the intro is finished. It restarts timer, score and
     * round, and stamps startTime, from which advanceDifficulty measures rounds.
     */
    private void resetRound() {
        long now = GameScreen.currentTime();
        this.flags = 0;
        this.score = 0;
        this.timer = this.maxTimer;
        this.round = 1;
        // round has just been set to 1, so the eligible type count is recomputed for round 1.
        countAvailable();
        this.startTime = now;
        this.elapsed = 0L;
        this.cycleCount = 0;
        // Slot states are rebuilt only on difficulty 8. Anchored slots become empty holes and the
        // rest become 0, so nothing spawns where no hole is placed.
        if (this.difficulty == 8) {
            for (int i = 0; i < this.slotState.length; i++) {
                int value;
                if (this.slotX[i] == -1 && this.slotY[i] == -1) {
                    value = 0;
                } else {
                    value = 16777216;
                }
                this.slotState[i] = value;
            }
        }
        for (int i = 0; i < this.slotTime.length; i++) {
            this.slotTime[i] = 0L;
        }
        // Both power-ups are cancelled with their end times set to now, and the timer-drain clock
        // restarts.
        this.frozen = false;
        this.frozenUntil = now;
        this.fastMode = false;
        this.fastUntil = now;
        this.lastCheck = now;
        if (this.difficulty == 8) {
            for (int i = 0; i < this.animators.length; i++) {
                this.animators[i].setSequenceByName(null);
            }
        }
        boolean run = true;
        // Bit 1 of savedFlags records that the intro was completed. Until it is set, a difficulty-8
        // round starts in state 5, which shows the intro text and waits for every key.
        if (this.difficulty == 8 && (this.savedFlags & 1) == 0) {
            run = false;
        }
        if (run) {
            // In state 3 each update runs showScoreText. State 5 sets up the intro text first.
            this.state = 3;
        } else {
            this.state = 5;
        }
    }

    /**
     * updateTiles runs on every frame before the state switch. States 0 and 5 leave the switch and
     * reach the key-collection code below, while every other state returns from inside it.
     */
    public final void onUpdate(int dt) {
        updateTiles(true);
        switch(this.state) {
            case 0:
                break;
            case 1:
            {
                long now = GameScreen.currentTime();
                int speedMult = this.fastMode ? 2 : 1;

                this.elapsed += dt;
                boolean wrapped;
                // A tick fires once elapsed goes over 250 ms. For example, 240 + 20 = 260 fires
                // and resets elapsed to 0, losing the extra 10 ms.
                if ((wrapped = this.elapsed > 250 * speedMult)) {
                    this.elapsed = 0L;
                }

                // merged[k] is set when some slot holds a family-83886080 item whose low byte
                // names owner k. That item answers key k + 1, so slot k stops answering its own
                // key this frame.
                boolean[] merged = new boolean[9];

                int slot;
                for(slot = 0; slot < this.slotState.length; ++slot) {
                    if ((this.slotState[slot] & -16777216) == 83886080) {
                        merged[this.slotState[slot] & 255] = true;
                    }
                }

                boolean pressed;
                int playerSlot;
                // Key choice per slot: an owned item listens to its owner's key whether or not
                // frozen is set, a slot whose key is taken never counts as pressed, and any other
                // slot uses key slot + 1.
                for(slot = 0; slot < this.slotState.length; ++slot) {
                    if ((this.slotState[slot] & -16777216) == 83886080) {
                        playerSlot = this.slotState[slot] & 255;
                        pressed = GameScreen.isKeyPressed(playerSlot + 1);
                    } else {
                        if (merged[slot]) {
                            pressed = false;
                        } else {
                            if (this.frozen) {
                                // The frozen mapping reverses the keypad, so slot 0 reads key 9
                                // and slot 8 reads key 1.
                                playerSlot = 9 - slot;
                            } else {
                                playerSlot = slot + 1;
                            }

                            pressed = GameScreen.isKeyPressed(playerSlot);
                        }
                    }

                    // A pressed slot takes the hit and skips tickSlot for this frame. Its
                    // time-based spawn, rise and sink checks resume on the next frame without the
                    // key.
                    if (pressed) {
                        this.cursor.setSequenceByName(this.hammerAnim);
                        this.cursor.setOffset(this.slotX[slot], this.slotY[slot]);
                        this.updateSlot(slot, now);
                    } else {
                        this.tickSlot(slot, wrapped, now);
                    }
                }

                // The forced spawn only happens when no slot holds an item, and only into a slot
                // with an anchor, so an empty board gets an item on most ticks.
                if (this.autoSpawn && wrapped && this.allSlotsFree()) {
                    slot = MathUtil.randomBelow(this.slotState.length);
                    if (this.slotX[slot] != -1 || this.slotY[slot] != -1) {
                        // forced skips the 1-in-spawnInterval roll inside spawnAt.
                        this.spawnAt(slot, now, true);
                    }
                }

                // Timer decrement check
                if (now - this.lastCheck > 750 * speedMult) {
                    this.lastCheck = now;
                    // Each item carrying flag 32768 drains the timer on every pass, but only once
                    // it has finished rising (bit 256 clear).
                    for(slot = 0; slot < this.slotState.length; ++slot) {
                        if ((this.slotState[slot] & 32768) != 0 && (this.slotState[slot] & 256) == 0) {
                            // playerSlot is reused here to hold the family.
                            playerSlot = this.slotState[slot] & -16777216;
                            int typeData = this.slotState[slot] & 255;
                            if (playerSlot != 67108864 && playerSlot != 50331648) {
                                this.timer -= 1;
                            } else {
                                // Families 67108864 and 50331648 drain by their remaining hit
                                // points. A 67108864 item with 3 left costs 3 per pass, and only 1
                                // after two hits.
                                this.timer -= 1 * typeData;
                            }
                        }
                    }
                }

                // Round advancement, the best-score flag and the threshold checks run once per
                // play frame, after every slot has been handled.
                this.advanceDifficulty();
                // newBest is set as soon as the score beats the stored best for the selected
                // entry. It is never cleared during the round.
                if (this.score > GameScreen.bestScores[GameScreen.selectedGame]) {
                    this.newBest = true;
                }

                this.checkScoreThresholds();
                // The timer is clamped at 0 and the result is shown, unless the state already
                // became 4 earlier in this frame.
                if (this.timer <= 0 && this.state != 4) {
                    this.timer = 0;
                    this.showResultText();
                }

                // All nine animators and the cursor step one frame per play update.
                for(slot = 0; slot < this.animators.length; ++slot) {
                    this.animators[slot].advanceFrame(false);
                }

                this.cursor.advanceFrame(false);
                // Power-ups expire by the clock, checked once per play frame.
                if (this.frozen && now > this.frozenUntil) {
                    this.frozen = false;
                }

                if (this.fastMode && now > this.fastUntil) {
                    this.fastMode = false;
                }
                return;
            }
            case 2:
                // After finishRound the case falls through into default and returns.
                this.game.finishRound();
            default:
                return;
            case 3:
                showScoreText();
                return;
            case 4:
                handleBonusInput();
                return;
            case 5:
                // The intro text is set up once and state 0 takes over. The break lets this same
                // frame fall into the key-collection loop.
                this.game.primaryWorker.setText(GameScreen.pageText(105), (char[][])null, 3, this.game.primaryWorker.spriteSheet.originY - 1, viewWidth - 6, viewHeight * 3 / 4, 1);
                this.game.primaryWorker.setAlignment(16);
                this.game.primaryWorker.setHat("shocked", GameScreen.currentLevel);
                this.state = 0;
                break;
        }

        // Play starts once every slot key has been pressed
        boolean allReached = true;
        // Each of keys 1 to 9 pressed at any point during the intro is latched in reached, and any
        // slot key also resets worker text that is visible.
        for (int i = 0; i < this.reached.length; i++) {
            if (GameScreen.isKeyPressed(1 + i)) {
                this.reached[i] = true;
                if (this.game.primaryWorker.visible) {
                    this.game.primaryWorker.reset();
                }
            }
            // Key 21 resets the worker as well. It is tested on every pass of the loop, with the
            // same effect each time.
            if (GameScreen.isKeyPressed(21)) {
                this.game.primaryWorker.reset();
            }
            if (!this.reached[i]) {
                allReached = false;
            }
        }
        // On completion the difficulty-8 intro flag is saved before resetRound runs, so resetRound
        // picks state 3 instead of showing the intro again.
        if (allReached) {
            this.game.primaryWorker.enqueueSprite(-1, (char[][])null, this.game.primaryWorker.spriteSheet, 5);
            if (this.difficulty == 8) {
                this.savedFlags |= 1;
            }
            resetRound();
            this.state = 3;
        }
    }

    /**
     * Returns true when every slot is either holeless (0) or an empty hole. The first slot holding
     * any item family ends the scan with false.
     */
    private boolean allSlotsFree() {
        boolean free = true;
        for (int i = 0; i < this.slotState.length; i++) {
            if ((this.slotState[i] & 0xFF000000) != 16777216 && (this.slotState[i] & 0xFF000000) != 0) {
                free = false;
                break;
            }
        }
        return free;
    }

    /**
     * Applies one hit to the slot, with the effect chosen by the family in the top byte. No rising
     * or sinking bit is checked, so a moving item can be hit too, and a holeless slot (0) matches
     * no case and nothing happens.
     */
    private void updateSlot(int slot, long now) {
        // A crackCounter of -1 means the cracking message has already been shown.
        if (this.crackCounter != -1) {
            ArrowSlot current = this.animators[slot].currentSequence();
            if (current != null && current.label.equals("cracking")) {
                ++this.crackCounter;
                if (this.crackCounter == 9) {
                    GameScreen.showMessageOnce(2048);
                    this.crackCounter = -1;
                }
            }
        }

        switch(this.slotState[slot] & 0xFF000000) {
            case 16777216:
                // Hitting an empty hole costs 5 timer units. On difficulty 8 the first such miss
                // also shows a one-time help dialog, guarded by savedFlags bit 4.
                this.timer -= 5;
                boolean showOnce = false;
                if (this.difficulty == 8 && (this.savedFlags & 4) == 0) {
                    showOnce = true;
                    this.savedFlags |= 4;
                }

                if (showOnce) {
                    Sprite[] images = new Sprite[]{this.spriteSheet, this.game.primaryWorker.spriteSheet, this.iconSheet, this.game.primaryWorker.spriteSheet, this.game.primaryWorker.spriteSheet};
                    int[] indices = new int[]{this.spriteSheet.getEntryValue("ref", 0), 0, 1, 1, 4};
                    this.game.primaryWorker.enqueueSprites(-1, (char[][])null, images, indices);
                }
                break;
            case 33554432:
                ++this.score;
                this.clearSlot(slot);
                showOnce = false;
                if (this.difficulty == 8 && (this.savedFlags & 2) == 0) {
                    showOnce = true;
                    this.savedFlags |= 2;
                }

                if (showOnce) {
                    this.game.primaryWorker.enqueueSprite(-1, (char[][])null, this.game.primaryWorker.spriteSheet, 5);
                }
                break;
            case 50331648:
                // Two-hit items start with 2 in the low byte from spawnAt. The first hit leaves 1
                // and switches to sequence dh1, and the second scores and clears the slot.
                int hp = this.slotState[slot] & 255;
                --hp;
                if (hp == 0) {
                    ++this.score;
                    this.clearSlot(slot);
                } else {
                    // Only the low byte is replaced, so the family and flag bits are kept.
                    this.slotState[slot] = this.slotState[slot] & -256 | hp;
                    int seq = this.spriteSheet.findEntry("dh" + hp);
                    if (seq != -1) {
                        this.animators[slot].setSequence(seq);
                    }
                }
                break;
            case 67108864:
                // Three-hit items start at 3 and step through th2 and th1 before the third hit
                // scores and clears them.
                int hp2 = this.slotState[slot] & 255;
                --hp2;
                if (hp2 == 0) {
                    ++this.score;
                    this.clearSlot(slot);
                } else {
                    this.slotState[slot] = this.slotState[slot] & -256 | hp2;
                    int seq2 = this.spriteSheet.findEntry("th" + hp2);
                    if (seq2 != -1) {
                        this.animators[slot].setSequence(seq2);
                    }
                }
                break;
            case 83886080:
                ++this.score;
                this.clearSlot(slot);
                break;
            // Hitting this family costs 5 timer units and leaves the item in place.
            case 100663296:
                this.timer -= 5;
                break;
            case 117440512:
                ++this.score;
                this.clearSlot(slot);
                break;
            // Scores only while open bit 1024 is set. A hit on a closed item has no effect.
            case 134217728:
                if ((this.slotState[slot] & 1024) != 0) {
                    ++this.score;
                    this.clearSlot(slot);
                }
                break;
            // When open it scores; when closed, a hit costs 5 timer units and the item stays.
            case 150994944:
                if ((this.slotState[slot] & 1024) != 0) {
                    ++this.score;
                    this.clearSlot(slot);
                } else {
                    this.timer -= 5;
                }
                break;
            // A hit never clears this family. It sets the open bit and restarts the slot clock,
            // and tickSlot closes it again 1000 ms later.
            case 167772160:
                this.slotState[slot] = this.slotState[slot] | 1024;
                this.slotTime[slot] = now;
                this.animators[slot].setSequenceByName("open");
                break;
            case 184549376:
                // Reverses the slot keys for 10 s from now. A second hit while frozen only pushes
                // the end time later.
                this.frozen = true;
                this.frozenUntil = now + 10000L;
                this.clearSlot(slot);
                break;
            // Adds 20 timer units, capped at maxTimer. For example, 1190 + 20 = 1210 becomes 1200.
            case 201326592:
                this.timer += 20;
                if (this.timer > this.maxTimer) {
                    this.timer = this.maxTimer;
                }
                this.clearSlot(slot);
                break;
            case 218103808:
                this.fastMode = true;
                this.fastUntil = now + 10000L;
                this.clearSlot(slot);
        }

    }

    /**
     * Advances a slot that was not hit this frame.
     *
     * @param slot
     * @param tick
     * @param now
     */
    private void tickSlot(int slot, boolean tick, long now) {
        // The tick parameter here is the 250 ms tick flag from onUpdate, not a key press.
        int passed = (int)(now - this.slotTime[slot]);
        switch(this.slotState[slot] & 0xFF000000) {
            // An empty hole acts only on ticks, and the shared cycleCount decides whether this
            // tick tries a normal item or a bonus.
            case 16777216:
                if (tick)
                    if (this.cycleCount == 0) {
                        this.spawnAt(slot, now, false);
                        this.cycleCount = 1;
                    } else {
                        this.spawnBonus(slot, now);
                        this.cycleCount = 0;
                    }
                break;
            // Hit-point families cost 1 timer unit if they sink away without being hit.
            case 33554432:
            case 50331648:
            case 67108864:
                this.triggerSlot(slot, true, tick, this.leaveInterval);
                break;
            // These families leave without any timer cost.
            case 83886080:
            case 100663296:
            case 184549376:
            case 201326592:
            case 218103808:
                this.triggerSlot(slot, false, tick, this.leaveInterval);
                break;
            // An interval of 0 turns off the random leave roll, so this family finishes its rise
            // and then stays up until it is hit.
            case 117440512:
                this.triggerSlot(slot, true, tick, 0);
                break;
            // The toggle is tried before triggerSlot. A successful toggle restamps slotTime, which
            // also restarts the 5000 ms wait before the item may leave.
            case 134217728:
                if ((this.slotState[slot] & 1024) != 0) {
                    // The open/closed toggle is allowed only on a tick, with a 1-in-toggleInterval
                    // chance, and only once 3000 ms have passed since the slot clock was last
                    // reset.
                    if (tick && this.toggleInterval != 0 && MathUtil.randomBelow(this.toggleInterval) == 0 && this.setSlotOpen(slot, false)) {
                        this.animators[slot].setSequenceByName("aoff");
                    }
                } else if (tick && this.toggleInterval != 0 && MathUtil.randomBelow(this.toggleInterval) == 0 && this.setSlotOpen(slot, true)) {
                    this.animators[slot].setSequenceByName("aon");
                }

                this.triggerSlot(slot, false, tick, this.leaveInterval);
                break;
            case 150994944:
                if ((this.slotState[slot] & 1024) != 0) {
                    if (tick && this.toggleInterval != 0 && MathUtil.randomBelow(this.toggleInterval) == 0 && this.setSlotOpen(slot, false)) {
                        this.animators[slot].setSequenceByName("ab");
                    }
                } else if (tick && this.toggleInterval != 0 && MathUtil.randomBelow(this.toggleInterval) == 0 && this.setSlotOpen(slot, true)) {
                    this.animators[slot].setSequenceByName("ag");
                }

                this.triggerSlot(slot, false, tick, this.leaveInterval);
                break;
            // Opened by a hit, it closes 1000 ms later and clears its sequence. It never leaves
            // the hole on its own.
            case 167772160:
                if ((this.slotState[slot] & 1024) != 0 && passed >= 1000) {
                    this.slotState[slot] = this.slotState[slot] & -1025;
                    this.slotTime[slot] = now;
                    this.animators[slot].setSequenceByName(null);
                }
        }

    }

    /**
     * Moves an item through rise, rest and leaving, measured from slotTime. For example, a
     * riseTime of 2000 in fast mode makes the rise last 4000 ms before the resting period starts.
     */
    private void triggerSlot(int slot, boolean missCostsTime, boolean tick, int interval) {
        long now = GameScreen.currentTime();
        int passed = (int)(now - this.slotTime[slot]);
        int speedMult = this.fastMode ? 2 : 1;

        if ((this.slotState[slot] & 256) != 0) {
            // Rising: wait for the rise time before the item is fully up
            if (passed >= this.riseTime * speedMult) {
                // Clearing bit 256 and restamping starts the resting period at the moment the rise
                // ended.
                this.slotState[slot] &= -257;
                this.slotTime[slot] = now;
            }

        } else if ((this.slotState[slot] & 512) != 0) {
            // Sinking: remove the item once the sink time is over
            if (passed >= this.sinkTime * speedMult) {
                this.clearSlot(slot);
                if (missCostsTime) {
                    --this.timer;
                }
            }

        } else if (tick && passed >= 5000 && interval != 0 && MathUtil.randomBelow(interval) == 0) {
            // Flag 16384 removes the item at once with no sink. Without it, only items lacking
            // flag 8192 start sinking, and the rest stay until hit.
            if ((this.slotState[slot] & 16384) != 0) {
                this.clearSlot(slot);
            } else if ((this.slotState[slot] & 8192) == 0) {
                this.slotState[slot] |= 512;
                this.slotTime[slot] = now;
            }
        }

    }

    private void spawnAt(int slot, long now, boolean forced) {
        // forced skips the roll. With spawnInterval 33, an unforced attempt succeeds 1 time in 33.
        if (this.spawnInterval != 0 && MathUtil.randomBelow(this.spawnInterval) == 0 || forced) {
            int typeIndex = this.pickSlotType();
            int type;
            // Types with flag 4096 appear already up. All others get bit 256 and spend riseTime
            // rising first.
            if (((type = this.slotTypes[typeIndex]) & 4096) != 0) {
                this.slotState[slot] = type;
            } else {
                this.slotState[slot] = type | 256;
            }

            this.slotTime[slot] = now;
            int family;
            // The hit count is ORed into the low byte: 1, 2 or 3 for the first three families.
            if ((family = type & 0xFF000000) == 33554432) {
                this.slotState[slot] |= 1;
            } else if (family == 50331648) {
                this.slotState[slot] |= 2;
            } else if (family == 67108864) {
                this.slotState[slot] |= 3;
            } else if (family == 83886080) {
                // The owner is any of 0 to 8, and the item then answers key owner + 1.
                int owner = MathUtil.randomBelow(9);
                this.slotState[slot] = this.slotState[slot] & -256 | owner;
            }

            // On difficulty 8 the cracking sequence plays first, with the type's own sequence
            // queued after it. While it is cracking, hits feed crackCounter and drawSlots hides
            // the owner label.
            if (this.difficulty == 8) {
                this.animators[slot].setSequenceByName("cracking");
                this.animators[slot].setNextSequenceByName(this.slotNames[typeIndex]);
            } else {
                this.animators[slot].setSequenceByName(this.slotNames[typeIndex]);
            }

            // The hint shows only on difficulty 8 and only once per family.
            this.showFamilyHint(family);
        }

    }

    /**
     * Picks a random slot type among those available at the current round.
     *
     * @return int
     */
    private int pickSlotType() {
        // roll is an index among the types whose weight is between 1 and the round. This
        // count must match countAvailable, which is refreshed whenever the round changes. For
        // example, with 4 eligible types, a roll of 2 returns the third eligible index.
        int roll = MathUtil.randomBelow(this.availableTypes);
        int rank = 0;

        for(int i = 0; i < this.slotTypes.length; ++i) {
            int weight;
            // Same eligibility test as countAvailable: nonzero weight no higher than round. Each
            // eligible entry uses up one unit of roll.
            if ((weight = (this.slotTypes[i] & 16711680) >> 16) != 0 && weight <= this.round) {
                if (roll == 0) {
                    return i;
                }

                --roll;
            }
        }

        // Reached only if roll is not below the number of eligible entries. rank is never changed,
        // so index 0 is returned.
        return rank;
    }

    /**
     * Shows at most one dialog per call. The matching family's bit is set afterwards, so that
     * dialog never shows again.
     */
    private void showFamilyHint(int family) {
        if (this.difficulty == 8) {
            int bit;
            Sprite[] images;
            int[] indices;
            // Each item family shows its help dialog once on difficulty 8. savedFlags bits 8 to 128
            // record which dialogs were already shown.
            if ((this.savedFlags & 8) == 0 && family == 33554432) {
                images = new Sprite[]{this.spriteSheet, this.game.primaryWorker.spriteSheet, this.iconSheet, this.game.primaryWorker.spriteSheet, this.game.primaryWorker.spriteSheet};
                indices = new int[]{this.spriteSheet.getEntryValue("ref", 1), 0, 1, 1, 5};
                this.game.primaryWorker.enqueueSprites(-1, (char[][])null, images, indices);
                bit = 8;
            } else if ((this.savedFlags & 16) == 0 && family == 83886080) {
                images = new Sprite[]{this.spriteSheet, this.game.primaryWorker.spriteSheet, this.game.primaryWorker.spriteSheet, this.game.primaryWorker.spriteSheet, this.game.primaryWorker.spriteSheet};
                indices = new int[]{this.spriteSheet.getEntryValue("ref", 5), 0, 3, 1, 5};
                this.game.primaryWorker.enqueueSprites(-1, (char[][])null, images, indices);
                bit = 16;
            } else if ((this.savedFlags & 32) == 0 && family == 100663296) {
                images = new Sprite[]{this.spriteSheet, this.game.primaryWorker.spriteSheet, this.iconSheet, this.game.primaryWorker.spriteSheet, this.game.primaryWorker.spriteSheet};
                indices = new int[]{this.spriteSheet.getEntryValue("ref", 4), 0, 1, 1, 4};
                this.game.primaryWorker.enqueueSprites(-1, (char[][])null, images, indices);
                bit = 32;
            } else if ((this.savedFlags & 64) == 0 && family == 134217728) {
                images = new Sprite[]{this.spriteSheet, this.game.primaryWorker.spriteSheet, this.iconSheet, this.game.primaryWorker.spriteSheet, this.game.primaryWorker.spriteSheet};
                indices = new int[]{this.spriteSheet.getEntryValue("ref", 2), 0, 1, 1, 2};
                this.game.primaryWorker.enqueueSprites(-1, (char[][])null, images, indices);
                bit = 64;
            } else {
                // Any other family, or one whose dialog has already been shown, returns without
                // touching savedFlags.
                if ((this.savedFlags & 128) != 0 || family != 150994944) {
                    return;
                }

                images = new Sprite[]{this.spriteSheet, this.game.primaryWorker.spriteSheet, this.iconSheet, this.game.primaryWorker.spriteSheet, this.game.primaryWorker.spriteSheet};
                indices = new int[]{this.spriteSheet.getEntryValue("ref", 3), 0, 1, 1, 4};
                this.game.primaryWorker.enqueueSprites(-1, (char[][])null, images, indices);
                bit = 128;
            }

            this.savedFlags |= bit;
        }
    }

    /**
     * Resets the slot to an empty hole, dropping its flags and low byte, and blanks its animator.
     * Every caller passes a slot that holds an item, so the slot has a hole.
     */
    private void clearSlot(int slot) {
        this.slotState[slot] = 16777216;
        this.animators[slot].setSequenceByName(null);
    }

    public int[] bonusTypes;
    public int leaveInterval;
    public int toggleInterval;

    private void spawnBonus(int slot, long now) {
        // A bonus appears with a 1-in-bonusInterval chance. With 550 at the start it is rare, and
        // the interval shrinks by 1 per level down to a floor of 5.
        if (this.bonusInterval != 0 && MathUtil.randomBelow(this.bonusInterval) == 0) {
            int type;
            // The bonus kind is chosen uniformly from bonusTypes. Whether it rises first follows
            // the same flag-4096 rule as spawnAt.
            if (((type = this.bonusTypes[MathUtil.randomBelow(this.bonusTypes.length)]) & 4096) != 0) {
                this.slotState[slot] = type;
            } else {
                this.slotState[slot] = type | 256;
            }

            this.slotTime[slot] = now;
            // Only difficulty 8 sets the jet sequence. drawSlots draws the bonus icon from
            // effectSprite on any difficulty.
            if (this.difficulty == 8) {
                this.animators[slot].setSequenceByName("jet");
            }
        }

    }

    /**
     * Changes the open bit only if 3000 ms have passed since slotTime. The result tells the caller
     * whether to switch the animation.
     */
    private boolean setSlotOpen(int slot, boolean open) {
        long now = GameScreen.currentTime();

        if ((int)(now - this.slotTime[slot]) >= 3000) {
            if (open) {
                this.slotState[slot] |= 1024;
            } else {
                this.slotState[slot] &= -1025;
            }

            // Restamping means a toggle also resets the rest wait in triggerSlot and the rise
            // offset in drawSlots.
            this.slotTime[slot] = now;
            return true;
        } else {
            return false;
        }
    }

    private void advanceDifficulty() {
        // Level n ends after n*16500 ms from the round start. The round reaches 2 at 16.5 s
        // and 3 at 33 s, rising by at most one per update.
        if (GameScreen.currentTime() - this.startTime > this.round * 16500) {
            ++this.round;
            // Each interval moves by its step and is then floored. For example, spawnInterval goes
            // 33, 30, 27 and reaches the floor of 5 at round 11.
            if (this.spawnInterval != 0) {
                this.spawnInterval += this.spawnStep;
                if (this.spawnInterval < 5) {
                    this.spawnInterval = 5;
                }
            }

            if (this.leaveInterval != 0) {
                this.leaveInterval += this.leaveStep;
                if (this.leaveInterval < 1) {
                    this.leaveInterval = 1;
                }
            }

            // toggleInterval is floored at 0, and 0 turns toggling off, unlike the floors of the
            // other intervals.
            if (this.toggleInterval != 0) {
                this.toggleInterval += this.toggleStep;
                if (this.toggleInterval < 0) {
                    this.toggleInterval = 0;
                }
            }

            if (this.bonusInterval != 0) {
                this.bonusInterval += this.bonusStep;
                if (this.bonusInterval < 5) {
                    this.bonusInterval = 5;
                }
            }

            // riseTime drops 100 ms per round from 2000 and reaches the 250 floor at round 19.
            // sinkTime follows the same path.
            this.riseTime += this.riseStep;
            if (this.riseTime < 250) {
                this.riseTime = 250;
            }

            this.sinkTime += this.sinkStep;
            if (this.sinkTime < 250) {
                this.sinkTime = 250;
            }

            // The round changed, so the eligible type count must be recomputed before the
            // next pickSlotType.
            this.countAvailable();
            launchVolley();
        }

    }

    private void countAvailable() {
        // The count is rebuilt from scratch on each call, so it stays correct for whatever value
        // round holds.
        this.availableTypes = 0;

        for(int i = 0; i < this.slotTypes.length; ++i) {
            int count;
            if ((count = (this.slotTypes[i] & 16711680) >> 16) != 0 && count <= this.round) {
                ++this.availableTypes;
            }
        }

    }

    /**
     * The draw order sets the layering: map first, then slots, then the cursor, then the HUD on
     * top.
     */
    public final void onRender(Graphics g) {
        this.draw(g, 0, 0);
        this.drawSlots(g);
        this.cursor.draw(g);
        this.game.paintHud(g);
    }

    private void drawSlots(Graphics g) {
        for(int i = 0; i < this.slotState.length; ++i) {
            int drawX = this.slotX[i];
            int drawY = this.slotY[i];
            // The clip is reset for each slot because clipped slots narrow it below.
            g.setClip(0, 0, viewWidth, viewHeight);
            // On difficulty 8 the ref 0 frame is painted at every slot, beneath the item.
            if (this.difficulty == 8) {
                this.spriteSheet.paintFrame(g, this.spriteSheet.getEntryValue("ref", 0), drawX, drawY, false);
            }

            int animOffset = 0;
            if (this.slotClipped[i]) {
                // The width of frameIndexAt(0) sets how far the item slides up.
                int frame = this.animators[i].frameIndexAt(0);
                int passed = (int)(GameScreen.currentTime() - this.slotTime[i]);
                int speedMult = this.fastMode ? 2 : 1;
                if ((this.slotState[i] & 256) != 0) {
                    // A clipped item is drawn shifted up by the part of its frame width it has
                    // risen so far. For example, a width of 20 at 1000 ms of a 2000 ms rise gives
                    // 10 px, and the clip to drawY hides the part still in the hole.
                    animOffset = this.spriteSheet.getWidth(frame) * passed / (this.riseTime * speedMult);
                } else if ((this.slotState[i] & 512) != 0) {
                    // Sinking reverses the rise. With width 20, a sink of 2000 ms and 500 ms
                    // passed, 20 * 1500 / 2000 = 15 px still show.
                    animOffset = this.spriteSheet.getWidth(frame) * (this.sinkTime * speedMult - passed) / (this.sinkTime * speedMult);
                } else {
                    animOffset = this.spriteSheet.getWidth(frame);
                }

                // Clipping at drawY hides everything below the hole line.
                g.setClip(0, 0, viewWidth, drawY);
            }

            this.animators[i].drawAt(g, drawX, drawY - animOffset);
            int hp;
            // Owned items show HUD frame 15 + owner, the same frame the intro draws as slot
            // owner's key hint. The label is hidden while cracking plays.
            if ((this.slotState[i] & 0xFF000000) == 83886080 && !this.animators[i].currentSequence().label.equals("cracking")) {
                hp = this.slotState[i] & 255;
                HudPanel.hudSprites.paintFrame(g, 15 + hp, drawX, drawY - animOffset, false);
            }

            // Only families 201326592 and 218103808 get an effectSprite icon, frames 0 and 1.
            // Family 184549376 passes the test but gets -1 and draws none.
            if ((this.slotState[i] & 0xFF000000) >= 184549376) {
                int bonusIndex = -1;
                switch(this.slotState[i] & 0xFF000000) {
                    case 201326592:
                        bonusIndex = 0;
                        break;
                    case 218103808:
                        bonusIndex = 1;
                }

                if (bonusIndex != -1) {
                    // The icon slides with the same rise and sink formula, using effectSprite's
                    // frame width.
                    if (this.slotClipped[i]) {
                        int passed2 = (int)(GameScreen.currentTime() - this.slotTime[i]);
                        int speedMult2 = this.fastMode ? 2 : 1;
                        if ((this.slotState[i] & 256) != 0) {
                            animOffset = effectSprite.getWidth(bonusIndex) * passed2 / (this.riseTime * speedMult2);
                        } else if ((this.slotState[i] & 512) != 0) {
                            animOffset = effectSprite.getWidth(bonusIndex) * (this.sinkTime * speedMult2 - passed2) / (this.sinkTime * speedMult2);
                        } else {
                            animOffset = effectSprite.getWidth(bonusIndex);
                        }

                        g.setClip(0, 0, viewWidth, drawY);
                    }

                    effectSprite.paintFrame(g, bonusIndex, drawX, drawY - animOffset, false);
                }
            }

            // During intro state 0, each slot whose key has not yet been reached shows its key
            // hint, frame 15 + i.
            if (this.state == 0 && !this.reached[i]) {
                hp = 15 + i;
                HudPanel.hudSprites.paintFrame(g, hp, drawX, drawY, false);
            }
        }

        // Restores the full clip so that drawing after this method is not cut off.
        g.setClip(0, 0, viewWidth, viewHeight);
    }
}
