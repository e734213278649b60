/*
 * Records ScreenListener callbacks as Object[] entries in a Vector and later replays them, in
 * arrival order, on another ScreenListener. Each callback packs a type tag at index 0, followed by
 * its arguments, and replayTo reads the same indexes back to call the matching method on the
 * target. Appends and removals both lock the Vector, so callbacks can be recorded on one thread
 * while another thread replays them.
 */
package unnamed;

import java.util.Vector;

public final class CommandQueue implements ScreenListener {

	/** Command type identifiers stored in the first element of each queued command. */
	private static final int TYPE_SCORE_SENT            = 0;
	private static final int TYPE_SCORE_ALT_SENT        = 1;
	private static final int TYPE_SCORE_FAILED          = 2;
	private static final int TYPE_RANKING               = 3;
	private static final int TYPE_RANKING_FAILED        = 4;
	private static final int TYPE_NICKNAME_FOUND        = 5;
	private static final int TYPE_NICKNAME_QUERY_FAILED = 6;
	private static final int TYPE_RATED                 = 7;
	private static final int TYPE_RATE_FAILED           = 8;
	private static final int TYPE_RECOMMENDATIONS       = 9;
	private static final int TYPE_RECOMMEND_FAILED      = 10;
	private static final int TYPE_REGISTERED            = 11;
	private static final int TYPE_REGISTER_FAILED       = 12;
	private static final int TYPE_NICKNAME_KNOWN        = 13;

	/** Pending commands (Object[] arrays), thread-safe via synchronized. */
	private Vector queue = new Vector();

	@Override
	public final void onScoreSent(int id, int status, String message) {
		// This entry and the alternate-score one share a layout: 0 tag, 1 id, 2 status, 3 message.
		enqueue(new Object[] { TYPE_SCORE_SENT, new Integer(id), new Integer(status), message });
	}

	@Override
	public final void onScoreAltSent(int id, int status, String message) {
		enqueue(new Object[] { TYPE_SCORE_ALT_SENT, new Integer(id), new Integer(status), message });
	}

	@Override
	public final void onScoreFailed(int id) {
		enqueue(new Object[] { TYPE_SCORE_FAILED, new Integer(id) });
	}

	@Override
	public final void onRanking(int id, StringTableReader table, String name, int slot) {
		// A ranking entry has five slots, with the slot number last at index 4, which is where
		// replayTo reads it.
		enqueue(new Object[] { TYPE_RANKING, new Integer(id), table, name, new Integer(slot) });
	}

	@Override
	public final void onRankingFailed(int id) {
		enqueue(new Object[] { TYPE_RANKING_FAILED, new Integer(id) });
	}

	@Override
	public final void onNicknameFound(int id, String nickname) {
		enqueue(new Object[] { TYPE_NICKNAME_FOUND, new Integer(id), nickname });
	}

	@Override
	public final void onNicknameQueryFailed(int id, int status) {
		enqueue(new Object[] { TYPE_NICKNAME_QUERY_FAILED, new Integer(id), new Integer(status) });
	}

	@Override
	public final void onRated(int id, int rating) {
		enqueue(new Object[] { TYPE_RATED, new Integer(id), new Integer(rating) });
	}

	@Override
	public final void onRateFailed(int id) {
		enqueue(new Object[] { TYPE_RATE_FAILED, new Integer(id) });
	}

	@Override
	public final void onRecommendations(int id, String[] names) {
		enqueue(new Object[] { TYPE_RECOMMENDATIONS, new Integer(id), names });
	}

	@Override
	public final void onRecommendFailed(int id) {
		enqueue(new Object[] { TYPE_RECOMMEND_FAILED, new Integer(id) });
	}

	@Override
	public final void onRegistered(int id, String requested, String nickname) {
		enqueue(new Object[] { TYPE_REGISTERED, new Integer(id), requested, nickname });
	}

	@Override
	public final void onRegisterFailed(int id, String message, int status) {
		enqueue(new Object[] { TYPE_REGISTER_FAILED, new Integer(id), message, new Integer(status) });
	}

	@Override
	public final void onNicknameKnown(String nickname) {
		// This entry has no id, so the nickname sits at index 1, not index 2.
		enqueue(new Object[] { TYPE_NICKNAME_KNOWN, nickname });
	}

	/** Appends a command to the queue (thread-safe). */
	private void enqueue(Object cmd) {
		// This locks the Vector itself, the same monitor replayTo takes, so an append can never
		// fall between its read of element 0 and the removal of that element.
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
		// Starting at -1 means the first pass through the switch dispatches nothing. Each later
		// pass dispatches the command that was dequeued at the end of the pass before it.
		int nextType = -1;
		Object[] cmd = null;
		do {
			// Dispatch the current command
			switch (nextType) {
			case TYPE_SCORE_SENT:
				target.onScoreSent(((Integer) cmd[1]).intValue(), ((Integer) cmd[2]).intValue(), (String) cmd[3]);
				break;
			case TYPE_SCORE_ALT_SENT:
				target.onScoreAltSent(((Integer) cmd[1]).intValue(), ((Integer) cmd[2]).intValue(), (String) cmd[3]);
				break;
			case TYPE_SCORE_FAILED:
				target.onScoreFailed(((Integer) cmd[1]).intValue());
				break;
			case TYPE_RANKING:
				target.onRanking(((Integer) cmd[1]).intValue(), (StringTableReader) cmd[2], (String) cmd[3], ((Integer) cmd[4]).intValue());
				break;
			case TYPE_RANKING_FAILED:
				target.onRankingFailed(((Integer) cmd[1]).intValue());
				break;
			case TYPE_NICKNAME_FOUND:
				target.onNicknameFound(((Integer) cmd[1]).intValue(), (String) cmd[2]);
				break;
			case TYPE_NICKNAME_QUERY_FAILED:
				target.onNicknameQueryFailed(((Integer) cmd[1]).intValue(), ((Integer) cmd[2]).intValue());
				break;
			case TYPE_RATED:
				target.onRated(((Integer) cmd[1]).intValue(), ((Integer) cmd[2]).intValue());
				break;
			case TYPE_RATE_FAILED:
				target.onRateFailed(((Integer) cmd[1]).intValue());
				break;
			case TYPE_RECOMMENDATIONS:
				target.onRecommendations(((Integer) cmd[1]).intValue(), (String[]) cmd[2]);
				break;
			case TYPE_RECOMMEND_FAILED:
				target.onRecommendFailed(((Integer) cmd[1]).intValue());
				break;
			case TYPE_REGISTERED:
				target.onRegistered(((Integer) cmd[1]).intValue(), (String) cmd[2], (String) cmd[3]);
				break;
			case TYPE_REGISTER_FAILED:
				target.onRegisterFailed(((Integer) cmd[1]).intValue(), (String) cmd[2], ((Integer) cmd[3]).intValue());
				break;
			case TYPE_NICKNAME_KNOWN:
				target.onNicknameKnown((String) cmd[1]);
				break;
			}
			// Dequeue next command
			synchronized (queue) {
				// The loop ends only when the queue is found empty after a dispatch. Commands
				// added while the target is handling one are therefore delivered in this same
				// call.
				if (queue.size() > 0) {
					// Taking element 0 keeps arrival order: if A was queued before B, A replays
					// first.
					cmd = (Object[]) queue.elementAt(0);
					queue.removeElementAt(0);
					// Only the tag is decoded while the lock is held; the call on the target
					// happens at the top of the next pass.
					nextType = ((Integer) cmd[0]).intValue();
				} else {
					nextType = -1;
				}
			}
		} while (nextType != -1);
	}
}
