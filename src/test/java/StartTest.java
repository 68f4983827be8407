/*
 * Drives one launch of the game through the screens a player meets: the splashes, the sound
 * prompt, the intro help and the demo, then a return to the main menu from a game. The tests share
 * the launched phone state and each builds on the one before, so NAME_ASCENDING ordering runs them
 * as a, b, c.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A start of the program, in the order a player sees it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends Phone {
    @Test
    public void aStartShowsTheSplashesThenTheSoundPrompt() {
        launch();
        // each splash as (background colour, picture width)
        Vector seen = new Vector();
        long end = System.currentTimeMillis() + 15000;
        while (!menuShows(MenuScreen.SOUND_PROMPT) && System.currentTimeMillis() < end) {
            MenuScreen menu = game.menu;
            if (menu != null && menu.splashImage != null) {
                String splash = menu.backgroundColor + "/" + menu.splashImage.getWidth();
                // A splash is logged only when it differs from the last one logged, so a splash
                // redrawn on many 20 ms polls counts once, while the 0/176 one shown before and
                // after the 64-wide one counts twice.
                if (seen.isEmpty() || !seen.lastElement().equals(splash)) {
                    seen.addElement(splash);
                }
            }
            sleep(20);
        }
        assertArrayEquals(new Object[] {"0/176", "16777215/64", "0/176"}, seen.toArray());
        assertTrue(menuShows(MenuScreen.SOUND_PROMPT));
        assertEquals(80, game.menu.helpImage.getWidth());
        assertFalse(GameStore.soundOn);
    }

    @Test
    public void bSoundPromptSetsSoundAndOpensTheIntro() {
        press(SELECT);
        assertTrue(GameStore.soundOn);
        assertTrue(menuShows(MenuScreen.MAIN_MENU));
        assertTrue(game.menu.helpMode);
        assertEquals("Welcome", game.menu.helpLines[0]);
        assertNotNull(game.menu.helpLogo);
        press(SELECT);
        assertFalse(game.menu.helpMode);
        assertEquals(MenuScreen.MAIN_MENU, game.menu.menuType);
        assertEquals("with no saved game the demo plays", 0, game.loadedLevel);
        // clone snapshots the demo unit's array, so the later comparison sees whether its values
        // changed during the wait.
        int[] before = (int[]) game.units[1].clone();
        sleep(1500);
        assertFalse("the demo's units move", java.util.Arrays.equals(before, game.units[1]));
    }

    @Test
    public void cLaterOpeningsOfTheMenuGoStraightToTheMainMenu() {
        newGame();
        toGameMenuItem(5);
        // The key stays held while the menu opens and is released only after the wait, and every
        // poll in between checks that no splash appears.
        game.keyPressed(SELECT);
        long end = System.currentTimeMillis() + 3000;
        while (!menuShows(MenuScreen.MAIN_MENU) && System.currentTimeMillis() < end) {
            assertNull("no splash", game.menu.splashImage);
            sleep(10);
        }
        game.keyReleased(SELECT);
        assertTrue(menuShows(MenuScreen.MAIN_MENU));
        assertFalse(game.menu.helpMode);
    }
}
