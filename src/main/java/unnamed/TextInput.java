package unnamed;

/**
 * Keypad entry of the name (style 4 pages) and the password (style 8 pages): multi-tap on the
 * digit keys, the clear key deletes, and the text cursor blinks.
 */
public abstract class TextInput extends TextDialogState {

    // Characters of each digit key, cycled by repeated presses.
    private static final String[] KEY_CHARS = {
        "0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
    };

    public char[] text = new char[0];
    public char[] passwordInput = new char[0];
    // Blink phase of the cursor shown after the edited field.
    public boolean cursorOn;
    public int maxLength;

    private int lastKey = -1;
    private int tapCount;
    private int tapTime;
    private int blinkTime;

    public final void resetInput() {
        text = new char[0];
        passwordInput = new char[0];
        cursorOn = false;
        lastKey = -1;
        blinkTime = 0;
    }

    public final boolean isEditingName() {
        // This is true while the name has room for another character. A maxLength of 0 makes it
        // false.
        return text.length < maxLength;
    }

    public final boolean isEditingPassword() {
        return passwordInput.length < maxLength;
    }

    public final void deleteNameChar() {
        text = dropLast(text);
        reloadScreen();
    }

    public final void deletePasswordChar() {
        passwordInput = dropLast(passwordInput);
        reloadScreen();
    }

    public final void editName(int dt) {
        char[] edited = edit(text, dt);
        if (edited != null) {
            text = edited;
            reloadScreen();
        }
    }

    public final void editPassword(int dt) {
        char[] edited = edit(passwordInput, dt);
        if (edited != null) {
            passwordInput = edited;
            reloadScreen();
        }
    }

    /**
     * Applies this frame's keys to the field; returns the new field, or null when neither the
     * field nor the cursor changed.
     */
    private char[] edit(char[] field, int dt) {
        char[] result = null;
        tapTime += dt;
        blinkTime += dt;
        // Every 500 ms the cursor flips. The unchanged field is returned so that the caller
        // reloads the screen.
        if (blinkTime >= 500) {
            blinkTime -= 500;
            cursorOn = !cursorOn;
            result = field;
        }
        for (int key = 0; key <= 9; key++) {
            if (isPressedEdge(key)) {
                String chars = KEY_CHARS[key];
                // Three quick presses of key 2 give A, then B, then C. A fourth gives 2, and a
                // fifth A again. A slower press or another key appends instead.
                if (key == lastKey && tapTime < 1000 && field.length > 0) {
                    // the same key again: the last character takes the key's next letter
                    tapCount = (tapCount + 1) % chars.length();
                    result = new char[field.length];
                    System.arraycopy(field, 0, result, 0, field.length);
                    result[field.length - 1] = chars.charAt(tapCount);
                } else if (field.length < maxLength) {
                    tapCount = 0;
                    result = new char[field.length + 1];
                    System.arraycopy(field, 0, result, 0, field.length);
                    result[field.length] = chars.charAt(0);
                }
                lastKey = key;
                tapTime = 0;
                // Only the lowest digit pressed in a frame takes effect.
                return result;
            }
        }
        // Key 19 deletes. Clearing lastKey makes the next press start a new character.
        if (isPressedEdge(19)) {
            lastKey = -1;
            return dropLast(field);
        }
        // Paging is checked only when no digit or delete was pressed. result may still carry a
        // blink change.
        if (isPressedEdge(15)) {
            onPreviousPage();
        } else if (isPressedEdge(16)) {
            onNextPage();
        }
        return result;
    }

    private static char[] dropLast(char[] field) {
        // An empty field stays empty.
        char[] shorter = new char[field.length == 0 ? 0 : field.length - 1];
        System.arraycopy(field, 0, shorter, 0, shorter.length);
        return shorter;
    }

    public abstract void onPreviousPage();

    public abstract void onNextPage();

    public abstract void reloadScreen();
}
