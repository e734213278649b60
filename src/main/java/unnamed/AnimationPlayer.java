package unnamed;

import javax.microedition.lcdui.Graphics;

// Plays animation sequences from a ResourceTable: sequence selection, timed frame
// advancement, end-of-sequence modes and a queued next sequence.
public final class AnimationPlayer {
    private int currentSeq;

    private int loopSeq;

    private int nextSeq;

    public int frameIndex;

    public ResourceTable frameSet;

    // Time at which the next frame is due; -1 until the first update.
    private long nextTime;

    private int frameDelay;

    private int offsetX;

    private int offsetY;

    public AnimationPlayer(ResourceTable frames) {
        setFrameSet(frames);
    }

    public final void setFrameSet(ResourceTable frames) {
        currentSeq = -1;
        frameIndex = -1;
        loopSeq = -1;
        nextSeq = -1;
        offsetX = 0;
        offsetY = 0;
        // -1 makes the first advanceFrame start timing from the current time and not from a stale
        // deadline.
        nextTime = -1L;
        frameSet = frames;
    }

    // Advances to the next frame once the frame delay has passed. At the end of the sequence
    // a queued next sequence takes over; otherwise mode 0 switches to loopSeq, mode 1 wraps
    // to the first frame and mode 2 holds the last frame. Returns true when mode 0 or 2 ends.
    public final boolean advanceFrame(boolean wallClock) {
        int mode;
        boolean finished = false;
        if (currentSeq < 0) {
            return false;
        }
        ArrowSlot slot;
        // End mode 4 freezes the animation.
        if ((mode = (slot = frameSet.getEntry(currentSeq)).endMode) == 4) {
            return false;
        }
        // True uses wall-clock time; false uses the game clock.
        long currentTimeMillis = wallClock ? System.currentTimeMillis() : GameScreen.currentTime();
        if (nextTime == -1L) {
            nextTime = currentTimeMillis;
        }
        // A frame delay of zero, set by setFps with fps below 1, stops advancing.
        if (currentTimeMillis >= nextTime && frameDelay >= 1) {
            nextTime = currentTimeMillis + frameDelay;
            int length = slot.ids.length;
            // frameIndex starts at -1, so the first due tick moves to frame 0.
            frameIndex++;
            if (frameIndex >= length) {
                if (nextSeq != -1) {
                    currentSeq = nextSeq;
                    frameIndex = 0;
                    nextSeq = -1;
                } else {
                    if (mode == 0) {
                        currentSeq = loopSeq;
                        frameIndex = 0;
                    } else if (mode == 1) {
                        frameIndex = 0;
                        // Mode 1 wraps around and does not report finished.
                        return finished;
                    } else if (mode != 2) {
                        return finished;
                    } else {
                        // Mode 2 steps back to the last valid index and holds there.
                        frameIndex = frameIndex - 1;
                    }
                    finished = true;
                }
            }
            return finished;
        }
        return false;
    }

    public final ArrowSlot currentSequence() {
        if (currentSeq < 0) {
            return null;
        }
        return frameSet.getEntry(currentSeq);
    }

    public final ArrowSlot nextSequence() {
        if (nextSeq == -1) {
            return null;
        }
        return frameSet.getEntry(nextSeq);
    }

    public final void draw(Graphics g) {
        drawAt(g, offsetX, offsetY);
    }

    public final void drawAt(Graphics g, int x, int y) {
        int frame;
        if (currentSeq < 0) {
            return;
        }
        if (frameIndex < 0) {
            frameIndex = 0;
        }
        if ((frame = currentFrameIndex()) < 0) {
            return;
        }
        frameSet.paintFrame(g, frame, x, y, false);
    }

    public final int currentFrameIndex() {
        // A frameIndex of -1, before the first advance, is read as frame 0.
        int i = frameIndex < 0 ? 0 : frameIndex;
        return currentSequence().ids[i];
    }

    public final int frameIndexAt(int i) {
        return currentSequence().ids[i];
    }

    public final boolean setSequenceByName(String s) {
        int i;
        if (s == null) {
            currentSeq = -1;
            return true;
        }
        i = frameSet.findEntry(s);
        return setSequence(i);
    }

    public final boolean setSequence(int i) {
        if (i < 0) {
            return false;
        }
        if (i != currentSeq) {
            ArrowSlot slot;
            currentSeq = i;
            // -1 means the first advance shows frame 0; this applies only when the sequence
            // actually changes.
            frameIndex = -1;
            nextSeq = -1;
            nextTime = -1L;
            if ((slot = currentSequence()) != null) {
                // The slot's frameDelay field holds the initial frame delay in milliseconds.
                frameDelay = slot.frameDelay;
            }
        }
        return true;
    }

    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public final void setFrameIndex(int i) {
        if (currentSeq != -1) {
            int j = frameSet.getEntry(currentSeq).ids.length;
            if (i < 0) {
                i = 0;
            }
            // The index is clamped to length - 1, the last frame.
            if (i >= j) {
                i = j - 1;
            }
            frameIndex = i;
        }
    }

    public final void resetTiming() {
        ArrowSlot slot;
        if ((slot = currentSequence()) != null) {
            frameDelay = slot.frameDelay;
        }
        frameIndex = -1;
        nextSeq = -1;
        nextTime = -1L;
    }

    public final boolean setNextSequenceByName(String s) {
        int i;
        if ((i = frameSet.findEntry(s)) == -1) {
            return false;
        }
        nextSeq = i;
        return true;
    }

    // Converts frames per second to a delay in milliseconds.
    public final void setFps(int fps) {
        int oldDelay = frameDelay;
        // Example: 20 fps gives 50 ms, and 0 or fewer fps gives 0, which pauses the animation.
        frameDelay = fps >= 1 ? 1000 / fps : 0;
        if (oldDelay != frameDelay) {
            // The timing restarts only when the delay changed.
            nextTime = -1L;
        }
    }

    public final int framesRemaining() {
        int i;
        if (currentSeq < 0) {
            return 0;
        }
        i = frameSet.getEntry(currentSeq).ids.length;
        // With frameIndex -1 before the first advance, this equals the sequence length.
        return i - frameIndex - 1;
    }

    public final boolean isFinished() {
        if (framesRemaining() == 0) {
            return true;
        }
        return false;
    }

    // Moves to the last frame of the current sequence.
    public final void skipToEnd() {
        if (currentSeq != -1) {
            int i;
            if ((i = frameSet.getEntry(currentSeq).ids.length - 1) < 0) {
                i = 0;
            }
            frameIndex = i;
        }
    }

}
