/*
 * Builds and drives the game's numbered menu screens. buildMenu assembles a CursorState for a
 * screen id through buildEntry, addEntry and takeResult. handleMenuResult, handleCommand,
 * handleTransition and handleTimer react to a chosen entry, a soft-key command, a finished screen
 * or a timer tick, mostly by calling switchTo or setPhase with another id. onTick runs each frame
 * to step through codes on screen 8 and help topics on screen 13, then animates and redraws.
 * Fields carry state between these calls: selectedIndex links the help list to its detail page,
 * countdown feeds screen 1's timer, and scoreNames/scoreValues hold the ranked table.
 * initCatalogFlag must run before screens 1 and 6 are shown, since countdown and hasCatalogUrl
 * otherwise keep their zero/false defaults.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public abstract class MenuScreen extends MenuPage {
    /**
     * Help topic index, 0..17, shared by screens 12 and 13: onTick copies it from the cursor on 12
     * and steps it with wraparound on 13, and buildMenu turns it into the flag 1 << selectedIndex.
     */
    private int selectedIndex;
    public Image backgroundImage;
    public Image logoImage;
    /**
     * Flipped by handleTimer on screens 3 and 5 each timer period, which buildMenu sets to 600 ms
     * for both.
     */
    public boolean blinkOn = true;
    /**
     * Seconds left on screen 1, set to 10 by initCatalogFlag and lowered by one per 1000 ms timer
     * tick; the screen advances on the tick that takes it below zero, so 10, 9 ... 0 are shown
     * before it moves on.
     */
    private int countdown;
    /**
     * Decides whether screen 6 offers entry 6, whose confirmation screen 16 opens the catalog URL
     * from the same property.
     */
    private boolean hasCatalogUrl;
    /**
     * Last score handed to setCurrentScore; handleMenuResult resets it to -1 when the final
     * scoreboard page on screen 19 is left.
     */
    public int currentScore;
    public int highlightRank;
    /**
     * Parallel with scoreNames, slot for slot; insertScoreEntry keeps both ordered from highest to
     * lowest score, and a null name marks the end of the filled slots.
     */
    public int[] scoreValues;
    public char[][] scoreNames;
    
    public final void initCatalogFlag() {
        // MIDlet.getAppProperty gives null when the descriptor lacks the attribute, so the flag is
        // false then.
        this.hasCatalogUrl = AppMidlet.getInstance().getAppProperty("UNITYGAMECATALOGURL") != null;
        this.countdown = 10;
    }
    
    /**
     * GameScreen.processToggles runs before any key handling, and startAnimation plus redraw run
     * after the switch on every tick, whatever the screen.
     */
    public final void onTick(final int dt, final int screenId) {
        GameScreen.processToggles();
        switch (screenId) {
            case 7: {
                this.updateMap(dt);
                break;
            }
            case 8: {
                // Finds where selectedGame sits in gameIds; if it is absent, currentPos stays 0 so
                // stepping starts from the first entry, and with duplicate ids the last match
                // wins.
                int currentPos = 0;
                for (int i = 0; i < ConstantsBase.gameIds.length; ++i) {
                    if (ConstantsBase.gameIds[i] == GameScreen.selectedGame) {
                        currentPos = i;
                    }
                }
                // step backwards through the code table, wrapping to the last entry
                if (this.isPressedEdge(17) || this.isPressedEdge(4)) {
                    GameScreen.selectedGame = (currentPos - 1 < 0) ? ConstantsBase.gameIds[ConstantsBase.gameIds.length - 1] : ConstantsBase.gameIds[currentPos - 1];
                    // For example, with four ids and currentPos 0, the back key picks gameIds[3];
                    // switchTo(8) then rebuilds screen 8 so buildMenu shows that code's label and
                    // description.
                    this.switchTo(8);
                }
                // step forwards through the code table, wrapping to the first entry
                if (this.isPressedEdge(18) || this.isPressedEdge(6)) {
                    GameScreen.selectedGame = (currentPos + 1 > ConstantsBase.gameIds.length - 1) ? ConstantsBase.gameIds[0] : ConstantsBase.gameIds[currentPos + 1];
                    this.switchTo(8);
                }
                // Queues every message id of the selected code's group on the secondary worker,
                // then clears the request so the group is queued once per request rather than
                // every tick.
                if (GameScreen.actionRequested) {
                    final int[] array = GameScreen.getMessageIdGroups()[GameScreen.selectedGame];
                    for (int j = 0; j < array.length; ++j) {
                        this.secondaryWorker.enqueue(array[j], (char[][])null);
                    }
                    GameScreen.actionRequested = false;
                }
                break;
            }
            case 12: {
                // Entry ids on screen 12 are the loop values 0..17 from buildMenu, so the id read
                // here is the bit index that screen 13 shifts into a flag.
                this.selectedIndex = this.current.getCurrentEntryId();
                break;
            }
            case 13: {
                if (this.isPressedEdge(17) || this.isPressedEdge(4)) {
                    // Wraps from 0 to 17 going back; going forward, (17 + 1) % 18 wraps to 0.
                    this.selectedIndex = ((this.selectedIndex - 1 < 0) ? 17 : (this.selectedIndex - 1));
                    this.switchTo(13);
                }
                // Leaves the case early when no forward key was pressed this tick.
                if (!this.isPressedEdge(18) && !this.isPressedEdge(6)) {
                    break;
                }
                this.selectedIndex = (this.selectedIndex + 1) % 18;
                this.switchTo(13);
                break;
            }
            default: {
                break;
            }
        }
        this.secondaryWorker.startAnimation();
        this.redraw();
    }
    
    public final boolean showTitleScreen() {
        // Always returns true; leaveScreen undoes this by clearing page 1 and the bottom image.
        this.loadPage(1);
        this.setBottomImage(ResourceLoader.loadImage("/title.png"));
        return true;
    }
    
    private final char[][] countdownText() {
        // Passes the countdown as a one-element substitution list, e.g. countdown 7 gives "7",
        // into message 65644 when audio is on or 65643 when off, via resolveNames.
        final char[][] array = { null };
        array[0] = Integer.toString(this.countdown).toCharArray();
        return this.resolveNames(this.getPageText(this.audioEnabled ? 65644 : 65643), array, 1025, 1, -1);
    }
    
    public final CursorState buildMenu(final int screenId, final int previousScreenId) {
        // Captured before any rebuild; screens 0 (single language), 10, 14, 25 and inactive
        // defaults return it unchanged, and screen 11 reads its cursor from it.
        final CursorState current = this.current;
        switch (screenId) {
            case 0: {
                // The language picker is built only when there is more than one language;
                // otherwise the current screen stays in place.
                if (this.hasMultipleLanguages()) {
                    this.buildEntry(0, 1, null, this.getSelectLabel(), -2, null, -3);
                    for (int i = 0; i < this.getLanguageCount(); ++i) {
                        this.addEntry(0, i, this.getLanguageName(i), (char[][])null, -1);
                    }
                    return this.takeResult();
                }
                return current;
            }
            case 1: {
                this.buildEntry(1, 1025, null, this.getSelectLabel(), -2, null, -3);
                // Entry 0 means sound on and entry 1 sound off, as handleMenuResult case 1 reads
                // it.
                this.addEntry(1, 0, this.getPageText(1), (char[][])null, -1);
                this.addEntry(1, 1, this.getPageText(2), (char[][])null, -1);
                final CursorState result = this.takeResult();
                result.setHeader(this.countdownText());
                // The cursor starts on the choice matching the current audio setting, and the 1000
                // ms timer drives the countdown in handleTimer.
                result.setCurrentIndex(this.audioEnabled ? 0 : 1);
                result.setTimerPeriod(1000);
                return result;
            }
            case 5: {
                this.buildEntry(5, 6208, null, null, -3, null, -3);
                this.addEntry(5, 0, this.getPageText(65642), (char[][])null, -1);
                final CursorState result = this.takeResult();
                result.setTimerPeriod(600);
                // Screen 5 blinks at 600 ms for up to 10000 ms and starts sound slot 0 when built;
                // screen 3 below uses the same layout with a 2000 ms limit and no sound.
                result.setTimeLimit(10000);
                this.play(0, 0);
                return result;
            }
            case 6: {
                this.buildEntry(6, 65537, this.getPageText(65688), this.getSelectLabel(), -2, this.getExitLabel(), 24);
                this.primaryWorker.reset();
                this.primaryWorker.update();
                this.addEntry(6, 1, this.getPageText(65734), (char[][])null, 7);
                // Entry 0 appears only when a player name is stored.
                final boolean hasSaveData = this.getPlayerName().length != 0;
                if (hasSaveData) {
                    this.addEntry(6, 0, this.getPageText(65686), (char[][])null, -1);
                }
                // Entry 43 is offered only when active and not locked, with its wording chosen by
                // whether playMode is 2.
                if (this.isActive() && !this.locked) {
                    if (this.playMode == 2) {
                        this.addEntry(6, 43, this.getPageText(65692), (char[][])null, 43);
                    }
                    else {
                        this.addEntry(6, 43, this.getPageText(65713), (char[][])null, 43);
                    }
                }
                this.addEntry(12, 5, this.getPageText(65647), (char[][])null, 12);
                if (this.isLocalized()) {
                    this.isActive();
                }
                this.addEntry(6, 4, this.getPageText(65648), (char[][])null, 11);
                // The catalog entry depends on the flag set in initCatalogFlag.
                if (this.hasCatalogUrl) {
                    this.addEntry(6, 6, this.getPageText(65649), (char[][])null, 16);
                }
                // Entry 9 uses text 102, the same title as screen 18, and is offered only when not
                // active.
                if (!this.isActive()) {
                    this.addEntry(6, 9, this.getPageText(102), (char[][])null, 18);
                }
                this.addEntry(6, 8, this.getPageText(7), (char[][])null, 20);
                this.addEntry(6, 10, this.getPageText(8), (char[][])null, 24);
                final CursorState result = this.takeResult();
                final int sumBestScores = GameScreen.sumBestScores();
                // Records a new best-score total only once. Updating reportedScoreTotal stops the
                // same total from being submitted again each time screen 6 is rebuilt.
                if (sumBestScores > GameScreen.reportedScoreTotal) {
                    // For example, with reportedScoreTotal 120 and a new total of 150, 150 is sent
                    // once, either stored as pendingScore and saved when locked or passed to
                    // setCurrentScore before phase 4; while paused nothing is sent, but the total
                    // is still marked as reported.
                    if (!this.isPaused()) {
                        if (this.locked) {
                            this.pendingScore = sumBestScores;
                            this.saveProgress(-1);
                        }
                        else {
                            this.setCurrentScore(this.getPlayerName(), sumBestScores);
                            this.setPhase(4);
                        }
                    }
                    GameScreen.reportedScoreTotal = sumBestScores;
                }
                return result;
            }
            case 8: {
                // Steps selectedGame modulo 16 until a code with a label is found, e.g. 15 with no
                // label moves to 0; at least one id in 0..15 needs a label for the loop to end.
                while (GameScreen.getLabel(GameScreen.selectedGame) == null) {
                    GameScreen.selectedGame = (GameScreen.selectedGame + 1) % 16;
                }
                this.buildEntry(8, 2, GameScreen.getLabel(GameScreen.selectedGame), null, -3, this.getBackLabel(), 7);
                this.addEntry(8, 0, GameScreen.buildDescription(GameScreen.selectedGame), (char[][])null, -3);
                return this.takeResult();
            }
            case 9: {
                this.buildEntry(9, 0, null, null, -3, null, -3);
                return this.takeResult();
            }
            case 10:
            case 14:
            case 25: {
                return current;
            }
            case 17: {
                // Rebuilding screen 17 over itself keeps the existing list and only hides the more
                // key once isAtMax is true; a fresh entry builds the board with a back key to
                // screen 6.
                if (previousScreenId == screenId) {
                    final CursorState result = this.current;
                    if (this.isAtMax()) {
                        result.setFirstLabel(null, -3);
                    }
                    else {
                        result.setFirstLabel(this.getMoreLabel(), -2);
                    }
                    return result;
                }
                return this.buildScoreBoard(17, this.getMoreLabel(), -2, this.getBackLabel(), 6);
            }
            case 19: {
                // Unlike screen 17, the last page of screen 19 swaps the more key for continue,
                // which handleMenuResult case 19 answers by going to screen 6.
                if (previousScreenId == screenId) {
                    final CursorState result = this.current;
                    if (this.isAtMax()) {
                        result.setFirstLabel(this.getContinueLabel(), -2);
                    }
                    else {
                        result.setFirstLabel(this.getMoreLabel(), -2);
                    }
                    return result;
                }
                return this.buildScoreBoard(19, this.getMoreLabel(), -2, null, -3);
            }
            case 21: {
                return this.createPanel(screenId, previousScreenId);
            }
            case 22: {
                return this.createPanel(screenId, previousScreenId);
            }
            case 20: {
                // Passes 6 instead of the caller, so the back key of screen 20 always returns to
                // screen 6.
                return this.createPanel(screenId, 6);
            }
            case 28: {
                char[] text = this.text;
                // While editing, shows a copy of the name with one extra '*' or ' ' chosen by
                // cursorOn, e.g. "AB" becomes "AB*", leaving this.text unchanged.
                if (this.isEditingName()) {
                    final char[] withCursor = new char[this.text.length + 1];
                    System.arraycopy(this.text, 0, withCursor, 0, this.text.length);
                    withCursor[this.text.length] = (this.cursorOn ? '*' : ' ');
                    text = withCursor;
                }
                // With text present, the left key is select and the right key clears; with an
                // empty name there is no select key and the right key goes back, matching the
                // label checks in handleCommand case 28.
                this.buildEntry(28, 4, null, (this.text.length != 0) ? this.getSelectLabel() : null, (this.text.length != 0) ? -1 : -3, (this.text.length != 0) ? this.getClearLabel() : this.getBackLabel(), -1);
                this.addEntry(28, 0, this.getPageText(65687), (char[][])null, -3);
                this.addEntry(28, 1, text, (char[][])null, -3);
                final CursorState result = this.takeResult();
                result.setCurrentIndex(1);
                return result;
            }
            case 29: {
                this.buildEntry(29, 2, null, this.getContinueLabel(), -2, null, -3);
                this.addEntry(29, 0, this.getPageText(65689), (char[][])null, -1);
                return this.takeResult();
            }
            case 18: {
                this.buildEntry(18, 65538, this.getPageText(102), null, -3, this.getBackLabel(), 6);
                this.addEntry(18, 0, GameScreen.buildSummary(), (char[][])null, -3);
                return this.takeResult();
            }
            case 23: {
                final char[][] array = new char[3][];
                // The three strings go in as substitution values for text 65654 on screen 23.
                array[0] = this.getVersion().toCharArray();
                array[1] = this.getVendor().toCharArray();
                array[2] = this.getAppName().toCharArray();
                return this.buildChoiceMenu(23, 65792, 65653, 65654, array, previousScreenId);
            }
            case 26: {
                this.buildEntry(26, 65537, this.getPageText(65650), this.getSelectLabel(), -2, this.getBackLabel(), 11);
                for (int i = 0; i < this.getLanguageCount(); ++i) {
                    this.addEntry(26, i, this.getLanguageName(i), (char[][])null, -1);
                }
                return this.takeResult();
            }
            case 12: {
                this.buildEntry(12, 65537, this.getPageText(65647), this.getSelectLabel(), -2, this.getBackLabel(), 6);
                // Adds one entry per help topic, with entry id j and the title for flag 1 << j,
                // each opening screen 13.
                for (int j = 0; j < 18; ++j) {
                    this.addEntry(12, j, this.getPageText(messageIdFor(1 << j)), (char[][])null, 13);
                }
                return this.takeResult();
            }
            case 13: {
                // Title and body both come from the same flag, so they always describe the topic
                // held in selectedIndex.
                this.buildEntry(13, 65538, this.getPageText(messageIdFor(1 << this.selectedIndex)), null, -3, this.getBackLabel(), 12);
                this.addEntry(13, 0, this.getPageText(messageTextIdFor(1 << this.selectedIndex)), (char[][])null, -3);
                return this.takeResult();
            }
            case 3: {
                this.buildEntry(3, 36896, null, null, -3, null, -3);
                this.addEntry(3, 0, this.getPageText(65642), (char[][])null, -1);
                final CursorState result = this.takeResult();
                result.setTimerPeriod(600);
                result.setTimeLimit(2000);
                return result;
            }
            case 24: {
                // Screens 16, 24 and 27 share this OK/Cancel layout and are resolved in
                // handleCommand by comparing the command to getOkLabel and getCancelLabel.
                this.buildEntry(24, 2, null, this.getOkLabel(), -1, this.getCancelLabel(), 6);
                this.addEntry(24, 0, this.getPageText(65657), (char[][])null, -1);
                return this.takeResult();
            }
            case 27: {
                this.buildEntry(27, 2, null, this.getOkLabel(), -1, this.getCancelLabel(), 6);
                this.addEntry(27, 0, this.getPageText(-1), (char[][])null, -1);
                return this.takeResult();
            }
            case 15: {
                // Confirming screen 15 reaches handleMenuResult case 15, which wipes progress.
                this.buildEntry(15, 2, null, this.getOkLabel(), -2, this.getCancelLabel(), 11);
                this.addEntry(15, 0, this.getPageText(65652), (char[][])null, -1);
                return this.takeResult();
            }
            case 11: {
                this.buildEntry(11, 65537, this.getPageText(65648), this.getSelectLabel(), -2, this.getBackLabel(), 6);
                // The language entry is added only for localized builds, and the reset entry 2
                // only when not paused.
                if (this.isLocalized()) {
                    this.addEntry(11, 0, this.getPageText(65650), (char[][])null, -1);
                }
                // Entry 1 shows text 9 or 10 by audio state; toggling it in handleMenuResult
                // rebuilds screen 11 over itself.
                this.addEntry(11, 1, this.getPageText(this.audioEnabled ? 9 : 10), (char[][])null, -1);
                if (!this.isPaused()) {
                    this.addEntry(11, 2, this.getPageText(65651), (char[][])null, 15);
                }
                final CursorState result = this.takeResult();
                // keep the cursor position when the options screen is rebuilt
                if (previousScreenId == 11) {
                    result.setCurrentIndex(current.getCurrentIndex());
                    return result;
                }
                return result;
            }
            case 16: {
                this.buildEntry(16, 2, null, this.getOkLabel(), -1, this.getCancelLabel(), 6);
                this.addEntry(16, 0, this.getPageText(65656), (char[][])null, -1);
                return this.takeResult();
            }
            case 7: {
                // Screen 7 has no entries; onTick drives it through updateMap, and any choice
                // leads to phase 9.
                this.buildEntry(7, 0, null, this.getSelectLabel(), -2, this.getBackLabel(), 6);
                return this.takeResult();
            }
            default: {
                // Unknown screen ids go to buildScreen only while active.
                if (this.isActive()) {
                    return this.buildScreen(screenId, previousScreenId);
                }
                return current;
            }
        }
    }
    
    /**
     * Paged screens 17, 19, 21, 22 and 23 are reopened through switchTo so their same-screen
     * rebuild runs; all other ids go through restoreState.
     */
    public final void dispatchMenuAction(final CursorState cursorState, final int screenId) {
        switch (screenId) {
            case 17:
            case 19:
            case 21:
            case 22:
            case 23: {
                this.switchTo(screenId);
                break;
            }
            default: {
                this.restoreState(screenId);
                break;
            }
        }
    }
    
    /**
     * Screens 20 and 50 share one layout with entries leading to 21 and 22; only 20 adds a third
     * entry leading to 23, and ids other than 20, 21, 22 and 50 yield null.
     */
    public final CursorState createPanel(final int screenId, final int previousScreenId) {
        switch (screenId) {
            case 20:
            case 50: {
                this.buildEntry(screenId, 65537, this.getPageText(7), this.getSelectLabel(), -2, this.getBackLabel(), previousScreenId);
                this.addEntry(screenId, 0, this.getPageText(11), (char[][])null, 21);
                this.addEntry(screenId, 1, this.getPageText(12), (char[][])null, 22);
                if (screenId == 20) {
                    this.addEntry(screenId, 2, this.getPageText(65653), (char[][])null, 23);
                }
                return this.takeResult();
            }
            case 21: {
                return this.buildChoiceMenu(screenId, 65792, 11, 13, (char[][])null, previousScreenId);
            }
            case 22: {
                return this.buildInputMenu(screenId, previousScreenId);
            }
            default: {
                return null;
            }
        }
    }
    
    public final CursorState buildInputMenu(final int screenId, final int previousScreenId) {
        // Two substitution slots, of which only the first is filled, with the previous-page label.
        final char[][] array = new char[2][];
        array[0] = this.getPrevLabel();
        return this.buildChoiceMenu(screenId, 65792, 12, 15, array, previousScreenId);
    }
    
    public final CursorState buildChoiceMenu(final int screenId, final int flags, final int titleId, final int textId, final char[][] array, final int previousScreenId) {
        // Same-screen rebuild: hides the more key once the value is at its maximum, and otherwise
        // shows it, keeping the current cursor.
        if (previousScreenId == screenId) {
            final CursorState current = this.current;
            if (this.isAtMax()) {
                current.setFirstLabel(null, -3);
            }
            else {
                current.setFirstLabel(this.getMoreLabel(), -2);
            }
            return current;
        }
        // A fresh build always offers more on the left and returns to previousScreenId on the
        // right.
        this.buildEntry(screenId, flags, this.getPageText(titleId), this.getMoreLabel(), -2, this.getBackLabel(), previousScreenId);
        this.addEntry(screenId, 0, this.getPageText(textId), array, -1);
        return this.takeResult();
    }
    
    public final CursorState buildScoreBoard(final int screenId, final char[] leftLabel, final int leftAction, final char[] rightLabel, final int rightAction) {
        // Rows use entry ids 1, 2, ... equal to the rank shown, one per filled slot.
        this.buildEntry(screenId, 65664, this.getPageText(102), leftLabel, leftAction, rightLabel, rightAction);
        // countScores reads scoreNames up to index 9 unless a null comes first, so both arrays
        // need ten slots or a null marker.
        for (int countScores = this.countScores(), i = 0; i < countScores; ++i) {
            this.addEntry(screenId, i + 1, this.formatScoreLine(i + 1, this.scoreNames[i], this.scoreValues[i]), (char[][])null, -1);
        }
        return this.takeResult();
    }
    
    public final void leaveScreen() {
        this.clearPage(1);
        this.setBottomImage(null);
        this.reset();
    }
    
    public final void handleMenuResult(final CursorState cursorState, final int screenId) {
        // The entry id read here is the id given to addEntry, not the cursor position.
        final int entryId = cursorState.getCurrentEntryId();
        switch (screenId) {
            case 0: {
                if (this.hasMultipleLanguages()) {
                    this.setLanguage(entryId);
                    this.saveSettings(-1);
                    this.setPhase(11);
                    return;
                }
                break;
            }
            case 1: {
                // Entry 0 turns sound on and counts that choice in GameScreen.soundOnCount.
                this.setAudioEnabled(entryId == 0);
                if (entryId == 0) {
                    ++GameScreen.soundOnCount;
                }
                // && skips saveSettings when saveProgress fails; either failure leads to screen
                // 29, whose continue in case 29 resumes the same route: screen 31 if a nickname
                // exists, otherwise entering 31 with 36 and asking the service for a nickname, or
                // screen 5 when not active.
                if (this.saveProgress(-1) && this.saveSettings(-1)) {
                    if (this.isActive()) {
                        if (this.getNickname(false) != null && this.getNickname(false).length != 0) {
                            this.switchTo(31);
                            return;
                        }
                        this.enter(31, 36);
                        this.service.enqueueNicknameQuery(this.listener);
                        return;
                    }
                    this.switchTo(5);
                    return;
                }
                this.switchTo(29);
                return;
            }
            case 3:
            case 5: {
                this.handleTransition(screenId);
                return;
            }
            case 6: {
                // Entries 0 and 1 both lead to phase 9; entry 3 reuses the nickname when active
                // and unlocked, otherwise it opens name entry on screen 28.
                if (entryId == 0) {
                    this.setPhase(9);
                    return;
                }
                if (entryId == 3) {
                    if (this.isActive() && !this.locked) {
                        this.setPlayerName(this.getNickname(false));
                        this.setPhase(9);
                        return;
                    }
                    this.switchTo(28);
                    return;
                }
                if (entryId == 1) {
                    this.setPhase(9);
                    return;
                }
                break;
            }
            case 7: {
                this.setPhase(9);
                return;
            }
            case 11: {
                if (this.hasMultipleLanguages() && entryId == 0) {
                    this.switchTo(26);
                    return;
                }
                if (entryId == 1) {
                    // The toggle is saved at once and sound slot 0 plays when turned on;
                    // switchTo(11) then keeps the cursor through the previousScreenId check in
                    // buildMenu.
                    this.setAudioEnabled(!this.audioEnabled);
                    this.saveSettings(-1);
                    if (this.audioEnabled) {
                        this.play(0, 0);
                    }
                    this.switchTo(11);
                    return;
                }
                break;
            }
            case 15: {
                // Clears GameScreen progress and game state, saves the empty progress, then
                // returns to screen 6.
                GameScreen.resetProgress();
                this.resetGame();
                this.saveProgress(-1);
                this.switchTo(6);
                return;
            }
            case 17:
            case 21:
            case 22:
            case 23: {
                // Moves to the next page, then rebuilds the same screen so buildMenu takes its
                // same-screen branch and updates the more key.
                this.stepForward();
                this.switchTo(screenId);
                return;
            }
            case 19: {
                // Before the last page, more steps forward; on it, the score is cleared and
                // control returns to screen 6.
                if (!this.isAtMax()) {
                    this.stepForward();
                    this.switchTo(screenId);
                    return;
                }
                this.currentScore = -1;
                this.switchTo(6);
                return;
            }
            case 26: {
                if (this.hasMultipleLanguages()) {
                    // Marks text as outdated before switching language, then enters phase 10 and
                    // saves the choice.
                    GameScreen.textOutdated = true;
                    this.setLanguage(entryId);
                    this.setPhase(10);
                    this.saveSettings(-1);
                    return;
                }
                break;
            }
            case 29: {
                if (this.isActive()) {
                    if (this.getNickname(false).length != 0) {
                        this.switchTo(31);
                        return;
                    }
                    this.enter(31, 36);
                    this.service.enqueueNicknameQuery(this.listener);
                    return;
                }
                this.switchTo(5);
                return;
            }
            default: {
                if (this.isActive()) {
                    this.onMenuAction(screenId, entryId);
                }
                break;
            }
        }
    }
    
    public final void handleTransition(final int screenId) {
        // Screen 3 drops backgroundImage and moves to 5; screen 5 clears its logo and bottom
        // image, then goes to 7 when paused or 6 otherwise; screen 25 does nothing.
        switch (screenId) {
            case 3: {
                this.backgroundImage = null;
                this.switchTo(5);
                return;
            }
            case 5: {
                this.setSplashLogo(null);
                this.setBottomImage(null);
                if (this.isPaused()) {
                    this.switchTo(7);
                    return;
                }
                this.switchTo(6);
                return;
            }
            case 25: {
                return;
            }
            default: {
                if (this.isActive()) {
                    this.dispatchAction(screenId);
                }
                return;
            }
        }
    }
    
    public final void handleTimer(final int screenId) {
        switch (screenId) {
            case 1: {
                // Ticks bring the count from 10 down, refreshing the header each time; on the tick
                // where it drops to -1 it saves settings only, keeping the audio choice as shown,
                // and follows the same route as screen 1's selection.
                --this.countdown;
                if (this.countdown < 0) {
                    if (!this.saveSettings(-1)) {
                        this.switchTo(29);
                    }
                    else if (this.isActive()) {
                        if (this.getNickname(false).length != 0) {
                            this.switchTo(31);
                        }
                        else {
                            this.enter(31, 36);
                            this.service.enqueueNicknameQuery(this.listener);
                        }
                    }
                    else {
                        this.switchTo(5);
                    }
                }
                else {
                    this.current.setHeader(this.countdownText());
                }
                return;
            }
            case 5:
            case 3: {
                // The blink state flips on each 600 ms tick of screens 3 and 5.
                this.blinkOn = !this.blinkOn;
                return;
            }
            default: {
                return;
            }
        }
    }
    
    public final void handleCommand(final CursorState cursorState, final int screenId, final Object command) {
        // Commands are compared by reference (==), so the label getters must return the same array
        // object each call for these branches to match.
        switch (screenId) {
            case 14: {
                this.switchTo(11);
                return;
            }
            case 16: {
                if (command == this.getOkLabel()) {
                    // Settings and progress are saved before the platform is asked to open the
                    // catalog URL.
                    this.saveSettings(-1);
                    this.saveProgress(-1);
                    this.openUrl(AppMidlet.getInstance().getAppProperty("UNITYGAMECATALOGURL"));
                    return;
                }
                break;
            }
            case 24: {
                if (command == this.getOkLabel()) {
                    this.stop();
                    return;
                }
                break;
            }
            case 27: {
                if (command == this.getOkLabel()) {
                    if (this.isActive() && !this.locked) {
                        this.setPlayerName(this.getNickname(false));
                        this.setPhase(9);
                        return;
                    }
                    this.switchTo(28);
                    return;
                }
                if (command == this.getCancelLabel()) {
                    this.switchTo(6);
                    return;
                }
                break;
            }
            case 28: {
                if (command == this.getSelectLabel()) {
                    // Select with an empty name does nothing; a non-empty name is stored and phase
                    // 9 begins, while clear removes one character.
                    if (this.text.length > 0) {
                        this.setPlayerName(this.text);
                        this.setPhase(9);
                        return;
                    }
                    break;
                }
                if (command == this.getClearLabel()) {
                    this.deleteNameChar();
                    return;
                }
                if (command == this.getBackLabel()) {
                    this.switchTo(6);
                    return;
                }
                break;
            }
            default: {
                if (this.isActive()) {
                    this.onItemEvent(cursorState, screenId, command);
                }
                break;
            }
        }
    }
    
    public final void reloadScreen() {
        // Rebuilds the current state by switching to its own id.
        this.switchTo(this.stateId);
    }
    
    public final void onPreviousPage() {
        this.toggleSubPhase();
    }
    
    public final void onNextPage() {
        this.toggleSubPhase();
    }
    
    private final void toggleSubPhase() {
        // Only in playMode 2, previous and next both swap between states 33 and 34; any other
        // state is left alone.
        if (this.playMode != 2) {
            return;
        }
        if (this.stateId == 33) {
            this.switchTo(34);
        }
        else if (this.stateId == 34) {
            this.switchTo(33);
        }
    }
    
    public final void setCurrentScore(char[] name, final int currentScore) {
        // While active, the score is only recorded; otherwise it goes into the local table under
        // the given name or "DEFAULT", and progress is saved only if it placed.
        if (this.isActive()) {
            this.currentScore = currentScore;
            return;
        }
        if (name == null || name.length == 0) {
            name = "DEFAULT".toCharArray();
        }
        this.highlightRank = this.insertScoreEntry(name, currentScore);
        this.currentScore = currentScore;
        if (this.highlightRank != -1) {
            this.saveProgress(-1);
        }
    }
    
    // returns the 1-based rank of the inserted entry, or -1 if it did not make the table
    public final int insertScoreEntry(final char[] name, final int score) {
        int rank = -1;
        // Inserts before the first strictly lower score, so a tie ranks below the earlier entry.
        // Example: values [50, 40, 30] with score 45 stops at i = 1, shifts to [50, 40, 40],
        // writes 45 and returns rank 2, dropping 30; System.arraycopy handles the overlapping copy
        // within one array.
        for (int i = 0; i < this.scoreValues.length; ++i) {
            if (score > this.scoreValues[i]) {
                System.arraycopy(this.scoreNames, i, this.scoreNames, i + 1, this.scoreNames.length - i - 1);
                System.arraycopy(this.scoreValues, i, this.scoreValues, i + 1, this.scoreValues.length - i - 1);
                this.scoreNames[i] = name;
                this.scoreValues[i] = score;
                rank = i + 1;
                break;
            }
        }
        return rank;
    }
    
    public final int countScores() {
        int n;
        // Counts filled slots up to ten, stopping at the first null name.
        for (n = 0; n < 10 && this.scoreNames[n] != null; ++n) {}
        return n;
    }
    
    public final int getCurrentScore() {
        return this.currentScore;
    }
    
    public final char[] formatScoreLine(final int rank, final char[] name, final int score) {
        // Example: rank 3, name "PLAYERONE" and score 900 give "3", then text 65736, a space,
        // "PLAYER" followed by text 103, then " : 900".
        final StringBuffer sb = new StringBuffer();
        sb.append(rank);
        sb.append(this.getPageText(65736));
        sb.append(" ");
        sb.append(this.truncateName(name, 6));
        sb.append(" ");
        sb.append(":");
        sb.append(" ");
        sb.append(score);
        return sb.toString().toCharArray();
    }
    
    private char[] truncateName(final char[] name, final int maxLength) {
        final StringBuffer sb = new StringBuffer();
        // Names longer than maxLength are cut to maxLength characters and marked with text 103; an
        // empty name yields an empty array.
        if (name.length > maxLength) {
            sb.append(name, 0, maxLength);
            sb.append(this.getPageText(103));
        }
        else if (name.length > 0) {
            sb.append(name, 0, name.length);
        }
        return sb.toString().toCharArray();
    }
    
    // maps a single-bit flag to the title text id of its help entry
    private static int messageIdFor(final int flag) {
        // Both tables hold 18 ids in matching positions, so one flag picks a topic's title here
        // and its body in messageTextIdFor.
        return new int[] { 23, 25, 29, 20, 21, 22, 17, 18, 19, 24, 16, 33, 26, 27, 28, 30, 31, 32 }[MathUtil.wrapIndex(flag)];
    }
    
    // maps a single-bit flag to the body text id of its help entry
    private static int messageTextIdFor(final int flag) {
        return new int[] { 65673, 65675, 65679, 65670, 65671, 65672, 65667, 65668, 65669, 65674, 65666, 65683, 65676, 65677, 65678, 65680, 65681, 65682 }[MathUtil.wrapIndex(flag)];
    }
    
    /**
     * Together with getVendor and getAppName, supplies the three values shown on screen 23.
     */
    public abstract String getVersion();
    
    public abstract String getVendor();
    
    public abstract String getAppName();
    
    /**
     * Receives either the service nickname or the typed name just before phase 9 starts.
     */
    public abstract void setPlayerName(final char[] name);
    
    public abstract void resetGame();
    
    public abstract Image getBottomImage();
    
    /**
     * Passing null clears the image, as leaveScreen and handleTransition do.
     */
    public abstract void setBottomImage(final Image image);
    
    public abstract void setSplashLogo(final Image image);
    
    public abstract Image getSplashLogo();
    
    /**
     * Called from onTick with the tick's dt only while screen 7 is showing.
     */
    public abstract void updateMap(final int dt);
    
    /**
     * Called at the end of every onTick, after startAnimation.
     */
    public abstract void redraw();
}
