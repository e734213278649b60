package unnamed;

/**
 * frameDelay starts at 100, and ids stays null until it is set.
 */
public final class ArrowSlot {
    public String label;
    public int frameDelay;
    public int endMode;
    public int[] ids;

    public ArrowSlot(String label) {
        ids = null;
        this.label = label;
        frameDelay = 100;
        endMode = 0;
    }
}
