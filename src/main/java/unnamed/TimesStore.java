package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The play counter, kept in the first record of a record store.
 */
public class TimesStore {

    private final String name;
    private RecordStore store;
    private int times;

    public TimesStore(String name) {
        this.name = name;
    }

    public void open() throws RecordStoreException {
        store = RecordStore.openRecordStore(name, true);
    }

    /**
     * @return the plays left that were stored
     * @throws RecordStoreException when nothing was stored yet
     */
    public int readTimes() throws RecordStoreException, IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        times = in.readInt();
        return times;
    }

    /** Sets the plays left that flush() writes. */
    public void writeTimes(int times) {
        this.times = times;
    }

    public void flush() throws RecordStoreException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(times);
        byte[] record = bytes.toByteArray();
        if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, record.length);
        } else {
            store.setRecord(1, record, 0, record.length);
        }
    }

    public void close() throws RecordStoreException {
        store.closeRecordStore();
    }
}
