/*
 * Checks the persistent store, named resource reads and text wrapping on a phone started once for
 * the whole class. The store test sets values, saves, changes them in memory, then loads and
 * expects the saved ones back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The store's round trip and the text wrapping that the menus and bubbles rest on. */
public class StoreTest {
    static MazeCanvas game;

    @BeforeClass
    public static void startPhone() {
        game = Phone.start();
    }

    @Test
    public void settingsProgressAndNewGameComeBackFromTheStore() {
        GameStore.soundOn = true;
        GameStore.talkOn = true;
        GameStore.level = 4;
        MazeCanvas.detailLevel = 1;
        // The store now holds sound on, talk on, level 4, detail 1 and, as the load below shows,
        // savedState 1.
        game.saveProgress();
        // restoreSettings keeps the options but writes the stored level, not the one in memory
        GameStore.level = 7;
        GameStore.talkOn = false;
        MenuScreen.restoreSettings();
        assertEquals(7, GameStore.level);
        GameStore.soundOn = false;
        GameStore.level = 0;
        GameStore.savedState = 0;
        MazeCanvas.detailLevel = 3;
        // talkOn comes back false because restoreSettings stored it, while level comes back 4, the
        // value saved before the change to 7.
        GameStore.load();
        assertTrue(GameStore.soundOn);
        assertEquals(false, GameStore.talkOn);
        assertEquals(4, GameStore.level);
        assertEquals(1, GameStore.savedState);
        assertEquals(1, MazeCanvas.detailLevel);

        GameStore.unlockedLevels = 3;
        GameStore.save();
        GameStore.level = 6;
        // resetGame stores level 1 and savedState 0, but the unlocked count saved as 3 survives
        // the next load.
        MenuScreen.resetGame();
        GameStore.level = 0;
        GameStore.load();
        assertEquals(1, GameStore.level);
        assertEquals(0, GameStore.savedState);
        assertEquals(3, GameStore.unlockedLevels);
    }

    @Test
    public void resourcesAreReadByNameAndAnAbsentOneGivesNull() {
        Resources resources = GameStore.resources;
        assertNull(resources.readBytes("ml", -1));
        assertEquals(0, resources.size("ml"));
        assertEquals(876 * 9, resources.readBytes("ll", -1).length);
        // readBytes with 3 returns three bytes, and readRange with 3 and 4 returns four.
        byte[] header = resources.readBytes("lz", 3);
        assertEquals(3, header.length);
        assertArrayEquals(resources.readRange("lz", 3, 4), new byte[] {0, 0, 0, (byte) 0x89});
        String[][] table = resources.readTable("st");
        assertEquals(0, table[0].length);
        assertEquals("Level ", table[14][0]);
        assertEquals("the walker", table[3][5]);
    }

    @Test
    public void wrapTextBreaksAtCharThirteenAndAtTheWidth() {
        Resources resources = GameStore.resources;
        TextRenderer renderer = MenuScreen.textRenderer;
        // Each \r, char 13, ends a line: two in a row give an empty line, and the trailing one
        // adds none.
        assertArrayEquals(new String[] {"one", "", "two"}, resources.wrapText("one\r\rtwo\r", renderer, 1000, false));
        String text = "the quick brown fox jumps over the lazy dog";
        int width = renderer.stringWidth("the quick brown");
        // The width of the first three words forces a break right after "brown"; rejoining with
        // single spaces must rebuild the text, so breaks only drop the spaces they fall on.
        String[] lines = resources.wrapText(text, renderer, width, true);
        assertEquals("the quick brown", lines[0]);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], renderer.stringWidth(lines[i]) <= width);
            joined.append(i > 0 ? " " : "").append(lines[i]);
        }
        assertEquals(text, joined.toString());
        // a word wider than the line is cut inside
        String[] cut = resources.wrapText("abcdefghijklmnop", renderer, renderer.stringWidth("abcde"), true);
        assertTrue(cut.length > 1);
        assertTrue(renderer.stringWidth(cut[0]) <= renderer.stringWidth("abcde"));
    }
}
