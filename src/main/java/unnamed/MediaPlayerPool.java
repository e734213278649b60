/*
 * Keeps one realized MIDP Player per slot and tracks which slot is playing and at what priority,
 * so a new sound can preempt the current one or be refused. initPlayers must be called first: it
 * creates the slot array and the lock, and only stopSound and stopCurrent check for a missing
 * lock. Loading fills an empty slot from a resource, byte array or stream; play, stop, seekTo and
 * setLoopCount then work on that slot under playerLock, and play starts sound only while
 * audioEnabled is true.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public abstract class MediaPlayerPool extends ThreadedCanvas {

    // Pool of MIDP players -- one active at a time.
    private Player[] players;
    private int currentIndex;       // -1 = none active
    /**
     * Priority of the sound in currentIndex; while that sound is still started, a new play call
     * needs at least this value.
     */
    private int currentPriority;
    public boolean audioEnabled;    // playback is only started while true

    // Lock object for synchronized access to audio state.
    private Object playerLock;

    public final void initPlayers(int maxSlots) {
        players = new Player[maxSlots];
        currentIndex   = -1;
        currentPriority = 0;
        playerLock = new Object();
    }

    public final boolean isLoaded(int slot) {
        return players[slot] != null;
    }

    public final boolean loadStream(InputStream stream, String mimeType, int slot) {
        if (!isValidIndex(slot) || stream == null) return false;
        // A filled slot is never replaced; unload it first.
        if (getPlayer(slot) != null) return false; // already loaded
        players[slot] = createPlayer(stream, mimeType);
        return true;
    }

    public final boolean loadBytes(byte[] audioData, String mimeType, int slot) {
        return loadStream(new ByteArrayInputStream(audioData), mimeType, slot);
    }

    public final boolean loadResource(String resourcePath, String mimeType, int slot) {
        try {
            // A failed read gives null, which then fails inside loadBytes and yields false through
            // this catch.
            byte[] audioData = ResourceLoader.readResourceBytes(resourcePath);
            return loadBytes(audioData, mimeType, slot);
        } catch (Exception e) {
            return false;
        }
    }

    private static Player createPlayer(InputStream stream, String mimeType) {
        Player player = null;
        try {
            player = Manager.createPlayer(stream, mimeType);
            // Realized here, so each loaded slot is already realized when play first starts it.
            player.realize();
            return player;
        } catch (Exception e) {
            // A player that failed to realize is closed, so it holds no media resources.
            if (player != null) player.close();
        }
        return null;
    }

    public final void stopSound() {
        if (playerLock == null) {
            return;
        }
        stopCurrent();
    }

    public final void unload(int slot) {
        synchronized (playerLock) {
            if (isValidIndex(slot)) {
                try {
                    // Closing an empty slot throws and is swallowed, leaving the slot unchanged;
                    // clearing currentIndex keeps play from touching a closed player.
                    getPlayer(slot).close();
                    players[slot] = null;
                    if (currentIndex == slot) currentIndex = -1;
                } catch (Exception e) {}
            }
        }
    }

    public final void play(int slot, int priority) {
        synchronized (playerLock) {
            if (!audioEnabled || !isValidIndex(slot)) return;

            boolean startNew = true;

            // Priority check: if current is STARTED and new has lower priority, block
            if (currentIndex != -1) {
                Player cur = getPlayer(currentIndex);
                // A lower priority cannot interrupt a sound that is still playing; equal or higher
                // priority can.
                if (cur.getState() == Player.STARTED && priority < currentPriority) {
                    startNew = false;
                } else {
                    // Switching slots deallocates the old player to release its resources;
                    // replaying the same slot stops and rewinds it so it restarts from the
                    // beginning.
                    if (currentIndex != slot) {
                        try {
                            cur.deallocate();
                        } catch (Exception e) {}
                    } else {
                        stop(currentIndex);
                    }
                }
            }

            // Start new player
            if (startNew) {
                try {
                    // If start fails, currentIndex and currentPriority keep their previous values.
                    Player target = getPlayer(slot);
                    target.start();
                    currentIndex = slot;
                    currentPriority = priority;
                } catch (Exception e) {
                    // silently ignore
                }
            }
        }
    }

    private static boolean isValidIndex(int slot) {
        return slot >= 0;
    }

    private Player getPlayer(int index) {
        return players[index];
    }

    public final void stop(int slot) {
        stopPlayer(slot, true);
    }

    private void stopPlayer(int slot, boolean rewind) {
        synchronized (playerLock) {
            if (isValidIndex(slot)) {
                Player player = getPlayer(slot);
                try {
                    player.stop();
                    // stop() halts at the current position, so the rewind to 0 makes the next
                    // start begin at the top.
                    if (rewind) seekTo(slot, 0L);
                } catch (Exception e) {
                            // silently ignore
                }
            }
        }
    }

    public final void stopCurrent() {
        if (playerLock == null) {
            return;
        }
        synchronized (playerLock) {
            if (currentIndex != -1) {
                stop(currentIndex);
            }
        }
    }

    public final long seekTo(int slot, long mediaTime) {
        synchronized (playerLock) {
            // Returns -1 when the slot is invalid or the seek throws, otherwise the media time the
            // player actually set.
            long startMediaTime = -1L;
            if (isValidIndex(slot)) {
                Player player = getPlayer(slot);
                try {
                    startMediaTime = player.setMediaTime(mediaTime);
                } catch (Exception e) {
                    // silently ignore
                }
            }
            return startMediaTime;
        }
    }

    public final void setLoopCount(int slot, int count) {
        synchronized (playerLock) {
            if (isValidIndex(slot)) {
                Player player = getPlayer(slot);
                int cnt = count;
                // MMAPI rejects a loop count of 0, so 0 is treated as play once; -1 still means
                // loop without end.
                if (count == 0) {
                    cnt = 1;
                }
                player.setLoopCount(cnt);
            }
        }
    }

    public final void setAudioEnabled(boolean on) {
        audioEnabled = on;
        // Disabling also stops what is playing; enabling starts nothing by itself.
        if (!on) stopCurrent();
    }

}
