package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The high-score table, kept in a record store: one record a score (score, then name),
 * the best five kept.
 */
public class ScoreStore {

    static final int SIZE = 5;

    private final String name;
    /** After load(): the scores, names and record ids, best first. */
    int count;
    /**
     * The slot beyond SIZE holds a sixth entry until the worst is dropped.
     */
    int[] scores = new int[SIZE + 1];
    String[] names = new String[SIZE + 1];
    private int[] ids = new int[SIZE + 1];

    public ScoreStore(String name) {
        this.name = name;
    }

    public void load() throws RecordStoreException, IOException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            count = 0;
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            // Reads at most six records, in the store's enumeration order.
            while (records.hasNextElement() && count <= SIZE) {
                int id = records.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                insert(in.readInt(), in.readUTF(), id);
            }
            records.destroy();
        } finally {
            store.closeRecordStore();
        }
    }

    /** Puts an entry in its place: higher scores first, the older first among equal ones. */
    private void insert(int score, String entryName, int id) {
        int i = count++;
        // Among equal scores, the lower record id stays ahead. For example, [90, 70] plus 80 gives
        // [90, 80, 70].
        while (i > 0 && (scores[i - 1] < score || scores[i - 1] == score && ids[i - 1] > id)) {
            scores[i] = scores[i - 1];
            names[i] = names[i - 1];
            ids[i] = ids[i - 1];
            i--;
        }
        scores[i] = score;
        names[i] = entryName;
        ids[i] = id;
    }

    /** @return whether the score enters the table */
    public boolean save(int score) throws RecordStoreException, IOException {
        load();
        // A score equal to the fifth does not enter the table.
        return count < SIZE || score > scores[SIZE - 1];
    }

    /** Saves the score and the name; the table keeps its best five. */
    public void save(int score, String entryName) throws RecordStoreException, IOException {
        load();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(score);
        out.writeUTF(entryName);
        byte[] record = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // The new record's id takes part in the order, so it ranks after older equal scores.
            insert(score, entryName, store.addRecord(record, 0, record.length));
            if (count > SIZE) {
                // With six entries, the last one is deleted from the store; this can be the new
                // score itself.
                store.deleteRecord(ids[--count]);
            }
        } finally {
            store.closeRecordStore();
        }
    }
}
