/*
 * Floating numbers over the map: each one is drawn 16 times, one pixel higher each time, and then
 * no more. TileMap merges them into its depth-ordered drawing.
 */
import javax.microedition.lcdui.Graphics;

public final class EntryList {

    /**
     * Live numbers by ascending depth; null before the first add.
     */
    public static EntryList[] entries;

    private final int x;
    private final int y;
    private final int value;
    private final boolean bordered;
    private int rise;

    private EntryList(int x, int y, int value, boolean bordered) {
        this.x = x;
        this.y = y;
        this.value = value;
        this.bordered = bordered;
    }

    /**
     * Adds value at world point x, y (the large digits when bordered) and drops the finished
     * numbers.
     */
    public static void add(int x, int y, int value, boolean bordered) {
        EntryList entry = new EntryList(x, y, value, bordered);
        int live = 0;
        for (int i = 0; entries != null && i < entries.length; i++) {
            if (entries[i].rise < 16) {
                live++;
            }
        }
        EntryList[] list = new EntryList[live + 1];
        int n = 0;
        for (int i = 0; entries != null && i < entries.length; i++) {
            if (entries[i].rise < 16) {
                if (entry != null && entries[i].y > y) {
                    list[n++] = entry;
                    entry = null;
                }
                list[n++] = entries[i];
            }
        }
        if (entry != null) {
            list[n] = entry;
        }
        entries = list;
    }

    public int getDepth() {
        return y;
    }

    public void draw(Graphics g, int camX, int camY) {
        if (rise < 16) {
            GameScreen.drawCounter(g, -value, x - camX, y - camY - rise, bordered);
            rise++;
        }
    }
}
