package unnamed;

/**
 * Indexed timers whose elapsed time excludes paused periods; allocate must be called before
 * getElapsed or reset.
 */
public final class StopWatch
{
    private static long[] accumulated;
    private static long[] startTimes;

    public static void allocate(int count)
    {
        accumulated = new long[count];
        startTimes = new long[count];
    }

    public static final long getElapsed(int index)
    {
        // A non-zero start time marks a paused timer, whose elapsed time is frozen at the pause
        // moment.
        if (startTimes[index] != 0)
        {
            return startTimes[index] - accumulated[index];
        }
        return now() - accumulated[index];
    }

    private static long now()
    {
        long time;

        // While the canvas is paused, time reads as the pause start so timers don't advance; -1
        // means not paused.
        if ((time = ((ThreadedCanvas)AppMidlet.getScreen()).pauseStartTime) == -1)
        {
            time = System.currentTimeMillis();
        }

        return time;
    }

    // Pause the timer, remembering when it was paused.
    public static final void start(int index)
    {
        if (startTimes != null && startTimes[index] == 0)
        {
            startTimes[index] = now();
        }
    }

    // Resume a paused timer, skipping the paused time.
    public static final void stop(int index)
    {
        if (startTimes != null && startTimes[index] != 0)
        {
            long elapsed = now() - startTimes[index];
            accumulated[index] += elapsed;
            startTimes[index] = 0;
        }
    }

    // Reset the timer to zero and let it run.
    public static final void reset(int index)
    {
        accumulated[index] = now();
        startTimes[index] = 0L;
    }

    /**
     * Adds delta to every base time and moves pause marks later by delta, first clamping marks
     * after time down to time.
     */
    public static final void shiftTimers(long time, long delta)
    {
        if (accumulated != null)
        {
            for (int i = 0; i < accumulated.length; i++)
            {
                accumulated[i] += delta;
                if (StopWatch.startTimes[i] != 0l)
                {
                    // Timer paused

                    long startedAt = StopWatch.startTimes[i];

                    if (time < startedAt)
                    {
                        startedAt = time;
                    }

                    StopWatch.startTimes[i] = startedAt + delta;
                }
            }
        }
    }
}
