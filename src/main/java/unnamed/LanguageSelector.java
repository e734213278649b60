package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Keeps the two-letter code of the language chosen for a MIDlet; the one-argument form clears it.
 */
public final class LanguageSelector {
    private static String language;

    /**
     * midlet is not used. Only the code is kept, and each call replaces the previous one.
     */
    public static void select(MIDlet midlet, String code) {
        language = code;
    }

    public static void select(MIDlet midlet) {
        language = null;
    }
}
