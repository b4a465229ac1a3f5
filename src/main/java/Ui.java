/*
 * Shared look of the 208 x 208 screen: the interface strings from /ui.dat, the two text styles,
 * the bar colours and the plain boxes, frames and bars that the pages are built from.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Ui {

    /**
     * Interface strings in two-byte text: u16 count, then per string a u16 length in chars and
     * the chars.
     */
    public static byte[][] strings;

    /**
     * Set when the current page must be drawn again; pages that draw once clear it.
     */
    public static boolean dirty = true;

    /**
     * Labels; TextUtil draws it in yellow.
     */
    public static Font highlightFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Numbers and values; TextUtil draws it in light cyan.
     */
    public static Font valueFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Bar fill colours for drawBar.
     */
    public static int hpBarStyle = 0xE03838;
    public static int expBarStyle = 0xE0C040;
    public static int percentBarStyle = 0x50C860;
    public static int energyBarStyle = 0x3890E8;

    private static final int LIGHT = 0xB0A8D8;
    private static final int DARK = 0x1E1432;
    private static final int BODY = 0x2C2046;
    private static final int BAR_HEIGHT = 6;

    static {
        try {
            DataInputStream dis = new DataInputStream(Ui.class.getResourceAsStream("/ui.dat"));
            strings = new byte[dis.readUnsignedShort()][];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = new byte[dis.readUnsignedShort() * 2];
                dis.readFully(strings[i]);
            }
            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void fillBox(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * Fills the whole screen, whatever the clip, and leaves the clip as it was.
     */
    public static void clear(Graphics g, int color) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(0, 0, 208, 208);
        fillBox(g, 0, 0, 208, 208, color);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * A box in color with a light outer and a dark inner border.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int color) {
        fillBox(g, x, y, w, h, color);
        g.setColor(LIGHT);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(DARK);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /**
     * A dark sunken box: text areas and the selection in option boxes.
     */
    public static void drawInset(Graphics g, int x, int y, int w, int h) {
        drawSlot(g, x, y, w, h, DARK);
    }

    /**
     * A list row in color with a dark bottom edge.
     */
    public static void drawRow(Graphics g, int x, int y, int w, int h, int color) {
        fillBox(g, x, y, w, h - 1, color);
        g.setColor(DARK);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }

    /**
     * A slot or category box in color with a light border.
     */
    public static void drawSlot(Graphics g, int x, int y, int w, int h, int color) {
        fillBox(g, x, y, w, h, color);
        g.setColor(LIGHT);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * The menu background: the page body and the strip the six tabs sit on.
     */
    public static void drawTabBar(Graphics g) {
        drawPanel(g, 4, 24, 200, 182, BODY);
        drawPanel(g, 16, 5, 178, 20, 0x3C2956);
    }

    /**
     * The raised tab, w wide, joined to the page body below it.
     */
    public static void drawTab(Graphics g, int x, int y, int w) {
        fillBox(g, x, y, w, 21, 0x584F7A);
        g.setColor(LIGHT);
        g.drawLine(x, y, x + w - 1, y);
        g.drawLine(x, y, x, y + 20);
        g.drawLine(x + w - 1, y, x + w - 1, y + 20);
    }

    /**
     * The background of the pages without tabs: the page body and a title strip.
     */
    public static void drawTitleBar(Graphics g) {
        drawPanel(g, 4, 24, 200, 182, BODY);
        drawPanel(g, 4, 3, 200, 22, 0x3C2956);
    }

    /**
     * The raised box behind a page title.
     */
    public static void drawTitleFrame(Graphics g, int x, int y) {
        drawPanel(g, x, y, 76, 18, 0x584F7A);
    }

    /**
     * A one-line label box, w wide.
     */
    public static void drawLabelFrame(Graphics g, int x, int y, int w) {
        drawPanel(g, x, y, w, 17, 0x584F7A);
    }

    /**
     * A track h high at x with a thumb placed by pos out of count positions; no thumb when count
     * is 0 or less.
     */
    public static void drawScrollBar(Graphics g, int x, int y, int h, int pos, int count) {
        fillBox(g, x, y, 5, h, DARK);
        if (count > 0) {
            pos = ByteUtil.clamp(pos, 0, count - 1);
            fillBox(g, x, count > 1 ? y + (h - 8) * pos / (count - 1) : y, 5, 8, LIGHT);
        }
    }

    /**
     * A bar w wide with its first fill pixels in the style colour.
     */
    public static void drawBar(Graphics g, int x, int y, int w, int fill, int style) {
        fillBox(g, x, y, w, BAR_HEIGHT, DARK);
        fillBox(g, x, y, Math.min(fill, w), BAR_HEIGHT, style);
    }

    /**
     * The outline just around a bar of width w at x, y.
     */
    public static void drawBarFrame(Graphics g, int x, int y, int w) {
        g.setColor(LIGHT);
        g.drawRect(x - 1, y - 1, w + 1, BAR_HEIGHT + 1);
    }

    /**
     * Three thin bars in one: a on top, b in the middle, c at the bottom.
     */
    public static void drawTripleBar(Graphics g, int x, int y, int w, int a, int b, int c) {
        fillBox(g, x, y, w, BAR_HEIGHT, DARK);
        fillBox(g, x, y, Math.min(a, w), 2, expBarStyle);
        fillBox(g, x, y + 2, Math.min(b, w), 2, hpBarStyle);
        fillBox(g, x, y + 4, Math.min(c, w), 2, energyBarStyle);
    }

    /**
     * A triangle with its base centred on x, y and its tip size px above (negative: below).
     */
    public static void drawArrow(Graphics g, int x, int y, int size) {
        int half = Math.abs(size);
        g.fillTriangle(x - half, y, x + half, y, x, y - size);
    }
}
