package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

// Persistent state kept in two RecordStore slots ("a" and "b").
// Subclasses serialize and deserialize each slot through the abstract read/write methods.
public abstract class PersistentState
        extends StringTable {
    /**
     * Set by loadProgress even when nothing was stored or reading failed, so a save never replaces
     * stored data before a load has been tried.
     */
    private boolean progressLoaded;
    private boolean settingsLoaded;

    // Saves slot A: serializes via writeProgress and stores the bytes in record store "a".
    // Only allowed once slot A has been loaded.
    public final boolean saveProgress(int i) {
        boolean flag = false;
        // Any i above 4 skips the save and returns false without touching the store.
        if (i <= 4) {
            if (!progressLoaded) {
                return false;
            }
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            try {
                try {
                    // A false result from writeProgress skips the store write, so the existing
                    // record stays as it was.
                    if (writeProgress(dataoutputstream)) {
                        dataoutputstream.flush();
                        flag = writeRecordStore(bytearrayoutputstream.toByteArray(), "a");
                    }
                } finally {
                    // The stream is closed even when writeProgress throws; the exception is then
                    // swallowed and false is returned.
                    dataoutputstream.close();
                }
            } catch (Exception ioexception) {
            }
        }
        return flag;
    }

    // Saves slot B: same as saveProgress but calls writeSettings and stores in record store "b".
    public final boolean saveSettings(int i) {
        boolean flag = false;
        // Same guard as saveProgress: i above 4 returns false and slot B is not written.
        if (i <= 4) {
            // Slot B cannot be saved until loadSettings has run.
            if (!settingsLoaded) {
                return false;
            }
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            try {
                try {
                    if (writeSettings(dataoutputstream)) {
                        dataoutputstream.flush();
                        flag = writeRecordStore(bytearrayoutputstream.toByteArray(), "b");
                    }
                } finally {
                    dataoutputstream.close();
                }
            } catch (Exception ioexception) {
            }
        }
        return flag;
    }

    // Load state from record store slot "a". Deserializes via readProgress.
    public final void loadProgress() {
        byte data[];
        // A missing store or unreadable record gives null here, and readSettings/readProgress is
        // then never called.
        if ((data = readRecordStore("a")) != null) {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            try {
                try {
                    readProgress(datainputstream);
                } finally {
                    datainputstream.close();
                }
            } catch (Exception ioexception) {
            }
        }
        // Marked loaded even on failure, which enables saveProgress from here on.
        progressLoaded = true;
    }

    // Load state from record store slot "b". Deserializes via readSettings.
    public final void loadSettings() {
        byte data[];
        if ((data = readRecordStore("b")) != null) {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            try {
                try {
                    readSettings(datainputstream);
                } finally {
                    datainputstream.close();
                }
            } catch (Exception ioexception) {
            }
        }
        // Marked loaded even when the store is missing or readSettings failed, which enables
        // saveSettings.
        settingsLoaded = true;
    }

    public abstract void readProgress(DataInputStream datainputstream)
            throws IOException;

    public abstract boolean writeProgress(DataOutputStream dataoutputstream)
            throws IOException;

    public abstract void readSettings(DataInputStream datainputstream)
            throws IOException;

    public abstract boolean writeSettings(DataOutputStream dataoutputstream)
            throws IOException;

    public static boolean writeRecordStore(byte data[], String s) {
        boolean flag = true;
        try {
            // The store is kept, so its old data stays until the new data replaces record 1.
            RecordStore recordstore = RecordStore.openRecordStore(s, true);
            try {
                // A new store has no records and takes addRecord, which makes the data record 1;
                // an existing store has its record 1 replaced by setRecord.
                if (recordstore.getNumRecords() == 0) {
                    recordstore.addRecord(data, 0, data.length);
                } else {
                    recordstore.setRecord(1, data, 0, data.length);
                }
            } finally {
                recordstore.closeRecordStore();
            }
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    public static byte[] readRecordStore(String s) {
        byte[] record;
        try {
            RecordStore recordstore = RecordStore.openRecordStore(s, false);
            try {
                // Only record 1 is read, matching the single record writeRecordStore keeps.
                record = recordstore.getRecord(1);
            } finally {
                recordstore.closeRecordStore();
            }
            return record;
        } catch (Exception exception) {
            // A missing store, missing record or other failure all give null.
            return null;
        }
    }

}
