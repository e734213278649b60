package unnamed;

// Particle emitter: advances the live particles of a slot table and spawns
// new ones along a configured direction, rotated by the emitter's matrix.
public final class ParticleEmitter {
	private static int[] scratch = new int[12];
	private static int[] scratchVec = new int[4];

	private int[] matrix = new int[12]; // rotation matrix built from orientation
	private int[] orientation = new int[4]; // orientation quaternion
	public boolean gravityOn; // when set, gravity pulls on the particles' y velocity
	public int gravity; // gravity strength (fixed point, 10.0)
	private int angleX; // horizontal spawn angle
	private int angleY; // vertical spawn angle
	private int spawnSpeed; // spawn speed (fixed point, <<16)

	public ParticleEmitter(int yaw, int pitch, int speed) {
		resetMatrix(null, 0);

		// spawn parameters -- yaw/pitch are halved inside update(), speed is
		// pre-shifted (speed << 16)
		setup(yaw, pitch, speed);

		gravityOn = false;
		gravity = 655360;
	}

	// combine the given rotation into the orientation and rebuild the matrix
	public final void transform(int[] axis, int angle) {
		SpriteAnimator.quaternionFromAxisAngle(scratchVec, angle, axis);
		SpriteAnimator.multiplyQuaternions(orientation, scratchVec, orientation);
		SpriteAnimator.quaternionToMatrix(orientation, matrix);
	}

	// set the orientation from axis (or the default one when axis is
	// null) and rebuild the matrix
	private void resetMatrix(int[] axis, int angle) {
		int[] src;
		int srcOff;
		if (axis != null) {
			src = axis;
			srcOff = angle;
		} else {
			// Quaternion components 65536, 0, 0 are what the default orientation is built from.
			scratch[0] = 65536;
			scratch[1] = 0;
			scratch[2] = 0;
			src = scratch;
			srcOff = 0;
		}
		SpriteAnimator.quaternionFromAxisAngle(orientation, srcOff, src);
		SpriteAnimator.quaternionToMatrix(orientation, matrix);
	}

	// store the spawn angles and pre-shifted speed each particle is launched with
	private void setup(int yaw, int pitch, int speed) {
		angleX = yaw;
		angleY = pitch;
		spawnSpeed = speed << 16;
	}

	// emitter tick
	public final int update(int dt, int[] emitter, int[] particles, AnimationPlayer[] sprites, ResourceTable sheet, String[] labels) {
		// elapsed milliseconds as fixed-point seconds
		int step = MathUtil.div(dt << 16, 65536000);

		// gravity applied this tick
		int driftStep = MathUtil.mul(gravity, step);

		int count = particles[0];
		// Each particle occupies 12 ints starting at index 3; particles[0] is the slot count,
		// particles[2] the live count, so slot i begins at 3 + 12*i.
		for (int i = 0, base = 3; i < count; i++, base += 12) {
			if (particles[base + 0] == 1 && (emitter[1] & 0x20) != 0) {
				// particle life
				if (particles[base + 1] != -1) {
					// A life of -1 means the particle never expires; any other life counts down by
					// dt and is clamped at 0 rather than going negative.
					if ((particles[base + 1] -= dt) < 0)
						particles[base + 1] = 0;
				}
				if (particles[base + 1] == 0) {
					// Freeing the slot and decrementing the live count together keeps particles[2]
					// equal to the number of slots marked 1.
					particles[base + 0] = 0;
					particles[2] -= 1;
					continue;
				}

				// apply acceleration, then velocity, to the position
				particles[base + 5] += MathUtil.mul(particles[base + 8], step);
				particles[base + 6] += MathUtil.mul(particles[base + 9], step);
				particles[base + 7] += MathUtil.mul(particles[base + 10], step);
				particles[base + 2] += MathUtil.mul(particles[base + 5], step);
				particles[base + 3] += MathUtil.mul(particles[base + 6], step);
				particles[base + 4] += MathUtil.mul(particles[base + 7], step);

				// gravity
				if (gravityOn)
					particles[base + 6] -= driftStep;

				// damp the acceleration
				particles[base + 8] -= MathUtil.mul(particles[base + 8] >> 1, step);
				particles[base + 9] -= MathUtil.mul(particles[base + 9] >> 1, step);
				particles[base + 10] -= MathUtil.mul(particles[base + 10] >> 1, step);
			}
		}

		// emission finished: remove the emitter once no particle is alive
		if ((emitter[1] & 0x10) != 0 && particles[1] >= particles[0]) {
			if ((emitter[1] & 0x10) != 0 && particles[1] >= particles[0] && particles[2] <= 0)
				emitter[0] = 0; // remove
			return 0;
		}

		// spawn
		int slot = SpriteAnimator.findFreeFrame(particles);
		if (slot != -1) {
			// burst mode fills every free slot at once
			int launch = 1;
			// Flag 0x1 raises the spawn limit to the slot count, so the loop stops only when no
			// free slot remains.
			if ((emitter[1] & 0x1) != 0)
				launch = count;

			int spawn = 0;
			while (spawn < launch && slot != -1) {
				int slotBase = SpriteAnimator.frameOffset(slot);

				// set up the particle in the free slot
				SpriteAnimator.initFrame(emitter, particles, sprites, slot, sheet, labels, 1);

				// Angles are halved before conversion; the constructor's pitch and yaw are stored
				// unhalved.
				int yaw = MathUtil.randomAngle(angleX >> 1);
				int cosPitch;
				int pitch = MathUtil.randomAngle(angleY >> 1);

				cosPitch = MathUtil.cos(pitch);
				// launch direction scaled by the spawn speed, rotated by the emitter matrix
				scratch[0] = MathUtil.mul(spawnSpeed, MathUtil.mul(cosPitch, MathUtil.sin(yaw)));
				scratch[1] = MathUtil.mul(spawnSpeed, MathUtil.mul(cosPitch, MathUtil.cos(yaw)));
				scratch[2] = MathUtil.mul(spawnSpeed, MathUtil.sin(pitch));

				// The launch vector is computed in the emitter's local frame, then rotated into
				// world space by the matrix built from the orientation quaternion.
				SpriteAnimator.multiplyMatrixVector(matrix, scratch, scratch);

				particles[slotBase + 8] = scratch[0];
				particles[slotBase + 9] = scratch[1];
				particles[slotBase + 10] = scratch[2];

				// optional initial velocity along the same direction
				if (emitter[4] != 0) {
					// Initial velocity uses the same direction as the acceleration but with
					// emitter[4] as magnitude instead of the spawn speed.
					scratch[0] = MathUtil.mul(emitter[4], MathUtil.mul(cosPitch, MathUtil.sin(yaw)));
					scratch[1] = MathUtil.mul(emitter[4], MathUtil.mul(cosPitch, MathUtil.cos(yaw)));
					scratch[2] = MathUtil.mul(emitter[4], MathUtil.sin(pitch));

					SpriteAnimator.multiplyMatrixVector(matrix, scratch, scratch);

					particles[slotBase + 5] = scratch[0];
					particles[slotBase + 6] = scratch[1];
					particles[slotBase + 7] = scratch[2];
				}

				spawn++;
				slot = SpriteAnimator.findFreeFrame(particles);
			}
		}
		return 0;
	}
}
