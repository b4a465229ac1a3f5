import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The MIDlet opens the title, and a new game runs stage 0's script into play. */
public class StartTest extends GameTest {

    @Test
    public void titleThenNewGameRunsTheTownScriptIntoPlay() {
        quitToTitle();
        frames(2);
        // The title's name is drawn in the highlight colour near the top.
        assertTrue(shows(0xFFE060, 60, 48, 90, 14));
        press(FIRE);
        waitFor("the intro dialog", () -> GameScreen.state == 7);
        assertEquals(0, GameScreen.stage);
        assertNotNull(GameScreen.player);
        // The script placed the player on the start tile and made the town's objects.
        assertEquals(160, GameScreen.player.x);
        assertEquals(176, GameScreen.player.y);
        assertTrue(GameScreen.activeCount > 1);
        pressUntil(FIRE, "play after the intro", () -> GameScreen.state == 1);
    }
}
