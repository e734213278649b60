/*
 * Returns a one-character array holding the character at the given index (0 to 7) of a fixed
 * string.
 */
package unnamed;

public final class SymbolTable {
    private SymbolTable() {
    }

    public static char[] getGlyphs(int index) {
        return new char[]{"\u2564\u2565\u2190\u2563\u2566\u2567\u2191\u2193".charAt(index)};
    }
}
