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

    /**
     * Runs once for the whole class, so every test starts from where the one before it left off;
     * each test must end idle on the map, as endRound does.
     */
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
        // The tutorial keys are pressed in turn until the round is in play, within 60 seconds.
        playUntil(60000, tutorialKeys, new Condition() {
            public boolean holds() throws Exception {
                return ((Integer) get(scene, "state")).intValue() == 1;
            }
        });
        endRound();
        // The goal is read after the round ends. #4946 sets the score one above it, so a
        // threshold1 of 500 must leave a best score of 501.
        int goal = ((Integer) get(scene, "threshold1")).intValue();
        // bestScores is indexed by slot, not by map position: position 5 is slot 4.
        assertEquals(goal + 1, ((int[]) get(game("GameScreen"), "bestScores"))[slot]);
    }

    /** Enters the slot at the map position and waits, paging its texts, until its round is in play. */
    private static Object inPlay(int position) throws Exception {
        final Object scene = playSlot(position);
        // Only texts are paged here. This suits slots whose tutorial needs no keys, or has already
        // been passed.
        readTextsUntil(30000, new Condition() {
            public boolean holds() throws Exception {
                return ((Integer) get(scene, "state")).intValue() == 1;
            }
        });
        return scene;
    }

    /** Ends the round on show with #4946 and goes back to the idle map. */
    private static void endRound() throws Exception {
        type("#4946");
        readTextsUntil(30000, new Condition() {
            public boolean holds() throws Exception {
                return phase() != 8;
            }
        });
        // This returns to the map so that the next test, which shares the map, can enter its slot.
        idleOnMap();
    }

    @Test
    public void skater() throws Exception {
        playRound(5, 4, "unnamed.PinataSkateScreen", "");
    }

    /** A sun pops only what is near it, and a rainbow with no free item slot drops no coin. */
    @Test
    public void skaterRules() throws Exception {
        Object scene = inPlay(5);
        Class<?> actor = game("ActorState");
        Object sun = actor.newInstance(), far = actor.newInstance();
        set(far, "x", Integer.valueOf(200 << 16));
        assertEquals(40000, ((Integer) call(game("PinataSkateScreen"), "distanceSquared", sun, far)).intValue());
        Object[] items = (Object[]) get(scene, "itemSprites");
        // With every item alive there is no free slot, so spawnPickup has nowhere to put a coin.
        // The call finishing without an exception is the check.
        for (Object item : items) {
            set(item, "alive", Boolean.TRUE);
        }
        set(items[0], "visible", Boolean.FALSE);
        set(items[0], "flags", Integer.valueOf(7));
        call(scene, "spawnPickup", items[0], Integer.valueOf(0));
        endRound();
    }

    @Test
    public void forestFire() throws Exception {
        // Slot 6 takes keys 3 and 4 in its tutorial. Once that is done, later visits skip it.
        playRound(0, 6, "unnamed.GameLevel", "34");
        // The tutorial is done, so the next visit goes straight to the goal and play.
        inPlay(0);
        endRound();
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
        // This uses the same scene class as passengers, but a different map position and slot.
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

    /**
     * The launcher starts with its effect pool whole and scores no cleared body again when a wave
     * resumes.
     */
    @Test
    public void launcherRules() throws Exception {
        Object scene = inPlay(3);
        // 20 active effects means the pool is whole when play starts.
        assertEquals(20, ((Integer) get(get(scene, "particleRenderer"), "activeCount")).intValue());
        Object body = ((Object[]) get(scene, "obstacles"))[5];
        set(body, "flags", Integer.valueOf(0x200));
        int score = ((Integer) get(scene, "score")).intValue();
        call(scene, "onResume");
        assertEquals(score, ((Integer) get(scene, "score")).intValue());
        endRound();
    }
}
