package unnamed;

/**
 * Online session state: the lobby mode, the nickname and the requests sent through RequestQueue,
 * whose results arrive on the request thread and are replayed on the game thread by
 * updateSession. Also declares the soft-key labels and the in-game menu hooks that the menus use.
 */
public abstract class GameSession extends TimedStateMachine implements ScreenListener {
    // 0 = no online service, 1 = basic lobby, 2 = full lobby (password, lobby page, recommendations)
    public int playMode;
    // The player turned down registration.
    public boolean locked;
    public RequestQueue service;
    // Collects the request results until updateSession replays them.
    public CommandQueue listener = new CommandQueue();
    public char[] statusText;
    public int statusCode;
    public StringTableReader highScores;
    public String[] nameList;
    // The stored nickname, null or empty when none is known.
    public char[] sessionLabel;
    // A best total waiting to be submitted, -1 when none.
    public int pendingScore;
    public int sessionSlot;

    public final void beginSession() {
        // Without a lobby address there is no online service. With one, the presence of
        // PCS-Game-Main chooses between the basic and the full lobby.
        String lobby = AppMidlet.getInstance().getAppProperty("PCS-Game-Lobby-URI");
        if (lobby == null) {
            playMode = 0;
        } else {
            playMode = AppMidlet.getInstance().getAppProperty("PCS-Game-Main") == null ? 1 : 2;
        }
        // Each session starts on a fresh queue, the same way cancelRequest replaces it.
        service = new RequestQueue();
    }

    public final void updateSession() {
        // The queued result callbacks run here on the calling thread, so their switchTo calls
        // never run on the request thread.
        listener.replayTo(this);
    }

    public final boolean isActive() {
        return playMode != 0;
    }

    public final boolean isPaused() {
        return false;
    }

    /**
     * The nickname; with full set, the welcome text of page 31 followed by it. Without a nickname
     * the raw form is empty.
     */
    public final char[] getNickname(boolean full) {
        // A missing nickname reads as an empty array, so callers never get null.
        char[] nick = sessionLabel == null ? new char[0] : sessionLabel;
        if (!full) {
            return nick;
        }
        // The object must also be a TextResources, or this cast throws ClassCastException. The
        // page depends on the lobby mode.
        char[] welcome = ((TextResources) this).getPageText(playMode == 2 ? 65695 : 65715);
        return (new String(welcome) + "\n" + new String(nick)).toCharArray();
    }

    public final void resetStatus() {
        statusText = null;
        statusCode = 0;
    }

    /**
     * A stopped queue drops its late results, so a new one takes the next request.
     */
    public final void cancelRequest() {
        service.stop();
        service = new RequestQueue();
    }

    public final void submitScore(int score) {
        // The score travels as its decimal text, with GameScreen's stats string as the extra
        // argument, for ranking slot 0.
        service.enqueueScore(0, String.valueOf(score), GameScreen.buildStatsString(), listener);
    }

    // S O F T   K E Y S
    //

    public abstract char[] getOkLabel();

    public abstract char[] getCancelLabel();

    public abstract char[] getSelectLabel();

    public abstract char[] getBackLabel();

    public abstract char[] getYesLabel();

    public abstract char[] getNoLabel();

    public abstract char[] getPrevLabel();

    public abstract char[] getMoreLabel();

    public abstract char[] getExitLabel();

    public abstract char[] getClearLabel();

    public abstract char[] getContinueLabel();

    public abstract char[] getScrollUpLabel();

    public abstract char[] getScrollDownLabel();

    // I N - G A M E   M E N U
    //

    public abstract CursorState createScreen(int stateId, int currentState);

    public abstract void onShow();

    public abstract void handleAction(CursorState screen, int stateId);

    public abstract void onEvent(int action);

    public abstract void rewind();

    // R E Q U E S T   R E S U L T S
    //

    public final void onNicknameKnown(String nick) {
        // This only stores the name. Unlike onNicknameFound, it leaves the state unchanged.
        sessionLabel = nick.toCharArray();
    }

    public final void onNicknameFound(int id, String nick) {
        sessionLabel = nick.toCharArray();
        switchTo(31);
    }

    /**
     * The nickname query failed: status 0 means none is registered, so registration is offered;
     * anything else is an error.
     */
    public final void onNicknameQueryFailed(int id, int status) {
        switchTo(status == 0 ? 32 : 36);
    }

    public final void onRegistered(int id, String key, String nick) {
        sessionLabel = nick.toCharArray();
        // A successful registration clears the flag that records a declined registration.
        locked = false;
        switchTo(31);
    }

    public final void onRegisterFailed(int id, String message, int status) {
        // A null message leaves no status text. The status code is still kept for the error page.
        statusText = message == null ? null : message.toCharArray();
        statusCode = status;
        switchTo(35);
    }

    public final void onRated(int id, int code) {
        switchTo(39);
    }

    public final void onRateFailed(int id) {
        switchTo(41);
    }

    public final void onRanking(int id, StringTableReader table, String name, int slot) {
        // Only the table is kept; name and slot are not stored.
        highScores = table;
        switchTo(42);
    }

    public final void onRankingFailed(int id) {
        switchTo(40);
    }

    public final void onRecommendations(int id, String[] names) {
        nameList = names;
        switchTo(45);
    }

    public final void onRecommendFailed(int id) {
        switchTo(46);
    }

    public final void onScoreSent(int id, int status, String message) {
        statusText = message.toCharArray();
        switchTo(53);
    }

    public final void onScoreFailed(int id) {
        switchTo(52);
    }

    public final void onScoreAltSent(int id, int status, String message) {
        // sent by no request of the game
    }
}
