package unnamed;

/**
 * Callback set for the results of the lobby requests, each a success or a failure callback.
 */
public interface ScreenListener {
    void onNicknameKnown(String nickname);
    void onRegistered(int id, String requested, String nickname);

    void onRegisterFailed(int id, String message, int status);

    void onNicknameQueryFailed(int id, int status);

    void onNicknameFound(int id, String nickname);

    void onRankingFailed(int id);
    void onRated(int id, int rating);

    void onRecommendations(int id, String[] names);

    void onScoreFailed(int id);
    void onRateFailed(int id);
    void onRecommendFailed(int id);

    void onScoreAltSent(int id, int status, String message);
    void onRanking(int id, StringTableReader table, String name, int slot);

    void onScoreSent(int id, int status, String message);
}
