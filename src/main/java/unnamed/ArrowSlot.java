package unnamed;

/**
 * Health starts at 100, and ids stays null until it is set.
 */
public final class ArrowSlot {
    public String label;
    public int health;
    public int speed;
    public int[] ids;

    public ArrowSlot(String label) {
        ids = null;
        this.label = label;
        health = 100;
        speed = 0;
    }
}
