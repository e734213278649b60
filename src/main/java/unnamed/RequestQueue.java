/*
 * Queues network requests and runs them one at a time on a worker thread that the constructor
 * starts. Each enqueue method appends one entry to four parallel vectors (type token, listener,
 * string payload, request id) under the object lock and wakes the worker. run takes the entry at
 * index 0, parses the payload back, calls a NetClient or HTTP helper and reports the outcome to
 * that request's listener. Most request types first call ensureNickname, which queries the
 * nickname until one query succeeds.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

// Background request queue. Requests are processed one at a time on a worker thread
// and their results are reported to the ScreenListener passed with each request.
public final class RequestQueue
        implements Runnable {
    /**
     * run compares type tokens by reference, so only these shared instances identify a request
     * type; a new Integer with the same value would match no branch.
     */
    private static final Integer TOKEN_RANKING = new Integer(-1);

    /**
     * The four vectors are parallel: element i of each belongs to the same request, so every
     * enqueue adds to all four and run removes index 0 from all four together.
     */
    private Vector tokens;

    private Vector handlers;

    private Vector payloads;

    private Vector requestIds;

    /**
     * Volatile, so the worker sees stop() outside the lock; it is checked after each wait and
     * again before every callback.
     */
    private volatile boolean stopped;

    private static final Integer TOKEN_NICK_QUERY = new Integer(-2);

    private static final Integer TOKEN_RATING = new Integer(-4);

    private static final Integer TOKEN_RECOMMEND = new Integer(-5);

    private static final Integer TOKEN_REGISTER = new Integer(-6);

    private static final Integer TOKEN_SCORE = new Integer(-7);

    private static final Integer TOKEN_SCORE_ALT = new Integer(-8);

    // Set once the nickname has been fetched; avoids repeating the query.
    private static boolean nicknameKnown = false;

    /**
     * Static, so ids count across all queues; each request takes the value after the increment,
     * starting at 1.
     */
    private static int requestCounter = 0;

    /**
     * The worker starts at once and blocks in run until the first notify, so requests can be
     * enqueued right after construction.
     */
    public RequestQueue() {
        tokens = new Vector();
        handlers = new Vector();
        payloads = new Vector();
        requestIds = new Vector();
        stopped = false;
        new Thread(this).start();
    }

    /**
     * The payload is "code|value" or "code|value|extra", e.g. 3, "120", "x" gives "3|120|x"; a
     * null value is sent as an empty string. Returns the id that the listener's callbacks will
     * receive.
     */
    public final synchronized int enqueueScore(int code, String value, String extra, ScreenListener listener) {
        tokens.addElement(TOKEN_SCORE);
        handlers.addElement(listener);
        if (value == null) {
            value = "";
        }
        String payload = String.valueOf(code) + "|" + value;
        if (extra != null) {
            payload = payload + "|" + extra;
        }
        payloads.addElement(payload);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
        return requestCounter;
    }

    /**
     * Same payload format as enqueueScore without the extra part; for this type the worker calls
     * back only on success, and a failed submit gets no callback.
     */
    public final synchronized int enqueueScoreAlt(int code, String value, ScreenListener listener) {
        tokens.addElement(TOKEN_SCORE_ALT);
        handlers.addElement(listener);
        if (value == null) {
            value = "";
        }
        String payload = String.valueOf(code) + "|" + value;
        payloads.addElement(payload);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
        return requestCounter;
    }

    /**
     * The payload is "name|slot"; run splits at the first bar, e.g. "bob|3" gives name "bob" and
     * slot 3, so a bar inside the name does not survive the split.
     */
    public final synchronized void enqueueRanking(String name, int slot, ScreenListener listener) {
        tokens.addElement(TOKEN_RANKING);
        handlers.addElement(listener);
        if (name == null) {
            name = "";
        }
        payloads.addElement(name + "|" + String.valueOf(slot));
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }

    /**
     * Carries a null payload; the worker branch for this type never reads it.
     */
    public final synchronized void enqueueNicknameQuery(ScreenListener listener) {
        tokens.addElement(TOKEN_NICK_QUERY);
        handlers.addElement(listener);
        payloads.addElement(null);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }

    /**
     * With a null password the payload is the bare nickname, and run gives back a null password
     * only when the nickname itself has no bar.
     */
    public final synchronized void enqueueRegister(String nickname, String password, ScreenListener listener) {
        tokens.addElement(TOKEN_REGISTER);
        handlers.addElement(listener);
        if (nickname == null) {
            nickname = "";
        }
        String payload = nickname;
        if (password != null) {
            payload = payload + "|" + password;
        }
        payloads.addElement(payload);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }
    /**
     * The payload is the decimal code, optionally followed by "|arg"; run splits at the first bar,
     * so arg may contain bars.
     */
    public final synchronized void enqueueRating(int code, String arg, ScreenListener listener) {
        tokens.addElement(TOKEN_RATING);
        handlers.addElement(listener);
        String payload = Integer.toString(code);
        if (arg != null) {
            payload = payload + "|" + arg;
        }
        payloads.addElement(payload);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }
    /**
     * Carries a null payload, like the nickname query.
     */
    public final synchronized void enqueueRecommend(ScreenListener listener) {
        tokens.addElement(TOKEN_RECOMMEND);
        handlers.addElement(listener);
        payloads.addElement(null);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }
    /**
     * The flag is set before the notify under the lock, so a waiting worker wakes and returns; a
     * worker busy with a request finishes it without calling back and exits at the loop test.
     */
    public final void stop() {
        stopped = true;
        synchronized (this) {
            notify();
        }
    }

    public final void run() {
        while (!stopped) {
            Integer token;
            ScreenListener listener;
            String payload;
            int id;
            synchronized (this) {
                // Loops instead of waiting once, because wait can also return on an interrupt
                // while the queue is still empty.
                while (tokens.size() == 0) {
                    try {
                        wait();
                    } catch (InterruptedException interruptedexception) {
                    }
                    if (stopped) {
                        return;
                    }
                }
                // The request is taken and removed inside the lock, while the network work below
                // runs outside it, so enqueue calls do not wait for a slow request.
                token = (Integer) tokens.elementAt(0);
                listener = (ScreenListener) handlers.elementAt(0);
                payload = (String) payloads.elementAt(0);
                id = ((Integer) requestIds.elementAt(0)).intValue();
                tokens.removeElementAt(0);
                handlers.removeElementAt(0);
                payloads.removeElementAt(0);
                requestIds.removeElementAt(0);
            }
            // Each branch calls back only if stopped is still false after the network call;
            // failures go to the matching failed callback, except for the alternate score type,
            // which has none.
            if (token == TOKEN_RANKING) {
                ensureNickname(listener);
                int sep = payload.indexOf("|");
                String name = payload.substring(0, sep);
                int slot = Integer.parseInt(payload.substring(sep + 1));
                DataInputStream datainputstream;
                StringTableReader table;
                // Success needs a non-null stream and a read result above -1; any other outcome is
                // reported as a failed ranking.
                if ((datainputstream = NetClient.download(slot, 10, name)) != null && (table = new StringTableReader()).read(datainputstream) > -1 && !stopped) {
                    listener.onRanking(id, table, name, slot);
                } else if (!stopped) {
                    listener.onRankingFailed(id);
                }
            } else if (token == TOKEN_NICK_QUERY) {
                StringBuffer stringbuffer = new StringBuffer();
                int status;
                // A positive status is success and also marks the nickname known, so
                // ensureNickname skips its query for later requests; on failure the status is
                // passed on.
                if ((status = NetClient.queryValue("nickname", stringbuffer)) > 0 && !stopped) {
                    listener.onNicknameFound(id, stringbuffer.toString());
                    nicknameKnown = true;
                } else if (!stopped) {
                    listener.onNicknameQueryFailed(id, status);
                }
            } else if (token == TOKEN_RECOMMEND) {
                ensureNickname(listener);
                String names[];
                if ((names = fetchRecommendations()) != null && !stopped) {
                    listener.onRecommendations(id, names);
                } else if (!stopped) {
                    listener.onRecommendFailed(id);
                }
            } else if (token == TOKEN_SCORE) {
                ensureNickname(listener);
                StringBuffer result = new StringBuffer();
                // The first bar ends the code, and a second bar, if present, starts the extra
                // text: "5|abc|x|y" gives code 5, value "abc" and extra "x|y".
                int first = payload.indexOf("|");
                int second = payload.indexOf("|", first + 1);
                int code = Integer.parseInt(payload.substring(0, first));
                String extra = null;
                String value;
                if (second != -1) {
                    value = payload.substring(first + 1, second);
                    extra = payload.substring(second + 1);
                } else {
                    value = payload.substring(first + 1);
                }
                int status;
                // Any status of zero or more counts as sent, while nickname, register and rating
                // requests need a positive status.
                if ((status = NetClient.submit(code, value, extra, result)) >= 0 && !stopped) {
                    listener.onScoreSent(id, status, result.toString());
                } else if (!stopped) {
                    listener.onScoreFailed(id);
                }
            } else if (token == TOKEN_SCORE_ALT) {
                ensureNickname(listener);
                StringBuffer result = new StringBuffer();
                int first = payload.indexOf("|");
                int second = payload.indexOf("|", first + 1);
                int code = Integer.parseInt(payload.substring(0, first));
                String extra = null;
                String value;
                if (second != -1) {
                    value = payload.substring(first + 1, second);
                    extra = payload.substring(second + 1);
                } else {
                    value = payload.substring(first + 1);
                }
                int status;
                if ((status = NetClient.submit(code, value, extra, result)) >= 0 && !stopped) {
                    listener.onScoreAltSent(id, status, result.toString());
                }
            } else if (token == TOKEN_REGISTER) {
                // Splits on the last bar, so the nickname may contain '|' but the password may not.
                int sep = payload.lastIndexOf('|');
                String nickname = payload;
                String password = null;
                if (sep >= 0) {
                    nickname = payload.substring(0, sep);
                    password = payload.substring(sep + 1);
                }
                StringBuffer result = new StringBuffer();
                int status;
                // Registration does not call ensureNickname; on failure the listener gets the text
                // left in result together with the status.
                if ((status = NetClient.register(nickname, password, result)) > 0 && !stopped) {
                    listener.onRegistered(id, nickname, result.toString());
                } else if (!stopped) {
                    listener.onRegisterFailed(id, result.toString(), status);
                }
            } else if (token == TOKEN_RATING) {
                ensureNickname(listener);
                int sep = payload.indexOf("|");
                String arg = null;
                int code;
                if (sep != -1) {
                    code = Integer.parseInt(payload.substring(0, sep));
                    arg = payload.substring(sep + 1);
                } else {
                    code = Integer.parseInt(payload);
                }
                int status;
                // The success callback receives the parsed code back.
                if ((status = NetClient.rateGame(code, arg)) > 0 && !stopped) {
                    listener.onRated(id, code);
                } else if (!stopped) {
                    listener.onRateFailed(id);
                }
            }
        }
    }

    /**
     * Sends one request name over HTTP and reads back a status int. Only a positive status is
     * followed by a count and that many UTF strings, which become the returned array; a
     * non-positive status or any exception gives null.
     */
    private static String[] fetchRecommendations() {
        DataOutputStream dataoutputstream;
        DataInputStream datainputstream;
        HttpConnection connection;
        connection = null;
        datainputstream = null;
        dataoutputstream = null;
        String names[] = null;
        try {
            try {
                connection = HttpHelper.open();
                dataoutputstream = HttpHelper.openOutput(connection, 1);
                dataoutputstream.writeUTF("M7RecommendGame");
                int status;
                if ((status = (datainputstream = HttpHelper.openInput(connection)).readInt()) > 0) {
                    int count = datainputstream.readInt();
                    // A negative count becomes an IOException, which the outer catch turns into
                    // null.
                    if (count < 0) {
                        throw new IOException();
                    }
                    Vector received = new Vector();
                    for (int index = 0; index < count; index++) {
                        received.addElement(datainputstream.readUTF());
                    }
                    names = new String[received.size()];
                    received.copyInto(names);

                }
            } finally {
                // Each close has its own catch, so a failing close does not stop the input stream
                // or the connection from being closed.
                if (dataoutputstream != null) try {
                    dataoutputstream.close();
                } catch (IOException e) {
                }
                if (datainputstream != null) try {
                    datainputstream.close();
                } catch (IOException e) {
                }
                if (connection != null) try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        } catch (Exception e) {
            // Any I/O failure gives null, which run reports through onRecommendFailed.
            names = null;
        }
        return names;
    }

    // Fetches the nickname once and passes it to the listener.
    private void ensureNickname(ScreenListener listener) {
        // A failed or stopped query leaves the flag false, so the next request that calls this
        // queries again; the listener of whichever request runs the successful query gets
        // onNicknameKnown.
        if (!nicknameKnown) {
            StringBuffer stringbuffer = new StringBuffer();
            int status;
            if ((status = NetClient.queryValue("nickname", stringbuffer)) > 0 && !stopped) {
                listener.onNicknameKnown(stringbuffer.toString());
                nicknameKnown = true;
            }
        }
    }
}
