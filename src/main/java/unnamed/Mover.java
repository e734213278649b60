/*
 * Runs the per-frame loop for scenes where an emitter body fires pooled particles that fly, bounce
 * off screen walls and hit obstacle boxes. onUpdate ends a cycle on timeout or hit limit, then
 * reads input, moves obstacles and then particles (moveAll, steer, tracePath), calls the subclass
 * onAction and advances animations. Each particle move goes through tryMove and checkMove, which
 * test walls with intersectLines and boxes with tryBody and clipSegment. Those tests leave the hit
 * in the shared hitX, hitY and hitDistSq fields, which later steps read. Positions and velocities
 * are 16.16 fixed point, and featureFlags and limits[2] bits choose the behaviour. obstacles,
 * particles and limits must be set before the first onUpdate.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Mover extends ArrowBurstScene {

	/**
	 * posX and posY are the emitter point in 16.16, and heading is in 1/256 degree (heading / 256
	 * gives whole degrees). aimX and aimY are the aim vector that spawnAt copies into a new
	 * particle's velocity. power is the body speed used with thrust (plus or minus 65536) in drive
	 * and steer.
	 */
	public int posX, posY, separation, thrust, power, heading,
			aimX, aimY, segmentCount, speedPercent;
	/**
	 * particles is the emitted pool, and moveAll and findInactive read every entry without a null
	 * check. obstacles may hold null entries, which every loop here skips.
	 */
	public ActorState[] particles, obstacles;
	
	public ActorState body;
	public ResourceTable particleSheet, labelSheet;
	public AnimationPlayer label;
	
	/**
	 * With the step tables set, rotate walks stepIndex through fixed aim vectors instead of
	 * turning heading. limits[0] and limits[1] are percentages used by placeAtRatio, and limits[2]
	 * is a bitmask of enabled walls and bounce options. segmentPoints holds up to five x,y pairs
	 * in 16.16 written by tracePath.
	 */
	public int[] stepSinTable = null, stepCosTable = null, limits,
			segmentPoints = new int[10];
	public int stepIndex = 0;
	/**
	 * Bounds for isInside, in whole pixels; maxY is also the bottom edge that clampToBounds uses.
	 */
	public int minX = 0;
	public int minY = 0;
	public int maxX = viewWidth;
	public int maxY = viewHeight;
	/**
	 * turnRate is degrees per second: with turnRate 50 and dt 40 ms, rotate gets 50*256*40/1000 =
	 * 512, which is 2 degrees. A hitLimit of -1 turns the hit limit off.
	 */
	public int turnRate = 50, featureFlags, cycleCount, hitCount, hitLimit = -1;
	public int spawnCount = 0;
	public int killCount = 0;
	public int pickupCount = 0;
	public int bonusCount = 0;
	public int missCount = 0;
	/**
	 * hitX and hitY are the last intersection point in pixels, and hitDistSq is its squared pixel
	 * distance from the segment start. intersectLines and tryBody overwrite them, so they must be
	 * read right after the test that set them.
	 */
	public int pendingHits, hitX, hitY, hitDistSq, slowPickups; 
	public int hintScore, cycleState, animTimer, animFrame;
	public int tickRate, baseY; // set by the games, read nowhere
	// Effects already applied; kept apart from the scene's star-tier flags.
	private int appliedEffects;

	/**
	 * Times are in milliseconds from GameScreen.currentTime(). A value of -1 in timeoutAt,
	 * pathShownUntil, boostUntil or repeatInterval means unset.
	 */
	public long timeoutAt, nextRepeat, pathShownUntil, timeItemAt,
			nextSpawnAt, nextUfoAt = -1, stateStart, spreadShotUntil,
			repeatInterval, boostUntil, slowUntil, slowItemAt;
	public boolean pathShown, spreadShot, effectShown;

	/**
	 * A single reusable copy, so collide supports only one non-applying probe at a time.
	 */
	private ActorState scratchBody = new ActorState();
	public Sprite layer;

	public Mover(String title, int iconId, int levelId) {
		super(title, iconId, levelId);
		// With -1 there is no repeat delay, so every fire press spawns.
		repeatInterval = -1;
		slowPickups = 0;
	}

	/**
	 * Resets the worker and layout, sets a default power of 90% of the view width in 16.16
	 * (viewWidth 240 gives 216 << 16), then runs onInit. The timeout check comes after onInit, so
	 * the featureFlags that onInit sets decide whether a 45-second timeout starts.
	 */
	public final void onStart() {
		state = 0;
		game.primaryWorker.reset();
		game.primaryWorker.clear();
		game.layout(this, 7);
		game.setBarParams(10000, 0xF9F400, 0xF93400);
		thrust = 0;
		power = 90*viewWidth/100 << 16;
		onInit();
		timeoutAt = -1;
		if (featureFlags == 84808) {
			timeoutAt = GameScreen.currentTime() + 45000;
		}
		cycleState = 1;
		pathShownUntil = -1;
		startTime = GameScreen.currentTime();
		effectShown = false;
		hintScore = 1;
	}

	/**
	 * The pool has 1 slot when bit 0x400 is set and 20 otherwise. Only two exact featureFlags
	 * values give particles an animation player, and those need particleSheet set before this
	 * call.
	 */
	public final void initBodies() {
		particles = new ActorState[(featureFlags & 0x400) != 0 ? 1 : 20];
		for (int i = 0; i < particles.length; i++) {
			particles[i] = new ActorState();
			particles[i].speed = particleSpeed();
		}
		if (featureFlags == 84808 || featureFlags == 66370) {
			for (int i = 0; i < particles.length; i++) {
				particles[i].primaryGfx = new AnimationPlayer(particleSheet);
			}
		}
	}

	public final void onUpdate(int dt) {
		// A negative dt is clamped to 0 so nothing moves backwards after a clock jump.
		if (dt < 0) {
			dt = 0;
		}
		// Cleared every frame, so a true set by applyEffect lasts only until the next update.
		effectShown = false;
		long now = GameScreen.currentTime();
		// A cycle ends when the timeout passes or hitCount reaches hitLimit. endCycle sets
		// cycleState to 2, so this check stops until resume sets it back to 1.
		if (cycleState == 1) {
			boolean expired = timeoutAt != -1 && timeoutAt < now;
			boolean maxed = hitLimit != -1 && hitCount >= hitLimit;
			if (expired || maxed) {
				timeoutAt = -1;
				endCycle();
				hitCount = 0;
			}
		}
		// Input runs first so that a particle spawned this frame is moved in the same updateBodies
		// pass.
		applyInput(dt);
		updateBodies(dt);
		onAction(dt);
		for (int i = 0; i < obstacles.length; i++) {
			if (obstacles[i] != null) {
				if (obstacles[i].primaryGfx != null) {
					obstacles[i].primaryGfx.advanceFrame(false);
				}
				if (obstacles[i].secondaryGfx != null) {
					obstacles[i].secondaryGfx.advanceFrame(false);
				}
			}
		}
		for (int i = 0; i < particles.length; i++) {
			if (particles[i] != null && particles[i].primaryGfx != null) {
				particles[i].primaryGfx.advanceFrame(false);
			}
		}
		// The traced path stops being shown once its deadline passes, and the deadline goes back
		// to -1.
		if (pathShownUntil != -1 && pathShownUntil < GameScreen.currentTime()) {
			pathShown = false;
			pathShownUntil = -1;
		}
		if (slowPickups == 3) {
			GameScreen.showMessageOnce(0x20000);
		}
	}

	public final void onRender(Graphics graphics) {
		// Paint order sets layering: the scene, then the subclass extras and overlay, with the HUD
		// last on top.
		draw(graphics, 0, 0);
		paintExtras(graphics);
		paintOverlay(graphics);
		game.paintHud(graphics);
	}
	
	private void endCycle() {
		cycleState = 2;
        stateStart = GameScreen.currentTime();
        onCycleEnd();
        cycleCount++;
        // round is a counter inherited from the scene and advances together with cycleCount.
        round++;
	}

	/**
	 * Runs the subclass hook first, then reopens the cycle, and restarts the 45-second timeout
	 * only for the same featureFlags value that onStart checks.
	 */
	public final void resume() {
		onResume();
		cycleState = 1;
		if (featureFlags == 84808) {
			timeoutAt = GameScreen.currentTime() + 45000;
		}
	}

	/**
	 * Used when bit 0x20000 is off and acts only for one exact featureFlags value. It moves the
	 * body by thrust * power * dt / 1000 and clamps it inside the view. When a boost has expired,
	 * power is first restored from body.speed.
	 */
	public final void steer(int dt) {
		if (featureFlags == 1446672) {
			if (boostUntil != -1 && boostUntil < GameScreen.currentTime()) {
				boostUntil = -1;
				power = body.speed;
			}
			int delta = MathUtil.div(MathUtil.mul(MathUtil.mul(thrust, power), dt), 1000);
			body.x += delta;
			if (body.x < 0) {
				body.x = 0;
			} else if ((body.x >> 16) + body.frameWidth > viewWidth) {
				// Keeps the emitter body fully on screen: its right edge (x + frameWidth) must not pass
				// viewWidth.
				body.x = viewWidth - body.frameWidth << 16;
			}
			// posX follows the body, shifted by its frameX pixel offset converted to 16.16.
			posX = body.x + (body.frameX << 16);
		}
	}

	/**
	 * Called by applyInput on each held direction key. It stores thrust, moves the body the same
	 * way steer does, and keeps it inside the view.
	 */
	public final void drive(int dt, int newThrust) {
		if (featureFlags == 1446672 && boostUntil != -1 && boostUntil < GameScreen.currentTime()) {
			boostUntil = -1;
			power = body.speed;
		}
		thrust = newThrust;
		int delta = MathUtil.div(MathUtil.mul(MathUtil.mul(thrust, power), dt), 1000);
		// With bit 0x1000 the body pushes particles. tryBody tests each live particle's path
		// shifted back by delta, which is its motion relative to the moving body, against the
		// body's box. Any particle that is hit moves along with the body. apply is false so the
		// hit fields stay untouched, and thrust is passed as the bounce bias for reflect.
		if ((featureFlags & 0x1000) != 0) {
			for (int i = 0; i < particles.length; i++) {
				if (particles[i].alive && tryBody(body, particles[i],
						particles[i].x - delta, particles[i].y, false,
						true, thrust)) {
					particles[i].x += delta;
				}
			}
		}
		body.x += delta;
		if (body.x < 0) {
			body.x = 0;
		} else if ((body.x >> 16) + body.frameWidth > viewWidth) {
			body.x = viewWidth - body.frameWidth << 16;
		}
		posX = body.x + (body.frameX << 16);
	}

	/**
	 * With apply false, collision works on a copy of target so that a probe such as tracePath leaves
	 * the real obstacle unchanged.
	 */
	public final int collide(ActorState actor, ActorState previous, ActorState target, boolean apply) {
		// The scratch copy makes the subclass's pickCollision change a throwaway object instead of
		// the real target.
		if (!apply) {
			scratchBody.copyFrom(target);
			target = scratchBody;
		}
		return pickCollision(actor, previous, target, apply);
	}

	/**
	 * Bit 1 marks the obstacle as bouncing inside the walls, as read in updateBodies. For one
	 * featureFlags value it also sets bit 4, which allows off-screen removal, and a start time 1
	 * to 15 seconds ahead.
	 */
	public final void activate(ActorState actor) {
		actor.flags |= 1;
		if (featureFlags == 84808) {
			actor.flags |= 4;
			actor.startTime = GameScreen.currentTime() + MathUtil.random(1000, 15000);
		}
	}

	public void onBodyEvent(ActorState actor, boolean flag) {
		// Called from checkMove when a hit obstacle's timer reaches 0; subclasses can override it
		// to do more than add a point.
		score++;
	}

	/**
	 * When spreadShot is on, adds up to two extra particles at 30 degrees either side of heading.
	 * For heading 270 << 8 they fly at 300 and 240 degrees. A slot is used only if canOccupy
	 * accepts it, and the angles come from heading even when the step tables drive the aim.
	 */
	public final void emitSpread() {
		ActorState spawned;
		if (spreadShot) {
			for (int i = 0; i < 2; i++) {
				if ((spawned = takeInactive(particles, 0)) != null
						&& canOccupy(spawned)) {
					spawned.alive = true;
					spawned.x = posX;
					spawned.y = posY;
					int spread = 30;
					if (i == 1) {
						spread = -30;
					}
					int angle = heading / 256 + spread;
					spawned.vx = MathUtil.cos(angle * 256 / 360);
					spawned.vy = MathUtil.sin(angle * 256 / 360);
				}
			}
		}
	}

	/**
	 * Returns 80% of the view width for every flag value, so viewWidth 240 gives 192.
	 */
	public final int particleSpeed() {
		if (featureFlags == 626209 || featureFlags == 66370 || featureFlags == 84808 || featureFlags == 1446672) {
		}
		return viewWidth * 80 / 100;
	}

	/**
	 * Normalises (dx, dy) to a 16.16 vector of length one. For (3, 4), len is 5, so vx = 39321 and
	 * vy = 52428. A zero vector leaves the velocity unchanged.
	 */
	public static void setVelocity(ActorState actor, int dx, int dy) {
		int len;
		if ((len = MathUtil.sqrt(MathUtil.abs(dx * dx + dy * dy))) != 0) {
			actor.vx = dx * 65536 / len;
			actor.vy = dy * 65536 / len;
		}
	}

	/**
	 * The result is negative when the centres are closer than radius pixels. With dx 3, dy 4 and
	 * radius 6 it is 25 - 36 = -11.
	 */
	public static int overlapScore(ActorState a1, ActorState a2, int radius) {
		int dx = a1.x - a2.x >> 16;
		int dy = a1.y - a2.y >> 16;
		return dx * dx + dy * dy - radius * radius;
	}

	/**
	 * With viewWidth 240 and limits[0] 50, posX becomes 120 << 16. It also resets the obstacle
	 * speed scale to 100%.
	 */
	public final void placeAtRatio() {
		posX = viewWidth * limits[0] / 100 << 16;
		posY = viewHeight * limits[1] / 100 << 16;
		speedPercent = 100;
	}
	
	private void applyInput(int dt) {
		// Fire is a press on either of two key codes. With repeatInterval set, presses before
		// nextRepeat are ignored.
		if ((GameScreen.isKeyPressed(14) || GameScreen.isKeyPressed(5))
				&& (repeatInterval == -1 || nextRepeat < GameScreen.currentTime())) {
			if (featureFlags == 66370) {
			}
			spawnAt();
			if (repeatInterval != -1) {
				nextRepeat = GameScreen.currentTime() + repeatInterval;
			}
		}
		// With bit 0x20000, thrust is cleared each frame so the body stops when no key is held.
		// Holding both keys calls drive twice, and the second call wins the thrust value.
		if ((featureFlags & 0x20000) != 0) {
			thrust = 0;
			if (GameScreen.isKeyHeld(17) || GameScreen.isKeyHeld(4)) {
				drive(dt, -65536);
			}
			if (GameScreen.isKeyHeld(18) || GameScreen.isKeyHeld(6)) {
				drive(dt, 65536);
			}
		}
		// With bit 0x10000 the aim turns. If bit 0x20 is also set it turns once per press,
		// otherwise every frame a key is held. The return stops the held-key check from adding a
		// second turn.
		if ((featureFlags & 0x10000) != 0) {
			if ((featureFlags & 0x20) != 0) {
				if (GameScreen.isKeyPressed(17) || GameScreen.isKeyPressed(4)) {
					rotate(-(turnRate*256)*dt/1000);
				}
				if (GameScreen.isKeyPressed(18) || GameScreen.isKeyPressed(6)) {
					rotate(turnRate*256*dt/1000);
				}
				return;
			}
			if (GameScreen.isKeyHeld(17) || GameScreen.isKeyHeld(4)) {
				rotate(-(turnRate*256)*dt/1000);
			}
			if (GameScreen.isKeyHeld(18) || GameScreen.isKeyHeld(6)) {
				rotate(turnRate*256*dt/1000);
			}
		}
	}

	/**
	 * Reuses the first dead particle and clears its flags and lastHitIndex so no old collision
	 * memory carries over. The particle goes live with the current aim only if canOccupy accepts
	 * it. emitSpread runs even when the pool is full.
	 */
	public final void spawnAt() {
		ActorState actor;
		if ((actor = takeInactive(particles, 0)) != null) {
			actor.x = posX;
			actor.y = posY;
			actor.flags = 0;
			actor.lastHitIndex = -1;
			if(canOccupy(actor)){
				actor.alive = true;
				actor.vx = aimX;
				actor.vy = aimY;
			}
		}
		emitSpread();
	}

	/**
	 * In step mode only the sign of angle matters: negative moves stepIndex up and positive moves
	 * it down, clamped to the table ends. An angle of 0 just reloads the aim vector.
	 */
	public final void rotate(int angle) {
		if (stepSinTable != null) {
			if (angle < 0) {
				stepIndex++;
				if (stepIndex >= stepSinTable.length) {
					stepIndex = stepSinTable.length - 1;
				}
			} else if (angle > 0) {
				stepIndex--;
				if (stepIndex < 0) {
					stepIndex = 0;
				}
			}
			aimX = stepSinTable[stepIndex];
			aimY = stepCosTable[stepIndex];
		}
		else {
			heading += angle;
            // Bit 0x40 limits heading to 200..340 degrees, stored in 1/256 degree.
            if ((featureFlags & 0x40) != 0) {
                if (heading > 340 << 8) {
                    heading = 340 << 8;
                } else if (heading < 200 << 8) {
                    heading = 200 << 8;
                }
            }

			// aimX takes the cosine (x) and aimY the sine (y).
			aimX = MathUtil.cos(heading / 256 * 256 / 360);
			aimY = MathUtil.sin(heading / 256 * 256 / 360);
		}
	}

	private void updateBodies(int dt) {
		// The obstacle speed scale goes back to full once the slow period has passed.
		if (slowUntil < GameScreen.currentTime()) {
			speedPercent = 100;
		}
		for (int i = 0; i < obstacles.length; i++) {
			// Obstacles move while alive, or always when bit 0x40000 is set. With speed 100,
			// speedPercent 50 and dt 40, scaled is 50 and the move is vx * 2000 / 1000. A vx of
			// 65536 therefore moves 2 pixels.
			if (obstacles[i] != null
					&& (obstacles[i].alive || (featureFlags & 0x40000) != 0)) {
				if (obstacles[i].speed != 0) {
					int scaled = obstacles[i].speed * speedPercent / 100;
					obstacles[i].x += obstacles[i].vx * (scaled * dt)
							/ 1000;
					obstacles[i].y += obstacles[i].vy * (scaled * dt)
							/ 1000;
				}
				// With bit 0x4000, obstacles with flag 1 bounce inside the enabled walls.
				// Obstacles with flag 2 are entering: once clampToBounds finds no edge exceeded,
				// flag 2 is cleared and activate makes the obstacle a bouncing one.
				if ((featureFlags & 0x4000) != 0) {
					if ((obstacles[i].flags & 1) != 0) {
						clampToBounds(obstacles[i], true);
					} else if ((obstacles[i].flags & 2) != 0
							&& !clampToBounds(obstacles[i], false)) {
						obstacles[i].flags ^= 2;
						activate(obstacles[i]);
					}
				}
				// Flag 4 obstacles die once they are fully below the view. They also die when
				// invisible and fully above the top, or when off the left or right edge.
				if ((obstacles[i].flags & 4) != 0) {
					if ((obstacles[i].y >> 16) - obstacles[i].frameY > viewHeight) {
						obstacles[i].alive = false;
					}
					if (!obstacles[i].visible
							&& (obstacles[i].y >> 16) - obstacles[i].frameY
									+ obstacles[i].frameHeight < 0
							|| (obstacles[i].x >> 16) - obstacles[i].frameX
									+ obstacles[i].frameWidth < 0
							|| (obstacles[i].x >> 16) - obstacles[i].frameX > viewWidth) {
						obstacles[i].alive = false;
					}
				}
			}
		}
		// Particles move after obstacles, so their collision tests see this frame's obstacle
		// positions.
		moveAll(particles, dt, true);
		if ((featureFlags & 0x20000) == 0) {
			steer(dt);
		}
		if ((featureFlags & 0x800) != 0) {
			tracePath();
		}
	}

	/**
	 * The product is done in long so that vx * speed * dt cannot overflow int. With vx 65536,
	 * speed 192 and dt 50, the move is 65536 * 9600 / 1000 = 629145, about 9.6 pixels.
	 */
	public final void moveAll(ActorState[] actors, int dt, boolean apply) {
		for (int i = 0; i < actors.length; i++) {
			if (actors[i].alive) {
				// With bit 0x200, an out-of-bounds actor is marked dead but still takes this
				// frame's move.
				if ((featureFlags & 0x200) != 0
						&& !isInsideBounds(actors[i])) {
					actors[i].alive = false;
				}
				int nx = (int) (actors[i].x + (long) actors[i].vx
						* (actors[i].speed * dt) / 1000L);
				int ny = (int) (actors[i].y + (long) actors[i].vy
						* (actors[i].speed * dt) / 1000L);
				// tryMove runs only when canMoveTo returns false, so the actor is not moved here
				// when it returns true. Actors with flag 8, and every call with apply false, move
				// straight to the new point with no collision.
				if (apply && (actors[i].flags & 8) == 0) {
					if (!canMoveTo(actors[i], nx, ny)) {
						tryMove(actors[i], nx, ny, true, false, true);
					}
				} else {
					actors[i].x = nx;
					actors[i].y = ny;
				}
			}
		}
	}

	/**
	 * The shift binds after the addition, so the upper limits are (viewWidth + 2) << 16 and
	 * (viewHeight + 2) << 16.
	 */
	public final boolean isInsideBounds(ActorState actor) {
		if (actor.x < -2 || actor.x > viewWidth + 2 << 16
				|| actor.y < -2 || actor.y > viewHeight + 2 << 16) {
			return false;
		}
		return true;
	}

	/**
	 * Casts a probe from the emitter along the aim, reach pixels long (view width plus height), so
	 * an unhit ray leaves the screen. Each hit from tryMove in slide mode adds a point and
	 * continues from it with the reflected velocity. A miss adds the far point and stops. At most
	 * five points (four segments) are stored, which fills segmentPoints.
	 */
	public final void tracePath() {
		int reach = viewWidth + viewHeight;
		ActorState probe = new ActorState();
		segmentPoints[0] = probe.x = posX;
		segmentPoints[1] = probe.y = posY;
		probe.vx = aimX;
		probe.vy = aimY;
		segmentCount = 1;
		probe.lastHitIndex = -1;
		while (segmentCount < 5) {
			int nx = probe.x + probe.vx * reach;
			int ny = probe.y + probe.vy * reach;
			// apply is false, so obstacles are not changed; bodies are checked only with bit
			// 0x8000.
			if (tryMove(probe, nx, ny, false, true,
					(featureFlags & 0x8000) != 0)) {
				probe.x = segmentPoints[(segmentCount << 1) + 0] = hitX << 16;
				probe.y = segmentPoints[(segmentCount << 1) + 1] = hitY << 16;
				segmentCount++;
			} else {
				probe.x = segmentPoints[(segmentCount << 1) + 0] = nx;
				probe.y = segmentPoints[(segmentCount << 1) + 1] = ny;
				segmentCount++;
				return;
			}
		}
	}

	/**
	 * segmentCount 3 gives last 4, so segments 0-1 and 1-2 are drawn, each as a 5-pixel gradient
	 * line.
	 */
	public final void drawPath(Graphics graphics) {
		int last = segmentCount - 1 << 1;
		for (int i = 0; i < last; i += 2) {
			drawGradientLine(graphics, segmentPoints[i] >> 16,
					segmentPoints[i + 1] >> 16,
					segmentPoints[i + 2] >> 16,
					segmentPoints[i + 3] >> 16, 5,
					0xffff, 0x1886af);
		}
	}

	public final void drawDirectionMarkers(Graphics graphics, boolean flag) {
		if ((featureFlags & 0x800) != 0 && flag) {
			drawPath(graphics);
		}
		int degrees = heading / 256;
		int half = viewHeight >> 1;
		int sideX = MathUtil.cos((degrees + 90) * 256 / 360);
		int sideY = MathUtil.sin((degrees + 90) * 256 / 360);
		drawRing(graphics, (posX >> 16) + (sideX * 5 >> 16),
				(posY >> 16) + (sideY * 5 >> 16), half);
		drawRing(graphics, (posX >> 16) - (sideX * 5 >> 16),
				(posY >> 16) - (sideY * 5 >> 16), half);
	}

	/**
	 * Places 1-pixel dots along the aim vector at every 20% of radius, starting at animFrame
	 * percent. With animFrame 5, dots sit at 5, 25, 45, 65 and 85% with colours blended by the
	 * same percent. animFrame steps every 50 ms through 0..19, so the dots crawl outward.
	 */
	public final void drawRing(Graphics graphics, int x, int y, int radius) {
		for (int percent = animFrame; percent <= 100; percent += 20) {
			graphics.setColor(MathUtil.blend(0xffff, 0x300d5e, percent));
            graphics.drawRect(
					x + (aimX * (radius * percent / 100) >> 16),
					y + (aimY * (radius * percent / 100) >> 16), 1, 1);
		}
		animTimer = (int) (animTimer + GameScreen.getElapsed());
		if (animTimer >= 50) {
			animFrame++;
			animFrame %= 20;
			animTimer = 0;
		}
	}

	/**
	 * Draws a pair of lines at each offset from width / 2 down to 0, blended from c2 at the edge
	 * to c1 at the centre. Width 5 gives offsets 2, 1, 0 at 100%, 50% and 0%. width must be at
	 * least 2, because width / 2 is a divisor.
	 */
	public static void drawGradientLine(Graphics graphics, int x1, int y1,
			int x2, int y2, int width, int c1, int c2) {
		for (int off = width / 2; off >= 0; off--) {
			graphics.setColor(MathUtil.blend(c1, c2, 100 * off
							/ (width / 2)));
			graphics.drawLine(x1 + off, y1, x2 + off, y2);
			graphics.drawLine(x1 - off, y1, x2 - off, y2);
		}
	}

	public static void drawLine(Graphics graphics, int x1, int y1, int x2,
			int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}
	
	/**
	 * Tries the move once. If nothing is hit and the actor has a size, it repeats the test with a
	 * probe shifted to the far corner (dx, dy), then to (dx, 0), then to (0, dy). This lets the
	 * box's other corners catch walls and bodies. On a corner hit the offset is removed again and
	 * the velocity, alive and timer are copied back. Returns true if any attempt hit.
	 */
	private boolean tryMove(ActorState actor, int targetX, int targetY, boolean apply,
			boolean slide, boolean checkBodies) {
		int ox = actor.x;
		int oy = actor.y;
		boolean moved;
		if (!(moved = checkMove(actor, targetX, targetY, apply, slide,
				checkBodies))
				&& (actor.dx != 0 || actor.dy != 0)) {
			ActorState probe;
			(probe = new ActorState(actor)).x = ox + actor.dx;
			probe.y = oy + actor.dy;
			if (checkMove(probe, targetX + actor.dx, targetY
					+ actor.dy, apply, slide, checkBodies)) {
				actor.x = probe.x - probe.dx;
				actor.y = probe.y - probe.dy;
				actor.vx = probe.vx;
				actor.vy = probe.vy;
				actor.alive = probe.alive;
				actor.timer = probe.timer;
				moved = true;
			} else {
				probe.x = ox + actor.dx;
				probe.y = oy;
				if (checkMove(probe, targetX + actor.dx, targetY
						+ actor.dy, apply, slide, checkBodies)) {
					actor.x = probe.x - probe.dx;
					actor.y = probe.y;
					actor.vx = probe.vx;
					actor.vy = probe.vy;
					actor.alive = probe.alive;
					actor.timer = probe.timer;
					moved = true;
				} else {
					probe.x = ox;
					probe.y = oy + actor.dy;
					if (checkMove(probe, targetX + actor.dx,
							targetY + actor.dy, apply,
							slide, checkBodies)) {
						actor.x = probe.x;
						actor.y = probe.y - probe.dy;
						actor.vx = probe.vx;
						actor.vy = probe.vy;
						actor.alive = probe.alive;
						actor.timer = probe.timer;
						moved = true;
					}
				}
			}
		}
		return moved;
	}

	private boolean checkMove(ActorState actor, int targetX, int targetY, boolean apply,
			boolean slide, boolean checkBodies) {
		// Snapshot of the actor before any change; it becomes the previous state for collide and
		// the source of the bounced velocities.
		ActorState probe = new ActorState(actor);
		int bestDistSq = -1;
		int hitXc = 0;
		int hitYc = 0;
		
		int hitFlag = 0;
		int wallHit = 0;
		
		int moveOn = 1;
		
		ActorState bodyHit = null;
		int bodyHitIdx = -1;
		
		int wallBounce;
		// Walls are tested only with bit 0x100 and only when the target leaves the isInside
		// region.
		if ((wallBounce = (featureFlags & 0x100) != 0 ? 1 : 0) != 0
				&& !isInside(targetX, targetY)) {
			int maxXp = viewWidth << 16;
			int maxYp = viewHeight << 16;
			int newVx = probe.vx;
			int newVy = probe.vy;
			// Each wall is active when its limits[2] bit and the actor's own flag differ. The
			// right wall uses bit 2 and flag 16, so a set scene bit is cancelled by a set actor
			// flag.
			if (targetX >= maxXp
					&& (((limits[2] & 2) != 0 && (actor.flags & 16) == 0) || ((limits[2] & 2) == 0 && (actor.flags & 16) != 0))) {
				linesIntersect(actor.x, actor.y, targetX, targetY,
						maxXp, 0, maxXp, maxYp);
				hitXc = hitX;
				hitYc = hitY;
				bestDistSq = hitDistSq;
				newVx = -probe.vx;
				wallHit = 1;
			}
			// Without slide, only the first wall hit counts. In slide mode every crossed wall is
			// tested and the nearest one by hitDistSq sets the hit point and velocity.
			if ((wallHit == 0 || slide)
					&& targetX < 0
					&& (((limits[2] & 1) != 0 && (actor.flags & 32) == 0) || ((limits[2] & 1) == 0 && (actor.flags & 32) != 0))) {
				linesIntersect(actor.x, actor.y, targetX, targetY, 0, 0, 0,
						maxYp);
				if (bestDistSq == -1 || bestDistSq > hitDistSq) {
					hitXc = hitX;
					hitYc = hitY;
					bestDistSq = hitDistSq;
					newVx = -probe.vx;
				}
				wallHit = 1;
			}
			if ((wallHit == 0 || slide)
					&& targetY < 0
					&& (((limits[2] & 4) != 0 && (actor.flags & 64) == 0) || ((limits[2] & 4) == 0 && (actor.flags & 64) != 0))) {
				linesIntersect(actor.x, actor.y, targetX, targetY, 0, 0,
						maxXp, 0);
				if (bestDistSq == -1 || bestDistSq > hitDistSq) {
					hitXc = hitX;
					hitYc = hitY;
					bestDistSq = hitDistSq;
					newVx = probe.vx;
					newVy = -probe.vy;
				}
				wallHit = 1;
			}
			if ((wallHit == 0 || slide)
					&& targetY > maxYp
					&& (((limits[2] & 8) != 0 && (actor.flags & 128) == 0) || ((limits[2] & 8) == 0 && (actor.flags & 128) != 0))) {
				linesIntersect(actor.x, actor.y, targetX, targetY, 0,
						maxYp, maxXp, maxYp);
				if (bestDistSq == -1 || bestDistSq > hitDistSq) {
					hitXc = hitX;
					hitYc = hitY;
					bestDistSq = hitDistSq;
					newVx = probe.vx;
					newVy = -probe.vy;
				}
				wallHit = 1;
			}
			if (wallHit != 0) {
				actor.vx = newVx;
				actor.vy = newVy;
				// In slide mode the actor is not moved; only its velocity and the hit point
				// change.
				if (!slide) {
					actor.x = hitXc << 16;
					actor.y = hitYc << 16;
				}
				// With bit 0x100000, a component below 11430 in size (about 0.17 in 16.16) is
				// pushed 1143 away from zero. The other component is then recomputed from the
				// unit-length relation, keeping its sign, so bounces never run almost flat along a
				// wall.
				if ((featureFlags & 0x100000) != 0) {
					int negX = actor.vx < 0 ? 1 : 0;
					int negY = actor.vy < 0 ? 1 : 0;
					if (actor.vy < 0 && actor.vy > -11430) {
						actor.vy -= 1143;
						actor.vx = MathUtil.sqrt(65536 - MathUtil.mul(actor.vy, actor.vy)) << 8;
						if (negX != 0) {
							actor.vx *= -1;
						}
					} else if (actor.vy >= 0 && actor.vy < 11430) {
						actor.vy += 1143;
						actor.vx = MathUtil.sqrt(65536 - MathUtil.mul(actor.vy, actor.vy)) << 8;
						if (negX != 0) {
							actor.vx *= -1;
						}
					}
					if (actor.vx < 0 && actor.vx > -11430) {
						actor.vx -= 1143;
						actor.vy = MathUtil.sqrt(65536 - MathUtil.mul(actor.vx, actor.vx)) << 8;
						if (negY != 0) {
							actor.vy *= -1;
						}
					} else if (actor.vx >= 0 && actor.vx < 11430) {
						actor.vx += 1143;
						actor.vy = MathUtil.sqrt(65536 - MathUtil.mul(actor.vx, actor.vx)) << 8;
						if (negY != 0) {
							actor.vy *= -1;
						}
					}
				}
			}
			// A wall hit stops the actor from jumping to the target below.
			moveOn = wallHit == 0 ? 1 : 0;
		}
		if (checkBodies) {
			boolean anyBody = false;
			for (int idx = 0; idx < obstacles.length; idx++) {
				if (obstacles[idx] != null
						&& obstacles[idx].alive
						&& !obstacles[idx].grounded && !obstacles[idx].dead
						&& tryBody(obstacles[idx], actor,
								targetX, targetY, true, !slide, 0)) {
					if (!slide) {
						bodyHitIdx = idx;
						break;
					}
					// In slide mode the nearest body hit wins, as with the walls above.
					if (bestDistSq == -1 || bestDistSq > hitDistSq) {
						anyBody = true;
						bodyHitIdx = idx;
						hitXc = hitX;
						hitYc = hitY;
						bestDistSq = hitDistSq;
					}
				}
			}
			// Later tryBody calls overwrote hitX and hitY, so the nearest hit is put back.
			if (anyBody) {
				hitX = hitXc;
				hitY = hitYc;
			}
			if (anyBody && slide
					&& (limits[2] & 0x100) != 0
					&& (actor.flags & 0x100) == 0) {
				reflect(actor, obstacles[bodyHitIdx].x >> 16,
						obstacles[bodyHitIdx].y >> 16,
						obstacles[bodyHitIdx].dx >> 16,
						obstacles[bodyHitIdx].dy >> 16, hitX, hitY, 0);
			}
		}
		// actor.lastHitIndex holds the index of the body last collided with. Skipping that index stops an
		// actor that is resting against a body from colliding with it on every frame.
		if (bodyHitIdx != -1 && actor.lastHitIndex != bodyHitIdx) {
			actor.x = hitX << 16;
			actor.y = hitY << 16;
			int collided;
			// The collide result is read as bits: 2 lets the actor go on to the target, 4
			// remembers the body in lastHitIndex, and 1 counts as a hit.
			moveOn = ((collided = collide(actor, probe,
					obstacles[bodyHitIdx], apply)) & 2) != 0 ? 1
					: 0;
			if ((collided & 4) != 0) {
				actor.lastHitIndex = bodyHitIdx;
			}
			if ((collided & 1) != 0) {
				hitFlag = 1;
				bodyHit = obstacles[bodyHitIdx];
				// With bit 0x80 the bounce is chosen by position. Within 2 pixels (131072) of the
				// box's left or right side, vx flips. Otherwise, near the top or bottom side, vy
				// flips.
				if ((featureFlags & 0x80) != 0) {
					actor.lastHitIndex = bodyHitIdx;
					int bounceRange = 131072;
					if (!isBetween(actor.x,
							obstacles[bodyHitIdx].x, bounceRange)
							&& !isBetween(
									actor.x,
									obstacles[bodyHitIdx].x
											+ obstacles[bodyHitIdx].dx,
									bounceRange)) {
						if (isBetween(actor.y,
								obstacles[bodyHitIdx].y, bounceRange)
								|| isBetween(
										actor.y,
										obstacles[bodyHitIdx].y
												+ obstacles[bodyHitIdx].dy,
										bounceRange)) {
							actor.vx = probe.vx;
							actor.vy = -1 * probe.vy;
						}
					} else {
						actor.vx = -1 * probe.vx;
						actor.vy = probe.vy;
					}
				}
			}
		} else if ((featureFlags & 0x80000) == 0) {
			actor.lastHitIndex = -1;
		}
		// Only an applied hit ticks the timers, and the body event fires when the obstacle's timer
		// reaches 0.
		if (hitFlag != 0 && apply) {
			actor.tick(-1);
			if (bodyHitIdx != -1) {
				bodyHit.tick(-1);
				if (bodyHit.timer == 0) {
					onBodyEvent(bodyHit, false);
				}
			}
		}
		if (moveOn != 0 && !slide) {
			actor.x = targetX;
			actor.y = targetY;
		}
		// In slide mode the nearest wall or body hit is left in hitX and hitY for tracePath.
		if (slide && bestDistSq != -1) {
			hitX = hitXc;
			hitY = hitYc;
		}
		// The result is true only for a wall hit or a collide result with bit 1; a body hit
		// without that bit reports no hit.
		if (hitFlag == 0 && wallHit == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Tests the segment from the actor to the target against box. A hit counts only if the
	 * actor starts outside the box (outcode != 0). That stops an actor already inside from being
	 * held there.
	 */
	public final boolean tryBody(ActorState box, ActorState actor, int targetX, int targetY,
			boolean apply, boolean slide, int bounce) {
		long hit;
		// The box spans x..x+dx and y..y+dy in 16.16, and both tests use the actor's current
		// position.
		if ((hit = clipSegment(box.x, box.y, box.x
				+ box.dx, box.y + box.dy, actor.x,
				actor.y, targetX, targetY)) >= 0
				&& outcode(box.x, box.y,
						box.x + box.dx, box.y
								+ box.dy, actor.x, actor.y) != 0) {
			if (apply) {
				// Unpacks clipSegment's result: the high 32 bits are x and the low 32 bits are y,
				// both 16.16 and shifted here to pixels.
				hitX = (int)(hit>>32) >> 16;
				hitY = (int)(hit>>0) >> 16;
				int ddx = (actor.x >> 16) - hitX;
				int ddy = (actor.y >> 16) - hitY;
				hitDistSq = ddx * ddx + ddy * ddy;
			}
			// Reflection needs limits[2] bit 0x100, with neither the box nor the actor carrying
			// flag 0x100.
			if (slide
					&& (limits[2] & 0x100) != 0
					&& (box.flags & 0x100) == 0
					&& (actor.flags & 0x100) == 0) {
				reflect(actor, box.x >> 16,
						box.y >> 16, box.dx >> 16,
						box.dy >> 16, (int)(hit>>32) >> 16,
						(int)(hit>>0) >> 16, bounce);
			}
			return true;
		}
		return false;
	}

	/**
	 * Checks the actor's box against the edges enabled by limits[2] bits 0x10, 0x20, 0x40 and
	 * 0x80. frameX and frameY are the drawing offsets, and frameWidth and frameHeight are the frame size.
	 * With apply set, the actor is put back inside and the matching velocity is negated; the
	 * return value is true if any edge is exceeded. The bottom edge uses maxY, not viewHeight.
	 */
	public final boolean clampToBounds(ActorState actor, boolean apply) {
		// relX and relY are the actor's left and top edges in pixels.
		int relX = (actor.x >> 16) - actor.frameX;
		int relY = (actor.y >> 16) - actor.frameY;
		boolean clamped = false;
		if ((limits[2] & 0x10) != 0 && relX < 0) {
			if (apply) {
				actor.x = actor.frameX << 16;
				actor.vx = -actor.vx;
			}
			clamped = true;
		}
		// With frameWidth 20, frameX 0 and viewWidth 240, an actor at pixel 230 is put back to 220
		// << 16.
		if ((limits[2] & 0x20) != 0
				&& relX + actor.frameWidth > viewWidth) {
			if (apply) {
				actor.x = viewWidth - actor.frameWidth
						+ actor.frameX << 16;
				actor.vx = -actor.vx;
			}
			clamped = true;
		}
		if ((limits[2] & 0x40) != 0 && relY < 0) {
			if (apply) {
				actor.y = actor.frameY << 16;
				actor.vy = -actor.vy;
			}
			clamped = true;
		}
		if ((limits[2] & 0x80) != 0 && relY + actor.frameHeight > maxY) {
			if (apply) {
				actor.y = maxY - actor.frameHeight
						+ actor.frameY << 16;
				actor.vy = -actor.vy;
			}
			clamped = true;
		}
		return clamped;
	}

	/**
	 * In heading mode, setting heading to 0 and then turning by 270 degrees leaves it at 270
	 * degrees, which is inside the bit 0x40 range. In step mode the aim is reloaded from the
	 * current step.
	 */
	public final void resetHeading() {
		if (stepSinTable != null) {
			rotate(0);
		} else {
            heading = 0;
			rotate(270*256);
        }
	}

	public final boolean isInside(int x, int y) {
		// The bounds are strict, so a point on the boundary counts as outside.
		if (y <= minY << 16 || y >= maxY << 16
				|| x <= minX << 16 || x >= maxX << 16) {
			return false;
		}
		return true;
	}

	/**
	 * Each effect bit acts once for the life of this object, and the first call shows it for one
	 * frame. A value with no case is still marked as applied.
	 */
	public final void applyEffect(int effect, Sprite layer1, Sprite layer2) {
		if ((appliedEffects & effect) == 0) {
			effectShown = true;
			Sprite[] layers;
			int[] counts;
			appliedEffects |= effect;
			switch (effect) {
			case 0x1:
			case 0x4:
            case 64:
			case 0x8000:
				game.primaryWorker.enqueueSprite(-1, null, game.primaryWorker.spriteSheet, 5);
				break;
            case 0x2:
			case 0x8:
			case 0x4000:
				game.primaryWorker.enqueueSprite(-1, null, game.primaryWorker.spriteSheet, 4);
				break;
			case 0x10:
				layers = new Sprite[] {game.primaryWorker.spriteSheet, game.primaryWorker.spriteSheet,
						layer1};
				counts = new int[] {3, 1, 15};
                game.primaryWorker.enqueueSprites(-1, null, layers, counts);
				break;
			case 0x20:
				layers = new Sprite[] {layer1,
						game.primaryWorker.spriteSheet, layer1,
						game.primaryWorker.spriteSheet, game.primaryWorker.spriteSheet};
				counts = new int[] {101, 0, 13, 1, 5};
                game.primaryWorker.enqueueSprites(-1, null, layers, counts);
				break;
			case 0x80:
				layers = new Sprite[] {layer1, game.primaryWorker.spriteSheet,
						layer2};
				counts = new int[] {41, 1, 0};
                game.primaryWorker.enqueueSprites(-1, null, layers, counts);
				break;
			case 0x100:
				layers = new Sprite[] {layer1, game.primaryWorker.spriteSheet,
						layer2};
				counts = new int[] {84, 1, 0};
                game.primaryWorker.enqueueSprites(-1, null, layers, counts);
				break;
			case 0x200:
				layers = new Sprite[] {layer1, game.primaryWorker.spriteSheet,
						layer2};
				counts = new int[] {49, 1, 0};
                game.primaryWorker.enqueueSprites(-1, null, layers, counts);
				break;
			case 0x400:
				layers = new Sprite[] {layer1, game.primaryWorker.spriteSheet,
						layer2};
				counts = new int[] {82, 1, 0};
                game.primaryWorker.enqueueSprites(-1, null, layers, counts);
				break;
			case 0x1000:
				layers = new Sprite[] {layer1, game.primaryWorker.spriteSheet,
						layer2};
				counts = new int[] {83, 1, 4};
                game.primaryWorker.enqueueSprites(-1, null, layers, counts);
				break;
			case 0x2000:
				layers = new Sprite[] {layer1, game.primaryWorker.spriteSheet,
						layer2};
				counts = new int[] {85, 1, 0};
                game.primaryWorker.enqueueSprites(-1, null, layers, counts);
				break;
			}
		}
	}

	/**
	 * Takes 16.16 coordinates and drops them to whole pixels before the test.
	 */
	public final boolean linesIntersect(int x1, int y1, int x2, int y2,
			int x3, int y3, int x4, int y4) {
		x1 = x1 >> 16;
		y1 = y1 >> 16;
		x2 = x2 >> 16;
		y2 = y2 >> 16;
		x3 = x3 >> 16;
		y3 = y3 >> 16;
		x4 = x4 >> 16;
		y4 = y4 >> 16;
		return (intersectLines(x1, y1, x2, y2, x3, y3,
				x4, y4));
	}
	
	// Stores the intersection point in hitX/hitY and its squared distance from (x1, y1) in hitDistSq
	public final boolean intersectLines(int x1, int y1, int x2, int y2, int x3, int y3, int x4,int y4) {
	    // Solves two lines written as a*x + b*y = c by Cramer's rule. For (0,0)-(10,10) and
	    // (0,10)-(10,0): det is -200, nx and ny are -1000, so the hit is (5, 5).
	    int dy1 = y2 - y1;
	    int dx1 = x1 - x2;
	    int c1 = dy1 * x1 + dx1 * y1;
	    int dy2 = y4 - y3;
        int dx2 = x3 - x4;
	    int c2 = dy2 * x3 + dx2 * y3;
	    int det;
	    // A zero determinant means parallel lines; the method returns without touching the hit
	    // fields.
	    if ((det = dy1 * dx2 - dy2 * dx1) == 0) {
	        return false;
	    }
        int nx = dx2 * c1 - dx1 * c2;
        int ny = dy1 * c2 - dy2 * c1;
        hitX = nx / det;
        hitY = ny / det;
	    
        int minXa = IntMath.min(x1, x2);
        int maxXa = IntMath.max(x1, x2);
        int minYa = IntMath.min(y1, y2);
        int maxYa = IntMath.max(y1, y2);
        
        int ex = x1 - hitX;
        int ey = y1 - hitY;
	    
	    hitDistSq = ex * ex + ey * ey;

	    // Only the first segment's range is checked, with 2 pixels of slack. The second segment is
	    // treated as an infinite line, and the hit fields are set even when this returns false.
	    if(!inRange(minXa,hitX,maxXa,2) || !inRange(minYa,hitY,maxYa,2))
	    {
	    	return false;
	    }
	    
	    return true;
	}

	/**
	 * Checks that value lies in [min - tolerance, max + tolerance].
	 */
	public static boolean inRange(int min, int value, int max, int tolerance) {
		if (min - tolerance <= value && value <= max + tolerance) {
			return true;
		}
		return false;
	}

	/**
	 * Open interval: a v exactly half away from center is outside.
	 */
	public static boolean isBetween(int v, int center, int half) {
		if (v > center - half && v < center + half) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the first dead actor at or after start; every entry must be non-null.
	 */
	public static int findInactive(ActorState[] actors, int start) {
		for (int idx = start; idx < actors.length; idx++) {
			if (!actors[idx].alive) {
				return idx;
			}
		}
		return -1;
	}

	public final ActorState takeInactive(ActorState[] actors, int start) {
		int found;
		if ((found = findInactive(actors, start)) > -1) {
			return actors[found];
		}
		return null;
	}

	/**
	 * An empty array counts as all inactive.
	 */
	public final boolean allInactive(ActorState[] actors) {
		if (countInactive(actors, 0, actors.length) == actors.length) {
			return true;
		}
		return false;
	}

	/**
	 * Counts dead actors in the half-open range from..to.
	 */
	public static int countInactive(ActorState[] actors, int from, int to) {
		int count = 0;
		for (int idx = from; idx < to; idx++) {
			if (!actors[idx].alive) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Compares references, not contents.
	 */
	public static int indexOf(ActorState actor, ActorState[] actors) {
		for (int idx = 0; idx < actors.length; idx++) {
			if (actor == actors[idx]) {
				return idx;
			}
		}
		return -1;
	}

	/**
	 * For value 0xAB, mask 0xF0 and shift 4 the result is 0xA.
	 */
	public static int maskShift(int value, int mask, int shift) {
		return (value & mask) >> shift;
	}

	/**
	 * Clears the masked field and writes bits into it. For value 0xAB, bits 5, mask 0xF0 and shift
	 * 4 the result is 0x0B | 0x50 = 0x5B. Bits that fall outside mask are dropped.
	 */
	public static int writeBits(int value, int bits, int mask, int shift) {
		return value ^ (value & mask) >> shift << shift
				| bits << shift & mask;
	}

	public static int indexOfNegative(int[] values) {
		for (int idx = 0; idx < values.length; idx++) {
			if (values[idx] < 0) {
				return idx;
			}
		}
		return -1;
	}

	/**
	 * Negative sizes are flipped so the rectangle keeps its extent. Edges that only touch do not
	 * overlap: (0,0,10,10) and (10,0,5,5) give false.
	 */
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2,
			int y2, int w2, int h2) {
		if (w1 < 0) {
			x1 += w1;
			w1 = MathUtil.abs(w1);
		}
		if (h1 < 0) {
			y1 += h1;
			h1 = MathUtil.abs(h1);
		}
		if (w2 < 0) {
			x2 += w2;
			w2 = MathUtil.abs(w2);
		}
		if (h2 < 0) {
			y2 += h2;
			h2 = MathUtil.abs(h2);
		}
		if (x2 < x1 + w1 && x2 + w2 > x1 && y2 < y1 + h1 && y2 + h2 > y1) {
			return true;
		}
		return false;
	}

	// Region code of (px, py) relative to the box: 1 left, 2 right, 4 below, 8 above
	private static int outcode(int xmin, int ymin, int xmax, int ymax, int px, int py) {
		int code = 0;
        // Boundary points are coded as outside, so a point on an edge is not inside.
        if (px <= xmin) {
            code = 1;
        } else if (px >= xmax) {
            code = 2;
        }
        if (py >= ymax) {
            code |= 4;
        } else if (py <= ymin) {
            code |= 8;
        }
		return code;
	}

	// Point where the segment (x3, y3)-(x4, y4) meets the box, packed as x << 32 | y; -1 if none
	public final long clipSegment(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int cx1 = 0;
        int cy1 = 0;
		int codeA = outcode(x1, y1, x2, y2, x3, y3);
		int codeB = outcode(x1, y1, x2, y2, x4, y4);
        // Both ends in the same outside region, or both inside, means no crossing.
        if ((codeA & codeB) != 0 || (codeA | codeB) == 0) {
            return -1;
        }
        // The outside end is moved into (x3, y3) so the entry side is found from it.
        if (codeA == 0 && codeB != 0) {
            int swapX = x3;
            x3 = x4;
            x4 = swapX;
            int swapY = y3;
            y3 = y4;
            y4 = swapY;
        }
        // For a vertical path on a box side the y is clamped to the box. Otherwise a path moving
        // down (y3 < y4) enters through the top y1 and one moving up through y2, with x clamped
        // into the box.
        if (x3 == x4) {
            if (x3 == x1) {
                cx1 = x1;
                if (y3 <= y1) {
                    cy1 = y1;
                } else if (y3 < y2) {
                    cy1 = y3;
                } else {
                    cy1 = y2;
                }
            } else if (x3 == x2) {
                cx1 = x2;
                if (y3 <= y1) {
                    cy1 = y1;
                } else if (y3 < y2) {
                    cy1 = y3;
                } else {
                    cy1 = y2;
                }
            } else {
                int pick;
                if (y3 < y4) {
                    pick = y1;
                } else if (y3 <= y4) {
                    if (y3 == y1) {
                        pick = y1;
                    } else if (y3 == y2) {
                        pick = y2;
                    } else if (Math.abs(y3 - y2) < Math.abs(y3 - y1)) {
                        pick = y1;
                    } else {
                        pick = y2;
                    }
                } else {
                    pick = y2;
                }
                cy1 = pick;
                if (x3 <= x1) {
                    cx1 = x1;
                } else if (x3 >= x2) {
                    cx1 = x2;
                } else {
                    cx1 = x3;
                }
            }
        } else if (y3 == y4) {
            if (y3 == y1) {
                cy1 = y1;
                if (x3 < x1) {
                    cx1 = x1;
                } else if (x3 > x2) {
                    cx1 = x2;
                } else {
                    cx1 = x3;
                }
            } else if (y3 == y2) {
                cy1 = y2;
                if (x3 < x1) {
                    cx1 = x1;
                } else if (x3 > x2) {
                    cx1 = x2;
                } else {
                    cx1 = x3;
                }
            } else {
                cx1 = x3 < x4 ? x1 : x2;
                if (y3 < y1) {
                    cy1 = y1;
                } else if (y3 <= y2) {
                    cy1 = y3;
                } else {
                    cy1 = y2;
                }
            }
        } else {
            // For a sloped path, the entry sides are chosen from the direction. The
            // horizontal-side crossing is used when it falls within the box's x range, otherwise
            // the vertical-side crossing, and the point is then clamped into the box.
            int px = x3 < x4 ? x1 : x2;
            int py = y3 < y4 ? y1 : y2;
            cy1 = crossY(px, x3, y3, x4, y4);
            cx1 = crossX(py, x3, y3, x4, y4);
            if (cx1 >= x1 && cx1 <= x2) {
                cy1 = py;
            } else if (cy1 >= y1 && cy1 <= y2) {
                cx1 = px;
            }
            if (cx1 < x1) {
                cx1 = x1;
            } else if (cx1 > x2) {
                cx1 = x2;
            }
            if (cy1 < y1) {
                cy1 = y1;
            } else if (cy1 > y2) {
                cy1 = y2;
            }
        }
		// cy1 is masked, so a negative y does not sign-extend over the x half of the packed value.
		return (((long)cx1)<<32) | (cy1 & 0xFFFFFFFFL);
	}

	public static int crossX(int y, int x1, int y1, int x2, int y2) {
		// Returns x1 when x1 equals x2, and -1 for a horizontal segment. Uses 16.16 slope
		// arithmetic through MathUtil.
		return x1 == x2 ? x1 : y1 == y2 ? -1 : x1 + MathUtil.div(y - y1, MathUtil.div(y2 - y1,
				x2 - x1));
	}

	/**
	 * Mirrors crossX: returns -1 for a vertical segment and y1 for a horizontal one.
	 */
	public static int crossY(int x, int x1, int y1, int x2, int y2) {
		return x1 == x2 ? -1 : y1 == y2 ? y1 : y1 + MathUtil.mul(MathUtil.div(y2 - y1,
				x2 - x1), x - x1);
	}

	/**
	 * Flips vx when the hit is on the left side moving right or the right side moving left, and vy
	 * for the top or bottom. After a flip the angle is folded into 0..90 and turned by up to 35
	 * degrees by how far the hit lies from the side's centre. A top or bottom hit gets a further
	 * 10 degrees from the sign of bounce. The angle is then clamped to 10..80, unfolded, and set
	 * as a unit velocity.
	 */
	public final void reflect(ActorState actor, int boxX, int boxY, int boxW, int boxH, int px, int py,
			int bounce) {
		int flipVy = 1;
		int flipVx = 1;
		int spanX = px - boxX;
		int half = boxW >> 1;
		int turnBias = 0;
		int edge = outcode(boxX, boxY, (boxX + boxW), (boxY + boxH), px, py);
		int wrapAngle = 0;
		if (!((edge & 1) != 0 && actor.vx > 0)
				&& !((edge & 2) != 0 && actor.vx < 0)) {
			flipVx = 0;
		} else {
			actor.vx = -actor.vx;
		}
		if (!((edge & 8) != 0 && actor.vy > 0)
				&& !((edge & 4) != 0 && actor.vy < 0)) {
			flipVy = 0;
		} else {
			actor.vy = -actor.vy;
		}
		if (flipVx != 0 || flipVy != 0) {
			int ang;
			// Folding: 120 degrees becomes 60 (180 - ang), 200 becomes 20 (ang - 180) and 300
			// becomes 60 (360 - ang). The mirrored quadrants also flip the sign of bounce.
			if ((ang = MathUtil.angleOf(actor.vx, actor.vy)) > 270) {
				wrapAngle = 360;
				bounce *= -1;
			} else if (ang > 180) {
				wrapAngle = -180;
			} else if (ang > 90) {
				wrapAngle = 180;
				bounce *= -1;
			}
			if (wrapAngle != 0) {
				ang = wrapAngle == -180 ? ang + wrapAngle
						: wrapAngle - ang;
			}
			if ((edge & 8) != 0 || (edge & 4) != 0) {
				// At the box's right end spanX becomes -half << 16, so the ratio is -1 and turn is
				// -35. At the centre it is 0.
				spanX = -(spanX - half) << 16;
			} else if ((edge & 1) != 0 || (edge & 2) != 0) {
				int off = py - boxY;
				half = boxH >> 1;
				spanX = -(off - half << 16);
			}
			int turn = MathUtil.mul(35 << 16, MathUtil
					.div(spanX, half << 16)) >> 16;
			if ((edge & 8) != 0 || (edge & 4) != 0) {
				if (bounce < 0) {
					turnBias = 10;
				} else if (bounce > 0) {
					turnBias = -10;
				}
			}
			if (turn + turnBias != 0) {
				int newAng;
				if ((newAng = ang + (turn + turnBias)) < 10) {
					newAng = 10;
				}
				if (newAng > 80) {
					newAng = 80;
				}
				// Unfolding uses the same mapping, so a folded 60 turned to 70 comes back as 110
				// when wrapAngle is 180.
				if (wrapAngle != 0) {
					newAng = wrapAngle == -180 ? newAng
							- wrapAngle : wrapAngle - newAng;
				}
				actor.vx = MathUtil.cosDeg(newAng);
				actor.vy = MathUtil.sinDeg(newAng);
			}
		}
	}

	/**
	 * Switches the sequence and then re-measures, so the box fields match the new frame.
	 */
	public final void setLabel(String text, ActorState actor, ResourceTable sheet) {
		actor.primaryGfx.setSequenceByName(text);
		measureLabel(actor, sheet);
	}

	/**
	 * Caches the current frame's size in frameWidth/frameHeight and in dx/dy (16.16), and the negated frame
	 * offset in frameX/frameY. The collision box code and the bounds code read these fields.
	 */
	public static void measureLabel(ActorState actor, ResourceTable sheet) {
		if (actor != null && sheet != null
				&& actor.primaryGfx != null
				&& actor.primaryGfx.currentSequence() != null) {
			// The frame is advanced first so the index read belongs to the current sequence; the
			// index is stored in deaths.
			actor.primaryGfx.advanceFrame(false);
			actor.deaths = actor.primaryGfx.currentFrameIndex();
			actor.frameWidth = sheet
					.getWidth(actor.deaths);
			actor.frameHeight = sheet
					.getHeight(actor.deaths);
			actor.dx = actor.frameWidth << 16;
			actor.dy = actor.frameHeight << 16;
			actor.frameX = -actor.primaryGfx.frameSet.getFrameX(
					0, actor.deaths, false);
			actor.frameY = -actor.primaryGfx.frameSet.getFrameY(
					0, actor.deaths);
		}
	}

	/**
	 * Called from onStart after the defaults are set. featureFlags must be set by the time it
	 * returns, because onStart tests it right after.
	 */
	public abstract void onInit();

	/**
	 * Runs each frame after all bodies have moved and before the animations advance.
	 */
	public abstract void onAction(int dt);

	public abstract void paintOverlay(Graphics graphics);

	public abstract void paintExtras(Graphics graphics);

	/**
	 * Called from endCycle after cycleState becomes 2 and before the counters advance.
	 */
	public abstract void onCycleEnd();

	public abstract void onResume();

	/**
	 * The result is read as bits 1 (hit), 2 (move on) and 4 (remember body). With apply false,
	 * target is the scratch copy.
	 */
	public abstract int pickCollision(ActorState actor, ActorState previous, ActorState target,
			boolean apply);

	/**
	 * Gates every spawn: a particle is made live only when this returns true.
	 */
	public abstract boolean canOccupy(ActorState actor);

	/**
	 * Returning true skips the base collision move for that particle in moveAll.
	 */
	public abstract boolean canMoveTo(ActorState actor, int nx, int ny);

}
