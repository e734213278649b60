/*
 * Runs one play screen on top of Mover: a skater keeps a ball in play to pop clouds and other
 * targets read from level records, while items hidden in those targets fall out and are caught by
 * the skater or land on four panels. onInit loads the sprite sheet and level tables, builds the
 * obstacle pool with a parallel itemSprites array of the same length, and ends in resetLevel,
 * which spawns the current level. Each play frame, onAction counts targets and balls, charges time
 * for a lost ball, redraws panel fill from remainingPercent, animates and scrolls clouds, and runs
 * updateItems; when nothing is left it fires one volley and then moves to the next level.
 * pickCollision handles a shot striking a target, lowering remainingPercent, releasing items
 * through spawnPickup and adding score, and canOccupy serves a new ball from the skater. Time is a
 * 0..10000 ms budget kept by addTime, and reaching 0 ends the round through showResultText.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PinataSkateScreen extends Mover
{

    /**
     * Cloud looks come in pairs per size: index 2*(timer-1) is the plain look for a cloud with
     * timer 1, 2 or 3, and the next index is its alternate, so a timer of 2 gives cloud2 and
     * cloud2exp.
     */
    private static final String[] cloudAnimNames = { "cloud1", "cloud1exp", "cloud2", "cloud2exp", "cloud3", "cloud3exp" };
    
    /**
     * Indexed by item or obstacle type 0..8; type 0 means a cloud with no hidden item, and
     * placeItem never labels with that entry.
     */
    private static final String[] itemAnimNames = { "", "lightning", "sun", "rainfall", "heart", "pinatafly", "pigfly", "rainbow", "hardhat" };
    
    /**
     * Panel looks; index 0 is set on every reset, and onAction gives the last index to panels
     * counted as full.
     */
    private static final String[] solarAnimNames = { "solar4", "solar3", "solar2", "solar1" };
    
    /**
     * Cloud scroll speed as a percent of the view width per second; a 240-pixel view gives 48
     * pixels per second.
     */
    private int scrollStartPercent = 20;
    
    /**
     * Under level event 1, scrolling starts once remainingPercent drops below this value.
     */
    private int scrollThresholdPercent = 50;
    
    /**
     * Four panels spaced evenly across the view on the skater's ground line; their looks show how
     * much of the level is cleared.
     */
    private ActorState[] solarSprites;
    
    /**
     * Parallel to obstacles: itemSprites[i] is the item hidden in obstacles[i], or a spare slot
     * taken by takeInactive for copies such as lightning bolts and coins.
     */
    private ActorState[] itemSprites;
    
    public ResourceTable spriteSheet;
    
    /**
     * Balls in play as seen on the previous frame; onAction compares it with the new count to
     * detect the last ball being lost, and canOccupy raises it when serving.
     */
    private int ballCount;
    
    /**
     * Counted across levels, since only onInit clears it; the fifth pop calls
     * GameScreen.showMessageOnce(2).
     */
    private int pigsPopped;
    
    /**
     * Alive obstacles of type below 7, refreshed on reset and on each play frame, so rainbows and
     * hard hats never keep a level open.
     */
    private int activeTargetCount;
    
    /**
     * Share of the level's targets still standing: 100 at reset, lowered by percentPerPinata per
     * pop, so truncation can leave it above zero after the last pop.
     */
    private int remainingPercent;
    
    /**
     * 100 divided by the counted obstacles at spawn, truncated; 7 targets give 14 each, so popping
     * all of them leaves 2.
     */
    private int percentPerPinata;
    
    /**
     * Percent of clearing per panel step: 100 over 4 panels times 4 looks gives 6.
     */
    private int percentPerSolar;
    
    /**
     * Playable levels, one fewer than the loaded screens.
     */
    private int levelCount;
    
    private int currentLevelIndex;
    
    /**
     * Record counts per level; index 0 holds level data entry 1.
     */
    private int[] objectCounts;
    
    /**
     * Raw 12-byte records per level: byte 0 tile column, byte 2 tile row, byte 7 object code and
     * byte 8 a parameter.
     */
    private byte[][] levelRecords;
    
    /**
     * Parameter of the last type-28 record: 1 scrolls once remainingPercent falls below
     * scrollThresholdPercent, 2 scrolls from the start; resetLevel does not clear it, so a level
     * without a type-28 record keeps the previous value.
     */
    private int levelEvent;
    
    private boolean scrolling;
    
    /**
     * +1 moves clouds right and -1 moves them left; scrollWorld flips it at the edges, and
     * nextLevel sets it back to +1.
     */
    private int scrollDirection;
    
    /**
     * 16.16 fixed-point pixels per second.
     */
    private int scrollSpeed;
    
    /**
     * Set when the level-clear volley fires, so onAction fires it only once per level.
     */
    private boolean volleyLaunched;

    public PinataSkateScreen()
    {
        super(null, 3, 0);
    }
    
    /**
     * Builds the screen in dependency order: loadAssets creates spriteSheet and the skater body
     * that createObstacles and the panel placement need, and itemSprites is sized from obstacles
     * so each slot pairs with one obstacle.
     */
    public final void onInit()
    {
        tickRate = 32;
        int[] limitValues = new int[10];
        limitValues[0] = 50;
        limitValues[1] = 80;
        limitValues[2] = 263;
        limits = limitValues;
        featureFlags = 1446672;
        placeAtRatio();
        loadAssets();
        initBodies();
        createObstacles();
        resetHeading();
        int len = 0;
        itemSprites = new ActorState[obstacles.length];
        for (; len < itemSprites.length; len++)
        {
            itemSprites[len] = new ActorState();
            itemSprites[len].primaryGfx = new AnimationPlayer(spriteSheet);
        }
        for (int i = 0; i < particles.length; i++)
            particles[i].primaryGfx = new AnimationPlayer(spriteSheet);
        // particles[0] is labelled here so paintOverlay can draw the ball waiting on the skater
        // from its frames.
        setLabel("ball", particles[0], particles[0].primaryGfx.frameSet);
        solarSprites = new ActorState[4];
        int dist;
        // Panels are spaced by a fifth of the view width; with 240 pixels they sit at 48, 96, 144
        // and 192.
        int x = dist = viewWidth / (solarSprites.length + 1) << 16;
        for (int i = 0; i < solarSprites.length; i++)
        {
            solarSprites[i] = new ActorState();
            solarSprites[i].primaryGfx = new AnimationPlayer(spriteSheet);
            solarSprites[i].timer = 0;
            setLabel(solarAnimNames[solarSprites[i].timer], solarSprites[i], solarSprites[i].primaryGfx.frameSet);
            solarSprites[i].x = x;
            // loadAssets lowered posY by body.dy, so adding it back puts each panel on the header
            // ground line, shifted by its frame origin.
            solarSprites[i].y = posY + (solarSprites[i].frameY << 16) + body.dy;
            x += dist;
        }
        currentLevelIndex = 0;
        levelEvent = 0;
        scrolling = false;
        scrollDirection = 1;
        scrollSpeed = viewWidth * scrollStartPercent / 100 << 16;
        // Time is counted in milliseconds, and addTime clamps it to 0..10000.
        timer = 10000;
        score = 0;
        pigsPopped = 0;
        // No boost at the start: boostUntil is now and power is the skater's base speed; a caught
        // rainfall raises both in updateItems.
        boostUntil = GameScreen.currentTime();
        power = body.speed;
        setTargetCount(1);
        // resetLevel needs the level index, obstacles, item slots and panels created above; calling
        // it earlier would index null arrays.
        resetLevel();
    }
    
    /**
     * Clears every obstacle, item and particle, empties the panels and spawns the current level
     * from its records; currentLevelIndex must already point at a playable level.
     */
    private void resetLevel()
    {
        volleyLaunched = false;
        for (int i = 0; i < obstacles.length; i++)
        {
            obstacles[i].alive = false;
            itemSprites[i].alive = false;
            itemSprites[i].solid = false;
            itemSprites[i].dead = false;
        }
        for (int i = 0; i < solarSprites.length; i++)
        {
            solarSprites[i].timer = 0;
            setLabel(solarAnimNames[solarSprites[i].timer], solarSprites[i], solarSprites[i].primaryGfx.frameSet);
        }
        for (int i = 0; i < particles.length; i++) particles[i].alive = false;
        ballCount               = 0;
        remainingPercent        = 100;
        for (int i = 0; i < solarSprites.length; i++)
        {
            setLabel(solarAnimNames[0], solarSprites[i], solarSprites[i].primaryGfx.frameSet);
        }
        scrolling = false;
        // spawnFrameObjects may set scrolling back to true for event 2, so scrolling is cleared
        // before that call.
        spawnFrameObjects();
        // Counted after spawning; paintOverlay and canOccupy read it to decide whether a ball
        // waits on the skater.
        activeTargetCount = countActive(obstacles, false);
    }
    
    // advance to the next level, wrapping to the first
    private void nextLevel()
    {
        if (++currentLevelIndex >= levelCount)
            currentLevelIndex = 0;
        scrollDirection = 1;
        // Each level starts scrolling rightward at the base speed.
        scrollSpeed = viewWidth * scrollStartPercent / 100 << 16;
        resetLevel();
    }
    
    // loading assets
    private void loadAssets()
    {
        screenIndex = 0;
        newBest = false;
        spriteSheet = new ResourceTable(GameScreen.instance);
        spriteSheet.loadBundleSimple("/asc.png", "/asc.dat", "/asc.ani");
        spriteSheet.shiftOffsets(spriteSheet.originX >> 1, spriteSheet.originY >> 1);
        layer = spriteSheet;
        load("/solar", "/solar", null);
        // Entry 0 of the level data is the header holding the skater start tile, so only entries
        // 1..screenCount-1 are playable levels.
        levelCount = screenCount - 1;
        objectCounts = new int[levelCount];
        levelRecords = new byte[levelCount][];
        for (int i = 0; i < levelCount; i++)
        {
            objectCounts[i] = tileMap.getObjectCount(i + 1);
            levelRecords[i] = tileMap.getObjects(i + 1);
        }
        // Without a header object, the skater start position keeps whatever value it held before
        // this call.
        if (tileMap.getObjectCount(0) > 0)
        {
            byte[] header = tileMap.getObjects(0);
            // Header byte 0 is a tile column and byte 2 a tile row; (column+1)*tileWidth is the
            // right edge of that tile, so column 4 with 16-pixel tiles gives x = 80.
            posX = ((header[0] & 255) + 1) * tileMap.tileWidth << 16;
            posY = ((header[2] & 255) + 1) * tileMap.tileHeight << 16;
        }
        body = new ActorState();
        body.speed = viewWidth * 90 / 100 << 16;
        body.primaryGfx = new AnimationPlayer(spriteSheet);
        setLabel("skate", body, spriteSheet);
        // body.dy is the skater's height as passed to rectsOverlap, so subtracting it stands the
        // skater on the header line; x and y then become the frame's top-left corner from its
        // origin.
        posY -= body.dy;
        body.x = posX - (body.frameX << 16);
        body.y = posY - (body.frameY << 16);
        separation = body.frameWidth;
        threshold1 = 140;
        threshold2 = 380;
        threshold3 = 650;
        game.loadResource("/energy2.mid", "audio/midi", 1);
        game.setLoopCount(1, -1);
    }
    
    private void createObstacles()
    {
        // Fixed pool of 50 slots; when findInactive finds none free, spawnFrameObjects drops the
        // extra records.
        obstacles = new ActorState[50];
        for (int i = 0; i < obstacles.length; i++)
        {
            obstacles[i] = new ActorState();
            obstacles[i].primaryGfx = new AnimationPlayer(spriteSheet);
            obstacles[i].alive = false;
        }
    }
    
    // spawn clouds and items for the current level; each record is 12 bytes
    private void spawnFrameObjects()
    {
        for (int record = 0; record < objectCounts[currentLevelIndex]; record++)
        {
            int objType;
            // Type 28 is not a sprite but a level event; its byte 8 sets levelEvent, and event 2
            // starts the sideways scroll at once.
            if ((objType = levelRecords[currentLevelIndex][record * 12 + 7]) != 28)
            {
                int freeSlot;
                if ((freeSlot = findInactive(obstacles, 0)) > -1)
                {
                    // Tile column c maps to the tile's centre, c*tileWidth + tileWidth/2; column 3
                    // with 16-pixel tiles gives 56.
                    int x = ((levelRecords[currentLevelIndex][record * 12 + 0] & 255) + 1) * tileMap.tileWidth - (tileMap.tileWidth >> 1);
                    int y = ((levelRecords[currentLevelIndex][record * 12 + 2] & 255) + 1) * tileMap.tileHeight - (tileMap.tileHeight >> 1);
                    
                    // Object codes 19 to 27 become types 0..8, and byte 8 becomes the timer, which
                    // must be 1, 2 or 3 for cloud types to pick a cloud look.
                    placeSprite(obstacles[freeSlot], objType - 19, levelRecords[currentLevelIndex][record * 12 + 8], x << 16, y << 16);
                    // placeItem shares slot index freeSlot with the obstacle, so itemSprites[i] is
                    // always the item carried by obstacles[i]; both arrays must stay the same
                    // length.
                    placeItem(freeSlot, objType - 19);
                    obstacles[freeSlot].alive = true;
                }
            }
            else
            {
                levelEvent = levelRecords[currentLevelIndex][record * 12 + 8];
                if (levelEvent == 2)
                    scrolling = true;
            }
        }

        // countActive skips types 7 and 8, so rainbows and hard hats take no share of the level.
        if (countActive(obstacles, false) > 0)
        {
            percentPerPinata = 100 / countActive(obstacles, false);

            percentPerSolar = 100 / (solarSprites.length * solarAnimNames.length);
        }
        else
        {
            // With nothing to count, both shares become 100, so percentPerSolar stays nonzero for
            // the division in onAction.
            percentPerPinata = 100;

            percentPerSolar = 100;
        }
    }
    
    // positions and initializes a cloud or item sprite
    private void placeSprite(ActorState sprite, int type, int timer, int px, int py)
    {
        sprite.flags = 0;
        // The type sits in the low 8 bits of flags and is read back through maskShift(flags, 255,
        // 0).
        sprite.flags = writeBits(sprite.flags, type, 255, 0);
        
        // The sprite's own slot index is cached in slotIndex so collisions can find the paired item
        // and particle without searching.
        sprite.slotIndex = indexOf(sprite, obstacles);
        // A timer of 0 or below becomes -1; for a cloud type that would index cloudAnimNames at
        // -4, so cloud records need a positive byte 8.
        sprite.timer = timer > 0 ? timer : -1;
        sprite.speed = 0;
        sprite.vx = 0;
        sprite.vy = 0;
        // Left not alive; spawnFrameObjects sets alive only after placeItem has positioned the
        // paired item.
        sprite.alive = false;
        sprite.solid = true;
        sprite.grounded = false;
        sprite.dead = false;
        sprite.endTime = -1L;
        
        if (type > 4)
            setLabel(itemAnimNames[type], sprite, sprite.primaryGfx.frameSet);
        else
            setLabel(cloudAnimNames[2 * (sprite.timer - 1)], sprite, sprite.primaryGfx.frameSet);
        
        // px and py are the tile centre; subtracting the frame origin stores the top-left corner
        // in x and y.
        sprite.x = px - (sprite.frameX << 16);
        sprite.y = py - (sprite.frameY << 16);
    }

    /**
     * Draws alive, solid items whose visible flag matches the argument: false draws items still
     * hidden in their clouds, true draws released ones. placeItem makes pinata, rainbow and hard
     * hat items non-solid, so they stay undrawn until spawnPickup releases them.
     */
    private void drawItems(Graphics graphics, boolean visible)
    {
        if (itemSprites != null)
            for (int i = 0; i < itemSprites.length; i++)
                if (itemSprites[i].alive && itemSprites[i].solid)
                    if ((visible && itemSprites[i].visible) || (!visible && !itemSprites[i].visible))
                        itemSprites[i].primaryGfx.drawAt(graphics, itemSprites[i].x >> 16, itemSprites[i].y >> 16);
    }

    /**
     * Draws back to front: panels, obstacles, hidden items, skater, the waiting ball, released
     * items and then live particles, so released items and balls appear over the skater; non-solid
     * obstacles such as pig slots are skipped.
     */
    public final void paintOverlay(Graphics graphics)
    {
        if (solarSprites != null)
            for (int i = 0; i < solarSprites.length; i++)
            {
                solarSprites[i].primaryGfx.drawAt(graphics, solarSprites[i].x >> 16, solarSprites[i].y >> 16);
            }
        
        if (obstacles != null)
            for (int j = 0; j < obstacles.length; j++)
            {
                if (obstacles[j].alive && obstacles[j].solid)
                {
                    obstacles[j].primaryGfx.drawAt(graphics, (obstacles[j].x >> 16) + obstacles[j].frameX, (obstacles[j].y >> 16) + obstacles[j].frameY);
                }
            }
        
        drawItems(graphics, false);
        body.primaryGfx.drawAt(graphics, (body.x >> 16) + body.frameX, (body.y >> 16) + body.frameY);
        // While targets remain and no ball is in play, a ball frame rests on the skater's centre
        // top, at the spot where canOccupy will serve it.
        if (activeTargetCount > 0 && ballCount == 0)
            layer.paintFrame(
                graphics,
                particles[0].primaryGfx.frameIndexAt(particles[0].primaryGfx.frameIndex), 
                (body.x + (body.dx >> 1) >> 16) + particles[0].frameX, 
                (body.y >> 16) - (particles[0].frameHeight - particles[0].frameY),
                false
            );
        
        drawItems(graphics, true);
        if (particles != null)
        {
            for (int k = 0; k < particles.length; k++)
                if (particles[k].alive)
                    particles[k].primaryGfx.drawAt(graphics, (particles[k].x >> 16) + particles[k].frameX, (particles[k].y >> 16) + particles[k].frameY);
        }
    }
    
    public final void paintExtras(Graphics graphics)
    {
    }
    
    /**
     * Dispatches on Mover's state: 0 enqueues request 49 and moves to state 3, 1 runs a play
     * frame, 2 finishes the round, and 3 and 4 hand off to the score text and the bonus input.
     */
    public final void onAction(int elapsedMs)
    {
        switch (state)
        {
            case 0:
                game.primaryWorker.enqueue(49, (char[][])null);
                state = 3;
                return;
            case 1:
                activeTargetCount = countActive(obstacles, false);
                
                // The type filter in countActive reads obstacles[i], so a released item counts
                // only while its paired obstacle slot holds a type below 7.
                int activeItemCount = countActive(itemSprites, true);
                
                // On the last level this keeps the count at 1 or more, so the clear branch below
                // never runs there and nextLevel is not reached from it.
                if (currentLevelIndex == levelCount - 1 && activeItemCount == 0)
                    activeItemCount = 1;
                
                int freeBalls = countBalls(particles);
                
                // A ball present last frame and none now means the last ball was lost, which costs
                // one second while targets remain.
                if (activeTargetCount > 0 && freeBalls == 0 && ballCount != 0)
                    addTime(-1000);
                
                ballCount = freeBalls;
                
                if (activeTargetCount <= 0 && activeItemCount <= 0)
                {
                    // The first empty frame runs launchVolley once; the level changes only on a
                    // later frame after arrowsActive has gone false.
                    if (!volleyLaunched)
                    {
                        volleyLaunched = true;
                        launchVolley();
                    }
                    else if (!arrowsActive)
                    {
                        nextLevel();
                    }
                }
                else
                {
                    // solar panels fill up as the remaining percentage drops
                    int solarIndex = (100 - remainingPercent) / percentPerSolar;

                    int fullSolars = solarIndex / solarAnimNames.length;
                    int partialFrame = solarIndex % solarAnimNames.length;
                    int i;
                    for (i = 0; i < solarSprites.length; i++)
                    {
                        int nameIndex = (i < fullSolars) ? (solarAnimNames.length - 1) : ((i == fullSolars) ? partialFrame : 0);

                        setLabel(solarAnimNames[nameIndex], solarSprites[i], solarSprites[i].primaryGfx.frameSet);
                    }
                    i = 0;
                    // Per alive obstacle: grounded means a queued sequence is pending and is
                    // cleared once nextSequence() returns null; dead obstacles are dropped when
                    // their animation finishes; other clouds switch between plain and alternate
                    // looks, the alternate with a 25 percent chance each frame.
                    while (i < obstacles.length)
                    {
                        if (obstacles[i].alive)
                        {
                            if (obstacles[i].grounded)
                            {
                                if (obstacles[i].primaryGfx.nextSequence() == null)
                                {
                                    obstacles[i].grounded = false;
                                }
                            }
                            else if (obstacles[i].dead)
                            {
                                if (obstacles[i].primaryGfx.isFinished())
                                {
                                    obstacles[i].alive = false;
                                }
                            }
                            else
                            {
                                if (maskShift(obstacles[i].flags, 255, 0) < 5)
                                {
                                    if (MathUtil.random(100) < 25)
                                    {
                                        setLabel(cloudAnimNames[2 * (obstacles[i].timer - 1) + 1], obstacles[i], obstacles[i].primaryGfx.frameSet);
                                    }
                                    else
                                    {
                                        setLabel(cloudAnimNames[2 * (obstacles[i].timer - 1)], obstacles[i], obstacles[i].primaryGfx.frameSet);
                                    }
                                }
                            }
                        }

                        i++;
                    }

                    // Event 1 only switches scrolling on; it then stays on until the next reset.
                    if (scrolling)
                    {
                        scrollWorld(elapsedMs);
                    }
                    else if (levelEvent == 1)
                    {
                        if (remainingPercent < scrollThresholdPercent)
                        {
                            scrolling = true;
                        }
                    }

                    updateItems(elapsedMs);

                    for (i = 0; i < solarSprites.length; i++)
                    {
                        measureLabel(solarSprites[i], solarSprites[i].primaryGfx.frameSet);
                    }
                    
                    // The skater shows skatemove while thrust is nonzero and skate otherwise;
                    // measureLabel runs only when the label already matches, and separation then
                    // follows the frame width.
                    if (body.primaryGfx.currentSequence() != null)
                    {
                        if (thrust != 0 && !body.primaryGfx.currentSequence().label.equals("skatemove"))
                            setLabel("skatemove", body, spriteSheet);
                        else if (thrust == 0 && !body.primaryGfx.currentSequence().label.equals("skate"))
                            setLabel("skate", body, spriteSheet);
                        else
                        {
                            measureLabel(body, spriteSheet);
                        }
                    }
                    
                    separation = body.frameWidth;
                }
                checkScoreThresholds();
                // newBest only records that the best score for the selected entry has been
                // beaten; it is not reset within a level.
                if (score > GameScreen.bestScores[GameScreen.selectedGame])
                    newBest = true;
                if (timer <= 0 && state != 4)
                {
                    timer = 0;
                    showResultText();
                }
                return;
            case 2:
                game.finishRound();
                break;
            case 3:
                showScoreText();
                return;
            case 4:
                handleBonusInput();
                return;
            default:
                break;
        }
    }
    
    /**
     * Counts alive entries of list, optionally only visible ones, whose paired obstacle slot has
     * type below 7; list must be no longer than obstacles.
     */
    private int countActive(ActorState[] list, boolean visibleOnly)
    {
        int count = 0;
        
        for (int i = 0; i < list.length; i++)
        {
            if (list[i].alive && (!visibleOnly || list[i].visible) && maskShift(obstacles[i].flags, 255, 0) < 7)
                count++;
        }
        
        return count;
    }
    
    /**
     * Delegates the skater check to tryBody; on success, the particle in the sprite's slot gets
     * deaths 1, the value pickCollision adds to score per cloud hit, so touching the skater sets
     * that value back to 1.
     */
    public final boolean canMoveTo(ActorState sprite, int nx, int ny)
    {
        if (tryBody(body, sprite, nx, ny, false, true, thrust))
        {
            particles[sprite.slotIndex].deaths = 1;
            return true;
        }
        return false;
    }
    
    /**
     * Serves a new ball from the skater's centre top only in play state with no ball in play and
     * targets left; raising ballCount makes any further call before the next onAction return
     * false.
     */
    public final boolean canOccupy(ActorState ball)
    {
        if (state == 1 && ballCount == 0 && activeTargetCount > 0)
        {
            ball.x = body.x + (body.dx >> 1);
            ball.y = body.y - (ball.frameHeight - ball.frameY << 16);
            launchObject(ball, 0);
            ++ballCount;
            
            return true;
        }
        return false;
    }
    
    // kind 0 is a ball, kind 1 is a zap
    private void launchObject(ActorState sprite, int kind)
    {
        sprite.timer = -1;
        sprite.score = 0;
        
        // slotIndex is the particle's own index, which canMoveTo and pickCollision use to find it
        // again.
        sprite.slotIndex = indexOf(sprite, particles);
        sprite.flags = writeBits(sprite.flags, kind, 255, 0);
        
        if (kind == 0)
        {
            // A ball starts with deaths 1, the per-hit score value; a zap carries 0.
            sprite.speed = viewWidth * 75 / 100;
            sprite.deaths = 1;
            setLabel("ball", sprite, sprite.primaryGfx.frameSet);
        }
        else if (kind == 1)
        {
            sprite.score = 368;
            sprite.speed = viewWidth * 130 / 100;
            sprite.deaths = 0;
            sprite.alive = true;
            if (sprite.vx < 0)
                setLabel("zapleft", sprite, sprite.primaryGfx.frameSet);
            else
                setLabel("zapright", sprite, sprite.primaryGfx.frameSet);
            // The vertical part is the square root of 65536 minus the square of 22860, the
            // horizontal magnitude callers give vx, negated to send the zap upward.
            sprite.vy = -MathUtil.sqrt(65536 - MathUtil.mul(22860, 22860)) << 8;
        }
        
        sprite.dx = 0;
        sprite.dy = 0;
    }
    
    /**
     * Handles shot striking target and returns 1 when the shot is a ball (kind 0 in its flags) and
     * 2 for any other shot. A ball pops a target whose timer is 1 and otherwise shrinks a cloud by
     * one size, while other shots pop anything except rainbows and hard hats outright.
     */
    public final int pickCollision(ActorState shot, ActorState previous, ActorState target, boolean apply)
    {
        int slot = indexOf(target, obstacles);
        int objType = maskShift(target.flags, 255, 0);
        target.startTime = GameScreen.currentTime() + 1000L;
        if (maskShift(shot.flags, 255, 0) == 0)
        {
            // Timer 1 is the last hit: the level share drops and the hidden item is released
            // before the pop animation is chosen.
            if (target.timer == 1)
            {
                remainingPercent -= percentPerPinata;
                spawnPickup(itemSprites[slot], slot);
                if (objType < 5)
                {
                    if (objType == 2)
                        setLabel("puffstar", target, target.primaryGfx.frameSet);
                    else
                        setLabel("puff", target, target.primaryGfx.frameSet);
                    // The obstacle, marked dead below, is removed in onAction once its animation
                    // reports finished.
                    target.primaryGfx.currentSequence().endMode = 2;
                }
                else if (objType == 5)
                    setLabel("pinatapop", target, target.primaryGfx.frameSet);
                else if (objType == 6)
                {
                    ++pigsPopped;
                    if (pigsPopped == 5)
                        GameScreen.showMessageOnce(2);
                    // The pig obstacle is dropped at once, and its paired item plays pigpop and
                    // then pigfall; grounded marks that queued sequence as pending.
                    obstacles[slot].alive = false;
                    setLabel("pigpop", itemSprites[slot], itemSprites[slot].primaryGfx.frameSet);
                    itemSprites[slot].primaryGfx.setNextSequenceByName("pigfall");
                    itemSprites[slot].grounded = true;
                }
                obstacles[slot].dead = true;
            }
            else if (objType < 5)
            {
                setLabel("puff2", target, target.primaryGfx.frameSet);
                obstacles[slot].grounded = true;
                // The cloud drops one size: timer 3 queues cloud2 and timer 2 queues cloud1. The
                // timer itself is lowered by Mover.checkMove after this hit.
                target.primaryGfx.setNextSequenceByName(cloudAnimNames[2 * (target.timer - 1 - 1)]);
                if (objType == 1)
                {
                    ActorState item;
                    // A lightning cloud releases a copy of its hidden bolt into a spare item slot
                    // on each non-final hit, while the original stays hidden for the final pop.
                    if ((item = takeInactive(itemSprites, 0)) != null)
                    {
                        item.copyFrom(itemSprites[slot]);
                        spawnPickup(item, slot);
                        setLabel(itemSprites[slot].primaryGfx.currentSequence().label, item, item.primaryGfx.frameSet);
                    }
                }
            }
            if (objType < 5)
            {
                applyEffect(1, null, null);
                // Cloud hits add the shooting particle's deaths value; with effectShown false,
                // message 1024 appears once when the score equals hintScore, and with effectShown
                // true a nonzero hintScore steps up by one.
                score += particles[shot.slotIndex].deaths;
                if (!effectShown)
                {
                    if (score == hintScore)
                    {
                        GameScreen.showMessageOnce(1024);
                        hintScore = 0;
                    }
                }
                else if (hintScore != 0)
                    ++hintScore;
            }
            else if (objType == 7)
            {
                // A rainbow releases through spawnPickup, which puts a coin into a spare slot on
                // each hit.
                spawnPickup(itemSprites[slot], slot);
            }
            else if (objType == 8)
            {
                setLabel("hardhathit", obstacles[slot], obstacles[slot].primaryGfx.frameSet);
                obstacles[slot].primaryGfx.resetTiming();
            }

            return 1;
        }
        // Non-ball shots pop every type except 7 and 8 in one step by forcing the timer to 1.
        if (objType != 8 && objType != 7)
        {
            target.timer = 1;
            remainingPercent -= percentPerPinata;
            spawnPickup(itemSprites[slot], slot);
            setLabel("puff", target, target.primaryGfx.frameSet);
            target.primaryGfx.currentSequence().endMode = 2;
            obstacles[target.slotIndex].dead = true;
            if (objType == 6)
            {
                ++pigsPopped;
                if (pigsPopped == 5)
                    GameScreen.showMessageOnce(2);
            }
        }
        return 2;
    }
    
    // releases the item hidden in a cloud; a rainbow drops a coin instead
    private void spawnPickup(ActorState sprite, int slot)
    {
        // Only an alive item still hidden in its cloud is released, so repeat calls do nothing,
        // except for a rainbow, whose original stays hidden while each coin goes to a spare slot.
        if (sprite.alive && !sprite.visible)
        {
            ActorState item = sprite;
            int type;
            if ((type = maskShift(item.flags, 255, 0)) == 7)
            {
                // With no spare slot, no coin appears.
                item = takeInactive(itemSprites, 0);
                
                if (item != null)
                    setLabel("coin", item, item.primaryGfx.frameSet);
            }
            if (item != null)
            {
                item.alive = true;
                // A coin keeps type 7 in its flags, so updateItems scores it in its type 7 case.
                item.flags = writeBits(item.flags, type, 255, 0);
                item.visible = true;
                item.solid = true;
                item.dead = false;
                item.paused = false;
                // Released at the obstacle's frame origin and falling straight down: vy 1 is the
                // direction and speed, 30 percent of the view width in 16.16, the rate.
                item.x = obstacles[slot].x + (obstacles[slot].frameX << 16);
                item.y = obstacles[slot].y + (obstacles[slot].frameY << 16);
                item.vy = 1;
                item.speed = viewWidth * 30 / 100 << 16;
            }
        }
    }
    
    /**
     * Moves and resolves every item each frame: released items fall and are settled on contact
     * with the skater, a panel or the bottom of the view; pinata and sun items act the moment they
     * are released; dead items finish their animations, and pigs follow a bounce-or-run path.
     */
    private void updateItems(int elapsedMs)
    {
        // elapsedMs as 16.16 seconds: 50 ms gives 3276.
        int dt = (elapsedMs << 16) / 1000;
        
        for (int i = 0; i < itemSprites.length; i++)
        {
            int objType;
            objType = maskShift(itemSprites[i].flags, 255, 0);
            
            if (itemSprites[i].alive)
            {
                itemSprites[i].primaryGfx.advanceFrame(false);
                
                if (itemSprites[i].visible && !itemSprites[i].dead)
                {
                    if (!itemSprites[i].grounded)
                    {
                        itemSprites[i].x += MathUtil.mul(itemSprites[i].vx * itemSprites[i].speed, dt);
                        itemSprites[i].y += MathUtil.mul(itemSprites[i].vy * itemSprites[i].speed, dt);
                    }
                    else if (itemSprites[i].primaryGfx.nextSequence() == null)
                    {
                        itemSprites[i].grounded = false;
                    }
                    
                    // Items that fall below the view are removed without effect.
                    if ((itemSprites[i].y >> 16) > viewHeight)
                    {
                        itemSprites[i].alive = false;
                        itemSprites[i].solid = false;
                    }
                    else
                    {
                        // A released pinata item pops its obstacle and throws two balls, one left
                        // and one right, falling at the same angle.
                        if (objType == 5)
                        {
                            itemSprites[i].alive = false;
                            itemSprites[i].visible = false;
                            
                            setLabel("pinatapop", obstacles[i], obstacles[i].primaryGfx.frameSet);
                            
                            obstacles[i].dead = true;
                            
                            int vx = 22860;
                            
                            for (int j = 0; j < 2; j++)
                            {
                                ActorState ball;
                                if ((ball = takeInactive(particles, 1)) != null)
                                {
                                    ball.x = obstacles[i].x + (obstacles[i].dx >> 1);
                                    ball.y = obstacles[i].y + (obstacles[i].dy >> 1);
                                    launchObject(ball, 0);
                                    ball.vx = vx;
                                    ball.vy = MathUtil.sqrt(65536 - MathUtil.mul(22860, 22860)) << 8;
                                    ball.alive = true;
                                }
                                
                                vx *= -1;
                            }
                        }
                        else
                        {
                            // A released sun pops every other alive obstacle within 60 pixels
                            // (3600 squared) and removes their hidden items too, without lowering
                            // remainingPercent.
                            if (objType == 2)
                            {
                                itemSprites[i].dead = true;
                                
                                for (int k = 0; k < obstacles.length; k++)
                                {
                                    if (obstacles[k].alive && k != i && distanceSquared(itemSprites[i], obstacles[k]) < 3600)
                                    {
                                        setLabel("puff", obstacles[k], obstacles[k].primaryGfx.frameSet);
                                        obstacles[k].primaryGfx.currentSequence().endMode = 2;
                                        obstacles[k].dead = true;
                                        itemSprites[k].alive = false;
                                    }
                                }
                            }
                            else if (rectsOverlap(itemSprites[i].x - (itemSprites[i].frameX << 16), itemSprites[i].y - (itemSprites[i].frameY << 16), itemSprites[i].dx, itemSprites[i].dy, body.x, body.y, body.dx, body.dy))
                            {
                                itemSprites[i].dead = true;
                                
                                // Caught by the skater: lightning fires two zaps left and right,
                                // rainfall boosts the skater for 15 seconds, a heart adds 1.5
                                // seconds, a pig is flagged paused for its bounce path, and a coin
                                // adds 10.
                                switch (objType)
                                {
                                    case 1:
                                    {
                                        int vx = 22860;
                                        
                                        for (int l = 0; l < 2; ++l)
                                        {
                                            ActorState ball;
                                            if ((ball = takeInactive(particles, 1)) != null)
                                            {
                                                ball.x = itemSprites[i].x;
                                                ball.y = itemSprites[i].y;
                                                ball.vx = vx;
                                                launchObject(ball, 1);
                                            }
                                            
                                            vx *= -1;
                                        }
                                        
                                        break;
                                    }
                                    
                                    case 3:
                                        setLabel("splash", itemSprites[i], itemSprites[i].primaryGfx.frameSet);
                                        boostUntil = GameScreen.currentTime() + 15000L;
                                        power = viewWidth * 158 / 100 << 16;
                                        break;
                                        
                                    case 4:
                                        addTime(1500);
                                        break;
                                        
                                    case 6:
                                        itemSprites[i].paused = true;
                                        break;
                                        
                                    case 7:
                                        score += 10;
                                        break;
                                }
                            }
                            
                            // An item the skater missed hits the first panel whose timer is below
                            // the last look index, and setting panel past the end stops the loop;
                            // there lightning costs 1.5 seconds and a pig 3 seconds.
                            if (!itemSprites[i].dead)
                            {
                                for (int panel = 0; panel < solarSprites.length; ++panel)
                                {
                                    if (solarSprites[panel].timer < solarAnimNames.length - 1)
                                    {
                                        boolean collide = rectsOverlap(
                                            itemSprites[i].x - (itemSprites[i].frameX << 16), itemSprites[i].y - (itemSprites[i].frameY << 16),
                                            itemSprites[i].dx, itemSprites[i].dy, 
                                            solarSprites[panel].x - (solarSprites[panel].frameX << 16), solarSprites[panel].y - (solarSprites[panel].frameY << 16),
                                            solarSprites[panel].dx, solarSprites[panel].dy);
                                        
                                        if (collide)
                                        {
                                            itemSprites[i].dead = true;
                                            switch (objType)
                                            {
                                                case 1:
                                                    addTime(-1500);
                                                    break;

                                                case 3:
                                                    setLabel("splash", itemSprites[i], itemSprites[i].primaryGfx.frameSet);
                                                    break;

                                                case 6:
                                                    addTime(-3000);
                                                    break;
                                            }
                                            panel = solarSprites.length;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else if (itemSprites[i].dead)
                {
                    switch (objType)
                    {
                        case 3:
                            if (itemSprites[i].primaryGfx.isFinished())
                                itemSprites[i].alive = false;
                            break;

                        case 6:
                            // paused marks a pig caught by the skater; an unpaused dead pig has
                            // landed on a panel.
                            if (itemSprites[i].paused)
                            {
                                if (itemSprites[i].primaryGfx.currentSequence().label.equals("pigfall") && itemSprites[i].vx == 0)
                                {
                                    // The bounce starts with vx 0, and endTime is reused as a step
                                    // counter.
                                    setLabel("pigbounce", itemSprites[i], itemSprites[i].primaryGfx.frameSet);
                                    itemSprites[i].vx = 0;
                                    itemSprites[i].endTime = itemSprites[i].vx;
                                    itemSprites[i].vy = -MathUtil.sqrt(65536 - MathUtil.mul(itemSprites[i].vx, itemSprites[i].vx)) << 8;
                                    itemSprites[i].speed = viewWidth * 50 / 100 << 16;
                                }
                                else if (itemSprites[i].y > solarSprites[0].y + (solarSprites[0].frameHeight - solarSprites[0].frameX << 16))
                                {
                                    if (!itemSprites[i].primaryGfx.currentSequence().label.equals("pigrun"))
                                    {
                                        setLabel("pigrun", itemSprites[i], itemSprites[i].primaryGfx.frameSet);
                                        itemSprites[i].vx = -65536;
                                        itemSprites[i].vy = 0;
                                        itemSprites[i].speed = viewWidth * 50 / 100 << 16;
                                    }
                                }
                                else
                                {
                                    // endTime grows by 34290 per frame; below 102870 the pig rises
                                    // and drifts left, then it falls while vx returns toward 0:
                                    // endTime 34290 and 68580 give vx -34290 and -68580, 102870
                                    // gives -34290, then vx reaches 0 and is capped there.
                                    itemSprites[i].endTime += 34290L;
                                    if (itemSprites[i].endTime < 102870L)
                                        itemSprites[i].vx -= 34290;
                                    else
                                    {
                                        itemSprites[i].vx += 34290;

                                        if (itemSprites[i].vx > 0)
                                        {
                                            itemSprites[i].vx = 0;
                                        }
                                    }
                                    if (itemSprites[i].endTime < 102870L)
                                        itemSprites[i].vy = -MathUtil.sqrt(65536 - MathUtil.mul(itemSprites[i].vx, itemSprites[i].vx)) << 8;
                                    else
                                    {
                                        itemSprites[i].vy = MathUtil.sqrt(65536 - MathUtil.mul(itemSprites[i].vx, itemSprites[i].vx)) << 8;
                                    }
                                }
                            }
                            else if (!itemSprites[i].primaryGfx.currentSequence().label.equals("pigrun"))
                            {
                                // An uncaught pig falls until its bottom passes the panel top,
                                // then runs left at half the view width.
                                if (itemSprites[i].y + (itemSprites[i].frameHeight - itemSprites[i].frameY << 16) > solarSprites[0].y)
                                {
                                    setLabel("pigrun", itemSprites[i], itemSprites[i].primaryGfx.frameSet);
                                    itemSprites[i].vx = -65536;
                                    itemSprites[i].vy = 0;
                                    itemSprites[i].speed = viewWidth * 50 / 100 << 16;
                                }
                                else
                                    itemSprites[i].vy = 65536;
                            }
                            
                            // A pig whose right edge has left the view on the left is removed.
                            if (itemSprites[i].x + itemSprites[i].dx < 0)
                                itemSprites[i].alive = false;
                            else
                            {
                                itemSprites[i].x += MathUtil.mul(MathUtil.mul(itemSprites[i].vx, itemSprites[i].speed), dt);
                                itemSprites[i].y += MathUtil.mul(MathUtil.mul(itemSprites[i].vy, itemSprites[i].speed), dt);
                            }
                            break;

                        default:
                            itemSprites[i].alive = false;
                            break;
                    }
                    // Dead items advance their animation a second time in the same update.
                    itemSprites[i].primaryGfx.advanceFrame(false);
                }
            }
        }
    }
    
    // adjusts the remaining time, clamped to 0..10000
    private void addTime(int ms)
    {
        if (ms < 0)
        {
            // Any penalty also triggers effect 2.
            applyEffect(2, null, null);
        }
        timer += ms;

        if (timer > 10000)
            timer = 10000;
        else
        {
            if (timer >= 0)
                return;
            timer = 0;
        }
    }
    
    /**
     * Puts an item of the given type into the hidden slot paired with obstacle slot; type 0 leaves
     * that slot empty.
     */
    private void placeItem(int slot, int type)
    {
        if (type != 0)
        {
            itemSprites[slot].flags = 0;
            itemSprites[slot].flags = writeBits(itemSprites[slot].flags, type, 255, 0);
            itemSprites[slot].timer = -1;
            itemSprites[slot].speed = 0;
            itemSprites[slot].vx = 0;
            itemSprites[slot].vy = 0;
            itemSprites[slot].dead = false;
            itemSprites[slot].alive = true;
            itemSprites[slot].visible = false;
            itemSprites[slot].solid = true;
            setLabel(itemAnimNames[type], itemSprites[slot], itemSprites[slot].primaryGfx.frameSet);
            // Hidden items sit at the obstacle's right edge, shifted by the item's frame origin.
            itemSprites[slot].x = obstacles[slot].x + obstacles[slot].dx - (itemSprites[slot].frameX << 16);
            itemSprites[slot].y = obstacles[slot].y + (itemSprites[slot].frameY << 16);
            // The pig item replaces its obstacle on screen: the obstacle goes non-solid, so
            // paintOverlay skips it, and the item, still solid, is drawn from the obstacle's
            // corner; pinata, rainbow and hard hat items go non-solid and stay undrawn until
            // released.
            if (type == 6)
            {
                obstacles[slot].solid = false;
                itemSprites[slot].x = obstacles[slot].x + (itemSprites[slot].frameX << 16);
                itemSprites[slot].y = obstacles[slot].y + (itemSprites[slot].frameY << 16);
            }
            else if (type > 4)
            {
                itemSprites[slot].solid = false;
            }
        }
        else
        {
            itemSprites[slot].alive = false;
        }
    }

    /**
     * Left edge of the alive obstacles in 16.16, or the view width when none is alive.
     */
    private int leftmostActive()
    {
        int left = viewWidth << 16;
        
        for (int i = 0; i < obstacles.length; i++)
            if (obstacles[i].alive && obstacles[i].x < left)
                left = obstacles[i].x;
        
        return left;
    }

    /**
     * Right edge (x plus width) of the alive obstacles, or 0 when none is alive.
     */
    private int rightmostActive()
    {
        int right;
        right = 0;

        for (int i = 0; i < obstacles.length; ++i)
            if (obstacles[i].alive && obstacles[i].x + obstacles[i].dx > right)
                right = obstacles[i].x + obstacles[i].dx;
        
        return right;
    }
    
    // moves the clouds sideways, turning around at the screen edges
    private void scrollWorld(int elapsedMs)
    {
        // 16.16 seconds, as in updateItems.
        int seconds = (elapsedMs << 16) / 1000;
        
        // Signed shift in 16.16 pixels for this frame.
        int shift = MathUtil.mul(scrollSpeed, seconds) * scrollDirection;
        
        int left = leftmostActive();
        int right = rightmostActive();

        // At an edge, the shift is recomputed from the group's distance to that edge and the
        // direction reverses; when the group already lies at or past that edge, the shift becomes
        // zero.
        l1:
        if (scrollDirection < 0)
        {
            if (left > 0)
            {
                if (left + shift < 0)
                {
                    shift -= left;
                    scrollDirection = 1;
                }
            }
            else
            {
                shift = 0;
                scrollDirection = 1;
            }
        }

        else if (scrollDirection > 0)
        {
            int clipped;
            if (right < viewWidth << 16)
            {
                // Still inside the right edge after the move, so the shift and direction are kept.
                if (right + shift <= viewWidth << 16)
                    break l1;
                clipped = shift - (right - (viewWidth << 16));
            }
            else
            {
                clipped = 0;
            }
            shift = clipped;
            scrollDirection = -1;
        }

        if (shift != 0)
        {
            for (int i = 0; i < obstacles.length; i++)
            {
                if (obstacles[i].alive) obstacles[i].x += shift;
                // Hidden items move with the clouds that carry them, while released items keep
                // their own path.
                if (!itemSprites[i].visible) itemSprites[i].x += shift;
            }
        }
    }
    
    /**
     * Counts alive particles that are not zaps (kind 1), which is the number of balls in play.
     */
    private static int countBalls(ActorState[] sprites)
    {
        int count;
        count = 0;

        for (int i = 0; i < sprites.length; i++)
        {
            int kind = maskShift(sprites[i].flags, 255, 0);

            if (sprites[i].alive && kind != 1)
            {
                count++;
            }
        }

        return count;
    }
    
    private static int distanceSquared(ActorState e1, ActorState e2)
    {
        int dx = e1.x + e1.frameX - (e2.x + e2.frameX);
        int dy = e1.y + e1.frameY - (e2.y + e2.frameY);
        // The offsets are 16.16 fixed point; the squares are summed in a long, and >>32 gives
        // whole pixels squared.
        return (int)(((long)dx * dx + (long)dy * dy) >> 32);
    }
    
    public final void onResume()
    {
    }
    
    public final void onBodyEvent(ActorState actor, boolean flag)
    {
    }
    
    public final void onCycleEnd()
    {
    }
}
