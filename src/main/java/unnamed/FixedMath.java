package unnamed;

// Static helpers for 12-bit fixed-point multiplication and division.
public abstract class FixedMath {
    public static int multiply(int i, int j) {
        // Values are 20.12 fixed point; the product is shifted down by 12. Example: 8192 * 6144 >>
        // 12 = 12288, which is 2.0 * 1.5 = 3.0.
        return (int) ((long) i * (long) j >> 12);
    }

    public static int divide(int i, int j) {
        // Shifted up by 24 and then down by 12, a net 12 bits. Example: 12288 / 8192 gives 6144,
        // which is 1.5. A j of zero throws ArithmeticException.
        return (int) (((long) i << 24) / (long) j >> 12);
    }

}
