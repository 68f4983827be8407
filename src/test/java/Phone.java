import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Runs AppMidlet in MicroEmulator inside the test's JVM, on a 176 x 208 screen with its record
 * store in memory, and plays it with the keys the host hands to the canvas.
 */
class Phone {
    /**
     * These are the game-key codes handed to keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static MazeCanvas game;

    /** Starts the MIDlet as the host does. */
    static MazeCanvas launch() {
        // With the system class loader, the test and the MIDlet share one copy of each class, so
        // the test sees the game's statics.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "176", "208", "AppMidlet"});
        game = AppMidlet.engine;
        return game;
    }

    /** Starts the MIDlet and waits for the sound prompt that follows the splashes. */
    static MazeCanvas start() {
        launch();
        waitFor("the sound prompt", () -> menuShows(MenuScreen.SOUND_PROMPT), 15000);
        return game;
    }

    /** From play or any menu back to the main menu. */
    static void toMainMenu() {
        // A finished level first waits for the arrow, then SELECT restarts it, before the game
        // menu can be used.
        if (!MazeCanvas.inMenu && game.levelOver) {
            waitFor("the level's end", () -> game.endReady, 5000);
            press(SELECT);
            waitFor("the level again", () -> !game.levelOver, 5000);
        }
        if (!MazeCanvas.inMenu) {
            // Game menu item 5 goes to the main menu.
            toGameMenuItem(5);
            press(SELECT);
        }
        waitFor("the menu", () -> game.menu.running && game.menu.menuItems != null, 5000);
        // Help and credits close with SELECT, not with the back key.
        if (game.menu.helpMode) {
            press(SELECT);
        }
        while (game.menu.menuType != MenuScreen.MAIN_MENU) {
            // Each back press climbs one menu level.
            press(SOFT_RIGHT);
        }
    }

    /** Starts the MIDlet, turns sound off and closes the intro: the main menu shows. */
    static MazeCanvas startToMainMenu() {
        start();
        // DOWN SELECT answers the sound prompt with off, and SELECT closes the intro.
        press(DOWN, SELECT, SELECT);
        waitFor("the main menu", () -> menuShows(MenuScreen.MAIN_MENU) && !game.menu.helpMode, 3000);
        return game;
    }

    /** Moves every unit but the player to the right end of the map, out of its way. */
    static void clearAround() {
        // Slot 0 is the player, so the loop starts at 1.
        for (int i = 1; i < game.unitSlots; i++) {
            game.units[1][i] = game.mapWidth - 20;
        }
    }

    /** Puts unit i at x, y and waits for the game to see it there. */
    static void place(int i, int x, int y) {
        game.units[1][i] = x;
        game.units[2][i] = y;
        // The 250 ms give the game loop time to move the unit.
        sleep(250);
    }

    static boolean menuShows(int menuType) {
        MazeCanvas canvas = AppMidlet.engine;
        // engine is null until launch has run.
        return canvas != null && MazeCanvas.inMenu && canvas.menu != null && canvas.menu.running
                && canvas.menu.menuItems != null && canvas.menu.menuType == menuType;
    }

    /** Presses and releases each key as a quick tap. */
    static void press(int... keys) {
        for (int key : keys) {
            hold(key, 60);
            // The 200 ms gap lets each tap be handled before the next key.
            sleep(200);
        }
    }

    static void hold(int key, long millis) {
        game.keyPressed(key);
        sleep(millis);
        game.keyReleased(key);
    }

    /** Opens the game menu in play, if it is closed, and moves to the item. */
    static void toGameMenuItem(int item) {
        if (!game.menuOpen) {
            // # opens the game menu.
            press(KEY_POUND);
        }
        while (game.menuIndex != item) {
            press(DOWN);
        }
    }

    /** Chooses the main menu item from the top: down as often as needed, then select. */
    static void choose(int item) {
        // Only DOWN is used, which relies on the menu wrapping and on the item being reachable.
        while (game.menu.menuIndex != item) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** Starts a new game at level 1 from the main menu and waits for the level to play. */
    static void newGame() {
        choose(0);
        press(SELECT);
        waitFor("level 1 to play", () -> !MazeCanvas.inMenu && GameStore.level == 1 && game.playing, 10000);
    }

    /** Waits for level n to be loaded and played, out of the menu. */
    static void waitForLevel(int n) {
        waitFor("level " + n, () -> !MazeCanvas.inMenu && game.loadedLevel == n && game.playing, 10000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is polled every 20 ms, and the wait fails once millis have passed.
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked so it ends the test.
            throw new RuntimeException(e);
        }
    }

    static final int KEY_STAR = Canvas.KEY_STAR, KEY_POUND = Canvas.KEY_POUND;
}
