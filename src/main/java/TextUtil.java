/*
 * Helpers for the game's two-byte text (one char per byte pair, high byte first; char 4 breaks a
 * line): building, measuring, wrapping and drawing it with the device fonts. A null font draws
 * in the default font and the colour already set; Ui.highlightFont and Ui.valueFont draw in their
 * own colours, and the colour set before is kept.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextUtil {

    private static final int HIGHLIGHT_COLOR = 0xFFE060;
    private static final int VALUE_COLOR = 0xA0E0FF;

    private static int charAt(byte[] t, int i) {
        return (t[i * 2] & 0xFF) << 8 | t[i * 2 + 1] & 0xFF;
    }

    /**
     * Chars start to end (exclusive) of t as a String.
     */
    private static String text(byte[] t, int start, int end) {
        char[] c = new char[end - start];
        for (int i = start; i < end; i++) {
            c[i - start] = (char) charAt(t, i);
        }
        return new String(c);
    }

    private static byte[] copy(byte[] t, int start, int end) {
        byte[] b = new byte[(end - start) * 2];
        System.arraycopy(t, start * 2, b, 0, b.length);
        return b;
    }

    public static byte[] numberText(int v) {
        String s = String.valueOf(v);
        byte[] b = new byte[s.length() * 2];
        for (int i = 0; i < s.length(); i++) {
            b[i * 2 + 1] = (byte) s.charAt(i);
        }
        return b;
    }

    /**
     * a followed by byteLen bytes of b from byte start.
     */
    public static byte[] concat(byte[] a, byte[] b, int start, int byteLen) {
        byte[] r = new byte[a.length + byteLen];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, start, r, a.length, byteLen);
        return r;
    }

    public static boolean startsWith(byte[] a, byte[] prefix) {
        if (a.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (a[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Index of the first char ch at or after char startChar, or -1.
     */
    public static int indexOf(byte[] text, int ch, int startChar) {
        for (int i = startChar; i < text.length / 2; i++) {
            if (charAt(text, i) == ch) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Width in the default font of chars startChar to endChar (exclusive).
     */
    public static int textWidth(byte[] text, int startChar, int endChar) {
        return Font.getDefaultFont().stringWidth(text(text, startChar, endChar));
    }

    /**
     * Lines of text no wider than pixelWidth in the default font.
     */
    public static byte[][] wrap(byte[] text, int pixelWidth) {
        return wrap(text, pixelWidth, Font.getDefaultFont());
    }

    /**
     * Breaks at every char 4, otherwise after the last space that still fits (the space is
     * dropped), or between chars when a word alone is too wide.
     */
    private static byte[][] wrap(byte[] text, int pixelWidth, Font font) {
        Vector lines = new Vector();
        int n = text.length / 2;
        int start = 0;
        while (start < n) {
            int end = start;
            int space = -1;
            int width = 0;
            while (end < n && charAt(text, end) != 4) {
                width += font.charWidth((char) charAt(text, end));
                if (width > pixelWidth && end > start) {
                    break;
                }
                if (charAt(text, end) == ' ') {
                    space = end;
                }
                end++;
            }
            int next = end;
            if (end < n && charAt(text, end) == 4) {
                next = end + 1;
            } else if (end < n && space > start) {
                end = space;
                next = space + 1;
            }
            lines.addElement(copy(text, start, end));
            start = next;
        }
        byte[][] result = new byte[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /**
     * The lines of a full-screen text, the same breaks as wrap.
     */
    public static byte[][] splitLines(byte[] text, int width) {
        return wrap(text, width);
    }

    /**
     * Draws s with its top at y, left at x or centred on x for an HCENTER anchor.
     */
    private static void draw(Graphics g, String s, int x, int y, Font font, int anchor) {
        int color = g.getColor();
        if (font == null) {
            g.setFont(Font.getDefaultFont());
        } else {
            g.setFont(font);
            g.setColor(font == Ui.highlightFont ? HIGHLIGHT_COLOR : VALUE_COLOR);
        }
        g.drawString(s, x, y, anchor | Graphics.TOP);
        g.setColor(color);
    }

    public static void drawText(Graphics g, byte[] t, int x, int y, Font font) {
        draw(g, text(t, 0, t.length / 2), x, y, font, Graphics.LEFT);
    }

    /**
     * Align 2 centres the text on x; any other value puts its left edge at x.
     */
    public static void drawAligned(Graphics g, byte[] t, int x, int y, Font font, int align) {
        draw(g, text(t, 0, t.length / 2), x, y, font, align == 2 ? Graphics.HCENTER : Graphics.LEFT);
    }

    public static void drawString(Graphics g, byte[] t, int x, int y) {
        drawText(g, t, x, y, null);
    }

    public static void drawCentered(Graphics g, byte[] t, int cx, int y) {
        drawAligned(g, t, cx, y, null, 2);
    }

    public static void drawRaw(Graphics g, byte[] t, int x, int y) {
        drawText(g, t, x, y, null);
    }

    public static void drawWithFont(Graphics g, byte[] t, int x, int y, Font font) {
        drawText(g, t, x, y, font);
    }

    /**
     * Draws chars startChar to endChar (exclusive) of t.
     */
    public static void drawRange(Graphics g, byte[] t, int x, int y, Font font, int startChar, int endChar) {
        draw(g, text(t, startChar, endChar), x, y, font, Graphics.LEFT);
    }

    /**
     * Wraps t to width and draws the lines lineHeight apart (centred on x for align 2); returns
     * the number of lines.
     */
    public static int drawWrapped(Graphics g, byte[] t, int x, int y, int width, int lineHeight, Font font,
            int align) {
        byte[][] lines = wrap(t, width, font == null ? Font.getDefaultFont() : font);
        for (int i = 0; i < lines.length; i++) {
            drawAligned(g, lines[i], x, y + i * lineHeight, font, align);
        }
        return lines.length;
    }

    /**
     * One line inside the w x h box at x, y (centred on x for align 2). Text that fits is drawn
     * still; wider text slides left one pixel per tick, pausing 10 ticks at each end, and is
     * clipped to the box. The clip found is restored.
     */
    public static void drawScrolling(Graphics g, byte[] t, int x, int y, int w, int h, Font font, int align,
            int tick) {
        String s = text(t, 0, t.length / 2);
        int over = (font == null ? Font.getDefaultFont() : font).stringWidth(s) - w;
        int left = align == 2 ? x - w / 2 : x;
        if (over <= 0) {
            draw(g, s, x, y, font, align == 2 ? Graphics.HCENTER : Graphics.LEFT);
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(left, y, w, h);
        int offset = ByteUtil.clamp(tick % (over + 20) - 10, 0, over);
        draw(g, s, left - offset, y, font, Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Wraps t to w and shows rows lines lineH apart (centred on x for align 2). With more lines
     * than rows the window moves down one line every 20 ticks and starts over.
     */
    public static void drawScrollingBox(Graphics g, byte[] t, int x, int y, int w, int lineH, int rows,
            Font font, int align, int tick) {
        byte[][] lines = wrap(t, w, font == null ? Font.getDefaultFont() : font);
        int first = lines.length > rows ? tick / 20 % (lines.length - rows + 1) : 0;
        for (int i = 0; i < rows && first + i < lines.length; i++) {
            drawAligned(g, lines[first + i], x, y + i * lineH, font, align);
        }
    }
}
