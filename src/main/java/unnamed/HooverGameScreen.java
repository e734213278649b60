/*
 * Runs one level of an arcade game on top of Mover: loadLevel builds the sprites, emitters and
 * first tuning, and initPlayers fills 19 ActorState slots whose roles are set by index (0 slow
 * item, 1 time item, 2 hoover, 3 spread item, 4 path item, 5 onward ordinary bodies). Each frame
 * onAction spawns bodies and items, moves bodies between states kept as bits in their flags, and
 * drains the level timer by how many bodies are in the 8 or 0x10 states. Hits arrive through
 * pickCollision, which calls onPlayerEvent to give pickups, clear bodies by where they were hit
 * and push them along. When cycleState is 2 the hoover phase runs: onCycleEnd lines up hoover
 * targets, updateHoover moves the hoover to each target and sucks it, and onResume afterwards
 * raises the difficulty. The same flag bits drive paintOverlay, so a change to one bit changes
 * both behaviour and the frames drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HooverGameScreen extends Mover
{
    /**
     * Length of obstacles; onAction and onCycleEnd use slots 0 to 4 for the items and the hoover,
     * and initPlayers spawns the last slot at the centre as a first type 0 body.
     */
    private static final int MAX_OBSTACLES = 19;
    private static final int HOOVER_SLOT = 2;
    /**
     * First ordinary body slot; findIdlePlayer only looks at slots 5 to 9, while hoover targeting,
     * the ledge stop, the timer drain and onResume go up to the last slot.
     */
    private static final int ENEMY_START = 5;

    /**
     * Name lists given to particleRenderer.activate with the matching emitter: winkle for a path
     * pickup, spark for a spread pickup and smoke when the hoover is hit.
     */
    private static final String[] winkleEffectNames = { "startwinkle1", "startwinkle2" };
    private static final String[] sparkEffectNames = { "bluespark1", "bluespark2" };
    private static final String[] smokeEffectNames = { "smokeparticle" };

    /**
     * Built in loadLevel with sizes scaled from viewHeight; only winkleEmitter gets gravity and a
     * -45 turn about the x axis.
     */
    private ParticleEmitter sparkEmitter, winkleEmitter, smokeEmitter;
    /**
     * Body the hoover is moving to or sucking; findHooverTarget sets it and the end of a suck sets
     * it back to null.
     */
    private ActorState suckTarget;
    /**
     * Set when a suck finishes; onCycleEnd clears it and onResume shows message 32768 if it stayed
     * false for the whole cycle.
     */
    private boolean dropped;
    /**
     * Absolute time in ms for the next path item; it becomes -1 once the item spawns, and a pickup
     * sets a new time 60 s ahead.
     */
    private long pathItemAt;
    /**
     * Renderer slots of pickup effects, -1 when free; onAction releases each one whose effect has
     * ended, and loadLevel releases all of them.
     */
    private int[] effectSlots = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Percent of viewWidth added to the speed formulas; onResume raises it by 5 per cycle up to
     * 30.
     */
    private int difficulty;
    /**
     * Per-cycle tuning in ms, except hooverDamage, which onCycleEnd copies into the hoover's
     * timer; loadLevel sets the first values and onResume moves each toward a fixed limit.
     */
    private int spawnDelay;
    private int hooverDelay;
    private int suckDuration;
    private int hooverHoldTime;
    private int hooverDamage;
    /**
     * Part of the timer drain below one unit, scaled by 1000 and carried from frame to frame.
     */
    private int drainRest;
    /**
     * 0 waiting to scan, 1 moving to a target, 2 sucking, 3 holding after a suck; onBodyEvent sets
     * 4, which no branch of updateHoover handles, so the hoover stops acting.
     */
    private int hooverState;
    /**
     * Milliseconds left in state 2; the suck ends on the first frame it drops below zero.
     */
    private int suckTimer;
    /**
     * Time at which state 3 may look for the next target.
     */
    private long hooverEndTime;
    private long spreadItemAt;
    /**
     * Sheet shared by both AnimationPlayers of every obstacle; it gets the same offset shift as
     * layer so the bodies and their animations line up.
     */
    private ResourceTable effectsAtlas;

    public HooverGameScreen()
    {
        super(null, 3, 0);
    }

    /**
     * Sets Mover's layout fields, then runs setup in an order that matters: loadLevel creates
     * layer and effectsAtlas, which initPlayers needs for each body's AnimationPlayers and for
     * spawnFromEdge's frame sizes.
     */
    public final void onInit()
    {
        int[] initialLimits = new int[10];
        baseY = 67;
        initialLimits[0] = 50;
        initialLimits[1] = 85;
        initialLimits[2] = 243;
        // Lowest start y used by spawnFromEdge for the side entries, e.g. 256 for a 320 pixel high
        // view.
        maxY = viewHeight * 80 / 100;
        limits = initialLimits;
        featureFlags = 84808;

        placeAtRatio();
        loadLevel();
        initBodies();
        initPlayers();
        resetHeading();
    }

    /**
     * Loads images and animation sheets, builds the emitters, frees effect slots, resets the timer
     * and thresholds, places the player from the map, starts the music and sets the first-cycle
     * tuning.
     */
    private void loadLevel()
    {
        screenIndex = 0;
        load("/aim", "/aim", null);

        setScreen(0);
        newBest = false;

        layer = new Sprite(GameScreen.instance);
        layer.image = ResourceLoader.loadImage("/acd.png");
        layer.loadData("/acd.dat");
        // Position of frame 1 of layer, passed to shiftOffsets of both layer and effectsAtlas so
        // both sheets use the same reference point.
        int x = layer.getFrameX(0, 1, false);
        int y = layer.getFrameY(0, 1);
        layer.shiftOffsets(x, y);

        effectsAtlas = new ResourceTable(GameScreen.instance);
        effectsAtlas.loadBundleSimple("/aca.png", "/aca.dat", "/aca.ani");
        effectsAtlas.shiftOffsets(x, y);

        particleSheet = new ResourceTable(GameScreen.instance);
        particleSheet.loadBundleSimple("/acp.png", "/acp.dat", "/acp.ani");
        particleSheet.shiftOffsets(particleSheet.originX / 2, particleSheet.originY / 2);

        labelSheet = new ResourceTable(GameScreen.instance);
        labelSheet.loadBundleSimple("/acb.png", "/acb.dat", "/acb.ani");
        label = new AnimationPlayer(labelSheet);

        turnRate = 50;

        smokeEmitter = new ParticleEmitter(360,
            360, viewHeight * 75 / 100);
        sparkEmitter = new ParticleEmitter(360,
            30, viewHeight * 40 / 100);
        winkleEmitter = new ParticleEmitter(360,
            90, viewHeight * 50 / 100);
        winkleEmitter.gravityOn = true;
        // 30% of viewHeight moved into 16.16 fixed point, e.g. 96 pixels for a 320 pixel view
        // gives 96 << 16 = 6291456.
        winkleEmitter.gravity = (viewHeight * 30 / 100) << 16;
        winkleEmitter.transform(SpriteAnimator.VECTOR3_UNIT_X, -45);

        // Releases any slot still held in particleRenderer before marking every entry free, so a
        // reload starts with all ten entries usable.
        for (int i = 0; i < effectSlots.length; i++)
        {
            if (effectSlots[i] != -1)
                particleRenderer.deactivate(effectSlots[i]);
            effectSlots[i] = -1;
        }

        // Starting value and also the cap: a time pickup adds 2000 but onPlayerEvent never lets
        // the timer pass 10000.
        timer = 10000;
        threshold1 = 45;
        threshold2 = 70;
        threshold3 = 100;

        // The first object of map layer 0 gives the player's tile column in byte 0 and tile row in
        // byte 2; the centre of that tile becomes posX and posY in 16.16, e.g. column 3 with 16
        // pixel tiles gives 3 * 16 + 8 = 56 and posX = 56 << 16.
        if (tileMap.getObjectCount(0) > 0)
        {
            byte[] header = tileMap.getObjects(0);
            int x2 = (header[0] & 0xff) * tileMap.tileWidth + (tileMap.tileWidth >> 1);
            int y2 = (header[2] & 0xff) * tileMap.tileHeight + (tileMap.tileHeight >> 1);
            posX = x2 << 16;
            posY = y2 << 16;
        }

        game.loadResource("/carbon4.mid", "audio/midi",
            1);
        game.setLoopCount(
            1, -1);
        setTargetCount(1);

        // First-cycle values; onResume changes each by a fixed step after every cycle and clamps
        // it.
        difficulty = 0;
        spawnDelay = 10000;
        hooverDelay = 7000;
        suckDuration = 3000;
        hooverHoldTime = 3000;
        hooverDamage = 10;
    }

    /**
     * Creates every obstacle slot with its own pair of AnimationPlayers and turns the delays into
     * absolute times: first body after 2 s, path item at 20 s, first ufo at 35 s, time item at 90
     * s, spread item at 100 s and slow item at 180 s.
     */
    private void initPlayers()
    {
        obstacles = new ActorState[MAX_OBSTACLES];
        nextSpawnAt = GameScreen.currentTime() + 2000;
        slowItemAt = GameScreen.currentTime() + 180000;
        timeItemAt = GameScreen.currentTime() + 90000;
        spreadItemAt = GameScreen.currentTime() + 100000;
        pathItemAt = GameScreen.currentTime() + 20000;

        for (int i = 0; i < obstacles.length; i++)
        {
            obstacles[i] = new ActorState();
            obstacles[i].primaryGfx = new AnimationPlayer(effectsAtlas);
            obstacles[i].secondaryGfx = new AnimationPlayer(effectsAtlas);
        }
        // Side 3 puts this body at the screen centre with both velocity components drawn as
        // non-negative numbers.
        spawnFromEdge(obstacles[obstacles.length - 1], 0, 3, 0);
        hitLimit = -1;
        nextUfoAt = GameScreen.currentTime() + 35000;
        slowPickups = 0;
    }

    /**
     * Steps the hoover in obstacles[2] through its states; the ifs are not chained, so a state set
     * in one branch runs the next branch in the same frame, e.g. a target found in state 0 is
     * already moved toward before the method returns.
     */
    private void updateHoover(int delta)
    {
        ActorState hoover = obstacles[HOOVER_SLOT];
        long currTime = GameScreen.currentTime();
        if (hooverState == 0) // scan
        {
            // stateStart is Mover's field; a suck end resets it, so each scan waits hooverDelay ms
            // after it before looking for a target.
            if (stateStart + hooverDelay < currTime && findHooverTarget())
            {
                hooverState = 1; // move to object
                hoover.score &= ~1;
            }
        }
        if (hooverState == 1) // move to object
        {
            int arrivedX = 0, arrivedY = 0;
            if (suckTarget != null)
            {
                // Aims below the target: half the width of layer frame 1 to the right of its x and
                // that frame's height plus 10% of viewHeight below its y, all in 16.16.
                int targetX = suckTarget.x
                    + (((layer.getWidth(1) / 2) << 16));
                int gap = viewHeight * 10 / 100;
                int targetY = suckTarget.y
                    + (((layer.getHeight(1) + gap) << 16));
                // setVelocity gets the remaining distance in whole pixels, so the direction is
                // recomputed every frame as the hoover closes in.
                Mover.setVelocity(hoover, (targetX - hoover.x) >> 16,
                    (targetY - hoover.y) >> 16);

                // Arrival tolerance per axis, e.g. 8 pixels for a 240 pixel wide view, compared as
                // 8 << 16.
                int xlimit = viewWidth / 30;
                int ylimit = viewHeight / 30;
                arrivedX = MathUtil.abs(targetX - hoover.x) < (xlimit << 16) ? 1
                    : 0;
                arrivedY = MathUtil.abs(targetY - hoover.y) < (ylimit << 16) ? 1
                    : 0;
                if (arrivedX != 0 && arrivedY != 0)
                {
                    // Snaps exactly onto the aim point so the suck animation starts in the same
                    // place each time.
                    hoover.x = targetX;
                    hoover.y = targetY;
                    suckTimer = suckDuration;
                    hooverState = 2;
                    hoover.primaryGfx.setSequenceByName("hooversuck");
                    hoover.speed = 0;
                }
                else
                {
                    // Moves by hand while hoover.speed stays 0; with viewWidth 240 speed is 43,
                    // and a 50 ms frame gives vx * 2150 / 1000, so a vx of 65536 moves 140902
                    // units, about 2.15 pixels.
                    int speed = viewWidth * 18 / 100;
                    hoover.speed = 0;
                    hoover.x = hoover.x + (hoover.vx * (speed * delta) / 1000);
                    hoover.y = hoover.y + (hoover.vy * (speed * delta) / 1000);
                }
            }
        }
        if (hooverState == 2) // sucked
        {
            suckTimer -= delta;
            if (suckTimer < 0)
            {
                // The target keeps or gains bit 0x10 and loses 0x10000, 0x200 and 0x100, so
                // paintOverlay draws its plain frame, findHooverTarget no longer matches it and
                // onAction counts it in the timer drain.
                suckTarget.flags |= 0x10;
                suckTarget.flags &= ~0x10300;
                // Drops a debris particle where the 0x200 overlay of the target was drawn, before
                // suckTarget is cleared.
                spawnDebris(suckTarget);
                suckTarget = null;
                dropped = true;
                hooverState = 3;
                // Sends the hoover toward the screen centre; setting score bit 2 keeps
                // onPlayerEvent from pushing it while it leaves.
                Mover.setVelocity(hoover, viewWidth / 2 - (hoover.x >> 16),
                    viewHeight / 2 - (hoover.y >> 16));
                hoover.score |= 2;
                hoover.speed = viewWidth * (18 + difficulty) / 100;
                stateStart = currTime;
                // State 3 waits until this time before scanning again.
                hooverEndTime = currTime + hooverHoldTime;
            }
        }
        if (hooverState == 3)
        {
            if (hooverEndTime < currTime)
            {
                // If no target matches, the hoover stays in state 3 and the scan is tried again on
                // every later frame.
                if (findHooverTarget())
                {
                    hooverState = 1; // move to object
                    hoover.score &= ~3;
                }
            }
        }
    }

    /**
     * Returns true for any particle after giving it the plug sequence and a timer of -1, so
     * spawnDebris always goes on to place it.
     */
    public final boolean canOccupy(ActorState p)
    {
        p.primaryGfx.setSequenceByName("plug");
        p.timer = -1;
        return true;
    }

    /**
     * Takes a free entry from particles and places it at the source body's 0x200 overlay anchor,
     * moved left and up by half a particle frame so the particle is centred there.
     */
    private void spawnDebris(ActorState source)
    {
        ActorState particle;
        if ((particle = takeInactive(particles, 0)) != null && source != null)
        {
            if (canOccupy(particle) == true)
            {
                // This matches the 16 + type * 3 + 1 frame paintOverlay uses for flag 0x200, so
                // the debris appears where that overlay was drawn.
                int animIndex = 16 + source.type * 3 + 1;
                particle.alive = true;
                particle.x = source.x + ((layer.getFrameX(0,
                    animIndex, false) - particleSheet.getWidth(0) / 2) << 16);
                particle.y = source.y + ((layer.getFrameY(0,
                    animIndex) - particleSheet.getHeight(0) / 2) << 16);

                particle.vx = 0;
                // vx 0 with vy 65536, which is 1.0 in 16.16, points the debris straight down.
                particle.vy = 65536;
                particle.score = 8;
            }
        }
    }

    /**
     * 4608 is 0x1200, so only a body holding both bit 0x1000 and bit 0x200 matches; the first
     * match from ENEMY_START upward becomes suckTarget.
     */
    private boolean findHooverTarget()
    {
        for (int i = ENEMY_START; i < obstacles.length; i++)
        {
            if ((obstacles[i].flags & 0x1200) == 4608)
            {
                suckTarget = obstacles[i];
                return true;
            }
        }
        suckTarget = null;
        return false;
    }

    /**
     * Sets position and velocity as given, then takes geometry from layer: frameX and frameY are
     * the offset of frame type * 2 from frame 1, frameWidth and frameHeight come from frame type *
     * 2 + 1, and dx and dy are the size of frame type * 2 in 16.16.
     */
    private void setupPlayer(ActorState b, int type, int startX, int startY,
            int vx, int vy)
    {
        b.x = startX;
        b.y = startY;
        b.vx = vx;
        b.vy = vy;
        b.type = type;
        b.frameX = layer.getFrameX(0, type * 2, false)
            - layer.getFrameX(0, 1, false);
        b.frameY = layer.getFrameY(0, type * 2)
            - layer.getFrameY(0, 1);

        b.frameWidth = layer.getWidth(type * 2 + 1);
        b.frameHeight = layer.getHeight(type * 2 + 1);
        b.dx = layer.getWidth(type * 2) << 16;
        b.dy = layer.getHeight(type * 2) << 16;

        b.alive = true;
        b.score = 2;
        b.startTime = 0;
        b.endTime = 0;

        // Gives the base speed of 8% of viewWidth plus difficulty and a startTime of -1; flags is
        // then replaced per type, so only types not matched below keep the value 1 unless the late
        // roll changes them.
        applyStateFlags(b, 1);
        b.flags = 1;

        // Each special type gets the bit its handlers test: 4 is 0x800 and 3 is 0x400 for
        // onPlayerEvent, 6 is 0x2000, 7 is 0x4000, and 5 is 0x8000, which marks the hoover for
        // paintOverlay, pickCollision and onBodyEvent.
        if (type == 4)
            b.flags = 2048;
        else if (type == 3)
            b.flags = 1024;
        else if (type == 6)
            b.flags = 8192;
        else if (type == 7)
        {
            b.flags = 16384;
            b.primaryGfx.setSequenceByName("shootingstardust");
            // Clearing score bit 2 lets onPlayerEvent's push act on the path item; the early
            // return skips the ordinary body animations.
            b.score &= ~2;
            return;
        }
        else if (type == 5)
        {
            b.flags = 32768;
        }
        else
        {
            // Indexed by type: type 0 gets fart1 with no secondary name, type 1 fart1 pairs are
            // fart2 and burp, and type 2 gets only burp2 as secondary.
            String[] anim = new String[] { "fart1", "fart2", null };
            String[] anim2 = new String[] { null, "burp", "burp2" };

            // Guards the lookup for any type above 2 that reaches this branch.
            if (type < anim.length && type < anim2.length)
            {
                b.primaryGfx.setSequenceByName(anim[type]);
                b.secondaryGfx.setSequenceByName(anim2[type]);
            }
            // startTime here is the screen's Mover field, not b.startTime, so after 90 s of play
            // about half the new bodies start in a fast state: 24 (8 and 16) for type 1, 8 for
            // type 2 and 16 for type 0, each at 30% plus difficulty.
            if (GameScreen.currentTime() > startTime + 90000)
            {
                if (MathUtil.randomInt(10) < 5)
                {
                    if (b.type == 1)
                    {
                        applyStateFlags(b, 24);
                        b.flags = 24;
                    }
                    if (b.type == 2)
                    {
                        applyStateFlags(b, 8);
                        b.flags = 8;
                    }
                    if (b.type == 0)
                    {
                        applyStateFlags(b, 16);
                        b.flags = 16;
                    }
                }
            }
        }
    }

    /**
     * Sets speed and timing for each state group present in typeFlags, checked in order so the
     * last matching group decides the speed: bit 1 is the entry state, bits 2 and 4 hold still for
     * 2 s, bits 8 and 16 are fast, and bits 0x100 and 0x200 mark a cleared body.
     */
    private void applyStateFlags(ActorState p, int typeFlags)
    {
        if ((typeFlags & 1) != 0)
        {
            p.startTime = -1;
            p.speed = viewWidth * (8 + difficulty) / 100;
        }
        if ((typeFlags & 6) != 0)
        {
            // Once this time passes, onAction moves a body from bit 2 to 16 or from bit 4 to 8.
            p.startTime = GameScreen.currentTime() + 2000;
            // At difficulty 0 this speed is 0, so waiting bodies stand still in the first cycle.
            p.speed = viewWidth * (0 + difficulty) / 100;
        }
        if ((typeFlags & 0x18) != 0)
        {
            if (p.primaryGfx != null)
                p.primaryGfx.resetTiming();
            if (p.secondaryGfx != null)
                p.secondaryGfx.resetTiming();
            p.startTime = -1;
            // For example viewWidth 240 and difficulty 10 give 240 * 40 / 100 = 96.
            p.speed = viewWidth * (30 + difficulty) / 100;
        }
        if ((typeFlags & 0x300) != 0)
        {
            // Only bodies not already in the 2/4/8/16 states count as cleared. Each counted one
            // adds to score and maybe hitCount, so calling this twice on the same body counts
            // it twice.
            if ((p.flags & 0x18) == 0
                && (p.flags & 6) == 0)
            {
                p.startTime = -1;
                p.speed = viewWidth * (18 + difficulty) / 100;
                p.score &= ~1;
                p.score &= ~2;
                // Bodies cleared during the hoover phase raise score but not hitCount.
                if (cycleState != 2)
                    hitCount++;
                score++;
                applyEffect((1 << 6), null, null);
                if (effectShown == false)
                {
                    // The message is shown once, when score reaches hintScore. Setting
                    // hintScore to 0 then stops it from matching again.
                    if (score == hintScore)
                    {
                        GameScreen.showMessageOnce(1024);
                        hintScore = 0;
                    }
                }
                else
                {
                    // While effectShown is true a non-zero hintScore rises with score, keeping the
                    // gap the same, so the message comes that many points later.
                    if (hintScore != 0)
                        hintScore++;
                }
            }
        }
    }

    /**
     * Looks only at slots 5 to 9 and returns the first one not alive, or null when all five are in
     * use; b must hold at least ten entries.
     */
    private static ActorState findIdlePlayer(ActorState[] b)
    {
        for (int i = ENEMY_START; i < 10; i++)
        {
            if (b[i].alive == false)
                return b[i];
        }
        return null;
    }

    /**
     * Picks a start point in pixels by side (0 left, 1 right, 2 top, 3 centre, 4 upper left, 5
     * lower left), aims at a random point in the middle of the screen, converts to 16.16 and hands
     * over to setupPlayer.
     */
    private void spawnFromEdge(ActorState b, int type, int side, int spawnType)
    {
        // Start points lie an eighth of the view outside the edge, e.g. 30 pixels left of a 240
        // pixel wide view for side 0.
        int offsetX = viewWidth / 8;
        int offsetY = viewHeight / 8;
        switch (side)
        {
            case 0:
                b.x = -offsetX;
                b.y = MathUtil.randomRange(-offsetY, maxY);
                break;
            case 1:
                b.x = viewWidth + offsetX;
                b.y = MathUtil.randomRange(-offsetY, maxY);
                break;
            case 2:
                b.x = MathUtil.randomRange(-offsetX, viewWidth + offsetX);
                b.y = -offsetY;
                break;
            case 3:
                b.x = viewWidth / 2;
                b.y = viewHeight / 2;
                break;
            case 4:
                b.x = -offsetX;
                b.y = MathUtil.randomRange(-offsetY, viewHeight / 2);
                break;
            case 5:
                b.x = -offsetX;
                b.y = MathUtil.randomRange(viewHeight / 2, maxY);
                break;
            default:
                break;
        }

        // Aim box covering the middle 60% of each axis; spawnType 1, used for the path item,
        // narrows y to 20% to 40% of viewHeight.
        int forcedXL = viewWidth * 20 / 100;
        int forcedXR = viewWidth * 80 / 100;
        int forcedYT = viewHeight * 20 / 100;
        int forcedYB = viewHeight * 80 / 100;
        if (spawnType == 1)
        {
            forcedYT = viewHeight * 20 / 100;
            forcedYB = viewHeight * 40 / 100;
        }
        int dX, dY;

        if (side == 3)
        {
            // The centre start has no aim point; both components are random non-negative values,
            // so the body heads right and down.
            dX = MathUtil.randomInt(65536);
            dY = MathUtil.randomInt(65536);
        }
        else
        {
            dX = MathUtil.randomRange(forcedXL, forcedXR) - b.x;
            dY = MathUtil.randomRange(forcedYT, forcedYB) - b.y;
        }

        int finDY = dY;
        // For side starts the vertical sign follows the start y compared with viewWidth / 2: with
        // viewWidth 240, a start at y 200 keeps a dY of zero or less and a start at y 50 one of
        // zero or more.
        if (side == 0 || side == 1
            || side == 4 || side == 5)
        {
            if (finDY > 0 && b.y > viewWidth / 2)
                finDY *= -1;
            if (finDY < 0 && b.y < viewWidth / 2)
                finDY *= -1;
        }
        // A top start is turned toward the middle: left of viewWidth / 2 it moves right, right of
        // it moves left.
        if (side == 2)
        {
            if (dX < 0 && b.x < viewWidth / 2)
                dX *= -1;
            if (dX > 0 && b.x > viewWidth / 2)
                dX *= -1;
        }

        // The direction is worked out in pixels before the shift, so setVelocity only sees pixel
        // distances.
        b.x <<= 16;
        b.y <<= 16;
        Mover.setVelocity(b, dX, finDY);

        // Passes b's own fields back in, so only the type-based fields actually change in
        // setupPlayer.
        setupPlayer(b, type, b.x, b.y, b.vx, b.vy);
    }

    /**
     * Particles are drawn only while state is 1, at their 16.16 position cut to whole pixels.
     */
    private void paintParticles(Graphics g)
    {
        if (state == 1)
        {
            for (int i = 0; i < particles.length; i++)
            {
                if (particles[i].alive)
                {
                    int drawX = particles[i].x >> 16;
                    int drawY = particles[i].y >> 16;
                    particles[i].primaryGfx.drawAt(g, drawX, drawY);
                }
            }
        }
    }

    /**
     * Draws slots from last to first so slot 0 ends up on top; particles and the pickup effects
     * come after every body, above them.
     */
    public final void paintOverlay(Graphics g)
    {
        // nextUfoAt is -1 while a ufo animation runs, as set in onAction.
        if (nextUfoAt == -1L)
            label.draw(g);

        for (int i = obstacles.length - 1; i >= 0; i--)
        {
            ActorState p = obstacles[i];
            if (p != null && p.alive)
            {
                int xs = 0;
                int ys = 0;

                // Hoover shake: a random offset from randomInt(viewWidth / 30) on x and viewHeight
                // / 30 on y while endTime is ahead, and for good once onBodyEvent has set it to
                // -1.
                if ((p.flags & 0x8000) != 0
                    && ((p.endTime > GameScreen.currentTime())
                        || p.endTime == -1L))
                {
                    xs += MathUtil.randomInt(viewWidth / 30);
                    ys += MathUtil.randomInt(viewHeight / 30);
                }

                // frameX and frameY move the frame so the body's 16.16 position matches the frame
                // 1 reference point.
                int drawX = (p.x >> 16) - p.frameX + xs;
                int drawY = (p.y >> 16) - p.frameY + ys;
                // Bit 0x10000 swaps the base frame for 16 + type * 3; bits 0x200 and 0x100 add the
                // next two frames of that group on top.
                if ((p.flags & 0x10000) != 0)
                    layer.paintFrame(g, 16 + p.type * 3, drawX, drawY, false);
                else
                    layer.paintFrame(g, p.type * 2 + 1, drawX, drawY, false);
                if ((p.flags & 0x200) != 0)
                    layer.paintFrame(g,
                        16 + p.type * 3 + 1, drawX, drawY, false);
                if ((p.flags & 0x100) != 0)
                    layer.paintFrame(g,
                        16 + p.type * 3 + 2, drawX, drawY, false);
                // 0xc010 covers the hoover bit 0x8000, the path bit 0x4000 and the fast bit 0x10,
                // the states that draw an animation.
                if (p.primaryGfx != null
                    && (p.flags & 0xc010) != 0)
                    p.primaryGfx.drawAt(g, drawX, drawY);
                if (p.secondaryGfx != null
                    && (p.flags & 8) != 0)
                    p.secondaryGfx.drawAt(g, drawX, drawY);
                if (p.effectSlot != -1)
                    particleRenderer.draw(p.effectSlot, g, viewHeight);
            }
        }
        paintParticles(g);
        for (int i = 0; i < effectSlots.length; i++)
        {
            if (effectSlots[i] != -1)
                particleRenderer.draw(effectSlots[i], g,
                    viewHeight);
        }
    }

    /**
     * Draws the direction markers, then the player pointer: a filled circle of radius 10 in colour
     * 0xffff, four black 90 degree arcs of radius 8 down to 5 around iconAngle, and frame 25 of
     * layer at the player's position.
     */
    public final void paintExtras(Graphics g)
    {
        drawDirectionMarkers(g, pathShown);

        // drawArc angles run counter-clockwise, so the heading is mirrored; heading 23040 gives
        // 360 - 90 = 270.
        int iconAngle = 360 - heading / 256;
        g.setColor(0xffff);
        g.fillArc((posX >> 16) - 10, (posY >> 16) - 10, 20, 20, 0, 360);
        g.setColor(0);
        // (i << 1) - 1 gives odd sizes 15, 13, 11 and 9, each arc spanning 45 degrees either side
        // of iconAngle.
        for (int i = 8; i >= 5; i--)
            g.drawArc((posX >> 16) - i, (posY >> 16) - i, (i << 1) - 1,
                (i << 1) - 1, iconAngle - 45, 90);
        layer.paintAnchored(g, 25, posX >> 16, posY >> 16, 2);
    }

    /**
     * Runs one frame by Mover's state: 0 queues 56 on primaryWorker and moves to 3, 1 is play, 2
     * finishes the round, 3 shows the score text and 4 handles bonus input.
     */
    public final void onAction(int deltaTime)
    {
        long currTime = GameScreen.currentTime();
        switch (state)
        {
            case 0:
            {
                game.primaryWorker.enqueue(56,
                    (char[][]) null);
                state = 3;
            }
            break;

            case 1:
            {
                if (cycleState == 1)
                {
                    // Releases each pickup effect whose particles have ended, so its entry can be
                    // reused by the next pickup.
                    for (int i = 0; i < effectSlots.length; i++)
                    {
                        if (effectSlots[i] != -1)
                        {
                            boolean stillAlive = particleRenderer
                                .isAlive(effectSlots[i]);
                            if (stillAlive == false)
                            {
                                particleRenderer.deactivate(effectSlots[i]);
                                effectSlots[i] = -1;
                            }
                        }
                    }
                    ActorState p;
                    if (nextSpawnAt < currTime
                        && (p = findIdlePlayer(obstacles)) != null)
                    {
                        // typeCount limits which entries randomInt can pick: before 45 s only type
                        // 0, up to 90 s types 0 and 2, then 0, 2 and 1; the side is 0, 1 or 2.
                        int[] typeList = new int[] {
                            0, 2, 1
                        };
                        int typeCount = 1;
                        if (currTime - startTime > 90000)
                            typeCount = 3;
                        else if (currTime - startTime > 45000)
                            typeCount = 2;
                        spawnFromEdge(p, typeList[MathUtil.randomInt(typeCount)],
                            MathUtil.randomInt(3), 0);
                        nextSpawnAt = GameScreen.currentTime() + spawnDelay;
                    }
                    // Each item spawns once its time passes and its fixed slot is free; setting
                    // the time to -1 stops further spawns until a pickup in onPlayerEvent
                    // schedules the next one.
                    if (slowItemAt != -1 && slowItemAt < currTime
                        && obstacles[0].alive == false)
                    {
                        spawnFromEdge(obstacles[0], 4,
                            MathUtil.randomInt(3), 0);
                        slowItemAt = -1;
                    }
                    if (timeItemAt != -1 && timeItemAt < currTime
                        && obstacles[1].alive == false)
                    {
                        spawnFromEdge(obstacles[1], 3,
                            MathUtil.randomInt(3), 0);
                        timeItemAt = -1;
                    }
                    if (spreadItemAt != -1 && spreadItemAt < currTime
                        && obstacles[3].alive == false)
                    {
                        spawnFromEdge(obstacles[3], 6,
                            MathUtil.randomInt(3), 0);
                        spreadItemAt = -1;
                    }
                    if (spreadShotUntil != -1 && spreadShotUntil < currTime)
                    {
                        spreadShotUntil = -1;
                        spreadShot = false;
                    }
                    if (pathItemAt != -1 && pathItemAt < currTime
                        && obstacles[4].alive == false)
                    {
                        // The path item enters from the upper left, aims at the 20% to 40% band
                        // and gets its own speed in place of the one setupPlayer gave.
                        spawnFromEdge(obstacles[4], 7,
                            4, 1);
                        obstacles[4].speed = viewWidth * (22 + difficulty) / 100;
                        pathItemAt = -1;
                    }
                }
                else if (cycleState == 2)
                {
                    updateHoover(deltaTime);

                    // Type 0 bodies still marked 0x1000 by onCycleEnd stop once their y passes 10%
                    // of viewHeight, e.g. 32 pixels for a 320 pixel view, and hang there for the
                    // hoover.
                    for (int i = ENEMY_START; i < obstacles.length; i++)
                    {
                        if (obstacles[i].alive
                            && obstacles[i].type == 0
                            && (obstacles[i].flags
                                & 0x1000) != 0)
                        {
                            int ledge = viewHeight * 10 / 100;
                            if ((obstacles[i].y >> 16) > ledge)
                                obstacles[i].speed = 0;
                        }
                    }
                }
                if (obstacles[HOOVER_SLOT].effectSlot != -1)
                {
                    // Once the hoover is no longer alive its smoke slot is released; while alive
                    // the effect follows its lower edge.
                    if (obstacles[HOOVER_SLOT].alive == false)
                    {
                        particleRenderer.deactivate(
                            obstacles[HOOVER_SLOT].effectSlot);
                        obstacles[HOOVER_SLOT].effectSlot = -1;
                    }
                    else
                    {
                        // Effect coordinates have y measured upward from the screen bottom, so y
                        // is flipped against viewHeight << 16.
                        particleRenderer.setOffset(
                            obstacles[HOOVER_SLOT].effectSlot, obstacles[HOOVER_SLOT].x,
                            (viewHeight << 16)
                                - (obstacles[HOOVER_SLOT].y + ((obstacles[HOOVER_SLOT].frameHeight
                                    - obstacles[HOOVER_SLOT].frameY) << 16)));
                    }
                }
                // Bits 0x10 and 8 count separately, so a body holding both, such as flags 24 from
                // setupPlayer, adds 2.
                int drainCount = 0;
                for (int i = ENEMY_START; i < obstacles.length; i++)
                {
                    if (obstacles[i].alive)
                    {
                        if ((obstacles[i].flags & 0x10) != 0)
                            drainCount++;
                        if ((obstacles[i].flags & 8) != 0)
                            drainCount++;

                        if (obstacles[i].startTime != -1
                            && obstacles[i].startTime < currTime)
                        {
                            // Bodies still in the entry state (flags exactly 1) move to a waiting
                            // state by type and gain 0x10000 for the alternate frame: type 1 gets
                            // 2 and 4, type 2 gets 4 and type 0 gets 2.
                            if (obstacles[i].flags == 1)
                            {
                                if (obstacles[i].type == 1)
                                {
                                    applyStateFlags(obstacles[i], 6);
                                    obstacles[i].flags = 65542;
                                }
                                if (obstacles[i].type == 2)
                                {
                                    applyStateFlags(obstacles[i], 4);
                                    obstacles[i].flags = 65540;
                                }
                                if (obstacles[i].type == 0)
                                {
                                    applyStateFlags(obstacles[i], 2);
                                    obstacles[i].flags = 65538;
                                }
                            }
                            else
                            {
                                // A waiting body whose 2 s ran out moves on: bit 2 leads to 16 and
                                // bit 4 to 8, and a type 1 body holding both gets both.
                                boolean behaviorSet = false;
                                if ((obstacles[i].flags & 2) != 0)
                                {
                                    applyStateFlags(obstacles[i], 16);
                                    obstacles[i].flags |= 0x10;
                                    behaviorSet = true;
                                }
                                if ((obstacles[i].flags & 4) != 0)
                                {
                                    applyStateFlags(obstacles[i], 8);
                                    obstacles[i].flags |= 8;
                                    behaviorSet = true;
                                }
                                if (behaviorSet)
                                {
                                    // Clearing 0x10000 here switches paintOverlay from the 16 +
                                    // type * 3 frame back to the plain type * 2 + 1 frame, and
                                    // clearing bits 2 and 4 keeps this branch from firing again.
                                    obstacles[i].flags &= ~0x10006;
                                    // base heading per type in degrees
                                    int[] headings = new int[3];

                                    // Only types 0 and 1 get a heading from headings[0] or headings[1];
                                    // type 2 always uses 270. The heading is then scattered by up
                                    // to 45 degrees either way. For example 270 + 10 gives 280 *
                                    // 256 / 360 = 199 steps.
                                    if ((obstacles[i].flags & 0x10) != 0)
                                    {
                                        headings[0] = 270;
                                        headings[1] = 180;
                                    }
                                    else
                                    {
                                        headings[0] = 0;
                                        headings[1] = 360;
                                    }
                                    headings[2] = 270;
                                    int angleMove = MathUtil.randomInt(90) - 45;
                                    // degrees to the 256-step angle scale
                                    angleMove = (headings[obstacles[i].type] + angleMove)
                                        * 256 / 360;
                                    obstacles[i].vx = MathUtil.cos(angleMove);
                                    obstacles[i].vy = MathUtil.sin(angleMove);
                                }
                            }
                        }
                    }
                }
                // The part below one unit is carried to the next frame.
                drainRest += 75 * drainCount * deltaTime;
                // With two draining bodies and a 33 ms frame, 75 * 2 * 33 = 4950 is added, 4 units
                // come off timer and 950 stay in drainRest.
                timer -= drainRest / 1000;
                drainRest %= 1000;
                checkScoreThresholds();
                // newBest is only ever set here, never cleared, once score beats the stored best
                // of the selected game.
                if (score > GameScreen.bestScores[GameScreen.selectedGame])
                    newBest = true;
                // The state check keeps showResultText from being called again once the level is already
                // ending.
                if (timer <= 0 && state != 4)
                {
                    timer = 0;
                    showResultText();
                }
                // While a ufo animation runs the label advances each frame; once advanceFrame
                // returns true the next ufo is set 35 s ahead.
                if (nextUfoAt == -1L)
                {
                    if (label.advanceFrame(false) == false)
                        return;
                    nextUfoAt = currTime + 35000;
                }
                else
                {
                    // Ufos start only outside the hoover phase, picking ufo1 or ufo2 at random.
                    if (nextUfoAt < currTime && cycleState != 2)
                    {
                        final String[] anims = new String[] {
                            "ufo1", "ufo2"
                        };
                        label.setSequenceByName(
                            anims[MathUtil.randomInt(anims.length)]);
                        label.resetTiming();
                        nextUfoAt = -1L;
                    }
                }
            }
            break;

            case 2:
            {
                game.finishRound();
            }
            break;

            case 3:
                showScoreText();
                break;

            case 4:
                handleBonusInput();
                break;

            default:
                break;
        }
    }

    /**
     * Handles playerBall reaching body p: item bits give their pickup, the hittable state bits
     * decide a clear from where the hit lies on the body, and a body not shielded by score bit 2
     * or bits 0x9000 takes the ball's direction.
     */
    private void onPlayerEvent(ActorState playerBall, ActorState p)
    {
        long currTime = GameScreen.currentTime();
        if ((p.flags & 0x800) != 0)
        {
            p.alive = false;
            // A slow pickup halves speedPercent for 15 s and puts the next slow item 350 s away.
            slowItemAt = currTime + 350000;
            speedPercent = 50;
            slowUntil = currTime + 15000;
            slowPickups++;
        }
        if ((p.flags & 0x400) != 0)
        {
            timer += 2000;
            if (timer > 10000)
                timer = 10000;
            timeItemAt = currTime + 180000;
            p.alive = false;
        }
        if ((p.flags & 0x4000) != 0)
        {
            // A path pickup shows the path for 20 s, puts the next path item 60 s away and starts
            // a winkle effect at the item.
            pathShown = true;
            pathShownUntil = currTime + 20000;
            pathItemAt = currTime + 60000;
            p.alive = false;
            int i;
            // The effect starts only if effectSlots has a free entry and particleRenderer a free
            // slot; the pickup itself works either way.
            if ((i = Mover.indexOfNegative(effectSlots)) > -1)
            {
                effectSlots[i] = particleRenderer.findFreeSlot();
                if (effectSlots[i] != -1)
                {
                    particleRenderer.activate(effectSlots[i],
                        15, winkleEmitter, winkleEffectNames);
                    // Effect coordinates measure y up from the bottom, so the item's y is flipped
                    // against viewHeight << 16.
                    particleRenderer.setOffset(effectSlots[i], p.x,
                        (viewHeight << 16)
                            - p.y);
                    particleRenderer.setValue(effectSlots[i],
                        3, 1500);
                    particleRenderer.setValue(effectSlots[i], 4,
                        (40 * viewHeight / 100));
                    particleRenderer.setFlags(effectSlots[i],
                        (1 << 0));
                    particleRenderer.setFlags(effectSlots[i],
                        (1 << 4));
                    particleRenderer.setFlags(effectSlots[i],
                        (1 << 2));
                    particleRenderer.setFlags(effectSlots[i],
                        (1 << 1));
                }
            }
        }
        if ((p.flags & 0x2000) != 0)
        {
            // A spread pickup turns on spreadShot for 15 s, which onAction turns off, and puts the
            // next spread item 140 s away.
            spreadItemAt = currTime + 140000;
            spreadShotUntil = currTime + 15000;
            p.alive = false;
            spreadShot = true;
            int i;
            if ((i = Mover.indexOfNegative(effectSlots)) > -1)
            {
                effectSlots[i] = particleRenderer.findFreeSlot();
                if (effectSlots[i] != -1)
                {
                    particleRenderer.activate(effectSlots[i],
                        15, sparkEmitter, sparkEffectNames);
                    particleRenderer.setOffset(effectSlots[i], p.x,
                        (viewHeight << 16) - p.y);
                    particleRenderer.setValue(effectSlots[i],
                        3, 1500);
                    particleRenderer.setValue(effectSlots[i], 4,
                        (40 * viewHeight / 100));
                    particleRenderer.setFlags(effectSlots[i],
                        (1 << 4));
                    particleRenderer.setFlags(effectSlots[i],
                        (1 << 2));
                    particleRenderer.setFlags(effectSlots[i],
                        (1 << 1));
                }
            }
        }
        // Bits 2, 4, 8 and 16 mark a hittable body; offX and offY give the hit point as a percent
        // of its size, e.g. a body at y 100 with dy 40 pixels hit at y 125 gives offY 62, its
        // lower half.
        if ((p.flags & 0x1e) != 0)
        {
            int offX = (hitX - (p.x >> 16)) * 100 / (p.dx >> 16);
            int offY = (hitY - (p.y >> 16)) * 100 / (p.dy >> 16);
            if ((p.type == 0 && offY > 50) || (p.type == 1 && offX > 50))
            {
                // Clearing first matters: applyStateFlags scores only when none of 2, 4, 8 and 16
                // remain, so a type 1 body still holding 4 or 8 gets 0x200 without being scored.
                if ((p.flags & 0x12)
                    != 0)
                {
                    p.flags &= ~0x10;
                    p.flags &= ~2;
                    applyStateFlags(p, 512);
                    p.flags |= 0x200;
                }
            }
            else if ((p.type == 1 || (p.type == 2 && offX < 50))
                && (p.flags & 0xc) != 0)
            {
                p.flags &= ~8;
                p.flags &= ~4;
                applyStateFlags(p, 256);
                p.flags |= 0x100;
                applyEffect((1 << 6), null, null);
            }
        }

        // Bodies without score bit 2 and not hoover or 0x1000 bodies take the ball's direction and
        // gain an eighth of its speed, capped at 35% plus difficulty, e.g. 96 for viewWidth 240
        // and difficulty 5.
        if ((p.score & 2) == 0
            && (p.flags & 0x9000) == 0)
        {
            p.vx = playerBall.vx;
            p.vy = playerBall.vy;
            int maxSpeed = viewWidth * (35 + difficulty) / 100;
            p.speed += playerBall.speed / 8;
            if (p.speed > maxSpeed)
                p.speed = maxSpeed;
        }
    }

    /**
     * A hoover event ends the hoover phase: resume() is called, endTime -1 keeps the shake drawn,
     * vy 65536 points it down and state 4 stops updateHoover; super.onBodyEvent runs for every
     * body.
     */
    public final void onBodyEvent(ActorState b, boolean hit)
    {
        if ((b.flags & 0x8000) != 0)
        {
            resume();
            b.endTime = -1;
            b.timer = -1;
            b.alive = true;
            b.score = 4;
            b.speed = viewWidth * (18 + difficulty) / 100;
            b.vy = 65536;
            hooverState = 4;
        }
        super.onBodyEvent(b, hit);
    }

    /**
     * Returns 1 and marks actor dead for every call; for the hoover each hit pushes endTime 500 ms
     * ahead to keep the shake going, the first hit starts smoke below it and later hits clear flag
     * 1 << 1 on that effect.
     */
    public final int pickCollision(ActorState actor, ActorState previous, ActorState target, boolean apply)
    {
        if (apply)
            onPlayerEvent(previous, target);
        if ((target.flags & 0x8000) != 0)
        {
            if (target.endTime != -1)
            {
                target.endTime = GameScreen.currentTime() + 500;
                if (target.effectSlot == -1)
                {
                    target.effectSlot = particleRenderer.findFreeSlot();
                    if (target.effectSlot != -1)
                    {
                        particleRenderer.activate(target.effectSlot, (1 << 1),
                            smokeEmitter, smokeEffectNames);
                        particleRenderer.setOffset(target.effectSlot, target.x,
                            (viewHeight << 16)
                                - (target.y + ((target.frameHeight
                                    - target.frameY) << 16)));
                        particleRenderer.setValue(target.effectSlot,
                            3, 1000);
                    }
                }
                else
                {
                    particleRenderer.clearFlags(target.effectSlot, (1 << 1));
                }
            }
        }
        actor.alive = false;
        return 1;
    }

    /**
     * Returns false for every body and position.
     */
    public final boolean canMoveTo(ActorState b, int nx, int ny)
    {
        return false;
    }

    /**
     * Sets up the hoover phase: resets the hoover state, lines up to four type 0 bodies above the
     * top edge and brings the hoover in from the lower left.
     */
    public final void onCycleEnd()
    {
        hooverState = 0; // unscanned
        dropped = false;
        int offsetY = viewHeight / 8;
        ActorState p;
        for (int i = 0; i < 4; i++)
        {
            if ((p = takeInactive(obstacles, ENEMY_START)) != null)
            {
                // x is a fifth of the width per step, e.g. 48, 96, 144 and 192 for viewWidth 240,
                // all starting an eighth of the height above the top and moving down.
                setupPlayer(p, 0,
                    viewWidth * (i + 1) / 5 << 16, -offsetY << 16,
                    0, 65536);
                p.speed = viewWidth * (8 + difficulty) / 100;
                nextSpawnAt = GameScreen.currentTime() + spawnDelay;
                // 70400 is 0x11300: bits 0x1000 and 0x200 make the body a hoover target, 0x10000
                // picks the 16 + type * 3 frame and 0x100 adds its third overlay frame.
                p.flags = 70400;
            }
        }
        spawnFromEdge(obstacles[HOOVER_SLOT], 5,
            5, 0);
        // The hoover's timer starts at hooverDamage, which onResume raises by 5 each cycle.
        obstacles[HOOVER_SLOT].timer = hooverDamage;
        obstacles[HOOVER_SLOT].speed = viewWidth * (18 + difficulty) / 100;
    }

    public final void onResume()
    {
        for (int i = ENEMY_START; i < obstacles.length; i++)
        {
            // Bit 0x1000 is cleared here, which leaves these bodies out of the ledge stop in
            // onAction and out of future hoover targeting. The cleared bits 0x300 are left out,
            // so a body already counted as cleared is not scored again.
            obstacles[i].flags &= ~0x1000;
            applyStateFlags(obstacles[i], obstacles[i].flags & ~0x300);
            // Every ordinary body gets a random direction with non-negative components when the
            // phase ends.
            Mover.setVelocity(obstacles[i],
                MathUtil.randomInt(65536),
                MathUtil.randomInt(65536));
        }
        // From the starting values, each cycle tightens tuning: difficulty and hooverDamage reach
        // 30 and 40 after six cycles, spawnDelay goes 7000 then 5000, hooverDelay 5000 then 3000,
        // and suck and hold times drop 500 a cycle to 1000.
        if ((difficulty += 5) > 30)
            difficulty = 30;
        if ((spawnDelay -= 3000) < 5000)
            spawnDelay = 5000;
        if ((hooverDelay -= 2000) < 3000)
            hooverDelay = 3000;
        if ((suckDuration -= 500) < 1000)
            suckDuration = 1000;
        if ((hooverHoldTime -= 500) < 1000)
            hooverHoldTime = 1000;
        if ((hooverDamage += 5) > 40)
            hooverDamage = 40;
        launchVolley();

        // Shown only when the hoover finished no suck during the cycle.
        if (dropped == false)
            GameScreen.showMessageOnce(32768);
    }
}
