/*
 * Builds and drives a set of numbered pages on top of StateScreen: a waiting page, nickname entry,
 * rating, ranking, recommendation and score submission. buildScreen turns a page id into a
 * CursorState by calling buildEntry once, then addEntry for each line, then takeResult.
 * onMenuAction and onItemEvent react to commands. Many of them enqueue a request on service with
 * listener and then call enter, which stores the page in state and the return page in backState
 * and shows waiting page 30. dispatchAction 30 cancels that request and reports a failure chosen
 * by state.
 */
package unnamed;


public abstract class MenuPage extends StateScreen {
	/**
	 * Page id last passed to enter; dispatchAction reads it to pick the failure callback for the
	 * pending request.
	 */
	public int state;
	/**
	 * Page shown when the waiting page is cancelled through onItemEvent 30; a value of 0 also
	 * drops the cancel command in createMenu.
	 */
	private int backState;

	/**
	 * Records the requested state and the state to go back to, then always shows page 30 first;
	 * onItemEvent 30 later switches to the saved backState.
	 */
	public final void enter(int stateId, int prevState) {
		state = stateId;
		backState = prevState;
		switchTo(30);
	}

	/**
	 * Builds the waiting page; the order buildEntry, addEntry, takeResult is the same one every
	 * page in buildScreen follows.
	 */
	public final CursorState createMenu() {
		// When backState is 0 there is no cancel command, so page 30 cannot be left by the user
		// from that entry point.
		buildEntry(30, 2, null, null, -3, backState == 0 ? null : getCancelLabel(), backState == 0 ? -3 : -1);
		addEntry(30, 0, getPageText(65720), null, -1);
		CursorState c = takeResult();
		c.setTimeLimit(60000);
		return c;

	}

	public final CursorState buildScreen(int stateId, int phase) {
		// Defaults to the current screen, so a page id with no case below returns it unchanged.
		CursorState result = current;
		CursorState c;
		switch (stateId) {
		case 30: {
			result = createMenu();
			break;
		}
		case 31:
			buildEntry(31, 2, getPageText(65730), getContinueLabel(), -2, null, -3);
			addEntry(31, 0, getNickname(true), null, -1);
			result = takeResult();
			break;

		case 32:
			buildEntry(32, 1, getPageText(65729), getSelectLabel(), -1, null, -3);
			addEntry(32, 0, getPageText(playMode == 2 ? 65694 : 65714), null, -1);
			addEntry(32, 1, getPageText(65731), null, -1);
			result = takeResult();
			break;
		case 33:
		case 34:
			// Locals start as the shared arrays; the cursor variant copies into a new array one
			// longer, so text and passwordInput themselves are never extended, e.g. "abc" is shown
			// as "abc*" or "abc " depending on cursorOn.
			char[] name = text;
			char[] password = passwordInput;
			boolean canDelete;
			if (stateId == 33) {
				// show the cursor after the field being edited
				if (isEditingName()) {
					char[] withCursor = new char[name.length + 1];
					System.arraycopy(name, 0, withCursor, 0, name.length);
					withCursor[name.length] = cursorOn ? '*' : ' ';
					name = withCursor;
				}
				canDelete = text.length != 0;
			} else {
				if (isEditingPassword()) {
					char[] withCursor = new char[password.length + 1];
					System.arraycopy(password, 0, withCursor, 0, password.length);
					withCursor[password.length] = cursorOn ? '*' : ' ';
					password = withCursor;
				}
				canDelete = passwordInput.length != 0;
			}
			// Select is offered only when a name exists and, in mode 2, a password as well; e.g.
			// mode 2 with name "a" and an empty password gives no select command.
			boolean isNonEmpty = text.length > 0 && (playMode != 2 || passwordInput.length > 0);
			buildEntry(stateId, stateId == 33 ? 4 : 8, getPageText(65722), isNonEmpty ? getSelectLabel() : null,
					canDelete ? -1 : -3, canDelete ? getClearLabel() : getBackLabel(), -1);
			addEntry(stateId, 0, getPageText(65723), null, -3);
			addEntry(stateId, 1, name, null, -3);
			if (playMode == 2) {

				addEntry(stateId, 2, getPageText(65724), null, -3);
				addEntry(stateId, 3, password, null, -3);
			}
			c = takeResult();
			// Puts focus on the field being edited: entry 1 (name) for page 33, entry 3 (password)
			// for page 34.
			c.setCurrentIndex(stateId == 33 ? 1 : 3);
			result = c;
			break;
		case 35:
			int buttons = 33;
			char[] message = statusText;
			// A statusCode from -39 to 0 swaps statusText for a fixed message and uses -1 instead
			// of 33; e.g. -5 shows the fixed text, while -40 or 1 shows statusText.
			if (statusCode <= 0 && statusCode > -40)
			{
				buttons = -1;
				message = getPageText(playMode == 2 ? 65691 : 65716);
			}
			buildEntry(35, 2, null, getOkLabel(), -2, null, -3);
			addEntry(35, 0, message, null, buttons);
			result = takeResult();
			break;
		case 36:
			buildEntry(36, 2, null, getOkLabel(), -2, null, -3);
			addEntry(36, 0, getPageText(playMode == 2 ? 65690 : 65717), null, -1);
			result = takeResult();
			break;
		case 37:
			buildEntry(37, 2, null, getOkLabel(), -2, null, -3);
			addEntry(37, 0, statusText, null, -1);
			result = takeResult();
			break;
		case 38: {
			buildEntry(38, 1, getPageText(65719), getSelectLabel(), -2, getBackLabel(), 43);
			if (playMode == 1) {
				addEntry(38, 5, getPageText(65737), null, -1);
				addEntry(38, 6, getPageText(65738), null, -1);
				addEntry(38, 7, getPageText(65739), null, -1);
				addEntry(38, 8, getPageText(65740), null, -1);
				addEntry(38, 9, getPageText(65741), null, -1);
			} else {
				addEntry(38, 0, getPageText(65703), null, -1);
				addEntry(38, 1, getPageText(65704), null, -1);
				addEntry(38, 2, getPageText(65705), null, -1);
				addEntry(38, 3, getPageText(65706), null, -1);
				addEntry(38, 4, getPageText(65707), null, -1);
				addEntry(38, 5, getPageText(65708), null, -1);
				addEntry(38, 6, getPageText(65709), null, -1);
				addEntry(38, 7, getPageText(65710), null, -1);
				addEntry(38, 8, getPageText(65711), null, -1);
				addEntry(38, 9, getPageText(65712), null, -1);
			}
			result = takeResult();
			break;
		}
		case 39: {
			// Maps the chosen entry back to the same text page 38 showed, e.g. mode 1 index 7
			// gives 65739 and mode 2 index 7 gives 65710.
			int index = ratingIndex;
			// in mode 1 the table entries start at index 5
			char[] ratingText = getPageText(playMode == 2 ? 65703 + index : 65737 + index - 5);
			char[][] nums = new char[1][];
			nums[0] = ratingText;
			buildEntry(39, 2, null, getContinueLabel(), -2, getBackLabel(), 38);
			addEntry(39, 0, getPageText(65700), nums, 43);
			result = takeResult();
			break;
		}
		case 40:
			buildEntry(40, 2, null, getOkLabel(), -2, null, -3);
			addEntry(40, 0, getPageText(65727), null, 43);
			result = takeResult();
			break;
		case 41:
			buildEntry(41, 2, null, getOkLabel(), -2, null, -3);
			addEntry(41, 0, getPageText(65726), null, 43);
			result = takeResult();
			break;
		case 42: {
			char[][] nums;
			// Called again for the page already shown: keep the screen and only update the first
			// command, removing it once isAtMax holds and showing more otherwise.
			if (phase == stateId) {
				c = current;
				if (isAtMax()) {
					c.setFirstLabel(null, -3);

				} else {
					c.setFirstLabel(getMoreLabel(), -2);
				}
				result = c;
			} else {
				buildEntry(42, 8320, getPageText(102), getMoreLabel(), -2, getBackLabel(), 43);
				if (highScores.count == 0) {
					addEntry(42, 0, getPageText(65728), null, -1);
				} else {
					// Score rows use entry ids from 1, while id 0 is used only for the empty-list
					// message.
					for (int qIdx = 0, max = highScores.count; qIdx < max; qIdx++) {
						addEntry(42, qIdx + 1, formatScoreLine(qIdx + 1, highScores.names[qIdx].toCharArray(), highScores.values[qIdx]), null, -1);
					}
				}
				char[] footer;
				// A nonzero rank is passed as decimal text into the footer template, e.g. rank 12
				// becomes "12".
				if (highScores.playerRank != 0) {
					nums = new char[1][];
					footer = ("" + highScores.playerRank).toCharArray();
					nums[0] = footer;
					footer = getPageText(65732);
				} else {
					footer = getPageText(65733);
					nums = null;
				}
				// Wraps the footer to screen width and keeps the lines in textLines for drawing
				// with the page.
				textLines = StringTable.wrapText(getFont(), footer, screenWidth, nums);
				result = takeResult();
			}
		}
			break;
		case 43:
			buildEntry(43, 1, getPageText(playMode == 2 ? 65692 : 65713), getSelectLabel(), -2, getBackLabel(), 6);
			addEntry(43, 0, getPageText(65725), null, -1);
			addEntry(43, 1, getPageText(65697), null, -1);
			// Entry ids, not positions, select the action in onMenuAction 43, so adding 3 before 2
			// does not change what each entry does.
			if (playMode == 2) {
				addEntry(43, 3, getPageText(65696), null, -1);
				addEntry(43, 2, getPageText(65693), null, -1);
			}
			result = takeResult();
			break;
		case 44:
			buildEntry(44, 2, null, null, -3, getBackLabel(), -2);
			addEntry(44, 0, getPageText(65742), null, 43);
			result = takeResult();
			break;
		case 45:
			buildEntry(45, 2, getPageText(65696), null, -3, getBackLabel(), -2);
			StringBuffer sb = new StringBuffer();
			sb.insert(0, getPageText(65698));
			sb.append("\n\n");
			// The first name gets a leading space and the rest a comma, e.g. ["a","b"] becomes "
			// a,b" after the heading and blank line.
			for (int i = 0; i < nameList.length; i++) {
				String entry = nameList[i];
				sb.append(i == 0 ? ' ' : ',');
				sb.append(entry);
			}
			// Copied into a char array because addEntry takes text as char[].
			char[] listText = new char[sb.length()];
			sb.getChars(0, sb.length(), listText, 0);
			addEntry(45, 0, listText, null, 43);
			result = takeResult();
			break;
		case 46:
			buildEntry(46, 2, null, getOkLabel(), 43, null, -3);
			addEntry(46, 0, getPageText(65699), null, 43);
			result = takeResult();
			break;
		case 51:
			buildEntry(51, 2, null, getYesLabel(), -1, getNoLabel(), -1);
			addEntry(51, 0, getPageText(65718), null, -1);
			result = takeResult();
			break;
		case 52: {
			// On refresh the first command becomes OK at the end and more before it; onMenuAction
			// 52 then leaves for phase 5 or steps forward.
			if (phase == stateId) {
				c = current;
				if (isAtMax()) {
					c.setFirstLabel(getOkLabel(), -2);

				} else {
					c.setFirstLabel(getMoreLabel(), -2);
				}
				result = c;
			} else {
				buildEntry(52, 2, null, getMoreLabel(), -2, null, -3);
				addEntry(52, 0, getPageText(65701), null, -1);
				result = takeResult();
			}
		}
			break;
		case 53: {
			if (phase == stateId) {
				c = current;
				if (isAtMax()) {
					c.setFirstLabel(getOkLabel(), -2);

				} else {
					c.setFirstLabel(getMoreLabel(), -2);
				}
				result = c;
			} else {
				buildEntry(53, 2, null, getMoreLabel(), -2, null, -3);
				// Falls back to fixed text when no statusText was set.
				addEntry(53, 0, statusText == null ? getPageText(65702) : statusText, null, -1);
				result = takeResult();
			}
		}
			break;

		}
		return result;
	}

	/**
	 * type is the page id and action the chosen entry id.
	 */
	public final void onMenuAction(int type, int action) {
		switch (type) {
		case 31:
			locked = false;
			switchTo(5);
			break;
		case 32:
			if (action == 0) {
				switchTo(33);
				break;
			}
			switchTo(5);
			locked = true;
			break;
		case 35:
		case 36:
		case 37:
			switchTo(5);
			break;
		case 38:
			resetStatus();
			ratingIndex = action;
			// The value sent is 10 minus the entry id, e.g. entry 3 sends 7 and entry 9 sends 1;
			// ratingIndex keeps the id for page 39.
			service.enqueueRating(10 - action, null, listener);
			enter(38, 38);
			break;
		case 42:
			stepForward();
			switchTo(type);
			break;
		case 43:
			if (action == 1) {
				switchTo(38);
			} else if (action == 0) {
				resetStatus();
				service.enqueueRanking("", 0, listener);
				// Cancelling the waiting page returns to page 43.
				enter(42, 43);
			} else if (action == 3) {
				resetStatus();
				service.enqueueRecommend(listener);
				enter(3, 43);
			} else if (action == 2) {
				// The location opened is the two application properties joined with nothing in
				// between.
				StringBuffer url = new StringBuffer();
				url.append(AppMidlet.getInstance().getAppProperty("PCS-Game-Lobby-URI"));
				url.append(AppMidlet.getInstance().getAppProperty("PCS-Game-Main"));
				openUrl(url.toString());
			}
			break;
		case 52:
		case 53:
			// At the last step this leaves the pages; otherwise it advances and rebuilds the same
			// page.
			if (isAtMax()) {
				setPhase(5);
				break;
			}
			stepForward();
			switchTo(type);
			break;
		}
	}

	public final void onItemEvent(CursorState screen, int action, Object param) {
		switch (action) {
		case 30:
			cancelRequest();
			// Returns to the page saved by enter, after cancelling the pending request.
			switchTo(backState);
			break;
		case 31:
			locked = false;
			switchTo(5);
			break;
		case 32:
			// Labels are compared by identity, so this matches only when the screen hands back the
			// very array getSelectLabel returned.
			if (param == getSelectLabel()) {
				int entryId = screen.getCurrentEntryId();
				if (entryId == 0) {
					switchTo(33);
				} else {
					locked = true;
					switchTo(5);
				}
			}
			break;
		case 33:
		case 34:
			if (param == getSelectLabel()) {
				String name = new String(text);
				// The password is sent only in mode 2; otherwise null.
				String password = (playMode == 2 ? new String(passwordInput) : null);
				service.enqueueRegister(name, password, listener);
				// Page and return page are both the edit page, so cancelling the wait goes back to
				// editing.
				enter(action, action);
			} else if (param == getClearLabel()) {
				// Clear deletes from the field that belongs to the page shown: password on 34,
				// name on 33.
				if (action == 34) {
					deletePasswordChar();
				} else {
					deleteNameChar();
				}
			} else if (param == getBackLabel())
			{
				switchTo(32);
			}
			break;
		case 38:
			if (param == getSelectLabel()) {
				int entryId = screen.getCurrentEntryId();
				resetStatus();
				// Uses the highlighted entry's id and keeps it for screen 39, as the menu action
				// path does.
				ratingIndex = entryId;
				service.enqueueRating(10 - entryId, null, listener);
				enter(38, 38);
			} else {
				switchTo(43);
			}
			break;
		case 51:
			if (param == getYesLabel()) {
				// enter runs first, so the waiting page is shown and state is 51 before the score
				// is submitted; cancelling returns to page 6.
				enter(51, 6);
				submitScore(getCurrentScore());
			} else {
				setPhase(5);
			}
			break;
		}
	}

	public final void restoreState(int phase) {
		// Only the paged screens 42, 52 and 53 are shown again; any other phase is ignored.
		switch (phase) {
		case 42:
		case 52:
		case 53:
			switchTo(phase);
		}
	}

	public final int getState() {
		return state;
	}

	public abstract int getCurrentScore();

	public abstract char[] formatScoreLine(int num, char[] data, int width);

	/**
	 * Only action 30 is handled: it cancels the request and reports a failure with -1 codes for
	 * the request kind recorded in state; states with no case below only cancel.
	 */
	public final void dispatchAction(int action) {
		switch (action) {
		case 30:
			cancelRequest();
			switch (state) {
			case 0:
				onRankingFailed(-1);
				break;
			case 3:
				onRecommendFailed(-1);
				break;
			case 31:
				onNicknameQueryFailed(-1, -1);
				break;
			case 33:
			case 34:
				onRegisterFailed(-1, null, -1);
				break;
			case 38:
				onRateFailed(-1);
				break;
			case 51:
				onScoreFailed(-1);
				break;
			}
			break;
		}

	}

	/**
	 * Entry id of the rating last chosen on page 38; page 39 uses it to show the same text again.
	 */
	public int ratingIndex;
	/**
	 * Wrapped footer lines of the ranking page, set each time page 42 is built from scratch.
	 */
	public char[][] textLines;
}
