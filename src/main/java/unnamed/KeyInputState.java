package unnamed;

public abstract class KeyInputState extends MediaPlayerPool {

    // Key state bits for 23 key slots.
    private byte[] keyStates;

    // Copy of the key states taken at the last snapshot.
    private byte[] prevKeyStates;

    // Lock object for synchronized access to key states.
    private Object lock;

    public final void init() {
        keyStates = new byte[23];
        prevKeyStates = new byte[23];
        lock = new Object();
    }

    // Hook for subclass-specific key press handling in keyPressed().
    public abstract void onKeyPressed(int keyCode);

    // With bit 0x8000000 set, a new press in the live states also counts and is marked there.
    public final boolean isPressedEdge(int key) {
        // Bit 0x8000000 is stripped before the slot index is used, so callers pass a slot index
        // optionally ORed with it.
        boolean checkLive = (key & 0x8000000) != 0;
        key = key & ~0x8000000;
        byte[] states = checkLive ? this.keyStates : prevKeyStates;
        if (checkLive) {
            // The recursive call runs without the flag, so it first tests the snapshot states;
            // only if that fails are the live states checked.
            if (isPressedEdge(key)) {
                return true;
            }
        }

        // A press counts when bit 1 (pressed) is set and bit 4 (already seen at a snapshot) is
        // clear.
        boolean pressed = (states[key] & 1) != 0 && (states[key] & 4) == 0;
        if (checkLive && pressed) {
            // Marking bit 2 in the live states makes the next snapshot treat the press as
            // released.
            this.keyStates[key] = (byte) (this.keyStates[key] | 2);
        }
        return pressed;
    }

    /**
     * State 7 (pressed, released and seen) is excluded, so a key released since the last snapshot
     * no longer counts as held.
     */
    public final boolean isHeld(int key) {
        byte prev = prevKeyStates[key];
        return prev != 7 && ((prev & 4) != 0 || (prev & 1) != 0);
    }

    // Key code to slot: '0'..'9' = 0-9, '*' = 10, '#' = 11, -5 = 14,
    // -1..-4 = 15-18, -8 = 19, -11 = 20, -6 = 21, -7 = 22; -1 for other keys.
    private static int keyToIndex(int keyCode) {
        // Digits '0'..'9' map directly, for example '7' (55) gives slot 7.
        if (keyCode >= 48 && keyCode <= 57) return keyCode - 48;
        switch (keyCode) {
            case -1: return 15;
            case -2: return 16;
            case -3: return 17;
            case -4: return 18;
            case -5: return 14;
            case -6: return 21;
            case -7: return 22;
            case -8: return 19;
            case -11: return 20;
            case 35: return 11; // '#'
            case 42: return 10; // '*'
            default: return -1;
        }
    }

    public final void keyPressed(int keyCode) {
        onKeyPressed(keyCode);
        setKeyState(keyCode, 1);
    }

    public final void keyReleased(int keyCode) {
        setKeyState(keyCode, 2);
    }

    private void setKeyState(int keyCode, int state) {
        int index = keyToIndex(keyCode);
        synchronized (lock) {
            // The lock is still taken for unmapped keys; the early return releases it.
            if (index == -1) return;
            if (state == 1) {
                // A press always overwrites the slot.
                keyStates[index] = (byte) state;
            } else {
                // Only remember release if the key was actually pressed.
                if (keyStates[index] != 0) {
                    // A release ORs in bit 2, so a pressed key (1) becomes 3, or 7 once it was
                    // seen at a snapshot.
                    keyStates[index] = (byte) (keyStates[index] | state);
                }
            }
        }
    }

    /**
     * Sets bit 2 on every active slot without taking the lock, so every active key is dropped at
     * the next snapshot.
     */
    public final void releaseKeys() {
        for (int i = 0; i < 23; i++) {
            if (keyStates[i] != 0) {
                keyStates[i] = (byte) (keyStates[i] | 2);
            }
        }
    }

    public final void snapshotKeyStates() {
        synchronized (lock) {
            // Readers use prevKeyStates, so input checks see one stable copy per frame while key
            // events keep arriving.
            System.arraycopy(keyStates, 0, prevKeyStates, 0, 23);
            for (int i = 0; i < 23; i++) {
                // 3 and 7 are the released states, with and without bit 4.
                if (keyStates[i] == 7 || keyStates[i] == 3) {
                    // Released → idle, stop tracking until next press.
                    keyStates[i] = 0;
                } else if (keyStates[i] != 0) {
                    // Still held: mark the press as already seen.
                    keyStates[i] = (byte) (keyStates[i] | 4);
                }
            }
        }
    }
}
