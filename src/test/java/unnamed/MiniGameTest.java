package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each mini-game, entered from the level map: it loads, reaches play, ends its round (debug code
 * #4946 sets the score one above the first goal and empties the time bar), shows its result and
 * returns to the map with the best score recorded.
 */
public class MiniGameTest {

    @BeforeClass
    public static void toTheMap() throws Exception {
        start("src/test/resources/offline.jad");
        toMainMenu();
        type("#6736");
        toMap();
    }

    /**
     * Plays the slot at the given map position, pressing the keys its opening tutorial asks for,
     * until the round is in play; then ends it and checks the result on the map.
     */
    private static void playRound(int position, int slot, String sceneClass, String tutorialKeys) throws Exception {
        final Object scene = playSlot(position);
        assertEquals(sceneClass, scene.getClass().getName());
        playUntil(60000, tutorialKeys, new Condition() {
            public boolean holds() throws Exception {
                return ((Integer) get(scene, "state")).intValue() == 1;
            }
        });
        type("#4946");
        readTextsUntil(30000, new Condition() {
            public boolean holds() throws Exception {
                return phase() != 8;
            }
        });
        idleOnMap();
        int goal = ((Integer) get(scene, "threshold1")).intValue();
        assertEquals(goal + 1, ((int[]) get(game("GameScreen"), "bestScores"))[slot]);
    }

    @Test
    public void skater() throws Exception {
        playRound(5, 4, "unnamed.PinataSkateScreen", "");
    }

    @Test
    public void forestFire() throws Exception {
        playRound(0, 6, "unnamed.GameLevel", "34");
    }

    @Test
    public void passengers() throws Exception {
        playRound(4, 7, "unnamed.CarbonGameScene", "");
    }

    @Test
    public void holes() throws Exception {
        playRound(2, 8, "unnamed.DamLevel", "123456789");
    }

    @Test
    public void intro() throws Exception {
        playRound(1, 9, "unnamed.IntroScene", "");
    }

    @Test
    public void windAndLightning() throws Exception {
        playRound(7, 12, "unnamed.CarbonGameScene", "");
    }

    @Test
    public void wasteSorting() throws Exception {
        playRound(6, 13, "unnamed.GameLevel", "94");
    }

    @Test
    public void launcher() throws Exception {
        playRound(3, 15, "unnamed.HooverGameScreen", "");
    }
}
