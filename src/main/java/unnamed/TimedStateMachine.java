package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// State machine driving CursorState screens: tracks the current state (stateId) and its
// timers, handles key-driven paging and navigation, and switches states via subclass callbacks.
public abstract class TimedStateMachine
        extends ValueTracker {
    public CursorState current;
    private CursorState pendingState;
    public int stateId;
    private long elapsedTotal;
    private long elapsedState;
    private Vector entries;

    public final void initMenu() {
        current = new CursorState();
        createContent();
        resetValues();
    }

    public final void reset() {
        // Drops entries queued by addEntry and not yet taken by takeResult.
        entries = null;
        stateId = 0;
        current.setStyle(0);
        current.setHeader((char[][]) null);
        current.setFirstLabel(null, -3);
        current.setSecondLabel(null, -3);
        // -1 turns off the time limit that update checks.
        current.setTimeLimit(-1);
        // -1 turns off the repeating timer that update checks.
        current.setTimerPeriod(-1);
        current.reset();
    }

    /**
     * Starts a new pending state that takeResult returns; any earlier pending state is dropped.
     */
    public final void buildEntry(int kind, int style, char[] text, char[] firstLabel, int firstTarget, char[] secondLabel, int secondTarget) {
        pendingState = new CursorState();
        int counters[];
        (counters = pendingState.getCounters())[0] = kind;
        counters[1] = style;
        counters[5] = -1;
        counters[6] = -1;
        pendingState.reset();
        // Text is cleared first so that, when the 65536 flag is not set, no key text from an
        // earlier entry remains.
        showText((char[]) null);
        // With the 65536 flag set, the text goes to showText and is not resolved into a header.
        if (BitUtil.hasFlags(65536, style)) {
            showText(text);
        } else {
            char[][] header = text == null ? (char[][]) null : resolveNames(text, (char[][]) null, style, kind, -1);
            pendingState.setHeader(header);
        }
        pendingState.setFirstLabel(firstLabel, firstTarget);
        pendingState.setSecondLabel(secondLabel, secondTarget);
        pendingState.setExtra(null);
    }

    /**
     * Must follow buildEntry, because pendingState supplies the raw style.
     */
    public final void addEntry(int kind, int entryId, char[] text, char[][] names, int target) {
        char[][] lines = resolveNames(text, names == null ? (char[][]) null : names, pendingState.getRawStyle(), kind, entryId);
        if (entries == null) {
            entries = new Vector(2);
        }
        // Entries are stored in pairs: the resolved lines, then an int pair {entryId, target};
        // takeResult depends on this order.
        entries.addElement(lines);
        entries.addElement(new int[]{entryId, target});
    }

    public final CursorState takeResult() {
        CursorState result = pendingState;
        pendingState = null;
        if (entries != null) {
            // Two vector elements per page, so 6 elements give 3 pages.
            result.allocateLines(entries.size() / 2);
            int i = 0;
            while (i < entries.size()) {
                int pair[] = (int[]) entries.elementAt(i + 1);
                result.setPageLines(i / 2, (char[][]) entries.elementAt(i + 0), pair[0]);
                result.setTarget(i / 2, pair[1]);
                i += 2;
            }
            entries = null;
            return result;
        } else {
            return result;
        }
    }

    /**
     * The state timer restarts even when the state is re-entered with the same id; the total time,
     * which holds input back for one tick, restarts only for another id, so that a page rebuilt in
     * place (the blinking cursor of the text entry) loses no key.
     */
    public final void switchTo(int id) {
        int previous = stateId;
        stateId = id;
        elapsedTotal = id != previous ? 0L : elapsedTotal;
        elapsedState = 0L;
        current = createState(id, previous);
        currentText = current.getFirstLabel();
        savedText = current.getSecondLabel();
        // onLeave runs only when the id really changes.
        if (id != previous) {
            onLeave(current, id);
        }
    }

    public final void paintMenu(Graphics g) {
        drawState(g, current, stateId);
    }

    public final void updateMenu(int elapsed) {
        // The elapsed time before this tick; input is skipped on the first tick after switchTo, so
        // a key held during a switch does not fire in the new state.
        long before = elapsedTotal;
        elapsedTotal += elapsed;
        elapsedState += elapsed;
        int kind = current.getKind();
        onTick(elapsed, kind);
        if (before > 0) {
            int style;
            if ((style = current.getStyle()) != 1 && needsRefresh()) {
                onLeave(current, stateId);
            }
            // Styles 4 and 8 use edge-triggered keys; other styles use the fire, up and down key
            // sets, which kind 7 ignores.
            int edge = (style == 4
                    || style == 8) ? 1 : 0;
            if (style == 4) {
                editName(elapsed);
            } else if (style == 8) {
                editPassword(elapsed);
            } else if (edge != 0 && isPressedEdge(16) || edge == 0 && hasAny(downKeys) && kind != 7) {
                current.nextPage();
            } else if (edge != 0 && isPressedEdge(15) || edge == 0 && hasAny(upKeys) && kind != 7) {
                current.previousPage();
            }
            if (edge != 0 && isPressedEdge(14) || edge == 0 && hasAny(fireKeys) && kind != 7) {
                navigate();
            } else if (isPressedEdge(21) && kind != 7) {
                char[] label = currentText;
                int target;
                // -3 means the label has no target; -2 uses the cursor target, -1 runs onAction,
                // and any other value is a state id.
                if ((target = current.indexOfLabel(label)) != -3) {
                    if (target == -2) {
                        navigate();
                    } else if (target == -1) {
                        onAction(current, stateId, label);
                    } else {
                        switchTo(target);
                    }
                }
            } else if (isPressedEdge(22)) {
                char[] label = savedText;
                int target;
                if ((target = current.indexOfLabel(label)) != -3) {
                    if (target == -2) {
                        navigate();
                    } else if (target == -1) {
                        onAction(current, stateId, label);
                    } else {
                        switchTo(target);
                    }
                }
            }
        }
        int timeLimit;
        // The time limit compares against total time, so onTimeout fires again on every tick once
        // the limit has passed.
        if ((timeLimit = current.getTimeLimit()) != -1 && elapsedTotal > timeLimit) {
            onTimeout(stateId);
        }
        int timerLimit;
        if ((timerLimit = current.getTimerPeriod()) != -1 && elapsedState > timerLimit) {
            // Subtracting keeps any overshoot. With limit 100 and elapsed 130, 30 carries over
            // into the next period.
            elapsedState -= timerLimit;
            onTimerWrap(stateId);
        }
    }

    private void navigate() {
        int i;
        // The cursor value for the current index: -3 does nothing, -1 calls onEnter, and any other
        // value switches state.
        if ((i = current.getTargets()[current.getCurrentIndex()]) != -3) {
            if (i == -1) {
                onEnter(current, stateId);
                return;
            }
            switchTo(i);
        }
    }

    public abstract char[][] resolveNames(char text[], char names[][], int i, int j, int k);

    public abstract void onEnter(CursorState cursorstate, int i);

    public abstract void onAction(CursorState cursorstate, int i, Object obj);

    public abstract void onTimeout(int i);

    public abstract void onTimerWrap(int i);

    public abstract CursorState createState(int id, int previous);

    public abstract void onLeave(CursorState cursorstate, int i);

    public abstract void drawState(Graphics g, CursorState cursorstate, int i);

    public abstract void createContent();

    public abstract void onTick(int i, int j);

    public abstract void showText(char text[]);
}
