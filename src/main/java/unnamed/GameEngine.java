/*
 * Runs a game shell driven by numbered phases. Each frame, processEvents runs queued loading
 * events within a time budget and then advances the current phase, and paintScreen draws a loading
 * bar, a menu or the play view for that same phase. Phases sit on a small stack: setPhase replaces
 * the top, setState pushes and popState pops. Every change goes through onStateChange, which
 * queues the loading events a phase needs and switches menu screens. A phase that is waiting for
 * loading moves on once getProgress returns -4096. Progress and settings are stored as fixed-order
 * binary records, mostly from static GameScreen fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameEngine extends PageView {
    /**
     * When true, processEvents skips the queue and resets queuedTotal, so getProgress reports
     * -4096.
     */
    private boolean eventsPaused = false;
    /**
     * Ring buffer of pending event ids. queueHead indexes the oldest entry and queueFill counts
     * the entries; enqueueEvent creates the buffer and processEvents drops it once it drains.
     */
    private int[] queue;
    private int queueHead;
    private int queueFill;
    private int queuedTotal;
    /**
     * A nonzero base makes getProgress map the load fraction onto the range from the base up to
     * 4096; progressFrozen pins the result at the base until the next enqueueEvent.
     */
    private int progressBase;
    private boolean progressFrozen;
    /**
     * Phase stack with cursor as the index of the top. The stack starts at phase 0, so the first
     * processEvents call sees the splash phase.
     */
    private int[] stateStack = new int[10];
    private int cursor = 0;

    public BitmapFont font;
    public Image splashImage;
    public Image bottomImage;

    public char[] okLabel;
    public char[] backLabel;
    public char[] selectLabel;
    public char[] yesLabel;
    public char[] cancelLabel;
    public char[] exitLabel;
    public char[] prevLabel;
    public char[] clearLabel;
    public char[] continueLabel;
    public char[] noLabel;
    public char[] moreLabel;
    public char[] scrollUpLabel;
    public char[] scrollDownLabel;
    public char[] playerName;

    /**
     * Menu screen id saved by onPauseRequested before pushing phase 12; onStateChange switches
     * back to it when phase 12 is left for phase 5.
     */
    private int returnState;
    public Image splashLogo;

    /**
     * Field order and widths must match writeProgress exactly; any change to one must be mirrored
     * in the other or older saves will misread.
     */
    public final void readProgress(DataInputStream in) throws IOException {
        // Each of the 16 slots is read as int, int, byte, int, which is 13 bytes per slot.
        for(int ix = 0; ix < 16; ix++) {
            GameScreen.savedFlags[ix] = in.readInt();
            GameScreen.levels[ix] = in.readInt();
            GameScreen.slotFlags[ix] = in.readByte();
            GameScreen.bestScores[ix] = in.readInt();
        }

        GameScreen.barLevel = in.readInt();
        GameScreen.progressPercent = in.readInt();
        GameScreen.unlockMask = in.readInt();
        GameScreen.currentLevel = in.readInt();
        GameScreen.amount = in.readInt();
        GameScreen.currentAmount = in.readInt();
        GameScreen.mapStep = in.readInt();
        GameScreen.achievementFlags = in.readInt();
        GameScreen.shownFlags = in.readInt();
        playerName = in.readUTF().toCharArray();
        // The score count comes from the stream, so a stored count of zero yields empty, non-null
        // arrays.
        int j = in.readInt();
        scoreNames = new char[j][];
        scoreValues = new int[j];
        for (int k = 0; k < j; k++)
        {
            scoreNames[k] = in.readUTF().toCharArray();
            scoreValues[k] = in.readInt();
        }

        sessionLabel = in.readUTF().toCharArray();
        pendingScore = in.readInt();
        GameScreen.reportedScoreTotal = in.readInt();
        // These loops take their lengths from GameScreen's own arrays, so a save only reads back
        // correctly if those array lengths are the same as when it was written.
        for(int ix = 0; ix < GameScreen.spareInts.length; ix++) {
            GameScreen.spareInts[ix] = in.readInt();
        }
        for(int ix = 0; ix < GameScreen.visitCounts.length; ix++) {
            GameScreen.visitCounts[ix] = in.readShort();
        }
        for(int ix = 0; ix < GameScreen.retryCounts.length; ix++) {
            GameScreen.retryCounts[ix] = in.readShort();
        }
        GameScreen.launchCount = in.readInt();
        GameScreen.averagePlayTime = in.readInt();
        GameScreen.soundOnCount = in.readInt();
        GameScreen.tallyG = in.readInt();
        GameScreen.tallyH = in.readInt();
        GameScreen.startTime = in.readLong();
    } 

    /**
     * Reads a boolean then an int, the same order writeSettings writes them.
     */
    public final void readSettings(DataInputStream in) throws IOException {
        setAudioEnabled(in.readBoolean());
        setLanguage(in.readInt());
    }

    /**
     * Returns true whenever no IOException is thrown. The layout mirrors readProgress field for
     * field.
     */
    public final boolean writeProgress(DataOutputStream o) throws IOException {
        for(int ix = 0; ix < 16; ix++) {
            o.writeInt(GameScreen.savedFlags[ix]);
            o.writeInt(GameScreen.levels[ix]);
            o.writeByte(GameScreen.slotFlags[ix]);
            o.writeInt(GameScreen.bestScores[ix]);
        }

        o.writeInt(GameScreen.barLevel);
        o.writeInt(GameScreen.progressPercent);
        o.writeInt(GameScreen.unlockMask);
        o.writeInt(GameScreen.currentLevel);
        o.writeInt(GameScreen.amount);
        o.writeInt(GameScreen.currentAmount);
        o.writeInt(GameScreen.mapStep);
        o.writeInt(GameScreen.achievementFlags);
        o.writeInt(GameScreen.shownFlags);
        o.writeUTF(new String(playerName));
        // A null score table is written as a count of zero, which readProgress turns back into
        // empty arrays.
        o.writeInt(scoreValues == null ? 0 : scoreValues.length);
        for (int ix = 0; ix < (scoreValues == null ? 0 : scoreValues.length); ix++)
        {
            o.writeUTF(new String(scoreNames[ix]));
            o.writeInt(scoreValues[ix]);
        }

        // The session label is rebuilt on save, while readProgress stores the raw string in
        // sessionLabel.
        o.writeUTF(new String(getNickname(false)));
        o.writeInt(pendingScore);
        o.writeInt(GameScreen.reportedScoreTotal);
        for(int ix = 0; ix < GameScreen.spareInts.length; ix++) {
            o.writeInt(GameScreen.spareInts[ix]);
        }
        for(int ix = 0; ix < GameScreen.visitCounts.length; ix++) {
            o.writeShort(GameScreen.visitCounts[ix]);
        }
        for(int ix = 0; ix < GameScreen.retryCounts.length; ix++) {
            o.writeShort(GameScreen.retryCounts[ix]);
        }
        o.writeInt(GameScreen.launchCount);
        o.writeInt(GameScreen.averagePlayTime);
        o.writeInt(GameScreen.soundOnCount);
        o.writeInt(GameScreen.tallyG);
        o.writeInt(GameScreen.tallyH);
        o.writeLong(GameScreen.startTime);
        return true;
    }

    public final boolean writeSettings(DataOutputStream o) throws IOException {
        o.writeBoolean(audioEnabled);
        o.writeInt(langIndex);
        return true;
    }


    /**
     * Runs queued loading events, then advances the current phase. The do-while runs at least one
     * event per call even when the budget is spent. A failing event throws before queueHead moves,
     * so that id is still at the head of the queue.
     */
    public final void processEvents(int n) {
        if(eventsPaused || queueFill <= 0) {
            queuedTotal = 0;
        } else {
            // run queued loading events for at most 100 ms per frame
            long t = System.currentTimeMillis();
            do {
                if(!runEvent(queue[queueHead])) {
                    throw new IllegalArgumentException("Unable to load event id = " + queue[queueHead]);
                }
                queueHead = (queueHead + 1) % queue.length;
                // On the call that drains the queue, queuedTotal is still nonzero, so getProgress
                // reports full progress and the phase checks below wait one more frame. On that
                // frame, the queueFill <= 0 branch zeroes queuedTotal and getProgress returns
                // -4096.
                if(--queueFill <= 0) {
                    queueFill = 0;
                    queue = null;
                    break;
                }
            } while(System.currentTimeMillis() - t < 100L);
        }
        updateSession();
        // Splash and loading phases wait for the queue and then replace themselves: 0 goes to 1,
        // and 1, 2, 3, 10 and 11 go to 5. Phase 4 goes to 6 and phase 9 goes to 8. Menu phases and
        // the play phase update their own screens.
        switch(currentState()) {
        case 0:
            if(splashImage == null) {
                splashImage = ResourceLoader.loadImage("/iplay.png");
            }
            // On the first frame nothing is queued yet, so phase 0 moves straight to phase 1,
            // whose onStateChange queues the boot events.
            if(getProgress() == -4096) {
                setPhase(1);
            }
            break;
        case 1:
        case 2:
        case 3:
        case 10:
            if(getProgress() == -4096) {
                setPhase(5);
            }
            break;
        case 4:
            if(getProgress() == -4096) {
                setPhase(6);
            }
            break;
        case 5:
        case 6:
        case 7:
        case 12:
            updateMenu(n);
            break;
        case 8:
            updateState();
            break;
        case 9:
            if(getProgress() == -4096) {
                setPhase(8);
            }
            break;
        case 11:
            if(getProgress() == -4096) {
                setPhase(5);
            }
            break;
        }
    }

    public final void update(int k) {
        processEvents(k);
    }

    public final void paintGame(Graphics g) {
        paintScreen(g);
    }

    /**
     * Loading phases draw a background and a progress bar. Phase 1 is white with the centred
     * splash image, and the others are filled purple with page text 0 above the bar.
     */
    public final void paintScreen(Graphics g) {
        int state = currentState();
        switch(state) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 9:
        case 10:
        case 11:
            if(state == 1) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if(splashImage != null) {
                    g.drawImage(splashImage, screenWidth/2, screenHeight/2, Graphics.HCENTER|Graphics.VCENTER);
                }
            } else {
                g.setColor(0x4a247e);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
            int n;
            if((n = getProgress()) != -4096) {
                // The values are scaled by 1000 to keep integer precision. y3 works out to 85% of
                // the height; with height 320, y2 is 3200 and y3 is 272.
                int y = screenHeight * 1000;
                int y2 = y/100;
                int y3 = y2*85/1000;
                if(state != 1) {
                    char[] result = getPageText(0);
                    g.setColor(0x000000);
                    font.drawText(g,result,0,result.length,(screenWidth/2) - font.measure(result,0,result.length)/2, y3 - (2 * font.lineHeight), Graphics.TOP|Graphics.LEFT);
                }
                // The bar starts at 15% of the width, spans 70% of it and is 4% of the height
                // tall. With width 240 and height 320, that is x 36, width 168 and height 12.
                final int xp = screenWidth * 1000;
                final int x = xp/100;
                int x2 = x*15/1000;
                int x3 = x*70/1000;
                int y4 = y2*4/1000;
                g.setColor(0x000000);
                g.drawRect(x2, y3 + 1, x3, y4);
                g.setColor(0xab0009);
                // The red fill sits 2 px inside the outline and is 3 px smaller on each axis. Its
                // width is the inner width scaled by the 20.12 progress value n.
                int x4 = x2 + 2;
                int y5 = y3 + 1 + 2;
                x3 -= 3;
                y4 -= 3;
                g.fillRect(x4, y5, FixedMath.multiply(x3 << 12, n) >> 12, y4);
            }
            break;
        case 5:
        case 6:
        case 7:
        case 12:
            paintMenu(g);
            break;
        case 8:
            paintState(g);
        case 0:
            break;
        default:
            break;
        }
    }

    /**
     * In play (8) or loading-to-play (9), this pauses, which pushes phase 7. In menu phase 5, only
     * screens 3, 5 and 1 are remembered in returnState before phase 12 is pushed; onEnter in phase
     * 12 pops back.
     */
    public final void onPauseRequested() {
        int state = currentState();
        if(state == 9 || state == 8) {
            pause();
        } else if(state == 5) {
            // The local is reused to hold the menu screen id instead of the phase.
            state = stateId;
            if(state == 3 || state == 5 || state == 1) {
                    returnState = stateId;
                    setState(12);
            }
        }
    }

    public final void onTimeAccounted(long t1, long t2) {
        StopWatch.shiftTimers(t1, t2);
    }

    public final void onLoopEnd() {
        int n = (int)GameScreen.currentTime();
        // Running mean over launchCount samples: with averagePlayTime 10, launchCount 4 and a new
        // value 20, the result is (40 + 20) / 5 = 12.
        GameScreen.averagePlayTime = (GameScreen.averagePlayTime*GameScreen.launchCount+n)/(GameScreen.launchCount+1);
        // Both records are written every time the loop ends, after the running average is updated.
        saveProgress(-1);
        saveSettings(-1);
    }

    public final int getFrameDelay() {
        return 50;
    }

    /**
     * Handles the two command strings registered in event 1. The first clears sessionLabel and
     * saves progress; the second calls GameScreen.unlockAll.
     */
    public void onCommand(String msg) {
        if(msg.equals("#3000")) {
            sessionLabel = null;
            saveProgress(-1);
        } else if(msg.equals("#6736")) {
            GameScreen.unlockAll();
        }
    }

    public final void playMusic() {
        // Entries come in pairs of resource path and MIME type, and pair i/2 goes into player slot
        // i/2. Slots that are already loaded are skipped.
        final String music[] = {
            "/carbon4.mid", "audio/midi"
        };
        for(int i=0; i<music.length; i+=2)
        	if(music[i]!="")
            if(!isLoaded(i / 2)) {
                loadResource(music[i], music[i + 1], i / 2);
            }

        setLoopCount(0, -1);
    }



    /**
     * Replaces the top of the stack without changing the depth, then reports the old and new top
     * to onStateChange.
     */
    public final void setPhase(int n) {
        int oldPhase = stateStack[cursor];
        stateStack[cursor] = n;
        onStateChange(oldPhase, n);
    }

    /**
     * Pushes a phase above the current one, so popState can return to the earlier phase.
     */
    public final void setState(int n) {
        int oldPhase = stateStack[cursor];
        stateStack[++cursor] = n;
        onStateChange(oldPhase, n);
    }

    /**
     * Moves the cursor down one level and reports the popped and newly exposed phases; the return
     * value is the new top.
     */
    public final int popState() {
        int oldPhase = stateStack[cursor];
        int newPhase = stateStack[--cursor];
        onStateChange(oldPhase, newPhase);
        return stateStack[cursor];
    }

    public final int currentState() {
        return stateStack[cursor];
    }   

    /**
     * Reacts to a phase change using both the old and new phase. It queues loading events, starts
     * or stops players and chooses the menu screen, so the same target phase can behave
     * differently depending on where it came from.
     */
    public final void onStateChange(int oldState, int newState) {
        switch(newState) {
        // Boot sequence of 14 events, which grows the 10-slot queue to 20. Event 1 sets defaults
        // before events 10 and 9 load settings and progress, so saved values overwrite those
        // defaults.
        case 1:
            enqueueEvent(12);
            enqueueEvent(8);
            enqueueEvent(3);
            enqueueEvent(1);
            enqueueEvent(10);
            enqueueEvent(9);
            enqueueEvent(0);
            enqueueEvent(11);
            enqueueEvent(5);
            enqueueEvent(2);
            enqueueEvent(13);
            enqueueEvent(4);
            enqueueEvent(14);
            enqueueEvent(15);
            break;
        case 2:
        case 3:
        case 4:
            // Returning from pause or play first restarts the play view. In every case, soft-key
            // texts are cleared, the title (4) and a 1 s wait (13) are queued, and player 1 is
            // stopped and unloaded; phase 4 also stops player 0.
            if(oldState == 7 || oldState == 8 || oldState == 9) {
                restart();
                onShow();
            }
            currentText = null;
            savedText = null;
            enqueueEvent(4);
            enqueueEvent(13);
            stop(1);
            unload(1);
            if(newState == 4) {
                stop(0);
            }
            break;

        case 5:
            if(oldState == 6) {
                play(0, 0);
                switchTo(6);
            } else if(oldState == 2) {
                play(0, 0);
                switchTo(6);
            } else if(oldState == 3) {
                play(0, 0);
                switchTo(7);
            } else if(oldState == 1) {
                if((hasMultipleLanguages() && langIndex == -1 && !isLocalized()) || !hasMultipleLanguages()) {
                        setLanguage(0);
                }
                if(hasMultipleLanguages() && langIndex == -1) {
                    switchTo(0);
                } else {
                    switchTo(1);
                    break;
                }
            } else if(oldState == 10) {
                play(0, 0);
                switchTo(11);
            } else if(oldState == 11) {
                switchTo(1);
            } else if(oldState == 12) {
                switchTo(returnState);
            }
            break;
        case 6:
            // When isActive is true, screen 51 is shown; in playMode 2 it is entered with 6 and
            // currentScore is submitted. Otherwise screen 19 appears.
            if(isActive()) {
                if(playMode == 2) {
                    enter(51, 6);
                    submitScore(currentScore);
                } else {
                    switchTo(51);
                }
            } else {
                switchTo(19);
            }
            break;
        case 7:
            // Only arrivals from play (8) or loading (9) show screen 47, and only play also stops
            // the current player.
            if(oldState == 8 || oldState == 9) {
                if(oldState == 8) {
                    stopCurrent();
                }
                switchTo(47);
            }
            break;
        case 8:
            // From loading (9), player 1 starts and play begins with a fresh stopwatch. From pause
            // (7), player 0 is stopped and resume restores the labels and timers saved by pause.
            if(oldState == 9) {
                play(1, 0);
                beginPlay();
            } else if(oldState == 7) {
                stop(0);
                play(1, 0);
                resume();
            }
            break;
        case 9:
            // A return from pause skips the reset and the queue. Otherwise the state is reset, the
            // save (7), page setup (6) and a 1 s wait (13) are queued, and leaveScreen runs only
            // when coming from menu phase 5.
            if(oldState != 7) {
                reset();
                pop();
                if(oldState == 5) {
                    leaveScreen();
                }
                enqueueEvent(7);
                enqueueEvent(6);
                enqueueEvent(13);
            }
            stop(0);
            currentText = null;
            savedText = null;
            break;
        case 10:
        case 11:
            enqueueEvent(0);
            enqueueEvent(4);
            enqueueEvent(13);
            stop(0);
            break;
        case 12:
            switchTo(2);
            break;
        }
    }

    /**
     * Appending to an empty queue allocates 10 slots and restarts the progress count.
     */
    public final void enqueueEvent(int event) {
        progressFrozen = false;
        if(queueFill == 0) {
            queue = new int[10];
            queueHead = 0;
            queuedTotal = 0;
        }
        int i;
        if(queueFill == (i = queue.length)) {
            // grow the ring buffer and unwrap it to start at index 0
            int j;
            // Example: at capacity 10 with queueHead 3, queue[3..9] moves to grown[0..6] and
            // queue[0..2] to grown[7..9]. The capacity becomes 20 and the new event goes into
            // index 10.
            int grown[] = new int[((j = i) + 10)];
            System.arraycopy(queue, queueHead, grown, 0, j -= queueHead);
            System.arraycopy(queue, 0, grown, j, queueHead);
            queue = grown;
            queueHead = 0;
            i += 10;
        }
        queue[(queueHead + queueFill) % i] = event;
        queueFill++;
        // queuedTotal counts all events queued since the queue was last empty, the denominator of
        // getProgress.
        queuedTotal++;
    }

    // loading progress in 20.12 fixed point, or -4096 when nothing is being loaded
    public final int getProgress() {
        if(queuedTotal == 0) {
            return -4096;
        }
        // The result is (events run) / (events queued) in 20.12, where 4096 means all done. For
        // example, 14 queued with 7 left gives 2048.
        int n = FixedMath.divide(queuedTotal - queueFill << 12, queuedTotal << 12);
        if(progressBase == 0) {
            return n;
        }
        if(progressFrozen) {
            return progressBase;
        }
        return progressBase + FixedMath.multiply(4096 - progressBase, n);
    }

    /**
     * Runs one loading event by id. Only events 4 and 6 can report failure, through the results of
     * showTitleScreen and handleEvent; ids without a case do nothing and report success.
     */
    public final boolean runEvent(int e) {
        boolean loaded = true;
        switch(e) {
        case 0:
            loadPage(0);
            break;
        case 1:
            splashLogo = ResourceLoader.loadImage("/splash.png");
            // Defaults for a fresh start: audio off, language unset (-1), name input limited to 8
            // characters, two stopwatches with timer 1 reset, and a default score table.
            setAudioEnabled(false);
            addCommand("#3000");
            addCommand("#6736");
            setLanguage(-1);
            resetInput();
            maxLength = 8;
            StopWatch.allocate(2);
            StopWatch.reset(1);
            resetGame();
            resetState();
            break;
        case 2:
            // The four-entry array gives 4/2 = 2 player slots, though playMusic loads only slot 0.
            initPlayers(new String[]{
                    "/carbon4.mid", "audio/midi", "/carbon4.mid", "audio/midi"
                }.length/2);
            playMusic();
            break;
        case 3:
            initCatalogFlag();
            break;
        case 4:
            loaded = showTitleScreen();
            break;
        case 5:
            initMenu();
            break;
        case 6:
            loaded = handleEvent(e);
            break;
        case 7:
            saveProgress(-1);
            break;
        case 8:
            beginSession();
            break;
		case 9:
            loadProgress();
			break;
		case 10:
            loadSettings();
			break;
		case 11:
            // Several labels share glyph entries; for example, ok, select, yes and continue all
            // use entry 0.
            okLabel = SymbolTable.getGlyphs(0);
            backLabel = SymbolTable.getGlyphs(3);
            selectLabel = SymbolTable.getGlyphs(0);
            yesLabel = SymbolTable.getGlyphs(0);
            cancelLabel = SymbolTable.getGlyphs(1);
            exitLabel = SymbolTable.getGlyphs(1);
            prevLabel = SymbolTable.getGlyphs(4);
            clearLabel = SymbolTable.getGlyphs(2);
            continueLabel = SymbolTable.getGlyphs(0);
            noLabel = SymbolTable.getGlyphs(1);
            moreLabel = SymbolTable.getGlyphs(7);
            scrollUpLabel = SymbolTable.getGlyphs(6);
            scrollDownLabel = SymbolTable.getGlyphs(7);
			break;
        case 12:
            loadLanguages();
            // The font is stored in this class's field and in PageView's field, because the field
            // declared here hides the inherited one.
            font = new BitmapFont();
            super.font = font;
            break;
        case 13:
            try {
                // Blocks the frame for a second, which always uses up that frame's 100 ms loading
                // budget. An interrupt is ignored and the event still succeeds.
                Thread.sleep(1000L);
            } catch(InterruptedException ex) {
            }
            break;
		case 14:
            primaryWorker = new TextQueue(this);
            primaryWorker.initSprites();
            secondaryWorker = new TextQueue(this);
            secondaryWorker.initSprites();
			break;
		case 15:
			long now = System.currentTimeMillis();
			// The start time is set once; later launches only increment launchCount.
			if (GameScreen.startTime == 0L)
			{
				GameScreen.startTime = now;
			}
			GameScreen.launchCount++;
            break;
        }
        return loaded;
    }

    public final void resetGame() {
        // Creates a 10-slot table and fills it with ten default entries, in descending score order
        // from 100000 down to 1000.
        scoreNames = new char[10][];
        scoreValues = new int[10];
        insertScoreEntry("ACE".toCharArray(), 100000);
        insertScoreEntry("JET".toCharArray(), 90000);
        insertScoreEntry("ZAPP".toCharArray(), 80000);
        insertScoreEntry("FOX".toCharArray(), 70000);
        insertScoreEntry("STAR".toCharArray(), 60000);
        insertScoreEntry("ORB".toCharArray(), 40000);
        insertScoreEntry("NEO".toCharArray(), 20000);
        insertScoreEntry("VOLT".toCharArray(), 10000);
        insertScoreEntry("ION".toCharArray(), 5000);
        insertScoreEntry("GLOW".toCharArray(), 1000);
        // An empty name, with pendingScore and sessionSlot at -1, marks that no score is pending.
        playerName = new char[0];
        pendingScore = -1;
        sessionSlot = -1;
    }

    /**
     * Builds the cursor state for screen id from the current phase; phases 8, 10 and 11 produce
     * null. Screen 6 built outside phase 5 replaces the top phase with 5.
     */
    public final CursorState createState(int id, int previous) {
        CursorState currentEntry = null;
        int currentState = currentState();
        CursorState prevEntry = current;
        switch(currentState) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            currentEntry = buildMenu(id, previous);
            break;
        case 7:
        case 9:
            currentEntry = createScreen(id, previous);
            break;
        case 12:
            // Phase 12 builds a two-entry dialog from page texts 35 and 65642.
            buildEntry(2, 2, getPageText(35), (char[]) null, -3, null, -3);
            addEntry(2, 0, getPageText(65642), (char[][]) null, -1);
            currentEntry = takeResult();
            break;
        }
        updateLayout(currentEntry, prevEntry);
        if(id == 6 && currentState != 5) {
            setPhase(5);
        }
        return currentEntry;
    }

    /**
     * Routes the cursor callback by phase. Menu phases get dispatchMenuAction, and phases 7 and 9
     * get onPanelEntered; the others ignore it.
     */
    public final void onLeave(CursorState e, int i) {
        int currentState = currentState();
        switch(currentState) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            dispatchMenuAction(e, i);
            break;
        case 7:
        case 9:
            onPanelEntered(i);
        case 8:
        default:
            break;
        }
    }

    public final void onEnter(CursorState e, int i) {
        int currentState = currentState();
        switch(currentState) {
        case 5:
        case 6:
            handleMenuResult(e, i);
            break;
        case 7:
            handleAction(e, i);
            break;
        case 8:
        case 9:
            break;
        case 10:
        case 11:
            break;
        // Confirming the phase 12 dialog pops back to phase 5, whose onStateChange reopens
        // returnState.
        case 12:
            popState();
            break;
        }
    }

    /**
     * Only the menu phases 5 and 6 react to timeouts and timer wraps; the other phases drop them.
     */
    public final void onTimeout(int n) {
        int currentState = currentState();
        switch(currentState) {
        case 5:
        case 6:
            handleTransition(n);
            break;
        }
    }

    public final void onTimerWrap(int n) {
        int currentState = currentState();
        switch(currentState) {
        case 5:
        case 6:
            handleTimer(n);
            break;
        }
    }

    /**
     * Actions go to onEvent in phase 7 and to handleCommand in phases 5 and 6; the other phases
     * ignore them.
     */
    public final void onAction(CursorState e, int i, Object o) {
        int currentState = currentState();
        switch(currentState) {
        case 7:
            onEvent(i);
            break;
        case 5:
        case 6:
            handleCommand(e, i, o);
            break;
        case 8:
        case 9:
            break;
        case 10:
        case 11:
            break;
        }
    }

    /**
     * Draws the left and right soft-key labels in white on the bottom text line: the left one 1 px
     * from the left edge and the right one right-aligned 1 px from the right edge. A null label is
     * skipped.
     */
    public final void drawTexts(Graphics g, char[] s1, char[] s2) {
        int h = font.lineHeight;
        int y = screenHeight - h;
        g.setColor(0xffffff);
        if(s1 != null) {
        	font.drawText(g,s1,0,s1.length,1,y,Graphics.TOP|Graphics.LEFT);
        }
        if(s2 != null) {
        	font.drawText(g,s2,0,s2.length,screenWidth - font.measure(s2,0,s2.length) - 1,y,Graphics.TOP|Graphics.LEFT);
        }
    }

    public final int paintHeader(Graphics g, int n) {
        if(bottomImage != null) {
            // The image is centred and placed so that its bottom 3 px fall below the screen. The
            // method always returns 0.
            n = (screenHeight - bottomImage.getHeight()) + 3;
            g.drawImage(bottomImage, screenWidth/2, n, Graphics.HCENTER|Graphics.TOP);
        }
        return 0;
    }

    /**
     * This and the next two getters read JAD attributes through the running MIDlet and return a
     * placeholder when an attribute is absent.
     */
    public final String getVersion() {
        String s = AppMidlet.getInstance().getAppProperty("MIDlet-Version");
        if(s == null)
            s = "?.?.?";
        return s;
    }

    public final String getVendor() {
        String s = AppMidlet.getInstance().getAppProperty("MIDlet-Vendor");
        if(s == null)
            s = "??";
        return s;
    }

    public final String getAppName() {
        String s = AppMidlet.getInstance().getAppProperty("MIDlet-Name");
        if(s == null)
            s = "??";
        return s;
    }

    public final BitmapFont getFont() {
        return font;
    }

    public final char[] getBackLabel() {
        return backLabel;
    }

    public final char[] getExitLabel() {
        return exitLabel;
    }

    public final char[] getCancelLabel() {
        return cancelLabel;
    }

    public final char[] getOkLabel() {
        return okLabel;
    }

    public final char[] getSelectLabel() {
        return selectLabel;
    }

    public final char[] getYesLabel() {
        return yesLabel;
    }

    public final char[] getPrevLabel() {
        return prevLabel;
    }

    public final char[] getPlayerName() {
        return playerName;
    }

    public final void setPlayerName(char ac[]) {
        playerName = ac;
    }

    public final char[] getClearLabel() {
        return clearLabel;
    }

    public final char[] getContinueLabel() {
        return continueLabel;
    }

    public final char[] getNoLabel() {
        return noLabel;
    }

    public final Image getBottomImage() {
        return bottomImage;
    }

    public final void setBottomImage(Image image) {
        bottomImage = image;
    }

    public final char[] getScrollDownLabel() {
        return scrollDownLabel;
    }

    public final char[] getScrollUpLabel() {
        return scrollUpLabel;
    }

    public final char[] getMoreLabel() {
        return moreLabel;
    }

    public final Image getSplashLogo() {
        return splashLogo;
    }

    public final void setSplashLogo(Image image) {
        splashLogo = image;
    }
    
}
