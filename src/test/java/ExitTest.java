import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The Exit soft key of the main menu ends the MIDlet and closes the store. */
public class ExitTest extends Phone {
    @Test
    public void exitSoftKeyEndsTheMidlet() {
        startToMainMenu();
        press(SOFT_RIGHT);
        waitFor("the MIDlet to end", () -> AppMidlet.instance == null, 5000);
        // close sets store to null, so null shows the store was closed on the way out.
        assertNull(GameStore.store);
    }
}
