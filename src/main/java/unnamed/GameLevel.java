/*
 * Runs one of two lane-based levels on a tile grid, chosen by levelId: in 34 items stop at a
 * lane's edge, are collected into the lane's holder and thrown at a tree whose burn stage rises
 * over time, and in 65 items travel to drop cells and are lifted into the bin whose variant
 * matches. onStart must run first: it calls loadLevel, then resetLevel, which calls placeProps to
 * turn map objects into laneData and hudValues. Each frame onUpdate reads the lane keys, spawns
 * items from a round-gated pool into entityData, and steps each slot through numbered states in
 * updateActors; onRender draws the same tables.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Most shared state is inherited (timer, score, round, state, mapTime, cellWidth, objects,
 * entityData, savedFlags). Each entityData slot is 16 ints: 0 type or -1 when free, 1 lane, 2-3
 * position in pixels shifted left by 8, 4-5 target in plain pixels, 8-9 velocity, 10-11
 * acceleration, 12 a per-state clock, 13 state, 14 target lane, 15 flag bits.
 */
public final class GameLevel extends TileGrid {
  /**
   * Milliseconds of play since the last round change; onUpdate adds the unhalved elapsed time, so
   * the bonus slow-down does not stretch rounds.
   */
  private int roundTimer;

  // three lanes of 15 ints: 0-1 spawn point, 2 truck kind, 3-4 truck position, 7 truck shown,
  // 8 holder variant, 9 tree stage, 10-11 holder position, 14 holder shown
  private int[] laneData = new int[45];

  /**
   * One row per item type: column 0 is the category read by onCatch, onActorLanded and onTruckHit
   * (1 a sortable item, 10 a special one), column 1 the bin variant a sortable item must reach.
   */
  private int[][] levelTable;
  // pairs of (item type, first round it may appear in)
  private int[] spawnPool;
  /**
   * How many spawnPool entries the current round has unlocked; countSpawns recomputes it and
   * spawnFromPool draws a random index below it.
   */
  private int poolTypeCount;
  /**
   * mapTime of the last pool spawn; the next one comes once mapTime runs more than spawnInterval
   * past it.
   */
  private long lastTickTime;
  /**
   * Milliseconds between pool spawns; advanceRound lowers it by spawnIntervalStep each round, down
   * to minSpawnInterval.
   */
  private int spawnInterval;
  private int spawnIntervalStep;
  private int minSpawnInterval;
  /**
   * Start speeds and accelerations copied into each spawned slot; advanceRound adds the step
   * values each round and clamps X by maxItemSpeedX and Y by maxFallSpeed.
   */
  private int itemSpeedX;
  private int itemSpeedStepX;
  private int itemSpeedY;
  private int itemSpeedStepY;
  private int itemAccelX;
  private int itemAccelY;
  private int maxItemSpeedX;
  private int maxFallSpeed;
  private int launchSpeed;
  /**
   * spawnFromPool takes a special item when randomInt(specialOdds) returns 0, so a smaller value
   * makes specials more common; advanceRound adds specialOddsStep each round, stopping at
   * minSpecialOdds.
   */
  private int specialOdds;
  private int specialOddsStep;
  private int minSpecialOdds;
  /**
   * While set, updateActors halves elapsed so items move at half speed; onActorLanded sets it for
   * 10 seconds when a type 8 item lands, and onUpdate clears it once mapTime passes bonusEndTime.
   */
  private boolean bonusActive;
  private long bonusEndTime;
  private int roundDuration;
  /**
   * Bit mask of the six lane keys onUpdate accepts: bits 1, 2 and 4 for keys 1, 4 and 7, bits 8,
   * 16 and 32 for keys 3, 6 and 9; 63 enables all of them.
   */
  private int allowedActions;
  // ten markers of 3 ints: shown, x, y
  private int[] hudValues;
  private ResourceTable actorResources;
  private AnimationPlayer[] actorSprites;
  private ResourceTable[] levelResources;
  private ResourceTable extraResources;
  private AnimationPlayer[] holdSprites;
  private AnimationPlayer[] truckSprites;
  /**
   * When true onRender draws holders and trucks under the items, otherwise over them; both loaded
   * levels set it true.
   */
  private boolean drawHoldsFirst;
  /**
   * Per-lane mapTime at which that lane's tree grows one stage; -1 means the clock has not
   * started. Only level 34 allocates it.
   */
  private long[] growTimes;
  private int growInterval;
  private AnimationPlayer overlaySprite;
  private String[] itemSequences;
  private String[] holdSequences;
  private int bulgeDuration;
  /**
   * Burn stage of lane 1's tree while the level 34 tutorial runs, kept apart from laneData.
   */
  private int tutorialTreeStage;
  /**
   * Set once a lane's tree reaches stage 6, so a later return to stage 0 can show a one-time
   * message.
   */
  private boolean[] treeWasBurning = new boolean[3];
  /**
   * Count of matching bin deliveries in a row in level 65; a mismatch resets it to 0, and reaching
   * 30 shows a message and parks it at -1, which stops further counting.
   */
  private int matchStreak;
  /**
   * Three sequence names per item type at type * 3: +0 is set on spawn and on landing back on the
   * track, +2 when an item starts to fall; spawnActor, updateActors and onActorLanded all use this
   * stride.
   */
  public String[] itemNames = { "jar", "jarhold", "jarfall", "bag", "baghold", "bagfall", "bottle", "bottlehold", "bottlefall",
      "apple", "apple", "applefall", "banana", "banana", "banana", "cabbage", "cabbage", "cabbage", "jumper",
      "jumperhold", "jumperfall" };
  public String[] wasteItemNames;
  public String[] binNames;
  public String[] treeStageNames;
  public static final int[][] levelTableCat;
  public static final int[][] levelTableRub;
  private int tutorialStep;

  static {
    levelTableCat = new int[][] {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {10, 0}, {10, 0}, {10, 0}};
    levelTableRub = new int[][] {{1, 0}, {1, 1}, {1, 2}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {10, 0}, {10, 0}};
  }

  public GameLevel(int levelId) {
    super(null, 2, levelId);
    wasteItemNames = new String[] { "jar", "jar", "jarfall", "can", "can", "canfall", "apple", "apple", "applefall" };
    // Three names per bin variant; onActorLanded plays the +1 name on a match and queues the +0
    // name after it.
    binNames = new String[] { "binidle", "binlick", "binidle", "binidle", "binlick", "binidle", "binidle", "binlick", "binidle", "", "", "" };
    // Indexed by burn stage: 0 unburnt, 1 to 6 on fire, 7 burnt out.
    treeStageNames = new String[] { "tree", "fire1", "fire2", "fire3", "fire4", "fire5", "fire6", "burnt" };
    this.tutorialStep = 0;
  }

  /**
   * Sets up the map, sprites and tables for level 34 or 65. It must run before resetLevel, because
   * placeProps fills sprites into the arrays made here.
   */
  private void loadLevel(int levelId) {
    // Each level reads its own map and tile set; any other id loads no map here.
    if(levelId == 34) {
      this.load("/cat2", "/cattile", null);
    } else if(levelId == 65) {
      this.load("/cat4", "/cat4", null);
    }

    this.updateOffset();
    this.setScreen(0);
    this.holdSprites = new AnimationPlayer[3];
    this.truckSprites = new AnimationPlayer[3];

    // Lanes start without holder or truck sprites; placeProps creates them only for lanes the map
    // has props for.
    for(int lane = 0; lane < 3; ++lane) {
      this.holdSprites[lane] = null;
      this.truckSprites[lane] = null;
    }

    this.extraResources = null;
    this.overlaySprite = null;
    this.growTimes = null;

    if(levelId == 34) {
      this.actorResources = new ResourceTable(GameScreen.instance);
      this.actorResources.loadBundleSimple("/cto.png", "/cto.dat", "/cto.ani");
      this.actorResources.anchor(34);
      this.actorSprites = new AnimationPlayer[16];

      // One player per entity slot, so slot / 16 picks the sprite for a slot everywhere else.
      for(int index = 0; index < 16; ++index) {
        this.actorSprites[index] = new AnimationPlayer(this.actorResources);
      }

      this.levelResources = new ResourceTable[1];
      this.levelResources[0] = new ResourceTable(GameScreen.instance);
      this.levelResources[0].loadBundleSimple("/ct.png", "/ct.dat", "/ct.ani");
      this.levelResources[0].anchor(34);
      this.drawHoldsFirst = true;
      this.growTimes = new long[3];

      for(int lane = 0; lane < 3; ++lane) {
        // -1 makes spreadFire start each lane's clock on its first tick rather than at load time.
        this.growTimes[lane] = -1L;
      }

      this.itemSequences = this.itemNames;
      this.levelTable = levelTableCat;
    } else if(levelId == 65) {
      this.actorResources = new ResourceTable(GameScreen.instance);
      this.actorResources.loadBundleSimple("/rub.png", "/rub.dat", "/rub.ani");
      this.actorResources.anchor(34);
      this.actorSprites = new AnimationPlayer[16];

      for(int index = 0; index < 16; ++index) {
        this.actorSprites[index] = new AnimationPlayer(this.actorResources);
      }

      // Three copies of one bundle with different palettes; placeProps picks one by a bin's
      // variant, so variants 0, 1 and 2 use these palettes in this order.
      String[] palettes = new String[] { "/cc_blue.pal", "/cc_white.pal", "/cc_default.pal" };
      this.levelResources = new ResourceTable[palettes.length];

      for(int index = 0; index < palettes.length; ++index) {
        this.levelResources[index] = new ResourceTable(GameScreen.instance);
        this.levelResources[index].loadBundle("/cc.png", "/cc.dat", "/cc.ani", palettes[index]);
        this.levelResources[index].anchor(34);
      }

      this.drawHoldsFirst = true;
      this.itemSequences = wasteItemNames;
      this.holdSequences = binNames;
      this.levelTable = levelTableRub;
    }

    // 16 slots of 16 ints.
    this.entityData = new int[256];
    this.hudValues = new int[30];

    // Only the shown flag is cleared; x and y are written by placeProps for markers the map
    // places.
    for(int marker = 0; marker < 10; ++marker) {
      this.hudValues[marker * 3 + 0] = 0;
    }

  }

  /**
   * State is held at 3 while loading and set back to 0 at the end, so the first tick after this
   * starts in the scripted phase; level 34 stays at 3 once its tutorial is done.
   */
  public final void onStart() {
    this.loadLevel(this.levelId);
    this.round = 1;
    this.state = 3;
    // Text id queued to the primary worker after setup; it stays 0 for any level not handled
    // below.
    int textId = 0;
    this.flags = 0;
    this.newBest = false;
    this.game.primaryWorker.startAnimation();
    this.game.primaryWorker.reset();
    if(this.levelId == 34) {
      // Level 34 starts energy at 800 with score thresholds 40, 70 and 100.
      this.maxTimer = 800;
      textId = 54;
      this.threshold1 = 40;
      this.threshold2 = 70;
      this.threshold3 = 100;
      // Only type 0, unlocked from round 1; types 7 and 9 come only from the special draw.
      this.spawnPool = new int[] { 0, 1 };
      this.allowedActions = 63;
      this.growInterval = 4100;
      this.spawnInterval = 3500;
      this.spawnIntervalStep = -470;
      this.minSpawnInterval = 1500;
      // Speeds are per second in 8.8 units scaled by cellWidth. updateActors applies them as value
      // * elapsed / 1000.
      this.maxItemSpeedX = -528 * this.cellWidth;
      this.maxFallSpeed = 14336 * this.cellWidth;
      this.itemSpeedX = -560 * this.cellWidth;
      this.itemSpeedY = 4096 * this.cellWidth;
      this.itemSpeedStepX = -8 * this.cellWidth;
      this.itemSpeedStepY = 64 * this.cellWidth;
      this.itemAccelX = 544 * this.cellWidth;
      this.itemAccelY = 6144 * this.cellWidth;
      this.launchSpeed = 1184 * this.cellWidth;
      this.specialOdds = 30;
      this.specialOddsStep = -5;
      this.minSpecialOdds = 7;
      this.roundDuration = 20000;
      this.bulgeDuration = 6000;
      if((this.savedFlags & 256) == 0) {
        this.state = 0;
      }

      this.game.loadResource("/reforest2.mid", "audio/midi", 1);
      this.game.setLoopCount(1, -1);
      this.setTargetCount(2);
    } else if(this.levelId == 65) {
      this.maxTimer = 100;
      textId = 52;
      this.threshold1 = 50;
      this.threshold2 = 80;
      this.threshold3 = 120;
      // Type 0 from round 1, type 1 from round 2 and type 2 from round 6.
      this.spawnPool = new int[] { 0, 1, 1, 2, 2, 6 };
      this.allowedActions = 63;
      this.spawnInterval = 4650;
      this.spawnIntervalStep = -535;
      this.minSpawnInterval = 1200;
      this.maxItemSpeedX = 1280 * this.cellWidth;
      this.maxFallSpeed = 14336 * this.cellWidth;
      this.itemSpeedX = 304 * this.cellWidth;
      this.itemSpeedY = 4096 * this.cellWidth;
      this.itemSpeedStepX = 26 * this.cellWidth;
      this.itemSpeedStepY = 64 * this.cellWidth;
      this.itemAccelX = 544 * this.cellWidth;
      this.itemAccelY = 6144 * this.cellWidth;
      this.launchSpeed = 8704 * this.cellWidth;
      this.specialOdds = 70;
      this.specialOddsStep = -2;
      this.minSpecialOdds = 50;
      this.roundDuration = 20000;
      this.game.loadResource("/waste1.mid", "audio/midi", 1);
      this.game.setLoopCount(1, -1);
      this.setTargetCount(2);
    }

    this.game.layout(this, 7);
    this.game.setBarParams(this.maxTimer, 16380928, 16331776);
    // The energy bar is set up with maxTimer before resetLevel copies the same value into
    // timer.
    this.resetLevel();
    this.game.primaryWorker.enqueue(textId, (char[][])null);
    if(this.levelId != 34 || (this.savedFlags & 256) == 0) {
      this.state = 0;
    }
  }

  /**
   * Restores score, energy, round and clocks, frees every slot and places props again; onStart
   * calls it only after the level's speeds and tables are set.
   */
  private void resetLevel() {
    long now = GameScreen.currentTime();
    // Round is still the value from before the reset when this runs. onStart sets it to 1 just
    // before, so the pool count matches round 1 there.
    this.countSpawns();
    this.score = 0;
    this.timer = this.maxTimer;
    this.round = 1;
    this.roundTimer = 0;

    for(int index = 0; index < this.laneData.length; ++index) {
      this.laneData[index] = 0;
    }

    // Type -1 marks a slot free for findFreeSlot and for the update and render loops; state 0
    // matches no case in updateActors.
    for(int slot = 0; slot < this.entityData.length; slot += 16) {
      this.entityData[slot + 0] = -1;
      this.entityData[slot + 13] = 0;
    }

    this.lastTickTime = now;
    this.placeProps();
  }

  private void placeProps() {
    // Shown flags start cleared so lanes with no truck or holder in the map stay hidden.
    for(int lane = 0; lane < 3; ++lane) {
      this.laneData[lane * 15 + 14] = 0;
      this.laneData[lane * 15 + 7] = 0;
    }

    for(int spawn = 0; spawn < this.objectCount; ++spawn) {
      // Each object is 12 ints; fields 7, 0, 2, 8 and 9 hold kind, column, row, lane and variant
      // as bytes.
      int kind = this.objects[spawn * 12 + 7] & 255;
      int column = this.objects[spawn * 12 + 0] & 255;
      int row = this.objects[spawn * 12 + 2] & 255;
      int lane = this.objects[spawn * 12 + 8] & 255;
      int variant = this.objects[spawn * 12 + 9] & 255;
      int x = column * this.cellWidth + this.halfCellWidth;
      // Column and row are cells, so the x example is column 3 -> 3 * cellWidth + halfCellWidth.
      int y = row * this.cellHeight + this.halfCellHeight;
      int[] target;
      int index;
      switch(kind) {
      // Kind 0 is a lane's spawn point, where spawnFromPool and the tutorials start items.
      case 0:
        this.laneData[lane * 15 + 0] = x;
        target = this.laneData;
        index = lane * 15 + 1;
        break;
      // Kinds 1 and 16 place a truck; onTruckHit always uses lane 0's truck sprite and
      // setActorFalling aims level 65 items at laneData[3] and [4].
      case 1:
      case 16:
        this.truckSprites[lane] = new AnimationPlayer(this.actorResources);
        this.truckSprites[lane].setSequenceByName("truck");
        this.laneData[lane * 15 + 2] = variant;
        this.laneData[lane * 15 + 7] = 1;
        this.laneData[lane * 15 + 3] = x;
        target = this.laneData;
        index = lane * 15 + 4;
        break;
      // In level 65 the variant picks both the palette and the row of bin names, and onActorLanded
      // compares it with levelTable column 1.
      case 2:
        if(this.levelId == 65) {
          this.holdSprites[lane] = new AnimationPlayer(this.levelResources[variant]);
        } else {
          this.holdSprites[lane] = new AnimationPlayer(this.levelResources[0]);
        }

        this.holdSprites[lane].setSequenceByName(this.holdSequences[variant * 3 + 0]);
        this.laneData[lane * 15 + 8] = variant;
        this.laneData[lane * 15 + 14] = 1;
        this.laneData[lane * 15 + 10] = x;
        target = this.laneData;
        index = lane * 15 + 11;
        break;
      // For markers the lane byte is the marker index 0 to 9, not a lane.
      case 3:
        this.hudValues[lane * 3 + 0] = 1;
        this.hudValues[lane * 3 + 1] = x;
        target = this.hudValues;
        index = lane * 3 + 2;
        break;
      // A tree whose variant is its starting burn stage.
      case 7:
        this.holdSprites[lane] = new AnimationPlayer(this.levelResources[0]);
        this.holdSprites[lane].setSequenceByName(this.treeStageNames[variant]);
        this.laneData[lane * 15 + 9] = variant;
        this.laneData[lane * 15 + 8] = 0;
        this.laneData[lane * 15 + 14] = 1;
        this.laneData[lane * 15 + 10] = x;
        target = this.laneData;
        index = lane * 15 + 11;
        break;
      case 10:
        this.holdSprites[0] = new AnimationPlayer(this.extraResources);
        this.laneData[8] = 0;
        this.laneData[14] = 1;
        this.laneData[10] = x;
        target = this.laneData;
        index = 11;
        break;
      // Kind 11 always fills lane 1 as an idle bin with variant 1, whatever the lane byte says.
      case 11:
        this.holdSprites[1] = new AnimationPlayer(this.levelResources[0]);
        this.holdSprites[1].setSequenceByName("binidle");
        this.laneData[23] = 1;
        this.laneData[29] = 1;
        this.laneData[25] = x;
        target = this.laneData;
        index = 26;
        break;
      // Kind 14 fills the truck slot; in level 34 collectFor, throwAt and the timeout in
      // updateActors play this sprite's sequences.
      case 14:
        this.truckSprites[lane] = new AnimationPlayer(this.actorResources);
        this.truckSprites[lane].setSequenceByName("cow");
        this.laneData[lane * 15 + 2] = variant;
        this.laneData[lane * 15 + 7] = 1;
        this.laneData[lane * 15 + 3] = x;
        target = this.laneData;
        index = lane * 15 + 4;
        break;
      case 15:
        this.truckSprites[lane] = new AnimationPlayer(this.levelResources[0]);
        this.truckSprites[lane].setSequenceByName("plane");
        this.laneData[lane * 15 + 2] = variant;
        this.laneData[lane * 15 + 7] = 1;
        this.laneData[lane * 15 + 3] = x;
        target = this.laneData;
        index = lane * 15 + 4;
        break;
      // Other kinds skip the y store below.
      default:
        continue;
      }

      target[index] = y;
    }

  }

  /**
   * Per-frame step. State 0 runs the tutorial script, 1 is play, 2 leaves the level, 3 shows the
   * goal and 4 the star-tier dialog.
   */
  public final void onUpdate(int elapsed) {
    switch(this.state) {
    case 0:
      // During the tutorial the world moves but there are no pool spawns, round clock or lane
      // keys; the tutorial scripts read keys themselves.
      this.updateTiles(true);
      this.updateActors(elapsed);
      this.updateHolds();
      if(this.levelId == 34) {
        this.runFireTutorial();
        return;
      }
      if(this.levelId == 65) {
        this.runWasteTutorial();
        return;
      }
      break;
    case 1:
      this.updateTiles(true);
      this.updateActors(elapsed);
      this.updateHolds();
      // True only for level 51, where dropOne marks just the frontmost item.
      boolean singleDrop = this.levelId == 51;
      // Keys 1, 4 and 7 act on lanes 0, 1 and 2: level 34 throws the oldest filled item at that
      // lane's tree, other levels lift every waiting item toward that lane's bin.
      if((this.allowedActions & 1) != 0 && GameScreen.isKeyPressed(1)) {
        if(this.levelId == 34) {
          this.throwAt(0);
        } else {
          this.raiseActors(0);
        }
      }

      // Keys 3, 6 and 9 act on lanes 0, 1 and 2: level 34 collects the lane's stopped item, other
      // levels mark the lane's items on drop cells as waiting.
      if((this.allowedActions & 8) != 0 && GameScreen.isKeyPressed(3)) {
        if(this.levelId == 34) {
          this.collectFor(0);
        } else {
          this.dropOne(0, singleDrop);
        }
      }

      if((this.allowedActions & 2) != 0 && GameScreen.isKeyPressed(4)) {
        if(this.levelId == 34) {
          this.throwAt(1);
        } else {
          this.raiseActors(1);
        }
      }

      if((this.allowedActions & 16) != 0 && GameScreen.isKeyPressed(6)) {
        if(this.levelId == 34) {
          this.collectFor(1);
        } else {
          this.dropOne(1, singleDrop);
        }
      }

      if((this.allowedActions & 4) != 0 && GameScreen.isKeyPressed(7)) {
        if(this.levelId == 34) {
          this.throwAt(2);
        } else {
          this.raiseActors(2);
        }
      }

      if((this.allowedActions & 32) != 0 && GameScreen.isKeyPressed(9)) {
        if(this.levelId == 34) {
          this.collectFor(2);
        } else {
          this.dropOne(2, singleDrop);
        }
      }

      // With spawnInterval 3500 a level 34 spawn is tried about every 3.5 s; a blocked lane or
      // full table skips that try until the next interval.
      if(this.mapTime - this.lastTickTime > this.spawnInterval) {
        this.lastTickTime = this.mapTime;
        this.spawnFromPool();
      }

      // roundDuration 20000 gives a new round every 20 s of play.
      this.roundTimer += elapsed;
      if(this.roundTimer > this.roundDuration) {
        this.advanceRound();
        this.roundTimer = 0;
      }

      this.checkScoreThresholds();
      // Compared with the stored best for the selected game, so newBest turns on as soon as the
      // score passes it.
      if(this.score > GameScreen.bestScores[GameScreen.selectedGame]) {
        this.newBest = true;
      }

      // The state check keeps showResultText from running while the tier dialog (state 4) is up.
      if(this.timer <= 0 && this.state != 4) {
        this.timer = 0;
        this.showResultText();
      }

      if(this.bonusActive && this.mapTime > this.bonusEndTime) {
        this.bonusActive = false;
      }
      return;
    case 2:
      // State 2 hands control back to the game to finish the round.
      this.game.finishRound();
      break;
    case 3:
      this.showScoreText();
      return;
    case 4:
      this.handleBonusInput();
      return;
    default:
      break;
    }

  }

  /**
   * Steps each used slot by its state (field 13), then advances its sprite one frame; spawnActor,
   * collectFor, throwAt, dropOne, raiseActors and setActorFalling set the states that move slots
   * from one case to the next.
   */
  private void updateActors(int elapsed) {
    if(this.bonusActive) {
      // Halving time halves every distance and speed change this frame, so the bonus slows items
      // without touching the round clock.
      elapsed /= 2;
    }

    for(int slot = 0; slot < this.entityData.length; slot += 16) {
      if(this.entityData[slot + 0] != -1) {
        int targetX = this.entityData[slot + 4];
        int targetY = this.entityData[slot + 5];
        int type = this.entityData[slot + 0];
        switch(this.entityData[slot + 13]) {
        case 1:
        case 3: {
          int speedFactor = 1;
          // collectFor sets flag bit 2 on moving level 34 items; it quadruples this one step and
          // is cleared at once, so each press pushes an item ahead once.
          if(this.levelId == 34 && (this.entityData[slot + 15] & 2) != 0) {
            speedFactor = 4;
            this.entityData[slot + 15] &= ~2;
          }

          // Velocity is per second, e.g. cellWidth 16 gives itemSpeedX -8960, and a 50 ms frame
          // moves -448, which is 1.75 pixels after the shift by 8.
          int step = this.entityData[slot + 8] * speedFactor * elapsed / 1000;

          // move in pieces so that no cell edge is skipped
          for(int remaining = MathUtil.abs(step); remaining > 0; remaining -= this.halfCellWidth << 8) {
            int prevX = this.entityData[slot + 2];
            int prevY = this.entityData[slot + 3];
            // Each piece is at most half a cell, e.g. halfCellWidth 8 gives pieces of 2048, so a
            // step of 5000 moves 2048, 2048 and then 904.
            int move = remaining > this.halfCellWidth << 8 ? this.halfCellWidth << 8 : remaining;

            this.entityData[slot + 2] += step > 0 ? move : -move;
            // The test uses the cell the piece started from; when it lacks bit 1 the item has left
            // its track, the level decides what happens, and the loop stops.
            if((this.getCellAtPixel(prevX >> 8, prevY >> 8) & 1) == 0) {
              if(this.levelId == 17) {
                this.setActorFalling(slot);
              } else if(this.levelId == 34) {
                // Snaps x to the right edge of the cell the item was in, e.g. column 4 with
                // cellWidth 16 gives 80 pixels, and parks it in state 11 with its clock at 0.
                int edge = this.pixelToColumn(prevX >> 8);
                this.entityData[slot + 2] = (edge + 1) * this.cellWidth << 8;
                this.entityData[slot + 13] = 11;
                this.entityData[slot + 12] = 0;
              } else if(this.levelId == 51) {
                this.timer -= 5;
                this.removeActor(slot);
              } else if(this.levelId == 65) {
                // Level 65 throws the item upward with velocity -1024 * cellWidth and acceleration
                // 1536 * cellWidth; state 13 carries it until it starts to fall, and items below
                // type 7 switch to their fall sequence.
                this.entityData[slot + 9] = -1024 * this.cellWidth;
                this.entityData[slot + 11] = 1536 * this.cellWidth;
                this.entityData[slot + 13] = 13;
                if(type < 7) {
                  this.actorSprites[slot / 16].setSequenceByName(this.itemSequences[type * 3 + 2]);
                }
              }
              break;
            }
          }
          break;
        }
        // Drops to its lane's spawn y and resumes on the track in state 1 with the moving
        // sequence.
        case 2: {
          this.moveFalling(slot, elapsed);
          int groundY = this.laneData[this.entityData[slot + 1] * 15 + 1] << 8;
          if(this.entityData[slot + 3] >= groundY) {
            this.entityData[slot + 3] = groundY;
            if(type < 7) {
              this.actorSprites[slot / 16].setSequenceByName(this.itemSequences[type * 3 + 0]);
            }

            this.entityData[slot + 13] = 1;
          }
          break;
        }
        case 4:
          // Moves right until targetX, then counts its 500 ms clock down before falling in state
          // 5; the fall sequence is set only on the first frame at the target, while the clock
          // still reads exactly 500.
          this.entityData[slot + 2] += this.entityData[slot + 8] * elapsed / 1000;
          if(this.entityData[slot + 2] >> 8 >= targetX) {
            this.entityData[slot + 2] = targetX << 8;
            if(this.entityData[slot + 12] == 500 && type < 7) {
              this.actorSprites[slot / 16].setSequenceByName(this.itemSequences[type * 3 + 2]);
            }

            this.entityData[slot + 12] -= elapsed;
            if(this.entityData[slot + 12] < 0) {
              this.entityData[slot + 13] = 5;
            }
          }
          break;
        case 5:
          this.moveFalling(slot, elapsed);
          // Only level 65 resolves this fall, once the item is below the target y.
          if(this.entityData[slot + 3] >> 8 > targetY && this.levelId == 65) {
            this.onTruckHit(slot, type);
          }
          break;
        case 6:
          this.moveFalling(slot, elapsed);
          // Rises until gravity brings the vertical velocity to 0 or downward, then aims at the
          // target bin and flies straight in state 7.
          if(this.entityData[slot + 9] >= 0) {
            this.aimAtTarget(slot);
            this.entityData[slot + 13] = 7;
          }
          break;
        case 7:
          this.entityData[slot + 2] += this.entityData[slot + 8] * elapsed / 1000;
          this.entityData[slot + 3] += this.entityData[slot + 9] * elapsed / 1000;
          // Flight has no gravity; each level's handler checks whether the item has passed the
          // target x.
          if(this.levelId == 34) {
            this.onCatch(slot, targetX, this.entityData[slot + 14]);
          } else if(this.levelId == 65) {
            this.onActorLanded(slot, targetX, targetY, this.entityData[slot + 14]);
          }
          break;
        case 8:
          // Level 34 re-aims at lane 1's holder x while keeping the old target y; level 65 moves
          // on to state 10.
          if(this.levelId == 34) {
            this.entityData[slot + 4] = this.laneData[25];
            this.aimAtTarget(slot);
            this.entityData[slot + 13] = 9;
          } else if(this.levelId == 65) {
            this.entityData[slot + 13] = 10;
          }
          break;
        case 9:
          this.entityData[slot + 2] += this.entityData[slot + 8] * elapsed / 1000;
          this.entityData[slot + 3] += this.entityData[slot + 9] * elapsed / 1000;
          // Arrives once past targetX, then setActorFalling starts its next leg.
          if(this.entityData[slot + 2] >> 8 > targetX) {
            this.entityData[slot + 2] = targetX << 8;
            this.setActorFalling(slot);
          }
          break;
        case 10:
          this.moveFalling(slot, elapsed);
          this.entityData[slot + 2] += this.entityData[slot + 8] * elapsed / 1000;
          // Landing at the target y, which onActorLanded set to the lane's spawn y, restores the
          // round speeds and puts the item back on the track in state 1 at its current x.
          if(this.entityData[slot + 3] >> 8 > targetY) {
            this.entityData[slot + 8] = this.itemSpeedX;
            this.entityData[slot + 9] = this.itemSpeedY;
            this.entityData[slot + 10] = this.itemAccelX;
            this.entityData[slot + 11] = this.itemAccelY;
            this.entityData[slot + 3] = targetY << 8;
            this.entityData[slot + 13] = 1;
            this.entityData[slot + 4] = this.entityData[slot + 2];
            this.entityData[slot + 5] = this.entityData[slot + 3];
          }
          break;
        case 11: {
          this.entityData[slot + 12] += elapsed;
          int fillTime = this.entityData[slot + 12];
          switch(type) {
          // Types 7 and 9 are not stored by the holder; they vanish after 5 s unless collected.
          case 7:
          case 9:
            if(fillTime > 5000) {
              this.removeActor(slot);
            }
            break;
          default:
            // A normal item not collected within bulgeDuration is lost: the holder plays its gush
            // sequence and any item it already stores in that lane is freed too.
            if(fillTime >= this.bulgeDuration) {
              int lane = this.entityData[slot + 1];
              this.truckSprites[lane].setSequenceByName("gush");
              this.truckSprites[lane].setNextSequenceByName("cow");
              this.removeActor(slot);
              int fillSlot = this.findFillSlot(lane);
              if(fillSlot != -1) {
                this.removeActor(fillSlot);
              }
              break;
            }

            // Picks bulge1 to bulge5 by elapsed share, e.g. bulgeDuration 6000 and 2500 ms give 5
            // * 2500 / 6000 + 1 = 3.
            int bulgeStage = 5 * fillTime / this.bulgeDuration + 1;
            this.actorSprites[slot / 16].setSequenceByName((new StringBuffer()).append("bulge").append(Integer.toString(bulgeStage)).toString());
            break;
          }
          break;
        }
        case 12:
          // Filled items only age here; throwAt chooses the one with the largest clock.
          this.entityData[slot + 12] += elapsed;
          break;
        case 13:
          // Like moveFalling but without the speed cap; once the velocity stops being negative the
          // item heads for the truck.
          this.entityData[slot + 3] += this.entityData[slot + 9] * elapsed / 1000;
          this.entityData[slot + 9] += this.entityData[slot + 11] * elapsed / 1000;
          if(this.entityData[slot + 9] >= 0) {
            this.setActorFalling(slot);
          }
          break;
        default:
          break;
        }

        this.actorSprites[slot / 16].advanceFrame(false);
      }
    }

  }

  /**
   * Category 1 items cost 5 energy when they hit the truck; every item bumps lane 0's truck and
   * frees its slot.
   */
  private void onTruckHit(int slot, int type) {
    switch(this.levelTable[type][0]) {
    case 1:
      this.timer -= 5;
      break;
    default:
      break;
    }

    this.truckSprites[0].setSequenceByName("truckbump");
    this.truckSprites[0].setNextSequenceByName("truck");
    this.removeActor(slot);
  }

  /**
   * Resolves a flying level 34 item once it is left of its target x, and does nothing before that.
   * Every resolved item frees its slot, and any change of stage restarts that lane's grow clock at
   * mapTime + growInterval.
   */
  private void onCatch(int slot, int targetX, int lane) {
    if(this.entityData[slot + 2] >> 8 < targetX) {
      int type = this.entityData[slot + 0];
      int newStage = -1;
      // A lane's tree only reacts to wind from this round on: lane 0 from round 2, lane 1 from
      // round 1, lane 2 from round 4. spreadFire uses the same list.
      int[] minRounds = new int[] { 2, 1, 4 };
      switch(this.levelTable[type][0]) {
      case 10:
        if(type == 7) {
          // Heart gives 20 energy, capped at maxTimer, and lowers the tree three stages, not
          // below 0.
          this.timer += 20;
          if(this.timer > this.maxTimer) {
            this.timer = this.maxTimer;
          }

          newStage = this.laneData[lane * 15 + 9] - 3;
          if(newStage < 0) {
            newStage = 0;
          }
          break;
        }

        // Wind pushes the tree three stages toward burnt, capped at 7, and only from the lane's
        // first round; before that it changes nothing.
        if(type == 9 && this.round >= minRounds[lane]) {
          newStage = this.laneData[lane * 15 + 9] + 3;
          if(newStage > 7) {
            newStage = 7;
          }
        }
        break;
      default:
        // Ordinary items score and lower the stage by one only while the tree is on fire; an
        // unburnt or burnt-out tree takes the item with no effect.
        if(this.laneData[lane * 15 + 9] > 0 && this.laneData[lane * 15 + 9] < 7) {
          ++this.score;
          GameScreen.showMessageOnce(1024);
          newStage = this.laneData[lane * 15 + 9] - 1;
          if(newStage < 0) {
            newStage = 0;
          }
        }
        break;
      }

      if(newStage != -1) {
        this.laneData[lane * 15 + 9] = newStage;
        this.holdSprites[lane].setSequenceByName(this.treeStageNames[newStage]);
        this.growTimes[lane] = this.mapTime + this.growInterval;
      }

      this.removeActor(slot);
    }

  }

  /**
   * Resolves a level 65 item once it passes left of the bin's x: the item is snapped onto the bin
   * first, then handled by its category.
   */
  private void onActorLanded(int slot, int targetX, int targetY, int lane) {
    if(this.entityData[slot + 2] >> 8 < targetX) {
      this.entityData[slot + 2] = targetX << 8;
      this.entityData[slot + 3] = targetY << 8;
      int binVariant = this.laneData[lane * 15 + 8];
      int type = this.entityData[slot + 0];
      int wantedBin = -1;
      if(type < 7) {
        wantedBin = this.levelTable[type][1];
      }

      switch(this.levelTable[type][0]) {
      case 1:
        // A match scores, frees the slot and plays the bin's reaction followed by its idle
        // sequence.
        if(wantedBin == binVariant) {
          ++this.score;
          this.removeActor(slot);
          this.holdSprites[lane].setSequenceByName(this.holdSequences[binVariant * 3 + 1]);
          this.holdSprites[lane].setNextSequenceByName(this.holdSequences[binVariant * 3 + 0]);
          if(this.matchStreak != -1) {
            ++this.matchStreak;
          }
          // At 30 in a row the message shows once and the streak is parked at -1.
          if(this.matchStreak == 30) {
            GameScreen.showMessageOnce(8192);
            this.matchStreak = -1;
            return;
          }
          break;
        }

        // A wrong bin costs 5 energy and sends the item back toward that lane's spawn point with
        // speed launchSpeed >> 10; state 8 hands it to state 10, which drops it back onto the
        // track.
        this.timer -= 5;
        this.entityData[slot + 4] = this.laneData[lane * 15 + 0];
        this.entityData[slot + 5] = this.laneData[lane * 15 + 1];
        this.entityData[slot + 1] = lane;
        int bounceSpeed = this.launchSpeed >> 10;
        this.entityData[slot + 8] = bounceSpeed * MathUtil.cos(32) >> 8;
        this.entityData[slot + 9] = -bounceSpeed * MathUtil.sin(32) >> 8;
        this.entityData[slot + 13] = 8;
        if(this.matchStreak != -1) {
          this.matchStreak = 0;
        }
        return;
      default:
        // Type 7 restores 20 energy up to maxTimer; type 8 starts the 10 s slow-down.
        if(type == 7) {
          this.timer += 20;
          if(this.timer > this.maxTimer) {
            this.timer = this.maxTimer;
          }
        } else if(type == 8) {
          this.bonusActive = true;
          this.bonusEndTime = this.mapTime + 10000L;
        }

        this.removeActor(slot);
        break;
      }

    }
  }

  /**
   * Runs tree growth in level 34 play only, then advances the shown holders, trucks and overlay by
   * one frame.
   */
  private void updateHolds() {
    if(this.levelId == 34 && this.state == 1) {
      this.spreadFire();
    }

    for(int lane = 0; lane < 3; ++lane) {
      if((this.laneData[lane * 15 + 14] & 1) != 0) {
        this.holdSprites[lane].advanceFrame(true);
      }

      if((this.laneData[lane * 15 + 7] & 1) != 0) {
        this.truckSprites[lane].advanceFrame(true);
      }
    }

    if(this.overlaySprite != null) {
      this.overlaySprite.advanceFrame(true);
    }

  }

  /**
   * Grows each lane's tree on its own clock once the round reaches that lane's first round,
   * charging energy per growth and showing one-time messages.
   */
  private void spreadFire() {
    int[] minRounds = new int[] { 2, 1, 4 };

    for(int lane = 0; lane < 3; ++lane) {
      // The first tick only starts the clock, so a tree first grows growInterval after play
      // begins, not at once.
      if(this.growTimes[lane] == -1L) {
        this.growTimes[lane] = this.mapTime;
      } else if(this.round >= minRounds[lane] && this.growTimes[lane] < this.mapTime) {
        int stage = this.laneData[lane * 15 + 9] + 1;
        if(stage > 7) {
          stage = 7;
        }

        this.laneData[lane * 15 + 9] = stage;
        this.holdSprites[lane].setSequenceByName(this.treeStageNames[stage]);
        // Energy loss equals the new stage, so a tree left to go from 0 to burnt costs 1 + 2 + ...
        // + 6 = 21; reaching stage 7 itself costs nothing.
        if(stage != 7) {
          this.timer -= stage;
        }

        this.growTimes[lane] = this.mapTime + this.growInterval;
        // On the first stage 6 in any save, a hint is queued and bit 512 is set so it never
        // repeats.
        if((this.savedFlags & 512) == 0 && stage == 6) {
          Sprite[] sprites = new Sprite[] { this.levelResources[0], this.game.primaryWorker.spriteSheet, this.game.primaryWorker.spriteSheet };
          int[] frames = new int[] { 50, 1, 6 };
          this.game.primaryWorker.enqueueSprites(-1, (char[][])null, sprites, frames);
          this.savedFlags |= 512;
        }
      }
    }

    int burntCount = 0;

    for(int lane = 0; lane < 3; ++lane) {
      int stage = this.laneData[lane * 15 + 9];
      if(stage == 7) {
        ++burntCount;
      } else if(stage == 6) {
        this.treeWasBurning[lane] = true;
      } else if(stage == 0 && this.treeWasBurning[lane]) {
        GameScreen.showMessageOnce(65536);
      }
    }

    // Two burnt trees end the round by emptying energy; onUpdate then calls showResultText.
    if(burntCount >= 2) {
      this.timer = 0;
    }

  }

  /**
   * Scripts the level 34 tutorial on slot 0 and lane 1's tree: spawn an item, let key 3 push it
   * until it stops in state 11, collect it with key 3, throw it at lane 1 with key 4, then end
   * once the slot empties. If the item is lost before it is collected the script starts over.
   */
  private void runFireTutorial() {
    switch(this.tutorialStep) {
    case 0:
      this.spawnActor(0, 0, 0, this.laneData[0], this.laneData[1]);
      this.tutorialStep = 1;
      break;
    case 1:
      // Blinks marker 3 from the wall clock, 250 ms on and 250 ms off.
      this.hudValues[9] = System.currentTimeMillis() % 500L < 250L?1:0;
      // Reads slot 0's fields directly, since step 0 always spawns there.
      if(this.entityData[13] == 1 && GameScreen.isKeyPressed(3)) {
        this.entityData[15] |= 2;
      } else if(this.entityData[13] == 11) {
        this.tutorialStep = 2;
      }
      break;
    case 2:
      this.hudValues[9] = System.currentTimeMillis() % 500L < 250L?1:0;
      if(GameScreen.isKeyPressed(3)) {
        this.collectFor(0);
        this.hudValues[9] = 1;
        this.tutorialStep = 3;
      } else if(this.entityData[0] == -1) {
        this.hudValues[9] = 1;
        this.tutorialStep = 0;
      }
      break;
    case 3:
      this.hudValues[12] = System.currentTimeMillis() % 500L < 250L?1:0;
      if(GameScreen.isKeyPressed(4)) {
        this.throwAt(1);
        this.hudValues[12] = 1;
        this.tutorialStep = 4;
      }
      break;
    case 4:
      // On finish the lane 1 clock returns to -1, the tree shows sequence 0, bit 256 marks the
      // tutorial done and state 3 follows, returning before the growth code below.
      if(this.entityData[0] == -1) {
        this.growTimes[1] = -1L;
        this.holdSprites[1].setSequence(0);
        this.game.primaryWorker.enqueueSprite(-1, (char[][])null, this.game.primaryWorker.spriteSheet, 5);
        this.savedFlags |= 256;
        this.state = 3;
        return;
      }
      break;
    default:
      break;
    }

    // Lane 1's tree starts at stage 3 and grows one stage per growInterval, stopping at 6 so it
    // never burns out during the tutorial.
    if(this.growTimes[1] == -1L) {
      this.tutorialTreeStage = 3;
      this.holdSprites[1].setSequenceByName(this.treeStageNames[this.tutorialTreeStage]);
    } else if(this.growTimes[1] < this.mapTime) {
      ++this.tutorialTreeStage;
      if(this.tutorialTreeStage > 6) {
        this.tutorialTreeStage = 6;
      }

      this.holdSprites[1].setSequenceByName(this.treeStageNames[this.tutorialTreeStage]);
    } else {
      return;
    }

    this.growTimes[1] = this.mapTime + this.growInterval;
  }

  /**
   * Scripts the level 65 tutorial with one item in slot 0 on lane 2: a hint half way to the drop
   * cells, key 9 to mark it, key 4 to lift it toward lane 1's bin, and an end message once no item
   * is left.
   */
  private void runWasteTutorial() {
    switch(this.tutorialStep) {
    case 0:
      this.spawnActor(0, 0, 2, this.laneData[30], this.laneData[31]);
      this.tutorialStep = 1;
      return;
    case 1:
      int distance;
      // Measures in cellWidth steps from lane 2's spawn point to the first cell with value bit 32.
      for(distance = 0; (this.cellValueAt(this.laneData[30] + distance, this.laneData[31], 4) & 32) == 0; distance += this.cellWidth) {
        ;
      }

      // E.g. drop cells 64 pixels past the spawn x show the hint once the item is more than 32
      // pixels along.
      if((this.entityData[2] >> 8) - this.laneData[30] > distance / 2) {
        Sprite[] sprites = new Sprite[] { this.actorResources, this.game.primaryWorker.spriteSheet, this.levelResources[0] };
        int[] frames = new int[] { 1, 1, 13 };
        this.game.primaryWorker.enqueueSprites(-1, (char[][])null, sprites, frames);
        this.tutorialStep = 2;
        return;
      }
      break;
    case 2:
      if((this.getCellAtPixel(this.entityData[2] >> 8, this.entityData[3] >> 8) & 32) != 0) {
        // Sound stays off from reaching the drop cell until the lift in step 4.
        GameScreen.setSoundEnabled(false);
        this.tutorialStep = 3;
        return;
      }
      break;
    case 3:
      this.hudValues[27] = System.currentTimeMillis() % 500L < 250L?1:0;
      if(GameScreen.isKeyPressed(9)) {
        this.hudValues[27] = 1;
        this.dropOne(2, false);
        this.tutorialStep = 4;
        return;
      }
      break;
    case 4:
      this.hudValues[12] = System.currentTimeMillis() % 500L < 250L?1:0;
      // The lift only counts while slot 0 is still waiting in state 3.
      if(GameScreen.isKeyPressed(4) && this.entityData[13] == 3) {
        this.hudValues[12] = 1;
        GameScreen.setSoundEnabled(true);
        this.raiseActors(1);
        this.tutorialStep = 5;
        return;
      }
      break;
    case 5:
      if(this.countActors() == 0) {
        this.game.primaryWorker.enqueueSprite(-1, (char[][])null, this.game.primaryWorker.spriteSheet, 5);
        this.state = 3;
      }
      break;
    default:
      break;
    }

  }

  /**
   * Sets a velocity of size launchSpeed >> 8 along the angle between the slot's position and its
   * target in fields 4 and 5; y is negated so the angle is taken with y upward, and each cos or
   * sin product is shifted right by 8.
   */
  private void aimAtTarget(int slot) {
    int angle = MathUtil.angleTo((this.entityData[slot + 2] >> 8) - this.entityData[slot + 4], -((this.entityData[slot + 3] >> 8) - this.entityData[slot + 5]));
    int speed = this.launchSpeed >> 8;
    this.entityData[slot + 8] = -speed * MathUtil.cos(angle) >> 8;
    this.entityData[slot + 9] = speed * MathUtil.sin(angle) >> 8;
  }

  /**
   * Moves y by the old velocity before adding acceleration, so a speed change shows one frame
   * later; only downward speed is capped at maxFallSpeed.
   */
  private void moveFalling(int slot, int elapsed) {
    this.entityData[slot + 3] += this.entityData[slot + 9] * elapsed / 1000;
    this.entityData[slot + 9] += this.entityData[slot + 11] * elapsed / 1000;
    if(this.entityData[slot + 9] > this.maxFallSpeed) {
      this.entityData[slot + 9] = this.maxFallSpeed;
    }

  }

  /**
   * Spawns at most one item per call, and only when a slot is free.
   */
  private void spawnFromPool() {
    int freeSlot = this.findFreeSlot();
    if(freeSlot != -1) {
      int[] pool;
      int poolIndex;
      // One in specialOdds draws takes a special item (7 or 8/9) instead, so at 30 the odds are
      // 1 in 30.
      if(MathUtil.randomInt(this.specialOdds) != 0) {
        // Walks the unlocked entries and takes the pick-th one, e.g. level 65 in round 2 has two
        // unlocked types, and pick 1 skips type 0 to land on index 2, type 1.
        int pick = MathUtil.randomInt(this.poolTypeCount);
        int found = 0;

        for(int index = 0; index < this.spawnPool.length; index += 2) {
          int minRound = this.spawnPool[index + 1];
          if(minRound != 0 && minRound <= this.round) {
            if(pick == 0) {
              found = index;
              break;
            }

            --pick;
          }
        }

        pool = this.spawnPool;
        poolIndex = found;
      } else {
        pool = new int[2];
        pool[0] = 7;
        if(this.levelId == 34) {
          pool[1] = 9;
        } else {
          pool[1] = 8;
        }

        poolIndex = MathUtil.randomInt(pool.length);
      }

      int type = pool[poolIndex];
      // The lane is random each time; a blocked lane drops this spawn rather than trying another
      // lane.
      int lane = MathUtil.randomInt(3);
      int startX = this.laneData[lane * 15 + 0];
      int startY = this.laneData[lane * 15 + 1];
      int canSpawn = 1;

      for(int slot = 0; slot < this.entityData.length; slot += 16) {
        // An actor within one cellWidth of the spawn x blocks this lane, so items never stack on
        // spawn.
        if(this.entityData[slot + 0] != -1 && this.entityData[slot + 1] == lane && MathUtil.abs((this.entityData[slot + 2] >> 8) - this.laneData[lane * 15 + 0]) < this.cellWidth) {
          canSpawn = 0;
          break;
        }
      }

      if(canSpawn != 0) {
        this.spawnActor(freeSlot, type, lane, startX, startY);
      }

    }
  }

  /**
   * Fills a slot with type, lane, the round's speeds and a start position, sets state 1 and the
   * level's first sequence, then shows any first-time hint for the type; the target fields start
   * at the spawn point.
   */
  private void spawnActor(int slot, int type, int lane, int startX, int startY) {
    String sequence = "";
    this.entityData[slot + 0] = type;
    this.entityData[slot + 1] = lane;
    this.entityData[slot + 8] = this.itemSpeedX;
    this.entityData[slot + 9] = this.itemSpeedY;
    this.entityData[slot + 10] = this.itemAccelX;
    this.entityData[slot + 11] = this.itemAccelY;
    this.entityData[slot + 4] = startX;
    this.entityData[slot + 5] = startY;
    this.entityData[slot + 15] = 0;
    if(this.levelId == 34) {
      this.entityData[slot + 2] = startX << 8;
      this.entityData[slot + 3] = startY << 8;
      this.entityData[slot + 12] = 0;
      this.entityData[slot + 13] = 1;
      // Level 34 items begin bulging at the spawn point, with their own sequence for types 7 and
      // 9.
      if(type < 7) {
        sequence = "bulge1";
      } else if(type == 7) {
        sequence = "hartbulge";
      } else if(type == 9) {
        sequence = "windbulge";
      }
    } else if(this.levelId == 65) {
      this.entityData[slot + 2] = startX << 8;
      this.entityData[slot + 3] = startY << 8;
      this.entityData[slot + 12] = 0;
      this.entityData[slot + 13] = 1;
      // Types 7 and 8 keep the empty name; onRender draws them from effectSprite instead.
      if(type < 7) {
        sequence = this.itemSequences[type * 3 + 0];
      }
    }

    this.actorSprites[slot / 16].setSequenceByName(sequence);
    this.showItemHint(type);
  }

  private void showItemHint(int type) {
    Sprite[] sprites;
    int[] frames;
    if(this.levelId == 34) {
      // Each hint sets its own savedFlags bit, so it is shown only once per saved state.
      if(type == 9 && (this.savedFlags & 1024) == 0) {
        sprites = new Sprite[] { this.actorResources, this.game.primaryWorker.spriteSheet, this.game.primaryWorker.spriteSheet };
        frames = new int[] { 10, 1, 6 };
        this.game.primaryWorker.enqueueSprites(-1, (char[][])null, sprites, frames);
        this.savedFlags |= 1024;
      }
    } else if(this.levelId == 65) {
      // Level 65 shows a hint the first time type 1 or type 2 spawns, each with the palette of the
      // bin variant it must reach.
      if(type == 1 && (this.savedFlags & 16777216) == 0) {
        sprites = new Sprite[] { this.actorResources, this.game.primaryWorker.spriteSheet, this.levelResources[1] };
        frames = new int[] { 10, 1, 13 };
        this.game.primaryWorker.enqueueSprites(-1, (char[][])null, sprites, frames);
        this.savedFlags |= 16777216;
      }

      if(type == 2 && (this.savedFlags & 33554432) == 0) {
        sprites = new Sprite[] { this.actorResources, this.game.primaryWorker.spriteSheet, this.levelResources[2] };
        frames = new int[] { 5, 1, 13 };
        this.game.primaryWorker.enqueueSprites(-1, (char[][])null, sprites, frames);
        this.savedFlags |= 33554432;
      }
    }

  }

  /**
   * Frees a slot the same way resetLevel does, so findFreeSlot can reuse it at once; its sprite
   * keeps its sequence until the next spawn sets one.
   */
  private void removeActor(int slot) {
    this.entityData[slot + 0] = -1;
    this.entityData[slot + 13] = 0;
  }

  /**
   * Marks moving items of a lane that sit on a drop cell (bit 32) as waiting in state 3: all of
   * them, or with onlyFrontmost just the one furthest right. Waiting items keep moving until
   * raiseActors lifts them.
   */
  private void dropOne(int lane, boolean onlyFrontmost) {
    boolean dropped = false;
    int frontX = 0;
    int frontSlot = -1;

    for(int slot = 0; slot < this.entityData.length; slot += 16) {
      int state = this.entityData[slot + 13];
      if(this.entityData[slot + 0] != -1 && state == 1 && this.entityData[slot + 1] == lane) {
        int cellFlags = this.getCellAtPixel(this.entityData[slot + 2] >> 8, this.entityData[slot + 3] >> 8);
        if((cellFlags & 32) != 0 || this.levelId == 51) {
          if(!onlyFrontmost) {
            this.entityData[slot + 13] = 3;
          } else {
            // Keeps the largest x, so ties keep the earlier slot and an item at x 0 or less is
            // never chosen.
            if(this.entityData[slot + 2] <= frontX) {
              continue;
            }

            frontSlot = slot;
            frontX = this.entityData[slot + 2];
          }

          dropped = true;
        }
      }
    }

    if(onlyFrontmost && frontSlot != -1) {
      this.entityData[frontSlot + 13] = 3;
    }

    if(!dropped) {
      this.timer -= 0;
    }

  }

  /**
   * Handles at most one stopped item (state 11) per press, the first in slot order, and gives
   * every moving item in the lane a one-frame push.
   */
  private void collectFor(int lane) {
    boolean handled = false;

    for(int slot = 0; slot < this.entityData.length; slot += 16) {
      int type = this.entityData[slot + 0];
      if(type != -1 && this.entityData[slot + 1] == lane) {
        int state = this.entityData[slot + 13];
        if(!handled && state == 11) {
          switch(type) {
          // Wind flies straight at this lane's tree.
          case 9:
            this.entityData[slot + 14] = lane;
            this.entityData[slot + 4] = this.laneData[lane * 15 + 10];
            this.entityData[slot + 5] = this.laneData[lane * 15 + 11];
            this.aimAtTarget(slot);
            this.entityData[slot + 13] = 7;
            this.actorSprites[slot / 16].setSequenceByName("wind");
            break;
          default:
            // If the lane stores no filled item yet, this one is stored in state 12 at the
            // holder's position with no sprite; otherwise it is used up and the holder plays its
            // stream sequence.
            if(this.findFillSlot(lane) == -1) {
              this.entityData[slot + 13] = 12;
              this.entityData[slot + 2] = this.laneData[lane * 15 + 3] << 8;
              this.entityData[slot + 3] = this.laneData[lane * 15 + 4] << 8;
              this.entityData[slot + 12] = 0;
              this.actorSprites[slot / 16].setSequenceByName(null);
              this.truckSprites[lane].setSequenceByName("fill");
              this.truckSprites[lane].setNextSequenceByName("ready");
              break;
            }

            this.removeActor(slot);
            this.truckSprites[lane].setSequenceByName("stream");
            this.truckSprites[lane].setNextSequenceByName("ready");
            break;
          }

          handled = true;
        } else if(state == 1) {
          this.entityData[slot + 15] |= 2;
        }
      }
    }

  }

  /**
   * Lifts every waiting item of any lane, not only the pressed lane, toward the pressed lane's
   * bin: straight up at a sixth of maxFallSpeed, then state 6 aims it at the top of the arc.
   */
  private void raiseActors(int lane) {
    if(this.levelId == 17) {
      lane = 0;
    }

    for(int slot = 0; slot < this.entityData.length; slot += 16) {
      if(this.entityData[slot + 0] != -1 && this.entityData[slot + 13] == 3) {
        this.entityData[slot + 8] = 0;
        this.entityData[slot + 9] = -this.maxFallSpeed / 6;
        this.entityData[slot + 13] = 6;
        this.entityData[slot + 15] |= 1;
        this.entityData[slot + 14] = lane;
        this.entityData[slot + 4] = this.laneData[lane * 15 + 10];
        this.entityData[slot + 5] = this.laneData[lane * 15 + 11];
        ArrowSlot frame;
        // Restarts lane 0's holder raise sequence only when it is not already playing.
        if(this.holdSprites[0] != null && ((frame = this.holdSprites[0].currentSequence()) == null || !frame.label.equals("raise"))) {
          this.holdSprites[0].setSequenceByName("raise");
        }
      }
    }

  }

  /**
   * Throws the filled item with the largest clock; ties keep the first slot found, and with none
   * filled the press does nothing.
   */
  private void throwAt(int lane) {
    int oldestSlot = -1;
    int oldestTime = -1;

    for(int slot = 0; slot < this.entityData.length; slot += 16) {
      if(this.entityData[slot + 0] != -1 && this.entityData[slot + 13] == 12) {
        int fillTime = this.entityData[slot + 12];
        if(oldestTime == -1 || fillTime > oldestTime) {
          oldestSlot = slot;
          oldestTime = fillTime;
        }
      }
    }

    if(oldestSlot != -1) {
      this.entityData[oldestSlot + 14] = lane;
      this.entityData[oldestSlot + 4] = this.laneData[lane * 15 + 10];
      this.entityData[oldestSlot + 5] = this.laneData[lane * 15 + 11];
      this.aimAtTarget(oldestSlot);
      this.entityData[oldestSlot + 13] = 7;
      this.actorSprites[oldestSlot / 16].setSequenceByName("splash");
      // The holder that stored the item plays the throw, not the target lane's.
      int ownerLane = this.entityData[oldestSlot + 1];
      this.truckSprites[ownerLane].setSequenceByName("throw");
      this.truckSprites[ownerLane].setNextSequenceByName("cow");
    }

  }

  /**
   * Sends an item to state 4 with a 500 ms wait clock: level 65 toward lane 0's truck at 1024 *
   * cellWidth, other levels toward lane 1's holder at the round's speeds.
   */
  private void setActorFalling(int slot) {
    if(this.entityData[slot + 0] != -1) {
      this.entityData[slot + 13] = 4;
      switch(this.levelId) {
      case 65:
        this.entityData[slot + 12] = 500;
        this.entityData[slot + 14] = 0;
        this.entityData[slot + 4] = this.laneData[3];
        this.entityData[slot + 5] = this.laneData[4];
        this.entityData[slot + 8] = 1024 * this.cellWidth;
        this.entityData[slot + 9] = this.itemSpeedY;
        break;
      default:
        this.entityData[slot + 12] = 500;
        this.entityData[slot + 14] = 1;
        this.entityData[slot + 4] = this.laneData[25];
        this.entityData[slot + 5] = this.laneData[26];
        this.entityData[slot + 8] = this.itemSpeedX;
        this.entityData[slot + 9] = this.itemSpeedY;
        this.entityData[slot + 10] = this.itemAccelX;
        break;
      }

      this.entityData[slot + 11] = this.itemAccelY;
    }
  }

  /**
   * Used by the level 65 tutorial to wait until every slot is free.
   */
  private int countActors() {
    int count = 0;

    for(int slot = 0; slot < this.entityData.length; slot += 16) {
      if(this.entityData[slot + 0] != -1) {
        ++count;
      }
    }

    return count;
  }

  /**
   * Returns the first free slot's base index, a multiple of 16, or -1 when all 16 are in use.
   */
  private int findFreeSlot() {
    int freeSlot = -1;

    for(int slot = 0; slot < this.entityData.length; slot += 16) {
      if(this.entityData[slot + 0] == -1) {
        freeSlot = slot;
        break;
      }
    }

    return freeSlot;
  }

  /**
   * collectFor lets each lane store at most one item in state 12; this returns that slot, or -1.
   */
  private int findFillSlot(int lane) {
    for(int slot = 0; slot < this.entityData.length; slot += 16) {
      if(this.entityData[slot + 0] != -1 && this.entityData[slot + 13] == 12 && this.entityData[slot + 1] == lane) {
        return slot;
      }
    }

    return -1;
  }

  /**
   * Tightens difficulty once per round, e.g. level 34's spawn interval goes 3500, 3030, 2560,
   * 2090, 1620 and stays at 1500 from round 6.
   */
  private void advanceRound() {
    ++this.round;
    this.spawnInterval += this.spawnIntervalStep;
    if(this.spawnInterval < this.minSpawnInterval) {
      this.spawnInterval = this.minSpawnInterval;
    }

    // Level 65 X speed rises 26 * cellWidth per round from 304 and meets the 1280 cap only after
    // about 38 rounds.
    this.itemSpeedX += this.itemSpeedStepX;
    // Limits by size only, so the clamp works for negative (leftward) speeds too.
    this.itemSpeedX = MathUtil.abs(this.itemSpeedX) > MathUtil.abs(this.maxItemSpeedX)?this.maxItemSpeedX:this.itemSpeedX;
    this.itemSpeedY += this.itemSpeedStepY;
    this.itemSpeedY = MathUtil.abs(this.itemSpeedY) > MathUtil.abs(this.maxFallSpeed)?this.maxFallSpeed:this.itemSpeedY;
    this.specialOdds += this.specialOddsStep;
    if(this.specialOdds < this.minSpecialOdds) {
      this.specialOdds = this.minSpecialOdds;
    }

    if(this.levelId == 34) {
      // Bulge time goes 6000, 4000, then 2000 from round 3; the grow interval falls 165 per round
      // and stops at 2800 from round 9, since 4100 - 8 * 165 = 2780.
      this.bulgeDuration -= 2000;
      if(this.bulgeDuration < 2000) {
        this.bulgeDuration = 2000;
      }

      this.growInterval -= 165;
      if(this.growInterval < 2800) {
        this.growInterval = 2800;
      }
    }

    // Recounted after the round changes so newly unlocked pool types spawn from this round on.
    this.countSpawns();
    this.launchVolley();
  }

  /**
   * Counts spawnPool entries unlocked by the current round; an entry with round 0 never counts.
   */
  private void countSpawns() {
    this.poolTypeCount = 0;

    for(int index = 1; index < this.spawnPool.length; index += 2) {
      int minRound = this.spawnPool[index];
      if(minRound != 0 && minRound <= this.round) {
        ++this.poolTypeCount;
      }
    }

  }

  /**
   * Draws the map, then props, HUD markers and items, all shifted by the view offset, with the
   * game HUD last; props go under or over items by drawHoldsFirst.
   */
  public final void onRender(Graphics graphics) {
    this.draw(graphics, 0, 0);
    if(this.drawHoldsFirst) {
      for(int lane = 0; lane < 3; ++lane) {
        if((this.laneData[lane * 15 + 14] & 1) != 0) {
          this.holdSprites[lane].drawAt(graphics, this.laneData[lane * 15 + 10] - this.offsetX, this.laneData[lane * 15 + 11] - this.offsetY);
        }

        if((this.laneData[lane * 15 + 7] & 1) != 0) {
          this.truckSprites[lane].drawAt(graphics, this.laneData[lane * 15 + 3] - this.offsetX, this.laneData[lane * 15 + 4] - this.offsetY);
        }
      }
    }

    // Marker i uses hud frame 14 + i at its placed position.
    for(int marker = 0; marker < 10; ++marker) {
      if(this.hudValues[marker * 3 + 0] != 0) {
        HudPanel.hudSprites.paintFrame(graphics, 14 + marker, this.hudValues[marker * 3 + 1] - this.offsetX, this.hudValues[marker * 3 + 2] - this.offsetY, false);
      }
    }

    for(int slot = 0; slot < this.entityData.length; slot += 16) {
      if(this.entityData[slot + 0] != -1) {
        int x = (this.entityData[slot + 2] >> 8) - this.offsetX;
        int y = (this.entityData[slot + 3] >> 8) - this.offsetY;
        int state = this.entityData[slot + 13];
        // A waiting item gets a white disc twice the cell width across, behind its sprite.
        if(state == 3) {
          int size = this.cellWidth * 2;
          graphics.setColor(16777215);
          graphics.fillArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
        }

        // Type 7 is drawn from effectSprite frame 0, except that level 34 shows its bulge sprite
        // while it moves or waits; type 8 always uses frame 1.
        if(this.entityData[slot + 0] == 7) {
          if(this.levelId != 34 || state != 1 && state != 11) {
            this.effectSprite.paintFrame(graphics, 0, x, y, false);
            continue;
          }
        } else if(this.entityData[slot + 0] == 8) {
          this.effectSprite.paintFrame(graphics, 1, x, y, false);
          continue;
        }

        this.actorSprites[slot / 16].drawAt(graphics, x, y);
      }
    }

    if(!this.drawHoldsFirst) {
      for(int lane = 0; lane < 3; ++lane) {
        if((this.laneData[lane * 15 + 14] & 1) != 0) {
          this.holdSprites[lane].drawAt(graphics, this.laneData[lane * 15 + 10] - this.offsetX, this.laneData[lane * 15 + 11] - this.offsetY);
        }

        if((this.laneData[lane * 15 + 7] & 1) != 0) {
          this.truckSprites[lane].drawAt(graphics, this.laneData[lane * 15 + 3] - this.offsetX, this.laneData[lane * 15 + 4] - this.offsetY);
        }
      }
    }

    // The overlay sits on lane 0's holder position.
    if(this.overlaySprite != null) {
      this.overlaySprite.drawAt(graphics, this.laneData[10] - this.offsetX, this.laneData[11] - this.offsetY);
    }

    this.game.paintHud(graphics);
  }
}
