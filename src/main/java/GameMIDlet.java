/*
 * The program's start: creates the game canvas once, shows it full screen and starts its frame
 * thread. Nothing else starts the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    private GameCanvas canvas;

    /**
     * Called again after a pause; only the first call creates the canvas and its thread.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
            return;
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) canvas.running = false;
    }
}
