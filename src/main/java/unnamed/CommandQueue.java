package unnamed;

import java.util.Vector;

/**
 * Records ScreenListener calls as Object[] entries and later replays them in arrival order on
 * another listener, so events raised on any thread can be delivered from the thread that calls
 * replayTo.
 */
public final class CommandQueue implements ScreenListener {

	/** Command type identifiers stored in the first element of each queued command. */
	private static final int TYPE_TEXT_AT_POS = 0;
	private static final int TYPE_TEXT_AT    = 1;
	private static final int TYPE_FLAG_G     = 2;
	private static final int TYPE_OBJ_EVENT  = 3;
	private static final int TYPE_FLAG_E     = 4;
	private static final int TYPE_STR_EVENT  = 5;
	private static final int TYPE_INT_PAIR   = 6;
	private static final int TYPE_INT_PAIR_L = 7;
	private static final int TYPE_FLAG_H     = 8;
	private static final int TYPE_STR_ARRAY  = 9;
	private static final int TYPE_FLAG_I     = 10;
	private static final int TYPE_TWO_STR    = 11;
	private static final int TYPE_STR_INT    = 12;
	private static final int TYPE_STR_ONLY   = 13;

	/** Pending commands (Object[] arrays), thread-safe via synchronized. */
	private Vector queue = new Vector();

	@Override
	public final void onTextAtPosition(int text, int line, String screen) {
		// Element 0 is the type tag that replayTo switches on; the remaining elements must keep
		// the order and boxed types the matching case casts them back to.
		enqueue(new Object[] { TYPE_TEXT_AT_POS, new Integer(text), new Integer(line), screen });
	}

	@Override
	public final void onTextAt(int x, int y, String text) {
		enqueue(new Object[] { TYPE_TEXT_AT, new Integer(x), new Integer(y), text });
	}

	@Override
	public final void onFlagG(int menu) {
		enqueue(new Object[] { TYPE_FLAG_G, new Integer(menu) });
	}

	@Override
	public final void onObjectEvent(int x, StringTableReader y, String flag, int resId) {
		// The reader object is stored by reference, so the target sees its state at replay time,
		// not at enqueue time.
		enqueue(new Object[] { TYPE_OBJ_EVENT, new Integer(x), y, flag, new Integer(resId) });
	}

	@Override
	public final void onFlagE(int arg) {
		enqueue(new Object[] { TYPE_FLAG_E, new Integer(arg) });
	}

	@Override
	public final void onStringEvent(int x, String text) {
		enqueue(new Object[] { TYPE_STR_EVENT, new Integer(x), text });
	}

	@Override
	public final void onIntPair(int arg1, int arg2) {
		enqueue(new Object[] { TYPE_INT_PAIR, new Integer(arg1), new Integer(arg2) });
	}

	@Override
	public final void onIntPairL(int arg1, int arg2) {
		enqueue(new Object[] { TYPE_INT_PAIR_L, new Integer(arg1), new Integer(arg2) });
	}

	@Override
	public final void onFlagH(int arg) {
		enqueue(new Object[] { TYPE_FLAG_H, new Integer(arg) });
	}

	@Override
	public final void onStringArrayEvent(int audio, String[] flag) {
		// The array is stored by reference; changes made to it before replay are visible to the
		// target.
		enqueue(new Object[] { TYPE_STR_ARRAY, new Integer(audio), flag });
	}

	@Override
	public final void onFlagI(int dialog) {
		enqueue(new Object[] { TYPE_FLAG_I, new Integer(dialog) });
	}

	@Override
	public final void onTwoStrings(int id, String name, String url) {
		enqueue(new Object[] { TYPE_TWO_STR, new Integer(id), name, url });
	}

	@Override
	public final void onStringInt(int id, String text, int flag) {
		enqueue(new Object[] { TYPE_STR_INT, new Integer(id), text, new Integer(flag) });
	}

	@Override
	public final void onStringOnly(String title) {
		enqueue(new Object[] { TYPE_STR_ONLY, title });
	}

	/** Appends a command to the queue (thread-safe). */
	private void enqueue(Object cmd) {
		synchronized (queue) {
			queue.addElement(cmd);
		}
	}

	/**
	 * Replays all queued commands on the target ScreenListener in FIFO order.
	 * Commands are dequeued one at a time under synchronization, then dispatched
	 * outside the lock. This allows new commands to be enqueued while the target
	 * is processing.
	 */
	@SuppressWarnings("unchecked")
	public final void replayTo(ScreenListener target) {
		// Starts with -1 so the first pass through the switch matches no case and only dequeues.
		int nextType = -1;
		Object[] cmd = null;
		// Each pass dispatches the command taken on the previous pass, then takes the next one;
		// the loop ends once a dequeue finds the queue empty.
		do {
			// Dispatch the current command
			switch (nextType) {
			case TYPE_TEXT_AT_POS:
				target.onTextAtPosition(((Integer) cmd[1]).intValue(), ((Integer) cmd[2]).intValue(), (String) cmd[3]);
				break;
			case TYPE_TEXT_AT:
				target.onTextAt(((Integer) cmd[1]).intValue(), ((Integer) cmd[2]).intValue(), (String) cmd[3]);
				break;
			case TYPE_FLAG_G:
				target.onFlagG(((Integer) cmd[1]).intValue());
				break;
			case TYPE_OBJ_EVENT:
				target.onObjectEvent(((Integer) cmd[1]).intValue(), (StringTableReader) cmd[2], (String) cmd[3], ((Integer) cmd[4]).intValue());
				break;
			case TYPE_FLAG_E:
				target.onFlagE(((Integer) cmd[1]).intValue());
				break;
			case TYPE_STR_EVENT:
				target.onStringEvent(((Integer) cmd[1]).intValue(), (String) cmd[2]);
				break;
			case TYPE_INT_PAIR:
				target.onIntPair(((Integer) cmd[1]).intValue(), ((Integer) cmd[2]).intValue());
				break;
			case TYPE_INT_PAIR_L:
				target.onIntPairL(((Integer) cmd[1]).intValue(), ((Integer) cmd[2]).intValue());
				break;
			case TYPE_FLAG_H:
				target.onFlagH(((Integer) cmd[1]).intValue());
				break;
			case TYPE_STR_ARRAY:
				target.onStringArrayEvent(((Integer) cmd[1]).intValue(), (String[]) cmd[2]);
				break;
			case TYPE_FLAG_I:
				target.onFlagI(((Integer) cmd[1]).intValue());
				break;
			case TYPE_TWO_STR:
				target.onTwoStrings(((Integer) cmd[1]).intValue(), (String) cmd[2], (String) cmd[3]);
				break;
			case TYPE_STR_INT:
				target.onStringInt(((Integer) cmd[1]).intValue(), (String) cmd[2], ((Integer) cmd[3]).intValue());
				break;
			case TYPE_STR_ONLY:
				target.onStringOnly((String) cmd[1]);
				break;
			}
			// Dequeue next command
			synchronized (queue) {
				if (queue.size() > 0) {
					cmd = (Object[]) queue.elementAt(0);
					queue.removeElementAt(0);
					// A tag with no matching case is taken out of the queue and dispatches
					// nothing, but it still keeps the loop running.
					nextType = ((Integer) cmd[0]).intValue();
				} else {
					nextType = -1;
				}
			}
		} while (nextType != -1);
	}
}
