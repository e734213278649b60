package unnamed;

/**
 * Buy menu with a stack of up to five selectable lines.
 *
 * <p>Each line stores 7 numeric values: current count, step, upper bound,
 * price, maximum, key mode and jump flag.</p>
 */
public abstract class ValueTracker extends TextInput {

    /** Line values, 7 shorts per line. */
    private short shop[];

    /** Currently selected line index. */
    private int curline;

    /** Clears the line stack. */
    public final void resetValues() {
        // Init shop array
        curline = -1;
        // Five lines of seven shorts.
        final int SHOP_SIZE = 35;
        shop = new short[SHOP_SIZE];
    }

    /**
     * Appends a new option to the menu.
     *
     * @param current  current value, divided by price to give the step
     * @param max      maximum possible value
     * @param price    price of one unit
     * @param keyMode  key mode (1 selects the alternate keys)
     * @param jump     if true, the jump key adds one step
     */
    public final void push(int current, int max, int price, int keyMode, boolean jump) {
        // A sixth push overwrites line 4.
        curline = Math.min(curline+1, 4);
        final int NEXT = curline*7;

        // Value
        if (price != 0) {
            // Integer division, e.g. current 250 and price 100 give a step of 2; values are
            // truncated to short.
            shop[NEXT+1] = (short)(current / price);
            shop[NEXT+2] = (short)(max - shop[NEXT+1]);
        } else {
            shop[NEXT+1] = 0;
            shop[NEXT+2] = 0;
        }

        // Init line
        shop[NEXT+3] = (short)price;
        shop[NEXT+4] = (short)max;
        shop[NEXT+0] = 0;
        shop[NEXT+6] = (short)(jump ? 1 : 0);

        // Key mode
        shop[NEXT+5] = (short)keyMode;
    }

    /** Removes the current option from the menu. */
    public final void pop() {
        // Popping the last line leaves index 0 selected, never -1, until reset().
        curline = Math.max(curline-1, 0);
    }

    /** Handles shop input; returns whether the value changed. */
    public final boolean needsRefresh() {
        boolean changed = false;

        // Update
        if (curline != -1) {
            final int NEXT = curline*7;

            // Values and flags
            boolean altKeys = (shop[NEXT+5] == 1);
            short value = shop[NEXT+0];
            short new_value = shop[NEXT+0];
            short remaining = shop[NEXT+2];
            short max = shop[NEXT+4];
            short step = shop[NEXT+1];
            boolean jump = (shop[NEXT+6] == 1);

            // Buy/sell
            if (hasAny(altKeys ? ConditionalBase.rightKeys : ConditionalBase.downKeys)) {
                // Value rises by one up to max minus step.
                if (new_value < remaining) {
                    new_value = (short)Math.min(new_value+1, remaining);
                }
            } else if (hasAny(altKeys ? ConditionalBase.leftKeys : ConditionalBase.upKeys)) {
                new_value = (short)Math.max(new_value-1, 0);
            } else if (jump && hasAny(ConditionalBase.fireKeys) && new_value < (max-step)) {
                new_value = (short)Math.min(new_value+step, max-step);
            }

            // Set new value
            shop[NEXT+0] = new_value;

            changed = value != new_value;
        }

        return changed;
    }

    /** Checks whether the current value reached the maximum minus one step. */
    public final boolean isAtMax() {
        if (curline != -1) {
            final int NEXT = curline*7;
            // True once the value is at or above max minus step.
            return !(shop[NEXT+0] < (shop[NEXT+4]-shop[NEXT+1]));
        }
        return true;
    }

    /** Checks if we're in 0. */
    public final boolean isAtZero() {
        if (curline != -1) {
            final int NEXT = curline*7;
            return !(shop[NEXT+0] != 0);
        }
        return true;
    }

    /** Adds one step to the current value, clamped to max-step. */
    public final void stepForward() {
        // Clamp
        final int NEXT = curline*7;
        short value = shop[NEXT+0];
        short max = shop[NEXT+4];
        short step = shop[NEXT+1];
        if (value < (max-step)) {
            value = (short)Math.min(value+step, max-step);
        }
        shop[NEXT+0] = value;
    }

    /** Returns the current value times the price. */
    public final int getProduct() {
        final int NEXT = curline*7;
        // Computed in int, so the short product cannot overflow.
        return shop[NEXT+0]*shop[NEXT+3];
    }

    /** Returns the step of the current option. */
    public final int getStep() {
        final int NEXT = curline*7;
        return shop[NEXT+1];
    }

    /** Returns the maximum of the current option. */
    public final int getMax() {
        final int NEXT = curline*7;
        return shop[NEXT+4];
    }

    /** Returns the current value. */
    public final int getCurrent() {
        final int NEXT = curline*7;
        return shop[NEXT+0];
    }
}
