/*
 * Loads the bundled PNG images ("/" + group + "_" + index + ".png") and draws parts of them. The
 * sprite resources (group 2) stay in a table by resource id until release.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Images {

    /**
     * Sprite resources by id, each a strip of square frames; filled by FlagSet.loadAll.
     */
    public static Image[] sprites = new Image[128];

    /**
     * Flip codes 0 to 3: none, mirror, vertical flip, rotated 180.
     */
    private static final int[] TRANSFORMS = {
        Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180
    };

    /**
     * Null, with the exception printed, when the image is missing.
     */
    public static Image load(int group, int index) {
        try {
            return Image.createImage("/" + group + "_" + index + ".png");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Draws the w x h part of img at sx, sy with its top-left at dx, dy. A null image draws
     * nothing.
     */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int flip, int dx,
            int dy) {
        if (img != null) {
            g.drawRegion(img, sx, sy, w, h, TRANSFORMS[flip], dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws frame (modulo the strip's frame count) of sprite resource with its bottom centre at
     * x, y. Draws nothing for a resource that is not loaded.
     */
    public static void drawEffect(Graphics g, int resource, int frame, int tick, int x, int y, int flip) {
        Image img;
        if (resource < 0 || (img = sprites[resource]) == null) {
            return;
        }
        int size = img.getHeight();
        drawRegion(g, img, frame % (img.getWidth() / size) * size, 0, size, size, flip, x - size / 2, y - size);
    }

    /**
     * Adds region r to required when visible holds any sprite id of that region: the ids after
     * regionEnds[r - 1] up to regionEnds[r].
     */
    public static void markRegions(FlagSet visible, byte[] regionEnds, FlagSet required) {
        int first = 0;
        for (int r = 0; r < regionEnds.length; r++) {
            int last = regionEnds[r] & 0xFF;
            for (int id = first; id <= last; id++) {
                if (visible.contains(id)) {
                    required.add(r);
                    break;
                }
            }
            first = last + 1;
        }
    }

    /**
     * Drops every loaded sprite resource.
     */
    public static void release() {
        sprites = new Image[128];
    }
}
