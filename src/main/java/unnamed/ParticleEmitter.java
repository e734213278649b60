package unnamed;

// Particle emitter: advances the live particles of a slot table and spawns
// new ones along a configured direction, rotated by the emitter's matrix.
public final class ParticleEmitter {
	private static int[] scratch = new int[12];
	private static int[] scratchVec = new int[4];

	private int[] state = new int[12]; // rotation matrix built from vector
	private int[] vector = new int[4]; // orientation quaternion
	public boolean wrap; // when set, gravity pulls on the particles' y velocity
	public int limit; // gravity strength (fixed point, 10.0)
	private int angleX; // horizontal spawn angle
	private int angleY; // vertical spawn angle
	private int scale; // spawn speed (fixed point, <<16)

	public ParticleEmitter(int pitch, int yaw, int speed) {
		resetMatrix(null, 0);

		// spawn parameters -- pitch/yaw are halved inside update(), speed is
		// pre-shifted (speed << 16)
		setup(pitch, yaw, speed);

		wrap = false;
		limit = 655360;
	}

	// combine the given rotation into the orientation and rebuild the matrix
	public final void transform(int[] matrix, int vec) {
		SpriteAnimator.matrixFromQuaternion(scratchVec, vec, matrix);
		SpriteAnimator.multiplyQuaternions(vector, scratchVec, vector);
		SpriteAnimator.quaternionToMatrix(vector, state);
	}

	// set the orientation from parent (or the default one when parent is
	// null) and rebuild the matrix
	private void resetMatrix(int[] parent, int vec) {
		int[] src;
		int srcOff;
		if (parent != null) {
			src = parent;
			srcOff = vec;
		} else {
			// Quaternion components 65536, 0, 0 are what the default orientation is built from.
			scratch[0] = 65536;
			scratch[1] = 0;
			scratch[2] = 0;
			src = scratch;
			srcOff = 0;
		}
		SpriteAnimator.matrixFromQuaternion(vector, srcOff, src);
		SpriteAnimator.quaternionToMatrix(vector, state);
	}

	// store the spawn angles and pre-shifted speed each particle is launched with
	private void setup(int pitch, int yaw, int speed) {
		angleX = pitch;
		angleY = yaw;
		scale = speed << 16;
	}

	// emitter tick
	public final int update(int dt, int[] emitter, int[] resources, AnimationPlayer[] frames, ResourceTable sheet, String[] db) {
		// elapsed milliseconds as fixed-point seconds
		int step = MathUtil.div(dt << 16, 65536000);

		// gravity applied this tick
		int driftStep = MathUtil.mul(limit, step);

		int count = resources[0];
		// Each particle occupies 12 ints starting at index 3; resources[0] is the slot count,
		// resources[2] the live count, so slot i begins at 3 + 12*i.
		for (int i = 0, base = 3; i < count; i++, base += 12) {
			if (resources[base + 0] == 1 && (emitter[1] & 0x20) != 0) {
				// particle life
				if (resources[base + 1] != -1) {
					// A life of -1 means the particle never expires; any other life counts down by
					// dt and is clamped at 0 rather than going negative.
					if ((resources[base + 1] -= dt) < 0)
						resources[base + 1] = 0;
				}
				if (resources[base + 1] == 0) {
					// Freeing the slot and decrementing the live count together keeps resources[2]
					// equal to the number of slots marked 1.
					resources[base + 0] = 0;
					resources[2] -= 1;
					continue;
				}

				// apply acceleration, then velocity, to the position
				resources[base + 5] += MathUtil.mul(resources[base + 8], step);
				resources[base + 6] += MathUtil.mul(resources[base + 9], step);
				resources[base + 7] += MathUtil.mul(resources[base + 10], step);
				resources[base + 2] += MathUtil.mul(resources[base + 5], step);
				resources[base + 3] += MathUtil.mul(resources[base + 6], step);
				resources[base + 4] += MathUtil.mul(resources[base + 7], step);

				// gravity
				if (wrap)
					resources[base + 6] -= driftStep;

				// damp the acceleration
				resources[base + 8] -= MathUtil.mul(resources[base + 8] >> 1, step);
				resources[base + 9] -= MathUtil.mul(resources[base + 9] >> 1, step);
				resources[base + 10] -= MathUtil.mul(resources[base + 10] >> 1, step);
			}
		}

		// emission finished: remove the emitter once no particle is alive
		if ((emitter[1] & 0x10) != 0 && resources[1] >= resources[0]) {
			if ((emitter[1] & 0x10) != 0 && resources[1] >= resources[0] && resources[2] <= 0)
				emitter[0] = 0; // remove
			return 0;
		}

		// spawn
		int slot = SpriteAnimator.findFreeFrame(resources);
		if (slot != -1) {
			// burst mode fills every free slot at once
			int launch = 1;
			// Flag 0x1 raises the spawn limit to the slot count, so the loop stops only when no
			// free slot remains.
			if ((emitter[1] & 0x1) != 0)
				launch = count;

			int spawn = 0;
			while (spawn < launch && slot != -1) {
				int p1 = SpriteAnimator.frameOffset(slot);

				// set up the particle in the free slot
				SpriteAnimator.initFrame(emitter, resources, frames, slot, sheet, db, 1);

				// Angles are halved before conversion; the constructor's pitch and yaw are stored
				// unhalved.
				int yawD6 = MathUtil.toAngle(angleX >> 1);
				int cosPitch;
				int sinPitch = MathUtil.toAngle(angleY >> 1);

				cosPitch = MathUtil.cos(sinPitch);
				// launch direction scaled by the spawn speed, rotated by the emitter matrix
				scratch[0] = MathUtil.mul(scale, MathUtil.mul(cosPitch, MathUtil.sin(yawD6)));
				scratch[1] = MathUtil.mul(scale, MathUtil.mul(cosPitch, MathUtil.cos(yawD6)));
				scratch[2] = MathUtil.mul(scale, MathUtil.sin(sinPitch));

				// The launch vector is computed in the emitter's local frame, then rotated into
				// world space by the matrix built from the orientation quaternion.
				SpriteAnimator.multiplyVectors(state, scratch, scratch);

				resources[p1 + 8] = scratch[0];
				resources[p1 + 9] = scratch[1];
				resources[p1 + 10] = scratch[2];

				// optional initial velocity along the same direction
				if (emitter[4] != 0) {
					// Initial velocity uses the same direction as the acceleration but with
					// emitter[4] as magnitude instead of the spawn speed.
					scratch[0] = MathUtil.mul(emitter[4], MathUtil.mul(cosPitch, MathUtil.sin(yawD6)));
					scratch[1] = MathUtil.mul(emitter[4], MathUtil.mul(cosPitch, MathUtil.cos(yawD6)));
					scratch[2] = MathUtil.mul(emitter[4], MathUtil.sin(sinPitch));

					SpriteAnimator.multiplyVectors(state, scratch, scratch);

					resources[p1 + 5] = scratch[0];
					resources[p1 + 6] = scratch[1];
					resources[p1 + 7] = scratch[2];
				}

				spawn++;
				slot = SpriteAnimator.findFreeFrame(resources);
			}
		}
		return 0;
	}
}
