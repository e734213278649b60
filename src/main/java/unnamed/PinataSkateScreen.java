package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PinataSkateScreen extends Mover
{

    private static final String[] cloudAnimNames = { "cloud1", "cloud1exp", "cloud2", "cloud2exp", "cloud3", "cloud3exp" };
    
    private static final String[] itemAnimNames = { "", "lightning", "sun", "rainfall", "heart", "pinatafly", "pigfly", "rainbow", "hardhat" };
    
    private static final String[] solarAnimNames = { "solar4", "solar3", "solar2", "solar1" };
    
    private int scrollStartPercent = 20;
    
    private int hazardThresholdPercent = 50;
    
    private ActorState[] solarSprites;
    
    private ActorState[] pigSprites;
    
    public ResourceTable spriteSheet;
    
    private int ballCount;
    
    private int pigsPopped;
    
    private int activeTargetCount;
    
    private int remainingPercent;
    
    private int percentPerPinata;
    
    private int percentPerSolar;
    
    private int levelFrameCount;
    
    private int currentLevelIndex;
    
    private int[] objectCounts;
    
    private byte[][] frameData2;
    
    private int spawnEvent;
    
    private boolean levelEnding;
    
    private int scrollDirection;
    
    private int scrollSpeed;
    
    private boolean resetDone;

    public PinataSkateScreen()
    {
        super(null, 3, 0);
    }
    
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
        pigSprites = new ActorState[obstacles.length];
        for (; len < pigSprites.length; len++)
        {
            pigSprites[len] = new ActorState();
            pigSprites[len].primaryGfx = new AnimationPlayer(spriteSheet);
        }
        for (int len1 = 0; len1 < particles.length; len1++)
            particles[len1].primaryGfx = new AnimationPlayer(spriteSheet);
        setLabel("ball", particles[0], particles[0].primaryGfx.frameSet);
        solarSprites = new ActorState[4];
        int dist;
        // Panels are spaced evenly over the width in 16.16 fixed point. Example: width 240 with 4
        // panels gives 48 pixels, so x = 48, 96, 144, 192.
        int x = dist = viewWidth / (solarSprites.length + 1) << 16;
        for (int i = 0; i < solarSprites.length; i++)
        {
            solarSprites[i] = new ActorState();
            solarSprites[i].primaryGfx = new AnimationPlayer(spriteSheet);
            solarSprites[i].timer = 0;
            setLabel(solarAnimNames[solarSprites[i].timer], solarSprites[i], solarSprites[i].primaryGfx.frameSet);
            solarSprites[i].x = x;
            solarSprites[i].y = posY + (solarSprites[i].frameY << 16) + body.dy;
            x += dist;
        }
        currentLevelIndex = 0;
        spawnEvent = 0;
        levelEnding = false;
        scrollDirection = 1;
        // Scroll speed starts at 20% of the screen width per second, in 16.16 fixed point.
        scrollSpeed = viewWidth * scrollStartPercent / 100 << 16;
        // Time is counted in milliseconds, and updateBodies clamps it to 0..10000.
        timer = 10000;
        score = 0;
        pigsPopped = 0;
        boostUntil = GameScreen.currentTime();
        power = body.speed;
        setTargetCount(1);
        // endCycle needs the level index, obstacles, pig slots and panels created above; calling
        // it earlier would index null arrays.
        endCycle();
    }
    
    private void endCycle()
    {
        resetDone = false;
        for (int i = 0; i < obstacles.length; i++)
        {
            obstacles[i].alive = false;
            pigSprites[i].alive = false;
            pigSprites[i].solid = false;
            pigSprites[i].dead = false;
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
        levelEnding = false;
        spawnFrameObjects();
        // activeTargetCount counts live obstacles with sub-type below 7, so rainbows and hard hats
        // never hold a level open.
        activeTargetCount = countActive(obstacles, false);
    }
    
    // advance to the next level, wrapping to the first
    private void advanceFrame()
    {
        // The index wraps to 0 after the last level, so play loops through the levels forever.
        if (++currentLevelIndex >= levelFrameCount)
            currentLevelIndex = 0;
        scrollDirection = 1;
        scrollSpeed = viewWidth * scrollStartPercent / 100 << 16;
        endCycle();
    }
    
    // loading assets
    private void loadAssets()
    {
        frameIndex = 0;
        newBest = false;
        spriteSheet = new ResourceTable(GameScreen.instance);
        spriteSheet.loadBundleSimple("/asc.png", "/asc.dat", "/asc.ani");
        spriteSheet.onStateChange(spriteSheet.originX >> 1, spriteSheet.originY >> 1);
        layer = spriteSheet;
        load("/solar", "/solar", null);
        // Entry 0 of the level data is the header holding the skater start tile, so only entries
        // 1..frameTotal-1 are playable levels.
        levelFrameCount = frameTotal - 1;
        objectCounts = new int[levelFrameCount];
        frameData2 = new byte[levelFrameCount][];
        for (int i = 0; i < levelFrameCount; i++)
        {
            objectCounts[i] = tileMap.getAnimValue(i + 1);
            frameData2[i] = tileMap.getAnimFrames(i + 1);
        }
        if (tileMap.getAnimValue(0) > 0)
        {
            byte[] header = tileMap.getAnimFrames(0);
            // The header gives the skater's start tile; like the records, it is zero-based, hence
            // the +1.
            posX = ((header[0] & 255) + 1) * tileMap.tileWidth << 16;
            posY = ((header[2] & 255) + 1) * tileMap.tileHeight << 16;
        }
        body = new ActorState();
        body.speed = viewWidth * 90 / 100 << 16;
        body.primaryGfx = new AnimationPlayer(spriteSheet);
        setLabel("skate", body, spriteSheet);
        // The skater is lifted by its own height so its feet rest on the header row, and the
        // panels in onInit are placed relative to this posY.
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
        int count = 0;
        
        for (int j1 = 0; j1 < objectCounts[currentLevelIndex]; j1++)
        {
            int objType;
            // Type 28 is not a sprite but a level event; its byte 8 sets spawnEvent, and event 2
            // starts the sideways scroll at once.
            if ((objType = frameData2[currentLevelIndex][j1 * 12 + 7]) != 28)
            {
                int freeSlot;
                if ((freeSlot = findInactive(obstacles, 0)) > -1)
                {
                    // Level records are 12 bytes each; byte 0 is the tile column and byte 2 the
                    // tile row, both zero-based, so +1 then minus half a tile puts the point at
                    // the tile's centre. Example: column 3 with 16-pixel tiles gives 4*16-8 = 56.
                    int x = ((frameData2[currentLevelIndex][j1 * 12 + 0] & 255) + 1) * tileMap.tileWidth - (tileMap.tileWidth >> 1);
                    int y = ((frameData2[currentLevelIndex][j1 * 12 + 2] & 255) + 1) * tileMap.tileHeight - (tileMap.tileHeight >> 1);
                    
                    // Record types from 19 upward map to sub-types 0..8 by subtracting 19;
                    // sub-types above 4 index itemAnimNames, the rest are clouds.
                    placeSprite(obstacles[freeSlot], objType - 19, frameData2[currentLevelIndex][j1 * 12 + 8], x << 16, y << 16);
                    // spawnPig shares slot index freeSlot with the obstacle, so pigSprites[i] is
                    // always the item carried by obstacles[i]; both arrays must stay the same
                    // length.
                    spawnPig(freeSlot, objType - 19);
                    obstacles[freeSlot].alive = true;
                }
            }
            else
            {
                spawnEvent = frameData2[currentLevelIndex][j1 * 12 + 8];
                if (spawnEvent == 2)
                    levelEnding = true;
            }
        }

        if (countActive(obstacles, false) > 0)
        {
            // Integer division drops the remainder, so with 3 targets each is worth 33 and
            // remainingPercent stops at 1, not 0.
            percentPerPinata = 100 / countActive(obstacles, false);

            // 4 panels times 6 names gives 100/24 = 4 percent per solar step.
            percentPerSolar = 100 / (solarSprites.length * solarAnimNames.length);
        }
        else
        {
            percentPerPinata = 100;

            percentPerSolar = 100;
        }
    }
    
    // positions and initializes a cloud or item sprite
    private void placeSprite(ActorState sprite, int tmSize, int timer, int px, int py)
    {
        sprite.flags = 0;
        sprite.flags = writeBits(sprite.flags, tmSize, 255, 0);
        
        // The sprite's own slot index is cached in slotIndex so collisions can find the paired item
        // and particle without searching.
        sprite.slotIndex = indexOf(sprite, obstacles);
        sprite.timer = timer > 0 ? timer : -1;
        sprite.speed = 0;
        sprite.vx = 0;
        sprite.vy = 0;
        sprite.alive = false;
        sprite.solid = true;
        sprite.grounded = false;
        sprite.dead = false;
        sprite.endTime = -1L;
        
        if (tmSize > 4)
            setLabel(itemAnimNames[tmSize], sprite, sprite.primaryGfx.frameSet);
        else
            setLabel(cloudAnimNames[2 * (sprite.timer - 1)], sprite, sprite.primaryGfx.frameSet);
        
        sprite.x = px - (sprite.frameX << 16);
        sprite.y = py - (sprite.frameY << 16);
    }

    private void drawLayer(Graphics graphics, boolean g)
    {
        if (pigSprites != null)
            for (int i = 0; i < pigSprites.length; i++)
                if (pigSprites[i].alive && pigSprites[i].solid)
                    if ((g && pigSprites[i].visible) || (!g && !pigSprites[i].visible))
                        pigSprites[i].primaryGfx.drawAt(graphics, pigSprites[i].x >> 16, pigSprites[i].y >> 16);
    }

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
        
        drawLayer(graphics, false);
        body.primaryGfx.drawAt(graphics, (body.x >> 16) + body.frameX, (body.y >> 16) + body.frameY);
        if (activeTargetCount > 0 && ballCount == 0)
            layer.paintFrame(
                graphics,
                particles[0].primaryGfx.frameIndexAt(particles[0].primaryGfx.frameIndex), 
                (body.x + (body.dx >> 1) >> 16) + particles[0].frameX, 
                (body.y >> 16) - (particles[0].frameHeight - particles[0].frameY),
                false
            );
        
        drawLayer(graphics, true);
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
                
                int activeSolarCount = countActive(pigSprites, true);
                
                // On the last level the round is kept open even with no visible items left, so it
                // ends only when the targets are cleared.
                if (currentLevelIndex == levelFrameCount - 1 && activeSolarCount == 0)
                    activeSolarCount = 1;
                
                int freeBalls = countNonCoins(particles);
                
                // The ball was lost this frame: targets remain, the previous count was not 0 and
                // no ball or zap is in play, so 1000 ms are deducted.
                if (activeTargetCount > 0 && freeBalls == 0 && ballCount != 0)
                    updateBodies(-1000);
                
                ballCount = freeBalls;
                
                if (activeTargetCount <= 0 && activeSolarCount <= 0)
                {
                    // The first empty frame runs launchVolley once; the level changes only on a
                    // later frame after arrowsActive has gone false.
                    if (!resetDone)
                    {
                        resetDone = true;
                        launchVolley();
                    }
                    else if (!arrowsActive)
                    {
                        advanceFrame();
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
                        // Panels before the current one show the last name, the current one its
                        // partial frame, and later ones frame 0.
                        int n2 = (i < fullSolars) ? (solarAnimNames.length - 1) : ((i == fullSolars) ? partialFrame : 0);

                        setLabel(solarAnimNames[n2], solarSprites[i], solarSprites[i].primaryGfx.frameSet);
                    }
                    i = 0;
                    while (i < obstacles.length)
                    {
                        if (obstacles[i].alive)
                        {
                            if (obstacles[i].grounded)
                            {
                                // A grounded cloud is in its puff2 animation; it becomes hittable
                                // again once no further sequence is queued.
                                if (obstacles[i].primaryGfx.nextFrameData() == null)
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
                                int sprOffset;

                                if ((sprOffset = maskShift(obstacles[i].flags, 255, 0)) < 5)
                                {
                                    // Each frame a live cloud has a 25% chance of showing its
                                    // "exp" picture, which makes it flicker.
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

                    if (levelEnding)
                    {
                        scrollWorld(elapsedMs);
                    }
                    else if (spawnEvent == 1)
                    {
                        // Event 1 starts scrolling only after more than half of the target
                        // percentage has been cleared.
                        if (remainingPercent < hazardThresholdPercent)
                        {
                            levelEnding = true;
                        }
                    }

                    applyInput(elapsedMs);

                    for (i = 0; i < solarSprites.length; i++)
                    {
                        measureLabel(solarSprites[i], solarSprites[i].primaryGfx.frameSet);
                    }
                    
                    if (body.primaryGfx.currentFrameData() != null)
                    {
                        if (thrust != 0 && !body.primaryGfx.currentFrameData().label.equals("skatemove"))
                            setLabel("skatemove", body, spriteSheet);
                        else if (thrust == 0 && !body.primaryGfx.currentFrameData().label.equals("skate"))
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
                if (score > GameScreen.bestScores[GameScreen.selectedIndex2])
                    newBest = true;
                if (timer <= 0 && state != 4)
                {
                    timer = 0;
                    showResultText();
                }
                return;
            case 2:
                game.openMenu();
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
    
    private int countActive(ActorState[] list, boolean g)
    {
        int n = 0;
        
        int n2 = 0;
        
        for (int i = 0; i < list.length; i++)
        {
            int n4;
            // The type is read from obstacles[i] even when another list is passed, so the list
            // must be index-aligned with obstacles.
            if (list[i].alive && (!g || list[i].visible) && (n4 = maskShift(obstacles[i].flags, 255, 0)) < 7)
                n2++;
        }
        
        return n2;
    }
    
    public final boolean canMoveTo(ActorState sprite, int z, int n2)
    {
        if (tryBody(body, sprite, z, n2, false, true, thrust))
        {
            // Touching the skater resets the paired particle's points to 1 for the next hit.
            particles[sprite.slotIndex].deaths = 1;
            return true;
        }
        return false;
    }
    
    public final boolean canOccupy(ActorState event)
    {
        if (state == 1 && ballCount == 0 && activeTargetCount > 0)
        {
            // The ball is held at the middle of the skater's top edge until launched, matching
            // where paintOverlay draws it.
            event.x = body.x + (body.dx >> 1);
            event.y = body.y - (event.frameHeight - event.frameY << 16);
            launchObject(event, 0);
            // Only one held ball is launched per call; ballCount blocks further launches until all
            // balls are gone.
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
        
        sprite.slotIndex = indexOf(sprite, particles);
        sprite.flags = writeBits(sprite.flags, kind, 255, 0);
        
        if (kind == 0)
        {
            sprite.speed = viewWidth * 75 / 100;
            sprite.deaths = 1;
            setLabel("ball", sprite, sprite.primaryGfx.frameSet);
        }
        else if (kind == 1)
        {
            // The zap's vy is negative so it rises; 22860 is the horizontal part of a 16.16 unit
            // vector, and the sqrt gives its vertical part.
            sprite.score = 368;
            sprite.speed = viewWidth * 130 / 100;
            sprite.deaths = 0;
            sprite.alive = true;
            if (sprite.vx < 0)
                setLabel("zapleft", sprite, sprite.primaryGfx.frameSet);
            else
                setLabel("zapright", sprite, sprite.primaryGfx.frameSet);
            // The sqrt result is shifted by 8, which assumes MathUtil.sqrt returns a value with 8
            // fractional bits.
            sprite.vy = -MathUtil.sqrt(65536 - MathUtil.mul(22860, 22860)) << 8;
        }
        
        sprite.dx = 0;
        sprite.dy = 0;
    }
    
    public final int pickCollision(ActorState sprite, ActorState packet, ActorState sprite2, boolean g)
    {
        int n = indexOf(sprite2, obstacles);
        int objType = maskShift(sprite2.flags, 255, 0);
        // Marks the obstacle as just hit for one second.
        sprite2.startTime = GameScreen.currentTime() + 1000L;
        // A kind-0 collider is a ball; any other kind is a zap and is handled after this block.
        if (maskShift(sprite.flags, 255, 0) == 0)
        {
            // Timer 1 means the cloud is on its last hit and pops; higher timers shrink it by one
            // size instead.
            if (sprite2.timer == 1)
            {
                // Each popped target takes its share off remainingPercent, which drives the panels
                // and the scroll trigger.
                remainingPercent -= percentPerPinata;
                spawnPickup(pigSprites[n], n);
                if (objType < 5)
                {
                    if (objType == 2)
                        setLabel("puffstar", sprite2, sprite2.primaryGfx.frameSet);
                    else
                        setLabel("puff", sprite2, sprite2.primaryGfx.frameSet);
                    sprite2.primaryGfx.currentFrameData().endMode = 2;
                }
                else if (objType == 5)
                    setLabel("pinatapop", sprite2, sprite2.primaryGfx.frameSet);
                else if (objType == 6)
                {
                    ++pigsPopped;
                    if (pigsPopped == 5)
                        GameScreen.showMessageOnce(2);
                    obstacles[n].alive = false;
                    setLabel("pigpop", pigSprites[n], pigSprites[n].primaryGfx.frameSet);
                    pigSprites[n].primaryGfx.setNextSequenceByName("pigfall");
                    pigSprites[n].grounded = true;
                }
                obstacles[n].dead = true;
            }
            else if (objType < 5)
            {
                setLabel("puff2", sprite2, sprite2.primaryGfx.frameSet);
                obstacles[n].grounded = true;
                // The cloud drops one size: timer 3 queues cloud2 and timer 2 queues cloud1. The
                // timer itself is lowered by Mover.checkMove after this hit.
                sprite2.primaryGfx.setNextSequenceByName(cloudAnimNames[2 * (sprite2.timer - 1 - 1)]);
                if (objType == 1)
                {
                    ActorState takeInactive;
                    if ((takeInactive = takeInactive(pigSprites, 0)) != null)
                    {
                        takeInactive.copyFrom(pigSprites[n]);
                        spawnPickup(takeInactive, n);
                        setLabel(pigSprites[n].primaryGfx.currentFrameData().label, takeInactive, takeInactive.primaryGfx.frameSet);
                    }
                }
            }
            if (objType < 5)
            {
                applyEffect(1, null, null);
                // Points per hit come from the ball's particle, which canMoveTo resets to 1.
                score += particles[sprite.slotIndex].deaths;
                if (!dirty)
                {
                    if (score == startPhase)
                    {
                        GameScreen.showMessageOnce(1024);
                        startPhase = 0;
                    }
                }
                else if (startPhase != 0)
                    ++startPhase;
            }
            else if (objType == 7)
            {
                spawnPickup(pigSprites[n], n);
            }
            else if (objType == 8)
            {
                setLabel("hardhathit", obstacles[n], obstacles[n].primaryGfx.frameSet);
                obstacles[n].primaryGfx.resetTiming();
            }

            // A return of 1 means the ball hit; 2 means the zap hit, and zaps pop every target at
            // once except rainbows and hard hats.
            return 1;
        }
        if (objType != 8 && objType != 7)
        {
            sprite2.timer = 1;
            remainingPercent -= percentPerPinata;
            spawnPickup(pigSprites[n], n);
            setLabel("puff", sprite2, sprite2.primaryGfx.frameSet);
            sprite2.primaryGfx.currentFrameData().endMode = 2;
            obstacles[sprite2.slotIndex].dead = true;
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
    private void spawnPickup(ActorState sprite, int force)
    {
        if (sprite.alive && !sprite.visible)
        {
            ActorState takeInactive = sprite;
            int n3;
            // A rainbow keeps its hidden item and takes a fresh slot to drop a coin, so the
            // rainbow can pay out again.
            if ((n3 = maskShift(takeInactive.flags, 255, 0)) == 7)
            {
                takeInactive = takeInactive(pigSprites, 0);
                
                if (takeInactive != null)
                    setLabel("coin", takeInactive, takeInactive.primaryGfx.frameSet);
            }
            if (takeInactive != null)
            {
                takeInactive.alive = true;
                takeInactive.flags = writeBits(takeInactive.flags, n3, 255, 0);
                takeInactive.visible = true;
                takeInactive.solid = true;
                takeInactive.dead = false;
                takeInactive.paused = false;
                // Dropped items start at the obstacle's anchor point and fall, since vy is set to
                // 1, at 30% of the screen width per second.
                takeInactive.x = obstacles[force].x + (obstacles[force].frameX << 16);
                takeInactive.y = obstacles[force].y + (obstacles[force].frameY << 16);
                takeInactive.vy = 1;
                takeInactive.speed = viewWidth * 30 / 100 << 16;
            }
        }
    }
    
    private void applyInput(int elapsedMs)
    {
        // Convert milliseconds to 16.16 seconds. Example: 32 ms gives (32<<16)/1000 = 2097.
        int dt = (elapsedMs << 16) / 1000;
        
        for (int i = 0; i < pigSprites.length; i++)
        {
            int objType;
            objType = maskShift(pigSprites[i].flags, 255, 0);
            
            if (pigSprites[i].alive)
            {
                pigSprites[i].primaryGfx.advanceFrame(false);
                
                if (pigSprites[i].visible && !pigSprites[i].dead)
                {
                    if (!pigSprites[i].grounded)
                    {
                        pigSprites[i].x += MathUtil.mul(pigSprites[i].vx * pigSprites[i].speed, dt);
                        pigSprites[i].y += MathUtil.mul(pigSprites[i].vy * pigSprites[i].speed, dt);
                    }
                    else if (pigSprites[i].primaryGfx.nextFrameData() == null)
                    {
                        pigSprites[i].grounded = false;
                    }
                    
                    if ((pigSprites[i].y >> 16) > viewHeight)
                    {
                        pigSprites[i].alive = false;
                        pigSprites[i].solid = false;
                    }
                    else
                    {
                        // A pinata bursts as soon as its item is released and throws two balls,
                        // one to each side.
                        if (objType == 5)
                        {
                            pigSprites[i].alive = false;
                            pigSprites[i].visible = false;
                            
                            setLabel("pinatapop", obstacles[i], obstacles[i].primaryGfx.frameSet);
                            
                            obstacles[i].dead = true;
                            
                            int rat = 22860;
                            
                            for (int j = 0; j < 2; j++)
                            {
                                ActorState takeInactive;
                                if ((takeInactive = takeInactive(particles, 1)) != null)
                                {
                                    takeInactive.x = obstacles[i].x + (obstacles[i].dx >> 1);
                                    takeInactive.y = obstacles[i].y + (obstacles[i].dy >> 1);
                                    launchObject(takeInactive, 0);
                                    takeInactive.vx = rat;
                                    takeInactive.vy = MathUtil.sqrt(65536 - MathUtil.mul(22860, 22860)) << 8;
                                    takeInactive.alive = true;
                                }
                                
                                rat *= -1;
                            }
                        }
                        else
                        {
                            if (objType == 2)
                            {
                                pigSprites[i].dead = true;
                                
                                // A sun pops every live target within 60 pixels; 3600 is 60
                                // squared, matching distanceSquared, which returns whole pixels
                                // squared.
                                for (int k = 0; k < obstacles.length; k++)
                                {
                                    if (obstacles[k].alive && k != i && distanceSquared(pigSprites[i], obstacles[k]) < 3600)
                                    {
                                        setLabel("puff", obstacles[k], obstacles[k].primaryGfx.frameSet);
                                        obstacles[k].primaryGfx.currentFrameData().endMode = 2;
                                        obstacles[k].dead = true;
                                        pigSprites[k].alive = false;
                                    }
                                }
                            }
                            else if (rectsOverlap(pigSprites[i].x - (pigSprites[i].frameX << 16), pigSprites[i].y - (pigSprites[i].frameY << 16), pigSprites[i].dx, pigSprites[i].dy, body.x, body.y, body.dx, body.dy))
                            {
                                pigSprites[i].dead = true;
                                
                                switch (objType)
                                {
                                    case 1:
                                    {
                                        int rat = 22860;
                                        
                                        for (int l = 0; l < 2; ++l)
                                        {
                                            ActorState takeInactive;
                                            if ((takeInactive = takeInactive(particles, 1)) != null)
                                            {
                                                takeInactive.x = pigSprites[i].x;
                                                takeInactive.y = pigSprites[i].y;
                                                takeInactive.vx = rat;
                                                launchObject(takeInactive, 1);
                                            }
                                            
                                            rat *= -1;
                                        }
                                        
                                        break;
                                    }
                                    
                                    case 3:
                                        setLabel("splash", pigSprites[i], pigSprites[i].primaryGfx.frameSet);
                                        // Rain gives 15 s of extra skater speed at 158% of the
                                        // screen width per second.
                                        boostUntil = GameScreen.currentTime() + 15000L;
                                        power = viewWidth * 158 / 100 << 16;
                                        break;
                                        
                                    case 4:
                                        updateBodies(1500);
                                        break;
                                        
                                    case 6:
                                        pigSprites[i].paused = true;
                                        break;
                                        
                                    case 7:
                                        score += 10;
                                        break;
                                }
                            }
                            
                            if (!pigSprites[i].dead)
                            {
                                // An item that reaches a panel that is not yet full is used up
                                // there; lightning and pigs cost time, and the loop ends after the
                                // first hit panel.
                                for (int n2 = 0; n2 < solarSprites.length; ++n2)
                                {
                                    if (solarSprites[n2].timer < solarAnimNames.length - 1)
                                    {
                                        boolean collide = rectsOverlap(
                                            pigSprites[i].x - (pigSprites[i].frameX << 16), pigSprites[i].y - (pigSprites[i].frameY << 16),
                                            pigSprites[i].dx, pigSprites[i].dy, 
                                            solarSprites[n2].x - (solarSprites[n2].frameX << 16), solarSprites[n2].y - (solarSprites[n2].frameY << 16),
                                            solarSprites[n2].dx, solarSprites[n2].dy);
                                        
                                        if (collide)
                                        {
                                            pigSprites[i].dead = true;
                                            switch (objType)
                                            {
                                                case 1:
                                                    updateBodies(-1500);
                                                    break;

                                                case 3:
                                                    setLabel("splash", pigSprites[i], pigSprites[i].primaryGfx.frameSet);
                                                    break;

                                                case 6:
                                                    updateBodies(-3000);
                                                    break;
                                            }
                                            n2 = solarSprites.length;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else if (pigSprites[i].dead)
                {
                    switch (objType)
                    {
                        case 3:
                            if (pigSprites[i].primaryGfx.isFinished())
                                pigSprites[i].alive = false;
                            break;

                        case 6:
                            if (pigSprites[i].paused)
                            {
                                if (pigSprites[i].primaryGfx.currentFrameData().label.equals("pigfall") && pigSprites[i].vx == 0)
                                {
                                    setLabel("pigbounce", pigSprites[i], pigSprites[i].primaryGfx.frameSet);
                                    pigSprites[i].vx = 0;
                                    // endTime is reused here as a turning counter in the pig's
                                    // bounce arc, not as a clock time.
                                    pigSprites[i].endTime = pigSprites[i].vx;
                                    pigSprites[i].vy = -MathUtil.sqrt(65536 - MathUtil.mul(pigSprites[i].vx, pigSprites[i].vx)) << 8;
                                    pigSprites[i].speed = viewWidth * 50 / 100 << 16;
                                }
                                else if (pigSprites[i].y > solarSprites[0].y + (solarSprites[0].frameHeight - solarSprites[0].frameX << 16))
                                {
                                    if (!pigSprites[i].primaryGfx.currentFrameData().label.equals("pigrun"))
                                    {
                                        setLabel("pigrun", pigSprites[i], pigSprites[i].primaryGfx.frameSet);
                                        pigSprites[i].vx = -65536;
                                        pigSprites[i].vy = 0;
                                        pigSprites[i].speed = viewWidth * 50 / 100 << 16;
                                    }
                                }
                                else
                                {
                                    // Each step turns the bounce vector by 34290. Before 102870
                                    // (three steps) it leans left and rises; after that it swings
                                    // back and falls.
                                    pigSprites[i].endTime += 34290L;
                                    if (pigSprites[i].endTime < 102870L)
                                        pigSprites[i].vx -= 34290;
                                    else
                                    {
                                        pigSprites[i].vx += 34290;

                                        if (pigSprites[i].vx > 0)
                                        {
                                            pigSprites[i].vx = 0;
                                        }
                                    }
                                    if (pigSprites[i].endTime < 102870L)
                                        pigSprites[i].vy = -MathUtil.sqrt(65536 - MathUtil.mul(pigSprites[i].vx, pigSprites[i].vx)) << 8;
                                    else
                                    {
                                        pigSprites[i].vy = MathUtil.sqrt(65536 - MathUtil.mul(pigSprites[i].vx, pigSprites[i].vx)) << 8;
                                    }
                                }
                            }
                            else if (!pigSprites[i].primaryGfx.currentFrameData().label.equals("pigrun"))
                            {
                                if (pigSprites[i].y + (pigSprites[i].frameHeight - pigSprites[i].frameY << 16) > solarSprites[0].y)
                                {
                                    setLabel("pigrun", pigSprites[i], pigSprites[i].primaryGfx.frameSet);
                                    pigSprites[i].vx = -65536;
                                    pigSprites[i].vy = 0;
                                    pigSprites[i].speed = viewWidth * 50 / 100 << 16;
                                }
                                else
                                    pigSprites[i].vy = 65536;
                            }
                            
                            // A pig is removed once its right edge has left the left side of the
                            // screen.
                            if (pigSprites[i].x + pigSprites[i].dx < 0)
                                pigSprites[i].alive = false;
                            else
                            {
                                pigSprites[i].x += MathUtil.mul(MathUtil.mul(pigSprites[i].vx, pigSprites[i].speed), dt);
                                pigSprites[i].y += MathUtil.mul(MathUtil.mul(pigSprites[i].vy, pigSprites[i].speed), dt);
                            }
                            break;

                        default:
                            pigSprites[i].alive = false;
                            break;
                    }
                    pigSprites[i].primaryGfx.advanceFrame(false);
                }
            }
        }
    }
    
    // adjusts the remaining time, clamped to 0..10000
    private void updateBodies(int n)
    {
        if (n < 0)
        {
            applyEffect(2, null, null);
        }
        timer += n;

        // Time is capped at 10000 ms and never goes below 0.
        if (timer > 10000)
            timer = 10000;
        else
        {
            if (timer >= 0)
                return;
            timer = 0;
        }
    }
    
    private void spawnPig(int n, int n2)
    {
        if (n2 != 0)
        {
            pigSprites[n].flags = 0;
            pigSprites[n].flags = writeBits(pigSprites[n].flags, n2, 255, 0);
            pigSprites[n].timer = -1;
            pigSprites[n].speed = 0;
            pigSprites[n].vx = 0;
            pigSprites[n].vy = 0;
            pigSprites[n].dead = false;
            pigSprites[n].alive = true;
            pigSprites[n].visible = false;
            pigSprites[n].solid = true;
            setLabel(itemAnimNames[n2], pigSprites[n], pigSprites[n].primaryGfx.frameSet);
            // Items hang at the right edge of their cloud; a pig instead sits on its own obstacle,
            // which becomes non-solid so only the pig is drawn.
            pigSprites[n].x = obstacles[n].x + obstacles[n].dx - (pigSprites[n].frameX << 16);
            pigSprites[n].y = obstacles[n].y + (pigSprites[n].frameY << 16);
            if (n2 == 6)
            {
                obstacles[n].solid = false;
                pigSprites[n].x = obstacles[n].x + (pigSprites[n].frameX << 16);
                pigSprites[n].y = obstacles[n].y + (pigSprites[n].frameY << 16);
            }
            else if (n2 > 4)
            {
                // Items above 4 other than pigs are not drawn until spawnPickup makes them solid
                // again.
                pigSprites[n].solid = false;
            }
        }
        else
        {
            pigSprites[n].alive = false;
        }
    }

    private int leftmostActive()
    {
        int n = viewWidth << 16;
        
        for (int i = 0; i < obstacles.length; i++)
            if (obstacles[i].alive && obstacles[i].x < n)
                n = obstacles[i].x;
        
        return n;
    }

    private int rightmostActive()
    {
        int n;
        n = 0;

        for (int i = 0; i < obstacles.length; ++i)
            if (obstacles[i].alive && obstacles[i].x + obstacles[i].dx > n)
                n = obstacles[i].x + obstacles[i].dx;
        
        return n;
    }
    
    // moves the clouds sideways, turning around at the screen edges
    private void scrollWorld(int n)
    {
        // The sum is fixed point, and the movement step is the scroll speed times elapsed seconds,
        // signed by direction.
        int n2 = (n << 16) / 1000;
        
        int n3 = MathUtil.mul(scrollSpeed, n2) * scrollDirection;
        
        int leftmostActive = leftmostActive();
        int rightmostActive = rightmostActive();

        l1:
        if (scrollDirection < 0)
        {
            if (leftmostActive > 0)
            {
                // The step would push the leftmost cloud past 0, so it is shortened to stop
                // exactly at the edge and the direction turns.
                if (leftmostActive + n3 < 0)
                {
                    n3 -= leftmostActive;
                    scrollDirection = 1;
                }
            }
            else
            {
                n3 = 0;
                scrollDirection = 1;
            }
        }

        else if (scrollDirection > 0)
        {
            int n4;
            if (rightmostActive < viewWidth << 16)
            {
                if (rightmostActive + n3 <= viewWidth << 16)
                    break l1;
                // Shorten the step so the rightmost edge lands on the screen width, then turn
                // left.
                n4 = n3 - (rightmostActive - (viewWidth << 16));
            }
            else
            {
                n4 = 0;
            }
            n3 = n4;
            scrollDirection = -1;
        }

        if (n3 != 0)
        {
            for (int i = 0; i < obstacles.length; i++)
            {
                if (obstacles[i].alive) obstacles[i].x += n3;
                // Hidden items ride along with their cloud so they still drop from the right
                // place.
                if (!pigSprites[i].visible) pigSprites[i].x += n3;
            }
        }
    }
    
    private static int countNonCoins(ActorState[] sprites)
    {
        int n;
        n = 0;

        for (int i = 0; i < sprites.length; i++)
        {
            int maskShift = maskShift(sprites[i].flags, 255, 0);

            // Zaps (kind 1) do not count, so the balls thrown by a pinata keep the round going but
            // zaps do not.
            if (sprites[i].alive && maskShift != 1)
            {
                n++;
            }
        }

        return n;
    }
    
    private static int distanceSquared(ActorState e1, ActorState e2)
    {
        int n = e1.x + e1.frameX - (e2.x + e2.frameX);
        int n2 = e1.y + e1.frameY - (e2.y + e2.frameY);
        // The offsets are 16.16 fixed point; the squares are summed in a long, and >>32 gives
        // whole pixels squared.
        return (int)(((long)n * n + (long)n2 * n2) >> 32);
    }
    
    public final void onResume()
    {
    }
    
    public final void onBodyEvent(ActorState a1, boolean a2)
    {
    }
    
    public final void onCycleEnd()
    {
    }
}
