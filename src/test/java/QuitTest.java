import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The Quit item ends the MIDlet and closes the store. */
public class QuitTest extends Phone {
    @Test
    public void quitItemEndsTheMidlet() {
        startToMainMenu();
        choose(6);
        // Ending is not immediate, so poll up to five seconds first.
        waitFor("the MIDlet to end", () -> AppMidlet.instance == null, 5000);
        assertNull(GameStore.store);
    }
}
