import javax.microedition.rms.RecordStore;

/**
 * The game's state, kept as one byte record in the record store named by MazeCanvas.storeName.
 * Bytes 0 to 5 hold the sound, talk and third option, the detail level, the unlocked levels and
 * the progress; byte 8 is the saved state (1 once progress is saved) and byte 9 the level
 * (MazeCanvas.saveProgress writes those two into values itself).
 */
public class GameStore {
    static final int valueCount = 10;
    static byte[] values = new byte[valueCount];
    static int level;
    static int savedState;
    static int progress;
    static int unlockedLevels;
    static boolean soundOn;
    static boolean talkOn;
    static boolean thirdOptionOn;
    static Resources resources = new Resources();
    static RecordStore store;

    static void open() {
        try {
            store = RecordStore.openRecordStore(MazeCanvas.storeName, true);
        } catch (Exception e) {}
    }

    static void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {}
        store = null;
    }

    /**
     * Reads the record back into the fields. Before the first save there is no record, and the
     * fields keep their values.
     */
    static void load() {
        try {
            byte[] record = store.getRecord(1);
            // A record longer than valueCount bytes is cut to its first 10; a shorter one leaves
            // the rest of values as it was.
            System.arraycopy(record, 0, values, 0, Math.min(record.length, valueCount));
        } catch (Exception e) {
            // Any failure ends here with every field unchanged: a missing record, or a store that
            // is not open.
            return;
        }
        soundOn = values[0] != 0;
        talkOn = values[1] != 0;
        thirdOptionOn = values[2] != 0;
        MazeCanvas.detailLevel = values[3];
        unlockedLevels = values[4];
        progress = values[5];
        // Bytes 6 and 7 are neither read nor written here.
        savedState = values[8];
        level = values[9];
    }

    static void save() {
        values[0] = (byte) (soundOn ? 1 : 0);
        values[1] = (byte) (talkOn ? 1 : 0);
        values[2] = (byte) (thirdOptionOn ? 1 : 0);
        values[3] = MazeCanvas.detailLevel;
        // The casts keep only the low byte, so 200 unlocked levels would be stored as -56.
        values[4] = (byte) unlockedLevels;
        values[5] = (byte) progress;
        values[8] = (byte) savedState;
        values[9] = (byte) level;
        try {
            // The first record added to a new store gets id 1, which is why later saves overwrite
            // record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(values, 0, valueCount);
            } else {
                store.setRecord(1, values, 0, valueCount);
            }
        } catch (Exception e) {}
    }
}
