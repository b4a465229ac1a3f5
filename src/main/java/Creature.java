/*
 * Creatures, town people and the boss. Each is set up from its 28-byte block in
 * GameScreen.entryData, whose index it keeps in variant: [0] sprite resource, [1..2] max HP,
 * [3] attack, [4] defence, [5] speed px/tick, [6..7] experience, [8] reach px, [9] sight px/4,
 * [10] attack cooldown ticks, [11] radius px. States: 0 active, 2 attacking, 4 hurt, 6 dying,
 * 5 parked, 7 entering the active range, 20 a boss still to be set up.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Creature extends GameObject {
    /**
     * Ticks a dead creature with a spawn stays parked before it reappears at home.
     */
    private static final int RESPAWN_TICKS = 150;
    private static final Random random = new Random();
    /**
     * Where moveTo last put it; a respawn starts here.
     */
    private int homeX;
    private int homeY;
    /**
     * Ticks left before the next attack.
     */
    private int cooldown;
    /**
     * Direction of the current wander, -1 standing.
     */
    private int wanderDir = -1;

    /**
     * A parked creature (state 5) waits beyond GameScreen.activeCount for a spawn opcode.
     */
    public Creature(boolean parked) {
        if (parked) {
            state = 5;
        }
    }

    public int getType() {
        return 2;
    }

    private int block(int i) {
        return GameScreen.entryData[variant * 28 + i] & 0xFF;
    }

    public void moveTo(int x, int y) {
        super.moveTo(x, y);
        homeX = x;
        homeY = y;
    }

    /**
     * From configure: the block and level (stat 0) come from spawnTable bytes 1 and 2, the facing
     * from the frame's row.
     */
    protected void onEnter() {
        variant = GameScreen.spawnTable[spawn * 3 + 1];
        stats[0] = GameScreen.spawnTable[spawn * 3 + 2];
        direction = ROW[frameId / 13 % 4];
        setup();
        state = 0;
    }

    /**
     * Full health and stats from block variant, raised by the level in stat 0: HP and experience
     * by a tenth a level, attack by 1, defence by 1 every second level.
     */
    private void setup() {
        int level = stats[0];
        resource = GameScreen.entryData[variant * 28];
        stats[9] = (block(1) << 8 | block(2)) * (10 + level) / 10;
        stats[1] = stats[9];
        stats[2] = block(3) + level;
        stats[3] = block(4) + level / 2;
        stats[6] = (block(6) << 8 | block(7)) * (10 + level) / 10;
        size = block(11);
        phase = 0;
        cooldown = 0;
    }

    protected void onTick(int tick) {
        moveX = 0;
        moveY = 0;
        switch (state) {
        case 0:
            chase(tick);
            break;
        case 2:
        case 4:
            if (++phase >= 6) {
                state = 0;
                phase = 0;
            }
            break;
        case 5:
            if (spawn >= 0 && ++phase >= RESPAWN_TICKS) {
                moveTo(homeX, homeY);
                setup();
                state = 7;
            }
            break;
        case 6:
            if (++phase >= 8) {
                state = 5;
                phase = 0;
            }
            break;
        case 7:
            state = 0;
            break;
        case 20:
            setup();
            state = 7;
            break;
        default:
            break;
        }
    }

    /**
     * Faces the player within reach, walks at it within sight, and otherwise wanders, picking a
     * new direction (or a rest) every 24 ticks. Town people (attack, sight and speed all 0) stand.
     */
    private void chase(int tick) {
        if (cooldown > 0) {
            cooldown--;
        }
        int speed = block(5);
        if (speed == 0 && block(3) == 0 && block(9) == 0) {
            return;
        }
        int dx = GameScreen.player.x - x;
        int dy = GameScreen.player.y - y;
        int reach = block(8) + size;
        int sight = block(9) * 4;
        int d = -1;
        if (dx * dx + dy * dy <= reach * reach) {
            face(dx, dy);
        } else if (dx * dx + dy * dy <= sight * sight) {
            face(dx, dy);
            d = direction;
        } else {
            if (phase++ % 24 == 0) {
                wanderDir = random.nextInt(5) - 1;
            }
            d = wanderDir;
        }
        if (d >= 0) {
            direction = d;
            moveX = DX[d] * speed;
            moveY = DY[d] * speed;
            animFrame = tick / 2 % 3;
        } else {
            animFrame = 0;
        }
        frameId = ROW[direction] * 13 + animFrame;
    }

    private void face(int dx, int dy) {
        if (Math.abs(dx) > Math.abs(dy)) {
            direction = dx < 0 ? 0 : 2;
        } else {
            direction = dy < 0 ? 3 : 1;
        }
    }

    /**
     * Attacks when active, rested and the player is within reach (radius included).
     */
    public boolean checkTrigger() {
        if (state != 0 || cooldown > 0 || block(3) == 0) {
            return false;
        }
        int reach = block(8) + size;
        return ByteUtil.distanceSq(x, y, GameScreen.player.x, GameScreen.player.y) <= reach * reach;
    }

    /**
     * The act: hits the player for attack (stat 2) less half the player's defence.
     */
    public void onEvent(int event) {
        state = 2;
        phase = 0;
        cooldown = block(10);
        frameId = 53 + (direction >= 2 ? 2 : 0);
        GameScreen.player.hit(stats[2], 0);
    }

    /**
     * Loses hit HP and shows the number; at 0 it dies: experience to the player, the spawn's
     * event (spawnTable byte 0) when there is one, the death puff (state 6, then parked), and for
     * the boss the script resumes at its target.
     */
    protected void onHit(int hit) {
        stats[1] -= hit;
        EntryList.add(x, y - 24, hit, false);
        phase = 0;
        if (stats[1] > 0) {
            state = 4;
            return;
        }
        stats[1] = 0;
        state = 6;
        GameScreen.player.addExperience(stats[6]);
        if (spawn >= 0 && GameScreen.spawnTable[spawn * 3] >= 0) {
            GameScreen.runEvent(GameScreen.spawnTable[spawn * 3]);
        }
        if (this == GameScreen.boss) {
            GameScreen.scriptPos = target;
            GameScreen.state = 0;
        }
    }

    /**
     * Hits every active, living creature within range px (plus its radius) of x, y;
     * ignoreDefence as in passThrough (0 lets defence count).
     */
    public static void hitAround(int x, int y, int range, int value, int ignoreDefence) {
        for (int i = 0; i < GameScreen.activeCount; i++) {
            GameObject o = GameScreen.objects[i];
            if (o instanceof Creature && (o.state == 0 || o.state == 2 || o.state == 4)
                    && ByteUtil.distanceSq(x, y, o.x, o.y) <= (range + o.size) * (range + o.size)) {
                o.hit(value, ignoreDefence);
            }
        }
    }

    /**
     * The death puff instead of the body while dying, the hit spark over it while hurt.
     */
    public void paintIcon(Graphics g, int camX, int camY) {
        if (state == 6) {
            Images.drawEffect(g, 52, phase, GameCanvas.timer, x - camX, y - camY, 0);
            return;
        }
        super.paintIcon(g, camX, camY);
        if (state == 4) {
            Images.drawEffect(g, 51, phase, GameCanvas.timer, x - camX, y - 8 - camY, 0);
        }
    }

    /**
     * The tag, the base record, then home x and y (2 bytes each).
     */
    public int saveSize() {
        return 1 + super.saveSize() + 4;
    }

    public int save(byte[] buf, int pos) {
        buf[pos++] = 2;
        pos = super.save(buf, pos);
        pos = put(buf, pos, homeX, 2);
        return put(buf, pos, homeY, 2);
    }

    public int load(byte[] buf, int pos) {
        pos = super.load(buf, pos);
        homeX = get(buf, pos, 2);
        homeY = get(buf, pos + 2, 2);
        return pos + 4;
    }
}
