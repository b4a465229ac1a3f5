/*
 * A fixed-size set of small non-negative ints, one bit each, with a cursor for walking the set
 * members in ascending order.
 */
public final class FlagSet {

    private final int[] bits;
    private final int size;
    /**
     * Last index returned by nextSet; -1 before the first.
     */
    private int cursor = -1;

    public FlagSet(int size) {
        this.size = size;
        bits = new int[(size + 31) >> 5];
    }

    public void add(int i) {
        bits[i >> 5] |= 1 << (i & 31);
    }

    public boolean contains(int i) {
        return (bits[i >> 5] & 1 << (i & 31)) != 0;
    }

    public void clear() {
        for (int i = 0; i < bits.length; i++) {
            bits[i] = 0;
        }
    }

    /**
     * Puts the cursor before index 0.
     */
    public void rewind() {
        cursor = -1;
    }

    /**
     * The next member after the cursor, or -1 when there is none.
     */
    public int nextSet() {
        while (cursor + 1 < size) {
            if (contains(++cursor)) {
                return cursor;
            }
        }
        return -1;
    }

    /**
     * Loads the sprite resource of every member not loaded yet into Images.sprites.
     */
    public void loadAll() {
        for (int i = 0; i < size; i++) {
            if (contains(i) && Images.sprites[i] == null) {
                Images.sprites[i] = Images.load(2, i);
            }
        }
    }
}
