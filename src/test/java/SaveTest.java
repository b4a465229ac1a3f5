import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The pause menu and saving, continuing from a saved slot and the music, plus the rules of the
 * slot lists. The record store is shared by the whole run, so tests that need a
 * known store empty it first.
 */
public class SaveTest extends GameTest {
    /** GameCanvas modes (its private constants). */
    static final int TITLE = 1, SLOTS = 2, HELP = 3, NOTICE = 4;

    @Test
    public void pauseMenuSavesToBothSlotsAndEachRowEndsWhereMeant() {
        wipeSaves();
        newGame();
        talkToTom();
        openPause();
        saveTo(0, false);
        saveTo(1, false);
        // Slot 1 now holds a game: saving there again asks first.
        saveTo(1, true);
        assertEquals(2, GameCanvas.saveCount);
        // Row 1: the help list, and back to the pause menu.
        press(DOWN);
        press(FIRE);
        assertEquals(56, GameScreen.state);
        assertEquals(HELP, canvasField("mode"));
        press(SOFT_RIGHT);
        assertEquals(33, GameScreen.state);
        // Row 3: resume.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor("play after resume", () -> GameScreen.state == 1);
        // The last row asks; no keeps the game, yes clears the progress and shows the title.
        openPause();
        press(UP);
        press(FIRE);
        assertEquals(35, GameScreen.state);
        press(FIRE);
        assertEquals(33, GameScreen.state);
        assertEquals(1, GameScreen.getQuestCounter(0));
        press(FIRE);
        press(UP);
        press(FIRE);
        assertEquals(TITLE, canvasField("mode"));
        assertNull(GameScreen.player);
        assertNull(GameScreen.objects);
        assertEquals(0, GameScreen.getQuestCounter(0));
        assertEquals(0, GameScreen.getBitFlag(1));
    }

    @Test
    public void continueRestoresTheSavedGameAndPlayGoesOn() {
        newGame();
        talkToTom();
        // Travel to Riverside (stage 1) with the scroll and walk towards the ferryman.
        press('7');
        press(UP);
        press(FIRE);
        waitFor("Riverside's prompt", () -> GameScreen.stage == 1 && GameScreen.state == 64);
        press(SOFT_RIGHT);
        walkUntil(UP, "near the ferryman", () -> GameScreen.player.y <= 305);
        frames(30);
        Player p = GameScreen.player;
        synchronized (canvas) {
            // Nothing on this path equips or changes a trigger (menu tab 1 is MenuTest's path, and no
            // interpreter runs triggerData), so both are changed here to be worth restoring.
            for (int i = 0; i < p.itemCount(); i++) {
                if (p.inventory[i * 2] == 11) p.equip(i, 4);
            }
            GameScreen.triggerData[1] = 2;
        }
        int x = p.x, y = p.y, gold = p.gold, objects = GameScreen.objects.length;
        int active = GameScreen.activeCount;
        byte[] inventory = p.inventory.clone(), equipment = p.equipment.clone();
        short[] quantities = p.quantities.clone();
        assertEquals(12, equipment[0]);
        openPause();
        // The counters stand still outside play, so these are the values saved.
        int[] cooldowns = ((int[]) screenField("skillCooldowns")).clone();
        assertTrue(cooldowns[0] > 40);
        saveTo(0, GameCanvas.saveCount > 0);
        // Another game in between: stage 0 with fresh progress, then quit.
        newGame();
        quitToTitle();
        continueSlot();
        press(FIRE);
        assertEquals(1, GameScreen.state);
        p = GameScreen.player;
        assertEquals(1, GameScreen.stage);
        assertEquals(x, p.x);
        assertEquals(y, p.y);
        assertEquals(objects, GameScreen.objects.length);
        assertEquals(active, GameScreen.activeCount);
        assertEquals(gold, p.gold);
        assertArrayEquals(inventory, p.inventory);
        assertArrayEquals(quantities, p.quantities);
        assertArrayEquals(equipment, p.equipment);
        assertEquals(1, GameScreen.getQuestCounter(0));
        assertEquals(1, GameScreen.getBitFlag(1));
        assertEquals(2, GameScreen.triggerData[1]);
        int[] restored = (int[]) screenField("skillCooldowns");
        for (int i = 0; i < 3; i++) {
            assertTrue(Arrays.toString(restored), restored[i] >= cooldowns[i] && restored[i] < cooldowns[i] + 30);
        }
        // Play goes on: the ferryman's talk takes the player back to Oakvale's start tile, which
        // needs the restored preview flag and saved stage.
        press(FIRE);
        pressUntil(FIRE, "back in Oakvale", () -> GameScreen.stage == 0 && GameScreen.state == 1);
        assertEquals(gold, GameScreen.player.gold);
    }

    @Test
    public void stageLoadPlaysMusicAndThePauseRowTogglesIt() {
        newGame();
        // The stage load started the stage's MIDI file.
        assertNotNull(canvasField("music"));
        boolean on = (Boolean) canvasField("soundOn");
        openPause();
        press(DOWN);
        press(DOWN);
        for (int i = 0; i < 2; i++) {
            press(FIRE);
            on = !on;
            assertEquals(on, canvasField("soundOn"));
            assertEquals(NOTICE, canvasField("mode"));
            assertSame(Ui.strings[on ? 14 : 15], canvasField("notice"));
            if (!on) assertNull(canvasField("music"));
            press(FIRE);
            assertEquals(33, GameScreen.state);
        }
        press(SOFT_RIGHT);
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void bossBeatenAfterContinueResumesItsScript() {
        newGame();
        toField();
        openPause();
        saveTo(0, GameCanvas.saveCount > 0);
        // Another game in between leaves the stage script elsewhere.
        newGame();
        quitToTitle();
        continueSlot();
        press(FIRE);
        assertEquals(2, GameScreen.stage);
        Creature boss = GameScreen.boss;
        FieldTest.lastBlow(boss, () -> 0, true);
        waitFor("the script after the boss", () -> GameScreen.state == 41);
        press(FIRE);
        assertEquals(3, GameScreen.getQuestCounter(0));
        assertEquals(1, GameScreen.getQuestCounter(1));
        press(FIRE);
        waitFor("Oakvale", () -> GameScreen.stage == 0);
    }

    @Test
    public void withoutSavesContinueRefusesAndOnlySlotZeroIsOffered() {
        quitToTitle();
        wipeSaves();
        continueSlot();
        assertEquals(NOTICE, canvasField("mode"));
        assertSame(Ui.strings[18], canvasField("notice"));
        press(FIRE);
        assertEquals(TITLE, canvasField("mode"));
        assertFalse(canvas.screen.loadSaveSlot(0));
        press(UP);
        newGame();
        openPause();
        press(FIRE);
        press(DOWN);
        assertEquals(0, screenField("optionCursor"));
        press(FIRE);
        assertEquals(38, GameScreen.state);
        assertEquals(1, GameCanvas.saveCount);
        press(FIRE);
        byte[] saved = record(2);
        // Overwriting asks; no (preselected) goes back to the list and keeps the slot as it was.
        press(FIRE);
        press(FIRE);
        assertEquals(40, GameScreen.state);
        press(FIRE);
        assertEquals(39, GameScreen.state);
        assertArrayEquals(saved, record(2));
        press(SOFT_RIGHT);
        assertEquals(33, GameScreen.state);
        quitToTitle();
        // One save: the title's slot list stays on slot 0, and slot 1 can't be loaded.
        continueSlot();
        assertEquals(SLOTS, canvasField("mode"));
        press(DOWN);
        assertEquals(0, canvasField("slotCursor"));
        assertFalse(canvas.screen.loadSaveSlot(1));
        press(SOFT_RIGHT);
        press(UP);
        assertEquals(TITLE, canvasField("mode"));
        assertEquals(0, canvasField("titleCursor"));
    }

    /** Talks to Old Tom, answering yes, until play: quest 0 is 1, flag 1 is set, gold 100 more. */
    private static void talkToTom() {
        int gold = GameScreen.player.gold;
        walkUntil(UP, "beside Old Tom", () -> GameScreen.player.y <= 162);
        press(FIRE);
        for (int i = 0; i < 20 && GameScreen.state != 1; i++) {
            press(GameScreen.state == 64 ? SOFT_LEFT : FIRE);
        }
        assertEquals(1, GameScreen.getQuestCounter(0));
        assertEquals(1, GameScreen.getBitFlag(1));
        assertEquals(gold + 100, GameScreen.player.gold);
    }

    private static void openPause() {
        press(SOFT_LEFT);
        assertEquals(33, GameScreen.state);
    }

    /**
     * From the pause menu (cursor on row 0): saves to slot, answering yes when asked, and checks
     * the result box and that the slot's progress record holds the current skill counters.
     */
    private static void saveTo(int slot, boolean asks) {
        press(FIRE);
        assertEquals(39, GameScreen.state);
        if (slot == 1) press(DOWN);
        press(FIRE);
        if (asks) {
            assertEquals(40, GameScreen.state);
            press(UP);
            press(FIRE);
        }
        assertEquals(38, GameScreen.state);
        assertSame(Ui.strings[24], canvas.screen.notice);
        byte[] progress = record(2 + slot * 4);
        int[] cooldowns = (int[]) screenField("skillCooldowns");
        for (int i = 0; i < 3; i++) {
            assertEquals(cooldowns[i], ByteUtil.getShort(progress, 11 + i * 2));
        }
        press(FIRE);
        assertEquals(33, GameScreen.state);
    }

    /** From the title: Continue, which shows the slot list (or the no-save notice). */
    private static void continueSlot() {
        if ((Integer) canvasField("titleCursor") == 0) press(DOWN);
        press(FIRE);
    }

    private static byte[] record(int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore("vgm", true);
            byte[] r = rs.getRecord(id);
            rs.closeRecordStore();
            return r;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Empties the shared store, as on a fresh device, and lets the canvas read it again. */
    private static void wipeSaves() {
        try {
            synchronized (canvas) {
                RecordStore.openRecordStore("vgm", true).closeRecordStore();
                RecordStore.deleteRecordStore("vgm");
                Method m = GameCanvas.class.getDeclaredMethod("readSlotHeaders");
                m.setAccessible(true);
                m.invoke(null);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        assertEquals(0, GameCanvas.saveCount);
    }

}
