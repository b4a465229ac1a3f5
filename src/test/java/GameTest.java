import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

import static org.junit.Assert.assertTrue;

/**
 * Starts GameMIDlet once per test run in MicroEmulator's headless device and drives it as a player
 * does: device key codes into GameCanvas.keyPressed, then waiting for the frame thread to act.
 */
public abstract class GameTest {
    /** Device key codes: keypad digits, soft keys, '*' and '#'. */
    static final int UP = '2', LEFT = '4', FIRE = '5', RIGHT = '6', DOWN = '8';
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = '*', HASH = '#';

    static GameCanvas canvas;

    @BeforeClass
    public static void startMidlet() {
        if (GameCanvas.instance == null) {
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "208", "208", "--rms",
                "memory", "--appclassloader", "system", "GameMIDlet"});
            waitFor("the MIDlet's canvas", () -> GameCanvas.instance != null);
        }
        canvas = GameCanvas.instance;
    }

    /** Waits up to ten seconds for cond, failing the test with what was awaited. */
    static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets n frames of the canvas run (every frame changes GameCanvas.timer). */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            int t = GameCanvas.timer;
            waitFor("a frame", () -> GameCanvas.timer != t);
        }
    }

    static void press(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        frames(2);
    }

    /** Holds a key down for n frames, as walking does. */
    static void hold(int code, int n) {
        canvas.keyPressed(code);
        frames(n);
        canvas.keyReleased(code);
        frames(1);
    }

    /** Presses code until cond holds (dialog pages, for example), at most 20 times. */
    static void pressUntil(int code, String what, BooleanSupplier cond) {
        for (int i = 0; i < 20 && !cond.getAsBoolean(); i++) {
            press(code);
        }
        assertTrue(what, cond.getAsBoolean());
    }

    /** Ends whatever game runs (the quit path of the pause menu's state 36) back at the title. */
    static void quitToTitle() {
        synchronized (canvas) {
            if (GameScreen.objects != null) {
                GameScreen.state = 36;
            }
        }
        frames(2);
    }

    /** From the title: a new game, its intro run through, in play on stage 0. */
    static void newGame() {
        quitToTitle();
        press(FIRE);
        waitFor("stage 0's script to show its intro", () -> GameScreen.state == 7);
        pressUntil(FIRE, "play after the intro", () -> GameScreen.state == 1);
    }

    /** Loads stage as opcode 18 does. */
    static void load(int stage) {
        synchronized (canvas) {
            GameScreen.stage = stage;
            GameCanvas.command = 3;
        }
    }

    /** Setup: the field loaded, its scenes pressed through into play. */
    static void toField() {
        load(2);
        for (int i = 0; i < 400 && !(GameScreen.boss != null && GameScreen.state == 1); i++) {
            int s = GameScreen.state, key = s == 80 || s == 82 ? SOFT_RIGHT : FIRE;
            if (s == 80 || s == 82 || s == 7 || s == 41 || s == 64) {
                canvas.keyPressed(key);
                canvas.keyReleased(key);
            }
            frames(1);
        }
        assertTrue("play on the field", GameScreen.boss != null && GameScreen.state == 1);
    }

    /** Walks in a direction until cond holds, at most 80 frames. */
    static void walkUntil(int code, String what, BooleanSupplier cond) {
        canvas.keyPressed(code);
        for (int i = 0; i < 80 && !cond.getAsBoolean(); i++) {
            frames(1);
        }
        canvas.keyReleased(code);
        frames(1);
        assertTrue(what, cond.getAsBoolean());
    }

    /** A private field of GameScreen's running instance (or a static one), read for checks. */
    static Object screenField(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas.screen);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A private field of the canvas, read for checks. */
    static Object canvasField(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The colour at x, y of the 208 x 208 image the canvas shows. */
    static int pixel(int x, int y) {
        try {
            Field f = GameCanvas.class.getDeclaredField("buffer");
            f.setAccessible(true);
            int[] rgb = new int[1];
            ((Image) f.get(canvas)).getRGB(rgb, 0, 1, x, y, 1, 1);
            return rgb[0] & 0xFFFFFF;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Whether any pixel of the rectangle has the colour. */
    static boolean shows(int color, int x, int y, int w, int h) {
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if (pixel(i, j) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The two-byte text as a String. */
    static String text(byte[] t) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i + 1 < t.length; i += 2) {
            s.append((char) ((t[i] & 0xFF) << 8 | t[i + 1] & 0xFF));
        }
        return s.toString();
    }
}
