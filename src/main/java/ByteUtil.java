/*
 * Small static helpers for the data readers and the geometry checks: stream reads in the files'
 * byte order, seeking inside /maps.dat, big-endian words in byte arrays and a few integer tests.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ByteUtil {

    public static byte readByte(DataInputStream s) throws IOException {
        return s.readByte();
    }

    /**
     * An unsigned 16-bit count.
     */
    public static int readSize(DataInputStream s) throws IOException {
        return s.readUnsignedShort();
    }

    /**
     * A 32-bit byte length.
     */
    public static int readLength(DataInputStream s) throws IOException {
        return s.readInt();
    }

    /**
     * Reads the map count and the header lengths, skips the headers of the maps before id and
     * returns the total length of the headers after id, so that once map id's header is read,
     * skipping the result lands on the section table.
     */
    public static int seekMap(DataInputStream s, int id) throws IOException {
        int count = s.readUnsignedByte();
        int before = 0;
        int after = 0;
        for (int i = 0; i < count; i++) {
            int length = s.readUnsignedShort();
            if (i < id) {
                before += length;
            } else if (i > id) {
                after += length;
            }
        }
        s.skipBytes(before);
        return after;
    }

    /**
     * Reads the section count and lengths, then skips the sections before index.
     */
    public static void skipSection(DataInputStream s, int index) throws IOException {
        int count = s.readUnsignedByte();
        int before = 0;
        for (int i = 0; i < count; i++) {
            int length = s.readUnsignedShort();
            if (i < index) {
                before += length;
            }
        }
        s.skipBytes(before);
    }

    /**
     * Big-endian unsigned 16 bits at pos.
     */
    public static int getShort(byte[] b, int pos) {
        return (b[pos] & 0xFF) << 8 | b[pos + 1] & 0xFF;
    }

    /**
     * Big-endian signed 16 bits at pos.
     */
    public static int readWord(byte[] b, int pos) {
        return (short) getShort(b, pos);
    }

    /**
     * Division rounded up, e.g. 171 / 16 gives 11.
     */
    public static int divide(int a, int b) {
        return (a + b - 1) / b;
    }

    public static int clamp(int v, int lo, int hi) {
        if (v < lo) {
            return lo;
        }
        return v > hi ? hi : v;
    }

    /**
     * Decimal digits of v; 0 has one.
     */
    public static int digitCount(int v) {
        int n = 1;
        while (v >= 10) {
            v /= 10;
            n++;
        }
        return n;
    }

    public static int distanceSq(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    /**
     * True when x is in [startX, startX + spanX) and y in [startY, startY + spanY).
     */
    public static boolean inView(int x, int y, int startX, int startY, int spanX, int spanY) {
        return x >= startX && x < startX + spanX && y >= startY && y < startY + spanY;
    }

    /**
     * True when the rectangles a and b, corners inclusive, share a point.
     */
    public static boolean overlaps(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        return ax1 <= bx2 && bx1 <= ax2 && ay1 <= by2 && by1 <= ay2;
    }
}
