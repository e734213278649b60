/*
 * Declares a fixed public table of eight integer ids for subclasses.
 */
package unnamed;

public abstract class ConstantsBase
        extends MenuScreen {
    public static final int gameIds[] = {
            6, 9, 8, 15, 7, 4, 13, 12
    };

}
