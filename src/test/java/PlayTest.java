/*
 * Plays level 1 with keys and reads the game's tables to check what each key did. Before each test
 * the main menu returns, a new game starts and every other unit moves to the map's right end. In
 * units, row 1 is x and row 2 is y, as place sets them; y 200 is the ground these tests use, and
 * smaller y is higher. Static GameStore flags changed by a test are set back at its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Play on level 1 with the keys: the player, coins and hearts, the game menu, talk and sound. */
public class PlayTest extends Phone {
    @BeforeClass
    public static void startPhone() {
        startToMainMenu();
    }

    @Before
    public void newLevelOne() {
        toMainMenu();
        newGame();
        clearAround();
    }

    @Test
    public void playerWalksJumpsClimbsCrouchesTakesSlopesAndFires() {
        int x = game.units[1][0];
        // Both RIGHT and the 4 key move the player; walking left sets row 4 to 1.
        hold(RIGHT, 400);
        assertTrue("walks right", game.units[1][0] > x);
        x = game.units[1][0];
        hold(Canvas.KEY_NUM4, 300);
        assertTrue("walks left", game.units[1][0] < x);
        assertEquals("faces left", 1, game.units[4][0]);

        hold(UP, 400);
        int top = game.units[2][0];
        // 40 samples 20 ms apart keep the highest point; below 170 means at least 30 px above the
        // ground.
        for (int i = 0; i < 40; i++, sleep(20)) {
            top = Math.min(top, game.units[2][0]);
        }
        assertTrue("jumps", top < 170);
        waitFor("the landing", () -> game.units[2][0] == 200, 2000);

        // The key is kept down while the frame is checked.
        game.keyPressed(DOWN);
        sleep(300);
        assertEquals("crouches", 5, game.units[5][0]);
        game.keyReleased(DOWN);

        // Holding UP for 1.5 s at x 240 must reach y 110 or above.
        place(0, 240, 200);
        hold(UP, 1500);
        assertTrue("climbs the ladder", game.units[2][0] <= 110);
        int y = game.units[2][0];
        hold(DOWN, 300);
        assertTrue("climbs down", game.units[2][0] > y);

        place(0, 370, 200);
        boolean between = false;
        game.keyPressed(RIGHT);
        // Walking right from 370 until x 430 or 100 samples; one sample strictly between 180 and
        // 200 shows a gradual climb, and the walk ends at 180.
        for (int i = 0; i < 100 && game.units[1][0] < 430; i++, sleep(20)) {
            between |= game.units[2][0] > 180 && game.units[2][0] < 200;
        }
        game.keyReleased(RIGHT);
        assertTrue("walks up the slope", between && game.units[2][0] == 180);

        press(SELECT);
        // The shot's x must change after it appears, showing it moves.
        waitFor("the player's shot", () -> game.shots[0][0] == 185, 1500);
        int shotX = game.shots[1][0];
        waitFor("the shot to fly", () -> game.shots[1][0] != shotX, 500);
    }

    @Test
    public void coinsFlyToTheCounterWhichBlinksAtZeroAndTheHeartAddsHealth() {
        // Coin cells are tiles of 20 px: {21, 9} is x 420, y 180; after coin i, 8 - i - 1 coins
        // remain.
        int[][] coins = {{21, 9}, {22, 9}, {23, 9}, {13, 5}, {14, 5}, {15, 5}, {16, 5}, {17, 5}};
        for (int i = 0; i < coins.length; i++) {
            int left = coins.length - i - 1;
            place(0, coins[i][0] * 20, coins[i][1] * 20);
            waitFor("coin " + i, () -> game.coinsLeft == left, 1000);
        }
        assertTrue("the coin flies", game.coinFlyX != 2 || game.coinFlyY != 2);
        waitFor("the coin at the counter", () -> game.coinFlyX == 2 && game.coinFlyY == 2, 2000);
        boolean shown = false;
        boolean hidden = false;
        // The counter is painted off screen and pixel 6, 6 read 40 times over about 1 s; alpha is
        // masked off, and both the yellow and another colour must be seen.
        Image screen = Image.createImage(176, 208);
        int[] pixel = new int[1];
        for (int i = 0; i < 40; i++, sleep(25)) {
            game.paint(screen.getGraphics());
            screen.getRGB(pixel, 0, 1, 6, 6, 1, 1);
            shown |= (pixel[0] & 0xFFFFFF) == 0xFFDC00;
            hidden |= (pixel[0] & 0xFFFFFF) != 0xFFDC00;
        }
        assertTrue("the empty counter blinks", shown && hidden);

        // Health 34 plus the heart gives 67; row 0 of unit 8 turning 0 marks the heart as taken.
        game.units[12][0] = 34;
        place(0, 560, 200);
        game.units[1][8] = 560;
        waitFor("the heart", () -> game.units[0][8] == 0, 1000);
        assertEquals(67, game.units[12][0]);
    }

    @Test
    public void gameMenuResumesAndSetsSoundTalkDetailRestartAndMainMenu() {
        boolean sound = GameStore.soundOn;
        boolean talk = GameStore.talkOn;
        toGameMenuItem(0);
        assertTrue(game.menuOpen);
        press(SELECT);
        assertFalse("resumes", game.menuOpen);
        // # reopens the menu; items 1 and 2 toggle sound and talk, and the cursor stops on item 3,
        // the detail level.
        press(KEY_POUND, DOWN, SELECT, DOWN, SELECT, DOWN);
        assertEquals(!sound, GameStore.soundOn);
        assertEquals(!talk, GameStore.talkOn);
        int[] widths = new int[4];
        // Four SELECTs visit every detail level, recording the background tile's width at each;
        // the cycle ends on 3.
        for (int i = 0; i < 4; i++) {
            press(SELECT);
            Image sky = game.tileImages[game.backgroundTile];
            widths[MazeCanvas.detailLevel] = sky == null ? 0 : sky.getWidth();
        }
        assertEquals("plain sky, gradient, gradient, picture", "0 20 20 44",
                widths[0] + " " + widths[1] + " " + widths[2] + " " + widths[3]);
        assertEquals(3, MazeCanvas.detailLevel);

        game.units[1][0] = 100;
        // Item 4 restarts the level, putting the player back at x 20 and closing the menu.
        press(DOWN, SELECT);
        waitFor("the restart", () -> game.units[1][0] == 20 && !game.menuOpen, 2000);

        // From there one DOWN reaches item 5, the same item Phone.toMainMenu selects to leave
        // play.
        press(KEY_POUND, DOWN, SELECT);
        waitFor("the main menu", () -> menuShows(MenuScreen.MAIN_MENU), 5000);
        assertEquals("Continue is offered", 1, game.menu.menuIndex);
        assertEquals(1, GameStore.savedState);
    }

    @Test
    public void freeScrollMovesTheCameraAndZeroStepsFrames() {
        press(KEY_STAR);
        assertTrue(game.freeScroll);
        int cameraX = game.cameraX;
        press(RIGHT);
        assertTrue(game.cameraX >= cameraX + 10);
        int frame = game.units[5][1];
        press(Canvas.KEY_NUM0);
        assertEquals(frame + 1, game.units[5][1]);
        press(KEY_STAR);
        assertFalse(game.freeScroll);
        // With free scroll on, # only ends it and opens no menu.
        press(KEY_STAR, KEY_POUND);
        assertFalse(game.freeScroll);
        assertFalse("# only ends the free scroll", game.menuOpen);
    }

    @Test
    public void soundEffectsPlayOnlyWithSoundOn() {
        // Sound off: 600 ms after firing, no player has started.
        GameStore.soundOn = false;
        int started = SilentMixer.started;
        press(SELECT);
        sleep(600);
        assertEquals(started, SilentMixer.started);
        GameStore.soundOn = true;
        press(SELECT);
        waitFor("the fire sound", () -> SilentMixer.started > started, 1000);
        GameStore.soundOn = false;
    }

    @Test
    public void talkShowsBubblesOnlyWithTalkOn() {
        GameStore.talkOn = false;
        // A bubble from earlier play must close first, or it would spoil the null check.
        waitFor("a bubble opened before to close", () -> game.bubbleLines == null, 5000);
        place(3, 90, 200);
        press(SELECT);
        sleep(1500);
        assertNull(game.bubbleLines);
        GameStore.talkOn = true;
        place(3, 90, 200);
        press(SELECT);
        waitFor("a bubble", () -> game.bubbleLines != null, 1500);
        waitFor("the bubble to close", () -> game.bubbleLines == null, 5000);
        GameStore.talkOn = false;
    }
}
