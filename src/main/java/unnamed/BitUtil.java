package unnamed;

public final class BitUtil {

    /**
     * Checks that every bit set in {@code value} is also set in {@code flags}.
     */
    public static boolean hasFlags(int value, int flags) {
        // An empty value (0) always passes.
        return (value & flags) == value;
    }
}
