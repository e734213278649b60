/*
 * Runs an abstract loop on its own thread and pauses it cooperatively through pauseState: 0
 * running, 1 pause requested, 2 loop thread waiting, 3 woken before the pause took effect.
 * requestPause, also reached from hideNotify, records when the pause began and asks for state 1.
 * The loop thread must call waitIfPaused so a request actually blocks it on this object's monitor.
 * wakeUp, reached from showNotify, start and stopAndJoin, either releases that wait or cancels a
 * pause not yet taken. Each pause ends by passing its start and length to onTimeAccounted.
 */
package unnamed;

public abstract class ThreadedCanvas extends PersistentState implements Runnable {
    public volatile boolean running;
    private Thread thread;
    private boolean stopRequested;
    public long pauseStartTime = -1L;
    private volatile int pauseState = 0;

    /**
     * Only the loop thread should call this. In state 1 it silences sound, releases keys and
     * blocks until wakeUp notifies it. In state 3 it does the same cleanup without blocking.
     * Either way it reports the elapsed pause time and clears pauseStartTime.
     */
    public final void waitIfPaused() {
        synchronized (this) {
            if (this.pauseState == 1) {
                this.stopSound();
                this.pauseState = 2;
                this.releaseKeys();
                try {
                    this.wait();
                }
                catch (Exception e) {}
                this.onTimeAccounted(this.pauseStartTime, System.currentTimeMillis() - this.pauseStartTime);
                this.pauseStartTime = -1L;
            } else if (this.pauseState == 3) {
                this.stopSound();
                this.releaseKeys();
                this.onTimeAccounted(this.pauseStartTime, System.currentTimeMillis() - this.pauseStartTime);
                this.pauseStartTime = -1L;
                this.pauseState = 0;
            }
        }
    }
    public abstract void onPauseRequested();

    public abstract void stopSound();


    public final synchronized void start() {
        // A thread is created only if none exists yet and running is already true; otherwise the
        // call acts as a resume.
        if (this.thread == null && this.running) {
            this.pauseState = 0;
            this.thread = new Thread(this);
            this.thread.start();
        } else {
            this.wakeUp();
        }
    }


    /**
     * wake up from paused state
     */
    public final synchronized void wakeUp() {
        // If the loop thread has not reached waitIfPaused yet, state 3 tells it to skip the wait.
        // State 3 itself is left for waitIfPaused to clear, and any other state becomes 0 with
        // waiters notified.
        if (this.pauseState == 1) {
            this.pauseState = 3;
            return;
        }
        if (this.pauseState != 3) {
            this.pauseState = 0;
            this.notifyAll();
        }
    }

    public final synchronized void requestPause() {
        // Only the first request of a pause sets the start time, so repeated requests measure from
        // the earliest one.
        if ((this.pauseStartTime) == -1L) {
            this.pauseStartTime = System.currentTimeMillis();
        }
        this.onPauseRequested();
        if (this.running) {
            // A loop thread that is already waiting stays in state 2, so wakeUp can still release
            // it.
            if ((this.pauseState) != 2) {
                this.pauseState = 1;
            }
        }
    }

    public final void stop() {
        this.stopAndJoin(false);
    }

    public final void stopAndJoin(boolean b) {
        this.stopRequested = b;
        this.running = false;
        // Waking a paused loop lets it see running as false and leave.
        this.wakeUp();
        // only wait for the loop thread when called from another thread
        if (Thread.currentThread() != this.thread) {
            try {
                this.thread.join();
            }
            catch (Exception e) {}
            return;
        }
    }
    public final void cleanup() {
        this.onLoopEnd();
    }

    public abstract void releaseKeys();

    public abstract void onTimeAccounted(long start, long duration);

    public abstract void onLoopEnd();

    public final void showNotify() {
        this.wakeUp();
    }

    public final void hideNotify() {
        this.requestPause();
    }
    public abstract void run();
}
