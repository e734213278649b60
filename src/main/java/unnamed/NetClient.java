package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

// Lobby requests, one HTTP POST each, called only from the RequestQueue worker thread; every call
// blocks. The body is the request name (writeUTF) followed by its arguments, the reply an int
// status followed by the payload, as in RequestQueue.fetchRecommendations. A null string argument
// is sent as "". Any I/O failure gives the status -1 (null for download).
public final class NetClient {

    // Asks for a value of this client, such as "nickname"; a positive status appends it to out.
    public static int queryValue(String key, StringBuffer out) {
        DataOutputStream dataoutputstream = null;
        DataInputStream datainputstream = null;
        HttpConnection connection = null;
        int status;
        try {
            connection = HttpHelper.open();
            dataoutputstream = HttpHelper.openOutput(connection, 1);
            // The request name is the first field after the header, and the arguments follow it.
            dataoutputstream.writeUTF("M7QueryValue");
            dataoutputstream.writeUTF(key);
            // Only a positive status carries a value. With 0 or below, the reply ends after the
            // status.
            if ((status = (datainputstream = HttpHelper.openInput(connection)).readInt()) > 0) {
                out.append(datainputstream.readUTF());
            }
        } catch (Exception e) {
            // Any Exception, including runtime ones, becomes -1 and does not leave this method.
            status = -1;
        } finally {
            close(dataoutputstream, datainputstream, connection);
        }
        return status;
    }

    // Fetches up to count entries of ranking slot; an empty name means this client. On a positive
    // status the reply carries the table as a length and that many bytes in StringTableReader's
    // format, returned as a stream over a buffered copy. Anything else gives null.
    public static DataInputStream download(int slot, int count, String name) {
        DataOutputStream dataoutputstream = null;
        DataInputStream datainputstream = null;
        HttpConnection connection = null;
        DataInputStream table = null;
        try {
            connection = HttpHelper.open();
            dataoutputstream = HttpHelper.openOutput(connection, 1);
            dataoutputstream.writeUTF("M7GetRanking");
            dataoutputstream.writeInt(slot);
            dataoutputstream.writeInt(count);
            // An empty name asks for this client's own entry.
            dataoutputstream.writeUTF(name == null ? "" : name);
            if ((datainputstream = HttpHelper.openInput(connection)).readInt() > 0) {
                int length = datainputstream.readInt();
                // A negative length is treated like any other failure and gives null.
                if (length < 0) {
                    throw new IOException();
                }
                byte data[] = new byte[length];
                // The whole table is read before finally closes the connection, so the returned
                // stream works on the copy.
                datainputstream.readFully(data);
                table = new DataInputStream(new ByteArrayInputStream(data));
            }
        } catch (Exception e) {
            table = null;
        } finally {
            close(dataoutputstream, datainputstream, connection);
        }
        return table;
    }

    // Sends a score (value) for ranking slot code, with an optional stats text. A status of 0 or
    // more is success, and result then holds the server text to show.
    public static int submit(int code, String value, String extra, StringBuffer result) {
        DataOutputStream dataoutputstream = null;
        DataInputStream datainputstream = null;
        HttpConnection connection = null;
        int status;
        try {
            connection = HttpHelper.open();
            dataoutputstream = HttpHelper.openOutput(connection, 1);
            dataoutputstream.writeUTF("M7SubmitScore");
            dataoutputstream.writeInt(code);
            dataoutputstream.writeUTF(value == null ? "" : value);
            dataoutputstream.writeUTF(extra == null ? "" : extra);
            // Unlike queryValue, a status of 0 also carries text.
            if ((status = (datainputstream = HttpHelper.openInput(connection)).readInt()) >= 0) {
                result.append(datainputstream.readUTF());
            }
        } catch (Exception e) {
            status = -1;
        } finally {
            close(dataoutputstream, datainputstream, connection);
        }
        return status;
    }

    // Registers nickname with password (null when there is none). The reply text always
    // follows the status: the confirmed nickname when positive, otherwise the message to show.
    public static int register(String nickname, String password, StringBuffer result) {
        DataOutputStream dataoutputstream = null;
        DataInputStream datainputstream = null;
        HttpConnection connection = null;
        int status;
        try {
            connection = HttpHelper.open();
            dataoutputstream = HttpHelper.openOutput(connection, 1);
            dataoutputstream.writeUTF("M7Register");
            // nickname is written unchanged. A null nickname makes writeUTF throw, and the result
            // is -1.
            dataoutputstream.writeUTF(nickname);
            dataoutputstream.writeUTF(password == null ? "" : password);
            status = (datainputstream = HttpHelper.openInput(connection)).readInt();
            // This is read for every status, so each reply must carry the text.
            result.append(datainputstream.readUTF());
        } catch (Exception e) {
            status = -1;
        } finally {
            close(dataoutputstream, datainputstream, connection);
        }
        return status;
    }

    // Sends the game rating code; a positive status is success. No payload.
    public static int rateGame(int code, String arg) {
        DataOutputStream dataoutputstream = null;
        DataInputStream datainputstream = null;
        HttpConnection connection = null;
        int status;
        try {
            connection = HttpHelper.open();
            dataoutputstream = HttpHelper.openOutput(connection, 1);
            dataoutputstream.writeUTF("M7RateGame");
            dataoutputstream.writeInt(code);
            dataoutputstream.writeUTF(arg == null ? "" : arg);
            // Anything after the status is not read.
            status = (datainputstream = HttpHelper.openInput(connection)).readInt();
        } catch (Exception e) {
            status = -1;
        } finally {
            close(dataoutputstream, datainputstream, connection);
        }
        return status;
    }

    private static void close(DataOutputStream dataoutputstream, DataInputStream datainputstream, HttpConnection connection) {
        // Each close is tried on its own, so one failure still lets the rest close. The order is
        // output, then input, then the connection.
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
}
