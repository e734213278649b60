package unnamed;

import java.util.Random;

/**
 * Static math helpers of the games: 16.16 fixed point, integer roots, a 256-step sine table,
 * degree helpers, random draws over one generator, colour blending and small index helpers.
 *
 * <p>No floating point: angles are either 256 steps a circle or whole degrees, and sine and
 * cosine are 16.16 values (65536 = 1.0).</p>
 */
public final class MathUtil {

    /** round(65536 * sin(2 * pi * i / 256)) for the first quarter, i = 0..64. */
    private static final int[] SINE = {
        0, 1608, 3216, 4821, 6424, 8022, 9616, 11204, 12785, 14359, 15924, 17479, 19024, 20557,
        22078, 23586, 25080, 26558, 28020, 29466, 30893, 32303, 33692, 35062, 36410, 37736, 39040,
        40320, 41576, 42806, 44011, 45190, 46341, 47464, 48559, 49624, 50660, 51665, 52639, 53581,
        54491, 55368, 56212, 57022, 57798, 58538, 59244, 59914, 60547, 61145, 61705, 62228, 62714,
        63162, 63572, 63944, 64277, 64571, 64827, 65043, 65220, 65358, 65457, 65516, 65536
    };

    private static Random rnd = new Random();

    private MathUtil() {}

    // F I X E D   P O I N T
    //

    /** 16.16 product, with a long intermediate so that large operands do not overflow. */
    public static int mul(int a, int b) {
        // Example: mul(0x18000, 0x20000) = 1.5 * 2.0 = 0x30000 (3.0).
        return (int)(((long)a * b) >> 16);
    }

    public static int fixedMul(int a, int b) {
        return mul(a, b);
    }

    /** 16.16 quotient; b == 0 throws ArithmeticException. */
    public static int div(int a, int b) {
        // Example: div(0x10000, 0x20000) = 0x8000 (0.5). The long shift keeps a's upper bits until
        // the cast back to int.
        return (int)(((long)a << 16) / b);
    }

    /** Integer floor square root of x; 0 for x <= 0 (a 16.16 input gives an 8.8 result). */
    public static int sqrt(int x) {
        if (x <= 0) {
            return 0;
        }
        int root = 0;
        int bit = 1 << 30;
        // Start from the highest power of four that is not above x.
        while (bit > x) {
            bit >>= 2;
        }
        while (bit != 0) {
            // Examples: sqrt(10) = 3, sqrt(65536) = 256.
            if (x >= root + bit) {
                x -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    // A N G L E S
    //

    /** Sine of a 256-step angle (any int, taken modulo 256), as 16.16. */
    public static int sin(int a) {
        a &= 255;
        int q = a & 63;
        // a >> 6 is the quadrant. The table is read backwards (64 - q) in quadrants 1 and 3 and
        // negated in 2 and 3; sin(64) = 65536, sin(192) = -65536.
        switch (a >> 6) {
            case 0: return SINE[q];
            case 1: return SINE[64 - q];
            case 2: return -SINE[q];
            default: return -SINE[64 - q];
        }
    }

    public static int cos(int a) {
        // A quarter turn is 64 steps, so cos(0) = sin(64) = 65536.
        return sin(a + 64);
    }

    /** Sine of an angle in degrees (any int, taken modulo 360), as 16.16, interpolated in the table. */
    public static int sinDeg(int d) {
        // Java's % keeps the sign of d, hence the correction for negative angles.
        d %= 360;
        if (d < 0) {
            d += 360;
        }
        // Example: d = 90 gives pos 16384, so step 64 and frac 0, giving 65536. At d = 359, step +
        // 1 is 256, which sin wraps to 0.
        int pos = (d << 16) / 360;          // 256 steps with 8 fraction bits
        int step = pos >> 8;
        int frac = pos & 255;
        return sin(step) + ((sin(step + 1) - sin(step)) * frac >> 8);
    }

    public static int cosDeg(int d) {
        return sinDeg(d + 90);
    }

    /** The direction of (x, y) in whole degrees, 0..359, measured like atan2(y, x); (0, 0) gives 0. */
    public static int angleOf(int x, int y) {
        long ax = abs(x);
        long ay = abs(y);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // least angle a in 0..90 whose tangent reaches ay/ax
        int lo = 0;
        int hi = 90;
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            // This compares tangents without dividing: ay / ax <= sin / cos. Longs keep the 16.16
            // products from overflowing.
            if (ay * cosDeg(mid) <= ax * sinDeg(mid)) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        // Here gap(lo) <= 0 < gap(lo - 1). A negative sum means lo overshoots by more, in these
        // scaled units, than lo - 1 falls short.
        if (lo > 0 && ay * cosDeg(lo) - ax * sinDeg(lo) + (ay * cosDeg(lo - 1) - ax * sinDeg(lo - 1)) < 0) {
            // the bracket's lower end lies nearer
            lo--;
        }
        // The first-quadrant angle is mirrored into the quadrant of (x, y). With y < 0 and lo = 0
        // this gives 360, which % 360 turns into 0.
        int d = x >= 0 ? (y >= 0 ? lo : 360 - lo) : (y >= 0 ? 180 - lo : 180 + lo);
        return d % 360;
    }

    /** The direction of (x, y) in 256 steps, 0..255. */
    public static int angleTo(int x, int y) {
        // The + 180 rounds to the nearest step: 90 degrees gives (23040 + 180) / 360 = 64.
        return (angleOf(x, y) * 256 + 180) / 360 & 255;
    }

    /** A random angle within +-h degrees, in 256 steps. */
    public static int randomAngle(int h) {
        // Example: h = 45 gives -45..45 degrees, which is -32..32 steps. The division truncates
        // towards zero.
        return random(-h, h) * 256 / 360;
    }

    // I N T E G E R S
    //

    public static int abs(int a) {
        return a < 0 ? -a : a;
    }

    public static int sign(int a) {
        return a > 0 ? 1 : a < 0 ? -1 : 0;
    }

    public static int max(int a, int b) {
        return IntMath.max(a, b);
    }

    /** Moves down towards target without passing below it. */
    public static int stepDown(int value, int target) {
        return IntMath.max(value, target);
    }

    /** Moves up towards target without passing above it. */
    public static int stepUp(int value, int target) {
        return IntMath.min(value, target);
    }

    /** v limited to lo..hi, both inclusive. */
    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /** A 1-based count n wrapped into 1..length. */
    public static int cycleIndex(int n, int length) {
        // Examples: cycleIndex(5, 4) = 1 and cycleIndex(4, 4) = 4. n must be at least 1, because n
        // = 0 gives 0.
        return (n - 1) % length + 1;
    }

    /** The position of the single set bit of flag (1 gives 0, 0x20000 gives 17). */
    public static int bitIndex(int flag) {
        int i = 0;
        // The unsigned shift makes a flag with the sign bit give 31. A flag of 0 gives 0.
        while ((flag >>>= 1) != 0) {
            i++;
        }
        return i;
    }

    public static int wrapIndex(int flag) {
        return bitIndex(flag);
    }

    public static int average(int a, int b) {
        return (a + b) / 2;
    }

    /** A layout size rounded up to even, so that halving it keeps the layout centred. */
    public static int roundUp(int v) {
        // Examples: 7 becomes 8, 8 stays 8, and -3 becomes -2.
        return v + 1 & ~1;
    }

    public static int roundSize(int v) {
        return roundUp(v);
    }

    // C O L O U R
    //

    /** Blends two RGB colours per channel: percent 0 gives c1, 100 gives c2. */
    public static int blend(int c1, int c2, int percent) {
        // Values outside 0..100 act as 0 or 100.
        percent = clamp(percent, 0, 100);
        int out = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            // Only the low three bytes are blended, so the result carries no alpha.
            int a = c1 >> shift & 0xFF;
            int b = c2 >> shift & 0xFF;
            // Example: channel 100 to 200 at 33% gives 100 + 100 * 33 / 100 = 133. The division
            // truncates towards zero.
            out |= (a + (b - a) * percent / 100) << shift;
        }
        return out;
    }

    public static int blendColor(int c1, int c2, int percent) {
        return blend(c1, c2, percent);
    }

    public static int lerp(int c1, int c2, int percent) {
        return blend(c1, c2, percent);
    }

    // R A N D O M
    //

    public static void reset() {
        // This drops any earlier seed, so later draws can no longer be repeated.
        rnd = new Random();
    }

    public static void seed(long seed) {
        rnd.setSeed(seed);
    }

    /** A random int in 0..n-1; 0 when n <= 0. */
    public static int random(int n) {
        // >>> 1 clears the sign bit, so % n never gives a negative value.
        return n <= 0 ? 0 : (rnd.nextInt() >>> 1) % n;
    }

    /** A random int in lo..hi, both inclusive. */
    public static int random(int lo, int hi) {
        // When hi < lo the size is <= 0, and the result is lo.
        return lo + random(hi - lo + 1);
    }

    public static int randomInt(int n) {
        return random(n);
    }

    public static int randomBelow(int n) {
        return random(n);
    }

    public static int randomRange(int lo, int hi) {
        return random(lo, hi);
    }
}
