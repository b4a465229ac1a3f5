/*
 * The device side of the game. It owns the frame thread, turns device key codes into GameScreen's
 * key codes and runs what GameScreen leaves to it: the title screen with new game and continue,
 * stage loads (command 3), the help lists (command 32 and state 56), the pause rows that resume
 * (34), toggle the music (63) and quit (36), and the shortage box's yes (71). Each frame updates
 * GameScreen and paints it into a 208 x 208 offscreen image; GameScreen redraws only what changed,
 * so the image is never cleared between frames. It also keeps the save slot headers of the "vgm"
 * record store, labels the soft keys, draws a short wipe and plays the stage music.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Who takes keys and frames: GameScreen in PLAY, the canvas in the other modes.
     */
    private static final int PLAY = 0;
    private static final int TITLE = 1;
    private static final int SLOTS = 2;
    private static final int HELP = 3;
    private static final int NOTICE = 4;
    private static final byte[] SPACE = {0, 32};

    public static GameCanvas instance;
    /**
     * Frame counter. It restarts at 0 on entering states 79 and 80; GameScreen sets it to 1000 or
     * 1008 itself for its timed dialogs and effects, and to 180 when back skips to the fade of
     * state 80.
     */
    public static int timer;
    /**
     * Request run at the start of the next frame: 3 loads the stage in GameScreen.stage, 32 opens
     * the help list of menu tab 5.
     */
    public static int command;
    /**
     * Selected help topic, 0 to 8.
     */
    public static int helpCursor;
    /**
     * Save slots present, 0 to 2. saveSlot appends a slot's four records only after the slots
     * before it, so slots 0 to saveCount - 1 hold a game.
     */
    public static int saveCount;
    /**
     * Music of the loaded stage, set by loadLevelData.
     */
    public static String musicFile;
    /**
     * Header record of each slot as saveSlot writes it (level byte, name length, name bytes); null
     * for an empty slot.
     */
    private static byte[][] slotHeaders = new byte[2][];
    /**
     * Frames left and total frames of the wipe started by setTransition.
     */
    private static int transitionLeft;
    private static int transitionLength;
    private static boolean soundOn = true;

    public GameScreen screen;
    volatile boolean running = true;
    private Image buffer;
    private Graphics offG;
    private int mode = TITLE;
    private int titleCursor;
    private int slotCursor;
    /**
     * The help list was opened from menu tab 5 (command 32) rather than from the pause menu (56).
     */
    private boolean helpFromMenu;
    /**
     * Wrapped text of the open help topic, null while the list shows.
     */
    private byte[][] helpLines;
    /**
     * Text of the message box, and the GameScreen state it returns to, -1 for the title.
     */
    private byte[] notice;
    private int noticeReturn;
    /**
     * A stage's resources are held, so the next load releases them first.
     */
    private boolean loaded;
    /**
     * The next command 3 starts a new game: loadResources resets the skill counters and stage.
     */
    private boolean newGame;
    private int lastState = -1;
    private Player music;

    public GameCanvas() {
        instance = this;
        screen = new GameScreen();
        buffer = Image.createImage(208, 208);
        offG = buffer.getGraphics();
        readSlotHeaders();
    }

    public static boolean isSelectKey(int key) {
        return key == 4 || key == 9;
    }

    public static boolean isBackKey(int key) {
        return key == 10;
    }

    /**
     * Reads the header record (1 + slot * 4) of every slot whose four records exist.
     */
    private static void readSlotHeaders() {
        slotHeaders = new byte[2][];
        saveCount = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore("vgm", true);
            for (int i = 0; i < 2 && rs.getNumRecords() >= (i + 1) * 4; i++) {
                slotHeaders[i] = rs.getRecord(1 + i * 4);
                saveCount++;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // An unreadable store shows every slot empty.
        }
    }

    /**
     * Called by saveSlot with the header it writes, so the slot lists show it without reading the
     * store again.
     */
    public static void saveSlotInfo(int level, byte[] name, int slot) {
        byte[] header = new byte[2 + name.length];
        header[0] = (byte) level;
        header[1] = (byte) name.length;
        System.arraycopy(name, 0, header, 2, name.length);
        slotHeaders[slot] = header;
        if (slot >= saveCount) saveCount = slot + 1;
    }

    /**
     * Two slot rows in a panel, the one at cursor highlighted: "Slot n" over the saved level
     * (shown plus one, like the status page) and stage name, or the empty label.
     */
    public static void drawSaveSlots(Graphics g, int cursor) {
        g.setClip(0, 0, 208, 208);
        Ui.drawPanel(g, 24, 60, 160, 88, 5787514);
        for (int i = 0; i < 2; i++) {
            g.setClip(0, 0, 208, 208);
            Ui.drawRow(g, 34, 72 + i * 36, 140, 32, i == cursor ? 6502009 : 3942742);
            g.setClip(0, 0, 208, 208);
            byte[] number = TextUtil.numberText(i + 1);
            byte[] title = TextUtil.concat(Ui.strings[7], SPACE, 0, 2);
            TextUtil.drawText(g, TextUtil.concat(title, number, 0, number.length), 42, 74 + i * 36,
                    Ui.highlightFont);
            g.setColor(16777215);
            byte[] header = slotHeaders[i];
            if (header == null) {
                TextUtil.drawText(g, Ui.strings[3], 42, 89 + i * 36, null);
            } else {
                // "Lv n name": the level byte plus one, then the name that follows the length byte.
                byte[] level = TextUtil.concat(TextUtil.numberText(header[0] + 1), SPACE, 0, 2);
                byte[] label = TextUtil.concat(Ui.strings[17], SPACE, 0, 2);
                label = TextUtil.concat(TextUtil.concat(label, level, 0, level.length), header, 2,
                        header[1] & 0xFF);
                TextUtil.drawText(g, label, 42, 89 + i * 36, null);
            }
        }
    }

    /**
     * Labels the soft keys on pages: select on the left, back on the right.
     */
    public static void drawSoftKeys(Graphics g, boolean left, boolean right) {
        drawKeys(g, left ? Ui.strings[8] : null, right ? Ui.strings[9] : null);
    }

    /**
     * Labels the soft keys in play: the left opens the pause menu, the right the menu.
     */
    public static void drawGameKeys(Graphics g, boolean left, boolean right) {
        drawKeys(g, left ? Ui.strings[11] : null, right ? Ui.strings[10] : null);
    }

    /**
     * Labels the soft keys of boxes drawn over the scene; they select and go back as on pages.
     */
    public static void drawMenuKeys(Graphics g, boolean left, boolean right) {
        drawSoftKeys(g, left, right);
    }

    /**
     * Each label sits on a black box in its bottom corner, so drawing it again every frame
     * leaves it unchanged.
     */
    private static void drawKeys(Graphics g, byte[] left, byte[] right) {
        g.setClip(0, 0, 208, 208);
        if (left != null) drawKey(g, left, false);
        if (right != null) drawKey(g, right, true);
    }

    private static void drawKey(Graphics g, byte[] label, boolean right) {
        int w = TextUtil.textWidth(label, 0, label.length >> 1) + 6;
        int x = right ? 208 - w : 0;
        g.setColor(0);
        g.fillRect(x, 193, w, 15);
        g.setColor(16777215);
        TextUtil.drawText(g, label, x + 3, 194, null);
    }

    /**
     * Starts a wipe over the next n * 4 frames: black bands from the top and bottom edges that
     * open towards them. It is drawn on the screen only, over the offscreen image.
     */
    public static void setTransition(int n) {
        transitionLength = n * 4;
        transitionLeft = transitionLength;
    }

    /**
     * The frame thread: one frame about every 60 ms until the MIDlet is destroyed.
     */
    public void run() {
        while (running) {
            synchronized (this) {
                frame();
            }
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Runs a pending command, takes over the states GameScreen leaves to the canvas, then updates
     * and paints GameScreen, or paints the canvas's own mode.
     */
    private void frame() {
        if (command != 0) {
            int c = command;
            command = 0;
            if (c == 3) {
                loadStageData(newGame);
                newGame = false;
                screen.resetToMenu();
                Ui.dirty = true;
                playMusic();
            } else if (c == 32) {
                openHelp(true);
            }
        }
        if (mode == PLAY) takeOver();
        if (mode == PLAY) {
            screen.update();
            if (GameScreen.state != lastState) {
                lastState = GameScreen.state;
                // The waits of states 79 and 80 count from their entry.
                if (lastState == 79 || lastState == 80) timer = 0;
            }
            screen.paint(offG);
        } else {
            paintMode(offG);
        }
        if (transitionLeft > 0) transitionLeft--;
        timer++;
    }

    /**
     * States that handleKey sets but leaves to the canvas: 34 resumes play, 36 quits to the title
     * with the progress cleared, 56 opens the help list, 63 toggles the music, and 71 asks the
     * platform for gold, which the stand-in refuses.
     */
    private void takeOver() {
        switch (GameScreen.state) {
        case 34:
            GameScreen.state = 1;
            Ui.dirty = true;
            break;
        case 36:
            screen.clearProgress();
            loaded = false;
            stopMusic();
            titleCursor = 0;
            mode = TITLE;
            break;
        case 56:
            openHelp(false);
            break;
        case 63:
            soundOn = !soundOn;
            if (soundOn) {
                playMusic();
            } else {
                stopMusic();
            }
            showNotice(Ui.strings[soundOn ? 14 : 15], 33);
            break;
        case 71:
            if (XConnection.instance.buyGold()) {
                GameScreen.state = 44;
                Ui.dirty = true;
            } else {
                showNotice(Ui.strings[16], 44);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Loads the stage in GameScreen.stage in the order its loaders need, releasing the stage held
     * before. The script is not started here.
     */
    private void loadStageData(boolean fullInit) {
        if (loaded) screen.releaseResources();
        screen.loadResources(fullInit);
        screen.loadLevelData();
        screen.loadTileData();
        screen.loadGroupData();
        screen.startHud();
        screen.loadImages();
        GameScreen.requiredResources.loadAll();
        GameScreen.messages = new byte[7][];
        loaded = true;
    }

    /**
     * The title is shown only while no stage is held and the progress is fresh (at start, and
     * after quitting cleared it), so a new game only has to load stage 0.
     */
    private void startNewGame() {
        GameScreen.stage = 0;
        newGame = true;
        command = 3;
        mode = PLAY;
    }

    /**
     * Continues the game saved in slot: its progress record, then the stage it names, then its
     * objects and trigger states, and play resumes around the camera target.
     */
    private void restoreSlot(int slot) {
        if (!screen.loadSaveSlot(slot)) {
            showNotice(Ui.strings[18], -1);
            return;
        }
        loadStageData(false);
        GameScreen.loadObjects(slot);
        GameScreen.loadEventTable(slot);
        screen.centerCamera();
        GameScreen.state = 1;
        Ui.dirty = true;
        mode = PLAY;
        playMusic();
    }

    private void openHelp(boolean fromMenu) {
        helpFromMenu = fromMenu;
        helpCursor = 0;
        helpLines = null;
        mode = HELP;
        Ui.dirty = true;
    }

    /**
     * Back from the list: to menu tab 5 when it came from the menu, else to the pause menu.
     */
    private void closeHelp() {
        if (helpFromMenu) {
            screen.cursor = 5;
        } else {
            GameScreen.state = 33;
        }
        mode = PLAY;
        Ui.dirty = true;
    }

    private void showNotice(byte[] text, int returnState) {
        notice = text;
        noticeReturn = returnState;
        mode = NOTICE;
    }

    private void closeNotice() {
        notice = null;
        if (noticeReturn < 0) {
            mode = TITLE;
            return;
        }
        GameScreen.state = noticeReturn;
        mode = PLAY;
        Ui.dirty = true;
    }

    private void paintMode(Graphics g) {
        switch (mode) {
        case TITLE:
        case SLOTS:
            drawTitle(g);
            if (mode == SLOTS) {
                drawSaveSlots(g, slotCursor);
                drawMenuKeys(g, true, true);
            } else {
                drawMenuKeys(g, true, false);
            }
            break;
        case HELP: {
            boolean redraw = Ui.dirty;
            screen.drawHelpPage(g, true, helpFromMenu);
            if (redraw) {
                if (helpLines != null) drawHelpText(g);
                drawSoftKeys(g, true, true);
            }
            break;
        }
        case NOTICE:
            // Drawn over whatever the last frame left: the title or the game's box.
            g.setClip(0, 0, 208, 208);
            Ui.drawPanel(g, 21, 89, 165, 28, 3942742);
            g.setClip(0, 0, 208, 208);
            g.setColor(16777215);
            TextUtil.drawAligned(g, notice, 104, 98, null, 2);
            drawMenuKeys(g, true, false);
            break;
        default:
            break;
        }
    }

    private void drawTitle(Graphics g) {
        g.setClip(0, 0, 208, 208);
        Ui.clear(g, 0);
        g.setClip(0, 0, 208, 208);
        TextUtil.drawAligned(g, Ui.strings[52], 104, 52, Ui.highlightFont, 2);
        g.setClip(0, 0, 208, 208);
        Ui.drawInset(g, 64, 108 + titleCursor * 22, 80, 14);
        g.setClip(0, 0, 208, 208);
        g.setColor(16777215);
        for (int i = 0; i < 2; i++) {
            TextUtil.drawAligned(g, Ui.strings[1 + i], 104, 110 + i * 22, null, 2);
        }
    }

    /**
     * The open topic in a panel over the list: its title, then the rows of its text.
     */
    private void drawHelpText(Graphics g) {
        g.setClip(0, 0, 208, 208);
        Ui.drawPanel(g, 12, 34, 184, 156, 3942742);
        g.setClip(0, 0, 208, 208);
        TextUtil.drawAligned(g, Ui.strings[134 + helpCursor * 2], 104, 42, Ui.highlightFont, 2);
        g.setColor(16777215);
        for (int i = 0; i < helpLines.length; i++) {
            TextUtil.drawString(g, helpLines[i], 26, 60 + i * 13);
        }
    }

    /**
     * Keypad 1 to 9 give 0 to 8, the soft keys 9 and 10, '*' 11, '0' 12, '#' 13; other keys go
     * through their game action (up 1, left 3, fire 4, right 5, down 7). Keys without a meaning
     * give -1.
     */
    private int mapKey(int keyCode) {
        if (keyCode >= 49 && keyCode <= 57) return keyCode - 49;
        switch (keyCode) {
        case -6:
            return 9;
        case -7:
            return 10;
        case 42:
            return 11;
        case 48:
            return 12;
        case 35:
            return 13;
        default:
            break;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        switch (action) {
        case UP:
            return 1;
        case DOWN:
            return 7;
        case LEFT:
            return 3;
        case RIGHT:
            return 5;
        case FIRE:
            return 4;
        default:
            return -1;
        }
    }

    protected void keyPressed(int keyCode) {
        int key = mapKey(keyCode);
        if (key < 0) return;
        synchronized (this) {
            switch (mode) {
            case TITLE:
                if (key == 1 || key == 7) {
                    titleCursor = 1 - titleCursor;
                } else if (isSelectKey(key)) {
                    if (titleCursor == 0) {
                        startNewGame();
                    } else if (saveCount == 0) {
                        showNotice(Ui.strings[18], -1);
                    } else {
                        slotCursor = 0;
                        mode = SLOTS;
                    }
                }
                break;
            case SLOTS:
                if ((key == 1 || key == 7) && saveCount > 1) {
                    slotCursor = 1 - slotCursor;
                } else if (isBackKey(key)) {
                    mode = TITLE;
                } else if (isSelectKey(key)) {
                    restoreSlot(slotCursor);
                }
                break;
            case HELP:
                helpKey(key);
                break;
            case NOTICE:
                closeNotice();
                break;
            default:
                screen.handleKey(key);
                break;
            }
        }
    }

    /**
     * In play a released key stops the player.
     */
    protected void keyReleased(int keyCode) {
        synchronized (this) {
            if (mode == PLAY && GameScreen.state == 1) screen.handleKey(-1);
        }
    }

    /**
     * Keys 1 and 7 move over the nine topics and select opens one; with a topic open back or
     * select close it.
     */
    private void helpKey(int key) {
        if (helpLines != null) {
            if (isBackKey(key) || isSelectKey(key)) {
                helpLines = null;
                Ui.dirty = true;
            }
            return;
        }
        if (key == 1) {
            helpCursor = (helpCursor + 8) % 9;
            Ui.dirty = true;
        } else if (key == 7) {
            helpCursor = (helpCursor + 1) % 9;
            Ui.dirty = true;
        } else if (isSelectKey(key)) {
            helpLines = TextUtil.wrap(Ui.strings[135 + helpCursor * 2], 160);
            Ui.dirty = true;
        } else if (isBackKey(key)) {
            closeHelp();
        }
    }

    /**
     * Shows the offscreen image, with the wipe over it while one runs.
     */
    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (transitionLeft > 0) {
            int h = 104 * transitionLeft / transitionLength;
            g.setColor(0);
            g.fillRect(0, 0, 208, h);
            g.fillRect(0, 208 - h, 208, h);
        }
    }

    /**
     * Loops the stage's music when sound is on. The device may have no MIDI player, and then the
     * game stays silent.
     */
    private void playMusic() {
        stopMusic();
        if (!soundOn || musicFile == null) return;
        try {
            music = Manager.createPlayer(getClass().getResourceAsStream(musicFile), "audio/midi");
            music.setLoopCount(-1);
            music.start();
        } catch (Exception e) {
            music = null;
        }
    }

    private void stopMusic() {
        if (music != null) {
            music.close();
            music = null;
        }
    }
}
