package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite animation system supporting particle-like effects.
 *
 * <p>Manages a fixed number of slots. Each slot holds several animated
 * elements, with an optional emitter callback that updates them.</p>
 */
public final class SpriteAnimator {

    /** Maximum concurrent slots and animated elements per slot. */
    private static final int MAX_SLOTS = 20;

    // Slot state: 0 active, 1 flags, 2 timer, 3 initial element value,
    // 5/6 base position, 7 any element live, 8 next sequence index
    private int[][] states = new int[MAX_SLOTS][];

    // Frame element data: 3 header ints (count first), then SPR_PARAM_SIZE ints per element
    private int[][] frames = new int[MAX_SLOTS][];

    // Callback handlers for element behavior
    private ParticleEmitter[] handlers = new ParticleEmitter[MAX_SLOTS];

    // Activation counter
    private int activeCount = 0;

    // Sprite sheet used to create element players
    private ResourceTable host = null;
    /**
     * Sprite players per slot and element index; a slot row stays null when the slot was never
     * activated with sequence names, and draw() then skips nothing, so callers must not draw such
     * slots with live elements.
     */
    private AnimationPlayer[][] sprites = new AnimationPlayer[MAX_SLOTS][];
    /**
     * Sequence names per slot, indexed by the per-element sequence index at offset 11 and by the
     * slot's next-sequence counter at state index 8.
     */
    private String[][] labels = new String[MAX_SLOTS][];

    /**
     * Creates an animation manager backed by the given sprite sheet.
     * Pre-allocates all internal slot tables.
     *
     * @param sheet the ResourceTable providing engine sequences for rendering
     */
    public SpriteAnimator(ResourceTable sheet) {
        int i;
        for (i = 0; i < MAX_SLOTS; i++) {
            // Nine ints per slot; index 4 is cleared on activation but otherwise unused here.
            states[i] = newStateTable();
            // Alloc MAX_SLOTS frame capacity per slot
            frames[i] = newFrameTable(MAX_SLOTS);
            // Frames array too (AnimationPlayer allocated on demand)
            sprites[i] = new AnimationPlayer[MAX_SLOTS];

            // Reset slot, then mark it free
            activate(i, 0, null, null);
            // activate() marks the slot busy and bumps activeCount, so the slot is set free again
            // directly; activeCount is left at MAX_SLOTS after construction.
            states[i][0] = 0;
        }
        // host is still null during the activate() calls above, so initFrame creates no players at
        // construction time.
        host = sheet;
    }

    /**
     * Advances animation for a single slot by one frame.
     * Updates all frame elements, checks screen bounds, and disables elements that left it.
     * Returns early if the slot is inactive.
     *
     * @param slot the slot index
     * @param dt delta time
     * @param width screen width
     * @param height screen height
     */
    public final void advance(int slot, int dt, int width, int height) {
        int i, j, x, y;
        boolean res;

        // Any negative slot is ignored here, unlike draw() and activate(), which only reject -1.
        if (slot <= -1 || slot >= states.length) {
            return;
        }

        // Skip inactive slots
        if (states[slot][0] != 1) {
            return;
        }

        // Update slot timer
        if (states[slot][2] != -1) {
            // A timer of -1 means no time limit; any other value counts down and clamps at 0 so it
            // never wraps negative.
            states[slot][2] -= dt;
            if (states[slot][2] < 0) {
                states[slot][2] = 0;
            }
        }

        // Timer expired: no live elements
        if (states[slot][2] == 0) {
            // An expired slot stays active but reports no live elements and is no longer updated.
            states[slot][7] = 0;
            return;
        }

        res = false;

        // Call custom handler if registered
        if (handlers[slot] == null) {
            // Without a handler the slot never moves and never updates its live state at index 7.
            return;
        }

        // Call the particle callback with all data
        handlers[slot].update(dt, states[slot], frames[slot], sprites[slot], host, labels[slot]);

        // If not active, skip this one
        if ((states[slot][1] & SPR_FLAG_ACTIVE) == 0) {
            return;
        }

        // Collision/state update
        x = states[slot][5];
        // Base position and element offsets are 16.16 fixed-point; shifting by 16 gives pixels,
        // e.g. 0x00030000 + 0x00020000 gives 5.
        y = states[slot][6];

        // For each animation element
        j = 3;
        // Element count is re-read each pass so a handler may grow it; stride is SPR_PARAM_SIZE
        // from header offset 3.
        for (i = 0; i < frames[slot][0]; i++) {
            // If visible
            if (frames[slot][j+0] == 1) {
                // Bounds check
                if (isOffScreen((x+frames[slot][j+2])>>16, (y+frames[slot][j+3])>>16, width, height, sprites[slot] == null ? null : sprites[slot][i])) {
                    // Disable element (out of screen)
                    frames[slot][j+0] = 0;
                    // Header index 2 counts live elements and is decremented once per element that
                    // leaves the screen.
                    frames[slot][2]--;
                } else {
                    // At least one element remains on screen, so the slot still counts as live.
                    res = true;

                    // Update animation / frame advance
                    if (sprites[slot] != null && sprites[slot][i] != null) {
                        // On finish, go to the next sequence or restart the last one
                        if (sprites[slot][i].isFinished()
                                && (states[slot][1] & SPR_FLAG_LOOP) != 0) {
                            // With LOOP set, a finished element moves to the next name; at the
                            // last name it restarts only when CIRCLE is also set.
                            if (frames[slot][j+11] < labels[slot].length-1) {
                                frames[slot][j+11]++;
                                sprites[slot][i].setSequenceByName(labels[slot][frames[slot][j+11]]);
                            } else if ((states[slot][1] & SPR_FLAG_CIRCLE) != 0) {
                                // Offset 11 is the sequence index, so the element cycles back to
                                // the first name.
                                frames[slot][j+11] = 0;
                                sprites[slot][i].setSequenceByName(labels[slot][frames[slot][j+11]]);
                            }
                        }

                        // Advances every on-screen element with a player, whether or not its
                        // sequence just changed.
                        sprites[slot][i].advanceFrame(false);
                    }
                }
            }

            // Next frame
            j += SPR_PARAM_SIZE;
        }

        // Reported by isAlive(); true means some element was still on screen this frame.
        states[slot][7] = res ? 1 : 0;
    }

    /**
     * Advances animation for all slots by one frame.
     *
     * @param dt delta time
     * @param width screen width
     * @param height screen height
     */
    public final void advanceAll(int dt, int width, int height) {
        int slot, num = states.length;
        for (slot = 0; slot < num; slot++) {
            // Each slot applies its own inactive, timer and handler checks.
            advance(slot, dt, width, height);
        }
    }

    /**
     * Finds the first free slot.
     *
     * @return slot index, or -1 if none available
     */
    public final int findFreeSlot() {
        int i;
        for (i = 0; i < states.length; i++) {
            // Only state 0 means free; any other value counts as in use.
            if (states[i][0] == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Activates a slot with the given parameters.
     *
     * <p>Initializes all frame elements for the slot, allocating sprites as needed.</p>
     *
     * @param slot the slot index
     * @param frameCount number of elements
     * @param particleCallback optional particle behavior callback
     * @param sequenceNames array of sequence names for the elements
     */
    public final void activate(int slot, int frameCount, ParticleEmitter particleCallback, String[] sequenceNames) {
        int i;

        // Only -1 is rejected; other negative slots throw.
        if (slot == -1 || slot >= states.length) {
            return;
        }

        // Init state table
        states[slot][0] = 1;
        states[slot][1] = SPR_FLAG_ACTIVE;
        // Timer -1 disables expiry until a caller sets index 2.
        states[slot][2] = -1;
        // Becomes the initial value copied into offset 1 of every element.
        states[slot][3] = -1;
        states[slot][4] = 0;
        states[slot][5] = 0;
        states[slot][6] = 0;
        states[slot][7] = 0;
        states[slot][8] = 0;

        handlers[slot] = particleCallback;
        labels[slot] = sequenceNames;

        // Allocate frames array if needed
        if (sequenceNames != null && sprites[slot] == null) {
            // A player array, once allocated, is reused on later activations even if frameCount
            // grows, so it must be large enough; the constructor already sizes it to MAX_SLOTS.
            sprites[slot] = new AnimationPlayer[frameCount];
        }

        // Init elements
        frames[slot][0] = frameCount;
        frames[slot][1] = 0;
        for (i = 0; i < frameCount; i++) {
            // Elements start not live (flag 0), so a handler must bring them to life.
            initFrame(states[slot], frames[slot], sprites[slot], i, host, labels[slot], 0);
        }

        // Counts activations without a matching check; reactivating a busy slot counts it twice.
        activeCount++;
    }

    /**
     * Sets behavior flags for a slot (OR operation).
     *
     * @param slot the slot index
     * @param flags flags to set
     */
    public final void setFlags(int slot, int flags) {
        if (slot > -1 && slot < states.length) {
            states[slot][1] |= flags;
        }
    }

    /**
     * Clears behavior flags for a slot.
     *
     * @param slot the slot index
     * @param flags flags to clear
     */
    public final void clearFlags(int slot, int flags) {
        if (slot > -1 && slot < states.length) {
            // Set then toggle clears exactly the given bits, e.g. 0b1110 with flags 0b0110 gives
            // 0b1000.
            states[slot][1] |= flags;
            states[slot][1] ^= flags;
        }
    }

    /**
     * Deactivates a slot.
     *
     * @param slot the slot index
     */
    public final void deactivate(int slot) {
        if (slot > -1 && slot < states.length) {
            states[slot][0] = 0;
            // Decrements even when the slot was already free.
            activeCount--;
        }
    }

    /**
     * Checks if a slot is active.
     *
     * @param slot the slot index
     * @return true if active, false otherwise
     */
    public final boolean isActive(int slot) {
        if (slot > -1 && slot < states.length) {
            return (states[slot][0] == 1) ? true : false;
        }
        return false;
    }

    /**
     * Checks whether a slot still has live elements.
     *
     * @param slot the slot index
     * @return true if any element is live, false otherwise
     */
    public final boolean isAlive(int slot) {
        if (slot > -1 && slot < states.length) {
            return (states[slot][7] == 1) ? true : false;
        }
        return false;
    }

    /**
     * Extends the number of frame elements for a slot.
     *
     * @param slot the slot index
     * @param maxFrame additional elements to add
     */
    public final void extendFrames(int slot, int maxFrame) {
        int i, offset;
        if (slot > -1 && slot < states.length) {
            offset = frames[slot][0];
            // Set number of frame elements (max. is alloc size)
            for (i = offset; i < MAX_SLOTS && i < offset + maxFrame; i++) {
                initFrame(states[slot], frames[slot], sprites[slot], i, host, labels[slot], 0);
            }
            // i ends at the last initialized index plus one, which is the new count.
            frames[slot][0] = i;
        }
    }

    /**
     * Sets the base offset for all particles in a slot.
     *
     * @param slot the slot index
     * @param x base X offset in fixed-point
     * @param y base Y offset in fixed-point
     */
    public final void setOffset(int slot, int x, int y) {
        // No bounds check here; an out-of-range slot throws.
        states[slot][5] = x;
        states[slot][6] = y;
    }

    /**
     * Moves all particles in a slot by a relative offset.
     *
     * @param slot the slot index
     * @param x X movement in fixed-point
     * @param y Y movement in fixed-point
     */
    public final void moveBy(int slot, int x, int y) {
        states[slot][5] += x;
        states[slot][6] += y;
    }

    /**
     * Gets a state value for a slot.
     *
     * <p>State array mapping:
     * <ul>
     *   <li>0: active</li>
     *   <li>1: flags</li>
     *   <li>2: timer</li>
     *   <li>5: base X offset</li>
     *   <li>6: base Y offset</li>
     * </ul>
     * </p>
     *
     * @param slot the slot index
     * @param a state array index
     * @return the state value, or 0 if invalid
     */
    public final int getValue(int slot, int a) {
        if (slot > -1 && slot < states.length) {
            // Index a is not checked; it must be within 0..8.
            return states[slot][a];
        }
        return 0;
    }

    /**
     * Sets a state value for a slot.
     *
     * @param slot the slot index
     * @param a state array index
     * @param value value to set
     * @return true if successful, false if slot is invalid
     */
    public final boolean setValue(int slot, int a, int value) {
        if (slot > -1 && slot < states.length) {
            states[slot][a] = value;
            return true;
        }
        return false;
    }

    /**
     * Finds the first available frame element index in a frame table.
     *
     * @param data the frame table
     * @return index of first free element, or -1 if all used
     */
    public static int findFreeFrame(int[] data) {
        int i, j = 3;
        // Returns the first element whose live flag is 0, among the counted elements only.
        for (i = 0; i < data[0]; i++) {
            if (data[j+0] == 0) {
                return i;
            }
            j += SPR_PARAM_SIZE;
        }
        return -1;
    }

    /**
     * Calculates the frame table offset for an element index.
     *
     * @param index element index
     * @return offset in the frames[] array
     */
    public static final int frameOffset(int index) {
        // e.g. index 2 gives 3 + 24 = 27.
        return 3 + index*SPR_PARAM_SIZE;
    }

    /**
     * Initializes particle parameters for an element.
     *
     * @param states state table
     * @param frames frame table
     * @param sprites animation players
     * @param index element index
     * @param sheet sprite sheet
     * @param labels sequence names
     * @param flags initial live state (1 = live)
     */
    public static final void initFrame(int[] states, int[] frames, AnimationPlayer[] sprites, int index, ResourceTable sheet, String[] labels, int flags) {
        int i = frameOffset(index);

        frames[i+0] = flags;
        if (frames[i+0] == 1) {
            // Any live element marks the slot as having live elements.
            states[7] = 1;

            // Active + count frames
            frames[1]++;
            frames[2]++;
        }

        // Every element starts from the slot's initial value at state index 3.
        frames[i+1] = states[3];

        frames[i+2] = 0;
        frames[i+3] = 0;
        frames[i+4] = 0;

        frames[i+5] = 0;
        frames[i+6] = 0;

        frames[i+7] = 0;

        // Alloc player and set to the next sequence
        if (sprites != null && sheet != null && labels != null) {
            // Alloc frame
            if (sprites[index] == null) {
                sprites[index] = new AnimationPlayer(sheet);
            }

            // Set next sequence name
            sprites[index].setSequenceByName(labels[states[8]]);
            if ((states[1] & SPR_FLAG_LOOP) == 0) {
                // Without LOOP, successive elements cycle through the names; with LOOP all start
                // on the same name.
                states[8]++;
                if (states[8] >= labels.length) {
                    states[8] = 0;
                }
            }

            // Start at the first sequence name
            frames[i+11] = 0;

            // Reset timer
            sprites[index].resetTiming();

            if ((states[1] & SPR_FLAG_RANDOM_FRAME) != 0) {
                // Starts the element at a random frame so elements do not animate in step.
                sprites[index].setFrameIndex(MathUtil.random(sprites[index].framesRemaining()));
            }
        }
    }

    /**
     * Checks if a particle is outside screen bounds.
     *
     * @param x particle X position
     * @param y particle Y position
     * @param width screen width
     * @param height screen height
     * @param player player sprite (for dimensions)
     * @return true if outside bounds, false if inside
     */
    private static boolean isOffScreen(int x, int y, int width, int height, AnimationPlayer player) {
        // player must not be null; advance() passes null when a slot has no players, which would
        // throw here.
        Sprite sheet = player.frameSet;
        int right = x + sheet.originX;
        int left = x - sheet.originX;
        int top = y - sheet.originY;
        int bottom = y + sheet.originY;

        // Outside when the box around x,y, extended by the origin on each side, lies fully beyond
        // 0..width or 0..height.
        return right < 0 || left > width || top > height || bottom < 0;
    }

    /**
     * Renders a slot to the graphics context.
     *
     * <p>Draws each visible element relative to the slot's base offset;
     * elements without a player are drawn as a single point.</p>
     *
     * @param slot the slot index
     * @param g graphics context
     * @param height screen height (for Y coordinate flipping)
     */
    public final void draw(int slot, Graphics g, int height) {
        int i, j, k, x, y;

        // Only -1 is rejected; other negative slots throw.
        if (slot == -1 || slot >= states.length) {
            return;
        }

        // Initial position
        x = states[slot][5];
        y = states[slot][6];
        j = frames[slot][0];

        k = 3;
        if (states[slot][0] == 1) {
            // Draw all particles
            g.setColor(0);

            for (i = 0; i < j; i++) {
                if (frames[slot][k+0] == 1) {
                    int mx = ((x+frames[slot][k+2])>>16);
                    // Y is flipped so larger fixed-point Y draws higher on screen.
                    int my = height - ((y+frames[slot][k+3])>>16);
                    // sprites[slot] must be non-null whenever live elements exist.
                    if (sprites[slot][i] != null) {
                        // Draw particle
                        sprites[slot][i].drawAt(g, mx, my);
                    } else {
                        // A one-pixel line draws a single black point.
                        g.drawLine(mx, my, mx, my);
                    }
                }
                k += SPR_PARAM_SIZE;
            }
        }
    }

    // E N U M
    //

    /** Number of frame elements per particle. */
    private static final int SPR_PARAM_SIZE = 12;
    /** Enables bounds checks and animation updates of the elements. */
    private static final int SPR_FLAG_ACTIVE = 32;
    /** Go to the next sequence on animation end. */
    private static final int SPR_FLAG_LOOP = 4;
    /** Restart the last sequence on animation end. */
    private static final int SPR_FLAG_CIRCLE = 8;
    /** Start each element at a random frame. */
    private static final int SPR_FLAG_RANDOM_FRAME = 2;
    

    // M A T H
    //

    /** 3D unit vector (1, 0, 0). */
    public static final int VECTOR3_UNIT_X[] = { 1 << 16, 0, 0 };

    /**
     * Shared scratch buffers make the math methods non-reentrant but allow res to alias the input.
     */
    public static int scratchA[] = new int[12];
    public static int scratchB[] = new int[4];

    /**
     * Multiplies a 3x4 matrix by a 3D vector.
     *
     * @param mat matrix (12 values)
     * @param vec input vector (3 values)
     * @param res result vector (3 values)
     */
    public static void multiplyMatrixVector(int mat[], int vec[], int res[]) {
        // Row-major 3x4 matrix with translation in column 3; values are 16.16 fixed-point.
        scratchA[0] =
                MathUtil.mul(mat[0+0], vec[0]) +
                MathUtil.mul(mat[0+1], vec[1]) +
                MathUtil.mul(mat[0+2], vec[2]) + mat[0+3];
        scratchA[1] =
                MathUtil.mul(mat[4+0], vec[0]) +
                MathUtil.mul(mat[4+1], vec[1]) +
                MathUtil.mul(mat[4+2], vec[2]) + mat[4+3];
        scratchA[2] =
                MathUtil.mul(mat[8+0], vec[0]) +
                MathUtil.mul(mat[8+1], vec[1]) +
                MathUtil.mul(mat[8+2], vec[2]) + mat[8+3];
        // Results go through scratch first so res may be the same array as vec.
        res[0] = scratchA[0];
        res[1] = scratchA[1];
        res[2] = scratchA[2];
    }

    /**
     * Converts a quaternion to a 3x4 transformation matrix.
     *
     * @param q1 input quaternion
     * @param m1 output matrix (12 values)
     */
    public static void quaternionToMatrix(int q1[], int m1[]) {
        int w = q1[3];
        int x = q1[0];
        int y = q1[1];
        int z = q1[2];

        // Calculate coefficients
        int x2 = MathUtil.mul(x, x) << 1; // 2*x*x
        int y2 = MathUtil.mul(y, y) << 1;
        int z2 = MathUtil.mul(z, z) << 1;
        int xy = MathUtil.mul(x, y) << 1;
        int xz = MathUtil.mul(x, z) << 1;
        int yz = MathUtil.mul(y, z) << 1;
        int wx = MathUtil.mul(w, x) << 1;
        int wy = MathUtil.mul(w, y) << 1;
        int wz = MathUtil.mul(w, z) << 1;

        // 1 << 16 is 1.0 in 16.16 fixed-point.
        m1[0+0] = (1 << 16) - y2 - z2;
        m1[0+1] = xy - wz;
        m1[0+2] = xz + wy;
        m1[0+3] = 0;

        m1[4+0] = xy + wz;
        m1[4+1] = (1 << 16) - x2 - z2;
        m1[4+2] = yz - wx;
        m1[4+3] = 0;

        m1[8+0] = xz - wy;
        m1[8+1] = yz + wx;
        m1[8+2] = (1 << 16) - x2 - y2;
        m1[8+3] = 0;
    }

    /**
     * Creates a unit quaternion from a rotation angle around an axis.
     *
     * @param r output quaternion
     * @param a rotation angle in 16.16 fixed-point
     * @param v rotation axis
     */
    public static void quaternionFromAxisAngle(int r[], int a, int v[]) {
        // Half the angle, used for the cosine term.
        int halfAngle = a >> 1;
        int sine = MathUtil.sin(a >> 1);

        r[3] = MathUtil.cos(halfAngle);
        r[0] = MathUtil.mul(sine, v[0]);
        r[1] = MathUtil.mul(sine, v[1]);
        r[2] = MathUtil.mul(sine, v[2]);
        // Normalizing absorbs rounding error from the fixed-point sine and cosine.
        normalizeQuaternion(r, r);
    }

    /**
     * Normalizes a quaternion to unit length.
     *
     * @param r output quaternion
     * @param q input quaternion
     */
    private static void normalizeQuaternion(int r[], int q[]) {
        int mag2 = MathUtil.mul(q[3], q[3]) +
            MathUtil.mul(q[0], q[0]) +
            MathUtil.mul(q[1], q[1]) +
            MathUtil.mul(q[2], q[2]);
        // The shift by 8 turns the square root of a 16.16 value back into 16.16, assuming
        // MathUtil.sqrt returns an integer root of the raw value.
        int mag = MathUtil.sqrt(mag2) << 8;
        // A zero quaternion gives mag 0 and a division by zero here.
        int norm = MathUtil.div(1 << 16, mag);
        // Scale quaternion components
        r[3] = MathUtil.mul(norm, q[3]);
        r[0] = MathUtil.mul(norm, q[0]);
        r[1] = MathUtil.mul(norm, q[1]);
        r[2] = MathUtil.mul(norm, q[2]);
    }

    /**
     * Multiplies two quaternions.
     *
     * @param r result quaternion
     * @param q1 first quaternion
     * @param q2 second quaternion
     */
    public static void multiplyQuaternions(int r[], int q1[], int q2[]) {
        int qw1 = q1[3];
        int qx1 = q1[0];
        int qy1 = q1[1];
        int qz1 = q1[2];
        int qw2 = q2[3];
        int qx2 = q2[0];
        int qy2 = q2[1];
        int qz2 = q2[2];

        // Calculates the quaternion
        scratchB[3] = MathUtil.mul(qw1, qw2) -
            MathUtil.mul(qx1, qx2) -
            MathUtil.mul(qy1, qy2) -
            MathUtil.mul(qz1, qz2);
        scratchB[0] = MathUtil.mul(qw1, qx2) +
            MathUtil.mul(qx1, qw2) +
            MathUtil.mul(qy1, qz2) -
            MathUtil.mul(qz1, qy2);
        scratchB[1] = MathUtil.mul(qw1, qy2) +
            MathUtil.mul(qy1, qw2) +
            MathUtil.mul(qz1, qx2) -
            MathUtil.mul(qx1, qz2);
        scratchB[2] = MathUtil.mul(qw1, qz2) +
            MathUtil.mul(qx1, qy2) +
            MathUtil.mul(qz1, qw2) -
            MathUtil.mul(qy1, qx2);

        // Copied at the end so r may alias q1 or q2.
        r[3] = scratchB[3];
        r[0] = scratchB[0];
        r[1] = scratchB[1];
        r[2] = scratchB[2];
    }

    // H E L P E R S
    //

    /**
     * Creates a new frame table with room for up to MAX_SLOTS elements.
     *
     * @param size preferred maximum number of elements
     * @return new frame table array
     */
    private static int[] newFrameTable(int size) {
        int real = size;
        if (real >= MAX_SLOTS) {
            // Capacity never exceeds MAX_SLOTS elements, e.g. 20 gives 3 + 240 = 243 ints.
            real = MAX_SLOTS;
        }
        int[] table = new int[SPR_PARAM_SIZE * real + 3];
        table[0] = real;
        table[1] = 0;
        return table;
    }

    /**
     * Creates a new 9-element state table.
     *
     * @return new state table array
     */
    private static int[] newStateTable() {
        return new int[9];
    }

}
