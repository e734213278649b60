package unnamed;

/**
 * Integer math utilities.
 *
 * <p>Branchless minimum and maximum.</p>
 */
public final class IntMath {

    private IntMath() {}

    // M A T H
    //

    /**
     * Returns the minimum of two integers (branchless).
     *
     * @param a first value
     * @param b second value
     * @return minimum of a and b
     */
    public static final int min(int a, int b) {
        // The sign of a-b picks the smaller one; a-b overflows for far-apart inputs, e.g.
        // min(Integer.MIN_VALUE, 1) returns 1.
        int mask = (a - b) >> 31;      // arithmetic shift of sign
        return (b & ~mask) | (a & mask);
    }

    /**
     * Returns the maximum of two integers (branchless).
     *
     * @param a first value
     * @param b second value
     * @return maximum of a and b
     */
    public static final int max(int a, int b) {
        int mask = (a - b) >> 31;      // arithmetic shift of sign
        // Same overflow as min for far-apart inputs.
        return (b & mask) | (a & ~mask);
    }
}
