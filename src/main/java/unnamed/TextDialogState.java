package unnamed;

/**
 * Holds the two label texts that dialogs save and later restore.
 */
public abstract class TextDialogState extends UrlStore {

    // Texts swapped in and out while dialogs are shown.
    public char[] currentText;
    public char[] savedText;

}
