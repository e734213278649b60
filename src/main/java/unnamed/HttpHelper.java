package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Opens the lobby connection and its two streams. Every request is one HTTP POST to the address
// in the app property PCS-Game-Lobby-URI; the body starts with a header written by openOutput.
public final class HttpHelper {
    // Record store that keeps the per-install client id (slots "a" and "b" are PersistentState's).
    private static final String ID_STORE = "id";

    // 0 until read from the store or created.
    private static long clientId = 0L;

    public static HttpConnection open() throws IOException {
        // Every request opens a new connection, and NetClient.close releases it afterwards.
        HttpConnection connection = (HttpConnection) Connector.open(AppMidlet.getInstance().getAppProperty("PCS-Game-Lobby-URI"));
        connection.setRequestMethod(HttpConnection.POST);
        // The body is raw DataOutputStream data, not form fields.
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        return connection;
    }

    // The body header: the format version, then the client id, so the server knows whose request
    // it is (the nickname query is answered per client). The request name and arguments follow.
    public static DataOutputStream openOutput(HttpConnection connection, int version) throws IOException {
        DataOutputStream dataoutputstream = connection.openDataOutputStream();
        // The order is fixed: int version, long client id, then whatever the caller writes.
        dataoutputstream.writeInt(version);
        dataoutputstream.writeLong(getClientId());
        return dataoutputstream;
    }

    // Anything but 200 OK is a failed request.
    public static DataInputStream openInput(HttpConnection connection) throws IOException {
        // Asking for the response code sends the request. The body is opened only for 200.
        if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
            throw new IOException();
        }
        return connection.openDataInputStream();
    }

    // A random id made on first use and kept in its own record store, so it lasts until the game
    // is removed. Synchronized because a cancelled queue's worker can still be running.
    private static synchronized long getClientId() {
        // 0 means not loaded yet. An id that is stored or drawn as exactly 0 is looked up again on
        // every call.
        if (clientId == 0L) {
            byte data[];
            try {
                // The record is the id as 8 big-endian bytes, as written in the else branch.
                if ((data = PersistentState.readRecordStore(ID_STORE)) != null) {
                    clientId = new DataInputStream(new ByteArrayInputStream(data)).readLong();
                } else {
                    clientId = new Random().nextLong();
                    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                    new DataOutputStream(bytearrayoutputstream).writeLong(clientId);
                    // If the store cannot be written, the id still holds for this run.
                    PersistentState.writeRecordStore(bytearrayoutputstream.toByteArray(), ID_STORE);
                }
            } catch (IOException e) {
            }
        }
        // This can still be 0 when the record could not be read. The next call then tries again.
        return clientId;
    }
}
