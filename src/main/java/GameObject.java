/*
 * Base of everything GameScreen keeps in its objects array: position, state, a stat table, the
 * sprite frame, the per-tick think/advance steps and the save record. Subclasses fill in the
 * hooks: onTick and checkTrigger run from think, onEvent performs the act, passThrough and onHit
 * take damage, onEnter runs when configure sets the object up, setPosX takes the horizontal moves
 * of moveTo, step and scripted path walking.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameObject {
    /**
     * Step per direction: 0 left, 1 down, 2 right, 3 up.
     */
    protected static final int[] DX = {-1, 0, 1, 0};
    protected static final int[] DY = {0, 1, 0, -1};
    /**
     * Animation row of each direction: row 0 walks down, 1 left, 2 right, 3 up. The table is its
     * own inverse, so it also turns a row into a direction.
     */
    protected static final int[] ROW = {1, 0, 2, 3};

    /**
     * World position of the object's feet; sprites are drawn with their bottom centre here.
     */
    public int x;
    public int y;
    /**
     * 5 is parked (not drawn, dropped from the active range), 7 is entering the active range.
     */
    public int state;
    /**
     * Ticks spent in the current state, for the subclasses that time their states.
     */
    public int phase;
    /**
     * Script position that talking to the object runs; -1 none.
     */
    public int target = -1;
    public int variant;
    public int size;
    public int kind;
    public int frameId;
    public int animFrame;
    /**
     * Sprite resource id; -1 draws nothing.
     */
    public int resource = -1;
    /**
     * Index into GameScreen.spawnTable given by configure; -1 none.
     */
    public int spawn = -1;
    public int[] stats = new int[11];
    /**
     * Facing, 0 left, 1 down, 2 right, 3 up.
     */
    public int direction = 1;
    /**
     * Pixels per tick that advance(false) moves the object by.
     */
    protected int moveX;
    protected int moveY;

    /**
     * Save type tag: 1 Player, 2 Creature, 3 Prop.
     */
    public abstract int getType();

    public int depth() {
        return y;
    }

    public int stat(int i) {
        return stats[i];
    }

    public void setStat(int i, int v) {
        stats[i] = v;
    }

    public void moveTo(int x, int y) {
        setPosX(x);
        this.y = y;
    }

    /**
     * Takes spawn (index into GameScreen.spawnTable) and frame (first frame of its animation
     * row); the sprite resource is byte 0 of the spawn's block in GameScreen.entryData.
     */
    public void configure(int spawn, int frame) {
        this.spawn = spawn;
        frameId = frame;
        resource = GameScreen.entryData[GameScreen.spawnTable[spawn * 3 + 1] * 28];
        onEnter();
    }

    /**
     * One tick of the object's own logic; the result says whether it acts this tick.
     */
    public boolean think() {
        onTick(GameCanvas.timer);
        return checkTrigger();
    }

    /**
     * Performs the act (onEvent(0)) when act is set, otherwise moves by moveX, moveY.
     */
    public void advance(boolean act) {
        if (act) {
            onEvent(0);
        } else if (moveX != 0 || moveY != 0) {
            step(moveX, moveY);
        }
    }

    public void stop() {
        moveX = 0;
        moveY = 0;
        animFrame = 0;
    }

    /**
     * Moves by dx, dy unless the 12 x 6 box at the new feet touches a solid tile or leaves the
     * map. Returns whether it moved.
     */
    protected final boolean step(int dx, int dy) {
        int nx = x + dx;
        int ny = y + dy;
        if (TileMap.isAreaBlocked(nx - 6, ny - 6, nx + 5, ny - 1)) {
            return false;
        }
        if (dx != 0) {
            setPosX(nx);
        }
        y = ny;
        return true;
    }

    /**
     * Takes a hit of value; ignoreDefence is as passThrough reads it.
     */
    public final void hit(int value, int ignoreDefence) {
        onHit(passThrough(value, ignoreDefence));
    }

    /**
     * Turns an incoming hit into the damage taken: with ignoreDefence 0 (a plain attack) value
     * less half the defence (stat 3), at least 1; any other value passes unchanged.
     */
    protected int passThrough(int value, int ignoreDefence) {
        if (ignoreDefence != 0) {
            return value;
        }
        return Math.max(1, value - stats[3] / 2);
    }

    protected void onEnter() {
    }

    protected void onTick(int tick) {
    }

    public void onEvent(int event) {
    }

    protected void onHit(int hit) {
    }

    /**
     * True while the player (another object) stands within 11 + size px.
     */
    public boolean checkTrigger() {
        Player p = GameScreen.player;
        return p != null && p != this && ByteUtil.distanceSq(x, y, p.x, p.y) < (11 + size) * (11 + size);
    }

    public void setPosX(int x) {
        this.x = x;
    }

    /**
     * Bytes that save writes, without the type tag the subclass writes first.
     */
    public int saveSize() {
        return 63;
    }

    /**
     * Writes x, y (2 bytes each), state (1), phase (2), target (4), variant (1), size (2), kind
     * (2), frameId, resource, spawn (1 each) and the 11 stats (4 each), big-endian; returns the
     * next position.
     */
    public int save(byte[] buf, int pos) {
        pos = put(buf, pos, x, 2);
        pos = put(buf, pos, y, 2);
        pos = put(buf, pos, state, 1);
        pos = put(buf, pos, phase, 2);
        pos = put(buf, pos, target, 4);
        pos = put(buf, pos, variant, 1);
        pos = put(buf, pos, size, 2);
        pos = put(buf, pos, kind, 2);
        pos = put(buf, pos, frameId, 1);
        pos = put(buf, pos, resource, 1);
        pos = put(buf, pos, spawn, 1);
        for (int i = 0; i < stats.length; i++) {
            pos = put(buf, pos, stats[i], 4);
        }
        return pos;
    }

    /**
     * Reads what save wrote; returns the next position.
     */
    public int load(byte[] buf, int pos) {
        x = get(buf, pos, 2);
        y = get(buf, pos + 2, 2);
        state = buf[pos + 4];
        phase = get(buf, pos + 5, 2);
        target = get(buf, pos + 7, 4);
        variant = buf[pos + 11];
        size = get(buf, pos + 12, 2);
        kind = get(buf, pos + 14, 2);
        frameId = buf[pos + 16];
        resource = buf[pos + 17];
        spawn = buf[pos + 18];
        pos += 19;
        for (int i = 0; i < stats.length; i++) {
            stats[i] = get(buf, pos, 4);
            pos += 4;
        }
        return pos;
    }

    /**
     * Writes the low n bytes of v, high byte first; returns the next position.
     */
    protected static int put(byte[] buf, int pos, int v, int n) {
        for (int i = n - 1; i >= 0; i--) {
            buf[pos++] = (byte) (v >> i * 8);
        }
        return pos;
    }

    /**
     * Reads n bytes, high byte first, sign-extended from the first.
     */
    protected static int get(byte[] buf, int pos, int n) {
        int v = buf[pos];
        for (int i = 1; i < n; i++) {
            v = v << 8 | buf[pos + i] & 0xFF;
        }
        return v;
    }

    /**
     * Draws the current frame with its bottom centre at the feet, unless parked (state 5).
     */
    public void paintIcon(Graphics g, int camX, int camY) {
        if (state != 5) {
            Images.drawEffect(g, resource, frameId, GameCanvas.timer, x - camX, y - camY, 0);
        }
    }
}
