package unnamed;

// Builds the menu screens 21, 22 and 47 to 50 and handles their actions
public abstract class ActionMenu extends TextResources {

	public abstract CursorState createPanel(int screenId, int previousScreenId);

	public abstract void setPhase(int phase);

	public abstract int popState();

	public abstract void setState(int state);

	@Override
	public final CursorState createScreen(int stateId, int currentState) {
		// Ids with no case return the current screen unchanged.
		CursorState screen = current;

		switch (stateId) {
		case 21:
		case 22:
			screen = createPanel(stateId, currentState);
			break;

		case 47:
		{
			// The header entry takes the select and back labels. Each item entry's last argument is
			// the state it leads to, -1 meaning none.
			buildEntry(47, 65537, getPageText(35), getSelectLabel(), -2, getBackLabel(), -1);
			addEntry(47, 0, getPageText(36), null, -1);
			addEntry(47, 1, getPageText(37), null, 48);
			// The label shows the current value of audioEnabled, so handleAction rebuilds screen 47
			// after toggling it.
			addEntry(47, 2, getPageText(audioEnabled ? 9 : 10), null, -1);
			addEntry(47, 3, getPageText(7), null, 50);
			addEntry(47, 4, getPageText(40), null, 49);
			CursorState newScreen = takeResult();
			if (currentState == 47) {
				// Rebuilding the screen that is already showing keeps the cursor on the same item.
				newScreen.setCurrentIndex(screen.getCurrentIndex());
			}
			screen = newScreen;
			break;
		}

		case 48:
		{
			buildEntry(48, 2, null, getYesLabel(), -2, getCancelLabel(), 47);
			addEntry(48, 0, getPageText(39), null, -1);
			screen = takeResult();
			break;
		}

		case 49:
		{
			buildEntry(49, 2, null, getYesLabel(), -2, getCancelLabel(), 47);
			addEntry(49, 0, getPageText(41), null, -1);
			screen = takeResult();
			break;
		}

		case 50:
		{
			screen = createPanel(stateId, 47); // Back to screen 47
			break;
		}
		}
		return screen;
	}

	public final void onPanelEntered(int screenId) {
		if (screenId == 22 || screenId == 21) {
			switchTo(screenId);
		}
	}

	@Override
	public final void onShow() {
		reset();
	}

	private void goBack() {
		popState();
	}

	@Override
	public final void handleAction(CursorState screen, int stateId) {
		// The action is the selected entry; on screen 47, entry 2 is the toggle.
		int actionId = screen.getCurrentEntryId();
		switch (stateId) {
		case 21:
		case 22:
			stepForward();
			switchTo(stateId);
			break;

		case 47:
			if (actionId == 0) {
				goBack();
			} else if (actionId == 2) {
				// Toggle the setting and save it
				setAudioEnabled(!audioEnabled);
				// The setting is saved straight away; a sound plays only when it is switched on.
				saveSettings(-1);
				if (audioEnabled) {
					play(0, 0);
				}
				switchTo(47);
			}
			break;

		case 48:
			reset();
			rewind();
			goBack();
			finishRound();
			break;

		case 49:
			reset();
			rewind();
			goBack();
			quitRound();
			setPhase(2);
			break;
		}
	}

	public abstract void finishRound();

	public abstract void quitRound();

	@Override
	public final void onEvent(int action) {
		switch (action) {
		case 47:
			goBack();
			break;
		}
	}

}
