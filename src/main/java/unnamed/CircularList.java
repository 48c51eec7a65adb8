package unnamed;

/**
 * A fixed nine-entry list with a wrapping cursor; entries flagged with type bit 8 are skipped.
 */
public final class CircularList {
    int[] ids;
    byte[] types;
    // For pair entries: bits 16-23 reset value, bits 8-15 upper limit, bits 0-7 current value
    int[] packed;
    int count = 0;
    byte[] flags;
    int capacity;
    int cursor;

    /**
     * desiredCount is only stored; the arrays always have nine entries.
     */
    public CircularList(int desiredCount) {
        capacity = desiredCount;
        cursor = 0;
        ids = new int[3 * 3];
        types = new byte[3 * 3];
        packed = new int[3 * 3];
        flags = new byte[3 * 3];
        count = 0;
    }

    public final void markLastHidden() {
        flags[count - 1] = 1;
    }

    public final void addSimple(int id) {
        ids[count] = id;
        types[count] = 1;
        ++count;
    }

    public final void addPair(int id, byte limit, byte value) {
        ids[count] = id;
        types[count] = 2;
        // The reset value starts at zero, so stepping past the limit wraps to 0.
        packed[count] = 0 | (limit & 255) << 8 | value & 255;
        ++count;
    }

    public final void hideSecond() {
        types[1] = (byte) (types[1] | 8);
    }

    public final void stepPair() {
        byte type = types[cursor];
        if ((type & 2) != 0) {
            int current = packed[cursor] & 255;
            int resetValue = (packed[cursor] & 16711680) >> 16;
            resetValue &= 255;
            int limit = (packed[cursor] & 65280) >> 8;
            limit &= 255;
            // Counts up to the limit then restarts at the reset value, e.g. limit 3: 1,2,3,0.
            current = current < limit ? current + 1 : resetValue;
            packed[cursor] = 0 | (resetValue & 255) << 16 | (limit & 255) << 8 | current & 255;
        }
    }

    /**
     * If every entry is hidden, this and nextVisible loop forever.
     */
    public final void previousVisible() {
        --cursor;
        if (cursor < 0) {
            cursor = count - 1;
        }
        while ((types[cursor] & 8) != 0) {
            --cursor;
            if (cursor < 0) {
                cursor = count - 1;
            }
        }
    }

    public final void nextVisible() {
        ++cursor;
        if (cursor > count - 1) {
            cursor = 0;
        }
        while ((types[cursor] & 8) != 0) {
            ++cursor;
            if (cursor <= count - 1) continue;
            cursor = 0;
        }
    }
}
