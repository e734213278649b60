package unnamed;

/**
 * Callback set for screen events; the method names state only the argument shapes.
 */
public interface ScreenListener {
    void onStringOnly(String text);
    void onTwoStrings(int keyCode, String key, String dialog);

    void onStringInt(int index, String value, int number);

    void onIntPair(int keyCode, int value);

    void onStringEvent(int keyCode, String label);

    void onFlagE(int keyCode);
    void onIntPairL(int value, int keyCode);

    void onStringArrayEvent(int keyCode, String[] labels);

    void onFlagG(int keyCode);
    void onFlagH(int keyCode);
    void onFlagI(int keyCode);

    void onTextAt(int index, int value, String msg);
    void onObjectEvent(int flags, StringTableReader data, String msg, int x);

    void onTextAtPosition(int index, int value, String msg);
}
