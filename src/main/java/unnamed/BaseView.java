package unnamed;

/**
 * The MIDlet that runs the game: it hands AppMidlet a new GameScreen.
 */
public abstract class BaseView extends AppMidlet {

    /**
     * Run when the platform creates the MIDlet. A new GameScreen is built for every instance and
     * passed to AppMidlet.
     */
    public BaseView() {
        super(new GameScreen());
    }
}
