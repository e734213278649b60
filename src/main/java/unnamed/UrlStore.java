package unnamed;

/**
 * Opens a web address through the platform and then ends the application.
 */
public abstract class UrlStore extends ConditionalBase {

    /**
     * The callers save their state first, because the game loop stops after the request.
     */
    public final void openUrl(String url) {
        if (url != null) {
            try {
                AppMidlet.getInstance().platformRequest(url);
            } catch (Exception e) {
                // ConnectionNotFoundException: the platform cannot handle the address
            }
        }
        // stop runs even when url is null or the platform request failed.
        stop();
    }
}
