import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The levels: loading, the enemies, the level's end and the progress it leaves. */
public class LevelTest extends Phone {
    @BeforeClass
    public static void startPhone() {
        startToMainMenu();
    }

    @Before
    public void backToMainMenu() {
        toMainMenu();
    }

    /** Plays level n from the level list. */
    static void playLevel(int n) {
        // The level list shows one row per unlocked level, so 8 rows are offered.
        GameStore.unlockedLevels = 8;
        GameStore.save();
        toMainMenu();
        // Main menu item 2 opens the level list, where row n - 1 is level n.
        choose(2);
        choose(n - 1);
        waitForLevel(n);
    }

    @Test
    public void everyLevelLoads() {
        for (int n = 1; n <= MazeCanvas.levelCount; n++) {
            playLevel(n);
            // Each map column is 20 px wide, so a levelData[0] of 2 gives a width of 60.
            assertEquals((game.levelData[0] + 1) * 20, game.mapWidth);
            assertEquals("the player", 1, game.units[0][0]);
            // Level 1 keeps its goal in slot 9, and other levels keep it in slot 2.
            assertTrue("a goal", game.units[0][n == 1 ? 9 : 2] == game.goalType);
            assertTrue("clouds", game.clouds[0][0] > 0);
            assertNotNull("particles", game.particles);
            assertNotNull("the background", game.tileImages[game.backgroundTile]);
            assertTrue("tiles", game.tileImages[1] != null && game.tileImages[2] != null);
        }
        // Checked once, after every level has loaded: the bar has reached its total.
        assertEquals("the progress bar ran to the end", game.loadTotal, game.loadProgress);
    }

    @Test
    public void enemiesWalkTurnGrabAreKnockedOutAndRecover() {
        playLevel(1);
        clearAround();
        // the walker on the platform turns at its edges
        place(0, 200, 200);
        place(3, 280, 100);
        boolean left = false;
        boolean right = false;
        // The walker is polled up to 100 times, 50 ms apart, which is 5 s.
        for (int i = 0; i < 100 && !(left && right); i++, sleep(50)) {
            // In row 4, 0 faces right and 1 faces left.
            left |= game.units[4][3] > 0;
            right |= game.units[4][3] == 0;
            assertEquals("stays on the platform", 100, game.units[2][3]);
        }
        assertTrue("turns", left && right);

        // a shot knocks it out; it recovers with its health. It walks away, or it could grab the
        // player before the shot reaches it.
        game.units[4][3] = 0;
        place(3, 120, 200);
        place(0, 60, 200);
        // The player faces right, toward the walker at x 120.
        game.units[4][0] = 0;
        press(SELECT);
        // A frame of 21 or more is the knocked-out state, and health in row 12 turns negative.
        waitFor("the knock-out", () -> game.units[5][3] >= 21, 2000);
        assertTrue(game.units[12][3] < 0);
        waitFor("the recovery", () -> game.units[5][3] < 21, 7000);
        assertEquals(100, game.units[12][3]);

        // it grabs the player, who loses a heart after 3.7 s
        place(3, 60, 200);
        waitFor("the grab", () -> game.grabbedUnit == 3, 1000);
        waitFor("a lost heart", () -> game.units[12][0] == 67, 5000);
        waitFor("the release", () -> game.grabbedUnit < 0, 1000);

        // landing on it knocks it out
        game.invulnerable = false;
        place(0, 300, 150);
        // The walker goes under the player's x at ground level, so the player at y 150 falls onto
        // it.
        game.units[1][3] = game.units[1][0];
        game.units[2][3] = 200;
        waitFor("the knock-out by landing", () -> game.units[5][3] >= 21, 2000);
    }

    @Test
    public void theBiterChasesAndAttacksAndTheJumperJumps() {
        playLevel(1);
        clearAround();
        place(0, 100, 200);
        // it faces the player: one walking away turns back only by chance, and may walk out of
        // sight first
        place(4, 200, 200);
        // Facing left, it looks toward the player at x 100.
        game.units[4][4] = 1;
        waitFor("the biter's shot", () -> game.shots[0][0] == 183 || game.shots[0][1] == 183, 5000);
        game.units[1][4] = game.mapWidth - 20;
        // the jumper, chasing the player and blocked by the raised tile, jumps
        place(0, 570, 200);
        place(7, 500, 200);
        // The jumper faces right, toward the player at x 570.
        game.units[4][7] = 0;
        boolean jumped = false;
        for (int i = 0; i < 100 && !jumped; i++, sleep(50)) {
            jumped = game.units[3][7] > 0;
        }
        assertTrue(jumped);
    }

    @Test
    public void lastGoalWithNoCoinsLeftWinsAndRaisesTheUnlockedLevel() {
        GameStore.unlockedLevels = 0;
        GameStore.save();
        newGame();
        clearAround();
        // With no coin left, the goal ends the level as won.
        for (byte[] column : game.coinLayer) {
            java.util.Arrays.fill(column, (byte) 0);
        }
        game.coinsLeft = 0;
        place(9, game.units[1][0], game.units[2][0]);
        waitFor("the level's end", () -> game.levelOver && game.won, 4000);
        waitFor("the curtain", () -> game.curtainDone, 3000);
        waitFor("the arrow", () -> game.endReady, 2000);
        assertEquals(MazeCanvas.texts[3][1], game.bubbleLines[0]);
        assertEquals(1, GameStore.unlockedLevels);
        press(SELECT);
        // SELECT restarts level 1 with all 8 coins back.
        waitFor("level 1 again", () -> !game.levelOver && game.playing && game.coinsLeft == 8, 5000);
    }

    @Test
    public void levelTwoPickedWhileLevelOnesGoalBlinksIsWonAtItsFlag() {
        // Item 5 is Credits. There, # 2 and then select turns on level mode, whose item 0 is the
        // level pick.
        choose(5);
        press(KEY_POUND, Canvas.KEY_NUM2, SELECT);
        choose(0);
        // UP lowers GameStore.level in the pick.
        while (GameStore.level > 1) {
            press(UP);
        }
        press(SELECT);
        waitForLevel(1);
        toMainMenu();
        choose(0);
        press(DOWN);
        // level 1's first goal, in slot 6, blinks under the menu once in every round of the slots
        waitFor("level 1's first goal to blink", () -> game.blinkingUnit == 6, 30000);
        // The key is held without press's 200 ms pause, so the select lands while the goal still
        // blinks.
        hold(SELECT, 60);
        waitForLevel(2);
        // The static flag is reset so it does not carry into later tests.
        MenuScreen.levelMode = false;
        // the walker to the left end, out of the way
        game.units[1][1] = 0;
        place(0, 120, 200);
        waitFor("the coin", () -> game.coinsLeft == 0, 1000);
        place(0, game.units[1][2], game.units[2][2]);
        waitFor("the level's end", () -> game.levelOver && game.won, 3000);
    }

    @Test
    public void fallingOffTheMapOrBeingCaughtLoses() {
        newGame();
        clearAround();
        place(0, 600, 200);
        waitFor("the fall", () -> game.levelOver && !game.won, 5000);
        assertFalse(game.playerOnMap);
        waitFor("the arrow", () -> game.endReady, 5000);
        assertEquals(MazeCanvas.texts[4][0], game.bubbleLines[0]);
        press(SELECT);
        waitFor("the restart", () -> !game.levelOver && game.playing, 5000);

        clearAround();
        // Health 1 lets a single catch end the level.
        game.units[12][0] = 1;
        place(3, 20, 200);
        waitFor("the loss", () -> game.levelOver && !game.won, 8000);
        waitFor("the arrow", () -> game.endReady, 5000);
        String text = String.join(" ", game.bubbleLines);
        assertTrue(text, text.contains("Caught by the walker."));
    }
}
