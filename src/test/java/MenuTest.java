import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The six menu tabs (status, equipment, items, quests, world map, help). */
public class MenuTest extends GameTest {
    static final int ENERGY = 0x3890E8, DARK = 0x1E1432, WHITE = 0xFFFFFF;

    private static int st() {
        return GameScreen.state;
    }

    private static Player p() {
        return GameScreen.player;
    }


    private static int helpMode() {
        return (Integer) canvasField("mode");
    }

    private static int screenInt(String name) {
        return (Integer) screenField(name);
    }

    /** Presses the keys in turn. */
    private static void keys(int... codes) {
        for (int c : codes) {
            press(c);
        }
    }

    private static void rep(int code, int n) {
        for (int i = 0; i < n; i++) {
            press(code);
        }
    }

    /** Opens the menu from play on the given tab. */
    private static void menu(int tab) {
        press(SOFT_RIGHT);
        waitFor("the menu's data", () -> st() == 13 && canvas.screen.lines != null);
        pressUntil(RIGHT, "menu tab " + tab, () -> canvas.screen.cursor == tab);
    }

    /** Talks to Old Tom (32 px above the start): yes to his question, gets his gifts. */
    private static void tom() {
        walkUntil(UP, "beside Old Tom", () -> p().y <= 164);
        press(FIRE);
        pressUntil(FIRE, "Old Tom's question", () -> st() == 64);
        pressUntil(SOFT_LEFT, "play after Old Tom", () -> st() == 1);
    }

    /** Walks left to Mara and buys one item of each given shop tab (first row). */
    private static void shop(int... tabs) {
        walkUntil(LEFT, "beside Mara", () -> p().x <= 128);
        press(FIRE);
        pressUntil(FIRE, "the shop", () -> st() == 42);
        press(FIRE);
        for (int tab : tabs) {
            rep(DOWN, tab);
            keys(FIRE, FIRE, RIGHT, DOWN, FIRE, SOFT_RIGHT);
            rep(UP, tab);
        }
        keys(SOFT_RIGHT, SOFT_RIGHT);
        assertEquals(1, st());
    }

    /** A rectangle of the screen, to compare what two frames drew there. */
    private static String area(int x, int y, int w, int h) {
        StringBuilder s = new StringBuilder();
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                s.append(pixel(i, j)).append(',');
            }
        }
        return s.toString();
    }

    @After
    public void leaveHelp() {
        for (int i = 0; i < 4 && helpMode() >= 3; i++) {
            press(SOFT_RIGHT);
        }
    }

    /** The status bars follow the values the field's level-up set. */
    @Test
    public void statusPageDrawsThePlayersBars() {
        newGame();
        toField();
        assertEquals(1, p().stat(0));
        menu(0);
        frames(2);
        int fill = p().stat(7) * 57 / p().maxEnergy();
        assertTrue(fill > 0 && fill < 57);
        assertEquals(ENERGY, pixel(115 + fill - 1, 76));
        assertEquals(DARK, pixel(115 + fill, 76));
        // Morale went back to 0 with the promotion: its bar is empty.
        assertEquals(DARK, pixel(115, 62));
        // An energy drink from the bag fills the energy bar.
        rep(RIGHT, 2);
        keys(FIRE, FIRE, DOWN, FIRE, FIRE);
        assertEquals(p().maxEnergy(), p().stat(7));
        rep(SOFT_RIGHT, 2);
        rep(LEFT, 2);
        frames(2);
        assertEquals(ENERGY, pixel(115 + 56, 76));
    }

    /** Equip, refuse, preview and unequip on the gear page. */
    @Test
    public void equipmentEquipsRefusesAndUnequips() {
        newGame();
        tom();
        shop(2, 5);
        menu(1);
        press(FIRE);
        assertEquals(11, st());
        press(FIRE);
        assertEquals(61, st());
        // Rows: Great Sword, Sword. The preview's attack row differs, its HP row does not.
        String atkGreat = area(150, 151, 34, 12), hpGreat = area(150, 123, 34, 12);
        press(DOWN);
        assertNotEquals(atkGreat, area(150, 151, 34, 12));
        assertEquals(hpGreat, area(150, 123, 34, 12));
        keys(UP, FIRE);
        assertEquals(62, st());
        assertEquals("Needs level 6", text(canvas.screen.notice));
        assertEquals(0, p().equipment[0]);
        press(FIRE);
        assertEquals(61, st());
        keys(DOWN, FIRE);
        assertEquals(11, st());
        assertEquals(7, p().equipment[0]);
        assertEquals(15, p().stat(2));
        // Boots in the fourth slot.
        rep(DOWN, 3);
        keys(FIRE, FIRE);
        assertEquals(10, p().equipment[3]);
        assertEquals(6, p().stat(3));
        // Unequip the sword: row 0 of the filled weapon slot.
        rep(UP, 3);
        keys(FIRE, FIRE);
        assertEquals(0, p().equipment[0]);
        assertEquals(10, p().stat(2));
        assertEquals(1, p().itemStock(6));
        rep(SOFT_RIGHT, 2);
        assertEquals(1, st());
    }

    /** Category tabs, using gear and a potion, the amount box. */
    @Test
    public void itemsAreUsedAndDropped() {
        newGame();
        shop(4);
        menu(2);
        press(FIRE);
        assertEquals(76, st());
        rep(DOWN, 4);
        press(FIRE);
        assertEquals(17, st());
        keys(FIRE, FIRE);
        // The helmet is worn: max HP 120 while HP stays 100.
        assertEquals(9, p().equipment[2]);
        assertEquals(120, p().stat(9));
        assertEquals(100, p().stat(1));
        press(SOFT_RIGHT);
        rep(UP, 4);
        keys(FIRE, FIRE, FIRE);
        assertEquals(120, p().stat(1));
        assertEquals(2, p().itemStock(0));
        // Drop: the amount stays within 1 and the count held.
        keys(FIRE, DOWN, FIRE);
        assertEquals(21, st());
        press(LEFT);
        assertEquals(1, screenInt("amount"));
        rep(RIGHT, 3);
        assertEquals(2, screenInt("amount"));
        keys(DOWN, FIRE);
        assertEquals(17, st());
        assertEquals(0, p().itemStock(0));
        rep(SOFT_RIGHT, 3);
    }

    /** Old Tom's quest is listed and its detail shown. */
    @Test
    public void questPageListsActiveQuests() {
        newGame();
        menu(3);
        assertEquals(0, canvas.screen.lines.length);
        press(FIRE);
        assertEquals(13, st());
        press(SOFT_RIGHT);
        tom();
        menu(3);
        assertEquals(2, canvas.screen.lines.length);
        assertEquals("Wolf Trouble", text(canvas.screen.lines[0]));
        assertFalse(shows(WHITE, 32, 105, 140, 80));
        press(FIRE);
        assertEquals(9, st());
        assertTrue(shows(WHITE, 32, 105, 140, 80));
        assertTrue("five rows fit", ((byte[][]) screenField("detailLines")).length <= 5);
        press(SOFT_RIGHT);
        assertEquals(13, st());
        assertEquals(3, canvas.screen.cursor);
        press(SOFT_RIGHT);
    }

    /** Markers, a route and the cross; scrolling stops at its limits; select recentres. */
    @Test
    public void worldMapScrollsWithinLimits() {
        newGame();
        menu(4);
        frames(2);
        TileMap map = (TileMap) screenField("map");
        int ox = map.offsetX, oy = map.offsetY;
        // The cross on the player's tile plus Oakvale's marker origin (5, 30), in 3 px units.
        int px = (p().x / 16 + 5) * 3, py = (p().y / 16 + 30) * 3;
        assertEquals(0xFF0000, pixel(29 + px - ox, 52 + py - oy));
        assertEquals(0xFFFF00, pixel(29 + 15 - ox, 52 + 90 - oy));
        assertTrue(shows(0x3C2956, 29 + 97 - ox - 1, 52 + 117 - oy - 1, 3, 3));
        press(FIRE);
        assertEquals(59, st());
        press(DOWN);
        assertEquals(oy + 4, map.offsetY);
        assertEquals(0xFF0000, pixel(29 + px - ox, 52 + py - oy - 4));
        int[][] moves = {{DOWN, map.worldHeight - 107}, {UP, -25}, {RIGHT, map.worldWidth - 125}, {LEFT, -25}};
        for (int[] m : moves) {
            for (int i = 0; i < 60; i++) {
                canvas.keyPressed(m[0]);
            }
            frames(2);
            assertEquals(m[1], m[0] == UP || m[0] == DOWN ? map.offsetY : map.offsetX);
        }
        press(FIRE);
        assertEquals(ox, map.offsetX);
        assertEquals(oy, map.offsetY);
        press(SOFT_RIGHT);
        assertEquals(13, st());
        press(SOFT_RIGHT);
    }

    /** Help from menu tab 5 and from pause row 1; topics open and close. */
    @Test
    public void helpListsTopicsAndShowsText() {
        newGame();
        menu(5);
        press(FIRE);
        assertEquals(3, helpMode());
        press(DOWN);
        assertEquals(1, GameCanvas.helpCursor);
        assertTrue(shows(0x633679, 26, 57, 2, 10));
        assertNotEquals(0x3C2956, pixel(190, 185));
        press(FIRE);
        assertEquals(text(Ui.strings[137]).substring(0, 10),
                text(((byte[][]) canvasField("helpLines"))[0]).substring(0, 10));
        assertEquals(0x3C2956, pixel(190, 185));
        press(SOFT_RIGHT);
        assertNull(canvasField("helpLines"));
        press(SOFT_RIGHT);
        assertEquals(0, helpMode());
        assertEquals(13, st());
        assertEquals(5, canvas.screen.cursor);
        keys(SOFT_RIGHT, SOFT_LEFT, DOWN, FIRE);
        assertEquals(3, helpMode());
        press(UP);
        assertEquals(8, GameCanvas.helpCursor);
        press(FIRE);
        assertNotNull(canvasField("helpLines"));
        rep(SOFT_RIGHT, 2);
        assertEquals(33, st());
        press(SOFT_RIGHT);
        assertEquals(1, st());
    }

    /** The waiver charm lets the great sword be worn, swapping the sword back into the bag. */
    @Test
    public void waiverLiftsTheLevelRequirementAndSwapReturnsTheOldItem() {
        newGame();
        tom();
        shop(2);
        synchronized (canvas) {
            p().addItem(12, 1); // the level-1 slime's drop in the East Field
        }
        menu(2);
        keys(FIRE, FIRE);
        rep(DOWN, 2);
        keys(FIRE, FIRE);
        assertEquals(1, p().stat(8));
        assertEquals(0, p().itemStock(12));
        rep(SOFT_RIGHT, 2);
        keys(LEFT, FIRE, FIRE, DOWN, FIRE);
        assertEquals(7, p().equipment[0]);
        keys(FIRE, DOWN, FIRE);
        assertEquals(11, st());
        assertEquals(12, p().equipment[0]);
        assertEquals(22, p().stat(2));
        assertEquals(1, p().itemStock(6));
        assertEquals(0, p().itemStock(11));
        rep(SOFT_RIGHT, 2);
    }

    /** Item tabs: the requirement notice, empty categories, the quest item, the tab limits. */
    @Test
    public void itemTabsRefuseAndStopAtTheirEnds() {
        newGame();
        tom();
        menu(2);
        press(FIRE);
        rep(DOWN, 2);
        keys(FIRE, FIRE, FIRE);
        assertEquals(23, st());
        assertEquals("Needs level 6", text(canvas.screen.notice));
        assertEquals(0, p().equipment[0]);
        press(FIRE);
        assertEquals(19, st());
        rep(SOFT_RIGHT, 2);
        press(DOWN);
        assertEquals(-1, screenInt("rangeStart"));
        assertEquals(-1, screenInt("rangeEnd"));
        press(FIRE);
        assertEquals(76, st());
        rep(DOWN, 5);
        assertEquals(7, screenInt("category"));
        keys(FIRE, FIRE);
        assertEquals(17, st());
        press(SOFT_RIGHT);
        rep(UP, 7);
        assertEquals(76, st());
        press(UP);
        assertEquals(13, st());
        assertEquals(2, canvas.screen.cursor);
        press(SOFT_RIGHT);
    }
}
