/*
 * Drives the game through key presses and frame waits from the GameTest base and checks stage 0's
 * town: walking against solid tiles with the camera following, the area label, the board's quest
 * mark, Old Tom's scripted talk and its answers, the shop's buy, shortage and sell boxes, and
 * travel by scroll on key 7. Each test starts with newGame, and some then write the screen's
 * private questStates directly to reach later progress. The checks rest on GameScreen.state codes,
 * such as 1 in play, 41 in a dialog, 64 at a yes/no question and 42 at the shop root.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Walking, talking, the shop and travel in the town of stage 0, then the rules they rest on. */
public class TownTest extends GameTest {
    /**
     * Key code that opens the travel scroll's question (state 77) in play; it does nothing without
     * a scroll or on stage 1.
     */
    static final int SEVEN = '7';
    /** Colour of sprite resource 49, the quest marks. */
    static final int MARK = 0xFFE040;


    /** Holds a direction until the player stops. */
    private static void walkToStop(int code) {
        canvas.keyPressed(code);
        // last starts at -1 so the first sample never matches; the cap of 60 rounds (120 frames)
        // ends the hold even if the player never stops.
        for (int i = 0, last = -1; i < 60; i++) {
            frames(2);
            // Packs both coordinates into one int, e.g. x 298, y 56 gives 298056; values differ
            // while y stays under 1000, so an equal value means no movement in the last two
            // frames.
            int now = GameScreen.player.x * 1000 + GameScreen.player.y;
            if (now == last) break;
            last = now;
        }
        // Releases the key and runs one more frame before the caller reads the position.
        canvas.keyReleased(code);
        frames(1);
    }

    /** Whether the board's quest mark (drawn 35 px above the board at 192, 144) is on screen. */
    private static boolean boardMarked() {
        // Two frames let a change to the quest counters reach the drawn image.
        frames(2);
        // The mark's anchor 189, 109 is shifted by -8, -16 to the top-left of a 16 px square, then
        // by the camera into screen coordinates; with the camera at 0, 0 the box checked spans x
        // 181 to 197 and y 93 to 109.
        return shows(MARK, 189 - 8 - TileMap.cameraX, 109 - 16 - TileMap.cameraY, 16, 16);
    }

    /** Tom's whole talk, answering yes twice. */
    private static void talkThrough() {
        pressUntil(FIRE, "the yes/no question", () -> GameScreen.state == 64);
        press(SOFT_LEFT);
        // Dialog type 7 marks Tom's second question, after the first yes.
        waitFor("the second question", () -> GameScreen.state == 64 && canvas.screen.dialogType == 7);
        press(SOFT_LEFT);
        assertEquals(1, GameScreen.state);
    }

    private static void openShop() {
        // At x 133 or less the player stands beside Mara; FIRE keeps the dialog going until the
        // shop root (state 42) opens.
        walkUntil(LEFT, "beside Mara", () -> GameScreen.player.x <= 133);
        press(FIRE);
        waitFor("Mara's dialog", () -> GameScreen.state == 41);
        pressUntil(FIRE, "the shop root", () -> GameScreen.state == 42);
    }

    /** In the buy box: amount steps right, then OK. */
    private static void buy(int n) {
        // Each RIGHT raises the amount by one, within the box's limits; DOWN moves to the OK row.
        for (int i = 0; i < n; i++) press(RIGHT);
        press(DOWN);
        press(FIRE);
    }

    /**
     * Reads a private int of the screen through screenField, unboxing the Integer it returns.
     */
    private static int field(String name) {
        return (Integer) screenField(name);
    }

    @Test
    public void walkingMovesIsBlockedFollowedAndLabelled() {
        newGame();
        Player p = GameScreen.player;
        assertEquals(-1, GameScreen.areaNameIndex);
        assertTrue("board's quest mark (counter 0 is 0)", boardMarked());
        int camY = TileMap.cameraY;
        // Right to x 190 and up to y 156 brings the player beside the board, whose area label
        // (index 1) then shows.
        walkUntil(RIGHT, "right", () -> p.x >= 190);
        walkUntil(UP, "up", () -> p.y <= 156);
        assertEquals(1, GameScreen.areaNameIndex);
        assertEquals("Notice Board", text(GameScreen.texts[GameScreen.areaNameIndex]));
        // Old Tom is no obstacle; the houses' solid tiles (rows 1-2) stop the feet at y 56.
        walkToStop(UP);
        assertEquals(56, p.y);
        assertEquals(-1, GameScreen.areaNameIndex);
        assertTrue(TileMap.cameraY < camY);
        assertEquals(0, TileMap.cameraY);
        // The wall column 19 (x 304) stops the 12 px wide feet at x 298; the view stops at the
        // map's right edge, 320 - 208.
        walkToStop(RIGHT);
        assertEquals(298, p.x);
        assertEquals(112, TileMap.cameraX);
    }

    @Test
    public void boardMarkFollowsItsCounters() {
        newGame();
        byte[] quests = (byte[]) screenField("questStates");
        // Set as the field's boss sets them: quest 0 done (3) switches the board to quest 1.
        quests[0] = 3 | 1 << 2;
        assertTrue(boardMarked());
        // 3 | 3 << 2 is 15: counter 0 sits in bits 0-1 and counter 1 in bits 2-3, both at 3.
        quests[0] = 3 | 3 << 2;
        assertFalse("both quests done: no mark", boardMarked());
        quests[0] = 1 | 3 << 2;
        assertTrue("quest 0 open: its mark", boardMarked());
    }

    @Test
    public void talkingToTomRunsHisScript() {
        newGame();
        walkUntil(UP, "beside Old Tom", () -> GameScreen.player.y <= 164);
        press(FIRE);
        waitFor("Old Tom's dialog", () -> GameScreen.state == 41);
        Player p = GameScreen.player;
        assertTrue(text(canvas.screen.lines[0]).startsWith("Old Tom"));
        pressUntil(FIRE, "the yes/no question", () -> GameScreen.state == 64);
        assertEquals(5, canvas.screen.dialogType);
        press(SOFT_LEFT);
        waitFor("the last question", () -> GameScreen.state == 64 && canvas.screen.dialogType == 7);
        assertEquals(0, GameScreen.choice);
        assertEquals(1, GameScreen.getQuestCounter(0));
        assertEquals(1, GameScreen.getBitFlag(1));
        // The first yes gives items 5 and 11 and 100 gold on top of the starting 200, while one of
        // the two starting energy drinks (item 1) is taken.
        assertEquals(1, p.itemStock(5));
        assertEquals(1, p.itemStock(11));
        assertEquals(300, p.gold);
        assertEquals(1, p.itemStock(1));
        // The right soft key answers no to the last question, recorded as choice 1, and play
        // resumes.
        press(SOFT_RIGHT);
        assertEquals(1, GameScreen.choice);
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void talkNeedsReachAndFacingAndRepeatsWhatItGives() {
        newGame();
        Player p = GameScreen.player;
        // From the start tile Tom is too far, so FIRE leaves play unchanged.
        press(FIRE);
        assertEquals("Tom 32 px away: out of reach", 1, GameScreen.state);
        walkUntil(UP, "beside Old Tom", () -> p.y <= 164);
        // A short hold turns the player away from Tom without leaving his side.
        hold(LEFT, 1);
        press(FIRE);
        assertEquals("facing away from Tom", 1, GameScreen.state);
        hold(UP, 2);
        press(FIRE);
        waitFor("Old Tom's dialog", () -> GameScreen.state == 41);
        pressUntil(FIRE, "the yes/no question", () -> GameScreen.state == 64);
        frames(25);
        press(FIRE);
        assertEquals("key 4 does not answer type 5", 64, GameScreen.state);
        press(SOFT_RIGHT);
        // No is recorded, and the script goes on all the same.
        waitFor("the last question", () -> GameScreen.state == 64 && canvas.screen.dialogType == 7);
        assertEquals(1, GameScreen.choice);
        press(SOFT_LEFT);
        synchronized (canvas) { // setup: the last energy drink gone
            p.removeItem(1, 1);
        }
        press(FIRE);
        waitFor("Old Tom's dialog", () -> GameScreen.state == 41);
        talkThrough();
        // The second talk gives item 5 and 100 gold again, but with no energy drink held it takes
        // none.
        assertEquals(2, p.itemStock(5));
        assertEquals(400, p.gold);
        assertEquals("no energy drink left to take", 0, p.itemStock(1));
    }

    @Test
    public void shopBuysWithTabsAndShortageAndSells() {
        newGame();
        Player p = GameScreen.player;
        openShop();
        press(FIRE);
        press(DOWN);
        // Tab 1 lists categories 1 and 2: the travel scroll and the fire bomb.
        assertEquals(2, field("rangeStart"));
        assertEquals(4, field("rangeEnd"));
        press(UP);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        buy(3);
        assertEquals(43, GameScreen.state);
        // Three energy drinks at 30 take 90 of the 200 gold and raise the stock from 2 to 5.
        assertEquals(110, p.gold);
        assertEquals(5, p.itemStock(1));
        // The ring (400) on tab 6: the shortage box, its no and its yes.
        press(SOFT_RIGHT);
        press(UP);
        assertEquals(-1, field("rangeEnd"));
        press(UP);
        press(FIRE);
        press(FIRE);
        buy(1);
        assertEquals(46, GameScreen.state);
        press(SOFT_RIGHT);
        assertEquals(44, GameScreen.state);
        press(FIRE);
        assertEquals(46, GameScreen.state);
        // Yes on the shortage box only brings the notice; gold stays 110 and no ring (item 10) is
        // added.
        press(SOFT_LEFT);
        waitFor("the purchase notice", () -> canvasField("notice") != null);
        assertEquals(text(Ui.strings[16]), text((byte[]) canvasField("notice")));
        press(FIRE);
        assertEquals(44, GameScreen.state);
        assertEquals(110, p.gold);
        assertEquals(0, p.itemStock(10));
        // Selling two energy drinks (value 30) pays 30 / 4 = 7 each.
        pressUntil(SOFT_RIGHT, "the shop root", () -> GameScreen.state == 42);
        press(DOWN);
        press(FIRE);
        assertEquals(75, GameScreen.state);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals(49, GameScreen.state);
        buy(1);
        assertEquals(47, GameScreen.state);
        // 110 + 2 * 7 = 124, and the stock falls from 5 to 3.
        assertEquals(124, p.gold);
        assertEquals(3, p.itemStock(1));
    }

    @Test
    public void buyAndSellBoxesKeepTheirLimits() {
        newGame();
        Player p = GameScreen.player;
        openShop();
        press(FIRE);
        press(FIRE);
        press(FIRE);
        press(LEFT);
        // The buy box's amount cannot go below 0.
        assertEquals(0, field("amount"));
        buy(0);
        // OK at amount 0 buys nothing and goes back to the list (state 44).
        assertEquals("OK with nothing chosen", 44, GameScreen.state);
        press(UP);
        // Ten potions at 20 cost exactly the 200 held.
        buy(10);
        assertEquals(43, GameScreen.state);
        assertEquals(0, p.gold);
        // Three potions held at the start plus the ten bought.
        assertEquals(13, p.itemStock(0));
        press(FIRE);
        buy(1);
        // With 0 gold even one potion brings the shortage box (state 46).
        assertEquals(46, GameScreen.state);
        press(SOFT_RIGHT);
        pressUntil(SOFT_RIGHT, "the shop root", () -> GameScreen.state == 42);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        // Two energy drinks held: the amount stays within 1..2.
        press(LEFT);
        // In the sell box the amount cannot go below 1.
        assertEquals(1, field("amount"));
        buy(3);
        // Three steps right stop at the two held, selling both for 2 * 7 = 14.
        assertEquals(14, p.gold);
        assertEquals(0, p.itemStock(1));
    }

    @Test
    public void travelGoesToTheFerryAndBack() {
        newGame();
        Player p = GameScreen.player;
        press(SEVEN);
        // UP picks the yes row; row 1 is no.
        assertEquals(77, GameScreen.state);
        press(UP);
        press(FIRE);
        waitFor("stage 1's prompt", () -> GameScreen.stage == 1 && GameScreen.state == 64);
        assertEquals(240, p.x);
        assertEquals(320, p.y);
        // Flag 0 is set on arrival at stage 1 and cleared again on the return to Oakvale.
        assertEquals(1, GameScreen.getBitFlag(0));
        // The only scroll is used up by the trip.
        assertEquals(0, p.itemStock(2));
        assertTrue(text(canvas.screen.lines[0]).startsWith("Return to Oakvale"));
        press(SOFT_LEFT);
        assertEquals(1, GameScreen.state);
        walkUntil(UP, "beside the ferryman", () -> p.y <= 308);
        press(FIRE);
        waitFor("the ferryman's dialog", () -> GameScreen.state == 41);
        pressUntil(FIRE, "opcode 44", () -> GameScreen.stage == 0);
        waitFor("stage 0's intro", () -> GameScreen.state == 7);
        pressUntil(FIRE, "play", () -> GameScreen.state == 1);
        assertEquals(160, p.x);
        assertEquals(176, p.y);
        assertEquals(0, GameScreen.getBitFlag(0));
        press(SEVEN);
        assertEquals("no scroll left", 1, GameScreen.state);
    }

    @Test
    public void travelIsRefusedOnTheFerryStageAndGoesToTheCapitalLater() {
        newGame();
        Player p = GameScreen.player;
        press(SEVEN);
        press(FIRE);
        assertEquals("row 1 is no", 1, GameScreen.state);
        assertEquals(1, p.itemStock(2));
        // A second scroll from Mara, then over to stage 1 with one left.
        openShop();
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        buy(1);
        assertEquals(2, p.itemStock(2));
        pressUntil(SOFT_RIGHT, "play", () -> GameScreen.state == 1);
        press(SEVEN);
        press(UP);
        press(FIRE);
        waitFor("stage 1's prompt", () -> GameScreen.stage == 1 && GameScreen.state == 64);
        press(SOFT_RIGHT);
        press(SEVEN);
        assertEquals("key 7 on stage 1", 1, GameScreen.state);
        // The scroll from the item menu (tab 2, category tab 1, second row) shows the notice.
        press(SOFT_RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        // State 23 shows the notice box for the refused scroll, which is kept.
        assertEquals(23, GameScreen.state);
        assertEquals(text(Ui.strings[33]), text(canvas.screen.notice));
        assertEquals(1, p.itemStock(2));
        // Once counter 1 is 1 (as the field's boss leaves it) travel goes to the capital.
        newGame();
        byte[] quests = (byte[]) screenField("questStates");
        // 1 << 2 is 4: counter 0 at 0 and counter 1 at 1.
        quests[0] = 1 << 2;
        press(SEVEN);
        press(UP);
        press(FIRE);
        waitFor("stage 30's prompt", () -> GameScreen.stage == 30 && GameScreen.state == 64);
        assertEquals(320, GameScreen.player.x);
        assertEquals(272, GameScreen.player.y);
    }
}
