/*
 * Drives the running game through its second stage: walking from the town past the guard, the
 * scripted scenes and what they change, creatures and the boss fought by key presses, and the
 * script's return to town. All tests share the one static game, so each begins with newGame and
 * most reach play on the field through toField. Writes that set up positions or stats are made
 * while holding the canvas lock, as lastBlow also does around its presses. The helpers find
 * creatures by spawn index, place the player beside a target and press attack until a blow lands,
 * returning how much a chosen value changed.
 */
import java.util.function.IntSupplier;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The East Field (stage 2), its scenes, fights and boss, and stage changes. */
public class FieldTest extends GameTest {
    /**
     * Colours compare with pixel's result, which masks off the alpha byte, so they are 24-bit
     * values.
     */
    static final int HUD = 0x303848, BAR = 0xDA2A16, BAR_BACK = 0x444342;
    /** Colours of the player's and the wolf's sprites and of the field's tileset. */
    static final int PLAYER = 0x3060E0, WOLF = 0x907060, FIELD = 0x58A048;

    @Test
    public void guardSendsThePlayerToTheFieldAndScrolledViewsAreDrawn() {
        newGame();
        Player p = GameScreen.player;
        // The sprite check reads 4 px above the player's position, converted to screen space by
        // subtracting the camera.
        walkUntil(LEFT, "at Oakvale's west wall", () -> p.x <= 22);
        frames(2);
        assertEquals(PLAYER, pixel(p.x - TileMap.cameraX, p.y - 4 - TileMap.cameraY));
        walkUntil(RIGHT, "beside the guard", () -> p.x >= 196);
        press(FIRE);
        // The first FIRE beside the guard opens his dialog in state 41; the second ends it and the
        // script loads stage 2.
        assertEquals(41, GameScreen.state);
        assertTrue(text(canvas.screen.lines[0]).startsWith("Guard:"));
        press(FIRE);
        waitFor("the field's first scene", () -> GameScreen.stage == 2 && GameScreen.state == 41);
        assertEquals("East Field", text(GameScreen.texts[0]));
        assertEquals(Boolean.FALSE, screenField("townMode"));
        assertEquals(48, GameScreen.player.x);
        assertEquals(32, GameScreen.player.y);
        // The camera is on the first wolf: the wolf and the field's own tiles are drawn.
        GameObject wolf = GameScreen.cameraTarget;
        assertEquals(WOLF, pixel(wolf.x - TileMap.cameraX, wolf.y - 4 - TileMap.cameraY));
        // The tile 40 px left of the wolf must show the field's own tileset, not the town's.
        assertEquals(FIELD, pixel(wolf.x - 40 - TileMap.cameraX, wolf.y - 4 - TileMap.cameraY));
    }

    @Test
    public void fieldScenesRunOneAfterAnother() {
        newGame();
        Player p = GameScreen.player;
        load(2);
        waitFor("the first dialog", () -> GameScreen.state == 41);
        // 25 0, then 7 4 and 8 2: the stage name centred, the camera on the first wolf.
        assertTrue(queued("East Field"));
        GameObject wolf = GameScreen.cameraTarget;
        assertEquals(2, wolf.spawn);
        // The camera centres its target: 104 is half the 208 px screen width, 85 the vertical
        // offset, and up to 8 px of combined drift is allowed.
        assertTrue(Math.abs(TileMap.cameraX + 104 - wolf.x) + Math.abs(TileMap.cameraY + 85 - wolf.y) <= 8);
        assertTrue(text(canvas.screen.lines[0]).startsWith("Wolves"));
        press(FIRE);
        // 7 0, then 50 0: the scripted attack in scripted play (state 2).
        waitFor("the scripted attack", () -> GameScreen.state == 2 && p.state == 2);
        assertSame(p, GameScreen.cameraTarget);
        // 51 2: fading text; back skips to the fade.
        waitFor("the fading text", () -> GameScreen.state == 80);
        assertTrue(text(canvas.screen.lines[0]).startsWith("Long ago"));
        // SOFT_RIGHT skips the fading text straight to its fade.
        press(SOFT_RIGHT);
        // 38 1 80 64: effect frame 1 at world point (80, 64), kept as a screen position.
        waitFor("the effect", () -> GameScreen.state == 65);
        assertEquals(1, canvas.screen.dialogType);
        // The effect's screen position sits in the screen's cursor and listSize fields, so world x
        // 80 with cameraX 16 would read 64.
        assertEquals(80 - TileMap.cameraX, canvas.screen.cursor);
        assertEquals(64 - TileMap.cameraY, canvas.screen.listSize);
        // 37 -20, then 36 3 1: the view shakes under a notice.
        waitFor("the notice", () -> GameScreen.state == 64);
        // A negative viewState marks the shake; it is back to 0 by the route map.
        assertTrue(TileMap.viewState < 0);
        pressUntil(FIRE, "the notice closed", () -> GameScreen.state != 64);
        // 29 1, 49, 8 2: a skill effect at the player; scripted play lasts while it shows.
        waitFor("the skill effect", () -> GameScreen.state == 2 && Skills.isActive());
        // 48 1, 46 100, 47 0, then 52 and 8 82: the route map.
        waitFor("the route map", () -> GameScreen.state == 82);
        assertEquals(0, TileMap.viewState);
        // Level 1 from 100 experience: max HP 100 + 20 = 120, attack 10 + 2 = 12, the experience
        // counter reset to 0 and 200 needed next.
        assertEquals(1, p.stat(0)); // 100 experience: level 1, HP +20, attack +2, next at 200
        assertEquals(0, p.stat(6));
        assertEquals(120, p.stat(9));
        assertEquals(12, p.stat(2));
        assertEquals(200, p.stat(10));
        assertEquals(100, p.morale);
        assertEquals(0, p.rank);
        int gold = p.gold;
        press(SOFT_RIGHT);
        // 25 5, 33, 8 78: morale full, the promotion waits in 79, then shows its dialog.
        waitFor("the promotion", () -> GameScreen.state == 79);
        assertTrue(queued("An ogre blocks the way!"));
        assertTrue((Byte) screenField("messageTimer") < 0);
        waitFor("the promotion dialog", () -> GameScreen.state == 7);
        assertEquals(1, p.rank);
        assertEquals(0, p.morale);
        // The promotion pays 1000 gold, raises rank from 0 to 1 and empties morale.
        assertEquals(gold + 1000, p.gold);
        assertTrue(text(canvas.screen.lines[0]).startsWith("Promoted to Private!"));
        press(FIRE);
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void attackKillsACreatureThatComesAtThePlayer() {
        newGame();
        toField();
        Player p = GameScreen.player;
        Creature slime = creature(0);
        // Moving the slime inside the lock keeps the frame thread from drawing or moving it
        // halfway through.
        synchronized (canvas) { // setup: by the start, away from the other creatures
            slime.x = 64;
            slime.y = 48;
        }
        beside(slime, 40); // within its sight (48 px), out of its reach (20 px)
        // The slime has seen the player once the gap drops from 40 below 36.
        waitFor("the slime coming", () -> slime.x - p.x < 36);
        int hp = p.stat(1);
        waitFor("the slime's hit", () -> p.stat(1) < hp);
        // 8 attack less half of 4 defence is a 6 HP hit.
        assertEquals(hp - 6, p.stat(1)); // attack 8 less half the defence 4
        assertEquals(-11, lastBlow(slime, () -> slime.stat(1), false)); // 12 less half of 2
        assertEquals(30, lastBlow(slime, () -> p.gold, true));
        assertEquals(18, p.stat(6)); // 20 experience at level 1 counts 20 * 10 / 11
        assertEquals(181, p.expRemainder);
        assertTrue(queued("Got 30 G"));
        assertEquals(1, GameScreen.state); // only the boss resumes the script
        // A slain creature goes to state 5 and leaves the active range; up to 200 frames are then
        // allowed for it to come back.
        waitFor("the slime to leave", () -> slime.state == 5 && !active(slime));
        for (int i = 0; i < 200 && slime.state == 5; i++) {
            frames(1);
        }
        assertTrue("respawned", active(slime));
        // A respawn restores its full 20 HP and returns it to its home near (128, 144).
        assertEquals(20, slime.stat(1)); // at home again
        assertTrue(Math.abs(slime.x - 128) + Math.abs(slime.y - 144) <= 2);
    }

    @Test
    public void actionKeysUseTheStockItems() { // keys 1, 3 and 9
        newGame();
        Player p = GameScreen.player;
        // Key 9 does nothing in a town, so both fire bombs are still held.
        press('9');
        assertEquals("no fire bomb in a town", 2, p.itemStock(3));
        toField();
        press('1');
        assertEquals(110, p.stat(7)); // 100 + 40, capped at 100 + 10 * level
        assertEquals(1, p.itemStock(1));
        synchronized (canvas) {
            p.setStat(1, 40);
        }
        press('3');
        // A potion heals 50: 40 becomes 90, and the next one would reach 140 but stops at max HP
        // 120.
        assertEquals(90, p.stat(1));
        press('3');
        assertEquals(120, p.stat(1)); // capped at max HP
        press('3');
        assertEquals(0, p.itemStock(0));
        synchronized (canvas) {
            p.setStat(1, 40);
        }
        press('3');
        // With no potions left the key is ignored and HP stays 40.
        assertEquals("none left", 40, p.stat(1));
        Creature boss = GameScreen.boss;
        // Fire bombs need the player 20 px from the boss; its 100 HP less two bombs of 40 leaves
        // 20, the third press finding none.
        beside(boss, 20);
        frames(2);
        press('9');
        assertEquals(1, p.itemStock(3));
        press('9');
        press('9');
        assertEquals(0, p.itemStock(3));
        assertEquals("two fire bombs of 40", 20, boss.stat(1));
    }

    @Test
    public void skillsFireOnlyOnceRecharged() { // '0', '*', '#'
        newGame();
        // The array is the screen's own, so writes to it here change the game's cooldowns.
        int[] counters = (int[]) screenField("skillCooldowns");
        synchronized (canvas) {
            counters[0] = 1000;
        }
        press('0');
        assertTrue("no skill in a town", counters[0] > 900);
        toField();
        Player p = GameScreen.player;
        Creature boss = GameScreen.boss;
        beside(boss, 20);
        int[] keys = {'0', '*', '#'};
        int hp = 100;
        for (int s = 0; s < 3; s++) {
            // Boss HP goes 100, 80, 50, 10 as the three skills deal 20, 30 and 40.
            int skill = s, before = hp, left = hp - 20 - 10 * s; // powers 20, 30, 40
            synchronized (canvas) {
                // Three short of its cooldown, the first press is refused and the boss keeps its
                // HP.
                counters[s] = Skills.cooldown(s) - 3;
            }
            press(keys[s]);
            assertEquals("recharging", hp, boss.stat(1));
            // Each earlier cast cost 10 energy, so energy is 100 - 10 * s before skill s.
            assertEquals(100, p.stat(7) + 10 * s);
            waitFor("recharged", () -> counters[skill] >= Skills.cooldown(skill));
            frames(1);
            // A recharged icon is uncovered, showing the HUD colour at x 72 + 23 * s; after the
            // cast it is covered in the skill's colour.
            assertEquals("icon uncovered", HUD, pixel(72 + s * 23, 190));
            int energy = p.stat(7);
            pressUntil(keys[s], "the cast", () -> boss.stat(1) < before);
            assertEquals(left, boss.stat(1));
            assertEquals(energy - 10, p.stat(7));
            // Casting resets the counter, so it is small again.
            assertTrue(counters[s] < 6);
            assertTrue(Skills.isActive());
            assertEquals("icon covered", new int[] {0xFF6030, 0x60C0FF, 0xFFFF40}[s], pixel(72 + s * 23, 190));
            hp = left;
        }
    }

    @Test
    public void slainCreaturesGiveTheirStageEvents() {
        newGame();
        toField();
        Player p = GameScreen.player;
        synchronized (canvas) {
            p.setStat(1, 50);
            p.setStat(7, 50);
        }
        // The first creature's event heals 30 (50 to 80); the second's gives 25 energy (50 to 75).
        assertEquals("heals 30", 30, lastBlow(creature(1), () -> p.stat(1), true));
        assertEquals("25 energy", 25, lastBlow(creature(2), () -> p.stat(7), true));
        Creature charm = creature(4);
        // Its 20 base HP plus a tenth for level 1 makes 22.
        assertEquals("level 1: a tenth more HP", 22, charm.stat(9));
        assertEquals(1, lastBlow(charm, () -> p.itemStock(12), true));
        assertTrue(queued("Waiver Charm, now 1"));
    }

    @Test
    public void beatenBossResumesTheScriptBackToTown() {
        newGame();
        toField();
        Player p = GameScreen.player;
        Creature boss = GameScreen.boss;
        assertEquals(100, boss.stat(9));
        beside(boss, 20);
        frames(2);
        assertEquals(BAR, pixel(190, 163));
        assertEquals(-10, lastBlow(boss, () -> boss.stat(1), false)); // 12 less half of 4
        frames(2);
        // The boss bar starts at x 44 and is 147 px wide: 147 * 90 / 100 = 132 filled px end at x
        // 175, and x 176 shows the background.
        assertEquals(BAR, pixel(175, 163)); // 147 * 90 / 100 px from x 44
        assertEquals(BAR_BACK, pixel(176, 163));
        // The supplier is unused here; only the kill matters.
        lastBlow(boss, () -> 0, true);
        waitFor("the script after the boss", () -> GameScreen.state == 41);
        assertEquals("The ogre is beaten!", text(canvas.screen.lines[0]));
        // 150 experience counts 150 * 10 / 11 = 136 at level 1.
        assertEquals(136, p.stat(6)); // 150 * 10 / 11
        press(FIRE);
        assertEquals(41, GameScreen.state);
        assertEquals(3, GameScreen.getQuestCounter(0));
        assertEquals(1, GameScreen.getQuestCounter(1));
        assertTrue(text(canvas.screen.lines[0]).startsWith("Time to tell"));
        press(FIRE);
        waitFor("the town's intro", () -> GameScreen.stage == 0 && GameScreen.state == 7);
        // Returning to the town clears the boss, and the rank won on the field is kept.
        assertEquals(null, GameScreen.boss);
        assertEquals(160, p.x);
        assertEquals(1, p.rank);
    }

    /**
     * Scans the whole objects array, not just the active part, so a slain creature is still found;
     * null slots fail instanceof. Throws AssertionError when no creature has that spawn index.
     */
    private static Creature creature(int spawn) {
        for (GameObject o : GameScreen.objects) {
            if (o instanceof Creature && o.spawn == spawn) {
                return (Creature) o;
            }
        }
        throw new AssertionError("no creature of spawn " + spawn);
    }

    /**
     * Compares by identity within the first activeCount slots, where the active objects are kept.
     */
    private static boolean active(GameObject o) {
        for (int i = 0; i < GameScreen.activeCount; i++) {
            if (GameScreen.objects[i] == o) {
                return true;
            }
        }
        return false;
    }

    /** Setup: the player dx px left of o, facing it. */
    static void beside(GameObject o, int dx) {
        synchronized (canvas) {
            GameScreen.player.x = o.x - dx;
            GameScreen.player.y = o.y;
            GameScreen.player.direction = 2;
        }
    }

    /** Key 5 until a blow lands on c (kill: from beside c until it dies); v's change by that blow. */
    static int lastBlow(Creature c, IntSupplier v, boolean kill) {
        if (kill) {
            beside(c, 12);
        }
        // Each try reads v and HP, presses attack and checks HP within one hold of the lock, so
        // the change belongs to that press; if no blow lands, a frame runs before the next of up
        // to 300 tries.
        for (int i = 0; i < 300; i++) {
            synchronized (canvas) {
                int before = v.getAsInt(), hp = c.stat(1);
                canvas.keyPressed(FIRE);
                canvas.keyReleased(FIRE);
                // A kill waits for HP 0; otherwise any drop in HP counts as the blow.
                if (kill ? c.stat(1) == 0 : c.stat(1) < hp) {
                    return v.getAsInt() - before;
                }
            }
            frames(1);
        }
        throw new AssertionError("no blow landed");
    }

    /**
     * Matches a substring of any queued message, skipping empty slots.
     */
    private static boolean queued(String part) {
        for (byte[] m : GameScreen.messages) {
            if (m != null && text(m).contains(part)) {
                return true;
            }
        }
        return false;
    }
}
