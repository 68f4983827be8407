/*
 * Drives the running MIDlet only through key presses from Phone, checking the menu state, the
 * GameStore fields and the record store after each step. One MIDlet is started for the whole class
 * and each test first returns to the main menu, so all tests share the static GameStore and
 * MenuScreen fields. Tests that change those fields either reset them or set the values they rely
 * on before they act.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menus, played with keys from the main menu. */
public class MenuTest extends Phone {
    /**
     * Started once, not per test, so anything a test leaves in static fields is seen by the tests
     * after it.
     */
    @BeforeClass
    public static void startPhone() {
        startToMainMenu();
    }

    @Before
    public void backToMainMenu() {
        toMainMenu();
    }

    @Test
    public void mainMenuWrapsAndSkipsContinueWithoutSavedGame() {
        // Level 0 and saved state 0 mean no saved game: from index 0 one DOWN lands on 2, then UP,
        // UP goes 2 to 0 and wraps to 6, and DOWN wraps 6 back to 0.
        GameStore.level = 0;
        GameStore.savedState = 0;
        game.menu.menuIndex = 0;
        press(DOWN);
        assertEquals("Continue is skipped", 2, game.menu.menuIndex);
        press(UP, UP);
        assertEquals("up from the top wraps", 6, game.menu.menuIndex);
        press(DOWN);
        assertEquals(0, game.menu.menuIndex);
        // Setting only the level, with saved state still 0, is enough here to make index 1
        // reachable again.
        GameStore.level = 2;
        press(DOWN);
        assertEquals("Continue is offered with a saved game", 1, game.menu.menuIndex);
    }

    @Test
    public void newGameAsksFirstThenStartsLevelOne() {
        // Choosing item 0 opens the start menu with texts[9]; soft right backs out, and the second
        // pass selects the start menu's first item.
        choose(0);
        assertEquals(MenuScreen.START_MENU, game.menu.menuType);
        assertArrayEquals(MazeCanvas.texts[9], game.menu.menuItems);
        press(SOFT_RIGHT);
        assertEquals(MenuScreen.MAIN_MENU, game.menu.menuType);
        choose(0);
        press(SELECT);
        waitForLevel(1);
    }

    @Test
    public void continueBringsTheSavedLevelBack() {
        // Saved so the record matches the fields; the second choose(2) picks the third row of the
        // level list, which plays level 3.
        GameStore.unlockedLevels = 3;
        GameStore.save();
        choose(2);
        choose(2);
        waitForLevel(3);
        toMainMenu();
        assertEquals("the cursor starts on Continue", 1, game.menu.menuIndex);
        press(SELECT);
        waitForLevel(3);
    }

    @Test
    public void levelListShowsOneRowPerUnlockedLevel() {
        // One row per unlocked level, so row index 1 plays level 2.
        GameStore.unlockedLevels = 2;
        GameStore.save();
        choose(2);
        assertEquals(MenuScreen.LEVEL_SELECT, game.menu.menuType);
        assertArrayEquals(new String[] {"Level 1", "Level 2"}, game.menu.menuItems);
        choose(1);
        waitForLevel(2);
    }

    @Test
    public void settingsToggleSoundAndTalkInTheStore() throws Exception {
        // Both start off, so the SELECT on row 0 and the SELECT on row 1 each turn one on,
        // whatever earlier tests left.
        GameStore.soundOn = false;
        GameStore.talkOn = false;
        choose(3);
        assertEquals(MenuScreen.SETTINGS, game.menu.menuType);
        // The mixer counters run over the whole JVM, so only their growth from this value is
        // checked.
        int started = SilentMixer.started;
        press(SELECT, DOWN, SELECT);
        assertTrue(GameStore.soundOn);
        assertTrue("the tune starts", SilentMixer.started > started);
        assertTrue(GameStore.talkOn);
        // Opened without creating, so the record written by the toggles must already exist; byte 0
        // is sound and byte 1 talk.
        RecordStore store = RecordStore.openRecordStore(MazeCanvas.storeName, false);
        byte[] record = store.getRecord(1);
        assertEquals("sound is kept", 1, record[0]);
        assertEquals("talk is kept", 1, record[1]);
        int stopped = SilentMixer.stopped;
        press(UP, SELECT);
        assertFalse(GameStore.soundOn);
        assertTrue("the tune stops", SilentMixer.stopped > stopped);
        assertEquals(0, store.getRecord(1)[0]);
        // Row 2 of the settings is the back item.
        press(DOWN, DOWN, SELECT);
        assertEquals(MenuScreen.MAIN_MENU, game.menu.menuType);
    }

    @Test
    public void backFromASubmenuPutsTheCursorOnItsItem() {
        choose(3);
        press(DOWN, DOWN, SELECT);
        // Back from Settings (index 3) and from the level list (index 2) each leave the cursor on
        // the item that opened it.
        assertEquals("the settings' back item returns to Settings", 3, game.menu.menuIndex);
        GameStore.unlockedLevels = 2;
        GameStore.level = 1;
        choose(2);
        assertEquals(MenuScreen.LEVEL_SELECT, game.menu.menuType);
        press(SOFT_RIGHT);
        assertEquals("the back key in the level list returns to Levels", 2, game.menu.menuIndex);
    }

    @Test
    public void helpScrollsAndCreditsKeysTurnOnHiddenOptions() {
        // helpTopLine grows by one per DOWN until helpAtEnd; 30 more presses run past the end of
        // the help text.
        choose(4);
        assertTrue(game.menu.helpMode);
        assertEquals("Help", game.menu.helpLines[0]);
        int top = game.menu.helpTopLine;
        press(DOWN, DOWN);
        assertEquals(top + 2, game.menu.helpTopLine);
        for (int i = 0; i < 30; i++) {
            press(DOWN);
        }
        assertTrue("scrolling stops at the end", game.menu.helpAtEnd);
        press(UP);
        press(SOFT_RIGHT);
        assertFalse(game.menu.helpMode);

        press(DOWN, SELECT);
        assertEquals("Credits", game.menu.helpLines[0]);
        // These keys are typed while the credits show; SELECT then closes them with level mode on.
        press(KEY_POUND, Canvas.KEY_NUM2, KEY_POUND, Canvas.KEY_NUM7, KEY_POUND, Canvas.KEY_NUM8, KEY_POUND,
                Canvas.KEY_NUM9);
        assertTrue("# alone does not close the credits", game.menu.helpMode);
        press(SELECT);
        assertTrue(MenuScreen.levelMode);
        choose(0);
        assertEquals(MenuScreen.LEVEL_PICK, game.menu.menuType);
        // Two DOWN presses in the level pick move GameStore.level to 3, which SELECT then plays.
        press(DOWN, DOWN);
        assertEquals(3, GameStore.level);
        press(SELECT);
        waitForLevel(3);
        assertTrue(MazeCanvas.flyCheat);
        assertTrue(MazeCanvas.noDamageCheat);
        assertTrue(MazeCanvas.extraCheat);
        // All four flags are static and would stay on for later tests.
        MazeCanvas.flyCheat = MazeCanvas.noDamageCheat = MazeCanvas.extraCheat = MenuScreen.levelMode = false;
    }

    @Test
    public void pauseAndStartAgainComeBackInTheMenu() throws Exception {
        newGame();
        for (int i = 0; i < 2; i++) {
            // the second time the MIDlet is paused in the menu, which stays
            MIDletBridge.getMIDletAccess(AppMidlet.instance).pauseApp();
            sleep(300);
            MIDletBridge.getMIDletAccess(AppMidlet.instance).startApp();
            sleep(500);
            waitFor("the main menu", () -> menuShows(MenuScreen.MAIN_MENU), 5000);
        }
    }
}
