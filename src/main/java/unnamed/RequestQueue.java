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
     * Tokens are compared by reference in run, so each must be one shared instance and never a new
     * Integer.
     */
    private static final Integer TOKEN_RANKING = new Integer(-1);

    /**
     * The four vectors are parallel queues: index 0 of each belongs to the same request, so every
     * enqueue must add to all four.
     */
    private Vector tokens;

    private Vector handlers;

    private Vector payloads;

    private Vector requestIds;

    private volatile boolean stopped;

    private static final Integer TOKEN_NICK_QUERY = new Integer(-2);

    private static final Integer TOKEN_RATING = new Integer(-4);

    private static final Integer TOKEN_RECOMMEND = new Integer(-5);

    private static final Integer TOKEN_REGISTER = new Integer(-6);

    private static final Integer TOKEN_SCORE = new Integer(-7);

    private static final Integer TOKEN_SCORE_ALT = new Integer(-8);

    // Set once the nickname has been fetched; avoids repeating the query.
    private static boolean nicknameKnown = false;

    private static int requestCounter = 0;

    public RequestQueue() {
        tokens = new Vector();
        handlers = new Vector();
        payloads = new Vector();
        requestIds = new Vector();
        stopped = false;
        new Thread(this).start();
    }

    public final synchronized int enqueueScore(int i, String s, String extra, ScreenListener listener) {
        tokens.addElement(TOKEN_SCORE);
        handlers.addElement(listener);
        if (s == null) {
            s = "";
        }
        // Payload is "code|value" with an optional "|extra". run splits on the first two bars, so
        // a value that contains '|' would be split wrongly.
        String payload = String.valueOf(i) + "|" + s;
        if (extra != null) {
            payload = payload + "|" + extra;
        }
        payloads.addElement(payload);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
        // Read while still holding the lock, so this is the id just assigned. For example, the
        // third request returns 3.
        return requestCounter;
    }

    public final synchronized int enqueueScoreAlt(int i, String s, ScreenListener listener) {
        tokens.addElement(TOKEN_SCORE_ALT);
        handlers.addElement(listener);
        if (s == null) {
            s = "";
        }
        String payload = String.valueOf(i) + "|" + s;
        payloads.addElement(payload);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
        return requestCounter;
    }

    public final synchronized void enqueueRanking(String s, int i, ScreenListener listener) {
        tokens.addElement(TOKEN_RANKING);
        handlers.addElement(listener);
        if (s == null) {
            s = "";
        }
        // Stored as "name|slot". run splits on the first bar, so a name that contains '|' breaks
        // the parse.
        payloads.addElement(s + "|" + String.valueOf(i));
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }

    public final synchronized void enqueueNicknameQuery(ScreenListener listener) {
        tokens.addElement(TOKEN_NICK_QUERY);
        handlers.addElement(listener);
        payloads.addElement(null);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }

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
    public final synchronized void enqueueRating(int i, String s, ScreenListener listener) {
        tokens.addElement(TOKEN_RATING);
        handlers.addElement(listener);
        String payload = Integer.toString(i);
        if (s != null) {
            payload = payload + "|" + s;
        }
        payloads.addElement(payload);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }
    public final synchronized void enqueueRecommend(ScreenListener listener) {
        tokens.addElement(TOKEN_RECOMMEND);
        handlers.addElement(listener);
        payloads.addElement(null);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }
    public final void stop() {
        // The flag is set before notify, so a waiting worker sees it and returns.
        stopped = true;
        synchronized (this) {
            notify();
        }
    }

    public final void run() {
        while (!stopped) {
            Integer token;
            ScreenListener listener;
            String s;
            int i;
            synchronized (this) {
                // The loop guards against spurious wakeups; stop can end the wait even while
                // requests are still queued.
                while (tokens.size() == 0) {
                    try {
                        wait();
                    } catch (InterruptedException interruptedexception) {
                    }
                    if (stopped) {
                        return;
                    }
                }
                token = (Integer) tokens.elementAt(0);
                listener = (ScreenListener) handlers.elementAt(0);
                s = (String) payloads.elementAt(0);
                i = ((Integer) requestIds.elementAt(0)).intValue();
                tokens.removeElementAt(0);
                handlers.removeElementAt(0);
                payloads.removeElementAt(0);
                requestIds.removeElementAt(0);
            }
            // Listeners are not called once stopped, and results that arrive after stop are
            // dropped.
            if (token == TOKEN_RANKING) {
                ensureNickname(listener);
                int sep = s.indexOf("|");
                String name = s.substring(0, sep);
                int slot = Integer.parseInt(s.substring(sep + 1));
                DataInputStream datainputstream;
                StringTableReader table;
                // Downloads slot data with the fixed argument 10; a negative read result counts as
                // failure.
                if ((datainputstream = NetClient.download(slot, 10, name)) != null && (table = new StringTableReader()).read(datainputstream) > -1 && !stopped) {
                    listener.onRanking(i, table, name, slot);
                } else if (!stopped) {
                    listener.onRankingFailed(i);
                }
            } else if (token == TOKEN_NICK_QUERY) {
                StringBuffer stringbuffer = new StringBuffer();
                int status;
                if ((status = NetClient.queryValue("nickname", stringbuffer)) > 0 && !stopped) {
                    listener.onNicknameFound(i, stringbuffer.toString());
                    nicknameKnown = true;
                } else if (!stopped) {
                    listener.onNicknameQueryFailed(i, status);
                }
            } else if (token == TOKEN_RECOMMEND) {
                ensureNickname(listener);
                String names[];
                if ((names = fetchRecommendations()) != null && !stopped) {
                    listener.onRecommendations(i, names);
                } else if (!stopped) {
                    listener.onRecommendFailed(i);
                }
            } else if (token == TOKEN_SCORE) {
                ensureNickname(listener);
                StringBuffer result = new StringBuffer();
                int first = s.indexOf("|");
                int second = s.indexOf("|", first + 1);
                int code = Integer.parseInt(s.substring(0, first));
                String extra = null;
                String value;
                if (second != -1) {
                    value = s.substring(first + 1, second);
                    extra = s.substring(second + 1);
                } else {
                    value = s.substring(first + 1);
                }
                int status;
                // Any status of zero or more counts as success here, unlike the nickname and code
                // requests, which need more than zero.
                if ((status = NetClient.submit(code, value, extra, result)) >= 0 && !stopped) {
                    listener.onScoreSent(i, status, result.toString());
                } else if (!stopped) {
                    listener.onScoreFailed(i);
                }
            } else if (token == TOKEN_SCORE_ALT) {
                ensureNickname(listener);
                StringBuffer result = new StringBuffer();
                int first = s.indexOf("|");
                int second = s.indexOf("|", first + 1);
                int code = Integer.parseInt(s.substring(0, first));
                String extra = null;
                String value;
                if (second != -1) {
                    value = s.substring(first + 1, second);
                    extra = s.substring(second + 1);
                } else {
                    value = s.substring(first + 1);
                }
                int status;
                // The alternate send reports only success; failures call no listener.
                if ((status = NetClient.submit(code, value, extra, result)) >= 0 && !stopped) {
                    listener.onScoreAltSent(i, status, result.toString());
                }
            } else if (token == TOKEN_REGISTER) {
                // Splits on the last bar, so the nickname may contain '|' but the password may not.
                int sep = s.lastIndexOf('|');
                String nickname = s;
                String password = null;
                if (sep >= 0) {
                    nickname = s.substring(0, sep);
                    password = s.substring(sep + 1);
                }
                StringBuffer result = new StringBuffer();
                int status;
                if ((status = NetClient.register(nickname, password, result)) > 0 && !stopped) {
                    listener.onRegistered(i, nickname, result.toString());
                } else if (!stopped) {
                    listener.onRegisterFailed(i, result.toString(), status);
                }
            } else if (token == TOKEN_RATING) {
                ensureNickname(listener);
                int sep = s.indexOf("|");
                String arg = null;
                int code;
                if (sep != -1) {
                    code = Integer.parseInt(s.substring(0, sep));
                    arg = s.substring(sep + 1);
                } else {
                    code = Integer.parseInt(s);
                }
                int status;
                if ((status = NetClient.rateGame(code, arg)) > 0 && !stopped) {
                    listener.onRated(i, code);
                } else if (!stopped) {
                    listener.onRateFailed(i);
                }
            }
        }
    }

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
                // The request name goes first; the reply starts with a status int, and then a
                // count and that many UTF strings if the status is positive.
                dataoutputstream.writeUTF("M7RecommendGame");
                int status;
                if ((status = (datainputstream = HttpHelper.openInput(connection)).readInt()) > 0) {
                    int count = datainputstream.readInt();
                    // A negative count is treated as a protocol error, and null is returned.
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
        // nicknameKnown is static and shared, so the query runs once per process and not per
        // queue.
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
