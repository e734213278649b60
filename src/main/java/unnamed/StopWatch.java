package unnamed;

/**
 * Indexed timers whose elapsed time excludes paused periods; allocate must be called before
 * getElapsed or reset.
 */
public final class StopWatch
{
    private static long[] baseTimes;
    private static long[] pauseTimes;

    public static void allocate(int count)
    {
        baseTimes = new long[count];
        pauseTimes = new long[count];
    }

    public static final long getElapsed(int index)
    {
        // A non-zero pause time marks a paused timer, whose elapsed time is frozen at the pause
        // moment.
        if (pauseTimes[index] != 0)
        {
            return pauseTimes[index] - baseTimes[index];
        }
        return now() - baseTimes[index];
    }

    private static long now()
    {
        long time;

        // While the canvas is paused, time reads as the pause start so timers don't advance; -1
        // means not paused.
        if ((time = AppMidlet.getScreen().pauseStartTime) == -1)
        {
            time = System.currentTimeMillis();
        }

        return time;
    }

    // Pause the timer, remembering when it was paused.
    public static final void pause(int index)
    {
        if (pauseTimes != null && pauseTimes[index] == 0)
        {
            pauseTimes[index] = now();
        }
    }

    // Resume a paused timer, skipping the paused time.
    public static final void resume(int index)
    {
        if (pauseTimes != null && pauseTimes[index] != 0)
        {
            long elapsed = now() - pauseTimes[index];
            baseTimes[index] += elapsed;
            pauseTimes[index] = 0;
        }
    }

    // Reset the timer to zero and let it run.
    public static final void reset(int index)
    {
        baseTimes[index] = now();
        pauseTimes[index] = 0L;
    }

    /**
     * Adds delta to every base time and moves pause marks later by delta, first clamping marks
     * after time down to time.
     */
    public static final void shiftTimers(long time, long delta)
    {
        if (baseTimes != null)
        {
            for (int i = 0; i < baseTimes.length; i++)
            {
                baseTimes[i] += delta;
                if (StopWatch.pauseTimes[i] != 0l)
                {
                    // Timer paused

                    long pausedAt = StopWatch.pauseTimes[i];

                    if (time < pausedAt)
                    {
                        pausedAt = time;
                    }

                    StopWatch.pauseTimes[i] = pausedAt + delta;
                }
            }
        }
    }
}
