/*
 * Checks MathUtil's fixed-point arithmetic (16.16, where 65536 is 1.0), its 256-step angle tables,
 * random draws, colour blending and small index helpers. Each test calls the static methods
 * directly, without starting the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MathUtil rules the games rest on. */
public class MathUtilTest {

    @Test
    public void mulAndDivWorkOnTheSixteenSixteenScale() {
        // 3.0 times 1.0 stays 3.0, and 1.0 times 0.5 gives 0.5, which is 1 << 15.
        assertEquals(3 << 16, MathUtil.mul(3 << 16, 1 << 16));
        assertEquals(1 << 15, MathUtil.mul(1 << 16, 1 << 15));
        // 35.0 * 1.0 overflows an int product; the long intermediate keeps it
        assertEquals(35 << 16, MathUtil.mul(35 << 16, 65536));
        // The sign is kept: -4.0 times 0.5 gives -2.0.
        assertEquals(-(2 << 16), MathUtil.mul(-(4 << 16), 1 << 15));
        // ms to 16.16 seconds, as the particle emitter uses it
        assertEquals((32 << 16) / 1000, MathUtil.div(32 << 16, 65536000));
        // 1.0 divided by 4.0 gives 0.25, which is 1 << 14.
        assertEquals(1 << 14, MathUtil.div(1 << 16, 4 << 16));
    }

    @Test(expected = ArithmeticException.class)
    public void divByZeroThrows() {
        // A zero divisor surfaces as the JVM's ArithmeticException, not as a returned value.
        MathUtil.div(1, 0);
    }

    @Test
    public void sqrtIsTheIntegerFloorRoot() {
        // Checks r*r <= x < (r+1)*(r+1) for every x below 100000, which pins r as the floor root.
        for (int x = 0; x < 100000; x++) {
            int r = MathUtil.sqrt(x);
            assertTrue(x + " -> " + r, r * r <= x && (r + 1) * (r + 1) > x);
        }
        // 46340 squared is 2147395600, which is within Integer.MAX_VALUE, while 46341 squared
        // would exceed it. Negative input yields 0.
        assertEquals(46340, MathUtil.sqrt(Integer.MAX_VALUE));
        assertEquals(0, MathUtil.sqrt(-5));
        // a unit vector rebuilt from one 16.16 component, as the movers do
        int vx = MathUtil.sqrt(65536 - MathUtil.mul(22860, 22860)) << 8;
        assertTrue(Math.abs(vx - 61420) < 300);
    }

    @Test
    public void sinAndCosAreExactAtTheQuadrantPoints() {
        // A full turn is 256 steps, so q * 64 walks the quarter turns. The cosine at each point is
        // the sine a quarter turn later.
        int[] sin = {0, 65536, 0, -65536};
        for (int q = 0; q < 4; q++) {
            assertEquals(sin[q], MathUtil.sin(q * 64));
            assertEquals(sin[(q + 1) % 4], MathUtil.cos(q * 64));
        }
    }

    @Test
    public void sinAndCosWrapNegativeAndLargeAngles() {
        // (0 - 45) * 256 / 360 and (360 + 44) * 256 / 360, as Mover passes them
        assertEquals(MathUtil.sin(256 - 32), MathUtil.sin(-32));
        // 287 is 256 + 31, so it wraps to 31.
        assertEquals(MathUtil.cos(287 - 256), MathUtil.cos(287));
        assertEquals(-MathUtil.sin(32), MathUtil.sin(-32));
        assertEquals(MathUtil.sin(5), MathUtil.sin(5 + 256 * 7));
    }

    @Test
    public void angleOfInvertsTheDegreeSineAndCosine() {
        for (int d = 0; d < 360; d++) {
            // angleOf works in degrees and angleTo in 256ths of a turn. Each may be one unit off,
            // measured around the wrap, so 359 against 0 counts as 1.
            int a = MathUtil.angleOf(MathUtil.cosDeg(d), MathUtil.sinDeg(d));
            int diff = Math.abs(a - d);
            assertTrue(d + " -> " + a, Math.min(diff, 360 - diff) <= 1);
        }
        for (int s = 0; s < 256; s++) {
            int a = MathUtil.angleTo(MathUtil.cos(s), MathUtil.sin(s));
            int diff = Math.abs(a - s);
            assertTrue(s + " -> " + a, Math.min(diff, 256 - diff) <= 1);
        }
        assertEquals(0, MathUtil.angleOf(0, 0));
        // -690 degrees is 30 degrees less two full turns.
        assertEquals(MathUtil.sinDeg(30), MathUtil.sinDeg(30 - 720));
    }

    @Test
    public void randomDrawsStayInTheirBounds() {
        MathUtil.reset();
        MathUtil.seed(42);
        assertEquals(0, MathUtil.random(0));
        for (int i = 0; i < 2000; i++) {
            int r = MathUtil.random(3);
            assertTrue(r >= 0 && r < 3);
            int range = MathUtil.random(-4, 4);
            assertTrue(range >= -4 && range <= 4);
            // 180 degrees is 128 of 256 steps, so randomAngle(180) stays within half a turn either
            // way.
            int angle = MathUtil.randomAngle(180);
            assertTrue(angle >= -128 && angle <= 128);
        }
    }

    @Test
    public void blendGoesFromTheFirstColourToTheSecondPerChannel() {
        assertEquals(0xFF0000, MathUtil.blend(0xFF0000, 0x0000FF, 0));
        assertEquals(0x0000FF, MathUtil.blend(0xFF0000, 0x0000FF, 100));
        // At 50, red falls from 255 to 0x80 and blue rises from 0 to 0x7F. 150 lies beyond 100 and
        // gives the second colour.
        assertEquals(0x80007F, MathUtil.blend(0xFF0000, 0x0000FF, 50));
        assertEquals(0x0000FF, MathUtil.blend(0xFF0000, 0x0000FF, 150));
    }

    @Test
    public void indexHelpersMapFlagsAndTurns() {
        assertEquals(0, MathUtil.bitIndex(1));
        // bitIndex gives the power of two: 8192 is 2^13, and 0x20000 is 2^17.
        assertEquals(13, MathUtil.bitIndex(8192));
        assertEquals(17, MathUtil.bitIndex(0x20000));
        for (int n = 1; n <= 25; n++) {
            // cycleIndex runs from 1 to 12 and starts over, so 12 gives 12, 13 gives 1 and 25
            // gives 1.
            assertEquals((n - 1) % 12 + 1, MathUtil.cycleIndex(n, 12));
        }
        assertEquals(900, MathUtil.clamp(1500, 0, 900));
        assertEquals(168, MathUtil.roundUp(167));
        assertEquals(-1, MathUtil.sign(-7));
        assertEquals(0, MathUtil.sign(0));
        assertEquals(5, MathUtil.stepDown(2, 5));
        assertEquals(5, MathUtil.stepUp(8, 5));
    }
}
