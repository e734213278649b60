/*
 * Reads one table from a data stream. The header is a UTF string and three ints, of which only the
 * second int is kept, as playerRank. Then comes a count n, followed by n records, each a key int,
 * a name string, a value int and a description string. The method returns n, or -1 on an
 * IOException, and closes the stream in every case.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class StringTableReader {
    public int playerRank;
    public int count;
    public String[] names;
    public int[] values;
    public int[] keys;
    public String[] descriptions;

    public final int read(DataInputStream dataInputStream) {
        int n = 0;
        int i = 0;
        try {
            dataInputStream.readUTF();
            dataInputStream.readInt();
            this.playerRank = dataInputStream.readInt();
            dataInputStream.readInt();
            // The arrays are reallocated only when n exceeds the previous count; otherwise they
            // are reused, and slots beyond n keep their old contents.
            if ((n = dataInputStream.readInt()) > this.count) {
                this.keys = new int[n];
                this.names = new String[n];
                this.values = new int[n];
                this.descriptions = new String[n];
            }
            this.count = n;
            for (i = 0; i < this.count; ++i) {
                this.keys[i] = dataInputStream.readInt();
                this.names[i] = dataInputStream.readUTF();
                this.values[i] = dataInputStream.readInt();
                this.descriptions[i] = null;
                this.descriptions[i] = dataInputStream.readUTF();
            }
        }
        catch (IOException e) {
            // count already holds the new n here, so records from the failing index onward keep
            // whatever they held before.
            n = -1;
        }
        finally {
            try {
                dataInputStream.close();
            }
            catch (IOException e) {}
        }
        return n;
    }
}
