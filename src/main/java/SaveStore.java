import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * One record store at a time, on javax.microedition.rms. open creates the store when it is
 * missing, readList gives its records in order as strings, add appends one, and clear deletes a
 * whole store. Errors leave unchanged through the canvas's rethrow, and declare no checked
 * exception.
 */
public class SaveStore {

    private RecordStore store;

    public void open(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Throwable t) {
            throw PuzzleCanvas.rethrow(t);
        }
    }

    /**
     * Records are only ever added to a store, and a store is only ever deleted whole, so its
     * record ids run from 1 up without gaps.
     */
    public Vector readList() {
        try {
            Vector list = new Vector();
            for (int id = 1; id < store.getNextRecordID(); id++) {
                list.addElement(new String(store.getRecord(id)));
            }
            return list;
        } catch (Throwable t) {
            throw PuzzleCanvas.rethrow(t);
        }
    }

    public void add(String value) {
        try {
            byte[] data = value.getBytes();
            store.addRecord(data, 0, data.length);
        } catch (Throwable t) {
            throw PuzzleCanvas.rethrow(t);
        }
    }

    public void close() {
        try {
            store.closeRecordStore();
            store = null;
        } catch (Throwable t) {
            throw PuzzleCanvas.rethrow(t);
        }
    }

    public static void clear(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Throwable t) {
            throw PuzzleCanvas.rethrow(t);
        }
    }
}
