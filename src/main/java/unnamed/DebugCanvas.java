package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Canvas that runs its own game loop, paints the subclass's paintGame() and
 * overlays FPS/memory text toggled by key-sequence debug commands.
 */
public abstract class DebugCanvas extends KeyInputState {
    /** Pending command index (-1 = no command pending). */
    private int pendingCommand;
    /** Per-line debug text buffers (null = line not shown). */
    private char[][] debugText;
    /** Total frames run. */
    private int frameCounter;
    /** System.currentTimeMillis() at last frame (for frame pacing). */
    private long lastFrameTime;
    /** Length of the longest command. */
    private int maxCommandLength;
    /** Buffer for accumulating key-sequence debug commands. */
    private StringBuffer inputBuffer;
    /** Debug command strings ("#7377" toggles FPS, "#2006" toggles memory). */
    private Vector commands;
    /** Bitmap font used for debug text rendering (may be null). */
    public BitmapFont font;
    /** Monitor for synchronizing update/paint access. */
    private final Object paintLock;

    public abstract int getFrameDelay();

    public final void addCommand(String cmd) {
        commands.addElement(cmd);
        maxCommandLength = Math.max(cmd.length(), maxCommandLength);
    }

    public abstract void onCommand(String cmd);

    public final void onKeyPressed(int keyCode) {
        // '#' starts a new command sequence
        if (keyCode == '#') {
            inputBuffer = new StringBuffer();
        }

        // No command sequence in progress
        if (inputBuffer == null) {
            return;
        }

        // Accept only digits, * and # for command entry
        if ((inputBuffer.length() < maxCommandLength
                && keyCode >= '0' && keyCode <= '9')
                || keyCode == '*'
                || keyCode == '#') {
            inputBuffer.append((char) keyCode);

            // Check if input now matches a recognized command
            int matchIndex = commands.indexOf(inputBuffer.toString());
            if (matchIndex != -1) {
                // A match clears the buffer and queues the command index for the game loop, so
                // commands run on the loop thread rather than the key handler.
                inputBuffer = null;
                pendingCommand = matchIndex;
            }
        } else {
            // Any other key abandons the sequence, and later keys are ignored until the next '#'.
            inputBuffer = null;
        }
    }

    /** Render game content then overlay debug text lines (if active). */
    public final void paint(Graphics g) {
        synchronized (paintLock) {
            paintGame(g);

            // Line 1 is never checked here because it is always set alongside line 2 by the memory
            // toggle.
            boolean hasText = (debugText[0] != null
                    || debugText[2] != null) && font != null;
            if (hasText) {
                g.setClip(0, 0, screenWidth, screenHeight);
                int lineHeight = font.getLineHeight() + 1;
                int y = 0;

                for (int i = 0; i < 3; i++) {
                    char[] line = debugText[i];
                    if (line != null) {
                        int textWidth = font.measure(line, 0, line.length);
                        g.setColor(0xFF00FF); // magenta background
                        g.fillRect(0, y, textWidth, lineHeight);
                        g.setColor(0x000000); // black text
                        font.drawText(g, line, 0, line.length, 0, y, Graphics.TOP | Graphics.LEFT);
                    }
                    y += lineHeight;
                }
            }
        }
    }

    public abstract void paintGame(Graphics g);

    /** Game loop: processes updates, paints, and manages frame pacing. */
    public final void run() {
        init();
        lastFrameTime = System.currentTimeMillis();
        int fpsFrameCount = 0;
        long fpsUpdateTime = System.currentTimeMillis();

        while (running) {
            // Process pending debug commands
            if (pendingCommand != -1) {
                // Command 0 is the first one added ("#7377") and toggles the FPS line; command 1
                // toggles both memory lines together.
                if (pendingCommand == 0) {
                    debugText[0] = debugText[0] == null ? "N/A".toCharArray() : null;
                } else if (pendingCommand == 1) {
                    debugText[2] = debugText[1] = debugText[2] == null ? "N/A".toCharArray() : null;
                } else {
                    onCommand((String) commands.elementAt(pendingCommand));
                }
                pendingCommand = -1;
            }

            // Input and update
            snapshotKeyStates();

            int delay = getFrameDelay();

            // Synchronize update + paint
            synchronized (paintLock) {
                // Update runs under the same lock as paint so a paint never sees a half-updated
                // frame.
                update(delay);
            }

            refresh();
            fpsFrameCount++;
            frameCounter++;

            waitIfPaused();

            // Frame pacing
            boolean firstWait = true;
            long now;
            while (true) {
                now = System.currentTimeMillis();
                // The remaining wait is measured from the previous frame's end, so update and
                // paint time count against the frame delay.
                int remaining = (int) (delay - (now - lastFrameTime));
                if (firstWait) {
                    // At least one sleep of 1 ms happens every frame, yielding the CPU even when
                    // the frame ran late.
                    remaining = Math.max(1, remaining);
                    firstWait = false;
                }
                if (remaining <= 0) {
                    break;
                }
                try {
                    Thread.sleep((long) remaining);
                } catch (Exception ex) {
                }
            }

            lastFrameTime = now;
            char[][] toggles = debugText;

            // Update FPS counter every second
            if (now - fpsUpdateTime > 1000L) {
                fpsUpdateTime = now;
                if (toggles[0] != null) {
                    toggles[0] = Integer.toString(fpsFrameCount).toCharArray();
                }
                fpsFrameCount = 0;
            }

            // Update memory stats
            if (toggles[2] != null) {
                long totalMem = Runtime.getRuntime().totalMemory();
                long freeMem = Runtime.getRuntime().freeMemory();
                // Memory sizes are cast to int; line 2 gets the total memory and line 1 the free
                // memory.
                toggles[2] = Integer.toString((int) totalMem).toCharArray();
                toggles[1] = Integer.toString((int) freeMem).toCharArray();
            }
        }

        cleanup();
        if (AppMidlet.getInstance() != null) {
            AppMidlet.getInstance().notifyDestroyed();
        }
    }

    public abstract void update(int dt);

    public DebugCanvas() {
        pendingCommand = -1;
        maxCommandLength = 0;
        paintLock = new Object();
        debugText = new char[3][];
        commands = new Vector();
        init();

        addCommand("#7377"); // FPS counter
        addCommand("#2006"); // memory stats

        running = true;
    }
}
