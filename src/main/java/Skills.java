/*
 * The skill casts and the one visible skill effect: frame `effect` of sprite resource 89, shown
 * at a point for a number of ticks. GameScreen keeps the per-skill counters; a cast needs its
 * counter at 150 + 5 * power, the same figure cooldown gives drawHud.
 */
import javax.microedition.lcdui.Graphics;

public final class Skills {
    /**
     * Ticks an effect stays on the map.
     */
    private static final int EFFECT_TICKS = 30;
    /**
     * Selected effect frame, 0 to 2.
     */
    private static int effect;
    /**
     * Ticks left of the effect; 0 when none shows.
     */
    private static int effectTicks;
    private static int effectX;
    private static int effectY;

    /**
     * Fires when counter has reached 150 + 5 * power: hits every creature within range of x, y
     * with power (defence does not count) and shows the effect there. Returns whether it fired.
     */
    public static boolean cast(int counter, int power, int range, int x, int y) {
        if (counter < threshold(power)) {
            return false;
        }
        Creature.hitAround(x, y, range, power, 1);
        effectTicks = EFFECT_TICKS;
        effectX = x;
        effectY = y;
        return true;
    }

    /**
     * Counter value at which skill i can fire again.
     */
    public static int cooldown(int i) {
        return threshold(GameScreen.player.skillPower(i));
    }

    private static int threshold(int power) {
        return 150 + 5 * power;
    }

    public static void update() {
        if (effectTicks > 0) {
            effectTicks--;
        }
    }

    public static boolean isActive() {
        return effectTicks > 0;
    }

    public static void selectEffect(int frame) {
        effect = frame;
    }

    /**
     * Shows the selected effect at the player.
     */
    public static void startEffect() {
        effectTicks = EFFECT_TICKS;
        effectX = GameScreen.player.x;
        effectY = GameScreen.player.y;
    }

    public static void reset() {
        effect = 0;
        effectTicks = 0;
    }

    /**
     * Writes effect, effectTicks (1 byte each), x and y (2 bytes each, high byte first).
     */
    public static void save(int pos, byte[] buf) {
        buf[pos] = (byte) effect;
        buf[pos + 1] = (byte) effectTicks;
        buf[pos + 2] = (byte) (effectX >> 8);
        buf[pos + 3] = (byte) effectX;
        buf[pos + 4] = (byte) (effectY >> 8);
        buf[pos + 5] = (byte) effectY;
    }

    public static void load(int pos, byte[] buf) {
        effect = buf[pos];
        effectTicks = buf[pos + 1];
        effectX = ByteUtil.readWord(buf, pos + 2);
        effectY = ByteUtil.readWord(buf, pos + 4);
    }

    public static int saveSize() {
        return 6;
    }

    public static void paint(Graphics g, int camX, int camY) {
        if (effectTicks > 0) {
            Images.drawEffect(g, 89, effect, GameCanvas.timer, effectX - camX, effectY - camY, 0);
        }
    }
}
