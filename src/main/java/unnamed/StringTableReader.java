package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class StringTableReader {
    public int tableId;
    public int count;
    public String[] names;
    public int[] values;
    public int[] keys;
    public String[] descriptions;

    public final int read(DataInputStream dataInputStream) {
        int n = 0;
        int n2 = 0;
        try {
            dataInputStream.readUTF();
            dataInputStream.readInt();
            this.tableId = dataInputStream.readInt();
            dataInputStream.readInt();
            // Arrays are reallocated only when they are too small; otherwise they are reused and
            // entries past count keep stale data.
            if ((n = dataInputStream.readInt()) > this.count) {
                this.keys = new int[n];
                this.names = new String[n];
                this.values = new int[n];
                this.descriptions = new String[n];
            }
            this.count = n;
            for (n2 = 0; n2 < this.count; ++n2) {
                this.keys[n2] = dataInputStream.readInt();
                this.names[n2] = dataInputStream.readUTF();
                this.values[n2] = dataInputStream.readInt();
                this.descriptions[n2] = null;
                this.descriptions[n2] = dataInputStream.readUTF();
            }
        }
        catch (IOException e) {
            // Returns -1 on a read error; arrays may then hold a partly read table. The stream is
            // always closed.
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
