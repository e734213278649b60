// A stand-in for the game's lobby server, for running and testing the online pages here. It is
// written from the client's protocol (NetClient, HttpHelper, RequestQueue) and keeps everything
// in memory: nicknames and passwords per client id, the best submitted total of each client,
// rating counts, and a short list of recommended games. A GET of any path returns the lobby
// page, which the game opens at PCS-Game-Lobby-URI + PCS-Game-Main.
//
// Start (README): mvn -B -ntp -q test-compile && java -cp target/test-classes lobby.LobbyServer [port]
// (port 8765 when none is given). It forgets everything when stopped.
package lobby;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class LobbyServer implements HttpHandler {

    /** The games the recommendation request lists. */
    public static final String[] RECOMMENDED = {"Reef Rescue", "Solar Sprint", "Tree Planter"};

    /** Register status for a refused nickname; the game shows the text of statuses -40 and below. */
    public static final int TAKEN = -40, EMPTY = -41;

    private final HttpServer server;

    // client id -> nickname, nickname -> password
    private final Map<Long, String> nicknames = new HashMap<Long, String>();
    private final Map<String, String> passwords = new HashMap<String, String>();
    // client id -> best total; the ranking is these totals, best first, earlier submissions first
    private final Map<Long, Integer> totals = new HashMap<Long, Integer>();
    private final List<Long> submitOrder = new ArrayList<Long>();
    // ratings[r] = how many times the game was rated r (1..10)
    private final int[] ratings = new int[11];

    public LobbyServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LobbyServer lobby = new LobbyServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Lobby stand-in on http://localhost:" + lobby.port() + "/");
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        String type = "application/octet-stream";
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                reply = answer(new DataInputStream(new ByteArrayInputStream(readAll(exchange.getRequestBody()))));
            } else {
                reply = lobbyPage().getBytes("UTF-8");
                type = "text/html; charset=UTF-8";
            }
        } catch (IOException e) {
            // a short or malformed request body
            reply = status(-1).toByteArray();
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    /** One request: int version, long client id, UTF request name, then its arguments. */
    private byte[] answer(DataInputStream in) throws IOException {
        int version = in.readInt();
        long client = in.readLong();
        String request = in.readUTF();
        if (version != 1) {
            return status(-1).toByteArray();
        }
        Reply r;
        if (request.equals("M7QueryValue")) {
            r = queryValue(client, in.readUTF());
        } else if (request.equals("M7GetRanking")) {
            int slot = in.readInt();
            int count = in.readInt();
            r = ranking(client, slot, count, in.readUTF());
        } else if (request.equals("M7SubmitScore")) {
            int code = in.readInt();
            String value = in.readUTF();
            r = submit(client, code, value, in.readUTF());
        } else if (request.equals("M7Register")) {
            String nickname = in.readUTF();
            r = register(client, nickname, in.readUTF());
        } else if (request.equals("M7RateGame")) {
            int rating = in.readInt();
            in.readUTF();
            r = rate(rating);
        } else if (request.equals("M7RecommendGame")) {
            r = recommend();
        } else {
            r = status(-1);
        }
        byte[] body = r.toByteArray();
        System.out.println(request + " from client " + client + ": status " + new DataInputStream(new ByteArrayInputStream(body)).readInt());
        return body;
    }

    /** "nickname": 1 and the nickname of this client, or 0 when it has none. */
    public synchronized Reply queryValue(long client, String key) throws IOException {
        if (!key.equals("nickname")) {
            return status(-1);
        }
        String nickname = nicknames.get(client);
        if (nickname == null) {
            return status(0);
        }
        Reply r = status(1);
        r.writeUTF(nickname);
        return r;
    }

    /**
     * Binds a nickname to the client, with its password ("" for none). A nickname held by another
     * client, or an empty one, is refused with a message.
     */
    public synchronized Reply register(long client, String nickname, String password) throws IOException {
        nickname = nickname.trim();
        Reply r;
        if (nickname.length() == 0) {
            r = status(EMPTY);
            r.writeUTF("Nickname is empty");
        } else if (passwords.containsKey(nickname) && !nickname.equals(nicknames.get(client))) {
            r = status(TAKEN);
            r.writeUTF("Nickname " + nickname + " is taken");
        } else {
            String old = nicknames.put(client, nickname);
            if (old != null) {
                passwords.remove(old);
            }
            passwords.put(nickname, password);
            r = status(1);
            r.writeUTF(nickname);
        }
        return r;
    }

    public synchronized String password(String nickname) {
        return passwords.get(nickname);
    }

    /** Keeps the best total (decimal text) of a registered client; answers its place. */
    public synchronized Reply submit(long client, int code, String value, String extra) throws IOException {
        String nickname = nicknames.get(client);
        int total;
        try {
            total = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return status(-1);
        }
        if (nickname == null || code != 0 || total < 0) {
            return status(-1);
        }
        Integer best = totals.get(client);
        if (best == null || total > best.intValue()) {
            totals.put(client, total);
            submitOrder.remove(Long.valueOf(client));
            submitOrder.add(client);
        }
        List<Long> ranked = ranked();
        Reply r = status(1);
        r.writeUTF(nickname + ": " + total + "\nRank " + (ranked.indexOf(client) + 1) + " of " + ranked.size()
                + "\nBest " + totals.get(client));
        return r;
    }

    /**
     * Up to count entries of the ranking, and the rank of the named player (this client when the
     * name is empty), 0 when unranked.
     */
    public synchronized Reply ranking(long client, int slot, int count, String name) throws IOException {
        if (slot != 0 || count < 0) {
            return status(-1);
        }
        List<Long> ranked = ranked();
        long player = client;
        if (name.length() > 0) {
            player = 0;
            for (Map.Entry<Long, String> e : nicknames.entrySet()) {
                if (e.getValue().equals(name)) {
                    player = e.getKey();
                }
            }
        }
        int n = Math.min(count, ranked.size());
        Reply table = new Reply();
        table.writeUTF("ranking");
        table.writeInt(slot);
        table.writeInt(ranked.indexOf(player) + 1);
        table.writeInt(ranked.size());
        table.writeInt(n);
        for (int i = 0; i < n; i++) {
            Long id = ranked.get(i);
            table.writeInt(i + 1);
            table.writeUTF(nicknames.get(id));
            table.writeInt(totals.get(id));
            table.writeUTF("");
        }
        Reply r = status(1);
        r.writeInt(table.size());
        r.write(table.toByteArray());
        return r;
    }

    /** Counts a rating of 1..10; answers how many ratings there are in all. */
    public synchronized Reply rate(int rating) throws IOException {
        if (rating < 1 || rating > 10) {
            return status(-1);
        }
        ratings[rating]++;
        return status(ratingCount());
    }

    public synchronized int ratings(int rating) {
        return ratings[rating];
    }

    private int ratingCount() {
        int all = 0;
        for (int n : ratings) {
            all += n;
        }
        return all;
    }

    public synchronized Reply recommend() throws IOException {
        Reply r = status(1);
        r.writeInt(RECOMMENDED.length);
        for (String game : RECOMMENDED) {
            r.writeUTF(game);
        }
        return r;
    }

    /** The lobby page: the ranking and the ratings, as HTML. */
    public synchronized String lobbyPage() {
        StringBuilder page = new StringBuilder("<html><head><title>Lobby</title></head><body><h1>Lobby</h1><h2>Ranking</h2><ol>");
        for (Long id : ranked()) {
            page.append("<li>").append(html(nicknames.get(id))).append(" ").append(totals.get(id)).append("</li>");
        }
        page.append("</ol><h2>Ratings</h2><p>");
        int all = ratingCount();
        int sum = 0;
        for (int i = 1; i <= 10; i++) {
            sum += i * ratings[i];
        }
        page.append(all).append(" ratings");
        if (all > 0) {
            page.append(", average ").append(sum / all).append('.').append(sum * 10 / all % 10);
        }
        return page.append("</p></body></html>").toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Client ids with a total, best first; equal totals in the order they were reached. */
    private List<Long> ranked() {
        List<Long> ranked = new ArrayList<Long>(submitOrder);
        Collections.sort(ranked, new Comparator<Long>() {
            public int compare(Long a, Long b) {
                return totals.get(b).compareTo(totals.get(a));
            }
        });
        return ranked;
    }

    private static Reply status(int status) throws IOException {
        Reply r = new Reply();
        r.writeInt(status);
        return r;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** A reply body being written: an int status, then the payload. */
    public static final class Reply extends DataOutputStream {
        public Reply() {
            super(new ByteArrayOutputStream());
        }

        public byte[] toByteArray() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }
}
