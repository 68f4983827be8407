import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Quit in the game menu saves the progress and ends the MIDlet. */
public class GameQuitTest extends Phone {
    @Test
    public void quitInTheGameMenuSavesAndEndsTheMidlet() {
        startToMainMenu();
        newGame();
        // Item 6 of the game menu is Quit.
        toGameMenuItem(6);
        press(SELECT);
        waitFor("the MIDlet to end", () -> AppMidlet.instance == null, 5000);
        assertNull(GameStore.store);
        assertEquals("the progress is saved", 1, GameStore.values[8]);
        // Byte 9 holds the level, and a new game plays level 1.
        assertEquals(1, GameStore.values[9]);
    }
}
