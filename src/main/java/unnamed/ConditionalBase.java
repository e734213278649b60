package unnamed;

/**
 * Key state checking via {@link KeyInputState}.
 */
public abstract class ConditionalBase extends DebugCanvas {

    // Key code groups checked with hasAny
    public static final int fireKeys[] = { 14, 5 };

    public static final int leftKeys[] = { 17, 4 };

    public static final int rightKeys[] = { 18, 6 };

    public static final int upKeys[] = { 15, 2 };

    public static final int downKeys[] = { 16, 8 };

    /**
     * Returns whether any key in the candidate array was just pressed.
     *
     * @param keys array of key codes to check
     */
    public final boolean hasAny(int keys[]) {
        for (int i = 0; i < keys.length; i++) {
            if (isPressedEdge(keys[i])) {
                return true;
            }
        }
        return false;
    }
}
