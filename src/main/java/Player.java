/*
 * The player: walking, attack, talk, the stock actions, skills, experience and rank, and what it
 * carries (gold, inventory, equipment). Stats by index: 0 level, 1 HP, 2 attack, 3 defence,
 * 6 experience, 7 energy, 8 requirement waiver, 9 max HP, 10 experience for the next level.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Player extends GameObject {
    /**
     * Ticks that an attack (state 2), a hurt (4) or a cast (18) lasts.
     */
    private static final int ACTION_TICKS = 6;
    /**
     * Per /g.dat item: its type (the item category) and the value of its first stat triple.
     */
    private static byte[] itemTypes;
    private static int[] itemValues;

    public int gold;
    /**
     * Pairs of (item id, category), sorted by category; quantities runs parallel.
     */
    public byte[] inventory = new byte[0];
    public short[] quantities = new short[0];
    /**
     * Five slots holding the item id plus one, 0 when empty.
     */
    public byte[] equipment = new byte[5];
    public int rank;
    public int morale;
    /**
     * Experience below one point, in thousandths.
     */
    public int expRemainder;
    /**
     * Skill mastery, 0 to 100.
     */
    public int[] skillLevels = new int[3];
    /**
     * Per skill: base power, power training (0 to 100), base range, range training (0 to 100).
     */
    public int[][] skillStats = {{20, 0, 40, 0}, {30, 0, 56, 0}, {40, 0, 72, 0}};
    /**
     * Opcode 39: a nonzero moveMode walks the player to pathX, pathY.
     */
    public int moveMode;
    public int pathX;
    public int pathY;
    /**
     * Direction held by the keys, -1 none.
     */
    private int walkDir = -1;

    /**
     * A fresh player gets the starting stats, gold and items; a loaded one gets them from load.
     */
    public Player(boolean fresh) {
        resource = 48;
        if (fresh) {
            stats[1] = 100;
            stats[2] = 10;
            stats[3] = 4;
            stats[7] = 100;
            stats[9] = 100;
            stats[10] = 100;
            gold = 200;
            addItem(0, 3);
            addItem(1, 2);
            addItem(2, 1);
            addItem(3, 2);
        }
    }

    public int getType() {
        return 1;
    }

    /**
     * Reads the item types and first triple values from /g.dat once.
     */
    private static void loadItems() {
        if (itemTypes != null) {
            return;
        }
        try {
            DataInputStream dis = new DataInputStream(Player.class.getResourceAsStream("/g.dat"));
            int total = dis.readByte() & 0xFF;
            itemTypes = new byte[total];
            itemValues = new int[total];
            for (int i = 0; i < total; i++) {
                int triples = dis.readByte();
                int pairs = dis.readByte();
                itemTypes[i] = dis.readByte();
                for (int j = 0; j < triples; j++) {
                    dis.readByte();
                    int value = dis.readUnsignedShort();
                    if (j == 0) {
                        itemValues[i] = value;
                    }
                }
                dis.skip(pairs * 2);
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The item's type, which is its inventory category: 0 usable, 1 and 2 actions and travel,
     * 3 quest items, 4 to 8 the equipment slots.
     */
    public int category(int id) {
        loadItems();
        return itemTypes[id];
    }

    public int itemCount() {
        return quantities.length;
    }

    private int find(int id) {
        for (int i = 0; i < quantities.length; i++) {
            if ((inventory[i * 2] & 0xFF) == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Quantity held of stock item k (0 healing, 1 energy, 2 travel, 3 fire bomb).
     */
    public int itemStock(int k) {
        int pos = find(k);
        return pos < 0 ? 0 : quantities[pos];
    }

    /**
     * Adds n of item id and returns the quantity now held. A new item goes at the end of its
     * category's run, so positions before it keep their items.
     */
    public int addItem(int id, int n) {
        int pos = find(id);
        if (pos < 0) {
            int c = category(id);
            pos = 0;
            while (pos < quantities.length && inventory[pos * 2 + 1] <= c) {
                pos++;
            }
            byte[] items = new byte[inventory.length + 2];
            short[] counts = new short[quantities.length + 1];
            System.arraycopy(inventory, 0, items, 0, pos * 2);
            System.arraycopy(inventory, pos * 2, items, pos * 2 + 2, inventory.length - pos * 2);
            System.arraycopy(quantities, 0, counts, 0, pos);
            System.arraycopy(quantities, pos, counts, pos + 1, quantities.length - pos);
            items[pos * 2] = (byte) id;
            items[pos * 2 + 1] = (byte) c;
            inventory = items;
            quantities = counts;
        }
        quantities[pos] += n;
        return quantities[pos];
    }

    public void removeItem(int id, int n) {
        int pos = find(id);
        if (pos >= 0) {
            consume(pos, n);
        }
    }

    /**
     * Takes n from inventory position pos; the entry goes when none are left.
     */
    public void consume(int pos, int n) {
        quantities[pos] -= n;
        if (quantities[pos] > 0) {
            return;
        }
        byte[] items = new byte[inventory.length - 2];
        short[] counts = new short[quantities.length - 1];
        System.arraycopy(inventory, 0, items, 0, pos * 2);
        System.arraycopy(inventory, pos * 2 + 2, items, pos * 2, items.length - pos * 2);
        System.arraycopy(quantities, 0, counts, 0, pos);
        System.arraycopy(quantities, pos + 1, counts, pos, counts.length - pos);
        inventory = items;
        quantities = counts;
    }

    /**
     * Moves one of the item at inventory position pos into equipment slot slot - 4 (slot 4 to 8).
     * The slot must be empty; GameScreen unequips first.
     */
    public void equip(int pos, int slot) {
        equipment[slot - 4] = (byte) ((inventory[pos * 2] & 0xFF) + 1);
        consume(pos, 1);
    }

    /**
     * Puts the item of equipment slot 0 to 4 back into the inventory.
     */
    public void unequip(int slot) {
        int id = (equipment[slot] & 0xFF) - 1;
        if (id >= 0) {
            equipment[slot] = 0;
            addItem(id, 1);
        }
    }

    /**
     * Uses one of stock item k, when held: 0 heals and 1 restores energy by the item's value,
     * 2 travels to the preview stage, 3 hits every creature within 48 px with the item's value.
     */
    public void useAction(int k) {
        if (itemStock(k) == 0) {
            return;
        }
        removeItem(k, 1);
        loadItems();
        int value = itemValues[k];
        if (k == 0) {
            heal(value);
            showHeal(value);
        } else if (k == 1) {
            restoreEnergy(value);
            showRestore(value);
        } else if (k == 2) {
            GameScreen.enterPreview();
        } else {
            Creature.hitAround(x, y, 48, value, 1);
        }
    }

    /**
     * Swings (state 2) at the creatures within 16 px of the point 12 px in front, for attack
     * (stat 2) less half their defence.
     */
    public void attack() {
        state = 2;
        phase = 0;
        frameId = actionFrame();
        Creature.hitAround(x + DX[direction] * 12, y + DY[direction] * 12, 16, stats[2], 0);
    }

    /**
     * Runs the script from the target of the first active object that has one and stands within
     * 24 px on the facing side.
     */
    public void talk() {
        for (int i = 0; i < GameScreen.activeCount; i++) {
            GameObject o = GameScreen.objects[i];
            if (o != null && o != this && o.target >= 0
                    && ByteUtil.distanceSq(x, y, o.x, o.y) <= 24 * 24
                    && (o.x - x) * DX[direction] + (o.y - y) * DY[direction] >= 0) {
                stop();
                GameScreen.scriptPos = o.target;
                GameScreen.state = 0;
                return;
            }
        }
    }

    /**
     * 0 left, 1 down, 2 right, 3 up, -1 stop. Walking waits while an attack, hurt or cast lasts.
     */
    public void setDirection(int d) {
        walkDir = d;
    }

    public void stop() {
        super.stop();
        walkDir = -1;
        moveMode = 0;
        state = 0;
        phase = 0;
        frameId = ROW[direction] * 13;
    }

    /**
     * Attack frames 53 and 55, cast frames 52 and 54 (the tall ones), by facing.
     */
    private int actionFrame() {
        return 52 + (state == 18 ? 0 : 1) + (direction >= 2 ? 2 : 0);
    }

    /**
     * Ends timed actions, walks (the path of opcode 39 first, else the held direction, 3 px a
     * tick) and, in scripted play, hands back to the script once the player is idle. Walking runs
     * here rather than in advance because in towns GameScreen only calls think.
     */
    protected void onTick(int tick) {
        if ((state == 2 || state == 4 || state == 18) && ++phase >= ACTION_TICKS) {
            state = 0;
            phase = 0;
            frameId = ROW[direction] * 13;
        }
        int d = -1;
        if (moveMode != 0) {
            if (x != pathX) {
                d = x < pathX ? 2 : 0;
                setPosX(x + Math.max(-3, Math.min(3, pathX - x)));
            } else if (y != pathY) {
                d = y < pathY ? 1 : 3;
                y += Math.max(-3, Math.min(3, pathY - y));
            } else {
                moveMode = 0;
            }
        } else if (walkDir >= 0 && (state == 0 || state == 1)) {
            d = walkDir;
            step(DX[d] * 3, DY[d] * 3);
        }
        if (d >= 0) {
            state = 1;
            direction = d;
            animFrame = (animFrame + 1) % 3;
            frameId = ROW[d] * 13 + animFrame;
        } else if (state == 1) {
            state = 0;
            animFrame = 0;
            frameId = ROW[direction] * 13;
        }
        if (GameScreen.state == 2 && state == 0 && moveMode == 0 && !Skills.isActive()) {
            GameScreen.state = 0;
        }
    }

    /**
     * Loses hit HP (not below 0), shows the number and flinches (state 4).
     */
    protected void onHit(int hit) {
        stats[1] = Math.max(0, stats[1] - hit);
        EntryList.add(x, y - 24, hit, false);
        state = 4;
        phase = 0;
    }

    public int skillPower(int i) {
        return skillStats[i][0] + skillStats[i][1] / 5;
    }

    public int skillRange(int i) {
        return skillStats[i][2] + skillStats[i][3] / 4;
    }

    /**
     * After a cast of skill i: the casting pose (state 18), skill i's effect frame, 10 energy,
     * and practice for the skill's mastery, power and range.
     */
    public void useSkill(int i) {
        state = 18;
        phase = 0;
        frameId = actionFrame();
        Skills.selectEffect(i);
        stats[7] = Math.max(0, stats[7] - 10);
        skillLevels[i] = Math.min(100, skillLevels[i] + 2);
        skillStats[i][1] = Math.min(100, skillStats[i][1] + 1);
        skillStats[i][3] = Math.min(100, skillStats[i][3] + 1);
    }

    /**
     * Adds n points scaled by 10 / (10 + level), keeping the fraction in expRemainder. Each time
     * experience reaches stat 10 the level rises: max HP and HP +20, attack +2, and the next
     * threshold is 100 * (level + 1).
     */
    public void addExperience(int n) {
        int total = stats[6] * 1000 + expRemainder + n * 10000 / (10 + stats[0]);
        stats[6] = total / 1000;
        expRemainder = total % 1000;
        while (stats[6] >= stats[10]) {
            stats[6] -= stats[10];
            stats[0]++;
            stats[9] += 20;
            stats[1] += 20;
            stats[2] += 2;
            stats[10] = 100 * (stats[0] + 1);
        }
    }

    /**
     * A promotion is due: morale full and rank below 5.
     */
    public boolean canLevelUp() {
        return morale >= 100 && rank < 5;
    }

    public void promote() {
        rank++;
        morale = 0;
    }

    public int maxEnergy() {
        return 100 + 10 * stats[0];
    }

    public void restoreEnergy(int v) {
        stats[7] = Math.min(maxEnergy(), stats[7] + v);
    }

    public void heal(int v) {
        stats[1] = Math.min(stats[9], stats[1] + v);
    }

    public void showHeal(int v) {
        EntryList.add(x, y - 24, v, true);
    }

    public void showRestore(int v) {
        EntryList.add(x, y - 24, v, true);
    }

    /**
     * Item stat ids address stat id / 2.
     */
    public int effectLevel(int id) {
        return stats[id / 2];
    }

    /**
     * Adds v to stat id / 2; HP stays within max HP.
     */
    public void addStat(int id, int v) {
        stats[id / 2] += v;
        stats[1] = Math.min(stats[1], stats[9]);
    }

    /**
     * Adds the swing in front while attacking and the skill effect while one is active.
     */
    public void paintIcon(Graphics g, int camX, int camY) {
        super.paintIcon(g, camX, camY);
        if (state == 2) {
            Images.drawEffect(g, 53, direction, GameCanvas.timer, x + DX[direction] * 12 - camX,
                    y + DY[direction] * 12 - camY, 0);
        }
        Skills.paint(g, camX, camY);
    }

    /**
     * The tag, the base record, then direction (1), gold (4), rank (1), morale (2),
     * expRemainder (2), equipment (5), skillLevels (3), skillStats (12), the item count (1) and
     * per item its id, category and quantity (1, 1, 2).
     */
    public int saveSize() {
        return 1 + super.saveSize() + 31 + 4 * quantities.length;
    }

    public int save(byte[] buf, int pos) {
        buf[pos++] = 1;
        pos = super.save(buf, pos);
        buf[pos++] = (byte) direction;
        pos = put(buf, pos, gold, 4);
        buf[pos++] = (byte) rank;
        pos = put(buf, pos, morale, 2);
        pos = put(buf, pos, expRemainder, 2);
        for (int i = 0; i < 5; i++) {
            buf[pos++] = equipment[i];
        }
        for (int i = 0; i < 3; i++) {
            buf[pos++] = (byte) skillLevels[i];
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                buf[pos++] = (byte) skillStats[i][j];
            }
        }
        buf[pos++] = (byte) quantities.length;
        for (int i = 0; i < quantities.length; i++) {
            buf[pos++] = inventory[i * 2];
            buf[pos++] = inventory[i * 2 + 1];
            pos = put(buf, pos, quantities[i], 2);
        }
        return pos;
    }

    /**
     * Reads what save wrote after the tag.
     */
    public int load(byte[] buf, int pos) {
        pos = super.load(buf, pos);
        direction = buf[pos++];
        gold = get(buf, pos, 4);
        rank = buf[pos + 4];
        morale = get(buf, pos + 5, 2);
        expRemainder = get(buf, pos + 7, 2);
        pos += 9;
        for (int i = 0; i < 5; i++) {
            equipment[i] = buf[pos++];
        }
        for (int i = 0; i < 3; i++) {
            skillLevels[i] = buf[pos++];
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                skillStats[i][j] = buf[pos++];
            }
        }
        int count = buf[pos++] & 0xFF;
        inventory = new byte[count * 2];
        quantities = new short[count];
        for (int i = 0; i < count; i++) {
            inventory[i * 2] = buf[pos++];
            inventory[i * 2 + 1] = buf[pos++];
            quantities[i] = (short) get(buf, pos, 2);
            pos += 2;
        }
        return pos;
    }
}
